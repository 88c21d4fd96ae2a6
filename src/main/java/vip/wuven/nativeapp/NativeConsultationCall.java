/*
 * Runs the audio and video calls of one inbox room: dialing, answering and declining, the
 * signalling that sets up NativeCallMedia's WebRTC peer, the paid countdown kept by
 * NativeCallBilling, the full-screen call screen and the ongoing-call notice (NativeCallService).
 * The signalling goes through the chat API, always as the room's member:
 *   POST /api/chat/<chat>/calls {media, bookingId?, requestKey} starts a call  -> {call, iceServers}
 *   POST /api/chat/<chat>/calls/<call> {action} with action "accept" (-> {call, iceServers}),
 *        "offer" or "answer" {sdp}, "ice" {candidate: {sdpMid, sdpMLineIndex, candidate}},
 *        "connected" (-> {call} with connectedAt and fresh billing), "decline" or "end"
 *   GET  /api/chat/<chat>/calls/<call>?after=<seq> -> {call, signals: [{seq, from, type, ...}]}
 * A call object carries id, chatId, media ("audio" or "video"), status (ringing, connecting,
 * active, declined, missed, ended, failed), connectedAt and billing; signals are the other side's
 * offer, answer and ice entries in sequence order. The ringing calls listed by GET /api/chat under
 * "incoming" carry id, chatId, customerId, media, status, callerRole and callerName.
 * One call runs in the whole process at a time: the instance running it is kept in a static field,
 * which inProgress reports to the call center. Each call has a generation number; ending a call
 * bumps it, so late answers, permission results and timers of an ended call do nothing.
 */
package vip.wuven.nativeapp;

// Chat and call ids follow the call center's rule: 1 to 120 letters, digits, "_" or "-".
import static vip.wuven.nativeapp.NativeCallCenter.valid;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

final class NativeConsultationCall {
    /**
     * The call this process is running, or null. Set when a dial or an answer begins (before any
     * permission prompt) and cleared when that call ends.
     */
    private static NativeConsultationCall running;
    /**
     * An outgoing call nobody answers is ended after a minute, like the call center's ring limit.
     */
    private static final long RING_LIMIT_MS = 60_000L;
    /**
     * Signalling is polled every second while a call is being set up and every two seconds once it
     * runs, which is also how soon a hang-up on the other side is noticed.
     */
    private static final long SETUP_POLL_MS = 1_000L, ACTIVE_POLL_MS = 2_000L;
    private static final int CAMERA_REQUEST = 7302;

    /** The call's steps, in order; IDLE before a call and again after it ended. */
    private static final int IDLE = 0, PREPARING = 1, DIALING = 2, RINGING = 3, ANSWERING = 4,
            CONNECTING = 5, CONFIRMING = 6, ACTIVE = 7;

    private final NativeActivity activity;
    private final String owner;
    private final String chatId;
    private final BooleanSupplier permitted;
    private final Runnable refresh;
    private final Consumer<String> status;
    private final Handler main = new Handler(Looper.getMainLooper());

    private int state = IDLE;
    /**
     * Bumped whenever a call ends; requests, permission results and timers capture it.
     */
    private int generation;
    /**
     * Set by close: the room is gone, so nothing is reported to it any more.
     */
    private boolean closed;
    private boolean outgoing;
    private String callId = "";
    private String channel = "audio";
    private String peerName = "";
    /**
     * Whether the call spends booked time; the billing the server sends must say the same.
     */
    private boolean paid;
    private long dialedAt;
    /**
     * Highest signal sequence seen, sent as ?after= so each signal is handled once.
     */
    private long signalSeq;
    private boolean polling;
    /**
     * Set once the remote description is in place; candidates arriving before that wait in
     * pendingIce.
     */
    private boolean remoteSet, offerTaken, answerTaken;
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    private NativeCallBilling billing;
    private NativeCallMedia media;
    private SurfaceViewRenderer localView, remoteView;
    private boolean muted, cameraOff, speakerOn, serviceShown;
    private Dialog screen;
    /** The screen's bottom layer, which holds the two video views of a video call. */
    private FrameLayout videoLayer;
    private TextView stateLabel, timeLabel;
    private NativeChatUi.Round muteButton, cameraButton, speakerButton;

    private final Runnable poll = this::poll;
    private final Runnable tick = this::tick;

