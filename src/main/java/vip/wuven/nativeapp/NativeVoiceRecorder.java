/*
 * Records one mono AAC clip at a time from the microphone into a cache subfolder, then hands a
 * Clip to the ready callback or an error code to the problem callback. start arms a main-thread
 * cutoff that calls finish after the limit. finish, cancel and recorder errors all end in clear,
 * which releases the recorder and drops both callbacks, so each session reports once.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/** Records short voice drafts into the cache directory. */
final class NativeVoiceRecorder {
  /**
   * Auto-stop point; finish also caps the reported duration at 120,000 ms.
   */
  private static final int RECORDING_LIMIT_MS = 115_000;
  private static final int VOICE_BYTES_LIMIT = 8 * 1024 * 1024;

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keeping one Runnable instance lets removeCallbacks in clear cancel the pending cutoff.
   */
  private final Runnable cutoff = this::finish;
  private MediaRecorder recorder;
  private File draft;
  private long since;
  private Consumer<Clip> ready;
  private Consumer<String> problem;

  /**
   * close deletes the file, so the caller must be done with uri() before closing.
   */
  static final class Clip implements AutoCloseable {
    final File file;
    final int durationMs;

    Clip(File file, int durationMs) {
      this.file = file;
      this.durationMs = durationMs;
    }

    Uri uri() {
      return Uri.fromFile(file);
    }

    @Override
    public void close() {
      file.delete();
    }
  }

  NativeVoiceRecorder(Context context) {
    this.context = context;
  }

  boolean isRecording() {
    return recorder != null;
  }

  /**
   * Returns false while already recording and leaves the current callbacks alone; a setup failure
   * sends "recording" to onProblem and returns false.
   */
  boolean start(Consumer<Clip> onReady, Consumer<String> onProblem) {
    if (recorder != null) return false;
    ready = onReady;
    problem = onProblem;
    try {
      File directory = new File(context.getCacheDir(), "wuven-voice-drafts");
      if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("Voice draft directory unavailable");
      File[] drafts = directory.listFiles();
      long staleBefore = System.currentTimeMillis() - 30 * 60 * 1000;
      // Each start removes drafts last modified more than 30 minutes ago.
      if (drafts != null) for (File stale : drafts) if (stale.lastModified() < staleBefore) stale.delete();
      draft = File.createTempFile("draft-", ".m4a", directory);
      recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(context) : new MediaRecorder();
      recorder.setOnErrorListener((source, what, extra) -> {
        // Errors from a recorder that is no longer current are ignored.
        if (source == recorder) reject("recording");
      });
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioChannels(1);
      recorder.setAudioEncodingBitRate(64_000);
      recorder.setOutputFile(draft.getAbsolutePath());
      recorder.prepare();
      recorder.start();
      // elapsedRealtime is monotonic, so wall-clock changes do not skew the measured length.
      since = SystemClock.elapsedRealtime();
      main.postDelayed(cutoff, RECORDING_LIMIT_MS);
      return true;
    } catch (IOException | RuntimeException error) {
      reject("recording");
      return false;
    }
  }

  void finish() {
    if (recorder == null) return;
    long length = SystemClock.elapsedRealtime() - since;
    // Clips under 250 ms are rejected as "too_short" without calling stop.
    if (length < 250) {
      reject("too_short");
      return;
    }
    try {
      recorder.stop();
    } catch (RuntimeException error) {
      reject("recording");
      return;
    }
    // The callback and file are captured because clear(false) nulls the fields; the draft is kept
    // for the Clip.
    Consumer<Clip> onReady = ready;
    File output = draft;
    // Output under 32 bytes or over 8 MiB is rejected and deleted.
    if (output.length() < 32 || output.length() > VOICE_BYTES_LIMIT) {
      reject("recording");
      return;
    }
    clear(false);
    onReady.accept(new Clip(output, (int) Math.min(120_000, length)));
  }

  void cancel() {
    if (recorder != null) reject("interrupted");
  }

  private void reject(String message) {
    // Captured before clear nulls it; the callback runs after the reset, so it may call start
    // again.
    Consumer<String> onProblem = problem;
    clear(true);
    if (onProblem != null) onProblem.accept(message);
  }

  private void clear(boolean deleteDraft) {
    main.removeCallbacks(cutoff);
    MediaRecorder active = recorder;
    recorder = null;
    if (active != null) {
      try {
        active.release();
      } catch (RuntimeException ignored) {
      }
    }
    if (deleteDraft && draft != null) draft.delete();
    draft = null;
    ready = null;
    problem = null;
  }
}
