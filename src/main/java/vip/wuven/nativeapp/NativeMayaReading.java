/*
 * Drives a native screen where a signed-in member previews five birthday seals computed from a
 * Gregorian date, buys a personal reading for that date, pays through one of three checkout paths,
 * then generates the reading, requests a refund or closes the order. The outer class builds the
 * detail page and the localized strings. The inner Reading owns all mutable state for one attached
 * panel. Every network step goes through send, which tags it with a generation token. begin raises
 * the token and sets busy, finish clears busy and re-renders, and callbacks from superseded or
 * detached requests are dropped. Most actions end by re-reading the order list with readState and
 * comparing the fresh order with the one acted on before reporting success.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the activity and a UI helper. All per-screen state lives in a fresh Reading that each
 * show call creates.
 */
final class NativeMayaReading {
    private final NativeActivity app;
    private final NativeMemberSurface ui;

    NativeMayaReading(NativeActivity app) {
        this.app = app;
        ui = new NativeMemberSurface(app);
    }

    void open() {
        open("");
    }

    /**
     * A date that NativeMayaReadingData.birthday cannot parse is replaced with an empty string, so
     * the screen opens with no date rather than a bad one.
     */
    void open(String initialBirthDate) {
        show(NativeMayaReadingData.birthday(initialBirthDate) == null ? ""
                : initialBirthDate, "", "");
    }

    /**
     * id must pass the uuid check. request may be null or empty, but when present it must pass
     * too; otherwise the plain screen opens. A null request becomes empty because later code calls
     * isEmpty on returnRequest.
     */
    void openOrder(String id, String request) {
        if (!NativeMayaReadingData.uuid(id)
                || request != null && !request.isEmpty()
                && !NativeMayaReadingData.uuid(request)) {
            open();
            return;
        }
        show("", id, request == null ? "" : request);
    }

    /**
     * The detail callback runs with the page layout, adds the hero header and then binds a new
     * Reading, so every call starts from fresh state.
     */
    private void show(String initialBirthDate, String initialId, String initialRequest) {
        String title = t("AI · 个人快速解读", "AI · 個人快速解讀", "AI personal quick reading");
        app.detail(title, "study", 1, layout -> {
            new NativeLibraryArt(app).hero(layout,
                    "/project-covers/maya-personal-v3.webp", "LANDY · DREAMSPELL", title,
                    t("从生日的五个印记，看见你的特质与可以练习的方向。",
                            "從生日的五個印記，看見你的特質與可以練習的方向。",
                            "Explore your traits and practical directions through "
                                    + "your five birthday seals."), 136, false);
            new Reading(layout, initialBirthDate, initialId, initialRequest).bind();
        });
    }

    /**
     * All mutable state for one panel. Changes happen in callbacks checked by current or active,
     * so the panel's attach lifetime bounds how long results are applied.
     */
    private final class Reading {
        private final LinearLayout panel;
        private final NativeToolStudio calculator;

        /**
         * selectedId names the order being viewed and returnRequest the request id it was opened
         * with. owner is the signed-in user id passed to every memberRequest, and is empty when no
         * user is known.
         */
        private String birthDate, selectedId, returnRequest, owner = "";
        /**
         * The last order list from readState. It is null before the first read, after a failed or
         * non-200 read, and after sign-out; selected() and showHistory depend on it.
         */
        private NativeMayaReadingData.State state;
        /**
         * The profile calculate computed for birthDate. When both exist, render shows it in
         * preference to the selected order's stored profile.
         */
        private NativeMayaReadingData.Profile preview;
        /**
         * busy disables buttons and blocks new actions while a request runs. guest makes render
         * offer only the sign-in button.
         */
        private boolean guest, busy;
        private String message = "";
        /**
         * Keeps one request key per birth date, so a create retried after a failure sends the same
         * key. The key is cleared once a matching order is selected, and on sign-out.
         */
        private String attemptDate = "", attemptKey = "";
        /**
         * generation is the request token counter. historyLimit is how many history cards show and
         * grows by 6 per Show more tap.
         */
        private int generation, historyLimit = 6;

        /**
         * The panel joins the page layout at once, but nothing loads until bind sees it attached.
         */
        Reading(LinearLayout layout, String initialBirthDate, String initialId,
                String initialRequest) {
            birthDate = initialBirthDate;
            selectedId = initialId;
            returnRequest = initialRequest;
            calculator = new NativeToolStudio(app);
            panel = ui.column();
            ui.add(layout, panel, 6, 0);
        }

