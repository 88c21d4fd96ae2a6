/*
 * Stand-in routes for the coin wallet (part of the app.example stand-in, see StandIn): GET
 * /api/wallet answers the member's balance, statement and top-ups from the seed's "wallet" area;
 * POST /api/wallet/topups starts a top-up (an unpaid payment request with a card session, see
 * PaymentRoutes), .../{id}/checkout opens a new session for an unpaid one and .../{id}/close
 * closes it. A top-up's status is read from its payment request and newest session, so it stays
 * unpaid until a test says the provider was paid and a check settles it; then the coins are
 * credited, and a member's first credited top-up earns the first top-up reward of the growth
 * campaign. Spending is taken from the oldest credited top-ups first; only a top-up with nothing
 * spent may be refunded, and while a refund is reviewed its coins are held. Growth grants and
 * activity rewards show in the statement as bonuses.
 */
package vip.wuven.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletRoutes {
  /** The payment request source of wallet top-ups. */
  static final String SOURCE = "wallet_topup";

  private WalletRoutes() {}

  public static void register(Routes routes) {
    PaymentRoutes.onPaid(SOURCE, WalletRoutes::settled);
    routes.get("/api/wallet", WalletRoutes::wallet);
    routes.post("/api/wallet/topups", WalletRoutes::topUp);
    routes.post("/api/wallet/topups/{id}/checkout", WalletRoutes::checkout);
    routes.post("/api/wallet/topups/{id}/close", WalletRoutes::close);
  }

  /** The member's account in the wallet area ({frozen, statement, topups}), created empty. */
  public static JSONObject account(State state, String userId) {
    JSONObject wallet = state.area("wallet");
    JSONObject accounts = wallet.optJSONObject("accounts");
    if (accounts == null) {
      accounts = new JSONObject();
      State.put(wallet, "accounts", accounts);
    }
    JSONObject account = accounts.optJSONObject(userId);
    if (account == null) {
      account = State.obj("frozen", false, "statement", new JSONArray(), "topups", new JSONArray());
      State.put(accounts, userId, account);
    }
    return account;
  }

  /**
   * Adds a statement entry for another area (a spend on a consultation, an activity reward):
   * kind is "spend", "bonus", "refund" …, amountMinor negative for money going out.
   */
  public static JSONObject post(State state, String userId, String kind, long amountMinor,
                                JSONObject extra) {
    JSONObject entry = extra == null ? new JSONObject() : State.copy(extra);
    State.put(entry, "id", state.newId("ledger"));
    State.put(entry, "kind", kind);
    State.put(entry, "amountMinor", amountMinor);
    State.put(entry, "at", PaymentRoutes.now());
    account(state, userId).optJSONArray("statement").put(entry);
    return entry;
  }

  /** What the member can spend now: the whole balance less what refunds in review hold. */
  public static long available(State state, String userId) {
    long balance = 0;
    for (JSONObject entry : statement(state, userId)) balance += entry.optLong("amountMinor");
    return balance - held(topups(state, userId));
  }

  // ── reading ──────────────────────────────────────────────────────────────────────────────

  private static Object wallet(Req req) {
    JSONObject member = req.requireMember();
    JSONObject wallet = req.state.area("wallet");
    JSONObject account = account(req.state, member.optString("userId"));
    List<JSONObject> entries = statement(req.state, req.userId());
    long balance = 0;
    for (JSONObject entry : entries) balance += entry.optLong("amountMinor");
    entries.sort((a, b) -> b.optString("at").compareTo(a.optString("at")));
    JSONArray statement = new JSONArray();
    for (JSONObject entry : entries) statement.put(req.localObject(entry));
    List<JSONObject> topups = topups(req.state, req.userId());
    long held = held(topups);
    JSONArray records = new JSONArray();
    for (int i = topups.size() - 1; i >= 0; i--) records.put(topups.get(i));
    return State.obj("mode", wallet.optString("mode", "live"), "currency", "USD", "rate", 1,
        "provider", wallet.optString("provider"), "topupReady", topupReady(req.state),
        "frozen", account.optBoolean("frozen"), "sellerName", wallet.optString("sellerName"),
        "balanceMinor", balance, "availableMinor", balance - held, "heldMinor", held,
        "statement", statement, "topups", records);
  }

  /** The member's own entries and the coins growth campaigns granted, oldest first. */
  private static List<JSONObject> statement(State state, String userId) {
    List<JSONObject> out = new ArrayList<>();
    JSONArray own = account(state, userId).optJSONArray("statement");
    for (int i = 0; i < own.length(); i++) out.add(State.copy(own.optJSONObject(i)));
    JSONObject records = state.area("growth").optJSONObject("records");
    JSONObject record = records == null ? null : records.optJSONObject(userId);
    JSONArray grants = record == null ? null : record.optJSONArray("grants");
    for (int i = 0; grants != null && i < grants.length(); i++) {
      JSONObject grant = grants.optJSONObject(i);
      if (grant.optLong("coinsMinor") > 0 && "fulfilled".equals(grant.optString("fulfillmentStatus"))) {
        out.add(State.obj("id", grant.optString("id"), "kind", "bonus",
            "amountMinor", grant.optLong("coinsMinor"), "at", grant.optString("createdAt")));
      }
    }
    out.sort((a, b) -> a.optString("at").compareTo(b.optString("at")));
    return out;
  }

  private static boolean topupReady(State state) {
    JSONObject wallet = state.area("wallet");
    return wallet.optBoolean("topupReady") && PaymentRoutes.ready(state, wallet.optString("provider"));
  }

  /** Coins held by refunds in review. */
  private static long held(List<JSONObject> topups) {
    long held = 0;
    for (JSONObject record : topups) {
      if ("refund_pending".equals(record.optString("status"))) held += record.optLong("remainingMinor");
    }
    return held;
  }

  /**
   * The member's top-ups as the app reads them, oldest first: each status comes from its payment
   * request and newest session, and spending is laid on the oldest credited top-ups first.
   */
  private static List<JSONObject> topups(State state, String userId) {
    JSONObject account = account(state, userId);
    long spent = 0;
    JSONArray own = account.optJSONArray("statement");
    for (int i = 0; i < own.length(); i++) {
      long amount = own.optJSONObject(i).optLong("amountMinor");
      if ("spend".equals(own.optJSONObject(i).optString("kind")) && amount < 0) spent -= amount;
    }
    boolean open = topupReady(state) && !account.optBoolean("frozen");
    List<JSONObject> out = new ArrayList<>();
    JSONArray topups = account.optJSONArray("topups");
    for (int i = 0; i < topups.length(); i++) {
      JSONObject topup = topups.optJSONObject(i);
      String id = topup.optString("id");
      JSONObject request = PaymentRoutes.request(state, id);
      JSONObject session = PaymentRoutes.latestSession(state, id);
      long amount = topup.optLong("amountMinor");
      String status = status(request, session);
      long used = 0;
      if (!topup.optString("creditedAt").isEmpty()) {
        used = Math.min(amount, spent);
        spent -= used;
      }
      long refunded = "refunded".equals(status) ? amount - used : 0;
      JSONObject record = State.obj("id", id, "amountMinor", amount, "mode", "live",
          "status", status, "createdAt", topup.optString("createdAt"),
          "updatedAt", topup.optString("updatedAt", topup.optString("createdAt")),
          "creditedAt", topup.opt("creditedAt"),
          "provider", session == null ? "" : session.optString("provider"),
          "sessionId", session == null ? "" : session.optString("id"),
          "providerOrderId", session == null ? "" : session.optString("providerId"),
          "captureId", topup.optString("captureId"),
          "spentMinor", used, "refundedMinor", refunded,
          "remainingMinor", amount - used - refunded,
          "checkoutAvailable", open && ("pending".equals(status) || "link_expired".equals(status)),
          "closable", "pending".equals(status) || "link_expired".equals(status),
          "refundEligible", "paid".equals(status) && used == 0);
      out.add(record);
    }
    return out;
  }

  private static String status(JSONObject request, JSONObject session) {
    String state = request == null ? "" : request.optString("status");
    if ("cancelled".equals(state)) return "cancelled";
    if ("paid".equals(state)) {
      JSONObject refund = session == null ? null : session.optJSONObject("refund");
      if (refund == null) return "paid";
      return "refunded".equals(refund.optString("state")) ? "refunded" : "refund_pending";
    }
    if (session == null) return "pending";
    try {
      if (!Instant.parse(session.optString("expiresAt")).isAfter(Instant.now())) return "link_expired";
    } catch (RuntimeException unreadable) {
      return "pending";
    }
    // A session the provider reports paid waits for a check before it is credited.
    return "paid".equals(session.optString("status")) ? "processing" : "pending";
  }

  // ── top-ups ──────────────────────────────────────────────────────────────────────────────

  /**
   * Starts a top-up of amountMinor (1 to 1000 coins) with the wallet's provider. requestKey makes
   * a retry return the same top-up: its open request gets a session again, while a key whose
   * top-up is no longer open, or that came with another amount, answers 409.
   */
  private static Object topUp(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    long amount = req.body.optLong("amountMinor", -1);
    if (amount < 100 || amount > 100_000 || req.body.optDouble("amountMinor") != amount) {
      throw Fail.bad("invalid_amount");
    }
    String key = req.str("requestKey");
    if (!key.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw Fail.bad("invalid_request_key");
    JSONObject account = account(req.state, req.userId());
    if (account.optBoolean("frozen")) throw new Fail(409, "wallet_frozen");
    if (!topupReady(req.state)) throw new Fail(409, "topup_unavailable");
    JSONArray topups = account.optJSONArray("topups");
    JSONObject request = null;
    for (int i = 0; i < topups.length(); i++) {
      JSONObject earlier = topups.optJSONObject(i);
      if (!key.equals(earlier.optString("requestKey"))) continue;
      if (earlier.optLong("amountMinor") != amount) throw new Fail(409, "request_key_reused");
      request = PaymentRoutes.request(req.state, earlier.optString("id"));
      if (request == null || !"ready".equals(request.optString("status"))) {
        throw new Fail(409, "request_key_used");
      }
    }
    if (request == null) {
      request = PaymentRoutes.open(req, SOURCE, "", amount, "USD");
      State.put(request, "orderId", request.optString("id"));
      topups.put(State.obj("id", request.optString("id"), "requestKey", key,
          "amountMinor", amount, "createdAt", PaymentRoutes.now()));
    }
    return sessionReply(req, request);
  }

  private static JSONObject sessionReply(Req req, JSONObject request) {
    JSONObject session = PaymentRoutes.startSession(req, request,
        req.state.area("wallet").optString("provider"));
    JSONObject out = State.obj("session", PaymentRoutes.publicSession(session));
    if ("airwallex".equals(session.optString("provider"))) {
      State.put(out, "airwallex", PaymentRoutes.cardIntent(session));
    }
    return out;
  }

  private static JSONObject ownTopup(Req req) {
    req.requireMember();
    JSONObject topup = State.find(account(req.state, req.userId()).optJSONArray("topups"), "id",
        req.param("id"));
    if (topup == null) throw Fail.missing();
    return topup;
  }

  /** A new checkout session for a top-up still unpaid. */
  private static Object checkout(Req req) {
    JSONObject topup = ownTopup(req);
    if (account(req.state, req.userId()).optBoolean("frozen") || !topupReady(req.state)) {
      throw new Fail(409, "topup_unavailable");
    }
    JSONObject request = PaymentRoutes.request(req.state, topup.optString("id"));
    if (request == null || !"ready".equals(request.optString("status"))) {
      throw new Fail(409, "not_payable");
    }
    return sessionReply(req, request);
  }

  /** Closes an unpaid top-up; one the provider reports paid must be checked instead. */
  private static Object close(Req req) {
    JSONObject topup = ownTopup(req);
    JSONObject request = PaymentRoutes.request(req.state, topup.optString("id"));
    JSONObject session = PaymentRoutes.latestSession(req.state, topup.optString("id"));
    if (request == null || !"ready".equals(request.optString("status"))) {
      throw new Fail(409, "not_closable");
    }
    if (session != null && "paid".equals(session.optString("status"))) {
      throw new Fail(409, "payment_in_progress");
    }
    PaymentRoutes.close(req.state, request.optString("id"));
    State.put(topup, "updatedAt", PaymentRoutes.now());
    return State.obj("ok", true, "status", "cancelled");
  }

  /**
   * A paid top-up is credited once; the member's first credited top-up also earns the growth
   * campaign's first top-up reward (its match percent of the amount, up to the cap, when the
   * amount reaches the minimum).
   */
  private static void settled(Req req, JSONObject request, String event) {
    String userId = request.optString("userId");
    JSONObject account = account(req.state, userId);
    JSONObject topup = State.find(account.optJSONArray("topups"), "id", request.optString("id"));
    if (topup == null) return;
    if ("refund_requested".equals(event)) {
      // Only a top-up with nothing spent goes back to the card; the rest stays as coins.
      for (JSONObject record : topups(req.state, userId)) {
        if (record.optString("id").equals(topup.optString("id"))
            && !record.optBoolean("refundEligible")) {
          throw new Fail(409, "not_refundable");
        }
      }
    }
    State.put(topup, "updatedAt", PaymentRoutes.now());
    if (!"paid".equals(event) || !topup.optString("creditedAt").isEmpty()) return;
    boolean first = true;
    JSONArray topups = account.optJSONArray("topups");
    for (int i = 0; i < topups.length(); i++) {
      if (!topups.optJSONObject(i).optString("creditedAt").isEmpty()) first = false;
    }
    long amount = topup.optLong("amountMinor");
    State.put(topup, "creditedAt", PaymentRoutes.now());
    State.put(topup, "captureId", "cap_" + State.hex(10));
    post(req.state, userId, "topup", amount, State.obj("ref", topup.optString("id")));
    JSONObject record = GrowthRoutes.record(req, userId);
    boolean already = record.optBoolean("toppedUp");
    State.put(record, "toppedUp", true);
    JSONObject campaign = req.state.area("growth").optJSONObject("firstTopup");
    if (!first || already || campaign == null || !campaign.optBoolean("enabled")
        || amount < campaign.optLong("minTopupMinor")) return;
    long bonus = Math.min(amount * campaign.optLong("matchPercent") / 100,
        campaign.optLong("maxBonusMinor"));
    if (bonus <= 0) return;
    State.put(record, "bonusRecord", State.obj("status", "granted", "bonusMinor", bonus,
        "topupMinor", amount, "createdAt", PaymentRoutes.now()));
    record.optJSONArray("grants").put(State.obj("id", req.state.newId("grant"),
        "title", State.obj("zh", "首充奖励", "tw", "首儲獎勵", "en", "First top-up reward"),
        "coinsMinor", bonus, "fulfillmentStatus", "fulfilled", "createdAt", PaymentRoutes.now(),
        "detail", "first_topup"));
  }
}
