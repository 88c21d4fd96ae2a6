package vip.wuven.nativeapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;

/** The member hub under Me: a guest's and a member's view, with the shop row once it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class MemberHubTest {
  @Test
  public void aGuestIsInvitedToSignInAndAMemberSeesTheirAccount() {
    Screen phone = Checkout.start(false);
    Checkout.tap(phone, "Me");
    String guest = Checkout.shows(phone, "Wuven shop");
    assertTrue(guest, guest.contains("Welcome to Wuven"));
    assertTrue(guest.contains("Register"));
    assertFalse(guest.contains("Shop orders"));

    StandIns.signIn("member:ada");
    // What the sign-in sheet does once the server confirmed the member.
    ((NativeActivity) phone.activity).signedIn(null);
    // Shop orders appears only for a member, so finding it shows the page was rebuilt after
    // sign-in.
    String member = Checkout.shows(phone, "Shop orders");
    assertTrue(member, member.contains("Ada"));
    assertTrue(member.contains("member:ada"));
    assertTrue(member.contains("Wuven shop"));
    assertFalse(member.contains("Welcome to Wuven"));
  }

  @Test
  public void theShopRowStaysAwayWhileTheShopIsClosed() throws Exception {
    Screen phone = Checkout.start(false);
    // Set before Me is opened, so the page is built with the shop already closed.
    StandIns.state().area("shop").put("open", false);
    Checkout.tap(phone, "Me");
    String page = Checkout.shows(phone, "Help & guides");
    assertTrue(page.contains("Knowledge library"));
    assertFalse(page.contains("Wuven shop"));
  }
}
