/*
 * Turns Maya-reading JSON from the server into immutable value objects, and returns null rather
 * than throwing whenever a payload breaks the contract. State.read is the entry point. It checks
 * the product and payment blocks, then runs Order.read on every order, which calls Profile.read
 * and Position.read in turn. One bad order makes the whole state null. The shared helpers string,
 * uuid, birthday, amount and integer give every field the same type check, and parsed orders offer
 * comparison and checkout-binding tests against fresh session JSON.
 */
package vip.wuven.nativeapp;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Maya-reading wire contract: parsing and validation of product, profile and order data. */
final class NativeMayaReadingData {
  static final String PATH = "/api/maya/personal";
  static final String ORDERS = "/api/maya/personal/orders";
  /**
   * Price in minor units; amount pairs it with the "USD" currency check, so 500 stands for 5.00.
   */
  static final int AMOUNT = 500;
  private static final String PRODUCT = "landy-ai-personal";
  private static final String PROFILE_VERSION = "dreamspell-wuven-five-oracle-20261109-v1";

  /**
   * Gives the empty string when the key is missing, JSON null or not a string, so callers can
   * chain equals and isEmpty with no null checks; a number 5 under the key also yields "".
   */
  static String string(final JSONObject object, final String key) {
    final Object value = object.opt(key);
    return value instanceof String ? (String) value : "";
  }

  /**
   * Accepts only lowercase hex in 8-4-4-4-12 form, with a version digit of 1 to 8 and a variant
   * nibble of 8, 9, a or b, so uppercase UUIDs are rejected.
   */
  static boolean uuid(final String value) {
    return value != null
        && value.matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
  }

