/*
 * Turns horizontal swipes into page changes across three page views: previous, current and next.
 * The views sit side by side, moved by translationX. Touches are watched until a mostly-horizontal
 * move passes the touch slop. The pager then claims the gesture and shifts the pages by the shared
 * drag offset, or hands the pull to the host's drawer. On release it either slides to the edge and
 * calls Host.settle with the target tab, or eases back to rest. The Host supplies the tab order
 * and the current tab, and gets Host.moved after every repositioning; show must supply the views
 * before any paging can happen.
 */
package vip.wuven.nativeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.PathInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;

final class NativePager extends FrameLayout {
    /**
     * Fast-start, slow-finish curve used for every settle animation.
     */
    private static final PathInterpolator EASE = new PathInterpolator(0.2F,0.8F,0.2F,1);
    /**
     * Values of goal: what the current drag will do if it commits.
     */
    private static final int NONE = 0;
    private static final int NEXT = 1;
    private static final int PREVIOUS = 2;
    private static final int MENU = 3;
    private final Host host;
    private final Rect hit = new Rect();
    private final int slop;
    private final float density;
    private View previous;
    private View current;
    private View next;
    /**
     * Tab indices of the neighbor views, kept at -1 whenever the matching view is null.
     */
    private int previousTab = -1;
    private int nextTab = -1;
    private VelocityTracker velocity;
    private ValueAnimator settling;
    private NativePlatformDrawer pulling;
    private float startX;
    private float startY;
    /**
     * Horizontal distance already covered when the drag was claimed, subtracted so the page starts
     * moving from zero instead of jumping by the slop.
     */
    private float origin;
    /**
     * Pixel offset of the current page; neighbors are placed one width to either side of it.
     */
    private float drag;
    private int goal = NONE;
    /**
     * watching means the gesture may still become a page drag; dragging means it has been claimed.
     */
    private boolean watching;
    private boolean dragging;

    interface Host {
        int currentTab();
        int[] places();
        boolean canPage();
        View page(int localIndex);
        NativePlatformDrawer drawer();
        void moved();
        void settle(int localIndex);
    }

    /**
     * Marker for views that keep their touches: a touch that starts on one never starts paging.
     */
    interface OwnsTouches {}

    NativePager(Context context, Host host) {
        super(context);
        this.host = host;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Any running settle is stopped first, then children other than the three given views are
     * dropped and the offset is reset to rest.
     */
    void show(View current, int previousIndex, View previous,
            int nextIndex, View next) {
        cancelSettle();
        this.current = current;
        previousTab = previous == null ? -1 : previousIndex;
        nextTab = next == null ? -1 : nextIndex;
        this.previous = previous;
        this.next = next;
        // Walks backwards so removeViewAt does not shift children still to be visited.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (child != this.current && child != this.previous && child != this.next) removeViewAt(i);
        }
        attach(this.current);
        attach(this.previous);
        attach(this.next);
        drag = 0;
        place();
    }

    void showAlone(View page) {
        show(page, -1, null, -1, null);
    }

    View current() {
        return current;
    }

    /**
     * Reparents the view if needed and stops any ViewPropertyAnimator still running on it.
     */
    private void attach(View view) {
        if (view == null) return;
        if (view.getParent() != this) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        view.animate().cancel();
    }

