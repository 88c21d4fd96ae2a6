package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;

/** The Christmas season: the dressing, the top-up gifts with their film, the draw with its film. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ChristmasTest {
  /**
   * Key of the member whose entry under xmas.members the assertions read.
   */
  private static final String ADA = "member:ada";

  /**
   * Puts the season window around now: from before the seed member's December top-up (20 Wu
   * Coins, credited 2026-12-01) to endsIn from now.
   */
  private static void season(Duration endsIn) {
    JSONObject christmas = StandIns.state().area("christmas");
    State.put(christmas, "startsAt", "2026-11-15T00:00:00Z");
    // The end is an ISO-8601 instant cut to whole seconds. A negative duration puts it in the
    // past: ofMinutes(-1) ends the season a minute ago, and ofDays(-8) ends it eight days ago.
    State.put(christmas, "endsAt",
        Instant.now().plus(endsIn).truncatedTo(ChronoUnit.SECONDS).toString());
  }

  /** Leaves only one of an event's prizes in stock, so the random pick can only land there. */
  private static void only(String event, String prizeId) {
    // Zeroing stock rather than removing entries keeps every prize in the list, while the one left
    // in stock takes the whole chance.
    JSONArray prizes = StandIns.state().area("xmas").optJSONObject(event).optJSONArray("prizes");
    for (int i = 0; i < prizes.length(); i++) {
      JSONObject prize = prizes.optJSONObject(i);
      // A prize with no id reads as the empty string, so it loses its stock like any other prize
      // that does not match.
      if (!prizeId.equals(prize.optString("id"))) State.put(prize, "stock", 0);
    }
  }

  /**
   * The chained optJSONObject calls give null when the member has no entry and throw when the
   * members map is absent. The tests therefore call it only after a claim, draw or send has
   * written one.
   */
  private static JSONObject record() {
    return StandIns.state().area("xmas").optJSONObject("members").optJSONObject(ADA);
  }

  /** The app asks /api/christmas again, as it does on resuming, and the shell follows. */
  private static NativeActivity refreshed(Screen phone) {
    // settle lets the work queued by the refresh finish, so the returned activity already reflects
    // the new window.
    NativeChristmas.refresh(phone.activity, true);
    phone.settle();
    return phone.activity;
  }

  /**
   * Depth-first search of the view tree. A Snow view at any depth counts, and a view that is not a
   * group ends its branch.
   */
  private static boolean snowing(View view) {
    if (view instanceof NativeChristmas.Snow) return true;
    if (!(view instanceof ViewGroup)) return false;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      if (snowing(((ViewGroup) view).getChildAt(i))) return true;
    }
    return false;
  }

  @Test
  public void theSeasonDressesTheAppAndGivesThePetsTheirHolidayLines() {
    Screen phone = Checkout.start(false);
    season(Duration.ofDays(10));
    NativeActivity app = refreshed(phone);
    assertTrue(app.season().live && app.season().snow && app.season().garland);
    assertEquals(NativeTheme.CHRISTMAS, app.theme());
    // Searching from the decor view finds a snow overlay added anywhere in the window.
    assertTrue("no snow falls", snowing(app.getWindow().getDecorView()));
    assertTrue(NativeChristmas.speaks(app));
    assertEquals("Merry Christmas, I’m Xiwu. What shall we talk about?",
        NativeChristmas.opener(app, "xiwu", "Xiwu"));
    // Dongwu's one English idle line in raw/christmas_lines.
    assertEquals("The pine outside has a white hat on.",
        NativeChristmas.line(app, "dongwu", NativeChristmasRules.Occasion.IDLE));
  }

  @Test
  public void afterTheSeasonEndsTheDressingComesOff() {
    Screen phone = Checkout.start(false);
    season(Duration.ofDays(10));
    refreshed(phone);
    // The first refresh is needed, so that this test checks the dressing being taken off rather
    // than never applied. This second refresh sees an end one minute in the past.
    season(Duration.ofMinutes(-1));
    NativeActivity app = refreshed(phone);
    assertFalse(app.season().live || app.season().snow);
    assertEquals(NativeTheme.XIAODAREN, app.theme());
    assertFalse("snow still falls", snowing(app.getWindow().getDecorView()));
    assertNull(NativeChristmas.opener(app, "xiwu", "Xiwu"));
  }

  @Test
  public void aReachedTierGivesABoxThatOpensWithTheFilmAndItsGiftIsSent() {
    Screen phone = Checkout.start(true);
    season(Duration.ofDays(10));
    // With only the plush in stock, the box opened later can only hold it, so the result can be
    // checked by name.
    only("topup", "plush");
    Checkout.tap(phone, "Activities", "Christmas top-up rewards");
    String page = Checkout.shows(phone, "20 Wu Coins so far");
    // 20 so far plus 40 to go puts the tier being tracked at 60 Wu Coins.
    assertTrue(page, page.contains("40 Wu Coins to go"));

    Checkout.tap(phone, "Claim");
    page = Checkout.shows(phone, "Claimed: Christmas gift box ×1");
    assertTrue(page, page.contains("1 unopened gift box"));
    Checkout.tap(phone, "Open a gift box");
    // Waits out the opening film before the result and its form button appear.
    phone.waitFor(6000);
    page = Checkout.shows(phone, "Fill in now");
    assertTrue(page, page.contains("You found") && page.contains("Wuwu Christmas plush"));

    Checkout.tap(phone, "Fill in now");
    phone.type("Recipient", "Ada Lin");
    phone.type("Mobile number", "13800001234");
    phone.type("Delivery address", "12 Wutong Lane, Shanghai");
    Checkout.tap(phone, "Send");
    page = Checkout.shows(phone, "Details sent, waiting to ship");
    // The mobile number is shown masked: 13800001234 keeps its first three and last four digits as
    // 138****1234.
    assertTrue(page, page.contains("Boxes I opened") && page.contains("138****1234"));
    JSONObject box = record().optJSONArray("packs").optJSONObject(0);
    // The stored box moves to submitted and keeps the address exactly as typed.
    assertEquals("submitted", box.optString("fulfil"));
    assertEquals("12 Wutong Lane, Shanghai", box.optJSONObject("details").optString("address"));
  }

  @Test
  public void theGiftFormNamesTheFieldTheServerRefused() {
    Screen phone = Checkout.start(true);
    season(Duration.ofDays(10));
    only("topup", "phone-10");
    Checkout.tap(phone, "Activities", "Christmas top-up rewards", "Claim", "Open a gift box");
    phone.waitFor(6000);
    Checkout.tap(phone, "Fill in now");
    phone.type("Country or region", "China");
    // A non-numeric mobile number, so the server refuses that one field.
    phone.type("Mobile number", "call me");
    Checkout.tap(phone, "Send");
    String page = Checkout.shows(phone, "Please check: Mobile number");
    assertTrue(page, page.contains("Details needed"));
    // The refusal leaves the stored box at awaiting_info rather than submitted.
    assertEquals("awaiting_info", record().optJSONArray("packs").optJSONObject(0).optString("fulfil"));
  }

  @Test
  public void aDrawIsSpentWithTheFilmAndTheWonCallIsBooked() {
    Screen phone = Checkout.start(true);
    season(Duration.ofDays(10));
    // The one prize in stock shows at 100% on the odds page, and the draw can only land on the
    // call.
    only("draw", "call-30");
    Checkout.tap(phone, "Activities", "Draw a Free Expert Call");
    String page = Checkout.shows(phone, "You have 1 draw");
    Checkout.tap(phone, "See every prize and its chance (4)");
    page = phone.text();
    assertTrue(page, page.contains("100%") && page.contains("All given"));

    Checkout.tap(phone, "Draw once");
    // Waits out the draw film before the result.
    phone.waitFor(7000);
    page = Checkout.shows(phone, "Book it now");
    assertTrue(page, page.contains("You drew") && page.contains("A free 30-minute expert call"));
    // The single draw has been spent, so no further draw is offered.
    assertFalse(page, page.contains("Draw again"));

    Checkout.tap(phone, "Book it now", "Mira");
    phone.type("e.g. Dec 20, after 8 pm", "Dec 22, after 8 pm");
    phone.type("Phone, WeChat or email", "ada@app.example");
    Checkout.tap(phone, "Send");
    page = Checkout.shows(phone, "Sent, waiting to be confirmed");
    // The contact is masked down to its first letter before the @.
    assertTrue(page, page.contains("Expert: Mira") && page.contains("a***@app.example"));
    JSONObject claim = record().optJSONArray("draws").optJSONObject(0).optJSONObject("claim");
    assertEquals("submitted", claim.optString("status"));
    // Picking the expert by name stores that expert's id on the claim.
    assertEquals("wuven-mira", claim.optString("expertId"));
    assertTrue(page, page.contains("Each time you top up during the event, you get one more draw."));
  }

  @Test
  public void aBookingNeedsATimeAndAContactBeforeItIsSent() {
    Screen phone = Checkout.start(true);
    season(Duration.ofDays(10));
    only("draw", "call-30");
    Checkout.tap(phone, "Activities", "Draw a Free Expert Call", "Draw once");
    phone.waitFor(7000);
    // Later closes the result without booking, so the form is reached again from the page's own
    // Book the call button.
    Checkout.tap(phone, "Later");
    Checkout.tap(phone, "Book the call");
    // Only the time is typed; the missing contact is the field the server names back.
    phone.type("e.g. Dec 20, after 8 pm", "Any evening");
    Checkout.tap(phone, "Send");
    String page = Checkout.shows(phone, "Please check: How to reach you");
    assertTrue(page, page.contains("Booking needed"));
    assertEquals("awaiting_info",
        record().optJSONArray("draws").optJSONObject(0).optJSONObject("claim").optString("status"));
  }

  @Test
  public void boxesStillOpenInTheGraceAfterTheSeasonAndNotAfterIt() {
    Screen phone = Checkout.start(true);
    season(Duration.ofDays(10));
    Checkout.tap(phone, "Activities", "Christmas top-up rewards", "Claim");
    Checkout.shows(phone, "1 unopened gift box");

    // The season ended two hours ago. The page still opens boxes and names the deadline, but it no
    // longer offers a top-up.
    season(Duration.ofHours(-2));
    // Going back and tapping in again reloads the page, so it reads the moved window.
    phone.back();
    Checkout.tap(phone, "Christmas top-up rewards");
    String page = Checkout.shows(phone, "boxes open until");
    assertTrue(page, page.contains("[Open a gift box]"));
    assertFalse(page, page.contains("Top up"));

    // The season ended eight days ago, past the grace period. The unopened box stays listed, but
    // there is no open button and no deadline.
    season(Duration.ofDays(-8));
    phone.back();
    Checkout.tap(phone, "Christmas top-up rewards");
    page = Checkout.shows(phone, "1 unopened gift box");
    assertFalse(page, page.contains("[Open a gift box]") || page.contains("boxes open until"));
  }
}
