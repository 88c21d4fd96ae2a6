package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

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

/** The shop: browsing to an order left unpaid, the orders pages and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class ShopTest {
  /** Signs Ada in, opens the shop from Me, puts the candle in the bag and orders it to Japan. */
  private static Screen order() {
    Screen phone = Checkout.start(true);
    Checkout.tap(phone, "Me", "Wuven shop");
    // The shop page is expected to show a timed price.
    assertTrue(Checkout.shows(phone, "The Wuven Shop").contains("Timed price"));
    // Checkout.tap taps each label in turn, from the product to the country picker.
    Checkout.tap(phone, "Moon-phase scented candle", "Add to bag", "Bag · 1", "Check out · 1",
        "Select country or region");
    Checkout.pick(phone, "Japan");
    phone.type("Recipient", "Ada Lovelace").type("Phone", "+81 75 123 4567")
        .type("City", "Kyoto").type("Street address", "1 Lantern Lane");
    Checkout.tap(phone, "Review order");
    // The review page shows the total in Wu Coins; the stored order keeps it in minor units, 26
    // coins being 2600.
    assertTrue(Checkout.shows(phone, "Total · 26 Wu Coins").contains("Total · 26 Wu Coins"));
    Checkout.tap(phone, "Place order");
    Checkout.shows(phone, "Order placed.");
    return phone;
  }

  private static JSONObject onlyNewOrder() {
    JSONArray orders = StandIns.state().list("shop.orders");
    // The order just placed is the last entry; the seeded flag check makes sure a seeded order was
    // not picked up instead.
    JSONObject order = orders.optJSONObject(orders.length() - 1);
    assertFalse(order.optBoolean("seeded"));
    return order;
  }

  @Test
  public void anOrderIsPlacedAndItsCardPaymentStaysUnpaid() {
    Screen phone = order();
    String page = phone.text();
    assertTrue(page, page.contains("Order placed."));
    assertTrue(page.contains("To pay"));
    JSONObject order = onlyNewOrder();
    assertEquals("pending_payment", order.optString("status"));
    assertEquals(2600, order.optLong("totalMinor"));
    assertEquals("JP", order.optJSONObject("address").optString("country"));

    Checkout.tap(phone, "Continue payment", "Continue to payment");
    phone.type("Search country, region or code", "Japan");
    Checkout.pick(phone, "Japan · JP");
    // Checkout.card returns the card form's result; RESULT_CANCELED means it closed without
    // paying.
    assertEquals(Activity.RESULT_CANCELED, Checkout.card(phone));

    assertTrue(Checkout.shows(phone, "Check here after paying.").contains("To pay"));
    assertEquals("pending_payment", onlyNewOrder().optString("status"));
    // The payment request stays ready and its latest session unpaid, matching the still pending
    // order.
    JSONObject request = PaymentRoutes.request(StandIns.state(), order.optString("paymentRequestId"));
    assertEquals("ready", request.optString("status"));
    assertEquals("unpaid", PaymentRoutes.latestSession(StandIns.state(),
        request.optString("id")).optString("status"));
  }

  @Test
  public void theOrderTurnsPaidOnlyAfterTheProviderReportsItAndACheck() {
    Screen phone = order();
    // A check before any payment leaves the order pending.
    Checkout.tap(phone, "Check payment status");
    assertTrue(Checkout.shows(phone, "Continue payment").contains("To pay"));
    assertEquals("pending_payment", onlyNewOrder().optString("status"));

    PaymentRoutes.markPaid(StandIns.state(), startSession(phone));
    Checkout.tap(phone, "Check payment status");
    assertTrue(Checkout.shows(phone, "Preparing to ship").contains("Preparing to ship"));
    assertEquals("paid", onlyNewOrder().optString("status"));
  }

  /** Opens a card session for the new order and closes the card form; returns the request id. */
  private static String startSession(Screen phone) {
    Checkout.tap(phone, "Continue payment", "Continue to payment");
    phone.type("Search country, region or code", "Japan");
    Checkout.pick(phone, "Japan · JP");
    // The card form's result is ignored; only the session it opened matters.
    Checkout.card(phone);
    return onlyNewOrder().optString("paymentRequestId");
  }

  @Test
  public void cancellingAnUnpaidOrderFreesItsStock() {
    Screen phone = order();
    // Stock shows 4 after ordering one candle; the cancel below should bring it back to 5.
    assertTrue(candle(phone).contains("Only 4 left"));
    // The order's reference is the row to tap in the To pay list, and the second cancel label
    // confirms.
    Checkout.tap(phone, "Me", "Shop orders", "To pay", onlyNewOrder().optString("reference"),
        "Cancel unpaid order", "Cancel order");
    assertTrue(Checkout.shows(phone, "Cancelled").contains("Cancelled"));
    JSONObject order = onlyNewOrder();
    assertEquals("cancelled", order.optString("status"));
    assertEquals("cancelled", PaymentRoutes.request(StandIns.state(),
        order.optString("paymentRequestId")).optString("status"));
    assertTrue(candle(phone).contains("Only 5 left"));
  }

  /** The candle's page, opened afresh from Me. */
  private static String candle(Screen phone) {
    Checkout.tap(phone, "Me", "Wuven shop", "Moon-phase scented candle");
    return Checkout.shows(phone, "left");
  }

  @Test
  public void theOrdersListLeadsToAShippedOrderWhoseDeliveryIsConfirmed() {
    Screen phone = Checkout.start(true);
    // WS-0907 is a seeded order waiting in To receive.
    Checkout.tap(phone, "Me", "Shop orders", "To receive", "WS-0907");
    String page = Checkout.shows(phone, "Carrier");
    assertTrue(page, page.contains("Carrier · SF Express"));
    assertTrue(page.contains("Tracking number · SF1029384756"));
    // The first tap asks and the second confirms.
    Checkout.tap(phone, "Confirm delivery", "Confirm delivery");
    assertTrue(Checkout.shows(phone, "Completed").contains("Completed"));
    JSONObject order = State.find(StandIns.state().list("shop.orders"), "reference", "WS-0907");
    assertEquals("completed", order.optString("status"));
  }

  /** Signed-in picks follow a saved exploration tool and leave out what is in the bag. */
  @Test
  public void picksFollowASavedToolAndSkipTheBag() throws Exception {
    // Three products at the same price and stock; only the second has sales, 90 of them.
    String[] ids = {"7911d7bd-f149-4d35-8286-ffe5b52d76e8", "60585e22-35ec-4f87-b923-f398a4117eb7",
        "6f98b95a-345d-428d-bb90-5413f3f54190"};
    String[] titles = {"Moon candle", "Paper notebook", "Moon oracle deck"};
    JSONArray products = new JSONArray();
    for (int i = 0; i < ids.length; i++) {
      products.put(new JSONObject().put("id", ids[i]).put("title", titles[i]).put("priceMinor", 1500)
          .put("stock", 3).put("available", true).put("sold", i == 1 ? 90 : 0)
          .put("variants", new JSONArray()));
    }
    // The body is shaped like the server's catalog response, status field included.
    NativeShopData.Catalog catalog = NativeShopData.Catalog.read(new JSONObject()
        .put("_httpStatus", 200).put("open", true).put("provider", "airwallex")
        .put("zones", new JSONArray()).put("products", products));
    NativeShopPicks.Signals signals = new NativeShopPicks.Signals();
    signals.signedIn = true;
    // One favorite tool, viewed 4 times and last viewed now.
    signals.tools = NativeShopPicks.tools(new JSONObject().put("_httpStatus", 200)
        .put("tools", new JSONArray().put(new JSONObject().put("id", "moon").put("favorite", true)
            .put("views", 4).put("lastViewedAt", System.currentTimeMillis()))));
    // The first product is in the bag, so it must not be picked.
    signals.bag = java.util.Collections.singletonList(ids[0]);
    NativeShopPicks.Result result = NativeShopPicks.forYou(catalog.products, signals, 2);
    assertTrue(result.personal);
    // The test expects the favorite tool to put the oracle deck first, ahead of the notebook's 90
    // sales.
    assertEquals("Moon oracle deck", result.picks.get(0).product.title);
    assertEquals("favoriteTool", result.picks.get(0).reason.kind);
    for (NativeShopPicks.Pick pick : result.picks) assertFalse(ids[0].equals(pick.product.id));
  }

  /** Quotes: free shipping from the zone's threshold, and no quote above the stock left. */
  @Test
  public void aQuoteShipsFreeFromTheThresholdAndRefusesMoreThanTheStock() throws Exception {
    String notebook = "60585e22-35ec-4f87-b923-f398a4117eb7";
    // One zone for JP with an 800 fee that drops to 0 from 6000, and a notebook at 1500 with 4 in
    // stock.
    JSONObject body = new JSONObject()
        .put("_httpStatus", 200).put("open", true).put("provider", "airwallex")
        .put("zones", new JSONArray().put(new JSONObject()
            .put("id", "e11cfe46-6870-4dc7-b6bd-fe96ba546b97").put("feeMinor", 800)
            .put("freeOverMinor", 6000).put("countries", new JSONArray().put("JP"))))
        .put("products", new JSONArray().put(new JSONObject().put("id", notebook)
            .put("title", "Notebook").put("priceMinor", 1500).put("stock", 4)
            .put("available", true).put("variants", new JSONArray())));
    NativeShopData.Catalog catalog = NativeShopData.Catalog.read(body);
    Map<String, Integer> bag = new LinkedHashMap<>();
    // Bag keys are product id, a colon, then the variant, here empty.
    bag.put(notebook + ":", 3);
    NativeShopData.Quote under = NativeShopData.Quote.read(catalog, bag, "JP");
    assertEquals(800, under.shipping);
    // 3 × 1500 = 4500 is under 6000, so shipping costs 800 and the total is 5300.
    assertEquals(5300, under.total);
    bag.put(notebook + ":", 4);
    // 4 × 1500 = 6000 reaches the threshold, so shipping is free.
    assertEquals(0, NativeShopData.Quote.read(catalog, bag, "JP").shipping);
    // No zone covers US, so the quote's total is -1.
    assertEquals(-1, NativeShopData.Quote.read(catalog, bag, "US").total);
    bag.put(notebook + ":", 5);
    // 5 is more than the 4 in stock, so there is no quote at all.
    assertNull(NativeShopData.Quote.read(catalog, bag, "JP"));
  }
}
