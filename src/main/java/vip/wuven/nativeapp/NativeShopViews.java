/*
 * Builds the storefront's reusable Android views, such as price rows, badges, chips, scrolling
 * rails, quantity steppers, photo tiles, countdown labels, checkout steps and photo galleries.
 * Every builder reads colours from app.theme() at the moment it runs, so a view keeps the colours
 * it was built with until it is built again. Views that go into a LinearLayout parent pass through
 * add, rail and railItem, which keeps widths and vertical margins consistent. Taps and changes go
 * back to the caller through the Runnable or consumer it passed in. Three nested view classes
 * supply the custom measuring: square frames, a pager that snaps to whole pages, and a wrapping
 * row.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Stateless view composition for the storefront's pages. */
final class NativeShopViews {
    /**
     * The owning shop, used for money formatting and the three-string t lookups; app below is
     * taken from it once, in the constructor.
     */
    private final NativeShop shop;
    private final NativeActivity app;

    /** The fixed red stamp seal colour. */
    static final int STAMP = 0xFFA83A26;

    /** Seal-red call to action: stamp red on light themes, a lighter red on dark ones. */
    int seal() {
        // Read on every call, so a theme switch takes effect for views built after it.
        return app.theme().light ? STAMP : 0xFFF0927C;
    }

    /** Rounded fill, with a 1dp stroke when a stroke colour is given. */
    GradientDrawable shape(int color, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(app.dp(radiusDp));
        // Zero means no stroke, so a fully transparent stroke colour cannot be asked for.
        if (stroke != 0)
            drawable.setStroke(app.dp(1), stroke);
        return drawable;
    }

    /**
     * Holds no per-page state; one instance can build views for any page of the same shop.
     */
    NativeShopViews(NativeShop shop) {
        this.shop = shop;
        this.app = shop.app;
    }

    /**
     * Children are centred vertically, so rows of mixed heights line up on their middles.
     */
    LinearLayout row() {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * The child always fills the parent's width and wraps its content vertically; only the top and
     * bottom margins vary, and they are given in the same units as the other dp arguments.
     */
    void add(LinearLayout parent, View child, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, app.dp(topDp), 0, app.dp(bottomDp));
        parent.addView(child, params);
    }

    /** A label with extra line spacing for multi-line text. */
    TextView text(String value, int textSp, int color, boolean strong) {
        // The 2dp extra line spacing is added on top of whatever spacing app.label sets, with a
        // multiplier of 1.
        TextView view = app.label(value, textSp, color, strong);
        view.setLineSpacing(app.dp(2), 1f);
        return view;
    }

