/*
 * Feeds and draws the Today, Next, Unread and Shortcuts home-screen widgets. The app hands over a
 * widget token with sync (and takes it back with clear) and reports on each resume whether a
 * member is signed in; all of it lives in the "wuven.widget" preference file, which
 * NativeXiwuWidget also reads. refresh fetches /api/app/widget with the token on a worker thread
 * under LOCK, at most every fifteen minutes unless forced, and stores the reply as "data"; render
 * then redraws every placed widget from that file alone, through WidgetLook for colours, garland
 * and language. A widget shows a sign-in prompt while signed out, a summaries-off note while no
 * valid token is held, and the account summary otherwise.
 */
package vip.wuven.android;

import android.appwidget.AppWidgetManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.nativeapp.NativeXiwuWidget;

/** Data and drawing for the four account and shortcut widgets. */
public final class Widgets {
    /**
     * Shared with NativeXiwuWidget, which reads token, expiresAt, data, fetchedAt and signedIn
     * from it; the keys keep those names.
     */
    static final String PREFS = "wuven.widget";
    private static final long MINUTE = 60_000L;
    /** A stored reply younger than this is drawn without asking again. */
    private static final long FRESH_MS = 15 * MINUTE;
    /** A failed or refused fetch is not repeated within this window unless forced. */
    private static final long RETRY_MS = 5 * MINUTE;
    /** Replies over this many bytes are dropped unread. */
    private static final int MAX_BODY = 256 * 1024;

    /* The three things a summary widget can show. */
    private static final int SIGNED_OUT = 0;
    private static final int OFF = 1;
    private static final int READY = 2;

    /**
     * Serialises refresh, so two worker threads never fetch or write the shared file at the same
     * time.
     */
    private static final Object LOCK = new Object();

    private Widgets() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called by each provider's onUpdate with goAsync's result, which is finished exactly once
     * when the pass ends, even if it throws. pending may be null when onUpdate was called outside
     * a broadcast.
     */
    static void update(Context context, BroadcastReceiver.PendingResult pending) {
        refreshAsync(context, pending, false);
    }

    /**
     * Stores a fresh widget token for the signed-in owner and fetches at once. Earlier data
     * belongs to the previous token, so it is dropped before the fetch; signedIn is set because
     * only a signed-in member gets a token.
     */
    static void sync(Context context, String token, String expiresAt) {
        if (token == null || token.isEmpty()) return;
        prefs(context).edit()
                .putString("token", token)
                .putString("expiresAt", expiresAt == null ? "" : expiresAt)
                .putBoolean("signedIn", true)
                .remove("data").remove("dataLang").remove("fetchedAt").remove("tried")
                .apply();
        refreshAsync(context, null, true);
    }

    /**
     * Forgets the token and the account data, then redraws, so the widgets fall back to the
     * summaries-off note (or the sign-in prompt once the app reports a sign-out).
     */
    static void clear(Context context) {
        prefs(context).edit()
                .remove("token").remove("expiresAt")
                .remove("data").remove("dataLang").remove("fetchedAt").remove("tried")
                .apply();
        try {
            render(context);
        } catch (RuntimeException ignored) {
            // Drawing is best-effort; the next update tries again.
        }
    }

    /**
     * Called on every app resume with the session's state. Signing out drops the account data
     * and redraws at once; while signed in, placed widgets are refreshed within the usual windows.
     * Nothing happens while no widget is placed, apart from recording the state.
     */
    public static void appResumed(Context context, boolean signedIn) {
        SharedPreferences.Editor edit = prefs(context).edit().putBoolean("signedIn", signedIn);
        if (!signedIn) edit.remove("data").remove("dataLang").remove("fetchedAt");
        edit.apply();
        if (!placed(context)) return;
        if (signedIn) {
            refreshAsync(context, null, false);
        } else {
            render(context);
        }
    }

