/*
 * Draws rounded translucent surfaces in two ways. NativeGlass is a Drawable whose colors come from
 * the theme and a kind constant. It fills with a vertical three-stop gradient, strokes a gradient
 * rim, and gives the three small kinds an extra inner line. Its shaders are rebuilt whenever its
 * bounds change. Backdrop is a View that copies the listed surfaces behind it into a small bitmap
 * scaled down by its step, box-blurs it, then draws it clipped to its rounded shape under a frost
 * tint. Its buffers are resized in onSizeChanged and reused on every draw.
 */
package vip.wuven.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class NativeGlass extends Drawable {
    /**
     * Kind constants select the fill colors and whether the inner rim line is drawn.
     */
    static final int CLEAR = 0;
    static final int CONTROL = 1;
    static final int SELECTED = 2;
    static final int PANEL = 3;
    static final int DRAWER = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shape = new RectF();
    private final float radius;
    private final float unit;
    private final int kind;
    private final int[] fill;
    private final int[] edge;
    private final int inner;
    private Shader wash;
    /**
     * Both shaders stay null until onBoundsChange sees non-empty bounds, and draw returns early
     * until then.
     */
    private Shader reflection;

    NativeGlass(NativeActivity activity, int radiusDp, int kind) {
        unit = activity.getResources().getDisplayMetrics().density;
        radius = radiusDp * unit;
        this.kind = kind;
        NativeTheme theme = activity.theme();
        fill = fill(theme, kind);
        // Large surfaces get a fainter festive edge
        double edgeStrength = (kind != PANEL && kind != DRAWER) ? 1.0 : 0.62;
        // Each edge array holds three colors that line up with the reflection stops 0, 0.44 and 1.
        // For PANEL the first festive stop alpha is 0.46 × 0.62 ≈ 0.29.
        if (theme.christmas) {
            edge = new int[]{NativeTheme.alpha(-3560588, 0.46 * edgeStrength), NativeTheme.alpha(-3560588, 0.34 * edgeStrength), NativeTheme.alpha(-3560588, edgeStrength * 0.4)};
        } else if (theme.light) {
            edge = new int[]{NativeTheme.alpha(2111021, 0.09), NativeTheme.alpha(2111021, 0.11), NativeTheme.alpha(2111021, 0.14)};
        } else {
            edge = new int[]{1191182335, 436207615, 687865855};
        }
        if (theme.christmas) {
            inner = NativeTheme.alpha(-862048, 0.07);
        } else if (theme.light) {
            inner = NativeTheme.alpha(16777215, 0.6);
        } else {
            inner = 436207615;
        }
    }

    /**
     * Returns three colors matching the wash stops 0, 0.56 and 1. Light themes ignore the
     * christmas flag entirely.
     */
    private static int[] fill(NativeTheme theme, int kind) {
        if (theme.light) {
            if (kind == CLEAR) return new int[]{white(0.74), white(0.62), white(0.68)};
            if (kind == CONTROL) return new int[]{white(0.82), white(0.70), white(0.74)};
            if (kind == SELECTED) {
                return new int[]{NativeTheme.alpha(theme.primary, 0.15), NativeTheme.alpha(theme.primary, 0.10), NativeTheme.alpha(theme.primary, 0.12)};
            }
            if (kind == PANEL) return new int[]{white(0.94), white(0.90), white(0.94)};
            // DRAWER and any unknown kind fall through to this nearly opaque fill.
            return new int[]{white(0.98), white(0.96), white(0.98)};
        }
        int roomInk = theme.roomInk;
        // The christmas branch covers only CLEAR, CONTROL and SELECTED. PANEL and DRAWER drop
        // through to the shared dark fills below.
        if (theme.christmas) {
            if (kind == CLEAR) return new int[]{NativeTheme.alpha(-15322329, 0.58), NativeTheme.alpha(roomInk, 0.62), NativeTheme.alpha(-16050414, 0.7)};
            if (kind == CONTROL) return new int[]{NativeTheme.alpha(-15322329, 0.78), NativeTheme.alpha(roomInk, 0.66), NativeTheme.alpha(roomInk, 0.74)};
            if (kind == SELECTED) {
                return new int[]{NativeTheme.alpha(-3560588, 0.20), NativeTheme.alpha(-3560588, 0.12), NativeTheme.alpha(-3560588, 0.14)};
            }
        }
        if (kind == CLEAR) return new int[]{white(0.11), NativeTheme.alpha(roomInk, 0.03), NativeTheme.alpha(roomInk, 0.07)};
        if (kind == CONTROL) return new int[]{white(0.105), NativeTheme.alpha(roomInk, 0.04), NativeTheme.alpha(roomInk, 0.10)};
        if (kind == SELECTED) return new int[]{white(0.20), white(0.086), white(0.10)};
        if (kind == PANEL) {
            return new int[]{NativeTheme.alpha(NativeTheme.mix(roomInk, -1, 0.14), 0.65), NativeTheme.alpha(NativeTheme.mix(roomInk, -1, 0.05), 0.64), NativeTheme.alpha(roomInk, 0.88)};
        }
        return new int[]{NativeTheme.alpha(NativeTheme.mix(roomInk, -1, 0.07), 0.72), NativeTheme.alpha(roomInk, 0.65), NativeTheme.alpha(roomInk, 0.7)};
    }

    private static int white(double amount) {
        return NativeTheme.alpha(16777215, amount);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        shape.set(bounds);
        // Empty bounds keep the old shaders. draw also bails on an empty shape, so those shaders
        // are never used.
        if (bounds.isEmpty()) return;
        // Both gradients run top to bottom at x = 0 in absolute bounds coordinates, so they line
        // up with shape.
        wash = new LinearGradient(0, bounds.top, 0, bounds.bottom, fill, new float[]{0f, 0.56f, 1f}, Shader.TileMode.CLAMP);
        reflection = new LinearGradient(0, bounds.top, 0, bounds.bottom, edge, new float[]{0f, 0.44f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        if (shape.isEmpty()) return;
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(wash);
        canvas.drawRoundRect(shape, radius, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setShader(reflection);
        // Insetting by half the stroke width keeps the whole one-unit stroke inside the bounds
        // instead of half of it being clipped.
        shape.inset(unit * 0.5f, unit * 0.5f);
        canvas.drawRoundRect(shape, radius, radius, paint);

        // Only the smaller surfaces get the second, thinner inner line. PANEL and DRAWER skip it.
        if (kind == CLEAR || kind == SELECTED || kind == CONTROL) {
            shape.inset(unit, unit);
            paint.setStrokeWidth(unit * 0.65f);
            paint.setShader(null);
            paint.setColor(inner);
            // The radius shrinks by the same unit as the inset so the corners stay concentric. For
            // example, 12dp at density 3 gives 36px outside and 33px inside.
            canvas.drawRoundRect(shape, radius - unit, radius - unit, paint);
            shape.inset(-unit, -unit);
        }
        // The insets are undone in reverse order, so shape equals the bounds again for the next
        // draw.
        shape.inset(-unit * 0.5f, -unit * 0.5f);
        paint.setShader(null);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public void getOutline(Outline outline) {
        // The outline uses the same radius as the drawn shape, so view shadows and outline
        // clipping follow the painted corners.
        outline.setRoundRect(getBounds(), radius);
    }

    /**
     * A frosted panel showing a blurred, low-resolution copy of the given surfaces at its own
     * screen position.
     */
    static final class Backdrop extends View {
        private final float radius;
        private final float step;
        private final int ground;
        private final int frost;
        private final View[] surfaces;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final Path outline = new Path();
        private final int[] position = new int[2];
        private final int[] source = new int[2];
        private Bitmap sample;
        private Canvas capture;
        /**
         * pixels and horizontal are blur buffers the size of sample. They are reallocated only on
         * resize.
         */
        private int[] pixels;
        private int[] horizontal;

        Backdrop(NativeActivity activity, int radiusDp, View... surfaces) {
            this(activity, radiusDp, 5, surfaces);
        }

        Backdrop(NativeActivity activity, int radiusDp, int stepDp, View... surfaces) {
            super(activity);
            radius = activity.dp(radiusDp);
            // step is the downscale factor in pixels and is never below 4.
            step = Math.max(4, activity.dp(stepDp));
            this.surfaces = surfaces;
            NativeTheme theme = activity.theme();
            ground = theme.background;
            frost = theme.light ? NativeTheme.alpha(16777215, 0.35) : NativeTheme.alpha(theme.background, 0.27);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The old bitmap is recycled before a new one replaces it.
            if (sample != null) sample.recycle();
            // For example, width 1085 with step 10 gives ceil(108.5) = 109 samples. A width
            // smaller than step still yields one sample, and only zero width or height gives zero.
            int samples = (int) Math.ceil(width / step);
            int rows = (int) Math.ceil(height / step);
            if (samples == 0 || rows == 0) {
                sample = null;
                return;
            }
            sample = Bitmap.createBitmap(samples, rows, Bitmap.Config.ARGB_8888);
            capture = new Canvas(sample);
            pixels = new int[samples * rows];
            horizontal = new int[pixels.length];
            // The rounded clip path is rebuilt for the new size, reusing the same Path.
            outline.rewind();
            bounds.set(0f, 0f, width, height);
            outline.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (sample == null) return;
            getLocationOnScreen(position);
            // Areas no surface covers keep the theme background.
            sample.eraseColor(ground);
            for (View surface : surfaces) {
                // Hidden surfaces and surfaces not yet laid out are skipped.
                if (surface == null || surface.getVisibility() != View.VISIBLE || surface.getWidth() == 0) continue;
                surface.getLocationOnScreen(source);
                int save = capture.save();
                try {
                    // Scaling before translating means the offset is given in full-size screen
                    // pixels, while the surface renders at 1/step resolution.
                    capture.scale(1f / step, 1f / step);
                    capture.translate(source[0] - position[0], source[1] - position[1]);
                    surface.draw(capture);
                } catch (IllegalArgumentException ignored) {
                } finally {
                    // restoreToCount runs even when draw throws IllegalArgumentException, which is
                    // swallowed so that surface is simply skipped.
                    capture.restoreToCount(save);
                }
            }

            int width = sample.getWidth();
            int height = sample.getHeight();
            // A separable blur: the first pass averages along rows, the second averages columns of
            // those results back into pixels.
            sample.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    horizontal[y * width + x] = average(pixels, y * width, x, width, 1);
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Here start is the column, position is the row and stride is the row width,
                    // so the same helper walks vertically.
                    pixels[y * width + x] = average(horizontal, x, y, height, width);
                }
            }
            sample.setPixels(pixels, 0, width, 0, 0, width, height);

            int save = canvas.save();
            canvas.clipPath(outline);
            // Full alpha is restored because setColor(frost) below also sets the paint's alpha,
            // and drawBitmap would otherwise inherit it.
            paint.setAlpha(255);
            canvas.drawBitmap(sample, null, bounds, paint);
            paint.setColor(frost);
            canvas.drawRect(bounds, paint);
            canvas.restoreToCount(save);
        }

        /**
         * A five-tap box average around position along one row or column of a flattened buffer.
         */
        private static int average(int[] pixels, int start, int position, int length, int stride) {
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int offset = -2; offset <= 2; offset++) {
                // Edge taps are clamped. At position 0 the first sample is counted three times.
                int sampled = Math.max(0, Math.min(length - 1, position + offset));
                int color = pixels[start + sampled * stride];
                red += Color.red(color);
                green += Color.green(color);
                blue += Color.blue(color);
            }
            // Each channel sum is divided by 5 and the result is built with Color.rgb, so the
            // output is always opaque.
            return Color.rgb(red / 5, green / 5, blue / 5);
        }
    }
}