    /** A serif heading label. */
    TextView serif(String value, int textSp) {
        TextView view = app.label(value, textSp, app.ink(), false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        // Marks the label as a heading, so screen readers can jump between serif headings.
        view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Returns the same view so it can wrap another builder inline, as pickRow does with text and
     * app.label.
     */
    TextView line(TextView view, int maxLines) {
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** A price row: the "from" caption leads in English and trails the price
     *  otherwise; a higher list price is shown struck through after it. */
    LinearLayout price(int total, int original, boolean varied, boolean promo, boolean hero) {
        LinearLayout block = new LinearLayout(app);
        // True only when app.locale() is exactly "en"; that decides whether the caption goes
        // before or after the figure.
        boolean english = "en".equals(app.locale());
        int muted = app.muted();
        String caption = shop.t("起", "起", "from");
        if (varied && english)
            block.addView(spaced(app.label(caption, hero ? 13 : 11, muted, false)));
        // Promotional prices take the seal colour; hero sizes (24 for the figure, 13 for captions)
        // are for a product page, the others (15, 11) for cards.
        TextView figure = app.label(shop.money(total), hero ? 24 : 15, promo ? seal() : app.ink(), true);
        figure.setFontFeatureSettings("tnum");  // stable digit width: the price does not jitter
        block.addView(spaced(figure));
        if (varied && !english)
            block.addView(spaced(app.label(caption, hero ? 13 : 11, muted, false)));
        // The struck-through list price appears only when it is strictly higher; an equal or lower
        // original, such as original 0, adds nothing.
        if (original > total) {
            TextView crossed = app.label(shop.money(original), hero ? 13 : 11, muted, false);
            crossed.setPaintFlags(crossed.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Struck-through text is not announced as crossed out, so the spoken description adds
            // the localized caption before the old price.
            crossed.setContentDescription(
                    shop.t("原价", "原價", "Was") + " " + shop.money(original));
            block.addView(spaced(crossed));
        }
        return block;
    }

    /** Single line with 4dp of trailing padding. */
    private View spaced(TextView view) {
        // Keeps each part of the price on one line; the 4dp end padding is the only gap between
        // them.
        view.setSingleLine();
        view.setPadding(0, 0, app.dp(4), 0);
        return view;
    }

    /** A small badge; kind 0, kind 1 and any other kind each get their own colours. */
    TextView flag(String text, int kind) {
        // Kind 0 gets dark text on a pale fill that depends on light or dark theme; every other
        // kind gets light text, with kind 1 on the stamp red and the rest on a darker neutral.
        TextView view = app.label(text, 10, kind == 0 ? 0xFF3A2E22 : 0xFFFFF4EE, true);
        view.setLetterSpacing(0.06f);
        view.setPadding(app.dp(7), app.dp(4), app.dp(7), app.dp(4));
        view.setBackground(shape(kind == 0 ? app.theme().light ? 0xFFFFFAF0
                : 0xFFF2E9D8 : kind == 1 ? STAMP : 0xFF5A524A, 0, 4));
        // Elevation lifts the badge so it casts a shadow when laid over a photograph.
        view.setElevation(app.dp(2));
        return view;
    }

    /**
     * The chip is bold when active through app.label's strong flag, and choose then sets the
     * matching background and typeface; the click Runnable must be non-null, since the listener
     * calls it directly.
     */
    TextView chip(String text, boolean active, Runnable click) {
        TextView chip = app.label(text, 14, app.ink(), active);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine();
        chip.setMinHeight(app.dp(38));
        chip.setPadding(app.dp(15), 0, app.dp(15), 0);
        chip.setFocusable(true);
        chip.setOnClickListener(view -> click.run());
        choose(chip, active);
        return chip;
    }

    /** Styles a chip as chosen or not: background, stroke and weight. */
    void choose(View view, boolean active) {
        NativeTheme theme = app.theme();
        // setSelected keeps the view's selected state in step with the drawn style for anything
        // that reads it later.
        view.setSelected(active);
        // Both states share a 19dp radius and go through app.touchable with the same radius, so
        // the touch feedback matches the pill shape.
        view.setBackground(app.touchable(active
                ? shape(theme.chosen(), NativeTheme.alpha(theme.accent, 0.55), 19)
                : shape(theme.wash(0.07), theme.rule(), 19), 19));
        // Only TextViews change weight; any other view just gets the background and selected
        // state.
        if (view instanceof TextView) ((TextView) view).setTypeface(Typeface.create(
                active ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    LinearLayout rail(LinearLayout parent, int topDp, int bottomDp) {
        // Builds a horizontal scroller, adds it full-width to parent, and returns the inner row
        // that items go into through railItem.
        HorizontalScrollView scroller = new HorizontalScrollView(app);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Without clipping to padding, children can draw into any padding the scroller has, such
        // as card shadows at the edges.
        scroller.setClipToPadding(false);
        LinearLayout items = row();
        // Top gravity keeps cards of different heights aligned along their top edges, not their
        // centres.
        items.setGravity(Gravity.TOP);
        scroller.addView(items, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(parent, scroller, topDp, bottomDp);
        return items;
    }

    void railItem(LinearLayout rail, View view, int widthDp, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                widthDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : app.dp(widthDp),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap goes only between items, so the first card sits flush with the start edge; for
        // example, three cards with marginDp 12 get two 12dp gaps.
        if (rail.getChildCount() > 0)
            params.setMarginStart(app.dp(marginDp));
        rail.addView(view, params);
    }

    /** The quantity control: minus, the current amount, plus, in a bordered field.
     *  The step buttons carry spoken descriptions instead of their glyphs. */
    LinearLayout stepper(int quantity, int max, java.util.function.IntConsumer change) {
        // The control shows the quantity it was built with; change receives the new value, and the
        // label here never updates itself, so the caller has to rebuild the stepper to show it.
        LinearLayout block = row();
        NativeTheme theme = app.theme();
        block.setBackground(shape(theme.wash(0.06), NativeTheme.alpha(theme.ink, 0.16), 18));
        // Minus is enabled only above 1 and plus only below max, so change is never called with a
        // value under 1 or above max; with quantity 1 and max 1 both buttons are disabled.
        TextView minus = stepButton("\u2212", shop.t("减少一件", "減少一件", "One fewer"),
                quantity > 1, () -> change.accept(quantity - 1));
        TextView amount = app.label(String.valueOf(quantity), 15, app.ink(), true);
        amount.setGravity(Gravity.CENTER);
        amount.setMinWidth(app.dp(26));
        amount.setFontFeatureSettings("tnum");
        // Combines the localized caption with the number so the count is spoken with context, not
        // as a bare digit.
        amount.setContentDescription(
                shop.t("数量", "數量", "Quantity") + " " + quantity);
        TextView plus = stepButton("+", shop.t("增加一件", "增加一件", "One more"),
                quantity < max, () -> change.accept(quantity + 1));
        // The step buttons are fixed 38dp squares, while the amount wraps its text with a 26dp
        // minimum width so the control's width stays steady as digits change.
        block.addView(minus, new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
        block.addView(amount, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        block.addView(plus, new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
        return block;
    }

    private TextView stepButton(String glyph, String description, boolean enabled, Runnable click) {
        TextView button = app.label(glyph, 18, app.ink(), true);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        // Dimmed rather than hidden: a button at a limit stays visible.
        button.setAlpha(enabled ? 1.0f : 0.35f);
        // A disabled button is also taken out of focus order and gets no click listener, so it
        // cannot be reached or triggered.
        button.setFocusable(enabled);
        button.setBackground(this.app.touchable(null, 19));
        if (enabled) button.setOnClickListener(view -> click.run());
        return button;
    }

    /** The tone shown behind a photograph before it loads. */
    int photoFill() {
        NativeTheme theme = app.theme();
        // Light themes use a fixed warm tone; dark themes use the panel colour at 80 percent
        // alpha.
        return theme.light ? 0xFFECE6DC : NativeTheme.alpha(theme.panel, 0.8);
    }

    Square photo(String url, int roundDp, int loadPx) {
        // Square keeps the tile as tall as it is wide, and clipping to the rounded background's
        // outline rounds the corners of the loaded image too.
        Square box = new Square(app);
        box.setBackground(shape(photoFill(), 0, roundDp));
        box.setClipToOutline(true);
        // The photo is decorative; the surrounding card carries the description.
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Match-parent in both directions with CENTER_CROP, so the image fills the square and is
        // cropped, not letterboxed.
        box.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // A null or empty url leaves only the fill colour showing, with no load started.
        if (url != null && !url.isEmpty()) app.loadImage(image, url, loadPx);
        return box;
    }

    /** A round, raised "+" button placed over a photograph. */
    TextView plus(String description, boolean enabled, Runnable action) {
        NativeTheme theme = app.theme();
        TextView button = app.label("+", 20, app.ink(), false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // On light themes the disc is white with 92 percent alpha; on dark themes it uses roomInk
        // with 78 percent alpha.
        disc.setColor(theme.light ? NativeTheme.alpha(0x00FFFFFF, 0.92)
                : NativeTheme.alpha(theme.roomInk, 0.78));
        disc.setStroke(app.dp(1), theme.edge());
        button.setBackground(app.touchable(disc, 20));
        button.setElevation(app.dp(3));
        button.setContentDescription(description);
        button.setFocusable(true);
        // Disabled buttons are dimmed, not removed.
        button.setAlpha(enabled ? 1f : 0.5f);
        // A disabled button does not run its listener on taps, even though one is set just below.
        button.setEnabled(enabled);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /** A countdown label: ticks on each second boundary while attached, pauses
     *  when detached, and runs {@code ended} once when it reaches zero. */
    void countdown(TextView view, String deadline, NativeShopData.Catalog catalog, String label, Runnable ended) {
        // A deadline that cannot be read shows no countdown.
        long due = NativeShopData.millis(deadline);
        // A zero or negative result also covers a deadline at the epoch or earlier, so no label is
        // set and no listeners are added.
        if (due <= 0) return;
        // Single-element arrays let the lambda change the flag and post itself again, which a
        // plain local variable cannot do inside a lambda.
        boolean[] finished = {false};
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            // catalog.now() is the time base, and the value is clamped so an elapsed deadline
            // shows zero instead of a negative time.
            long left = Math.max(0, due - catalog.now());
            view.setText(label + clock(left));
            // Dropping any pending tick first keeps at most one queued, even when the attach
            // listener and the post below both start a tick.
            view.removeCallbacks(tick[0]);
            // The delay runs to the next whole-second boundary, at least 50ms: with 3450ms left it
            // waits 450ms, then 1000ms at a time from 3000ms.
            if (left > 0) view.postDelayed(tick[0],
                    Math.max(50, left % 1000 == 0 ? 1000 : left % 1000));
            else if (!finished[0]) {
                finished[0] = true;
                if (ended != null) ended.run();
            }
        };
        // Sets the first text right away so the label is never blank before the first tick runs.
        view.setText(label + clock(Math.max(0, due - catalog.now())));
        view.setFontFeatureSettings("tnum");
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { tick[0].run(); }
            // Detaching only cancels the pending tick; attaching again runs one at once, which
            // reschedules the rest.
            @Override public void onViewDetachedFromWindow(View v) { v.removeCallbacks(tick[0]); }
        });
        // A view that is already attached gets no attach callback for the current attachment, so
        // the first tick is posted by hand.
        if (view.isAttachedToWindow()) view.post(tick[0]);
    }

    String clock(long millis) {
        // Whole seconds only; leftover milliseconds are dropped, so 999ms shows as 00:00:00.
        long seconds = millis / 1000;
        long days = seconds / 86400;
        // Hours are taken modulo 24 because full days are shown apart: 90061000ms gives 90061
        // seconds, which is 1 day and 01:01:01.
        String time = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
        // With no full day left, only the HH:MM:SS part is returned.
        return (days > 0 ? days + shop.t("天", "天", "d") + " " : "") + time;
    }

    /** Horizontal suggestion rail of picked products, each card one focus stop. */
    void pickRow(LinearLayout parent, java.util.List<NativeShopPicks.Pick> picked,
                 java.util.function.Consumer<NativeShopData.Product> open) {
        // One rail per call, with 4dp above and 6dp below.
        LinearLayout rail = rail(parent, 4, 6);
        for (NativeShopPicks.Pick pick : picked) {
            NativeShopData.Product product = pick.product;
            LinearLayout card = app.column();
            card.setFocusable(true);
            card.setBackground(app.touchable(null, 16));
            // product is captured per card, so each tap opens that card's own product.
            card.setOnClickListener(view -> open.accept(product));
            String label = NativeShopPicks.label(app, pick.reason);
            // One focus stop per card: title, reason and price in the description.
            card.setContentDescription(product.title + " \u00b7 " + label + " \u00b7 "
                    + shop.money(product.price));
            // A product with no images passes an empty url, and photo then leaves the tile showing
            // only its fill colour.
            card.addView(photo(product.images.isEmpty() ? "" : product.images.get(0), 16, 450),
                    new LinearLayout.LayoutParams(-1, -2));
            TextView caption = line(text(label, 11, app.accent(), false), 2);
            // The visible texts are hidden from accessibility so the card's combined description
            // is read once, not after each part again.
            caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            add(card, caption, 7, 3);
            TextView name = line(app.label(product.title, 14, app.ink(), true), 1);
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            add(card, name, 0, 4);
            View priceBlock = price(product.price, product.listPrice, product.varied(), product.onSale(), false);
            // Hides the whole price row and its children, including the struck-through price's own
            // description, which the card's description already covers.
            priceBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            add(card, priceBlock, 0, 2);
            // Every card is 156dp wide with 12dp between cards.
            railItem(rail, card, 156, 12);
        }
    }

    /** Checkout progress (bag, confirm, pay); steps before {@code current} show a check mark. */
    void steps(LinearLayout parent, int current) {
        NativeTheme theme = app.theme();
        LinearLayout track = row();
        String[] names = {shop.t("购物袋", "購物袋", "Bag"),
                shop.t("确认订单", "確認訂單", "Confirm"),
                shop.t("付款", "付款", "Pay")};
        // Always three steps; current outside 0..2 either marks all as done (3 or more) or none as
        // current.
        for (int step = 0; step < 3; step++) {
            // A 24dp hairline goes between markers, never before the first, with 6dp on each side.
            if (step > 0) {
                View rule = new View(app);
                rule.setBackgroundColor(theme.hairline());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.dp(24), app.dp(1));
                params.setMargins(app.dp(6), 0, app.dp(6), 0);
                track.addView(rule, params);
            }
            // With current 1, step 0 shows a check on a faint accent disc, step 1 shows "2" on the
            // primary disc, and step 2 shows "3" on a neutral wash.
            TextView mark = app.label(step < current ? "\u2713" : String.valueOf(step + 1), 10,
                    step == current ? theme.onPrimary : step < current ? theme.accent : theme.muted, true);
            mark.setGravity(Gravity.CENTER);
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(step == current ? theme.primary
                    : step < current ? NativeTheme.alpha(theme.accent, 0.22) : theme.wash(0.08));
            mark.setBackground(disc);
            // The number or check glyph is skipped by screen readers; the step name beside it is
            // what gets read.
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            track.addView(mark, new LinearLayout.LayoutParams(app.dp(18), app.dp(18)));
            TextView name = app.label(names[step], 12, step == current ? theme.ink : theme.muted, step == current);
            name.setPadding(app.dp(5), 0, 0, 0);
            name.setSingleLine();
            if (step == current) name.setSelected(true);
            track.addView(name);
        }
        add(parent, track, 4, 6);
    }

    void toast(String message) {
        // Uses the activity as context with a short duration; the message is shown as given.
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
    }

    /** Smoothly scrolls the nearest enclosing ScrollView so the view sits just below its top padding. */
    void scrollTo(View view) {
        ViewParent parent = view.getParent();
        int top = 0;
        // Walks up from view, adding each view's top offset within its parent, until it reaches a
        // ScrollView or a non-View parent such as the view root.
        for (; parent instanceof View && !(parent instanceof ScrollView); parent = parent.getParent()) {
            top += view.getTop();
            view = (View) parent;
        }
        // When no enclosing ScrollView exists the method does nothing.
        if (parent instanceof ScrollView) {
            // Adds the top of the ScrollView's direct child: a view 40 down in a card 300 down in
            // a column at 0 gives 340.
            int offset = top + view.getTop();
            ScrollView scroller = (ScrollView) parent;
            // Leaves 8dp of room below the top padding, and is clamped so the target is never a
            // negative scroll position.
            scroller.smoothScrollTo(0, Math.max(0, offset - scroller.getPaddingTop() - app.dp(8)));
        }
    }

    /** Adds a wrapping Flow with the given gaps to the parent. */
    Flow flow(LinearLayout parent, int hDp, int vDp, int topDp, int bottomDp) {
        // The two gaps go to Flow in the units app.dp returns; the top and bottom margins go to
        // add.
        Flow flow = new Flow(app, app.dp(hDp), app.dp(vDp));
        add(parent, flow, topDp, bottomDp);
        return flow;
    }

    TextView link(String text, int textSp, Runnable action) {
        TextView view = app.label(text, textSp, app.accent(), false);
        // Adds underlining on top of the existing paint flags, so flags app.label set stay.
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // A 36dp minimum height gives the link a larger tap area than its text alone.
        view.setMinHeight(app.dp(36));
        view.setFocusable(true);
        view.setBackground(app.touchable(null, 8));
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    /** A product's gallery: a square, swipeable pager of photographs with a
     *  page counter and tappable dots when there is more than one. */
    void gallery(LinearLayout parent, java.util.List<String> photos, String description) {
        Square stage = new Square(app);
        // The stage is added even with no photos, so a product without photographs still shows an
        // empty framed square.
        stage.setBackground(shape(photoFill(), app.theme().edge(), 22));
        stage.setClipToOutline(true);
        add(parent, stage, 4, 0);
        if (photos.isEmpty()) return;
        Pager pager = new Pager(app);
        for (int index = 0; index < photos.size(); index++) {
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each photograph announces its position.
            image.setContentDescription(photos.size() > 1
                    ? shop.t("第 {i} 张，共 {n} 张", "第 {i} 張，共 {n} 張", "Photo {i} of {n}")
                    .replace("{i}", String.valueOf(index + 1))
                    .replace("{n}", String.valueOf(photos.size()))
                    : description);
            // Width 0 is a placeholder; Pager.onMeasure sets each page to the pager's width before
            // measuring.
            pager.strip.addView(image, new LinearLayout.LayoutParams(0, -1));
        }
        stage.addView(pager, new FrameLayout.LayoutParams(-1, -1));
        // Load only the current page and its neighbours, each once.
        boolean[] fetched = new boolean[photos.size()];
        java.util.function.IntConsumer fetch = index -> {
            // Loads the current page and one on each side: with 5 photos, page 0 loads 0 and 1,
            // and moving to page 1 then loads only 2.
            for (int near = Math.max(0, index - 1); near <= Math.min(photos.size() - 1, index + 1); near++)
                if (!fetched[near]) {
                    fetched[near] = true;
                    app.loadImage((ImageView) pager.strip.getChildAt(near), photos.get(near), 1200);
                }
        };
        fetch.accept(0);
        // For a single photo this stays the only listener; with more photos it is replaced below
        // by one that also updates the counter and dots.
        pager.changed = fetch;
        if (photos.size() < 2) return;
        // Page counter and dots; the photographs themselves carry the spoken position.
        TextView counter = app.label("1 / " + photos.size(), 12, 0xFFFFFFFF, true);
        counter.setFontFeatureSettings("tnum");
        counter.setPadding(app.dp(9), app.dp(4), app.dp(9), app.dp(4));
        // A half-transparent dark pill keeps the white counter readable over any photograph.
        counter.setBackground(shape(0x80000000, 0, 12));
        counter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        badge.setMargins(0, 0, app.dp(12), app.dp(12));
        stage.addView(counter, badge);
        LinearLayout dots = row();
        dots.setGravity(Gravity.CENTER);
        // The dots are hidden from screen readers along with their tap targets, since each photo
        // already speaks its position.
        dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (int index = 0; index < photos.size(); index++) {
            // A small dot inside a larger tap target.
            FrameLayout tap = new FrameLayout(app);
            final int at = index;
            // Tapping a dot settles the pager on that page, which then calls pager.changed like a
            // swipe would.
            tap.setOnClickListener(view -> pager.settle(at));
            tap.addView(new View(app), new FrameLayout.LayoutParams(app.dp(7), app.dp(7), Gravity.CENTER));
            dots.addView(tap, new LinearLayout.LayoutParams(app.dp(20), app.dp(24)));
        }
        // Rebuilds every dot's drawable on each change, so the accent and wash colours follow the
        // theme in force at that moment.
        java.util.function.IntConsumer show = index -> {
            counter.setText((index + 1) + " / " + photos.size());
            for (int dot = 0; dot < dots.getChildCount(); dot++) {
                GradientDrawable mark = new GradientDrawable();
                mark.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                mark.setColor(dot == index ? app.accent() : app.theme().wash(0.28));
                ((FrameLayout) dots.getChildAt(dot)).getChildAt(0).setBackground(mark);
            }
        };
        show.accept(0);
        // Each page change now both loads the neighbouring photos and updates the counter and
        // dots.
        pager.changed = index -> {
            fetch.accept(index);
            show.accept(index);
        };
        // The dot row goes under the stage, 6dp below it.
        add(parent, dots, 6, 0);
    }

    /** A frame whose height is measured with its width spec, so it stays square. */
    static final class Square extends FrameLayout {
        Square(Context context) { super(context); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Passing the width spec as the height spec makes the height follow the width, so an
            // exact 300px width also gives a 300px height.
            super.onMeasure(widthSpec, widthSpec);
        }
    }

    /** A horizontal pager that settles on whole pages. */
    private static final class Pager extends HorizontalScrollView {
        /**
         * Holds one ImageView per page; gallery adds and reads pages through this field directly.
         */
        final LinearLayout strip;
        // The page being settled on, which may differ from the scroll position mid-animation.
        private int page;
        /**
         * Set when a fling picks the target page, so the release handler in onTouchEvent does not
         * override it.
         */
        private boolean flung;
        /**
         * Called with the settled page index on every settle; it may be null.
         */
        java.util.function.IntConsumer changed;

        Pager(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            strip = new LinearLayout(context);
            // Wrap-content width lets the strip grow to the sum of its page widths, while
            // match-parent height makes pages fill the pager vertically.
            addView(strip, new FrameLayout.LayoutParams(-2, -1));
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Every page is as wide as the pager.
            int width = MeasureSpec.getSize(widthSpec);
            for (int child = 0; child < strip.getChildCount(); child++)
                strip.getChildAt(child).getLayoutParams().width = width;
            super.onMeasure(widthSpec, heightSpec);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Keep the current page after a size change.
            post(() -> scrollTo(page * getWidth(), 0));
        }

        @Override public boolean onTouchEvent(android.view.MotionEvent event) {
            int action = event.getActionMasked();
            // Each new gesture starts with no fling.
            if (action == android.view.MotionEvent.ACTION_DOWN) flung = false;
            boolean consumed = super.onTouchEvent(event);
            if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                // A slow release snaps to the nearest page: a scroll of 1.4 pages settles on page
                // 1 and 1.6 pages on page 2; a fast release has already called fling from inside
                // super.onTouchEvent, so flung is set and this is skipped.
                if (!flung && getWidth() > 0) settle(Math.round((float) getScrollX() / getWidth()));
            }
            return consumed;
        }

        @Override public void fling(int velocityX) {
            // Before layout there is no width to divide by, so the fling is ignored.
            if (getWidth() == 0) return;
            flung = true;
            float progress = (float) getScrollX() / getWidth();
            // A fling turns to the next page in its direction.
            settle(velocityX > 0 ? (int) Math.floor(progress) + 1 : (int) Math.ceil(progress) - 1);
        }

        void settle(int index) {
            // Clamps to the pages that exist: with 3 pages, index 5 becomes 2 and index -1 becomes
            // 0, and an empty strip always gives 0.
            page = Math.max(0, Math.min(Math.max(0, strip.getChildCount() - 1), index));
            smoothScrollTo(page * getWidth(), 0);
            // The listener is called on every settle, even when the page did not change.
            if (changed != null) changed.accept(page);
        }
    }

    /** Lays children out in a row, wrapping onto new lines when the width runs out. */
    static final class Flow extends ViewGroup {
        /**
         * Horizontal gap between items on a line; vertical holds the gap between lines.
         */
        private final int horizontal;
        private final int vertical;

        Flow(Context context, int horizontal, int vertical) {
            super(context);
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // With a bounded width, fill it and wrap; unbounded, lay out on one line.
            boolean bounded = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED;
            int line = 0, used = 0, x = 0, y = 0;
            for (int child = 0; child < getChildCount(); child++) {
                View view = getChildAt(child);
                if (view.getVisibility() == GONE) continue;
                // Children may be as wide as the line but no wider; unbounded, the 0 spec leaves
                // them free to take their natural size.
                view.measure(bounded ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST) : 0, 0);
                // A child wraps only if it is not first on its line, so one wider than the line
                // still gets a line to itself and is never pushed down forever.
                if (x > 0 && bounded && x + view.getMeasuredWidth() > width) {
                    x = 0;
                    y += line + vertical;
                    line = 0;
                }
                // With width 100 and gap 8, items of 40 take x to 48 and then 96; a third would
                // reach 136, so it wraps.
                x += view.getMeasuredWidth() + horizontal;
                line = Math.max(line, view.getMeasuredHeight());
                // Subtracting the trailing gap makes the unbounded width equal to the widest
                // line's content.
                used = Math.max(used, x - horizontal);
            }
            // Height is the top of the last line plus that line's tallest child, then fitted to
            // the height spec.
            setMeasuredDimension(bounded ? width : used, resolveSize(y + line, heightSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats the wrapping decisions from onMeasure against the laid-out width, so
            // measured and placed lines match.
            int width = right - left, x = 0, y = 0, line = 0;
            for (int child = 0; child < getChildCount(); child++) {
                View view = getChildAt(child);
                if (view.getVisibility() == GONE) continue;
                // The bounded check is not needed here: an unbounded measure sets the width to the
                // one line's content, so nothing overflows and nothing wraps.
                if (x > 0 && x + view.getMeasuredWidth() > width) {
                    x = 0;
                    y += line + vertical;
                    line = 0;
                }
                // Children are placed from the left edge with no padding offset, and each line's
                // items are aligned at the line's top.
                view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
                x += view.getMeasuredWidth() + horizontal;
                line = Math.max(line, view.getMeasuredHeight());
            }
        }
    }
}
