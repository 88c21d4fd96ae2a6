/*
 * Builds two screens from fixed data: a searchable catalog of exploration tools and a hub page of
 * free experiences. render wires a three-way tradition switch and a search field to catalog(),
 * which rebuilds a two-column tile grid whenever the mode or the query changes. The mode, the
 * query and the show-all action live in one-element arrays so the click and query lambdas share
 * them. Tiles, previews and rows all get their click handling and rounded ripple background from
 * panel(), and every visible string goes through copy() to choose the simplified Chinese,
 * traditional Chinese or English text.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Holds the screen's app, art and library helpers plus a static tool table; every method builds
 * views into a LinearLayout that the caller passes in.
 */
final class NativeLibraryTools {
    /**
     * Indexed by the tradition button's position, so mode 0, 1 and 2 filter on "all", "east" and
     * "west".
     */
    private static final String[] TRADITIONS = {"all", "east", "west"};
    /**
     * Each row has twelve columns: id, glyph, tradition key, then the name, note and group, each
     * in simplified, traditional and English. The tradition key is "east", "west", "companions" or
     * "methods", and only "east" and "west" match a tradition button other than All.
     */
    private static final String[][] TOOLS = {
        {"deep-readings", "▤", "companions", "AI 深度解读", "AI 深度解讀", "In-depth readings",
            "选伙伴读牌或排盘，带着报告继续问", "選夥伴讀牌或排盤，帶著報告繼續問", "Choose a partner for a reading and follow up on your report", "梧梧和伙伴", "梧梧和夥伴", "Wuwu and partners"},
        {"methods", "▤", "methods", "方法书房", "方法書房", "Method library",
            "Love on the Rocks · 三册关系导读", "Love on the Rocks · 三冊關係導讀", "Love on the Rocks · Three relationship guides", "探索方法", "探索方法", "Methods"},
        {"inside-me", "❧", "methods", "Inside Me", "Inside Me", "Inside Me",
            "Heidi 的内在的我 · 自我探索", "Heidi 的內在的我 · 自我探索", "Heidi’s guide to self-reflection", "探索方法", "探索方法", "Methods"},
        {"legacy:crystal-cards", "✧", "west", "水晶牌卡", "水晶牌卡", "Crystal cards",
            "借象征文字整理当下需要", "借象徵文字整理當下需要", "Use symbolic prompts to reflect on what you need now", "象征抽取", "象徵抽取", "Symbolic draws"},
        {"legacy:moon-cards", "☾", "west", "月相显化卡", "月相顯化卡", "Moon Manifestation Cards",
            "用月相象征探索当下的生活方向", "用月相象徵探索當下的生活方向", "Explore your direction in daily life through lunar symbols", "象征抽取", "象徵抽取", "Symbolic draws"},
        {"legacy:iching", "◉", "east", "周易铜钱", "周易銅錢", "I Ching · Coin Casting", "三枚铜钱、六次成卦，阅读本卦与变卦", "三枚銅錢、六次成卦，閱讀本卦與變卦", "Cast three coins six times to explore the primary and relating hexagrams", "易经问事", "易經問事", "I Ching reflection"},
        {"legacy:numerology", "⠿", "west", "生命灵数", "生命靈數", "Numerology", "从生日看生命数、生日数与个人年", "從生日看生命數、生日數與個人年", "Explore your life path, birthday number and personal year", "生日探索", "生日探索", "Birthday exploration"},
        {"legacy:name-number", "⠿", "west", "姓名数字", "姓名數字", "Name numerology", "用姓名探索表达与内在需要", "用姓名探索表達與內在需要", "Explore expression and inner needs through your name", "生日探索", "生日探索", "Birthday exploration"},
        {"legacy:bazi", "☯", "east", "八字四柱", "八字四柱", "Bazi · Four Pillars", "依据公历与节气排出年月日时四柱", "依據公曆與節氣排出年月日時四柱", "Calculate the year, month, day and hour pillars using your birth date and solar terms", "传统排盘", "傳統排盤", "Traditional birth charts"},
        {"legacy:meihua", "◇", "east", "梅花易数", "梅花易數", "Plum Blossom I Ching", "用两个正整数取上下卦与动爻", "用兩個正整數取上下卦與動爻", "Use two positive integers to determine the trigrams and changing line", "易经问事", "易經問事", "I Ching reflection"},
        {"legacy:astrodice", "✦", "west", "占星骰子", "占星骰子", "Astrology Dice", "行星、星座、宫位的三重象征", "行星、星座、宮位的三重象徵", "Explore the symbols of a planet, zodiac sign and house", "象征抽取", "象徵抽取", "Symbolic draws"},
        {"legacy:lenormand", "♧", "west", "雷诺曼", "雷諾曼", "Lenormand", "36张象征牌、13种牌阵，亲手选择生活的线索", "36張象徵牌、13種牌陣，親手選擇生活的線索", "36 symbolic cards and 13 spreads. Choose your own everyday clues.", "星窗牌卡", "星窗牌卡", "Oracle Atelier"},
        {"legacy:runes", "ᚱ", "west", "卢恩符文", "盧恩符文", "Runes", "三符文 · 现况、发展与行动", "三符文 · 現況、發展與行動", "Three runes · Present, development and action", "象征抽取", "象徵抽取", "Symbolic draws"},
        {"legacy:tarot-classic", "✧", "west", "韦特塔罗", "韋特塔羅", "Rider–Waite Tarot", "完整78张牌义与六种探索牌阵", "完整78張牌義與六種探索牌陣", "Explore all 78 cards with six reflective spreads", "象征抽取", "象徵抽取", "Symbolic draws"},
        {"legacy:maya-personal", "☼", "west", "马雅生日印记", "馬雅生日印記", "Maya birth signature", "现代十三月亮历的KIN、印记与调性", "現代十三月亮曆的KIN、印記與調性", "Explore your KIN, seal and tone in the modern 13 Moon calendar", "生日探索", "生日探索", "Birthday exploration"},
        {"legacy:xiaoliuren", "◉", "east", "小六壬 · 掌诀问事", "小六壬 · 掌訣問事", "Xiao Liu Ren · Palm method reading", "用农历月、日、时在掌上数三宫，给一件小事一个安静的参照", "用農曆月、日、時在掌上數三宮，給一件小事一個安靜的參照", "Count the lunar month, day and hour across three palm positions — a quiet reference for one small question.", "掌诀问事", "掌訣問事", "Palm method reading"},
        {"legacy:almanac", "☯", "east", "今日黄历", "今日黃曆", "Today's Almanac", "看今天的干支、建除与十二时辰", "看今天的干支、建除與十二時辰", "The day's stems and branches, day officer and twelve double-hours.", "历法日课", "曆法日課", "Calendar day"}
    };