    /**
     * Redraws every widget after the look changed (a new Christmas season, say). The four widgets
     * here are drawn from the cache; the Xiwu card is sent an update broadcast, as the system
     * would, since its drawing lives in its own provider.
     */
    public static void refreshAll(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        try {
            render(app);
        } catch (RuntimeException ignored) {
            // A redraw that fails leaves the previous drawing.
        }
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            if (manager == null) return;
            ComponentName xiwu = new ComponentName(app, NativeXiwuWidget.class);
            int[] ids = manager.getAppWidgetIds(xiwu);
            if (ids == null || ids.length == 0) return;
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(xiwu)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        } catch (RuntimeException ignored) {
            // The card keeps its drawing until its own next update.
        }
    }

    /**
     * Parses an ISO time into epoch milliseconds. An instant ("…Z"), an offset time
     * ("…+08:00") and a bare date (start of that day on the device) are read; null, empty or
     * unreadable text gives 0, which callers take as no time.
     */
    static long instant(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        String text = value.trim();
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (RuntimeException notInstant) {
            try {
                return OffsetDateTime.parse(text).toInstant().toEpochMilli();
            } catch (RuntimeException notOffset) {
                try {
                    return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault())
                            .toInstant().toEpochMilli();
                } catch (RuntimeException unreadable) {
                    return 0;
                }
            }
        }
    }

    /* ——fetching—— */

    private static void refreshAsync(Context context, BroadcastReceiver.PendingResult pending,
                                     boolean now) {
        // The application context is captured so the worker thread holds no activity.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        new Thread(() -> {
            try {
                refresh(app, now);
            } catch (Throwable ignored) {
                // The widgets keep whatever they drew last.
            } finally {
                if (pending != null) pending.finish();
            }
        }, "wuven-widgets").start();
    }

    /** Fetches when due, then redraws whether or not anything was fetched. */
    private static void refresh(Context context, boolean now) {
        synchronized (LOCK) {
            SharedPreferences store = prefs(context);
            long ts = System.currentTimeMillis();
            String lang = WidgetLook.language(context);
            if (state(store, ts) == READY) {
                // Data for another language is stale even when young.
                boolean fresh = store.getString("data", null) != null
                        && lang.equals(store.getString("dataLang", ""))
                        && ts - store.getLong("fetchedAt", 0L) < FRESH_MS;
                boolean resting = ts - store.getLong("tried", 0L) < RETRY_MS;
                if (now || (!fresh && !resting)) fetch(context, store, lang, ts);
            } else if (store.contains("data")) {
                store.edit().remove("data").remove("dataLang").remove("fetchedAt").apply();
            }
            render(context);
        }
    }

    private static void fetch(Context context, SharedPreferences store, String lang, long ts) {
        String token = store.getString("token", "");
        // Stamped before the request, so failures also wait out the retry window.
        store.edit().putLong("tried", ts).apply();
        String[] body = new String[1];
        int status = request(context, "/api/app/widget?lang=" + Uri.encode(lang) + "&date="
                + LocalDate.now() + "&tz=" + Uri.encode(ZoneId.systemDefault().getId()), token, body);
        if (status == HttpURLConnection.HTTP_OK) {
            JSONObject data = parse(body[0]);
            // An unreadable body leaves the previous data in place.
            if (data == null) return;
            // The token may have been cleared or replaced while the request ran; a reply for an
            // old token is dropped.
            if (!token.equals(store.getString("token", ""))) return;
            store.edit().putString("data", data.toString()).putString("dataLang", lang)
                    .putLong("fetchedAt", ts).apply();
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                && token.equals(store.getString("token", ""))) {
            // A refused token is gone for good: the widgets show summaries off until the app
            // syncs a new one. Other failures keep the last data.
            store.edit().remove("token").remove("expiresAt")
                    .remove("data").remove("dataLang").remove("fetchedAt").apply();
        }
    }

    /**
     * GET against the app's API with the widget token as bearer; returns the status, or -1 for
     * any failure or a body over MAX_BODY. The body is read only for 200.
     */
    private static int request(Context context, String path, String token, String[] out) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Config.link(context, path, null)).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "WuvenAndroid/" + BuildConfig.VERSION + " (widget)");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return status;
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    if (bytes.size() > MAX_BODY) return -1;
                }
                out[0] = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                return status;
            }
        } catch (Exception unavailable) {
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Signed out beats everything; signed in without a token, or with one whose expiresAt has
     * passed, means the member has summaries off.
     */
    private static int state(SharedPreferences store, long now) {
        if (!store.getBoolean("signedIn", false)) return SIGNED_OUT;
        String token = store.getString("token", "");
        long expires = instant(store.getString("expiresAt", ""));
        if (token == null || token.isEmpty() || (expires > 0 && expires <= now)) return OFF;
        return READY;
    }

    /* ——drawing—— */

    private static boolean placed(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null) return false;
            for (Class<?> provider : new Class<?>[] {
                    WidgetToday.class, WidgetNext.class, WidgetUnread.class, WidgetShortcuts.class}) {
                if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) return true;
            }
        } catch (RuntimeException ignored) {
            // Counted as none placed.
        }
        return false;
    }

    /** Redraws every placed widget of the four kinds from the preference file; no request. */
    static void render(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        WidgetLook look = WidgetLook.read(context);
        Context words = look.words(context);
        SharedPreferences store = prefs(context);
        long now = System.currentTimeMillis();
        int state = state(store, now);
        JSONObject data = state == READY ? parse(store.getString("data", null)) : null;
        draw(manager, context, WidgetToday.class, () -> today(context, words, look, state, data, now));
        draw(manager, context, WidgetNext.class, () -> next(context, words, look, state, data, now));
        draw(manager, context, WidgetUnread.class, () -> unread(context, words, look, state, data));
        draw(manager, context, WidgetShortcuts.class, () -> shortcuts(context, words, look));
    }

    private interface Drawing {
        RemoteViews build();
    }

    /** Builds the views only when the kind has placed widgets; one drawing serves them all. */
    private static void draw(AppWidgetManager manager, Context context, Class<?> provider, Drawing drawing) {
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        if (ids == null || ids.length == 0) return;
        manager.updateAppWidget(ids, drawing.build());
    }

    /** Background, garland and the header rule shared by every layout. */
    private static RemoteViews frame(Context context, int layout, WidgetLook look) {
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        view.setInt(R.id.widget_root, "setBackgroundResource", look.background());
        view.setViewVisibility(R.id.widget_garland, look.garland ? View.VISIBLE : View.GONE);
        view.setInt(R.id.widget_rule_1, "setBackgroundColor", look.line());
        return view;
    }

    /**
     * Today: the date, the day's almanac line, then its fortune and card from data.today, each
     * behind its accent label. Otherwise the main line says why: sign in, summaries off, or the
     * fallback when the reply had none of the three.
     */
    private static RemoteViews today(Context context, Context words, WidgetLook look, int state,
                                     JSONObject data, long now) {
        RemoteViews view = frame(context, R.layout.widget_today, look);
        String label = words.getString(R.string.widget_today_name);
        String date = date(now, look.locale());
        view.setTextViewText(R.id.widget_label, label);
        view.setTextColor(R.id.widget_label, look.accent());
        view.setTextViewText(R.id.widget_date, date);
        view.setTextColor(R.id.widget_date, look.muted());
        JSONObject today = data == null ? null : data.optJSONObject("today");
        String fortune = today == null ? "" : clean(today.optString("fortune"), 80);
        String card = today == null ? "" : clean(today.optString("card"), 60);
        String fortuneLabel = words.getString(R.string.widget_fortune_label);
        String cardLabel = words.getString(R.string.widget_card_label);
        show(view, R.id.widget_fortune, labelled(fortuneLabel, fortune, look.accent()), look.text());
        show(view, R.id.widget_card, labelled(cardLabel, card, look.accent()), look.text());
        String almanac = today == null ? "" : clean(today.optString("almanac"), 80);
        String main = state == SIGNED_OUT ? words.getString(R.string.widget_today_sign_in)
                : state == OFF ? words.getString(R.string.widget_today_summary_off)
                : !almanac.isEmpty() ? almanac
                : fortune.isEmpty() && card.isEmpty() ? words.getString(R.string.widget_today_fallback) : "";
        show(view, R.id.widget_main, main, look.text());
        show(view, R.id.widget_sub, "", look.muted());
        String separator = words.getString(R.string.widget_separator);
        view.setContentDescription(R.id.widget_root, join(separator, label, date,
                fortune.isEmpty() ? "" : fortuneLabel + " " + fortune,
                card.isEmpty() ? "" : cardLabel + " " + card, main));
        view.setOnClickPendingIntent(R.id.widget_root, open(context,
                state == READY ? "/?page=guide&path=today" : "/?page=orders", 0x1D01, "today"));
        return view;
    }

    /**
     * Next: the teacher (and service title) of data.next with its day and time. A session more
     * than an hour past its start counts as over, since the data may be up to fifteen minutes old.
     */
    private static RemoteViews next(Context context, Context words, WidgetLook look, int state,
                                    JSONObject data, long now) {
        RemoteViews view = frame(context, R.layout.widget_next, look);
        String label = words.getString(R.string.widget_next_name);
        String main;
        String sub;
        String path = "/?page=orders";
        String[] idle = idle(words, state);
        if (idle != null) {
            main = idle[0];
            sub = idle[1];
        } else {
            JSONObject next = data == null ? null : data.optJSONObject("next");
            long start = next == null ? 0 : instant(next.optString("startAt"));
            path = "/?page=orders&section=consultations";
            if (start <= 0 || start + 60 * MINUTE < now) {
                main = words.getString(R.string.widget_next_none);
                sub = words.getString(R.string.widget_next_none_body);
            } else {
                String teacher = clean(next.optString("teacherName"), 24);
                String title = clean(next.optString("title"), 40);
                main = teacher.isEmpty() ? title
                        : title.isEmpty() ? teacher
                        : teacher + words.getString(R.string.widget_name_separator) + title;
                if (main.isEmpty()) main = label;
                sub = when(start, look.locale(), words.getString(R.string.widget_separator));
            }
        }
        view.setTextViewText(R.id.widget_label, label);
        view.setTextColor(R.id.widget_label, look.accent());
        show(view, R.id.widget_main, main, look.text());
        show(view, R.id.widget_sub, sub, look.muted());
        view.setContentDescription(R.id.widget_root,
                join(words.getString(R.string.widget_separator), label, main, sub));
        view.setOnClickPendingIntent(R.id.widget_root, open(context, path, 0x1D02, "next"));
        return view;
    }

    /** The sign-in or summary-off lines of a widget that shows no account data; null otherwise. */
    private static String[] idle(Context words, int state) {
        if (state == SIGNED_OUT) {
            return new String[] {words.getString(R.string.widget_sign_in),
                    words.getString(R.string.widget_sign_in_body)};
        }
        if (state == OFF) {
            return new String[] {words.getString(R.string.widget_summary_off),
                    words.getString(R.string.widget_summary_off_body)};
        }
        return null;
    }

    /** Unread: the count from data.unread, shown as 99+ above 99, or the none line at zero. */
    private static RemoteViews unread(Context context, Context words, WidgetLook look, int state,
                                      JSONObject data) {
        RemoteViews view = frame(context, R.layout.widget_unread, look);
        String label = words.getString(R.string.widget_unread_name);
        String main;
        String sub = "";
        String path = "/?page=orders";
        String[] idle = idle(words, state);
        if (idle != null) {
            main = idle[0];
            sub = idle[1];
        } else {
            JSONObject unread = data == null ? null : data.optJSONObject("unread");
            int count = unread == null ? 0 : Math.max(0, unread.optInt("count"));
            main = count == 0 ? words.getString(R.string.widget_unread_none)
                    : count > 99 ? "99+" : String.valueOf(count);
            path = "/chat";
        }
        view.setTextViewText(R.id.widget_label, label);
        view.setTextColor(R.id.widget_label, look.accent());
        show(view, R.id.widget_main, main, look.text());
        show(view, R.id.widget_sub, sub, look.muted());
        view.setContentDescription(R.id.widget_root,
                join(words.getString(R.string.widget_separator), label, main, sub));
        view.setOnClickPendingIntent(R.id.widget_root, open(context, path, 0x1D03, "unread"));
        return view;
    }

    /** Shortcuts: four fixed targets separated by three rules; needs no account. */
    private static RemoteViews shortcuts(Context context, Context words, WidgetLook look) {
        RemoteViews view = frame(context, R.layout.widget_shortcuts, look);
        view.setInt(R.id.widget_rule_2, "setBackgroundColor", look.line());
        view.setInt(R.id.widget_rule_3, "setBackgroundColor", look.line());
        shortcut(context, view, look, R.id.widget_ask, words.getString(R.string.shortcut_ask),
                "/?page=guide&path=explore", 0x1D04, "ask");
        shortcut(context, view, look, R.id.widget_chat, words.getString(R.string.shortcut_chat),
                "/chat", 0x1D05, "chat");
        shortcut(context, view, look, R.id.widget_consultations,
                words.getString(R.string.shortcut_consultations),
                "/?page=orders&section=consultations", 0x1D06, "consultations");
        shortcut(context, view, look, R.id.widget_daily, words.getString(R.string.shortcut_daily),
                "/?page=guide&path=today", 0x1D07, "daily");
        return view;
    }

    private static void shortcut(Context context, RemoteViews view, WidgetLook look, int id,
                                 String label, String path, int request, String name) {
        view.setTextViewText(id, label);
        view.setTextColor(id, look.text());
        view.setContentDescription(id, label);
        view.setOnClickPendingIntent(id, open(context, path, request, name));
    }

    /**
     * Opens the app on an in-app path, the way notifications do. Each target has its own request
     * code and data URI, so the pending intents never replace one another.
     */
    private static PendingIntent open(Context context, String path, int request, String name) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("vip.wuven.android.NOTIFICATION")
                .setData(Uri.parse("wuven-widget://" + name))
                .putExtra(Push.EXTRA_URL, Config.link(context, path, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, request, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Sets the text and colour, hiding the view when the text is empty. */
    private static void show(RemoteViews view, int id, CharSequence text, int color) {
        view.setTextViewText(id, text == null ? "" : text);
        view.setTextColor(id, color);
        view.setViewVisibility(id, TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** A mark in the accent colour before the body; an empty body gives an empty line. */
    private static CharSequence labelled(String mark, String body, int accent) {
        if (body == null || body.isEmpty()) return "";
        if (mark == null || mark.isEmpty()) return body;
        SpannableString line = new SpannableString(mark + " " + body);
        line.setSpan(new ForegroundColorSpan(accent), 0, mark.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return line;
    }

    /** Joins the non-empty parts with the separator, for content descriptions. */
    private static String join(String separator, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(separator);
            out.append(part);
        }
        return out.toString();
    }

    /** Collapses whitespace and cuts to limit chars. */
    private static String clean(String value, int limit) {
        String text = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    /** Month, day and weekday in the widget language, e.g. "Tue, Mar 5" or "3月5日周二". */
    private static String date(long at, Locale locale) {
        ZonedDateTime when = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        return format(when, locale, "MMMdEEE", "M/d");
    }

    /** Date, separator and 24-hour time of a session start on the device clock. */
    private static String when(long at, Locale locale, String separator) {
        ZonedDateTime time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        return format(time, locale, "MMMdEEE", "M/d") + separator
                + String.format(Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
    }

    private static String format(ZonedDateTime when, Locale locale, String skeleton, String fallback) {
        try {
            String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
            return when.format(DateTimeFormatter.ofPattern(pattern, locale));
        } catch (RuntimeException ordinary) {
            return when.format(DateTimeFormatter.ofPattern(fallback, locale));
        }
    }

    /** Null and malformed JSON both give null. */
    private static JSONObject parse(String value) {
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException ordinary) {
            return null;
        }
    }
}
