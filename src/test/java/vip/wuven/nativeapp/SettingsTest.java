/*
 * Walks the settings page and checks that each choice is stored in the app's preferences and shown
 * on the page. settings() readies the app and opens Settings from Me; the first test then changes
 * theme, haptics, city, companion and language in turn, going back to the settings page between
 * them. The second test signs out and checks that the local session is cleared, that the server no
 * longer knows the old token and that the signed-out Me tab is shown.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** The settings page: theme, sounds and haptics, city, companion, about, language, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class SettingsTest {
  /**
   * Robolectric makes a new application per test, and each test gets a new instance of this class,
   * so the field always holds the current one.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  private static Screen settings() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    return SignIn.tap(phone, "Settings");
  }

  @Test
  public void eachSettingIsKeptAndShownOnTheSettingsPage() {
    Screen phone = settings();
    SignIn.tap(phone, "Theme");
    SignIn.tap(phone, "The Obsidian Study");
    // The stored theme name is not the title shown on the page.
    assertEquals("pri", NativeTheme.current(app).name);
    phone.back();
    assertTrue(phone.text().contains("The Obsidian Study"));

    SignIn.tap(phone, "Sounds & haptics");
    SignIn.tap(phone, "Haptics");
    // Turning haptics off from its default on leaves sounds only, which the summary below
    // reflects.
    assertFalse(NativeSettingsKit.hapticsOn(app));
    phone.back();
    assertTrue(phone.text().contains("Sounds only"));

    SignIn.tap(phone, "My city");
    // The short wait lets the city search list London before it is tapped.
    phone.type("Search for a city", "lond").waitFor(400);
    SignIn.tap(phone, "London");
    assertEquals("gb-london", NativeCityLocation.city(app));
    assertTrue(phone.text().contains("London"));

    SignIn.tap(phone, "Companion");
    SignIn.tap(phone, "Duoduo");
    assertEquals("heidi", NativeTheme.petChoice(app));
    phone.back();

    SignIn.tap(phone, "About Wuven");
    assertTrue(phone.text().contains("1.2.0"));
    phone.back();

    SignIn.tap(phone, "Language");
    SignIn.tap(phone, "简体中文");
    // The language is kept in the same preference store as the theme.
    assertEquals("zh-CN", app.getSharedPreferences(NativeTheme.STORE, Context.MODE_PRIVATE)
        .getString("language", null));
    // The page is redrawn in the chosen language.
    assertTrue(phone.text().contains("语言"));
  }

  @Test
  public void signingOutEndsTheSessionAtTheServer() {
    Screen phone = SignIn.ada(Screen.start());
    // The session token is taken before signing out so the server's copy can be checked
    // afterwards.
    String token = NativeSession.get(app).snapshot().member;
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign out");
    SignIn.press(phone, "Sign out");
    assertEquals("", NativeSession.get(app).snapshot().member);
    // Null means the server ended that session, not just the phone.
    assertNull(StandIns.state().memberForToken(token));
    // The account's pages close: the signed-out Me tab shows.
    String me = phone.text();
    assertTrue(me, me.contains("Welcome to Wuven") && !me.contains("Signing out"));
  }
}
