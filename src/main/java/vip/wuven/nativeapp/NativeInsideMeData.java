/*
 * Turns Inside Me JSON from the server into immutable value objects, and returns null rather than
 * throwing whenever a payload breaks the contract. State.read is the entry point: it checks the
 * product and payment blocks, then runs Order.read on the member's order, which reads its refund
 * review with RefundReview.read. A bad order makes the whole state null. Copy.read checks a
 * delivered prompt and guide. The shared helpers string and uuid give every field the same type
 * check, and parsed orders offer comparison and checkout-binding tests against fresh session JSON.
 */
package vip.wuven.nativeapp;

import org.json.JSONObject;

/** Inside Me wire contract: parsing and validation of product, order and delivered copy. */
final class NativeInsideMeData {
  /**
   * Price in minor units of TWD, so 39_000 stands for NT$390; NativeInsideMe checks the same
   * literal pair when it reads a checkout session.
   */
  static final int AMOUNT = 39_000;
  private static final String CURRENCY = "TWD";
  private static final String PRODUCT = "inside-me";
  /** Upper bound for each delivered text, in chars; longer copies are rejected. */
  private static final int TEXT_LIMIT = 200_000;

  private NativeInsideMeData() {}

  /**
   * Gives the empty string when the object is null, the key is missing, JSON null or not a
   * string, so callers can pass optJSONObject results straight in and chain equals and isEmpty
   * with no null checks.
   */
  static String string(final JSONObject object, final String key) {
    final Object value = object == null ? null : object.opt(key);
    return value instanceof String ? (String) value : "";
  }

  /**
   * Accepts only lowercase hex in 8-4-4-4-12 form, with a version digit of 1 to 8 and a variant
   * nibble of 8, 9, a or b, which is what UUID.randomUUID().toString() produces.
   */
  static boolean uuid(final String value) {
    return value != null
        && value.matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
  }

  /**
   * Both fields must match: amountMinor 39000 or 39000.0 passes, while a string "39000" fails
   * because it is not a Number.
   */
  private static boolean amount(final JSONObject object) {
    final Object value = object == null ? null : object.opt("amountMinor");
    return CURRENCY.equals(string(object, "currency"))
        && value instanceof Number
        && ((Number) value).doubleValue() == AMOUNT;
  }

  private static boolean providerAllowed(final String provider) {
    return "airwallex".equals(provider) || "stripe".equals(provider);
  }

  /**
   * The delivered prompt and guide with their version. The version is shown as "V" plus the text
   * and goes into the saved file name, so only a short run of letters, digits, dots, dashes and
   * underscores is accepted.
   */
  static final class Copy {
    final String version;
    final String prompt;
    final String guide;

    private Copy(final String version, final String prompt, final String guide) {
      this.version = version;
      this.prompt = prompt;
      this.guide = guide;
    }

    /**
     * Null, a bad version, or a blank or oversized prompt or guide gives null.
     */
    static Copy read(final JSONObject object) {
      if (object == null) {
        return null;
      }
      final String version = string(object, "version");
      final String prompt = string(object, "prompt");
      final String guide = string(object, "guide");
      return version.matches("[0-9A-Za-z][0-9A-Za-z._-]{0,19}")
              && !prompt.trim().isEmpty()
              && !guide.trim().isEmpty()
              && prompt.length() <= TEXT_LIMIT
              && guide.length() <= TEXT_LIMIT
          ? new Copy(version, prompt, guide)
          : null;
    }
  }

  /**
   * The platform's review of a refund request. state is one of review, processing, declined or
   * failed; the note is kept only for declined reviews.
   */
  static final class RefundReview {
    final String state;
    final String note;

    private RefundReview(final String state, final String note) {
      this.state = state;
      this.note = note;
    }

