package vip.wuven.android;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the home screen shows the stand-in's seed data, a dock tab opens its screen, and a
 * detail page opens over a tab and back returns to it.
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
}
