/*
 * Turns the "billing" object of a call payload into an immutable snapshot that holds a countdown
 * deadline and the call's elapsed time. parse checks the payload's shape and rejects it with
 * IllegalArgumentException. It returns the previous snapshot when the payload is stale. Otherwise
 * it derives a deadline from the server's remaining time minus the request round trip and applies
 * it to two caller clocks. remaining and elapsedSeconds then read the snapshot against the
 * caller's current clock values.
 */
package vip.wuven.nativeapp;

import java.time.Instant;

import org.json.JSONObject;

final class NativeCallBilling {
  final boolean required;
  final long deadline;
  final long wallDeadline;
  final long expiresAt;
  final long connectedAt;
  final long elapsedBase;
  final long receivedAt;
  final long version;
  final String bookingId;
  final boolean canRenew;

  /**
   * Only parse builds instances, so every field has passed its checks. Timestamps and deadlines
   * use -1 for "absent".
   */
  private NativeCallBilling(
      boolean required,
      long deadline,
      long wallDeadline,
      long expiresAt,
      long connectedAt,
      long elapsedBase,
      long receivedAt,
      long version,
      String bookingId,
      boolean canRenew
  ) {
    this.required = required;
    this.deadline = deadline;
    this.wallDeadline = wallDeadline;
    this.expiresAt = expiresAt;
    this.connectedAt = connectedAt;
    this.elapsedBase = elapsedBase;
    this.receivedAt = receivedAt;
    this.version = version;
    this.bookingId = bookingId;
    this.canRenew = canRenew;
  }

  static NativeCallBilling parse(
      JSONObject payload, NativeCallBilling previous, boolean required, long sentAt, long receivedAt,
      long wallReceivedAt
  ) {
    // The "required" flag must be a real Boolean that matches the caller's expectation, and
    // "canRenew" must be a Boolean too.
    JSONObject billing = payload.optJSONObject("billing");
    if (billing == null
        || !(billing.opt("required") instanceof Boolean)
        || billing.optBoolean("required") != required
        || !(billing.opt("canRenew") instanceof Boolean)) {
      throw new IllegalArgumentException("Call billing unavailable");
    }
    long version = number(billing, "version");
    long remaining = number(billing, "secondsRemaining");
    long serverNow = timestamp(billing, "serverNow");
    long expiresAt = timestamp(billing, "expiresAt");
    long connectedAt = timestamp(payload, "connectedAt");
    String bookingId = billing.isNull("bookingId") ? "" : billing.optString("bookingId");
    // A required call needs a booking id of 1 to 120 letters, digits, "_" or "-". A required call
    // that is already connected also needs an expiry.
    if (serverNow < 0
        || (required && !bookingId.matches("[A-Za-z0-9_-]{1,120}"))
        || (required && connectedAt >= 0 && expiresAt < 0)) {
      throw new IllegalArgumentException("Call entitlement unavailable");
    }
    // An older version, or a payload saying "not connected" after an earlier one said connected,
    // leaves the earlier snapshot in force unchanged.
    if (previous != null && (version < previous.version || (connectedAt < 0 && previous.connectedAt >= 0))) {
      return previous;
    }

    long deadline = -1;
    long wallDeadline = -1;
    if (required && expiresAt >= 0) {
      // Times are in milliseconds. For example, 60 s remaining gives 60000, expiresAt minus
      // serverNow is 45000 and the round trip is 500, so delay = min(60000, 45000) - 500 = 44500.
      // A negative result is clamped to 0.
      long delay = Math.max(0, Math.min(remaining * 1000, expiresAt - serverNow) - Math.max(0, receivedAt - sentAt));
      deadline = receivedAt + delay;
      wallDeadline = wallReceivedAt + delay;
      // An earlier deadline wins unless the new payload has both a higher version and a later
      // expiry, so a renewal is the only way to extend the time.
      if (previous != null && previous.deadline >= 0 && (version <= previous.version || expiresAt <= previous.expiresAt)) {
        deadline = Math.min(deadline, previous.deadline);
        wallDeadline = Math.min(wallDeadline, previous.wallDeadline);
      }
    }
    // Server-side milliseconds since connect at the moment of the payload. elapsedSeconds adds
    // local time since receivedAt to it.
    long elapsedBase = connectedAt >= 0 ? Math.max(0, serverNow - connectedAt) : 0;
    return new NativeCallBilling(
        required, deadline, wallDeadline, expiresAt, connectedAt, elapsedBase, receivedAt, version, bookingId,
        billing.optBoolean("canRenew")
    );
  }

  long remaining(long now, long wallNow) {
    if (deadline < 0) {
      return -1;
    }
    // Milliseconds left by whichever clock is further along, never negative. -1 means no deadline
    // applies.
    return Math.max(0, Math.min(deadline - now, wallDeadline - wallNow));
  }

  long elapsedSeconds(long now) {
    if (connectedAt < 0) {
      return 0;
    }
    // For example, elapsedBase 30000 plus now - receivedAt 5000 gives 35 seconds.
    return Math.max(0, elapsedBase + now - receivedAt) / 1000;
  }

  private static long number(JSONObject source, String key) {
    Object value = source.opt(key);
    if (!(value instanceof Number)) {
      throw new IllegalArgumentException("Invalid call counter");
    }
    double number = ((Number) value).doubleValue();
    // Counters must be whole, non-negative and at most Integer.MAX_VALUE. A value such as 1.5 or
    // -1 is rejected.
    if (number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number)) {
      throw new IllegalArgumentException("Invalid call counter");
    }
    return (long) number;
  }

  private static long timestamp(JSONObject source, String key) {
    // isNull is true for both a missing key and JSON null, and both map to -1. Any other value
    // must be an ISO-8601 instant.
    if (source.isNull(key)) {
      return -1;
    }
    try {
      return Instant.parse(source.getString(key)).toEpochMilli();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid call timestamp", e);
    }
  }
}
