/*
 * Runs a card-draw screen that uses one of two server endpoints, moon cards or crystal cards,
 * chosen once from the kind string. show builds the input fields and immediately calls check, a
 * GET that reports whether the deck is ready and how many draws remain. submit POSTs the user's
 * choice, checks the reply field by field and turns it into a reading object of title, sections
 * and note for studio.result. The shared flags ready and busy, together with remaining, decide
 * every button state through refreshButtons, which runs after each change. Every network callback
 * first returns early if body is no longer attached to a window.
 */
package vip.wuven.nativeapp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioRemote {
    /**
     * The first option has an empty key, and both refreshButtons and submit block a moon draw
     * while it is selected, so the user must pick a real area first.
     */
    private static final NativeToolStudioData.Option[] CATEGORIES = {
            NativeToolStudioData.option("", "选择生活领域", "選擇生活領域", "Choose an area of life", 0),
            NativeToolStudioData.option("工作", "工作", "工作", "Work", 0),
            NativeToolStudioData.option("感情", "感情", "感情", "Relationships", 0),
            NativeToolStudioData.option("親情", "亲情", "親情", "Family", 0),
            NativeToolStudioData.option("財運", "金钱", "金錢", "Money and resources", 0),
            NativeToolStudioData.option("自我價值", "自我价值", "自我價值", "Self-worth", 0)
    };

    private final NativeToolStudio studio;
    private final NativeActivity app;
    private final LinearLayout body;
    private final boolean moon;
    private final String path;
    private NativeToolStudio.Choice category;
    private EditText question;
    private TextView status, quota;
    private Button draw, retry, login;
    private LinearLayout output;
    private boolean ready, busy;
    /**
     * A value of -1 means the count is unknown. Only an exact 0 disables drawing, and any negative
     * value hides the quota line.
     */
    private int remaining = -1;

    NativeToolStudioRemote(NativeToolStudio studio, LinearLayout body, String kind) {
        this.studio = studio;
        app = studio.app;
        this.body = body;
        // Any kind other than "moon-cards" gets the crystal behaviour and endpoint.
        moon = "moon-cards".equals(kind);
        path = moon ? "/api/moon-oracle" : "/api/crystal-inspiration";
    }

    void show() {
        LinearLayout fields = studio.panel(body, 16, 12);
        if (moon) {
            studio.note(fields, studio.tr("从梧问自编的 48 张月相牌里抽一张，梧梧会按你选择的领域解读。",
                    "從梧問自編的 48 張月相牌裡抽一張，梧梧會按你選擇的領域解讀。",
                    "Draw from Wuven’s 48 original moon cards. Wuwu interprets your card for the area you choose."),
                    14, 0, 3);
            category = studio.choice(fields, studio.tr("今天想关注哪个领域？", "今天想關注哪個領域？", "What would you like to focus on?"),
                    CATEGORIES, 0, () -> refreshButtons());
        } else {
            question = studio.question(fields, 300, () -> {});
            studio.note(fields, studio.tr("可以留空，让梧梧给你今天的水晶牌讯息。", "可以留空，讓梧梧給你今天的水晶牌訊息。",
                    "Leave this blank for today’s crystal message from Wuwu."), 13, 6, 0);
        }
        quota = studio.status(fields);
        status = studio.status(fields);
        draw = studio.button(fields, studio.tr("抽一张牌", "抽一張牌", "Draw a card"), true, this::submit);
        retry = studio.button(fields, studio.tr("重新检查", "重新檢查", "Check again"), false, this::check);
        login = studio.button(fields, studio.tr("重新登录", "重新登入", "Sign in again"), false, app::openHomeSignIn);
        output = app.column();
        studio.add(body, output, 0, 0);
        // Drawing stays disabled until this first check reports that the deck is ready.
        check();
    }

    private void check() {
        // busy is set before the request so the draw button stays off while the check runs.
        ready = false; busy = true; login.setVisibility(View.GONE);
        studio.message(status, studio.tr("正在准备牌卡…", "正在準備牌卡…", "Preparing the cards…"));
        refreshButtons();
        app.get(path, response -> {
            // If the user has left the screen, the late reply must not touch views or state.
            if (!body.isAttachedToWindow()) return;
            busy = false;
            // A missing _httpStatus counts as 200, so a success needs the ready flag and a status
            // below 300. For example, {"ready":true,"_httpStatus":503} gives ready = false and is
            // passed to report.
            ready = response.optBoolean("ready") && response.optInt("_httpStatus", 200) < 300;
            // remaining changes only on a ready reply. If the key is absent it becomes -1, which
            // means no quota limit is shown.
            if (ready) remaining = response.optInt("remaining", -1);
            if (ready) studio.message(status, "");
            else report(response);
            refreshButtons();
        }, error -> transportFailure());
    }

    private void refreshButtons() {
        // Example: ready, not busy, remaining 3, moon with "Work" selected gives enabled; the same
        // with the empty placeholder category gives disabled.
        draw.setEnabled(!busy && ready && remaining != 0 && (!moon || !category.key().isEmpty()));
        // Check again appears only when the screen is idle and not ready, such as after a failed
        // check or a DECK_NOT_READY reply.
        retry.setVisibility(ready || busy ? View.GONE : View.VISIBLE);
        // The draw count is shown only for crystal cards with a known, non-negative remaining.
        studio.message(quota, ready && !moon && remaining >= 0
                ? studio.tr("今天还可抽 " + remaining + " 次", "今天還可抽 " + remaining + " 次",
                remaining + " draws left today")
                : "");
    }

    private void submit() {
        // These guards repeat the button conditions, so a call that arrives after the state has
        // changed still does nothing.
        if (!ready || busy || remaining == 0) return;
        String selected = moon ? category.key() : "";
        if (moon && selected.isEmpty()) return;
        // The question and label are captured now, so the result shows what was actually sent.
        String selectedQuestion = moon ? "" : question.getText().toString().trim();
        String selectedLabel = moon ? category.selected().label.get(app) : "";
        // Moon requests carry only selected_category. Crystal requests start from studio.input()
        // and add the trimmed question, which may be empty.
        JSONObject request = moon ? NativeToolStudio.json("selected_category", selected) : studio.input();
        if (!moon) NativeToolStudio.set(request, "question", selectedQuestion);
        output.removeAllViews();
        busy = true;
        // Input is locked while the request runs, and finishRequest unlocks it on every reply
        // path.
        if (moon) category.button.setEnabled(false); else question.setEnabled(false);
        studio.closeKeys(draw);
        studio.message(status, studio.tr("梧梧正在解读…", "梧梧正在解讀…", "Wuwu is reading your card…"));
        refreshButtons();
        app.post(path, request, response -> {
            if (!body.isAttachedToWindow()) return;
            JSONObject result;
            // Unlocking before validation means a success, a rejected reply and a malformed reply
            // all leave the inputs usable again.
            finishRequest();
            // A reply marked "success" whose fields fail validation still goes to report. There,
            // with no error_code, the key becomes "success" and the default message is shown.
            if ("success".equals(response.optString("status"))
                    && response.optInt("_httpStatus", 200) < 300
                    && (result = moon ? moonResult(response, selected, selectedLabel)
                    : crystalResult(response, selectedQuestion)) != null) {
                studio.message(status, "");
                draw.setText(studio.tr("再抽一张", "再抽一張", "Draw another card"));
                studio.result(output, moon ? "moon-cards" : "crystal-cards", result, false);
                // Only crystal replies update the quota. If "remaining" holds no number, the
                // previous value is kept.
                if (!moon && response.has("remaining")) remaining = response.optInt("remaining", remaining);
                refreshButtons();
            } else {
                report(response);
                refreshButtons();
            }
        }, error -> transportFailure());
    }

    private JSONObject moonResult(JSONObject response, String selected, String selectedLabel) {
        // The server must echo the category that was sent, or the reply is rejected.
        if (!selected.equals(response.optString("selected_category"))) return null;
        String[] required = {"card_number", "moon_phase", "card_position", "card_name", "keywords",
                "message_01", "message_02", "message_03"};
        // hasText accepts only non-blank strings, so for example a numeric card_number rejects the
        // whole reply.
        for (String key : required) if (!hasText(response, key)) return null;
        JSONArray sections = new JSONArray();
        sections.put(section(studio.tr("你选择的领域", "你選擇的領域", "Your chosen area"), selectedLabel));
        sections.put(section(studio.tr("牌卡编号", "牌卡編號", "Card number"),
                response.optString("card_number") + " · " + response.optString("moon_phase")
                        + " · " + response.optString("card_position")));
        sections.put(section(studio.tr("今日关键词", "今日關鍵字", "Today’s keywords"),
                response.optString("keywords")));
        sections.put(section(studio.tr("月相带来的讯息", "月相帶來的訊息", "A message from the moon"),
                response.optString("message_01")));
        sections.put(section(studio.tr("对应你现在的状态", "對應你現在的狀態", "Where you are now"),
                response.optString("message_02")));
        sections.put(section(studio.tr("今日显化提醒", "今日顯化提醒", "A reminder for today"),
                response.optString("message_03")));
        return reading(response.optString("card_name"), sections, studio.tr(
                "牌义由梧问自编，梧梧按所选领域整理。解读以繁体中文呈现，供自我探索参考。",
                "牌義由梧問自編，梧梧按所選領域整理。解讀以繁體中文呈現，供自我探索參考。",
                "Original Wuven card meanings interpreted by Wuwu for your chosen area. Readings are in Traditional Chinese and intended for self-reflection."));
    }

    private JSONObject crystalResult(JSONObject response, String selectedQuestion) {
        JSONObject crystal = response.optJSONObject("card");
        JSONObject reading = response.optJSONObject("reading");
        // A card needs an id above 0, both names, and the core, state and action texts. Any one
        // missing gives null, which sends the reply to report.
        if (crystal == null || crystal.optInt("id") <= 0 || !hasText(crystal, "name")
                || !hasText(crystal, "nameEn") || reading == null || !hasText(reading, "core")
                || !hasText(reading, "state") || !hasText(reading, "action")) return null;
        JSONArray keywords = crystal.optJSONArray("keywords");
        if (keywords == null || keywords.length() == 0) return null;
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < keywords.length(); i++) {
            Object word = keywords.opt(i);
            // One non-string or blank keyword rejects the whole reply. Valid words are joined with
            // " · ", so ["calm","focus"] becomes "calm · focus".
            if (!(word instanceof String) || ((String) word).trim().isEmpty()) return null;
            if (words.length() != 0) words.append(" · ");
            words.append(word);
        }
        JSONArray sections = new JSONArray();
        // The question section is added only when the user typed something.
        if (!selectedQuestion.isEmpty()) sections.put(section(studio.tr("你的问题", "你的問題", "Your question"), selectedQuestion));
        // The card's own title heads the keyword section when present; otherwise the generic
        // Keywords label is used.
        sections.put(section(hasText(crystal, "title") ? crystal.optString("title") : studio.tr("关键词", "關鍵字", "Keywords"), words.toString()));
        sections.put(section(studio.tr("这张牌想说什么", "這張牌想說什麼", "What this card is telling you"), reading.optString("core")));
        sections.put(section(studio.tr("你现在的状态", "你現在的狀態", "Where you are now"), reading.optString("state")));
        sections.put(section(studio.tr("今天可以做的一步", "今天可以做的一步", "A step for today"), reading.optString("action")));
        // The English name is used only when app.locale() is exactly "en"; every other locale gets
        // name.
        return reading(crystal.optString("en".equals(app.locale()) ? "nameEn" : "name"), sections,
                studio.tr("梧梧按牌义整理，供自我探索参考。", "梧梧按牌義整理，供自我探索參考。", "Written by Wuwu from the card’s meaning, for self-reflection."));
    }

    private boolean hasText(JSONObject data, String name) {
        Object value = data.opt(name);
        return value instanceof String && !((String) value).trim().isEmpty();
    }

    private JSONObject section(String title, String body) {
        return NativeToolStudio.set(NativeToolStudio.json("title", title), "body", body);
    }

    /**
     * summary repeats the title, and the same object shape is built for both card kinds.
     */
    private JSONObject reading(String title, JSONArray sections, String note) {
        JSONObject result = NativeToolStudio.json("title", title);
        NativeToolStudio.set(result, "summary", title);
        NativeToolStudio.set(result, "sections", sections);
        return NativeToolStudio.set(result, "note", note);
    }

    private void finishRequest() {
        busy = false;
        if (moon) category.button.setEnabled(true); else question.setEnabled(true);
    }

    /**
     * ready is left as it was. A failed first check therefore leaves ready false, which shows
     * Check again, while a failed draw keeps drawing possible.
     */
    private void transportFailure() {
        if (!body.isAttachedToWindow()) return;
        finishRequest();
        studio.message(status, studio.tr("未能连接牌卡服务，请稍后重试。", "未能連接牌卡服務，請稍後重試。",
                "The card service could not be reached. Try again shortly."));
        refreshButtons();
    }

    private void report(JSONObject response) {
        // The lookup key prefers error_code, then status, then code, while ai_declined is matched
        // on code alone and is checked first.
        String code = response.optString("code"), key = response.optString("error_code",
                response.optString("status", code)), message;
        if ("ai_declined".equals(code)) message = studio.tr("你已选择暂不使用 AI，没有发送任何内容。在梧梧对话等 AI 功能里可以重新选择。",
                "你已選擇暫不使用 AI，沒有傳送任何內容。在梧梧對話等 AI 功能裡可以重新選擇。",
                "You chose not to use AI, so nothing was sent. You can choose again in Wuwu chat or another AI feature.");
        else switch (key) {
            // Clearing ready disables drawing and shows Check again next to the sign-in button
            // once refreshButtons runs.
            case "ACCOUNT_UNAVAILABLE", "account_unavailable" -> {
                ready = false; login.setVisibility(View.VISIBLE);
                message = studio.tr("登录状态已失效，请重新登录。", "登入狀態已失效，請重新登入。", "Your sign-in has expired. Sign in again.");
            }
            case "crisis" -> message = studio.tr("请现在联系你信任的人，或当地紧急援助服务。", "請現在聯絡你信任的人，或當地緊急援助服務。",
                    "Please reach out now to someone you trust or to local emergency support.");
            case "limit" -> {
                // Setting remaining to 0 keeps the draw button off until a later check returns a
                // new count.
                remaining = 0;
                message = studio.tr("今天的解读次数已用完。", "今天的解讀次數已用完。", "You’ve used today’s draws.");
            }
            case "RATE_LIMITED", "BUSY", "busy" -> message = studio.tr("今日解读名额已满，请明天再来。", "今日解讀名額已滿，請明天再來。",
                    "Today’s readings are fully booked. Come back tomorrow.");
            case "refused" -> message = studio.tr("试着问一个与日常、自身状态或成长有关的问题。", "試著問一個與日常、自身狀態或成長有關的問題。",
                    "Try a question about how you feel, daily life or personal growth.");
            // Clearing ready makes Check again visible, so the user can ask the server once more.
            case "DECK_NOT_READY" -> {
                ready = false;
                message = studio.tr("暂时无法抽牌，请稍后再来。", "暫時無法抽牌，請稍後再來。", "Cards are unavailable for now. Please come back later.");
            }
            default -> message = studio.tr("这次没有生成解读，请稍后再试。", "這次沒有產生解讀，請稍後再試。",
                    "No reading was generated. Please try again later.");
        }
        studio.message(status, message);
    }
}
