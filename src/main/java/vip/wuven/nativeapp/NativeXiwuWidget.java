/*
 * Keeps a home-screen card and an in-app preview that show the Xiwu figure with a line of speech.
 * The line is chosen from the time of day, the cached weather and how long it has been since the
 * app was last opened. A signed-in user with a known birth sign also gets a daily do/skip pair.
 * Every entry point (widget updates, app resume, sign-out, account change, preview) goes through
 * refreshAsync, which runs refresh on a worker thread under LOCK. refresh fetches the day's
 * almanac, weather and account summary into one SharedPreferences file, then render redraws every
 * placed card. Drawing never makes a request: Day reads only that cache, the visit date and the
 * session, and draw turns it into RemoteViews.
 */
package vip.wuven.nativeapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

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
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.R;
import vip.wuven.android.WidgetLook;
import vip.wuven.android.Widgets;

/*
 * 桌面上的西梧卡片：按时段和上次打开应用的远近换画和话，登录且填了生日时显示属相的宜忌。
 */
public final class NativeXiwuWidget extends AppWidgetProvider {
    /**
     * Name of the SharedPreferences file that holds every cached value used here. The weather city
     * and the session token are read from other files.
     */
    private static final String PREFS = "wuven.native.xiwu";
    /**
     * Milliseconds in a minute. Every throttle and freshness window is written as a multiple of
     * it, e.g. 50 * MINUTE is 3,000,000 ms.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Colour of the small label marks in the normal look; draw swaps in another value for the
     * seasonal look.
     */
    private static final int GOLD = 0xFFFFE08C;

    /* 距上次打开应用的远近。 */
    private static final int NEWCOMER = 0;
    /**
     * stage returns one of these codes. After the first two, the five one-day-gap stages split
     * yesterday's absence by the current hour, and the last two cover longer absences.
     */
    private static final int VISITED = 1;         // 今天来过
    private static final int LATE_NIGHT = 2;
    private static final int MORNING = 3;
    private static final int AFTERNOON = 4;
    private static final int EVENING = 5;
    private static final int LATE = 6;
    private static final int MISSED = 7;          // 两到七天没来
    private static final int AWAY = 8;            // 超过七天没来

    /* 一天里的时段。 */
    private static final int SLOT_MORNING = 0;
    /**
     * slot(hour) returns one of these, and SLOT_NIGHT is also its fallback, so every hour outside
     * the daytime ranges lands there.
     */
    private static final int SLOT_NOON = 1;
    private static final int SLOT_AFTERNOON = 2;
    private static final int SLOT_EVENING = 3;
    private static final int SLOT_NIGHT = 4;

