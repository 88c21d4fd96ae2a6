/*
 * Adds a pull-to-refresh gesture to a ScrollView by making a Puller its touch and attach-state
 * listener and inserting a hint label into the ScrollView's FrameLayout child. Pullers are kept
 * per ScrollView, so repeated attach calls reuse one Puller and only swap its refresh action.
 * While the view is attached, the Puller also observes activity lifecycle events. A drag from the
 * top moves the frame's first child down, and releasing past the threshold calls refresh.
 * runRefresh drops calls within 900 ms of the previous one.
 */
package vip.wuven.nativeapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pull-to-refresh overlay around an existing {@link ScrollView} whose first child is a
 * {@link FrameLayout}. The refresh also reruns when the activity returns from the stopped state.
 */
final class NativePullRefresh {
    /**
     * Keys are weak, and values are weakly referenced because a Puller holds its ScrollView. A
     * strong value would keep the key reachable and stop the entry from ever being cleared.
     */
    private static final Map<ScrollView, WeakReference<Puller>> PULLERS = new WeakHashMap<>();

    private NativePullRefresh() {
    }

    /**
     * Registration for a page built inside a {@link ScrollView}. Later callers replace the refresh
     * action while keeping the existing feedback view and lifecycle observers.
     */
    static void attach(NativeActivity app, View page, Runnable refresh) {
        ScrollView scroll = scrollOf(page);
        // Does nothing without a ScrollView ancestor, a refresh action and a FrameLayout first
        // child.
        if (scroll == null || refresh == null || !(scroll.getChildAt(0) instanceof FrameLayout)) return;
        WeakReference<Puller> ref = PULLERS.get(scroll);
        Puller puller = ref == null ? null : ref.get();
        if (puller == null) {
            puller = new Puller(app, scroll);
            PULLERS.put(scroll, new WeakReference<>(puller));
        }
        // The latest caller's action replaces any earlier one for this ScrollView.
        puller.refresh = refresh;
    }

    private static ScrollView scrollOf(View page) {
        ViewParent parent = page == null ? null : page.getParent();
        while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
        return (ScrollView) parent;
    }

