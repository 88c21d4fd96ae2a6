package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** Sign-in & notifications: the push switch, the daily reminder and the widgets' account link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class DevicesTest {
  /**
   * The Robolectric application, used to grant permissions and to reach the alarm, notification
   * and preference services the screen writes to.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private static Screen devices() {
    Screen phone = SignIn.ready(Screen.start());
    StandIns.signIn(SignIn.ADA_ID);
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Settings");
    return SignIn.tap(phone, "Sign-in & notifications");
  }

  /** This device's push record at the stand-in. */
  private static JSONObject pushDevice(Screen phone) {
    // Looks up by member id and then by the device id the activity reports, so a record for
    // another member or device is not found; optJSONObject gives null for a missing device.
    JSONObject devices = StandIns.state().area("account").optJSONObject("push")
        .optJSONObject(SignIn.ADA_ID);
    return devices.optJSONObject(((NativeActivity) phone.activity).deviceId());
  }

  @Test
  public void messagesTurnOnAfterTheSystemAsks() {
    Screen phone = devices();
    SignIn.tap(phone, "Messages & important updates");
    SignIn.tap(phone, "Turn on");
    // The system's prompt, answered Allow.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
    // Granted in the shadow before the callback, so the live grant state matches the
    // PERMISSION_GRANTED result delivered next.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Robolectric does not answer the prompt, so the result is delivered by hand with the request
    // code NativeDevices.NOTIFICATION_REQUEST that the activity matches.
    phone.activity.onRequestPermissionsResult(NativeDevices.NOTIFICATION_REQUEST,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    phone.settle();

    JSONObject device = pushDevice(phone);
    assertNotNull(device);
    assertTrue(device.optString("token").startsWith("standin-fcm-"));
    assertTrue(device.optBoolean("chat") && device.optBoolean("service"));
    assertTrue(!device.optBoolean("marketing"));

    // A second tap on the same row turns chat off, and pushDevice reads the record again rather
    // than reusing the earlier object.
    SignIn.tap(phone, "Messages & important updates");
    assertTrue(!pushDevice(phone).optBoolean("chat"));
  }

  @Test
  public void theDailyReminderIsScheduledAndShown() throws Exception {
    // Granted up front, so turning the reminder on does not stop at the permission prompt as the
    // push switch did.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Screen phone = devices();
    SignIn.tap(phone, "Remind me every day");
    assertTrue(NativeReminders.on(app));
    assertTrue(phone.text(), phone.text().contains("09:00"));
    // peekNextScheduledAlarm returns the earliest scheduled alarm without removing it.
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    // Read in the default zone, so a trigger at 09:00 local time gives hour 9 and minute 0
    // whatever zone the test runs in.
    ZonedDateTime at = Instant.ofEpochMilli(alarm.getTriggerAtMs()).atZone(ZoneId.systemDefault());
    assertEquals(9, at.getHour());
    assertEquals(0, at.getMinute());

    // The alarm goes off: the reminder appears among the notifications.
    alarm.operation.send();
    // Settling lets the work started by the PendingIntent post its notification; exactly one must
    // exist.
    phone.settle();
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class))
        .getAllNotifications().size());
  }

  @Test
  public void widgetsAreLinkedToTheAccountWithAToken() {
    Screen phone = devices();
    SignIn.tap(phone, "Account summaries on the home screen");
    // The same tokens object is checked again after the second tap, so the test expects the token
    // to be removed from this map in place.
    JSONObject tokens = StandIns.state().area("account").optJSONObject("widgetTokens")
        .optJSONObject(SignIn.ADA_ID);
    assertEquals(1, tokens.length());
    // Mode 0 is MODE_PRIVATE; the empty default makes a missing owner fail the equality.
    assertEquals(SignIn.ADA_ID, app.getSharedPreferences("wuven.native.devices", 0)
        .getString("widget-owner", ""));

    SignIn.tap(phone, "Account summaries on the home screen");
    assertEquals(0, tokens.length());
  }
}
