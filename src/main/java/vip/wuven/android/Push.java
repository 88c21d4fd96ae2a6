/*
 * Loads an optional push gateway by reflection, keeps the push token and an asked flag in its own
 * preference file, reports notification permission as granted, denied or prompt, and turns remote
 * data maps into posted notifications. Token writes go through the synchronized saveToken and
 * currentToken so asynchronous answers and change callbacks do not overwrite each other.
 */
package vip.wuven.android;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Push {
  interface TokenCallback {
    void done(String token, String error);
  }

  interface Gateway {
    void token(Context context, TokenCallback callback);
    boolean configured(Context context);
    void stop(Context context);
  }

  static final String EXTRA_URL = "vip.wuven.android.url";
  static final String MESSAGES = "messages";
  static final String IMPORTANT = "important";
  static final String CAMPAIGNS = "campaigns";

  private Push() {}

  static Gateway gateway() {
    // A new gateway instance is created on every call; any failure, including the class being
    // absent, yields null, which callers treat as push not set up.
    try {
      return (Gateway) Class.forName("vip.wuven.android.FcmGateway")
        .getDeclaredConstructor()
        .newInstance();
    } catch (Throwable ignored) {
      return null;
    }
  }

  static boolean configured(Context context) {
    Gateway gateway = gateway();
    if (gateway == null) return false;
    try {
      // Exceptions from the gateway count as not configured.
      return gateway.configured(context);
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("wuven.push", Context.MODE_PRIVATE);
  }

  static String cachedToken(Context context) {
    return prefs(context).getString("token", "");
  }

  static synchronized void silence(Context context) {
    // Clears every posted notification before stopping the gateway; the cached token stays in
    // preferences.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancelAll();
    Gateway gateway = gateway();
    if (gateway != null) gateway.stop(context);
  }

  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Called before each post and token fetch so the three channels exist; campaigns get no
    // launcher badge.
    List<NotificationChannel> channels = new ArrayList<>();
    channels.add(channel(context, MESSAGES, R.string.channel_messages, R.string.channel_messages_body, NotificationManager.IMPORTANCE_HIGH));
    channels.add(channel(context, IMPORTANT, R.string.channel_important, R.string.channel_important_body, NotificationManager.IMPORTANCE_HIGH));
    channels.add(channel(context, CAMPAIGNS, R.string.channel_campaigns, R.string.channel_campaigns_body, NotificationManager.IMPORTANCE_DEFAULT));
    manager.createNotificationChannels(channels);
  }

  private static NotificationChannel channel(
    Context ctx,
    String id,
    int name,
    int body,
    int importance
  ) {
    NotificationChannel result = new NotificationChannel(id, ctx.getString(name), importance);
    result.setDescription(ctx.getString(body));
    result.setShowBadge(!CAMPAIGNS.equals(id));
    return result;
  }

  static String permission(Activity activity) {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    boolean enabled = manager == null || manager.areNotificationsEnabled();
    // Before Android 13 there is no runtime permission, so only the app-level switch decides and
    // prompt is never returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return enabled ? "granted" : "denied";
    }
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      == PackageManager.PERMISSION_GRANTED) return enabled ? "granted" : "denied";
    // After markAsked, a false rationale result is read as denied; never asked, or asked while a
    // rationale is still offered, gives prompt.
    boolean asked = prefs(activity).getBoolean("asked", false);
    return asked && !activity.shouldShowRequestPermissionRationale(
      Manifest.permission.POST_NOTIFICATIONS
    ) ? "denied" : "prompt";
  }

  static boolean needsPrompt(Activity activity) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && "prompt".equals(permission(activity));
  }

  static void markAsked(Context context) {
    prefs(context).edit().putBoolean("asked", true).apply();
  }

  static JSONObject status(Activity activity) throws Exception {
    // The token is reported only while a gateway is configured; environment is always fcm.
    boolean hasGateway = configured(activity);
    JSONObject result = new JSONObject()
      .put("permission", permission(activity))
      .put("provider", hasGateway ? "fcm" : JSONObject.NULL)
      .put("environment", "fcm")
      .put("configured", hasGateway);
    String token = hasGateway ? prefs(activity).getString("token", null) : null;
    if (token != null) result.put("token", token);
    return result;
  }

  static synchronized boolean saveToken(Context ctx, String token) {
    // Returns true only when a non-empty token differs from the stored one, so repeats and blanks
    // change nothing.
    if (token == null || token.isEmpty()) return false;
    if (token.equals(prefs(ctx).getString("token", null))) return false;
    prefs(ctx).edit().putString("token", token).apply();
    return true;
  }

  static synchronized String currentToken(Context ctx, String previous, String candidate) {
    String saved = cachedToken(ctx);
    // previous is the cache value read before the request; if the cache has since become a
    // different non-empty token, that one wins, so previous a, cache b, candidate a returns b.
    // Otherwise the candidate is saved when non-empty and returned even if null.
    if (!saved.isEmpty() && !saved.equals(previous)) return saved;
    saveToken(ctx, candidate);
    return candidate;
  }

  static void tokenChanged(Context ctx, String token) {
    // MainActivity hears only about real changes, not repeated deliveries of the same token.
    if (!saveToken(ctx, token)) return;
    MainActivity.tokenChanged(token);
  }

  // Posts a remote alert; untrusted target URLs fall back to the home page.
  static synchronized void show(Context ctx, Map<String, String> data) {
    if (data == null) return;
    if (!MainActivity.remoteAlertsAllowed(ctx)) return;
    String title = first(data, "title");
    String body = first(data, "body");
    if (body == null || body.isEmpty()) return;
    if (title == null || title.isEmpty()) title = ctx.getString(R.string.app_name);
    String kind = first(data, "kind");
    // chat maps to messages and campaign to campaigns; any other or missing kind goes to
    // important.
    String channel = "chat".equals(kind) ? MESSAGES : "campaign".equals(kind) ? CAMPAIGNS : IMPORTANT;
    String stableId = first(data, "thread", "thread-id", "threadId", "collapseId");
    String chosen = first(data, "url");
    // A missing URL or one that fails Config.trusted opens the home address instead.
    if (chosen == null || !Config.trusted(ctx, Uri.parse(chosen))) chosen = Config.home(ctx);
    // Call alerts handled by ring post no regular notification.
    if (ring(ctx, title, body, chosen, stableId)) return;
    channels(ctx);
    // The same thread id always yields the same request code, so a later alert for that thread
    // replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its pending intent
    // extras; without an id the current time string is hashed, so alerts normally stay separate.
    int requestId = (stableId == null ? String.valueOf(System.currentTimeMillis()) : stableId).hashCode();
    Intent open = new Intent(ctx, MainActivity.class)
      .setAction("vip.wuven.android.NOTIFICATION")
      .setData(Uri.parse("wuven-notification://" + Integer.toHexString(requestId)))
      .putExtra(EXTRA_URL, chosen)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pending = PendingIntent.getActivity(ctx, requestId, open, flags);
    Notification.Builder builder = new Notification.Builder(ctx, channel);
    builder.setSmallIcon(R.drawable.ic_notification)
      .setColor(0xFFC5A167)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setCategory(MESSAGES.equals(channel) ? Notification.CATEGORY_MESSAGE
        : CAMPAIGNS.equals(channel) ? Notification.CATEGORY_PROMO : Notification.CATEGORY_STATUS);
    NotificationManager manager = ctx.getSystemService(NotificationManager.class);
    if (manager == null) return;
    try {
      // A SecurityException here is dropped, so the alert is lost but the caller continues.
      manager.notify(stableId == null ? null : stableId, requestId, builder.build());
    } catch (SecurityException ignored) {
    }
  }

  private static boolean ring(Context ctx, String title, String body, String url, String id) {
    // Only ids starting with call- whose URL carries call= go to NativeCallAlerts; only a Boolean
    // true result counts as handled, and any reflection failure falls back to a normal
    // notification.
    if (id == null || !id.startsWith("call-") || !url.contains("call=")) return false;
    try {
      return Boolean.TRUE.equals(Class.forName("vip.wuven.nativeapp.NativeCallAlerts")
        .getMethod("show", Context.class, String.class, String.class, String.class, String.class)
        .invoke(null, ctx, title, body, url, id));
    } catch (Throwable ignored) {
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  private static Notification.Builder legacyBuilder(Context ctx, String channel) {
    Notification.Builder builder = new Notification.Builder(ctx);
    builder.setPriority(CAMPAIGNS.equals(channel)
      ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_HIGH);
    builder.setDefaults(Notification.DEFAULT_ALL);
    return builder;
  }

  // Returns the first non-empty value among the given keys, falling back to the
  // "alert" object and then the top level of an "aps" JSON payload.
  private static String first(Map<String, String> data, String... names) {
    for (String name : names) {
      String value = data.get(name);
      if (value != null && !value.isEmpty()) return value;
    }
    String aps = data.get("aps");
    if (aps == null) return null;
    try {
      JSONObject object = new JSONObject(aps);
      JSONObject alert = object.optJSONObject("alert");
      // Each name is looked up in alert, then at the top level, before the next name is tried;
      // unlike map values, an empty string here is returned as is, and malformed JSON yields null.
      for (String name : names) {
        if (alert != null && alert.has(name)) return alert.optString(name);
        if (object.has(name)) return object.optString(name);
      }
    } catch (Exception ignored) {
    }
    return null;
  }
}
