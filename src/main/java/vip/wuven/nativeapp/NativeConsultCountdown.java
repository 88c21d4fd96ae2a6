/*
 * Keeps up to two ongoing chronometer notifications in step with the signed-in member's scheduled
 * consultation bookings. sweep fetches the booking list from the server, at most once per ten
 * minutes unless forced. update filters the list and stores the result in preferences, then
 * cancels the notice and alarm of every id that dropped off the stored list. post builds each
 * notification from a stored item. The stored list is the shared state: wake and restore re-post
 * from it without fetching, and clear cancels everything on it. An alarm at a booking's start
 * makes wake re-post it, so the countdown turns into an elapsed-time display.
 */
package vip.wuven.nativeapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.R;

/**
 * Ongoing chronometer notifications for the member's scheduled
 * consultations: a countdown before a session starts, then the
 * time elapsed once it has started.
 *
 * <ul>
 *   <li>a booking is shown from six hours before its start until
 *       two hours after it;</li>
 *   <li>at most two bookings are shown at once.</li>
 * </ul>
 *
 * Shown booking ids are kept in preferences, so a booking that
 * leaves the list always gets its notification and alarm
 * cancelled.
 */
final class NativeConsultCountdown {
    private static final String CHANNEL = "consultation";
    private static final String PREFS = "wuven.native.countdown";
    /**
     * The L suffix makes every product with HOUR, such as 6 * HOUR, long arithmetic in
     * milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Static, so it lasts only as long as the process. Zero means nothing has been swept yet, or
     * clear ran, and the next sweep always fetches.
     */
    private static long swept; // in-process floor between sweeps

    private NativeConsultCountdown() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fetch the member's bookings and (re)post/cancel countdowns.
     *  Unless forced, fetches at most once every ten minutes. A
     *  failed request keeps the current notices as they are. */
    static void sweep(NativeActivity activity, boolean force) {
        long now = System.currentTimeMillis();
        // A signed-out session drops any leftover notices. clear runs only when the stored list
        // holds ids, so repeated signed-out calls don't rewrite preferences.
        if (NativeSession.get(activity).snapshot().member.isEmpty()) {
            if (!shown(activity).isEmpty()) clear(activity);
            return;
        }
        // Throttle: if the last sweep was at 12:00, an unforced call at 12:05 returns and one at
        // 12:10 fetches.
        if (!force && swept > 0 && now - swept < 10 * 60 * 1000L) return;
        // Set before the request, so a slow or failing request still holds off unforced sweeps for
        // ten minutes.
        swept = now;
        activity.get("/api/consultation-bookings", response -> {
            int status = response.optInt("_httpStatus");
            // An auth failure is treated like signing out: every notice is cancelled and swept is
            // reset.
            if (status == 401 || status == 403) { clear(activity); return; }
            JSONArray bookings = response.optJSONArray("bookings");
            // Any other status, or a missing array, leaves the stored list and the posted notices
            // untouched.
            if (status != 200 || bookings == null) return;
            // A fresh timestamp is taken because the callback runs later than sweep's own now.
            update(activity, bookings, System.currentTimeMillis());
        }, error -> {});
    }

    private static void update(Context context, JSONArray bookings, long now) {
        JSONArray next = new JSONArray();
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Scanning stops after two accepted bookings, so the server's order decides which bookings
        // are shown.
        for (int i = 0; i < bookings.length() && next.length() < 2; i++) {
            JSONObject b = bookings.optJSONObject(i);
            if (b == null) continue;
            String id = b.optString("id");
            String status = b.optString("status");
            JSONObject fulfilment = b.optJSONObject("fulfilment");
            // The id becomes a notification tag, part of URIs and a stored key, so only 1 to 120
            // letters, digits, underscores or hyphens are accepted. The booking must also have a
            // scheduled fulfilment and a paid or confirmed status.
            if (!id.matches("[A-Za-z0-9_-]{1,120}") || fulfilment == null
                    || !"scheduled".equals(fulfilment.optString("mode"))
                    || !("paid".equals(status) || "confirmed".equals(status))) {
                continue;
            }
            long start = instant(fulfilment.optString("startAt"));
            // start <= 0 catches an unparsed time (-1). With now at 10:00, a start at 15:30 is
            // kept, 16:30 is too early, and 07:30 is too late. Exactly six hours before or two
            // hours after still passes.
            if (start <= 0 || start - now > 6 * HOUR || now - start > 2 * HOUR) continue;
            JSONObject item = new JSONObject();
            try {
                // Advisor name and project title are trimmed and capped at 80 characters by cut.
                // Any JSONException skips this booking only.
                item.put("id", id).put("start", start)
                        .put("teacher", cut(b.optString("advisorName")))
                        .put("title", cut(b.optString("projectTitle")));
            } catch (JSONException ignored) { continue; }
            next.put(item);
            ids.add(id);
        }
        // cancel notices for bookings that left the window
        android.app.NotificationManager manager =
                context.getSystemService(android.app.NotificationManager.class);
        // The old stored list must be read here, before it is overwritten below, to know which ids
        // to retire.
        for (String stale : shown(context)) {
            if (ids.contains(stale)) continue;
            // Tag and id match the ones post uses in notify, so this removes exactly that
            // booking's notice.
            if (manager != null) manager.cancel(CHANNEL, stale.hashCode());
            cancelAlarm(context, stale);
        }
        // The list is stored before posting, so wake and restore see the same items that were just
        // posted.
        prefs(context).edit().putString("items", next.toString()).apply();
        // post may cancel instead of posting if an item's window has closed by now.
        for (int i = 0; i < next.length(); i++) post(context, next.optJSONObject(i), now);
    }

