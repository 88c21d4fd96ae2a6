/*
 * Publishes the app's launcher shortcuts, each of which opens a web path inside this same
 * activity. It republishes only when the stored version and locale key differs from the current
 * one. publish builds five entries through shortcut, using bundled drawables for three icons and
 * bitmaps from drawn for the cards and timer icons. It trims the list to the platform limit and
 * saves the key in shared preferences only after the manager accepts the list.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import vip.wuven.android.R;

final class NativeShortcuts {
  private static final String PREFS = "wuven.native.shortcuts";
  /**
   * Part of the published key, so raising it makes the next publish call rebuild the shortcuts.
   */
  private static final int VERSION = 1;
  /**
   * Selector values that drawn uses to choose which icon to paint.
   */
  private static final int CARDS = 0;
  private static final int TIMER = 1;
  private NativeShortcuts() {}

  static void publish(NativeActivity activity) {
    try {
      ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
      if (manager == null) return;
      SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String key = VERSION + "|" + activity.locale();
      // The key always contains a "|", so the empty default never matches. If the launcher has
      // dropped the dynamic shortcuts, they are rebuilt even when the key matches.
      if (key.equals(prefs.getString("published", "")) && !manager.getDynamicShortcuts().isEmpty()) {
        return;
      }
      List<ShortcutInfo> shortcuts = new ArrayList<>();
      shortcuts.add(shortcut(activity, "daily", 0,
          activity.t("抽今日一张牌", "抽今日一張牌", "Draw today’s card"), "/?page=guide&path=today",
          drawn(activity, CARDS)));
      shortcuts.add(shortcut(activity, "ask", 1,
          activity.t("问梧梧", "問梧梧", "Ask Wuwu"), "/?page=guide&path=explore",
          Icon.createWithResource(activity, R.drawable.shortcut_ask)));
      shortcuts.add(shortcut(activity, "consultations", 2,
          activity.t("我的咨询", "我的諮詢", "My consultations"),
          "/?page=orders&section=consultations",
          Icon.createWithResource(activity, R.drawable.shortcut_today)));
      shortcuts.add(shortcut(activity, "focus", 3,
          activity.t("开始专注", "開始專注", "Start focus"), "/?page=toolkit&tab=focus",
          drawn(activity, TIMER)));
      shortcuts.add(shortcut(activity, "space", 4,
          activity.t("我的空间", "我的空間", "My space"), "/?page=orders",
          Icon.createWithResource(activity, R.drawable.shortcut_space)));
      // With a limit of 4, the first four entries (ranks 0 to 3) are kept and "space" is dropped.
      // A limit of zero or less publishes all five.
      int limit = manager.getMaxShortcutCountPerActivity();
      List<ShortcutInfo> published = limit > 0 && shortcuts.size() > limit
          ? new ArrayList<>(shortcuts.subList(0, limit)) : shortcuts;
      // Saving the key only on success means a rejected list is tried again on the next call.
      if (manager.setDynamicShortcuts(published)) {
        prefs.edit().putString("published", key).apply();
      }
    } catch (RuntimeException ignored) {
      // Publishing shortcuts is best-effort; failures are ignored.
    }
  }

  private static android.content.pm.ShortcutInfo shortcut(
      NativeActivity activity, String identifier, int rank, String label, String web, Icon icon) {
    // Setting the component makes the view intent explicit, so the link opens in this activity and
    // is not resolved to another app.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example" + web))
        .setComponent(activity.getComponentName());
    return new android.content.pm.ShortcutInfo.Builder(activity, identifier)
        .setActivity(activity.getComponentName())
        .setShortLabel(label)
        .setLongLabel(label)
        .setIcon(icon)
        .setIntent(intent)
        .setRank(rank)
        .build();
  }

  private static Icon drawn(Context context, int kind) {
    // The canvas is 108 dp square. At density 2.0, size is 216 px and scale is 2, so all drawing
    // coordinates below stay in 108-unit space.
    int size = Math.round(108 * context.getResources().getDisplayMetrics().density);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(context.getColor(R.color.wuven_background));
    float scale = size / 108f;
    canvas.scale(scale, scale);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xffccad73);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3.5f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    Path path = new Path();
    // For CARDS, a front card is drawn plus the rounded top-left outline of a card behind it. Any
    // other kind draws a stopwatch: a face, a top button and stem, a hand and a side tick.
    if (kind == CARDS) {
      canvas.drawRoundRect(new RectF(46, 42, 70, 75), 4, 4, paint);
      path.moveTo(46, 67); path.lineTo(42, 67); path.arcTo(new RectF(38, 59, 46, 67), 90, 90);
      path.lineTo(38, 37); path.arcTo(new RectF(38, 33, 46, 41), 180, 90);
      path.lineTo(58, 33); path.arcTo(new RectF(54, 33, 62, 41), 270, 90);
      path.lineTo(62, 42); canvas.drawPath(path, paint);
    } else {
      canvas.drawCircle(54, 59, 17, paint);
      path.moveTo(49, 35); path.lineTo(59, 35); path.moveTo(54, 35); path.lineTo(54, 42);
      path.moveTo(54, 59); path.lineTo(54, 49); path.moveTo(67, 43); path.lineTo(70, 40);
      canvas.drawPath(path, paint);
    }
    return Icon.createWithAdaptiveBitmap(bitmap);
  }
}
