/*
 * Builds the method-library and Inside Me screens from localized JSON copy, with built-in text
 * used where that copy is absent. replaceMethod redraws one container as either a collection
 * overview or a single book page, and it pairs each JSON book with the BOOKS entry at the same
 * index. Network pages go through load: it first shows a loading line, then either renders the
 * response or shows a retry view. Static helpers map advisor and project JSON to local image
 * paths. The translation helpers try the current language first and zh-CN second.
 */
package vip.wuven.nativeapp;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLibrary {
    /**
     * Built-in books, indexed by the same positions as the shelf's JSON book list, so
     * replaceMethod reads BOOKS[i] whenever it shows book i.
     */
    private static final Book[] BOOKS;
    private final NativeActivity a;
    private final NativeLibraryArt art;

    // An index of -1 shows the collection overview; any other index shows that book.
    private void replaceMethod(LinearLayout content, int direction, JSONObject shelf, List<JSONObject> books) {
        // Clearing first lets the overview and a book page replace each other in the same
        // container instead of stacking.
        content.removeAllViews();
        if (direction == -1) {
            JSONObject collection = shelf.optJSONObject("collection");
            a.heading(content, word(collection, "name"), word(collection, "subtitle"));
            a.text(content, word(collection, "introduction"));
            // Each card re-enters this method with its book's position from indexOf, which clears
            // the overview and draws that book. A card for the second book passes 1.
            for (JSONObject book : books) a.card(content, word(book, "name"), word(book, "moment"), () -> replaceMethod(content, books.indexOf(book), shelf, books));
            a.text(content, word(collection, "includes"));
            a.text(content, word(collection, "use"));
            a.text(content, word(collection, "boundary"));
            return;
        }
        Book builtIn = BOOKS[direction];
        // The JSON book is used only when the index lies inside the shelf list. For example, with
        // two JSON books, index 2 falls back to the built-in title, note and questions alone.
        JSONObject book = direction < books.size() ? books.get(direction) : null;
        String name = book == null ? display(builtIn.title) : word(book, "name");
        art.add(content, a.label(name, 16, NativeLibraryArt.IVORY, true), 1, 7);
        art.add(content, art.note(book == null ? display(builtIn.note) : word(book, "moment"), 14), 0, 10);
        // The start action opens the companion with the book's "start" text, and the label falls
        // back to fixed wording when the shelf has no "explore" entry.
        TextView start = art.lineAction(or(word(shelf, "explore"), t("先从心境探寻聊起", "先從心境探尋聊起", "Start with a reflection")) + "  →", 14, NativeLibraryArt.IVORY, () -> a.companion("xiwu", word(book, "start")));
        start.setPadding(a.dp(13), 0, a.dp(13), 0);
        start.setMinimumHeight(a.dp(44));
        NativeTheme theme = a.theme();
        // The primary colour goes through NativeTheme.alpha with 0.96 on light themes and 0.66
        // otherwise. The accent is passed with 1 or 0.6 in the same way, and both sit on a shape
        // with the value 9.
        int fill = NativeTheme.alpha(theme.primary, theme.light ? 0.96 : 0.66);
        start.setTextColor(theme.onPrimary);
        start.setBackground(a.touchable(art.shape(fill, fill, NativeTheme.alpha(theme.accent, theme.light ? 1 : 0.6), 9), 9));
        art.add(content, start, 0, 9);
        art.add(content, art.note(t("这里会带你进入心境探寻，开启一段普通对话，不包含这套方法的完整内容。", "這裡會帶你進入心境探尋，開啟一段普通對話，不包含這套方法的完整內容。", "Open a conversation for personal reflection. The full method is separate."), 12), 0, 9);
        // The method text sits inside a disclosure, so it stays collapsed under the start action
        // until opened.
        LinearLayout method = art.disclosure(content, t("阅读方法介绍", "閱讀方法介紹", "Read the method introduction") + "  ·  " + name);
        // A built-in book only has its question list, and each question array is rendered through
        // display in order.
        if (book == null) for (String[] question : builtIn.questions) a.text(method, display(question));
        else {
            a.text(method, word(book, "subtitle"));
            a.text(method, word(book, "introduction"));
            a.section(method, word(shelf, "questions"));
            strings(method, NativePlatformCopy.rows(book, "questions"));
            // Each key picks both the heading label from the shelf and the body text from the
            // book, so the two JSON objects must use the same keys.
            String[] sections = {"suitable", "takeaways", "boundary"};
            for (String key : sections) {
                a.section(method, word(shelf, key));
                a.text(method, word(book, key));
            }
        }
    }

    /**
     * When the localized copy has an "insideMe" object, the copy-driven page replaces this
     * fallback entirely. Otherwise fixed trilingual text is shown around the NativeInsideMe entry.
     */
    private void insideMe(LinearLayout content) {
        JSONObject guide = NativePlatformCopy.localized(a, a.locale()).optJSONObject("insideMe");
        if (guide != null) { insideMePublic(content, guide); return; }
        art.hero(content, "/method-library/shelf-insideme-v1.webp", "MIRA / INSIDE ME", t("理解，不一定始于答案。", "理解，不一定始於答案。", "Understanding can begin without an answer."), t("从当下的困惑出发，逐渐看懂这一次的自己。", "從當下的困惑出發，逐漸看懂這一次的自己。", "Start with what puzzles you now and understand yourself in this moment."), 188, false);
        a.text(content, t("从一件事、一种情绪，或一个还没有答案的困惑开始。把已经发生的事、自己的解释和还不确定的地方分开。", "從一件事、一種情緒，或一個還沒有答案的困惑開始。把已經發生的事、自己的解釋和還不確定的地方分開。", "Start with an event, a feeling, or an unanswered question. Separate what happened, how you interpreted it, and what you still don’t know."));
        new NativeInsideMe(a).entry(content);
        art.heading(content, t("练习示例", "練習示例", "Sample exercise"), "");
        a.text(content, t("如果一种解释只说对了一半，具体是哪一半？还有哪个细节没有被解释？", "如果一種解釋只說對了一半，具體是哪一半？還有哪個細節沒有被解釋？", "If an interpretation only partly fits, which part fits? Which detail does it still leave unexplained?"));
        a.action(content, t("开始心境探寻", "開始心境探尋", "Explore your thoughts"), this::openReflection);
    }

    /**
     * The short tagline, summary and entry stay visible, and the whole long introduction goes into
     * one disclosure. Section headings come from the "sections" labels object, and each body comes
     * from the key of the same name.
     */
    private void insideMePublic(LinearLayout content, JSONObject copy) {
        readingNavigation(content, false);
        art.hero(content, "/method-library/shelf-insideme-v1.webp", "MIRA / THE METHOD LIBRARY", copy.optString("tagline"), copy.optString("subtitle"), 192, false);
        a.text(content, copy.optString("summary"));
        new NativeInsideMe(a).entry(content);
        JSONObject labels = copy.optJSONObject("sections");
        LinearLayout details = art.disclosure(content, t("阅读完整介绍", "閱讀完整介紹", "Read the full introduction"));
        a.heading(details, copy.optString("headline"), copy.optString("positioning"));
        strings(details, NativePlatformCopy.rows(copy, "hero"));
        a.section(details, word(labels, "situations"));
        strings(details, NativePlatformCopy.rows(copy, "situations"));
        a.section(details, word(labels, "values"));
        for (JSONObject item : copyObjects(copy, "values")) {
            LinearLayout block = a.panel(details);
            a.heading(block, word(item, "title"), "");
            strings(block, NativePlatformCopy.rows(item, "body"));
        }
        JSONObject demonstration = copy.optJSONObject("demonstration");
        a.section(details, word(labels, "demonstration"));
        a.text(details, word(demonstration, "note"));
        for (JSONObject turn : copyObjects(demonstration, "turns")) {
            LinearLayout block = a.panel(details);
            // Only a speaker of exactly "user" gets the visitor label. Every other speaker value
            // is labelled Inside Me.
            block.addView(a.label("user".equals(word(turn, "speaker")) ? t("来访者", "來訪者", "Visitor") : "Inside Me", 13, NativeLibraryArt.GOLD, true));
            a.text(block, word(turn, "text"));
        }
        a.text(details, word(demonstration, "takeaway"));
        for (String key : new String[]{"difference","suitable","unsuitable"}) { a.section(details, word(labels, key)); strings(details, NativePlatformCopy.rows(copy, key)); }
        a.section(details, word(labels, "faq"));
        // Each FAQ question becomes its own nested disclosure, with its answer inside it.
        for (JSONObject item : copyObjects(copy, "faq")) a.text(art.disclosure(details, word(item, "question")), word(item, "answer"));
        a.section(details, word(labels, "brand"));
        strings(details, NativePlatformCopy.rows(copy, "brandMessage"));
        a.text(details, word(copy, "creator"));
        art.promo(content, "◇", methodsTitle(), "Love on the Rocks", this::openMethods);
        art.link(content, t("开始心境探寻", "開始心境探尋", "Explore your thoughts"), () -> a.openWuwu(null));
    }

    /**
     * Adds one text view per array entry through optString, so an empty array adds nothing.
     */
    private void strings(LinearLayout content, JSONArray rows) { for (int i = 0; i < rows.length(); i++) a.text(content, rows.optString(i)); }
    /**
     * Entries that are not JSON objects are skipped, so a mixed array yields only its object rows,
     * in order.
     */
    private List<JSONObject> copyObjects(JSONObject root, String key) { JSONArray rows = NativePlatformCopy.rows(root, key); List<JSONObject> result = new ArrayList<>(); for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null) result.add(row); } return result; }

    /**
     * The container is cleared twice: once to show the loading line, and again on success so the
     * loading line disappears before render draws.
     */
    private void load(LinearLayout content, String path, BiConsumer<LinearLayout, JSONObject> render) {
        content.removeAllViews();
        loading(content);
        get(path, data -> { content.removeAllViews(); render.accept(content, data); }, error -> failure(content, () -> load(content, path, render)));
    }

    private void get(String path, Consumer<JSONObject> success, Consumer<String> failure) {
        // A response without _httpStatus counts as 200. Any status outside 200–299 becomes a
        // failure string, so 404 reports "http-404". Transport errors from a.get go to the same
        // failure consumer unchanged.
        a.get(path, data -> { int status = data.optInt("_httpStatus", 200); if (status >= 200 && status < 300) success.accept(data); else failure.accept("http-" + status); }, failure);
    }

    private void failure(LinearLayout content, Runnable retry) { content.removeAllViews(); a.text(content, t("暂时无法读取，请重试。", "暫時無法讀取，請重試。", "Couldn’t load this. Please try again.")); a.action(content, t("重试", "重試", "Retry"), retry); }

    private LinearLayout section(LinearLayout parent) { return section(parent, parent.getChildCount()); }
    /**
     * Inserts a full-width vertical child at the given position. The one-argument form passes the
     * current child count, which appends it at the end.
     */
    private LinearLayout section(LinearLayout parent, int index) { LinearLayout result = new LinearLayout(a); result.setOrientation(LinearLayout.VERTICAL); parent.addView(result, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return result; }
    private void loading(LinearLayout content) { a.text(content, t("正在读取…", "正在讀取…", "Loading…")); }
    private void empty(LinearLayout content) { a.text(content, t("没有找到相关内容。", "沒有找到相關內容。", "No matching results.")); }
    /**
     * The value must not be null, and an empty string adds nothing.
     */
    private void textIfPresent(LinearLayout content, String value) { if (!value.isEmpty()) a.text(content, value); }
    private String readingTitle() { return t("AI 深度解读", "AI 深度解讀", "In-depth readings"); }
    private String methodsTitle() { return t("方法书房", "方法書房", "Method Library"); }
    private String understandingTitle() { return t("理解空间", "理解空間", "A Space to Understand"); }
    private String dailyTitle() { return t("今日讯息", "今日訊息", "Daily Message"); }
    private String reflectionTitle() { return t("心境探寻", "心境探尋", "Explore Your Thoughts"); }
    private String decisionTitle() { return t("是非选择", "是非選擇", "Weigh a Choice"); }
    private String threadsTitle() { return t("我的脉络", "我的脈絡", "My Threads"); }
    /**
     * Reads the entry for the current language and passes it to or with the zh-CN entry as the
     * second choice.
     */
    private String localized(JSONObject object) { return or(word(object, language()), word(object, "zh-CN")); }
    /**
     * A null object gives null. A missing language entry falls back to the zh-CN object, which may
     * itself be null.
     */
    private JSONObject languageObject(JSONObject object) { if (object == null) return null; JSONObject localized = object.optJSONObject(language()); return localized != null ? localized : object.optJSONObject("zh-CN"); }

    /**
     * An empty input type accepts every book, and a book without a "fields" array accepts none.
     * Otherwise only an exact string match counts, so fields ["a","b"] accept "b" but not "B".
     */
    private static boolean supportsInput(JSONObject book, String inputType) { if (inputType.isEmpty()) return true; JSONArray fields = book.optJSONArray("fields"); if (fields == null) return false; for (int i = 0; i < fields.length(); i++) if (inputType.equals(fields.optString(i))) return true; return false; }
    private static String portraitFor(JSONObject advisor) {
        String identity = advisorIdentity(advisor);
        // A local backend image wins unless it is the generic editorial portrait.
        String live = word(advisor, "image");
        // When the advisor's image equals this editorial path, for example
        // "/portraits/mira-editorial-v2.webp" for identity mira, the switch below replaces it. An
        // unknown identity then gets an empty string.
        String approved = "/portraits/" + identity + "-editorial-v2.webp";
        if (localArtwork(live) && !live.equals(approved)) return live;
        switch (identity) {
            case "mira":
                return "/portraits/mira-studio-main-v3.webp";
            case "juno":
                return "/portraits/juno-studio-main-v2.jpg";
            case "sol":
                return "/portraits/sol-studio-main-v1.jpg";
            default:
                return "";
        }
    }

    /**
     * Two id strings and one fixed id map to known identities. Every other advisor falls back to
     * its lowercased name, using Locale.ROOT so the result does not change with the device locale.
     */
    private static String advisorIdentity(JSONObject advisor) {
        String identifier = word(advisor, "id");
        switch (identifier) {
            case "wuven-mira":
                return "mira";
            case "wuven-sol":
                return "sol";
            case "7bf5bfb1-ebe8-4e7f-8d3b-8a7eac60a79c":
                return "juno";
            default:
                return word(advisor, "name").toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Because && binds tighter than ||, this accepts either a path starting with one slash but not
     * two, or the fixed absolute prefix. "//" is excluded because it would be a protocol-relative
     * URL.
     */
    private static boolean localArtwork(String value) { return value.startsWith("/") && !value.startsWith("//") || value.startsWith("https://app.example/"); }

    /**
     * An explicit local cover wins. Otherwise the lowercased title is checked against each
     * identity's patterns in order, and the first match wins. matches needs the whole string to
     * match, hence the .* wrappers. Lowercasing makes the English words case-insensitive: a sol
     * title "Pet Communication" becomes "pet communication" and matches the pet pattern. Order
     * decides overlaps; for juno, a title with both "personal" and "relationship" gets the
     * relationship cover. No match gives the generic category image.
     */
    private static String projectCover(JSONObject advisor, JSONObject project) {
        String explicit = word(project, "coverImage");
        if (localArtwork(explicit)) return explicit;
        String title = word(project, "title").toLowerCase(Locale.ROOT);
        String identity = advisorIdentity(advisor);
        switch (identity) {
            case "mira":
                if (title.matches(".*(?:灵魂深潜|靈魂深潛|soul\\s*dive).*")) return "/advisor-covers/soul-dive-v2.webp";
                break;
            case "juno":
                if (title.matches(".*(?:关系|關係|合盘|合盤|relationship|synastry).*")) return "/project-covers/maya-relationship-v3.webp";
                if (title.matches(".*(?:个人|個人|personal).*")) return "/project-covers/maya-personal-v3.webp";
                if (title.matches(".*(?:水晶|crystal).*")) return "/project-covers/crystal-cards-v3.webp";
                if (title.matches(".*(?:月相|moon).*")) return "/project-covers/moon-cards-v3.webp";
                break;
            case "sol":
                if (title.matches(".*(?:周易|六爻|i\\s*ching).*")) return "/journal/journal-coins-v1.webp";
                if (title.matches(".*(?:问事|問事|single.matter).*")) return "/portal/eastern-luxe.webp";
                if (title.matches(".*(?:宠物沟通|寵物溝通|pet.*communication).*")) return "/project-covers/pet-connection-v3.webp";
                if (title.matches(".*(?:亡灵引导|亡靈引導|guid.*departed).*")) return "/project-covers/light-path-v3.webp";
                if (title.matches(".*(?:亡灵沟通|亡靈溝通|communication.*departed).*")) return "/project-covers/memorial-light-v3.webp";
                if (title.matches(".*(?:收惊|收驚|shou\\s*jing).*")) return "/project-covers/calming-v3.webp";
                break;
        }
        return "/advisor-categories/all.webp";
    }
    /**
     * Falls back to the reading's id when no localized name is available.
     */
    private String readingName(JSONObject reading) { return or(localized(reading.optJSONObject("name")), word(reading, "id")); }
    /**
     * Prefers translations[language][key] and otherwise reads the key on the object itself.
     */
    private String translated(JSONObject value, String key) { JSONObject translations = value.optJSONObject("translations"); return or(word(translations != null ? translations.optJSONObject(language()) : null, key), word(value, key)); }
    /**
     * Uses the localized specialties only when that array is non-empty. Each entry is trimmed and
     * blanks are dropped, so ["a ", "", "b"] becomes "a · b".
     */
    private String specialties(JSONObject advisor) { JSONObject localized = advisor.optJSONObject("translations") != null ? advisor.optJSONObject("translations").optJSONObject(language()) : null; JSONArray source = localized != null ? localized.optJSONArray("specialties") : null; if (source == null || source.length() == 0) source = advisor.optJSONArray("specialties"); List<String> result = new ArrayList<>(); if (source != null) for (int index = 0; index < source.length(); index++) { String value = source.optString(index).trim(); if (!value.isEmpty()) result.add(value); } return String.join(" · ", result); }

    /**
     * Built-in book text, kept as string arrays that display turns into one shown string.
     * Questions holds one such array per question.
     */
    private static final class Book {
        final String[] title;
        final String[] note;
        final String[][] questions;

        Book(String[] title, String[] note, String[][] questions) { this.title = title; this.note = note; this.questions = questions; }
    }
}
