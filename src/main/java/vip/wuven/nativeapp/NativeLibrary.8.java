/*
 * Builds a filterable catalog of consultation services from consultant and project JSON lists. The
 * inner shelf holds those lists, the current filter keys and four layouts: meet, recommend,
 * results and groups. Each of meetExperts, recommendations, count and sections clears one layout
 * and refills it. choose opens a single-choice dialog built by choices, writes the picked key into
 * the matching field and then calls render. Recommendations favour projects that fit the
 * lowest-scoring daily-outlook dimension, then storefront defaults, then the first catalog
 * projects, and never show more than three.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Native consultant catalog screen.
 */
final class NativeLibrary {
    /**
     * Maps a dimension name to the regex source that focusProjects uses when the storefront has no
     * curated list for that dimension.
     */
    private static final Map<String, String> FOCUS = new HashMap<>();
    private final NativeActivity a;
    private final NativeLibraryArt art;

    private final class ExpertShelf {
        private final NativeDailyAsk.Storefront storefront;
        private final List<JSONObject> consultants;
        private final List<JSONObject> allProjects;
        private LinearLayout meet;
        private LinearLayout recommend;
        private LinearLayout results;
        private LinearLayout groups;
        /**
         * "ALL", "all" and the empty advisor id are the "no filter" keys, and choices puts each of
         * them first in its key list.
         */
        private AdvisorNeed need = AdvisorNeed.ALL;
        private String advisor = "";
        private String method = "all";
        private String price = "all";
        private String duration = "all";
        private boolean savedOnly;
        /**
         * Scores per focus dimension. While this is null, recommendations uses the general or
         * loading description instead of a personalised one.
         */
        private JSONObject dimensions;
        /**
         * Only picks the loading description, and only while dimensions is null.
         */
        private boolean reading;
        /**
         * While savedOnly is set and this is still null, sections shows a loading state instead of
         * the list.
         */
        private String owner;

        /**
         * For target 0–4, returns two parallel arrays: display labels and their stable keys for
         * that filter. For a negative target, returns five one-element arrays holding the label of
         * each current selection.
         */
        private String[][] choices(int target) {
            // Keys stay stable while labels follow the selected language.
            String[][] result = new String[5][];
            // Index 0 of every list is a placeholder heading whose key means "no filter", so
            // choosing it resets that filter.
            List<String> needs = new ArrayList<>(), needKeys = new ArrayList<>();
            needs.add(t("主题", "主題", "Topic"));
            needKeys.add(AdvisorNeed.ALL.name());
            for (AdvisorNeed entry : AdvisorNeed.values()) if (entry != AdvisorNeed.ALL) {
                needs.add(display(entry.label));
                needKeys.add(entry.name());
            }
            List<String> advisors = new ArrayList<>(), advisorKeys = new ArrayList<>();
            advisors.add(t("老师", "老師", "Expert")); advisorKeys.add("");
            for (JSONObject advisor : consultants) { advisors.add(translated(advisor, "name")); advisorKeys.add(word(advisor, "id")); }
            List<String> methods = new ArrayList<>(), methodKeys = new ArrayList<>();
            methods.add(t("方式", "方式", "Method")); methodKeys.add("all");
            for (String kind : new String[]{"human", "method", "ai"}) { methods.add(kindName(kind)); methodKeys.add(kind); }
            // A channel is listed if offered reports it with price and duration left open, or if
            // it is already selected, so the current choice can always be shown checked.
            for (String channel : new String[]{"text", "audio", "video"}) if (channel.equals(method) || offered(channel, "all", "all")) { methods.add(channelName(channel)); methodKeys.add(channel); }
            List<String> prices = new ArrayList<>(), priceKeys = new ArrayList<>();
            prices.add(t("价格", "價格", "Price")); priceKeys.add("all");
            String playCoin = NativeCoins.unit(2_500L, a.locale());
            // The current price key is always kept even when nothing is offered at that price,
            // which keeps the dialog's checked row valid.
            for (String[] entry : new String[][]{{"under25", "≤25 " + playCoin}, {"25to50", "25–50 " + playCoin}, {"over50", ">50 " + playCoin}})
                if (entry[0].equals(price) || offered("all", entry[0], "all")) { prices.add(entry[1]); priceKeys.add(entry[0]); }
            List<String> times = new ArrayList<>(), timeKeys = new ArrayList<>();
            times.add(t("时长", "時長", "Time")); timeKeys.add("all");
            for (String[] entry : new String[][]{{"under30", t("30分钟内", "30分鐘內", "Up to 30 min")}, {"30to60", t("31–60分钟", "31–60分鐘", "31–60 min")}, {"over60", t("超过60分钟", "超過60分鐘", "Over 60 min")}})
                if (entry[0].equals(duration) || offered("all", "all", entry[0])) { times.add(entry[1]); timeKeys.add(entry[0]); }
            List<List<String>> labels = Arrays.asList(needs, advisors, methods, prices, times);
            List<List<String>> keys = Arrays.asList(needKeys, advisorKeys, methodKeys, priceKeys, timeKeys);
            // This order fixes the target indices: 0 topic, 1 advisor, 2 method, 3 price, 4
            // duration. choose relies on the same order.
            String[] selected = {this.need.name(), advisor, method, price, duration};
            if (target >= 0) return new String[][]{labels.get(target).toArray(new String[0]), keys.get(target).toArray(new String[0])};
            for (int index = 0; index < 5; index++) {
                int match = keys.get(index).indexOf(selected[index]);
                // If the selected key is gone, match is −1 and the placeholder is shown. For
                // example, an advisor id no longer in consultants shows as "Expert".
                result[index] = new String[]{labels.get(index).get(Math.max(0, match))};
            }
            return result;
        }

