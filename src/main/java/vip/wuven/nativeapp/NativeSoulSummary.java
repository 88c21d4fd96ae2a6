/*
 * Drives the member's session-summary workflow for one consultation booking, from requesting a
 * summary through review, saving and sharing it with Wuwu. open() attaches a detail screen, load()
 * fetches the summary with GET, and mutate() sends PATCH actions stamped with the summary
 * revision. Both hand their reply to take(), which checks it and stores the accepted summary.
 * Every visible change goes through render(), which clears the panel and rebuilds it from the
 * shared fields summary, busy, loaded, correcting and error. Handlers therefore only update those
 * fields and then call render().
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Native session-summary workflow for a consultation booking. */
final class NativeSoulSummary {
    /**
     * Deadlines are always shown at this fixed UTC+8 offset, whatever the device zone, to match
     * the "(UTC+8)" prefixes in the labels.
     */
    private static final ZoneOffset SERVICE_ZONE = ZoneOffset.ofHours(8);

    private final NativeActivity activity;
    private final String owner;
    private final String bookingId;
    private final String bookingStatus;
    private final String path;
    /**
     * Null until the detail callback in open() supplies the container, and render() does nothing
     * while it is null.
     */
    private LinearLayout body;
    private JSONObject summary;
    /**
     * True while a GET or PATCH is in flight. It blocks new requests, and action() and render()
     * disable buttons while it is set.
     */
    private boolean busy;
    private boolean loaded;
    /**
     * Shows or hides the correction form in review(). take() clears it whenever the summary
     * revision changes.
     */
    private boolean correcting;
    /**
     * Message shown under the panel. An empty string means there is no error.
     */
    private String error = "";

    NativeSoulSummary(NativeActivity activity, String owner, JSONObject booking) {
        this.activity = activity;
        this.owner = owner == null ? "" : owner;
        bookingId = text(booking, "id");
        bookingStatus = text(booking, "status");
        // Only load() and mutate() use this path, and they are reached through open(), which first
        // checks that bookingId is a safe path segment.
        path = "/api/consultation-bookings/" + bookingId + "/soul-summary";
    }

    void open() {
        // Nothing opens without an owner or with an id outside 1–120 letters, digits, underscores
        // or hyphens. For example, "a/b" is rejected, so it cannot add path segments.
        if (owner.isEmpty() || !bookingId.matches("[A-Za-z0-9_-]{1,120}")) return;
        activity.detail(t("精简摘要与权限", "精簡摘要與權限", "Summary and permissions"),
                "conservatory", view -> {
                    body = view;
                    // Rendering before load() makes the panel appear at once. Pull-to-refresh
                    // reuses load(), so it obeys the same busy guard.
                    NativePullRefresh.attach(activity, body, this::load);
                    render();
                    load();
                });
    }

    private void load() {
        // A refresh that arrives while any request is in flight is dropped rather than queued.
        if (busy) return;
        busy = true;
        error = "";
        render();
        activity.memberRequest(owner, "GET", path, null, result -> {
            busy = false;
            take(result);
        }, ignored -> {
            busy = false;
            error = unavailable();
            render();
        });
    }

    private void mutate(String action, int revision, Object... pairs) {
        int current = summary == null ? 0 : summary.optInt("revision", 0);
        // The optimistic-concurrency check. Buttons capture the revision they were drawn with, so
        // a stale click does nothing: with the summary at revision 3, a button holding 2 sends no
        // request. The first "request" passes 0, which matches only when there is no summary.
        if (busy || revision != current) return;
        JSONObject payload = new JSONObject();
        try {
            // The pairs alternate String key and value, so they must have an even length. "action"
            // and "revision" are written afterwards and override any pair with the same key.
            for (int index = 0; index < pairs.length; index += 2) {
                payload.put((String) pairs[index], pairs[index + 1]);
            }
            payload.put("action", action);
            payload.put("revision", revision);
        } catch (JSONException ignored) {
            return;
        }
        busy = true;
        error = "";
        render();
        activity.memberRequest(owner, "PATCH", path, payload, result -> {
            busy = false;
            take(result);
        }, ignored -> {
            busy = false;
            error = unavailable();
            render();
        });
    }

