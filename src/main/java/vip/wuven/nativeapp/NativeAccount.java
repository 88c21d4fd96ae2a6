/*
 * Builds and drives the account self-deletion screen. deletion() adds a fixed warning and an empty
 * box, and loadDeletion() fills that box from the account endpoint with one of three things: a
 * retry prompt, a blocked message with a support link, or the form from deletionForm(). The form
 * keeps its state in one-element arrays that its lambdas share, and refresh derives the button's
 * enabled state from them. Confirming the dialog calls submitDelete(), which checks the signed-in
 * user, re-reads the account and only then sends the deletion, routing every failure through one
 * callback that restores the form. error() maps server codes to localized text.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

// Irreversible self-deletion. Asks for the password (when the account has one), an explicit
// acknowledgement when Wu Coins would be lost, and a final confirmation dialog. Re-reads
// /api/member-auth/account before each submit so a stale balance can never be forfeited unseen.
final class NativeAccount {
    /**
     * Read twice: once to build the form and again just before submitting, so the two reads can be
     * compared.
     */
    private static final String ACCOUNT = "/api/member-auth/account";
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * Supplies networking, layout helpers, the locale and the t() text chooser used throughout.
     */
    private final NativeActivity activity;

    NativeAccount(NativeActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the inner box is cleared and rebuilt by loadDeletion, so the warning text stays in
     * place across retries. deleted runs after a successful deletion; support is wired to the
     * blocked-state button.
     */
    void deletion(LinearLayout body, String userId, Runnable deleted, Runnable support) {
        NativeSettingsKit kit = new NativeSettingsKit(activity);
        TextView warning = kit.text(t(
                "注销后不能恢复。你的资料、探索记录、与梧梧的对话、聊天和收藏都会删除。"
                        + "付款记录按法律保留，不再带你的姓名和邮箱。",
                "註銷後不能恢復。你的資料、探索紀錄、與梧梧的對話、聊天和收藏都會刪除。"
                        + "付款紀錄依法保留，不再帶你的姓名和電子郵件。",
                "This cannot be undone. Your profile, explorations, conversations with Wuwu, "
                        + "chats and favourites are deleted. Payment records are kept as the law "
                        + "requires, without your name or email."), 13, kit.th.ink);
        warning.setLineSpacing(activity.dp(3), 1);
        kit.add(body, warning, 0, 10);
        LinearLayout box = activity.column();
        body.addView(box, new LinearLayout.LayoutParams(-1, -2));
        loadDeletion(kit, box, userId, deleted, support);
    }

    private void loadDeletion(NativeSettingsKit kit, LinearLayout body, String userId,
                              Runnable deleted, Runnable support) {
        // Replaces any earlier form or error with a loading note, which is how a retry restarts
        // cleanly.
        body.removeAllViews();
        kit.note(body, t("正在读取…", "正在讀取…", "Loading…"));
        activity.get(ACCOUNT, root -> {
            body.removeAllViews();
            // Both fields are needed to build the form; without them the server's error string is
            // shown as it is, or the generic text if that string is blank.
            if (!root.has("hasPassword") || !root.has("walletMinor")) {
                kit.message(body, deletionFailed(root.optString("error")));
                kit.quiet(body, t("重试", "重試", "Try again"), kit.th.accent,
                        () -> loadDeletion(kit, body, userId, deleted, support));
                return;
            }
            // A non-empty blocked code stops here and no form is built. The server's
            // blockedMessage is preferred; when it is blank or the literal text "null", the code
            // is mapped through error() instead.
            if (!root.isNull("blocked") && !root.optString("blocked").isEmpty()) {
                String blocked = root.optString("blockedMessage").trim();
                kit.message(body, blocked.isEmpty() || "null".equals(blocked)
                        ? error(NativeAuth.json("code", root.optString("blocked"))) : blocked);
                kit.quiet(body, t("联系客服", "聯絡客服", "Contact support"), kit.th.accent, support);
                return;
            }
            deletionForm(kit, body, root, userId, deleted);
        }, failure -> {
            // A request failure gets the same retry button as a malformed response.
            body.removeAllViews();
            kit.message(body, deletionFailed(null));
            kit.quiet(body, t("重试", "重試", "Try again"), kit.th.accent,
                    () -> loadDeletion(kit, body, userId, deleted, support));
        });
    }

    private void deletionForm(NativeSettingsKit kit, LinearLayout body, JSONObject root,
                              String userId, Runnable deleted) {
        boolean hasPassword = root.optBoolean("hasPassword");
        // Negative balances are clamped to 0, which means they need no acknowledgement.
        long balance = Math.max(0, root.optLong("walletMinor"));
        // The field exists only for accounts with a password, and password == null is the test
        // used below for "no password required".
        EditText password = hasPassword
                ? kit.field(body, t("当前密码", "目前密碼", "Current password"), true) : null;
        if (!hasPassword) {
            kit.note(body, t("为确认是你本人，如果登录已超过 30 分钟，请先退出再重新登录。",
                    "為確認是你本人，如果登入已超過 30 分鐘，請先登出再重新登入。",
                    "To confirm it is you, sign out and back in first if you signed in more than 30 minutes ago."));
        }
        // One-element arrays let the lambdas change shared state. confirmed starts true only when
        // there is nothing to forfeit, busy blocks double submits, and action is filled once
        // primary() creates the button.
        final boolean[] confirmed = {balance == 0};
        final boolean[] busy = {false};
        final TextView[] action = new TextView[1];
        // Example: with a zero balance and no password, the button is enabled on the first
        // refresh; with a password, it stays disabled until the field is non-empty.
        Runnable refresh = () -> kit.enable(action[0], !busy[0] && confirmed[0]
                && (password == null || password.length() > 0));
        if (balance > 0) {
            // The formatted balance is embedded in the acknowledgement toggle, and flipping the
            // toggle updates confirmed and re-evaluates the button.
            String wallet = NativeCoins.number(balance, activity.locale());
            LinearLayout balanceBox = activity.column();
            body.addView(balanceBox, new LinearLayout.LayoutParams(-1, -2));
            kit.toggle(balanceBox, t("我知道钱包里的 " + wallet + " 梧币会作废",
                    "我知道錢包裡的 " + wallet + " 梧幣會作廢",
                    "I understand my " + wallet + " Wu Coins will be lost"), "", false,
                    true, current -> {
                        confirmed[0] = current;
                        refresh.run();
                    }).setTextSize(13);
        }
        // A single hidden line that is reused for every message from submitDelete.
        final TextView out = kit.message(body, "");
        out.setVisibility(View.GONE);
        String deleteText = t("永久注销账户", "永久註銷帳戶", "Delete my account permanently");
        Runnable delete = () -> {
            // Repeats the enabling rule so the dialog never opens while busy, unacknowledged or
            // missing a password.
            if (busy[0] || !confirmed[0] || password != null && password.length() == 0) return;
            new AlertDialog.Builder(activity)
                    .setTitle(t("永久注销账户？", "永久註銷帳戶？", "Delete your account permanently?"))
                    .setNegativeButton(t("取消", "取消", "Cancel"), null)
                    .setPositiveButton(t("永久注销", "永久註銷", "Delete permanently"), (ignored, which) -> {
                        // A second tap while a request is running is ignored.
                        if (busy[0]) return;
                        busy[0] = true;
                        action[0].setText(t("正在注销…", "正在註銷…", "Deleting…"));
                        if (password != null) password.setEnabled(false);
                        refresh.run();
                        out.setVisibility(View.GONE);
                        // Passes the balance the user saw, plus an idle callback that undoes the
                        // busy state, label and field lock on any outcome.
                        submitDelete(out, userId, password == null ? null : value(password), balance,
                                deleted, () -> {
                                    busy[0] = false;
                                    action[0].setText(deleteText);
                                    if (password != null) password.setEnabled(true);
                                    refresh.run();
                                });
                    }).show();
        };
        // action[0] must be assigned before refresh or the text watcher can run, because both
        // dereference it.
        action[0] = kit.primary(body, deleteText, delete);
        // Destructive styling: an error-coloured rounded background, with the text colour chosen
        // by theme lightness.
        action[0].setBackground(kit.ripple(kit.shape(kit.th.error(), 0, 23), 23));
        action[0].setTextColor(kit.th.light ? 0xFFFFFFFF : 0xFF2A1210);
        // Re-evaluates the button on every edit, so clearing the field disables it again.
        if (password != null) password.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { refresh.run(); }
        });
        refresh.run();
    }

    /**
     * Chains three requests, each started only after the previous one succeeds. walletMinor is the
     * balance shown in the form, not a fresh value.
     */
    private void submitDelete(TextView out, String userId, String password, long walletMinor,
                              Runnable deleted, Runnable idle) {
        // Restores the form before showing the message, so the user can try again at once.
        Consumer<String> fail = message -> {
            idle.run();
            out.setText(message);
            out.setVisibility(View.VISIBLE);
        };
        activity.get("/api/me", me -> {
            JSONObject user = me.optJSONObject("user");
            // Stops if the screen was left or the signed-in user is no longer the one the form was
            // built for; both cases report authentication_required.
            if (!out.isAttachedToWindow() || user == null || !userId.equals(user.optString("userId"))) {
                fail.accept(error(NativeAuth.json("code", "authentication_required")));
                return;
            }
            // A fresh balance/blocked read immediately before writing: a wallet change since
            // the form loaded must never be forfeited without re-displaying it.
            activity.get(ACCOUNT, current -> {
                // Aborts if the view is detached, walletMinor is missing, the account is now
                // blocked, or the clamped balance differs. Example: the form showed 500 and the
                // account now reads 450, which gives balance_not_acknowledged. When walletMinor is
                // missing, the whole response goes to error() so that its own code is mapped.
                if (!out.isAttachedToWindow() || !current.has("walletMinor")
                        || !current.isNull("blocked") && !current.optString("blocked").isEmpty()
                        || Math.max(0, current.optLong("walletMinor")) != walletMinor) {
                    fail.accept(error(current.has("walletMinor") ? NativeAuth.json("code",
                            current.isNull("blocked") || current.optString("blocked").isEmpty()
                                    ? "balance_not_acknowledged" : current.optString("blocked")) : current));
                    return;
                }
                // The body carries the password only when one is required, and acceptBalance only
                // when a positive balance is being forfeited.
                JSONObject payload = password == null ? new JSONObject()
                        : NativeAuth.json("password", password);
                if (walletMinor > 0) {
                    try {
                        payload.put("acceptBalance", true);
                    } catch (JSONException error) {
                        // The key is a non-null literal, so the checked exception is rethrown
                        // unchecked rather than handled.
                        throw new IllegalStateException(error);
                    }
                }
                activity.deleteMemberAccount(userId, payload, deletedResult -> {
                    // On success the form is reset before the toast and the deleted callback.
                    // Otherwise a response with a code is mapped by error(), and any other
                    // response falls back to its raw error text or the generic message.
                    if (deletedResult.optBoolean("deleted")) {
                        idle.run();
                        toast(t("账户已注销，资料已删除。", "帳戶已註銷，資料已刪除。",
                                "Your account was deleted along with your data."));
                        deleted.run();
                    } else if (deletedResult.has("code")) {
                        fail.accept(error(deletedResult));
                    } else {
                        fail.accept(deletionFailed(deletedResult.optString("error")));
                    }
                }, failure -> fail.accept(deletionFailed(null)));
            }, failure -> fail.accept(deletionFailed(null)));
        }, failure -> fail.accept(deletionFailed(null)));
    }

    /**
     * A null or blank value yields the generic text; anything else is trimmed and shown verbatim.
     */
    private String deletionFailed(String message) {
        return message == null || message.trim().isEmpty() ? t(
                "暂时无法注销，请稍后再试。",
                "暫時無法註銷，請稍後再試。",
                "The account could not be deleted. Please try again later.") : message.trim();
    }

    /**
     * Unknown or missing codes fall through to the generic unavailable() text.
     */
    private String error(JSONObject json) {
        switch (json.optString("code")) {
            case "authentication_required":
            case "session_changed":
                return t("登录状态已变更，请重新登录。", "登入狀態已變更，請重新登入。",
                        "Your sign-in changed. Sign in again.");
            case "invalid_current_password":
                return t("当前密码不正确。", "目前密碼不正確。",
                        "The current password is incorrect.");
            case "recent_sign_in_required":
                return t("请退出后使用原登录方式重新登录，再注销账号。",
                        "請登出後使用原登入方式重新登入，再註銷帳戶。",
                        "Sign out and sign back in using your original method, then attempt deletion again.");
            case "active_shop_order":
                return t("请先处理未完成的商城订单。", "請先處理未完成的商城訂單。",
                        "Resolve any unfinished shop orders first.");
            case "active_method_order":
                return t("请先处理未完成的数字内容订单。", "請先處理未完成的數位內容訂單。",
                        "Resolve any unfinished digital content orders first.");
            case "active_consultation":
                return t("请先完成或取消进行中的咨询。", "請先完成或取消進行中的諮詢。",
                        "Complete or cancel any active consultations first.");
            case "refund_in_progress":
                return t("请等待退款处理完成，再注销账号。",
                        "請等退款處理完成，再註銷帳戶。",
                        "Wait for pending refunds before deleting your account.");
            case "staff_account":
                return t("团队账号请联系管理员办理注销。", "團隊帳戶請聯絡管理員辦理註銷。",
                        "Contact an administrator to delete a team account.");
            case "device_bound_elsewhere":
                return t("此设备已绑定其他账号。", "此裝置已綁定其他帳戶。",
                        "This device belongs to another account.");
            case "balance_not_acknowledged":
                return t("梧币余额已变化。请重新打开注销页面并核对。",
                        "梧幣餘額已變動。請重新開啟註銷頁面並核對。",
                        "Your Wu Coin balance changed. Reopen the deletion page and check it.");
            case "rate_limited":
                return t("尝试次数过多，请稍后重试。", "嘗試次數過多，請稍後重試。",
                        "Too many attempts. Try again later.");
            default:
                return unavailable();
        }
    }

    /**
     * Chooses among simplified Chinese, traditional Chinese and English through the activity.
     */
    private String t(String zhCn, String zhHant, String english) {
        return activity.t(zhCn, zhHant, english);
    }

    private String unavailable() {
        return t("暂时无法完成，请稍后重试。", "暫時無法完成，請稍後重試。",
                "Couldn't complete this request. Try again.");
    }

    private void loading(LinearLayout body) {
        message(body, t("正在处理…", "處理中…", "Working…"));
    }

    /**
     * Replaces everything in body with a single text line.
     */
    private void message(LinearLayout body, String text) {
        body.removeAllViews();
        activity.text(body, text);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private static String value(EditText field) { return field.getText().toString(); }

    private static void wipe(EditText... fields) {
        for (EditText field : fields) field.setText("");
    }

}
