/*
 * Builds the shop's front page inside a supplied column and keeps it in step with user input.
 * show() stores a catalog and calls render(), which rebuilds every section from scratch. Search
 * text, the chosen filter chip and the sort mode live in fields, so later taps call renderShelf()
 * to redraw only the count, chips, sort labels and grid. loadSignals() fetches the account,
 * recommendation tools and past orders asynchronously, guarded by a generation counter, and
 * renderPicks() redraws the picks box once they arrive. Pull-to-refresh and sale expiry both go
 * through reload(), which swaps in a new catalog and repeats rendering and signal loading.
 */
package vip.wuven.nativeapp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class NativeShopFront {
    private final NativeShop shop;
    private final NativeActivity app;
    private final NativeShopViews ui;
    private final LinearLayout body;
    /**
     * Null until show() runs; render(), filtered(), canOrder() and the card click handlers all
     * dereference it, so none of them may run before a catalog is set.
     */
    private NativeShopData.Catalog found;
    /**
     * Filter and sort state kept in fields so a full render() rebuilds the search box, chips and
     * sort row with the user's previous choices still applied.
     */
    private String query = "";
    private String category = "all";
    private String sort = "default";
    /**
     * Direction for the "price" sort only; it flips only when price is tapped while already the
     * active sort.
     */
    private boolean priceUp = true;
    /**
     * Views from the latest render(); each render replaces them, and renderShelf() reads them to
     * update the count, chip highlight and sort labels without rebuilding the shelf header.
     */
    private View shelfHead;
    private LinearLayout railRow;
    private LinearLayout sortRow;
    private LinearLayout grid;
    private TextView count;
    /**
     * Stays null while the catalog is empty, because render() then never creates it; renderPicks()
     * returns early in that case.
     */
    private LinearLayout picksBox;
    private LinearLayout saleBox;
    private boolean why;
    private String owner;
    private List<NativeShopPicks.Tool> tools = new ArrayList<>();
    private List<String> bought = new ArrayList<>();
    private List<NativeShopPicks.Seen> seen = new ArrayList<>();
    /**
     * Incremented by each loadSignals() call; async callbacks compare their captured ticket with
     * it and drop results from an older request.
     */
    private int generation;
    /**
     * Becomes true only after the account lookup and, when signed in, both signal requests have
     * finished; renderPicks() draws nothing until then.
     */
    private boolean signalsRead;

    NativeShopFront(NativeShop shop, LinearLayout body) {
        this.shop = shop;
        app = shop.app;
        ui = shop.ui;
        this.body = body;
        // When the page returns to the window, the seen list is read again and picks are redrawn
        // so items opened in the meantime count, but only once a catalog exists and signals were
        // loaded, to avoid rendering with half-filled inputs.
        body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (found != null && signalsRead) {
                    seen = NativeShopPicks.readSeen(app, owner);
                    renderPicks();
                }
            }
            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    /**
     * Entry point: must run before anything else, because it sets the catalog that every render
     * path reads. Attaches pull-to-refresh to the body and starts loading personal signals after
     * the first render.
     */
    void show(NativeShopData.Catalog catalog) {
        found = catalog;
        render();
        NativePullRefresh.attach(app, body, this::reload);
        loadSignals();
    }

    /**
     * On success the activity is checked first, because the callback can arrive after the screen
     * has closed; the new catalog then replaces the old one and signals are reloaded against it.
     * On failure the toast appears only if the shop still shows this body.
     */
    private void reload() {
        shop.requestCatalog(next -> {
            if (app.isFinishing() || app.isDestroyed()) return;
            found = next;
            render();
            loadSignals();
        }, () -> {
            if (shop.active(body)) {
                ui.toast(shop.unavailable());
            }
        });
    }

    private String t(String cn, String tw, String en) {
        return app.t(cn, tw, en);
    }

    /**
     * Ordering needs the shop open and at least one delivery country; this decides whether
     * quick-add buttons on cards are enabled.
     */
    private boolean canOrder() {
        return found.open && !found.countries.isEmpty();
    }

    /**
     * Rebuilds the whole page in a fixed order: toolbar, search, any closed or no-delivery banner,
     * hero, then picks, sale rail and shelf (or the empty state), then notes and footer. The
     * closed banner wins over the no-countries banner because of the else-if. Search and banners
     * are shown only when there are products.
     */
    private void render() {
        body.removeAllViews();
        List<NativeShopData.Product> products = found.products;
        shop.toolbar(body);
        if (!products.isEmpty()) search();
        if (!products.isEmpty() && !found.open) {
            banner(shop.closed());
        } else if (!products.isEmpty() && found.countries.isEmpty()) {
            banner(t("暂时没有可用的配送地区。", "暫時沒有可用的配送地區。", "Delivery has not opened yet."));
        }
        hero(products.isEmpty());
        if (products.isEmpty()) {
            emptyShelf();
        } else {
            // picksBox and saleBox are added as empty containers first so their content can later
            // be redrawn in place without touching the rest of the page.
            picksBox = app.column();
            ui.add(body, picksBox, 0, 0);
            renderPicks();
            saleBox = app.column();
            ui.add(body, saleBox, 0, 0);
            renderSale();
            shelf();
        }
        notes();
        footer();
    }

    private void search() {
        EditText queryInput = app.input(body,
                t("搜索物品", "搜尋物品", "Search the shop"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The saved query is set before the watcher is attached, so restoring it during a rebuild
        // does not trigger a shelf redraw.
        queryInput.setText(query);
        queryInput.setContentDescription(t("搜索物品", "搜尋物品", "Search the shop"));
        queryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores edits that leave the text equal to the stored query, so no-op changes do
                // not redraw the shelf.
                if (s.toString().equals(query)) return;
                query = s.toString();
                if (picksBox != null) {
                    // While searching, picks and the sale rail are hidden so results sit directly
                    // under the search box. The sale box comes back only if renderSale() actually
                    // filled it.
                    picksBox.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (saleBox != null) {
                    saleBox.setVisibility(query.isEmpty() && saleBox.getChildCount() > 0
                            ? View.VISIBLE : View.GONE);
                }
                renderShelf();
            }
        });
    }

    private void banner(String text) {
        LinearLayout card = app.panel(body);
        card.addView(ui.text(text, 14, app.ink(), false));
    }

    /**
     * The hero always shows the mark and title; the description and the browse action are skipped
     * when the catalog is empty, where emptyShelf() offers its own actions instead.
     */
    private void hero(boolean empty) {
        LinearLayout hero = app.panel(body);
        hero.setPadding(app.dp(18), app.dp(18), app.dp(18), app.dp(16));
        TextView mark = app.label(t("梧问商城 · WUVEN", "梧問商城 · WUVEN", "WUVEN SHOP"),
                12, app.muted(), true);
        mark.setLetterSpacing(.12f);
        hero.addView(mark);
        ui.add(hero, ui.serif(t("梧问小铺", "梧問小鋪", "The Wuven Shop"), 34), 10, 0);
        if (empty) return;
        ui.add(hero, ui.text(
                        t("器物、纸笔和书房里的小东西。慢慢挑，按付款顺序寄出。",
                                "器物、紙筆和書房裡的小東西。慢慢挑，按付款順序寄出。",
                                "Objects, paper and small things for the study. "
                                        + "Take your time; orders ship in the order they are paid."),
                15, NativeTheme.alpha(app.ink(), 0.88), false), 10, 6);
        TextView shopAction = app.action(hero,
                t("逛货架", "逛貨架", "Browse the shelves") + "  →",
                () -> {
            // A full render is needed only when a search or category is active; otherwise the
            // existing shelf is already unfiltered.
            if (!query.isEmpty() || !"all".equals(category)) {
                query = "";
                category = "all";
                render();
            }
            // Reads the field after render(), so it scrolls to the newly built header. post()
            // defers the scroll until the new views have been laid out.
            if (shelfHead != null) shelfHead.post(() -> ui.scrollTo(shelfHead));
        });
        shopAction.setLayoutParams(wrap(shopAction));
    }

    /**
     * Copies the child's existing LinearLayout params (margins included) and changes only the
     * width to wrap content (-2), so the action does not stretch across the panel. The child must
     * already hold LinearLayout.LayoutParams, or the cast fails.
     */
    private LinearLayout.LayoutParams wrap(View child) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams((LinearLayout.LayoutParams) child.getLayoutParams());
        params.width = -2;
        return params;
    }

    /**
     * Shown instead of the picks, sale rail and shelf when the catalog has no products. Its two
     * actions switch the app to other sections, index 1 and index 0.
     */
    private void emptyShelf() {
        LinearLayout empty = app.panel(body);
        empty.setPadding(app.dp(18), app.dp(16), app.dp(18), app.dp(14));
        empty.addView(ui.serif(t("小铺还在布置", "小鋪還在佈置", "Still setting up"), 21));
        ui.add(empty, ui.text(
                t("货架暂时没有物品，欢迎之后再来看看。",
                        "貨架暫時沒有物品，歡迎之後再來看看。",
                        "There are no items on the shelf yet. Please visit again."),
                14, app.muted(), false), 6, 6);
        app.action(empty, t("免费探索", "免費探索", "Free explorations") + "  →",
                () -> app.select(1));
        app.quietAction(empty, t("回到首页", "回到首頁", "Back to home"),
                () -> app.select(0));
    }

    /**
     * Captures a new ticket, then resolves the account. A null account is treated as an empty
     * owner, which is read as signed out: picks render at once with no tools or orders.
     */
    private void loadSignals() {
        int ticket = ++generation;
        shop.whoAmI(account -> {
            if (ticket != generation || app.isDestroyed()) return;
            owner = account == null ? "" : account;
            seen = NativeShopPicks.readSeen(app, owner);
            // Fresh lists replace the previous account's tools and orders before any request
            // starts, so a changed account never mixes old signals with new.
            tools = new ArrayList<>();
            bought = new ArrayList<>();
            if (owner.isEmpty()) {
                signalsRead = true;
                renderPicks();
                return;
            }
            // Single-element array so the lambdas can count down the two outstanding requests.
            // Success and error both call done, so picks render once after both finish; a failed
            // request just leaves its list empty.
            int[] pending = {2};
            Runnable done = () -> {
                // A newer loadSignals() call supersedes this one, so a stale completion neither
                // counts down nor renders.
                if (ticket != generation) return;
                if (--pending[0] > 0) return;
                signalsRead = true;
                renderPicks();
            };
            // The owner is copied into a local so the orders request uses the account captured
            // here even if the field changes before it is sent.
            String signedIn = owner;
            app.get("/api/shop/recommend",
                    object -> {
                        if (ticket == generation) tools = NativeShopPicks.tools(object);
                        done.run();
                    },
                    error -> done.run());
            app.memberRequest(signedIn, "GET", "/api/shop/orders", null,
                    object -> {
                        if (ticket == generation) bought = NativeShop.bought(object);
                        done.run();
                    },
                    error -> done.run());
        });
    }

    /**
     * Redraws the picks box from the stored signals plus the current bag and theme, asking for up
     * to 4 products. Called after signals load, on reattach, on toggling the explanation and after
     * clearing history. If nothing is picked the box stays empty.
     */
    private void renderPicks() {
        if (picksBox == null) return;
        picksBox.removeAllViews();
        // Visibility is reset on every redraw so picks stay hidden while a search query is active.
        picksBox.setVisibility(query.isEmpty() ? View.VISIBLE : View.GONE);
        if (!signalsRead) return;
        boolean signed = owner != null && !owner.isEmpty();
        NativeShopPicks.Signals signals = new NativeShopPicks.Signals();
        signals.signedIn = signed;
        signals.tools = tools;
        signals.seen = seen;
        signals.bought = bought;
        signals.bag = new ArrayList<>(shop.bagProducts());
        // The theme name is passed only when NativeShopPicks.room() accepts it; otherwise room is
        // null.
        signals.room = NativeShopPicks.room(app.theme().name)
                ? app.theme().name : null;
        NativeShopPicks.Result result = NativeShopPicks.forYou(
                found.products, signals, 4);
        if (result.picks.isEmpty()) return;
        // Three captions: a personal result; signed in but not personal enough; signed out.
        String caption = result.personal
                ? t("按你在梧问的探索与浏览排序",
                "按你在梧問的探索與瀏覽排序",
                "Sorted by your explorations and browsing on Wuven")
                : signed
                ? t("多用几个探索工具，这里会按你的习惯来排",
                "多用幾個探索工具，這裡會按你的習慣來排",
                "Use a few more exploration tools and these will follow your habits")
                : t("登录后，会按你的探索来排",
                "登入後，會按你的探索來排",
                "Sign in to have these sorted by your explorations");
        LinearLayout header = ui.row();
        header.setGravity(Gravity.BOTTOM);
        LinearLayout title = app.column();
        title.addView(ui.text(caption, 12, app.muted(), false));
        ui.add(title, ui.serif(result.personal
                ? t("梧梧推荐", "梧梧推薦", "Wuwu’s picks")
                : t("梧问精选", "梧問精選", "Wuven picks"), 24), 4, 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, -2, 1));
        // Toggles the explanation note; the chip's selected state comes from the why flag, so a
        // full redraw is needed to show the change.
        TextView explain = ui.chip(t("推荐依据", "推薦依據", "Why these"), why, () -> {
            why = !why;
            renderPicks();
        });
        explain.setTextSize(13);
        explain.setMinHeight(app.dp(36));
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(-2, -2);
        explainParams.setMarginStart(app.dp(8));
        header.addView(explain, explainParams);
        ui.add(picksBox, header, 18, 6);
        if (why) {
            LinearLayout note = app.panel(picksBox);
            note.addView(ui.text(result.personal
                    ? t("梧梧按固定规则排序：依据你在梧问用过或收藏的探索工具、"
                    + "在这台设备上看过的物品、买过的物品和当前外观打分。"
                    + "只在你的设备上计算，不发给第三方，也不经过任何模型生成。",
                    "梧梧按固定規則排序：依據你在梧問用過或收藏的探索工具、"
                            + "在這台裝置上看過的物品、買過的物品和目前外觀打分。"
                            + "只在你的裝置上計算，不傳給第三方，也不經過任何模型生成。",
                    "Wuwu sorts these by fixed rules, scoring the exploration tools "
                            + "you used or saved on Wuven, the objects you opened on "
                            + "this device, what you bought and your current look. "
                            + "Worked out on your device only; nothing is sent to "
                            + "third parties and no AI model is used.")
                    : t("未登录时，大家看到的是同一组精选：本期精选、新到和已售较多的物品。",
                    "未登入時，大家看到的是同一組精選：本期精選、新到和已售較多的物品。",
                    "When you are not signed in, everyone sees the same picks: "
                            + "this season’s picks, new arrivals and what has sold most."),
                    13, app.muted(), false));
            // Clearing history is offered only to a signed-in user with recorded views. It wipes
            // the stored list for this owner, empties the in-memory copy and redraws so the picks
            // stop counting those views.
            if (signed && !seen.isEmpty()) {
                LinearLayout clear = app.column();
                clear.addView(ui.link(t("清除浏览记录", "清除瀏覽記錄",
                        "Clear browsing history"), 13,
                        () -> {
                    NativeShopPicks.clearSeen(app, owner);
                    seen = new ArrayList<>();
                    ui.toast(t("已清除这台设备上的浏览记录。",
                            "已清除這台設備上的瀏覽記錄。",
                            "Browsing history on this device is cleared."));
                    renderPicks();
                }));
                ui.add(note, clear, 6, 0);
            }
        }
        ui.pickRow(picksBox, result.picks, product -> shop.openProduct(found, product));
    }

    /**
     * Lists products that are both on sale and available, in catalog order, as a horizontal rail.
     * The whole box is hidden when there are none or while a search is active.
     */
    private void renderSale() {
        saleBox.removeAllViews();
        List<NativeShopData.Product> onSale = new ArrayList<>();
        for (NativeShopData.Product product : found.products) {
            if (product.onSale() && product.available()) onSale.add(product);
        }
        saleBox.setVisibility(onSale.isEmpty() || !query.isEmpty()
                ? View.GONE : View.VISIBLE);
        if (onSale.isEmpty()) return;
        LinearLayout box = app.panel(saleBox);
        LinearLayout head = ui.row();
        head.setGravity(Gravity.BOTTOM);
        TextView title = ui.serif(t("限时价", "限時價", "Timed price"), 22);
        title.setTextColor(ui.seal());
        head.addView(title);
        TextView note = app.label(
                t("到点恢复原价", "到點恢復原價",
                        "Back to the original price when the timer ends"),
                12, app.muted(), false);
        note.setPadding(app.dp(10), 0, 0, app.dp(2));
        head.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(head);
        LinearLayout rail = ui.rail(box, 10, 2);
        for (NativeShopData.Product product : onSale) {
            LinearLayout card = app.column();
            card.setFocusable(true);
            card.setBackground(app.touchable(null, 14));
            card.setOnClickListener(view -> shop.openProduct(found, product));
            // A product with no images passes an empty string to ui.photo.
            NativeShopViews.Square square = ui.photo(product.images.isEmpty()
                    ? "" : product.images.get(0), 14, 450);
            TextView endsIn = app.label("",
                    11, Color.WHITE, true);
            endsIn.setSingleLine();
            endsIn.setPadding(app.dp(8), app.dp(4), app.dp(8), app.dp(4));
            endsIn.setBackground(ui.shape(0x8C000000, 0, 11));
            FrameLayout.LayoutParams endsParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.START);
            endsParams.setMargins(app.dp(8), app.dp(8), app.dp(8), 0);
            square.addView(endsIn, endsParams);
            // Each card gets a countdown to its sale end. The callback routes through
            // shop.expired() with reload, so when it fires the catalog can be fetched again with
            // updated prices.
            ui.countdown(endsIn, product.saleEnd(), found,
                    t("还剩", "還剩", "Ends in") + " ", () -> shop.expired(this::reload));
            card.addView(square, new LinearLayout.LayoutParams(-1, -2));
            ui.add(card, ui.line(app.label(product.title,
                    14, app.ink(), true), 1), 8, 4);
            ui.add(card, ui.price(product.price, product.listPrice,
                    product.hasOptions && product.variants.size() > 1, true, false), 0, 2);
            card.setContentDescription(product.title + " · " + shop.money(product.price));
            ui.railItem(rail, card, 148, 10);
        }
    }

    /**
     * Builds the shelf header, the filter chips and the sort row once per render, then adds the
     * grid and fills it through renderShelf().
     */
    private void shelf() {
        List<NativeShopData.Product> products = found.products;
        LinearLayout header = app.column();
        count = app.label("", 12, app.muted(), false);
        header.addView(count);
        ui.add(header, ui.serif(t("货架", "貨架", "The shelves"), 24), 4, 0);
        ui.add(body, header, 20, 6);
        shelfHead = header;
        // Each filter is {key, label}. "all" always comes first; "sale" and "new" are added only
        // when some product qualifies; then each distinct non-empty category in first-seen catalog
        // order, using the category string as both key and label.
        List<String[]> filters = new ArrayList<>();
        filters.add(new String[]{"all", t("全部", "全部", "All")});
        boolean anythingOnSale = false;
        boolean anythingNew = false;
        for (NativeShopData.Product product : products) {
            // The sale chip needs a product that is on sale and still available, matching the sale
            // rail's own rule.
            anythingOnSale |= product.onSale() && product.available();
            anythingNew |= product.isNew;
        }
        if (anythingOnSale) {
            filters.add(new String[]{"sale", t("限时价", "限時價", "Timed price")});
        }
        if (anythingNew) {
            filters.add(new String[]{"new", t("新品", "新品", "New")});
        }
        List<String> categories = new ArrayList<>();
        for (NativeShopData.Product product : products) {
            if (!product.category.isEmpty() && !categories.contains(product.category)) {
                categories.add(product.category);
            }
        }
        for (String item : categories) {
            filters.add(new String[]{item, item});
        }
        railRow = null;
        // With only the "all" filter the chip rail is skipped and railRow stays null, which
        // renderShelf() checks for.
        if (filters.size() > 1) {
            railRow = ui.rail(body, 4, 4);
            for (String[] filter : filters) {
                TextView chip = ui.chip(filter[1], category.equals(filter[0]), () -> {
                    category = filter[0];
                    renderShelf();
                });
                // The key is stored as the tag so renderShelf() can find the chosen chip by
                // comparing it with category.
                chip.setTag(filter[0]);
                ui.railItem(railRow, chip, -1, 8);
            }
        }
        sortRow = ui.row();
        sortRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        String[][] sorts = {
                {"default", t("综合", "綜合", "Featured")},
                {"sold", t("销量", "銷量", "Best selling")},
                {"price", t("价格", "價格", "Price")},
                {"new", t("新品", "新品", "Newest")}
        };
        for (String[] sortMode : sorts) {
            TextView option = app.label(sortMode[1],
                    13, app.muted(), false);
            // The whole {key, label} pair is kept as the tag; renderShelf() reads it back to
            // rebuild the label and the arrow.
            option.setTag(sortMode);
            option.setGravity(Gravity.CENTER);
            option.setMinHeight(app.dp(36));
            option.setPadding(app.dp(8), 0, app.dp(8), 0);
            option.setFocusable(true);
            option.setBackground(app.touchable(null, 8));
            option.setOnClickListener(view -> {
                // Tapping Price while it is already the sort flips the direction; coming from
                // another sort keeps the last direction.
                if ("price".equals(sortMode[0]) && "price".equals(sort)) {
                    priceUp = !priceUp;
                }
                sort = sortMode[0];
                renderShelf();
            });
            sortRow.addView(option);
        }
        ui.add(body, sortRow, 2, 4);
        grid = app.column();
        ui.add(body, grid, 0, 0);
        renderShelf();
    }

    /**
     * Updates the count, chip highlights and sort labels, then rebuilds the grid from filtered().
     * With no matches it shows a message, and a clear-search action only when a query is set.
     * Clearing calls render() so the search box is rebuilt empty.
     */
    private void renderShelf() {
        if (grid == null) return;
        List<NativeShopData.Product> filtered = filtered();
        // Placeholders are replaced in text; with 3 of 20 products matching, "{n} / {total} items"
        // becomes "3 / 20 items".
        count.setText(
                t("{n} / {total} 件", "{n} / {total} 件", "{n} / {total} items")
                        .replace("{n}", String.valueOf(filtered.size()))
                        .replace("{total}", String.valueOf(found.products.size())));
        if (railRow != null) {
            for (int index = 0; index < railRow.getChildCount(); index++) {
                View chip = railRow.getChildAt(index);
                ui.choose(chip, category.equals(chip.getTag()));
            }
        }
        for (int index = 0; index < sortRow.getChildCount(); index++) {
            TextView option = (TextView) sortRow.getChildAt(index);
            String[] sortMode = (String[]) option.getTag();
            boolean active = sortMode[0].equals(sort);
            // Only the active price option gets an arrow: up when ascending, down when descending.
            option.setText(sortMode[1] + ("price".equals(sortMode[0]) && active
                    ? (priceUp ? " ↑" : " ↓") : ""));
            option.setTextColor(active ? app.ink() : app.muted());
            option.setTypeface(Typeface.create(active ? "sans-serif-medium" : "sans-serif",
                    Typeface.NORMAL));
            option.setSelected(active);
        }
        grid.removeAllViews();
        if (filtered.isEmpty()) {
            LinearLayout empty = app.column();
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView message = ui.text(
                    t("没有找到相关物品。", "沒有找到相關物品。", "Nothing matches your search."),
                    14,
                    app.muted(),
                    false);
            message.setGravity(Gravity.CENTER);
            ui.add(empty, message, 24, 8);
            ui.add(grid, empty, 0, 0);
            if (!query.isEmpty()) {
                app.quietAction(empty,
                        t("清除搜索", "清除搜尋", "Clear search"),
                        () -> {
                    query = "";
                    render();
                });
            }
            return;
        }
        cards(filtered, 0);
    }

    private List<NativeShopData.Product> filtered() {
        // The query is trimmed and lowercased with the root locale, then matched as a substring of
        // product.words(); a blank query matches every product.
        String search = query.trim().toLowerCase(Locale.ROOT);
        List<NativeShopData.Product> out = new ArrayList<>();
        for (NativeShopData.Product product : found.products) {
            if ("all".equals(category)) {
                // no category filter
            } else if ("sale".equals(category)) {
                // The sale filter checks only onSale(); sold-out sale items still pass here and
                // sink to the end through the availability sort.
                if (!product.onSale()) continue;
            } else if ("new".equals(category)) {
                if (!product.isNew) continue;
            } else if (!product.category.equals(category)) {
                continue;
            }
            if (!search.isEmpty() && !product.words().contains(search)) continue;
            out.add(product);
        }
        // "default" leaves catalog order. "sold" puts the highest sold count first, "price"
        // follows priceUp, and "new" puts the latest createdAt first.
        switch (sort) {
            case "sold":
                out.sort((a, b) -> Integer.compare(b.sold, a.sold));
                break;
            case "price":
                out.sort((a, b) -> priceUp ? Integer.compare(a.price, b.price)
                        : Integer.compare(b.price, a.price));
                break;
            case "new":
                out.sort((a, b) -> Long.compare(
                        NativeShopData.millis(b.createdAt), NativeShopData.millis(a.createdAt)));
                break;
            default:
                break;
        }
        // List.sort is stable, so this final pass moves unavailable products behind available ones
        // while keeping the chosen order within each group.
        out.sort((a, b) -> {
            boolean left = a.available();
            boolean right = b.available();
            return left == right ? 0 : left ? -1 : 1;
        });
        return out;
    }

    /**
     * Adds up to 12 products from start, two per row. An odd last item is paired with an empty
     * View so it keeps half width. Example: 25 products give rows for 0–11 and a button; the next
     * tap adds 12–23; the third adds 24 with a spacer, and since 25 reaches the size no button
     * follows.
     */
    private void cards(List<NativeShopData.Product> filtered, int start) {
        int enough = Math.min(filtered.size(), start + 12);
        for (int index = start; index < enough; index += 2) {
            LinearLayout row = new LinearLayout(app);
            row.setBaselineAligned(false);
            ui.add(grid, row, 0, 10);
            for (int column = 0; column < 2; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, -1, 1);
                if (column == 1) params.setMarginStart(app.dp(10));
                int item = index + column;
                if (item >= enough) {
                    row.addView(new View(app), params);
                    break;
                }
                row.addView(card(filtered.get(item)), params);
            }
        }
        if (enough >= filtered.size()) return;
        LinearLayout more = app.column();
        ui.add(grid, more, 0, 0);
        app.quietAction(more, t("查看更多商品", "查看更多商品", "Show more items"),
                () -> {
            // The button's holder must still sit in this grid. After a redraw or a second tap it
            // has been removed, and appending then would add stale cards.
            if (more.getParent() != grid) return;
            grid.removeView(more);
            cards(filtered, enough);
        });
    }

    /**
     * Builds one grid card: photo, corner flag, quick-add button, title, optional subtitle, price
     * or sold-out label, and a stock or sales line. Sold-out cards are dimmed and get no add
     * button.
     */
    private View card(NativeShopData.Product product) {
        LinearLayout card = app.column();
        card.setPadding(app.dp(7), app.dp(7), app.dp(7), app.dp(11));
        card.setBackground(app.glassClick(18));
        app.lift(card);
        card.setFocusable(true);
        card.setOnClickListener(view -> shop.openProduct(found, product));
        if (!product.available()) card.setAlpha(.72f);
        NativeShopViews.Square square = ui.photo(product.images.isEmpty()
                ? "" : product.images.get(0), 13, 450);
        // Flag priority is sold out, then timed price, then new. The style index 2, 1 or 0 follows
        // the same order.
        String flag = "";
        if (!product.available()) flag = shop.soldOut();
        else if (product.onSale()) {
            flag = t("限时价", "限時價", "Timed price");
        } else if (product.isNew) {
            flag = t("新品", "新品", "New");
        }
        if (!flag.isEmpty()) {
            FrameLayout.LayoutParams flagParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.START);
            flagParams.setMargins(app.dp(8), app.dp(8), 0, 0);
            square.addView(ui.flag(flag, !product.available() ? 2
                    : product.onSale() ? 1 : 0), flagParams);
        }
        if (product.available()) {
            String key = product.quickKey();
            boolean orderAllowed = canOrder();
            // The button is enabled only when ordering is possible, see canOrder().
            TextView add = ui.plus(shop.addLabel() + " · " + product.title, orderAllowed,
                    () -> {
                // A null quick key sends the user to the product page to choose options. Otherwise
                // the text after the first colon picks the choice: for "a:b" the colon is at 1 and
                // choice gets "b". With no colon, indexOf gives -1 and substring(0) passes the
                // whole key.
                if (key == null) {
                    shop.openProduct(found, product);
                    return;
                }
                int colon = key.indexOf(':');
                shop.add(key, 1, NativeShopData.stock(product.choice(key.substring(colon + 1))));
            });
            FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(
                    app.dp(40), app.dp(40), Gravity.TOP | Gravity.END);
            addParams.setMargins(0, app.dp(7), app.dp(7), 0);
            square.addView(add, addParams);
        }
        card.addView(square, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout meta = app.column();
        meta.setPadding(app.dp(4), 0, app.dp(4), 0);
        card.addView(meta);
        ui.add(meta, ui.line(app.label(product.title, 15,
                app.ink(), true), 2), 9, 0);
        if (!product.subtitle.isEmpty()) {
            ui.add(meta, ui.line(app.label(product.subtitle,
                    12, app.muted(), false), 1), 4, 0);
        }
        if (product.available()) {
            ui.add(meta, ui.price(product.price, product.listPrice,
                    product.varied(), product.onSale(), false), 7, 0);
        } else {
            ui.add(meta, app.label(t("已售完", "已售完", "Sold out"), 14, app.muted(), true), 7, 0);
        }
        Integer left = product.left();
        // Low stock, at most 5 left, takes precedence over the sold count; a null left() means no
        // count is shown and falls through to sales.
        if (left != null && left <= 5) {
            ui.add(meta, app.label(t("仅剩", "僅剩", "Only") + " " + left
                    + t("件", "件", " left"), 11, ui.seal(), false), 4, 0);
        } else if (product.sold > 0) {
            ui.add(meta, app.label(t("已售", "已售", "Sold") + " " + product.sold
                    + t("件", "件", ""), 11, app.muted(), false), 4, 0);
        }
        card.setContentDescription(product.title + " · "
                + (product.available() ? shop.money(product.price) : shop.soldOut()));
        return card;
    }

    /**
     * Static page notes and support links, shown after the shelf or the empty state.
     */
    private void notes() {
        ui.add(body, ui.serif(t("关于小铺", "關於小鋪", "About the shop"), 21), 26, 4);
        ui.add(body, ui.text(
                        t("只放手里真有、能寄出的东西。手作和小批量的器物，颜色和纹理会有细微差别。",
                                "只放手裡真有、能寄出的東西。手作和小批量的器物，顏色和紋理會有細微差別。",
                                "We only list what we actually have and can send. "
                                        + "Pieces made by hand or in small batches vary a little "
                                        + "in colour and grain."),
                14, app.muted(), false), 4, 4);
        NativeShopViews.Flow links = ui.flow(body, 16, 2, 0, 6);
        links.addView(ui.link(t("使用说明", "使用說明", "User guide"), 14, app::openHelp));
        links.addView(ui.link(t("联系客服", "聯絡客服", "Contact support"), 14, this::support));
        ui.add(body, ui.serif(t("在小铺买东西", "在小鋪買東西",
                "Buying from the shop"), 19), 12, 6);
        String[][] cells = {
                {t("单独包装", "單獨包裝", "Wrapped on its own"),
                        t("每件分开包好再寄出。", "每件分開包好再寄出。",
                                "Each piece is packed separately.")},
                {t("按付款顺序", "按付款順序", "In order of payment"),
                        t("付款核实后依次处理。", "付款核實後依次處理。",
                                "Handled in turn once payment is confirmed.")},
                {t("真实库存", "真實庫存", "Real stock"),
                        t("页面上的件数就是手里的件数。",
                                "頁面上的件數就是手裡的件數。",
                                "The count on the page is what is on the shelf.")},
                {t("售后有客服", "售後有客服", "Support after delivery"),
                        t("收货后有问题，联系客服。",
                                "收貨後有問題，聯絡客服。",
                                "If something is wrong, contact support.")}
        };
        // Lays the cells out two per row by reading index and index + 1, so the array must hold an
        // even number of cells or the last row reads past its end.
        for (int index = 0; index < cells.length; index += 2) {
            LinearLayout row = new LinearLayout(app);
            row.setBaselineAligned(false);
            ui.add(body, row, 0, 10);
            for (int column = 0; column < 2; column++) {
                String[] cell = cells[index + column];
                LinearLayout box = app.column();
                box.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
                box.setMinimumHeight(app.dp(104));
                box.setBackground(app.glass(16));
                app.lift(box);
                box.addView(app.label(cell[0], 14, app.ink(), true));
                ui.add(box, ui.text(cell[1], 12, app.muted(), false), 6, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, -1, 1);
                if (column == 1) params.setMarginStart(app.dp(10));
                row.addView(box, params);
            }
        }
    }

    /**
     * Opens support through the app's link handler with a fixed chat address.
     */
    private void support() {
        app.openLink(Uri.parse("https://shop.example/chat?advisor=support"));
    }

    private void footer() {
        View line = new View(app);
        line.setBackgroundColor(app.hairline());
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                -1, Math.max(1, app.dp(1) / 2));
        lineParams.setMargins(0, app.dp(18), 0, app.dp(12));
        body.addView(line, lineParams);
        body.addView(ui.serif(t("循心而问，向光而生。", "循心而問，向光而生。",
                "A little clarity. A little peace."), 17));
        NativeShopViews.Flow links = ui.flow(body, 16, 0, 6, 4);
        links.addView(ui.link(t("回到梧问", "回到梧問", "Back to Wuven"), 13,
                () -> app.select(0)));
        links.addView(ui.link(t("使用说明", "使用說明", "User guide"), 13, app::openHelp));
        links.addView(ui.link(t("联系客服", "聯絡客服", "Contact support"), 13, this::support));
        String privacyLabel = t("隐私说明", "隱私說明", "Privacy notice");
        String termsLabel = t("使用条款", "使用條款", "Terms of Use");
        links.addView(ui.link(privacyLabel, 13,
                () -> app.openWeb("/privacy", privacyLabel)));
        links.addView(ui.link(termsLabel, 13,
                () -> app.openWeb("/terms", termsLabel)));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ui.add(body, app.label("© " + year + " Wuven · "
                        + t("梧问", "梧問", "梧问"), 11,
                app.muted(), false),
                6, 3);
        // The payee suffix is added only when the catalog names a seller.
        ui.add(body, ui.text(t("价格以梧币计（1 梧币 = 1 美元），以提交订单时为准。",
                        "價格以梧幣計（1 梧幣 = 1 美元），以提交訂單時為準。",
                        "Prices are in Wu Coins (1 Wu Coin = USD 1) and fixed when you place the order.")
                        + (found.seller.isEmpty() ? ""
                        : " · " + t("收款方", "收款方", "Paid to") + " " + found.seller),
                11, app.muted(), false), 0, 3);
        ui.add(body, app.label(t("运营主体：", "營運主體：", "Operator: ")
                + "青岚有限公司 · QINGLAN LIMITED", 11, app.muted(), false), 0, 6);
    }
}