    /**
     * Cancels every stored id's notice and alarm, deletes the list, and zeroes swept so the next
     * sweep fetches at once.
     */
    static void clear(Context context) {
        android.app.NotificationManager manager =
                context.getSystemService(android.app.NotificationManager.class);
        for (String id : shown(context)) {
            if (manager != null) manager.cancel(CHANNEL, id.hashCode());
            cancelAlarm(context, id);
        }
        prefs(context).edit().remove("items").apply();
        swept = 0;
    }

    /** Alarm wake-up for one of the shown countdowns: re-posts it
     *  only if the booking is still on the stored list. */
    static void wake(Context context, String id) {
        // find returns null for a null id or one no longer stored.
        JSONObject item = find(context, id);
        if (item == null) return; // not ours anymore: no post, no fetch
        post(context, item, System.currentTimeMillis());
    }

    /** Re-post the countdowns stored on disk without fetching. */
    static void restore(Context context) {
        // The current time is passed, so items whose two-hour window has passed are cancelled
        // rather than re-posted.
        JSONArray items = items(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) post(context, item, now);
        }
    }

    private static void post(Context context, JSONObject item, long now) {
        String id = item.optString("id");
        long start = item.optLong("start");
        android.app.NotificationManager manager =
                context.getSystemService(android.app.NotificationManager.class);
        if (manager == null || id.isEmpty()) return;
        // A booking starting at 14:00 is retired from 16:00 on.
        if (now - start >= 2 * HOUR) {
            // window closed: retire the notice entirely
            manager.cancel(CHANNEL, id.hashCode());
            return;
        }
        // Without permission nothing is posted and no alarm is armed; a notice that is already
        // shown is left as it is.
        if (!NativeReminders.allowed(context)) return; // revoked: post nothing
        String language = NativeReminders.language(context);
        // This one flag picks the title, the subtext, the chronometer direction and whether an
        // alarm is armed.
        boolean inSession = start <= now;
        // The channel is created on every post with the current language, so its name and
        // description follow language changes.
        manager.createNotificationChannel(channel(language));
        String title = localized(language,
                "\u54a8\u8be2\u5373\u5c06\u5f00\u59cb", "\u8aee\u8a62\u5373\u5c07\u958b\u59cb", "Session coming up");
        if (inSession) title = localized(language,
                "\u54a8\u8be2\u8fdb\u884c\u4e2d", "\u8aee\u8a62\u9032\u884c\u4e2d", "In session");
        String sub = localized(language, "\u8ddd\u5f00\u59cb", "\u8ddd\u958b\u59cb", "Starts in");
        if (inSession) sub = localized(language, "\u5df2\u8fdb\u884c", "\u5df2\u9032\u884c", "Elapsed");
        String hint = localized(language, "\u8f7b\u70b9\u67e5\u770b\u9884\u7ea6",
                "\u8f15\u9ede\u67e5\u770b\u9810\u7d04", "Tap to view appointment");
        // Body is "advisor · title", or whichever of the two is non-empty; if both are empty, the
        // hint is used below.
        String body = item.optString("teacher");
        if (body.isEmpty()) body = item.optString("title");
        else if (!item.optString("title").isEmpty()) {
            body = body + " \u00b7 " + item.optString("title");
        }
        PendingIntent open = NativeReminders.open(context,
                "/?page=orders&section=consultations&booking=" + Uri.encode(id),
                id.hashCode(), "wuven-consultation://" + Uri.encode(id));
        // Lock-screen version: because the full notice is VISIBILITY_PRIVATE, this copy without
        // advisor or title is what shows there.
        Notification lockscreen = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFC5A167)
                .setContentTitle(title)
                .setContentText(hint)
                .setSubText(sub)
                .setWhen(start)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(!inSession)
                .build();
        // setWhen(start) with the chronometer counts down to the start time before it, and counts
        // elapsed time after it.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFC5A167)
                .setContentTitle(title)
                .setContentText(body.isEmpty() ? hint : body)
                .setSubText(sub)
                .setWhen(start)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(!inSession)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(lockscreen)
                .setTimeoutAfter(Math.max(1, (start + 2 * HOUR) - now))
                .setContentIntent(open);
        try {
            // A SecurityException means posting is not permitted; the method returns without
            // arming an alarm.
            manager.notify(CHANNEL, id.hashCode(), builder.build());
        } catch (SecurityException revoked) {
            return;
        }
        // The alarm at start makes wake re-post the notice in its in-session form.
        if (!inSession) alarm(context, id, start);
        // in-session: the chronometer counts UP by itself; no alarm
        // needed, and the 2-hour timeout retires it
    }

    /**
     * Low importance and no badge; the name and description come in three variants chosen by
     * language.
     */
    private static NotificationChannel channel(String language) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                localized(language, "\u5373\u5c06\u5f00\u59cb\u7684\u54a8\u8be2",
                        "\u5373\u5c07\u958b\u59cb\u7684\u8aee\u8a62", "Upcoming consultations"),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(localized(language,
                "\u5f00\u59cb\u524d\u5012\u8ba1\u65f6\uff0c\u5f00\u59cb\u540e\u663e\u793a\u5df2\u8fdb\u884c\u7684\u65f6\u95f4",
                "\u958b\u59cb\u524d\u5012\u6578\uff0c\u958b\u59cb\u5f8c\u986f\u793a\u5df2\u9032\u884c\u7684\u6642\u9593",
                "A countdown before a session, then the time elapsed"));
        channel.setShowBadge(false);
        return channel;
    }

    /** One alarm around the start time, armed while the countdown
     *  is still counting down, so the notice can flip to "in
     *  session". */
    private static void alarm(Context context, String id, long at) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        try {
            alarms.setWindow(AlarmManager.RTC_WAKEUP, at, 60 * 1000L,
                    wakeIntent(context, id, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (RuntimeException ignored) {}
    }

    private static void cancelAlarm(Context context, String id) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE returns null when no matching intent exists, so nothing is created just
        // to be cancelled.
        PendingIntent wake = wakeIntent(context, id, PendingIntent.FLAG_NO_CREATE);
        if (alarms != null && wake != null) {
            alarms.cancel(wake);
            wake.cancel();
        }
    }

    /**
     * alarm and cancelAlarm must build identical intents. The per-id data URI keeps each booking's
     * intent distinct.
     */
    private static PendingIntent wakeIntent(Context context, String id, int flags) {
        Intent intent = new Intent(context, NativeReminders.class)
                .setAction("vip.wuven.nativeapp.CONSULT")
                .setData(android.net.Uri.parse("wuven-consultation://" + Uri.encode(id)))
                .putExtra("id", id);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static JSONArray items(Context context) {
        try {
            // A missing key yields an empty list; unparsable JSON also yields an empty list below.
            return new JSONArray(prefs(context).getString("items", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Ids on the stored list, skipping entries without one; used to decide what to cancel.
     */
    private static java.util.Set<String> shown(Context context) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        JSONArray items = items(context);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.optString("id").isEmpty()) {
                ids.add(item.optString("id"));
            }
        }
        return ids;
    }

    private static JSONObject find(Context context, String id) {
        if (id == null) return null;
        JSONArray items = items(context);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Tries the instant form first, then a date-time with offset. Empty or unparsable stamps give
     * -1, which update rejects.
     */
    private static long instant(String stamp) {
        if (stamp == null || stamp.isEmpty()) return -1;
        try {
            return java.time.Instant.parse(stamp).toEpochMilli();
        } catch (RuntimeException odd) {
            try {
                return java.time.OffsetDateTime.parse(stamp).toInstant().toEpochMilli();
            } catch (RuntimeException ignored) { /* vague slots */ }
        }
        return -1;
    }

    private static String cut(String value) {
        String s = value == null ? "" : value.trim();
        // Trims, then keeps at most the first 80 characters; null becomes empty.
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    private static String localized(String language, String hans, String hant, String en) {
        // The three variants are passed to NativeReminders.t, which chooses by language.
        return NativeReminders.t(language, hans, hant, en);
    }
}
