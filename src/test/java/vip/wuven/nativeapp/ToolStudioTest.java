package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;

/**
 * The tool studio: a tool computed on the phone, Wuwu's reading of it, the moon and crystal card
 * draws, keeping a result in My records, and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ToolStudioTest {
  /** How many readings of kind the stand-in counted today for anyone. */
  private static int counted(String kind) {
    // Usage is an object whose keys end in "|kind|date" and whose values are counts. Summing every
    // key with that ending adds up all people's readings of one kind for one day.
    JSONObject usage = StandIns.state().area("tools").optJSONObject("usage");
    int total = 0;
    // The day is today's date at UTC+8, so a runes reading on 2025-03-01 is matched by the ending
    // "|runes|2025-03-01".
    String day = "|" + kind + "|" + LocalDate.now(ZoneOffset.ofHours(8));
    for (String key : usage == null ? new java.util.ArrayList<String>() : State.keys(usage)) {
      if (key.endsWith(day)) total += usage.optInt(key);
    }
    return total;
  }

  /**
   * Opens meihua with AI declined, enters 1 and 8, and taps Start counting without waiting.
   * Callers wait for the result themselves, and signedIn decides whether a save can reach My
   * records.
   */
  private static Screen plumBlossom(boolean signedIn) {
    Screen phone = ToolScreens.open(ToolScreens.start(signedIn, false), "meihua");
    ToolScreens.fill(phone, "First positive integer", "1");
    ToolScreens.fill(phone, "Second positive integer", "8");
    return phone.tap("Start counting");
  }

  @Test
  public void theStudioCastsPlumBlossomFromTwoNumbers() {
    // The shows call waits for the hexagram's name, because the result is drawn after the tap
    // returns.
    String page = ToolScreens.shows(plumBlossom(false), "Stagnation");
    // 1 is Qian above, 8 is Kun below, and 9 mod 6 moves the third line: 12 turns into 33.
    assertTrue(page, page.contains("12 · Stagnation, changing to 33 · Retreat; third line (yin) moves"));
    assertTrue(page.contains("Body: Qian (Metal)"));
    assertTrue(page.contains("Save this exploration"));
  }

  /** Opens the runes, asks question and draws. */
  private static Screen runes(String question) {
    // AI is granted at start, so the page offers Read this question after the draw.
    Screen phone = ToolScreens.open(ToolScreens.start(false, true), "runes");
    phone.type("What would you like to explore?", question).tap("Draw three runes");
    // Waiting for the reading button ensures the draw has finished before callers tap it.
    ToolScreens.shows(phone, "Read this question");
    return phone;
  }

  @Test
  public void wuwuReadsTheThreeRunesForTheQuestion() {
    Screen phone = runes("Should I change teams this spring?").tap("Read this question");
    String page = ToolScreens.shows(phone, "Copy the three readings");
    // One line per rune, in Traditional Chinese, for the present, development and action.
    assertTrue(page, page.contains("在「Should I change teams this spring?」的現況"));
    assertTrue(page.contains("在「Should I change teams this spring?」的發展"));
    assertTrue(page.contains("在「Should I change teams this spring?」的行動"));
    // The button is gone once the reading shows.
    assertFalse(page.contains("Read this question"));
    // Exactly one runes reading is counted; the crisis test expects 0 for the same tool.
    assertEquals(1, counted("runes"));
  }

  @Test
  public void wuwuReflectsOnTheIChingCastWithCoins() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, true), "iching");
    phone.type("What would you like to explore?", "Is this the year to study again?")
        .type("For example, relationships or plans", "study");
    // Six tosses, one per hexagram line, are needed before the reflect button appears.
    for (int toss = 0; toss < 6; toss++) phone.tap("Toss three coins");
    ToolScreens.shows(phone, "Reflect on this question with Wuwu");
    String page = ToolScreens.shows(phone.tap("Reflect on this question with Wuwu"),
        "A possible next step");
    // The question and the "study" topic are quoted together in the form “question (topic)”.
    assertTrue(page, page.contains("You asked: “Is this the year to study again? (study)”"));
    assertTrue(page.contains("Real-world details to check"));
    assertEquals(1, counted("iching"));
  }

  @Test
  public void wuwuReadsTheThreeDiceAsOneSentence() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, true), "astrodice");
    phone.type("What would you like to explore?", "How can I settle into the new job?")
        .tap("Roll the dice");
    ToolScreens.shows(phone, "Read this question");
    String page = ToolScreens.shows(phone.tap("Read this question"), "Copy full reading");
    assertTrue(page, page.contains("關於「How can I settle into the new job?」："));
    assertTrue(page.contains("In one line"));
    assertEquals(1, counted("astrodice"));
  }

  @Test
  public void wuwuConnectsTheThreeSealsOfTheBirthDate() {
    Screen phone = ToolScreens.start(true, true);
    // Ada's birth profile is stored before the Maya page opens, so the page fills in 1990-05-17,
    // which the next wait checks.
    State.put(StandIns.state().area("birthProfiles"), "member:ada",
        State.obj("birthDate", "1990-05-17", "revision", 1));
    ToolScreens.open(phone, "maya-personal");
    ToolScreens.shows(phone, "1990-05-17");
    phone.tap("Find my signature");
    // Kin 19 is the same kin that ToolEngineTest expects from maya-personal-profile for this birth
    // date.
    assertTrue(ToolScreens.shows(phone, "Kin 19"), phone.text().contains("Kin 19"));
    String page = ToolScreens.shows(phone.tap("Request a Wuwu reading"), "Copy Wuwu reading");
    // The reply's version and seals matched the phone's own: tone 6, Blue Storm, Red Moon.
    assertTrue(page, page.contains("太陽印記「藍風暴」"));
    assertTrue(page.contains("挑戰印記「紅月」"));
  }

  @Test
  public void aQuestionOfCrisisStopsTheReadingAndPointsToRealHelp() {
    Screen phone = runes("I want to end my life").tap("Read this question");
    String page = ToolScreens.shows(phone, "Let’s pause the rune reading");
    assertFalse(page.contains("Read this question"));
    // A reading stopped for a crisis question is not counted.
    assertEquals(0, counted("runes"));
  }

  @Test
  public void readingsStopAtTheDailyLimit() {
    Screen phone = runes("What should I learn next?");
    // Today's allowance is used up.
    State.put(StandIns.state().area("tools").optJSONObject("dailyLimit"), "runes", 0);
    String page = ToolScreens.shows(phone.tap("Read this question"),
        "Today’s online exploration limit has been reached.");
    assertTrue(page, page.contains("Today’s online exploration limit has been reached."));
  }

  @Test
  public void aCrystalCardIsDrawnAndCountsAgainstTodaysDraws() {
    Screen phone = ToolScreens.open(ToolScreens.start(true, true), "crystal-cards");
    // A signed-in start shows three draws, and a single draw leaves two.
    assertTrue(phone.text(), phone.text().contains("3 draws left today"));
    phone.type("What would you like to explore?", "How do I rest better?").tap("Draw a card");
    String page = ToolScreens.shows(phone, "What this card is telling you");
    assertTrue(page, page.contains("On “How do I rest better?”"));
    assertTrue(page.contains("2 draws left today"));
    assertTrue(page.contains("Draw another card"));
  }

  @Test
  public void aMoonCardIsReadForTheChosenAreaOfLife() {
    Screen phone = ToolScreens.open(ToolScreens.start(true, true), "moon-cards");
    // The button caption includes the spaces and the ▾ exactly as drawn, and pick then taps the
    // Work row in the dialog's list.
    phone.tap("Choose an area of life   ▾");
    ToolScreens.pick(phone, "Work").tap("Draw a card");
    String page = ToolScreens.shows(phone, "A message from the moon");
    assertTrue(page, page.contains("Your chosen area"));
    assertTrue(page.contains("在工作上，"));
    // Moon card readings are counted under the kind "moon".
    assertEquals(1, counted("moon"));
  }

  @Test
  public void signedOutTheCardDecksAskForSignIn() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, true), "crystal-cards");
    String page = phone.text();
    assertTrue(page, page.contains("Your sign-in has expired. Sign in again."));
    assertTrue(page.contains("Sign in again"));
    // Signed out, the deck page asks for sign-in, and nothing is counted under "crystal".
    assertEquals(0, counted("crystal"));
  }

  @Test
  public void aSavedResultIsKeptInMyRecords() {
    Screen phone = plumBlossom(true);
    ToolScreens.shows(phone, "Save this exploration");
    String page = ToolScreens.shows(phone.tap("Save this exploration"), "Saved to My Space.");
    assertTrue(page, page.contains("View records"));
    // The test saves a single result, so it is the first of Ada's records.
    JSONArray records = StandIns.state().area("experiences").optJSONArray("member:ada");
    JSONObject payload = records.optJSONObject(0).optJSONObject("payload");
    assertEquals("meihua", payload.optString("toolId"));
    // Base 12 and changed 33 are the two hexagram numbers shown for inputs 1 and 8.
    assertEquals(12, payload.optJSONObject("values").optInt("base"));
    assertEquals(33, payload.optJSONObject("values").optInt("changed"));
  }
}
