/*
 * Builds the full-screen backdrop drawables and a cover-scaled photo view. shade picks one layer
 * set from the theme and the season, and each layer set rebuilds its shaders whenever its bounds
 * change. The Photo view fills its area with an image and lets the caller slide which horizontal
 * part stays visible.
 */
package vip.wuven.nativeapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Backdrop layers chosen by theme and the Christmas season.
 */
final class NativeBackdrop {
    private NativeBackdrop() {
    }

    @NonNull
    static Drawable shade(@NonNull NativeTheme theme, boolean christmas) {
        // The light theme wins even during the Christmas season; the xiaodaren shade applies only
        // when neither case holds.
        if (theme.light) return new Paper();
        if (christmas) return new NativeChristmas.RoomShade();
        if (theme.xiaodaren()) return new LittleGuideShade();
        return new RoomShade(theme);
    }

    /**
     * Shaders depend on the size, so they are built in shape on each non-empty bounds change, and
     * draw does nothing until then. Alpha and color filter requests have no effect.
     */
    private static abstract class Layers extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        @Override
        protected void onBoundsChange(Rect bounds) {
            if (!bounds.isEmpty()) shape(bounds);
        }

        abstract void shape(@NonNull Rect bounds);

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static final class RoomShade extends Layers {
        private final NativeTheme theme;
        private Shader side;
        private Shader reading;

        RoomShade(@NonNull NativeTheme value) {
            theme = value;
        }

        @Override
        void shape(@NonNull Rect bounds) {
            // Only the pri theme gets full strength. Other themes are scaled to 0.28, so the left
            // edge alpha of 0.30 becomes 0.084.
            double strength = "pri".equals(theme.name) ? 1.0 : 0.28;
            // Horizontal layer: strongest at the left, weaker at 68% of the width, then clear at
            // the right edge.
            side = new LinearGradient(bounds.left, 0, bounds.right, 0,
                    new int[]{
                            NativeTheme.alpha(theme.roomInk, 0.30 * strength),
                            NativeTheme.alpha(theme.roomInk, 0.06 * strength),
                            NativeTheme.alpha(theme.roomInk, 0.0),
                    },
                    new float[]{0, 0.68f, 1}, Shader.TileMode.CLAMP);
            // Vertical layer drawn over the side one: it starts faintly at the top, is clear near
            // a quarter of the way down, and grows to 0.80 times strength of the background color
            // at the bottom.
            reading = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    new int[]{
                            NativeTheme.alpha(0, 0.03 * strength),
                            NativeTheme.alpha(theme.background, 0.0),
                            NativeTheme.alpha(theme.background, 0.08 * strength),
                            NativeTheme.alpha(theme.background, 0.80 * strength),
                    },
                    new float[]{0, 0.23f, 0.57f, 1}, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (side == null) return;
            paint.setShader(side);
            canvas.drawRect(getBounds(), paint);
            paint.setShader(reading);
            canvas.drawRect(getBounds(), paint);
        }
    }

    private static final class Paper extends Layers {
        private Shader paper;

