/*
 * Runs the shop screens: it fetches the catalog, keeps a bag in memory, collects a delivery
 * address and posts an order. Screens are drawn into pages that app.detail hands over. Every
 * asynchronous callback checks active(page) before drawing, so replies that arrive after the user
 * has left are dropped. Checkout runs in this order: address form, a fresh catalog and payments
 * check, a confirm dialog, then submit. Submit keeps one pending Attempt with a fixed submission
 * key until the server gives a final answer. The bag, the pending attempt and the submitting flag
 * are shared by every page this instance opens.
 */
package vip.wuven.nativeapp;

import static android.view.Gravity.CENTER;
import static android.view.Gravity.CENTER_HORIZONTAL;
import static android.view.Gravity.CENTER_VERTICAL;
import static android.view.Gravity.END;
import static android.view.Gravity.TOP;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Physical goods shop: catalog, bag, delivery address and order submission.
final class NativeShop {
    static final String RECOMMEND = "/api/shop/recommend";

    /**
     * Host activity that supplies page building, localized text, network requests and navigation
     * for everything below.
     */
    final NativeActivity app;
    final NativeShopViews ui;
    // product:variant -> quantity, in insertion order.
    private final Map<String, Integer> bag = new LinkedHashMap<>();
    // Bag chips of every toolbar, held weakly and updated when the bag changes.
    private final Set<TextView> bagLabels = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The submission still waiting for a final server answer. While it is set, the address form
     * shows only the retry screen and the review button does nothing. It is cleared by a matching
     * order, by a final error status, or when a different member opens the form.
     */
    private Attempt attempt;
    /**
     * True while a POST to the orders endpoint is in flight. It blocks a second send at the same
     * time.
     */
    private boolean submitting;
    /**
     * Elapsed-realtime milliseconds of the last reload that expired() allowed. It starts at 0.
     */
    private long lastExpiry;
    NativeShop(NativeActivity app) { this.app = app; ui = new NativeShopViews(this); }

    /**
     * Both entry points go through openLink with no ids. Only the orders flag differs.
     */
    void open() { openLink(null, null, false); }
    void openOrders() { openLink(null, null, true); }

    void openLink(String productId, String orderId, boolean orders) {
        // An order id that passes the uuid check also routes to the orders page, focused on that
        // order. Otherwise the orders page gets an empty focus.
        if (orders || NativeWalletTopupData.uuid(orderId)) {
            app.detail(ordersTitle(), "hall", page -> mountOrders(page,
                    NativeWalletTopupData.uuid(orderId) ? orderId : "", ""));
            return;
        }
        app.detail(t("梧问商城", "梧問商城", "Wuven shop"), "hall",
                page -> loadCatalog(page, catalog -> {
                    // A product id is used only if it passes the uuid check and is still in the
                    // freshly loaded catalog. An unknown or removed id falls back to the
                    // storefront.
                    NativeShopData.Product focus = NativeWalletTopupData.uuid(productId)
                            ? catalog.find(productId) : null;
                    if (focus != null) {
                        new NativeShopProduct(this, page, catalog, focus).show();
                    } else {
                        new NativeShopFront(this, page).show(catalog);
                    }
                }));
    }

    void openProduct(NativeShopData.Catalog catalog, NativeShopData.Product product) {
        app.detail(product.title, "hall",
                page -> new NativeShopProduct(this, page, catalog, product).show());
    }

    /**
     * Sums the quantities of all lines. Two lines of 2 and 3 give 5, not the number of distinct
     * lines.
     */
    int bagCount() {
        int total = 0;
        for (Integer quantity : bag.values()) total += quantity;
        return total;
    }

    int inBag(String key) { return bag.getOrDefault(key, 0); }

    Set<String> bagProducts() {
        Set<String> ids = new LinkedHashSet<>();
        for (String key : bag.keySet()) {
            // Keys are product:variant, so the text before the first colon is the product id. A
            // key with no colon gives indexOf -1, which is clamped to 0, so it contributes an
            // empty id. The linked set keeps bag order and drops repeats when one product has
            // several variants.
            ids.add(key.substring(0, Math.max(0, key.indexOf(':'))));
        }
        return ids;
    }

    /**
     * Adds quantity to an existing line or opens a new one, capped at limit.
     */
    void add(String key, int quantity, int limit) {
        int current = inBag(key);
        // Rejects the add when the key is new and the bag already has 10 distinct lines, when the
        // line is already at its limit, or when quantity is below 1. Example: current 2, quantity
        // 3 and limit 4 pass the check, and min(5, 4) = 4 is stored.
        if ((!bag.containsKey(key) && bag.size() >= NativeShopData.MAX_LINES) || current >= limit || quantity < 1) {
            explain(t("这件商品已达到可购买数量，或购物袋已满。",
                    "這件商品已達可購買數量，或購物袋已滿。",
                    "This item reached its available quantity or your bag is full."));
            return;
        }
        bag.put(key, Math.min(current + quantity, limit));
        // Every live bag chip is relabelled before the toast appears.
        bagChanged();
        ui.toast(t("已加入购物袋", "已加入購物袋", "Added to bag"));
    }

