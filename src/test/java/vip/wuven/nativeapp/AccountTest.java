package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.State;

/** Account & security: password change, trusted devices and deleting the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AccountTest {
  private static String sessionMember() {
    String token = NativeSession.get(RuntimeEnvironment.getApplication()).snapshot().member;
    JSONObject member = StandIns.state().memberForToken(token);
    return member == null ? "" : member.optString("userId");
  }

  /** Ada signed in through the sheet (so this phone is a trusted device), on Account & security. */
  private static Screen security() {
    // Signing in through the sheet adds this phone to the member's devices list, which the device
    // and password tests depend on.
    Screen phone = SignIn.ada(Screen.start());
    SignIn.tap(phone, "Settings");
    return SignIn.tap(phone, "Account & security");
  }

  @Test
  public void thePasswordChangesAndThisDeviceStaysSignedIn() {
    Screen phone = security();
    SignIn.tap(phone, "Account security");
    phone.type("Current password", SignIn.ADA_PASSWORD).type("New password", "Lantern-2025!")
        .type("Confirm new password", "Lantern-2025!");
    SignIn.tap(phone, "Change password");
    assertTrue(phone.text(), phone.text().contains("Your password has changed."));
    assertEquals("Lantern-2025!", StandIns.state().member(SignIn.ADA_ID).optString("password"));
    // Changing the password must not end this device's session: the stored token still resolves to
    // the same member.
    assertEquals(SignIn.ADA_ID, sessionMember());
  }

  @Test
  public void aWrongCurrentPasswordChangesNothing() {
    Screen phone = security();
    SignIn.tap(phone, "Account security");
    phone.type("Current password", "lantern-2023").type("New password", "Lantern-2025!")
        .type("Confirm new password", "Lantern-2025!");
    SignIn.tap(phone, "Change password");
    assertTrue(phone.text().contains("The current password is incorrect."));
    // The wrong current password is the only difference from the previous test, so the stored
    // password must still be the original one.
    assertEquals(SignIn.ADA_PASSWORD, StandIns.state().member(SignIn.ADA_ID).optString("password"));
  }

  @Test
  public void signingInAgainFromThePasswordFormOpensTheFormAgain() {
    Screen phone = security();
    SignIn.tap(phone, "Account security");
    StandIns.state().signOutEverywhere(SignIn.ADA_ID);
    phone.type("Current password", SignIn.ADA_PASSWORD).type("New password", "Lantern-2025!")
        .type("Confirm new password", "Lantern-2025!");
    SignIn.tap(phone, "Change password");
    assertTrue(phone.text(), phone.text().contains("Your account status has changed."));
    SignIn.tap(phone, "Sign in again");
    SignIn.inSheet(phone, SignIn.ADA, SignIn.ADA_PASSWORD);
    SignIn.tap(phone, "Account security");
    assertTrue(phone.text(), phone.text().contains("Confirm new password"));
  }

  @Test
  public void anotherTrustedDeviceIsRemovedAfterConfirming() {
    Screen phone = SignIn.ada(Screen.start());
    JSONArray devices = StandIns.state().member(SignIn.ADA_ID).optJSONArray("devices");
    devices.put(State.obj("id", State.hex(32), "label", "Ada's tablet",
        "lastSeenAt", "2026-11-02T08:00:00Z"));
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Account & security");
    SignIn.tap(phone, "Trusted devices");
    String page = phone.text();
    assertTrue(page, page.contains("This device"));
    assertTrue(page.contains("Ada's tablet"));
    SignIn.tap(phone, "Remove");
    SignIn.tap(phone, "Confirm removal");
    assertEquals(1, devices.length());
    assertEquals("Android", devices.optJSONObject(0).optString("label"));
    assertTrue(!phone.text().contains("Ada's tablet"));
    assertEquals(SignIn.ADA_ID, sessionMember());
  }

  @Test
  public void deletingTheAccountForfeitsTheCoinsRemovesItAndSignsOut() {
    Screen phone = security();
    SignIn.tap(phone, "Delete account");
    phone.type("Current password", SignIn.ADA_PASSWORD);
    // Ada's wallet holds Wu Coins (wallet seed): the button waits for the acknowledgement.
    SignIn.tap(phone, "I understand my 41 Wu Coins will be lost");
    SignIn.tap(phone, "Delete my account permanently");
    SignIn.tap(phone, "Delete permanently");
    assertNull(StandIns.state().member(SignIn.ADA_ID));
    assertEquals("", NativeSession.get(RuntimeEnvironment.getApplication()).snapshot().member);
  }
}
