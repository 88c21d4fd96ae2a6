/*
 * Builds the library screen's second mode, a filterable symbol atlas, next to the existing reading
 * list, and renders the detail pages for symbols and articles. It inserts a Reading and Symbol
 * Atlas tab bar above the kind bar. Each refresh then calls render, which either returns false so
 * the caller draws the reading list, or draws category and group pill rails, a two-column card
 * grid and a footnote. The category and group filters, the rails' scroll offsets and the atlas
 * flag live in fields and survive each rebuild, because every pill and tab change ends in the
 * shared refresh callback. Articles open either as a structured guide with numbered sections or as
 * a plain note whose related reading loads from the catalog endpoint.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Symbol atlas and reading views for the native library. */
final class NativeLibraryAtlas {
    /**
     * Maps an atlas group id to the id of the guide shown as its paired reading. The first column
     * is matched against an entry's group and the second is looked up among the guides by paired.
     */
    private static final String[][] PAIRED = {
        {"elements", "five-elements"}, {"trigrams", "eight-trigrams"},
        {"signs", "four-elements"}, {"houses", "twelve-houses"},
        {"terms", "solar-terms"}
    };

    /**
     * Host activity, used for theming, dp conversion, labels, navigation and network requests
     * throughout.
     */
    private final NativeActivity activity;
    private final NativeLibraryArt art;
    /**
     * Called with an article object when a paired guide or a related row is tapped, so the caller
     * decides how articles open.
     */
    private final Consumer<JSONObject> openArticle;
    /**
     * Receives each detail layout before anything else is added, so the caller's navigation sits
     * at the top of every symbol, guide and note page.
     */
    private final Consumer<LinearLayout> navigation;
    /**
     * Looks up a possibly localized string field of an article, such as title, body or category,
     * for the note and catalog views.
     */
    private final BiFunction<JSONObject, String, String> translated;
    /**
     * The four lists are read once from the localized copy when this object is built, so they
     * reflect the locale at that time. rows drops items without an id, so every element here has a
     * non-empty trimmed id.
     */
    private final List<JSONObject> categories;
    private final List<JSONObject> groups;
    private final List<JSONObject> entries;
    private final List<JSONObject> guides;

    /**
     * True while the atlas tab is active; it starts false, so the reading list shows first, and
     * only select changes it.
     */
    private boolean atlas;
    private LinearLayout kind;
    private LinearLayout readingTab;
    private LinearLayout atlasTab;
    /**
     * The search bar's text field, used to change the hint per tab and to clear the query from the
     * empty state; it stays null if the search bar holds no EditText.
     */
    private EditText field;
    private Runnable refresh;
    /**
     * Both filters use the literal "all" as the no-filter value, never null or empty, so
     * comparisons can call equals on them directly.
     */
    private String category = "all";
    private String group = "all";
    private HorizontalScrollView categoryRail;
    private HorizontalScrollView groupRail;
    /**
     * Horizontal offsets of the two rails, saved by remember before each refresh and replayed by
     * restore after the rails are rebuilt.
     */
    private int categoryScroll;
    private int groupScroll;

    NativeLibraryAtlas(
            NativeActivity activity,
            NativeLibraryArt art,
            Consumer<JSONObject> openArticle,
            Consumer<LinearLayout> navigation,
            BiFunction<JSONObject, String, String> translated
    ) {
        this.activity = activity;
        this.art = art;
        this.openArticle = openArticle;
        this.navigation = navigation;
        this.translated = translated;
        // Categories, groups, entries and guides all come from the same localized object, so ids
        // cross-reference within one language's copy.
        JSONObject localized = NativePlatformCopy.localized(activity, activity.locale());
        categories = rows(localized, "categories");
        groups = rows(localized, "atlasGroups");
        entries = rows(localized, "atlasEntries");
        guides = rows(localized, "articles");
    }

