/*
 * Builds the home screen's tabbed catalog: a category tab strip, a filter bar and a content
 * column. The content column is cleared and rebuilt whenever the category, the favorites filter or
 * the search text changes. select() resets the filter state, then calls buildFilters() and
 * render(). render() branches on the active index: 0 is the overview with shelves, 1–3 are tool
 * grids, 4 is the people list and 5 is the method books. Tools come from the static TOOLS table,
 * favorites persist as a string set in private shared preferences, and the advisor catalog is
 * fetched lazily once, cached in people, and shown by re-rendering when it arrives.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import vip.wuven.android.R;

/**
 * Owns the three containers it creates or receives in the constructor, plus the selection state
 * that render() reads: active, saved and query.
 */
final class NativeHomeCatalog {
    private final NativeActivity app;
    private final SharedPreferences preferences;
    /**
     * Working copy of the stored favorites. A copy is needed because Android forbids modifying the
     * set returned by getStringSet. It is written back as a fresh HashSet on every star toggle.
     */
    private final Set<String> favorites;
    private final LinearLayout featured;
    private final LinearLayout filters;
    private final LinearLayout contents;
    /**
     * Indexed by category: 0 recommend, 1 east, 2 west, 3 self, 4 people, 5 methods. This matches
     * the names array in categories() and the ids list in open(). Hidden tabs still occupy their
     * slot.
     */
    private final TextView[] tabs = new TextView[6];
    private final NativeHome home;
    private final NativeLibrary library;
    /**
     * Current category index, 0 to 5. Category 0 is the overview and the fallback for anything
     * hidden or unknown.
     */
    private int active;
    /**
     * True when only starred tools are listed. It only has an effect in the grids for categories
     * 1–3 and is reset to false by every select().
     */
    private boolean saved;
    /**
     * Set while a catalog request is in flight, so repeated renders never start duplicate
     * requests. It is cleared on any failure so a later render can try again.
     */
    private boolean peopleAsked;
    /**
     * Trimmed, lower-cased search text. The empty string matches every tool because contains("")
     * is always true.
     */
    private String query = "";
    /**
     * Cached catalog response. It stays null until the first request returns status 200, and every
     * advisor-dependent view checks it first.
     */
    private JSONObject people;

    /**
     * The group number matches the tab index: 1 eastern, 2 western, 3 self. Group 1 has five
     * tools, group 2 has ten and group 3 has two. Array order is the display order in both the
     * shelves and the grids. The id is passed to app.openTool and stored as the favorite key, so
     * renaming an id orphans saved favorites.
     */
    private static final Tool[] TOOLS = {
            new Tool(1, "legacy:iching", R.drawable.native_home_coin, "周易铜钱", "周易銅錢", "I Ching", "一事一问", "一事一問", "One question"),
            new Tool(1, "legacy:bazi", R.drawable.native_home_taiji, "八字四柱", "八字四柱", "Four Pillars", "出生的节律", "出生的節律", "Rhythms of birth"),
            new Tool(1, "legacy:meihua", R.drawable.native_home_yijing, "梅花易数", "梅花易數", "Plum Blossom", "看见变化", "看見變化", "Notice change"),
            new Tool(1, "legacy:xiaoliuren", R.drawable.native_home_coin, "小六壬", "小六壬", "Xiao Liu Ren", "月日时掌诀", "月日時掌訣", "Month, day and hour"),
            new Tool(1, "legacy:almanac", R.drawable.native_home_taiji, "今日黄历", "今日黃曆", "Today's Almanac", "干支与十二时辰",
                    "干支與十二時辰", "Stems, branches and double-hours"),
            new Tool(2, "legacy:crystal-cards", R.drawable.native_home_crystal, "水晶牌卡", "水晶牌卡", "Crystal cards", "整理当下需要",
                    "整理當下需要", "What you need now"),
            new Tool(2, "legacy:moon-cards", R.drawable.native_home_moon, "月相显化卡", "月相顯化卡", "Moon Manifestation Cards",
                    "回看生活节奏", "回看生活節奏", "The rhythm of your days"),
            new Tool(2, "oracle", R.drawable.native_home_stars, "星窗牌卡", "星窗牌卡", "Oracle Atelier", "牌阵 · 此刻的你",
                    "牌陣 · 此刻的你", "Spreads for this moment"),
            new Tool(2, "legacy:tarot-classic", R.drawable.native_home_tarot, "韦特塔罗", "韋特塔羅", "Waite Tarot",
                    "牌卡的新视角", "牌卡的新視角", "A new perspective"),
            new Tool(2, "legacy:astrodice", R.drawable.native_home_astrodice, "占星骰子", "占星骰子", "Astro Dice",
                    "星辰的象征", "星辰的象徵", "Celestial symbols"),
            new Tool(2, "legacy:lenormand", R.drawable.native_home_lenormand, "雷诺曼", "雷諾曼", "Lenormand", "生活里的线索",
                    "生活裡的線索", "Everyday clues"),
            new Tool(2, "legacy:numerology", R.drawable.native_home_numbers, "生命灵数", "生命靈數", "Numerology", "数字与自己",
                    "數字與自己", "Numbers and you"),
            new Tool(2, "legacy:runes", R.drawable.native_home_runes, "卢恩符文", "盧恩符文", "Runes", "古老的符号",
                    "古老的符號", "Ancient symbols"),
            new Tool(2, "legacy:maya-personal", R.drawable.native_home_maya, "马雅生日印记", "馬雅生日印記", "Maya birth signature",
                    "个人主题探索", "個人主題探索", "Personal themes"),
            new Tool(2, "legacy:name-number", R.drawable.native_home_numbers, "姓名数字", "姓名數字", "Name numerology",
                    "表达与内在需要", "表達與內在需要", "Expression and inner needs"),
            new Tool(3, "quiz", R.drawable.native_home_relationship, "自我探索", "自我探索", "Self Discovery", "多了解自己",
                    "多了解自己", "Know yourself"),
            new Tool(3, "mood", R.drawable.native_home_feather, "心情签到", "心情簽到", "Mood Check-in", "留意此刻感受",
                    "留意此刻感受", "Notice your feelings")
    };

