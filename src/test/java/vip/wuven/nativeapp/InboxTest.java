/*
 * The inbox jobs, run through MainActivity against the stand-in with a second member on the other
 * side: the conversation list and a room carrying text both ways, a picture and a voice clip,
 * withdrawing a message, and reporting and blocking a conversation.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.ChatPeer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class InboxTest {
  /**
   * Id of the support room; the desk peer builds its read and post paths from it.
   */
  private static final String SUPPORT = "chat-ada-support";
  /**
   * Recreated by setUp before each test.
   */
  private Screen phone;

  @Before
  public void setUp() {
    // A device whose AI and permission questions were answered before; the notices show anyway.
    Context app = RuntimeEnvironment.getApplication();
    // commit() writes synchronously, so both answers are stored before Screen.start launches the
    // activity that reads them.
    app.getSharedPreferences("wuven.native.ai-consent", Context.MODE_PRIVATE).edit()
        .putString("aiConsent", "declined").putInt("aiConsentVersion", 2).commit();
    app.getSharedPreferences("wuven.native.welcome", Context.MODE_PRIVATE).edit()
        .putBoolean("permissionWelcomeShown", true).commit();
    phone = Screen.start();
    // Up to four back presses close the windows opened over the main one; the loop stops as soon
    // as a single window is left.
    for (int i = 0; i < 4 && phone.windows().size() > 1; i++) phone.back();
    StandIns.signIn("member:ada");
  }

  /** Opens the conversation list through the activity's route, then the room titled title. */
  private void openRoom(String title) {
    ((NativeActivity) phone.activity).inbox(null);
    // Settling lets the list load before tap looks for the title on screen.
    phone.settle();
    phone.tap(title);
  }

  @Test
  public void roomCarriesTextBothWays() {
    ((NativeActivity) phone.activity).inbox(null);
    phone.settle();
    String list = phone.text();
    assertTrue(list, list.contains("Wuwu · Support") && list.contains("Mira"));
    phone.tap("Wuwu · Support");
    // Text from inside the room shows the tap opened it.
    shows("choose the voice format");

    phone.type("Write a message…", "Is Friday evening still open?");
    phone.tap("Send");
    shows("Sent");
    // A second member acts as the desk; the after=2 query is expected to leave the member's new
    // message first in the returned list.
    ChatPeer desk = new ChatPeer("member:wen");
    JSONArray seen = desk.get("/api/chat/" + SUPPORT + "?after=2").optJSONArray("messages");
    assertEquals("Is Friday evening still open?", seen.optJSONObject(0).optString("body"));
    // senderRole customer marks the message as coming from the member's side.
    assertEquals("customer", seen.optJSONObject(0).optString("senderRole"));

    JSONObject reply = desk.post("/api/chat/" + SUPPORT + "/messages",
        ChatPeer.json("body", "Yes, Friday at seven works.", "requestKey", "desk-reply-1"));
    assertEquals(201, reply.optInt("_httpStatus"));
    // The room is refreshed by hand so the desk's reply and its sender label appear without
    // waiting for a poll.
    phone.tap("Refresh conversation");
    String room = phone.text();
    assertTrue(room, room.contains("Yes, Friday at seven works.") && room.contains("Wen · Reception"));
  }

  @Test
  public void pictureAndVoiceClipReachTheOtherSide() throws IOException {
    // Microphone permission is granted first so Record voice goes straight to recording.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // A 6 by 4 bitmap filled with one colour and compressed to PNG supplies real image bytes;
    // their count becomes the SIZE the provider reports.
    Bitmap dot = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
    dot.eraseColor(0xffc5a167);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    dot.compress(Bitmap.CompressFormat.PNG, 100, png);
    byte[] picture = png.toByteArray();
    Picked.size = picture.length;
    // Registers Picked under its authority, so queries on the picked URI reach it for the display
    // name and size.
    Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
    Uri picked = Uri.parse("content://" + Picked.AUTHORITY + "/dot.png");
    // The document's bytes, as the provider's file would stream them.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(picture));
    openRoom("Wuwu · Support");

    phone.tap("Photo or video");
    // The pick intent is taken from the shadow and answered with RESULT_OK and the content URI, as
    // a document picker would.
    Intent pick = shadowOf(phone.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    shadowOf(phone.activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(picked));
    phone.settle();
    // The name dot.png comes from Picked.query, which returns the URI's last path segment.
    shows("Ready to send · dot.png");
    phone.tap("Send attachment");
    shows("Attachment sent");
    // The room shows the picture once it has downloaded it back.
    shows("(Image)");
    ChatPeer desk = new ChatPeer("member:wen");
    JSONObject sentPicture = last(desk, "image");
    assertEquals("image/png", sentPicture.optString("mime"));

    phone.tap("Record voice");
    shows("Recording, up to two minutes.");
    // The microphone's output, as the recorder would have written it into its draft file.
    File[] drafts = new File(phone.activity.getCacheDir(), "wuven-voice-drafts").listFiles();
    // A fixed 96-byte clip: twelve given bytes, zero-padded by copyOf; it overwrites drafts[0],
    // the file the recorder created in the cache folder.
    byte[] clip = Arrays.copyOf(new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '}, 96);
    // try-with-resources closes the stream before the wait, so the file is complete when recording
    // finishes.
    try (FileOutputStream out = new FileOutputStream(drafts[0])) {
      out.write(clip);
    }
    // Two seconds of waiting give the draft its length: 2000 ms shows as 2s on the draft and 0:02
    // in the room.
    phone.waitFor(2_000);
    phone.tap("Finish recording");
    shows("Voice draft · 2s");
    phone.tap("Send attachment");
    String room = phone.text();
    assertTrue(room, room.contains("Voice message") && room.contains("0:02"));
    JSONObject voice = last(desk, "audio");
    assertEquals("audio/mp4", voice.optString("mime"));
    // At least rather than exactly 2000 ms, allowing for time counted beyond the wait.
    assertTrue(voice.optInt("durationMs") >= 2_000);
  }

  @Test
  public void withdrawnMessageIsGoneForBothSides() {
    openRoom("Wuwu · Support");
    phone.type("Write a message…", "sent to the wrong chat");
    phone.tap("Send");
    // The message's own text view is found across all windows and long-pressed to raise its popup
    // menu.
    find("sent to the wrong chat").performLongClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertNotNull(menu.getMenu().findItem(2));
    // Item id 2 is the entry the test uses to withdraw; its listener is called through the shadow
    // instead of tapping a laid-out item.
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
    phone.settle();
    String room = phone.text();
    assertTrue(room, room.contains("You withdrew a message") && !room.contains("sent to the wrong chat"));

    // Fetched without after, so the whole room is searched from the newest end for the last text
    // message.
    JSONObject seen = new ChatPeer("member:wen").get("/api/chat/" + SUPPORT);
    JSONObject withdrawn = lastOf(seen.optJSONArray("messages"), "text");
    assertTrue(withdrawn.has("recalledAt") && !withdrawn.has("body"));
    assertTrue(seen.optJSONArray("recalls").toString().contains(withdrawn.optString("id")));
  }

  @Test
  public void reportAndBlockAnAdvisor() {
    openRoom("Mira");
    phone.tap("Report conversation");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    phone.settle();
    shows("Report submitted.");
    JSONObject report = StandIns.state().list("chat.reports").optJSONObject(0);
    assertEquals("scam", report.optString("reason"));
    assertEquals("member:ada", report.optString("by"));

    phone.tap("Block contact");
    // The confirmation is accepted with its positive button; a post from the other member
    // afterwards must be refused with 403.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    phone.settle();
    String room = phone.text();
    assertTrue(room, room.contains("You have blocked this conversation.") && room.contains("Unblock"));
    JSONObject refused = new ChatPeer("member:mira").post("/api/chat/chat-ada-mira/messages",
        ChatPeer.json("body", "Are you there?", "requestKey", "mira-after-block"));
    assertEquals(403, refused.optInt("_httpStatus"));
  }

  @Test
  public void supportAssistantAnswersAndHandsOver() {
    openRoom("Wuwu · Support");
    // Consent to the AI service is given before sending, so the newest text message in the room
    // afterwards is the assistant's answer.
    phone.tap("Allow Wuwu support to share this message and recent chat with its AI service for a reply");
    phone.type("Write a message…", "How do I move my booking to next week?");
    phone.tap("Send");
    JSONObject answer = lastOf(new ChatPeer("member:wen").get("/api/chat/" + SUPPORT)
        .optJSONArray("messages"), "text");
    assertEquals("assistant", answer.optString("senderRole"));
    assertTrue(answer.optString("body").contains("How do I move my booking to next week"));
    shows(answer.optString("body"));

    phone.type("Write a message…", "Can a human staff member help me?");
    phone.tap("Send");
    shows("Your request for human help is recorded.");
  }

  @Test
  public void inviteLinkOpensTheAdvisorsRoom() {
    String token = "wv-sol-invite-7c1e9a4f2b8d6e3a0f5c9b2e7d4a1f8c6b3e0d9a2f5c8b1e4d7a0c3f6b9e2d5a";
    ((NativeActivity) phone.activity).openLink(Uri.parse("https://app.example/chat?invite=" + token));
    phone.settle();
    shows("Sol");
    shows("No text consultation is available. You can still read earlier messages.");
    JSONObject invite = StandIns.state().list("chat.invites").optJSONObject(0);
    assertEquals("member:ada", invite.optString("claimedBy"));
  }

  /** The newest message of kind in the support room, as the desk reads it. */
  private static JSONObject last(ChatPeer desk, String kind) {
    // Reads the whole support room on each call, so it sees every message sent so far.
    return lastOf(desk.get("/api/chat/" + SUPPORT).optJSONArray("messages"), kind);
  }

  /**
   * Scans from the end, so the newest message of that kind wins; with none it throws
   * AssertionError, which JUnit reports as a failure listing every message.
   */
  private static JSONObject lastOf(JSONArray messages, String kind) {
    for (int i = messages.length() - 1; i >= 0; i--) {
      if (kind.equals(messages.optJSONObject(i).optString("kind"))) return messages.optJSONObject(i);
    }
    throw new AssertionError("no " + kind + " message in " + messages);
  }

  /** The view showing exactly text, in any window. */
  private View find(String text) {
    // Windows are tried in the order phone.windows() gives; the first match wins, and no match
    // fails the test.
    for (View window : phone.windows()) {
      View found = find(window, text);
      if (found != null) return found;
    }
    throw new AssertionError("nothing shows " + text);
  }

  /**
   * Depth-first search for a TextView whose whole text equals text; a partial match does not
   * count, unlike shows, which uses contains.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The document provider of the picture the member picks: its type, name and size. */
  public static final class Picked extends ContentProvider {
    /**
     * Shared by the provider registration and the picked URI.
     */
    static final String AUTHORITY = "vip.wuven.test.picked";
    /**
     * Set by the test before registration; static because Robolectric builds the provider from its
     * class.
     */
    static int size;

    @Override public boolean onCreate() { return true; }

    /**
     * One type for any URI, so the app treats the picked file as a PNG.
     */
    @Override public String getType(Uri uri) { return "image/png"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String order) {
      // One row whatever the projection, selection or order asked for, holding the display name
      // and size.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE});
      cursor.addRow(new Object[] {uri.getLastPathSegment(), size});
      return cursor;
    }

    /**
     * Nothing is written here: insert gives null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Fails, showing the screen, unless it shows text somewhere. */
  private void shows(String text) {
    // The whole screen text goes into the failure message, so a failed check shows what was there.
    String screen = phone.text();
    assertTrue("expected \"" + text + "\" on\n" + screen, screen.contains(text));
  }
}
