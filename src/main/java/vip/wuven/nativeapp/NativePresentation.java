/*
 * Holds the site presentation config and answers feature, page, section, copy, notice, builder and
 * appearance questions from it; missing data falls back to permissive defaults. The constructor
 * seeds config from a private SharedPreferences copy, so answers are available before any fetch.
 * refresh requests /api/site-presentation through app.get. A 200 response with a config object
 * replaces the config and is persisted if its text changed. Either outcome then runs every
 * listener added with listen, until it is removed with forget. The generation counter lets only
 * the newest request's callbacks change state.
 */
package vip.wuven.nativeapp;

import android.app.Activity;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePresentation {
    private static final String STORE = "wuven.native.presentation";
    private static final String SAVED = "config";
    private final NativeActivity app;
    private final List<Runnable> listeners = new ArrayList<>();
    private JSONObject config;

    /**
     * Epoch milliseconds of the last successful fetch. A failed fetch leaves it unchanged, so the
     * 60-second throttle counts from the last success.
     */
    private long readAt;
    private boolean loading;
    private boolean failed;
    /**
     * Bumped for each request. Callbacks compare their captured value against it and return early
     * once it has moved on.
     */
    private int generation;

    NativePresentation(NativeActivity host) {
        app = host;
        String saved = host.getSharedPreferences(STORE, Activity.MODE_PRIVATE).getString(SAVED, null);
        if (saved != null) {
            try {
                config = new JSONObject(saved);
            } catch (JSONException ignored) {
                config = null; // Unreadable cached copy is discarded.
            }
        }
    }

    /**
     * Any change in the loaded JSON text gives a different string. When nothing is loaded, the
     * result is empty.
     */
    String signature() {
        return config == null ? "" : config.toString();
    }

    void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // A request already in flight always wins. Otherwise an unforced call goes ahead only when
        // no config exists or the last success is at least 60 s old. For example, readAt 10_000
        // and now 55_000 gives 45_000 < 60_000, so the call returns.
        if (loading || (!force && config != null && now - readAt < 60_000L)) {
            return;
        }
        loading = true;
        final int seq = ++generation;
        app.get("/api/site-presentation", data -> {
            if (seq != generation) return;
            loading = false;
            // Any status other than 200, or a body without a config object, counts as failure. The
            // previous config is kept, so loaded() and failed() can both be true.
            JSONObject next = data.optInt("_httpStatus") == 200 ? data.optJSONObject("config") : null;
            if (next == null) {
                failed = true;
            } else {
                failed = false;
                readAt = System.currentTimeMillis();
                // Storage is written only when the serialized JSON text differs from what is held.
                if (config == null || !next.toString().equals(config.toString())) {
                    app.getSharedPreferences(STORE, Activity.MODE_PRIVATE)
                            .edit()
                            .putString(SAVED, next.toString())
                            .apply();
                }
                config = next;
            }
            // Listeners run after every completed request, even when the config text did not
            // change.
            changed();
        }, message -> {
            if (seq != generation) return;
            loading = false;
            failed = true;
            changed();
        });
    }

    void listen(Runnable listener) {
        listeners.add(listener);
    }

    void forget(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Iterating a copy lets a listener call listen or forget during notification without a
        // ConcurrentModificationException.
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    boolean loaded() {
        return config != null;
    }

    boolean failed() {
        return failed;
    }

    JSONObject config() {
        return config;
    }

    private boolean feature(String name, boolean defaultValue) {
        JSONObject features = config == null ? null : config.optJSONObject("features");
        // Returns the default when there is no config, no features object or no such key. The
        // default is also used when optBoolean cannot read the value as a boolean.
        return features == null || !features.has(name) ? defaultValue : features.optBoolean(name, defaultValue);
    }

    boolean toolsEnabled() {
        return feature("toolsEnabled", true);
    }

    boolean libraryEnabled() {
        return feature("libraryEnabled", true);
    }

    boolean companionEnabled() {
        return feature("companionEnabled", true);
    }

    boolean journalEnabled() {
        return feature("journalEnabled", true);
    }

    boolean maintenance() {
        // Unlike the other flags, maintenance is off unless the config turns it on.
        return feature("maintenanceEnabled", false);
    }

    String maintenanceText() {
        return current(config == null ? null : config.optJSONObject("maintenanceMessage"));
    }

    /** Returns maintenance | unavailable | null (allowed). */
    String block(String page, String view) {
        // During maintenance only orders, messages and settings stay reachable. Every other page
        // gets "maintenance" before any feature check runs.
        if (maintenance() && !"orders".equals(page) && !"messages".equals(page) && !"settings".equals(page))
            return "maintenance";
        boolean allowed = switch (page) {
            case "deep-readings", "ai", "wuwu" -> toolsEnabled();
            case "xiaodaren" -> toolsEnabled() && companionEnabled();
            // The journal view of tools is gated by journalEnabled, and the tools view by
            // toolsEnabled. For example, view "journal:2" needs journalEnabled, while a null or
            // any other view needs toolsEnabled.
            case "tools" -> view == null || (!view.equals("journal") && !view.startsWith("journal:"))
                    ? toolsEnabled()
                    : journalEnabled();
            case "journal" -> journalEnabled();
            case "library" -> libraryEnabled();
            // Pages not listed are always allowed.
            default -> true;
        };
        return allowed ? null : "unavailable";
    }

    boolean section(String id) {
        JSONArray sections = config == null ? null : config.optJSONArray("sections");
        // Sections default to shown. No array, no item with this id, or a matching item without
        // enabled all give true. Only the first matching item is read.
        if (sections == null) return true;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject item = sections.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optBoolean("enabled", true);
        }
        return true;
    }

    List<String> sectionOrder() {
        List<String> out = new ArrayList<>();
        JSONArray sections = config == null ? null : config.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject item = sections.optJSONObject(i);
                String id = item == null ? "" : item.optString("id", "");
                if (!id.isEmpty()) out.add(id);
            }
        }
        // The built-in order is used only when the config yields no non-empty ids. A config
        // listing just some ids therefore replaces the whole order rather than merging with it.
        if (out.isEmpty()) {
            for (String id : new String[]{
                "hero",
                "trust",
                "direction",
                "listening",
                "consultants",
                "daily",
                "quicklinks",
                "legacyExplore",
                "exploration",
                "scenarios",
                "companion",
                "journal",
                "help"
            }) out.add(id);
        }
        return out;
    }

    boolean homeHero() {
        return section("hero");
    }

    boolean homeDaily() {
        return toolsEnabled() && section("daily");
    }

    boolean homeQuicklinks() {
        return section("quicklinks");
    }

    boolean homePeople() {
        return section("consultants");
    }

    boolean homeTools() {
        // Either the legacy or the newer exploration section enables the tools area, but only
        // while tools are on.
        return toolsEnabled() && (section("legacyExplore") || section("exploration"));
    }

    boolean homeMethods() {
        return toolsEnabled() && section("listening");
    }

    String copy(String key, String fallback) {
        JSONObject page = config == null ? null : config.optJSONObject("pageCopy");
        // A missing pageCopy entry, or blank text for the current locale, returns the fallback.
        String s = current(page == null ? null : page.optJSONObject(key));
        return s.isEmpty() ? fallback : s;
    }

    String current(JSONObject text) {
        // A null object, a missing key or an explicit JSON null for the locale give an empty
        // string. Values are trimmed, so whitespace-only text also counts as empty.
        if (text == null || text.isNull(app.locale())) return "";
        return text.optString(app.locale(), "").trim();
    }

    String text(JSONObject text) {
        if (text == null) return "";
        String s = current(text);
        // Falls back to Simplified Chinese when the current locale has no text.
        return s.isEmpty() && !text.isNull("zh-CN") ? text.optString("zh-CN", "").trim() : s;
    }

    /**
     * True when any of the three locale keys holds non-blank text. This decides whether a notice
     * has content worth showing.
     */
    static boolean anyText(JSONObject text) {
        if (text == null) return false;
        for (String k : new String[]{"zh-CN", "zh-TW", "en"})
            if (!text.isNull(k) && !text.optString(k, "").trim().isEmpty()) return true;
        return false;
    }

    /** Enabled notices inside their time window that carry a title or body. */
    List<JSONObject> liveNotices() {
        List<JSONObject> all = new ArrayList<>();
        if (config == null) return all;
        // Without an ordered ``items`` array, the single legacy ``announcement`` is used if set.
        JSONObject group = config.optJSONObject("announcements");
        JSONArray items = group == null ? null : group.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) all.add(item);
            }
        } else {
            JSONObject legacy = config.optJSONObject("announcement");
            // A legacy announcement is collected only when at least one of its fields is set. The
            // enabled and time-window checks below still apply to it.
            if (legacy != null && used(legacy)) all.add(legacy);
        }
        Instant now = Instant.now();
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject item : all) {
            // Here enabled defaults to false, unlike sections, blocks and navigation.
            if (!item.optBoolean("enabled")) continue;
            // This notice id is never shown.
            if ("system-anti-fraud-v1".equals(item.optString("id")))
                continue;
            Instant starts = instant(item.optString("startsAt", ""));
            Instant ends = instant(item.optString("endsAt", ""));
            // The start is inclusive and the end exclusive, and a missing or malformed bound
            // leaves that side open. A notice starting exactly at now is shown; one ending exactly
            // at now is not. The notice also needs a non-blank title or body.
            if ((starts == null || !now.isBefore(starts))
                    && (ends == null || now.isBefore(ends))
                    && (anyText(item.optJSONObject("title")) || anyText(item.optJSONObject("body"))))
                live.add(item);
        }
        return live;
    }

    boolean noticesAutoplay() {
        JSONObject group = config == null ? null : config.optJSONObject("announcements");
        // Autoplay stays on unless the announcements group explicitly sets it to false.
        return group == null || group.optBoolean("autoplay", true);
    }

    private static boolean used(JSONObject item) {
        return item.optBoolean("enabled")
                || !item.optString("image", "").isEmpty()
                || !item.optString("linkTarget", "").isEmpty()
                || !item.optString("startsAt", "").isEmpty()
                || !item.optString("endsAt", "").isEmpty()
                || anyText(item.optJSONObject("title"))
                || anyText(item.optJSONObject("body"))
                || anyText(item.optJSONObject("linkLabel"));
    }

    /**
     * Expects the text form accepted by Instant.parse. An empty or null value means no bound.
     */
    static Instant instant(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            // Malformed timestamps are treated as absent.
            return null;
        }
    }

    /** Enabled builder blocks for a page, optionally limited to one anchor. */
    List<JSONObject> blocks(String page, String anchor) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject builder = config == null ? null : config.optJSONObject("builder");
        JSONArray rows = builder == null ? null : builder.optJSONArray("blocks");
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject b = rows.optJSONObject(i);
            if (b != null && page.equals(b.optString("page")) && b.optBoolean("enabled", true)) {
                // A null or absent anchor is treated as "end". Passing a null anchor returns all
                // enabled blocks of the page, in array order.
                String at = b.isNull("anchor") ? "end" : b.optString("anchor", "end");
                if (anchor == null || anchor.equals(at)) out.add(b);
            }
        }
        return out;
    }

    boolean navigationEnabled(String id) {
        JSONObject builder = config == null ? null : config.optJSONObject("builder");
        JSONArray nav = builder == null ? null : builder.optJSONArray("navigation");
        // Navigation entries follow the same rules as sections: absent means enabled, and only the
        // first matching item counts.
        if (nav == null) return true;
        for (int i = 0; i < nav.length(); i++) {
            JSONObject item = nav.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optBoolean("enabled", true);
        }
        return true;
    }

    JSONObject hero() {
        return config == null ? null : config.optJSONObject("hero");
    }

    JSONObject carousel() {
        return config == null ? null : config.optJSONObject("homeCarousel");
    }

    JSONObject storefront() {
        return config == null ? null : config.optJSONObject("advisorStorefront");
    }

    boolean motionLow() {
        JSONObject appearance = config == null ? null : config.optJSONObject("appearance");
        // True only when appearance.motion is present and is not "full". A missing appearance or
        // motion key means full motion.
        return appearance != null && !"full".equals(appearance.optString("motion", "full"));
    }
}
