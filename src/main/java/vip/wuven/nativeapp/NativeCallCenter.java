/*
 * Shows a full-screen incoming-call screen for chat calls, fed by polling /api/chat and by push
 * and deep-link entry points. start() schedules a poll that reads the chat list every 5 s, or
 * every 2 s while ringing. read() refreshes a chat-to-name cache and passes incoming items either
 * to offer(), which picks or updates the single ringing call, or to a callback from link(). ring()
 * shows a dialog and starts tone and vibration; answering may first wait for a keyguard unlock,
 * which start() can finish later. All state is touched on the main looper, and a generation
 * counter plus the member id make stale responses be dropped.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCallCenter {
    /**
     * A call id stays in handled for 600,000 ms (10 minutes) after it ended, so later polls that
     * still list it never ring it again.
     */
    private static final long FORGET_MS = 600_000L;
    private static final long RINGING_MS = 2_000L;
    private static final long LIST_MS = 5_000L;
    /**
     * A call that rings this long is stopped by the next poll. A call ringing since t=0 is ended
     * by the first read at or after t=60,000.
     */
    private static final long RING_LIMIT_MS = 60_000L;
    /**
     * Static so push entry points can reach whichever instance last called start(); stop() clears
     * it only if it still points at this instance.
     */
    private static WeakReference<NativeCallCenter> resumed = new WeakReference<>(null);

    private final NativeActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps call id to the elapsedRealtime at which it was ended locally or elsewhere; offer()
     * prunes old entries and ring() refuses any id present.
     */
    private final HashMap<String, Long> handled = new HashMap<>();
    /**
     * Chat id to display name, taken from the conversations list; preferred over an item's
     * callerName.
     */
    private final HashMap<String, String> names = new HashMap<>();
    private boolean started;
    /**
     * Bumped on destroy and on account change; read() captures it and drops any response whose
     * captured value no longer matches.
     */
    private int generation;
    /**
     * Set while a request is in flight; only poll reads are skipped during it, reads with a
     * callback still go out.
     */
    private boolean reading;
    private Ringing ringing;
    /**
     * The call for which a keyguard dismiss request is pending; while set, further answer taps are
     * ignored.
     */
    private Ringing unlocking;
    /**
     * A call the user confirmed answering after unlock, kept with answerAccount until
     * openConfirmedAnswer() can act on it while started.
     */
    private Ringing unlockedAnswer;
    private String answerAccount = "";
    private String queuedChat = "";
    private String queuedCall = "";
    private String account = "";
    private Ringtone tone;
    private Vibrator vibrator;
    private Dialog screen;
    private NativeChatUi.Round answerButton;
    private TextView kindLabel;
    private TextView nameLabel;
    private TextView inviteLabel;
    private ValueAnimator pulse;
    /**
     * Records that showScreen() turned on show-when-locked and turn-screen-on, so hideScreen()
     * only undoes what it set.
     */
    private boolean overLockScreen;
    private boolean watching;

    NativeCallCenter(NativeActivity activity) { this.activity = activity; }

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        // On destroy, all pending posts and in-flight reads are invalidated and the ringing,
        // unlock and queued-link state is reset, so nothing acts on the dead activity.
        @Override public void onActivityDestroyed(Activity destroyed) {
            if (destroyed != activity) return;
            generation++;
            started = false;
            main.removeCallbacksAndMessages(null);
            stopTone();
            hideScreen();
            ringing = unlocking = unlockedAnswer = null;
            answerAccount = queuedChat = queuedCall = "";
        }
        @Override public void onActivityCreated(Activity other, Bundle state) {}
        @Override public void onActivityStarted(Activity other) {}
        @Override public void onActivityResumed(Activity other) {}
        @Override public void onActivityPaused(Activity other) {}
        @Override public void onActivityStopped(Activity other) {}
        @Override public void onActivitySaveInstanceState(Activity other, Bundle state) {}
    };

    private final Runnable poll = new Runnable() {
        // Reschedules itself while started. The delay is chosen after read(null) returns, so it is
        // 2 s if a call is ringing at that moment and 5 s otherwise.
        @Override public void run() {
            if (!started) return;
            read(null);
            main.postDelayed(this, ringing != null ? RINGING_MS : LIST_MS);
        }
    };

    void start() {
        // The lifecycle callback is registered once; later start() calls only set started again.
        if (!watching) {
            watching = true;
            activity.registerActivityLifecycleCallbacks(lifecycle);
        }
        started = true;
        resumed = new WeakReference<>(this);
        // Removing first keeps a single poll chain even when start() runs twice.
        main.removeCallbacks(poll);
        main.post(poll);
        // A deep link that arrived before start() is replayed once here with fallback on.
        if (!queuedCall.isEmpty()) {
            String chat = queuedChat;
            String call = queuedCall;
            queuedChat = queuedCall = "";
            link(chat, call, true);
        }
        // Finishes an answer confirmed by unlock while the activity was stopped; the tone restarts
        // only if the screen is up and no unlock prompt is pending.
        openConfirmedAnswer();
        if (screen != null && ringing != null && unlocking == null) startTone();
    }

    /** True while started, not finishing or destroyed, and the keyguard is unlocked. */
    boolean canAccept() {
        if (!started || activity.isFinishing() || activity.isDestroyed()) return false;
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        return keyguard != null && !keyguard.isKeyguardLocked();
    }

    void stop() {
        // Stopping leaves ringing and the dialog in place. Only polling and sound stop, and
        // start() resumes them.
        started = false;
        if (resumed.get() == this) resumed = new WeakReference<>(null);
        main.removeCallbacks(poll);
        stopTone();
    }

    /**
     * Returns false when no instance is resumed or either id fails valid(); otherwise the link is
     * posted to the main looper without fallback.
     */
    static boolean ringFromPush(String chatId, String callId) {
        NativeCallCenter current = resumed.get();
        if (current == null || !valid(chatId) || !valid(callId)) return false;
        current.main.post(() -> current.link(chatId, callId, false));
        return true;
    }

    /**
     * The id is recorded as handled even when it is not ringing yet, so a later poll will not ring
     * it. The current ring stops only when the ids match.
     */
    static void declinedElsewhere(String callId) {
        NativeCallCenter current = resumed.get();
        if (current == null) return;
        current.main.post(() -> {
            current.handled.put(callId, SystemClock.elapsedRealtime());
            if (current.ringing != null && current.ringing.callId.equals(callId)) {
                current.stopRinging(callId);
            }
        });
    }

    /**
     * A link with both valid chat and call ids is treated as a call: it is linked now if started,
     * or queued for start(). Any other link goes to the inbox with its chat, advisor, booking and
     * invite parameters.
     */
    void chatLink(Uri uri) {
        String chat = uri.getQueryParameter("chat");
        String call = uri.getQueryParameter("call");
        if (valid(chat) && valid(call)) {
            if (started) link(chat, call, true);
            else { queuedChat = chat; queuedCall = call; }
            return;
        }
        new NativeInbox(activity).openLink(chat, uri.getQueryParameter("advisor"),
            uri.getQueryParameter("booking"), uri.getQueryParameter("invite"));
    }

    /**
     * Rings a call named by push or link only if a fresh read lists it with the same chat. When no
     * listed item matches and fallback is on, the inbox opens the call instead.
     */
    private void link(String chatId, String callId, boolean fallback) {
        // Both guards are checked again in the callback, because the read completes later and the
        // state may have changed.
        if (!started || NativeConsultationCall.inProgress()) return;
        // A repeat request for the call already ringing does nothing.
        if (ringing != null && ringing.callId.equals(callId)) return;
        read(list -> {
            if (!started || NativeConsultationCall.inProgress()) return;
            if (list != null) {
                for (JSONObject item : list) {
                    if (callId.equals(str(item, "id")) && chatId.equals(str(item, "chatId"))) {
                        String known = names.get(chatId);
                        ring(new Ringing(chatId, callId, str(item, "media"),
                            known == null ? str(item, "callerName") : known));
                        return;
                    }
                }
            }
            if (fallback) new NativeInbox(activity).openCall(chatId, callId);
        });
    }

    /**
     * With a null done, results go to offer(); otherwise done receives the incoming list, an empty
     * list on 401, or null on any other failure.
     */
    private void read(Consumer<List<JSONObject>> done) {
        String member = NativeSession.get(activity).snapshot().member;
        // A changed member id clears everything tied to the previous account before the request is
        // made.
        if (!member.equals(account)) {
            account = member;
            forgetAccount();
        }
        // No signed-in member gives done an empty list at once. A poll is also skipped while
        // another read is in flight.
        if (member.isEmpty() || (reading && done == null)) {
            if (done != null) done.accept(new ArrayList<>());
            return;
        }
        // The 60 s ring limit is enforced here, so its precision depends on the poll interval.
        if (ringing != null && SystemClock.elapsedRealtime() - ringing.since >= RING_LIMIT_MS) {
            stopRinging(ringing.callId);
        }
        // An ongoing consultation call ends any local ringing.
        if (NativeConsultationCall.inProgress() && ringing != null) {
            stopRinging(ringing.callId);
        }
        reading = true;
        // Captures the current generation; the callbacks compare it to drop responses from before
        // a destroy or account switch.
        int requestGeneration = generation;
        activity.get("/api/chat", json -> {
            reading = false;
            // The response is also dropped if the activity stopped or the member changed while the
            // request was out.
            if (requestGeneration != generation || !started
                || !member.equals(NativeSession.get(activity).snapshot().member)) return;
            if (json.optInt("_httpStatus") != 200) {
                // A 401 is passed on as an empty list; any other non-200 status as null. link()
                // reacts to both the same way, falling back to the inbox when asked.
                if (done != null) done.accept(json.optInt("_httpStatus") == 401 ? new ArrayList<>() : null);
                return;
            }
            JSONArray conversations = json.optJSONArray("conversations");
            if (conversations != null) {
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject item = conversations.optJSONObject(i);
                    String name = str(item, "advisorName");
                    // Conversations without a valid id or with an empty advisorName leave the
                    // cache unchanged.
                    if (item == null || !valid(str(item, "id")) || name.isEmpty()) continue;
                    // An advisorId of "support" maps to the localized support label instead of the
                    // advisor name.
                    names.put(str(item, "id"), "support".equals(str(item, "advisorId"))
                        ? supportName() : name);
                }
            }
            List<JSONObject> incoming = new ArrayList<>();
            JSONArray candidates = json.optJSONArray("incoming");
            if (candidates != null) {
                for (int i = 0; i < candidates.length(); i++) {
                    JSONObject item = candidates.optJSONObject(i);
                    // Only items accepted by NativeConsultationCall.isIncoming with two empty
                    // arguments count as incoming.
                    if (NativeConsultationCall.isIncoming(item, "", "")) incoming.add(item);
                }
            }
            if (done != null) done.accept(incoming);
            else offer(incoming);
        }, error -> {
            // A network error clears reading but only reports to a callback; a poll just waits for
            // its next run.
            reading = false;
            if (requestGeneration == generation && started && member.equals(NativeSession.get(activity).snapshot().member) && done != null) {
                done.accept(null);
            }
        });
    }

    /**
     * With no call ringing, rings the first incoming call not recently handled. With one ringing,
     * stops it when it is no longer listed, or updates its media and a missing name.
     */
    private void offer(List<JSONObject> incoming) {
        long now = SystemClock.elapsedRealtime();
        // Drops handled entries older than FORGET_MS, for example one stored at t=0 disappears on
        // the first offer after t=600,000.
        for (Iterator<Map.Entry<String, Long>> iterator = handled.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Long> entry = iterator.next();
            if (now - entry.getValue() > FORGET_MS) iterator.remove();
        }
        Ringing current = ringing;
        if (current == null) {
            for (JSONObject item : incoming) {
                String callId = str(item, "id");
                if (handled.containsKey(callId)) continue;
                String chat = str(item, "chatId");
                ring(new Ringing(chat, callId, str(item, "media"),
                    names.containsKey(chat) ? names.get(chat) : str(item, "callerName")));
                return;
            }
            return;
        }
        JSONObject same = null;
        for (JSONObject item : incoming) {
            // If the id is listed more than once, the last listed item is the one used.
            if (current.callId.equals(str(item, "id"))) {
                same = item;
            }
        }
        // The ringing call is no longer listed as incoming.
        if (same == null) {
            stopRinging(current.callId);
            return;
        }
        String media = str(same, "media");
        String name = names.containsKey(current.chatId) ? names.get(current.chatId)
            : str(same, "callerName");
        // Nothing to update when the media is unchanged and the name is either already known or
        // still unknown.
        if (media.equals(current.media) && (!current.name.isEmpty() || name.isEmpty())) return;
        current.media = media;
        if (current.name.isEmpty()) current.name = name;
        describe();
    }

    /**
     * Only one call rings at a time. A second candidate is ignored unless it is the same call, in
     * which case it can fill an empty name.
     */
    private void ring(Ringing candidate) {
        if (!started || handled.containsKey(candidate.callId) || NativeConsultationCall.inProgress()
            || activity.isFinishing() || activity.isDestroyed()) return;
        if (ringing != null) {
            if (ringing.callId.equals(candidate.callId) && ringing.name.isEmpty() && !candidate.name.isEmpty()) {
                ringing.name = candidate.name;
                describe();
            }
            return;
        }
        // ringing is set before showScreen() because the dialog reads its name for the monogram
        // and labels.
        ringing = candidate;
        clearNotification(candidate.chatId);
        showScreen();
        // If the dialog could not be shown, the call is dropped without being marked handled, so a
        // later poll may try it again.
        if (screen == null) { ringing = null; return; }
        startTone();
        // Restarts the poll chain so the next check comes after 2 s instead of waiting out a 5 s
        // delay.
        main.removeCallbacks(poll);
        if (started) main.postDelayed(poll, RINGING_MS);
    }

    /**
     * Ending a ring marks the call handled, cancels any pending answer, and removes sound and
     * screen; a call id that is not the current one is ignored.
     */
    private void stopRinging(String callId) {
        if (ringing == null || !ringing.callId.equals(callId)) return;
        handled.put(callId, SystemClock.elapsedRealtime());
        clearAnswer();
        ringing = null;
        stopTone();
        hideScreen();
    }

    /**
     * Bumping generation drops any in-flight read of the old account, which is also why reading is
     * cleared here. The ring is removed without being marked handled, since handled was just
     * emptied.
     */
    private void forgetAccount() {
        generation++;
        reading = false;
        handled.clear();
        names.clear();
        clearAnswer();
        if (ringing != null) {
            ringing = null;
            stopTone();
            hideScreen();
        }
    }

    /**
     * Each part starts only if not already active, so repeat calls do not stack sounds. The
     * ringtone plays only in normal ringer mode, and vibration runs in normal or vibrate mode;
     * with no AudioManager, normal mode is assumed.
     */
    private void startTone() {
        if (ringing == null) return;
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int mode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
        // A ringtone that fails to load or play leaves tone null, so a later start can try again.
        if (tone == null && mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                Ringtone selected = RingtoneManager.getRingtone(activity, uri);
                tone = selected;
                if (selected != null) {
                    selected.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    selected.setLooping(true);
                    selected.play();
                }
            } catch (RuntimeException ignored) { tone = null; }
        }
        if (vibrator == null && mode != AudioManager.RINGER_MODE_SILENT) {
            Vibrator selected = activity.getSystemService(Vibrator.class);
            if (selected != null && selected.hasVibrator()) {
                try {
                    // Waveform with repeat index 0: no delay, 800 ms on, 1,200 ms off, repeating
                    // on a 2 s cycle until cancel().
                    selected.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 1200}, 0),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    vibrator = selected;
                } catch (RuntimeException ignored) { vibrator = null; }
            }
        }
    }

    private void stopTone() {
        // Both fields are nulled so startTone() can restart them later.
        if (tone != null) {
            try { tone.stop(); } catch (RuntimeException ignored) {}
            tone = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (RuntimeException ignored) {}
            vibrator = null;
        }
    }

    /**
     * When unlocked, the answer goes through at once. When locked, the tone stops while the system
     * unlock prompt is shown, and the answer goes through only if that unlock succeeds.
     */
    private void answer() {
        Ringing call = ringing;
        if (call == null || !started || unlocking != null || NativeConsultationCall.inProgress()) return;
        String member = NativeSession.get(activity).snapshot().member;
        if (member.isEmpty()) return;
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        if (keyguard == null) return;
        if (!keyguard.isKeyguardLocked()) {
            unlockedAnswer = call;
            answerAccount = member;
            openConfirmedAnswer();
            return;
        }
        unlocking = call;
        stopTone();
        try {
            keyguard.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() {
                    // Identity checks: a newer ring, or one with the same id but a new Ringing
                    // object, is not answered by a stale unlock.
                    if (unlocking != call || ringing != call) return;
                    unlocking = null;
                    unlockedAnswer = call;
                    answerAccount = member;
                    openConfirmedAnswer();
                }
                @Override public void onDismissCancelled() { unlockRefused(call); }
                @Override public void onDismissError() { unlockRefused(call); }
            });
        } catch (RuntimeException ignored) { unlockRefused(call); }
    }

    /**
     * A cancelled or failed unlock clears the pending answer and resumes the tone if the same call
     * is still ringing and the activity is started.
     */
    private void unlockRefused(Ringing call) {
        if (unlocking != call) return;
        clearAnswer();
        if (started && ringing == call) startTone();
    }

    /**
     * The pending answer is taken and cleared before any check, so it is used at most once. It is
     * dropped if the call changed, a consultation call is in progress, or the member differs from
     * the one who tapped. If started is false, it stays pending for start().
     */
    private void openConfirmedAnswer() {
        if (!started || unlockedAnswer == null) return;
        Ringing call = unlockedAnswer;
        String account = answerAccount;
        clearAnswer();
        if (ringing != call || NativeConsultationCall.inProgress()
            || !account.equals(NativeSession.get(activity).snapshot().member)) return;
        // Not in an unlocked foreground: keep ringing instead of answering.
        if (!canAccept()) { startTone(); return; }
        stopRinging(call.callId);
        clearNotification(call.chatId);
        new NativeInbox(activity).answer(call.chatId, call.callId);
    }

    private void clearAnswer() {
        unlockedAnswer = unlocking = null;
        answerAccount = "";
    }

    /**
     * Ends the ring locally first, then posts the decline; the server's reply and errors are both
     * ignored.
     */
    private void decline() {
        Ringing call = ringing;
        if (call == null) return;
        stopRinging(call.callId);
        clearNotification(call.chatId);
        // Both ids passed valid(), so they contain only letters, digits, underscore and hyphen
        // before being placed in the path.
        activity.post("/api/chat/" + call.chatId + "/calls/" + call.callId,
            NativeCallAlerts.declineBody(), json -> {}, error -> {});
    }

    private void clearNotification(String chatId) { NativeCallAlerts.cancel(activity, chatId); }

    /**
     * Builds the full-screen dialog only when none exists; otherwise just refreshes its labels.
     */
    private void showScreen() {
        if (screen != null) { describe(); return; }
        NativeChatUi ui = new NativeChatUi(activity);
        NativeTheme theme = ui.theme;
        // Back presses are swallowed and the dialog is not cancelable, so only answer, decline or
        // stopRinging() remove it.
        Dialog dialog = new Dialog(activity, theme.light
            ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
            : android.R.style.Theme_Material_NoActionBar_Fullscreen) {
            @Override public void onBackPressed() {}
        };
        dialog.setCancelable(false);

        FrameLayout root = new FrameLayout(activity);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{theme.background | 0xff000000, theme.panel | 0xff000000}));
        View veil = new View(activity);
        veil.setBackgroundColor(NativeTheme.alpha(0xff000000, theme.light ? 0.04 : 0.25));
        root.addView(veil, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout column = activity.column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        kindLabel = activity.label("", 15, theme.muted, false);
        LinearLayout.LayoutParams kindParams = new LinearLayout.LayoutParams(-2, -2);
        kindParams.topMargin = activity.dp(56);
        column.addView(kindLabel, kindParams);

        FrameLayout portrait = new FrameLayout(activity);
        View ring = new View(activity);
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.OVAL);
        outline.setColor(Color.TRANSPARENT);
        // The stroke is one pixel thicker than 1 dp, e.g. 4 px where 1 dp is 3 px.
        outline.setStroke(Math.max(1, activity.dp(1)) + 1, NativeTheme.alpha(theme.accent, 0.35));
        ring.setBackground(outline);
        portrait.addView(ring, new FrameLayout.LayoutParams(activity.dp(132), activity.dp(132), Gravity.CENTER));
        portrait.addView(ui.monogram(ringing == null ? "" : ringing.name, 112),
            new FrameLayout.LayoutParams(activity.dp(112), activity.dp(112), Gravity.CENTER));
        LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(activity.dp(150), activity.dp(150));
        portraitParams.topMargin = activity.dp(27);
        column.addView(portrait, portraitParams);

        nameLabel = ui.serif("", 34, theme.ink);
        nameLabel.setGravity(Gravity.CENTER);
        nameLabel.setSingleLine();
        // Shrink long names to fit the line.
        nameLabel.setAutoSizeTextTypeUniformWithConfiguration(20, 34, 1,
            TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, activity.dp(46));
        nameParams.setMargins(activity.dp(24), activity.dp(15), activity.dp(24), 0);
        column.addView(nameLabel, nameParams);
        nameLabel.setAccessibilityHeading(true);
        inviteLabel = activity.label("", 16, theme.muted, false);
        inviteLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(-1, -2);
        inviteParams.setMargins(activity.dp(24), activity.dp(8), activity.dp(24), 0);
        column.addView(inviteLabel, inviteParams);

        View spacer = new View(activity);
        // A zero-height view with weight 1 takes the free space, pushing the buttons to the
        // bottom.
        column.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        NativeChatUi.Round decline = ui.new Round(2,
            t("拒绝", "拒絕", "Decline"), 0xffff3b30, Color.WHITE, 76, 30, this::decline);
        answerButton = ui.new Round(1,
            t("接听", "接聽", "Answer"), 0xff34c759, Color.WHITE, 76, 30, this::answer);
        actions.addView(decline.root, new LinearLayout.LayoutParams(-2, -2));
        // A weighted zero-width view between the buttons pushes them to opposite edges.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        actions.addView(answerButton.root, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.setMargins(activity.dp(52), 0, activity.dp(52), activity.dp(54));
        column.addView(actions, actionParams);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(theme.background | 0xff000000));
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        screen = dialog;
        describe();
        // The activity is set to show over the lock screen and wake the display only for the
        // ringing screen; hideScreen() clears both.
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        overLockScreen = true;
        try { dialog.show(); }
        catch (RuntimeException failed) { hideScreen(); return; }
        root.setAccessibilityPaneTitle(kindLabel.getText());
        // The pulse only runs when system animations are enabled. Over 1.6 s the ring grows from 1
        // to 1.18 scale while fading out; at v=0.5, scale is 1.09 and alpha 0.5.
        if (ValueAnimator.areAnimatorsEnabled()) {
            pulse = ValueAnimator.ofFloat(0f, 1f);
            pulse.setDuration(1_600L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(animator -> {
                float v = (float) animator.getAnimatedValue();
                float scale = 1f + v * 0.18f;
                ring.setScaleX(scale);
                ring.setScaleY(scale);
                ring.setAlpha(1f - v);
            });
            pulse.start();
        }
    }

    /**
     * Media "video" gives the video labels and button kind 3; "audio" gives the voice labels and
     * kind 1. Any other value shows a generic incoming-call title with an empty invite line.
     */
    private void describe() {
        if (screen == null || ringing == null) return;
        boolean video = "video".equals(ringing.media);
        boolean call = "audio".equals(ringing.media) || video;
        kindLabel.setText(!call ? t("来电", "來電", "Incoming call")
            : video ? t("视频通话", "視訊通話", "Video call") : t("语音通话", "語音通話", "Voice call"));
        // An empty caller name shows the localized app name instead.
        nameLabel.setText(ringing.name.isEmpty() ? t("梧问", "梧問", "Wuven") : ringing.name);
        inviteLabel.setText(!call ? "" : video
            ? t("邀请你进行视频通话", "邀請你進行視訊通話", "would like a video call with you")
            : t("邀请你进行语音通话", "邀請你進行語音通話", "would like to talk with you"));
        if (answerButton != null) {
            // Only the button kind follows the media; the colors stay the same.
            answerButton.set(video ? 3 : 1,
                t("接听", "接聽", "Answer"), 0xff34c759, Color.WHITE);
        }
    }

    /**
     * screen is cleared before dismiss, so code that checks it treats the screen as gone even if
     * dismiss throws.
     */
    private void hideScreen() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        Dialog active = screen;
        screen = null;
        answerButton = null;
        if (active != null) {
            try { active.dismiss(); }
            catch (RuntimeException ignored) {}
        }
        if (overLockScreen) {
            overLockScreen = false;
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
        }
    }

    /**
     * Picks the simplified Chinese, traditional Chinese or English text through activity.t.
     */
    private String t(String cn, String tw, String en) { return activity.t(cn, tw, en); }
    private String supportName() { return t("梧梧 · 人工接待", "梧梧 · 人工接待", "Wuwu · Support"); }
    /**
     * Accepts 1 to 120 letters, digits, underscores or hyphens: "abc_1-x" passes, while null, ""
     * and "a/b" fail.
     */
    static boolean valid(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,120}"); }
    private static String str(JSONObject object, String key) {
        // A missing object or a JSON null gives "", so callers compare strings without null checks
        // and never see null as text.
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * One ringing call. Its ids are fixed, while media and name can be refined by later polls.
     * since is taken at construction and drives the 60 s limit. Answer code compares instances by
     * identity.
     */
    private static final class Ringing {
        final String chatId;
        final String callId;
        final long since = SystemClock.elapsedRealtime();
        String media;
        String name;
        Ringing(String chatId, String callId, String media, String name) {
            this.chatId = chatId; this.callId = callId; this.media = media; this.name = name;
        }
    }
}
