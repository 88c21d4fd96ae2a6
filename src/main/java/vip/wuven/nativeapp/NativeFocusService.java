/*
 * Plays the focus timer's background sound. The static side is what the toolkit talks to: follow
 * tells it which stored toolkit document to watch, choose and toggleSound change the sound, and
 * listen registers the screen's callback. One NativeFocusNoise.State combines the chosen sound,
 * whether that document's timer is running, pauses, audio-focus interruptions and calls. While the
 * state wants sound, this foreground service runs a thread that renders NativeFocusNoise samples
 * into a float AudioTrack, fading in and out; once sound is no longer wanted the thread fades to
 * silence and the service stops. When the followed timer reaches its end the service settles the
 * stored document, so the finished session is logged even with the screen closed.
 */
package vip.wuven.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import vip.wuven.android.MainActivity;
import vip.wuven.android.R;

/** Foreground service for the focus timer's background sound. */
public final class NativeFocusService extends Service {
  private static final String CHANNEL = "wuven-focus-sound";
  /**
   * Fixed ids, so updates replace the same ongoing notice and one completion notice.
   */
  private static final int NOTIFICATION = 7311;
  private static final int FINISHED = 7312;
  /**
   * The toolkit's preferences file (see NativeToolkit); the sound choice is kept in its own file
   * because it belongs to the device, not to an account.
   */
  private static final String TOOLKIT = "wuven.toolkit";
  private static final String SOUND = "wuven.focus-sound";
  private static final String CHOICE = "choice";

  /**
   * Guards STATE, which the main thread changes and the playback thread reads.
   */
  private static final Object LOCK = new Object();
  /**
   * The combined sound state shared by every toolkit screen and the service.
   */
  private static final NativeFocusNoise.State STATE = new NativeFocusNoise.State();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Settles the followed timer when its end time comes; one instance so it can be cancelled.
   */
  private static final Runnable FINISH = NativeFocusService::finish;
  /**
   * True once the stored choice has been read into STATE.
   */
  private static boolean loaded;
  /**
   * Application context, storage key and language of the last follow call; null key means no
   * document is followed yet.
   */
  private static Context context;
  private static String key;
  private static String locale = "zh-CN";
  /**
   * The toolkit screen's callback and its on-screen test, held weakly so a closed screen can be
   * collected.
   */
  private static WeakReference<Runnable> listener = new WeakReference<>(null);
  private static WeakReference<BooleanSupplier> onScreen = new WeakReference<>(null);
  /**
   * The running service, or null; set and cleared on the main thread.
   */
  private static NativeFocusService running;
  /**
   * Set when the output was lost or focus taken away, so the next fade-out is the quick one;
   * cleared once sound plays again.
   */
  private static volatile boolean hush;

  private Thread player;
  /**
   * Set on the main thread to end the playback thread after its current buffer.
   */
  private volatile boolean closing;
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  private boolean focused;
  private boolean noisyRegistered;
  private AudioManager.OnModeChangedListener modeListener;

