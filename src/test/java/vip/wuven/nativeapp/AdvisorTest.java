package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;

/** An advisor's profile, a project's page, favorites and the interest events they send. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AdvisorTest {
  @Test
  public void anAdvisorIsSavedFromTheProfileAndListedUnderSavedExperts() {
    Screen phone = BookingTest.open();
    StandIns.signIn("member:ada");
    phone.tap("Experts").tap("Soul dive · yourself in a relationship");
    assertTrue(phone.text().contains("Voice · 60 min"));
    String page = phone.tap("Meet Mira  ›").text();
    assertTrue(page, page.contains("Mira uses tarot to help you look at the facts"));
    assertTrue(page.contains("Can explore together"));

    phone.tap("♧  Save this expert");
    assertTrue(phone.text().contains("▣  Saved"));
    JSONArray interests = StandIns.state().area("interests").optJSONArray("member:ada");
    // Index 0 is the newest event, the favorite; the advisor view sits at 1 and the earlier
    // project view at 2.
    JSONObject last = interests.optJSONObject(0);
    assertEquals("favorite", last.optString("action"));
    assertEquals("wuven-mira", last.optString("itemId"));
    // Both pages were noted as views: the project first, then the advisor.
    assertEquals("view", interests.optJSONObject(1).optString("action"));
    assertEquals("teacher", interests.optJSONObject(1).optString("kind"));
    assertEquals("mira-soul-dive", interests.optJSONObject(2).optString("itemId"));

    // Two backs leave the profile and then the project, returning to the directory before the test
    // switches to Me.
    page = phone.back().back().tap("Me").tap("Saved experts").text();
    assertTrue(page, page.contains("Tarot and relationship advisor"));
    assertFalse(page.contains("I Ching and career choices"));
  }

  @Test
  public void onlyOpenHumanProjectsOfferPurchase() {
    Screen phone = BookingTest.open().tap("Experts");
    String page = phone.tap("Emotion map · 30 minutes").text();
    // Juno's bookings are paused, so her project shows its rates but cannot be bought.
    assertTrue(page, page.contains("Voice · 30 min"));
    assertTrue(page.contains("Not open"));
    assertFalse(page.contains("Buy now"));

    // A written method is information only: it shows a coin price but still offers no purchase.
    page = phone.back().tap("Three questions · a written method").text();
    assertTrue(page.contains("Information only"));
    assertTrue(page.contains("12 Wu Coins"));
    assertFalse(page.contains("Buy now"));
  }

  @Test
  public void anUnknownAdvisorLinkSaysSoInsteadOfAPage() {
    Screen phone = BookingTest.open();
    ((NativeActivity) phone.activity).openLink(
        Uri.parse("https://app.example/?page=advisors&advisor=wuven-nobody"));
    // settle lets the load started by the link finish before the page text is read.
    String page = phone.settle().text();
    assertTrue(page, page.contains("This expert is not in the public directory right now."));
    assertTrue(page.contains("See other experts"));
  }
}
