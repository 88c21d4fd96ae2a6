/*
 * Gives UI moments haptic and sound feedback through one entry point, play. play drops a repeat of
 * the same moment within 80 ms, fires a platform haptic constant when haptics are on, and rings a
 * raw asset for four moments when sounds are on. Sounds go through one lazily built SoundPool
 * whose loads finish asynchronously; a sound not yet decoded is left pending and plays on load
 * only if it arrives quickly. A separate single MediaPlayer slot plays previews. Both are freed by
 * release, which an idle timer on the main looper reschedules after each use. It also maps push
 * types to android.resource sound URIs and checks whether channels use them.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Haptic and sound feedback, one call site per kind of moment (tap,
 * success, send, receive…).
 *
 * HAPTICS. {@link View#performHapticFeedback} with the platform's
 * own constants; CONFIRM and REJECT only on API 30+.
 *
 * SOUNDS. {@link SoundPool} assets play only with the ringer in
 * normal mode and no call, call-like session or ringtone active.
 * The pool is released after two quiet minutes.
 */
public final class NativeFeel {
    enum Moment { SELECT, TAP, REVEAL, SUCCESS, WARNING, FAILURE, SEND, RECEIVE }

    /**
     * Used for both the left and right channel in every SoundPool play.
     */
    private static final float VOLUME = 0.55f;
    private static final String FEEL = "wuven.native.feel";
    private static final String SOUNDS = "sounds";
    /** Names of the sound assets available for push channels. */
    static final String[] PUSH_SOUNDS = {
            "wuven-chat", "wuven-service", "wuven-reminder",
            "wuven-direct", "wuven-notice", "wuven-daily",
    };

    private NativeFeel() {}

    static boolean hapticsOn(Context context) {
        return NativeSettingsKit.hapticsOn(context);
    }

    /**
     * Defaults to true when the preference was never set.
     */
    static boolean soundsOn(Context context) {
        // ON by default
        return context.getSharedPreferences(FEEL, Context.MODE_PRIVATE)
                .getBoolean(SOUNDS, true);
    }

    static void setSounds(Context context, boolean value) {
        context.getSharedPreferences(FEEL, Context.MODE_PRIVATE)
                .edit().putBoolean(SOUNDS, value).apply();
        // release is posted to the main looper, the same one the idle timer runs it on.
        if (!value) {
            // stop a running preview as well and free the pool
            MAIN.post(NativeFeel::release);
        }
    }

    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    // Per-moment floor so rapid repeats of the same moment do not stack.
    private static final long FLOOR_MS = 80;
    /**
     * Last play time per moment: a TAP at 1000 ms blocks another TAP until 1080 ms, but not a SEND
     * at 1050 ms.
     */
    private static final java.util.Map<Moment, Long> LAST =
            new java.util.EnumMap<>(Moment.class);

    static void select(View v) { play(v, Moment.SELECT); }
    static void tap(View v) { play(v, Moment.TAP); }
    static void reveal(View v) { play(v, Moment.REVEAL); }
    static void success(View v) { play(v, Moment.SUCCESS); }
    static void warning(View v) { play(v, Moment.WARNING); }
    static void failure(View v) { play(v, Moment.FAILURE); }
    static void send(View v) { play(v, Moment.SEND); }
    static void receive(View v) { play(v, Moment.RECEIVE); }

    static void play(View view, Moment moment) {
        if (view == null) return;
        // uptime clock: unaffected by wall-clock changes
        long now = android.os.SystemClock.uptimeMillis();
        Long last = LAST.get(moment);
        // A dropped repeat doesn't update LAST, so the floor counts from the last played one. Taps
        // at 0, 50 and 90 ms: the one at 50 is dropped, the one at 90 plays.
        if (last != null && now - last < FLOOR_MS) return;
        LAST.put(moment, now);
        Context context = view.getContext();
        if (hapticsOn(context)) view.performHapticFeedback(haptic(moment));
        String sound = soundName(moment);
        // Only moments with an asset name ring; the rest give haptics alone.
        if (sound != null && soundsOn(context)) ring(context, sound);
    }

    /** Sound asset for a moment. Selection, plain taps, warnings and
     *  failures stay silent. */
    static String soundName(Moment moment) {
        switch (moment) {
            case SEND: return "ui-send";
            case RECEIVE: return "ui-receive";
            case REVEAL: return "ui-reveal";
            case SUCCESS: return "ui-success";
            default: return null;
        }
    }