        /**
         * target must be 0–4, because it indexes current and picks which field the dialog writes.
         */
        private void choose(int target) {
            String[][] choices = choices(target);
            String[] current = {need.name(), advisor, method, price, duration};
            // A selection missing from the keys falls back to row 0, the placeholder, instead of
            // leaving no row checked.
            int checked = Math.max(0, Arrays.asList(choices[1]).indexOf(current[target]));
            // The title reuses the placeholder label at index 0.
            new AlertDialog.Builder(a).setTitle(choices[0][0])
                .setSingleChoiceItems(choices[0], checked, (dialog, which) -> {
                    String value = choices[1][which];
                    // Keys for target 0 come from AdvisorNeed names, so valueOf gets a valid
                    // constant.
                    if (target == 0) need = AdvisorNeed.valueOf(value);
                    else if (target == 1) advisor = value;
                    else if (target == 2) method = value;
                    else if (target == 3) price = value;
                    else duration = value;
                    // The dialog closes before the redraw, so the new filter applies to everything
                    // render rebuilds.
                    dialog.dismiss(); render();
                }).show();
        }

        private void recommendations(List<JSONObject> projects) {
            recommend.removeAllViews();
            // The layout was already cleared above, so disabled recommendations leave nothing
            // behind.
            if (!storefront.recommendationsEnabled) return;
            boolean fromDaily = false;
            String focus = null;
            List<String> selected = null;
            if (dimensions != null) {
                List<String> focusOrder = Arrays.asList("love", "wealth", "career", "learning", "social");
                List<String> ordered = new ArrayList<>(focusOrder);
                // Sorts ascending by score and breaks ties by focusOrder; a missing score counts
                // as 0. Example: love 0.8, wealth 0.3, career 0.3, learning 0.5, social 0.9 sorts
                // to wealth, career, learning, love, social.
                ordered.sort((left, right) -> { int score = Double.compare(dimensions.optDouble(left, 0), dimensions.optDouble(right, 0));
                    return score != 0 ? score : Integer.compare(focusOrder.indexOf(left), focusOrder.indexOf(right)); });
                // The first dimension in that order that has any matching project wins, so a
                // low-scoring dimension with no services is skipped.
                for (String candidate : ordered) { List<String> matches = focusProjects(candidate); if (!matches.isEmpty()) { focus = candidate; selected = matches; fromDaily = true; break; } }
            }
            if (selected == null) {
                selected = available(storefront.defaultProjectIds);
                // available already drops unknown ids, so an empty result falls back to the first
                // three catalog projects in list order.
                if (selected.isEmpty()) for (JSONObject project : allProjects) if (selected.size() < 3) selected.add(word(project, "id"));
            }
            List<JSONObject> picks = new ArrayList<>();
            // Ids are resolved against the filtered list, so a pick that the filters hide is
            // dropped and fewer than three cards can appear.
            for (String id : selected) {
                JSONObject project = find(projects, id);
                if (project != null && picks.size() < 3) picks.add(project);
            }
            if (picks.isEmpty()) {
                // The empty note appears only with no filters active; when filters hide every
                // pick, the section simply stays blank.
                if (!filtered()) art.add(recommend, art.note(copy("advisors.recommendationEmpty", t("推荐项目正在准备中。", "推薦方案正在準備中。", "Recommended services are being prepared.")), 11), 12, 0);
                return;
            }
            String title = fromDaily ? copy("advisors.personalizedTitle", t("结合你的今日灵感", "結合你的今日靈感", "Based on your daily outlook")) : copy("advisors.recommendationTitle", t("推荐项目", "推薦方案", "Recommended services"));
            String description = fromDaily
                ? copy("advisors.recommendationReason", t("根据今日灵感中你关注的「" + dimensionName(focus) + "」方向，供你参考。", "根據今日靈感中你關注的「" + dimensionName(focus) + "」方向，供你參考。", "Suggested for the “" + dimensionName(focus) + "” focus in your daily outlook."))
                : reading
                    ? copy("advisors.recommendationLoading", t("正在读取已缓存的今日灵感…", "正在讀取已快取的今日靈感…", "Reading your cached daily outlook…"))
                    : copy("advisors.recommendationGeneral", t("先了解这些项目；在首页看过今日灵感后，也可以回来参考。", "先了解這些方案；在首頁看過今日靈感後，也可以回來參考。", "Explore these services, or view your daily outlook on the home page and return."));
            art.add(recommend, art.title(title, 21), 12, 6);
            art.add(recommend, art.note(description, 11), 0, 9);
            consultationRows(recommend, consultants, picks);
        }