        void bind() {
            // Attaching starts identification. Detaching raises generation so every in-flight
            // callback fails current(), and clears session state. When an order was selected, the
            // date and preview are dropped too, so a reattach reloads that order from the server.
            panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    identify();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    generation++;
                    busy = false;
                    state = null;
                    owner = "";
                    if (!selectedId.isEmpty()) { birthDate = ""; preview = null; }
                    panel.removeAllViews();
                }
            });
            // A panel that is already attached gets no attach event, so identify is called
            // directly.
            if (panel.isAttachedToWindow()) identify();
        }

        /**
         * Checks sign-in before anything else. A 401, or a 200 without a userId, means guest. Any
         * other non-200 shows the unavailable message. Otherwise owner is set and the order list
         * is read.
         */
        private void identify() {
            int token = ++generation;
            guest = false;
            busy = true;
            message = t("正在核对登录和解读订单…", "正在核對登入和解讀訂單…",
                    "Checking your sign-in and readings…");
            render();
            app.get("/api/me", object -> {
                if (!current(token)) return;
                // Status codes arrive as an _httpStatus field beside the body, not as a separate
                // value.
                int code = object.optInt("_httpStatus");
                JSONObject user = object.optJSONObject("user");
                String id = user == null ? "" : NativeMayaReadingData.string(user, "userId");
                // An empty userId on a 200 is treated like 401, so owner is never set to an empty
                // id.
                if (code == 401 || code == 200 && id.isEmpty()) {
                    signedOut(false);
                } else if (code != 200) {
                    finish(unavailable());
                } else {
                    owner = id;
                    readState(token, next -> {
                        finish(next == null ? unavailable() : "");
                        NativeMayaReadingData.Order order = selected();
                        // A selected order that still awaits payment and whose hosted checkout
                        // reports a return is reconciled immediately, so coming back from the
                        // browser updates the order without a tap.
                        if (order != null
                                && order.status == NativeMayaReadingData.Status.PENDING_PAYMENT
                                && order.canCheck()
                                && NativeHostedCheckout.returned(app, order.requestId)) {
                            reconcile(order, "");
                        } else if (next != null && preview == null && !birthDate.isEmpty()) {
                            calculate();
                        }
                    });
                }
            }, error -> { if (current(token)) finish(unavailable()); });
        }

        /**
         * changed is true when a mid-session request got 401 or session_changed. In that case, or
         * when a user had been signed in, the date and selection are wiped so another account
         * never sees them. A guest who never had an owner keeps the date, and calculate still runs
         * for it.
         */
        private void signedOut(boolean changed) {
            boolean hadOwner = !owner.isEmpty();
            owner = "";
            guest = true;
            state = null;
            attemptKey = attemptDate = "";
            if (changed || hadOwner) {
                returnRequest = selectedId = birthDate = "";
                preview = null;
            }
            finish(changed ? t("登录已变更，请重新登录后查看。",
                    "登入已變更，請重新登入後查看。",
                    "Your sign-in changed. Sign in again to view your readings.") : "");
            if (!changed && preview == null && !birthDate.isEmpty()) calculate();
        }

        /**
         * Rebuilds the whole panel from the fields on every call. The seals section comes first,
         * then the reading section. The reading section returns early while busy, for guests or
         * with no order list, so everything after those returns can rely on a non-null state.
         */
        private void render() {
            panel.removeAllViews();
            LinearLayout identity = section(t("五大神谕", "五大神諭", "Five birthday seals"));
            note(identity, t("以公历生日计算固定印记。", "以公曆生日計算固定印記。",
                    "Calculated from your Gregorian birth date."));
            button(identity, birthDate.isEmpty() ? t("选择出生日期", "選擇出生日期",
                    "Choose your birth date") : birthDate, false, this::chooseBirthday);
            NativeMayaReadingData.Order selected = selected();
            // With no selection, the preview shows. With a selected order in the list, the preview
            // shows if computed, else the order's stored profile. With a selectedId not in the
            // list, nothing shows, so a stale preview never appears beside an unknown order.
            NativeMayaReadingData.Profile visible = selected == null && selectedId.isEmpty()
                    ? preview : selected != null ? preview != null ? preview : selected.profile
                    : null;
            if (visible != null) showProfile(identity, visible);
            else if (!birthDate.isEmpty()) button(identity, t("查看五大印记", "查看五大印記",
                    "View the five seals"), false, this::calculate);

            LinearLayout reading = section(t("个人解读", "個人解讀", "Personal reading"));
            note(reading, t("每份约 500 个中文字，以繁体中文交付。",
                    "每份約 500 個中文字，以繁體中文交付。",
                    "About 500 Chinese characters, delivered in Traditional Chinese."));
            if (!message.isEmpty()) {
                TextView label = ui.text(message, 13, NativeMemberSurface.GOLD, false);
                label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                ui.add(reading, label, 5, 6);
            }
            // While busy only the message shows below the notes; the date button above is already
            // disabled by button().
            if (busy) return;
            if (guest) {
                button(reading, t("登录后购买或查看已购解读",
                        "登入後購買或查看已購解讀", "Sign in to buy or view your readings"),
                        true, this::signIn);
                return;
            }
            if (state == null) {
                button(reading, t("重新核对订单", "重新核對訂單", "Check orders again"),
                        false, this::identify);
                return;
            }
            if (selected == null) {
                // When purchases are closed no buy button appears, but the history below still
                // lists existing orders.
                if (!state.ready) {
                    note(reading, t("暂未开放购买，已购解读仍可查看。",
                            "暫未開放購買，已購解讀仍可查看。",
                            "Purchases are currently unavailable. Existing readings can "
                                    + "still be opened."));
                } else if (visible == null || visible.leapDay) {
                    if (visible == null) note(reading,
                            t("选择生日后可核对本次解读资料。", "選擇生日後可核對這次解讀資料。",
                                    "Choose a birth date to review the details for this reading."));
                } else {
                    button(reading, t("购买这份解读 · ", "購買這份解讀 · ",
                            "Buy this reading · ") + price(), true, this::confirmPurchase);
                    note(reading, NativeCoins.settled(app));
                }
            } else {
                // A selected order shows its own date and status label, then any refund progress
                // and the actions its state allows.
                note(reading, selected.profile.birthDate + " · " + orderStatus(selected));
                String refund = refundStatus(selected);
                if (!refund.isEmpty()) note(reading, refund);
                showActions(reading, selected);
            }
            button(reading, t("重新核对订单", "重新核對訂單", "Refresh orders"), false,
                    this::refresh);
            // The reading section appears only once the order carries interpretation text.
            if (selected != null && !selected.interpretation.isEmpty())
                showInterpretation(selected);
            showHistory();
        }

        /**
         * Captures the date and selection before sign-in, so the completion callback can rebuild
         * the screen through show with the same values.
         */
        private void signIn() {
            String date = birthDate;
            String id = selectedId;
            String request = returnRequest;
            app.openHomeSignIn(() -> show(date, id, request));
        }

        /**
         * Positions are labelled by index from names, so positions may hold at most five entries,
         * in the order main, support, hidden, challenge, guide.
         */
        private void showProfile(LinearLayout parent, NativeMayaReadingData.Profile value) {
            if (value.leapDay) {
                note(parent, t("2 月 29 日是 0.0 Hunab Ku 特殊日，"
                        + "不产生一般 KIN，无法购买这项解读。",
                        "2 月 29 日是 0.0 Hunab Ku 特殊日，不產生一般 KIN，"
                        + "無法購買這項解讀。",
                        "February 29 is 0.0 Hunab Ku. There is no ordinary KIN or "
                                + "paid reading for this day."));
                return;
            }
            String[] names = {
                    t("主印记", "主印記", "Main"),
                    t("支持印记", "支持印記", "Support"),
                    t("隐藏印记", "隱藏印記", "Hidden"),
                    t("挑战印记", "挑戰印記", "Challenge"),
                    t("引导印记", "引導印記", "Guide")
            };
            for (int index = 0; index < value.positions.size(); index++) {
                NativeMayaReadingData.Position position = value.positions.get(index);
                LinearLayout row = ui.row();
                LinearLayout text = ui.column();
                ImageView seal = new ImageView(app);
                seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(seal, new LinearLayout.LayoutParams(ui.dp(39), ui.dp(39)));
                // sealId is zero-padded to two digits with Locale.ROOT, so sealId 7 always gives
                // asset:maya-seal-07.webp, whatever digits the device locale uses.
                app.loadImage(seal, String.format(Locale.ROOT,
                        "asset:maya-seal-%02d.webp", position.sealId), 100);
                ui.padding(text, 10, 0, 0, 0);
                // Width 0 with weight 1 lets the text column fill the space left beside the 39 dp
                // seal; -2 is WRAP_CONTENT height.
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                ui.add(text, ui.text(names[index] + " · KIN " + position.kin, 12,
                        NativeMemberSurface.GOLD, false), 0, 1);
                ui.add(text, ui.text(position.seal + " · " + position.tone, 14,
                        NativeMemberSurface.INK, true), 0, 0);
                ui.add(parent, row, 6, 2);
            }
        }

        /**
         * Offers only the actions the order's status and flags allow. The pay label names the
         * website only when website checkout applies and hosted checkout does not, which matches
         * the branch pay will take.
         */
        private void showActions(LinearLayout parent, NativeMayaReadingData.Order order) {
            if (order.status == NativeMayaReadingData.Status.PENDING_PAYMENT && state.ready) {
                boolean website = state.websiteCheckout(order) && !state.hostedCheckout(order);
                button(parent, (website ? t("在梧问官网继续付款 · ",
                                "在梧問官網繼續付款 · ",
                                "Continue to payment on Wuven · ")
                        : t("继续付款 · ", "繼續付款 · ",
                        "Continue to payment · ")) + price(), true,
                        () -> pay(order));
                note(parent, NativeCoins.settled(app));
            }
            if (order.canCheck()) button(parent, t("核对付款或退款",
                    "核對付款或退款", "Check payment or refund"), false,
                    () -> reconcile(order, ""));
            if (order.canClose()) button(parent, t("关闭未付款订单",
                    "關閉未付款訂單", "Close unpaid order"), false, () -> changeOrder(order, false));
            if (order.status == NativeMayaReadingData.Status.PAID)
                button(parent, t("生成我的解读", "產生我的解讀",
                        "Generate my reading"), true, () -> generate(order));
            if (order.refundEligible) button(parent, t("申请未领取订单退款",
                    "申請未領取訂單退款", "Request a refund for this unread order"), false,
                    () -> changeOrder(order, true));
        }

        /**
         * The text locale is Taiwan, so the Traditional Chinese reading renders with matching CJK
         * glyph forms. The text is selectable so it can be copied.
         */
        private void showInterpretation(NativeMayaReadingData.Order order) {
            LinearLayout content = section(t("你的个人解读", "你的個人解讀",
                    "Your personal reading"));
            TextView text = ui.text(order.interpretation, 16, NativeMemberSurface.INK, false);
            text.setTextLocale(Locale.TAIWAN);
            text.setTextIsSelectable(true);
            text.setLineSpacing(ui.dp(5), 1);
            ui.add(content, text, 5, 1);
        }

        /**
         * Cards follow the order map's iteration order, and only the first historyLimit are shown.
         */
        private void showHistory() {
            LinearLayout history = section(t("我的解读订单", "我的解讀訂單",
                    "My reading orders"));
            if (state.orders.isEmpty()) {
                note(history, t("暂无解读订单。", "暫無解讀訂單。", "No reading orders yet."));
                return;
            }
            List<NativeMayaReadingData.Order> orders =
                    new ArrayList<NativeMayaReadingData.Order>(state.orders.values());
            // With 14 orders and historyLimit 6, six cards show plus Show more. Two taps raise the
            // limit to 18 and the button disappears.
            for (int index = 0; index < Math.min(historyLimit, orders.size()); index++) {
                NativeMayaReadingData.Order order = orders.get(index);
                app.card(history, order.profile.birthDate, orderStatus(order),
                        () -> chooseOrder(order));
            }
            if (historyLimit < orders.size()) {
                button(history, t("查看更多订单", "查看更多訂單", "Show more orders"), false,
                        () -> { historyLimit += 6; render(); });
            }
        }

        private void chooseOrder(NativeMayaReadingData.Order order) {
            // Taps are ignored when the card's order is no longer the object held in the current
            // list. That happens once readState has replaced state while the older cards were
            // still on screen.
            if (busy || state == null || state.orders.get(order.id) != order) return;
            select(order);
            message = "";
            calculate();
        }

        /**
         * Adopts the order's date and forgets returnRequest. A preview for a different profile is
         * dropped so render falls back to the order's stored profile.
         */
        private void select(NativeMayaReadingData.Order order) {
            selectedId = order.id;
            returnRequest = "";
            birthDate = order.profile.birthDate;
            if (preview != null && !order.profile.matches(preview)) preview = null;
        }

        /**
         * The picker defaults to 1990-01-01 when no valid date is set. The token captured here
         * guards the callback, so a pick after a detach or after another request started is
         * ignored.
         */
        private void chooseBirthday() {
            if (!active() || busy) return;
            LocalDate current = NativeMayaReadingData.birthday(birthDate);
            if (current == null) current = LocalDate.of(1990, 1, 1);
            int token = generation;
            DatePickerDialog picker = new DatePickerDialog(app, (view, year, month, day) -> {
                        if (!current(token) || busy) return;
                        // DatePicker months are zero-based, hence month + 1. A new date clears any
                        // selected order, preview and message before recalculating.
                        birthDate = LocalDate.of(year, month + 1, day).toString();
                        selectedId = returnRequest = "";
                        preview = null;
                        message = "";
                        calculate();
                    }, current.getYear(), current.getMonthValue() - 1,
                    current.getDayOfMonth());
            // Future dates are blocked, except that a stored date later than today stays pickable.
            // The limit is noon of that day in the device zone, which still falls within that
            // calendar day.
            LocalDate maximum = LocalDate.now();
            if (current.isAfter(maximum)) maximum = current;
            picker.getDatePicker().setMaxDate(maximum.atTime(12, 0)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            picker.show();
        }

        /**
         * Returns without a message when the date does not parse. Sends the date and the app
         * locale to the maya-personal-profile tool. A result that fails to parse, or that differs
         * from the selected order's stored profile, shows the unavailable message and leaves the
         * preview unchanged.
         */
        private void calculate() {
            if (!active() || busy || NativeMayaReadingData.birthday(birthDate) == null) return;
            int token = begin(t("正在计算五大印记…", "正在計算五大印記…",
                    "Calculating the five seals…"));
            calculator.compute("maya-personal-profile", json("birthDate", birthDate,
                            "locale", app.locale()), panel, result -> {
                        if (!current(token)) return;
                        NativeMayaReadingData.Profile next =
                                NativeMayaReadingData.Profile.read(result, birthDate);
                        NativeMayaReadingData.Order order = selected();
                        if (next == null
                                || order != null && !order.profile.matches(next)) {
                            finish(unavailable());
                            return;
                        }
                        preview = next;
                        finish("");
                        // When viewing an order, scrolls the top edge of the panel into view once
                        // the seals load.
                        if (order != null)
                            panel.requestRectangleOnScreen(
                                    new Rect(0, 0, panel.getWidth(), 1), false);
                    }, error -> {
                        if (current(token)) finish(unavailable());
                    });
        }

        /**
         * Applies only to a new purchase. It needs an order list with purchases open, a non-leap
         * preview and no selected order. The profile object is captured so createOrder can check
         * it is still the one shown.
         */
        private void confirmPurchase() {
            if (state == null || !state.ready || preview == null || preview.leapDay
                    || selected() != null) return;
            NativeMayaReadingData.Profile profile = preview;
            String details = profile.birthDate + " · " + price() + "\n\n"
                    + t("这一单只对应这个生日。付款后在原订单生成解读，失败可"
                                    + "重试，无需重买。未生成且符合条件的订单"
                                    + "可申请原路退款。",
                            "這一單只對應這個生日。付款後在原訂單產生解讀，"
                                    + "失敗可重試，無需重買。未產生且符合"
                                    + "條件的訂單可申請原路退款。",
                            "This order is for the displayed birth date only. After "
                                    + "payment, generate the reading from this order. "
                                    + "Retry the same order if generation fails. "
                                    + "Eligible undelivered orders can be refunded to the "
                                    + "original payment method.");
            confirm(t("核对生日与解读范围",
                    "核對生日與解讀範圍", "Review the date and reading scope"), details,
                    t("已核对，创建订单", "已核對，建立訂單", "Confirm and create order"),
                    () -> createOrder(profile));
        }

        /**
         * Aborts if the preview was replaced or the date changed while the dialog was open; the
         * preview is compared by identity. A new key is created only for a new date or after a
         * success cleared the old one, so retries for the same date reuse the key.
         */
        private void createOrder(NativeMayaReadingData.Profile profile) {
            if (preview != profile || !birthDate.equals(profile.birthDate) || state == null
                    || !state.ready) return;
            if (!attemptDate.equals(birthDate) || attemptKey.isEmpty()) {
                attemptDate = birthDate;
                attemptKey = UUID.randomUUID().toString();
            }
            int token = begin(t("正在创建解读订单…", "正在建立解讀訂單…",
                    "Creating your reading order…"));
            send(token, "POST", "/api/maya/personal/orders", json("birthDate",
                            profile.birthDate, "requestKey", attemptKey, "consent", true),
                    response -> {
                        // The created order counts only if the refreshed list holds an order with
                        // the same id that passes sameInvoice, and its profile matches the one
                        // confirmed. Otherwise the reply's error message shows and the key is
                        // kept.
                        NativeMayaReadingData.Order created =
                                NativeMayaReadingData.Order.read(response.optJSONObject("order"));
                        readState(token, next -> {
                            NativeMayaReadingData.Order matched = next != null
                                    && created != null ? next.orders.get(created.id) : null;
                            if (created == null || !created.sameInvoice(matched)
                                    || !profile.matches(matched.profile)) {
                                finish(error(response));
                                return;
                            }
                            attemptKey = "";
                            select(matched);
                            finish("");
                        });
                    }, () -> readState(token, next -> {
                        if (next != null) {
                            for (NativeMayaReadingData.Order order : next.orders.values()) {
                                if (profile.matches(order.profile)
                                        && order.status
                                        != NativeMayaReadingData.Status.CANCELLED
                                        && order.status
                                        != NativeMayaReadingData.Status.REFUNDED) {
                                    attemptKey = "";
                                    select(order);
                                    break;
                                }
                            }
                        }
                        finish(selected() == null ? unavailable() : "");
                    }));
        }

        /**
         * Tries three payment paths in order: hosted checkout in the browser, continuing the order
         * on the website, or in-app card checkout after choosing a billing country. Each path
         * first shows a confirmation dialog. The card path checks the token and busy flag again
         * when the country comes back.
         */
        private void pay(NativeMayaReadingData.Order order) {
            if (state == null || !state.ready
                    || order.status != NativeMayaReadingData.Status.PENDING_PAYMENT) return;
            if (state.hostedCheckout(order)) {
                String details = order.profile.birthDate + " · " + price()
                        + " · Stripe\n" + NativeCoins.settled(app);
                if (!state.seller.isEmpty()) details += "\n" + state.seller;
                details += "\n\n" + t("付款页会在浏览器打开。付款后回到梧问，"
                        + "会自动核对这笔订单。", "付款頁會在瀏覽器開啟。付款後回到梧問，"
                        + "會自動核對這筆訂單。", "Checkout opens in your browser. Come "
                        + "back to Wuven afterwards and this order is checked "
                        + "automatically.");
                confirm(t("确认付款资料", "確認付款資料", "Review payment details"), details,
                        t("打开付款页", "開啟付款頁", "Open checkout"),
                        () -> hostedCheckout(order));
                return;
            }
            if (state.websiteCheckout(order)) {
                String details = order.profile.birthDate + " · " + price() + "\n\n"
                        + t("使用同一梧问账号登录官网，在该原订单内确认付款。"
                                + "完成后可回 App 核对这笔订单。",
                        "使用同一梧問帳號登入官網，在該原訂單內確認付款。"
                                + "完成後可回 App 核對這筆訂單。",
                        "Sign in on the website with the same Wuven account and confirm "
                                + "payment in this order. Return to the app to check the "
                                + "order.");
                confirm(t("在官网继续这笔订单", "在官網繼續這筆訂單",
                        "Continue your order on Wuven"), details,
                        t("打开原订单", "開啟原訂單", "Open the original order"),
                        () -> openWebsiteCheckout(order));
                return;
            }
            String details = order.profile.birthDate + " · " + price() + " · Airwallex\n"
                    + NativeCoins.settled(app);
            if (!state.seller.isEmpty()) details += "\n" + state.seller;
            int token = generation;
            confirm(t("确认付款资料", "確認付款資料", "Review payment details"), details,
                    t("选择账单国家或地区", "選擇帳單國家或地區",
                            "Choose billing country or region"),
                    () -> app.airwallexCheckout.chooseBillingCountry(country -> {
                        if (current(token) && !busy) checkout(order, country);
                    }));
        }

        /**
         * Reloads the list and opens the website path only if the refreshed order is the same
         * invoice, still awaits payment and is still routed to website checkout. An order that has
         * moved on just re-renders.
         */
        private void openWebsiteCheckout(NativeMayaReadingData.Order order) {
            int token = begin(t("正在读取原订单…", "正在讀取原訂單…",
                    "Opening your original order…"));
            readState(token, next -> {
                NativeMayaReadingData.Order current =
                        next == null ? null : next.orders.get(order.id);
                if (!order.sameInvoice(current)) {
                    finish(unavailable());
                    return;
                }
                finish("");
                if (next.ready && next.websiteCheckout(current)
                        && current.status
                        == NativeMayaReadingData.Status.PENDING_PAYMENT)
                    app.site(current.websitePath());
            });
        }

        /**
         * Asks the server for a checkout session, then re-reads the list and checks the order
         * again before opening anything. If the status has moved past awaiting payment, the flow
         * ends quietly. A non-200 reply, closed purchases, a change of route or a session not
         * bound to this order shows the error.
         */
        private void hostedCheckout(NativeMayaReadingData.Order order) {
            int token = begin(t("正在核对收款单…", "正在核對收款單…",
                    "Checking the payment request…"));
            send(token, "POST", "/api/maya/personal/orders/" + order.id + "/checkout",
                    json("confirm", true), response -> {
                        JSONObject session = response.optJSONObject("session");
                        readState(token, next -> {
                            NativeMayaReadingData.Order current =
                                    next == null ? null : next.orders.get(order.id);
                            if (!order.sameInvoice(current)) {
                                finish(error(response));
                                return;
                            }
                            if (current.status != NativeMayaReadingData.Status.PENDING_PAYMENT) {
                                finish("");
                                return;
                            }
                            if (response.optInt("_httpStatus") != 200 || !next.ready
                                    || !next.hostedCheckout(current)
                                    || !current.bindsHostedCheckout(session)) {
                                finish(error(response));
                                return;
                            }
                            // A null page URI means no browser page can be opened from this
                            // session; websiteForm decides between the website-only message and
                            // the generic one.
                            Uri checkout = NativeHostedCheckout.stripePage(session);
                            if (checkout == null) {
                                finish(NativeHostedCheckout.websiteForm(session)
                                        ? t("这笔订单的付款页是在官网打开的，"
                                                + "只能在官网继续。可以用同一账号"
                                                + "登录官网继续付款，或关闭这笔"
                                                + "未付款订单后重新购买。",
                                        "這筆訂單的付款頁是在官網開啟的，"
                                                + "只能在官網繼續。可以用同一帳號"
                                                + "登入官網繼續付款，或關閉這筆"
                                                + "未付款訂單後重新購買。",
                                        "This order\u2019s checkout was opened on the "
                                                + "website and can only continue there. "
                                                + "Sign in on the website with the same "
                                                + "account to pay, or close this unpaid "
                                                + "order and buy again.") : unavailable());
                                return;
                            }
                            finish(t("付款页已在浏览器打开。付款后回到这里，"
                                            + "会自动核对这笔订单。",
                                    "付款頁已在瀏覽器開啟。付款後回到這裡，"
                                            + "會自動核對這筆訂單。",
                                    "Checkout opened in your browser. Come back here "
                                            + "afterwards and this order is checked "
                                            + "automatically."));
                            // The id is captured so the return callback reconciles only while the
                            // same order is still selected, idle and awaiting payment.
                            String originalId = current.id;
                            if (!NativeHostedCheckout.open(app, checkout,
                                    current.requestId, panel, () -> {
                                        NativeMayaReadingData.Order latest = selected();
                                        if (active() && !busy && latest != null
                                                && originalId.equals(latest.id)
                                                && latest.status
                                                == NativeMayaReadingData.Status
                                                .PENDING_PAYMENT)
                                            reconcile(latest, "");
                                    }))
                                finish(t("此设备暂时无法打开付款页，请从原订单重试。",
                                        "此裝置暫時無法開啟付款頁，請從原訂單重試。",
                                        "Checkout couldn\u2019t open on this device. Retry "
                                                + "from this order."));
                        });
                    }, () -> readState(token, next -> finish(unavailable())));
        }

        /**
         * The card path makes the same server call as hostedCheckout, but the reply must also
         * yield a CardIntent. A different invoice is always rejected. A still-pending order is
         * rejected when the status, intent, readiness, website routing or session binding fails.
         * An order already past awaiting payment just re-renders.
         */
        private void checkout(NativeMayaReadingData.Order order, String country) {
            int token = begin(t("正在核对收款单…", "正在核對收款單…",
                    "Checking the payment request…"));
            send(token, "POST", "/api/maya/personal/orders/" + order.id + "/checkout",
                    json("confirm", true), response -> {
                        JSONObject session = response.optJSONObject("session");
                        NativeAirwallexCheckout.CardIntent intent =
                                NativeAirwallexCheckout.CardIntent.read(session,
                                        response.optJSONObject("airwallex"), 500);
                        readState(token, next -> {
                            NativeMayaReadingData.Order current =
                                    next == null ? null : next.orders.get(order.id);
                            if (!order.sameInvoice(current)
                                    || current.status == NativeMayaReadingData.Status
                                    .PENDING_PAYMENT && (response.optInt("_httpStatus") != 200
                                    || intent == null || !next.ready
                                    || next.websiteCheckout(current)
                                    || !current.bindsCheckout(session))) {
                                finish(error(response));
                                return;
                            }
                            if (current.status != NativeMayaReadingData.Status.PENDING_PAYMENT) {
                                finish("");
                            } else if (!app.airwallexCheckout.start(intent, country, result -> {
                                        if (!current(token)) return;
                                        busy = false;
                                        reconcile(current, result == 0 ? t(
                                                "已离开付款页，正在核对原订单。",
                                                "已離開付款頁，正在核對原訂單。",
                                                "Checkout was closed. "
                                                        + "Checking your existing "
                                                        + "order.") : "");
                                    })) {
                                finish(t("此设备暂不能打开银行卡付款，请从原订单重试。",
                                        "此裝置暫不能開啟銀行卡付款，請從原訂單重試。",
                                        "Card checkout is unavailable on this device. Retry "
                                                + "from this order."));
                            }
                        });
                    }, () -> readState(token, next -> finish(unavailable())));
        }

        /**
         * Asks the server to reconcile the order's request id, then re-reads the list. A changed
         * status means progress and ends quietly. A non-200 reply, or one echoing a different
         * requestId, shows the error. A reply status other than pending or paid shows fallback,
         * which is empty unless it came from a closed card flow.
         */
        private void reconcile(NativeMayaReadingData.Order order, String fallback) {
            if (!active() || busy || !order.canCheck()) return;
            int token = begin(t("正在向收款平台核对…", "正在向收款平台核對…",
                    "Checking with the payment provider…"));
            send(token, "POST", "/api/payments/reconcile",
                    json("requestId", order.requestId), response ->
                            readState(token, next -> {
                                NativeMayaReadingData.Order current =
                                        next == null ? null : next.orders.get(order.id);
                                // The checks run in this order, so an order that has already moved
                                // on wins over any error in the reconcile reply.
                                if (!order.sameInvoice(current)) finish(unavailable());
                                else if (current.status != order.status) finish("");
                                else if (response.optInt("_httpStatus") != 200
                                        || !order.requestId.equals(NativeMayaReadingData.string(
                                        response, "requestId"))) finish(error(response));
                                else if (!"pending".equals(NativeMayaReadingData.string(
                                        response, "status")) && !"paid".equals(
                                        NativeMayaReadingData.string(response, "status")))
                                    finish(fallback);
                                else finish(t("收款正在核对，请稍后刷新原订单。",
                                        "收款正在核對，請稍後更新原訂單。",
                                        "Payment is being verified. Check this order again "
                                                + "shortly."));
                            }), () -> readState(token, next -> finish(unavailable())));
        }

        /**
         * After consent, asks for the interpretation. Success is judged only by whether the
         * order's status changed in the refreshed list. A transport failure is checked the same
         * way, with an empty response that gives the generic message.
         */
        private void generate(NativeMayaReadingData.Order order) {
            String details = t("会把这份订单的固定印记组合发给 AI 服务生成解读，"
                            + "原生日不会发送。生成成功后可在原订单重复阅读。",
                    "會把這份訂單的固定印記組合傳給 AI 服務產生解讀，"
                            + "原生日不會傳送。產生成功後可在原訂單重複閱讀。",
                    "The fixed seal combination is sent to the AI service to "
                            + "generate the reading. Your birth date is kept private "
                            + "from that service. You can reopen the delivered reading "
                            + "from this order.");
            confirm(t("确认生成解读", "確認產生解讀", "Confirm generation"), details,
                    t("同意并生成", "同意並產生", "Agree and generate"), () -> {
                        int token = begin(t("正在生成这份解读…", "正在產生這份解讀…",
                                "Generating your reading…"));
                        send(token, "POST", "/api/maya/personal/interpret",
                                json("orderId", order.id, "confirm", true),
                                response -> refreshAfter(token, order, response),
                                () -> refreshAfter(token, order, new JSONObject()));
                    });
        }

        /**
         * Refund and close both run after a fresh read. The fresh order must be the same invoice.
         * A refund also needs refundEligible and an unchanged sessionId; a close needs canClose to
         * still hold. The refund sends the fresh sessionId, while the close posts to the order's
         * cancel path.
         */
        private void changeOrder(NativeMayaReadingData.Order order, boolean refund) {
            String title = refund ? t("申请原路退款", "申請原路退款", "Request a refund")
                    : t("关闭未付款订单", "關閉未付款訂單", "Close unpaid order");
            String body = refund ? t("平台会先审核退款申请。原订单会显示进度，"
                            + "审核和退款期间暂停生成解读。",
                    "平台會先審核退款申請。原訂單會顯示進度，"
                            + "審核和退款期間暫停產生解讀。",
                    "Wuven reviews your refund request first. Track it in the original "
                            + "order. Generation pauses during review and processing.")
                    : t("服务端会先核对付款状态。已付款或正在处理的订单无法关闭。",
                    "伺服器會先核對付款狀態。已付款或正在處理的訂單無法關閉。",
                    "The server checks payment before closing. Paid or processing orders "
                            + "cannot be closed.");
            confirm(title, order.profile.birthDate + "\n\n" + body,
                    t("确认", "確認", "Confirm"), () -> {
                        int token = begin(t("正在核对原订单…", "正在核對原訂單…",
                                "Checking this order…"));
                        readState(token, next -> {
                            NativeMayaReadingData.Order current =
                                    next == null ? null : next.orders.get(order.id);
                            if (!order.sameInvoice(current) || (refund
                                    ? !current.refundEligible || !order.sessionId
                                    .equals(current.sessionId) : !current.canClose())) {
                                finish(unavailable());
                                return;
                            }
                            String path = refund ? "/api/payments/refund" :
                                    "/api/maya/personal/orders/" + order.id + "/cancel";
                            JSONObject payload = refund ? json("sessionId", current.sessionId,
                                    "confirm", true) : json("confirm", true);
                            send(token, "POST", path, payload, response ->
                                    refreshAfter(token, current, response), () ->
                                    refreshAfter(token, current, new JSONObject()));
                        });
                    });
        }

        /**
         * Success means the order's status differs from the snapshot passed in. An unchanged
         * status or a different invoice reports error(response), which gives the AI-settings hint
         * for ai_declined and the generic message otherwise.
         */
        private void refreshAfter(int token, NativeMayaReadingData.Order order,
                JSONObject response) {
            readState(token, next -> {
                NativeMayaReadingData.Order current =
                        next == null ? null : next.orders.get(order.id);
                if (!order.sameInvoice(current) || current.status == order.status)
                    finish(error(response));
                else finish("");
            });
        }

        private void refresh() {
            int token = begin(t("正在刷新订单…", "正在更新訂單…", "Refreshing orders…"));
            readState(token, next -> finish(next == null ? unavailable() : ""));
        }

        /**
         * Replaces state on every reply, with null unless the status is 200. With an order
         * selected, it resolves selectedId and returnRequest again through state.matched and
         * selects the match. If there is no match, the selection clears, and so does the date
         * unless a preview exists. The new state, possibly null, is then passed to next.
         */
        private void readState(int token, Consumer<NativeMayaReadingData.State> next) {
            send(token, "GET", "/api/maya/personal", null, response -> {
                state = response.optInt("_httpStatus") == 200
                        ? NativeMayaReadingData.State.read(response) : null;
                if (state != null && !selectedId.isEmpty()) {
                    NativeMayaReadingData.Order order =
                            state.matched(selectedId, returnRequest);
                    if (order != null) select(order);
                    else {
                        if (preview == null) birthDate = "";
                        selectedId = returnRequest = "";
                    }
                }
                next.accept(state);
            }, () -> { state = null; next.accept(null); });
        }

        /**
         * Sends the request as owner and drops replies with a stale token. A 401 or a
         * session_changed code at any step signs out with changed=true and never reaches receiver.
         */
        private void send(int token, String method, String path, JSONObject body,
                Consumer<JSONObject> receiver, Runnable failure) {
            app.memberRequest(owner, method, path, body, response -> {
                if (!current(token)) return;
                if (response.optInt("_httpStatus") == 401
                        || "session_changed".equals(NativeMayaReadingData.string(
                        response, "code"))) signedOut(true);
                else receiver.accept(response);
            }, error -> { if (current(token)) failure.run(); });
        }

        /**
         * Null when there is no list or selectedId is not a key in the order map.
         */
        private NativeMayaReadingData.Order selected() {
            return state == null ? null : state.orders.get(selectedId);
        }

        private String price() {
            return NativeCoins.of(app, 500L);
        }

        /**
         * The positive button repeats the token and busy check, because the dialog can outlive a
         * detach or a newer request.
         */
        private void confirm(String title, String body, String action, Runnable confirmed) {
            if (!active() || busy) return;
            int token = generation;
            NativeMysticMarks.titled(new AlertDialog.Builder(app)
                    .setMessage(body)
                    .setNegativeButton(t("返回", "返回", "Back"), null)
                    .setPositiveButton(action, (item, which) -> {
                        if (current(token) && !busy) confirmed.run();
                    }), app, title).show();
        }

        /**
         * Starts a request. The new token makes every older callback stale, and the render shows
         * label with all buttons disabled.
         */
        private int begin(String label) {
            int token = ++generation;
            busy = true;
            message = label;
            render();
            return token;
        }

        /**
         * Renders only while active, so a finish after a detach only updates the fields.
         */
        private void finish(String label) {
            busy = false;
            message = label;
            if (active()) render();
        }

        // Callbacks carrying an older token are ignored once a newer request has started.
        private boolean current(int token) { return token == generation && active(); }

        private boolean active() {
            return panel.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed();
        }

        /**
         * Each call appends a card to panel, so sections appear in the order render creates them.
         */
        private LinearLayout section(String title) {
            LinearLayout content = ui.column();
            content.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE,
                    16));
            ui.padding(content, 14, 12, 14, 12);
            ui.add(panel, content, 0, 10);
            ui.add(content, ui.serif(title, 20), 0, 4);
            return content;
        }

        private void note(LinearLayout parent, String value) {
            ui.add(parent, ui.text(value, 14, NativeMemberSurface.MUTED, false), 1, 4);
        }

        /**
         * The click handler checks active and busy again, so a tap that reaches a stale button
         * while a request runs does nothing.
         */
        private void button(LinearLayout parent, String label, boolean primary,
                Runnable action) {
            TextView button = ui.button(label, primary, 12, () -> {
                if (active() && !busy) action.run();
            });
            button.setEnabled(!busy);
            ui.add(parent, button, 6, 0);
        }
    }

    /**
     * Maps every status to a label; a status missing from the switch reaches the AssertionError.
     */
    private String orderStatus(NativeMayaReadingData.Order order) {
        switch (order.status) {
            case PENDING_PAYMENT:
                return t("待支付", "待付款", "Awaiting payment");
            case PAID:
                return t("付款已核实，待生成", "付款已核實，待產生",
                        "Payment verified, ready to generate");
            case EXPIRED:
                return t("付款会话已过期", "付款工作階段已過期", "Payment session expired");
            case GENERATING:
                return t("解读生成中", "解讀產生中", "Generating");
            case DELIVERED:
                return t("已交付，可回看", "已交付，可回看",
                        "Delivered and available to reopen");
            case REFUND_PENDING:
                return t("退款处理中", "退款處理中", "Refund in progress");
            case REFUNDED:
                return t("已退款", "已退款", "Refunded");
            case CANCELLED:
                return t("订单已关闭", "訂單已關閉", "Order closed");
        }
        throw new AssertionError(order.status);
    }

    /**
     * An unknown or empty review value gives an empty string, which render skips. Declined adds
     * the refund note on its own line when there is one.
     */
    private String refundStatus(NativeMayaReadingData.Order order) {
        switch (order.refundReview) {
            case "review":
                return t("退款待平台审核。", "退款待平台審核。",
                        "Wuven is reviewing your refund request.");
            case "processing":
                return t("收款平台正在处理退款。", "收款平台正在處理退款。",
                        "The payment provider is processing your refund.");
            case "declined":
                return t("退款申请未通过。", "退款申請未通過。",
                        "The refund request was declined.") + (order.refundNote.isEmpty()
                        ? "" : "\n" + order.refundNote);
            case "failed":
                return t("退款处理失败，请核对原订单。",
                        "退款處理失敗，請核對原訂單。",
                        "The refund could not be processed. Check your original order.");
            default:
                return "";
        }
    }

    /**
     * Only the ai_declined code gets a specific hint; every other failure shares the unavailable
     * message.
     */
    private String error(JSONObject object) {
        if ("ai_declined".equals(NativeMayaReadingData.string(object, "code")))
            return t("请在设置里开启 AI 功能后重试。",
                    "請在設定裡開啟 AI 功能後重試。",
                    "Enable AI in Settings before retrying.");
        return unavailable();
    }

    private String unavailable() {
        return t("暂时无法确认，请稍后刷新原订单。",
                "暫時無法確認，請稍後更新原訂單。",
                "Unable to confirm right now. Refresh the original order shortly.");
    }

    /**
     * Returns the variant chosen by app.t for the current language.
     */
    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }

    /**
     * Takes alternating keys and values, so json("confirm", true) gives {"confirm":true}. Keys
     * must be Strings and the argument count must be even. JSONException is rethrown unchecked so
     * callers need no try block.
     */
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2)
            object.put((String) values[index], values[index + 1]); }
        catch (JSONException error) { throw new IllegalArgumentException(error); }
        return object;
    }
}