    /**
     * The annotation covers CONFIRM and REJECT; the SDK checks below choose an older constant
     * before API 30.
     */
    @android.annotation.TargetApi(Build.VERSION_CODES.R)
    private static int haptic(Moment moment) {
        switch (moment) {
            case SELECT:
            case RECEIVE:
                return HapticFeedbackConstants.CLOCK_TICK;
            case TAP:
                return HapticFeedbackConstants.CONTEXT_CLICK;
            case SUCCESS:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.CONFIRM
                        : HapticFeedbackConstants.VIRTUAL_KEY;
            case REVEAL:
            case SEND:
                return HapticFeedbackConstants.VIRTUAL_KEY;
            default:
                // WARNING and FAILURE
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? HapticFeedbackConstants.REJECT
                        : HapticFeedbackConstants.LONG_PRESS;
        }
    }

    // ── Sounds ────────────────────────────────────────────────────

    private static SoundPool pool;
    /**
     * Caches resource lookups, including 0 for a missing asset, so a failed lookup isn't repeated.
     */
    private static final java.util.Map<String, Integer> RAW = new java.util.HashMap<>();
    /**
     * Asset name to SoundPool sample id. Cleared on release, because the ids belong to that pool.
     */
    private static final java.util.Map<String, Integer> LOADED = new java.util.HashMap<>();
    /**
     * Sample ids whose load finished with status 0.
     */
    private static final java.util.Set<Integer> READY = new java.util.HashSet<>();
    /**
     * Only one sound can wait for its load; a newer unloaded sound replaces the older, which then
     * never plays.
     */
    private static int pending;
    private static long pendingAt;

