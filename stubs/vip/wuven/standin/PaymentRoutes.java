/*
 * Stand-in routes for payments (part of the app.example stand-in, see StandIn). An area that sells
 * something opens a payment request for what the member owes (open), and a checkout session for a
 * chosen provider (startSession); the app then asks GET /api/payments (which providers are ready,
 * the member's open requests), POST /api/payments/session (a new session for a request),
 * /reconcile (what the provider reports now) and /refund. No provider takes money here: every
 * session stays unpaid, so every request stays unpaid and the purchase checks in the app stay in
 * force. Only a test may say a provider was paid (markPaid); the next reconcile then settles the
 * request and tells the area that opened it through the listener it gave to onPaid.
 * State: area "payments" with "providers" from the seed, "requests" and "sessions".
 */
package vip.wuven.standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentRoutes {
  /** What an area does when one of its requests is paid or a refund of it is asked for. */
  @FunctionalInterface
  public interface Settle {
    /** event is "paid" or "refund_requested"; request is the live payment request record. */
    void settled(Req req, JSONObject request, String event);
  }

  /** Listeners by request source, e.g. "consultation_booking"; filled by each area's register. */
  private static final Map<String, Settle> LISTENERS = new HashMap<>();
  /** Session fields the app sees; the client secret stays here. */
  private static final String[] PUBLIC = {"id", "requestId", "provider", "providerId",
      "amountMinor", "currency", "mode", "status", "checkoutUrl", "createdAt", "expiresAt"};

  private PaymentRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/payments", PaymentRoutes::overview);
    routes.post("/api/payments/session", PaymentRoutes::session);
    routes.post("/api/payments/reconcile", PaymentRoutes::reconcile);
    routes.post("/api/payments/refund", PaymentRoutes::refund);
  }

  /** Registers what happens to a source's order once it is paid (or a refund is asked). */
  public static void onPaid(String source, Settle listener) {
    LISTENERS.put(source, listener);
  }

  /** Opens a payment request of the member for an order of an area; returns the live record. */
  public static JSONObject open(Req req, String source, String orderId, long amountMinor,
      String currency) {
    // A UUID, as the shop, the wallet and Inside Me check request ids against that form.
    JSONObject request = State.obj("id", State.uuid(), "userId", req.userId(),
        "source", source, "orderId", orderId, "amountMinor", amountMinor, "currency", currency,
        "mode", "live", "status", "ready", "createdAt", now());
    req.state.list("payments.requests").put(request);
    return request;
  }

  /** Closes an open request (the order was cancelled); a paid one stays as it is. */
  public static void close(State state, String requestId) {
    JSONObject request = request(state, requestId);
    if (request != null && "ready".equals(request.optString("status"))) {
      State.put(request, "status", "cancelled");
    }
  }

  /** The payment request with this id, or null. */
  public static JSONObject request(State state, String requestId) {
    return State.find(state.list("payments.requests"), "id", requestId == null ? "" : requestId);
  }

  /** The newest session of a request, or null. */
  public static JSONObject latestSession(State state, String requestId) {
    JSONArray sessions = state.list("payments.sessions");
    for (int i = sessions.length() - 1; i >= 0; i--) {
      JSONObject session = sessions.optJSONObject(i);
      if (session != null && session.optString("requestId").equals(requestId)) return session;
    }
    return null;
  }

  /** The providers as configured in the seed: {name: {ready, mode}}. */
  public static JSONObject providers(State state) {
    JSONObject providers = state.area("payments").optJSONObject("providers");
    return providers == null ? new JSONObject() : State.copy(providers);
  }

  /** Whether the seed names this provider ready and live. */
  public static boolean ready(State state, String provider) {
    JSONObject config = providers(state).optJSONObject(provider == null ? "" : provider);
    return config != null && config.optBoolean("ready") && "live".equals(config.optString("mode"));
  }

  /**
   * Starts a new unpaid checkout session of an open request with a ready provider; Fail 409 when
   * the request is not open or the provider not ready. Each provider's session looks as its
   * checkout expects: Stripe's and PayPal's carry a hosted checkout address, Airwallex's an
   * intent id (see cardIntent).
   */
  public static JSONObject startSession(Req req, JSONObject request, String provider) {
    if (!"ready".equals(request.optString("status"))) throw new Fail(409, "request_closed");
    if (!ready(req.state, provider)) throw new Fail(409, "provider_unavailable");
    String providerId;
    String checkoutUrl = "";
    switch (provider) {
      case "stripe":
        providerId = "cs_" + State.hex(12);
        checkoutUrl = "https://checkout.stripe.com/c/pay/" + providerId;
        break;
      case "paypal":
        providerId = State.hex(8).toUpperCase();
        checkoutUrl = "https://www.paypal.com/checkoutnow?token=" + providerId;
        break;
      default:
        providerId = "int_" + State.hex(12);
        break;
    }
    JSONObject session = State.obj("id", State.uuid(), "requestId", request.optString("id"),
        "userId", request.optString("userId"), "provider", provider, "providerId", providerId,
        "amountMinor", request.optLong("amountMinor"), "currency", request.optString("currency"),
        "mode", "live", "status", "unpaid", "checkoutUrl", checkoutUrl,
        "clientSecret", State.hex(24), "createdAt", now(),
        "expiresAt", Instant.now().plus(24, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
            .toString());
    req.state.list("payments.sessions").put(session);
    return session;
  }

  /** The session as the app sees it. */
  public static JSONObject publicSession(JSONObject session) {
    JSONObject out = new JSONObject();
    for (String key : PUBLIC) {
      if (session.has(key)) State.put(out, key, session.opt(key));
    }
    return out;
  }

  /** The Airwallex card intent the app's card flow reads for an Airwallex session. */
  public static JSONObject cardIntent(JSONObject session) {
    return State.obj("intentId", session.optString("providerId"),
        "clientSecret", session.optString("clientSecret"), "mode", "live",
        "methods", new JSONArray().put("card"));
  }

  /**
   * What a provider would report after the payer paid: the newest session of the request becomes
   * paid. Only tests call this; the next reconcile settles the request.
   */
  public static void markPaid(State state, String requestId) {
    JSONObject session = latestSession(state, requestId);
    if (session == null) throw new IllegalStateException("no session for " + requestId);
    State.put(session, "status", "paid");
  }

  private static Object overview(Req req) {
    req.requireMember();
    JSONArray open = new JSONArray();
    JSONArray requests = req.state.list("payments.requests");
    for (int i = 0; i < requests.length(); i++) {
      JSONObject request = requests.optJSONObject(i);
      if (req.userId().equals(request.optString("userId"))
          && "ready".equals(request.optString("status"))) {
        JSONObject item = State.copy(request);
        item.remove("userId");
        open.put(item);
      }
    }
    return State.obj("providers", providers(req.state), "requests", open);
  }

  private static JSONObject owned(Req req, String requestId) {
    req.requireMember();
    JSONObject request = request(req.state, requestId);
    if (request == null || !req.userId().equals(request.optString("userId"))) {
      throw Fail.missing();
    }
    return request;
  }

  private static Object session(Req req) {
    JSONObject request = owned(req, req.str("requestId"));
    JSONObject session = startSession(req, request, req.str("provider"));
    JSONObject out = State.obj("session", publicSession(session));
    if ("airwallex".equals(session.optString("provider"))) {
      State.put(out, "airwallex", cardIntent(session));
    }
    return out;
  }

  /**
   * Settles the request when its newest session was paid: the request turns paid and its area's
   * listener runs once. The answer says "paid", "pending" (a checkout is open, not paid) or
   * "unpaid" (no checkout yet).
   */
  private static Object reconcile(Req req) {
    JSONObject request = owned(req, req.str("requestId"));
    JSONObject session = latestSession(req.state, request.optString("id"));
    if (session != null && "paid".equals(session.optString("status"))
        && "ready".equals(request.optString("status"))) {
      State.put(request, "status", "paid");
      State.put(request, "paidAt", now());
      Settle listener = LISTENERS.get(request.optString("source"));
      if (listener != null) listener.settled(req, request, "paid");
    }
    String status = "paid".equals(request.optString("status")) ? "paid"
        : session != null && "unpaid".equals(session.optString("status")) ? "pending" : "unpaid";
    return State.obj("requestId", request.optString("id"), "status", status,
        "session", session == null ? JSONObject.NULL : publicSession(session));
  }

  /** Only a paid session can be refunded; the request goes to review, as a person checks it. */
  private static Object refund(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    JSONObject session = State.find(req.state.list("payments.sessions"), "id", req.str("sessionId"));
    if (session == null || !req.userId().equals(session.optString("userId"))) {
      throw Fail.missing();
    }
    if (!"paid".equals(session.optString("status"))) throw new Fail(409, "not_refundable");
    if (!session.has("refund")) {
      JSONObject request = request(req.state, session.optString("requestId"));
      Settle listener = request == null ? null : LISTENERS.get(request.optString("source"));
      // The area hears first and may refuse (Fail) before anything is recorded.
      if (listener != null) listener.settled(req, request, "refund_requested");
      State.put(session, "refund", State.obj("state", "review", "requestedAt", now()));
    }
    return State.obj("ok", true, "sessionId", session.optString("id"),
        "refund", State.copy(session.optJSONObject("refund")));
  }

  static String now() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
  }
}
