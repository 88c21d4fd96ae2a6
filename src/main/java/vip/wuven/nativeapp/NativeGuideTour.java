/*
 * Runs a one-time walkthrough over the activity. start waits 750 ms on the main looper, then
 * builds a full-screen transparent dialog whose Veil dims everything except a rounded hole around
 * the view a step targets, with a card on top that shows the step. The constructor keeps only the
 * steps that have no target or whose target find can locate in the visible decor tree. go picks a
 * step, recomputes the spotlight, rebuilds the card through render and posts place, which sizes
 * the card and puts it below or above the spotlight inside the window insets. The static running
 * flag and the NativeSheet.hold pair bracket the whole tour, and close records it as seen,
 * dismisses the dialog and releases, and does this only once.
 */
package vip.wuven.nativeapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * First-use tour: a dimmed overlay that spotlights shell UI and a card that
 * walks through the steps.
 */
final class NativeGuideTour {
    /**
     * Preference key whose value "seen" marks the tour as finished; close writes it and seen reads
     * it.
     */
    static final String SEEN_KEY = "wuven:guide:site:v2";
    /**
     * Name of the private SharedPreferences file that holds SEEN_KEY.
     */
    private static final String STORE = "wuven.native.guide";
    /**
     * True from start until release. It blocks a second tour and makes release undo
     * NativeSheet.hold only once; being static, it covers every tour instance in the process.
     */
    private static boolean running;

    /**
     * Predicate tested on each view by the depth-first search in first.
     */
    private interface Match {
        boolean test(View view);
    }

    /**
     * One tour page. target is a find key, or null for a step with no spotlight; details become
     * numbered rows; note is an optional boxed remark below them.
     */
    private static final class Step {
        final String target;
        final String title;
        final String body;
        final String[] details;
        final String note;

        Step(String target, String title, String body, String[] details,
                String note) {
            this.target = target;
            this.title = title;
            this.body = body;
            this.details = details;
            this.note = note;
        }
    }

    private final NativeActivity app;
    private final NativeSettingsKit ui;
    private final NativeTheme theme;
    private final String label;
    private final String skip;
    private final String back;
    private final String next;
    private final String done;
    private final String manual;
    /**
     * Steps that survived target filtering in the constructor; index and the step counter refer to
     * this list, not to the full copy().
     */
    private final List<Step> steps = new ArrayList<>();
    private final Dialog dialog;
    private final FrameLayout root;
    private final Veil veil;
    private final ScrollView card;
    private final LinearLayout content;
    /**
     * Position of the shown step in steps; only go assigns it, and only with an in-range value.
     */
    private int index;
    /**
     * Safe-area insets in pixels from the latest inset pass; place uses them to keep the card
     * clear of system bars and cutouts.
     */
    private int insetTop;
    private int insetBottom;
    /**
     * Set once by close, so a later dismiss callback or a repeated tap neither writes the
     * preference again nor releases twice, and a late place call does nothing.
     */
    private boolean closed;

