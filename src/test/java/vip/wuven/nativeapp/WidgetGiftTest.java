package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vip.wuven.nativeapp.WidgetsTest.place;
import static vip.wuven.nativeapp.WidgetsTest.shown;
import static vip.wuven.nativeapp.WidgetsTest.until;
import static vip.wuven.nativeapp.WidgetsTest.update;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.standin.WalletRoutes;

/** The Xiwu card on the home screen and the coin gift for placing a widget (once a phone). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class WidgetGiftTest {
  @Test
  public void thePlacedXiwuCardShowsTheDayAndEarnsTheGiftOnce() {
    Screen phone = SignIn.ada(Screen.start());
    long before = WalletRoutes.available(StandIns.state(), SignIn.ADA_ID);
    int xiwu = place(51, NativeXiwuWidget.class);
    update(NativeXiwuWidget.class, xiwu);
    // The card asks service.example for the day's almanac: its lunar date joins Xiwu's name.
    until(() -> shown(xiwu).contains("Xiwu · "), "the Xiwu card drawn with the almanac");

    SignIn.tap(phone, "Home");
    SignIn.tap(phone, "Claim gift");
    phone.settle();
    assertTrue(phone.text(), phone.text().contains("Added to your Wu Coin wallet"));
    JSONArray claims = StandIns.state().list("widgets.claims");
    assertEquals(1, claims.length());
    long paid = claims.optJSONObject(0).optLong("amountMinor");
    assertEquals(before + paid, WalletRoutes.available(StandIns.state(), SignIn.ADA_ID));
    // The claim registered this device for the widgets on the way and, as Ada has not linked
    // the widgets to her account, took the token back after.
    JSONObject tokens = StandIns.state().area("account").optJSONObject("widgetTokens")
        .optJSONObject(SignIn.ADA_ID);
    assertEquals(0, tokens.length());

    // Another member on the same phone is turned away.
    SignIn.tap(phone, "Me");
    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign out");
    SignIn.press(phone, "Sign out");
    SignIn.ready(SignIn.as(phone, "lin@app.example", "willow-2024"));
    // Sol's call rings for Lin when she first looks (the seed's); she declines it.
    SignIn.tap(phone, "Decline");
    SignIn.tap(phone, "Home");
    SignIn.tap(phone, "Claim gift");
    phone.settle();
    assertTrue(phone.text(), phone.text().contains("This phone has already claimed the gift."));
    assertEquals(1, StandIns.state().list("widgets.claims").length());
  }
}
