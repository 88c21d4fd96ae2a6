package vip.wuven.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vip.wuven.standin.ChatPeer;

/**
 * The start: the home screen shows the stand-in's seed data, a dock tab opens its screen, a
 * detail page opens over a tab and back returns to it, a tap on a disabled control clicks nothing,
 * a tap presses what is in front, a step's screen shows its animations ended, and the window has
 * focus, so an open room shows the other side's messages as it polls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void homeShowsSeedContentAndTheExpertsTabOpens() {
    Screen phone = Screen.start();
    String home = phone.text();
    JSONArray methods = StandIns.state().area("home").optJSONObject("tiles").optJSONArray("methods");
    boolean seeded = false;
    for (int i = 0; i < methods.length(); i++) {
      for (String locale : new String[] {"zh", "tw", "en"}) {
        seeded |= home.contains(methods.optJSONObject(i).optString(locale, "\u0000"));
      }
    }
    assertTrue(home, seeded);
    JSONObject notice = StandIns.state().area("presentation").optJSONObject("announcements")
        .optJSONArray("items").optJSONObject(0);
    String title = notice.optJSONObject("title").optString("zh-CN");
    for (String locale : new String[] {"zh-TW", "en"}) {
      if (home.contains(notice.optJSONObject("title").optString(locale))) {
        title = notice.optJSONObject("title").optString(locale);
      }
    }
    assertTrue(home, home.contains(title));

    // The notices dialog stands in front of the dock until it is closed.
    String experts = phone.back().tap("Experts").text();
    assertTrue(experts, experts.contains("Mira") && experts.contains("Sol"));
    assertTrue(experts, !experts.contains(title));
  }

  @Test
  public void aDetailPageOpensOverItsTabAndBackReturns() {
    Screen phone = SignIn.ready(Screen.start());
    String experts = SignIn.tap(phone, "Experts").text();
    assertTrue(experts, experts.contains("Meet the experts") && !experts.contains("[‹]"));

    String profile = SignIn.tap(phone, "Tarot and relationship advisor").text();
    assertTrue(profile, profile.contains("[‹]") && profile.contains("Mira"));

    String back = phone.back().text();
    assertTrue(back, back.contains("Meet the experts") && !back.contains("[‹]"));
  }

  @Test
  public void aDisabledControlIsNotClicked() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Sign in");
    // The sheet's Sign in stays disabled until the password is typed too.
    String sheet = phone.type("Account or email", SignIn.ADA).text();
    try {
      phone.tap("Sign in");
      fail("a disabled Sign in was tapped");
    } catch (IllegalArgumentException disabled) {
      assertTrue(disabled.getMessage(), disabled.getMessage().contains("disabled"));
    }
    assertEquals(sheet, phone.text());

    String code = phone.type("Password", SignIn.ADA_PASSWORD).tap("Sign in").text();
    assertTrue(code, code.contains("Verification code"));
  }

  /** A start with its welcome sheets closed and the navigation drawer open. */
  private static Screen drawerOpen() {
    return SignIn.ready(Screen.start()).tap("All navigation");
  }

  @Test
  public void aTapWithTheDrawerOpenPressesTheDrawersRow() {
    // The header's Conversations icon lies under the drawer; the drawer's own row is in front.
    String page = drawerOpen().tap("Conversations").text();
    assertTrue(page, page.contains("Text, voice and video. Continue here."));
    assertFalse(page, page.contains("Close navigation"));
  }

  @Test
  public void aStepsScreenIsPrintedAfterItsAnimations() {
    String closed = drawerOpen().tap("Close navigation").text();
    assertFalse(closed, closed.contains("Close navigation"));
  }

  @Test
  public void anOpenRoomShowsTheOtherSidesMessageWithoutRefresh() {
    Screen phone = SignIn.ready(Screen.start());
    StandIns.signIn(SignIn.ADA_ID);
    SignIn.tap(phone, "Conversations");
    SignIn.tap(phone, "Wuwu · Support");
    new ChatPeer("member:wen").post("/api/chat/chat-ada-support/messages",
        ChatPeer.json("body", "Your Friday slot is held.", "requestKey", "desk-start-1"));
    // The room polls every 3 s while its window has focus.
    String room = phone.waitFor(3500).text();
    assertTrue(room, room.contains("Your Friday slot is held."));
  }

  @Test
  public void todaysSuggestionOpensItsReading() {
    Screen phone = SignIn.ready(Screen.start());
    String home = phone.text();
    JSONArray guide = StandIns.state().area("home").optJSONArray("guide");
    String name = null;
    for (int i = 0; i < guide.length(); i++) {
      String en = guide.optJSONObject(i).optJSONObject("projectName").optString("en");
      if (home.contains("[" + en + " ↗]")) name = en;
    }
    assertTrue(home, name != null);
    String reading = phone.tap(name + " ↗").text();
    assertTrue(reading, reading.contains("What this reading needs"));
  }

  @Test
  public void homeAlmanacGivesTheToolStudiosLunarDayWithoutTheYear() {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("wuven.native.appearance", Context.MODE_PRIVATE)
        .edit().putString("language", "zh-CN").commit();
    Screen phone = SignIn.ready(Screen.start());
    String studio = SignIn.tap(phone, "今日黄历").text();
    Matcher lunar = Pattern.compile("农历\\S+?年(\\S+)").matcher(studio);
    assertTrue(studio, lunar.find());
    // The line is the month and day (冬月初八 · 甲子日): headerLine puts the year in front.
    phone.back();
    String home = SignIn.tap(phone, "详情  ⌄").text();
    assertTrue(home, Pattern.compile("(?m)^(· )?" + Pattern.quote(lunar.group(1)) + " · ")
        .matcher(home).find());
  }
}
