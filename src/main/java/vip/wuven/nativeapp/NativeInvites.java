/*
 * Decides when to offer two optional prompts after home appears, turning on push notifications and
 * adding the home-screen widget, and builds the sheets for them. afterHome schedules each check on
 * the root view after a delay. Each check first needs a quiet window, then reads counters and
 * timestamps kept in private SharedPreferences. The push check also fetches the user record, lets
 * NativeDevices decide eligibility and checks everything again when the reply arrives. An offer is
 * counted before its sheet appears, so it counts even if the user ignores it.
 */
package vip.wuven.nativeapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;

/**
 * Optional invitations shown after home: turning on push notifications and adding the
 * home-screen widget (see {@link NativeXiwuWidget}). Each is offered only a limited number
 * of times, and "don't remind me" stops the widget invitation for good.
 */
final class NativeInvites {
  private NativeInvites() {}

  private static final String PREFS = "wuven.native.invites";
  /**
   * Both intervals are in milliseconds, to compare with System.currentTimeMillis().
   */
  private static final long FOURTEEN_DAYS = 14L * 24 * 60 * 60 * 1000;
  private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;
  /**
   * The widget invitation is offered at most this many times in total.
   */
  private static final int WIDGET_MOST = 6;

  /**
   * These flags are static, so they are shared by every activity in the process. While a check is
   * pending, further afterHome calls schedule nothing extra, and each flag is cleared just before
   * its check runs.
   */
  private static boolean pushWaiting;
  private static boolean widgetWaiting;
  /**
   * Runs the delayed checks. Home's first page can be replaced before its window is attached, and
   * a view that never attaches drops what was posted on it, which would leave a flag set for good.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Quiet windows: the activity is alive and focused, the root is shown and no sheet is open. */
  private static boolean quiet(NativeActivity a, View root) {
    return !a.isFinishing() && !a.isDestroyed() && root.isShown()
        && a.hasWindowFocus() && !NativeSheet.anyOpen();
  }

  /** Home is shown: re-evaluate both invitations a few seconds later. */
  static void afterHome(NativeActivity a, View root) {
    if (!pushWaiting) {
      pushWaiting = true;
      // Push is checked after five seconds and the widget after nine, so the two sheets rarely
      // collide; quiet() also refuses while another sheet is open.
      MAIN.postDelayed(() -> { pushWaiting = false; considerPush(a, root); }, 5000L);
    }
    if (!widgetWaiting) {
      widgetWaiting = true;
      MAIN.postDelayed(() -> { widgetWaiting = false; considerWidget(a, root); }, 9000L);
    }
  }

  /** Marks the push invitation as used up so it is not offered again. */
  static void stopPushInvite(Context c) {
    // Two is past both counts that pushDue accepts, so the push invitation is never offered again.
    prefs(c).edit().putInt("push-count", 2).apply();
  }

  private static boolean pushDue(Context c, long now) {
    SharedPreferences p = prefs(c);
    int n = p.getInt("push-count", 0);
    // A count of 0 offers at once. A count of 1 offers again only once fourteen days have passed:
    // last shown 15 days ago gives true, 10 days ago gives false. Any higher count gives false.
    if (n == 0) return true;
    long last = p.getLong("push-last", 0);
    // last > 0 keeps a missing timestamp from counting as long ago.
    return n == 1 && last > 0 && now - last >= FOURTEEN_DAYS;
  }

  private static void considerPush(NativeActivity a, View root) {
    // The local checks run before the network request, so most calls end without a request.
    if (!quiet(a, root) || !pushDue(a, System.currentTimeMillis())) return;
    if (!NativeDeviceBridge.pushConfigured(a)) return;
    String member = NativeSession.get(a).snapshot().member;
    NativeDevices devices = NativeDevices.of(a);
    if (member.isEmpty() || devices == null) return;
    // Whether this account may be invited is decided from the server's user record.
    a.get("/api/me", me -> {
      // Failed replies are dropped, and so are replies that arrive after the signed-in member has
      // changed.
      if (me.optInt("_httpStatus") != 200
          || !member.equals(NativeSession.get(a).snapshot().member)) return;
      JSONObject user = me.optJSONObject("user");
      String userId = user == null ? "" : user.optString("userId");
      // Quiet and due are checked again, because the activity, open sheets or counters may have
      // changed while the request was running.
      if (!devices.invitable(userId) || !quiet(a, root) || !pushDue(a, System.currentTimeMillis())) return;
      SharedPreferences p = prefs(a);
      // The offer is counted before the sheet shows, so a second offer can only follow fourteen
      // days later, whatever the user answers.
      p.edit().putInt("push-count", p.getInt("push-count", 0) + 1)
          .putLong("push-last", System.currentTimeMillis()).apply();
      pushSheet(a, devices, userId);
    }, error -> {});
  }