    /**
     * Pushes the new caption to every chip still referenced. Chips whose views have been collected
     * have already left the weak set.
     */
    private void bagChanged() {
        String label = bagCaption();
        for (TextView view : bagLabels) {
            view.setText(label);
            view.setContentDescription(label);
        }
    }

    private String bagCaption() {
        int count = bagCount();
        // Example: 3 items give the bag title followed by " · 3". An empty bag shows the title
        // alone.
        return bagTitle() + (count > 0 ? " · " + count : "");
    }

    void toolbar(LinearLayout page) {
        LinearLayout top = ui.row(); top.setGravity(END | CENTER_VERTICAL);
        // The chip goes into the weak set so later bag changes reach it without keeping discarded
        // pages alive.
        TextView bag = ui.chip(bagCaption(), false, this::openBag); bagLabels.add(bag);
        // Refresh the count whenever the chip is attached again.
        bag.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { bag.setText(bagCaption()); }
            @Override public void onViewDetachedFromWindow(View view) {}
        });
        top.addView(bag);
        TextView orders = ui.chip(ordersTitle(), false, this::openOrders);
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The orders chip sits 8dp after the bag chip, and the whole row is end-aligned.
        spacing.setMarginStart(app.dp(8)); top.addView(orders, spacing); ui.add(page, top, 2, 6);
    }

    private void openBag() {
        // The catalog is reloaded each time the bag opens, so prices and stock are current.
        app.detail(bagTitle(), "hall", page -> loadCatalog(page, catalog -> bag(page, catalog)));
    }

    /**
     * Rebuilds the whole bag page from scratch. The stepper and Remove handlers call it again
     * after each change.
     */
    private void bag(LinearLayout page, NativeShopData.Catalog catalog) {
        page.removeAllViews();
        ui.steps(page, 0);
        app.heading(page, bagTitle(), "");
        // visibleLines collects the lines the catalog can still price. opener is the product of
        // the first such line and drives the suggestions.
        List<NativeShopData.Line> visibleLines = new ArrayList<>();
        NativeShopData.Product opener = null;
        if (bag.isEmpty()) {
            LinearLayout empty = app.panel(page); empty.setGravity(CENTER_HORIZONTAL);
            TextView text = ui.text(t("购物袋还是空的。", "購物袋還是空的。", "Your bag is empty."),
                    15, app.muted(), false); ui.add(empty, text, 16, 4); text.setGravity(CENTER);
            app.quietAction(empty, t("去逛逛", "去逛逛", "Browse the shop"), app::back);
        } else {
            LinearLayout card = app.panel(page);
            // Iterates a copy of the entries. The map itself changes only later, from the row
            // handlers.
            List<Map.Entry<String, Integer>> lines = new ArrayList<>(bag.entrySet());
            for (Map.Entry<String, Integer> entry : lines) {
                // A null preview means the key no longer resolves to a sellable line. The row is
                // still drawn so the user can remove it, but it adds nothing to the totals.
                NativeShopData.Line preview = NativeShopData.line(catalog, entry.getKey(), entry.getValue());
                if (preview != null) {
                    visibleLines.add(preview);
                    if (opener == null) opener = catalog.find(preview.productId);
                }
                // A hairline goes before every row except the first. It is at least 1px tall even
                // when half a dp rounds to 0.
                if (card.getChildCount() > 0) {
                    View divider = new View(app); divider.setBackgroundColor(app.hairline()); card.addView(divider,
                            new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, app.dp(1) / 2)));
                }
                bagLine(page, card, catalog, entry.getKey(), entry.getValue(), preview);
            }
            int subtotal = 0;
            int items = 0;
            // Items only; shipping is not included here.
            for (NativeShopData.Line line : visibleLines) {
                // Example: lines priced 1200 and 500 cents with quantities 2 and 1 give a subtotal
                // of 2900 and 3 items.
                subtotal += line.price * line.quantity;
                items += line.quantity;
            }
            LinearLayout footer = app.panel(page); LinearLayout totals = ui.row();
            LinearLayout amounts = app.column();
            amounts.addView(app.label(t("物品", "物品", "Items"), 12, app.muted(), false));
            TextView total = app.label(money(subtotal), 20, app.ink(), true);
            total.setFontFeatureSettings("tnum"); ui.add(amounts, total, 3, 0);
            totals.addView(amounts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            // Checkout needs an open shop, at least one delivery country, and a quote for the
            // whole bag with no country chosen. Otherwise the button stays disabled, and
            // availability() explains the first two cases.
            boolean canCheckout = catalog.open && !catalog.countries.isEmpty()
                    && NativeShopData.Quote.read(catalog, bag, "") != null;
            LinearLayout actions = app.column();
            // openAddress(null) makes checkout use the live bag rather than a fixed item map.
            app.action(actions, t("去结算", "去結帳", "Check out") + " · " + items,
                    () -> openAddress(null)).setEnabled(canCheckout);
            totals.addView(actions, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            footer.addView(totals); availability(page, catalog);
        }
        // Suggestions follow the first listed product in the bag, or general picks.
        Set<String> inBag = bagProducts();
        // Up to 4 picks, excluding products that are already in the bag.
        List<NativeShopPicks.Pick> similar = opener == null
                ? NativeShopPicks.general(catalog.products, inBag, 4)
                : NativeShopPicks.similar(opener, catalog.products, inBag, 4);
        if (!similar.isEmpty()) {
            // The starter wording is used when no line is visible, which includes a bag that holds
            // only unlisted items.
            ui.add(page, ui.serif(visibleLines.isEmpty()
                            ? t("先看看这些", "先看看這些", "A few to start with")
                            : t("猜你喜欢", "猜你喜歡", "You may also like"), 21), 18, 2);
            ui.pickRow(page, similar, p -> openProduct(catalog, p));
        }
    }

    private void bagLine(LinearLayout page, LinearLayout card, NativeShopData.Catalog catalog,
            String key, int quantity, NativeShopData.Line line) {
        // line is null for an unlisted item. product then stays null, and the row offers only
        // Remove.
        NativeShopData.Product product = line == null ? null : catalog.find(line.productId);
        // choice is the JSON of the chosen variant. It supplies the option name and the list
        // price.
        JSONObject choice = product == null ? null : product.choice(line.variantId);
        LinearLayout row = ui.row(); row.setGravity(TOP);
        row.setPadding(0, app.dp(12), 0, app.dp(12));
        // With no product or no images, an empty source is passed to the photo view.
        NativeShopViews.Square image = ui.photo(product == null || product.images.isEmpty()
                ? "" : product.images.get(0), 12, 450);
        // The thumbnail opens the product while it is still listed.
        if (product != null) {
            image.setFocusable(true); image.setContentDescription(product.title);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            image.setOnClickListener(view -> openProduct(catalog, product));
        }
        row.addView(image, new LinearLayout.LayoutParams(app.dp(72), app.dp(72)));
        LinearLayout details = app.column();
        details.setPadding(app.dp(12), 0, 0, 0);
        row.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        details.addView(ui.line(app.label(product == null ? t("已下架的商品或规格", "已下架的商品或規格",
                "An unlisted item or option") : product.title, 15, app.ink(), true), 2));
        // Name of the chosen option.
        if (product != null && !line.variantId.isEmpty()) {
            ui.add(details, app.label(NativeWalletTopupData.string(choice, "name"), 12, app.muted(), false), 3, 0);
        }
        if (line != null) ui.add(details, ui.price(line.price, NativeShopData.listPrice(choice), false, false, false), 4, 0);
        // Example: stock 2 with 3 in the bag shows the warning. The stepper then tops out at 2,
        // and the next step stores at most 2.
        if (line == null || quantity > line.stock) {
            ui.add(details, ui.text(t("库存有变，请修改数量或移除",
                    "庫存有變，請修改數量或移除", "Availability changed. Update the quantity or remove this item."),
                    12, ui.seal(), false), 4, 0);
        }
        LinearLayout actions = ui.row();
        // The stepper ceiling is at least 1 even when stock is 0. Values below 1 are ignored, so a
        // line leaves the bag only through Remove.
        if (line != null) actions.addView(ui.stepper(quantity, Math.max(1, line.stock), next -> {
            if (next < 1) return;
            bag.put(key, Math.min(next, Math.max(1, line.stock)));
            bagChanged();
            // The page is rebuilt only while it is still shown. The bag map changes either way.
            if (active(page)) bag(page, catalog);
        }));
        TextView remove = app.label(t("移除", "移除", "Remove"), 13, app.muted(), false);
        remove.setPaintFlags(remove.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        remove.setGravity(CENTER_VERTICAL); remove.setMinHeight(app.dp(38));
        // Without a stepper the link sits flush left. Otherwise it is spaced 12dp from the
        // stepper.
        remove.setPadding(app.dp(line == null ? 0 : 12), 0, app.dp(6), 0);
        remove.setFocusable(true); remove.setOnClickListener(ignored -> {
            bag.remove(key); bagChanged(); if (active(page)) bag(page, catalog);
        }); actions.addView(remove);
        ui.add(details, actions, 6, 0); card.addView(row);
    }

    /**
     * When direct is non-null, it is a fixed item map checked out instead of the bag. The form is
     * rebuilt for the resolved member each time the page attaches. The catalog is refetched with
     * requireAttached true, so a reply for a detached page is dropped.
     */
    void openAddress(Map<String, Integer> direct) {
        app.detail(t("收货地址", "收件地址", "Delivery address"), "hall", page ->
                watchMember(page, () -> openAddress(direct),
                        (owned, owner) -> refreshCatalog(owned, catalog -> {
                            if (active(owned)) addressForm(owned, owner, catalog, direct);
                        }, true)));
    }

    /**
     * null selects the shared bag itself, not a copy. Callers that need a snapshot copy it
     * themselves.
     */
    private Map<String, Integer> items(Map<String, Integer> direct) {
        return direct == null ? bag : direct;
    }

    /**
     * The bag wording points the user back to the bag. The direct wording only tells them to go
     * back.
     */
    private String changed(Map<String, Integer> direct) {
        return direct == null ? t("库存或配送情况已更新。请回购物袋核对。",
                "庫存或配送情況已更新。請回購物袋核對。",
                "Stock or delivery changed. Review your bag.")
                : t("库存或配送情况已更新，请返回核对。",
                "庫存或配送情況已更新，請返回核對。",
                "Stock or delivery changed. Go back and review.");
    }

    private void addressForm(LinearLayout page, String owner, NativeShopData.Catalog catalog,
            Map<String, Integer> direct) {
        page.removeAllViews();
        // A pending attempt belongs to the member who made it. A different signed-in member
        // discards it and gets a fresh form.
        if (attempt != null && !attempt.owner.equals(owner)) attempt = null;
        // While an attempt is pending, the form is replaced by a retry action that resends the
        // same Attempt, so the same submission key is reused.
        if (attempt != null) {
            app.heading(page, t("核对上一笔提交", "核對上一筆提交", "Check your last submission"),
                    t("上一次提交未收到完整回应。请先恢复同一笔订单。",
                            "上一次提交還沒有完整回覆。請先恢復同一筆訂單。",
                            "The last submission had no confirmed response. Recover that same order first."));
            app.action(page, t("重试同一笔提交", "重試同一筆提交", "Retry the same submission"),
                    () -> submit(page, attempt));
            app.card(page, ordersTitle(), "", this::openOrders);
            return;
        }
        // The same gate as the bag's checkout button, checked again against the freshly loaded
        // catalog.
        if (!catalog.open || catalog.countries.isEmpty()
                || NativeShopData.Quote.read(catalog, items(direct), "") == null) {
            availability(page, catalog);
            if (direct == null) app.card(page, bagTitle(), t("请重新核对购物袋。", "請重新核對購物袋。",
                    "Review your bag again."), this::openBag);
            else {
                app.text(page, changed(direct));
                app.quietAction(page, back(), app::back);
            }
            return;
        }
        ui.steps(page, 1);
        app.heading(page, t("收货地址", "收件地址", "Delivery address"),
                t("仅用于配送这笔实物订单。", "僅供配送這筆實物訂單使用。",
                        "Used to deliver this physical order."));
        // A single-element array lets the dialog callback record the chosen country code. It stays
        // empty until the user picks one.
        final String[] selected = {""};
        Button selector = app.action(page, t("选择配送国家或地区", "選擇配送國家或地區",
                "Select country or region"), () -> {});
        List<String> codes = new ArrayList<>(catalog.countries);
        // codes is sorted by localized name, and labels is built from it in the same order. The
        // dialog index which therefore maps straight back to a code.
        codes.sort((a, b) -> region(a).compareToIgnoreCase(region(b)));
        List<String> labels = new ArrayList<>();
        for (String code : codes) labels.add(region(code));
        selector.setOnClickListener(ignored -> new android.app.AlertDialog.Builder(app)
                .setTitle(t("配送地区", "配送地區", "Delivery destination"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    selected[0] = codes.get(which);
                    NativeShopData.Quote quote = NativeShopData.Quote.read(catalog, items(direct), selected[0]);
                    // The button shows the chosen region and, when the items can be quoted there,
                    // its shipping cost.
                    selector.setText(labels.get(which) + (quote == null ? "" : " · " + money(quote.shipping)));
                })
                .setNegativeButton(back(), null).show());
        EditText name = field(page, t("收件人", "收件人", "Recipient"),
                60, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText phone = field(page, t("电话", "電話", "Phone"), 30, InputType.TYPE_CLASS_PHONE);
        EditText city = field(page, t("城市", "城市", "City"), 60, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        EditText state = field(page, t("省／州（选填）", "縣市／州（選填）", "State / province (optional)"),
                60, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        EditText line1 = field(page, t("街道及门牌", "街道及門牌", "Street address"),
                120, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        EditText line2 = field(page, t("楼层／单位（选填）", "樓層／單位（選填）", "Unit / floor (optional)"),
                120, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        EditText postal = field(page, t("邮编（选填）", "郵遞區號（選填）", "Postal code (optional)"),
                20, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        Button review = app.action(page, t("核对订单", "核對訂單", "Review order"), () -> {});
        review.setOnClickListener(ignored -> {
            // Taps are ignored while a send is in flight or an attempt is pending.
            if (submitting || attempt != null) return;
            // An empty country goes into the destination as it is. validAddress decides whether
            // the address passes.
            JSONObject destination = NativeShopData.object("name", value(name), "phone", value(phone),
                    "country", selected[0], "city", value(city), "region", value(state),
                    "line1", value(line1), "line2", value(line2), "postal", value(postal));
            if (!NativeShopData.validAddress(destination)) {
                explain(t("请检查配送地区、收件人、电话、城市和街道地址。",
                        "請檢查配送地區、收件人、電話、城市和街道地址。",
                        "Check the destination, recipient, phone, city, and street address."));
                return;
            }
            // The button stays disabled until the catalog and payments checks finish. Every
            // failure path turns it back on.
            review.setEnabled(false);
            // A snapshot of the items at review time. The order is built from this copy, and the
            // confirm step compares it with the live items.
            Map<String, Integer> requested = new LinkedHashMap<>(items(direct));
            // The quote as the user last saw it, from the catalog loaded with the form. It is kept
            // to detect price changes.
            NativeShopData.Quote displayed = NativeShopData.Quote.read(catalog, requested, selected[0]);
            // A fresh catalog is fetched so the order is quoted on current prices, stock and
            // shipping.
            requestCatalog(fresh -> {
                if (!active(page)) return;
                NativeShopData.Quote current = NativeShopData.Quote.read(fresh, requested,
                        NativeWalletTopupData.string(destination, "country"));
                // A closed shop, items that no longer quote, or a negative shipping amount all
                // stop here with the changed message.
                if (!fresh.open || current == null || current.shipping < 0) {
                    review.setEnabled(true); explain(changed(direct));
                    return;
                }
                app.memberRequest(owner, "GET", "/api/payments", null, payment -> {
                    if (!active(page)) return;
                    review.setEnabled(true);
                    // providerReady must accept the provider named by the fresh catalog before any
                    // summary is shown.
                    if (!NativeShopData.providerReady(payment, fresh.provider)) { explain(unavailable()); return; }
                    // The summary lists subtotal, shipping and total, the settlement note, region
                    // and city, and the delivery days when present. It adds a warning when the
                    // fresh quote's prices differ from the displayed quote.
                    String summary = totals(current.subtotal, current.shipping, current.total) + "\n"
                            + NativeCoins.settled(app) + "\n"
                            + region(NativeWalletTopupData.string(destination, "country"))
                            + " · " + NativeWalletTopupData.string(destination, "city")
                            + (current.days.isEmpty() ? "" : "\n" + current.days)
                            + (current.samePrice(displayed) ? "" : "\n\n"
                            + t("价格有更新，请核对新金额。", "價格有更新，請核對新金額。",
                            "Prices changed. Review the updated total."));
                    confirm(t("确认实物订单", "確認實物訂單", "Confirm physical order"),
                            summary, t("确认下单", "確認下單", "Place order"), () -> {
                                // Checked again on accept, because time has passed. The page must
                                // still be shown, nothing may be in flight or pending, and the
                                // live items must equal the snapshot. Otherwise the tap does
                                // nothing.
                                if (!active(page) || submitting || attempt != null || !items(direct).equals(requested)) return;
                                // The attempt is stored before sending, so a lost reply leaves it
                                // available for recover() and the retry screens.
                                attempt = new Attempt(owner, current, requested, destination, direct != null);
                                submit(page, attempt);
                            });
                }, failure -> { if (active(page)) { review.setEnabled(true); explain(unavailable()); } });
            }, () -> { if (active(page)) { review.setEnabled(true); explain(unavailable()); } });
        });
    }

    private void submit(LinearLayout page, Attempt current) {
        // Only the pending attempt is sent, and only one request at a time.
        if (submitting || current == null || current != attempt || !active(page)) return;
        // Set before the request and cleared in both callbacks, so at most one send is
        // outstanding.
        submitting = true;
        app.memberRequest(current.owner, "POST", "/api/shop/orders", current.body, response -> {
            submitting = false;
            // Missing status fields read as 0 through optInt, which matches none of the cases
            // below.
            int status = response.optInt("_httpStatus");
            NativeShopData.Order order = status == 200
                    ? NativeShopData.Order.read(response.optJSONObject("order")) : null;
            // Success needs status 200, a readable order, and an order that matches the quoted
            // amounts. A 200 whose order does not match falls through to recover() and keeps the
            // attempt.
            if (order != null && order.matches(current.quote)) {
                // The attempt ends before navigation, so the address form no longer shows the
                // retry screen.
                attempt = null;
                // Clear the bag only if it still holds exactly what was ordered.
                if (!current.direct && bag.equals(current.items)) { bag.clear(); bagChanged(); }
                if (active(page)) openOrder(order.id, t("订单已建立。", "訂單已建立。", "Order placed."));
                return;
            }
            // These statuses end the attempt; any other outcome keeps it for a retry with the same key.
            if (status == 400 || status == 401 || status == 403 || status == 409 || status == 422) {
                attempt = null; if (active(page)) explain(t("本次未确认订单。请在「我的订单」核对，再刷新购物袋。",
                        "本次未確認訂單。請在「我的訂單」核對，再更新購物袋。",
                        "Order confirmation failed. Check My orders and refresh your bag."));
                return;
            }
            // recover() shows its retry screen only while the attempt is still set and the page is
            // shown.
            recover(page);
        }, failure -> { submitting = false; recover(page); });
    }

    /**
     * Replaces the page with a retry screen. It does nothing if the page is gone or the attempt
     * has already been settled.
     */
    private void recover(LinearLayout page) {
        if (!active(page) || attempt == null) return;
        page.removeAllViews();
        app.text(page, t("尚未收到订单确认。重试会继续使用原提交编号。",
                "尚未收到訂單確認。重試會繼續使用原提交編號。",
                "Confirmation has not arrived. A retry uses the same submission key."));
        app.action(page, t("重试同一笔提交", "重試同一筆提交", "Retry the same submission"),
                () -> submit(page, attempt));
        app.card(page, ordersTitle(), "", this::openOrders);
    }

    /**
     * Loads without requiring attachment. The callback still runs for a detached page as long as
     * the activity is alive.
     */
    void loadCatalog(LinearLayout page, Consumer<NativeShopData.Catalog> ready) {
        refreshCatalog(page, ready, false);
    }

    private void refreshCatalog(LinearLayout page, Consumer<NativeShopData.Catalog> ready,
            boolean requireAttached) {
        // A loading note appears at once. It is replaced by the ready callback or by the error
        // screen.
        page.removeAllViews(); app.text(page, t("正在读取货架…", "正在讀取貨架…", "Loading the shelves…"));
        requestCatalog(catalog -> {
            if (!app.isFinishing() && !app.isDestroyed() && (!requireAttached || active(page))) ready.accept(catalog);
        }, () -> {
            if (app.isFinishing() || app.isDestroyed() || (requireAttached && !active(page))) return;
            page.removeAllViews(); app.text(page, unavailable());
            // Retry repeats the same load with the same callback and the same attachment rule.
            app.action(page, t("重试", "重試", "Retry"),
                    () -> refreshCatalog(page, ready, requireAttached));
            app.card(page, ordersTitle(), "", this::openOrders);
        });
    }

    /**
     * Draws nothing itself. Callers decide what a failure shows.
     */
    void requestCatalog(Consumer<NativeShopData.Catalog> ready, Runnable failed) {
        app.get("/api/shop", response -> {
            NativeShopData.Catalog catalog = NativeShopData.Catalog.read(response);
            // A response that Catalog.read cannot parse counts as a failure.
            if (catalog == null) failed.run(); else ready.accept(catalog);
        }, error -> failed.run());
    }

    // Runs the reload at most once every 10 seconds.
    void expired(Runnable reload) {
        long now = SystemClock.elapsedRealtime();
        // Example: after a run at 20_000 ms, a call at 25_000 is skipped and a call at 30_000
        // runs.
        if (now - lastExpiry < 10_000) return;
        lastExpiry = now; reload.run();
    }

    // Delivers the signed-in user id, an empty string when signed out (401),
    // or null when the lookup fails.
    void whoAmI(Consumer<String> result) {
        app.get("/api/me", response -> {
            int status = response.optInt("_httpStatus");
            // Any status other than 200 or 401 counts as a failed lookup.
            result.accept(status == 200 ? NativeWalletTopupData.string(response.optJSONObject("user"), "userId")
                    : status == 401 ? "" : null);
        }, failure -> result.accept(null));
    }

    // Product ids from this account's paid, shipped or completed orders.
    static List<String> bought(JSONObject response) {
        List<String> ids = new ArrayList<>();
        // A non-200 response yields an empty list.
        JSONArray orders = response.optInt("_httpStatus") == 200
                ? response.optJSONArray("orders") : null;
        for (int i = 0; orders != null && i < orders.length(); i++) {
            NativeShopData.Order order = NativeShopData.Order.read(orders.optJSONObject(i));
            // Orders that cannot be read, or that have any other status, are skipped.
            if (order == null || !("paid".equals(order.status) || "shipped".equals(order.status)
                    || "completed".equals(order.status))) continue;
            for (int j = 0; j < order.items.length(); j++) {
                String id = NativeWalletTopupData.string(order.items.optJSONObject(j), "productId");
                // Only ids that pass the uuid check are kept. A product bought in two orders
                // appears twice.
                if (NativeWalletTopupData.uuid(id)) ids.add(id);
            }
        }
        return ids;
    }

    void openOrder(String id, String message) {
        // Opens the orders page focused on id, with message as its notice.
        app.detail(ordersTitle(), "hall", page -> mountOrders(page, id, message));
    }

    // Orders page bound to the signed-in member; the notice is shown on the first load only.
    private void mountOrders(LinearLayout page, String focus, String notice) {
        // The arrays let the lambdas below write these values. pendingNotice is emptied after the
        // first load, so later remounts pass an empty notice.
        final String[] pendingNotice = {notice};
        final NativeShopOrders[] orders = {null};
        final LinearLayout[] column = {null};
        Runnable reopen = () -> openLink(null, focus, true);
        Runnable[] mount = new Runnable[1];
        // Each mount builds a new NativeShopOrders for the resolved member and remembers the
        // column it draws into.
        mount[0] = watchMember(page, reopen, (owned, owner) -> {
            orders[0] = new NativeShopOrders(this, owner); column[0] = owned;
            orders[0].load(owned, focus, pendingNotice[0]); pendingNotice[0] = "";
        });
        // Pull to refresh reloads the existing orders view while its column is shown. Before the
        // first mount, or after the column is replaced, it remounts through the member lookup
        // instead.
        NativePullRefresh.attach(app, page,
                () -> { if (orders[0] != null && column[0] != null && active(column[0])) orders[0].refresh(column[0]); else if (active(page)) mount[0].run(); });
    }

    // Resolves the signed-in member each time the page is attached; the
    // returned runnable mounts the page again on demand.
    private Runnable watchMember(LinearLayout page, Runnable retry,
            BiConsumer<LinearLayout, String> ready) {
        // begin is held in an array so the attach listener and the caller share one runnable.
        Runnable[] begin = new Runnable[1];
        begin[0] = () -> {
            // Each run draws into a new column inside page. Callbacks from an earlier run check
            // their own column, which is now detached, so they drop out.
            page.removeAllViews(); LinearLayout owned = app.column(); page.addView(owned);
            withOwner(owned, retry, owner -> ready.accept(owned, owner));
        };
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { begin[0].run(); }
            @Override public void onViewDetachedFromWindow(View view) {}
        });
        // watchMember starts no load itself. The first load comes from the attach event or from
        // running the returned runnable.
        return begin[0];
    }

    /**
     * A 200 with a non-empty userId passes the id on. A 200 without one, or a 401, shows the
     * sign-in prompt. Anything else shows the retry screen.
     */
    private void withOwner(LinearLayout page, Runnable retry, Consumer<String> resolved) {
        page.removeAllViews(); app.text(page, t("正在核对登录…", "正在核對登入…", "Checking your sign-in…"));
        app.get("/api/me", response -> {
            if (!active(page)) return;
            String owner = NativeWalletTopupData.string(response.optJSONObject("user"), "userId");
            if (response.optInt("_httpStatus") == 200 && !owner.isEmpty()) resolved.accept(owner);
            else if (response.optInt("_httpStatus") == 200 || response.optInt("_httpStatus") == 401) {
                page.removeAllViews(); app.text(page, t("登录后才能下单，订单和物流会显示在这里。",
                        "登入後才能下單，訂單和物流會顯示在這裡。",
                        "Sign in to order. Your orders and tracking appear here."));
                // retry is handed to the sign-in flow along with the request to sign in.
                app.action(page, t("登录", "登入", "Sign in"), () -> app.openHomeSignIn(retry));
            } else failedOwner(page, retry);
        }, failure -> { if (active(page)) failedOwner(page, retry); });
    }

    /**
     * Shared error screen. Its button runs the caller's retry.
     */
    void failedOwner(LinearLayout page, Runnable retry) {
        page.removeAllViews(); app.text(page, unavailable());
        app.action(page, t("重试", "重試", "Retry"), retry);
    }

    /**
     * Two-button dialog: Back only dismisses it, and the action button runs accepted.
     */
    void confirm(String title, String message, String action, Runnable accepted) {
        NativeMysticMarks.titled(new android.app.AlertDialog.Builder(app).setMessage(message)
                .setNegativeButton(back(), null).setPositiveButton(action,
                        (dialog, which) -> accepted.run()), app, title).show();
    }

    /**
     * A single-button dialog used for every error and notice in the shop.
     */
    void explain(String message) {
        new android.app.AlertDialog.Builder(app).setMessage(message)
                .setPositiveButton(t("知道了", "知道了", "OK"), null).show();
    }

    /**
     * Shows at most one note. A closed shop wins over missing delivery countries, and an open shop
     * with countries adds nothing.
     */
    void availability(LinearLayout page, NativeShopData.Catalog catalog) {
        if (!catalog.open) app.text(page, closed());
        else if (catalog.countries.isEmpty()) app.text(page, t("暂时没有可用的配送地区。", "暫時沒有可用的配送地區。",
                "Delivery has not opened yet."));
    }

    private EditText field(LinearLayout page, String hint, int limit, int input) {
        // Phone keeps its own class; every other field is a text field.
        EditText field = app.input(page, hint,
                input != InputType.TYPE_CLASS_PHONE ? input | InputType.TYPE_CLASS_TEXT : input);
        // limit caps the character count, for example 20 for the postal code.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        // Address details stay out of saved state, autofill and keyboard learning.
        field.setSaveEnabled(false);
        field.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        return field;
    }

    /**
     * Returns trimmed text, so a field of only spaces reads as empty.
     */
    private static String value(EditText field) { return field.getText().toString().trim(); }
    /**
     * A page counts as active only while it is attached, shown up the view tree, and the activity
     * is not finishing. Async callbacks check this before drawing.
     */
    boolean active(LinearLayout page) { return page.isAttachedToWindow() && page.isShown() && !app.isFinishing(); }
    String t(String hans, String hant, String english) { return app.t(hans, hant, english); }
    /**
     * Amounts arrive as int cents, like every price and total in this class.
     */
    String money(int cents) { return NativeCoins.of(app, cents); }
    // Localized country label for a validated two-letter code; never echoes arbitrary input.
    String region(String code) {
        // Anything but two uppercase ASCII letters, including an empty code, gives an empty label.
        // A lowercase code returns empty rather than a country name.
        if (!code.matches("[A-Z]{2}")) return "";
        // The country name is rendered in the app's language tag.
        return new java.util.Locale("", code).getDisplayCountry(Locale.forLanguageTag(app.locale()));
    }
    /**
     * Three lines for subtotal, shipping and total, each formatted through money().
     */
    String totals(int subtotal, int shipping, int total) {
        return t("商品小计", "商品小計", "Subtotal") + " · " + money(subtotal) + "\n"
                + t("运费", "運費", "Shipping") + " · " + money(shipping) + "\n"
                + t("合计", "合計", "Total") + " · " + money(total);
    }
    String closed() { return t("小铺正在准备，暂时还不能下单。",
            "小鋪正在準備，暫時還不能下單。",
            "The shop is getting ready and cannot take orders yet."); }
    String soldOut() { return t("已售完", "已售完", "Sold out"); }
    String addLabel() { return t("加入购物袋", "加入購物袋", "Add to bag"); }
    String bagTitle() { return t("购物袋", "購物袋", "Bag"); }
    String ordersTitle() { return t("我的订单", "我的訂單", "My orders"); }
    String back() { return t("返回", "返回", "Back"); }
    String unavailable() { return t("暂时无法连接小铺服务，请稍后重试。",
            "暫時無法連接小鋪服務，請稍後重試。",
            "The shop service is temporarily unavailable. Try again shortly."); }

    /**
     * Holds everything needed to resend one order unchanged: the member, the confirmed quote, a
     * copy of the items, and the request body.
     */
    private static final class Attempt {
        final String owner;
        final NativeShopData.Quote quote;
        final Map<String, Integer> items;
        final boolean direct;
        final JSONObject body;
        Attempt(String owner, NativeShopData.Quote quote,
                Map<String, Integer> items, JSONObject destination, boolean direct) {
            // The items are copied, so later bag edits do not alter what submit() compares
            // against.
            this.owner = owner; this.quote = quote; this.items = new LinkedHashMap<>(items);
            this.direct = direct;
            // The UUID is generated once per attempt and stays in the body. Every retry of this
            // attempt therefore sends the same submission key.
            body = quote.payload(destination, UUID.randomUUID().toString());
        }
    }
}
