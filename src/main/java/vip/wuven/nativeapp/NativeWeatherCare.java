/*
 * Keeps one process-wide weather "care" snapshot fetched from the app's weather endpoint and turns
 * it into a pet pose and a small card. refresh fetches at most every twenty minutes per locale and
 * saved city, and backs off two minutes after a failure. On the first refresh it restores a saved
 * copy of up to three hours old. due and greeted use the day and pose stored with the snapshot so
 * each greeting shows once per day, plus again when a notable pose appears. numbers, degrees and
 * card format a parsed Care for display and accessibility.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWeatherCare {
    private static final String STORE = "wuven.native.weather-care";
    /**
     * LIFE (twenty minutes) limits how often the network is asked; SHELF (three hours) limits how
     * old a persisted snapshot may be when restored at start-up.
     */
    private static final long LIFE = 20 * 60_000L;
    private static final long SHELF = 3 * 60 * 60_000L;

    /**
     * Parsed snapshot; parse only returns one with a finite temp, a non-NaN feels and a non-empty
     * line, and with at most two tips.
     */
    static final class Care {
        double temp;
        double feels;
        double low;
        double high;
        String line;
        String place;
        String sky = "cloudy";
        String pose = "";
        final List<String> tips = new ArrayList<>();
        Double rainChance;
        /**
         * A pose from the server wins only when it is one of the eight known kinds; anything else,
         * including the empty default, falls back to from(feels, sky).
         */
        String kind() {
            switch (pose) {
                case "storm": case "snow": case "shiver": case "bundle":
                case "umbrella": case "fan": case "sip": case "stretch":
                    return pose;
                default: return from(feels, sky);
            }
        }
        /**
         * Returns null for a missing, non-finite or negative chance so callers can skip the rain
         * part entirely.
         */
        Integer rainPercent() {
            if (rainChance == null || rainChance.isNaN() || rainChance.isInfinite() || rainChance < 0) return null;
            // Values in (0, 1] are read as fractions and anything else as a percentage: 0.45 gives
            // 45, 1 gives 100, 45 stays 45 and 0 stays 0.
            double value = rainChance > 0 && rainChance <= 1 ? rainChance * 100 : rainChance;
            return (int) Math.round(value);
        }
    }

    /**
     * These statics are shared by every caller; the response callback writes them, so refresh and
     * its callbacks must run on one thread.
     */
    private static Care care;
    private static long fetchedAt;
    private static String fetchedLanguage;
    private static String fetchedPlace;
    /**
     * Set while a request is in flight so overlapping refresh calls don't start a second fetch.
     */
    private static boolean loading;
    /**
     * Makes the saved snapshot load only once per process, on the first refresh.
     */
    private static boolean restored;
    /**
     * Wall-clock time before which no fetch is tried, set two minutes ahead after any failure.
     */
    private static long retryAfter;

    private NativeWeatherCare() {}

    static Care care() { return care; }

    private static String place(Context context) {
        return context.getSharedPreferences("wuven-home-weather", Context.MODE_PRIVATE).getString("city", "");
    }

    /**
     * Uses the cached snapshot when it is fresh, and otherwise requests a new one and notifies
     * onChanged once it is stored.
     */
    static void refresh(NativeActivity activity, Runnable onChanged) {
        String language = activity.locale();
        String place = place(activity);
        long now = System.currentTimeMillis();
        if (!restored) restore(activity, language, place, now);
        // A new city or language makes the cached snapshot stale, so it is dropped and fetchedAt
        // is reset so the freshness check below can't skip the fetch.
        if (!place.equals(fetchedPlace) || !language.equals(fetchedLanguage)) {
            care = null;
            fetchedAt = 0;
        }
        // fetchedAt <= now treats a timestamp from the future, after a clock change, as stale
        // instead of fresh for an unknown time.
        if ((fetchedAt > 0 && now - fetchedAt < LIFE && fetchedAt <= now) || loading || now < retryAfter)
            return;
        loading = true;
        activity.get("/api/weather/care?lang=" + Uri.encode(language)
                + "&tz=" + Uri.encode(ZoneId.systemDefault().getId())
                + (place.isEmpty() ? "" : "&place=" + Uri.encode(place)), response -> {
            loading = false;
            // Any status other than 200 counts as a failure: old care is kept and retries wait two
            // minutes.
            if (response.optInt("_httpStatus") != 200) {
                retryAfter = System.currentTimeMillis() + 120_000L;
                return;
            }
            // A 200 with an unusable body still updates fetchedAt, so an empty result is cached
            // for LIFE like a good one and clears any saved copy.
            Care next = parse(response.optJSONObject("care"));
            fetchedAt = System.currentTimeMillis();
            fetchedLanguage = language;
            fetchedPlace = place;
            care = next;
            SharedPreferences.Editor editor = activity.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit();
            JSONObject json = response.optJSONObject("care");
            if (next != null && json != null) editor.putString("care", json.toString())
                    .putLong("at", fetchedAt).putString("lang", language).putString("place", place);
            else editor.remove("care");
            editor.apply();
            if (onChanged != null) onChanged.run();
            // If the user changed language or city while the request was running, fetch again at
            // once for the new values; the fresh result just stored is for the old ones, so the
            // mismatch check in refresh clears it.
            if (!activity.locale().equals(language) || !place(activity).equals(place)) refresh(activity, onChanged);
        }, error -> {
            loading = false;
            retryAfter = System.currentTimeMillis() + 120_000L;
        });
    }

    /**
     * Loads the persisted snapshot only if it is positive, not in the future, younger than SHELF
     * and saved for the same language and city; otherwise memory stays empty.
     */
    private static void restore(Context context, String language, String place, long now) {
        restored = true;
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        long saved = preferences.getLong("at", 0);
        if (saved <= 0 || saved > now || now - saved >= SHELF
                || !language.equals(preferences.getString("lang", ""))
                || !place.equals(preferences.getString("place", ""))) return;
        try {
            // A corrupt stored string throws JSONException and is ignored, leaving the cache empty
            // so the next check fetches.
            Care restored = parse(new JSONObject(preferences.getString("care", "{}")));
            if (restored == null) return;
            care = restored;
            fetchedAt = saved;
            fetchedLanguage = language;
            fetchedPlace = place;
        } catch (JSONException ignored) { }
    }

    static Care parse(JSONObject json) {
        // Missing or null temp means no weather is known; the method returns null instead of a
        // Care with defaults.
        if (json == null || !json.has("temp") || json.isNull("temp")) return null;
        Care value = new Care();
        value.temp = json.optDouble("temp", Double.NaN);
        // feels, min and max fall back to temp, so a reply with only temp and line still fills
        // every number.
        value.feels = json.optDouble("feels", value.temp);
        value.low = json.optDouble("min", value.temp);
        value.high = json.optDouble("max", value.temp);
        value.line = json.optString("line", "").trim();
        if (Double.isNaN(value.temp) || Double.isInfinite(value.temp)
                || Double.isNaN(value.feels) || value.line.isEmpty()) return null;
        // Empty or blank place becomes null so numbers() can tell "no place" by a null check.
        value.place = json.isNull("place") ? "" : json.optString("place", "").trim();
        if (value.place.isEmpty()) value.place = null;
        value.sky = json.optString("sky", "cloudy");
        value.pose = json.optString("pose", "");
        double rain = json.optDouble("rainChance", Double.NaN);
        if (!Double.isNaN(rain)) value.rainChance = rain;
        JSONArray tips = json.optJSONArray("tips");
        // Keeps the first two non-empty tip texts; entries that are not objects or have blank text
        // are skipped and don't count toward the two.
        for (int index = 0; tips != null && index < tips.length() && value.tips.size() < 2; index++) {
            JSONObject tip = tips.optJSONObject(index);
            String text = tip == null ? "" : tip.optString("text", "").trim();
            if (!text.isEmpty()) value.tips.add(text);
        }
        return value;
    }

    /**
     * Sky wins over temperature for storm, snow and rain; otherwise feels picks the pose, for
     * example 5 gives shiver, 12 bundle, 30 sip and 33 fan.
     */
    static String from(double feels, String sky) {
        switch (sky == null ? "" : sky) {
            case "storm": return "storm";
            case "snow": return "snow";
            case "rain": return "umbrella";
        }
        if (feels <= 5) return "shiver";
        if (feels <= 12) return "bundle";
        if (feels >= 33) return "fan";
        if (feels >= 28) return "sip";
        return "stretch";
    }

    /**
     * Every kind except the mild stretch counts as notable and may trigger a second greeting on
     * the same day.
     */
    static boolean notable(String kind) { return !"stretch".equals(kind); }

    static String gesture(String kind) {
        switch (kind) {
            case "storm": return "storm";
            case "snow": return "snowLook";
            case "umbrella": return "umbrella";
            case "shiver": return "shiver";
            case "bundle": return "bundle";
            case "fan": return "fanHot";
            case "sip": return "sip";
            default: return "stretch";
        }
    }

    private static String today() { return LocalDate.now().toString(); }

    static Care due(Context context) {
        if (care == null) return null;
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String pose = care.kind();
        // The first check of a new local day always greets, whatever the pose.
        if (!today().equals(preferences.getString("greetedDay", ""))) return care;
        // Later the same day, only a notable pose that differs from the one already greeted shows
        // again.
        if (!notable(pose)) return null;
        return pose.equals(preferences.getString("greetedPose", "")) ? null : care;
    }

    /**
     * Must be called after the greeting is shown, or due keeps returning the same care.
     */
    static void greeted(Context context, Care value) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString("greetedDay", today()).putString("greetedPose", value.kind()).apply();
    }

    static String degrees(double value) {
        long rounded = Math.round(value);
        // Rounds first, then shows a Unicode minus before the magnitude: −3.6 becomes "−4°", and
        // 0.4 becomes "0°".
        return (rounded < 0 ? "−" : "") + (rounded < 0 ? -rounded : rounded) + "°";
    }

    static String title(NativeActivity activity) {
        return activity.t("今天的天气", "今天的天氣", "Today’s weather");
    }

    /**
     * Builds "low/high · feels N", e.g. "12°/20° · feels 15°", then adds the rain percentage only
     * when it is at least 30 and the place only when known.
     */
    static String numbers(NativeActivity activity, Care value) {
        StringBuilder line = new StringBuilder(degrees(value.low)).append('/').append(degrees(value.high))
                .append(" · ").append(activity.t("体感", "體感", "feels")).append(' ').append(degrees(value.feels));
        Integer percent = value.rainPercent();
        if (percent != null && percent >= 30) line.append(" · ")
                .append(activity.t("降水 " + percent + "%", "降雨 " + percent + "%", "rain " + percent + "%"));
        if (value.place != null) line.append(" · ").append(value.place);
        return line.toString();
    }

    static View card(NativeActivity activity, Care value) {
        NativeTheme theme = activity.theme();
        LinearLayout box = activity.column();
        box.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(activity.dp(16));
        background.setColor(NativeTheme.alpha(theme.ink, 0.06));
        box.setBackground(background);
        // The whole box is read as one accessibility description, which is why the children below
        // are hidden from screen readers.
        box.setContentDescription(title(activity) + "。" + degrees(value.temp) + " " + numbers(activity, value) + "。" + value.line);
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.BOTTOM);
        head.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        head.addView(activity.label(degrees(value.temp), 20, theme.ink, true));
        TextView numbers = activity.label(numbers(activity, value), 12, theme.muted, false);
        numbers.setSingleLine(true);
        numbers.setEllipsize(TextUtils.TruncateAt.END);
        numbers.setPadding(activity.dp(6), 0, 0, activity.dp(3));
        // Zero width with weight 1 lets the numbers line take the rest of the row and end in an
        // ellipsis instead of pushing the temperature aside.
        head.addView(numbers, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(head);
        TextView line = activity.label("", 14, theme.ink, true);
        // The line and tips go through NativePetText.speech instead of being set as plain text.
        line.setText(NativePetText.speech(value.line));
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(-1, -2);
        lineParam.topMargin = activity.dp(8);
        box.addView(line, lineParam);
        for (String tipText : value.tips) {
            TextView tip = activity.label("", 12, NativeTheme.alpha(theme.ink, 0.86), false);
            tip.setText(NativePetText.speech("·  " + tipText));
            tip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams tipParam = new LinearLayout.LayoutParams(-1, -2);
            tipParam.topMargin = activity.dp(4);
            box.addView(tip, tipParam);
        }
        TextView source = activity.label(activity.t("天气：MET Norway", "天氣：MET Norway", "Weather: MET Norway"), 10, NativeTheme.alpha(theme.muted, 0.85), false);
        source.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams sourceParam = new LinearLayout.LayoutParams(-1, -2);
        sourceParam.topMargin = activity.dp(8);
        box.addView(source, sourceParam);
        return box;
    }
}