    /**
     * Supplies the context, dp conversion, theme, labels, localisation and tool navigation used
     * throughout.
     */
    private final NativeActivity app;
    private final NativeLibraryArt art;
    private final NativeLibrary library;

    NativeLibraryTools(NativeActivity app, NativeLibraryArt art, NativeLibrary library) {
        this.app = app;
        this.art = art;
        this.library = library;
    }

    /**
     * Builds the tradition switch, the search host and the catalog container, then shows every
     * tool with an empty query.
     */
    void render(LinearLayout root) {
        LinearLayout control = new LinearLayout(app);
        control.setGravity(Gravity.CENTER_VERTICAL);
        control.setPadding(app.dp(2), app.dp(2), app.dp(2), app.dp(2));
        control.setBackground(art.shape(app.theme().tone(0xB6352635), app.theme().tone(0xBA302632),
            NativeLibraryArt.EDGE, 24));
        control.setContentDescription(copy("工具体系", "工具體系", "Tradition"));
        art.add(root, control, 2, 11);

        LinearLayout searchHost = app.column();
        art.add(root, searchHost, 0, 12);
        LinearLayout catalog = app.column();
        root.addView(catalog, new LinearLayout.LayoutParams(-1, -2));

        // Single-slot arrays let the button and query lambdas both read and change the current
        // mode and query.
        int[] mode = {0};
        String[] query = {""};
        String[] labels = {copy("全部", "全部", "All"), copy("东方", "東方", "Eastern"), copy("西方", "西方", "Western")};

        // Filled only after the buttons and search are built; the lambdas read showAll[0] when
        // they run, not when they are created.
        Runnable[] showAll = new Runnable[1];
        for (int i = 0; i < labels.length; i++) {
            // A copy of i that the lambda can capture, since the loop variable itself changes.
            int selected = i;
            TextView button = art.lineAction(labels[i], 14, NativeLibraryArt.IVORY,
                () -> {
                    mode[0] = selected;
                    showSelected(control, selected);
                    catalog(catalog, TRADITIONS[mode[0]], query[0], showAll[0]);
                });
            button.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the switch into three equal segments.
            control.addView(button, new LinearLayout.LayoutParams(0, app.dp(41), 1f));
        }
        // Highlights All at first, matching mode 0.
        showSelected(control, mode[0]);

        // Holder for the inline search, which is created after the search field that calls
        // onQuery.
        NativeSearch.Inline[] inline = new NativeSearch.Inline[1];
        // Stores the query and redraws the catalog for the current tradition, so typing and
        // switching traditions both keep the other filter.
        Consumer<String> onQuery = value -> {
            query[0] = value;
            // Guards against a query arriving before the Inline is constructed below.
            if (inline[0] != null) inline[0].query(value);
            catalog(catalog, TRADITIONS[mode[0]], value, showAll[0]);
        };
        art.search(searchHost, copy("找一种探索方式", "找一種探索方式", "Find a way to explore"), 43, 24, true,
            onQuery);
        // Receives the search host, the page root and the catalog container.
        inline[0] = new NativeSearch.Inline(app, library, "tools", searchHost, root, catalog);
        // Resets everything for the empty state's View all tools action: the mode goes back to
        // All, the switch highlight moves, the search text is cleared, and the unfiltered catalog
        // is drawn.
        showAll[0] = () -> {
            mode[0] = 0;
            showSelected(control, 0);
            // Clear every search field inside the search host rows.
            for (int i = 0; i < searchHost.getChildCount(); i++) {
                View row = searchHost.getChildAt(i);
                // Only EditText views that sit directly inside a LinearLayout child of the search
                // host are cleared; fields nested deeper are left as they are.
                if (!(row instanceof LinearLayout)) continue;
                for (int j = 0; j < ((LinearLayout) row).getChildCount(); j++) {
                    View child = ((LinearLayout) row).getChildAt(j);
                    if (child instanceof EditText) ((EditText) child).setText("");
                }
            }
            // Reset after the fields are cleared so the stored query ends up empty.
            query[0] = "";
            catalog(catalog, "all", "", showAll[0]);
        };
        // The first draw; showAll[0] is already set, so an empty result can link back to the full
        // list.
        catalog(catalog, "all", "", showAll[0]);
    }

