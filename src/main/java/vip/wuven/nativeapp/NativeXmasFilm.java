/*
 * Runs a full-screen gift-opening animation on top of the activity's overlay host and then offers
 * follow-up buttons. The constructor builds the whole view tree, start() attaches it and plays the
 * box shake, and the caller later delivers the outcome through answered() or failed(), before or
 * after the shake ends. From there ready(), pop(), reveal(), touch() and done() run as a chain of
 * delayed posts on root, each checking the shared phase string and the gone, popped and touched
 * flags so late, repeated or skipped steps do nothing. Every exit goes through dismiss(), which
 * tears down timers, animators and particles and then calls exactly one Host method.
 */
package vip.wuven.nativeapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Property;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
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

import org.json.JSONObject;

// The full-screen gift-box opening overlay: the box shakes, the lid flies
// off, and the prize card rises out of the box and flips to its face.
final class NativeXmasFilm {
	private static final String TAG = "WuvenXmasFilm";

	/**
	 * Opaque cream text colour, used for the error message that showError puts in the actions
	 * column.
	 */
	private static final int TEXT = 0xFFFBF1DC;

	/**
	 * The caller's exits from the film; each method is reached only through dismiss, so at most
	 * one of them runs per film, after the back handler has been cleared and while the overlay is
	 * still fading out.
	 */
	interface Host {
		void fill(JSONObject pack);
		void wallet();
		void next();
		void signIn();
		void closed();
	}