    private void place() {
        int width = Math.max(1, getWidth());
        if (current != null) {
            current.setTranslationX(drag);
            current.setVisibility(View.VISIBLE);
            current.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        if (previous != null) {
            // Only the neighbor being revealed is visible; e.g. width 1000, drag 300 puts previous
            // at -700 (visible) and next at 1300 (invisible).
            previous.setTranslationX(-width + drag);
            previous.setVisibility(drag > 0 ? VISIBLE : INVISIBLE);
            // Off-screen neighbors are hidden from accessibility, so only the current page can be
            // explored.
            previous.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (next != null) {
            next.setTranslationX(width + drag);
            next.setVisibility(drag < 0 ? VISIBLE : INVISIBLE);
            next.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        host.moved();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        return watch(e);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (dragging) {
            follow(e);
            return true;
        }
        boolean watched = watch(e);
        if (dragging) follow(e);
        // Claims the DOWN while watching, so later events keep arriving here even when no child
        // consumed it.
        return watched || e.getActionMasked() == MotionEvent.ACTION_DOWN && watching;
    }

    @Override public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A child asking for its events before a drag is claimed makes the pager give up this
        // gesture; a claimed drag keeps going.
        if (disallow && !dragging) watching = false;
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    private boolean watch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A running settle jumps to its end so a committed slide still completes.
                if (settling != null) settling.end();
                startX = e.getX();
                startY = e.getY();
                dragging = false;
                // Paging is considered only if the host allows it, touch exploration is off, and
                // the touch did not start on a view that owns its touches.
                watching = host.canPage() && !screenReader() && !ownTouch(this, startX, startY);
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                velocity.addMovement(e);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (velocity != null) velocity.addMovement(e);
                // Once a second finger appears, watching is already off (POINTER_DOWN) and this
                // just returns the current state.
                if (!watching || dragging || e.getPointerCount() > 1) return dragging;
                float deltaX = e.getX() - startX;
                float deltaY = e.getY() - startY;
                if (Math.abs(deltaX) + Math.abs(deltaY) < slop) return false;
                // Horizontal travel must beat vertical by 25%: dx 30, dy 25 gives 30 < 31.25, so
                // the gesture is left to the children.
                if (deltaX == 0 || Math.abs(deltaX) < Math.abs(deltaY) * 1.25F) {
                    watching = false;
                    return false;
                }
                begin(deltaX);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!dragging) watching = false;
                return dragging;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                watching = false;
                return dragging;
        }
        return dragging;
    }

    private void begin(float initial) {
        dragging = true;
        watching = false;
        origin = initial;
        goal = NONE;
        // Keeps ancestors from taking the gesture back while dragging.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // A value of zero keeps the page at rest while the initial direction chooses the goal.
        paint(0, initial);
    }

