/*
 * Stand-in routes for the two personal products sold one by one (part of the app.example
 * stand-in, see StandIn; registered by ReadingRoutes): the Maya personal reading
 * (/api/maya/personal, US$5.00 an order, one order per birth date) and Inside Me (/api/inside-me,
 * NT$390, one order per member at a time). An order opens a payment request (PaymentRoutes) and
 * its checkout starts an unpaid card session with the seed's provider; it stays pending until a
 * test says the provider was paid and a reconcile settles it, which makes the order paid. A paid
 * Maya order generates its reading (AiText.maya, from the Dreamspell profile of the birth date,
 * counted the way tool-engine.js counts it); a paid Inside Me order delivers the seed's prompt and
 * guide. While a paid order is not yet delivered its refund may be asked (the order waits for
 * review); an unpaid one may be closed. State: areas "maya" and "insideMe" ("payment" settings,
 * "orders"; Inside Me also "content").
 */
package vip.wuven.standin;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonalRoutes {
  private static final String MAYA = "maya_personal";
  private static final String INSIDE = "inside_me";
  private static final String MAYA_PRODUCT = "landy-ai-personal";
  private static final String MAYA_VERSION = "dreamspell-wuven-five-oracle-20261109-v1";
  private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";

  private PersonalRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/maya/personal", PersonalRoutes::maya);
    routes.post("/api/maya/personal/orders", PersonalRoutes::mayaOrder);
    routes.post("/api/maya/personal/orders/{id}/checkout", req -> checkout(req, "maya"));
    routes.post("/api/maya/personal/orders/{id}/cancel", req -> cancel(req, "maya"));
    routes.post("/api/maya/personal/interpret", PersonalRoutes::interpret);
    routes.get("/api/inside-me", PersonalRoutes::insideMe);
    routes.post("/api/inside-me/orders", PersonalRoutes::insideOrder);
    routes.post("/api/inside-me/orders/{id}/checkout", req -> checkout(req, "insideMe"));
    routes.post("/api/inside-me/orders/{id}/cancel", req -> cancel(req, "insideMe"));
    routes.get("/api/inside-me/content", PersonalRoutes::content);
    routes.post("/api/inside-me/content", PersonalRoutes::deliver);
    PaymentRoutes.onPaid(MAYA, (req, request, event) -> settled(req, "maya", request, event));
    PaymentRoutes.onPaid(INSIDE, (req, request, event) -> settled(req, "insideMe", request, event));
  }

  // ── shared ───────────────────────────────────────────────────────────────────────────────

  /** The product's payment settings as the app reads them. */
  private static JSONObject payment(Req req, String area) {
    JSONObject payment = req.state.area(area).optJSONObject("payment");
    return payment == null ? State.obj("ready", false, "mode", "live", "provider", "airwallex")
        : State.copy(payment);
  }

  private static JSONArray orders(Req req, String area) {
    return req.state.list(area + ".orders");
  }

  /** The member's order named by the path, or 404. */
  private static JSONObject ownOrder(Req req, String area, String id) {
    req.requireMember();
    JSONObject order = State.find(orders(req, area), "id", id);
    if (order == null || !req.userId().equals(order.optString("userId"))) throw Fail.missing();
    return order;
  }

  /** An order as the app sees it: without its owner and request key, "owned" worked out. */
  private static JSONObject view(JSONObject order) {
    JSONObject out = State.copy(order);
    out.remove("userId");
    out.remove("requestKey");
    String status = order.optString("status");
    State.put(out, "owned", "paid".equals(status) || "generating".equals(status)
        || "delivered".equals(status));
    State.put(out, "refundEligible", "paid".equals(status) && !order.has("refundReview"));
    return out;
  }

  /** A checkout for a pending order, with the seed's provider; needs {"confirm": true}. */
  private static Object checkout(Req req, String area) {
    JSONObject order = ownOrder(req, area, req.param("id"));
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    JSONObject payment = payment(req, area);
    if (!payment.optBoolean("ready")) throw new Fail(409, "purchase_closed");
    if (!"pending_payment".equals(order.optString("status"))) throw new Fail(409, "not_payable");
    JSONObject request = PaymentRoutes.request(req.state, order.optString("requestId"));
    if (request == null) throw new Fail(409, "not_payable");
    String provider = order.isNull("provider") || order.optString("provider").isEmpty()
        ? payment.optString("provider") : order.optString("provider");
    JSONObject session = PaymentRoutes.startSession(req, request, provider);
    State.put(order, "sessionId", session.optString("id"));
    State.put(order, "provider", provider);
    JSONObject out = State.obj("session", PaymentRoutes.publicSession(session),
        "order", view(order));
    if ("airwallex".equals(provider)) State.put(out, "airwallex", PaymentRoutes.cardIntent(session));
    return out;
  }

  /** Closes an order nobody has paid ({"confirm": true}); a paid one stays. */
  private static Object cancel(Req req, String area) {
    JSONObject order = ownOrder(req, area, req.param("id"));
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    String status = order.optString("status");
    JSONObject request = PaymentRoutes.request(req.state, order.optString("requestId"));
    if (!("pending_payment".equals(status) || "expired".equals(status))
        || request != null && "paid".equals(request.optString("status"))) {
      throw new Fail(409, "not_closable");
    }
    PaymentRoutes.close(req.state, order.optString("requestId"));
    State.put(order, "status", "cancelled");
    State.put(order, "closedAt", PaymentRoutes.now());
    return State.obj("order", view(order));
  }

  /**
   * A paid request pays its order; a refund request puts a paid order into review and is refused
   * (409 not_refundable) once the reading or copy was delivered.
   */
  private static void settled(Req req, String area, JSONObject request, String event) {
    JSONObject order = State.find(orders(req, area), "requestId", request.optString("id"));
    if (order == null) return;
    if ("paid".equals(event)) {
      if ("pending_payment".equals(order.optString("status"))) {
        State.put(order, "status", "paid");
        State.put(order, "paidAt", PaymentRoutes.now());
      }
    } else if (!"paid".equals(order.optString("status")) || order.has("refundReview")) {
      throw new Fail(409, "not_refundable");
    } else {
      State.put(order, "status", "refund_pending");
      State.put(order, "refundReview", State.obj("state", "review",
          "requestedAt", PaymentRoutes.now()));
    }
  }

  // ── Maya personal reading ────────────────────────────────────────────────────────────────

  /** Days counted from an era, less the February 29ths before (as tool-engine.js counts). */
  private static long count(LocalDate date) {
    int years = date.getMonthValue() > 2 || date.getMonthValue() == 2 && date.getDayOfMonth() == 29
        ? date.getYear() : date.getYear() - 1;
    long leaps = Math.floorDiv(years, 4) - Math.floorDiv(years, 100) + Math.floorDiv(years, 400);
    return date.toEpochDay() - leaps;
  }

  /** The Dreamspell kin of a day: 26 July 1987 is kin 34 and February 29 is not counted. */
  static int kin(LocalDate date) {
    long days = count(date) - count(LocalDate.of(1987, 7, 26));
    return (int) Math.floorMod(33 + days, 260L) + 1;
  }

  private static int kinFrom(int seal, int tone) {
    for (int k = 1; k <= 260; k++) if ((k - 1) % 20 + 1 == seal && (k - 1) % 13 + 1 == tone) return k;
    return 0;
  }

  private static JSONObject position(Req req, int kin) {
    int seal = (kin - 1) % 20 + 1;
    int tone = (kin - 1) % 13 + 1;
    String[] s = AiText.SEALS[seal - 1];
    String[] t = AiText.TONES[tone - 1];
    return State.obj("kin", kin, "sealId", seal, "toneId", tone, "seal", req.t(s[0], s[1], s[2]),
        "tone", req.t(t[0], t[1], t[2]));
  }

  /** The five-seal profile of a birth date (NativeMayaReadingData.Profile's contract). */
  static JSONObject profile(Req req, LocalDate date) {
    JSONObject out = State.obj("birthDate", date.toString(), "profileVersion", MAYA_VERSION);
    if (date.getMonthValue() == 2 && date.getDayOfMonth() == 29) {
      State.put(out, "specialDay", "0.0 Hunab Ku");
      State.put(out, "kin", JSONObject.NULL);
      State.put(out, "main", JSONObject.NULL);
      State.put(out, "oracle", JSONObject.NULL);
      return out;
    }
    int kin = kin(date);
    int seal = (kin - 1) % 20 + 1;
    int tone = (kin - 1) % 13 + 1;
    int analog = Math.floorMod(19 - seal % 20 + 20, 20);
    if (analog == 0) analog = 20;
    int antipode = (seal + 10 - 1) % 20 + 1;
    int guide = (seal + new int[] {0, 12, 4, 16, 8}[(tone - 1) % 5] - 1) % 20 + 1;
    State.put(out, "specialDay", JSONObject.NULL);
    State.put(out, "kin", kin);
    State.put(out, "main", position(req, kin));
    State.put(out, "oracle", State.obj("support", position(req, kinFrom(analog, tone)),
        "hidden", position(req, 261 - kin), "challenge", position(req, kinFrom(antipode, tone)),
        "guide", position(req, kinFrom(guide, tone))));
    return out;
  }

  private static Object maya(Req req) {
    req.requireMember();
    JSONArray mine = new JSONArray();
    JSONArray all = orders(req, "maya");
    for (int i = all.length() - 1; i >= 0 && mine.length() < 100; i--) {
      JSONObject order = all.optJSONObject(i);
      if (req.userId().equals(order.optString("userId"))) {
        JSONObject shown = view(order);
        // Seal and tone names follow the language of the asking app.
        State.put(shown, "profile", profile(req, LocalDate.parse(order.optString("birthDate"))));
        mine.put(shown);
      }
    }
    return State.obj("product", State.obj("id", MAYA_PRODUCT, "amountMinor", 500,
        "currency", "USD"), "payment", payment(req, "maya"), "orders", mine);
  }

  /**
   * A new order for a birth date (not February 29, not in the future) with consent; the same
   * requestKey gets the order it made, and an open order for the same date is answered instead
   * of a second one.
   */
  private static Object mayaOrder(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("consent")) throw Fail.bad("consent_required");
    if (!payment(req, "maya").optBoolean("ready")) throw new Fail(409, "purchase_closed");
    String key = req.str("requestKey");
    if (!key.matches(UUID)) throw Fail.bad("invalid_request_key");
    LocalDate date;
    try {
      date = LocalDate.parse(req.str("birthDate"));
    } catch (DateTimeParseException bad) {
      throw Fail.bad("invalid_birth_date");
    }
    if (date.getYear() < 1 || date.isAfter(LocalDate.now().plusDays(1))
        || date.getMonthValue() == 2 && date.getDayOfMonth() == 29) {
      throw Fail.bad("invalid_birth_date");
    }
    JSONArray all = orders(req, "maya");
    for (int i = 0; i < all.length(); i++) {
      JSONObject order = all.optJSONObject(i);
      if (!req.userId().equals(order.optString("userId"))) continue;
      String status = order.optString("status");
      if (key.equals(order.optString("requestKey"))
          || date.toString().equals(order.optString("birthDate"))
          && !"cancelled".equals(status) && !"refunded".equals(status)) {
        return mayaView(req, order);
      }
    }
    String id = State.uuid();
    JSONObject request = PaymentRoutes.open(req, MAYA, id, 500, "USD");
    JSONObject order = State.obj("id", id, "userId", req.userId(), "requestKey", key,
        "productId", MAYA_PRODUCT, "amountMinor", 500, "currency", "USD", "mode", "live",
        "birthDate", date.toString(), "status", "pending_payment",
        "requestId", request.optString("id"), "sessionId", JSONObject.NULL,
        "provider", JSONObject.NULL, "createdAt", PaymentRoutes.now());
    all.put(order);
    return Reply.status(201, mayaView(req, order));
  }

  private static JSONObject mayaView(Req req, JSONObject order) {
    JSONObject shown = view(order);
    State.put(shown, "profile", profile(req, LocalDate.parse(order.optString("birthDate"))));
    return State.obj("order", shown);
  }

  /** Writes the reading of a paid order ({orderId, confirm: true}); it is then delivered. */
  private static Object interpret(Req req) {
    JSONObject order = ownOrder(req, "maya", req.str("orderId"));
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    if ("delivered".equals(order.optString("status"))) return mayaView(req, order);
    if (!"paid".equals(order.optString("status"))) throw new Fail(409, "not_paid");
    State.put(order, "interpretation",
        AiText.maya(profile(req, LocalDate.parse(order.optString("birthDate")))));
    State.put(order, "status", "delivered");
    State.put(order, "deliveredAt", PaymentRoutes.now());
    return mayaView(req, order);
  }

  // ── Inside Me ────────────────────────────────────────────────────────────────────────────

  private static final JSONObject INSIDE_PRODUCT = State.obj("id", "inside-me",
      "amountMinor", 39_000, "currency", "TWD");

  /** The member's newest order, or null. */
  private static JSONObject latest(Req req) {
    JSONArray all = orders(req, "insideMe");
    for (int i = all.length() - 1; i >= 0; i--) {
      JSONObject order = all.optJSONObject(i);
      if (req.userId().equals(order.optString("userId"))) return order;
    }
    return null;
  }

  private static Object insideMe(Req req) {
    req.requireMember();
    JSONObject order = latest(req);
    return State.obj("product", State.copy(INSIDE_PRODUCT), "payment", payment(req, "insideMe"),
        "order", order == null ? JSONObject.NULL : view(order));
  }

  /**
   * A new order (consent, a UUID requestKey): the same key gets the order it made, and a member
   * whose latest order is still open or owned is answered with that order.
   */
  private static Object insideOrder(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("consent")) throw Fail.bad("consent_required");
    if (!payment(req, "insideMe").optBoolean("ready")) throw new Fail(409, "purchase_closed");
    String key = req.str("requestKey");
    if (!key.matches(UUID)) throw Fail.bad("invalid_request_key");
    JSONObject same = State.find(orders(req, "insideMe"), "requestKey", key);
    if (same != null && req.userId().equals(same.optString("userId"))) {
      return State.obj("order", view(same));
    }
    JSONObject current = latest(req);
    if (current != null && !"cancelled".equals(current.optString("status"))
        && !"refunded".equals(current.optString("status"))) {
      throw new Fail(409, "order_exists");
    }
    String id = State.uuid();
    JSONObject request = PaymentRoutes.open(req, INSIDE, id, 39_000, "TWD");
    JSONObject order = State.obj("id", id, "userId", req.userId(), "requestKey", key,
        "productId", "inside-me", "amountMinor", 39_000, "currency", "TWD", "mode", "live",
        "status", "pending_payment", "requestId", request.optString("id"),
        "sessionId", JSONObject.NULL, "provider", JSONObject.NULL,
        "createdAt", PaymentRoutes.now());
    orders(req, "insideMe").put(order);
    return Reply.status(201, State.obj("order", view(order)));
  }

  /** The delivered copy: version, prompt and guide of the seed's content. */
  private static JSONObject copy(Req req) {
    JSONObject content = req.state.area("insideMe").optJSONObject("content");
    if (content == null) throw new Fail(503, "unavailable");
    return State.obj("version", content.optString("version"),
        "prompt", content.optString("prompt"), "guide", content.optString("guide"));
  }

  /** The member's copy when delivered (content null otherwise) and whether they own one. */
  private static Object content(Req req) {
    req.requireMember();
    JSONObject order = latest(req);
    String status = order == null ? "" : order.optString("status");
    boolean owned = "paid".equals(status) || "delivered".equals(status);
    return State.obj("memberId", req.userId(), "owned", owned,
        "content", "delivered".equals(status) ? copy(req) : JSONObject.NULL);
  }

  /** Delivers the copy of a paid order ({"confirm": true}); from then on no refund is offered. */
  private static Object deliver(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    JSONObject order = latest(req);
    String status = order == null ? "" : order.optString("status");
    if (!"paid".equals(status) && !"delivered".equals(status)) throw new Fail(409, "not_paid");
    if ("paid".equals(status)) {
      State.put(order, "status", "delivered");
      State.put(order, "deliveredAt", PaymentRoutes.now());
    }
    JSONObject out = copy(req);
    State.put(out, "productId", "inside-me");
    State.put(out, "orderId", order.optString("id"));
    State.put(out, "deliveredAt", order.optString("deliveredAt"));
    return out;
  }
}
