/*
 * Stand-in routes for the Christmas top-up gifts and the Christmas draw (part of the app.example
 * stand-in, see StandIn): GET /api/xmas-topup with POST .../claim (a reached tier), .../open (a
 * gift box) and .../packs/{id}/delivery (the details a plush, phone credit or cash needs); GET
 * /api/xmas-draw with POST .../draw (spend a draw) and .../draws/{id}/claim (book a won call).
 * The season window is the seed's "christmas" startsAt/endsAt, the one /api/christmas answers
 * from (HomeRoutes), read against the clock; the seed's "xmas" area adds the grace days after it,
 * the tiers, each event's prizes with their weights and stock, and keeps what every member claimed,
 * opened and drew under xmas.members. Progress and draws come from the member's credited wallet
 * top-ups inside the window (WalletRoutes), refunded ones left out. A box or a draw gets a prize
 * picked at random by weight among the prizes still in stock (in all and today, UTC+8), so each
 * chance the app shows is a prize's weight over the weights still available. Coins won go into
 * the wallet; a plush, phone credit or cash waits for delivery details, a won call for a booking.
 */
package vip.wuven.standin;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChristmasRoutes {
  private static final ZoneOffset SERVICE = ZoneOffset.ofHours(8);
  /** The random source behind every box opened and every draw spent. */
  private static final SecureRandom RANDOM = new SecureRandom();
  /** The events show this long before the start and stay this long after their grace ends. */
  private static final Duration SHOWN_BEFORE = Duration.ofDays(14);
  private static final Duration KEPT_AFTER = Duration.ofDays(30);
  private static final String[] METHODS = {"paypal", "alipay", "wechat", "bank", "other"};

  private ChristmasRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/xmas-topup", ChristmasRoutes::topupState);
    routes.post("/api/xmas-topup/claim", ChristmasRoutes::claim);
    routes.post("/api/xmas-topup/open", ChristmasRoutes::open);
    routes.post("/api/xmas-topup/packs/{id}/delivery", ChristmasRoutes::delivery);
    routes.get("/api/xmas-draw", ChristmasRoutes::drawState);
    routes.post("/api/xmas-draw/draw", ChristmasRoutes::draw);
    routes.post("/api/xmas-draw/draws/{id}/claim", ChristmasRoutes::book);
  }

  /** One event's window as the clock sees it now: the season, then graceDays more to use it. */
  private static final class Window {
    final Instant now = Instant.now();
    final Instant starts;
    final Instant ends;
    final Instant until;
    final boolean enabled;

    Window(State state, JSONObject event, String graceDays) {
      JSONObject season = state.area("christmas");
      starts = instant(season.optString("startsAt"));
      ends = instant(season.optString("endsAt"));
      until = ends == null ? null : ends.plus(Duration.ofDays(event.optLong(graceDays)));
      enabled = event.optBoolean("enabled") && starts != null && ends != null;
    }

    String state() {
      if (!enabled || now.isBefore(starts)) return enabled ? "upcoming" : "off";
      return now.isBefore(ends) ? "live" : now.isBefore(until) ? "ended" : "off";
    }

    /** Whether boxes may be opened (tiers claimed, draws spent) now. */
    boolean open() {
      return enabled && !now.isBefore(starts) && now.isBefore(until);
    }

    boolean visible() {
      return enabled && !now.isBefore(starts.minus(SHOWN_BEFORE))
          && now.isBefore(until.plus(KEPT_AFTER));
    }

    /** Whether a top-up credited at this time counts for the season. */
    boolean counts(String at) {
      Instant when = instant(at);
      return enabled && when != null && !when.isBefore(starts) && when.isBefore(ends);
    }

    JSONObject put(JSONObject out, String untilName) {
      State.put(out, "visible", visible());
      State.put(out, "windowState", state());
      State.put(out, "startsAt", starts == null ? JSONObject.NULL : starts.toString());
      State.put(out, "endsAt", ends == null ? JSONObject.NULL : ends.toString());
      State.put(out, untilName, until == null ? JSONObject.NULL : until.toString());
      State.put(out, "serverNow", now.toString());
      return out;
    }
  }

  private static Instant instant(String text) {
    try {
      return text == null || text.isEmpty() ? null : Instant.parse(text);
    } catch (DateTimeParseException unreadable) {
      return null;
    }
  }

  private static JSONObject event(Req req, String name) {
    JSONObject event = req.state.area("xmas").optJSONObject(name);
    return event == null ? new JSONObject() : event;
  }

  /** The member's own Christmas record: claimed tier ids, gift boxes and draws. */
  private static JSONObject record(Req req) {
    JSONObject xmas = req.state.area("xmas");
    JSONObject members = xmas.optJSONObject("members");
    if (members == null) {
      members = new JSONObject();
      State.put(xmas, "members", members);
    }
    JSONObject record = members.optJSONObject(req.userId());
    if (record == null) {
      record = State.obj("claimed", new JSONArray(), "packs", new JSONArray(),
          "draws", new JSONArray());
      State.put(members, req.userId(), record);
    }
    return record;
  }

  /**
   * The member's credited top-ups inside the season, oldest first, each with the state of its
   * payment: paid, refund_pending while a refund is reviewed, or refunded.
   */
  private static List<JSONObject> topups(Req req, Window window) {
    JSONArray own = WalletRoutes.account(req.state, req.userId()).optJSONArray("topups");
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < own.length(); i++) {
      JSONObject topup = own.optJSONObject(i);
      String at = topup.optString("creditedAt");
      if (!window.counts(at)) continue;
      JSONObject session = PaymentRoutes.latestSession(req.state, topup.optString("id"));
      JSONObject refund = session == null ? null : session.optJSONObject("refund");
      String status = refund == null ? "paid"
          : "refunded".equals(refund.optString("state")) ? "refunded" : "refund_pending";
      out.add(State.obj("id", topup.optString("id"), "amountMinor", topup.optLong("amountMinor"),
          "creditedAt", at, "status", status));
    }
    out.sort((a, b) -> a.optString("creditedAt").compareTo(b.optString("creditedAt")));
    return out;
  }

  // ── prizes ───────────────────────────────────────────────────────────────────────────────

  /** A seed text {"zh","tw","en"} (or a plain string) in the app's {"zh-CN","zh-TW","en"} shape. */
  private static JSONObject name(Object text) {
    JSONObject seed = text instanceof JSONObject ? (JSONObject) text : null;
    String zh = seed == null ? String.valueOf(text == null ? "" : text) : seed.optString("zh");
    return State.obj("zh-CN", zh, "zh-TW", seed == null ? zh : seed.optString("tw", zh),
        "en", seed == null ? zh : seed.optString("en", zh));
  }

  /** The prize as kept on a box or draw and as the app reads it. */
  private static JSONObject prize(JSONObject seed) {
    return State.obj("id", seed.optString("id"), "kind", seed.optString("kind", "none"),
        "amountMinor", seed.optLong("amountMinor"), "name", name(seed.opt("name")));
  }

  /**
   * "open", "today_out" when its day's share (perDay, UTC+8) is given, or "out" when its stock
   * is; counted over every member's boxes (list "packs") or draws (list "draws").
   */
  private static String stock(Req req, JSONObject prize, String list, String at) {
    int total = 0;
    int today = 0;
    String day = LocalDate.now(SERVICE).toString();
    JSONObject members = req.state.area("xmas").optJSONObject("members");
    for (String userId : members == null ? new ArrayList<String>() : State.keys(members)) {
      JSONArray won = members.optJSONObject(userId).optJSONArray(list);
      for (int i = 0; won != null && i < won.length(); i++) {
        JSONObject item = won.optJSONObject(i);
        JSONObject given = item.optJSONObject("prize");
        if (given == null || !prize.optString("id").equals(given.optString("id"))) continue;
        total++;
        Instant when = instant(item.optString(at));
        if (when != null && day.equals(when.atOffset(SERVICE).toLocalDate().toString())) today++;
      }
    }
    if (prize.has("stock") && total >= prize.optInt("stock")) return "out";
    if (prize.has("perDay") && today >= prize.optInt("perDay")) return "today_out";
    return "open";
  }

  /** Every prize with its state and its chance in basis points among the prizes still open. */
  private static JSONArray odds(Req req, JSONObject event, String list, String at) {
    JSONArray seeds = event.optJSONArray("prizes");
    JSONArray out = new JSONArray();
    long total = 0;
    for (int i = 0; seeds != null && i < seeds.length(); i++) {
      JSONObject seed = seeds.optJSONObject(i);
      String state = stock(req, seed, list, at);
      JSONObject view = State.put(prize(seed), "state", state);
      State.put(view, "weight", "open".equals(state) ? Math.max(0, seed.optLong("weight")) : 0);
      total += view.optLong("weight");
      out.put(view);
    }
    // Whole basis points, the rounding left over going to the heaviest prize so they sum to 100%.
    long given = 0;
    JSONObject heaviest = null;
    for (int i = 0; i < out.length(); i++) {
      JSONObject view = out.optJSONObject(i);
      long bps = total == 0 ? 0 : view.optLong("weight") * 10_000 / total;
      State.put(view, "chanceBps", bps);
      given += bps;
      if (view.optLong("weight") > 0
          && (heaviest == null || view.optLong("weight") > heaviest.optLong("weight"))) {
        heaviest = view;
      }
    }
    if (heaviest != null) {
      State.put(heaviest, "chanceBps", heaviest.optLong("chanceBps") + 10_000 - given);
    }
    return out;
  }

  /** One prize picked at random by weight among those still open; a thank-you when none is. */
  private static JSONObject pick(Req req, JSONObject event, String list, String at) {
    JSONArray odds = odds(req, event, list, at);
    long total = 0;
    for (int i = 0; i < odds.length(); i++) total += odds.optJSONObject(i).optLong("weight");
    if (total > 0) {
      long roll = (long) (RANDOM.nextDouble() * total);
      for (int i = 0; i < odds.length(); i++) {
        JSONObject view = odds.optJSONObject(i);
        roll -= view.optLong("weight");
        if (roll < 0) {
          return State.obj("id", view.optString("id"), "kind", view.optString("kind"),
              "amountMinor", view.optLong("amountMinor"), "name", view.optJSONObject("name"));
        }
      }
    }
    return State.obj("id", "thanks", "kind", "none", "amountMinor", 0,
        "name", State.obj("zh-CN", "一份谢谢参与", "zh-TW", "一份謝謝參與", "en", "A thank-you"));
  }

  /** Coins won are credited to the wallet at once. */
  private static void credit(Req req, JSONObject prize, String ref) {
    if ("coins".equals(prize.optString("kind")) && prize.optLong("amountMinor") > 0) {
      WalletRoutes.post(req.state, req.userId(), "bonus", prize.optLong("amountMinor"),
          State.obj("ref", ref));
    }
  }

  /** The odds as the app reads them, without the weights behind them. */
  private static JSONArray shown(JSONArray views) {
    for (int i = 0; i < views.length(); i++) views.optJSONObject(i).remove("weight");
    return views;
  }

  // ── top-up gifts ─────────────────────────────────────────────────────────────────────────

  private static long progress(List<JSONObject> topups) {
    long sum = 0;
    for (JSONObject topup : topups) {
      if (!"refunded".equals(topup.optString("status"))) sum += topup.optLong("amountMinor");
    }
    return sum;
  }

  private static JSONObject tier(JSONObject seed, String state) {
    JSONArray rewards = new JSONArray();
    JSONArray seeds = seed.optJSONArray("rewards");
    for (int i = 0; seeds != null && i < seeds.length(); i++) {
      JSONObject reward = seeds.optJSONObject(i);
      JSONObject view = State.obj("kind", reward.optString("kind"),
          "amountMinor", reward.optLong("amountMinor"), "count", reward.optInt("count", 1));
      if (reward.has("name")) State.put(view, "name", name(reward.opt("name")));
      rewards.put(view);
    }
    return State.obj("id", seed.optString("id"), "thresholdMinor", seed.optLong("thresholdMinor"),
        "rewards", rewards, "state", state);
  }

  private static boolean claimed(JSONObject record, String tierId) {
    JSONArray claimed = record.optJSONArray("claimed");
    for (int i = 0; i < claimed.length(); i++) if (tierId.equals(claimed.optString(i))) return true;
    return false;
  }

  /** A box as the history shows it: its prize, where its delivery stands and what was sent. */
  private static JSONObject pack(JSONObject pack) {
    JSONObject out = State.obj("id", pack.optString("id"), "prize", pack.optJSONObject("prize"),
        "fulfil", pack.optString("fulfil"), "openedAt", pack.optString("openedAt"),
        "topupMinor", pack.optLong("topupMinor"), "refunded", false);
    JSONObject details = pack.optJSONObject("details");
    if (details != null) {
      String kind = pack.optJSONObject("prize").optString("kind");
      JSONArray lines = new JSONArray();
      for (String field : fields(kind)) {
        String value = details.optString(field);
        if (value.isEmpty()) continue;
        lines.put("phone".equals(field) || "account".equals(field) ? masked(value) : value);
      }
      State.put(out, "delivery", State.obj("kind", kind, "lines", lines));
    }
    return out;
  }

  private static JSONObject topupState(Req req) {
    JSONObject event = event(req, "topup");
    Window window = new Window(req.state, event, "openDays");
    boolean signed = req.member != null;
    long progress = signed ? progress(topups(req, window)) : 0;
    JSONObject record = signed ? record(req) : null;
    JSONArray tiers = new JSONArray();
    JSONArray seeds = event.optJSONArray("tiers");
    for (int i = 0; seeds != null && i < seeds.length(); i++) {
      JSONObject seed = seeds.optJSONObject(i);
      String state = record != null && claimed(record, seed.optString("id")) ? "claimed"
          : signed && window.open() && progress >= seed.optLong("thresholdMinor") ? "claimable"
          : "locked";
      tiers.put(tier(seed, state));
    }
    JSONArray unopened = new JSONArray();
    JSONArray history = new JSONArray();
    JSONArray packs = record == null ? new JSONArray() : record.optJSONArray("packs");
    for (int i = packs.length() - 1; i >= 0; i--) {
      JSONObject pack = packs.optJSONObject(i);
      if (pack.optString("openedAt").isEmpty()) {
        unopened.put(State.obj("id", pack.optString("id"), "createdAt", pack.optString("createdAt")));
      } else {
        history.put(pack(pack));
      }
    }
    JSONObject out = State.obj("signedIn", signed, "canOpen", signed && window.open(),
        "progressMinor", progress, "tiers", tiers, "unopened", unopened,
        "prizes", shown(odds(req, event, "packs", "openedAt")), "history", history);
    return window.put(out, "openUntil");
  }

  /** A reached tier: coins go to the wallet, boxes wait unopened, gifts wait for their details. */
  private static Object claim(Req req) {
    if (req.member == null) throw new Fail(401, "sign_in");
    JSONObject event = event(req, "topup");
    Window window = new Window(req.state, event, "openDays");
    if (!window.open()) throw new Fail(409, "not_open");
    JSONArray tiers = event.optJSONArray("tiers");
    JSONObject seed = State.find(tiers == null ? new JSONArray() : tiers, "id", req.str("tierId"));
    if (seed == null) throw Fail.missing();
    JSONObject record = record(req);
    if (claimed(record, seed.optString("id"))) throw new Fail(409, "claimed");
    if (progress(topups(req, window)) < seed.optLong("thresholdMinor")) {
      throw new Fail(409, "not_reached");
    }
    record.optJSONArray("claimed").put(seed.optString("id"));
    String now = window.now.toString();
    int packs = 0;
    long coins = 0;
    JSONArray rewards = seed.optJSONArray("rewards");
    for (int i = 0; rewards != null && i < rewards.length(); i++) {
      JSONObject reward = rewards.optJSONObject(i);
      String kind = reward.optString("kind");
      JSONObject box = State.obj("tierId", seed.optString("id"), "topupMinor",
          seed.optLong("thresholdMinor"), "createdAt", now);
      if ("pack".equals(kind)) {
        for (int n = 0; n < Math.max(1, reward.optInt("count", 1)); n++, packs++) {
          record.optJSONArray("packs").put(State.put(State.copy(box), "id", req.state.newId("xpack")));
        }
      } else if ("coins".equals(kind)) {
        coins += reward.optLong("amountMinor");
        credit(req, State.obj("kind", "coins", "amountMinor", reward.optLong("amountMinor")),
            seed.optString("id"));
      } else {
        // A gift given straight by the tier shows in the history, waiting for its details.
        State.put(box, "id", req.state.newId("xpack"));
        State.put(box, "openedAt", now);
        State.put(box, "prize", State.put(prize(reward), "id", seed.optString("id") + "-" + kind));
        State.put(box, "fulfil", "awaiting_info");
        record.optJSONArray("packs").put(box);
      }
    }
    return State.obj("tier", tier(seed, "claimed"), "packsAdded", packs, "coinsMinor", coins);
  }

  /** Opens the oldest unopened box; the same requestKey answers the same box again. */
  private static Object open(Req req) {
    if (req.member == null) throw new Fail(401, "sign_in");
    JSONObject event = event(req, "topup");
    Window window = new Window(req.state, event, "openDays");
    JSONObject record = record(req);
    JSONArray packs = record.optJSONArray("packs");
    String key = req.str("requestKey");
    JSONObject box = key.isEmpty() ? null : State.find(packs, "requestKey", key);
    if (box == null) {
      if (!window.open()) throw new Fail(409, "not_open");
      for (int i = 0; i < packs.length() && box == null; i++) {
        if (packs.optJSONObject(i).optString("openedAt").isEmpty()) box = packs.optJSONObject(i);
      }
      if (box == null) throw new Fail(409, "no_pack");
      JSONObject prize = pick(req, event, "packs", "openedAt");
      State.put(box, "openedAt", window.now.toString());
      State.put(box, "requestKey", key);
      State.put(box, "prize", prize);
      String kind = prize.optString("kind");
      State.put(box, "fulfil", "coins".equals(kind) ? "auto" : fields(kind).length > 0
          ? "awaiting_info" : "none");
      credit(req, prize, box.optString("id"));
    }
    int left = 0;
    for (int i = 0; i < packs.length(); i++) {
      if (packs.optJSONObject(i).optString("openedAt").isEmpty()) left++;
    }
    return State.obj("pack", pack(box), "unopenedLeft", left);
  }

  /** The details each gift needs, in the order they are shown. */
  private static String[] fields(String kind) {
    switch (kind) {
      case "plush": return new String[] {"name", "phone", "address"};
      case "phone_credit": return new String[] {"country", "phone", "carrier"};
      case "cash": return new String[] {"method", "account", "name"};
      default: return new String[0];
    }
  }

  private static int limit(String field) {
    switch (field) {
      case "address": return 200;
      case "account": return 120;
      case "phone": return 30;
      default: return 40;
    }
  }

  /** Only the last four characters show (the first three of a long one too). */
  private static String masked(String value) {
    int at = value.indexOf('@');
    if (at > 0) return value.charAt(0) + "***" + value.substring(at);
    if (value.length() <= 4) return "****";
    return (value.length() > 8 ? value.substring(0, 3) : "") + "****"
        + value.substring(value.length() - 4);
  }

  private static int length(String value) {
    return value.codePointCount(0, value.length());
  }

  /** Delivery details for a won plush, phone credit or cash; 400 invalid names the wrong field. */
  private static Object delivery(Req req) {
    if (req.member == null) throw new Fail(401, "sign_in");
    JSONObject box = State.find(record(req).optJSONArray("packs"), "id", req.param("id"));
    JSONObject prize = box == null ? null : box.optJSONObject("prize");
    String kind = prize == null ? "" : prize.optString("kind");
    if (fields(kind).length == 0) throw Fail.missing();
    String fulfil = box.optString("fulfil");
    if (!"awaiting_info".equals(fulfil) && !"submitted".equals(fulfil)) {
      throw new Fail(409, "locked");
    }
    JSONObject details = new JSONObject();
    for (String field : fields(kind)) {
      String value = req.str(field);
      boolean wrong = (value.isEmpty() && !"carrier".equals(field)) || length(value) > limit(field)
          || ("phone".equals(field) && !value.matches("[0-9+()\\- ]{5,30}"))
          || ("method".equals(field) && !java.util.Arrays.asList(METHODS).contains(value));
      if (wrong) throw new Fail(400, "invalid", field);
      State.put(details, field, value);
    }
    State.put(box, "details", details);
    State.put(box, "fulfil", "submitted");
    State.put(box, "submittedAt", Instant.now().toString());
    return State.obj("pack", pack(box));
  }

  // ── the draw ─────────────────────────────────────────────────────────────────────────────

  /**
   * The draws earned: one per top-up of at least minTopupMinor inside the season, refunded ones
   * left out, the oldest maxChances of them.
   */
  private static List<JSONObject> chances(Req req, JSONObject event, Window window) {
    List<JSONObject> out = new ArrayList<>();
    int most = event.optInt("maxChances", Integer.MAX_VALUE);
    for (JSONObject topup : topups(req, window)) {
      if (out.size() >= most) break;
      if ("refunded".equals(topup.optString("status"))
          || topup.optLong("amountMinor") < event.optLong("minTopupMinor")) continue;
      out.add(State.obj("id", "chance-" + topup.optString("id"), "topupId", topup.optString("id"),
          "createdAt", topup.optString("creditedAt"), "status", topup.optString("status")));
    }
    return out;
  }

  /** The experts a won call may be booked with: anyone, or one of the catalog's active advisors. */
  private static JSONArray experts(Req req) {
    JSONArray out = new JSONArray().put(State.obj("id", "any",
        "name", State.obj("zh-CN", "哪位都可以", "zh-TW", "哪位都可以", "en", "Any expert")));
    JSONArray consultants = req.state.area("catalog").optJSONArray("consultants");
    for (int i = 0; consultants != null && i < consultants.length(); i++) {
      JSONObject consultant = consultants.optJSONObject(i);
      if (!consultant.optBoolean("active", true)) continue;
      JSONObject translations = consultant.optJSONObject("translations");
      JSONObject tw = translations == null ? null : translations.optJSONObject("zh-TW");
      JSONObject en = translations == null ? null : translations.optJSONObject("en");
      String zh = consultant.optString("name");
      out.put(State.obj("id", consultant.optString("id"), "name", State.obj("zh-CN", zh,
          "zh-TW", tw == null ? zh : tw.optString("name", zh),
          "en", en == null ? zh : en.optString("name", zh))));
    }
    return out;
  }

  private static JSONObject drawView(JSONObject draw, boolean refunded) {
    JSONObject out = State.obj("id", draw.optString("id"), "drawnAt", draw.optString("drawnAt"),
        "refunded", refunded, "prize", draw.optJSONObject("prize"));
    JSONObject claim = draw.optJSONObject("claim");
    if (claim != null) {
      JSONObject view = State.copy(claim);
      view.remove("contact");
      if (!claim.optString("contact").isEmpty()) {
        State.put(view, "contactMasked", masked(claim.optString("contact")));
      }
      State.put(out, "claim", view);
    }
    return out;
  }

  /** Whether the top-up behind a draw has been refunded since. */
  private static boolean refunded(Req req, JSONObject draw) {
    JSONObject session = PaymentRoutes.latestSession(req.state, draw.optString("topupId"));
    JSONObject refund = session == null ? null : session.optJSONObject("refund");
    return refund != null && "refunded".equals(refund.optString("state"));
  }

  private static JSONObject drawState(Req req) {
    JSONObject event = event(req, "draw");
    Window window = new Window(req.state, event, "useDays");
    boolean signed = req.member != null;
    List<JSONObject> chances = signed ? chances(req, event, window) : new ArrayList<>();
    JSONArray draws = signed ? record(req).optJSONArray("draws") : new JSONArray();
    JSONArray unused = new JSONArray();
    for (JSONObject chance : chances) {
      if (State.find(draws, "chanceId", chance.optString("id")) == null) {
        unused.put(State.obj("id", chance.optString("id"), "createdAt", chance.optString("createdAt")));
      }
    }
    JSONArray history = new JSONArray();
    for (int i = draws.length() - 1; i >= 0; i--) {
      history.put(drawView(draws.optJSONObject(i), refunded(req, draws.optJSONObject(i))));
    }
    JSONObject out = State.obj("signedIn", signed, "canDraw", signed && window.open(),
        "minTopupMinor", event.optLong("minTopupMinor"), "maxChances", event.optInt("maxChances"),
        "chancesEarned", chances.size(), "unused", unused,
        "prizes", shown(odds(req, event, "draws", "drawnAt")), "experts", experts(req),
        "history", history);
    return window.put(out, "drawUntil");
  }

  /** Spends the oldest unused draw; the same key answers the same draw again. */
  private static Object draw(Req req) {
    req.requireMember();
    JSONObject event = event(req, "draw");
    Window window = new Window(req.state, event, "useDays");
    JSONArray draws = record(req).optJSONArray("draws");
    String key = req.str("key");
    JSONObject done = key.isEmpty() ? null : State.find(draws, "key", key);
    if (done == null) {
      if (!window.open()) throw new Fail(409, "closed");
      JSONObject chance = null;
      boolean pending = false;
      for (JSONObject earned : chances(req, event, window)) {
        if (chance != null || State.find(draws, "chanceId", earned.optString("id")) != null) continue;
        if ("refund_pending".equals(earned.optString("status"))) pending = true;
        else chance = earned;
      }
      if (chance == null) throw new Fail(409, pending ? "refund_pending" : "no_chance");
      JSONObject prize = pick(req, event, "draws", "drawnAt");
      done = State.obj("id", req.state.newId("xdraw"), "chanceId", chance.optString("id"),
          "topupId", chance.optString("topupId"), "key", key, "drawnAt", window.now.toString(),
          "prize", prize);
      if ("expert_call".equals(prize.optString("kind"))) {
        State.put(done, "claim", State.obj("status", "awaiting_info"));
      }
      credit(req, prize, done.optString("id"));
      draws.put(done);
    }
    return State.obj("result", drawView(done, refunded(req, done)), "state", drawState(req));
  }

  /** Books a won call: an expert (or anyone), a time that suits and a way to reach the member. */
  private static Object book(Req req) {
    req.requireMember();
    JSONObject draw = State.find(record(req).optJSONArray("draws"), "id", req.param("id"));
    JSONObject claim = draw == null ? null : draw.optJSONObject("claim");
    if (claim == null) throw Fail.missing();
    String status = claim.optString("status");
    if (refunded(req, draw) || !("awaiting_info".equals(status) || "submitted".equals(status))) {
      throw new Fail(409, "locked");
    }
    String expertId = req.str("expertId").isEmpty() ? "any" : req.str("expertId");
    String[][] fields = {{"expertId", expertId, "40"},
        {"preferredTime", req.str("preferredTime"), "120"},
        {"contact", req.str("contact"), "80"}, {"note", req.str("note"), "200"}};
    for (String[] field : fields) {
      boolean wrong = (field[1].isEmpty() && !"note".equals(field[0]))
          || length(field[1]) > Integer.parseInt(field[2])
          || ("expertId".equals(field[0]) && State.find(experts(req), "id", field[1]) == null);
      if (wrong) {
        return Reply.status(400, State.obj("code", "invalid", "error", "invalid", "field", field[0]));
      }
    }
    for (String[] field : fields) State.put(claim, field[0], field[1]);
    State.put(claim, "status", "submitted");
    State.put(claim, "submittedAt", Instant.now().toString());
    return State.obj("draw", drawView(draw, false));
  }
}
