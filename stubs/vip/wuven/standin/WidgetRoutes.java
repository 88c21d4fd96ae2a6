/*
 * Stand-in routes for the home-screen widgets (part of the app.example stand-in, see StandIn; the
 * Xiwu card asks the same server under service.example, and routes go by path alone).
 * GET /api/app/widget answers the summary the Today, Next, Unread and Xiwu widgets draw, for the
 * member whose widget token (AccountRoutes' /api/app/widget-token, kept in account.widgetTokens)
 * comes as the bearer: the day's almanac line, the member's personal tile and daily tarot card,
 * the soonest scheduled consultation and the unread total of the inbox, each read from the other
 * areas' own routes as that member. GET /api/app/widget-gift tells whether the one-time widget
 * coin gift (seed "widgets".gift) is still open to the member, and POST .../claim pays it once
 * per member and per phone into the wallet, refusing a claim with no widget placed or from a
 * device that holds no widget token; errors carry "reason" as NativeWidgetGift reads them.
 */
package vip.wuven.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetRoutes {
  /** The route table, kept to read other areas' answers as the widget's member. */
  private static Routes table;

  private WidgetRoutes() {}

  public static void register(Routes routes) {
    table = routes;
    routes.get("/api/app/widget", WidgetRoutes::widget);
    routes.get("/api/app/widget-gift", WidgetRoutes::gift);
    routes.post("/api/app/widget-gift/claim", WidgetRoutes::claim);
  }

  // ── the widgets' summary ─────────────────────────────────────────────────────────────────

  private static Object widget(Req req) {
    String bearer = req.header("authorization");
    String token = bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : "";
    String userId = owner(req, token);
    if (userId == null || req.state.member(userId) == null) throw new Fail(401, "invalid_token");
    LocalDate date = HomeRoutes.date(req);
    JSONObject almanac = HomeRoutes.almanac(req, date);
    String line = almanac.optString("day")
        + (almanac.optString("good").isEmpty() ? ""
            : req.t(" · 宜", " · 宜", " · Good for ") + almanac.optString("good"));
    JSONObject home = as(req, userId, "/api/home-today", "personal=1&date=" + date);
    JSONObject tiles = home.optJSONObject("tiles");
    JSONObject tarot = as(req, userId, "/api/daily-tarot", "date=" + date)
        .optJSONObject("draw");
    JSONObject today = State.obj("date", date.toString(), "almanac", line,
        "fortune", tiles == null ? "" : tiles.optString("today"),
        "card", tarot == null ? "" : cardName(tarot.optString("cardId")));
    JSONObject out = State.obj("today", today,
        "unread", State.obj("count", as(req, userId, "/api/chat", "").optInt("unreadTotal")));
    JSONObject next = next(req, userId);
    if (next != null) State.put(out, "next", next);
    return out;
  }

  /** The member holding this widget token while it is unexpired, or null. */
  private static String owner(Req req, String token) {
    JSONObject all = req.state.area("account").optJSONObject("widgetTokens");
    if (token.isEmpty() || all == null) return null;
    for (String userId : State.keys(all)) {
      JSONObject devices = all.optJSONObject(userId);
      for (String device : devices == null ? List.<String>of() : State.keys(devices)) {
        JSONObject held = devices.optJSONObject(device);
        if (held != null && token.equals(held.optString("token"))
            && Instant.parse(held.optString("expiresAt")).isAfter(Instant.now())) {
          return userId;
        }
      }
    }
    return null;
  }

  /**
   * The member's soonest booking with a time set (its own scheduledAt or its soul dive's) that
   * started less than an hour ago or is still to come, as the Next widget reads it.
   */
  private static JSONObject next(Req req, String userId) {
    JSONArray bookings = req.state.list("consultations.bookings");
    JSONObject best = null;
    Instant bestAt = null;
    Instant since = Instant.now().minusSeconds(3600);
    for (int i = 0; i < bookings.length(); i++) {
      JSONObject booking = bookings.optJSONObject(i);
      if (booking == null || !userId.equals(booking.optString("userId"))
          || booking.optString("status").matches("cancelled|expired|completed|refunded")) {
        continue;
      }
      JSONObject dive = booking.optJSONObject("soulDive");
      String when = booking.optString("scheduledAt",
          dive == null ? "" : dive.optString("scheduledAt"));
      Instant at;
      try {
        at = Instant.parse(when);
      } catch (RuntimeException unset) {
        continue;
      }
      if (at.isBefore(since) || (bestAt != null && !at.isBefore(bestAt))) continue;
      best = booking;
      bestAt = at;
    }
    if (best == null) return null;
    JSONObject snapshot = best.optJSONObject("projectSnapshot");
    JSONObject translations = snapshot == null ? null : snapshot.optJSONObject("translations");
    JSONObject own = translations == null ? null : translations.optJSONObject(req.locale);
    String title = own != null ? own.optString("title") : best.optString("projectTitle");
    return State.obj("id", best.optString("id"), "startAt", bestAt.toString(),
        "teacherName", best.optString("advisorName"), "title", title);
  }

  /** "the-high-priestess" → "The High Priestess". */
  private static String cardName(String id) {
    StringBuilder out = new StringBuilder();
    for (String word : id.split("[-_]")) {
      if (word.isEmpty()) continue;
      if (out.length() > 0) out.append(' ');
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  /** Another area's GET answer as userId sees it, through a session opened for the call only. */
  private static JSONObject as(Req req, String userId, String path, String query) {
    String session = req.state.signIn(userId);
    try {
      Req inner = new Req("GET", path, query, Map.of(
          "Cookie", List.of(State.MEMBER_COOKIE + "=" + session),
          "X-Wuven-Locale", List.of(req.locale)), null, req.state);
      Routes.Handler handler = table.find(inner);
      Object out = handler == null ? null : handler.answer(inner);
      return out instanceof JSONObject ? (JSONObject) out
          : out instanceof Reply && ((Reply) out).json != null ? ((Reply) out).json
          : new JSONObject();
    } catch (Exception failed) {
      return new JSONObject();
    } finally {
      req.state.signOut(session);
    }
  }

  // ── the widget gift ──────────────────────────────────────────────────────────────────────

  private static JSONObject offer(Req req) {
    JSONObject gift = req.state.area("widgets").optJSONObject("gift");
    return gift == null ? new JSONObject() : gift;
  }

  private static JSONArray claims(Req req) {
    return req.state.list("widgets.claims");
  }

  /** Open while the seed says so and today's budget of claims is not used up. */
  private static boolean open(Req req) {
    JSONObject gift = offer(req);
    if (!gift.optBoolean("available")) return false;
    String today = LocalDate.now(HomeRoutes.zone(req)).toString();
    int made = 0;
    JSONArray all = claims(req);
    for (int i = 0; i < all.length(); i++) {
      if (today.equals(all.optJSONObject(i).optString("day"))) made++;
    }
    return made < gift.optInt("budgetPerDay", Integer.MAX_VALUE);
  }

  private static Object gift(Req req) {
    JSONObject gift = offer(req);
    JSONObject out = State.obj("platform", req.q("platform", "android"),
        "signedIn", req.member != null, "minMinor", gift.optLong("minMinor", 80),
        "maxMinor", gift.optLong("maxMinor", 1980));
    if (req.member == null) return State.put(out, "available", false);
    JSONObject mine = State.find(claims(req), "userId", req.userId());
    State.put(out, "claimed", mine != null);
    State.put(out, "amountMinor", mine == null ? 0 : mine.optLong("amountMinor"));
    return State.put(out, "available", mine != null || open(req));
  }

  private static Reply refuse(int status, String reason) {
    return Reply.status(status, State.obj("ok", false, "reason", reason, "code", reason));
  }

  private static Object claim(Req req) {
    String userId = req.requireMember().optString("userId");
    String deviceId = req.str("deviceId");
    JSONArray widgets = req.body.optJSONArray("widgets");
    if (widgets == null || widgets.length() == 0) return refuse(400, "no_widget");
    JSONObject mine = State.find(claims(req), "userId", userId);
    if (mine != null) {
      return State.obj("ok", true, "alreadyClaimed", true, "amountMinor", mine.optLong("amountMinor"));
    }
    if (!open(req)) return refuse(403, "not_available");
    JSONObject tokens = req.state.area("account").optJSONObject("widgetTokens");
    JSONObject devices = tokens == null ? null : tokens.optJSONObject(userId);
    if (deviceId.isEmpty() || devices == null || !devices.has(deviceId)) {
      return refuse(412, "no_device");
    }
    if (State.find(claims(req), "deviceId", deviceId) != null) return refuse(409, "device_used");
    JSONObject gift = offer(req);
    long min = gift.optLong("minMinor", 80), max = Math.max(min, gift.optLong("maxMinor", 1980));
    // The amount follows from the member and the phone, in steps of ten.
    long amount = min + Math.floorMod((userId + "|" + deviceId).hashCode(), (max - min) / 10 + 1) * 10;
    JSONObject entry = WalletRoutes.post(req.state, userId, "bonus", amount,
        State.obj("source", "widget_gift"));
    claims(req).put(State.obj("userId", userId, "deviceId", deviceId, "amountMinor", amount,
        "widgets", widgets, "ledgerId", entry.optString("id"), "at", Instant.now().toString(),
        "day", LocalDate.now(HomeRoutes.zone(req)).toString()));
    return State.obj("ok", true, "alreadyClaimed", false, "amountMinor", amount);
  }
}
