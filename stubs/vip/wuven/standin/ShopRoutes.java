/*
 * Stand-in routes for the shop (part of the app.example stand-in, see StandIn): GET /api/shop
 * answers the catalog from the seed's "shop" area (products with the stock that open orders leave,
 * the delivery zones, whether the shop is open and which card provider it takes); GET
 * /api/shop/recommend the member's recent exploration tools; GET/POST /api/shop/orders the member's
 * orders and a new order, priced here again and refused when the prices the app showed have moved;
 * POST .../{id}/cancel and .../{id}/receive change an order. A new order opens an unpaid payment
 * request (PaymentRoutes); only a paid request, which a test alone can bring about, marks the order
 * paid. Timed prices fall back to the list price once their end has passed.
 */
package vip.wuven.standin;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopRoutes {
  /** The payment request source of shop orders. */
  static final String SOURCE = "shop_order";
  /** Order statuses that count as bought (sold counts, the app's "bought" picks). */
  private static final String[] BOUGHT = {"paid", "shipped", "completed"};

  private ShopRoutes() {}

  public static void register(Routes routes) {
    PaymentRoutes.onPaid(SOURCE, ShopRoutes::settled);
    routes.get("/api/shop", ShopRoutes::catalog);
    routes.get("/api/shop/recommend", ShopRoutes::recommend);
    routes.get("/api/shop/orders", ShopRoutes::orders);
    routes.post("/api/shop/orders", ShopRoutes::order);
    routes.post("/api/shop/orders/{id}/cancel", ShopRoutes::cancel);
    routes.post("/api/shop/orders/{id}/receive", ShopRoutes::receive);
  }

  private static JSONObject shop(Req req) {
    return req.state.area("shop");
  }

  // ── catalog ──────────────────────────────────────────────────────────────────────────────

  private static Object catalog(Req req) {
    JSONObject shop = shop(req);
    JSONArray products = new JSONArray();
    JSONArray seeded = req.state.list("shop.products");
    for (int i = 0; i < seeded.length(); i++) {
      JSONObject product = seeded.optJSONObject(i);
      if (product != null && product.optBoolean("listed", true)) {
        products.put(req.localObject(shown(req, product)));
      }
    }
    return State.obj("open", shop.optBoolean("open"), "provider", shop.optString("provider"),
        "sellerName", shop.optString("sellerName"), "now", Instant.now().toString(),
        "zones", req.localArray(shop.optJSONArray("zones")), "products", products);
  }

  /** A product as the catalog shows it: stock left, sold count and the price of this moment. */
  private static JSONObject shown(Req req, JSONObject product) {
    JSONObject out = State.copy(product);
    out.remove("listed");
    timedPrice(out);
    JSONArray variants = out.optJSONArray("variants");
    boolean any = false;
    if (variants != null && variants.length() > 0) {
      for (int i = 0; i < variants.length(); i++) {
        JSONObject variant = variants.optJSONObject(i);
        timedPrice(variant);
        if (!variant.isNull("stock")) {
          State.put(variant, "stock", Math.max(0, variant.optInt("stock")
              - reserved(req, product.optString("id"), variant.optString("id"))));
        }
        any |= variant.isNull("stock") || variant.optInt("stock") > 0;
      }
    } else if (out.has("stock")) {
      if (!out.isNull("stock")) {
        State.put(out, "stock", Math.max(0, out.optInt("stock")
            - reserved(req, product.optString("id"), "")));
      }
      any = out.isNull("stock") || out.optInt("stock") > 0;
    }
    State.put(out, "available", product.optBoolean("available", true) && any);
    State.put(out, "sold", product.optInt("sold") + boughtUnits(req, product.optString("id")));
    return out;
  }

  /** Once saleEndsAt has passed, the list price is the price again and the sale fields go. */
  private static void timedPrice(JSONObject item) {
    String ends = item.optString("saleEndsAt");
    if (ends.isEmpty()) return;
    boolean over;
    try {
      over = !Instant.parse(ends).isAfter(Instant.now());
    } catch (RuntimeException unreadable) {
      over = true;
    }
    if (!over) return;
    if (item.optLong("listPriceMinor") > 0) State.put(item, "priceMinor", item.optLong("listPriceMinor"));
    item.remove("listPriceMinor");
    item.remove("saleEndsAt");
  }

  /** Units of a product (and variant, "" for none) held by orders that are not cancelled. */
  private static int reserved(Req req, String productId, String variantId) {
    int units = 0;
    JSONArray orders = req.state.list("shop.orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      // Seeded history already came out of the seed's stock; only orders made here hold units.
      if (order == null || order.optBoolean("seeded")
          || "cancelled".equals(order.optString("status"))) continue;
      JSONArray items = order.optJSONArray("items");
      for (int j = 0; items != null && j < items.length(); j++) {
        JSONObject item = items.optJSONObject(j);
        if (productId.equals(item.optString("productId"))
            && variantId.equals(item.isNull("variantId") ? "" : item.optString("variantId"))) {
          units += item.optInt("quantity");
        }
      }
    }
    return units;
  }

  private static int boughtUnits(Req req, String productId) {
    int units = 0;
    JSONArray orders = req.state.list("shop.orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      if (order == null || order.optBoolean("seeded") || !bought(order)) continue;
      JSONArray items = order.optJSONArray("items");
      for (int j = 0; items != null && j < items.length(); j++) {
        if (productId.equals(items.optJSONObject(j).optString("productId"))) {
          units += items.optJSONObject(j).optInt("quantity");
        }
      }
    }
    return units;
  }

  private static boolean bought(JSONObject order) {
    for (String status : BOUGHT) if (status.equals(order.optString("status"))) return true;
    return false;
  }

  /** The member's recent exploration tools, as the shop's picks weigh them. */
  private static Object recommend(Req req) {
    req.requireMember();
    JSONObject uses = shop(req).optJSONObject("toolUse");
    JSONArray seen = uses == null ? null : uses.optJSONArray(req.userId());
    JSONArray tools = new JSONArray();
    for (int i = 0; seen != null && i < seen.length(); i++) {
      JSONObject use = seen.optJSONObject(i);
      long at;
      try {
        at = Instant.parse(use.optString("lastViewedAt")).toEpochMilli();
      } catch (RuntimeException unreadable) {
        at = 0;
      }
      tools.put(State.obj("id", use.optString("id"), "favorite", use.optBoolean("favorite"),
          "views", use.optInt("views"), "lastViewedAt", at == 0 ? JSONObject.NULL : at));
    }
    return State.obj("tools", tools);
  }

  // ── orders ───────────────────────────────────────────────────────────────────────────────

  private static Object orders(Req req) {
    req.requireMember();
    JSONArray out = new JSONArray();
    JSONArray orders = req.state.list("shop.orders");
    for (int i = orders.length() - 1; i >= 0; i--) {
      JSONObject order = orders.optJSONObject(i);
      if (order != null && req.userId().equals(order.optString("userId"))) {
        out.put(view(req, order));
      }
    }
    return State.obj("orders", out);
  }

  /** The order as the app sees it. */
  private static JSONObject view(Req req, JSONObject order) {
    JSONObject out = req.localObject(order);
    out.remove("userId");
    out.remove("requestKey");
    out.remove("seeded");
    return out;
  }

  private static JSONObject owned(Req req) {
    req.requireMember();
    JSONObject order = State.find(req.state.list("shop.orders"), "id", req.param("id"));
    if (order == null || !req.userId().equals(order.optString("userId"))) throw Fail.missing();
    return order;
  }

  /**
   * Places an order: the items are priced against the catalog of this moment and the totals must
   * equal what the app showed; the stock they take is held until the order is cancelled. The same
   * requestKey from the same member answers the order it already made.
   */
  private static Object order(Req req) {
    req.requireMember();
    if (!req.body.optBoolean("confirm")) throw Fail.bad("confirm_required");
    String key = req.str("requestKey");
    if (!key.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw Fail.bad("invalid_request_key");
    JSONArray orders = req.state.list("shop.orders");
    for (int i = 0; i < orders.length(); i++) {
      JSONObject earlier = orders.optJSONObject(i);
      if (req.userId().equals(earlier.optString("userId"))
          && key.equals(earlier.optString("requestKey"))) {
        return State.obj("order", view(req, earlier));
      }
    }
    JSONObject shop = shop(req);
    if (!shop.optBoolean("open")) throw new Fail(409, "shop_closed");
    JSONObject address = req.body.optJSONObject("address");
    if (!validAddress(address)) throw Fail.bad("invalid_address");
    JSONObject zone = zone(shop, address.optString("country"));
    if (zone == null) throw new Fail(409, "no_delivery");

    JSONArray wanted = req.body.optJSONArray("items");
    if (wanted == null || wanted.length() == 0 || wanted.length() > 10) throw Fail.bad("invalid_items");
    JSONArray items = new JSONArray();
    long subtotal = 0;
    for (int i = 0; i < wanted.length(); i++) {
      JSONObject want = wanted.optJSONObject(i);
      String productId = want == null ? "" : want.optString("productId");
      String variantId = want == null || want.isNull("variantId") ? "" : want.optString("variantId");
      int quantity = want == null ? 0 : want.optInt("quantity");
      JSONObject product = State.find(req.state.list("shop.products"), "id", productId);
      if (product == null || !product.optBoolean("listed", true) || quantity < 1 || quantity > 10) {
        throw new Fail(409, "stock_changed");
      }
      JSONObject current = shown(req, product);
      JSONArray variants = current.optJSONArray("variants");
      JSONObject choice = variants != null && variants.length() > 0
          ? State.find(variants, "id", variantId) : variantId.isEmpty() ? current : null;
      if (choice == null || !current.optBoolean("available")
          || (!choice.isNull("stock") && choice.optInt("stock") < quantity)) {
        throw new Fail(409, "stock_changed");
      }
      long price = choice.optLong("priceMinor");
      subtotal += price * quantity;
      items.put(State.obj("productId", productId,
          "variantId", variantId.isEmpty() ? JSONObject.NULL : variantId,
          "title", product.opt("title"),
          "variantName", choice == current ? "" : choice.opt("name"),
          "priceMinor", price, "quantity", quantity));
    }
    long free = zone.isNull("freeOverMinor") ? 0 : zone.optLong("freeOverMinor");
    long shipping = free > 0 && subtotal >= free ? 0 : zone.optLong("feeMinor");
    long total = subtotal + shipping;
    if (req.body.optLong("expectedSubtotalMinor", -1) != subtotal
        || req.body.optLong("expectedTotalMinor", -1) != total) {
      throw new Fail(409, "price_changed");
    }
    String id = State.uuid();
    JSONObject request = PaymentRoutes.open(req, SOURCE, id, total, "USD");
    JSONObject order = State.obj("id", id, "userId", req.userId(), "requestKey", key,
        "reference", req.state.newId("WS"), "status", "pending_payment", "currency", "USD",
        "paymentProvider", JSONObject.NULL, "paymentRequestId", request.optString("id"),
        "paymentSellerName", shop.optString("sellerName"), "address", State.copy(address),
        "carrier", "", "tracking", "", "createdAt", PaymentRoutes.now(),
        "subtotalMinor", subtotal, "shippingMinor", shipping, "totalMinor", total,
        "items", items);
    orders.put(order);
    return State.obj("order", view(req, order));
  }

  /** The same address rules as the app's form, checked again here. */
  private static boolean validAddress(JSONObject address) {
    if (address == null) return false;
    String phone = address.optString("phone");
    return length(address, "name", 1, 60) && phone.matches("[+0-9 ()-]{5,30}")
        && phone.matches(".*[0-9].*") && address.optString("country").matches("[A-Z]{2}")
        && length(address, "city", 1, 60) && length(address, "region", 0, 60)
        && length(address, "line1", 1, 120) && length(address, "line2", 0, 120)
        && length(address, "postal", 0, 20);
  }

  private static boolean length(JSONObject object, String key, int min, int max) {
    String value = object.optString(key).trim();
    return value.length() >= min && value.length() <= max;
  }

  private static JSONObject zone(JSONObject shop, String country) {
    JSONArray zones = shop.optJSONArray("zones");
    for (int i = 0; zones != null && i < zones.length(); i++) {
      JSONArray countries = zones.optJSONObject(i).optJSONArray("countries");
      for (int j = 0; countries != null && j < countries.length(); j++) {
        if (country.equals(countries.optString(j))) return zones.optJSONObject(i);
      }
    }
    return null;
  }

  /**
   * Cancels an unpaid order, which frees its stock and closes its payment request; an order the
   * provider already reports paid is not cancelled until a check has settled it.
   */
  private static Object cancel(Req req) {
    JSONObject order = owned(req);
    if (!"pending_payment".equals(order.optString("status"))) throw new Fail(409, "not_cancellable");
    JSONObject session = PaymentRoutes.latestSession(req.state, order.optString("paymentRequestId"));
    if (session != null && "paid".equals(session.optString("status"))) {
      throw new Fail(409, "payment_in_progress");
    }
    PaymentRoutes.close(req.state, order.optString("paymentRequestId"));
    State.put(order, "status", "cancelled");
    State.put(order, "cancelledAt", PaymentRoutes.now());
    return State.obj("order", view(req, order));
  }

  /** The member confirms a shipped parcel arrived. */
  private static Object receive(Req req) {
    JSONObject order = owned(req);
    if (!"shipped".equals(order.optString("status"))) throw new Fail(409, "not_shipped");
    State.put(order, "status", "completed");
    State.put(order, "completedAt", PaymentRoutes.now());
    return State.obj("order", view(req, order));
  }

  /** A paid request marks its order paid, to be packed in order of payment. */
  private static void settled(Req req, JSONObject request, String event) {
    JSONObject order = State.find(req.state.list("shop.orders"), "id", request.optString("orderId"));
    if (order == null) return;
    if ("paid".equals(event) && "pending_payment".equals(order.optString("status"))) {
      State.put(order, "status", "paid");
      State.put(order, "paidAt", PaymentRoutes.now());
    }
  }
}
