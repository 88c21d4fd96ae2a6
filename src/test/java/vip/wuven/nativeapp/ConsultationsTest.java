package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.PaymentRoutes;
import vip.wuven.standin.State;

/** My consultations, and the countdown notices and alarms of booked sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ConsultationsTest {
  @Test
  public void aNewBookingIsListedUnderMyConsultationsAndOpens() {
    // Submitting the filled form creates a booking that is unpaid and still at the quote stage,
    // which the list reports.
    Screen phone = BookingTest.form(true).tap("Submit booking");
    String page = phone.tap("Me").tap("My consultations").text();
    assertTrue(page, page.contains("Career choice · one decision, two costs"));
    assertTrue(page.contains("Quote ready to confirm"));
    assertTrue(page.contains("Unpaid"));
    page = phone.tap("Career choice · one decision, two costs").text();
    assertTrue(page.contains("Amount and payment"));
    assertTrue(page.contains("Should I take the new role?"));
  }

  @Test
  public void withNoBookingsTheListInvitesToMeetTheExperts() {
    Screen phone = BookingTest.open();
    StandIns.signIn("member:ada");
    String page = phone.tap("Me").tap("My consultations").text();
    assertTrue(page, page.contains("No consultations yet."));
    assertTrue(page.contains("Meet the experts  →"));
  }

  /** A paid booking of Ada's with Sol whose time Wuven confirmed, starting minutes from now. */
  private static JSONObject confirmed(String id, long minutes) {
    // The start is cut to whole seconds, so it survives the ISO string round trip and the alarm
    // trigger can be compared to the millisecond.
    String start = Instant.now().plus(minutes, ChronoUnit.MINUTES)
        .truncatedTo(ChronoUnit.SECONDS).toString();
    // Amounts are in minor units. Collecting 4500 of 4500 with nothing refunded makes the booking
    // fully paid, and scheduled mode with startAt gives it a fixed start.
    JSONObject booking = State.obj("id", id, "userId", "member:ada",
        "projectId", "sol-career-choice", "advisorId", "wuven-sol", "advisorName", "Sol",
        "projectTitle", "Career choice", "serviceChannel", "audio", "status", "confirmed",
        "paymentStatus", "paid", "amountMinor", 4500, "currency", "USD", "collectedMinor", 4500,
        "refundedMinor", 0, "revision", 4, "createdAt", "2026-12-01T08:00:00Z",
        "fulfilment", State.obj("mode", "scheduled", "startAt", start));
    StandIns.state().list("consultations.bookings").put(booking);
    return booking;
  }

  private static Notification shown(String id) {
    NotificationManager manager = RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class);
    // The lookup uses the consultation tag and the id's hashCode; null means no such notice is
    // showing.
    return shadowOf(manager).getNotification("consultation", id.hashCode());
  }

  /** The app started with notices allowed. */
  private static Screen started() {
    Screen phone = BookingTest.open();
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    return phone;
  }

  /** Ada signs in on the sheet (her bookings already in place); a sign-in sweeps at once. */
  private static Screen adaSignsIn(Screen phone) {
    return SignIn.ada(phone);
  }

  @Test
  public void aSessionWithinSixHoursCountsDownAndWakesAtItsStart() {
    Screen phone = started();
    JSONObject soon = confirmed("booking-soon", 90);
    // Eight hours away, outside the six-hour window, so no notice appears for it; the 90-minute
    // booking falls inside the window.
    confirmed("booking-later", 8 * 60);
    adaSignsIn(phone);

    Notification notice = shown("booking-soon");
    assertNotNull(notice);
    assertEquals("Session coming up", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sol · Career choice", notice.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(notice.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertNull(shown("booking-later"));

    ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm wake = null;
    // Scans the scheduled alarms for the one whose saved intent carries this booking id; the last
    // match wins.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (alarm.operation != null && "booking-soon".equals(shadowOf(alarm.operation)
          .getSavedIntent().getStringExtra("id"))) {
        wake = alarm;
      }
    }
    assertNotNull(wake);
    // The alarm is set for the session start, to the millisecond.
    assertEquals(Instant.parse(soon.optJSONObject("fulfilment").optString("startAt")).toEpochMilli(),
        wake.getTriggerAtMs());

    // The alarm reaches NativeReminders, which puts the countdown up again from the stored list.
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
    try {
      // Sending the PendingIntent by hand plays the alarm going off; a cancelled intent fails the
      // test.
      wake.operation.send();
    } catch (PendingIntent.CanceledException cancelled) {
      throw new AssertionError(cancelled);
    }
    // Lets the receiver's work finish before the notice is checked.
    phone.settle();
    assertNotNull(shown("booking-soon"));

    // The list shows the confirmed time.
    ((NativeActivity) phone.activity).openBookings();
    assertTrue(phone.settle().text().contains("Scheduled"));
  }

  @Test
  public void linsPaidSessionInTheSeedCountsDownFromTheStart() {
    Screen phone = started();
    // Signing in as the seeded member brings in that member's paid booking, which the sign-in
    // sweep puts up at once.
    SignIn.as(phone, "lin@app.example", "willow-2024");
    Notification notice = shown("booking-lin-relationship");
    assertNotNull(notice);
    assertEquals("Mira · Soul dive · yourself in a relationship",
        notice.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void aPaidBookingTakesAServiceTimeAndCountsDownUnderItsEnglishTitle() {
    Screen phone = BookingTest.open();
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    StandIns.signIn("member:ada");
    phone.tap("Experts").tap("Soul dive · yourself in a relationship").tap("Buy now")
        .tap("Video · 60 min · 89 Wu Coins").type("Name", "Ada")
        .type("Contact details", "WeChat ada-l")
        .type("What would you like to discuss?", "Where do I stand with him?")
        .tap("I agree to share these details with Wuven and the practitioner handling this booking.")
        .tap("Submit booking");
    // The voucher lowers the quote, and its note with it.
    String page = phone.tap("Apply the voucher · 15 Wu Coins off").tap("Confirm").text();
    // The 89-coin video session less the 15-coin voucher gives the 74 quoted.
    assertTrue(page, page.contains("Quoted for the chosen format: Video · 60 min, 74 Wu Coins."));

    phone.tap("Accept quote").tap("Confirm").tap("Stripe · 74 Wu Coins").tap("Confirm");
    JSONObject booking = BookingTest.onlyBooking();
    PaymentRoutes.markPaid(StandIns.state(), booking.optString("paymentRequestId"));
    assertTrue(phone.tap("Check payment result").text().contains("Paid · choose a time"));
    // A slot two hours away makes the fulfilment scheduled and inside the six-hour window.
    page = phone.tap("Choose service time").tap("2 hours later · No extra fee").tap("Confirm")
        .text();
    assertTrue(page, page.contains("Confirmed arrangement"));
    assertEquals("scheduled", BookingTest.onlyBooking().optJSONObject("fulfilment")
        .optString("mode"));

    // A sweep with force set picks up the newly scheduled booking without a sign-in.
    NativeConsultCountdown.sweep((NativeActivity) phone.activity, true);
    phone.settle();
    Notification notice = shown(booking.optString("id"));
    assertNotNull(notice);
    assertEquals("Mira · Soul dive · yourself in a relationship",
        notice.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void aStartedSessionShowsElapsedTimeAndACancelledOneGoes() {
    Screen phone = started();
    // Started 20 minutes ago, so the notice counts up rather than down.
    JSONObject started = confirmed("booking-now", -20);
    adaSignsIn(phone);
    Notification notice = shown("booking-now");
    assertEquals("In session", notice.extras.getString(Notification.EXTRA_TITLE));
    assertFalse(notice.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));

    // Cancelled on the server: the next forced sweep (a sign-in change) takes the notice away.
    State.put(started, "status", "cancelled");
    NativeConsultCountdown.sweep((NativeActivity) phone.activity, true);
    phone.settle();
    assertNull(shown("booking-now"));
  }
}
