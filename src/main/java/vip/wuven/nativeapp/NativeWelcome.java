/*
 * Runs a one-time welcome flow on the activity. After a short delay it shows an AI consent sheet
 * until a choice is recorded. It then shows a permissions sheet if any of notifications,
 * microphone or camera is still unasked. The consent choice goes into its own preferences file and
 * into a web cookie, and a decline also asks the server to turn AI memory off. Each permission's
 * state comes from the system grant, a stored asked flag and the rationale answer, and its rows
 * are rebuilt after every system answer.
 */
package vip.wuven.nativeapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;

/** First-use AI consent and permission prompts. */
final class NativeWelcome {
    /**
     * Preferences file for the shown flag and the per-item asked flags, kept apart from the
     * consent file that chooseAi writes.
     */
    private static final String PREFS = "wuven.native.welcome";
    private static final String SHOWN = "permissionWelcomeShown";
    /**
     * Prefix of the per-item flags, so the camera flag is stored as "asked-camera".
     */
    private static final String ASKED = "asked-";
    /**
     * Order of the rows in the permissions sheet, and the items that due() checks.
     */
    private static final String[] ITEMS = {"notifications", "microphone", "camera"};
    /**
     * Activity the flow last ran for, held weakly so a finished activity can still be collected; a
     * recreated activity is a different instance, compares unequal, and runs the flow again.
     */
    private static WeakReference<NativeActivity> started = new WeakReference<>(null);

    private final NativeActivity app;
    private final SharedPreferences prefs;