    /**
     * Order matters. categories() puts the tab scroller into root first, then filters and
     * contents are stacked below it. The tabs array must be fully populated before select() loops
     * over all six entries. homeContent is only shown or hidden, never filled.
     */
    NativeHomeCatalog(NativeActivity app, NativeLibrary library, NativeHome home, LinearLayout root,
            LinearLayout homeContent) {
        this.app = app;
        this.library = library;
        this.home = home;
        featured = homeContent;
        // The preference file and the "tools" key must match the write in the star listener, or
        // favorites will not survive a restart.
        preferences = app.getSharedPreferences("wuven-mobile-tool-favorites", Context.MODE_PRIVATE);
        favorites = new HashSet<>(preferences.getStringSet("tools", new HashSet<>()));
        categories(root);
        filters = app.column();
        root.addView(filters, new LinearLayout.LayoutParams(-1, -2));
        contents = app.column();
        root.addView(contents, new LinearLayout.LayoutParams(-1, -2));
        // Starts on the overview without scrolling, because the view is not attached to a
        // ScrollView yet.
        select(0, false);
    }

    /**
     * Returns false when the overview is already showing, so the caller can tell whether the reset
     * actually changed anything.
     */
    boolean reset() {
        if (active == 0) return false;
        select(0, true);
        return true;
    }

    /**
     * Builds all six tabs even when some are hidden, so tab indexes stay aligned with category
     * numbers. Labels can be overridden per key by the presentation copy, with the localized text
     * as fallback.
     */
    private void categories(LinearLayout root) {
        HorizontalScrollView scroller = horizontal();
        scroller.setFillViewport(true);
        scroller.setBackground(background(panelFill(), rule(), 28));
        LinearLayout row = row();
        row.setPadding(dp(5), dp(5), dp(5), dp(5));
        NativePresentation presentation = app.presentation();
        String[] names = {
                presentation.copy("home.phoneCategoryRecommend", t("推荐", "推薦", "For you")),
                presentation.copy("home.phoneCategoryEast", t("东方", "東方", "Eastern")),
                presentation.copy("home.phoneCategoryWest", t("西方", "西方", "Western")),
                presentation.copy("home.phoneCategorySelf", t("自我", "自我", "Self")),
                presentation.copy("home.phoneCategoryPeople", t("达人", "達人", "People")),
                presentation.copy("home.phoneCategoryMethods", t("方法", "方法", "Methods"))
        };
        for (int index = 0; index < names.length; index++) {
            // Copied into a final local so each click lambda captures its own index rather than
            // the loop variable.
            final int selected = index;
            TextView tab = label(names[index], 12, muted(), false);
            tab.setGravity(Gravity.CENTER);
            // English labels are longer, so tabs get a 59dp minimum width instead of 46dp.
            tab.setMinimumWidth(dp(app.locale().equals("en") ? 59 : 46));
            tab.setMinimumHeight(dp(44));
            tab.setFocusable(true);
            tab.setOnClickListener(v -> select(selected, true));
            tabs[index] = tab;
            if (!shows(index)) tab.setVisibility(View.GONE);
            // Weight 1 with setFillViewport lets the visible tabs share the full width when they
            // fit, and scroll horizontally when they do not.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2, 1);
            if (index > 0) params.setMarginStart(dp(2));
            row.addView(tab, params);
        }
        scroller.addView(row);
        add(root, scroller, 0, 22);
    }

    /**
     * Decides which categories the current presentation and theme allow. Category 0 always returns
     * true, which is why select() and open() can fall back to it.
     */
    private boolean shows(int item) {
        NativePresentation presentation = app.presentation();
        if (item >= 1 && item <= 3) return presentation.homeTools();
        if (item == 4) return presentation.homePeople() && !app.theme().xiaodaren();
        if (item == 5) return presentation.homeMethods();
        return true;
    }

    /**
     * Maps a category key to its index. An unknown key gives -1 and a hidden category fails
     * shows(), and both fall back to 0. For example, "people" maps to 4, but if homePeople() is
     * false the overview opens instead.
     */
    void open(String category) {
        List<String> ids = Arrays.asList("recommend", "east", "west", "self", "people", "methods");
        int next = ids.indexOf(category);
        select(next >= 0 && shows(next) ? next : 0, true);
    }

