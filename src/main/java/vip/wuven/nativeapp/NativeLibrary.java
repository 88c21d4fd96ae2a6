/*
 * Builds the library pages: the explore page, the knowledge base, saved experts and the reading
 * catalog, each as a page builder handed to a.detail or filled directly into a LinearLayout. Every
 * builder shares one NativeLibraryArt helper, and remote lists are fetched from the READINGS and
 * CATALOG paths through load or get. The knowledge base merges articles from the localized bundle
 * with the remote catalog and redraws one list whenever the query or category changes. Saved
 * experts are kept per account email in a private SharedPreferences file.
 */
package vip.wuven.nativeapp;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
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

    // Each book has a title, a one-line note and five questions, each in simplified, traditional and English.
    private static final class Book { final String[] title, note; final String[][] questions; Book(String[] t,String[] n,String[][] q){title=t;note=n;questions=q;} }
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
    private final NativeLibraryArt art;
    private JSONObject siteConfig;
    private JSONObject advisorCatalog;

    /**
     * One NativeLibraryArt is made per library and passed on to the tools and atlas helpers, so
     * all pages share it.
     */
    NativeLibrary(NativeActivity a) { this.a = a; this.art=new NativeLibraryArt(a); }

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

}
