/*
 * Stand-in routes for deep readings and what follows a consultation (part of the app.example
 * stand-in, see StandIn). Deep readings: GET /api/wuwu-projects/orders answers the member's
 * spendable coins (WalletRoutes) with their delivered orders by cursor, or one order by ?orderId;
 * POST orders a project of the seed's "readings" catalog with the answers its fields ask for, pays
 * it from the wallet and delivers the report at once (AiText). The order id is derived from the
 * member and the request key as NativeReadingAttempt.orderId does, so the same request sent again
 * gets the same order and is charged once. /api/wuwu-projects/conversation holds the follow-up
 * questions on a delivered order, answered from its report. After a consultation: the Soul Dive
 * summary of a booking (/api/consultation-bookings/{id}/soul-summary), requested by the member,
 * written by the practitioner once the session has taken place, then received, saved or
 * corrected, shared with Wuwu or withdrawn, every change naming its revision; and the report files
 * a practitioner delivered (deliverReport, called by tests) under .../report/files/{file}.
 * Registers PersonalRoutes (Maya reading, Inside Me). State: area "aiReadings" ("orders",
 * "conversations" by order id, "summaries" by booking id, "files" by file id) and the bookings of
 * "consultations".
 */
package vip.wuven.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReadingRoutes {
  /** The answers a project may ask for (NativeReadingPurchase.SUPPORTED_FIELDS). */
  private static final List<String> FIELDS = Arrays.asList("question", "date", "time", "place",
      "partnerDate");
  /** Orders per page of the list, and messages per page of a conversation. */
  private static final int PAGE = 10;
  /** Follow-up questions one delivered order takes. */
  private static final int FOLLOW_UPS = 20;

  private ReadingRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/wuwu-projects/orders", ReadingRoutes::orders);
    routes.post("/api/wuwu-projects/orders", ReadingRoutes::order);
    routes.get("/api/wuwu-projects/conversation", ReadingRoutes::conversation);
    routes.post("/api/wuwu-projects/conversation", ReadingRoutes::ask);
    routes.get("/api/consultation-bookings/{id}/soul-summary", ReadingRoutes::summary);
    routes.patch("/api/consultation-bookings/{id}/soul-summary", ReadingRoutes::changeSummary);
    routes.get("/api/consultation-bookings/{id}/report/files/{file}", ReadingRoutes::file);
    PersonalRoutes.register(routes);
  }

  // ── deep readings ────────────────────────────────────────────────────────────────────────

  /** "wp_" and the first 40 hex of SHA-256 over ["userId","requestKey"]. */
  static String orderId(String userId, String requestKey) {
    String data = new JSONArray().put(userId).put(requestKey).toString().replace("\\/", "/");
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(data.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder("wp_");
      for (int i = 0; i < 20; i++) out.append(String.format("%02x", digest[i] & 0xff));
      return out.toString();
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** The member's order with this id, or Fail 404 (another member's reads as missing). */
  private static JSONObject ownOrder(Req req, String id) {
    JSONObject order = State.find(req.state.list("aiReadings.orders"), "id", id);
    if (order == null || !req.userId().equals(order.optString("userId"))) throw Fail.missing();
    return order;
  }

  /** An order as the app sees it, without its owner and request key. */
  private static JSONObject view(JSONObject order) {
    JSONObject out = State.copy(order);
    out.remove("userId");
    out.remove("requestKey");
    return out;
  }

  private static Object orders(Req req) {
    req.requireMember();
    String id = req.q("orderId", "");
    if (!id.isEmpty()) return State.obj("order", view(ownOrder(req, id)));
    JSONArray mine = new JSONArray();
    JSONArray all = req.state.list("aiReadings.orders");
    for (int i = all.length() - 1; i >= 0; i--) {
      JSONObject order = all.optJSONObject(i);
      if (req.userId().equals(order.optString("userId"))) mine.put(order);
    }
    // A page starts after the order named by ?cursor.
    int start = 0;
    String cursor = req.q("cursor", "");
    if (!cursor.isEmpty()) {
      start = -1;
      for (int i = 0; i < mine.length(); i++) {
        if (cursor.equals(mine.optJSONObject(i).optString("id"))) start = i + 1;
      }
      if (start < 0) throw Fail.bad("invalid_cursor");
    }
    JSONArray page = new JSONArray();
    for (int i = start; i < Math.min(mine.length(), start + PAGE); i++) {
      page.put(view(mine.optJSONObject(i)));
    }
    boolean more = start + PAGE < mine.length();
    return State.obj("availableMinor", WalletRoutes.available(req.state, req.userId()),
        "orders", page,
        "nextCursor", more ? page.optJSONObject(page.length() - 1).optString("id") : JSONObject.NULL);
  }

  private static String localized(Req req, JSONObject names) {
    if (names == null) return "";
    String zh = names.optString("zh-CN");
    return req.t(zh, names.optString("zh-TW", zh), names.optString("en", zh));
  }

  /**
   * Orders a reading: consent, the catalog's price as expected, the project's answers (a question
   * of 4 to 500 characters, dates as ISO days, a partner's date only with their consent) and
   * enough coins. The report is written and the coins spent at once.
   */
  private static Object order(Req req) {
    req.requireMember();
    String requestKey = req.str("requestKey");
    if (!requestKey.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
      throw Fail.bad("invalid_request_key");
    }
    String id = orderId(req.userId(), requestKey);
    JSONObject earlier = State.find(req.state.list("aiReadings.orders"), "id", id);
    if (earlier != null) return State.obj("order", view(earlier));
    if (!req.body.optBoolean("consent")) {
      throw new Fail(400, "consent_required", req.t("请先同意将本次资料用于 AI 解读。",
          "請先同意將這次資料用於 AI 解讀。", "Enter your consent to the AI reading first."));
    }
    JSONObject project = State.find(req.state.list("readings.projects"), "id", req.str("projectId"));
    if (project == null) throw Fail.missing();
    long price = project.optLong("priceMinor");
    if (req.body.optLong("expectedPriceMinor", -1) != price) throw new Fail(409, "price_changed");
    JSONArray fields = project.optJSONArray("fields");
    JSONObject given = req.body.optJSONObject("input");
    JSONObject input = new JSONObject();
    for (int i = 0; fields != null && i < fields.length(); i++) {
      if (!FIELDS.contains(fields.optString(i))) throw new Fail(409, "not_orderable");
    }
    for (String field : FIELDS) {
      String value = given == null ? "" : given.optString(field).trim();
      boolean asked = false;
      for (int i = 0; fields != null && i < fields.length(); i++) {
        asked |= field.equals(fields.optString(i));
      }
      if (value.isEmpty()) {
        if (asked) {
          throw new Fail(400, "missing_" + field, req.t("请填完整本次资料。", "請填完整這次資料。",
              "Enter every detail this reading asks for."));
        }
        continue;
      }
      if (!asked && !"question".equals(field)) continue;
      if ("question".equals(field) && (value.length() < 4 || value.length() > 500)) {
        throw new Fail(400, "invalid_question", req.t("问题请填写 4 至 500 个字符。",
            "問題請填寫 4 至 500 個字元。", "Enter a question of 4 to 500 characters."));
      }
      if (("date".equals(field) || "partnerDate".equals(field))
          && !value.matches("\\d{4}-\\d{2}-\\d{2}")) {
        throw new Fail(400, "invalid_" + field, req.t("请检查日期。", "請檢查日期。",
            "Enter dates as YYYY-MM-DD."));
      }
      State.put(input, field, value);
    }
    if (input.has("partnerDate") && !req.body.optBoolean("partnerConsent")) {
      throw new Fail(400, "partner_consent_required", req.t("请先确认对方同意。", "請先確認對方同意。",
          "Enter the other person’s consent first."));
    }
    if (WalletRoutes.available(req.state, req.userId()) < price) {
      throw new Fail(403, "insufficient_balance", req.t("充值梧币余额不足。", "儲值梧幣餘額不足。",
          "Enter a top-up first: your balance is too low."));
    }
    String name = localized(req, project.optJSONObject("name"));
    JSONObject host = State.find(req.state.list("readings.hosts"), "id", project.optString("hostId"));
    String hostName = host == null ? req.t("AI 伙伴", "AI 夥伴", "AI companion")
        : localized(req, host.optJSONObject("name"));
    String now = PaymentRoutes.now();
    String zone = req.str("tz").isEmpty() ? "UTC" : req.str("tz");
    JSONObject order = State.obj("id", id, "userId", req.userId(), "requestKey", requestKey,
        "projectId", project.optString("id"), "projectTitle", name, "priceMinor", price,
        "status", "delivered", "locale", req.locale, "createdAt", now, "deliveredAt", now,
        "report", AiText.report(req, project, name, hostName, input, now, zone));
    WalletRoutes.post(req.state, req.userId(), "spend", -price,
        State.obj("orderId", id, "title", name));
    req.state.list("aiReadings.orders").put(order);
    return Reply.status(201, State.obj("order", view(order)));
  }

  /** The messages of an order's conversation, created empty. */
  private static JSONArray messages(Req req, String orderId) {
    JSONObject all = req.state.area("aiReadings").optJSONObject("conversations");
    if (all == null) {
      all = new JSONObject();
      State.put(req.state.area("aiReadings"), "conversations", all);
    }
    JSONArray list = all.optJSONArray(orderId);
    if (list == null) {
      list = new JSONArray();
      State.put(all, orderId, list);
    }
    return list;
  }

  /**
   * The newest page of messages (or those before ?before, a message number), oldest first, with
   * previousCursor naming the first of the page when earlier ones remain (0 when none).
   */
  private static JSONObject page(JSONArray messages, long before) {
    int end = messages.length();
    if (before > 0) {
      end = 0;
      for (int i = 0; i < messages.length(); i++) {
        if (messages.optJSONObject(i).optLong("seq") < before) end = i + 1;
      }
    }
    int start = Math.max(0, end - PAGE);
    JSONArray out = new JSONArray();
    for (int i = start; i < end; i++) {
      JSONObject message = messages.optJSONObject(i);
      out.put(State.obj("role", message.optString("role"), "content", message.optString("content"),
          "createdAt", message.optString("createdAt")));
    }
    return State.obj("messages", out,
        "previousCursor", start > 0 ? messages.optJSONObject(start).optLong("seq") : 0);
  }

  private static Object conversation(Req req) {
    req.requireMember();
    JSONObject order = ownOrder(req, req.q("orderId", ""));
    long before = 0;
    try {
      before = Long.parseLong(req.q("before", "0"));
    } catch (NumberFormatException bad) {
      throw Fail.bad("invalid_cursor");
    }
    return page(messages(req, order.optString("id")), before);
  }

  /**
   * A follow-up question on a delivered order (consent, 1 to 1000 characters): the question and
   * an answer from the order's report join the conversation; the same requestId sent again adds
   * nothing. An order takes FOLLOW_UPS questions.
   */
  private static Object ask(Req req) {
    req.requireMember();
    JSONObject order = ownOrder(req, req.str("orderId"));
    if (!"delivered".equals(order.optString("status"))) throw new Fail(409, "not_delivered");
    if (!req.body.optBoolean("consent")) throw Fail.bad("consent_required");
    String message = req.str("message");
    String requestId = req.str("requestId");
    if (message.isEmpty() || message.length() > 1000 || requestId.isEmpty()) {
      throw Fail.bad("invalid_message");
    }
    JSONArray messages = messages(req, order.optString("id"));
    if (State.find(messages, "requestId", requestId) == null) {
      int asked = 0;
      for (int i = 0; i < messages.length(); i++) {
        if ("user".equals(messages.optJSONObject(i).optString("role"))) asked++;
      }
      if (asked >= FOLLOW_UPS) throw new Fail(429, "limit");
      JSONObject report = order.optJSONObject("report");
      String now = PaymentRoutes.now();
      messages.put(State.obj("seq", messages.length() + 1, "role", "user", "content", message,
          "requestId", requestId, "createdAt", now));
      messages.put(State.obj("seq", messages.length() + 1, "role", "assistant",
          "content", AiText.followUp(req, report.optString("hostName"), message, report),
          "createdAt", now));
    }
    return page(messages, 0);
  }

  // ── after a consultation ─────────────────────────────────────────────────────────────────

  /** The member's booking named by the path, or 404. */
  private static JSONObject ownBooking(Req req) {
    req.requireMember();
    JSONObject booking = State.find(req.state.list("consultations.bookings"), "id",
        req.param("id"));
    if (booking == null || !req.userId().equals(booking.optString("userId"))) throw Fail.missing();
    return booking;
  }

  private static JSONObject summaries(State state) {
    JSONObject all = state.area("aiReadings").optJSONObject("summaries");
    if (all == null) {
      all = new JSONObject();
      State.put(state.area("aiReadings"), "summaries", all);
    }
    return all;
  }

  private static String later(long amount, ChronoUnit unit) {
    return Instant.now().plus(amount, unit).truncatedTo(ChronoUnit.SECONDS).toString();
  }

  /**
   * The booking's summary as the member sees it, after the practitioner's part: a requested
   * summary of a session that has taken place (booking completed) is written and delivered.
   */
  private static JSONObject currentSummary(Req req, JSONObject booking) {
    JSONObject summary = summaries(req.state).optJSONObject(booking.optString("id"));
    if (summary == null) return null;
    if ("requested".equals(summary.optString("status"))
        && "completed".equals(booking.optString("status"))) {
      State.put(summary, "status", "delivered");
      State.put(summary, "body", AiText.summary(req, booking));
      State.put(summary, "deliveredAt", PaymentRoutes.now());
      State.put(summary, "revision", summary.optInt("revision") + 1);
    }
    State.put(summary, "canRequestAgain", "withdrawn".equals(summary.optString("status")));
    return summary;
  }

  private static Object summary(Req req) {
    JSONObject booking = ownBooking(req);
    if (!booking.has("soulDive")) throw Fail.missing();
    JSONObject summary = currentSummary(req, booking);
    return State.obj("summary", summary == null ? JSONObject.NULL : State.copy(summary));
  }

  /**
   * One change of the summary, naming the revision it was drawn from (0 when there is none):
   * request / renew, received, save, request_correction, ai_consent, withdraw (scope ai or all).
   */
  private static Object changeSummary(Req req) {
    JSONObject booking = ownBooking(req);
    if (!booking.has("soulDive")) throw Fail.missing();
    JSONObject summary = currentSummary(req, booking);
    int revision = summary == null ? 0 : summary.optInt("revision");
    if (req.body.optInt("revision", -1) != revision) throw new Fail(409, "revision_changed");
    String status = summary == null ? "" : summary.optString("status");
    String action = req.str("action");
    switch (action) {
      case "request":
      case "renew": {
        String bookingStatus = booking.optString("status");
        boolean fresh = "request".equals(action) ? summary == null : "withdrawn".equals(status);
        if (!fresh || !("confirmed".equals(bookingStatus) || "completed".equals(bookingStatus))) {
          throw new Fail(409, "not_available");
        }
        summary = State.obj("bookingId", booking.optString("id"), "status", "requested",
            "revision", revision, "requestedAt", PaymentRoutes.now(),
            "deliveryDueAt", later(72, ChronoUnit.HOURS));
        State.put(summaries(req.state), booking.optString("id"), summary);
        break;
      }
      case "received":
        if (!"delivered".equals(status) || !summary.optString("receivedAt").isEmpty()) {
          throw new Fail(409, "not_available");
        }
        State.put(summary, "receivedAt", PaymentRoutes.now());
        State.put(summary, "confirmationDeadline", later(7, ChronoUnit.DAYS));
        break;
      case "save":
        if (!"delivered".equals(status) || summary.optString("receivedAt").isEmpty()
            || summary.has("savedAt") || summary.has("correctionRequest")
            || Instant.parse(summary.optString("confirmationDeadline")).isBefore(Instant.now())) {
          throw new Fail(409, "not_available");
        }
        State.put(summary, "savedAt", PaymentRoutes.now());
        break;
      case "request_correction": {
        String note = req.str("note");
        if (note.isEmpty() || note.length() > 1000) throw Fail.bad("invalid_note");
        if (!"delivered".equals(status) || summary.has("savedAt")) {
          throw new Fail(409, "not_available");
        }
        State.put(summary, "correctionRequest", note);
        break;
      }
      case "ai_consent":
        if (summary == null || !summary.has("savedAt") || !req.body.optBoolean("allowed")) {
          throw new Fail(409, "not_available");
        }
        State.put(summary, "aiAuthorizedAt", PaymentRoutes.now());
        break;
      case "withdraw": {
        String scope = req.str("scope");
        if (summary == null || "withdrawn".equals(status)) throw new Fail(409, "not_available");
        if ("ai".equals(scope)) {
          if (!summary.has("aiAuthorizedAt")) throw new Fail(409, "not_available");
          summary.remove("aiAuthorizedAt");
        } else if ("all".equals(scope)) {
          for (String key : new String[] {"body", "savedAt", "aiAuthorizedAt", "receivedAt",
              "confirmationDeadline", "correctionRequest", "deliveryDueAt"}) {
            summary.remove(key);
          }
          State.put(summary, "status", "withdrawn");
          State.put(summary, "withdrawnAt", PaymentRoutes.now());
        } else {
          throw Fail.bad("invalid_scope");
        }
        break;
      }
      default:
        throw Fail.bad("unknown_action");
    }
    State.put(summary, "revision", revision + 1);
    State.put(summary, "canRequestAgain", "withdrawn".equals(summary.optString("status")));
    return State.obj("summary", State.copy(summary));
  }

  /**
   * What a practitioner does when the report of a booking is ready: a one-page PNG report with
   * the note written on it is filed and listed in the booking's report. Tests call this, as the
   * app has no practitioner side. Returns the file entry ({id, name, mime, size}).
   */
  public static JSONObject deliverReport(State state, String bookingId, String note) {
    JSONObject booking = State.find(state.list("consultations.bookings"), "id", bookingId);
    if (booking == null) throw new IllegalArgumentException("no booking " + bookingId);
    byte[] png;
    try {
      BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
      Graphics2D pen = page.createGraphics();
      pen.setColor(Color.WHITE);
      pen.fillRect(0, 0, 600, 800);
      pen.setColor(new Color(0x2b2a33));
      // A booking keeps its title as text or in three languages.
      JSONObject titles = booking.optJSONObject("projectTitle");
      pen.drawString(titles == null ? booking.optString("projectTitle") : titles.optString("en"),
          40, 60);
      pen.drawString(note, 40, 100);
      pen.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(page, "png", out);
      png = out.toByteArray();
    } catch (Exception failed) {
      throw new IllegalStateException(failed);
    }
    String id = State.uuid();
    JSONObject files = state.area("aiReadings").optJSONObject("files");
    if (files == null) {
      files = new JSONObject();
      State.put(state.area("aiReadings"), "files", files);
    }
    State.put(files, id, State.obj("bookingId", bookingId,
        "data", Base64.getEncoder().encodeToString(png)));
    JSONObject report = booking.optJSONObject("report");
    if (report == null) {
      report = State.obj("note", note, "files", new JSONArray());
      State.put(booking, "report", report);
    }
    JSONObject entry = State.obj("id", id, "name", "report-" + bookingId + ".png",
        "mime", "image/png", "size", png.length, "createdAt", PaymentRoutes.now());
    report.optJSONArray("files").put(entry);
    return entry;
  }

  /** A report file of the member's booking, as the bytes it was filed with. */
  private static Object file(Req req) {
    JSONObject booking = ownBooking(req);
    JSONObject files = req.state.area("aiReadings").optJSONObject("files");
    JSONObject stored = files == null ? null : files.optJSONObject(req.param("file"));
    JSONObject report = booking.optJSONObject("report");
    JSONObject entry = report == null || report.optJSONArray("files") == null ? null
        : State.find(report.optJSONArray("files"), "id", req.param("file"));
    if (stored == null || entry == null
        || !booking.optString("id").equals(stored.optString("bookingId"))) {
      throw Fail.missing();
    }
    return Reply.bytes(Base64.getDecoder().decode(stored.optString("data")),
        entry.optString("mime"));
  }
}
