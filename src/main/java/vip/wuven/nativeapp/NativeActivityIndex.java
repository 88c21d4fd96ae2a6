/*
 * Turns the activities index payload into an immutable Index of sidebar options, tab options and
 * validated, de-duplicated items, or builds the same kind of Index on the client from items made
 * by local. Both paths run items through the same status and ending rules and build sidebar and
 * tabs with options, which falls back to built-in labels wherever the payload leaves gaps. filter,
 * count and sort then serve the tab and category views. badge, claimWords and words return three
 * strings in zh-CN, zh-TW, en order, and almanacLine returns one string for a given language. The
 * only state lives in the immutable Option, Item and Index objects, and every helper is static.
 */
package vip.wuven.nativeapp;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Activity archive helpers: parsing of the index payload from API, status and ending
 * rules, sorting, and the localized label, badge and claim-status words.
 */
final class NativeActivityIndex {

    /**
     * Path of the endpoint whose response parse reads.
     */
    static final String API = "/api/activities/index";

    /**
     * One day in milliseconds; badge uses it to choose between hour and day counts and as the
     * divisor for rounding up days.
     */
    static final long DAY = 86400000L;

    /**
     * Known sidebar category ids. options also uses this order as the display order, and "all" is
     * never stored on an item.
     */
    static final String[] CATEGORIES = {"all", "hot", "xmas", "standing", "deal", "free", "feedback"};

    /**
     * Known tab ids matched by inView; this order fixes the tab order.
     */
    static final String[] TABS = {"all", "live", "past", "ending", "joined"};

    /** Ended items whose end lies further back than this are dropped. */
    static final long PAST_KEPT = 90L * 24 * 60 * 60 * 1000;

    /**
     * Default ending window in days when the payload or metadata gives none; every value passes
     * through clampDays.
     */
    static final int ENDING_DAYS = 7;

    /**
     * English month abbreviations, indexed by month value minus one, for upcoming badges.
     */
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private NativeActivityIndex() {}

    /** A sidebar or tab entry with its zh-CN, zh-TW and en labels. */
    static final class Option {
        /**
         * id is one of CATEGORIES or TABS; zh, tw and en hold the per-locale labels.
         */
        final String id, zh, tw, en;
        /**
         * Disabled options stay in the list; an "all" option built by options is always enabled.
         */
        final boolean enabled;

        Option(String id, String zh, String tw, String en, boolean enabled) {
            this.id = id;
            this.zh = zh;
            this.tw = tw;
            this.en = en;
            this.enabled = enabled;
        }

        /**
         * Picks en for "en", tw for "zh-TW" and zh for anything else, including null. An empty
         * pick falls back to zh, so label("en") with en "" gives zh.
         */
        String label(String locale) {
            String value = "en".equals(locale) ? en : ("zh-TW".equals(locale) ? tw : zh);
            return value.isEmpty() ? zh : value;
        }
    }

    /**
     * One activity; key is always source + ":" + ref, whether the Item comes from parse or from
     * local.
     */
    static final class Item {
        final String key, source, ref;
        final Set<String> categories;
        final Long startsAt, endsAt;
        final String status; // live | upcoming | ended
        /**
         * ending is only ever true for live items, and joined only when signed in, on both build
         * paths.
         */
        final boolean ending, joined, pinned;

        Item(String key, String source, String ref, Set<String> categories, Long startsAt, Long endsAt,
             String status, boolean ending, boolean joined, boolean pinned) {
            this.key = key;
            this.source = source;
            this.ref = ref;
            // Copies into an insertion-ordered set before wrapping, so later changes to the
            // caller's set do not reach this item.
            this.categories = Collections.unmodifiableSet(new LinkedHashSet<>(categories));
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.status = status;
            this.ending = ending;
            this.joined = joined;
            this.pinned = pinned;
        }
    }