    private void take(JSONObject result) {
        // A missing "_httpStatus" reads as 0 and is treated as a failure.
        int status = result.optInt("_httpStatus", 0);
        JSONObject returned = result.optJSONObject("summary");
        // A reply fails if it is not 2xx, carries code session_changed, or returns a summary for
        // another booking. On failure, summary and loaded keep their old values, so the previous
        // content stays on screen.
        if (status < 200 || status >= 300
                || "session_changed".equals(text(result, "code"))
                || (returned != null && !bookingId.equals(text(returned, "bookingId")))) {
            // 401 or session_changed asks the member to sign in again, and 409 signals a revision
            // conflict. Every other failure gets the generic message.
            error = status == 401 || "session_changed".equals(text(result, "code"))
                    ? t("登录状态已更新，请返回「我的」重新登录。",
                    "登入狀態已更新，請返回「我的」重新登入。",
                    "Your sign-in changed. Sign in from Me.")
                    : status == 409 ? t("摘要状态已变化，请刷新后核对。",
                    "摘要狀態已變化，請重新整理後核對。",
                    "The summary changed. Refresh and check again.") : unavailable();
        } else {
            // An open correction form survives a reload only when the revision is unchanged. A
            // successful reply without "summary" sets summary to null, so render() offers a new
            // request.
            if (summary == null || returned == null
                    || summary.optInt("revision") != returned.optInt("revision")) {
                correcting = false;
            }
            summary = returned;
            loaded = true;
        }
        render();
    }

    private void render() {
        // The && binds first: the method skips when there is no container, or when the container
        // is detached after a successful load. Before the first load it still renders while
        // detached.
        if (body == null || !body.isAttachedToWindow() && loaded) return;
        body.removeAllViews();
        LinearLayout panel = activity.panel(body);
        TextView heading = activity.label(t("精简摘要", "精簡摘要", "Session summary"),
                13, activity.accent(), true);
        heading.setAccessibilityHeading(true);
        heading.setPadding(0, activity.dp(2), 0, activity.dp(8));
        panel.addView(heading);
        copy(panel, t("对谈不会录音。你可主动申请精简摘要，并在核对后决定是否保存或授权梧梧使用。",
                "對談不會錄音。你可主動申請精簡摘要，並在核對後決定是否儲存或授權梧梧使用。",
                "Sessions are not recorded. You can request a short summary, review it, and choose whether to save it or share it with Wuwu."));
        if (summary != null) {
            content(panel, summary);
        } else if (loaded) {
            if ("cancelled".equals(bookingStatus)) {
                copy(panel, t("尚未申请摘要。", "尚未申請摘要。",
                        "No summary was requested."));
            } else {
                action(panel, t("申请精简摘要", "申請精簡摘要",
                        "Request a summary"), () -> mutate("request", 0));
            }
        }
        if (busy) copy(panel, t("正在读取…", "正在讀取…", "Loading…"));
        if (!error.isEmpty()) copy(panel, error);
        // The refresh link is disabled while busy, matching the guard in load().
        activity.link(panel, t("刷新摘要", "重新整理摘要", "Refresh summary"),
                this::load).setEnabled(!busy);
    }

