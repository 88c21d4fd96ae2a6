package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.PaymentRoutes;

/**
 * The Maya personal reading, Inside Me and self insight, against the stand-in. Payments stay
 * unpaid: the card checkout answers cancelled, and a test says the provider was paid
 * (PaymentRoutes.markPaid) to reach what a paid order unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalReadingTest {
  private static Screen signedIn() {
    Screen screen = SignIn.ready(Screen.start());
    StandIns.signIn("member:ada");
    return screen;
  }

  private static NativeActivity app(Screen screen) {
    return (NativeActivity) screen.activity();
  }

  /** Picks Taiwan as the billing country; the payer then closes the card form unpaid. */
  private static void payByCardAndClose(Screen screen) {
    // The country is found through the search field and picked; Checkout.card must report
    // RESULT_CANCELED, leaving the order unpaid.
    screen.type("Search country, region or code", "Taiwan");
    Checkout.pick(screen, "Taiwan · TW");
    assertEquals(Activity.RESULT_CANCELED, Checkout.card(screen));
  }

  private static String onlyRequest(String area) throws Exception {
    // The first order of area, as in maya.orders; meant for tests that create one order there, and
    // getJSONObject throws when the list is empty.
    return StandIns.state().list(area + ".orders").getJSONObject(0).getString("requestId");
  }

  @Test
  public void mayaSealsOrderPaymentAndReading() throws Exception {
    Screen screen = signedIn();
    // Opening with a birth date skips date entry; settle lets the seals load before the text is
    // read.
    app(screen).openMayaReading("1990-05-17");
    String seals = screen.settle().text();
    // Both seals must show a KIN number; the number itself is not checked.
    assertTrue(seals, seals.contains("Main · KIN "));
    assertTrue(seals, seals.contains("Guide · KIN "));

    screen.tap("Buy this reading").tap("Confirm and create order");
    assertTrue(screen.text().contains("1990-05-17 · Awaiting payment"));
    screen.tap("Continue to payment").tap("Choose billing country or region");
    payByCardAndClose(screen);
    assertTrue(screen.text().contains("Payment is being verified"));

    PaymentRoutes.markPaid(StandIns.state(), onlyRequest("maya"));
    screen.tap("Check payment or refund");
    assertTrue(screen.text().contains("Payment verified, ready to generate"));
    screen.tap("Generate my reading").tap("Agree and generate");
    String reading = screen.text();
    assertTrue(reading, reading.contains("Delivered and available to reopen"));
    assertTrue(reading, reading.contains("主印記是 KIN"));
  }

  @Test
  public void mayaUnpaidOrdersCloseAndPaidOnesGoToRefundReview() throws Exception {
    Screen screen = signedIn();
    app(screen).openMayaReading("1985-03-09");
    screen.settle().tap("Buy this reading").tap("Confirm and create order")
        .tap("Close unpaid order").tap("Confirm");
    assertTrue(screen.text().contains("1985-03-09 · Order closed"));
    // The closed order's request must also read cancelled at the payment routes, not only on
    // screen.
    String closed = StandIns.state().list("maya.orders").getJSONObject(0).getString("requestId");
    assertEquals("cancelled", PaymentRoutes.request(StandIns.state(), closed).getString("status"));

    app(screen).openMayaReading("1992-11-30");
    screen.settle().tap("Buy this reading").tap("Confirm and create order")
        .tap("Continue to payment").tap("Choose billing country or region");
    payByCardAndClose(screen);
    // The second order is at index 1 because the closed one stays in the list, so onlyRequest
    // would return the wrong id here.
    PaymentRoutes.markPaid(StandIns.state(),
        StandIns.state().list("maya.orders").getJSONObject(1).getString("requestId"));
    screen.tap("Check payment or refund").tap("Request a refund for this unread order")
        .tap("Confirm");
    String order = screen.text();
    assertTrue(order, order.contains("Refund in progress"));
    assertTrue(order, order.contains("Wuven is reviewing your refund request."));
  }

  @Test
  public void insideMeIsBoughtCheckedReceivedAndRead() throws Exception {
    Screen screen = signedIn();
    // Opened directly on the activity instead of through navigation.
    new NativeInsideMe(app(screen)).open();
    screen.settle().tap("Buy Inside Me").tap("Agree and continue");
    payByCardAndClose(screen);
    assertTrue(screen.text().contains("Awaiting payment"));

    PaymentRoutes.markPaid(StandIns.state(), onlyRequest("insideMe"));
    screen.tap("Check payment");
    assertTrue(screen.text().contains("Payment verified"));
    // Receiving needs a second agreement; the copy then opens on the full prompt, with the user
    // guide one switch away.
    screen.tap("Receive your copy").tap("Agree and receive");
    String copy = screen.text();
    assertTrue(copy, copy.contains("Full prompt · V2.1"));
    assertTrue(copy, copy.contains("你是一位溫和而誠實的自我探索夥伴"));
    screen.tap("Switch to user guide");
    assertTrue(screen.text().contains("User guide · V2.1"));
  }

  @Test
  public void insideMeRefundIsOfferedUntilTheCopyIsReceived() throws Exception {
    Screen screen = signedIn();
    new NativeInsideMe(app(screen)).open();
    screen.settle().tap("Buy Inside Me").tap("Agree and continue");
    payByCardAndClose(screen);
    PaymentRoutes.markPaid(StandIns.state(), onlyRequest("insideMe"));
    screen.tap("Check payment").tap("Request a refund").tap("Submit refund request");
    String state = screen.text();
    assertTrue(state, state.contains("Refund request submitted."));
    assertTrue(state, state.contains("Refund request is awaiting review."));
    assertEquals("refund_pending",
        StandIns.state().list("insideMe.orders").getJSONObject(0).getString("status"));
  }

  @Test
  public void selfInsightReadsTheBirthProfileThenTheOutlook() throws Exception {
    Screen screen = signedIn();
    JSONObject profile = new JSONObject().put("birthDate", "1990-05-17")
        .put("birthTime", "08:30").put("timeZone", "Asia/Taipei").put("birthPlace", "Taipei")
        .put("revision", 1).put("aiConsent", false);
    StandIns.state().area("birthProfiles").put("member:ada", profile);
    new NativeSelfInsight(app(screen), "member:ada").open();
    // With aiConsent false, the page asks for birth details in place of the outlook.
    assertTrue(screen.settle().text().contains("Add birth details for your personal outlook"));

    profile.put("aiConsent", true);
    // Going back and opening a fresh NativeSelfInsight makes it read the changed profile.
    app(screen).back();
    new NativeSelfInsight(app(screen), "member:ada").open();
    String outlook = screen.settle().text();
    assertTrue(outlook, outlook.contains("Overall score"));
    assertTrue(outlook, outlook.contains("Love"));
    // The six lenses come from the birth date: a 17 May sun is in Taurus, 1+9+9+0+5+1+7 -> 5.
    assertTrue(outlook, outlook.contains("01  Four Pillars"));
    assertTrue(outlook, outlook.contains("Taurus"));
    assertTrue(outlook, outlook.contains("Life path 5 · personal day"));

    // The week tab reads the Monday-to-Sunday range the answer names.
    LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    String week = screen.tap("Week").text();
    assertTrue(week, week.contains(monday + " — " + monday.plusDays(6)));
    assertTrue(week, week.contains("personal week"));

    // On the month tab the chip of this month, which stands for its first day, is the chosen one.
    screen.tap("Month");
    // The English month abbreviation and four-digit year; the chip must carry exactly that label
    // and be selected.
    String month = LocalDate.now().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH));
    assertTrue(month, chosen(screen.activity().getWindow().getDecorView(), month));
    // A reading that can't be had shows the error in place of the loading line.
    profile.remove("birthDate");
    String failed = screen.tap("Year").text();
    assertTrue(failed, failed.contains("We couldn’t load this reflection."));
    assertTrue(failed, !failed.contains("Preparing a little inspiration"));
  }

  /** Whether a view under view shows exactly text and is selected. */
  private static boolean chosen(View view, String text) {
    // Depth-first search that succeeds only on a TextView with exactly text that is also selected;
    // an unselected chip with the same label is passed over and the search goes on.
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
        && view.isSelected()) return true;
    if (!(view instanceof ViewGroup)) return false;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      if (chosen(((ViewGroup) view).getChildAt(i), text)) return true;
    }
    return false;
  }
}
