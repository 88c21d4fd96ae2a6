/*
 * The call jobs, run through MainActivity against the stand-in with the advisor's or the support
 * desk's member on the other end of the signalling: dialing and hanging up with the ongoing-call
 * notice, an incoming ring answered with the paid countdown running, the countdown ending the
 * call, declining a ring, a video call with its camera, and the call alert a push raises while
 * the app is in the background.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.ChatPeer;
import vip.wuven.standin.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class CallTest {
  private static final String SUPPORT = "chat-ada-support", MIRA = "chat-ada-mira";
  /** What the other member's phone offers and answers with: one audio section. */
  private static final String SDP = "v=0\r\ns=peer\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n"
      + "a=mid:0\r\na=sendrecv\r\n";
  private Screen phone;

  @Before
  public void setUp() {
    // Audio calls need the microphone permission; the video test adds the camera permission
    // itself.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // A device whose AI and permission questions were answered before; the notices show anyway.
    Context app = RuntimeEnvironment.getApplication();
    // Consent is recorded as declined here, which still counts as a question already answered.
    app.getSharedPreferences("wuven.native.ai-consent", Context.MODE_PRIVATE).edit()
        .putString("aiConsent", "declined").putInt("aiConsentVersion", 2).commit();
    app.getSharedPreferences("wuven.native.welcome", Context.MODE_PRIVATE).edit()
        .putBoolean("permissionWelcomeShown", true).commit();
    phone = Screen.start();
    // Each back closes a notice; it stops after four or once only the main window is left.
    for (int i = 0; i < 4 && phone.windows().size() > 1; i++) phone.back();
    StandIns.signIn("member:ada");
  }

  @Test
  public void dialConnectAndHangUpWithTheOngoingNotice() {
    ((NativeActivity) phone.activity).inbox(null);
    phone.settle();
    phone.tap("Wuwu · Support");
    phone.tap("Calls");
    phone.tap("Audio call");
    shows("Calling…");

    // The support desk's member, acting through its own client on the other end of the call.
    ChatPeer desk = new ChatPeer("member:wen");
    // A call the phone placed lists its caller as customer; the desk takes the first one waiting.
    JSONObject ringing = desk.get("/api/chat").optJSONArray("incoming").optJSONObject(0);
    assertEquals("customer", ringing.optString("callerRole"));
    String call = "/api/chat/" + SUPPORT + "/calls/" + ringing.optString("id");
    // ChatPeer adds the HTTP status to each reply as _httpStatus.
    assertEquals(200, desk.post(call, ChatPeer.json("action", "accept")).optInt("_httpStatus"));
    // The offer and the caller's candidate, in whatever order they reached the server.
    JSONArray signals = desk.get(call + "?after=0").optJSONArray("signals");
    assertTrue(signals.toString(), signals.toString().contains("\"type\":\"offer\"")
        && signals.toString().contains("\"type\":\"ice\""));
    // Answering with a one-section audio description completes the negotiation, so the server
    // marks the call active.
    desk.post(call, ChatPeer.json("action", "answer", "sdp", SDP));
    // Gives the phone 1.2 s of looper time to pick up the answer and connect.
    phone.waitFor(1_200);
    assertEquals("active", desk.get(call).optJSONObject("call").optString("status"));
    // Matches the call timer during its first ten seconds, for example 0:03.
    shows("0:0");

    // Other services may have been started before, so started services are skipped until the call
    // service turns up.
    Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    while (notice != null && !NativeCallService.class.getName().equals(notice.getComponent().getClassName())) {
      notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
    assertNotNull(notice);
    // Robolectric does not run a started service by itself, so the test creates it and delivers
    // the start command.
    NativeCallService service = Robolectric.buildService(NativeCallService.class, notice).create().get();
    service.onStartCommand(notice, 0, 1);
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    // The foreground notice must be marked ongoing so the user cannot swipe it away during the
    // call.
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Audio call · In call", ongoing.extras.getString(Notification.EXTRA_TEXT));

    phone.tap("Hang up");
    // Hanging up is sent to the server, so the desk sees the call ended.
    assertEquals("ended", desk.get(call).optJSONObject("call").optString("status"));
    shows("The call ended.");
    shows("Audio call · Call ended");
    assertTrue(!phone.text().contains("Hang up"));
  }

  @Test
  public void incomingRingAnsweredRunsThePaidCountdown() {
    // 3,600 seconds left means none of the booked hour has been used.
    paidVoiceBooking(3_600);
    ChatPeer mira = new ChatPeer("member:mira");
    String call = dial(mira, MIRA, "booking-ada-voice");
    // Gives the phone 5.5 s of looper time to notice the ringing call and show it.
    phone.waitFor(5_500);
    String ring = phone.text();
    assertTrue(ring, ring.contains("Mira") && ring.contains("would like to talk with you"));

    phone.tap("Answer");
    phone.waitFor(1_200);
    JSONObject running = mira.get(call).optJSONObject("call");
    assertEquals("active", running.optString("status"));
    assertTrue(running.optJSONObject("billing").optBoolean("required"));
    // Depending on how much time passed before drawing, the timer shows either the full hour or 59
    // minutes and some seconds.
    assertTrue(phone.text(), phone.text().contains("Left 1:00:00") || phone.text().contains("Left 59:"));
    phone.waitFor(3_000);
    // After three more seconds the display reads 59:5x, so the countdown is running.
    shows("Left 59:5");

    mira.post(call, ChatPeer.json("action", "end", "reason", "hangup"));
    phone.waitFor(2_200);
    shows("The call ended.");
    JSONObject usage = StandIns.state().area("chat").optJSONObject("usage")
        .optJSONObject("booking-ada-voice");
    // Connecting a paid call records when its use of the booking started.
    assertNotNull(usage.optString("startedAt", null));
  }

  @Test
  public void countdownHangsUpWhenTheBookedTimeIsUsed() {
    // Only 20 s remain: 3,580 of the 3,600 are marked used.
    paidVoiceBooking(20);
    ChatPeer mira = new ChatPeer("member:mira");
    String call = dial(mira, MIRA, "booking-ada-voice");
    phone.waitFor(5_500);
    phone.tap("Answer");
    phone.waitFor(1_200);
    assertEquals("active", mira.get(call).optJSONObject("call").optString("status"));
    // Running the clock 20 s past connection uses up what is left, so the phone itself ends the
    // call.
    phone.waitFor(20_000);
    shows("The booked call time is used up.");
    assertEquals("ended", mira.get(call).optJSONObject("call").optString("status"));
  }

  @Test
  public void declinedRingEndsTheCallForTheCaller() {
    ChatPeer desk = new ChatPeer("member:wen");
    String call = dial(desk, SUPPORT, "");
    phone.waitFor(5_500);
    shows("would like to talk with you");
    phone.tap("Decline");
    assertEquals("declined", desk.get(call).optJSONObject("call").optString("status"));
    assertTrue(!phone.text().contains("would like to talk with you"));
  }

  @Test
  public void pushRaisesACallAlertThatDeclines() throws PendingIntent.CanceledException {
    // Pausing puts the app in the background, where a call arrives as a push alert rather than on
    // screen.
    phone.controller.pause();
    ChatPeer mira = new ChatPeer("member:mira");
    paidVoiceBooking(3_600);
    String call = dial(mira, MIRA, "booking-ada-voice");
    // The call id is the last segment of the call's path.
    String id = call.substring(call.lastIndexOf('/') + 1);
    assertTrue(NativeCallAlerts.show(phone.activity, "Wuven", "Mira is calling you",
        "https://app.example/chat?chat=" + MIRA + "&call=" + id, "call-" + MIRA));
    NotificationManager manager = phone.activity.getSystemService(NotificationManager.class);
    StatusBarNotification alert = alert(manager);
    assertNotNull(alert);
    assertEquals(NativeCallAlerts.CHANNEL, alert.getNotification().getChannelId());
    assertEquals("Mira", alert.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
        .toString());

    // Sending the decline intent ends the call on the server and removes the alert.
    decline(alert.getNotification()).send();
    phone.settle();
    assertEquals(null, alert(manager));
    assertEquals("declined", mira.get(call).optJSONObject("call").optString("status"));
  }

  @Test
  public void videoCallFromTheDeskRunsWithTheCamera() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ChatPeer desk = new ChatPeer("member:wen");
    // Adds a second, video section with its own mid to the audio description.
    String call = dial(desk, SUPPORT, "", "video", SDP + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n");
    phone.waitFor(5_500);
    shows("would like a video call with you");
    phone.tap("Answer");
    phone.waitFor(1_200);
    assertEquals("active", desk.get(call).optJSONObject("call").optString("status"));
    shows("Video call");
    phone.tap("Camera off");
    shows("Camera on");
    phone.tap("Hang up");
    assertEquals("ended", desk.get(call).optJSONObject("call").optString("status"));
  }

  /** A paid voice booking of Ada's with Mira, secondsLeft of its hour unused (as if paid). */
  private static void paidVoiceBooking(long secondsLeft) {
    State state = StandIns.state();
    state.list("consultations.bookings").put(State.obj("id", "booking-ada-voice",
        "reference", "WV-TEST-0001", "userId", "member:ada", "projectId", "mira-soul-dive",
        "advisorId", "wuven-mira", "projectTitle", "Soul dive", "serviceChannel", "audio",
        "status", "paid", "paymentStatus", "paid"));
    // usedSeconds is what the hour has already used, for example 3,600 less 20 is 3,580.
    State.put(state.area("chat"), "usage", State.obj("booking-ada-voice",
        State.obj("usedSeconds", 3_600 - secondsLeft)));
  }

  /** The peer places an audio call and sends its offer; returns the call's path. */
  private static String dial(ChatPeer peer, String chat, String bookingId) {
    return dial(peer, chat, bookingId, "audio", SDP);
  }

  /**
   * The requestKey is made from the chat, so each chat places its call under one key.
   */
  private static String dial(ChatPeer peer, String chat, String bookingId, String media, String sdp) {
    JSONObject placed = peer.post("/api/chat/" + chat + "/calls", ChatPeer.json("media", media,
        "bookingId", bookingId, "requestKey", "peer-call-" + chat));
    // 201 means the call was created; the reply is shown when it was not.
    assertEquals(placed.toString(), 201, placed.optInt("_httpStatus"));
    String call = "/api/chat/" + chat + "/calls/" + placed.optJSONObject("call").optString("id");
    // The offer follows the creation, so the phone finds a call that already has an offer.
    peer.post(call, ChatPeer.json("action", "offer", "sdp", sdp));
    return call;
  }

  /** The incoming-call alert for Mira's conversation, or null. */
  private static StatusBarNotification alert(NotificationManager manager) {
    // Only the notification tagged for that conversation counts.
    for (StatusBarNotification posted : manager.getActiveNotifications()) {
      if (("call-" + MIRA).equals(posted.getTag())) return posted;
    }
    return null;
  }

  /** The alert's decline intent: the call style's, or the plain "Decline" action's. */
  private static PendingIntent decline(Notification notification) {
    // Alerts built with the call style carry their decline intent in the extras; otherwise the
    // action titled Decline is used.
    PendingIntent styled = notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT,
        PendingIntent.class);
    if (styled != null) return styled;
    for (Notification.Action action : notification.actions) {
      if ("Decline".contentEquals(action.title)) return action.actionIntent;
    }
    throw new AssertionError("no decline action");
  }

  /** Fails, showing the screen, unless it shows text somewhere. */
  /** Asserts the screen shows text, letting up to 5 s of the looper's clock pass for replies. */
  private void shows(String text) {
    String screen = phone.text();
    // Twenty waits of 250 ms each make the 5 s limit.
    for (int i = 0; i < 20 && !screen.contains(text); i++) screen = phone.waitFor(250).text();
    assertTrue("expected \"" + text + "\" on\n" + screen, screen.contains(text));
  }
}
