/*
 * Checks push on the device with FcmService fed intents directly. enrolled() signs a member in and
 * turns on message alerts, which should leave a device entry with the cached token under
 * account.push, keyed by member id and then install id. deliver() builds a MESSAGING_EVENT intent
 * from key/value pairs and runs the service through create and startCommand, and posted() finds a
 * resulting notification by its title. The tests check the channel each kind of push lands on,
 * that no alert is posted after sign-out, and that a call push rings while the activity is stopped
 * and that declining it reaches the server.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.FcmService;
import vip.wuven.android.NativeDeviceBridge;
import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;

/** Push: the device registers its token, received pushes become alerts, call pushes ring. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PushTest {
  /** This test's application (Robolectric makes a new one for every test; never keep it). */
  private static Context app() {
    // Robolectric builds a new application for each test, so it is fetched on every call instead
    // of held in a field.
    return RuntimeEnvironment.getApplication();
  }

  @Before
  public void allowNotifications() {
    // Since Android 13, posting notifications needs this runtime permission, so it is granted
    // before each test.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS);
  }

  /** Signs in and turns on message alerts in Sign-in & notifications. */
  private static Screen enrolled(String email, String password) {
    Screen phone = SignIn.as(SignIn.ready(Screen.start()), email, password);
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign-in & notifications");
    // This toggle is what should send the device token to the server; the first test then expects
    // the device entry to exist.
    SignIn.tap(phone, "Messages & important updates");
    return phone.settle();
  }

  /** A push as FCM hands it over: the service started with a MESSAGING_EVENT intent. */
  private static void deliver(String... extras) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
        .setClassName(app(), FcmService.class.getName())
        .putExtra("from", "standin-sender");
    // Extras come as alternating key and value, so callers must pass an even count.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    // Runs onStartCommand with the intent, as the system would when a push arrives.
    Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
  }

  private static Notification posted(String title) {
    for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class))
        .getAllNotifications()) {
      // String.valueOf turns a missing title into the text "null", so such a notification simply
      // fails to match.
      if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
        return notification;
      }
    }
    // Null when no posted notification has that title.
    return null;
  }

  @Test
  public void anEnrolledMembersPushesBecomeAlerts() {
    enrolled(SignIn.ADA, SignIn.ADA_PASSWORD);
    JSONObject device = StandIns.state().area("account").optJSONObject("push")
        .optJSONObject(SignIn.ADA_ID).optJSONObject(NativeDeviceBridge.installId(app()));
    assertNotNull(device);
    assertEquals(NativeDeviceBridge.cachedPushToken(app()), device.optString("token"));
    // Message alerts turned on should leave the device's chat flag set.
    assertTrue(device.optBoolean("chat"));

    deliver("kind", "chat", "thread", "chat-ada-mira", "title", "Mira",
        "body", "See you at eight", "url", "https://app.example/chat?chat=chat-ada-mira");
    Notification alert = posted("Mira");
    assertNotNull(alert);
    // A chat push is expected on the "messages" channel.
    assertEquals("messages", alert.getChannelId());
    // The notification part fills in a title the data leaves out; an untrusted link opens home.
    deliver("gcm.notification.title", "Season news", "gcm.notification.body", "Gifts are back",
        "kind", "campaign", "url", "https://elsewhere.example/x");
    // A campaign push titled only through its notification fields is expected on the "campaigns"
    // channel.
    assertEquals("campaigns", posted("Season news").getChannelId());
  }

  @Test
  public void noAlertAfterSignOut() {
    Screen phone = enrolled(SignIn.ADA, SignIn.ADA_PASSWORD);
    // Leaves the notifications page for the settings page that holds Sign out.
    phone.back();
    SignIn.tap(phone, "Sign out");
    // The tap opens a confirmation and the press confirms it.
    SignIn.press(phone, "Sign out");
    deliver("title", "Mira", "body", "Hello again");
    // After sign-out the same kind of push posts nothing.
    assertNull(posted("Mira"));
  }

  @Test
  public void aCallPushRingsWhileAwayAndDeclineReachesTheServer() {
    Screen phone = enrolled("lin@app.example", "willow-2024");
    // Pausing and stopping the activity puts the app in the background before the call push
    // arrives.
    phone.controller.pause().stop();
    deliver("thread", "call-chat-lin-sol", "title", "Sol", "body", "Sol is calling",
        "url", "https://app.example/chat?chat=chat-lin-sol&call=call-lin-sol");
    NotificationManager manager = app().getSystemService(NotificationManager.class);
    Notification ring = null;
    for (android.service.notification.StatusBarNotification status
        : manager.getActiveNotifications()) {
      // The ring notification is tagged with the push's thread id, so it is found by tag rather
      // than by title.
      if ("call-chat-lin-sol".equals(status.getTag())) ring = status.getNotification();
    }
    assertNotNull(ring);
    assertEquals(NativeCallAlerts.CHANNEL, ring.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, ring.category);

    // Decline from the notification: the ring goes and the server hears it.
    PendingIntent decline = ring.actions != null && ring.actions.length > 0
        ? ring.actions[0].actionIntent
        : ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
    // Sends the pending intent's saved intent as a broadcast, the way a tap on Decline would
    // deliver it.
    app().sendBroadcast(shadowOf(decline).getSavedIntent());
    // Lets the decline's request to the server finish before the checks.
    phone.settle();
    for (android.service.notification.StatusBarNotification status
        : manager.getActiveNotifications()) {
      assertFalse("call-chat-lin-sol".equals(status.getTag()));
    }
    // The server's call record must now read declined.
    JSONObject call = State.find(StandIns.state().list("chat.calls"), "id", "call-lin-sol");
    assertEquals("declined", call.optString("status"));
  }
}
