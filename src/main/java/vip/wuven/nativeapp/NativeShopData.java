/*
 * Turns shop JSON responses into checked Java objects and decides whether an order and its payment
 * records belong together. Catalog.read accepts a catalog response and keeps only the products and
 * zones that pass its checks. A cart maps "productId:variantId" keys to quantities, and Quote.read
 * prices it against the catalog and the shipping zone for a country. Quote.payload builds the
 * create-order body, and Order.read validates the server's reply. Order.matches then compares that
 * reply with the quote, and invoiceBound and sessionBound confirm that a payment request or
 * session carries the same pending order and total.
 */
package vip.wuven.nativeapp;

import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Validators and pure readers for the native Shop. Money values are bounded so that every
// intermediate total still fits in int.
final class NativeShopData {
    static final String CATALOG = "/api/shop";
    static final String ORDERS = "/api/shop/orders";
    static final String PAYMENTS = "/api/payments";
    static final String DOGPAY_RECONCILE = "/api/shop/dogpay/reconcile";
    /**
     * MAX_LINES caps the number of distinct cart keys. MAX_QTY caps the quantity per line and also
     * clamps the stock() reading, so reported stock never exceeds what one line may order.
     */
    static final int MAX_LINES = 10;
    static final int MAX_QTY = 10;
    /**
     * Worked bound: 10 lines of 10 units at 1,000,000 give a subtotal of 100,000,000. Adding
     * MAX_SHIPPING gives 100,100,000, well below Integer.MAX_VALUE.
     */
    private static final int MAX_PRICE = 1_000_000;
    private static final int MAX_SHIPPING = 100_000;
    /**
     * Order.read rejects any status that is not in this list.
     */
    private static final List<String> STATUSES = Arrays.asList(
            "pending_payment", "paid", "shipped", "completed", "cancelled", "refunded");

    private NativeShopData() {
    }

    /**
     * Holds only the products and zones that pass validation; a bad entry is skipped without
     * rejecting the whole catalog.
     */
    static final class Catalog {
        final List<Product> products = new ArrayList<>();
        final List<JSONObject> zones = new ArrayList<>();
        final Set<String> countries = new LinkedHashSet<>();
        final String provider;
        final String seller;
        final boolean open;
        /**
         * Server clock minus local clock at parse time, or 0 when "now" is missing or unparsable.
         * For example, a server time 5,000 ms ahead gives a skew of 5000, which now() adds back.
         */
        final long skew;

        private Catalog(JSONObject body) {
            provider = NativeWalletTopupData.string(body, "provider");
            seller = NativeWalletTopupData.string(body, "sellerName");
            // True only when the provider passes the provider check and "open" is the boolean
            // true; a string "true" does not count.
            open = NativeWalletTopupData.provider(provider) && Boolean.TRUE.equals(body.opt("open"));
            long server = millis(NativeWalletTopupData.string(body, "now"));
            skew = server > 0 ? server - System.currentTimeMillis() : 0L;

            // The constructor is private and only read() calls it, after read() has confirmed that
            // both arrays exist, so list and areas cannot be null here.
            JSONArray list = body.optJSONArray("products");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Keeps an item only with a uuid id, a price from 1 to MAX_PRICE, a non-empty
                // title and a variants array. The variants array may be empty.
                if (item != null && NativeWalletTopupData.uuid(NativeWalletTopupData.string(item, "id"))
                        && price(item) > 0 && !NativeWalletTopupData.string(item, "title").isEmpty()
                        && item.optJSONArray("variants") != null) products.add(new Product(item));
            }
            JSONArray areas = body.optJSONArray("zones");
            for (int i = 0; i < areas.length(); i++) {
                JSONObject zone = areas.optJSONObject(i);
                // A zone needs a fee from 0 to MAX_SHIPPING, a countries array and a freeOverMinor
                // key that is either null or positive. By && precedence, a freeOverMinor of 0 is
                // rejected, while null is kept and means the zone has no free-shipping threshold.
                if (zone == null || !NativeWalletTopupData.uuid(NativeWalletTopupData.string(zone, "id"))
                        || NativeWalletTopupData.integer(zone, "feeMinor") < 0
                        || NativeWalletTopupData.integer(zone, "feeMinor") > MAX_SHIPPING
                        || zone.optJSONArray("countries") == null || !zone.has("freeOverMinor")
                        || !zone.isNull("freeOverMinor")
                        && NativeWalletTopupData.integer(zone, "freeOverMinor") <= 0) continue;
                zones.add(zone);
                JSONArray all = zone.optJSONArray("countries");
                for (int j = 0; j < all.length(); j++) {
                    Object code = all.opt(j);
                    // Only two-uppercase-letter codes are collected. The linked set keeps
                    // first-seen order and drops a code that several zones share.
                    if (code instanceof String && ((String) code).matches("[A-Z]{2}")) countries.add((String) code);
                }
            }
        }

