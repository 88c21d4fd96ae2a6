/*
 * Runs a companion figure that floats over an activity's content. It keeps a centre point inside
 * its parent's padded bounds and turns that point into its own translation. It reacts to taps,
 * double taps, long presses and drags on itself. A proxy around the window callback passes every
 * window touch to watch(), so the pet can look toward touches, step aside during swipes and walk
 * toward taps. Poses go through a PetCueArbiter keyed by a numeric source, and NativePetLife
 * supplies the mood and the lines shown in a sibling Bubble. All timed work runs on one
 * main-thread Handler that is cleared on detach, and tokens and serials let delayed callbacks from
 * an older greeting or walk drop out.
 */
package vip.wuven.nativeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The little companion that lives on every screen: idle life, taps,
 * double-tap play, long-press scratch, drag-and-drop (spin to get dizzy),
 * tucking aside while the screen is touched, walking, a speech bubble and
 * timed clock/weather/festive greetings.
 */
final class NativePlatformPet extends FrameLayout
        implements NativePetLife.Listener, NativePetStage.Listener {

    /**
     * Scale of the square stage frame relative to the figure side. With side 100 px the frame is
     * 180 px and the figure sits padTop = 40 px down inside it, leaving halo room on every side.
     */
    private static final float REACH = 1.8f;
    /**
     * Ids for the two custom accessibility actions; performAccessibilityAction maps them to
     * scratch() and backToCorner().
     */
    private static final int SCRATCH = 0x7e0b0001, CORNER = 0x7e0b0002;
    /**
     * The most recently attached pet, read through shown(). Detach clears it only while it still
     * points at this view, so a newer pet is never unset by an older one leaving.
     */
    private static WeakReference<NativePlatformPet> shown =
            new WeakReference<>(null);

    /**
     * Every delayed callback is posted here, so the removeCallbacksAndMessages(null) in
     * onDetachedFromWindow cancels ambient beats, greetings, retries, cue checks and actEnd in one
     * call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeActivity app;
    private final NativeTheme theme;
    /**
     * spotKey joins the theme name and the identity, so each theme keeps its own remembered spot
     * for each pet.
     */
    private final String petId, identity, name, spotKey, style;
    /**
     * Both are fixed at construction: wuwu switches on the longer ambient interval, poke
     * escalation and talkNow, and festive is read once from NativeChristmas.speaks.
     */
    private final boolean wuwu, festive;
    /**
     * Not final because reloadPrefs() and sendHome() replace it. The figure size taken from it in
     * the constructor does not change afterwards.
     */
    private NativeTheme.PetPrefs prefs;
    /**
     * side is the figure edge in px. boxW×boxH is the figure plus its 32 dp tag and is used for
     * bounds, tucking and hit tests. padTop is the halo space above the figure inside the view.
     */
    private final int side, boxW, boxH, padTop;
    /** The view's own size: the parent must give it exactly this frame so
     *  that a zero translation means the left edge. */
    private final int viewW, viewH;

    /**
     * picture is the still fallback and stage the animated figure; staged() cross-fades between
     * them, and most pose calls check stage.ready() first.
     */
    private final ImageView picture;
    private final NativePetStage stage;
    private final LinearLayout tag;
    private final NativePetLife life;
    private final TextView tagLine;

    // ---- placement; walking is a real transform animation ------------------
    /** Live centre, in the container's coordinates. NaN until placed. */
    private float centerX = Float.NaN, centerY = Float.NaN;
    /** Horizontal spot left by the last walk; null means the remembered spot. */
    private Float roamX;
    /**
     * Counts ambient beats that got past their timing checks. Its remainders choose the weather
     * gesture (mod 5 == 2), a roam (mod 3 == 0), the IDLE entry and the roam length and direction.
     */
    private int idleTurn;
    /**
     * Non-null exactly while a walk animator runs. place(), showBubble(), mayTalkNow() and the
     * ambient beat all refuse while it is set.
     */
    private ValueAnimator trip;
    /**
     * Start and end x of the current walk in the parent's coordinates; finishTrip uses tripTo when
     * the walk ends by arrival.
     */
    private float tripFrom, tripTo;
    /**
     * Last direction handed to the stage. staged() resets it to 0 so that the next updateFace()
     * differs and a freshly ready stage learns the direction.
     */
    private float lastFace;
    /**
     * Direction chosen by walk(). finishTrip keeps it, so the pet goes on facing its last walking
     * direction; remember() and backToCorner() clear it so face() goes back to judging by
     * position.
     */
    private Float walkFace;

    // ---- gesture state ------------------------------------------------------
    private float downX, downY, startX, startY;
    /**
     * dragging and held are set together in beginDrag and cleared in endDrag. touchMoved marks a
     * window touch that travelled more than 12 dp. downOnTag marks an own touch that started below
     * the figure.
     */
    private boolean dragging, held, touchMoved, downOnTag;
    /**
     * Starts true, so a first VISIBLE report from onWindowVisibilityChanged counts as no change.
     */
    private boolean windowShown = true;
    /**
     * singleTap waits one double-tap timeout so a second tap can cancel it; longPress is posted
     * 620 ms after an own ACTION_DOWN.
     */
    private final Runnable singleTap = this::talk, longPress = this::scratch;

    /**
     * When tucked, the view is shifted 46 dp toward the nearer horizontal edge and faded to 0.55
     * alpha.
     */
    private boolean tucked;
    /**
     * Set by scratch() so the ACTION_UP that ends the long press is not also read as a tap.
     */
    private boolean scratched;
    /** Attached to a window, and the view's aggregated visibility. */
    private boolean on, visibleNow;
    /** Orders pose requests by their source. */
    private final PetCueArbiter<PoseRequest> cues = new PetCueArbiter<>();
    /**
     * Reposted by waitForCue for the arbiter's waiting time, then asks for the next cue.
     */
    private final Runnable cueCheck = this::playWaitingCue;
    /**
     * Posted for the clip's length by perform(). Ending the arbiter's cue before playWaitingCue()
     * is what frees it to hand out a cue that was waiting.
     */
    private final Runnable actEnd = () -> {
        act = null;
        cues.end();
        playWaitingCue();
    };

    // ---- life ----------------------------------------------------------------
    private NativePetChat chat;
    private Bubble bubble;
    /**
     * Both clocks start at construction, so the first ambient action waits the full interval after
     * the pet is created.
     */
    private long lastTouch = SystemClock.elapsedRealtime();
    private long lastAmbient = SystemClock.elapsedRealtime();
    // ---- Christmas presence ----------------------------------------------------
    private boolean festiveSet;
    /**
     * Deadline in elapsedRealtime after which festiveArrive() stops retrying.
     */
    private long arrivalUntil;
    private final Runnable festiveArrival = this::festiveArrive;
    private final Runnable festiveIdle = this::festiveIdleCheck;
    private final Runnable festiveMine = this::festiveMineNow;
    /**
     * Global layout passes serve as the hook for noticing a page change; navigated() compares the
     * activity title each time.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener navigation =
            this::navigated;
    /**
     * Title seen at attach or at the last change; navigated() reacts only when it differs.
     */
    private String title;
    private final Runnable lookBack = this::lookBack;
    private final Runnable settle = () -> setTucked(false);

    /** The ambient beat: a look, a roam, a stretch, a sniff, a groom — */
    private final Runnable ambient = new Runnable() {
        @Override public void run() {
            main.postDelayed(this, 1500);
            // A running "look" does not block the beat because the ambient loop itself starts
            // looks; any other act, a walk, a hold, a tuck, rest or an open chat does.
            if (!live() || held || tucked || chatOpen() || trip != null
                    || resting() || (act != null && !"look".equals(act)))
                return;
            long t = SystemClock.elapsedRealtime();
            // Needs more than 2.4 s since the last touch and 40 s (wuwu) or 14 s (others) since
            // the last ambient action. For example, a non-wuwu pet last active 10 s ago skips the
            // beat and acts on a beat about 4 s later.
            if (t - lastTouch <= 2400 || t - lastAmbient
                    < (wuwu ? 40000 : 14000)) return;
            // Stamped before choosing, so even an "idle" entry that does nothing counts as an
            // ambient turn and restarts the wait.
            lastAmbient = t;
            idleTurn++;
            NativeWeatherCare.Care care = NativeWeatherCare.care();
            // Notable weather gets its gesture on some idle turns.
            if (care != null && NativeWeatherCare.notable(care.kind())
                    && idleTurn % 5 == 2) {
                perform(NativeWeatherCare.gesture(care.kind()), false, 4);
                return;
            }
            // Roaming is not tried while the pet follows taps, because following already moves it
            // through watch().
            if (prefs.roam && !prefs.follow && idleTurn % 3 == 0) {
                roam(false);
                return;
            }
            // The IDLE cycle. With roaming on and no notable weather, idleTurn 12 roams (12 % 3 ==
            // 0), and idleTurn 14 takes IDLE[2], "stretch". An "idle" entry performs nothing.
            String chore = IDLE[idleTurn % IDLE.length];
            if (!"idle".equals(chore)) perform(chore, false, 4);
        }
    };
    // ---- the pose arbiter -------------------------------------------------------
    private static final class PoseRequest {
        final String pose;
        final boolean line;
        PoseRequest(String pose, boolean line) {
            this.pose = pose;
            this.line = line;
        }
    }

    /**
     * act is the pose now playing, or null. perform sets it; actEnd, walk, beginDrag and a touch
     * during "sleep" clear it.
     */
    private String act;
    /**
     * turns counts direction flips in the current drag. serial rises on every perform and walk,
     * and walk uses the new value as the stage's walk token.
     */
    private int turns, serial;
    /** The id of the running walk, or -1. */
    private int tripSerial = -1;

    /**
     * Twelve-step idle cycle indexed by idleTurn % 12; "idle" entries are deliberate pauses.
     */
    private static final String[] IDLE = {
        "look", "idle", "stretch", "sniff", "idle", "think",
        "groom", "happy", "idle", "bell", "shake", "idle"};

    /**
     * All sizes come from the pet's prefs at construction. The view's frame must stay viewW×viewH,
     * because moveTo and onFigure compute offsets from those halves.
     */
    NativePlatformPet(final NativeActivity app) {
        super(app);
        this.app = app;
        this.theme = app.theme();
        this.petId = theme.petId(app);
        this.identity = NativeTheme.identityOf(petId);
        this.wuwu = "wuwu".equals(identity);
        this.style = theme.petStyle(app);
        this.name = NativeTheme.petName(app, petId);
        this.spotKey = theme.name + "/" + identity;
        this.prefs = NativeTheme.petPrefs(app, identity);
        this.festive = NativeChristmas.speaks(app);
        this.side = app.dp(prefs.side());
        // boxW is at least 72 dp (the tag's minimum width) and otherwise the figure plus 8 dp.
        // boxH adds the 32 dp tag height under the figure.
        this.boxW = Math.max(app.dp(72), app.dp(8) + side);
        this.boxH = app.dp(32) + side;
        // At density 1 with side 100: frame 180, padTop 40, boxW 108, boxH 132, viewW max(180,
        // 108) = 180, viewH max(180, 132 + 40 + 6) = 180.
        int frame = Math.round(side * REACH);              // halo room
        this.padTop = Math.round(side * (REACH - 1f) / 2f);
        this.viewW = Math.max(frame, boxW);
        this.viewH = Math.max(frame, boxH + padTop + app.dp(6));

        setClipChildren(false);
        setClipToPadding(false);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(
                NativePetCopy.chatTitle(app) + " · " + name);
        // Role, state and gesture hint go to the assistive technology
        // separately, plus two custom actions.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                String life = NativePetLife.tag(app, NativePlatformPet.this.life.life());
                // setStateDescription exists from API 30; on older systems the state is appended
                // to the content description instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    info.setStateDescription(life);
                } else {
                    info.setContentDescription(
                            NativePlatformPet.this.getContentDescription() + " · " + life);
                }
                info.setHintText(app.t("点击聊天，拖动可移动",
                        "點一下可聊天，拖曳可移動", "Tap to chat, drag to move"));
                info.addAction(new AccessibilityNodeInfo
                        .AccessibilityAction(SCRATCH, NativePetCopy
                                .label(app, "pet", NativePlatformPet.this.identity)));
                info.addAction(new AccessibilityNodeInfo
                        .AccessibilityAction(CORNER, NativePetCopy
                                .label(app, "home", NativePlatformPet.this.identity)));
            }

            @Override public boolean performAccessibilityAction(
                    View host, int action, Bundle args) {
                // Scratch and back-to-corner are the accessible counterparts of the long press and
                // of the corner reset.
                if (action == SCRATCH) { scratch(); return true; }
                if (action == CORNER) { backToCorner(); return true; }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // The still figure, shown until the animated stage is ready.
        picture = new ImageView(app);
        picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams p = new LayoutParams(side, side,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        p.topMargin = padTop;
        addView(picture, p);
        app.loadImage(picture, NativeChristmas.petPicture(app,
                "asset:pet-" + petId + ".webp"), 295);

        // The stage gets the whole square frame so its halo can spill past the figure; it reports
        // readiness through staged() and arrivals through arrived().
        stage = new NativePetStage(app, this);
        addView(stage, new LayoutParams(frame, frame,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // The name tag under the figure.
        tag = app.column();
        tag.setGravity(Gravity.CENTER);
        tag.setMinimumWidth(app.dp(72));
        tag.setPadding(app.dp(9), 0, app.dp(9), 0);
        tag.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tag.setBackground(new NativeGlass(app, 16, 3));
        app.lift(tag);
        TextView nm = app.label(name, 11, theme.ink, false);
        nm.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        nm.setLetterSpacing(0.04f);
        nm.setGravity(Gravity.CENTER);
        nm.setSingleLine(true);
        tag.addView(nm);
        life = new NativePetLife(app);
        tagLine = app.label(NativePetLife.tag(app, life.life()), 9,
                NativeTheme.alpha(theme.ink, 0.8), false);
        tagLine.setTypeface(Typeface.SERIF);
        tagLine.setGravity(Gravity.CENTER);
        tagLine.setSingleLine(true);
        tagLine.setEllipsize(TextUtils.TruncateAt.END);
        tagLine.setMaxWidth(app.dp(88));
        tag.addView(tagLine);
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, app.dp(32),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tp.topMargin = padTop + side;
        addView(tag, tp);
        tag.setVisibility(View.GONE);

        // Re-place after every layout change.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, ob) ->
                post(this::place));
    }

    /** The exact frame the parent must use for this child's zero translation. */
    LayoutParams placement() {
        // TOP|START lets moveTo subtract getLeft and getTop directly. The size must match
        // viewW×viewH for the half-width offsets to land the centre where intended.
        return new LayoutParams(viewW, viewH, Gravity.TOP | Gravity.START);
    }

    // ---- supervision: one pet per window ------------------------------------

    static NativePlatformPet shown() {
        // May return null after the last pet detached or was collected.
        return shown.get();
    }

    String identity() {
        return identity;
    }

    /** Reread the per-pet knobs (Settings changes them live). */
    void reloadPrefs() {
        // Follow mode takes over movement, so a walk in progress is cut short at its current spot.
        prefs = NativeTheme.petPrefs(app, identity);
        if (prefs.follow) stopWalking();
    }

    // ---- placement ------------------------------------------------------------

    private float[] bounds() {
        // Returns the allowed range of the centre as {left, top, right, bottom}, or null before
        // the parent has a width. Insets are 4 dp at the sides, 72 dp at the top and 86 dp at the
        // bottom. For a 360 px parent with no padding and boxW 108 at density 1, x runs from 58 to
        // 302; hi and bot never fall below lo and top.
        View r = (View) getParent();
        if (r == null || r.getWidth() == 0) return null;
        float mx = boxW / 2f, my = boxH / 2f;
        float lo = mx + r.getPaddingLeft() + app.dp(4);
        float hi = Math.max(lo, r.getWidth() - r.getPaddingRight()
                - app.dp(4) - mx);
        float top = my + r.getPaddingTop() + app.dp(72);
        float bot = Math.max(top, r.getHeight() - r.getPaddingBottom()
                - app.dp(86) - my);
        return new float[]{lo, top, hi, bot};
    }

    /**
     * Resting centre: x from roamX when a walk left one, otherwise from the remembered fraction; y
     * always from the fraction. With no remembered spot the default is (1, 1), the bottom-right.
     * For bounds x 58..302 and fraction 0.5, x = 58 + 0.5 × 244 = 180.
     */
    private float[] rest() {
        float[] b = bounds();
        if (b == null) return null;
        float[] spot = NativeTheme.petSpot(app, spotKey);
        if (spot == null) spot = new float[]{1f, 1f};   // bottom-right corner
        float sx = roamX != null ? clamp(roamX, b[0], b[2])
                : b[0] + spot[0] * (b[2] - b[0]);
        float sy = b[1] + spot[1] * (b[3] - b[1]);
        return new float[]{sx, sy};
    }

    private void place() {
        // Skipped during a drag or walk so that layout passes do not snap the figure back while it
        // moves.
        if (dragging || trip != null) return;
        float[] s = rest();
        if (s != null) moveTo(s[0], s[1]);
    }

    /**
     * Stores the new centre and converts it to translations. Horizontally the view's midpoint goes
     * on the centre; vertically the box's midpoint does, and the box starts padTop down. Example:
     * x 180, left 0, viewW 180 gives translationX 90.
     */
    private void moveTo(float x, float y) {
        centerX = x;
        centerY = y;
        View r = (View) getParent();
        // A tucked pet peeks in from the nearer edge, unless it is being held.
        float tuck = (r != null && x < r.getWidth() / 2f ? -1 : 1)
                * app.dp(46) * (tucked && !dragging && !held ? 1 : 0);
        setTranslationX(x + tuck - getLeft() - viewW / 2f);
        setTranslationY(y - getTop() - padTop - boxH / 2f);
        updateFace();
        if (bubble != null) bubble.position();
    }

    /** Faces left in the left 40 % of the parent; walks set it themselves. */
    private float face() {
        if (walkFace != null) return walkFace;
        View r = (View) getParent();
        return r != null && centerX < r.getWidth() * 0.4f ? -1f : 1f;
    }

    /** Tells the stage the direction only when it actually changed. */
    private void updateFace() {
        // lastFace is updated even when the stage is not ready; staged() resets it so the stage
        // still hears the direction later.
        float face = face();
        if (face == lastFace) return;
        lastFace = face;
        if (stage.ready()) stage.face(face);
    }

    // ---- tuck ------------------------------------------------------------------

    private void setTucked(boolean on) {
        // The flag flips before the NaN check, so an unplaced pet still applies or drops the tuck
        // offset at its next moveTo.
        if (tucked == on) return;
        tucked = on;
        float x = centerX, y = centerY;
        if (Float.isNaN(x)) return;
        View r = (View) getParent();
        float dir = r != null && x < r.getWidth() / 2f ? -1 : 1;
        float target = x + (on ? dir * app.dp(46) : 0) - getLeft() - viewW / 2f;
        // Cancels any running tuck or untuck so its end value does not overwrite the new target.
        animate().cancel();
        if (ValueAnimator.areAnimatorsEnabled()) {
            animate().translationX(target).alpha(on ? 0.55f : 1f)
                    .setDuration(320).start();
        } else {
            setTranslationX(target);
            setAlpha(on ? 0.55f : 1f);
        }
        // The tag stays hidden while walking even when untucking; finishTrip restores it.
        tag.animate().alpha(on || trip != null ? 0f : 1f)
                .setDuration(200).start();
        if (on) hideBubble();
        else showBubble();
        // Vertical position is set at once; only x and alpha animate.
        setTranslationY(y - getTop() - padTop - boxH / 2f);
    }

    /** Fraction-based resting spot, so size changes keep it in proportion. */
    private void remember() {
        // Stores the centre as a fraction of the bounds so a resized parent keeps the pet in
        // proportion. Example: centerX 180 in 58..302 stores 0.5. A collapsed range stores 1.
        // Clearing roamX and walkFace makes rest() use the new spot.
        float[] b = bounds();
        if (b == null || Float.isNaN(centerX)) return;
        float[] spot = new float[]{
            b[2] > b[0] ? (centerX - b[0]) / (b[2] - b[0]) : 1f,
            b[3] > b[1] ? (centerY - b[1]) / (b[3] - b[1]) : 1f};
        NativeTheme.rememberPetSpot(app, spotKey, spot);
        roamX = null;
        walkFace = null;
    }

    private void backToCorner() {
        // Forgetting the spot makes rest() fall back to the bottom-right default.
        NativeTheme.rememberPetSpot(app, spotKey, null);
        stopWalking();
        roamX = null;
        walkFace = null;
        place();
    }

    /** Back to the default corner, then a greeting from there. */
    void sendHome() {
        NativeTheme.sendPetHome(app, identity);
        prefs = NativeTheme.petPrefs(app, identity);
        backToCorner();
        // The greeting is delayed 300 ms so it starts after the move to the corner; as source 1 it
        // restarts even if "greet" is already playing.
        main.postDelayed(() -> perform("greet", true), 300);
    }

    // ---- lifecycle ---------------------------------------------------------------

    @Override protected void onAttachedToWindow() {
        // on is set first because onScreen(), used by the greeting and festive scheduling below,
        // requires it.
        super.onAttachedToWindow();
        on = true;
        // The newest attached pet becomes the one shown() returns.
        shown = new WeakReference<>(this);
        // Installing the window watcher starts the stream of window touches into watch().
        Watcher.install(app.getWindow(), this);
        life.start(this, identity);
        // The current title is taken as the baseline, so arriving on a page does not count as
        // navigation.
        title = String.valueOf(app.getTitle());
        getViewTreeObserver().addOnGlobalLayoutListener(navigation);
        startAmbient();
        // When the weather refresh completes it calls greetWeatherSoon; the 1200 ms post below
        // tries the clock and weather greetings as well.
        NativeWeatherCare.refresh(app, this::greetWeatherSoon);
        // Arriving is a moment: the clock and weather greet soon after.
        main.postDelayed(() -> {
            greetClockSoon(true);
            greetWeatherSoon();
        }, 1200);
        festiveSoon();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing on first makes any callback still running see onScreen() false.
        on = false;
        if (shown.get() == this) shown = new WeakReference<>(null);
        Watcher.release(app.getWindow(), this);
        getViewTreeObserver().removeOnGlobalLayoutListener(navigation);
        life.stop();
        // Drops every pending callback on the shared handler, including actEnd, so act may stay
        // set until the next attach plays something.
        main.removeCallbacksAndMessages(null);
        // Runs after the handler is cleared, so finishTrip's bubble and tag work see a detached
        // view.
        stopWalking();
        if (chat != null) chat.close();
        removeBubble();
        stage.destroy();
        super.onDetachedFromWindow();
    }

    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        // Reacts only to real changes.
        if (visibleNow == visible) return;
        visibleNow = visible;
        liveChanged();
        if (visible) {
            // Becoming visible restarts the stage with false as the third argument; a window
            // becoming shown passes true.
            stage.show(identity, style, false);
            // Coming back is a moment too.
            main.postDelayed(() -> {
                greetClockSoon(false);
                greetWeatherSoon();
            }, 500);
            festiveSoon();
        } else {
            stopWalking();
            // Hidden, not removed: the message stays with NativePetLife and showBubble can bring
            // the same view back.
            hideBubble();
        }
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        boolean shownWindow = visibility == VISIBLE;
        // Deduplicated like the aggregated visibility above.
        if (shownWindow == windowShown) return;
        windowShown = shownWindow;
        liveChanged();
        if (!shownWindow) stopWalking();
        else {
            if (visibleNow) stage.show(identity, style, true);
            NativeWeatherCare.refresh(app, this::greetWeatherSoon);
            greetClockSoon(true);
            greetWeatherSoon();
            // The return line is skipped while the pet sleeps, so a sleeping pet stays quiet.
            if (!NativePetLife.asleep)
                life.say(NativePetLife.Moment.RETURN, true);
        }
    }

    /** On screen and animators enabled: only then may the pet move. */
    private boolean live() {
        // Disabled system animations count as not live: walks jump instead of animating and the
        // stage is paused.
        return on && visibleNow && windowShown
                && ValueAnimator.areAnimatorsEnabled();
    }

    /** Whether the view is still part of the visible scene. Motion can stop
     *  while a bubble remains readable. */
    private boolean onScreen() {
        // Unlike live(), ignores the animator setting, so bubbles and greetings still appear when
        // motion is off.
        return on && visibleNow && windowShown;
    }

    private void liveChanged() {
        // Only a ready stage is paused; staged() applies the same check when the stage becomes
        // ready.
        if (stage.ready()) stage.pause(!live());
    }

    // ---- page change + Christmas presence ------------------------------------------

    /** Notices a page change through the activity title. */
    private void navigated() {
        // Runs on every global layout, so the equality test must stay cheap and return early when
        // nothing changed.
        String now = String.valueOf(app.getTitle());
        if (now.equals(title)) return;
        title = now;
        // Arriving on the home title prompts a navigation line unless theme.xiaodaren() holds.
        if (now.equals(app.t("首页", "首頁", "Home")) && !theme.xiaodaren())
            life.say(NativePetLife.Moment.NAVIGATE, false);
        if (festive && now.equals(app.t("我的", "我的", "Me"))
                && NativeChristmas.TALK.mayMine()) {
            // Removing before posting collapses several layouts on the Me page into one check 700
            // ms later.
            main.removeCallbacks(festiveMine);
            main.postDelayed(festiveMine, 700);
        }
    }

    private void festiveSoon() {
        // Runs once per view and only while on screen; a later visibility change calls it again if
        // the first call returned early.
        if (!festive || festiveSet || !onScreen()) return;
        festiveSet = true;
        // The arrival line is tried for up to a minute.
        if (NativeChristmas.TALK.mayArrive()) {
            // The arrival line is first tried 4 s after scheduling and then every 2.5 s while
            // blocked, until 60 s have passed.
            arrivalUntil = SystemClock.elapsedRealtime() + 60000;
            main.postDelayed(festiveArrival, 4000);
        }
        // The idle check starts 10 s later and reschedules itself.
        main.postDelayed(festiveIdle, 10000);
    }

    /** The moment-to-moment social guard: presentation, an open chat, another
     *  line, and the per-pet proactive setting all refuse. */
    private boolean mayTalkNow() {
        // The proactive setting is read on every call, so switching it off in Settings silences
        // festive lines at once.
        return onScreen() && !tucked && trip == null && !held && !dragging
                && !chatOpen() && life.message() == null
                && NativeTheme.petProactive(app);
    }

    private void festiveArrive() {
        // The session can withdraw the arrival between retries, which ends the retry chain.
        if (!NativeChristmas.TALK.mayArrive()) return;
        if (mayTalkNow()) festiveSay(NativeChristmasRules.Occasion.ARRIVE);
        else if (SystemClock.elapsedRealtime() < arrivalUntil)
            main.postDelayed(festiveArrival, 2500);
    }

    private void festiveIdleCheck() {
        NativeChristmasRules.Session t = NativeChristmas.TALK;
        // Stops for good once the session has counted two idle lines. Otherwise it polls every 10
        // s, whether or not it spoke this time.
        if (t.idle >= 2) return;
        if (t.mayIdle(SystemClock.elapsedRealtime()) && mayTalkNow())
            festiveSay(NativeChristmasRules.Occasion.IDLE);
        main.postDelayed(festiveIdle, 10000);
    }

    private void festiveMineNow() {
        // Gives up if the Me page has been left since the check was posted.
        if (!NativeChristmas.TALK.mayMine()
                || !String.valueOf(app.getTitle())
                        .equals(app.t("我的", "我的", "Me"))) return;
        if (!mayTalkNow()) {
            /* "Not now" rather than "never": retry while on screen. */
            if (onScreen()) main.postDelayed(festiveMine, 2000);
            return;
        }
        festiveSay(NativeChristmasRules.Occasion.MINE);
    }

    private void festiveSay(NativeChristmasRules.Occasion occasion) {
        String line = NativeChristmas.line(app, petId, occasion);
        if (line == null) return;
        /* Hold the weather line back so it follows this greeting. */
        NativePetLife.weatherAfter = Math.max(NativePetLife.weatherAfter,
                SystemClock.elapsedRealtime() + 40000);
        life.show(line, NativeChristmasRules.seconds(line));
        // The wuwu pet adds a face as source 3 only when the stage is ready, nothing is playing
        // and it is awake: "smirk" for idle lines and "cheeky" otherwise.
        if (wuwu && stage.ready() && act == null && !NativePetLife.asleep)
            perform(occasion == NativeChristmasRules.Occasion.IDLE
                    ? "smirk" : "cheeky", false, 3);
    }

    // ---- the stage ----------------------------------------------------------

    /** The animated stage came up (or went away): cross-fade the still
     *  picture and bring the stage up to the current state. */
    @Override public void staged(boolean ready) {
        // Cancels a running fade so a quick ready/not-ready flip ends on the right alpha.
        picture.animate().cancel();
        if (ValueAnimator.areAnimatorsEnabled())
            picture.animate().alpha(ready ? 0f : 1f).setDuration(280).start();
        else picture.setAlpha(ready ? 0 : 1);
        // When the stage goes away, only the still picture returns and nothing else is replayed.
        if (!ready) return;
        // Forces the next updateFace() to tell the new stage its direction.
        lastFace = 0f;
        // Brings the new stage up to date in order: pause state, facing, hold, then one pose. Rest
        // comes before a running act, and the current life pose is the fallback.
        stage.pause(!live());
        updateFace();
        if (held) stage.held(true);
        if (resting()) stage.life("resting", false);
        else if (act != null) stage.play(act);
        else stage.life(NativePetLife.rigName(life.life()), true);
    }

    /** A walk arrived. Stale ids from an earlier walk are ignored. */
    @Override public void arrived(int id) {
        // Stale or late reports are ignored by comparing the id with tripSerial.
        if (id != tripSerial || trip == null) return;
        ValueAnimator finished = trip;
        // trip is cleared before cancel(), so the animator's end callback sees a stale animator
        // and does not finish the walk a second time.
        trip = null;
        finished.cancel();
        finishTrip(tripTo);
    }

    private boolean resting() {
        // Rest counts if the life state is RESTING, the current act is "sleep" or the shared
        // asleep flag is set.
        return life.life() == NativePetLife.Life.RESTING || "sleep".equals(act)
                || NativePetLife.asleep;
    }

    @Override public void said(String message) {
        // NativePetLife calls this when it has a new line to show.
        showBubble();
    }

    @Override public void quiet() {
        // NativePetLife calls this when its line ends; the bubble view is removed, not just
        // hidden.
        removeBubble();
    }

    @Override public void lifeChanged(NativePetLife.Life value) {
        // The tag reads RESTING whenever resting() holds, even if the reported value differs.
        tagLine.setText(NativePetLife.tag(app, resting()
                ? NativePetLife.Life.RESTING : value));
        if (!stage.ready()) return;
        if (value == NativePetLife.Life.RESTING) {
            stage.life("resting", act != null);
            return;
        }
        // While an act, walk or hold is in progress only AWAKE reaches the stage, so a busy pose
        // is not replaced by a calmer life pose.
        if (act == null && trip == null && !held)
            stage.life(NativePetLife.rigName(value), false);
        else if (value == NativePetLife.Life.AWAKE) {
            stage.life("awake", true);
        }
    }

    // ---- life bubble: a sibling view that never takes a touch ------------

    private void showBubble() {
        String message = life.message();
        // With no message the bubble is removed. For any other reason it is only hidden, so the
        // same view and text return when the pet is free again.
        boolean hidden = message == null || tucked || trip != null || held
                || !onScreen() || chatOpen()
                || !(getParent() instanceof ViewGroup);
        if (hidden) {
            if (message == null) removeBubble();
            else if (bubble != null) bubble.setVisibility(GONE);
            return;
        }
        if (bubble == null) {
            bubble = new Bubble();
            ViewGroup root = (ViewGroup) getParent();
            // Inserted at the pet's index, so the bubble sits just below the pet in its parent's
            // drawing order.
            root.addView(bubble, root.indexOfChild(this),
                    new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        bubble.setText(message);
        bubble.setVisibility(VISIBLE);
        bubble.position();
    }

    private void hideBubble() {
        if (bubble != null) bubble.setVisibility(GONE);
    }

    private void removeBubble() {
        if (bubble == null) return;
        // Uses the bubble's own parent, which still works if the pet's parent is already gone.
        ViewGroup root = (ViewGroup) bubble.getParent();
        if (root != null) root.removeView(bubble);
        bubble = null;
    }

    private boolean chatOpen() {
        return chat != null && chat.isOpen();
    }

    // ---- touch: the pet's own gestures --------------------------------------

    @SuppressWarnings("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN outside the figure makes the touch pass to the views
        // behind, and the rest of that gesture never comes here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!onFigure(event.getX(), event.getY())) return false;
                // Raw screen coordinates are used because the view itself moves during a drag;
                // local coordinates would shift under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                downOnTag = event.getY() > padTop + side;
                // A pet not yet placed starts its drag from 0; each move clamps the result into
                // bounds anyway.
                startX = Float.isNaN(centerX) ? 0 : centerX;
                startY = Float.isNaN(centerY) ? 0 : centerY;
                dragging = false;
                scratched = false;
                main.postDelayed(longPress, 620);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float ddx = event.getRawX() - downX;
                float ddy = event.getRawY() - downY;
                // Moving more than 8 dp cancels the long press. A drag starts only past max(10 dp,
                // touch slop): at density 2 with a slop of 16 px, 17 px ends the long press and 21
                // px starts the drag.
                if (!dragging && Math.hypot(ddx, ddy) > app.dp(8))
                    main.removeCallbacks(longPress);   // a drift, not a hold
                if (!dragging && Math.hypot(ddx, ddy) < Math.max(app.dp(10),
                        ViewConfiguration.get(app).getScaledTouchSlop())) return true;
                if (!dragging) beginDrag(event.getRawX());
                float[] b = bounds();
                // Position is the centre at the down event plus the raw finger offset, clamped to
                // bounds on every move.
                if (b != null) moveTo(clamp(startX + ddx, b[0], b[2]),
                        clamp(startY + ddy, b[1], b[3]));
                // Count direction flips, for dizziness on drop.
                float dx = event.getRawX() - trackX;
                // The tracking point moves only after 6 dp of travel in one direction. A flip is
                // counted when that direction differs from the previous one, so right, left,
                // right, left, right gives 4 flips.
                if (Math.abs(dx) > app.dp(6)) {
                    float d = dx > 0 ? 1 : -1;
                    if (trackDir != 0 && d != trackDir) turns++;
                    trackX = event.getRawX();
                    trackDir = d;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                main.removeCallbacks(longPress);
                if (dragging) endDrag();
                else if (!scratched) {
                    long now = SystemClock.uptimeMillis();
                    // A tap on the tag chats at once. A second tap within the double-tap timeout
                    // cancels the pending single tap and plays; lastTap 0 makes a third tap start
                    // a new pair.
                    if (downOnTag) talk();   // the tag opens the chat
                    else if (now - lastTap < ViewConfiguration
                            .getDoubleTapTimeout()) {
                        main.removeCallbacks(singleTap);
                        lastTap = 0;
                        play();
                    } else {
                        lastTap = now;
                        main.postDelayed(singleTap,
                                ViewConfiguration.getDoubleTapTimeout());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends a drag but never counts as a tap or a long press.
                main.removeCallbacks(longPress);
                if (dragging) endDrag();
                return true;
            default:
                return true;
        }
    }

    /** Only the figure and a visible tag take touches; the rest of the
     *  large, transparent view lets them pass to what is behind. */
    private boolean onFigure(float x, float y) {
        // The figure square is accepted with a 4 dp inset at the left, right and top. The tag area
        // reaches 2 dp above and 42 dp below the figure's bottom.
        float cx = (viewW - side) / 2f, pad = app.dp(4);
        if (x >= cx + pad && x <= cx + side - pad
                && y >= padTop + pad && y <= padTop + side) return true;
        float tx = tag.getLeft(), ty = padTop + side;
        return tag.getVisibility() == View.VISIBLE
                && tag.getAlpha() > 0.5f
                && x >= tx && x <= tx + tag.getWidth()
                && y >= ty - app.dp(2) && y <= ty + app.dp(42);
    }

    // drag direction tracking
    private float trackX, trackDir;

    @Override public boolean performClick() {
        // Accessibility and programmatic clicks open the chat as a single tap would, but without
        // waiting for a double tap.
        super.performClick();
        talk();
        return true;
    }

    private void beginDrag(float rawX) {
        dragging = true;
        held = true;
        // Keeps a scrolling ancestor from taking over the gesture once the pet is picked up.
        getParent().requestDisallowInterceptTouchEvent(true);
        life.dismiss();
        stopWalking();
        act = null;
        // Drops the current act and every waiting cue so nothing plays while the pet is held.
        main.removeCallbacks(actEnd);
        cues.end();
        cues.clear();
        trackX = rawX;
        trackDir = 0;
        turns = 0;
        animate().cancel();
        setAlpha(1f);
        // The tuck is dropped without animation; moveTo during the drag places the view without a
        // tuck offset anyway.
        if (tucked) {
            tucked = false;
        }
        // Without a stage, a slight 1.06 scale on the picture shows the pet is lifted.
        if (stage.ready()) stage.held(true);
        else picture.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();
    }

    // ---- the gestures ---------------------------------------------------------

    /** Spinning (4 or more direction flips) gets dizzy on drop. */
    private void endDrag() {
        dragging = false;
        held = false;
        if (stage.ready()) stage.held(false);
        else picture.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
        // The drop spot is stored before any reaction pose so later layouts keep it there.
        remember();
        touched();
        // Four or more flips count as a spin: "shake" plus the dizzy line for 3.4 s. Otherwise a
        // happy or awkward pose and the drop moment.
        if (turns >= 4) {
            perform("shake", false);
            String line = NativePetCopy.line(app, "dizzy", identity);
            if (line != null) life.show(line, 3.4);
        } else {
            perform(wuwu ? "awkward" : "happy", false);
            life.say(NativePetLife.Moment.DROP, true);
        }
        // Queues an untuck 400 ms later; setTucked returns at once if the pet is not tucked.
        settleSoon(400);
    }

    private void scratch() {
        // A long press that fires mid-drag does nothing.
        if (dragging) return;
        // Makes the coming ACTION_UP skip tap handling.
        scratched = true;
        touched();
        perform("pet", false);
        life.say(NativePetLife.Moment.HELD, true);
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
    }

    private void play() {
        touched();
        life.dismiss();
        switch (identity) {
            case "wuwu":
                // Repeated pokes within 9 s escalate the reaction.
                long now = SystemClock.elapsedRealtime();
                // Pokes less than 9 s apart escalate: the first is "laugh", the third "skeptic"
                // with a poke line, and from the seventh on always "smirk". A gap over 9 s starts
                // again at "laugh".
                pokes = now - pokedAt > 9000 ? 0 : pokes + 1;
                pokedAt = now;
                perform(new String[]{"laugh", "knowing", "skeptic", "determined",
                        "sulk", "deadpan", "smirk"}[Math.min(pokes, 6)], false);
                if (pokes == 2 || pokes == 5)
                    life.say(NativePetLife.Moment.POKE, true);
                break;
            case "pri":
                // The "pri" pet plays "happy" with its line, and every other pet plays "play" with
                // its line.
                perform("happy", true);
                break;
            default:
                perform("play", true);
        }
    }

    private void talk() {
        // A due clock greeting comes before the chat; a sleeping pet wakes
        // quietly first.
        NativePetLife.Phase p = NativePetLife.phaseNow();
        // With no scene for the current phase, the tap goes straight to the chat.
        NativePetLife.Scene scene = NativePetLife.scene(p, wuwu);
        if (scene != null) {
            // A due clock greeting replaces the chat for this tap; a sleeping pet wakes silently
            // and the chat still opens.
            if (NativePetLife.due(app, p)) {
                rouse(p, scene, true);
                return;
            }
            if (NativePetLife.asleep) {
                rouse(p, scene, false);
            }
        }
        life.touched();
        openChat();
    }

    /** Opens the chat when the given pet id is this wuwu pet; returns
     *  whether it did. */
    boolean talkNow(String id) {
        // Only the wuwu pet whose id matches answers; it skips the clock greeting that talk() may
        // play first.
        if (!wuwu || !id.equals(petId))
            return false;
        lastTouch = SystemClock.elapsedRealtime();
        life.touched();
        openChat();
        return true;
    }

    private void openChat() {
        life.dismiss();
        stopWalking();
        // Any line is dismissed and any walk stopped first, even when the chat is already open.
        if (chatOpen()) return;
        chat = NativePetChat.open(app, wuwu ? null : identity, petId,
                new NativePetChat.Host() {
            @Override public void pose(String action) {
                // Poses asked for by the chat go to the arbiter as source 3.
                perform(action, false, 3);
            }

            @Override public void closed() {
                // Closing the chat counts as recent activity, so no ambient beat fires right after
                // it, and the festive session learns when the chat ended.
                lastAmbient = SystemClock.elapsedRealtime();
                lastTouch = lastAmbient;
                NativeChristmas.TALK.chatted(lastAmbient);
            }
        });
    }

    private void touched() {
        // Resets the idle clock and wakes the life state. wasResting is read before life.touched()
        // changes it.
        lastTouch = SystemClock.elapsedRealtime();
        boolean wasResting = life.life() == NativePetLife.Life.RESTING;
        life.touched();
        // "sleep" is cleared without ending its cue; the arbiter's cue lapses on its own time or
        // when actEnd fires.
        if ("sleep".equals(act)) act = null;
        tagLine.setText(NativePetLife.tag(app, life.life()));
        // A sleeping pet, or one resting in deep night, wakes up.
        NativePetLife.Phase p = NativePetLife.phaseNow();
        // Only a sleeping pet, or one that was resting during DEEP_NIGHT, is roused; otherwise the
        // touch ends here.
        if (!(NativePetLife.asleep
                || (wasResting && p == NativePetLife.Phase.DEEP_NIGHT))) return;
        NativePetLife.Scene s = NativePetLife.scene(p, wuwu);
        // A sleeping scene is roused with speech only when proactive talk is on; any other case
        // simply clears the asleep flag.
        if (s != null && s.asleep)
            rouse(p, s, NativeTheme.petProactive(app));
        else NativePetLife.asleep = false;
    }

    // ---- attention: notice touches anywhere in the window ------------------

    private float[] touchStart;
    private long lastFollow;

    /** Sees every touch the window dispatches; it notices, it never steals. */
    private void watch(MotionEvent e) {
        // Called from the window proxy before views get the touch; it only observes and never
        // consumes the event.
        if (!onScreen()) return;
        float ax = e.getRawX(), ay = e.getRawY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches on the pet itself are handled by its own gestures.
                if (onPetScreen(ax, ay)) { touchStart = null; return; }
                touchStart = new float[]{ax, ay};
                touchMoved = false;
                touched();
                life.dismiss();
                if (stage.ready()) {
                    // Look toward the touch, in figure-size units from the
                    // figure's centre, and back again a little later.
                    int[] at = new int[2];
                    getLocationOnScreen(at);
                    // The gaze is measured in figure sides from the figure's centre. A touch two
                    // sides to the right at the figure's height looks at (2, 0); the gaze returns
                    // 1.8 s later.
                    float ex = at[0] + viewW / 2f, ey = at[1] + padTop;
                    stage.look(new float[]{
                        (ax - ex) / side,
                        (ay - (ey + side / 2f)) / side});
                    main.removeCallbacks(lookBack);
                    main.postDelayed(lookBack, 1800);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Swipes up to 12 dp are ignored; past that the pet tucks aside unless held or
                // chatting.
                if (touchStart == null || Math.hypot(ax - touchStart[0],
                        ay - touchStart[1]) <= app.dp(12)) break;
                // A real swipe elsewhere: step aside.
                touchMoved = true;
                if (!held && !chatOpen()) {
                    main.removeCallbacks(settle);
                    stopWalking();
                    setTucked(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every release of a window touch schedules the untuck 1.6 s later, restarting the
                // wait if another swipe came first.
                if (tucked) settleSoon(1600);
                // Following answers only a plain tap: no movement, a real ACTION_UP, follow on, no
                // chat and more than 1.7 s since the last follow.
                if (touchStart != null && !touchMoved
                        && e.getActionMasked() == MotionEvent.ACTION_UP
                        && prefs.follow && !chatOpen()
                        && SystemClock.elapsedRealtime() - lastFollow > 1700) {
                    float[] spot = rest();
                    View r = (View) getParent();
                    if (spot != null && r != null) {
                        int[] root = new int[2];
                        r.getLocationOnScreen(root);
                        float tx = ax - root[0];
                        float reach = side * 3.2f;
                        // Taps within 80 dp of the current x are ignored. The step is capped at
                        // 3.2 figure sides: with side 100, rest x 100 and a tap at 600, the target
                        // becomes 420, and if that is refused, 260.
                        if (Math.abs(tx - spot[0]) > app.dp(80)) {
                            lastFollow = SystemClock.elapsedRealtime();
                            tx = spot[0] + Math.max(-reach, Math.min(reach, tx - spot[0]));
                            // If the full way is blocked, try half of it.
                            if (!walk(tx, false))
                                walk(spot[0] + (tx - spot[0]) / 2, false);
                        }
                    }
                }
                touchStart = null;
                break;
        }
    }

    private void lookBack() {
        // A null look returns the stage's gaze to neutral.
        if (stage.ready()) stage.look(null);
    }

    private void settleSoon(long ms) {
        // Each call replaces the pending untuck, so only the latest delay counts.
        main.removeCallbacks(settle);
        main.postDelayed(settle, ms);
    }

    /** Whether a screen point falls on the pet's box, with a small margin. */
    private boolean onPetScreen(float ax, float ay) {
        int[] root = new int[2];
        getLocationOnScreen(root);
        // Uses the view's on-screen location, which includes its translation, and covers figure
        // and tag with a 6 dp margin.
        float x = root[0] + (viewW - boxW) / 2f, y = root[1] + padTop;
        return ax >= x - app.dp(6) && ax <= x + boxW + app.dp(6)
                && ay >= y - app.dp(6) && ay <= y + boxH + app.dp(6);
    }

    // ---- the pose arbiter ---------------------------------------------------------

    /** Plays a pose, optionally with its line; the arbiter decides whether it
     *  plays now or waits behind the current cue. */
    void perform(String pose, boolean line) {
        // Source 1 is used by the pet's own gestures and by the send-home greeting.
        perform(pose, line, 1);
    }

    /**
     * The code uses source 1 for gestures, 2 for clock and weather greetings, 3 for chat and
     * festive poses and 4 for ambient, drift and roam. Any source but 1 is ignored if the same
     * pose is already playing.
     */
    void perform(String pose, boolean line, int source) {
        // Source 1 always restarts; others skip a repeat of the current act.
        if (source != 1 && pose.equals(act)) return;
        long now = SystemClock.elapsedRealtime();
        main.removeCallbacks(cueCheck);
        PetCueArbiter.Cue<PoseRequest> cue = cues.offer(
                new PoseRequest(pose, line), source, now);
        // A refused offer does not play now; waitForCue polls the arbiter again after the wait it
        // reports.
        if (cue == null) {
            waitForCue(now);
            return;
        }
        double clip = NativePetLife.duration(pose);
        // The cue is held for the clip length plus 0.1 s, so a 1.4 s clip holds for 1500 ms. A
        // pose with no known length gets 0.
        cues.begin(source, now, clip > 0
                ? Math.round((clip + 0.1) * 1000) : 0);
        // A pose stops any walk in progress, and serial rises so a later walk token can never
        // repeat an earlier one.
        stopWalking();
        serial++;
        act = pose;
        if (line) {
            String words = NativePetCopy.line(app, pose, identity);
            if (words != null) life.show(words, 3.4);
        }
        // Only "bell" and "greet" ring, and only with the sound pref on.
        if (("bell".equals(pose) || "greet".equals(pose)) && prefs.sound)
            NativePetSound.ring(identity);
        // Without a stage, the fallback hop runs only when motion is live.
        if (stage.ready()) stage.play(pose);
        else if (live()) hop();
        main.removeCallbacks(actEnd);
        // The act ends on the clock, after the clip's duration.
        if (clip > 0)
            main.postDelayed(actEnd, Math.round((clip + 0.1) * 1000));
    }

    private void waitForCue(long now) {
        main.removeCallbacks(cueCheck);
        // A negative wait means nothing is waiting, so no recheck is scheduled.
        long wait = cues.waitMs(now);
        if (wait >= 0) main.postDelayed(cueCheck, wait);
    }

    private void playWaitingCue() {
        long now = SystemClock.elapsedRealtime();
        PetCueArbiter.Cue<PoseRequest> cue = cues.next(now);
        if (cue == null) {
            waitForCue(now);
            return;
        }
        // The waiting cue keeps its original source. It is not played while held or off screen.
        if (onScreen() && !held)
            perform(cue.value.pose, cue.value.line, cue.source);
    }

    /** The no-stage fallback: a small hop in place. */
    private void hop() {
        // Cancelling and resetting first keeps a hop that interrupts another from ending higher
        // than it began.
        picture.animate().cancel();
        picture.setTranslationY(0);
        picture.animate().translationY(-app.dp(6)).setDuration(140)
                .withEndAction(() -> picture.animate().translationY(0)
                        .setDuration(220).start()).start();
    }

    // ---- walking ---------------------------------------------------------------

    /** Walks horizontally to the given x; false when it cannot go there. */
    private boolean walk(float tx, boolean urgent) {
        // Refuses when off screen, held or chatting, before the layout is known, for moves under 4
        // dp, and for destinations mostly over tappable views. False lets callers such as roam and
        // watch try another target.
        if (!onScreen() || held || chatOpen()) return false;
        float[] b = bounds();
        float[] spot = rest();
        if (b == null || spot == null) return false;
        tx = clamp(tx, b[0], b[2]);
        if (Math.abs(tx - spot[0]) < app.dp(4) || covers(tx, spot[1])) return false;
        // An accepted walk ends the current act and cue, so the ambient and drift guards see the
        // pet as busy only through trip.
        main.removeCallbacks(actEnd);
        act = null;
        cues.end();
        walkFace = tx > spot[0] ? -1f : 1f;
        updateFace();
        // Without live motion, just jump there.
        if (!live()) {
            roamX = tx;
            place();
            return true;
        }
        stopWalking();
        // The token ties the stage's walk to this animator; arrived() and travelled() ignore other
        // ids.
        int token = tripSerial = ++serial;
        tripFrom = spot[0];
        tripTo = tx;
        // strides is the distance in figure sides. Short trips use 2√((strides/pace)·0.3) s;
        // longer ones use 0.6 s plus (strides − 0.3·pace)/pace. For the default pet, 2 strides at
        // pace 0.42 give 5.06 s, plus 0.3 s, about 5362 ms.
        double strides = Math.abs(tx - tripFrom) / side;
        double pace = speed(strides, urgent);
        double march = strides < pace * 0.3
                ? 2 * Math.sqrt(strides / pace * 0.3)
                : 0.6 + Math.max(0, strides - pace * 0.3) / pace;
        double seconds = march + 0.3;
        // The stage walks on its own and reports the distance travelled;
        // otherwise the translation eases there with a little bob.
        boolean rigWalk = stage.startWalk(token, Math.abs(tx - tripFrom)
                / getResources().getDisplayMetrics().density, urgent, walkFace);
        hideBubble();
        tag.animate().alpha(0f).setDuration(200).start();
        trip = ValueAnimator.ofFloat(0, 1);
        long plainDuration = Math.round(seconds * 1000);
        // With the stage walking, the animator runs 2.5× that time plus 3 s, 16405 ms in the
        // example above, and mostly serves as a limit; arrived() can end the walk earlier.
        long rigDuration = Math.round(seconds * 2500 + 3000);
        trip.setDuration(rigWalk ? rigDuration : plainDuration);
        // A null interpolator makes the animator linear; easing, when used, comes from the cosine
        // below.
        trip.setInterpolator(null);
        trip.addUpdateListener(a -> {
            // Frames from an animator that is no longer the current trip are ignored.
            if (trip != a) return;
            float bridgePx = stage.travelled(token);
            float span = tripTo - tripFrom;
            float direction = span >= 0 ? 1f : -1f;
            float length = Math.abs(span);
            float x;
            // Stage travel in dp is turned into px and capped at the full span, so the pet never
            // overshoots tripTo.
            if (!Float.isNaN(bridgePx)) {
                x = tripFrom + direction
                        * Math.min(bridgePx * getResources().getDisplayMetrics().density,
                                length);
            } else {
                // The fallback eases with (1 − cos πp)/2 over plainDuration, half way at p = 0.5.
                // It reaches tripTo after plainDuration even when the animator runs longer.
                float p = Math.min(1f, (float) a.getCurrentPlayTime() / plainDuration);
                double phase = p * Math.PI;
                x = tripFrom + span * (float) (0.5 - Math.cos(phase) / 2);
                // The picture bobs up to 3 dp over max(2, 3·strides) half-sines, only when the
                // stage is not walking.
                if (!rigWalk) // No rig to bob — keep the fallback's footfall.
                    picture.setTranslationY(-(float) Math.abs(
                            Math.sin(phase * Math.max(2, strides * 3)))
                            * app.dp(3));
            }
            moveTo(x, centerY);
        });
        trip.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override public void onAnimationCancel(Animator a) {
                // Cancel also calls onAnimationEnd; the flag keeps a cancelled walk from finishing
                // here, since stopWalking and arrived finish it themselves.
                cancelled = true;
            }

            @Override public void onAnimationEnd(Animator a) {
                if (cancelled || trip != a) return;
                trip = null;
                finishTrip(tripTo);
            }
        });
        trip.start();
        return true;
    }

    /** Walking speed in figure widths per second, by pet and distance. */
    private double speed(double strides, boolean urgent) {
        // Speeds are in figure sides per second: wuwu 0.55 (1.6 urgent), pri 0.8 (1.4 urgent).
        // Other pets use 1.0 when urgent or over 2.6 sides, 0.42 over 1.2 sides, and 0.24 for
        // short hops.
        switch (identity) {
            case "wuwu":
                return urgent ? 1.6 : 0.55;
            case "pri":
                return urgent ? 1.4 : 0.8;
            default:
                if (urgent || strides > 2.6) return 1.0;
                if (strides > 1.2) return 0.42;
                return 0.24;
        }
    }

    private void finishTrip(float x) {
        // roamX keeps the pet where the walk stopped, so later place() calls through rest() do not
        // pull it back to the remembered spot.
        roamX = x;
        tripSerial = -1;
        picture.setTranslationY(0);
        moveTo(x, centerY);
        // The tag returns unless the pet is tucked, and the bubble comes back if a message is
        // waiting.
        tag.animate().alpha(tucked ? 0f : 1f).setDuration(200).start();
        showBubble();
    }

    private void stopWalking() {
        ValueAnimator a = trip;
        if (a == null) return;
        // trip is cleared before cancel() so the end callback and update listener treat the
        // animator as stale.
        trip = null;
        a.cancel();
        stage.stopWalk();
        // Stops at the live centre, or at the destination if the pet was never placed.
        float x = Float.isNaN(centerX) ? tripTo : centerX;
        finishTrip(x);
    }

    /** Whether the destination is covered by tappable views: overlap with
     *  views not under the pet's current spot counts, and all overlap counts
     *  when nothing is under the pet now. */
    private boolean covers(float x, float y) {
        // Compares the figure-sized box at the destination with the one at the current centre.
        View r = (View) getParent();
        if (!(r instanceof ViewGroup)) return false;
        int[] root = new int[2];
        r.getLocationOnScreen(root);
        // Rectangles are one figure side wide and boxH tall, offset by the parent's screen
        // position.
        Rect dest = new Rect(Math.round(root[0] + x - side / 2f),
                Math.round(root[1] + y - boxH / 2f),
                Math.round(root[0] + x + side / 2f),
                Math.round(root[1] + y + boxH / 2f));
        Rect here = new Rect(Math.round(root[0] + centerX - side / 2f),
                Math.round(root[1] + centerY - boxH / 2f),
                Math.round(root[0] + centerX + side / 2f),
                Math.round(root[1] + centerY + boxH / 2f));
        List<Rect> solids = new ArrayList<>();
        collect((ViewGroup) r, solids, 0);
        double area = Math.max(1.0, (double) dest.width() * dest.height());
        double blocking = 0, overlap = 0;
        boolean underHere = false;
        for (Rect solid : solids) {
            Rect mine = new Rect(solid);
            // intersect() overwrites mine with the overlap; an overlap under 1 px² does not count
            // as being under the current spot.
            boolean atHere = mine.intersect(here)
                    && mine.width() * mine.height() >= 1;
            underHere |= atHere;
            Rect there = new Rect(solid);
            if (!there.intersect(dest)) continue;
            double part = (double) there.width() * there.height();
            overlap += part;
            // Overlap from views that are not already under the pet counts as blocking.
            if (!atHere) blocking += part;
        }
        // && binds tighter than ||. With a 100×132 destination (13200 px²), a 2000 px² button not
        // under the current spot makes about 15 % blocking, over 0.12, so the walk is refused.
        return blocking / area > 0.12 || overlap / area > 0.12 && !underHere;
    }

    private void collect(ViewGroup g, List<Rect> out, int depth) {
        // Recursion stops past depth 24 or once more than 400 rectangles are collected.
        if (depth > 24 || out.size() > 400) return;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // The pet and its own bubble are skipped, as are views not VISIBLE or under 5 % alpha.
            if (c == this || c == bubble || c.getVisibility() != VISIBLE
                    || c.getAlpha() < 0.05f) continue;
            // Clickable views and text fields count, taken by their visible rectangle. Groups are
            // searched further even when they are clickable themselves.
            if (c.isClickable() || c instanceof EditText) {
                Rect box = new Rect();
                if (c.getGlobalVisibleRect(box)) out.add(box);
            }
            if (c instanceof ViewGroup) collect((ViewGroup) c, out, depth + 1);
        }
    }

    // ---- idle life ---------------------------------------------------------------

    private void startAmbient() {
        // Removing first keeps a single ambient chain even if attach runs twice.
        main.removeCallbacks(ambient);
        main.postDelayed(ambient, 1500);
    }

    /** Wanders a short way along the page, or looks around when blocked. */
    void roam(boolean urgent) {
        float[] b = bounds();
        float[] spot = rest();
        if (b == null || spot == null) return;
        // Urgent roams go 2.4 figure sides. Others go 0.55 + 0.12·((7·idleTurn) % 5) sides, from
        // 0.55 to 1.03; idleTurn 3 gives 21 % 5 = 1, so 0.67 sides.
        float span = side * (urgent ? 2.4f : 0.55f
                + 0.12f * ((idleTurn * 7) % 5));
        // Away from a near edge; otherwise alternating.
        float dir = spot[0] > b[2] - side * 0.9f ? -1
                : spot[0] < b[0] + side * 0.9f || idleTurn % 2 == 1 ? 1 : -1;
        // Full, shorter, the other way, then longer tries.
        float[][] tries = {
        {dir, 1f}, {dir, 0.6f}, {-dir, 1f}, {-dir, 0.6f},
            {dir, 1.6f}, {-dir, 1.6f}};
        // The first target walk() accepts wins; if all six are refused, the pet only looks around.
        for (float[] t : tries)
            if (walk(spot[0] + t[0] * span * t[1], urgent)) return;
        perform("look", false, 4);
    }

    // ---- clock greeting --------------------------------------------------------

    private void greetClockSoon(boolean fresh) {
        if (!onScreen()) return;
        // A fresh arrival is reported to NativePetLife before the phase is read.
        if (fresh) NativePetLife.arrive();
        NativePetLife.Phase p = NativePetLife.phaseNow();
        NativePetLife.Scene scene = NativePetLife.scene(p, wuwu);
        if (scene == null) {
            // Outside any scene the shared asleep flag is cleared, so a pet brought back in
            // daytime is not left sleeping.
            NativePetLife.asleep = false;
            return;
        }
        if (NativePetLife.asleep) {
            // Already asleep: settle into rest right away.
            tagLine.setText(NativePetLife.tag(app, NativePetLife.Life.RESTING));
            if (stage.ready()) stage.life("resting", false);
        }
        if (!NativeTheme.petProactive(app)
                || !NativePetLife.due(app, p)) return;
        // Keep the weather line back until the clock greeting has spoken.
        NativePetLife.weatherAfter = Math.max(NativePetLife.weatherAfter,
                SystemClock.elapsedRealtime() + 14000);
        // A new token cancels earlier clock attempts and drifts still pending.
        tryClock(++token, p, scene, 0);
    }

    /**
     * Shared by tryClock, rouse and drift: every new greeting or rouse increments it, and pending
     * callbacks with an older value stop.
     */
    private int token;

    private void tryClock(int t, NativePetLife.Phase p,
            NativePetLife.Scene s, int tries) {
        // At most 10 attempts, each 3.2 s after the last for a sleeping scene and 1.8 s otherwise,
        // so up to 18 s for an awake one.
        if (tries >= 10) return;
        main.postDelayed(() -> {
            // Stops if superseded, off screen, no longer proactive, no longer due or past its
            // phase.
            if (t != token || !onScreen()
                    || !NativeTheme.petProactive(app)
                    || !NativePetLife.due(app, p)
                    || NativePetLife.phaseNow() != p) return;
            // A busy pet postpones the greeting instead of dropping it.
            if (chatOpen() || held || tucked) {
                tryClock(t, p, s, tries + 1);
                return;
            }
            rouse(p, s, true);
        }, s.asleep ? 3200 : 1800);
    }

    /** @param speak whether to say the clock line along with the greeting. */
    private void rouse(NativePetLife.Phase p, NativePetLife.Scene s,
            boolean speak) {
        // Incrementing the token cuts short any drift or clock attempt from an earlier rouse.
        int t = ++token;
        NativePetLife.asleep = false;
        lastTouch = lastAmbient = SystemClock.elapsedRealtime();
        life.touched();
        // Sleeping scenes drowse the life state before their greeting pose.
        if (s.asleep) life.drowse();
        // The clock line is fetched only when speaking, and is shown for 7.5 s after the greeting
        // pose is offered as source 2.
        String lull = speak ? NativePetLife.sayClock(app, p) : null;
        perform(s.greet, false, 2);
        if (lull != null) life.show(lull, 7.5);
        // Then the scene's drift poses, one after another.
        drift(t, p, s, 0, NativePetLife.duration(s.greet)
                + (lull != null ? 7.6 : 3.2), lull != null);
    }

    private void drift(int t, NativePetLife.Phase p,
            NativePetLife.Scene s, int i, double after, boolean speak) {
        main.postDelayed(() -> {
            // The chain ends when the token moves on, the pet leaves the screen or the phase
            // changes.
            if (t != token || !onScreen()
                    || !(NativePetLife.phaseNow() == p)) return;
            if (i < s.drift.length) {
                String b = s.drift[i];
                // A busy pet skips this drift pose but keeps the schedule; each next pose waits
                // the previous clip plus 16 s. For a 3 s spoken greeting, the first pose comes at
                // 10.6 s and the second 16 s after the first pose's clip.
                if (act == null && !held && !chatOpen() && trip == null
                        && !tucked) {
                    life.drowse();
                    perform(b, false, 4);
                }
                drift(t, p, s, i + 1,
                        NativePetLife.duration(b) + 16, speak);
            } else if (speak) {
                // After the drift, the weather line gets its turn.
                long wait = NativePetLife.weatherAfter
                        - SystemClock.elapsedRealtime();
                main.postDelayed(this::greetWeatherSoon,
                        Math.max(0, wait) + 500);
            }
        }, i < s.drift.length ? Math.round(after * 1000) : 0);
    }

    // ---- weather --------------------------------------------------------------

    private int weatherToken;
    private void greetWeatherSoon() {
        if (!onScreen() || !NativeTheme.petProactive(app)) return;
        // Nothing is scheduled unless a weather greeting is due now.
        if (NativeWeatherCare.due(app) == null) return;
        tryWeather(++weatherToken, 0);
    }

    private void tryWeather(int t, int tries) {
        // At most 8 attempts 2.4 s apart, so about 19 s in all, each rechecking that the greeting
        // is still due.
        if (tries >= 8) return;
        main.postDelayed(() -> {
            if (t != weatherToken || !onScreen()
                    || !NativeTheme.petProactive(app)) return;
            NativeWeatherCare.Care care = NativeWeatherCare.due(app);
            if (care == null) return;
            /* Not while busy, asleep, or before the weather hold ends. */
            if (chatOpen() || held || tucked
                    || SystemClock.elapsedRealtime()
                            < NativePetLife.weatherAfter
                    || NativePetLife.asleep) {
                tryWeather(t, tries + 1);
                return;
            }
            // The greeting is marked before it is shown, so a later refresh does not offer the
            // same care again.
            NativeWeatherCare.greeted(app, care);
            stopWalking();
            life.show(care.line, 6.0);
            // With motion off, the line still shows but no gesture plays.
            if (!live()) return;
            perform(NativeWeatherCare.gesture(care.kind()), false, 2);
        }, 2400);
    }

    // ---- shared ----------------------------------------------------------------------

    private static float clamp(float v, float lo, float hi) {
        // The inner max keeps hi at least lo, so clamp(5, 10, 3) returns 10 rather than 3.
        return Math.max(lo, Math.min(v, Math.max(lo, hi)));    // safe when hi < lo
    }

    /**
     * lastTap is the uptime of a single tap waiting for a second. pokes and pokedAt hold the wuwu
     * poke streak.
     */
    private long lastTap;
    private int pokes;
    private long pokedAt;

    /** Wraps the window callback to see every dispatched touch, then passes
     *  each call on to the original callback. */
    private static final class Watcher implements InvocationHandler {
        private final Window.Callback original;
        private WeakReference<NativePlatformPet> pet =
                new WeakReference<>(null);

        private Watcher(Window.Callback original) {
            this.original = original;
        }

        static void install(Window window, NativePlatformPet pet) {
            Window.Callback current = window.getCallback();
            if (current == null) return;
            // A Watcher already in place is given the new pet, so repeated attaches never stack
            // proxies.
            if (Proxy.isProxyClass(current.getClass())
                    && Proxy.getInvocationHandler(current)
                    instanceof Watcher) {
                ((Watcher) Proxy.getInvocationHandler(current))
                        .pet = new WeakReference<>(pet);
                return;
            }
            Watcher watcher = new Watcher(current);
            watcher.pet = new WeakReference<>(pet);
            window.setCallback((Window.Callback) Proxy
                    .newProxyInstance(NativePlatformPet.class.getClassLoader(),
                            new Class[]{Window.Callback.class}, watcher));
        }

        static void release(Window window, NativePlatformPet pet) {
            Window.Callback current = window.getCallback();
            if (current == null || !Proxy.isProxyClass(current.getClass())
                    || !(Proxy.getInvocationHandler(current)
                    instanceof Watcher)) return;
            Watcher watcher = (Watcher) Proxy
                    .getInvocationHandler(current);
            // Only the pet that is still registered is cleared, so a newer pet's registration
            // survives an older pet's detach.
            if (watcher.pet.get() == pet) watcher.pet = new WeakReference<>(null);
        }

        @Override public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // Only single-argument dispatchTouchEvent calls are watched, and the watch runs before
            // the original dispatch.
            if ("dispatchTouchEvent".equals(method.getName())
                    && args != null && args.length == 1
                    && args[0] instanceof MotionEvent) {
                NativePlatformPet current = pet.get();
                if (current != null) {
                    try {
                        current.watch((MotionEvent) args[0]);
                    } catch (RuntimeException ignored) {
                        // Watching must never break the window's own input.
                    }
                }
            }
            try {
                // Every call, watched or not, goes on to the original callback with its arguments
                // unchanged.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception the original
                // callback threw.
                throw e.getCause() != null ? e.getCause() : e;
            }
        }
    }

    // ---- the speech bubble ------------------------------------------------------

    /** A sibling in the parent, placed beside or above/below the pet from
     *  its centre; it never takes a touch except on its close button. */
    private final class Bubble extends FrameLayout {
        final TextView text;

        Bubble() {
            super(app);
            setClipToPadding(false);
            text = app.label("", 12, theme.ink, false);
            text.setLineSpacing(app.dp(4), 1f);
            // The 26 dp end padding keeps text clear of the 31 dp close button laid over the
            // top-end corner.
            text.setPadding(app.dp(14), app.dp(12), app.dp(26), app.dp(12));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(app.dp(14));
            // The panel colour, made opaque.
            bg.setColor(theme.panel | 0xFF000000);
            bg.setStroke(Math.max(1, app.dp(1)),
                    NativeTheme.alpha(theme.ink,
                            theme.light ? 0.18 : 0.30));
            text.setBackground(bg);
            text.setElevation(app.dp(6));
            // A polite live region lets screen readers announce each new line without
            // interrupting.
            text.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // The close button, above the text in the top-end corner.
            TextView close = app.label("×", 14, theme.muted, false);
            close.setGravity(Gravity.CENTER);
            close.setContentDescription(
                    app.t("关闭", "關閉", "Close"));
            // Closing dismisses the line in NativePetLife, which owns the message.
            close.setOnClickListener(v -> life.dismiss());
            close.setElevation(app.dp(7));
            addView(close, new LayoutParams(app.dp(31), app.dp(31),
                    Gravity.END | Gravity.TOP));
        }

        void setText(String value) {
            // Text passes through NativePetText.speech before display.
            text.setText(NativePetText.speech(value));
        }

        /**
         * Goes beside the figure when the side away from the parent's centre has at least 150 dp,
         * otherwise above or below it. Width is the text's natural width, between 64 dp and 220
         * dp. Example at density 1: parent 360, centerX 300, side 100 gives figureL 250 and 228 px
         * free on the left, so the bubble sits left of the figure, up to 220 px wide.
         */
        void position() {
            View r = (View) getParent();
            if (r == null || Float.isNaN(centerX)) return;
            int W = r.getWidth();
            float figureL = centerX - side / 2f, figureR = centerX + side / 2f;
            float figureTop = centerY - boxH / 2f;
            // Lean away from the centre of the parent.
            boolean onRight = centerX > W / 2f;
            float avail = onRight
                    ? figureL - app.dp(10) - app.dp(12)
                    : W - app.dp(12) - figureR - app.dp(10);
            // Beside the pet when there is room; otherwise above it, or
            // below it when too close to the top.
            boolean beside = avail >= app.dp(150);
            int maxW = beside ? (int) Math.min(app.dp(220), avail) : app.dp(220);
            // Measured at most maxW wide first to find the natural width before fixing it.
            text.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = Math.max(app.dp(64), Math.min(maxW, text.getMeasuredWidth()));
            r.getLocationOnScreen(new int[2]);
            // When the figure's top is within 160 dp of the parent's top padding, the bubble goes
            // 8 dp under the box; otherwise it ends 10 dp above the figure top.
            boolean below = !beside && figureTop - r.getPaddingTop() < app.dp(160);
            float tx, ty = figureTop;
            if (beside) {
                tx = onRight ? figureL - app.dp(10) - w : figureR + app.dp(10);
            } else {
                // Placed over the figure, the bubble is centred on it and clamped 12 dp inside the
                // parent's edges.
                tx = clamp(centerX - w / 2f, app.dp(12),
                        W - app.dp(12) - w);
            }
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Layout params change only when the width actually differs, avoiding a relayout on
            // every reposition.
            if (lp != null && lp.width != w) {
                lp.width = w;
                setLayoutParams(lp);
            }
            int mw = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            int mh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measured again at the exact width, because the height above the figure depends on
            // how the text wraps.
            measure(mw, mh);
            // Vertical placement needs the measured height.
            if (!beside) {
                ty = below ? centerY + boxH / 2f + app.dp(8)
                        : figureTop - app.dp(10) - getMeasuredHeight();
            }
            // Translations are measured from the bubble's layout position, as the pet does with
            // its own.
            setTranslationX(tx - getLeft());
            setTranslationY(ty - getTop());
        }

        @Override @SuppressWarnings("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // The bubble body never consumes touches, so they reach what lies behind it; the close
            // button is a child with its own click listener.
            return false;
        }
    }
}
