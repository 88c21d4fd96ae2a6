/*
 * Drives the signed-in member screens: the sign-in and registration sheet, consultation bookings,
 * the wallet, the support chat, and activity details. Most screens first call a.get on /api/me and
 * take user.userId as the owner. An empty owner leads to a sign-in prompt whose success callback
 * reopens the same screen; a non-empty owner loads that owner's data. Bookings check the owner
 * against /api/me both before and after their own request, so a sign-in that changes while loading
 * stops the render. The only shared mutable state is the single sheet, and small helpers clear a
 * container and replace it with loading, message or retry views.
 */
package vip.wuven.nativeapp;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMember {
    private final NativeActivity a;
    private final NativeLibrary library;
    private final NativeAuth auth;
    private final NativeAccount accounts;
    /**
     * The last sheet this object presented. openSheet reuses it while inFront() is true and
     * discards it before building a new one, so only one sheet is kept.
     */
    private NativeAuthSheet sheet;

    NativeMember(NativeActivity activity, NativeLibrary library) {
        this.a = activity;
        this.library = library;
        this.auth = new NativeAuth(activity);
        this.accounts = new NativeAccount(activity);
    }

    /**
     * Returns whatever auth.onGoogleReturn returns. The first callback opens the sign-in sheet
     * (mode 0) and starts its googleFlow; the second handles an interrupted return.
     */
    boolean onGoogleReturn(Intent intent) {
        return auth.onGoogleReturn(
                intent,
                () -> openSheet(0, null).googleFlow(),
                this::googleInterrupted
        );
    }

    /**
     * A sheet still in front handles the interruption itself. Otherwise /api/me decides: a missing
     * user, an empty userId or a failed request opens the sign-in sheet and reports the
     * interruption there. A signed-in user sees nothing.
     */
    private void googleInterrupted() {
        if (sheet != null && sheet.inFront()) {
            sheet.googleInterrupted();
            return;
        }
        a.get("/api/me", body -> {
            JSONObject user = body.optJSONObject("user");
            if (user == null || user.optString("userId").isEmpty()) {
                openSheet(0, null).googleInterrupted();
            }
        }, error -> openSheet(0, null).googleInterrupted());
    }

    void activities(LinearLayout content) {
        new NativeMemberActivities(a, library, this, content).load();
    }

    void profile(LinearLayout content) {
        new NativeMemberHub(a, this, library, content).load();
    }

    void openNotice() {
        a.openNotices();
    }

    void openLogin() {
        openLoginAfter(null);
    }

    void openLoginAfter(Runnable success) {
        openSheet(0, success);
    }

    void openRegistration() {
        openSheet(1, null);
    }

    // mode 0 opens sign-in, mode 1 opens registration
    private NativeAuthSheet openSheet(int mode, Runnable success) {
        // A sheet still in front is returned unchanged, so the requested mode and success callback
        // are dropped. For example, calling openRegistration while the sign-in sheet shows keeps
        // the sign-in sheet.
        if (sheet != null && sheet.inFront()) {
            return sheet;
        }
        // An older sheet that is no longer in front is discarded before the field is overwritten.
        if (sheet != null) {
            sheet.discard();
        }
        sheet = new NativeAuthSheet(a, auth, mode, success);
        sheet.present();
        return sheet;
    }

    /**
     * An empty owner shows the sign-in prompt, and the retry reruns the no-argument openBookings.
     * Any other value is passed to bookings as the owner id. That value filters the rows and is
     * compared with the /api/me userId.
     */
    void openBookings(String owner) {
        String title = a.t("我的咨询", "我的諮詢", "My consultations");
        if (owner.isEmpty()) {
            a.detail(title, content -> loginRequired(content, this::openBookings));
            return;
        }
        a.detail(title, content -> bookings(content, owner));
    }

    /**
     * The owner is resolved through readOwner. An empty id shows the sign-in prompt, and a load
     * failure offers a retry that reruns this method.
     */
    void openBookings() {
        String title = a.t("我的咨询", "我的諮詢", "My consultations");
        a.detail(title, content -> readOwner(
                content,
                owner -> {
                    if (owner.isEmpty()) {
                        loginRequired(content, this::openBookings);
                    } else {
                        bookings(content, owner);
                    }
                },
                this::openBookings
        ));
    }

    void openReadings(String notice) {
        new NativeDeliveredReading(a, 4).open(notice);
    }

    void openWallet() {
        openWallet(null, false, false);
    }

    /**
     * Only an owner id starting with "member:" opens the wallet; for example, "member:42" loads
     * it. Any other id, including an empty one, gets a sign-in prompt. After sign-in, the prompt
     * reopens the wallet with the same intent, managing and fresh values.
     */
    void openWallet(final String intent, final boolean managing, final boolean fresh) {
        String title = a.t("梧币钱包", "梧幣錢包", "Wu Coin wallet");
        a.detail(title, content -> readOwner(
                content,
                owner -> {
                    if (owner.startsWith("member:")) {
                        new NativeWallet(a, owner).load(content, intent, managing, fresh);
                    } else {
                        a.text(content, a.t("登录后查看", "登入後查看", "Sign in to view"));
                        a.action(content, a.t("登录", "登入", "Sign in"), () -> openLoginAfter(() -> openWallet(intent, managing, fresh)));
                    }
                },
                () -> openWallet(intent, managing, fresh)
        ));
    }

    /**
     * The retry runnable becomes the sign-in success callback, so the calling screen is rebuilt
     * after sign-in.
     */
    private void loginRequired(LinearLayout content, Runnable retry) {
        a.text(content, a.t("登录后查看", "登入後查看", "Sign in to view"));
        a.action(content, a.t("登录", "登入", "Sign in"), () -> openLoginAfter(retry));
    }

    /**
     * The flow resolves the owner, then reads GET /api/chat. An existing support conversation gets
     * a button that opens its inbox. If none exists, the button creates one with POST /api/chat
     * and opens it.
     */
    void openSupport() {
        String button = a.t("在线客服", "線上客服", "Contact support");
        a.detail(button, content -> readOwner(
                content,
                owner -> {
                    if (owner.isEmpty()) {
                        loginRequired(content, this::openSupport);
                        return;
                    }
                    a.memberRequest(
                            owner,
                            "GET",
                            "/api/chat",
                            null,
                            body -> {
                                // A response without a conversations array is treated as a failure
                                // and shows the retry view rather than an empty list.
                                JSONArray items = body.optJSONArray("conversations");
                                if (items == null) {
                                    supportRetry(content);
                                    return;
                                }
                                // Only the first conversation that passes supportThread is used;
                                // later matches are ignored.
                                for (int index = 0; index < items.length(); index += 1) {
                                    String id = supportThread(items.optJSONObject(index), owner);
                                    if (!id.isEmpty()) {
                                        a.action(content, button, () -> a.inbox(id));
                                        return;
                                    }
                                }
                                // The notice section sits above the button, so message() replaces
                                // only the section and the button stays usable.
                                final LinearLayout notice = section(content);
                                // The flag is a one-element array so the lambdas can change it. It
                                // blocks a second POST while one is pending and is reset in both
                                // callbacks, so a failed attempt can be tried again.
                                final boolean[] creating = {false};
                                a.action(content, button, () -> {
                                    if (creating[0]) return;
                                    creating[0] = true;
                                    message(notice, loadingWords());
                                    a.memberRequest(
                                            owner,
                                            "POST",
                                            "/api/chat",
                                            json("advisorId", "support"),
                                            created -> {
                                                creating[0] = false;
                                                String id = supportThread(
                                                        created.optJSONObject("conversation"),
                                                        owner
                                                );
                                                // The created conversation must pass the same owner,
                                                // advisor and id checks as a listed one. Otherwise
                                                // the notice shows the unavailable text and no inbox
                                                // opens.
                                                if (id.isEmpty()) {
                                                    message(notice, unavailable());
                                                    return;
                                                }
                                                a.inbox(id);
                                            },
                                            error -> {
                                                creating[0] = false;
                                                message(notice, unavailable());
                                            }
                                    );
                                });
                            },
                            error -> supportRetry(content)
                    );
                },
                this::openSupport
        ));
    }

    private void supportRetry(LinearLayout content) {
        retry(content, this::openSupport);
    }

    /**
     * Returns the id only when advisorId is "support", customerId equals owner, and the id is 1 to
     * 120 letters, digits, underscores or hyphens. For example, "abc_1" passes, while "a b", a
     * null item or another customer's entry give "", which callers read as no match.
     */
    private String supportThread(JSONObject item, String owner) {
        if (item == null || !"support".equals(item.optString("advisorId"))
                || !owner.equals(item.optString("customerId"))) {
            return "";
        }
        String id = item.optString("id");
        return id.matches("[A-Za-z0-9_-]{1,120}") ? id : "";
    }

    /**
     * Shows loading, then reads /api/me. A body without a "user" key, or with _httpStatus of 500
     * or more (200 is assumed when absent), shows the retry view. A "user" that is not an object
     * gives "", so the caller treats it as signed out. The container is cleared before the
     * callback runs, so the callback draws on an empty page.
     */
    private void readOwner(
            LinearLayout content,
            java.util.function.Consumer<String> owner,
            Runnable retry
    ) {
        showLoading(content);
        a.get(
                "/api/me",
                body -> {
                    if (!body.has("user")
                            || body.optInt("_httpStatus", 200) >= 500) {
                        retry(content, retry);
                        return;
                    }
                    content.removeAllViews();
                    JSONObject user = body.optJSONObject("user");
                    owner.accept(user == null ? "" : user.optString("userId"));
                },
                error -> retry(content, retry)
        );
    }

    void openHelp() {
        new NativeHelp(a, this).open();
    }

    void openSettings() {
        new NativeSettings(a, this).open();
    }

    void openSecurity(String linkNotice) {
        new NativeSettings(a, this).openSecurity();
    }

    /**
     * Adds a vertical child with width -1 (match parent) and height -2 (wrap content), so messages
     * can be swapped inside it without touching sibling views.
     */
    private LinearLayout section(LinearLayout page) {
        LinearLayout section = new LinearLayout(a);
        section.setOrientation(LinearLayout.VERTICAL);
        page.addView(section, new LinearLayout.LayoutParams(-1, -2));
        return section;
    }

    void openPublishedActivity(String id) {
        a.detail(a.t("活动详情", "活動詳情", "Activity details"), "hall", 3, content -> readPublishedActivity(content, id));
    }

    /**
     * Reads /api/site-presentation and draws the first entry in config.activities with a matching
     * id, enabled set to true and a non-empty localized title. Both callbacks return early once
     * the container has left the window, so a closed page is not redrawn. Missing config or
     * activities gives the retry view.
     */
    private void readPublishedActivity(final LinearLayout content, final String id) {
        message(content, loadingWords());
        a.get("/api/site-presentation", body -> {
            if (!content.isAttachedToWindow()) return;
            JSONObject config = body.optJSONObject("config");
            JSONArray activities = config == null ? null : config.optJSONArray("activities");
            if (activities == null) {
                retry(content, () -> readPublishedActivity(content, id));
                return;
            }
            content.removeAllViews();
            for (int index = 0; index < activities.length(); index += 1) {
                JSONObject activity = activities.optJSONObject(index);
                if (activity != null && id.equals(activity.optString("id"))
                        && activity.optBoolean("enabled")
                        && !localized(activity, "title").isEmpty()) {
                    activityDetail(content, activity);
                    return;
                }
            }
            a.text(content, a.t("这项活动当前无法打开。", "這項活動目前無法開啟。", "This activity is unavailable."));
        }, error -> {
            if (content.isAttachedToWindow()) retry(content, () -> readPublishedActivity(content, id));
        });
    }

    void openActivity(JSONObject activity) {
        a.detail(localized(activity, "title"), content -> activityDetail(content, activity));
    }

    /**
     * The button action comes from target(), which is null for an unrecognised target string. The
     * hub's detail actions are added after the detail is drawn.
     */
    private void activityDetail(LinearLayout content, JSONObject activity) {
        NativeActivityDetail.draw(
                a,
                this,
                content,
                activity,
                target(activity.optString("target"))
        );
        new NativeMemberActivityHub(a, this).detailActions(content, activity);
        NativeMystic.section(a, content, 20);
    }

    /**
     * Maps a target string to a navigation runnable. An empty or unknown string returns null.
     */
    private Runnable target(String type) {
        return switch (type) {
            case "orders" -> this::openBookings;
            case "wuwu" -> () -> a.openWuwu(null);
            case "advisors" -> () -> a.select(2);
            case "methods" -> library::openMethods;
            case "library" -> library::openKnowledge;
            case "records" -> library::openThreads;
            case "today" -> library::openDailyMessage;
            case "tools" -> () -> a.select(1);
            case "decision" -> library::openDecision;
            default -> null;
        };
    }

    /**
     * The current time is read here, so the result can switch from "coming up" to "on now" between
     * two calls.
     */
    String activitySchedule(JSONObject activity) {
        return status(
                localized(activity, "schedule"),
                activityTime(activity.optString("startsAt")),
                Instant.now()
        );
    }

    private void fact(LinearLayout content, String label, String value) {
        // An empty value skips both the heading and the text, so no bare label is drawn.
        if (value.isEmpty()) return;
        a.heading(content, label, "");
        a.text(content, value);
    }

    /**
     * A non-empty schedule always wins. With an empty schedule and a start two hours after now,
     * the result is the "Coming up" text, " · ", and the start formatted as yyyy-MM-dd HH:mm in
     * the device zone. A past, current or unparseable start gives "On now".
     */
    private String status(String schedule, Instant startsAt, Instant now) {
        if (!schedule.isEmpty()) return schedule;
        if (startsAt != null && startsAt.isAfter(now)) {
            String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    .withZone(ZoneId.systemDefault()).format(startsAt);
            return a.t("即将开始", "即將開始", "Coming up") + " · " + date;
        }
        return a.t("进行中", "進行中", "On now");
    }

    /**
     * Tries three formats in order: a date-time with an offset or zone such as "+08:00", then a
     * local date-time read in the device zone, then a bare date taken at the start of that day in
     * the device zone. It returns null for an empty or unparseable value.
     */
    static Instant activityTime(String value) {
        if (value.isEmpty()) return null;
        try { return ZonedDateTime.parse(value).toInstant(); } catch (DateTimeException ignored) { }
        try { return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant(); } catch (DateTimeException ignored) { }
        try { return LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant(); } catch (DateTimeException ignored) { }
        return null;
    }

    /**
     * An object under the key is read as translations with zh-CN, zh-TW and en fields, passed to
     * a.t and trimmed. A blank result falls back to the trimmed zh-CN value. A plain value is
     * trimmed, and a missing key or JSON null gives "".
     */
    String localized(JSONObject object, String key) {
        JSONObject translations = object.optJSONObject(key);
        if (translations == null) {
            return object.isNull(key) ? "" : object.optString(key).trim();
        }
        String zh = translations.optString("zh-CN");
        String localized = a.t(
                zh,
                translations.optString("zh-TW"),
                translations.optString("en")
        ).trim();
        return localized.isEmpty() ? zh.trim() : localized;
    }

    /**
     * Pull-to-refresh and every failure path rerun this same method with the same owner. Data
     * reaches the body callback only after memberRead has confirmed the owner twice.
     */
    private void bookings(final LinearLayout content, final String owner) {
        Runnable retry = () -> bookings(content, owner);
        NativePullRefresh.attach(a, content, retry);
        memberRead(
                content,
                owner,
                "/api/consultation-bookings",
                body -> {
                    JSONArray items = body.optJSONArray("bookings");
                    if (!renderStart(content, items, retry)) {
                        return;
                    }
                    NativeBooking booking = new NativeBooking(a);
                    for (int index = 0; index < items.length(); index += 1) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) continue;
                        String bookingId = item.optString("id");
                        // A row is drawn only when its userId equals the owner and its id passes
                        // the pattern. Other rows are skipped silently, so the list can be shorter
                        // than the array.
                        if (owner.equals(item.optString("userId"))
                                && bookingId.matches("[A-Za-z0-9_-]{1,120}")) {
                            booking.listRow(
                                    content,
                                    item,
                                    () -> new NativeBooking(a).open(bookingId, owner)
                            );
                        }
                    }
                    content.addView(NativeMysticMarks.listEnd(a));
                },
                retry
        );
    }

    /**
     * Returns true only when items is non-null and non-empty, after clearing the container and
     * adding the intro note, so rows append below it. A null array shows the retry view. An empty
     * array draws the empty-state panel and also returns false.
     */
    private boolean renderStart(LinearLayout content, JSONArray items, Runnable retry) {
        if (items == null) {
            retry(content, retry);
            return false;
        }
        content.removeAllViews();
        TextView note = a.label(
                a.t(
                        "项目、报价、付款结果与咨询安排，在这里逐项确认。",
                        "方案、報價、付款結果與諮詢安排，在這裡逐項確認。",
                        "Services, quotes, payment results and arrangements are all confirmed here."
                ),
                13,
                a.muted(),
                false
        );
        note.setLineSpacing(a.dp(4), 1f);
        note.setPadding(a.dp(2), a.dp(6), a.dp(2), a.dp(6));
        content.addView(note);
        if (items.length() > 0) {
            return true;
        }
        LinearLayout empty = a.panel(content);
        empty.addView(NativeMysticMarks.empty(a, a.t("还没有深度咨询预约。", "還沒有深度諮詢預約。", "No consultations yet.")));
        a.text(
                empty,
                a.t(
                        "从老师主页选择已开放的咨询项目，提交需求后可在这里查看进度。",
                        "從老師主頁選擇已開放的諮詢方案，提交需求後可在這裡查看進度。",
                        "Choose an open service from an expert's page; after you send a request, its progress appears here."
                )
        );
        a.action(
                empty,
                a.t("认识老师", "認識老師", "Meet the experts") + "  →",
                () -> a.select(2)
        );
        return false;
    }

    /**
     * The steps run in order: loading view, identity check, GET path, identity check again, then
     * success. Every request error goes to the retry view. The second check keeps a response from
     * being shown if the signed-in user changed while the request was in flight.
     */
    private void memberRead(
            final LinearLayout content,
            final String owner,
            final String path,
            final java.util.function.Consumer<JSONObject> success,
            final Runnable retry
    ) {
        showLoading(content);
        final java.util.function.Consumer<String> failure =
                error -> retry(content, retry);
        checkMember(
                content,
                owner,
                () -> a.get(
                        path,
                        body -> checkMember(content, owner, () -> success.accept(body), failure),
                        failure
                ),
                failure
        );
    }

    /**
     * A missing user or a different userId replaces the container with the sign-in-changed
     * message, and neither callback runs. notOk is called only when the /api/me request itself
     * fails.
     */
    private void checkMember(
            LinearLayout content,
            String owner,
            Runnable ok,
            java.util.function.Consumer<String> notOk
    ) {
        a.get(
                "/api/me",
                body -> {
                    JSONObject user = body.optJSONObject("user");
                    if (user == null || !owner.equals(user.optString("userId"))) {
                        message(
                                content,
                                a.t(
                                        "登录状态已更新，请返回个人页。",
                                        "登入狀態已更新，請返回個人頁。",
                                        "Your sign-in changed. Return to My space."
                                )
                        );
                        return;
                    }
                    ok.run();
                },
                notOk
        );
    }

    /**
     * Maps the body's code field to a message. An unknown or empty code gives the generic failure
     * text. Both Google branches pass the raw code on, and googleError splits it into the expired
     * case and the unavailable case.
     */
    private String accountError(JSONObject body) {
        return switch (body.optString("code")) {
            case "invalid_credentials" -> a.t(
                    "账号或密码不正确。",
                    "帳戶或密碼不正確。",
                    "The account name or password is incorrect."
            );
            case "invalid_code" -> a.t(
                    "验证码不正确。",
                    "驗證碼不正確。",
                    "The code is incorrect."
            );
            case "resend_too_soon" -> a.t(
                    "请稍后再发送验证码。",
                    "請稍後再寄送驗證碼。",
                    "Wait a moment before resending the code."
            );
            case "resend_exhausted" -> a.t(
                    "请返回登录，获取新的验证码。",
                    "請返回登入，取得新的驗證碼。",
                    "Sign in again to get a new code."
            );
            case "challenge_locked", "challenge_expired",
                    "challenge_not_found", "device_required" -> a.t(
                    "验证已过期，请返回并重新登录。",
                    "驗證已過期，請返回並重新登入。",
                    "Verification has expired. Go back and sign in again."
            );
            case "session_changed" -> a.t(
                    "登录状态已更新，请刷新账号状态。",
                    "登入狀態已更新，請重新整理。",
                    "Your sign-in changed. Refresh your account status."
            );
            case "rate_limited" -> a.t(
                    "尝试次数过多，请稍后重试。",
                    "嘗試次數過多，請稍後重試。",
                    "Too many attempts. Try again later."
            );
            case "mail_unavailable" -> a.t(
                    "验证邮件暂时无法发送，请稍后重试。",
                    "驗證郵件暫時無法寄送，請稍後重試。",
                    "Verification email is temporarily unavailable. Try again later."
            );
            case "account_unavailable" -> a.t(
                    "此账号暂时无法登录，请联系平台。",
                    "此帳戶暫時無法登入，請聯絡平台。",
                    "This account is unavailable. Contact support."
            );
            case "device_bound_elsewhere" -> a.t(
                    "本机已经绑定另一个账号，请在原账号中移除该设备。",
                    "本機已綁定另一個帳戶，請在原帳戶中移除此裝置。",
                    "This device is linked to another account. Remove it from that account first."
            );
            case "google_email_unverified" -> a.t(
                    "请先在 Google 确认此邮箱地址。",
                    "請先在 Google 確認此電郵地址。",
                    "Verify this email address with Google first."
            );
            case "google_challenge_invalid",
                    "google_token_invalid" -> googleError(body.optString("code"));
            case "google_unavailable" -> googleError(body.optString("code"));
            default -> a.t(
                    "暂时无法完成，请稍后重试。",
                    "暫時無法完成，請稍後重試。",
                    "Couldn't complete this request. Try again."
            );
        };
    }

    private String googleError(String code) {
        return "google_challenge_invalid".equals(code) || "google_token_invalid".equals(code)
                ? a.t(
                        "这次 Google 登录已失效，请重新开始。",
                        "這次 Google 登入已失效，請重新開始。",
                        "This Google sign-in has expired. Start again."
                )
                : a.t(
                        "暂时无法使用 Google 登录，请稍后重试。",
                        "暫時無法使用 Google 登入，請稍後重試。",
                        "Google sign-in is currently unavailable. Try again."
                );
    }

    /**
     * Four session codes share the message asking for a password sign-in. Any code not listed gets
     * the generic biometric text.
     */
    private String biometricError(String code) {
        return switch (code) {
            case "expired", "changed", "invalid", "recent_sign_in_required" -> a.t(
                    "请先使用密码重新登录。",
                    "請先使用密碼重新登入。",
                    "Sign in again with your password first."
            );
            case "rate_limited" -> a.t(
                    "尝试次数过多，请稍后重试。",
                    "嘗試次數過多，請稍後重試。",
                    "Too many attempts. Try again later."
            );
            case "staff_account" -> a.t(
                    "团队账号继续使用密码登录。",
                    "團隊帳戶繼續使用密碼登入。",
                    "Team accounts use password sign-in."
            );
            default -> a.t(
                    "暂时无法完成生物识别。",
                    "暫時無法完成生物辨識。",
                    "Biometric verification is unavailable."
            );
        };
    }

    /**
     * Arguments alternate key, value, key, value. An odd count reads past the end of the array and
     * throws. A JSONException from put is rethrown as an unchecked IllegalArgumentException.
     */
    private static JSONObject json(String... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put(values[index], values[index + 1]);
            }
        } catch (org.json.JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    private String unavailable() {
        return a.t(
                "暂时无法加载，请稍后重试。",
                "暫時無法載入，請稍後重試。",
                "Couldn't load this just now. Try again."
        );
    }

    private String loadingWords() {
        return a.t("正在加载…", "載入中…", "Loading…");
    }

    /**
     * The old views are removed first, so the indicator is the only child.
     */
    private void showLoading(LinearLayout content) {
        content.removeAllViews();
        content.addView(NativeMysticMarks.loading(a, loadingWords()));
    }

    /**
     * Clears first, so repeated messages replace each other rather than stacking.
     */
    private void message(LinearLayout content, String value) {
        content.removeAllViews();
        a.text(content, value);
    }

    /**
     * The unavailable text is followed by a retry button. The action usually reruns a loader,
     * which clears this view again.
     */
    private void retry(LinearLayout content, Runnable action) {
        message(content, unavailable());
        a.action(content, a.t("重试", "重試", "Try again"), action);
    }

}
