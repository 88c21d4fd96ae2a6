package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.ReadingRoutes;
import vip.wuven.standin.WalletRoutes;

/**
 * Deep readings (buying one, an attempt kept on the device, delivered readings, the conversation,
 * the guide) and what follows a consultation (report preview, soul summary), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepReadingTest {
  private static final String PROJECT = "xiwu-letter";
  private static final String TITLE = "Wuwu’s reply · three layers of one question";
  /**
   * Label of the consent checkbox. Its absence on the review page shows that no confirmation is
   * offered.
   */
  private static final String CONSENT = "I consent to using these details for the AI reading";

  private static Screen signedIn() {
    Screen screen = SignIn.ready(Screen.start());
    StandIns.signIn("member:ada");
    return screen;
  }

  private static NativeActivity app(Screen screen) {
    return (NativeActivity) screen.activity();
  }

  @Test
  public void buyingAReadingDeliversItsReportAndFollowUpsAreAnswered() throws Exception {
    Screen screen = signedIn();
    long before = WalletRoutes.available(StandIns.state(), "member:ada");
    new NativeReadingPurchase(app(screen)).open(PROJECT, TITLE);
    screen.settle()
        .type("Your question", "Should I tell my partner that I want to move abroad?")
        .tap("Review order").tap(CONSENT).tap("Confirm reading");
    String report = screen.text();
    assertTrue(report, report.contains("The judgment"));
    assertTrue(report, report.contains("“Should I tell my partner that I want to move abroad”"));
    // The reading costs 690 coins, the price the saved attempt in the next test is created with.
    assertEquals(before - 690, WalletRoutes.available(StandIns.state(), "member:ada"));

    screen.tap("Ask the companion a follow-up")
        .type("What would you like to understand", "What if my partner says no?")
        .tap("I agree to send this question").tap("Send");
    String chat = screen.text();
    assertTrue(chat, chat.contains("“What if my partner says no”"));
    // Messages are stored under the order id; the one follow-up leaves two messages there.
    JSONArray messages = StandIns.state().area("aiReadings").getJSONObject("conversations")
        .getJSONArray(StandIns.state().list("aiReadings.orders").getJSONObject(0).getString("id"));
    assertEquals(2, messages.length());
  }

  @Test
  public void anUnresolvedAttemptIsSentAgainWithItsKeyAndListedOnceDelivered() throws Exception {
    Screen screen = signedIn();
    JSONObject answers = new JSONObject().put("question", "Is this the right year to change jobs?");
    // An attempt already marked as sent but never resolved, saved on the device for this member
    // and project, so the purchase page finds it.
    NativeReadingAttempt attempt =
        NativeReadingAttempt.create(answers, "en", "UTC", 690).sentNow();
    new NativeReadingAttempt.Store(app(screen), "member:ada", PROJECT).save(attempt);

    new NativeReadingPurchase(app(screen)).open(PROJECT, TITLE);
    screen.settle();
    assertTrue(screen.text().contains("You have an unresolved submission"));
    // Different answers are flagged against the earlier order; only the original question is let
    // through.
    screen.type("Your question", "Something else entirely, please.").tap("Review order");
    assertTrue(screen.text().contains("These details differ from your earlier order"));
    screen.type("Your question", "Is this the right year to change jobs?").tap("Review order")
        .tap(CONSENT).tap("Confirm reading");
    assertTrue(screen.text().contains("The judgment"));
    JSONArray orders = StandIns.state().list("aiReadings.orders");
    assertEquals(1, orders.length());
    // The server's order carries the id derived from the attempt, and there is only one order.
    assertEquals(attempt.orderId("member:ada"), orders.getJSONObject(0).getString("id"));
    // Once the reading is delivered, the saved attempt is cleared from the device.
    assertNull(new NativeReadingAttempt.Store(app(screen), "member:ada", PROJECT).read());

    new NativeDeliveredReading(app(screen), 1).open(null);
    screen.settle().tap(TITLE);
    assertTrue(screen.text().contains("“Is this the right year to change jobs”"));
  }

  @Test
  public void aShortBalanceOffersTheWalletInsteadOfAConfirmation() throws Exception {
    Screen screen = signedIn();
    // Spends all but 300 coins, below the 690 the reading costs.
    WalletRoutes.post(StandIns.state(), "member:ada", "spend",
        -WalletRoutes.available(StandIns.state(), "member:ada") + 300, null);
    new NativeReadingPurchase(app(screen)).open(PROJECT, TITLE);
    screen.settle().type("Your question", "Will the new team welcome me?").tap("Review order");
    String review = screen.text();
    assertTrue(review, review.contains("Your topped-up Wu coin balance is too low."));
    assertFalse(review, review.contains(CONSENT));
    // No order is stored when the balance is short.
    assertEquals(0, StandIns.state().list("aiReadings.orders").length());
  }

  @Test
  public void threeCardsAndBaziYearAskOnlyWhatTheBuyerTypesAndAreStampedByTheServer() {
    Screen screen = signedIn();
    new NativeReadingPurchase(app(screen)).open("tarot-heart", "Three cards");
    screen.settle().type("Your question", "Where is this relationship heading?")
        .tap("Review order").tap(CONSENT).tap("Confirm reading").tap("▸  Inputs for this reading");
    String cards = screen.text();
    assertTrue(cards, cards.contains("The judgment") && cards.contains("Calculation time"));

    new NativeReadingPurchase(app(screen)).open("bazi-year", "Bazi year");
    // The two Choose and OK pairs accept the pickers' default values.
    screen.settle().tap("Choose").tap("OK").tap("Choose").tap("OK")
        .type("Birth city", "Shanghai").tap("Review order").tap(CONSENT).tap("Confirm reading")
        .tap("▸  Inputs for this reading");
    String chart = screen.text();
    assertTrue(chart, chart.contains("The judgment") && chart.contains("Time zone"));
    // Both readings are stored as orders.
    assertEquals(2, StandIns.state().list("aiReadings.orders").length());
  }

  @Test
  public void theGuideSuggestsReadingsForTheQuestionAndSaysWhy() {
    Screen screen = signedIn();
    app(screen).openTool("deep-readings");
    screen.settle().tap("Ask Wuwu which fits")
        .type("Your question", "My relationship feels stuck lately");
    String guide = screen.text();
    assertTrue(guide, guide.contains("Three cards · a relationship now and next"));
    assertTrue(guide, guide.contains("Compare readings with Wuwu"));
    screen.tap("Ask one concrete question first, then read a three-layer reply.");
    String reading = screen.text();
    assertTrue(reading, reading.contains("Why this suits your question"));
    assertTrue(reading, reading.contains("Chat with this partner"));
  }

  /** A confirmed Soul Dive booking of member, as the consultation area keeps it. */
  private static JSONObject booking(String id, String member) throws Exception {
    JSONObject booking = new JSONObject().put("id", id).put("userId", member)
        .put("status", "confirmed").put("advisorName", "Mira")
        .put("projectTitle", "Soul Dive")
        .put("question", "How do I stop repeating the same argument with my partner?")
        .put("soulDive", new JSONObject().put("scheduledAt", "2026-12-20T10:00:00Z"));
    StandIns.state().list("consultations.bookings").put(booking);
    return booking;
  }

  @Test
  public void reportPreviewShowsTheDeliveredFileAndOnlyTheOwnersFile() throws Exception {
    Screen screen = signedIn();
    booking("booking-mine", "member:ada");
    booking("booking-theirs", "member:someone-else");
    // Each report is delivered for its own booking. The first belongs to the signed-in member; the
    // second belongs to another member.
    JSONObject mine = ReadingRoutes.deliverReport(StandIns.state(), "booking-mine", "Notes");
    JSONObject theirs = ReadingRoutes.deliverReport(StandIns.state(), "booking-theirs", "Notes");

    NativeReportPreview.open(app(screen), "member:ada", "booking-mine", mine.getString("id"),
        "image/png", mine.getString("name"), mine.getLong("size"), () -> { });
    String shown = screen.settle().text();
    assertTrue(shown, shown.contains("(" + mine.getString("name") + ")"));
    assertFalse(shown, shown.contains("couldn’t be opened"));

    // The other member's file id is requested under the member's own booking, and the preview
    // refuses it.
    NativeReportPreview.open(app(screen), "member:ada", "booking-mine", theirs.getString("id"),
        "image/png", theirs.getString("name"), theirs.getLong("size"), () -> { });
    assertTrue(screen.settle().text().contains("The report couldn’t be opened."));
  }

  @Test
  public void soulSummaryIsRequestedWrittenAfterTheSessionSavedAndShared() throws Exception {
    Screen screen = signedIn();
    JSONObject booking = booking("booking-soul", "member:ada");
    new NativeSoulSummary(app(screen), "member:ada", booking).open();
    screen.settle().tap("Request a summary");
    assertTrue(screen.text().contains("Requested · awaiting delivery."));

    booking.put("status", "completed");
    screen.tap("Refresh summary").tap("Receive and start review");
    String summary = screen.text();
    assertTrue(summary, summary.contains("“How do I stop repeating the same argument with my partner”"));

    // Another device moved the summary on: this page's revision is stale.
    JSONObject stored = StandIns.state().area("aiReadings").getJSONObject("summaries")
        .getJSONObject("booking-soul");
    // Raising the stored revision makes the page's copy out of date, so the save is refused until
    // the page refreshes.
    stored.put("revision", stored.getInt("revision") + 1);
    screen.tap("Confirm and save summary");
    assertTrue(screen.text().contains("The summary changed. Refresh and check again."));

    screen.tap("Refresh summary").tap("Confirm and save summary");
    assertTrue(screen.text().contains("This summary is saved to your records."));
    screen.tap("I agree that Wuwu may use this summary in my conversations").tap("Confirm access");
    assertTrue(screen.text().contains("Wuwu can use this summary in conversations with you."));
  }
}