    private NativeWelcome(NativeActivity app) {
        this.app = app;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shortcuts and reminders are refreshed on every call; only the welcome flow is limited to
     * once per activity instance. The 400 ms post runs on the main looper and is dropped if the
     * activity is finishing or destroyed by then.
     */
    static void start(NativeActivity activity) {
        NativeShortcuts.publish(activity);
        NativeReminders.reschedule(activity);
        if (started.get() == activity) return;
        started = new WeakReference<>(activity);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new NativeWelcome(activity).next();
        }, 400);
    }

    /**
     * Consent always comes first and returns early; the consent sheet's close handler calls next()
     * again once a choice exists. due() is checked before scheduling and again after 700 ms,
     * because the permission state or another sheet may have changed in between.
     */
    private void next() {
        if (!NativeAiChatConsent.answered(app)) {
            consentSheet();
            return;
        }
        if (!due()) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!app.isFinishing() && !app.isDestroyed() && due()) permissionsSheet();
        }, 700);
    }

    private void decide(boolean allowed) {
        chooseAi(app, allowed);
    }

    /**
     * Static so other callers can record the choice. It writes "granted" or "declined" with
     * version 2 through apply(), which writes asynchronously, then updates the cookie, and only on
     * decline asks the server to forget.
     */
    static void chooseAi(NativeActivity app, boolean allowed) {
        app.getSharedPreferences("wuven.native.ai-consent", Context.MODE_PRIVATE)
            .edit()
            .putString("aiConsent", allowed
                ? "granted"
                : "declined")
            .putInt("aiConsentVersion",
                2)
            .apply();
        tellPages(allowed);
        if (!allowed) forgetMemory(app);
    }

    // Best-effort: turn off AI memory on the server for a signed-in member.
    private static void forgetMemory(NativeActivity app) {
        // No request is sent when the session snapshot has an empty member, so signed-out users
        // only get the local choice.
        if (NativeSession.get(app).snapshot().member.isEmpty()) return;
        JSONObject body = new JSONObject();
        // If the body cannot be built, the method gives up without sending anything.
        try { body.put("knowMe", false).put("remember", false); }
        catch (JSONException e) { return; }
        // Both callbacks are empty, so the result is neither awaited nor retried; the local
        // declined choice stands even if the request fails.
        app.put("/api/me/ai-memory", body, response -> { },
            error -> { });
    }

    // Mirror the choice in a cookie for web pages; failures are ignored.
    private static void tellPages(boolean allowed) {
        try {
            CookieManager cookies = CookieManager.getInstance();
            // Allowing sends Max-Age=0, which deletes the cookie; declining stores value 1 with a
            // long lifetime.
            String state = allowed
                ? "0; Max-Age=0"
                : "1; Max-Age=34560000";
            cookies.setCookie("https://site.example", "wuven_ai_off=" + state
                + "; Path=/; Secure; SameSite=Lax");
            cookies.flush();
        } catch (Throwable ignored) { }
    }

    /**
     * The same provider list in each language passed to t, spliced into all three versions of the
     * consent text.
     */
    private String providers() {
        return app.t("DeepSeek；DeepSeek 无法响应时由 MiniMax 或 Z.ai 接替", "DeepSeek；DeepSeek 無法回應時由 MiniMax 或 Z.ai 接替", "DeepSeek, with MiniMax or Z.ai as backup when DeepSeek cannot respond");
    }

    private void consentSheet() {
        NativeSheet sheet = new NativeSheet(app, false);
        String providers = providers();
        sheet.title(app.t("使用 AI 前，先问你一声", "使用 AI 前，先問你一聲", "Before you use AI"), 22);
        sheet.paragraph(app.t("梧问的 AI 对话、宠物聊天、今日牌解读、AI 搜索和客服助手，需要把内容交给第三方 AI 服务才能生成回复。\n\n发送什么：你输入的文字、你选的心情和话题，以及这次回复需要的相关资料（比如你保存的生日、抽到的牌、显示语言、当地时间和大致城市的天气），以及登录后的称呼、生肖和星座、今天在梧问做过的事、临近的咨询和之前聊过的要点。聊过的要点最多保留 90 天，关闭 AI 功能时一并删除。不发送你的邮箱、密码和付款信息。\n\n发给谁：" + providers + "。\n\n用途：只用于生成给你的回复。你的问答记录也可能由平台交给同样的 AI 服务，整理成个性化项目推荐，详情见隐私说明。\n\n不同意也可以继续使用工具、知识库和真人咨询，之后用到 AI 功能时可以重新选择。",
                "梧問的 AI 對話、寵物聊天、今日牌解讀、AI 搜尋和客服助手，需要把內容交給第三方 AI 服務才能生成回覆。\n\n傳送什麼：你輸入的文字、你選的心情和話題，以及這次回覆需要的相關資料（比如你儲存的生日、抽到的牌、顯示語言、當地時間和大致城市的天氣），以及登入後的稱呼、生肖和星座、今天在梧問做過的事、臨近的諮詢和之前聊過的要點。聊過的要點最多保留 90 天，關閉 AI 功能時一併刪除。不傳送你的電子郵件、密碼和付款資訊。\n\n傳給誰：" + providers + "。\n\n用途：只用於生成給你的回覆。你的問答記錄也可能由平台交給同樣的 AI 服務，整理成個人化方案推薦，詳情見隱私說明。\n\n不同意也可以繼續使用工具、知識庫和真人諮詢，之後用到 AI 功能時可以重新選擇。",
                "Wuven's AI conversations, companion chat, daily card reading, AI search and support assistant need to send content to a third-party AI service to generate replies.\n\nWhat is sent: what you type, the feelings and topics you choose, and the details that reply needs (such as your saved birthday, the cards drawn, your display language, your local time and the weather in your approximate city); once you are signed in, also your name, zodiac animal and sun sign, what you did on Wuven today, an upcoming consultation and points from earlier chats. Points from earlier chats are kept up to 90 days and deleted when you turn AI off. Your email address, password and payment details are not sent.\n\nWho receives it: " + providers + ".\n\nPurpose: only to generate replies for you. The platform may also give your question-and-answer records to the same AI services to prepare personalized project suggestions. See the privacy notice for details.\n\nIf you decline, you can still use the tools, the library and sessions with experts, and you can choose again the next time you use an AI feature."), 15, sheet.ui.th.ink, 18);
        TextView privacy = sheet.ui.text(app.t("查看隐私说明", "查看隱私說明", "Read the privacy notice"), 13, sheet.ui.th.accent);
        privacy.setMinHeight(app.dp(44));
        privacy.setGravity(Gravity.CENTER_VERTICAL);
        sheet.ui.clickable(privacy, () -> app.site("/privacy"));
        sheet.ui.add(sheet.content, privacy, 8, 10);
        // Both buttons record the choice before dismissing, so when onClosed runs it sees an
        // answer and moves on to permissions.
        sheet.ui.primary(sheet.content, app.t("同意并使用 AI", "同意並使用 AI", "Agree and use AI"), () -> { decide(true); sheet.dismiss(); });
        bordered(sheet, app.t("暂不使用，关闭 AI 功能", "暫不使用，關閉 AI 功能", "Not now, keep AI off"), () -> { decide(false); sheet.dismiss(); });
        // Closing the sheet without choosing leaves consent unanswered, and the flow stops until
        // the next start.
        sheet.onClosed(() -> { if (NativeAiChatConsent.answered(app)) next(); });
        sheet.show();
    }

    /**
     * Secondary button with a transparent fill and an ink outline at 0.28 alpha; a corner radius
     * of 23 on a minimum height of 46 gives fully rounded ends.
     */
    private void bordered(NativeSheet sheet, String label, Runnable action) {
        TextView button = sheet.ui.text(label, 15, sheet.ui.th.ink); button.setGravity(Gravity.CENTER); button.setMinHeight(app.dp(46)); button.setPadding(app.dp(18), app.dp(10), app.dp(18), app.dp(10));
        button.setBackground(sheet.ui.ripple(sheet.ui.shape(Color.TRANSPARENT, NativeTheme.alpha(sheet.ui.th.ink, 0.28), 23), 23));
        sheet.ui.clickable(button, action); sheet.ui.add(sheet.content, button, 8, 4);
    }

    /**
     * Returns true as soon as any item is UNASKED. If none is, it sets SHOWN so later starts skip
     * the per-item checks.
     */
    private boolean due() {
        if (prefs.getBoolean(SHOWN, false)) return false;
        for (String item : ITEMS) if (answer(item) == Answer.UNASKED) return true;
        // Quietly remember that there is no unanswered permission to ask.
        prefs.edit().putBoolean(SHOWN, true).apply();
        return false;
    }

    private enum Answer { UNASKED, ON, OFF }
    /**
     * Notifications use the bridge's state string: "granted" gives ON, "prompt" gives UNASKED,
     * anything else gives OFF. Other items are ON when granted, and OFF only when asked before and
     * the system no longer offers a rationale. For example, a camera denied once with rationale
     * still true stays UNASKED, so tapping its row asks again.
     */
    private Answer answer(String id) {
        if ("notifications".equals(id)) {
            String state = NativeDeviceBridge.pushPermission(app);
            return "granted".equals(state) ? Answer.ON : "prompt".equals(state) ? Answer.UNASKED : Answer.OFF;
        }
        String system = system(id);
        if (app.checkSelfPermission(system) == PackageManager.PERMISSION_GRANTED) return Answer.ON;
        return prefs.getBoolean(ASKED + id, false) && !app.shouldShowRequestPermissionRationale(system) ? Answer.OFF : Answer.UNASKED;
    }

    /**
     * Anything other than microphone or camera maps to POST_NOTIFICATIONS, and in this class only
     * "notifications" reaches that branch.
     */
    private static String system(String id) {
        switch (id) {
            case "microphone":
                return Manifest.permission.RECORD_AUDIO;
            case "camera":
                return Manifest.permission.CAMERA;
            default:
                return Manifest.permission.POST_NOTIFICATIONS;
        }
    }

    private void permissionsSheet() {
        // Bails out while another sheet is open without setting SHOWN, so a later start tries
        // again.
        if (NativeSheet.anyOpen()) return;
        NativeSheet sheet = new NativeSheet(app, false);
        sheet.title(app.t("常用权限", "常用權限", "Permissions"), 24);
        sheet.paragraph(app.t("点一项，系统会询问是否允许。每一项都可以选择不允许，之后也能在系统设置里更改。", "點一項，系統會詢問是否允許。每一項都可以選擇不允許，之後也能在系統設定裡更改。", "Tap an item and Android will ask whether to allow it. You can decline any of them and change them later in Settings."), 14, sheet.ui.th.muted, 8);
        LinearLayout list = app.column(); sheet.ui.add(sheet.content, list, 20, 18);
        // The one-element array lets the lambda refer to itself, so every row's tap handler can
        // rebuild the whole list.
        final Runnable[] build = new Runnable[1];
        build[0] = () -> { list.removeAllViews(); for (String item : ITEMS) row(sheet, list, item, build[0]); };
        build[0].run();
        // Only Continue sets SHOWN. Closing the sheet any other way leaves the flag unset, so the
        // sheet can return on a later start.
        sheet.ui.primary(sheet.content, app.t("继续", "繼續", "Continue"), () -> { prefs.edit().putBoolean(SHOWN, true).apply(); sheet.dismiss(); });
        sheet.show();
    }

    private void row(NativeSheet sheet, LinearLayout list, String id, Runnable rebuild) {
        NativeSettingsKit ui = sheet.ui; String glyph, title, detail;
        switch (id) {
            case "microphone":
                glyph = "mic"; title = app.t("麦克风", "麥克風", "Microphone"); detail = app.t("语音、视频咨询和语音消息", "語音、視訊諮詢和語音訊息", "Voice and video sessions, and voice messages"); break;
            case "camera":
                glyph = "camera"; title = app.t("相机", "相機", "Camera"); detail = app.t("视频咨询", "視訊諮詢", "Video sessions"); break;
            default:
                glyph = "bell"; title = app.t("通知", "通知", "Notifications"); detail = app.t("老师回复、咨询前提醒和来电", "老師回覆、諮詢前提醒和來電", "Replies, reminders before a consultation, and calls"); break;
        }
        Answer answer = answer(id);
        LinearLayout line = new LinearLayout(app); line.setGravity(Gravity.TOP); line.setMinimumHeight(app.dp(56)); line.setPadding(0, app.dp(9), 0, app.dp(9));
        line.addView(sheet.glyph(glyph, ui.th.accent, 19), new LinearLayout.LayoutParams(app.dp(24), app.dp(24)));
        LinearLayout text = app.column(); TextView titleView = ui.text(title, 16, ui.th.ink); titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); text.addView(titleView);
        TextView detailView = ui.text(detail, 13, ui.th.muted); detailView.setPadding(0, app.dp(3), 0, 0); text.addView(detailView);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); textParams.setMarginStart(app.dp(12)); textParams.setMarginEnd(app.dp(8));
        line.addView(text, textParams);
        String state; TextView status;
        if (answer == Answer.ON) { status = ui.text("✓", 15, ui.th.accent); state = app.t("已开启", "已開啟", "On"); }
        else if (answer == Answer.OFF) { status = ui.text(app.t("未开启", "未開啟", "Off"), 12, ui.th.muted); state = app.t("未开启", "未開啟", "Off"); }
        else { status = ui.text("›", 19, ui.th.muted); state = app.t("轻点后由系统询问", "輕點後由系統詢問", "Tap for the system's question"); }
        // The status glyph is hidden from accessibility services; the state wording is read
        // through the row's content description instead.
        status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        line.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        line.setContentDescription(title + app.t("，", "，", ", ") + detail + app.t("，", "，", ", ") + state);
        // UNASKED rows open the system prompt and OFF rows open settings. ON rows are only made
        // focusable so a screen reader can still reach and read them.
        if (answer == Answer.UNASKED) ui.clickable(line, () -> ask(id, rebuild));
        else if (answer == Answer.OFF) ui.clickable(line, () -> openSettings(id));
        else line.setFocusable(true);
        list.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void ask(String id, Runnable rebuild) {
        NativeDevices devices = NativeDevices.of(app);
        // Below API 33 notifications have no runtime permission to request, so the tap does
        // nothing; it also does nothing when no devices helper is available.
        if (devices == null || ("notifications".equals(id) && Build.VERSION.SDK_INT < 33)) return;
        // The asked flag is saved before the prompt so that answer() can later report a refusal
        // without a rationale as OFF. After the system's callback the rows are rebuilt, and a
        // notifications grant also triggers the device opt-in.
        String system = system(id); prefs.edit().putBoolean(ASKED + id, true).apply();
        // Rebuild the rows once the system has answered.
        devices.askSystem(system, () -> { rebuild.run(); if ("notifications".equals(id) && "granted".equals(NativeDeviceBridge.pushPermission(app))) devices.optInAfterPermission(); });
    }

    /**
     * For notifications it tries the app's notification settings first and returns; if no activity
     * handles that, it falls through to the app details page. Other items go straight to app
     * details, and a missing settings screen is ignored.
     */
    private void openSettings(String id) {
        try { if ("notifications".equals(id)) { app.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, app.getPackageName())); return; } } catch (ActivityNotFoundException ignored) { }
        try { app.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null))); } catch (ActivityNotFoundException ignored) { }
    }
}