    /**
     * Every call clears the favorites filter and the search text, so changing tabs never carries a
     * filter across. homeCategoryChanged receives true for any category other than the overview.
     */
    private void select(int category, boolean focus) {
        // Guards internal callers, such as shelf "All" buttons or the Clear button, from selecting
        // a category that has since been hidden.
        if (!shows(category)) category = 0;
        active = category;
        saved = false;
        query = "";
        app.homeCategoryChanged(category != 0);
        featured.setVisibility(category == 0 ? View.VISIBLE : View.GONE);
        for (int index = 0; index < tabs.length; index++) {
            boolean on = category == index;
            tabs[index].setSelected(on);
            tabs[index].setTextColor(on ? ink() : muted());
            // Unselected tabs get a null background, so only the active tab shows the rounded
            // chosen fill.
            tabs[index].setBackground(on ? background(chosenFill(), rule(), 25) : null);
        }
        // Rebuilds the filter bar with the search field closed before rendering, because render()
        // reads the freshly reset query.
        buildFilters(false);
        render();
        if (focus) {
            // Scroll the nearest enclosing ScrollView back to the top.
            ViewParent parent = contents.getParent();
            while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
            if (parent instanceof ScrollView) {
                ScrollView scroller = (ScrollView) parent;
                // Posting defers the scroll until the current rebuild has finished, so it is not
                // applied against the old content's layout.
                scroller.post(() -> scroller.scrollTo(0, 0));
            }
        }
    }

    /**
     * Only categories 1–3 get a filter bar. The lambdas capture searching, so the lobby and saved
     * buttons keep the search field open or closed, while the search button rebuilds with the
     * opposite value. Button colors are fixed at creation, which is why every toggle rebuilds the
     * whole row.
     */
    private void buildFilters(boolean searching) {
        filters.removeAllViews();
        if (active < 1 || active > 3) return;
        LinearLayout row = row();
        // Lobby is drawn in ink when it is the active view and muted when the favorites filter is
        // on. The saved button uses accent for the same state.
        TextView lobby = button(t("大厅", "大廳", "Lobby"), saved ? muted() : ink(), () -> {
            saved = false;
            buildFilters(searching);
            render();
        });
        TextView starred = button(t("☆ 收藏", "☆ 收藏", "☆ Saved"), saved ? accent() : muted(), () -> {
            saved = true;
            buildFilters(searching);
            render();
        });
        TextView search = button(t("搜索探索工具", "搜尋探索工具", "Search tools"), muted(), () -> buildFilters(!searching));
        lobby.setSelected(!saved);
        starred.setSelected(saved);
        row.addView(lobby);
        row.addView(starred);
        // A zero-width spacer with weight 1 pushes the search button to the far end of the row.
        row.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        row.addView(search);
        add(filters, row, 0, 6);
        if (searching) {
            // Each text change normalises the query and re-renders only contents. The filters
            // container is left alone, so the input keeps its focus while typing.
            app.search(filters, t("搜索探索工具", "搜尋探索工具", "Search tools"), value -> {
                query = value.trim().toLowerCase(Locale.ROOT);
                render();
            });
            // Assumes app.search appends the EditText as the last child of filters, which is the
            // view this cast reads back.
            EditText input = (EditText) filters.getChildAt(filters.getChildCount() - 1);
            // Restores the previous query when the field is reopened and puts the cursor after the
            // last character.
            input.setText(query);
            input.setSelection(input.length());
        }
    }

    /**
     * Clears contents and rebuilds the section for the active category. The footnote is always
     * added last, and on the overview it is followed by quick links and the almanac card, each
     * gated by its presentation flag.
     */
    private void render() {
        contents.removeAllViews();
        NativePresentation presentation = app.presentation();
        boolean xiaodaren = app.theme().xiaodaren();
        if (active == 0) {
            // On the first render this may add nothing and start the catalog request instead. The
            // people section then appears when withPeople triggers another render.
            if (presentation.homePeople() && !xiaodaren) peopleSection();
            if (presentation.homeTools()) {
                // Groups 1 to 3 produce one shelf each, in TOOLS group order.
                for (int group = 1; group < 4; group++) shelf(group);
            }
            if (presentation.homeMethods()) {
                LinearLayout title = row();
                title.setMinimumHeight(dp(44));
                title.setFocusable(true);
                title.setOnClickListener(v -> library.openMethods());
                title.addView(heading(t("方法书房", "方法書房", "Method library")), new LinearLayout.LayoutParams(0, -2, 1));
                title.addView(label("›", 17, ink(), false));
                add(contents, title, 22, 8);
                methodBooks();
            }
        } else if (active == 4) {
            if (!xiaodaren) peopleList();
        } else if (active == 5) {
            methodShelf();
        } else {
            toolGrid();
        }
        TextView note = label(presentation.copy("home.phoneFootnote",
                t("工具提供文化与自我探索参考，不替你做决定。", "工具提供文化與自我探索參考，不替你做決定。", "Tools offer cultural and reflection prompts. Human services depend on published availability.")),
                11, muted(), false);
        // The footnote gets a 30dp top margin on the overview and 14dp in the narrower category
        // views.
        add(contents, note, active == 0 ? 30 : 14, 12);
        if (active == 0) {
            if (presentation.homeQuicklinks()) entryLinks(presentation);
            if (presentation.toolsEnabled()) home.almanacCard(contents);
        }
    }

    /**
     * Runs done only when the catalog is already cached. After a fetch it never calls done; it
     * calls render() instead, which is why callers pass empty runnables. While a request is
     * pending, further calls return without doing anything.
     */
    private void withPeople(Runnable done) {
        if (people != null) {
            done.run();
            return;
        }
        if (peopleAsked) return;
        peopleAsked = true;
        app.get("/api/catalog", value -> {
            // Any status other than 200, including a missing status, counts as failure. The flag
            // is cleared and people stays null so a later render retries.
            if (value.optInt("_httpStatus") != 200) {
                peopleAsked = false;
                return;
            }
            people = value;
            // Skips the re-render only when contents is both detached and parentless. The data
            // stays cached for the next render.
            if (!contents.isAttachedToWindow() && contents.getParent() == null) return;
            render();
        }, error -> peopleAsked = false);
    }