        /**
         * A non-empty curated list always wins over the regex. If none of its ids exist, the empty
         * result makes recommendations try the next dimension.
         */
        private List<String> focusProjects(String dimension) {
            List<String> curated = storefront.focusProjectIds.get(dimension);
            if (curated != null && !curated.isEmpty()) return available(curated);
            Pattern pattern = Pattern.compile(FOCUS.get(dimension), Pattern.CASE_INSENSITIVE);
            List<String> matches = new ArrayList<>();
            for (JSONObject project : allProjects) {
                // The pattern searches one string joined from the title, summary, description and
                // group fields, so a hit in any of them counts.
                String text = String.join(" ", word(project, "title"), word(project, "summary"), word(project, "description"), word(project, "groupTitle"), word(project, "groupIntro"));
                if (pattern.matcher(text).find()) matches.add(word(project, "id"));
            }
            return available(matches);
        }

        /**
         * Keeps ids that exist in allProjects in their given order, drops duplicates and stops at
         * three.
         */
        private List<String> available(List<String> ids) {
            List<String> result = new ArrayList<>();
            for (String id : ids) if (find(allProjects, id) != null && !result.contains(id) && result.size() < 3) result.add(id);
            return result;
        }

        private void count(List<JSONObject> projects) {
            results.removeAllViews(); LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(32));
            int total = allProjects.size(), shown = projects.size();
            // Shows "4 / 10 services" when filters hide some projects, and only the count when
            // none are hidden.
            String summary = shown == total
                ? t(shown + " 个项目", shown + " 個方案", shown + (shown == 1 ? " service" : " services"))
                : t(shown + " / " + total + " 个项目", shown + " / " + total + " 個方案", shown + " / " + total + " services");
            // Keep the clear action at the stable right edge when it appears or when the count text grows.
            row.addView(art.note(allProjects.isEmpty() && !filtered() ? "" : summary, 11), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The 44dp minimum height keeps the small text action large enough to tap.
            if (filtered()) { TextView clearButton = art.lineAction(t("清除筛选", "清除篩選", "Clear filters") + "  ✕", 11, NativeLibraryArt.GOLD, this::clear); clearButton.setMinHeight(a.dp(44)); row.addView(clearButton); }
            art.add(results, row, 12, 0);
        }

