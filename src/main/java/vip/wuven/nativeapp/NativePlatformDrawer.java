/*
 * Runs a slide-in navigation drawer that is built once, on first use, into the activity's overlay
 * host: a dimmed backdrop plus a pane holding a title, two feature cards, an optional dismissible
 * introduction, a list of navigation rows and a privacy note. A single progress value `shown`,
 * from 0 (hidden) to 1 (fully open), drives the pane's translation, the backdrop's alpha and
 * accessibility. That value is set directly by edge pulls (beginPull, pull, endPull), by the
 * pane's own swipe-to-close handling, or over time by animateTo. Every close path ends in detach,
 * which removes the overlay and notifies the activity; the built views stay cached and are
 * re-attached on the next show or pull. Shop visibility lives in static fields shared by all
 * drawers, and a successful check is reused for a minute.
 */
package vip.wuven.nativeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

import vip.wuven.android.R;

final class NativePlatformDrawer {
    /**
     * Opening easing starts fast and settles slowly; leaving easing starts from rest and
     * accelerates out.
     */
    private static final PathInterpolator OPENING = new PathInterpolator(.2f, .8f, .2f, 1f);
    private static final PathInterpolator LEAVING = new PathInterpolator(.4f, 0f, 1f, 1f);
    /**
     * Preference file and key that record whether the introduction card was dismissed.
     */
    private static final String STORE = "wuven.native.menu";
    private static final String PROMOTION_CLOSED = "promotionClosed";
    /**
     * Static, so every drawer instance shares one shop state; entries adds the shop row only while
     * this is true.
     */
    private static boolean shopVisible;
    /**
     * Wall-clock time of the last successful shop check; it starts at 0, so the first
     * non-maintenance build always asks the server.
     */
    private static long shopCheckedAt;

    private final NativeActivity app;
    private final NativeLibrary library;
    /**
     * The theme's ink colour, used as the foreground for text, icons and translucent fills.
     */
    private final int ink;
    private final int muted;
    private final int gold;
    private FrameLayout overlay;
    private View backdrop;
    private Pane pane;
    private TextView unreadNote;
    private LinearLayout rows;
    /**
     * The running progress animator, or null when the drawer is idle.
     */
    private ValueAnimator moving;
    /**
     * Last rendered progress, kept even before the pane exists so that show can start from it.
     */
    private float shown;
    private boolean open;

    NativePlatformDrawer(NativeActivity app, NativeLibrary library) {
        this.app = app;
        this.library = library;
        this.ink = app.theme().ink;
        this.muted = app.theme().muted;
        this.gold = app.theme().accent;
    }

    /**
     * Uses the stored flag, falling back to the activity's in-memory drawerIntroDismissed when
     * nothing has been stored yet.
     */
    static boolean promotionClosed(NativeActivity app) {
        return app.getSharedPreferences(STORE, Activity.MODE_PRIVATE)
                .getBoolean(PROMOTION_CLOSED, app.drawerIntroDismissed);
    }

    /**
     * Screen width in dp minus 86, clamped to 260..380 and then converted to pixels: 411dp gives
     * 325dp, 320dp gives 234 which is raised to 260, and 600dp gives 514 which is capped at 380.
     */
    private int width() {
        int max = Math.min(380, Math.max(260, app.getResources().getConfiguration().screenWidthDp - 86));
        return app.dp(max);
    }

    /**
     * Attachment, not the open field, decides this, so the drawer still counts as open while its
     * closing animation plays.
     */
    boolean isOpen() { return overlay != null && overlay.getParent() != null; }

    /**
     * Re-attaches or builds the overlay, then jumps to at least 0.94 so only a short slide
     * remains; when animators are disabled it renders 1 at once, and animateTo then sees no
     * distance to cover.
     */
    void show() {
        build();
        open = true;
        render(ValueAnimator.areAnimatorsEnabled() ? Math.max(shown, .94f) : 1f);
        animateTo(1f, 280, OPENING, null);
        arrive();
    }

    /**
     * Attaches the overlay fully hidden so that later pull calls can drag it in from the edge.
     */
    void beginPull() {
        build();
        render(0f);
    }

    /**
     * Distance is in pixels relative to the drawer width and clamped to 0..1: with a 300 px width,
     * 150 px gives 0.5 and a negative distance gives 0. Any running animation is cancelled first
     * so it cannot overwrite the finger position.
     */
    void pull(float distance) {
        if (overlay == null) return;
        cancelMove();
        render(Math.max(0f, Math.min(1f, distance / width())));
    }