        /**
         * Returns null unless _httpStatus is 200, "open" is a Boolean, and both the products and
         * zones arrays are present.
         */
        static Catalog read(JSONObject body) {
            if (body.optInt("_httpStatus") != 200 || !(body.opt("open") instanceof Boolean)
                    || body.optJSONArray("products") == null || body.optJSONArray("zones") == null) return null;
            return new Catalog(body);
        }

        Product find(String id) {
            // Linear scan; if two products share an id, the earlier one wins.
            for (Product product : products) if (product.id.equals(id)) return product;
            return null;
        }

        long now() {
            return System.currentTimeMillis() + skew;
        }

        /**
         * Cheapest fee across the kept zones, or -1 when there are none. Because fees are at least
         * 0, answer is negative only before the first zone; for example, fees 500, 0 and 300 give
         * 0.
         */
        int feeFloor() {
            int answer = -1;
            for (JSONObject zone : zones) {
                answer = answer < 0 ? NativeWalletTopupData.integer(zone, "feeMinor")
                        : Math.min(answer, NativeWalletTopupData.integer(zone, "feeMinor"));
            }
            return answer;
        }

        /**
         * Lowest positive free-shipping threshold, or -1 when no zone offers one. Zones with a
         * null threshold map to -1 and are skipped.
         */
        int freeFloor() {
            int answer = -1;
            for (JSONObject zone : zones) {
                int threshold = zone.isNull("freeOverMinor") ? -1 : NativeWalletTopupData.integer(zone, "freeOverMinor");
                if (threshold > 0) answer = answer < 0 ? threshold : Math.min(answer, threshold);
            }
            return answer;
        }

