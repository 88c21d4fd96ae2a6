/*
 * Builds a native messaging hub with two kinds of page. A directory lists the member's
 * conversations and contacts, and a room shows one conversation with its timeline, composer,
 * attachments, voice clips, calls and safety actions. The entry methods check ids and ask the
 * activity for a detail screen whose body hosts one page. Each page first resolves the signed-in
 * member through /api/me, then draws itself and polls on a timer. Every server callback compares a
 * captured generation number, so results arriving after a detach or re-identify are dropped.
 * Drafts, decoded images, the decode thread and the main-thread handler are static and shared by
 * all pages.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeInbox {
    /**
     * Name of the private preferences file holding each member's consent for AI-generated support
     * replies. Entries are keyed by supportAiKey, so each signed-in account has its own switch.
     */
    private static final String SUPPORT_AI_STORE = "wuven.native.support-ai";

    /**
     * Unsent composer text keyed "owner|conversationId". It lives only in memory: Room.reset
     * writes into it, show reads it back, and a successful submit removes the entry. Being static,
     * a draft survives the room being detached and rebuilt within the same process.
     */
    private static final HashMap<String, String> DRAFTS = new HashMap<>();
    /**
     * Decoded image bitmaps keyed by Room.imageKey. The budget is 12 MiB of pixel memory, not an
     * entry count, because sizeOf reports each bitmap's allocation size. For example, a 1000x800
     * bitmap at 4 bytes per pixel costs 3,200,000 bytes, so about three of them fill the cache
     * before the least recently used is evicted.
     */
    private static final android.util.LruCache<String, Bitmap> IMAGES =
            new android.util.LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
            };
    /**
     * One daemon worker decodes downloaded images one at a time off the main thread. Being a
     * daemon, it does not keep the process alive.
     */
    private static final ExecutorService DECODE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wuven-chat-images");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Posts decode results back to the main thread, where the cache is read and the views are
     * changed.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final NativeActivity activity;
    private final NativeChatUi ui;
    /**
     * Three states: null until some /api/chat response carried voiceReady, then TRUE or FALSE.
     * Directory.load and Room.loadMediaCapability both write it, and Room.attachmentAllowed
     * requires it to be TRUE.
     */
    private Boolean mediaReady;

    NativeInbox(NativeActivity activity) {
        this.activity = activity;
        this.ui = new NativeChatUi(activity);
    }

    /**
     * A null id is treated as empty and opens the directory with no pending link. A well-formed id
     * opens a room with no expected owner, booking or call. Any other id only shows the
     * invalid-link text in the body.
     */
    void open(String conversationId) {
        String id = conversationId == null ? "" : conversationId;
        activity.detail(hubTitle(), body -> {
            if (id.isEmpty()) new Directory(body, null, null, null).attach();
            else if (valid(id)) new Room(body, id, "", "", "", false).attach();
            else activity.text(body, t("会话链接无效。", "對話連結無效。", "This conversation link is invalid."));
        });
    }

    /**
     * Link targets are ranked. A valid conversation id wins outright. Otherwise an invite token of
     * 64 to 100 URL-safe characters is kept, the advisor only when there is no invite, and the
     * booking only when the advisor was kept. For example, with a valid token and advisor "a1",
     * both advisor and booking become null and the directory claims the invite after its first
     * load.
     */
    void openLink(String conversationId, String advisorId, String bookingId, String inviteToken) {
        if (valid(conversationId)) {
            open(conversationId);
            return;
        }
        String invite = inviteToken != null && inviteToken.matches("[A-Za-z0-9_-]{64,100}") ? inviteToken : null;
        String advisor = invite == null && valid(advisorId) ? advisorId : null;
        String booking = advisor != null && valid(bookingId) ? bookingId : null;
        activity.detail(hubTitle(), body -> new Directory(body, advisor, booking, invite).attach());
    }

    /**
     * Opens the room with autoAnswer set. Once both the conversation and the call capability have
     * been read, resolveExpected accepts the incoming call whose id matches callId, if calls are
     * allowed at that moment.
     */
    void answer(String conversationId, String callId) {
        if (!valid(conversationId) || !valid(callId)) return;
        activity.detail(hubTitle(), body -> new Room(body, conversationId, "", "", callId, true).attach());
    }

    /**
     * Same as answer, but with autoAnswer off. The call card is opened for the expected call and
     * the member has to press Answer.
     */
    void openCall(String conversationId, String callId) {
        if (!valid(conversationId) || !valid(callId)) return;
        activity.detail(hubTitle(), body -> new Room(body, conversationId, "", "", callId, false).attach());
    }

    /**
     * Passes ownerId as the expected owner. If a different member is signed in when the page
     * identifies, it shows the account-mismatch message instead of the conversation.
     */
    void openBookingRoom(String ownerId, String conversationId, String bookingId) {
        if (ownerId == null || ownerId.isEmpty() || !valid(conversationId) || !valid(bookingId)) return;
        activity.detail(t("达人会话", "達人對話", "Practitioner conversation"), body -> new Room(
                body, conversationId, ownerId, bookingId, "", false
        ).attach());
    }

    /**
     * Opens a room only for a conversation whose customerId equals the current member. It passes
     * that member as the expected owner, so the new page refuses to load if the signed-in account
     * changes in between.
     */
    private void openRoom(String owner, JSONObject conversation) {
        String id = str(conversation, "id");
        String ownerId = owner;
        if (!valid(id) || !ownerId.equals(str(conversation, "customerId"))) return;
        activity.detail(name(conversation), body -> new Room(body, id, ownerId, "", "", false).attach());
    }

    private String t(String zh, String tw, String en) { return activity.t(zh, tw, en); }

    private String hubTitle() { return t("对话空间", "對話空間", "Conversations"); }

    /**
     * The support advisor id gets a fixed title. Any other conversation uses advisorName, or a
     * generic title when that is empty.
     */
    private String name(JSONObject conversation) {
        if ("support".equals(str(conversation, "advisorId"))) return t("梧梧 · 人工接待", "梧梧 · 人工接待", "Wuwu · Support");
        String advisorName = str(conversation, "advisorName");
        return advisorName.isEmpty() ? t("对话", "對話", "Conversation") : advisorName;
    }

    private String tagOf(String advisorId) { return "support".equals(advisorId) ? t("梧梧 · 人工", "梧梧 · 人工", "Wuwu · Staff") : t("达人", "達人", "Expert"); }

    /**
     * Accepts 1 to 120 letters, digits, underscores or hyphens, and returns false for null. Every
     * id that goes into a request path or body passes through here; for example "abc-1" passes,
     * while "a/b" and "" fail.
     */
    private static boolean valid(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,120}"); }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers can compare with
     * equals without null checks. For example, str(null, "id") is "".
     */
    private static String str(JSONObject object, String key) { return object == null || object.isNull(key) ? "" : object.optString(key, ""); }

    /**
     * Takes alternating key and value arguments, with keys at even positions. A JSONException,
     * such as one raised for a non-finite number, is rethrown unchecked so callers building
     * payloads need no try block.
     */
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }

    /**
     * Collects only the object entries of the named array, skipping nulls and non-objects. A
     * missing array or a null source gives an empty list.
     */
    private static List<JSONObject> rows(JSONObject source, String key) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = source == null ? null : source.optJSONArray(key);
        if (array != null) for (int i = 0; i < array.length(); i += 1) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    /**
     * Formats an ISO-8601 instant as a short localized date and time in the device zone. Any parse
     * or format error gives "", so a malformed expiry shows nothing rather than failing.
     */
    private String time(String value) {
        if (value.isEmpty()) return "";
        try {
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                    .withLocale(Locale.forLanguageTag(activity.locale()))
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(value));
        } catch (RuntimeException error) {
            return "";
        }
    }

    /**
     * Returns null for null, empty or unparseable input. Callers treat null as "no time known".
     */
    private static Instant instant(String value) {
        try { return value == null || value.isEmpty() ? null : Instant.parse(value); }
        catch (RuntimeException error) { return null; }
    }

    // Dates and weekdays follow the selected language, while 24/12-hour
    // preferences come from the platform rather than a hard-coded formatter.
    private Locale language() { return Locale.forLanguageTag(activity.locale()); }

    /**
     * Formats with a pattern in the selected language and the device's current default time zone.
     * A new formatter is built on every call.
     */
    private String format(Instant value, String skeleton) {
        SimpleDateFormat formatter = new SimpleDateFormat(skeleton, language());
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(new Date(value.toEpochMilli()));
    }

    /**
     * Builds a skeleton such as "MMMdHm", or "hm" without the date, and lets the platform choose a
     * locale-appropriate pattern for it. The hour style follows the device's 24-hour setting.
     */
    private String clock(Instant value, boolean monthDay) {
        String skeleton = (monthDay ? "MMMd" : "") + (DateFormat.is24HourFormat(activity) ? "Hm" : "hm");
        return format(value, DateFormat.getBestDateTimePattern(language(), skeleton));
    }

    /**
     * Produces the time label on the conversation list. Today gives the clock time and yesterday
     * gives a word. Anything less than seven elapsed days ago gives the weekday name, and older
     * dates give month/day, with the year added when it is not this year. The weekday test counts
     * elapsed 24-hour days, not calendar days, so something from six and a half days ago still
     * shows as a weekday.
     */
    private String listTime(String value) {
        Instant stamp = instant(value);
        if (stamp == null) return "";
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = stamp.atZone(zone).toLocalDate();
        LocalDate today = LocalDate.now(zone);
        if (day.equals(today)) return clock(stamp, false);
        if (day.equals(today.minusDays(1))) return t("昨天", "昨天", "Yesterday");
        if (Duration.between(stamp, Instant.now()).toDays() < 7) return format(stamp, "EEEE");
        return format(stamp, day.getYear() == today.getYear() ? "M/d" : "yyyy/M/d");
    }

    /**
     * Builds the separator label in the message timeline. Today gives the time, yesterday gives
     * the word plus the time, and older messages give month, day and time with no year.
     */
    private String stamp(Instant value) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = value.atZone(zone).toLocalDate();
        LocalDate today = LocalDate.now(zone);
        if (day.equals(today)) return clock(value, false);
        if (day.equals(today.minusDays(1))) return t("昨天 ", "昨天 ", "Yesterday ") + clock(value, false);
        return clock(value, true);
    }

    /**
     * Builds the preview line for a conversation row from lastKind. Media, call and recall kinds
     * become bracketed labels. Any other kind shows the trimmed lastBody, or an opening line when
     * that is blank.
     */
    private String summary(JSONObject conversation) {
        String kind = str(conversation, "lastKind");
        switch (kind) {
            case "recalled": return t("一条消息已撤回", "一則訊息已撤回", "A message was withdrawn");
            case "image": return "[" + t("图片", "圖片", "Image") + "]";
            case "audio": return "[" + t("语音消息", "語音訊息", "Voice message") + "]";
            case "video": return "[" + t("视频", "影片", "Video") + "]";
            case "call": return "[" + t("通话记录", "通話記錄", "Call record") + "]";
            default:
                String body = str(conversation, "lastBody").trim();
                return body.isEmpty() ? t("这段对话，从这里开始。", "這段對話，從這裡開始。", "Your conversation starts here.") : body;
        }
    }

    private String retry() { return t("重试", "重試", "Retry"); }

    private String loading() { return t("正在加载…", "正在載入…", "Loading…"); }

    /**
     * Appends an empty column and returns it. A region can then be cleared and redrawn on its own
     * while keeping its place among its siblings.
     */
    private LinearLayout slot(LinearLayout parent) {
        LinearLayout child = activity.column();
        parent.addView(child);
        return child;
    }

    /**
     * Clears the target and then adds the text unless it is empty. Passing "" is how callers hide
     * a status region.
     */
    private void message(LinearLayout target, String text) {
        target.removeAllViews();
        if (!text.isEmpty()) activity.text(target, text);
    }

    /**
     * Maps an HTTP status to a user message. Status 0, which callers pass for transport errors and
     * malformed responses, falls through to the generic connection message.
     */
    private String errorText(int status) {
        if (status == 404) return t("会话不存在或你无权访问。", "對話不存在或你無權存取。", "This conversation is unavailable.");
        if (status == 402) return t("没有可用的文字咨询，请刷新会话。", "沒有可用的文字諮詢，請重新整理對話。", "No text consultation is available. Refresh the conversation.");
        if (status == 403) return t("当前无法执行此操作。", "目前無法執行此操作。", "This action is currently unavailable.");
        if (status == 422 || status == 400) return t("请检查消息后重试。", "請檢查訊息後重試。", "Check your message and try again.");
        if (status == 429) return t("操作太频繁，请稍后重试。", "操作太頻繁，請稍後重試。", "Please wait before trying again.");
        return t("暂时无法连接，请重试。", "暫時無法連線，請重試。", "Could not connect. Please try again.");
    }

    private String openFailed() { return t("暂时无法开始对话，请稍后重试。", "暫時無法開始對話，請稍後重試。", "This conversation could not start. Please try again later."); }

    /**
     * The width argument takes the LayoutParams constants directly: -1 is MATCH_PARENT and -2 is
     * WRAP_CONTENT, the convention used by the calls throughout the file.
     */
    private LinearLayout.LayoutParams spaced(int width, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(topDp), 0, activity.dp(bottomDp));
        return params;
    }

    private NativeChatUi.Glyph glyph(int kind, int color, boolean filled) {
        return new NativeChatUi.Glyph(activity, kind, color, filled);
    }

    /**
     * An empty owner never counts as consent. A member with no stored entry also counts as off.
     */
    private boolean supportAiAllowed(String owner) {
        return !owner.isEmpty() && activity.getSharedPreferences(SUPPORT_AI_STORE, Context.MODE_PRIVATE)
                .getBoolean(supportAiKey(owner), false);
    }

    /**
     * Writes true but removes the key for false, so a missing entry always means consent is off.
     * apply writes the change in the background.
     */
    private void rememberSupportAi(String owner, boolean enabled) {
        if (owner.isEmpty()) return;
        SharedPreferences.Editor editor = activity.getSharedPreferences(SUPPORT_AI_STORE, Context.MODE_PRIVATE).edit();
        String key = supportAiKey(owner);
        if (enabled) editor.putBoolean(key, true);
        else editor.remove(key);
        editor.apply();
    }

    /**
     * The preferences key is "member." followed by the 64 hex digits of the SHA-256 of the member
     * id, so the raw id never appears as a key. %02x formats each signed byte as unsigned, so byte
     * -1 becomes "ff". If SHA-256 is unavailable, the key falls back to the hex of the string's
     * hashCode.
     */
    private static String supportAiKey(String owner) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(owner.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("member.");
            for (byte value : bytes) key.append(String.format(Locale.ROOT, "%02x", value));
            return key.toString();
        } catch (NoSuchAlgorithmException error) {
            return "member." + Integer.toHexString(owner.hashCode());
        }
    }

    /**
     * Draws the signed-out state: an icon badge and title header, then a card with sign-in and
     * registration actions. identityLost calls it after clearing the body.
     */
    private void guest(LinearLayout body) {
        NativeTheme theme = ui.theme;
        LinearLayout header = activity.panel(body);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(ui.circle(NativeTheme.alpha(theme.accent, 0.10), NativeTheme.alpha(theme.accent, 0.25)));
        badge.addView(glyph(14, theme.accent, false), new FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER));
        header.addView(badge, new LinearLayout.LayoutParams(activity.dp(54), activity.dp(54)));
        TextView title = ui.serif(hubTitle(), 28, theme.ink);
        title.setAccessibilityHeading(true);
        header.addView(title, spaced(-2, 10, 0));
        header.addView(ui.text(t("文字、语音与视频，在这里继续。", "文字、語音與視訊，在這裡繼續。", "Text, voice and video. Continue here."), 14, theme.muted, false), spaced(-1, 10, 0));
        header.addView(ui.text(t("与达人和接待人员交流", "與達人和接待人員交流", "With your expert and reception team"), 12, theme.muted, false), spaced(-1, 10, 2));

        LinearLayout card = activity.panel(body);
        card.addView(ui.serif(t("欢迎回来", "歡迎回來", "Welcome back"), 20, theme.ink), spaced(-2, 2, 0));
        card.addView(ui.text(t("登录后可以在这里继续和老师、接待人员交流。", "登入後可以在這裡繼續和老師、接待人員交流。", "Sign in to continue with your expert and the reception team."), 13, theme.muted, false), spaced(-1, 10, 2));
        activity.action(card, t("登录", "登入", "Sign in"), () -> activity.openHomeSignIn());
        activity.quietAction(card, t("注册", "註冊", "Create account"), activity::openRegistration).setTextColor(theme.accent);
        card.addView(ui.text(t("文字、语音消息、语音和视频通话，在同一个空间继续。", "文字、語音訊息、語音和視訊通話，在同一個空間繼續。", "Text, voice messages, audio and video calls — together in one space."), 11, theme.muted, false), spaced(-1, 4, 2));
    }

    /**
     * Picks a power-of-two sample size. It keeps doubling while the longer edge, halved once more,
     * still reaches maxEdge. For example, 4000x3000 with maxEdge 520 tries 2000 and then 1000,
     * both at least 520, and stops at 500, so it samples by 4 and decodes about 1000x750. Any IO,
     * runtime or out-of-memory failure returns null, which the caller records as a failed image.
     */
    private static Bitmap decode(File file, int maxEdge) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, ignored) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int sample = 1;
                while (Math.max(width, height) / (sample * 2) >= maxEdge) sample *= 2;
                decoder.setTargetSampleSize(sample);
            });
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) { return null; }
    }

    /**
     * Walks up the view parents to the nearest ScrollView, returning null when there is none. Room
     * uses it for scroll restoration and read marking.
     */
    private static ScrollView scrollParent(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Base lifecycle for a page hosted in a detail body. owner is non-empty only between a
     * successful identify and the next detach or identity loss. generation goes up on every
     * identify, detach and identity loss, and each async callback compares the value it captured
     * so a stale result is ignored.
     */
    private abstract class Page implements View.OnAttachStateChangeListener {
        final LinearLayout body;
        /**
         * The member this page was opened for, or "" for a page that accepts whoever is signed in.
         */
        final String expectedOwner;
        String owner = "";
        int generation;

        /**
         * Reschedules itself every interval while the page is active and has an owner. It polls
         * only while the body is shown and its window has focus, but keeps rescheduling, so a
         * hidden page resumes polling within one interval of becoming visible again.
         */
        final Runnable timer = new Runnable() {
            @Override public void run() {
                if (!active() || owner.isEmpty()) return;
                if (body.hasWindowFocus() && body.isShown()) poll();
                body.postDelayed(this, interval());
            }
        };

        Page(LinearLayout body, String owner) {
            this.body = body;
            this.expectedOwner = owner;
        }

        /**
         * Registers the attach listener first, then identifies at once if the body is already
         * attached. Otherwise identification waits for onViewAttachedToWindow, so each attach
         * leads to exactly one identify.
         */
        void attach() {
            body.addOnAttachStateChangeListener(this);
            if (body.isAttachedToWindow()) identify();
        }

        boolean active() {
            return body.isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed();
        }

        @Override public void onViewAttachedToWindow(View view) { identify(); }

        /**
         * Bumps generation so in-flight callbacks are dropped, stops the timer, lets the subclass
         * release its state, and empties the body. A later reattach rebuilds everything through
         * identify.
         */
        @Override public void onViewDetachedFromWindow(View view) {
            generation += 1;
            owner = "";
            body.removeCallbacks(timer);
            reset();
            body.removeAllViews();
        }

        /**
         * Starts a new session, clears state and shows loading, then asks /api/me who is signed
         * in. A 401, or a 200 with no userId, shows the guest layout. A 200 for someone other than
         * a non-empty expectedOwner shows the mismatch message. Any other non-200 shows an error
         * with retry. For example, userId "u1" with expectedOwner "u2" goes to
         * identityLost(false). Only success sets owner, draws the page and starts the timer.
         */
        void identify() {
            int session = ++generation;
            owner = "";
            body.removeCallbacks(timer);
            reset();
            NativeInbox.this.message(body, loading());
            activity.get("/api/me", result -> {
                if (session != generation || !active()) return;
                int status = result.optInt("_httpStatus");
                String current = str(result.optJSONObject("user"), "userId");
                if (status == 401 || status == 200 && current.isEmpty()) { identityLost(true); return; }
                if (status == 200 && !expectedOwner.isEmpty() && !expectedOwner.equals(current)) { identityLost(false); return; }
                if (status != 200) { pageFailure(status); return; }
                owner = current;
                body.removeAllViews();
                show();
                body.postDelayed(timer, interval());
            }, ignored -> { if (session == generation && active()) pageFailure(0); });
        }

        /**
         * Invalidates the session like a detach, without removing the attach listener. With guest
         * true it draws the sign-in layout. Otherwise it explains that another account is needed
         * and offers a button that switches the activity's selected section.
         */
        void identityLost(boolean guest) {
            generation += 1;
            owner = "";
            body.removeCallbacks(timer);
            reset();
            body.removeAllViews();
            if (guest) guest(body);
            else {
                message(body, t("请使用对应的梧问账号登录后查看消息。", "請使用對應的梧問帳戶登入後查看訊息。", "Sign in with the matching Wuven account to view messages."));
                activity.action(body, t("前往我的", "前往我的", "Go to My space"), () -> activity.select(4));
            }
        }

        /**
         * The retry button calls identify, which starts a new generation, so the old failure view
         * and any late callbacks are discarded.
         */
        void pageFailure(int status) {
            NativeInbox.this.message(body, errorText(status));
            activity.action(body, retry(), this::identify);
        }

        /**
         * Sends an authenticated request for the current owner, doing nothing when the page is
         * inactive or has no owner. 401 always ends in the guest layout. A "session_changed" code
         * triggers re-identification or identity loss. A 2xx status goes to success and anything
         * else to failure with that status. A transport error reports status 0.
         */
        void request(String method, String path, JSONObject payload, Consumer<JSONObject> success,
                     Consumer<Integer> failure) {
            if (!active() || owner.isEmpty()) return;
            int session = generation;
            activity.memberRequest(owner, method, path, payload, result -> {
                if (session != generation || !active()) return;
                int status = result.optInt("_httpStatus", 0);
                if (status == 401) { identityLost(true); return; }
                if ("session_changed".equals(str(result, "code"))) {
                    // A directory opened without an expected owner re-identifies
                    // in place and keeps any pending invite or advisor link.
                    if (expectedOwner.isEmpty() && this instanceof Directory) identify();
                    else identityLost(false);
                    return;
                }
                if (status >= 200 && status < 300) success.accept(result);
                else failure.accept(status);
            }, ignored -> { if (session == generation && active()) failure.accept(0); });
        }

        abstract void show();
        abstract void reset();
        abstract void poll();
        /**
         * Default polling period of 6.5 seconds; Room shortens it.
         */
        long interval() { return 6_500; }
    }

    /**
     * Conversation list and contact picker. It loads pages of /api/chat, filters by search, and
     * turns a pending invite or advisor link into a conversation before opening it as a room.
     */
    private final class Directory extends Page {
        /**
         * Keyed by conversation id and kept in server order. Appending an older page with a
         * repeated id replaces the entry instead of duplicating the row.
         */
        final LinkedHashMap<String, JSONObject> conversations = new LinkedHashMap<>();
        final List<JSONObject> consultants = new ArrayList<>();
        LinearLayout tabs, threadsPane, list, contactsPane, status, errorBar;
        EditText searchField;
        /**
         * 0 shows the chats pane, 1 shows the contacts pane.
         */
        int tab;
        /**
         * ready is set after the first usable load. extended is set once an older page has been
         * appended. opening is held while create or claim runs. busy is held while a load or
         * session check is in flight.
         */
        boolean ready, extended, opening, busy;
        /**
         * next is the server's cursor for older conversations, "" when none. directoryContents is
         * a fingerprint of the last applied first-page response, used to skip identical redraws.
         */
        String next = "", directoryContents = "";
        /**
         * applied is the search key of the last response shown, null before any. query is the raw
         * text in the search field.
         */
        String applied = null, query = "";
        /**
         * Debounced server search. It reloads the first page only when the trimmed key differs
         * from the one last applied.
         */
        final Runnable searchLater = () -> {
            if (active() && !owner.isEmpty() && ready && !searchKey().equals(applied)) load("");
        };
        /**
         * Pending deep-link targets. follow consumes them once, after a successful load.
         */
        String advisor, booking, invite;

        Directory(LinearLayout body, String advisor, String booking, String invite) {
            super(body, "");
            this.advisor = advisor;
            this.booking = booking;
            this.invite = invite;
        }

        /**
         * The deep-link fields are left untouched, so a directory that re-identifies after
         * "session_changed" still follows its pending invite or advisor link.
         */
        void reset() {
            conversations.clear();
            consultants.clear();
            ready = false;
            extended = false;
            opening = false;
            busy = false;
            directoryContents = "";
            next = "";
            applied = null;
            body.removeCallbacks(searchLater);
            searchField = null;
        }

        /**
         * Trims and caps the query at 100 characters, matching the input filter. This value is
         * what is sent as q and compared with applied.
         */
        String searchKey() {
            String key = query.trim();
            return key.length() > 100 ? key.substring(0, 100) : key;
        }

        /**
         * The slot order fixes the vertical order of tabs, panes, status and error bar. The saved
         * query is put back into the field before the watcher is attached, so restoring it does
         * not start a search. Each edit then redraws with local filtering at once and schedules
         * the server search 250 ms later.
         */
        void show() {
            tabs = slot(body); threadsPane = slot(body); contactsPane = slot(body);
            status = slot(body); errorBar = slot(body);
            searchField = activity.input(
                    threadsPane,
                    t("搜索会话", "搜尋會話", "Search conversations"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            searchField.setSaveEnabled(false);
            searchField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
            searchField.setText(query);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    query = text.toString();
                    drawThreads();
                    body.removeCallbacks(searchLater);
                    body.postDelayed(searchLater, 250L);
                }
            });
            list = slot(threadsPane);
            drawTabs();
            message(status, loading());
            load("");
        }

        /**
         * Rebuilds the segmented control on every selection and only toggles pane visibility.
         * Switching tabs never reloads data.
         */
        void drawTabs() {
            tabs.removeAllViews();
            LinearLayout control = ui.segments(new String[] {
                    t("对话", "對話", "Chats"), t("联系人", "聯絡人", "Contacts")
            }, tab, selected -> { tab = selected; drawTabs(); });
            ((LinearLayout.LayoutParams) control.getLayoutParams()).setMargins(0, activity.dp(4), 0, activity.dp(8));
            tabs.addView(control);
            threadsPane.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
            contactsPane.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        }

        /**
         * While older pages are shown, only GET /api/chat is sent, and its result is ignored so
         * the extended list is kept. A 403 there ends in the guest layout. Otherwise polling
         * reloads the first page.
         */
        void poll() {
            // Once older pages are loaded the list is kept; only the session is checked.
            if (extended && !busy && !opening) {
                busy = true;
                request("GET", "/api/chat", null, result -> busy = false, code -> {
                    busy = false;
                    if (code == 403) identityLost(true);
                });
                return;
            }
            if (!extended) load("");
        }

        /**
         * Loads one page, for the current search and optional cursor. For example, key "ann" with
         * cursor "c9" requests /api/chat?q=ann&before=c9. If the search changed while the request
         * ran, the result is dropped and the first page is loaded again. It refuses to start while
         * another load, create or claim is running.
         */
        void load(String before) {
            if (busy || opening) return;
            busy = true;
            String key = searchKey();
            StringBuilder path = new StringBuilder("/api/chat");
            if (!key.isEmpty()) path.append("?q=").append(Uri.encode(key));
            if (!before.isEmpty()) path.append(key.isEmpty() ? "?" : "&")
                    .append("before=").append(Uri.encode(before));
            request("GET", path.toString(), null, result -> {
                busy = false;
                if (!key.equals(searchKey())) { load(""); return; }
                // Any directory response carrying voiceReady updates the shared media capability
                // that rooms read later.
                if (result.has("voiceReady")) mediaReady = result.optBoolean("voiceReady");
                if (result.optJSONArray("conversations") == null) { showError(); return; }
                errorBar.removeAllViews();
                // The fingerprint joins both arrays, the reply flag, the cursor and the key. A
                // missing consultants array contributes the text "null", which still compares
                // consistently between polls.
                String contents = result.optJSONArray("conversations").toString()
                        + result.optJSONArray("consultants") + result.optBoolean("canReply")
                        + str(result, "nextCursor") + "|" + key;
                // A first-page poll identical to the last one applied changes nothing, so the list
                // is not rebuilt. That keeps rows and focus stable between polls.
                boolean unchanged = ready && before.isEmpty() && !extended && contents.equals(directoryContents);
                ready = true;
                applied = key;
                if (!unchanged) {
                    directoryContents = contents;
                    if (before.isEmpty()) conversations.clear();
                    // A first-page load clears the map and leaves extended false. An older page
                    // appends and sets extended, which switches poll to session checks only.
                    extended = !before.isEmpty();
                    for (JSONObject item : rows(result, "conversations")) {
                        // Only conversations belonging to the current member and having a usable
                        // id are kept.
                        if (owner.equals(str(item, "customerId")) && valid(str(item, "id"))) conversations.put(str(item, "id"), item);
                    }
                    next = str(result, "nextCursor");
                    // Consultants are replaced on a first-page load, or when an older page
                    // actually includes some. An older page without consultants leaves the contact
                    // list as it was.
                    if (before.isEmpty() || !rows(result, "consultants").isEmpty()) {
                        consultants.clear();
                        consultants.addAll(rows(result, "consultants"));
                    }
                    drawThreads(); drawContacts();
                }
                // The status slot is left alone while a create or claim shows its own progress
                // there. follow then starts any pending link now that the list is ready.
                if (!opening) message(status, "");
                follow();
            }, code -> {
                busy = false;
                if (code == 403) { identityLost(true); return; }
                if (!key.equals(searchKey())) { load(""); return; }
                showError();
            });
        }

        /**
         * Before the first successful load the loading text is removed, so only the error bar
         * remains.
         */
        void showError() {
            if (!ready) message(status, "");
            errorBar.removeAllViews();
            activity.text(errorBar, t("暂时无法同步，请重试。", "暫時無法同步，請重試。", "Could not sync. Please try again."));
            activity.link(errorBar, retry(), () -> { errorBar.removeAllViews(); load(""); });
        }

        /**
         * Case-insensitive substring match on advisor name or last message, lowercased with
         * Locale.ROOT so results do not depend on the device language.
         */
        boolean matches(JSONObject conversation, String key) {
            String probe = key.toLowerCase(Locale.ROOT);
            return str(conversation, "advisorName").toLowerCase(Locale.ROOT).contains(probe)
                    || str(conversation, "lastBody").toLowerCase(Locale.ROOT).contains(probe);
        }

        /**
         * Local filtering applies only while the typed key differs from the one the server last
         * answered. Once the server result arrives it is shown as returned. For example, with
         * "ann" applied and "anna" typed, rows are filtered locally until the debounced load
         * returns. The "more" link appears only for an applied key with a cursor.
         */
        void drawThreads() {
            if (list == null || !ready) return;
            list.removeAllViews();
            String key = searchKey();
            boolean pending = !key.isEmpty() && !key.equals(applied);
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject conversation : conversations.values()) if (!pending || matches(conversation, key)) shown.add(conversation);
            NativeTheme theme = ui.theme;
            // A non-empty query with no rows gets a short no-match panel. With no query, the
            // longer invitation to start a conversation is shown instead.
            if (shown.isEmpty() && !query.trim().isEmpty()) {
                LinearLayout empty = activity.panel(list);
                empty.setGravity(Gravity.CENTER);
                empty.setMinimumHeight(activity.dp(72));
                empty.addView(ui.text(t("没有找到匹配的会话", "沒有找到匹配的會話", "No matching conversations"), 13, theme.muted, false));
            } else if (shown.isEmpty()) {
                LinearLayout empty = activity.panel(list);
                empty.addView(ui.serif(t("留一个可以继续说话的地方。", "留一個可以繼續說話的地方。", "A place to keep the conversation going."), 18, theme.ink), spaced(-1, 4, 0));
                empty.addView(ui.text(t(
                        "选择一位达人，开始文字或语音交流。已有预约会自动关联到对应会话。",
                        "選擇一位達人，開始文字或語音交流。已有預約會自動關聯到對應會話。",
                        "Choose an expert to start with text or a voice message. Your bookings appear in the same conversation."
                ), 13, theme.muted, false), spaced(-1, 8, 4));
            } else {
                for (JSONObject conversation : shown) list.addView(threadRow(conversation));
            }
            if (!next.isEmpty() && key.equals(applied)) {
                LinearLayout.LayoutParams center = (LinearLayout.LayoutParams) activity.link(list, t("更多会话", "更多對話", "More conversations"), () -> load(next)).getLayoutParams();
                center.gravity = Gravity.CENTER_HORIZONTAL;
            }
        }

        /**
         * The content description joins title, preview and unread count for screen readers. The
         * time prefers lastAt and falls back to updatedAt. Taps are ignored while a create or
         * claim is running.
         */
        View threadRow(JSONObject conversation) {
            NativeTheme theme = ui.theme;
            String advisorId = str(conversation, "advisorId");
            String title = NativeInbox.this.name(conversation);
            String subtitle = NativeInbox.this.summary(conversation);
            int unread = conversation.optInt("unread");

            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.TOP);
            row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            row.setBackground(activity.glassClick(14));
            activity.lift(row);
            row.setFocusable(true);
            row.setContentDescription(title + "，" + subtitle
                    + (unread > 0 ? "，" + t("未读", "未讀", "unread") + " " + unread : ""));

            FrameLayout avatarFrame = new FrameLayout(activity);
            avatarFrame.setClipChildren(false);
            avatarFrame.addView(ui.avatar(advisorId, str(conversation, "advisorName"),
                    str(conversation, "image"), 42), new FrameLayout.LayoutParams(-1, -1));
            if (unread > 0) {
                TextView badge = ui.badge(unread);
                badge.setTranslationX(activity.dp(4));
                badge.setTranslationY(-activity.dp(4));
                avatarFrame.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            }
            row.addView(avatarFrame, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));

            LinearLayout texts = activity.column();
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = NativeChatUi.oneLine(ui.text(title, 15, theme.ink, true));
            name.setMaxWidth(activity.dp(170));
            header.addView(name);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
            tagParams.setMarginStart(activity.dp(6));
            header.addView(ui.tag(NativeInbox.this.tagOf(advisorId)), tagParams);
            header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
            timeParams.setMarginStart(activity.dp(6));
            String last = str(conversation, "lastAt");
            header.addView(activity.label(NativeInbox.this.listTime(last.isEmpty() ? str(conversation, "updatedAt") : last),
                    10, theme.muted, false), timeParams);
            texts.addView(header, new LinearLayout.LayoutParams(-1, -2));
            texts.addView(NativeChatUi.oneLine(activity.label(subtitle, 12, theme.muted, false)), spaced(-1, 5, 0));

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(activity.dp(11));
            row.addView(texts, textParams);
            row.setOnClickListener(ignored -> { if (!opening) NativeInbox.this.openRoom(owner, conversation); });
            row.setLayoutParams(spaced(-1, 5, 5));
            return row;
        }

        /**
         * The support entry is always listed first, followed by every other consultant with a
         * valid id. While opening, a loading line is appended under the list.
         */
        void drawContacts() {
            if (contactsPane == null || !ready) return;
            contactsPane.removeAllViews();
            NativeTheme theme = ui.theme;
            contactsPane.addView(activity.label(t("选择达人", "選擇達人", "Choose an expert"), 12, theme.muted, false), spaced(-2, 2, 4));
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject item : consultants) if ("support".equals(str(item, "id"))) all.add(item);
            for (JSONObject item : consultants) if (!"support".equals(str(item, "id")) && valid(str(item, "id"))) all.add(item);
            for (JSONObject item : all) contactsPane.addView(contactRow(item));
            if (opening) activity.text(contactsPane, loading());
        }

        /**
         * An extra chat icon marks advisors who already have a loaded conversation. Tapping always
         * goes through create with no booking, and the server decides whether that returns the
         * existing conversation or a new one. Rows are disabled while opening.
         */
        View contactRow(JSONObject consultant) {
            NativeTheme theme = ui.theme;
            String advisorId = str(consultant, "id");
            String title = "support".equals(advisorId) ? t("梧梧", "梧梧", "Wuwu") : str(consultant, "name");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            row.setBackground(activity.glassClick(14));
            activity.lift(row);
            row.setFocusable(true);
            row.setContentDescription(title + "，" + NativeInbox.this.tagOf(advisorId));

            row.addView(ui.avatar(advisorId, str(consultant, "name"), str(consultant, "image"), 42),
                    new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));

            LinearLayout texts = activity.column();
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = NativeChatUi.oneLine(ui.text(title, 15, theme.ink, true));
            name.setMaxWidth(activity.dp(180));
            header.addView(name);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
            tagParams.setMarginStart(activity.dp(6));
            TextView tag = ui.tag(NativeInbox.this.tagOf(advisorId));
            tag.setTextSize(10);
            header.addView(tag, tagParams);
            texts.addView(header);

            String role = str(consultant, "title").trim();
            if (!role.isEmpty()) {
                texts.addView(NativeChatUi.oneLine(activity.label(role, 12, theme.muted, false)), spaced(-1, 4, 0));
            }
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(activity.dp(12));
            row.addView(texts, textParams);

            boolean hasThread = false;
            for (JSONObject conversation : conversations.values()) {
                if (advisorId.equals(str(conversation, "advisorId"))) { hasThread = true; break; }
            }
            if (hasThread) {
                LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16));
                chatParams.setMarginEnd(activity.dp(8));
                row.addView(glyph(10, theme.muted, false), chatParams);
            }
            row.addView(glyph(9, theme.muted, false),
                    new LinearLayout.LayoutParams(activity.dp(14), activity.dp(14)));
            row.setEnabled(!opening);
            row.setOnClickListener(ignored -> { if (!opening) create(advisorId, ""); });
            row.setLayoutParams(spaced(-1, 5, 5));
            return row;
        }

        /**
         * An invite takes priority over an advisor. All link fields are cleared before the request
         * starts, so the link runs at most once even if later loads call follow again. The booking
         * is only ever forwarded together with its advisor.
         */
        void follow() {
            if (opening) return;
            if (invite != null) {
                String token = invite;
                booking = null;
                advisor = null;
                invite = null;
                claim(token);
            } else if (advisor != null) {
                String target = advisor;
                String bookingId = booking;
                booking = null;
                advisor = null;
                create(target, bookingId == null ? "" : bookingId);
            }
        }

        /**
         * Posts the advisor, plus the booking when it is a valid id. The returned conversation
         * must belong to the current member, name the requested advisor and have a usable id;
         * otherwise the open-failed message is shown. opening disables the contact rows until the
         * request settles.
         */
        void create(String advisorId, String bookingId) {
            if (opening) return;
            opening = true;
            message(status, loading());
            drawContacts();
            boolean hasBooking = valid(bookingId);
            request("POST", "/api/chat", hasBooking
                    ? json("advisorId", advisorId, "bookingId", bookingId)
                    : json("advisorId", advisorId), result -> {
                        opening = false; drawContacts();
                        JSONObject conversation = result.optJSONObject("conversation");
                        if (!owner.equals(str(conversation, "customerId"))
                                || !advisorId.equals(str(conversation, "advisorId"))
                                || !valid(str(conversation, "id"))) {
                            message(status, openFailed());
                            return;
                        }
                        message(status, "");
                        openRoom(owner, conversation);
                    }, code -> { opening = false; drawContacts(); message(status, openFailed()); });
        }

        /**
         * Claims an invite token. The returned conversation must belong to the current member and
         * have a usable id before it is opened as a room.
         */
        void claim(String token) {
            if (opening) return;
            opening = true;
            message(status, loading());
            request("POST", "/api/chat/invites/claim", json("token", token), result -> {
                opening = false;
                JSONObject conversation = result.optJSONObject("conversation");
                if (!owner.equals(str(conversation, "customerId")) || !valid(str(conversation, "id"))) {
                    message(status, openFailed());
                    return;
                }
                message(status, "");
                openRoom(owner, conversation);
            }, code -> { opening = false; message(status, openFailed()); });
        }
    }

    /**
     * One conversation. It polls for newer messages, merges them by sequence, draws the timeline,
     * and runs the composer, attachments, voice clips, calls, read marking and block or report
     * actions. All of its state is cleared by reset and rebuilt by show.
     */
    private final class Room extends Page {
        final String id;
        final String selectedBooking;
        final String expectCall;
        final boolean autoAnswer;
        final String path;
        /**
         * Messages keyed by their positive sequence number. The timeline is drawn in that order,
         * and firstKey and lastKey serve as the before and after cursors.
         */
        final TreeMap<Long, JSONObject> messages = new TreeMap<>();
        final NativeInboxMedia media = new NativeInboxMedia(activity);
        /**
         * Frames of the image messages currently drawn, keyed by message id. drawMessages rebuilds
         * the map so a finished download can fill the right frame.
         */
        final HashMap<String, FrameLayout> imageSlots = new HashMap<>();
        final HashSet<String> imageLoading = new HashSet<>();
        final HashSet<String> imageFailed = new HashSet<>();
        /**
         * peer is the last conversation object fetched, incoming is the matching ringing call or
         * null, and access holds the booking grants returned with the conversation.
         */
        JSONObject peer, incoming, access;
        LinearLayout head, callHead, callStatus, timeline, earlier, supportNote, note, status, controls;
        LinearLayout attachmentDraft, syncStatus;
        /**
         * Fingerprint of the inputs of the last call card drawn. drawCalls skips work when it
         * matches; clearing it forces a redraw.
         */
        String callControlsKey = "";
        Button chooseButton, recordButton, sendButton;
        NativeConsultationCall call;
        CheckBox ai;
        EditText draft;
        PopupMenu popup;
        AlertDialog dialog;
        ViewTreeObserver.OnPreDrawListener afterLayout;
        ViewTreeObserver drawObserver;
        ScrollView scroll;
        String headKey = "";
        /**
         * receivedAt is the elapsed-realtime moment access arrived and is used to age grant
         * seconds. blockRevision counts local block changes. readThrough is the highest sequence
         * known to be read.
         */
        long receivedAt, blockRevision, readThrough;
        int ticks;
        boolean loaded, busy, more, sending, marking, safetyBusy, blocked, checkingCalls;
        /**
         * canReply starts true and only a capability response carrying false turns it off.
         */
        boolean callsOpen, expectResolved, answered, capabilityRead, canReply = true;
        /**
         * State for a send that can be retried. The same text reuses the same request key and
         * booking until the server accepts or definitely rejects it.
         */
        String draftKey, pendingText = "", pendingKey = "", pendingGrant = "";
        Boolean turnReady;
        NativeInboxMedia.Selection selection;
        NativeVoiceRecorder.Clip recording;
        String recordingKey;
        boolean preparingAttachment, ownedRecording;

        Room(
                LinearLayout body,
                String id,
                String initialOwner,
                String selectedBooking,
                String expectCall,
                boolean autoAnswer
        ) {
            super(body, initialOwner);
            this.id = id;
            this.selectedBooking = selectedBooking;
            this.expectCall = expectCall;
            this.autoAnswer = autoAnswer;
            path = "/api/chat/" + id;
            // A room opened for a specific call starts with the call card open.
            callsOpen = !expectCall.isEmpty();
        }

        /**
         * Closes dialogs, the call, playback, an owned recording and any clip, and removes scroll
         * and pre-draw listeners. The draft is saved to DRAFTS before the field is cleared and
         * draftKey reset, because doing it later would lose the text. Blank drafts remove their
         * entry.
         */
        void reset() {
            if (dialog != null) { dialog.dismiss(); dialog = null; }
            if (popup != null) { popup.dismiss(); popup = null; }
            if (call != null) { call.close(); call = null; }
            incoming = null;
            capabilityRead = false;
            checkingCalls = false;
            headKey = "";
            callControlsKey = "";
            media.close();
            if (ownedRecording) activity.voiceRecorder().cancel();
            preparingAttachment = false;
            ownedRecording = false;
            if (recording != null) recording.close();
            recording = null;
            selection = null;
            recordingKey = null;
            clearAfterLayout();
            if (scroll != null) scroll.setOnScrollChangeListener(null);
            scroll = null;
            access = null;
            peer = null;
            blockRevision = 0L;
            readThrough = 0L;
            if (draft != null && draftKey != null) {
                String current = draft.getText().toString();
                if (current.trim().isEmpty()) DRAFTS.remove(draftKey);
                else DRAFTS.put(draftKey, current);
            }
            draftKey = null;
            if (draft != null) draft.setText("");
            pendingGrant = "";
            pendingKey = "";
            pendingText = "";
            messages.clear();
            imageSlots.clear();
            imageLoading.clear();
            imageFailed.clear();
            safetyBusy = false;
            marking = false;
            more = false;
            blocked = false;
            sending = false;
            busy = false;
            loaded = false;
        }

        /**
         * The draft key ties saved text to this member and conversation. The call helper reports
         * status into callStatus, and its refresh callback clears the incoming call and refetches
         * messages and capability.
         */
        void show() {
            draftKey = owner + "|" + id;
            head = slot(body);
            callHead = slot(body);
            callStatus = slot(body);
            call = new NativeConsultationCall(activity, owner, id,
                    this::callPermitted, () -> {
                        if (!active() || owner.isEmpty()) return;
                        incoming = null; drawCalls(); fetch(false); loadMediaCapability();
                    }, callMessage -> message(callStatus, callMessage));
            syncStatus = slot(body);
            earlier = slot(body); supportNote = slot(body); timeline = slot(body); note = slot(body);
            draft = activity.input(body, t("写下想说的话…", "寫下想說的話…", "Write a message…"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Drafts are memory-only and keyed to the signed-in account. Avoid
            // Android's view-state persistence for message content.
            draft.setSaveEnabled(false);
            draft.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5_000) });
            String saved = DRAFTS.get(draftKey);
            if (saved != null) draft.setText(saved);

            // The AI consent box is hidden until the room is known to be the support conversation.
            // Its state is read from and written to per-member preferences, with the owner
            // captured when the page was built.
            ai = new CheckBox(activity);
            ai.setText(t(
                    "允许客服梧梧将本次消息及近期对话交给 AI 服务生成回复",
                    "允許客服梧梧將本次訊息及近期對話交給 AI 服務產生回覆",
                    "Allow Wuwu support to share this message and recent chat with its AI service for a reply"));
            ai.setTextColor(activity.theme().ink); ai.setVisibility(View.GONE); ai.setSaveEnabled(false);
            body.addView(ai);
            String ownerId = owner;
            ai.setChecked(supportAiAllowed(ownerId));
            ai.setOnCheckedChangeListener((ignored, checked) -> {
                rememberSupportAi(ownerId, checked);
                drawSupportNote();
            });

            LinearLayout mediaRow = new LinearLayout(activity);
            body.addView(mediaRow);
            chooseButton = activity.quietAction(mediaRow, t("图片或视频", "圖片或影片", "Photo or video"), this::chooseAttachment);
            recordButton = activity.quietAction(mediaRow, t("录语音", "錄語音", "Record voice"), this::recordVoice);
            chooseButton.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(0, -2, 1);
            recordParams.setMarginStart(activity.dp(6));
            recordButton.setLayoutParams(recordParams);
            attachmentDraft = slot(body);
            sendButton = activity.action(body, t("发送", "傳送", "Send"), this::send);
            status = slot(body); controls = slot(body);
            activity.quietAction(body, t("刷新会话", "重新整理對話", "Refresh conversation"), () -> {
                loadMediaCapability();
                fetch(false);
            });

            // Scrolling re-checks whether the newest message is visible so it can be marked read.
            scroll = scrollParent(body);
            if (scroll != null) scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> markIfVisible());
            updateComposer();

            message(head, loading());
            fetch(false);
            loadMediaCapability();
        }

        /**
         * Only one capability request runs at a time. It refreshes voice, call-relay and reply
         * flags, with a missing canReply counting as allowed. It then picks the incoming call for
         * this conversation, limited to the selected booking when there is one; the expected call
         * id is preferred, otherwise the first match is taken.
         */
        void loadMediaCapability() {
            if (checkingCalls) return;
            checkingCalls = true;
            request("GET", "/api/chat", null, result -> {
                checkingCalls = false;
                capabilityRead = true;
                mediaReady = result.optBoolean("voiceReady");
                turnReady = result.optBoolean("turnReady");
                canReply = !result.has("canReply") || result.optBoolean("canReply");
                incoming = null;
                for (JSONObject item : rows(result, "incoming")) {
                    if (!NativeConsultationCall.isIncoming(item, owner, id)) continue;
                    if (!selectedBooking.isEmpty()
                            && !selectedBooking.equals(str(item.optJSONObject("billing"), "bookingId"))) continue;
                    if (incoming == null || expectCall.equals(str(item, "id"))) incoming = item;
                }
                drawHead();
                updateComposer();
                resolveExpected();
            }, code -> checkingCalls = false);
        }

        /**
         * With a 3-second interval, messages refresh every 3 seconds and capability on every
         * second tick, that is every 6 seconds.
         */
        void poll() {
            fetch(false);
            if ((++ticks & 1) == 0) loadMediaCapability();
        }

        /**
         * Chooses the cursor from the current state. For example, with sequences 10 to 25 loaded,
         * a refresh asks for ?after=25 and an older page asks for ?before=10, while the first load
         * sends no cursor. Older pages are only requested when hasMore said there are some. A
         * safety action in progress also holds fetching back.
         */
        void fetch(boolean previous) {
            if (busy || safetyBusy || previous && (messages.isEmpty() || !more)) return;
            busy = true;
            boolean initial = !loaded;
            // A block change made while this request runs wins over its result.
            long revision = blockRevision;
            String cursor = "";
            if (previous) cursor = "?before=" + messages.firstKey();
            else if (loaded && !messages.isEmpty()) cursor = "?after=" + messages.lastKey();
            request("GET", path + cursor, null, result -> {
                busy = false;
                JSONObject conversation = result.optJSONObject("conversation");
                // A conversation that is not this one, or no longer belongs to the member, or a
                // response without messages is treated as an identity mismatch.
                if (!id.equals(str(conversation, "id")) || !owner.equals(str(conversation, "customerId"))
                        || result.optJSONArray("messages") == null) { identityLost(false); return; }
                String previousAdvisor = str(peer, "advisorId"); boolean previousBlocked = blocked;
                if (syncStatus.getChildCount() != 0) message(syncStatus, "");
                peer = conversation;
                access = result.optJSONObject("access");
                receivedAt = android.os.SystemClock.elapsedRealtime();
                // Blocked status is taken from the response only when no block change happened
                // since the request was sent. A missing flag counts as blocked.
                if (revision == blockRevision) blocked = result.optBoolean("blocked", true);
                readThrough = Math.max(readThrough, peer.optLong("customerRead"));
                loaded = true; drawHead();
                if (initial || !previousAdvisor.equals(str(peer, "advisorId"))) drawSupportNote();
                if (initial || previousBlocked != blocked) drawSafety();
                // Whether to stay at the bottom is decided before merging, while the old content
                // is still laid out.
                boolean atEnd = initial || atBottom();
                int oldHeight = timeline.getHeight(), oldY = scroll == null ? 0 : scroll.getScrollY();
                long latest = messages.isEmpty() ? 0L : messages.lastKey();
                boolean changed = false, notify = false;
                for (JSONObject message : rows(result, "messages")) {
                    boolean added = merge(message);
                    changed |= added;
                    // A chime is due only for messages newer than the previous newest one, on a
                    // refresh after the first load, and only when sent by someone other than the
                    // customer.
                    if (!initial && !previous && latest > 0
                            && message.optLong("seq") > latest
                            && !"customer".equals(str(message, "senderRole"))) notify = true;
                }
                // Recalled ids mark matching local messages, drop their body, and release any
                // media or cached bitmap held for them.
                JSONArray recalls = result.optJSONArray("recalls");
                if (recalls != null) for (int i = 0; i < recalls.length(); i += 1) {
                    String messageId = recalls.optString(i);
                    for (JSONObject message : messages.values()) {
                        if (messageId.equals(str(message, "id")) && str(message, "recalledAt").isEmpty()) {
                            try {
                                message.put("recalledAt", "true");
                                message.remove("body");
                            } catch (JSONException ignored) {}
                            media.recalled(messageId);
                            IMAGES.remove(imageKey(messageId));
                            changed = true;
                        }
                    }
                }
                // hasMore describes older pages only on the first load and on older-page requests.
                // On an after-cursor refresh it means newer pages remain, handled below.
                if (previous || initial) more = result.optBoolean("hasMore");
                if (initial || previous) {
                    earlier.removeAllViews();
                    if (more) ((LinearLayout.LayoutParams) activity.link(earlier, t("更早的消息", "更早的訊息", "Earlier messages"), () -> fetch(true)).getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                }
                if (initial || changed) drawMessages();
                // Chime only for new incoming messages on a visible, focused
                // page; initial and older-page loads stay silent.
                if (notify && body.isShown() && body.hasWindowFocus()) NativeChatUi.chime(activity);
                updateComposer();
                resolveExpected();
                int session = generation;
                int beforeY = oldY; boolean follow = atEnd;
                // After layout, an older page keeps the same message in view by adding the height
                // the timeline grew. For example, scrollY 0 with the timeline growing 800 px
                // scrolls to 800. A first load with a call card to show jumps to the top;
                // otherwise a reader who was at the bottom stays there.
                whenLaidOut(() -> {
                    if (session != generation || !active() || scroll == null) return;
                    if (previous) scroll.scrollTo(0, beforeY + Math.max(0, timeline.getHeight() - oldHeight));
                    else if (initial && (callsOpen || !selectedBooking.isEmpty()) && callHead.getChildCount() > 0) {
                        scroll.scrollTo(0, 0);
                    }
                    else if (follow) scroll.scrollTo(0, body.getHeight());
                    markIfVisible();
                });
                // A refresh that changed something and reports more newer pages fetches again on
                // the next frame, until caught up.
                if (!previous && !initial && result.optBoolean("hasMore") && changed) {
                    // Keep fetching while newer pages remain.
                    body.post(() -> { if (session == generation && active()) fetch(false); });
                }
            }, code -> {
                busy = false;
                // Access loss tears the room down like a detach, without removing the attach
                // listener, and shows the error with retry. Other failures keep the messages and
                // show a sync notice.
                if (code == 404 || code == 403) { generation += 1; reset(); body.removeCallbacks(timer); pageFailure(code); return; }
                if (!loaded) message(head, "");
                message(syncStatus, errorText(code));
            });
        }

        /**
         * Removal is attempted only on a live observer, since calling a dead ViewTreeObserver
         * throws. Both references are cleared either way.
         */
        void clearAfterLayout() {
            if (drawObserver != null && drawObserver.isAlive() && afterLayout != null) {
                drawObserver.removeOnPreDrawListener(afterLayout);
            }
            drawObserver = null;
            afterLayout = null;
        }

        /**
         * Keeps at most one pending action, and a new call replaces the previous one. The listener
         * removes itself before running and returns true so the frame still draws.
         */
        void whenLaidOut(Runnable action) {
            clearAfterLayout();
            drawObserver = body.getViewTreeObserver();
            afterLayout = () -> {
                clearAfterLayout();
                action.run();
                return true;
            };
            drawObserver.addOnPreDrawListener(afterLayout);
            // Requests a draw pass so the pre-draw listener runs.
            body.invalidate();
        }

        /**
         * Rejects a non-positive sequence, a message from another chat or an unusable id. Returns
         * true only when the sequence is new or its JSON text differs, so an identical re-fetched
         * message does not force a redraw.
         */
        boolean merge(JSONObject message) {
            long sequence = message.optLong("seq");
            if (sequence <= 0 || !id.equals(str(message, "chatId")) || !valid(str(message, "id"))) return false;
            JSONObject previous = messages.put(sequence, message);
            // A recalled message drops any local media held for it.
            if (!str(message, "recalledAt").isEmpty()) media.recalled(str(message, "id"));
            return previous == null || !previous.toString().equals(message.toString());
        }

        /**
         * Redraws only when advisor, image, blocked or reply state changes. The call button
         * toggles the card and clears callControlsKey so drawCalls rebuilds it. When blocked or
         * unable to reply, the card is forced closed.
         */
        void drawHead() {
            if (!loaded) return;
            String key = str(peer, "advisorId") + "|" + str(peer, "image") + "|" + blocked + "|" + canReply;
            if (key.equals(headKey)) return;
            headKey = key;
            head.removeAllViews();
            NativeTheme theme = ui.theme;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);

            String advisorId = str(peer, "advisorId");
            row.addView(ui.avatar(advisorId, str(peer, "advisorName"),
                    str(peer, "image"), 42),
                    new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));

            LinearLayout texts = activity.column();
            TextView title = NativeChatUi.oneLine(ui.serif(NativeInbox.this.name(peer), 22, theme.ink));
            title.setAccessibilityHeading(true);
            texts.addView(title);
            texts.addView(ui.tag(NativeInbox.this.tagOf(advisorId)), spaced(-2, 5, 0));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(activity.dp(11));
            row.addView(texts, textParams);

            if (!blocked && canReply) {
                FrameLayout phone = new FrameLayout(activity);
                phone.setBackground(activity.touchable(ui.circle(NativeTheme.alpha(
                        theme.ink, theme.light ? 0.06 : 0.09), theme.hairline()), 22));
                phone.addView(glyph(1, theme.accent, false),
                        new FrameLayout.LayoutParams(activity.dp(21), activity.dp(21), Gravity.CENTER));
                phone.setFocusable(true);
                phone.setContentDescription(t("通话", "通話", "Calls"));
                phone.setOnClickListener(ignored -> {
                    callsOpen = !callsOpen;
                    callControlsKey = "";
                    if (callsOpen) loadMediaCapability();
                    drawCalls();
                });
                row.addView(phone, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
            }
            head.addView(row, spaced(-1, 4, 8));
            if (blocked || !canReply) {
                callsOpen = false;
                callControlsKey = "";
                drawCalls();
            }
        }

        /**
         * Shown only in the support conversation. The wording depends on whether the AI consent
         * box is checked.
         */
        void drawSupportNote() {
            supportNote.removeAllViews();
            if (!support()) return;
            NativeTheme theme = ui.theme;
            TextView note = ui.text(ai != null && ai.isChecked()
                    ? t("梧梧可先回复文字问题；需要人工协助时，消息会留在这里供接待人员查看。",
                    "梧梧可先回覆文字問題；需要人工協助時，訊息會留在這裡供接待人員查看。",
                    "Wuwu can answer text questions first. Support staff can help here as needed.")
                    : t("消息会留在这里供接待人员查看。",
                    "訊息會留在這裡供接待人員查看。",
                    "Support staff can read your messages here."), 11, theme.muted, false);
            note.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
            note.setBackground(ui.shape(NativeTheme.alpha(theme.panel, 0.55), 0, 10));
            supportNote.addView(note, spaced(-1, 2, 6));
        }

        /**
         * 72% of the screen width in pixels; for example, 1080 px gives 778.
         */
        int bubbleWidth() {
            return Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.72f);
        }

        /**
         * Includes owner and conversation so cached bitmaps never cross accounts or conversations.
         */
        String imageKey(String messageId) { return owner + "|" + id + "|" + messageId; }

        /**
         * A time separator comes before the first message, after a gap of more than 300 seconds,
         * or when the local day changes. For example, messages at 10:00 and 10:04 share one stamp,
         * while 10:06 after 10:00 gets its own. The gap is measured from the previous message, not
         * from the last stamp.
         */
        void drawMessages() {
            if (popup != null) { popup.dismiss(); popup = null; }
            timeline.removeAllViews();
            imageSlots.clear();
            if (messages.isEmpty()) {
                activity.text(timeline, t("还没有消息。", "還沒有訊息。", "No messages yet."));
                return;
            }
            NativeTheme theme = ui.theme;
            Instant previous = null;
            boolean first = true;
            for (JSONObject message : messages.values()) {
                Instant current = instant(str(message, "createdAt"));
                if (current != null && (first || previous != null
                        && (Duration.between(previous, current).getSeconds() > 300
                        || !previous.atZone(ZoneId.systemDefault()).toLocalDate()
                                .equals(current.atZone(ZoneId.systemDefault()).toLocalDate())))) {
                    TextView stamp = activity.label(NativeInbox.this.stamp(current), 10, theme.muted, false);
                    stamp.setGravity(Gravity.CENTER);
                    timeline.addView(stamp, spaced(-1, 10, 4));
                }
                timeline.addView(bubble(message));
                first = false;
                previous = current;
            }
        }

        /**
         * A recalled message shows the withdrawn line whatever its kind. Own messages align to the
         * end and use the selected fill. Incoming non-call messages show the sender name
         * underneath. Every item gets the long-press menu.
         */
        View bubble(JSONObject message) {
            NativeTheme theme = ui.theme;
            boolean mine = "customer".equals(str(message, "senderRole"));
            boolean active = str(message, "recalledAt").isEmpty();
            String kind = str(message, "kind");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(mine ? Gravity.END : Gravity.START);

            LinearLayout column = activity.column();
            column.setGravity(mine ? Gravity.END : Gravity.START);
            View item;
            if (!active) {
                TextView recalled = ui.text(mine
                        ? t("你撤回了一条消息", "你撤回了一則訊息", "You withdrew a message")
                        : t("一条消息已撤回", "一則訊息已撤回", "A message was withdrawn"), 12, theme.muted, false);
                recalled.setTypeface(recalled.getTypeface(), android.graphics.Typeface.ITALIC);
                recalled.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                recalled.setBackground(ui.shape(NativeTheme.alpha(theme.panel, 0.50), 0, 14));
                item = recalled;
            } else if ("image".equals(kind)) {
                item = image(message);
            } else if ("audio".equals(kind) || "video".equals(kind)) {
                item = playable(message, kind);
            } else if ("call".equals(kind)) {
                JSONObject call = message.optJSONObject("call");
                LinearLayout callRow = new LinearLayout(activity);
                callRow.setGravity(Gravity.CENTER_VERTICAL);
                callRow.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                callRow.setBackground(ui.shape(NativeTheme.alpha(
                        theme.panel, 0.50), 0, 14));
                callRow.addView(glyph(
                        "video".equals(str(call, "media")) ? 3 : 1,
                        theme.muted, false),
                        new LinearLayout.LayoutParams(activity.dp(14), activity.dp(14)));
                TextView callText = ui.text(callLine(call), 12, theme.muted, false);
                LinearLayout.LayoutParams callTextParams = new LinearLayout.LayoutParams(-2, -2);
                callTextParams.setMarginStart(activity.dp(6));
                callRow.addView(callText, callTextParams);
                callRow.setFocusable(true);
                item = callRow;
            } else {
                TextView text = ui.text(str(message, "body"), 14, mine ? theme.onPrimary : theme.ink, false);
                text.setLineSpacing(activity.dp(3), 1.0f);
                text.setMaxWidth(bubbleWidth());
                text.setPadding(activity.dp(13), activity.dp(9), activity.dp(13), activity.dp(9));
                text.setBackground(ui.shape(mine ? theme.selectedFill() : NativeTheme.alpha(theme.panel, 0.82), mine ? NativeTheme.alpha(theme.accent, 0.25) : theme.hairline(), 16));
                text.setFocusable(true);
                item = text;
            }
            item.setOnLongClickListener(view -> showMenu(view, message, mine));
            column.addView(item, new LinearLayout.LayoutParams(-2, -2));
            String sender = str(message, "senderName");
            if (!mine && !sender.isEmpty() && !"call".equals(kind)) {
                column.addView(activity.label(sender, 9, theme.muted, false), spaced(-2, 3, 0));
            }
            row.addView(column, new LinearLayout.LayoutParams(-2, -2));
            row.setLayoutParams(spaced(-1, 4, 4));
            return row;
        }

        /**
         * Combines call type, status and duration. The duration is shown only when both connected
         * and ended times parse, and negative spans become 0. For example, 3725 seconds gives
         * "1:02:05" and 75 gives "1:15".
         */
        String callLine(JSONObject call) {
            String type = "video".equals(str(call, "media"))
                    ? t("视频通话", "視訊通話", "Video call") : t("语音通话", "語音通話", "Audio call");
            String state;
            switch (str(call, "status")) {
                case "active": state = t("通话中", "通話中", "In call"); break;
                case "declined": state = t("未接通 · 已拒接", "未接通 · 已拒接", "Call declined"); break;
                case "missed": state = t("未接来电", "未接來電", "Missed call"); break;
                case "failed": state = t("连接中断", "連線中斷", "Connection lost"); break;
                case "ringing":
                case "connecting": state = t("正在接通…", "正在接通…", "Connecting…"); break;
                default: state = t("通话已结束", "通話已結束", "Call ended"); break;
            }
            Instant connected = instant(str(call, "connectedAt"));
            Instant ended = instant(str(call, "endedAt"));
            if (connected == null || ended == null) return type + " · " + state;
            long seconds = Math.max(0, Duration.between(connected, ended).getSeconds());
            String duration = seconds >= 3600
                    ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            return type + " · " + state + " · " + duration;
        }

        /**
         * Rounds durationMs to whole seconds with a minimum of one. For example, 400 ms shows
         * "0:01" and 61,500 ms shows "1:02". A missing or zero duration shows no time.
         */
        View playable(JSONObject message, String kind) {
            NativeTheme theme = ui.theme;
            boolean audio = "audio".equals(kind);
            String mediaName = audio ? t("语音消息", "語音訊息", "Voice message")
                    : t("视频消息", "影片訊息", "Video message");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(activity.dp(44));
            row.setPadding(activity.dp(13), 0, activity.dp(13), 0);
            row.setBackground(activity.touchable(ui.shape(NativeTheme.alpha(
                    theme.panel, 0.80), 0, 16), 16));

            row.addView(glyph(audio ? 13 : 3,
                    theme.accent, false), new LinearLayout.LayoutParams(activity.dp(17), activity.dp(17)));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
            nameParams.setMarginStart(activity.dp(8));
            row.addView(activity.label(mediaName, 13, theme.ink, false), nameParams);

            long duration = message.optLong("durationMs");
            String timeText = "";
            if (duration > 0) {
                long seconds = Math.max(1, Math.round(duration / 1_000.0));
                timeText = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
                LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
                timeParams.setMarginStart(activity.dp(8));
                row.addView(activity.label(timeText, 13, theme.muted, false), timeParams);
            }
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                    activity.dp(11), activity.dp(11));
            playParams.setMarginStart(activity.dp(8));
            row.addView(glyph(12, theme.accent, true), playParams);
            row.setFocusable(true);
            row.setContentDescription(timeText.isEmpty() ? mediaName : mediaName + " " + timeText);

            long sequence = message.optLong("seq");
            String messageId = str(message, "id");
            String mime = str(message, "mime");
            int session = generation;
            row.setOnClickListener(ignored -> openMedia(session, sequence, messageId, kind, mime));
            return row;
        }

        /**
         * Re-reads the message at that sequence when tapped, and opens nothing if it was replaced
         * or recalled. The predicate handed to the media helper lets it check again later, and
         * becomes false after recall or detach.
         */
        void openMedia(int session, long sequence, String messageId, String kind, String mime) {
            if (session != generation || !active() || owner.isEmpty()) return;
            JSONObject current = messages.get(sequence);
            if (!messageId.equals(str(current, "id")) || !str(current, "recalledAt").isEmpty()) return;
            media.open(owner, id, messageId, kind, mime, () -> session == generation
                    && active()
                    && str(messages.get(sequence), "recalledAt").isEmpty());
        }

        /**
         * Registers the frame before filling it so a later download can find it. A tap opens the
         * viewer only once a bitmap is cached.
         */
        View image(JSONObject message) {
            String messageId = str(message, "id"), mime = str(message, "mime");
            long sequence = message.optLong("seq");
            FrameLayout frame = new FrameLayout(activity);
            imageSlots.put(messageId, frame);
            int session = generation;
            frame.setOnClickListener(ignored -> {
                if (IMAGES.get(imageKey(messageId)) != null) openMedia(session, sequence, messageId, "image", mime);
            });
            fillImage(frame, messageId, mime);
            return frame;
        }

        /**
         * Three states: a cached bitmap is shown, a failed load shows a reload label, and
         * otherwise a placeholder spinner is drawn and a download started. Reload removes the
         * failure mark and runs the same path again.
         */
        void fillImage(FrameLayout frame, String messageId, String mime) {
            NativeTheme theme = ui.theme;
            frame.removeAllViews();
            Bitmap image = IMAGES.get(imageKey(messageId));
            if (image != null) {
                ImageView view = new ImageView(activity);
                view.setAdjustViewBounds(true);
                view.setMaxWidth(activity.dp(220));
                view.setMaxHeight(activity.dp(260));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(image);
                view.setBackground(ui.shape(NativeTheme.alpha(theme.panel, 0.60), 0, 14));
                view.setClipToOutline(true);
                frame.setFocusable(true);
                frame.setContentDescription(t("图片", "圖片", "Image"));
                frame.addView(view, new FrameLayout.LayoutParams(-2, -2));
                return;
            }
            if (imageFailed.contains(messageId)) {
                TextView retry = activity.label(t("重新加载图片", "重新載入圖片", "Reload image"), 12, theme.accent, false);
                retry.setGravity(Gravity.CENTER_VERTICAL);
                retry.setMinHeight(activity.dp(44));
                retry.setPadding(activity.dp(4), 0, activity.dp(4), 0);
                retry.setBackground(activity.touchable(null, 9));
                retry.setOnClickListener(ignored -> {
                    imageFailed.remove(messageId);
                    fillImage(frame, messageId, mime);
                });
                frame.addView(retry, new FrameLayout.LayoutParams(-2, -2));
                return;
            }
            FrameLayout placeholder = new FrameLayout(activity);
            placeholder.setBackground(ui.shape(NativeTheme.alpha(theme.panel, 0.60), 0, 14));
            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(theme.ink));
            placeholder.addView(progress, new FrameLayout.LayoutParams(
                    activity.dp(22), activity.dp(22), Gravity.CENTER));
            frame.addView(placeholder, new FrameLayout.LayoutParams(activity.dp(150), activity.dp(110)));
            loadImage(messageId, mime);
        }

        /**
         * imageLoading allows one download per message at a time. The file is decoded on the
         * decode thread, then the result is cached and shown on the main thread. The session
         * number travels with it so a detached room ignores it.
         */
        void loadImage(String messageId, String mime) {
            if (!imageLoading.add(messageId)) return;
            int session = generation;
            String key = imageKey(messageId);
            int maxEdge = activity.dp(260);
            media.transfer().download(owner, id, messageId, "image", mime, activity.locale(),
                    downloaded -> DECODE.execute(() -> {
                        Bitmap bitmap = decode(downloaded.file, maxEdge);
                        // The downloaded file is deleted once it has been decoded.
                        downloaded.delete();
                        MAIN.post(() -> {
                            if (bitmap != null) IMAGES.put(key, bitmap);
                            imageShown(session, messageId, mime, bitmap != null);
                        });
                    }), code -> imageShown(session, messageId, mime, false));
        }

        /**
         * Ignores a stale session. A failure is recorded so the frame shows reload, and the frame
         * is refilled only if it is still drawn.
         */
        void imageShown(int session, String messageId, String mime, boolean loaded) {
            if (session != generation || !active()) return;
            imageLoading.remove(messageId);
            if (!loaded) imageFailed.add(messageId);
            FrameLayout frame = imageSlots.get(messageId);
            if (frame != null) fillImage(frame, messageId, mime);
        }

        /**
         * Only the member's own customer messages of text, image, audio or video kind, not already
         * recalled, created under 120 seconds ago and while replies are allowed. For example, one
         * sent 119 seconds ago qualifies and one sent 120 seconds ago does not.
         */
        boolean canRecall(JSONObject message) {
            if (!canReply) return false;
            if (!"customer".equals(str(message, "senderRole"))
                    || !owner.equals(str(message, "senderId"))
                    || !str(message, "recalledAt").isEmpty()) return false;
            String kind = str(message, "kind");
            if (!"text".equals(kind) && !"image".equals(kind)
                    && !"audio".equals(kind) && !"video".equals(kind)) return false;
            Instant created = instant(str(message, "createdAt"));
            return created != null && Duration.between(created, Instant.now()).getSeconds() < 120;
        }

        /**
         * Returns false when there is nothing to offer, so the long press is not consumed. The
         * recall window is checked again when the item is picked, since time passes while the menu
         * is open.
         */
        boolean showMenu(View anchor, JSONObject message, boolean mine) {
            String body = str(message, "body");
            boolean copy = str(message, "recalledAt").isEmpty() && "text".equals(str(message, "kind"))
                    && !body.trim().isEmpty();
            boolean recall = canRecall(message);
            if (!copy && !recall) return false;
            if (popup != null) popup.dismiss();
            popup = new PopupMenu(activity, anchor, mine ? Gravity.END : Gravity.START);
            if (copy) popup.getMenu().add(Menu.NONE, 1, 0, t("复制", "複製", "Copy"));
            if (recall) popup.getMenu().add(Menu.NONE, 2, 1, t("撤回", "撤回", "Withdraw"));
            int session = generation;
            popup.setOnMenuItemClickListener(item -> {
                if (session != generation || !active()) return true;
                if (item.getItemId() == 1) copy(body);
                else if (canRecall(message)) recall(message);
                else message(status, recallLimit());
                return true;
            });
            popup.setOnDismissListener(menu -> { if (popup == menu) popup = null; });
            popup.show();
            return true;
        }

        /**
         * Below API 33 the app shows its own confirmation. From API 33 the system shows a
         * clipboard confirmation itself.
         */
        void copy(String body) {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            if (clipboard == null) return;
            clipboard.setPrimaryClip(ClipData.newPlainText(t("消息", "訊息", "Message"), body));
            if (Build.VERSION.SDK_INT < 33) {
                message(status, t("已复制", "已複製", "Copied"));
            }
        }

        String recallLimit() {
            return t("只能撤回自己 2 分钟内发送的消息。",
                    "只能撤回自己 2 分鐘內傳送的訊息。",
                    "You can only withdraw your own messages within two minutes.");
        }

        /**
         * Updates the local copy only when the server confirms. It stores the server time, or
         * "true" when none was returned, drops the body, and releases media and the cached image
         * before redrawing.
         */
        void recall(JSONObject message) {
            String messageId = str(message, "id");
            request("POST", path + "/recall", json("messageId", messageId), result -> {
                if (!result.optBoolean("recalled")) {
                    message(status, recallLimit());
                    return;
                }
                for (JSONObject item : messages.values()) {
                    if (messageId.equals(str(item, "id"))) {
                        try {
                            item.put("recalledAt", str(result, "recalledAt").isEmpty()
                                    ? "true" : str(result, "recalledAt"));
                            item.remove("body");
                        } catch (JSONException ignored) {}
                    }
                }
                media.recalled(messageId);
                IMAGES.remove(imageKey(messageId));
                message(status, "");
                drawMessages();
            }, code -> message(status, recallLimit()));
        }

        /**
         * False when there is no scroll parent or it is not laid out yet.
         */
        boolean atBottom() { return scroll != null && scroll.getHeight() > 0 && !scroll.canScrollVertically(1); }

        /**
         * Marks read only when the last timeline view is fully visible, its bottom edge not
         * clipped, and the newest sequence is beyond readThrough. Only one PATCH runs at a time,
         * and readThrough only advances when the server answers ok.
         */
        void markIfVisible() {
            if (!active() || !loaded || !body.hasWindowFocus() || marking || messages.isEmpty()) return;
            View last = timeline.getChildAt(timeline.getChildCount() - 1);
            Rect visible = new Rect();
            if (last == null || last.getHeight() <= 0 || !last.getLocalVisibleRect(visible)
                    || visible.bottom < last.getHeight()) return;
            long latest = messages.lastKey(); if (latest <= readThrough) return;
            marking = true;
            request("PATCH", path, json("through", latest), result -> {
                marking = false;
                if (result.optBoolean("ok")) readThrough = Math.max(readThrough, latest);
            }, code -> marking = false);
        }

        boolean support() { return "support".equals(str(peer, "advisorId")); }

        /**
         * Calls are blocked while recording, while picking an attachment, during a safety action,
         * when blocked, or before the conversation loads.
         */
        boolean callPermitted() {
            return active() && loaded && !blocked && !ownedRecording
                    && !preparingAttachment && !safetyBusy;
        }

        /**
         * Keeps grants for the channel that can start, have a valid booking and match the selected
         * booking. Seconds elapsed since the response are subtracted, so for example a grant with
         * 300 seconds is dropped once 300 seconds have passed. A grant set belonging to a
         * different advisor yields nothing.
         */
        List<JSONObject> callGrants(String channel) {
            List<JSONObject> result = new ArrayList<>();
            if (access == null || !str(peer, "advisorId").equals(str(access, "advisorId"))) {
                return result;
            }
            long elapsed = (android.os.SystemClock.elapsedRealtime() - receivedAt) / 1_000L;
            for (JSONObject grant : rows(access, "grants")) {
                String booking = str(grant, "bookingId");
                if (!channel.equals(str(grant, "channel")) || !valid(booking)
                        || !grant.optBoolean("canStart")
                        || !selectedBooking.isEmpty() && !selectedBooking.equals(booking)
                        || grant.optLong("secondsRemaining") <= elapsed) continue;
                result.add(grant);
            }
            return result;
        }

        /**
         * Runs once, after the conversation and the capability have both loaded. It auto-accepts
         * only when the ringing call matches the expected id and the activity and room both allow
         * answering. Otherwise it just opens the call card.
         */
        void resolveExpected() {
            if (expectCall.isEmpty() || expectResolved || !loaded || !capabilityRead || call == null) {
                return;
            }
            expectResolved = true;
            callsOpen = true;
            if (autoAnswer && incoming != null && expectCall.equals(str(incoming, "id"))
                    && activity.canAcceptCall() && callPermitted() && !call.busy()) {
                answered = true;
                callsOpen = false;
                media.close();
                call.accept(incoming, callerName(incoming), !support());
            }
            callControlsKey = "";
            drawCalls();
        }

        String callerName(JSONObject item) {
            String name = str(item, "callerName");
            return name.isEmpty() ? name(peer) : name;
        }

        String availability(boolean paid, List<JSONObject> grants) {
            if (!paid) return t("无需购买", "無需購買", "No purchase required");
            return grants.isEmpty()
                    ? t("暂无可用时长", "暫無可用時長", "No time available")
                    : t("有可用时长", "有可用時長", "Time available");
        }

        /**
         * Computes whether calls can start. This needs permission, an idle call, no ringing call,
         * a ready relay and grants for the current advisor. Paid channels also need a grant of
         * their own. A ringing call forces the card open. The key joins every input so the card is
         * rebuilt only when one of them changes.
         */
        void drawCalls() {
            if (call == null) return;
            boolean permitted = callPermitted();
            boolean ringing = permitted && NativeConsultationCall.isIncoming(incoming, owner, id);
            if (ringing) callsOpen = true;
            boolean expiredExpected = expectResolved && !answered
                    && (!ringing || !expectCall.equals(str(incoming, "id")));
            boolean pricedRead = access != null && loaded
                    && str(peer, "advisorId").equals(str(access, "advisorId"));
            // Without current grant data, support is treated as free and every other advisor as
            // paid.
            boolean required = pricedRead ? access.optBoolean("required", !support()) : !support();
            List<JSONObject> audioGrants = callGrants("audio");
            List<JSONObject> videoGrants = callGrants("video");
            boolean relayReady = Boolean.TRUE.equals(turnReady);
            boolean canStart = permitted && !call.busy() && !ringing
                    && relayReady && pricedRead;
            boolean canAudio = canStart && (!required || !audioGrants.isEmpty());
            boolean canVideo = canStart && (!required || !videoGrants.isEmpty());
            String advisor = pricedRead ? str(access, "advisorId") : "";
            // The services link is offered when a paid advisor is missing grants for at least one
            // channel.
            boolean catalog = pricedRead && required && valid(advisor)
                    && (audioGrants.isEmpty() || videoGrants.isEmpty());
            String key = callsOpen + "|" + (ringing ? str(incoming, "id") : "") + "|" + expiredExpected
                    + "|" + turnReady + "|" + capabilityRead + "|" + pricedRead + "|" + required
                    + "|" + audioGrants.size() + canAudio + "|" + videoGrants.size() + canVideo
                    + "|" + catalog + "|" + blocked + "|" + canReply;
            if (key.equals(callControlsKey)) return;
            callControlsKey = key;
            callHead.removeAllViews();
            if (!callsOpen || !loaded || blocked || !canReply) return;
            NativeTheme theme = ui.theme;
            LinearLayout card = activity.panel(callHead);
            if (ringing) {
                JSONObject item = incoming;
                String caller = callerName(item);
                card.addView(activity.label(t("正在来电", "正在來電", "Incoming call"), 12, theme.muted, true),
                        spaced(-2, 2, 6));
                LinearLayout incomingRow = new LinearLayout(activity);
                incomingRow.setGravity(Gravity.CENTER_VERTICAL);
                incomingRow.addView(glyph("video".equals(str(item, "media"))
                        ? 3 : 1, theme.accent, false),
                        new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
                LinearLayout.LayoutParams incomingText = new LinearLayout.LayoutParams(-2, -2);
                incomingText.setMarginStart(activity.dp(10));
                incomingRow.addView(activity.label(caller + " · " + call.label(str(item, "media")),
                        15, theme.ink, false), incomingText);
                card.addView(incomingRow, spaced(-1, 0, 4));
                LinearLayout row = new LinearLayout(activity);
                card.addView(row);
                Button accept = activity.action(row, t("接听", "接聽", "Answer"), () -> {
                    if (!callPermitted() || incoming == null || !str(item, "id").equals(str(incoming, "id"))) return;
                    answered = true;
                    media.close();
                    call.accept(item, caller, !support());
                });
                Button decline = activity.quietAction(row, t("拒接", "拒接", "Decline"), () -> call.decline(item));
                accept.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(0, -2, 1);
                declineParams.setMarginStart(activity.dp(6));
                decline.setLayoutParams(declineParams);
            } else if (expiredExpected) {
                card.addView(ui.text(t("这通来电已结束，或已由其他设备接听。", "這通來電已結束，或已由其他裝置接聽。", "This call ended or was answered on another device."), 13, theme.muted, false), spaced(-1, 2, 8));
            }

            card.addView(activity.label(t("实时通话", "即時通話", "Live calls"), 12, theme.muted, true), spaced(-2, 4, 4));
            if (!capabilityRead) {
                card.addView(ui.text(t("正在核对通话服务", "正在核對通話服務", "Checking call service"), 13, theme.muted, false), spaced(-1, 2, 4));
            } else if (!relayReady) {
                card.addView(ui.text(t("实时通话服务暂不可用。", "即時通話服務暫不可用。", "Live calls are temporarily unavailable."), 14, theme.ink, false), spaced(-1, 2, 4));
            }
            if (pricedRead) {
                card.addView(callRow("audio", availability(required, audioGrants), canAudio));
                card.addView(callRow("video", availability(required, videoGrants), canVideo));
                if (catalog) activity.link(card, t("查看咨询项目", "查看諮詢方案", "View consultation services"),
                        () -> activity.openLink(Uri.parse("https://app.example/?page=advisors&advisor="
                                + Uri.encode(advisor))));
            } else if (capabilityRead && loaded) {
                card.addView(ui.text(t("暂时无法核对通话资格。", "暫時無法核對通話資格。", "Could not verify call availability."), 13, theme.muted, false), spaced(-1, 2, 4));
            }
        }

        /**
         * A disabled row is dimmed and ignores taps, and the content description joins the channel
         * and availability.
         */
        View callRow(String channel, String state, boolean enabled) {
            NativeTheme theme = ui.theme;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(activity.dp(48));
            row.setPadding(activity.dp(4), 0, activity.dp(4), 0);
            row.setBackground(activity.touchable(null, 10));
            row.addView(glyph("video".equals(channel) ? 3 : 1, theme.accent, false), new LinearLayout.LayoutParams(activity.dp(19), activity.dp(19)));
            LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(0, -2, 1);
            title.setMarginStart(activity.dp(10));
            row.addView(activity.label(call.label(channel), 15, theme.ink, false), title);
            row.addView(activity.label(state, 13, theme.muted, false));
            row.setFocusable(true);
            row.setContentDescription(call.label(channel) + "，" + state);
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1f : 0.55f);
            row.setOnClickListener(ignored -> { if (enabled) chooseCall(channel); });
            return row;
        }

        /**
         * Support calls dial without a booking. For other advisors, no grant triggers a refetch, a
         * single grant goes straight to confirmation, and several open a booking chooser.
         */
        void chooseCall(String channel) {
            if (call == null || call.busy()) return;
            if (support()) {
                media.close();
                call.dial(channel, "", name(peer), false);
                return;
            }
            List<JSONObject> grants = callGrants(channel);
            if (grants.isEmpty()) { fetch(false); return; }
            if (grants.size() == 1) {
                confirmCall(channel, grants.get(0));
                return;
            }
            List<CharSequence> labels = new ArrayList<>();
            for (JSONObject grant : grants) {
                String label = str(grant, "title") + " · " + str(grant, "reference");
                labels.add(label);
            }
            int session = generation;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(t("选择本次通话的预约", "選擇這次通話的預約", "Choose a booking for this call"))
                    .setItems(labels.toArray(new CharSequence[0]), (ignored, which) -> {
                        if (session == generation && callPermitted()) confirmCall(channel, grants.get(which));
                    })
                    .setNegativeButton(t("取消", "取消", "Cancel"), null).show();
        }

        /**
         * After confirmation the grant is looked up again, since it may have expired while the
         * dialog was open. If it is gone, a refetch replaces the dial.
         */
        void confirmCall(String channel, JSONObject grant) {
            String bookingId = str(grant, "bookingId");
            confirm(call.label(channel), str(grant, "title") + " · " + str(grant, "reference")
                            + "\n" + t(
                            "通话连接后按此预约的服务时长计时。",
                            "通話連線後依這筆預約的服務時數計時。",
                            "This booking's service time starts when the call connects."
                    ),
                    () -> {
                        if (call == null || call.busy()) return;
                        for (JSONObject current : callGrants(channel)) {
                            if (bookingId.equals(str(current, "bookingId"))) {
                                media.close();
                                call.dial(channel, bookingId, name(peer), true);
                                return;
                            }
                        }
                        fetch(false);
                    });
        }

        /**
         * Picks the text booking to use. A started grant with time left is returned at once.
         * Otherwise the first grant with neither a start nor an expiry is kept as fallback. For
         * example, an unstarted grant followed by a started one with 50 seconds left returns the
         * started one.
         */
        JSONObject grant() {
            if (access == null || !str(peer, "advisorId").equals(str(access, "advisorId"))) return null;
            long wallElapsed = (android.os.SystemClock.elapsedRealtime() - receivedAt) / 1_000L;
            JSONObject fallback = null;
            for (JSONObject item : rows(access, "grants")) {
                if (!"text".equals(str(item, "channel"))
                        || !valid(str(item, "bookingId"))
                        || !selectedBooking.isEmpty()
                        && !selectedBooking.equals(str(item, "bookingId"))) continue;
                // Prefer the booking whose window is currently usable.
                if (!str(item, "startedAt").isEmpty()
                        && item.optLong("secondsRemaining") > wallElapsed) return item;
                if (fallback == null && str(item, "startedAt").isEmpty()
                        && str(item, "expiresAt").isEmpty()) fallback = item;
            }
            return fallback;
        }

        /**
         * Recomputes the call card, composer, record button, consent box and notice from the
         * current state. Text can be written in support rooms or when a text grant exists.
         */
        void updateComposer() {
            drawCalls();
            JSONObject textGrant = grant();
            boolean canWrite = loaded && !blocked && (support() || textGrant != null);
            draft.setEnabled(canWrite && !sending && !ownedRecording);
            sendButton.setEnabled(canWrite && !sending && !ownedRecording);
            // This local shadows the shared field and holds the full attachment check, which is
            // what the draft actions are enabled by.
            boolean mediaReady = attachmentAllowed();
            chooseButton.setEnabled(mediaReady && !ownedRecording);
            recordButton.setEnabled(ownedRecording || mediaReady && selection == null && recording == null);
            recordButton.setText(ownedRecording
                    ? t("完成录音", "完成錄音", "Finish recording")
                    : t("录语音", "錄語音", "Record voice"));
            ai.setVisibility(loaded && support() && !blocked ? View.VISIBLE : View.GONE);
            ai.setEnabled(!sending);

            String notice = "";
            if (blocked) notice = t("你已屏蔽此会话。", "你已封鎖此對話。", "You have blocked this conversation.");
            else if (loaded && !support()) {
                if (textGrant == null) notice = t("当前没有可用的文字咨询，可继续阅读历史消息。",
                        "目前沒有可用的文字諮詢，可繼續閱讀歷史訊息。",
                        "No text consultation is available. You can still read earlier messages.");
                else if (str(textGrant, "startedAt").isEmpty()) notice = t(
                        "首次发送会开始已预约的文字咨询", "首次傳送會開始已預約的文字諮詢",
                        "The first message starts your booked text consultation") + " · "
                        + str(textGrant, "reference");
                else notice = t("文字咨询有效至", "文字諮詢有效至", "Text consultation until")
                        + " " + time(str(textGrant, "expiresAt"));
            }
            if (canWrite && !attachmentBookingSafe()) {
                notice += "\n" + t(
                        "此会话有多个文字预约。请从消息列表进入会话发送附件。",
                        "此對話有多筆文字預約。請從訊息列表進入對話傳送附件。",
                        "This chat has multiple text bookings. Open it from Messages to send an attachment.");
            }
            message(note, notice.trim());
            showAttachmentDraft(mediaReady);
        }

        /**
         * With a booking selected, more than one text grant with time left makes attachments
         * unsafe, because uploads send no booking id. For example, two grants with 60 and 900
         * seconds remaining return false.
         */
        boolean attachmentBookingSafe() {
            if (selectedBooking.isEmpty() || access == null) return true;
            long elapsed = (android.os.SystemClock.elapsedRealtime() - receivedAt) / 1_000L;
            int usable = 0;
            for (JSONObject item : rows(access, "grants")) {
                if ("text".equals(str(item, "channel"))
                        && item.optLong("secondsRemaining") > elapsed
                        && ++usable > 1) return false;
            }
            return true;
        }

        /**
         * Reads the shared media capability field, not the local in updateComposer.
         */
        boolean attachmentAllowed() {
            return loaded && !blocked && !sending && !preparingAttachment
                    && !safetyBusy
                    && Boolean.TRUE.equals(mediaReady)
                    && (support() || grant() != null) && attachmentBookingSafe();
        }

        /**
         * preparingAttachment disables the buttons and calls until the picker and inspection
         * finish. A cancelled pick just restores the composer. A successful inspection replaces
         * any earlier draft attachment.
         */
        void chooseAttachment() {
            if (!active() || !attachmentAllowed() || ownedRecording) return;
            preparingAttachment = true;
            updateComposer();
            int session = generation;
            activity.chooseMedia(NativeInboxMedia.PICKABLE, uri -> {
                if (session != generation || !active()) return;
                if (uri == null) {
                    preparingAttachment = false;
                    updateComposer();
                    return;
                }
                media.inspect(uri, result -> {
                    if (session != generation || !active()) return;
                    preparingAttachment = false;
                    discardAttachment();
                    selection = result;
                    updateComposer();
                    message(status, "");
                }, code -> {
                    if (session != generation || !active()) return;
                    preparingAttachment = false;
                    updateComposer();
                    message(status, media.problem(code));
                });
            });
        }

        /**
         * The button is a toggle: while recording it finishes the clip. Otherwise it asks for the
         * microphone, re-checks the conditions after the prompt, stops playback, and starts
         * recording. ownedRecording follows the start result. The finished clip gets a fresh
         * idempotency key, and failure reasons map to messages, with an interruption showing none.
         */
        void recordVoice() {
            if (ownedRecording) {
                activity.voiceRecorder().finish();
                return;
            }
            if (!active() || !attachmentAllowed() || selection != null || recording != null) return;
            preparingAttachment = true;
            updateComposer();
            int session = generation;
            activity.requestMicrophone(granted -> {
                if (session != generation || !active()) return;
                preparingAttachment = false;
                if (!granted) {
                    updateComposer();
                    message(status, t(
                            "允许麦克风权限后可以录制语音。",
                            "允許麥克風權限後可錄製語音。",
                            "Allow microphone access to record a voice message."));
                    return;
                }
                if (!attachmentAllowed()) { updateComposer(); return; }
                // Stop any playback before the microphone opens.
                media.close();
                ownedRecording = activity.voiceRecorder().start(clip -> {
                    if (session != generation || !active()) { clip.close(); return; }
                    ownedRecording = false;
                    recording = clip;
                    recordingKey = UUID.randomUUID().toString();
                    updateComposer();
                    message(status, "");
                }, reason -> {
                    if (session != generation || !active()) return;
                    ownedRecording = false;
                    updateComposer();
                    message(status, "too_short".equals(reason)
                            ? t("录音过短，请重新录制。", "錄音過短，請重新錄製。",
                                "The recording is too short. Try again.")
                            : "interrupted".equals(reason) ? ""
                            : t("录音暂不可用。", "錄音暫不可用。",
                                "Recording is unavailable."));
                });
                updateComposer();
            });
        }

        /**
         * Shows recording progress with a cancel action, or the pending clip or file with preview,
         * send and remove actions. Sending is enabled by the full attachment check.
         */
        void showAttachmentDraft(boolean mediaReady) {
            attachmentDraft.removeAllViews();
            if (ownedRecording) {
                activity.text(attachmentDraft, t("正在录音，最长两分钟。",
                        "正在錄音，最長兩分鐘。",
                        "Recording, up to two minutes."));
                activity.quietAction(attachmentDraft,
                        t("取消录音", "取消錄音", "Cancel recording"),
                        () -> activity.voiceRecorder().cancel());
                return;
            }
            if (selection == null && recording == null) return;
            if (recording != null) {
                activity.text(attachmentDraft, t("待发送语音", "待傳送語音", "Voice draft")
                        + " · " + Math.max(1, Math.round(recording.durationMs / 1_000.0)) + "s");
                activity.quietAction(attachmentDraft,
                        t("试听录音", "試聽錄音", "Preview recording"), () -> {
                            NativeVoiceRecorder.Clip active = recording;
                            if (active == null || sending || !active()) return;
                            media.previewRecording(active.file, () -> active() && recording == active);
                        }).setEnabled(!sending);
            } else {
                activity.text(attachmentDraft, t("待发送", "待傳送", "Ready to send")
                        + " · " + selection.name);
            }
            activity.action(attachmentDraft, t("发送附件", "傳送附件", "Send attachment"),
                    this::confirmAttachment).setEnabled(mediaReady);
            activity.quietAction(attachmentDraft, t("移除附件", "移除附件", "Remove attachment"), () -> {
                discardAttachment();
                updateComposer();
            }).setEnabled(!sending && !preparingAttachment);
        }

        /**
         * Playback is stopped before a recorded clip is closed, because the preview may be reading
         * its file.
         */
        void discardAttachment() {
            if (recording != null) {
                media.close();
                recording.close();
            }
            recording = null;
            selection = null;
            recordingKey = null;
        }

        /**
         * An unstarted text booking needs confirmation first, since the upload starts its
         * consultation period.
         */
        void confirmAttachment() {
            if (!active() || !attachmentAllowed() || ownedRecording
                    || selection == null && recording == null) return;
            JSONObject textGrant = grant();
            if (textGrant != null && str(textGrant, "startedAt").isEmpty()) {
                confirm(t("开始文字咨询？", "開始文字諮詢？", "Start your text consultation?"),
                        str(textGrant, "reference") + " · " + str(textGrant, "title")
                                + "\n" + t(
                                "发送附件后，已预约的服务开始计时。",
                                "傳送附件後，已預約的服務開始計時。",
                                "Sending the attachment starts the booked consultation period."
                        ), this::sendAttachment);
                return;
            }
            sendAttachment();
        }

        /**
         * The response must be this member's customer message in this chat, of the uploaded kind,
         * with a usable id and sequence. On success the draft is cleared, while a malformed reply
         * keeps it for another try. 400, 413 and 415 discard the attachment, other failures keep
         * it, and 401 shows the guest layout.
         */
        void sendAttachment() {
            if (!active() || !attachmentAllowed() || ownedRecording
                    || selection == null && recording == null) return;
            int session = generation;
            NativeInboxMedia.Selection choice = selection;
            NativeVoiceRecorder.Clip spoken = recording;
            String type = spoken == null ? choice.kind : "audio";
            sending = true; updateComposer();
            message(status, t("正在上传附件…", "正在上傳附件…", "Uploading attachment…"));
            Consumer<JSONObject> success = result -> {
                if (session != generation || !active()) return;
                sending = false;
                JSONObject item = result.optJSONObject("message");
                boolean valid = owner.equals(str(item, "senderId"))
                        && "customer".equals(str(item, "senderRole"))
                        && id.equals(str(item, "chatId")) && type.equals(str(item, "kind"))
                        && valid(str(item, "id")) && item.optLong("seq") > 0;
                if (valid) {
                    discardAttachment();
                    message(status, t("附件已发送", "附件已傳送", "Attachment sent"));
                    updateComposer();
                    fetch(false);
                } else {
                    // The attachment is kept when the response is malformed.
                    message(status, media.problem(0));
                    updateComposer();
                    fetch(false);
                }
            };
            Consumer<Integer> failure = code -> {
                if (session != generation || !active()) return;
                sending = false;
                if (code == 401) { identityLost(true); return; }
                // Rejected uploads are discarded; other failures keep the
                // attachment for a retry.
                if (code == 400 || code == 413 || code == 415) discardAttachment();
                updateComposer();
                message(status, code == 402 ? errorText(code) : media.problem(code));
                fetch(false);
            };
            if (spoken == null) media.transfer().uploadMedia(owner, id, choice.uri,
                    choice.mime, choice.key, activity.locale(), success, failure);
            else media.transfer().uploadVoice(owner, id, spoken.file, "audio/mp4",
                    spoken.durationMs, recordingKey, activity.locale(), success, failure);
        }

        /**
         * Resending the same text reuses the pending booking and skips confirmation. New text
         * against an unstarted booking asks first. Without a text grant outside support, it
         * refetches instead of sending.
         */
        void send() {
            String text = draft.getText().toString().trim();
            if (!loaded || blocked || sending || ownedRecording || !active()) return;
            if (text.isEmpty()) { draft.setError(t("请输入消息", "請輸入訊息", "Enter a message")); return; }
            JSONObject item = grant();
            if (!support() && item == null) {
                updateComposer();
                fetch(false);
                return;
            }
            boolean retry = text.equals(pendingText) && !pendingKey.isEmpty();
            String bookingId = retry ? pendingGrant : str(item, "bookingId");
            if (!retry && item != null && str(item, "startedAt").isEmpty()) {
                confirm(t("开始文字咨询？", "開始文字諮詢？", "Start your text consultation?"),
                        str(item, "reference") + " · " + str(item, "title") + "\n" + t(
                                "发送后，已预约的服务开始计时。",
                                "傳送後，已預約的服務開始計時。",
                                "Sending starts the booked consultation period."
                        ), () -> submit(text, bookingId));
                return;
            }
            submit(text, bookingId);
        }

        /**
         * Sends only if the draft still holds the same text, so edits made while the confirmation
         * was open cancel the send. The same text keeps its request key, letting the server treat
         * a retry as the same message; new text gets a new key. For example, resending "hi" after
         * a timeout reuses the key.
         */
        void submit(String text, String bookingId) {
            if (sending || !loaded || blocked || !active() || !text.equals(draft.getText().toString().trim())) return;
            if (!text.equals(pendingText) || pendingKey.isEmpty()) {
                pendingKey = UUID.randomUUID().toString();
                pendingText = text; pendingGrant = bookingId;
            }
            JSONObject payload = pendingGrant.isEmpty()
                    ? json("body", text, "requestKey", pendingKey)
                    : json("body", text, "requestKey", pendingKey, "bookingId", pendingGrant);
            sending = true; updateComposer(); message(status, t("正在发送…", "正在傳送…", "Sending…"));
            request("POST", path + "/messages", payload, result -> {
                sending = false;
                JSONObject item = result.optJSONObject("message");
                boolean valid = owner.equals(str(item, "senderId"))
                        && "customer".equals(str(item, "senderRole"))
                        && id.equals(str(item, "chatId")) && valid(str(item, "id"))
                        && item.optLong("seq") > 0;
                if (valid) {
                    pendingGrant = ""; pendingKey = ""; pendingText = ""; draft.setText("");
                    if (draftKey != null) DRAFTS.remove(draftKey);
                    message(status, t("已发送", "已傳送", "Sent"));
                    updateComposer(); fetch(false);
                    // The assistant is asked only in the support room with consent checked, after
                    // the message has been accepted.
                    if (support() && ai.isChecked()) assist(str(item, "id"));
                } else {
                    // The request key and text are kept so a retry reuses them.
                    message(status, errorText(0)); updateComposer();
                }
            }, code -> {
                sending = false;
                // These outcomes clear the pending attempt; other failures keep
                // its request key for a retry.
                if (code == 400 || code == 402 || code == 403 || code == 422) {
                    pendingGrant = ""; pendingText = ""; pendingKey = "";
                }
                updateComposer(); message(status, errorText(code));
                if (code == 402 || code == 403) fetch(false);
            });
        }

        /**
         * Maps the assistant outcome to a status line. "assisted" refreshes messages, "handoff"
         * adds a note, and "nothing" or "superseded" just clear the line. Unknown reasons and
         * failures offer a retry button.
         */
        void assist(String messageId) {
            message(status, t("已发送，梧梧正在回复…", "已傳送，梧梧正在回覆…", "Sent. Wuwu is replying…"));
            request("POST", path + "/assist", json("locale", activity.locale(), "messageId", messageId), result -> {
                String state = str(result, "reason");
                if (result.optBoolean("assisted")) {
                    assistNote(result.optBoolean("handoff")
                            ? t("人工协助请求已记录，接待人员尚未确认接手。你仍可以继续问助手。",
                            "人工協助請求已記錄，接待人員尚未確認接手。你仍可以繼續問助手。",
                            "Your request for human help is recorded. No staff member has confirmed taking over yet. You can keep asking the assistant.")
                            : "");
                    fetch(false); return;
                }
                if ("nothing".equals(state) || "superseded".equals(state)) assistNote("");
                else if ("human".equals(state)) assistNote(t(
                        "接待人员已在此会话回复，助手暂不插话。你的消息已送达。",
                        "接待人員已在此對話回覆，助手暫不插話。你的訊息已送達。",
                        "A staff member has replied in this conversation, so the assistant is giving them space. Your message was delivered."));
                else if ("pending".equals(state)) assistNote(t(
                        "这条消息的助手回复仍在处理中，暂时不需要重复发送。",
                        "這則訊息的助手回覆仍在處理中，暫時不需要重複傳送。",
                        "The assistant reply is still being processed. You do not need to send the message again."));
                else if ("limit".equals(state)) assistNote(t(
                        "今天的助手回复次数已用完。消息已送达，接待人员可在这里查看。",
                        "目前的助手回覆次數已用完。訊息已送達，接待人員可在這裡查看。",
                        "The assistant reply allowance is used up for now. Your message was delivered and is available for staff to read."));
                else if ("off".equals(state)) assistNote(t(
                        "客服助手暂未开放。消息已送达，可供接待人员查看。",
                        "客服助手暫未開放。訊息已送達，可供接待人員查看。",
                        "The support assistant is not available yet. Your message was delivered and is available for staff to read."));
                else assistFailed(messageId);
            }, code -> assistFailed(messageId));
        }

        /**
         * A send in progress owns the status line, so assistant notes wait rather than overwrite
         * it.
         */
        void assistNote(String text) {
            if (!sending) message(status, text);
        }

        void assistFailed(String messageId) {
            if (sending) return;
            message(status, t("客服助手暂未回复，你的消息已送达。",
                    "客服助手暫未回覆，你的訊息已送達。",
                    "The assistant has not replied yet. Your message was delivered."));
            activity.action(status, t(
                    "重试助手回复",
                    "重試助手回覆",
                    "Retry assistant reply"
            ), () -> {
                if (!sending && support() && !blocked && active()) assist(messageId);
            });
        }

        /**
         * Report is always offered. Block is not offered in the support room, and its target state
         * is taken when the button is tapped.
         */
        void drawSafety() {
            controls.removeAllViews();
            activity.quietAction(controls, t("举报会话", "檢舉對話", "Report conversation"), this::report);
            if (!support()) activity.quietAction(controls, blockLabel(), () -> {
                boolean target = !blocked;
                confirm(blockLabel(), name(peer), () -> safety("block", json("blocked", target)));
            });
        }

        String blockLabel() { return blocked ? t("解除屏蔽", "解除封鎖", "Unblock") : t("屏蔽对方", "封鎖對方", "Block contact"); }

        /**
         * The confirm action runs only if the page is still in the session that opened the dialog.
         */
        void confirm(String title, String message, Runnable action) {
            int session = generation;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(t("取消", "取消", "Cancel"), null)
                    .setPositiveButton(t("确认", "確認", "Confirm"), (ignored, value) -> {
                        if (session == generation && active()) action.run();
                    }).show();
        }

        /**
         * labels and reasons are matched by index, so the chosen row sends the reason code at the
         * same position.
         */
        void report() {
            String[] labels = {
                    t("骚扰辱骂", "騷擾辱罵", "Harassment"),
                    t("不当内容", "不當內容", "Inappropriate content"),
                    t("疑似诈骗", "疑似詐騙", "Suspected fraud"),
                    t("其他", "其他", "Other")
            };
            String[] reasons = {"abuse", "inappropriate", "scam", "other"};
            int session = generation;
            dialog = new AlertDialog.Builder(activity).setTitle(t("举报原因", "檢舉原因", "Reason for reporting")).setItems(labels,
                    (ignored, which) -> {
                        if (session == generation && active()) safety("report", json("reason", reasons[which]));
                    }).setNegativeButton(t("取消", "取消", "Cancel"), null).show();
        }

        /**
         * One safety action at a time. A block result bumps blockRevision so an older in-flight
         * fetch cannot overwrite it, then the composer, controls and header are redrawn.
         */
        void safety(String action, JSONObject payload) {
            if (safetyBusy) return;
            safetyBusy = true;
            request("POST", path + "/" + action, payload, result -> {
                safetyBusy = false;
                if ("block".equals(action) && result.has("blocked")) {
                    blockRevision += 1;
                    blocked = result.optBoolean("blocked");
                    updateComposer(); drawSafety(); drawHead();
                } else if (result.optBoolean("reported")) message(status, t("已提交举报。", "已提交檢舉。", "Report submitted."));
                fetch(false);
            }, code -> { safetyBusy = false; message(status, errorText(code)); });
        }

        /**
         * Rooms poll every 3 seconds, faster than the directory.
         */
        @Override long interval() { return 3_000; }
    }
}
