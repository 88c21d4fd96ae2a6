package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;
import vip.wuven.standin.PaymentRoutes;
import vip.wuven.standin.State;
import vip.wuven.standin.WalletRoutes;

/** The coin wallet: balance and ledger filters, a top-up left unpaid, refunds and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class WalletTest {
  /**
   * SPENT_TOPUP is the requestId of a seeded payment session and UNSPENT_SESSION the id of
   * another. The refund test expects a refund under review on the second and none on the first.
   */
  private static final String SPENT_TOPUP = "480cfe18-c59a-467b-8666-8418cbc54c2f";
  private static final String UNSPENT_SESSION = "27165600-fd9a-4a11-953e-7ba1f24bd668";

  /**
   * Opens the wallet signed in and waits for the Consultation · Mira row, so the ledger has loaded
   * before any filter is tapped.
   */
  private static Screen wallet() {
    Screen phone = Checkout.start(true);
    Checkout.tap(phone, "Me", "Wu Coin wallet");
    Checkout.shows(phone, "Consultation · Mira");
    return phone;
  }

  /** Starts a top-up of 12.50 coins and closes the card form; returns the new top-up's id. */
  private static String topUp(Screen phone) {
    Checkout.tap(phone, "Top up");
    phone.type("Top-up amount (USD)", "12.50");
    Checkout.tap(phone, "Review top-up");
    assertTrue(Checkout.shows(phone, "USD 12.50").contains("Credit · 12.50 Wu Coins"));
    Checkout.tap(phone, "Continue to payment");
    phone.type("Search country, region or code", "Japan");
    Checkout.pick(phone, "Japan · JP");
    // RESULT_CANCELED is the card form closing without payment, which leaves the top-up unpaid.
    assertEquals(Activity.RESULT_CANCELED, Checkout.card(phone));
    JSONArray topups = WalletRoutes.account(StandIns.state(), "member:ada").optJSONArray("topups");
    // The new top-up is the last entry in the account's topups array.
    return topups.optJSONObject(topups.length() - 1).optString("id");
  }

  @Test
  public void theLedgerFiltersAndATopUpIsLeftUnpaid() {
    Screen phone = wallet();
    String page = phone.text();
    // The All view shows a balance of 41 and the +20 credit. Out hides credits, and In hides
    // spending such as the consultation.
    assertTrue(page, page.contains("41\n") && page.contains("+20 Wu Coins"));
    Checkout.tap(phone, "Out");
    page = phone.text();
    assertTrue(page.contains("−29 Wu Coins"));
    assertFalse(page.contains("+20 Wu Coins"));
    Checkout.tap(phone, "In");
    page = phone.text();
    assertTrue(page.contains("+50 Wu Coins"));
    assertFalse(page.contains("Consultation · Mira"));

    String id = topUp(phone);
    page = Checkout.shows(phone, "Top-ups in progress");
    assertTrue(page, page.contains("Checkout closed."));
    assertTrue(page.contains("12.50 Wu Coins"));
    assertEquals(1250, State.find(WalletRoutes.account(StandIns.state(), "member:ada")
        .optJSONArray("topups"), "id", id).optLong("amountMinor"));
    // The payment request is ready but its latest session is unpaid, so the balance stays at 41
    // coins (4100).
    assertEquals("ready", PaymentRoutes.request(StandIns.state(), id).optString("status"));
    assertEquals("unpaid", PaymentRoutes.latestSession(StandIns.state(), id).optString("status"));
    assertEquals(4100, WalletRoutes.available(StandIns.state(), "member:ada"));
  }

  @Test
  public void aTopUpIsCreditedOnlyAfterTheProviderReportsItPaidAndACheck() {
    Screen phone = wallet();
    String id = topUp(phone);
    Checkout.tap(phone, "12.50 Wu Coins", "Check this payment");
    assertTrue(Checkout.shows(phone, "Awaiting payment").contains("Top-ups in progress"));
    assertEquals(4100, WalletRoutes.available(StandIns.state(), "member:ada"));

    PaymentRoutes.markPaid(StandIns.state(), id);
    Checkout.tap(phone, "12.50 Wu Coins", "Check this payment");
    String page = Checkout.shows(phone, "Top-up credited");
    // 41 + 12.50 = 53.50 coins, stored as 5350.
    assertTrue(page, page.contains("53.50"));
    assertEquals(5350, WalletRoutes.available(StandIns.state(), "member:ada"));
  }

  @Test
  public void onlyAnUnspentTopUpCanBeRefundedAndItsCoinsAreHeld() {
    Screen phone = wallet();
    Checkout.tap(phone, "Refund an unused top-up");
    String dialog = phone.text();
    // The 50-coin top-up paid for a consultation in part, so only the 20-coin one is offered.
    assertEquals(1, dialog.split("Request a refund", -1).length - 1);
    Checkout.tap(phone, "Request a refund", "Confirm refund request");
    String page = Checkout.shows(phone, "held for a refund in progress");
    assertTrue(page, page.contains("Refund processing"));
    JSONObject session = State.find(StandIns.state().list("payments.sessions"), "id",
        UNSPENT_SESSION);
    assertEquals("review", session.optJSONObject("refund").optString("state"));
    // The 20-coin top-up is held, so 41 − 20 = 21 coins remain available (2100).
    assertEquals(2100, WalletRoutes.available(StandIns.state(), "member:ada"));
    // The session of the partly spent top-up has no refund object.
    assertNull(State.find(StandIns.state().list("payments.sessions"), "requestId", SPENT_TOPUP)
        .optJSONObject("refund"));
  }

  /** A Stripe top-up opens only Stripe's own https page; one without a page goes to the site. */
  @Test
  public void hostedCheckoutOnlyOpensStripesOwnPage() throws Exception {
    JSONObject session = new JSONObject().put("provider", "stripe")
        .put("checkoutUrl", "https://checkout.stripe.com/c/pay/cs_123");
    // The host is compared exactly, so a look-alike domain, plain http or another provider each
    // give null below.
    assertEquals("checkout.stripe.com", NativeHostedCheckout.stripePage(session).getHost());
    assertNull(NativeHostedCheckout.stripePage(session.put("checkoutUrl",
        "https://checkout.stripe.com.example/c/pay/cs_123")));
    assertNull(NativeHostedCheckout.stripePage(session.put("checkoutUrl",
        "http://checkout.stripe.com/c/pay/cs_123")));
    assertNull(NativeHostedCheckout.stripePage(session.put("provider", "paypal")
        .put("checkoutUrl", "https://checkout.stripe.com/c/pay/cs_123")));
    JSONObject form = new JSONObject().put("provider", "stripe").put("providerId", "cs_456");
    // A Stripe session without a checkoutUrl goes to the website form; adding a URL makes the
    // check false.
    assertTrue(NativeHostedCheckout.websiteForm(form));
    assertFalse(NativeHostedCheckout.websiteForm(form.put("checkoutUrl", "https://checkout.stripe.com/x")));
  }

  /** Amount entry: whole coins with up to two decimals, 1 to 1000 coins. */
  @Test
  public void topUpAmountsAreReadAsCentsWithinTheLimits() {
    // A comma counts as the decimal point: "12,5" gives 1250. Amounts of 0.99 and 1000.01 fall
    // outside 1 to 1000, and 12.345 has three decimals, so each gives -1.
    assertEquals(1250, NativeWalletTopupData.coinMinor("12,5"));
    assertEquals(100_000, NativeWalletTopupData.coinMinor("1000"));
    assertEquals(-1, NativeWalletTopupData.coinMinor("0.99"));
    assertEquals(-1, NativeWalletTopupData.coinMinor("1000.01"));
    assertEquals(-1, NativeWalletTopupData.coinMinor("12.345"));
  }
}
