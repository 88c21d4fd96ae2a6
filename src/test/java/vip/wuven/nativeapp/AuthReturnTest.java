package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import vip.wuven.android.MainActivity;
import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

/** Google's return link and biometric sign-in, both ending in a confirmed session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class AuthReturnTest {
  private static String sessionMember() {
    String token = NativeSession.get(RuntimeEnvironment.getApplication()).snapshot().member;
    JSONObject member = StandIns.state().memberForToken(token);
    return member == null ? "" : member.optString("userId");
  }

  /**
   * Encodes one token segment as URL-safe Base64 with no padding and no line breaks, the form used
   * by JWT segments.
   */
  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /** The ID token Google's page would hand back for this attempt's nonce. */
  private static String idToken(String nonce, String email) throws Exception {
    JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
        .put("sub", "google-" + email.hashCode()).put("email", email)
        .put("email_verified", true).put("nonce", nonce);
    // Only the header and claims are built here; the third segment is a fixed string.
    return part("{\"alg\":\"RS256\"}") + "." + part(claims.toString()) + ".c2lnbmF0dXJl";
  }

  private static Screen sheet() {
    Screen phone = SignIn.ready(Screen.start());
    SignIn.tap(phone, "Me");
    return SignIn.tap(phone, "Sign in");
  }

  @Test
  public void googlesReturnLinkSignsTheMemberIn() throws Exception {
    Screen phone = sheet();
    SignIn.tap(phone, "Continue with Google");
    Intent browser = shadowOf(phone.activity).getNextStartedActivity();
    assertNotNull(browser);
    Uri page = browser.getData();
    assertEquals("auth.example", page.getHost());

    // The return link carries the built token together with the state value the app put on the
    // page it opened.
    Uri back = Uri.parse("wuven-app://auth/google-native").buildUpon()
        .appendQueryParameter("credential", idToken(page.getQueryParameter("nonce"), SignIn.ADA))
        .appendQueryParameter("state", page.getQueryParameter("state")).build();
    // The browser finds the app for the link through the package manager.
    Intent link = new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolving the link through the package manager shows that the manifest sends the wuven-app
    // scheme to MainActivity.
    assertEquals(MainActivity.class.getName(), phone.activity.getPackageManager()
        .resolveActivity(link, 0).activityInfo.name);
    // newIntent hands the link to the activity that is already running, as happens when a browser
    // opens the app again.
    phone.controller.newIntent(link);
    phone.waitFor(500);

    assertEquals(SignIn.ADA_ID, sessionMember());
    // A single remaining window means the sign-in sheet has closed.
    assertEquals(1, phone.windows().size());
    assertTrue(StandIns.state().member(SignIn.ADA_ID).has("googleSub"));
  }

  @Test
  public void aReturnLinkForAnotherAttemptIsRefused() throws Exception {
    Screen phone = sheet();
    SignIn.tap(phone, "Continue with Google");
    Uri page = shadowOf(phone.activity).getNextStartedActivity().getData();
    Uri forged = Uri.parse("wuven-app://auth/google-native").buildUpon()
        .appendQueryParameter("credential", idToken("wuven-android-v1-" + "0".repeat(64),
            SignIn.ADA))
        .appendQueryParameter("state", page.getQueryParameter("state")).build();
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, forged));
    phone.waitFor(500);
    assertEquals("", sessionMember());
    assertTrue(phone.text().contains("This Google sign-in has expired. Start again."));
  }

  @Test
  public void biometricSignInUsesTheKeyEnabledOnThisDevice() {
    ShadowBiometricManager reader = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    // Reporting strong biometrics as available is what makes the settings page offer the option.
    reader.setCanAuthenticate(true);
    reader.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    Screen phone = SignIn.ada(Screen.start());
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign-in & notifications");
    SignIn.tap(phone, "Face or fingerprint sign-in");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    phone.settle();
    assertEquals(1, StandIns.state().list("account.appKeys").length());

    // Once the session has ended at the server, the sheet offers the key and the reader's answer
    // signs Ada in again. (Signing out on purpose forgets the key.)
    StandIns.state().signOutEverywhere(SignIn.ADA_ID);
    assertEquals("", sessionMember());
    // Two backs leave the settings pages before the sheet is opened again from Me.
    phone.back().back();
    SignIn.tap(phone, "Home");
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Sign in");
    SignIn.tap(phone, "Sign in with biometrics");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    phone.waitFor(500);
    assertEquals(SignIn.ADA_ID, sessionMember());
    assertEquals(1, phone.windows().size());
  }

  @Test
  public void android10OffersNoBiometricSignIn() {
    ShadowBiometricManager reader = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    reader.setCanAuthenticate(true);
    Screen phone = SignIn.ada(Screen.start());
    int sdk = Build.VERSION.SDK_INT;
    // Its keystore can't keep a short-lived key to biometrics alone.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      SignIn.tap(phone, "Settings");
      SignIn.tap(phone, "Sign-in & notifications");
      assertTrue(phone.text().contains("Messages & important updates"));
      assertTrue(!phone.text().contains("Face or fingerprint sign-in"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void signingOutForgetsTheBiometricKey() {
    ShadowBiometricManager reader = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    reader.setCanAuthenticate(true);
    reader.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    Screen phone = SignIn.ada(Screen.start());
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign-in & notifications");
    SignIn.tap(phone, "Face or fingerprint sign-in");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    phone.settle().back();
    SignIn.tap(phone, "Sign out");
    // Sign out is confirmed in a second step. Afterwards the sheet offers only the password form,
    // because the key was forgotten along with the session.
    SignIn.press(phone, "Sign out");
    assertEquals("", sessionMember());
    SignIn.tap(phone, "Home");
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Sign in");
    assertTrue(phone.text().contains("Forgot password?"));
    assertTrue(!phone.text().contains("Sign in with biometrics"));
  }
}
