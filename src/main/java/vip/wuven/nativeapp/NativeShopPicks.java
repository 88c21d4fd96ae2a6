/*
 * Ranks shop products into recommendation lists and gives each pick a reason that label turns into
 * display text. forYou takes a Signals bundle (tools, recently seen products, bag, purchases,
 * room). When a signed-in user has any usable signal, it adds weighted contributions on top of a
 * scaled general score; otherwise it falls back to general. similar scores other products against
 * one product by category, shared tags and keyword themes, then tops up from general. Every list
 * passes through diverse, which picks greedily while penalizing repeated categories. Seen history
 * is stored per user as a capped JSON array in SharedPreferences, and tools parses a server
 * response body.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeShopPicks {
    private static final String STORE = "wuven.native.shop";
    /**
     * Milliseconds per day, held as a double so elapsed-day divisions keep their fraction.
     */
    private static final double DAY = 86400000.0;

    /**
     * tools are tool ids that map to this theme, keys are substrings matched against product text,
     * and name holds three display strings that pick hands to activity.t in order; pick reads
     * indexes 0 to 2, so a shorter array throws.
     */
    private static final class Theme {
        final List<String> tools;
        final List<String> keys;
        final String[] name;

        Theme(String[] tools, String[] keys, String... name) {
            this.tools = Arrays.asList(tools);
            this.keys = Arrays.asList(keys);
            this.name = name;
        }
    }

    /**
     * Fixes iteration order, which THEMES as a HashMap lacks: themeOfTool returns the first theme
     * listing a tool id, and similar takes the first matching theme in this order.
     */
    private static final List<String> THEME_ORDER = Arrays.asList(
        "moon",
        "crystal",
        "cards",
        "iching",
        "runes",
        "astro",
        "maya",
        "numbers",
        "writing",
        "mood"
    );

    private static final Map<String, Theme> THEMES = new HashMap<>();
    /**
     * Rooms reuse Theme with empty tool lists; only keys and name are ever read from them.
     */
    private static final Map<String, Theme> ROOMS = new HashMap<>();

    static {
        THEMES.put("moon", new Theme(
            new String[]{"legacy:moon-cards", "moon"},
            new String[]{"月相", "月亮", "月光", "新月", "满月", "滿月", "moon", "lunar"},
            "月相", "月相", "moon-phase"
        ));
        THEMES.put("crystal", new Theme(
            new String[]{"legacy:crystal-cards", "crystal"},
            new String[]{"水晶", "晶石", "原石", "矿石", "礦石", "crystal", "quartz", "amethyst", "mineral"},
            "水晶牌卡", "水晶牌卡", "crystal card"
        ));
        THEMES.put("cards", new Theme(
            new String[]{"oracle", "legacy:sibilla", "legacy:tarot-classic", "legacy:lenormand", "tarot", "daily-tarot"},
            new String[]{"塔罗", "塔羅", "牌卡", "卡牌", "牌组", "牌組", "卡片", "明信片", "tarot", "oracle", "deck", "card"},
            "牌卡", "牌卡", "card"
        ));
        THEMES.put("iching", new Theme(
            new String[]{"legacy:iching", "legacy:meihua", "legacy:bazi", "iching"},
            new String[]{"周易", "易经", "易經", "卦", "铜钱", "銅錢", "茶", "香", "墨", "砚", "硯", "书法", "書法", "i ching", "coin", "tea", "incense", "ink"},
            "周易", "周易", "I Ching"
        ));
        THEMES.put("runes", new Theme(
            new String[]{"legacy:runes", "runes"},
            new String[]{"卢恩", "盧恩", "符文", "rune"},
            "卢恩符文", "盧恩符文", "rune"
        ));
        THEMES.put("astro", new Theme(
            new String[]{"legacy:astrodice", "astrodice"},
            new String[]{"骰", "星图", "星圖", "星空", "dice", "star map", "astro"},
            "占星骰子", "占星骰子", "astro dice"
        ));
        THEMES.put("maya", new Theme(
            new String[]{"legacy:maya-personal", "legacy:maya-cards", "maya"},
            new String[]{"马雅", "馬雅", "玛雅", "瑪雅", "历法", "曆法", "maya", "calendar"},
            "马雅历", "馬雅曆", "Maya calendar"
        ));
        THEMES.put("numbers", new Theme(
            new String[]{"legacy:numerology", "legacy:name-number"},
            new String[]{"数字", "數字", "number", "numer"},
            "数字", "數字", "numerology"
        ));
        THEMES.put("writing", new Theme(
            new String[]{"journal", "quiz"},
            new String[]{"手札", "手帐", "手帳", "日记", "日記", "笔记", "筆記", "本子", "纸", "紙", "笔", "筆", "书签", "書籤", "notebook", "journal", "paper", "pen", "bookmark"},
            "书写", "書寫", "writing"
        ));
        // Keywords overlap across lists ("茶"/"tea" is in iching, mood and the heidi room).
        // strength checks each list on its own, so one product can match several themes and a room
        // at once.
        THEMES.put("mood", new Theme(
            new String[]{"mood"},
            new String[]{"蜡烛", "蠟燭", "烛台", "燭台", "香薰", "毯", "靠垫", "靠墊", "茶", "candle", "scent", "blanket", "cushion", "tea"},
            "心情签到", "心情簽到", "mood check-in"
        ));

        ROOMS.put("pri", new Theme(
            new String[]{},
            new String[]{"书", "書", "墨", "黑", "砚", "硯", "皮面", "烛", "燭", "book", "ink", "black", "leather", "candle"},
            "黑曜石书房", "黑曜石書房", "the Obsidian Study"
        ));
        ROOMS.put("landy", new Theme(
            new String[]{},
            new String[]{"蓝", "藍", "冬", "雪", "星", "晶", "羊毛", "毯", "blue", "winter", "snow", "star", "wool", "blanket"},
            "极光蓝冬居", "極光藍冬居", "the Nordic Winter Retreat"
        ));
        ROOMS.put("heidi", new Theme(
            new String[]{},
            new String[]{"绿", "綠", "秋", "茶", "陶", "木", "叶", "葉", "黄铜", "黃銅", "green", "autumn", "tea", "ceramic", "wood", "brass"},
            "墨绿秋冬居", "墨綠秋冬居", "the Autumn Hearth Room"
        ));
        ROOMS.put("plain", new Theme(
            new String[]{},
            new String[]{"白", "素", "棉", "麻", "纸", "紙", "white", "linen", "cotton", "paper"},
            "素色外观", "素色外觀", "the plain look"
        ));
    }

    private NativeShopPicks() {}

    /**
     * True only for the four keys registered in ROOMS; forYou applies the same check before using
     * signals.room.
     */
    static boolean room(String value) {
        return ROOMS.containsKey(value);
    }

    /**
     * A viewed product id with its view time in epoch milliseconds, newest-first once sorted in
     * forYou.
     */
    static final class Seen {
        final String id;
        final double at;

        Seen(String id, double at) {
            this.id = id;
            this.at = at;
        }
    }

    /**
     * lastViewedAt of 0 means unknown; forYou then treats the tool as last used 30 days ago.
     */
    static final class Tool {
        final String id;
        final boolean favorite;
        final double views;
        final double lastViewedAt;

        Tool(String id, boolean favorite, double views, double lastViewedAt) {
            this.id = id;
            this.favorite = favorite;
            this.views = views;
            this.lastViewedAt = lastViewedAt;
        }
    }

    /**
     * Mutable input bundle filled by the caller; now is taken when the object is built and is the
     * reference point for tool recency.
     */
    static final class Signals {
        boolean signedIn;
        List<Tool> tools = new ArrayList<>();
        List<Seen> seen = new ArrayList<>();
        List<String> bag = new ArrayList<>();
        List<String> bought = new ArrayList<>();
        String room;
        double now = System.currentTimeMillis();
    }

    /**
     * kind selects the label template, name fills {name} and count fills {n}.
     */
    static final class Reason {
        final String kind;
        final String name;
        final int count;

        Reason(String kind, String name, int count) {
            this.kind = kind;
            this.name = name;
            this.count = count;
        }

        /**
         * True for exactly the kinds generalPick produces; forYou uses it to decide whether a
         * result counts as personal.
         */
        boolean general() {
            return Arrays.asList("featured", "fresh", "popular", "shelf").contains(kind);
        }
    }

    static final class Pick {
        final NativeShopData.Product product;
        final Reason reason;
        final double score;

        Pick(NativeShopData.Product product, Reason reason, double score) {
            this.product = product;
            this.reason = reason;
            this.score = score;
        }
    }

    static final class Result {
        final boolean personal;
        final List<Pick> picks;

        Result(boolean personal, List<Pick> picks) {
            this.personal = personal;
            this.picks = picks;
        }
    }

    /**
     * Linear scan in THEME_ORDER; returns null for an unknown id so the caller skips that tool.
     */
    private static String themeOfTool(String id) {
        for (String theme : THEME_ORDER) {
            if (THEMES.get(theme).tools.contains(id)) return theme;
        }
        return null;
    }

    /**
     * Tiered match: 1.0 if any key is a substring of title, subtitle, category or tags, 0.5 if one
     * only appears in the description, otherwise 0. Matching is by substring, so "card" also hits
     * "cards" and "numer" hits "numerology"; Locale.ROOT lowercasing leaves Chinese keys
     * unchanged.
     */
    private static double strength(NativeShopData.Product product, List<String> keys) {
        String title = (
            product.title + " " +
            product.subtitle + " " +
            product.category + " " +
            String.join(" ", product.tags)
        ).toLowerCase(Locale.ROOT);
        String body = product.description.toLowerCase(Locale.ROOT);
        for (String key : keys) {
            if (title.contains(key.toLowerCase(Locale.ROOT))) return 1.0;
        }
        for (String key : keys) {
            if (body.contains(key.toLowerCase(Locale.ROOT))) return 0.5;
        }
        return 0.0;
    }

    /**
     * Tags of left that also occur in right, in left's order; empty tags never count, and a tag
     * repeated in left is counted each time.
     */
    private static List<String> shared(NativeShopData.Product left, NativeShopData.Product right) {
        List<String> out = new ArrayList<>();
        for (String tag : left.tags) {
            if (!tag.isEmpty() && right.tags.contains(tag)) out.add(tag);
        }
        return out;
    }

    /**
     * Strict ordering used by diverse: higher value first, then lower sortOrder, then newer
     * createdAt (negative millis clamped to 0), then smaller id. It returns false for both
     * directions only when all four tie.
     */
    private static boolean before(Pick a, double va, Pick b, double vb) {
        if (va != vb) return va > vb;
        if (a.product.sortOrder != b.product.sortOrder) return a.product.sortOrder < b.product.sortOrder;
        long av = Math.max(0, NativeShopData.millis(a.product.createdAt));
        long bv = Math.max(0, NativeShopData.millis(b.product.createdAt));
        if (av != bv) return av > bv;
        return a.product.id.compareTo(b.product.id) < 0;
    }

    /**
     * Each round re-sorts the remaining pool with 0.6 subtracted from a pick's score for every
     * already-chosen pick in its category, then takes the head. Example: A 3.0 cat X, B 2.8 cat X,
     * C 2.5 cat Y gives A, then C (B drops to 2.2), then B. The input list is copied and left
     * untouched.
     */
    private static List<Pick> diverse(List<Pick> picks, int limit) {
        List<Pick> pool = new ArrayList<>(picks);
        List<Pick> out = new ArrayList<>();
        Map<String, Double> used = new HashMap<>();
        while (!pool.isEmpty() && out.size() < limit) {
            pool.sort((a, b) -> {
                double va = a.score - used.getOrDefault(a.product.category, 0.0) * 0.6;
                double vb = b.score - used.getOrDefault(b.product.category, 0.0) * 0.6;
                if (before(a, va, b, vb)) return -1;
                if (before(b, vb, a, va)) return 1;
                return 0;
            });
            Pick pick = pool.remove(0);
            out.add(pick);
            // Empty categories are never tallied, so uncategorized products never take the
            // penalty.
            if (!pick.product.category.isEmpty()) used.merge(pick.product.category, 1.0, Double::sum);
        }
        return out;
    }

    /**
     * score = 2 if featured + 1 if new + min(1, 0.5·log10(sold+1)); sold 9 adds 0.5, sold 99
     * reaches the 1.0 cap. The reason follows the same priority: featured, then fresh, then
     * popular with the sold count, then shelf. Negative sold is clamped to 0.
     */
    private static Pick generalPick(NativeShopData.Product product) {
        int sold = Math.max(0, product.sold);
        double score =
            (product.featured ? 2 : 0) +
            (product.isNew ? 1 : 0) +
            Math.min(1.0, Math.log10(sold + 1) * 0.5);
        Reason reason = product.featured
            ? new Reason("featured", "", 0)
            : product.isNew
                ? new Reason("fresh", "", 0)
                : sold > 0
                    ? new Reason("popular", "", sold)
                    : new Reason("shelf", "", 0);
        return new Pick(product, reason, score);
    }

    /**
     * Keeps only available products whose id is not in skip, scores them with generalPick and
     * diversifies to limit.
     */
    static List<Pick> general(List<NativeShopData.Product> products, Set<String> skip, int limit) {
        List<Pick> picks = new ArrayList<>();
        for (NativeShopData.Product product : products) {
            if (product.available() && !skip.contains(product.id)) picks.add(generalPick(product));
        }
        return diverse(picks, limit);
    }

    static Result forYou(List<NativeShopData.Product> products, Signals signals, int limit) {
        // Items in the bag are always excluded; purchases are excluded only for signed-in users.
        Set<String> skip = new HashSet<>(signals.bag);
        if (signals.signedIn) skip.addAll(signals.bought);

        // Insertion-ordered lookup; a later duplicate id replaces the earlier product but keeps
        // the first position.
        Map<String, NativeShopData.Product> byId = new LinkedHashMap<>();
        for (NativeShopData.Product product : products) {
            byId.put(product.id, product);
        }

        List<Seen> seen = new ArrayList<>();
        List<NativeShopData.Product> bought = new ArrayList<>();
        List<Tool> tools = new ArrayList<>();
        String room = null;

        // Every personal signal is gathered only when signed in, so a signed-out user always gets
        // the general result.
        if (signals.signedIn) {
            for (Seen item : signals.seen) {
                if (byId.containsKey(item.id)) seen.add(item);
            }
            // Only ids still in the catalogue survive; sorted newest first and capped at 12, since
            // the list index drives the decay below.
            seen.sort((a, b) -> Double.compare(b.at, a.at));
            if (seen.size() > 12) seen = new ArrayList<>(seen.subList(0, 12));

            // LinkedHashSet drops repeated purchase ids while keeping first-seen order; ids absent
            // from the catalogue are ignored.
            for (String id : new LinkedHashSet<>(signals.bought)) {
                if (byId.containsKey(id)) bought.add(byId.get(id));
            }

            tools.addAll(signals.tools);
            // Favorites first, then most recently viewed; only the top 8 are scored.
            tools.sort((a, b) -> {
                if (a.favorite != b.favorite) return a.favorite ? -1 : 1;
                return Double.compare(b.lastViewedAt, a.lastViewedAt);
            });
            if (tools.size() > 8) tools = new ArrayList<>(tools.subList(0, 8));

            if (signals.room != null && ROOMS.containsKey(signals.room)) {
                room = signals.room;
            }
        }

        // Personalization needs at least one usable signal after filtering; a stale room name or
        // only-unknown ids fall back to general.
        boolean any = signals.signedIn && (
            !tools.isEmpty() ||
            !seen.isEmpty() ||
            !bought.isEmpty() ||
            room != null
        );

        if (!any) {
            return new Result(false, general(products, skip, limit));
        }

        List<Pick> picks = new ArrayList<>();
        for (NativeShopData.Product product : products) {
            if (!product.available() || skip.contains(product.id)) continue;

            Pick base = generalPick(product);
            // The base score is scaled by 0.6 so personal signals weigh more; single-element
            // arrays let the Offer lambda update these locals.
            double[] score = new double[]{base.score * 0.6};
            double[] best = new double[]{0.0};
            Reason[] reason = new Reason[]{base.reason};

            // Ignores non-positive weights and sums the rest into the score. The reason follows
            // the single largest contribution, and a strict comparison keeps the earlier one on
            // ties.
            Offer add = (weight, next) -> {
                if (weight <= 0) return;
                score[0] += weight;
                if (weight > best[0]) {
                    best[0] = weight;
                    reason[0] = next;
                }
            };

            for (Tool item : tools) {
                String theme = themeOfTool(item.id);
                if (theme == null) continue;
                // Missing view time counts as 30 days ago; a future time clamps to 0 days.
                double days =
                    item.lastViewedAt > 0
                        ? Math.max(0, (signals.now - item.lastViewedAt) / DAY)
                        : 30;
                // Example: a favorite with 4 views seen 15 days ago has affinity 2.5+1.0=3.5 and
                // recency 0.75, so 3.5·0.75·3.0=7.875 for a title match, half that for a
                // description-only match. Views cap at 6 (+1.5), and recency floors at 0.4 from 36
                // days.
                double affinity = (item.favorite ? 2.5 : 1.0) + Math.min(6, Math.max(0, item.views)) * 0.25;
                double recency = Math.max(0.4, 1 - days / 60);
                add.apply(
                    affinity * recency * 3.0 * strength(product, THEMES.get(theme).keys),
                    new Reason(item.favorite ? "favoriteTool" : "tool", theme, 0)
                );
            }

            for (int i = 0; i < seen.size(); i++) {
                NativeShopData.Product prior = byId.get(seen.get(i).id);
                // Viewing a product never recommends that same product through this signal.
                if (prior.id.equals(product.id)) continue;
                // decay is 1, 0.8, 0.667… by recency rank. Example: third-newest view, same
                // category, one shared tag: (1.6+0.8)·0.667 = 1.6.
                double decay = 1 / (1 + i * 0.25);
                double sameCategory =
                    !prior.category.isEmpty() &&
                    prior.category.equals(product.category)
                        ? 1.6
                        : 0.0;
                add.apply(
                    (sameCategory + shared(prior, product).size() * 0.8) * decay,
                    new Reason("seen", "", 0)
                );
            }

            // Purchases add 1 for the same category plus 0.5 per shared tag, with no decay.
            for (NativeShopData.Product prior : bought) {
                if (prior.id.equals(product.id)) continue;
                add.apply(
                    (!prior.category.isEmpty() && prior.category.equals(product.category) ? 1 : 0) +
                    shared(prior, product).size() * 0.5,
                    new Reason("bought", "", 0)
                );
            }

            // A room adds 1.2 for a title-level keyword match or 0.6 for a description match.
            if (room != null) {
                add.apply(
                    strength(product, ROOMS.get(room).keys) * 1.2,
                    new Reason("room", room, 0)
                );
            }

            picks.add(new Pick(product, best[0] > 0 ? reason[0] : base.reason, score[0]));
        }

        // personal is true only if some chosen pick carries a non-general reason, so a user with
        // signals can still get personal false.
        List<Pick> out = diverse(picks, limit);
        boolean personal = false;
        for (Pick item : out) personal |= !item.reason.general();
        return new Result(personal, out);
    }

    private interface Offer {
        void apply(double value, Reason reason);
    }

    /**
     * Neighbours of product, excluding the product itself, unavailable items and skip.
     */
    static List<Pick> similar(
        NativeShopData.Product product,
        List<NativeShopData.Product> products,
        Set<String> skip,
        int limit
    ) {
        // Only title-level theme matches (strength 1.0) count for the source and the candidates.
        List<String> themes = new ArrayList<>();
        for (String theme : THEME_ORDER) {
            if (strength(product, THEMES.get(theme).keys) >= 1) themes.add(theme);
        }

        List<Pick> picks = new ArrayList<>();
        for (NativeShopData.Product next : products) {
            if (next.id.equals(product.id) || !next.available() || skip.contains(next.id)) continue;
            List<String> tags = shared(product, next);
            String theme = null;
            // The first source theme in THEME_ORDER that the candidate also matches becomes its
            // theme.
            for (String item : themes) {
                if (strength(next, THEMES.get(item).keys) >= 1) {
                    theme = item;
                    break;
                }
            }
            boolean sameCategory = !product.category.isEmpty() && product.category.equals(next.category);
            // Example: same category, two shared tags, shared theme gives 2+2+0.8 = 4.8;
            // candidates scoring 0 are dropped.
            double score = (sameCategory ? 2 : 0) + tags.size() + (theme != null ? 0.8 : 0.0);
            if (score <= 0) continue;
            // Reason precedence is category, then first shared tag, then theme; the score>0 check
            // ensures theme is non-null in the last branch.
            Reason why = sameCategory
                ? new Reason("sameCategory", next.category, 0)
                : !tags.isEmpty()
                    ? new Reason("sameTag", tags.get(0), 0)
                    : new Reason("sameTheme", theme, 0);
            picks.add(new Pick(next, why, score));
        }

        List<Pick> out = diverse(picks, limit);
        // The top-up from general excludes the source product, skip and the picks already chosen,
        // and asks only for the remaining count.
        if (out.size() < limit) {
            Set<String> used = new HashSet<>(skip);
            used.add(product.id);
            for (Pick item : out) used.add(item.product.id);
            out.addAll(general(products, used, limit - out.size()));
        }
        return out;
    }

    /**
     * Chooses a template by kind, with unknown kinds falling back to the in-stock text. Known
     * theme keys (tool and sameTheme kinds) and room keys are swapped for their display names; any
     * other name, such as a category or tag, is inserted as is. {n} takes count.
     */
    static String label(NativeActivity activity, Reason reason) {
        String text;
        switch (reason.kind) {
        case "bought":
            text = activity.t("和你买过的物品同类", "和你買過的物品同類", "Like something you bought");
            break;
        case "seen":
            text = activity.t("和你最近看过的同类", "和你最近看過的同類", "Like something you viewed");
            break;
        case "featured":
            text = activity.t("本期精选", "本期精選", "This season’s pick");
            break;
        case "fresh":
            text = activity.t("新到", "新到", "New");
            break;
        case "popular":
            text = activity.t("已售 {n} 件", "已售 {n} 件", "{n} sold");
            break;
        case "favoriteTool":
            text = activity.t("和你收藏的{name}相配", "和你收藏的{name}相配", "Pairs with your saved {name} tool");
            break;
        case "tool":
            text = activity.t("和你最近的{name}探索相配", "和你最近的{name}探索相配", "Pairs with your recent {name} explorations");
            break;
        case "room":
            text = activity.t("和{name}的色调相配", "和{name}的色調相配", "Suits {name}");
            break;
        case "sameCategory":
            text = activity.t("同属{name}", "同屬{name}", "Also in {name}");
            break;
        case "sameTheme":
            text = activity.t("同为{name}主题", "同為{name}主題", "Also {name}");
            break;
        case "sameTag":
            text = activity.t("同样是{name}", "同樣是{name}", "Also {name}");
            break;
        default:
            text = activity.t("现货", "現貨", "In stock");
            break;
        }
        String name = reason.name;
        if (
            THEMES.containsKey(name) &&
            ("favoriteTool".equals(reason.kind) ||
                "tool".equals(reason.kind) ||
                "sameTheme".equals(reason.kind))
        ) {
            name = pick(activity, THEMES.get(name).name);
        } else if ("room".equals(reason.kind) && ROOMS.containsKey(name)) {
            name = pick(activity, ROOMS.get(name).name);
        }
        return text
            .replace("{name}", name)
            .replace("{n}", String.valueOf(reason.count));
    }

    /**
     * Relies on the three-element name arrays built in the static block.
     */
    private static String pick(NativeActivity activity, String[] values) {
        return activity.t(values[0], values[1], values[2]);
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String seenKey(String user) {
        return "seen." + user;
    }

    /**
     * Returns up to 24 entries and skips rows with empty or over-80-character ids, non-finite
     * times, or an age of 30 days or more. Malformed stored JSON yields an empty list, and a null
     * or empty user reads nothing.
     */
    static List<Seen> readSeen(Context context, String user) {
        List<Seen> out = new ArrayList<>();
        if (user == null || user.isEmpty()) return out;
        long now = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray(store(context).getString(seenKey(user), "[]"));
            // The cap counts kept entries, so skipped rows do not use up slots.
            for (int i = 0; i < array.length() && out.size() < 24; i++) {
                JSONObject row = array.optJSONObject(i);
                String id = row == null ? "" : row.optString("id", "");
                double at = row == null ? Double.NaN : row.optDouble("at", Double.NaN);
                if (
                    id.isEmpty() ||
                    id.length() > 80 ||
                    Double.isNaN(at) ||
                    Double.isInfinite(at) ||
                    now - at >= 30 * DAY
                ) continue;
                out.add(new Seen(id, at));
            }
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
        return out;
    }

    /**
     * Puts id first with the current time, drops any older entry for the same id, and keeps at
     * most 24 in total. The write uses apply, which is asynchronous; the returned list is the new
     * history even if serialization stops early.
     */
    static List<Seen> noteSeen(Context context, String user, String id) {
        List<Seen> out = new ArrayList<>();
        if (user == null || user.isEmpty()) return out;
        out.add(new Seen(id, System.currentTimeMillis()));
        for (Seen item : readSeen(context, user)) {
            if (!item.id.equals(id) && out.size() < 24) out.add(item);
        }
        JSONArray array = new JSONArray();
        try {
            for (Seen item : out) {
                array.put(new JSONObject()
                    .put("id", item.id)
                    .put("at", item.at));
            }
        } catch (JSONException ignored) {
            return out;
        }
        store(context).edit().putString(seenKey(user), array.toString()).apply();
        return out;
    }

    /**
     * Null or empty user is a no-op, matching readSeen and noteSeen.
     */
    static void clearSeen(Context context, String user) {
        if (user == null || user.isEmpty()) return;
        store(context).edit().remove(seenKey(user)).apply();
    }

    /**
     * Reads tools only when the body reports _httpStatus 200, taking at most 12 rows and skipping
     * rows whose id is not a string. Negative views clamp to 0, and a null or NaN lastViewedAt
     * becomes 0, which forYou treats as 30 days old.
     */
    static List<Tool> tools(JSONObject body) {
        List<Tool> out = new ArrayList<>();
        JSONArray rows = body != null && body.optInt("_httpStatus") == 200
            ? body.optJSONArray("tools")
            : null;
        if (rows == null) return out;
        for (int i = 0; i < rows.length() && out.size() < 12; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !(row.opt("id") instanceof String)) continue;
            double last = row.isNull("lastViewedAt") ? 0.0 : row.optDouble("lastViewedAt", 0.0);
            out.add(new Tool(
                row.optString("id"),
                row.optBoolean("favorite", false),
                Math.max(0, row.optDouble("views", 0.0)),
                Double.isNaN(last) ? 0.0 : last
            ));
        }
        return out;
    }
}
