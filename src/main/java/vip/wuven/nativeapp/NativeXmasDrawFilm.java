/*
 * Runs a full-screen card-draw presentation on the activity's overlay host. start() fades in a
 * dark veil and plays two shuffle rounds. The server's answer then arrives through answered() or
 * failed(). Two conditions gate progress: ready (the shuffle has finished) and result (the answer
 * is present). Whichever arrives second calls pop(), which scatters the side cards, lifts the
 * center card and posts reveal(), touch() and done() on the root view's handler. The phase string,
 * the gone flag and the running animator list are shared by every step, so a tap to skip, the back
 * key or a late answer can cut in without replaying an effect. dismiss() tears everything down and
 * hands control to a Host callback.
 */
package vip.wuven.nativeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Property;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全屏抽奖播映：洗牌、等待服务器结果、翻牌揭晓，再给出后续操作。
 * 规则与结果都来自服务器，这里只负责呈现。
 */
final class NativeXmasDrawFilm {

    private static final String TAG = "WuvenXmasDraw";
    /** 舞台边长上限（dp） */
    private static final int LANDSCAPE_CAP_DP = 440;
    /** 牌面宽占舞台边长的比例 */
    private static final float CARD = 0.55F;
    /** 花环占舞台边长的比例 */
    private static final float BAND = 1.04F;
    /** 牌与花环中心的垂直位置（舞台高度的比例） */
    private static final float STAGE_DECK_TOP = 0.48F;
    /** 三张牌静止时的缩放 */
    static final float DECK = 0.74F;
    /** 提示与错误文字的颜色 */
    private static final int TEXT = 0xFFFBF1DC;

    /** 默认柔和曲线：转入、归位这类状态切换 */
    private static final TimeInterpolator SOFT = new PathInterpolator(0.2F, 0.8F, 0.2F, 1.0F);
    /** 翻牌曲线 */
    private static final TimeInterpolator FLIP = new PathInterpolator(0.30F, 0.70F, 0.20F, 1.0F);
    /** 洗牌转位 */
    private static final TimeInterpolator SHUFFLE = new PathInterpolator(0.45F, 0.0F, 0.25F, 1.0F);
    private static final TimeInterpolator EASE_OUT = new PathInterpolator(0.0F, 0.0F, 0.58F, 1.0F);
    /** 对称往返的平滑缓动 */
    private static final TimeInterpolator EASE_IN_OUT = new PathInterpolator(0.42F, 0.0F, 0.58F, 1.0F);

    /** 槽位 → 静止站位 [左, 中, 右]，牌索引固定，只换槽位 */
    private static final float[] SPOT_X = {-0.270F, 0.000F, 0.270F};
    /**
     * Tilt in degrees per slot: the side slots lean outward by the same amount and the middle
     * stays upright. SPOT_Y below is also indexed by slot, as a fraction of size. SPOT_Z is in dp
     * of translationZ, so the middle card sits 4dp above the two side cards.
     */
    private static final float[] SPOT_TILT = {-11.0F, 0.0F, 11.0F};
    private static final float[] SPOT_Y = {0.035F, 0.0F, 0.035F};
    private static final float[] SPOT_Z = {0F, 4F, 0F};

    private final NativeActivity app;
    final String key;
    private final Host host;
    /**
     * When true, start() skips the shuffle and marks ready at once, pop() fades the result in
     * instead of flipping it, and skip() ignores taps.
     */
    private final boolean reduced;

    private final float density;

    /** 舞台边长（像素），整场比例都由它定 */
    private final int size;

    private final FrameLayout root;
    private final Sparks sparks;
    private final FrameLayout scene;
    private final TextView hint;
    private final LinearLayout actions;
    private final FrameLayout closeButton;
    /** 播映期间被藏起来的其它浮层，退场时放回 */
    private final List<View> hidden = new ArrayList<>();

    private final Rays rays;
    private final Band band;
    private final Light light;

    /**
     * Index 1 is the only card that holds both a back and a front face and is the one revealed.
     * Indexes 0 and 2 hold only a back. A card's index never changes; only the slot it stands in
     * does.
     */
    private final FrameLayout[] cards = new FrameLayout[3];
    private final FrameLayout back;
    private final FrameLayout front;

    /** 每张牌当前所在的槽位 */
    private final int[] spot = {1, 0, 2};
    /**
     * Every animator started through play() is kept here, and each removes itself when it ends.
     * loop goes through play() and is listed; turning is started directly and is not, so
     * stopLoop() is needed to stop the band spin.
     */
    private final List<Animator> running = new ArrayList<>();
    /** 等待结果时中央牌的摆动循环 */
    private Animator loop;
    /** 等待结果时花环的匀速旋转 */
    private Animator turning;
    private final Meter meter = new Meter();
    /**
     * These are held in fields so that removeCallbacks receives the same instance that was posted.
     * A fresh method reference would not match it, and the delayed step would still fire.
     */
    private final Runnable revealLater = this::reveal, touchLater = this::touch;
    private final Runnable doneLater = this::done, readyLater = this::ready;
    /**
     * Delayed haptic runnables from shuffle() and touch(). dismiss() removes each one so that none
     * fires after the overlay has closed.
     */
    private final List<Runnable> ticks = new ArrayList<>();

    /**
     * Set at most once, by answered(). After it or error is set, both answered() and failed()
     * return early, so exactly one outcome wins.
     */
    private JSONObject result;
    private String error;
    /**
     * reveal() proceeds only in "pop". done() and skip() refuse to run again once the phase is
     * "done" or "error", and back() uses those two phases to decide between closing and skipping.
     */
    private String phase; // shuffle / wait / pop / reveal / done / error
    /**
     * ready means the shuffle has finished. popped stops pop() from running twice. touched stops
     * the celebration from repeating. gone is set by dismiss() and is checked first by every
     * delayed step.
     */
    private boolean ready, popped, touched, gone;

