package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** First use: the AI consent and permissions sheets, the push invitation and the guide tour. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class WelcomeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Closes the notices until the sheet showing title is in front. */
  private static Screen until(Screen phone, String title) {
    for (int i = 0; i < 8 && !top(phone).contains(title); i++) {
      phone.waitFor(700);
      if (!top(phone).contains(title) && phone.windows().size() > 1) phone.back();
    }
    assertTrue(phone.text(), top(phone).contains(title));
    return phone;
  }

  /** The text of the window in front. */
  private static String top(Screen phone) {
    String all = phone.text();
    int last = all.lastIndexOf("──── dialog ────");
    return last < 0 ? all : all.substring(last);
  }

  /** The system's answer to the permission request in front. */
  private void answer(Screen phone, int request, String permission) {
    assertEquals(permission,
        shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(permission);
    phone.activity.onRequestPermissionsResult(request, new String[] {permission},
        new int[] {PackageManager.PERMISSION_GRANTED});
    phone.settle();
  }

  @Test
  public void declinedAiIsRememberedAndPermissionsAreAskedOneByOne() {
    Screen phone = Screen.start();
    StandIns.signIn(SignIn.ADA_ID);
    until(phone, "Before you use AI");
    SignIn.tap(phone, "Not now, keep AI off");
    assertTrue(NativeAiChatConsent.declined(app));
    JSONObject memory = StandIns.state().area("account").optJSONObject("aiMemory")
        .optJSONObject(SignIn.ADA_ID);
    assertFalse(memory.optBoolean("knowMe"));

    until(phone, "Permissions");
    SignIn.tap(phone, "Microphone");
    answer(phone, NativeDevices.SYSTEM_REQUEST, Manifest.permission.RECORD_AUDIO);
    assertTrue(top(phone).contains("✓"));
    SignIn.tap(phone, "Continue");
    assertFalse(phone.text(), top(phone).contains("Permissions"));
  }

  @Test
  public void thePushInvitationTurnsMessagesOn() throws Exception {
    // A fresh process starts with no invitation check pending; earlier tests in this JVM may have
    // left one whose message the host dropped.
    for (String flag : new String[] {"pushWaiting", "widgetWaiting"}) {
      java.lang.reflect.Field waiting = NativeInvites.class.getDeclaredField(flag);
      waiting.setAccessible(true);
      waiting.set(null, false);
    }
    Screen phone = SignIn.ready(Screen.start());
    StandIns.signIn(SignIn.ADA_ID);
    // With the start's dialogs closed the phone gives the activity's window the focus again.
    phone.controller.windowFocusChanged(true);
    // The check the start scheduled passes (home was drawn again meanwhile); showing home anew
    // schedules the next one, which finds it in front a few seconds later.
    phone.waitFor(5000);
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Home");
    phone.waitFor(6000);
    assertTrue(phone.text(), top(phone).contains("Turn on notifications"));
    SignIn.press(phone, "Turn on");
    answer(phone, NativeDevices.NOTIFICATION_REQUEST, Manifest.permission.POST_NOTIFICATIONS);
    JSONObject device = StandIns.state().area("account").optJSONObject("push")
        .optJSONObject(SignIn.ADA_ID).optJSONObject(((NativeActivity) phone.activity).deviceId());
    assertNotNull(device);
    assertTrue(device.optBoolean("chat") && device.optBoolean("service"));
  }

  @Test
  public void theGuideTourReplaysFromHelpAndIsMarkedSeen() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Help & guides");
    SignIn.tap(phone, "Replay the quick tour");
    phone.waitFor(1000);
    assertTrue(phone.text(), top(phone).contains("Choose one place to start"));
    SignIn.tap(phone, "Next");
    assertTrue(top(phone).contains("Move between sections"));
    phone.back();
    assertTrue(NativeGuideTour.seen(app));
    assertEquals(1, phone.windows().size());
  }
}
