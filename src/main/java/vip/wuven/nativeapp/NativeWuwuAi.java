/*
 * Builds and drives a native page where a person writes a question, sends it to an AI endpoint and
 * reads the structured reply as a letter. The page is made once: a fixed hero, a question panel
 * whose lower half is rebuilt by paintPanel, a waiting card, a results column and a side note. All
 * behaviour goes through shared mutable fields (status, busy, error, result, history and the save
 * and report flags) and then through paint methods that rebuild views from those fields. Network
 * callbacks check the version counters so replies to cancelled or superseded requests are dropped.
 * The catalog and account lookups feed the specialist recommendations and the save flow.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWuwuAi {
    /**
     * Lower bound on the trimmed question length that acceptable() will let through to send().
     */
    private static final int MIN = 8;
    /**
     * Upper bound on question length. The input LengthFilter, seed clipping, fill() clipping and
     * acceptable() all use it; the counter text hard-codes the same 1500.
     */
    private static final int MAX = 1500;

    /**
     * Holds a server reply once parse() has validated it. answer, title and requestId are never
     * null or blank; nextStep and followUp are never null (empty when absent); basisName and
     * basisDetail are either both set or both null.
     */
    private static final class Reply {
        String requestId;
        String answer;
        String title;
        final List<String> insights = new ArrayList<>();
        String basisName;
        String basisDetail;
        String nextStep;
        String followUp;
        /**
         * Each entry is {projectId, advisorId, reason}, kept in server order. matches() later
         * filters them against the catalog.
         */
        final List<String[]> recommendations = new ArrayList<>();
    }

    /**
     * Snapshots a successful exchange so the letter keeps showing what was actually asked and in
     * which mode, even after the input or mode selector changes.
     */
    private static final class Result {
        final Reply reply;
        final String question;
        final String mode;
        final int key;

        Result(Reply reply, String question, String mode, int key) {
            this.reply = reply;
            this.question = question;
            this.mode = mode;
            // key comes from the letters counter, so each letter gets a distinct id that the voice
            // reader uses to tell which letter is being read aloud.
            this.key = key;
        }
    }

    /**
     * Captures the input text, method and scene that a sample or follow-up replaced, so restore()
     * can bring them back. The response mode is not part of it.
     */
    private static final class Draft {
        final String question;
        final String method;
        final String scene;

        Draft(String question, String method, String scene) {
            this.question = question;
            this.method = method;
            this.scene = scene;
        }
    }

    /**
     * Setter passed to disclosure() so one builder can flip the different open flags (scenesOpen,
     * helpOpen, optionsOpen).
     */
    private interface Toggle {
        void set(boolean value);
    }

    /**
     * Server failure codes that failureCode() passes through unchanged. Any other code, or a
     * missing one, is collapsed to "failed", which message() turns into the generic retry text.
     */
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            "ai_declined", "rate_limit", "busy", "unavailable", "invalid_request",
            "provider_auth_unavailable", "provider_balance_unavailable", "provider_busy",
            "account_unavailable", "invalid_origin"));
    /**
     * Error codes for which errorLine() shows no retry link. "invalid" is set only locally by
     * send() and never comes from failureCode(), but it is listed here so the length error also
     * offers no retry.
     */
    private static final Set<String> FINAL = new HashSet<>(Arrays.asList(
            "ai_declined", "invalid", "invalid_request", "unavailable", "rate_limit",
            "account_unavailable", "invalid_origin"));
    /**
     * Order here is the order the options drawer lists the response modes; values are sent as
     * responseMode.
     */
    private static final String[] MODES = {"answer", "organize", "reframe", "deepen"};
    /**
     * Order here is the order the options drawer lists the methods; values are sent as method.
     */
    private static final String[] METHODS = {"auto", "tarot", "eastern", "reflection"};

    private final NativeActivity app;
    private final NativeTheme theme;
    /**
     * Initial question text handed to open(); render() copies it into the input once, and only if
     * no question is present yet.
     */
    private final String seed;

    private LinearLayout body;
    private LinearLayout panel;
    private LinearLayout waiting;
    private LinearLayout results;
    private TextView counter;
    private TextView heroIntro;

    private EditText input;
    private NativeSmartVoice voice;
    private String question = "";
    private String method = "auto";
    private String mode = "answer";
    private String scene = "";
    /**
     * One of "checking", "ready", "ask", "declined", "unavailable" or "error". checkStatus(),
     * again(), send() and finish() set it; canSend() and statusLine() read it.
     */
    private String status = "checking";
    /**
     * Current error code shown by errorLine(), or empty. It holds either a server code from
     * failureCode(), "failed", "invalid" or "unavailable"/"ai_declined" set by send().
     */
    private String error = "";
    /**
     * Id of the account seen on the last successful /api/me lookup; an empty value means no
     * account has been seen yet. A later lookup that returns a different id resets the page.
     */
    private String owner = "";
    /**
     * Ensures the seed is applied only on the first render call.
     */
    private boolean seeded;
    /**
     * Whether the "You asked" section of the letter is expanded. finish() collapses it for each
     * new letter.
     */
    private boolean askedOpen;
    private boolean busy;
    /**
     * Set by cancel() so the panel shows the "you stopped waiting" note; editing, filling, sending
     * and restoring clear it again.
     */
    private boolean cancelled;
    /**
     * True only while setQuestion() writes into the input, so edited() can tell a programmatic
     * change from typing.
     */
    private boolean filling;
    private boolean saving;
    private boolean saved;
    private String saveError;
    private boolean reporting;
    private boolean reported;
    private boolean reportFailed;
    /**
     * Catalog response, loaded once per page object. Until it arrives, hasServices() is false and
     * no recommendations are shown.
     */
    private JSONObject catalog;
    /**
     * Generation counter for AI requests. send() captures ++version, and cancel() and leave() bump
     * it, so any callback carrying an older value returns without effect.
     */
    private int version;
    /**
     * Same idea as version, but for status checks, so only the newest checkStatus() call can
     * update status.
     */
    private int statusVersion;
    /**
     * Source of Result.key; it only grows.
     */
    private int letters;
    private Result result;
    /**
     * Rolling conversation context as {role, content} pairs, capped at six entries (three
     * exchanges) by finish() and sent by request().
     */
    private final List<String[]> history = new ArrayList<>();
    /**
     * Either "filled" or "restored" while the panel shows the matching "not sent yet" note,
     * otherwise null.
     */
    private String fill;
    /**
     * Text displaced by the last fill(). While it is non-null and fill is set, the panel offers a
     * restore link.
     */
    private Draft replaced;
    /**
     * Open flags of the three collapsible sections, kept across panel rebuilds.
     */
    private boolean scenesOpen;
    private boolean helpOpen;
    private boolean optionsOpen;

    /**
     * The theme is read once here, so every view built by this page uses the theme active at
     * construction time.
     */
    private NativeWuwuAi(NativeActivity app, String seed) {
        this.app = app;
        theme = app.theme();
        this.seed = seed == null ? "" : seed;
    }

    /**
     * Creates a fresh page object for each open. The hash argument becomes the seed question;
     * detail() is given render as the callback that fills the page body.
     */
    static void open(NativeActivity app, String hash) {
        NativeWuwuAi page = new NativeWuwuAi(app, hash);
        app.detail(app.t("心境探寻", "心境探尋", "Mind exploration"), "tearoom", page::render);
    }

    private String t(String hans, String hant, String en) {
        return app.t(hans, hant, en);
    }

    private int dp(int value) {
        return app.dp(value);
    }

    private static String trimmed(String value) {
        if (value == null) {
            return "";
        }
        int start = 0;
        int end = value.length();
        while (start < end && blank(value.charAt(start))) {
            start++;
        }
        while (end > start && blank(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }

    private static boolean blank(char value) {
        return Character.isWhitespace(value)
                || Character.isSpaceChar(value)
                || value == '\uFEFF';
    }

    /**
     * Measures the trimmed length, so padding spaces do not count. Seven letters plus spaces
     * fails; 8 to 1500 passes.
     */
    private static boolean acceptable(String value) {
        int length = trimmed(value).length();
        return length >= MIN && length <= MAX;
    }

    private static String clip(String value, int length) {
        return NativePetCopy.limit(value, length);
    }

    /**
     * "ask" counts as sendable because send() turns that state into a consent prompt rather than a
     * request. Both an in-flight reply and an in-flight save block sending.
     */
    private boolean canSend() {
        return ("ready".equals(status) || "ask".equals(status)) && !busy && !saving;
    }

    /**
     * Unknown values, including "answer", fall through to the default label, so a missing mode
     * still shows a label.
     */
    private String modeName(String value) {
        switch (value) {
            case "organize":
                return t("帮我整理", "幫我整理", "Help me organize");
            case "reframe":
                return t("换个角度", "換個角度", "Try another angle");
            case "deepen":
                return t("深入看看", "深入看看", "Explore more deeply");
            default:
                return t("先给我答案", "先給我答案", "Give me an answer");
        }
    }

    private String modeNote(String value) {
        switch (value) {
            case "organize":
                return t("分清事实、理解与真正的困惑", "分清事實、理解與真正的困惑",
                        "Separate the facts, interpretations and main questions");
            case "reframe":
                return t("看看另一种有依据的理解", "看看另一種有依據的理解",
                        "A different perspective grounded in what you shared");
            case "deepen":
                return t("围绕一个值得探寻的方向慢慢聊", "圍繞一個值得探尋的方向慢慢聊",
                        "Follow one worthwhile thread at your own pace");
            default:
                return t("先说目前的判断、理由与未知", "先說目前的判斷、理由與未知",
                        "A provisional view, its reasons and what is still unknown");
        }
    }

    private String methodName(String value) {
        switch (value) {
            case "tarot":
                return t("牌卡初探", "牌卡初探", "A first look with cards");
            case "eastern":
                return t("东方问事", "東方問事", "Eastern perspectives");
            case "reflection":
                return t("心事梳理", "心事梳理", "Untangle a thought");
            default:
                return t("交给梧梧", "交給梧梧", "Let Wuwu choose");
        }
    }

    private String methodNote(String value) {
        switch (value) {
            case "tarot":
                return t("借象征看见新的角度", "借象徵看見新的角度",
                        "A symbolic way to explore another angle");
            case "eastern":
                return t("借传统视角整理当下", "借傳統視角整理當下",
                        "Reflect through a traditional lens");
            case "reflection":
                return t("分清事实、感受与需要", "分清事實、感受與需要",
                        "Separate facts, feelings, and needs");
            default:
                return t("按问题选择一个起点", "依問題選擇一個起點",
                        "A starting point that fits your question");
        }
    }

    private String[][] scenes() {
        return new String[][]{
                {"relationship", t("感情与关系", "感情與關係", "Love & relationships"),
                        t("我们最近的相处让我有些不安，我想分清自己的感受和真正需要沟通的事。",
                                "我們最近的相處讓我有些不安，我想分清自己的感受和真正需要溝通的事。",
                                "I have been feeling unsettled about a relationship. I want to understand my feelings and what we might need to talk about.")},
                {"work", t("工作与事业", "工作與職涯", "Work & direction"),
                        t("最近工作让我越来越疲惫，我想看清压力来自哪里，以及能先做什么调整。",
                                "最近工作讓我越來越疲憊，我想看清壓力來自哪裡，以及能先做什麼調整。",
                                "Work has been leaving me drained. I want to understand where the pressure comes from and what I could change first.")},
                {"choice", t("两难与选择", "兩難與選擇", "A difficult choice"),
                        t("我正在两个选择之间犹豫，想看清自己最在意什么，以及还缺少哪些信息。",
                                "我正在兩個選擇之間猶豫，想看清自己最在意什麼，以及還缺少哪些資訊。",
                                "I am torn between two options. I want to understand what matters most to me and what information I still need.")},
                {"self", t("自我与成长", "自我與成長", "Self & growth"),
                        t("我总是在类似的事情上反复纠结，想更了解自己的需要与可以尝试的小改变。",
                                "我總是在類似的事情上反覆糾結，想更了解自己的需要與可以嘗試的小改變。",
                                "I keep getting caught in similar patterns. I want to understand what I need and one small change I could try.")},
                {"timing", t("时机与行动", "時機與行動", "Timing & action"),
                        t("有件事我一直想开始又迟迟没行动，想看清顾虑和现在可以确认的下一步。",
                                "有件事我一直想開始卻遲遲沒行動，想看清顧慮和現在可以確認的下一步。",
                                "I keep putting off something I want to begin. I want to understand my hesitation and a next step I can check now.")},
                {"family", t("家庭与相处", "家庭與相處", "Family & boundaries"),
                        t("和家人的相处让我有些为难，我想兼顾彼此的感受，也守住自己的边界。",
                                "和家人的相處讓我有些為難，我想兼顧彼此的感受，也守住自己的界線。",
                                "A family situation feels difficult. I want to consider everyone’s feelings while also keeping my own boundaries.")}
        };
    }

    /**
     * Maps an error code to localized text. "unavailable" reads differently depending on status,
     * so after a consent refusal it shows the declined wording; any code without a case, such as
     * "failed", gets the generic retry text.
     */
    private String message(String code) {
        switch (code) {
            case "invalid":
            case "invalid_request":
                return t("请写下 8–1500 字的问题，让梧梧更清楚地理解你。",
                        "請寫下 8–1500 字的問題，讓梧梧更清楚地理解你。",
                        "Write a question of 8–1,500 characters so Wuwu has a little context.");
            case "ai_declined":
                return declinedText();
            case "busy":
                return t("这封回信仍在处理中，请稍后重试。",
                        "這封回信仍在處理中，請稍後重試。",
                        "This reply is still being prepared. Please try again shortly.");
            case "provider_busy":
                return t("在线服务现在有些忙。问题已保留，请稍后重试。",
                        "線上服務現在有些忙。問題已保留，請稍後重試。",
                        "The online service is busy. Your question is still here. Please try again shortly.");
            case "provider_auth_unavailable":
                return t("在线连接暂时不可用。问题已保留，可以稍后重试，或先自己探索。",
                        "線上連線暫時無法使用。問題已保留，可以稍後重試，或先自己探索。",
                        "The online connection is temporarily unavailable. Your question is still here. Try again later, or explore on your own.");
            case "provider_balance_unavailable":
                return t("平台的在线探索额度暂时不可用。问题已保留，可以先自己探索。",
                        "平台的線上探索額度暫時無法使用。問題已保留，可以先自己探索。",
                        "The platform’s online reading allowance is temporarily unavailable. Your question is still here, and you can keep exploring on your own.");
            case "account_unavailable":
                return t("这个账号暂时无法使用在线解读，请联系平台。",
                        "這個帳號暫時無法使用線上解讀，請聯絡平台。",
                        "This account cannot use online readings at the moment. Please contact the platform.");
            case "invalid_origin":
                return t("请从梧问页面重新打开这次探索。",
                        "請從梧問頁面重新開啟這次探索。",
                        "Please reopen this exploration from a Wuven page.");
            case "rate_limit":
                return t("今天的在线探索次数已用完，明天再来。你仍然可以先自己探索。",
                        "今天的線上探索次數已用完，明天再來。你仍然可以先自己探索。",
                        "Today’s online readings have been used up. Come back tomorrow, or keep exploring on your own.");
            case "unavailable":
                return "declined".equals(status) ? declinedText() : unavailableText();
            default:
                return t("这次回信暂时没有送达。问题已保留，请稍后重试。",
                        "這次回信暫時沒有送達。問題已保留，請稍後重試。",
                        "This reply did not arrive. Your question is still here. Please try again shortly.");
        }
    }

    private String declinedText() {
        return t("AI 功能已关闭。你的选择保存在这台设备上，可以重新选择是否使用 AI。",
                "AI 功能已關閉。你的選擇保存在這台裝置上，可以重新選擇是否使用 AI。",
                "AI is turned off. Your choice is kept on this device, and you can choose again whether to use AI.");
    }

    private String unavailableText() {
        return t("梧梧暂时还没准备好。你仍然可以先自己探索，稍后再来。",
                "梧梧暫時還沒準備好。你仍然可以先自己探索，稍後再來。",
                "Wuwu is not quite ready yet. You can explore on your own and come back later.");
    }

    /**
     * Builds the POST body. locale is coerced to one of the three supported tags (anything else
     * becomes zh-CN), while language carries the raw app locale clipped to 80 chars. The question
     * itself is the separate question field; history holds only earlier exchanges.
     */
    private JSONObject request(String text) throws JSONException {
        String locale = app.locale();
        if (!"zh-CN".equals(locale) && !"zh-TW".equals(locale) && !"en".equals(locale)) {
            locale = "zh-CN";
        }
        JSONObject payload = new JSONObject()
                .put("locale", locale)
                .put("language", clip(app.locale(), 80))
                .put("question", text)
                .put("method", method)
                .put("responseMode", mode)
                .put("tz", ZoneId.systemDefault().getId());
        // Sends at most the last six history entries, each clipped to 2000 chars. With eight
        // stored entries the loop would start at index 2; finish() already keeps the list at six,
        // and the Math.max still bounds it.
        if (!history.isEmpty()) {
            JSONArray messages = new JSONArray();
            for (int i = Math.max(0, history.size() - 6); i < history.size(); i++) {
                messages.put(new JSONObject()
                        .put("role", history.get(i)[0])
                        .put("content", clip(history.get(i)[1], 2000)));
            }
            payload.put("history", messages);
        }
        return payload;
    }

    /**
     * Returns the raw, untrimmed string only when the key holds a string with non-blank content;
     * numbers, blanks, null and missing keys all give null.
     */
    private static String filled(JSONObject response, String key) {
        Object value = response.opt(key);
        return value instanceof String && !trimmed((String) value).isEmpty()
                ? (String) value : null;
    }

    /**
     * Validates the whole reply and returns null on any structural problem, which send() reports
     * as "failed". Replies whose source is not exactly "ai" are rejected outright, so other
     * response kinds never render as a letter.
     */
    private static Reply parse(JSONObject response) {
        if (!"ai".equals(response.opt("source"))) {
            return null;
        }
        Reply reply = new Reply();
        reply.requestId = filled(response, "requestId");
        reply.answer = filled(response, "answer");
        reply.title = filled(response, "title");
        if (reply.requestId == null || reply.answer == null || reply.title == null) {
            return null;
        }
        // isNull() is true for both a missing key and JSON null, so these two fields may be absent
        // or null but must not be, for example, numbers.
        for (String field : new String[]{"nextStep", "followUp"}) {
            if (!response.isNull(field) && !(response.opt(field) instanceof String)) {
                return null;
            }
        }
        // Both arrays are required even when empty; their absence rejects the whole reply.
        if (!(response.opt("insights") instanceof JSONArray)
                || !(response.opt("recommendations") instanceof JSONArray)) {
            return null;
        }
        JSONArray insights = response.optJSONArray("insights");
        // More than four insights rejects the reply rather than truncating it. A blank or
        // non-string entry also rejects it.
        if (insights.length() > 4) {
            return null;
        }
        for (int i = 0; i < insights.length(); i++) {
            Object value = insights.opt(i);
            if (!(value instanceof String) || trimmed((String) value).isEmpty()) {
                return null;
            }
            reply.insights.add((String) value);
        }
        // basis is optional, but when present it must be an object holding string name and detail.
        // Empty strings are accepted here.
        if (!response.isNull("basis")) {
            JSONObject basis = response.opt("basis") instanceof JSONObject
                    ? response.optJSONObject("basis") : null;
            if (basis == null
                    || !(basis.opt("name") instanceof String)
                    || !(basis.opt("detail") instanceof String)) {
                return null;
            }
            reply.basisName = basis.optString("name");
            reply.basisDetail = basis.optString("detail");
        }
        // Unlike insights, a malformed recommendation is skipped instead of failing the reply, so
        // one bad entry does not cost the letter.
        JSONArray recommendations = response.optJSONArray("recommendations");
        for (int i = 0; i < recommendations.length(); i++) {
            JSONObject item = recommendations.optJSONObject(i);
            if (item == null
                    || !(item.opt("projectId") instanceof String)
                    || !(item.opt("advisorId") instanceof String)
                    || !(item.opt("reason") instanceof String)) {
                continue;
            }
            reply.recommendations.add(new String[]{
                    item.optString("projectId"), item.optString("advisorId"), item.optString("reason")});
        }
        // Stored trimmed and never null, so later code can test isEmpty() without null checks.
        reply.nextStep = response.opt("nextStep") instanceof String
                ? trimmed(response.optString("nextStep")) : "";
        reply.followUp = response.opt("followUp") instanceof String
                ? trimmed(response.optString("followUp")) : "";
        return reply;
    }

    /**
     * Narrows arbitrary server codes to the known set so message() and FINAL only ever see
     * expected values.
     */
    private static String failureCode(JSONObject response) {
        String code = response.opt("code") instanceof String
                ? response.optString("code") : "";
        return KNOWN.contains(code) ? code : "failed";
    }

    /**
     * Builds the record saved to the person's threads. The note holds the insights joined by blank
     * lines, or the answer clipped to 3000 chars when there are none. The original holds the
     * question, the letter, the basis and the follow-up, in that order, clipped to 10000 chars.
     */
    private JSONObject record(Result result) throws JSONException {
        Reply reply = result.reply;
        String insightText = reply.insights.isEmpty()
                ? clip(reply.answer, 3000)
                : t("初步线索", "初步線索", "Initial insights") + "\n" + String.join("\n\n", reply.insights);
        List<String> parts = new ArrayList<>();
        parts.add(t("我的问题", "我的問題", "My question") + "\n" + result.question);
        parts.add(t("梧梧的回信", "梧梧的回信", "Wuwu’s letter") + "\n" + reply.answer);
        if (reply.basisName != null) {
            parts.add(reply.basisName + "\n" + reply.basisDetail);
        }
        if (!reply.followUp.isEmpty()) {
            parts.add(t("后续提问", "後續提問", "A follow-up question") + "\n" + reply.followUp);
        }
        String original = String.join("\n\n", parts);
        // The date comes from a fixed zone rather than the device zone, so exploredAt is the same
        // calendar date for the same moment on every device.
        String date = LocalDate.now(ZoneId.of("Asia/Kuala_Lumpur")).toString();
        return new JSONObject()
                .put("kind", "context")
                .put("title", clip(t("心境探寻", "心境探尋", "Mind exploration") + " · " + reply.title, 120))
                .put("summary", clip(reply.answer, 1000))
                .put("payload", new JSONObject()
                        .put("source", "wuwu_ai")
                        .put("exploredAt", date)
                        .put("note", clip(insightText, 3000))
                        .put("original", clip(original, 10000))
                        .put("nextStep", clip(reply.nextStep, 3000)));
    }

    /**
     * Builds the page once and starts the two background loads. Creation order matters:
     * questionPanel() must run before paint() because it creates the input and the panel, and
     * waiting and results must exist before paint() tries to fill them.
     */
    private void render(LinearLayout root) {
        body = root;
        body.setPadding(dp(14), body.getPaddingTop(), dp(14), body.getPaddingBottom());
        // Each attach re-checks the signed-in account, so returning to the page after a sign-in
        // switch resets it. Detach drops any pending reply through leave() and frees the voice
        // helper.
        body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                checkOwner();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                leave();
                if (voice != null) {
                    voice.release();
                }
            }
        });
        // Seed text is clipped to MAX so it always fits the input's length filter.
        if (!seeded) {
            seeded = true;
            String prompt = trimmed(seed);
            if (!prompt.isEmpty() && question.isEmpty()) {
                question = clip(prompt, MAX);
            }
        }

        hero();
        questionPanel();
        waiting = app.column();
        body.addView(waiting, spaced(14));
        results = app.column();
        body.addView(results, new LinearLayout.LayoutParams(-1, -2));
        sideNote();
        paint();

        // Catalog failures are ignored: the page simply shows no recommendations and the intro
        // without services. On success the intro and the current letter are redrawn, because both
        // depend on the catalog.
        if (catalog == null) {
            app.get("/api/catalog", response -> {
                int status = response.optInt("_httpStatus");
                if (status >= 200 && status < 300) {
                    catalog = response;
                    if (heroIntro != null) {
                        heroIntro.setText(intro());
                    }
                    paintResult();
                }
            }, response -> {
            });
        }
        // Runs after the panel exists so the initial "checking" state can paint.
        checkStatus(null);
    }

    /**
     * Keeps owner in step with the server account. 5xx responses are ignored so an outage does not
     * look like a sign-out; a signed-out or missing user gives "" and, when an account was already
     * known, still triggers a reset. Example: owner "a" then a response with "b" resets, and owner
     * becomes "b".
     */
    private void checkOwner() {
        app.get("/api/me", response -> {
            if (response.optInt("_httpStatus") >= 500) {
                return;
            }
            JSONObject user = response.optJSONObject("user");
            String next = user != null ? user.optString("userId", "") : "";
            if (!owner.isEmpty() && !owner.equals(next)) {
                resetForAccount();
            }
            owner = next;
            paintResult();
        }, response -> {
        });
    }

    /**
     * Wipes everything tied to the previous account: leave() first so a late reply cannot land,
     * then the question, choices, letter, conversation history and save and report flags. status
     * and catalog are kept.
     */
    private void resetForAccount() {
        leave();
        setQuestion("");
        scene = "";
        method = "auto";
        mode = "answer";
        error = "";
        cancelled = false;
        result = null;
        history.clear();
        replaced = null;
        fill = null;
        saved = false;
        saveError = null;
        reported = false;
        reportFailed = false;
        if (voice != null) {
            voice.stopReading();
        }
        paint();
    }

    /**
     * When consent is not granted, status is settled locally with no network call. Otherwise the
     * endpoint must return a boolean configured, or the result is "error". A declined flag wins
     * over configured. afterReady runs only when the result is "ready" and the page is still
     * attached, which lets send() resume after a consent prompt.
     */
    private void checkStatus(Runnable afterReady) {
        int token = ++statusVersion;
        if (!NativeAiChatConsent.granted(app)) {
            status = NativeAiChatConsent.declined(app) ? "declined" : "ask";
            paintPanel();
            return;
        }
        status = "checking";
        paintPanel();
        app.get("/api/wuwu-ai", response -> {
            if (token != statusVersion) {
                return;
            }
            int code = response.optInt("_httpStatus");
            if (code >= 200 && code < 300
                    && response.opt("configured") instanceof Boolean) {
                if (response.optBoolean("declined")) {
                    status = "declined";
                } else {
                    status = response.optBoolean("configured") ? "ready" : "unavailable";
                }
            } else {
                status = "error";
            }
            // A stale declined error would otherwise stay visible after the service becomes ready
            // again.
            if ("ready".equals(status) && "ai_declined".equals(error)) {
                error = "";
            }
            paintPanel();
            if ("ready".equals(status) && afterReady != null && body.isAttachedToWindow()) {
                afterReady.run();
            }
        }, response -> {
            if (token != statusVersion) {
                return;
            }
            status = "error";
            paintPanel();
        });
    }

    /**
     * Re-asks for consent. Granting re-runs the status check; refusing keeps the page declined.
     */
    private void again() {
        NativeAiChatConsent.ask(app, () -> checkStatus(null), () -> {
            status = "declined";
            paintPanel();
        });
    }

    /**
     * True when the catalog lists at least one project whose active flag is not false, whose kind
     * is "human" and whose advisor is an active consultant. Without a catalog it is false.
     */
    private boolean hasServices() {
        JSONObject catalog = this.catalog;
        if (catalog == null) {
            return false;
        }
        JSONArray projects = catalog.optJSONArray("projects");
        for (int i = 0; projects != null && i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project != null
                    && project.optBoolean("active", true)
                    && "human".equals(project.optString("kind"))
                    && person(project.optString("advisorId")) != null) {
                return true;
            }
        }
        return false;
    }

    private String intro() {
        if (hasServices()) {
            return t("直接说说你正在经历的事。梧梧会先回应你的问题，帮你分清已知与未知；想聊多深、何时停下，都由你决定。",
                    "直接說說你正在經歷的事。梧梧會先回應你的問題，幫你分清已知與未知；想聊多深、何時停下，都由你決定。",
                    "Start with what is happening in your life. Wuwu will address your question and separate what is known from what is uncertain. You choose how deeply to explore and when to stop.");
        }
        return t("直接说说你正在经历的事。先听一个有依据的看法，也可以整理思绪、换个角度，或按自己的节奏继续探索。",
                "直接說說你正在經歷的事。先聽一個有依據的看法，也可以整理思緒、換個角度，或按自己的步調繼續探索。",
                "Start with what is happening in your life. Hear an evidence-based view, untangle your thoughts, try another perspective, or explore further at your own pace.");
    }

    /**
     * Static header. heroIntro is kept so the catalog callback can swap in the services-aware
     * intro later.
     */
    private void hero() {
        LinearLayout panel = glass(22, 16);
        TextView label = text("WUWU · A LITTLE CLARITY", 9.5f, theme.accent, true);
        label.setLetterSpacing(0.18f);
        panel.addView(label);

        LinearLayout brand = new LinearLayout(app);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(new NativeIcon(app, 13, theme.accent),
                new LinearLayout.LayoutParams(dp(14), dp(14)));
        TextView name = text(t("梧梧AI", "梧梧AI", "Wuwu AI"), 12, theme.accent, false);
        name.setPadding(dp(6), 0, 0, 0);
        brand.addView(name);
        panel.addView(brand, spaced(9));

        TextView title = serif(t("心境探寻", "心境探尋", "Mind exploration"), 30, theme.ink);
        title.setAccessibilityHeading(true);
        panel.addView(title, spaced(9));
        TextView subtitle = serif(t("把一件事看清一点。", "把一件事看清楚一點。",
                "A little more clarity."), 20, theme.accent);
        subtitle.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        panel.addView(subtitle, spaced(2));
        heroIntro = text(intro(), 13.5f, theme.muted, false);
        heroIntro.setLineSpacing(dp(4), 1);
        panel.addView(heroIntro, spaced(9));

        LinearLayout chips = new LinearLayout(app);
        chips.addView(promise(t("免费初探", "免費初探", "Free first look")));
        LinearLayout.LayoutParams privacy = new LinearLayout.LayoutParams(-2, -2);
        privacy.setMarginStart(dp(8));
        chips.addView(promise(t("默认不写入个人记录", "預設不寫入個人紀錄",
                "Not saved to your records by default")), privacy);
        panel.addView(chips, spaced(9));
        body.addView(panel, spaced(10));
    }

    /**
     * A radius of 99dp rounds any short chip into a pill.
     */
    private View promise(String value) {
        TextView item = text(value, 11, theme.accent, false);
        item.setPadding(dp(9), dp(5), dp(9), dp(5));
        item.setBackground(shape(NativeTheme.alpha(theme.ink, 0.06), theme.hairline(), 99));
        return item;
    }

    /**
     * Builds the fixed question header and the input, then creates this.panel, the container that
     * paintPanel() empties and refills on every state change.
     */
    private void questionPanel() {
        LinearLayout panel = glass(22, 16);
        LinearLayout head = new LinearLayout(app);
        TextView number = serif("01", 15, theme.accent);
        number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(number);
        LinearLayout copy = app.column();
        TextView title = serif(t("这一次，你想弄清什么？", "這一次，你想弄清楚什麼？",
                "What would you like to understand?"), 20, theme.ink);
        title.setAccessibilityHeading(true);
        copy.addView(title);
        copy.addView(text(t("可以直接写下问题，不必先选择模式。", "可以直接寫下問題，不必先選擇模式。",
                "Write your question directly. There is no need to choose a mode first."), 12,
                theme.muted, false), spaced(4));
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, -2, 1);
        grow.setMarginStart(dp(10));
        head.addView(copy, grow);
        panel.addView(head);

        field(panel);
        panel.addView(this.panel = app.column(), new LinearLayout.LayoutParams(-1, -2));
        body.addView(panel, spaced(14));
    }

    /**
     * Creates the input, the character counter and the voice controls. setQuestion() runs before
     * the TextWatcher is added, so restoring a saved question does not count as an edit.
     */
    private void field(LinearLayout target) {
        String label = t("这一次，想问梧梧什么？", "這一次，想問梧梧什麼？",
                "What would you like to ask Wuwu?");
        target.addView(text(label, 13, theme.ink, true), spaced(12));
        TextView helper = text(t("发生了什么 → 你在意什么 → 最想弄清什么。几句话就好，至少 8 个字。",
                "發生了什麼 → 你在意什麼 → 最想弄清楚什麼。幾句話就好，至少 8 個字。",
                "What happened → what matters to you → what would you like to understand? A few sentences are enough; at least 8 characters."),
                11, theme.muted, false);
        helper.setLineSpacing(dp(2), 1);
        target.addView(helper, spaced(6));

        input = new EditText(app);
        input.setHint(t("说说发生了什么、你的感受，以及最想弄清的一个问题。请勿填写证件号、银行卡或他人的私密资料。",
                "說說發生了什麼、你的感受，以及最想弄清楚的一個問題。請勿填寫證件號碼、銀行卡或他人的私密資料。",
                "Tell us what happened, how you feel, and one thing you would like to understand. Leave out ID numbers, bank details, and other people’s private information."));
        input.setContentDescription(label);
        input.setTextSize(15);
        input.setLineSpacing(dp(3), 1);
        input.setMinLines(5);
        input.setMaxLines(12);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Caps raw length at MAX. Padding spaces count here but not in acceptable(), so a
        // 1500-char text full of spaces still fails send().
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX)});
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setBackground(shape(NativeTheme.alpha(theme.ink, theme.light ? 0.04 : 0.07),
                theme.hairline(), 14));
        app.caret(input);
        setQuestion(question);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                edited(value.toString());
            }
        });
        target.addView(input, spaced(6));

        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        counter = text("", 10.5f, theme.muted, false);
        counter.setFontFeatureSettings("tnum");
        row.addView(counter);
        // The fixed-height row hosts both the counter and the voice controls that attach() adds
        // into it; the weighted empty view pushes the counter to the end.
        target.addView(row, new LinearLayout.LayoutParams(-1, dp(46)));
        voice = NativeSmartVoice.attach(app, row, input, 0);
        paintCounter();
    }

    /**
     * Writes through to the input when it exists. The filling flag marks the setText so the
     * synchronous afterTextChanged callback leaves the scene, draft and fill notice alone. Before
     * the input exists, only the field is set, and field() applies it later.
     */
    private void setQuestion(String value) {
        String next = value == null ? "" : value;
        question = next;
        if (input == null) {
            return;
        }
        filling = true;
        input.setText(next);
        input.setSelection(input.getText().length());
        filling = false;
        paintCounter();
    }

    /**
     * Shows the raw length including whitespace, which can differ from the trimmed length
     * acceptable() checks.
     */
    private void paintCounter() {
        if (counter != null) {
            counter.setText(question.length() + "/1500 "
                    + t("字", "字", "characters"));
        }
    }

    /**
     * A real edit clears the sample state, the restore draft, the error and the cancelled note.
     * The panel is repainted only if one of those was visible, which avoids rebuilding the whole
     * panel on every keystroke. Programmatic writes update question and the counter but return
     * before that clearing.
     */
    private void edited(String value) {
        if (value.equals(question) && !filling) {
            return;
        }
        question = value;
        paintCounter();
        if (filling) {
            return;
        }
        boolean changed = !scene.isEmpty() || replaced != null || fill != null
                || !error.isEmpty() || cancelled;
        scene = "";
        replaced = null;
        fill = null;
        error = "";
        cancelled = false;
        if (changed) {
            paintPanel();
        }
    }

    /**
     * Puts a sample or a follow-up into the input without sending. The draft must be taken before
     * setQuestion() overwrites question. When the new text equals the current one, any older draft
     * is kept; when the input was empty, no draft is stored.
     */
    private void fill(String value, String sceneKey) {
        if (busy) {
            return;
        }
        if (!question.equals(value)) {
            replaced = question.isEmpty() ? null : new Draft(question, method, scene);
        }
        setQuestion(clip(value, MAX));
        scene = sceneKey;
        fill = "filled";
        error = "";
        cancelled = false;
        paintPanel();
        focus();
    }

    /**
     * Puts back the displaced text, method and scene. The mode stays as currently chosen, since
     * Draft does not hold it.
     */
    private void restore() {
        if (replaced == null || busy) {
            return;
        }
        setQuestion(replaced.question);
        method = replaced.method;
        scene = replaced.scene;
        replaced = null;
        fill = "restored";
        error = "";
        cancelled = false;
        paintPanel();
    }

    /**
     * Clears the input only when it still holds exactly the question the shown letter answered
     * (compared trimmed), so text the person has already started writing is kept.
     */
    private void continueWriting() {
        if (result == null || busy) {
            return;
        }
        if (trimmed(question).equals(result.question)) {
            setQuestion("");
            scene = "";
            replaced = null;
            fill = null;
        }
        error = "";
        cancelled = false;
        paintPanel();
        focus();
    }

    /**
     * The scroll is posted so it runs after the pending layout pass. The target is the input's
     * position within its panel plus the panel's top, less 60dp of headroom, and never below zero.
     */
    private void focus() {
        if (input == null) {
            return;
        }
        input.requestFocus();
        input.setSelection(input.getText().length());
        InputMethodManager keyboard =
                app.getSystemService(InputMethodManager.class);
        if (keyboard != null) {
            keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        ScrollView scroller = scroller();
        if (scroller != null) {
            scroller.post(() -> scroller.smoothScrollTo(0,
                    Math.max(0, ((View) input.getParent()).getTop() + input.getTop() - dp(60))));
        }
    }

    private void hideKeyboard() {
        InputMethodManager keyboard =
                app.getSystemService(InputMethodManager.class);
        if (keyboard != null && input != null) {
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Checks run in order: length, consent, service status, payload. An "ask" state opens the
     * consent prompt and re-enters send() through checkStatus() once the service reports ready. A
     * failed payload build returns silently with nothing changed.
     */
    private void send() {
        if (busy || saving) {
            return;
        }
        String text = trimmed(question);
        if (!acceptable(text)) {
            error = "invalid";
            paintPanel();
            return;
        }
        if ("ask".equals(status)) {
            NativeAiChatConsent.ask(app, () -> checkStatus(this::send), () -> {
                status = "declined";
                paintPanel();
            });
            return;
        }
        if (!"ready".equals(status)) {
            error = "declined".equals(status) ? "ai_declined" : "unavailable";
            paintPanel();
            return;
        }

        JSONObject payload;
        try {
            payload = request(text);
        } catch (JSONException ignored) {
            return;
        }
        hideKeyboard();
        if (voice != null) {
            voice.stopListening();
        }
        busy = true;
        error = "";
        cancelled = false;
        replaced = null;
        fill = null;
        // Responses from an earlier, cancelled or left request are ignored.
        int run = ++version;
        // The mode is captured now, so the letter is labelled with the mode actually used even if
        // the selector changes while waiting.
        String usedMode = mode;
        paint();
        scrollTo(waiting, true);

        app.post("/api/wuwu-ai", payload, response -> {
            if (run != version) {
                return;
            }
            int code = response.optInt("_httpStatus");
            // A 2xx reply that fails parse() is reported as "failed"; non-2xx replies keep their
            // server code when it is known. A transport error is always "failed".
            Reply reply = code >= 200 && code < 300 ? parse(response) : null;
            finish(reply, reply != null ? "" : (code >= 200 && code < 300
                    ? "failed" : failureCode(response)), text, usedMode);
        }, response -> {
            if (run != version) {
                return;
            }
            finish(null, "failed", text, usedMode);
        });
    }

    /**
     * On success the new letter replaces the old one, any reading of the old letter stops, and the
     * question plus the answer (clipped to 2000) join the history, which is then trimmed from the
     * front to six entries. On failure the previous letter stays shown and only the error changes.
     */
    private void finish(Reply reply, String failure, String askedQuestion, String askedMode) {
        busy = false;
        if (reply != null) {
            if (voice != null) {
                voice.stopReading();
            }
            result = new Result(reply, askedQuestion, askedMode, ++letters);
            askedOpen = false;
            history.add(new String[]{"user", askedQuestion});
            history.add(new String[]{"assistant", clip(reply.answer, 2000)});
            while (history.size() > 6) {
                history.remove(0);
            }
            saved = false;
            saveError = null;
            reported = false;
            reportFailed = false;
        } else {
            error = failure;
            // A server-side decline is also reflected in status, so statusLine shows the "choose
            // again" notice.
            if ("ai_declined".equals(failure)) {
                status = "declined";
            }
        }
        paint();
        if (reply != null) {
            scrollTo(results, false);
        }
    }

    /**
     * Drops the pending request by bumping version and keeps the question in the input; the late
     * reply is ignored when it arrives.
     */
    private void cancel() {
        if (!busy) {
            return;
        }
        version++;
        busy = false;
        cancelled = true;
        error = "";
        paint();
    }

    /**
     * Silent version of cancel() for detach and account resets: no note and no repaint.
     */
    private void leave() {
        if (!busy) {
            return;
        }
        version++;
        busy = false;
    }

    /**
     * Posts so positions are read after layout. center places the target mid-screen (the waiting
     * card); otherwise it aligns 8dp below the top and moves accessibility focus to the view
     * tagged letter-title inside the first child, which is the letter panel because letter() is
     * added before recommendations().
     */
    private void scrollTo(View target, boolean center) {
        ScrollView scroller = scroller();
        if (scroller == null) {
            return;
        }
        scroller.post(() -> {
            int y = target.getTop();
            int offset = center ? Math.max(0,
                    (scroller.getHeight() - target.getHeight()) / 2) : dp(8);
            scroller.smoothScrollTo(0, Math.max(0, y - offset));
            if (!center && target instanceof LinearLayout && ((LinearLayout) target).getChildCount() > 0) {
                View title = ((LinearLayout) target).getChildAt(0)
                        .findViewWithTag("letter-title");
                if (title != null) {
                    title.performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            }
        });
    }

    /**
     * Repaints all three dynamic areas. Each one rebuilds from the current fields, so calling it
     * twice has the same result as once.
     */
    private void paint() {
        paintPanel();
        paintWaiting();
        paintResult();
    }

    /**
     * Rebuilds the whole lower half of the question panel from state. Order on screen: fill note,
     * the three disclosures, the privacy notice, the status line, the error, the cancelled note,
     * then the buttons. The input is disabled rather than removed while busy, so its text
     * survives.
     */
    private void paintPanel() {
        if (panel == null) {
            return;
        }
        panel.removeAllViews();
        if (input != null) {
            input.setEnabled(!busy);
        }
        if (fill != null) {
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text("restored".equals(fill)
                            ? t("已恢复刚才的问题，还没有发送。", "已恢復剛才的問題，還沒有送出。",
                            "Your previous question is back. It has not been sent.")
                            : t("已填进输入框，还没有发送；可以先改成自己的话。",
                            "已填進輸入框，還沒有送出；可以先改成自己的話。",
                            "Added to the question box, not sent. You can put it in your own words first."),
                    11.5f, theme.muted, false), new LinearLayout.LayoutParams(0, -2, 1));
            if (replaced != null) {
                TextView restore = link(t("恢复刚才的问题", "恢復剛才的問題",
                        "Restore my previous question"), !busy, this::restore);
                restore.setTextSize(11.5f);
                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
                margin.setMarginStart(dp(10));
                row.addView(restore, margin);
            }
            panel.addView(row, spaced(8));
        }

        disclosure(t("需要一个起点时，看看这些问题", "需要一個起點時，看看這些問題",
                        "Need a starting point? Try one of these questions"),
                null, scenesOpen, value -> scenesOpen = value, this::scenes);
        disclosure(t("第一次用？看看怎么问", "第一次用？看看怎麼問",
                        "First time here? How to ask"),
                null, helpOpen, value -> helpOpen = value, this::help);
        disclosure(t("想换个聊法？（可选）", "想換個聊法？（選填）",
                        "Want a different approach? (optional)"),
                modeName(mode) + " · " + methodName(method), optionsOpen,
                value -> optionsOpen = value, this::options);

        TextView notice = text(t("提交后，问题与本页最近的对话会交给梧梧处理，梧梧的回答由平台配置的 AI 服务生成，可能出错。登录时，问题和回信会在平台保留 180 天，仅超级管理员及获明确授权查看你私密资料的团队成员可查看。未点击保存，解读不会写入你的个人记录。梧梧提供初步视角，不预测或保证结果。",
                "送出後，問題與本頁最近的對話會交給梧梧處理，梧梧的回答由平台設定的 AI 服務產生，可能出錯。登入時，問題和回信會在平台保留 180 天，僅超級管理員及獲明確授權查看你私密資料的團隊成員可查看。未點選儲存，解讀不會寫入你的個人紀錄。梧梧提供初步視角，不預測或保證結果。",
                "When you submit, your question and the recent conversation on this page go to Wuwu. Wuwu’s answers are generated by the AI service configured by Wuven and can be wrong. If you are signed in, your question and the reply are kept on the platform for 180 days. Only the platform owner and team members explicitly authorized to view your private information can read them. The reading is added to your personal records only if you choose to save it. Wuwu offers an initial perspective, not predictions or guaranteed outcomes."),
                10, theme.muted, false);
        notice.setLineSpacing(dp(3), 1);
        panel.addView(notice, spaced(12));
        statusLine();
        // A decline error is hidden while status is declined, because statusLine() already shows
        // the declined notice with its action.
        if (!error.isEmpty() && !("ai_declined".equals(error) && "declined".equals(status))) {
            errorLine();
        }
        if (cancelled) {
            TextView note = text(t("已取消等待。问题仍在，你可以调整后再问。",
                    "已取消等待。問題還在，你可以調整後再問。",
                    "You stopped waiting. Your question is still here to edit or try again."),
                    12, theme.muted, false);
            note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            panel.addView(note, spaced(10));
        }
        submit();
    }

    /**
     * Builds one collapsible section. The click flips the captured opened value and repaints the
     * panel. The body is built through filler only when open, so closed sections cost no views.
     */
    private void disclosure(String label, String value, boolean opened, Toggle toggle,
                            Consumer<LinearLayout> filler) {
        LinearLayout section = app.column();
        section.setPadding(dp(12), dp(4), dp(12), dp(4));
        section.setBackground(shape(NativeTheme.alpha(theme.ink, 0.04), theme.hairline(), 12));
        LinearLayout head = new LinearLayout(app);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(44));
        LinearLayout copy = app.column();
        copy.addView(text(label, 12.5f, theme.ink, true));
        if (value != null) {
            copy.addView(text(value, 10.5f, theme.muted, false), spaced(2));
        }
        head.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView mark = text(opened ? "⌃" : "⌄", 14, theme.muted, false);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(mark);
        head.setContentDescription(label
                + (value == null ? "" : "，" + value)
                + "，" + (opened ? t("已展开", "已展開", "expanded")
                : t("已收起", "已收合", "collapsed")));
        head.setBackground(app.touchable(null, 12));
        head.setOnClickListener(view -> {
            toggle.set(!opened);
            paintPanel();
        });
        section.addView(head, new LinearLayout.LayoutParams(-1, -2));
        if (opened) {
            LinearLayout inner = app.column();
            inner.setPadding(0, dp(8), 0, dp(10));
            filler.accept(inner);
            section.addView(inner, new LinearLayout.LayoutParams(-1, -2));
        }
        panel.addView(section, spaced(10));
    }

    /**
     * Lays the scene samples out two per row: a new row starts when i % 2 is 0, so the six samples
     * give three rows. Each button fills the input with its sample and records its key as the
     * scene; the selected look follows scene.
     */
    private void scenes(LinearLayout parent) {
        LinearLayout row = null;
        String[][] items = scenes();
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i];
            int col = i % 2;
            if (col == 0) {
                row = new LinearLayout(app);
                parent.addView(row, spaced(i == 0 ? 0 : 8));
            }
            boolean selected = item[0].equals(scene);
            TextView button = text(item[1], 12.5f,
                    selected ? theme.onPrimary : theme.ink, false);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setMinHeight(dp(42));
            button.setPadding(dp(10), dp(6), dp(10), dp(6));
            button.setBackground(app.touchable(shape(selected ? theme.selectedFill()
                    : NativeTheme.alpha(theme.ink, 0.05), theme.hairline(), 11), 11));
            button.setSelected(selected);
            button.setEnabled(!busy);
            button.setAlpha(busy ? 0.55f : 1);
            button.setContentDescription(item[1]
                    + (selected ? "，" + t("已选", "已選", "selected") : ""));
            button.setOnClickListener(view -> fill(item[2], item[0]));
            LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1);
            if (col == 1) {
                weight.setMarginStart(dp(8));
            }
            row.addView(button, weight);
        }
    }

    /**
     * Static numbered guide. The numbers are hidden from accessibility because each title already
     * reads as its own step.
     */
    private void help(LinearLayout parent) {
        String[][] guides = {
                {t("先写问题，再发送", "先寫問題，再送出", "Write, then send"),
                        t("直接写自己的事，或点下面的示例帮你开头。示例只会填进输入框，改好后再点「问问梧梧」。",
                                "直接寫自己的事，或點下面的範例幫你開頭。範例只會填進輸入框，改好後再點「問問梧梧」。",
                                "Write about your situation, or use an example to get started. Examples only fill the question box. Edit it, then choose “Ask Wuwu”.")},
                {t("两种选项怎么分", "兩種選項怎麼分", "How the two choices differ"),
                        t("回应方式决定怎样帮你：给看法、理思路、换角度或聊深一点；探索角度决定借助什么：牌卡、传统视角或事实与感受。不选也可以。",
                                "回應方式決定怎麼幫你：給看法、理思緒、換角度或聊深一點；探索角度決定借助什麼：牌卡、傳統視角或事實與感受。不選也可以。",
                                "Response style chooses the help: a view, clearer thoughts, another angle or a deeper conversation. Exploration angle chooses the approach: cards, a traditional lens, or facts and feelings. Both are optional.")},
                {t("等待时可以停止", "等待時可以停止", "You can stop waiting"),
                        t("点「取消这次提问」会停止本页等待，问题仍会保留。回信没送到时，可以改好问题，再明确重试。",
                                "點「取消這次提問」會停止本頁等待，問題仍會保留。回信沒送到時，可以改好問題，再明確重試。",
                                "“Cancel this question” stops waiting on this page and keeps your question. If a reply does not arrive, edit the question if needed and explicitly try again.")},
                {t("回信后怎样继续", "回信後怎麼繼續", "Continue after a reply"),
                        t("点「补充一句」写新情况，或用建议问题继续；填入后都需要你再次发送。本页最近的对话会接着使用。",
                                "點「補充一句」寫新情況，或用建議問題繼續；填入後都需要你再次送出。本頁最近的對話會接著使用。",
                                "Choose “Add something” to write an update, or use the suggested question. You still choose when to send. Recent conversation on this page stays in context.")}
        };
        for (int i = 0; i < guides.length; i++) {
            LinearLayout row = new LinearLayout(app);
            TextView number = text(String.valueOf(i + 1), 11, theme.accent, true);
            number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(number, new LinearLayout.LayoutParams(dp(16), -2));
            LinearLayout copy = app.column();
            copy.addView(text(guides[i][0], 12.5f, theme.ink, true));
            TextView detail = text(guides[i][1], 11.5f, theme.muted, false);
            detail.setLineSpacing(dp(2), 1);
            copy.addView(detail, spaced(2));
            LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -2, 1);
            weight.setMarginStart(dp(8));
            row.addView(copy, weight);
            parent.addView(row, spaced(i == 0 ? 0 : 10));
        }
    }

    /**
     * Selecting a row only changes mode or method and repaints; nothing is sent.
     */
    private void options(LinearLayout parent) {
        TextView hint = text(t("上面选怎样回应，下面选从哪个角度聊。只选一项也可以，选择本身不会发送。",
                "上面選怎麼回應，下面選從哪個角度聊。只選一項也可以，選擇本身不會送出。",
                "Choose how Wuwu responds first, then an exploration angle. Either choice is optional and does not send a question."),
                11, theme.muted, false);
        hint.setLineSpacing(dp(2), 1);
        parent.addView(hint);
        choices(parent, t("想让梧梧怎么帮你？", "想讓梧梧怎麼幫你？",
                "How would you like Wuwu to help?"), MODES, mode, true);
        choices(parent, t("从哪个角度聊？", "從哪個角度聊？",
                "Which angle would you like to explore?"), METHODS, method, false);
    }

    /**
     * Shared builder for the mode and method lists; isMode picks which labels to use and which
     * field a click writes. Rows are dimmed and disabled while busy, matching the scene buttons.
     */
    private void choices(LinearLayout parent, String label, String[] values,
                         String selected, boolean isMode) {
        TextView title = text(label, 12, theme.ink, true);
        title.setAccessibilityHeading(true);
        parent.addView(title, spaced(12));
        for (String value : values) {
            boolean on = value.equals(selected);
            String name = isMode ? modeName(value) : methodName(value);
            String note = isMode ? modeNote(value) : methodNote(value);
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(44));
            row.setPadding(dp(11), dp(8), dp(11), dp(8));
            row.setBackground(app.touchable(shape(NativeTheme.alpha(on ? theme.accent : theme.ink,
                    on ? 0.12 : 0.03), on ? NativeTheme.alpha(theme.accent, 0.5)
                    : theme.hairline(), 11), 11));

            LinearLayout copy = app.column();
            copy.addView(text(name, 13, theme.ink, true));
            copy.addView(text(note, 11, theme.muted, false), spaced(2));
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));

            View control = new View(app);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(on ? theme.accent : Color.TRANSPARENT);
            circle.setStroke(Math.max(1, dp(1)), on ? theme.accent
                    : NativeTheme.alpha(theme.muted, 0.6));
            control.setBackground(circle);
            control.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams dot = new LinearLayout.LayoutParams(dp(15), dp(15));
            dot.setMarginStart(dp(10));
            row.addView(control, dot);
            row.setSelected(on);
            row.setContentDescription(name + "，" + note + (on ? "，"
                    + t("已选", "已選", "selected") : ""));
            row.setEnabled(!busy);
            row.setAlpha(busy ? 0.55f : 1);
            row.setOnClickListener(view -> {
                if (isMode) {
                    mode = value;
                } else {
                    method = value;
                }
                paintPanel();
            });
            parent.addView(row, spaced(7));
        }
    }

    /**
     * "ready" and "ask" draw nothing here: the ready state needs no notice, and the ask state is
     * handled when the person sends.
     */
    private void statusLine() {
        switch (status) {
            case "checking": {
                LinearLayout row = new LinearLayout(app);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ProgressBar progress = new ProgressBar(app, null,
                        android.R.attr.progressBarStyleSmall);
                progress.setIndeterminateTintList(ColorStateList.valueOf(theme.muted));
                row.addView(progress, new LinearLayout.LayoutParams(dp(16), dp(16)));
                TextView hint = text(t("正在确认梧梧是否准备好了…", "正在確認梧梧是否準備好了…",
                        "Checking whether Wuwu is ready…"), 12, theme.muted, false);
                hint.setPadding(dp(8), 0, 0, 0);
                row.addView(hint);
                panel.addView(row, spaced(10));
                break;
            }
            case "declined":
                notice(declinedText(), t("重新选择", "重新選擇", "Choose again"), this::again);
                break;
            case "unavailable":
                notice(unavailableText(), t("重新确认", "重新確認", "Check again"),
                        () -> checkStatus(null));
                break;
            case "error":
                notice(t("暂时无法确认服务状态，请重试。", "暫時無法確認服務狀態，請重試。",
                                "We could not check the service. Please try again."),
                        t("重新确认", "重新確認", "Check again"), () -> checkStatus(null));
                break;
            default:
                break;
        }
    }

    /**
     * The polite live region lets screen readers announce status changes without taking focus.
     */
    private void notice(String value, String action, Runnable retry) {
        LinearLayout note = app.column();
        note.setPadding(dp(12), dp(8), dp(12), dp(4));
        note.setBackground(shape(NativeTheme.alpha(theme.ink, 0.05), 0, 12));
        note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        note.addView(text(value, 12, theme.ink, false));
        TextView link = link(action, true, retry);
        link.setTextSize(12);
        note.addView(link);
        panel.addView(note, spaced(10));
    }

    /**
     * The retry link calls send() again with the current input and is enabled only while canSend()
     * holds. Codes in FINAL show their message without any retry.
     */
    private void errorLine() {
        LinearLayout notice = app.column();
        notice.setPadding(dp(12), dp(8), dp(12), dp(8));
        notice.setBackground(shape(NativeTheme.alpha(theme.ink, 0.05), 0, 12));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView message = text(message(error), 12, theme.ink, false);
        message.setLineSpacing(dp(2), 1);
        notice.addView(message);
        if (!FINAL.contains(error)) {
            TextView retry = link("↻  " + t("重试这次提问", "重試這次提問",
                            "Try this question again"), canSend(), this::send);
            retry.setTextSize(12);
            retry.setContentDescription(t("重试这次提问", "重試這次提問",
                    "Try this question again"));
            notice.addView(retry);
        }
        panel.addView(notice, spaced(10));
    }

    /**
     * While busy the main button shows the waiting label at full opacity even though it is
     * disabled, and a cancel action appears next to it. The click stops voice input before sending
     * so dictation does not keep changing the text.
     */
    private void submit() {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout holder = app.column();
        Button ask = app.action(holder,
                busy ? t("梧梧正在写回信…", "梧梧正在寫回信…", "Wuwu is writing back…")
                        : t("问问梧梧", "問問梧梧", "Ask Wuwu"),
                () -> {
                    if (voice != null) {
                        voice.stopListening();
                    }
                    send();
                });
        ask.setEnabled(canSend());
        if (busy) {
            ask.setAlpha(1);
        }
        row.addView(holder, new LinearLayout.LayoutParams(0, -2, 1));
        if (busy) {
            LinearLayout cancelHolder = app.column();
            app.quietAction(cancelHolder, t("取消这次提问", "取消這次提問",
                    "Cancel this question"), this::cancel);
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
            gap.setMarginStart(dp(10));
            row.addView(cancelHolder, gap);
        }
        panel.addView(row, spaced(8));
    }

    /**
     * Hidden whenever no request is pending; visible, with static hints, only while busy.
     */
    private void paintWaiting() {
        if (waiting == null) {
            return;
        }
        waiting.removeAllViews();
        waiting.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (!busy) {
            return;
        }
        LinearLayout panel = glass(20, 16);
        LinearLayout row = new LinearLayout(app);
        row.addView(new NativeIcon(app, 14, theme.accent),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout copy = app.column();
        copy.addView(serif(t("梧梧正在写回信…", "梧梧正在寫回信…", "Wuwu is writing back…"),
                17, theme.ink));
        String[] hints = {
                t("先认真读一遍你的问题。", "先認真讀一遍你的問題。", "Reading your question with care."),
                t("把线索、感受与未知慢慢分开。", "把線索、感受與未知慢慢分開。",
                        "Making room for facts, feelings, and the unknown."),
                t("按你需要的方式，回应眼前的问题。", "依你需要的方式，回應眼前的問題。",
                        "Responding in the way that helps you understand.")
        };
        for (String hint : hints) {
            copy.addView(text("· " + hint, 12, theme.muted, false), spaced(6));
        }
        copy.addView(text(t("不想等了，可点上方「取消这次提问」；问题会保留。",
                        "不想等了，可點上方「取消這次提問」；問題會保留。",
                        "To stop waiting, choose “Cancel this question” above. Your question stays here."),
                10.5f, theme.muted, false), spaced(8));
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, -2, 1);
        grow.setMarginStart(dp(12));
        row.addView(copy, grow);
        panel.addView(row);
        panel.setScreenReaderFocusable(true);
        waiting.addView(panel, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The letter comes first and the recommendations second. scrollTo() depends on that order when
     * it looks for the letter title in child 0.
     */
    private void paintResult() {
        if (results == null) {
            return;
        }
        results.removeAllViews();
        if (result != null) {
            letter(result);
            recommendations(result);
        }
    }

    /**
     * Renders one letter from the Result snapshot, not from the live input or mode, so editing or
     * changing options leaves the letter as it was.
     */
    private void letter(Result source) {
        Reply reply = source.reply;
        LinearLayout panel = glass(22, 16);

        LinearLayout head = new LinearLayout(app);
        head.addView(new NativeIcon(app, 14, theme.accent),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout copy = app.column();
        copy.addView(text(t("梧梧给你的回信", "梧梧給你的回信", "A letter from Wuwu")
                + " · " + modeName(source.mode), 10.5f, theme.accent, false));
        TextView title = serif(reply.title, 22, theme.ink);
        title.setAccessibilityHeading(true);
        title.setTag("letter-title");
        copy.addView(title, spaced(4));
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, -2, 1);
        grow.setMarginStart(dp(10));
        head.addView(copy, grow);
        // Reads the title, the answer, the insights and the next step, in that order. The caption
        // reflects whether this letter's key is being read; tapping calls read() with the same key
        // and refreshes the caption.
        if (voice != null) {
            List<String> speech = new ArrayList<>();
            speech.add(reply.title);
            speech.add(reply.answer);
            speech.addAll(reply.insights);
            if (!reply.nextStep.isEmpty()) {
                speech.add(reply.nextStep);
            }
            TextView read = text(NativeSmartVoice.readCaption(app,
                    voice.reading(source.key)), 12, theme.accent, true);
            read.setMinHeight(dp(36));
            read.setGravity(Gravity.CENTER_VERTICAL);
            read.setPadding(dp(8), 0, 0, 0);
            read.setOnClickListener(view -> {
                voice.read(source.key, String.join("\n", speech));
                read.setText(NativeSmartVoice.readCaption(app, voice.reading(source.key)));
            });
            head.addView(read);
        }
        panel.addView(head);

        LinearLayout asked = app.column();
        TextView askedButton = text((askedOpen ? "⌃  " : "⌄  ") + t("你刚才问",
                        "你剛才問", "You asked"), 12, theme.muted, false);
        askedButton.setMinHeight(dp(36));
        askedButton.setGravity(Gravity.CENTER_VERTICAL);
        askedButton.setContentDescription(t("你刚才问", "你剛才問", "You asked") + "，"
                + (askedOpen ? t("已展开", "已展開", "expanded")
                : t("已收起", "已收合", "collapsed")));
        // Only the results area is rebuilt on toggle, so the input and panel are untouched.
        askedButton.setOnClickListener(view -> {
            askedOpen = !askedOpen;
            paintResult();
        });
        asked.addView(askedButton);
        if (askedOpen) {
            TextView text = text(source.question, 12.5f, theme.muted, false);
            text.setTextIsSelectable(true);
            text.setLineSpacing(dp(2), 1);
            asked.addView(text, spaced(4));
        }
        panel.addView(asked, spaced(10));

        TextView answer = text(reply.answer, 15, theme.ink, false);
        answer.setLineSpacing(dp(6), 1);
        answer.setTextIsSelectable(true);
        panel.addView(answer, spaced(10));

        if (!reply.insights.isEmpty()) {
            LinearLayout insights = app.column();
            insights.setPadding(dp(12), dp(12), dp(12), dp(12));
            insights.setBackground(shape(NativeTheme.alpha(theme.ink, 0.05), 0, 14));
            LinearLayout label = new LinearLayout(app);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.addView(new NativeIcon(app, 13, theme.ink),
                    new LinearLayout.LayoutParams(dp(14), dp(14)));
            TextView heading = text(t("先留意这些线索", "先留意這些線索", "A few things to notice"),
                    13, theme.ink, true);
            heading.setPadding(dp(6), 0, 0, 0);
            label.addView(heading);
            insights.addView(label);
            for (int i = 0; i < reply.insights.size(); i++) {
                LinearLayout item = new LinearLayout(app);
                // Zero-padded with Locale.ROOT so numbering stays 01, 02 and so on whatever the
                // device locale.
                TextView number = serif(String.format(Locale.ROOT, "%02d", i + 1),
                        13, theme.accent);
                number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                item.addView(number);
                TextView insight = text(reply.insights.get(i), 13.5f, theme.ink, false);
                insight.setLineSpacing(dp(4), 1);
                insight.setTextIsSelectable(true);
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1);
                gap.setMarginStart(dp(8));
                item.addView(insight, gap);
                insights.addView(item, spaced(8));
            }
            panel.addView(insights, spaced(14));
        }

        if (!reply.nextStep.isEmpty()) {
            LinearLayout next = new LinearLayout(app);
            next.addView(new NativeIcon(app, 18, theme.accent),
                    new LinearLayout.LayoutParams(dp(15), dp(15)));
            LinearLayout nextCopy = app.column();
            nextCopy.addView(text(t("可以考虑的方向", "可以考慮的方向", "A direction to consider"),
                    13, theme.ink, true));
            TextView value = text(reply.nextStep, 13.5f, theme.ink, false);
            value.setLineSpacing(dp(4), 1);
            value.setTextIsSelectable(true);
            nextCopy.addView(value, spaced(4));
            LinearLayout.LayoutParams nextGrow = new LinearLayout.LayoutParams(0, -2, 1);
            nextGrow.setMarginStart(dp(10));
            next.addView(nextCopy, nextGrow);
            panel.addView(next, spaced(14));
        }

        if (reply.basisName != null) {
            LinearLayout basis = app.column();
            basis.setPadding(dp(12), dp(12), dp(12), dp(12));
            basis.setBackground(shape(0, theme.hairline(), 14));
            LinearLayout label = new LinearLayout(app);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.addView(new NativeIcon(app, 11, theme.muted),
                    new LinearLayout.LayoutParams(dp(13), dp(13)));
            TextView heading = text(t("这次解读的依据", "這次解讀的依據", "The basis for this reading"),
                    11.5f, theme.muted, false);
            heading.setPadding(dp(6), 0, 0, 0);
            label.addView(heading);
            basis.addView(label);
            basis.addView(serif(reply.basisName, 16, theme.ink), spaced(5));
            TextView detail = text(reply.basisDetail, 12.5f, theme.ink, false);
            detail.setLineSpacing(dp(3), 1);
            basis.addView(detail, spaced(5));
            basis.addView(text(t("这是本次实际采用的视角，不是对未来的保证。",
                            "這是本次實際採用的視角，不是對未來的保證。",
                            "This is the perspective actually used for this reading, not a promise about the future."),
                    10.5f, theme.muted, false), spaced(5));
            panel.addView(basis, spaced(14));
        }

        if (!reply.followUp.isEmpty()) {
            LinearLayout follow = app.column();
            follow.addView(text(t("如果愿意，还可以问", "如果願意，還可以問",
                    "If you would like to go further"), 11.5f, theme.muted, false));
            follow.addView(text(reply.followUp, 13.5f, theme.ink, false), spaced(6));
            // Fills the follow-up question into the input with no scene; it still needs an
            // explicit send.
            follow.addView(link(t("用这个问题继续", "用這個問題繼續",
                    "Continue with this question") + "  →", !busy,
                    () -> fill(reply.followUp, "")));
            follow.addView(text(t("点击后只会填到上方输入框，改好后再发送。",
                            "點選後只會填到上方輸入框，改好後再送出。",
                            "This only fills the question box above. Edit it, then choose when to send."),
                    10.5f, theme.muted, false));
            panel.addView(follow, spaced(14));
        }

        LinearLayout more = app.column();
        more.addView(text(t("补充新情况，或写自己的下一问，再点「问问梧梧」。",
                        "補充新情況，或寫自己的下一問，再點「問問梧梧」。",
                        "Add new information or your own next question, then choose “Ask Wuwu”."),
                11.5f, theme.muted, false));
        more.addView(text(t("新回信会替换当前展示；想留住这封，可以先保存。",
                        "新回信會取代目前顯示；想留下這封，可以先儲存。",
                        "The next reply replaces the one shown here. Save this letter first if you want to keep it."),
                10.5f, theme.muted, false), spaced(4));
        more.addView(link(t("补充一句", "補充一句", "Add something") + "  →", !busy,
                this::continueWriting));
        panel.addView(more, spaced(14));

        saveFooter(panel);
        // The report link accepts clicks only when no report is running and none has gone through
        // for this letter; after success it just shows the received text.
        LinearLayout report = new LinearLayout(app);
        report.setGravity(Gravity.CENTER_VERTICAL);
        String reportText = reporting ? t("正在提交举报…", "正在送出檢舉…", "Sending report…")
                : reported ? t("已收到举报", "已收到檢舉", "Report received")
                : t("举报这条回复", "檢舉這則回覆", "Report this reply");
        TextView action = text(reportText, 11.5f, theme.muted, false);
        action.setMinHeight(dp(36));
        action.setGravity(Gravity.CENTER_VERTICAL);
        if (!reporting && !reported) {
            action.setOnClickListener(view -> report());
        }
        report.addView(action);
        if (reportFailed) {
            TextView failed = text(t("举报没有提交成功，请重试。",
                            "檢舉未送出成功，請重試。",
                            "The report was not sent. Please try again."),
                    11, theme.ink, false);
            failed.setPadding(dp(10), 0, 0, 0);
            report.addView(failed);
        }
        panel.addView(report, spaced(8));
        panel.addView(text(t("每份解读只代表当下的初步理解。请结合真实经历判断，决定始终由你作出。",
                        "每份解讀只代表當下的初步理解。請結合真實經歷判斷，決定始終由你作出。",
                        "This is an initial understanding of this moment. Check it against your own experience. The decision stays yours."),
                10.5f, theme.muted, false), spaced(4));
        results.addView(panel, spaced(14));
    }

    /**
     * Whether a member is signed in decides the button text and the note. The button stays
     * disabled while a reply or save is pending or once this letter is saved, and a saved letter
     * also gets a link to the threads.
     */
    private void saveFooter(LinearLayout panel) {
        boolean empty = NativeSession.get(app).snapshot().member.isEmpty();
        LinearLayout footer = app.column();
        String text = saving ? t("正在保存…", "正在儲存…", "Saving…")
                : saved ? t("已保存到我的脉络", "已儲存到我的脈絡", "Saved to My Threads")
                : empty ? t("登录后保存回信", "登入後儲存回信",
                "Sign in to save this letter")
                : t("保存这封回信", "儲存這封回信", "Save this letter");
        Button save = app.action(footer, text, this::save);
        save.setEnabled(!busy && !saving && !saved);
        if (saving) {
            save.setAlpha(1);
        }
        footer.addView(text(!empty ? t("只在点击保存后，写入你自己的「我的脉络」；不会自动向老师分享。",
                        "只在點選儲存後，寫入你自己的「我的脈絡」；不會自動向老師分享。",
                        "Saved only when you choose, to your own My Threads. It is not automatically shared with an expert.")
                        : t("登录后才能写入个人记录；这封回信目前仍只在本页。",
                        "登入後才能寫入個人紀錄；這封回信目前仍只在本頁。",
                        "Sign in to add this to your personal records. For now, the letter is only on this page."),
                10.5f, theme.muted, false));
        if (saveError != null) {
            TextView issue = text(saveError, 11.5f, theme.ink, false);
            issue.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            footer.addView(issue, spaced(6));
        }
        if (saved) {
            footer.addView(link(t("去我的脉络", "去我的脈絡", "Go to My Threads") + "  →",
                    true, () -> new NativeLibrary(app).openThreads()));
        }
        panel.addView(footer, spaced(10));
    }

    /**
     * Saves the current letter after confirming the account on the server. The payload is built
     * first, so the saved record matches the letter shown at click time. With no local member the
     * sign-in flow opens, and its callback re-checks the owner.
     */
    private void save() {
        if (result == null || busy || saving || saved) {
            return;
        }
        NativeSession session = NativeSession.get(app);
        if (session.snapshot().member.isEmpty()) {
            app.openHomeSignIn(this::checkOwner);
            return;
        }
        Result source = result;
        JSONObject payload;
        try {
            payload = record(source);
        } catch (JSONException ignored) {
            return;
        }
        saving = true;
        saveError = null;
        paintResult();
        String message = t("这次没有保存成功，请重试。", "這次沒有儲存成功，請重試。",
                "The letter was not saved. Please try again.");
        app.get("/api/me", account -> {
            JSONObject user = account.optJSONObject("user");
            String accountOwner = user != null ? user.optString("userId", "") : "";
            // The server sees no account: a 5xx shows the retry message, while any other status
            // opens sign-in instead.
            if (accountOwner.isEmpty()) {
                saving = false;
                if (account.optInt("_httpStatus") >= 500) {
                    saveError = message;
                }
                paintResult();
                if (account.optInt("_httpStatus") < 500) {
                    app.openHomeSignIn(this::checkOwner);
                }
                return;
            }
            // The server account differs from the one this page was built for, so the page resets
            // instead of saving the previous person's letter to the new account.
            if (!owner.isEmpty() && !owner.equals(accountOwner)) {
                saving = false;
                owner = accountOwner;
                resetForAccount();
                return;
            }
            owner = accountOwner;
            app.memberRequest(accountOwner, "POST", "/api/experiences", payload, response -> {
                saving = false;
                // A newer letter replaced this one during the save, so the outcome is dropped;
                // saving is already cleared so the new letter's button works.
                if (result != source) {
                    paintResult();
                    return;
                }
                int code = response.optInt("_httpStatus");
                if (code >= 200 && code < 300 && response.optJSONObject("record") != null) {
                    saved = true;
                } else if (code == 409 && !"session_changed".equals(response.optString("code"))) {
                    saveError = t("已保存 100 条体验记录，请先删除不需要的记录后再保存。",
                            "已儲存 100 筆體驗紀錄，請先刪除不需要的紀錄後再儲存。",
                            "You have saved 100 records. Delete the ones you no longer need, then save again.");
                } else if ("session_changed".equals(response.optString("code"))
                        || code == 401) {
                    saveError = t("登录状态已变更，请重新登录后再保存。",
                            "登入狀態已變更，請重新登入後再儲存。",
                            "Your sign-in changed. Sign in again, then save.");
                } else {
                    saveError = message;
                }
                paintResult();
            }, response -> {
                saving = false;
                saveError = message;
                paintResult();
            });
        }, response -> {
            saving = false;
            saveError = message;
            paintResult();
        });
    }

    /**
     * Sends only the answer text, clipped to 2000 chars. Success requires both a 2xx status and a
     * "reported" code; any other response marks the report as failed. Results that arrive after
     * the letter has changed do not mark the new letter.
     */
    private void report() {
        Result source = result;
        if (source == null || reporting || reported) {
            return;
        }
        reporting = true;
        reportFailed = false;
        paintResult();
        JSONObject payload;
        try {
            payload = new JSONObject().put("reply", clip(source.reply.answer, 2000));
        } catch (JSONException ignored) {
            return;
        }
        app.post("/api/companion/report", payload, response -> {
            reporting = false;
            if (result != source) {
                paintResult();
                return;
            }
            int code = response.optInt("_httpStatus");
            if (code >= 200 && code < 300
                    && "reported".equals(response.optString("code"))) {
                reported = true;
            } else {
                reportFailed = true;
            }
            paintResult();
        }, response -> {
            reporting = false;
            if (result == source) {
                reportFailed = true;
            }
            paintResult();
        });
    }

    /**
     * Finds a consultant by id in the catalog. A consultant whose active flag is false is skipped;
     * a missing flag counts as active. Without a catalog it returns null.
     */
    private JSONObject person(String id) {
        JSONArray consultants = catalog == null ? null : catalog.optJSONArray("consultants");
        for (int i = 0; consultants != null && i < consultants.length(); i++) {
            JSONObject consultant = consultants.optJSONObject(i);
            if (consultant != null
                    && id.equals(consultant.optString("id"))
                    && consultant.optBoolean("active", true)) {
                return consultant;
            }
        }
        return null;
    }

    /**
     * Turns the reply's recommendations into at most two {project, advisor, reason} triples. A
     * recommendation is skipped if its project or advisor was already used, if its reason is
     * blank, or if the catalog lacks an active human project with that id and advisor. If several
     * catalog projects match, the last one wins. Example: three valid entries for advisors A, A, B
     * give A's first entry and then B's.
     */
    private List<JSONObject[]> matches(Result source) {
        List<JSONObject[]> result = new ArrayList<>();
        JSONArray projects = catalog == null ? null : catalog.optJSONArray("projects");
        if (projects == null) {
            return result;
        }
        Set<String> projectIds = new HashSet<>();
        Set<String> advisorIds = new HashSet<>();
        for (String[] recommendation : source.reply.recommendations) {
            if (projectIds.contains(recommendation[0])
                    || advisorIds.contains(recommendation[1])
                    || trimmed(recommendation[2]).isEmpty()) {
                continue;
            }
            JSONObject project = null;
            for (int i = 0; i < projects.length(); i++) {
                JSONObject candidate = projects.optJSONObject(i);
                if (candidate != null
                        && recommendation[0].equals(candidate.optString("id"))
                        && recommendation[1].equals(candidate.optString("advisorId"))
                        && candidate.optBoolean("active", true)
                        && "human".equals(candidate.optString("kind"))) {
                    project = candidate;
                }
            }
            JSONObject advisor = person(recommendation[1]);
            if (project == null || advisor == null) {
                continue;
            }
            projectIds.add(recommendation[0]);
            advisorIds.add(recommendation[1]);
            try {
                result.add(new JSONObject[]{project, advisor, new JSONObject()
                        .put("reason", recommendation[2])});
            } catch (JSONException ignored) {
                continue;
            }
            if (result.size() == 2) {
                break;
            }
        }
        return result;
    }

    /**
     * Draws nothing when no recommendation matches the catalog, including before the catalog has
     * loaded.
     */
    private void recommendations(Result source) {
        List<JSONObject[]> items = matches(source);
        if (items.isEmpty()) {
            return;
        }
        LinearLayout panel = glass(22, 16);
        TextView label = text(t("想再看深一点时", "想再看深一點時",
                "When you want to go a little deeper"), 10.5f, theme.accent, true);
        label.setLetterSpacing(0.1f);
        panel.addView(label);
        TextView title = serif(t("有些问题，值得与真人一起慢慢看",
                        "有些問題，值得與真人一起慢慢看",
                        "Some questions deserve time with a person."),
                19, theme.ink);
        title.setAccessibilityHeading(true);
        panel.addView(title, spaced(10));
        panel.addView(text(t("这些是与刚才的问题相关的公开项目。是否继续、和谁谈，由你决定。",
                        "這些是與剛才的問題相關的公開方案。是否繼續、和誰談，由你決定。",
                        "These public consultation projects relate to your question. Whether to continue, and whom to speak with, is up to you."),
                12, theme.muted, false), spaced(10));
        for (JSONObject[] item : items) {
            panel.addView(card(item[0], item[1], item[2].optString("reason")), spaced(10));
        }
        panel.addView(text(t("项目开放、具体报价与交付安排，以平台和老师实际确认为准。参考价不代表已开放购买或预约。",
                        "方案開放、具體報價與交付安排，以平台和老師實際確認為準。參考價不代表已開放購買或預約。",
                        "Availability, final quotes, and delivery arrangements need confirmation from the platform and expert. A reference price does not mean a project can be booked or purchased now."),
                10, theme.muted, false), spaced(10));
        results.addView(panel, spaced(14));
    }

    /**
     * Builds one tappable card from the catalog project and consultant. The image is skipped when
     * portrait() yields "", and the content description joins name, project, reason and price so
     * the card reads as one item.
     */
    private View card(JSONObject project, JSONObject person, String reason) {
        LinearLayout card = app.column();
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(app.touchable(shape(NativeTheme.alpha(theme.ink, 0.05),
                theme.hairline(), 14), 14));
        LinearLayout personRow = new LinearLayout(app);
        personRow.setGravity(Gravity.CENTER_VERTICAL);
        String portrait = portrait(person);
        if (!portrait.isEmpty()) {
            ImageView image = new NativeLibraryArt(app).image(portrait, false, 160, false);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(8));
                }
            });
            image.setClipToOutline(true);
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(40), dp(48));
            size.setMarginEnd(dp(10));
            personRow.addView(image, size);
        }
        LinearLayout names = app.column();
        String name = translated(person, "name");
        names.addView(serif(name, 15, theme.ink));
        String role = translated(person, "title");
        if (!role.isEmpty()) {
            TextView title = text(role, 11.5f, theme.muted, false);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            names.addView(title, spaced(2));
        }
        personRow.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(personRow);

        String projectName = translated(project, "title");
        card.addView(text(projectName, 14, theme.ink, true), spaced(8));
        card.addView(text(t("为什么适合这次问题", "為什麼適合這次問題",
                "Why it may fit your question"), 10, theme.muted, false), spaced(8));
        TextView why = text(reason, 12.5f, theme.ink, false);
        why.setLineSpacing(dp(3), 1);
        card.addView(why, spaced(2));

        LinearLayout footer = new LinearLayout(app);
        footer.setGravity(Gravity.BOTTOM);
        LinearLayout priceBox = app.column();
        String[] price = price(project);
        priceBox.addView(text(price[0], 9.5f, theme.muted, false));
        if (price[1] != null) {
            priceBox.addView(serif(price[1], 16, theme.gold), spaced(1));
        }
        footer.addView(priceBox, new LinearLayout.LayoutParams(0, -2, 1));
        footer.addView(text(t("查看老师与项目", "查看老師與方案",
                        "View expert & project") + "  ↗", 12, theme.accent, true));
        card.addView(footer, spaced(8));

        card.setContentDescription(name + "，" + projectName + "，" + reason + "，"
                + price[0] + (price[1] == null ? "" : " " + price[1]));
        card.setOnClickListener(view -> new NativeLibrary(app).openProject(person, project));
        return card;
    }

    /**
     * Only positive cent amounts count. A "pending" price type or no usable amounts gives the
     * quote label with a null amount; otherwise "fixed" is labelled as the project price and any
     * other type as a reference price. Example: cents [5000, 0, 12000] gives two amounts joined by
     * " – ".
     */
    private String[] price(JSONObject project) {
        List<String> amounts = new ArrayList<>();
        JSONArray cents = project.optJSONArray("priceUsdCents");
        for (int i = 0; cents != null && i < cents.length(); i++) {
            long value = cents.optLong(i, 0);
            if (value > 0) {
                amounts.add(NativeCoins.of(app, value));
            }
        }
        String type = project.optString("priceType", "");
        if ("pending".equals(type) || amounts.isEmpty()) {
            return new String[]{t("待报价", "待報價", "Quote to be confirmed"), null};
        }
        String label = "fixed".equals(type)
                ? t("项目定价", "方案定價", "Project price")
                : t("参考价", "參考價", "Reference price");
        return new String[]{label, String.join(" – ", amounts)};
    }

    /**
     * Chooses an image path. The slug comes from the three ids listed, or else from the lowercased
     * name. The consultant's own image is used if it is a site-relative path (not
     * protocol-relative "//") or sits on the one https host listed, unless it is exactly that
     * slug's editorial path, which is swapped for the built-in studio portrait. Unknown slugs
     * without a usable image give "".
     */
    private static String portrait(JSONObject consultant) {
        String id = consultant.optString("id");
        String slug;
        switch (id) {
            case "wuven-nora":
                slug = "nora";
                break;
            case "wuven-mira":
                slug = "mira";
                break;
            case "7bf5bfb1-ebe8-4e7f-8d3b-8a7eac60a79c":
                slug = "lena";
                break;
            default:
                slug = consultant.optString("name").trim().toLowerCase(Locale.ROOT);
                break;
        }
        String image = consultant.opt("image") instanceof String
                ? consultant.optString("image").trim() : "";
        boolean valid = (image.startsWith("/") && !image.startsWith("//"))
                || image.startsWith("https://wuven.example/");
        if (valid && !image.equals("/portraits/" + slug + "-editorial-v2.webp")) {
            return image;
        }
        switch (slug) {
            case "mira":
                return "/portraits/mira-studio-main-v3.webp";
            case "nora":
                return "/portraits/nora-studio-main-v1.jpg";
            case "lena":
                return "/portraits/lena-studio-main-v2.jpg";
            default:
                return "";
        }
    }

    /**
     * For any locale other than zh-CN, a non-blank translations[locale][field] wins; otherwise the
     * base field is used. Both are trimmed, and a non-string value gives "".
     */
    private String translated(JSONObject object, String field) {
        JSONObject translations = object.optJSONObject("translations");
        JSONObject current = translations != null && !"zh-CN".equals(app.locale())
                ? translations.optJSONObject(app.locale()) : null;
        if (current != null && current.opt(field) instanceof String) {
            String value = current.optString(field).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return object.opt(field) instanceof String ? object.optString(field).trim() : "";
    }

    /**
     * The trailing spacer keeps the last panel clear of the bottom edge of the scroll area.
     */
    private void sideNote() {
        LinearLayout panel = glass(18, 14);
        panel.addView(text(t("不必购买服务，也可以继续整理自己的想法。",
                "不必購買服務，也可以繼續整理自己的想法。",
                "You can keep reflecting without purchasing a service."), 12.5f, theme.ink, false));
        panel.addView(link(t("先自己探索", "先自己探索", "Keep exploring on my own") + "  →", true,
                () -> new NativeLibrary(app).openUnderstanding()));
        body.addView(panel, spaced(14));
        View bottom = new View(app);
        body.addView(bottom, new LinearLayout.LayoutParams(-1, dp(28)));
    }

    /**
     * Walks up from the body to the nearest ScrollView; returns null before render() or when there
     * is none, and the scroll helpers then do nothing.
     */
    private ScrollView scroller() {
        for (ViewParent parent = body == null ? null : body.getParent();
             parent != null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) {
                return (ScrollView) parent;
            }
        }
        return null;
    }

    private LinearLayout glass(int radius, int padding) {
        LinearLayout panel = app.column();
        panel.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
        panel.setBackground(new NativeGlass(app, radius, 3));
        app.lift(panel);
        return panel;
    }

    /**
     * A stroke of 0 means no border; otherwise the border is at least one pixel even when 1dp
     * rounds down.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(radius));
        background.setColor(fill);
        if (stroke != 0) {
            background.setStroke(Math.max(1, dp(1)), stroke);
        }
        return background;
    }

    /**
     * The label is created at base size 12 and then resized, so the size argument always wins.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = app.label(value, 12, color, bold);
        view.setTextSize(size);
        return view;
    }

    private TextView serif(String value, float size, int color) {
        TextView view = text(value, size, color, false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        return view;
    }

    /**
     * A disabled link is dimmed and gets no click listener or ripple, so taps do nothing even if
     * it is re-enabled later.
     */
    private TextView link(String value, boolean enabled, Runnable action) {
        TextView view = text(value, 12.5f, theme.accent, true);
        view.setMinHeight(dp(40));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setAlpha(enabled ? 1 : 0.55f);
        view.setEnabled(enabled);
        if (enabled) {
            view.setBackground(app.touchable(null, 9));
            view.setOnClickListener(item -> action.run());
        }
        return view;
    }

    /**
     * Full width and wrap-content height (-1 and -2) with only a top margin, the spacing used
     * between stacked views throughout the page.
     */
    private LinearLayout.LayoutParams spaced(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(margin);
        return params;
    }
}