    /**
     * Marks the segment at the given index and gives only that one a background; control holds
     * just the three tradition buttons, so the child index matches the mode.
     */
    private void showSelected(LinearLayout control, int selected) {
        for (int i = 0; i < control.getChildCount(); i++) {
            View child = control.getChildAt(i);
            child.setSelected(i == selected);
            NativeTheme theme = app.theme();
            int active = theme.chosen();
            // Unselected segments lose their background. The selected one gets fixed colors in the
            // little-guide theme and otherwise a fill in the theme's chosen color, with a gold
            // edge in both cases.
            child.setBackground(i != selected ? null
                : theme.littleGuide() ? art.shape(0xB680695D, 0xB24D3C3C, NativeLibraryArt.GOLD, 22)
                : art.shape(active, active, NativeLibraryArt.GOLD, 22));
        }
    }

    /**
     * Clears the container and lays matching tools out two per row, followed by an empty state
     * when nothing matched and then a closing disclaimer that always appears.
     */
    private void catalog(LinearLayout root, String tradition, String query,
            Runnable showAll) {
        root.removeAllViews();
        // The query is trimmed and lowercased with Locale.ROOT so matching ignores case and does
        // not depend on the device locale; "  Runes " becomes "runes".
        String lowerQuery = query.trim().toLowerCase(Locale.ROOT);
        int index = 0;
        LinearLayout row = null;
        for (String[] tool : TOOLS) {
            // "all" lets every row through; "east" keeps the five rows tagged east (I Ching, Bazi,
            // Plum Blossom, Xiao Liu Ren, Almanac).
            if (!"all".equals(tradition) && !tradition.equals(tool[2])) continue;
            // The simplified Chinese name, note and group are always searchable, and the text in
            // the current language is added to them. A Chinese keyword in simplified script
            // therefore matches in any language, while an English keyword matches only when
            // English is shown.
            String searchable = String.join(" ", tool[3], tool[6], tool[9], name(tool), note(tool),
                group(tool)).toLowerCase(Locale.ROOT);
            // An empty query matches every tool in the chosen tradition.
            if (!lowerQuery.isEmpty() && !searchable.contains(lowerQuery)) continue;
            // A new row starts at every even count, so tiles 0 and 1 share a row, then 2 and 3,
            // and so on.
            if (index % 2 == 0) row = art.row(root);
            art.equal(row, tile(tool), 10);
            index++;
        }
        // Pad an odd last row so the tile keeps half width.
        if (index % 2 != 0) art.equal(row, new View(app), 10);
        // row is still null when nothing matched, which is why padding is added only for an odd
        // count. With no matches, the empty state replaces the grid. All shows 17 tools (padded),
        // East shows 5 (padded) and West shows 9 (padded).
        if (index == 0) empty(root, showAll);
        art.add(root, art.note(copy(
            "传统计算与象征牌卡用于文化学习和自我反思。每种工具都会说明自己的计算方式和适用边界。",
            "傳統計算與象徵牌卡用於文化學習和自我反思。每種工具都會說明自己的計算方式和適用邊界。",
            "Traditional calculations and symbolic cards support cultural learning and self-reflection. Each tool explains its method and limitations."), 11), 12, 30);
    }

