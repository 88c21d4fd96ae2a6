/*
 * Builds the floating glass header bar and the bottom dock, adds both to the root frame, and then
 * only updates their selection, visibility and badges. The constructor creates every view once and
 * stores each dock cell's frame, content column, title and badge in parallel arrays indexed by
 * destination. show, keyboard and showExplore then change state on those stored views. Badge data
 * flows from refreshBadges through two chained requests into growthBadges, which sets the coupon
 * badge and a list of activity words that turnActivityBadge cycles on a main-thread handler. A
 * shared generation counter drops stale responses.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vip.wuven.android.R;

final class NativePlatformChrome {
    /**
     * Sizes in dp, converted with app.dp when laid out. BAR_HEIGHT and BAR_MARGIN give the header
     * bar's height and inset, and DOCK_HEIGHT gives the dock's height.
     */
    static final int HEADER_HEIGHT = 64;
    static final int DOCK_HEIGHT = 62;
    static final int BAR_HEIGHT = 56;
    static final int BAR_MARGIN = 4;

    private final NativeActivity app;
    /**
     * Parallel arrays indexed by dock destination. show loops over all five slots and setBadge
     * writes slots 1, 3 and 4, so names is expected to hold exactly five entries.
     */
    private final FrameLayout[] cells = new FrameLayout[5];
    private final LinearLayout[] buttons = new LinearLayout[5];
    private final TextView[] titles = new TextView[5];
    private final TextView[] badges = new TextView[5];
    private final String[] names;
    private final FrameLayout header;
    private final FrameLayout dock;
    private final NativeGlass.Backdrop headerBlur;
    private final NativeGlass.Backdrop dockBlur;
    /**
     * The conversations button's unread badge, which the layout listener in badge() leaves
     * unshifted.
     */
    private TextView unreadBadge;
    private FrameLayout messages;
    /**
     * Runs badge rotation on the UI thread. turn is a single stored Runnable so that
     * removeCallbacks(turn) can cancel a pending rotation.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable turn = this::turnActivityBadge;
    private List<String> activityWords = new ArrayList<>();
    private int activityIndex;
    /**
     * Incremented by each refresh. Callbacks capture the value and return early once it has moved
     * on.
     */
    private int badgeGeneration;
    /**
     * Time of the last refresh in milliseconds. It starts at 0, so the first unforced refresh
     * always runs.
     */
    private long badgesReadAt;

    NativePlatformChrome(
            NativeActivity activity,
            FrameLayout root,
            String[] names,
            View background,
            View backgroundFollow,
            View backgroundTop
    ) {
        app = activity;
        this.names = names;
        header = new FrameLayout(app);
        headerBlur = new NativeGlass.Backdrop(app, 30,
                new View[]{background, backgroundFollow, backgroundTop});
        header.addView(headerBlur, match());
        LinearLayout bar = new LinearLayout(app);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(app.dp(8), 0, app.dp(8), 0);
        bar.setBackground(new NativeGlass(app, 30, 0));
        header.addView(bar, match());
        // The header is BAR_HEIGHT tall, pinned to the top, and inset by BAR_MARGIN on the start,
        // top and end sides, with no bottom margin.
        FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                app.dp(BAR_HEIGHT),
                Gravity.TOP);
        barLayout.setMargins(app.dp(BAR_MARGIN), app.dp(BAR_MARGIN),
                app.dp(BAR_MARGIN), 0);
        root.addView(header, barLayout);

        FrameLayout menu = icon(app, 5, 22,
                app.t("全部导航", "全部導覽", "All navigation"), app::openMenu);
        // Replaces the ripple-only background from icon() with one that also has a resting glass
        // fill of kind 1.
        menu.setBackground(touch(app, 22, 1));
        bar.addView(menu, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));

        FrameLayout home = new FrameLayout(app);
        home.setFocusable(true);
        home.setContentDescription(app.t("梧问 首页", "梧問 首頁", "Wuven Home"));
        home.setOnClickListener(view -> app.select(0));
        ImageView wordmark = new ImageView(app);
        wordmark.setImageDrawable(brand(app,
                R.drawable.native_wordmark_ink, R.drawable.native_wordmark_gold));
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The home frame carries the spoken description, so the image is hidden from accessibility
        // to avoid a duplicate.
        wordmark.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
                app.dp(104), app.dp(40), Gravity.START | Gravity.CENTER_VERTICAL);
        brandParams.setMarginStart(app.dp(5));
        home.addView(wordmark, brandParams);
        // Zero width with weight 1 lets the home area take all the space left between the menu
        // button and the action group.
        LinearLayout.LayoutParams homeParams =
                new LinearLayout.LayoutParams(0, app.dp(44), 1);
        homeParams.setMarginStart(app.dp(8));
        homeParams.setMarginEnd(app.dp(8));
        bar.addView(home, homeParams);

        LinearLayout actions = new LinearLayout(app);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(app.dp(3), 0, app.dp(3), 0);
        actions.setBackground(new NativeGlass(app, 23, 1));
        bar.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                app.dp(46)));
        addAction(actions, 7,
                app.t("搜索平台内容", "搜尋平台內容", "Search the platform"),
                app::openSearch);
        messages = addAction(actions, 8,
                app.t("对话空间", "對話空間", "Conversations"),
                () -> app.inbox(null));
        // Clipping is turned off on the button and both of its parents, so the unread badge and
        // its elevation shadow are not cut at any of their edges.
        messages.setClipChildren(false);
        actions.setClipChildren(false);
        bar.setClipChildren(false);
        unreadBadge = badge();
        // Stays at zero because the layout listener skips unreadBadge, which keeps this badge
        // anchored at the top end of the button.
        unreadBadge.setTranslationX(0f);
        FrameLayout.LayoutParams unreadParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        app.dp(15),
                        Gravity.END | Gravity.TOP);
        unreadParams.topMargin = app.dp(4);
        unreadParams.setMarginEnd(app.dp(2));
        // A minimum width equal to the 15 dp height makes a single digit render as a circle rather
        // than a narrow pill.
        unreadBadge.setMinWidth(app.dp(15));
        messages.addView(unreadBadge, unreadParams);
        addAction(actions, 9,
                app.t("平台公告", "平台公告", "Platform announcements"),
                app::openNotices);

        dock = new FrameLayout(app);
        dockBlur = new NativeGlass.Backdrop(app, 32,
                new View[]{background, backgroundFollow, backgroundTop});
        dock.addView(dockBlur, match());
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(app.dp(7), app.dp(7), app.dp(7), app.dp(7));
        row.setBackground(new NativeGlass(app, 32, 0));
        row.setClipChildren(false);
        dock.addView(row, match());
        FrameLayout.LayoutParams dockLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                app.dp(DOCK_HEIGHT),
                Gravity.BOTTOM);
        // The dock floats 12 dp in from each side and 10 dp above the bottom edge.
        dockLayout.setMargins(app.dp(12), 0, app.dp(12), app.dp(10));
        root.addView(dock, dockLayout);
        // Snow is added to the dock only outside garland mode. In garland mode the strand is added
        // after the loop, so it draws above the cell row.
        boolean garlandMode = app.season().garland;
        if (!garlandMode) NativeChristmas.snowOn(dock, app, 32f, 7);
        for (int index = 0; index < names.length; index++) {
            FrameLayout cell = new FrameLayout(app);
            cell.setClipChildren(false);
            cell.setFocusable(true);
            final int destination = index;
            cell.setOnClickListener(view -> app.select(destination));
            cell.setContentDescription(names[index]);
            cell.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            LinearLayout content = app.column();
            content.setGravity(Gravity.CENTER);
            // Descendants are hidden, so the cell's own content description is what gets spoken,
            // and setBadge keeps it in step with the badge text.
            content.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            NativeIcon icon = new NativeIcon(app, index);
            content.addView(icon.place(), new LinearLayout.LayoutParams(
                    app.dp(18), app.dp(18)));
            TextView title = app.label(names[index], 10,
                    app.theme().barRest(), false);
            title.setGravity(Gravity.CENTER);
            title.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams textLayout =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            app.dp(15));
            textLayout.topMargin = app.dp(4);
            content.addView(title, textLayout);
            cell.addView(content, match());
            // Starts centered at the top of the cell, then the listener from badge() shifts it
            // sideways after layout.
            TextView badge = badge();
            FrameLayout.LayoutParams badgeLayout =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            app.dp(15),
                            Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            badgeLayout.topMargin = app.dp(1);
            cell.addView(badge, badgeLayout);
            row.addView(cell, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            cells[index] = cell;
            buttons[index] = content;
            titles[index] = title;
            badges[index] = badge;
        }
        if (garlandMode) {
            dock.addView(new NativeChristmas.Strand(
                            app, NativeChristmas.dressed(app)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            app.dp(15), Gravity.TOP));
        }
        // The Free label on slot 1 is set only here. growthBadges writes only slots 3 and 4.
        setBadge(1, app.t("免费", "免費", "Free"));
    }

    void keyboard(boolean open) {
        // GONE rather than INVISIBLE, so the dock takes no space while the keyboard is open.
        dock.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    /**
     * A selected value outside 0 to 4, such as -1, leaves every cell inactive.
     */
    void show(boolean visible, int selected) {
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
        for (int index = 0; index < buttons.length; index++) {
            boolean active = index == selected;
            cells[index].setSelected(active);
            buttons[index].setSelected(active);
            // The active cell gets a ripple with glass fill kind 2. Inactive cells get a ripple
            // only, with no resting fill.
            cells[index].setBackground(touch(app, 24, active ? 2 : -1));
            // When not dressed, the foreground is left as it was rather than cleared.
            if (NativeChristmas.dressed(app)) {
                cells[index].setForeground(active
                        ? new NativeChristmas.ActiveTab(app, 24f) : null);
            }
            titles[index].setTextColor(
                    active ? app.theme().accent : app.theme().barRest());
            // Child 0 is the icon view added first in the constructor. It is redrawn so it can
            // reflect the new selected state.
            buttons[index].getChildAt(0).invalidate();
        }
        invalidateBackdrop();
    }

    /**
     * Unforced calls are throttled to one per minute. For example, calls at 0 s and 61 s both run,
     * while a call at 30 s returns at once. The timestamp is stored before the request, so a
     * failed request still counts toward the throttle.
     */
    void refreshBadges(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - badgesReadAt < 60_000) return;
        badgesReadAt = now;
        // Responses from an older refresh are ignored once a newer one starts.
        final int generation = ++badgeGeneration;
        // Request errors are ignored, so the badges keep whatever they last showed.
        app.get("/api/me", identity -> {
            if (generation != badgeGeneration || app.isDestroyed()) return;
            org.json.JSONObject user = identity.optInt("_httpStatus") == 200
                    ? identity.optJSONObject("user") : null;
            String userId = user != null ? user.optString("userId", "") : "";
            if (identity.optInt("_httpStatus") == 200) {
                // Ids starting with "member:" fetch growth data through memberRequest with that id
                // and mark the result as member context. Any other id uses a plain get.
                if (userId.startsWith("member:")) {
                    app.memberRequest(userId, "GET", "/api/growth", null,
                            value -> growthBadges(generation, value, true),
                            ignored -> {});
                } else {
                    app.get("/api/growth", value -> growthBadges(generation, value, false),
                            ignored -> {});
                }
            }
        }, ignored -> {});
    }

    private void growthBadges(
            int generation,
            org.json.JSONObject value,
            boolean memberContext
    ) {
        // Also drops a response whose authenticated flag differs from the context that asked for
        // it. For example, a member request answered as unauthenticated leaves the badges
        // untouched.
        if (generation != badgeGeneration || app.isDestroyed()
                || value.optInt("_httpStatus") != 200
                || value.optBoolean("authenticated") != memberContext) return;
        List<String> dailyWords = new ArrayList<>();
        org.json.JSONObject wheel = value.optJSONObject("wheel");
        org.json.JSONObject checkin = value.optJSONObject("checkin");
        // alreadySpun and checkedInToday default to true, so a missing field hides the prompt
        // instead of showing it.
        if (wheel != null && wheel.optBoolean("enabled")
                && wheel.optBoolean("eligible")
                && !wheel.optBoolean("alreadySpun", true)) {
            dailyWords.add(app.t("领梧币", "領梧幣", "Coins"));
        }
        if (checkin != null && checkin.optBoolean("enabled")
                && memberContext && !checkin.optBoolean("checkedInToday", true)) {
            dailyWords.add(app.t("签到", "簽到", "Check in"));
        }
        org.json.JSONObject first = value.optJSONObject("firstConsult");
        org.json.JSONObject claim = first == null ? null : first.optJSONObject("claim");
        // The offer word appears only while no claim exists. Once a claim exists, slot 4 shows
        // Coupon if the claim is available in member context, and is cleared otherwise.
        if (first != null && first.optBoolean("enabled")
                && first.optBoolean("eligible") && claim == null) {
            dailyWords.add(app.t("领折扣", "領折扣", "Offer"));
        }
        setBadge(4, memberContext && claim != null
                && "available".equals(claim.optString("status"))
                ? app.t("有券", "有券", "Coupon") : "");
        // List equality compares contents in order. An unchanged list returns here, so a rotation
        // already running keeps its position and timing.
        if (dailyWords.equals(activityWords)) return;
        activityWords = dailyWords;
        activityIndex = 0;
        ticker.removeCallbacks(turn);
        setBadge(3, activityWords.isEmpty() ? "" : activityWords.get(0));
        // Rotation needs at least two words and animations enabled. It advances every 3.5 seconds.
        if (activityWords.size() > 1 && ValueAnimator.areAnimatorsEnabled()) {
            ticker.postDelayed(turn, 3_500);
        }
    }

    /**
     * Stops rescheduling itself when the activity is destroyed, fewer than two words remain, or
     * cell 3 is detached. After that, only a different word list from growthBadges restarts it.
     * With three words at index 2, the next index is (2 + 1) % 3 = 0.
     */
    private void turnActivityBadge() {
        if (app.isDestroyed() || activityWords.size() < 2
                || !cells[3].isAttachedToWindow()) return;
        activityIndex = (activityIndex + 1) % activityWords.size();
        setBadge(3, activityWords.get(activityIndex));
        ticker.postDelayed(turn, 3_500);
    }

    /**
     * Null or empty text hides the badge. The cell description is always rebuilt, either as the
     * bare name or as the name, a separator and the text.
     */
    private void setBadge(int index, String rawText) {
        TextView badge = badges[index];
        boolean show = rawText != null && !rawText.isEmpty();
        cells[index].setContentDescription(show
                ? names[index] + app.t("，", "，", ", ") + rawText : names[index]);
        if (!show) {
            badge.setVisibility(View.GONE);
            return;
        }
        // The badge only animates when it was hidden or its text differs, so setting the same text
        // again does not replay the 450 ms fade and 2 dp rise.
        boolean changed = badge.getVisibility() != View.VISIBLE
                || !rawText.contentEquals(badge.getText());
        badge.setText(rawText);
        badge.setVisibility(View.VISIBLE);
        if (changed && ValueAnimator.areAnimatorsEnabled()) {
            badge.setAlpha(0f);
            badge.setTranslationY(app.dp(2));
            badge.animate().alpha(1f).translationY(0f)
                    .setDuration(450).start();
        }
    }

    /**
     * Builds an accent-colored pill badge that starts GONE. An 8 dp corner radius on a 15 dp
     * height rounds the ends fully.
     */
    private TextView badge() {
        TextView badge = new TextView(app);
        badge.setTextSize(9);
        badge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        badge.setTextColor(app.theme().onAccent());
        badge.setLetterSpacing(0.03f);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setPadding(app.dp(5), 0, app.dp(5), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(app.theme().accent);
        pill.setCornerRadius(app.dp(8));
        badge.setBackground(pill);
        badge.setElevation(app.dp(1));
        badge.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(View.GONE);
        // After each layout, a dock badge moves toward the end by half its width plus 5 dp. For a
        // 30 px badge at 2x density, the offset is 15 + 10 = 25 px, so its start edge lands 10 px
        // past the cell center. The direction is mirrored in RTL layouts.
        badge.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // The comparison reads the field at layout time, after the constructor has assigned
            // unreadBadge, so the unread badge is excluded even though its listener was created
            // before the field was set.
            if (view == unreadBadge) return;
            float offset = (right - left) / 2f + app.dp(5);
            view.setTranslationX(view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? -offset : offset);
        });
        return badge;
    }

    /**
     * Schedules both blur layers to redraw on the next animation frame. show calls this after each
     * selection change.
     */
    void invalidateBackdrop() {
        headerBlur.postInvalidateOnAnimation();
        dockBlur.postInvalidateOnAnimation();
    }

    private FrameLayout addAction(
            LinearLayout row,
            int icon,
            String label,
            Runnable action
    ) {
        // Action buttons are 44 dp squares with a 21 dp icon.
        FrameLayout button = icon(app, icon, 21, label, action);
        row.addView(button, new LinearLayout.LayoutParams(
                app.dp(44), app.dp(44)));
        return button;
    }

    /**
     * A count of zero or less hides the badge and restores the plain label. Counts above 99
     * display as "99+": 7 shows "7" and 150 shows "99+". The spoken description appends
     * NativePlatformDrawer.note for the full count.
     */
    void unread(int count) {
        String label = app.t("对话空间", "對話空間", "Conversations");
        if (count <= 0) {
            unreadBadge.setVisibility(View.GONE);
            messages.setContentDescription(label);
            return;
        }
        unreadBadge.setText(count > 99 ? "99+" : Integer.toString(count));
        unreadBadge.setVisibility(View.VISIBLE);
        messages.setContentDescription(label
                + app.t("，", "，", ", ")
                + NativePlatformDrawer.note(app, count));
    }

    void showExplore(boolean visible) {
        // GONE lets the remaining weight-1 cells share the freed width.
        cells[1].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Icon button with a ripple-only background and the icon centered at sizeDp square.
     */
    static FrameLayout icon(
            NativeActivity app,
            int icon,
            int sizeDp,
            String text,
            Runnable action
    ) {
        FrameLayout button = new FrameLayout(app);
        button.setFocusable(true);
        button.setContentDescription(text);
        button.setOnClickListener(view -> action.run());
        button.setBackground(touch(app, 22, -1));
        button.addView(new NativeIcon(app, icon),
                new FrameLayout.LayoutParams(app.dp(sizeDp),
                        app.dp(sizeDp), Gravity.CENTER));
        return button;
    }

    /**
     * The opaque rounded mask keeps the ripple within radiusDp corners. A negative fillKind gives
     * no content layer, so only the ripple shows. Otherwise a NativeGlass of that kind is the
     * resting fill.
     */
    static RippleDrawable touch(
            NativeActivity app,
            int radiusDp,
            int fillKind
    ) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(app.dp(radiusDp));
        return new RippleDrawable(
                ColorStateList.valueOf(app.theme().ripple()),
                fillKind < 0 ? null : new NativeGlass(app, radiusDp, fillKind),
                mask);
    }

    /**
     * mutate is called before tinting, so the ink and gold tints do not leak into other users of
     * the same drawable resources. The gold layer is drawn above the ink layer.
     */
    static Drawable brand(NativeActivity app, int ink, int gold) {
        Drawable lower = app.getDrawable(ink).mutate();
        Drawable upper = app.getDrawable(gold).mutate();
        lower.setTint(app.theme().ink);
        upper.setTint(app.theme().gold);
        return new LayerDrawable(new Drawable[]{lower, upper});
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
