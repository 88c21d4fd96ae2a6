/*
 * Checks the library and Explore pages by starting from BookingTest.open, tapping labels and
 * comparing the screen text after each filter, search or selection. The text is read again after
 * each tap, so an assertFalse shows a filter removed an entry that the earlier read showed was
 * loaded. knowledge() is the shared start for the knowledge base and atlas tests.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;

/** The library pages: knowledge base and symbol atlas, method library, tools catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class LibraryTest {
  private static Screen knowledge() {
    // Each tap returns the Screen, so the path from Me to the library is chained.
    return BookingTest.open().tap("Me").tap("Knowledge library");
  }

  @Test
  public void theKnowledgeBaseMergesBundledAndRemoteArticlesAndFiltersThem() {
    Screen phone = knowledge();
    String page = phone.text();
    // One bundled article from each tradition anchors the filter checks that follow.
    assertTrue(page, page.contains("The Five Elements: a map of change"));
    assertTrue(page.contains("How a tarot deck is built"));
    // From /api/catalog, after the bundled copy.
    assertTrue(page.contains("Before you book, write three sentences"));

    // The tradition chip keeps the tarot article and drops the Five Elements one.
    page = phone.tap("Western symbols").text();
    assertTrue(page.contains("How a tarot deck is built"));
    assertFalse(page.contains("The Five Elements: a map of change"));

    // Back on All, the word substances is not in the Five Elements title yet finds that article,
    // so the search looks past titles.
    page = phone.tap("All").type("Search articles", "substances").text();
    assertTrue(page.contains("The Five Elements: a map of change"));
    assertFalse(page.contains("How a tarot deck is built"));
  }

  @Test
  public void theSymbolAtlasFiltersAndLeadsToItsPairedGuide() {
    // The chip label carries the count 3, which the page repeats as 3 symbols.
    Screen phone = knowledge().tap("Symbol Atlas 3");
    String page = phone.text();
    assertTrue(page, page.contains("3 symbols"));
    assertTrue(page.contains("Aries"));

    // Eastern Culture leaves 2 of the 3 symbols, Aries being the one removed.
    page = phone.tap("Eastern Culture").text();
    assertTrue(page.contains("2 symbols"));
    assertFalse(page.contains("Aries"));

    page = phone.tap("Wood").text();
    assertTrue(page.contains("About this symbol"));
    assertTrue(page.contains("What has been slowly growing lately?"));
    // From the symbol's page, its paired article opens with its own section heading and closing
    // caution.
    page = phone.tap("The Five Elements: a map of change").text();
    assertTrue(page.contains("Feeding and checking"));
    assertTrue(page.contains("The Five Elements are a cultural lens, not a diagnosis or a prediction."));
  }

  @Test
  public void aNoteOpensWithReadingFromTheCatalog() {
    // The note shows its summary, a Read more link and a reading from the catalog.
    String page = knowledge().tap("A boundary is not a wall").text();
    assertTrue(page, page.contains("It does not need to be loud, only clear and consistent."));
    assertTrue(page.contains("Read more"));
    assertTrue(page.contains("After a session, note one small step"));
  }

  @Test
  public void theMethodLibraryShowsEachBookAndLeavesPurchaseQuestionsOut() {
    Screen phone = BookingTest.open().tap("Explore").tap("Method Library");
    String page = phone.text();
    assertTrue(page, page.contains("We are close. But what does that mean?"));
    // Choosing book B replaces the first book's question with its own.
    page = phone.tap("B — At an Impasse").text();
    assertTrue(page.contains("Why do we return to the same problem?"));
    assertFalse(page.contains("We are close. But what does that mean?"));

    // The Questions section is expanded; it must hold the reading question but no purchase
    // question.
    page = phone.tap("▸  Questions").text();
    assertTrue(page.contains("Do I read them in order?"));
    assertFalse(page.contains("How do I buy the full method?"));
  }

  @Test
  public void aReadingFromTheCatalogIsFilledInFromTheBundledCopy() {
    Screen phone = BookingTest.open().tap("Explore").tap("In-depth readings");
    assertTrue(phone.text().contains("Choose your reading companion"));
    String page = phone.tap("Three cards · a relationship now and next").text();
    // The catalogue sends no editorial; the bundled public copy supplies it.
    assertTrue(page, page.contains("A way to ask"));
    assertTrue(page.contains("What do I really care about in this relationship?"));
  }

  @Test
  public void theToolsCatalogSearchesWithinATraditionAndResets() {
    // Searching runes in the catalog keeps the rune tool and drops the numerology one.
    Screen phone = BookingTest.open().tap("Explore").type("Find a way to explore", "runes");
    String page = phone.text();
    assertTrue(page, page.contains("Three runes · Present, development and action"));
    assertFalse(page.contains("Explore your life path, birthday number and personal year"));

    // Eastern with the same search finds nothing and shows the empty state; View all tools brings
    // both tools back.
    page = phone.tap("Eastern").text();
    assertTrue(page.contains("We couldn't find this tool"));
    page = phone.tap("View all tools").text();
    assertTrue(page.contains("Three runes · Present, development and action"));
    assertTrue(page.contains("Explore your life path, birthday number and personal year"));
  }
}
