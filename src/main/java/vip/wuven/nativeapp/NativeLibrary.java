/*
 * Builds the library pages: the explore page, the knowledge base, saved experts and the reading
 * catalog, each as a page builder handed to a.detail or filled directly into a LinearLayout. Every
 * builder shares one NativeLibraryArt helper, and remote lists are fetched from the READINGS and
 * CATALOG paths through load or get. The knowledge base merges articles from the localized bundle
 * with the remote catalog and redraws one list whenever the query or category changes. Saved
 * experts are kept per account email in a private SharedPreferences file.
 *
 * Builds the reading and advisor screens from JSON fetched at API paths, as nested LinearLayouts.
 * reading() loads the project catalogue, fills gaps from the bundled public copy, finds one
 * project and its host, and renders it through readingContent, which every detail entry point
 * shares. readingGrid keeps host, search and mode filters in one-element arrays that a single
 * render runnable reads to rebuild a three-column grid. expertGrid stores the advisor data,
 * fetches the site presentation into siteConfig, and then builds ExpertShelf. copy() reads page
 * text from siteConfig and falls back to a given string.
 *
 * Builds the native expert-library screens: it filters projects by kind, channel, price band and
 * duration band, lays out consultation and expert tiles, and renders one expert's profile page
 * with grouped services. openAdvisor checks an id, loads /api/catalog into a detail screen, and
 * keeps that catalog in advisorCatalog. Its settings, together with the siteConfig features,
 * decide in bookingsOpen whether booking is allowed. That decision drives the action line on every
 * tile. Prices are minor units shown through NativeCoins: the lowest offered value is displayed,
 * with a "+" marker when the offered values differ.
 *
 * Builds the detail page for one advisor's project and the controls on it. Opening a project first
 * loads the site presentation config, caching it in siteConfig, then renders a header, summary,
 * pricing, a scope note, a booking button, a chat button and a favorite toggle. Favorites are kept
 * as a string set per user id, stored under "guest" when the id is empty. Every toggle fetches
 * /api/me again and does nothing if the user id differs from the one the control was built with.
 * Static helpers pull advisor and consultation lists out of a catalog object. Knowledge articles
 * are looked up in the bundled localized copy before /api/catalog is fetched.
 *
 * Builds the library screens of the native app: the saved-threads list with its detail pages, the
 * "find your way" landing page with its entry cards, the daily message, and the method library
 * with its book selector and FAQ. Remote data comes through get calls to "/api/me" and
 * "/api/experiences". Before records are drawn, the account is fetched again so nothing loaded for
 * one user is shown after the sign-in has changed. Every user-facing string is given in three
 * language variants to t, and layout pieces come from art and the activity a.
 *
 * Builds the method-library and Inside Me screens from localized JSON copy, with built-in text
 * used where that copy is absent. replaceMethod redraws one container as either a collection
 * overview or a single book page, and it pairs each JSON book with the BOOKS entry at the same
 * index. Network pages go through load: it first shows a loading line, then either renders the
 * response or shows a retry view. Static helpers map advisor and project JSON to local image
 * paths. The translation helpers try the current language first and zh-CN second.
 *
 * Builds a localized storefront of advisors and their projects from JSON config, with search
 * matching, topic categories and filter pickers. Static helpers read JSON rows defensively, keep
 * only active ones and order them by sortOrder. ExpertShelf orders consultants so featured ones
 * come first and drops projects whose advisor is not listed. Its build() creates the views once
 * and then calls render(), which re-reads the filter fields on every change. The /api/me lookup
 * then sets the owner and may load today's insight dimensions, and each reply re-renders the
 * panel.
 *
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
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeLibrary {
    /**
     * Path passed to load when the reading catalog is filled; its result goes through
     * readingCatalogueWithPublicCopy before readingGrid.
     */
    private static final String READINGS = "/api/wuwu-projects";

    /**
     * Path read for the knowledge-base article merge and for both expert grids.
     */
    private static final String CATALOG = "/api/catalog";

    /**
     * Name of the preferences file holding one string set of saved ids per email.
     */
    private static final String FAVORITES = "wuven.advisor.favorites";

    private static final String READING_DESK = "/reading-covers/wuwu-atelier.webp";

    private static final String METHOD_SHELF = "/method-library/shelf-lotr-v1.webp";
    /**
     * Some keywords belong to two focuses: 相处 and 关系 appear under both love and social, so one
     * text can match either focus.
     *
     * Maps a dimension name to the regex source that focusProjects uses when the storefront has no
     * curated list for that dimension.
     */
    private static final Map<String,String> FOCUS = new HashMap<>();

    // Keywords per focus, separated by '|', in simplified, traditional and English forms.
    static {
        FOCUS.put("love","关系|關係|相处|相處|感情|爱情|愛情|亲密|親密|合盘|合盤|relationship|love|intimacy|couple");
        FOCUS.put("wealth","财富|財富|财务|財務|金钱|金錢|资源|資源|wealth|money|financial|resources");
        FOCUS.put("career","工作|事业|事業|职场|職場|职业|職業|选择|選擇|career|work|decision|choice");
        FOCUS.put("learning","学习|學習|成长|成長|自我|个人|個人|认识自己|認識自己|learning|growth|personal|self|inside me");
        FOCUS.put("social","人际|人際|沟通|溝通|相处|相處|关系|關係|social|communication|interaction|relationship");
    }

    /**
     * Each book has a title, a one-line note and five questions, each in simplified, traditional and English.
     *
     * Holds one book's text as string arrays. The title is shown through display, and the
     * questions form a two-level array.
     *
     * Built-in book text, kept as string arrays that display turns into one shown string.
     * Questions holds one such array per question.
     */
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
    /**
     * The position of each book sets its cover file and letter label in methodLibrary, so index 0
     * becomes "book-a.webp" and "A — …", and reordering the array changes both.
     *
     * Built-in books, indexed by the same positions as the shelf's JSON book list, so
     * replaceMethod reads BOOKS[i] whenever it shows book i.
     */
    private static final Book[] BOOKS = new Book[] {
        new Book(new String[] {"关系未明","關係未明","Undefined"},new String[] {"我们很靠近，却不知道彼此算什么。","我們很靠近，卻不知道彼此算什麼。","We are close. But what does that mean?"},new String[][] {
            new String[] {"互动是否具有持续性与双向性？","互動是否具有持續性與雙向性？","Is the interaction consistent and reciprocal?"},
            new String[] {"哪些是已经发生的行为，哪些是自己的解读？","哪些是已經發生的行為，哪些是自己的解讀？","What has happened, and what are my interpretations?"},
            new String[] {"关系是否出现具体变化？","關係是否出現具體變化？","Has anything actually changed?"},
            new String[] {"对方表达过哪些界线，哪些意图仍然未知？","對方表達過哪些界線，哪些意圖仍然未知？","Which boundaries have been expressed, and which intentions remain unclear?"},
            new String[] {"我自己希望如何参与这段关系？","我自己希望如何參與這段關係？","How do I want to participate in this relationship?"}}),
        new Book(new String[] {"关系卡住","關係卡住","At an Impasse"},new String[] {"同样的问题，为什么总是重演？","同樣的問題，為什麼總是重演？","Why do we return to the same problem?"},new String[][] {
            new String[] {"一次具体的冲突，是如何一步步展开的？","一次具體的衝突，是如何一步步展開的？","What happened step by step in one particular conflict?"},
            new String[] {"我们是否反复进入相似的互动循环？","我們是否反覆進入相似的互動循環？","Do we return to the same pattern?"},
            new String[] {"双方的需求与期待有哪些落差？","雙方的需求與期待有哪些落差？","Where do our needs or expectations differ?"},
            new String[] {"哪些可以协商，哪些行为需要由当事人负责？","哪些可以協商，哪些行為需要由當事人負責？","What can be negotiated, and what is each person responsible for?"},
            new String[] {"真正的改变，需要哪些可观察的条件？","真正的改變，需要哪些可觀察的條件？","What observable changes would make a difference?"}}),
        new Book(new String[] {"关系转折","關係轉折","In Transition"},new String[] {"关系已经变了。","關係已經變了。","The relationship has changed."},new String[][] {
            new String[] {"关系从什么时候开始不同？","關係從什麼時候開始不同？","When did the relationship begin to feel different?"},
            new String[] {"哪些改变是真实的，哪些原因仍然未知？","哪些改變是真實的，哪些原因仍然未知？","Which changes are concrete, and which reasons are still unknown?"},
            new String[] {"我失去或留恋的，究竟是什么？","我失去或留戀的，究竟是什麼？","What exactly have I lost, or what am I holding on to?"},
            new String[] {"有哪些尚未完成的情绪与对话？","有哪些尚未完成的情緒與對話？","Which feelings or conversations are unfinished?"},
            new String[] {"现在，我想与这段关系保持什么位置？","現在，我想與這段關係保持什麼位置？","What place do I want this relationship to have now?"}}),
    };


    private final NativeActivity a;
    private final NativeActivity activity;
    private final NativeLibraryArt art;
    /**
     * Holds the presentation "config" object. It stays null until the site-presentation request
     * succeeds, and until then copy() always returns its fallback.
     *
     * Read by bookingsOpen and advisorPage through its "features" object. When it or that object
     * is null, booking and tools count as enabled and maintenance as off.
     *
     * Stays null until a /api/site-presentation response carries a "config" object, so each
     * opening fetches again until one does.
     *
     * Read by ExpertShelf for its advisorStorefront block; it may be null, and the constructor
     * then passes null to Storefront.from and skips featured ordering.
     */
    private JSONObject siteConfig;
    /**
     * Holds the advisor data most recently passed to expertGrid.
     *
     * Replaced each time the catalog load in openAdvisor delivers a value. Only its "settings"
     * object is read, in bookingsOpen. While it is null, booking is treated as allowed by the
     * catalog.
     *
     * When non-null, the "Meet" link builds the advisor page from this catalog's projects;
     * otherwise it opens the advisor by id.
     */
    private JSONObject advisorCatalog;

    /**
     * One NativeLibraryArt is made per library and passed on to the tools and atlas helpers, so
     * all pages share it.
     */
    NativeLibrary(NativeActivity a) { this.a = a; this.activity = a; this.art=new NativeLibraryArt(a); }

    /**
     * Sections are added to the same page in this call order: reading entry, toolkit promo, tools
     * and hub, understanding heading and cards, the two shelf tiles side by side, then the search
     * link.
     */
    void explore(LinearLayout page) {
        readingEntry(page);
        art.promo(page,"▦",t("我的工具箱","我的工具箱","My toolkit"),"",()->a.openToolkit("plan"));
        // A new NativeLibraryTools is made on each call and given this library, so it can call
        // back into the open methods here.
        NativeLibraryTools tools=new NativeLibraryTools(a,art,this);
        tools.render(page);
        tools.hub(page);
        art.heading(page,understandingTitle(),"");
        understandingCards(page);
        LinearLayout covers=art.row(page);
        art.equal(covers,art.tile(METHOD_SHELF,methodsTitle(),"Love on the Rocks",.58f,15,this::openMethods),8);
        art.equal(covers,art.tile("/method-library/shelf-insideme-v1.webp","Inside Me",t("公开示范","公開示範","Public example"),.58f,15,()->a.detail("Inside Me",this::insideMe)),8);
        art.link(page,t("搜索工具、项目与达人","搜尋工具、項目與達人","Search tools, readings and experts"),this::searchDirectory);
    }


    void searchDirectory() { NativeSearch.open(a,this); }

    void openUnderstanding() { a.detail(understandingTitle(),"library",1,this::understanding); }
    void openDailyMessage() { a.detail(dailyTitle(),"library",1,this::dailyMessage); }
    void openDecision() { new NativeDirection(a).open("decision",""); }
    void openReflection() { new NativeDirection(a).open("explore",""); }
    /**
     * The threads page starts with the summary action and the records card, then fills threads
     * into a fresh section below them.
     */
    void openThreads() { a.detail(threadsTitle(),"library",1,page->{a.action(page,t("留下一份探索摘要","留下一份探索摘要","Write a reflection summary"),()->new NativeDirection(a).open("context","")); a.card(page,t("全部探索记录","全部探索紀錄","All exploration records"),"",a::openExperiences); threads(section(page));}); }
    void openMethods() { a.detail(methodsTitle(),"methods",1,this::methodLibrary); }
    void openInsideMe() { a.detail("Inside Me","methods",1,this::insideMe); }
    // Open the atlas entry for a symbol, or the knowledge base when it is not found.
    void openKnowledgeSymbol(String symbol) { if(!new NativeLibraryAtlas(a,art,this::openArticle,page->readingNavigation(page,false),this::translated).openSymbol(symbol)) openKnowledge(); }

    /**
     * Articles are keyed by id in a LinkedHashMap, so the list keeps bundle order, and a repeated
     * id replaces the earlier entry's value in its first position.
     */
    void openKnowledge() {
        String title=t("知识库","知識庫","Knowledge Base");
        a.detail(title,"library",page->{
            readingNavigation(page,false); art.lead(page,"WUVEN · LIBRARY",title,"");
            JSONObject localized=NativePlatformCopy.localized(a,a.locale());
            Map<String,JSONObject> articles=new LinkedHashMap<>(); for(JSONObject article:rows(localized,"articles")) articles.put(word(article,"id"),article);
            // query and category are one-element arrays so the lambdas below can change them; a
            // plain local would have to be effectively final.
            LinearLayout categories=art.rail(page),list=section(page); String[] query={""},category={""};
            NativeLibraryAtlas atlas=new NativeLibraryAtlas(a,art,this::openArticle,home->readingNavigation(home,false),this::translated);
            // When atlas.render returns true it has drawn the list and the loop is skipped.
            // Otherwise, because && binds before ||, an article is skipped when a category is
            // chosen and differs from its own, or when matches fails. For example, with category
            // "astro" chosen, an article in "tarot" is skipped whatever the query; if nothing
            // passes, empty fills the list.
            Runnable render=()->{ list.removeAllViews(); if(atlas.render(list,query[0],category[0])) return; for(JSONObject article:articles.values()){ String articleCategory=word(article,"category"),articleTitle=translated(article,"title"),excerpt=translated(article,"excerpt"); if(!category[0].isEmpty()&&!category[0].equals(articleCategory)||!matches(query[0],articleTitle,excerpt,word(article,"topic"))) continue; a.card(list,articleTitle,excerpt,()->openArticle(article)); } if(list.getChildCount()==0) empty(list); };
            // The All action clears the category, so the next render filters only by query.
            categories.addView(art.lineAction(t("全部","全部","All"),13,NativeLibraryArt.GOLD,()->{category[0]="";render.run();}));
            for(JSONObject current:rows(localized,"categories")) categories.addView(art.lineAction(word(current,"label"),13,NativeLibraryArt.IVORY,()->{category[0]=word(current,"id");render.run();}));
            // The search bar is placed just above the article list.
            LinearLayout inlineSearch=section(page,page.indexOfChild(list));
            // A holder array is needed because the search callback is created before the Inline
            // exists; the null check covers a callback that fires before assignment.
            NativeSearch.Inline[] inline={null};
            a.search(inlineSearch,t("搜索文章","搜尋文章","Search articles"),value->{query[0]=value;render.run();if(inline[0]!=null)inline[0].query(value);});
            // The list is drawn once from local articles before the tabs and the remote fetch. The
            // catalog merge uses putIfAbsent, so local articles win on the same id, entries with
            // an empty translated title are dropped, and a failed fetch leaves the local list as
            // it is.
            inline[0]=new NativeSearch.Inline(a,this,"library",inlineSearch,page,list); render.run(); atlas.tabs(page,categories,inlineSearch,render);
            get(CATALOG,catalog->{ for(JSONObject article:rows(catalog,"articles")) if(!translated(article,"title").isEmpty()) articles.putIfAbsent(word(article,"id"),article); render.run(); },error->{});
        });
    }

    // Prefer the atlas view of an article; otherwise show its sections and text directly.
    private void openArticle(JSONObject article) {
        // A new atlas is built for each article, with openArticle as its link callback, so
        // articles it links to open through this same method.
        String title=translated(article,"title"); NativeLibraryAtlas atlas=new NativeLibraryAtlas(a,art,this::openArticle,page->readingNavigation(page,false),this::translated);
        // When the atlas can show the article it returns true and nothing else is added; otherwise
        // a plain layout follows.
        a.detail(title,"library",page->{ if(atlas.article(page,article)) return; readingNavigation(page,false); art.lead(page,or(word(article,"topic"),translated(article,"category")),title,translated(article,"excerpt"));
            // Each section adds its heading, then its body, in array order, before the article's
            // own body, exercise and caution texts.
            for(JSONObject section:copyObjects(article,"sections")){ a.section(page,word(section,"heading")); a.text(page,word(section,"body")); }
            a.text(page,or(translated(article,"body"),translated(article,"content"))); a.text(page,word(article,"exercise")); a.text(page,word(article,"caution")); });
    }

    // Saved experts, shown as a refreshable grid.
    void openFavorites() { String title=t("收藏达人","收藏達人","Saved experts"); a.detail(title,"tearoom",page->{readingNavigation(page,false);art.lead(page,"",title,"");LinearLayout grid=section(page);Runnable refresh=()->load(grid,CATALOG,(target,catalog)->expertGrid(target,catalog,true));refresh.run();NativePullRefresh.attach(a,page,refresh);}); }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app reads the file.
     */
    private SharedPreferences favorites() { return a.getSharedPreferences(FAVORITES,0); }

    /**
     * A null or empty email reads the "guest" set; for example favoriteIds(null) and
     * favoriteIds("") return the same ids. The result is a new HashSet, so callers can change it
     * without touching the set that SharedPreferences returned.
     */
    private Set<String> favoriteIds(String email) {
        return new HashSet<>(favorites().getStringSet(email==null||email.isEmpty()?"guest":email,Collections.emptySet()));
    }

    /**
     * Counts the copied set, so a guest and a missing email give the same count.
     */
    int favoriteCount(String email) { return favoriteIds(email).size(); }

    // Card that opens the reading catalog.
    private void readingEntry(LinearLayout page) { art.promo(page,"♧",readingTitle(),t("选一位 AI 伙伴，按项开算、接着追问","選一位 AI 夥伴，按項開算、接著追問","Choose an AI companion, then explore your reading together"),this::readingCatalog); }

    /**
     * Same load-and-refresh pattern as openFavorites, with false passed to expertGrid, under the
     * reading entry card.
     */
    void experts(LinearLayout page) {
        readingEntry(page); LinearLayout grid=section(page);
        Runnable refresh=()->load(grid,CATALOG,(target,catalog)->expertGrid(target,catalog,false));
        refresh.run();
        NativePullRefresh.attach(a,page,refresh);
    }

    /**
     * An empty focus is passed when no focus is given.
     */
    void readingCatalog(){readingCatalog("");}

    // Browse the available readings, optionally narrowed to a focus.
    void readingCatalog(String focus) {
        // Reading navigation is drawn with true here, while the article, knowledge and favorites
        // pages pass false. The guide resume section is added before the catalog grid, and the
        // grid is filled once the READINGS load returns.
        a.detail(readingTitle(),"study",page->{
            readingNavigation(page,true);
            art.hero(page,desk(READING_DESK),t("小达人 · AI 深度解读","小達人 · AI 深度解讀","AI IN-DEPTH READINGS"),t("梧梧和伙伴们","梧梧和夥伴們","Wuwu and companions"),t("选一位 AI 伙伴，带着你的问题入座。它会按本单资料起牌或排盘，交付后陪你逐条追问。","選一位 AI 夥伴，帶著你的問題入座。它會按本單資料起牌或排盤，交付後陪你逐條追問。","Choose an AI companion for your question. They’ll read your cards or chart using your details, then talk you through the findings."),175,true);
            new NativeReadingGuide(a).resume(page,null);
            load(section(page),READINGS,(target,catalog)->readingGrid(target,readingCatalogueWithPublicCopy(catalog),focus));
        });
    }

    /** Back action, plus an optional shortcut to the reading history. */
    private void readingNavigation(LinearLayout shelf, boolean history) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the back action take the remaining width, which pushes the
        // optional history shortcut to the far end of the bar.
        bar.addView(art.lineAction("←  " + t("返回", "返回", "Back"), 12,
                NativeLibraryArt.IVORY, a::back), new LinearLayout.LayoutParams(0, -2, 1));
        if (history) {
            bar.addView(art.lineAction("▤  " + t("我的解读", "我的解讀", "My readings"), 12,
                    NativeLibraryArt.IVORY, this::openReadingHistory));
        }
        art.add(shelf, bar, 17, 9);
    }

    private void openReadingHistory() {
        new NativeDeliveredReading(a, 1).open(null);
    }

    void reading(String project) {
        // The project is looked up only after the merge, so a project that lacks hostId remotely
        // can still find its host through the bundled copy.
        a.detail(readingTitle(), "study", shelf -> {
            readingNavigation(shelf, true);
            load(section(shelf), "/api/wuwu-projects", (target, data) -> {
                JSONObject merged = readingCatalogueWithPublicCopy(data);
                JSONObject item = find(rows(merged, "projects"), project);
                // An unknown project id gets an explanatory line and an action back to the
                // catalogue instead of an empty page.
                if (item == null) {
                    a.text(target, t("这个项目暂不可用。", "這個方案暫不可用。", "This reading is unavailable."));
                    a.action(target, readingTitle(), this::readingCatalog);
                } else {
                    // The host may be null when hostId matches no host; readingContent handles
                    // that case.
                    readingContent(target, item, find(rows(merged, "hosts"), word(item, "hostId")));
                }
            });
        });
    }

    /** Fills fields missing from the remote catalogue with the bundled public copy. */
    private JSONObject readingCatalogueWithPublicCopy(JSONObject remote) {
        JSONArray remoteProjects = remote.optJSONArray("projects");
        // The fallback is always the zh-CN copy, whatever the current locale.
        JSONObject fallback = NativePlatformCopy.localized(a, "zh-CN")
                .optJSONObject("readingCatalog");
        // An empty or missing remote project list is returned as is and is never filled from the
        // bundled copy.
        if (remoteProjects == null || remoteProjects.length() == 0 || fallback == null) return remote;
        List<JSONObject> localProjects = rows(fallback, "projects");
        try {
            // Re-parsing the serialized remote object gives a separate tree, so the puts below
            // never touch the caller's object.
            JSONObject merged = new JSONObject(remote.toString());
            JSONArray projects = merged.getJSONArray("projects");
            for (int index = 0; index < projects.length(); index += 1) {
                JSONObject remoteProject = projects.optJSONObject(index);
                JSONObject localProject = find(localProjects, word(remoteProject, "id"));
                if (remoteProject == null || localProject == null) continue;
                // Only fields the remote project lacks are copied, and remote values always win.
                // Example: remote {id:"x", cover:"/a"} with local {id:"x", cover:"/b", hostId:"h"}
                // yields {id:"x", cover:"/a", hostId:"h"}.
                for (String field : new String[]{"hostId", "cover", "editorial", "deliverable"}) {
                    if (!remoteProject.has(field) && localProject.has(field)) {
                        remoteProject.put(field, localProject.get(field));
                    }
                }
            }
            // Top-level hosts and guideTopics are copied whole, and only when the remote object
            // has no such key at all.
            for (String field : new String[]{"hosts", "guideTopics"}) {
                if (!merged.has(field) && fallback.has(field)) merged.put(field, fallback.get(field));
            }
            return merged;
        } catch (JSONException ignored) {
            // Any JSON failure falls back to the unmodified remote catalogue.
            return remote;
        }
    }

    private void readingGrid(LinearLayout shelf, JSONObject catalog, String preferredHost) {
        List<JSONObject> projects = rows(catalog, "projects");
        List<JSONObject> hosts = rows(catalog, "hosts");
        if (projects.isEmpty()) {
            empty(shelf);
            return;
        }

        // The preferred host is kept only if it exists in hosts. Otherwise "" is used, which
        // render treats as all hosts. One-element arrays let the listener lambdas change state
        // that render reads.
        final String[] hostId = {find(hosts, preferredHost) == null ? "" : preferredHost};
        final String[] query = {""};
        final String[] mode = {""};
        // Sections are created in this order, which fixes their vertical order. Render clears and
        // refills only companion and browse.
        LinearLayout picker = section(shelf);
        LinearLayout ritualEntry = section(shelf);
        LinearLayout companion = section(shelf);
        LinearLayout filters = section(shelf);
        LinearLayout search = section(shelf);
        LinearLayout browse = section(shelf);
        Runnable render = () -> {
            companion.removeAllViews();
            JSONObject activeHost = find(hosts, hostId[0]);
            String name = activeHost == null ? "" : readingName(activeHost);
            art.add(companion, art.title(name.isEmpty()
                    ? t("选一份解读", "選一份解讀", "Choose a reading")
                    : t(name + "的解读项目", name + "的解讀項目", "Readings with " + name), 20), 18, 16);
            if (activeHost != null) {
                art.add(companion, art.lineAction(t("先免费聊聊", "先免費聊聊", "Start a free chat") + "  ›", 13,
                        NativeLibraryArt.IVORY, () -> a.companion(word(activeHost, "id"))), 0, 6);
            }
            browse.removeAllViews();
            LinearLayout grid = null;
            int column = 0;
            for (JSONObject item : projects) {
                String hostForReading = word(item, "hostId");
                JSONObject host = find(hosts, hostForReading);
                // An empty hostId matches every project. The three filters on the next line must
                // all pass.
                boolean selectedHost = hostId[0].isEmpty() || hostId[0].equals(hostForReading);
                if (!selectedHost || !readingMatches(item, host, query[0]) || !supportsInput(item, mode[0])) continue;
                // A new row starts at every third card, because column cycles 0, 1, 2.
                if (column == 0) grid = art.row(browse);
                String title = readingName(item);
                String price = NativeReadingPurchase.priceLabel(a, item);
                // The subtitle is the price label when there is one, otherwise the host's name,
                // otherwise empty.
                art.equal(grid, art.readingCard(desk(or(word(item, "cover"), "/reading-covers/wuwu-atelier.webp")),
                        title, word(host, "portrait"), price.isEmpty() ? (host == null ? "" : readingName(host)) : price,
                        () -> a.detail(title, "study", detail -> {
                            readingNavigation(detail, true);
                            readingContent(detail, item, host);
                        })), 8);
                column = (column + 1) % 3;
            }
            // No matching project leaves browse without children, so the empty placeholder is
            // shown.
            if (browse.getChildCount() == 0) empty(browse);
            // Pads the last row with blank views so cards keep equal widths. Example: four matches
            // leave column at 1, so two spacers are added after the fourth card.
            if (column != 0) for (; column < 3; column += 1) art.equal(grid, new View(a), 8);
        };

        // The picker exists only when there are hosts. Each choice, including "" for all, updates
        // hostId and re-renders.
        if (!hosts.isEmpty()) hostPicker(picker, hosts, hostId[0], selected -> {
            hostId[0] = selected;
            render.run();
        });

        LinearLayout assistant = art.disclosure(ritualEntry, t("请梧梧帮我选", "請梧梧幫我選", "Ask Wuwu which fits"));
        // The supplier reads hostId when it is called, so the guide sees picker changes made after
        // setup.
        new NativeReadingGuide(a).assist(assistant, catalog, () -> hostId[0]);

        LinearLayout freeTools = art.disclosure(ritualEntry,
                t("本项目怎么算", "本項目怎麼算", "How this reading works"));
        a.section(freeTools, t("免费工具", "免費工具", "Free tools"));
        a.text(freeTools, t("以塔罗问心为例，可以看抽到的牌、所在的牌位和基础牌义。",
                "以塔羅問心為例，可以查看抽到的牌、所在的牌位和基本牌義。",
                "In the free tarot reading, see which cards you drew, their positions and their basic meanings."));
        art.add(freeTools, art.lineAction(t("试试免费塔罗", "試試免費塔羅", "Try free tarot") + "  ›", 13,
                NativeLibraryArt.GOLD, () -> a.openTool("tarot")), 0, 0);
        a.section(freeTools, t("梧梧 AI 深度解读", "梧梧 AI 深度解讀",
                "In-depth readings by Wuwu AI"));
        a.text(freeTools, t("梧梧根据你这次的资料和问题撰写报告。梧问达人持续参与梧梧的解读训练，打磨各项目的解读方法。",
                "梧梧依據你這次的資料與問題撰寫報告。梧問達人持續參與梧梧的解讀訓練，精進各項目的解讀方法。",
                "Wuwu writes your report using the details and questions you provide. Wuven’s practitioners help refine the methods used in each reading."));

        LinearLayout modes = art.rail(filters);
        // modeIds runs parallel to modeLabels. Index 0, with id "", starts selected and is the
        // initial mode.
        final String[] modeIds = {"", "date", "question"};
        String[] modeLabels = {t("全部", "全部", "All"), t("个人资料", "個人資料", "Personal details"),
                t("提问与抽取", "提問與抽取", "Questions & draws")};
        for (int index = 0; index < modeLabels.length; index += 1) {
            final int current = index;
            TextView filter = art.shelfFilter(modeLabels[index], current == 0, () -> {
                mode[0] = modeIds[current];
                // Selection is matched by child position, so exactly the tapped filter stays
                // marked.
                for (int child = 0; child < modes.getChildCount(); child += 1) {
                    modes.getChildAt(child).setSelected(child == current);
                }
                render.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, a.dp(40));
            if (current > 0) params.setMarginStart(a.dp(5));
            modes.addView(filter, params);
        }
        // Every search value replaces query and triggers a full re-render.
        art.search(search, t("查找项目", "查找項目", "Find a reading"), 43, 9, false, value -> {
            query[0] = value;
            render.run();
        });
        browse.setPadding(0, a.dp(17), 0, 0);
        // The first render runs only after every control and section exists.
        render.run();
    }

    private void addReadingTopics(LinearLayout shelf, List<JSONObject> topics, List<JSONObject> projects,
            List<JSONObject> hosts) {
        if (topics.isEmpty()) return;
        // Maps the locale to an index into the topic's label, question and reason arrays: "en"
        // gives 2, "zh-TW" gives 1, anything else gives 0.
        int language = "en".equals(a.locale()) ? 2 : "zh-TW".equals(a.locale()) ? 1 : 0;
        LinearLayout rail = art.rail(shelf);
        LinearLayout detail = section(shelf);
        for (JSONObject topic : topics) {
            JSONArray labels = topic.optJSONArray("label");
            // Topics without a label in the current language get no chip at all.
            if (labels == null || labels.optString(language).isEmpty()) continue;
            TextView chip = art.shelfFilter(labels.optString(language), false, () -> {
                detail.removeAllViews();
                for (int index = 0; index < rail.getChildCount(); index += 1) {
                    View item = rail.getChildAt(index);
                    // Chips are matched through the tag set below, which equals the topic id, so
                    // only the tapped topic shows as selected.
                    item.setSelected(word(topic, "id").equals(item.getTag()));
                }
                JSONArray questions = topic.optJSONArray("question");
                if (questions != null) textIfPresent(detail, questions.optString(language));
                for (JSONObject method : rows(topic, "methods")) {
                    JSONObject project = find(projects, word(method, "id"));
                    // Methods whose id is not among the projects are silently skipped.
                    if (project == null) continue;
                    JSONArray reason = method.optJSONArray("reason");
                    String title = readingName(project);
                    a.card(detail, title, reason == null ? "" : reason.optString(language),
                            () -> a.detail(title, "study", next -> {
                                readingNavigation(next, true);
                                readingContent(next, project, find(hosts, word(project, "hostId")));
                            }));
                }
            });
            chip.setTag(word(topic, "id"));
            rail.addView(chip, new LinearLayout.LayoutParams(-2, a.dp(43)));
        }
    }

    private void hostPicker(LinearLayout shelf, List<JSONObject> hosts, String selected,
                            Consumer<String> change) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(art.title(t("选一位解读伙伴", "選一位解讀夥伴",
                "Choose your reading companion"), 20), new LinearLayout.LayoutParams(0, -2, 1));
        art.add(shelf, head, 22, 12);

        LinearLayout rail = art.rail(shelf);
        TextView all = art.lineAction(t("查看全部项目", "查看全部項目", "Browse all readings") + "  →", 12,
                NativeLibraryArt.IVORY, () -> {
                    for (int index = 0; index < rail.getChildCount(); index += 1) {
                        rail.getChildAt(index).setSelected(false);
                    }
                    // Child 1 of head is the "all" action added below, after the title. This
                    // depends on that add order.
                    head.getChildAt(1).setVisibility(View.GONE);
                    change.accept("");
                });
        head.addView(all);
        // The "all" action is visible only when a host starts out selected.
        all.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        for (JSONObject host : hosts) {
            String id = word(host, "id");
            LinearLayout card = new LinearLayout(a);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setMinimumHeight(a.dp(79));
            card.setPadding(a.dp(9), a.dp(8), a.dp(9), a.dp(8));
            card.addView(art.image(word(host, "portrait"), true, 200, true),
                    new LinearLayout.LayoutParams(a.dp(38), a.dp(42)));
            LinearLayout text = a.column();
            text.setPadding(a.dp(6), 0, 0, 0);
            text.addView(a.label(readingName(host), 16, NativeLibraryArt.IVORY, true));
            TextView specialty = art.note(localized(host.optJSONObject("specialty")), 12);
            specialty.setPadding(0, a.dp(5), 0, 0);
            specialty.setMaxLines(2);
            specialty.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(specialty);
            card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            art.shelfState(card, id.equals(selected), 14, () -> {
                // Tapping the selected card deselects it and reports "", which means all hosts and
                // hides the "all" action. Tapping another card selects only that one.
                boolean active = card.isSelected();
                for (int index = 0; index < rail.getChildCount(); index += 1) {
                    rail.getChildAt(index).setSelected(false);
                }
                card.setSelected(!active);
                all.setVisibility(active ? View.GONE : View.VISIBLE);
                change.accept(active ? "" : id);
            });
            art.railItem(rail, card, 168);
        }
        shelf.setPadding(0, 0, 0, a.dp(11));
    }

    private void addReading(LinearLayout rail, JSONObject item, JSONObject host) {
        String title = readingName(item);
        // The card summary joins the host's name and the project summary, and the host part is
        // empty when there is no host.
        String summary = join(host == null ? "" : readingName(host), localized(item.optJSONObject("summary")));
        a.card(rail, title, summary, () -> a.detail(title, detail -> readingContent(detail, item, host)));
    }

    private String desk(String image) {
        return NativeChristmas.readingDesk(a, image);
    }

    private void readingContent(LinearLayout shelf, JSONObject item, JSONObject host) {
        // The cover falls back to the default atelier image. Without a host, the generic reading
        // title replaces the host name.
        art.hero(shelf, desk(or(word(item, "cover"), "/reading-covers/wuwu-atelier.webp")),
                host == null ? readingTitle() : readingName(host), readingName(item), "",
                173, false);
        new NativeReadingGuide(a).reason(shelf, item);
        textIfPresent(shelf, localized(item.optJSONObject("summary")));
        String price = NativeReadingPurchase.priceLabel(a, item);
        // The purchase action appears only when the project has a price label.
        if (!price.isEmpty()) {
            a.action(shelf, t("填写资料 · ", "填寫資料 · ", "Enter your details · ") + price,
                    () -> new NativeReadingPurchase(a).open(word(item, "id"), readingName(item)));
        }
        if (host != null) {
            a.heading(shelf, readingName(host), localized(host.optJSONObject("specialty")));
            textIfPresent(shelf, localized(host.optJSONObject("personality")));
        }
        JSONArray fields = item.optJSONArray("fields");
        // Each field id is passed through field() and rendered only if it yields text.
        if (fields != null && fields.length() > 0) {
            a.heading(shelf, t("需要的信息", "需要的資料", "What this reading needs"), "");
            for (int index = 0; index < fields.length(); index += 1) {
                textIfPresent(shelf, field(fields.optString(index)));
            }
        }
        // The editorial and deliverable sections are skipped when languageObject returns null for
        // them.
        JSONObject editorial = languageObject(item.optJSONObject("editorial"));
        if (editorial != null) {
            a.heading(shelf, t("适合怎么问", "適合怎麼問", "A way to ask"), word(editorial, "question"));
            textIfPresent(shelf, word(editorial, "voice"));
        }
        JSONObject deliverable = languageObject(item.optJSONObject("deliverable"));
        if (deliverable != null) {
            a.heading(shelf, t("报告示范", "報告示範", "Example report"), word(deliverable, "description"));
            textIfPresent(shelf, word(deliverable, "sample"));
        }
        textIfPresent(shelf, t("梧问达人持续参与梧梧的解读训练，打磨各项目的解读方法。",
                "梧問達人持續參與梧梧的解讀訓練，精進各項目的解讀方法。",
                "Wuven’s practitioners help train Wuwu by continually refining each reading method."));
        new NativeReadingGuide(a).follow(shelf, item, host);
    }

    /** Loads the site presentation, then builds the expert shelf whether or not it arrived. */
    private void expertGrid(LinearLayout shelf, JSONObject data, boolean savedOnly) {
        advisorCatalog = data;
        loading(shelf);
        get("/api/site-presentation", presentation -> {
            siteConfig = presentation.optJSONObject("config");
            shelf.removeAllViews();
            new ExpertShelf(shelf, data, savedOnly).build();
        }, ignored -> {
            shelf.removeAllViews();
            new ExpertShelf(shelf, data, savedOnly).build();
        });
    }

    private String dimensionName(String key) {
        switch (key) {
            case "career": return t("事业", "事業", "career");
            case "wealth": return t("财务", "財務", "finances");
            case "love": return t("爱情", "愛情", "love");
            case "learning": return t("学习", "學習", "learning");
            // Any key not listed falls through to the relationships label.
            default: return t("人际", "人際", "relationships");
        }
    }

    private String copy(String id, String fallback) {
        // The lookup path is config.pageCopy.<id>, and a missing link at any level returns the
        // fallback.
        JSONObject pageCopy = siteConfig == null ? null : siteConfig.optJSONObject("pageCopy");
        JSONObject value = pageCopy == null ? null : pageCopy.optJSONObject(id);
        if (value == null) return fallback;
        String picked = t(word(value, "zh-CN"), word(value, "zh-TW"), word(value, "en"));
        // An empty chosen string also returns the fallback. Example: with
        // {"zh-CN":"","zh-TW":"","en":""} under the id, the caller's fallback is used.
        return picked.isEmpty() ? fallback : picked;
    }

    /**
     * Returns true when at least one single offer passes the channel, price and duration filters
     * together. One offer meeting the price and another meeting the duration is not enough. The
     * value "all" disables a price or duration filter. The kind slot either names a project kind
     * that must match exactly or a channel.
     */
    private static boolean projectFilter(JSONObject project, String kind, String price, String duration) {
        String projectKind = word(project, "kind");
        if (("human".equals(kind) || "method".equals(kind) || "ai".equals(kind)) && !projectKind.equals(kind))
            return false;
        // Channel filters share the kind slot; anything else means no channel filter.
        String channel = "text".equals(kind) || "audio".equals(kind) || "video".equals(kind) ? kind : null;
        // With no filters set, every project of the allowed kind passes, including one with no
        // offers at all, such as a pending-price project.
        if ("all".equals(price) && "all".equals(duration) && channel == null) return true;
        // Each offer: price in cents, minutes, channel.
        List<Object[]> offers = new ArrayList<>();
        // Only human projects contribute service rates, and only when the rate's "active" is not
        // false (a missing flag counts as active). A missing or null price or minutes is kept as
        // null, so any price or duration filter then rejects that offer.
        if ("human".equals(projectKind)) {
            for (JSONObject rate : rows(project, "serviceRates")) {
                if (!rate.optBoolean("active", true)) continue;
                offers.add(new Object[]{
                        rate.has("priceMinor") && !rate.isNull("priceMinor")
                                ? Integer.valueOf(rate.optInt("priceMinor")) : null,
                        rate.has("minutes") && !rate.isNull("minutes")
                                ? Integer.valueOf(rate.optInt("minutes")) : null,
                        word(rate, "channel")});
            }
        }
        // Falls back to the flat price list only when no active rate was collected and the price
        // type is not "pending". These offers carry no minutes and no channel, so any duration or
        // channel filter always rejects them.
        if (offers.isEmpty() && !"pending".equals(word(project, "priceType"))) {
            JSONArray prices = project.optJSONArray("priceUsdCents");
            for (int i = 0; prices != null && i < prices.length(); i += 1)
                offers.add(new Object[]{Integer.valueOf(prices.optInt(i)), null, null});
        }
        for (Object[] offer : offers) {
            Integer cents = (Integer) offer[0];
            Integer minutes = (Integer) offer[1];
            if (channel != null && !channel.equals(offer[2])) continue;
            // Price bands in cents: "under25" keeps up to 2500, "25to50" keeps 2501 to 5000, and
            // any other non-"all" value keeps above 5000. For example, 2500 passes "under25" but
            // fails "25to50", and 5001 only passes the top band.
            if (!"all".equals(price) && (cents == null || ("under25".equals(price)
                    ? cents > 2500
                    : "25to50".equals(price) ? cents <= 2500 || cents > 5000
                    : cents <= 5000))) continue;
            // Duration bands mirror the price bands with cut points 30 and 60, and zero or
            // negative minutes never pass. For example, 45 minutes passes only "30to60", and 30
            // passes only "under30".
            if (!"all".equals(duration) && (minutes == null || minutes <= 0 || ("under30".equals(duration)
                    ? minutes > 30
                    : "30to60".equals(duration) ? minutes <= 30 || minutes > 60
                    : minutes <= 60))) continue;
            return true;
        }
        return false;
    }

    /**
     * Uses the same conditions that make state() show a purchase or booking label: human kind,
     * bookingsOpen, a non-null consultant, and NativeBooking.available.
     */
    private boolean bookable(JSONObject consultant, JSONObject project) {
        return "human".equals(word(project, "kind"))
                && bookingsOpen() && consultant != null && NativeBooking.available(consultant, project);
    }

    /**
     * Any kind other than the three known ones gets the generic "Service" wording.
     */
    private String kindName(String kind) {
        return switch (kind) {
            case "human" -> t("真人咨询", "真人諮詢", "Live consultation");
            case "method" -> t("文字方法", "文字方法", "Written method");
            case "ai" -> t("梧梧解读", "梧梧解讀", "Wuwu reading");
            default -> t("项目", "方案", "Service");
        };
    }

    /**
     * Every channel other than "text" and "audio", including an unknown or empty one, is labelled
     * as video.
     */
    private String channelName(String channel) {
        return switch (channel) {
            case "text" -> t("文字", "文字", "Text");
            case "audio" -> t("语音", "語音", "Voice");
            default -> t("视频", "視訊", "Video");
        };
    }

    /**
     * Assumes the group's children are LinearLayouts in AdvisorNeed ordinal order. Each child's
     * first view gets a border foreground: gold for the selected ordinal, the edge colour for the
     * rest.
     */
    private void selectTopic(LinearLayout group, AdvisorNeed selected) {
        for (int i = 0; i < group.getChildCount(); i += 1) {
            LinearLayout button = (LinearLayout) group.getChildAt(i);
            button.setSelected(i == selected.ordinal());
            button.getChildAt(0).setForeground(art.shape(
                    Color.TRANSPARENT, Color.TRANSPARENT, button.isSelected()
                            ? NativeLibraryArt.GOLD : NativeLibraryArt.EDGE, 15));
        }
    }

    private void consultationRows(LinearLayout target, List<JSONObject> consultants,
                                  List<JSONObject> projects) {
        // Two tiles per row; an odd last row is padded with an empty view.
        for (int i = 0; i < projects.size(); i += 2) {
            LinearLayout row = art.row(target);
            for (int column = 0; column < 2; column += 1) {
                int index = i + column;
                if (index >= projects.size()) {
                    art.equal(row, new android.view.View(activity), 10);
                    continue;
                }
                JSONObject consultation = projects.get(index);
                // The consultant is matched by the project's advisorId, so the result is null when
                // that id is absent from the list.
                JSONObject consultant = find(consultants, word(consultation, "advisorId"));
                art.equal(
                        row, consultationTile(consultant, consultation), 10
                );
            }
        }
    }

    private void addExpert(LinearLayout target, JSONObject consultant, List<JSONObject> projects) {
        art.add(target, expertTile(consultant, projects), 3, 7);
    }

    /**
     * Tapping the tile opens the expert's page with the same project list, which advisorPage then
     * narrows to this expert.
     */
    private View expertTile(JSONObject consultant, List<JSONObject> projects) {
        return art.tile(
                portraitFor(consultant), translated(consultant, "name"),
                translated(consultant, "title"), 0.97f, 15,
                () -> openAdvisorPage(consultant, projects)
        );
    }

    void openAdvisor(String id) {
        // Accepts 1 to 120 letters, digits, underscores or hyphens. Any other id, including null
        // or empty, returns without opening a screen.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,120}")) return;
        activity.detail(
                t("达人", "達人", "Experts"), "tearoom", content ->
                        load(section(content), "/api/catalog", (target, value) -> {
                            // Stored before any tile is built, so bookingsOpen sees the catalog's
                            // booking setting while advisorPage builds the service tiles.
                            advisorCatalog = value;
                            // The lookup only searches the list returned by sortedActive, so an id
                            // outside that list falls through to the notice below.
                            JSONObject consultant = find(sortedActive(value, "consultants"), id);
                            if (consultant != null) {
                                advisorPage(
                                        target, consultant,
                                        sortedActive(value, "projects")
                                );
                                return;
                            }
                            readingNavigation(target, false);
                            LinearLayout card = activity.panel(target);
                            card.setGravity(Gravity.CENTER_HORIZONTAL);
                            TextView note = activity.label(
                                    t("这位老师暂时不在公开目录中。", "這位老師暫時不在公開目錄中。",
                                    "This expert is not in the public directory right now."), 15,
                                    activity.ink(), false
                            );
                            note.setGravity(Gravity.CENTER);
                            card.addView(note);
                            activity.action(
                                    card, t("看看其他老师", "看看其他老師", "See other experts"),
                                    () -> activity.select(2)
                            );
                        })
        );
    }

    private void openAdvisorPage(JSONObject consultant, List<JSONObject> projects) {
        activity.detail(
                translated(consultant, "name"), "tearoom",
                content -> advisorPage(content, consultant, projects)
        );
    }

    private void advisorPage(LinearLayout target, JSONObject consultant, List<JSONObject> projects) {
        String id = word(consultant, "id"), name = translated(consultant, "name");
        // Keeps this expert's projects whose "active" flag is not false. A missing flag counts as
        // active.
        List<JSONObject> published = new ArrayList<>();
        for (JSONObject consultation : projects)
            if (id.equals(word(consultation, "advisorId")) && consultation.optBoolean("active", true))
                published.add(consultation);
        // Orders by sortOrder ascending, treating a missing value as 0. List.sort is stable, so
        // ties keep catalog order.
        published.sort(Comparator.comparingDouble(item -> item.optDouble("sortOrder", 0)));

        readingNavigation(target, false);
        LinearLayout hero = activity.panel(target);
        hero.setPadding(
                activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18)
        );
        // Both the eyebrow and the title change wording depending on whether the expert has any
        // published project.
        TextView eyebrow = activity.label(
                name.toUpperCase(Locale.ROOT) + " · " + (published.isEmpty()
                        ? t("达人公开资料", "達人公開資料", "Public profile")
                        : t("项目与服务范围", "方案與服務範圍", "Services")), 12,
                activity.muted(), false
        );
        eyebrow.setLetterSpacing(0.1f);
        hero.addView(eyebrow);
        TextView title = activity.label(
                name + (published.isEmpty() ? "" : " · " + t("项目一览", "方案一覽", "Services")),
                26, activity.ink(), false
        );
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setAccessibilityHeading(true);
        title.setPadding(0, activity.dp(10), 0, activity.dp(18));
        hero.addView(title);

        LinearLayout profile = activity.column();
        profile.setPadding(
                activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18)
        );
        profile.setBackground(art.shape(Color.TRANSPARENT, Color.TRANSPARENT, activity.hairline(), 18));
        hero.addView(profile,
                new LinearLayout.LayoutParams(-1, -2));
        // When no portrait value is available, the image is skipped and the profile starts with
        // the role or bio.
        String portrait = portraitFor(consultant);
        if (!portrait.isEmpty()) {
            ImageView image = art.image(portrait, false, 240, false);
            image.setBackground(art.shape(NativeLibraryArt.SHEET, NativeLibraryArt.SHEET,
                    activity.hairline(), 20));
            image.setClipToOutline(true);
            LinearLayout.LayoutParams portraitLayout = new LinearLayout.LayoutParams(
                    activity.dp(80), activity.dp(80));
            portraitLayout.setMargins(0, 0, 0, activity.dp(16));
            profile.addView(image, portraitLayout);
        }
        String role = translated(consultant, "title");
        if (!role.isEmpty()) {
            TextView label = activity.label(role, 13, activity.muted(), false);
            label.setPadding(0, 0, 0, activity.dp(14));
            profile.addView(label);
        }
        String bio = translated(consultant, "bio");
        if (!bio.isEmpty()) {
            TextView label = activity.label(bio, 14, activity.ink(), false);
            label.setLineSpacing(activity.dp(7), 1f);
            profile.addView(label);
        }
        // Adds the heading only when at least one specialty survives trimming and de-duplication,
        // so no empty tag area appears.
        List<String> specialties = specialtyList(consultant);
        if (!specialties.isEmpty()) {
            TextView heading = activity.label(t("可以一起探索", "可以一起探索", "Can explore together"), 14,
                    activity.ink(), true);
            heading.setPadding(0, activity.dp(24), 0, activity.dp(12));
            profile.addView(heading);
            NativeAdvisorKit.Flow tags = new NativeAdvisorKit.Flow(activity, activity.dp(8));
            for (String specialty : specialties) tags.addView(NativeAdvisorKit.tag(activity, specialty));
            profile.addView(tags, new LinearLayout.LayoutParams(-1, -2));
        }
        // A one-element array lets the click lambda reach the button it belongs to, because the
        // button does not exist yet when the lambda is created.
        final android.widget.TextView[] chatButton = new android.widget.TextView[1];
        chatButton[0] = NativeAdvisorKit.contactButton(
                activity, t("和达人对话", "和達人對話", "Contact this expert"),
                () -> NativeAdvisorKit.openChat(activity, id, null, chatButton[0])
        );
        LinearLayout.LayoutParams chatLayout = new LinearLayout.LayoutParams(-2, -2);
        chatLayout.gravity = Gravity.CENTER_HORIZONTAL;
        chatLayout.setMargins(0, activity.dp(26), 0, 0);
        profile.addView(chatButton[0], chatLayout);
        favoriteControl(target, consultant);
        // Inside Me is offered on this one expert's page unless site features turn tools off.
        JSONObject features = siteConfig == null
                ? null : siteConfig.optJSONObject("features");
        // The Inside Me card appears only for the id "wuven-mara", and it is hidden only when the
        // site features explicitly set toolsEnabled to false.
        if ("wuven-mara".equals(id)
                && (features == null || features.optBoolean("toolsEnabled", true)))
            activity.card(target, "Inside Me",
                    t("读 Mara 的公开导读与示例对话",
                            "讀 Mara 的公開導讀與示例對話",
                            "Read Mara’s introduction and sample conversation"),
                    this::openInsideMe);

        if (published.isEmpty()) {
            activity.text(activity.panel(target), t("这位老师的项目正在准备中。你仍可以了解公开资料，或先整理自己的问题。",
                    "這位老師的方案正在準備中。你仍可以了解公開資料，或先整理自己的問題。",
                    "This expert's services are being prepared. You can still read their public profile or sort out your question."));
        } else {
            // LinkedHashMap keeps groups in the order their first project appears in the sorted
            // list. The key falls back from groupId to the translated group title and then to the
            // project id, so a project with neither forms its own group.
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject project : published) {
                String key = or(word(project, "groupId"),
                        or(translated(project, "groupTitle"), word(project, "id")));
                groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(project);
            }
            for (List<JSONObject> group : groups.values()) {
                // The heading and intro come from the group's first project, so later projects'
                // group titles are not shown.
                JSONObject first = group.get(0);
                art.add(target, art.title(or(translated(first, "groupTitle"),
                                t("项目与服务", "方案與服務", "Services")), 19),
                        16, 6);
                String intro = translated(first, "groupIntro");
                if (!intro.isEmpty()) art.add(target, art.note(intro, 13), 0, 8);
                for (JSONObject project : group)
                    art.add(target, consultationTile(consultant, project), 4, 6);
            }
        }
        art.add(target, art.note(t("还没想好从哪里开始？", "還沒想好從哪裡開始？",
                "Not sure where to start?"), 12), 18, 10);
        View sortOut = NativeAdvisorKit.sortOutButton(
                activity, this::openUnderstanding);
        LinearLayout.LayoutParams sortOutLayout = new LinearLayout.LayoutParams(-2, -2);
        target.addView(sortOut, sortOutLayout);
        // Passes the untranslated "name" field, unlike the translated name used in the page text.
        NativeAdvisorKit.noteView(activity, "teacher", id, word(consultant, "name"));
    }

    /**
     * Prefers the specialties under the current language's translations and falls back to the base
     * list when that array is missing or empty. Values are trimmed, blank and duplicate entries
     * are dropped, and first-seen order is kept.
     */
    private List<String> specialtyList(JSONObject consultant) {
        JSONObject localized = consultant.optJSONObject("translations");
        JSONObject translation = localized == null ? null : localized.optJSONObject(language());
        JSONArray array = translation == null ? null : translation.optJSONArray("specialties");
        if (array == null || array.length() == 0) array = consultant.optJSONArray("specialties");
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i += 1) {
            String value = array.optString(i).trim();
            if (!value.isEmpty() && !values.contains(value)) values.add(value);
        }
        return values;
    }

    private void addConsultation(LinearLayout target, JSONObject consultant, JSONObject consultation) {
        activity.card(target, translated(consultation, "title"), translated(consultation, "summary"),
                () -> openConsultation(consultant, consultation));
    }

    /**
     * The whole tile is one click target opening the consultation. Its content description joins
     * the expert name, the title and the action label for screen readers.
     */
    private View consultationTile(JSONObject consultant, JSONObject consultation) {
        LinearLayout tile = activity.column();
        tile.setMinimumHeight(activity.dp(166));
        tile.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        tile.setBackground(activity.touchable(art.shape(
                activity.theme().tone(0xB0382A35),
                activity.theme().tone(0xCF1C171F),
                NativeLibraryArt.EDGE, 15), 15));
        activity.lift(tile);
        tile.setOnClickListener(view -> openConsultation(consultant, consultation));

        LinearLayout identity = new LinearLayout(activity);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        String cover = word(consultation, "coverImage");
        // The cover image is used only when localArtwork accepts it; otherwise the tile falls back
        // to the expert's portrait.
        ImageView image = art.image(
                localArtwork(cover) ? cover : portraitFor(consultant), false, 108, true);
        int portraitInk = activity.theme().tone(0xEF39303A);
        image.setBackground(art.shape(portraitInk, portraitInk, NativeLibraryArt.EDGE, 7));
        image.setClipToOutline(true);
        identity.addView(image, new LinearLayout.LayoutParams(
                activity.dp(26), activity.dp(26)));
        TextView who = art.note(translated(consultant, "name"), 12);
        who.setPadding(activity.dp(7), 0, 0, 0);
        identity.addView(who, new LinearLayout.LayoutParams(
                0, -2, 1));
        identity.addView(activity.label("↗", 12, NativeLibraryArt.IVORY, false));
        tile.addView(identity, new LinearLayout.LayoutParams(-1, -2));

        TextView title = activity.label(
                translated(consultation, "title"), 14, NativeLibraryArt.IVORY, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                -1, -2);
        titleLayout.setMargins(0, activity.dp(8), 0, 0);
        tile.addView(title, titleLayout);

        TextView summary = art.note(translated(consultation, "summary"), 12);
        summary.setMaxLines(2);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        art.add(tile, summary, 4, 4);

        // The weighted empty view absorbs spare height inside the 166dp minimum, which pushes the
        // price and action lines to the bottom of the tile.
        tile.addView(new android.view.View(activity),
                new LinearLayout.LayoutParams(1, 0, 1));
        art.add(tile, activity.label(
                priceLabel(consultation), 13, NativeLibraryArt.IVORY, false), 3, 2);
        // Computed once so that the visible action line and the content description always agree.
        String action = state(consultant, consultation);
        art.add(tile, activity.label(
                action, 12, NativeLibraryArt.GOLD, false), 0, 0);
        tile.setContentDescription(
                translated(consultant, "name") + " · "
                        + translated(consultation, "title") + " · " + action);
        return tile;
    }

    /**
     * && binds tighter than ||, so when features exist, booking must be enabled and maintenance
     * must be off. The catalog settings must also not disable booking. Both the site config and
     * the catalog have to allow booking.
     */
    private boolean bookingsOpen() {
        JSONObject features = siteConfig == null
                ? null : siteConfig.optJSONObject("features");
        JSONObject settings = advisorCatalog == null
                ? null : advisorCatalog.optJSONObject("settings");
        return (features == null || features.optBoolean("bookingEnabled", true)
                && !features.optBoolean("maintenanceEnabled", false))
                && (settings == null || settings.optBoolean("bookingEnabled", true));
    }

    /**
     * Non-human projects are always "Information only". Human projects get a purchase label only
     * under the same conditions as bookable; otherwise they show "Not open".
     */
    private String state(JSONObject consultant, JSONObject consultation) {
        if (!"human".equals(word(consultation, "kind")))
            return t("仅供了解", "僅供了解", "Information only");
        if (bookingsOpen() && consultant != null
                && NativeBooking.available(consultant, consultation))
            return "mara-soul-dive".equals(word(consultation, "id"))
                    ? t("预约咨询", "預約諮詢", "Book a session")
                    : t("立即购买", "立即購買", "Buy now");
        return t("尚未开放", "尚未開放", "Not open");
    }

    /**
     * For human projects, prices come from NativeBooking.offeredRates, and a rate without
     * priceMinor contributes 0. Other kinds use priceUsdCents, skipping non-positive entries,
     * unless the price type is "pending".
     */
    private String priceLabel(JSONObject consultation) {
        List<Integer> values = new ArrayList<>();
        boolean human = "human".equals(word(consultation, "kind"));
        List<JSONObject> targetRates = human
                ? NativeBooking.offeredRates(consultation) : new ArrayList<>();
        if (human) {
            for (JSONObject rate : targetRates)
                values.add(rate.optInt("priceMinor"));
        } else if (!"pending".equals(word(consultation, "priceType"))) {
            JSONArray prices = consultation.optJSONArray("priceUsdCents");
            for (int i = 0; prices != null && i < prices.length(); i += 1)
                if (prices.optInt(i, -1) > 0) values.add(prices.optInt(i));
        }
        // A human project with no offered rates, or a price list that is empty or all
        // non-positive, shows "Price pending" instead of a number.
        if (values.isEmpty()) return t("待报价", "待報價", "Price pending");
        // The label shows the lowest value. For example, a fixed-price list [3000, 5000] gives
        // "Price" with the 3000 amount plus "+", while [3000, 3000] gives no "+" because only one
        // distinct value exists.
        int price = Collections.min(values);
        // "Quote" marks rate-based human prices; otherwise the price type "fixed" reads "Price",
        // and anything else reads "From".
        String source = !targetRates.isEmpty()
                ? t("报价", "報價", "Quote")
                : "fixed".equals(word(consultation, "priceType"))
                ? t("定价", "定價", "Price") : t("参考", "參考", "From");
        return source + " " + NativeCoins.of(activity, price)
                + (new HashSet<>(values).size() > 1 ? t(" 起", " 起", "+") : "");
    }
    /**
     * Adds nothing when the advisor has no id or /api/me fails. The label shows whether the
     * advisor was already saved for the user id seen when the control was built.
     */
    private void favoriteControl(LinearLayout parent, JSONObject advisor) {
        String advisorId = word(advisor, "id");
        if (advisorId.isEmpty()) return;
        get("/api/me", me -> {
            String userId = word(me.optJSONObject("user"), "userId");
            TextView favorite = art.lineAction(favoriteLabel(favoriteIds(userId).contains(advisorId)), 13,
                NativeLibraryArt.GOLD, () -> {});
            // /api/me is fetched again on every click, so a sign-in or sign-out after the control
            // was built cannot toggle another account's set. A changed id or a failed request
            // leaves the label unchanged.
            favorite.setOnClickListener(v -> get("/api/me", current -> {
                if (!userId.equals(word(current.optJSONObject("user"), "userId"))) return;
                favorite.setText(favoriteLabel(toggleFavorite(userId, advisor)));
            }, ignored -> {}));
            art.add(parent, favorite, 1, 5);
        }, ignored -> {});
    }

    /**
     * Set.add returns false when the id is already present, so one call both adds a missing id and
     * finds an existing one to remove. Example: ids {x} and advisor x means add fails, remove
     * leaves {}, and the method returns false and reports "unfavorite".
     */
    private boolean toggleFavorite(String userId, JSONObject advisor) {
        String advisorId = word(advisor, "id");
        Set<String> ids = favoriteIds(userId);
        if (!ids.add(advisorId)) ids.remove(advisorId);
        // A null or empty user id is stored under the "guest" key, so signed-out toggles share one
        // set.
        favorites().edit().putStringSet(userId == null || userId.isEmpty() ? "guest" : userId, ids).apply();
        boolean favorite = ids.contains(advisorId);
        // The event reports the state after the toggle, not the click itself.
        NativeAdvisorKit.interest(a, userId, favorite ? "favorite" : "unfavorite", "teacher", advisorId,
            word(advisor, "name"));
        return favorite;
    }

    private String favoriteLabel(boolean favorite) {
        return favorite
            ? t("▣  已收藏", "▣  已收藏", "▣  Saved")
            : t("♧  收藏这位达人", "♧  收藏這位達人", "♧  Save this expert");
    }

    /**
     * Public entry point; it goes straight to the consultation page.
     */
    void openProject(JSONObject advisor, JSONObject project) {
        openConsultation(advisor, project);
    }

    /**
     * The page is drawn on success and on failure alike; after a failure siteConfig stays as it
     * was, possibly null.
     */
    private void openConsultation(JSONObject advisor, JSONObject project) {
        a.detail(translated(project, "title"), "tearoom", parent -> {
            if (siteConfig != null) { projectPage(parent, advisor, project); return; }
            get("/api/site-presentation", config -> {
                siteConfig = config.optJSONObject("config");
                projectPage(parent, advisor, project);
            }, message -> projectPage(parent, advisor, project));
        });
    }

    /**
     * A parent that already has children but is detached from the window is not rebuilt, so a late
     * callback does not redraw a page that is no longer shown. removeAllViews makes repeat calls
     * replace the content instead of appending to it.
     */
    private void projectPage(LinearLayout parent, JSONObject advisor, JSONObject project) {
        if (!parent.isAttachedToWindow() && parent.getChildCount() > 0) return;
        parent.removeAllViews();
        String title = translated(project, "title");
        String summary = translated(project, "summary");
        String stateLabel = state(advisor, project);
        // This one flag decides both the accent colour on the label and whether a purchase button
        // appears.
        boolean buyable = bookable(advisor, project);

        readingNavigation(parent, false);

        LinearLayout document = a.panel(parent);
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.TOP);
        ImageView book = art.image(projectCover(advisor, project), false, 200, false);
        book.setBackground(art.shape(NativeLibraryArt.SHEET, NativeLibraryArt.SHEET, 0, 16));
        book.setClipToOutline(true);
        top.addView(book, new LinearLayout.LayoutParams(a.dp(62), a.dp(62)));

        LinearLayout identity = a.column();
        identity.setPadding(a.dp(12), 0, 0, 0);
        TextView heading = a.label(title, 21, a.ink(), false);
        heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        heading.setAccessibilityHeading(true);
        identity.addView(heading);
        // The label is appended last so the colour span covers only the label. Example: name "A"
        // and kind "X" give "A · X · ", which is 8 characters long, so the span runs from index 8
        // to the end.
        SpannableStringBuilder meta = new SpannableStringBuilder(
            translated(advisor, "name") + " · " + kindName(word(project, "kind")) + " · ");
        int labelStart = meta.length();
        meta.append(stateLabel);
        if (buyable) meta.setSpan(new ForegroundColorSpan(a.accent()), labelStart, meta.length(), 0);
        TextView subtitle = a.label("", 13, a.muted(), false);
        subtitle.setText(meta);
        subtitle.setPadding(0, a.dp(5), 0, 0);
        identity.addView(subtitle);
        String duration = projectDuration(project);
        if (!duration.isEmpty()) {
            TextView length = a.label("◷ " + duration, 12, a.muted(), false);
            length.setPadding(0, a.dp(5), 0, 0);
            identity.addView(length);
        }
        top.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        document.addView(top);

        if (!summary.isEmpty()) {
            TextView essence = a.label(summary, 15, a.ink(), false);
            essence.setLineSpacing(a.dp(4), 1f);
            essence.setPadding(0, a.dp(12), 0, a.dp(2));
            document.addView(essence);
        }

        // Both sections are skipped when empty or identical to the summary, so the same text is
        // not shown twice.
        String about = translated(project, "groupIntro");
        if (!about.isEmpty() && !about.equals(summary)) {
            projectSection(parent, t("关于这个项目", "關於這個方案", "About this service"), about);
        }
        String description = translated(project, "description");
        if (!description.isEmpty() && !description.equals(summary)) {
            projectSection(parent, t("完整介绍与说明", "完整介紹與說明", "Full details & notes"), description);
        }

        LinearLayout commercial = projectCard(parent, t("价格与服务方式", "價格與服務方式", "Price and format"));
        // Human projects list every offered rate, each priced from its priceMinor. Any other kind
        // shows one line built from priceType and priceUsdCents.
        if ("human".equals(word(project, "kind"))) {
            List<JSONObject> rates = NativeBooking.offeredRates(project);
            if (rates.isEmpty()) {
                commercial.addView(a.label(t("暂无可购买的语音或视频服务。",
                    "暫無可購買的語音或視訊服務。", "No voice or video format is available for purchase."),
                    14, a.muted(), false));
            }
            for (JSONObject rate : rates) {
                priceLine(commercial, channelLine(rate), NativeCoins.of(a, rate.optInt("priceMinor")));
            }
        } else {
            JSONArray usd = project.optJSONArray("priceUsdCents");
            // -1 means no positive price was found. The loop stops at the first positive entry,
            // and optInt(i, -1) counts non-numeric entries as missing. Example: [0, 1500, 2000]
            // gives 1500.
            int cents = -1;
            for (int i = 0; usd != null && i < usd.length() && cents < 0; i++) {
                if (usd.optInt(i, -1) > 0) cents = usd.optInt(i);
            }
            String type = word(project, "priceType");
            String priceLabel = "fixed".equals(type) ? t("价格", "價格", "Price")
                : "reference".equals(type) ? t("参考价", "參考價", "Reference price")
                : t("待报价", "待報價", "Quote pending");
            // The amount is left blank for "pending" or when there is no positive price, so
            // priceLine shows the label alone.
            String amount = "pending".equals(type) || cents < 0 ? "" : NativeCoins.of(a, cents);
            priceLine(commercial, priceLabel, amount);
        }
        String priceNote = translated(project, "priceNote");
        if (!priceNote.isEmpty()) {
            TextView arrangement = a.label(t("价格与安排说明", "價格與安排說明", "Price and arrangements"),
                11, a.ink(), true);
            arrangement.setPadding(0, a.dp(8), 0, a.dp(3));
            commercial.addView(arrangement);
            TextView detail = a.label(priceNote, 12, a.muted(), false);
            detail.setLineSpacing(a.dp(3), 1f);
            commercial.addView(detail);
        }

        LinearLayout scope = projectCard(parent, t("服务范围", "服務範圍", "Service scope"));
        String notice = scopeNote(project);
        String boundary = translated(advisor, "boundary");
        // The advisor's boundary text is shown only when it differs from the scope note below it.
        if (!boundary.isEmpty() && !boundary.equals(notice)) {
            TextView boundaryText = a.label(boundary, 13, a.muted(), false);
            boundaryText.setLineSpacing(a.dp(4), 1f);
            boundaryText.setPadding(0, 0, 0, a.dp(8));
            scope.addView(boundaryText);
        }
        TextView scopeText = a.label(notice, 12, a.muted(), false);
        scopeText.setLineSpacing(a.dp(4), 1f);
        scope.addView(scopeText);

        TextView intake = art.lineAction(t("先整理我的问题", "先整理我的問題", "Sort out my question") + "  ↗",
            13, a.accent(), this::openUnderstanding);
        intake.setMinHeight(a.dp(44));
        art.add(parent, intake, 2, 4);

        LinearLayout actions = a.column();
        actions.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        actions.setBackground(a.glass(16));
        art.add(parent, actions, 6, 12);
        // The button appears only for bookable projects. The one project id checked here gets the
        // booking wording instead of the purchase wording.
        if (buyable) {
            a.action(actions,
                "mara-soul-dive".equals(word(project, "id"))
                    ? t("预约咨询", "預約諮詢", "Book a session")
                    : t("立即购买", "立即購買", "Buy now"),
                () -> startBooking(advisor, project, title));
        }

        LinearLayout engagement = new LinearLayout(a);
        engagement.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(engagement, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        String advisorId = word(advisor, "id");
        // A one-element array lets the click lambda reach the button that this same call creates,
        // which a plain local variable cannot do inside its own initializer.
        final TextView[] conversation = new TextView[1];
        conversation[0] = NativeAdvisorKit.contactButton(a,
            t("和达人对话", "和達人對話", "Contact this expert"),
            () -> NativeAdvisorKit.openChat(a, advisorId, null, conversation[0]));
        engagement.addView(conversation[0], new LinearLayout.LayoutParams(-2, -2));
        // A zero-width spacer with weight 1 pushes the favorite icon to the right edge of the row.
        engagement.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        TextView favorite = a.label("♧", 18, a.ink(), false);
        favorite.setGravity(Gravity.CENTER);
        favorite.setBackground(a.touchable(art.shape(
            NativeTheme.alpha(a.theme().panel, .70), NativeTheme.alpha(a.theme().panel, .70),
            a.hairline(), 24), 24));
        favorite.setFocusable(true);
        engagement.addView(favorite, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        get("/api/me", me -> {
            String userId = word(me.optJSONObject("user"), "userId");
            Runnable refreshFavorite = () -> {
                boolean favorited = favoriteIds(userId).contains(advisorId);
                favorite.setText(favorited ? "▣" : "♧");
                favorite.setContentDescription(favorited
                    ? t("取消收藏", "取消收藏", "Remove from saved")
                    : t("收藏", "收藏", "Save expert"));
            };
            refreshFavorite.run();
            // Checks for the same user as the control above, and then redraws from the stored set
            // instead of from toggleFavorite's return value.
            favorite.setOnClickListener(v -> get("/api/me", current -> {
                if (!userId.equals(word(current.optJSONObject("user"), "userId"))) return;
                toggleFavorite(userId, advisor);
                refreshFavorite.run();
            }, ignored -> {}));
        }, ignored -> favorite.setVisibility(View.GONE));
        TextView intro = art.lineAction(t("认识", "認識", "Meet ") + translated(advisor, "name") + "  ›",
            13, NativeLibraryArt.GOLD, () -> {
                if (advisorCatalog != null) openAdvisorPage(advisor, sortedActive(advisorCatalog, "projects"));
                else openAdvisor(advisorId);
            });
        art.add(parent, intro, 0, 6);
        // Records the view with the raw title from word, not the translated one.
        NativeAdvisorKit.noteView(a, "project", word(project, "id"), word(project, "title"));
    }

    /**
     * An empty user id hands the booking runnable to openHomeSignIn instead of starting it. If
     * /api/me itself fails, booking starts anyway.
     */
    private void startBooking(JSONObject advisor, JSONObject project, String projectTitle) {
        Runnable bookingStart = () ->
            new NativeBooking(a).start(advisor, project, translated(advisor, "name"), projectTitle);
        get("/api/me", session -> {
            if (word(session.optJSONObject("user"), "userId").isEmpty()) {
                a.openHomeSignIn(bookingStart);
                return;
            }
            bookingStart.run();
        }, ignored -> bookingStart.run());
    }

    /**
     * Returns the new panel so callers can append their own rows under its heading.
     */
    private LinearLayout projectCard(LinearLayout parent, String title) {
        LinearLayout section = a.panel(parent);
        TextView heading = a.label(title, 13, a.accent(), true);
        heading.setAccessibilityHeading(true);
        heading.setPadding(0, a.dp(2), 0, a.dp(8));
        section.addView(heading);
        return section;
    }

    private void projectSection(LinearLayout parent, String title, String text) {
        TextView body = a.label(text, 13, a.muted(), false);
        body.setLineSpacing(a.dp(4), 1f);
        projectCard(parent, title).addView(body);
    }

    /**
     * The label takes the remaining width through weight 1; an empty amount adds no second view.
     */
    private void priceLine(LinearLayout parent, String label, String amount) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(30));
        row.addView(a.label(label, 14, a.ink(), false),
            new LinearLayout.LayoutParams(0, -2, 1));
        if (!amount.isEmpty()) row.addView(a.label(amount, 14, a.gold(), true));
        parent.addView(row);
    }

    /**
     * Channels other than audio, video and text get the generic session label. Minutes take
     * priority over validHours. Example: audio with 30 minutes gives "<audio name> · 30 min"; with
     * 0 minutes and 24 validHours it gives "<audio name> · within 24 h".
     */
    private String channelLine(JSONObject rate) {
        String channel = word(rate, "channel");
        String label = "audio".equals(channel) || "video".equals(channel) || "text".equals(channel)
            ? channelName(channel) : t("咨询", "諮詢", "Session");
        int minutes = rate.optInt("minutes", 0);
        int validHours = rate.optInt("validHours", 0);
        if (minutes > 0) return t(label + " · " + minutes + " 分钟",
            label + " · " + minutes + " 分鐘",
            label + " · " + minutes + " min");
        if (validHours > 0) return t(label + " · " + validHours + " 小时内",
            label + " · " + validHours + " 小時內",
            label + " · within " + validHours + " h");
        return label;
    }

    /**
     * A raw numeric duration is printed as is with no unit, so 45 becomes "45"; any other
     * non-translated value gives "" and hides the line.
     */
    private String projectDuration(JSONObject project) {
        String translated = translated(project, "duration");
        if (!translated.isEmpty()) return translated;
        Object raw = project.opt("duration");
        return raw instanceof Number ? String.valueOf(raw) : "";
    }

    /**
     * The "ai" kind is checked before the specific project id, so an ai project with that id still
     * gets the ai note.
     */
    private String scopeNote(JSONObject project) {
        if ("ai".equals(word(project, "kind"))) {
            return t("梧梧解读用于文化体验与自我探索，不决定人生结局；具体范围与安排由真人确认。",
                "梧梧解讀用於文化體驗與自我探索，不決定人生結局；具體範圍與安排由真人確認。",
                "A Wuwu reading is for cultural exploration, not a verdict on your life; a human confirms its scope and arrangement.");
        }
        if ("mara-soul-dive".equals(word(project, "id"))) {
            return t("本服务仅提供预约语音，不提供文字、视频或立即接单。先申请，由 Mara 确认时间，再于通知后 12 小时内付款。",
                "本服務僅提供預約語音，不提供文字、影片或立即接單。先申請，由 Mara 確認時間，再於通知後 12 小時內付款。",
                "This service is a scheduled voice session only — no text, video or instant start. Apply first; Mara confirms a time, then payment is due within 12 hours of the notice.");
        }
        return t("不替他人下结论，不推断未证实的隐藏事实；文化体验与文字方法不等于医疗或心理治疗。",
            "不替他人下結論，不推斷未證實的隱藏事實；文化體驗與文字方法不等於醫療或心理治療。",
            "No conclusions are drawn for others and no unverified hidden facts are inferred; cultural exploration and written methods are not medical or psychological treatment.");
    }

    /**
     * These wrappers expose the private catalog and text helpers to other classes without changing
     * their behaviour.
     */
    static List<JSONObject> advisors(JSONObject catalog) { return sortedActive(catalog, "consultants"); }
    static String advisorPortrait(JSONObject advisor) { return portraitFor(advisor); }
    String advisorText(JSONObject item, String key) { return translated(item, key); }
    String projectPrice(JSONObject project) { return priceLabel(project); }
    /**
     * Builds an expert tile just to run its click handler, reusing whatever that tile does on tap
     * without adding it to any layout.
     */
    void openAdvisor(JSONObject advisor, JSONObject catalog) {
        expertTile(advisor, sortedActive(catalog, "projects")).performClick();
    }

    /**
     * Drops human projects whose advisorId matches no active consultant. removeIf changes the list
     * returned by humanProjects before it is handed back.
     */
    static List<JSONObject> consultations(JSONObject catalog) {
        List<JSONObject> advisors = sortedActive(catalog, "consultants");
        List<JSONObject> items = humanProjects(catalog);
        items.removeIf(item -> find(advisors, word(item, "advisorId")) == null);
        return items;
    }

    static JSONObject advisorOf(JSONObject catalog, JSONObject project) {
        return find(sortedActive(catalog, "consultants"), word(project, "advisorId"));
    }

    /**
     * The bundled localized copy is searched first. A remote article is used only if it has a
     * non-empty translated title; otherwise, and on any request failure, the knowledge list opens
     * instead.
     */
    void openKnowledgeArticle(String articleId) {
        JSONObject localized = NativePlatformCopy.localized(a, a.locale());
        JSONObject local = find(rows(localized, "articles"), articleId);
        if (local != null) { openArticle(local); return; }
        get("/api/catalog", catalog -> {
            JSONObject remote = find(rows(catalog, "articles"), articleId);
            if (remote == null || translated(remote, "title").isEmpty()) openKnowledge();
            else openArticle(remote);
        }, message -> openKnowledge());
    }

    /**
     * The callback runs only on success; a failed request is silently dropped.
     */
    void searchReadings(Consumer<JSONObject> onCatalog) {
        get("/api/wuwu-projects", catalog -> onCatalog.accept(readingCatalogueWithPublicCopy(catalog)),
            message -> {});
    }

    /**
     * Clears the parent and shows a loading state, then fetches "/api/me". With a user id it
     * fetches "/api/experiences" and checks ownership again before drawing any cards.
     */
    private void threads(LinearLayout parent) {
        parent.removeAllViews();
        loading(parent);
        // The error message is ignored, and the retry rebuilds the whole screen from the first
        // request.
        Consumer<String> failure = message -> failure(parent, () -> threads(parent));
        Consumer<JSONObject> signedIn = account -> {
            String userID = word(account.optJSONObject("user"), "userId");
            // An empty userId counts as signed out, so a prompt and a shortcut to tab 4 replace
            // the list.
            if (userID.isEmpty()) {
                parent.removeAllViews();
                a.text(parent, t("登录后可以查看你的记录。", "登入後可以查看你的紀錄。", "Sign in to read your records."));
                a.action(parent, t("前往我的", "前往我的", "Go to Me"), () -> a.select(4));
                return;
            }
            get("/api/experiences", reflections -> checkOwner(parent, userID, () -> {
                parent.removeAllViews();
                for (JSONObject reflection : rows(reflections, "records")) {
                    String kind = word(reflection, "kind");
                    // Only exploration, decision and context records become cards. Any other kind,
                    // or a missing one, is skipped.
                    if (!"exploration".equals(kind) && !"decision".equals(kind) && !"context".equals(kind)) continue;
                    String title = word(reflection, "title");
                    // Each card opens its own detail page. That page checks ownership again when
                    // it opens, since it can be opened long after the list was loaded.
                    a.card(parent, title, word(reflection, "summary"), () -> a.detail(title, detail -> {
                        loading(detail);
                        checkOwner(detail, userID, () -> {
                            detail.removeAllViews();
                            a.heading(detail, title, word(reflection, "createdAt"));
                            textIfPresent(detail, word(reflection, "summary"));
                            // The payload may be null when the record has none; it is passed to
                            // NativeDirection.read unchanged along with the kind.
                            NativeDirection.read(a, detail, kind, reflection.optJSONObject("payload"));
                        }, message -> failure(detail, () -> a.select(4)));
                    }));
                }
                // Zero children after the loop means no records came back or every one was
                // filtered out by kind, so an empty-state message is shown instead.
                if (parent.getChildCount() == 0) {
                    a.text(parent, t("暂时没有已保存的脉络记录。", "暫時沒有已儲存的脈絡紀錄。", "There are no saved threads yet."));
                }
            }, failure), failure);
        };
        get("/api/me", signedIn, failure);
    }

    // Runs ready only while the signed-in user is still the one the records were loaded for.
    private void checkOwner(LinearLayout parent, String userID, Runnable ready, Consumer<String> failure) {
        get("/api/me", account -> {
            // The account is fetched fresh on every check rather than cached, so a sign-out made
            // elsewhere is caught here.
            String currentUserID = word(account.optJSONObject("user"), "userId");
            // Calling equals on the stored userID means a null or missing current id just fails
            // the match instead of throwing.
            if (userID.equals(currentUserID)) {
                ready.run();
                return;
            }
            // On a mismatch, ready is never run, and the parent keeps only the notice and the
            // shortcut to tab 4.
            parent.removeAllViews();
            a.text(parent, t("登录状态已更新，请从「我的」继续。", "登入狀態已更新，請從「我的」繼續。", "Your sign-in changed. Continue from Me."));
            a.action(parent, t("前往我的", "前往我的", "Go to Me"), () -> a.select(4));
        }, failure);
    }

    /**
     * Lays out the landing page from top to bottom. The order of the calls here is the on-screen
     * order.
     */
    private void understanding(LinearLayout parent) {
        art.lead(parent, "WUVEN · FIND YOUR WAY", t("有件事想不通，从这里开始", "有件事想不通，從這裡開始", "Something on your mind? Start here."), t("先看见此刻的需要。得到一点清晰后，你可以继续，也可以停在这里。", "先看見此刻的需要。得到一點清晰後，你可以繼續，也可以停在這裡。", "Begin with what you need now. Take a little clarity with you, or stay and explore further."));
        art.promo(parent, "✧", t("和梧梧聊聊", "和梧梧聊聊", "Talk to Wuwu"), "", () -> a.openWuwu(null));
        art.lead(parent, t("不用先把事情整理好。", "不用先把事情整理好。", "You don’t need to have it all worked out."), t("从此刻最在意的一件事开始", "從此刻最在意的一件事開始", "Start with what matters to you now."), t("一点启发 · 一次整理 · 一个选择 · 一段延续", "一點啟發 · 一次整理 · 一個選擇 · 一段延續", "Inspiration · Reflection · Choice · Continuity"));
        understandingCards(parent);
        art.promo(parent, "◇", t("想和真人一起再看深一点？", "想和真人一起再看深一點？", "Would you like to go further with a person?"), t("真人咨询独立预约，无需先购买探索方法。", "真人諮詢獨立預約，無需先購買探索方法。", "Human consultations are separate. No method purchase is required."), () -> a.select(2));
        art.heading(parent, methodsTitle(), "");
        LinearLayout shelf = art.row(parent);
        art.equal(shelf, art.tile("/method-library/shelf-insideme-v1.webp", "Inside Me", t("公开示范", "公開示範", "Public example"), 0.72F, 15, () -> a.detail("Inside Me", this::insideMe)), 8);
        art.equal(shelf, art.tile("/method-library/shelf-lotr-v1.webp", "Love on the Rocks", t("三册关系方法", "三冊關係方法", "Three guides for relationships"), 0.72F, 15, this::openMethods), 8);
    }

    /**
     * Builds two rows of two equal-width cards. Each card opens its own flow through a method
     * reference.
     */
    private void understandingCards(LinearLayout parent) {
        String startLabel = t("从这里开始", "從這裡開始", "Start here");
        LinearLayout row = art.row(parent);
        art.equal(row, art.miniCard("✧", dailyTitle(), t("翻开一条启发，带走一个今天可以想想的问题。", "翻開一則啟發，帶走一個今天可以想想的問題。", "Open a reflection and take one useful question into your day."), startLabel, -381209271, true, this::openDailyMessage), 8);
        art.equal(row, art.miniCard("問", reflectionTitle(), t("直接说出困惑，再按需要整理事实、感受和未知。", "直接說出困惑，再按需要整理事實、感受與未知。", "Start with your question. Then make room for facts, feelings and what is still unknown."), startLabel, -432590771, true, this::openReflection), 8);
        row = art.row(parent);
        art.equal(row, art.miniCard("↗", decisionTitle(), t("看看你在意什么，比较选项的代价与还缺的信息。", "看看你在意什麼，比較選項的代價與還缺的資訊。", "Compare what matters, the trade-offs, and the information you still need."), startLabel, -381536978, true, this::openDecision), 8);
        art.equal(row, art.miniCard("∞", threadsTitle(), t("回看自己选择保存的记录，让新的理解接着发生。", "回看自己選擇保存的紀錄，讓新的理解接著發生。", "Return to the reflections you chose to save, with room for your understanding to change."), startLabel, -432654520, this::openThreads), 8);
    }

    /**
     * The ask block and the tarot block are added to the same parent in that order, so the ask
     * block appears above.
     */
    private void dailyMessage(LinearLayout parent) {
        new NativeDailyAsk(a).render(parent, "today", null);
        new NativeDailyTarot(a).render(parent);
    }

    /**
     * Reads the localized "methods" copy. The covers and the first detail are built before the
     * null check on root, so the selector still appears when that copy is absent.
     */
    private void methodLibrary(LinearLayout parent) {
        JSONObject root = NativePlatformCopy.localized(a, a.locale()).optJSONObject("methods");
        List<JSONObject> methods = copyObjects(root, "methods");
        art.add(parent, art.lineAction("←  " + t("返回探索工具", "返回探索工具", "Back to exploration tools"), 14, NativeLibraryArt.GOLD, a::back), 4, 13);

        LinearLayout reader = a.column();
        reader.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        reader.setBackground(art.shape(a.theme().tone(-1105061336), a.theme().tone(-568782051), NativeLibraryArt.EDGE, 18));
        art.add(reader, art.note(methodsTitle(), 12), 0, 7);
        art.add(reader, art.title(t("有些心事，值得换一种问法。", "有些心事，值得換一種問法。", "Some things need a different question."), 23), 0, 8);
        art.add(reader, art.note(t("把关系看清楚，不必急着下结论。这里收藏有方向、有边界的探索方法。", "把關係看清楚，不必急著下結論。這裡收藏有方向、有邊界的探索方法。", "See a relationship more clearly, without rushing to conclusions. These methods offer a direction and clear boundaries."), 14), 0, 3);
        art.add(reader, art.lineAction("Inside Me  ↗", 13, NativeLibraryArt.GOLD, () -> a.detail("Inside Me", "methods", 1, this::insideMe)), 0, 0);
        art.add(parent, reader, 0, 12);

        LinearLayout selector = a.column();
        selector.setPadding(a.dp(16), a.dp(17), a.dp(16), a.dp(16));
        selector.setBackground(art.shape(a.theme().tone(-736291037), a.theme().tone(-568518877), 0, 18));
        art.add(parent, selector, 0, 10);
        art.add(selector, art.title(t("此刻，你想看清关系里的什么？", "此刻，你想看清關係裡的什麼？", "What would you like to see more clearly in your relationship?"), 19), 0, 19);

        LinearLayout coverRow = art.row(selector);
        LinearLayout detail = a.column();
        detail.setPadding(a.dp(15), a.dp(14), a.dp(15), a.dp(14));
        detail.setBackground(art.shape(a.theme().tone(-165800414), a.theme().tone(-132574178), NativeLibraryArt.EDGE, 15));
        // selected is an effectively final copy of i for the click handler. For i = 1 the cover
        // loads "book-b.webp" and is labelled "B — " plus the title.
        for (int i = 0; i < BOOKS.length; i++) {
            int selected = i;
            String title = display(BOOKS[i].title);
            View cover = art.volume("/method-library/book-" + (char) ('a' + i) + ".webp", (char) ('A' + i) + " — " + title, title, () -> {
                // Selection is exclusive: a tap marks only the tapped cover and clears the rest.
                for (int j = 0; j < coverRow.getChildCount(); j++) coverRow.getChildAt(j).setSelected(j == selected);
                replaceMethod(detail, selected, root, methods);
            });
            // The first cover starts selected, which matches the replaceMethod call with index 0
            // below.
            cover.setSelected(i == 0);
            art.equal(coverRow, cover, 8);
        }
        art.add(selector, detail, 8, 0);
        replaceMethod(detail, 0, root, methods);

        if (root == null) return;
        JSONObject collection = root.optJSONObject("collection");
        if (collection != null) {
            String title = word(collection, "name"), body = word(collection, "subtitle");
            art.promo(parent, "A—C", title, body, () -> {
                for (int i = 0; i < coverRow.getChildCount(); i++) coverRow.getChildAt(i).setSelected(false);
                // After every cover is cleared, index -1 is passed instead of a book position for
                // the collection view.
                replaceMethod(detail, -1, root, methods);
                // Asks the scroll container to bring the top 180dp of the detail panel into view.
                detail.requestRectangleOnScreen(new Rect(0, 0, detail.getWidth(), a.dp(180)), false);
            });
        }
        JSONObject insideMe = root.optJSONObject("inside");
        if (insideMe != null) art.promo(parent, "◇", word(insideMe, "title"), word(insideMe, "body"), this::openInsideMe);

        // Falls back to the built-in "Questions" title when faqTitle is empty.
        LinearLayout faqPanel = art.disclosure(parent, or(word(root, "faqTitle"), t("常见问题", "常見問題", "Questions")));
        JSONArray faq = NativePlatformCopy.rows(root, "faq");
        for (int i = 0; i < faq.length(); i++) {
            JSONArray row = faq.optJSONArray(i);
            // Each FAQ row is read as an array of question, answer and tag. Rows that are not
            // arrays, and rows tagged "purchase", are skipped.
            if (row == null || "purchase".equals(row.optString(2))) continue;
            // Every kept question gets its own nested disclosure inside faqPanel, with the answer
            // as its text.
            a.text(art.disclosure(faqPanel, row.optString(0)), row.optString(1));
        }
        a.text(parent, word(root, "closing"));
    }

    // An index of -1 shows the collection overview; any other index shows that book.
    private void replaceMethod(LinearLayout content, int index, JSONObject shelf, List<JSONObject> books) {
        // Clearing first lets the overview and a book page replace each other in the same
        // container instead of stacking.
        content.removeAllViews();
        if (index == -1) {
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
        Book builtIn = BOOKS[index];
        // The JSON book is used only when the index lies inside the shelf list. For example, with
        // two JSON books, index 2 falls back to the built-in title, note and questions alone.
        JSONObject book = index < books.size() ? books.get(index) : null;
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
    private boolean readingMatches(JSONObject reading, JSONObject host, String q) {
        return matches(q, readingName(reading), localized(reading.optJSONObject("summary")), word(reading, "id"),
                host == null ? "" : readingName(host), String.valueOf(reading.optJSONObject("name")));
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
        /**
         * Scores per focus dimension. While this is null, recommendations uses the general or
         * loading description instead of a personalised one.
         */
        private JSONObject dimensions;
        /**
         * While savedOnly is set and this is still null, sections shows a loading state instead of
         * the list.
         */
        private String owner;
        /**
         * Only picks the loading description, and only while dimensions is null.
         */
        private boolean reading;
        private boolean savedOnly;
        /**
         * "ALL", "all" and the empty advisor id are the "no filter" keys, and choices puts each of
         * them first in its key list.
         */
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
