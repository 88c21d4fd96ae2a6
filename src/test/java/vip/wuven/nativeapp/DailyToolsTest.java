package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;

/** The Daily Message page: today's tarot card with Wuwu's reading, and the daily ask. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class DailyToolsTest {
  /** The member's draws kept by the stand-in, by day. */
  private static JSONObject draws() {
    JSONObject all = StandIns.state().area("tools").optJSONObject("tarotDraws");
    // When no draw has been made there is no tarotDraws map, and an empty object is returned
    // instead. The member's own entry can still come back null.
    return all == null ? new JSONObject() : all.optJSONObject("member:ada");
  }

  @Test
  public void todaysCardIsTurnedReadAndKeptForTheDay() throws Exception {
    Screen phone = ToolScreens.open(ToolScreens.start(true, true), "today");
    phone.tap("Turn card 3");
    String page = ToolScreens.shows(phone, "A question to consider");
    assertTrue(page, page.contains("Try today"));
    assertTrue(page.contains("Take care with"));
    // Takes the first day key; the map holds a single day here, as the last assertion checks.
    JSONObject draw = draws().optJSONObject(draws().keys().next());
    // The expected name comes from running daily-tarot with the stored card id and the English
    // locale, so the check holds whichever card was drawn.
    String name = new NativeToolEngine(phone.activity).run("daily-tarot",
        new JSONObject().put("cardId", draw.optString("cardId")).put("locale", "en"))
        .optString("name");
    assertTrue(page, page.contains(name));
    assertTrue(page.contains("Put your attention on"));

    // Opened again, the page shows the same card instead of seven face-down ones.
    page = ToolScreens.open(phone, "today").text();
    assertTrue(page, page.contains(name));
    assertFalse(page.contains("Turn card 3"));
    // Reopening the page must not store a second draw for the day.
    assertEquals(1, draws().length());
  }

  @Test
  public void theDailyAskReadsTheChosenPartOfToday() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, false), "today");
    // The chosen topic shapes the advice, which speaks of work.
    phone.tap("Work").tap("See a rough reading  →");
    String page = ToolScreens.shows(phone, "To look closer, talk it through with an expert");
    assertTrue(page, page.contains("At work, finish the smallest step first"));
    assertTrue(page.contains("Look at another part"));
  }

  @Test
  public void aNoteNamingWorkBringsExpertsForIt() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, false), "today");
    phone.tap("Myself")
        .type("For example: things feel tense with family lately (optional)", "My boss wants an answer")
        .tap("See a rough reading  →");
    String page = ToolScreens.shows(phone, "View and book");
    assertTrue(page, page.contains("Career choice · one decision, two costs"));
  }
}