    private void content(LinearLayout panel, JSONObject data) {
        boolean expired = data.optBoolean("workExpired");
        String status = text(data, "status");
        String savedAt = text(data, "savedAt");
        String deliveryDue = text(data, "deliveryDueAt");
        if (!deliveryDue.isEmpty()) {
            copy(panel, t("交付截止（UTC+8）· ", "交付截止（UTC+8）· ",
                    "Delivery due (UTC+8) · ") + date(deliveryDue));
        }
        if (data.optBoolean("deliveryOverdue")) {
            copy(panel, t("交付期限已过，可刷新查看进度。",
                    "交付期限已過，可重新整理查看進度。",
                    "Delivery is overdue. Refresh to check for updates."));
        }
        if (data.optBoolean("deliveredLate")) {
            copy(panel, t("这份摘要在截止后交付。",
                    "這份摘要在截止後交付。",
                    "This summary was delivered after the deadline."));
        }
        // declined and expired statuses are inactive whether or not workExpired is set. Statuses
        // outside these branches show only the deadline notes and the buttons below.
        boolean inactive = "expired".equals(status) || "declined".equals(status);
        if (("requested".equals(status) || "draft".equals(status)) && !expired) {
            copy(panel, t("已申请，等待交付。", "已申請，等待交付。",
                    "Requested · awaiting delivery."));
        } else if ((expired && savedAt.isEmpty()) || inactive) {
            copy(panel, t("本次摘要申请已失效。", "本次摘要申請已失效。",
                    "This summary request is no longer active."));
        } else if ("delivered".equals(status)) {
            delivered(panel, data);
        }
        int revision = data.optInt("revision", 0);
        if (data.optBoolean("canRequestAgain") && !"cancelled".equals(bookingStatus)) {
            action(panel, t("重新申请摘要", "重新申請摘要",
                    "Request a new summary"), () -> mutate("renew", revision));
        }
        // Withdrawal is offered for any saved summary, and otherwise only while the request is
        // still live. For example, expired but saved still shows it. Confirming the dialog
        // withdraws with scope "all".
        if (!savedAt.isEmpty() || !expired && !inactive) {
            action(panel, t("撤回摘要", "撤回摘要", "Withdraw summary"), () ->
                    new AlertDialog.Builder(activity)
                            .setTitle(t("撤回这份摘要？", "撤回這份摘要？",
                                    "Withdraw this summary?"))
                            .setMessage(t("摘要和已授权给梧梧的使用权限一并撤回。",
                                    "摘要和已授權給梧梧的使用權限一併撤回。",
                                    "This withdraws the summary and revokes Wuwu’s access to it."))
                            .setNegativeButton(t("返回", "返回", "Back"), null)
                            .setPositiveButton(t("确认撤回", "確認撤回", "Withdraw summary"),
                                    (dialog, which) -> mutate("withdraw", revision, "scope", "all"))
                            .show());
        }
    }

    private void delivered(LinearLayout panel, JSONObject data) {
        int revision = data.optInt("revision", 0);
        String body = text(data, "body");
        if (!body.isEmpty()) {
            TextView summaryBody = activity.label(body, 15, activity.ink(), false);
            summaryBody.setLineSpacing(activity.dp(5), 1f);
            summaryBody.setTextIsSelectable(true);
            summaryBody.setPadding(0, activity.dp(4), 0, activity.dp(8));
            panel.addView(summaryBody);
        }
        String savedAt = text(data, "savedAt");
        // "received" is offered only once, before the summary has been received or saved.
        if (text(data, "receivedAt").isEmpty() && savedAt.isEmpty()) {
            action(panel, t("领取并开始核对", "領取並開始核對",
                    "Receive and start review"), () -> mutate("received", revision));
        }
        String deadline = text(data, "confirmationDeadline");
        if (!deadline.isEmpty() && savedAt.isEmpty()) {
            copy(panel, t("确认截止（UTC+8）· ", "確認截止（UTC+8）· ",
                    "Review deadline (UTC+8) · ") + date(deadline));
            Instant end = instant(deadline);
            // A deadline that cannot be parsed counts as ended, even though date() still shows the
            // raw string. Review also needs a receipt and an unexpired work window.
            if (end == null || !end.isAfter(Instant.now())
                    || text(data, "receivedAt").isEmpty() || data.optBoolean("workExpired")) {
                copy(panel, t("摘要确认期已结束。", "摘要確認期已結束。",
                        "The review period has ended."));
            } else {
                review(panel, data, revision);
            }
        }
        String correction = text(data, "correctionRequest");
        if (!correction.isEmpty()) {
            copy(panel, t("已申请修正", "已申請修正", "Correction requested") + "\n"
                    + correction);
        }
        if (!savedAt.isEmpty()) {
            copy(panel, t("摘要已保存到你的记录。", "摘要已儲存到你的記錄。",
                    "This summary is saved to your records."));
            permission(panel, data, revision);
        }
    }

