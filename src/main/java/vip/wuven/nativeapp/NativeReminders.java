/*
 * Runs a daily reflection reminder entirely on the device, and also forwards consult-countdown
 * alarms and system boot or clock-change broadcasts. enable and disable store the on flag and the
 * chosen time in private preferences, then call reschedule. reschedule keeps a single alarm for
 * the next occurrence, carrying its scheduled epoch as the "at" extra. When that alarm fires,
 * onReceive shows the notification only if reminders are still on and delivery is not too late,
 * then reschedules for the following day, which keeps the chain going.
 */
package vip.wuven.nativeapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import vip.wuven.android.R;

public final class NativeReminders extends BroadcastReceiver {
  static final String DAILY = "vip.wuven.nativeapp.DAILY";
  static final String CONSULT = "vip.wuven.nativeapp.CONSULT";
  static final String URL = "vip.wuven.android.url";
  /**
   * Path appended to the base URL in open, so the notification opens the app on this page.
   */
  static final String TODAY = "/?page=guide&path=today";

  private static final String PREFS = "wuven.native.reminder";
  private static final String CHANNEL = "daily";
  /**
   * Shared as the alarm request code, the notification id (with CHANNEL as tag) and the
   * content-intent request code, so cancel and replace calls always find the same items.
   */
  private static final int REQUEST = 7301;
  // Reminders delivered more than six hours after their scheduled time are skipped.
  private static final long LATE = 6 * 60 * 60 * 1000;