    /** Play one UI sound, or nothing at all when any part of the
     *  sound rule fails. */
    static void ring(Context context, String name) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Only the normal ringer mode plays; silent and vibrate stay quiet.
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        // stay silent during calls, VoIP sessions and ringing
        switch (audio.getMode()) {
            case AudioManager.MODE_IN_CALL:
            case AudioManager.MODE_IN_COMMUNICATION:
            case AudioManager.MODE_RINGTONE:
                return;
        }
        int raw = raw(context, name);
        if (raw == 0) return;                   // asset not in this build
        SoundPool pool = pool();
        Integer sound = LOADED.get(name);
        if (sound == null) {
            // loads asynchronously; onLoadComplete plays it if still fresh
            sound = pool.load(context.getApplicationContext(), raw, 1);
            if (sound == 0) return;             // load refused — silence, never a crash
            LOADED.put(name, sound);
        }
        // A decoded sample plays at once; otherwise it becomes the single pending sound, timed
        // from now.
        if (READY.contains(sound)) {
            pool.play(sound, VOLUME, VOLUME, 1, 0, 1f);
        } else {
            pending = sound;                    // never block on decoding
            pendingAt = android.os.SystemClock.uptimeMillis();
        }
        // Every ring, even a pending one, pushes the two-minute release back.
        keepAlive();
    }

    private static SoundPool pool() {
        if (pool != null) return pool;
        // At most two streams play at once, tagged as sonification.
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        pool.setOnLoadCompleteListener((soundPool, id, status) -> {
            // A failed load never joins READY.
            if (status != 0) return;
            READY.add(id);
            // a pending sound that took too long to load is dropped
            if (id == pending) {
                pending = 0;
                long age = android.os.SystemClock.uptimeMillis() - pendingAt;
                // A ring at 1000 ms whose load finishes at 1400 ms plays. One finishing at 1700 ms
                // is dropped, but it is now READY, so the next ring plays it at once.
                if (age < 600L) {
                    soundPool.play(id, VOLUME, VOLUME, 1, 0, 1f);
                }
            }
        });
        return pool;
    }

    private static final long IDLE_MS = 2 * 60 * 1000;

    /**
     * One shared Runnable instance, so removeCallbacks in keepAlive and release can find and
     * remove it.
     */
    private static final Runnable IDLE = NativeFeel::release;

    /** Play a sound asset once through a MediaPlayer, replacing any
     *  running preview. Returns false if the asset cannot be played. */
    static boolean preview(Context context, String name) {
        stopPreview();
        int raw = raw(context, name);
        if (raw == 0) return false;
        MediaPlayer player = new MediaPlayer();
        try (android.content.res.AssetFileDescriptor afd =
                context.getResources().openRawResourceFd(raw)) {
            // openRawResourceFd returns null for a compressed asset. The throw sends it to the
            // catch, which releases the player and returns false.
            if (afd == null) throw new IllegalStateException("compressed");
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // Playback starts only when async preparation finishes.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(NativeFeel::finished);
            // Returning true marks the error handled, so the completion listener doesn't also run;
            // finished releases the player either way.
            player.setOnErrorListener((p, w, e) -> { finished(p); return true; });
            player.prepareAsync();          // never block on decode
            // Claims the preview slot only after setup succeeded; a failure above leaves it empty.
            preview = player;               // ONE player: a new tap cuts the last
            keepAlive();
            return true;
        } catch (java.io.IOException | RuntimeException unplayable) {
            // The player never took the slot, so releasing it here affects no other preview.
            player.release();
            return false;
        }
    }

    /** Clear the preview slot only if it still holds this player,
     *  so a finished older player cannot clear a newer one. */
    private static void finished(MediaPlayer player) {
        // The player is released in any case; only the slot check depends on ownership.
        if (preview == player) preview = null;
        player.release();
    }

    private static MediaPlayer preview;

    private static void stopPreview() {
        MediaPlayer dying = preview;
        preview = null;             // de-own FIRST: its completion
        if (dying == null) return;  // listener must not clear the next
        // stop throws if the player isn't prepared yet; that is ignored because release follows.
        try { dying.stop(); } catch (IllegalStateException unprepared) {}
        dying.release();
    }

    private static void keepAlive() {
        // Removing first restarts the timer, so the release happens two minutes after the last
        // use.
        MAIN.removeCallbacks(IDLE);
        MAIN.postDelayed(IDLE, IDLE_MS);
    }

    /**
     * Frees the preview and the pool and forgets loaded and ready samples. RAW is kept, since a
     * resource id doesn't depend on the pool.
     */
    static void release() {
        MAIN.removeCallbacks(IDLE);
        stopPreview();
        if (pool != null) pool.release();
        pool = null;
        LOADED.clear();
        READY.clear();
        pending = 0;
    }

    private static int raw(Context context, String name) {
        Integer hit = RAW.get(name);
        if (hit != null) return hit;
        // Resource names can't contain hyphens, so "ui-send" is looked up as "ui_send".
        String field = name.replace('-', '_');
        android.content.res.Resources resources = context.getResources();
        int id = resources.getIdentifier(field, "raw", context.getPackageName());
        if (id == 0) {
            // fall back to the app package's own raw resources
            id = resources.getIdentifier(field, "raw", "vip.wuven.android");
        }
        // A zero is cached too, so a missing asset stays missing until the process ends.
        RAW.put(name, id);
        return id;
    }

    /** Sound for a push {@code type}, as an android.resource URI.
     *  Unknown types return null and keep the channel's default. */
    public static Uri pushSound(Context context, String type) {
        // "campaign" maps to the notice asset; null or any unlisted type returns null.
        String field;
        switch (type == null ? "" : type) {
            case "chat": field = "wuven-chat"; break;
            case "service": field = "wuven-service"; break;
            case "reminder": field = "wuven-reminder"; break;
            case "direct": field = "wuven-direct"; break;
            case "campaign": field = "wuven-notice"; break;
            case "daily": field = "wuven-daily"; break;
            default: return null;
        }
        int id = raw(context, field);
        if (id == 0) return null;
        return new Uri.Builder()
                .scheme(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(id))
                .build();
    }

    /** True when any of our notification channels uses a sound from
     *  this app's own resources. */
    static boolean pushSoundsInUse(Context context) {
        android.app.NotificationManager manager =
                context.getSystemService(android.app.NotificationManager.class);
        if (manager == null) return false;
        try {
            for (android.app.NotificationChannel channel : manager.getNotificationChannels()) {
                android.net.Uri sound = channel.getSound();
                // A channel counts when its sound uses the android.resource scheme with this
                // package as authority, the form pushSound builds.
                if (sound != null
                        && android.content.ContentResolver.SCHEME_ANDROID_RESOURCE
                            .equals(sound.getScheme())
                        && context.getPackageName().equals(sound.getAuthority())) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // a manager that cannot enumerate cannot vouch either
        }
        // Also reached when enumeration threw, so an unreadable channel list reports false.
        return false;
    }

}