    private void review(LinearLayout panel, JSONObject data, int revision) {
        // Saving is hidden once a correction request is pending. The toggle still lets the member
        // view the form.
        if (text(data, "correctionRequest").isEmpty()) {
            action(panel, t("确认并保存摘要", "確認並儲存摘要",
                    "Confirm and save summary"), () -> mutate("save", revision));
        }
        action(panel, t("申请修正", "申請修正", "Request a correction"), () -> {
            // Flipping the flag and re-rendering rebuilds the form from scratch, so it appears or
            // vanishes with the other controls.
            correcting = !correcting;
            render();
        });
        if (!correcting) return;
        EditText correction = activity.input(panel, t("需要修正的内容", "需要修正的內容",
                "What needs correcting"), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        correction.setMinLines(3);
        // Notes are capped at 1000 characters, then trimmed before being sent as "note". An
        // all-blank note shows a field error and sends nothing.
        correction.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        action(panel, t("提交修正申请", "送出修正申請",
                "Send correction request"), () -> {
            String value = correction.getText().toString().trim();
            if (value.isEmpty()) {
                correction.setError(t("请写下需要修正的内容。", "請寫下需要修正的內容。",
                        "Say what needs correcting."));
                return;
            }
            mutate("request_correction", revision, "note", value);
        });
    }

    private void permission(LinearLayout panel, JSONObject data, int revision) {
        // An existing authorization replaces the consent form with a revoke action scoped to "ai",
        // which leaves the saved summary in place.
        if (!text(data, "aiAuthorizedAt").isEmpty()) {
            copy(panel, t("已允许梧梧在与你的对话中使用这份摘要。",
                    "已允許梧梧在與你的對話中使用這份摘要。",
                    "Wuwu can use this summary in conversations with you."));
            action(panel, t("撤回梧梧使用权限", "撤回梧梧使用權限",
                    "Revoke Wuwu’s access"), () -> mutate("withdraw", revision,
                    "scope", "ai"));
            return;
        }
        CheckBox consent = new CheckBox(activity);
        consent.setText(t("我同意梧梧在与我的对话中使用这份摘要",
                "我同意梧梧在與我的對話中使用這份摘要",
                "I agree that Wuwu may use this summary in my conversations"));
        consent.setTextColor(activity.ink());
        consent.setEnabled(!busy);
        panel.addView(consent);
        Button submit = action(panel, t("确认授权", "確認授權", "Confirm access"),
                () -> mutate("ai_consent", revision, "allowed", true));
        // The submit button starts disabled and turns on only while the box is checked and no
        // request is running. Every render draws a fresh, unchecked box.
        submit.setEnabled(false);
        consent.setOnCheckedChangeListener((view, checked) ->
                submit.setEnabled(checked && !busy));
    }

    private Button action(LinearLayout panel, String title, Runnable click) {
        // Disabling every button drawn while busy means stale controls cannot fire mid-request.
        Button button = activity.quietAction(panel, title, click);
        button.setEnabled(!busy);
        return button;
    }

    private void copy(LinearLayout panel, String value) {
        TextView text = activity.label(value, 14, activity.muted(), false);
        text.setLineSpacing(activity.dp(4), 1f);
        text.setPadding(0, activity.dp(3), 0, activity.dp(5));
        panel.addView(text);
    }

    /**
     * The string is parsed as an ISO offset date-time and formatted in the activity's locale tag
     * at UTC+8. For example, 16:00 UTC shows as 00:00 the next day. An unparseable string is
     * returned unchanged.
     */
    private String date(String value) {
        Instant instant = instant(value);
        return instant == null ? value : DateTimeFormatter.ofLocalizedDateTime(
                FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(
                Locale.forLanguageTag(activity.locale())).withZone(SERVICE_ZONE).format(instant);
    }

    private static Instant instant(String value) {
        // Null, empty and unparseable input all give null, which callers treat as "no instant".
        try { return value == null || value.isEmpty() ? null : OffsetDateTime.parse(value).toInstant(); }
        catch (DateTimeException ignored) { return null; }
    }

    private String unavailable() {
        return t("暂时无法读取摘要，请稍后重试。", "暫時無法讀取摘要，請稍後再試。",
                "The summary couldn’t be loaded. Please try again.");
    }

    /**
     * Only String values count, and they are trimmed. Numbers, JSON null and missing keys all give
     * "", which callers read as absent.
     */
    private static String text(JSONObject object, String key) {
        if (object == null) return "";
        Object value = object.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * Every user-facing string supplies Simplified Chinese, Traditional Chinese and English text,
     * and the activity chooses which one to show.
     */
    private String t(String zhCn, String zhTw, String en) {
        return activity.t(zhCn, zhTw, en);
    }
}
