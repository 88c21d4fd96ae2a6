/*
 * Builds small decorative views for the native screens: an almanac line and a good-day line that
 * stay hidden until NativeMystic.almanac delivers usable text, divider rules and headings centred
 * on a hexagram, empty and loading placeholders, and a moon image appended to labels and dialog
 * titles. Every piece takes its colour from the activity's accent or muted colour and its size
 * from activity.dp. Most views go through decorative() so that touch and accessibility services
 * skip them; the loading text is the exception and is announced as a live region. Hexagram, Stars
 * and MoonMark draw on a Canvas from today's date, the uptime clock and the current moon age.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

final class NativeMysticMarks {
    private NativeMysticMarks() {
    }

    private static int tint(NativeActivity activity, double alpha) {
        // Every accent-coloured stroke in this class comes through here, so one alpha value per
        // element sets how faint it is against the accent.
        return NativeTheme.alpha(activity.accent(), alpha);
    }

    private static void decorative(View view) {
        // Hides the view and all its children from accessibility services, so ornaments never show
        // up as extra unlabeled items when a screen is read aloud.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        view.setClickable(false);
        view.setFocusable(false);
    }

    static LinearLayout almanacLine(NativeActivity activity, int gravity) {
        LinearLayout line = new LinearLayout(activity);
        // The caller picks the horizontal gravity; vertical centring is always added so the 13dp
        // moon lines up with the text.
        line.setGravity(gravity | Gravity.CENTER_VERTICAL);
        line.setVisibility(View.GONE);
        decorative(line);
        double age = NativeMysticRules.moonAge(System.currentTimeMillis());
        line.addView(new NativeMystic.Moon(activity, age), new LinearLayout.LayoutParams(activity.dp(13), activity.dp(13)));
        TextView text = activity.label("", 12, activity.muted(), false);
        text.setLetterSpacing(0.03f);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(activity.dp(7));
        line.addView(text, params);
        // Stays hidden until the almanac arrives with something to show.
        NativeMystic.almanac(activity, data -> {
            // The almanac reply can arrive after the screen is gone or with no data, so both cases
            // leave the line hidden instead of touching a dead view.
            if (data == null || activity.isDestroyed()) {
                return;
            }
            String result = NativeMysticDay.headerLine(data.lunar, data.good, activity.locale(), LocalDate.now());
            // An empty header line means nothing to show, so the view stays GONE and takes no
            // space.
            if (!result.isEmpty()) {
                text.setText(result);
                line.setVisibility(View.VISIBLE);
            }
        });
        return line;
    }

    static TextView listEnd(NativeActivity activity) {
        // Reuses the muted colour at 86% alpha, a little fainter than ordinary muted labels.
        TextView end = activity.label("", 12, NativeTheme.alpha(activity.muted(), 0.86), false);
        end.setGravity(Gravity.CENTER);
        end.setLetterSpacing(0.06f);
        end.setPadding(0, activity.dp(10), 0, activity.dp(4));
        end.setVisibility(View.GONE);
        decorative(end);
        NativeMystic.almanac(activity, data -> {
            if (data == null || activity.isDestroyed()) {
                return;
            }
            String good = NativeMysticDay.goodToday(data.good, activity.locale());
            // Only shown when goodToday returns text for today; otherwise the list simply has no
            // footer.
            if (!good.isEmpty()) {
                end.setText(good);
                end.setVisibility(View.VISIBLE);
            }
        });
        return end;
    }

    static LinearLayout rule(NativeActivity activity) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        decorative(line);
        // Both hairlines have weight 1, so they split the width left after the 13x11dp hexagram
        // and its 8dp margins equally; Math.max keeps them at least one pixel tall on low-density
        // screens.
        line.addView(hairline(activity), new LinearLayout.LayoutParams(0, Math.max(1, activity.dp(1)), 1));
        Hexagram hexagram = new Hexagram(activity, 0.34);
        LinearLayout.LayoutParams symbol = new LinearLayout.LayoutParams(activity.dp(13), activity.dp(11));
        symbol.setMargins(activity.dp(8), 0, activity.dp(8), 0);
        line.addView(hexagram, symbol);
        line.addView(hairline(activity), new LinearLayout.LayoutParams(0, Math.max(1, activity.dp(1)), 1));
        return line;
    }

    static LinearLayout heading(NativeActivity activity, TextView label) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
        // Zero width with weight 1 lets the rule fill whatever width the label leaves; 12dp is the
        // height the rule's row gets.
        LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(0, activity.dp(12), 1);
        line.setMarginStart(activity.dp(12));
        row.addView(rule(activity), line);
        return row;
    }

    private static View hairline(NativeActivity activity) {
        View line = new View(activity);
        // At 0.24 alpha the hairlines are fainter than the 0.34 hexagram between them.
        line.setBackgroundColor(tint(activity, 0.24));
        return line;
    }

    static LinearLayout empty(NativeActivity activity, String message) {
        LinearLayout box = activity.column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, activity.dp(10), 0, activity.dp(12));
        // The rings are drawn at 92dp here and at 76dp in ringsAbove; the hexagram inside stays
        // 18x15dp in both.
        box.addView(rings(activity), new LinearLayout.LayoutParams(activity.dp(92), activity.dp(92)));
        TextView text = activity.label(message, 14, activity.muted(), false);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(activity.dp(3), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(10);
        box.addView(text, params);
        return box;
    }

    static LinearLayout ringsAbove(NativeActivity activity) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        decorative(wrap);
        wrap.addView(rings(activity), new LinearLayout.LayoutParams(activity.dp(76), activity.dp(76)));
        return wrap;
    }

    private static FrameLayout rings(NativeActivity activity) {
        FrameLayout stage = new FrameLayout(activity);
        decorative(stage);
        stage.addView(new NativeMystic.Astrolabe(activity, tint(activity, 0.2), 0.5f, 0.5f, 0.48f, 0f, false),
                new FrameLayout.LayoutParams(-1, -1));
        // The hexagram is centred inside the astrolabe rings, drawn a little stronger (0.42) than
        // the rings (0.2) so it reads as the focus.
        stage.addView(new Hexagram(activity, 0.42), new FrameLayout.LayoutParams(activity.dp(18), activity.dp(15), Gravity.CENTER));
        return stage;
    }

    static LinearLayout loading(NativeActivity activity, String message) {
        LinearLayout box = activity.column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, activity.dp(18), 0, activity.dp(12));
        // The fixed 132x34dp box is the space the Stars view maps its fractional points onto.
        box.addView(new Stars(activity), new LinearLayout.LayoutParams(activity.dp(132), activity.dp(34)));
        TextView text = activity.label(message, 13, activity.muted(), false);
        text.setGravity(Gravity.CENTER);
        // Polite live region: when the message text changes, screen readers announce it without
        // interrupting current speech.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = activity.dp(8);
        box.addView(text, params);
        return box;
    }

    static void moonAfter(NativeActivity activity, TextView label) {
        CharSequence text = label.getText();
        // A null or empty label is left untouched, so callers must set the text before calling
        // this.
        if (text == null || text.length() == 0) {
            return;
        }
        String plain = text.toString();
        // En space, then an object placeholder that the moon image replaces.
        String marked = plain + "\u2002\uFFFC";
        SpannableString output = new SpannableString(marked);
        Drawable moon = new MoonMark(activity, 12);
        ImageSpan span = new ImageSpan(moon, ImageSpan.ALIGN_CENTER);
        // The span covers only the final character, the placeholder, so the original text keeps
        // its own styling and the moon sits after the en space.
        output.setSpan(span, marked.length() - 1, marked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(output);
        // Screen readers get the plain text, not the placeholder character the span sits on.
        label.setContentDescription(plain);
    }

    static AlertDialog.Builder titled(AlertDialog.Builder builder, NativeActivity activity, String title) {
        Context context = builder.getContext();
        TextView label = new TextView(context);
        label.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        // The title has to be set before moonAfter, which returns early on an empty label.
        label.setText(title);
        label.setAccessibilityHeading(true);
        label.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(4));
        moonAfter(activity, label);
        return builder.setCustomTitle(label);
    }

    /**
     * Draws today's hexagram as six horizontal strokes, each either solid or split in the middle,
     * as chosen by NativeMysticDay.unbroken.
     */
    static final class Hexagram extends View {
        private final int bits;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Hexagram(NativeActivity activity, double alpha) {
            super(activity);
            // The bits are fixed when the view is built, so a view that stays on screen past
            // midnight keeps the previous day's figure.
            bits = NativeMysticDay.hexagram(LocalDate.now());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            // Never thinner than one pixel, even where 0.9dp rounds below it.
            paint.setStrokeWidth(Math.max(1f, activity.dp(1) * 0.9f));
            paint.setColor(tint(activity, alpha));
            decorative(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            float step = height / 6f;
            float centerGap = width * 0.18f;
            // Lines are drawn bottom-up; broken lines leave a gap in the middle.
            for (int line = 0; line < 6; line++) {
                float y = height - (line + 0.5f) * step;
                if (NativeMysticDay.unbroken(bits, line)) {
                    canvas.drawLine(0, y, width, y, paint);
                    continue;
                }
                // The gap is 18% of the width; for a 13px-wide view each half runs about 5.33px,
                // leaving about 2.34px empty in the middle.
                float left = (width - centerGap) / 2f;
                canvas.drawLine(0, y, left, y, paint);
                canvas.drawLine((width + centerGap) / 2f, y, width, y, paint);
            }
        }
    }

    /**
     * Draws five stars joined by line segments, with a bright spot that runs from left to right
     * once every PERIOD milliseconds.
     */
    static final class Stars extends View {
        private static final long PERIOD = 2_600L;
        /**
         * Each point is a fraction of the view's width and height, so the figure stretches to
         * whatever box the view is given.
         */
        private static final float[][] POINTS = {
                {0.04f, 0.62f},
                {0.27f, 0.30f},
                {0.50f, 0.55f},
                {0.73f, 0.20f},
                {0.96f, 0.48f}
        };

        private final int color;
        private final float radius;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stars(NativeActivity activity) {
            super(activity);
            color = activity.accent();
            radius = activity.dp(1) * 1.7f;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Math.max(1f, activity.dp(1) * 0.75f));
            decorative(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // When animators are disabled system-wide or the view is not on screen, the figure is
            // drawn once, static, and no new frame is scheduled.
            boolean animate = ValueAnimator.areAnimatorsEnabled() && isShown();
            // A negative sweep means no highlight is drawn.
            float sweep = animate ? (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD : -1f;
            for (int index = 0; index < POINTS.length; index++) {
                float x = POINTS[index][0] * width;
                float y = POINTS[index][1] * height;
                // Stars are spaced evenly along the sweep at 0, 0.25, 0.5, 0.75 and 1.
                double highlight = glow(sweep, (float) index / (POINTS.length - 1));
                if (index > 0) {
                    float previousX = POINTS[index - 1][0] * width;
                    float previousY = POINTS[index - 1][1] * height;
                    // Each segment takes the glow of the star it ends on, so the line leading into
                    // a bright star brightens with it.
                    line.setColor(NativeTheme.alpha(color, 0.16 + 0.12 * highlight));
                    canvas.drawLine(previousX, previousY, x, y, line);
                }
                dot.setColor(NativeTheme.alpha(color, 0.30 + 0.05 * highlight));
                // The dot grows with the glow, up to 1.25 times its resting radius at full
                // highlight.
                canvas.drawCircle(x, y, radius * ((float) highlight * 0.25f + 1f), dot);
            }
            if (animate) {
                // Schedules the next frame, which keeps the animation going one frame after
                // another while it stays enabled and visible.
                postInvalidateOnAnimation();
            }
        }

        private static double glow(float sweep, float point) {
            if (sweep < 0) {
                return 0;
            }
            // Scaling the sweep by 1.3 and shifting it by 0.15 moves the spot from -0.15 to 1.15,
            // so it enters and leaves the figure fully; glow falls to zero 0.28 away. At sweep 0.5
            // the spot is at 0.5: the middle star gets 1, its neighbours at 0.25 and 0.75 get
            // about 0.107.
            double distance = Math.abs(sweep * 1.3 - 0.15 - point) / 0.28;
            return Math.max(0, 1 - distance);
        }
    }

    /**
     * Draws a small moon for the current moon age: a faint full disc, the lit part on top of it,
     * and an accent outline.
     */
    static final class MoonMark extends Drawable {
        private final int side;
        private final double age;
        private final Path disc = new Path();
        private final Path shadow = new Path();
        private final Path lit = new Path();
        private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint brightness = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

        MoonMark(NativeActivity activity, int dp) {
            side = activity.dp(dp);
            // The age is read once, when the drawable is built.
            age = NativeMysticRules.moonAge(System.currentTimeMillis());
            boolean light = activity.theme().light;
            face.setColor(NativeTheme.alpha(activity.ink(), light ? 0.08 : 0.12));
            brightness.setColor(NativeTheme.alpha(light ? 0xd2a453 : 0xf3e2bd, 0.78));
            edge.setStyle(Paint.Style.STROKE);
            // The stroke width is set before setBounds, because onBoundsChange uses it to shrink
            // the radius.
            edge.setStrokeWidth(Math.max(1f, activity.dp(1) * 0.75f));
            edge.setColor(NativeTheme.alpha(activity.accent(), 0.50));
            // Setting bounds here builds the paths at once and gives ImageSpan, which measures by
            // the drawable's bounds, a side-by-side square.
            setBounds(0, 0, side, side);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Pulling the radius in by the stroke width keeps the outline inside the bounds
            // instead of being clipped at the edges.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f - edge.getStrokeWidth();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            disc.reset();
            disc.addCircle(centerX, centerY, radius, Path.Direction.CW);
            // Shift a shadow disc sideways by the lit fraction; what remains of the disc is the lit part.
            float offset = (float) (2.0 * radius * NativeMysticRules.lit(age))
                    * (NativeMysticRules.waxing(age) ? -1f : 1f);
            shadow.reset();
            shadow.addCircle(centerX + offset, centerY, radius, Path.Direction.CW);
            lit.reset();
            // With lit 0 the shadow lies exactly over the disc and nothing is lit; with lit 1 it
            // is 2r away and the whole disc is lit. A negative offset while waxing moves the
            // shadow left, so the lit part is on the right.
            lit.op(disc, shadow, Path.Op.DIFFERENCE);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(disc, face);
            canvas.drawPath(lit, brightness);
            canvas.drawPath(disc, edge);
        }

        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Every paint here is drawn with partial alpha, so the drawable is reported as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Matches the square side set in the constructor from the requested dp size.
            return side;
        }

        @Override
        public int getIntrinsicHeight() {
            return side;
        }
    }
}
