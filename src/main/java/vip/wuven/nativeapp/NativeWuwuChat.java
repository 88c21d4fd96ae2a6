/*
 * Runs a chat screen with an AI companion inside a detail page that the activity supplies. open
 * hands render to the activity. render checks consent, start asks the server whether the companion
 * can be used, and draw chooses between a status card and the chat layout. send posts each
 * question with recent history and updates a Turn when the response arrives. paint rebuilds the
 * conversation from the turns list after every state change. start, send, stop and reset all bump
 * a shared version counter, and a response from a request that has been superseded does nothing.
 */
package vip.wuven.nativeapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWuwuChat {
    /**
     * One question and its outcome. status moves from "waiting" to "done", "failed" or "stopped".
     * Only "done" turns show a reply card and can go into the history sent to the server.
     */
    private static final class Turn {
        final int id;
        final String question;
        String status = "waiting";
        String reply = "";
        String note = "";
        /**
         * Recommendation object from the response. send stores it only when its name is not blank.
         * recommendation may remove projectId from it.
         */
        JSONObject teacher;

        Turn(int id, String question) {
            this.id = id;
            this.question = question;
        }
    }

    private final NativeActivity app;
    private final NativeTheme theme;
    private final String question;
    /**
     * Conversation in send order. The last entry is the active turn: it gets the thinking line and
     * the again tool, and stop acts on it.
     */
    private final List<Turn> turns = new ArrayList<>();
    /**
     * Ids of turns that send leaves out of history. It is filled when the server says profanity is
     * not allowed while the device setting still allows it.
     */
    private final Set<Integer> forgotten = new HashSet<>();
    /**
     * Ids whose reply was reported successfully. The report tool is disabled for these turns.
     */
    private final Set<Integer> reported = new HashSet<>();
    private LinearLayout body;
    private LinearLayout conversation;
    private EditText input;
    private TextView send;
    private NativeSmartVoice voice;
    /**
     * One of "unknown", "checking", "ready", "off" or "unavailable". paint draws the conversation
     * only for "ready" or "unknown"; for any other value it falls back to draw.
     */
    private String availability = "unknown";
    /**
     * True from the moment a question is posted until its response, an error, stop or reset. It
     * blocks a second send and turns the send button into a stop button.
     */
    private boolean busy;
    /**
     * Source of Turn ids. reset never clears it, so ids stay unique for the life of this screen.
     */
    private int key;
    /**
     * Each start, send, stop and reset bumps this value. Callbacks compare the value they captured
     * with it and return if it has moved on.
     */
    private int version;
    /**
     * These three each hold one turn id or null. copied is the reply showing the copied caption.
     * reporting is the reply whose report is in flight, which disables every report tool.
     * reportError is the reply showing the report failure line.
     */
    private Integer copied;
    private Integer reporting;
    private Integer reportError;

    private NativeWuwuChat(NativeActivity app, String question) {
        this.app = app;
        theme = app.theme();
        this.question = question;
    }

    /**
     * All view building waits until the activity calls render with the content layout.
     */
    static void open(NativeActivity app, String question) {
        NativeWuwuChat chat = new NativeWuwuChat(app, question);
        app.detail(app.t("梧梧", "梧梧", "Wuwu"), "tearoom", chat::render);
    }

    /**
     * Picks simplified Chinese, traditional Chinese or English text through the activity, in that
     * argument order.
     */
    private String t(String hans, String hant, String en) {
        return app.t(hans, hant, en);
    }

    /**
     * Keeps content as body for every later redraw. Without consent, availability stays "unknown",
     * which draw treats like ready, and consent is asked on the first send.
     */
    private void render(LinearLayout content) {
        body = content;
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
            }

            // stop bumps version, so a reply arriving after the page has left the window is
            // dropped. The voice helper is released here too.
            public void onViewDetachedFromWindow(View view) {
                if (busy) stop();
                if (voice != null) voice.release();
            }
        });
        // The server check runs only when consent was already granted.
        if (NativeAiChatConsent.granted(app)) start();
        else draw();
    }

    /**
     * Each call captures a new version, so if start runs twice, only the later check's answer is
     * applied.
     */
    private void start() {
        int request = ++version;
        availability = "checking";
        draw();
        app.get("/api/companion", response -> {
            if (request != version) return;
            int status = response.optInt("_httpStatus");
            // 403 or a declined flag means "off" even if configured is set. Status 200 with
            // configured true gives "ready". 200 without configured, a 500, or a missing status
            // (optInt gives 0) gives "unavailable".
            availability = status == 403 || response.optBoolean("declined")
                ? "off"
                : status >= 200 && status < 300 && response.optBoolean("configured")
                ? "ready"
                : "unavailable";
            draw();
        }, error -> {
            if (request != version) return;
            availability = "unavailable";
            draw();
        });
    }

    /**
     * Rebuilds body from scratch for the current state. The voice helper is released first because
     * it is attached to the composer bar that removeAllViews discards; chat attaches a fresh one.
     */
    private void draw() {
        if (body == null) return;
        if (voice != null) {
            voice.release();
            voice = null;
        }
        body.removeAllViews();
        body.setPadding(app.dp(12), body.getPaddingTop(), app.dp(12), body.getPaddingBottom());
        // A declined consent choice stored on the device takes precedence over any availability
        // value.
        if (NativeAiChatConsent.declined(app)) {
            card(t("梧梧对话已关闭", "梧梧對話已關閉", "Wuwu chat is off"),
                t("你的选择保存在这台设备上，可以重新选择是否使用 AI。",
                    "你的選擇保存在這台裝置上，可以重新選擇是否使用 AI。",
                    "Your choice is kept on this device. You can choose again whether to use AI."),
                t("重新选择", "重新選擇", "Choose again"),
                () -> NativeAiChatConsent.ask(app, this::start, this::draw));
            return;
        }
        // default covers "ready" and "unknown", and both show the chat.
        switch (availability) {
            case "checking" -> {
                TextView label = app.label(t("正在连接梧梧", "正在連線梧梧", "Connecting to Wuwu"), 13, theme.muted, false);
                label.setGravity(Gravity.CENTER);
                label.setPadding(0, app.dp(80), 0, app.dp(80));
                body.addView(label, new LinearLayout.LayoutParams(-1, -2));
            }
            case "unavailable" -> card(t("暂时连不上梧梧", "暫時連不上梧梧", "Wuwu is not reachable"),
                t("你仍然可以先自己探索，稍后再来。", "你仍然可以先自己探索，稍後再來。",
                    "You can keep exploring on your own and come back later."),
                t("重试", "重試", "Try again"), this::start);
            case "off" -> card(t("梧梧对话已关闭", "梧梧對話已關閉", "Wuwu chat is off"),
                NativePetCopy.declined(app), t("重新选择", "重新選擇", "Choose again"),
                () -> NativeAiChatConsent.ask(app, this::start, this::draw));
            default -> chat();
        }
    }

    /**
     * Centered card with a title, a message and one action. It appends itself to body, so callers
     * clear body first, as draw does.
     */
    private void card(String title, String message, String action, Runnable handler) {
        LinearLayout card = app.column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(app.dp(22), app.dp(28), app.dp(22), app.dp(28));
        card.setBackground(new NativeGlass(app, 24, 3));
        app.lift(card);
        TextView heading = app.label(title, 21, theme.ink, false);
        heading.setTypeface(Typeface.SERIF);
        heading.setGravity(Gravity.CENTER);
        card.addView(heading);
        TextView text = app.label(message, 13, theme.muted, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, app.dp(12), 0, app.dp(12));
        card.addView(text);
        TextView button = app.label(action, 14, theme.accent, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(app.dp(44));
        button.setPadding(app.dp(18), 0, app.dp(18), 0);
        button.setOnClickListener(view -> handler.run());
        card.addView(button);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = app.dp(40);
        body.addView(card, layout);
    }

    /**
     * The conversation column goes above the composer. composer must run before the prefill check
     * because it creates input.
     */
    private void chat() {
        conversation = app.column();
        body.addView(conversation, new LinearLayout.LayoutParams(-1, -2));
        composer();
        // The opening question is copied into the input only when nothing is typed and no turn
        // exists, so a later redraw does not overwrite the user's text. It is cut to the same 1500
        // limit the input's length filter uses.
        if (question != null && !question.trim().isEmpty() && input.getText().length() == 0 && turns.isEmpty()) {
            input.setText(NativePetCopy.limit(question.trim(), 1500));
        }
        paint();
    }

    /**
     * Hour in the device's local time picks the greeting: 0–4 late, 5–11 morning, 12–17 afternoon,
     * 18–23 evening. At 17:59 the hour is 17, which gives afternoon.
     */
    private String greeting() {
        int hour = LocalTime.now().getHour();
        return hour < 5 ? t("夜深了", "夜深了", "It is late")
            : hour < 12 ? t("早上好", "早安", "Good morning")
            : hour < 18 ? t("下午好", "午安", "Good afternoon")
            : t("晚上好", "晚安", "Good evening");
    }

    /**
     * paint adds this panel only while turns is empty. It goes into conversation, which chat must
     * already have created.
     */
    private void welcome() {
        LinearLayout panel = app.column();
        panel.setPadding(app.dp(16), app.dp(16), app.dp(16), app.dp(16));
        panel.setBackground(new NativeGlass(app, 20, 3));
        app.lift(panel);
        panel.addView(app.label("✦  " + greeting(), 13, theme.muted, false));
        TextView title = app.label(t("我是梧梧", "我是梧梧", "I’m Wuwu"), 24, theme.ink, false);
        title.setTypeface(Typeface.SERIF);
        panel.addView(title, spaced(12));
        TextView line = app.label("", 22, theme.ink, false);
        line.setText(NativePetText.speech(t("说吧，今天又是哪件事？", "說吧，今天又是哪件事？",
            "Go on then. What is it today?")));
        line.setTypeface(Typeface.SERIF);
        panel.addView(line, spaced(6));
        TextView subtitle = app.label("", 14, theme.muted, false);
        subtitle.setText(NativePetText.speech(t("整理日常、说说心事，或了解梧问的咨询，都可以从这里开始。",
            "整理日常、說說心事，或了解梧問的諮詢，都可以從這裡開始。",
            "Untangle the everyday, talk something through, or learn about Wuven’s consultations.")));
        subtitle.setLineSpacing(app.dp(3), 1);
        panel.addView(subtitle, spaced(12));
        panel.addView(app.label(t("可以从这里开始", "可以從這裡開始", "You can start here"), 11, theme.muted, false),
            spaced(14));
        // Each prompt pairs a short label with the full question that is put into the input.
        String[][] prompts = {
            {t("日常帮忙", "日常幫忙", "Everyday help"),
                t("想整理一下今天的安排，你可以怎么帮我？",
                    "想整理一下今天的安排，你可以怎麼幫我？",
                    "I want to organize today. How can you help?")},
            {t("说说心事", "說說心事", "Something on my mind"),
                t("最近有件事一直放不下，想先和你聊聊。",
                    "最近有件事一直放不下，想先和你聊聊。",
                    "Something has been on my mind and I would like to talk it through.")},
            {t("平台怎么用", "平台怎麼用", "How Wuven works"),
                t("梧问的咨询怎么预约？", "梧問的諮詢怎麼預約？",
                    "How do I book a consultation on Wuven?")},
            {t("找合适的达人", "找合適的達人", "Choosing an expert"),
                t("我该怎么选合适的达人？", "我該怎麼選合適的達人？",
                    "How should I choose the right expert?")}
        };
        for (String[] prompt : prompts) {
            LinearLayout option = new LinearLayout(app);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(app.dp(12), 0, app.dp(12), 0);
            option.setMinimumHeight(app.dp(42));
            GradientDrawable ground = new GradientDrawable();
            ground.setCornerRadius(app.dp(12));
            ground.setColor(NativeTheme.alpha(theme.panel, .62));
            ground.setStroke(Math.max(1, app.dp(1)), theme.hairline());
            option.setBackground(ground);
            TextView name = app.label(prompt[0], 13, theme.ink, true);
            option.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView mark = app.label("↖", 11, theme.muted, false);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            option.addView(mark);
            // The arrow mark is hidden from accessibility, so the description joins the label and
            // the question for screen readers.
            option.setContentDescription(prompt[0] + "，" + prompt[1]);
            // Tapping only fills the input; the user still has to send. Moving the selection to
            // the end places the caret after the text.
            option.setOnClickListener(view -> {
                input.setText(prompt[1]);
                input.setSelection(input.getText().length());
                input.requestFocus();
            });
            panel.addView(option, spaced(8));
        }
        TextView privacy = app.label(t("登录时，问题和回信会在平台保留 180 天，仅超级管理员及获明确授权查看你私密资料的团队成员可查看。",
            "登入時，問題和回信會在平台保留 180 天，僅超級管理員及獲明確授權查看你私密資料的團隊成員可查看。",
            "If you are signed in, your question and the reply are kept on the platform for 180 days. Only the platform owner and team members explicitly authorized to view your private information can read them."),
            10, theme.muted, false);
        privacy.setLineSpacing(app.dp(3), 1);
        panel.addView(privacy, spaced(10));
        conversation.addView(panel, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the rounded input bar and the footer, and sets the input, send and voice fields that
     * the other methods use.
     */
    private void composer() {
        LinearLayout box = app.column();
        LinearLayout bar = new LinearLayout(app);
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(app.dp(4), app.dp(4), app.dp(4), app.dp(4));
        GradientDrawable ground = new GradientDrawable();
        ground.setCornerRadius(app.dp(26));
        ground.setColor(theme.light ? 0xd6fcfcf8 : NativeTheme.alpha(theme.panel, .90));
        ground.setStroke(Math.max(1, app.dp(1)),
            NativeTheme.alpha(theme.light ? 0x20362D : 0xFFFFFF, theme.light ? .10 : .12));
        bar.setBackground(ground);
        input = new EditText(app);
        input.setBackground(null);
        input.setHint(NativePetCopy.placeholder(app));
        input.setHintTextColor(theme.muted);
        input.setTextColor(theme.ink);
        input.setTextSize(16);
        input.setMaxLines(5);
        input.setMinHeight(app.dp(44));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // This cap matches the 1500 limit that send applies to the trimmed text.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1500) });
        input.setPadding(app.dp(14), app.dp(10), app.dp(6), app.dp(10));
        input.setContentDescription(NativePetCopy.placeholder(app));
        app.caret(input);
        // The keyboard's send action takes the same path as the button. Only that action is
        // consumed; any other returns false.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            send(null);
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            // Every edit repaints the send button, so it enables as soon as the input has text
            // that is not blank.
            public void afterTextChanged(Editable value) {
                paintSend();
            }
        });
        bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        // The voice helper is tied to this bar and input; draw releases it before the bar is
        // discarded.
        voice = NativeSmartVoice.attach(app, bar, input, null);
        send = app.label("↑", 16, theme.muted, true);
        send.setGravity(Gravity.CENTER);
        // One button has two roles: while a reply is pending, it stops it.
        send.setOnClickListener(view -> {
            if (busy) stop();
            else send(null);
        });
        bar.addView(send, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        box.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout footer = new LinearLayout(app);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(app.dp(6), app.dp(7), app.dp(6), 0);
        TextView reset = app.label("✎  " + t("新对话", "新對話", "New chat"), 11, theme.muted, false);
        reset.setMinHeight(app.dp(32));
        reset.setGravity(Gravity.CENTER_VERTICAL);
        reset.setContentDescription(t("新对话", "新對話", "New chat"));
        reset.setOnClickListener(view -> reset());
        footer.addView(reset);
        TextView disclaimer = app.label(t("梧梧的回答由 AI 生成，可能出错，请核实重要信息。",
            "梧梧的回答由 AI 生成，可能出錯，請核實重要資訊。",
            "Wuwu’s answers are generated by AI and can be wrong. Please check what matters."), 9,
            theme.muted, false);
        disclaimer.setGravity(Gravity.END);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(0, -2, 1);
        up.setMarginStart(app.dp(8));
        footer.addView(disclaimer, up);
        box.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2);
        below.topMargin = app.dp(12);
        body.addView(box, below);
    }

    /**
     * Full width, wrap height, with the given top margin in dp.
     */
    private LinearLayout.LayoutParams spaced(int dp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = app.dp(dp);
        return layout;
    }

    /**
     * Bumping version voids any pending reply. key keeps counting, so new turns never reuse old
     * ids.
     */
    private void reset() {
        version++;
        busy = false;
        turns.clear();
        forgotten.clear();
        reported.clear();
        reportError = null;
        reporting = null;
        copied = null;
        if (voice != null) voice.stopReading();
        input.setText("");
        paint();
    }

    /**
     * With retry null, the text comes from the input. With a turn, that turn's question is sent
     * again; the turn is removed before the new one is appended, so a retry moves to the end of
     * the list.
     */
    private void send(Turn retry) {
        String value = NativePetCopy.limit((retry != null ? retry.question : input.getText().toString()).trim(), 1500);
        if (value.isEmpty() || busy) return;
        // Without consent, send asks first. If consent is granted, availability becomes "ready"
        // and the same send runs again, provided the input is still on screen; the other callback
        // redraws.
        if (!NativeAiChatConsent.granted(app)) {
            NativeAiChatConsent.ask(app, () -> {
                availability = "ready";
                if (input.isAttachedToWindow()) send(retry);
            }, this::draw);
            return;
        }
        // The input is cleared only for a new question; a retry leaves whatever the user has
        // typed.
        if (retry != null) turns.remove(retry);
        else input.setText("");
        busy = true;
        Turn turn = new Turn(++key, value);
        JSONArray history = new JSONArray();
        List<JSONObject> memory = new ArrayList<>();
        try {
            // History is built before the new turn is added. It uses done turns that have a reply
            // and are not forgotten, as user and assistant pairs, each text cut to 2000
            // characters.
            for (Turn item : turns) {
                if (!"done".equals(item.status) || item.reply.isEmpty() || forgotten.contains(item.id)) continue;
                memory.add(new JSONObject().put("role", "user")
                    .put("content", NativePetCopy.limit(item.question, 2000)));
                memory.add(new JSONObject().put("role", "assistant")
                    .put("content", NativePetCopy.limit(item.reply, 2000)));
            }
            // Only the last six messages are sent, which is three exchanges. With five usable
            // turns, memory holds 10 entries and i starts at 4.
            for (int i = Math.max(0, memory.size() - 6); i < memory.size(); i++) history.put(memory.get(i));
        } catch (JSONException ignored) {
        }
        turns.add(turn);
        // The version is captured after the turn is added. A later stop, reset or send makes this
        // response do nothing.
        int request = ++version;
        JSONObject payload = new JSONObject();
        try {
            payload.put("locale", app.locale()).put("language", app.locale())
                .put("tz", ZoneId.systemDefault().getId()).put("message", value).put("companion", JSONObject.NULL)
                .put("assistant", "wuwu").put("history", history)
                .put("profanityAllowed", NativeTheme.petProfanity(app));
        } catch (JSONException error) {
            return;
        }
        paint();
        app.post("/api/companion", payload, response -> {
            if (request != version) return;
            busy = false;
            int status = response.optInt("_httpStatus");
            String answer = response.optString("reply", "").trim();
            if (status >= 200 && status < 300 && !answer.isEmpty()) {
                // The server says profanity is not allowed while the device setting allows it. The
                // setting is switched off, and every earlier turn is marked forgotten so its reply
                // leaves future history.
                if (response.has("profanityAllowed") && !response.optBoolean("profanityAllowed", true)
                    && NativeTheme.petProfanity(app)) {
                    NativeTheme.setPetProfanity(app, false);
                    for (Turn item : turns) if (item != turn) forgotten.add(item.id);
                }
                turn.reply = answer;
                turn.status = "done";
                JSONObject guide = response.optJSONObject("teacher");
                if (guide != null && !guide.optString("name", "").trim().isEmpty()) turn.teacher = guide;
            } else {
                turn.status = "failed";
                // A 2xx with a blank reply counts as incomplete. Otherwise the server's code picks
                // the message, and the status decides only when the code is unknown.
                turn.note = failureText(status >= 200 && status < 300 ? "incomplete"
                    : response.optString("code", ""), status);
                // ai_declined also sets availability to "off", so the paint below hands over to
                // draw, which shows the off card.
                if ("ai_declined".equals(response.optString("code"))) availability = "off";
            }
            paint();
        }, error -> {
            if (request != version) return;
            busy = false;
            turn.status = "failed";
            turn.note = failureText("", 0);
            paint();
        });
    }

    /**
     * Bumping version voids the request in flight. If the last turn is still waiting, it is marked
     * stopped and its question goes back into the input for editing.
     */
    private void stop() {
        if (!busy) return;
        version++;
        busy = false;
        Turn turn = turns.isEmpty() ? null : turns.get(turns.size() - 1);
        if (turn != null && "waiting".equals(turn.status)) {
            turn.status = "stopped";
            turn.note = t("已停止这次回答。", "已停止這次回答。", "You stopped this reply.");
            input.setText(turn.question);
        }
        paint();
    }

    /**
     * Codes map to messages in groups. An empty or unknown code falls to default, where 401 or 403
     * means the session has ended. Any other status, including 0 from a transport error, gives the
     * generic retry text. Code "limit" gives the daily-limit message whatever the status.
     */
    private String failureText(String code, int status) {
        return switch (code == null ? "" : code) {
            case "provider_busy", "busy" -> t("梧梧这会儿有些忙。问题已保留，可以稍后重试。",
                "梧梧這會兒有些忙。問題已保留，可以稍後重試。",
                "Wuwu is busy right now. Your question is still here. Please try again later.");
            case "provider_timeout", "timeout" -> t("回复超时，问题已保留，可重试。", "回覆逾時，問題已保留，可重試。",
                "The reply timed out. Your question is still here. Please try again.");
            case "rate_limit", "limit" -> t("今天和梧梧的对话次数已用完，明天再来。",
                "今天和梧梧的對話次數已用完，明天再來。",
                "Today’s conversations with Wuwu have been used up. Come back tomorrow.");
            case "account", "account_unavailable" -> t("此账号暂时无法和梧梧对话。",
                "此帳號暫時無法和梧梧對話。", "This account cannot talk with Wuwu right now.");
            case "incomplete" -> t("回复未完整收到，问题已保留，可重试。", "回覆未完整收到，問題已保留，可重試。",
                "The reply was incomplete. Your question is still here. Please try again.");
            case "ai_declined", "declined" -> NativePetCopy.declined(app);
            case "forbidden", "origin", "invalid_origin" -> t("请从梧问页面重新打开对话。",
                "請從梧問頁面重新打開對話。", "Please reopen this conversation from a Wuven page.");
            case "unavailable", "off" -> t("暂时连不上梧梧。问题已保留，可以重试。",
                "暫時連不上梧梧。問題已保留，可以重試。",
                "Wuwu is not reachable right now. Your question is still here. Please try again.");
            default -> status == 401 || status == 403
                ? t("登录状态已失效，请重新登录。", "登入狀態已失效，請重新登入。",
                "Your session has ended. Please sign in again.")
                : t("未收到回复，问题已保留，可以重试。", "未收到回覆，問題已保留，可以重試。",
                "A reply did not arrive. Your question is still here. Please try again.");
        };
    }

    /**
     * Shows the copied caption on this turn and clears it 1600 ms later, unless another copy has
     * moved copied to a different turn in the meantime.
     */
    private void copy(Turn turn) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(t("梧梧", "梧梧", "Wuwu"), turn.reply));
        copied = turn.id;
        paint();
        body.postDelayed(() -> {
            // copied is checked for null before it is unboxed for the comparison.
            if (copied != null && copied == turn.id) {
                copied = null;
                paint();
            }
        }, 1600);
    }

    /**
     * Only one report runs at a time. A reply can be reported only while its turn is done and not
     * yet reported.
     */
    private void report(Turn turn) {
        if (!"done".equals(turn.status) || reported.contains(turn.id) || reporting != null) return;
        reporting = turn.id;
        reportError = null;
        paint();
        JSONObject payload = new JSONObject();
        try {
            payload.put("reply", NativePetCopy.limit(turn.reply, 2000));
        } catch (JSONException ignored) {
            return;
        }
        app.post("/api/companion/report", payload, response -> {
            if (reporting == null || reporting != turn.id) return;
            int status = response.optInt("_httpStatus");
            // Only a 2xx whose code is "reported" counts as success. Anything else marks this turn
            // with the failure line.
            if (status >= 200 && status < 300 && "reported".equals(response.optString("code"))) reported.add(turn.id);
            else reportError = turn.id;
            reporting = null;
            paint();
        }, error -> {
            if (reporting == null || reporting != turn.id) return;
            reportError = turn.id;
            reporting = null;
            paint();
        });
    }

    /**
     * Called from the text watcher and from paint. While busy, the button shows a stop square and
     * stays enabled even with an empty input. Otherwise it is disabled until the trimmed input has
     * text.
     */
    private void paintSend() {
        // Guards calls made before composer has created the button.
        if (send == null) return;
        boolean empty = input.getText().toString().trim().isEmpty();
        GradientDrawable ground = new GradientDrawable();
        ground.setShape(GradientDrawable.OVAL);
        if (busy) {
            send.setText("■");
            send.setTextSize(12);
            send.setTextColor(theme.ink);
            ground.setColor(NativeTheme.alpha(theme.ink, .10));
            send.setContentDescription(NativePetCopy.stop(app));
            send.setEnabled(true);
        } else {
            send.setText("↑");
            send.setTextSize(16);
            send.setTextColor(empty ? theme.muted : 0xff16130e);
            ground.setColor(empty ? NativeTheme.alpha(theme.ink, .10) : theme.accent);
            send.setContentDescription(NativePetCopy.send(app));
            send.setEnabled(!empty);
        }
        send.setBackground(ground);
    }

    /**
     * Central refresh after every state change. Unless the chat is built and availability is
     * "ready" or "unknown", it hands over to draw, which may rebuild the whole body.
     */
    private void paint() {
        if (conversation == null || (!"ready".equals(availability) && !"unknown".equals(availability))) {
            draw();
            return;
        }
        paintSend();
        conversation.removeAllViews();
        if (turns.isEmpty()) welcome();
        // The active turn is the last one. Only it gets the again tool, and only it can show the
        // thinking line.
        Turn active = turns.isEmpty() ? null : turns.get(turns.size() - 1);
        for (Turn item : turns) turn(item, item == active);
        if (active != null && "waiting".equals(active.status)) {
            TextView typing = app.label("•••  " + t("梧梧在想", "梧梧在想", "Wuwu is thinking"),
                12, theme.muted, false);
            typing.setPadding(app.dp(4), 0, 0, 0);
            conversation.addView(typing, spaced(12));
        }
        ScrollView scroll = null;
        // Walks up the parents of body to the nearest ScrollView, if there is one.
        for (ViewParent parent = body.getParent(); parent != null && scroll == null; parent = parent.getParent()) {
            if (parent instanceof ScrollView) scroll = (ScrollView) parent;
        }
        if (!turns.isEmpty() && scroll != null) {
            ScrollView view = scroll;
            // post defers the scroll so the heights read can include the views just added. The
            // target is body height minus viewport height, floored at 0: a 2400 px body in a 1800
            // px viewport scrolls to 600.
            view.post(() -> view.smoothScrollTo(0, Math.max(0, body.getHeight() - view.getHeight())));
        }
    }

    /**
     * The question bubble is always shown, on the right. Below it goes a reply card for done
     * turns, a note with a retry link for stopped or failed ones, and nothing while the turn is
     * waiting.
     */
    private void turn(Turn turn, boolean active) {
        LinearLayout item = app.column();
        LinearLayout right = new LinearLayout(app);
        right.setGravity(Gravity.END);
        right.setPadding(app.dp(40), 0, 0, 0);
        TextView question = app.label(turn.question, 14, 0xff16130e, false);
        question.setLineSpacing(app.dp(3), 1);
        question.setPadding(app.dp(13), app.dp(9), app.dp(13), app.dp(9));
        GradientDrawable ground = new GradientDrawable();
        ground.setCornerRadius(app.dp(16));
        ground.setColor(theme.accent);
        question.setBackground(ground);
        question.setTextIsSelectable(true);
        right.addView(question);
        item.addView(right, new LinearLayout.LayoutParams(-1, -2));
        if ("done".equals(turn.status)) {
            LinearLayout card = app.column();
            card.setPadding(app.dp(13), app.dp(13), app.dp(13), app.dp(13));
            card.setBackground(new NativeGlass(app, 16, 3));
            app.lift(card);
            card.addView(app.label(t("梧梧的回复", "梧梧的回覆", "Wuwu replied"), 10, theme.accent, false));
            TextView text = app.label("", 14, theme.ink, false);
            text.setText(NativePetText.speech(turn.reply));
            text.setLineSpacing(app.dp(4), 1);
            text.setTextIsSelectable(true);
            card.addView(text, spaced(7));
            if (turn.teacher != null) card.addView(recommendation(turn.teacher), spaced(7));
            card.addView(tools(turn, active), spaced(4));
            if (reportError != null && reportError == turn.id) card.addView(app.label(
                NativePetCopy.reportFailed(app), 11, theme.light ? 0xff9c3a24 : 0xffffb4a2, false));
            item.addView(card, spaced(10));
        } else if ("stopped".equals(turn.status) || "failed".equals(turn.status)) {
            LinearLayout card = app.column();
            card.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(app.dp(14));
            background.setColor(NativeTheme.alpha(theme.panel, .55));
            card.setBackground(background);
            card.addView(app.label("!  " + turn.note, 12, theme.muted, false));
            TextView retry = app.label(t("重试这条", "重試這條", "Retry this question"), 12, theme.accent, true);
            retry.setMinHeight(app.dp(32));
            retry.setGravity(Gravity.CENTER_VERTICAL);
            // Resends this turn's question; send removes the turn and appends a fresh one.
            retry.setOnClickListener(view -> send(turn));
            card.addView(retry, spaced(6));
            item.addView(card, spaced(10));
        }
        conversation.addView(item, spaced(12));
    }

    /**
     * Action row under a reply: read aloud (only when a voice helper exists), copy, again, and
     * report. The row is wrapped in a horizontal scroller so long captions do not squeeze it.
     */
    private View tools(Turn turn, boolean active) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (voice != null) row.addView(tool(NativeSmartVoice.readCaption(app, voice.reading(turn.id)), true,
            () -> {
                voice.read(turn.id, turn.reply);
                paint();
            }));
        row.addView(tool(copied != null && copied == turn.id ? NativePetCopy.copied(app)
            : NativePetCopy.copy(app), true, () -> copy(turn)));
        // Again appears only on the active turn and is disabled while busy. It clears this turn's
        // copied and report-failure marks before resending, because send replaces the turn.
        if (active) row.addView(tool(NativePetCopy.again(app), !busy, () -> {
            if (copied != null && copied == turn.id) copied = null;
            if (reportError != null && reportError == turn.id) reportError = null;
            send(turn);
        }));
        String report = reported.contains(turn.id) ? NativePetCopy.reported(app)
            : reporting != null && reporting == turn.id ? NativePetCopy.reporting(app)
            : NativePetCopy.report(app);
        // Report is disabled for turns already reported, and for every turn while any report is in
        // flight.
        row.addView(tool(report, !reported.contains(turn.id) && reporting == null, () -> report(turn)));
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    /**
     * A disabled tool is dimmed and gets no click listener at all.
     */
    private TextView tool(String text, boolean enabled, Runnable action) {
        TextView label = app.label(text, 12, theme.muted, false);
        label.setPadding(app.dp(7), 0, app.dp(7), 0);
        label.setMinHeight(app.dp(32));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setAlpha(enabled ? 1 : .55f);
        if (enabled) label.setOnClickListener(view -> action.run());
        return label;
    }

    private View recommendation(JSONObject item) {
        LinearLayout card = app.column();
        card.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        GradientDrawable ground = new GradientDrawable();
        ground.setCornerRadius(app.dp(14));
        ground.setColor(NativeTheme.alpha(theme.ink, .06));
        ground.setStroke(Math.max(1, app.dp(1)), theme.hairline());
        card.setBackground(ground);
        String projectId = item.optString("projectId", "");
        // A project counts only when projectId is 1 to 120 letters, digits, underscores or
        // hyphens. "abc_1" qualifies, while "a b" and an empty id do not.
        boolean safeProject = projectId.matches("[a-zA-Z0-9_-]{1,120}");
        card.addView(app.label(t("可以和达人聊聊", "可以和達人聊聊", "Talk it over with an expert"), 10, theme.muted, false));
        card.addView(app.label(item.optString("name"), 14, theme.ink, true), spaced(3));
        String projectTitle = item.optString("projectTitle", "");
        if (safeProject && !projectTitle.isEmpty())
            card.addView(app.label(projectTitle, 12, theme.ink, false), spaced(3));
        // Falls back to title when reason is empty.
        String reason = item.optString("reason", "").isEmpty()
            ? item.optString("title", "") : item.optString("reason");
        if (!reason.isEmpty()) {
            TextView detail = app.label(reason, 12, theme.muted, false);
            detail.setLineSpacing(app.dp(3), 1);
            card.addView(detail, spaced(3));
        }
        // The card becomes tappable only with a qualifying project or a non-empty id, and the link
        // text says which case applies.
        if (safeProject || !item.optString("id", "").isEmpty()) {
            card.addView(app.label(t(safeProject ? "查看项目与服务方式" : "了解达人",
                safeProject ? "查看方案與服務方式" : "了解達人",
                safeProject ? "View service and options" : "Meet the Expert") + "  ↗", 12,
                theme.accent, true), spaced(5));
            // A projectId that fails the check is removed from the stored teacher object before it
            // is passed to openTeacher.
            if (!safeProject) item.remove("projectId");
            card.setOnClickListener(view -> NativePetChat.openTeacher(app, item));
        }
        return card;
    }
}