    /**
     * Any other state, or no object, gives null, which reads as no review. A note over 500 chars
     * is blanked rather than cut.
     */
    static RefundReview read(final JSONObject object) {
      final String state = string(object, "state");
      if (!"review".equals(state) && !"processing".equals(state)
          && !"declined".equals(state) && !"failed".equals(state)) {
        return null;
      }
      final String note = "declined".equals(state) ? string(object, "note").trim() : "";
      return new RefundReview(state, note.length() <= 500 ? note : "");
    }

    /** "review" and "processing" mark a refund that is still running. */
    boolean active() {
      return "review".equals(state) || "processing".equals(state);
    }
  }

  static final class Order {
    final String id;
    final String requestId;
    /** Checkout session UUID, or "" while no session exists (JSON null). */
    final String sessionId;
    final String mode;
    /**
     * One of pending_payment, expired, paid, delivered, refund_pending, refunded or cancelled;
     * NativeInsideMe compares it by string.
     */
    final String status;
    /** "airwallex", "stripe", or "" while the order names no provider. */
    final String provider;
    final boolean refundEligible;
    /** Null when the order carries no known refund review. */
    final RefundReview review;

    private Order(
        final String id,
        final String requestId,
        final String sessionId,
        final String mode,
        final String status,
        final String provider,
        final boolean refundEligible,
        final RefundReview review) {
      this.id = id;
      this.requestId = requestId;
      this.sessionId = sessionId;
      this.mode = mode;
      this.status = status;
      this.provider = provider;
      this.refundEligible = refundEligible;
      this.review = review;
    }

    /**
     * Checks product and price first, then ids, mode, status, ownership and provider, and returns
     * null on the first failure.
     */
    static Order read(final JSONObject object) {
      if (object == null
          || !PRODUCT.equals(string(object, "productId"))
          || !amount(object)) {
        return null;
      }
      final String id = string(object, "id");
      final String requestId = string(object, "requestId");
      final String sessionId = string(object, "sessionId");
      final String mode = string(object, "mode");
      final String status = string(object, "status");
      if (!uuid(id)
          || !uuid(requestId)
          || (!object.isNull("sessionId") && !uuid(sessionId))
          || (!"live".equals(mode) && !"test".equals(mode))
          || !known(status)) {
        return null;
      }
      // Only paid and delivered orders count as owned. The server's boolean "owned" flag must
      // agree, and owned orders must carry a session UUID.
      final boolean owned = "paid".equals(status) || "delivered".equals(status);
      final Object ownership = object.opt("owned");
      if (!(ownership instanceof Boolean)
          || owned != ((Boolean) ownership).booleanValue()
          || (owned && !uuid(sessionId))) {
        return null;
      }
      // A delivered order needs a deliveredAt value.
      if ("delivered".equals(status) && string(object, "deliveredAt").isEmpty()) {
        return null;
      }
      final String provider = string(object, "provider");
      // A JSON null provider leaves the field "", which matches and binds treat as unset.
      if (!object.isNull("provider") && !providerAllowed(provider)) {
        return null;
      }
      final RefundReview review = RefundReview.read(object.optJSONObject("refundReview"));
      // A refund can only be asked for while the order is paid, not yet delivered and no review
      // is running.
      final boolean eligible = "paid".equals(status)
          && (review == null || !review.active())
          && Boolean.TRUE.equals(object.opt("refundEligible"));
      return new Order(id, requestId, object.isNull("sessionId") ? "" : sessionId, mode, status,
          provider, eligible, review);
    }

    private static boolean known(final String status) {
      switch (status) {
        case "pending_payment":
        case "expired":
        case "paid":
        case "delivered":
        case "refund_pending":
        case "refunded":
        case "cancelled":
          return true;
        default:
          return false;
      }
    }

    /** Paid or delivered: the member owns the copy. */
    boolean owned() {
      return "paid".equals(status) || "delivered".equals(status);
    }

    boolean delivered() {
      return "delivered".equals(status);
    }