    private void follow(MotionEvent e) {
        if (velocity != null) velocity.addMovement(e);
        float value = e.getX() - startX - origin;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                paint(value, 0);
                return;
            case MotionEvent.ACTION_CANCEL:
                finish(0, 0, true);
                return;
            case MotionEvent.ACTION_UP:
                float speed = 0;
                if (velocity != null) {
                    // Units of 1 give pixels per millisecond; dividing by density gives dp per
                    // millisecond, the unit commits expects.
                    velocity.computeCurrentVelocity(1);
                    speed = velocity.getXVelocity() / density;
                }
                finish(value, speed, false);
        }
    }

    /**
     * The goal follows the sign of value, or of velocityX while value is zero. Negative gives NEXT
     * only when the current tab is not the last place and a next view exists; otherwise NONE. Zero
     * or positive gives PREVIOUS when a previous page exists, else MENU when the current tab is
     * the first place and the host has a drawer.
     */
    private void paint(float value, float velocityX) {
        if (value != 0) velocityX = value;
        int[] places = host.places();
        int local = indexOf(places, host.currentTab());
        NativePlatformDrawer navigation = local == 0 ? host.drawer() : null;
        int nextGoal;
        if (velocityX < 0) nextGoal = local >= 0 && local < places.length - 1 && next != null ? NEXT : NONE;
        else if (local > 0 && previous != null) nextGoal = PREVIOUS;
        else if (navigation != null) nextGoal = MENU;
        else nextGoal = NONE;
        if (nextGoal != goal) {
            // Reversing direction mid-drag can switch goals, so a drawer pull in progress is ended
            // without opening.
            if (goal == MENU && pulling != null) {
                pulling.endPull(false);
                pulling = null;
            }
            if (nextGoal == MENU) {
                drag = 0;
                pulling = navigation;
                pulling.beginPull();
            }
            goal = nextGoal;
        }
        if (goal == MENU) {
            // The drawer gets only rightward distance while the page stays put.
            pulling.pull(Math.max(0, value));
            if (drag != 0) {
                drag = 0;
                place();
            }
            return;
        }
        // Resist the drag when there is no page to move to.
        drag = goal == NONE ? value * 0.14F : value;
        // With no target, a 100 px drag moves the page only 14 px.
        place();
    }

    /**
     * Commits on distance beyond 26% of the width (e.g. 300 px of a 1080 px width, past 280.8). A
     * fling also commits: speed over 0.45 dp/ms, at least 28 dp moved, and speed in the same
     * direction as the drag. The direction check binds only to the fling branch.
     */
    private boolean commits(float delta, float velocityX) {
        float dp = delta / density;
        return Math.abs(delta) > getWidth() * 0.26F
                || Math.abs(velocityX) > 0.45F && Math.abs(dp) > 28
                && (velocityX < 0) == (delta < 0);
    }

    private void finish(float delta, float velocityX, boolean cancelled) {
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        // A cancelled gesture never commits.
        boolean commit = !cancelled && commits(delta, velocityX);
        int action = goal;
        goal = NONE;
        if (action == MENU) {
            NativePlatformDrawer menu = pulling;
            pulling = null;
            // The drawer opens only on a committed rightward pull.
            if (menu != null) menu.endPull(commit && delta > 0);
            return;
        }
        int local = indexOf(host.places(), host.currentTab());
        int target = action == NEXT ? nextTab : action == PREVIOUS ? previousTab : -1;
        // The release direction must also match the goal: NEXT needs a leftward drag, PREVIOUS a
        // rightward one.
        if (commit && target >= 0 && local >= 0 && action == NEXT == (delta < 0)) {
            float edge = action == NEXT ? -getWidth() : getWidth();
            // Speed has a floor of 1.4 dp/ms; e.g. density 3, no fling, drag -400 toward -1080
            // gives 680 / 4.2 ≈ 162 ms, within the 140–260 ms clamp.
            float speed = Math.max(Math.abs(velocityX) * density, density * 1.4F);
            long duration = (long) Math.min(260, Math.max(140, Math.abs(edge - drag) / speed));
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            settle(drag, edge, duration, () -> host.settle(target));
        } else settle(drag, 0, 220, null);
    }

    private void settle(float start, float end, long duration, Runnable done) {
        cancelSettle();
        // With animations off or no distance to cover, the pages jump to the end and completion
        // runs at once.
        if (!ValueAnimator.areAnimatorsEnabled() || start == end) {
            drag = end;
            place();
            finishSettle(done);
            return;
        }
        settling = ValueAnimator.ofFloat(start, end);
        settling.setDuration(duration);
        settling.setInterpolator(EASE);
        settling.addUpdateListener(animator -> {
            drag = (Float) animator.getAnimatedValue();
            place();
        });
        settling.addListener(new AnimatorListenerAdapter() {
            // cancel() also triggers onAnimationEnd, so this flag keeps a cancelled slide from
            // running its completion.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator unused) {
                cancelled = true;
            }
            @Override public void onAnimationEnd(Animator unused) {
                settling = null;
                if (!cancelled) finishSettle(done);
            }
        });
        settling.start();
    }

    /**
     * With a callback, the offset is left at the edge for the host to act on; without one it is
     * reset to rest.
     */
    private void finishSettle(Runnable done) {
        if (done != null) done.run();
        else {
            drag = 0;
            place();
        }
    }

    /**
     * Only a running animation causes drag and goal to be reset; place is not called here.
     */
    private void cancelSettle() {
        ValueAnimator animator = settling;
        if (animator != null) {
            settling = null;
            animator.cancel();
            drag = 0;
            goal = NONE;
        }
    }

    private static int indexOf(int[] places, int index) {
        for (int i = 0; i < places.length; ++i) if (places[i] == index) return i;
        return -1;
    }

    /**
     * Touch exploration is on when a screen reader is exploring by touch, and paging by swipe is
     * then disabled.
     */
    private boolean screenReader() {
        AccessibilityManager manager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isTouchExplorationEnabled();
    }

    /**
     * Tests visible children topmost first, mapping the point into each child's space using scroll
     * and translation. A hit on an input view, an OwnsTouches view or a horizontal scroller that
     * can still scroll returns true. Groups are searched recursively, and siblings underneath are
     * checked when a hit child does not claim the point.
     */
    private boolean ownTouch(ViewGroup parent, float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            float childX = parent.getScrollX() + x - child.getLeft() - child.getTranslationX();
            float childY = parent.getScrollY() + y - child.getTop() - child.getTranslationY();
            if (childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) continue;
            if (child instanceof OwnsTouches || child instanceof EditText || child instanceof SeekBar
                    || child instanceof CompoundButton) return true;
            if (child instanceof HorizontalScrollView
                    && (child.canScrollHorizontally(1) || child.canScrollHorizontally(-1))) return true;
            if (child instanceof ViewGroup && ownTouch((ViewGroup) child, childX, childY)) return true;
        }
        return false;
    }
}
