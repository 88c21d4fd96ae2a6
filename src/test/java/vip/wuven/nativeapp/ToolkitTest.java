/*
 * Checks that the focus timer's background sound follows the timer. Choosing White stores the
 * choice but does not ask for sound. Starting the timer makes NativeFocusService report that sound
 * is wanted and starts that service through the application. Pausing turns the wish off again and
 * leaves Resume on the page. The static soundWanted flag is read right after each tap, so every
 * check depends on the tap just before it.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;

/** The toolkit's focus timer with its background sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ToolkitTest {
  @Test
  public void theFocusTimerPlaysTheChosenSoundUntilItIsPaused() {
    // The phone starts signed out with AI declined, so no welcome or sign-in stands between the
    // start and the toolkit.
    Screen phone = ToolScreens.start(false, false);
    ((NativeActivity) phone.activity).openToolkit("focus");
    ToolScreens.closeNotices(phone.settle());
    Application app = RuntimeEnvironment.getApplication();
    phone.tap("White");
    assertEquals("white", NativeFocusService.choice((NativeActivity) phone.activity));
    // No timer yet: the sound is chosen but not wanted, so nothing starts.
    assertFalse(NativeFocusService.soundWanted());

    phone.tap("Start timer");
    assertTrue(NativeFocusService.soundWanted());
    // Robolectric's getNextStartedService returns the oldest recorded service start, or null when
    // no start was recorded.
    Intent started = shadowOf(app).getNextStartedService();
    assertNotNull("the focus sound service was not started", started);
    assertEquals(NativeFocusService.class.getName(), started.getComponent().getClassName());
    assertTrue(phone.text(), phone.text().contains("Pause sound"));

    phone.tap("Pause");
    assertFalse(NativeFocusService.soundWanted());
    assertTrue(phone.text(), phone.text().contains("Resume"));
  }
}
