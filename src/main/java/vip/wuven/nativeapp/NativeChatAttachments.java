/*
 * Moves chat media, voice clips and consultation report files between the device and the
 * same-origin API. Results reach the caller on the main thread as a JSON object, a staged file or
 * a byte count, or as an HTTP-like status code. Every operation first checks the caller's user id
 * against /api/me, then validates ids and MIME types. It stages the bytes in a private cache file
 * after matching their leading bytes to the declared format, and only then sends or hands them
 * over. A session snapshot taken at the start is rechecked before and during every network and
 * copy step, so a session change aborts the work with 409.
 */
package vip.wuven.nativeapp;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeChatAttachments {
    /**
     * Path prefixes are joined to validated ids, and ID excludes '/', so an id cannot add path
     * segments.
     */
    private static final String CHAT = "/api/chat/", REPORT = "/api/consultation-bookings/";
    /**
     * Sizes in bytes: JSON_LIMIT is 131,072 and REPORT_LIMIT is 5,242,880, the cap for any report
     * file whatever its format's own limit.
     */
    private static final int MIB = 1_048_576, JSON_LIMIT = 128 * 1024, REPORT_LIMIT = 5 * MIB;
    /**
     * Staged files last modified more than this long ago (86,400,000 ms) are removed the next time
     * stage runs.
     */
    private static final long CACHE_AGE_MS = 24L * 60 * 60 * 1000;
    /**
     * The read timeout applies to each blocking read, not to the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000, TRANSFER_TIMEOUT_MS = 65_000;
    /**
     * ID accepts 1 to 120 letters, digits, underscores or hyphens. UUID accepts any-case
     * 8-4-4-4-12 hex for message keys. REPORT_UUID requires lowercase, version digit 4 and variant
     * 8, 9, a or b.
     */
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_-]{1,120}"),
            UUID = Pattern.compile("(?i)[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"),
            REPORT_UUID = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    /**
     * Static, so every instance shares these two daemon threads: at most two transfers run at
     * once, the rest queue, and the threads never keep the process alive.
     */
    private static final ExecutorService TRANSFERS = Executors.newFixedThreadPool(2, work -> {
        Thread thread = new Thread(work, "wuven-attachments");
        thread.setDaemon(true);
        return thread;
    });
    private final Context app;
    private final ContentResolver files;
    private final NativeSession session;
    /**
     * All success and failure callbacks are posted through this handler, so they run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    NativeChatAttachments(Context context) {
        app = context.getApplicationContext();
        files = app.getContentResolver();
        session = NativeSession.get(app);
    }

    /**
     * A blank requestedMime falls back to the resolver's type, and anything that is not an image
     * or video format is rejected with 415 before the stream is opened.
     */
    void uploadMedia(String userId, String chatId, Uri source, String requestedMime, String messageKey,
                     String locale, Consumer<JSONObject> success, Consumer<Integer> failure) {
        execute(userId, locale, snapshot -> {
            if (!isDocument(source)) throw failed(400);
            validateUpload(chatId, messageKey);
            String mime = requestedMime == null || requestedMime.trim().isEmpty()
                    ? files.getType(source) : requestedMime;
            Media media = Media.find(mime);
            if (media == null || !("image".equals(media.kind) || "video".equals(media.kind))) throw failed(415);
            // A null stream is turned into 400 by upload.
            try (InputStream input = files.openInputStream(source)) {
                return upload(snapshot, locale, chatId, messageKey, media, 0, input);
            }
        }, success, failure);
    }

    /**
     * The clip must already sit in the app cache. durationMs must be 250 to 120,000; it is sent to
     * the server, and being non-zero is what routes upload to the voice endpoint.
     */
    void uploadVoice(String userId, String chatId, File cached, String mime, int durationMs, String messageKey,
                     String locale, Consumer<JSONObject> success, Consumer<Integer> failure) {
        execute(userId, locale, snapshot -> {
            validateUpload(chatId, messageKey);
            Media media = Media.find(mime);
            if (media == null || !"audio".equals(media.kind)) throw failed(415);
            if (cached == null || durationMs < 250 || durationMs > 120_000) throw failed(400);
            // Canonicalising resolves ".." and symlinks before the prefix test, and the trailing
            // separator keeps a sibling directory whose name merely starts the same from matching.
            File source = cached.getCanonicalFile();
            String cacheRoot = app.getCacheDir().getCanonicalPath() + File.separator;
            if (!source.getPath().startsWith(cacheRoot) || !source.isFile()) throw failed(400);
            // This early check against the audio limit (8,388,608 bytes) avoids opening oversized
            // files; stage enforces the limit again while copying.
            long length = source.length();
            if (length > media.limit) throw failed(413);
            try (InputStream input = new FileInputStream(source)) {
                return upload(snapshot, locale, chatId, messageKey, media, durationMs, input);
            }
        }, success, failure);
    }

    /**
     * The kind picks the "/audio/" or "/media/" segment. An expected size of -1 means the byte
     * count is checked only against a Content-Length the server sends.
     */
    void download(String userId, String chatId, String mediaId, String kind, String mime, String locale,
                  Consumer<Downloaded> success, Consumer<Integer> failure) {
        execute(userId, locale, snapshot -> {
            if (!valid(ID, chatId) || !valid(ID, mediaId)) throw failed(400);
            if (!"audio".equals(kind) && !"image".equals(kind) && !"video".equals(kind)) throw failed(415);
            String path = CHAT + chatId + ("audio".equals(kind) ? "/audio/" : "/media/") + mediaId;
            return downloadFile(snapshot, locale, path, kind, mime, -1);
        }, success, failure);
    }

    /**
     * The report is downloaded to the cache, then copied to the chosen document. expectedBytes
     * must be 1 to 5,242,880 and the MIME a report format (JPEG, PNG, WebP or PDF); success yields
     * the bytes written.
     */
    void saveReport(String userId, String bookingId, String reportFileId, String mime, long expectedBytes,
                    String locale, Uri destination, Consumer<Long> success, Consumer<Integer> failure) {
        execute(userId, locale, snapshot -> {
            if (!valid(ID, bookingId) || !valid(REPORT_UUID, reportFileId)
                    || !isDocument(destination) || expectedBytes < 1) throw failed(400);
            if (expectedBytes > REPORT_LIMIT) throw failed(413);
            Media media = Media.find(mime);
            if (media == null || !media.report) throw failed(415);
            Downloaded staged = downloadFile(snapshot, locale, REPORT + bookingId + "/report/files/"
                    + reportFileId, "report", mime, expectedBytes);
            try {
                // The session is rechecked after the download and before anything is written to
                // the destination.
                requireCurrent(snapshot);
                try (InputStream in = new FileInputStream(staged.file);
                     OutputStream out = files.openOutputStream(destination, "wt")) {
                    if (out == null) throw failed(400);
                    long bytes = copy(in, out, REPORT_LIMIT, snapshot);
                    if (bytes != staged.bytes) throw failed(503);
                    return bytes;
                }
            } finally {
                staged.delete();
            }
        }, success, failure);
    }

    private static void validateUpload(String chatId, String messageKey) throws TransferFailure {
        if (!valid(ID, chatId) || !valid(UUID, messageKey)) throw failed(400);
    }

    /**
     * The whole input is staged first so its exact size is known for fixed-length streaming. The
     * 32-byte header minimum rejects any source shorter than 32 bytes with 400.
     */
    private JSONObject upload(NativeSession.Snapshot snapshot, String locale, String chatId, String messageKey,
                              Media media, int durationMs, InputStream requested) throws IOException, JSONException {
        if (requested == null) throw failed(400);
        Downloaded staged = stage(snapshot, requested, media, media.limit, 32, -1, 400);
        HttpURLConnection connection = null;
        try {
            // Only uploadVoice can pass a non-zero duration, since media uploads pass 0.
            boolean voice = durationMs != 0;
            connection = connection(snapshot, locale, "POST", CHAT + chatId + (voice ? "/voice" : "/media"));
            connection.setRequestProperty("Content-Type", media.mime);
            connection.setRequestProperty("X-Message-Key", messageKey);
            if (voice) connection.setRequestProperty("X-Duration-Ms", Integer.toString(durationMs));
            connection.setDoOutput(true);
            // Fixed-length mode sends the staged size as Content-Length and streams the body
            // without buffering it in memory.
            connection.setFixedLengthStreamingMode(staged.bytes);
            try (InputStream in = new FileInputStream(staged.file); OutputStream out = connection.getOutputStream()) {
                if (copy(in, out, media.limit, snapshot) != staged.bytes) throw failed(400);
            }
            JSONObject response = json(snapshot, connection);
            JSONObject message = response.optJSONObject("message");
            // A malformed reply (wrong chat, bad id, seq below 1) is treated as a server fault,
            // 503. A reply whose kind or MIME differs from what was sent is a conflict, 409.
            if (message == null || !chatId.equals(message.optString("chatId"))
                    || !valid(ID, message.optString("id")) || message.optLong("seq") < 1) throw failed(503);
            if (!media.kind.equals(message.optString("kind")) || media != Media.find(message.optString("mime"))) throw failed(409);
            return response;
        } finally {
            // Disconnect and staged-file deletion run on every exit, including thrown failures.
            if (connection != null) connection.disconnect();
            staged.delete();
        }
    }

    /**
     * Only the response Content-Type is trusted: it must map to a known format of the right kind,
     * or to a report format. If a MIME was requested it must be that same format, e.g. asking for
     * image/png and receiving image/jpeg gives 415.
     */
    private Downloaded downloadFile(NativeSession.Snapshot snapshot, String locale, String path, String kind,
                                    String requestedMime, long expectedBytes) throws IOException {
        Media requested = Media.find(requestedMime);
        // A null or blank requestedMime allows any format of the kind, while a non-blank unknown
        // one is 415.
        if (requestedMime != null && !requestedMime.trim().isEmpty() && requested == null) throw failed(415);
        HttpURLConnection connection = connection(snapshot, locale, "GET", path);
        try {
            connection.setRequestProperty("Accept", requested == null ? "*/*" : requested.mime);
            requireSuccess(snapshot, connection);
            Media media = Media.find(connection.getContentType());
            boolean report = kind.equals("report");
            if (media == null || (report ? !media.report : !kind.equals(media.kind))) throw failed(415);
            if (requested != null && media != requested) throw failed(415);
            // Reports use the 5 MiB report cap even for image formats whose own limit is 10 MiB.
            int limit = report ? REPORT_LIMIT : media.limit;
            // This is -1 when the server sends no Content-Length, which skips both checks below.
            long length = connection.getContentLengthLong();
            if (length > limit) throw failed(413);
            if (length >= 0 && expectedBytes >= 0 && length != expectedBytes) throw failed(503);
            try (InputStream input = connection.getInputStream()) {
                // Reports need only as many header bytes as their format's signature test reads.
                // The expected size prefers the server's Content-Length and falls back to the
                // caller's value.
                return stage(snapshot, input, media, limit, report ? media.reportSignatureLength() : 32,
                        length >= 0 ? length : expectedBytes, 503);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * failureCode lets uploads report bad input as 400 and downloads report bad server data as
     * 503.
     */
    private Downloaded stage(NativeSession.Snapshot snapshot, InputStream input, Media media, int limit,
                             int signatureMinimum, long expectedBytes, int failureCode) throws IOException {
        File root = new File(app.getCacheDir(), "wuven-private-attachments");
        // isDirectory is tested again after mkdirs fails, since another thread may have created
        // the folder in between.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) throw failed(503);
        long staleBefore = System.currentTimeMillis() - CACHE_AGE_MS;
        // Leftover staged files are purged on every call, and failed deletions are ignored.
        File[] stale = root.listFiles(item -> item.getName().startsWith("attachment-") && item.lastModified() < staleBefore);
        if (stale != null) for (File old : stale) old.delete();
        File destination = File.createTempFile("attachment-", "." + media.extension, root);
        try {
            // Up to 32 leading bytes are read; the loop stops early at end of stream, leaving the
            // rest of the array zero.
            byte[] signature = new byte[32];
            int seen = 0;
            while (seen < signature.length) {
                requireCurrent(snapshot);
                int read = input.read(signature, seen, signature.length - seen);
                if (read < 0) break;
                // A zero-length read into a non-empty buffer would otherwise loop forever, so it
                // counts as a failure.
                if (read == 0) throw failed(failureCode);
                seen += read;
            }
            // Example: a 3-byte JPEG report meets its minimum of 3 if its bytes match, while a
            // 20-byte chat image fails the minimum of 32.
            if (seen < signatureMinimum || !media.recognises(signature)) throw failed(failureCode);
            long bytes;
            try (FileOutputStream output = new FileOutputStream(destination)) {
                output.write(signature, 0, seen);
                // The remaining budget excludes the header already written, e.g. a 10 MiB limit
                // allows 10,485,760 − 32 = 10,485,728 more bytes.
                bytes = seen + copy(input, output, limit - seen, snapshot);
            }
            if (expectedBytes >= 0 && bytes != expectedBytes) throw failed(failureCode);
            // This is the last session check before the file is handed out; a later change is
            // caught in execute.
            requireCurrent(snapshot);
            return new Downloaded(destination, media, bytes);
        } catch (IOException | RuntimeException error) {
            destination.delete();
            throw error;
        }
    }

    /**
     * Copies in 32 KiB chunks and returns the total, checking the session for each chunk and at
     * the end. A chunk that pushes the total over maximum is refused with 413 before it is
     * written.
     */
    private long copy(InputStream input, OutputStream output, long maximum, NativeSession.Snapshot snapshot)
            throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (read == 0) throw failed(503);
            requireCurrent(snapshot);
            total += read;
            if (total > maximum) throw failed(413);
            output.write(buffer, 0, read);
        }
        requireCurrent(snapshot);
        return total;
    }

    /**
     * The snapshot is taken on the worker thread, so every step inside the operation compares
     * against that one session state.
     */
    private <T> void execute(String userId, String locale, Operation<T> operation,
                             Consumer<T> success, Consumer<Integer> failure) {
        TRANSFERS.execute(() -> {
            NativeSession.Snapshot snapshot = session.snapshot();
            try {
                authorise(snapshot, userId, locale);
                T result = operation.run(snapshot);
                main.post(() -> {
                    // The session is checked again on the main thread. If it changed after the
                    // work finished, a staged download is deleted and 409 is reported instead of
                    // the result.
                    if (session.current(snapshot)) success.accept(result);
                    else {
                        if (result instanceof Downloaded staged) staged.delete();
                        failure.accept(409);
                    }
                });
            } catch (TransferFailure error) {
                main.post(() -> failure.accept(error.status));
            } catch (IOException | JSONException | RuntimeException error) {
                main.post(() -> failure.accept(503));
            }
        });
    }

    /**
     * Requires a non-empty member and userId (else 401), then asks /api/me which account the
     * cookie belongs to; a different account gives 409.
     */
    private void authorise(NativeSession.Snapshot snapshot, String userId, String locale)
            throws IOException, JSONException {
        if (snapshot.member.isEmpty() || userId == null || userId.isEmpty()) throw failed(401);
        HttpURLConnection connection = connection(snapshot, locale, "GET", "/api/me");
        try {
            connection.setRequestProperty("Accept", "application/json");
            JSONObject user = json(snapshot, connection).optJSONObject("user");
            if (user == null || !userId.equals(user.optString("userId"))) throw failed(409);
            requireCurrent(snapshot);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Callers add Accept or body headers after this returns.
     */
    private HttpURLConnection connection(NativeSession.Snapshot snapshot, String locale, String method, String path)
            throws IOException {
        requireCurrent(snapshot);
        HttpURLConnection connection = (HttpURLConnection) NativeApi.sameOrigin(path).toURL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(TRANSFER_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx reaches requireSuccess and becomes 503. Identity
        // encoding keeps Content-Length equal to the bytes read.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "WuvenAndroid/1.2.0");
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Only "en" and "zh-TW" pass through; any other value, null included, becomes "zh-CN".
        String language = "en".equals(locale) || "zh-TW".equals(locale) ? locale : "zh-CN";
        connection.setRequestProperty("Accept-Language", language);
        connection.setRequestProperty("X-Wuven-Locale", language);
        connection.setRequestProperty("Cookie", snapshot.cookie);
        if (method.equals("POST")) {
            connection.setRequestProperty("Origin", "https://app.example");
            connection.setRequestProperty("Accept", "application/json");
        }
        return connection;
    }

    /**
     * Only 200 succeeds. Codes 400 to 599 pass through as they are and anything else becomes 503,
     * e.g. 304 gives 503 and 404 gives 404.
     */
    private void requireSuccess(NativeSession.Snapshot snapshot, HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status != 200) throw failed(status < 400 || status > 599 ? 503 : status);
        requireCurrent(snapshot);
    }

    /**
     * Requires a JSON content type, ignoring its parameters, and reads at most 131,072 bytes (more
     * gives 413), parsed as UTF-8.
     */
    private JSONObject json(NativeSession.Snapshot snapshot, HttpURLConnection connection) throws IOException, JSONException {
        requireSuccess(snapshot, connection);
        if (!mimeBase(connection.getContentType()).equals("application/json")) throw failed(503);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output, JSON_LIMIT, snapshot);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * 409 marks work begun under a snapshot the session no longer accepts.
     */
    private void requireCurrent(NativeSession.Snapshot snapshot) throws TransferFailure {
        if (!session.current(snapshot)) throw failed(409);
    }

    /**
     * Null never matches, and matches() requires the whole string to fit.
     */
    private static boolean valid(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    /**
     * Only content URIs with an authority pass, so file paths and other schemes are refused.
     */
    private static boolean isDocument(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && uri.getAuthority() != null;
    }

    /**
     * Parameters are stripped and case normalised, e.g. "Image/JPEG; charset=x" gives
     * "image/jpeg"; null gives "".
     */
    private static String mimeBase(String mime) {
        if (mime == null) return "";
        int parameters = mime.indexOf(';');
        return (parameters < 0 ? mime : mime.substring(0, parameters)).trim().toLowerCase(Locale.ROOT);
    }

    private static TransferFailure failed(int status) {
        return new TransferFailure(status);
    }

    /**
     * Runs on a worker thread and may throw TransferFailure to choose the reported status.
     */
    private interface Operation<T> {
        T run(NativeSession.Snapshot snapshot) throws IOException, JSONException;
    }

    /**
     * Extending IOException lets the status pass through every method that declares IOException.
     */
    private static final class TransferFailure extends IOException {
        final int status;

        TransferFailure(int status) {
            this.status = status;
        }
    }

    /**
     * A staged cache file with its MIME and size. The receiver owns the file; execute deletes it
     * only when the session changed before delivery.
     */
    static final class Downloaded {
        final File file;
        final String mime;
        final long bytes;

        private Downloaded(File file, Media media, long bytes) {
            this.file = file;
            mime = media.mime;
            this.bytes = bytes;
        }

        void delete() {
            file.delete();
        }
    }

    /**
     * Each constant holds a MIME, file extension, kind, size limit in MiB, and whether it may be a
     * report file. MIME types not listed here are rejected.
     */
    private enum Media {
        JPEG("image/jpeg", "jpg", "image", 10, true), PNG("image/png", "png", "image", 10, true),
        WEBP("image/webp", "webp", "image", 10, true), GIF("image/gif", "gif", "image", 10, false),
        MP4("video/mp4", "mp4", "video", 60, false), MOV("video/quicktime", "mov", "video", 60, false),
        WEBM("video/webm", "webm", "video", 60, false), VOICE_MP4("audio/mp4", "m4a", "audio", 8, false),
        VOICE_OGG("audio/ogg", "ogg", "audio", 8, false), VOICE_WEBM("audio/webm", "webm", "audio", 8, false),
        VOICE_MPEG("audio/mpeg", "mp3", "audio", 8, false), PDF("application/pdf", "pdf", "report", 5, true);

        final String mime, extension, kind;
        final int limit;
        final boolean report;

        Media(String mime, String extension, String kind, int limitMiB, boolean report) {
            this.mime = mime;
            this.extension = extension;
            this.kind = kind;
            // Stored in bytes, e.g. 60 MiB gives 62,914,560.
            limit = limitMiB * MIB;
            this.report = report;
        }

        /**
         * Compares the parameter-stripped lowercase MIME, returning null for null, blank or
         * unknown values.
         */
        static Media find(String mime) {
            String base = mimeBase(mime);
            for (Media candidate : values()) if (candidate.mime.equals(base)) return candidate;
            return null;
        }

        /**
         * Minimum header bytes for a report download; formats outside the report set keep the full
         * 32.
         */
        int reportSignatureLength() {
            return switch (this) {
                case JPEG -> 3;
                case PNG -> 8;
                case WEBP -> 12;
                case PDF -> 20;
                default -> 32;
            };
        }

        /**
         * Compares the header against each format's fixed leading bytes. MP4-family formats look
         * for their tag at offset 4, and bytes beyond what was read are zero.
         */
        boolean recognises(byte[] signature) {
            int first = signature[0] & 0xff;
            return switch (this) {
                case JPEG -> first == 0xff && (signature[1] & 0xff) == 0xd8 && (signature[2] & 0xff) == 0xff;
                case PNG -> first == 0x89 && ascii(signature, 1, "PNG\r\n\u001a\n");
                case WEBP -> ascii(signature, 0, "RIFF") && ascii(signature, 8, "WEBP");
                case GIF -> ascii(signature, 0, "GIF87a") || ascii(signature, 0, "GIF89a");
                case MP4, MOV, VOICE_MP4 -> ascii(signature, 4, "ftyp");
                case WEBM, VOICE_WEBM -> first == 0x1a && (signature[1] & 0xff) == 0x45 && (signature[2] & 0xff) == 0xdf && (signature[3] & 0xff) == 0xa3;
                case VOICE_OGG -> ascii(signature, 0, "OggS");
                case VOICE_MPEG -> ascii(signature, 0, "ID3") || (first == 0xff && (signature[1] & 0xe0) == 0xe0);
                case PDF -> ascii(signature, 0, "%PDF-");
            };
        }

        /**
         * offset plus text length must fit in the 32-byte header; every call here stays within the
         * first 12 bytes.
         */
        private static boolean ascii(byte[] signature, int offset, String text) {
            for (int i = 0; i < text.length(); i++) if (signature[offset + i] != (byte) text.charAt(i)) return false;
            return true;
        }
    }
}
