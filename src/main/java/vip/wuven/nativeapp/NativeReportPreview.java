/*
 * Downloads one report attachment in the background and shows it as page images inside a detail
 * panel of the activity. `open` builds the panel and captures a session snapshot on the main
 * thread, then runs the work on one shared worker thread. On that thread, `download` fetches and
 * checks the bytes, and `pdf` or `image` turns them into bitmaps. The result is posted back to the
 * main thread. It is shown only while the status view is still attached and the captured session
 * is still current; otherwise it is dropped.
 */
package vip.wuven.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Renders downloaded report attachments for preview. */
final class NativeReportPreview {
    /**
     * A single worker thread runs previews one after another, so two renders never hold large
     * bitmaps at the same time.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Upper bound on attachment size, 5 MiB, used both for the declared size and for the bytes
     * actually read.
     */
    private static final int LIMIT = 5 * 1024 * 1024;
    /**
     * Most PDF pages turned into bitmaps; `Rendered.total` still records the full page count.
     */
    private static final int PAGES = 6;

    private NativeReportPreview() {
    }

    /** Downloads and renders the selected report attachment inside NativeActivity. */
    static void open(NativeActivity activity, String memberId, String bookingId,
            String file, String mime, String title, long size, Runnable save) {
        activity.detail(title, panel -> {
            LinearLayout status = activity.column();
            panel.addView(status);
            activity.text(status, activity.t("正在打开报告…", "正在開啟報告…", "Opening the report…"));
            LinearLayout secondary = activity.column();
            panel.addView(secondary);
            activity.quietAction(secondary, activity.t("保存报告附件", "儲存報告附件", "Save attachment"),
                    save);
            NativeSession session = NativeSession.get(activity);
            // The cookie snapshot is taken before the download and compared again when the result
            // arrives, so a sign-out or account switch in between discards the preview.
            NativeSession.Snapshot captured = session.snapshot();
            // Bitmap width follows the screen but is capped at 1440 pixels; a 1080-pixel screen
            // renders at 1080, a 1600-pixel one at 1440.
            int width = Math.min(1440, activity.getResources().getDisplayMetrics().widthPixels);
            Handler main = new Handler(Looper.getMainLooper());
            WORK.execute(() -> {
                Rendered result = null;
                try {
                    // An empty member value means no unexpired member cookie exists, so the
                    // request is not sent and the generic failure message is shown.
                    if (captured.member.isEmpty() || memberId == null || memberId.isEmpty()) {
                        throw new IOException("signed out");
                    }
                    byte[] bytes = download(captured, activity.locale(),
                            "/api/consultation-bookings/" + bookingId + "/report/files/" + file,
                            mime, size);
                    result = "application/pdf".equals(mime) ? pdf(activity, bytes, width)
                            : image(bytes, width);
                } catch (IOException | RuntimeException ignored) {
                    // Any transport, cache, download, or native renderer failure stays generic.
                }
                // Copied into an effectively final local so the main-thread lambda can read it.
                Rendered rendered = result;
                main.post(() -> {
                    // Stops if the panel was closed or the session generation changed while the
                    // worker ran.
                    if (!status.isAttachedToWindow() || !session.current(captured)) {
                        return;
                    }
                    status.removeAllViews();
                    // Both a failed download or decode and a PDF with zero pages end up here.
                    if (rendered == null || rendered.pages.isEmpty()) {
                        activity.text(status, activity.t(
                                "暂时无法打开这份报告。可刷新报告后重试，或先保存附件。",
                                "暫時無法開啟這份報告。可重新整理報告後再試，或先儲存附件。",
                                "The report couldn’t be opened. Refresh the report and retry, or save the attachment."));
                        return;
                    }
                    for (Bitmap bitmap : rendered.pages) {
                        ImageView page = new ImageView(activity);
                        page.setImageBitmap(bitmap);
                        page.setAdjustViewBounds(true);
                        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        page.setContentDescription(title);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.setMargins(0, activity.dp(6), 0, activity.dp(6));
                        status.addView(page, params);
                    }
                    // Shown only when the PDF had more pages than were rendered.
                    if (rendered.total > rendered.pages.size()) {
                        int total = rendered.total;
                        activity.text(status, activity.t(
                                "共 " + total + " 页，这里显示前 6 页。保存附件后可查看全部。",
                                "共 " + total + " 頁，這裡顯示前 6 頁。儲存附件後可查看全部。",
                                "This report has " + total + " pages; the first 6 are shown. Save the attachment to read them all."));
                    }
                });
            });
        });
    }

