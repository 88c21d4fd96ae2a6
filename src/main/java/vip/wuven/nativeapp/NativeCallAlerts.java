/*
 * Turns a chat push payload into a ringing incoming-call notification when the in-app call center
 * does not take the call. As a broadcast receiver, it also handles that notification's Decline
 * action. show checks the push URL and tag, creates a high-importance ringtone channel on first
 * use, and posts a notification tagged "call-<chat>" whose id is that tag's hash. The open and
 * decline pending intents share that id. onReceive cancels matching notifications, tells the call
 * center, then POSTs a decline while goAsync keeps the broadcast alive. Text follows the stored
 * language or the device locale.
 */
package vip.wuven.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.MainActivity;
import vip.wuven.android.R;

/** Rings an incoming-call notification when chat push payloads ask it to. */
public final class NativeCallAlerts extends BroadcastReceiver {
    /**
     * cancel matches notifications on both this channel id and the tag, so both must stay in step
     * with show.
     */
    static final String CHANNEL = "wuven-incoming-call";
    private static final String CHAT = "chat";
    private static final String CALL = "call";
    private static final String DECLINE = "vip.wuven.nativeapp.CALL_DECLINE";
    /**
     * Passed to setTimeoutAfter, so an unanswered call notification is removed after one minute.
     */
    private static final long RING_MS = 60_000L;

