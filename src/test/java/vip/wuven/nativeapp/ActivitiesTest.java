package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;
import vip.wuven.standin.WalletRoutes;

/** The activities board, an activity's page, reward claims, the hub's agenda and growth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ActivitiesTest {
  /**
   * signedIn decides whether Checkout starts with a member session. Waiting for a listed title
   * ensures the board's data has arrived before the caller taps anything.
   */
  private static Screen board(boolean signedIn) {
    Screen phone = Checkout.start(signedIn);
    Checkout.tap(phone, "Activities");
    Checkout.shows(phone, "Winter letters");
    return phone;
  }

  private static JSONObject claim(String activityId) {
    return State.find(StandIns.state().list("activities.claims"), "activityId", activityId);
  }

  @Test
  public void theBoardListsActivitiesAndCampaignsAndFiltersByCategory() {
    Screen phone = board(false);
    String page = phone.text();
    assertTrue(page, page.contains("A handmade bookmark for you"));
    assertTrue(page.contains("Welcome gift"));
    assertTrue(page.contains("New moon talk"));
    // Feedback works as a category filter: afterwards only the feedback activity is listed, and
    // both a regular activity and a campaign are hidden.
    Checkout.tap(phone, "Feedback");
    page = phone.text();
    assertTrue(page.contains("Tell us what Wuven should be"));
    assertFalse(page.contains("Winter letters"));
    assertFalse(page.contains("Welcome gift"));
  }

  @Test
  public void aCoinRewardIsClaimedOnceAndCreditedToTheWallet() {
    Screen phone = board(true);
    Checkout.tap(phone, "Winter letters");
    String page = Checkout.shows(phone, "1 left");
    assertTrue(page, page.contains("A 3 Wu Coin stamp"));
    Checkout.tap(phone, "Claim now");
    page = Checkout.shows(phone, "Claimed. Follow it under Joined.");
    assertTrue(page, page.contains("Handed over") && !page.contains("[Claim now]"));
    assertEquals("fulfilled", claim("winter-letters").optString("status"));
    // 4400 minor units is the 4100 that the growth test takes as the starting balance, plus 300
    // for the stamp's 3 coins at 100 minor units per coin.
    assertEquals(4400, WalletRoutes.available(StandIns.state(), "member:ada"));

    // Back brings the board into the window again, which reloads it after a while away.
    phone.waitFor(2000).back();
    // Joined lists only activities the member has claimed, so the unclaimed bookmark gift must not
    // appear.
    Checkout.tap(phone, "Joined");
    page = Checkout.shows(phone, "Handed over");
    assertTrue(page, page.contains("Winter letters"));
    assertFalse(page.contains("A handmade bookmark for you"));
  }

  @Test
  public void aGiftNeedsDeliveryDetailsAndFeedbackNeedsAnAnswer() {
    Screen phone = board(true);
    Checkout.tap(phone, "A handmade bookmark for you", "Claim now");
    // An address of just "HK" is refused: no claim exists until the longer address is typed and
    // submitted again.
    phone.type("Recipient", "Ada").type("Phone", "+852 5555 0101").type("Delivery address", "HK");
    Checkout.tap(phone, "Submit");
    assertNull(claim("bookmark-gift"));
    phone.type("Delivery address", "12 Lantern Lane, Hong Kong");
    Checkout.tap(phone, "Submit");
    Checkout.shows(phone, "Claimed. Follow it under Joined.");
    assertEquals("12 Lantern Lane, Hong Kong",
        claim("bookmark-gift").optJSONObject("address").optString("address"));

    // Submitting the feedback form with no answer stores no claim.
    Checkout.tap(phone, "Activities", "Tell us what Wuven should be", "Send feedback", "Submit");
    assertNull(claim("app-feedback"));
    phone.type("What should Wuven do better?", "A quieter night theme");
    Checkout.tap(phone, "Submit");
    String page = Checkout.shows(phone, "Feedback sent.");
    assertTrue(page, page.contains("1 left"));
    // A feedback claim stays pending, whereas the coin reward above is fulfilled straight away.
    assertEquals("pending", claim("app-feedback").optString("status"));
  }

  @Test
  public void theAgendaExportsACalendarFile() throws Exception {
    Screen phone = board(false);
    Checkout.tap(phone, "Winter letters", "Add to agenda");
    assertTrue(Checkout.shows(phone, "Remove from agenda").contains("Remove from agenda"));
    Checkout.tap(phone, "Activities", "Agenda 1", "Export agenda (.ics)");
    // Exporting asks the system to create a document. The test plays the part of the file picker
    // by returning a temporary file's Uri as the result.
    ShadowActivity main = shadowOf(phone.activity);
    ShadowActivity.IntentForResult create = main.getNextStartedActivityForResult();
    assertNotNull(create);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("member-agenda.ics", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    File file = File.createTempFile("agenda", ".ics");
    main.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The file is written some time after the result arrives, so the test polls up to 40 times at
    // 250 ms each, about 10 seconds, until the file has content.
    for (int i = 0; i < 40 && file.length() == 0; i++) phone.waitFor(250);
    String ics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // Each line check includes \r\n because iCalendar lines end in CRLF.
    assertTrue(ics, ics.contains("SUMMARY:Winter letters\r\n"));
    assertTrue(ics.contains("DTSTART:20261130T160000Z\r\n"));
    assertTrue(ics.contains("URL:https://events.example/?page=activities&activity=winter-letters"));
  }

  @Test
  public void growthCampaignsSpinTheWheelAndClaimTheVoucher() {
    Screen phone = board(true);
    Checkout.tap(phone, "Welcome gift", "Draw a welcome gift");
    JSONObject record = StandIns.state().area("growth").optJSONObject("records")
        .optJSONObject("member:ada");
    // The wheel's result is recorded later, so the test waits for the spin. The expected balance
    // then adds whatever the last grant holds to the 4100 starting balance, rather than assuming a
    // fixed prize.
    Checkout.until(phone, () -> record.has("spin"));
    JSONArray grants = record.optJSONArray("grants");
    long prize = grants.optJSONObject(grants.length() - 1).optLong("coinsMinor");
    assertEquals(4100 + prize, WalletRoutes.available(StandIns.state(), "member:ada"));

    Checkout.tap(phone, "Activities", "First booking voucher", "Claim consultation voucher");
    String page = Checkout.shows(phone, "Available");
    assertTrue(page, page.contains("First consultation voucher"));
    // The voucher claim is stored on the same growth record as the spin.
    assertEquals("available", record.optJSONObject("consultClaim").optString("status"));
  }
}
