/*
 * The inbox room's pictures, videos and voice clips, beside NativeChatAttachments which moves the
 * bytes. inspect checks a picked document (type, name and size) and turns it into a Selection for
 * upload. open downloads an image, video or voice message through transfer() and shows it in a
 * full-screen viewer or plays it, and previewRecording plays a recorded draft clip. Only one item
 * is shown or played at a time: a new one, close, or a recall of the open message ends the current
 * one, and a second tap on the open message closes it. Every download and playback carries the
 * generation it started in and the room's liveness check, so results that arrive after close,
 * after a recall or after the room left are dropped and their files deleted. problem turns a
 * transfer status code into the line the room shows.
 */
package vip.wuven.nativeapp;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeInboxMedia {
    /**
     * What the attachment picker offers: the image and video formats NativeChatAttachments uploads.
     */
    static final String[] PICKABLE = {
            "image/jpeg", "image/png", "image/webp", "image/gif",
            "video/mp4", "video/quicktime", "video/webm"
    };
    /**
     * Upload limits in bytes, the same as NativeChatAttachments': 10 MiB for images and 60 MiB for
     * videos. A picked file over its limit is refused with 413 before any upload.
     */
    private static final long IMAGE_LIMIT = 10L * 1024 * 1024, VIDEO_LIMIT = 60L * 1024 * 1024;
    /**
     * While something is open, the room's liveness check is asked again this often (ms).
     */
    private static final long WATCH_MS = 500L;
    /**
     * One daemon worker, shared by every room, runs picks' inspections and image decoding off the
     * main thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wuven-inbox-media");
        thread.setDaemon(true);
        return thread;
    });

    private final NativeActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeChatAttachments transfer;
    /**
     * Bumped by close. A download or decode started under an older value is dropped when it
     * returns.
     */
    private int generation;
    /**
     * The message id being opened or shown, "" for a draft clip preview or when nothing is open.
     */
    private String current = "";
    /**
     * The draft clip being previewed; it belongs to the room, so close never deletes it.
     */
    private File previewing;
    /**
     * A downloaded file this class owns; close deletes it.
     */
    private File owned;
    /**
     * True from open until its download returns, so a second tap can cancel a slow download.
     */
    private boolean loading;
    private BooleanSupplier alive;
    private MediaPlayer player;
    private Dialog viewer;
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (alive != null && !alive.getAsBoolean()) { close(); return; }
            if (alive != null) main.postDelayed(this, WATCH_MS);
        }
    };

    NativeInboxMedia(NativeActivity activity) {
        this.activity = activity;
    }

    /**
     * The transfer helper for uploads and downloads, made on first use and kept for the room.
     */
    NativeChatAttachments transfer() {
        if (transfer == null) transfer = new NativeChatAttachments(activity);
        return transfer;
    }

    /**
     * Reads the document's type, display name and size on the worker thread. Only content URIs
     * with an authority are taken (400), the type must be one of PICKABLE (415), an empty file is
     * 400 and one over its limit 413; a document that cannot be read is 400. The answer always
     * runs, on the main thread: close does not void it, since the room waits for it to leave its
     * preparing state and checks its own session.
     */
    void inspect(Uri uri, Consumer<Selection> success, Consumer<Integer> failure) {
        ContentResolver files = activity.getContentResolver();
        WORK.execute(() -> {
            Selection result = null;
            int code = 0;
            try {
                if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
                    code = 400;
                } else {
                    String mime = base(files.getType(uri));
                    String kind = kind(mime);
                    if (kind == null) code = 415;
                    else {
                        String name = "";
                        long size = -1;
                        try (Cursor cursor = files.query(uri, new String[] {
                                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn);
                                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
                            }
                        }
                        // An unknown size (-1) is left for the upload, which counts the bytes.
                        if (size == 0) code = 400;
                        else if (size > ("video".equals(kind) ? VIDEO_LIMIT : IMAGE_LIMIT)) code = 413;
                        else result = new Selection(uri, kind, mime, UUID.randomUUID().toString(), label(name, kind));
                    }
                }
            } catch (RuntimeException unreadable) {
                code = 400;
                result = null;
            }
            Selection chosen = result;
            int problem = code;
            main.post(() -> {
                if (chosen != null) success.accept(chosen);
                else failure.accept(problem);
            });
        });
    }

    /**
     * Downloads one message's media and shows it: an image in a full-screen viewer, a video in a
     * full-screen player, a voice clip through the speaker. alive is asked when the file arrives
     * and then every WATCH_MS while it is open; once it says false the item closes. A failed
     * download shows a short notice.
     */
    void open(String owner, String chatId, String messageId, String kind, String mime, BooleanSupplier alive) {
        boolean same = messageId.equals(current) && (loading || player != null || viewer != null);
        close();
        if (same) return;
        int session = generation;
        current = messageId;
        loading = true;
        this.alive = alive;
        transfer().download(owner, chatId, messageId, kind, mime, activity.locale(), downloaded -> {
            if (session != generation || !alive.getAsBoolean() || activity.isFinishing()) {
                downloaded.delete();
                return;
            }
            loading = false;
            owned = downloaded.file;
            if ("image".equals(kind)) showImage(session, owned);
            else if ("video".equals(kind)) showVideo(owned);
            else play(owned);
            watching();
        }, code -> {
            if (session != generation) return;
            close();
            notice(problem(code));
        });
    }

    /**
     * Plays the room's draft clip. Tapping preview again while it plays stops it. The clip's file
     * stays the room's to delete.
     */
    void previewRecording(File file, BooleanSupplier alive) {
        boolean same = file != null && file.equals(previewing) && player != null;
        close();
        if (same || file == null || !alive.getAsBoolean()) return;
        previewing = file;
        this.alive = alive;
        play(file);
        watching();
    }

    /**
     * A recalled message that is open or loading is closed, and its pending download is dropped.
     */
    void recalled(String messageId) {
        if (messageId != null && !messageId.isEmpty() && messageId.equals(current)) close();
    }

    /**
     * Stops playback, closes the viewer, deletes the downloaded file and voids every pending
     * answer. Safe to call at any time and more than once.
     */
    void close() {
        generation += 1;
        main.removeCallbacks(watch);
        alive = null;
        loading = false;
        current = "";
        previewing = null;
        MediaPlayer playing = player;
        player = null;
        if (playing != null) {
            try { playing.stop(); } catch (RuntimeException ignored) {}
            try { playing.release(); } catch (RuntimeException ignored) {}
        }
        // Cleared before dismiss, so the dismiss listener finds nothing left to close.
        Dialog shown = viewer;
        viewer = null;
        if (shown != null) {
            try { shown.dismiss(); } catch (RuntimeException ignored) {}
        }
        if (owned != null) {
            owned.delete();
            owned = null;
        }
    }

    /**
     * The room's line for a failed pick, upload or download. 0 stands for an answer the room
     * could not read.
     */
    String problem(int code) {
        switch (code) {
            case 400: return t("无法读取这个文件，请换一个再试。", "無法讀取這個檔案，請換一個再試。",
                    "This file couldn’t be read. Try another one.");
            case 401: return t("请先登录。", "請先登入。", "Please sign in first.");
            case 403: return t("当前无法发送附件。", "目前無法傳送附件。", "Attachments can’t be sent right now.");
            case 404: return t("这条消息的附件已不可用。", "這則訊息的附件已無法使用。",
                    "This attachment is no longer available.");
            case 409: return t("账号或会话已变化，请刷新后重试。", "帳號或對話已變更，請重新整理後再試。",
                    "Your account or conversation changed. Refresh and try again.");
            case 413: return t("文件太大：图片最大 10 MB，视频 60 MB，语音 8 MB。",
                    "檔案太大：圖片最大 10 MB，影片 60 MB，語音 8 MB。",
                    "The file is too large: images up to 10 MB, videos 60 MB, voice 8 MB.");
            case 415: return t("不支持这种格式。可发送 JPEG、PNG、WebP、GIF 图片或 MP4、MOV、WebM 视频。",
                    "不支援這種格式。可傳送 JPEG、PNG、WebP、GIF 圖片或 MP4、MOV、WebM 影片。",
                    "This format isn’t supported. Send JPEG, PNG, WebP or GIF images, or MP4, MOV or WebM videos.");
            case 429: return t("操作太频繁，请稍后重试。", "操作太頻繁，請稍後重試。", "Please wait before trying again.");
            case 0: return t("附件未能确认发送，请刷新会话后重试。", "附件未能確認傳送，請重新整理對話後再試。",
                    "The attachment couldn’t be confirmed. Refresh the conversation and try again.");
            default: return t("暂时无法处理附件，请稍后重试。", "暫時無法處理附件，請稍後再試。",
                    "The attachment couldn’t be handled right now. Try again later.");
        }
    }

    /**
     * One picked document ready for upload: its URI, kind ("image" or "video"), MIME type, the
     * idempotency key the upload sends as X-Message-Key, and the name shown in the draft row.
     */
    static final class Selection {
        final Uri uri;
        final String kind;
        final String mime;
        final String key;
        final String name;

        Selection(Uri uri, String kind, String mime, String key, String name) {
            this.uri = uri;
            this.kind = kind;
            this.mime = mime;
            this.key = key;
            this.name = name;
        }
    }

    private void watching() {
        main.removeCallbacks(watch);
        if (alive != null) main.postDelayed(watch, WATCH_MS);
    }

    /**
     * Plays through the media stream; the end of the clip or a player error closes it. An error
     * also shows a notice.
     */
    private void play(File file) {
        MediaPlayer media = new MediaPlayer();
        player = media;
        try {
            media.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            media.setOnPreparedListener(ready -> { if (player == ready) ready.start(); });
            media.setOnCompletionListener(ended -> { if (player == ended) close(); });
            media.setOnErrorListener((failed, what, extra) -> {
                if (player == failed) {
                    close();
                    notice(t("无法播放这段语音。", "無法播放這段語音。", "This voice clip couldn’t be played."));
                }
                return true;
            });
            media.setDataSource(file.getPath());
            media.prepareAsync();
        } catch (IOException | RuntimeException error) {
            close();
            notice(t("无法播放这段语音。", "無法播放這段語音。", "This voice clip couldn’t be played."));
        }
    }

    /**
     * Decodes at most the screen's longer edge on the worker thread, then shows the picture.
     */
    private void showImage(int session, File file) {
        int edge = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        WORK.execute(() -> {
            Bitmap bitmap = decode(file, Math.max(1, edge));
            main.post(() -> {
                if (session != generation) return;
                if (bitmap == null) {
                    close();
                    notice(t("无法打开这张图片。", "無法開啟這張圖片。", "This image couldn’t be opened."));
                    return;
                }
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(bitmap);
                image.setContentDescription(t("图片", "圖片", "Image"));
                image.setOnClickListener(ignored -> close());
                present(image);
            });
        });
    }

    private void showVideo(File file) {
        VideoView video = new VideoView(activity);
        video.setContentDescription(t("视频", "影片", "Video"));
        video.setVideoPath(file.getPath());
        video.setOnPreparedListener(ready -> video.start());
        video.setOnErrorListener((failed, what, extra) -> {
            close();
            notice(t("无法播放这段视频。", "無法播放這段影片。", "This video couldn’t be played."));
            return true;
        });
        // A tap pauses and resumes.
        video.setOnClickListener(ignored -> { if (video.isPlaying()) video.pause(); else video.start(); });
        present(video);
    }

    /**
     * A black full-screen dialog around the view; back or dismissing it closes the item.
     */
    private void present(android.view.View content) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.setOnDismissListener(ignored -> { if (viewer == dialog) close(); });
        viewer = dialog;
        try {
            dialog.show();
        } catch (RuntimeException failed) {
            close();
        }
    }

    /**
     * Samples down by powers of two until both edges fit within maxEdge; null when the file is
     * not a picture.
     */
    private static Bitmap decode(File file, int maxEdge) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxEdge) {
            options.inSampleSize *= 2;
        }
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (RuntimeException | OutOfMemoryError failed) {
            return null;
        }
    }

    private void notice(String text) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parameters stripped and lower-cased: "Image/JPEG; x=y" gives "image/jpeg"; null gives "".
     */
    private static String base(String mime) {
        if (mime == null) return "";
        int parameters = mime.indexOf(';');
        return (parameters < 0 ? mime : mime.substring(0, parameters)).trim().toLowerCase(Locale.ROOT);
    }

    /** "image" or "video" for a PICKABLE type, null for anything else. */
    private static String kind(String mime) {
        for (String type : PICKABLE) if (type.equals(mime)) return mime.startsWith("video/") ? "video" : "image";
        return null;
    }

    /**
     * The display name cut to 60 characters, or a generic word when the provider gives none.
     */
    private String label(String name, String kind) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) return "video".equals(kind) ? t("视频", "影片", "Video") : t("图片", "圖片", "Image");
        return value.length() > 60 ? value.substring(0, 60) + "…" : value;
    }

    private String t(String simplified, String traditional, String english) {
        return activity.t(simplified, traditional, english);
    }
}