  /**
   * Headphones unplugged or a speaker disconnected: playing sound pauses instead of moving to the
   * loudspeaker.
   */
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ignored, Intent intent) {
      if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
      synchronized (LOCK) {
        STATE.outputLost();
      }
      hush = true;
      update();
      changed();
    }
  };

  /**
   * Other apps taking audio focus interrupt the sound; a transient loss resumes afterwards, a
   * permanent one leaves it paused.
   */
  private final AudioManager.OnAudioFocusChangeListener focusChange = change -> {
    synchronized (LOCK) {
      if (change == AudioManager.AUDIOFOCUS_GAIN) {
        STATE.interruptionEnded(true);
      } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        STATE.interruptionBegan();
      } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
        STATE.interruptionBegan();
        STATE.interruptionEnded(false);
      }
    }
    if (change == AudioManager.AUDIOFOCUS_GAIN) focused = true;
    if (change == AudioManager.AUDIOFOCUS_LOSS) focused = false;
    if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) hush = true;
    update();
    changed();
  };

  // ---- what the toolkit calls ----

  /**
   * Registers the toolkit screen: changed runs on the main thread whenever the service changed
   * the stored document or the sound state, and screen tells whether the timer tab is visible.
   */
  static void listen(Runnable changed, BooleanSupplier screen) {
    listener = new WeakReference<>(changed);
    onScreen = new WeakReference<>(screen);
  }

  /**
   * Points the service at a toolkit document and re-reads its timer: a running timer (a positive
   * end time still ahead) makes the sound wanted and schedules the settle at its end.
   */
  static void follow(NativeActivity app, String storageKey, String language) {
    context = app.getApplicationContext();
    key = storageKey;
    if (language != null) locale = language;
    load(context);
    refresh();
  }

  /**
   * The chosen sound kind, or null when background sound is off.
   */
  static String choice(NativeActivity app) {
    load(app.getApplicationContext());
    synchronized (LOCK) {
      return STATE.choice;
    }
  }

  /**
   * Stores the choice (null turns the sound off) and starts or stops playback to match.
   */
  static void choose(NativeActivity app, String kind) {
    if (context == null) context = app.getApplicationContext();
    load(context);
    String value = NativeFocusNoise.known(kind) ? kind : null;
    synchronized (LOCK) {
      STATE.choose(value);
    }
    SharedPreferences.Editor edit = context.getSharedPreferences(SOUND, Context.MODE_PRIVATE).edit();
    if (value == null) edit.remove(CHOICE); else edit.putString(CHOICE, value);
    edit.apply();
    sync();
  }

  /**
   * Pauses a playing sound or resumes a paused or interrupted one.
   */
  static void toggleSound(NativeActivity app) {
    if (context == null) context = app.getApplicationContext();
    synchronized (LOCK) {
      STATE.toggle();
    }
    sync();
  }

  /**
   * True while a sound is chosen and the timer runs, whether or not it is paused.
   */
  static boolean soundWanted() {
    synchronized (LOCK) {
      return STATE.wanted();
    }
  }

  static boolean soundPlaying() {
    synchronized (LOCK) {
      return STATE.playing();
    }
  }

  /**
   * True while a phone or voice call holds the audio; the sound cannot be resumed then.
   */
  static boolean inCall() {
    synchronized (LOCK) {
      return STATE.inCall;
    }
  }

  /**
   * The spoken and notification title of a sound, e.g. "背景声 · 白噪声".
   */
  static String soundTitle(String language, String kind) {
    String name = NativeFocusNoise.WHITE.equals(kind) ? t(language, "白噪声", "白噪音", "White noise")
        : NativeFocusNoise.PINK.equals(kind) ? t(language, "粉红噪声", "粉紅噪音", "Pink noise")
        : t(language, "棕色噪声", "棕色噪音", "Brown noise");
    return t(language, "背景声", "背景聲", "Background sound") + " · " + name;
  }

  // ---- static state handling ----

  private static String t(String language, String simplified, String traditional, String english) {
    return "en".equals(language) ? english : "zh-TW".equals(language) ? traditional : simplified;
  }

  private static void load(Context app) {
    if (loaded) return;
    String stored = app.getSharedPreferences(SOUND, Context.MODE_PRIVATE).getString(CHOICE, null);
    synchronized (LOCK) {
      STATE.choose(NativeFocusNoise.known(stored) ? stored : null);
    }
    loaded = true;
  }

  /**
   * Reads the followed document's timer. An unreadable document counts as no timer.
   */
  private static JSONObject document() {
    if (context == null || key == null) return null;
    return NativeToolkitState.parse(context.getSharedPreferences(TOOLKIT, Context.MODE_PRIVATE).getString(key, null));
  }

  private static void refresh() {
    JSONObject document = document();
    JSONObject timer = document == null ? null : document.optJSONObject("timer");
    long ends = timer == null ? 0L : timer.optLong("ends", 0L);
    long now = System.currentTimeMillis();
    synchronized (LOCK) {
      STATE.timer(ends > now);
    }
    MAIN.removeCallbacks(FINISH);
    // A timer whose end has passed is settled at once; a running one when it ends.
    if (ends > 0L) MAIN.postDelayed(FINISH, Math.max(0L, ends - now));
    sync();
  }

  /**
   * Logs the finished session in the stored document, as the toolkit does when it is open, then
   * tells the screen; a completion notice is posted only when the timer tab is not in view.
   */
  private static void finish() {
    JSONObject document = document();
    boolean finished = document != null
        && NativeToolkitState.settle(document, System.currentTimeMillis(), ZoneId.systemDefault());
    if (finished) {
      context.getSharedPreferences(TOOLKIT, Context.MODE_PRIVATE).edit().putString(key, document.toString()).apply();
    }
    refresh();
    if (!finished) return;
    BooleanSupplier screen = onScreen.get();
    if (screen == null || !screen.getAsBoolean()) notifyFinished();
    changed();
  }

  /**
   * Runs the screen's callback on the main thread.
   */
  private static void changed() {
    Runnable callback = listener.get();
    if (callback == null) return;
    if (Looper.myLooper() == Looper.getMainLooper()) callback.run();
    else MAIN.post(callback);
  }

  /**
   * Starts the service when sound is wanted; a running service picks up the new state itself and
   * stops once sound is no longer wanted.
   */
  private static void sync() {
    boolean wanted = soundWanted();
    if (running != null) {
      running.update();
      return;
    }
    if (!wanted || context == null) return;
    try {
      context.startForegroundService(new Intent(context, NativeFocusService.class));
    } catch (RuntimeException refused) {
      // Starting can be refused, for example from the background; the sound then stays silent
      // until the next change from the screen.
    }
  }

  private static void notifyFinished() {
    if (context == null) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    channel(context, manager);
    try {
      manager.notify(FINISHED, new Notification.Builder(context, CHANNEL)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(t(locale, "专注时间结束", "專注時間結束", "Focus session finished"))
          .setContentText(t(locale, "已记入本周回顾。", "已記入本週回顧。", "Saved in your weekly review."))
          .setContentIntent(open(context))
          .setAutoCancel(true)
          .build());
    } catch (RuntimeException denied) {
      // Without notification permission the session is still logged.
    }
  }

  private static void channel(Context app, NotificationManager manager) {
    if (manager.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        t(locale, "专注背景声", "專注背景聲", "Focus sound"), NotificationManager.IMPORTANCE_LOW);
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
  }

  private static PendingIntent open(Context app) {
    return PendingIntent.getActivity(app, 0,
        new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  // ---- the service ----

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
    if (context == null) context = getApplicationContext();
    audio = getSystemService(AudioManager.class);
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // A system broadcast, so the receiver needs no export.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, filter);
    noisyRegistered = true;
    if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      modeListener = mode -> {
        update();
        changed();
      };
      audio.addOnModeChangedListener(getMainExecutor(), modeListener);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String kind;
    synchronized (LOCK) {
      kind = STATE.choice;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) channel(this, manager);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(soundTitle(locale, kind))
        .setContentText(t(locale, "专注计时进行中", "專注計時進行中", "Focus timer running"))
        .setContentIntent(open(this))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      } else {
        startForeground(NOTIFICATION, notification);
      }
    } catch (RuntimeException refused) {
      stopSelf();
      return START_NOT_STICKY;
    }
    update();
    // Not sticky: after the process is killed the sound waits for the screen to start it again.
    return START_NOT_STICKY;
  }

  /**
   * Brings focus, call state and the playback thread in line with STATE, and stops the service
   * once nothing is wanted and the thread has faded out.
   */
  private void update() {
    checkCall();
    boolean wanted, playing;
    synchronized (LOCK) {
      wanted = STATE.wanted();
      playing = STATE.playing();
      LOCK.notifyAll();
    }
    if (playing && !focused) requestFocus();
    if (!wanted) {
      abandonFocus();
      if (player == null || !player.isAlive()) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
      return;
    }
    if (player == null || !player.isAlive()) {
      closing = false;
      player = new Thread(this::play, "wuven-focus-sound");
      player.setDaemon(true);
      player.start();
    }
  }

  private void requestFocus() {
    if (audio == null) return;
    if (focusRequest == null) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(attributes())
          .setWillPauseWhenDucked(false)
          .setAcceptsDelayedFocusGain(true)
          .setOnAudioFocusChangeListener(focusChange, MAIN)
          .build();
    }
    int result = audio.requestAudioFocus(focusRequest);
    focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    // A delayed or refused request (for example during a call) counts as an interruption; a
    // delayed one ends when the focus gain arrives.
    if (!focused) {
      synchronized (LOCK) {
        STATE.interruptionBegan();
      }
    }
  }

  private void abandonFocus() {
    if (audio != null && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    focused = false;
  }

  /**
   * A phone or voice call (including the app's own) is recognised by the audio mode.
   */
  private void checkCall() {
    if (audio == null) return;
    int mode = audio.getMode();
    boolean call = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        || mode == AudioManager.MODE_RINGTONE;
    synchronized (LOCK) {
      if (call && !STATE.inCall) STATE.callBegan();
      else if (!call && STATE.inCall) STATE.callEnded();
    }
  }

  private static AudioAttributes attributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
  }

  /**
   * The playback loop: 20 ms mono float buffers. Interruptions, calls and lost output fade out
   * quickly; a user pause or the timer ending fades over about a second. While sound is wanted but
   * silent the track pauses and the thread waits; once it is no longer wanted the loop ends.
   */
  private void play() {
    Thread self = Thread.currentThread();
    AudioTrack track = null;
    boolean broken = false;
    try {
      int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
      if (rate < 8000 || rate > 192000) rate = 48000;
      int frames = rate / 50;
      int minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
      track = new AudioTrack.Builder()
          .setAudioAttributes(attributes())
          .setAudioFormat(new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
              .setSampleRate(rate)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build())
          .setBufferSizeInBytes(Math.max(minimum, frames * 4 * 4))
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build();
      String kind;
      synchronized (LOCK) {
        kind = STATE.choice;
      }
      NativeFocusNoise noise = new NativeFocusNoise(kind, rate, System.nanoTime());
      float[] buffer = new float[frames];
      track.play();
      while (!closing) {
        boolean wanted, playing, quick;
        String requested;
        synchronized (LOCK) {
          wanted = STATE.wanted();
          playing = STATE.playing();
          quick = STATE.interrupted || STATE.inCall || hush;
          requested = STATE.choice;
          // Silent and not asked to play: pause the track and wait for a change.
          if (wanted && !playing && noise.silent()) {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
            try {
              LOCK.wait(1000);
            } catch (InterruptedException stop) {
              return;
            }
            continue;
          }
        }
        if (!wanted && noise.silent()) break;
        if (playing) hush = false;
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
        noise.render(buffer, frames, playing, requested, quick);
        if (track.write(buffer, 0, frames, AudioTrack.WRITE_BLOCKING) < 0) {
          broken = true;
          break;
        }
      }
    } catch (RuntimeException failed) {
      // A device that cannot open the track simply stays silent.
      broken = true;
    } finally {
      if (track != null) {
        try {
          track.stop();
        } catch (RuntimeException ignored) {
          // Already stopped.
        }
        track.release();
      }
      // The service checks again once this thread is gone, and stops if nothing is wanted; after a
      // failure it stays silent until the next change.
      boolean quiet = broken;
      MAIN.post(() -> {
        if (player == self) player = null;
        if (running == this && (!quiet || !soundWanted())) update();
      });
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Closing the app from recents ends the sound; the timer itself keeps its stored end.
    closing = true;
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    closing = true;
    synchronized (LOCK) {
      LOCK.notifyAll();
    }
    abandonFocus();
    if (noisyRegistered) unregisterReceiver(noisy);
    noisyRegistered = false;
    if (audio != null && modeListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.removeOnModeChangedListener(modeListener);
    }
    if (running == this) running = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Driven only through the static methods.
    return null;
  }
}