    /**
     * Builds the no-result block: a search glyph, a title, a hint and a button that runs showAll
     * to clear the filters.
     */
    private void empty(LinearLayout root, Runnable showAll) {
        LinearLayout empty = app.column();
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(0, app.dp(40), 0, app.dp(40));
        TextView glyph = app.label("⌕", 27, NativeLibraryArt.IVORY, false);
        // The glyph is decorative, so screen readers skip it and read only the title and hint.
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        empty.addView(glyph);
        TextView title = art.title(copy("暂时没有找到这个工具", "暫時沒有找到這個工具", "We couldn't find this tool"), 20);
        title.setGravity(Gravity.CENTER);
        centered(empty, title, 10);
        TextView body = art.note(copy("可以换个关键词，或看看其他探索方式。", "可以換個關鍵詞，或看看其他探索方式。", "Try another keyword or a different way to explore."), 13);
        body.setGravity(Gravity.CENTER);
        centered(empty, body, 8);
        TextView action = app.label(copy("查看全部工具", "檢視全部工具", "View all tools"), 13, NativeLibraryArt.IVORY, true);
        action.setGravity(Gravity.CENTER);
        // 44dp keeps the button at least a comfortable touch-target height.
        action.setMinHeight(app.dp(44));
        action.setPadding(app.dp(20), 0, app.dp(20), 0);
        // Gives the action the same ripple background as the tiles; showAll comes in from the
        // caller's show-all slot.
        panel(action, 24, showAll);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, app.dp(14), 0, 0);
        empty.addView(action, params);
        root.addView(empty, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Adds a full-width child with only a top margin in dp; the views' own center gravity centers
     * the text.
     */
    private void centered(LinearLayout root, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, app.dp(top), 0, 0);
        root.addView(view, params);
    }

