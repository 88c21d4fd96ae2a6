/*
 * Builds the member home screen into a supplied LinearLayout: a top bar, then a card that first
 * shows a loading mark and, once /api/me and /api/site-presentation answer, is redrawn with
 * identity, status, shortcuts, a discover banner and grouped navigation rows. Several views are
 * placed empty and filled in later by further requests (member profile, bookings, experiences,
 * chat unread, shop catalog), whose callbacks write into TextViews and containers kept from the
 * first pass. Server config can hide entries through feature flags and replace text through
 * localized page copy; otherwise built-in trilingual strings from t are used. A static weak
 * reference records the most recently loaded hub so reloadShown can rebuild it without keeping it
 * alive.
 */
package vip.wuven.nativeapp;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import vip.wuven.android.R;

/**
 * A compact member home: identity, wallet and the core member entry points.
 */
final class NativeMemberHub {
    /**
     * Weak, so a hub whose screen has been discarded can still be collected; every load points it
     * at that hub, and reloadShown reads it.
     */
    private static WeakReference<NativeMemberHub> shown = new WeakReference<>(null);
    private final NativeActivity activity;
    private final NativeMemberSurface ui;
    private final NativeMember member;
    private final NativeLibrary library;
    private final LinearLayout body;
    private final NativeTheme theme;
    /**
     * Theme colors are read once here, so a hub keeps the palette it was built with until a new
     * hub is created.
     */
    private final int INK;
    private final int MUTED;
    private final int GOLD;
    private final int AVATAR;
    private final int FILL;
    private final int LINE;
    private final int ICON_FILL;

    NativeMemberHub(NativeActivity activity, NativeMember member, NativeLibrary library, LinearLayout body) {
        this.activity = activity;
        ui = new NativeMemberSurface(activity);
        this.member = member;
        this.library = library;
        this.body = body;
        theme = activity.theme();
        INK = theme.ink;
        MUTED = theme.muted;
        GOLD = theme.accent;
        AVATAR = theme.panelRaised;
        FILL = theme.glassFill();
        LINE = theme.hairline();
        // Accent at 12% alpha, used as the soft backing behind shortcut icons and row chevrons.
        ICON_FILL = NativeTheme.alpha(theme.accent, 0.12);
    }

    /**
     * Rebuilds the last loaded hub if it is still reachable; does nothing when no hub was loaded
     * or it has been collected.
     */
    static void reloadShown() {
        NativeMemberHub h = shown.get();
        if (h != null) h.load();
    }

    /**
     * Each call starts from an empty body, so calling it again (retry, reloadShown) rebuilds the
     * screen instead of stacking a second copy.
     */
    void load() {
        shown = new WeakReference<>(this);
        body.removeAllViews();
        // Narrow screens get tighter side insets.
        int sideInset = activity.getResources().getConfiguration().screenWidthDp <= 350 ? 12 : 16;
        ui.padding(body, sideInset, 12, sideInset, 32);
        topBar();
        LinearLayout card = ui.column();
        ui.add(body, card, 0, 0);
        ui.add(card, NativeMysticMarks.loading(activity,
            t("正在读取", "正在讀取", "Loading")), 4, 0);
        // A reply counts as usable only if it carries a user key and its status is below 500, with
        // a missing status treated as 200; a 4xx reply that still has a user renders, while a 503
        // shows the retry button.
        activity.get("/api/me", me -> {
            boolean ok = me.has("user") && me.optInt("_httpStatus", 200) < 500;
            if (!ok) {
                failure(card);
                return;
            }
            JSONObject user = me.optJSONObject("user");
            // With no user object the id is empty, and every later step treats an empty id as
            // signed out: the guest identity, no shortcut counts and no unread check.
            String id = user == null ? "" : user.optString("userId");
            // Presentation config is optional: if it fails, render gets null, which turns on every
            // feature and uses the built-in copy.
            activity.get("/api/site-presentation", p ->
                render(card, user, id, p.optJSONObject("config")), error ->
                render(card, user, id, null));
        }, error -> failure(card));
    }