    /** 十二属相，存储用的英文键。 */
    private static final String[] SIGNS = {
            "rat", "ox", "tiger", "rabbit", "dragon", "snake",
            "horse", "goat", "monkey", "rooster", "dog", "pig"
    };
    /**
     * Display names in the same order as SIGNS. Row 0 is simplified Chinese, row 1 traditional and
     * row 2 English, and a SIGNS index picks the column.
     */
    private static final String[][] ANIMALS = {
            {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"},
            {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"},
            {"Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Goat",
                    "Monkey", "Rooster", "Dog", "Pig"}
    };

    /* 两个属相之间的关系。 */
    private static final int CLASH = 0;
    /**
     * Codes returned by relation and carried as text in the third slot of fortune's result; pools
     * and relationLabel switch on them.
     */
    private static final int HARMONY = 1;
    private static final int TRINE = 2;
    private static final int HARM = 3;
    private static final int OWN = 4;
    private static final int PLAIN = 5;

    /**
     * Serialises refresh, so two worker threads never fetch or write the cache at the same time;
     * each one waits for the other's whole fetch-and-render pass.
     */
    private static final Object LOCK = new Object();

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive after onUpdate returns, and refreshAsync finishes it
        // in its finally block even when the refresh throws.
        refreshAsync(context, goAsync(), false, null);
    }

    /** 最后一张卡片被移除时清掉缓存。 */
    @Override
    public void onDisabled(Context context) {
        // Only the day and account caches are dropped here. The visit date and birth sign stay, so
        // a card added later still knows the stage and sign.
        prefs(context).edit()
                .remove("today").remove("today-key").remove("today-at").remove("today-tried")
                .remove("account").remove("account-at").remove("account-tried")
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reports whether at least one card is on the home screen. Any runtime failure from the
     * manager counts as none, so callers simply skip their refresh.
     */
    static boolean placed(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            return manager != null && manager.getAppWidgetIds(
                    new ComponentName(context, NativeXiwuWidget.class)).length > 0;
        } catch (RuntimeException ordinary) {
            return false;
        }
    }

    /*
     * 回到应用时调用：先记下今天来过，再在桌面上有卡片时刷新；登录用户的生日属相最多十分钟重拉一次。
     */
    static void visited(NativeActivity activity) {
        // The visit is stored before any redraw, so the card drawn below already sees today's
        // visit and shows the VISITED stage instead of yesterday's sulk.
        recordVisit(activity);
        // A failure in the shared resume hook is swallowed so it cannot stop the card update.
        try { Widgets.appResumed(activity, signedIn(activity)); }
        catch (RuntimeException ordinary) { }
        // With no card placed there is nothing to redraw, and the birth-profile fetch is skipped
        // as well.
        if (!placed(activity)) return;
        if (!signedIn(activity)) {
            // 退出登录后把残留的属相和账号数据清掉
            if (prefs(activity).contains("sign") || prefs(activity).contains("account")) {
                // forget redraws by itself when a card is placed, so this branch needs no separate
                // refresh.
                forget(activity);
            } else {
                refreshAsync(activity, null, false, null);
            }
        } else {
            SharedPreferences store = prefs(activity);
            // sign-at is written only after a 200 reply, so a failed fetch is retried on the next
            // resume instead of waiting out ten minutes.
            if (System.currentTimeMillis() - store.getLong("sign-at", 0L) > 10 * MINUTE) {
                activity.get("/api/birth-profile", data -> {
                    // The session is checked again because the user may sign out while the request
                    // is in flight; a late reply must not bring the sign back.
                    if (data.optInt("_httpStatus") == 200 && signedIn(activity)) {
                        JSONObject profile = data.optJSONObject("profile");
                        // zodiac returns the sign key plus a "1" or "0" unsure flag. A missing
                        // profile or unreadable birth date leaves sign null, which removes any
                        // stored sign.
                        String[] sign = profile == null
                                ? null : zodiac(profile.optString("birthDate"));
                        SharedPreferences.Editor edit = prefs(activity).edit()
                                .putLong("sign-at", System.currentTimeMillis());
                        if (sign == null) {
                            edit.remove("sign").remove("sign-unsure");
                        } else {
                            edit.putString("sign", sign[0])
                                    .putBoolean("sign-unsure", "1".equals(sign[1]));
                        }
                        edit.apply();
                    }
                    // The card is redrawn whatever the status, so a non-200 reply still shows the
                    // cached data.
                    refreshAsync(activity, null, false, null);
                }, failure -> refreshAsync(activity, null, false, null));
            } else {
                refreshAsync(activity, null, false, null);
            }
        }
    }

    /** 退出登录时调用，清掉属相和账号数据。 */
    static void forget(Context context) {
        // sign-at is removed too, so the next signed-in resume fetches the birth profile at once.
        prefs(context).edit()
                .remove("sign").remove("sign-unsure").remove("sign-at")
                .remove("account").remove("account-at").remove("account-tried")
                .apply();
        if (placed(context)) refreshAsync(context, null, false, null);
    }

    /* 换了账号：丢掉旧账号的数据并强制重拉。 */
    static void accountChanged(Context context) {
        // Only account data is dropped. The refresh that follows passes now=true, which skips
        // every freshness and retry window in account.
        prefs(context).edit()
                .remove("account").remove("account-at").remove("account-tried")
                .apply();
        if (placed(context)) refreshAsync(context, null, true, null);
    }

    /** 记下今天打开过应用。 */
    private static void recordVisit(Context context) {
        SharedPreferences store = prefs(context);
        // Dates are stored as ISO strings from LocalDate.toString, e.g. 2024-03-05; an unreadable
        // stored value parses to null and is overwritten.
        LocalDate today = LocalDate.now();
        LocalDate day = day(store.getString("visit", null));
        // A stored date on or after today is left alone. The write therefore happens at most once
        // a day, and a later date is never moved back.
        if (day != null && !day.isBefore(today)) return;
        store.edit().putString("visit", today.toString()).apply();
    }

    /* ——拉取—— */

    private static void refreshAsync(Context context, BroadcastReceiver.PendingResult pending,
                                     boolean now, Runnable then) {
        // The application context is captured so the worker thread holds no activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Anything thrown, errors included, is swallowed, and the card keeps whatever it
                // drew last.
                refresh(appContext, now);
            } catch (Throwable ordinary) {
                // 刷新失败时照样收尾
            } finally {
                // pending comes from goAsync and must be finished exactly once, or the system
                // treats the broadcast as still running. then runs on this worker thread, not the
                // UI thread.
                if (pending != null) pending.finish();
                if (then != null) then.run();
            }
        }, "wuven-xiwu-widget").start();
    }

    private static void refresh(Context context, boolean now) {
        synchronized (LOCK) {
            SharedPreferences store = prefs(context);
            // One timestamp is used for every window check and write in this pass, so all of them
            // agree.
            long ts = System.currentTimeMillis();
            String lang = NativeReminders.language(context);
            String today = LocalDate.now().toString();
            String zone = ZoneId.systemDefault().getId();
            String city = context.getSharedPreferences("wuven-home-weather", Context.MODE_PRIVATE)
                    .getString("city", "");
            // The key ties the cached almanac to date, language and weather city, e.g.
            // "2024-03-05|en|" when no city is set; changing the language or the city forces a
            // fetch.
            String homeKey = today + "|" + lang + "|" + city;
            JSONObject cached = parse(store.getString("today", null));
            boolean sameDay = homeKey.equals(store.getString("today-key", ""));
            // 缓存换日、缺失或带天气且超过五十分钟时重拉，失败后十分钟内不再试
            if ((!sameDay || cached == null
                            || cached.optJSONObject("care") != null
                            && ts - store.getLong("today-at", 0L) >= 50 * MINUTE)
                    && ts - store.getLong("today-tried", 0L) > 10 * MINUTE) {
                // The attempt is stamped before the request, so a failed or rejected reply still
                // holds off retries for ten minutes.
                store.edit().putLong("today-tried", ts).apply();
                // place is sent only when a city is set. get returns null for any non-200 status,
                // which leaves response null and the old cache in place.
                JSONObject response = parse(get("/api/app/today?lang=" + enc(lang)
                        + "&date=" + enc(today) + "&tz=" + enc(zone)
                        + (city.isEmpty() ? "" : "&place=" + enc(city)), null));
                JSONObject almanac = response == null ? null
                        : response.optJSONObject("almanac");
                // 只收下日期对得上、内容完整的黄历
                if (almanac != null && today.equals(almanac.optString("date"))
                        && !almanac.optString("day").isEmpty()
                        && !almanac.optString("good").isEmpty()) {
                    // Only almanac and care are kept; any other fields in the reply are dropped.
                    JSONObject todayCache = new JSONObject();
                    try {
                        todayCache.put("almanac", almanac);
                        if (response.optJSONObject("care") != null) {
                            todayCache.put("care", response.optJSONObject("care"));
                        }
                    } catch (JSONException ignored) { }
                    // today-at is written only on a successful store, so both the 50-minute
                    // weather window here and Day's three-hour window count from the last good
                    // fetch.
                    store.edit().putString("today", todayCache.toString())
                            .putString("today-key", homeKey).putLong("today-at", ts).apply();
                }
            }
            // The account pass runs even when the almanac fetch was skipped or failed. render then
            // draws from whatever the cache now holds.
            account(context, store, lang, ts, now);
            render(context);
        }
    }

    /* 拉取账号相关的下一场咨询和未读数。 */
    private static void account(Context context, SharedPreferences store,
                                String lang, long ts, boolean now) {
        // Token, expiry and the app's own last copy of the widget data come from this separate
        // file.
        SharedPreferences session = context.getSharedPreferences(
                "wuven.widget", Context.MODE_PRIVATE);
        String token = session.getString("token", null);
        // An empty or unparsable expiresAt counts as not expired, since expired needs a positive
        // parsed time; only a parsed time in the past stops the fetch.
        if (!signedIn(context) || TextUtils.isEmpty(token)
                || expired(session.getString("expiresAt", ""), ts)) {
            // Account data is dropped when signed out or without a token, while account-tried is
            // kept.
            if (store.contains("account")) {
                store.edit().remove("account").remove("account-at").apply();
            }
            return;
        }
        // 应用刚拉过的数据够新就直接用
        JSONObject cached = parse(session.getString("data", null));
        // With now=false, a copy under 15 minutes old that the session marks as signed in is
        // reused without a request; e.g. fetchedAt ten minutes ago is stored as is.
        if (!now && session.getBoolean("signedIn", false) && cached != null
                && ts - session.getLong("fetchedAt", 0L) < 15 * MINUTE) {
            store(store, cached, ts);
            return;
        }
        // Without now, data stored under 15 minutes ago is kept and a try under 5 minutes ago is
        // not repeated; now=true skips both checks.
        if (ts - store.getLong("account-at", 0L) < 15 * MINUTE && !now) return;
        if (!now && ts - store.getLong("account-tried", 0L) < 5 * MINUTE) return;
        // Stamped before the request so that failures also wait out the five minutes.
        store.edit().putLong("account-tried", ts).apply();
        String[] payload = new String[1];
        // The token goes out as a bearer header, and payload receives the body only on 200.
        int status = request("/api/app/widget?lang=" + enc(lang), token, payload);
        if (status == 200) {
            JSONObject data = parse(payload[0]);
            // An unparsable body leaves the previous account data untouched.
            if (data != null) store(store, data, ts);
            return;
        }
        if (status == 401) {
            // 401 drops the cached account data. Any other failure, including -1 for network
            // errors, keeps it.
            store.edit().remove("account").remove("account-at").apply();
        }
    }

    /** 只存卡片用得到的几项。 */
    private static void store(SharedPreferences store, JSONObject from, long ts) {
        // Only the next session's start and teacher name and the unread count are copied, so the
        // cache stays small and Day reads just these.
        JSONObject keep = new JSONObject();
        try {
            JSONObject next = from.optJSONObject("next");
            if (next != null) {
                keep.put("next", new JSONObject()
                        .put("startAt", next.optString("startAt"))
                        .put("teacherName", cut(next.optString("teacherName"), 16)));
            }
            JSONObject unread = from.optJSONObject("unread");
            // The count is clamped to 0..999: 1500 stores 999, -3 stores 0, and a missing unread
            // object stores 0.
            keep.put("unread", unread == null ? 0
                    : Math.max(0, Math.min(999, unread.optInt("count"))));
        } catch (JSONException ignored) {
            // On a JSON failure the old account data and its timestamp stay unchanged.
            return;
        }
        store.edit().putString("account", keep.toString()).putLong("account-at", ts).apply();
    }

    /** 只按本地缓存重画所有卡片。 */
    static void render(Context context) {
        // Redraws from local state without any request. One RemoteViews is built and sent to every
        // placed card, so all cards look the same.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, NativeXiwuWidget.class));
        if (ids == null || ids.length == 0) return;
        RemoteViews view = draw(context, new Day(context), WidgetLook.read(context));
        manager.updateAppWidget(ids, view);
    }

    /**
     * 应用内的卡片预览，不接收触摸。
     */
    static View preview(NativeActivity activity) {
        // Intercepting every touch keeps the click intents set in draw from firing inside the app.
        FrameLayout host = new FrameLayout(activity) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        // Children are hidden from accessibility, and fill gives the host one spoken description
        // instead.
        host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        fill(activity, host);
        // 还没有今天的数据时拉一次，拉完再重画
        if (prefs(activity).getString("today", null) == null) {
            // then runs on the worker thread, so the refill is posted to the UI thread. It is
            // skipped if the activity is finishing or the host is no longer attached.
            refreshAsync(activity, null, false, () -> activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && host.isAttachedToWindow()) {
                    fill(activity, host);
                }
            }));
        }
        return host;
    }

    private static void fill(NativeActivity activity, FrameLayout host) {
        // Clears the previous drawing so repeated fills never stack views.
        host.removeAllViews();
        Day day = new Day(activity);
        host.setContentDescription(day.spoken());
        try {
            // The same RemoteViews built for the home screen is inflated locally with apply, so
            // the preview matches the card.
            host.addView(
                    draw(activity, day, WidgetLook.read(activity)).apply(activity, host),
                    new FrameLayout.LayoutParams(-1, -1));
        } catch (RuntimeException ordinary) {
            // 画不出卡片时只显示西梧的话
            host.setBackground(NativeInvites.widgetGround(activity));
            TextView only = new TextView(activity);
            only.setText(day.said);
            only.setTextColor(0xFFF3EEE4);
            only.setTextSize(17f);
            only.setTypeface(NativeInvites.serif());
            only.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
            host.addView(only, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /** 圣诞装扮版的西梧图。 */
    static int christmas(int pose) {
        // Maps each base pose to its dressed variant; any other id is returned unchanged.
        if (pose == R.drawable.widget_xiwu_cross) return R.drawable.widget_xiwu_cross_christmas;
        if (pose == R.drawable.widget_xiwu_eat) return R.drawable.widget_xiwu_eat_christmas;
        if (pose == R.drawable.widget_xiwu_friendly) return R.drawable.widget_xiwu_friendly_christmas;
        if (pose == R.drawable.widget_xiwu_lounging) return R.drawable.widget_xiwu_lounging_christmas;
        if (pose == R.drawable.widget_xiwu_magic) return R.drawable.widget_xiwu_magic_christmas;
        if (pose == R.drawable.widget_xiwu_read) return R.drawable.widget_xiwu_read_christmas;
        if (pose == R.drawable.widget_xiwu_side_eye) return R.drawable.widget_xiwu_side_eye_christmas;
        if (pose == R.drawable.widget_xiwu_sleep) return R.drawable.widget_xiwu_sleep_christmas;
        if (pose == R.drawable.widget_xiwu_tear) return R.drawable.widget_xiwu_tear_christmas;
        if (pose == R.drawable.widget_xiwu_wake) return R.drawable.widget_xiwu_wake_christmas;
        if (pose == R.drawable.widget_xiwu_wave) return R.drawable.widget_xiwu_wave_christmas;
        if (pose == R.drawable.widget_xiwu_worried) return R.drawable.widget_xiwu_worried_christmas;
        return pose;
    }

    private static RemoteViews draw(Context context, Day day, WidgetLook look) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_xiwu);
        // look.christmas switches background, text colours, seal and pill drawables. garland and
        // dressed are separate switches read from the same WidgetLook.
        boolean season = look.christmas;
        int ink = season ? 0xFFF5EEE0 : 0xFFFFFFFF;
        int gold = season ? 0xFFE6CF9C : GOLD;
        // The seasonal background replaces the slot or stage sky entirely.
        view.setInt(R.id.widget_root, "setBackgroundResource",
                season ? R.drawable.widget_bg_christmas : day.sky);
        view.setViewVisibility(R.id.widget_garland, look.garland ? View.VISIBLE : View.GONE);
        // 有彩灯时顶边留得更多
        float density = context.getResources().getDisplayMetrics().density;
        // setViewPadding takes pixels, so dp values are scaled by density; e.g. at density 2.75
        // the 24 dp garland top becomes 66 px.
        view.setViewPadding(R.id.widget_words, Math.round(16 * density),
                Math.round((look.garland ? 24 : 12) * density),
                Math.round(2 * density), Math.round(11 * density));
        view.setImageViewResource(R.id.widget_figure,
                look.dressed ? christmas(day.picture) : day.picture);
        // 170 of 255 dims the figure when Day marks it faded.
        view.setInt(R.id.widget_figure, "setImageAlpha", day.faded ? 170 : 255);

        int[] paint = {
                R.id.widget_label, R.id.widget_fortune, R.id.widget_card,
                R.id.widget_detail, R.id.widget_question, R.id.widget_pill, R.id.widget_note
        };
        // All body text shares ink; only the date gets its own colour.
        for (int id : paint) view.setTextColor(id, ink);
        view.setTextColor(R.id.widget_date, season ? 0xFFC7CFC4 : 0xE6FFFFFF);
        view.setTextViewText(R.id.widget_label, day.header);
        view.setTextViewText(R.id.widget_date, day.date);
        // The seal shows only when fortune produced a pair, because Day sets seal empty otherwise.
        if (day.seal.isEmpty()) {
            view.setViewVisibility(R.id.widget_seal, View.GONE);
        } else {
            view.setViewVisibility(R.id.widget_seal, View.VISIBLE);
            view.setTextViewText(R.id.widget_seal, day.seal);
            view.setInt(R.id.widget_seal, "setBackgroundResource",
                    season ? R.drawable.widget_seal_christmas : R.drawable.widget_seal);
        }

        // labelled returns an empty string for an empty body, so show hides these rows whenever
        // good or avoid is empty.
        show(view, R.id.widget_fortune, labelled(day.goodLabel, day.good, gold));
        show(view, R.id.widget_card, labelled(day.avoidLabel, day.avoid, gold));
        // A mark is added only when detailMark is set; Day leaves it empty in every branch, so the
        // detail row shows plain text.
        show(view, R.id.widget_detail, day.detail.isEmpty() ? ""
                : day.detailMark.isEmpty() ? day.detail
                : labelled(day.detailMark, day.detail, gold));
        if (day.good.isEmpty()) {
            // 没有宜忌时，西梧的话放在正中
            show(view, R.id.widget_question, day.said);
            show(view, R.id.widget_pill, "");
        } else {
            show(view, R.id.widget_question, "");
            // With a pair shown, the speech moves into the pill and the centred slot is hidden.
            show(view, R.id.widget_pill, day.said);
            view.setInt(R.id.widget_pill, "setBackgroundResource",
                    season ? R.drawable.widget_pill_christmas : R.drawable.widget_pill);
        }
        // noteMark is an arrow for invitations and empty for the unread line.
        show(view, R.id.widget_note, day.note.isEmpty() ? ""
                : labelled(day.noteMark, day.note, gold));

        // The whole card opens the invitation path; detail and note get their own targets only
        // when Day gives them a path.
        view.setOnClickPendingIntent(R.id.widget_root,
                NativeReminders.open(context, day.invitePath, 0x1CE9, "wuven-xiwu://invite"));
        if (!day.detailPath.isEmpty()) {
            view.setOnClickPendingIntent(R.id.widget_detail,
                    NativeReminders.open(context, day.detailPath, 0x1CEB, "wuven-xiwu://detail"));
        }
        if (!day.notePath.isEmpty()) {
            view.setOnClickPendingIntent(R.id.widget_note,
                    NativeReminders.open(context, day.notePath, 0x1CEA, "wuven-xiwu://note"));
        }
        // The root is described by spoken(), so screen readers get the card as one sequence of
        // sentences.
        view.setContentDescription(R.id.widget_root, day.spoken());
        return view;
    }

    /**
     * 前面带一个金色小号标记的文字；正文为空时返回空串。
     */
    private static CharSequence labelled(String mark, String body, int gold) {
        // For mark "Do" and body "A walk outside" the text becomes "Do A walk outside", with the
        // colour and 0.9 size covering only characters 0 to 2.
        if (body == null || body.isEmpty()) return "";
        if (mark == null || mark.isEmpty()) return body;
        SpannableString line = new SpannableString(mark + " " + body);
        line.setSpan(new ForegroundColorSpan(gold), 0, mark.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new RelativeSizeSpan(0.9f), 0, mark.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return line;
    }

    /**
     * 设置文字，空文字时隐藏。
     */
    private static void show(RemoteViews view, int id, CharSequence text) {
        // null is written as an empty string. GONE, unlike INVISIBLE, lets the layout close the
        // gap.
        view.setTextViewText(id, text == null ? "" : text);
        view.setViewVisibility(id, TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * 按上次打开应用的日期和现在的钟点定出阶段。
     */
    private static int stage(LocalDate visit, LocalDate today, int hour) {
        // Examples: a visit yesterday at hour 21 gives LATE, three days ago MISSED, eight days
        // AWAY. A visit dated after today gives a negative count and is still VISITED.
        if (visit == null) return NEWCOMER;
        long days = ChronoUnit.DAYS.between(visit, today);
        if (days <= 0) return VISITED;
        // Only a one-day gap is split by hour: before 6, before 12, before 17, before 20, and then
        // LATE.
        if (days == 1) {
            if (hour < 6) return LATE_NIGHT;
            if (hour < 12) return MORNING;
            if (hour < 17) return AFTERNOON;
            if (hour < 20) return EVENING;
            return LATE;
        }
        if (days <= 7) return MISSED;
        return AWAY;
    }

    private static int slotSky(int slot) {
        // Any unknown slot falls to the night sky.
        switch (slot) {
            case SLOT_MORNING:
                return R.drawable.widget_sky_morning;
            case SLOT_NOON:
                return R.drawable.widget_sky_noon;
            case SLOT_AFTERNOON:
                return R.drawable.widget_sky_afternoon;
            case SLOT_EVENING:
                return R.drawable.widget_sky_evening;
            default:
                return R.drawable.widget_sky_night;
        }
    }

    /** 这些阶段下西梧要说阶段的话。 */
    private static boolean sulks(int stage) {
        // VISITED and the one-day stages before LATE are not listed, so they get the slot tip
        // instead of a stage line.
        return stage == NEWCOMER || stage == LATE || stage == MISSED || stage == AWAY;
    }

    /**
     * 天气对应的姿势：服务端给了认得的就用，否则按天空和体感温度推。
     */
    private static String pose(JSONObject real) {
        // optString gives an empty string when pose is absent, which falls through to the derived
        // choice.
        String chosen = real.optString("pose");
        switch (chosen) {
            case "sip":
            case "fan":
            case "bundle":
            case "stretch":
            case "umbrella":
            case "snow":
            case "storm":
            case "shiver":
                return chosen;
            default:
        }
        String sky = real.optString("sky");
        // The default of 20 falls in none of the temperature bands, so without feels the result is
        // stretch unless the sky forces a pose.
        double feels = real.optDouble("feels", 20);
        // Sky wins over temperature: rain at feels 2 gives umbrella, not shiver. Without storm,
        // snow or rain, feels 30 gives sip, 10 gives bundle and 4 gives shiver.
        if ("storm".equals(sky)) return "storm";
        if ("snow".equals(sky)) return "snow";
        if ("rain".equals(sky)) return "umbrella";
        if (feels <= 5) return "shiver";
        if (feels <= 12) return "bundle";
        if (feels >= 33) return "fan";
        if (feels >= 28) return "sip";
        return "stretch";
    }

    /**
     * 姿势归到冷、热、湿、温和四类。
     */
    private static String sky(String pose) {
        // Unknown or empty poses return null, including the empty string Day uses when there is no
        // weather; tip treats null as mild.
        switch (pose) {
            case "fan":
            case "sip":
                return "hot";
            case "bundle":
            case "snow":
            case "shiver":
                return "cold";
            case "storm":
            case "umbrella":
                return "wet";
            case "stretch":
                return "mild";
            default:
                return null;
        }
    }

    /**
     * Returns the position in SIGNS, or -1 for null or an unknown key; callers check for -1 before
     * indexing ANIMALS.
     */
    private static int index(String sign) {
        if (sign == null) return -1;
        for (int i = 0; i < SIGNS.length; i++) {
            if (SIGNS[i].equals(sign)) return i;
        }
        return -1;
    }

    /**
     * 由生日算属相：按农历年定；生日落在春节或立春附近、两种算法可能不一致时标为不确定。
     */
    static String[] zodiac(String birthDate) {
        // Only the exact yyyy-mm-dd shape is accepted; anything else, null included, gives null.
        if (birthDate == null || !birthDate.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        int year = Integer.parseInt(birthDate.substring(0, 4));
        int month = Integer.parseInt(birthDate.substring(5, 7));
        int day = Integer.parseInt(birthDate.substring(8, 10));
        // A coarse range check. An impossible date such as 2001-02-30 passes here, then the
        // non-lenient calendar below throws and the result is null.
        if (year < 1900 || year > 2100 || month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        try {
            // The date is fixed at noon in one zone, so the lunar lookup sees the same day
            // whatever the device zone is.
            TimeZone zone = TimeZone.getTimeZone("Asia/Shanghai");
            GregorianCalendar legal = new GregorianCalendar(zone);
            legal.clear();
            legal.setLenient(false);
            legal.set(year, month - 1, day, 12, 0, 0);
            long at = legal.getTimeInMillis();
            ChineseCalendar lunar = new ChineseCalendar(zone);
            lunar.setTimeInMillis(at);
            int lunarYear = lunar.get(ChineseCalendar.YEAR);
            if (lunarYear < 1) return null;
            // ICU's ChineseCalendar YEAR counts 1 to 60 within the sixty-year cycle, and cycle
            // year 1 is a rat year, so subtracting one and taking mod 12 indexes SIGNS.
            String principal = SIGNS[Math.floorMod(lunarYear - 1, 12)];
            // 按立春（取二月四日）换年
            int solarYear = month < 2 || month == 2 && day < 4 ? year - 1 : year;
            // 1984 maps to index 0 here, so 1990 gives floorMod(6, 12) = 6, horse.
            String solarCycle = SIGNS[Math.floorMod(solarYear - 1984, 12)];
            boolean nearNewYear = (month == 1 && day >= 20) || (month == 2 && day <= 20);
            boolean crossed = month == 2 && day >= 3 && day <= 5;
            // 3 to 5 February is always unsure. From 20 January to 20 February a date is unsure
            // only when the two methods disagree. fortune shows no pair for an unsure sign.
            boolean unsure = crossed || (nearNewYear && !principal.equals(solarCycle));
            return new String[]{principal, unsure ? "1" : "0"};
        } catch (RuntimeException uncomputable) {
            return null;
        }
    }

    /** 两个属相的关系：相同、相冲、六合、相害、三合，其余为平。 */
    private static int relation(int force, int topic) {
        // Worked index pairs: 0 and 6 clash; 2 and 11 sum to 13, which is 1 mod 12, harmony; 0 and
        // 7 sum to 7, harm; 0 and 4 share remainder 0 mod 4, trine; 0 and 3 are plain. The checks
        // run in this order, so a pair gets the first rule it meets.
        force = Math.floorMod(force, 12);
        topic = Math.floorMod(topic, 12);
        if (force == topic) return OWN;
        if ((force + 6) % 12 == topic) return CLASH;
        int sum = (force + topic) % 12;
        if (sum == 1) return HARMONY;
        if (sum == 7) return HARM;
        if (force % 4 == topic % 4) return TRINE;
        return PLAIN;
    }

    /**
     * Gives each date a distinct, increasing number by counting months as 31 days and years as
     * 372: 2024-03-05 is 2024*372 + 3*31 + 5 = 753026. Unreadable dates give 0.
     */
    private static int dayNumber(String date) {
        LocalDate value = day(date);
        return value == null ? 0 : value.getYear() * 372 + value.getMonthValue() * 31
                + value.getDayOfMonth();
    }

    /**
     * 按关系给出宜、忌两组候选。
     */
    private static String[][][] pools(int force, boolean high) {
        // Index 0 is the do list and index 1 the skip list. Each entry holds simplified,
        // traditional and English text, and pick chooses one by seed.
        switch (force) {
            case CLASH:
                return new String[][][]{{
                        {"放慢节奏", "放慢節奏", "Slowing down"},
                        {"早点休息", "早點休息", "Resting early"},
                        {"多留余地", "多留餘地", "Leaving room"},
                        {"先听再说", "先聽再說", "Listening first"},
                }, {
                        {"冲动决定", "衝動決定", "Snap decisions"},
                        {"和人争执", "和人爭執", "Arguing"},
                        {"熬夜硬撑", "熬夜硬撐", "Pushing through the night"},
                        {"冲动消费", "衝動消費", "Impulse buys"},
                }};
            case HARMONY:
                return new String[][][]{{
                        {"约人聊聊", "約人聊聊", "Meeting for a chat"},
                        {"一起做事", "一起做事", "Working together"},
                        {"主动联系", "主動聯絡", "Reaching out"},
                        {"说声谢谢", "說聲謝謝", "Saying thank you"},
                }, {
                        {"闷着不说", "悶著不說", "Keeping it in"},
                        {"独自硬扛", "獨自硬扛", "Carrying it alone"},
                        {"临时爽约", "臨時爽約", "Cancelling late"},
                        {"一拖再拖", "一拖再拖", "Putting it off"},
                }};
            case TRINE:
                return new String[][][]{{
                        {"出门走走", "出門走走", "A walk outside"},
                        {"见见朋友", "見見朋友", "Seeing friends"},
                        {"开个好头", "開個好頭", "Making a start"},
                        {"理理计划", "理理計畫", "Sorting your plans"},
                }, {
                        {"犹豫太久", "猶豫太久", "Dithering"},
                        {"窝着不动", "窩著不動", "Staying stuck"},
                        {"想得太多", "想得太多", "Overthinking"},
                        {"推掉邀约", "推掉邀約", "Turning invites down"},
                }};
            case HARM:
                return new String[][][]{{
                        {"少说多听", "少說多聽", "Listening more"},
                        {"照顾情绪", "照顧情緒", "Minding your mood"},
                        {"写写日记", "寫寫日記", "A few lines of journal"},
                        {"早点收工", "早點收工", "Finishing early"},
                }, {
                        {"说重话", "說重話", "Harsh words"},
                        {"翻旧账", "翻舊帳", "Raking up the past"},
                        {"背后议论", "背後議論", "Gossip"},
                        {"赌气", "賭氣", "Sulking"},
                }};
            case OWN:
                return new String[][][]{{
                        {"善待自己", "善待自己", "Being kind to yourself"},
                        {"好好吃饭", "好好吃飯", "A proper meal"},
                        {"慢慢来", "慢慢來", "Taking it slow"},
                        {"做点喜欢的", "做點喜歡的", "Something you enjoy"},
                }, {
                        {"勉强自己", "勉強自己", "Forcing yourself"},
                        {"熬夜", "熬夜", "Late nights"},
                        {"和人比较", "和人比較", "Comparing"},
                        {"硬撑", "硬撐", "Pushing too hard"},
                }};
            // PLAIN has only two do entries, and its skip list depends on high, which fortune sets
            // when the almanac kind is "yellow".
            default:
                return new String[][][]{{
                        {"先做一件小事", "先做一件小事", "One small thing first"},
                        {"按自己的节奏", "按自己的節奏", "Your own pace"},
                }, high ? new String[][]{
                        {"拖延", "拖延", "Putting things off"},
                        {"分心", "分心", "Distraction"},
                        {"久坐不动", "久坐不動", "Sitting all day"},
                        {"一直刷手机", "一直滑手機", "Endless scrolling"},
                } : new String[][]{
                        {"仓促决定", "倉促決定", "Rushed choices"},
                        {"硬撑到底", "硬撐到底", "Pushing too hard"},
                        {"熬夜", "熬夜", "Late nights"},
                        {"急着答复", "急著答覆", "Answering in a hurry"},
                }};
        }
    }

    /**
     * A non-empty member in the session snapshot means signed in; any runtime failure counts as
     * signed out.
     */
    private static boolean signedIn(Context context) {
        try {
            return !NativeSession.get(context).snapshot().member.isEmpty();
        } catch (RuntimeException ordinary) {
            return false;
        }
    }

    /**
     * Null or unparsable text gives null, which callers read as no visit or no date.
     */
    private static LocalDate day(String value) {
        if (value == null) return null;
        try {
            return LocalDate.parse(value);
        } catch (RuntimeException ordinary) {
            return null;
        }
    }

    /** 按语言格式化的月日，格式不可用时退回 "M/d"。 */
    private static String monthDay(ZonedDateTime when, String lang) {
        // Any language other than en or zh-TW gets simplified Chinese.
        Locale locale = "en".equals(lang) ? Locale.ENGLISH
                : "zh-TW".equals(lang) ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE;
        // The platform chooses the month-and-day order and style for the locale; if the resulting
        // pattern cannot be used, the plain M/d form takes over.
        String pattern = DateFormat.getBestDateTimePattern(locale, "MMMd");
        try {
            return when.format(DateTimeFormatter.ofPattern(pattern, locale));
        } catch (RuntimeException ordinary) {
            return when.format(DateTimeFormatter.ofPattern("M/d", locale));
        }
    }

    /** 四舍五入的度数，负数用减号。 */
    private static String degrees(double value) {
        // Callers pass NaN for a missing field, so missing values become an empty string that
        // later checks skip.
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        // Math.round rounds half up, so 21.6 gives 22°, -2.5 gives -2, and -0.4 gives 0, which
        // prints as 0° without a sign.
        long whole = Math.round(value);
        StringBuilder text = whole < 0 ? new StringBuilder("−") : new StringBuilder();
        if (whole < 0) whole = -whole;
        return text.append(whole).append("°").toString();
    }

    /** 合并空白并截到给定长度。 */
    private static String cut(String word, int limit) {
        // Example: "  A   B  " becomes "A B"; with limit 16, longer text keeps only its first 16
        // characters.
        String clean = word == null ? "" : word.trim().replaceAll("\\s+", " ");
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    /**
     * 解析 ISO 时间为毫秒，解析不了返回 -1。
     */
    private static long instant(String value) {
        // Instant.parse accepts only the UTC Z form, so an offset such as +08:00 needs the second
        // parse. -1 marks failure, and callers treat it as no time.
        if (value == null || value.isEmpty()) return -1;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (RuntimeException ignored) {
            try {
                return OffsetDateTime.parse(value).toInstant().toEpochMilli();
            } catch (RuntimeException wrong) {
                return -1;
            }
        }
    }

    private static boolean expired(String at, long now) {
        long ms = instant(at);
        // Unparsable times give -1 and so never count as expired.
        return ms > 0 && ms < now;
    }

    private static JSONObject parse(String value) {
        // Both null and malformed JSON give null, so callers need only one check.
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException ordinary) {
            return null;
        }
    }

    /**
     * null is encoded as an empty value, so a missing language still builds a well-formed query.
     */
    private static String enc(String value) {
        return Uri.encode(value == null ? "" : value);
    }

    private static String get(String path, String token) {
        String[] out = new String[1];
        // Collapses request to a body or null; any status other than 200 loses the body.
        int status = request(path, token, out);
        return status == HttpURLConnection.HTTP_OK ? out[0] : null;
    }

    /**
     * GET 请求；返回状态码，出错或响应超过 256 KB 时返回 -1。
     */
    private static int request(String path, String token, String[] out) {
        HttpURLConnection connection = null;
        try {
            // The host is fixed and path carries the query, so callers encode each query value
            // with enc.
            connection = (HttpURLConnection) new URL("https://service.example" + path)
                    .openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx reply comes back as its status, and callers
            // checking for 200 treat it as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "WuvenAndroid/1.2.0 (widget)");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            int status = connection.getResponseCode();
            // For any non-200 status the body is never read and out is left untouched.
            if (status != HttpURLConnection.HTTP_OK) return status;
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    // Reading stops once the buffered body passes 262,144 bytes, and -1 is
                    // returned with out unset.
                    if (bytes.size() > 256 * 1024) return -1;
                }
                out[0] = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                return status;
            }
        } catch (Exception unavailable) {
            // Any exception, including a connect or read timeout after 10 seconds, gives -1.
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 钟点对应的时段。 */
    private static int slot(int hour) {
        // Examples: hour 9 gives morning, 13 noon, 17 afternoon, 22 evening, and 23 through 4
        // night.
        if (hour >= 5 && hour < 10) return SLOT_MORNING;
        if (hour >= 10 && hour < 14) return SLOT_NOON;
        if (hour >= 14 && hour < 18) return SLOT_AFTERNOON;
        if (hour >= 18 && hour < 23) return SLOT_EVENING;
        return SLOT_NIGHT;
    }

    /* 一次绘制用到的全部内容，每次刷新重算。 */
    private static final class Day {
        /**
         * Language code read once; every t call and spoken() use it.
         */
        final String language;
        /**
         * Xiwu's speech line for this drawing.
         */
        final String said;
        final String header;
        final String date;
        /* 印章上的属相字。 */
        final String seal;
        /**
         * good and avoid are empty when no pair applies; draw then hides both rows and centres the
         * speech.
         */
        final String good;
        final String avoid;
        /**
         * Consultation line, weather row or empty, in that order of preference.
         */
        final String detail;
        /**
         * Drawable ids for the figure and background.
         */
        final int picture;
        final int sky;
        /**
         * True only for MISSED in a daytime slot with mild or no weather.
         */
        final boolean faded;
        final String detailMark;
        final String detailPath;
        /**
         * Invitation text kept for spoken() even when note shows the unread line.
         */
        final String invite;
        final String invitePath;
        final String note;
        final String noteMark;
        final String notePath;
        /**
         * Localised marks placed before good and avoid.
         */
        final String goodLabel;
        final String avoidLabel;
        /* 未读消息数。 */
        final int waiting;

        /**
         * Reads cache, session and clock once. draw and spoken use only these fields, so a Day is
         * a snapshot and a new one is needed after the cache changes.
         */
        Day(Context context) {
            language = NativeReminders.language(context);
            SharedPreferences store = prefs(context);
            ZonedDateTime now = ZonedDateTime.now();
            int hour = now.getHour();
            long ts = System.currentTimeMillis();
            LocalDate today = now.toLocalDate();
            String date = today.toString();
            boolean yours = signedIn(context);
            // 只认今天、当前语言下拉到的缓存
            JSONObject saved = store.getString("today-key", "").startsWith(date + "|" + language + "|")
                    ? parse(store.getString("today", null)) : null;
            JSONObject almanac = saved == null ? null : saved.optJSONObject("almanac");
            // 天气只在拉取后三小时内有效
            JSONObject care = saved != null
                    && ts - store.getLong("today-at", 0L) <= 3 * 60 * MINUTE
                    ? saved.optJSONObject("care") : null;
            int slot = slot(hour);
            int stage = stage(day(store.getString("visit", null)), today, hour);
            // storm is empty without weather, and sky("") is null, so the tips fall back to mild.
            String storm = care == null ? "" : pose(care);

            // 天气不温和时西梧只顾天气
            boolean troubled = slot != SLOT_NIGHT && care != null
                    && !"stretch".equals(storm);

            // Rotates the night lines by day and hour; e.g. day 64 at 23:00 gives 87, and 87 mod 4
            // = 3 picks the fourth line.
            int spread = today.getDayOfYear() + hour;
            String line;
            // Night and non-mild weather always get a tip. A stage line shows only in a daytime
            // slot with mild or no weather, for a stage that sulks.
            if (slot == SLOT_NIGHT) {
                line = tip(slot, sky(storm), spread);
            } else if (troubled) {
                line = tip(slot, sky(storm), spread);
            } else if (sulks(stage)) {
                line = stageLine(stage);
            } else {
                line = tip(slot, sky(storm), spread);
            }
            this.said = line;

            // Examples: hot weather at noon gives the lounging figure on the noon sky, cold gives
            // friendly, and rain, storm or shiver give worried.
            if (slot == SLOT_NIGHT) {
                this.picture = R.drawable.widget_xiwu_sleep;
                this.sky = R.drawable.widget_sky_night;
            } else if (troubled) {
                this.picture = "fan".equals(storm) || "sip".equals(storm)
                        ? R.drawable.widget_xiwu_lounging
                        : "bundle".equals(storm) || "snow".equals(storm)
                                ? R.drawable.widget_xiwu_friendly
                                : R.drawable.widget_xiwu_worried;
                this.sky = slotSky(slot);
            } else if (stage == AWAY) {
                this.picture = R.drawable.widget_xiwu_side_eye;
                this.sky = R.drawable.widget_sky_away;
            } else if (stage == MISSED) {
                this.picture = R.drawable.widget_xiwu_tear;
                this.sky = R.drawable.widget_sky_missed;
            } else if (stage == LATE) {
                this.picture = R.drawable.widget_xiwu_cross;
                this.sky = R.drawable.widget_sky_late;
            } else if (stage == NEWCOMER) {
                this.picture = R.drawable.widget_xiwu_wave;
                this.sky = R.drawable.widget_sky_newcomer;
            } else {
                this.picture = slot == SLOT_MORNING ? R.drawable.widget_xiwu_wake
                        : slot == SLOT_NOON ? R.drawable.widget_xiwu_eat
                        : slot == SLOT_AFTERNOON ? R.drawable.widget_xiwu_read
                        : R.drawable.widget_xiwu_magic;
                this.sky = slotSky(slot);
            }
            this.faded = stage == MISSED && slot != SLOT_NIGHT && !troubled;

            // A stored sign is ignored when signed out, which also removes the pair and seal.
            String sign = yours ? store.getString("sign", null) : null;
            boolean unsure = store.getBoolean("sign-unsure", false);
            // fortune returns null for an unsure or unknown sign, or when the almanac's clash sign
            // is unknown; the header then shows Xiwu with the lunar text.
            String[] pair = almanac == null ? null : fortune(sign, unsure, almanac);
            String lunar = almanac == null ? "" : almanac.optString("lunar");
            this.goodLabel = t("宜", "宜", "Do");
            this.avoidLabel = t("忌", "忌", "Skip");

            if (pair != null) {
                // pair[2] holds the relation code as text. For harmony or clash its label replaces
                // the lunar text in the header.
                int relation = Integer.parseInt(pair[2]);
                String labelled = relationLabel(relation);
                lunar = labelled.isEmpty() ? lunar : labelled;
                String name = signTitle(sign);
                // Examples: "Rat · Clashes today" in English, "属鼠 · 今日相冲" in simplified Chinese.
                this.header = name + (lunar.isEmpty() ? "" : " · " + lunar);
                // Only zh-TW selects row 1, so English also gets the simplified character. index
                // cannot be -1 here, because fortune is non-null only for a known sign.
                this.seal = ANIMALS["zh-TW".equals(language) ? 1 : 0][index(sign)];
                this.good = pair[0];
                this.avoid = pair[1];
            } else {
                this.header = t("西梧", "西梧", "Xiwu") + (lunar.isEmpty() ? "" : " · " + lunar);
                this.seal = "";
                this.good = "";
                this.avoid = "";
            }
            this.date = monthDay(now, language);

            // Account data is read only while signed in, so stale counts never show after
            // sign-out.
            JSONObject account = yours ? parse(store.getString("account", null)) : null;
            this.waiting = account == null ? 0 : account.optInt("unread");
            JSONObject next = account == null ? null : account.optJSONObject("next");
            // A missing or unparsable start gives -1, which fails the window check below; e.g. a
            // session 20 hours away shows, while one 25 hours away or already started does not.
            long start = next == null ? -1 : instant(next.optString("startAt"));
            // 只提一天之内的咨询
            String consult = start > ts && start - ts <= 24 * 60 * MINUTE
                    ? consultLine(start, next.optString("teacherName")) : "";

            // A consultation beats weather for the detail row, and only the consultation row gets
            // a tap target.
            if (!consult.isEmpty()) {
                this.detail = consult;
                this.detailMark = "";
                this.detailPath = "/?page=orders&section=consultations";
            } else if (care != null) {
                this.detail = weatherRow(care);
                this.detailMark = "";
                this.detailPath = "";
            } else {
                this.detail = "";
                this.detailMark = "";
                this.detailPath = "";
            }

            String[] suggest = invite(slot, yours, sign != null);
            this.invite = suggest[0];
            this.invitePath = suggest[1];

            // 有未读消息时优先提示消息
            if (waiting > 0) {
                // Unread messages take over the note row and open the chat; the invitation is then
                // left out of spoken().
                this.note = unread(waiting);
                this.noteMark = "";
                this.notePath = "/chat";
            } else {
                // At night the invitation row is hidden, though the root tap still uses
                // invitePath.
                this.note = slot == SLOT_NIGHT ? "" : suggest[0];
                this.noteMark = "→";
                this.notePath = "";
            }
        }

        /**
         * Joins the header and each non-empty part with ". " in English or 。 otherwise, e.g. "Rat
         * · In tune today. Do Working together. Skip Keeping it in. Xiwu: Lunchtime: eat
         * properly".
         */
        String spoken() {
            boolean english = "en".equals(language);
            String sep = english ? ". " : "。";
            StringBuilder out = new StringBuilder(header);
            for (String extra : new String[]{
                    good.isEmpty() ? "" : goodLabel + " " + good,
                    avoid.isEmpty() ? "" : avoidLabel + " " + avoid, detail,
                    waiting > 0 ? unread(waiting) : "",
                    t("西梧：", "西梧：", "Xiwu: ") + said,
                    waiting > 0 || note.isEmpty() ? "" : invite}) {
                if (!extra.isEmpty()) out.append(sep).append(extra);
            }
            return out.toString();
        }

        /** 天气一行：天空、温度、最低/最高、体感。 */
        private String weatherRow(JSONObject code) {
            // With no temperature there is no row at all. Example: temp 21.6, sky partly, min 15,
            // max 24 and feels 22.4 give "Partly cloudy 22° · 15°/24° · feels 22°".
            String temp = degrees(code.optDouble("temp", Double.NaN));
            if (temp.isEmpty()) return "";
            String name = "";
            // An unknown sky code leaves the name out, and the row starts with the temperature.
            switch (code.optString("sky")) {
                case "clear": name = t("晴", "晴", "Clear"); break;
                case "partly": name = t("少云", "少雲", "Partly cloudy"); break;
                case "cloudy": name = t("多云", "多雲", "Cloudy"); break;
                case "rain": name = t("雨", "雨", "Rain"); break;
                case "storm": name = t("雷雨", "雷雨", "Storm"); break;
                case "snow": name = t("雪", "雪", "Snow"); break;
                case "fog": name = t("雾", "霧", "Fog"); break;
                default: break;
            }
            String low = degrees(code.optDouble("min", Double.NaN));
            String high = degrees(code.optDouble("max", Double.NaN));
            String feels = degrees(code.optDouble("feels", Double.NaN));
            StringBuilder row = new StringBuilder(name.isEmpty() ? temp : name + " " + temp);
            // The range appears only when both ends are present.
            if (!low.isEmpty() && !high.isEmpty()) row.append(" · ").append(low).append('/').append(high);
            if (!feels.isEmpty()) row.append(" · ").append(t("体感 ", "體感 ", "feels ")).append(feels);
            return row.toString();
        }

        private String t(String zhCn, String zhTw, String en) {
            // All localised text goes through NativeReminders.t with the language read in the
            // constructor.
            return NativeReminders.t(language, zhCn, zhTw, en);
        }

        /**
         * 按阶段说的话。
         */
        private String stageLine(int stage) {
            // Every stage has a line, though the constructor calls this only for the sulking
            // stages; AWAY takes the default.
            switch (stage) {
                case NEWCOMER:
                    return t("来坐坐？", "來坐坐？", "Come sit?");
                case VISITED:
                    return t("今天算你来过", "今天算你有來", "Fine, you came");
                case LATE_NIGHT:
                    return t("又熬夜？", "又在熬夜？", "Up again?");
                case MORNING:
                    return t("今天来不来？", "今天來不來？", "Coming today?");
                case AFTERNOON:
                    return t("还没来？", "還沒來？", "Not yet?");
                case EVENING:
                    return t("我可没在等你", "我才沒在等你", "Not that I’m waiting");
                case LATE:
                    return t("再不来我要生气了", "再不來我要生氣了", "Come, or I’ll sulk");
                case MISSED:
                    return t("好几天没见了", "好幾天沒見了", "It’s been days");
                default:
                    return t("你还知道回来？", "你還知道要回來喔？", "Oh, you remember me?");
            }
        }

        /** 按时段和天气说的话；夜里按日子轮换。 */
        private String tip(int slot, String sky, int spread) {
            if (slot == SLOT_NIGHT) {
                String[][] lines = {
                        {"这么晚了，早点睡", "這麼晚了，早點睡", "It’s late. Get some sleep"},
                        {"夜深了，手机放下吧", "夜深了，手機放下吧", "Late night. Put the phone down"},
                        {"困了就睡，明天再说", "睏了就睡，明天再說", "Sleep now. Tomorrow can wait"},
                        {"我先眯一会儿，你也睡吧", "我先瞇一下，你也睡吧", "I’m dozing off. You too"},
                };
                // floorMod keeps the index within the four lines even for a negative seed.
                String[] got = lines[Math.floorMod(spread, lines.length)];
                return t(got[0], got[1], got[2]);
            }
            // A null sky, meaning no or unrecognised weather, uses the mild lines.
            switch (sky == null ? "mild" : sky) {
                case "hot":
                    return slot == SLOT_MORNING
                            ? t("一早就热，带瓶水出门", "一早就熱，帶瓶水出門", "Hot already: take water")
                            : slot == SLOT_NOON
                                    ? t("中午太晒，多喝水", "中午太曬，多喝水", "Strong sun: drink water")
                                    : slot == SLOT_AFTERNOON
                                            ? t("下午最热，歇一下", "下午最熱，歇一下", "Hottest hour: take a break")
                                            : t("晚上还闷，开窗透透气", "晚上還悶，開窗透透氣", "Still warm: open a window");
                case "wet":
                    return slot == SLOT_MORNING
                            ? t("出门记得带伞", "出門記得帶傘", "Take an umbrella")
                            : slot == SLOT_NOON
                                    ? t("下着雨，午饭别跑远", "下著雨，午餐別跑遠", "Rainy: lunch close by")
                                    : slot == SLOT_AFTERNOON
                                            ? t("雨还在下，路上慢点", "雨還在下，路上慢點", "Still raining: go carefully")
                                            : t("晚上路滑，慢慢走", "晚上路滑，慢慢走", "Wet roads: walk slowly");
                case "cold":
                    return slot == SLOT_MORNING
                            ? t("早上冷，出门加件外套", "早上冷，出門加件外套", "Cold morning: take a coat")
                            : slot == SLOT_NOON
                                    ? t("中午也冷，吃口热的", "中午也冷，吃點熱的", "Still cold: eat something warm")
                                    : slot == SLOT_AFTERNOON
                                            ? t("下午降温，别着凉", "下午降溫，別著涼", "Cooler now: stay warm")
                                            : t("晚上冷，早点回家", "晚上冷，早點回家", "Cold tonight: home early");
                default:
                    return slot == SLOT_MORNING
                            ? t("早，吃了早饭再出门", "早安，吃了早餐再出門", "Morning! Breakfast first")
                            : slot == SLOT_NOON
                                    ? t("中午了，好好吃顿饭", "中午了，好好吃頓飯", "Lunchtime: eat properly")
                                    : slot == SLOT_AFTERNOON
                                            ? t("下午犯困，起来走两步", "下午想睡，起來走兩步", "Sleepy? Stretch your legs")
                                            : t("晚上了，放下工作歇歇", "晚上了，放下工作歇歇", "Evening: put work down");
            }
        }

        /** 点卡片去的地方和对应的邀请语。 */
        private String[] invite(int slot, boolean signedIn, boolean hasSign) {
            // Returns the text and an in-app path. Signed-out users are always asked to sign in,
            // and the birthday prompt is not offered at night.
            if (!signedIn) return new String[]{
                    t("登录看你属相的宜忌", "登入看你生肖的宜忌", "Sign in for your sign’s day"),
                    "/?page=orders",
            };
            if (!hasSign && slot != SLOT_NIGHT) return new String[]{
                    t("填个生日，看属相宜忌", "填個生日，看生肖宜忌", "Add your birthday for your sign"),
                    "/",
            };
            switch (slot) {
                case SLOT_MORNING:
                    return new String[]{t("来抽张今日牌？", "來抽張今日牌？", "Draw today’s card?"), "/?page=tools&tool=tarot"};
                case SLOT_NOON:
                    return new String[]{t("饭后来找我聊聊", "飯後來找我聊聊", "Chat after lunch?"), "/?page=wuwu"};
                case SLOT_AFTERNOON:
                    return new String[]{t("累了来歇一会儿", "累了來歇一下", "Tired? Take five here"), "/?page=tools"};
                case SLOT_EVENING:
                    return new String[]{t("来记一笔今天？", "來記一筆今天？", "A line about today?"), "/?page=tools&tool=journal"};
                default:
                    return new String[]{t("明天见", "明天見", "See you tomorrow"), "/?page=xiaodaren&pet=xiwu"};
            }
        }

        /** 下一场咨询的时间和老师。 */
        private String consultLine(long at, String teacher) {
            // The clock time uses the device zone; e.g. 19:30 tomorrow gives "明晚 19:30" or
            // "Tomorrow 19:30".
            ZonedDateTime when = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
            String time = String.format(Locale.ROOT, "%02d:%02d", when.getHour(), when.getMinute());
            // days compares calendar dates, so a session at 00:30 tomorrow counts as tomorrow even
            // when it is an hour away. English uses Today for both morning and afternoon.
            long days = ChronoUnit.DAYS.between(LocalDate.now(), when.toLocalDate());
            String day = days <= 0
                    ? (when.getHour() >= 18 ? t("今晚", "今晚", "Tonight")
                            : when.getHour() < 12 ? t("今早", "今早", "Today")
                            : t("今天下午", "今天下午", "Today"))
                    : when.getHour() >= 18 ? t("明晚", "明晚", "Tomorrow")
                            : when.getHour() < 12 ? t("明早", "明早", "Tomorrow")
                            : t("明天下午", "明天下午", "Tomorrow");
            String who = teacher == null ? "" : teacher.trim().replaceAll("\\s+", " ");
            // Whitespace in the teacher name is collapsed; an empty name falls back to the generic
            // word.
            String name = who.isEmpty()
                    ? t("咨询", "諮詢", "Consultation")
                    : t("与 " + who + " 的咨询", "與 " + who + " 的諮詢", "Session with " + who);
            return day + " " + time + " · " + name;
        }

        /** 未读消息提示，超过 99 显示 99+。 */
        private String unread(int count) {
            // Example: 150 gives "99+ new messages", and 1 gives "1 new message".
            String shown = count > 99 ? "99+" : String.valueOf(count);
            return t(shown + " 条新消息", shown + " 則新訊息",
                    count == 1 ? "1 new message" : shown + " new messages");
        }

        /**
         * 今日宜忌：按用户属相与今日冲煞对面的属相的关系选候选池，再按日期挑一项。
         * 返回宜、忌和关系编号；属相不确定或缺失时返回 null。
         */
        private String[] fortune(String sign, boolean unsure, JSONObject almanac) {
            // Example: an almanac clash of horse (6) gives opposite (6 + 6) % 12 = 0, rat. A rat
            // user is then OWN and a dragon user (4) TRINE.
            int mine = index(sign);
            int here = index(almanac.optString("clash"));
            if (unsure || mine < 0 || here < 0) return null;
            int opposite = (here + 6) % 12;
            int type = relation(mine, opposite);
            // Seeding by date keeps the choice fixed for the whole day and changes it the next
            // day.
            int seed = dayNumber(almanac.optString("date"));
            boolean high = "yellow".equals(almanac.optString("kind"));
            String[][][] pools = pools(type, high);
            // For PLAIN the almanac's own good text is shown when present; every other relation
            // uses the pool.
            String listed = almanac.optString("good").trim();
            return new String[]{
                    type != PLAIN || listed.isEmpty()
                            ? pick(pools[0], seed) : listed,
                    pick(pools[1], seed + mine),
                    String.valueOf(type)
            };
        }

        private String pick(String[][] pool, int seed) {
            // Example: seed 753026 on a four-item pool picks index 2. The skip list adds the sign
            // index to the seed, so different signs differ on the same day.
            String[] item = pool[Math.floorMod(seed, pool.length)];
            return t(item[0], item[1], item[2]);
        }

        /**
         * Only harmony and clash have a label; other relations keep the lunar text in the header.
         */
        private String relationLabel(int type) {
            if (type == HARMONY) return t("今日相合", "今日相合", "In tune today");
            if (type == CLASH) return t("今日相冲", "今日相沖", "Clashes today");
            return "";
        }
        /**
         * English gets the bare animal name and Chinese the prefixed form, e.g. 属鼠 or 屬鼠; an
         * unknown sign gives an empty title.
         */
        private String signTitle(String sign) {
            int index = index(sign);
            if (index < 0) return "";
            if ("en".equals(language)) return ANIMALS[2][index];
            return t("属" + ANIMALS[0][index], "屬" + ANIMALS[1][index], "");
        }
    }
}
