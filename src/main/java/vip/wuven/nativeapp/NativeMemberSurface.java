/*
 * Builds the themed pieces of member screens for the owning NativeActivity: rows, labels, rounded
 * and gradient backgrounds, ripple buttons, dividers, cropped photos and stroked line icons. The
 * colors live in static fields. They are shared by every instance and are read at the moment a
 * view is built. This means paint must run before a screen is built, and views made earlier keep
 * their old colors. Every size goes through dp and every label through activity.label. The button
 * method combines text, a background shape, a ripple and a click handler.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeMemberSurface {
    /**
     * These start-up values come from NativeTheme.XIAODAREN and fixed constants, and paint
     * replaces all of them.
     */
    static int INK = NativeTheme.XIAODAREN.ink;
    static int MUTED = NativeTheme.XIAODAREN.muted;
    static int GOLD = NativeTheme.XIAODAREN.accent;
    static int CARD = -517858517;
    static int LINE = 1187032247;
    static int CTA_INK = NativeTheme.XIAODAREN.onPrimary;
    static int CTA_TOP = NativeTheme.alpha(NativeTheme.XIAODAREN.primary, 0.66);
    /**
     * CTA_BOTTOM equals CTA_TOP, so the primary gradient is a flat fill until the christmas branch
     * of paint gives it two different stops.
     */
    static int CTA_BOTTOM = CTA_TOP;
    private static int CTA_EDGE = NativeTheme.alpha(NativeTheme.XIAODAREN.accent, 0.6);
    private static int RIPPLE = 822015200;
    private static int RULE = 733851323;

    /**
     * Copies one theme into the shared static palette. Drawables that are already built are not
     * updated, so callers repaint and then rebuild their views.
     */
    static void paint(NativeTheme theme) {
        INK = theme.ink;
        MUTED = theme.muted;
        GOLD = theme.accent;
        CARD = theme.tone(-517858517);
        // There are three cases: littleGuide keeps the fixed constant, a light theme uses a fixed
        // color at 0.14 alpha, and any other theme uses its ink at 0.18 alpha.
        LINE = theme.littleGuide() ? 1187032247
            : (theme.light ? NativeTheme.alpha(2111021, 0.14) : NativeTheme.alpha(theme.ink, 0.18));
        CTA_INK = theme.onPrimary;
        // Top and bottom get the same value, so a light theme draws a nearly opaque flat fill at
        // 0.96 alpha and a dark theme draws it at 0.66.
        CTA_TOP = CTA_BOTTOM = NativeTheme.alpha(theme.primary, theme.light ? 0.96 : 0.66);
        CTA_EDGE = NativeTheme.alpha(theme.accent, theme.light ? 1.0 : 0.6);
        // This block must stay after the regular assignments above, because it overwrites them
        // with two distinct gradient stops and a fixed edge color.
        if (theme.christmas) {
            CTA_TOP = -8708569;
            CTA_BOTTOM = -11136231;
            CTA_EDGE = NativeTheme.alpha(-3560588, 0.34);
        }
        RIPPLE = theme.ripple();
        RULE = theme.rule();
    }

    private final NativeActivity activity;

    NativeMemberSurface(NativeActivity activity) {
        this.activity = activity;
    }

    LinearLayout column() {
        return activity.column();
    }

    LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    int dp(int value) {
        return activity.dp(value);
    }

    TextView text(String text, int sp, int color, boolean bold) {
        return activity.label(text, sp, color, bold);
    }

    TextView serif(String text, int sp) {
        TextView view = text(text, sp, INK, false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        return view;
    }

    void add(LinearLayout parent, View child, int topDp, int bottomDp) {
        // The values -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each child fills
        // the parent's width and only the vertical margins are set.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(topDp), 0, dp(bottomDp));
        parent.addView(child, params);
    }

    void padding(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no outline, so a fully transparent outline can't be asked for. The
        // width is at least one pixel, even if dp(1) rounds down to zero.
        if (stroke != 0) drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    GradientDrawable gradient(int top, int bottom, int radiusDp, int stroke) {
        // TL_BR runs the two colors diagonally from the top-left corner to the bottom-right
        // corner.
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{top, bottom}
        );
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    Drawable ripple(Drawable content, int radiusDp) {
        // The mask is an opaque shape with the same radius, so the ripple is clipped to the
        // rounded corners rather than the view's rectangle. Only the mask's alpha matters, not its
        // white color.
        return new RippleDrawable(
            ColorStateList.valueOf(RIPPLE),
            content,
            shape(0xFFFFFFFF, 0, radiusDp)
        );
    }

    void click(View view, String label, Runnable action) {
        // An empty label leaves the content description unset, so a TextView button such as the
        // one below is announced by its own text.
        if (!label.isEmpty()) view.setContentDescription(label);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
    }

    TextView button(String label, boolean primary, int radiusDp, Runnable action) {
        // Primary buttons are bold and use the on-primary ink, while secondary ones use regular
        // INK.
        TextView button = text(label, 15, primary ? CTA_INK : INK, primary);
        button.setGravity(Gravity.CENTER);
        // The 44dp minimum keeps the touch target tall even for short single-line labels.
        button.setMinHeight(dp(44));
        padding(button, 12, 7, 12, 7);
        button.setBackground(ripple(
            primary
                ? gradient(CTA_TOP, CTA_BOTTOM, radiusDp, CTA_EDGE)
                : (activity.theme().christmas
                    ? shape(NativeTheme.alpha(-3560588, 0.06), NativeTheme.alpha(-3560588, 0.62), radiusDp)
                    : shape(NativeTheme.alpha(INK, 0.06), RULE, radiusDp)),
            radiusDp
        ));
        // The empty label leaves the button's visible text as its accessibility name.
        click(button, "", action);
        return button;
    }

    void rule(LinearLayout parent) {
        View rule = new View(activity);
        // The divider is hidden from accessibility so screen readers skip it. Its height is at
        // least one pixel, just like the strokes in shape.
        rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        rule.setBackgroundColor(RULE);
        parent.addView(rule, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
    }

    View icon(String kind, int color, int sizeDp) {
        return new LineIcon(kind, color, sizeDp);
    }

    /**
     * Returns an image that fills its bounds like a center crop. It is centered horizontally, and
     * anchorY sets which vertical part stays visible: 0 keeps the top, 1 keeps the bottom, and 0.5
     * keeps the middle.
     */
    ImageView photograph(float anchorY) {
        ImageView image = new ImageView(activity) {
            @Override public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                align();
            }

            // The matrix is recomputed on both a drawable change and a size change, because either
            // can arrive first. align returns early until both exist.
            @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
                super.onSizeChanged(w, h, ow, oh);
                align();
            }

            private void align() {
                Drawable drawable = getDrawable();
                if (drawable == null || getWidth() <= 0 || getHeight() <= 0) return;
                int dw = drawable.getIntrinsicWidth();
                int dh = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as plain colors, can't be scaled this
                // way, so the matrix is left as it is.
                if (dw <= 0 || dh <= 0) return;
                // Take a 100x100 view and a 200x400 drawable. The scale is max(0.5, 0.25) = 0.5,
                // which gives 100x200, so the width fits exactly and the height overflows.
                float scale = Math.max(getWidth() / (float) dw, getHeight() / (float) dh);
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                float tx = (getWidth() - dw * scale) / 2f;
                // Continuing the example, ty = (100 - 200) * anchorY. With anchorY 0.2 the image
                // moves up by 20px, so the visible window starts a fifth of the way into the
                // overflow.
                float ty = (getHeight() - dh * scale) * anchorY;
                m.postTranslate(tx, ty);
                setImageMatrix(m);
            }
        };
        // MATRIX is needed, because any other scale type would ignore the matrix set by align.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Draws named glyphs as stroked paths in a 24x24 unit space. That space is scaled to sizeDp
     * and centered inside whatever size the view is given.
     */
    private final class LineIcon extends View {
        private final String kind;
        private final int sizeDp;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * This one Path is rewound before each use, so drawing allocates no new paths.
         */
        private final Path path = new Path();
        LineIcon(String kind, int color, int sizeDp) {
            super(activity);
            this.kind = kind;
            this.sizeDp = sizeDp;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is given in the 24-unit space and is scaled with the canvas, so strokes
            // grow with sizeDp. At 24dp the stroke is 1.6dp wide.
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float px = dp(sizeDp);
            canvas.save();
            // This offset centers the px-sized square, so a view larger than sizeDp shows the icon
            // in its middle at its nominal size.
            canvas.translate((getWidth() - px) / 2f, (getHeight() - px) / 2f);
            float s = px / 24f;
            canvas.scale(s, s);
            switch (kind) {
                case "user":
                    canvas.drawCircle(12, 7, 4, paint);
                    canvas.drawArc(4, 13, 20, 29, 185, 170, false, paint); break;
                case "wallet":
                    line(canvas, 21,8,21,5,4,5,3,7,3,19,21,19,21,16);
                    line(canvas, 23,9,16,9,14,11,14,14,16,16,23,16,23,9); canvas.drawCircle(18,12.5f,.6f,paint); break;
                case "calendar":
                case "booking":
                    canvas.drawRoundRect(3,5,21,21,2,2,paint); line(canvas,7,3,7,8);line(canvas,17,3,17,8);line(canvas,3,10,21,10);
                    // "calendar" and "booking" share the frame, and only "booking" adds the
                    // three-point check line inside it.
                    if ("booking".equals(kind)) line(canvas,8,15,11,18,16,13); break;
                case "mic": canvas.drawRoundRect(8,2,16,15,4,4,paint);canvas.drawArc(5,4,19,18,0,180,false,paint);line(canvas,12,18,12,22); break;
                case "headphones": canvas.drawArc(3,4,21,22,180,180,false,paint);canvas.drawRoundRect(3,12,7,18,1.5f,1.5f,paint);canvas.drawRoundRect(17,12,21,18,1.5f,1.5f,paint);line(canvas,20,18,17,21,12,21); break;
                case "pen": line(canvas,3,21,4,16,17,3,21,7,8,20,3,21);line(canvas,14,6,18,10); break;
                case "chat": path.rewind();path.moveTo(4,21);path.lineTo(5,16);path.cubicTo(1,11,4,4,10,3);path.cubicTo(17,1,22,6,21,12);path.cubicTo(21,18,14,22,9,19);path.close();canvas.drawPath(path,paint); break;
                case "globe": canvas.drawCircle(12,12,9,paint);canvas.drawOval(8,3,16,21,paint);line(canvas,3,12,21,12); break;
                case "history": canvas.drawArc(4,4,21,21,-125,315,false,paint);line(canvas,4,3,4,9,10,9);line(canvas,12,8,12,13,16,15); break;
                case "bell": canvas.drawArc(6,3,18,15,180,180,false,paint);line(canvas,6,9,6,13,3,17,21,17,18,13,18,9);canvas.drawArc(9,17,15,23,18,144,false,paint); break;
                case "shield": line(canvas,12,2,20,6,20,13,17,18,12,22,7,18,4,13,4,6,12,2);line(canvas,9,12,11,14,15,10); break;
                case "gift": canvas.drawRoundRect(3,8,21,12,1,1,paint);line(canvas,5,12,5,21,19,21,19,12);line(canvas,12,8,12,21);canvas.drawOval(7,3,12,8,paint);canvas.drawOval(12,3,17,8,paint); break;
                case "leaf": path.rewind();path.moveTo(4,20);path.cubicTo(9,14,14,12,18,10);canvas.drawPath(path,paint);path.rewind();path.moveTo(6,17);path.cubicTo(2,6,12,9,21,3);path.cubicTo(22,16,16,20,6,17);canvas.drawPath(path,paint); break;
                case "flame": path.rewind();path.moveTo(12,3);path.cubicTo(15.5f,6.8f,19,10.2f,19,14.5f);path.cubicTo(19,18.4f,15.9f,21,12,21);path.cubicTo(8.1f,21,5,18.4f,5,14.5f);path.cubicTo(5,12.1f,6.2f,9.7f,7.8f,8);path.cubicTo(7.8f,9.6f,8.7f,10.6f,9.8f,10.6f);path.cubicTo(9.4f,8,10.4f,5.2f,12,3);path.close();canvas.drawPath(path,paint); break;
                case "sparkles": line(canvas,10,3,12,9,18,11,12,13,10,19,8,13,2,11,8,9,10,3);line(canvas,19,2,19,8);line(canvas,16,5,22,5); break;
                case "records": canvas.drawRoundRect(5,5,19,22,2,2,paint);canvas.drawRoundRect(9,2,15,7,1,1,paint);line(canvas,9,12,15,12);line(canvas,9,16,15,16); break;
                case "arrow": line(canvas,4,12,20,12,14,6);line(canvas,20,12,14,18); break;
                case "back": line(canvas,19,12,5,12,12,19);line(canvas,5,12,12,5); break;
                case "chevron": line(canvas,9,18,15,12,9,6); break;
                case "settings": line(canvas,3,6,9,6); line(canvas,13,6,21,6); canvas.drawCircle(11,6,2,paint);
                    line(canvas,3,12,15,12); line(canvas,19,12,21,12); canvas.drawCircle(17,12,2,paint);
                    line(canvas,3,18,6,18); line(canvas,10,18,21,18); canvas.drawCircle(8,18,2,paint); break;
                case "grid": canvas.drawRoundRect(3,3,10,10,1,1,paint);canvas.drawRoundRect(14,3,21,10,1,1,paint);canvas.drawRoundRect(3,14,10,21,1,1,paint);canvas.drawRoundRect(14,14,21,21,1,1,paint); break;
                case "users": canvas.drawCircle(9,7,3.5f,paint); canvas.drawArc(2,13,16,27,183,171,false,paint);
                    canvas.drawArc(14,4,21,11,-90,155,false,paint); canvas.drawArc(14,13,23,23,-88,78,false,paint); break;
                case "bookmark": line(canvas,6,21,6,5,6,3,18,3,18,21,12,16,6,21); break;
                case "ellipsis": for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x,12,1,paint); break;
                case "scale": line(canvas,12,3,12,21);line(canvas,7,21,17,21);line(canvas,4,7,20,7);line(canvas,7,7,3,15,11,15,7,7);line(canvas,17,7,13,15,21,15,17,7); break;
                case "book": line(canvas,3,5,8,5,12,8,16,5,21,5,21,19,16,19,12,22,8,19,3,19,3,5);line(canvas,12,8,12,22); break;
                // Any unknown kind falls through to this circle with a closed inner polygon
                // instead of drawing nothing.
                default: canvas.drawCircle(12,12,9,paint); line(canvas,8,16,10,10,16,8,14,14,8,16); break;
            }
            // Restoring undoes the translate and scale so they don't leak into anything drawn on
            // the canvas afterwards.
            canvas.restore();
        }

        /**
         * Takes x,y pairs in 24-unit space and draws one open polyline through them. It needs an
         * even count of at least two values, and repeating the first point visually closes the
         * shape.
         */
        private void line(Canvas canvas, float... points) {
            path.rewind();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, paint);
        }
    }
}