    /**
     * The caller decides the outcome; a rejected pull slides out over 160 ms and detaches when it
     * finishes.
     */
    void endPull(boolean open) {
        if (overlay == null) return;
        if (open) {
            this.open = true;
            animateTo(1f, 220, OPENING, null);
            arrive();
        } else {
            animateTo(0f, 160, LEAVING, this::detach);
        }
    }

    /**
     * Returns false with no effect when the overlay is not attached, and true once a close has
     * started. With animators disabled the duration is 0, so detach runs before this returns.
     */
    boolean close() {
        if (!isOpen()) return false;
        open = false;
        animateTo(0f, ValueAnimator.areAnimatorsEnabled() ? 160 : 0, LEAVING, this::detach);
        return true;
    }

    /**
     * Does nothing until a row carrying the unread badge exists; a count of zero or less hides the
     * badge.
     */
    void unreadChanged() {
        if (unreadNote == null) return;
        int count = app.unreadCount();
        unreadNote.setText(count > 0 ? note(count) : "");
        unreadNote.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the localized phrase through app.t, with the count embedded in each variant.
     */
    static String note(NativeActivity app, int count) {
        return app.t(count + " 条未读", count + " 則未讀", count + " unread");
    }

    private String note(int count) { return note(app, count); }

    /**
     * Translation is (value - 1) * (width + gap), which moves the pane past its 10dp start margin
     * when hidden. For example, with a 900 px pane and a 30 px gap, 0 gives -930 and 0.5 gives
     * -465. Before layout the width is 0, so the computed width() is used instead.
     */
    private void render(float value) {
        shown = value;
        if (pane == null) return;
        int gap = app.dp(10);
        pane.setTranslationX((value - 1f) * ((pane.getWidth() > 0 ? pane.getWidth() : width()) + gap));
        backdrop.setAlpha(value);
        // At 0 the whole overlay, descendants included, is hidden from accessibility services,
        // even while it is still attached.
        overlay.setImportantForAccessibility(value > 0f ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Skips animating and runs done synchronously when the duration is not positive, animators are
     * off, or the value is already at target. Otherwise it animates from the current value, so an
     * interrupted motion continues from where it stopped.
     */
    private void animateTo(float target, long duration, PathInterpolator easing, Runnable done) {
        cancelMove();
        if (duration <= 0 || !ValueAnimator.areAnimatorsEnabled() || shown == target) {
            render(target);
            if (done != null) done.run();
            return;
        }
        moving = ValueAnimator.ofFloat(shown, target);
        moving.setDuration(duration);
        moving.setInterpolator(easing);
        moving.addUpdateListener(animation -> render((Float) animation.getAnimatedValue()));
        moving.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;
            @Override public void onAnimationCancel(Animator animation) { canceled = true; }
            // done runs only when the animation was not cancelled, so a close that is interrupted
            // by a new pull or reopen never detaches the drawer.
            @Override public void onAnimationEnd(Animator animation) {
                moving = null;
                if (!canceled && done != null) done.run();
            }
        });
        moving.start();
    }

    /**
     * Clears the field before cancelling; the cancel then marks that animator's listener as
     * cancelled, so its completion callback is skipped.
     */
    private void cancelMove() {
        ValueAnimator current = moving;
        if (current == null) return;
        moving = null;
        current.cancel();
    }

    /**
     * Runs at the end of a close animation, or immediately from navigate; the activity is notified
     * even when the overlay was already detached.
     */
    private void detach() {
        open = false;
        if (overlay != null && overlay.getParent() instanceof ViewGroup)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        app.drawerClosed(this);
    }

    /**
     * Each row starts invisible and 16dp to the left, then fades and slides in with a 38 ms
     * stagger: the third row (index 2) starts at 170 + 76 = 246 ms. Earlier row animations are
     * cancelled so that a repeated open restarts cleanly.
     */
    private void arrive() {
        if (rows == null || !ValueAnimator.areAnimatorsEnabled()) return;
        PathInterpolator arrival = new PathInterpolator(.16f, 1f, .3f, 1f);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            child.animate().cancel();
            child.setAlpha(0f);
            child.setTranslationX(-app.dp(16));
            child.animate().alpha(1f).translationX(0f).setStartDelay(170L + i * 38L)
                    .setDuration(550).setInterpolator(arrival).start();
        }
    }

