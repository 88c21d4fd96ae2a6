package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;

/** The personal tools: mood check-in, self-discovery quiz, My records, and choice notes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PersonalToolsTest {
  /** Ada's saved records, newest first. */
  private static JSONArray records() {
    // optJSONArray gives null when the member has no records yet, so the null case becomes an
    // empty array and a length check can read 0 instead of throwing.
    JSONArray records = StandIns.state().area("experiences").optJSONArray("member:ada");
    return records == null ? new JSONArray() : records;
  }

  @Test
  public void aMoodCheckInIsSavedToMyRecords() {
    Screen phone = ToolScreens.open(ToolScreens.start(true, false), "mood");
    // One mood tap and two emotion taps: the record below is expected to score 4 and to carry
    // exactly 2 emotions.
    phone.tap("At ease").tap("Calm").tap("Grateful");
    phone.type("What happened?", "A long walk by the river.");
    phone.tap("Complete this check-in");
    String page = ToolScreens.shows(phone.tap("Save to My records"), "Saved to My records");
    assertTrue(page, page.contains("Saved to My records"));
    // Index 0 is the newest record, so this reads the check-in just saved.
    JSONObject record = records().optJSONObject(0);
    assertEquals("mood", record.optString("kind"));
    assertEquals(4, record.optJSONObject("payload").optInt("score"));
    assertEquals(2, record.optJSONObject("payload").optJSONArray("emotions").length());
    assertEquals("A long walk by the river.", record.optJSONObject("payload").optString("note"));
  }

  @Test
  public void aGuestsCheckInWaitsForSignIn() {
    Screen phone = ToolScreens.open(ToolScreens.start(false, false), "mood");
    phone.tap("Low");
    // tap returns the same Screen, so the calls chain.
    phone.tap("Complete this check-in").tap("Save to My records");
    // The entry is held on the phone and sign-in opens; nothing reaches the server.
    String page = phone.text();
    assertTrue(page, page.contains("Account or email"));
    // An empty list proves the guest's entry never reached the server.
    assertEquals(0, records().length());
  }

  @Test
  public void theQuizIsScoredOnThePhoneAndItsResultSaved() {
    Screen phone = ToolScreens.open(ToolScreens.start(true, false), "quiz:rest-rhythm");
    // Six questions: the first two are answered "Almost always" and the other four "Rarely", and
    // the last question's button reads "See my result" instead of "Next".
    for (int question = 1; question <= 6; question++) {
      phone.tap(question <= 2 ? "Almost always" : "Rarely");
      phone.tap(question < 6 ? "Next" : "See my result");
    }
    // shows returns the page text once the result page with its scoring note is up.
    String page = ToolScreens.shows(phone, "How scoring works");
    // Body 3 + 3 of 6, the other two dimensions 0 of 6.
    assertTrue(page, page.contains("6/6") || page.contains("6 / 6"));
    phone.tap("Save to my records");
    ToolScreens.shows(phone, "Saved to my records");
    JSONObject record = records().optJSONObject(0);
    assertEquals("quiz", record.optString("kind"));
  }

  @Test
  public void aRecordIsListedAndDeletedInMyRecords() {
    Screen phone = ToolScreens.start(true, false);
    // A fresh id gives the seeded record its own key, which the delete has to use.
    String id = State.uuid();
    State.put(StandIns.state().area("experiences"), "member:ada", new JSONArray().put(State.obj(
        "id", id, "kind", "journal", "title", "手记 · 一封给自己的信", "summary", "Lanterns on the lake",
        "payload", State.obj("note", "Lanterns on the lake", "promptId", ""),
        "createdAt", "2026-01-02T03:04:05Z")));
    ((NativeActivity) phone.activity).openExperiences();
    // Notices can cover the list, so they are closed before the text is read.
    String page = ToolScreens.closeNotices(phone.settle()).text();
    assertTrue(page, page.contains("Lanterns on the lake"));
    // The first Delete opens a confirmation and the second confirms it; the list empties only
    // after both.
    phone.tap("Lanterns on the lake").tap("Delete");
    phone.tap("Delete");
    assertEquals(0, records().length());
    assertFalse(phone.text().contains("Lanterns on the lake"));
  }

  @Test
  public void aChoiceIsLaidOutAndSavedAsNotes() {
    Screen phone = ToolScreens.open(ToolScreens.start(true, false), "decision");
    phone.type("What am I deciding?", "Move to Lisbon").type("Option A", "Go in spring")
        .type("Option B", "Stay a year");
    phone.tap("Compare the trade-offs");
    phone.type("What could I gain?", "Sea light").type("One small step to try", "Visit for a week");
    phone.tap("See the choice map");
    String page = phone.text();
    assertTrue(page, page.contains("A · Go in spring"));
    phone.tap("Save this choice");
    ToolScreens.shows(phone, "Saved");
    JSONObject record = records().optJSONObject(0);
    // The saved title is built from the decision text, and nextStep comes from the small step
    // typed above.
    assertTrue(record.toString(), record.optString("title").contains("Move to Lisbon"));
    assertEquals("Visit for a week", record.optJSONObject("payload").optString("nextStep"));
  }
}
