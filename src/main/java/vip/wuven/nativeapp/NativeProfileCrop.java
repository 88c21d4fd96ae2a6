/*
 * Shows a decoded photo through a window with the output frame's aspect ratio, lets the user drag
 * it and set a zoom, and renders that window into a fixed-size JPEG. decode produces a bounded
 * software bitmap. window derives the source rectangle from the normalized center and the zoom.
 * Both onDraw and encode draw the rectangle from selection, scaled to fill their target. Dragging
 * converts finger movement into source pixels and stores the result back as a normalized center,
 * so later zoom changes keep the same point in view.
 */
package vip.wuven.nativeapp;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Pan-and-zoom crop view for profile photos with a fixed output frame. The crop-window math
 * operates entirely in source-bitmap pixels.
 */
final class NativeProfileCrop extends View {
    /**
     * Upper bound in bytes on the encoded JPEG; encode throws when the output exceeds it.
     */
    private static final int IMAGE_LIMIT = 2_500_000;

    /**
     * Largest source edge we will ever ask the decoder to materialise. The crop window is bounded
     * by the source bitmap (see {@link #window()}), which is itself bounded by this cap.
     */
    private static final int MAX_DIMENSION = 2048;

    private final Bitmap image;
    private final int outputWidth;
    private final int outputHeight;
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float zoom = 1f;
    private float touchX;
    private float touchY;

    NativeProfileCrop(Context context, Bitmap source, boolean large) {
        super(context);
        image = source;
        // large selects a 1280x520 banner frame; otherwise the frame is 420x420.
        outputWidth = large ? 1280 : 420;
        outputHeight = large ? 520 : 420;
    }

    /**
     * Decode a content URI with {@link ImageDecoder}; the 2048px ceiling preserves aspect and keeps
     * the bitmap bounded.
     */
    static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        // Only content-scheme URIs are accepted, and any other scheme is rejected before the
        // resolver is used.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            throw new IOException("Invalid photo source");
        return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(resolver, uri),
                (decoder, info, source) -> {
                    Size size = info.getSize();
                    final int sourceWidth = size.getWidth();
                    final int sourceHeight = size.getHeight();
                    // Reject impossible or excessive headers without asking the decoder to allocate.
                    if (sourceWidth < 1 || sourceHeight < 1
                            || sourceWidth > 32_000 || sourceHeight > 32_000
                            || (long) sourceWidth * sourceHeight > 140_000_000L)
                        throw new IllegalArgumentException("Invalid photo dimensions");
                    // Downscales so the longer edge is at most 2048, and never upscales. For
                    // example, 4000x3000 gives 0.512, so the target is 2048x1536, while 1000x800
                    // keeps scale 1.
                    final float scale = Math.min(1f, (float) MAX_DIMENSION / Math.max(sourceWidth, sourceHeight));
                    decoder.setTargetSize(Math.max(1, Math.round(sourceWidth * scale)), Math.max(1, Math.round(sourceHeight * scale)));
                    // A software allocation lets the bitmap be drawn into the software Canvas in
                    // encode, which hardware bitmaps do not allow.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                });
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The preferred height follows the output aspect ratio. A width of 840 in the 1280x520
        // frame gives round(341.25) = 341, and resolveSize lets an exact parent spec override it.
        int intrinsic = Math.round(width * (float) outputHeight / outputWidth);
        setMeasuredDimension(width, resolveSize(intrinsic, heightSpec));
    }

    void setZoom(float nextZoom) {
        // Zoom is clamped to 1..3. At 1 the window is as large as the source allows.
        zoom = Math.max(1f, Math.min(3f, nextZoom));
        invalidate();
    }

    private RectF window() {
        final float sourceWidth = image.getWidth();
        final float sourceHeight = image.getHeight();
        final float ratio = (float) outputWidth / outputHeight;
        // Widest window of the output ratio that fits the source. For a 2048x1536 source in the
        // 1280x520 frame, this is min(2048, 3781) = 2048. At zoom 2 the window is 1024 wide and
        // 416 tall.
        final float maxWidth = Math.min(sourceWidth, sourceHeight * ratio);
        final float width = maxWidth / zoom;
        final float height = width / ratio;
        // Centers the window on the stored point, then clamps it inside the source. With centerX
        // 0.5 and width 1024 from a 2048 source, left is 512.
        final float left = bound(centerX * sourceWidth - width / 2f, sourceWidth - width);
        final float top = bound(centerY * sourceHeight - height / 2f, sourceHeight - height);
        return new RectF(left, top, left + width, top + height);
    }

    private static float bound(float value, float limit) {
        return Math.max(0f, Math.min(value, limit));
    }

    Rect selection() {
        RectF rect = window();
        // Floor and ceil widen the float window to whole pixels, and the right and bottom edges
        // are clamped to the bitmap.
        int left = (int) Math.floor(rect.left);
        int top = (int) Math.floor(rect.top);
        return new Rect(left, top,
                Math.min(image.getWidth(), (int) Math.ceil(rect.right)),
                Math.min(image.getHeight(), (int) Math.ceil(rect.bottom)));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xff1b1421);
        canvas.drawBitmap(image, selection(), new RectF(0, 0, getWidth(), getHeight()), filter);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = x;
                touchY = y;
                // Stops ancestors such as a ScrollView from taking over the drag; the request is
                // released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (getWidth() == 0 || getHeight() == 0) return true;
                final RectF rect = window();
                // Converts finger movement from view pixels to source pixels and moves the window
                // the opposite way, so the photo follows the finger. In a 1000 px view showing a
                // 1024 px window, a 100 px drag right moves left by -102.4 before clamping.
                final float left = bound(rect.left + (touchX - x) * rect.width() / getWidth(),
                        image.getWidth() - rect.width());
                final float top = bound(rect.top + (touchY - y) * rect.height() / getHeight(),
                        image.getHeight() - rect.height());
                // Stores the center normalized to 0..1 so window recomputes the same position
                // after a zoom change.
                centerX = (left + rect.width() / 2f) / image.getWidth();
                centerY = (top + rect.height() / 2f) / image.getHeight();
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    byte[] encode(Rect source) throws IOException {
        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Canvas canvas = new Canvas(output);
            canvas.drawColor(0xff1b1421);
            canvas.drawBitmap(image, source, new Rect(0, 0, outputWidth, outputHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            // Encodes at JPEG quality 86 and throws if compression fails or the result exceeds
            // IMAGE_LIMIT.
            if (!output.compress(Bitmap.CompressFormat.JPEG, 86, out) || out.size() > IMAGE_LIMIT)
                throw new IOException("Cannot encode the profile photo");
            return out.toByteArray();
        } finally {
            // The temporary output bitmap is recycled whether or not encoding succeeded.
            output.recycle();
        }
    }
}