	// WIGGLE — the box shaking before it opens.
	private static final TimeInterpolator WIGGLE
		= new PathInterpolator(0.36f, 0.07f, 0.19f, 0.97f);
	// LID — the lid lifting off and flying away.
	private static final TimeInterpolator LID
		= new PathInterpolator(0.18f, 0.72f, 0.24f, 1.0f);
	// SOFT — a surface settling.
	private static final TimeInterpolator SOFT
		= new PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f);
	// FLIP — the card turning over.
	private static final TimeInterpolator FLIP
		= new PathInterpolator(0.3f, 0.7f, 0.2f, 1.0f);
	// EASE_OUT — the soft settle on a plain tween, also used for the glow.
	private static final TimeInterpolator EASE_OUT
		= new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
	// EASE_IN_OUT — the idle shake while waiting.
	private static final TimeInterpolator EASE_IN_OUT
		= new PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f);

	final String key;
	/**
	 * When true, start skips the shake, pop cross-fades instead of animating, and skip() ignores
	 * taps.
	 */
	private final boolean reduced;
	private final Host host;
	private final NativeActivity app;
	/**
	 * Pixels per dp, used by dp() and as the unit for every particle speed and size in Sparks.
	 */
	private final float density;
	/**
	 * Side in pixels of the square box; keyframe offsets such as the lid's flight and the hops are
	 * written as fractions of it.
	 */
	private final int size;

	/**
	 * The overlay's top view: it takes every tap to call skip, and its message queue holds all the
	 * delayed steps, so removeCallbacks on it cancels them.
	 */
	private final FrameLayout root;
	/**
	 * Square the size of the box that holds the box and the card stacked in the same place, with
	 * clipping off so both can grow past it.
	 */
	private final FrameLayout scene;
	// The wiggle target — clip off, because the lid leaves it.
	private final FrameLayout box;
	/**
	 * Holds the back and front faces in the same frame; only one is visible at a time, chosen by
	 * faces() from the rotationY angle.
	 */
	private final FrameLayout card;
	private final FrameLayout back;
	private final FrameLayout front;
	private final ImageView lid;
	private final ImageView closedBox;
	private final ImageView base;
	/**
	 * The screen-blended glow behind the lid, animated by pop and set to its end values by skip.
	 */
	private final View light;
	private final Rays rays;
	private final Sparks sparks;
	/**
	 * The column under the scene, emptied and refilled by done and showError and faded in by
	 * showActions.
	 */
	private final LinearLayout actions;
	private final TextView hint;
	private final FrameLayout closeButton;

	/**
	 * One of "wiggle", "wait", "pop", "reveal", "done" or "error"; reveal, done, skip and back
	 * read it so a step scheduled for an earlier stage does nothing once the film has moved on.
	 */
	private String phase;
	/**
	 * Set once by dismiss; every posted step and the worker's hand-off check it first, so nothing
	 * touches the views after teardown begins.
	 */
	private boolean gone;
	/**
	 * True once the shake has ended, or at once in reduced mode; answered uses it to decide
	 * whether the box may open immediately.
	 */
	private boolean ready;
	private boolean touched;
	/**
	 * Guards pop against a second entry; skip also sets it, so a skipped film never starts the
	 * opening animations afterwards.
	 */
	private boolean popped;
	/**
	 * The answer object, set at most once; its pack.prize.kind decides which animations,
	 * celebration and buttons appear.
	 */
	private JSONObject result;
	/**
	 * The code from NativeXmasRules.errorCode; once set, both answered and failed ignore further
	 * input.
	 */
	private String error;
	/**
	 * The endless waiting pulse, kept apart so stopLoop can cancel it alone; it is also in running
	 * while it plays.
	 */
	private Animator loop;
	/**
	 * Animators started through play; each removes itself when it ends or is cancelled, and
	 * cancelRunning stops whatever is left.
	 */
	private final List<Animator> running = new ArrayList<>();
	/**
	 * Overlay siblings that hideBehind made invisible and showBehind must restore.
	 */
	private final List<View> hidden = new ArrayList<>();
	/**
	 * Haptic runnables posted on root, kept so dismiss can remove any that have not fired yet.
	 */
	private final List<Runnable> ticks = new ArrayList<>();
	private final Meter meter = new Meter();
	/**
	 * The delayed steps are held as fields because removeCallbacks matches by object identity;
	 * writing this::reveal again at the call site may give a different object that would not be
	 * removed.
	 */
	private final Runnable revealLater = this::reveal;
	private final Runnable touchLater = this::touch;
	private final Runnable doneLater = this::done;
	private final Runnable readyLater = this::ready;

	NativeXmasFilm(NativeActivity app, String key, boolean reduced, Host host) {
		this.app = app;
		this.key = key;
		this.reduced = reduced;
		this.host = host;
		density = app.getResources().getDisplayMetrics().density;

		// The box is one square, bounded by the screen's width and height
		// and capped at 440dp.
		Configuration config = app.getResources().getConfiguration();
		// Example on a 400 by 800 dp screen: byWidth is 336 and byHeight 400, so the edge is 336
		// dp, under the 440 cap, which at density 2.75 gives 924 px.
		float byWidth = config.screenWidthDp * 0.84f;
		float byHeight = config.screenHeightDp * 0.5f;
		int edge = Math.round(Math.min(Math.min(byWidth, byHeight), 440) * density);
		size = edge;

		root = new FrameLayout(app);
		// The lid and the sparks travel outside their parents.
		root.setClipChildren(false);
		// Clickable and focusable so taps stop here instead of reaching the views beneath; every
		// tap goes to skip, which decides whether it has any effect.
		root.setClickable(true);
		root.setFocusable(true);
		root.setContentDescription(app.t("拆礼包", "拆禮包", "Opening a gift box"));
		root.setOnClickListener(view -> skip());
		// Added first so the veil is drawn under all later children.
		root.addView(new Veil(), new FrameLayout.LayoutParams(-1, -1));

		// Added before the column, so particles are drawn behind the box and card but above the
		// veil.
		sparks = new Sparks();
		root.addView(sparks, new FrameLayout.LayoutParams(-1, -1));

		LinearLayout column = new LinearLayout(app);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		column.setClipChildren(false);
		root.addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

		scene = new FrameLayout(app);
		scene.setClipChildren(false);
		column.addView(scene, new LinearLayout.LayoutParams(edge, edge));

		// Without overlapping rendering, the alpha fades on the box (to 0.55 in reveal, 0.18 in
		// reduced mode) are applied to each child directly rather than through an offscreen layer.
		box = new FrameLayout(app) {
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};
		box.setClipChildren(false);
		// Bottom-centre: everything tilts and squashes from the bottom.
		box.setPivotX(edge * 0.5f);
		box.setPivotY(edge * 0.88f);
		scene.addView(box, new FrameLayout.LayoutParams(edge, edge));

		rays = new Rays();
		rays.setAlpha(0f);
		// The sunburst is 2.4 times the box, centred a little above its middle; with a 924 px edge
		// it is 2218 px wide with a left margin of -647, so it relies on clipping being off in
		// every ancestor.
		place(box, rays, 0.5f, 0.45f, edge * 2.4f);

		// The closed picture shows first; pop and skip hide it and show the open base in the same
		// place.
		closedBox = picture("asset:xmas-gift-closed.webp");
		box.addView(closedBox, new FrameLayout.LayoutParams(edge, edge));
		base = picture("asset:xmas-gift-base-open.webp");
		base.setAlpha(0f);
		box.addView(base, new FrameLayout.LayoutParams(edge, edge));

		light = new Light();
		light.setAlpha(0f);
		light.setScaleX(0.4f);
		light.setScaleY(0.4f);
		// Added after the base and before the lid, so the glow sits above the open box and under
		// the flying lid.
		place(box, light, 0.5f, 0.45f, edge * 0.62f);

		lid = picture("asset:xmas-gift-lid.webp");
		lid.setAlpha(0f);
		lid.setPivotX(edge * 0.52f);
		lid.setPivotY(edge * 0.4f);
		box.addView(lid, new FrameLayout.LayoutParams(edge, edge));

		// Must come after rays and sparks exist, because the worker reads the sparks' colours and
		// later hands bitmaps to both views.
		paintAhead();

		// The card is 68% of the box wide and 4:3 tall; a 924 px edge gives 628 by 837 px.
		int cardWidth = Math.round(edge * 0.68f);
		int cardHeight = Math.round(cardWidth * 4f / 3f);
		card = new FrameLayout(app);
		card.setAlpha(0f);
		// A camera distance so the rotationY flip has perspective.
		card.setCameraDistance(1200 * density
			* app.getResources().getDisplayMetrics().densityDpi / 72f);
		card.setElevation(18 * density);
		card.setOutlineSpotShadowColor(0xff000000);
		card.setOutlineAmbientShadowColor(0xff000000);
		FrameLayout.LayoutParams cardGeometry
			= new FrameLayout.LayoutParams(cardWidth, cardHeight);
		// Parked in the mouth of the box.
		cardGeometry.leftMargin = Math.round(edge * 0.16f);
		cardGeometry.topMargin = Math.round(edge * 0.03f);
		// The card must be added with its layout params before backFace and frontFace run, because
		// both read card.getLayoutParams() for its size.
		scene.addView(card, cardGeometry);

		back = new FrameLayout(app);
		back.setBackground(backFace());
		View halo = new View(app);
		// The gradient turns transparent at 0.62 of its radius, and the radius is set to half the
		// halo divided by 0.62, so the gold disc ends exactly at the view's edge; with a 628 px
		// card the halo is 289 px and the radius 233 px.
		GradientDrawable haloShape = radial(
			new int[] {0xFFFBE3A3, 0xFFD6A64E, 0x00D6A64E, 0x00D6A64E},
			new float[] {0f, 0.6f, 0.62f, 1f});
		float haloSize = cardWidth * 0.46f;
		haloShape.setGradientRadius(haloSize * 0.5f / 0.62f);
		haloShape.setShape(GradientDrawable.OVAL);
		halo.setBackground(haloShape);
		halo.setAlpha(0.85f);
		back.addView(halo, new FrameLayout.LayoutParams(
			Math.round(haloSize), Math.round(haloSize), Gravity.CENTER));
		card.addView(back, new FrameLayout.LayoutParams(-1, -1));

		front = new FrameLayout(app);
		front.setBackground(frontFace());
		// Hidden until faces() shows it, so the closed card shows only its back.
		front.setVisibility(View.INVISIBLE);
		card.addView(front, new FrameLayout.LayoutParams(-1, -1));

		// Fixed 18dp gap between the scene and the actions column.
		column.addView(new View(app), new LinearLayout.LayoutParams(1, dp(18)));

		actions = new LinearLayout(app);
		actions.setOrientation(LinearLayout.VERTICAL);
		actions.setGravity(Gravity.CENTER_HORIZONTAL);
		// Reserved height even while empty.
		actions.setMinimumHeight(dp(106));
		actions.setAlpha(0f);
		// The buttons take the screen width less 40dp, but never more than 340dp.
		int actionWidth = Math.min(app.getResources().getDisplayMetrics().widthPixels
			- dp(40), dp(340));
		column.addView(actions, new LinearLayout.LayoutParams(actionWidth, -2));

		hint = new TextView(app);
		hint.setText(app.t("轻点跳过", "輕點跳過", "Tap to skip"));
		hint.setTextSize(12);
		hint.setLetterSpacing(0.12f);
		hint.setTextColor(0x99F6E7C2);
		hint.setGravity(Gravity.CENTER);
		// Hidden until an answer arrives, because skip does nothing before then.
		hint.setVisibility(View.INVISIBLE);
		hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

		// Gone until showActions, so the film cannot be closed mid-animation except by the back
		// path.
		closeButton = new FrameLayout(app);
		GradientDrawable closeFill = new GradientDrawable();
		closeFill.setShape(GradientDrawable.OVAL);
		closeFill.setColor(0x40000000);
		closeFill.setStroke(Math.max(1, dp(1)), 0x40F3D48F);
		closeButton.setBackground(closeFill);
		closeButton.addView(new NativeIcon(app, 10, 0xFFF6E7C2),
			new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
		closeButton.setContentDescription(app.t("关闭", "關閉", "Close"));
		closeButton.setOnClickListener(view -> dismiss(host::closed));
		closeButton.setVisibility(View.GONE);
		FrameLayout.LayoutParams closeGeometry
			= new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.TOP);
		closeGeometry.rightMargin = dp(14);
		root.addView(closeButton, closeGeometry);

		// The close button clears the status bar and cutout, the hint the
		// navigation bar.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			// Runs after start requests insets; each margin keeps its minimum, so a 24dp status
			// bar gives a top margin of 32dp, while no bar leaves 14dp.
			// Before API 30 the system window insets stand for the bars and cutout.
			Insets bars = Build.VERSION.SDK_INT < 30 ? insets.getSystemWindowInsets()
				: insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			FrameLayout.LayoutParams buttonGeometry
				= (FrameLayout.LayoutParams) closeButton.getLayoutParams();
			buttonGeometry.topMargin = Math.max(dp(14), bars.top + dp(8));
			closeButton.setLayoutParams(buttonGeometry);
			FrameLayout.LayoutParams hintGeometry
				= (FrameLayout.LayoutParams) hint.getLayoutParams();
			hintGeometry.bottomMargin = Math.max(dp(18), bars.bottom + dp(12));
			hint.setLayoutParams(hintGeometry);
			// The insets are returned untouched so other listeners still see them.
			return insets;
		});
	}

	// The sunburst behind the box, drawn from a bitmap painted off the main thread.
	private final class Rays extends View {
		/**
		 * Bitmap filtering smooths the sunburst, which is painted at most 1024 px square and
		 * stretched to the view's size.
		 */
		private final Paint smooth = new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Null until the worker's bitmap arrives; until then onDraw draws nothing.
		 */
		private Bitmap picture;
		private final RectF whole = new RectF();

		Rays() {
			super(app);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		void show(Bitmap made) { picture = made; invalidate(); }

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			whole.set(0, 0, width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (picture != null) canvas.drawBitmap(picture, null, whole, smooth);
		}

		@Override
		public boolean hasOverlappingRendering() { return false; }
	}

	// The glow that escapes the box as it opens.
	private final class Light extends View {
		/**
		 * The gradient radius is half the view's diagonal while the circle's radius is half its
		 * width, so for a square view the transparent stop at 0.7 falls at about 0.495 of the
		 * width, just inside the circle's edge, and the glow has no hard rim.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Light() {
			super(app);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			paint.setBlendMode(BlendMode.SCREEN);
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			float mx = width / 2f, my = height / 2f;
			float reach = (float) Math.hypot(mx, my);
			paint.setShader(new RadialGradient(mx, my, reach, new int[] {
				0xFFFFF6D8, 0xCCF7D98C, 0x55E9B24F, 0x00E9B24F, 0x00E9B24F}, new float[] {
				0f, 0.22f, 0.48f, 0.7f, 1f}, Shader.TileMode.CLAMP));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, paint);
		}

		@Override
		public boolean hasOverlappingRendering() { return false; }
	}

	/**
	 * Must run once, before answered or failed, because it attaches root and sets the phase that
	 * later steps read.
	 */
	void start() {
		app.overlayHost().addView(root, new FrameLayout.LayoutParams(-1, -1));
		// Hands root and this::back to the activity; dismiss clears both with nulls.
		app.overlayShown(root, this::back);
		root.requestApplyInsets();
		meter.start();
		root.setAlpha(0f);
		// hideBehind runs only after the fade-in ends, so the views below stay visible while the
		// overlay is still translucent.
		root.animate().alpha(1f).setDuration(260)
			.setInterpolator(EASE_OUT).withEndAction(this::hideBehind).start();

		// Reduced motion skips the shake: ready is true at once, so answered can open the box
		// immediately.
		if (reduced) {
			phase = "wait";
			ready = true;
			return;
		}
		phase = "wiggle";
		// Three growing shakes: squash and stretch, tilts, and small hops.
		float squash = 0.92f, beat = 1.0f, upbeat = 1.07f, envelope = 0.95f;
		// Twelve keyframe times shared by the four properties; each value list below must also
		// have twelve entries, since frames reads one value per time.
		float[] shape = {0f, 0.10f, 0.18f, 0.26f, 0.34f, 0.44f, 0.52f, 0.6f, 0.7f, 0.79f, 0.88f, 1f};
		// The shake lasts 1150 ms, the same delay as readyLater below, so the waiting pulse or the
		// opening starts as the shake ends.
		ObjectAnimator idle = keyed(box, 1150,
			frames(View.SCALE_X, WIGGLE, shape,
				squash, beat, upbeat, envelope, 1.02f, 1.08f, 0.94f, 1.02f, 1.10f, 0.93f, 1.03f, 1.06f),
			frames(View.SCALE_Y, WIGGLE, shape,
				squash, beat, 0.90f, upbeat, 0.98f, 0.89f, 1.08f, 0.98f, 0.87f, 1.10f, 0.97f, squash),
			frames(View.ROTATION, WIGGLE, shape,
				0f, 0f, 0f, -4f, 3f, 0f, 5f, -4f, 0f, -5f, 3f, 0f),
			frames(View.TRANSLATION_Y, WIGGLE, shape,
				0f, 0f, 0f, -0.03f * size, 0f, 0f, -0.04f * size, 0f, 0f, -0.06f * size, 0f, 0f));
		play(idle);

		// Haptic ticks during the shake.
		NativeFeel.select(root);
		// Three haptic ticks at 250, 560 and 900 ms, roughly on the shake's beats; each is
		// recorded so dismiss can remove it.
		for (int beatAt : new int[] {250, 560, 900}) {
			Runnable thump = () -> NativeFeel.play(root, NativeFeel.Moment.SELECT);
			ticks.add(thump);
			root.postDelayed(thump, beatAt);
		}
		root.postDelayed(readyLater, 1150);
	}

	/**
	 * The front is built before any opening so it is ready when the card flips; if the shake is
	 * still running, the box opens later from ready().
	 */
	void answered(JSONObject pack) {
		if (gone || result != null || error != null) return;
		result = pack;
		buildFront();
		if (!reduced) {
			hint.setVisibility(View.VISIBLE);
			hint.setAlpha(0f);
			hint.animate().alpha(1f).setDuration(300).start();
		}
		// Once the shake is over, the box opens as soon as the answer is in.
		if (ready) pop();
	}

	/**
	 * Runs only while result is null, so pop has never run and no reveal, touch or done steps are
	 * pending.
	 */
	void failed(String message) {
		if (gone || result != null || error != null) return;
		error = NativeXmasRules.errorCode(message);
		showError();
	}

	/**
	 * Runs once from readyLater; an error already shown keeps the box still, an answer already in
	 * opens the box, otherwise the pulse starts.
	 */
	private void ready() {
		if (gone) return;
		ready = true;
		if (error != null) return;
		if (result != null) {
			pop();
			return;
		}
		// Still waiting for the answer: a small, calm, repeating pulse.
		phase = "wait";
		// The pulse holds a slight squash, 1.04 by 0.95, and rocks by 1.4 degrees either way,
		// repeating every 420 ms until stopLoop.
		float stay = 1.04f, shrink = 0.95f;
		float[] shape = {0f, 0.25f, 0.75f, 1f};
		ObjectAnimator pulse = keyed(box, 420,
			frames(View.SCALE_X, EASE_IN_OUT, shape, stay, 1.05f, 1.05f, stay),
			frames(View.SCALE_Y, EASE_IN_OUT, shape, shrink, 0.94f, 0.94f, shrink),
			frames(View.ROTATION, EASE_IN_OUT, shape, 0f, -1.4f, 1.4f, 0f),
			PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, 0f));
		pulse.setRepeatCount(ValueAnimator.INFINITE);
		loop = pulse;
		play(pulse);
	}

	/**
	 * Reached from answered or ready, whichever happens second; the popped flag keeps it to one
	 * run.
	 */
	private void pop() {
		if (popped) return;
		popped = true;
		stopLoop();
		String kind = kind();

		// Reduced mode shows the open base and the card's front at once, fades the box to 0.18 and
		// the card in, and reaches done after 650 ms.
		if (reduced) {
			// Reduced motion: a cross-fade instead of the animation.
			phase = "reveal";
			NativeFeel.reveal(root);
			closedBox.setAlpha(0f);
			base.setAlpha(1f);
			box.animate().alpha(0.18f).setDuration(400)
				.setInterpolator(EASE_OUT).start();
			showFront();
			card.setAlpha(0f);
			card.animate().alpha(1f).setDuration(450)
				.setInterpolator(EASE_OUT).start();
			root.postDelayed(doneLater, 650);
			return;
		}

		phase = "pop";
		NativeFeel.reveal(root);
		// Stops the pulse and anything still running, then zeroes rotation and hop, which
		// cancelling leaves wherever the animation stopped.
		cancelRunning();
		closedBox.setAlpha(0f);
		base.setAlpha(1f);
		lid.setAlpha(1f);
		box.setRotation(0f);
		box.setTranslationY(0f);

		// The lid lifts, tips back and flies off while fading.
		float[] times = {0f, 0.22f, 1f};
		// At 22% (220 ms) the lid has risen 0.34 of the size and tipped 9 degrees; by the end it
		// is 1.5 sizes up, 0.58 across, turned 38 degrees and faded out, so with a 924 px box it
		// ends 1386 px above its start.
		play(keyed(lid, 1000,
			frames(View.TRANSLATION_X, LID, times, 0f, 0.04f * size, 0.58f * size),
			frames(View.TRANSLATION_Y, LID, times, 0f, -0.34f * size, -1.50f * size),
			frames(View.ROTATION, LID, times, 0f, -9f, -38f),
			frames(View.SCALE_X, LID, times, 1f, 1f, 0.86f),
			frames(View.SCALE_Y, LID, times, 1f, 1f, 0.86f),
			frames(View.ALPHA, LID, times, 1f, 1f, 0f)));

		// The glow peaks early and settles at 70%.
		float[] brightness = {0f, 0.18f, 1f};
		// The glow's alpha peaks at 1 after 18% of 1600 ms and ends at 0.7, the same values skip
		// sets directly.
		play(keyed(light, 1600,
			frames(View.ALPHA, EASE_OUT, brightness, 0f, 1f, 0.7f),
			frames(View.SCALE_X, EASE_OUT, brightness, 0.3f, 1.25f, 1.6f),
			frames(View.SCALE_Y, EASE_OUT, brightness, 0.3f, 1.25f, 1.6f)));

		// The sunburst is left out when there is no prize.
		if (!"none".equals(kind)) {
			// The sunburst grows and turns while it brightens and fades.
			ObjectAnimator spin = ObjectAnimator.ofPropertyValuesHolder(rays,
				PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f, 1f),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f, 1f),
				PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 40f));
			// Growth and turn run on one animator and the alpha on another, both 2400 ms, so each
			// keeps its own curve.
			spin.setDuration(2400).setInterpolator(EASE_OUT);
			play(spin);
			play(keyed(rays, 2400,
				frames(View.ALPHA, EASE_OUT, new float[] {0f, 0.2f, 1f}, 0f, 0.85f, 0.32f)));
		}

		// The body's small squash as the lid leaves.
		float[] impact = {0f, 0.55f, 1f};
		// The body starts stretched tall (0.9 by 1.12), overshoots, and settles at 1 within 500
		// ms.
		play(keyed(box, 500,
			frames(View.SCALE_X, SOFT, impact, 0.9f, 1.04f, 1f),
			frames(View.SCALE_Y, SOFT, impact, 1.12f, 0.96f, 1f)));

		// The sparks leave from where the box is.
		float[] burstFrom = point(box, 0.5f, 0.46f);
		// The burst is quieter, with fewer and slower sparks, when there is no prize.
		sparks.burst(burstFrom[0], burstFrom[1], "none".equals(kind));

		// Card reveal at 380 ms, celebration at 1250 ms and buttons at 1800 ms after the box
		// opens.
		root.postDelayed(revealLater, 380);
		root.postDelayed(touchLater, 1250);
		root.postDelayed(doneLater, 1800);
	}

	// The card rises out of the box and flips to its face.
	private void reveal() {
		// Does nothing once skip, an error or done has changed the phase from "pop".
		if (gone || !"pop".equals(phase)) return;
		phase = "reveal";

		// The box recedes behind the card.
		float lowered = box.getTranslationY(), smaller = 0.86f;
		// Animates from the box's current values to a drop of 0.12 of the size, scale 0.86 and
		// alpha 0.55; skip sets these same end values directly.
		ObjectAnimator settle = ObjectAnimator.ofPropertyValuesHolder(box,
			PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, lowered, size * 0.12f),
			PropertyValuesHolder.ofFloat(View.SCALE_X, box.getScaleX(), smaller),
			PropertyValuesHolder.ofFloat(View.SCALE_Y, box.getScaleY(), smaller),
			PropertyValuesHolder.ofFloat(View.ALPHA, box.getAlpha(), 0.55f));
		settle.setDuration(900);
		settle.setStartDelay(150);
		settle.setInterpolator(SOFT);
		play(settle);

		// The card starts 46% of its height lower and at 34% scale, so it appears to grow out of
		// the box.
		int cardHeight = card.getLayoutParams().height;
		ObjectAnimator rise = ObjectAnimator.ofPropertyValuesHolder(card,
			PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, cardHeight * 0.46f, 0f),
			PropertyValuesHolder.ofFloat(View.SCALE_X, 0.34f, 1f),
			PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.34f, 1f));
		rise.setDuration(1050).setInterpolator(SOFT);
		// The fade runs on its own keyframes alongside the rise.
		float[] grown = {0f, 0.22f, 1f};
		// A separate animator so the card is fully opaque by 22% of the rise, while the rise
		// itself keeps easing.
		ObjectAnimator fade = keyed(card, 1050,
			frames(View.ALPHA, SOFT, grown, 0f, 1f, 1f));
		// The start values are applied before the animators begin, so no frame shows the card at
		// its resting place.
		card.setTranslationY(cardHeight * 0.46f);
		card.setScaleX(0.34f);
		card.setScaleY(0.34f);
		// It starts showing its back.
		card.setRotationY(180f);
		// The back face is already the visible one, as left by the constructor, so no faces() call
		// is needed before the flip.
		play(rise);
		play(fade);

		// The flip. The face swap happens at 90°, edge-on.
		ObjectAnimator flip = ObjectAnimator.ofFloat(card, View.ROTATION_Y, 180f, 0f);
		// The flip starts 550 ms into the reveal and lasts 800 ms, ending 1350 ms in.
		flip.setDuration(800);
		flip.setStartDelay(550);
		flip.setInterpolator(FLIP);
		// The faces swap on every frame; at 120 degrees the back shows, and at 60 the front does.
		flip.addUpdateListener(anim -> faces((Float) anim.getAnimatedValue()));
		// Also runs when the flip is cancelled, so the visible face always matches the angle where
		// it stopped.
		flip.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) { faces(card.getRotationY()); }
		});
		play(flip);

		// A card with no prize gives a small rock once it has landed.
		if ("none".equals(kind())) {
			// The rock starts after a 1350 ms delay, the moment the flip ends, and moves only the
			// front face, not the card.
			float[] rock = {0f, 0.3f, 0.6f, 1f};
			ObjectAnimator wobble = keyed(front, 1100,
				frames(View.ROTATION, EASE_IN_OUT, rock, 0f, -3f, 2.4f, 0f),
				frames(View.TRANSLATION_Y, EASE_IN_OUT, rock, 0f, cardHeight * -0.02f, 0f, 0f));
			wobble.setStartDelay(1350);
			play(wobble);
		}
	}

	// The celebration for the prize kind: falling coins, confetti, or a tick.
	private void touch() {
		// Runs once, from touchLater or from skip.
		if (gone || touched) return;
		touched = true;
		String kind = kind();
		// Coins fall across the whole overlay, with two extra ticks 90 and 180 ms after the
		// success feedback.
		if ("coins".equals(kind)) {
			sparks.coins();
			NativeFeel.success(root);
			for (int beatAt : new int[] {90, 180}) {
				Runnable thump = () -> NativeFeel.play(root, NativeFeel.Moment.SELECT);
				ticks.add(thump);
				root.postDelayed(thump, beatAt);
			}
		}
		else if (NativeXmasRules.delivery(kind)) {
			// Kinds for which NativeXmasRules.delivery is true get ribbons fired from near both
			// side edges of the card, 55% of the way down its scaled height.
			float[] from = point(card, 0.5f, 0.55f);
			sparks.confetti(from[0], from[1], card.getWidth() * 0.42f);
			NativeFeel.success(root);
		}
		else
			NativeFeel.select(root);
	}

	/**
	 * Does nothing after an error or a first run; skip may call it directly, so it also guards
	 * against a pending doneLater.
	 */
	private void done() {
		if (gone || "done".equals(phase) || "error".equals(phase)) return;
		phase = "done";
		meter.mark();
		hint.animate().cancel();
		hint.setVisibility(View.INVISIBLE);
		actions.removeAllViews();

		// The pack is read again here because the Fill button hands it to host.fill; it may be
		// null if the answer has no pack.
		JSONObject pack = result == null ? null : result.optJSONObject("pack");
		JSONObject prize = pack == null ? null : pack.optJSONObject("prize");
		String kind = kind();

		// Delivery prizes get fill now or later, coins get keep and view wallet, and other kinds
		// get only keep; the primary button always comes first.
		if (NativeXmasRules.delivery(kind)) {
			addAction(app.t("现在填写", "現在填寫", "Fill in now"), true,
				() -> dismiss(() -> host.fill(pack)));
			addAction(app.t("稍后填写", "稍後填寫", "Later"), false,
				() -> dismiss(host::closed));
		}
		else {
			addAction(app.t("收下", "收下", "Keep it"), true,
				() -> dismiss(host::closed));
			if ("coins".equals(kind))
				addAction(app.t("查看钱包", "查看錢包", "View wallet"), false,
					() -> dismiss(host::wallet));
		}
		// A missing or non-positive unopenedLeft shows no open-another button; a count of 3 shows
		// "Open another (3 left)".
		int left = result == null ? 0 : result.optInt("unopenedLeft");
		if (left > 0) {
			String n = String.valueOf(left);
			addAction(app.t("再拆一个（还有 " + n + " 个）",
				"再拆一個（還有 " + n + " 個）", "Open another (" + n + " left)"), false,
				() -> dismiss(host::next));
		}
		showActions();
		// Announces the prize name so screen readers hear the outcome without the card.
		root.announceForAccessibility(app.t("你拆到了", "你拆到了", "You found")
			+ " " + NativeXmasTopup.prizeName(prize, app.locale()));
	}

	private void showError() {
		if (gone) return;
		phase = "error";
		// Keeps the waiting pulse from starting if the shake is still running.
		root.removeCallbacks(readyLater);
		stopLoop();
		cancelRunning();
		// Eases the box back to its rest pose in 200 ms from wherever the cancelled animation left
		// it.
		box.animate().scaleX(1f).scaleY(1f).rotation(0f).translationY(0f)
			.setDuration(200).start();
		hint.setVisibility(View.INVISIBLE);
		NativeFeel.warning(root);
		actions.removeAllViews();
		TextView message = new TextView(app);
		message.setText(NativeXmasTopup.errorText(app, error));
		message.setTextColor(TEXT);
		message.setTextSize(15);
		message.setGravity(Gravity.CENTER);
		message.setLineSpacing(dp(4), 1f);
		LinearLayout.LayoutParams geometry
			= new LinearLayout.LayoutParams(-1, -2);
		geometry.bottomMargin = dp(12);
		actions.addView(message, geometry);
		// Only the "sign_in" code offers a sign-in button; every other code offers close.
		if ("sign_in".equals(error))
			addAction(app.t("登录", "登入", "Sign in"), true, () -> dismiss(host::signIn));
		else
			addAction(app.t("关闭", "關閉", "Close"), true, () -> dismiss(host::closed));
		showActions();
		root.announceForAccessibility(message.getText());
	}

	/**
	 * The column rises 12dp while fading in, and the close button appears with it.
	 */
	private void showActions() {
		actions.setTranslationY(dp(12));
		actions.animate().alpha(1f).translationY(0f).setDuration(350)
			.setInterpolator(EASE_OUT).start();
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setAlpha(0f);
		closeButton.animate().alpha(1f).setDuration(250).start();
	}

	// A tap jumps straight to the end state once the answer is in.
	private void skip() {
		// Ignored before an answer arrives, in reduced mode, and once done or showing an error.
		if (gone || result == null || reduced || "done".equals(phase) || "error".equals(phase)) return;
		root.removeCallbacks(readyLater);
		root.removeCallbacks(revealLater);
		root.removeCallbacks(doneLater);
		stopLoop();
		cancelRunning();
		// Remembers whether the box had opened; if it had, touchLater stays posted and the
		// celebration still fires at its usual time.
		boolean wasPopped = popped;
		popped = true;

		// Every value below mirrors an end value from pop and reveal, so changing those keyframes
		// means changing these lines too.
		closedBox.setAlpha(0f);
		base.setAlpha(1f);
		lid.setAlpha(0f);
		light.setAlpha(0.7f);
		light.setScaleX(1.6f);
		light.setScaleY(1.6f);
		boolean mystery = "none".equals(kind());
		rays.setAlpha(mystery ? 0f : 0.32f);
		rays.setScaleX(1f);
		rays.setScaleY(1f);
		rays.setRotation(40f);
		box.setRotation(0f);
		box.setTranslationY(size * 0.12f);
		box.setScaleX(0.86f);
		box.setScaleY(0.86f);
		box.setAlpha(0.55f);
		card.setAlpha(1f);
		card.setTranslationY(0f);
		card.setScaleX(1f);
		card.setScaleY(1f);
		card.setRotationY(0f);
		front.setRotation(0f);
		front.setTranslationY(0f);
		// Shows the front directly, since no flip listener will run.
		faces(0f);

		// The celebration still runs if the box had not opened yet.
		if (!wasPopped) {
			root.removeCallbacks(touchLater);
			touch();
		}
		done();
	}

	// Back mid-animation skips; once finished it closes.
	private void back() {
		// Back dismisses only from the final screens; during the animation it behaves like a tap
		// and skips, which does nothing before an answer arrives.
		if ("done".equals(phase) || "error".equals(phase))
			dismiss(host::closed);
		else
			skip();
	}

	/**
	 * The single exit: gone is set first, so a second call and every posted step become no-ops.
	 */
	private void dismiss(Runnable then) {
		if (gone) return;
		gone = true;
		// Removes every pending timer, including haptic ticks that have not fired.
		for (Runnable beat : ticks) root.removeCallbacks(beat);
		root.removeCallbacks(readyLater);
		root.removeCallbacks(revealLater);
		root.removeCallbacks(touchLater);
		root.removeCallbacks(doneLater);
		stopLoop();
		// Meter is stopped here, with the prize kind and mode passed to it.
		meter.stop(kind(), reduced);
		showBehind();
		// Clears the activity's registration made in start.
		app.overlayShown(null, null);
		// Stops the overlay consuming taps while it fades out over the next 160 ms.
		root.setClickable(false);
		root.animate().cancel();
		// Running animations and particles keep moving during the fade and are stopped only after
		// it, then root is removed from its parent if that is a FrameLayout.
		root.animate().alpha(0f).setDuration(160).withEndAction(() -> {
			cancelRunning();
			sparks.stop();
			if (root.getParent() instanceof FrameLayout)
				((FrameLayout) root.getParent()).removeView(root);
		}).start();
		// The host callback runs at once, before the fade-out has finished.
		then.run();
	}

	/**
	 * True from construction until dismiss.
	 */
	boolean open() { return !gone; }

	// The other overlay children are hidden, never removed, and shown again
	// on dismiss.
	private void hideBehind() {
		// Skipped if the film was dismissed during the fade-in.
		if (gone) return;
		FrameLayout host = app.overlayHost();
		for (int i = 0; i < host.getChildCount(); i++) {
			View child = host.getChildAt(i);
			// Only visible siblings are hidden and recorded, so showBehind never reveals a view
			// that was already hidden.
			if (child == root || child.getVisibility() != View.VISIBLE) continue;
			child.setVisibility(View.INVISIBLE);
			hidden.add(child);
		}
	}

	private void showBehind() {
		for (View child : hidden)
			if (child.getVisibility() == View.INVISIBLE) child.setVisibility(View.VISIBLE);
		// Restores only views still INVISIBLE, so a sibling set to GONE elsewhere in the meantime
		// stays gone.
		hidden.clear();
	}

	// The prize kind from the answer, "none" when there is none.
	private String kind() {
		// Every level is optional: no result, no pack, no prize or an empty kind all give "none";
		// for example {"pack":{"prize":{}}} yields "none".
		JSONObject pack = result == null ? null : result.optJSONObject("pack");
		JSONObject prize = pack == null ? null : pack.optJSONObject("prize");
		String kind = prize == null ? "" : prize.optString("kind");
		return kind.isEmpty() ? "none" : kind;
	}

	/**
	 * Requires result to be set; it is called only from answered, right after the assignment.
	 */
	private void buildFront() {
		JSONObject pack = result.optJSONObject("pack");
		JSONObject prize = pack == null ? null : pack.optJSONObject("prize");
		String kind = kind();

		LinearLayout face = new LinearLayout(app);
		face.setOrientation(LinearLayout.VERTICAL);
		face.setGravity(Gravity.CENTER);
		face.setPadding(dp(14), dp(14), dp(14), dp(16));
		int cardWidth = card.getLayoutParams().width;

		ImageView art = new ImageView(app);
		art.setScaleType(ImageView.ScaleType.FIT_CENTER);
		art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Loads the art for the prize kind through app.loadImage, which picks the image from the
		// kind.
		app.loadImage(art, NativeXmasRules.prizeArt(kind), 720);
		// The art is 62% of the card width, about 389 px on a 628 px card.
		int artSize = Math.round(cardWidth * 0.62f);
		LinearLayout.LayoutParams artGeometry
			= new LinearLayout.LayoutParams(artSize, artSize);
		artGeometry.bottomMargin = dp(4);
		face.addView(art, artGeometry);

		TextView caption = cardText(app.t("你拆到了", "你拆到了", "You found"), 12, 0xFF8A6A2C);
		caption.setLetterSpacing(0.2f);
		face.addView(caption, wrap(4));

		TextView name = cardText(NativeXmasTopup.prizeName(prize, app.locale()), 24, 0xFF3A2408);
		name.setTypeface(Typeface.create("serif", Typeface.NORMAL));
		name.setLineSpacing(0, 1.1f);
		face.addView(name, wrap(4));

		TextView explain = cardText(description(kind), 12.5f, 0xFF6B5330);
		explain.setLineSpacing(dp(2), 1f);
		face.addView(explain, wrap(0));

		// A seal in the bottom-end corner.
		int sealSize = Math.round(cardWidth * 0.38f);
		// The seal is 38% of the card width, tucked 11dp in from the bottom and end corner, and is
		// added before the text so the text is drawn over it.
		FrameLayout.LayoutParams seal = new FrameLayout.LayoutParams(
			sealSize, sealSize, Gravity.BOTTOM | Gravity.END);
		seal.setMargins(0, 0, dp(11), dp(11));
		front.addView(new NativeMystic.Astrolabe(app, 0x388A6A2C, 0.5f, 0.5f, 0.48f, 0f, false), seal);

		front.addView(face, new FrameLayout.LayoutParams(-1, -1));
		// One description joins caption, prize name and explanation, so screen readers read the
		// card as one item.
		front.setContentDescription(caption.getText() + " " + name.getText()
			+ "。" + explain.getText());
	}

	// What happens next for each prize kind.
	private String description(String kind) {
		// Any kind not listed, including "none", gets the thank-you text.
		switch (kind) {
		case "plush":
			return app.t("填写收货资料后，工作人员会把它寄给你。",
				"填寫收貨資料後，工作人員會把它寄給你。",
				"Fill in the delivery details and our team will send it to you.");
		case "phone_credit":
			return app.t("填写手机号后，工作人员会为你充值话费。",
				"填寫手機號碼後，工作人員會為你儲值話費。",
				"Fill in your mobile number and our team will add the credit.");
		case "cash":
			return app.t("填写收款方式后，工作人员会为你转账。",
				"填寫收款方式後，工作人員會為你轉帳。",
				"Tell us how to receive it and our team will transfer it.");
		case "coins":
			return app.t("已存入你的钱包。",
				"已存入你的錢包。", "Now in your wallet.");
		default:
			return app.t("这次是一份心意，谢谢你来。",
				"這次是一份心意，謝謝你來。",
				"A small thank-you this time. Thank you for being here.");
		}
	}

	private TextView cardText(String text, float sp, int color) {
		TextView view = new TextView(app);
		view.setText(text);
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		// Without font padding, the stacked lines sit at their set margins.
		view.setIncludeFontPadding(false);
		return view;
	}

	/**
	 * A wrap-content slot in the face column with the given gap, in dp, below it.
	 */
	private LinearLayout.LayoutParams wrap(int below) {
		LinearLayout.LayoutParams geometry
			= new LinearLayout.LayoutParams(-2, -2);
		geometry.bottomMargin = dp(below);
		return geometry;
	}

	/**
	 * Puts the card face-up with no flip, as used by the reduced-motion path.
	 */
	private void showFront() {
		card.setRotationY(0f);
		faces(0f);
	}

	// The face swap: the front shows while the card is turned less than 90°.
	private void faces(float angle) {
		// The same test serves the flip's update and end listeners, skip and showFront; exactly 90
		// degrees shows the back.
		boolean showFront = Math.abs(angle) < 90f;
		front.setVisibility(showFront ? View.VISIBLE : View.INVISIBLE);
		back.setVisibility(showFront ? View.INVISIBLE : View.VISIBLE);
	}

	private void addAction(String label, boolean primary, Runnable action) {
		TextView button = new TextView(app);
		button.setText(label);
		button.setTextSize(15);
		button.setLetterSpacing(0.04f);
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(dp(48));
		button.setPadding(dp(20), dp(8), dp(20), dp(8));
		GradientDrawable shape;
		// Primary buttons get a light-to-gold fill with dark text; others get a faint fill with a
		// gold outline and light text.
		if (primary) {
			// A gradient fill with dark text on it.
			shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xFFFFF3CC, 0xFFD9A84A});
			button.setTextColor(0xFF3A2306);
		}
		else {
			shape = new GradientDrawable();
			shape.setColor(0x12FFFFFF);
			shape.setStroke(Math.max(1, dp(1)), 0x66F3D48F);
			button.setTextColor(0xFFFBEED0);
		}
		// A 999dp radius is larger than half any button's height, so the ends are fully rounded.
		shape.setCornerRadius(dp(999));
		// With no mask, the ripple takes its bounds from the shape.
		button.setBackground(new RippleDrawable(
			ColorStateList.valueOf(0x33FFFFFF), shape, null));
		button.setFocusable(true);
		// Each button gives tap feedback before running its action, which is always a dismiss.
		button.setOnClickListener(view -> {
			NativeFeel.tap(view);
			action.run();
		});
		LinearLayout.LayoutParams geometry
			= new LinearLayout.LayoutParams(-1, -2);
		geometry.bottomMargin = dp(10);
		actions.addView(button, geometry);
	}

	/**
	 * Builds a purely decorative image, hidden from accessibility, filled in through
	 * app.loadImage.
	 */
	private ImageView picture(String ref) {
		ImageView view = new ImageView(app);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		app.loadImage(view, ref, 720);
		return view;
	}

	// Adds a square child centred on a fraction of the box size.
	private void place(FrameLayout parent, View child, float cx, float cy, float diameter) {
		// Margins are computed from size rather than the parent's own size, so this works only for
		// parents as large as the box.
		int side = Math.round(diameter);
		FrameLayout.LayoutParams geometry = new FrameLayout.LayoutParams(side, side);
		// Example: edge 924, centre (0.5, 0.45) and diameter 573 give margins of 176 left and 129
		// top, putting the child's centre at 462, 416.
		geometry.leftMargin = Math.round(size * cx - diameter / 2f);
		geometry.topMargin = Math.round(size * cy - diameter / 2f);
		parent.addView(child, geometry);
	}

	// A point on another view's scaled box, in root coordinates.
	private float[] point(View subject, float fx, float fy) {
		// Both views are located in window coordinates and subtracted, giving a point in root's
		// coordinate space, where Sparks draws.
		int[] origin = new int[2];
		int[] place = new int[2];
		root.getLocationInWindow(origin);
		subject.getLocationInWindow(place);
		// Scale is applied so the fractions land on the box as currently drawn, for example during
		// the pop squash.
		float width = subject.getWidth() * subject.getScaleX();
		float height = subject.getHeight() * subject.getScaleY();
		return new float[] {place[0] - origin[0] + width * fx,
			place[1] - origin[1] + height * fy};
	}

	/**
	 * Rounds to the nearest pixel, so 1dp at density 0.75 becomes 1 px but at 0.4 becomes 0, hence
	 * the max(1, …) guards on strokes.
	 */
	private int dp(int value) { return Math.round(value * density); }

	/**
	 * A radial GradientDrawable with explicit colour stops; callers set its radius, which
	 * otherwise has its own default.
	 */
	private GradientDrawable radial(int[] colours, float[] stops) {
		GradientDrawable shape = new GradientDrawable();
		shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		shape.setColors(colours, stops);
		return shape;
	}

	/**
	 * Requires the card's layout params to be set, which is why the constructor adds the card
	 * first.
	 */
	private Drawable backFace() {
		int w = card.getLayoutParams().width;
		int h = card.getLayoutParams().height;
		GradientDrawable pad = radial(new int[] {0xFFC0303B, 0xFF7D1420, 0xFF7D1420},
			new float[] {0f, 0.7f, 1f});
		// A radius of half the card's diagonal makes the gradient reach exactly to the corners.
		pad.setGradientRadius((float) Math.hypot(w / 2f, h / 2f));
		pad.setCornerRadius(dp(22));
		pad.setStroke(Math.max(1, dp(1)), 0x99F3D48F);
		// An inner outline, inset from the edge.
		GradientDrawable notch = new GradientDrawable();
		notch.setColor(0x00000000);
		notch.setCornerRadius(dp(15));
		notch.setStroke(Math.max(1, dp(1)), 0x99E9C77C);
		LayerDrawable back = new LayerDrawable(new Drawable[] {pad, notch});
		// Inset 7dp with a 15dp radius, the inner outline's corners run parallel to the outer 22dp
		// ones, since 22 - 7 = 15.
		back.setLayerInset(1, dp(7), dp(7), dp(7), dp(7));
		return back;
	}

	private Drawable frontFace() {
		int w = card.getLayoutParams().width;
		int h = card.getLayoutParams().height;
		GradientDrawable seal = radial(new int[] {0xFFFFF8E6, 0xFFF3E2BD, 0xFFE2C48B},
			new float[] {0f, 0.58f, 1f});
		// Centred near the top of the card.
		seal.setGradientCenter(0.5f, 0.18f);
		// The radius is the distance from the gradient centre, at 18% down, to a bottom corner, so
		// the outer colour lands exactly there.
		seal.setGradientRadius((float) Math.hypot(w / 2f, h * 0.82f));
		seal.setCornerRadius(dp(22));
		seal.setStroke(Math.max(1, dp(1)), 0xFFFFF3D0);
		GradientDrawable inner = new GradientDrawable();
		inner.setColor(0x00000000);
		inner.setCornerRadius(dp(17));
		inner.setStroke(Math.max(1, dp(1)), 0x80C9A45A);
		GradientDrawable ribbon = new GradientDrawable();
		ribbon.setColor(0x00000000);
		ribbon.setCornerRadius(dp(21));
		ribbon.setStroke(dp(5), 0xFFFFF9EA);
		// Layer order is plate, then the wide pale ribbon inset 1dp, then the thin gold line inset
		// 6dp on top.
		LayerDrawable face = new LayerDrawable(new Drawable[] {seal, ribbon, inner});
		face.setLayerInset(1, dp(1), dp(1), dp(1), dp(1));
		face.setLayerInset(2, dp(6), dp(6), dp(6), dp(6));
		return face;
	}

	// One keyframed holder per property, each segment eased by the given curve.
	private static PropertyValuesHolder frames(Property<View, Float> property, TimeInterpolator between,
			float[] times, float... values) {
		// values must have at least as many entries as times; any extras are ignored.
		Keyframe[] frames = new Keyframe[times.length];
		for (int i = 0; i < times.length; i++) {
			frames[i] = Keyframe.ofFloat(times[i], values[i]);
			// The segment ending at this keyframe takes its timing from it.
			if (i > 0) frames[i].setInterpolator(between);
		}
		// The interpolator is set on every keyframe but the first, since the first has no segment
		// ending at it.
		return PropertyValuesHolder.ofKeyframe(property, frames);
	}

	/**
	 * Every keyframed animation goes through here so its timing comes only from the keyframes.
	 */
	private static ObjectAnimator keyed(View target, long duration, PropertyValuesHolder... holders) {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, holders);
		// Linear: the curves live in the keyframes.
		animator.setDuration(duration).setInterpolator(new LinearInterpolator());
		return animator;
	}

	/**
	 * Every animation that skip, showError or dismiss may need to stop must be started through
	 * here.
	 */
	private void play(ObjectAnimator animator) {
		running.add(animator);
		// onAnimationEnd also fires on cancel, so a cancelled animator removes itself too.
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator ended) { running.remove(ended); }
		});
		animator.start();
	}

	private void cancelRunning() {
		// Iterates over a copy because each cancel fires the end listener, which removes that
		// animator from running mid-loop.
		for (Animator animator : new ArrayList<>(running)) animator.cancel();
		running.clear();
	}

	private void stopLoop() {
		if (loop == null) return;
		loop.cancel();
		loop = null;
	}

	// Paints the sunburst, the glints and the coin on a worker thread and
	// hands them to the views on the main thread.
	private void paintAhead() {
		// The sunburst bitmap matches the rays view's 2.4 times edge but is capped at 1024 px; a
		// 924 px box asks for 2218 and gets 1024, scaled up when drawn.
		final int coil = Math.max(1, Math.min(1024, Math.round(size * 2.4f)));
		// The colours are copied before the thread starts, so the worker reads its own array.
		final int[] ink = sparks.goldColours.clone();
		Thread worker = new Thread(() -> {
			Bitmap sunburst = paintRays(coil);
			Map<Integer, Bitmap> stars = new HashMap<>();
			for (int colour : ink) stars.put(colour, paintGlint(colour));
			Bitmap disc = paintCoin();
			// The bitmaps are handed over on the main thread, and dropped if the film has already
			// been dismissed.
			root.post(() -> {
				if (gone) return;
				rays.show(sunburst);
				sparks.show(stars, disc);
			});
		}, "WuvenXmasPaint");
		// Runs just below normal priority so the painting yields to the animation.
		worker.setPriority(Thread.NORM_PRIORITY - 1);
		worker.start();
	}

	// The sunburst: 24 narrow wedges under a radial fade.
	private static Bitmap paintRays(int size) {
		float centre = size / 2f;
		// reach is half the diagonal, so the gradient's stops are fractions of the distance from
		// centre to corner.
		float reach = (float) Math.hypot(centre, centre);
		Bitmap sheet = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new RadialGradient(centre, centre, reach, new int[] {
			0xFFFBE3A3, 0xFFFBE3A3, 0x88FBE3A3, 0x00FBE3A3, 0x00FBE3A3}, new float[] {
			0f, 0.08f, 0.26f, 0.56f, 1f}, Shader.TileMode.CLAMP));
		Path coil = new Path();
		// Wedges reach 57% of the half-diagonal, about 0.40 of the side, so they end just after
		// the gradient turns fully transparent at 56%.
		float innermost = reach * 0.57f;
		// Every 15 degrees gives 24 wedges, each 3 degrees wide, starting straight up because of
		// the -90 offset.
		for (int degree = 0; degree < 360; degree += 15) {
			double heading = Math.toRadians(degree - 90);
			double wind = Math.toRadians(degree - 87);
			coil.moveTo(centre, centre);
			coil.lineTo(centre + (float) Math.cos(heading) * innermost,
				centre + (float) Math.sin(heading) * innermost);
			coil.lineTo(centre + (float) Math.cos(wind) * innermost,
				centre + (float) Math.sin(wind) * innermost);
			coil.close();
		}
		new Canvas(sheet).drawPath(coil, paint);
		return sheet;
	}

	// A four-point sparkle.
	private static Bitmap paintGlint(int colour) {
		// 64 px sprites, scaled to each glint's size when drawn.
		final int side = 64;
		float centre = side / 2f;
		float tip = centre - 1;
		Bitmap sheet = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Path star = new Path();
		star.moveTo(centre, centre - tip);
		// Each quadratic arm has its control point at the centre, which pulls the sides inward
		// into a four-point star with tips 1 px inside the edges.
		star.quadTo(centre, centre, centre + tip, centre);
		star.quadTo(centre, centre, centre, centre + tip);
		star.quadTo(centre, centre, centre - tip, centre);
		star.quadTo(centre, centre, centre, centre - tip);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(colour);
		new Canvas(sheet).drawPath(star, paint);
		return sheet;
	}

	// The coin: a radial plate, a rim, and a mark of two ovals over a stem.
	private static Bitmap paintCoin() {
		final int side = 128;
		// The coin is designed on a 64-unit grid and drawn at twice that, so every length below is
		// multiplied by scale.
		float scale = side / 64f;
		Bitmap sheet = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas draw = new Canvas(sheet);
		Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
		float centre = side / 2f;
		// The gradient's centre is up and to the left of the middle, giving an off-centre
		// highlight.
		plate.setShader(new RadialGradient(side * 0.38f, side * 0.34f, centre,
			new int[] {0xFFFFF4C2, 0xFFF0C55C, 0xFFA8741F},
			new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
		// The plate stops 2 px short of the edge so the anti-aliased rim is not cut off.
		draw.drawCircle(centre, centre, centre - scale, plate);

		Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
		rim.setStyle(Paint.Style.STROKE);
		rim.setStrokeWidth(2.5f * scale);
		rim.setColor(0x99FFF1BF);
		draw.drawCircle(centre, centre, centre - 7 * scale, rim);

		Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
		ink.setColor(0xFFB07D27);
		// Two ovals mirrored about the centre, each tilted 0.6 radians (about 34 degrees) the
		// opposite way, then a stem below them.
		for (int sign = -1; sign <= 1; sign += 2) {
			draw.save();
			draw.translate(sign * 7 * scale + centre, centre - 2 * scale);
			draw.rotate((float) Math.toDegrees(sign * 0.6f));
			draw.drawOval(-9 * scale, -5 * scale, 9 * scale, 5 * scale, ink);
			draw.restore();
		}
		draw.drawRect(centre - 1.3f * scale, centre, centre + 1.3f * scale,
			centre + 13 * scale, ink);
		return sheet;
	}

	// Particles: streaks, glints, coins and ribbons, stepped every frame.
	private final class Sparks extends View implements Choreographer.FrameCallback {
		// One pre-painted glint per colour.
		private final Map<Integer, Bitmap> glints = new HashMap<>();
		/**
		 * The shared coin sprite, from the worker or painted lazily by coinSprite, whichever comes
		 * first.
		 */
		private Bitmap coin;

		/**
		 * Read by paintAhead on the main thread before its worker starts; streaks, glints and
		 * their sprites share these colours.
		 */
		private final int[] goldColours = {0xFFFFF6D8, 0xFFF9DD94, 0xFFF0C060,
			0xFFFFE7A8, 0xFFFFD27A};
		/**
		 * Colours for the ribbon confetti only.
		 */
		private final int[] ribbonColours = {0xFFA3202C, 0xFFD6AE5A, 0xFFF2E4C4,
			0xFF1F5A42, 0xFFE7C27A, 0xFFC23A44};

		// Physics in pixels per second, integrated against the frame time.
		private final class Piece {
			// 0 streak · 1 glint · 2 coin · 3 ribbon
			final int kind;
			/**
			 * Position in pixels in the view, velocity in pixels per second, and age in seconds
			 * since the piece was made.
			 */
			float x, y, vx, vy, age;
			/**
			 * life is in seconds; gravity adds to vy per second; drag is the fraction of speed
			 * kept after one second; turn is spin speed in radians per second.
			 */
			final float life, size, gravity, drag, turn;
			final int color;
			/**
			 * An angle in radians: it sets the twinkle phase of glints, the flip of coins, and the
			 * turn and fold of ribbons.
			 */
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

		/**
		 * Live pieces in creation order; doFrame removes them and onDraw draws them in this order.
		 */
		private final List<Piece> pieces = new ArrayList<>();
		private final Random random = new Random();
		private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		// Sprites are drawn additively.
		private final Paint sprite = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		private final RectF spot = new RectF();
		/**
		 * True while a frame callback is posted, so run never posts a second one.
		 */
		private boolean running;

		/**
		 * Frame time of the previous step in nanoseconds, 0 before the first frame of a run.
		 */
		private long last;

		Sparks() {
			super(app);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			glow.setBlendMode(BlendMode.PLUS);
			glow.setStrokeCap(Paint.Cap.ROUND);
			sprite.setBlendMode(BlendMode.PLUS);
		}

		/**
		 * Paints and caches a glint on the main thread when one is needed before the worker's set
		 * has arrived.
		 */
		private Bitmap glint(int colour) {
			Bitmap cached = glints.get(colour);
			if (cached != null) return cached;
			Bitmap made = paintGlint(colour);
			glints.put(colour, made);
			return made;
		}

		/**
		 * Keeps any glint or coin already painted lazily, adding only what is still missing.
		 */
		void show(Map<Integer, Bitmap> stars, Bitmap disc) {
			for (Map.Entry<Integer, Bitmap> star : stars.entrySet())
				if (!glints.containsKey(star.getKey())) glints.put(star.getKey(), star.getValue());
			if (coin == null) coin = disc;
		}

		/**
		 * A uniform random float from `from` up to, but not including, `to`.
		 */
		private float between(float from, float to) { return from + random.nextFloat() * (to - from); }

		/**
		 * quiet means no prize: 14 streaks and 10 glints instead of 70 and 22, and slower ones.
		 */
		void burst(float x, float y, boolean quiet) {
			// Speeds, sizes and gravity below are written in dp and multiplied by density to give
			// pixels.
			float velocity = density;
			// Streaks fan 1.2 radians either side of straight up, fall under 820dp/s² and keep 22%
			// of their speed per second.
			int stars = quiet ? 14 : 70;
			for (int i = 0; i < stars; i++) {
				// Streaks fly upward in a fan.
				double heading = -Math.PI / 2 + between(-1.2f, 1.2f);
				float speed = velocity * between(quiet ? 120 : 340, quiet ? 280 : 900);
				pieces.add(new Piece(0, x + between(-14, 14) * velocity, y,
					(float) Math.cos(heading) * speed, (float) Math.sin(heading) * speed,
					between(0.8f, 1.5f), velocity * between(1.2f, 3.2f),
					goldColours[random.nextInt(goldColours.length)],
					0f, 0f, velocity * 820, 0.22f));
			}
			// Glints get an extra 40dp/s upward; in the quiet burst their gravity is slightly
			// negative, so they drift up instead of falling.
			int glittering = quiet ? 10 : 22;
			for (int i = 0; i < glittering; i++) {
				double heading = -Math.PI / 2 + between(-1.5f, 1.5f);
				float speed = velocity * between(60, 240);
				pieces.add(new Piece(1, x, y,
					(float) Math.cos(heading) * speed,
					(float) Math.sin(heading) * speed - velocity * 40,
					between(1.4f, 2.3f), velocity * between(3f, 6.5f),
					goldColours[random.nextInt(goldColours.length)],
					between(0f, 6f), 0f, velocity * (quiet ? -10 : 60), 0.35f));
			}
			run();
		}

		/**
		 * 34 coins start above the top edge, fall at 160 to 380dp/s with 640dp/s² gravity, and
		 * live for 4 s unless they drop past the floor first.
		 */
		void coins() {
			float velocity = density;
			// The view width in dp, so coins start at least 16dp inside each side.
			float spread = getWidth() / velocity;
			for (int i = 0; i < 34; i++)
				pieces.add(new Piece(2, between(16, spread - 16) * velocity,
					between(-260, -30) * velocity,
					between(-30, 30) * velocity, between(160, 380) * velocity,
					4, between(11, 19) * velocity,
					0, between(0f, (float) Math.PI), between(5f, 11f),
					velocity * 640, 0.6f));
			run();
		}

		// Ribbons fire upward and outward from both edges of the card.
		void confetti(float cx, float cy, float half) {
			float velocity = density;
			// side is -1 then 1, giving 56 ribbons for each edge.
			for (int side = -1; side <= 1; side += 2)
				for (int i = 0; i < 56; i++) {
					// The heading leans 0.15 to 0.95 radians from straight up toward the same
					// side, so the left ribbons go up-left and the right ones up-right.
					double heading = -Math.PI / 2 + side * between(0.15f, 0.95f);
					float speed = velocity * between(420, 980);
					pieces.add(new Piece(3, cx + side * half, cy,
						(float) Math.cos(heading) * speed,
						(float) Math.sin(heading) * speed,
						between(2.2f, 3.2f), velocity * between(5, 8),
						ribbonColours[random.nextInt(ribbonColours.length)],
						between(0f, 6f), between(6, 14), velocity * 520, 1.6f));
				}
			run();
		}

		/**
		 * Does nothing while already running or when there is nothing to move.
		 */
		private void run() {
			if (running || pieces.isEmpty()) return;
			running = true;
			// Resetting last makes the first frame of each run use a fixed 1/60 s step instead of
			// the gap since the previous run.
			last = 0;
			Choreographer.getInstance().postFrameCallback(this);
		}

		/**
		 * Drops every piece and redraws empty; called by dismiss after the fade-out.
		 */
		void stop() {
			running = false;
			Choreographer.getInstance().removeFrameCallback(this);
			pieces.clear();
			invalidate();
		}

		/**
		 * Advances every piece by the real frame time and asks for another frame until none
		 * remain.
		 */
		@Override
		public void doFrame(long nanos) {
			if (!running) return;
			// The step is capped at 34 ms, so a stall moves pieces as if at about 30 fps instead
			// of jumping them.
			float step = last == 0 ? 1f / 60 : Math.min(0.034f, (nanos - last) / 1e9f);
			last = nanos;
			// Coins are removed 40dp below the bottom edge, out of sight.
			float floor = getHeight() + density * 40;

			// Iterates backwards so removing a piece does not skip the next one.
			for (int i = pieces.size() - 1; i >= 0; i--) {
				Piece piece = pieces.get(i);
				piece.age += step;
				// Drag scaled by the frame time, so the speed does not
				// depend on the refresh rate.
				float retain = (float) Math.pow(piece.drag, step);
				// With drag 0.22 at 1/60 s, retain is about 0.975 per frame, and 60 such frames
				// multiply to 0.22 over a second.
				piece.vx *= retain;
				piece.vy = piece.vy * retain + piece.gravity * step;
				// Ribbons flutter sideways as they fall.
				if (piece.kind == 3) piece.vx += (float) Math.sin(piece.age * 5f + piece.turn)
					* 18 * density * step;
				// Position uses the velocity already updated this step.
				piece.x += piece.vx * step;
				piece.y += piece.vy * step;
				piece.spin += piece.turn * step;
				// Coins leave once they fall below the bottom edge.
				if (piece.age >= piece.life || (piece.kind == 2 && piece.y > floor))
					pieces.remove(i);
			}
			// Redraws even on the last step, so pieces removed this frame disappear.
			invalidate();
			// With no pieces left, the run ends and no new callback is posted; a later burst
			// starts a fresh one.
			if (pieces.isEmpty()) {
				running = false;
				return;
			}
			Choreographer.getInstance().postFrameCallback(this);
		}

		/**
		 * Draws pieces in list order, each kind with its own shape; only streaks and glints use
		 * additive blending.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			for (Piece piece : pieces) {
				// Coins stay opaque; the rest fade out over the last 35% of
				// their life.
				float fade = piece.kind == 2 ? 1f : Math.max(0f,
					Math.min(1f, (piece.life - piece.age) / (piece.life * 0.35f)));
				// Example fade: life 2 s and age 1.65 s give 0.35 / 0.7 = 0.5 alpha, reaching 0 at
				// age 2.
				if (piece.kind == 0) {
					glow.setStyle(Paint.Style.STROKE);
					glow.setColor(piece.color);
					glow.setAlpha(Math.round(fade * 255));
					glow.setStrokeWidth(piece.size);
					// The streak's tail is the distance covered in the last 30 ms, so faster
					// streaks are longer.
					canvas.drawLine(piece.x - piece.vx * 0.03f, piece.y - piece.vy * 0.03f,
						piece.x, piece.y, glow);
				}
				else if (piece.kind == 1) {
					// The glints twinkle.
					float twinkle = 0.55f + 0.45f * (float) Math.sin(piece.age * 16f + piece.spin);
					// The twinkle swings between 0.1 and 1 and scales the fade.
					sprite.setAlpha(Math.round(fade * Math.max(0f, twinkle) * 255));
					float box = piece.size;
					spot.set(piece.x - box, piece.y - box, piece.x + box, piece.y + box);
					canvas.drawBitmap(glint(piece.color), null, spot, sprite);
				}
				else if (piece.kind == 2) {
					// The coin flips: its width follows the cosine of the
					// spin, clamped off zero.
					float spinScale = Math.max(0.08f, Math.abs((float) Math.cos(piece.spin)));
					// The coin is centred on its position and squeezed only horizontally, so it
					// looks like it spins on a vertical axis.
					canvas.save();
					canvas.translate(piece.x, piece.y);
					canvas.scale(spinScale, 1f);
					spot.set(-piece.size, -piece.size, piece.size, piece.size);
					plain.setAlpha(255);
					canvas.drawBitmap(coinSprite(), null, spot, plain);
					canvas.restore();
				}
				else {
					// Ribbon: a strip whose length folds as it tumbles.
					float width = piece.size;
					float depth = piece.size * 1.6f;
					// The ribbon's length is the cosine of its spin, so it shortens to a line and
					// grows back as it tumbles.
					float edge = depth * (float) Math.cos(piece.spin * 1.3f);
					canvas.save();
					canvas.translate(piece.x, piece.y);
					canvas.rotate((float) Math.toDegrees(piece.spin));
					plain.setColor(piece.color);
					plain.setAlpha(Math.round(fade * 255));
					canvas.drawRect(-width / 2, -Math.abs(edge) / 2,
						width / 2, Math.abs(edge) / 2, plain);
					canvas.restore();
				}
			}
		}

		/**
		 * Paints the coin on the main thread if the worker's copy has not arrived yet.
		 */
		private Bitmap coinSprite() {
			if (coin == null) coin = paintCoin();
			return coin;
		}
	}

	// The dark veil behind everything, with a lighter centre.
	private final class Veil extends View {
		/**
		 * Its shader is replaced on every size change, so the ellipse always fits the current
		 * view.
		 */
		private final Paint paint = new Paint();
		private final Matrix stretch = new Matrix();

		Veil() {
			super(app);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			// A unit radial gradient stretched to an ellipse over the view.
			RadialGradient glow = new RadialGradient(0, 0, 1, new int[] {
				0xFA3A1A10, 0xFE120706, 0xFF070303}, new float[] {
				0f, 0.62f, 1f}, Shader.TileMode.CLAMP);
			// The unit gradient becomes an ellipse 0.7 of the width by 0.6 of the height in
			// radius, centred slightly above the middle.
			stretch.setScale(width * 0.7f, height * 0.6f);
			stretch.postTranslate(width * 0.5f, height * 0.46f);
			glow.setLocalMatrix(stretch);
			paint.setShader(glow);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

	}

	// Frame timing while the overlay is shown.
	private static final class Meter implements Choreographer.FrameCallback {
		/**
		 * True from start until stop; doFrame re-posts itself only while it is on.
		 */
		private boolean on;
		private long began;
		private long first;
		private long last;
		private long shown;
		/**
		 * Counts frame gaps, not frames: the first callback only records its time.
		 */
		private int frames;
		/**
		 * Gaps over 25 ms are counted as slow.
		 */
		private int slow;
		private long worst;
		// The summary taken when the animation reaches its end state.
		private String moving = "";

		/**
		 * Begins counting from start(), with began used to time how long the first gap took to
		 * arrive.
		 */
		void start() {
			on = true;
			began = SystemClock.uptimeMillis();
			Choreographer.getInstance().postFrameCallback(this);
		}

		/**
		 * Each callback after the first adds one gap; shown records the milliseconds from start
		 * until the first gap is measured.
		 */
		@Override
		public void doFrame(long nanos) {
			if (!on) return;
			if (last == 0)
				first = nanos;
			else {
				long gap = nanos - last;
				frames++;
				if (frames == 1)
					shown = SystemClock.uptimeMillis() - began;
				if (gap > 25_000_000L) slow++;
				if (gap > worst) worst = gap;
			}
			last = nanos;
			Choreographer.getInstance().postFrameCallback(this);
		}

		/**
		 * Records the summary once, when done is reached, and only if at least one gap was
		 * measured.
		 */
		void mark() {
			if (!on || !moving.isEmpty() || frames == 0) return;
			// seconds spans from the first to the latest frame, so frames / seconds is the average
			// rate; the 0.001 floor avoids division by zero.
			double seconds = (last - first) / 1e9;
			moving = String.format(Locale.ROOT,
				" moving: frames=%d seconds=%.2f fps=%.1f slow=%d worst=%.1fms;",
				frames, seconds, frames / Math.max(seconds, 0.001), slow, worst / 1e6);
		}

		/**
		 * Stops counting and unregisters the frame callback; later calls do nothing.
		 */
		void stop(String scene, boolean reduced) {
			if (!on) return;
			on = false;
			Choreographer.getInstance().removeFrameCallback(this);
		}
	}
}