    NativeConsultationCall(NativeActivity activity, String owner, String chatId, BooleanSupplier permitted,
                           Runnable refresh, Consumer<String> status) {
        this.activity = activity;
        this.owner = owner == null ? "" : owner;
        this.chatId = chatId == null ? "" : chatId;
        this.permitted = permitted;
        this.refresh = refresh;
        this.status = status;
    }

    /** True while any room of this process runs or sets up a call. */
    static boolean inProgress() {
        return running != null;
    }

    /**
     * A ringing call for the member: valid ids, audio or video, status "ringing", not placed by the
     * customer side, and when given, in that chat and for that customer. Null is never incoming.
     */
    static boolean isIncoming(JSONObject item, String owner, String chatId) {
        if (item == null) return false;
        String media = str(item, "media");
        if (!valid(str(item, "id")) || !valid(str(item, "chatId"))
                || !("audio".equals(media) || "video".equals(media))
                || !"ringing".equals(str(item, "status"))
                || "customer".equals(str(item, "callerRole"))) return false;
        if (chatId != null && !chatId.isEmpty() && !chatId.equals(str(item, "chatId"))) return false;
        return owner == null || owner.isEmpty() || owner.equals(str(item, "customerId"));
    }

    /** True while this room has a call, or another room of the process does. */
    boolean busy() {
        return state != IDLE || running != null;
    }

    /** "Video call" for video, "Audio call" for anything else. */
    String label(String media) {
        return "video".equals(media) ? t("视频通话", "視訊通話", "Video call")
                : t("语音通话", "語音通話", "Audio call");
    }

    /**
     * Places a call on channel ("audio" or "video"). A paid call needs the booking whose time it
     * spends; support calls pass an empty booking and paid false.
     */
    void dial(String channel, String bookingId, String name, boolean paid) {
        if (busy() || closed || owner.isEmpty() || !valid(chatId)
                || !("audio".equals(channel) || "video".equals(channel))
                || paid && !valid(bookingId)) return;
        begin(true, channel, name, paid);
        int session = generation;
        permissions(granted -> {
            if (session != generation) return;
            if (!granted || !permitted.getAsBoolean()) {
                finish(granted ? "" : permissionText(), false);
                return;
            }
            state = DIALING;
            showScreen();
            say(t("正在呼叫…", "正在呼叫…", "Calling…"));
            JSONObject body = json("media", channel, "requestKey", UUID.randomUUID().toString());
            if (paid) put(body, "bookingId", bookingId);
            long sent = SystemClock.elapsedRealtime();
            send("POST", "/api/chat/" + chatId + "/calls", body, result -> {
                JSONObject call = result.optJSONObject("call");
                if (!valid(str(call, "id")) || !chatId.equals(str(call, "chatId"))
                        || !channel.equals(str(call, "media"))) {
                    finish(errorText(0), true);
                    return;
                }
                callId = str(call, "id");
                if (!takeBilling(call, sent) || !openMedia(result.optJSONArray("iceServers"))) return;
                state = RINGING;
                dialedAt = SystemClock.elapsedRealtime();
                int current = generation;
                media.describe(true, sdp -> {
                    if (current == generation) signal(json("action", "offer", "sdp", sdp));
                });
                schedulePoll(SETUP_POLL_MS);
            }, code -> finish(errorText(code), true));
        });
    }

    /**
     * Answers a ringing call of this room. The full-screen ring and the notification for it are
     * put away first. A call taken elsewhere or ended meanwhile answers 404, 409 or 410.
     */
    void accept(JSONObject item, String caller, boolean paid) {
        if (busy() || closed || owner.isEmpty() || !isIncoming(item, owner, chatId)) return;
        begin(false, str(item, "media"), caller, paid);
        callId = str(item, "id");
        NativeCallAlerts.cancel(activity, chatId);
        // Marks the call handled in the call center, which stops its ringing screen for it.
        NativeCallCenter.declinedElsewhere(callId);
        int session = generation;
        permissions(granted -> {
            if (session != generation) return;
            if (!granted || !permitted.getAsBoolean()) {
                finish(granted ? "" : permissionText(), true);
                return;
            }
            state = ANSWERING;
            showScreen();
            say(t("正在接通…", "正在接通…", "Connecting…"));
            long sent = SystemClock.elapsedRealtime();
            send("POST", path(), json("action", "accept"), result -> {
                JSONObject call = result.optJSONObject("call");
                if (!callId.equals(str(call, "id"))) {
                    finish(errorText(0), true);
                    return;
                }
                if (!takeBilling(call, sent) || !openMedia(result.optJSONArray("iceServers"))) return;
                state = CONNECTING;
                poll();
            }, code -> finish(code == 404 || code == 409 || code == 410
                    ? t("这通来电已结束，或已由其他设备接听。", "這通來電已結束，或已由其他裝置接聽。",
                    "This call ended or was answered on another device.") : errorText(code), true));
        });
    }