    /**
     * Returns false when the push is not a call: the path must be "/chat", both ids must pass
     * NativeCallCenter.valid, and the tag must equal "call-" plus the chat id. It also returns
     * false when notify throws. It returns true once the push is handled, including when the call
     * center rings itself or no NotificationManager exists.
     */
    public static boolean show(Context context, String title, String body, String url, String tag) {
        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (RuntimeException e) {
            return false;
        }
        String chat = uri.getQueryParameter(CHAT);
        String call = uri.getQueryParameter(CALL);
        if (!"/chat".equals(uri.getPath()) || !NativeCallCenter.valid(chat)
                || !NativeCallCenter.valid(call) || !("call-" + chat).equals(tag)) return false;
        String caller = caller(body);
        // The call center takes over the ring when it can.
        if (NativeCallCenter.ringFromPush(chat, call)) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return true;
        // canUseFullScreenIntent exists only from API 34. Earlier versions are treated as always
        // allowing full-screen intents.
        boolean full = Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent();
        channel(context, manager);

        String notificationTag = "call-" + chat;
        // Deriving the id from the tag makes every push for the same chat reuse one id. A new ring
        // replaces the old notification, and FLAG_UPDATE_CURRENT refreshes the pending intents
        // that share the id.
        int id = notificationTag.hashCode();
        PendingIntent open = open(context, url, id);
        PendingIntent decline = PendingIntent.getBroadcast(context, id,
                new Intent(DECLINE).setClass(context, NativeCallAlerts.class)
                        .putExtra(CHAT, chat).putExtra(CALL, call),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String app = t(context, "梧问", "梧問", "Wuven");
        // The title prefers the caller name parsed from the body, then the push title, then the
        // app name.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xffc5a167)
                .setContentTitle(caller.isEmpty() ? (title == null || title.isEmpty() ? app : title) : caller)
                .setContentText(body)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTimeoutAfter(RING_MS)
                .setContentIntent(open)
                .setFullScreenIntent(open, true);
        String acceptLabel = t(context, "接听", "接聽", "Answer");
        String declineLabel = t(context, "拒绝", "拒絕", "Decline");
        // CallStyle needs API 31 and is used only when full-screen intents are allowed. Otherwise
        // plain Decline and Answer actions are added, and Answer reuses the same open intent as
        // tapping the notification.
        if (android.os.Build.VERSION.SDK_INT >= 31 && full) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder()
                    .setName(caller.isEmpty() ? app : caller).setImportant(true).build(),
                    decline, open));
        } else {
            builder.addAction(new Notification.Action.Builder(null, declineLabel, decline).build());
            builder.addAction(new Notification.Action.Builder(null, acceptLabel, open).build());
        }
        try {
            manager.notify(notificationTag, id, builder.build());
        } catch (RuntimeException ignored) {
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores other actions and invalid ids. The local notification is cancelled before any
        // network work, so ringing stops at once.
        if (intent == null || !DECLINE.equals(intent.getAction())) return;
        String chat = intent.getStringExtra(CHAT);
        String call = intent.getStringExtra(CALL);
        if (!NativeCallCenter.valid(chat) || !NativeCallCenter.valid(call)) return;
        cancel(context, chat);
        NativeCallCenter.declinedElsewhere(call);
        // goAsync keeps the receiver alive after onReceive returns. done ensures finish runs
        // exactly once, whichever comes first: the response, the error or the nine-second timer.
        final PendingResult result = goAsync();
        final AtomicBoolean done = new AtomicBoolean();
        final NativeApi api = new NativeApi(context.getApplicationContext());
        final Runnable finish = () -> {
            if (!done.compareAndSet(false, true)) return;
            api.close();
            result.finish();
        };
        // Stop waiting for the server after nine seconds.
        new Handler(Looper.getMainLooper()).postDelayed(finish, 9_000L);
        // Both callbacks only finish; the server's answer is not inspected.
        api.request("POST", "/api/chat/" + chat + "/calls/" + call, declineBody(),
                language(context), ignored -> finish.run(), ignored -> finish.run());
    }

    /**
     * put fails only for a null name or a non-finite number, which cannot happen here, so the
     * checked exception is rethrown unchecked.
     */
    static JSONObject declineBody() {
        try {
            return new JSONObject().put("action", "decline");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes only notifications that have both the "call-<chat>" tag and this channel. Failures
     * from the notification service are swallowed.
     */
    static void cancel(Context context, String chat) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String tag = "call-" + chat;
        try {
            for (StatusBarNotification status : manager.getActiveNotifications()) {
                if (tag.equals(status.getTag()) && CHANNEL.equals(
                        status.getNotification().getChannelId())) {
                    manager.cancel(status.getTag(), status.getId());
                }
            }
        } catch (RuntimeException ignored) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * The data URI embeds the id in hex, so intents for different chats are not equal and do not
     * overwrite each other's extras. A negative hash prints as eight unsigned hex digits.
     * SINGLE_TOP reuses a MainActivity already on top.
     */
    private static PendingIntent open(Context context, String url, int id) {
        return PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class)
                        .setAction("vip.wuven.nativeapp.CALL_RING")
                        .setData(Uri.parse("wuven-notification://call/"
                                + Integer.toHexString(id)))
                        .putExtra("vip.wuven.android.url", url)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns early once the channel exists. Android fixes a channel's sound and vibration after
     * creation, so these settings take effect only the first time.
     */
    private static void channel(Context context, NotificationManager manager) {
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                t(context, "来电", "來電", "Calls"), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(t(context, "达人或接待人员呼叫你时响铃",
                "達人或接待人員呼叫你時響鈴", "Rings when an expert or the support team calls you"));
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.enableVibration(true);
        // Starts at once, then gives three 800 ms buzzes separated by 1200 ms pauses.
        channel.setVibrationPattern(new long[]{0, 800, 1200, 800, 1200, 800});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns the text before the first marker found, with the Chinese marker checked first. index
     * > 0 requires at least one character before the marker. "Support is calling you" gives
     * "Support", while a body that starts with the marker gives "".
     */
    static String caller(String body) {
        if (body == null) return "";
        for (String marker : new String[]{"正在呼叫你", " is calling you"}) {
            int index = body.indexOf(marker);
            if (index > 0) return body.substring(0, index).trim();
        }
        return "";
    }

    /**
     * The language preference is read from the first preferences file, with the second file's
     * value as the default. It is kept only if it is exactly "zh-CN", "zh-TW" or "en". Otherwise a
     * non-Chinese device locale gives "en". A Chinese locale with the Hant script or the TW, HK or
     * MO region gives "zh-TW", and any other Chinese locale gives "zh-CN".
     */
    private static String language(Context context) {
        String stored = context.getSharedPreferences("wuven.native.appearance", Context.MODE_PRIVATE)
                .getString("language", context.getSharedPreferences(
                        "vip.wuven.nativeapp.NativeActivity", Context.MODE_PRIVATE)
                        .getString("language", null));
        if ("zh-CN".equals(stored) || "zh-TW".equals(stored) || "en".equals(stored)) {
            return stored;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (!"zh".equals(locale.getLanguage())) return "en";
        return "Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry())
                || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry())
                ? "zh-TW" : "zh-CN";
    }

    /**
     * "zh-TW" picks hant and "en" picks english. Every other value falls back to hans.
     */
    private static String t(Context context, String hans, String hant, String english) {
        String language = language(context);
        return "zh-TW".equals(language) ? hant : "en".equals(language) ? english : hans;
    }
}
