/*
 * Static entry points the native layer calls for install identity, push setup and home-screen
 * widgets, delegating to Config, Push and Widgets.
 */
package vip.wuven.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.function.Consumer;

public final class NativeDeviceBridge {
  private NativeDeviceBridge() {}

  public static String installId(Context context) {
    return Config.deviceId(context);
  }

  public static String version() {
    return BuildConfig.VERSION;
  }

  public static boolean pushConfigured(Context context) {
    return Push.configured(context);
  }

  public static String pushPermission(Activity activity) {
    return Push.permission(activity);
  }

  public static boolean notificationPrompt(Activity activity) {
    return Push.needsPrompt(activity);
  }

  public static void markPrompted(Context context) {
    Push.markAsked(context);
  }

  public static String cachedPushToken(Context context) {
    return Push.cachedToken(context);
  }

  public static void stopPush(Context context) {
    Push.silence(context);
  }

  public static void pushToken(Context context, Consumer<String> callback) {
    // The callback receives null when no gateway class loads or the gateway reports itself
    // unconfigured; otherwise it is called from the gateway's answer.
    Push.Gateway gateway = Push.gateway();
    if (gateway == null || !Push.configured(context)) {
      callback.accept(null);
      return;
    }
    Push.channels(context);
    // Captured before the request so currentToken can tell whether another path saved a newer
    // token while the request was pending.
    String stored = Push.cachedToken(context);
    gateway.token(context, (candidate, error) -> callback.accept(Push.currentToken(context, stored, candidate)));
  }

  public static void syncWidgets(Context context, String snapshotJson, String locationJson) {
    Widgets.sync(context, snapshotJson, locationJson);
  }

  public static void clearWidgets(Context context) {
    Widgets.clear(context);
  }

  public static boolean widgetsActive(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (manager == null) return false;
    Class<?>[] providers = {
      WidgetToday.class,
      WidgetNext.class,
      WidgetUnread.class,
      WidgetShortcuts.class
    };
    // True as soon as any of the four providers has at least one placed widget.
    for (Class<?> provider : providers) {
      if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) return true;
    }
    return false;
  }

  public static boolean pinWidget(Context context, int kind) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Returns false without asking when the launcher does not support pin requests.
    if (manager == null || !manager.isRequestPinAppWidgetSupported()) return false;
    // Kinds 1, 2 and 3 pick Next, Unread and Shortcuts; any other value, including 0 or negatives,
    // picks Today.
    Class<?> provider = kind == 1
      ? WidgetNext.class
      : kind == 2
        ? WidgetUnread.class
        : kind == 3 ? WidgetShortcuts.class : WidgetToday.class;
    // True means the pin request was issued; the user may still decline it.
    return manager.requestPinAppWidget(new ComponentName(context, provider), null, null);
  }
}