    /**
     * Declines a ringing call without touching a call in progress. The room is refreshed either
     * way, since the call may have ended meanwhile.
     */
    void decline(JSONObject item) {
        String id = str(item, "id");
        if (closed || owner.isEmpty() || !valid(id) || !valid(chatId)) return;
        NativeCallAlerts.cancel(activity, chatId);
        NativeCallCenter.declinedElsewhere(id);
        activity.memberRequest(owner, "POST", "/api/chat/" + chatId + "/calls/" + id,
                NativeCallAlerts.declineBody(), result -> {
                    if (closed) return;
                    int code = result.optInt("_httpStatus");
                    if (code >= 400) status.accept(errorText(code));
                    refresh.run();
                }, error -> {
                    if (closed) return;
                    status.accept(errorText(0));
                    refresh.run();
                });
    }

    /**
     * The room is going away: a call in progress is hung up and nothing more is reported.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (state != IDLE) hangUp("", "left");
        finish("", false);
    }

    /**
     * Marks this room's call as the running one and resets every per-call field.
     */
    private void begin(boolean outgoing, String channel, String name, boolean paid) {
        generation += 1;
        running = this;
        state = PREPARING;
        this.outgoing = outgoing;
        this.channel = channel;
        this.paid = paid;
        peerName = name == null ? "" : name;
        callId = "";
        signalSeq = 0;
        remoteSet = offerTaken = answerTaken = false;
        pendingIce.clear();
        billing = null;
        muted = cameraOff = false;
        speakerOn = "video".equals(channel);
        status.accept("");
    }

    /**
     * The microphone is asked through the activity. A video call also needs the camera; when it
     * is not granted yet the system prompt is shown and the call does not start, and the member
     * places it again once allowed.
     */
    private void permissions(Consumer<Boolean> result) {
        if ("video".equals(channel)
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            try {
                activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
            } catch (RuntimeException ignored) {
                // No prompt could be shown; the message below still says what is needed.
            }
            result.accept(false);
            return;
        }
        activity.requestMicrophone(result);
    }

    private String permissionText() {
        return "video".equals(channel)
                ? t("允许麦克风和相机权限后可以视频通话。", "允許麥克風和相機權限後可以視訊通話。",
                "Allow microphone and camera access to make video calls.")
                : t("允许麦克风权限后可以通话。", "允許麥克風權限後可以通話。",
                "Allow microphone access to make calls.");
    }

