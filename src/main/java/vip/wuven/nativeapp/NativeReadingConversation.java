/*
 * Shows a follow-up chat about one reading order. open builds the page from the order detail
 * (original question, opening interpretation, a history column, draft box, consent checkbox,
 * status line and send button) and then loads the latest messages. Loading and sending both go
 * through app.memberRequest to one endpoint and end in finish, which checks the returned messages
 * and replaces or extends turns, or in unavailable. busy blocks overlapping requests, ready
 * records that a valid page has arrived, and cursor pages toward earlier messages. AI replies can
 * be reported, and reports holds replies already sent or in flight.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReadingConversation {
    private static final String ENDPOINT = "/api/wuwu-projects/conversation";

    private final NativeActivity app;
    private final NativeLibraryArt art;
    private final String owner;
    private final String order;
    private final String title;
    private final String host;
    private final String originalQuestion;
    private final String opening;
    private final List<JSONObject> turns = new ArrayList<>();
    private final Set<String> reports = new HashSet<>();
    private LinearLayout history;
    private EditText draft;
    private CheckBox consent;
    private TextView status;
    private Button send;
    private String attemptId;
    private String attemptedMessage;
    private long cursor;
    private boolean busy;
    private boolean ready;

    NativeReadingConversation(NativeActivity app, String owner, String order, String title,
            JSONObject detail) {
        this.app = app;
        this.owner = owner;
        this.order = order;
        this.title = title;
        host = detail.optString("hostName");
        originalQuestion = detail.optString("question");
        opening = detail.optString("aiInterpretation");
        art = new NativeLibraryArt(app);
    }

    void open() {
        // Only ids of the shape made by NativeReadingAttempt.orderId reach the request path, and
        // an invalid order opens nothing.
        if (owner.isEmpty() || !order.matches("wp_[a-f0-9]{40}")) return;
        app.detail(title, "study", layout -> {
            art.link(layout, tr("←  返回原解读", "←  返回原解讀", "← Back to this reading"),
                    app::back);
            art.lead(layout, host, title, "");
            if (!originalQuestion.isEmpty()) {
                bubble(layout, tr("你", "你", "You"), originalQuestion, false);
            }
            if (!opening.isEmpty()) {
                bubble(layout, host + " · " + tr("这次怎么读", "這次怎麼讀",
                        "Opening reading"), opening, true);
            }
            history = app.column();
            layout.addView(history);
            app.section(layout, tr("接着问", "接著問", "Ask a follow-up"));
            draft = app.input(layout, tr("针对刚才的判断，你还想问什么？",
                    "針對剛才的判斷，你還想問什麼？",
                    "What would you like to understand about this reading?"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            draft.setMinLines(2);
            draft.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
            consent = new CheckBox(app);
            consent.setText(tr("同意将这次追问、对话记录及本单解读发给 AI 回答。",
                    "同意將這次追問、對話記錄及本單解讀傳給 AI 回答。",
                    "I agree to send this question, our conversation and this reading to the AI for a reply."));
            consent.setTextColor(NativeLibraryArt.IVORY);
            consent.setMinHeight(app.dp(44));
            layout.addView(consent);
            status = app.label("", 12, NativeLibraryArt.GOLD, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            layout.addView(status);
            send = app.action(layout, tr("发送", "傳送", "Send"), this::submit);
            // This runs last because lock and message touch send, draft, consent and status, which
            // must exist first.
            read(false);
        });
    }

    private void read(boolean earlier) {
        // A request in flight blocks every load. A request for earlier messages also needs a
        // positive cursor.
        if (busy || earlier && cursor <= 0) return;
        lock(true);
        message(tr("正在读取对话…", "正在讀取對話…", "Loading conversation…"));
        String path = ENDPOINT + "?orderId=" + order + (earlier ? "&before=" + cursor : "");
        app.memberRequest(owner, "GET", path, null,
                response -> finish(response, earlier, false),
                error -> unavailable(false));
    }

    private void submit() {
        if (busy || !ready) return;
        String message = draft.getText().toString().trim();
        if (message.isEmpty()) {
            draft.setError(tr("先写下问题", "先寫下問題", "Enter a question"));
            return;
        }
        if (!consent.isChecked()) {
            message(tr("请先确认同意。", "請先確認同意。", "Please give consent first."));
            return;
        }
        // Retrying the same text reuses the same requestId. Editing the text gets a new one:
        // "why?" sent, failed and sent again keeps its id, while "why not?" gets a fresh UUID.
        if (!message.equals(attemptedMessage)) {
            attemptedMessage = message;
            attemptId = UUID.randomUUID().toString();
        }
        lock(true);
        message(tr("正在结合本单解读回复…", "正在依據本單解讀回覆…",
                "Preparing a reply grounded in this reading…"));
        app.memberRequest(owner, "POST", ENDPOINT, NativeAuth.json(
                "orderId", order,
                "requestId", attemptId,
                "consent", true,
                "message", message), response -> finish(response, false, true),
                error -> unavailable(true));
    }

    private void finish(JSONObject response, boolean older, boolean submitted) {
        JSONArray messages = response.optJSONArray("messages");
        int status = response.optInt("_httpStatus");
        if (status != 200 || messages == null) {
            // When access is lost or the order is gone, the conversation resets, so unavailable
            // falls through to showing the Retry card.
            if (status == 401 || status == 403 || status == 404
                    || "session_changed".equals(response.optString("code"))) {
                ready = false;
                turns.clear();
                cursor = 0;
                history.removeAllViews();
            }
            unavailable(submitted);
            // A 409 leaves ready as it was. When the page was already loaded, this more specific
            // text replaces the one unavailable set.
            if (status == 409 && ready) {
                message(tr("上一条追问正在处理，请稍后重试。",
                        "上一則追問正在處理，請稍後重試。",
                        "A previous question is still processing. Try again shortly."));
            }
            return;
        }
        List<JSONObject> next = new ArrayList<>();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            String role = item == null ? "" : item.optString("role");
            // One malformed item rejects the whole page, and turns stays as it was.
            if (!("assistant".equals(role) || "user".equals(role))
                    || !(item.opt("content") instanceof String)) {
                unavailable(submitted);
                return;
            }
            next.add(item);
        }
        // A fresh load replaces the turns, while an earlier page is inserted in front. For
        // example, turns [c,d] plus an earlier page [a,b] becomes [a,b,c,d].
        if (!older) turns.clear();
        turns.addAll(0, next);
        // A missing or negative cursor becomes 0, which hides the earlier-messages link and makes
        // read(true) return at once.
        cursor = Math.max(0, response.optLong("previousCursor", 0));
        ready = true;
        // Clearing attemptId after success means the next question always gets a new requestId.
        if (submitted) {
            draft.setText("");
            attemptedMessage = null;
            attemptId = null;
        }
        lock(false);
        message("");
        render();
        if (submitted) {
            // Posting waits for layout so the draft has its real size; the rectangle reaches 90dp
            // above it so the newest reply is in view too.
            draft.post(() -> draft.requestRectangleOnScreen(new Rect(0, -app.dp(90),
                    draft.getWidth(), draft.getHeight()), false));
        }
    }

    private void unavailable(boolean submitted) {
        lock(false);
        message(submitted
                ? tr("暂时没有收到回复。已保留提问，可以重试。",
                "暫時沒有收到回覆。已保留提問，可以重試。",
                "No reply yet. Your draft is still available to retry.")
                : tr("暂时无法读取对话。", "暫時無法讀取對話。", "Couldn’t load the conversation."));
        // When a page is already shown, it stays and only the status text changes. Otherwise the
        // history is replaced by a Retry card that reloads the latest page.
        if (ready) return;
        history.removeAllViews();
        app.card(history, tr("重试", "重試", "Retry"), "", () -> read(false));
    }

    private void render() {
        history.removeAllViews();
        // The link is added before the turns so it appears above the oldest message.
        if (cursor > 0) {
            art.link(history, tr("查看更早的对话", "查看更早的對話", "Show earlier messages"),
                    () -> read(true));
        }
        for (JSONObject item : turns) {
            boolean assistant = "assistant".equals(item.optString("role"));
            bubble(history, assistant ? host : tr("你", "你", "You"),
                    item.optString("content"), assistant);
        }
    }

    private void bubble(LinearLayout parent, String speaker, String content,
            boolean canReport) {
        LinearLayout row = app.panel(parent);
        row.addView(app.label(speaker, 13, NativeLibraryArt.GOLD, true));
        app.text(row, content);
        // Only assistant bubbles with text get a report link, and this includes the opening
        // interpretation.
        if (canReport && !content.isEmpty()) {
            art.link(row, tr("举报 AI 回复", "檢舉 AI 回覆", "Report AI response"),
                    () -> report(content));
        }
    }

    private void report(String reply) {
        // Replies are cut to 2000 characters, and that cut text is both the duplicate key and the
        // text sent.
        String content = reply.substring(0, Math.min(reply.length(), 2000));
        if (reports.contains(content)) {
            message(tr("已收到举报。", "已收到檢舉。", "Report received."));
            return;
        }
        new AlertDialog.Builder(app)
                .setTitle(tr("举报 AI 回复", "檢舉 AI 回覆", "Report AI response"))
                .setMessage(tr("将把这条回复提交给梧问处理。",
                        "會將這則回覆提交給梧問處理。",
                        "This response will be submitted to Wuven for review."))
                .setNegativeButton(tr("取消", "取消", "Cancel"), null)
                .setPositiveButton(tr("提交举报", "送出檢舉", "Submit report"), (dialog, button) -> {
                    // 同一条回复可以重试，但绝不会在成功前被重复提交。
                    if (!reports.add(content)) return;
                    // The add happens before the request, so a second tap cannot send the reply
                    // twice. reportFailed removes it so the report can be retried.
                    app.memberRequest(owner, "POST", "/api/companion/report",
                            NativeAuth.json("reply", content), response -> {
                                if (response.optInt("_httpStatus") == 200) {
                                    message(tr("已收到举报。", "已收到檢舉。",
                                            "Report received."));
                                } else {
                                    reportFailed(content);
                                }
                            }, error -> reportFailed(content));
                })
                .show();
    }

    private void reportFailed(String content) {
        reports.remove(content);
        message(tr("举报暂时未能提交，请重试。",
                "檢舉暫時未能送出，請重試。",
                "Couldn’t submit the report. Try again."));
    }

    private void lock(boolean value) {
        busy = value;
        // send stays off until a valid page has loaded, while draft and consent depend only on
        // busy.
        send.setEnabled(ready && !value);
        draft.setEnabled(!value);
        consent.setEnabled(!value);
    }

    private void message(String text) {
        status.setText(text);
        // Empty text hides the status line instead of leaving a blank gap.
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String tr(String hans, String hant, String english) {
        return app.t(hans, hant, english);
    }
}
