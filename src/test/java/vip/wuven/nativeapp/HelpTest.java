/*
 * Walks the help, legal and web-link paths of the activity under Robolectric and checks the text
 * each screen shows. Most tests reach a screen by tapping labels from Me. The tour tests start the
 * activity twice to check that the seen flag read through NativeGuideTour survives a restart. The
 * link test feeds an ACTION_VIEW intent through the controller, then searches the window's views
 * for a WebView with web().
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;

/** The help manual, the legal pages read from the site's HTML and the web screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class HelpTest {
  /**
   * Depth-first search of the view tree: returns the first WebView met in child order, or null
   * when there is none, which the link test turns into a failed assertNotNull.
   */
  private static WebView web(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = web(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void theHelpManualListsItsSectionsInTheAppLanguage() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Help & guides");
    String page = phone.text();
    assertTrue(page, page.contains("Using Wuven"));
    assertTrue(page.contains("Replay the quick tour"));
    assertTrue(page.contains("CONTENTS"));
  }

  @Test
  public void theQuickTourStartsOnceOnAFirstStart() {
    String tour = "Choose one place to start";
    Screen phone = Screen.start();
    // The notices and the AI consent come first; the tour follows once home is free.
    for (int i = 0; i < 12 && !phone.text().contains(tour); i++) {
      // Each pass closes one extra window when more than one is open, then waits; twelve passes of
      // 700 ms bound the wait, so a tour that never comes fails the assertion below instead of
      // looping.
      if (phone.windows().size() > 1) phone.back();
      phone.waitFor(700);
    }
    assertTrue(phone.text(), phone.text().contains(tour));
    // Backing out of the tour is enough for NativeGuideTour.seen to report true.
    phone.back();
    assertTrue(NativeGuideTour.seen(phone.activity));

    // Started again on the same phone, it does not come back.
    Screen again = Screen.start();
    // Eight passes of 700 ms give the second start time to clear its windows, and the tour text
    // must be absent on every pass, not only the last.
    for (int i = 0; i < 8; i++) {
      assertFalse(again.text(), again.text().contains(tour));
      if (again.windows().size() > 1) again.back();
      again.waitFor(700);
    }
  }

  @Test
  public void thePermissionsSheetComesBeforeTheTour() {
    // The consent answered a second after the notices close: the tour still waits its 1.5 s.
    Screen phone = Screen.start().back().waitFor(1000);
    // Three seconds after agreeing is past the tour's delay, yet the permissions sheet must be the
    // one showing and the tour must not.
    phone.tap("Agree and use AI").waitFor(3000);
    assertTrue(phone.text(), phone.text().contains("Permissions"));
    assertFalse(phone.text().contains("Quick tour"));
  }

  @Test
  public void thePrivacyNoticeIsReadFromTheSitesPage() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "About Wuven");
    SignIn.tap(phone, "Privacy notice");
    String page = phone.text();
    // The page text must carry its heading line, two section titles and the contact line, all of
    // which come from the site's page.
    assertTrue(page, page.contains("Last updated 1 December 2026"));
    assertTrue(page.contains("Who runs Wuven"));
    assertTrue(page.contains("What we collect"));
    assertTrue(page.contains("privacy@app.example"));
  }

  @Test
  public void aSiteLinkWithoutItsOwnScreenOpensInTheWebScreen() {
    Screen phone = SignIn.ready(Screen.start());
    // newIntent delivers the link to the running activity as a VIEW intent from the system would;
    // a path with no screen of its own ends in a WebView.
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://app.example/stories/winter-letter")));
    phone.settle();
    WebView view = web(phone.activity.getWindow().getDecorView());
    assertNotNull(view);
    // getLastLoadedUrl records the URL given to the WebView's latest load.
    assertEquals("https://app.example/stories/winter-letter",
        shadowOf(view).getLastLoadedUrl());
  }
}
