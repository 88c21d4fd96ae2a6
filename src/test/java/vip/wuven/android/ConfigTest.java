/*
 * Checks, under Robolectric with the application as context, how Config.link resolves addresses
 * against the release home and how Config.sameOrigin compares origins.
 */
package vip.wuven.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config.link and the origin rules that every in-app address passes through. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void linkResolvesPathsAndOnlyTrustsTheReleaseOrigin() {
    assertEquals("https://app.example/shop", Config.link(context, "/shop", null));
    assertEquals("https://app.example/?tab=2", Config.link(context, "?tab=2", null));
    // A link already on the release origin is kept, and its fallback "/b" is ignored.
    assertEquals("https://app.example/a", Config.link(context, "https://app.example/a", "/b"));
    // A scheme-relative link to another host gives way to the fallback path, just as a full one
    // does.
    assertEquals("https://app.example/b", Config.link(context, "//other.example/a", "/b"));
    assertEquals("https://app.example/b", Config.link(context, "https://other.example/a", "/b"));
    // Plain http on the same host counts as another origin; with no fallback, the result is the
    // home root.
    assertEquals("https://app.example/", Config.link(context, "http://app.example/a", null));
  }

  @Test
  public void sameOriginComparesSchemeHostPortAndRejectsUserInfo() {
    Uri home = Uri.parse(Config.RELEASE_HOME);
    // Scheme and host match regardless of case, and an explicit 443 equals the https default port.
    assertTrue(Config.sameOrigin(Uri.parse("HTTPS://APP.example:443/x"), home));
    assertFalse(Config.sameOrigin(Uri.parse("https://app.example:8443/"), home));
    assertFalse(Config.sameOrigin(Uri.parse("https://user@app.example/"), home));
    assertFalse(Config.trusted(context, null));
  }
}
