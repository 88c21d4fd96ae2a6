/*
 * Renders the reward panel for one activity item and runs its claim or application flow against
 * the member's account. attach checks the item and builds the panel, and load then fetches the
 * account followed by the claims list. showState turns the shared owner, usage and latest fields
 * into either a message or an action button, and the button leads to openForm or straight to
 * submit. The request counter makes sure that only the newest load or submit callback touches the
 * UI. Every step rebuilds the controls column through resetControls, which carries an optional
 * notice across the rebuild.
 */
package vip.wuven.nativeapp;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeEventReward {
    /**
     * Path used for the signed-in member's claim listing; submitting goes to a per-activity path
     * built from id instead.
     */
    private static final String CLAIMS = "/api/activities/claims";

    private final NativeActivity app;
    private final NativeMember member;
    private final JSONObject reward;
    private final String id;
    private final NativeSession session;
    private final LinearLayout controls;
    private final boolean application;
    private final boolean feedbackActivity;
    private final boolean gift;
    private final boolean daily;
    private final int perUser;
    private final Instant start;
    private final Instant end;
    /**
     * Token bumped by every load and submit; callbacks compare against it so that a response to a
     * superseded request is dropped.
     */
    private int request;
    /**
     * Empty until /api/me returns a userId, and empty also means signed out, which shows the
     * sign-in button.
     */
    private String owner = "";
    /**
     * Session snapshot that owner was read under; a later mismatch means the account changed.
     */
    private NativeSession.Snapshot ownerScope;
    private JSONObject usage;
    private JSONObject latest;
    private TextView feedback;
    private boolean submitting;

    /**
     * Fixed rule text is drawn once here; only the controls column beneath it is rebuilt
     * afterwards.
     */
    private NativeEventReward(NativeActivity activity, NativeMember member, LinearLayout body, JSONObject item, JSONObject reward, String id) {
        this.app = activity;
        this.member = member;
        this.reward = reward;
        this.id = id;
        session = NativeSession.get(activity);
        application = "apply".equals(reward.optString("mode"));
        feedbackActivity = NativeActivityIndex.feedback(item);
        gift = "gift".equals(reward.optString("kind"));
        daily = "daily".equals(reward.optString("period"));
        // Clamped to at least 1, so a missing or zero perUser displays and defaults as 1.
        perUser = Math.max(1, reward.optInt("perUser", 1));
        start = NativeMember.activityTime(item.optString("startsAt"));
        end = NativeMember.activityTime(item.optString("endsAt"));
        LinearLayout panel = activity.panel(body);
        activity.section(panel, t("能得到什么", "能得到什麼", "What you get"));
        activity.text(panel, member.localized(reward, "name"));
        activity.text(panel, daily
                ? t("每人每天最多 " + perUser + " 次", "每人每天最多 " + perUser + " 次", "Up to " + perUser + " per person per day")
                : t("活动期间每人最多 " + perUser + " 次", "活動期間每人最多 " + perUser + " 次",
                "Up to " + perUser + " per person during this activity"));
        // A totalLimit of 0 or absent means no overall cap line is shown.
        int stock = reward.optInt("totalLimit");
        if (stock > 0) {
            activity.text(panel, t("共 " + stock + " 个名额", "共 " + stock + " 個名額", stock + " places in total"));
        }
        if (application) {
            activity.text(panel, feedbackActivity
                    ? t("提交后由团队阅读，结果会在活动页「已参与」里更新。",
                        "提交後由團隊閱讀，結果會在活動頁「已參與」裡更新。",
                        "The team reads each one and updates the result under Joined on the activities page.")
                    : t("提交申请后由团队审核，结果会在活动页「已参与」里更新。",
                        "提交申請後由團隊審核，結果會在活動頁「已參與」裡更新。",
                        "The team reviews applications and updates the result under Joined on the activities page."));
        }
        controls = activity.column();
        panel.addView(controls);
    }

    /**
     * Returns false and adds nothing when there is no reward, the mode is neither claim nor apply,
     * or the id fails the pattern.
     */
    static boolean attach(NativeActivity activity, NativeMember member, LinearLayout body, JSONObject item) {
        JSONObject reward = item.optJSONObject("reward");
        if (reward == null) return false;
        String id = item.optString("id");
        String mode = reward.optString("mode");
        // The id must start with a letter and be 1 to 80 characters of letters, digits, underscore
        // or hyphen, because submit splices it into a URL path; "spring-2" passes and "2spring" is
        // rejected.
        if (!("claim".equals(mode) || "apply".equals(mode)) || !id.matches("[A-Za-z][A-Za-z0-9_-]{0,79}")) return false;
        new NativeEventReward(activity, member, body, item, reward, id).load("");
        return true;
    }

    /**
     * keep is a notice shown above the rebuilt controls, for example an error text carried over
     * from submit.
     */
    private void load(String keep) {
        // Capturing the incremented value lets both nested callbacks test whether a newer load or
        // submit has started since.
        int current = ++request;
        owner = "";
        // Clearing these first means a read failure never leaves stale usage from an earlier
        // account.
        ownerScope = null;
        usage = null;
        latest = null;
        resetControls(keep);
        app.text(controls, t("正在读取领取状态…", "正在讀取領取狀態…", "Loading claim status…"));
        NativeSession.Snapshot opening = session.snapshot();
        app.get("/api/me", account -> {
            if (!current(current)) return;
            // The session must be unchanged since the snapshot taken before the request, or the
            // returned user could belong to another sign-in.
            if (!session.current(opening) || !account.has("user") || account.optInt("_httpStatus") >= 400) {
                readError(keep);
                return;
            }
            JSONObject user = account.optJSONObject("user");
            owner = user == null ? "" : user.optString("userId");
            // No userId means signed out; showState then offers sign-in instead of reporting an
            // error.
            if (owner.isEmpty()) {
                showState(keep);
                return;
            }
            ownerScope = opening;
            app.memberRequest(owner, "GET", CLAIMS, null, payload -> {
                if (!current(current)) return;
                if (!ownerCurrent() || payload.optInt("_httpStatus") >= 400 || !payload.optBoolean("authenticated")) {
                    readError(keep);
                    return;
                }
                JSONObject rows = payload.optJSONObject("usage");
                // Usage is keyed by activity id; a missing entry leaves usage null, which
                // showState treats as claims closed.
                usage = rows == null ? null : rows.optJSONObject(id);
                JSONArray items = payload.optJSONArray("items");
                // Keeps only the first item for this activity, so the order of the server's list
                // decides which record is shown.
                for (int index = 0; items != null && index < items.length(); index++) {
                    JSONObject row = items.optJSONObject(index);
                    if (row != null && id.equals(row.optString("activityId"))) {
                        latest = row;
                        break;
                    }
                }
                showState(keep);
            }, failure -> {
                if (current(current)) readError(keep);
            });
        }, failure -> {
            if (current(current)) readError(keep);
        });
    }

    private void showState(String keep) {
        resetControls(keep);
        // Any existing claim record is shown first and stays visible even when a later check ends
        // the method early.
        if (latest != null) {
            String reference = latest.optString("reference");
            String status = claimStatus(latest.optString("status"));
            app.text(controls, reference.isEmpty() ? status : status + " · " + reference);
        }
        // Timing is checked before sign-in, so a signed-out user still sees that the activity is
        // not started or over.
        String blocked = unavailable();
        if (!blocked.isEmpty()) {
            app.text(controls, blocked);
            return;
        }
        if (owner.isEmpty()) {
            app.action(controls, t("登录后领取", "登入後領取", "Sign in to claim"),
                    () -> member.openLoginAfter(() -> load("")));
            return;
        }
        // Defaulting to -1 keeps a missing placesLeft from reading as sold out; only an explicit 0
        // blocks.
        if (usage != null && usage.optInt("placesLeft", -1) == 0) {
            app.text(controls, t("活动名额已领完。", "活動名額已領完。", "All places have been claimed."));
            return;
        }
        // An explicit remaining of 0 stops here; the limit message is skipped when a claim record
        // above already explains it.
        if (usage != null && usage.optInt("remaining", perUser) == 0) {
            if (latest == null) {
                app.text(controls, t("可领取次数已用完。", "可領取次數已用完。", "You have reached your claim limit."));
            }
            return;
        }
        if (usage == null) {
            app.text(controls, t("这项活动当前不开放领取。", "這項活動目前未開放領取。",
                    "Claims are currently closed for this activity."));
            return;
        }
        // Reached only with non-null usage, so a missing remaining falls back to the full per-user
        // allowance.
        int left = usage.optInt("remaining", perUser);
        app.text(controls, daily
                ? t("今日剩余 " + left + " 次", "今日剩餘 " + left + " 次", left + " left today")
                : t("剩余 " + left + " 次", "剩餘 " + left + " 次", left + " left"));
        String action = member.localized(reward, "buttonLabel");
        if (action.isEmpty()) {
            action = application
                    ? (feedbackActivity ? t("提交反馈", "提交回饋", "Send feedback") : t("提交申请", "提交申請", "Apply"))
                    : t("立即领取", "立即領取", "Claim now");
        }
        app.action(controls, action, () -> {
            // Gifts need delivery details and applications take an answer, so both go through the
            // form; plain claims post an empty body.
            if (gift || application) openForm();
            else submit(new JSONObject());
        });
    }

    private void openForm() {
        // The same guard as submit runs here, so a stale button rechecks the session and timing
        // before building the form.
        if (!readyToSubmit()) return;
        resetControls("");
        String promptText = member.localized(reward, "applyPrompt");
        JSONObject prompt = reward.optJSONObject("applyPrompt");
        // The answer is required only when the prompt object has a non-blank zh-CN entry; a prompt
        // given only in other languages stays optional.
        boolean required = prompt != null && !prompt.optString("zh-CN").trim().isEmpty();
        EditText answer = null;
        EditText address = null;
        EditText name = null;
        EditText phone = null;
        if (application) {
            if (promptText.isEmpty()) {
                promptText = feedbackActivity
                        ? t("你的建议", "你的建議", "Your suggestion")
                        : t("想对团队说的话（选填）", "想對團隊說的話（選填）", "Anything the team should know (optional)");
            }
            answer = field(promptText, 500, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        if (gift) {
            name = field(t("收货人", "收貨人", "Recipient"), 40, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            phone = field(t("联系电话", "聯絡電話", "Phone"), 30, InputType.TYPE_CLASS_PHONE);
            address = field(t("收货地址", "收貨地址", "Delivery address"), 200, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        if (gift) {
            app.text(controls, t("收货信息用于寄送礼品。寄出后会更新领取记录。",
                    "收貨資訊用於寄送禮品。寄出後會更新領取紀錄。",
                    "Delivery details are used to post the gift. Joined updates when it is sent."));
        }
        // Effectively final copies so the submit lambda can capture fields that were assigned
        // conditionally.
        EditText answerBox = answer;
        EditText nameBox = name;
        EditText phoneBox = phone;
        EditText addressBox = address;
        app.action(controls, t("确认提交", "確認提交", "Submit"), () -> {
            try {
                JSONObject body = new JSONObject();
                if (answerBox != null) {
                    String value = value(answerBox);
                    // On a validation failure the method returns before submit, leaving the form
                    // and its typed input in place.
                    if (required && value.isEmpty()) {
                        answerBox.setError(t("请先回答申请问题。", "請先回答申請問題。", "Please answer the application question."));
                        answerBox.requestFocus();
                        return;
                    }
                    if (!value.isEmpty()) body.put("answer", value);
                }
                if (gift) {
                    String recipient = value(nameBox);
                    String contact = value(phoneBox);
                    String place = value(addressBox);
                    if (recipient.isEmpty()) {
                        nameBox.setError(t("请填写收货人。", "請填寫收貨人。", "Enter the recipient's name."));
                        nameBox.requestFocus();
                        return;
                    }
                    // Allows only digits, plus, parentheses, hyphen and whitespace, with at least
                    // five digits; "+1 (55) 12" has digits 15512 and passes, while "1234" fails.
                    if (!contact.matches("[+()\\-\\s0-9]+") || contact.replaceAll("[^0-9]", "").length() < 5) {
                        phoneBox.setError(t("请填写有效的联系电话。", "請填寫有效的聯絡電話。", "Enter a valid phone number."));
                        phoneBox.requestFocus();
                        return;
                    }
                    if (place.length() < 4) {
                        addressBox.setError(t("请填写完整的收货地址。", "請填寫完整的收貨地址。", "Enter the full delivery address."));
                        addressBox.requestFocus();
                        return;
                    }
                    body.put("address", new JSONObject().put("name", recipient).put("phone", contact).put("address", place));
                }
                submit(body);
            } catch (JSONException error) {
                setFeedback(errorText("invalid"));
            }
        });
        // Cancel returns to the state view without reloading, reusing the usage already held.
        app.quietAction(controls, t("取消", "取消", "Cancel"), () -> showState(""));
    }

    private void submit(JSONObject body) {
        // Posts to the per-activity claim path under owner and routes the reply back through
        // showState or load.
        if (!readyToSubmit()) return;
        int current = ++request;
        // While set, readyToSubmit refuses new attempts, so a double tap cannot send two claims.
        submitting = true;
        // Disables only the direct child buttons and fields of controls while the request is in
        // flight.
        editingEnabled(false);
        setFeedback(t("正在提交…", "正在提交…", "Submitting…"));
        app.memberRequest(owner, "POST", "/api/activities/" + id + "/claim", body, payload -> {
            if (!current(current)) return;
            submitting = false;
            String code = payload.optString("code");
            // A changed account or a sign-in code from the server triggers a full reload with a
            // notice instead of trusting this reply.
            if (!ownerCurrent() || "session_changed".equals(code) || "sign_in".equals(code)) {
                load(t("登录状态已变化，请重新确认。", "登入狀態已變更，請重新確認。",
                        "Your sign-in has changed. Please check and try again."));
                return;
            }
            JSONObject claim = payload.optJSONObject("claim");
            JSONObject nextUsage = payload.optJSONObject("usage");
            // Success needs a status under 400, a claim for this same activity, and fresh usage;
            // anything else falls through to the code checks.
            if (payload.optInt("_httpStatus") < 400 && claim != null && id.equals(claim.optString("activityId"))
                    && nextUsage != null) {
                latest = claim;
                usage = nextUsage;
                String status = claim.optString("status");
                // A pending status is worded as a sent application or feedback, and any other
                // status as an immediate claim.
                String success = "pending".equals(status)
                        ? (feedbackActivity
                        ? t("反馈已提交。可在活动页「已参与」查看进度。",
                            "回饋已送出。可在活動頁「已參與」查看進度。",
                            "Feedback sent. Follow it under Joined.")
                        : t("申请已提交。可在活动页「已参与」查看进度。",
                            "申請已提交。可在活動頁「已參與」查看進度。",
                            "Application sent. Follow it under Joined."))
                        : t("领取成功。可在活动页「已参与」查看进度。",
                            "領取成功。可在活動頁「已參與」查看進度。",
                            "Claimed. Follow it under Joined.");
                showState(success);
                return;
            }
            // These two codes mean the input was rejected, so the form stays open and editing is
            // re-enabled for correction.
            if ("invalid".equals(code) || "address_required".equals(code)) {
                editingEnabled(true);
                setFeedback(errorText(code));
                return;
            }
            // Other codes reload the status because the claim may or may not have been recorded;
            // unknown codes get the default check-your-claims text.
            load(errorText(code));
        }, failure -> {
            if (current(current)) {
                submitting = false;
                load(errorText(""));
            }
        });
    }

    private boolean readyToSubmit() {
        // Taps are ignored while a submit is pending or the controls are hidden or detached from
        // the window.
        if (submitting || !controls.isShown() || !controls.isAttachedToWindow()) return false;
        if (!ownerCurrent()) {
            load("");
            return false;
        }
        // The time window is rechecked at tap time because the page may have stayed open past
        // start or end.
        if (!unavailable().isEmpty()) {
            showState("");
            return false;
        }
        return true;
    }

    private void readError(String keep) {
        resetControls(keep);
        app.text(controls, t("暂时读取不到领取状态。", "暫時讀取不到領取狀態。", "Claim status could not be loaded."));
        app.quietAction(controls, t("重新读取", "重新讀取", "Try again"), () -> load(keep));
    }

    private String unavailable() {
        Instant now = Instant.now();
        // start is inclusive: at exactly the start instant the activity counts as open.
        if (start != null && now.isBefore(start)) {
            return t("活动还没开始。", "活動還沒開始。", "This activity has not started.");
        }
        // end is exclusive: at exactly the end instant the activity already counts as ended.
        if (end != null && !now.isBefore(end)) {
            return t("活动已经结束。", "活動已經結束。", "This activity has ended.");
        }
        return "";
    }

    private String claimStatus(String status) {
        // An empty first entry means claimWords has no wording for this status, so a generic
        // record label is used.
        String[] words = NativeActivityIndex.claimWords(status, feedbackActivity);
        return words[0].isEmpty()
                ? t("领取记录", "領取紀錄", "Claim record")
                : t(words[0], words[1], words[2]);
    }

    private String errorText(String code) {
        switch (code) {
            case "limit_reached": return t("你已达到可领取的次数。", "你已達到可領取的次數。", "You have reached your claim limit.");
            case "sold_out": return t("活动名额已领完。", "活動名額已領完。", "All places have been claimed.");
            case "not_open": return t("这项活动当前不开放领取。", "這項活動目前未開放領取。", "Claims are currently closed for this activity.");
            case "not_eligible": return t("你暂不符合这项活动的领取条件。", "你暫不符合這項活動的領取條件。", "You are not eligible for this activity yet.");
            case "address_required": return t("请填写完整的收货信息。", "請填寫完整的收貨資訊。", "Enter all delivery details.");
            case "invalid": return t("请检查填写的内容后再试。", "請檢查填寫的內容後再試。", "Check your details and try again.");
            default: return t("暂时无法确认提交结果，请先查看领取记录。",
                    "暫時無法確認提交結果，請先查看領取紀錄。",
                    "The result could not be confirmed. Check your claims before trying again.");
        }
    }

    private EditText field(String label, int maxLength, int inputType) {
        // Phone fields keep their own class; everything else is plain text plus the given flags.
        int type = inputType != InputType.TYPE_CLASS_PHONE ? inputType | InputType.TYPE_CLASS_TEXT : inputType;
        EditText input = app.input(controls, label, type);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Typed delivery details are not written to saved view state, not offered to autofill, and
        // the keyboard is asked not to learn from them.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        return input;
    }

    private void resetControls(String keep) {
        controls.removeAllViews();
        // removeAllViews drops the old label, so a new one is created and always becomes the first
        // child of controls.
        feedback = app.label("", 14, app.theme().ink, false);
        // A polite live region lets accessibility services announce feedback changes such as
        // "Submitting…".
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        controls.addView(feedback);
        setFeedback(keep);
    }

    private void setFeedback(String text) {
        feedback.setText(text);
        // An empty text hides the label entirely so that it takes no space.
        feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void editingEnabled(boolean enabled) {
        for (int index = 0; index < controls.getChildCount(); index++) {
            View child = controls.getChildAt(index);
            if (child instanceof Button || child instanceof EditText) child.setEnabled(enabled);
        }
    }

    private boolean current(int value) {
        // Also false once the activity is finishing or destroyed, so late callbacks never touch a
        // torn-down UI.
        return request == value && !app.isFinishing() && !app.isDestroyed();
    }

    private boolean ownerCurrent() {
        // False whenever no owner was established, which also covers a signed-out user.
        return ownerScope != null && session.current(ownerScope);
    }

    private String value(EditText input) {
        // Trimmed, so whitespace-only input counts as empty in every required check.
        return input.getText().toString().trim();
    }

    /**
     * Passes all three wordings to app.t, which returns the one for the current language.
     */
    private String t(String hans, String hant, String en) {
        return app.t(hans, hant, en);
    }
}
