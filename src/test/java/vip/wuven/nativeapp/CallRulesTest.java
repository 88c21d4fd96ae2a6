/*
 * The rules the calls rest on: which billing payloads a call accepts and how its countdown
 * deadline is set and only ever extended by a renewal, which listed calls ring for the member,
 * and the caller's name read from a call push.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class CallRulesTest {
  /**
   * The server time that call puts into every billing payload; the expiresAt values below are
   * measured from it.
   */
  private static final String NOW = "2026-12-16T10:00:00Z";

  /** A call payload whose billing has these fields; connectedAt may be null. */
  private static JSONObject call(Object connectedAt, Object... billing) throws Exception {
    // Defaults for every billing payload: the payload requires billing, cannot renew and belongs
    // to booking-1.
    JSONObject fields = new JSONObject().put("required", true).put("canRenew", false)
        .put("bookingId", "booking-1").put("serverNow", NOW);
    // The varargs alternate name and value, and a later pair overwrites a default, as required and
    // bookingId do below.
    for (int i = 0; i < billing.length; i += 2) fields.put((String) billing[i], billing[i + 1]);
    // A null connectedAt is stored as JSON null, so the key is present but empty.
    return new JSONObject().put("connectedAt", connectedAt == null ? JSONObject.NULL : connectedAt)
        .put("billing", fields);
  }

  @Test
  public void deadlineIsTheEarlierLimitLessTheRoundTrip() throws Exception {
    // expiresAt is 45 s after serverNow and secondsRemaining is 60, so 45,000 ms is the earlier
    // limit; less the 500 ms between the two elapsed readings 1,000 and 1,500, that leaves 44,500.
    NativeCallBilling billing = NativeCallBilling.parse(call(NOW, "version", 2,
        "secondsRemaining", 60, "expiresAt", "2026-12-16T10:00:45Z"), null, true, 1_000, 1_500, 90_000);
    assertEquals(1_500 + 44_500, billing.deadline);
    assertEquals(90_000 + 44_500, billing.wallDeadline);
    // At the moment of receipt both clocks give 44,500 ms.
    assertEquals(44_500, billing.remaining(1_500, 90_000));
    // The wall clock running ahead of the elapsed clock wins.
    assertEquals(34_500, billing.remaining(1_500, 100_000));
    // The elapsed clock is past its deadline of 46,000, so the result stops at 0 rather than going
    // negative.
    assertEquals(0, billing.remaining(99_999, 90_000));
  }

  @Test
  public void renewalAloneExtendsTheDeadline() throws Exception {
    // With all clocks at 0, the first deadline is 60,000 ms, and both limits give 60 s.
    NativeCallBilling first = NativeCallBilling.parse(call(NOW, "version", 2,
        "secondsRemaining", 60, "expiresAt", "2026-12-16T10:01:00Z"), null, true, 0, 0, 0);
    NativeCallBilling same = NativeCallBilling.parse(call(NOW, "version", 2,
        "secondsRemaining", 600, "expiresAt", "2026-12-16T10:10:00Z"), first, true, 0, 0, 0);
    // Version 2 again gives no renewal, so the longer 600 s is ignored and the old deadline is
    // kept.
    assertEquals(first.deadline, same.deadline);
    NativeCallBilling renewed = NativeCallBilling.parse(call(NOW, "version", 3,
        "secondsRemaining", 600, "expiresAt", "2026-12-16T10:10:00Z"), first, true, 0, 0, 0);
    // A higher version is a renewal: the deadline becomes the new 600 s.
    assertEquals(600_000, renewed.deadline);
    NativeCallBilling stale = NativeCallBilling.parse(call(NOW, "version", 1,
        "secondsRemaining", 900, "expiresAt", "2026-12-16T10:15:00Z"), renewed, true, 0, 0, 0);
    // An older version returns the previous billing object itself, unchanged.
    assertSame(renewed, stale);
  }

  @Test
  public void billingThatDoesNotFitTheCallIsRefused() throws Exception {
    // Here the payload requires billing while the caller passes required false, so the two
    // disagree.
    refused(call(null, "version", 1, "secondsRemaining", 60), false);
    refused(call(NOW, "version", 1, "secondsRemaining", 60), true);
    // The version must be a whole number; 1.5 is refused, as are the negative seconds and the
    // bookingId containing a slash below.
    refused(call(null, "version", 1.5, "secondsRemaining", 60), true);
    refused(call(null, "version", 1, "secondsRemaining", -1), true);
    refused(call(null, "version", 1, "secondsRemaining", 60, "bookingId", "a/b"), true);
    NativeCallBilling free = NativeCallBilling.parse(call(null, "required", false, "version", 1,
        "secondsRemaining", 0, "bookingId", JSONObject.NULL), null, false, 0, 0, 0);
    // When no billing is required, remaining gives -1, whatever the clocks read.
    assertEquals(-1, free.remaining(5_000, 5_000));
  }

  private static void refused(JSONObject payload, boolean required) {
    try {
      // Zeros stand for both clocks here, since only acceptance is checked.
      NativeCallBilling.parse(payload, null, required, 0, 0, 0);
      fail("accepted " + payload);
    } catch (IllegalArgumentException expected) {
      // Refused, as the call screen expects.
    }
  }

  @Test
  public void onlyTheOtherSidesRingingCallsRing() throws Exception {
    JSONObject item = new JSONObject().put("id", "call-1").put("chatId", "chat-1")
        .put("customerId", "member:ada").put("media", "video").put("status", "ringing")
        .put("callerRole", "advisor");
    assertTrue(NativeConsultationCall.isIncoming(item, "member:ada", "chat-1"));
    // Empty member and chat ids are not compared, so the same ringing call matches.
    assertTrue(NativeConsultationCall.isIncoming(item, "", ""));
    // A call for another member, or in another chat, does not ring.
    assertFalse(NativeConsultationCall.isIncoming(item, "member:lin", ""));
    assertFalse(NativeConsultationCall.isIncoming(item, "member:ada", "chat-2"));
    // A call the customer placed is this member's own outgoing call, so it does not ring.
    assertFalse(NativeConsultationCall.isIncoming(new JSONObject(item.toString())
        .put("callerRole", "customer"), "", ""));
    assertFalse(NativeConsultationCall.isIncoming(new JSONObject(item.toString())
        .put("status", "active"), "", ""));
    // Only the listed media ring; screen is not one of them.
    assertFalse(NativeConsultationCall.isIncoming(new JSONObject(item.toString())
        .put("media", "screen"), "", ""));
    assertFalse(NativeConsultationCall.isIncoming(null, "", ""));
  }

  @Test
  public void callerNameComesBeforeTheCallingMarker() {
    // The name is the text before the marker, for the English marker and also for the Chinese one.
    assertEquals("Mira", NativeCallAlerts.caller("Mira is calling you"));
    assertEquals("梧梧", NativeCallAlerts.caller("梧梧正在呼叫你"));
    // An empty name before the marker, or no text at all, gives an empty string.
    assertEquals("", NativeCallAlerts.caller(" is calling you"));
    assertEquals("", NativeCallAlerts.caller(null));
  }
}
