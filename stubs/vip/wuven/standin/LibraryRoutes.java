/*
 * Stand-in routes for the library (part of the app.example stand-in, see StandIn): the AI reading
 * catalogue (/api/wuwu-projects, the seed's "readings"), the member's saved exploration records
 * (/api/experiences, kept per member under "experiences"), interest events from advisor and tool
 * pages (/api/member-interests, kept per member under "interests") and the site search
 * (/api/search). Search looks through the catalog's advisors, projects and articles and the seed's
 * "search" tools for the words of the question, in the request's language, and writes its short
 * answer from what it found; a question that looks like personal details (an email address or a
 * long number) is not searched and gets the local-only answer.
 */
package vip.wuven.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryRoutes {
  /** Records kept per member, newest first; older ones beyond this are dropped. */
  private static final int KEEP = 200;

  private LibraryRoutes() {}

  /** The library's routes, with the bookings they lead to (payments: PaymentRoutes). */
  public static void register(Routes routes) {
    BookingRoutes.register(routes);
    routes.get("/api/wuwu-projects", req -> State.copy(req.state.area("readings")));
    routes.get("/api/experiences", LibraryRoutes::records);
    routes.post("/api/experiences", LibraryRoutes::keep);
    routes.delete("/api/experiences/{id}", LibraryRoutes::forget);
    routes.post("/api/member-interests", LibraryRoutes::interest);
    routes.post("/api/search", LibraryRoutes::search);
  }

  /** The member's list under an area keyed by userId, created empty. */
  private static JSONArray own(Req req, String area) {
    JSONObject byMember = req.state.area(area);
    JSONArray list = byMember.optJSONArray(req.userId());
    if (list == null) {
      list = new JSONArray();
      State.put(byMember, req.userId(), list);
    }
    return list;
  }

  private static Object records(Req req) {
    req.requireMember();
    return State.obj("records", own(req, "experiences"));
  }

  /** Keeps a record as sent, with its id, owner and time added; it goes first in the list. */
  private static Object keep(Req req) {
    req.requireMember();
    String kind = req.str("kind");
    if (kind.isEmpty() || kind.length() > 40 || req.str("title").length() > 200) {
      throw Fail.bad("invalid_record");
    }
    JSONObject record = State.copy(req.body);
    State.put(record, "id", State.uuid());
    State.put(record, "createdAt", PaymentRoutes.now());
    JSONArray list = own(req, "experiences");
    JSONArray next = new JSONArray().put(record);
    for (int i = 0; i < list.length() && next.length() < KEEP; i++) next.put(list.opt(i));
    State.put(req.state.area("experiences"), req.userId(), next);
    return Reply.status(201, State.obj("record", record));
  }

  private static Object forget(Req req) {
    req.requireMember();
    if (State.remove(own(req, "experiences"), "id", req.param("id")) == 0) throw Fail.missing();
    return State.obj("deleted", true);
  }

  /** One view, favorite or unfavorite of an advisor, project or tool; kept newest first. */
  private static Object interest(Req req) {
    req.requireMember();
    String action = req.str("action"), kind = req.str("kind"), item = req.str("itemId");
    if (!action.matches("view|favorite|unfavorite") || kind.isEmpty()
        || !item.matches("[\\w:.-]{1,160}") || req.str("title").isEmpty()
        || req.str("title").length() > 120) {
      throw Fail.bad("invalid_interest");
    }
    JSONArray list = own(req, "interests");
    JSONArray next = new JSONArray().put(State.obj("action", action, "kind", kind,
        "itemId", item, "title", req.str("title"), "at", PaymentRoutes.now()));
    for (int i = 0; i < list.length() && next.length() < KEEP; i++) next.put(list.opt(i));
    State.put(req.state.area("interests"), req.userId(), next);
    return State.obj("ok", true);
  }

  /** One place a search can lead to, with the words it is found by. */
  private static final class Hit {
    final JSONObject result;
    final String words;
    int score;

    Hit(JSONObject result, String words) {
      this.result = result;
      this.words = words.toLowerCase(Locale.ROOT);
    }
  }

  private static Object search(Req req) {
    if (!req.body.optBoolean("consent")) throw Fail.bad("consent_required");
    String query = req.str("query");
    if (query.length() < 2 || query.length() > 160) throw Fail.bad("invalid_query");
    if (query.matches("(?s).*([^\\s@]+@[^\\s@]+\\.[^\\s@]+|\\d[\\d\\s-]{6,}\\d).*")) {
      return State.obj("mode", "local", "reason", "private_query", "answer", "",
          "results", new JSONArray());
    }
    String scope = req.str("scope");
    List<Hit> hits = new ArrayList<>();
    if (!"tools".equals(scope)) {
      advisorsAndProjects(req, hits, "library".equals(scope));
      articles(req, hits);
    }
    if (!"library".equals(scope)) tools(req, hits);
    Set<String> keys = keys(query);
    List<Hit> found = new ArrayList<>();
    for (Hit hit : hits) {
      for (String key : keys) if (hit.words.contains(key)) hit.score += key.length();
      if (hit.score > 0) found.add(hit);
    }
    // Best first; equal scores keep catalog order.
    found.sort((a, b) -> Integer.compare(b.score, a.score));
    JSONArray results = new JSONArray();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < found.size() && i < 6; i++) {
      results.put(found.get(i).result);
      if (titles.size() < 3) titles.add(found.get(i).result.optString("title"));
    }
    String answer = titles.isEmpty()
        ? req.t("没有找到与「" + query + "」直接相关的内容，可以换个说法再试。",
            "沒有找到與「" + query + "」直接相關的內容，可以換個說法再試。",
            "Nothing on Wuven matches “" + query + "” directly. Try putting it another way.")
        : req.t("关于「" + query + "」，可以先看看：" + String.join("、", titles) + "。",
            "關於「" + query + "」，可以先看看：" + String.join("、", titles) + "。",
            "For “" + query + "”, you could start with: " + String.join(", ", titles) + ".");
    return State.obj("mode", "ai", "answer", answer, "results", results);
  }

  /**
   * What a question is searched by: its words, and for text without spaces (Chinese) every two
   * neighbouring characters as well, so "塔罗关系" finds both "塔罗" and "关系".
   */
  static Set<String> keys(String query) {
    Set<String> keys = new LinkedHashSet<>();
    for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,，。.?？!！、]+")) {
      if (word.isEmpty()) continue;
      if (word.codePoints().allMatch(c -> c < 0x2E80)) {
        if (word.length() >= 2) keys.add(word);
        continue;
      }
      int[] points = word.codePoints().toArray();
      if (points.length == 1) keys.add(word);
      for (int i = 0; i + 1 < points.length; i++) keys.add(new String(points, i, 2));
    }
    return keys;
  }

  /** translations[app locale][key], else the key itself. */
  private static String translated(Req req, JSONObject item, String key) {
    JSONObject translations = item.optJSONObject("translations");
    JSONObject local = translations == null ? null : translations.optJSONObject(req.locale);
    String value = local == null ? "" : local.optString(key).trim();
    return value.isEmpty() ? item.optString(key).trim() : value;
  }

  /** Every language's text of key, for matching a question asked in any of them. */
  private static String everyLanguage(JSONObject item, String key) {
    StringBuilder out = new StringBuilder(item.optString(key));
    JSONObject translations = item.optJSONObject("translations");
    if (translations != null) {
      for (String language : State.keys(translations)) {
        JSONObject local = translations.optJSONObject(language);
        if (local != null) out.append(' ').append(local.opt(key) == null ? "" : local.opt(key));
      }
    }
    return out.toString();
  }

  private static String href(String page, String name, String value) {
    return "/?page=" + page + "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static JSONObject result(String id, String kind, String title, String summary,
      String href) {
    return State.obj("id", id, "kind", kind, "title", title,
        "summary", summary.length() > 160 ? summary.substring(0, 160) : summary, "href", href);
  }

  private static void advisorsAndProjects(Req req, List<Hit> hits, boolean projectsOnly) {
    JSONArray consultants = req.state.list("catalog.consultants");
    for (int i = 0; i < consultants.length() && !projectsOnly; i++) {
      JSONObject advisor = consultants.optJSONObject(i);
      if (!advisor.optBoolean("active", true)) continue;
      String id = advisor.optString("id");
      hits.add(new Hit(result("advisor:" + id, "advisor", translated(req, advisor, "name"),
          translated(req, advisor, "title"), href("advisors", "advisor", id)),
          String.join(" ", everyLanguage(advisor, "name"), everyLanguage(advisor, "title"),
              everyLanguage(advisor, "specialties"), advisor.optString("tradition"))));
    }
    JSONArray projects = req.state.list("catalog.projects");
    for (int i = 0; i < projects.length(); i++) {
      JSONObject project = projects.optJSONObject(i);
      JSONObject advisor = State.find(consultants, "id", project.optString("advisorId"));
      if (!project.optBoolean("active", true) || advisor == null
          || !advisor.optBoolean("active", true)) {
        continue;
      }
      String id = project.optString("id");
      hits.add(new Hit(result("project:" + id, "project", translated(req, project, "title"),
          translated(req, project, "summary"), href("advisors", "project", id)),
          String.join(" ", everyLanguage(project, "title"), everyLanguage(project, "summary"),
              everyLanguage(project, "groupTitle"), everyLanguage(advisor, "name"))));
    }
  }

  private static void articles(Req req, List<Hit> hits) {
    JSONArray articles = req.state.list("catalog.articles");
    for (int i = 0; i < articles.length(); i++) {
      JSONObject article = articles.optJSONObject(i);
      if (!article.optBoolean("active", true)) continue;
      String id = article.optString("id");
      hits.add(new Hit(result("article:" + id, "article", translated(req, article, "title"),
          translated(req, article, "excerpt"), href("library", "article", id)),
          String.join(" ", everyLanguage(article, "title"), everyLanguage(article, "excerpt"),
              everyLanguage(article, "body"))));
    }
  }

  /** The three languages of a seed text {"zh", "tw", "en"}. */
  private static String texts(JSONObject text) {
    return text == null ? "" : String.join(" ", text.optString("zh"), text.optString("tw"),
        text.optString("en"));
  }

  private static void tools(Req req, List<Hit> hits) {
    JSONArray tools = req.state.list("search.tools");
    for (int i = 0; i < tools.length(); i++) {
      JSONObject tool = tools.optJSONObject(i);
      String id = tool.optString("id");
      JSONObject title = tool.optJSONObject("title"), summary = tool.optJSONObject("summary");
      hits.add(new Hit(result("tool:" + id, "tool", String.valueOf(req.local(title)),
          String.valueOf(req.local(summary)), href("tools", "tool", id)),
          String.join(" ", id, texts(title), texts(summary))));
    }
  }
}