  private static void pushSheet(NativeActivity a, NativeDevices devices, String userId) {
    NativeSheet s = new NativeSheet(a, true);
    NativeSettingsKit ui = s.ui;
    s.content.addView(s.glyph("bell", ui.th.accent, 24), new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
    LinearLayout.LayoutParams title = (LinearLayout.LayoutParams)
        s.title(a.t("开启通知", "開啟通知", "Turn on notifications"), 22).getLayoutParams();
    title.topMargin = a.dp(12);
    s.paragraph(a.t("只在这些时候提醒你：", "只在這些時候提醒你：", "Only at these moments:"), 14, ui.th.muted, 6);
    String[][] rows = {
        {"bubble", a.t("达人或客服回复你时", "達人或客服回覆你時", "When an expert or support replies")},
        {"clock", a.t("咨询开始前 15 分钟，和有来电时",
            "諮詢開始前 15 分鐘，和有來電時", "15 minutes before a consultation, and when you are called")},
        {"calendar", a.t("预约进度有变化时", "預約進度有變化時", "When a booking moves forward")},
        {"cloud", a.t("早上的天气，和明显的变化", "早上的天氣，和明顯的變化", "The morning weather, and any marked change")}
    };
    LinearLayout list = a.column();
    ui.add(s.content, list, 16, 0);
    for (String[] row : rows) {
      LinearLayout line = new LinearLayout(a);
      line.setGravity(Gravity.CENTER_VERTICAL);
      line.setMinimumHeight(a.dp(34));
      line.addView(s.glyph(row[0], ui.th.accent, 15), new LinearLayout.LayoutParams(a.dp(20), a.dp(20)));
      TextView text = ui.text(row[1], 15, ui.th.ink);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      tp.setMarginStart(a.dp(10));
      line.addView(text, tp);
      list.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }
    s.paragraph(a.t("活动消息默认不发。随时可在「设置 › 登录与通知」里改。",
        "活動訊息預設不發。隨時可在「設定 › 登入與通知」裡改。",
        "No promotions unless you ask. Change it any time in Settings › Sign-in & notifications."), 12, ui.th.muted, 16);
    LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams)
        ui.primary(s.content, a.t("开启", "開啟", "Turn on"),
            () -> { s.dismiss(); devices.acceptInvite(userId); }).getLayoutParams();
    ap.topMargin = a.dp(18);
    ui.quiet(s.content, a.t("以后再说", "之後再說", "Not now"), ui.th.muted, s::dismiss).setTextSize(15);
    s.show();
  }

  private static boolean widgetDue(Context c, long now) {
    SharedPreferences p = prefs(c);
    String today = LocalDate.now().toString();
    // The first call stores today as the first day, so the widget is never offered on the day it
    // is first checked.
    if (!p.contains("widget-first-day")) p.edit().putString("widget-first-day", today).apply();
    String firstDay = p.getString("widget-first-day", today);
    // The dates are ISO strings in the device's default time zone. Example: count 5, first day
    // yesterday and last offer four days ago gives true; a count of 6 or more always gives false.
    if (p.getBoolean("widget-never", false) || p.getInt("widget-count", 0) >= WIDGET_MOST
        || today.equals(firstDay)) return false;
    long last = p.getLong("widget-last", 0);
    return last <= 0 || now - last >= THREE_DAYS;
  }

