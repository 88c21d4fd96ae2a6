/*
 * Builds the member-facing activity and campaign cards as Android views, plus the copy that goes
 * on them. Each card's content is first gathered into an immutable Face from one of three sources:
 * fixed newcomer faces, entries in a JSON campaign catalog, or server-defined activity objects.
 * card then turns any Face into the same layout: cover, badge, title, an optional "what you get"
 * line, a pill button and corner art. Every campaign helper maps the id to its catalog key through
 * field and reads JSON with opt calls, so a missing key falls back to default copy instead of
 * throwing. All visible text goes through activity.t with simplified Chinese, traditional Chinese
 * and English variants.
 */
package vip.wuven.nativeapp;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds activity and campaign cards and the copy they share. */
final class NativeActivityCards {

    /** Campaign ids with a built-in face, and the newcomer card ids. */
    static final String[] CAMPAIGNS = {"wheel", "checkin", "first_topup", "referral", "first_consult"};
    /**
     * newcomer(String) and campaign(String) accept exactly the ids in these arrays. The Face
     * builders switch on the same ids, and their default branches cover the last id of each list.
     */
    static final String[] NEWCOMERS = {"first-consult-welcome", "maya-first-reading", "soul-dive-prep", "three-day-ritual-shop"};

    /**
     * Only static members, so the class is never instantiated.
     */
    private NativeActivityCards() {}

    /** The gold "Popular" tag; muted when the activity has ended, without vertical padding when tight. */
    static TextView hotBadge(NativeActivity activity, NativeMemberSurface ui, boolean ended, boolean tight) {
        // Ended activities always get the muted colour. Otherwise a light theme uses GOLD and any
        // other theme uses the fixed ARGB literal.
        int tint = ended ? NativeMemberSurface.MUTED : activity.theme().light ? NativeMemberSurface.GOLD : 0xFFF3D48F;
        TextView tag = ui.text(activity.t("热门", "熱門", "Popular"), 10, tint, false);
        tag.setSingleLine(true);
        tag.setIncludeFontPadding(false);
        tag.setLetterSpacing(0.04f);
        tag.setGravity(Gravity.CENTER);
        // When tight is set, top and bottom padding drop to 0 and only the 7dp side padding stays.
        ui.padding(tag, 7, tight ? 0 : 2, 7, tight ? 0 : 2);
        // Ended tags fade to a 0.06 fill and 0.20 border instead of 0.14 and 0.46. A radius of 999
        // exceeds half of any tag height, which gives the pill ends.
        tag.setBackground(ui.shape(NativeTheme.alpha(NativeMemberSurface.GOLD, ended ? 0.06 : 0.14),
                NativeTheme.alpha(NativeMemberSurface.GOLD, ended ? 0.20 : 0.46), 999));
        return tag;
    }