        JSONObject zone(String country) {
            // The countries set rejects unknown codes before the scan. When several zones list the
            // same country, the first zone in list order is returned.
            if (!countries.contains(country)) return null;
            for (JSONObject zone : zones) {
                JSONArray all = zone.optJSONArray("countries");
                for (int i = 0; i < all.length(); i++) if (country.equals(all.opt(i))) return zone;
            }
            return null;
        }
    }

    static final class Product {
        final String id, title, subtitle, description, category;
        final String option, saleEndsAt, createdAt;
        final int price, listPrice, sold, sortOrder;
        final boolean isNew, featured, hasOptions;
        final List<String> images = new ArrayList<>(), tags = new ArrayList<>();
        final List<JSONObject> variants = new ArrayList<>();
        /**
         * The raw item is kept so that choice, available and left can read the stock and
         * availability of a product without options.
         */
        private final JSONObject data;

        private Product(JSONObject data) {
            this.data = data;
            id = NativeWalletTopupData.string(data, "id");
            title = NativeWalletTopupData.string(data, "title");
            subtitle = NativeWalletTopupData.string(data, "subtitle");
            description = NativeWalletTopupData.string(data, "description");
            category = NativeWalletTopupData.string(data, "category");
            option = NativeWalletTopupData.string(data, "optionName");
            price = price(data);
            listPrice = listPrice(data);
            saleEndsAt = NativeWalletTopupData.string(data, "saleEndsAt");
            createdAt = NativeWalletTopupData.string(data, "createdAt");
            // A negative or missing sold count is shown as 0.
            sold = Math.max(0, NativeWalletTopupData.integer(data, "sold"));
            sortOrder = data.optInt("sortOrder", 0);
            isNew = Boolean.TRUE.equals(data.opt("isNew"));
            featured = Boolean.TRUE.equals(data.opt("featured"));

            JSONArray saved = data.optJSONArray("tags");
            if (saved != null) for (int i = 0; i < saved.length(); i++) {
                Object tag = saved.opt(i);
                // Tags are stored trimmed, and blank ones are dropped.
                if (tag instanceof String && !((String) tag).trim().isEmpty()) tags.add(((String) tag).trim());
            }
            saved = data.optJSONArray("images");
            // Only the first six entries are examined, so rejected URLs among them leave fewer
            // than six images.
            if (saved != null) for (int i = 0; i < saved.length() && i < 6; i++) {
                Object url = saved.opt(i);
                if (url instanceof String && imagePath((String) url)) images.add((String) url);
            }
            JSONArray choices = data.optJSONArray("variants");
            // hasOptions follows the raw array length, counted before invalid variants are
            // filtered out.
            hasOptions = choices.length() > 0;
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (choice != null && NativeWalletTopupData.uuid(NativeWalletTopupData.string(choice, "id"))
                        && price(choice) > 0 && !NativeWalletTopupData.string(choice, "name").isEmpty()) variants.add(choice);
            }
        }

        JSONObject choice(String variantId) {
            // An empty variantId selects the product itself, but only for products without
            // options. Otherwise the id must equal that of a kept variant.
            if (variantId.isEmpty()) return hasOptions ? null : data;
            for (JSONObject variant : variants) if (variantId.equals(NativeWalletTopupData.string(variant, "id"))) {
                return variant;
            }
            return null;
        }

        boolean available() {
            // Needs "available" to be Boolean true and positive capped stock on the product, or on
            // at least one variant when options exist.
            if (!Boolean.TRUE.equals(data.opt("available"))) return false;
            if (!hasOptions) return stock(data) > 0;
            for (JSONObject variant : variants) if (stock(variant) > 0) return true;
            return false;
        }

        boolean onSale() {
            // On sale when the product, or any variant, has a sale end date together with a list
            // price above its current price.
            if (!saleEndsAt.isEmpty() && listPrice > 0) return true;
            for (JSONObject variant : variants) {
                if (!NativeWalletTopupData.string(variant, "saleEndsAt").isEmpty() && listPrice(variant) > 0) return true;
            }
            return false;
        }

        String saleEnd() {
            if (!saleEndsAt.isEmpty()) return saleEndsAt;
            for (JSONObject variant : variants) {
                String value = NativeWalletTopupData.string(variant, "saleEndsAt");
                if (!value.isEmpty()) return value;
            }
            return "";
        }

        /**
         * Null means the count is unknown or unlimited, because units() returns null for a null or
         * absent stock. For example, variants with stock 3 and 4 give 7, while 3 and null give
         * null. Unlike stock(), units() is not capped at MAX_QTY.
         */
        Integer left() {
            if (!available()) return null;
            if (!hasOptions) return units(data);
            int total = 0;
            for (JSONObject variant : variants) {
                Integer count = units(variant);
                if (count == null) return null;
                total += count;
            }
            return total;
        }

        List<JSONObject> ready() {
            List<JSONObject> answer = new ArrayList<>();
            for (JSONObject variant : variants) if (stock(variant) > 0) answer.add(variant);
            return answer;
        }

        boolean varied() {
            Set<Integer> values = new HashSet<>();
            for (JSONObject variant : variants) values.add(price(variant));
            // Needs at least two variants and two distinct prices; two variants both at 500 give
            // false.
            return variants.size() > 1 && values.size() > 1;
        }

        /**
         * Cart key that can be added without a choice: "id:" for a product without options, or
         * "id:variantId" when exactly one variant is in stock. Otherwise it returns null.
         */
        String quickKey() {
            if (!available()) return null;
            if (!hasOptions) return id + ":";
            List<JSONObject> inStock = ready();
            return inStock.size() == 1 ? id + ":" + NativeWalletTopupData.string(inStock.get(0), "id") : null;
        }

        String words() {
            // Space-joined, root-locale lowercase text covering the title, subtitle, category,
            // tags and variant names.
            StringBuilder answer = new StringBuilder(title).append(' ').append(subtitle)
                    .append(' ').append(category);
            for (String tag : tags) answer.append(' ').append(tag);
            for (JSONObject variant : variants) answer.append(' ').append(NativeWalletTopupData.string(variant, "name"));
            return answer.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One priced cart row. Price and capped stock come from the chosen JSON, which is the variant
     * or the product itself.
     */
    static final class Line {
        final String productId, variantId, title;
        final int quantity, price, stock;

        private Line(Product product, JSONObject choice, String variantId, int quantity) {
            this.productId = product.id;
            this.variantId = variantId;
            // The variant name is appended after " · " only when a variant was chosen.
            this.title = product.title + (variantId.isEmpty() ? "" : " · "
                    + NativeWalletTopupData.string(choice, "name"));
            this.quantity = quantity;
            this.price = price(choice);
            this.stock = stock(choice);
        }
    }

    static final class Quote {
        final List<Line> lines = new ArrayList<>();
        final int subtotal, shipping, total;
        final String days;

        private Quote(List<Line> rows, JSONObject zone) {
            lines.addAll(rows);
            int total = 0;
            // Each line's quantity times price stays within int by the bounds on MAX_QTY,
            // MAX_PRICE and MAX_LINES.
            for (Line line : lines) total += line.quantity * line.price;
            subtotal = total;
            int threshold = NativeWalletTopupData.integer(zone, "freeOverMinor");
            // Shipping is -1 when the country has no zone, and that makes the total -1 too. With a
            // threshold of 5000, a subtotal of 5000 ships free, and 4999 pays feeMinor.
            shipping = zone == null ? -1 : threshold > 0 && subtotal >= threshold
                    ? 0 : NativeWalletTopupData.integer(zone, "feeMinor");
            this.total = shipping >= 0 ? subtotal + shipping : -1;
            days = NativeWalletTopupData.string(zone, "days");
        }

        static Quote read(Catalog catalog, Map<String, Integer> cart, String country) {
            // An empty cart, or one with more than MAX_LINES keys, gives no quote.
            if (cart.isEmpty() || cart.size() > MAX_LINES) return null;
            List<Line> rows = new ArrayList<>();
            for (Map.Entry<String, Integer> item : cart.entrySet()) {
                Line line = line(catalog, item.getKey(), item.getValue());
                // A bad key, an unknown product or variant, a quantity outside 1..MAX_QTY, or a
                // quantity above capped stock rejects the whole cart. Null stock caps at 10, so a
                // quantity of 10 passes.
                if (line == null || line.quantity > line.stock) return null;
                rows.add(line);
            }
            return new Quote(rows, catalog.zone(country));
        }

        boolean samePrice(Quote other) {
            // Lines are compared position by position, so both quotes must come from the same cart
            // iteration order. The subtotal and total follow from the compared lines and shipping.
            if (other == null || shipping != other.shipping || lines.size() != other.lines.size()) return false;
            for (int i = 0; i < lines.size(); i++) {
                Line a = lines.get(i), b = other.lines.get(i);
                if (!a.productId.equals(b.productId) || !a.variantId.equals(b.variantId)
                        || a.price != b.price || a.quantity != b.quantity) return false;
            }
            return true;
        }

        /**
         * An empty variantId is sent as JSON null. The expected subtotal and total let the server
         * refuse an order whose pricing has drifted from what was shown.
         */
        JSONObject payload(JSONObject address, String requestKey) {
            JSONArray rows = new JSONArray();
            for (Line line : lines) rows.put(object("productId", line.productId,
                    "variantId", line.variantId.isEmpty() ? JSONObject.NULL : line.variantId,
                    "quantity", line.quantity));
            return object("items", rows, "address", address, "requestKey", requestKey, "confirm", true,
                    "expectedSubtotalMinor", subtotal, "expectedTotalMinor", total);
        }
    }

    static final class Order {
        final String id, requestId, reference, status, method, seller, country, city;
        final String carrier, tracking, createdAt;
        final int subtotal, shipping, total;
        /**
         * Raw item array from the response, which matches() searches line by line.
         */
        final JSONArray items;

        private Order(JSONObject body) {
            id = NativeWalletTopupData.string(body, "id");
            requestId = NativeWalletTopupData.string(body, "paymentRequestId");
            reference = NativeWalletTopupData.string(body, "reference");
            status = NativeWalletTopupData.string(body, "status");
            method = NativeWalletTopupData.string(body, "paymentProvider");
            seller = NativeWalletTopupData.string(body, "paymentSellerName");
            country = NativeWalletTopupData.string(body.optJSONObject("address"), "country");
            city = NativeWalletTopupData.string(body.optJSONObject("address"), "city");
            carrier = NativeWalletTopupData.string(body, "carrier");
            tracking = NativeWalletTopupData.string(body, "tracking");
            createdAt = NativeWalletTopupData.string(body, "createdAt");
            subtotal = NativeWalletTopupData.integer(body, "subtotalMinor");
            shipping = NativeWalletTopupData.integer(body, "shippingMinor");
            total = NativeWalletTopupData.integer(body, "totalMinor");
            items = body.optJSONArray("items");
        }

        static Order read(JSONObject body) {
            // Requires USD, and a paymentProvider that is null or a string, before any field is
            // read.
            if (body == null || !"USD".equals(NativeWalletTopupData.string(body, "currency"))
                    || !(body.isNull("paymentProvider") || body.opt("paymentProvider") instanceof String)) return null;
            Order order = new Order(body);
            // The total is checked in long, so a subtotal plus shipping that overflows int cannot
            // pass. A non-empty payment method must be the one dogPay() recognizes.
            if (!NativeWalletTopupData.uuid(order.id) || !NativeWalletTopupData.uuid(order.requestId)
                    || order.reference.isEmpty() || !STATUSES.contains(order.status)
                    || order.subtotal <= 0 || order.shipping < 0 || order.shipping > MAX_SHIPPING
                    || order.total != (long) order.subtotal + order.shipping || order.items == null
                    || !order.method.isEmpty() && !order.dogPay()) return null;
            return order;
        }

        boolean pending() {
            return "pending_payment".equals(status);
        }

        boolean dogPay() {
            return "dogpay".equals(method);
        }

        // The created order is accepted only when all prices are the quote the buyer confirmed;
        // DogPay orders never match.
        boolean matches(Quote quote) {
            // Totals, subtotal, shipping and item count must all agree first. Each quote line then
            // needs some item with the same ids, unit price and quantity.
            if (dogPay() || total != quote.total || subtotal != quote.subtotal
                    || shipping != quote.shipping || items.length() != quote.lines.size()) return false;
            for (Line line : quote.lines) {
                boolean found = false;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (line.productId.equals(NativeWalletTopupData.string(item, "productId"))
                            && line.variantId.equals(NativeWalletTopupData.string(item, "variantId"))
                            && line.price == NativeWalletTopupData.integer(item, "priceMinor")
                            && line.quantity == NativeWalletTopupData.integer(item, "quantity")) found = true;
                }
                if (!found) return false;
            }
            return true;
        }
    }

    static Line line(Catalog catalog, String key, int quantity) {
        // The key is split at its first colon, so "abc:" names product abc with no variant. For
        // example, "p:v" with a quantity of 11 gives null.
        int separator = key.indexOf(':');
        if (separator < 0 || quantity < 1 || quantity > MAX_QTY) return null;
        Product product = catalog.find(key.substring(0, separator));
        String variantId = key.substring(separator + 1);
        JSONObject choice = product == null ? null : product.choice(variantId);
        return choice == null ? null : new Line(product, choice, variantId, quantity);
    }

    static int price(JSONObject body) {
        // Values above MAX_PRICE become -1. Zero and negatives pass through unchanged, and callers
        // reject them by requiring a price above 0.
        int value = NativeWalletTopupData.integer(body, "priceMinor");
        return value <= MAX_PRICE ? value : -1;
    }

    // Returns -1 when no valid original price above the current price exists.
    static int listPrice(JSONObject body) {
        if (body == null || body.isNull("listPriceMinor")) return -1;
        int value = NativeWalletTopupData.integer(body, "listPriceMinor");
        // Example: with a price of 800, a listPriceMinor of 1000 returns 1000, while 800 returns
        // -1 because it is not above the price.
        return value > 0 && value <= MAX_PRICE && value > price(body) ? value : -1;
    }

    static Integer units(JSONObject body) {
        // Absent or null stock gives null, meaning unknown or unlimited. Otherwise the count is
        // floored at 0 and left uncapped.
        if (body == null || !body.has("stock") || body.isNull("stock")) return null;
        return Math.max(0, NativeWalletTopupData.integer(body, "stock"));
    }

    // -1 represents missing or invalid input.
    static long millis(String value) {
        if (value == null || value.isEmpty()) return -1L;
        try {
            // Instant.parse takes the UTC form ending in Z; the next parse takes forms with an
            // offset such as +02:00.
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // Fall back to timestamps carrying an explicit offset.
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return -1L;
        }
    }

    static int stock(JSONObject body) {
        // An absent key counts as 0 and so cannot be sold. Null counts as MAX_QTY, and any other
        // value is clamped to 0..MAX_QTY; for example, 25 becomes 10 and -3 becomes 0.
        if (body == null || !body.has("stock")) return 0;
        if (body.isNull("stock")) return MAX_QTY;
        return Math.max(0, Math.min(MAX_QTY, NativeWalletTopupData.integer(body, "stock")));
    }

    static boolean providerReady(JSONObject response, String provider) {
        // True only for a valid provider, HTTP 200, and that provider's entry reporting ready true
        // in mode "live".
        if (!NativeWalletTopupData.provider(provider) || response.optInt("_httpStatus") != 200) return false;
        JSONObject providers = response.optJSONObject("providers");
        JSONObject status = providers == null ? null : providers.optJSONObject(provider);
        return status != null && Boolean.TRUE.equals(status.opt("ready"))
                && "live".equals(NativeWalletTopupData.string(status, "mode"));
    }

    static boolean invoiceBound(JSONObject invoice, Order order) {
        JSONArray requests = invoice.optJSONArray("requests");
        if (requests == null || !order.pending() || order.dogPay()) return false;
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            // Only the first request whose id matches the order's requestId decides the result;
            // later duplicates are never examined.
            if (!order.requestId.equals(NativeWalletTopupData.string(request, "id"))) continue;
            return order.id.equals(NativeWalletTopupData.string(request, "orderId"))
                    && "shop_order".equals(NativeWalletTopupData.string(request, "source"))
                    && "live".equals(NativeWalletTopupData.string(request, "mode"))
                    && "ready".equals(NativeWalletTopupData.string(request, "status"))
                    && "USD".equals(NativeWalletTopupData.string(request, "currency"))
                    && order.total == NativeWalletTopupData.integer(request, "amountMinor");
        }
        return false;
    }

    static boolean sessionBound(JSONObject session, Order order, String expectedProvider) {
        // The session must name the expected provider and the order's request, use a uuid id, and
        // be a USD, live, unpaid session whose amount equals the order total.
        return order.pending() && !order.dogPay()
                && NativeWalletTopupData.provider(expectedProvider)
                && expectedProvider.equals(NativeWalletTopupData.string(session, "provider"))
                && order.requestId.equals(NativeWalletTopupData.string(session, "requestId"))
                && NativeWalletTopupData.uuid(NativeWalletTopupData.string(session, "id"))
                && "USD".equals(NativeWalletTopupData.string(session, "currency"))
                && "live".equals(NativeWalletTopupData.string(session, "mode"))
                && "unpaid".equals(NativeWalletTopupData.string(session, "status"))
                && order.total == NativeWalletTopupData.integer(session, "amountMinor");
    }

    static boolean validAddress(JSONObject address) {
        // The phone must be 5 to 30 characters from the allowed set and contain at least one
        // digit, so "(--)" fails. The country must be two uppercase letters.
        return bounded(address, "name", 1, 60) && NativeWalletTopupData.string(address, "phone")
                .matches("[+0-9 ()-]{5,30}") && NativeWalletTopupData.string(address, "phone").matches(".*[0-9].*")
                && NativeWalletTopupData.string(address, "country").matches("[A-Z]{2}")
                && bounded(address, "city", 1, 60) && bounded(address, "region", 0, 60)
                && bounded(address, "line1", 1, 120) && bounded(address, "line2", 0, 120)
                && bounded(address, "postal", 0, 20);
    }

    private static boolean bounded(JSONObject body, String key, int min, int max) {
        String value = NativeWalletTopupData.string(body, key);
        // The raw value must be an actual JSON string, so a number fails even when its text fits.
        // Fields with a minimum of 0 still need the key to be present.
        return body.opt(key) instanceof String && value.length() >= min && value.length() <= max;
    }

    // Only https URLs on the shop host, the shop image endpoint, or a relative asset path are accepted.
    private static boolean imagePath(String value) {
        try {
            URI uri = URI.create(value);
            // Any query, fragment or user-info part rejects the URL.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
                return false;
            }
            String path = uri.getRawPath();
            // The path must be rooted, and a leading "//" is refused so that a relative value
            // cannot name another host.
            if (path == null || !path.startsWith("/") || path.startsWith("//")) return false;
            if (uri.isAbsolute()) {
                if (!"https".equals(uri.getScheme()) || !"shop.example".equals(uri.getHost())
                        || uri.getPort() != -1 && uri.getPort() != 443) return false;
            } else if (uri.getAuthority() != null) return false;
            // Paths under the image endpoint must end in exactly one uuid.
            if (path.startsWith("/api/shop/images/")) {
                return NativeWalletTopupData.uuid(path.substring("/api/shop/images/".length()));
            }
            // Other paths must lie outside /api/ and use only letters, digits, slashes,
            // underscores and hyphens, with an image extension. The match runs on a lowercased
            // copy, so "/img/Cap.PNG" is accepted.
            return !path.startsWith("/api/") && path.toLowerCase(Locale.ROOT)
                    .matches("/[a-z0-9/_-]+\\.(?:avif|webp|png|jpe?g)");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static JSONObject object(Object... values) {
        JSONObject body = new JSONObject();
        try {
            // Arguments are alternating key and value pairs, and every key must be a String. The
            // checked JSONException is rethrown as an unchecked exception.
            for (int i = 0; i < values.length; i += 2) body.put((String) values[i], values[i + 1]);
            return body;
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }
}
