/*
 * Stand-in routes for the growth campaigns (part of the app.example stand-in, see StandIn): GET
 * /api/growth answers the welcome wheel, daily check-in, first top-up, referral and first
 * consultation campaigns from the seed's "growth" area, each with what the asking member has done
 * (kept per member under growth.records); the POSTs spin the wheel, check in, bind an invite code
 * and claim the consultation voucher. Days are counted in UTC+8, as the app says.
 */
package vip.wuven.standin;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GrowthRoutes {
  private static final ZoneOffset SERVICE = ZoneOffset.ofHours(8);
  private static final SecureRandom RANDOM = new SecureRandom();

  private GrowthRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/growth", GrowthRoutes::growth);
    routes.post("/api/growth/wheel/spin", GrowthRoutes::spin);
    routes.post("/api/growth/checkin", GrowthRoutes::checkIn);
    routes.post("/api/growth/referral/bind", GrowthRoutes::bind);
    routes.post("/api/growth/first-consult/claim", GrowthRoutes::claim);
  }

  /** The member's campaign record, created empty. */
  static JSONObject record(Req req, String userId) {
    JSONObject records = req.state.area("growth").optJSONObject("records");
    if (records == null) {
      records = new JSONObject();
      State.put(req.state.area("growth"), "records", records);
    }
    JSONObject record = records.optJSONObject(userId);
    if (record == null) {
      record = State.obj("checkins", new JSONArray(), "grants", new JSONArray());
      State.put(records, userId, record);
    }
    return record;
  }

  /** A member's own invite code, made from the id so it stays the same. */
  static String inviteCode(String userId) {
    String base = userId.replaceFirst("^member:", "").toUpperCase().replaceAll("[^A-Z0-9]", "");
    String hash = Integer.toString(Math.abs(userId.hashCode()) % 46656, 36).toUpperCase();
    return (base.length() > 8 ? base.substring(0, 8) : base) + "-" + hash;
  }

  private static LocalDate today() { return LocalDate.now(SERVICE); }

  private static JSONObject campaign(Req req, String name) {
    JSONObject seed = req.state.area("growth").optJSONObject(name);
    return seed == null ? State.obj("enabled", false) : req.localObject(seed);
  }

  private static Object growth(Req req) {
    JSONObject growth = req.state.area("growth");
    boolean member = req.member != null;
    JSONObject record = member ? record(req, req.userId()) : new JSONObject();

    JSONObject wheel = campaign(req, "wheel");
    JSONObject spin = record.optJSONObject("spin");
    State.put(wheel, "eligible", member && spin == null);
    State.put(wheel, "alreadySpun", spin != null);
    if (spin != null) State.put(wheel, "spinRecord", req.localObject(spin));

    JSONObject checkin = campaign(req, "checkin");
    JSONArray days = record.optJSONArray("checkins");
    String today = today().toString();
    boolean checked = contains(days, today);
    State.put(checkin, "todayDate", today);
    State.put(checkin, "checkedInToday", checked);
    State.put(checkin, "cycleDay", cycleDay(days, checkin.optJSONArray("pool")));
    if (checked) {
      JSONObject reward = reward(checkin, days);
      State.put(checkin, "todayRecord", State.obj("rewardTitle", reward.optString("title"),
          "coinsMinor", reward.optLong("coinsMinor")));
    }

    JSONObject topup = campaign(req, "firstTopup");
    JSONObject bonus = record.optJSONObject("bonusRecord");
    State.put(topup, "eligible", member && bonus == null && !record.optBoolean("toppedUp"));
    if (bonus != null) State.put(topup, "bonusRecord", bonus);

    JSONObject referral = campaign(req, "referral");
    if (member) {
      String mine = inviteCode(req.userId());
      int invited = 0;
      JSONObject records = growth.optJSONObject("records");
      for (String other : State.keys(records)) {
        if (mine.equals(records.optJSONObject(other).optString("boundInviterCode"))) invited++;
      }
      String bound = record.optString("boundInviterCode");
      State.put(referral, "myCode", mine);
      State.put(referral, "inviteCount", invited);
      State.put(referral, "rewardedCount", record.optInt("rewardedInvites"));
      State.put(referral, "boundInviterCode", bound);
      State.put(referral, "canBindCode", bound.isEmpty());
    }

    JSONObject consult = campaign(req, "firstConsult");
    JSONObject voucher = record.optJSONObject("consultClaim");
    State.put(consult, "eligible", member && voucher == null);
    if (voucher != null) State.put(consult, "claim", voucher);

    JSONArray banners = req.localArray(growth.optJSONArray("banners"));
    return State.obj("authenticated", member,
        "inAppRestricted", growth.optBoolean("inAppRestricted"),
        "banners", banners, "wheel", wheel, "checkin", checkin, "firstTopup", topup,
        "referral", referral, "firstConsult", consult,
        "grants", member ? req.localArray(record.optJSONArray("grants")) : new JSONArray());
  }

  private static boolean contains(JSONArray values, String value) {
    for (int i = 0; values != null && i < values.length(); i++) {
      if (value.equals(values.optString(i))) return true;
    }
    return false;
  }

  /** Days in a row checked in before today (and today, if done), as 1.. pool length. */
  private static int cycleDay(JSONArray days, JSONArray pool) {
    LocalDate day = today();
    if (!contains(days, day.toString())) day = day.minusDays(1);
    int streak = 0;
    while (contains(days, day.toString())) {
      streak++;
      day = day.minusDays(1);
    }
    int size = pool == null || pool.length() == 0 ? 7 : pool.length();
    boolean checked = contains(days, today().toString());
    return checked ? (streak - 1) % size + 1 : streak % size + 1;
  }

  private static JSONObject reward(JSONObject checkin, JSONArray days) {
    JSONArray pool = checkin.optJSONArray("pool");
    int day = cycleDay(days, pool);
    JSONObject item = pool == null ? null : pool.optJSONObject(day - 1);
    return item == null ? new JSONObject() : item;
  }

  private static void grant(Req req, JSONObject record, Object title, long coins, String detail) {
    record.optJSONArray("grants").put(State.obj("id", req.state.newId("grant"),
        "title", title, "coinsMinor", coins, "fulfillmentStatus", "fulfilled",
        "createdAt", Instant.now().toString(), "detail", detail));
  }

  private static JSONObject open(Req req, String name) {
    JSONObject seed = req.state.area("growth").optJSONObject(name);
    if (seed == null || !seed.optBoolean("enabled")) {
      throw new Fail(409, "campaign_closed", "活动当前未开放。");
    }
    return seed;
  }

  private static Object spin(Req req) {
    req.requireMember();
    JSONObject wheel = open(req, "wheel");
    JSONObject record = record(req, req.userId());
    if (record.has("spin")) throw new Fail(409, "already_spun", "你已经抽过见面礼了。");
    JSONArray prizes = wheel.optJSONArray("prizes");
    if (prizes == null || prizes.length() == 0) throw new Fail(409, "campaign_closed");
    double roll = RANDOM.nextDouble() * 100, sum = 0;
    JSONObject prize = prizes.optJSONObject(prizes.length() - 1);
    for (int i = 0; i < prizes.length(); i++) {
      sum += prizes.optJSONObject(i).optDouble("chancePercent", 100.0 / prizes.length());
      if (roll < sum) {
        prize = prizes.optJSONObject(i);
        break;
      }
    }
    JSONObject spin = State.obj("prizeId", prize.optString("id"), "prizeLabel", prize.opt("label"),
        "coinsMinor", prize.optLong("coinsMinor"), "createdAt", Instant.now().toString());
    State.put(record, "spin", spin);
    grant(req, record, prize.opt("label"), prize.optLong("coinsMinor"), "wheel");
    return State.obj("ok", true, "spinRecord", req.localObject(spin));
  }

  private static Object checkIn(Req req) {
    req.requireMember();
    JSONObject checkin = open(req, "checkin");
    JSONObject record = record(req, req.userId());
    JSONArray days = record.optJSONArray("checkins");
    if (contains(days, today().toString())) {
      throw new Fail(409, "already_checked_in", "今天已经签到过了。");
    }
    days.put(today().toString());
    JSONObject reward = reward(checkin, days);
    grant(req, record, reward.opt("title"), reward.optLong("coinsMinor"), "checkin");
    return State.obj("ok", true, "coinsMinor", reward.optLong("coinsMinor"));
  }

  private static Object bind(Req req) {
    req.requireMember();
    open(req, "referral");
    JSONObject record = record(req, req.userId());
    String code = req.str("code").toUpperCase();
    if (!record.optString("boundInviterCode").isEmpty()) {
      throw new Fail(409, "already_bound", "你已经绑定过邀请码了。");
    }
    String owner = null;
    JSONArray members = req.state.list("members");
    for (int i = 0; i < members.length(); i++) {
      String id = members.optJSONObject(i).optString("userId");
      if (inviteCode(id).equals(code)) owner = id;
    }
    if (owner == null) throw new Fail(409, "invalid_code", "没有找到这个邀请码。");
    if (owner.equals(req.userId())) throw new Fail(409, "own_code", "不能绑定自己的邀请码。");
    State.put(record, "boundInviterCode", code);
    return State.obj("ok", true, "boundInviterCode", code);
  }

  private static Object claim(Req req) {
    req.requireMember();
    JSONObject consult = open(req, "firstConsult");
    JSONObject record = record(req, req.userId());
    if (record.has("consultClaim")) throw new Fail(409, "already_claimed", "折扣券已经领取过了。");
    JSONObject voucher = State.obj("id", req.state.newId("voucher"),
        "title", req.local(consult.opt("title")), "status", "available",
        "maxDiscountMinor", consult.optLong("maxDiscountMinor"),
        "expiresAt", Instant.now().plusSeconds(86400L * consult.optInt("validDays", 14)).toString());
    State.put(record, "consultClaim", voucher);
    return State.obj("ok", true, "claim", voucher);
  }
}
