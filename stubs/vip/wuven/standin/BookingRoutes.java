/*
 * Stand-in routes for consultation bookings (part of the app.example stand-in, see StandIn): a
 * member books one of the catalog's open human projects with one of its rates, the booking is
 * quoted at once from that rate's price, the member accepts the quote (which opens a payment
 * request, see PaymentRoutes), starts a checkout, or cancels while nothing is paid; a booking page
 * has its own message thread. The newcomer offer is a first-consultation voucher for members with
 * no paid booking: it can be put on one quoted booking, freed again when that booking is
 * cancelled, and used when it is paid. Every change names the booking's revision and fails with
 * 409 when it is stale. A project with "soulDive" terms takes an application instead: one to three
 * preferred times 48 h to 14 days ahead from an adult; the expert confirms the first time still
 * ahead when the customer next reads the booking, the quote is payable until the terms' deadline
 * and lapses after it, one change request at a time may be sent, and the session counts as held
 * once its time has passed. A paid booking of a project with "startOptions" chooses its service
 * time (/timing): one without a fee is confirmed at once, one with a fee once its own payment
 * request is paid; a confirmed time is the booking's scheduled fulfilment, which the countdown
 * reads. A seed fulfilment's "startsAfterMinutes" counts from the stand-in's start-up. State: the
 * seed's "consultations" area ("newcomerOffer" terms, "bookings", "offers" per member, "messages"
 * per booking) and the "catalog" area for projects and advisors.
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
  private static final String TIMING_SOURCE = "consultation_timing";
  private static final String EMAIL = "[^\\s@]+@[^\\s@]+\\.[^\\s@]+";
  /** When this stand-in started (registered its routes); seed start times count from it. */
  private static Instant started;

  private BookingRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/consultation-bookings", BookingRoutes::list);
    routes.post("/api/consultation-bookings", BookingRoutes::create);
    routes.get("/api/consultation-bookings/{id}", req -> page(req, owned(req)));
    routes.get("/api/consultation-bookings/{id}/timing", req -> timingPage(req, owned(req)));
    routes.post("/api/consultation-bookings/{id}/timing", BookingRoutes::timing);
    routes.post("/api/consultation-bookings/{id}/timing/checkout", BookingRoutes::timingCheckout);
    routes.patch("/api/consultation-bookings/{id}", BookingRoutes::change);
    routes.post("/api/consultation-bookings/{id}/checkout", BookingRoutes::checkout);
    routes.get("/api/consultation-bookings/{id}/messages", BookingRoutes::messages);
    routes.post("/api/consultation-bookings/{id}/messages", BookingRoutes::note);
    routes.get("/api/newcomer-offer", BookingRoutes::offer);
    routes.post("/api/newcomer-offer/apply", BookingRoutes::apply);
    PaymentRoutes.onPaid(SOURCE, BookingRoutes::settled);
    PaymentRoutes.onPaid(TIMING_SOURCE, BookingRoutes::timingSettled);
    started = Instant.now();
  }

  private static JSONArray bookings(Req req) {
    JSONArray all = req.state.list("consultations.bookings");
    // A seed booking's start given in minutes after start-up gets its time.
    for (int i = 0; i < all.length(); i++) {
      JSONObject fulfilment = all.optJSONObject(i).optJSONObject("fulfilment");
      if (fulfilment != null && fulfilment.has("startsAfterMinutes")) {
        State.put(fulfilment, "startAt", started.plus(fulfilment.optLong("startsAfterMinutes"),
            ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
        fulfilment.remove("startsAfterMinutes");
      }
    }
    return all;
  }

  /**
   * The member's booking named by the path, or 404 (another member's reads as missing); a Soul
   * Dive application has the expert's answer by now (see expert).
   */
  private static JSONObject owned(Req req) {
    req.requireMember();
    JSONObject booking = State.find(bookings(req), "id", req.param("id"));
    if (booking == null || !req.userId().equals(booking.optString("userId"))) throw Fail.missing();
    return expert(req, booking);
  }

  /** The booking as the app sees it: texts in the request's language, private keys left out. */
  private static JSONObject view(Req req, JSONObject booking) {
    JSONObject out = req.localObject(booking);
    out.remove("requestKey");
    out.remove("timing");
    out.remove("seen");
    return out;
  }

  /** The booking with its service time, if one was chosen. */
  private static JSONObject page(Req req, JSONObject booking) {
    JSONObject timing = booking.optJSONObject("timing");
    JSONObject shown = timing == null ? null : State.copy(timing);
    if (shown != null) shown.remove("requestKey");
    return State.obj("booking", view(req, booking), "timing", shown,
        "providers", PaymentRoutes.providers(req.state));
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
    // A Soul Dive project takes an application with preferred times; its topic is optional.
    JSONObject terms = project.optJSONObject("soulDive");
    JSONObject application = req.body.optJSONObject("soulDiveRequest");
    if (name.isEmpty() || name.length() > 80 || contact.length() < 3 || contact.length() > 254
        || contact.contains("\n") || question.length() < (terms == null ? 5 : 0)
        || question.length() > 2000 || !email.matches(EMAIL)
        || req.str("preferredTime").length() > 500 || !req.body.optBoolean("consent")
        || (terms == null) != (application == null)) {
      throw Fail.bad("invalid_fields");
    }
    if (application != null && (!application.optBoolean("adultConfirmed")
        || !slots(application.optJSONArray("preferredSlots"), 1))) {
      throw Fail.bad("invalid_slots");
    }
    String id = req.state.newId("booking");
    String now = PaymentRoutes.now();
    long price = rate.optLong("priceMinor");
    JSONObject snapshot = snapshot(project, rate);
    JSONObject booking = State.obj("id", id,
        "reference", "WV-" + LocalDate.now(ZoneOffset.ofHours(8))
            .format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + id.substring(id.indexOf('-') + 1),
        "userId", req.userId(), "projectId", project.optString("id"),
        "advisorId", advisor.optString("id"), "advisorName", advisor.optString("name"),
        "projectTitle", translated(snapshot, "title"), "projectSnapshot", snapshot,
        "serviceChannel", rate.optString("channel"), "rateRevision", rate.optInt("revision"),
        "name", name, "contact", contact, "question", question,
        "preferredTime", req.str("preferredTime"),
        "arrangement", State.obj("venue", "wuven", "email", email,
            "locale", arrangement.optString("locale", req.locale)),
        // The rate has a fixed price, so the quote is ready at once.
        "status", "quoted", "paymentStatus", "unpaid", "amountMinor", price, "currency", "USD",
        "mode", "live", "collectedMinor", 0, "refundedMinor", 0, "revision", 1,
        "quoteNote", quoteNote(snapshot, price), "quotedAt", now,
        "unreadForCustomer", 0, "requestKey", requestKey, "createdAt", now, "updatedAt", now);
    if (application != null) {
      // The application waits for the expert to confirm one of its times.
      State.put(booking, "status", "awaiting_quote");
      booking.remove("quoteNote");
      booking.remove("quotedAt");
      State.put(booking, "soulDive", State.obj("adultConfirmed", true,
          "preferredSlots", application.optJSONArray("preferredSlots"), "rescheduleCount", 0,
          "paymentHours", terms.optInt("paymentHours", 12), "minutes", rate.optInt("minutes")));
    }
    all.put(booking);
    if (member.optString("displayName").isEmpty()) State.put(member, "displayName", name);
    return Reply.status(201, State.obj("booking", view(req, booking)));
  }

  /** A localized text in the seed's form. */
  private static JSONObject text(String zh, String tw, String en) {
    return State.obj("zh", zh, "tw", tw, "en", en);
  }

  /** A field of the snapshot (title, duration) in its three languages, as a localized text. */
  private static JSONObject translated(JSONObject snapshot, String field) {
    JSONObject copies = snapshot.optJSONObject("translations");
    String[] languages = {"zh-CN", "zh-TW", "en"}, values = new String[3];
    for (int i = 0; i < languages.length; i++) {
      JSONObject copy = copies == null ? null : copies.optJSONObject(languages[i]);
      values[i] = copy == null ? snapshot.optString(field) : copy.optString(field);
    }
    return text(values[0], values[1], values[2]);
  }

  /** The quote's note for the booked format (the snapshot's duration) at this price. */
  private static JSONObject quoteNote(JSONObject snapshot, long price) {
    String coins = price / 100 + (price % 100 == 0 ? "" : String.format(".%02d", price % 100));
    JSONObject term = translated(snapshot, "duration");
    return text("按所选方式报价：" + term.optString("zh") + "，" + coins + " 梧币。确认报价后付款。",
        "按所選方式報價：" + term.optString("tw") + "，" + coins + " 梧幣。確認報價後付款。",
        "Quoted for the chosen format: " + term.optString("en") + ", " + coins
            + " Wu Coins. Pay after you accept the quote.");
  }

  /**
   * Whether times are from 1 (or least) to 3 distinct instants between 48 hours (less a few
   * minutes the form may have stayed open) and 14 days from now.
   */
  private static boolean slots(JSONArray times, int least) {
    if (times == null || times.length() < least || times.length() > 3) return false;
    Instant earliest = Instant.now().plus(48, ChronoUnit.HOURS).minus(5, ChronoUnit.MINUTES);
    Instant latest = Instant.now().plus(14, ChronoUnit.DAYS);
    java.util.Set<Instant> seen = new java.util.HashSet<>();
    for (int i = 0; i < times.length(); i++) {
      Instant time;
      try {
        time = Instant.parse(times.optString(i));
      } catch (RuntimeException unreadable) {
        return false;
      }
      if (time.isBefore(earliest) || time.isAfter(latest) || !seen.add(time)) return false;
    }
    return true;
  }

  /**
   * The expert's side of a Soul Dive, as the customer reads it: an application the customer has
   * seen once is confirmed for its first preferred time still a payment window ahead, quoted and
   * payable for the terms' hours from this notice; a quote unpaid by then lapses (its payment
   * request closes); a paid session whose time has passed has been held.
   */
  private static JSONObject expert(Req req, JSONObject booking) {
    JSONObject dive = booking.optJSONObject("soulDive");
    if (dive == null) return booking;
    String status = booking.optString("status");
    Instant now = Instant.now();
    if ("awaiting_quote".equals(status) && !booking.optBoolean("seen")) {
      State.put(booking, "seen", true);
    } else if ("awaiting_quote".equals(status)) {
      int hours = dive.optInt("paymentHours");
      JSONArray times = dive.optJSONArray("preferredSlots");
      for (int i = 0; times != null && i < times.length(); i++) {
        if (!after(times.optString(i), now.plus(hours, ChronoUnit.HOURS))) continue;
        State.put(dive, "scheduledAt", times.optString(i));
        State.put(dive, "confirmedAt", PaymentRoutes.now());
        State.put(dive, "paymentDueAt", now.plus(hours, ChronoUnit.HOURS)
            .truncatedTo(ChronoUnit.SECONDS).toString());
        State.put(booking, "status", "quoted");
        State.put(booking, "quotedAt", PaymentRoutes.now());
        State.put(booking, "quoteNote", quoteNote(booking.optJSONObject("projectSnapshot"),
            booking.optLong("amountMinor")));
        touch(booking);
        break;
      }
    } else if (("quoted".equals(status) || "pending_payment".equals(status))
        && !dive.optBoolean("paymentExpired") && booking.optLong("collectedMinor") == 0
        && !after(dive.optString("paymentDueAt"), now)) {
      State.put(dive, "paymentExpired", true);
      PaymentRoutes.close(req.state, booking.optString("paymentRequestId"));
      touch(booking);
    } else if ("confirmed".equals(status) && !dive.optString("scheduledAt").isEmpty()
        && !after(dive.optString("scheduledAt"),
            now.minus(dive.optInt("minutes"), ChronoUnit.MINUTES))) {
      State.put(booking, "status", "completed");
      touch(booking);
    }
    return booking;
  }

  /** Whether a time stamp is later than moment; an unreadable one counts as not. */
  private static boolean after(String stamp, Instant moment) {
    try {
      return Instant.parse(stamp).isAfter(moment);
    } catch (RuntimeException unreadable) {
      return false;
    }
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
   * chosen rate's length, with their translations, the channel it is served on and the project's
   * service-time options, if any.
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
    JSONObject out = State.obj("title", project.optString("title"),
        "description", project.optString("description"),
        "priceNote", project.optString("priceNote"), "duration", term(rate, 0),
        "revision", project.optInt("revision"),
        "serviceAccess", State.obj("channel", rate.optString("channel")),
        "translations", translations);
    if (project.has("startOptions")) {
      State.put(out, "startFlowVersion", 1);
      State.put(out, "startOptions", project.optJSONArray("startOptions"));
    }
    return out;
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
    JSONObject dive = booking.optJSONObject("soulDive");
    switch (req.str("action")) {
      case "accept_quote": {
        long amount = booking.optLong("amountMinor");
        if (!"quoted".equals(status) || req.body.optLong("amountMinor") != amount
            || !booking.optString("currency").equals(req.str("currency"))) {
          throw new Fail(409, "quote_changed");
        }
        if (dive != null && dive.optBoolean("paymentExpired")) {
          throw new Fail(409, "payment_expired");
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
      case "request_reschedule": {
        // Change requests belong to scheduled Soul Dive sessions only, one at a time; the one
        // free reschedule needs a paid session a day or more ahead and new times in the window.
        JSONObject earlier = dive == null ? null : dive.optJSONObject("request");
        boolean reschedule = "request_reschedule".equals(req.str("action"));
        String reason = req.str("reason");
        if (dive == null || dive.optString("scheduledAt").isEmpty()
            || (earlier != null && "pending".equals(earlier.optString("status")))
            || !("quoted".equals(status) || "pending_payment".equals(status)
                || "confirmed".equals(status))
            || (reschedule && (!"confirmed".equals(status) || dive.optInt("rescheduleCount") != 0
                || Instant.parse(dive.optString("scheduledAt"))
                    .isBefore(Instant.now().plus(24, ChronoUnit.HOURS))))) {
          throw new Fail(409, "not_available");
        }
        if (reason.isEmpty() || reason.length() > 1000
            || (reschedule && !slots(req.body.optJSONArray("preferredSlots"), 1))) {
          throw Fail.bad("invalid_fields");
        }
        State.put(dive, "request", State.obj("status", "pending", "kind", req.str("action"),
            "reason", reason, "preferredSlots", reschedule
                ? req.body.optJSONArray("preferredSlots") : new JSONArray(),
            "requestedAt", PaymentRoutes.now()));
        break;
      }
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
    JSONObject dive = booking.optJSONObject("soulDive");
    if (!"pending_payment".equals(booking.optString("status"))
        || booking.optLong("collectedMinor") != 0
        || (dive != null && dive.optBoolean("paymentExpired"))) {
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

  /** The booking's service-time page: the booking, its chosen time and the options offered. */
  private static JSONObject timingPage(Req req, JSONObject booking) {
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    JSONArray options = snapshot == null ? null : snapshot.optJSONArray("startOptions");
    return State.put(page(req, booking), "options", options == null ? new JSONArray() : options);
  }

  /**
   * Chooses one of the snapshot's start options for a paid booking (the same requestKey again gets
   * the time it chose), or cancels an unpaid choice whose checkout is not open (action "cancel").
   * A choice without a fee is confirmed at once; one with a fee opens its own payment request and
   * can be paid for 30 minutes.
   */
  private static Object timing(Req req) {
    JSONObject booking = owned(req);
    JSONObject timing = booking.optJSONObject("timing");
    String key = req.str("requestKey");
    if (timing != null && !key.isEmpty() && key.equals(timing.optString("requestKey"))) {
      return timingPage(req, booking);
    }
    if (req.body.optInt("bookingRevision", -1) != booking.optInt("revision")) {
      throw new Fail(409, "revision_changed");
    }
    if ("cancel".equals(req.str("action"))) {
      JSONObject session = timing == null ? null : timing.optJSONObject("paymentSession");
      if (timing == null || !timing.optString("id").equals(req.str("timingId"))
          || !"pending_payment".equals(timing.optString("status"))
          || (session != null && !"expired".equals(session.optString("status")))) {
        throw new Fail(409, "not_cancellable");
      }
      PaymentRoutes.close(req.state, timing.optString("requestId"));
      booking.remove("timing");
    } else {
      JSONObject snapshot = booking.optJSONObject("projectSnapshot");
      JSONArray options = snapshot == null ? null : snapshot.optJSONArray("startOptions");
      JSONObject option = options == null ? null : State.find(options, "delayMinutes",
          String.valueOf(req.body.optInt("delayMinutes", -1)));
      if (key.length() < 8 || key.length() > 80) throw Fail.bad("invalid_request_key");
      if (option == null || timing != null || !"paid".equals(booking.optString("status"))) {
        throw new Fail(409, "not_available");
      }
      long fee = option.optLong("feeMinor");
      timing = State.obj("id", req.state.newId("timing"), "status", "pending_payment",
          "delayMinutes", option.optInt("delayMinutes"), "feeMinor", fee, "currency", "USD",
          "requestKey", key, "createdAt", PaymentRoutes.now());
      State.put(booking, "timing", timing);
      if (fee > 0) {
        JSONObject request = PaymentRoutes.open(req, TIMING_SOURCE, booking.optString("id"), fee,
            "USD");
        State.put(timing, "requestId", request.optString("id"));
        State.put(timing, "expiresAt", Instant.now().plus(30, ChronoUnit.MINUTES)
            .truncatedTo(ChronoUnit.SECONDS).toString());
      } else {
        begin(booking, timing);
      }
    }
    touch(booking);
    return timingPage(req, booking);
  }

  /** A confirmed service time: the session starts delayMinutes from now, as scheduled. */
  private static void begin(JSONObject booking, JSONObject timing) {
    String startAt = Instant.now().plus(timing.optLong("delayMinutes"), ChronoUnit.MINUTES)
        .truncatedTo(ChronoUnit.SECONDS).toString();
    State.put(timing, "status", "confirmed");
    State.put(timing, "startAt", startAt);
    State.put(booking, "fulfilment", State.obj("mode", "scheduled", "startAt", startAt));
    State.put(booking, "status", "confirmed");
  }

  /** A new unpaid checkout for a chosen service time's fee, while it can still be paid. */
  private static Object timingCheckout(Req req) {
    JSONObject booking = owned(req);
    JSONObject timing = booking.optJSONObject("timing");
    JSONObject request = timing == null ? null
        : PaymentRoutes.request(req.state, timing.optString("requestId"));
    if (request == null || !timing.optString("id").equals(req.str("timingId"))
        || !"pending_payment".equals(timing.optString("status"))
        || Instant.parse(timing.optString("expiresAt")).isBefore(Instant.now())) {
      throw new Fail(409, "not_payable");
    }
    JSONObject session = PaymentRoutes.startSession(req, request, req.str("provider"));
    JSONObject shown = PaymentRoutes.publicSession(session);
    State.put(timing, "paymentSession", State.copy(shown));
    touch(booking);
    JSONObject out = State.put(timingPage(req, booking), "session", shown);
    if ("airwallex".equals(session.optString("provider"))) {
      State.put(out, "airwallex", PaymentRoutes.cardIntent(session));
    }
    return out;
  }

  /** A paid fee confirms its service time, unless the booking has a start already. */
  private static void timingSettled(Req req, JSONObject request, String event) {
    JSONObject booking = State.find(bookings(req), "id", request.optString("orderId"));
    JSONObject timing = booking == null ? null : booking.optJSONObject("timing");
    if (timing == null || !"paid".equals(event)
        || !request.optString("id").equals(timing.optString("requestId"))) {
      return;
    }
    JSONObject session = timing.optJSONObject("paymentSession");
    if (session != null) State.put(session, "status", "paid");
    if (booking.has("fulfilment")) State.put(timing, "status", "paid_conflict");
    else begin(booking, timing);
    touch(booking);
  }

  /** A paid request pays its booking; a refund request takes the refund offer away. */
  private static void settled(Req req, JSONObject request, String event) {
    JSONObject booking = State.find(bookings(req), "id", request.optString("orderId"));
    if (booking == null) return;
    if ("paid".equals(event)) {
      // A Soul Dive's time was confirmed before payment, so paying confirms the session.
      State.put(booking, "status", booking.has("soulDive") ? "confirmed" : "paid");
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
    State.put(booking, "quoteNote", quoteNote(booking.optJSONObject("projectSnapshot"),
        amount - saving));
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