    /**
     * Later calls only re-attach the cached overlay. The view tree is built once per drawer, so
     * rows change afterwards only through entries.
     */
    private void build() {
        if (overlay != null) {
            if (overlay.getParent() == null)
                app.overlayHost().addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        overlay = new FrameLayout(app);
        overlay.setClickable(true);
        overlay.setContentDescription(tr("全部导航", "全部導覽", "All navigation"));
        FrameLayout dim = new FrameLayout(app);
        // The glass backdrop is covered by a veil of the theme background at 50% opacity in light
        // themes and 56% otherwise.
        dim.addView(new NativeGlass.Backdrop(app, 0, 9,
                app.backdropSurfaces()), new FrameLayout.LayoutParams(-1, -1));
        View veil = new View(app);
        veil.setBackgroundColor(NativeTheme.alpha(app.theme().background,
                app.theme().light ? .50 : .56));
        dim.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        // A tap on the dimmed area outside the pane closes the drawer.
        dim.setOnClickListener(v -> close());
        dim.setContentDescription(tr("关闭导航", "關閉導覽", "Close navigation"));
        backdrop = dim;
        overlay.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        pane = new Pane();
        ScrollView scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.setBackground(new NativeGlass(app, 38, 4));
        scroll.setClipToOutline(true);
        scroll.setClickable(true);
        pane.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        pane.setElevation(app.dp(12));
        // The pane width is fixed from width() at build time; render measures the laid-out width
        // after that.
        FrameLayout.LayoutParams paneP = new FrameLayout.LayoutParams(width(), -1, Gravity.START | Gravity.TOP);
        paneP.setMargins(app.dp(10), app.dp(10), 0, app.dp(10));
        overlay.addView(pane, paneP);

        LinearLayout column = app.column();
        column.setPadding(app.dp(18), app.dp(26), app.dp(18), app.dp(24));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        // Keeps the content clear of system bars. The top padding is at least 26dp, or the top
        // inset minus 4dp; the bottom adds whatever the bottom inset exceeds 10dp. A 40dp top
        // inset gives 36dp, and a 48dp bottom inset gives 24 + 38 = 62dp.
        overlay.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();
            column.setPadding(app.dp(18), Math.max(app.dp(26), top - app.dp(4)),
                    app.dp(18), app.dp(24) + Math.max(0, bottom - app.dp(10)));
            return insets;
        });
        title(column);
        LinearLayout pair = new LinearLayout(app);
        append(column, pair, 22, 0);
        feature(pair, 3, tr("活动", "活動", "Activities"),
                tr("Activities", "Activities", "This season"),
                () -> app.select(3));
        feature(pair, 1, tr("理解空间", "理解空間", "Understand"),
                tr("Understand", "Understand", "Find a direction"), library::openUnderstanding);
        // Built only while not dismissed; dismissing later hides the card in place without a
        // rebuild.
        if (!promotionClosed(app)) introduction(column);
        // rows must be assigned before entries runs, because entries and item both write into it.
        append(column, rows = app.column(), 14, 0);
        entries();
        TextView privacy = app.label(tr("记录不对外公开，由你决定是否分享给达人。",
                "紀錄不對外公開，由你決定是否分享給達人。", "Your reflections are not public. You choose what to share with an expert."),
                11, muted, false);
        privacy.setLineSpacing(app.dp(4), 1f);
        privacy.setPadding(app.dp(12), 0, app.dp(12), 0);
        append(column, privacy, 20, 0);
        // Attached only after all content exists; requestApplyInsets then makes the insets
        // listener run with the current window.
        app.overlayHost().addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.requestApplyInsets();
        // May rebuild the rows later, when the shop response arrives.
        refreshShop();
    }

    /**
     * Rebuilds every row from the current presentation flags. The unread badge is reset because
     * only the conversations row creates a new one. Row order matters, since item gives a top
     * margin to every row after the first.
     */
    private void entries() {
        rows.removeAllViews();
        unreadNote = null;
        NativePresentation presentation = app.presentation();
        boolean services = presentation.toolsEnabled();
        item(16, tr("设置", "設定", "Settings"), app::openSettings, false);
        item(8, tr("对话空间", "對話空間", "Conversations"), () -> app.inbox(null), true);
        item(12, tr("真人咨询", "真人諮詢", "Consultations"), () -> app.select(2), false);
        // The tools flag gates the AI entries and the method library; the library flag gates the
        // knowledge entry; the shop needs a positive check and no maintenance.
        if (services) {
            item(13, tr("梧梧 AI", "梧梧 AI", "Wuwu AI"), () -> app.openAi(null), false);
            item(11, tr("AI 深度解读", "AI 深度解讀", "In-depth AI readings"),
                    library::readingCatalog, false);
        }
        item(15, tr("我的咨询", "我的諮詢", "My consultations"), app::openBookings, false);
        if (services) item(11, tr("方法书房", "方法書房", "Method library"), library::openMethods, false);
        if (presentation.libraryEnabled())
            item(14, tr("知识库", "知識庫", "Library"), library::openKnowledge, false);
        if (shopVisible && !presentation.maintenance()) item(14, tr("梧问商城", "梧問商城", "Wuven shop"), app::openShop, false);
        item(17, tr("使用说明", "使用說明", "User guide"), app::openHelp, false);
        item(13, tr("新手引导", "新手引導", "Quick tour"), () -> NativeGuideTour.start(app), false);
    }

    /**
     * Maintenance hides the shop at once without any request. Otherwise, within 60 s of the last
     * successful check, nothing is sent.
     */
    private void refreshShop() {
        long time = System.currentTimeMillis();
        if (app.presentation().maintenance()) {
            if (shopVisible) { shopVisible = false; entries(); }
            return;
        }
        if (time - shopCheckedAt < 60_000) return;
        app.get("/api/shop", b -> {
            // Only a 200 response updates the state or the timestamp, so a failed check is retried
            // on the next build.
            if (b.optInt("_httpStatus") == 200) {
                shopCheckedAt = System.currentTimeMillis();
                JSONArray products = b.optJSONArray("products");
                // The shop counts as visible only when it is flagged open and lists at least one
                // product; rows are rebuilt only when this result changes.
                boolean visible = b.optBoolean("open") && products != null && products.length() > 0;
                if (visible != shopVisible) {
                    shopVisible = visible;
                    if (rows != null) entries();
                }
            }
        }, e -> { /* Failures leave the current shop state unchanged. */ });
    }

    /**
     * The brand mark and eyebrow sit top-left, and a 44dp close button sits top-right, raised 6dp.
     * The seasonal mantel's negative bottom margin overlaps the following content by 12dp.
     */
    private void title(LinearLayout c) {
        FrameLayout row = new FrameLayout(app);
        LinearLayout brand = app.column();
        ImageView mark = new ImageView(app);
        mark.setImageDrawable(NativePlatformChrome.brand(app,
                R.drawable.native_drawer_mark_ink, R.drawable.native_drawer_mark_gold));
        mark.setScaleType(ImageView.ScaleType.FIT_START);
        mark.setContentDescription(tr("梧问", "梧問", "Wuven"));
        brand.addView(mark, new LinearLayout.LayoutParams(app.dp(112), app.dp(40)));
        TextView eyebrow = app.label("WUVEN / "
                + tr("探索导航", "探索導覽", "EXPLORE"), 9, muted, false);
        eyebrow.setLetterSpacing(.15f);
        append(brand, eyebrow, 6, 0);
        row.addView(brand, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP));
        FrameLayout close = NativePlatformChrome.icon(app, 10, 14,
                tr("关闭导航", "關閉導覽", "Close navigation"), this::close);
        close.setBackground(NativePlatformChrome.touch(app, 22, 1));
        FrameLayout.LayoutParams closeP = new FrameLayout.LayoutParams(app.dp(44),
                app.dp(44), Gravity.END | Gravity.TOP);
        closeP.topMargin = -app.dp(6);
        row.addView(close, closeP);
        c.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (NativeChristmas.dressed(app)) {
            LinearLayout.LayoutParams mantelP = new LinearLayout.LayoutParams(-1, app.dp(21));
            mantelP.topMargin = app.dp(10);
            mantelP.bottomMargin = -app.dp(12);
            c.addView(NativeChristmas.mantel(app), mantelP);
        }
    }

    /**
     * The cards share the row equally, and only the second gets a 10dp start gap. Icon 3 gets a
     * ribbon decoration and any other icon gets baubles, both under a snow cap.
     */
    private void feature(LinearLayout pair, int icon, String title, String subtitle, Runnable action) {
        LinearLayout card = app.column();
        card.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        card.setBackground(NativePlatformChrome.touch(app, 14, 3));
        card.setFocusable(true);
        card.setContentDescription(title);
        card.setOnClickListener(v -> navigate(action));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, app.dp(108), 1f);
        if (pair.getChildCount() != 0) p.setMarginStart(app.dp(10));
        pair.addView(card, p);
        if (NativeChristmas.dressed(app)) {
            Drawable decor = icon == 3
                    ? new NativeChristmas.GiftRibbon(app, 24f, 52f)
                    : new NativeChristmas.Baubles(app,
                    new float[][]{{22f, 12f}, {36f, 20f}});
            card.setForeground(new LayerDrawable(new Drawable[]{
                    decor, new NativeChristmas.SnowCap(app, 14f, icon == 3 ? 11 : 12)}));
        }
        FrameLayout mark = new FrameLayout(app);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{NativeTheme.alpha(gold, .42), NativeTheme.alpha(gold, .10)});
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(app.dp(1), NativeTheme.alpha(gold, .34));
        mark.setBackground(shape);
        mark.addView(new NativeIcon(app, icon, gold), new FrameLayout.LayoutParams(app.dp(16), app.dp(16), Gravity.CENTER));
        card.addView(mark, new LinearLayout.LayoutParams(app.dp(34), app.dp(34)));
        // The weighted spacer pushes the title and subtitle to the bottom of the 108dp card.
        card.addView(new View(app), new LinearLayout.LayoutParams(1, 0, 1f));
        TextView titleView = app.label(title, 17, ink, true);
        titleView.setSingleLine(true);
        card.addView(titleView);
        TextView subtitleView = app.label(subtitle, 11, NativeTheme.alpha(ink, .64), false);
        subtitleView.setLetterSpacing(.05f);
        subtitleView.setSingleLine(true);
        append(card, subtitleView, 2, 0);
    }

    /**
     * Dismissing writes the flag both to the activity and to preferences, so the card stays hidden
     * in later drawers, and hides this card without rebuilding anything.
     */
    private void introduction(LinearLayout container) {
        LinearLayout card = app.column();
        LinearLayout header = new LinearLayout(app);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(app.label(tr("初次来梧问？从一件小事开始", "初次來梧問？從一件小事開始",
                "New here? Start with one small question."), 12, muted, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(NativePlatformChrome.icon(app, 10, 12,
                tr("关闭介绍", "關閉介紹", "Dismiss introduction"), () -> {
            app.drawerIntroDismissed = true;
            app.getSharedPreferences(STORE, Activity.MODE_PRIVATE).edit()
                    .putBoolean(PROMOTION_CLOSED, true).apply();
            card.setVisibility(View.GONE);
        }), new LinearLayout.LayoutParams(app.dp(44), app.dp(36)));
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));
        TextView action = app.label(tr("去看看  →", "去看看  →", "Explore  →"), 12, gold, false);
        action.setMinHeight(app.dp(44));
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setFocusable(true);
        action.setOnClickListener(v -> navigate(library::openUnderstanding));
        card.addView(action, new LinearLayout.LayoutParams(-2, -2));
        append(container, card, 12, 0);
    }

    /**
     * The label text is excluded from accessibility because the row's content description already
     * speaks it. Only the conversations row passes hasUnread, which creates and fills the badge
     * immediately.
     */
    private void item(int icon, String label, Runnable action, boolean hasUnread) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(app.dp(14), 0, app.dp(10), 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(NativeTheme.alpha(ink, .06));
        shape.setStroke(app.dp(1), NativeChristmas.dressed(app)
                ? app.theme().hairline() : NativeTheme.alpha(ink, .09));
        shape.setCornerRadius(app.dp(12));
        row.setBackground(app.touchable(shape, 12));
        row.setOnClickListener(v -> navigate(action));
        row.setFocusable(true);
        row.setContentDescription(label);
        row.addView(new NativeIcon(app, icon, NativeTheme.mix(gold, ink, .72)),
                new LinearLayout.LayoutParams(app.dp(18), app.dp(18)));
        TextView text = app.label(label, 15, ink, false);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelP = new LinearLayout.LayoutParams(0, -2, 1f);
        labelP.setMarginStart(app.dp(12));
        row.addView(text, labelP);
        if (hasUnread) {
            unreadNote = app.label("", 12, gold, false);
            unreadNote.setSingleLine(true);
            LinearLayout.LayoutParams noteP = new LinearLayout.LayoutParams(-2, -2);
            noteP.setMarginEnd(app.dp(8));
            row.addView(unreadNote, noteP);
            unreadChanged();
        }
        FrameLayout arrow = new FrameLayout(app);
        GradientDrawable dot = new GradientDrawable();
        dot.setColor(NativeTheme.alpha(ink, .11));
        dot.setCornerRadius(app.dp(7));
        arrow.setBackground(dot);
        arrow.addView(new NativeIcon(app, 18, NativeTheme.alpha(ink, .78)),
                new FrameLayout.LayoutParams(app.dp(11), app.dp(11), Gravity.CENTER));
        row.addView(arrow, new LinearLayout.LayoutParams(app.dp(28), app.dp(28)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        // Every row after the first is spaced 8dp from the one above it.
        if (rows.getChildCount() > 0) p.topMargin = app.dp(8);
        row.setMinimumHeight(app.dp(52));
        rows.addView(row, p);
    }

    /**
     * Hides the drawer instantly without animation and detaches it before running the action, so
     * the destination is not left under the overlay.
     */
    private void navigate(Runnable action) {
        cancelMove();
        render(0f);
        detach();
        action.run();
    }
    private String tr(String zh, String hant, String en) { return app.t(zh, hant, en); }
    /**
     * Adds a full-width, wrap-content child with margins given in dp.
     */
    private void append(LinearLayout parent, View child, int top, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = app.dp(top); p.bottomMargin = app.dp(bottom); parent.addView(child, p);
    }

    /**
     * Captures a leftward horizontal drag beyond the touch slop to drag the drawer closed; taps
     * and vertical scrolls still reach the inner ScrollView.
     */
    private final class Pane extends FrameLayout {
        private final int slop = ViewConfiguration.get(app).getScaledTouchSlop();
        private float startX, startY; private boolean pushing; private VelocityTracker tracker;
        Pane() { super(app); }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX(); startY = event.getRawY(); pushing = false;
                    // A fresh velocity tracker is started on every down, and any leftover one is
                    // recycled.
                    if (tracker != null) tracker.recycle(); tracker = VelocityTracker.obtain(); tracker.addMovement(event);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (tracker != null) tracker.addMovement(event);
                    float dx = event.getRawX() - startX, dy = event.getRawY() - startY;
                    // Needs a leftward move larger than the slop that is more horizontal than
                    // vertical. startX is reset at capture so the pull is measured from that
                    // point, without a jump equal to the slop.
                    if (!pushing && dx < -slop && Math.abs(dx) > Math.abs(dy)) {
                        pushing = true; startX = event.getRawX();
                        // Stops ancestors from intercepting the rest of this gesture.
                        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return pushing;
                default: return pushing;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!pushing) return super.onTouchEvent(event);
            if (tracker != null) tracker.addMovement(event);
            // Leftward distance since capture, never negative, so dragging back right past the
            // start keeps the drawer fully open.
            float pull = Math.max(0f, startX - event.getRawX());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Progress is 1 - pull / width: a 200 px pull on an 800 px pane gives 0.75.
                    // Math.max guards against a zero width.
                    cancelMove(); render(Math.max(0f, 1f - pull / Math.max(1, getWidth()))); return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float velocity = 0f;
                    // Units of 1 give pixels per millisecond; the sign is flipped so that leftward
                    // motion is positive.
                    if (tracker != null) { tracker.computeCurrentVelocity(1); velocity = -tracker.getXVelocity(); tracker.recycle(); tracker = null; }
                    pushing = false;
                    // Closes past the smaller of 100dp and a quarter of the width. At density 2.75
                    // with an 880 px pane that is min(275, 220) = 220 px. A fling closes once the
                    // pull exceeds 24dp and the speed exceeds 0.45 dp per ms. A cancel always
                    // snaps back open.
                    float threshold = Math.min(app.dp(100), getWidth() * .25f);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && (pull > threshold
                            || pull > app.dp(24) && velocity > .45f * app.getResources().getDisplayMetrics().density))
                        close();
                    else animateTo(1f, 220, OPENING, null);
                    return true;
                default: return true;
            }
        }
    }
}
