package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.AccountRoutes;

/** The sign-in sheet: password and emailed code, registration, recovery and the session check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AuthSheetTest {
  /** The member the app's session cookie signs in at the stand-in, or "". */
  private static String sessionMember() {
    String token = NativeSession.get(RuntimeEnvironment.getApplication()).snapshot().member;
    JSONObject member = StandIns.state().memberForToken(token);
    return member == null ? "" : member.optString("userId");
  }

  /** Starts the app, closes the start's dialogs and opens the sheet from Me by its button. */
  private static Screen open(String button) {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    return SignIn.tap(phone, button);
  }

  @Test
  public void aNewDeviceSignsInWithThePasswordAndTheEmailedCode() {
    Screen phone = open("Sign in");
    SignIn.inSheet(phone, "ada@app.example", "lantern-2024");
    assertEquals(SignIn.ADA_ID, sessionMember());
    // The sheet closed once /api/me confirmed Ada; the Me page now greets her.
    assertEquals(1, phone.windows().size());
    assertTrue(phone.text(), phone.text().contains("Ada"));
    // The device is trusted now: the next sign-in needs no code.
    assertEquals(1, StandIns.state().member(SignIn.ADA_ID).optJSONArray("devices").length());
  }

  @Test
  public void aWrongPasswordIsRefusedAndAWrongCodeAsksAgain() {
    Screen phone = open("Sign in");
    phone.type("Account or email", SignIn.ADA).type("Password", "lantern-2025");
    SignIn.press(phone, "Sign in");
    assertTrue(phone.text().contains("That account or password is incorrect."));

    phone.type("Password", SignIn.ADA_PASSWORD);
    SignIn.press(phone, "Sign in");
    assertTrue(phone.text().contains("Sent to a**@app.example"));
    String code = AccountRoutes.lastCode(SignIn.ADA);
    // The wrong code is any six digits that differ from the real one: 000000, or 111111 when the
    // real code happens to be 000000.
    String wrong = code.equals("000000") ? "111111" : "000000";
    phone.type("Verification code", wrong);
    assertTrue(phone.text().contains("That verification code is incorrect."));
    assertEquals("", sessionMember());
    phone.type("Verification code", code);
    // Typing the right code is enough to finish signing in; no button is pressed.
    assertEquals(SignIn.ADA_ID, sessionMember());
  }

  @Test
  public void registeringConfirmsTheAddressAndSignsTheNewMemberIn() {
    Screen phone = open("Register");
    phone.type("Your name", "Grace").type("Email address", "grace@app.example")
        .type("New password", "Compile-1952").type("Confirm password", "Compile-1952");
    SignIn.press(phone, "Send a code");
    phone.type("Verification code", AccountRoutes.lastCode("grace@app.example"));

    String userId = sessionMember();
    // Only the prefix of the new member's id is fixed, so only the prefix is checked.
    assertTrue(userId, userId.startsWith("member:grace"));
    JSONObject grace = StandIns.state().member(userId);
    assertEquals("Compile-1952", grace.optString("password"));
    assertTrue(phone.text().contains("Grace"));
  }

  @Test
  public void recoverySetsANewPasswordThatThenSignsIn() {
    Screen phone = open("Sign in").tap("Forgot password?");
    phone.type("Email address", SignIn.ADA);
    SignIn.press(phone, "Send a code");
    assertTrue(phone.text().contains("If the address is registered"));
    phone.type("Verification code", AccountRoutes.lastCode(SignIn.ADA))
        .type("New password", "Lantern-2025!").type("Confirm password", "Lantern-2025!");
    SignIn.press(phone, "Update password");
    assertTrue(phone.text().contains("Password updated. Sign in to continue."));
    assertEquals("Lantern-2025!", StandIns.state().member(SignIn.ADA_ID).optString("password"));

    String first = AccountRoutes.lastCode(SignIn.ADA);
    SignIn.inSheet(phone, SignIn.ADA, "Lantern-2025!");
    // Signing in on this device after recovery sends a fresh code, so the last code must differ
    // from the one used for recovery.
    assertNotEquals(first, AccountRoutes.lastCode(SignIn.ADA));
    assertEquals(SignIn.ADA_ID, sessionMember());
  }

  @Test
  public void weakPasswordsNeverLeaveTheRegisterForm() {
    Screen phone = open("Register");
    phone.type("Your name", "Grace").type("Email address", "grace@app.example")
        .type("New password", "compile-1952").type("Confirm password", "compile-1952");
    SignIn.press(phone, "Send a code");
    // The all-lowercase password fails the strength rule, and account.outbox stays empty, so no
    // code was ever sent.
    assertTrue(phone.text().contains("Use 8–128 characters, including an uppercase letter"));
    assertEquals(0, StandIns.state().list("account.outbox").length());
  }
}