    /**
     * The title fills the whole bar and is centered, while the two 44dp buttons sit in a row
     * aligned to the end on top of it.
     */
    private void topBar() {
        FrameLayout bar = new FrameLayout(activity);
        TextView title = ui.text(t("我的空间", "我的空間", "My space"), 14, MUTED, false);
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        title.setAccessibilityHeading(true);
        bar.addView(title, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout actions = ui.row();
        actions.addView(roundButton("bell", t("平台公告", "平台公告", "Platform notices"), member::openNotice),
            new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44));
        second.setMarginStart(activity.dp(8));
        actions.addView(roundButton("settings", t("设置", "設定", "Settings"), member::openSettings), second);
        bar.addView(actions, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
        LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(-1, activity.dp(44));
        // With the garland, the bar has no bottom margin and an 18dp wreath follows it; without
        // it, the bar keeps an 18dp margin and the almanac line is pulled up 8dp into that gap.
        boolean garland = activity.season().garland;
        // The garland keeps its own spacing; without it the bar needs extra air.
        box.bottomMargin = garland ? 0 : activity.dp(18);
        body.addView(bar, box);
        if (garland) {
            LinearLayout.LayoutParams wreath = new LinearLayout.LayoutParams(-1, activity.dp(18));
            wreath.setMargins(activity.dp(16), 0, activity.dp(16), 0);
            body.addView(new NativeChristmas.Garland(activity, true), wreath);
        }
        LinearLayout sky = NativeMysticMarks.almanacLine(activity, 1);
        LinearLayout.LayoutParams skyBox = new LinearLayout.LayoutParams(-1, -2);
        skyBox.setMargins(0, activity.dp(garland ? 4 : -8), 0,
            activity.dp(garland ? 12 : 14));
        body.addView(sky, skyBox);
    }

    /**
     * The button has only an icon, so the label passed to ui.click is what identifies it; radius
     * 22 makes a circle on the 44dp boxes used in topBar.
     */
    private View roundButton(String icon, String label, Runnable action) {
        View button = ui.icon(icon, INK, 21);
        button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setBackground(ui.ripple(ui.shape(FILL, LINE, 22), 22));
        ui.click(button, label, action);
        return button;
    }

    /**
     * The order of the calls below is the top-to-bottom order on screen. A flag missing from
     * features, or a missing features object, counts as enabled.
     */
    private void render(LinearLayout card, JSONObject user, String userId, JSONObject config) {
        card.removeAllViews();
        JSONObject features = config == null ? null : config.optJSONObject("features");
        JSONObject copy = config == null ? null : config.optJSONObject("pageCopy");
        boolean toolsEnabled = features == null || features.optBoolean("toolsEnabled", true);
        boolean libraryEnabled = features == null || features.optBoolean("libraryEnabled", true);
        String subtitle = copy(copy, "account.tagline", t("留一点空间给自己", "留一點空間給自己", "A little space for yourself"));
        identity(card, user, userId, copy, subtitle);
        statusBar(card, config == null ? null : config.optJSONObject("identity"), userId);
        shortcuts(card, userId);
        discover(card, copy);
        NativeWidgetGift.memberRow(activity, card, userId);
        // Registered here means the id has the member: prefix, which is stricter than identity's
        // non-empty check; it gates Maya readings, account security and shop orders.
        boolean registered = userId.startsWith("member:");
        LinearLayout group = group(card, t("继续探索", "繼續探索", "Keep exploring"), 22);
        item(group, "sparkles", t("发现与活动", "發現與活動", "Discover & activities"), "",
            () -> activity.select(3));
        if (toolsEnabled) {
            item(group, "book", t("我的解读", "我的解讀", "My readings"), "",
                    () -> member.openReadings(userId));
        }
        if (libraryEnabled) {
            item(group, "leaf", t("知识库", "知識庫", "Knowledge library"), "", library::openKnowledge);
        }
        // An empty placeholder is added now so the shop row, which arrives later, always sits
        // between the knowledge library and the method library, however late the catalog replies.
        LinearLayout shopGroup = ui.column();
        group.addView(shopGroup, new LinearLayout.LayoutParams(-1, -2));
        // The shop entry only appears when the store is open and has products.
        if (features == null || !features.optBoolean("maintenanceEnabled", false)) {
            activity.get("/api/shop", catalog -> {
                JSONArray items = catalog.optJSONArray("products");
                // A closed shop, or one with no products, shows nothing, and a placeholder that
                // already has children is left alone, so it never holds more than one shop row.
                if (!catalog.optBoolean("open") || items == null || items.length() == 0
                        || shopGroup.getChildCount() > 0) return;
                // The placeholder always comes after at least the Discover row, so the shop row
                // needs its own divider above it.
                rule(shopGroup);
                row(shopGroup, "gift", t("梧问商城", "梧問商城", "Wuven shop"), "",
                    activity::openShop);
            }, error -> {});
        }
        if (toolsEnabled) {
            item(group, "book", t("方法书房", "方法書房", "Method library"), "",
                    library::openMethods);
            if (registered) {
                item(group, "book", t("个人马雅解读", "個人馬雅解讀", "Personal Maya readings"), "",
                    () -> activity.openMayaReading(null));
            }
        }
        LinearLayout comms = group(card, t("消息与帮助", "訊息與幫助", "Messages & help"), 20);
        // The returned meta view is kept so the unread count can be written into it when the chat
        // request answers.
        TextView conversationMeta = item(comms, "chat", t("对话空间", "對話空間", "Conversations"), "",
            () -> activity.inbox(null));
        item(comms, "headphones", t("在线客服", "線上客服", "Contact support"), "", member::openSupport);
        item(comms, "book", t("帮助与教程", "幫助與教學", "Help & guides"), "", member::openHelp);
        // Guests skip the request, and zero unread leaves the meta empty rather than showing 0.
        if (!userId.isEmpty()) {
            activity.memberRequest(userId, "GET", "/api/chat", null, chat -> {
                int unread = chat.optInt("unreadTotal");
                if (unread > 0) conversationMeta.setText(Integer.toString(unread));
            }, error -> {});
        }
        LinearLayout account = group(card, t("账户与偏好", "帳戶與偏好", "Account & preferences"), 20);
        if (registered) {
            item(account, "shield", t("账户安全", "帳戶安全", "Account security"), "",
                () -> new NativeSettings(activity, member).openSecurity());
        }
        item(account, "settings", t("设置", "設定", "Settings"), "", member::openSettings);
        // Following the device wins; otherwise en shows English, zh-TW shows Traditional Chinese,
        // and any other locale shows the Simplified label.
        String languageValue = activity.usesDeviceLanguage()
            ? t("跟随系统", "跟隨系統", "Follow system")
            : activity.locale().equals("en") ? "English"
                : activity.locale().equals("zh-TW") ? "繁體中文" : "简体中文";
        item(account, "globe", t("语言", "語言", "Language"), languageValue,
            () -> new NativeSettings(activity, member).openLanguage());
        if (registered) {
            item(account, "book", t("商城订单", "商城訂單", "Shop orders"), "",
                    activity::openShopOrders);
        }
        ui.add(card, NativeMysticMarks.listEnd(activity), 14, 0);
    }

    /**
     * Registered here needs both a non-empty id and a user object. Sizes shrink on screens 350dp
     * wide or less: avatar 54dp instead of 64dp, text gap 12dp instead of 15dp, tree 42dp instead
     * of 52dp.
     */
    private void identity(LinearLayout card, JSONObject user, String userId, JSONObject copy, String subtitle) {
        boolean registered = !userId.isEmpty() && user != null;
        LinearLayout identity = ui.row();
        int avatarSize = activity.dp(activity.getResources().getConfiguration().screenWidthDp <= 350 ? 54 : 64);
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(ui.shape(AVATAR, 0, 999));
        avatar.setClipToOutline(true);
        identity.addView(NativeChristmas.dressed(activity)
            ? NativeChristmas.wreathed(activity, avatar, avatarSize) : avatar,
            new LinearLayout.LayoutParams(avatarSize, avatarSize));
        LinearLayout text = ui.column();
        LinearLayout.LayoutParams textBox = new LinearLayout.LayoutParams(0, -2, 1);
        textBox.setMarginStart(activity.dp(activity.getResources().getConfiguration().screenWidthDp <= 350 ? 12 : 15));
        identity.addView(text, textBox);
        // The tree is left out when the seasonal room is active and the party is bundled, even if
        // the page is dressed.
        if (NativeChristmas.dressed(activity)
                && !(activity.season().room && NativeChristmas.partyBundled(activity))) {
            int treeSize = activity.dp(activity.getResources().getConfiguration().screenWidthDp <= 350 ? 42 : 52);
            ImageView tree = NativeChristmas.picture(activity, R.drawable.xmas_tree, 260, true,
                ImageView.ScaleType.FIT_END);
            // The tree is 14dp taller than the avatar and aligned to the bottom, so it reaches
            // above the avatar's top edge.
            LinearLayout.LayoutParams pine = new LinearLayout.LayoutParams(treeSize,
                avatarSize + activity.dp(14));
            pine.setMarginStart(activity.dp(6));
            pine.gravity = Gravity.BOTTOM;
            identity.addView(tree, pine);
        }
        String fallback = t("梧问成员", "梧問成員", "Wuven member");
        String heading = registered ? memberName(user, fallback)
            : copy(copy, "account.guestTitle", t("欢迎来到梧问", "歡迎來到梧問", "Welcome to Wuven"));
        TextView title = ui.text(heading,
            activity.getResources().getConfiguration().screenWidthDp <= 350 ? 18 : 20, INK, true);
        // A minimum, not a fixed height: large text must grow this identity row
        // naturally instead of clipping one Latin line and the action buttons.
        title.setMinHeight(activity.dp(activity.getResources().getConfiguration().screenWidthDp <= 350 ? 25 : 28));
        title.setAccessibilityHeading(true);
        ui.add(text, title, 0, 6);
        // Guests get a generic user icon and two fixed-width buttons (76dp or 84dp each, 10dp
        // apart) instead of a subtitle.
        if (!registered) {
            avatar.addView(ui.icon("user", INK, 22), new FrameLayout.LayoutParams(-1, -1));
            LinearLayout auth = ui.row();
            ui.add(text, auth, 4, 0);
            TextView register = ui.button(t("注册", "註冊", "Register"), false, 11,
                member::openRegistration);
            TextView login = ui.button(t("登录", "登入", "Sign in"), true, 11, member::openLogin);
            int actionWidth = activity.dp(activity.getResources().getConfiguration().screenWidthDp <= 350 ? 76 : 84);
            auth.addView(register, new LinearLayout.LayoutParams(actionWidth, -2));
            LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(actionWidth, -2);
            second.setMarginStart(activity.dp(10));
            auth.addView(login, second);
        } else {
            // A letter avatar and the local subtitle show at once; the profile request then
            // replaces name, bio, letter and picture in place.
            avatarLabel(avatar, heading);
            TextView meta = ui.text(subtitle, 12, MUTED, false);
            meta.setLineSpacing(activity.dp(4), 1);
            ui.add(text, meta, 0, 0);
            // The heading already shown becomes the fallback, so a profile without a usable name
            // keeps the current title.
            String localName = heading;
            activity.memberRequest(userId, "GET", "/api/member-profile", null, profile -> {
                JSONObject item = profile.optJSONObject("profile");
                // No profile object means the first render stays as it is.
                if (item == null) return;
                String name = memberName(item, localName);
                title.setText(name);
                String bio = item.optString("bio").trim();
                // A blank bio falls back to the page tagline rather than leaving the line empty.
                meta.setText(bio.isEmpty() ? subtitle : bio);
                avatarLabel(avatar, name);
                avatarPicture(avatar, item.optString("avatar"));
            }, error -> {});
        }
        ui.add(card, identity, 0, 20);
    }

    /**
     * Clearing first removes any earlier letter or picture. Taking the first code point keeps a
     * surrogate pair, such as an emoji, whole; an empty name gives an empty label. Uppercasing
     * uses Locale.ROOT so the result does not depend on the device language.
     */
    private void avatarLabel(FrameLayout avatar, String name) {
        avatar.removeAllViews();
        String letter = name.isEmpty() ? "" : new String(Character.toChars(name.codePointAt(0)));
        TextView label = ui.text(letter.toUpperCase(Locale.ROOT), 22, INK, true);
        label.setGravity(Gravity.CENTER);
        avatar.addView(label, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Shows a packaged pet, an uploaded photo or one cell of a Wuwu sheet;
      * unrecognized values keep the letter avatar. Wuwu cells are picked out
      * of the sheet with an image matrix. */
    private void avatarPicture(FrameLayout avatar, String value) {
        String path;
        int wuwuCell = -1;
        switch (value) {
            case "pet:pri": path = "/pri-pet/pri-sit.webp"; break;
            case "pet:heidi": path = "/heidi-pet/heidi-gold-seated.webp"; break;
            case "pet:landy": path = "/landy-pet/landy.webp"; break;
            default:
                // Only a lowercase hex UUID in 8-4-4-4-12 form is accepted; substring(6) strips
                // the photo: prefix to build the image path.
                if (value.matches("photo:[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                    path = "/api/member-profile/image/" + value.substring(6);
                    break;
                }
                // Any value that is none of the pets, a photo or a wuwu reference returns here and
                // leaves the letter avatar.
                if (!value.matches("wuwu:(eastern|western):[0-9]{1,2}")) return;
                String[] parts = value.split(":");
                wuwuCell = Integer.parseInt(parts[2]);
                // Cells run 0 to 95: 0 to 29 use the base sheet, 30 to 65 the -life sheet, 66 to
                // 95 the -moods sheet. For example wuwu:eastern:40 loads /wuwu/eastern-life.webp,
                // and wuwu:western:96 returns.
                if (wuwuCell >= 96) return;
                String zone = wuwuCell < 30 ? "" : wuwuCell < 66 ? "-life" : "-moods";
                path = "/wuwu/" + parts[1] + zone + ".webp";
                break;
            }
        // Child 0 is the letter label set just before this; it is captured before the picture is
        // added so it can be hidden once an image arrives and shown again if the drawable is
        // cleared.
        View fallback = avatar.getChildAt(0);
        final int cell = wuwuCell;
        ImageView picture = new ImageView(activity) {
            @Override public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                if (fallback != null) fallback.setVisibility(drawable == null ? View.VISIBLE : View.GONE);
                // The cell is placed both when the image arrives and when the view is sized,
                // because either can happen first and both are needed.
                placeCell();
            }
            @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                super.onSizeChanged(w, h, oldW, oldH);
                placeCell();
            }
            private void placeCell() {
                Drawable sheet = getDrawable();
                // This also returns at once for pets and photos, whose cell stays -1.
                if (cell < 0 || sheet == null || getWidth() == 0 || getHeight() == 0
                        || sheet.getIntrinsicWidth() <= 0 || sheet.getIntrinsicHeight() <= 0) return;
                // Sheets are six columns wide; the life sheet has six rows, the others five.
                int rows = cell >= 30 && cell < 66 ? 6 : 5;
                // Worked example, cell 40: rows 6, section 30, local 10, so column 10 % 6 = 4 and
                // row 10 / 6 = 1.
                int section = cell < 30 ? 0 : cell < 66 ? 30 : 66;
                int local = cell - section;
                Matrix matrix = new Matrix();
                // The scale makes one cell exactly the size of the view: the sheet's width becomes
                // six view widths and its height becomes rows view heights.
                matrix.setScale((float) getWidth() * 6 / sheet.getIntrinsicWidth(),
                    (float) getHeight() * rows / sheet.getIntrinsicHeight());
                // postTranslate applies after the scale, so the shift is in view pixels; for cell
                // 40 it moves left by four view widths and up by one view height.
                matrix.postTranslate(-getWidth() * (local % 6), -getHeight() * (local / 6));
                setImageMatrix(matrix);
            }
        };
        // Sheets need MATRIX so placeCell's matrix is used; photos are cropped to fill the circle,
        // and packaged pets are fitted whole.
        picture.setScaleType(wuwuCell >= 0 ? ImageView.ScaleType.MATRIX
            : value.startsWith("photo:") ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER);
        picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatar.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        // Sheets get the larger value, 1100, because only one cell of the whole image is shown;
        // single pictures get 240.
        activity.loadImage(picture, path, wuwuCell >= 0 ? 1100 : 240);
    }

    /**
     * The brand comes from the config's identity block, using englishName for the en locale and
     * brandName otherwise, with a built-in fallback; the raw user id sits at the end, limited to
     * 155dp, and is blank for guests.
     */
    private void statusBar(LinearLayout card, JSONObject configIdentity, String userId) {
        LinearLayout status = ui.row();
        status.setMinimumHeight(activity.dp(62));
        status.setBackground(ui.shape(FILL, LINE, 14));
        ui.padding(status, 20, 12, 20, 12);
        status.addView(ui.icon("leaf", INK, 15), new LinearLayout.LayoutParams(activity.dp(15), activity.dp(18)));
        String brand = copy(configIdentity, activity.locale().equals("en") ? "englishName" : "brandName",
            t("梧问", "梧問", "Wuven"));
        TextView brandText = ui.text(brand, 12, MUTED, false);
        brandText.setGravity(Gravity.CENTER);
        status.addView(brandText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView account = ui.text(userId, 12, MUTED, false);
        account.setMaxWidth(activity.dp(155));
        account.setGravity(Gravity.END);
        status.addView(account);
        ui.add(card, status, 0, 15);
    }

    /**
     * The four shortcut titles are always shown; the meta lines returned by shortcut stay empty
     * for guests and are filled later for signed-in users.
     */
    private void shortcuts(LinearLayout card, String userId) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        ui.padding(row, 3, 15, 3, 15);
        row.setBackground(ui.shape(FILL, LINE, 18));
        NativeChristmas.snowOn(row, activity, 18f, 21);
        TextView bookings = shortcut(row, "calendar", t("我的咨询", "我的諮詢", "My consultations"),
            () -> member.openBookings(userId));
        TextView records = shortcut(row, "records", t("探索记录", "探索紀錄", "My reflections"),
            activity::openExperiences);
        TextView favorites = shortcut(row, "bookmark", t("收藏达人", "收藏達人", "Saved experts"),
            library::openFavorites);
        shortcut(row, "wallet", t("梧币钱包", "梧幣錢包", "Wu Coin wallet"), member::openWallet);
        ui.add(card, row, 0, 18);
        if (userId.isEmpty()) return;
        // The favorites count comes straight from the library with no request, so it shows at
        // once.
        int favoriteCount = library.favoriteCount(userId);
        favorites.setText(t(favoriteCount + " 位", favoriteCount + " 位", favoriteCount + " saved"));
        activity.memberRequest(userId, "GET", "/api/consultation-bookings", null, data -> {
            JSONArray items = data.optJSONArray("bookings");
            if (items == null) return;
            int active = 0, unread = 0;
            // Any status other than completed or cancelled counts as active, and unread is summed
            // over every booking, with negative values read as 0. Example: pending with 2,
            // completed with 1, cancelled with -3 gives active 1 and unread 3, shown as 3 new
            // replies.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String status = item.optString("status");
                if (!status.equals("completed") && !status.equals("cancelled")) active++;
                unread += Math.max(0, item.optInt("unreadForCustomer"));
            }
            // Unread replies take priority over the active count, which is shown only when nothing
            // is unread.
            bookings.setText(unread > 0
                ? t("新回复 " + unread, "新回覆 " + unread, unread + (unread == 1 ? " new reply" : " new replies"))
                : t(active + " 个进行中", active + " 個進行中", active + " in progress"));
        }, error -> {});
        activity.memberRequest(userId, "GET", "/api/experiences", null, data -> {
            JSONArray items = data.optJSONArray("records");
            if (items != null) records.setText(t(items.length() + " 条", items.length() + " 則", items.length() + (items.length() == 1 ? " record" : " records")));
        }, error -> {});
    }

    /**
     * Each item after the first is preceded by a 1dp divider as tall as the 84dp item. Weight 1
     * gives all four items equal width. The empty meta view is returned so its caller can fill it.
     */
    private TextView shortcut(LinearLayout row, String icon, String label, Runnable action) {
        if (row.getChildCount() > 0) {
            View line = new View(activity);
            line.setBackgroundColor(LINE);
            row.addView(line, new LinearLayout.LayoutParams(Math.max(1, activity.dp(1)), activity.dp(84)));
        }
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setMinimumHeight(activity.dp(84));
        ui.padding(item, 4, 3, 4, 3);
        item.setBackground(ui.ripple(null, 12));
        View iconView = ui.icon(icon, GOLD, 25);
        iconView.setBackground(ui.shape(ICON_FILL, 0, 15));
        item.addView(iconView, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        TextView title = ui.text(label, 12, INK, false);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        ui.add(item, title, 9, 0);
        TextView meta = ui.text("", 11, MUTED, false);
        meta.setGravity(Gravity.CENTER);
        ui.add(item, meta, 0, 0);
        ui.click(item, "", action);
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        return meta;
    }

    /**
     * Tapping anywhere on the banner goes to the same tab 3 as the Discover row in render. Screens
     * 350dp wide or less get no artwork, only the text and chevron.
     */
    private void discover(LinearLayout card, JSONObject copy) {
        LinearLayout discover = ui.row();
        discover.setMinimumHeight(activity.dp(128));
        discover.setBackground(ui.ripple(ui.gradient(NativeTheme.alpha(theme.accent, 0.14), NativeTheme.alpha(theme.roomInk, 0.42), 18, LINE), 18));
        ui.padding(discover, 20, 16, 20, 16);
        LinearLayout text = ui.column();
        discover.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView kicker = ui.text("WUVEN · DISCOVER", 11, GOLD, false);
        kicker.setLetterSpacing(0.18f);
        ui.add(text, kicker, 0, 7);
        ui.add(text, ui.text(copy(copy, "account.promoTitle", t("发现新的相遇", "發現新的相遇", "Find your next encounter")), 21, INK, true), 0, 7);
        ui.add(text, ui.text(copy(copy, "account.promoBody", t("讲座、共写与咨询，从这里继续。", "講座、共寫與諮詢，從這裡繼續。", "Talks, shared writing and consultations.")), 12, MUTED, false), 0, 0);
        // On wider screens show the festive reindeer, or otherwise a leaf badge.
        if (NativeChristmas.dressed(activity)
                && activity.getResources().getConfiguration().screenWidthDp > 350) {
            ImageView reindeer = NativeChristmas.picture(activity, R.drawable.xmas_reindeer,
                300, false, ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams deer = new LinearLayout.LayoutParams(activity.dp(84), activity.dp(84));
            deer.setMarginStart(activity.dp(6));
            discover.addView(reindeer, deer);
        } else if (activity.getResources().getConfiguration().screenWidthDp > 350) {
            FrameLayout badge = new FrameLayout(activity);
            badge.setBackground(ui.shape(0, NativeTheme.alpha(theme.accent, 0.25), 42));
            badge.setRotation(-12f);
            badge.addView(ui.icon("leaf", GOLD, 42), new FrameLayout.LayoutParams(-1, -1));
            badge.addView(ui.icon("sparkles", GOLD, 25), new FrameLayout.LayoutParams(activity.dp(25), activity.dp(25), Gravity.END | Gravity.TOP));
            LinearLayout.LayoutParams badgeBox = new LinearLayout.LayoutParams(activity.dp(67), activity.dp(70));
            badgeBox.setMarginStart(activity.dp(12));
            discover.addView(badge, badgeBox);
        }
        LinearLayout.LayoutParams chevronBox = new LinearLayout.LayoutParams(activity.dp(20), activity.dp(20));
        chevronBox.setMarginStart(activity.dp(12));
        discover.addView(ui.icon("chevron", INK, 20), chevronBox);
        ui.click(discover, "", () -> activity.select(3));
        // When dressed, baubles and a snow cap are drawn as a foreground layer over the banner,
        // above its content and ripple.
        if (NativeChristmas.dressed(activity)) discover.setForeground(new LayerDrawable(new Drawable[]{
            new NativeChristmas.Baubles(activity, new float[][]{{128, 9}, {146, 15}}),
            new NativeChristmas.SnowCap(activity, 18f, 22)}));
        ui.add(card, discover, 0, 0);
    }

    /**
     * Adds a heading and then an empty rounded container to the card and returns the container;
     * clipping to its outline keeps row ripples inside the rounded corners.
     */
    private LinearLayout group(LinearLayout card, String title, int topMargin) {
        TextView heading = ui.text(title, 12, MUTED, false);
        heading.setAccessibilityHeading(true);
        heading.setLetterSpacing(0.1f);
        ui.padding(heading, 3, 0, 3, 0);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        NativeChristmas.sprigBefore(heading, activity);
        ui.add(card, NativeMysticMarks.heading(activity, heading), topMargin, 9);
        LinearLayout group = ui.column();
        group.setBackground(ui.shape(FILL, LINE, 16));
        group.setClipToOutline(true);
        NativeChristmas.snowOn(group, activity, 16f, topMargin + 23);
        ui.add(card, group, 0, 0);
        return group;
    }

    /**
     * A divider goes in only between rows, so the first row of a group has none above it.
     */
    private TextView item(LinearLayout group, String icon, String title, String meta, Runnable action) {
        if (group.getChildCount() > 0) rule(group);
        return row(group, icon, title, meta, action);
    }

    private void rule(LinearLayout group) {
        View divider = new View(activity);
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.setBackgroundColor(LINE);
        // At least one pixel, so the divider stays visible even if dp(1) rounds down to 0.
        group.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, activity.dp(1))));
    }