    NativeXmasDrawFilm(NativeActivity app, String key, boolean reduced, Host host) {
        this.app = app;
        this.key = key;
        this.reduced = reduced;
        this.host = host;
        density = app.getResources().getDisplayMetrics().density;

        // 舞台边长按屏幕 dp 取较小一边，再封顶
        Configuration cfg = app.getResources().getConfiguration();
        // Example: a 411 x 891 dp portrait screen gives 345.24 and 445.5. The smaller value,
        // 345.24, is under the 440 cap, so at density 2.625 size becomes round(906.255) = 906 px.
        float width = cfg.screenWidthDp * 0.84F;
        float height = cfg.screenHeightDp * 0.50F;
        size = Math.round(density * Math.min(Math.min(width, height), LANDSCAPE_CAP_DP));

        root = new FrameLayout(app);
        root.setClipChildren(false); // 牌飞出舞台时不被裁掉
        root.setClickable(true); // 遮罩接住点按，底下的界面点不到
        root.setFocusable(true);
        root.setContentDescription(app.t("抽取", "抽取", "Drawing a card"));
        // Every tap on the veil goes through skip(), which does nothing until a result has
        // arrived.
        root.setOnClickListener(v -> skip());

        // Children are stacked in the order they are added: veil at the bottom, then the particle
        // layer, then the centered column holding the stage and actions, then the hint and close
        // button on top.
        root.addView(new Veil(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sparks = new Sparks();
        root.addView(sparks, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout column = new LinearLayout(app);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setClipChildren(false);
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The stage is a size x size square. Everything inside it is placed by fractions of size,
        // so the layout scales as one piece.
        scene = new FrameLayout(app);
        scene.setClipChildren(false);
        column.addView(scene, new LinearLayout.LayoutParams(size, size));

        // The rays view is 2.4 times the stage width and spills far outside it. It stays visible
        // only because scene, column and root all disable child clipping.
        rays = new Rays();
        rays.setAlpha(0F);
        place(scene, rays, 0.5F, STAGE_DECK_TOP, size * 2.4F);
        band = new Band(app, false);
        place(scene, band, 0.5F, STAGE_DECK_TOP, size * BAND);
        light = new Light();
        light.setAlpha(0F);
        light.setScaleX(0.4F);
        light.setScaleY(0.4F);
        // The glow is centered slightly above the deck point (0.46 against 0.48) and starts
        // invisible at scale 0.4 until pop() animates it.
        place(scene, light, 0.5F, 0.46F, size * 0.7F);

        // Example: size 906 gives a 498 x 664 px card. leftMargin is round(204) = 204 and
        // topMargin is round(434.88 - 332) = 103, so every card is centered on the deck point
        // before any translation.
        int cardWidth = Math.round(size * CARD);
        int cardHeight = Math.round(cardWidth * 4 / 3F);
        for (int index = 0; index < 3; index++) {
            FrameLayout card = new FrameLayout(app);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(cardWidth, cardHeight);
            layout.leftMargin = Math.round((size - cardWidth) / 2F);
            layout.topMargin = Math.round(size * STAGE_DECK_TOP - cardHeight / 2F);
            // A centered pivot makes rotation, scale and the rotationY flip all turn around the
            // card's middle.
            card.setPivotX(cardWidth / 2F);
            card.setPivotY(cardHeight / 2F);
            // A large camera distance flattens the perspective of the rotationY flip. Scaling it
            // by density and densityDpi keeps the effect proportional across screens.
            card.setCameraDistance(1200F * density * app.getResources().getDisplayMetrics().densityDpi / 72F);
            card.setElevation(10F * density);
            card.setOutlineSpotShadowColor(0xFF000000);
            card.setOutlineAmbientShadowColor(0xFF000000);
            cards[index] = card;
            scene.addView(card, layout);
        }
        // 侧牌只有背面；中央牌正反两面叠着，翻牌时切换
        for (int index: new int[]{0, 2}) {
            View face = new View(app);
            face.setBackground(NativeMystic.tarotBack(app, index == 0 ? 2 : 1));
            cards[index].addView(face, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        FrameLayout center = cards[1];
        back = new FrameLayout(app);
        back.setBackground(NativeMystic.tarotBack(app, 0));
        center.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        front = new FrameLayout(app);
        front.setBackground(frontFace(cardWidth, cardHeight));
        front.setVisibility(View.INVISIBLE); // 翻牌之前看不见正面
        center.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The center card starts turned to 180° so that its back faces the viewer. reveal()
        // animates rotationY back to 0.
        center.setRotationY(180F);
        // Cards start in slots {1, 0, 2}. Each shuffle round moves a card from slot s to (s + 2) %
        // 3, so card 1 goes 0 → 2 → 1 and ends in the middle after the two rounds.
        for (int index = 0; index < 3; index++) {
            stand(cards[index], spot[index]);
        }
        // Bitmaps are drawn on a worker thread. Until they arrive, the band, rays and sparks views
        // draw nothing or fall back to painting lazily.
        paintAhead();

        column.addView(new View(app), new LinearLayout.LayoutParams(1, dp(12)));

        actions = new LinearLayout(app);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER_HORIZONTAL);
        // The minimum height reserves room, so the column's height, and with it the centered
        // stage, shifts less when buttons are added later.
        actions.setMinimumHeight(dp(106));
        actions.setAlpha(0F); // 揭晓后才浮上来
        // Example: on a 1080 px wide screen at density 2.625, dp(40) = 105 and dp(340) = 893, so
        // the action column is min(975, 893) = 893 px wide.
        int wide = Math.min(app.getResources().getDisplayMetrics().widthPixels - dp(40), dp(340));
        column.addView(actions, new LinearLayout.LayoutParams(wide, ViewGroup.LayoutParams.WRAP_CONTENT));

        hint = new TextView(app);
        hint.setText(app.t("轻点跳过", "輕點跳過", "Tap to skip"));
        hint.setTextSize(12F);
        hint.setLetterSpacing(0.12F);
        hint.setTextColor(0x99F6E7C2);
        hint.setGravity(Gravity.CENTER);
        hint.setVisibility(View.INVISIBLE);
        // The hint is hidden from accessibility because the root's content description and the
        // spoken announcements already carry the state.
        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        closeButton = new FrameLayout(app);
        GradientDrawable close = new GradientDrawable();
        close.setShape(GradientDrawable.OVAL);
        close.setColor(0x40000000);
        close.setStroke(Math.max(1, dp(1)), 0x40F3D48F);
        closeButton.setBackground(close);
        closeButton.addView(new NativeIcon(app, 10, 0xFFF6E7C2),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        closeButton.setContentDescription(app.t("关闭", "關閉", "Close"));
        closeButton.setOnClickListener(v -> dismiss(host::closed));
        closeButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
        corner.rightMargin = dp(14);
        root.addView(closeButton, corner);

        // 关闭按钮与提示避开系统栏和刘海
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Before API 30 the system window insets stand for the bars and cutout.
            Insets inset = Build.VERSION.SDK_INT < 30 ? insets.getSystemWindowInsets()
                    : insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            FrameLayout.LayoutParams buttonGeometry = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            buttonGeometry.topMargin = Math.max(dp(14), inset.top + dp(8));
            closeButton.setLayoutParams(buttonGeometry);
            FrameLayout.LayoutParams hintGeometry = (FrameLayout.LayoutParams) hint.getLayoutParams();
            hintGeometry.bottomMargin = Math.max(dp(18), inset.bottom + dp(12));
            hint.setLayoutParams(hintGeometry);
            return insets;
        });
    }

    /** 把一张牌摆到某个槽位的静止站位：位置、倾角、缩放与高度 */
    private void stand(View card, int slot) {
        card.setTranslationX(SPOT_X[slot] * size);
        card.setTranslationY(SPOT_Y[slot] * size);
        card.setRotation(SPOT_TILT[slot]);
        card.setScaleX(DECK);
        card.setScaleY(DECK);
        card.setTranslationZ(SPOT_Z[slot] * density);
    }

    /**
     * Call this once after construction. It attaches root to the overlay host and registers back()
     * as the overlay's back handler. It then starts either the shuffle or, in reduced mode, marks
     * ready at once so the first answer pops immediately.
     */
    void start() {
        app.overlayHost().addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        app.overlayShown(root, this::back);
        root.requestApplyInsets();
        meter.start();
        root.setAlpha(0F);
        // Other overlay children are hidden only in the end action. They stay visible under the
        // veil while it fades in and disappear once it is opaque.
        root.animate().alpha(1F).setDuration(240).setInterpolator(EASE_OUT)
                .withEndAction(this::hideBehind).start();
        if (reduced) {
            // 减少动态效果：打开即已就绪
            phase = "wait";
            ready = true;
        } else {
            phase = "shuffle";
            // 花环转一整圈
            ObjectAnimator spin = ObjectAnimator.ofFloat(band, View.ROTATION,
                    band.getRotation(), band.getRotation() + 360F);
            spin.setDuration(800);
            spin.setInterpolator(EASE_IN_OUT);
            play(spin);
            // Over the same 800 ms, the band pulses to 1.06× scale at the midpoint and settles at
            // 0.9 alpha.
            play(keyed(band, 800,
                    frames(View.ALPHA, EASE_OUT, new float[]{0F, 0.4F, 1F}, 1F, 1F, 0.9F),
                    frames(View.SCALE_X, EASE_IN_OUT, new float[]{0F, 0.5F, 1F}, 1F, 1.06F, 1F),
                    frames(View.SCALE_Y, EASE_IN_OUT, new float[]{0F, 0.5F, 1F}, 1F, 1.06F, 1F)));
            NativeFeel.select(root);
            // Each round lasts 350 ms. The first runs from 100 to 450 ms and the second from 450
            // to 800 ms, so readyLater at 850 ms fires just after the last card lands.
            shuffle(100);
            shuffle(450);
            root.postDelayed(readyLater, 850);
        }
    }

    /**
     * 一轮洗牌：每张牌移到下一个槽位，途中抬起并加一点倾斜，
     * 槽位表随之更新。
     */
    private void shuffle(long delay) {
        // The loop variable indexes cards, not slots. The snapshot lets every card read its
        // position from before the round while spot is being rewritten.
        int[] before = spot.clone();
        for (int slot = 0; slot < 3; slot++) {
            int from = before[slot];
            // Trace: slot 0 → 2, 2 → 1, 1 → 0. The left card goes to the right, the right card to
            // the middle, and the middle card to the left.
            int to = (from + 2) % 3; // 左中右循环一格
            spot[slot] = to;
            FrameLayout card = cards[slot];
            float[] at = {0F, 0.5F, 1F};
            // The card heading to the middle rises 0.07·size and passes highest in Z (14dp). The
            // card leaving the left dips 0.07·size and goes under (−2dp). The card leaving the
            // middle lifts slightly (5dp). This keeps the three paths from crossing flat.
            float liftTo = to == 1 ? -0.07F : from == 0 ? 0.07F : -0.02F; // 途中的垂直位置
            float rise = to == 1 ? 14F : from == 0 ? -2F : 5F; // 途中的高度
            int dir = to == 1 ? -5 : 4;
            // The midpoint keyframe sits halfway in X. Example: left to right runs −0.27·size, 0,
            // 0.27·size, with an extra tilt of dir degrees added to the averaged angle.
            ObjectAnimator animator = keyed(card, 350,
                    frames(View.TRANSLATION_X, SHUFFLE, at,
                            size * SPOT_X[from], (SPOT_X[from] + SPOT_X[to]) / 2F * size, SPOT_X[to] * size),
                    frames(View.TRANSLATION_Y, SHUFFLE, at,
                            SPOT_Y[from] * size, liftTo * size, SPOT_Y[to] * size),
                    frames(View.ROTATION, SHUFFLE, at,
                            SPOT_TILT[from], (SPOT_TILT[from] + SPOT_TILT[to]) / 2F + dir, SPOT_TILT[to]),
                    frames(View.TRANSLATION_Z, SHUFFLE, at,
                            SPOT_Z[from] * density, rise * density, SPOT_Z[to] * density));
            animator.setStartDelay(delay);
            play(animator);
        }
        // The haptic fires 160 ms into the 350 ms round, near the middle of the motion.
        Runnable tick = () -> NativeFeel.play(root, NativeFeel.Moment.SELECT);
        ticks.add(tick);
        root.postDelayed(tick, delay + 160);
    }

    /** 服务器返回了抽奖结果 */
    void answered(JSONObject result) {
        // An answer is ignored after dismissal, after an earlier answer, or after a failure has
        // been shown.
        if (gone || this.result != null || error != null) {
            return;
        }
        this.result = result;
        // The front face is built as soon as the answer arrives, so the content exists before any
        // flip or fade can show it.
        buildFront();
        // The skip hint appears only once a result exists, because skip() ignores taps before
        // then.
        if (!reduced) {
            hint.setVisibility(View.VISIBLE);
            hint.setAlpha(0F);
            hint.animate().alpha(1F).setDuration(300).start();
        }
        // If the shuffle is still running, ready() will call pop() when it ends.
        if (ready) {
            pop();
        }
    }

    /** 洗牌结束：结果已到就开牌，否则进入等待循环 */
    private void ready() {
        if (gone) {
            return;
        }
        ready = true;
        // ready is still recorded, but an error screen is already up, so no wait loop starts.
        if (error != null) {
            return;
        }
        if (result != null) {
            pop();
            return;
        }
        phase = "wait";
        // 等待结果时花环匀速转圈
        ObjectAnimator spin = ObjectAnimator.ofFloat(band, View.ROTATION,
                band.getRotation(), band.getRotation() + 360F);
        spin.setDuration(1400);
        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatCount(ObjectAnimator.INFINITE);
        turning = spin;
        spin.start();
        // Each 420 ms cycle tilts the card to −1.6° and then +1.6° while lifting it by 1% of size,
        // returning to rest at both ends so the repeats join smoothly.
        float[] at4 = {0F, 0.25F, 0.75F, 1F};
        FrameLayout card = cards[1];
        // 中央牌轻轻摆动
        ObjectAnimator bob = keyed(card, 420,
                frames(View.ROTATION, EASE_IN_OUT, at4, 0F, -1.6F, 1.6F, 0F),
                frames(View.TRANSLATION_Y, EASE_IN_OUT, at4, 0F, size * -0.010F, size * -0.010F, 0F));
        // The animation repeats forever. Cancelling it in stopLoop() also ends it, which removes
        // it from running through play()'s listener.
        bob.setRepeatCount(ObjectAnimator.INFINITE);
        loop = bob;
        play(bob);
    }

    /** 结果与就绪都到了之后开牌 */
    private void pop() {
        if (popped) {
            return;
        }
        popped = true;
        // Stops the waiting spin and bob before the pop animators start from the card's current
        // values.
        stopLoop();
        String outcome = kind();
        // No touch() is posted on this branch, so the reduced path shows no coin rain or confetti,
        // only the haptic from NativeFeel.reveal.
        if (reduced) {
            // 减少动态效果：侧牌淡出，中央牌直接以正面淡入
            phase = "reveal";
            NativeFeel.reveal(root);
            for (int index: new int[]{0, 2}) {
                cards[index].animate().alpha(0F).setDuration(300).start();
            }
            band.animate().alpha(0.35F).setDuration(400).start();
            FrameLayout card = cards[1];
            card.setAlpha(0F);
            card.setTranslationX(0F);
            card.setTranslationY(0F);
            card.setRotation(0F);
            card.setScaleX(1F);
            card.setScaleY(1F);
            showFront();
            card.animate().alpha(1F).setDuration(450).setInterpolator(EASE_OUT).start();
            root.postDelayed(doneLater, 650);
            return;
        }
        phase = "pop";
        NativeFeel.reveal(root);
        // Cancels any shuffle leftovers so the scatter and lift begin from the current property
        // values.
        cancelRunning();
        FrameLayout card = cards[1];
        // 侧牌向外散开淡出
        for (int index: new int[]{0, 2}) {
            View side = cards[index];
            // Each side card flies outward according to the sign of its current X. At size 906 it
            // ends at ±398.6 px, and its tilt doubles, for example −11° to −22°.
            float direction = side.getTranslationX() < 0 ? -0.440F : 0.440F;
            ObjectAnimator out = ObjectAnimator.ofPropertyValuesHolder(side,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                            side.getTranslationX(), direction * size),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, side.getTranslationY(), size * 0.080F),
                    PropertyValuesHolder.ofFloat(View.ALPHA, side.getAlpha(), 0F),
                    PropertyValuesHolder.ofFloat(View.ROTATION, side.getRotation(), side.getRotation() * 2));
            out.setDuration(520);
            out.setInterpolator(SOFT);
            play(out);
        }
        // 中央牌升起、摆正、放大
        ObjectAnimator pop = ObjectAnimator.ofPropertyValuesHolder(card,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, card.getTranslationX(), 0F),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, card.getTranslationY(), size * -0.030F),
                PropertyValuesHolder.ofFloat(View.ROTATION, card.getRotation(), 0F),
                PropertyValuesHolder.ofFloat(View.SCALE_X, card.getScaleX(), 1F),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, card.getScaleY(), 1F),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Z, card.getTranslationZ(), 12F * density));
        pop.setDuration(640);
        pop.setInterpolator(SOFT);
        play(pop);
        // 花环放大到 1.20× 并淡到 0.35
        Band band = this.band;
        // The band's alpha starts from its current value, peaks at 1 at 30% of the run, and ends
        // at 0.35 with 1.20× scale. These are the same end values skip() sets directly.
        play(keyed(band, 900,
                frames(View.ALPHA, EASE_OUT, new float[]{0F, 0.30F, 1F}, band.getAlpha(), 1F, 0.35F),
                frames(View.SCALE_X, EASE_OUT, new float[]{0F, 0.30F, 1F}, 1F, 1.14F, 1.20F),
                frames(View.SCALE_Y, EASE_OUT, new float[]{0F, 0.30F, 1F}, 1F, 1.14F, 1.20F)));
        // 牌后的光晕：快速亮满再回落
        final float[] PEAK = {0F, 0.18F, 1F};
        play(keyed(light, 1500,
                frames(View.ALPHA, EASE_OUT, PEAK, 0F, 1F, 0.6F),
                frames(View.SCALE_X, EASE_OUT, PEAK, 0.3F, 1.3F, 1.7F),
                frames(View.SCALE_Y, EASE_OUT, PEAK, 0.3F, 1.3F, 1.7F)));
        // Rays appear only when something was won. An expert_call peaks at 0.95 alpha and other
        // prizes at 0.80, and both settle at 0.32, which matches skip().
        if (!"none".equals(outcome)) {
            ObjectAnimator beam = ObjectAnimator.ofPropertyValuesHolder(rays,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2F, 1F),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2F, 1F),
                    PropertyValuesHolder.ofFloat(View.ROTATION, 0F, 40F));
            beam.setDuration(2200);
            beam.setInterpolator(EASE_OUT);
            play(beam);
            float strong = "expert_call".equals(outcome) ? 0.95F : 0.80F;
            play(keyed(rays, 2200, frames(View.ALPHA, EASE_OUT, new float[]{0F, 0.2F, 1F}, 0F, strong, 0.32F)));
        }
        // 从牌中心迸出粒子
        float[] from = point(card, 0.5F, 0.5F);
        sparks.burst(from[0], from[1], "none".equals(outcome));
        // Timeline: the flip starts at 380 ms and ends by 1180 ms, the celebration follows at 1250
        // ms, and the actions appear at 1800 ms.
        root.postDelayed(revealLater, 380);
        root.postDelayed(touchLater, 1250);
        root.postDelayed(doneLater, 1800);
    }

    /** 翻牌：转过 90° 时正反面切换 */
    private void reveal() {
        // Runs only from the pop phase, so a skip or an error that has already moved the phase on
        // turns this into a no-op.
        if (gone || !"pop".equals(phase)) {
            return;
        }
        phase = "reveal";
        FrameLayout card = cards[1];
        ObjectAnimator flip = ObjectAnimator.ofFloat(card, View.ROTATION_Y, 180F, 0F);
        flip.setDuration(800);
        flip.setInterpolator(FLIP);
        // Example: as the value runs from 180 to 0, the back shows until the angle drops below
        // 90°, and then the front takes over.
        flip.addUpdateListener(animator -> faces((Float) animator.getAnimatedValue()));
        flip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // This also runs when cancelRunning() cancels the flip, because a cancel ends the
                // animator. skip() then forces faces(0) after the cancel.
                faces(card.getRotationY());
            }
        });
        play(flip);
        if ("none".equals(kind())) {
            // 没中奖时正面轻轻晃一下
            int height = card.getLayoutParams().height;
            float[] at = {0F, 0.30F, 0.60F, 1F};
            ObjectAnimator nod = keyed(front, 1000,
                    frames(View.ROTATION, EASE_IN_OUT, at, 0F, -3F, 2.4F, 0F),
                    frames(View.TRANSLATION_Y, EASE_IN_OUT, at, 0F, height * -0.020F, 0F, 0F));
            // 850 ms is just past the 800 ms flip, so the nod starts once the face is square to
            // the viewer.
            nod.setStartDelay(850); // 翻面到位之后再晃
            play(nod);
        }
    }

    /** 揭晓后的庆祝效果与触感，按奖品类型区分 */
    private void touch() {
        if (gone || touched) {
            return;
        }
        touched = true;
        String outcome = kind();
        if ("coins".equals(outcome)) {
            sparks.coins();
            NativeFeel.success(root);
            // 金币落下时再补两下轻触感
            for (int delay : new int[]{90, 180}) {
                Runnable chime = () -> NativeFeel.play(root, NativeFeel.Moment.SELECT);
                ticks.add(chime);
                root.postDelayed(chime, delay);
            }
        } else if ("expert_call".equals(outcome)) {
            // Confetti launches from a point 55% down the center card, with each stream offset
            // sideways by 42% of the card's unscaled width.
            float[] from = point(cards[1], 0.5F, 0.55F);
            sparks.confetti(from[0], from[1], cards[1].getWidth() * 0.42F);
            NativeFeel.success(root);
        } else {
            NativeFeel.select(root);
        }
    }

    /** 露出结果与操作区 */
    private void done() {
        // This can be reached from doneLater, from skip() and after a reduced pop; the phase check
        // keeps the actions from being built twice.
        if (gone || "done".equals(phase) || "error".equals(phase)) {
            return;
        }
        phase = "done";
        meter.mark();
        hint.animate().cancel();
        hint.setVisibility(View.INVISIBLE);
        actions.removeAllViews();
        // Captured now so the booking callback later receives the drawn result object.
        JSONObject drawn = draw();
        String outcome = kind();
        if ("expert_call".equals(outcome)) {
            addAction(app.t("现在填写预约", "現在填寫預約", "Book it now"), true,
                    () -> dismiss(() -> host.fill(drawn)));
            addAction(app.t("稍后", "稍後", "Later"), false, () -> dismiss(host::closed));
        } else {
            addAction(app.t("收下", "收下", "Keep it"), true, () -> dismiss(host::closed));
            if ("coins".equals(outcome)) {
                addAction(app.t("查看钱包", "查看錢包", "View wallet"), false,
                        () -> dismiss(host::wallet));
            }
        }
        // 还有剩余次数且允许再抽时给出入口
        JSONObject state = result == null ? null : result.optJSONObject("state");
        JSONArray unused = state == null ? null : state.optJSONArray("unused");
        int remaining = unused == null ? 0 : unused.length();
        if (remaining > 0 && state.optBoolean("canDraw")) {
            String count = String.valueOf(remaining);
            addAction(app.t("再抽一次（还有 " + count + " 次）", "再抽一次（還有 " + count + " 次）",
                    "Draw again (" + count + " left)"), false, () -> dismiss(host::next));
        }
        showActions();
        root.announceForAccessibility(app.t("你抽到了", "你抽到了", "You drew") + " "
                + NativeXmasDraw.prizeName(prize(), app.locale()));
    }

    /** 请求失败：错误在抽取区内呈现 */
    void failed(String message) {
        if (gone || result != null || error != null) {
            return;
        }
        // error is set before the screen is shown, so later answered() or failed() calls return
        // early.
        error = NativeXmasDrawRules.errorCode(message);
        showError();
    }

    private void showError() {
        if (gone) {
            return;
        }
        phase = "error";
        // Stops a pending shuffle end from starting the wait loop behind the error message.
        root.removeCallbacks(readyLater);
        stopLoop();
        cancelRunning();
        // spot was updated when each shuffle round was scheduled, so stand() snaps the cards to
        // where the scheduled rounds would have left them, even if those rounds were cut short.
        for (int index = 0; index < 3; index++) {
            stand(cards[index], spot[index]);
        }
        hint.setVisibility(View.INVISIBLE);
        NativeFeel.warning(root);
        actions.removeAllViews();
        TextView message = new TextView(app);
        message.setText(NativeXmasDraw.errorText(app, error));
        message.setTextColor(TEXT);
        message.setTextSize(15F);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(4), 1F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        actions.addView(message, params);
        // A sign-in error offers a sign-in action; any other code offers only Close.
        if ("sign_in".equals(error)) {
            addAction(app.t("登录", "登入", "Sign in"), true, () -> dismiss(host::signIn));
        } else {
            addAction(app.t("关闭", "關閉", "Close"), true, () -> dismiss(host::closed));
        }
        showActions();
        root.announceForAccessibility(message.getText());
    }

    private void showActions() {
        actions.setTranslationY(dp(12));
        actions.animate().alpha(1F).translationY(0F)
                .setDuration(350).setInterpolator(EASE_OUT).start();
        // The close button becomes visible only here, after the result or an error is shown.
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setAlpha(0F);
        closeButton.animate().alpha(1F).setDuration(250).start();
    }

    /** 轻点跳过：直接跳到揭晓后的终态 */
    private void skip() {
        // A tap does nothing before a result exists, in reduced mode, or once the result or error
        // screen is already up.
        if (gone || result == null || reduced || "done".equals(phase) || "error".equals(phase)) {
            return;
        }
        // touchLater is not removed here. If the pop had already happened, the celebration still
        // fires at its scheduled time, and touch() guards against repeating.
        root.removeCallbacks(readyLater);
        root.removeCallbacks(revealLater);
        root.removeCallbacks(doneLater);
        stopLoop();
        cancelRunning();
        // 还没开牌就跳过时，补上庆祝效果
        boolean settled = popped;
        popped = true;
        for (int index: new int[]{0, 2}) {
            cards[index].setAlpha(0F);
        }
        // Each property is set to the end value of the pop and flip animations: the card raised by
        // 3% of size at 12dp elevation, the glow at 0.6 alpha and 1.7× scale, and the rays at 0.32
        // alpha and 40°. The band gets 0.35 alpha and 1.2× scale.
        cards[1].setAlpha(1F);
        cards[1].setTranslationX(0F);
        cards[1].setTranslationY(size * -0.030F);
        cards[1].setTranslationZ(12F * density);
        cards[1].setRotation(0F);
        cards[1].setScaleX(1F);
        cards[1].setScaleY(1F);
        cards[1].setRotationY(0F);
        front.setRotation(0F);
        front.setTranslationY(0F);
        faces(0F);
        light.setAlpha(0.6F);
        light.setScaleX(1.7F);
        light.setScaleY(1.7F);
        boolean quiet = "none".equals(kind());
        rays.setAlpha(quiet ? 0F : 0.32F);
        rays.setScaleX(1F);
        rays.setScaleY(1F);
        rays.setRotation(40F);
        band.setAlpha(0.35F);
        band.setScaleX(1.2F);
        band.setScaleY(1.2F);
        // When the skip comes before the pop, the celebration runs right away instead of waiting
        // for a timer.
        if (!settled) {
            root.removeCallbacks(touchLater);
            touch();
        }
        done();
    }

    /** 返回键：揭晓或出错之后关闭，之前则跳过 */
    private void back() {
        // Once the result or error is showing, back closes the overlay; before that, it acts like
        // a tap to skip.
        if ("done".equals(phase) || "error".equals(phase)) {
            dismiss(host::closed);
        } else {
            skip();
        }
    }

    private void dismiss(Runnable after) {
        if (gone) {
            return;
        }
        gone = true;
        // Every delayed step is removed first, so nothing posted earlier can touch views after
        // teardown begins.
        for (Runnable pending: ticks) {
            root.removeCallbacks(pending);
        }
        root.removeCallbacks(readyLater);
        root.removeCallbacks(revealLater);
        root.removeCallbacks(touchLater);
        root.removeCallbacks(doneLater);
        stopLoop();
        meter.stop(kind(), reduced);
        // Hidden overlay siblings come back before the fade-out, so they appear underneath as the
        // veil fades.
        showBehind();
        app.overlayShown(null, null);
        // root stops catching taps, so touches reach the views below during the 160 ms fade.
        root.setClickable(false);
        root.animate().cancel();
        // Animators and particles are stopped only after the fade, so the scene stays in motion
        // while it disappears. Then root is detached if its parent is a FrameLayout.
        root.animate().alpha(0F).setDuration(160)
                .withEndAction(() -> {
                    cancelRunning();
                    sparks.stop();
                    if (root.getParent() instanceof FrameLayout) {
                        ((FrameLayout) root.getParent()).removeView(root);
                    }
                }).start();
        // The Host callback runs at once, not after the fade.
        after.run();
    }

    /**
     * True from construction until dismiss() begins.
     */
    boolean open() {
        return !gone;
    }

    /** 淡入完成后藏起浮层里其它可见的界面 */
    private void hideBehind() {
        if (gone) {
            return;
        }
        FrameLayout layer = app.overlayHost();
        for (int index = 0; index < layer.getChildCount(); index++) {
            View child = layer.getChildAt(index);
            if (child != root && child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.INVISIBLE);
                hidden.add(child);
            }
        }
    }

    /**
     * Restores only views that are still INVISIBLE. A view that something else has meanwhile set
     * to GONE or VISIBLE keeps its state.
     */
    private void showBehind() {
        for (View covered: hidden) {
            if (covered.getVisibility() == View.INVISIBLE) {
                covered.setVisibility(View.VISIBLE);
            }
        }
        hidden.clear();
    }

    // =========================================================================
    // 牌面
    // =========================================================================

    private JSONObject draw() {
        // The drawn object sits under the "result" key of the server payload; the prize sits under
        // "prize" inside it.
        return result == null ? null : result.optJSONObject("result");
    }

    private JSONObject prize() {
        JSONObject value = draw();
        return value == null ? null : value.optJSONObject("prize");
    }

    /** 奖品类型：none / coins / expert_call 等 */
    private String kind() {
        JSONObject value = prize();
        // A missing prize is passed to NativeXmasDrawRules.kind as an empty string.
        return NativeXmasDrawRules.kind(value == null ? "" : value.optString("kind"));
    }

    /** 按结果搭出牌的正面：奖品图、标题与说明 */
    private void buildFront() {
        JSONObject value = prize();
        String outcome = kind();
        LinearLayout face = new LinearLayout(app);
        face.setOrientation(LinearLayout.VERTICAL);
        face.setGravity(Gravity.CENTER);
        face.setPadding(dp(12), dp(12), dp(12), dp(14));

        // The artwork square is 44% of the card's layout width, for example 219 px for a 498 px
        // card.
        int art = Math.round(cards[1].getLayoutParams().width * 0.44F);
        LinearLayout.LayoutParams artSize = new LinearLayout.LayoutParams(art, art);
        artSize.bottomMargin = dp(4);
        if ("expert_call".equals(outcome)) {
            face.addView(NativeXmasDraw.callSeal(app, art), artSize);
        } else {
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            app.loadImage(image, NativeXmasDrawRules.prizeArt(outcome), 720);
            face.addView(image, artSize);
        }

        TextView label = cardText(app.t("你抽到了", "你抽到了", "You drew"), 12F, 0xFF8A6A2C);
        label.setLetterSpacing(0.20F);
        face.addView(label, wrap(4));

        TextView title = cardText(NativeXmasDraw.prizeName(value, app.locale()), 19F, 0xFF3A2408);
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setLineSpacing(0F, 1.05F);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        face.addView(title, wrap(4));

        TextView detail = cardText(description(outcome), 11.5F, 0xFF6B5330);
        detail.setLineSpacing(dp(1), 1F);
        detail.setMaxLines(3);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        face.addView(detail, wrap(0));

        front.addView(face, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Builds one spoken description of the whole face from the three texts, since the image is
        // hidden from accessibility.
        front.setContentDescription(label.getText() + " " + title.getText() + "。" + detail.getText());
    }

    private String description(String outcome) {
        switch (outcome) {
            case "coins":
                return app.t("已存入你的钱包。", "已存入你的錢包。", "Now in your wallet.");
            case "expert_call":
                return app.t("选好达人和时间，工作人员会和你确认。",
                        "選好達人和時間，工作人員會和你確認。",
                        "Choose an expert and a time that suits you; our team will confirm it with you.");
            // Covers "none" and every kind that has no case of its own.
            default:
                return app.t("这次是一份心意，谢谢你来。",
                        "這次是一份心意，謝謝你來。",
                        "A small thank-you this time. Thank you for being here.");
        }
    }

    private TextView cardText(String content, float size, int color) {
        TextView view = new TextView(app);
        view.setText(content);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout.LayoutParams wrap(int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottom);
        return params;
    }

    private void showFront() {
        cards[1].setRotationY(0F);
        faces(0F);
    }

    /** 按翻转角在正反面间切换 */
    private void faces(float rotation) {
        // Example: 120° shows the back and 60° shows the front. Exactly 90° counts as the back.
        boolean toward = Math.abs(rotation) < 90F;
        front.setVisibility(toward ? View.VISIBLE : View.INVISIBLE);
        back.setVisibility(toward ? View.INVISIBLE : View.VISIBLE);
    }

    // =========================================================================
    // 小件
    // =========================================================================

    private void addAction(String label, boolean primary, Runnable click) {
        TextView view = new TextView(app);
        view.setText(label);
        view.setTextSize(15F);
        view.setLetterSpacing(0.04F);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(20), dp(8), dp(20), dp(8));
        GradientDrawable shape;
        if (primary) {
            shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFF3CC, 0xFFD9A84A});
            view.setTextColor(0xFF3A2306);
        } else {
            shape = new GradientDrawable();
            shape.setColor(0x12FFFFFF);
            shape.setStroke(Math.max(1, dp(1)), 0x66F3D48F);
            view.setTextColor(0xFFFBEED0);
        }
        // A radius of 999dp is larger than half of any button height, so the shape is always a
        // full pill.
        shape.setCornerRadius(dp(999));
        // The ripple uses the gradient shape as its content and has no mask, so the ripple is
        // bounded by that content.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null));
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            // The tap haptic plays before the action, because the action usually dismisses the
            // overlay.
            NativeFeel.tap(v);
            click.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        actions.addView(view, params);
    }

    /** 把一个正方形子视图以舞台比例坐标为中心放进去 */
    private void place(FrameLayout host, View child, float fx, float fy, float widthPx) {
        // Example: rays at size 906 are 2174 px wide, with leftMargin round(453 − 1087.2) = −634
        // and topMargin round(434.88 − 1087.2) = −652. Negative margins let the view extend past
        // the stage.
        int measured = Math.round(widthPx);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(measured, measured);
        layout.leftMargin = Math.round(size * fx - widthPx / 2F);
        layout.topMargin = Math.round(size * fy - widthPx / 2F);
        host.addView(child, layout);
    }

    /** 某个视图内一点在 root 坐标系中的位置 */
    private float[] point(View anchor, float fraction, float baseline) {
        int[] shell = new int[2];
        int[] local = new int[2];
        root.getLocationInWindow(shell);
        anchor.getLocationInWindow(local);
        // Subtracting root's window position converts to root coordinates, which match the
        // full-screen Sparks view. Width and height are scaled, and the fractions are measured
        // from the reported top-left corner.
        float left = local[0] - shell[0];
        float top = local[1] - shell[1];
        float width = anchor.getWidth() * anchor.getScaleX();
        float height = anchor.getHeight() * anchor.getScaleY();
        return new float[]{left + width * fraction, top + height * baseline};
    }

    /** 牌的正面底：暖色径向渐变加两道边框 */
    private Drawable frontFace(int width, int height) {
        GradientDrawable plate = new GradientDrawable();
        plate.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        plate.setColors(new int[]{0xFFFFF8E6, 0xFFF3E2BD, 0xFFE2C48B},
                new float[]{0F, 0.58F, 1F});
        plate.setGradientCenter(0.5F, 0.18F); // 光源偏上
        // Example: for a 498 x 664 card, the radius is hypot(249, 544.48) ≈ 598.7 px, which
        // reaches the bottom corners from the raised center.
        plate.setGradientRadius((float) Math.hypot(width / 2F, height * 0.82F));
        plate.setCornerRadius(dp(18));
        plate.setStroke(Math.max(1, dp(1)), 0xFFFFF3D0);

        GradientDrawable edge = new GradientDrawable();
        edge.setColor(0);
        edge.setCornerRadius(dp(13));
        edge.setStroke(Math.max(1, dp(1)), 0x80C9A45A);

        GradientDrawable head = new GradientDrawable();
        head.setColor(0);
        head.setCornerRadius(dp(17));
        head.setStroke(dp(4), 0xFFFFF9EA);

        // Layers draw in order: the gradient plate, then a thick light ring inset 1dp, then a thin
        // darker line inset 6dp.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{plate, head, edge});
        layers.setLayerInset(1, dp(1), dp(1), dp(1), dp(1));
        layers.setLayerInset(2, dp(6), dp(6), dp(6), dp(6));
        return layers;
    }

    /** 同一属性的多段动画用一条关键帧链写完，每段使用给定的插值器 */
    private static PropertyValuesHolder frames(
        Property<View, Float> property,
        TimeInterpolator forward,
        float[] fractions,
        float... values) {
        // The first keyframe needs no interpolator. Each later keyframe's interpolator shapes the
        // segment leading into it. values must have at least as many entries as fractions.
        Keyframe[] keys = new Keyframe[fractions.length];
        for (int index = 0; index < fractions.length; index++) {
            keys[index] = Keyframe.ofFloat(fractions[index], values[index]);
            if (index > 0) {
                keys[index].setInterpolator(forward);
            }
        }
        return PropertyValuesHolder.ofKeyframe(property, keys);
    }

    private static ObjectAnimator keyed(View target, long duration, PropertyValuesHolder... holders) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, holders);
        animator.setDuration(duration);
        // A linear overall timing leaves the easing entirely to the per-keyframe interpolators set
        // by frames().
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    private void play(ObjectAnimator animator) {
        running.add(animator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ended) {
                running.remove(ended);
            }
        });
        animator.start();
    }

    private void cancelRunning() {
        // The list is copied because cancel() ends each animator, and its end listener removes it
        // from running while the loop is iterating.
        for (Animator animator: new ArrayList<>(running)) {
            animator.cancel();
        }
        running.clear();
    }

    private void stopLoop() {
        if (loop != null) {
            loop.cancel();
            loop = null;
        }
        if (turning != null) {
            turning.cancel();
            turning = null;
        }
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    // =========================================================================
    // 本地绘制：花环、光束、闪光与金币位图
    // =========================================================================

    /** 花环：渐变光带、描边、流光与一圈灯点 */
    static Bitmap paintBand(int size) {
        float center = size / 2F;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = size * 0.410F;

        // 光带：中径处最亮，向内外淡出
        Paint belt = new Paint(Paint.ANTI_ALIAS_FLAG);
        belt.setStyle(Paint.Style.STROKE);
        float beltWidth = size * 0.09F;
        // Example: at size 900, the radius is 369, beltWidth 81 and reach 450, so the gradient
        // stops fall at 0, 0.64, 0.82 and 1. The belt is brightest exactly on the radius.
        float reach = radius + beltWidth; // 径向渐变的外半径
        belt.setShader(new RadialGradient(center, center, reach,
                new int[]{0x00E9B24F, 0x00E9B24F, 0x55E9B24F, 0x00E9B24F},
                new float[]{0F, (radius - beltWidth) / reach, radius / reach, 1F},
                Shader.TileMode.CLAMP));
        // A stroke of 0.18·size is twice beltWidth, so the stroke spans radius ± beltWidth and
        // covers the whole gradient falloff.
        belt.setStrokeWidth(size * 0.18F);
        canvas.drawCircle(center, center, radius, belt);

        // 描边
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        float stroke = Math.max(2F, size * 0.0120F);
        edge.setStrokeWidth(stroke);
        edge.setColor(0x80F3D48F);
        canvas.drawCircle(center, center, radius, edge);

        // 三段流光
        Paint lamp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lamp.setStyle(Paint.Style.STROKE);
        lamp.setStrokeCap(Paint.Cap.ROUND);
        lamp.setStrokeWidth(Math.max(3F, size * 0.022F));
        // Each of the three bright points at 0.28, 0.61 and 0.94 of the turn is reached by a slow
        // ramp and followed by a sharp cutoff, which makes a comet-like streak.
        int[] lampColors = {0x00FBE3A3, 0xFFFBE3A3, 0x00FBE3A3, 0x00FBE3A3, 0xFFFBE3A3,
                0x00FBE3A3, 0x00FBE3A3, 0xFFFBE3A3, 0x00FBE3A3};
        float[] lampAt = {0F, 0.28F, 0.30F, 0.33F, 0.61F, 0.63F, 0.66F, 0.94F, 0.96F};
        lamp.setShader(new SweepGradient(center, center, lampColors, lampAt));
        canvas.drawCircle(center, center, radius, lamp);

        // 每 30° 一颗灯点
        Paint bulb = new Paint(Paint.ANTI_ALIAS_FLAG);
        bulb.setColor(0xCCFFF1C4);
        // Twelve bulbs, one every 30°, are centered on the ring's radius.
        for (int deg = 0; deg < 360; deg += 30) {
            double theta = Math.toRadians(deg);
            float bx = center + radius * (float) Math.cos(theta);
            float by = center + radius * (float) Math.sin(theta);
            canvas.drawCircle(bx, by, Math.max(1.5F, size * 0.0070F), bulb);
        }
        return bitmap;
    }

    /** 在后台线程预先画好位图，画完回到主线程交给各视图 */
    private void paintAhead() {
        // Bitmap sizes are clamped to 1–1024 px and 1–900 px; the views stretch them to their
        // bounds. At size 906, the rays become 1024 instead of 2174 and the band 900 instead of
        // 942.
        int raysPx = Math.max(1, Math.min(1024, Math.round(size * 2.4F)));
        int bandPx = Math.max(1, Math.min(900, Math.round(size * BAND)));
        // The colours are copied, so the worker thread never reads the view's array.
        int[] gold = sparks.goldColours.clone();
        Thread worker = new Thread(() -> {
            Bitmap ring = paintBand(bandPx);
            Bitmap ahead = paintRays(raysPx);
            Map<Integer, Bitmap> glints = new HashMap<>();
            for (int colour : gold) {
                glints.put(colour, paintGlint(colour));
            }
            Bitmap coin = paintCoin();
            // The bitmaps are handed to the views on the UI thread, and are dropped if the overlay
            // has already been dismissed.
            root.post(() -> {
                if (gone) {
                    return;
                }
                band.show(ring);
                rays.show(ahead);
                sparks.show(glints, coin);
            });
        }, "WuvenXmasDrawPaint");
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.start();
    }

    /** 光束：每 15° 一束 3° 宽的细扇形，径向渐变着色 */
    private static Bitmap paintRays(int size) {
        float center = size / 2F;
        // outer is the distance from the center to a corner.
        float outer = (float) Math.hypot(center, center);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint polar = new Paint(Paint.ANTI_ALIAS_FLAG);
        polar.setShader(new RadialGradient(center, center, outer,
                new int[]{0xFFFBE3A3, 0xFFFBE3A3, 0x88FBE3A3, 0x00FBE3A3, 0x00FBE3A3},
                new float[]{0F, 0.08F, 0.26F, 0.56F, 1F},
                Shader.TileMode.CLAMP));
        Path arc = new Path();
        // Beams end at 0.57 of outer, just past the 0.56 stop where the gradient becomes fully
        // transparent, so their tips fade to nothing.
        float sweepR = outer * 0.570F; // 光束长
        for (int deg = 0; deg < 360; deg += 15) {
            // Twenty-four 3° wedges start at 12 o'clock and are built into one path, so a single
            // drawPath fills them all.
            double t0 = Math.toRadians(deg - 90), t1 = Math.toRadians(deg - 87); // 从正上方起，每束 3°
            arc.moveTo(center, center);
            arc.lineTo(center + sweepR * (float) Math.cos(t0), center + sweepR * (float) Math.sin(t0));
            arc.lineTo(center + sweepR * (float) Math.cos(t1), center + sweepR * (float) Math.sin(t1));
            arc.close();
        }
        new Canvas(bitmap).drawPath(arc, polar);
        return bitmap;
    }

    /** 四角星形闪光，每种颜色一张 */
    private static Bitmap paintGlint(int argb) {
        // A fixed 64 px sprite; Sparks scales it to each piece's size.
        float half = 64 / 2F;
        float reach = half - 1F;
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Path path = new Path();
        path.moveTo(half, half - reach); // 四个尖角指向上下左右
        // Each quadratic bends through the center, which makes the sides concave and the four tips
        // sharp.
        path.quadTo(half, half, half + reach, half);
        path.quadTo(half, half, half, half + reach);
        path.quadTo(half, half, half - reach, half);
        path.quadTo(half, half, half, half - reach);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(argb);
        new Canvas(bitmap).drawPath(path, fill);
        return bitmap;
    }

    /** 金币：径向渐变底、内圈描边与中央图案 */
    private static Bitmap paintCoin() {
        float size = 128;
        // One unit is 2 px, so the drawing is laid out on a 64-unit grid at 128 px.
        float unit = size / 64F;
        Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2F;
        Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        disc.setShader(new RadialGradient(size * 0.38F, size * 0.34F, size / 2F,
                new int[]{0xFFFFF4C2, 0xFFF0C55C, 0xFFA8741F}, new float[]{0F, 0.45F, 1F},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, size / 2F - unit, disc);
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2.5F * unit);
        rim.setColor(0x99FFF1BF);
        canvas.drawCircle(center, center, size / 2F - 7F * unit, rim);
        Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
        eye.setColor(0xFFB07D27);
        float eyeDy = unit * 2F;
        for (int side = -1; side <= 1; side += 2) {
            canvas.save();
            canvas.translate(center + side * 7F * unit, center - eyeDy);
            // The two ovals are tilted in opposite directions by 0.6 rad, about 34°.
            canvas.rotate((float) Math.toDegrees(side * 0.6F));
            canvas.drawOval(-9F * unit, -5F * unit, 9F * unit, 5F * unit, eye);
            canvas.restore();
        }
        canvas.drawRect(center - 1.3F * unit, center, center + 1.3F * unit, center + 13F * unit, eye);
        return bitmap;
    }

    /** 帧率统计：记录首帧耗时、慢帧数与最长帧间隔 */
    private static final class Meter implements Choreographer.FrameCallback {
        private boolean on;
        private long began, first, last;
        private long shown;
        private int frames, slow;
        private long worst;
        private String moving = "";

        void start() {
            on = true;
            began = SystemClock.uptimeMillis();
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        public void doFrame(long at) {
            if (!on) {
                return;
            }
            if (last == 0L) {
                first = at;
            } else {
                long interval = at - last;
                // shown is the wall time from start() to the second callback, the first one that
                // has an interval.
                if (++frames == 1) {
                    shown = SystemClock.uptimeMillis() - began;
                }
                // 25 ms in nanoseconds: any gap longer than that counts as a slow frame.
                if (interval > 25_000_000L) {
                    slow++;
                }
                worst = Math.max(worst, interval);
            }
            last = at;
            Choreographer.getInstance().postFrameCallback(this);
        }

        void mark() {
            // Formats the summary only once, and only after at least one interval has been
            // measured. Example: 120 frames over 2.00 s gives fps 60.0.
            if (!on || !moving.isEmpty() || frames == 0) {
                return;
            }
            double time = (last - first) / 1_000_000_000D;
            moving = String.format(Locale.ROOT,
                    " moving: frames=%d seconds=%.2f fps=%.1f slow=%d worst=%.1fms;",
                    frames, time, frames / Math.max(time, 0.001D), slow, worst / 1_000_000D);
        }

        void stop(String outcome, boolean reduced) {
            if (!on) {
                return;
            }
            on = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    /** 光束层：绘制预先画好的光束位图 */
    private final class Rays extends View {
        private final Paint smooth = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF whole = new RectF();

        private Bitmap picture;

        Rays() {
            super(NativeXmasDrawFilm.this.app);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(Bitmap bitmap) {
            this.picture = bitmap;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The destination rectangle tracks the view size, so the clamped bitmap is always
            // stretched to fill it.
            whole.set(0, 0, width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap picture = this.picture;
            if (picture != null) {
                canvas.drawBitmap(picture, null, whole, smooth);
            }
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    /** 花环层：绘制花环位图，paintsItself 时在尺寸确定后自行在后台画 */
    static final class Band extends View {
        private final boolean paintsItself;
        private final Paint smooth = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF whole = new RectF();

        private Bitmap picture;

        Band(Context context, boolean paintsItself) {
            super(context);
            this.paintsItself = paintsItself;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(Bitmap bitmap) {
            this.picture = bitmap;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            whole.set(0, 0, width, height);
            // A view built with paintsItself false, one that already has a picture, or one with
            // zero width never starts its own worker.
            if (!paintsItself || picture != null || width <= 0) {
                return;
            }
            int px = Math.max(1, Math.min(900, width));
            Thread worker = new Thread(() -> {
                Bitmap bitmap = paintBand(px);
                post(() -> {
                    // Keeps a bitmap that show() delivered while this worker was drawing.
                    if (picture == null) {
                        show(bitmap);
                    }
                });
            }, "WuvenXmasBand");
            worker.setPriority(Thread.NORM_PRIORITY - 1);
            worker.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap picture = this.picture;
            if (picture != null) {
                canvas.drawBitmap(picture, null, whole, smooth);
            }
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    /** 牌后的暖色光晕，以 SCREEN 混合叠加 */
    private final class Light extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Light() {
            super(NativeXmasDrawFilm.this.app);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setBlendMode(BlendMode.SCREEN);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            float cx = width / 2F;
            float cy = height / 2F;
            // The gradient reaches the corners, but only a circle of radius width/2 is drawn.
            // Color stops past 0.70 are transparent anyway.
            float reach = (float) Math.hypot(cx, cy);
            paint.setShader(new RadialGradient(cx, cy, reach,
                    new int[]{0xFFFFF6D8, 0xCCF7D98C, 0x55E9B24F, 0x00E9B24F, 0x00E9B24F},
                    new float[]{0F, 0.22F, 0.48F, 0.70F, 1F}, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, getWidth() / 2F, paint);
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    private static final class Piece {
        final int kind; // 0 金粉，1 闪光，2 金币，3 彩带
        /**
         * life is in seconds, gravity in px/s² and turn in rad/s. drag is the fraction of velocity
         * kept after one second, applied as drag^dt each frame.
         */
        final float life;
        final float size;
        final int color;
        final float turn;
        final float gravity;
        final float drag;

        float age;
        float x, y;
        float vx, vy;
        float spin;

        Piece(int kind, float x, float y, float vx, float vy, float life,
              float size, int color, float spin, float turn, float gravity, float drag) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.life = life;
            this.size = size;
            this.color = color;
            this.spin = spin;
            this.turn = turn;
            this.gravity = gravity;
            this.drag = drag;
        }
    }

    /** 粒子层：金粉、闪光、金币雨与彩带，按帧推进 */
    private final class Sparks extends View implements Choreographer.FrameCallback {
        private final List<Piece> pieces = new ArrayList<>();
        private final Random random = new Random();
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint plain = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint sprite = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF spotRect = new RectF();
        private final Map<Integer, Bitmap> glints = new HashMap<>();
        private Bitmap coin;
        private boolean running;
        private long last;

        /** 金粉与闪光的颜色 */
        private final int[] goldColours = {
                0xFFFFF6D8, 0xFFF9DD94, 0xFFF0C060, 0xFFFFE7A8, 0xFFFFD27A
        };
        /** 彩带的颜色 */
        private final int[] ribbonColours = {
                0xFFA3202C, 0xFFD6AE5A, 0xFFF2E4C4, 0xFF1F5A42, 0xFFE7C27A, 0xFFC23A44
        };

        Sparks() {
            super(NativeXmasDrawFilm.this.app);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            glow.setBlendMode(BlendMode.PLUS);
            glow.setStrokeCap(Paint.Cap.ROUND);
            sprite.setBlendMode(BlendMode.PLUS);
        }

        /**
         * If a sprite is needed before the background bitmaps arrive, it is painted here on the UI
         * thread; show() will not replace it later.
         */
        private Bitmap glint(int colour) {
            Bitmap bitmap = glints.get(colour);
            if (bitmap == null) {
                bitmap = paintGlint(colour);
                glints.put(colour, bitmap);
            }
            return bitmap;
        }

        /** 接收后台预画好的闪光与金币位图，已有的不覆盖 */
        void show(Map<Integer, Bitmap> sources, Bitmap tokens) {
            for (Map.Entry<Integer, Bitmap> entry: sources.entrySet()) {
                if (!glints.containsKey(entry.getKey())) {
                    glints.put(entry.getKey(), entry.getValue());
                }
            }
            if (coin == null) {
                coin = tokens;
            }
        }

        private float between(float low, float high) {
            return low + random.nextFloat() * (high - low);
        }

        /** 开牌时向上迸出金粉与闪光，没中奖时数量和速度都更小 */
        void burst(float x, float y, boolean quiet) {
            // Speeds and sizes are written in dp and multiplied by density to get pixels.
            float q = density;
            int sparkC = quiet ? 14 : 70;
            for (int n = 0; n < sparkC; n++) {
                // Angles are centered straight up, −π/2, within ±1.2 rad, so the dust fans upward.
                // Gravity of 820 dp/s² pulls it back down.
                double angle = -Math.PI / 2 + between(-1.2F, 1.2F);
                float speed = between(quiet ? 120F : 340F, quiet ? 280F : 900F) * q;
                pieces.add(new Piece(0, x + between(-14F, 14F) * q, y,
                        (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                        between(0.8F, 1.5F), between(1.2F, 3.2F) * q,
                        goldColours[random.nextInt(goldColours.length)],
                        0F, 0F, 820F * q, 0.22F));
            }
            for (int n = 0; n < (quiet ? 10 : 22); n++) {
                double angle = -Math.PI / 2 + between(-1.5F, 1.5F);
                float speed = between(60F, 240F) * q;
                pieces.add(new Piece(1, x, y, (float) Math.cos(angle) * speed,
                        (float) Math.sin(angle) * speed - 40F * q, between(1.4F, 2.3F),
                        between(3F, 6.5F) * q, goldColours[random.nextInt(goldColours.length)],
                        between(0F, 6F), 0F, (quiet ? -10F : 60F) * q, 0.35F));
            }
            run();
        }

        /** 金币雨：从顶边外落下，边落边翻转 */
        void coins() {
            float q = density;
            float width = getWidth() / q;
            // 34 coins start between 30 and 260 dp above the top edge. They live up to 4 s, but
            // are removed as soon as they fall 40dp below the bottom.
            for (int n = 0; n < 34; n++) {
                pieces.add(new Piece(2, between(16F, width - 16F) * q,
                        between(-260F, -30F) * q, between(-30F, 30F) * q,
                        between(160F, 380F) * q, 4F, between(11F, 19F) * q, 0,
                        between(0F, (float) Math.PI), between(5F, 11F), 640F * q, 0.6F));
            }
            run();
        }

        /** 彩带：从牌的左右两侧各喷出一路 */
        void confetti(float x, float y, float spread) {
            float q = density;
            for (int direction = -1; direction <= 1; direction += 2) {
                for (int n = 0; n < 56; n++) {
                    // Each side fires 56 ribbons, tilted 0.15–0.95 rad away from vertical toward
                    // its own side.
                    double angle = -Math.PI / 2 + direction * between(0.15F, 0.95F);
                    float speed = between(420F, 980F) * q;
                    pieces.add(new Piece(3, x + direction * spread, y,
                            (float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                            between(2.2F, 3.2F), between(5F, 8F) * q,
                            ribbonColours[random.nextInt(ribbonColours.length)],
                            between(0F, 6F), between(6F, 14F), 520F * q, 1.6F));
                }
            }
            run();
        }

        private void run() {
            if (!running && !pieces.isEmpty()) {
                running = true;
                // Resetting last makes the first frame use a nominal 1/60 s step instead of a
                // stale gap.
                last = 0L;
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        void stop() {
            running = false;
            Choreographer.getInstance().removeFrameCallback(this);
            pieces.clear();
            invalidate();
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) {
                return;
            }
            // The step is capped at 0.034 s, so a stalled frame slows the particles instead of
            // making them jump.
            float dt = last == 0L ? 1F / 60F : Math.min(0.034F, (frameTimeNanos - last) / 1_000_000_000F);
            last = frameTimeNanos;
            float floor = getHeight() + density * 40F;
            // Iterates backwards so that removing a piece does not skip the next one.
            for (int index = pieces.size() - 1; index >= 0; index--) {
                Piece piece = pieces.get(index);
                piece.age += dt;
                // Example: drag 0.22 at dt = 1/60 gives a factor of 0.22^(1/60) ≈ 0.975 per frame,
                // which leaves 22% of the speed after one second.
                float drag = (float) Math.pow(piece.drag, dt);
                piece.vx *= drag;
                piece.vy = piece.vy * drag + piece.gravity * dt;
                if (piece.kind == 3) {
                    // 彩带侧向小幅摆动
                    piece.vx += (float) Math.sin(piece.age * 5F + piece.turn) * 18F * density * dt;
                }
                piece.x += piece.vx * dt;
                piece.y += piece.vy * dt;
                piece.spin += piece.turn * dt;
                if (piece.age >= piece.life || (piece.kind == 2 && piece.y > floor)) {
                    pieces.remove(index);
                }
            }
            invalidate();
            // Scheduling stops when no pieces remain; run() starts it again on the next burst.
            if (pieces.isEmpty()) {
                running = false;
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Piece piece: pieces) {
                // Pieces fade over the last 35% of their life. Example: life 1.0 at age 0.8 gives
                // 0.2 / 0.35 ≈ 0.57. Coins stay fully opaque.
                float alpha = piece.kind == 2 ? 1F : Math.max(0F, Math.min(1F, (piece.life - piece.age) / (piece.life * 0.35F)));
                if (piece.kind == 0) {
                    // 沿速度方向拖出的细线
                    glow.setStyle(Paint.Style.STROKE);
                    glow.setColor(piece.color);
                    glow.setAlpha(Math.round(alpha * 255));
                    glow.setStrokeWidth(piece.size);
                    // Each dust streak trails back along its velocity by 0.03 s of travel.
                    canvas.drawLine(piece.x - piece.vx * 0.03F, piece.y - piece.vy * 0.03F, piece.x, piece.y, glow);
                } else if (piece.kind == 1) {
                    // Brightness swings between 0.10 and 1.00 of alpha, offset per piece by its
                    // spin.
                    float flicker = 0.55F + 0.45F * (float) Math.sin(piece.age * 16F + piece.spin);
                    float visible = Math.max(0F, alpha * flicker);
                    sprite.setAlpha(Math.round(visible * 255));
                    float reach = piece.size;
                    spotRect.set(piece.x - reach, piece.y - reach, piece.x + reach, piece.y + reach);
                    canvas.drawBitmap(glint(piece.color), null, spotRect, sprite);
                } else if (piece.kind == 2) {
                    // 横向压缩模拟金币翻转
                    float reach = piece.size;
                    // Clamping at 0.08 keeps an edge-on coin from vanishing entirely.
                    float squash = Math.max(0.08F, Math.abs((float) Math.cos(piece.spin)));
                    canvas.save();
                    canvas.translate(piece.x, piece.y);
                    canvas.scale(squash, 1F);
                    spotRect.set(-reach, -reach, reach, reach);
                    plain.setAlpha(255);
                    canvas.drawBitmap(coinSprite(), null, spotRect, plain);
                    canvas.restore();
                } else {
                    // 彩带翻转时宽度随之变化
                    float length = piece.size;
                    // The width can go negative as the cosine swings; the absolute value is used
                    // when drawing.
                    float width = piece.size * 1.6F * (float) Math.cos(piece.spin * 1.3F);
                    canvas.save();
                    canvas.translate(piece.x, piece.y);
                    canvas.rotate((float) Math.toDegrees(piece.spin));
                    plain.setColor(piece.color);
                    plain.setAlpha(Math.round(alpha * 255));
                    canvas.drawRect(-length / 2F, -Math.abs(width) / 2F, length / 2F, Math.abs(width) / 2F, plain);
                    canvas.restore();
                }
            }
        }

        private Bitmap coinSprite() {
            if (coin == null) {
                coin = paintCoin();
            }
            return coin;
        }
    }

    /**
     * The Host's methods are called by dismiss() right after teardown starts. fill receives the
     * object under the payload's "result" key.
     */
    interface Host {
        void closed();

        void next();

        void fill(JSONObject result);

        void wallet();

        void signIn();
    }

    /** 全屏遮罩：中心偏上的椭圆径向渐变 */
    private final class Veil extends View {
        private final Paint paint = new Paint();
        private final Matrix shape = new Matrix();

        Veil() {
            super(NativeXmasDrawFilm.this.app);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The gradient is defined on a unit circle at the origin. The matrix stretches it to
            // 0.70·width by 0.60·height and moves its center to 46% of the height. Outside the
            // ellipse, CLAMP fills with the last color.
            RadialGradient floor = new RadialGradient(0F, 0F, 1F,
                    new int[]{0xFA3A1A10, 0xFE120706, 0xFF070303},
                    new float[]{0F, 0.62F, 1F}, Shader.TileMode.CLAMP);
            // 单位圆渐变拉伸成椭圆并移到中心偏上
            shape.setScale(0.70F * width, 0.60F * height);
            shape.postTranslate(width * 0.50F, height * 0.46F);
            floor.setLocalMatrix(shape);
            paint.setShader(floor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