    /**
     * Builds one catalog card: glyph row, group line, name and note. A tap opens the tool, and the
     * content description gathers all of it into one spoken label.
     */
    private View tile(String[] tool) {
        LinearLayout tile = app.column();
        tile.setMinimumHeight(app.dp(112));
        tile.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        String id = tool[0], glyph = tool[1], domain = tool[2];
        // The companions entry is treated as paid content: it gets no free badge, no spoken free
        // marker, and it opens through the library.
        boolean deepReading = "deep-readings".equals(id);
        panel(tile, 24, () -> open(id));
        app.lift(tile);

        LinearLayout top = new LinearLayout(app);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = app.label(glyph, 22, NativeLibraryArt.GOLD, false);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(icon, new LinearLayout.LayoutParams(0, -2, 1f));
        // Weight 1 on the icon pushes the free tag to the trailing edge.
        if (!deepReading) top.addView(NativeFreeTag.create(app));
        tile.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // East and west tools get a localized tradition prefix, so Bazi in English reads "Eastern
        // · Traditional birth charts"; companions and methods groups are shown without one.
        String group = group(tool);
        if ("east".equals(domain)) group = copy("东方", "東方", "Eastern") + " · " + group;
        else if ("west".equals(domain)) group = copy("西方", "西方", "Western") + " · " + group;
        art.add(tile, art.note(group, 11), 8, 0);
        art.add(tile, app.label(name(tool), 16, NativeLibraryArt.IVORY, true), 4, 0);
        TextView note = art.note(note(tool), 13);
        note.setLineSpacing(app.dp(3), 1f);
        art.add(tile, note, 4, 0);
        // For non-companion tools, the spoken free marker comes right after the name.
        tile.setContentDescription(group + " · " + name(tool)
            + (deepReading ? "" : NativeFreeTag.spoken(app)) + " · " + note(tool));
        return tile;
    }

    /**
     * Routes deep-readings to the library's reading catalog and passes every other id unchanged to
     * the app, such as "legacy:bazi".
     */
    private void open(String id) {
        if ("deep-readings".equals(id)) {
            library.readingCatalog();
        } else {
            app.openTool(id);
        }
    }

    /**
     * These three pick the name, note or group columns in the current language.
     */
    private String name(String[] tool) { return copy(tool[3], tool[4], tool[5]); }
    private String note(String[] tool) { return copy(tool[6], tool[7], tool[8]); }
    private String group(String[] tool) { return copy(tool[9], tool[10], tool[11]); }

