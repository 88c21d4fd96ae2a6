/*
 * Builds a localized storefront of advisors and their projects from JSON config, with search
 * matching, topic categories and filter pickers. Static helpers read JSON rows defensively, keep
 * only active ones and order them by sortOrder. ExpertShelf orders consultants so featured ones
 * come first and drops projects whose advisor is not listed. Its build() creates the views once
 * and then calls render(), which re-reads the filter fields on every change. The /api/me lookup
 * then sets the owner and may load today's insight dimensions, and each reply re-renders the
 * panel.
 */
package vip.wuven.nativeapp;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    private final NativeActivity a;
    /**
     * Read by ExpertShelf for its advisorStorefront block; it may be null, and the constructor
     * then passes null to Storefront.from and skips featured ordering.
     */
    private JSONObject siteConfig;
    private final NativeLibraryArt art;

    private String language() { return a.locale(); }
    private String t(String zh, String tw, String en) { return a.t(zh, tw, en); }
    /**
     * Expects a three-element array in zh, tw, en order, the layout AdvisorNeed.label uses.
     */
    private String display(String[] text) { return t(text[0], text[1], text[2]); }

    /**
     * Unknown keys give an empty label rather than failing.
     */
    private String field(String key) {
        switch (key) {
            case "date": return t("出生日期", "出生日期", "Birth date");
            case "time": return t("出生时间", "出生時間", "Birth time");
            case "timeZone": return t("时区", "時區", "Time zone");
            case "place": return t("出生城市", "出生城市", "Birth city");
            case "partnerDate": return t("对方出生日期", "對方出生日期", "Other person’s birth date");
            case "drawnAt": return t("起算时间", "起算時間", "Reading time");
            case "question": return t("你的问题", "你的問題", "Your question");
            default: return "";
        }
    }

    /**
     * Returns a new mutable list, empty when the array is missing, and skips non-object entries
     * and rows whose id is missing, blank or not a string.
     */
    private static List<JSONObject> rows(JSONObject root, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = root.optJSONArray(key);
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject row = a.optJSONObject(i);
            if (row != null && !word(row, "id").isEmpty()) out.add(row);
        }
        return out;
    }

    /**
     * Rows without "active" count as active, and rows without "sortOrder" sort as 0; List.sort is
     * stable, so rows with sortOrder 2, 1 and none come out as none, 1, 2 with ties kept in config
     * order.
     */
    private static List<JSONObject> sortedActive(JSONObject root, String key) {
        List<JSONObject> rows = rows(root, key);
        rows.removeIf(row -> !row.optBoolean("active", true));
        rows.sort(Comparator.comparingDouble(row -> row.optDouble("sortOrder", 0)));
        return rows;
    }

    /**
     * Keeps only rows whose kind is exactly "human" after trimming.
     */
    private static List<JSONObject> humanProjects(JSONObject config) {
        List<JSONObject> rows = sortedActive(config, "projects");
        rows.removeIf(row -> !"human".equals(word(row, "kind")));
        return rows;
    }

    /**
     * Linear scan where the first row with a matching id wins; a null or empty id always gives
     * null.
     */
    private static JSONObject find(List<JSONObject> rows, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JSONObject row : rows) if (id.equals(word(row, "id"))) return row;
        return null;
    }

    /**
     * The second row may be null; the name object's JSON text is also searched, so a term found in
     * any stored name variant matches.
     */
    private boolean readingMatches(JSONObject r, JSONObject s, String q) {
        return matches(q, readingName(r), localized(r.optJSONObject("summary")), word(r, "id"),
                s == null ? "" : readingName(s), String.valueOf(r.optJSONObject("name")));
    }

    private boolean advisorMatches(JSONObject advisor, String q) {
        return matches(q, translated(advisor, "name"), translated(advisor, "title"), specialties(advisor),
                word(advisor, "name"), word(advisor, "tradition"), word(advisor, "id"));
    }

    // Every whitespace-separated term of the query must occur somewhere in the fields.
    private static boolean matches(String query, String... fields) {
        // Fields are joined with spaces and terms contain no whitespace, so a term never matches
        // across two fields. An empty query splits into one empty term, which every text contains,
        // so everything matches.
        String text = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String term : query.trim().toLowerCase(Locale.ROOT).split("\\s+"))
            if (!text.contains(term)) return false;
        return true;
    }

    /**
     * Only String values count, trimmed; numbers, booleans and JSON null all give "", so a numeric
     * id is treated as missing.
     */
    private static String word(JSONObject row, String key) {
        if (row == null || row.isNull(key)) return "";
        Object value = row.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }
    private static String join(String left, String right) {
        // For example ("A", "") gives "A" and ("A", "B") gives "A · B".
        return left.isEmpty() ? right : right.isEmpty() ? left : left + " · " + right;
    }
    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Each category holds a trilingual label and a case-insensitive pattern of alternative
     * keywords searched as substrings; ALL's empty pattern is never used because ALL returns
     * early.
     */
    private enum AdvisorNeed {
        ALL("全部", "全部", "All", ""),
        RELATIONSHIP("关系与相处", "關係與相處", "Relationships", "关系|關係|相处|相處|合盘|合盤|relationship|love on the rocks|interaction|communication"),
        SELF("认识自己", "認識自己", "Know yourself", "个人|個人|自我|内在|內在|情绪|情緒|personal|self|inside me|core themes|emotional"),
        CHOICE("工作与选择", "工作與選擇", "Work and choices", "工作|事业|事業|选择|選擇|问事|問事|决疑|決疑|六爻|易经|易經|周易|career|decision|choice|i ching|hexagram|everyday questions"),
        LISTENING("倾听与内在", "傾聽與內在", "Listening within", "倾诉|傾訴|倾听|傾聽|情绪|情緒|潜意识|潛意識|内在|內在|self-awareness|emotional|listening"),
        EASTERN("东方智慧", "東方智慧", "Eastern wisdom", "六爻|易经|易經|周易|八字|紫微|民俗|i ching|hexagram|bazi"),
        WESTERN("西方象征", "西方象徵", "Western symbols", "马雅|馬雅|玛雅|塔罗|塔羅|占星|maya|tarot|astrolog");

        final String[] label;
        private final Pattern topic;

        AdvisorNeed(String zh, String tw, String en, String pattern) {
            label = new String[]{zh, tw, en};
            topic = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }

        boolean matches(JSONObject row, JSONObject advisor) {
            // EASTERN and WESTERN accept on the advisor's tradition value before any text search;
            // otherwise a project must mention a keyword.
            if (this == ALL || (this == EASTERN && word(advisor, "tradition").equals("东方"))
                    || (this == WESTERN && word(advisor, "tradition").equals("西方"))) return true;
            StringBuilder text = new StringBuilder(String.join(" ",
                    word(row, "title"), word(row, "summary"), word(row, "description"),
                    word(row, "groupTitle"), word(row, "groupIntro")));
            // Every language entry under translations is searched, so a keyword in any language
            // matches whatever the display locale is.
            JSONObject translations = row.optJSONObject("translations");
            if (translations != null) {
                Iterator<String> languages = translations.keys();
                while (languages.hasNext()) {
                    JSONObject value = translations.optJSONObject(languages.next());
                    if (value != null) text.append(' ').append(String.join(" ",
                            word(value, "title"), word(value, "summary"), word(value, "description")));
                }
            }
            // Only LISTENING also searches the advisor's own title, bio and specialties.
            if (this == LISTENING) {
                text.append(' ').append(word(advisor, "title")).append(' ').append(word(advisor, "bio"));
                JSONArray specialties = advisor.optJSONArray("specialties");
                for (int i = 0; specialties != null && i < specialties.length(); i++) text.append(' ').append(specialties.optString(i));
            }
            // find() accepts a partial hit, so "astrolog" matches "astrology".
            return topic.matcher(text).find();
        }
    }

    private static final class Book {
        final String[] title;
        final String[] note;
        final String[][] questions;

        Book(String[] title, String[] note, String[][] questions) {
            this.title = title;
            this.note = note;
            this.questions = questions;
        }
    }

    private final class ExpertShelf {
        private final LinearLayout panel;
        private final NativeDailyAsk.Storefront storefront;
        private final List<JSONObject> allProjects;
        private final List<JSONObject> consultants;
        /**
         * Five pickers, one per filter field; choose() receives the index and render() fills each
         * label from choices(-1).
         */
        private final TextView[] pickers = new TextView[5];
        private LinearLayout rail;
        private TextView saved;
        private LinearLayout recommend;
        private LinearLayout results;
        private LinearLayout groups;
        private LinearLayout meet;
        private JSONObject dimensions;
        private String owner;
        private boolean reading;
        private boolean savedOnly;
        private AdvisorNeed need = AdvisorNeed.ALL;
        private String advisor = "";
        /**
         * "all" means no restriction; filtered() and clear() rely on this value.
         */
        private String method = "all", price = "all", duration = "all";

        ExpertShelf(LinearLayout panel, JSONObject config, boolean savedOnly) {
            this.panel = panel;
            this.savedOnly = savedOnly;
            JSONObject payload = siteConfig;
            storefront = NativeDailyAsk.Storefront.from(payload == null ? null : payload.optJSONObject("advisorStorefront"));
            List<JSONObject> advisors = sortedActive(config, "consultants");
            List<String> preferred = new ArrayList<>();
            JSONArray ids = payload == null || payload.optJSONObject("advisorStorefront") == null ? null
                    : payload.optJSONObject("advisorStorefront").optJSONArray("featuredAdvisorIds");
            for (int i = 0; ids != null && i < ids.length(); i++) preferred.add(ids.optString(i));
            // Featured advisors come first in their configured order; the rest keep their order.
            if (!preferred.isEmpty()) {
                // The comparator reads positions from this copy because the list being sorted
                // moves while it sorts. For example, featured ids [b, a] and advisors a, b, c give
                // b, a, c.
                List<JSONObject> original = new ArrayList<>(advisors);
                advisors.sort((first, second) -> {
                    int firstRank = preferred.indexOf(word(first, "id"));
                    int secondRank = preferred.indexOf(word(second, "id"));
                    if (firstRank < 0) firstRank = Integer.MAX_VALUE;
                    if (secondRank < 0) secondRank = Integer.MAX_VALUE;
                    if (firstRank != secondRank) return Integer.compare(firstRank, secondRank);
                    return Integer.compare(original.indexOf(first), original.indexOf(second));
                });
            }
            consultants = advisors;
            allProjects = sortedActive(config, "projects");
            // Projects whose advisorId is not an active consultant are dropped here.
            allProjects.removeIf(project -> find(consultants, word(project, "advisorId")) == null);
            // Ties on sortOrder are broken by id so the project order does not depend on config
            // order.
            allProjects.sort((first, second) -> {
                int order = Double.compare(first.optDouble("sortOrder", 0), second.optDouble("sortOrder", 0));
                return order != 0 ? order : word(first, "id").compareTo(word(second, "id"));
            });
        }

        /**
         * Must run before render(), which dereferences saved, rail and the pickers created here.
         */
        void build() {
            LinearLayout headerRow = new LinearLayout(a); headerRow.setGravity(Gravity.TOP);
            LinearLayout railHost = a.column(); headerRow.addView(railHost, new LinearLayout.LayoutParams(0, -2, 1));
            rail = art.rail(railHost);
            // The click action is empty here; art.state below attaches the saved-only toggle.
            saved = art.lineAction("♧", 16, NativeLibraryArt.IVORY, () -> {});
            saved.setGravity(Gravity.CENTER);
            saved.setContentDescription(t("只看收藏", "只看收藏", "Saved only"));
            LinearLayout.LayoutParams savedParams = new LinearLayout.LayoutParams(a.dp(44), a.dp(44));
            savedParams.setMargins(a.dp(8), a.dp(7), 0, 0); headerRow.addView(saved, savedParams);
            art.add(panel, headerRow, 8, 16);
            art.state(saved, savedOnly, 12, () -> { savedOnly = !savedOnly; render(); });
            for (AdvisorNeed value : AdvisorNeed.values()) {
                LinearLayout cell = a.column(); cell.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView icon = art.image("/advisor-categories/"
                        + value.name().toLowerCase(Locale.ROOT) + ".webp", false, 220, true);
                icon.setBackground(art.shape(NativeLibraryArt.SHEET, NativeLibraryArt.SHEET,
                        NativeLibraryArt.EDGE, 15)); icon.setClipToOutline(true);
                cell.addView(icon, new LinearLayout.LayoutParams(a.dp(56), a.dp(56)));
                TextView text = a.label(display(value.label), 12, NativeLibraryArt.IVORY, false);
                text.setGravity(Gravity.CENTER); text.setSingleLine(true);
                text.setPadding(0, a.dp(6), 0, 0); cell.addView(text);
                cell.setOnClickListener(v -> { need = value; render(); });
                art.railItem(rail, cell, 66);
            }
            LinearLayout filters = new LinearLayout(a);
            filters.setBackground(art.shape(a.theme().tone(0xb7312636), a.theme().tone(0xbd412c34),
                    NativeLibraryArt.EDGE, 22));
            art.add(panel, filters, 1, 4);
            // The index is copied into a final local so each lambda captures its own value.
            for (int i = 0; i < pickers.length; i++) { final int field = i;
                TextView picker = art.lineAction("", 12, NativeLibraryArt.IVORY, () -> choose(field));
                picker.setGravity(Gravity.CENTER); picker.setSingleLine(true);
                picker.setEllipsize(TextUtils.TruncateAt.END); picker.setPadding(a.dp(3), 0, a.dp(3), 0);
                pickers[i] = picker;
                filters.addView(picker, new LinearLayout.LayoutParams(0, a.dp(45), 1));
            }
            recommend = section(panel); results = section(panel); groups = section(panel);
            LinearLayout help = a.column();
            help.setPadding(0, a.dp(15), 0, a.dp(4));
            View rule = new View(a); rule.setBackgroundColor(NativeTheme.alpha(NativeLibraryArt.GOLD, .17));
            help.addView(rule, new LinearLayout.LayoutParams(-1, a.dp(1)));
            art.add(help, art.note(copy("advisors.storeHelp", t("先选想探索的方向，不必立刻付款。",
                    "先選想探索的方向，不必立刻付款。",
                    "Choose a direction first. There is no need to pay right away.")), 12), 15, 10);
            TextView guide = NativeAdvisorKit.sortOutButton(a, NativeLibrary.this::openUnderstanding);
            // An empty value keeps the guide button's own text.
            String action = copy("advisors.storeGuideAction", "");
            if (!action.isEmpty()) guide.setText(action + "  ↗"); help.addView(guide, new LinearLayout.LayoutParams(-2, -2));
            art.add(panel, help, 18, 4);
            // Renders once before /api/me answers; owner is still null, so savedIds() is empty and
            // saved-only shows no projects yet.
            meet = section(panel); render();
            get("/api/me", payload -> { owner = word(payload.optJSONObject("user"), "userId");
                render(); if (!owner.isEmpty()) personalise(owner); }, error -> {
                owner = ""; if (savedOnly) failure(groups, NativeLibrary.this::openFavorites); });
        }

        // Loads today's insight dimensions for a consenting member with a birth profile.
        private void personalise(String expected) {
            // While reading is set the panel re-renders; finish clears it and re-renders only if
            // the panel is still attached.
            reading = true; render();
            Runnable finish = () -> { reading = false; if (panel.isAttachedToWindow()) render(); };
            a.memberRequest(expected, "GET", "/api/birth-profile", null, profileResult -> {
                JSONObject profile = profileResult.optInt("_httpStatus") == 200 ? profileResult.optJSONObject("profile") : null;
                int revision = profile == null ? 0 : profile.optInt("revision");
                // Stops unless the profile request returned 200 with AI consent and a revision of
                // at least 1.
                if (profile == null || !profile.optBoolean("aiConsent") || revision < 1) { finish.run(); return; }
                // The date comes from the device's default zone in ISO yyyy-MM-dd form.
                String language = a.locale(); String day = LocalDate.now().toString();
                String path = "/api/daily-insight?period=day&date=" + day
                        + "&locale=" + language + "&language=" + language;
                a.memberRequest(expected, "GET", path, null, result -> {
                    JSONObject insight = result.optJSONObject("insight");
                    // The insight is kept only when it was built from the same profile revision
                    // and the owner has not changed since the request started, so a late reply
                    // cannot show another member's data.
                    if (result.optInt("_httpStatus") == 200 && insight != null
                            && insight.optInt("profileRevision") == revision
                            && insight.optJSONObject("dimensions") != null && expected.equals(owner))
                        dimensions = insight.optJSONObject("dimensions");
                    finish.run();
                }, error -> finish.run());
            }, error -> finish.run());
        }

        private Set<String> savedIds() {
            // Empty before /api/me has answered.
            return owner == null ? Collections.emptySet() : favoriteIds(owner);
        }

        private boolean filtered() {
            return savedOnly || need != AdvisorNeed.ALL || !advisor.isEmpty()
                    || !"all".equals(method) || !"all".equals(price) || !"all".equals(duration);
        }

        /**
         * Restores every filter to its unrestricted value, including saved-only, then re-renders.
         */
        private void clear() {
            need = AdvisorNeed.ALL; advisor = ""; method = price = duration = "all";
            savedOnly = false; render();
        }

        private List<JSONObject> visible() {
            Set<String> favourites = savedIds(); List<JSONObject> rows = new ArrayList<>();
            for (JSONObject project : allProjects) {
                JSONObject value = find(consultants, word(project, "advisorId"));
                // && binds tighter than ||, so a project is skipped when its advisor is missing,
                // or when saved-only is on and that advisor is not a favourite.
                if (value == null || savedOnly && !favourites.contains(word(value, "id"))) continue;
                if (!advisor.isEmpty() && !advisor.equals(word(value, "id"))) continue;
                // Topic and picker filters apply last, and allProjects order is kept.
                if (need.matches(project, value) && projectFilter(project, method, price, duration)) rows.add(project);
            }
            return rows;
        }

        /**
         * The parameters shadow the fields, so this checks any combination against all projects
         * and ignores topic, advisor and saved-only.
         */
        private boolean offered(String method, String price, String duration) {
            for (JSONObject project : allProjects) if (projectFilter(project, method, price, duration)) return true;
            return false;
        }

        private void render() {
            saved.setSelected(savedOnly); saved.setText(savedOnly ? "▣" : "♧");
            selectTopic(rail, need);
            String[][] options = choices(-1);
            // Assumes choices returns at least five option arrays and shows the first entry of
            // each as the picker's current text.
            for (int i = 0; i < pickers.length; i++) pickers[i].setText(options[i][0] + "  ﹀");
            List<JSONObject> rows = visible();
            // Every section is redrawn from the same filtered rows.
            recommendations(rows); count(rows); sections(rows); meetExperts();
        }
    }
}