        @Override
        void shape(@NonNull Rect bounds) {
            // The gradient runs from 40% of the width at the top to 60% at the bottom, so it is
            // slightly diagonal. All of its colors are fully opaque, which matches getOpacity
            // below.
            paper = new LinearGradient(bounds.width() * 0.4f, bounds.top,
                    bounds.width() * 0.6f, bounds.bottom,
                    new int[]{0xFFF7F3EC, 0xFFEBE5DA, 0xFFEBE5DA},
                    new float[]{0, 0.72f, 1}, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (paper == null) return;
            paint.setShader(paper);
            canvas.drawRect(getBounds(), paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /** Dark room shade for the xiaodaren theme. */
    private static final class LittleGuideShade extends Layers {
        private Shader veil;
        private Shader glow;
        private Shader vignette;
        private float width;
        private float height;

        @Override
        void shape(@NonNull Rect bounds) {
            width = bounds.width();
            height = bounds.height();
            // Each radial gradient is centered at the origin with a radius equal to the rx later
            // passed to ellipse. ellipse moves it into place and squashes or stretches it, so the
            // two radii must stay equal.
            glow = new RadialGradient(0, 0, width * 0.34f,
                    new int[]{0x42FFC478, 0x00FFC478}, new float[]{0, 0.70f}, Shader.TileMode.CLAMP);
            veil = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    new int[]{0xA8120D18, 0x5C120D18, 0x80120D18, 0xE00E0A13},
                    new float[]{0, 0.22f, 0.55f, 1}, Shader.TileMode.CLAMP);
            vignette = new RadialGradient(0, 0, width * 0.9f,
                    new int[]{0x000A070E, 0x000A070E, 0x800A070E},
                    new float[]{0, 0.46f, 1}, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (veil == null) return;
            // Glow first, then the veil, then the vignette on top.
            ellipse(canvas, glow, width * 0.5f, height * 0.55f, width * 0.34f, height * 0.3f);
            paint.setShader(veil);
            canvas.drawRect(getBounds(), paint);
            ellipse(canvas, vignette, width * 0.5f, height * 0.4f, width * 0.9f, height * 0.7f);
        }

        /**
         * Scaling y by ry/rx turns the circular gradient of radius rx into an ellipse with a
         * vertical radius of ry. CLAMP carries the outer color past the edge, so the vignette's
         * outer color fills the corners.
         */
        private void ellipse(@NonNull Canvas canvas, @NonNull Shader shader, float centerX, float centerY, float rx, float ry) {
            int saved = canvas.save();
            canvas.clipRect(getBounds());
            canvas.translate(centerX, centerY);
            canvas.scale(1, ry / rx);
            paint.setShader(shader);
            // The square is made large enough to cover the bounds after scaling. For example,
            // width 1000 and height 2000 give a glow with rx 340 and ry 600, so reach is 340 +
            // 2000 × 1 = 2340, and 2340 × 600/340 ≈ 4129 tall.
            float reach = rx + Math.max(width, height) * Math.max(1, rx / ry);
            canvas.drawRect(-reach, -reach, reach, reach, paint);
            canvas.restoreToCount(saved);
        }
    }

    /** Cover-scaled image whose horizontal focus can be adjusted. */
    static final class Photo extends ImageView {
        private float focus = 0.5f;

        Photo(@NonNull NativeActivity activity) {
            super(activity);
            setScaleType(ScaleType.MATRIX);
            // Decorative pixels should not appear in TalkBack traversal.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void focus(float value) {
            // Values outside 0 to 1 are clamped, so 1.4 acts as 1 (right edge) and -0.2 acts as 0
            // (left edge).
            focus = Math.max(0, Math.min(1, value));
            align();
        }

        @Override
        public void setImageDrawable(@Nullable Drawable drawable) {
            super.setImageDrawable(drawable);
            align();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            align();
        }

        private void align() {
            Drawable drawable = getDrawable();
            // Runs again on each new drawable, size change or focus change, and waits until both
            // the view and the image report real sizes.
            if (drawable == null || getWidth() <= 0 || getHeight() <= 0) return;
            int sourceWidth = drawable.getIntrinsicWidth();
            int sourceHeight = drawable.getIntrinsicHeight();
            if (sourceWidth <= 0 || sourceHeight <= 0) return;
            // The larger ratio makes the image cover the view. For example, view 1080x1920 and
            // image 2000x1000 give max(0.54, 1.92) = 1.92, a scaled width of 3840, and an offset
            // of -2760 × focus, which is -1380 at focus 0.5. The vertical overflow is always
            // centered.
            float scale = Math.max((float) getWidth() / sourceWidth, (float) getHeight() / sourceHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - sourceWidth * scale) * focus,
                    (getHeight() - sourceHeight * scale) / 2f);
            setImageMatrix(matrix);
        }
    }
}
