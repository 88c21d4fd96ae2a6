/*
 * Builds one product's detail page inside a shared body layout: toolbar, image gallery, a purchase
 * panel, an optional description and a row of similar picks. The catalog, product, selected
 * variant id and quantity live in fields that drawPanel reads each time it runs. drawPanel
 * rebuilds only the panel when the buyer picks a variant or changes the quantity. When a timed
 * price runs out, reload fetches the catalog again, swaps in the fresh catalog and product, and
 * calls show to rebuild the whole page. Add-to-bag and buy-now both send a bag key of product id
 * and variant id.
 */
package vip.wuven.nativeapp;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NativeShopProduct {

    private final NativeShop shop;
    private final NativeActivity app;
    private final NativeShopViews ui;
    private final LinearLayout body;

    /**
     * Both found and item are replaced by reload, so every draw reads them from these fields and
     * not from the constructor arguments.
     */
    private NativeShopData.Catalog found;
    private NativeShopData.Product item;
    /**
     * Holds the selected variant id, or null while nothing is selected; drawPanel turns it into
     * the variant object through item.choice.
     */
    private String choice;
    /**
     * Kept between redraws so the stepper value survives a panel rebuild; drawPanel clamps it to
     * the current stock every time.
     */
    private int quantity = 1;
    /**
     * The container that drawPanel clears and refills; it is only valid after show has assigned
     * it.
     */
    private LinearLayout panel;

    NativeShopProduct(NativeShop shop, LinearLayout body, NativeShopData.Catalog found,
                      NativeShopData.Product item) {
        this.shop = shop;
        this.app = shop.app;
        this.ui = shop.ui;
        this.body = body;
        this.found = found;
        this.item = item;
        List<JSONObject> sellable = item.ready();
        // When the product has options and item.ready() returns exactly one entry, that entry's id
        // is preselected so the buyer need not tap it. With zero or several entries, choice stays
        // null and the panel asks for a choice.
        this.choice = item.hasOptions && sellable.size() == 1
                ? NativeWalletTopupData.string(sellable.get(0), "id") : null;
    }

    private String t(String zh, String hant, String en) { return app.t(zh, hant, en); }

    void show() {
        // Clearing first lets reload call show again to replace the page instead of adding a
        // second copy below the first.
        body.removeAllViews();
        shop.toolbar(body);
        ui.gallery(body, item.images, item.title);

        panel = app.panel(body);
        panel.setPadding(app.dp(16), app.dp(14), app.dp(16), app.dp(14));
        // Must run after panel is assigned, because drawPanel clears and fills that field.
        drawPanel();

        if (!item.description.isEmpty()) {
            LinearLayout about = app.panel(body);
            about.setPadding(app.dp(16), app.dp(14), app.dp(16), app.dp(14));
            about.addView(ui.serif(t("物品介绍", "物品介紹", "About this piece"), 19));
            TextView blurb = ui.text(item.description, 14,
                    NativeTheme.alpha(app.ink(), 0.88), false);
            blurb.setLineSpacing(app.dp(5), 1.0f);
            blurb.setTextIsSelectable(false);
            ui.add(about, blurb, 8, 0);
        }

        List<NativeShopPicks.Pick> related = NativeShopPicks.similar(item, found.products,
                shop.bagProducts(), 6);
        // The similar list can be empty, and then neither the heading nor the row is added.
        if (!related.isEmpty()) {
            ui.add(body, ui.serif(t("猜你喜欢", "猜你喜歡", "You may also like"), 21), 18, 2);
            // A tapped pick opens against the same catalog this page was built from.
            ui.pickRow(body, related, product -> shop.openProduct(found, product));
        }

        String id = item.id;              // captured now, so a later reload cannot change
        shop.whoAmI(user -> {             // which product gets noted as seen
            if (user != null && !user.isEmpty()) NativeShopPicks.noteSeen(app, user, id);
        });
    }

    /** Refetches the catalog and redraws this product. */
    private void reload() {
        shop.requestCatalog(catalog -> {
            // If shop.active(body) is false, the reply is dropped so nothing is drawn into a page
            // that is no longer active.
            if (!shop.active(body)) return;
            NativeShopData.Product fresh = catalog.find(item.id);
            if (fresh == null) {
                body.removeAllViews();
                app.text(body, t("商品已下架。", "商品已下架。",
                                "This item is no longer listed."));
                return;
            }
            found = catalog;
            item = fresh;
            // A variant missing from the fresh product is cleared so the panel asks for a choice
            // again instead of keeping a dangling id.
            if (choice != null && fresh.choice(choice) == null) choice = null;
            show();
        }, () -> { if (shop.active(body)) shop.failedOwner(body, this::reload); });
    }

    private void drawPanel() {
        panel.removeAllViews();
        // deal is the selected variant, or null. base is the single variant with the empty id,
        // used only by products that have no options.
        JSONObject deal = choice == null ? null : item.choice(choice);
        JSONObject base = item.hasOptions ? null : item.choice("");

        // Price, list price and sale end come from the selected variant when there is one,
        // otherwise from the product itself.
        int displayPrice = deal != null ? NativeShopData.price(deal) : item.price;
        int displayList = deal != null ? NativeShopData.listPrice(deal) : item.listPrice;
        String priceEnd = deal != null
                ? NativeWalletTopupData.string(deal, "saleEndsAt") : item.saleEnd();
        // The timed-price banner needs both a non-empty end time and a positive list price.
        boolean windowed = !priceEnd.isEmpty() && displayList > 0;

        // left stays null for a product with options and no selection, which hides the low-stock
        // hint.
        Integer left = deal != null ? NativeShopData.units(deal)
                : base != null ? NativeShopData.units(base) : null;
        int stock = deal != null ? NativeShopData.stock(deal)
                : base != null ? NativeShopData.stock(base) : 0;
        boolean chooseSelected = item.hasOptions && deal == null;
        // Worked example: quantity 7 with stock 3 gives 3. Stock 0 gives max(1, 0) = 1, so the
        // quantity never drops below 1 even when nothing can be ordered.
        quantity = Math.max(1, Math.min(quantity, Math.max(1, stock)));
        // Ordering needs an open shop, at least one delivery country, an available product,
        // positive stock, and a selected variant whenever the product has options.
        boolean orderable = found.open && !found.countries.isEmpty() && item.available()
                && stock > 0 && !chooseSelected;

        // Bag key: product id and variant id.
        String unitId = item.id + ":" + (deal == null ? "" : NativeWalletTopupData.string(deal, "id"));

        if (windowed) {
            LinearLayout banner = ui.row();
            banner.setPadding(app.dp(12), app.dp(8), app.dp(12), app.dp(8));
            banner.setBackground(ui.shape(0xFFA83A26, 0, 10));
            banner.addView(app.label(t("限时价", "限時價", "Timed price"), 13, 0xFFFFF4EE, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView clock = app.label("", 13, 0xFFFFF4EE, true);
            clock.setSingleLine();
            banner.addView(clock);
            // When the countdown ends, shop.expired receives reload, which fetches the catalog
            // again to pick up the new price.
            ui.countdown(clock, priceEnd, found, t("还剩", "還剩", "Ends in") + " ",
                    () -> shop.expired(this::reload));
            ui.add(panel, banner, 0, 12);
        }

        LinearLayout priceRow = ui.row();
        // The third argument is true only for a varied product with no variant chosen yet.
        priceRow.addView(ui.price(displayPrice, displayList, item.varied() && deal == null,
                windowed, true), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The sold count appears only when positive; the English unit string is empty, so it reads
        // "Sold 12".
        if (item.sold > 0) priceRow.addView(app.label(t("已售", "已售", "Sold") + " " + item.sold
                + t("件", "件", ""), 12, app.muted(), false));
        ui.add(panel, priceRow, 0, 8);

        ui.add(panel, ui.serif(item.title, 26), 0, 0);
        if (!item.subtitle.isEmpty()) ui.add(panel,
                app.label(item.subtitle, 14, app.muted(), false), 6, 0);

        if (item.isNew || !item.tags.isEmpty()) {
            NativeShopViews.Flow tags = ui.flow(panel, 6, 6, 10, 0);
            if (item.isNew) tags.addView(tag(t("新品", "新品", "New")));
            for (String label : item.tags) tags.addView(tag(label));
        }

        if (item.hasOptions) options(deal);

        if (orderable) {
            LinearLayout qty = ui.row();
            qty.addView(app.label(t("数量", "數量", "Quantity"), 14, app.ink(), false));
            LinearLayout.LayoutParams pad = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pad.setMarginStart(app.dp(12));
            // The stepper callback clamps again against the stock captured in this draw, then
            // rebuilds the panel with the new quantity.
            qty.addView(ui.stepper(quantity, stock, count -> {
                quantity = Math.max(1, Math.min(stock, count));
                drawPanel();
            }), pad);
            // Shown only when the unit count is known and at most 5, for example "Only 3 left".
            if (left != null && left <= 5) {
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                gap.setMarginStart(app.dp(12));
                qty.addView(app.label(t("仅剩", "僅剩", "Only") + " " + left
                        + t("件", "件", " left"), 12, ui.seal(), false), gap);
            }
            ui.add(panel, qty, 14, 0);
        }

        if (!found.zones.isEmpty()) ui.add(panel, ui.text(shipping(), 13, app.muted(), false), 12, 0);
        // Only one status line shows, in this order: shop closed, then sold out, then no delivery
        // countries.
        if (!found.open) {
            ui.add(panel, ui.text(shop.closed(), 13, app.muted(), false), 10, 0);
        } else if (!item.available()) {
            ui.add(panel, app.label(shop.soldOut(), 14, app.muted(), true), 10, 0);
        } else if (found.countries.isEmpty()) {
            ui.add(panel, ui.text(t("暂时没有可用的配送地区。",
                            "暫時沒有可用的配送地區。",
                            "Delivery has not opened yet."), 13, app.muted(), false), 10, 0);
        }

        LinearLayout actions = ui.row();
        String optionNoun = item.option.isEmpty() ? t("规格", "規格", "Option") : item.option;
        // With an option name of "Size", the disabled label reads "Choose Size first"; an empty
        // name falls back to "Option".
        String addLabel = chooseSelected
                ? t("请先选择{option}", "請先選擇{option}", "Choose {option} first")
                        .replace("{option}", optionNoun) : shop.addLabel();
        Button add = app.quietAction(actions, addLabel, () -> {
            // orderable is checked again inside the handler even though the button is also
            // disabled below.
            if (!orderable) return;
            shop.add(unitId, quantity, stock);
        });
        Button buy = app.action(actions, t("立即购买", "立即購買", "Buy now"), () -> {
            if (!orderable) return;
            Map<String, Integer> selection = new LinkedHashMap<>();
            // The quantity is capped at stock once more before the address step, and the map holds
            // a single bag key.
            selection.put(unitId, Math.min(quantity, stock));
            shop.openAddress(selection);
        });
        add.setEnabled(orderable);
        buy.setEnabled(orderable);
        half(add, false);
        half(buy, true);
        ui.add(panel, actions, 16, 0);
    }

    /** Gives a button an equal share of the action row. */
    private void half(Button button, boolean after) {
        // A zero width with weight 1 splits the row evenly between the two buttons; only the
        // second one gets a start margin.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (after) layout.setMarginStart(app.dp(10));
        button.setLayoutParams(layout);
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Builds the small tinted chip used for the "New" marker and each product tag.
     */
    private TextView tag(String text) {
        TextView label = app.label(text, 12, app.ink(), false);
        label.setPadding(app.dp(9), app.dp(4), app.dp(9), app.dp(4));
        label.setBackground(ui.shape(app.theme().wash(0.08), 0, 6));
        return label;
    }

    /**
     * Sold-out variants stay visible, marked with a dashed rim and a sold-out label.
     */
    private void options(JSONObject deal) {
        NativeTheme theme = app.theme();
        ui.add(panel, app.label(item.option.isEmpty()
                ? t("规格", "規格", "Option") : item.option, 14, app.ink(), true), 14, 0);
        NativeShopViews.Flow grid = ui.flow(panel, 8, 8, 8, 0);
        for (JSONObject variant : item.variants) {
            String variantId = NativeWalletTopupData.string(variant, "id");
            boolean soldOut = NativeShopData.stock(variant) <= 0;
            boolean selected = deal != null && variantId.equals(
                    NativeWalletTopupData.string(deal, "id"));

            LinearLayout pill = app.column();
            pill.setGravity(Gravity.CENTER);
            pill.setMinimumHeight(app.dp(44));
            pill.setPadding(app.dp(16), app.dp(6), app.dp(16), app.dp(6));

            // A fill color of 0 leaves unselected pills transparent; only the selected pill gets a
            // faint accent fill.
            GradientDrawable face = ui.shape(selected ? NativeTheme.alpha(theme.accent, 0.16) : 0, 0, 12);
            int edge = selected ? theme.accent
                    : NativeTheme.alpha(theme.ink, soldOut ? 0.14 : 0.26);
            if (soldOut) {
                // Sold-out pills get a 1dp dashed stroke with 4dp dashes and 3dp gaps.
                face.setStroke(app.dp(1), edge, app.dp(4), app.dp(3));
            } else {
                // A selected pill's stroke is 1.5dp rounded to pixels; at density 2 that is 3
                // pixels.
                face.setStroke(selected ? Math.round(app.getResources().getDisplayMetrics()
                        .density * 1.5f) : app.dp(1), edge);
            }
            pill.setBackground(app.touchable(face, 12));

            TextView caption = app.label(NativeWalletTopupData.string(variant, "name"), 14,
                    soldOut ? app.muted() : app.ink(), selected);
            caption.setGravity(Gravity.CENTER);
            pill.addView(caption);
            if (soldOut) {
                TextView no = app.label(shop.soldOut(), 10, app.muted(), false);
                no.setPadding(0, app.dp(2), 0, 0);
                pill.addView(no);
            }
            pill.setSelected(selected);
            // Sold-out pills are disabled, cannot take focus and get no click listener below, so
            // they cannot be selected.
            pill.setEnabled(!soldOut);
            pill.setFocusable(!soldOut);
            pill.setContentDescription(NativeWalletTopupData.string(variant, "name")
                    + (soldOut ? " · " + shop.soldOut() : ""));

            if (!soldOut) {
                pill.setOnClickListener(tap -> {
                    choice = variantId;
                    // Picking a variant resets quantity to 1, because the previous count may
                    // exceed the new variant's stock.
                    quantity = 1;
                    drawPanel();
                });
            }
            grid.addView(pill);
        }
    }

    private String shipping() {
        // With 12 delivery countries this reads "Ships to 12 countries or regions".
        String reach = t("可寄往 {n} 个国家或地区", "可寄往 {n} 個國家或地區",
                "Ships to {n} countries or regions")
                .replace("{n}", String.valueOf(found.countries.size()));
        int cheapest = found.feeFloor();
        int waiver = found.freeFloor();
        // A negative feeFloor leaves out the fee part. A fee of 0 shows "Free", and any other fee
        // is shown through shop.money.
        if (cheapest >= 0) {
            reach += " · " + (cheapest == 0
                    ? t("免运费", "免運費", "Free")
                    : t("运费 {fee} 起", "運費 {fee} 起", "Shipping from {fee}")
                            .replace("{fee}", shop.money(cheapest)));
            // The free-shipping threshold is added only when it is positive and shipping is not
            // already free, giving for example "Shipping from X · Free over Y".
            if (waiver > 0 && cheapest != 0) reach += " · " + t("满 {amount} 免运费",
                    "滿 {amount} 免運費", "Free over {amount}")
                    .replace("{amount}", shop.money(waiver));
        }
        return reach;
    }
}