        private void sections(List<JSONObject> projects) {
            groups.removeAllViews();
            // The saved-only view waits for owner before it decides what is saved.
            if (savedOnly && owner == null) { loading(groups); return; }
            if (projects.isEmpty()) {
                // The empty state picks one of three messages: no saved experts, catalog still
                // being prepared, or no match for the filters.
                boolean savedEmpty = savedOnly && savedIds().isEmpty();
                boolean preparing = allProjects.isEmpty() && !filtered();
                art.add(groups, NativeMysticMarks.ringsAbove(a), 22, 0);
                art.add(groups, art.title(savedEmpty ? t("还没有收藏的达人", "還沒有收藏的達人", "No saved experts yet") : preparing ? t("项目正在准备中", "方案正在準備中", "Services are being prepared") : t("暂时没有匹配的项目", "暫時沒有符合的方案", "No matching services"), 17), 8, 6);
                art.add(groups, art.note(savedEmpty ? t("先看看全部达人，收藏想继续了解的人。", "先看看全部達人，收藏想繼續了解的人。", "Browse all experts and save the people you would like to return to.") : preparing ? t("你可以先了解达人资料，或整理想聊的问题。", "你可以先了解達人資料，或整理想聊的問題。", "Meet the experts first, or sort out what you want to ask.") : t("试试其他主题、达人或服务方式，也可以先整理问题。", "試試其他主題、達人或服務方式，也可以先整理問題。", "Try another topic, expert or format, or sort out your question first."), 12), 0, 6);
                // Clearing filters cannot help while the catalog is being prepared, so the button
                // is left out then.
                if (!preparing) { TextView emptyClear = art.lineAction(t("清除筛选", "清除篩選", "Clear filters") + "  ✕", 12, NativeLibraryArt.IVORY, this::clear); emptyClear.setMinHeight(a.dp(44)); art.add(groups, emptyClear, 0, 12); }
                return;
            }
            Map<String, List<JSONObject>> byGroup = new LinkedHashMap<>(); Map<String, String> titles = new LinkedHashMap<>();
            for (JSONObject project : projects) {
                // The unit separator stops adjacent fields from running together, and including
                // advisorId keeps the same group of different advisors in separate sections.
                String id = String.join("\u001f", word(project, "advisorId"), word(project, "groupId"), word(project, "groupTitle"), word(project, "groupIntro"));
                // The section title comes from the first project in each group; LinkedHashMap
                // keeps groups in first-appearance order.
                titles.putIfAbsent(id, or(translated(project, "groupTitle"), t("项目与套餐", "服務方案", "Services")));
                byGroup.computeIfAbsent(id, ignored -> new ArrayList<>()).add(project);
            }
            for (var entry : byGroup.entrySet()) {
                TextView heading = a.label(titles.get(entry.getKey()), 13, NativeLibraryArt.IVORY, true); heading.setMaxLines(2);
                art.add(groups, heading, 16, 7);
                consultationRows(groups, consultants, entry.getValue());
            }
        }

        private void meetExperts() {
            meet.removeAllViews();
            Set<String> favouriteIDs = savedIds();
            List<JSONObject> listed = new ArrayList<>();
            // In saved-only mode, only advisors whose id is in savedIds are shown; with none, the
            // layout stays empty with no heading.
            for (JSONObject advisor : consultants) if (!savedOnly || favouriteIDs.contains(word(advisor, "id"))) listed.add(advisor);
            if (!listed.isEmpty()) {
                art.heading(meet, savedOnly ? t("收藏达人", "收藏達人", "Saved experts") : t("认识达人", "認識達人", "Meet the experts"), "");
                LinearLayout row = art.row(meet);
                for (JSONObject advisor : listed) {
                    // Tiles go into rows of three. Four advisors give one full row and one row
                    // with a single tile.
                    if (row.getChildCount() == 3) row = art.row(meet);
                    art.equal(row, expertTile(advisor, allProjects), 8);
                }
                while (row.getChildCount() < 3) art.equal(row, new View(a), 8);
            }
        }
    }

}