    /**
     * Builds the peer with the relay servers the server handed out. Renderers exist only for
     * video. Any failure ends the call.
     */
    private boolean openMedia(JSONArray iceServers) {
        boolean video = "video".equals(channel);
        try {
            if (video) {
                localView = new SurfaceViewRenderer(activity);
                remoteView = new SurfaceViewRenderer(activity);
                showScreen();
            }
            int session = generation;
            media = new NativeCallMedia(activity, localView, remoteView, new NativeCallMedia.Events() {
                @Override public void ice(IceCandidate candidate) {
                    if (session != generation) return;
                    JSONObject value = json("sdpMid", candidate.sdpMid == null ? "" : candidate.sdpMid,
                            "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp);
                    signal(json("action", "ice", "candidate", value));
                }

                @Override public void state(PeerConnection.PeerConnectionState value) {
                    if (session == generation) connection(value);
                }

                @Override public void failed() {
                    if (session == generation) hangUp(t("通话连接失败。", "通話連線失敗。",
                            "The call couldn’t connect."), "failed");
                }
            });
            media.open(iceServers, video);
            media.speaker(speakerOn);
            return true;
        } catch (RuntimeException error) {
            hangUp(t("实时通话服务暂不可用。", "即時通話服務暫不可用。",
                    "Live calls are temporarily unavailable."), "failed");
            return false;
        }
    }

    /**
     * Connected asks the server to start the clock (or, back from a drop, just says so); failed
     * ends the call; a dropped connection only says so, since WebRTC may still recover it.
     */
    private void connection(PeerConnection.PeerConnectionState value) {
        if (value == PeerConnection.PeerConnectionState.CONNECTED) confirm();
        else if (value == PeerConnection.PeerConnectionState.FAILED) {
            hangUp(t("连接中断，通话已结束。", "連線中斷，通話已結束。", "The connection was lost."), "failed");
        } else if (value == PeerConnection.PeerConnectionState.DISCONNECTED && state == ACTIVE) {
            say(t("网络不稳定，正在重连…", "網路不穩定，正在重新連線…", "Unstable network, reconnecting…"));
        }
    }

    /**
     * Once the peers reach each other, the server records the connection and answers with the
     * billing that now runs. Only then is video authorized and the countdown started.
     */
    private void confirm() {
        if (state == ACTIVE) {
            say(label(channel));
            return;
        }
        if (state == CONFIRMING) return;
        state = CONFIRMING;
        long sent = SystemClock.elapsedRealtime();
        send("POST", path(), json("action", "connected"), result -> {
            JSONObject call = result.optJSONObject("call");
            if (!callId.equals(str(call, "id")) || !takeBilling(call, sent)) {
                if (state != IDLE) hangUp(t("无法核对通话时长，通话已结束。", "無法核對通話時長，通話已結束。",
                        "The call time couldn’t be verified, so the call ended."), "billing");
                return;
            }
            state = ACTIVE;
            media.authorize(true);
            say(label(channel));
            NativeCallService.start(activity, "video".equals(channel), peerName.isEmpty() ? label(channel) : peerName,
                    label(channel) + " · " + t("通话中", "通話中", "In call"));
            serviceShown = true;
            main.removeCallbacks(tick);
            tick();
        }, code -> hangUp(errorText(code), "failed"));
    }

    /**
     * Reads the call and the other side's new signals. Ended states close the call with their
     * reason; an unanswered outgoing call is ended after RING_LIMIT_MS.
     */
    private void poll() {
        if (state == IDLE || callId.isEmpty() || polling) return;
        if (outgoing && state == RINGING && SystemClock.elapsedRealtime() - dialedAt >= RING_LIMIT_MS) {
            hangUp(t("对方暂未接听。", "對方暫未接聽。", "No answer."), "missed");
            return;
        }
        polling = true;
        long sent = SystemClock.elapsedRealtime();
        send("GET", path() + "?after=" + signalSeq, null, result -> {
            polling = false;
            JSONObject call = result.optJSONObject("call");
            if (!callId.equals(str(call, "id"))) {
                finish(errorText(0), true);
                return;
            }
            String ended = endedText(str(call, "status"));
            if (ended != null) {
                finish(ended, true);
                return;
            }
            // Billing is re-read while the call runs, so a renewal on the server extends it.
            if (state == ACTIVE && !takeBilling(call, sent)) return;
            JSONArray signals = result.optJSONArray("signals");
            for (int i = 0; signals != null && i < signals.length() && state != IDLE; i += 1) {
                JSONObject signal = signals.optJSONObject(i);
                long seq = signal == null ? 0 : signal.optLong("seq");
                if (seq <= signalSeq) continue;
                signalSeq = seq;
                if (!"customer".equals(str(signal, "from"))) take(signal);
            }
            schedulePoll(state == ACTIVE ? ACTIVE_POLL_MS : SETUP_POLL_MS);
        }, code -> {
            polling = false;
            // A vanished call ends here; other failures are retried on the next poll.
            if (code == 404 || code == 410) finish(t("通话已结束。", "通話已結束。", "The call ended."), true);
            else schedulePoll(ACTIVE_POLL_MS);
        });
    }

    private void schedulePoll(long delay) {
        main.removeCallbacks(poll);
        if (state != IDLE) main.postDelayed(poll, delay);
    }

    /**
     * The callee takes the first offer and answers it; the caller takes the first answer.
     * Candidates are added once the remote description is set.
     */
    private void take(JSONObject signal) {
        String type = str(signal, "type");
        int session = generation;
        if ("offer".equals(type) && !outgoing && !offerTaken && media != null) {
            offerTaken = true;
            media.remoteDescription(true, str(signal, "sdp"), () -> {
                if (session != generation) return;
                remoteSet = true;
                flushIce();
                media.describe(false, sdp -> {
                    if (session == generation) signal(json("action", "answer", "sdp", sdp));
                });
            });
        } else if ("answer".equals(type) && outgoing && !answerTaken && media != null) {
            answerTaken = true;
            state = CONNECTING;
            say(t("正在接通…", "正在接通…", "Connecting…"));
            media.remoteDescription(false, str(signal, "sdp"), () -> {
                if (session != generation) return;
                remoteSet = true;
                flushIce();
            });
        } else if ("ice".equals(type)) {
            JSONObject value = signal.optJSONObject("candidate");
            if (value == null || str(value, "candidate").isEmpty()) return;
            IceCandidate candidate = new IceCandidate(str(value, "sdpMid"), value.optInt("sdpMLineIndex"),
                    str(value, "candidate"));
            if (remoteSet && media != null) media.remoteIce(candidate);
            else pendingIce.add(candidate);
        }
    }

    private void flushIce() {
        if (media == null) return;
        for (IceCandidate candidate : pendingIce) media.remoteIce(candidate);
        pendingIce.clear();
    }

    /**
     * Sends one signal; a lost signal is not retried, since a failed setup ends through the peer's
     * own failure or the ring limit.
     */
    private void signal(JSONObject body) {
        if (state == IDLE || callId.isEmpty()) return;
        send("POST", path(), body, result -> {}, code -> {
            if (code == 404 || code == 409 || code == 410) finish(t("通话已结束。", "通話已結束。", "The call ended."), true);
        });
    }

    /**
     * Parses the call's billing against the previous snapshot. A payload the billing rules refuse
     * ends the call.
     */
    private boolean takeBilling(JSONObject call, long sentAt) {
        try {
            billing = NativeCallBilling.parse(call, billing, paid, sentAt, SystemClock.elapsedRealtime(),
                    System.currentTimeMillis());
            return true;
        } catch (IllegalArgumentException refused) {
            hangUp(t("无法核对通话时长，通话已结束。", "無法核對通話時長，通話已結束。",
                    "The call time couldn’t be verified, so the call ended."), "billing");
            return false;
        }
    }

    /**
     * Every second while active: the elapsed time, and for a paid call the time left. At zero the
     * call is hung up.
     */
    private void tick() {
        if (state != ACTIVE || billing == null) return;
        long now = SystemClock.elapsedRealtime();
        long left = billing.remaining(now, System.currentTimeMillis());
        String text = clock(billing.elapsedSeconds(now));
        if (left >= 0) text += " · " + t("剩余 ", "剩餘 ", "Left ") + clock((left + 999) / 1000);
        if (timeLabel != null) timeLabel.setText(text);
        if (left == 0) {
            hangUp(t("本次预约的通话时长已用完。", "本次預約的通話時長已用完。",
                    "The booked call time is used up."), "time_up");
            return;
        }
        main.postDelayed(tick, 1_000L);
    }

    /**
     * Tells the server the call ends (best effort, its answer is not awaited), then ends it here.
     * Before the server knows the call there is nothing to tell.
     */
    private void hangUp(String message, String reason) {
        if (state == IDLE) return;
        if (!callId.isEmpty()) {
            activity.memberRequest(owner, "POST", path(), json("action", "end", "reason", reason),
                    ignored -> {}, ignored -> {});
        }
        finish(message, true);
    }

    /**
     * Ends the call locally: timers, media, screen and notice go, the process is free for another
     * call, and the room hears the message and refreshes unless it was closed.
     */
    private void finish(String message, boolean refreshRoom) {
        generation += 1;
        boolean hadCall = state != IDLE;
        state = IDLE;
        polling = false;
        main.removeCallbacks(poll);
        main.removeCallbacks(tick);
        if (media != null) {
            media.close();
            media = null;
        }
        localView = remoteView = null;
        hideScreen();
        if (serviceShown) {
            serviceShown = false;
            NativeCallService.stop(activity);
        }
        if (running == this) running = null;
        pendingIce.clear();
        billing = null;
        callId = "";
        if (closed) return;
        if (hadCall || !message.isEmpty()) status.accept(message);
        if (hadCall && refreshRoom) refresh.run();
    }

    /**
     * A status that ends the call gives its line; ringing, connecting and active give null.
     */
    private String endedText(String value) {
        switch (value) {
            case "ringing":
            case "connecting":
            case "active":
                return null;
            case "declined":
                return t("对方已拒接。", "對方已拒接。", "The call was declined.");
            case "missed":
                return outgoing ? t("对方暂未接听。", "對方暫未接聽。", "No answer.")
                        : t("未接来电。", "未接來電。", "Missed call.");
            case "failed":
                return t("连接中断，通话已结束。", "連線中斷，通話已結束。", "The connection was lost.");
            default:
                return t("通话已结束。", "通話已結束。", "The call ended.");
        }
    }

    /**
     * The call screen: the partner's video filling it with the own preview in a corner for video
     * calls, or the partner's initial for audio calls, then the name, the state, the time, and the
     * round buttons. Back does nothing; only hanging up or the end of the call removes it.
     */
    private void showScreen() {
        if (screen != null) {
            attachVideo();
            return;
        }
        NativeChatUi ui = new NativeChatUi(activity);
        NativeTheme theme = ui.theme;
        Dialog dialog = new Dialog(activity, theme.light
                ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
                : android.R.style.Theme_Material_NoActionBar_Fullscreen) {
            @Override public void onBackPressed() {}
        };
        dialog.setCancelable(false);
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {theme.background | 0xff000000, theme.panel | 0xff000000}));
        videoLayer = new FrameLayout(activity);
        root.addView(videoLayer, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout column = activity.column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        if (!"video".equals(channel)) {
            LinearLayout.LayoutParams portrait = new LinearLayout.LayoutParams(activity.dp(112), activity.dp(112));
            portrait.topMargin = activity.dp(72);
            column.addView(ui.monogram(peerName, 112), portrait);
        }
        TextView name = ui.serif(peerName.isEmpty() ? t("梧问", "梧問", "Wuven") : peerName, 30, theme.ink);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine();
        name.setAutoSizeTextTypeUniformWithConfiguration(18, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        name.setAccessibilityHeading(true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, activity.dp(42));
        nameParams.setMargins(activity.dp(24), activity.dp("video".equals(channel) ? 48 : 18), activity.dp(24), 0);
        column.addView(name, nameParams);
        stateLabel = activity.label("", 15, theme.muted, false);
        stateLabel.setGravity(Gravity.CENTER);
        stateLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(stateLabel, new LinearLayout.LayoutParams(-1, -2));
        timeLabel = activity.label("", 14, theme.muted, false);
        timeLabel.setGravity(Gravity.CENTER);
        column.addView(timeLabel, new LinearLayout.LayoutParams(-1, -2));
        column.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        int quiet = NativeTheme.alpha(theme.ink, theme.light ? 0.10 : 0.16);
        muteButton = ui.new Round(13, muteLabel(), quiet, theme.ink, 60, 24, this::toggleMute);
        speakerButton = ui.new Round(1, speakerLabel(), quiet, theme.ink, 60, 24, this::toggleSpeaker);
        actions.addView(muteButton.root, new LinearLayout.LayoutParams(0, -2, 1));
        if ("video".equals(channel)) {
            cameraButton = ui.new Round(3, cameraLabel(), quiet, theme.ink, 60, 24, this::toggleCamera);
            actions.addView(cameraButton.root, new LinearLayout.LayoutParams(0, -2, 1));
        }
        actions.addView(speakerButton.root, new LinearLayout.LayoutParams(0, -2, 1));
        NativeChatUi.Round end = ui.new Round(2, t("挂断", "掛斷", "Hang up"), 0xffff3b30, Color.WHITE, 60, 26,
                () -> hangUp(t("通话已结束。", "通話已結束。", "The call ended."), "hangup"));
        actions.addView(end.root, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.setMargins(activity.dp(16), 0, activity.dp(16), activity.dp(48));
        column.addView(actions, actionParams);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(theme.background | 0xff000000));
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        screen = dialog;
        attachVideo();
        try {
            dialog.show();
        } catch (RuntimeException failed) {
            screen = null;
        }
    }

    /**
     * The partner's video fills the layer and the own preview sits in the top corner, once both
     * views exist and are not placed yet.
     */
    private void attachVideo() {
        if (videoLayer == null || remoteView == null || localView == null || remoteView.getParent() != null) return;
        videoLayer.addView(remoteView, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(activity.dp(108), activity.dp(144),
                Gravity.TOP | Gravity.END);
        corner.setMargins(0, activity.dp(24), activity.dp(16), 0);
        videoLayer.addView(localView, corner);
    }

    private void hideScreen() {
        Dialog shown = screen;
        screen = null;
        videoLayer = null;
        stateLabel = timeLabel = null;
        muteButton = cameraButton = speakerButton = null;
        if (shown != null) {
            try { shown.dismiss(); } catch (RuntimeException ignored) {}
        }
    }

    private void say(String text) {
        if (stateLabel != null) stateLabel.setText(text);
    }

    private void toggleMute() {
        if (media == null) return;
        muted = !muted;
        media.mute(muted);
        if (muteButton != null) muteButton.set(13, muteLabel(), roundFill(muted), roundInk(muted));
    }

    private void toggleCamera() {
        if (media == null) return;
        cameraOff = !cameraOff;
        media.cameraOff(cameraOff);
        if (cameraButton != null) cameraButton.set(3, cameraLabel(), roundFill(cameraOff), roundInk(cameraOff));
    }

    /** The button only changes when the route could be applied. */
    private void toggleSpeaker() {
        if (media == null || !media.speaker(!speakerOn)) return;
        speakerOn = !speakerOn;
        if (speakerButton != null) speakerButton.set(1, speakerLabel(), roundFill(speakerOn), roundInk(speakerOn));
    }

    /** A switched-on button is drawn in the ink colour with the background colour for its glyph. */
    private int roundFill(boolean on) {
        NativeTheme theme = activity.theme();
        return on ? theme.ink : NativeTheme.alpha(theme.ink, theme.light ? 0.10 : 0.16);
    }

    private int roundInk(boolean on) {
        NativeTheme theme = activity.theme();
        return on ? theme.background | 0xff000000 : theme.ink;
    }

    private String muteLabel() {
        return muted ? t("取消静音", "取消靜音", "Unmute") : t("静音", "靜音", "Mute");
    }

    private String cameraLabel() {
        return cameraOff ? t("打开摄像头", "開啟鏡頭", "Camera on") : t("关闭摄像头", "關閉鏡頭", "Camera off");
    }

    private String speakerLabel() {
        return speakerOn ? t("听筒", "聽筒", "Earpiece") : t("扬声器", "擴音", "Speaker");
    }

    /**
     * Sends as the room's member. Only a 2xx answer reaches ok; other statuses reach fail, and a
     * transport error fails with 0. Answers for an ended call are dropped.
     */
    private void send(String method, String path, JSONObject body, Consumer<JSONObject> ok, IntConsumer fail) {
        int session = generation;
        activity.memberRequest(owner, method, path, body, result -> {
            if (session != generation) return;
            int code = result.optInt("_httpStatus");
            if (code >= 200 && code < 300) ok.accept(result);
            else fail.accept(code);
        }, error -> {
            if (session == generation) fail.accept(0);
        });
    }

    private String path() {
        return "/api/chat/" + chatId + "/calls/" + callId;
    }

    private String errorText(int code) {
        if (code == 401) return t("请先登录。", "請先登入。", "Please sign in first.");
        if (code == 402) return t("没有可用的通话时长，请刷新会话。", "沒有可用的通話時長，請重新整理對話。",
                "No call time is available. Refresh the conversation.");
        if (code == 403) return t("当前无法通话。", "目前無法通話。", "Calls are unavailable right now.");
        if (code == 409) return t("对方正在通话中，请稍后再试。", "對方正在通話中，請稍後再試。",
                "The other side is busy. Try again later.");
        if (code == 429) return t("操作太频繁，请稍后重试。", "操作太頻繁，請稍後重試。", "Please wait before trying again.");
        if (code == 503) return t("实时通话服务暂不可用。", "即時通話服務暫不可用。", "Live calls are temporarily unavailable.");
        return t("暂时无法连接通话，请重试。", "暫時無法連線通話，請重試。", "The call couldn’t connect. Please try again.");
    }

    /** 75 seconds gives "1:15" and 3725 gives "1:02:05". */
    private static String clock(long seconds) {
        long value = Math.max(0, seconds);
        return value >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60)
                : String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }

    private String t(String simplified, String traditional, String english) {
        return activity.t(simplified, traditional, english);
    }

    private static String str(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) put(object, (String) values[i], values[i + 1]);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