    /**
     * Snapshot of one load. server is true when parse built it and false when local built it.
     */
    static final class Index {
        final long now;
        final int endingDays;
        final boolean signedIn;
        final boolean server;
        final List<Option> sidebar, tabs;
        final List<Item> items;

        Index(long now, int endingDays, boolean signedIn, boolean server,
              List<Option> sidebar, List<Option> tabs, List<Item> items) {
            this.now = now;
            this.endingDays = endingDays;
            this.signedIn = signedIn;
            this.server = server;
            // Unmodifiable views over the passed lists, so callers should not keep changing the
            // lists they hand in.
            this.sidebar = Collections.unmodifiableList(sidebar);
            this.tabs = Collections.unmodifiableList(tabs);
            this.items = Collections.unmodifiableList(items);
        }

        /**
         * Keeps all settings and both option lists but swaps in the given items, for example the
         * result of filter for the current tab.
         */
        Index only(List<Item> filtered) {
            return new Index(now, endingDays, signedIn, server, sidebar, tabs, filtered);
        }
    }

    /** @return null on a non-200 status or when the payload has no items array. */
    static Index parse(JSONObject root) {
        // A missing _httpStatus counts as 200, so a plain payload passes; any other value rejects
        // the whole payload.
        if (root == null || root.optInt("_httpStatus", 200) != 200) return null;
        JSONArray raw = root.optJSONArray("items");
        if (raw == null) return null;
        long now = root.optLong("now", 0L);
        // A zero, negative or missing server time falls back to the device clock. Every status and
        // ending check for this load uses this single now.
        if (now <= 0L) now = System.currentTimeMillis();
        // For example endingDays 0 becomes 1 and 45 becomes 30.
        int endingDays = clampDays(root.optInt("endingDays", ENDING_DAYS));
        boolean signedIn = root.optBoolean("signedIn", false);
        List<Item> items = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Keeps at most 200 items. Rejected entries do not count toward the cap, and a later entry
        // with an already seen key is dropped, so the first one wins.
        for (int i = 0; i < raw.length() && items.size() < 200; i++) {
            Item item = item(raw.optJSONObject(i), now, endingDays, signedIn);
            if (item != null && seen.add(item.key)) items.add(item);
        }
        return new Index(
                now,
                endingDays,
                signedIn,
                true,
                options(root.optJSONArray("sidebar"), CATEGORIES, false),
                options(root.optJSONArray("tabs"), TABS, true),
                items
        );
    }

    /**
     * Limits the ending window to 1 through 30 days.
     */
    static int clampDays(int value) {
        return Math.max(1, Math.min(30, value));
    }

    private static Item item(JSONObject object, long now, int endingDays, boolean signedIn) {
        if (object == null) return null;
        String source = text(object, "source");
        String ref = text(object, "ref");
        // Only these three sources are accepted; any other source drops the entry.
        if (!"campaign".equals(source) && !"newcomer".equals(source) && !"site".equals(source)) return null;
        // ref must be 1 to 80 letters, digits, underscores or hyphens.
        if (!ref.matches("[A-Za-z0-9_-]{1,80}")) return null;
        String key = text(object, "key");
        // The key must equal source:ref exactly. For example, source "site" with ref "a1" needs
        // key "site:a1", and a mismatch drops the entry.
        if (!key.equals(source + ":" + ref)) return null;
        Set<String> categories = new LinkedHashSet<>();
        JSONArray rawCategories = object.optJSONArray("categories");
        // Unknown ids and "all" are skipped, and repeats collapse in the set.
        for (int i = 0; rawCategories != null && i < rawCategories.length(); i++) {
            String category = rawCategories.optString(i);
            if (known(CATEGORIES, category) && !"all".equals(category)) categories.add(category);
        }
        // Missing or unparseable times become null, which status treats as open on that side.
        Long startsAt = time(text(object, "startsAt"));
        Long endsAt = time(text(object, "endsAt"));
        String status = text(object, "status");
        // Only a server status outside the three known values is recomputed from the times and
        // now.
        if (!"live".equals(status) && !"upcoming".equals(status) && !"ended".equals(status)) {
            status = status(startsAt, endsAt, now);
        }
        // A server ending flag, when present, overrides the computed one, but only a live item can
        // end up ending.
        boolean ending = "live".equals(status)
                && (object.has("ending") ? object.optBoolean("ending") : ending(status, endsAt, now, endingDays));
        // The payload's joined flag counts only when signedIn; pinned defaults to false.
        return new Item(key, source, ref, categories, startsAt, endsAt, status, ending,
                signedIn && object.optBoolean("joined", false), object.optBoolean("pinned", false));
    }

