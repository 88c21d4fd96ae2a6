/*
 * Supplies decorative views for the activity. header() builds a row with a moon-phase label and a
 * drawn moon, then swaps in an almanac line when one arrives asynchronously. corner() and rings()
 * return non-interactive line drawings tinted with a translucent accent colour, using a slightly
 * lower alpha on light themes. Both drawings get their paints from line(), which scales stroke
 * widths by display density.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Decorative drawing: the gold compass ornament, rings and the moon-phase header.
final class NativeActivityArt {
    /**
     * Holds static members only, so no instances are made.
     */
    private NativeActivityArt() {}

    // A moon-phase line with the moon glyph. The glyph renders immediately; once the shared
    // NativeMystic.almanac() read resolves with a non-empty line, that lunar-calendar reading
    // replaces the phase text.
    static View header(NativeActivity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(4), 0, activity.dp(2), 0);
        // Computed once from the current time so the label and the moon glyph show the same phase.
        double age = NativeMysticRules.moonAge(System.currentTimeMillis());
        String phase = NativeMysticRules.phaseName(age, activity.locale());
        TextView label = activity.label(phase, 12, activity.muted(), false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setLetterSpacing(0.03F);
        // Weight 1 gives the label the remaining width, and with ellipsizing this keeps the moon
        // visible.
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        NativeMystic.Moon moon = new NativeMystic.Moon(activity, age);
        moon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams moonParams = new LinearLayout.LayoutParams(
                activity.dp(16), activity.dp(16));
        moonParams.setMarginStart(activity.dp(8));
        row.addView(moon, moonParams);
        // The row carries the description because the moon itself is hidden from accessibility.
        row.setContentDescription(phase);
        NativeMystic.almanac(activity, snapshot -> {
            // A null snapshot or a destroyed activity leaves the phase text as it is.
            if (snapshot == null || activity.isDestroyed()) return;
            String line = NativeActivityIndex.almanacLine(snapshot.lunar, snapshot.good,
                    activity.locale());
            if (line.isEmpty()) return;
            label.setText(line);
            // The new description joins the almanac line and the phase with a locale-appropriate
            // separator.
            row.setContentDescription(line + activity.t("，", "，", ", ") + phase);
        });
        return row;
    }

    /**
     * All ornaments take their tint from the theme accent.
     */
    private static int tint(NativeActivity activity) {
        return activity.accent();
    }

    static View corner(NativeActivity activity) {
        return new Corner(activity, NativeTheme.alpha(tint(activity), activity.theme().light ? .30D : .34D));
    }

    static View rings(NativeActivity activity) {
        return new Rings(activity, NativeTheme.alpha(tint(activity), activity.theme().light ? .22D : .26D));
    }

    private static Paint line(Context context, int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Converts the dp width to pixels with a 1 px floor. Example: 0.6 at density 1.5 gives
        // 0.9, which is drawn as 1.
        paint.setStrokeWidth(Math.max(1, width * context.getResources().getDisplayMetrics().density));
        paint.setColor(color);
        return paint;
    }

    static final class Corner extends View {
        private final Paint ring;
        private final Paint tick;

        Corner(Context context, int color) {
            super(context);
            ring = line(context, color, .8F);
            tick = line(context, color, .6F);
            // A purely decorative watermark: announcing a few unlabeled circles/arcs to
            // TalkBack adds noise to the accessibility tree and no information.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Centred on the top-right corner, so only the lower-left quarter of each circle is
            // visible. The radius is 92% of the shorter side; a 100x80 view gives 73.6.
            float side = Math.min(w, h), cx = w, cy = 0, radius = side * .92F;
            canvas.drawCircle(cx, cy, radius, ring);
            canvas.drawCircle(cx, cy, radius * .8F, ring);
            canvas.drawCircle(cx, cy, radius * .42F, tick);
            // Seven ticks from 90° to 180° in 15° steps cover the visible quarter, since y grows
            // downward. The ticks at 90°, 135° and 180° (i = 0, 3, 6) start at 74% of the radius
            // instead of 80%, which makes them longer.
            for (int i = 0; i <= 6; i++) {
                double angle = Math.toRadians(90 + i * 15);
                float inner = i % 3 == 0 ? .74F : .8F;
                float outer = radius;
                float x1 = (float) Math.cos(angle), y1 = (float) Math.sin(angle);
                canvas.drawLine(cx + x1 * outer * inner, cy + y1 * outer * inner,
                        cx + x1 * outer, cy + y1 * outer, tick);
            }
            // A small dot at 132° and 61% of the radius, at least 1.2 px wide.
            double angle = Math.toRadians(132);
            canvas.drawCircle(cx + (float) Math.cos(angle) * radius * .61F,
                    cy + (float) Math.sin(angle) * radius * .61F,
                    Math.max(1.2F, radius * .025F), ring);
        }
    }

    static final class Rings extends View {
        private final Paint ring;
        private final Paint tick;

        Rings(Context context, int color) {
            super(context);
            ring = line(context, color, .8F);
            tick = line(context, color, .6F);
            // A purely decorative watermark: announcing a few unlabeled circles/arcs to
            // TalkBack adds noise to the accessibility tree and no information.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // The radius is inset by the stroke width so the outer ring is not clipped at the
            // view's edge.
            float cx = w / 2F, cy = h / 2F, radius = Math.min(w, h) / 2F - tick.getStrokeWidth();
            canvas.drawCircle(cx, cy, radius, ring);
            canvas.drawCircle(cx, cy, radius * .82F, ring);
            canvas.drawCircle(cx, cy, radius * .50F, tick);
            // Twelve ticks every 30° span the band between the 82% ring and the outer ring.
            for (int i = 0; i < 12; i++) {
                double angle = Math.toRadians(i * 30);
                float x = (float) Math.cos(angle), y = (float) Math.sin(angle);
                canvas.drawLine(cx + x * radius * .82F, cy + y * radius * .82F,
                        cx + x * radius, cy + y * radius, tick);
            }
        }
    }
}