    /**
     * Builds the hub top to bottom: lead text, hero, quick tarot link, a 2×2 grid of free
     * previews, the quiz card, the writing section, a link to saved history and a footnote.
     */
    void hub(LinearLayout root) {
        art.lead(root, copy("探索自己的内心", "探索自己的內心", "EXPLORE YOUR INNER WORLD"),
            copy("多一点探索，多懂自己一点。", "多一點探索，多懂自己一點。", "Explore a little more. Understand yourself a little better."),
            copy("不急着找到答案，先从一个小小的发现开始。", "不急著找到答案，先從一個小小的發現開始。", "There is no rush for an answer. Start with one small discovery."));
        art.hero(root, "/portal/western-luxe.webp",
            copy("梧问探索", "梧問探索", "WUVEN EXPLORATION"),
            copy("今天，想和自己聊些什么？", "今天，想和自己聊些什麼？", "What would you like to explore with yourself today?"),
            copy("牌卡 · 心情 · 关系 · 生活", "牌卡 · 心情 · 關係 · 生活", "Cards · Feelings · Relationships · Everyday life"),
            165, false);
        // Goes straight to the "tarot" tool, which is a different id from the catalog's
        // "legacy:tarot-classic".
        art.link(root, copy("抽一张此刻的牌", "抽一張此刻的牌", "Draw a card for this moment"), () -> app.openTool("tarot"));

        sectionTitle(root, "✧", copy("先和自己聊聊", "先和自己聊聊", "Start with a conversation with yourself"),
            copy("免费体验", "免費體驗", "Free experiences"), null, 30, 14);
        // Two calls to art.equal per row place the four previews as a 2×2 grid.
        LinearLayout firstRow = art.row(root);
        art.equal(firstRow, preview("tarot", "✧", copy("1 / 3 张牌阵", "1 / 3 張牌陣", "1- or 3-card spread"),
            copy("一张牌的启发", "一張牌的啟發", "A thought from one card"),
            copy("给心中的问题，一个新视角", "給心中的問題，一個新視角", "A new perspective on the question you are holding")), 10);
        art.equal(firstRow, preview("quiz", "✦", copy("4 组自我探索", "4 組自我探索", "4 self-reflection sets"),
            copy("多认识自己一点", "多認識自己一點", "Get to know yourself a little better"),
            copy("关系 · 职业 · 压力 · 自我照顾", "關係 · 職涯 · 壓力 · 自我照顧", "Relationships · Career · Stress · Self-care")), 10);
        LinearLayout secondRow = art.row(root);
        art.equal(secondRow, preview("mood", "❧", copy("心情签到", "心情簽到", "Mood Check-in"),
            copy("让情绪被看见", "讓情緒被看見", "Make room for your feelings"),
            copy("不必解释，也可以被记录", "不必解釋，也可以被紀錄", "You can record it without explaining it")), 10);
        art.equal(secondRow, preview("journal", "✎", copy("引导式书写", "引導式書寫", "Guided writing"),
            copy("写给自己的话", "寫給自己的話", "Words for yourself"),
            copy("把绕在心里的事，慢慢理顺", "把縈繞心裡的事，慢慢理清", "Gently untangle what is on your mind")), 10);
        quizGate(root);

        // Only this heading gets the trailing "Write a page" link, and it opens the general
        // journal.
        sectionTitle(root, "✎", copy("给心事，一种写法", "給心事，一種寫法", "Find a way to write what is on your mind"),
            copy("免费", "免費", "Free"), () -> app.openTool("journal"), 28, 8);
        // Each writing row opens "journal:" followed by its key, for example "journal:unwind".
        writing(root, "unwind", "☽", copy("把心事放下来", "把心事放下來", "Set your thoughts down"),
            copy("不用组织语言，先让声音被看见。", "不用想好怎麼說，先把心裡的話寫下來。", "No need to find the right words. Let your thoughts take shape first."));
        writing(root, "gratitude", "✧", copy("留住一点微光", "留住一點微光", "Keep a little light"),
            copy("记下让你稍微舒服的一刻。", "記下讓你稍微舒服的一刻。", "Note a moment that brought a little ease."));
        writing(root, "decision", "↗", copy("理清一个选择", "理清一個選擇", "Make a choice clearer"),
            copy("把事实、期待与担心分开。", "把事實、期待與擔心分開。", "Separate the facts, hopes and worries."));
        writing(root, "kindness", "♡", copy("给自己一封短信", "給自己一封短箋", "A short letter to yourself"),
            copy("用对待朋友的语气，照顾自己。", "用對待朋友的語氣，照顧自己。", "Care for yourself as you would a friend."));

        // A full-width row with icon, two text lines and an arrow that leads to the saved
        // experiences.
        LinearLayout historyAction = new LinearLayout(app);
        historyAction.setGravity(Gravity.CENTER_VERTICAL);
        historyAction.setMinimumHeight(app.dp(48));
        historyAction.setPadding(app.dp(15), app.dp(15), app.dp(15), app.dp(15));
        // Passing the method reference means the row opens the saved experiences each time it is
        // tapped.
        panel(historyAction, 24, app::openExperiences);
        TextView actionIcon = app.label("▤", 20, NativeLibraryArt.GOLD, false);
        actionIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        historyAction.addView(actionIcon, new LinearLayout.LayoutParams(app.dp(34), -2));
        LinearLayout actionText = app.column();
        actionText.addView(app.label(copy("把每一点收获，留给之后的自己。", "把每一點收穫，留給之後的自己。", "Keep each small insight for your future self."), 14, NativeLibraryArt.IVORY, true));
        art.add(actionText, art.note(copy("去我的空间，回看保存的体验与心情。", "去我的空間，回看儲存的體驗與心情。", "Visit your space to revisit saved experiences and mood notes."), 11), 6, 0);
        historyAction.addView(actionText, new LinearLayout.LayoutParams(0, -2, 1f));
        historyAction.addView(app.label("→", 17, NativeLibraryArt.GOLD, false));
        art.add(root, historyAction, 20, 0);
        art.add(root, art.note(copy("问卷为原创自我反思练习。", "問卷為原創自我反思練習。", "Questionnaires are original self-reflection exercises."), 11), 20, 0);
    }

