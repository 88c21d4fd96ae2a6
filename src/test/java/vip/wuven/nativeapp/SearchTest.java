package vip.wuven.nativeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;

/** The search overlay: matches on the device, the AI search and what it keeps to itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class SearchTest {
  private static Screen search(String query) {
    // The page is read straight after typing, so the local matches must appear as the text is
    // entered.
    return BookingTest.open().tap("Search the platform")
        .type("What would you like to know?", query);
  }

  @Test
  public void aSearchMatchesLocallyThenAsksTheSiteAndOpensWhatItFound() {
    Screen phone = search("tarot");
    String page = phone.text();
    assertTrue(page, page.contains("Rider–Waite Tarot"));
    assertTrue(page.contains("Experts"));
    assertTrue(page.contains("Tarot and relationship advisor"));

    page = phone.tap("Find with AI").text();
    assertTrue(page, page.contains("For “tarot”, you could start with: Mira"));
    page = phone.tap("Expert · Tarot and relationship advisor").text();
    assertTrue(page, page.contains("Mira uses tarot to help you look at the facts"));
  }

  @Test
  public void anArticleFoundOpensInTheLibrary() {
    Screen phone = search("three sentences").tap("Find with AI");
    String page = phone.tap("Read · What happened, what you think, and what you hope to get.")
        .text();
    assertTrue(page, page.contains("They help the time go to what matters most to you."));
  }

  @Test
  public void personalDetailsStayOnTheDeviceAndShortTextCannotBeSent() {
    Screen phone = search("a");
    // One character is under the 2-character minimum, so the hint shows.
    assertTrue(phone.text().contains("Use 2–160 characters to describe a tool, service or topic."));
    phone.tap("Find with AI");
    // No AI answer appears for the too-short query.
    assertFalse(phone.text().contains("For “a”"));

    // A phone number in the query counts as a personal detail.
    String page = phone.type("What would you like to know?", "call me on 138 0013 8000")
        .tap("Find with AI").text();
    assertTrue(page, page.contains(
        "This search contains personal details and was matched locally without sending it to AI."));
  }

  @Test
  public void theKnowledgeBaseAsksTheSiteAndSendsServicesToTheExpertsTab() {
    Screen phone = BookingTest.open().tap("Me").tap("Knowledge library")
        .type("Search articles", "session");
    // The knowledge library has its own AI button, separate from the overlay's.
    String page = phone.tap("✧  Find with AI").text();
    assertTrue(page, page.contains("For “session”, you could start with:"));
    // Inline answers carry no catalog, so a service found opens the experts tab.
    page = phone.tap("Soul dive · yourself in a relationship").text();
    assertTrue(page, page.contains("Meet the experts"));
  }
}
