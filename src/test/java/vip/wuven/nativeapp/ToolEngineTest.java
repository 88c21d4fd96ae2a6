package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the tool engine (tool-engine.js as NativeToolEngine runs it from the app's
 * assets): every tool the phone computes answers in the shape its screen reads, spreads deal as
 * many cards as the studio's choices say, seeds reproduce draws, and bad input is refused with a
 * message for the person.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolEngineTest {
  private final NativeToolEngine engine = new NativeToolEngine(RuntimeEnvironment.getApplication());

  private JSONObject run(String tool, String input) throws JSONException {
    return engine.run(tool, new JSONObject(input));
  }

  private static final String COINS =
      "[[3,3,2],[2,2,2],[3,3,3],[2,3,2],[3,2,2],[2,2,3]]";

  @Test
  public void everyToolThePhoneComputesAnswersInTheShapeItsScreenReads() throws JSONException {
    // The generic result: a heading, and values to save.
    String[][] studio = {
        {"iching", "{\"method\":\"coins\",\"coinFaces\":" + COINS + "}"},
        {"bazi", "{\"birthDate\":\"1990-05-17\",\"birthTime\":\"08:30\"}"},
        {"meihua", "{\"first\":\"3\",\"second\":\"5\"}"},
        {"xiaoliuren", "{\"date\":\"2025-03-01\",\"time\":\"10:20\",\"hourBranch\":\"5\"}"},
        {"almanac", "{\"date\":\"2025-01-01\",\"zodiac\":\"龙\"}"},
        {"tarot-classic", "{\"spread\":\"cross\"}"},
        {"astrodice", "{\"question\":\"work\"}"},
        {"numerology", "{\"birthDate\":\"1990-05-17\",\"year\":\"2025\"}"},
        {"name-number", "{\"birthDate\":\"1990-05-17\",\"name\":\"Ada Lovelace\"}"},
        {"runes", "{}"},
        {"maya-personal", "{\"birthDate\":\"1990-05-17\"}"},
        {"maya-cards", "{\"count\":\"3\"}"},
        {"lenormand", "{\"spread\":\"three\",\"seed\":\"11\"}"},
        {"sibilla", "{\"spread\":\"five\",\"seed\":\"11\"}"},
        {"flower-oracle", "{\"seed\":\"11\"}"}};
    for (String[] tool : studio) {
      JSONObject result = run(tool[0], tool[1]);
      assertTrue(tool[0], !result.optString("summary", result.optString("title")).isEmpty());
      assertNotNull(tool[0], result.optJSONObject("values"));
    }
    // The I Ching diagrams and the palm's three steps.
    JSONObject hexagram = run("iching", "{\"method\":\"coins\",\"coinFaces\":" + COINS + "}")
        .getJSONObject("hexagram");
    assertEquals(6, hexagram.getJSONArray("lines").length());
    assertEquals("[8,6,9,7,7,7]", run("iching", "{\"method\":\"coins\",\"coinFaces\":" + COINS
        + "}").getJSONObject("values").getString("lineValues"));
    assertEquals(3, run("xiaoliuren", "{\"date\":\"2025-03-01\",\"time\":\"10:20\"}")
        .getJSONObject("xiaoliuren").getJSONArray("steps").length());
    // The almanac for a known day: 1 January 2025 is a Geng-Wu day.
    assertTrue(run("almanac", "{\"date\":\"2025-01-01\",\"locale\":\"en\"}")
        .getJSONObject("almanac").getString("ganzhi").contains("Geng-Wu day"));
    // The birth form's calendar: chart, lunar months and the way back to the solar date.
    assertEquals(4, run("birth-calendar", "{\"date\":\"1990-05-17\",\"time\":\"08:30\"}")
        .getJSONObject("chart").getJSONArray("pillars").length());
    assertTrue(run("birth-calendar", "{\"action\":\"months\",\"year\":1990}")
        .getJSONArray("months").length() >= 12);
    assertEquals("1990-05-17", run("birth-calendar",
        "{\"action\":\"solar\",\"year\":1990,\"month\":4,\"day\":23}").getString("date"));
    // The daily card, the tarot reflection, the Maya profile and the quizzes.
    assertEquals("major-00", run("daily-tarot", "{\"cardId\":\"major-00\"}").getString("id"));
    assertEquals(3, run("experience-tarot", "{\"layout\":\"three\"}").getJSONArray("cards").length());
    assertEquals(19, run("maya-personal-profile", "{\"birthDate\":\"1990-05-17\"}").getInt("kin"));
    assertTrue(run("quiz", "{}").getJSONArray("definitions").length() > 0);
  }

  @Test
  public void everySpreadDealsAsManyCardsAsTheStudioOffers() throws JSONException {
    Object[][] decks = {{"tarot-classic", NativeToolStudioData.TAROT},
        {"lenormand", NativeToolStudioData.LENORMAND}, {"sibilla", NativeToolStudioData.SIBILLA}};
    for (Object[] deck : decks) {
      for (NativeToolStudioData.Option option : (NativeToolStudioData.Option[]) deck[1]) {
        JSONArray cards = run((String) deck[0], "{\"spread\":\"" + option.key + "\",\"seed\":\"5\"}")
            .getJSONArray("cards");
        assertEquals(deck[0] + " " + option.key, option.count, cards.length());
      }
    }
  }

  @Test
  public void theSameSeedDrawsTheSameCardsAndAnotherSeedOthers() throws JSONException {
    String first = run("runes", "{\"seed\":\"4242\"}").getJSONArray("cards").toString();
    assertEquals(first, run("runes", "{\"seed\":\"4242\"}").getJSONArray("cards").toString());
    assertNotEquals(first, run("runes", "{\"seed\":\"4243\"}").getJSONArray("cards").toString());
    // Hand-picked Lenormand positions choose the cards under them.
    JSONArray picked = run("lenormand", "{\"spread\":\"two\",\"seed\":\"9\",\"positions\":[0,1]}")
        .getJSONArray("cards");
    JSONArray other = run("lenormand", "{\"spread\":\"two\",\"seed\":\"9\",\"positions\":[2,3]}")
        .getJSONArray("cards");
    assertNotEquals(picked.toString(), other.toString());
    // The daily card follows the seed, the day and the pick.
    String card = run("daily-tarot", "{\"seed\":\"ab\",\"date\":\"2025-01-01\",\"pick\":2}").getString("id");
    assertEquals(card, run("daily-tarot", "{\"seed\":\"ab\",\"date\":\"2025-01-01\",\"pick\":2}")
        .getString("id"));
  }

  @Test
  public void badInputIsRefusedWithAMessageForThePerson() throws JSONException {
    refused("meihua", "{\"first\":\"0\",\"second\":\"5\"}", "请填写两个 1 至 999999 的正整数。");
    refused("numerology", "{\"birthDate\":\"2023-02-30\"}", "日期不存在，请重新选择。");
    refused("maya-personal", "{\"birthDate\":\"2024-02-29\"}", "2 月 29 日出生需要选择午前或午后。");
    refused("runes", "{\"seed\":\"4294967296\"}", "抽取编号不正确。");
    refused("no-such-tool", "{}", "这个工具暂不可用。");
    refused("Bad Id", "{}", "这个工具暂不可用。");
    // The engine's own limits come before the script.
    JSONObject crowded = new JSONObject();
    for (int i = 0; i < 33; i++) crowded.put("k" + i, i);
    try {
      engine.run("runes", crowded);
      fail("33 fields were accepted");
    } catch (IllegalArgumentException expected) {
      assertEquals("填写的项目太多。", expected.getMessage());
    }
    // English callers get English messages.
    refused("meihua", "{\"first\":\"x\",\"second\":\"5\",\"locale\":\"en\"}",
        "Enter two integers from 1 to 999,999.");
  }

  private void refused(String tool, String input, String message) throws JSONException {
    try {
      run(tool, input);
      fail(tool + " accepted " + input);
    } catch (IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }
}