    private static final class Puller implements View.OnTouchListener,
            View.OnAttachStateChangeListener, Application.ActivityLifecycleCallbacks {
        private final NativeActivity app;
        private final ScrollView scroll;
        private final FrameLayout frame;
        private final TextView hint;
        private final int slop;
        private final int threshold;
        private final int ceiling;
        /**
         * NaN means no anchor; an anchor is set only while the scroll position is at the top.
         */
        private float startY = Float.NaN;
        private float offset;
        private boolean pulling;
        private boolean stopped;
        private long lastRefresh;
        private Runnable refresh;

        Puller(NativeActivity app, ScrollView scroll) {
            this.app = app;
            this.scroll = scroll;
            frame = (FrameLayout) scroll.getChildAt(0);
            slop = ViewConfiguration.get(app).getScaledTouchSlop();
            // A pull must reach 64 dp to fire on release, and the visible offset stops at 110 dp.
            threshold = app.dp(64);
            ceiling = app.dp(110);
            hint = app.label("", 12, app.muted(), false);
            hint.setGravity(Gravity.CENTER);
            hint.setAlpha(0f);
            hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(hint, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, app.dp(28), Gravity.TOP));
            // Disabling the overscroll glow keeps it from drawing alongside the pull offset.
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.setOnTouchListener(this);
            scroll.addOnAttachStateChangeListener(this);
            // The attach callback does not fire for a view that is already attached, so lifecycle
            // registration is triggered here instead.
            if (scroll.isAttachedToWindow()) onViewAttachedToWindow(scroll);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    // Returning false leaves normal scrolling to the ScrollView until a pull
                    // actually starts.
                    startY = scroll.getScrollY() == 0 ? event.getY() : Float.NaN;
                    return false;
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (Float.isNaN(startY)) {
                        // A gesture that began scrolled down can still start a pull once it
                        // reaches the top.
                        if (scroll.getScrollY() == 0) startY = event.getY();
                        return false;
                    }
                    float distance = event.getY() - startY;
                    // Before a pull starts, the view must be at the top and the finger must be at
                    // least slop below the anchor. Upward movement re-anchors at the top, and
                    // scrolling away clears the anchor.
                    if (!pulling && (scroll.getScrollY() != 0 || distance < slop)) {
                        if (scroll.getScrollY() != 0 || distance < 0)
                            startY = scroll.getScrollY() == 0 ? event.getY() : Float.NaN;
                        return false;
                    }
                    if (!pulling) {
                        // Re-anchor past the slop once so the content does not jump, then follow
                        // the finger at half speed up to the ceiling.
                        startY += slop;
                        hint.animate().cancel();
                        View inner = frame.getChildAt(0);
                        if (inner != null) inner.animate().cancel();
                    }
                    pulling = true;
                    // Follows the finger at half speed. With slop 16 and an anchor of 100 moved to
                    // 116, a finger at 276 gives (276 - 116) / 2 = 80 px, clamped to 0..ceiling.
                    // Returning true keeps the ScrollView from scrolling during the pull.
                    show(Math.max(0f, Math.min(ceiling, (event.getY() - startY) / 2f)));
                    return true;
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Only an up event past the threshold fires; a cancel always just settles
                    // back. The event is reported as consumed only if a pull was in progress.
                    boolean fire = pulling && event.getActionMasked() == MotionEvent.ACTION_UP
                            && offset >= threshold;
                    boolean consumed = pulling;
                    pulling = false;
                    startY = Float.NaN;
                    if (fire && refresh != null) {
                        hint.setText(app.t("正在刷新…", "正在重新整理…", "Refreshing…"));
                        runRefresh();
                    }
                    settle();
                    return consumed;
                }
                default -> {
                    // While pulling, other actions such as extra pointers are consumed so the
                    // ScrollView does not react to them.
                    return pulling;
                }
            }
        }

        private void runRefresh() {
            long now = SystemClock.elapsedRealtime();
            // Skips when no action is set, the view is not shown, or the previous run was under
            // 900 ms ago. The lastRefresh > 0 check always lets the first run through.
            if (refresh == null || !scroll.isShown() || lastRefresh > 0 && now - lastRefresh < 900) return;
            lastRefresh = now;
            refresh.run();
        }

        @Override
        public void onViewAttachedToWindow(View ignored) {
            // Lifecycle callbacks are registered only while attached and are removed on detach, so
            // the Application stops referencing this Puller.
            app.getApplication().registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
            app.getApplication().unregisterActivityLifecycleCallbacks(this);
            pulling = false;
            // Clearing stopped means a later reattach does not trigger a refresh from a stop that
            // happened while detached.
            stopped = false;
            startY = Float.NaN;
            View inner = frame.getChildAt(0);
            if (inner != null && inner != hint) {
                inner.animate().cancel();
                inner.setTranslationY(0f);
            }
            hint.animate().cancel();
            hint.setAlpha(0f);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only this puller's own activity counts; stops of other activities are ignored.
            if (activity == app) stopped = true;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == app && stopped) {
                stopped = false;
                // Posting defers the refresh to the view's message queue, and runRefresh still
                // applies its visibility and 900 ms checks.
                scroll.post(this::runRefresh);
            }
        }

        private void show(float value) {
            offset = value;
            View inner = frame.getChildAt(0);
            if (inner != null && inner != hint) inner.setTranslationY(value);
            hint.setText(value >= threshold
                    ? app.t("松开刷新", "放開重新整理", "Release to refresh")
                    : app.t("下拉刷新", "下拉重新整理", "Pull to refresh"));
            // Centers the hint in the revealed gap. An 80 px gap with a 56 px hint gives a 12 px
            // translation, and it stays at 0 until the gap exceeds the hint height.
            hint.setTranslationY(Math.max(0f, (value - hint.getHeight()) / 2f));
            // The hint fades in linearly, becoming fully opaque at the fire threshold.
            hint.setAlpha(Math.min(1f, value / threshold));
        }

        private void settle() {
            View inner = frame.getChildAt(0);
            offset = 0f;
            if (inner != null && inner != hint)
                inner.animate().translationY(0f).setDuration(220).start();
            // The hint fades out after a 120 ms delay, while the content slides back over 220 ms.
            hint.animate().alpha(0f).translationY(0f).setStartDelay(120).setDuration(200).start();
        }

        @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
