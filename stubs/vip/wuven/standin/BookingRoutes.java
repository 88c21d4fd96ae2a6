/*
 * Stand-in routes for consultation bookings (part of the app.example stand-in, see StandIn): a
 * member books one of the catalog's open human projects with one of its rates, the booking is
 * quoted at once from that rate's price, the member accepts the quote (which opens a payment
 * request, see PaymentRoutes), starts a checkout, or cancels while nothing is paid; a booking page
 * has its own message thread. The newcomer offer is a first-consultation voucher for members with
 * no paid booking: it can be put on one quoted booking, freed again when that booking is
 * cancelled, and used when it is paid. Every change names the booking's revision and fails with
 * 409 when it is stale. State: the seed's "consultations" area ("newcomerOffer" terms, "bookings",
 * "offers" per member, "messages" per booking) and the "catalog" area for projects and advisors.
 */
package vip.wuven.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookingRoutes {
  private static final String SOURCE = "consultation_booking";
  private static final String EMAIL = "[^\\s@]+@[^\\s@]+\\.[^\\s@]+";

  private BookingRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/consultation-bookings", BookingRoutes::list);
    routes.post("/api/consultation-bookings", BookingRoutes::create);
    routes.get("/api/consultation-bookings/{id}", req -> page(req, owned(req)));
    routes.patch("/api/consultation-bookings/{id}", BookingRoutes::change);
    routes.post("/api/consultation-bookings/{id}/checkout", BookingRoutes::checkout);
    routes.get("/api/consultation-bookings/{id}/messages", BookingRoutes::messages);
    routes.post("/api/consultation-bookings/{id}/messages", BookingRoutes::note);
    routes.get("/api/newcomer-offer", BookingRoutes::offer);
    routes.post("/api/newcomer-offer/apply", BookingRoutes::apply);
    PaymentRoutes.onPaid(SOURCE, BookingRoutes::settled);
  }

  private static JSONArray bookings(Req req) {
    return req.state.list("consultations.bookings");
  }

  /** The member's booking named by the path, or 404 (another member's reads as missing). */
  private static JSONObject owned(Req req) {
    req.requireMember();
    JSONObject booking = State.find(bookings(req), "id", req.param("id"));
    if (booking == null || !req.userId().equals(booking.optString("userId"))) throw Fail.missing();
    return booking;
  }

  /** The booking as the app sees it: texts in the request's language, private keys left out. */
  private static JSONObject view(Req req, JSONObject booking) {
    JSONObject out = req.localObject(booking);
    out.remove("requestKey");
    return out;
  }

  private static JSONObject page(Req req, JSONObject booking) {
    return State.obj("booking", view(req, booking), "providers", PaymentRoutes.providers(req.state));
  }

  private static Object list(Req req) {
    req.requireMember();
    JSONArray out = new JSONArray();
    JSONArray all = bookings(req);
    // Newest first.
    for (int i = all.length() - 1; i >= 0; i--) {
      JSONObject booking = all.optJSONObject(i);
      if (req.userId().equals(booking.optString("userId"))) out.put(view(req, booking));
    }
    return State.obj("bookings", out);
  }

  /** Open for booking: both active and "open", the catalog's booking switch on. */
  static boolean bookable(Req req, JSONObject advisor, JSONObject project) {
    JSONObject settings = req.state.area("catalog").optJSONObject("settings");
    return advisor != null && project != null
        && (settings == null || settings.optBoolean("bookingEnabled", true))
        && "human".equals(project.optString("kind"))
        && "open".equals(project.optString("bookingStatus"))
        && "open".equals(advisor.optString("bookingStatus"))
        && advisor.optBoolean("active", true) && project.optBoolean("active", true)
        && project.optString("advisorId").equals(advisor.optString("id"));
  }

  /** The active rate of project for this channel, or null. */
  private static JSONObject rate(JSONObject project, String channel) {
    JSONArray rates = project.optJSONArray("serviceRates");
    for (int i = 0; rates != null && i < rates.length(); i++) {
      JSONObject rate = rates.optJSONObject(i);
      if (rate != null && rate.optBoolean("active") && channel.equals(rate.optString("channel"))) {
        return rate;
      }
    }
    return null;
  }

  private static Object create(Req req) {
    JSONObject member = req.requireMember();
    String requestKey = req.str("requestKey");
    if (requestKey.length() < 8 || requestKey.length() > 80) throw Fail.bad("invalid_request_key");
    // The same form sent again gets the booking it already made.
    JSONArray all = bookings(req);
    for (int i = 0; i < all.length(); i++) {
      JSONObject booking = all.optJSONObject(i);
      if (req.userId().equals(booking.optString("userId"))
          && requestKey.equals(booking.optString("requestKey"))) {
        return State.obj("booking", view(req, booking));
      }
    }
    JSONObject project = State.find(req.state.list("catalog.projects"), "id", req.str("projectId"));
    if (project == null) throw Fail.missing();
    JSONObject advisor = State.find(req.state.list("catalog.consultants"), "id",
        project.optString("advisorId"));
    if (!bookable(req, advisor, project)) throw new Fail(409, "booking_closed");
    if (!req.str("expectedAdvisorId").equals(advisor.optString("id"))
        || req.body.optInt("expectedProjectRevision") != project.optInt("revision")) {
      throw new Fail(409, "project_changed");
    }
    JSONObject rate = rate(project, req.str("serviceChannel"));
    if (rate == null) throw Fail.bad("invalid_channel");
    if (req.body.optInt("expectedRateRevision") != rate.optInt("revision")) {
      throw new Fail(409, "rate_changed");
    }
    String name = req.str("name"), contact = req.str("contact"), question = req.str("question");
    JSONObject arrangement = req.body.optJSONObject("arrangement");
    String email = arrangement == null ? "" : arrangement.optString("email").trim();
    if (name.isEmpty() || name.length() > 80 || contact.length() < 3 || contact.length() > 254
        || contact.contains("\n") || question.length() < 5 || question.length() > 2000
        || !email.matches(EMAIL) || req.str("preferredTime").length() > 500
        || !req.body.optBoolean("consent")) {
      throw Fail.bad("invalid_fields");
    }
    String id = req.state.newId("booking");
    String now = PaymentRoutes.now();
    long price = rate.optLong("priceMinor");
    JSONObject booking = State.obj("id", id,
        "reference", "WV-" + LocalDate.now(ZoneOffset.ofHours(8))
            .format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + id.substring(id.indexOf('-') + 1),
        "userId", req.userId(), "projectId", project.optString("id"),
        "advisorId", advisor.optString("id"), "advisorName", advisor.optString("name"),
        "projectTitle", project.optString("title"),
        "projectSnapshot", snapshot(project, rate),
        "serviceChannel", rate.optString("channel"), "rateRevision", rate.optInt("revision"),
        "name", name, "contact", contact, "question", question,
        "preferredTime", req.str("preferredTime"),
        "arrangement", State.obj("venue", "wuven", "email", email,
            "locale", arrangement.optString("locale", req.locale)),
        // The rate has a fixed price, so the quote is ready at once.
        "status", "quoted", "paymentStatus", "unpaid", "amountMinor", price, "currency", "USD",
        "mode", "live", "collectedMinor", 0, "refundedMinor", 0, "revision", 1,
        "quoteNote", quoteNote(rate, price), "quotedAt", now,
        "unreadForCustomer", 0, "requestKey", requestKey, "createdAt", now, "updatedAt", now);
    all.put(booking);
    if (member.optString("displayName").isEmpty()) State.put(member, "displayName", name);
    return Reply.status(201, State.obj("booking", view(req, booking)));
  }

  /** A localized text in the seed's form. */
  private static JSONObject text(String zh, String tw, String en) {
    return State.obj("zh", zh, "tw", tw, "en", en);
  }

  private static JSONObject quoteNote(JSONObject rate, long price) {
    String coins = price / 100 + (price % 100 == 0 ? "" : String.format(".%02d", price % 100));
    return text("按所选方式报价：" + term(rate, 0) + "，" + coins + " 梧币。确认报价后付款。",
        "按所選方式報價：" + term(rate, 1) + "，" + coins + " 梧幣。確認報價後付款。",
        "Quoted for the chosen format: " + term(rate, 2) + ", " + coins
            + " Wu Coins. Pay after you accept the quote.");
  }

  /** The rate's length, e.g. "语音 · 45 分钟", in language 0 (zh), 1 (tw) or 2 (en). */
  private static String term(JSONObject rate, int language) {
    String channel = rate.optString("channel");
    String[] names = "text".equals(channel) ? new String[] {"文字", "文字", "Text"}
        : "audio".equals(channel) ? new String[] {"语音", "語音", "Voice"}
        : new String[] {"视频", "視訊", "Video"};
    if ("text".equals(channel)) {
      int hours = rate.optInt("validHours");
      return names[language] + " · " + new String[] {hours + " 小时内有效", hours + " 小時內有效",
          "valid " + hours + " h"}[language];
    }
    int minutes = rate.optInt("minutes");
    return names[language] + " · " + new String[] {minutes + " 分钟", minutes + " 分鐘",
        minutes + " min"}[language];
  }

  /**
   * What the booking keeps of the project as it was booked: title, description, price note and the
   * chosen rate's length, with their translations, and the channel it is served on.
   */
  private static JSONObject snapshot(JSONObject project, JSONObject rate) {
    JSONObject translations = new JSONObject();
    JSONObject source = project.optJSONObject("translations");
    String[] languages = {"zh-CN", "zh-TW", "en"};
    for (int i = 0; i < languages.length; i++) {
      JSONObject from = source == null ? null : source.optJSONObject(languages[i]);
      if (from == null) from = project;
      State.put(translations, languages[i], State.obj("title", from.optString("title"),
          "description", from.optString("description"), "priceNote", from.optString("priceNote"),
          "duration", term(rate, i)));
    }
    return State.obj("title", project.optString("title"),
        "description", project.optString("description"),
        "priceNote", project.optString("priceNote"), "duration", term(rate, 0),
        "revision", project.optInt("revision"),
        "serviceAccess", State.obj("channel", rate.optString("channel")),
        "translations", translations);
  }

  /** The change must name the booking's current revision. */
  private static void current(Req req, JSONObject booking) {
    if (req.body.optInt("revision", -1) != booking.optInt("revision")) {
      throw new Fail(409, "revision_changed");
    }
  }

  private static void touch(JSONObject booking) {
    State.put(booking, "revision", booking.optInt("revision") + 1);
    State.put(booking, "updatedAt", PaymentRoutes.now());
  }

  private static Object change(Req req) {
    JSONObject booking = owned(req);
    current(req, booking);
    String status = booking.optString("status");
    switch (req.str("action")) {
      case "accept_quote": {
        long amount = booking.optLong("amountMinor");
        if (!"quoted".equals(status) || req.body.optLong("amountMinor") != amount
            || !booking.optString("currency").equals(req.str("currency"))) {
          throw new Fail(409, "quote_changed");
        }
        JSONObject request = PaymentRoutes.open(req, SOURCE, booking.optString("id"), amount,
            booking.optString("currency"));
        State.put(booking, "status", "pending_payment");
        State.put(booking, "acceptedAt", PaymentRoutes.now());
        State.put(booking, "paymentRequestId", request.optString("id"));
        break;
      }
      case "cancel": {
        boolean early = "awaiting_quote".equals(status) || "quoted".equals(status)
            || "pending_payment".equals(status);
        if (!early || !"unpaid".equals(booking.optString("paymentStatus"))
            || booking.has("paymentSession")) {
          throw new Fail(409, "not_cancellable");
        }
        State.put(booking, "status", "cancelled");
        PaymentRoutes.close(req.state, booking.optString("paymentRequestId"));
        release(req, booking);
        break;
      }
      case "recover_payment": {
        JSONObject session = booking.optJSONObject("paymentSession");
        if (!"pending_payment".equals(status) || session == null
            || !"expired".equals(session.optString("status"))) {
          throw new Fail(409, "not_recoverable");
        }
        booking.remove("paymentSession");
        break;
      }
      case "request_cancel":
      case "request_reschedule":
        // Change requests belong to scheduled Soul Dive sessions only.
        if (!booking.has("soulDive")) throw new Fail(409, "not_available");
        State.put(booking.optJSONObject("soulDive"), "request", State.obj("status", "pending",
            "kind", req.str("action"), "reason", req.str("reason"),
            "preferredSlots", req.body.optJSONArray("preferredSlots") == null ? new JSONArray()
                : req.body.optJSONArray("preferredSlots")));
        break;
      default:
        throw Fail.bad("unknown_action");
    }
    touch(booking);
    return State.obj("booking", view(req, booking));
  }

  /** A new unpaid checkout for an accepted booking; nothing may have been collected. */
  private static Object checkout(Req req) {
    JSONObject booking = owned(req);
    current(req, booking);
    if (!"pending_payment".equals(booking.optString("status"))
        || booking.optLong("collectedMinor") != 0) {
      throw new Fail(409, "not_payable");
    }
    JSONObject request = PaymentRoutes.request(req.state, booking.optString("paymentRequestId"));
    if (request == null) throw new Fail(409, "not_payable");
    JSONObject session = PaymentRoutes.startSession(req, request, req.str("provider"));
    JSONObject shown = PaymentRoutes.publicSession(session);
    State.put(booking, "paymentSession", State.copy(shown));
    touch(booking);
    JSONObject out = State.obj("booking", view(req, booking), "session", shown);
    if ("airwallex".equals(session.optString("provider"))) {
      State.put(out, "airwallex", PaymentRoutes.cardIntent(session));
    }
    return out;
  }

  /** A paid request pays its booking; a refund request takes the refund offer away. */
  private static void settled(Req req, JSONObject request, String event) {
    JSONObject booking = State.find(bookings(req), "id", request.optString("orderId"));
    if (booking == null) return;
    if ("paid".equals(event)) {
      State.put(booking, "status", "paid");
      State.put(booking, "paymentStatus", "paid");
      State.put(booking, "collectedMinor", request.optLong("amountMinor"));
      State.put(booking, "refundEligible", true);
      JSONObject session = booking.optJSONObject("paymentSession");
      if (session != null) State.put(session, "status", "paid");
      JSONObject claim = req.state.area("consultations").optJSONObject("offers") == null ? null
          : req.state.area("consultations").optJSONObject("offers")
              .optJSONObject(booking.optString("userId"));
      if (claim != null && booking.optString("id").equals(claim.optString("bookingId"))) {
        State.put(claim, "status", "used");
      }
    } else {
      State.put(booking, "refundEligible", false);
      State.put(booking, "refundStatus", "review");
    }
    touch(booking);
  }

  private static Object messages(Req req) {
    JSONObject booking = owned(req);
    return State.obj("bookingId", booking.optString("id"), "messages", thread(req, booking),
        "report", booking.has("report") ? booking.opt("report") : JSONObject.NULL);
  }

  private static JSONArray thread(Req req, JSONObject booking) {
    JSONObject all = req.state.area("consultations").optJSONObject("messages");
    if (all == null) {
      all = new JSONObject();
      State.put(req.state.area("consultations"), "messages", all);
    }
    JSONArray notes = all.optJSONArray(booking.optString("id"));
    if (notes == null) {
      notes = new JSONArray();
      State.put(all, booking.optString("id"), notes);
    }
    return notes;
  }

  /** One note from the member; the same requestKey sent again gets the note it made. */
  private static Object note(Req req) {
    JSONObject booking = owned(req);
    String body = req.str("body");
    if (body.isEmpty() || body.length() > 2000) throw Fail.bad("invalid_body");
    JSONArray notes = thread(req, booking);
    String key = req.str("requestKey");
    JSONObject earlier = key.isEmpty() ? null : State.find(notes, "requestKey", key);
    if (earlier != null) return State.obj("message", earlier);
    JSONObject note = State.obj("id", req.state.newId("note"), "senderRole", "customer",
        "senderName", req.member.optString("displayName"), "body", body,
        "requestKey", key, "createdAt", PaymentRoutes.now());
    notes.put(note);
    State.put(booking, "updatedAt", PaymentRoutes.now());
    return Reply.status(201, State.obj("message", note));
  }

  /**
   * The member's voucher, made on first ask for a member with no paid booking; null for anyone
   * else. An available voucher past its end reads as expired.
   */
  private static JSONObject claim(Req req) {
    JSONObject area = req.state.area("consultations");
    JSONObject offers = area.optJSONObject("offers");
    if (offers == null) {
      offers = new JSONObject();
      State.put(area, "offers", offers);
    }
    JSONObject claim = offers.optJSONObject(req.userId());
    JSONObject terms = area.optJSONObject("newcomerOffer");
    if (claim == null && terms != null && !paidBefore(req)) {
      claim = State.obj("id", req.state.newId("voucher"), "status", "available",
          "terms", State.copy(terms), "expiresAt", Instant.now()
              .plus(terms.optInt("validDays", 30), ChronoUnit.DAYS)
              .truncatedTo(ChronoUnit.SECONDS).toString());
      State.put(offers, req.userId(), claim);
    }
    if (claim != null && "available".equals(claim.optString("status"))
        && Instant.parse(claim.optString("expiresAt")).isBefore(Instant.now())) {
      State.put(claim, "status", "expired");
    }
    return claim;
  }

  private static boolean paidBefore(Req req) {
    JSONArray all = bookings(req);
    for (int i = 0; i < all.length(); i++) {
      JSONObject booking = all.optJSONObject(i);
      if (req.userId().equals(booking.optString("userId"))
          && "paid".equals(booking.optString("paymentStatus"))) {
        return true;
      }
    }
    return false;
  }

  private static Object offer(Req req) {
    if (req.member == null) return State.obj("authenticated", false, "eligible", false);
    JSONObject claim = claim(req);
    return State.obj("authenticated", true, "eligible", claim != null,
        "claim", claim == null ? JSONObject.NULL : req.localObject(claim));
  }

  /**
   * The voucher's saving on an amount, by the terms: none under the larger of 2 and the minimum;
   * a "price" voucher lowers to that price; "fixed" and percentage savings are capped by the
   * largest discount and always leave one minor unit to pay.
   */
  static long discount(long amount, JSONObject terms) {
    if (amount < Math.max(2, terms.optLong("minAmountMinor"))) return 0;
    String kind = terms.optString("kind");
    if ("price".equals(kind)) {
      long price = terms.optLong("amountMinor");
      return price > 0 && amount > price ? amount - price : 0;
    }
    long candidate = "fixed".equals(kind) ? terms.optLong("amountMinor")
        : amount * terms.optLong("percentBps") / 10_000;
    long cap = terms.optLong("maxDiscountMinor") > 0 ? terms.optLong("maxDiscountMinor") : candidate;
    return Math.max(0, Math.min(Math.min(candidate, cap), amount - 1));
  }

  /** Puts the voucher on one quoted booking of the member. */
  private static Object apply(Req req) {
    req.requireMember();
    JSONObject claim = claim(req);
    if (claim == null) throw new Fail(409, "not_eligible");
    JSONObject booking = State.find(bookings(req), "id", req.str("bookingId"));
    if (booking == null || !req.userId().equals(booking.optString("userId"))) throw Fail.missing();
    current(req, booking);
    if ("reserved".equals(claim.optString("status"))) throw new Fail(409, "offer_reserved");
    if (!"available".equals(claim.optString("status"))) throw new Fail(409, "offer_unavailable");
    if (!"quoted".equals(booking.optString("status"))) throw new Fail(409, "quote_changed");
    long amount = booking.optLong("amountMinor");
    long saving = discount(amount, claim.optJSONObject("terms"));
    if (saving <= 0) throw new Fail(409, "below_minimum");
    State.put(booking, "originalAmountMinor", amount);
    State.put(booking, "discountMinor", saving);
    State.put(booking, "amountMinor", amount - saving);
    State.put(claim, "status", "reserved");
    State.put(claim, "bookingId", booking.optString("id"));
    touch(booking);
    return State.obj("booking", view(req, booking), "claim", req.localObject(claim));
  }

  /** A cancelled booking gives back the voucher it held. */
  private static void release(Req req, JSONObject booking) {
    JSONObject offers = req.state.area("consultations").optJSONObject("offers");
    JSONObject claim = offers == null ? null : offers.optJSONObject(booking.optString("userId"));
    if (claim != null && "reserved".equals(claim.optString("status"))
        && booking.optString("id").equals(claim.optString("bookingId"))) {
      State.put(claim, "status", "available");
      claim.remove("bookingId");
    }
  }
}
