/*
 * Shows a member's shop orders as a tabbed list and as a single-order detail page, and drives the
 * unpaid-order actions: paying, checking payment, cancelling and confirming delivery. Every screen
 * is rebuilt from a fresh GET of the whole order list in load, which either opens the requested
 * order with show or falls back to list. The actions are POSTs that always end by reloading or
 * re-showing the order. They share one busy flag, so only one request chain runs at a time. The
 * showing, tab and railX fields carry view state across rebuilds, so refresh and tab switches
 * return the user to the same place.
 */
package vip.wuven.nativeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeShopOrders {
    /**
     * Default reconcile endpoint; check uses it for every order whose dogPay() is false.
     */
    private static final String CONFIRM_PAYMENT = "/api/payments/reconcile";

    private final NativeActivity app;
    private final NativeShop shop;
    /**
     * Passed as the first argument to every memberRequest, so all requests from this screen are
     * tied to the member this instance was built for. It is final, which is why a session_changed
     * failure makes the user reopen orders rather than retry here.
     */
    private final String owner;
    /**
     * Set while a POST or payment chain is in flight. Every entry point returns early while it is
     * set, and every success, error and abandon path must clear it, or the screen stops responding
     * to taps.
     */
    private boolean busy;
    /**
     * Id of the order whose detail page is open, or empty while the list is shown; refresh reloads
     * into whichever one this names.
     */
    private String showing = "";
    /**
     * Status key of the selected tab; "all" shows every order, and any other value must match
     * order.status exactly.
     */
    private String tab = "all";
    /**
     * Horizontal scroll of the tab rail, saved before a tab tap rebuilds the list so the new rail
     * can be scrolled back to the same spot.
     */
    private int railX;
    /**
     * Orders from the last load that finished in list mode; tab switches filter this cached list
     * without a new request.
     */
    private List<NativeShopData.Order> orders = new ArrayList<>();

    NativeShopOrders(NativeShop shop, String owner) {
        this.shop = shop;
        this.app = shop.app;
        this.owner = owner;
    }

    void refresh(LinearLayout page) {
        // Skipped while an action is running, because that action will reload the page itself when
        // it finishes.
        if (busy) return;
        load(page, showing, "");
    }

    /**
     * Passing an order id as open shows that order's detail with notice on top. If the id is not
     * in the response, the list is shown with a not-found line; an empty id always gives the list.
     */
    void load(LinearLayout page, String open, String notice) {
        showing = open;
        page.removeAllViews();
        app.text(page, t("正在读取小铺订单…", "正在讀取小鋪訂單…", "Loading shop orders…"));
        app.memberRequest(owner, "GET", "/api/shop/orders", null, response -> {
            // The response can arrive after the page was left or replaced, so nothing is drawn
            // unless the shop still reports this page as active.
            if (!shop.active(page)) return;
            JSONArray data = response.optJSONArray("orders");
            if (response.optInt("_httpStatus") != 200 || data == null) {
                // A session_changed code gives the signed-out failure message; any other non-200
                // status or a missing orders array gives the generic one.
                failure(page, open, "session_changed".equals(NativeWalletTopupData.string(response, "code")));
                return;
            }
            List<NativeShopData.Order> loaded = new ArrayList<>();
            for (int index = 0; index < data.length(); index++) {
                NativeShopData.Order order = NativeShopData.Order.read(data.optJSONObject(index));
                // Entries that Order.read rejects are dropped silently and never reach any tab.
                if (order == null) continue;
                if (open.equals(order.id)) {
                    // Returns as soon as the wanted order appears. Later entries are not read, and
                    // orders keeps its previous contents.
                    show(page, order, notice);
                    return;
                }
                loaded.add(order);
            }
            orders = loaded;
            showing = "";
            list(page, !open.isEmpty());
        }, error -> {
            if (shop.active(page)) failure(page, open, false);
        });
    }

    /**
     * missing is true only when load was asked for an order that the fetched list did not contain.
     */
    private void list(LinearLayout page, boolean missing) {
        page.removeAllViews();
        app.heading(page, shop.ordersTitle(), "");
        if (missing) {
            app.text(page, t("没有找到这笔订单。", "找不到這筆訂單。", "This order could not be found."));
        }
        String[][] tabs = {
            {"all", t("全部", "全部", "All")},
            {"pending_payment", t("待付款", "待付款", "To pay")},
            {"paid", t("待发货", "待出貨", "To ship")},
            {"shipped", t("待收货", "待收貨", "To receive")},
            {"completed", t("已完成", "已完成", "Completed")}};
        // The rail sits inside a horizontally scrolling parent. That parent is the view whose
        // scroll offset is saved and restored.
        LinearLayout rail = shop.ui.rail(page, 4, 8);
        View pane = (View) rail.getParent();
        for (String[] item : tabs) {
            int count = 0;
            // The All tab keeps count 0, so it never gets a badge. For statuses paid, paid,
            // shipped, To ship shows 2, To receive shows 1, and To pay and Completed show none.
            if (!"all".equals(item[0])) {
                for (NativeShopData.Order order : orders) {
                    if (item[0].equals(order.status)) count++;
                }
            }
            shop.ui.railItem(rail,
                tab(item[1], count, item[0].equals(tab), () -> {
                    // Saves the current scroll before rebuilding, because list removes and
                    // recreates the rail and would otherwise start it at 0.
                    railX = pane.getScrollX();
                    tab = item[0];
                    list(page, false);
                }), -1, 8);
        }
        // Copied into a local so the posted scroll uses the value from this rebuild. It is posted
        // so it runs after the new tab items are added to the pane.
        int offset = railX;
        if (offset > 0) pane.post(() -> pane.scrollTo(offset, 0));
        List<NativeShopData.Order> visible = new ArrayList<>();
        for (NativeShopData.Order order : orders) {
            if ("all".equals(tab) || tab.equals(order.status)) visible.add(order);
        }
        // The empty state is decided by the filtered list, so a tab with no matching orders also
        // offers the browse action.
        if (visible.isEmpty()) {
            LinearLayout empty = app.panel(page);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView blank = shop.ui.text(t("这里还没有订单。", "這裡還沒有訂單。", "No orders here yet."),
                15, app.muted(), false);
            blank.setGravity(Gravity.CENTER);
            shop.ui.add(empty, blank, 16, 4);
            app.quietAction(empty, t("去逛逛", "去逛逛", "Browse the shop"), shop::open);
        }
        for (NativeShopData.Order order : visible) {
            // The first line is status · total followed by date, which adds its own " · "
            // separator or nothing when the timestamp cannot be parsed.
            StringBuilder preview = new StringBuilder(status(order.status))
                .append(" · ").append(shop.money(order.total)).append(date(order.createdAt));
            // Only the first three item slots are looked at, and skipped items still use up a
            // slot. For items A×2, a blank title, B×1 and C×3, the preview shows A and B, and C at
            // index 3 is never reached.
            for (int index = 0; index < order.items.length() && index < 3; index++) {
                JSONObject item = order.items.optJSONObject(index);
                String product = NativeWalletTopupData.string(item, "title");
                String option = NativeWalletTopupData.string(item, "variantName");
                int amount = NativeWalletTopupData.integer(item, "quantity");
                if (product.isEmpty() || amount <= 0) continue;
                preview.append('\n').append(product).append(option.isEmpty() ? "" : " · " + option)
                    .append(" × ").append(amount);
            }
            app.card(page, order.reference, preview.toString(),
                () -> shop.openOrder(order.id, ""));
        }
        // Reloads straight into list mode, leaving the selected tab and rail scroll unchanged.
        app.quietAction(page, t("刷新订单", "更新訂單", "Refresh orders"), () -> {
            if (!busy) load(page, "", "");
        });
    }

    /**
     * Builds one rail button. Screen readers get the title and count from the button's content
     * description, which is why the label and badge are hidden from accessibility. For example "To
     * ship" with count 2 is read as "To ship · 2".
     */
    private View tab(String title, int count, boolean active, Runnable action) {
        LinearLayout button = shop.ui.row();
        button.setMinimumHeight(app.dp(38));
        button.setPadding(app.dp(14), 0, app.dp(14), 0);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setContentDescription(title + (count > 0 ? " · " + count : ""));
        TextView label = app.label(title, 14, app.ink(), active);
        label.setSingleLine();
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(label);
        if (count > 0) {
            TextView badge = app.label(String.valueOf(count), 11, 0xffffffff, true);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(app.dp(18));
            badge.setPadding(app.dp(5), app.dp(1), app.dp(5), app.dp(1));
            badge.setBackground(shop.ui.shape(0xffb8402b, 0, 9));
            badge.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(-2, -2);
            marker.setMarginStart(app.dp(5));
            button.addView(badge, marker);
        }
        shop.ui.choose(button, active);
        return button;
    }

    /**
     * Sets showing first, so a later refresh reopens this order rather than the list.
     */
    void show(LinearLayout page, NativeShopData.Order order, String notice) {
        showing = order.id;
        page.removeAllViews();
        app.heading(page, order.reference, status(order.status) + date(order.createdAt));
        app.text(page, notice);
        for (int index = 0; index < order.items.length(); index++) {
            JSONObject item = order.items.optJSONObject(index);
            String title = NativeWalletTopupData.string(item, "title");
            String option = NativeWalletTopupData.string(item, "variantName");
            int amount = NativeWalletTopupData.integer(item, "quantity");
            int price = NativeShopData.price(item);
            // Items without a title, with a quantity below 1 or with a price below 1 are left out
            // of the detail, although the order totals below are shown as the server sent them.
            if (title.isEmpty() || amount <= 0 || price <= 0) continue;
            app.card(page, title + (option.isEmpty() ? "" : " · " + option),
                shop.money(price) + " × " + amount, null);
        }
        app.text(page, shop.totals(order.subtotal, order.shipping, order.total));
        // Destination is shown only when the country maps to a non-empty region name; a city
        // without a usable country is not shown.
        if (!order.country.isEmpty()) {
            String destination = shop.region(order.country);
            if (!destination.isEmpty()) {
                app.text(page, t("配送至", "配送至", "Deliver to") + " · " + destination +
                    (order.city.isEmpty() ? "" : " · " + order.city));
            }
        }
        if (!order.carrier.isEmpty()) {
            app.text(page, t("承运商", "承運商", "Carrier") + " · " + order.carrier);
        }
        if (!order.tracking.isEmpty()) {
            app.text(page, t("物流单号", "物流單號", "Tracking number") + " · " + order.tracking);
        }
        if (!order.seller.isEmpty()) {
            app.text(page, t("收款主体", "收款主體", "Merchant") + " · " + order.seller);
        }
        // Unpaid orders get check, cancel and, where allowed, pay actions. Shipped orders get only
        // delivery confirmation, and every other status gets just the refresh and back cards.
        if (order.pending()) {
            if (order.dogPay()) {
                app.text(page, t("这笔订单使用 DogPay。", "這筆訂單使用 DogPay。",
                    "This order uses DogPay."));
                website(page, order, true);
            } else {
                // An empty column is added now so the pay button lands in a fixed spot once the
                // catalog and payment status checks finish. If any check fails or errors, it stays
                // empty with no message.
                LinearLayout paymentAction = app.column();
                page.addView(paymentAction);
                shop.requestCatalog(catalog -> {
                    if (!shop.active(paymentAction) || !catalog.open) return;
                    app.memberRequest(owner, "GET", "/api/payments", null, status -> {
                        // The button appears only when the catalog is open, the catalog's provider
                        // is ready in the payment status, and that status is bound to this order;
                        // pay repeats all of these checks on tap.
                        if (!shop.active(paymentAction) ||
                            !NativeShopData.providerReady(status, catalog.provider) ||
                            !NativeShopData.invoiceBound(status, order)) return;
                        app.action(paymentAction, t("继续付款", "繼續付款", "Continue payment"),
                            () -> pay(page, order));
                        TextView policy = app.label(NativeCoins.settled(app), 12,
                            app.muted(), false);
                        policy.setPadding(app.dp(2), 0, app.dp(2), app.dp(4));
                        paymentAction.addView(policy, new LinearLayout.LayoutParams(-1, -2));
                    }, ignored -> { });
                }, () -> { });
            }
            app.quietAction(page, t("核对付款状态", "核對付款狀態", "Check payment status"),
                () -> check(page, order));
            app.card(page, t("取消未付款订单", "取消未付款訂單", "Cancel unpaid order"), "",
                () -> change(page, order, "cancel"));
        } else if ("shipped".equals(order.status)) {
            app.action(page, t("确认收货", "確認收貨", "Confirm delivery"),
                () -> change(page, order, "receive"));
        }
        app.card(page, t("刷新本单", "更新本單", "Refresh this order"), "",
            () -> {
                // Both cards are ignored while busy, because the running action reloads the page
                // when it ends.
                if (!busy) load(page, order.id, "");
            });
        app.card(page, shop.ordersTitle(), "", () -> {
            if (!busy) load(page, "", "");
        });
    }

    /**
     * Runs the cancel or receive POST for this order after a confirmation dialog. action becomes
     * the last path segment of the URL.
     */
    private void change(LinearLayout page, NativeShopData.Order order, String action) {
        if (busy || !shop.active(page)) return;
        boolean cancel = "cancel".equals(action);
        shop.confirm(cancel ? t("取消订单？", "取消訂單？", "Cancel this order?")
                : t("包裹已收到？", "包裹已收到？", "Has the parcel arrived?"),
            order.reference,
            cancel ? t("取消订单", "取消訂單", "Cancel order") :
                t("确认收货", "確認收貨", "Confirm delivery"), () -> {
            // Checked again inside the dialog callback, because state can change while the dialog
            // is open.
            if (busy || !shop.active(page)) return;
            busy = true;
            app.memberRequest(owner, "POST", "/api/shop/orders/" + order.id + "/" + action,
                NativeShopData.object("confirm", true), response -> {
                    busy = false;
                    if (!shop.active(page)) return;
                    NativeShopData.Order current = response.optInt("_httpStatus") == 200 ?
                        NativeShopData.Order.read(response.optJSONObject("order")) : null;
                    // The returned order is shown only if it has the same id and requestId as the
                    // one acted on. Otherwise the whole list is reloaded into this order with a
                    // notice that a pending payment may block cancellation.
                    if (current != null && order.id.equals(current.id) &&
                        order.requestId.equals(current.requestId)) show(page, current, "");
                    else load(page, order.id, t(
                        "请核对最新订单状态，处理中的付款可能暂时无法取消。",
                        "請核對最新訂單狀態，處理中的付款可能暫時無法取消。",
                        "Check the current order status. An in-progress payment may prevent cancellation."));
                }, error -> {
                    busy = false;
                    if (shop.active(page)) load(page, order.id, shop.unavailable());
                });
        });
    }

    private void pay(LinearLayout page, NativeShopData.Order order) {
        // Orders that are no longer pending, or whose dogPay() is true, never reach a payment
        // session from here.
        if (busy || !shop.active(page) || !order.pending() || order.dogPay()) return;
        busy = true;
        shop.requestCatalog(catalog -> {
            if (!shop.active(page)) {
                busy = false;
                return;
            }
            if (!catalog.open) {
                failPayment(page);
                return;
            }
            app.memberRequest(owner, "GET", "/api/payments", null, status -> {
                    // busy is cleared before the confirmation dialog opens. paymentSession sets it
                    // again, so while the dialog is up other actions can still run, and the dialog
                    // callback checks busy before going on.
                    busy = false;
                    if (!shop.active(page)) return;
                    if (!NativeShopData.providerReady(status, catalog.provider) ||
                        !NativeShopData.invoiceBound(status, order)) {
                        load(page, order.id, needsCheck());
                        return;
                    }
                    String destination = shop.money(order.total) + " · " +
                        providerName(catalog.provider) + "\n" + NativeCoins.settled(app);
                    // The order's own seller wins; the catalog seller is shown only when the order
                    // has none, and the line is left out if both are empty.
                    String merchant = order.seller.isEmpty() ? catalog.seller : order.seller;
                    if (!merchant.isEmpty()) {
                        destination += "\n" + t("收款主体", "收款主體", "Merchant") + " · " + merchant;
                    }
                    shop.confirm(t("付款确认", "付款確認", "Confirm payment"),
                        destination + "\n\n" + needsCheck(),
                        t("前往付款", "前往付款", "Continue to payment"), () -> {
                            if (!shop.active(page) || busy) return;
                            // For the "airwallex" provider, a billing country is chosen before the
                            // session is requested. Every other provider gets an empty billing
                            // country.
                            if ("airwallex".equals(catalog.provider)) {
                                app.airwallexCheckout.chooseBillingCountry(billing ->
                                    paymentSession(page, order, catalog.provider, billing));
                            } else {
                                paymentSession(page, order, catalog.provider, "");
                            }
                        });
                }, error -> failPayment(page));
        }, () -> failPayment(page));
    }

    private void paymentSession(LinearLayout page, NativeShopData.Order order, String provider,
            String billingCountry) {
        // Sets busy until the POST answers. Each outcome below either hands busy to a later
        // callback or clears it, directly or through failPayment.
        if (busy || !shop.active(page)) return;
        busy = true;
        app.memberRequest(owner, "POST", "/api/payments/session",
            NativeShopData.object("requestId", order.requestId, "provider", provider),
            response -> {
                if (!shop.active(page)) {
                    busy = false;
                    return;
                }
                JSONObject session = response.optJSONObject("session");
                if (response.optInt("_httpStatus") != 200 ||
                    !NativeShopData.sessionBound(session, order, provider)) {
                    failPayment(page);
                    return;
                }
                if ("airwallex".equals(provider)) {
                    NativeAirwallexCheckout.CardIntent intent = NativeAirwallexCheckout.CardIntent.read(
                        session, response.optJSONObject("airwallex"), order.total);
                    if (intent != null) {
                        // When start returns true, its result callback owns clearing busy and
                        // refreshing. RESULT_OK runs a reconcile check, and any other result
                        // reloads the order with the check notice.
                        boolean credentialsOwned = app.airwallexCheckout.start(intent,
                            billingCountry, result -> {
                                busy = false;
                                if (!shop.active(page)) return;
                                if (result.intValue() == Activity.RESULT_OK) {
                                    check(page, order);
                                } else {
                                    load(page, order.id, needsCheck());
                                }
                            });
                        if (credentialsOwned) return;
                    }
                    // Reached when no card intent could be read or start did not take it. A
                    // website button is added to the current page and an explanation is shown.
                    busy = false;
                    website(page, order, false);
                    shop.explain(t("暂时无法打开银行卡收银台。可回到原订单核对。",
                        "暫時無法開啟信用卡結帳頁。可回到原訂單核對。",
                        "Card checkout could not open. Check the original order."));
                    return;
                }
                // Any other provider continues only with a non-empty URL returned by
                // trustedPayPalUrl; an empty result ends the attempt as a failure.
                String target = NativeWalletTopupData.trustedPayPalUrl(session);
                if (target.isEmpty()) {
                    failPayment(page);
                    return;
                }
                try {
                    // CATEGORY_BROWSABLE limits the view intent to handlers that accept browsable
                    // links. When none exists, ActivityNotFoundException is caught and reported as
                    // a payment failure.
                    app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
                    busy = false;
                    // The detail page is redrawn with the check notice so the user can verify once
                    // they come back from the browser.
                    show(page, order, needsCheck());
                } catch (ActivityNotFoundException | SecurityException exception) {
                    failPayment(page);
                }
            }, error -> failPayment(page));
    }

    private void website(LinearLayout page, NativeShopData.Order order, boolean dogpay) {
        // The tag keeps one website button per order on a page, even if a fallback path runs more
        // than once.
        if (page.findViewWithTag("shop-browser-" + order.id) != null) return;
        app.action(page, dogpay ?
            t("在官网查看原 DogPay 订单", "在官網查看原 DogPay 訂單", "View original DogPay order on the website") :
            t("到官网继续原订单", "到官網繼續原訂單", "Continue this order on the website"),
            () -> {
                // The tap is ignored while an action is running or after the page is no longer
                // active.
                if (shop.active(page) && !busy) {
                    app.site("/shop?view=orders&order=" + order.id);
                }
            }).setTag("shop-browser-" + order.id);
    }

    private void check(LinearLayout page, NativeShopData.Order order) {
        if (busy || !shop.active(page)) return;
        busy = true;
        // Orders whose dogPay() is true use their own reconcile path; all others use
        // CONFIRM_PAYMENT. Both send only the order's requestId.
        String endpoint = order.dogPay() ? "/api/shop/dogpay/reconcile" : CONFIRM_PAYMENT;
        app.memberRequest(owner, "POST", endpoint,
            NativeShopData.object("requestId", order.requestId), response -> {
                busy = false;
                if (shop.active(page)) {
                    // The order is reloaded whatever the result, so the page shows the server's
                    // current status. A non-200 reply only adds the check notice.
                    load(page, order.id, response.optInt("_httpStatus") == 200 ? "" : needsCheck());
                }
            }, error -> {
                busy = false;
                if (shop.active(page)) load(page, order.id, needsCheck());
            });
    }

    /**
     * Clears busy before the active check, so an abandoned page cannot leave the flag stuck.
     */
    private void failPayment(LinearLayout page) {
        busy = false;
        if (!shop.active(page)) return;
        shop.explain(t("付款暂不可用。请查看原订单并核对状态。",
            "付款暫不可用。請查看原訂單並核對狀態。",
            "Payment is temporarily unavailable. Check the original order."));
    }

    /**
     * Replaces the page with an error and a retry. A changed session retries through
     * shop.openOrders, because this instance's owner is final. Other errors reload the same order
     * id, or the list when open is empty.
     */
    private void failure(LinearLayout page, String open, boolean signedOut) {
        page.removeAllViews();
        app.text(page, signedOut ?
            t("登录已变更，请重新打开小铺订单。",
                "登入已變更，請重新開啟小鋪訂單。",
                "Your sign-in changed. Reopen your shop orders.") :
            shop.unavailable());
        app.action(page, t("重试", "重試", "Retry"), () -> {
            if (signedOut) shop.openOrders();
            else load(page, open, "");
        });
    }

    private String needsCheck() {
        return t("付款状态以订单核实结果为准。付款后可在这里核对。",
            "付款狀態以訂單核實結果為準。付款後可在這裡核對。",
            "The order shows your verified payment status. Check here after paying.");
    }

    private String providerName(String provider) {
        return "airwallex".equals(provider) ?
            t("银行卡 · Airwallex", "信用卡 · Airwallex", "Card · Airwallex") : "PayPal";
    }

    /**
     * Unknown statuses map to an empty string, so headings and previews show just the date part.
     */
    private String status(String value) {
        return switch (value) {
            case "pending_payment" ->
                t("待付款", "待付款", "To pay");
            case "paid" -> t("待发货", "待出貨", "Preparing to ship");
            case "shipped" -> t("已发货", "已出貨", "Shipped");
            case "completed" -> t("已完成", "已完成", "Completed");
            case "cancelled" -> t("已取消", "已取消", "Cancelled");
            case "refunded" -> t("已退款", "已退款", "Refunded");
            default -> "";
        };
    }

    /**
     * Formats an ISO-8601 instant as a medium localized date in the device time zone, with the
     * app's language. A value that Instant.parse rejects, or that cannot be formatted, gives an
     * empty string instead of failing the page.
     */
    private String date(String value) {
        try {
            return " · " + DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.forLanguageTag(app.locale()))
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(value));
        } catch (DateTimeException ignored) {
            return "";
        }
    }

    /**
     * Picks the Simplified Chinese, Traditional Chinese or English text through shop.t, so all
     * strings here follow the shop's language choice.
     */
    private String t(String hans, String hant, String english) {
        return shop.t(hans, hant, english);
    }
}
