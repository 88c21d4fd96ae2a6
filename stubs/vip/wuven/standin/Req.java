/*
 * One request as a stand-in route sees it (part of the app.example stand-in, see StandIn): method,
 * path, path parameters from the route pattern, query, headers, raw body and its JSON form, the
 * app's locale, the session cookies NativeSession sends and the member they sign in, plus the
 * shared State. Small helpers read fields, pick the locale's text and page lists.
 */
package vip.wuven.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Req {
  public final String method;
  /** Path without the query, e.g. "/api/home-today". */
  public final String path;
  /** First value of each query parameter, decoded. */
  public final Map<String, String> query;
  /** Parameters named in the route pattern, e.g. {id} in "/api/shop/products/{id}". */
  public final Map<String, String> params = new LinkedHashMap<>();
  /** Request headers, names in lower case, first value each. */
  public final Map<String, String> headers;
  /** Cookies from the Cookie header. */
  public final Map<String, String> cookies;
  public final byte[] raw;
  /** The body parsed as a JSON object; empty when there is none or it is not JSON. */
  public final JSONObject body;
  /** The app's locale from X-Wuven-Locale or ?lang=: "zh-CN", "zh-TW" or "en". */
  public final String locale;
  /** Session token from the wuven_member_session cookie, or "". */
  public final String token;
  /** The signed-in member's record in State (live, may be changed), or null when signed out. */
  public final JSONObject member;
  public final State state;

  Req(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] raw,
      State state) {
    this.method = method;
    this.path = path;
    this.state = state;
    this.raw = raw == null ? new byte[0] : raw;
    Map<String, String> q = new LinkedHashMap<>();
    if (rawQuery != null && !rawQuery.isEmpty()) {
      for (String pair : rawQuery.split("&")) {
        if (pair.isEmpty()) continue;
        int eq = pair.indexOf('=');
        String name = decode(eq < 0 ? pair : pair.substring(0, eq));
        String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
        q.putIfAbsent(name, value);
      }
    }
    query = Collections.unmodifiableMap(q);
    Map<String, String> h = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (header.getKey() != null && !header.getValue().isEmpty()) {
        h.put(header.getKey().toLowerCase(), header.getValue().get(0));
      }
    }
    this.headers = Collections.unmodifiableMap(h);
    Map<String, String> c = new LinkedHashMap<>();
    for (String part : h.getOrDefault("cookie", "").split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) c.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    cookies = Collections.unmodifiableMap(c);
    JSONObject parsed = new JSONObject();
    if (this.raw.length > 0 && this.raw[0] == '{') {
      try {
        parsed = new JSONObject(new String(this.raw, StandardCharsets.UTF_8));
      } catch (Exception notJson) {
        parsed = new JSONObject();
      }
    }
    body = parsed;
    String lang = h.getOrDefault("x-wuven-locale", q.getOrDefault("lang",
        q.getOrDefault("locale", "zh-CN")));
    locale = lang.startsWith("en") ? "en" : lang.equals("zh-TW") || lang.equals("zh-HK")
        || lang.equals("zh-Hant") ? "zh-TW" : "zh-CN";
    token = c.getOrDefault(State.MEMBER_COOKIE, "");
    member = state.memberForToken(token);
  }

  private static String decode(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (Exception bad) {
      return value;
    }
  }

  /** The signed-in member, or Fail 401 not_signed_in. */
  public JSONObject requireMember() {
    if (member == null) throw Fail.signedOut();
    return member;
  }

  /** The member's userId, or "" when signed out. */
  public String userId() { return member == null ? "" : member.optString("userId"); }

  public String param(String name) { return params.getOrDefault(name, ""); }

  /** Query parameter, or fallback when absent. */
  public String q(String name, String fallback) { return query.getOrDefault(name, fallback); }

  public int qInt(String name, int fallback) {
    try {
      return Integer.parseInt(query.getOrDefault(name, ""));
    } catch (NumberFormatException absent) {
      return fallback;
    }
  }

  /** Body field as text, trimmed; "" when absent. */
  public String str(String name) {
    Object value = body.opt(name);
    return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
  }

  public String header(String name) { return headers.getOrDefault(name.toLowerCase(), ""); }

  /** Picks the locale's text: simplified, traditional, english. */
  public String t(String simplified, String traditional, String english) {
    return "en".equals(locale) ? english : "zh-TW".equals(locale) ? traditional : simplified;
  }

  /**
   * A copy of value with every localized text {"zh": .., "tw": .., "en": ..} (the seed file's
   * form) replaced by the locale's string; other values are copied as they are.
   */
  public Object local(Object value) {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      if (State.isText(object)) {
        String zh = object.optString("zh");
        return t(zh, object.optString("tw", zh), object.optString("en", zh));
      }
      JSONObject copy = new JSONObject();
      for (String key : State.keys(object)) {
        try {
          copy.put(key, local(object.opt(key)));
        } catch (Exception impossible) {
          throw new IllegalStateException(impossible);
        }
      }
      return copy;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      JSONArray copy = new JSONArray();
      for (int i = 0; i < array.length(); i++) copy.put(local(array.opt(i)));
      return copy;
    }
    return value;
  }

  /** local() for an object. */
  public JSONObject localObject(JSONObject value) {
    return value == null ? new JSONObject() : (JSONObject) local(value);
  }

  /** local() for an array. */
  public JSONArray localArray(JSONArray value) {
    return value == null ? new JSONArray() : (JSONArray) local(value);
  }

  /**
   * One page of items as asked by ?offset=&limit= (or ?page=&pageSize=, page from 1), put into a
   * new object under key with total, offset, limit and hasMore / nextOffset.
   */
  public JSONObject page(JSONArray items, String key, int defaultLimit) {
    int limit = Math.max(1, Math.min(100, qInt("limit", qInt("pageSize", defaultLimit))));
    int offset = Math.max(0, qInt("offset", (Math.max(1, qInt("page", 1)) - 1) * limit));
    JSONArray slice = new JSONArray();
    for (int i = offset; i < Math.min(items.length(), offset + limit); i++) {
      slice.put(local(items.opt(i)));
    }
    boolean more = offset + limit < items.length();
    try {
      return new JSONObject().put(key, slice).put("total", items.length()).put("offset", offset)
          .put("limit", limit).put("hasMore", more)
          .put("nextOffset", more ? offset + limit : JSONObject.NULL);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
