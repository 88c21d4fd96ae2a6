package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** The Wuwu letter, the Wuwu chat and the companion chat, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AiChatTest {
  /**
   * Hint text of the question box, which type() uses to find the field.
   */
  private static final String HINT = "Tell us what happened";

  private static Screen open(boolean consent) {
    Screen screen = SignIn.ready(Screen.start());
    StandIns.signIn("member:ada");
    if (consent) NativeWelcome.chooseAi((NativeActivity) screen.activity(), true);
    return screen;
  }

  private static NativeActivity app(Screen screen) {
    return (NativeActivity) screen.activity();
  }

  @Test
  public void letterIsWrittenFromTheQuestionThenSavedAndReported() throws Exception {
    Screen screen = open(true);
    app(screen).openWuwu(null);
    screen.settle()
        .type(HINT, "My boss keeps adding weekend work and I feel tired all the time. What now?")
        .tap("Ask Wuwu");
    String letter = screen.text();
    assertTrue(letter, letter.contains("Work · a first view"));
    assertTrue(letter, letter.contains("“My boss keeps adding weekend work and I feel tired all the time”"));
    assertTrue(letter, letter.contains("tired"));

    screen.tap("Save this letter");
    assertTrue(screen.text().contains("Saved to My Threads"));
    JSONObject record = StandIns.state().area("experiences").getJSONArray("member:ada")
        .getJSONObject(0);
    assertEquals("wuwu_ai", record.getJSONObject("payload").getString("source"));

    screen.tap("Report this reply");
    assertTrue(screen.text().contains("Report received"));
    JSONArray reports = StandIns.state().list("ai.reports");
    assertEquals(1, reports.length());
    // The saved letter's summary must begin with the first 40 characters of the reported reply,
    // which shows that the report and the saved letter refer to the same answer.
    assertTrue(record.getString("summary").startsWith(
        reports.getJSONObject(0).getString("reply").substring(0, 40)));
  }

  @Test
  public void shortQuestionsStayOnTheDeviceAndLettersStopAtTheDailyAllowance() throws Exception {
    Screen screen = open(true);
    app(screen).openWuwu(null);
    screen.settle().type(HINT, "Why me?").tap("Ask Wuwu");
    assertTrue(screen.text().contains("Write a question of 8–1,500 characters"));
    assertEquals(0, StandIns.state().area("ai").getJSONObject("usage").length());

    // A daily allowance of 0 makes the next question, which is long enough, hit the limit instead.
    StandIns.state().area("ai").put("dailyAnswers", 0);
    screen.type(HINT, "Should I move to another city for a new start?").tap("Ask Wuwu");
    assertTrue(screen.text().contains("Today’s online readings have been used up"));
  }

  @Test
  public void chatAsksForConsentFirstThenRepliesToTheMessage() {
    Screen screen = open(false);
    app(screen).openAi("I keep arguing with my partner about small things");
    // Without earlier consent, Send opens the consent prompt first. Agreeing then sends the
    // message that was already waiting, so a reply appears without a second tap.
    screen.settle().tap("Send");
    assertTrue(screen.text().contains("Before you use AI"));
    screen.tap("Agree and use AI");
    assertTrue(NativeAiChatConsent.granted(screen.activity()));
    String chat = screen.text();
    assertTrue(chat, chat.contains("Wuwu replied"));
    assertTrue(chat, chat.contains("“I keep arguing with my partner about small things”"));
    // The catalog's relationship expert comes along with the reply.
    assertTrue(chat, chat.contains("Talk it over with an expert"));
    assertTrue(chat, chat.contains("Mira"));
  }

  @Test
  public void companionAnswersInItsOwnWayAndTakesReports() throws Exception {
    Screen screen = open(true);
    app(screen).companion("moxi", "I can't decide whether to take the new offer or stay.");
    // The companion screen has its own consent checkbox, which must be ticked before Send.
    screen.settle()
        .tap("I agree to share the content I send with the AI service.")
        .tap("↑  Send");
    String chat = screen.text();
    assertTrue(chat, chat.contains("Moxi · AI reply"));
    assertTrue(chat, chat.contains("“I can't decide whether to take the new offer or stay”"));
    // Moxi sorts what is known from what is not.
    assertTrue(chat, chat.contains("What each option looks like a year from now"));

    screen.tap("Report AI response").tap("Submit report");
    assertTrue(screen.text().contains("Report received"));
    assertEquals(1, StandIns.state().list("ai.reports").length());
  }
}
