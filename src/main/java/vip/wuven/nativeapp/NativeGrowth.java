/*
 * Renders reward campaigns on a detail page and posts the member actions each one offers. The
 * outer class picks either one Campaign by id or the catalog and builds a Screen for it. A Screen
 * first reads the current user from /api/me, then fetches the growth payload, either as a member
 * request or anonymously. loaded checks the payload's shape and hands the matching section to a
 * per-campaign renderer, which may add a submit button. submit posts to the campaign's action path
 * and then reloads the whole screen, so the fresh server state, not the POST reply, decides what
 * is shown; the owner and waiting fields carry state between these callbacks.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the growth campaigns and submits the member actions they offer. */
final class NativeGrowth {
    /**
     * Base path shared by the read call and every action; a campaign's action is appended, e.g.
     * "/api/growth" + "/wheel/spin".
     */
    private static final String API = "/api/growth";
    private final NativeActivity app;

    NativeGrowth(NativeActivity app) {
        this.app = app;
    }

    /**
     * Scans the enum for an exact id match; a null or unknown id such as "foo" matches nothing and
     * opens the catalog screen with a null campaign.
     */
    void open(String id) {
        String title = t("梧币活动", "梧幣活動", "Rewards and activities");
        for (Campaign campaign : Campaign.values()) {
            if (campaign.id.equals(id)) {
                open(campaign);
                return;
            }
        }
        app.detail(title, "hall", 3, page -> new Screen(page, null).load(""));
    }

    private void open(Campaign campaign) {
        app.detail(label(campaign), "hall", 3, page -> new Screen(page, campaign).load(""));
    }