    private NativeGuideTour(NativeActivity app) {
        this.app = app;
        ui = new NativeSettingsKit(app);
        theme = app.theme();
        label = named(app.t("新手引导", "新手引導", "Quick tour"));
        skip = app.t("暂时跳过", "暫時跳過", "Skip for now");
        back = app.t("上一步", "上一步", "Back");
        next = app.t("下一步", "下一步", "Next");
        done = app.t("开始探索", "開始探索", "Start exploring");
        manual = app.t("完整使用说明", "完整使用說明", "Full guide");
        // Targeted steps whose view is missing in the current layout are dropped here rather than
        // shown with an empty spotlight, so the counter and dots count only the steps actually
        // kept.
        for (Step step : copy()) {
            if (step.target == null || find(step.target) != null) steps.add(step);
        }
        dialog = new Dialog(app);
        // The title feature has to be requested before setContentView is called on the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        root = new FrameLayout(app);
        veil = new Veil(app);
        // The veil covers the whole root, so a tap anywhere outside the card, including inside the
        // drawn hole, ends the tour without opening help.
        veil.setOnClickListener(value -> close(false));
        veil.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        card = new ScrollView(app);
        card.setVerticalScrollBarEnabled(false);
        // Clickable so taps on the card are consumed here and do not fall through to the veil,
        // which would close the tour.
        card.setClickable(true);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(NativeTheme.alpha(theme.panel, 0.96));
        surface.setCornerRadius(app.dp(20));
        // At least one pixel, so the border still draws when dp rounding would give zero.
        surface.setStroke(Math.max(1, app.dp(1)), edge());
        card.setBackground(surface);
        card.setClipToOutline(true);
        card.setElevation(app.dp(24));
        content = app.column();
        content.setPadding(app.dp(20), app.dp(18), app.dp(20), app.dp(16));
        card.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Added after the veil so it draws above it and gets touches first; place later replaces
        // these params with a fixed size and top margin.
        root.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Each inset dispatch stores the top and bottom safe areas and posts place, so the card
        // moves when bars or cutouts change; the insets are returned as received.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 and later combine system bars with the display cutout; older releases fall
            // back to the deprecated system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                insetTop = safe.top;
                insetBottom = safe.bottom;
            } else {
                insetTop = legacyTop(insets);
                insetBottom = legacyBottom(insets);
            }
            view.post(this::place);
            return insets;
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Transparent window with no dim behind, because the Veil paints its own dim with a hole
        // in it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A back press cancels and routes to close. Any other dismissal also goes through close,
        // so the seen flag and release still happen; the closed check skips the call when close
        // itself caused the dismiss.
        dialog.setOnCancelListener(value -> close(false));
        dialog.setOnDismissListener(value -> { if (!closed) close(false); });
    }

    static void start(NativeActivity app) {
        // running is set synchronously before the delay, so a second start during the 750 ms wait
        // returns at once.
        if (running || app.isFinishing() || app.isDestroyed()) return;
        running = true;
        NativeSheet.hold(true);
        // Selects index 0 on the activity before the delayed lookup, so find searches that state.
        app.select(0);
        // The delay lets layout settle before find checks visibility and size. Every branch either
        // calls release itself or hands the hold to a tour whose close releases it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (app.isFinishing() || app.isDestroyed()) {
                release();
            } else {
                NativeGuideTour tour = new NativeGuideTour(app);
                // When no step survives, nothing is shown and the hold is dropped at once; the
                // seen flag is not written in this case.
                if (tour.steps.isEmpty()) release();
                else tour.show();
            }
        }, 750L);
    }

    private static void release() {
        // The guard lets close, the empty-steps branch and the finishing-activity branch all call
        // release without undoing the hold twice.
        if (!running) return;
        running = false;
        NativeSheet.hold(false);
    }

    static boolean seen(Context context) {
        SharedPreferences values = context.getSharedPreferences(STORE, Activity.MODE_PRIVATE);
        // A missing key returns the default, which never equals "seen", so a fresh install reports
        // false.
        return "seen".equals(values.getString(SEEN_KEY, ""));
    }

    /**
     * Pre-API-30 inset reads for the listener; the annotation silences the deprecation warning for
     * these two calls only.
     */
    @SuppressWarnings("deprecation")
    private static int legacyTop(WindowInsets insets) {
        return insets.getSystemWindowInsetTop();
    }

    @SuppressWarnings("deprecation")
    private static int legacyBottom(WindowInsets insets) {
        return insets.getSystemWindowInsetBottom();
    }

    private void show() {
        dialog.show();
        // Set after show so the dialog window really fills the screen (-1 is MATCH_PARENT); this
        // makes rectOf coordinates line up with the full-size veil.
        dialog.getWindow().setLayout(-1, -1);
        go(0);
    }

    /**
     * openHelp is true only from the full-guide button. Help opens after dismissal and release,
     * and only while the activity is still alive.
     */
    private void close(boolean openHelp) {
        if (closed) return;
        closed = true;
        SharedPreferences values = app.getSharedPreferences(STORE, Activity.MODE_PRIVATE);
        // Every way of ending the tour (skip, back press, veil tap, or the last step's button)
        // marks it as seen.
        values.edit().putString(SEEN_KEY, "seen").apply();
        if (dialog.isShowing()) dialog.dismiss();
        release();
        if (openHelp && !app.isFinishing() && !app.isDestroyed()) app.openHelp();
    }

    private void go(int value) {
        // Out-of-range requests are ignored, so index never leaves the bounds of steps.
        if (value < 0 || value >= steps.size()) return;
        index = value;
        Step step = steps.get(index);
        // The target is looked up again on every step, because views may have moved or vanished
        // since construction; a vanished target just shows the step without a spotlight.
        View target = step.target == null ? null : find(step.target);
        // rectOf returns coordinates relative to root, which are the veil's own coordinates
        // because the veil fills root.
        veil.spot = target == null ? null : rectOf(target);
        veil.invalidate();
        render(step);
        // Posted so place runs after the views that render just added are attached; place measures
        // the card itself.
        root.post(this::place);
        // The fade-in is skipped when the system animator duration scale is zero.
        if (!reduceMotion()) {
            card.setAlpha(0f);
            card.animate().alpha(1f).setDuration(220L).start();
        }
        // Screen readers get the position and the title as the pane title; for example, the third
        // of nine kept steps yields label · 3 / 9：title.
        card.setAccessibilityPaneTitle(label + " · " + (index + 1) + " / "
                + steps.size() + "：" + step.title);
    }

    private void render(Step step) {
        content.removeAllViews();
        // Rebuilds from scratch and scrolls back to the top, so a long previous step does not
        // leave the new one scrolled down.
        card.scrollTo(0, 0);
        boolean last = index == steps.size() - 1;
        LinearLayout head = new LinearLayout(app);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Counter uses 1-based numbering over the filtered list.
        TextView mark = ui.text(label + " · " + (index + 1) + " / " + steps.size(), 12, theme.muted);
        mark.setLetterSpacing(.08f);
        head.addView(mark, new LinearLayout.LayoutParams(0, -2, 1));
        // Close glyph with a 44dp touch target, labelled with the skip text for screen readers;
        // its negative end margin pulls it toward the card edge.
        TextView close = ui.text("×", 22, theme.muted);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(skip);
        close.setBackground(ui.ripple(null, 22));
        ui.clickable(close, () -> close(false));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(app.dp(44), app.dp(44));
        closeLp.setMarginEnd(-app.dp(10));
        head.addView(close, closeLp);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(-1, -2);
        // A negative top margin lifts the header into the card's top padding.
        headLp.topMargin = -app.dp(8);
        headLp.bottomMargin = app.dp(4);
        content.addView(head, headLp);
        TextView title = ui.strong(step.title, 19, theme.ink);
        title.setLineSpacing(app.dp(4), 1f);
        title.setAccessibilityHeading(true);
        ui.add(content, title, 0, 8);
        TextView body = ui.text(step.body, 14, theme.muted);
        body.setLineSpacing(app.dp(6), 1f);
        ui.add(content, body, 0, 0);
        // Each detail row becomes one accessibility node whose description joins number and text,
        // so a reader hears "2. text" once rather than two separate items.
        if (step.details.length > 0) {
            LinearLayout list = app.column();
            for (int i = 0; i < step.details.length; i++) {
                LinearLayout row = new LinearLayout(app);
                TextView number = ui.strong((i + 1) + ".", 14, theme.accent);
                row.addView(number, new LinearLayout.LayoutParams(app.dp(23), -2));
                TextView detail = ui.text(step.details[i], 14, theme.ink);
                detail.setLineSpacing(app.dp(5), 1f);
                row.addView(detail, new LinearLayout.LayoutParams(0, -2, 1));
                row.setContentDescription((i + 1) + ". " + step.details[i]);
                row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                detail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.topMargin = i == 0 ? 0 : app.dp(10);
                list.addView(row, rowLp);
            }
            ui.add(content, list, 14, 14);
        }
        if (step.note != null) {
            TextView note = ui.text(step.note, 12, theme.ink);
            note.setLineSpacing(app.dp(4), 1f);
            note.setPadding(app.dp(12), app.dp(10), app.dp(12), app.dp(10));
            note.setBackground(ui.shape(NativeTheme.alpha(theme.accent, .07), edge(), 12));
            // The note gets 14 of top spacing only when no detail list comes before it.
            ui.add(content, note, step.details.length == 0 ? 14 : 0, 0);
        }
        // Progress dots: the current step's dot is 18dp wide and the others 6dp. The row is hidden
        // from accessibility because the header text already states the position.
        LinearLayout dots = new LinearLayout(app);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (int i = 0; i < steps.size(); i++) {
            View dot = new View(app);
            dot.setBackground(ui.shape(i == index ? theme.accent
                    : NativeTheme.alpha(theme.ink, .22), 0, 3));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
                    app.dp(i == index ? 18 : 6), app.dp(6));
            if (i > 0) dotLp.setMarginStart(app.dp(6));
            dots.addView(dot, dotLp);
        }
        ui.add(content, dots, 14, 12);
        LinearLayout actions = new LinearLayout(app);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // The full-guide button appears on every step and closes with openHelp set to true.
        actions.addView(quiet(manual, () -> close(true)),
                new LinearLayout.LayoutParams(-2, app.dp(40)));
        // A zero-width weighted spacer pushes Back and the primary button to the end of the row.
        actions.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        // Back appears from the second step on and goes to index - 1.
        if (index > 0) actions.addView(quiet(back, () -> go(index - 1)),
                new LinearLayout.LayoutParams(-2, app.dp(40)));
        // The primary button reads done and ends the tour on the last step, and otherwise
        // advances. Its text colour comes from accentInk, drawn on an accent fill.
        TextView seat = ui.strong(last ? done : next, 14, accentInk());
        seat.setGravity(Gravity.CENTER);
        seat.setPadding(app.dp(14), 0, app.dp(14), 0);
        seat.setBackground(ui.ripple(ui.shape(theme.accent, 0, 12), 12));
        ui.clickable(seat, () -> {
            if (last) close(false);
            else go(index + 1);
        });
        LinearLayout.LayoutParams seatLp = new LinearLayout.LayoutParams(-2, app.dp(40));
        seatLp.setMarginStart(app.dp(8));
        actions.addView(seat, seatLp);
        content.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Borderless secondary button shared by the full-guide and Back actions: single line, 14dp
     * horizontal padding, ripple only.
     */
    private TextView quiet(String value, Runnable action) {
        TextView button = ui.text(value, 14, theme.muted);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setPadding(app.dp(14), 0, app.dp(14), 0);
        button.setBackground(ui.ripple(null, 12));
        ui.clickable(button, action);
        return button;
    }

    /**
     * Sizes and positions the card. It returns early before the first layout pass (zero size) and
     * after close, because it can still arrive through posts.
     */
    private void place() {
        int width = root.getWidth();
        int height = root.getHeight();
        if (width == 0 || height == 0 || closed) return;
        int margin = app.dp(16);
        int bottomLimit = height - insetBottom - margin;
        int topLimit = insetTop + margin;
        // Width is the screen minus 16dp on each side, capped at 520dp.
        int cardWidth = Math.min(width - margin * 2, app.dp(520));
        card.measure(View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured content height, clamped to the space between the inset limits but never below
        // 120dp; if the content is taller, the card scrolls.
        int cardHeight = Math.min(card.getMeasuredHeight(), bottomLimit - topLimit);
        cardHeight = Math.max(app.dp(120), cardHeight);
        // With no spotlight, the candidate top puts the card's bottom at bottomLimit.
        int secondary = bottomLimit - cardHeight;
        if (veil.spot != null) {
            // Below the spotlight when the card fits there, otherwise above it.
            int gap = app.dp(8);
            float edgeBottom = veil.spot.bottom - gap;
            float belowTop = edgeBottom + margin;
            float aboveTop = veil.spot.top + gap - cardHeight - margin;
            // Example at density 1, height 800, no bottom inset, card 300 tall: with a spot from
            // 100 to 200, edgeBottom is 192 and 192+300+28 < 800, so the top is 208. With a spot
            // from 500 to 600, 592+300+28 is not below 800, so the top is 500+8-300-16 = 192.
            secondary = Math.round(edgeBottom + cardHeight + app.dp(28) < height - insetBottom
                    ? belowTop : aboveTop);
        }
        // Clamps the top between topLimit and the last position where the card still ends at
        // bottomLimit; when the card cannot fit, the outer max makes topLimit win.
        int y = Math.min(Math.max(topLimit, secondary), Math.max(topLimit, bottomLimit - cardHeight));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardWidth, cardHeight,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = y;
        card.setLayoutParams(lp);
    }

    /**
     * Maps a step's target key to a view in the decor tree. Unknown keys and failed matches return
     * null, which drops the step at construction or removes the spotlight in go.
     */
    private View find(String ref) {
        View rootView = app.getWindow().getDecorView();
        switch (ref) {
            case "nav":
                // nav spotlights the bar around the account item: the item's parent row, or that
                // row's parent when it is a view.
                View me = account(rootView);
                if (me == null || !(me.getParent() instanceof View)) return null;
                View row = (View) me.getParent();
                return row.getParent() instanceof View ? (View) row.getParent() : row;
            case "messages":
                // Both header targets match on the exact localized content description, limited to
                // the top of the screen by header.
                return header(rootView, app.t("对话空间", "對話空間", "Conversations"));
            case "search":
                return header(rootView, app.t("搜索平台内容", "搜尋平台內容", "Search the platform"));
            case "account":
                return account(rootView);
        }
        return null;
    }

    /**
     * Takes the first visible view whose description is the localized label alone, or the label
     * followed by a full-width or ASCII comma, and whose LinearLayout parent has exactly five
     * children; the child count limits matches to that bar.
     */
    private View account(View root) {
        String label = app.t("我的", "我的", "Me");
        return first(root, view -> {
            CharSequence described = view.getContentDescription();
            if (described == null || !(view.getParent() instanceof LinearLayout)) return false;
            LinearLayout row = (LinearLayout) view.getParent();
            if (row.getChildCount() != 5) return false;
            String value = described.toString();
            return value.equals(label) || value.startsWith(label + "，")
                    || value.startsWith(label + ", ");
        });
    }

    /**
     * Requires an exact description match and a top edge within 140dp of the screen's top, so
     * identically described views lower down are skipped. The point array is reused across tests.
     */
    private View header(View root, String description) {
        int[] point = new int[2];
        return first(root, view -> {
            CharSequence described = view.getContentDescription();
            if (described == null || !description.contentEquals(described)) return false;
            view.getLocationOnScreen(point);
            return point[1] < app.dp(140);
        });
    }

    /**
     * Depth-first pre-order search in child order. A hidden view or one under 4dp in either
     * dimension is rejected together with its whole subtree, so collapsed containers are never
     * entered.
     */
    private View first(View view, Match match) {
        if (!view.isShown() || view.getWidth() < app.dp(4) || view.getHeight() < app.dp(4)) return null;
        if (match.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = first(group.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Converts the view's screen position to root coordinates by subtracting root's screen origin,
     * then pads 8dp on every side; a 100x40 view at 50,300 with root at 0,0 and density 1 gives
     * 42,292 to 158,348.
     */
    private RectF rectOf(View view) {
        int[] point = new int[2];
        int[] origin = new int[2];
        view.getLocationOnScreen(point);
        root.getLocationOnScreen(origin);
        float pad = app.dp(8);
        float x = point[0] - origin[0];
        float y = point[1] - origin[1];
        return new RectF(x - pad, y - pad, x + view.getWidth() + pad, y + view.getHeight() + pad);
    }

    /**
     * Text colour for the primary button, chosen by theme name; unlisted themes use
     * theme.onPrimary, and one theme also depends on theme.christmas.
     */
    private int accentInk() {
        switch (theme.name) {
            case "landy": return 0xFF174E9D;
            case "heidi": return 0xFF10523E;
            case "xiaodaren": return theme.christmas ? 0xFF10241B : 0xFF2A1B3C;
            case "pri": return 0xFF171920;
            default: return theme.onPrimary;
        }
    }

    /**
     * Border colour for the card and the note box, with alpha 0.12 on light themes and 0.21 on
     * others.
     */
    private int edge() {
        return NativeTheme.alpha(theme.light ? 0x2b2723 : theme.ink,
                theme.light ? .12 : .21);
    }

    /**
     * Reads the global animator duration scale, which defaults to 1 when unset; only exactly zero
     * counts as reduced motion.
     */
    private boolean reduceMotion() {
        return Settings.Global.getFloat(app.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /**
     * Replaces the default companion name in the text with the pet name NativeTheme reports for
     * the current companion; which default is replaced depends on whether the locale is "en".
     */
    private String named(String value) {
        if (value == null) return null;
        String companion = NativeTheme.petName(app, theme.companionId());
        String base = "en".equals(app.locale()) ? "Wuwu" : "梧梧";
        return value.replace(base, companion);
    }

    /**
     * Builds a Step from three-variant arrays, passing every string through the locale pick and
     * then the companion rename; a null note stays null.
     */
    private Step step(String target, String[] title, String[] body, String[][] rows,
            String[] note) {
        String[] items = new String[rows.length];
        for (int i = 0; i < rows.length; i++) items[i] = named(pick(rows[i]));
        return new Step(target, named(pick(title)), named(pick(body)), items,
                note == null ? null : named(pick(note)));
    }

    /**
     * Expects exactly three entries, in the order s builds them.
     */
    private String pick(String[] value) {
        return app.t(value[0], value[1], value[2]);
    }

    private static String[] s(String hans, String hant, String en) {
        return new String[] { hans, hant, en };
    }

    /**
     * Built fresh for each tour, so the strings follow the current locale and companion. The list
     * order is the tour order, and the only target keys used are nav, account, search and
     * messages.
     */
    private List<Step> copy() {
        List<Step> value = new ArrayList<>();
        value.add(step(null,
                s("先找到适合你的开始", "先找到適合你的開始", "Choose one place to start"),
                s("首次进入默认小达人；先选伙伴、免费工具或已开放的项目。",
                        "首次進入預設小達人；先選夥伴、免費工具或已開放的方案。",
                        "First visits start in Little Companions. Choose a pet, a free tool or an available service."),
                new String[][] {
                        s("想自己试试：从免费探索选一个工具。", "想自己試試：從免費探索選一個工具。",
                                "Try something yourself: choose a free exploration."),
                        s("想把心事说清楚：进入心境探寻，和梧梧聊聊。", "想把心事說清楚：進入心境探尋，和梧梧聊聊。",
                                "Put a worry into words: talk with Wuwu."),
                        s("想找人谈：先看达人介绍和已开放的项目。", "想找人談：先看達人介紹和已開放的方案。",
                                "Talk with a person: read expert profiles and available services.")
                },
                s("可以随时跳过，之后从菜单或使用说明重新播放。",
                        "可以隨時跳過，之後從選單或使用說明重新播放。",
                        "Skip at any time and replay from the menu or the guide.")));
        // Spotlights the bar around the account item; dropped when that item cannot be found.
        value.add(step("nav",
                s("用导航切换，不必从头找", "用導覽切換，不必從頭找", "Move between sections"),
                s("电脑看顶部或左侧导航，手机看底栏和左上角菜单。",
                        "電腦看頂部或左側導覽，手機看底欄和左上角選單。",
                        "Use the top or left navigation on desktop, or the bottom bar and menu on a phone."),
                new String[][] {
                        s("首页收拢了今日内容、工具与老师入口。", "首頁收攏了今日內容、工具與老師入口。",
                                "Home brings together daily content, tools and experts."),
                        s("探索按东方、西方、自我分类；达人页查看真实介绍。",
                                "探索按東方、西方、自我分類；達人頁查看真實介紹。",
                                "Explore Eastern, Western and self-reflection tools, or read expert profiles."),
                        s("方法书房和知识库都可以从菜单进入。", "方法書房和知識庫都可以從選單進入。",
                                "Find the Method Library and the reference library in the menu.")
                }, null));
        value.add(step(null,
                s("免费探索：选一个，再做完它", "免費探索：選一個，再做完它", "Try one free exploration"),
                s("在首页探索分类中选工具，或从「探索」进入。",
                        "在首頁探索分類中選工具，或從「探索」進入。",
                        "Choose a tool in the home categories or Explore."),
                new String[][] {
                        s("先读用途和需要填写的资料，再开始。", "先讀用途和需要填寫的資料，再開始。",
                                "Read what it does and which details it needs."),
                        s("按页面提示抽牌、回答问题或写下心事。", "按頁面提示抽牌、回答問題或寫下心事。",
                                "Follow the prompts to draw cards, answer questions or write."),
                        s("完成后阅读结果；有收获再决定是否保存。", "完成後閱讀結果；有收穫再決定是否儲存。",
                                "Read the result, then decide whether to save it.")
                },
                s("未登录也可体验免费工具；文化与自我反思参考不代表确定预测。",
                        "未登入也可體驗免費工具；文化與自我反思參考不代表確定預測。",
                        "Free tools can be tried as a guest. They offer cultural and reflective perspectives, not certain predictions.")));
        // Spotlights the account item itself, using the same five-child match as nav.
        value.add(step("account",
                s("账户负责找回，保存仍由你决定", "帳戶負責找回，儲存仍由你決定",
                        "Sign in, then choose Save"),
                s("电脑在右上角，手机在底部的「我的」，都是注册、登录和个人空间入口。",
                        "電腦在右上角，手機在底部的「我的」，都是註冊、登入和個人空間入口。",
                        "Sign in / Join at the top right, or My space at the bottom on a phone, opens registration, sign-in and your personal space."),
                new String[][] {
                        s("注册时填写称呼、能收信的邮箱及两次密码，再获取邮箱验证码。", "註冊時填寫稱呼、能收信的電子信箱及兩次密碼，再獲取電子信箱驗證碼。",
                                "Enter your name, an email you can receive, and your password twice, then get an email code."),
                        s("输入邮件中的 6 位验证码，填满后会自动验证；通过后完成注册。", "輸入郵件中的 6 位驗證碼，填滿後會自動驗證；通過後完成註冊。",
                                "Enter all 6 digits from the email. Verification starts automatically and completes registration when successful."),
                        s("如出现新设备验证，同样核对邮箱并输入验证码。", "如出現新裝置驗證，同樣核對電子信箱並輸入驗證碼。",
                                "If new-device verification appears, check your email and enter its code too."),
                        s("想长期保留结果，先登录，再在结果页点「保存」。", "想長期保留結果，先登入，再在結果頁點「儲存」。",
                                "To keep a result, sign in and choose Save on that result page.")
                },
                s("登录不会自动保存每一次探索；看到保存成功提示后再离开。",
                        "登入不會自動儲存每一次探索；看到儲存成功提示後再離開。",
                        "Signing in does not automatically save every exploration. Wait for the success message before leaving.")));
        value.add(step(null,
                s("保存后，到哪里回看？", "儲存後，到哪裡回看？", "Find what you saved"),
                s("打开「我的」或个人空间，进入记录或「我的脉络」。",
                        "打開「我的」或個人空間，進入記錄或「我的脈絡」。",
                        "Open My space, then Records or My reflections."),
                new String[][] {
                        s("按记录类型找到刚保存的工具、问卷或梧梧解读。", "按記錄類型找到剛儲存的工具、問卷或梧梧解讀。",
                                "Find the relevant tool, questionnaire or Wuwu reading."),
                        s("打开记录确认标题、时间和正文都在。", "打開記錄確認標題、時間和正文都在。",
                                "Open it and check its title, time and content."),
                        s("没找到时先核对账户，再检查结果页是否真正保存成功。", "沒找到時先核對帳戶，再檢查結果頁是否真正儲存成功。",
                                "If it is missing, check the account and whether saving actually succeeded.")
                },
                s("有些页面会暂存待保存内容；暂存不等于账户里已有记录。",
                        "有些頁面會暫存待儲存內容；暫存不等於帳戶裡已有記錄。",
                        "Some pages retain a pending draft. A draft is not yet a saved account record.")));
        // Spotlights the search header; dropped when that description is not near the top of the
        // screen.
        value.add(step("search",
                s("描述需求，搜索平台内容", "描述需求，搜尋平台內容", "Search by what you need"),
                s("输入关键词，或提交「AI找一找」寻找合适入口。",
                        "輸入關鍵詞，或提交「AI找一找」尋找合適入口。",
                        "Type a keyword, or submit AI search to find a suitable entry."),
                new String[][] {
                        s("可查工具、项目、老师和帮助，不必记住名称。", "可查工具、方案、老師和幫助，不必記住名稱。",
                                "Find tools, services, experts and help without knowing their names."),
                        s("AI结果以平台现有内容为准，点结果查看详情。", "AI結果以平台現有內容為準，點結果查看詳情。",
                                "AI results link to existing platform content. Open an entry for details."),
                        s("未联网到模型时仍可使用普通搜索。", "未連網到模型時仍可使用普通搜尋。",
                                "Regular search remains available if the model is unavailable.")
                }, null));
        value.add(step(null,
                s("先购买，再选时间", "先購買，再選時間", "Buy first, then choose a time"),
                s("打开已定价、已开放的项目，点「立即购买」。",
                        "打開已定價、已開放的方案，點「立即購買」。",
                        "Open a priced, available service and choose Buy now."),
                new String[][] {
                        s("核对服务内容、方式和时长后付款。", "核對服務內容、方式和時長後付款。",
                                "Review the service, format and duration before paying."),
                        s("项目款到账后选择老师提供的开始时间。", "方案款到帳後選擇老師提供的開始時間。",
                                "After payment, choose a start option set by the expert."),
                        s("免费时间直接确认，收费时间补差价；在「我的咨询」查看安排。",
                                "免費時間直接確認，收費時間補差價；在「我的諮詢」查看安排。",
                                "Confirm a free option or pay its supplement. Check arrangements in My consultations.")
                },
                s("没有选时选项时，由老师安排。", "沒有選時選項時，由老師安排。",
                        "With no start options, the expert arranges the time.")));
        // Spotlights the conversations header by its description.
        value.add(step("messages",
                s("气泡是聊天，日历是预约", "氣泡是聊天，日曆是預約", "Bubble for chat, calendar for bookings"),
                s("对话空间用于沟通；我的咨询用于管理预约和交付。",
                        "對話空間用於溝通；我的諮詢用於管理預約和交付。",
                        "Conversations is for communication; My consultations manages bookings and delivery."),
                new String[][] {
                        s("点气泡、登录后，选择老师或已有会话再发消息。", "點氣泡、登入後，選擇老師或已有會話再發訊息。",
                                "Open the bubble, sign in, then choose an expert or existing conversation."),
                        s("语音消息需要麦克风；视频还需要摄像头权限。", "語音訊息需要麥克風；視訊還需要攝像頭權限。",
                                "Voice messages need microphone access; video also needs the camera."),
                        s("通话时双方保持页面打开，未接通可先用文字沟通。", "通話時雙方保持頁面打開，未接通可先用文字溝通。",
                                "Keep both pages open during calls. If a call fails, continue by text.")
                },
                s("发出消息不等于预约成功，也不等于老师会立即回复。",
                        "發出訊息不等於預約成功，也不等於老師會立即回覆。",
                        "A message is not a confirmed booking or a promise of an immediate reply.")));
        value.add(step(null,
                s("选一位伙伴聊聊", "選一位夥伴聊聊", "Choose a companion to talk with"),
                s("每位宠物有独立对话，陪你做简单探索。",
                        "每位寵物有獨立對話，陪你做簡單探索。",
                        "Each pet has a separate conversation for simple exploration."),
                new String[][] {
                        s("点伙伴，输入一句想理清的问题。", "點夥伴，輸入一句想理清的問題。",
                                "Choose a pet and ask one question."),
                        s("按需补充，深入问题可查看项目或联系老师。", "按需補充，深入問題可查看方案或聯絡老師。",
                                "Add context. For deeper work, open a service or contact an expert."),
                        s("有用的内容按页面提供的保存入口保留。", "有用的內容按頁面提供的儲存入口保留。",
                                "Keep useful content with the Save option where provided.")
                },
                s("梧梧不替你作决定，也不能替代专业诊疗。",
                        "梧梧不替你作決定，也不能替代專業診療。",
                        "Wuwu does not decide for you and does not replace professional care.")));
        value.add(step(null,
                s("把房间调舒服", "把房間調舒服", "Make your room comfortable"),
                s("在「我的」打开设置，调整主题、宠物与画质。",
                        "在「我的」打開設定，調整主題、寵物與畫質。",
                        "Open Settings in My space for theme, companions and quality."),
                new String[][] {
                        s("可选小达人、黑曜石、极光蓝、墨绿或素色。", "可選小達人、黑曜石、極光藍、墨綠或素色。",
                                "Choose Little Companions, Obsidian, Aurora, Ink-green or Plain."),
                        s("点击宠物先开小聊天，可按需放大；动作在「设置→显示与动作」。", "點選寵物先開小聊天，可按需放大；動作在「設定→顯示與動作」。",
                                "Click the pet for a small chat and expand when needed. Find actions in Settings → Display & movement."),
                        s("觉得卡或发热时，选择「流畅优先」或素色。", "覺得卡或發熱時，選擇「流暢優先」或素色。",
                                "For a slow or warm device, choose Smooth or Plain.")
                }, null));
        value.add(step(null,
                s("需要时，直接查看完整说明", "需要時，直接查看完整說明",
                        "Keep the full guide nearby"),
                s("不用记住全部操作，使用说明按任务分好了目录。", "不用記住全部操作，使用說明按任務分好了目錄。",
                        "You do not need to remember every step. The guide is organised by task."),
                new String[][] {
                        s("不清楚从哪开始：看「第一次来」。", "不清楚從哪開始：看「第一次來」。",
                                "Not sure where to begin? Read First visit."),
                        s("找不到记录、无法登录或通话：看对应步骤与常见问题。", "找不到記錄、無法登入或通話：看對應步驟與常見問題。",
                                "Missing records, sign-in or call trouble? Open the relevant steps and questions."),
                        s("想重新认识入口：在菜单或说明页重播引导。", "想重新認識入口：在選單或說明頁重播引導。",
                                "Replay the tour from the menu or the guide whenever you need it.")
                },
                s("点「完整使用说明」可立即打开详细步骤；点「开始探索」结束引导。",
                        "點「完整使用說明」可立即開啟詳細步驟；點「開始探索」結束引導。",
                        "Full guide opens detailed instructions now. Start exploring finishes this tour.")));
        return value;
    }

    /**
     * Full-size dim layer. An even-odd path made of the whole view plus the spot rectangle leaves
     * the spot undimmed; a translucent glow and a solid accent ring are then stroked around it.
     */
    private final class Veil extends View {
        private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Spotlight in this view's coordinates, set by go; when it is null, the whole view is
         * dimmed evenly.
         */
        RectF spot;

        Veil(Context context) {
            super(context);
            dim.setColor(NativeTheme.alpha(0x05090B, .70));
            glow.setStyle(Paint.Style.STROKE);
            glow.setStrokeWidth(app.dp(8));
            glow.setColor(NativeTheme.alpha(theme.accent, .16));
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(app.dp(2));
            ring.setColor(theme.accent);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            // With even-odd filling, the inner round rect becomes a hole in the outer rectangle.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            float radius = app.dp(16);
            if (spot != null) path.addRoundRect(spot, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, dim);
            if (spot == null) return;
            // The strokes follow a rectangle inflated by 1dp, with the same corner radius as the
            // hole, so glow and ring sit on the hole's edge.
            RectF outer = new RectF(spot.left - app.dp(1), spot.top - app.dp(1),
                    spot.right + app.dp(1), spot.bottom + app.dp(1));
            canvas.drawRoundRect(outer, radius, radius, glow);
            canvas.drawRoundRect(outer, radius, radius, ring);
        }
    }
}
