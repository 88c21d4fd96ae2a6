/*
 * Checks the launcher shortcuts the app publishes once signed in and opens the app through the one
 * with id "focus". The published shortcuts are read from ShortcutManager and ordered by rank, and
 * their short labels must be the leading part of a fixed list of five. The focus shortcut's intent
 * is then delivered to the running activity, and the page must show the toolkit with its timer.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;

/** The launcher shortcuts the app publishes, and opening the app through one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ShortcutsTest {
  /**
   * The Robolectric application; its ShortcutManager returns whatever dynamic shortcuts the app
   * set during sign-in.
   */
  private static final Context APP = RuntimeEnvironment.getApplication();

  @Test
  public void aPublishedShortcutOpensItsPageInTheApp() {
    Screen phone = SignIn.ready(Screen.start());
    List<ShortcutInfo> published = new ArrayList<>(
        APP.getSystemService(ShortcutManager.class).getDynamicShortcuts());
    // Rank fixes the order in which the labels are compared with the expected list.
    published.sort((a, b) -> a.getRank() - b.getRank());
    List<String> labels = new ArrayList<>();
    Intent focus = null;
    for (ShortcutInfo shortcut : published) {
      labels.add(String.valueOf(shortcut.getShortLabel()));
      if ("focus".equals(shortcut.getId())) focus = shortcut.getIntent();
    }
    // The expected list is cut to the number published, so fewer shortcuts pass as long as they
    // are the leading ones in order; three published must read Draw today’s card, Ask Wuwu and My
    // consultations.
    assertEquals(List.of("Draw today’s card", "Ask Wuwu", "My consultations", "Start focus",
        "My space").subList(0, published.size()), labels);
    // The launcher hands the shortcut's intent to the running activity (single top).
    phone.controller.newIntent(focus);
    // Settling lets the activity handle the new intent before the page text is read.
    phone.settle();
    assertTrue(phone.text(), phone.text().contains("My toolkit")
        && phone.text().contains("Start timer"));
  }
}