    /**
     * Builds options in allIds order, taking server labels where present and local fallback labels
     * for the gaps. Unknown or repeated ids are skipped.
     */
    private static List<Option> options(JSONArray raw, String[] allIds, boolean tabs) {
        // A missing or empty array yields the full built-in list.
        if (raw == null || raw.length() == 0) return defaults(allIds);
        List<Option> parsed = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; raw != null && i < raw.length(); i++) {
            JSONObject object = raw.optJSONObject(i);
            String id = object == null ? "" : text(object, "id");
            if (!known(allIds, id) || !seen.add(id)) continue;
            // fallback supplies labels for any locale the server left empty.
            Option local = fallback(id, tabs);
            JSONObject labels = object.optJSONObject("label");
            String zh = short40(text(labels, "zh-CN"));
            String tw = short40(text(labels, "zh-TW"));
            String en = short40(text(labels, "en"));
            // Labels are cut to 40 characters. An empty zh-TW label takes the server zh-CN label
            // before the local zh-TW one.
            parsed.add(new Option(id, zh.isEmpty() ? local.zh : zh,
                    tw.isEmpty() ? (zh.isEmpty() ? local.tw : zh) : tw,
                    en.isEmpty() ? local.en : en,
                    "all".equals(id) || object.optBoolean("enabled", true)));
        }
        // "all" is always present; it is added with built-in labels when the payload lacks it.
        if (!seen.contains("all")) parsed.add(0, fallback("all", tabs));
        // Reorders to allIds order whatever the payload order was. For example, tabs sent as
        // joined, live come back as all, live, joined.
        List<Option> ordered = new ArrayList<>();
        for (String id : allIds) {
            for (Option option : parsed) if (option.id.equals(id)) ordered.add(option);
        }
        return ordered;
    }

    static List<Option> defaults(String[] allIds) {
        List<Option> options = new ArrayList<>();
        // Compares by identity, so only the TABS array itself gets the tab labels for "all"; a
        // copy with the same ids gets the sidebar labels.
        boolean tabs = allIds == TABS;
        for (String id : allIds) options.add(fallback(id, tabs));
        return options;
    }

    /**
     * Built-in labels per id. Any unmatched id, not just "all", yields an "all" option whose
     * labels differ between tabs and sidebar.
     */
    static Option fallback(String id, boolean tabs) {
        return switch (id) {
            case "hot" -> new Option(id, "\u70ed\u95e8\u6d3b\u52a8", "\u71b1\u9580\u6d3b\u52d5", "Popular", true);
            case "xmas" -> new Option(id, "\u5723\u8bde\u8282", "\u8056\u8a95\u7bc0", "Christmas", true);
            case "standing" -> new Option(id, "\u5e38\u9a7b\u6d3b\u52a8", "\u5e38\u99d0\u6d3b\u52d5", "Always on", true);
            case "deal" -> new Option(id, "\u7279\u60e0\u6d3b\u52a8", "\u7279\u60e0\u6d3b\u52d5", "Special offers", true);
            case "free" -> new Option(id, "\u514d\u8d39\u6d3b\u52a8", "\u514d\u8cbb\u6d3b\u52d5", "Free", true);
            case "feedback" -> new Option(id, "\u53cd\u9988\u6d3b\u52a8", "\u56de\u994b\u6d3b\u52d5", "Feedback", true);
            case "live" -> new Option(id, "\u8fdb\u884c\u4e2d", "\u9032\u884c\u4e2d", "On now", true);
            case "past" -> new Option(id, "\u5f80\u671f\u6d3b\u52a8", "\u5f80\u671f\u6d3b\u52d5", "Past", true);
            case "ending" -> new Option(id, "\u5373\u5c06\u5230\u671f", "\u5373\u5c07\u5230\u671f", "Ending soon", true);
            case "joined" -> new Option(id, "\u5df2\u53c2\u4e0e", "\u5df2\u53c3\u8207", "Joined", true);
            default -> tabs
                    ? new Option("all", "\u5168\u90e8\u6d3b\u52a8", "\u5168\u90e8\u6d3b\u52d5", "All", true)
                    : new Option("all", "\u7efc\u5408", "\u7d9c\u5408", "All", true);
        };
    }

    /** Tab predicates; an unknown or null view shows everything. */
    static boolean inView(Item item, String view) {
        if (view == null) view = "all";
        return switch (view) {
            case "live" -> "live".equals(item.status);
            case "past" -> "ended".equals(item.status);
            // ending and joined are flags fixed when the item was built; they are not recomputed
            // against a newer now.
            case "ending" -> item.ending;
            case "joined" -> item.joined;
            default -> true;
        };
    }

    static boolean inCategory(Item item, String category) {
        // A null category or "all" matches every item.
        return category == null || "all".equals(category) || item.categories.contains(category);
    }

    static List<Item> filter(List<Item> items, String view, String category) {
        List<Item> out = new ArrayList<>();
        // Keeps input order, and an item must pass both the view and the category test.
        for (Item item : items) if (inView(item, view) && inCategory(item, category)) out.add(item);
        return out;
    }

    static int count(List<Item> items, String view, String category) {
        // Builds the filtered list only to take its size, so each call is a full pass over items.
        return filter(items, view, category).size();
    }

    /** With no end time the item stays live once started. */
    static String status(Long startsAt, Long endsAt, long now) {
        // The start check runs first, so an item that has not started is upcoming even if its end
        // is already past: start now+1 and end now-1 gives upcoming.
        if (startsAt != null && startsAt > now) return "upcoming";
        // An end equal to now already counts as ended.
        if (endsAt != null && endsAt <= now) return "ended";
        return "live";
    }

    /** Live items whose end falls within the next endingDays days. */
    static boolean ending(String status, Long endsAt, long now, int endingDays) {
        // The window is computed in long. With endingDays 7, an end exactly 7 days ahead is
        // ending, while 7 days plus 1 ms is not.
        return "live".equals(status) && endsAt != null && endsAt > now && endsAt - now <= endingDays * DAY;
    }

    /** Pinned → 进行中 → 即将开始 → 已结束; within a rank by endsAt ascending, open-ended last. */
    static List<Item> sort(List<Item> items) {
        // Sorts a copy, so the input list is untouched. Collections.sort is stable, so items that
        // compare equal keep their input order.
        ArrayList<Item> sorted = new ArrayList<>(items);
        Collections.sort(sorted, (left, right) -> {
            int rank = Integer.compare(rank(left), rank(right));
            if (rank != 0) return rank;
            // Within a rank, items with no end sort after those that have one.
            if (left.endsAt == null && right.endsAt == null) return 0;
            if (left.endsAt == null) return 1;
            if (right.endsAt == null) return -1;
            return Long.compare(left.endsAt, right.endsAt);
        });
        return sorted;
    }

    private static int rank(Item item) {
        // Pinned lifts live and upcoming items above all others, but a pinned ended item ranks
        // with the other ended ones.
        if (item.pinned && !"ended".equals(item.status)) return 0;
        return switch (item.status) {
            case "live" -> 1;
            case "upcoming" -> 2;
            default -> 3;
        };
    }

    /**
     * Client-built item. Ended items older than PAST_KEPT (or without an end time) are
     * discarded; joined only counts when signed in.
     */
    static Item local(String source, String ref, Set<String> categories, Long startsAt, Long endsAt,
                      boolean joined, boolean pinned, long now, int endingDays, boolean signedIn) {
        String status = status(startsAt, endsAt, now);
        // Keeps an ended item only when endsAt lies within PAST_KEPT of now. For example, an end
        // 91 days back returns null, and 89 days back is kept.
        if ("ended".equals(status) && (endsAt == null || endsAt < now - PAST_KEPT)) return null;
        boolean isEnding = ending(status, endsAt, now, endingDays);
        return new Item(source + ":" + ref, source, ref, categories, startsAt, endsAt,
                status, isEnding, signedIn && joined, pinned);
    }

    /**
     * Same as the metadata overload with no metadata, so sidebar and tabs get the built-in
     * defaults and endingDays is ENDING_DAYS.
     */
    static Index local(long now, boolean signedIn, List<Item> items) {
        return local(now, signedIn, null, items);
    }

    /** Client-built index; sidebar and tabs come from the metadata when it has them. */
    static Index local(long now, boolean signedIn, JSONObject metadata, List<Item> items) {
        List<Item> legal = new ArrayList<>();
        // Skips null entries, such as those local returns for stale ended items. Items are sorted
        // here, while parse keeps payload order.
        for (Item item : items) if (item != null) legal.add(item);
        JSONArray rawSidebar = metadata == null ? null : metadata.optJSONArray("sidebar");
        JSONArray rawTabs = metadata == null ? null : metadata.optJSONArray("tabs");
        return new Index(now, days(metadata), signedIn, false,
                options(rawSidebar, CATEGORIES, false), options(rawTabs, TABS, true), sort(legal));
    }

    static int days(JSONObject metadata) {
        // Only a numeric endingDays is used. A string or missing value falls back to ENDING_DAYS,
        // and the result is clamped either way.
        return clampDays(metadata != null && metadata.opt("endingDays") instanceof Number
                ? metadata.optInt("endingDays") : ENDING_DAYS);
    }

    /**
     * Categories of a campaign from the config's campaignCategories map; the built-in
     * defaults apply when the map has no entry for it.
     */
    static Set<String> categories(JSONObject config, String campaignId) {
        JSONObject mapped = config == null ? null : config.optJSONObject("campaignCategories");
        // A campaign mapped to an empty array gets no categories; only a missing entry falls back
        // to the defaults.
        JSONArray ids = mapped == null ? null : mapped.optJSONArray(campaignId);
        if (ids == null) return defaultCategories(campaignId);
        Set<String> categories = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String category = ids.optString(i);
            if (known(CATEGORIES, category) && !"all".equals(category)) categories.add(category);
        }
        return categories;
    }

    static boolean isHot(Item item) {
        // A null item is never hot.
        return item != null && item.categories.contains("hot");
    }

    static Set<String> defaultCategories(String campaignId) {
        // Fixed sets for known source:ref keys; any other key, including null, gets an empty
        // mutable set.
        return switch (campaignId == null ? "" : campaignId) {
            case "campaign:wheel", "campaign:checkin" -> set("hot", "standing", "free");
            case "campaign:xmas_topup" -> set("hot", "xmas", "deal");
            case "campaign:xmas_draw" -> set("hot", "xmas", "free");
            case "campaign:first_topup", "campaign:first_consult" -> set("standing", "deal");
            case "campaign:referral" -> set("standing", "free");
            case "newcomer:soul-dive-prep" -> set("standing", "free");
            case "newcomer:maya-first-reading",
                 "newcomer:first-consult-welcome",
                 "newcomer:three-day-ritual-shop" -> set("standing", "deal");
            default -> set();
        };
    }

    /**
     * Categories of a site activity: explicit categoryIds win; otherwise no end time →
     * standing, claim reward → free.
     */
    static Set<String> siteCategories(JSONObject data) {
        Set<String> categories = new LinkedHashSet<>();
        JSONArray ids = data == null ? null : data.optJSONArray("categoryIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String category = ids.optString(i);
            if (known(CATEGORIES, category) && !"all".equals(category)) categories.add(category);
        }
        // Derived categories apply only when no valid explicit id remains. For example, no endsAt
        // plus a reward with mode "claim" gives standing and free.
        if (categories.isEmpty() && data != null) {
            if (text(data, "endsAt").isEmpty()) categories.add("standing");
            JSONObject reward = data.optJSONObject("reward");
            if (reward != null && "claim".equals(text(reward, "mode"))) categories.add("free");
        }
        return categories;
    }

    /** True when the activity's categoryIds contain feedback. */
    static boolean feedback(JSONObject data) {
        // Reads the raw categoryIds, so derived categories never make this true.
        JSONArray ids = data == null ? null : data.optJSONArray("categoryIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if ("feedback".equals(ids.optString(i))) return true;
        }
        return false;
    }

    /** Claim status → {zh-CN, zh-TW, en} badge words. */
    static String[] claimWords(String status, boolean joined) {
        // joined picks a different word set for the same status, and "approved" and "granted"
        // share their joined words. An unknown or null status gives three empty strings.
        return switch (status == null ? "" : status) {
            case "pending" -> joined ? words("\u5f85\u91c7\u7eb3", "\u5f85\u63a1\u7d0d", "Awaiting review")
                    : words("\u7533\u8bf7\u4e2d", "\u7533\u8acb\u4e2d", "Under review");
            case "approved" -> joined ? words("\u5df2\u91c7\u7eb3", "\u5df2\u63a1\u7d0d", "Adopted")
                    : words("\u5df2\u901a\u8fc7", "\u5df2\u901a\u904e", "Approved");
            case "rejected" -> joined ? words("\u672a\u91c7\u7eb3", "\u672a\u63a1\u7d0d", "Not adopted")
                    : words("\u672a\u901a\u8fc7", "\u672a\u901a\u904e", "Not approved");
            case "granted" -> joined ? words("\u5df2\u91c7\u7eb3", "\u5df2\u63a1\u7d0d", "Adopted")
                    : words("\u5df2\u9886\u53d6", "\u5df2\u9818\u53d6", "Claimed");
            case "fulfilled" -> joined ? words("\u5956\u54c1\u5df2\u53d1\u653e", "\u734e\u54c1\u5df2\u767c\u653e", "Reward sent")
                    : words("\u5df2\u53d1\u653e", "\u5df2\u767c\u653e", "Handed over");
            case "cancelled" -> words("\u5df2\u53d6\u6d88", "\u5df2\u53d6\u6d88", "Cancelled");
            default -> words("", "", "");
        };
    }

    /**
     * Almanac line: the date (with a lunar prefix outside English) plus the first
     * good-for activity; empty when the date is blank or longer than 40 characters.
     */
    static String almanacLine(String date, String goodFor, String langCode) {
        String value = date == null ? "" : date.trim();
        // The date is trimmed first, so a date made only of spaces counts as blank.
        if (value.isEmpty() || value.length() > 40) return "";
        // Keeps only the first token of goodFor, split on ideographic or plain commas and
        // whitespace. For example, "a, b" gives "a".
        String activity = goodFor == null ? "" : goodFor.trim().split("[、，,\\s]+")[0];
        String prefix = "en".equals(langCode)
                ? ""
                : ("zh-TW".equals(langCode) ? "\u8fb2\u66c6" : "\u519c\u5386");
        String headline = prefix + value;
        // A good-for word longer than 12 characters is dropped, and only the headline is returned.
        if (activity.isEmpty() || activity.length() > 12) return headline;
        return headline + ("en".equals(langCode) ? " · Good for " : " · 宜 ") + activity;
    }

    /** {zh-CN, zh-TW, en} status badge, with the remaining time for live items. */
    static String[] badge(Item item, long now, ZoneId zone) {
        if ("ended".equals(item.status)) return words("\u5df2\u7ed3\u675f", "\u5df2\u7d50\u675f", "Ended");
        if ("upcoming".equals(item.status)) {
            if (item.startsAt == null) return words("\u5373\u5c06\u5f00\u59cb", "\u5373\u5c07\u958b\u59cb", "Coming up");
            // Converts the start to a calendar date in the given zone, so the day shown depends on
            // zone.
            LocalDate start = Instant.ofEpochMilli(item.startsAt).atZone(zone).toLocalDate();
            String zh = start.getMonthValue() + "\u6708" + start.getDayOfMonth() + "\u65e5";
            // getMonthValue runs from 1 to 12, hence the minus one for the array index.
            String en = MONTHS[start.getMonthValue() - 1] + " " + start.getDayOfMonth();
            return words("\u5373\u5c06\u5f00\u59cb \u00b7 " + zh, "\u5373\u5c07\u958b\u59cb \u00b7 " + zh, "Starts " + en);
        }
        String[] stateWords = item.ending
                ? words("\u5373\u5c06\u5230\u671f", "\u5373\u5c07\u5230\u671f", "Ending soon")
                : words("\u8fdb\u884c\u4e2d", "\u9032\u884c\u4e2d", "On now");
        // An open-ended item shows its state word plus a long-term marker instead of a countdown.
        if (item.endsAt == null) {
            return words(stateWords[0] + " \u00b7 \u957f\u671f",
                    stateWords[1] + " \u00b7 \u9577\u671f",
                    stateWords[2] + " \u00b7 Ongoing");
        }
        // Clamps at zero when now has passed endsAt while the item still says live.
        long remaining = Math.max(0L, item.endsAt - now);
        if (remaining < DAY) {
            // Rounds up to whole hours with a floor of 1. For example, 90 minutes left shows 2,
            // and 0 shows 1.
            long hours = Math.max(1L, (remaining + 3_599_999L) / 3_600_000L);
            return words(
                    stateWords[0] + " \u00b7 \u8fd8\u5269 " + hours + " \u5c0f\u65f6",
                    stateWords[1] + " \u00b7 \u9084\u5269 " + hours + " \u5c0f\u6642",
                    stateWords[2] + " \u00b7 " + hours + (hours == 1 ? " hour left" : " hours left"));
        }
        // Rounds up to whole days. For example, 25 hours shows 2, and exactly 24 hours shows 1.
        long days = (remaining + DAY - 1) / DAY;
        return words(
                stateWords[0] + " \u00b7 \u8fd8\u5269 " + days + " \u5929",
                stateWords[1] + " \u00b7 \u9084\u5269 " + days + " \u5929",
                stateWords[2] + " \u00b7 " + days + (days == 1 ? " day left" : " days left"));
    }

    /**
     * Tries the offset form first, then the instant form. A blank or unparseable value yields
     * null.
     */
    static Long time(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeException ignored) {}
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeException ignored) {
            return null;
        }
    }

    static boolean known(String[] allIds, String id) {
        // A null id is never known; the lookup is a linear scan.
        return id != null && Arrays.asList(allIds).contains(id);
    }

    private static Set<String> set(String... values) {
        // Returns a mutable, insertion-ordered set.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    private static String[] words(String zh, String tw, String en) {
        return new String[]{zh, tw, en};
    }
    /**
     * Cuts to at most 40 UTF-16 characters.
     */
    private static String short40(String value) { return value.length() > 40 ? value.substring(0, 40) : value; }

    private static String text(JSONObject object, String key) {
        // A null object or a JSON null gives "", so callers can compare and call isEmpty without
        // null checks; values are trimmed.
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }
}
