package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** The birth profile: date, a city found with its time zone, consent, saved for the member. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class BirthProfileTest {
  /**
   * The exact label of the consent box; tapping it ticks the box, and the save is not accepted
   * without it.
   */
  private static final String CONSENT =
      "I agree that Wuven may use these details for personal calculations and readings.";

  /**
   * Signs in the seed member, then goes Me, Settings, Birth details; later steps expect the page
   * that the last tap leaves on screen.
   */
  private static Screen birthDetails() {
    Screen phone = SignIn.ready(Screen.start());
    StandIns.signIn(SignIn.ADA_ID);
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Settings");
    return SignIn.tap(phone, "Birth details");
  }

  @Test
  public void theBirthCityIsFoundWithItsZoneAndTheProfileSaved() {
    Screen phone = birthDetails();
    // The picker's months count from zero, so the month 11 given to updateDate below is December.
    SignIn.tap(phone, "Gregorian birth date");
    // The picker's wheels, turned to 10 December 1990.
    ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 11, 10);
    // The time stays unknown (its box starts ticked for a new profile).
    phone.tap("OK");
    // Only part of a name is typed; the lookup is expected to match "London" from it.
    phone.type("Birth city", "lond");
    SignIn.tap(phone, "Find city and time zone");
    SignIn.tap(phone, "London");
    assertTrue(phone.text().contains("Europe/London"));
    SignIn.tap(phone, CONSENT);
    SignIn.tap(phone, "Save birth details");

    // Profiles are keyed by member id, so this reads the record just saved for the signed-in
    // member.
    JSONObject saved = StandIns.state().area("birthProfiles").optJSONObject(SignIn.ADA_ID);
    assertTrue(phone.text(), saved != null);
    assertEquals("1990-12-10", saved.optString("birthDate"));
    // With the time box left ticked, the time is stored as JSON null rather than left out or
    // empty.
    assertTrue(saved.isNull("birthTime"));
    assertEquals("London", saved.optString("birthPlace"));
    assertEquals("Europe/London", saved.optString("timeZone"));
    assertEquals(1, saved.optInt("revision"));
    // Saved, the page closes.
    assertTrue(!phone.text().contains("Save birth details"));
  }

  @Test
  public void aCityWithoutAZoneIsNotSaved() {
    Screen phone = birthDetails();
    SignIn.tap(phone, "Gregorian birth date");
    ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 11, 10);
    // The time stays unknown (its box starts ticked for a new profile).
    phone.tap("OK");
    // A name the lookup is expected to have no entry for.
    phone.type("Birth city", "Atlantis");
    SignIn.tap(phone, "Find city and time zone");
    assertTrue(phone.text(), phone.text().contains("No matching city."));
    SignIn.tap(phone, CONSENT);
    SignIn.tap(phone, "Save birth details");
    assertTrue(phone.text().contains("Check the time and location, and confirm your consent."));
    // org.json's isNull is true both for an absent key and for JSON null, so this passes only
    // while nothing at all was saved.
    assertTrue(StandIns.state().area("birthProfiles").isNull(SignIn.ADA_ID));
  }
}