    /**
     * Must run before render takes effect, since it stores the kind bar and refresh callback that
     * render, select and the pills depend on. The field and refresh are kept even when the tabs
     * are not added below.
     */
    void tabs(LinearLayout root, LinearLayout kindBar, LinearLayout search, Runnable refresh) {
        kind = kindBar;
        this.refresh = refresh;
        // If the search bar has several EditText children, the last one wins.
        for (var i = 0; i < search.getChildCount(); i++) {
            if (search.getChildAt(i) instanceof EditText edit) field = edit;
        }
        // The tab holder is inserted at the position of the kind bar's parent, so it appears
        // directly above that row. indexOfChild returns -1 when that parent is not a direct child
        // of root.
        var index = root.indexOfChild((View) kindBar.getParent());
        // Without entries, or without a place to insert, no tabs are created; atlas then stays
        // false and render always hands control back to the reading list.
        if (entries.isEmpty() || index < 0) return;
        var tabs = new LinearLayout(activity);
        tabs.setBaselineAligned(false);
        // Each tab shows its item count, here the number of guides and of atlas entries.
        readingTab = tab(tabs, t("阅读", "閱讀", "Reading"), guides.size(), false);
        atlasTab = tab(tabs, t("符号图鉴", "符號圖鑑", "Symbol Atlas"), entries.size(), true);
        var holder = activity.column();
        holder.addView(tabs, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        holder.addView(hairline(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(4), 0, activity.dp(6));
        root.addView(holder, index, params);
        // Painting right away gives the tabs their initial selected state, with Reading
        // highlighted because atlas is false.
        paintTabs();
    }

    /**
     * Returns false when the reading tab is active, telling the caller to draw its own list;
     * returns true once the atlas has been drawn into layout. The kind bar's row is hidden in
     * atlas mode, and otherwise its labels are recoloured for selectedKind.
     */
    boolean render(LinearLayout layout, String query, String selectedKind) {
        if (kind != null) {
            ((View) kind.getParent()).setVisibility(atlas ? View.GONE : View.VISIBLE);
            if (!atlas) markKinds(selectedKind);
        }
        if (!atlas) return false;
        var theme = activity.theme();
        // The category rail always has exactly three pills; only the western one uses the gold
        // tone, matching tone for western entries.
        var categoryRow = art.rail(layout);
        pill(categoryRow, t("全部", "全部", "All"), "all".equals(category),
                theme.accent, 36, () -> chooseCategory("all"));
        pill(categoryRow, t("东方文化", "東方文化", "Eastern Culture"), "eastern".equals(category),
                theme.accent, 36, () -> chooseCategory("eastern"));
        pill(categoryRow, t("西方象征", "西方象徵", "Western Symbols"), "western".equals(category),
                theme.gold, 36, () -> chooseCategory("western"));
        // art.rail evidently wraps the row in a HorizontalScrollView; the reference is kept so
        // remember can read its offset before the next refresh.
        categoryRail = (HorizontalScrollView) categoryRow.getParent();
        restore(categoryRow, categoryScroll);

        var groupRow = art.rail(layout);
        // This pill passes null to chooseGroup, which maps it back to "all".
        pill(groupRow, t("所有图鉴", "所有圖鑑", "All groups"), "all".equals(group),
                theme.accent, 34, () -> chooseGroup(null));
        for (var item : groups) {
            // With a category chosen, only groups of that category get pills; with "all", every
            // group shows.
            if ("all".equals(category) || category.equals(word(item, "category"))) {
                pill(groupRow, word(item, "label"), word(item, "id").equals(group),
                        theme.accent, 34, () -> chooseGroup(item));
            }
        }
        groupRail = (HorizontalScrollView) groupRow.getParent();
        restore(groupRow, groupScroll);

        // shown must run after the filters are final for this pass, since it reads category and
        // group directly.
        var shown = shown(query);
        // selected is null when group is "all" or names no known group, and then a generic
        // description replaces the group's own.
        var selected = find(groups, group);
        var heading = new LinearLayout(activity);
        heading.setGravity(Gravity.BOTTOM);
        var description = art.title(selected == null
                ? t("一张可以慢慢认识的符号地图", "一張可以慢慢認識的符號地圖", "A map of symbols to explore at your own pace")
                : word(selected, "description"), 17);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(description, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The English count is singular only for exactly one item: 1 gives "1 symbol", 0 gives "0
        // symbols".
        var count = activity.label(t(shown.size() + " 个符号",
                shown.size() + " 個符號", shown.size() == 1 ? "1 symbol" : shown.size() + " symbols"),
                12, theme.muted, false);
        count.setPaddingRelative(activity.dp(10), 0, 0, activity.dp(1));
        heading.addView(count);
        art.add(layout, heading, 4, 10);

        // No results shows the empty card, which offers to clear everything, and skips the
        // footnote.
        if (shown.isEmpty()) {
            empty(layout);
            return true;
        }
        LinearLayout row = null;
        // Cards are laid out two per row: a new row starts at each even index, so indices 0 and 1
        // share the first row, 2 and 3 the second, and so on.
        for (var i = 0; i < shown.size(); i++) {
            if (i % 2 == 0) {
                row = art.row(layout);
                ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin = activity.dp(10);
            }
            art.equal(row, card(shown.get(i)), 10);
        }
        // An odd count leaves the last row with one card; an invisible spacer takes the second
        // slot so the lone card keeps half the width. For example, five entries give three rows
        // and the third gets a spacer.
        if (shown.size() % 2 == 1) {
            var spacer = new View(activity);
            spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            art.equal(row, spacer, 10);
        }
        var footnote = new LinearLayout(activity);
        footnote.setGravity(Gravity.CENTER);
        footnote.addView(new NativeIcon(activity, 11, theme.muted),
                new LinearLayout.LayoutParams(activity.dp(14), activity.dp(14)));
        var note = activity.label(t("梧问原版导读与图鉴 · 用于文化阅读与自我观察",
                "梧問原版導讀與圖鑑 · 用於文化閱讀與自我觀察",
                "Wuven original guides & symbol atlas · For cultural reading and self-reflection"), 12, theme.muted, false);
        note.setPaddingRelative(activity.dp(6), 0, 0, 0);
        footnote.addView(note, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        art.add(layout, footnote, 8, 10);
        return true;
    }

    /**
     * A structured guide needs both a non-empty sections array and a level; anything else is
     * treated as a plain note.
     */
    boolean article(LinearLayout layout, JSONObject article) {
        var sections = article.optJSONArray("sections");
        if (sections != null && sections.length() > 0 && !word(article, "level").isEmpty()) {
            guide(layout, article);
            return true;
        }
        // The body falls back to the content field when the body is empty.
        var body = or(translated.apply(article, "body"), translated.apply(article, "content"));
        // Returning false leaves rendering to the caller when the article has no text at all.
        if (body.isEmpty()) return false;
        handnote(layout, article, body);
        return true;
    }

    /**
     * Saves the rail offsets before refreshing so the rebuilt rails can be scrolled back to where
     * they were.
     */
    private void chooseCategory(String next) {
        remember();
        category = next;
        // Drops the group filter when it belongs to a different category. For example, with a
        // group whose category is eastern selected, choosing western resets group to "all";
        // choosing "all" keeps the group.
        if (!"all".equals(next) && !"all".equals(group)) {
            var selected = find(groups, group);
            if (selected != null && !next.equals(word(selected, "category"))) group = "all";
        }
        refresh.run();
    }

    /**
     * Picking a group while a specific category is active switches the category to the group's
     * own; under "all" the category filter stays "all".
     */
    private void chooseGroup(JSONObject item) {
        remember();
        group = item == null ? "all" : word(item, "id");
        if (item != null && !"all".equals(category)) category = word(item, "category");
        refresh.run();
    }

    private void remember() {
        // Each scroll view is null until render has built it once, so the first choice may find
        // nothing to save.
        if (categoryRail != null) categoryScroll = categoryRail.getScrollX();
        if (groupRail != null) groupScroll = groupRail.getScrollX();
    }

    /**
     * A zero offset needs no restoring, since a rebuilt rail starts at the left.
     */
    private void restore(LinearLayout row, int x) {
        if (x <= 0) return;
        var scroll = (View) row.getParent();
        // The scroll is posted rather than applied now because the rail was just built and has not
        // been laid out; scrolling before layout would have no content width to move into.
        scroll.post(() -> scroll.scrollTo(x, 0));
    }

    /**
     * Keeps entries that pass the category filter, the group filter and the text query, in the
     * order of the entries list.
     */
    private List<JSONObject> shown(String query) {
        var result = new ArrayList<JSONObject>();
        for (var item : entries) {
            var itemGroup = find(groups, word(item, "group"));
            // The searchable text includes title, English title, symbol, body, prompt, meta values
            // and the group's label and English label, so searching by a group's name lists its
            // members.
            if (("all".equals(category) || category.equals(word(item, "category")))
                    && ("all".equals(group) || group.equals(word(item, "group")))
                    && matches(query, word(item, "title"), word(item, "titleEn"), word(item, "symbol"),
                    word(item, "body"), word(item, "prompt"), meta(item, " "), itemGroup == null ? ""
                    : word(itemGroup, "label") + " " + word(itemGroup, "labelEn"))) result.add(item);
        }
        return result;
    }

    /**
     * Builds one grid card; tapping it opens the symbol's detail page.
     */
    private View card(JSONObject item) {
        var theme = activity.theme();
        var c = tone(item);
        var card = activity.column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(activity.dp(12), activity.dp(14), activity.dp(12), activity.dp(14));
        // A fixed minimum height gives cards a common height when their text lengths differ.
        card.setMinimumHeight(activity.dp(204));
        card.setBackground(activity.glassClick(16));
        activity.lift(card);
        card.setFocusable(true);
        card.setOnClickListener(ignored -> openSymbol(item));
        centered(card, single(activity.label(groupName(item), 11, c, true)), 0, 5);
        var crest = symbol(word(item, "symbol"), 56, 24, c);
        var crestParams = new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56));
        crestParams.setMargins(0, activity.dp(2), 0, activity.dp(7));
        card.addView(crest, crestParams);
        centered(card, single(art.title(word(item, "title"), 17)), 0, 3);
        var english = word(item, "titleEn");
        // The English title is shown only when present and different from the main title, so an
        // English-locale copy does not repeat it.
        if (!english.isEmpty() && !english.equals(word(item, "title"))) {
            centered(card, single(activity.label(english, 11, theme.muted, false)), 0, 4);
        }
        // Meta values are joined with a middle dot and clamped to two lines; the minimum height
        // keeps the block's height stable when there is only one line.
        var meta = activity.label(meta(item, " · "), 12, theme.muted, false);
        meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setLineSpacing(activity.dp(2), 1);
        meta.setMinHeight(activity.dp(34));
        centered(card, meta, 2, 0);
        // This weighted, zero-height view absorbs any spare height, pushing the open label to the
        // bottom of a card taller than its content.
        card.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        centered(card, activity.label(t("翻开看看", "翻開看看", "Open symbol") + "  ›", 12, c, true), 4, 0);
        return card;
    }

    private void empty(LinearLayout layout) {
        var theme = activity.theme();
        var card = activity.column();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(activity.dp(20), activity.dp(28), activity.dp(20), activity.dp(28));
        card.setBackground(activity.glass(20));
        activity.lift(card);
        card.addView(art.image("/xiwu-illustrations/xiwu-surprised-v1.webp",
                true, 300, false), new LinearLayout.LayoutParams(activity.dp(96), activity.dp(96)));
        centered(card, art.title(t("这一页，暂时没有找到", "這一頁，暫時沒有找到",
                "Nothing matched on this page"), 19), 10, 6);
        centered(card, art.note(t("试试更短的关键词，或换一个体系看看。", "試試更短的關鍵詞，或換一個體系看看。",
                "Try a shorter keyword or switch to another category."), 13), 0, 12);
        // The reset clears both filters and the saved scroll offsets, and clears the search text
        // only when there is some, before rebuilding.
        card.addView(capsule(t("清除搜索与筛选", "清除搜尋與篩選", "Clear search & filters"),
                theme.accent, false, () -> {
            category = "all";
            group = "all";
            groupScroll = 0;
            categoryScroll = 0;
            if (field != null && field.length() > 0) field.setText("");
            refresh.run();
        }), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        art.add(layout, card, 2, 10);
    }

    /**
     * Public entry point by id; returns false when no entry has that id, including a null or empty
     * id.
     */
    boolean openSymbol(String id) {
        var item = find(entries, id);
        if (item == null) return false;
        openSymbol(item);
        return true;
    }

    private void openSymbol(JSONObject item) {
        // The detail page's content is built inside the callback handed to activity.detail, and
        // the navigation is added first so it sits above the sheet.
        activity.detail(word(item, "title"), "library", layout -> {
            navigation.accept(layout);
            var theme = activity.theme();
            var c = tone(item);
            var sheet = sheet(layout);
            var heading = new LinearLayout(activity);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
            // The header tint is stronger in the dark theme (12% alpha) than in the light one
            // (8%).
            heading.setBackgroundColor(NativeTheme.alpha(c, theme.light ? .08 : .12));
            heading.addView(symbol(word(item, "symbol"), 64, 28, c),
                    new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
            var titles = activity.column();
            // The overline reads group label and category name, such as a group label followed by
            // "Eastern Culture"; an entry whose group is not found gets an empty group name before
            // the separator.
            titles.addView(activity.label(groupName(item) + " · "
                    + categoryName(word(item, "category")), 11, c, true));
            art.add(titles, art.title(word(item, "title"), 26), 5, 0);
            var english = word(item, "titleEn");
            if (!english.isEmpty() && !english.equals(word(item, "title"))) {
                art.add(titles, activity.label(english, 13, theme.muted, false), 5, 0);
            }
            var titleParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            titleParams.setMarginStart(activity.dp(14));
            heading.addView(titles, titleParams);
            sheet.addView(heading, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sheet.addView(hairline(), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));

            var body = inside(sheet);
            var meta = item.optJSONArray("meta");
            // Each non-blank meta value becomes a rounded token; blank values are skipped so no
            // empty capsule appears.
            if (meta != null && meta.length() > 0) {
                var flow = new NativeToolStudioAlmanac.Flow(activity, activity.dp(8));
                for (var i = 0; i < meta.length(); i++) {
                    var value = meta.optString(i).trim();
                    if (value.isEmpty()) continue;
                    var token = activity.label(value, 12, c, true);
                    token.setGravity(Gravity.CENTER);
                    token.setMinHeight(activity.dp(30));
                    token.setPadding(activity.dp(12), 0, activity.dp(12), 0);
                    token.setBackground(capsuleShape(NativeTheme.alpha(c, .14), NativeTheme.alpha(c, .28)));
                    flow.addView(token);
                }
                art.add(body, flow, 0, 16);
            }
            art.add(body, art.title(t("认识这个符号", "認識這個符號", "About this symbol"), 19), 0, 8);
            art.add(body, prose(word(item, "body")), 0, 18);
            // The prompt box always appears, even when the entry's prompt is empty, and its button
            // opens the journal tool.
            var prompt = toneBox(body, c);
            boxTitle(prompt, t("留一个问题给自己", "留一個問題給自己", "Leave a question for yourself"), c);
            art.add(prompt, quiet(word(item, "prompt"), 14), 0, 10);
            prompt.addView(capsule(t("写下此刻的理解", "寫下此刻的理解", "Write down your reflection") + "  ↗", c, true,
                    () -> activity.openTool("journal")), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Only groups listed in PAIRED get a paired guide row, and only when that guide exists
            // among the loaded guides.
            var pair = paired(word(item, "group"));
            if (pair != null) {
                var row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
                row.setBackground(activity.touchable(rounded(NativeTheme.alpha(
                        theme.panel, theme.light ? .75 : .45), theme.hairline(), 16), 16));
                row.setFocusable(true);
                row.setOnClickListener(ignored -> openArticle.accept(pair));
                row.addView(new NativeIcon(activity, 11, c), new LinearLayout.LayoutParams(
                        activity.dp(20), activity.dp(20)));
                var text = activity.column();
                text.addView(activity.label(t("搭配一篇导读", "搭配一篇導讀", "Paired reading guide"), 11, theme.muted, false));
                art.add(text, activity.label(word(pair, "title"), 15, theme.ink, true), 3, 0);
                var params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMarginStart(activity.dp(12));
                row.addView(text, params);
                row.addView(activity.label("›", 17, c, true));
                art.add(body, row, 18, 0);
            }
            // The credit section is added only when the entry has a source object with a non-empty
            // credit.
            source(body, item.optJSONObject("source"));
        });
    }

    /**
     * Renders a structured guide: a header with a large faded symbol in the top end corner,
     * numbered sections, optional exercise and caution blocks, a source credit and up to three
     * related guides.
     */
    private void guide(LinearLayout layout, JSONObject article) {
        navigation.accept(layout);
        var theme = activity.theme();
        var c = "western".equals(word(article, "category")) ? theme.gold : theme.accent;
        var sheet = sheet(layout);
        var heading = new FrameLayout(activity);
        heading.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        heading.setBackgroundColor(NativeTheme.alpha(c, theme.light ? .08 : .12));
        // The glyph is drawn at 12% alpha as a backdrop behind the titles and is hidden from
        // accessibility because it is decorative.
        var glyph = activity.label(glyph(word(article, "symbol")), 74, NativeTheme.alpha(c, .12), false);
        glyph.setTypeface(Typeface.create("serif", Typeface.BOLD));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(glyph, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        var titles = activity.column();
        // Reading time defaults to 3 minutes and is never shown below 1; a stored 0 or negative
        // value displays as 1.
        var minutes = Math.max(1, article.optInt("minutes", 3));
        // join drops empty parts, so a guide without a topic shows only level and reading time.
        titles.addView(activity.label(join(" · ", word(article, "topic"), level(word(article, "level")),
                t("约 " + minutes + " 分钟", "約 " + minutes + " 分鐘", minutes + " min read")), 12, c, true));
        var title = word(article, "title");
        var value = art.title(title, 26);
        value.setLineSpacing(activity.dp(4), 1);
        art.add(titles, value, 8, 0);
        var english = word(article, "titleEn");
        if (!english.isEmpty() && !english.equals(title)) {
            art.add(titles, activity.label(english, 13, theme.muted, false), 8, 0);
        }
        var intro = word(article, "excerpt");
        if (!intro.isEmpty()) art.add(titles, quiet(intro, 15), 10, 0);
        heading.addView(titles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        sheet.addView(heading, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sheet.addView(hairline(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));

        var body = inside(sheet);
        var sections = article.optJSONArray("sections");
        // Section numbers follow array position: index 0 shows "01" and index 9 shows "10".
        // Locale.ROOT keeps the digits ASCII in every locale.
        for (var i = 0; sections != null && i < sections.length(); i++) {
            var section = sections.optJSONObject(i);
            // Items that are not JSON objects are skipped without a heading.
            if (section == null) continue;
            // A divider separates each section from the one before, so none appears above the
            // first.
            if (i > 0) rule(body, 16, 16);
            var sectionHeading = new LinearLayout(activity);
            var number = activity.label(String.format(Locale.ROOT, "%02d", i + 1), 24, c, false);
            number.setTypeface(Typeface.create("serif", Typeface.BOLD));
            number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            sectionHeading.addView(number);
            var sectionTitle = art.title(word(section, "heading"), 20);
            var params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginStart(activity.dp(10));
            sectionHeading.addView(sectionTitle, params);
            art.add(body, sectionHeading, i == 0 ? 4 : 0, 10);
            art.add(body, prose(word(section, "body")), 0, 0);
        }

        var exercise = word(article, "exercise");
        if (!exercise.isEmpty()) {
            var box = toneBox(body, c);
            boxTitle(box, t("把理解带回生活", "把理解帶回生活", "Bring it into daily life"), c);
            art.add(box, quiet(exercise, 14), 0, 10);
            box.addView(capsule(t("写一点自己的观察", "寫一點自己的觀察", "Write down your reflection") + "  ↗", c, true,
                    () -> activity.openTool("journal")), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        var caution = word(article, "caution");
        if (!caution.isEmpty()) {
            var note = new LinearLayout(activity);
            var icon = new LinearLayout.LayoutParams(activity.dp(15), activity.dp(15));
            icon.topMargin = activity.dp(2);
            note.addView(new NativeIcon(activity, 14, c), icon);
            var text = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            text.setMarginStart(activity.dp(8));
            note.addView(quiet(caution, 13), text);
            art.add(body, note, 18, 0);
        }
        // The article id doubles as the key for the tarot prompt and for excluding the current
        // guide from related reading.
        var articleId = word(article, "id");
        // Only these two guide ids get a shortcut into the tarot tool.
        if ("tarot-structure".equals(articleId) || "reversals".equals(articleId)) {
            var tarot = activity.column();
            tarot.addView(capsule("✧  " + t("带着一个问题，体验塔罗", "帶著一個問題，體驗塔羅",
                    "Bring a question and try Tarot") + "  ›", c, false,
                    () -> activity.openTool("tarot")), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            art.add(body, tarot, 18, 0);
        }
        source(body, article.optJSONObject("source"));

        var same = new ArrayList<JSONObject>();
        var other = new ArrayList<JSONObject>();
        // Related candidates share the current guide's category; those with the same topic are
        // collected first, and the rest follow after them.
        for (var item : guides) {
            if (!articleId.equals(word(item, "id")) && word(article, "category").equals(word(item, "category"))) {
                (word(article, "topic").equals(word(item, "topic")) ? same : other).add(item);
            }
        }
        // Appending the other list after same makes same-topic guides win the three slots. For
        // example, one same-topic and four other guides yield that one followed by the first two
        // others.
        same.addAll(other);
        if (!same.isEmpty()) {
            art.add(body, art.title(t("再读一点", "再讀一點", "Read more"), 16), 22, 10);
            for (var item : same.subList(0, Math.min(3, same.size()))) {
                var itemMinutes = Math.max(1, item.optInt("minutes", 3));
                relatedRow(body, word(item, "symbol"), word(item, "title"), word(item, "topic")
                        + " · " + t(itemMinutes + " 分钟",
                        itemMinutes + " 分鐘", itemMinutes + " min"),
                        c, () -> openArticle.accept(item));
            }
        }
    }

    /**
     * Renders a plain note article with a header, paragraphed body, two action capsules and a
     * related-reading list filled in later from the catalog.
     */
    private void handnote(LinearLayout layout, JSONObject article, String body) {
        navigation.accept(layout);
        var theme = activity.theme();
        var accent = theme.accent;
        var sheet = sheet(layout);
        var header = activity.column();
        header.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        header.setBackgroundColor(NativeTheme.alpha(accent, theme.light ? .08 : .12));
        // Notes read their time from readTime rather than minutes, with the same default of 3 and
        // floor of 1.
        var minutes = Math.max(1, article.optInt("readTime", 3));
        header.addView(activity.label(join(" · ", category(article),
                t("约 " + minutes + " 分钟阅读", "約 " + minutes + " 分鐘閱讀", minutes + " min read")),
                12, accent, true));
        var title = art.title(translated.apply(article, "title"), 26);
        title.setLineSpacing(activity.dp(4), 1);
        art.add(header, title, 8, 0);
        var intro = translated.apply(article, "excerpt");
        if (!intro.isEmpty()) art.add(header, quiet(intro, 15), 10, 0);
        sheet.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sheet.addView(hairline(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));

        var content = inside(sheet);
        // Paragraphs are split on blank lines first. If that yields fewer than two parts, single
        // newlines are used instead, so "a\nb" still becomes two paragraphs while "a\n\nb" splits
        // on the blank line.
        var paragraphs = body.trim().split("\\n\\s*\\n");
        if (paragraphs.length < 2) paragraphs = body.trim().split("\\n");
        for (var paragraph : paragraphs) {
            // Whitespace-only parts are dropped so stray blank lines add no empty text views.
            if (!paragraph.trim().isEmpty()) art.add(content, prose(paragraph.trim()), 0, 14);
        }
        var cta = new NativeToolStudioAlmanac.Flow(activity, activity.dp(10));
        cta.addView(capsule(t("探索适合我的咨询", "探索適合我的諮詢", "Explore sessions for me") + "  ↗", accent, true,
                () -> activity.select(2)));
        cta.addView(capsule(t("写一点自己的观察", "寫一點自己的觀察", "Guided writing") + "  ›", accent, false,
                () -> activity.openTool("journal")));
        art.add(content, cta, 4, 0);

        // This empty column is added now to hold its place below the actions; the catalog callback
        // fills it later.
        var related = activity.column();
        art.add(content, related, 0, 0);
        var currentId = word(article, "id");
        activity.get("/api/catalog", catalog -> {
            // Responses whose _httpStatus is outside 200 to 299 are ignored, and a missing status
            // counts as 200. The attachment check drops a late reply when the page has already
            // been left.
            if (catalog.optInt("_httpStatus", 200) < 200
                    || catalog.optInt("_httpStatus", 200) >= 300 || !related.isAttachedToWindow()) return;
            var rows = new ArrayList<JSONObject>();
            for (var item : rows(catalog, "articles")) {
                // Skips the current note, inactive items (active defaults to true) and items
                // without a translated title, and stops once three rows are collected.
                if (!currentId.equals(word(item, "id")) && item.optBoolean("active", true)
                        && !translated.apply(item, "title").isEmpty()) rows.add(item);
                if (rows.size() == 3) break;
            }
            // The heading is added only when there is at least one row, so an empty catalog leaves
            // no orphan title.
            if (rows.isEmpty()) return;
            art.add(related, art.title(t("再读一点", "再讀一點", "Read more"), 16), 22, 10);
            for (var item : rows) {
                var itemMinutes = Math.max(1, item.optInt("readTime", 3));
                var itemCategory = category(item);
                relatedRow(related, badge(item, itemCategory), translated.apply(item, "title"),
                        itemCategory + " · " + t("约 " + itemMinutes + " 分钟",
                        "約 " + itemMinutes + " 分鐘", itemMinutes + " min"), accent,
                        () -> openArticle.accept(item));
            }
        }, ignored -> { });
    }

    /**
     * Adds a collapsible credit block that starts collapsed; nothing is added when the source is
     * missing or its credit is blank.
     */
    private void source(LinearLayout layout, JSONObject credit) {
        var text = credit == null ? "" : word(credit, "credit");
        if (text.isEmpty()) return;
        var theme = activity.theme();
        rule(layout, 18, 4);
        var label = t("阅读来源", "閱讀來源", "Reading source");
        var toggle = activity.label("▸  " + label, 12, theme.accent, true);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setMinHeight(activity.dp(40));
        toggle.setFocusable(true);
        toggle.setBackground(activity.touchable(null, 8));
        var content = activity.column();
        content.setVisibility(View.GONE);
        toggle.setOnClickListener(ignored -> {
            // Each tap flips visibility and swaps the arrow between the collapsed and expanded
            // marks.
            var open = content.getVisibility() != View.VISIBLE;
            content.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText((open ? "▾  " : "▸  ") + label);
        });
        layout.addView(toggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        var creditView = activity.label(text, 12, theme.muted, false);
        creditView.setLineSpacing(activity.dp(3), 1);
        art.add(content, creditView, 2, 4);
        var url = word(credit, "url");
        // Only https links get a button; any other url leaves the credit as text only.
        if (url.startsWith("https://")) {
            var link = activity.label(t("查看原版列示的参考资料", "查看原版列示的參考資料", "View listed reference")
                    + "  ↗", 12, theme.accent, true);
            link.setGravity(Gravity.CENTER_VERTICAL);
            link.setMinHeight(activity.dp(40));
            link.setFocusable(true);
            link.setBackground(activity.touchable(null, 8));
            link.setOnClickListener(ignored -> external(url));
            content.addView(link, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Re-parses the url and requires the https scheme and a host before opening it, so a malformed
     * value never reaches startActivity.
     */
    private void external(String url) {
        var uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return;
        try {
            // CATEGORY_BROWSABLE limits the intent to activities that accept links from a browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // No browser is available; keep the citation visible without crashing.
        }
    }

    /**
     * Builds one tappable related item with a small symbol tile, title, detail line and chevron,
     * appended with an 8 dp bottom gap.
     */
    private void relatedRow(
            LinearLayout container,
            String symbol,
            String title,
            String detail,
            int color,
            Runnable action
    ) {
        var theme = activity.theme();
        var row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        row.setBackground(activity.touchable(rounded(NativeTheme.alpha(
                theme.panel, theme.light ? .72 : .45), theme.hairline(), 14), 14));
        row.setFocusable(true);
        row.setOnClickListener(ignored -> action.run());
        var glyph = activity.label(glyph(symbol), 15, color, false);
        glyph.setTypeface(Typeface.create("serif", Typeface.BOLD));
        glyph.setGravity(Gravity.CENTER);
        // Passing 0 as the stroke equals Color.TRANSPARENT, so rounded draws this tile without a
        // border.
        glyph.setBackground(rounded(NativeTheme.alpha(color, .14), 0, 9));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(glyph, new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)));
        var titles = activity.column();
        titles.addView(activity.label(title, 14, theme.ink, true));
        art.add(titles, activity.label(detail, 11, theme.muted, false), 3, 0);
        var params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(activity.dp(10));
        row.addView(titles, params);
        row.addView(activity.label("›", 16, color, true));
        art.add(container, row, 0, 8);
    }

    /**
     * Creates one tab as a column of a label and a 2 dp underline; paintTabs later depends on that
     * child order.
     */
    private LinearLayout tab(LinearLayout row, String label, int total, boolean isAtlas) {
        var tab = activity.column();
        tab.setGravity(Gravity.CENTER_HORIZONTAL);
        tab.setFocusable(true);
        tab.setBackground(activity.touchable(null, 10));
        // The description carries the count because the label itself is hidden from accessibility.
        tab.setContentDescription(label + " " + total);
        tab.setOnClickListener(ignored -> select(isAtlas));
        var text = activity.label(label, 14, activity.theme().muted, true);
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(activity.dp(44));
        text.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        // The tag keeps the bare label and count so paintTabs can rebuild the styled text on every
        // repaint.
        text.setTag(new Object[] {label, total});
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tab.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tab.addView(new View(activity), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(2)));
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every tab after the first gets a 6 dp start margin.
        if (row.getChildCount() > 0) params.setMarginStart(activity.dp(6));
        row.addView(tab, params);
        return tab;
    }

    /**
     * Switching to the tab already shown does nothing, which avoids a redundant refresh.
     */
    private void select(boolean nextAtlas) {
        if (atlas == nextAtlas) return;
        atlas = nextAtlas;
        paintTabs();
        // The search hint follows the active tab, so it names either symbols or articles.
        if (field != null) field.setHint(t(atlas ? "搜索符号图鉴" :
                "搜索文章", atlas ? "搜尋符號圖鑑" : "搜尋文章", atlas ? "Search symbol atlas" : "Search articles"));
        if (refresh != null) refresh.run();
    }

    private void paintTabs() {
        var tabs = new LinearLayout[] {readingTab, atlasTab};
        for (var tab : tabs) {
            if (tab == null) continue;
            // A tab is selected when its identity matches the flag: the atlas tab while atlas is
            // true, the reading tab while it is false.
            var selected = (tab == atlasTab) == atlas;
            var theme = activity.theme();
            var text = (TextView) tab.getChildAt(0);
            var parts = (Object[]) text.getTag();
            var value = new SpannableStringBuilder((String) parts[0]);
            var start = value.length();
            // The count follows two spaces and is muted at 86% size. For example, a label
            // "Reading" with 12 guides renders as "Reading  12", where only "12" is smaller.
            value.append("  ").append(String.valueOf(parts[1]));
            value.setSpan(new ForegroundColorSpan(theme.muted), start, value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            value.setSpan(new RelativeSizeSpan(.86f), start, value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(value);
            text.setTextColor(selected ? theme.accent : theme.muted);
            // The second child is the underline, filled with the accent colour only on the
            // selected tab.
            tab.getChildAt(1).setBackgroundColor(selected ? theme.accent : Color.TRANSPARENT);
            tab.setSelected(selected);
        }
    }

    /**
     * Child 0 of the kind bar stands for all kinds and matches an empty or null selection; child i
     * stands for categories.get(i - 1). Extra children and non-TextViews are left untouched.
     */
    private void markKinds(String selected) {
        for (var i = 0; i < kind.getChildCount(); i++) {
            if (!(kind.getChildAt(i) instanceof TextView label)) continue;
            var value = i == 0 ? "" : i - 1 < categories.size()
                    ? word(categories.get(i - 1), "id") : null;
            if (value == null) continue;
            var active = value.equals(selected == null ? "" : selected);
            label.setTextColor(active ? NativeLibraryArt.GOLD : NativeLibraryArt.IVORY);
            label.setSelected(active);
            // The first label has no start padding so it lines up with the bar's edge.
            label.setPaddingRelative(i == 0 ? 0 : activity.dp(8), label.getPaddingTop(),
                    activity.dp(8), label.getPaddingBottom());
        }
    }

    /**
     * Adds one filter pill; selected pills use the given colour as tint and bold text, the rest
     * use panel and hairline colours.
     */
    private void pill(
            LinearLayout row,
            String label,
            boolean selected,
            int color,
            int height,
            Runnable action
    ) {
        var theme = activity.theme();
        var text = activity.label(label, 12, selected ? color : theme.muted, selected);
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(activity.dp(height));
        text.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        // A 999 dp radius exceeds any pill's height, so the shape always renders as a full
        // capsule.
        text.setBackground(activity.touchable(capsuleShape(selected ? NativeTheme.alpha(
                color, .15) : NativeTheme.alpha(theme.panel, theme.light ? .85 : .45),
                selected ? NativeTheme.alpha(color, .55) : theme.hairline()), 999));
        text.setSelected(selected);
        text.setFocusable(true);
        text.setOnClickListener(ignored -> action.run());
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (row.getChildCount() > 0) params.setMarginStart(activity.dp(7));
        // Small vertical margins keep pill borders from touching the rail's edges.
        params.topMargin = params.bottomMargin = activity.dp(2);
        row.addView(text, params);
    }

    /**
     * Filled capsules use the theme's primary colour with on-primary text; outlined ones tint a
     * light fill and border from the given colour.
     */
    private TextView capsule(String label, int color, boolean filled, Runnable action) {
        var theme = activity.theme();
        var view = activity.label(label, 13, filled ? theme.onPrimary : color, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(activity.dp(44));
        view.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        view.setBackground(activity.touchable(filled ? capsuleShape(
                NativeTheme.alpha(theme.primary, theme.light ? .96 : .66),
                NativeTheme.alpha(theme.accent, theme.light ? 1 : .6))
                : capsuleShape(NativeTheme.alpha(color, .14), NativeTheme.alpha(color, .35)), 999));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /**
     * Adds a tinted rounded box with an 18 dp top gap to the container and returns it so the
     * caller can fill it.
     */
    private LinearLayout toneBox(LinearLayout container, int color) {
        var box = activity.column();
        box.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        box.setBackground(rounded(NativeTheme.alpha(color, activity.theme().light ? .08 : .13),
                NativeTheme.alpha(color, .28), 16));
        art.add(container, box, 18, 0);
        return box;
    }

    private void boxTitle(LinearLayout container, String label, int color) {
        var row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        var mark = activity.label("✎", 15, color, true);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(mark);
        var text = art.title(label, 17);
        var params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(activity.dp(7));
        row.addView(text, params);
        art.add(container, row, 0, 10);
    }

    /**
     * The sheet clips to its outline so header backgrounds follow its rounded corners.
     */
    private LinearLayout sheet(LinearLayout container) {
        var sheet = activity.column();
        sheet.setBackground(activity.glass(22));
        sheet.setClipToOutline(true);
        activity.lift(sheet);
        art.add(container, sheet, 2, 14);
        return sheet;
    }

    private LinearLayout inside(LinearLayout container) {
        var body = activity.column();
        body.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        container.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return body;
    }

    /**
     * Produces a round badge with the symbol drawn at fontSize inside a circle of the given size
     * in dp.
     */
    private TextView symbol(String value, int size, int fontSize, int color) {
        var view = activity.label(glyph(value), fontSize, color, false);
        view.setTypeface(Typeface.create("serif", Typeface.BOLD));
        view.setGravity(Gravity.CENTER);
        var drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setColors(new int[] {NativeTheme.alpha(color, .24), NativeTheme.alpha(color, .06)});
        // The radial gradient starts near the upper left and reaches 86% of the badge size, giving
        // a highlight that fades toward the opposite edge.
        drawable.setGradientCenter(.2f, .2f);
        drawable.setGradientRadius(activity.dp(size) * .86f);
        // The stroke is at least 1 pixel even on screens where 1 dp rounds to 0.
        drawable.setStroke(Math.max(1, activity.dp(1)), NativeTheme.alpha(color, .32));
        view.setBackground(drawable);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private TextView prose(String text) {
        var view = activity.label(text, 15, NativeTheme.alpha(activity.theme().ink, .9), false);
        view.setLineSpacing(activity.dp(5), 1);
        return view;
    }

    private TextView quiet(String text, int size) {
        var view = activity.label(text, size, activity.theme().muted, false);
        view.setLineSpacing(activity.dp(4), 1);
        return view;
    }

    /**
     * Margins are in dp; the line is at least one pixel tall.
     */
    private void rule(LinearLayout container, int topDp, int bottomDp) {
        var view = hairline();
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1)));
        params.setMargins(0, activity.dp(topDp), 0, activity.dp(bottomDp));
        container.addView(view, params);
    }

    private View hairline() {
        var view = new View(activity);
        view.setBackgroundColor(activity.theme().hairline());
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable rounded(int fill, int stroke, int radius) {
        var drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(activity.dp(radius));
        // A transparent stroke colour means no border at all, rather than an invisible one that
        // still takes space.
        if (stroke != Color.TRANSPARENT) drawable.setStroke(Math.max(1, activity.dp(1)), stroke);
        return drawable;
    }

    private GradientDrawable capsuleShape(int fill, int stroke) {
        return rounded(fill, stroke, 999);
    }

    /**
     * Sets both gravity and text alignment so multi-line text is centered as well as the view's
     * content.
     */
    private void centered(LinearLayout row, TextView view, int topDp, int bottomDp) {
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        var params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, activity.dp(topDp), 0, activity.dp(bottomDp));
        row.addView(view, params);
    }

    private static TextView single(TextView view) {
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Western entries use the gold tone and everything else uses the accent, the same rule as the
     * category pills.
     */
    private int tone(JSONObject item) {
        return "western".equals(word(item, "category")) ? activity.theme().gold : activity.theme().accent;
    }

    private String groupName(JSONObject item) {
        var group = find(groups, word(item, "group"));
        return group == null ? "" : word(group, "label");
    }

    /**
     * Any id other than eastern or western, including an empty one, falls back to the
     * self-exploration name.
     */
    private String categoryName(String id) {
        return "eastern".equals(id) ? t("东方文化", "東方文化", "Eastern Culture")
                : "western".equals(id) ? t("西方象征", "西方象徵", "Western Symbols")
                : t("自我探索", "自我探索", "Self-Exploration");
    }

    /**
     * Any level other than start or deep is shown as practice.
     */
    private String level(String level) {
        return "start".equals(level) ? t("入门", "入門", "Intro")
                : "deep".equals(level) ? t("进阶", "進階", "Deep dive") : t("练习", "練習", "Practice");
    }

    private String category(JSONObject item) {
        return or(translated.apply(item, "category"), t("梧问手记", "梧問手記", "Wuven Note"));
    }

    /**
     * Known note ids get a fixed single-character badge; any other note uses the first code point
     * of its category, and an empty category gives an empty badge.
     */
    private static String badge(JSONObject item, String category) {
        return switch (word(item, "id")) {
            case "boundaries" -> "界";
            case "prepare" -> "问";
            case "good-question" -> "思";
            case "follow-up" -> "记";
            case "emotions" -> "安";
            case "east-west" -> "道";
            default -> category.isEmpty() ? "" :
                    category.substring(0, Character.charCount(category.codePointAt(0)));
        };
    }

    /**
     * Returns null when the group has no entry in PAIRED or the paired guide id is not among the
     * loaded guides.
     */
    private JSONObject paired(String group) {
        for (var pair : PAIRED) if (pair[0].equals(group)) return find(guides, pair[1]);
        return null;
    }

    /**
     * Trims each meta value and drops blanks before joining, so [" a ", "", "b"] with " · " gives
     * "a · b".
     */
    private static String meta(JSONObject item, String separator) {
        var array = item.optJSONArray("meta");
        var values = new ArrayList<String>();
        for (var i = 0; array != null && i < array.length(); i++) {
            var value = array.optString(i).trim();
            if (!value.isEmpty()) values.add(value);
        }
        return String.join(separator, values);
    }

    /** Forces text presentation for symbols in U+2600..U+27BF unless a variation selector already follows. */
    private static String glyph(String value) {
        var builder = new StringBuilder();
        for (var i = 0; i < value.length();) {
            var code = value.codePointAt(i);
            i += Character.charCount(code);
            builder.appendCodePoint(code);
            var text = code >= 0x2600 && code <= 0x27BF;
            // Only the code unit right after the symbol is checked, so a symbol already followed
            // by either selector keeps it and gets no second one. For example, a symbol at U+2600
            // alone gains U+FE0E, while the same symbol followed by U+FE0F is copied unchanged.
            var selector = i < value.length()
                    && (value.charAt(i) == '\uFE0E' || value.charAt(i) == '\uFE0F');
            if (text && !selector) builder.append('\uFE0E');
        }
        return builder.toString();
    }

    /**
     * Null and empty parts are skipped, so no doubled separators appear when an optional part is
     * missing.
     */
    private static String join(String separator, String... values) {
        var list = new ArrayList<String>();
        for (var value : values) if (value != null && !value.isEmpty()) list.add(value);
        return String.join(separator, list);
    }

    /**
     * Every whitespace-separated query word must occur somewhere in the joined, lower-cased
     * fields, in any order. A blank query splits to a single empty word, which is skipped, so
     * everything matches. For example, "fire wood" matches only items containing both substrings.
     */
    private static boolean matches(String query, String... values) {
        var haystack = String.join(" ", values).toLowerCase(Locale.ROOT);
        for (var word : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) return false;
        }
        return true;
    }

    /**
     * Drops array items that are not objects or have no id, so later lookups by id always have a
     * non-empty key.
     */
    private static List<JSONObject> rows(JSONObject root, String key) {
        var result = new ArrayList<JSONObject>();
        var values = NativePlatformCopy.rows(root, key);
        for (var i = 0; i < values.length(); i++) {
            var value = values.optJSONObject(i);
            if (value != null && !word(value, "id").isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * A null or empty id never matches; with duplicate ids the first row in list order wins.
     */
    private static JSONObject find(List<JSONObject> rows, String id) {
        if (id == null || id.isEmpty()) return null;
        for (var row : rows) if (id.equals(word(row, "id"))) return row;
        return null;
    }

    /**
     * Returns the trimmed value only for string fields; missing, null, numeric or boolean values
     * all become "". For example, {"id": 5} gives "" for id.
     */
    private static String word(JSONObject json, String key) {
        if (json == null || json.isNull(key)) return "";
        var value = json.opt(key);
        return value instanceof String text ? text.trim() : "";
    }

    /**
     * Treats both null and empty as missing and returns the fallback.
     */
    private static String or(String primary, String fallback) {
        return primary == null || primary.isEmpty() ? fallback : primary;
    }

    /**
     * Chooses among the simplified Chinese, traditional Chinese and English strings through the
     * activity.
     */
    private String t(String simplified, String traditional, String english) {
        return activity.t(simplified, traditional, english);
    }
}