  /**
   * Each row holds one prompt in the order simplified Chinese, traditional Chinese, English,
   * matching the column indexes in prompt; rows cycle by day, so inserting a row changes the
   * prompt for every date.
   */
  private static final String[][] PROMPTS = {
    {"今天有哪件事，其实可以不急。", "今天有哪件事，其實可以不急。", "Which thing today could actually wait?"},
    {"今天哪一刻，你是真正放松的？", "今天哪一刻，你是真正放鬆的？", "When today did you actually feel at ease?"},
    {"有什么话，今天想对自己说清楚？", "有什麼話，今天想對自己說清楚？", "What would you like to say plainly to yourself today?"},
    {"今天最想先做完的一件小事是什么？", "今天最想先做完的一件小事是什麼？", "What is the one small thing you most want to finish today?"},
    {"最近反复想起的那件事，是事实还是猜测？", "最近反覆想起的那件事，是事實還是猜測？", "That thing you keep coming back to: fact or guess?"},
    {"今天可以对哪件事说不？", "今天可以對哪件事說不？", "What could you say no to today?"},
    {"此刻的心情，用一个词会是什么？", "此刻的心情，用一個詞會是什麼？", "What one word fits how you feel right now?"},
    {"今天有谁让你想多说一句谢谢？", "今天有誰讓你想多說一句謝謝？", "Is there someone you would like to thank today?"},
    {"有哪件事，你一直在等一个更好的时机？", "有哪件事，你一直在等一個更好的時機？", "What have you been holding back for a better moment?"},
    {"今天身体最想要的是什么？", "今天身體最想要的是什麼？", "What does your body want most today?"},
    {"如果今天只做好一件事，会是哪一件？", "如果今天只做好一件事，會是哪一件？", "If you did only one thing well today, which would it be?"},
    {"最近有什么，比你以为的更重要？", "最近有什麼，比你以為的更重要？", "What has lately mattered more than you expected?"},
    {"今天有哪个念头，值得写下来？", "今天有哪個念頭，值得寫下來？", "Which thought today is worth writing down?"},
    {"有什么担心，今天可以先放到一边？", "有什麼擔心，今天可以先放到一邊？", "Which worry could you set aside for today?"},
    {"今天想把时间留给谁，或留给什么？", "今天想把時間留給誰，或留給什麼？", "Who or what would you like to give your time to today?"},
    {"昨天的哪件事，今天可以换个角度看？", "昨天的哪件事，今天可以換個角度看？", "What from yesterday could you see differently today?"}
  };

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent == null ? null : intent.getAction();
    if (DAILY.equals(action)) {
      // A missing extra reads as 0, which the check below treats as invalid.
      long at = intent.getLongExtra("at", 0);
      // Example: scheduled at 09:00 and delivered at 14:00 is 5 hours late, so it shows; delivered
      // at 16:00 it is skipped.
      if (on(context) && at > 0 && System.currentTimeMillis() - at < LATE) show(context, at);
      // Runs even when nothing was shown, otherwise a skipped or late alarm would end the daily
      // chain.
      reschedule(context);
    } else if (CONSULT.equals(action)) {
      NativeConsultCountdown.wake(context, intent.getStringExtra("id"));
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
      || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
      || Intent.ACTION_TIME_CHANGED.equals(action)
      || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      // Alarms do not survive a reboot, and a clock or zone change moves the wall-clock target, so
      // the next alarm is worked out again.
      reschedule(context);
      NativeConsultCountdown.restore(context);
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean on(Context context) { return prefs(context).getBoolean("on", false); }
  static int hour(Context context) { return prefs(context).getInt("hour", 9); }
  static int minute(Context context) { return prefs(context).getInt("minute", 0); }

  static void enable(Context context, int hour, int minute) {
    // apply updates the in-memory values at once, so reschedule already reads the new time.
    prefs(context).edit().putBoolean("on", true).putInt("hour", hour).putInt("minute", minute).apply();
    reschedule(context);
  }

  static void disable(Context context) {
    prefs(context).edit().putBoolean("on", false).apply();
    reschedule(context);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Same tag and id as in show, so the reminder already on screen is removed.
    if (manager != null) manager.cancel(CHANNEL, REQUEST);
  }

  static void reschedule(Context context) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    // Extras are not part of PendingIntent matching, so this bare intent finds the alarm that was
    // scheduled with an "at" extra.
    Intent intent = new Intent(context, NativeReminders.class).setAction(DAILY);
    if (!on(context)) {
      PendingIntent old = PendingIntent.getBroadcast(context, REQUEST, intent,
          PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
      // FLAG_NO_CREATE returns null when no alarm exists, so turning off twice does nothing.
      if (old != null) { manager.cancel(old); old.cancel(); }
      return;
    }

    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime at = now.toLocalDate().atTime(hour(context), minute(context)).atZone(now.getZone());
    // Example: at 10:30 with a 09:00 setting, today's 09:00 is not after now, so tomorrow 09:00 is
    // used; a time exactly equal to now also moves to tomorrow.
    if (!at.isAfter(now)) at = now.toLocalDate().plusDays(1).atTime(hour(context), minute(context)).atZone(now.getZone());
    long epoch = at.toInstant().toEpochMilli();
    // FLAG_UPDATE_CURRENT swaps the "at" extra in the existing PendingIntent, and setting the same
    // PendingIntent replaces the earlier alarm, so only one is ever pending.
    PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST, intent.putExtra("at", epoch),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epoch, pending);
    } catch (RuntimeException failure) {
      // If the idle-allowed call throws, an ordinary wakeup alarm is used instead.
      manager.set(AlarmManager.RTC_WAKEUP, epoch, pending);
    }
  }

  private static void show(Context context, long epoch) {
    if (!allowed(context)) return;
    String language = language(context);
    // The date comes from the scheduled time, not from now, so a delivery just after midnight
    // still shows the prompt for the scheduled day.
    LocalDate date = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate();
    String prompt = prompt(date, language);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Creating a channel whose id already exists updates its name and description, so the labels
    // follow the current language.
    manager.createNotificationChannel(channel(language));
    Notification.Builder builder = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(0xFFC5A167)
        .setContentTitle(t(language, "梧问", "梧問", "Wuven"))
        .setContentText(prompt)
        .setStyle(new Notification.BigTextStyle().bigText(prompt))
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setContentIntent(open(context, TODAY, REQUEST, "wuven-daily://today"));
    try {
      // A denied post is ignored and the reminder is simply not shown.
      manager.notify(CHANNEL, REQUEST, builder.build());
    } catch (SecurityException ignored) {}
  }

  private static NotificationChannel channel(String language) {
    NotificationChannel channel = new NotificationChannel(CHANNEL, t(language, "每日提醒", "每日提醒", "Daily reminder"),
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(t(language, "提醒由这台设备发出，不经过服务器。",
        "提醒由這台裝置發出，不經過伺服器。", "Reminders come from this device, not from a server."));
    channel.setShowBadge(false);
    return channel;
  }

  static boolean allowed(Context context) {
    // From API 33 posting needs the runtime POST_NOTIFICATIONS grant.
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // A missing manager counts as allowed; show then returns on its own null check.
    return manager == null || manager.areNotificationsEnabled();
  }

  static PendingIntent open(Context context, String path, int request, String token) {
    // PendingIntent matching includes the data URI, so callers with different tokens get separate
    // intents even when they share a request code.
    Intent intent = new Intent().setClassName(context, "vip.wuven.android.MainActivity")
        .setAction("vip.wuven.android.NOTIFICATION")
        .setData(Uri.parse(token))
        .putExtra(URL, "https://app.example" + path)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, request, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static String language(Context context) {
    // Order of precedence is the appearance preference, then this saved preference, then the
    // device locale.
    String saved = context.getSharedPreferences("vip.wuven.nativeapp.NativeActivity", Context.MODE_PRIVATE)
        .getString("language", device(context.getResources().getConfiguration().getLocales().get(0)));
    return context.getSharedPreferences("wuven.native.appearance", Context.MODE_PRIVATE).getString("language", saved);
  }

  private static String device(Locale locale) {
    // Every non-Chinese locale falls back to English.
    if (!"zh".equals(locale.getLanguage())) return "en";
    // Example: a Hant script or a TW, HK or MO region gives "zh-TW"; a plain "zh" or "zh-CN"
    // locale gives "zh-CN".
    return "Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry())
        ? "zh-TW" : "zh-CN";
  }

  static String t(String language, String simplified, String traditional, String english) {
    // Any unknown language code falls through to the simplified text.
    return "en".equals(language) ? english : "zh-TW".equals(language) ? traditional : simplified;
  }

  static String prompt(LocalDate date, String language) {
    // floorMod keeps the index non-negative for dates before 1970; with 16 rows, epoch day 19000
    // gives 19000 mod 16 = 8.
    int day = (int) Math.floorMod(date.toEpochDay(), (long) PROMPTS.length);
    return PROMPTS[day]["en".equals(language) ? 2 : "zh-TW".equals(language) ? 1 : 0];
  }

}