    /**
     * The meta view is limited to 135dp and two lines with an end ellipsis so a long value cannot
     * push out the title; it is returned so callers can update it later.
     */
    private TextView row(LinearLayout group, String icon, String title, String meta, Runnable action) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(activity.dp(64));
        ui.padding(row, 17, 10, 17, 10);
        row.setBackground(ui.ripple(null, 0));
        row.addView(ui.icon(icon, GOLD, 21), new LinearLayout.LayoutParams(activity.dp(21), activity.dp(24)));
        LinearLayout.LayoutParams titleBox = new LinearLayout.LayoutParams(0, -2, 1);
        titleBox.setMargins(activity.dp(13), 0, activity.dp(6), 0);
        row.addView(ui.text(title, 15, INK, false), titleBox);
        TextView metaView = ui.text(meta, 12, MUTED, false);
        metaView.setMaxWidth(activity.dp(135));
        metaView.setMaxLines(2);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        metaView.setGravity(Gravity.END);
        row.addView(metaView, new LinearLayout.LayoutParams(-2, -2));
        View arrow = ui.icon("chevron", GOLD, 17);
        arrow.setBackground(ui.shape(ICON_FILL, 0, 5));
        LinearLayout.LayoutParams arrowBox = new LinearLayout.LayoutParams(activity.dp(25), activity.dp(27));
        arrowBox.setMarginStart(activity.dp(13));
        row.addView(arrow, arrowBox);
        ui.click(row, "", action);
        ui.add(group, row, 0, 0);
        return metaView;
    }

    /**
     * The retry button calls load, which rebuilds the whole screen including the top bar, not only
     * this card.
     */
    private void failure(LinearLayout card) {
        card.removeAllViews();
        ui.add(card, ui.button(t("重新读取", "重新讀取", "Try again"), false, 11, this::load), 12, 0);
    }

    /**
     * Returns the localized server value for key when the copy object exists and the value is not
     * empty; a null object or an empty value gives the fallback.
     */
    private String copy(JSONObject copy, String key, String fallback) {
        if (copy != null) {
            String value = member.localized(copy, key);
            if (!value.isEmpty()) return value;
        }
        return fallback;
    }

    /**
     * Prefers displayName, then name, both trimmed; a name containing @ is never shown and gives
     * the fallback, as does a blank one.
     */
    private String memberName(JSONObject source, String fallback) {
        String name = source.optString("displayName").trim();
        if (name.isEmpty()) name = source.optString("name").trim();
        return name.isEmpty() || name.indexOf('@') >= 0 ? fallback : name;
    }

    /**
     * Picks one of the three strings (simplified, traditional, English) through the activity.
     */
    private String t(String hans, String hant, String english) {
        return activity.t(hans, hant, english);
    }
}