    /** Downloads an attachment of the expected type and size with the session cookie. */
    private static byte[] download(NativeSession.Snapshot captured, String languageCode,
            String path, String mime, long expected) throws IOException {
        // The caller's expected size must be between 1 byte and `LIMIT`; anything else fails
        // before any network use.
        if (expected < 1 || expected > LIMIT) {
            throw new IOException("size");
        }
        HttpURLConnection connection =
                (HttpURLConnection) NativeApi.sameOrigin(path).toURL().openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed; a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "WuvenAndroid/1.2.0");
            connection.setRequestProperty("Accept", mime);
            // Asks for an unencoded body, so the bytes read can be matched exactly against
            // `expected`.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only "en" and "zh-TW" pass through; every other locale code is sent as "zh-CN".
            String lang = "en".equals(languageCode) || "zh-TW".equals(languageCode) ? languageCode : "zh-CN";
            connection.setRequestProperty("Accept-Language", lang);
            connection.setRequestProperty("X-Wuven-Locale", lang);
            connection.setRequestProperty("Cookie", captured.cookie);
            if (connection.getResponseCode() != 200) {
                throw new IOException("status");
            }
            String type = connection.getContentType();
            // Compares only the media type, ignoring parameters and case: "Application/PDF;
            // charset=binary" becomes "application/pdf".
            if (type == null || !mime.equals(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("type");
            }
            long declared = connection.getContentLengthLong();
            // -1 means the server sent no length, which is allowed; the exact size is checked
            // after reading.
            if (declared >= 0 && declared != expected) {
                throw new IOException("length");
            }
            // The cast cannot overflow because `expected` is already at most `LIMIT`.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) expected);
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading as soon as the body would pass `LIMIT`, even when the server
                    // sent no length.
                    if (output.size() + read > LIMIT) {
                        throw new IOException("size");
                    }
                    output.write(buffer, 0, read);
                }
            }
            byte[] bytes = output.toByteArray();
            // The body must be exactly the expected size and must start with the signature of the
            // requested type.
            if (bytes.length != expected || !recognised(mime, bytes)) {
                throw new IOException("content");
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only the four types listed; any other mime type is rejected.
     */
    private static boolean recognised(String mime, byte[] value) {
        switch (mime) {
            case "application/pdf":
                return starts(value, 0, '%', 'P', 'D', 'F', '-');
            case "image/png":
                return starts(value, 0, 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n');
            case "image/jpeg":
                return starts(value, 0, 0xff, 0xd8, 0xff);
            case "image/webp":
                // WebP is a RIFF container: "RIFF" at offset 0, then a 4-byte size, then "WEBP" at
                // offset 8.
                return starts(value, 0, 'R', 'I', 'F', 'F')
                        && starts(value, 8, 'W', 'E', 'B', 'P');
            default:
                return false;
        }
    }

    /**
     * True when `value` holds every `prefix` entry starting at `offset`; a shorter array returns
     * false instead of throwing.
     */
    private static boolean starts(byte[] value, int offset, int... prefix) {
        if (value.length < offset + prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            // Masking with 0xff turns the signed byte into 0..255, so entries such as 0x89 and
            // 0xff match.
            if ((value[offset + index] & 0xff) != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    private static Rendered image(byte[] value, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeByteArray(value, 0, value.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while a halved image would still be at least the target width,
        // or while the pixel count is over 16 million. Example: 4000×3000 with width 1440 gives 2,
        // because 4000/2 ≥ 1440, while 4000/4 < 1440 and 12M/4 = 3M.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                || (long) bounds.outWidth * bounds.outHeight
                        / ((long) options.inSampleSize * options.inSampleSize) > 16_000_000L) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(value, 0, value.length, options);
        List<Bitmap> pages = new ArrayList<>();
        if (decoded != null) {
            pages.add(decoded);
        }
        // Images are always a single page, so `total` never exceeds the number of pages shown.
        return new Rendered(pages, pages.size());
    }

    /**
     * `PdfRenderer` needs a seekable file descriptor, so the bytes are written to a temporary
     * cache file, rendered from there, and the file is always deleted afterwards.
     */
    private static Rendered pdf(NativeActivity activity, byte[] value, int width)
            throws IOException {
        File directory = new File(activity.getCacheDir(), "wuven-report-preview");
        // Checks `isDirectory` again after `mkdirs` in case another caller created the directory
        // in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("cache");
        }
        // A random name keeps separate previews from overwriting each other's temporary files.
        File file = new File(directory, UUID.randomUUID() + ".pdf");
        try {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(value);
            }
            try (ParcelFileDescriptor descriptor =
                            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(descriptor)) {
                List<Bitmap> pages = new ArrayList<>();
                int total = renderer.getPageCount();
                for (int index = 0; index < Math.min(total, PAGES); index++) {
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        int pageWidth = Math.max(1, page.getWidth());
                        // Scales the page height by the same ratio as its width: a 612×792 page at
                        // width 1080 gives round(792·1080/612) = 1398.
                        int height = Math.round((float) page.getHeight() * width / pageWidth);
                        Bitmap bitmap = Bitmap.createBitmap(width,
                                Math.max(1, Math.min(width * 3, height)), Bitmap.Config.ARGB_8888);
                        // Fills the bitmap with opaque white first, so transparent page areas do
                        // not show as black.
                        bitmap.eraseColor(0xffffffff);
                        page.render(bitmap, null, null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        pages.add(bitmap);
                    }
                }
                return new Rendered(pages, total);
            }
        } finally {
            file.delete();
        }
    }

    /**
     * Bitmaps to display plus the source page count; `total` can exceed `pages.size()` only for
     * PDFs.
     */
    private static final class Rendered {
        final List<Bitmap> pages;

        final int total;

        Rendered(List<Bitmap> pages, int total) {
            this.pages = pages;
            this.total = total;
        }
    }
}