    /**
     * Builds a heading row with icon, title and a badge, plus an optional trailing link shown only
     * when createMore is not null.
     */
    private void sectionTitle(LinearLayout root, String icon, String title, String badge,
            Runnable createMore, int top, int bottom) {
        LinearLayout heading = new LinearLayout(app);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView iconView = app.label(icon, 17, NativeLibraryArt.GOLD, false);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(iconView, new LinearLayout.LayoutParams(-2, -2));
        TextView text = art.title(title, 18);
        text.setPadding(app.dp(8), 0, app.dp(8), 0);
        heading.addView(text, new LinearLayout.LayoutParams(-2, -2));
        // Uses the free-tag styling but replaces its text with the badge argument, so it can read
        // "Free experiences" or "Free".
        TextView freeBadge = NativeFreeTag.create(app);
        freeBadge.setText(badge);
        freeBadge.setTextSize(11f);
        freeBadge.setPadding(app.dp(7), app.dp(2), app.dp(7), app.dp(2));
        heading.addView(freeBadge, new LinearLayout.LayoutParams(-2, -2));
        // A weighted spacer pushes the optional link to the end of the row.
        heading.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1f));
        // The link is at least 44dp tall so it stays easy to tap despite its small text.
        if (createMore != null) {
            TextView more = art.note(copy("写下一页", "寫下一頁", "Write a page") + "  ›", 11);
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setMinHeight(app.dp(44));
            more.setOnClickListener(ignored -> createMore.run());
            heading.addView(more, new LinearLayout.LayoutParams(-2, -2));
        }
        art.add(root, heading, top, bottom);
    }

    /**
     * Builds one hub preview card that opens the given tool id, with a free tag, caption, title,
     * body and a Begin label.
     */
    private View preview(String id, String glyph, String caption, String title, String body) {
        LinearLayout card = app.column();
        card.setMinimumHeight(app.dp(132));
        card.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        panel(card, 24, () -> app.openTool(id));
        LinearLayout top = new LinearLayout(app);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = app.label(glyph, 22, NativeLibraryArt.GOLD, false);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(icon, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(NativeFreeTag.create(app));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));
        art.add(card, app.label(caption, 11, NativeLibraryArt.GOLD, false), 8, 0);
        art.add(card, art.title(title, 16), 4, 0);
        TextView note = art.note(body, 13);
        note.setLineSpacing(app.dp(3), 1f);
        art.add(card, note, 4, 0);
        // The weighted spacer takes any spare height, so Begin sits at the bottom when the card is
        // taller than its text, for example at the 132dp minimum.
        card.addView(new View(app), new LinearLayout.LayoutParams(1, 0, 1f));
        art.add(card, app.label(copy("开始体验", "開始體驗", "Begin") + "  ↗", 12, NativeLibraryArt.GOLD, true), 8, 0);
        // Screen readers hear caption, title, free marker and body as one label.
        card.setContentDescription(caption + " · " + title + NativeFreeTag.spoken(app) + " · " + body);
        return card;
    }

    /**
     * Builds the quiz card that opens "quizzes": a row of decorative sticker glyphs, a free-tagged
     * heading, a title, a body and a duration line.
     */
    private void quizGate(LinearLayout root) {
        NativePresentation presentation = app.presentation();
        // The title and body come from presentation.copy under the tools.quizTitle and
        // tools.quizBody keys, with the localized built-in text passed as the second argument.
        String title = presentation.copy("tools.quizTitle", copy("六个小问题 探索你自己", "六個小問題 探索你自己", "Six small questions to explore yourself"));
        String note = presentation.copy("tools.quizBody", copy("关系、压力、职涯、自我照顾，选一组慢慢回答。", "關係、壓力、職涯、自我照顧，選一組慢慢回答。", "Relationships, stress, work and self-care. Choose one set and take your time."));
        LinearLayout card = app.column();
        card.setPadding(app.dp(18), app.dp(18), app.dp(18), app.dp(18));
        panel(card, 18, () -> app.openTool("quizzes"));
        LinearLayout stickers = new LinearLayout(app);
        stickers.setGravity(Gravity.CENTER_VERTICAL);
        // The stickers and arrow are decorative, so the row and all its children are hidden from
        // accessibility; the card's own description speaks instead.
        stickers.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        NativeTheme theme = app.theme();
        for (String glyph : new String[] {"◎", "☾", "◇", "✧"}) {
            TextView sticker = app.label(glyph, 17, NativeLibraryArt.GOLD, false);
            sticker.setGravity(Gravity.CENTER);
            GradientDrawable stickerFill = new GradientDrawable();
            stickerFill.setShape(GradientDrawable.OVAL);
            stickerFill.setColor(NativeTheme.alpha(theme.background, .50));
            // Math.max keeps the stroke at least 1px even if dp(1) rounds down to zero.
            stickerFill.setStroke(Math.max(1, app.dp(1)), NativeTheme.alpha(theme.accent, .20));
            sticker.setBackground(stickerFill);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.dp(44), app.dp(44));
            params.setMarginEnd(app.dp(8));
            stickers.addView(sticker, params);
        }
        stickers.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1f));
        stickers.addView(app.label("↗", 18, NativeLibraryArt.GOLD, false));
        card.addView(stickers, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout heading = new LinearLayout(app);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(art.note(copy("发现自己的小地图", "發現自己的小地圖", "A small map of yourself"), 12), new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams freeParams = new LinearLayout.LayoutParams(-2, -2);
        freeParams.setMarginStart(app.dp(6));
        heading.addView(NativeFreeTag.create(app), freeParams);
        art.add(card, heading, 14, 0);
        art.add(card, art.title(title, 21), 8, 0);
        TextView body = art.note(note, 13);
        body.setLineSpacing(app.dp(5), 1f);
        art.add(card, body, 8, 0);
        art.add(card, app.label(copy("每组6题 · 约2分钟", "每組6題 · 約2分鐘", "6 questions per set · About 2 minutes"), 12, NativeLibraryArt.GOLD, false), 10, 0);
        card.setContentDescription(copy("发现自己的小地图", "發現自己的小地圖", "A small map of yourself") + NativeFreeTag.spoken(app) + " · " + title + " · " + note);
        art.add(root, card, 32, 0);
    }

    /**
     * Builds one journal prompt row that opens "journal:" plus the key, with a tinted rounded icon
     * box, a title, a body and a chevron.
     */
    private void writing(LinearLayout root, String key, String emoji, String title, String body) {
        LinearLayout item = new LinearLayout(app);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(app.dp(48));
        item.setPadding(app.dp(13), app.dp(12), app.dp(13), app.dp(12));
        panel(item, 24, () -> app.openTool("journal:" + key));
        NativeTheme theme = app.theme();
        // Text presentation selector keeps the glyph from rendering as a color emoji.
        TextView icon = app.label(emoji + "\ufe0e", 22, NativeLibraryArt.GOLD, false);
        icon.setGravity(Gravity.CENTER);
        // A faint accent fill and stroke on the icon tile, at 7% and 18% alpha of theme.accent.
        GradientDrawable iconFill = new GradientDrawable();
        iconFill.setColor(NativeTheme.alpha(theme.accent, .07));
        iconFill.setStroke(Math.max(1, app.dp(1)), NativeTheme.alpha(theme.accent, .18));
        iconFill.setCornerRadius(app.dp(11));
        icon.setBackground(iconFill);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LinearLayout.LayoutParams(app.dp(36), app.dp(39)));
        LinearLayout text = app.column();
        text.setPadding(app.dp(12), 0, app.dp(8), 0);
        text.addView(app.label(title, 15, NativeLibraryArt.IVORY, true));
        TextView bodyText = art.note(body, 12);
        bodyText.setLineSpacing(app.dp(3), 1f);
        art.add(text, bodyText, 6, 0);
        item.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        item.addView(app.label("›", 15, NativeLibraryArt.GOLD, false));
        art.add(root, item, 9, 0);
    }

    /**
     * Gives a view the shared themed panel look with a tap ripple and makes it focusable and
     * clickable. This replaces any background the view had before.
     */
    private void panel(View view, int radius, Runnable action) {
        NativeTheme theme = app.theme();
        // The third drawable is the ripple mask: an opaque shape with the same radius keeps the
        // ripple inside the rounded corners.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(theme.ripple()),
            art.shape(theme.tone(0xBB211825), theme.tone(0xD019131F), NativeLibraryArt.EDGE, radius),
            art.shape(-1, -1, 0, radius)));
        // Focusable and clickable together let keyboard and accessibility users trigger the same
        // action as a tap.
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * Argument order is simplified Chinese, traditional Chinese, English, and app.t picks the one
     * to show.
     */
    private String copy(String cn, String tw, String en) { return app.t(cn, tw, en); }
}
