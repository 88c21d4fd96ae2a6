/*
 * Drives a screen for one paid digital product: it identifies the signed-in member, loads their
 * order state, and walks them through buying, checking payment, receiving, refunding, and reading
 * or exporting the delivered prompt and guide. The outer class only adds an entry card and opens a
 * detail view, and each opening builds a new Screen bound to one panel. Every network call goes
 * through Screen.request, which stamps it with the generation counter so that answers arriving
 * after a detach or a re-identify are dropped. A busy flag is set by loading and cleared by base,
 * which blocks overlapping actions. Most mutating flows reload state first and compare it with the
 * order the user acted on, and show a "changed" notice instead of acting on a stale order.
 */
package vip.wuven.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeInsideMe {
    /**
     * Web page opened by websiteOrder when a purchase or pending order has to be handled in the
     * browser.
     */
    private static final String WEBSITE = "/?page=tools&tool=inside-me";
    /**
     * State endpoint read by loadState; CONTENT is read with GET to show a copy and posted to with
     * POST to deliver one.
     */
    private static final String METHOD = "/api/inside-me";
    private static final String CONTENT = "/api/inside-me/content";
    private static final String ORDERS = "/api/inside-me/orders";
    /**
     * Shown as text only; the checkout checks separately require the literal 39_000 with "TWD" in
     * startCheckout and hostedCheckout, so these values are kept in step by hand.
     */
    private static final String PRICE_LABEL = "NT$390";

    /**
     * Host activity that supplies the UI builders, requests, navigation and the three-way
     * translation helper.
     */
    private final NativeActivity app;

    NativeInsideMe(NativeActivity app) {
        this.app = app;
    }

    /**
     * Adds a card to the given parent that opens the detail screen when tapped.
     */
    void entry(LinearLayout parent) {
        app.card(parent, title(),
                t("完整 Prompt、使用指南与订单", "完整 Prompt、使用指南與訂單", "Full prompt, guide, and order"),
                this::open);
    }

    /**
     * Builds a new Screen for each layout the detail view hands over, so no per-visit state
     * carries over from one opening to the next.
     */
    void open() {
        app.detail(title(), "methods", 1, layout -> new Screen(app.panel(layout)).bind());
    }

    private String title() {
        return t("我的 Inside Me", "我的 Inside Me", "My Inside Me");
    }

    /**
     * Holds the per-visit state for one panel; all of its methods run on the UI thread except the
     * file write started in save.
     */
    private final class Screen {
        private final LinearLayout panel;
        private final NativeSession session = NativeSession.get(app);
        /**
         * Private preferences that keep one pending purchase key per member, so that a retried
         * order POST reuses the same requestKey.
         */
        private final SharedPreferences attempts =
                app.getSharedPreferences("wuven.native.inside-me-attempt", Activity.MODE_PRIVATE);

        /**
         * userId from /api/me; empty means no known member, and request sends nothing while it is
         * empty.
         */
        private String owner = "";
        /**
         * Member whose copy was last shown; identify goes straight back to the copy when the same
         * member returns, and to the state screen otherwise.
         */
        private String copyOwner = "";
        /**
         * True while a request or a copy authorization is running; action buttons and dialog
         * confirmations do nothing while it is set.
         */
        private boolean busy;
        /**
         * Mirrors the last loaded state so billingCountry can skip the country picker when the
         * order is paid on an external page.
         */
        private boolean hostedCheckout;
        /**
         * Bumped by each identify and on every detach; callbacks capture the value and are ignored
         * once it changes, for example captured 4 while the field is now 5.
         */
        private int generation;
        /**
         * Session snapshot taken when a copy was rendered; copy, save and re-render all require it
         * to still match the live session.
         */
        private NativeSession.Snapshot copySession;

        Screen(LinearLayout panel) {
            this.panel = panel;
        }

        /**
         * Ties identification to attachment, so the screen re-checks the member every time the
         * panel returns to a window.
         */
        private void bind() {
            panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                    identify();
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    // Increments the generation so that every in-flight callback is discarded;
                    // copyOwner is kept, so a reattach can reopen the copy, but copySession is
                    // cleared and must be fetched again.
                    generation++;
                    owner = "";
                    copySession = null;
                    busy = false;
                    panel.removeAllViews();
                }
            });
            // The listener only fires on future attachments, so a panel that is already attached
            // has to be identified here.
            if (panel.isAttachedToWindow()) {
                identify();
            }
        }

        /**
         * Guards every UI write: the panel must be on screen and the activity must not be
         * finishing or destroyed.
         */
        private boolean active() {
            return panel.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed();
        }

        /**
         * Starts a new generation before asking /api/me, so answers from any earlier identify or
         * request are dropped once this one begins.
         */
        private void identify() {
            if (!active() || busy) {
                return;
            }
            int expected = generation + 1;
            generation = expected;
            loading();
            app.get("/api/me", user -> {
                if (!current(expected)) {
                    return;
                }
                owner = NativeInsideMeData.string(user.optJSONObject("user"), "userId");
                // A 401, or a successful answer with no userId, both mean that nobody is signed
                // in; these are checked before the general failure branch so they don't show up as
                // errors.
                if (user.optInt("_httpStatus") == 401 || (ok(user) && owner.isEmpty())) {
                    signIn();
                } else if (!ok(user)) {
                    fault();
                } else if (!owner.equals(copyOwner)) {
                    refresh("");
                } else {
                    openDeliveredCopy();
                }
            }, error -> {
                if (current(expected)) {
                    fault();
                }
            });
        }

        /**
         * Clears every piece of identity state so that nothing from the previous account can be
         * rendered; after sign-in, open builds a new screen.
         */
        private void signIn() {
            owner = "";
            copyOwner = "";
            copySession = null;
            base(t("登录后查看你自己的 Inside Me。", "登入後檢視你自己的 Inside Me。", "Sign in to read your own Inside Me copy."));
            app.action(panel, t("登录 / 注册", "登入 / 註冊", "Sign in / Sign up"),
                    () -> app.openHomeSignIn(NativeInsideMe.this::open));
        }

        /**
         * Accepts the answer only if memberId equals owner, "owned" is a real Boolean, and the
         * "content" key exists even when it is null; any other shape is treated as a fault.
         */
        private void openDeliveredCopy() {
            if (!active()) {
                return;
            }
            loading();
            request("GET", CONTENT, null, response -> {
                if (!ok(response) || !owner.equals(NativeInsideMeData.string(response, "memberId"))
                        || !(response.opt("owned") instanceof Boolean) || !response.has("content")) {
                    fault();
                    return;
                }
                // A null content means nothing has been delivered yet, and owned tells apart a
                // paid copy that is waiting from having no purchase at all.
                if (response.isNull("content")) {
                    copyOwner = "";
                    base(response.optBoolean("owned")
                            ? t("这个账号的完整内容尚未领取。", "這個帳號的完整內容尚未領取。", "This account has an Inside Me copy awaiting delivery.")
                            : t("这个账号还没有已领取的 Inside Me。", "這個帳號還沒有已領取的 Inside Me。", "This account has no delivered Inside Me copy."));
                    retry();
                    return;
                }
                NativeInsideMeData.Copy copy = NativeInsideMeData.Copy.read(response.optJSONObject("content"));
                // Content was present, so the account must also own it and the copy must parse; a
                // copy with owned false is rejected.
                if (!response.optBoolean("owned") || copy == null) {
                    fault();
                    return;
                }
                // The snapshot is taken only here, after a validated copy, and later checks
                // compare against it.
                copySession = session.snapshot();
                copyOwner = owner;
                renderCopy(copy, false);
            });
        }

        private void refresh(String notice) {
            loadState(state -> renderState(state, notice));
        }

        /**
         * Sets hostedCheckout before calling the consumer, and sends any non-2xx or unreadable
         * state to fault, so a consumer always receives a non-null state.
         */
        private void loadState(Consumer<NativeInsideMeData.State> consumer) {
            request("GET", METHOD, null, response -> {
                NativeInsideMeData.State state = ok(response) ? NativeInsideMeData.State.read(response) : null;
                hostedCheckout = state != null && state.hostedCheckout();
                if (state == null) {
                    fault();
                } else {
                    consumer.accept(state);
                }
            });
        }

        /**
         * Picks one branch from the order: owned (delivered or payment verified), pending_payment
         * or expired, refund_pending, or anything else including no order, which shows the offer.
         * A refund review and the refresh card are added after whichever branch runs.
         */
        private void renderState(NativeInsideMeData.State state, String notice) {
            NativeInsideMeData.Order order = state.order;
            base(notice);
            if (order != null && order.owned()) {
                app.section(panel, order.delivered()
                        ? t("已领取", "已領取", "Delivered")
                        : t("付款已核实", "付款已核實", "Payment verified"));
                if (order.delivered()) {
                    action(t("打开完整内容", "開啟完整內容", "Open your copy"), this::openDeliveredCopy);
                } else {
                    // Receiving is confirmed in a dialog first; receive then reloads state before
                    // it posts anything.
                    action(t("领取完整内容", "領取完整內容", "Receive your copy"), () -> confirm(
                            t("领取完整数字内容", "領取完整數位內容", "Receive full digital content"),
                            t("完整 Prompt 和使用指南将立即交付。领取后，如需退款或内容协助，可联系客服，相关权利依适用条款办理。",
                                    "完整 Prompt 與使用指南將立即交付。領取後，如需退款或內容協助，可聯絡客服，相關權利依適用條款辦理。",
                                    "Your full prompt and user guide will be delivered immediately. After delivery, contact support for refunds or help. Your rights follow the applicable terms."),
                            t("同意并领取", "同意並領取", "Agree and receive"), () -> receive(order)));
                }
                if (order.refundable()) {
                    app.card(panel, t("申请未领取订单退款", "申請未領取訂單退款", "Request a refund"),
                            "", () -> refund(order));
                }
            } else if (order != null && ("pending_payment".equals(order.status) || "expired".equals(order.status))) {
                pending(state, order);
            } else if (order != null && "refund_pending".equals(order.status)) {
                // When a review exists, the text added by refundReview below replaces this generic
                // processing line.
                if (order.review == null) {
                    app.text(panel, t("退款正在处理，暂时无法领取。", "退款正在處理，暫時無法領取。", "The refund is processing. Delivery is paused."));
                }
                if (!order.sessionId.isEmpty()) {
                    app.card(panel, t("核对退款状态", "核對退款狀態", "Check refund status"), "",
                            () -> check(order));
                }
            } else {
                if (order != null && "refunded".equals(order.status)) {
                    app.text(panel, t("上一笔订单已退款。", "上一筆訂單已退款。", "Your previous order was refunded."));
                }
                if (order != null && "cancelled".equals(order.status)) {
                    app.text(panel, t("上一笔订单已关闭。", "上一筆訂單已關閉。", "Your previous order was closed."));
                }
                offer(state);
            }
            if (order != null && order.review != null) {
                refundReview(order.review);
            }
            retry();
        }

        /**
         * In-app payment is used when state allows it; otherwise, when buying is open or the
         * provider is "stripe", a website card is offered; with neither, no pay button appears.
         */
        private void pending(NativeInsideMeData.State state, NativeInsideMeData.Order order) {
            boolean expired = "expired".equals(order.status);
            app.section(panel, expired ? t("付款已过期", "付款已過期", "Payment expired")
                    : t("待付款", "待付款", "Awaiting payment"));
            app.text(panel, PRICE_LABEL);
            if (order.payable()) {
                if (state.nativeCheckout()) {
                    action(t("继续付款", "繼續付款", "Continue payment"),
                            () -> billingCountry(country -> checkout(order, country)));
                } else if (state.canPay || "stripe".equals(order.provider)) {
                    websiteOrder(order);
                }
            }
            if (!order.sessionId.isEmpty()) {
                app.card(panel, t("核对付款", "核對付款", "Check payment"), "", () -> check(order));
            }
            // When the user has just come back from the external page for this requestId, a check
            // is posted so that it runs after this render; active and busy are checked again
            // because either may have changed by then.
            if (order.payable() && !order.sessionId.isEmpty()
                    && NativeHostedCheckout.returned(app, order.requestId)) {
                panel.post(() -> {
                    if (active() && !busy) {
                        check(order);
                    }
                });
            }
            if (order.closable()) {
                app.card(panel, t("关闭未付款订单", "關閉未付款訂單", "Close unpaid order"), "", () -> confirm(
                        t("关闭这笔订单？", "關閉這筆訂單？", "Close this order?"),
                        t("平台会先核对付款。如果已经付款，订单将保留。", "平台會先核對付款。如果已經付款，訂單將保留。", "Wuven will check payment and keep your order if it has already been paid."),
                        t("确认关闭", "確認關閉", "Confirm closure"), () -> close(order)));
            }
        }

        private void offer(NativeInsideMeData.State state) {
            // With purchases closed, the screen still links to the delivered copy, which
            // openDeliveredCopy checks on its own.
            if (!state.canPay) {
                app.text(panel, t("暂未开放购买，已领取的内容仍可查看。",
                        "暫未開放購買，已領取的內容仍可檢視。",
                        "New purchases are currently unavailable. Delivered copies remain accessible."));
                app.card(panel, title(), t("查看已领取的完整内容", "檢視已領取的完整內容", "Read your delivered copy"),
                        this::openDeliveredCopy);
                return;
            }
            app.section(panel, PRICE_LABEL + " · " + t("单次购买", "單次購買", "One-time purchase"));
            app.text(panel, t("包括完整 Prompt 和使用指南，可由购买者保存及重复使用。未经授权，不得重新包装、转售或公开散布。",
                    "包含完整 Prompt 與使用指南，可由購買者儲存及重複使用。未經授權，不得重新包裝、轉售或公開散布。",
                    "Includes the full prompt and user guide for personal use. Save and reuse your copy. Repackaging, resale, and public distribution require permission."));
            app.text(panel, t("未领取前可申请原路退款。退款及解除权依结账说明、使用条款和适用法规办理。",
                    "未領取前可申請原付款方式退款。退款及解除權依結帳說明、使用條款及適用法規辦理。",
                    "Before delivery you may request a refund to your original payment method. Refund and cancellation rights follow the checkout terms and applicable law."));
            if (!state.seller.isEmpty()) {
                app.text(panel, t("收款与退款主体", "收款與退款主體", "Seller and refund provider") + " · " + state.seller);
            }
            app.card(panel, t("阅读使用条款", "閱讀使用條款", "Read terms"), "", () -> app.openWeb(
                    "/terms", t("使用条款", "使用條款", "Terms of Use")));
            // Without in-app checkout, a new purchase is sent to the website; with it, the terms
            // dialog leads to the country picker and then to buy.
            if (!state.nativeCheckout()) {
                websiteOrder(null);
            } else {
                action(t("购买 Inside Me", "購買 Inside Me", "Buy Inside Me"), () -> confirm(
                        PRICE_LABEL + " · Inside Me",
                        t("我已阅读商品范围、个人使用授权与退款说明。",
                                "我已閱讀商品範圍、個人使用授權與退款說明。",
                                "I have read the product details, license, and refund terms."),
                        t("同意并继续", "同意並繼續", "Agree and continue"), () -> billingCountry(this::buy)));
            }
        }

        /**
         * A null order means a new purchase, and the wording changes to match; the same title and
         * message are reused for the card and for its confirm dialog.
         */
        private void websiteOrder(NativeInsideMeData.Order order) {
            String title = order == null
                    ? t("到官网查看购买选项", "到官網檢視購買選項", "View purchase options on the website")
                    : t("到官网查看或继续这笔订单", "到官網檢視或繼續這筆訂單", "Review or continue this order on the website");
            String message = order == null
                    ? t("请用当前账号登录官网，在 Inside Me 确认是否购买。",
                    "請用目前帳號登入官網，在 Inside Me 確認是否購買。",
                    "Sign in to the website with this account and review the purchase in Inside Me.")
                    : t("请用当前账号登录官网，在 Inside Me 选择这笔待付款订单。回到这里后可以重新核对状态。",
                    "請用目前帳號登入官網，在 Inside Me 選擇這筆待付款訂單。回到這裡後可以重新核對狀態。",
                    "Sign in to the website with this account and select the pending order in Inside Me. Return here to check its status.");
            app.card(panel, title, message, () -> confirm(title, message,
                    t("打开官网", "開啟官網", "Open website"),
                    () -> app.site(WEBSITE)));
        }

        /**
         * External checkout needs no billing country, so an empty string is passed at once;
         * otherwise the picked country is dropped if the generation moved on while the picker was
         * open.
         */
        private void billingCountry(Consumer<String> consumer) {
            if (hostedCheckout) {
                consumer.accept("");
                return;
            }
            int expected = generation;
            app.airwallexCheckout.chooseBillingCountry(country -> {
                if (current(expected)) {
                    consumer.accept(country);
                }
            });
        }

        /**
         * Makes order creation repeatable: storedKey is a name-based UUID of owner, giving each
         * member one slot, and the random requestKey in that slot is reused until the server's
         * state has been read back. commit is synchronous, so the key is saved before the POST; if
         * it can't be saved, nothing is sent.
         */
        private void buy(String billingCountry) {
            if (!active() || busy) {
                return;
            }
            String storedKey = UUID.nameUUIDFromBytes(
                    owner.getBytes(StandardCharsets.UTF_8)).toString();
            String requestKey = attempts.getString(storedKey, "");
            if (!NativeInsideMeData.uuid(requestKey)) {
                requestKey = UUID.randomUUID().toString();
                if (!attempts.edit().putString(storedKey, requestKey).commit()) {
                    fault();
                    return;
                }
            }
            loading();
            request("POST", ORDERS, object("requestKey", requestKey, "consent", true), response -> {
                NativeInsideMeData.Order created = ok(response)
                        ? NativeInsideMeData.Order.read(response.optJSONObject("order")) : null;
                // Creation failed or the answer was unreadable, so the key stays stored and the
                // next try sends the same requestKey.
                if (created == null) {
                    refresh(error());
                    return;
                }
                // The key is removed only after fresh state has been read, whether or not it shows
                // the order just created.
                loadState(state -> {
                    if (!created.matches(state.order)) {
                        attempts.edit().remove(storedKey).apply();
                        renderState(state, changed());
                    } else {
                        attempts.edit().remove(storedKey).apply();
                        // A created order that can't be paid in the app, or is no longer payable,
                        // is just shown; otherwise payment starts right away with the country
                        // chosen earlier.
                        if (!state.nativeCheckout() || !state.order.payable()) {
                            renderState(state, "");
                        } else {
                            startCheckout(state.order, billingCountry);
                        }
                    }
                });
            });
        }

        /**
         * Continues an existing order only if a fresh state still shows the same order, in-app
         * checkout, and a payable status.
         */
        private void checkout(NativeInsideMeData.Order expecting, String billingCountry) {
            if (!active() || busy) {
                return;
            }
            loading();
            loadState(state -> {
                if (!state.nativeCheckout() || !expecting.matches(state.order) || !state.order.payable()) {
                    renderState(state, changed());
                } else {
                    startCheckout(state.order, billingCountry);
                }
            });
        }

        /**
         * Asks the server for a checkout session. A "stripe" provider switches to the external
         * page; any other answer must parse into a card intent for 39_000 "TWD". Before the in-app
         * sheet opens, a fresh state must still show the same order and that order must bind the
         * session. The panel keeps the loading view and busy stays set while the sheet is open,
         * until reconcile's refresh renders again.
         */
        private void startCheckout(NativeInsideMeData.Order order, String billingCountry) {
            request("POST", ORDERS + "/" + order.id + "/checkout", confirmation(), response -> {
                JSONObject session = response.optJSONObject("session");
                if (ok(response) && "stripe".equals(NativeInsideMeData.string(session, "provider"))) {
                    hostedCheckout(order, session);
                    return;
                }
                NativeAirwallexCheckout.CardIntent intent = ok(response)
                        ? NativeAirwallexCheckout.CardIntent.read(session,
                        response.optJSONObject("airwallex"), 39_000, "TWD") : null;
                if (intent == null) {
                    refresh(error());
                    return;
                }
                loadState(state -> {
                    if (!state.nativeCheckout() || !order.matches(state.order) || !state.order.binds(session)) {
                        renderState(state, changed());
                    } else if (!app.airwallexCheckout.start(intent, billingCountry, result -> {
                        if (active()) {
                            reconcile(state.order);
                        }
                    })) {
                        renderState(state, t("暂时无法打开付款窗口，可稍后继续原订单。",
                                "暫時無法開啟付款視窗，可稍後繼續原訂單。",
                                "Checkout could not open. You can continue this order later."));
                    }
                });
            });
        }

        /**
         * Opens the external page only when a fresh state confirms the same order bound to this
         * session, and the session reports "unpaid", "live", "TWD" and amountMinor 39_000; a
         * missing amount reads as -1 and fails the check.
         */
        private void hostedCheckout(NativeInsideMeData.Order expecting, JSONObject session) {
            loadState(state -> {
                if (!state.hostedCheckout() || !expecting.matches(state.order) || !state.order.binds(session)
                        || !"unpaid".equals(NativeInsideMeData.string(session, "status"))
                        || !"live".equals(NativeInsideMeData.string(session, "mode"))
                        || !"TWD".equals(NativeInsideMeData.string(session, "currency"))
                        || session.optInt("amountMinor", -1) != 39_000) {
                    renderState(state, changed());
                    return;
                }
                Uri target = NativeHostedCheckout.stripePage(session);
                // With no usable page address, a session created through the website form gets its
                // own explanation, and anything else gets the generic error.
                if (target == null) {
                    renderState(state, NativeHostedCheckout.websiteForm(session)
                            ? t("这笔订单的付款页是在官网打开的，只能在官网继续。可以用同一账号登录官网继续付款，或关闭这笔未付款订单后重新购买。",
                            "這筆訂單的付款頁是在官網開啟的，只能在官網繼續。可以用同一帳號登入官網繼續付款，或關閉這筆未付款訂單後重新購買。",
                            "This order’s checkout was opened on the website and can only continue there. Sign in on the website with the same account to pay, or close this unpaid order and buy again.")
                            : error());
                    return;
                }
                // The state is rendered before opening, and base clears busy, so the return
                // callback's busy check can pass and call check on this same order.
                NativeInsideMeData.Order current = state.order;
                renderState(state, t("付款页已在浏览器打开。付款后回到这里，会自动核对这笔订单。",
                        "付款頁已在瀏覽器開啟。付款後回到這裡，會自動核對這筆訂單。",
                        "Checkout opened in your browser. Come back here afterwards and this order is checked automatically."));
                if (!NativeHostedCheckout.open(app, target, current.requestId, panel, () -> {
                    if (active() && !busy) {
                        check(current);
                    }
                })) {
                    renderState(state, t("暂时无法打开付款页，可稍后继续原订单。",
                            "暫時無法開啟付款頁，可稍後繼續原訂單。",
                            "Checkout could not open. You can continue this order later."));
                }
            });
        }

        /**
         * Reconciles only if the fresh order is the same one and still carries the same sessionId;
         * a new session means the screen is stale.
         */
        private void check(NativeInsideMeData.Order expecting) {
            if (!active() || busy) {
                return;
            }
            loading();
            loadState(state -> {
                NativeInsideMeData.Order current = state.order;
                if (!expecting.matches(current) || !expecting.sessionId.equals(current.sessionId)) {
                    renderState(state, changed());
                } else {
                    reconcile(current);
                }
            });
        }

        /**
         * The server's reconcile result only picks the notice; the screen is always rebuilt from a
         * fresh state.
         */
        private void reconcile(NativeInsideMeData.Order order) {
            request("POST", "/api/payments/reconcile", object("requestId", order.requestId),
                    response -> refresh(ok(response) ? "" : error()));
        }

        private void close(NativeInsideMeData.Order order) {
            navigateMutation(ORDERS + "/" + order.id + "/cancel", confirmation(), "");
        }

        /**
         * Refunds are keyed by the order's sessionId and sent only after an explicit confirm, with
         * a success notice when the POST returns 2xx.
         */
        private void refund(NativeInsideMeData.Order order) {
            confirm(t("申请原路退款", "申請原付款方式退款", "Refund to original payment method"),
                    t("申请先交由平台审核，待审和处理期间暂停领取。请回来核对处理结果。",
                            "申請先交由平台審核，待審和處理期間暫停領取。請回來核對處理結果。",
                            "Wuven reviews the request before processing. Delivery pauses during review and processing. Return here to check the outcome."),
                    t("提交退款申请", "送出退款申請", "Submit refund request"), () -> navigateMutation(
                            "/api/payments/refund", object("sessionId", order.sessionId, "confirm", true),
                            t("已提交退款请求。", "已送出退款請求。", "Refund request submitted.")));
        }

        /**
         * Any state other than the three known ones falls through to the generic failure text.
         */
        private void refundReview(NativeInsideMeData.RefundReview review) {
            String label = switch (review.state) {
                case "review" -> t("退款申请待平台审核。", "退款申請待平台審核。", "Refund request is awaiting review.");
                case "processing" -> t("支付机构正在处理退款。", "付款機構正在處理退款。", "The payment provider is processing the refund.");
                case "declined" -> t("退款申请未获批准。", "退款申請未獲批准。", "The refund request was declined.");
                default -> t("退款处理未成功。可刷新状态或联系客服。",
                        "退款處理未成功。可更新狀態或聯絡客服。",
                        "The refund could not be processed. Refresh the status or contact support.");
            };
            app.text(panel, label);
            if (!review.note.isEmpty()) {
                app.text(panel, review.note);
            }
        }

        /**
         * Shared path for cancel and refund: it posts, then redraws from fresh state with either
         * the success notice or the error.
         */
        private void navigateMutation(String path, JSONObject body, String success) {
            if (!active() || busy) {
                return;
            }
            loading();
            request("POST", path, body, response -> refresh(ok(response) ? success : error()));
        }

        /**
         * Reloads state first; an order that is already delivered opens the copy without posting
         * delivery again.
         */
        private void receive(NativeInsideMeData.Order expecting) {
            if (!active() || busy) {
                return;
            }
            loading();
            loadState(state -> {
                if (!expecting.matches(state.order) || !state.order.owned()) {
                    renderState(state, changed());
                } else if (state.order.delivered()) {
                    openDeliveredCopy();
                } else {
                    deliver(expecting);
                }
            });
        }

        /**
         * The delivery answer must name product "inside-me", carry a copy at its top level (the
         * GET puts it under "content") and a non-empty deliveredAt. A fresh state must then show
         * the order delivered before the copy is fetched and shown.
         */
        private void deliver(NativeInsideMeData.Order expecting) {
            request("POST", CONTENT, confirmation(), response -> {
                if (!ok(response) || !"inside-me".equals(NativeInsideMeData.string(response, "productId"))
                        || NativeInsideMeData.Copy.read(response) == null
                        || NativeInsideMeData.string(response, "deliveredAt").isEmpty()) {
                    refresh(error());
                    return;
                }
                loadState(state -> {
                    if (!expecting.matches(state.order) || !state.order.owned() || !state.order.delivered()) {
                        renderState(state, changed());
                    } else {
                        openDeliveredCopy();
                    }
                });
            });
        }

        /**
         * Refuses to render unless the session that fetched the copy is still current. Switching
         * between prompt and guide re-renders the same copy with no network call.
         */
        private void renderCopy(NativeInsideMeData.Copy copy, boolean guide) {
            if (copySession == null || !session.current(copySession)) {
                signIn();
                return;
            }
            base(t("完整内容为繁体中文原文。", "完整內容為繁體中文原文。", "The original is in Traditional Chinese."));
            app.section(panel, (guide ? t("使用指南", "使用指南", "User guide")
                    : t("完整 Prompt", "完整 Prompt", "Full prompt")) + " · V" + copy.version);
            String content = guide ? copy.guide : copy.prompt;
            app.card(panel, guide ? t("切换到完整 Prompt", "切換到完整 Prompt", "Switch to full prompt")
                    : t("切换到使用指南", "切換到使用指南", "Switch to user guide"), "",
                    () -> renderCopy(copy, !guide));
            // Copying first re-authorizes against the server; the clip is marked with the
            // platform's sensitive-content extra, which asks the system not to show its text in
            // previews.
            app.card(panel, t("复制文字", "複製文字", "Copy text"), "", () -> authorizedCopy(() -> {
                ClipboardManager clipboard =
                        app.getSystemService(ClipboardManager.class);
                if (clipboard == null) {
                    notice(error());
                    return;
                }
                ClipData clip = ClipData.newPlainText("Inside Me", content);
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(extras);
                clipboard.setPrimaryClip(clip);
                notice(t("已复制。", "已複製。", "Copied."));
            }));
            // Saving also goes through authorizedCopy, inside save, after the document picker
            // returns.
            app.card(panel, t("保存文本", "儲存文字檔", "Save text file"), "",
                    () -> authorizedCopy(() -> save(copy, guide, content)));
            TextView view = app.label(content, 16, NativeMemberSurface.INK, false);
            view.setLineSpacing(app.dp(4), 1);
            // The text is Traditional Chinese whatever the UI language, so the locale is set to
            // get the matching glyph forms.
            view.setTextLocale(Locale.TRADITIONAL_CHINESE);
            view.setTextIsSelectable(true);
            view.setPadding(0, app.dp(6), 0, app.dp(12));
            panel.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            app.card(panel, t("整理后，带回我的脉络", "整理後，帶回我的脈絡", "Reflect in My story"), "",
                    () -> new NativeDirection(app).open("context", ""));
            retry();
        }

        /**
         * Sets busy directly instead of calling loading, so the copy view stays on screen during
         * the check. Busy is cleared before identify runs, because identify returns at once while
         * busy is set.
         */
        private void authorizedCopy(Runnable action) {
            if (!active() || busy) {
                return;
            }
            busy = true;
            request("GET", CONTENT, null, response -> {
                busy = false;
                if (!ok(response) || !owner.equals(NativeInsideMeData.string(response, "memberId"))
                        || !response.optBoolean("owned")
                        || NativeInsideMeData.Copy.read(response.optJSONObject("content")) == null
                        || !session.current(copySession)) {
                    identify();
                } else {
                    action.run();
                }
            });
        }

        /**
         * The session snapshot is taken when the button is pressed and checked three times: when
         * the picker returns, inside authorizedCopy, and on the worker thread just before writing.
         * Mode "wt" truncates an existing file, and the notices are posted back to the UI thread.
         */
        private void save(NativeInsideMeData.Copy copy, boolean guide, String content) {
            NativeSession.Snapshot expecting = copySession;
            app.createDocument("text/plain", "Inside-Me-V" + copy.version + (guide ? "-guide.txt" : "-prompt.txt"),
                    uri -> {
                if (active() && session.current(expecting)) {
                    authorizedCopy(() -> new Thread(() -> {
                        if (!session.current(expecting)) {
                            return;
                        }
                        try (OutputStream output = app.getContentResolver()
                                .openOutputStream(uri, "wt")) {
                            if (output == null) {
                                throw new IOException("Document unavailable");
                            }
                            output.write(content.getBytes(StandardCharsets.UTF_8));
                            app.runOnUiThread(() -> notice(t("文件已保存。", "檔案已儲存。", "File saved.")));
                        } catch (IOException | RuntimeException error) {
                            app.runOnUiThread(() -> notice(t("文件未能保存。", "檔案未能儲存。", "The file could not be saved.")));
                        }
                    }, "wuven-method-export").start());
                }
            });
        }

        /**
         * Does nothing, and never calls the consumer, while inactive or with no owner. A 401 or a
         * "session_changed" code sends the user to sign-in; any other answer reaches the consumer
         * even when it is non-2xx, so consumers check ok themselves.
         */
        private void request(String method, String source, JSONObject body,
                             Consumer<JSONObject> consumer) {
            if (!active() || owner.isEmpty()) {
                return;
            }
            int expected = generation;
            app.memberRequest(owner, method, source, body, response -> {
                if (!current(expected)) {
                    return;
                }
                String code = NativeInsideMeData.string(response, "code");
                if (response.optInt("_httpStatus") == 401 || "session_changed".equals(code)) {
                    signIn();
                } else {
                    consumer.accept(response);
                }
            }, error -> {
                if (current(expected)) {
                    fault();
                }
            });
        }

        /**
         * The positive button checks the generation and busy again at tap time, because a dialog
         * can outlive a detach or another action that has started.
         */
        private void confirm(String title, String message, String action, Runnable onPositive) {
            if (!active() || busy) {
                return;
            }
            int expected = generation;
            new AlertDialog.Builder(app)
                    .setTitle(title).setMessage(message)
                    .setNegativeButton(t("返回", "返回", "Back"), null)
                    .setPositiveButton(action, (dialog, which) -> {
                        if (current(expected) && !busy) {
                            onPositive.run();
                        }
                    }).show();
        }

        /**
         * Both a matching generation and a live panel are required, so a callback from a detached
         * visit is ignored even after the panel reattaches.
         */
        private boolean current(int expected) {
            return generation == expected && active();
        }

        /**
         * Screen buttons are wrapped so taps during loading, or after detach, do nothing.
         */
        private void action(String text, Runnable action) {
            app.action(panel, text, () -> {
                if (active() && !busy) {
                    action.run();
                }
            });
        }

        /**
         * Goes through identify, which starts a new generation and checks the member again.
         */
        private void retry() {
            app.card(panel, t("重新核对", "重新核對", "Refresh status"), "", this::identify);
        }

        /**
         * base clears busy, so busy has to be set after it; in the other order the flag would
         * always end up false.
         */
        private void loading() {
            base(t("正在核对…", "正在核對…", "Checking…"));
            busy = true;
        }

        /**
         * Every render starts here: it clears busy and the panel, then adds the heading and an
         * optional live-region notice that screen readers announce.
         */
        private void base(String notice) {
            if (!active()) {
                return;
            }
            busy = false;
            panel.removeAllViews();
            app.heading(panel, "Inside Me", t("Mira 的自我探索方法",
                    "Mira 的自我探索方法", "Mira’s method for self-exploration"));
            if (!notice.isEmpty()) {
                TextView view = app.label(notice, 14, NativeMemberSurface.MUTED, false);
                view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                panel.addView(view);
            }
        }

        /**
         * When inactive, only busy is cleared. Otherwise copySession is dropped, so copy actions
         * need a new validated fetch after any fault.
         */
        private void fault() {
            if (!active()) {
                busy = false;
                return;
            }
            copySession = null;
            base(error());
            retry();
        }

        private void notice(String message) {
            android.widget.Toast.makeText(app, message,
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only 2xx counts as success; an answer with no _httpStatus reads as 0 and fails.
     */
    private static boolean ok(JSONObject response) {
        int status = response.optInt("_httpStatus");
        return status >= 200 && status < 300;
    }

    private static JSONObject confirmation() {
        return object("confirm", true);
    }

    /**
     * Takes alternating key and value pairs, for example ("requestId", id) gives {"requestId":
     * id}; keys must be Strings and the count must be even, and a JSONException is rethrown
     * unchecked.
     */
    private static JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    private String changed() {
        return t("订单状态已变化，请核对当前订单。", "訂單狀態已變更，請核對目前的訂單。", "The order has changed. Review its current status.");
    }

    private String error() {
        return t("暂时无法核对，请稍后重试。", "暫時無法核對，請稍後再試。", "Could not verify the status. Try again shortly.");
    }

    /**
     * Passes the Simplified Chinese, Traditional Chinese and English versions to app.t, which
     * returns the string to show.
     */
    private String t(String hans, String hant, String en) {
        return app.t(hans, hant, en);
    }
}
