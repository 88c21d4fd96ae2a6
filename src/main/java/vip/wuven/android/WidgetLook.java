/*
 * Decides how the launcher widgets look and which language they use, reading everything from
 * shared preferences on each call. read combines the chosen theme with a cached Christmas season
 * to pick one of three nested levels (christmas, then garland, then dressed), and resolves the
 * language from app, shell and device settings. The colour and background getters switch palettes
 * on christmas alone, and words builds a context whose strings follow the resolved language.
 */
package vip.wuven.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

import org.json.JSONObject;

/** Theme, Christmas state and language for the launcher widgets. */
public final class WidgetLook {
    public static final int PINE_BASE = 0xFF0B1712;
    public static final int PINE_PANEL = 0xFF10241B;
    public static final int INK = 0xFFF5EEE0;
    public static final int BRASS_LIGHT = 0xFFE6CF9C;
    public static final int BRASS = 0xFFC9AB74;
    public static final int BRASS_LINE = 0x47C9AB74;
    public static final int OXBLOOD = 0xFF7B1E27;
    public static final int MUTED = 0xFFC7CFC4;

    // A synced season counts as current for one day; older data falls back to plain.
    private static final long FRESH_MS = 24L * 60 * 60 * 1000;
    static final int GOLD = 0xFFCCAD73;
    static final int LINE = 0x26CCAD73;
    static final int TEXT = 0xFFF3EEE4;
    static final int SOFT = 0xA6F3EEE4;
    public final boolean christmas;
    public final boolean garland;
    public final boolean dressed;
    public final String language;

    private WidgetLook(boolean christmas, boolean garland, boolean dressed, String language) {
        this.christmas = christmas;
        this.garland = garland;
        this.dressed = dressed;
        this.language = language;
    }

    /**
     * Any failure while reading or parsing the season leaves all three flags false, but the
     * language is still resolved.
     */
    public static WidgetLook read(Context context) {
        boolean active = false;
        boolean christmas = false;
        boolean garland = false;
        try {
            SharedPreferences appearance = context.getSharedPreferences(
                    "wuven.native.appearance", Context.MODE_PRIVATE);
            String theme = appearance.getString("theme", "xiaodaren");
            String raw = context.getSharedPreferences("wuven_christmas", Context.MODE_PRIVATE)
                    .getString("season", "");
            if ("xiaodaren".equals(theme) && raw != null && !raw.isEmpty()) {
                JSONObject season = new JSONObject(raw);
                long fetched = season.optLong("fetchedAt", 0);
                long now = System.currentTimeMillis();
                JSONObject atmosphere = season.optJSONObject("atmosphere");
                // Math.abs makes a fetch up to a day in the future count as fresh as well; a fetch
                // 25 hours old falls back to plain.
                active = season.optBoolean("active") && atmosphere != null
                        && fetched > 0 && Math.abs(now - fetched) <= FRESH_MS
                        && !ended(season.isNull("endsAt") ? "" : season.optString("endsAt", ""), now);
                // Each flag needs the one before it, so garland can only be set when christmas is.
                christmas = active && atmosphere.optBoolean("glassGlow");
                garland = christmas && atmosphere.optBoolean("headerAccent");
                active = garland && atmosphere.optBoolean("petEasterEgg");
            }
        } catch (Exception ignored) {}
        // By now active holds the third level, dressed.
        return new WidgetLook(christmas, garland, active, language(context));
    }

    /**
     * Differs whenever any field differs, for example "en|xmas|garland|dressed" versus
     * "zh-CN|plain".
     */
    public String signature() {
        return language + (christmas ? "|xmas" : "|plain") + (garland ? "|garland" : "")
                + (dressed ? "|dressed" : "");
    }

    /**
     * A result of zero or less from Widgets.instant, as for an empty string, counts as having no
     * end.
     */
    private static boolean ended(String expires, long now) {
        long end = Widgets.instant(expires);
        return end > 0 && now >= end;
    }

    /**
     * The appearance setting overrides the shell setting, which overrides the device locale.
     */
    public static String language(Context context) {
        Locale first = context.getResources().getConfiguration().getLocales().get(0);
        String shell = context.getSharedPreferences("vip.wuven.nativeapp.NativeActivity", Context.MODE_PRIVATE)
                .getString("language", device(first));
        String value = context.getSharedPreferences("wuven.native.appearance", Context.MODE_PRIVATE)
                .getString("language", shell);
        // Any other value, such as "fr", falls back to "zh-CN".
        return "en".equals(value) || "zh-TW".equals(value) ? value : "zh-CN";
    }

    /**
     * Only Chinese with the Hant script or a TW, HK or MO region maps to "zh-TW"; every
     * non-Chinese locale maps to "en".
     */
    static String device(Locale locale) {
        if (!"zh".equals(locale.getLanguage())) return "en";
        String script = locale.getScript();
        String region = locale.getCountry();
        return "Hant".equals(script) || "TW".equals(region)
                || "HK".equals(region) || "MO".equals(region)
                ? "zh-TW" : "zh-CN";
    }

    public Locale locale() {
        return "en".equals(language)
                ? Locale.ENGLISH
                : "zh-TW".equals(language)
                ? Locale.TRADITIONAL_CHINESE
                : Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * If the localized context can't be created, the fallback is returned, so strings follow the
     * device locale instead.
     */
    Context words(Context fallback) {
        Configuration configuration = new Configuration(fallback.getResources().getConfiguration());
        configuration.setLocale(locale());
        try {
            return fallback.createConfigurationContext(configuration);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only christmas switches the palette; garland and dressed don't affect these colours.
     */
    public int text() { return christmas ? INK : TEXT; }
    public int muted() { return christmas ? MUTED : SOFT; }
    public int accent() { return christmas ? BRASS : GOLD; }
    public int line() { return christmas ? BRASS_LINE : LINE; }
    public int background() { return christmas ? R.drawable.widget_bg_christmas : R.drawable.widget_bg; }
}
