/*
 * Builds an optional card that sends a tool's locally computed result to a server interpretation
 * endpoint and shows the reply under it. attach maps the tool to an endpoint, request checks the
 * stored values and turns them into a request body, and show builds the card. A tap runs start,
 * which checks the in-flight guard and the stored consent choice before send posts the body. A 2xx
 * reply goes to a per-tool renderer that checks it against the local cards and then fills the
 * output column and the copy text; any other reply goes to explain, which turns its error code
 * into a message.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeToolInterpretation {
    /**
     * After 90 seconds a pending timestamp no longer blocks start, so a reply that never arrives
     * cannot keep every card locked.
     */
    private static final long STALE_MS = 90_000L;
    // Start time of the reading still in flight, shared across instances; 0 when none.
    private static long pendingSince;
    /**
     * Names and values for the stored AI consent choice; this class compares only GRANTED and
     * DECLINED against the value consent() returns.
     */
    static final String CONSENT_STORE = "wuven.native.ai-consent", CONSENT_KEY = "aiConsent", CONSENT_VERSION_KEY = "aiConsentVersion", GRANTED = "granted", DECLINED = "declined";
    static final int CONSENT_VERSION = 2;

    private final NativeToolStudio studio;
    private final NativeActivity app;
    private final String tool, path;
    private final JSONObject local;
    /**
     * Request body built once in show; null means there is nothing to send.
     */
    private JSONObject body;
    /**
     * busy is true from send until a callback runs settle; questionMissing is set by request when
     * the question is blank, and makes show print a prompt instead of a button.
     */
    private boolean busy, questionMissing;
    private LinearLayout output;
    private Button ask, signIn, copy;
    private TextView status;
    /**
     * Text put on the clipboard; it stays empty until a renderer fills it, and renderIching never
     * fills it.
     */
    private String copyText = "";

    /**
     * Private, so instances come only through attach, after the endpoint is known and local is
     * non-null.
     */
    private NativeToolInterpretation(NativeToolStudio studio, String tool, String path, JSONObject local) {
        this.studio = studio;
        this.app = studio.app;
        this.tool = tool;
        this.path = path;
        this.local = local;
    }

    /**
     * Adds nothing when the tool has no endpoint or local is null; show can still decide to add
     * nothing.
     */
    static void attach(NativeToolStudio studio, LinearLayout parent, String tool, JSONObject local) {
        String path = path(tool);
        if (path != null && local != null) new NativeToolInterpretation(studio, tool, path, local).show(parent);
    }

    /**
     * Any tool not listed yields null, so request's default maya branch is reached only for
     * "maya-personal".
     */
    private static String path(String tool) {
        if (tool == null) return null;
        switch (tool) {
            case "iching": return "/api/iching/interpret";
            case "maya-personal": return "/api/maya/interpret";
            case "runes": return "/api/runes/interpret";
            case "astrodice": return "/api/astrodice/interpret";
        }
        return null;
    }

    private String tr(String hans, String hant, String en) {
        return studio.tr(hans, hant, en);
    }

    /**
     * Reads local "values" and returns null on a missing object, an unexpected key, a failed
     * check, or a JSONException such as lineValues not parsing as an array. A null result with
     * questionMissing still false hides the whole card.
     */
    private JSONObject request() {
        JSONObject v = local.optJSONObject("values");
        if (v == null) return null;
        try {
            switch (tool) {
                case "iching":
                    return iching(v);
                case "astrodice":
                    // Astrodice values may hold only question and seed; seeded checks that both
                    // are present.
                    if (!only(v, "question", "seed")) return null;
                    return seeded(v);
                case "runes":
                    // count must be the string "3"; a numeric 3 fails because string returns null
                    // for anything that is not a String.
                    if (!only(v, "question", "seed", "count", "runesVersion")
                            || !"3".equals(string(v, "count")) || string(v, "runesVersion") == null) return null;
                    return seeded(v);
                default:
                    return maya(v);
            }
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Every listed value must be a String, and lineValues must parse as a six-entry JSON array.
     * The question check runs last, so questionMissing is set only when everything else is valid.
     */
    private JSONObject iching(JSONObject v) throws JSONException {
        if (!only(v, "method", "lineValues", "coinFaces", "question", "category", "castAt", "contentVersion", "ruleVersion")) return null;
        JSONObject session = new JSONObject();
        for (String k : new String[]{"method", "question", "category", "castAt", "contentVersion", "ruleVersion"}) {
            String x = string(v, k); if (x == null) return null; session.put(k, x);
        }
        String lines = string(v, "lineValues"); if (lines == null) return null;
        JSONArray ls = new JSONArray(lines); if (ls.length() != 6) return null; session.put("lineValues", ls);
        boolean coins = "coins".equals(string(v, "method"));
        // coinFaces must be present exactly when method is "coins"; for example, method "coins"
        // without coinFaces is rejected, and so is any other method with coinFaces.
        if (coins != v.has("coinFaces")) return null;
        if (coins) {
            String faces = string(v, "coinFaces"); if (faces == null) return null;
            session.put("coinFaces", new JSONArray(faces));
        }
        // The loop above already required question as a String, so trim cannot be called on null
        // here.
        if (string(v, "question").trim().isEmpty()) { questionMissing = true; return null; }
        return new JSONObject().put("locale", app.locale()).put("session", session);
    }

    /**
     * The seed must be 1 to 10 digits and at most 0xffffffff, which is 4294967295. For example,
     * "4294967296" passes the regex but fails the range check. Ten digits always fit in a long, so
     * parseLong cannot overflow. The seed is sent as the original string.
     */
    private JSONObject seeded(JSONObject v) throws JSONException {
        String q = string(v, "question"), seed = string(v, "seed");
        if (q == null || seed == null || !seed.matches("[0-9]{1,10}") || Long.parseLong(seed) > 0xffff_ffffL) return null;
        if (q.trim().isEmpty()) { questionMissing = true; return null; }
        return new JSONObject().put("locale", app.locale()).put("question", q).put("seed", seed);
    }

    private JSONObject maya(JSONObject v) throws JSONException {
        // mayaVersion is required but not sent; renderMaya later matches it against the reply's
        // dataVersion.
        if (!only(v, "birthDate", "mayaVersion", "leapDayPhase")) return null;
        String date = string(v, "birthDate"), phase = string(v, "leapDayPhase");
        // Only the date's shape is checked, so "2023-13-45" passes.
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || string(v, "mayaVersion") == null) return null;
        // leapDayPhase is optional. If the key is present with a non-String value, phase is null
        // and matches neither allowed string, so the request is rejected.
        if (v.has("leapDayPhase") && !"before-noon".equals(phase) && !"after-noon".equals(phase)) return null;
        JSONObject out = new JSONObject().put("birthDate", date).put("locale", app.locale());
        if (phase != null) out.put("leapDayPhase", phase); return out;
    }

    /**
     * Returns true when every key is in the allowed list, including for an empty object. Keys that
     * are absent are not checked here, so callers test required keys separately.
     */
    private static boolean only(JSONObject object, String... allowed) {
        List<String> names = Arrays.asList(allowed);
        for (Iterator<String> it = object.keys(); it.hasNext();) if (!names.contains(it.next())) return false;
        return true;
    }

    /**
     * Numbers, nested objects and JSONObject.NULL all come back as null, so only real strings
     * pass.
     */
    private static String string(JSONObject object, String key) {
        Object value = object.opt(key); return value instanceof String ? (String) value : null;
    }

    /**
     * Returns the trimmed value, or null when the value is missing or blank.
     */
    private static String text(JSONObject object, String key) {
        String value = string(object, key); return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Has three outcomes: nothing when request is invalid, a prompt-only card when the question is
     * missing, or the full card. The sign-in and copy buttons start hidden.
     */
    private void show(LinearLayout parent) {
        body = request();
        if (body == null && !questionMissing) return;
        LinearLayout card = studio.panel(parent, 16, 12);
        studio.title(card, "iching".equals(tool)
                ? tr("梧梧补充 · 结合你的问题", "梧梧補充 · 結合你的問題", "Wuwu’s reflection · your question in context")
                : tr("梧梧解读", "梧梧解讀", "Wuwu reading"), 19, 0, 5);
        for (String disclosure : notes()) studio.note(card, disclosure, 13, 3, 0);
        privacy(card);
        // Here body is null only because questionMissing is set. ask, status and output are never
        // created, so start and send never run for this card.
        if (body == null) {
            studio.note(card, questionNeeded(), 13, 8, 0).setTextColor(NativeToolStudio.GOLD);
            return;
        }
        ask = studio.button(card, askCaption(), true, this::start);
        signIn = studio.button(card, tr("重新登录", "重新登入", "Sign in again"), false,
                () -> app.openHomeSignIn(() -> studio.open(tool)));
        signIn.setVisibility(View.GONE);
        status = studio.status(card); output = app.column(); studio.add(card, output, 0, 0);
        copy = studio.button(card, copyCaption(), false, this::copy); copy.setVisibility(View.GONE);
        // An earlier decline is shown at once, but the button stays usable: since consent is not
        // GRANTED, a tap opens the dialog again.
        if (DECLINED.equals(consent())) studio.message(status, declinedNote());
    }

    private void privacy(LinearLayout parent) {
        String label = tr("隐私说明", "隱私說明", "Privacy notice");
        TextView link = app.label(label + "  ›", 12, NativeToolStudio.GOLD, false);
        // The 44dp minimum height gives the link a usable touch target. The content description
        // leaves out the arrow.
        link.setGravity(Gravity.CENTER_VERTICAL); link.setMinHeight(app.dp(44)); link.setFocusable(true);
        link.setContentDescription(label); link.setOnClickListener(v -> app.openWeb("/privacy", label));
        studio.add(parent, link, 2, 0);
    }

    /**
     * Ignores taps while this card is busy or detached. A reading started by any card within
     * STALE_MS also blocks it: a stamp set 30000 ms ago blocks, one set 95000 ms ago does not. Any
     * consent value other than GRANTED, including none, opens the dialog.
     */
    private void start() {
        if (busy || !ask.isAttachedToWindow()) return;
        if (pendingSince != 0 && SystemClock.elapsedRealtime() - pendingSince < STALE_MS) {
            studio.message(status, tr("上一次梧梧解读还在进行，请稍后再试。", "上一次梧梧解讀還在進行，請稍後再試。", "An earlier Wuwu reading is still in progress. Please try again shortly."));
            return;
        }
        if (GRANTED.equals(consent())) send(); else askConsent();
    }

    private String consent() { return NativeAiChatConsent.choice(app); }

    /**
     * The dialog can outlive the card, or a send may already be running, so the positive button
     * sends only when ask is still attached and not busy. The negative button stores the decline.
     * The neutral button opens the privacy page without storing a choice.
     */
    private void askConsent() {
        String privacy = tr("隐私说明", "隱私說明", "Privacy notice");
        new AlertDialog.Builder(app)
                .setTitle(tr("使用 AI 前，先问你一声", "使用 AI 前，先問你一聲", "Before you use AI"))
                .setMessage(tr("梧梧解读需要把内容交给第三方 AI 服务才能生成回复。\n\n发送什么：你写下的问题（周易还包括分类），以及这次解读需要的结果，比如卦象、抽到的符文、掷出的骰子或马雅印记。登录后，AI 对话还会附上称呼、生肖和星座、今天在梧问做过的事、临近的咨询和之前聊过的要点。聊过的要点最多保留 90 天，关闭 AI 功能时一并删除。不发送你的邮箱、密码和付款信息。\n\n发给谁：DeepSeek；DeepSeek 无法响应时由 MiniMax 或 Z.ai 接替。\n\n用途：只用于生成给你的回复。你的问答记录也可能由平台交给同样的 AI 服务，整理成个性化项目推荐，详情见隐私说明。\n\n不同意也可以继续使用这些工具的免费结果。你的选择保存在这台设备上，之后可以在这里重新选择。",
                        "梧梧解讀需要把內容交給第三方 AI 服務才能生成回覆。\n\n傳送什麼：你寫下的問題（周易還包括分類），以及這次解讀需要的結果，比如卦象、抽到的符文、擲出的骰子或馬雅印記。登入後，AI 對話還會附上稱呼、生肖和星座、今天在梧問做過的事、臨近的諮詢和之前聊過的要點。聊過的要點最多保留 90 天，關閉 AI 功能時一併刪除。不傳送你的電子郵件、密碼和付款資訊。\n\n傳給誰：DeepSeek；DeepSeek 無法回應時由 MiniMax 或 Z.ai 接替。\n\n用途：只用於生成給你的回覆。你的問答紀錄也可能由平台交給同樣的 AI 服務，整理成個人化方案推薦，詳情見隱私說明。\n\n不同意也可以繼續使用這些工具的免費結果。你的選擇保存在這台裝置上，之後可以在這裡重新選擇。",
                        "Wuwu readings need to send content to a third-party AI service to generate a reply.\n\nWhat is sent: the question you write (and the category, for the I Ching), and the result this reading needs, such as the hexagram, the runes or dice drawn, or your Maya signature. Once you are signed in, AI chats also include your name, zodiac animal and sun sign, what you did on Wuven today, an upcoming consultation and points from earlier chats. Points from earlier chats are kept up to 90 days and deleted when you turn AI off. Your email address, password and payment details are not sent.\n\nWho receives it: DeepSeek, with MiniMax or Z.ai as backup when DeepSeek cannot respond.\n\nPurpose: only to generate replies for you. The platform may also give your question-and-answer records to the same AI services to prepare personalized project suggestions. See the privacy notice for details.\n\nIf you decline, you can still use these tools’ free results. Your choice is kept on this device, and you can change it here later."))
                .setPositiveButton(tr("同意并使用 AI", "同意並使用 AI", "Agree and use AI"), (d, i) -> {
                    NativeWelcome.chooseAi(app, true);
                    if (ask.isAttachedToWindow() && !busy) send();
                })
                .setNegativeButton(tr("暂不使用", "暫不使用", "Not now"), (d, i) -> {
                    NativeWelcome.chooseAi(app, false);
                    if (status.isAttachedToWindow()) studio.message(status, declinedNote());
                })
                .setNeutralButton(privacy, (d, i) -> app.openWeb("/privacy", privacy))
                .show();
    }

    /**
     * Marks this card busy, stamps the shared pendingSince, and clears the previous output, copy
     * text and buttons before posting.
     */
    private void send() {
        // sentAt keeps this request's stamp so the callbacks clear pendingSince only if no newer
        // request has replaced it.
        busy = true; long sentAt = pendingSince = SystemClock.elapsedRealtime();
        signIn.setVisibility(View.GONE); copy.setVisibility(View.GONE); output.removeAllViews(); copyText = "";
        ask.setEnabled(false); ask.setText(busyCaption()); studio.message(status, "");
        studio.closeKeys(ask);
        app.post(path, body, data -> {
            if (pendingSince == sentAt) pendingSince = 0;
            // The card may be gone by the time the reply arrives, so views are updated only when
            // ask is still attached.
            if (!ask.isAttachedToWindow()) return;
            // A missing _httpStatus defaults to 0, which counts as failure. settle runs before
            // explain, so explain can disable or hide ask afterwards and that state sticks.
            settle(); int code = data.optInt("_httpStatus", 0); boolean success = code >= 200 && code < 300;
            if (success && render(data)) {
                // Hiding ask allows one successful reading per card. The copy button stays hidden
                // for iching because renderIching leaves copyText empty.
                studio.message(status, ""); ask.setVisibility(View.GONE);
                if (!"iching".equals(tool)) { copy.setText(copyCaption()); copy.setVisibility(View.VISIBLE); }
            } else {
                // Clears anything a renderer added before rejecting the reply. A 2xx reply that
                // fails validation shows the generic failure message, not explain's.
                output.removeAllViews(); studio.message(status, success ? failed() : explain(data, code));
            }
        }, error -> {
            if (pendingSince == sentAt) pendingSince = 0;
            if (ask.isAttachedToWindow()) { settle(); studio.message(status, tr("未能连接在线解读，", "未能連接線上解讀，", "The online reading couldn’t be reached. ") + kept() + tr("。请稍后重试。", "。請稍後重試。", ". Please try again later.")); }
        });
    }

    /**
     * Restores the idle button; send called setEnabled(false) and changed the caption.
     */
    private void settle() { busy = false; ask.setEnabled(true); ask.setText(askCaption()); }

    /**
     * Checks run in this order. account_unavailable with a 401 reveals sign-in, and any other
     * status gets the contact message. rate_limit or HTTP 429 keeps ask disabled until the card is
     * rebuilt. crisis and unsupported_question hide ask. Unknown codes fall through to failed().
     */
    private String explain(JSONObject error, int code) {
        String value = error.optString("code");
        if ("ai_declined".equals(value)) return declinedNote();
        if ("account_unavailable".equals(value) && code == 401) { signIn.setVisibility(View.VISIBLE); return tr("登录状态已失效，请重新登录。", "登入狀態已失效，請重新登入。", "Your sign-in has expired. Sign in again."); }
        if ("account_unavailable".equals(value)) return tr("此账号暂时无法使用在线解读，请联系平台。", "此帳號暫時無法使用線上解讀，請聯絡平台。", "This account can’t use online readings for now. Please contact Wuven.");
        if ("rate_limit".equals(value) || code == 429) { ask.setEnabled(false); return tr("今天的在线探索次数已用完。", "今天的線上探索次數已用完。", "Today’s online exploration limit has been reached."); }
        if ("busy".equals(value)) return tr("这次解读正在处理或已经完成，请勿重复提交。", "這次解讀正在處理或已經完成，請勿重複提交。", "This reading is already in progress or complete. There’s no need to send it again.");
        if ("provider_busy".equals(value)) return tr("在线解读服务暂时繁忙，请稍后再试。", "線上解讀服務暫時繁忙，請稍後再試。", "The online reading service is busy. Please try again shortly.");
        if ("crisis".equals(value)) { ask.setVisibility(View.GONE); return crisis(); }
        if ("unsupported_question".equals(value)) { ask.setVisibility(View.GONE); return unsupported(); }
        if ("unavailable".equals(value) || "provider_auth_unavailable".equals(value) || "provider_balance_unavailable".equals(value))
            return tr("在线解读暂时不可用，", "線上解讀暫時無法使用，", "Online readings are unavailable for now. ") + kept() + tr("。", "。", ".");
        return failed();
    }

    private String failed() {
        return tr("这次没有完成梧梧解读，", "這次沒有完成梧梧解讀，", "Wuwu’s reading couldn’t be completed. ") + kept() + tr("。你可以稍后手动重试。", "。你可以稍後手動重試。", ". You can try again later.");
    }

    /**
     * Any tool other than the three named cases is treated as maya, matching request's default.
     */
    private boolean render(JSONObject data) {
        switch (tool) {
            case "iching": return renderIching(data);
            case "runes": return renderRunes(data);
            case "astrodice": return renderDice(data);
            default: return renderMaya(data);
        }
    }

    /**
     * All three fields must be non-blank or nothing is drawn. copyText is left empty.
     */
    private boolean renderIching(JSONObject data) {
        String summary = text(data, "summary"), reflection = text(data, "reflection"), next = text(data, "nextStep");
        if (summary == null || reflection == null || next == null) return false;
        block(tr("从卦象看问题", "從卦象看問題", "A perspective on your question"), summary);
        block(tr("可以核对的现实线索", "可以核對的現實線索", "Real-world details to check"), reflection);
        block(tr("留给自己的下一步", "留給自己的下一步", "A possible next step"), next);
        return true;
    }

    /**
     * The reply locale must be "zh-TW", whatever locale was sent. draw, interpretations and the
     * local cards must each hold exactly three entries, matched by index. The whole reply is
     * rejected before anything is drawn.
     */
    private boolean renderRunes(JSONObject data) {
        JSONArray draw = data.optJSONArray("draw"), interpretations = data.optJSONArray("interpretations");
        JSONArray cards = local.optJSONArray("cards");
        if (!"zh-TW".equals(data.optString("locale")) || draw == null || interpretations == null || cards == null
                || draw.length() != 3 || interpretations.length() != 3 || cards.length() != 3) return false;
        String[] headings = new String[3], bodies = new String[3];
        for (int i = 0; i < 3; i++) {
            JSONObject d = draw.optJSONObject(i), it = interpretations.optJSONObject(i), c = cards.optJSONObject(i);
            if (d == null || it == null || c == null) return false;
            String id = d.optString("id"), pos = d.optString("position"), ori = d.optString("orientation");
            // Each id must equal both the card code and the interpretation id. Position and
            // orientation must agree, and the card's reversed flag must be true exactly when the
            // orientation is "reversed".
            if (id.isEmpty() || !id.equals(c.optString("code")) || !id.equals(it.optString("id"))
                    || !pos.equals(it.optString("position")) || !ori.equals(it.optString("orientation"))
                    || c.optBoolean("reversed") != "reversed".equals(ori)) return false;
            // The interpretation text is stored into bodies[i] in the same statement and is
            // checked for null just below.
            String place = position(pos), way = orientation(ori), text = bodies[i] = text(it, "text");
            if (place == null || way == null || text == null) return false;
            // Heading example: place "Present", the card's symbol and title, then the orientation
            // label in full-width brackets.
            headings[i] = place + " · " + c.optString("symbol") + " " + c.optString("title") + "（" + way + "）";
        }
        StringBuilder all = new StringBuilder();
        // The second loop draws the blocks and builds the copy text. Each heading is followed by
        // its body, and entries are separated by a blank line.
        for (int i = 0; i < 3; i++) {
            block(headings[i], bodies[i]); if (all.length() != 0) all.append("\n\n");
            all.append(headings[i]).append('\n').append(bodies[i]);
        }
        copyText = all.toString(); return true;
    }

    /**
     * An unknown position returns null, which makes renderRunes reject the reply.
     */
    private String position(String value) {
        switch (value) {
            case "present": return tr("现况", "現況", "Present");
            case "action": return tr("行动", "行動", "Action");
            case "development": return tr("发展", "發展", "Development");
        }
        return null;
    }

    /**
     * "neutral" covers a rune drawn without reversal. Unknown values return null and reject the
     * reply.
     */
    private String orientation(String value) {
        switch (value) {
            case "upright": return tr("正位", "正位", "upright");
            case "reversed": return tr("逆位", "逆位", "reversed");
            case "neutral": return tr("不分正逆", "不分正逆", "no reversed reading");
        }
        return null;
    }

    /**
     * The reply's dice object must hold planet, zodiac and house entries whose ids equal the codes
     * of local cards 0, 1 and 2. The copy text starts with "position：title" lines.
     */
    private boolean renderDice(JSONObject data) {
        JSONObject dice = data.optJSONObject("dice"); JSONArray cards = local.optJSONArray("cards");
        if (!"zh-TW".equals(data.optString("locale")) || dice == null || cards == null || cards.length() != 3) return false;
        String[] symbols = {"planet", "zodiac", "house"};
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            JSONObject d = dice.optJSONObject(symbols[i]), c = cards.optJSONObject(i);
            if (d == null || c == null || d.optString("id").isEmpty() || !d.optString("id").equals(c.optString("code"))) return false;
            if (all.length() != 0) all.append('\n');
            all.append(c.optString("position")).append("：").append(c.optString("title"));
        }
        String[] keys = {"core", "attention", "advice", "summary"};
        String[] titles = {tr("核心解读", "核心解讀", "Core reading"), tr("你需要注意", "你需要注意", "What to notice"), tr("给你的建议", "給你的建議", "A suggestion for you"), tr("一句话总结", "一句話總結", "In one line")};
        String[] texts = new String[4];
        // All four sections must be non-blank or the reply is rejected.
        for (int i = 0; i < 4; i++) if ((texts[i] = text(data, keys[i])) == null) return false;
        String question = string(local.optJSONObject("values"), "question");
        // A non-blank question is put in front of the copy text, followed by a blank line.
        if (question != null && !question.trim().isEmpty()) all.insert(0, question.trim() + "\n\n");
        // Each section is drawn and appended to the copy text as a title line and its body, after
        // a blank line.
        for (int i = 0; i < 4; i++) { block(titles[i], texts[i]); all.append("\n\n").append(titles[i]).append('\n').append(texts[i]); }
        copyText = all.toString(); return true;
    }

    /**
     * The reply's dataVersion must equal the local mayaVersion. tone, sunSeal and challengeSeal
     * ids must be at least 1 and equal the number of the card at the same index. The defaults -1
     * and -2 keep two missing values from matching. generatedAt must be non-blank even though it
     * is not shown.
     */
    private boolean renderMaya(JSONObject data) {
        JSONObject signature = data.optJSONObject("signature"); JSONObject values = local.optJSONObject("values");
        JSONArray cards = local.optJSONArray("cards");
        if (signature == null || values == null || cards == null || cards.length() != 3
                || !values.optString("mayaVersion").equals(signature.optString("dataVersion"))) return false;
        String[] keys = {"tone", "sunSeal", "challengeSeal"};
        for (int i = 0; i < 3; i++) {
            JSONObject part = signature.optJSONObject(keys[i]), card = cards.optJSONObject(i);
            if (part == null || card == null || part.optInt("id", -1) < 1 || part.optInt("id", -1) != card.optInt("number", -2)) return false;
        }
        String interpreted = text(data, "interpretation");
        if (interpreted == null || text(data, "generatedAt") == null) return false;
        block(tr("梧梧解读", "梧梧解讀", "Wuwu reading"), interpreted); copyText = interpreted; return true;
    }

    /**
     * Adds a heading and a selectable body to output. The child count is exactly 2 only after the
     * first block, so focus moves to the first heading only.
     */
    private void block(String heading, String body) {
        TextView title = studio.title(output, heading, 15, 12, 3);
        TextView content = app.label(body, 14, NativeToolStudio.INK, false);
        content.setLineSpacing(app.dp(4), 1); content.setTextIsSelectable(true);
        studio.add(output, content, 0, 0);
        if (output.getChildCount() == 2) studio.focusResult(title);
    }

    /**
     * Does nothing when the clipboard service is unavailable or there is no copy text. The
     * "Copied" caption stays until the next successful reply resets it.
     */
    private void copy() {
        ClipboardManager manager = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (manager == null || copyText.isEmpty()) return;
        manager.setPrimaryClip(ClipData.newPlainText(tr("梧梧解读", "梧梧解讀", "Wuwu reading"), copyText));
        copy.setText(tr("已复制", "已複製", "Copied"));
    }

    /**
     * The default branch holds the maya notes, matching the dispatch in render.
     */
    private String[] notes() {
        switch (tool) {
            case "iching": return new String[]{
                    tr("每次点击发起一次解读，沿用平台现有在线探索额度；不会自动生成。", "每次點選發起一次解讀，沿用平台現有線上探索額度；不會自動生成。", "Each tap starts one reading using the platform’s existing online exploration allowance. Nothing is generated automatically."),
                    tr("登录后的梧梧解读记录保留 180 天；经典结果另点保存。", "登入後的梧梧解讀紀錄保留 180 天；經典結果另點儲存。", "Signed-in Wuwu reading records are retained for 180 days. Save the classical result separately.")
            };
            case "runes": return new String[]{
                    tr("梧梧简析以繁体中文呈现，每枚一句。象征只提供参考，不代表确定会发生的事实。", "梧梧簡析以繁體中文呈現，每枚一句。象徵只提供參考，不代表確定會發生的事實。", "Wuwu’s short reading is in Traditional Chinese, one line per rune. Symbols offer a perspective, not a guarantee."),
                    tr("保存只保留问题与抽取结果；梧梧简析可复制带走。登录后与梧梧的问答按隐私说明保留 180 天。", "儲存只保留問題與抽取結果；梧梧簡析可複製帶走。登入後與梧梧的問答依隱私說明保留 180 天。", "Saved records keep the question and draw; copy Wuwu’s interpretation separately. Signed-in conversations with Wuwu are retained for 180 days under the privacy notice.")
            };
            case "astrodice": return new String[]{
                    tr("梧梧的解读以繁体中文呈现，内容由 AI 生成。象征只提供参考，不代表确定会发生的事实。", "梧梧的解讀以繁體中文呈現，內容由 AI 生成。象徵只提供參考，不代表確定會發生的事實。", "Wuwu’s reading is presented in Traditional Chinese and generated by AI. Symbols offer a perspective, not a guarantee of events."),
                    tr("骰子可单独保存；完整梧梧解读可复制带走。登录后与梧梧的问答按隐私说明保留 180 天。", "骰子可單獨儲存；完整梧梧解讀可複製帶走。登入後與梧梧的問答依隱私說明保留 180 天。", "Save the dice separately or copy the full Wuwu reading. Signed-in conversations with Wuwu are retained for 180 days under the privacy notice.")
            };
            default: return new String[]{
                    tr("100–150字繁体中文，整理这三个固定结果之间的关系。", "100–150字繁體中文，整理這三個固定結果之間的關係。", "A single 100–150-character paragraph in Traditional Chinese, connecting the three fixed results."),
                    tr("体验记录只保存固定结果；登录后的梧梧解读按隐私说明保留 180 天。", "體驗紀錄只儲存固定結果；登入後的梧梧解讀依隱私說明保留 180 天。", "Experience records save only fixed results. Signed-in Wuwu readings are retained for 180 days under the privacy notice.")
            };
        }
    }

    /**
     * The default branch is astrodice. maya never sets questionMissing, so it cannot reach this
     * method.
     */
    private String questionNeeded() {
        switch (tool) {
            case "iching": return tr("这次没有填写问题，可以先阅读经典。需要梧梧结合问题整理时，请重新起卦并写下问题。", "這次沒有填寫問題，可以先閱讀經典。需要梧梧結合問題整理時，請重新起卦並寫下問題。", "No question was entered for this casting. You can read the classic now. To reflect on a question with Wuwu, start a new casting and write it down first.");
            case "runes": return tr("这次没有填写问题，可以先看符文与关键词。需要梧梧解读时，请写下一个具体问题后重新抽取。", "這次沒有填寫問題，可以先看符文與關鍵詞。需要梧梧解讀時，請寫下一個具體問題後重新抽取。", "No question was entered for this draw. You can read the runes and keywords now. For a Wuwu reading, write one specific question and draw again.");
            default: return tr("这次没有填写问题，可以先看骰子结果。需要梧梧解读时，请写下一个具体问题后重新掷骰。", "這次沒有填寫問題，可以先看骰子結果。需要梧梧解讀時，請寫下一個具體問題後重新擲骰。", "No question was entered for this roll. You can read the dice now. For a Wuwu reading, write one specific question and roll again.");
        }
    }

    /**
     * Runes and astrodice share the last caption.
     */
    private String askCaption() {
        String value = this.tool;
        if ("iching".equals(value)) return tr("请梧梧整理这次问题", "請梧梧整理這次問題", "Reflect on this question with Wuwu");
        if ("maya-personal".equals(value)) return tr("生成梧梧解读", "產生梧梧解讀", "Request a Wuwu reading");
        return tr("解读这次问题", "解讀這次問題", "Read this question");
    }

    private String busyCaption() {
        return "iching".equals(tool) ? tr("正在整理…", "正在整理…", "Preparing your reflection…") : tr("正在整理解读…", "正在整理解讀…", "Preparing your reading…");
    }

    /**
     * The maya default is the only caption used with a visible copy button that is not runes or
     * astrodice, since iching never shows it.
     */
    private String copyCaption() {
        String value = this.tool;
        if ("astrodice".equals(value)) return tr("复制完整解读", "複製完整解讀", "Copy full reading");
        if ("runes".equals(value)) return tr("复制三枚解读", "複製三枚解讀", "Copy the three readings");
        return tr("复制梧梧解读", "複製梧梧解讀", "Copy Wuwu reading");
    }

    private String declinedNote() {
        return tr("你已选择暂不使用 AI，没有发送任何内容。需要时再点一次按钮即可重新选择。", "你已選擇暫不使用 AI，沒有傳送任何內容。需要時再點一次按鈕即可重新選擇。", "You chose not to use AI, so nothing was sent. Tap the button again whenever you want to choose differently.");
    }

    /**
     * Returns a sentence fragment that callers place between a localized prefix and a suffix.
     */
    private String kept() {
        switch (tool) {
            case "iching": return tr("经典和卦象仍然保留", "經典和卦象仍然保留", "Your hexagram and classical passages are still here");
            case "runes": return tr("三枚符文仍然保留", "三枚符文仍然保留", "Your three runes are still here");
            case "astrodice": return tr("骰子结果仍然保留", "骰子結果仍然保留", "Your dice are still here");
            default: return tr("固定结果仍然保留", "固定結果仍然保留", "Your fixed results are still here");
        }
    }

    /**
     * Reached only through explain after a request was sent. The default branch also covers maya.
     */
    private String crisis() {
        switch (tool) {
            case "iching": return tr("先暂停起卦，联系你信任的人或当地紧急服务，获得现实支持。", "先暫停起卦，聯絡你信任的人或當地緊急服務，獲得現實支持。", "Let’s pause the casting. Please reach out to someone you trust or to local emergency services for real-world support.");
            case "runes": return tr("先暂停符文解读，联系你信任的人或当地紧急服务，获得现实支持。", "先暫停符文解讀，聯絡你信任的人或當地緊急服務，獲得現實支持。", "Let’s pause the rune reading. Please reach out to someone you trust or to local emergency services for real-world support.");
            default: return tr("先暂停骰子解读，联系你信任的人或当地紧急服务，获得现实支持。", "先暫停骰子解讀，聯絡你信任的人或當地緊急服務，獲得現實支持。", "Let’s pause the dice reading. Please reach out to someone you trust or to local emergency services for real-world support.");
        }
    }

    /**
     * Also reached only through explain. The default branch covers astrodice and maya.
     */
    private String unsupported() {
        switch (tool) {
            case "iching": return tr("这类问题不适合用卦象作预测，请先阅读经典或整理可核实的事实。", "這類問題不適合用卦象作預測，請先閱讀經典或整理可核實的事實。", "This kind of question isn’t suited to a prediction from a hexagram. Read the classic first, or set out the facts you can check.");
            case "runes": return tr("这类问题不适合用符文作预测，请先整理可以核实的事实。", "這類問題不適合用符文作預測，請先整理可以核實的事實。", "This kind of question isn’t suited to a prediction from runes. Start by setting out the facts you can check.");
            default: return tr("这类问题不适合用骰子作预测，请先整理可以核实的事实。", "這類問題不適合用骰子作預測，請先整理可以核實的事實。", "This kind of question isn’t suited to a prediction from dice. Start by setting out the facts you can check.");
        }
    }
}