  /**
   * The regex first forces the strict four-two-two digit shape, then LocalDate.parse rejects
   * impossible days such as a February 30. Year 0000 parses but fails the year check.
   */
  static LocalDate birthday(final String value) {
    if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
      return null;
    }
    try {
      final LocalDate date = LocalDate.parse(value);
      return date.getYear() >= 1 ? date : null;
    } catch (DateTimeException error) {
      return null;
    }
  }

  private static boolean amount(final JSONObject object) {
    // Both fields must match: amountMinor 500 or 500.0 passes through integer, while a string
    // "500" fails because it is not a Number.
    return "USD".equals(string(object, "currency")) && integer(object, "amountMinor", AMOUNT);
  }

  private static boolean providerAllowed(final String provider) {
    return "airwallex".equals(provider) || "stripe".equals(provider);
  }

  /**
   * Compares through doubleValue, so Integer, Long and Double 500 all match, but 500.5 or any
   * non-Number does not.
   */
  private static boolean integer(
      final JSONObject object, final String key, final int expected) {
    final Object value = object.opt(key);
    return value instanceof Number && ((Number) value).doubleValue() == expected;
  }

  /**
   * One kin position with its seal and tone labels; it is only built when read accepts the JSON.
   */
  static final class Position {
    final int kin;
    final int sealId;
    final String seal;
    final String tone;

    private Position(
        final int kin, final int sealId, final String seal, final String tone) {
      this.kin = kin;
      this.sealId = sealId;
      this.seal = seal;
      this.tone = tone;
    }

    /**
     * Derives the seal and tone ids from kin through the 20-seal and 13-tone cycles and requires
     * the server's ids to agree. For example, kin 45 gives sealId (44 % 20) + 1 = 5 and toneId (44
     * % 13) + 1 = 6. Labels come from the label object when one is given, otherwise from the
     * position itself.
     */
    static Position read(final JSONObject position, final JSONObject label) {
      if (position == null) {
        return null;
      }
      // optInt yields 0 for a missing key, which then fails the kin >= 1 range check.
      final int kin = position.optInt("kin");
      final int sealId = ((kin - 1) % 20) + 1;
      final int toneId = ((kin - 1) % 13) + 1;
      final String seal =
          NativeMayaReadingData.string(label == null ? position : label, "seal");
      final String tone =
          NativeMayaReadingData.string(label == null ? position : label, "tone");
      // The integer check on "kin" rejects values that optInt coerced, such as 45.7 truncated to
      // 45 or a numeric string.
      return kin >= 1
              && kin <= 260
              && integer(position, "kin", kin)
              && integer(position, "sealId", sealId)
              && integer(position, "toneId", toneId)
              && !seal.isEmpty()
              && !tone.isEmpty()
              && seal.length() <= 55
              && tone.length() <= 45
          ? new Position(kin, sealId, seal, tone)
          : null;
    }
  }

  /**
   * Birth date plus either the leap-day marker with no positions, or exactly five positions in
   * POSITIONS order.
   */
  static final class Profile {
    final String birthDate;
    final boolean leapDay;
    final List<Position> positions;

    private Profile(
        final String birthDate, final boolean leapDay, final List<Position> positions) {
      this.birthDate = birthDate;
      this.leapDay = leapDay;
      this.positions = positions;
    }

    /**
     * The profile's own birthDate must equal the order's and its version must equal
     * PROFILE_VERSION. A February 29 birth must carry the fixed special-day marker with null kin,
     * main and oracle. Any other date needs a null specialDay and all five positions.
     */
    static Profile read(final JSONObject value, final String birthDate) {
      if (value == null
          || birthday(birthDate) == null
          || !birthDate.equals(string(value, "birthDate"))
          || !PROFILE_VERSION.equals(string(value, "profileVersion"))) {
        return null;
      }
      final List<Position> positions =
          new ArrayList<Position>(POSITIONS.length);
      // This branch returns an empty positions list, so any reader of positions.get(0) must check
      // leapDay first.
      if (birthDate.endsWith("-02-29")) {
        return "0.0 Hunab Ku".equals(string(value, "specialDay"))
                && value.isNull("kin")
                && value.isNull("main")
                && value.isNull("oracle")
            ? new Profile(birthDate, true, positions)
            : null;
      }
      final JSONObject oracle = value.optJSONObject("oracle");
      // has together with isNull demands that specialDay is present and holds JSON null; leaving
      // the key out is rejected.
      if (!value.has("specialDay") || !value.isNull("specialDay") || oracle == null) {
        return null;
      }
      // labels is optional; when present, entry index labels the position at the same index.
      final JSONArray labels = value.optJSONArray("labels");
      for (int index = 0; index < POSITIONS.length; index++) {
        // The main position sits on the profile itself, the others under "oracle".
        final JSONObject source =
            (index == 0 ? value : oracle).optJSONObject(POSITIONS[index]);
        final Position position =
            Position.read(source, labels == null ? null : labels.optJSONObject(index));
        if (position == null) {
          return null;
        }
        positions.add(position);
      }
      // The top-level kin must equal the main position's kin, which ties the two copies together.
      return integer(value, "kin", positions.get(0).kin)
          ? new Profile(birthDate, false, positions)
          : null;
    }

    /**
     * Compares the birth date, the leap flag and the kins in order, ignoring labels. The index
     * loop is safe from size mismatch because leapDay is compared first, and valid profiles hold
     * either zero or five positions.
     */
    boolean matches(final Profile other) {
      if (other == null
          || !birthDate.equals(other.birthDate)
          || leapDay != other.leapDay) {
        return false;
      }
      for (int i = 0; i < positions.size(); i++) {
        if (positions.get(i).kin != other.positions.get(i).kin) {
          return false;
        }
      }
      return true;
    }

    /**
     * This order fixes both the JSON keys and the list indices; index 0 is read from the profile
     * object itself.
     */
    private static final String[] POSITIONS = {
      "main", "support", "hidden", "challenge", "guide"
    };
  }

  enum Status {
    PENDING_PAYMENT,
    EXPIRED,
    PAID,
    GENERATING,
    DELIVERED,
    REFUND_PENDING,
    REFUNDED,
    CANCELLED;

    /**
     * Matches the constant name case-insensitively, so "paid" maps to PAID; unknown or empty text
     * gives null, which Order.read rejects.
     */
    static Status read(final String value) {
      for (final Status status : values()) {
        if (status.name().equalsIgnoreCase(value)) {
          return status;
        }
      }
      return null;
    }
  }

  static final class Order {
    final String id;
    final String requestId;
    final String sessionId;
    final String mode;
    final String interpretation;
    final Profile profile;
    final Status status;
    final boolean refundEligible;
    final String provider;
    final String refundReview;
    final String refundNote;

    private Order(
        final String id,
        final String requestId,
        final String sessionId,
        final String mode,
        final String interpretation,
        final Profile profile,
        final Status status,
        final boolean refundEligible,
        final String provider,
        final String refundReview,
        final String refundNote) {
      this.id = id;
      this.requestId = requestId;
      this.sessionId = sessionId;
      this.mode = mode;
      this.interpretation = interpretation;
      this.profile = profile;
      this.status = status;
      this.refundEligible = refundEligible;
      this.provider = provider;
      this.refundReview = refundReview;
      this.refundNote = refundNote;
    }

    /**
     * Checks product and price first, then ids, mode, status and profile, and returns null on the
     * first failure. Orders with a leap-day profile are never accepted.
     */
    static Order read(final JSONObject object) {
      if (object == null
          || !PRODUCT.equals(NativeMayaReadingData.string(object, "productId"))
          || !NativeMayaReadingData.amount(object)) {
        return null;
      }
      final String id = NativeMayaReadingData.string(object, "id");
      final String requestId = NativeMayaReadingData.string(object, "requestId");
      final String sessionId =
          NativeMayaReadingData.string(object, "sessionId");
      final String mode = NativeMayaReadingData.string(object, "mode");
      final String birthDate =
          NativeMayaReadingData.string(object, "birthDate");
      final Status status =
          Status.read(NativeMayaReadingData.string(object, "status"));
      final Profile profile =
          Profile.read(object.optJSONObject("profile"), birthDate);
      if (!NativeMayaReadingData.uuid(id)
          || !NativeMayaReadingData.uuid(requestId)
          || (!object.isNull("sessionId") && !NativeMayaReadingData.uuid(sessionId))
          || (!"live".equals(mode) && !"test".equals(mode))
          || status == null
          || profile == null
          || profile.leapDay) {
        return null;
      }
      // Only paid, generating or delivered orders count as owned. The server's boolean "owned"
      // flag must agree, and owned orders must carry a session UUID.
      final boolean owned =
          status == Status.PAID
              || status == Status.GENERATING
              || status == Status.DELIVERED;
      final Object ownership = object.opt("owned");
      if (!(ownership instanceof Boolean)
          || owned != ((Boolean) ownership).booleanValue()
          || (owned && !NativeMayaReadingData.uuid(sessionId))) {
        return null;
      }
      final String deliveredAt =
          NativeMayaReadingData.string(object, "deliveredAt");
      final String text =
          NativeMayaReadingData.string(object, "interpretation");
      // A delivered order needs a deliveredAt value and a non-blank interpretation of at most 5000
      // chars.
      if (status == Status.DELIVERED
          && (deliveredAt.isEmpty()
              || text.trim().isEmpty()
              || text.length() > 5_000)) {
        return null;
      }
      final String provider =
          NativeMayaReadingData.string(object, "provider");
      // A JSON null provider leaves the field "", which sameInvoice and the bind checks treat as
      // unset.
      if (!object.isNull("provider") && !providerAllowed(provider)) {
        return null;
      }
      // Any state other than the four known ones collapses to "". "review" and "processing" mark
      // an active refund.
      final JSONObject review = object.optJSONObject("refundReview");
      String reviewState =
          review == null ? "" : NativeMayaReadingData.string(review, "state");
      final boolean active =
          "review".equals(reviewState) || "processing".equals(reviewState);
      if (!active && !"declined".equals(reviewState) && !"failed".equals(reviewState)) {
        reviewState = "";
      }
      // The note is kept only for declined reviews and is blanked in the constructor call if it
      // exceeds 500 chars.
      final String refundNote =
          "declined".equals(reviewState) && review != null
              ? NativeMayaReadingData.string(review, "note")
              : "";
      return new Order(
          id,
          requestId,
          sessionId,
          mode,
          status == Status.DELIVERED ? text : "",
          profile,
          status,
          status == Status.PAID
              && !active
              && Boolean.TRUE.equals(object.opt("refundEligible")),
          provider,
          reviewState,
          refundNote.length() <= 500 ? refundNote : "");
    }

    /**
     * Tests whether two reads describe the same order. Providers only conflict when both sides
     * name one, so "" against a named provider still matches.
     */
    boolean sameInvoice(final Order other) {
      return other != null
          && id.equals(other.id)
          && requestId.equals(other.requestId)
          && mode.equals(other.mode)
          && profile.matches(other.profile)
          && (provider.isEmpty() || other.provider.isEmpty()
              || provider.equals(other.provider));
    }

    /**
     * A live, pending order with a session UUID binds only to an unpaid session JSON with the same
     * session id, request id, mode and price, and with provider "airwallex". An order whose
     * provider is still "" may bind.
     */
    boolean bindsCheckout(final JSONObject session) {
      return status == Status.PENDING_PAYMENT
          && "live".equals(mode)
          && NativeMayaReadingData.uuid(sessionId)
          && session != null
          && (provider.isEmpty() || "airwallex".equals(provider))
          && sessionId.equals(NativeMayaReadingData.string(session, "id"))
          && requestId.equals(NativeMayaReadingData.string(session, "requestId"))
          && "airwallex".equals(NativeMayaReadingData.string(session, "provider"))
          && mode.equals(NativeMayaReadingData.string(session, "mode"))
          && "unpaid".equals(NativeMayaReadingData.string(session, "status"))
          && NativeMayaReadingData.amount(session);
    }

    /**
     * Mirrors bindsCheckout for sessions with provider "stripe".
     */
    boolean bindsHostedCheckout(final JSONObject session) {
      return status == Status.PENDING_PAYMENT
          && "live".equals(mode)
          && NativeMayaReadingData.uuid(sessionId)
          && session != null
          && (provider.isEmpty() || "stripe".equals(provider))
          && sessionId.equals(NativeMayaReadingData.string(session, "id"))
          && requestId.equals(NativeMayaReadingData.string(session, "requestId"))
          && "stripe".equals(NativeMayaReadingData.string(session, "provider"))
          && mode.equals(NativeMayaReadingData.string(session, "mode"))
          && "unpaid".equals(NativeMayaReadingData.string(session, "status"))
          && NativeMayaReadingData.amount(session);
    }

    boolean canClose() {
      return status == Status.PENDING_PAYMENT || status == Status.EXPIRED;
    }

    /**
     * Status checks need a session UUID and a pending, expired or refund-pending status.
     */
    boolean canCheck() {
      return NativeMayaReadingData.uuid(sessionId)
          && (canClose() || status == Status.REFUND_PENDING);
    }

    String websitePath() {
      return "/?page=tools&tool=maya-personal-reading&maya_order=" + id;
    }
  }

  /**
   * Parsed payment state, with orders keyed by id.
   */
  static final class State {
    final boolean ready;
    final String mode;
    final String seller;
    final String provider;
    final Map<String, Order> orders;

    private State(
        final boolean ready,
        final String mode,
        final String seller,
        final String provider,
        final Map<String, Order> orders) {
      this.ready = ready;
      this.mode = mode;
      this.seller = seller;
      this.provider = provider;
      this.orders = orders;
    }

    /**
     * Rejects the whole payload in any of these cases: more than 100 orders, a wrong product or
     * price, a non-boolean ready flag, an unknown mode or provider, or an order that fails to
     * parse, has a different mode or repeats an id.
     */
    static State read(final JSONObject object) {
      final JSONObject product = object.optJSONObject("product");
      final JSONObject payment = object.optJSONObject("payment");
      final JSONArray orders = object.optJSONArray("orders");
      if (product == null
          || payment == null
          || orders == null
          || orders.length() > 100
          || !PRODUCT.equals(NativeMayaReadingData.string(product, "id"))
          || !NativeMayaReadingData.amount(product)
          || !(payment.opt("ready") instanceof Boolean)) {
        return null;
      }
      final String mode = NativeMayaReadingData.string(payment, "mode");
      final String provider = NativeMayaReadingData.string(payment, "provider");
      if (!("live".equals(mode) || "test".equals(mode))
          || !NativeMayaReadingData.providerAllowed(provider)) {
        return null;
      }
      final String seller = NativeMayaReadingData.string(payment, "sellerName")
          .trim();
      // LinkedHashMap keeps the server's order; putIfAbsent returns the earlier entry when an id
      // repeats, which rejects the state.
      final Map<String, Order> parsed = new LinkedHashMap<String, Order>();
      for (int index = 0; index < orders.length(); index++) {
        final Order order = Order.read(orders.optJSONObject(index));
        if (order == null
            || !mode.equals(order.mode)
            || parsed.putIfAbsent(order.id, order) != null) {
          return null;
        }
      }
      // Test mode is never ready, even when payment says true.
      final boolean ready =
          "live".equals(mode) && Boolean.TRUE.equals(payment.opt("ready"));
      return new State(
          ready,
          mode,
          seller.length() <= 160 ? seller : "",
          provider,
          parsed);
    }

    /**
     * An empty requestId skips the request check, and a non-empty one must match the stored
     * order's. requestId must not be null.
     */
    Order matched(final String id, final String requestId) {
      final Order order = orders.get(id);
      return order == null || (!requestId.isEmpty() && !order.requestId.equals(requestId))
          ? null
          : order;
    }

    /**
     * True when either the order's provider or the state's provider is "stripe".
     */
    boolean websiteCheckout(final Order order) {
      return "stripe".equals(order.provider) || "stripe".equals(provider);
    }

    /**
     * True only when the state's provider is "stripe" and the order's provider is unset or also
     * "stripe".
     */
    boolean hostedCheckout(final Order order) {
      return "stripe".equals(provider)
          && (order.provider.isEmpty() || "stripe".equals(order.provider));
    }
  }
}
