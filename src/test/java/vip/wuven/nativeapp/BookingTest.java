package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.PaymentRoutes;
import vip.wuven.standin.State;

/** Booking a consultation: the form, the quote, the voucher, unpaid checkout, changing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class BookingTest {
  /**
   * Starts the app on a device whose AI and permission questions were answered before, and closes
   * the notices the start shows over the tabs.
   */
  static Screen open() {
    // The two preference files are written before the activity starts so that it reads them on
    // launch; commit writes them at once.
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("wuven.native.ai-consent", Context.MODE_PRIVATE).edit()
        .putString("aiConsent", "granted").putInt("aiConsentVersion", 2).commit();
    app.getSharedPreferences("wuven.native.welcome", Context.MODE_PRIVATE).edit()
        .putBoolean("permissionWelcomeShown", true).commit();
    Screen phone = Screen.start();
    // Each back closes the top window; at most four are closed, and it stops once only the
    // activity's own window is left.
    for (int i = 0; i < 4 && phone.windows().size() > 1; i++) phone.back();
    return phone;
  }

  /** Ada, signed in, on Sol's text consultation form, filled in; consent ticked when agree. */
  static Screen form(boolean agree) {
    Screen phone = open();
    StandIns.signIn("member:ada");
    phone.tap("Experts");
    phone.tap("Career choice · one decision, two costs");
    // The service page shows this before Buy now, which proves the text channel was opened.
    assertTrue(phone.text().contains("Text · within 24 h"));
    phone.tap("Buy now");
    phone.type("Name", "Ada").type("Contact details", "WeChat ada-l")
        .type("What would you like to discuss?", "Should I take the new role?");
    // Without this tap the consent box stays clear, which is the case
    // theFormWithoutConsentIsNotSent relies on.
    if (agree) phone.tap("I agree to share these details with Wuven and the practitioner handling this booking.");
    return phone;
  }

  /** Ada's bookings in the stand-in (the seed holds other members' too). */
  static JSONArray adasBookings() {
    JSONArray all = StandIns.state().list("consultations.bookings"), out = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      if ("member:ada".equals(all.optJSONObject(i).optString("userId"))) out.put(all.opt(i));
    }
    return out;
  }

  /**
   * Fails unless exactly one booking belongs to the member, then returns it.
   */
  static JSONObject onlyBooking() {
    JSONArray bookings = adasBookings();
    assertEquals(1, bookings.length());
    return bookings.optJSONObject(0);
  }

  @Test
  public void aBookingIsQuotedDiscountedAcceptedAndItsCheckoutStaysUnpaid() {
    Screen phone = form(true).tap("Submit booking");
    String page = phone.text();
    assertTrue(page, page.contains("Quote ready to confirm"));
    // The undiscounted quote; the voucher's 3.80 off brings it to 15.20 further down.
    assertTrue(page.contains("19 Wu Coins"));
    JSONObject booking = onlyBooking();
    assertEquals("quoted", booking.optString("status"));
    assertEquals("text", booking.optString("serviceChannel"));

    // Applying the voucher holds it against this booking, so the offer's status becomes reserved
    // rather than used.
    phone.tap("Apply the voucher · 3.80 Wu Coins off").tap("Confirm");
    assertTrue(phone.text().contains("15.20 Wu Coins"));
    assertEquals("reserved", StandIns.state().area("consultations").optJSONObject("offers")
        .optJSONObject("member:ada").optString("status"));

    // Accepting turns the quote into a payment request; its id is read later as paymentRequestId.
    phone.tap("Accept quote").tap("Confirm");
    assertTrue(phone.text().contains("Awaiting payment"));
    phone.tap("Stripe · 15.20 Wu Coins").tap("Confirm");
    // The provider's checkout opens in a browser, so the started activity's intent is checked by
    // the host of its data.
    Intent browser = shadowOf(phone.activity).getNextStartedActivity();
    assertNotNull(browser);
    assertEquals("checkout.stripe.com", browser.getData().getHost());

    // No provider takes money: checking the result leaves the booking unpaid.
    phone.tap("Check payment result");
    booking = onlyBooking();
    assertEquals("pending_payment", booking.optString("status"));
    assertEquals("unpaid", booking.optString("paymentStatus"));
    assertTrue(phone.text().contains("Unpaid"));

    // Only when the provider reports it paid (here, the test) does the check settle it.
    PaymentRoutes.markPaid(StandIns.state(), booking.optString("paymentRequestId"));
    phone.tap("Check payment result");
    page = phone.text();
    assertTrue(page.contains("Paid · waiting for your expert"));
    // The amount is in hundredths: 19.00 less 3.80 is 15.20, stored as 1520.
    assertEquals(1520, onlyBooking().optLong("collectedMinor"));
    // Payment settles the voucher, moving it from reserved to used.
    assertEquals("used", StandIns.state().area("consultations").optJSONObject("offers")
        .optJSONObject("member:ada").optString("status"));

    // A paid booking leads into its consultation: the conversation with Sol bound to it.
    page = phone.tap("Open consultation chat").text();
    assertTrue(page, page.contains("The first message starts your booked text consultation"));
    // Any conversation between the member and the advisor wuven-sol counts as the opened chat.
    boolean opened = false;
    JSONArray chats = StandIns.state().list("chat.conversations");
    for (int i = 0; i < chats.length(); i++) {
      JSONObject chat = chats.optJSONObject(i);
      opened |= "member:ada".equals(chat.optString("customerId"))
          && "wuven-sol".equals(chat.optString("advisorId"));
    }
    assertTrue(opened);
  }

  /** Adds a preferred time on the Soul Dive form: the picker's first offer, days later. */
  private static void addTime(Screen phone, int days) {
    // The dialog opens on a date the app chooses; the test reads that date and moves it on by
    // days.
    phone.tap("Add a preferred time");
    DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    // DatePicker months are zero-based, so one is added here for LocalDate and taken off again
    // when the date is written back.
    LocalDate date = LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth())
        .plusDays(days);
    picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    // The first OK confirms the date, and the second confirms the dialog that follows it
    // unchanged.
    phone.tap("OK").tap("OK");
  }

  @Test
  public void aSoulDiveApplicationIsConfirmedForOneOfItsTimesAndAwaitsPayment() {
    Screen phone = open();
    StandIns.signIn("member:ada");
    phone.tap("Experts").tap("Soul Dive · 30-minute voice session").tap("Book a session")
        .type("Name", "Ada").type("Notification email", "ada@app.example");
    // Offsets 0 and 1 give two different days, so two preferred slots are stored.
    addTime(phone, 0);
    addTime(phone, 1);
    String page = phone.tap("I am at least 18")
        .tap("I agree to share these details with Wuven and the practitioner handling this booking.")
        .tap("Submit booking").text();
    assertTrue(page, page.contains("Waiting for your expert to confirm a time"));
    assertTrue(page.contains("Requested times (UTC+8)"));
    JSONArray times = onlyBooking().optJSONObject("soulDive").optJSONArray("preferredSlots");
    assertEquals(2, times.length());

    // The expert answers by the time Ada looks again: the first time, payable until a deadline.
    page = phone.tap("Refresh booking").text();
    assertTrue(page, page.contains("Quote ready to confirm"));
    assertTrue(page.contains("Payment deadline (UTC+8)"));
    // The confirmed time must be the first of the two requested slots, in its stored form.
    assertEquals(times.optString(0),
        onlyBooking().optJSONObject("soulDive").optString("scheduledAt"));

    page = phone.tap("Accept quote").tap("Confirm").text();
    assertTrue(page, page.contains("Awaiting payment"));
    // No voucher was applied here, so the full price is offered.
    assertTrue(page.contains("Stripe · 39 Wu Coins"));
    assertEquals("pending_payment", onlyBooking().optString("status"));
  }

  @Test
  public void theBookingThreadKeepsTheMembersNotes() {
    Screen phone = form(true).tap("Submit booking").tap("Booking messages and report");
    assertTrue(phone.text().contains("No messages yet."));
    String page = phone.type("Write a message…", "Evenings suit me best.")
        .tap("Send message").text();
    assertTrue(page, page.contains("Sent"));
    assertTrue(page.contains("Evenings suit me best."));
    // Messages are kept per booking, under the booking's id.
    JSONArray notes = StandIns.state().area("consultations").optJSONObject("messages")
        .optJSONArray(onlyBooking().optString("id"));
    assertEquals(1, notes.length());
    // A note the member writes is stored with the customer role.
    assertEquals("customer", notes.optJSONObject(0).optString("senderRole"));
  }

  @Test
  public void anUnpaidBookingIsCancelledAndGivesTheVoucherBack() {
    Screen phone = form(true).tap("Submit booking");
    phone.tap("Apply the voucher · 3.80 Wu Coins off").tap("Confirm");
    // Cancelling while unpaid releases the voucher that the previous step reserved.
    phone.tap("Cancel unpaid booking").tap("Confirm");
    assertTrue(phone.text().contains("Cancelled"));
    assertFalse(phone.text().contains("Accept quote"));
    assertEquals("cancelled", onlyBooking().optString("status"));
    // The offer goes back to available, so the voucher can be used again.
    assertEquals("available", StandIns.state().area("consultations").optJSONObject("offers")
        .optJSONObject("member:ada").optString("status"));
  }

  @Test
  public void aStaleQuoteIsRefusedAndNothingChanges() {
    Screen phone = form(true).tap("Submit booking");
    // The quote changes on the server after the page was drawn.
    JSONObject booking = onlyBooking();
    State.put(booking, "revision", 2);
    phone.tap("Accept quote").tap("Confirm");
    assertTrue(phone.text().contains("The booking or service changed. Refresh and check again."));
    assertEquals("quoted", onlyBooking().optString("status"));
    // The refused accept created no payment request, so the booking has no paymentRequestId.
    assertFalse(onlyBooking().has("paymentRequestId"));
  }

  @Test
  public void theFormWithoutConsentIsNotSent() {
    Screen phone = form(false).tap("Submit booking");
    assertTrue(phone.text().contains("Check your name, contact details, email, topic, and consent."));
    assertEquals(0, adasBookings().length());
  }
}
