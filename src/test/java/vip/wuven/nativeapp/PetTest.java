package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;

/** The pet on the home screen: its weather greeting, and its chat opened by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PetTest {
  @Test
  public void thePetGreetsWithTheWeatherAndAnswersInItsChat() {
    Screen phone = Screen.start().back();
    assertNotNull(NativePlatformPet.shown());
    // The pet fetched /api/weather/care as it arrived and says the day's line in its bubble.
    phone.waitFor(6000);
    NativeWeatherCare.Care care = NativeWeatherCare.care();
    assertNotNull("no weather care from the stand-in", care);
    assertTrue(phone.text(), phone.text().contains(care.line));
    consent(phone);

    // A tap on the pet opens its chat, with the weather card at the top.
    phone.tap(NativePetCopy.chatTitle(phone.activity));
    consent(phone);
    String chat = phone.text();
    assertTrue(chat, chat.contains(NativeWeatherCare.numbers(phone.activity, care)));
    assertTrue(chat, chat.contains("Mornings and evenings are cooler; bring a layer."));

    phone.type(NativePetCopy.placeholder(phone.activity), "Could you help me plan my evening?");
    phone.tap("↑");
    assertTrue(phone.text(), phone.text().contains("You said “Could you help me plan my evening"));
    assertEquals(1, StandIns.state().area("ai").optJSONObject("usage").length());
  }

  @Test
  public void thePetIsHiddenWhileItsBubbleShows() {
    Screen phone = Screen.start().back();
    phone.waitFor(6000);
    consent(phone);
    String line = NativeWeatherCare.care().line;
    phone.tap("Me").tap("Settings").tap(NativePetCopy.title(phone.activity));
    assertTrue(phone.text(), phone.text().contains(line));
    phone.tap("Hide Wuwu");
    assertNull(NativePlatformPet.shown());
    assertFalse(phone.text(), phone.text().contains(line));
  }

  /**
   * Agrees to the AI notice when it shows (the chat asks before it sends), then closes the
   * permissions sheet the welcome shows 700 ms after a first start's answer.
   */
  private static void consent(Screen phone) {
    if (!phone.text().contains("Agree and use AI")) return;
    if (phone.tap("Agree and use AI").waitFor(800).text().contains("Permissions")) phone.back();
  }
}
