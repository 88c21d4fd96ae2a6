/*
 * Builds the settings screen and its sub-pages: appearance rooms, companion pets, language,
 * weather city, sounds and haptics, about, and sign-out, each inside a detail page supplied by the
 * activity. open() stores the page container, draws it with render(), then calls refresh(), whose
 * asynchronous answers from /api/me and /api/site-presentation may redraw it. render() reads the
 * static caches knownSession, knownOwner, knownSignedOut and companionAllowed. These are shared by
 * every instance and reset by signedOut() and forgetAccount(). Sub-pages that change a preference
 * rebuild the stack through reopen(). Sign-out first fetches a logout token from the session
 * endpoint and then sends it with the delete request.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;
import vip.wuven.android.R;

final class NativeSettings {
    /**
     * Shared by three requests: the probe GET and the DELETE in signOut, and the bodiless DELETE
     * in forgetAccount.
     */
    private static final String SESSION_PATH = "/api/member-auth/session";
    /**
     * Name of the private SharedPreferences file whose "city" and "city-name" keys are read by the
     * city summary and the city page.
     */
    private static final String WEATHER = "wuven-home-weather";
    private final NativeActivity a;
    private final NativeMember member;
    /**
     * Set only when open()'s detail callback runs; render() returns early while it is null, so
     * async callbacks that arrive before any page exists change nothing.
     */
    private LinearLayout page;
    /**
     * True while a sign-out request chain is running. It blocks re-entry and stops Cancel from
     * closing the page. It is cleared on failure or in signedOut().
     */
    private boolean signingOut;
    /**
     * The session string for which knownOwner and knownSignedOut were last confirmed by /api/me.
     * Those two values apply only while the current session string still equals this one. Being
     * static, all three survive reopen() and afterSignIn(), which create new instances.
     */
    private static String knownSession = "";
    private static String knownOwner = "";
    /**
     * True when /api/me answered with a null user for knownSession; signedIn() then treats that
     * exact session string as signed out.
     */
    private static boolean knownSignedOut;
    /**
     * Starts true so the display row shows until the site presentation says otherwise; static, so
     * the last answer carries over to new instances.
     */
    private static boolean companionAllowed = true;
    private final NativeAuth auth;

    /**
     * Each instance gets its own NativeAuth. Instances are cheap and rebuilt often, while login
     * knowledge lives in the static fields.
     */
    NativeSettings(NativeActivity activity, NativeMember member) {
        a = activity;
        this.member = member;
        auth = new NativeAuth(activity);
    }

    void open() {
        a.detail(t("设置", "設定", "Settings"), page -> {
            this.page = page;
            // Draws immediately from the cached state; refresh() then redraws only if the server
            // answers differ from that cache.
            render();
            refresh();
            // 城市定位到期时刷新一次，刷新完回来重画城市摘要
            NativeCityLocation.refreshIfDue(a, () -> {
                // The birth profile is notified before render() so the refreshed city summary is
                // what gets drawn.
                a.birthProfileChanged();
                render();
            });
        });
    }

    /**
     * Handed to the login flow so that, once signed in, a fresh settings page is opened and its
     * rows reflect the new session.
     */
    private void afterSignIn() {
        new NativeSettings(a, member).open();
    }

    /**
     * An empty string means no session. The value is only compared as a string against
     * knownSession.
     */
    private String session() {
        return NativeSession.get(a).snapshot().member;
    }

    private boolean signedIn() {
        String session = session();
        // Example: session "abc" with knownSession "abc" and knownSignedOut true gives false. If
        // the session then becomes "xyz", the stale verdict no longer matches, and the user counts
        // as signed in until refresh() confirms otherwise.
        return !session.isEmpty() && (!knownSignedOut || !session.equals(knownSession));
    }

    private String owner() {
        // Returns the owner only when it was cached for the current session; otherwise empty,
        // which callers treat as not yet known.
        return session().equals(knownSession) ? knownOwner : "";
    }

    private boolean isMember() {
        String owner = owner();
        // An unknown owner counts as a member, so member-only rows appear before /api/me answers.
        // A known owner must carry the "member:" prefix.
        return owner.isEmpty() || owner.startsWith("member:");
    }

    private void refresh() {
        // Captured before the request so that a late answer for a session that has since changed
        // is dropped by the check below.
        String session = session();
        a.get("/api/me", json -> {
            // Requires status 200 and a "user" key. The key may hold JSON null, in which case
            // optJSONObject yields null and the session is recorded as signed out.
            if (json.optInt("_httpStatus") != 200 || !json.has("user")
                    || !session.equals(session())) return;
            JSONObject user = json.optJSONObject("user");
            String owner = user == null ? "" : user.optString("userId");
            // Redraws only when a cached value actually changed, so repeat visits with the same
            // account do not rebuild the views.
            boolean changed = !session.equals(knownSession) || !owner.equals(knownOwner)
                    || knownSignedOut != (user == null);
            knownSession = session;
            knownOwner = owner;
            knownSignedOut = user == null;
            if (changed) render();
        }, e -> {});
        // The companion display row is allowed only when companionEnabled (default true) is on and
        // maintenanceEnabled (default false) is off. A response without a features object leaves
        // the flag as it was.
        a.get("/api/site-presentation", json -> {
            JSONObject config = json.optJSONObject("config");
            JSONObject features = config == null ? null : config.optJSONObject("features");
            if (features == null) return;
            boolean allowed = features.optBoolean("companionEnabled", true)
                    && !features.optBoolean("maintenanceEnabled", false);
            if (allowed != companionAllowed) {
                companionAllowed = allowed;
                render();
            }
        }, e -> {});
    }

    /**
     * Runs next with the owner id, taken from the cache when it is known for this session,
     * otherwise from a fresh /api/me call. On any failure next never runs and a toast is shown
     * instead.
     */
    private void withOwner(Consumer<String> next) {
        String known = owner();
        if (!known.isEmpty()) {
            next.accept(known);
            return;
        }
        String session = session();
        a.get("/api/me", json -> {
            JSONObject user = json.optJSONObject("user");
            if (json.optInt("_httpStatus") != 200 || !json.has("user")) {
                toast(t("暂时无法加载，请稍后重试。",
                        "暫時無法載入，請稍後重試。",
                        "Couldn't load this just now. Try again."));
                return;
            }
            // Records the answer in the shared cache just as refresh() does, keyed by the session
            // captured before the request.
            knownSession = session;
            knownOwner = user == null ? "" : user.optString("userId");
            knownSignedOut = user == null;
            // No user means the session is no longer valid. The redraw hides the account rows, and
            // the login flow reopens settings afterwards through afterSignIn.
            if (user == null) {
                render();
                member.openLoginAfter(this::afterSignIn);
                return;
            }
            next.accept(knownOwner);
        }, e -> toast(t("暂时无法加载，请稍后重试。",
                "暫時無法載入，請稍後重試。",
                "Couldn't load this just now. Try again.")));
    }

    /**
     * Rebuilds every view from scratch. A new kit is made each time so colours follow the theme
     * that is current at this moment.
     */
    private void render() {
        if (page == null) return;
        page.removeAllViews();
        NativeSettingsKit kit = new NativeSettingsKit(a);
        String open = t("管理", "管理", "Manage");
        boolean signedIn = signedIn();
        // Member-only rows need both a signed-in session and an owner that is either unknown or
        // carries the member prefix.
        boolean member = signedIn && isMember();

        // 标题与黄历行，下面分组列出各项设置
        kit.add(page, kit.serif(t("设置", "設定", "Settings"), 24), 6, 14);
        kit.add(page, NativeMysticMarks.almanacLine(a, Gravity.START), -10, 14);
        if (signedIn) {
            LinearLayout profile = kit.group(page);
            if (member) {
                kit.row(profile, t("编辑主页", "編輯主頁", "Edit profile"), open,
                        false, () -> withOwner(owner ->
                                new NativeProfileEditor(a, owner, "", NativeMemberHub::reloadShown).open()));
            }
            kit.row(profile, t("生辰资料", "生辰資料", "Birth details"), open, false,
                    () -> withOwner(owner -> new NativeBirthProfile(a, owner).open()));
            if (member) {
                kit.row(profile, t("账户与安全", "帳戶與安全", "Account & security"),
                        t("登录与设备", "登入與裝置", "Sign-in & devices"), false, this::openSecurity);
                kit.row(profile, t("登录与通知", "登入與通知", "Sign-in & notifications"),
                        open, false, a::openDeviceSettings);
            }
        }
        LinearLayout personal = kit.group(page);
        kit.row(personal, t("主题", "主題", "Theme"), a.theme().title(a), false, this::openTheme);
        kit.row(personal, t("语言", "語言", "Language"), languageName(), false, this::openLanguage);
        kit.row(personal, t("我的城市", "我的城市", "My city"), citySummary(), false, this::openCity);
        kit.row(personal, t("声音与震动", "聲音與震動", "Sounds & haptics"), feelSummary(), false, this::openFeel);
        kit.row(personal, t("宠物", "寵物", "Companion"), petName(NativeTheme.petChoice(a)), false, this::openPets);
        if (companionAllowed) {
            kit.row(personal, t("显示与动作", "顯示與動作", "Display & movement"),
                    NativeTheme.petHidden(a)
                            ? t("已隐藏", "已隱藏", "Hidden")
                            : t("已显示", "已顯示", "Visible"), false, this::openDisplay);
        }
        LinearLayout app = kit.group(page);
        kit.row(app, t("应用设置", "應用設定", "App settings"),
                t("本机", "本機", "This device"), false, this::openAppSettings);
        kit.row(app, t("关于梧问", "關於梧問", "About Wuven"), "", false, this::openAbout);
        // The sign-out row sits in its own group at the very end and exists only while signed in.
        if (signedIn) kit.row(kit.group(page), t("退出登录", "登出", "Sign out"), "", true, this::openSignOut);
    }

    void openSecurity() {
        new NativeAccountSecurity(a, member, auth).open();
    }

    // ────────── 主题：房间列表、节日书房与宠物 ──────────
    void openTheme() {
        a.detail(t("季节主题", "季節主題", "Appearance"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);
            kit.eyebrow(page, "WUVEN / THE ROOMS");
            kit.add(page, kit.serif(t("此刻，想在哪里坐坐？", "此刻，想在哪裡坐坐？", "A room for this moment"), 24), 0, 6);
            TextView intro = kit.text(t("三间房、一片纯色，还有梧问小达人。挑一处喜欢的风景，慢慢聊。",
                    "三間房、一片純色，還有梧問小達人。挑一處喜歡的風景，慢慢聊。",
                    "Three rooms, one plain colour and the Little Guide. Make yourself at home."), 13, kit.th.muted);
            intro.setLineSpacing(a.dp(5), 1);
            kit.add(page, intro, 0, 14);

            // The active theme's name decides which card gets the accent border, the check mark
            // and the "Selected" description.
            String current = a.theme().name;
            // Fixed display order of the five rooms; each name is resolved to its theme for the
            // title and description.
            String[] order = {"pri", "landy", "heidi", "plain", "xiaodaren"};
            for (String name : order) {
                NativeTheme th = NativeTheme.named(name);
                LinearLayout card = a.column();
                card.setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14));
                // The current room gets a border in the accent colour at 60% alpha; the others get
                // the hairline colour.
                card.setBackground(kit.ripple(kit.shape(kit.th.glassFill(),
                        name.equals(current) ? NativeTheme.alpha(kit.th.accent, .6) : kit.th.hairline(), 18), 18));
                String scene = scene(name);
                // A null scene ("plain") means the card has no image, only a title and a
                // description.
                if (scene != null) {
                    ImageView image = new ImageView(a);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackground(kit.shape(NativeTheme.alpha(kit.th.ink, .06), 0, 12));
                    image.setClipToOutline(true);
                    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // Full width (-1) and a fixed height of 115dp, with CENTER_CROP filling the
                    // box.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, a.dp(115));
                    params.bottomMargin = a.dp(8);
                    card.addView(image, params);
                    // 季节房间开启时，梧问小房的缩略图换成节日版本
                    if ("xiaodaren".equals(name) && a.season().room) {
                        NativeChristmas.showRoom(a, image, true, () -> a.loadImage(image, scene, 1100));
                    } else a.loadImage(image, scene, 1100);
                }
                LinearLayout head = new LinearLayout(a);
                head.setGravity(Gravity.CENTER_VERTICAL);
                // Weight 1 makes the title take the remaining width, pushing the check mark to the
                // end.
                head.addView(kit.strong(th.title(a), 16, kit.th.ink), new LinearLayout.LayoutParams(0, -2, 1));
                if (name.equals(current)) head.addView(kit.text("✓", 17, kit.th.accent));
                card.addView(head);
                TextView desc = kit.text(th.description(a), 12, kit.th.muted);
                desc.setLineSpacing(a.dp(4), 1);
                desc.setPadding(0, a.dp(6), 0, 0);
                card.addView(desc);
                card.setSelected(name.equals(current));
                card.setContentDescription(th.title(a) + (name.equals(current) ? a.t("，", "，", ", ") + t("已选", "已選", "Selected") : ""));
                kit.clickable(card, () -> {
                    NativeSettingsKit.tick(card);
                    // Tapping the current room only ticks. Another room is applied, then
                    // reopen("theme") rebuilds the settings stack so every page repaints under the
                    // new theme.
                    if (!name.equals(a.theme().name)) {
                        a.applyTheme(name);
                        reopen("theme");
                    }
                });
                kit.add(page, card, 0, 12);
            }
            // 节日期间，在房间列表下面提供圣诞书房的开关
            if (a.season().festiveRoom) {
                LinearLayout group = kit.group(page);
                ImageView reindeer = NativeChristmas.picture(a, R.drawable.xmas_reindeer,
                        480, false, ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams reindeerParams = new LinearLayout.LayoutParams(-1, a.dp(112));
                reindeerParams.topMargin = a.dp(10);
                group.addView(reindeer, reindeerParams);
                kit.toggle(group,
                        t("圣诞雪夜书房", "聖誕雪夜書房", "Snowy Christmas library"),
                        t("烛火、松枝与窗外的雪。关掉后换回原来的房间。",
                                "燭火、松枝與窗外的雪。關掉後換回原來的房間。",
                                "Candlelight, pine and snow at the window. Turn off for the usual room."),
                        a.season().room, true, on -> {
                            // The wish is stored first; re-applying the same theme name then picks
                            // it up, and reopen shows the updated list.
                            NativeChristmas.wantRoom(a, on);
                            a.applyTheme(a.theme().name);
                            reopen("theme");
                        });
            }
            // Passing "theme" makes a pet change return to this page rather than to the pets page.
            companions(page, "theme");
            kit.primary(page, t("带着这个季节，继续", "帶著這個季節，繼續", "Keep exploring"), a::back);
        });
    }

    // 房间场景：梧问小房用 app 内资源，纯色没有图；其余优先用内置资源，否则取服务器背景。
    private String scene(String name) {
        switch (name) {
            case "xiaodaren":
                return "asset:room-hall.webp";
            case "plain":
                return null;
            default: {
                String configured = NativeTheme.named(name).scene;
                // substring(6) drops the "asset:" prefix. The bundled file is used only if it
                // exists at the root of the assets; otherwise the server path below is used.
                if (configured != null && configured.startsWith("asset:") && hasAsset(configured.substring(6)))
                    return configured;
                // Any name other than "pri" or "landy" that reaches this point gets the third
                // server path.
                return "pri".equals(name)
                        ? "/room-scenes/pri-panoramic-study-mobile-night-v5.webp"
                        : "landy".equals(name)
                        ? "/room-scenes/landy-fireplace-winter-mobile-night-v8.webp"
                        : "/room-scenes/heidi-autumn-hearth-mobile-night-v9.webp";
            }
        }
    }

    /**
     * Lists only the top-level asset directory, on every call. An IOException counts as not found,
     * so the caller falls back to the server image.
     */
    private boolean hasAsset(String name) {
        try {
            String[] assets = a.getAssets().list("");
            return assets != null && Arrays.asList(assets).contains(name);
        } catch (IOException e) { return false; }
    }

    void openPets() {
        a.detail(t("宠物", "寵物", "Companion"), page -> companions(page, "pets"));
    }

    // ────────── 宠物：每行三格，默认「跟随房间」──────────
    private void companions(LinearLayout page, String section) {
        NativeSettingsKit kit = new NativeSettingsKit(a);
        kit.add(page, kit.text(t("陪伴宠物", "陪伴寵物", "Companion"), 14, kit.th.muted), 8, 10);
        String choice = NativeTheme.petChoice(a);
        // "auto" first, so the follow-the-room option is always the first card.
        String[] companions = {"auto", "landy", "heidi", "pri", "eastern", "western"};
        LinearLayout row = null;
        for (int index = 0; index < companions.length; index++) {
            String name = companions[index];
            // Three cards per row: index 4 gives column 1 of the second row, and a new row starts
            // whenever the column is 0.
            int column = index % 3;
            if (column == 0) {
                row = new LinearLayout(a);
                kit.add(page, row, 0, 10);
            }
            boolean selected = name.equals(choice);
            LinearLayout card = a.column();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setMinimumHeight(a.dp(94));
            card.setPadding(a.dp(5), a.dp(10), a.dp(5), a.dp(8));
            card.setBackground(kit.ripple(kit.shape(
                    NativeTheme.alpha(kit.th.accent, selected ? .15 : .04),
                    selected ? kit.th.accent : kit.th.hairline(), 12), 12));
            card.addView(portrait(name, kit), new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
            TextView label = kit.text(petName(name), 12, kit.th.ink);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, a.dp(8), 0, 0);
            card.addView(label, new LinearLayout.LayoutParams(-1, -2));
            card.setSelected(selected);
            card.setContentDescription(petName(name) + (selected
                    ? a.t("，", "，", ", ") + t("已选", "已選", "Selected") : ""));
            kit.clickable(card, () -> {
                NativeSettingsKit.tick(card);
                // Re-picking the current pet only ticks; nothing is stored or reopened.
                if (name.equals(NativeTheme.petChoice(a))) return;
                NativeTheme.choosePet(a, name);
                a.applyTheme(a.theme().name);   // 重新应用主题，让宠物立刻换上
                reopen(section);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Only inner sides get 5dp: column 0 has a right margin, column 1 has both, column 2
            // has a left margin. This leaves 10dp gaps and flush outer edges.
            params.setMargins(column == 0 ? 0 : a.dp(5), 0, column == 2 ? 0 : a.dp(5), 0);
            row.addView(card, params);
        }
    }

    /** 宠物头像：自动显示半月图形，其余加载各自的 webp。 */
    private View portrait(String name, NativeSettingsKit kit) {
        // "auto" has no picture; a custom view draws a half-filled circle in the ink colour
        // instead.
        if (name.equals("auto")) {
            int color = kit.th.ink;
            View lunar = new View(a) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                private final RectF oval = new RectF();
                @Override protected void onDraw(Canvas canvas) {
                    // The circle takes 58% of the smaller side and is centred in the view.
                    float size = Math.min(getWidth(), getHeight()) * 0.58f;
                    float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
                    oval.set(left, top, left + size, top + size);
                    paint.setColor(color); paint.setStyle(Paint.Style.FILL);
                    // Android angles run clockwise from 3 o'clock, so starting at 90° and sweeping
                    // 180° with the centre included fills the left half. The outline then closes
                    // the full circle.
                    canvas.drawArc(oval, 90, 180, true, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(a.dp(1) * 1.4f);
                    canvas.drawOval(oval, paint);
                }
            };
            lunar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return lunar;
        }
        ImageView image = new ImageView(a);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        String asset;
        // The default branch covers "western" and any unexpected name.
        switch (name) {
            case "landy": asset = "pet-toby.webp"; break;
            case "heidi": asset = "pet-duoduo.webp"; break;
            case "pri": asset = "pet-ruby.webp"; break;
            case "eastern": asset = "pet-dongwu.webp"; break;
            default: asset = "pet-xiwu.webp"; break;
        }
        // The asset reference goes through NativeChristmas.petPicture before being loaded at size
        // 240.
        a.loadImage(image, NativeChristmas.petPicture(a, "asset:" + asset), 240);
        return image;
    }

    /**
     * The default branch also covers "auto", so an unknown choice reads as following the room.
     */
    private String petName(String choice) {
        switch (choice) {
            case "landy": return "Toby";
            case "heidi": return t("朵朵", "朵朵", "Duoduo");
            case "pri": return t("瑞比", "瑞比", "Ruby");
            case "eastern": return t("东方梧梧", "東方梧梧", "Eastern Wuwu");
            case "western": return t("西方梧梧", "西方梧梧", "Western Wuwu");
            default: return t("跟随房间", "跟隨房間", "Match the room");
        }
    }

    void openDisplay() { new NativePetSettings(a).open(); }

    // ────────── 语言 ──────────
    void openLanguage() {
        a.detail(t("语言", "語言", "Language"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);
            LinearLayout group = kit.group(page);
            // While the app follows the device language, no explicit language row is checked, even
            // if it matches the locale.
            boolean deviceLanguage = a.usesDeviceLanguage();
            kit.choice(group, t("跟随系统", "跟隨系統", "Follow system"), "", deviceLanguage,
                    () -> chooseLanguage(null));
            String[] values = {"zh-CN", "zh-TW", "en"};
            String[] names = {"简体中文", "繁體中文", "English"};
            for (int index = 0; index < values.length; index++) {
                String value = values[index];
                kit.choice(group, names[index], "",
                        !deviceLanguage && value.equals(a.locale()),
                        () -> chooseLanguage(value));
            }
        });
    }

    /**
     * A null value means following the system language.
     */
    private void chooseLanguage(String value) {
        boolean currentlyDevice = a.usesDeviceLanguage();
        // A choice already in effect returns early, so nothing is reapplied or reopened.
        if ((value == null && currentlyDevice)
                || (value != null && !currentlyDevice && value.equals(a.locale())))
            return;
        a.chooseLanguage(value);
        reopen("language");
    }

    /**
     * Any locale other than zh-TW or en is shown as Simplified Chinese.
     */
    private String languageName() {
        if (a.usesDeviceLanguage()) return t("跟随系统", "跟隨系統", "Follow system");
        switch (a.locale()) {
            case "zh-TW": return "繁體中文";
            case "en": return "English";
            default: return "简体中文";
        }
    }

    /**
     * Opens a fresh root settings page and then the requested section on top of it, so Back lands
     * on settings. Any other section name leaves only the root.
     */
    private void reopen(String section) {
        NativeSettings target = new NativeSettings(a, member);
        target.open();
        switch (section) {
            case "theme": target.openTheme(); break;
            case "pets": target.openPets(); break;
            case "language": target.openLanguage(); break;
            case "display": target.openDisplay(); break;
            default: break;
        }
    }

    // ────────── 我的城市：天气用的城市或手机定位 ──────────
    private SharedPreferences weather() {
        return a.getSharedPreferences(WEATHER, Context.MODE_PRIVATE);
    }

    /**
     * Priority: a manually chosen city, then the phone position, then Automatic.
     */
    private String citySummary() {
        String city = NativeCityLocation.city(a);
        if (!city.isEmpty()) {
            String name = weather().getString("city-name", "");
            if (name.isEmpty()) {  // 只有 id 没有名字：现场取一次名字，这里先给省略号
                nameCity(city);
                return "…";
            }
            return name;
        }
        if (!NativeCityLocation.position(a).isEmpty()) {
            String tag = t("定位", "定位", "Location");
            String place = NativeCityLocation.positionName(a);
            // Example: a position named "Hangzhou" gives "Location · Hangzhou"; without a name it
            // gives "Location" alone.
            return place.isEmpty() ? tag : tag + " · " + place;
        }
        return t("自动", "自動", "Automatic");
    }

    private void nameCity(String id) {  // 一次静默查询只给名字，不动你的选择
        a.get("/api/weather/places?lang=" + a.locale() + "&id=" + Uri.encode(id), json -> {
            JSONArray found = json.optJSONArray("places");
            JSONObject place = found == null ? null : found.optJSONObject(0);
            // The answer is dropped when nothing was found or when the stored city changed while
            // the request was running.
            if (place == null || !id.equals(weather().getString("city", ""))) return;
            String name = place.optString("name").trim();
            if (!name.isEmpty()) {
                // Stores the name and redraws so the summary replaces the ellipsis. An empty name
                // stores nothing, so the next render asks again.
                weather().edit().putString("city-name", name).apply();
                render();
            }
        }, e -> {});
    }

    void openCity() {
        a.detail(t("我的城市", "我的城市", "My city"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);
            EditText search = kit.field(page, t("搜索城市", "搜尋城市", "Search for a city"), false);
            search.setContentDescription(t("搜索城市", "搜尋城市", "Search for a city"));
            LinearLayout list = kit.group(page);
            kit.note(page, t("只用于天气。", "只用於天氣。", "Used only for weather."));
            // One-element arrays let the lambdas below change this page's state.
            JSONArray[] found = {new JSONArray()};
            boolean[] searched = {false}, locating = {false};
            NativeCityLocation.Outcome[] verdict = {null};  // 定位受阻时挂在表头下，向用户交代
            // Held in an array so the draw routine can call itself from the location callbacks.
            Runnable[] draw = {null};
            // Clears and rebuilds the whole list from the stored city, the position and the local
            // flags.
            draw[0] = () -> {
                list.removeAllViews();
                String current = NativeCityLocation.city(a);
                String here = NativeCityLocation.position(a);
                // "自动"只在既没选城市也没开定位时选中
                kit.choice(list, t("自动", "自動", "Automatic"), "",
                        current.isEmpty() && here.isEmpty(), () -> pickCity("", ""));
                // 定位中显示进度，已定位显示地名
                kit.choice(list, t("使用手机定位", "使用手機定位", "Use this phone’s location"),
                        locating[0] ? t("正在定位…", "正在定位…", "Locating…")
                                : here.isEmpty() ? ""
                                : NativeCityLocation.positionName(a),
                        !here.isEmpty() && !locating[0], () -> {
                            if (locating[0]) return;  // 定位进行中不重复发起
                            search.clearFocus();  // 收起键盘
                            a.getSystemService(InputMethodManager.class)
                                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
                            verdict[0] = null;
                            locating[0] = true;
                            // choose() returns false when it could not start; the first callback
                            // gets the outcome, and the second only redraws the summary and the
                            // list.
                            if (!NativeCityLocation.choose(a, outcome -> {
                                locating[0] = false;
                                a.birthProfileChanged();
                                render();
                                // 定位成功且页面仍显示时直接返回
                                if (outcome == NativeCityLocation.Outcome.FOUND && list.isShown()) {
                                    a.back();
                                    return;
                                }
                                // A failed outcome is kept so that the next draw shows the
                                // explanation under the header.
                                if (outcome != NativeCityLocation.Outcome.FOUND) verdict[0] = outcome;
                                draw[0].run();
                            }, () -> {
                                render();
                                draw[0].run();
                            })) locating[0] = false;  // 没能发起定位：复位状态
                            // Redraws right away so the location row shows its progress text while
                            // the lookup runs.
                            if (locating[0]) draw[0].run();  // 显示"正在定位"
                        });
                if (verdict[0] != null) locationTrouble(list, kit, verdict[0]);
                // 已选城市不在搜索结果里时，先单独列出它，再列候选
                boolean manualShown = false;
                // Checks whether the stored city is among the search results, so it is not listed
                // twice.
                for (int index = 0; index < found[0].length(); index++) {
                    JSONObject candidate = found[0].optJSONObject(index);
                    if (candidate != null && current.equals(candidate.optString("id")))
                        manualShown = true;
                }
                if (!current.isEmpty() && !manualShown) {
                    String name = weather().getString("city-name", "");
                    // The stored city shows as checked; tapping it simply closes the page.
                    kit.choice(list, name.isEmpty() ? "…" : name, "", true, a::back);
                }
                for (int index = 0; index < found[0].length(); index++) {
                    JSONObject place = found[0].optJSONObject(index);
                    if (place == null) continue;
                    String id = place.optString("id").trim(), name = place.optString("name").trim();
                    // Results without an id or a name cannot be stored and are skipped.
                    if (id.isEmpty() || name.isEmpty()) continue;
                    kit.choice(list, name, place.optString("country").trim(),
                            id.equals(current), () -> pickCity(id, name));
                }
                // "No match" appears only after a real search came back empty, not before the
                // first search.
                if (searched[0] && found[0].length() == 0) {
                    kit.separator(list);
                    TextView empty = kit.text(t("没有找到", "沒有找到", "No match"), 14, kit.th.muted);
                    empty.setMinHeight(a.dp(52));
                    empty.setGravity(Gravity.CENTER_VERTICAL);
                    list.addView(empty);
                }
            };
            draw[0].run();
            // Main-thread handler used to debounce typing; each change cancels whatever it had
            // pending.
            Handler handler = new Handler(Looper.getMainLooper());
            int[] sequence = {0};  // 只渲染最新一次搜索：慢响应的旧结果落不了地
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int i, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
                @Override public void afterTextChanged(Editable text) {
                    // Each edit takes a new turn number; only a response carrying the latest turn
                    // may redraw.
                    int turn = ++sequence[0];
                    handler.removeCallbacksAndMessages(null);
                    String query = text.toString().trim();
                    // An empty query clears the results and the searched flag at once, without a
                    // request.
                    if (query.isEmpty()) { found[0] = new JSONArray(); searched[0] = false; draw[0].run(); return; }
                    // Waits 250ms after the last keystroke, then searches with at most 40
                    // characters of the query, URL-encoded.
                    handler.postDelayed(() -> a.get("/api/weather/places?lang=" + a.locale()
                                    + "&q=" + Uri.encode(query.length() > 40 ? query.substring(0, 40) : query),
                            json -> {
                                // Stale turns and responses that arrive after the page left the
                                // window are ignored.
                                if (turn != sequence[0] || !list.isAttachedToWindow()) return;
                                JSONArray results = json.optJSONArray("places");
                                // A response without a places array keeps the previous results.
                                if (results != null) { found[0] = results; searched[0] = true; draw[0].run(); }
                            }, e -> {}), 250);
                }
            });
        });
    }

    // 定位没有结果时的说明，放在表头下并由读屏播报；权限被拒时附上去设置的入口
    private void locationTrouble(LinearLayout list, NativeSettingsKit kit,
            NativeCityLocation.Outcome cause) {
        LinearLayout warning = new LinearLayout(a);
        warning.setGravity(Gravity.CENTER_VERTICAL);
        warning.setPadding(0, 0, 0, a.dp(12));
        boolean denied = cause == NativeCityLocation.Outcome.DENIED;
        TextView words = kit.text(denied
                ? t("定位权限未开启", "定位權限未開啟", "Location access is off")
                : t("暂时没能定位", "暫時沒能定位", "Could not find the location just now"), 13, kit.th.muted);
        // The polite live region makes a screen reader announce the message when it appears.
        words.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        warning.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        if (denied) {
            TextView settings = kit.strong(t("去设置", "前往設定", "Settings"), 13, kit.th.accent);
            // 44dp minimum height keeps the Settings link large enough to tap.
            settings.setMinHeight(a.dp(44));
            settings.setGravity(Gravity.CENTER);
            settings.setPadding(a.dp(10), 0, 0, 0);
            kit.clickable(settings, this::openAppSettings);
            warning.addView(settings);
        }
        list.addView(warning, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Empty id and name select Automatic. After storing, the birth profile is notified, the
     * summary is redrawn and the page closes.
     */
    private void pickCity(String id, String name) {
        NativeCityLocation.chooseCity(a, id, name);
        a.birthProfileChanged();
        render();
        a.back();
    }

    private String feelSummary() {  // 汇总震动与提示音两个开关的状态
        boolean haptics = NativeSettingsKit.hapticsOn(a), sounds = NativeFeel.soundsOn(a);
        // Both switches on needs no summary, so the row shows nothing.
        if (haptics && sounds) return "";
        if (haptics) return t("只震动", "只震動", "Haptics only");
        if (sounds) return t("只提示音", "只提示音", "Sounds only");
        return t("已关闭", "已關閉", "Off");
    }

    // ────────── 声音与震动 ──────────
    void openFeel() {
        a.detail(t("声音与震动", "聲音與震動", "Sounds & haptics"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);

            LinearLayout hapticsGroup = kit.group(page);
            kit.toggle(hapticsGroup, t("触感反馈", "觸感回饋", "Haptics"), "",
                    NativeSettingsKit.hapticsOn(a), true, on -> {
                        NativeSettingsKit.setHaptics(a, on);
                        if (on) NativeFeel.tap(hapticsGroup);
                        render();
                    });
            kit.toggle(hapticsGroup,
                    t("操作提示音", "操作提示音", "Interface sounds"),
                    t("翻牌、发送消息、完成付款时轻轻提示一下。手机静音时不出声，也不会打断正在听的音乐。",
                            "翻牌、傳送訊息、完成付款時輕輕提示一下。手機靜音時不出聲，也不會打斷正在聽的音樂。",
                            "A light touch when you turn a card, send a message or finish paying. Silent mode mutes the sounds, and they never stop your music."),
                    NativeFeel.soundsOn(a), true, on -> {
                        NativeFeel.setSounds(a, on);
                        // A success sound confirms that sounds are now on.
                        if (on) NativeFeel.ring(a, "ui-success");
                        render();
                    });

            // 六种推送提示音，点一下整行就是试听
            TextView heading = kit.strong(t("推送提示音", "推播提示音", "Notification sounds"), 13, kit.th.muted);
            heading.setPadding(a.dp(4), 0, 0, 0);
            heading.setAccessibilityHeading(true);
            kit.add(page, heading, 4, 8);
            LinearLayout group = kit.group(page);
            // The row order must match NativeFeel.PUSH_SOUNDS, which is read by the same index
            // below.
            final String[][] rows = {
                { t("新消息", "新訊息", "New message"),
                        t("达人或客服给你发来消息", "達人或客服給你發來訊息", "An expert or support has written to you") },
                { t("预约与订单", "預約與訂單", "Bookings and orders"),
                        t("报价、收款、安排、报告送达", "報價、收款、安排、報告送達", "Quotes, payments, scheduling, reports") },
                { t("咨询前提醒", "諮詢前提醒", "Before a session"),
                        t("咨询开始前 15 分钟", "諮詢開始前 15 分鐘", "15 minutes before it starts") },
                { t("平台通知", "平台通知", "From Wuven"),
                        t("平台单独发给你的消息", "平台單獨發給你的訊息", "A note written to you") },
                { t("活动消息", "活動訊息", "Events"),
                        t("新活动与上新", "新活動與上新", "New events and arrivals") },
                { t("每日提醒", "每日提醒", "Daily reminder"),
                        t("你设定的每日一问", "你設定的每日一問", "Your daily question") },
            };
            // One speaker per row. The shared handler resets whichever speaker was last lit.
            View[] waves = new View[rows.length];
            Handler rest = new Handler(Looper.getMainLooper());
            for (int index = 0; index < rows.length; index++) {
                String kind = NativeFeel.PUSH_SOUNDS[index];
                kit.separator(group);
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(a.dp(56));
                row.setPadding(0, a.dp(12), 0, a.dp(12));
                LinearLayout text = a.column();
                text.addView(kit.strong(rows[index][0], 15, kit.th.ink));
                TextView detail = kit.text(rows[index][1], 12, kit.th.muted);
                detail.setPadding(0, a.dp(3), 0, 0);
                text.addView(detail);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                View wave = speaker(kit);
                waves[index] = wave;
                LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(a.dp(24), a.dp(24));
                waveParams.setMarginStart(a.dp(8));
                row.addView(wave, waveParams);
                row.setContentDescription(rows[index][0] + a.t("，", "，", ", ") + rows[index][1]);
                row.setAccessibilityDelegate(new View.AccessibilityDelegate() {  // 给读屏补上"试听"的点击说明
                    @Override public void onInitializeAccessibilityNodeInfo(View host,
                            AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_CLICK, t("试听", "試聽", "Plays the sound")));
                    }
                });
                // Copy of the loop index for the click lambda, which needs an effectively final
                // value.
                final int slot = index;
                kit.clickable(row, () -> {
                    NativeFeel.preview(a, kind);
                    // Cancels any pending reset and clears every speaker, so only the tapped row
                    // lights up, for 1600ms.
                    rest.removeCallbacksAndMessages(null);
                    for (View w : waves) w.setActivated(false);
                    waves[slot].setActivated(true);
                    rest.postDelayed(() -> waves[slot].setActivated(false), 1600);
                });
                group.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            // 脚注：推送提示音在用时，前面补上一句说明
            String note = t("点一下试听，静音模式下听不到。要关掉推送的声音，到手机的「设置 → 通知 → 梧问」。",
                    "點一下試聽，靜音模式下聽不到。要關掉推播的聲音，到手機的「設定 → 通知 → 梧問」。",
                    "Tap to listen; silent mode mutes it. To turn notification sounds off, go to Settings → Notifications → Wuven on your phone.");
            // While push sounds are in use, a sentence explaining them is put before the
            // tap-to-listen note.
            if (NativeFeel.pushSoundsInUse(a))
                note = t("不同的通知用不同的声音，不看手机也知道是什么事。",
                        "不同的通知用不同的聲音，不看手機也知道是什麼事。",
                        "Each kind of notification has its own sound, so you can tell what it is without looking. ") + note;
            TextView footnote = kit.note(page, note);
            footnote.setTextSize(12);
            footnote.setPadding(a.dp(4), 0, a.dp(4), 0);
            kit.quiet(page, t("打开手机的通知设置", "打開手機的通知設定", "Open your phone’s notification settings"),
                    kit.th.accent, this::openNotificationSettings);
        });
    }

    /** 喇叭图标：试听时换成强调色并多画一道声波。 */
    private View speaker(NativeSettingsKit kit) {
        // Colours are captured when the view is created, so they follow the theme of that page.
        int idle = kit.th.muted, lit = kit.th.accent;
        View wave = new View(a) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path body = new Path();
            private final RectF arc = new RectF();
            @Override protected void onDraw(Canvas canvas) {
                // Scales the canvas so the drawing uses a 24-unit grid; the view is laid out as
                // 24dp square.
                float s = getWidth() / 24f;
                canvas.save();
                canvas.scale(s, s);
                paint.setColor(isActivated() ? lit : idle);
                paint.setStyle(Paint.Style.FILL);
                body.reset();
                // The speaker body is a closed polygon: a box on the left and a cone widening to
                // the right.
                body.moveTo(3, 9.5f);
                body.lineTo(6.5f, 9.5f);
                body.lineTo(11, 5.5f);
                body.lineTo(11, 18.5f);
                body.lineTo(6.5f, 14.5f);
                body.lineTo(3, 14.5f);
                body.close();
                canvas.drawPath(body, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.6f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Active speakers draw three arcs instead of two.
                int rings = isActivated() ? 3 : 2;
                for (int ring = 1; ring <= rings; ring++) {
                    // Radii of 5.6, 8.6 and 11.6 around (11, 12); each arc spans 84° centred on
                    // the right side.
                    float radius = 2.6f + ring * 3f;
                    arc.set(11 - radius, 12 - radius, 11 + radius, 12 + radius);
                    canvas.drawArc(arc, -42, 84, false, paint);
                }
                canvas.restore();
            }
            // Repaints when the state changes, since onDraw reads isActivated() for colour and arc
            // count.
            @Override public void setActivated(boolean activated) {
                super.setActivated(activated);
                invalidate();
            }
        };
        wave.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return wave;
    }

    private void openNotificationSettings() {  // 打开本应用的通知设置，打不开时退回应用详情
        try {
            // EXTRA_APP_PACKAGE tells the system which app's notification page to open.
            a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        } catch (ActivityNotFoundException e) { openAppSettings(); }
    }

    /** 打开系统设置里本应用的详情页。 */
    private void openAppSettings() {
        // On failure this shows a toast and does nothing else. The notification-settings fallback
        // and the location warning both land here.
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", a.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            toast(t("暂时无法打开系统设置。", "暫時無法打開系統設定。",
                    "System settings could not be opened."));
        }
    }

    // ────────── 关于梧问 ──────────
    void openAbout() {
        a.detail(t("关于梧问", "關於梧問", "About Wuven"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);
            LinearLayout panel = kit.box(page);
            TextView intro = kit.strong(t("梧问提供牌卡、书写等自我探索工具，也可以预约真人咨询。",
                    "梧問提供牌卡、書寫等自我探索工具，也可以預約真人諮詢。",
                    "Wuven offers card-based reflection, writing and other tools for self-exploration, as well as consultations with experts."), 15, kit.th.ink);
            intro.setLineSpacing(a.dp(4), 1);
            kit.add(panel, intro, 0, 10);
            TextView note = kit.text(t("内容仅供参考。医疗、心理诊疗和法律问题，请以相应专业人士的建议为准。",
                    "內容僅供參考。醫療、心理診療和法律問題，請以相應專業人士的建議為準。",
                    "This content is for personal reference. For medical, psychological or legal guidance, consult a qualified professional."), 13, kit.th.muted);
            note.setLineSpacing(a.dp(4), 1);
            kit.add(panel, note, 0, 10);
            LinearLayout versionRow = new LinearLayout(a);
            versionRow.addView(kit.text(t("版本", "版本", "Version"), 13, kit.th.muted), new LinearLayout.LayoutParams(0, -2, 1));
            versionRow.addView(kit.text(versionDisplay(), 13, kit.th.muted));
            panel.addView(versionRow);

            LinearLayout links = kit.group(page);
            kit.row(links, t("使用指南", "使用指南", "User guide"), "", false, () -> new NativeHelp(a, member).open());
            kit.row(links, t("联系客服", "聯絡客服", "Contact support"), "", false, member::openSupport);
            String privacyName = t("隐私说明", "隱私說明", "Privacy notice");
            // NativeLegal gets the support opener as a callback; privacy and terms differ only in
            // path and title.
            kit.row(links, privacyName, "", false, () -> new NativeLegal(a, member::openSupport).open("/privacy", privacyName));
            String termsName = t("使用条款", "使用條款", "Terms of Use");
            kit.row(links, termsName, "", false, () -> new NativeLegal(a, member::openSupport).open("/terms", termsName));
        });
    }

    // 版本号：versionName，构建号大于 1 时附在括号里
    private String versionDisplay() {
        try {
            PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // A missing or empty versionName falls back to the bridge's version string.
            String name = (info.versionName == null || info.versionName.isEmpty())
                    ? NativeDeviceBridge.version() : info.versionName;
            long code = info.getLongVersionCode();
            // Example: name "2.3" with code 41 gives "2.3 (41)"; with code 1 it gives just "2.3".
            return code > 1 ? name + " (" + code + ")" : name;
        } catch (PackageManager.NameNotFoundException e) { return NativeDeviceBridge.version(); }
    }

    // ────────── 登出：先取会话令牌，再凭它删除会话 ──────────
    void openSignOut() {
        a.detail(t("退出登录", "登出", "Sign out"), page -> {
            NativeSettingsKit kit = new NativeSettingsKit(a);
            LinearLayout group = kit.box(page);
            TextView subject = kit.text(t("退出后，重新登录即可回到自己的记录。",
                    "登出後，重新登入即可回到自己的紀錄。",
                    "Sign back in whenever you want to return to your reflections."), 14, kit.th.ink);
            subject.setLineSpacing(a.dp(5), 1);
            kit.add(group, subject, 0, 10);
            // [0] is the sign-out button and [1] is Cancel, so signOut() can relabel and disable
            // both.
            final TextView[] holder = new TextView[2];
            // Hidden until a failure. The live region then announces the reason.
            TextView warning = kit.text("", 13, kit.th.ink);
            warning.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            warning.setVisibility(View.GONE);
            String signOutTitle = t("退出登录", "登出", "Sign out");
            holder[0] = kit.primary(group, signOutTitle, () -> signOut(kit, holder, warning, signOutTitle));
            holder[1] = kit.quiet(group, t("取消", "取消", "Cancel"), kit.th.muted,
                    () -> { if (!signingOut) a.back(); });
            kit.add(group, warning, 4, 0);
        });
    }

    private void signOut(NativeSettingsKit kit, TextView[] buttons, TextView warning, String idle) {
        if (signingOut) return;   // 登出请求进行中不重入
        signingOut = true;
        warning.setVisibility(View.GONE);
        buttons[0].setText(t("正在退出…", "正在登出…", "Signing out…"));
        for (TextView button : buttons) kit.enable(button, false);
        // Restores the idle label and both buttons, then shows the server's reason or a general
        // message when it is blank.
        Consumer<String> failed = reason -> {
            signingOut = false;
            buttons[0].setText(idle);
            for (TextView button : buttons) kit.enable(button, true);
            warning.setText(reason == null || reason.trim().isEmpty()
                    ? t("暂时没能退出，请稍后再试。",
                    "暫時沒能登出，請稍後再試。",
                    "We couldn’t sign you out just now. Please try again.")
                    : reason.trim());
            warning.setVisibility(View.VISIBLE);
        };
        // First request: fetch the logoutSession token that the delete must echo back.
        a.get(SESSION_PATH, probe -> {
            String expected = probe.optString("logoutSession");
            if (probe.optInt("_httpStatus") != 200
                    || !expected.matches("none|[a-f0-9]{64}")) {
                failed.accept(null);
                return;
            }
            JSONObject body = new JSONObject();
            try {
                // put() declares a checked JSONException, handled like any other failure.
                body.put("expectedLogoutSession", expected);
            } catch (JSONException e) {
                failed.accept(null);
                return;
            }
            // Success needs status 200 and "authenticated" explicitly false. A missing field
            // defaults to true and counts as failure.
            a.delete(SESSION_PATH, body, json -> {
                if (json.optInt("_httpStatus") == 200
                        && !json.optBoolean("authenticated", true)) {
                    signedOut();
                } else {
                    // The server's error text, if any, becomes the warning shown under the
                    // buttons.
                    failed.accept(json.optString("error"));
                }
            }, e -> failed.accept(null));
        }, e -> failed.accept(null));
    }

    /**
     * Clears the in-progress flag, the biometric credential and the cached login state. It then
     * sends a staff-session delete whose result is ignored, and refreshes the profile.
     */
    private void signedOut() {
        signingOut = false;
        auth.clearBiometric();
        knownSession = "";
        knownOwner = "";
        knownSignedOut = false;
        a.delete("/api/staff-auth/session", new JSONObject(), json -> {}, e -> {});
        a.refreshProfile();
    }

    // 清掉本机的生物识别凭证和缓存的登录状态，再删除会话并刷新资料
    static void forgetAccount(NativeActivity activity, NativeAuth auth) {
        auth.clearBiometric();
        knownSession = "";
        knownOwner = "";
        knownSignedOut = false;
        // No body is sent. The profile is refreshed whether the delete succeeds or fails.
        activity.delete(SESSION_PATH, null, json -> activity.refreshProfile(),
                error -> activity.refreshProfile());
    }

    /**
     * Short toast on the activity; used for load and settings errors.
     */
    private void toast(String text) {
        Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arguments are always Simplified Chinese, Traditional Chinese, English; the activity picks
     * one.
     */
    private String t(String cn, String tw, String en) {
        return a.t(cn, tw, en);
    }
}