  private static void considerWidget(NativeActivity a, View root) {
    // If NativeWidgetGift.offered is true, the check stops there, so widgetDue and its first-day
    // write do not run.
    if (NativeWidgetGift.offered(a) || !quiet(a, root) || !widgetDue(a, System.currentTimeMillis())) return;
    AppWidgetManager manager = AppWidgetManager.getInstance(a);
    if (manager == null) return;
    // A widget that is already placed ends the invitation for good.
    if (NativeDeviceBridge.widgetsActive(a) || NativeXiwuWidget.placed(a)) {
      prefs(a).edit().putBoolean("widget-never", true).apply();
      return;
    }
    SharedPreferences p = prefs(a);
    // The offer is counted before the sheet shows, as it is for push.
    p.edit().putInt("widget-count", p.getInt("widget-count", 0) + 1)
        .putLong("widget-last", System.currentTimeMillis()).apply();
    widgetSheet(a, manager);
  }

  private static void widgetSheet(NativeActivity a, AppWidgetManager manager) {
    NativeSheet s = new NativeSheet(a, true);
    NativeSettingsKit ui = s.ui;
    s.content.addView(NativeXiwuWidget.preview(a), new LinearLayout.LayoutParams(-1, a.dp(150)));
    TextView title = s.title(a.t("把西梧放到桌面", "把西梧放到桌面", "Put Xiwu on your home screen"), 26);
    title.setGravity(Gravity.CENTER);
    ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = a.dp(20);
    TextView note = s.paragraph(a.t("今天宜什么、注意什么，天气和一句提醒，看一眼桌面就知道，不用打开梧问。",
        "今天宜什麼、注意什麼，天氣和一句提醒，看一眼桌面就知道，不用打開梧問。",
        "What today suits, what to go easy on, the weather and a word from Xiwu, at a glance, without opening Wuven."), 15, ui.th.muted, 8);
    note.setGravity(Gravity.CENTER);
    // The hint stays hidden until pinning turns out not to be possible.
    TextView hint = ui.text("", 13, ui.th.muted);
    hint.setVisibility(View.GONE);
    hint.setGravity(Gravity.CENTER);
    hint.setLineSpacing(a.dp(3), 1f);
    LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) ui.primary(s.content,
        a.t("添加到桌面", "新增至主畫面", "Add to home screen"), () -> {
          boolean asked = false;
          try {
            if (manager.isRequestPinAppWidgetSupported()) {
              // A true result only means the launcher accepted the pin request; the user may still
              // cancel there, yet widget-never is set either way.
              asked = manager.requestPinAppWidget(new ComponentName(a, NativeXiwuWidget.class), null, null);
            }
          } catch (IllegalStateException | SecurityException ignored) {
            // Falls through to the manual instructions.
          }
          if (asked) {
            prefs(a).edit().putBoolean("widget-never", true).apply();
            s.dismiss();
          } else {
            // An unsupported launcher, a false result or a caught exception all end here. The
            // sheet stays open and shows manual steps.
            hint.setText(a.t("长按桌面空白处，在小组件列表中选梧问。",
                "長按主畫面空白處，於小工具列表選梧問。",
                "Touch and hold an empty area on the home screen, then find Wuven in Widgets."));
            hint.setVisibility(View.VISIBLE);
          }
        }).getLayoutParams();
    place.topMargin = a.dp(22);
    ui.add(s.content, hint, 6, 4);
    ui.quiet(s.content, a.t("不再提醒", "不再提醒", "Don’t remind me"), ui.th.muted, () -> {
      // This stops the widget invitation for good; "Not now" has no equivalent here, since the
      // sheet has only these two buttons.
      prefs(a).edit().putBoolean("widget-never", true).apply();
      s.dismiss();
    });
    s.show();
  }

  /** Rounded, outlined background of the widget card. */
  static GradientDrawable widgetGround(NativeActivity a) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(0xFF0F1C1A);
    // Math.max keeps the stroke at least one pixel wide, whatever a.dp(1) returns.
    g.setStroke(Math.max(1, a.dp(1)), 0x26CCAD73);
    g.setCornerRadius(a.dp(22));
    return g;
  }

  static Typeface serif() {
    // The platform's generic serif family, at normal weight.
    return Typeface.create("serif", Typeface.NORMAL);
  }
}
