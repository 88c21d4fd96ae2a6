/*
 * Stand-in routes for member activities (part of the app.example stand-in, see StandIn): GET
 * /api/activities/index lists what the activities board shows, built from the published
 * activities in the site presentation ("presentation".activities), the running growth campaigns
 * whose banner is on, the Christmas campaigns and the newcomer cards of the seed's "activities"
 * area, pinned first, then live, upcoming and ended, each with whether the member joined it; ended
 * ones older than 90 days drop out. GET /api/activities/claims answers the member's claims and
 * what is left to claim per activity; POST /api/activities/{id}/claim claims a reward or sends an
 * application or feedback under the activity's rules (open window, per-member limit per period,
 * total places, delivery details for gifts, an answer when the prompt asks one). A coin reward is
 * credited to the wallet at once. Days are counted in UTC+8.
 */
package vip.wuven.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityRoutes {
  private static final ZoneOffset SERVICE = ZoneOffset.ofHours(8);
  private static final long PAST_KEPT = 90L * 24 * 60 * 60 * 1000;
  private static final String[] CATEGORIES = {"hot", "xmas", "standing", "deal", "free", "feedback"};
  /** Growth campaign ids as the board names them, and their section in the growth area. */
  private static final String[][] CAMPAIGNS = {{"wheel", "wheel"}, {"checkin", "checkin"},
      {"first_topup", "firstTopup"}, {"referral", "referral"}, {"first_consult", "firstConsult"}};

  private ActivityRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/activities/index", ActivityRoutes::index);
    routes.get("/api/activities/claims", ActivityRoutes::claims);
    routes.post("/api/activities/{id}/claim", ActivityRoutes::claim);
  }

  /** The published activities that are enabled and titled. */
  private static List<JSONObject> published(Req req) {
    List<JSONObject> out = new ArrayList<>();
    JSONArray all = req.state.area("presentation").optJSONArray("activities");
    for (int i = 0; all != null && i < all.length(); i++) {
      JSONObject activity = all.optJSONObject(i);
      JSONObject title = activity == null ? null : activity.optJSONObject("title");
      if (activity != null && activity.optBoolean("enabled")
          && (title == null ? !activity.optString("title").isEmpty() : !title.optString("zh-CN").isEmpty())) {
        out.add(activity);
      }
    }
    return out;
  }

  private static JSONObject activity(Req req, String id) {
    for (JSONObject activity : published(req)) if (id.equals(activity.optString("id"))) return activity;
    return null;
  }

  static Long time(String value) {
    if (value == null || value.isEmpty()) return null;
    try {
      return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    } catch (RuntimeException notOffset) {
      try {
        return Instant.parse(value).toEpochMilli();
      } catch (RuntimeException unreadable) {
        return null;
      }
    }
  }

  // ── index ────────────────────────────────────────────────────────────────────────────────

  private static Object index(Req req) {
    long now = System.currentTimeMillis();
    boolean signed = req.member != null;
    JSONObject board = req.state.area("presentation").optJSONObject("activityBoard");
    JSONObject mapped = board == null ? null : board.optJSONObject("campaignCategories");
    List<JSONObject> items = new ArrayList<>();

    for (JSONObject activity : published(req)) {
      String id = activity.optString("id");
      JSONArray categories = known(activity.optJSONArray("categoryIds"));
      if (categories.length() == 0) {
        if (activity.optString("endsAt").isEmpty()) categories.put("standing");
        JSONObject reward = activity.optJSONObject("reward");
        if (reward != null && "claim".equals(reward.optString("mode"))) categories.put("free");
      }
      add(items, now, "site", id, categories, activity.optString("startsAt"),
          activity.optString("endsAt"), signed && !mine(req, id).isEmpty(),
          activity.optBoolean("pinned"));
    }

    JSONObject growth = req.state.area("growth");
    if (!growth.optBoolean("inAppRestricted")) {
      JSONObject record = signed ? GrowthRoutes.record(req, req.userId()) : new JSONObject();
      for (String[] campaign : CAMPAIGNS) {
        JSONObject data = growth.optJSONObject(campaign[1]);
        boolean running = data != null && (data.optBoolean("enabled")
            || ("first_consult".equals(campaign[0]) && record.has("consultClaim")));
        if (!running || !bannerOn(growth, campaign[0])) continue;
        add(items, now, "campaign", campaign[0], categories(mapped, "campaign:" + campaign[0]), "", "",
            signed && joined(record, campaign[0]), false);
      }
    }

    JSONObject christmas = req.state.area("christmas");
    for (String ref : new String[] {"xmas_topup", "xmas_draw"}) {
      if (christmas.optString("startsAt").isEmpty()) break;
      add(items, now, "campaign", ref, categories(mapped, "campaign:" + ref),
          christmas.optString("startsAt"), christmas.optString("endsAt"), false, false);
    }

    JSONArray newcomers = req.state.area("activities").optJSONArray("newcomers");
    for (int i = 0; newcomers != null && i < newcomers.length(); i++) {
      JSONObject card = newcomers.optJSONObject(i);
      add(items, now, "newcomer", card.optString("id"),
          categories(mapped, "newcomer:" + card.optString("id")), card.optString("startsAt"),
          card.optString("endsAt"), false, false);
    }

    items.sort((a, b) -> {
      int rank = Integer.compare(rank(a), rank(b));
      if (rank != 0) return rank;
      Long left = time(a.optString("endsAt")), right = time(b.optString("endsAt"));
      if (left == null || right == null) return left == null ? (right == null ? 0 : 1) : -1;
      return Long.compare(left, right);
    });
    JSONArray out = new JSONArray();
    for (JSONObject item : items) out.put(item);
    return State.obj("now", now, "signedIn", signed,
        "endingDays", board == null ? 7 : board.optInt("endingDays", 7), "items", out);
  }

  /** Adds an item unless it ended more than 90 days ago (or ended with no end time known). */
  private static void add(List<JSONObject> items, long now, String source, String ref,
                          JSONArray categories, String startsAt, String endsAt, boolean joined,
                          boolean pinned) {
    Long start = time(startsAt), end = time(endsAt);
    String status = start != null && start > now ? "upcoming"
        : end != null && end <= now ? "ended" : "live";
    if ("ended".equals(status) && end < now - PAST_KEPT) return;
    JSONObject item = State.obj("key", source + ":" + ref, "source", source, "ref", ref,
        "categories", categories, "status", status, "joined", joined, "pinned", pinned);
    if (start != null) State.put(item, "startsAt", startsAt);
    if (end != null) State.put(item, "endsAt", endsAt);
    items.add(item);
  }

  private static int rank(JSONObject item) {
    String status = item.optString("status");
    if (item.optBoolean("pinned") && !"ended".equals(status)) return 0;
    return "live".equals(status) ? 1 : "upcoming".equals(status) ? 2 : 3;
  }

  private static JSONArray known(JSONArray ids) {
    JSONArray out = new JSONArray();
    for (int i = 0; ids != null && i < ids.length(); i++) {
      for (String category : CATEGORIES) {
        if (category.equals(ids.optString(i))) out.put(category);
      }
    }
    return out;
  }

  /** The board's categories for a campaign, else the defaults each one has. */
  private static JSONArray categories(JSONObject mapped, String key) {
    JSONArray given = mapped == null ? null : mapped.optJSONArray(key);
    if (given != null) return known(given);
    switch (key) {
      case "campaign:wheel":
      case "campaign:checkin": return array("hot", "standing", "free");
      case "campaign:xmas_topup": return array("hot", "xmas", "deal");
      case "campaign:xmas_draw": return array("hot", "xmas", "free");
      case "campaign:first_topup":
      case "campaign:first_consult": return array("standing", "deal");
      case "campaign:referral":
      case "newcomer:soul-dive-prep": return array("standing", "free");
      default: return array("standing", "deal");
    }
  }

  private static JSONArray array(String... values) {
    JSONArray out = new JSONArray();
    for (String value : values) out.put(value);
    return out;
  }

  private static boolean bannerOn(JSONObject growth, String id) {
    JSONArray banners = growth.optJSONArray("banners");
    for (int i = 0; banners != null && i < banners.length(); i++) {
      JSONObject banner = banners.optJSONObject(i);
      if (id.equals(banner.optString("id"))) return banner.optBoolean("enabled");
    }
    return true;
  }

  /** Whether the member's growth record shows they took part in the campaign. */
  private static boolean joined(JSONObject record, String id) {
    switch (id) {
      case "wheel": return record.has("spin");
      case "checkin": {
        JSONArray days = record.optJSONArray("checkins");
        return days != null && days.length() > 0;
      }
      case "first_topup": return record.has("bonusRecord");
      case "referral": return record.optInt("rewardedInvites") > 0;
      default: return record.has("consultClaim");
    }
  }

  // ── claims ───────────────────────────────────────────────────────────────────────────────

  /** The member's claims for one activity, or all of them for "", newest first. */
  private static List<JSONObject> mine(Req req, String activityId) {
    List<JSONObject> out = new ArrayList<>();
    JSONArray claims = req.state.list("activities.claims");
    for (int i = claims.length() - 1; i >= 0; i--) {
      JSONObject claim = claims.optJSONObject(i);
      if (req.userId().equals(claim.optString("userId"))
          && (activityId.isEmpty() || activityId.equals(claim.optString("activityId")))) {
        out.add(claim);
      }
    }
    return out;
  }

  private static boolean counts(JSONObject claim) {
    String status = claim.optString("status");
    return !"cancelled".equals(status) && !"rejected".equals(status);
  }

  private static String today() {
    return LocalDate.now(SERVICE).toString();
  }

  /** Whether the activity takes claims now: a claim or apply reward inside its time window. */
  private static boolean open(JSONObject activity) {
    JSONObject reward = activity.optJSONObject("reward");
    String mode = reward == null ? "" : reward.optString("mode");
    if (!"claim".equals(mode) && !"apply".equals(mode)) return false;
    long now = System.currentTimeMillis();
    Long start = time(activity.optString("startsAt")), end = time(activity.optString("endsAt"));
    return (start == null || start <= now) && (end == null || now < end);
  }

  /** What is left for the member: {remaining, placesLeft when places are limited}. */
  private static JSONObject usage(Req req, JSONObject activity) {
    JSONObject reward = activity.optJSONObject("reward");
    String id = activity.optString("id");
    boolean daily = "daily".equals(reward.optString("period"));
    int mine = 0;
    for (JSONObject claim : mine(req, id)) {
      if (counts(claim) && (!daily || today().equals(claim.optString("day")))) mine++;
    }
    JSONObject usage = State.obj("remaining",
        Math.max(0, Math.max(1, reward.optInt("perUser", 1)) - mine));
    int limit = reward.optInt("totalLimit");
    if (limit > 0) {
      int taken = 0;
      JSONArray claims = req.state.list("activities.claims");
      for (int i = 0; i < claims.length(); i++) {
        JSONObject claim = claims.optJSONObject(i);
        if (id.equals(claim.optString("activityId")) && counts(claim)) taken++;
      }
      State.put(usage, "placesLeft", Math.max(0, limit - taken));
    }
    return usage;
  }

  private static Object claims(Req req) {
    req.requireMember();
    JSONArray items = new JSONArray();
    for (JSONObject claim : mine(req, "")) items.put(view(claim));
    JSONObject usage = new JSONObject();
    for (JSONObject activity : published(req)) {
      if (open(activity)) State.put(usage, activity.optString("id"), usage(req, activity));
    }
    return State.obj("authenticated", true, "items", items, "usage", usage);
  }

  private static JSONObject view(JSONObject claim) {
    JSONObject out = State.copy(claim);
    out.remove("userId");
    out.remove("address");
    return out;
  }

  /**
   * Claims the activity's reward, or sends the application or feedback it asks for. Plain claims
   * are granted at once (coins go to the wallet); gifts need delivery details; applications wait
   * for the team as pending.
   */
  private static Object claim(Req req) {
    req.requireMember();
    JSONObject activity = activity(req, req.param("id"));
    if (activity == null) throw Fail.missing();
    if (!open(activity)) throw new Fail(409, "not_open");
    JSONObject reward = activity.optJSONObject("reward");
    JSONObject usage = usage(req, activity);
    if (usage.has("placesLeft") && usage.optInt("placesLeft") == 0) throw new Fail(409, "sold_out");
    if (usage.optInt("remaining") == 0) throw new Fail(409, "limit_reached");

    boolean apply = "apply".equals(reward.optString("mode"));
    String answer = req.str("answer");
    JSONObject prompt = reward.optJSONObject("applyPrompt");
    boolean required = prompt != null && !prompt.optString("zh-CN").trim().isEmpty();
    if (answer.length() > 500 || (apply && required && answer.isEmpty())) throw Fail.bad("invalid");
    JSONObject address = null;
    if ("gift".equals(reward.optString("kind"))) {
      JSONObject given = req.body.optJSONObject("address");
      String phone = given == null ? "" : given.optString("phone").trim();
      if (given == null || given.optString("name").trim().isEmpty()
          || !phone.matches("[+()\\-\\s0-9]+") || phone.replaceAll("[^0-9]", "").length() < 5
          || given.optString("address").trim().length() < 4) {
        throw new Fail(400, "address_required");
      }
      address = State.obj("name", given.optString("name").trim(), "phone", phone,
          "address", given.optString("address").trim());
    }

    JSONObject claim = State.obj("id", req.state.newId("claim"), "userId", req.userId(),
        "activityId", activity.optString("id"), "status", apply ? "pending" : "granted",
        "reference", req.state.newId("AC"), "createdAt", PaymentRoutes.now(), "day", today());
    if (!answer.isEmpty()) State.put(claim, "answer", answer);
    if (address != null) State.put(claim, "address", address);
    req.state.list("activities.claims").put(claim);
    long coins = reward.optLong("coinsMinor");
    if (!apply && "coins".equals(reward.optString("kind")) && coins > 0) {
      WalletRoutes.post(req.state, req.userId(), "bonus", coins,
          State.obj("ref", claim.optString("id")));
      State.put(claim, "status", "fulfilled");
    }
    return State.obj("claim", view(claim), "usage", usage(req, activity));
  }
}