    /**
     * Caps the advisors at six for both the overview strip and the people list. subList returns a
     * view of the first six, not a copy.
     */
    private List<JSONObject> advisors() {
        List<JSONObject> values = NativeLibrary.advisors(people);
        return values.size() > 6 ? values.subList(0, 6) : values;
    }

    /**
     * Draws a horizontal advisor strip under a "01" badge header. The scroll buttons move by
     * 225dp, which is one 213dp card plus its 12dp margin, so each press advances about one card.
     */
    private void peopleSection() {
        if (people == null) {
            withPeople(() -> {});
            return;
        }
        List<JSONObject> visible = advisors();
        // An empty advisor list renders nothing, not even the header.
        if (visible.isEmpty()) return;
        String heading = app.presentation().copy("home.phonePeopleTitle", t("真人咨询", "真人諮詢", "Experts"));
        HorizontalScrollView scroller = horizontal();
        LinearLayout cards = row();
        cards.setGravity(Gravity.TOP);
        cards.setPadding(0, dp(4), 0, dp(12));
        scroller.addView(cards);
        LinearLayout titleRow = row();
        LinearLayout text = app.column();
        LinearLayout badgeRow = row();
        badgeRow.addView(label("01", 9, accent(), false), new LinearLayout.LayoutParams(dp(22), dp(25)));
        badgeRow.addView(heading(heading));
        text.addView(badgeRow);
        TextView copy = label(app.presentation().copy("home.phonePeopleNote",
                t("从你想聊的事，找到合适的达人。", "從你想聊的事，找到合適的達人。", "Start with what you want to talk about.")),
                11, muted(), false);
        copy.setPadding(0, dp(4), 0, dp(5));
        text.addView(copy);
        titleRow.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView left = button("‹", muted(), () -> scroller.smoothScrollBy(-dp(225), 0));
        left.setContentDescription(t("向前查看", "向前查看", "Scroll back"));
        titleRow.addView(left, new LinearLayout.LayoutParams(dp(30), dp(44)));
        TextView right = button("›", muted(), () -> scroller.smoothScrollBy(dp(225), 0));
        right.setContentDescription(t("向后查看", "向後查看", "Scroll forward"));
        titleRow.addView(right, new LinearLayout.LayoutParams(dp(30), dp(44)));
        // "All" switches to category 4, the full people list within this catalog.
        TextView all = button(t("全部 ›", "全部 ›", "All ›"), ink(), () -> select(4, true));
        all.setContentDescription(t("全部", "全部", "All") + " · " + heading);
        titleRow.addView(all);
        add(contents, titleRow, 16, 5);
        for (int index = 0; index < visible.size(); index++) {
            JSONObject value = visible.get(index);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(213), -2);
            if (index > 0) params.setMarginStart(dp(12));
            cards.addView(personTile(value, index), params);
        }
        add(contents, scroller, 0, 0);
    }

    /**
     * index is the card's position and is shown as a two-digit number. For example, index 0 gives
     * "01" and index 5 gives "06".
     */
    private View personTile(JSONObject value, int index) {
        String name = library.advisorText(value, "name");
        String title = library.advisorText(value, "title");
        LinearLayout card = app.column();
        card.setPadding(dp(7), dp(7), dp(7), dp(7));
        card.setMinimumHeight(dp(393));
        // The ripple draws over the rounded panel background, so the press feedback follows the
        // card's corners.
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()),
                background(panelFill(), rule(), 24), null));
        app.lift(card);
        card.setFocusable(true);
        card.setContentDescription(name + " · " + title);
        // Opening an advisor also passes the whole cached catalog, not only this advisor's entry.
        card.setOnClickListener(v -> library.openAdvisor(value, people));
        ImageView portrait = new ImageView(app);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setBackground(background(app.theme().tone(-14936288), Color.TRANSPARENT, 27));
        // Clipping to the outline of the rounded background gives the cropped portrait 27dp
        // corners.
        portrait.setClipToOutline(true);
        portrait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        app.loadImage(portrait, NativeLibrary.advisorPortrait(value), 640);
        card.addView(portrait, new LinearLayout.LayoutParams(-1, dp(249)));
        LinearLayout profile = app.column();
        profile.setPadding(dp(8), dp(8), dp(8), dp(4));
        LinearLayout nameRow = row();
        nameRow.setMinimumHeight(dp(32));
        TextView nameLabel = label(name, 21, ink(), false);
        nameLabel.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        nameLabel.setSingleLine(true);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(nameLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // Locale.ROOT keeps the padded number in ASCII digits whatever the device locale.
        TextView number = label(String.format(Locale.ROOT, "%02d", index + 1), 12, muted(), false);
        number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        nameRow.addView(number);
        profile.addView(nameRow, new LinearLayout.LayoutParams(dp(126), -2));
        TextView role = label(title, 12, muted(), false);
        role.setMaxLines(2);
        role.setEllipsize(TextUtils.TruncateAt.END);
        role.setMinHeight(dp(37));
        role.setLineSpacing(dp(2), 1);
        profile.addView(role, new LinearLayout.LayoutParams(dp(106), -2));
        View rule = new View(app);
        // In light themes the divider is ink at 14% alpha; otherwise it is accent at the same
        // alpha.
        rule.setBackgroundColor(NativeTheme.alpha(app.theme().light ? ink() : accent(), .14));
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(126), dp(1));
        ruleParams.topMargin = dp(5);
        profile.addView(rule, ruleParams);
        LinearLayout footer = row();
        footer.setMinimumHeight(dp(44));
        footer.addView(label(t("了解这位达人", "了解這位達人", "Meet this expert"), 12, muted(), false),
                new LinearLayout.LayoutParams(0, -2, 1));
        footer.addView(label("↗", 11, muted(), false));
        profile.addView(footer, new LinearLayout.LayoutParams(dp(126), -2));
        card.addView(profile);
        return card;
    }

    /**
     * The title row is always drawn, even while the catalog is still loading, so the category
     * never looks empty. Cards follow only after people is cached.
     */
    private void peopleList() {
        LinearLayout title = row();
        title.setMinimumHeight(dp(48));
        TextView titleLabel = heading(app.presentation().copy("home.phonePeopleTitle", t("真人咨询", "真人諮詢", "Experts")));
        titleLabel.setTextSize(22);
        title.addView(titleLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // Unlike the overview's "All", this calls app.select(2), an app-level section outside this
        // catalog's categories.
        title.addView(button(t("全部 ›", "全部 ›", "All ›"), muted(), () -> app.select(2)));
        add(contents, title, 0, 4);
        if (people == null) {
            withPeople(() -> {});
            return;
        }
        for (JSONObject value : advisors()) {
            String name = library.advisorText(value, "name");
            String advisorTitle = library.advisorText(value, "title");
            LinearLayout card = row();
            card.setPadding(dp(13), 0, dp(25), 0);
            card.setMinimumHeight(dp(168));
            card.setBackground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()),
                    background(panelFill(), rule(), 24), null));
            app.lift(card);
            card.setFocusable(true);
            card.setContentDescription(name + " · " + advisorTitle);
            card.setOnClickListener(v -> library.openAdvisor(value, people));
            ImageView portrait = new ImageView(app);
            portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
            portrait.setBackground(background(app.theme().tone(-14936288), Color.TRANSPARENT, 16));
            portrait.setClipToOutline(true);
            portrait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            app.loadImage(portrait, NativeLibrary.advisorPortrait(value), 420);
            card.addView(portrait, new LinearLayout.LayoutParams(dp(104), dp(142)));
            LinearLayout text = app.column();
            text.setPadding(dp(16), 0, dp(8), 0);
            TextView nameLabel = label(name, 22, ink(), false);
            nameLabel.setTypeface(Typeface.create("serif", Typeface.NORMAL));
            text.addView(nameLabel);
            TextView role = label(advisorTitle, 12, muted(), false);
            role.setMaxLines(2);
            role.setEllipsize(TextUtils.TruncateAt.END);
            add(text, role, 6, 0);
            card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(label("›", 17, ink(), false));
            add(contents, card, 0, 16);
        }
    }

    /**
     * Builds up to three image tiles. The people tile depends on the theme. With xiaodaren it
     * opens the companion picker and only appears when tools are enabled. Without it, it appears
     * whenever homePeople() is true and opens app section 2.
     */
    private void entryLinks(NativePresentation presentation) {
        LinearLayout links = row();
        links.setBaselineAligned(false);
        if (presentation.homeTools()) entry(links, "/journal/journal-coins-v1.webp", t("探索工具", "探索工具", "Explore tools"), () -> app.select(1));
        entry(links, "/journal/journal-armillary-v1.webp", t("理解空间", "理解空間", "Find direction"), library::openUnderstanding);
        boolean showPeople = presentation.homePeople() && (!app.theme().xiaodaren() || presentation.toolsEnabled());
        if (showPeople && app.theme().xiaodaren()) entry(links, "/journal/journal-heart-v1.webp", t("选一位伙伴聊聊", "選一位夥伴聊聊", "Choose a companion to talk with"), app::companion);
        else if (showPeople) entry(links, "/journal/journal-heart-v1.webp", t("认识达人", "認識達人", "Meet the experts"), () -> app.select(2));
        add(contents, links, 0, 6);
    }

    /**
     * Tiles share the row equally through weight 1. Only tiles after the first get a 7dp start
     * margin, so the outer edges stay flush.
     */
    private void entry(LinearLayout row, String image, String text, Runnable action) {
        FrameLayout item = new FrameLayout(app);
        item.setBackground(background(app.theme().tone(-14870489), 0x38ffffff, 14));
        item.setClipToOutline(true);
        // The ripple is a foreground with a white rounded mask, so it draws above the image and
        // stays inside the 14dp corners.
        item.setForeground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()), null,
                background(Color.WHITE, Color.TRANSPARENT, 14)));
        item.setFocusable(true);
        item.setContentDescription(text);
        item.setOnClickListener(v -> action.run());
        ImageView art = new ImageView(app);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        app.loadImage(art, image, 360);
        item.addView(art, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout caption = row();
        caption.setPadding(dp(8), dp(3), dp(8), dp(3));
        caption.setMinimumHeight(dp(34));
        // A translucent caption bar keeps the white caption readable over any image.
        caption.setBackgroundColor(0x9e17201d);
        TextView captionText = label(text, 12, 0xfffffdf7, true);
        captionText.setMaxLines(2);
        captionText.setEllipsize(TextUtils.TruncateAt.END);
        caption.addView(captionText, new LinearLayout.LayoutParams(0, -2, 1));
        caption.addView(label("↗", 9, 0xfffffdf7, false));
        item.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(104), 1);
        if (row.getChildCount() > 0) params.setMarginStart(dp(7));
        row.addView(item, params);
    }

    /**
     * Lays out one group as a horizontal run of two-card columns, filling the top card then the
     * bottom one. Group 2's ten tools give five columns; group 1's five tools give three, with one
     * card in the last.
     */
    private void shelf(int group) {
        HorizontalScrollView scroller = horizontal();
        LinearLayout row = row();
        scroller.addView(row);
        LinearLayout title = row();
        LinearLayout titleText = app.column();
        LinearLayout titleRow = row();
        // The badge is group + 1 because "01" belongs to the people section: group 1 shows "02"
        // and group 3 shows "04". The string concatenation only works for single-digit values.
        titleRow.addView(label("0" + (group + 1), 9, accent(), false), new LinearLayout.LayoutParams(dp(22), dp(25)));
        titleRow.addView(heading(groupTitle(group)));
        titleText.addView(titleRow);
        TextView note = label(groupNote(group), 11, muted(), false);
        note.setPadding(0, dp(4), 0, dp(5));
        titleText.addView(note);
        title.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1));
        title.addView(button("‹", muted(), () -> scroller.smoothScrollBy(-dp(240), 0)), new LinearLayout.LayoutParams(dp(30), dp(44)));
        title.addView(button("›", muted(), () -> scroller.smoothScrollBy(dp(240), 0)), new LinearLayout.LayoutParams(dp(30), dp(44)));
        // Group numbers equal tab indexes, so "All" opens the matching grid category.
        title.addView(button(t("全部 ›", "全部 ›", "All ›"), ink(), () -> select(group, true)));
        add(contents, title, 17, 5);
        if (app.theme().xiaodaren()) home.partnerMark(contents, group == 1 ? "ruby" : group == 2 ? "toby" : "duoduo", false);
        // Column width is half the screen minus 44dp, with a 130dp minimum. A 360dp screen gives
        // (360-44)/2 = 158. A 300dp screen gives 128, which is raised to 130.
        int cardWidth = Math.max(130, (app.getResources().getConfiguration().screenWidthDp - 44) / 2);
        LinearLayout column = null;
        int count = 0;
        for (Tool tool : TOOLS) {
            if (tool.group != group) continue;
            // A new column starts at every even count. column is never null at the add below,
            // because an even count always comes before an odd one.
            if (count % 2 == 0) {
                column = app.column();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(cardWidth), -2);
                if (count > 0) params.setMarginStart(dp(12));
                row.addView(column, params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(101));
            // Only the second card in a column gets a 7dp top gap.
            if (count % 2 != 0) params.topMargin = dp(7);
            column.addView(toolCard(tool, false), params);
            count++;
        }
        add(contents, scroller, 0, 6);
    }

    /**
     * Lists the active group's tools three per row, filtered by favorites when saved is set and by
     * the search query. The title row needs the final count, so it is built after the grid but
     * added to contents above it.
     */
    private void toolGrid() {
        LinearLayout grid = app.column();
        LinearLayout row = null;
        int count = 0;
        for (Tool tool : TOOLS) {
            String haystack = tool.name(app) + " " + tool.note(app);
            // The search text combines the displayed name and note with all three language
            // versions, so an English query finds a tool while the interface is in Chinese. A
            // query of "" passes every tool.
            if (tool.group != active || (saved && !favorites.contains(tool.id)) ||
                    !(haystack + " " + tool.searchText()).toLowerCase(Locale.ROOT).contains(query)) continue;
            if (count % 3 == 0) {
                row = row();
                add(grid, row, 0, 8);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(117), 1);
            if (count % 3 != 0) params.setMarginStart(dp(7));
            row.addView(toolCard(tool, true), params);
            count++;
        }
        // Pads the last row with empty weighted views so its cards keep the same width as full
        // rows. With ten tools, 10 % 3 = 1, so two spacers are added. row is non-null here because
        // count is above zero.
        if (count % 3 != 0) {
            for (int remaining = count % 3; remaining < 3; remaining++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
                params.setMarginStart(dp(7));
                row.addView(new View(app), params);
            }
        }
        LinearLayout titleRow = row();
        titleRow.addView(heading(groupTitle(active)), new LinearLayout.LayoutParams(0, -2, 1));
        titleRow.addView(label(count + " " + t("项探索", "項探索", "tools"), 11, muted(), false));
        add(contents, titleRow, 4, 10);
        add(contents, grid, 0, 0);
        // Clear calls select(active, false), which resets both the favorites filter and the query
        // and closes the search field.
        if (count == 0) {
            add(contents, heading(t("这里还没有符合条件的内容", "這裡還沒有符合條件的內容", "No matching content here yet")), 9, 4);
            add(contents, label(t("换一个分类，或清除搜索条件再看看。", "換一個分類，或清除搜尋條件再看看。",
                    "Try another category or clear your search."), 12, muted(), false), 0, 7);
            add(contents, button(t("清除", "清除", "Clear"), accent(), () -> select(active, false)), 0, 5);
        }
    }

    /**
     * Stacks the clickable card, a free tag at top-start and a star toggle at top-end inside one
     * frame. compact marks grid cards, which get a 39dp icon instead of 40dp.
     */
    private FrameLayout toolCard(Tool tool, boolean compact) {
        FrameLayout wrapper = new FrameLayout(app);
        wrapper.setBackground(background(app.theme().tone(-1524754137), rule(), 17));
        app.lift(wrapper);
        LinearLayout card = app.column();
        card.setPadding(dp(10), dp(7), dp(7), dp(7));
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setFocusable(true);
        // The spoken free suffix is appended so screen readers announce the tag that is drawn
        // visually.
        card.setContentDescription(tool.name(app) + NativeFreeTag.spoken(app));
        card.setOnClickListener(v -> openTool(tool.id));
        wrapper.addView(card, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams freeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        freeParams.setMargins(dp(5), dp(5), 0, 0);
        wrapper.addView(NativeFreeTag.create(app, true), freeParams);
        ImageView image = new ImageView(app);
        image.setImageResource(tool.art);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(image, new LinearLayout.LayoutParams(dp(compact ? 39 : 40), dp(compact ? 39 : 40)));
        TextView name = label(tool.name(app), 12, ink(), true);
        TextView note = label(tool.note(app), 11, muted(), false);
        name.setMaxLines(2);
        note.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        note.setEllipsize(TextUtils.TruncateAt.END);
        add(card, name, 4, 2);
        card.addView(note);
        // The star is created with a no-op action and its listener replaced below, because the
        // toggle lambda needs to refer to star, which is not yet assigned inside its own
        // initializer.
        TextView star = button("", accent(), () -> {});
        star.setTextSize(17);
        star.setPadding(0, 0, 0, 0);
        star.setGravity(Gravity.CENTER);
        updateStar(star, tool);
        star.setOnClickListener(v -> {
            // add returns false when the id is already present, so a single expression toggles the
            // favorite on or off.
            if (!favorites.add(tool.id)) favorites.remove(tool.id);
            // A fresh set is stored rather than the live field. apply() writes in the background
            // without blocking the click.
            preferences.edit().putStringSet("tools", new HashSet<>(favorites)).apply();
            // In the favorites-only view a full render makes an unstarred tool disappear.
            // Elsewhere only the star's glyph and description change.
            if (saved) render();
            else updateStar(star, tool);
        });
        FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(dp(41), dp(41), Gravity.TOP | Gravity.END);
        starParams.setMargins(0, dp(1), dp(1), 0);
        wrapper.addView(star, starParams);
        return wrapper;
    }

    /**
     * Sets the filled or hollow glyph, the selected state and a description naming the action and
     * the tool, all from the current favorites.
     */
    private void updateStar(TextView star, Tool tool) {
        boolean on = favorites.contains(tool.id);
        star.setSelected(on);
        star.setText(on ? "★" : "☆");
        star.setContentDescription((on ? t("取消收藏", "取消收藏", "Unsave tool") : t("收藏工具", "收藏工具", "Save tool")) + " · " + tool.name(app));
    }

    private void openTool(String id) {
        app.openTool(id);
    }

    /**
     * Category 5's view: a heading followed by the same three book cards the overview shows.
     */
    private void methodShelf() {
        add(contents, heading(t("方法书房", "方法書房", "Method library")), 0, 10);
        methodBooks();
    }

    /**
     * Shows three fixed cards built from parallel arrays that must all stay length 3. The first
     * two carry a free tag. Clicking index 2 runs soulDive(), index 1 opens the inside-me view,
     * and index 0 opens the method library.
     */
    private void methodBooks() {
        String[] images = {"shelf-lotr-v1.webp", "shelf-insideme-v1.webp", "shelf-souldive-v1.webp"};
        String[] names = {"Love on the Rocks", "Inside Me", t("灵魂深潜", "靈魂深潛", "Soul Dive")};
        String[] notes = {t("三册关系导读", "三冊關係導讀", "Three relationship guides"), t("Mira 的自我探索方法", "Mira 的自我探索方法", "Mira’s guide to self-reflection"), "Mira"};
        LinearLayout row = row();
        row.setBaselineAligned(false);
        row.setGravity(Gravity.TOP);
        // current is a final copy of index, so each click listener can branch on its own card.
        for (int index = 0; index < images.length; index++) {
            final int current = index;
            LinearLayout card = app.column();
            card.setBackground(background(panelFill(), rule(), 18));
            ImageView cover = new ImageView(app);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            app.loadImage(cover, "/method-library/" + images[index], 280);
            boolean free = index < 2;
            FrameLayout coverStack = new FrameLayout(app);
            coverStack.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            if (free) {
                FrameLayout.LayoutParams freeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
                freeParams.setMargins(dp(6), dp(6), 0, 0);
                coverStack.addView(NativeFreeTag.create(app, true), freeParams);
            }
            card.addView(coverStack, new LinearLayout.LayoutParams(-1, dp(110)));
            TextView bookTitle = label(names[index], 12, ink(), true);
            bookTitle.setPadding(dp(7), dp(8), dp(7), 0);
            card.addView(bookTitle);
            TextView bookNote = label(notes[index], 11, muted(), false);
            bookNote.setPadding(dp(7), dp(2), dp(7), dp(8));
            bookNote.setMaxLines(2);
            bookNote.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(bookNote);
            card.setContentDescription(names[index] + (free ? NativeFreeTag.spoken(app) : "") + " · " + notes[index]);
            card.setFocusable(true);
            card.setOnClickListener(v -> {
                if (current == 2) soulDive();
                else if (current == 1) library.openInsideMe();
                else library.openMethods();
            });
            // Weight 1 gives each card a third of the row. The row is not baseline aligned and
            // uses top gravity, so the cards line up at the top.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            if (index > 0) params.setMarginStart(dp(8));
            row.addView(card, params);
        }
        contents.addView(row);
    }

    /**
     * Without the catalog it switches the app to section 2 and starts the fetch. Otherwise it
     * opens the project for the consultation with the fixed id, then falls back to the advisor
     * with the fixed id, and finally to section 2.
     */
    private void soulDive() {
        if (people == null) {
            app.select(2);
            withPeople(() -> {});
            return;
        }
        for (JSONObject consultation : NativeLibrary.consultations(people)) {
            if (!"mara-soul-dive".equals(consultation.optString("id"))) continue;
            JSONObject advisor = NativeLibrary.advisorOf(people, consultation);
            // A matching consultation whose advisor cannot be resolved is skipped and the search
            // continues.
            if (advisor != null) {
                library.openProject(advisor, consultation);
                return;
            }
        }
        for (JSONObject advisor : NativeLibrary.advisors(people)) {
            if ("wuven-mira".equals(advisor.optString("id"))) {
                library.openAdvisor(advisor, people);
                return;
            }
        }
        app.select(2);
    }

    /**
     * Any group other than 1 or 2 gets the self title. That covers 3, the only other value
     * toolGrid and shelf pass.
     */
    private String groupTitle(int group) {
        if (group == 1) return t("东方智慧", "東方智慧", "Eastern wisdom");
        if (group == 2) return t("西方智慧", "西方智慧", "Western wisdom");
        return t("自我对话", "自我對話", "Self-dialogue");
    }

    private String groupNote(int group) {
        if (group == 1) return t("从传统节律，理解当下的变化。", "從傳統節律，理解當下的變化。", "Explore the rhythms of change.");
        if (group == 2) return t("用象征与图像，打开另一种视角。", "用象徵與圖像，打開另一種視角。", "A fresh perspective through symbols and images.");
        return t("先留意此刻，再慢慢认识自己。", "先留意此刻，再慢慢認識自己。", "Notice this moment. Get to know yourself.");
    }

    /**
     * Scroll bars and overscroll glow are turned off for every horizontal strip built here.
     */
    private HorizontalScrollView horizontal() {
        HorizontalScrollView view = new HorizontalScrollView(app);
        view.setHorizontalScrollBarEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(app);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView label(String value, int size, int color, boolean medium) {
        return app.label(value, size, color, medium);
    }

    /**
     * Section headings use a serif face and are marked as accessibility headings so screen readers
     * can jump between them.
     */
    private TextView heading(String value) {
        TextView view = label(value, 18, ink(), false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Like button(), but the label sits in a row with a free tag after it, and the spoken free
     * suffix is added to the description.
     */
    private View freeButton(String label, Runnable action) {
        LinearLayout button = row();
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(7), 0, dp(7), 0);
        button.setFocusable(true);
        button.setContentDescription(label + NativeFreeTag.spoken(app));
        button.setOnClickListener(v -> action.run());
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()), null,
                background(Color.WHITE, Color.TRANSPARENT, 16)));
        button.addView(label(label, 12, ink(), false));
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
        tagParams.setMarginStart(dp(6));
        button.addView(NativeFreeTag.create(app), tagParams);
        return button;
    }

    /**
     * Every text button gets a 44dp minimum height as a touch target. The ripple is masked by a
     * white rounded rectangle, so no fill is drawn until it is pressed.
     */
    private TextView button(String value, int color, Runnable action) {
        TextView view = label(value, 12, color, false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setPadding(dp(7), 0, dp(7), 0);
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()), null,
                background(Color.WHITE, Color.TRANSPARENT, 16)));
        return view;
    }

    /**
     * Radius is in dp. Passing Color.TRANSPARENT as the outline skips the 1dp stroke entirely.
     */
    private GradientDrawable background(int fill, int outline, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (outline != Color.TRANSPARENT) drawable.setStroke(dp(1), outline);
        return drawable;
    }

    /**
     * Adds the child at full width and wrapped height, with top and bottom margins given in dp.
     */
    private void add(LinearLayout parent, View child, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(top), 0, dp(bottom));
        parent.addView(child, params);
    }

    private int dp(int value) {
        return app.dp(value);
    }

    private int ink() {
        return app.theme().ink;
    }

    private int muted() {
        return app.theme().muted;
    }

    private int accent() {
        return app.theme().accent;
    }

    /**
     * The littleGuide theme uses a fixed translucent outline color; every other theme uses the
     * theme's rule color.
     */
    private int rule() {
        return app.theme().littleGuide() ? 0x33ded0da : app.theme().rule();
    }

    private int panelFill() {
        return app.theme().tone(-1289938905);
    }

    /**
     * The littleGuide theme uses a fixed fill for the selected tab; every other theme uses the
     * theme's chosen color.
     */
    private int chosenFill() {
        return app.theme().littleGuide() ? 0x52645671 : app.theme().chosen();
    }

    /**
     * Returns one of the three strings according to the app's current language setting.
     */
    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }

    /**
     * One catalog entry: its group matches a tab index, its id is both the launch key and the
     * favorite key, art is a drawable resource, and the name and note hold three localized
     * versions each.
     */
    private static final class Tool {
        final int group;
        final String id;
        final int art;
        final NativeCompanionData.Copy name;
        final NativeCompanionData.Copy note;

        Tool(int group, String id, int art, String nameZh, String nameZhHant, String nameEn,
                String noteZh, String noteZhHant, String noteEn) {
            this.group = group;
            this.id = id;
            this.art = art;
            name = new NativeCompanionData.Copy(nameZh, nameZhHant, nameEn);
            note = new NativeCompanionData.Copy(noteZh, noteZhHant, noteEn);
        }

        String name(NativeActivity app) {
            return name.read(app);
        }

        String note(NativeActivity app) {
            return note.read(app);
        }

        /**
         * Joins all six strings with spaces, whatever the locale, so a search can match any
         * language's wording.
         */
        String searchText() {
            return String.join(" ", name.simplified, name.traditional, name.english,
                    note.simplified, note.traditional, note.english);
        }
    }
}