    /** One activity card: cover with badge, title, what you get, and a pill button. */
    static View card(NativeActivity activity, NativeMemberSurface ui, int surface, Face face) {
        FrameLayout card = new FrameLayout(activity);
        // The ripple is layered over a rounded shape with a 14dp radius. The outline clipping on
        // the next line keeps the cover and corner art inside those corners.
        card.setBackground(ui.ripple(ui.shape(surface, NativeMemberSurface.LINE, 14), 14));
        card.setClipToOutline(true);

        LinearLayout column = ui.column();
        // Sides and top get only 4dp so the cover nearly fills the card; the extra 10dp at the
        // bottom sits under the button.
        ui.padding(column, 4, 4, 4, 10);
        card.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        /* Cover: rounded, its height kept at 9/20 of its width once laid out. */
        FrameLayout cover = new FrameLayout(activity);
        GradientDrawable coverShape = new GradientDrawable();
        coverShape.setCornerRadius(activity.dp(10));
        coverShape.setColor(NativeTheme.alpha(activity.ink(), 0.06));
        cover.setBackground(coverShape);
        cover.setClipToOutline(true);
        ImageView photo = ui.photograph(0.42f);
        // The photo is decorative. The card's own content description carries the text for
        // accessibility.
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        /* Only host-relative paths are loaded. */
        if (face.image.startsWith("/") && !face.image.startsWith("//")) activity.loadImage(photo, face.image, 900);
        // Ended cards dim the cover to 55% opacity, on top of the muted title, badge and button.
        if (face.ended) photo.setAlpha(0.55f);
        cover.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        /* Bottom scrim so the badge reads over any cover. */
        View scrim = new View(activity);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Runs from 0x88 black at the bottom edge to transparent, over the lower 40dp set on the
        // next line.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x88000000, 0x00000000}));
        cover.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, activity.dp(40), Gravity.BOTTOM));
        TextView badge = ui.text(face.badge, 11, face.ended ? NativeMemberSurface.MUTED : NativeMemberSurface.INK, false);
        badge.setSingleLine(true);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        ui.padding(badge, 8, 3, 8, 3);
        // A 0.72 theme veil behind the badge keeps it legible. Its gold border weakens from 0.42
        // to 0.20 once the activity has ended.
        badge.setBackground(ui.shape(activity.theme().veil(0.72),
                NativeTheme.alpha(NativeMemberSurface.GOLD, face.ended ? 0.20 : 0.42), 999));
        FrameLayout.LayoutParams badgeAt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        badgeAt.setMargins(activity.dp(8), 0, activity.dp(8), activity.dp(8));
        cover.addView(badge, badgeAt);
        // 110dp is only the starting height. The layout listener below replaces it once the real
        // width is known.
        column.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(110)));
        // After each layout, resets the height only when the width is positive and the height is
        // off. Posting requestLayout waits until this layout pass ends. Once the height matches,
        // the equality check stops further passes, so the listener cannot loop.
        cover.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The int product is divided by a float. For example, 333px wide gives 2997 / 20 =
            // 149.85, which rounds to 150px; 320px gives exactly 144.
            int exact = Math.round((right - left) * 9 / 20f);
            if (right > left && cover.getLayoutParams().height != exact) {
                cover.getLayoutParams().height = exact; cover.post(cover::requestLayout);
            }
        });

        /* Body: title, what you get, button. */
        LinearLayout body = ui.column();
        ui.padding(body, 10, 9, 10, 0);

        TextView name = ui.serif(face.title, 16);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        if (face.ended) name.setTextColor(NativeMemberSurface.MUTED);
        // In the hot layout the title gets width 0 and weight 1, so the tag keeps its natural
        // width and the title fills what remains, ellipsizing after two lines.
        if (face.hot) {
            LinearLayout titleLine = ui.row();
            titleLine.setGravity(Gravity.CENTER_VERTICAL);
            titleLine.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView hot = hotBadge(activity, ui, face.ended, false);
            LinearLayout.LayoutParams hotAt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hotAt.setMarginStart(activity.dp(6));
            titleLine.addView(hot, hotAt);
            ui.add(body, titleLine, 0, 4);
        } else {
            ui.add(body, name, 0, 4);
        }
        // An empty gets string adds no line here and is also left out of the content description.
        if (!face.gets.isEmpty()) {
            TextView gets = ui.text(face.gets, 12, NativeMemberSurface.MUTED, false);
            gets.setMaxLines(2); gets.setEllipsize(TextUtils.TruncateAt.END);
            gets.setLineSpacing(activity.dp(2), 1); ui.add(body, gets, 0, 8);
        }
        // Ended buttons turn muted and lose their fill: alpha 0 on the gold, with a faint 0.18 ink
        // border in place of the 0.55 gold one.
        TextView cta = ui.text(face.button, 13,
                face.ended ? NativeMemberSurface.MUTED : NativeMemberSurface.GOLD, !face.ended);
        cta.setGravity(Gravity.CENTER); cta.setMinHeight(activity.dp(36));
        ui.padding(cta, 14, 4, 14, 4);
        cta.setBackground(ui.ripple(ui.shape(NativeTheme.alpha(NativeMemberSurface.GOLD, face.ended ? 0 : 0.10),
                NativeTheme.alpha(face.ended ? NativeMemberSurface.INK : NativeMemberSurface.GOLD, face.ended ? 0.18 : 0.55), 999), 999));
        // The button's label combines its text and the card title. The same Runnable also runs
        // when the card itself is tapped.
        ui.click(cta, face.button + " · " + face.title, face.action);
        LinearLayout.LayoutParams ctaAt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // END gravity pushes the pill to the trailing edge of the body column.
        ctaAt.gravity = Gravity.END;
        body.addView(cta, ctaAt);
        column.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /* Corner art in the top-end corner. */
        FrameLayout.LayoutParams sealAt = new FrameLayout.LayoutParams(activity.dp(58), activity.dp(58), Gravity.TOP | Gravity.END);

        // Added after the column, so in the FrameLayout it draws on top of the cover at the
        // top-end corner, 58dp square.
        card.addView(NativeActivityArt.corner(activity), sealAt);
        card.setFocusable(true);
        // Pieces are joined with " · ". For example, a hot card reads "Popular · title · badge ·
        // gets", and the gets part is dropped when it is empty.
        card.setContentDescription((face.hot ? activity.t("热门 · ", "熱門 · ", "Popular · ") : "")
                + face.title + " · " + face.badge
                + (face.gets.isEmpty() ? "" : " · " + face.gets));
        card.setOnClickListener(v -> face.action.run());
        return card;
    }

    /** A card's content: cover, title, what you get, state badge, button text and tap action. */
    static final class Face {
        /**
         * Loaded only when it starts with a single "/". Anything else leaves the cover showing
         * just its tinted background.
         */
        final String image;     // cover path
        final String title;
        final String gets;      // "What you get", empty when there is nothing to show
        final String badge;
        final String button;
        /**
         * Mutes the cover, title, badge, button and hot tag together.
         */
        final boolean ended;
        final boolean hot;      // shows the Popular tag beside the title
        /**
         * Runs on a tap of either the card or its button.
         */
        final Runnable action;

        /**
         * Same as the full constructor with hot set to false.
         */
        Face(String image, String title, String gets, String badge, String button, boolean ended, Runnable action) {
            this(image, title, gets, badge, button, ended, false, action);
        }

        Face(String image, String title, String gets, String badge, String button, boolean ended,
                boolean hot, Runnable action) {
            this.image = image; this.title = title; this.gets = gets; this.badge = badge;
            this.button = button; this.ended = ended; this.hot = hot; this.action = action;
        }
    }

    /* Newcomer cards with fixed faces. */

    static boolean newcomer(String id) { return NativeActivityIndex.known(NEWCOMERS, id); }

    /**
     * Same as the full overload with hot set to false.
     */
    static Face newcomer(NativeActivity activity, NativeLibrary library, String id, String badge, boolean ended) {
        return newcomer(activity, library, id, badge, ended, false);
    }

    /**
     * Any id not matched by a case, known or not, falls through to the daily-card face, so callers
     * check newcomer(String) first. The badge, ended and hot values pass through unchanged.
     */
    static Face newcomer(NativeActivity activity, NativeLibrary library, String id, String badge, boolean ended, boolean hot) {
        switch (id) {
		case "first-consult-welcome": return new Face("/activities/newcomer-first-session.jpg",
                    activity.t("第一次预约达人", "第一次預約達人", "Your first booking"),
                    activity.t("能得到：先读项目说明，价格在确认前列明", "能得到：先讀方案說明，價格在確認前列明", "Get: read each service first; the price is shown before you confirm"),
                    badge, activity.t("认识三位达人", "認識三位達人", "Meet the experts"), ended, hot,
                    () -> activity.select(2));
            case "maya-first-reading": return new Face("/activities/newcomer-maya-oracle.jpg",
                    activity.t("马雅生日印记", "馬雅生日印記", "Maya birthday sign"),
                    activity.t("能得到：免费看生日印记，可另购个人解读", "能得到：免費看生日印記，可另購個人解讀", "Get: your birthday sign free, a personal reading if you want one"),
                    badge, activity.t("先免费看印记", "先免費看印記", "See my sign free"), ended, hot,
                    () -> activity.openTool("legacy:maya-personal"));
            // Calls select before openAdvisor, in that order.
            case "soul-dive-prep": return new Face("/activities/newcomer-soul-dive.jpg",
                    activity.t("灵魂深潜 · 30 分钟", "靈魂深潛 · 30 分鐘", "Soul dive · 30 min"),
                    activity.t("能得到：与 Noa 的站内语音，时段人工确认", "能得到：與 Noa 的站內語音，時段人工確認", "Get: an in-app voice session with Noa, the time confirmed by hand"),
                    badge, activity.t("了解 Noa", "了解 Noa", "About Noa"), ended, hot,
                    () -> { activity.select(2); library.openAdvisor("wuven-noa"); });
        // Covers "three-day-ritual-shop" and every unrecognised id.
        default: return new Face("/activities/newcomer-ritual-shop.jpg",
                    activity.t("今日一张牌 · 三天打卡", "今日一張牌 · 三天打卡", "Card a day · 3 days"),
                    activity.t("能得到：每天一张牌，看看它提醒你留意什么", "能得到：每天一張牌，看看它提醒你留意什麼", "Get: one card a day, and what it invites you to notice"),
                    badge, activity.t("去抽今日牌", "去抽今日牌", "Draw today's card"), ended, hot,
                    library::openDailyMessage);
        }
    }

    /* Campaign cards, built from the campaign catalog. */

    static boolean campaign(String id) {
        // Membership test against CAMPAIGNS; the same id is later turned into a catalog key by
        // field.
        return NativeActivityIndex.known(CAMPAIGNS, id);
    }

    /** The catalog key of a campaign id. */
    static String field(String id) {
        // Only the two underscored ids are renamed, e.g. "first_topup" becomes "firstTopup".
        // "wheel", "checkin", "referral" and any unknown id pass through as they are.
        switch (id) {
		case "first_topup": return "firstTopup";
            case "first_consult": return "firstConsult";
            default: return id;
        }
    }

    /**
     * A null catalog or a missing entry is never running. first_consult also counts as running
     * when it carries a claim object, even with enabled false or absent.
     */
    static boolean running(JSONObject campaigns, String id) {
        JSONObject c = campaigns == null ? null : campaigns.optJSONObject(field(id));
        return c != null && (c.optBoolean("enabled")
                || ("first_consult".equals(id) && c.optJSONObject("claim") != null));
    }

    /**
     * The default branch gives the first-booking voucher title to first_consult and to any other
     * id.
     */
    static String campaignTitle(NativeActivity activity, String id) {
        switch (id) {
		case "wheel": return activity.t("迎新见面礼", "迎新見面禮", "Welcome gift");
            case "checkin": return activity.t("每日签到", "每日簽到", "Daily check-in");
            case "referral": return activity.t("邀请好友", "邀請好友", "Invite friends");
            case "first_topup": return activity.t("首充奖励", "首儲獎勵", "First top-up reward");
            default: return activity.t("首次预约折扣券", "首次預約折扣券", "First booking voucher");
        }
    }

    /* A banner's own host-relative image wins; otherwise a bundled one per campaign. */
    private static String campaignImage(JSONObject catalog, String id) {
        // Takes the first banner whose id matches and whose image starts with a single "/". A
        // matching banner with any other image is skipped and the scan goes on.
        JSONArray banners = catalog == null ? null : catalog.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            if (banner == null || !id.equals(banner.optString("id"))) continue;
            String art = banner.optString("image");
            if (art.startsWith("/") && !art.startsWith("//")) return art;
        }
        // The bundled fallback; the default path serves first_consult and any unknown id.
        switch (id) {
		case "wheel": return "/campaigns/welcome-wheel.jpg";
            case "checkin": return "/campaigns/daily-checkin.jpg";
            case "referral": return "/campaigns/invite-gift.jpg";
            case "first_topup": return "/campaigns/first-recharge.jpg";
            default: return "/campaigns/first-consult.jpg";
        }
    }

    /* The "what you get" line, derived from the live campaign data where it has any. */
    static String campaignGets(NativeActivity activity, JSONObject campaigns, String id) {
        JSONObject c = campaigns == null ? null : campaigns.optJSONObject(field(id));
        switch (id) {
		case "wheel": {
                // min starts at Long.MAX_VALUE and max at 0, so max staying 0 means no positive
                // prize was found. Coins are scaled by 100 and rounded, e.g. prizes of 1.5 and 10
                // become 150 and 1000, shown as a range with an en dash.
                long min = Long.MAX_VALUE, max = 0; JSONArray p = c == null ? null : c.optJSONArray("prizes");
                for (int i = 0; p != null && i < p.length(); i++) {
                    // Only numeric JSON values count. A coins value written as a string is
                    // skipped, even though optDouble would parse it.
                    JSONObject e = p.optJSONObject(i); if (e == null || !(e.opt("coins") instanceof Number)) continue;
                    long coins = Math.round(e.optDouble("coins") * 100);
                    if (coins > 0) { min = Math.min(min, coins); max = Math.max(max, coins); }
                }
                if (max == 0) return activity.t("能得到：一份见面礼", "能得到：一份見面禮", "Get: a welcome gift");
                String range = min == max ? NativeXmasRules.coins(min)
                        : NativeXmasRules.coins(min) + "\u2013" + NativeXmasRules.coins(max);
                return activity.t("能得到：" + range + " 梧币中的一档", "能得到：" + range + " 梧幣中的一檔",
                        "Get: one of " + range + " Wu Coins");
            }
            case "checkin": return activity.t("能得到：每天一份梧币或折扣券", "能得到：每天一份梧幣或折扣券", "Get: Wu Coins or a voucher each day");
            case "referral": {
                // Each side is the sum of its enabled packs. Both must be positive for the numbers
                // to appear; otherwise the generic line is used.
                long inviter = coins(c, "inviterPack"), invitee = coins(c, "inviteePack");
                if (inviter > 0 && invitee > 0)
                    return activity.t("能得到：好友首次付款后，你得 " + NativeXmasRules.coins(inviter)
                                    + " 梧币，好友得 " + NativeXmasRules.coins(invitee) + " 梧币",
                            "能得到：好友首次付款後，你得 " + NativeXmasRules.coins(inviter)
                                    + " 梧幣，好友得 " + NativeXmasRules.coins(invitee) + " 梧幣",
                            "Get: " + NativeXmasRules.coins(inviter) + " Wu Coins for you and "
                                    + NativeXmasRules.coins(invitee) + " for your friend after their first payment");
                return activity.t("能得到：好友首次付款后，双方各得一份梧币", "能得到：好友首次付款後，雙方各得一份梧幣",
                        "Get: Wu Coins for you both after your friend's first payment");
            }
            case "first_topup":
                return activity.t("能得到：首充到账后按档位领取梧币", "能得到：首次儲值到帳後按檔位領取梧幣",
                        "Get: Wu Coins by tier after your first top-up");
            default: {
                // optLong gives 0 when the key is missing, so both a missing and a non-positive
                // maximum get the generic voucher copy.
                long maxDiscount = c == null ? 0 : c.optLong("maxDiscountMinor");
                if (maxDiscount <= 0)
                    return activity.t("能得到：一张首次预约折扣券", "能得到：一張首次預約折扣券", "Get: a first-booking voucher");
                String up = NativeXmasRules.coins(maxDiscount);
                return activity.t("能得到：首次预约折扣券，最多抵 " + up + " 梧币",
                        "能得到：首次預約折扣券，最多抵 " + up + " 梧幣",
                        "Get: a first-booking voucher, up to " + up + " Wu Coins off");
            }
        }
    }

    /* Sum of the enabled packs' coins under the given key. */
    private static long coins(JSONObject entry, String key) {
        // A null entry or missing array sums to 0. A pack counts as enabled unless it says
        // otherwise, and a negative coinsMinor adds 0 rather than lowering the total.
        JSONArray packs = entry == null ? null : entry.optJSONArray(key);
        long total = 0;
        for (int i = 0; packs != null && i < packs.length(); i++) {
            JSONObject pack = packs.optJSONObject(i);
            if (pack != null && pack.optBoolean("enabled", true)) total += Math.max(0, pack.optLong("coinsMinor"));
        }
        return total;
    }

    /**
     * The wheel, check-in and voucher labels change once the entry shows progress: a spinRecord,
     * checkedInToday, or a claim. Referral and top-up labels never change.
     */
    static String campaignButton(NativeActivity activity, JSONObject campaigns, String id) {
        JSONObject c = campaigns == null ? null : campaigns.optJSONObject(field(id));
        switch (id) {
		case "wheel":
                return c != null && c.optJSONObject("spinRecord") != null
                        ? activity.t("查看结果", "查看結果", "See result")
                        : activity.t("去领取", "去領取", "Claim");
            case "checkin":
                return c != null && c.optBoolean("checkedInToday")
                        ? activity.t("今日已签到", "今日已簽到", "Checked in today")
                        : activity.t("去签到", "去簽到", "Check in");
            case "referral":
                return activity.t("去邀请", "去邀請", "Invite");
            case "first_topup":
                return activity.t("查看档位", "查看檔位", "See the tiers");
            default:
                return c != null && c.optJSONObject("claim") != null
                        ? activity.t("查看折扣券", "查看折扣券", "See voucher")
                        : activity.t("去领取", "去領取", "Claim");
        }
    }

    /**
     * With a null catalog or entry the result is always false. Check-in counts as joined with any
     * one of three signs: checkedInToday, a todayRecord, or a non-empty recentDates. Referral
     * counts as joined with a positive rewardedCount or positive totalCoinsMinor.
     */
    static boolean campaignJoined(JSONObject campaigns, String id) {
        JSONObject c = campaigns == null ? null : campaigns.optJSONObject(field(id));
        if (c == null) return false;
        switch (id) {
            case "wheel": return c.optJSONObject("spinRecord") != null;
            case "checkin": {
                JSONArray recent = c.optJSONArray("recentDates");
                return c.optBoolean("checkedInToday") || c.optJSONObject("todayRecord") != null
                        || (recent != null && recent.length() > 0);
            }
            case "referral": return c.optInt("rewardedCount") > 0 || c.optLong("totalCoinsMinor") > 0;
            case "first_topup": return c.optJSONObject("bonusRecord") != null;
            default: return c.optJSONObject("claim") != null;
        }
    }

    /**
     * Same as the full overload with hot set to false.
     */
    static Face campaign(NativeActivity activity, JSONObject campaigns, String id, String badge, boolean ended) {
        return campaign(activity, campaigns, id, badge, ended, false);
    }

    /**
     * An ended card shows "View" in place of the state-based label. Its tap still calls openGrowth
     * with the same id.
     */
    static Face campaign(NativeActivity activity, JSONObject campaigns, String id, String badge, boolean ended, boolean hot) {
        return new Face(campaignImage(campaigns, id), campaignTitle(activity, id),
                campaignGets(activity, campaigns, id), badge,
                ended ? activity.t("查看", "查看", "View") : campaignButton(activity, campaigns, id),
                ended, hot, () -> activity.openGrowth(id));
    }

    /* Cards for server-defined activities. */
    static Face site(NativeActivity activity, NativeMember member, JSONObject campaign, String badge, boolean ended) {
        // Same as the full overload with hot set to false.
        return site(activity, member, campaign, badge, ended, false);
    }

    static Face site(NativeActivity activity, NativeMember member, JSONObject campaign,
            String badge, boolean ended, boolean hot) {
        String asset = campaign.optString("image");
        // Any image that is not host-relative, including an empty one, is replaced by the bundled
        // portal landscape.
        String image = asset.startsWith("/") && !asset.startsWith("//") ? asset : "/portal/wuven-mist-landscape-v1.webp";
        /* What you get: the reward's name, else the start of the description. */
        JSONObject reward = campaign.optJSONObject("reward");
        // The reward name is tried first. When it is missing or empty, the localized body is used
        // instead, with newlines turned into spaces.
        String rewardName = reward == null ? "" : member.localized(reward, "name");
        String gets;
        if (!rewardName.isEmpty()) {
            gets = activity.t("能得到：", "能得到：", "Get: ") + rewardName;
        } else {
            gets = member.localized(campaign, "body").replace('\n', ' ');
            // A body longer than 60 chars keeps its first 60 plus an ellipsis, e.g. 75 chars
            // become 61 shown.
            if (gets.length() > 60) gets = gets.substring(0, 60) + "\u2026";
        }
        // Empty when there is no reward, so neither "apply" nor "claim" matches.
        String mode = reward == null ? "" : reward.optString("mode");
        boolean feedback = NativeActivityIndex.feedback(campaign);
        String button = member.localized(campaign, "buttonLabel");
        // Precedence runs: ended gives "View", then feedback with apply mode, then apply, then
        // claim. The server's own buttonLabel is used only when none of these apply, and "Details"
        // only when that label is also empty.
        if (ended) button = activity.t("查看", "查看", "View");
        else if (feedback && "apply".equals(mode)) button = activity.t("去反馈", "去回饋", "Give feedback");
        else if ("apply".equals(mode)) button = activity.t("去申请", "去申請", "Apply");
        else if ("claim".equals(mode)) button = activity.t("去领取", "去領取", "Claim");
        else if (button.isEmpty()) button = activity.t("查看详情", "查看詳情", "Details");
        // The tap hands the whole campaign object to member.openActivity, ended or not.
        return new Face(image, member.localized(campaign, "title"), gets, badge, button, ended, hot,
                () -> member.openActivity(campaign));
    }
}