    /** Refunds are keyed by the session, so an order without one cannot ask. */
    boolean refundable() {
      return refundEligible && uuid(sessionId);
    }

    /** Only a live order awaiting payment can be paid; an expired one can only be closed. */
    boolean payable() {
      return "pending_payment".equals(status) && "live".equals(mode);
    }

    boolean closable() {
      return "pending_payment".equals(status) || "expired".equals(status);
    }

    /**
     * Tests whether two reads describe the same order, ignoring status and session. Providers
     * only conflict when both sides name one, so "" against a named provider still matches; a
     * null other never matches.
     */
    boolean matches(final Order other) {
      return other != null
          && id.equals(other.id)
          && requestId.equals(other.requestId)
          && mode.equals(other.mode)
          && (provider.isEmpty() || other.provider.isEmpty() || provider.equals(other.provider));
    }

    /**
     * A live, pending order with a session UUID binds only to an unpaid session JSON with the same
     * session id, request id, mode and price, from an allowed provider that the order does not
     * contradict.
     */
    boolean binds(final JSONObject session) {
      final String sessionProvider = string(session, "provider");
      return payable()
          && uuid(sessionId)
          && session != null
          && providerAllowed(sessionProvider)
          && (provider.isEmpty() || provider.equals(sessionProvider))
          && sessionId.equals(string(session, "id"))
          && requestId.equals(string(session, "requestId"))
          && mode.equals(string(session, "mode"))
          && "unpaid".equals(string(session, "status"))
          && amount(session);
    }
  }

  /**
   * Parsed product, payment and order state for one member; order is null when they have none.
   */
  static final class State {
    /** True only in live mode with payment.ready true; test mode never sells. */
    final boolean canPay;
    final String mode;
    final String provider;
    /** Trimmed seller name, or "" when missing or over 160 chars. */
    final String seller;
    final Order order;

    private State(
        final boolean canPay,
        final String mode,
        final String provider,
        final String seller,
        final Order order) {
      this.canPay = canPay;
      this.mode = mode;
      this.provider = provider;
      this.seller = seller;
      this.order = order;
    }

    /**
     * Rejects the whole payload on a wrong product or price, a non-boolean ready flag, an unknown
     * mode or provider, or an order that fails to parse or has a different mode. A missing or
     * JSON null "order" means no order.
     */
    static State read(final JSONObject object) {
      final JSONObject product = object == null ? null : object.optJSONObject("product");
      final JSONObject payment = object == null ? null : object.optJSONObject("payment");
      if (product == null
          || payment == null
          || !PRODUCT.equals(string(product, "id"))
          || !amount(product)
          || !(payment.opt("ready") instanceof Boolean)) {
        return null;
      }
      final String mode = string(payment, "mode");
      final String provider = string(payment, "provider");
      if (!("live".equals(mode) || "test".equals(mode)) || !providerAllowed(provider)) {
        return null;
      }
      Order order = null;
      if (!object.isNull("order")) {
        order = Order.read(object.optJSONObject("order"));
        if (order == null || !mode.equals(order.mode)) {
          return null;
        }
      }
      final String seller = string(payment, "sellerName").trim();
      return new State(
          "live".equals(mode) && Boolean.TRUE.equals(payment.opt("ready")),
          mode,
          provider,
          seller.length() <= 160 ? seller : "",
          order);
    }

    /**
     * True when the state's provider is "stripe" and the order, if any, names no provider or
     * also "stripe": payment then runs on Stripe's page in the browser.
     */
    boolean hostedCheckout() {
      return "stripe".equals(provider)
          && (order == null || order.provider.isEmpty() || "stripe".equals(order.provider));
    }

    /**
     * True when the app itself can start payment: buying is open and the order, if any, does not
     * name a provider other than the state's. Otherwise the website handles it.
     */
    boolean nativeCheckout() {
      return canPay
          && (order == null || order.provider.isEmpty() || order.provider.equals(provider));
    }
  }
}