    /**
     * Only codes that pass validCode are shared; the code goes in as the "ref" query parameter, so
     * the Uri builder handles its encoding.
     */
    private void share(String code) {
        if (!validCode(code)) return;
        String link = Uri.parse("https://invite-host.example/").buildUpon()
                .appendQueryParameter("ref", code).build().toString();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link);
        try {
            // A chooser lets the user pick a target; if nothing can handle ACTION_SEND, the toast
            // below is shown instead of a crash.
            app.startActivity(Intent.createChooser(intent, label(Campaign.REFERRAL)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(app, t("找不到分享应用。", "找不到分享應用程式。", "No sharing app is available."),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whole-string match of 4 to 20 uppercase ASCII letters, digits, underscores or hyphens:
     * "AB12" passes, while "ab12" and "ABC" fail. It guards both the member's own code and a typed
     * friend code.
     */
    private static boolean validCode(String code) {
        return code.matches("[A-Z0-9_-]{4,20}");
    }

    /**
     * Every constant has a case, so the default branch is reached only if a constant is added
     * without a label here.
     */
    private String label(Campaign campaign) {
        switch (campaign) {
            case CHECK_IN: return t("每日签到", "每日簽到", "Daily check-in");
            case TOP_UP: return t("首充奖励", "首儲獎勵", "First top-up reward");
            case REFERRAL: return t("邀请好友", "邀請好友", "Invite friends");
            case CONSULT: return t("首次达人预约折扣券", "首次達人預約折扣券", "First consultation voucher");
            case WHEEL: return t("迎新见面礼", "迎新見面禮", "Welcome gift");
            default: throw new IllegalArgumentException("Unknown campaign");
        }
    }

    /**
     * TOP_UP always gets this fixed text and ignores any server subtitle; other campaigns use the
     * server "subtitle" or an empty string.
     */
    private String subtitle(Campaign campaign, JSONObject object) {
        if (campaign == Campaign.TOP_UP) return t(
                "首次充值到账后，可按活动页所列档位领取梧币奖励",
                "首次儲值到帳後，可按活動頁所列檔位領取梧幣獎勵",
                "After your first top-up arrives, claim the Wu Coin reward for your tier as listed on this page");
        return value(object, "subtitle");
    }

    /**
     * Amounts arrive in minor units and are formatted by NativeCoins in the app's current locale.
     */
    private String coins(long minor) { return NativeCoins.of(minor, app.locale()); }
    /**
     * Zero or negative amounts become empty strings, which join then drops from the line.
     */
    private String positiveCoins(long minor) { return minor > 0L ? coins(minor) : ""; }
    /**
     * Only a JSON number counts, so a string such as "12.5" gives an empty result; 12.5 gives
     * "12.5%" and 33.333 gives "33.33%" in an English locale.
     */
    private String percent(JSONObject object, String key) {
        return object.opt(key) instanceof Number ? number(object.optDouble(key)) + "%" : "";
    }
    private String number(double amount) {
        java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(
                java.util.Locale.forLanguageTag(app.locale()));
        format.setMaximumFractionDigits(2);
        return format.format(amount);
    }
    /**
     * Expects an ISO-8601 instant in UTC and shows it as a medium date in the device's time zone.
     * An empty or malformed value makes Instant.parse throw a DateTimeException, so it returns an
     * empty string.
     */
    private String localDate(String timestamp) {
        try {
            return java.time.format.DateTimeFormatter
                    .ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                    .withLocale(java.util.Locale.forLanguageTag(app.locale()))
                    .withZone(java.time.ZoneId.systemDefault())
                    .format(java.time.Instant.parse(timestamp));
        } catch (java.time.DateTimeException ignored) {
            return "";
        }
    }
    /**
     * Never returns null: a null object, a JSON null or a missing key all give an empty string,
     * and non-string values come back in their string form.
     */
    private static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key);
    }
    /**
     * Blank parts are dropped before joining, so join("A", "", "5%") gives "A · 5%" and all-blank
     * input gives an empty string.
     */
    private static String join(String... parts) {
        return java.util.Arrays.stream(parts).filter(part -> !part.trim().isEmpty())
                .collect(java.util.stream.Collectors.joining(" · "));
    }
    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }

    /**
     * id is used for routing from open, for banner matching and in the sign-in return path. field
     * is the key of this campaign's section in the growth payload, and action is the POST path
     * suffix. The empty action on TOP_UP makes submit refuse to post, and the constant order sets
     * the catalog order.
     */
    private enum Campaign {
        WHEEL("wheel", "wheel", "/wheel/spin"),
        CHECK_IN("checkin", "checkin", "/checkin"),
        TOP_UP("first_topup", "firstTopup", ""),
        REFERRAL("referral", "referral", "/referral/bind"),
        CONSULT("first_consult", "firstConsult", "/first-consult/claim");
        final String id;
        final String field;
        final String action;
        Campaign(String id, String field, String action) {
            this.id = id;
            this.field = field;
            this.action = action;
        }
    }

    /**
     * One Screen per page. owner holds a "member:"-prefixed user id, or an empty string when
     * anonymous. waiting is true from load or submit until loaded or failed runs.
     */
    private final class Screen {
        final LinearLayout page;
        final Campaign campaign;
        String owner = "";
        boolean waiting;

        Screen(LinearLayout page, Campaign campaign) {
            this.page = page;
            this.campaign = campaign;
        }

        /**
         * Every network callback checks this first, because the page may be detached or the
         * activity destroyed before the reply arrives.
         */
        boolean visible() { return page.isAttachedToWindow() && !app.isDestroyed(); }

        /**
         * Sets waiting and shows a placeholder before any request, so refresh and submit are
         * blocked while the two-step read is in flight. notice is carried through to loaded and
         * shown above the content.
         */
        void load(String notice) {
            waiting = true;
            page.removeAllViews();
            app.text(page, t("正在读取活动…", "正在讀取活動…", "Loading activities…"));
            app.get("/api/me", me -> {
                if (!visible()) return;
                // Needs HTTP 200 and a "user" key; if "user" is present but not an object, owner
                // becomes empty and the read continues anonymously.
                if (me.optInt("_httpStatus") != 200 || !me.has("user")) {
                    failed();
                    return;
                }
                JSONObject user = me.optJSONObject("user");
                owner = user == null ? "" : value(user, "userId");
                // Only a "member:" id is used for an authenticated request. Any other id is
                // cleared, so the screen renders as anonymous and submit will refuse to post.
                if (owner.startsWith("member:")) {
                    app.memberRequest(owner, "GET", API, null, response -> loaded(response, notice),
                            error -> failed());
                } else {
                    owner = "";
                    app.get(API, response -> loaded(response, notice), error -> failed());
                }
            }, error -> failed());
        }

        void loaded(JSONObject response, String notice) {
            if (!visible()) return;
            waiting = false;
            // The payload must report "authenticated" as a boolean that agrees with owner. For
            // example, owner "member:x" with authenticated false counts as a failure, as does a
            // payload where "inAppRestricted" is missing or not a boolean.
            boolean expected = response.optInt("_httpStatus") == 200
                    && response.opt("authenticated") instanceof Boolean
                    && response.optBoolean("authenticated") == !owner.isEmpty()
                    && response.opt("inAppRestricted") instanceof Boolean;
            if (!expected) {
                failed();
                return;
            }
            page.removeAllViews();
            // The notice comes from a preceding submit and sits above the fresh state.
            if (!notice.isEmpty()) app.text(page, notice);
            if (campaign == null) {
                catalog(response);
                return;
            }
            JSONObject data = response.optJSONObject(campaign.field);
            // A disabled campaign counts as closed, except CONSULT when a claim exists, so a
            // voucher already claimed stays visible. catalog applies the same rule.
            if (data == null || (!data.optBoolean("enabled")
                    && !(campaign == Campaign.CONSULT && data.optJSONObject("claim") != null))) {
                app.text(page, t("活动当前未开放。", "活動目前未開放。",
                        "This activity is currently closed."));
                // Even a closed campaign gets a refresh button so the user can retry.
                refresh();
                return;
            }
            poster(response, campaign);
            app.heading(page, label(campaign), subtitle(campaign, data));
            switch (campaign) {
                case WHEEL: wheel(data); break;
                case CHECK_IN: checkIn(data); break;
                case TOP_UP: topUp(data); break;
                case REFERRAL: referral(data); break;
                case CONSULT: consult(data); break;
                default: break;
            }
            // Added after every campaign's content, below any action buttons.
            NativeMystic.section(app, page, 20);
            refresh();
        }

        /**
         * Lists a card for each open campaign in enum order; tapping one opens that campaign on
         * its own detail page through the outer open.
         */
        void catalog(JSONObject response) {
            app.heading(page, t("梧币活动", "梧幣活動", "Rewards and activities"), "");
            int rendered = 0;
            for (Campaign item : Campaign.values()) {
                JSONObject data = response.optJSONObject(item.field);
                if (data == null || (!data.optBoolean("enabled")
                        && !(item == Campaign.CONSULT && data.optJSONObject("claim") != null))) {
                    continue;
                }
                rendered++;
                app.card(page, label(item), subtitle(item, data), () -> NativeGrowth.this.open(item));
            }
            if (rendered == 0) {
                app.text(page, t("目前没有开放的活动。", "目前沒有開放的活動。", "No activities are open right now."));
            }
            // Anonymous users get a sign-in button; members get a wallet card and their grant
            // history.
            if (owner.isEmpty()) signIn();
            else {
                // Copied to a local so the wallet opens for the owner this screen was rendered
                // for, even if a later load changes the field before the tap.
                String balanceOwner = owner;
                app.card(page, t("梧币钱包", "梧幣錢包", "Wu coin wallet"), "",
                        () -> new NativeWallet(app, balanceOwner).open());
                grants(response.optJSONArray("grants"));
            }
            refresh();
        }

        /**
         * Uses the first banner whose id matches and stops there, even if its image is rejected.
         * Only site-relative paths with a single leading slash are shown, so "//host/x" and
         * absolute URLs are skipped.
         */
        void poster(JSONObject response, Campaign item) {
            JSONArray banners = response.optJSONArray("banners");
            for (int index = 0; banners != null && index < banners.length(); index += 1) {
                JSONObject banner = banners.optJSONObject(index);
                if (!item.id.equals(value(banner, "id"))) continue;
                String image = value(banner, "image");
                if (!image.isEmpty() && image.startsWith("/") && !image.startsWith("//")) {
                    app.image(page, image, 132, label(item));
                }
                break;
            }
        }

        /**
         * An existing spin record is always shown. The draw button appears only for a member with
         * no record who is eligible; an ineligible member with no record gets the ineligible text.
         */
        void wheel(JSONObject data) {
            JSONObject result = data.optJSONObject("spinRecord");
            if (result != null) {
                app.card(page, value(result, "prizeLabel"), coins(result.optLong("coinsMinor")), null);
            }
            if (owner.isEmpty()) signIn();
            else if (result == null && data.optBoolean("eligible")) submit(t("抽取见面礼", "抽取見面禮", "Draw a welcome gift"));
            else if (result == null) app.text(page, t("当前账号不在领取范围。", "目前帳戶不在領取範圍。", "This account is currently ineligible."));
            // The prize list shows after the action, each with its chance when the server sends a
            // numeric percent.
            JSONArray prizes = data.optJSONArray("prizes");
            for (int index = 0; prizes != null && index < prizes.length(); index += 1) {
                JSONObject prize = prizes.optJSONObject(index);
                if (prize != null) {
                    app.text(page, join(value(prize, "label"), percent(prize, "chancePercent")));
                }
            }
        }

        /**
         * cycleDay falls back to 1 when missing.
         */
        void checkIn(JSONObject data) {
            app.text(page, join(value(data, "todayDate"),
                    t("第 ", "第 ", "Day ") + data.optInt("cycleDay", 1)
                            + t(" 天 · UTC+8", " 天 · UTC+8", " · UTC+8")));
            JSONObject result = data.optJSONObject("todayRecord");
            if (result != null) {
                app.card(page, value(result, "rewardTitle"),
                        positiveCoins(result.optLong("coinsMinor")), null);
            }
            // checkedInToday, not the presence of todayRecord, decides whether the check-in button
            // appears.
            if (owner.isEmpty()) signIn();
            else if (data.optBoolean("checkedInToday")) app.text(page, t("今天已签到。", "今天已簽到。", "Checked in today."));
            else submit(t("今日签到", "今日簽到", "Check in today"));
            JSONArray pool = data.optJSONArray("pool");
            for (int index = 0; pool != null && index < pool.length(); index += 1) {
                JSONObject item = pool.optJSONObject(index);
                if (item == null) continue;
                // In "schedule" mode each pool item is labelled by its day number; in any other
                // mode it is labelled by its chance percent.
                String weight = "schedule".equals(value(data, "mode"))
                        ? t("第 ", "第 ", "Day ") + item.optInt("day")
                        : percent(item, "chancePercent");
                app.text(page, join(weight, value(item, "title")));
            }
        }

        /**
         * Has no submit button, since TOP_UP has no action path; members only get a link to the
         * wallet.
         */
        void topUp(JSONObject data) {
            String percent = percent(data, "matchPercent");
            app.text(page, join(
                    percent.isEmpty() ? "" : t("奖励比例 ", "獎勵比例 ", "Reward rate ") + percent,
                    t("最多奖励 ", "最多獎勵 ", "Reward up to ") + coins(data.optLong("maxBonusMinor"))));
            if (data.optLong("minTopupMinor") > 0L) {
                app.text(page, t("最低充值 ", "最低儲值 ", "Minimum top-up ")
                        + coins(data.optLong("minTopupMinor")));
            }
            JSONObject result = data.optJSONObject("bonusRecord");
            if (result != null) {
                // Any status other than "granted", including an empty one, is shown as reversed.
                String state = "granted".equals(value(result, "status"))
                        ? t("已到账", "已入帳", "Credited") : t("已撤销", "已撤銷", "Reversed");
                app.card(page, state, positiveCoins(result.optLong("bonusMinor")), null);
            }
            String budgetPause = value(data, "budgetPaused");
            // The budget warning appears only for a "today" or "total" pause, and only to
            // anonymous users or eligible members; signed-in ineligible members never see it.
            if (("today".equals(budgetPause) || "total".equals(budgetPause))
                    && (owner.isEmpty() || data.optBoolean("eligible"))) {
                String pausedNotice = "total".equals(budgetPause)
                        ? t("本期首充奖励已经发完。现在充值不会得到奖励，而且这笔会算作你的第一笔充值。",
                                "本期首儲獎勵已經發完。現在儲值不會得到獎勵，而且這筆會算作你的第一筆儲值。",
                                "This campaign’s first top-up rewards are used up. A top-up now gets no reward and still counts as your first top-up.")
                        : t("今天的首充奖励额度已满。现在充值不会得到奖励，而且这笔会算作你的第一笔充值，请明天北京时间零点后再充。",
                                "今天的首儲獎勵額度已滿。現在儲值不會得到獎勵，而且這筆會算作你的第一筆儲值，請明天北京時間零點後再儲值。",
                                "Today’s first top-up rewards are used up. A top-up now gets no reward and still counts as your first top-up, so please top up after midnight UTC+8.");
                app.text(page, pausedNotice);
            }
            if (owner.isEmpty()) {
                signIn();
                return;
            }
            // The ineligible text is skipped when a bonus record exists, since that record already
            // explains the outcome.
            if (result == null && !data.optBoolean("eligible")) {
                app.text(page, t("此账号当前不符合首次充值活动条件。", "此帳戶目前不符合首次儲值活動條件。",
                        "This account is currently ineligible for the first top-up reward."));
            }
            // Copied for the same reason as in catalog: the button keeps the owner from render
            // time.
            String walletOwner = owner;
            app.action(page, t("打开梧币钱包", "開啟梧幣錢包", "Open Wu coin wallet"),
                    () -> new NativeWallet(app, walletOwner).open());
        }

        void referral(JSONObject data) {
            if ("on_first_paid".equals(value(data, "trigger"))) {
                app.text(page, t("好友首次付款后发放奖励。", "好友首次付款後發放獎勵。",
                        "Rewards are issued after your friend’s first payment."));
            }
            rewardList(data, "inviterPack", t("邀请人奖励", "邀請人獎勵", "Inviter rewards"));
            rewardList(data, "inviteePack", t("好友奖励", "好友獎勵", "Friend rewards"));
            if (owner.isEmpty()) {
                signIn();
                return;
            }
            String code = value(data, "myCode");
            // If the server code fails validCode, the code, the invite counts and the share button
            // are all hidden.
            if (validCode(code)) {
                app.text(page, t("我的邀请码 ", "我的邀請碼 ", "My invite code ") + code);
                app.text(page, t("已邀请 ", "已邀請 ", "Invited ") + data.optInt("inviteCount")
                        + " · " + t("已获奖励 ", "已獲獎勵 ", "Rewarded ") + data.optInt("rewardedCount"));
                app.action(page, t("分享邀请链接", "分享邀請連結", "Share invite link"),
                        () -> share(code));
            }
            String bound = value(data, "boundInviterCode");
            // Once a code is bound, the binding form is never shown again.
            if (!bound.isEmpty()) {
                app.text(page, t("已绑定邀请码 ", "已綁定邀請碼 ", "Linked invite code ") + bound);
                return;
            }
            if (!data.optBoolean("canBindCode")) return;
            android.widget.EditText input = new android.widget.EditText(app);
            input.setSingleLine(true);
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // The length cap matches validCode's upper bound of 20.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
            input.setHint(t("好友的邀请码", "好友的邀請碼", "Friend’s invite code"));
            page.addView(input);
            app.action(page, t("确认绑定", "確認綁定", "Link invite code"), () -> {
                // Locale.ROOT keeps case mapping locale-neutral; under a Turkish locale, for
                // example, "i" would become a dotted capital that validCode rejects.
                String typed = input.getText().toString().trim().toUpperCase(java.util.Locale.ROOT);
                if (!validCode(typed)) {
                    input.setError(t("请检查邀请码。", "請檢查邀請碼。", "Check the invite code."));
                    return;
                }
                JSONObject request = new JSONObject();
                // JSONObject.put only throws for a null or non-finite key or value, which a fixed
                // key and a checked string cannot cause; the return just satisfies the checked
                // exception.
                try {
                    request.put("code", typed);
                } catch (org.json.JSONException ignored) {
                    return;
                }
                // Posts {"code": typed} to the referral bind path; the resulting state shows up
                // through the reload in submit.
                submit(request);
            });
        }

        /**
         * With no claim yet, shows the offer terms and, for eligible members, a claim button; with
         * a claim, only the voucher card.
         */
        void consult(JSONObject data) {
            JSONObject claim = data.optJSONObject("claim");
            if (claim == null) {
                app.text(page, join(
                        t("最多优惠 ", "最多優惠 ", "Maximum discount ")
                                + coins(data.optLong("maxDiscountMinor")),
                        t("领取后有效 ", "領取後有效 ", "Valid for ")
                                + data.optInt("validDays") + t(" 天", " 天", " days")));
                if (data.optLong("minAmountMinor") > 0L) {
                    app.text(page, t("适用订单最低金额 ", "適用訂單最低金額 ", "Minimum eligible order ")
                            + coins(data.optLong("minAmountMinor")));
                }
                if (owner.isEmpty()) signIn();
                else if (data.optBoolean("eligible")) submit(t("领取咨询折扣券", "領取諮詢折扣券", "Claim consultation voucher"));
                else app.text(page, t("此账号当前不可领取。", "此帳戶目前不可領取。", "This account is currently ineligible."));
                return;
            }
            String status = value(claim, "status");
            // Any status that is not available, reserved or used, including an empty one, is shown
            // as expired.
            String statusText = "available".equals(status) ? t("可用", "可用", "Available")
                    : "reserved".equals(status) ? t("已用于待付预约", "已用於待付預約", "Reserved for a booking")
                    : "used".equals(status) ? t("已使用", "已使用", "Used")
                    : t("已过期", "已過期", "Expired");
            app.card(page, value(claim, "title"),
                    join(statusText, localDate(value(claim, "expiresAt"))), null);
            // Only an available voucher offers the browse action.
            if ("available".equals(status)) app.action(page, t("查看达人", "查看達人", "Browse experts"),
                    () -> app.select(2));
        }

        void rewardList(JSONObject data, String key, String title) {
            JSONArray rewards = data.optJSONArray(key);
            // The heading is added only when the array is non-empty, though null entries in it
            // still render no row.
            if (rewards == null || rewards.length() == 0) return;
            app.heading(page, title, "");
            for (int index = 0; index < rewards.length(); index += 1) {
                JSONObject reward = rewards.optJSONObject(index);
                if (reward != null) app.text(page, join(value(reward, "title"),
                        positiveCoins(reward.optLong("coinsMinor"))));
            }
        }

        void grants(JSONArray grants) {
            if (grants == null || grants.length() == 0) return;
            app.heading(page, t("我的活动记录", "我的活動紀錄", "My activity history"), "");
            for (int index = 0; index < grants.length(); index += 1) {
                JSONObject grant = grants.optJSONObject(index);
                if (grant == null) continue;
                String status = value(grant, "fulfillmentStatus");
                // "fulfilled" and "delivered" both read as delivered and "cancelled" as cancelled;
                // any other value, including an empty one, reads as pending.
                String state = "fulfilled".equals(status) || "delivered".equals(status)
                        ? t("已发放", "已發放", "Delivered")
                        : "cancelled".equals(status) ? t("已取消", "已取消", "Cancelled")
                        : t("待发放", "待發放", "Pending");
                app.card(page, value(grant, "title"), join(state,
                        localDate(value(grant, "createdAt")),
                        positiveCoins(grant.optLong("coinsMinor")), value(grant, "detail")), null);
            }
        }

        void signIn() {
            // After sign-in, growth reopens at the same campaign, or at the catalog when this
            // screen has none.
            app.action(page, t("登录后参加", "登入後參加", "Sign in to participate"),
                    () -> app.openHomeSignIn(() -> app.openGrowth(campaign == null ? null : campaign.id)));
        }

        void refresh() {
            app.quietAction(page, t("刷新活动", "更新活動", "Refresh activities"), () -> {
                // Ignored while waiting, so repeated taps cannot start overlapping loads.
                if (!waiting) load("");
            });
        }

        /**
         * Button variant that posts an empty JSON object when tapped.
         */
        void submit(String label) { app.action(page, label, () -> submit(new JSONObject())); }

        void submit(JSONObject payload) {
            // Blocks double submission, anonymous users, the catalog screen and campaigns with no
            // action path, such as TOP_UP.
            if (!visible() || waiting || owner.isEmpty() || campaign.action.isEmpty()) return;
            waiting = true;
            page.removeAllViews();
            app.text(page, t("正在提交并核对结果…", "正在提交並核對結果…",
                    "Submitting and verifying the result…"));
            // The reply body is never rendered; every outcome ends in a full reload so the
            // displayed state comes from the server.
            app.memberRequest(owner, "POST", API + campaign.action, payload, response -> {
                if (!visible()) return;
                int code = response.optInt("_httpStatus");
                // A 200 on a non-referral campaign adds no notice. Referral, even on 200, and
                // every other status ask the user to check the status below: 200 on wheel gives
                // "", while 200 on referral or 500 anywhere gives the check message.
                String notice = code == 200 && !"referral".equals(campaign.id) ? "" :
                        t("请核对下方活动状态。", "請核對下方活動狀態。", "Check the activity status below.");
                // For a 409 other than "session_changed", the server's error text replaces the
                // notice only when the locale is exactly "zh-CN"; other locales keep the generic
                // text.
                if (code == 409 && !"session_changed".equals(value(response, "code"))) {
                    String remoteMessage = value(response, "error");
                    if (!remoteMessage.isEmpty() && "zh-CN".equals(app.locale())) notice = remoteMessage;
                }
                load(notice);
            }, error -> {
                if (visible()) load(t("暂未收到确认，已重新查询活动记录。",
                        "暫未收到確認，已重新查詢活動紀錄。",
                        "Confirmation was interrupted. Checking your activity record."));
            });
        }

        /**
         * Clears waiting so the refresh button added below can start a new load.
         */
        void failed() {
            if (!visible()) return;
            waiting = false;
            page.removeAllViews();
            app.text(page, t("暂时无法读取活动。", "暫時無法讀取活動。",
                    "Activities are temporarily unavailable."));
            refresh();
        }
    }
}
