/*
 * Builds the holiday draw feature: a summary card that opens a detail page, and that page, which
 * loads the viewer's draw state from the server and renders a spinning deck, prize odds, the
 * viewer's history and the rules. A signed-in member can spend a draw or book the call they won.
 * Page holds the loaded state and all page-local memory, such as open folds, typed form values and
 * which claim form is open, and draw() rebuilds every view from that memory. Load callbacks carry
 * a generation number so only the newest load applies. The draw itself runs in NativeXmasDrawFilm,
 * which reports back through the Host methods, and the nested Form writes the server's updated
 * record back into the state's history.
 */
package vip.wuven.nativeapp;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeXmasDraw {
  /**
   * Retries and delayed restarts are posted here, so the code they run, which touches views,
   * always runs on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final NativeActivity app;
  /**
   * One NativeMemberSurface is built per NativeXmasDraw and shared by card() and every Page it
   * opens; it serves as the factory for most views.
   */
  private final NativeMemberSurface ui;

  NativeXmasDraw(NativeActivity app) {
    this.app = app;
    this.ui = new NativeMemberSurface(app);
  }

  /** The prize name in the reader's language. */
  static String prizeName(JSONObject prize, String language) {
    // A null prize, or one without a "name" object, yields "". If the requested language key is
    // missing or empty, the zh-CN text is used: {"name":{"zh-CN":"X"}} asked for "en" returns "X".
    // Experts carry the same name shape, so this is reused for them.
    JSONObject name = prize == null ? null : prize.optJSONObject("name");
    if (name == null) return "";
    String value = name.optString(language);
    return value.isEmpty() ? name.optString("zh-CN") : value;
  }

  /** The reader-facing text for an error code. */
  static String errorText(NativeActivity activity, String failure) {
    // The raw failure is first normalised by NativeXmasDrawRules.errorCode. Any normalised code
    // not listed here gets the generic "unavailable for a moment" text.
    switch (NativeXmasDrawRules.errorCode(failure)) {
      case "closed":
        return activity.t("现在不在抽取的时间内。", "現在不在抽取的時段內。",
            "Draws are not open right now.");
      case "in_app":
        return activity.t("请在网页上参与这个活动。", "請在網頁上參與這個活動。",
            "Please join this event on the website.");
      case "locked":
        return activity.t("这次连线已经安排好，不能再修改。", "這次連線已經安排好，不能再修改。",
            "This call is already arranged and cannot be changed.");
      case "busy":
        return activity.t("有点忙，请稍后再试。", "有點忙，請稍後再試。",
            "A little busy right now. Please try again shortly.");
      case "no_chance":
        return activity.t("现在没有抽取机会了，充值后会再得到。", "現在沒有抽取機會了，儲值後會再得到。",
            "There is no draw left right now; a top-up brings another.");
      case "refund_pending":
        return activity.t("这笔充值正在申请退款，机会暂时不能用。", "這筆儲值正在申請退款，機會暫時不能用。",
            "A refund is being requested for this top-up, so its draw cannot be used yet.");
      case "not_found":
        return activity.t("没有找到这次抽取。", "沒有找到這次抽取。", "This draw was not found.");
      case "network":
        return activity.t("网络不太顺畅，请稍后再试。", "網路不太順暢，請稍後再試。",
            "The connection is unsteady. Please try again shortly.");
      case "invalid":
        return activity.t("请检查填写的内容。", "請檢查填寫的內容。", "Please check what you entered.");
      case "sign_in":
        return activity.t("请先登录。", "請先登入。", "Please sign in first.");
      default:
        return activity.t("活动服务暂时不可用，请稍后再试。", "活動服務暫時無法使用，請稍後再試。",
            "The event is unavailable for a moment. Please try again shortly.");
    }
  }

  /** The error code of a response: "error", else "code". */
  static String code(JSONObject response) {
    // Because value() reads JSON null the same as a missing key, {"error":null,"code":"busy"}
    // falls through to "busy". When neither key is present the result is "".
    String error = value(response, "error");
    return error.isEmpty() ? value(response, "code") : error;
  }

  private static String value(JSONObject object, String name) {
    // The isNull check makes a null object, an absent key and an explicit JSON null all read as
    // "", so callers only ever test isEmpty().
    return object == null || object.isNull(name) ? "" : object.optString(name);
  }

  /**
   * Picks one of three texts through the activity, always in the order simplified Chinese,
   * traditional Chinese, English.
   */
  private String t(String cn, String tw, String en) {
    return app.t(cn, tw, en);
  }

  String title() {
    return t("抽取免费达人连线", "抽取免費達人連線", "Draw a Free Expert Call");
  }

  /** A round call seal with a headphones icon. */
  static View callSeal(NativeActivity activity, int diameter) {
    // This is static, so art() can build the seal without a Page. Every size scales with the pixel
    // diameter. At 126 px the outer stroke is max(2, round(4.41)) = 4, the inner ring is inset
    // round(11.34) = 11 with stroke max(1, round(1.51)) = 2.
    FrameLayout seal = new FrameLayout(activity);
    GradientDrawable field = new GradientDrawable();
    field.setShape(GradientDrawable.OVAL);
    field.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    field.setColors(new int[] {0xffb8323a, 0xff7c1520, 0xff5a0f18});
    field.setGradientRadius(diameter * 0.55f);
    field.setStroke(Math.max(2, Math.round(diameter * 0.035f)), 0xffe9c77c);
    seal.setBackground(field);

    View rule = new View(activity);
    GradientDrawable ruleShape = new GradientDrawable();
    ruleShape.setShape(GradientDrawable.OVAL);
    ruleShape.setStroke(Math.max(1, Math.round(diameter * 0.012f)), 0x99f3d48f);
    rule.setBackground(ruleShape);
    int ruleInset = Math.round(diameter * 0.09f);
    FrameLayout.LayoutParams ruleParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    ruleParams.setMargins(ruleInset, ruleInset, ruleInset, ruleInset);
    seal.addView(rule, ruleParams);

    // The icon gets half the pixel diameter converted to density-independent units, floored at 12.
    // At density 3 and a diameter of 126, 63 / 3 = 21.
    int icon = Math.max(12, Math.round(diameter * 0.5f / activity.getResources().getDisplayMetrics().density));
    seal.addView(new NativeMemberSurface(activity).icon("headphones", 0xfff6d58f, icon),
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The seal is decorative, so screen readers skip it and the surrounding text carries the
    // meaning.
    seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return seal;
  }

  View card(JSONObject state) {
    return card(state, false);
  }

  View card(JSONObject state, boolean popular) {
    // Returns null when there is no state or the event is hidden, so callers must handle a missing
    // card. The detail text stays empty when no draws are left. English picks the singular only
    // for exactly one: 1 gives "1 draw", 3 gives "3 draws".
    if (state == null || !state.optBoolean("visible")) return null;
    int unused = unused(state);
    String remaining = String.valueOf(unused);
    String detail = unused > 0
        ? t(remaining + " 次机会", remaining + " 次機會",
            unused == 1 ? "1 draw" : remaining + " draws")
        : "";
    return NativeXmasDecor.card(app, ui, NativeXmasDrawRules.banner(app.locale()),
        title(), detail,
        new NativeXmasDecor.Clock(state, "drawUntil", true, app.locale()),
        popular, this::open);
  }

  private static int unused(JSONObject state) {
    // The number of draws left is the length of the "unused" array. A missing array counts as 0.
    JSONArray unused = state == null ? null : state.optJSONArray("unused");
    return unused == null ? 0 : unused.length();
  }

  void open() {
    // Each open builds a fresh Page, so folds, typed form values and the open form all start empty
    // every time the page is opened. load(true) shows a loading line until the state arrives.
    app.detail(title(), "hall", 3, layout -> new Page(layout).load(true));
  }

  // One open of the draw page. Callbacks from an older load are ignored by
  // comparing against the latest generation.
  private final class Page implements NativeXmasDrawFilm.Host {
    /**
     * The detail screen's content column. Every render clears it and rebuilds it from state.
     */
    private final LinearLayout body;
    /**
     * The last response accepted by loaded(), after NativeXmasDecor.stamped. It is null until the
     * first successful load, which begin() checks before drawing.
     */
    private JSONObject state;
    /**
     * Holds the "member:" user id from /api/me, or "" for anyone else. It is passed to every
     * memberRequest and gates topUp().
     */
    private String owner = "";
    // The draw whose claim form is open, if any. Survives redraws.
    private String formFor = "";
    /**
     * Keys are "drawId/field", for example "d1/contact". Values outlive redraws and reloads within
     * this Page, and are removed only after a successful submit.
     */
    private final Map<String, String> typed = new HashMap<>();
    // Per-section expansion state.
    private boolean historyOpen, prizesOpen, rulesOpen;
    private View stage;
    /**
     * Rises by one per load(). Responses from any earlier load are dropped.
     */
    private int generation;
    // True once the page was attached before; only a re-attach reloads.
    private boolean seen;
    // Where the next draw() should bring the eye, if anywhere.
    private String scrollTo = "";
    /**
     * The running draw animation. It is non-null only between start() and a Host callback, and
     * every callback clears it before acting.
     */
    private NativeXmasDrawFilm film;
    /**
     * Maps a draw id to its history row. It is rebuilt on every draw() so scroll targets always
     * point at views currently on screen.
     */
    private final Map<String, View> rows = new HashMap<>();

    Page(LinearLayout body) {
      this.body = body;
      body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        // The first attach only sets seen. Later attaches reload without a reset, so the old
        // content stays visible while the new state loads.
        @Override public void onViewAttachedToWindow(View view) {
          // Coming back to the page reloads it, unless a draw is showing.
          if (seen && (film == null || !film.open())) load(false);
          seen = true;
        }

        @Override public void onViewDetachedFromWindow(View view) { }
      });
    }

    boolean visible() {
      // Callbacks that arrive after the page left the window or the activity died use this to skip
      // UI work.
      return body.isAttachedToWindow() && !app.isDestroyed();
    }

    void load(boolean reset) {
      // The number is taken before any request, so late replies to earlier loads fail the check.
      // Load A gets 1 and load B gets 2; if A's reply arrives after B started, 1 != 2 and it is
      // ignored.
      int mine = ++generation;
      if (reset) {
        body.removeAllViews();
        app.text(body, app.t("正在打开活动…", "正在載入活動…", "Opening the event…"));
      }
      // A two-step read: /api/me decides who is asking, then the draw state is fetched either as
      // that member or anonymously.
      app.get("/api/me", me -> {
        if (mine != generation || app.isDestroyed()) return;
        JSONObject user = me.optJSONObject("user");
        // A server error or a reply lacking the "user" key counts as failure. A present but null
        // user is a signed-out viewer and continues with an empty owner.
        if (me.optInt("_httpStatus") >= 500 || !me.has("user")) {
          failed(reset);
          return;
        }
        owner = user == null ? "" : user.optString("userId");
        if (owner.startsWith("member:")) {
          // Member accounts read their own draws.
          app.memberRequest(owner, "GET", "/api/xmas-draw", null,
              response -> loaded(mine, response, reset), error -> {
                if (mine == generation) failed(reset);
              });
          return;
        }
        // Otherwise read the state without an owner.
        owner = "";
        app.get("/api/xmas-draw", response -> loaded(mine, response, reset),
            error -> {
              if (mine == generation) failed(reset);
            });
      }, error -> {
        if (mine == generation) failed(reset);
      });
    }

    private void loaded(int mine, JSONObject response, boolean reset) {
      if (mine != generation || app.isDestroyed()) return;
      // Only an exact 200 is accepted. Any other status goes to failed() and keeps the current
      // state.
      if (response.optInt("_httpStatus") != 200) {
        failed(reset);
        return;
      }
      state = NativeXmasDecor.stamped(response);
      draw();
    }

    private void failed(boolean reset) {
      // Only a load that cleared the page replaces it with the error and a retry button. A
      // background reload that fails leaves the previous render in place.
      if (!reset || app.isDestroyed()) return;
      body.removeAllViews();
      app.text(body, errorText(app, "unavailable"));
      ui.add(body, ui.button(app.t("重新读取", "重新讀取", "Try again"), false, 12,
          () -> load(true)), 6, 0);
    }

    private void draw() {
      ScrollView scroller = scroller();
      // The scroll offset is read before the views are removed, because emptying body shrinks the
      // content and the scroller would clamp its position.
      int saved = scroller == null ? 0 : scroller.getScrollY();
      body.removeAllViews();
      // Old row and stage references are dropped so nothing scrolls toward views that are no
      // longer attached.
      rows.clear();
      stage = null;
      // A hidden event shows only a notice and a way back; no other section is built.
      if (!state.optBoolean("visible")) {
        app.heading(body, app.t("活动暂时没有打开", "活動暫時沒有開放",
            "This event is not open right now"), "");
        ui.add(body, ui.button(app.t("看看全部活动", "看看全部活動", "See all events"),
            false, 12, app::back), 8, 0);
        return;
      }
      // The call order is the on-screen order. The history section appears only for signed-in
      // viewers.
      hero();
      table();
      NativeMystic.section(app, body, 24);
      prizes();
      if (state.optBoolean("signedIn")) history();
      rules();
      if (scroller != null) {
        // The target is used once, so later redraws fall back to keeping the saved position.
        String target = scrollTo;
        scrollTo = "";
        // Posting waits until the new views are laid out, so getTop values in top() are measured
        // rather than 0.
        scroller.post(() -> {
          View row = target.isEmpty() ? null : rows.get(target);
          if (row != null) {
            // Bring the target row into view, with a margin above it.
            scroller.smoothScrollTo(0, Math.max(0, top(row) - app.dp(80)));
          } else {
            // Without a target, keep the previous scroll position.
            scroller.scrollTo(0, saved);
          }
        });
      }
    }

    private ScrollView scroller() {
      ViewParent parent = body.getParent();
      while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
      return (ScrollView) parent;
    }

    private int top(View view) {
      // Adds each view's top up the parent chain until body, then adds body's own top, giving the
      // row's offset in body's parent.
      int result = 0;
      View walk = view;
      while (walk != null && walk != body) {
        result += walk.getTop();
        walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
      }
      return result + body.getTop();
    }

    private void hero() {
      // The hero's action reads stage when tapped, not when built. table() runs after hero() and
      // sets stage, and the action keeps 12 dp above it.
      ui.add(body, NativeXmasDecor.hero(app, ui,
          NativeXmasDrawRules.banner(app.locale()), title(), () -> {
            ScrollView scroller = scroller();
            if (scroller != null && stage != null) {
              scroller.smoothScrollTo(0, Math.max(0, top(stage) - app.dp(12)));
            }
          }), 4, 0);
      ui.add(body, new NativeXmasDecor.Countdown(app, ui,
          new NativeXmasDecor.Clock(state, "drawUntil", true, app.locale())), 6, 0);
      ui.add(body, NativeMystic.countdownLine(app), 0, 0);
    }

    private boolean drawable() {
      // Combines sign-in, the server's canDraw flag and the count of draws left. The disc, the
      // badge and the "Draw once" button all follow this one answer.
      return NativeXmasDrawRules.drawable(state.optBoolean("signedIn"),
          state.optBoolean("canDraw"), unused(state));
    }

    private void table() {
      int unused = unused(state);
      boolean drawable = drawable();
      boolean signedIn = state.optBoolean("signedIn");
      String windowState = state.optString("windowState");
      boolean live = "live".equals(windowState);
      // With reduced motion the band does not spin. The same flag is passed to the draw animation
      // in start().
      boolean still = NativeChristmas.still() || app.presentation().motionLow();

      // The disc side is 66% of the screen width less 32 dp, capped at 250 dp, then converted to
      // px. A 360 dp screen gives 328, and round(216.48) = 216 dp. A 412 dp screen gives 380, and
      // 250.8 rounds to 251, which the cap cuts to 250.
      int screenWidth = app.getResources().getConfiguration().screenWidthDp - 32;
      int side = app.dp(Math.min(Math.round(screenWidth * 0.66f), 250));
      FrameLayout disc = new FrameLayout(app);
      disc.setClipChildren(false);
      NativeXmasDrawFilm.Band spinner =
          new NativeXmasDrawFilm.Band(app, true);
      disc.addView(spinner, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
      // Each card is 55% of the side with a 4:3 height. A 600 px side gives 330 x 440 px.
      int deckW = Math.round(side * 0.55f);
      int deckH = Math.round(deckW * 4 / 3f);
      // The arrays describe left, right and centre cards. The centre card is added last so it sits
      // on top. With a 600 px side the outer cards shift by ±162 px, drop 21 px and tilt ±11
      // degrees.
      float[] tx = { -0.27f, 0.27f, 0f };
      float[] deal = { -11f, 11f, 0f };
      float[] dy = { 0.035f, 0.035f, 0f };
      int[] style = { 0, 1, 2 };
      FrameLayout fan = new FrameLayout(app);
      fan.setClipChildren(false);
      for (int i = 0; i < 3; i++) {
        FrameLayout card = new FrameLayout(app);
        card.setBackground(NativeMystic.tarotBack(app, style[i]));
        card.setElevation(app.dp(8));
        card.setPivotX(deckW / 2f);
        card.setPivotY(deckH / 2f);
        card.setScaleX(0.74f);
        card.setScaleY(0.74f);
        card.setTranslationX(tx[i] * side);
        card.setTranslationY(dy[i] * side);
        card.setRotation(deal[i]);
        // When no draw is possible the cards are dimmed, and below the click setup is skipped too.
        if (!drawable) card.setAlpha(0.72f);
        fan.addView(card, new FrameLayout.LayoutParams(deckW, deckH, Gravity.CENTER));
      }
      disc.addView(fan, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));

      disc.setContentDescription(t("抽一次", "抽一次", "Draw once"));
      if (drawable) {
        disc.setFocusable(true);
        disc.setOnClickListener(clicked -> begin());
        // Returning false leaves the event to the click listener. This listener only adds the
        // press-and-release scale of the fan.
        disc.setOnTouchListener((view, event) -> {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            fan.animate().scaleX(0.97f).scaleY(0.97f).setDuration(120).start();
          } else if (event.getActionMasked() == MotionEvent.ACTION_UP
              || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            fan.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
          }
          return false;
        });
        // Badge with the number of draws left.
        TextView count = new TextView(app);
        // The badge shows the raw count of draws left and appears only when a draw is possible.
        count.setText(String.valueOf(unused));
        count.setTextSize(19);
        count.setTextColor(0xfffff4dc);
        count.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        count.setGravity(Gravity.CENTER);
        count.setMinWidth(app.dp(42));
        count.setPadding(app.dp(10), 0, app.dp(10), 0);
        GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xffb8323a, 0xff7c1520 });
        pill.setCornerRadius(app.dp(999));
        pill.setStroke(Math.max(1, app.dp(1)), 0x80f3d48f);
        count.setBackground(pill);
        count.setElevation(app.dp(12));
        count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, app.dp(42), Gravity.TOP | Gravity.END);
        // The badge margins scale with the side, so it stays at the same spot on the disc on every
        // screen size.
        countParams.topMargin = Math.round(side * 0.10f);
        countParams.rightMargin = Math.round(side * 0.08f);
        disc.addView(count, countParams);
      } else {
        // A disc that cannot be drawn gets no click and is hidden from screen readers, and the
        // band is faded.
        disc.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        spinner.setAlpha(0.55f);
      }

      // The disc, not the band, is passed as the attach target, so the spin starts and stops with
      // the disc.
      if (!still) turn(disc, spinner);

      // The disc sits in a full-width wrapper so it stays centred.
      FrameLayout stageWrap = new FrameLayout(app);
      stageWrap.setClipChildren(false);
      stageWrap.addView(disc,
          new FrameLayout.LayoutParams(side, side, Gravity.CENTER_HORIZONTAL));
      LinearLayout.LayoutParams discParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, side);
      discParams.setMargins(0, app.dp(12), 0, app.dp(4));
      body.addView(stageWrap, discParams);
      // stage points at the wrapper, which is what the hero's action scrolls to.
      stage = stageWrap;

      String caption;
      boolean embered;
      // The caption checks in a fixed order: an upcoming event first, then a signed-out viewer,
      // then draws left, then an ended or off event, else a live event with nothing left. A
      // signed-in viewer with draws left after the event ends still sees the count.
      if ("upcoming".equals(windowState)) {
        String start = NativeXmasDrawRules.when(value(state, "startsAt"), app.locale(), true);
        caption = start.isEmpty()
            ? t("活动即将开始。", "活動即將開始。", "The event starts soon.")
            : t("活动 " + start + " 开始。", "活動 " + start + " 開始。",
                "The event starts " + start + ".");
        embered = false;
      } else if (!signedIn) {
        caption = t("登录后，充值得到的抽取机会会放在这里。",
            "登入後，儲值得到的抽取機會會放在這裡。",
            "Sign in and the draws from your top-ups will be here.");
        embered = false;
      } else if (unused > 0) {
        String remaining = String.valueOf(unused);
        caption = t("你有 " + remaining + " 次抽取机会",
            "你有 " + remaining + " 次抽取機會",
            unused == 1 ? "You have 1 draw" : "You have " + remaining + " draws");
        embered = true;
      } else if ("ended".equals(windowState) || "off".equals(windowState)) {
        caption = t("活动已结束，这里保留你的抽取记录。",
            "活動已結束，這裡保留你的抽取紀錄。",
            "The event has ended. Your draws stay here.");
        embered = false;
      } else {
        caption = t("活动期间每充值一次，就多一次抽取机会。",
            "活動期間每儲值一次，就多一次抽取機會。",
            "Each time you top up during the event, you get one more draw.");
        embered = false;
      }
      // Only the "draws left" caption is emphasised, drawn larger and in gold; every other caption
      // is muted.
      TextView resolveText = ui.text(caption, embered ? 16 : 14,
          embered ? NativeMemberSurface.GOLD : NativeMemberSurface.MUTED, embered);
      resolveText.setGravity(Gravity.CENTER);
      resolveText.setLineSpacing(app.dp(2), 1f);
      resolveText.setShadowLayer(app.dp(6), 0f, app.dp(1), 0xd9000000);
      ui.add(body, resolveText, 0, 10);

      LinearLayout bar = ui.row();
      if (!signedIn) {
        pair(bar, ui.button(t("登录", "登入", "Sign in"), true, 12,
            () -> app.openHomeSignIn(NativeXmasDraw.this::open)));
        pair(bar, ui.button(t("注册账号", "註冊帳號", "Create an account"),
            false, 12, app::openRegistration));
      } else {
        if (drawable) pair(bar, ui.button(t("抽一次", "抽一次", "Draw once"), true, 12, this::begin));
        // "Top up" appears only while the event is live. It becomes the primary button when there
        // is no draw to spend.
        if (live) pair(bar, ui.button(t("去充值", "去儲值", "Top up"), !drawable, 12, this::topUp));
      }
      // The bar is added only when it holds a button. A signed-in viewer outside a live event with
      // no draws gets none.
      if (bar.getChildCount() > 0) ui.add(body, bar, 0, 12);

      LinearLayout facts = ui.column();
      ui.padding(facts, 14, 10, 14, 4);
      facts.setBackground(app.glass(14));
      // A positive minTopupMinor is formatted by coins(). Zero or missing shows the "any amount"
      // line.
      long range = state.optLong("minTopupMinor");
      int ceiling = state.optInt("maxChances");
      if (range > 0) {
        String amount = NativeXmasDrawRules.coins(range);
        fact(facts, t("单次充值满 " + amount + " 梧币得一次机会",
            "單次儲值滿 " + amount + " 梧幣得一次機會",
            "A single top-up of " + amount + " Wu Coins or more brings a draw"));
      } else {
        fact(facts, t("任意金额的充值都得一次机会",
            "任意金額的儲值都得一次機會",
            "A top-up of any amount brings a draw"));
      }
      // A missing or zero maxChances hides the cap line. chancesEarned is clamped at 0 so a
      // negative value never shows.
      if (ceiling > 0) {
        String cap = String.valueOf(ceiling);
        String earned = String.valueOf(Math.max(0, state.optInt("chancesEarned")));
        fact(facts, signedIn
            ? t("每人最多 " + cap + " 次，你已得到 " + earned + " 次",
                "每人最多 " + cap + " 次，你已得到 " + earned + " 次",
                "Up to " + cap + " draws a person; you have had " + earned)
            : t("每人最多 " + cap + " 次", "每人最多 " + cap + " 次",
                "Up to " + cap + " draws a person"));
      }
      String closes = value(state, "endsAt");
      String draws = value(state, "drawUntil");
      if (!closes.isEmpty()) {
        String shown = NativeXmasDrawRules.when(closes, app.locale(), true);
        fact(facts, t("充值截至 " + shown, "儲值截至 " + shown,
            "Top-ups count until " + shown));
      }
      // The draw deadline gets its own line only when it differs from the top-up deadline,
      // compared as raw strings.
      if (!draws.isEmpty() && !draws.equals(closes)) {
        String shown = NativeXmasDrawRules.when(draws, app.locale(), true);
        fact(facts, t("机会可用到 " + shown, "機會可用到 " + shown,
            "Draws can be used until " + shown));
      }
      ui.add(body, facts, 0, 0);
    }

    private void pair(LinearLayout row, View button) {
      // Equal weights share the row width evenly. Spacing goes before every button except the
      // first.
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      if (row.getChildCount() > 0) params.setMarginStart(app.dp(10));
      row.addView(button, params);
    }

    private void fact(LinearLayout parent, String text) {
      // Each fact is a small gold mark beside wrapping muted text. The mark's top margin lines it
      // up with the first line of text.
      LinearLayout row = ui.row();
      row.setGravity(Gravity.TOP);
      View mark = new View(app);
      mark.setBackground(ui.shape(NativeMemberSurface.GOLD, 0, 3));
      LinearLayout.LayoutParams markParams =
          new LinearLayout.LayoutParams(app.dp(5), app.dp(5));
      markParams.setMargins(app.dp(2), app.dp(7), app.dp(10), 0);
      row.addView(mark, markParams);
      TextView line = ui.text(text, 13, NativeMemberSurface.MUTED, false);
      line.setLineSpacing(app.dp(2), 1f);
      row.addView(line, new LinearLayout.LayoutParams(0, -2, 1));
      ui.add(parent, row, 0, 6);
    }

    // Turns the band once every 24 seconds while the stage is attached.
    private void turn(View root, View band) {
      // The animator runs only while the root is attached and is cancelled on detach. Views
      // discarded by draw() stop spinning, and since turn() runs before the disc is added to body,
      // the first attach starts it.
      ObjectAnimator spin =
          ObjectAnimator.ofFloat(band, View.ROTATION, 0f, 360f);
      spin.setDuration(24000);
      spin.setRepeatCount(ValueAnimator.INFINITE);
      spin.setInterpolator(new LinearInterpolator());
      root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) { spin.start(); }

        @Override public void onViewDetachedFromWindow(View view) { spin.cancel(); }
      });
    }

    private void prizes() {
      JSONArray prizes = state.optJSONArray("prizes");
      // With no prize list, the whole section, fold included, is left out.
      if (prizes == null || prizes.length() == 0) return;
      String count = String.valueOf(prizes.length());
      // spaced() has already added the column to body. The fold's open state lives in prizesOpen,
      // so redraws keep it.
      LinearLayout column = NativeXmasDecor.fold(app, ui, spaced(24),
          t("查看全部奖品和机会（" + count + " 种）",
              "查看全部獎品和機會（" + count + " 種）",
              "See every prize and its chance (" + count + ")"),
          prizesOpen, value -> prizesOpen = value);
      for (int i = 0; i < prizes.length(); i++) {
        JSONObject prize = prizes.optJSONObject(i);
        if (prize == null) continue;
        String gate = value(prize, "state");
        // An empty or "open" state counts as available. "today_full" and "today_out" get the daily
        // note, and any other closed state reads as all given out.
        boolean open = gate.isEmpty() || "open".equals(gate);
        String note = !open
            ? ("today_full".equals(gate) || "today_out".equals(gate)
                ? t("今日名额已满", "今日名額已滿", "Full for today")
                : t("已发完", "已發完", "All given"))
            : ("expert_call".equals(value(prize, "kind")) ? t("抽中后自选达人和时间",
                "抽中後自選達人和時間", "Choose the expert and the time")
                : ("coins".equals(value(prize, "kind")) ? t("抽中当场存入钱包", "抽中當場存入錢包",
                    "Straight into your wallet") : ""));
        String name = prizeName(prize, app.locale());
        // chanceBps is formatted by NativeXmasDrawRules.chance. The open flag lets the row show
        // unavailable prizes differently.
        ui.add(column, NativeXmasDecor.prizeRow(app, ui, art(value(prize, "kind")), name, note,
            NativeXmasDrawRules.chance(prize.optLong("chanceBps")), open), 0, 6);
      }
      TextView foot = ui.text(t("数字是每次抽取得到这份奖品的机会，按目前还能发出的奖品计算；发完或当天名额已满的不再计入，其余随之调整。",
          "數字是每次抽取得到這份獎品的機會，按目前還能發出的獎品計算；發完或當天名額已滿的不再計入，其餘隨之調整。",
          "Each figure is the chance of that prize in one draw, among the prizes still available; when one runs out or is full for the day, the others adjust."),
          12, NativeMemberSurface.MUTED, false);
      foot.setLineSpacing(app.dp(2), 1f);
      ui.padding(foot, 4, 2, 4, 0);
      ui.add(column, foot, 0, 0);
    }

    private LinearLayout spaced(int topDp) {
      // Builds an empty column and adds it to body with the given top margin before returning it,
      // so the caller fills a view that is already in place.
      LinearLayout column = ui.column();
      ui.add(body, column, topDp, 0);
      return column;
    }

    private View art(String kind) {
      // Expert calls use the drawn seal at 42 dp. Every other kind loads an image chosen by
      // prizeArt.
      if ("expert_call".equals(kind)) {
        FrameLayout seal = new FrameLayout(app);
        int size = app.dp(42);
        seal.addView(callSeal(app, size), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return seal;
      }
      ImageView image = new ImageView(app);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      app.loadImage(image, NativeXmasDrawRules.prizeArt(kind), 360);
      return image;
    }

    private void history() {
      JSONArray history = state.optJSONArray("history");
      // No history array or an empty one leaves out the heading as well.
      if (history == null || history.length() == 0) return;
      NativeXmasDecor.heading(ui, body, t("我的抽取记录", "我的抽取紀錄", "My draws"));

      LinearLayout earlier = null;
      for (int i = 0; i < history.length(); i++) {
        JSONObject record = history.optJSONObject(i);
        if (record == null) continue;
        // Older entries sit behind a fold, opened when the open form belongs
        // to one of them.
        if (i == 3) {
          for (int j = 3; j < history.length(); j++) {
            JSONObject old = history.optJSONObject(j);
            if (old != null && !formFor.isEmpty()
                && formFor.equals(value(old, "id"))) historyOpen = true;
          }
          String count = String.valueOf(history.length());
          earlier = NativeXmasDecor.fold(app, ui, spaced(2),
              t("查看全部（" + count + " 次）",
                  "查看全部（" + count + " 次）", "See all (" + count + ")"),
              historyOpen, value -> historyOpen = value);
        }
        // earlier is null until the fold exists, so the first rows go into body.
        row(record, earlier == null ? body : earlier);
      }
    }

    private void row(JSONObject record, LinearLayout parent) {
      // Builds one history card and registers it in rows under its draw id so showForm and fill
      // can scroll to it.
      String drawId = value(record, "id");
      JSONObject prize = record.optJSONObject("prize");
      String kind = NativeXmasDrawRules.kind(prize == null ? "" : value(prize, "kind"));
      JSONObject claim = record.optJSONObject("claim");
      String status = claim == null ? ""
          : NativeXmasDrawRules.claimState(value(claim, "status"));
      boolean refunded = record.optBoolean("refunded");
      boolean expert = "expert_call".equals(kind);
      // needsInfo means a booking still has to be filled in. editable, decided by the rules class,
      // can also cover changing an existing booking. A refund rules out both.
      boolean needsInfo = expert && "awaiting_info".equals(status)
          && !refunded;
      boolean editable = expert
          && NativeXmasDrawRules.editable(status, refunded);

      LinearLayout line = ui.column();
      ui.padding(line, 6, 8, 12, 10);
      line.setBackground(app.glass(16));

      LinearLayout topRow = ui.row();
      topRow.setGravity(Gravity.TOP);
      topRow.addView(art(kind),
          new LinearLayout.LayoutParams(app.dp(40), app.dp(40)));
      LinearLayout text = ui.column();
      text.addView(ui.serif(prizeName(prize, app.locale()), 15));
      String when = NativeXmasDrawRules.when(value(record, "drawnAt"), app.locale(), true);
      if (refunded) {
        // A refund note is appended to the date with a separator, or stands alone when there is no
        // date.
        when += (when.isEmpty() ? "" : " · ")
            + t("这笔充值已退款", "這筆儲值已退款", "This top-up was refunded");
      }
      if (!when.isEmpty()) {
        TextView date = ui.text(when, 12, NativeMemberSurface.MUTED, false);
        date.setLineSpacing(app.dp(2), 1f);
        date.setPadding(0, app.dp(4), 0, app.dp(6));
        text.addView(date);
      }
      String stateText = refunded
          ? t("已随退款撤回", "已隨退款撤回", "Withdrawn with the refund")
          : stateLabel(kind, status);
      // Refunded and cancelled draws get a muted label. Everything else uses gold.
      boolean muted = refunded || "cancelled".equals(status);
      TextView chip = ui.text(stateText, 12,
          muted ? NativeMemberSurface.MUTED : NativeMemberSurface.GOLD, false);
      ui.padding(chip, 10, 3, 10, 4);
      // Only a booking still to be filled gets a tinted, gold-edged label.
      chip.setBackground(ui.shape(needsInfo
          ? NativeTheme.alpha(NativeMemberSurface.GOLD, 0.14) : 0,
          needsInfo ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 999));
      text.addView(chip, new LinearLayout.LayoutParams(-2, -2));
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
      textParams.setMarginStart(app.dp(10));
      topRow.addView(text, textParams);
      line.addView(topRow);

      // The saved booking is listed for expert claims past the fill-in step, unless this draw's
      // form is open, which already shows those values.
      if (expert && claim != null && !formFor.equals(drawId)
          && !"awaiting_info".equals(status)) {
        LinearLayout details = ui.column();
        ui.padding(details, 50, 6, 0, 0);
        String expertName = value(claim, "expertName");
        // When the claim has no expertName, the id is looked up in the state's expert list. An
        // unknown id leaves the line out.
        if (expertName.isEmpty()) expertName = expertName(value(claim, "expertId"));
        if (!expertName.isEmpty()) {
          details.addView(detail(t("达人", "達人", "Expert"), expertName));
        }
        String preferredTime = value(claim, "preferredTime");
        if (!preferredTime.isEmpty()) {
          details.addView(detail(t("方便的时间", "方便的時間", "Time that suits"),
              preferredTime));
        }
        String contact = value(claim, "contactMasked");
        if (!contact.isEmpty()) {
          details.addView(detail(t("联系方式", "聯絡方式", "Contact"), contact));
        }
        String scheduled = NativeXmasDrawRules.when(
            value(claim, "scheduledAt"), app.locale(), true);
        // If the time cannot be formatted, the raw scheduledAt string is shown rather than
        // nothing.
        if (scheduled.isEmpty()) scheduled = value(claim, "scheduledAt");
        if (!scheduled.isEmpty()) {
          details.addView(detail(t("已安排在", "已安排在", "Arranged for"), scheduled));
        }
        String note = value(claim, "note");
        if (!note.isEmpty()) details.addView(detail(t("备注", "備註", "Note"), note));
        String staff = value(claim, "staffNote");
        if (!staff.isEmpty()) {
          details.addView(detail(t("工作人员说明", "工作人員說明", "From our team"), staff));
        }
        line.addView(details);
      }

      // A draw still to be filled gets a full button. An existing booking gets a narrower text
      // link, since action.width is reset to wrap for it.
      if (editable && !formFor.equals(drawId)) {
        LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(-1, -2);
        action.topMargin = app.dp(10);
        action.setMarginStart(app.dp(50));
        if (needsInfo) {
          line.addView(ui.button(t("填写预约", "填寫預約", "Book the call"), true, 12,
              () -> showForm(drawId)), action);
        } else {
          // Changing an existing booking is a plain text action.
          TextView edit = ui.text(t("修改预约", "修改預約",
              "Change the booking"), 14, NativeMemberSurface.GOLD, true);
          edit.setMinHeight(app.dp(40));
          edit.setGravity(Gravity.CENTER_VERTICAL);
          ui.click(edit, "", () -> showForm(drawId));
          action.width = -2;
          line.addView(edit, action);
        }
      }

      // The form appears only for editable draws. A formFor that points at a draw that is not
      // editable shows neither the form nor the actions.
      if (editable && formFor.equals(drawId)) {
        new Form(record).attach(line);
      }

      ui.add(parent, line, 0, 8);
      rows.put(drawId, line);
    }

    private TextView detail(String key, String value) {
      TextView text = ui.text(key + "：" + value, 13, NativeMemberSurface.MUTED, false);
      // The text is first built with a full-width colon. English then replaces it with "key:
      // value".
      if ("en".equals(app.locale())) text.setText(key + ": " + value);
      text.setLineSpacing(app.dp(2), 1f);
      text.setPadding(0, 0, 0, app.dp(3));
      return text;
    }

    private String expertName(String id) {
      // Experts share the localized name shape with prizes, so prizeName reads them. A missing
      // list or an unmatched id gives "".
      JSONArray experts = state == null ? null : state.optJSONArray("experts");
      for (int i = 0; experts != null && i < experts.length(); i++) {
        JSONObject expert = experts.optJSONObject(i);
        if (expert != null && id.equals(value(expert, "id"))) {
          return prizeName(expert, app.locale());
        }
      }
      return "";
    }

    private void showForm(String drawId) {
      // formFor holds a single id, so opening one form closes any other. The redraw then scrolls
      // to this row.
      formFor = drawId;
      scrollTo = drawId;
      draw();
    }

    private String stateLabel(String kind, String status) {
      // Coins always read as paid into the wallet, and any kind other than coins or expert call is
      // shown as a thank-you. Only expert calls reflect the claim status.
      if ("coins".equals(kind)) {
        return t("已存入钱包", "已存入錢包", "In your wallet");
      }
      if (!"expert_call".equals(kind)) return t("谢谢参与", "謝謝參與", "Thank you for joining");
      switch (status) {
        case "submitted":
          return t("已提交，等待确认", "已送出，等待確認", "Sent, waiting to be confirmed");
        case "awaiting_info":
          return t("待填写预约", "待填寫預約", "Booking needed");
        case "scheduled":
          return t("已安排", "已安排", "Arranged");
        case "done":
          return t("已完成", "已完成", "Done");
        case "cancelled":
          return t("已取消", "已取消", "Cancelled");
        default:
          return t("处理中", "處理中", "Processing");
      }
    }

    private void rules() {
      LinearLayout column = NativeXmasDecor.fold(app, ui, spaced(16),
          t("活动规则", "活動規則", "How it works"), rulesOpen,
          value -> rulesOpen = value);
      String closes = NativeXmasDrawRules.when(value(state, "endsAt"), app.locale(), true);
      String expires = NativeXmasDrawRules.when(value(state, "drawUntil"), app.locale(), true);
      if (closes.isEmpty()) closes = "—";
      if (expires.isEmpty()) expires = "—";
      int ceiling = state.optInt("maxChances");
      // The rules text falls back to a cap of 8 when the server sends none, unlike the facts list,
      // which hides the cap line.
      if (ceiling <= 0) ceiling = 8;
      String cap = String.valueOf(ceiling);
      String[] bullets = {
        t("活动期间，每笔成功的钱包充值得到 1 次抽取机会，每人最多 " + cap + " 次；同一笔充值只给一次。",
            "活動期間，每筆成功的錢包儲值得到 1 次抽取機會，每人最多 " + cap + " 次；同一筆儲值只給一次。",
            "During the event, every successful wallet top-up brings 1 draw, up to "
                + cap + " a person; each top-up counts once."),
        t("充值截至 " + closes + "，机会可用到 " + expires + "；逾期不能再抽。",
            "儲值截至 " + closes + "，機會可用到 " + expires + "；逾期不能再抽。",
            "Top-ups count until " + closes + "; draws can be used until "
                + expires + ", and not after."),
        t("抽中达人连线后，自己选择达人和方便的时间，工作人员人工确认后安排一次 15 分钟的连线。",
            "抽中達人連線後，自己選擇達人和方便的時間，工作人員人工確認後安排一次 15 分鐘的連線。",
            "If you draw an expert call, choose the expert and a time that suits you; our team confirms it by hand and arranges a 15-minute call."),
        t("梧币当场存入钱包，钱包明细里可以看到；每份奖品数量有限，发完或当天名额已满即不再计入，机会自动重新计算。",
            "梧幣當場存入錢包，錢包明細裡可以看到；每份獎品數量有限，發完或當天名額已滿即不再計入，機會自動重新計算。",
            "Wu Coins go straight into your wallet and show in its history. Each prize is limited; when one runs out or is full for the day, the chances adjust on their own."),
        t("充值退款后，没用的机会作废；已抽到的梧币随退款撤回，还没进行的连线一并取消。",
            "儲值退款後，沒用的機會作廢；已抽到的梧幣隨退款撤回，還沒進行的連線一併取消。",
            "If a top-up is refunded, its unused draw is cancelled; Wu Coins from it are withdrawn, and a call not yet held is cancelled."),
      };
      LinearLayout pane = ui.column();
      ui.padding(pane, 14, 12, 14, 12);
      pane.setBackground(app.glass(14));
      ui.add(column, pane, 0, 0);
      // The loop runs over the five fixed bullets. Locale.ROOT keeps the numbers "01" to "05" in
      // ASCII digits whatever the device locale, and the last row has no bottom margin.
      for (int i = 0; i < 5; i++) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        TextView index = ui.serif(String.format(Locale.ROOT, "%02d", i + 1), 15);
        index.setTextColor(NativeMemberSurface.GOLD);
        index.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams numberParams =
            new LinearLayout.LayoutParams(app.dp(30), -2);
        numberParams.topMargin = app.dp(1);
        row.addView(index, numberParams);
        TextView line = ui.text(bullets[i], 14, NativeMemberSurface.MUTED, false);
        line.setLineSpacing(app.dp(3), 1f);
        row.addView(line, new LinearLayout.LayoutParams(0, -2, 1));
        ui.add(pane, row, 0, i == bullets.length - 1 ? 0 : 10);
      }
    }

    private void begin() {
      // Repeated taps are ignored while an animation is open, and the draw rule is checked again
      // against the current state.
      if (film != null && film.open()) return;
      if (state == null || !drawable()) return;
      start();
    }

    /**
     * Also reached from next(), which skips the drawable() check, so a chained draw depends on the
     * server's answer.
     */
    private void start() {
      if (film != null && film.open()) return;
      // One key per attempt, reused by every retry.
      String key = UUID.randomUUID().toString();
      boolean still = NativeChristmas.still() || app.presentation().motionLow();
      NativeXmasDrawFilm attempt = new NativeXmasDrawFilm(app, key, still, this);
      // film is set before the request goes out, so a tap during the wait is ignored by begin().
      film = attempt;
      attempt.start();
      send(attempt, key, 0);
    }

    /**
     * Only transport errors are retried, with the same key, after retryDelay(attempt), until
     * retries(attempt) says stop; then it fails as "network". Any server response that is not a
     * 200 with a result goes straight to the film's failure with its code.
     */
    private void send(NativeXmasDrawFilm film, String key, int attempt) {
      JSONObject payload = new JSONObject();
      try { payload.put("key", key); }
      catch (JSONException invalid) { film.failed("unavailable"); return; }
      app.memberRequest(owner, "POST", "/api/xmas-draw/draw", payload, response -> {
        if (response.optInt("_httpStatus") == 200
            && response.optJSONObject("result") != null) {
          film.answered(response);
        } else film.failed(code(response));
      }, error -> {
        if (NativeXmasDrawRules.retries(attempt)) {
          MAIN.postDelayed(() -> send(film, key, attempt + 1),
              NativeXmasDrawRules.retryDelay(attempt));
        } else film.failed("network");
      });
    }

    private void topUp() {
      // Signed-out or non-member viewers get nothing from this.
      if (owner.startsWith("member:")) new NativeWallet(app, owner).open();
    }

    @Override public void closed() {
      // The animation closed, so the page reloads in the background to show the spent draw and any
      // new history.
      film = null;
      load(false);
    }

    @Override public void signIn() {
      film = null;
      // film is cleared before sign-in. After signing in, the draw screen opens again from
      // scratch.
      app.openHomeSignIn(NativeXmasDraw.this::open);
    }

    @Override public void wallet() {
      film = null;
      topUp();
    }

    @Override public void next() {
      film = null;
      // The next draw starts 60 ms later and only if the page is still visible.
      MAIN.postDelayed(() -> {
        if (visible()) start();
      }, 60);
    }

    @Override public void fill(JSONObject record) {
      film = null;
      // The form target and scroll target are set before the reload, so the new history row opens
      // with its claim form in view.
      String drawId = record == null ? "" : value(record, "id");
      formFor = drawId;
      scrollTo = drawId;
      load(false);
    }

    // The claim form for one expert-call draw. Every value is kept in
    // [typed] keyed by the draw id, so a redraw keeps what was typed.
    private final class Form {
      private final JSONObject draw;
      private final String id;
      private final Map<String, TextView> labels = new HashMap<>();
      private final Map<String, EditText> inputs = new HashMap<>();
      private TextView message, send;
      private boolean busy;

      /**
       * The record is the history entry being claimed. Its id prefixes every key this form writes
       * in typed.
       */
      Form(JSONObject draw) {
        this.draw = draw;
        this.id = value(draw, "id");
        // Carry values already saved on the claim into the form.
        JSONObject claim = draw.optJSONObject("claim");
        if (claim != null) {
          for (String name : new String[] {"expertId", "preferredTime", "note"}) {
            String key = id + "/" + name;
            String saved = value(claim, name);
            // Saved claim values fill only keys with nothing typed yet, so unsent edits win over
            // the server copy. Contact is never taken from the claim.
            if (!typed.containsKey(key) && !saved.isEmpty()) typed.put(key, saved);
          }
        }
        // With no choice made or saved, the "any" option starts selected.
        if (!typed.containsKey(id + "/expertId")) typed.put(id + "/expertId", "any");
      }

      void attach(LinearLayout parent) {
        // Fields appear in a fixed order: expert choice, time, contact, note. attach runs on every
        // redraw, so each call builds new views.
        LinearLayout form = ui.column();
        ui.padding(form, 14, 12, 14, 14);
        form.setBackground(ui.shape(
            NativeTheme.alpha(app.theme().panel, 0.35), NativeMemberSurface.LINE, 14));

        experts(form);
        input(form, "preferredTime");
        input(form, "contact");
        input(form, "note");

        TextView care = ui.text(t("资料只用于安排这次连线，仅工作人员可见；安排好后不能再修改。",
            "資料只用於安排這次連線，僅工作人員可見；安排好後不能再修改。",
            "Used only to arrange this call and seen only by our team; it cannot be changed once arranged."),
            12, NativeMemberSurface.MUTED, false);
        care.setLineSpacing(app.dp(3), 1f);
        ui.add(form, care, 2, 8);

        message = ui.text("", 13, app.theme().error(), false);
        message.setVisibility(View.GONE);
        ui.add(form, message, 0, 8);

        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.END);
        bar.addView(ui.button(t("收起", "收起", "Close"), false, 12, () -> {
          // Closing forgets which form is open but leaves the typed values, so reopening restores
          // them.
          formFor = "";
          draw();
        }), new LinearLayout.LayoutParams(0, -2, 1));
        send = ui.button(t("提交", "送出", "Send"), true, 12, this::submit);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, -2, 1);
        sendParams.setMarginStart(app.dp(10));
        bar.addView(send, sendParams);
        form.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(-1, -2);
        outer.topMargin = app.dp(10);
        parent.addView(form, outer);
      }

      private String label(String name) {
        switch (name) {
          case "expertId":
            return t("想找哪位达人", "想找哪位達人", "Which expert");
          case "contact":
            return t("联系方式", "聯絡方式", "How to reach you");
          case "preferredTime":
            return t("方便的时间", "方便的時間", "A time that suits you");
          case "note":
            return t("备注（可不填）", "備註（可不填）", "Note (optional)");
          default:
            return name;
        }
      }

      private String hintFor(String name) {
        if ("contact".equals(name)) {
          return t("手机号、微信或邮箱", "手機號碼、LINE 或電郵", "Phone, WeChat or email");
        }
        if ("preferredTime".equals(name)) {
          return t("例如：12月20日晚上8点后", "例如：12月20日晚上8點後", "e.g. Dec 20, after 8 pm");
        }
        return "";
      }

      private TextView caption(LinearLayout parent, String name) {
        TextView text = ui.text(label(name), 13, NativeMemberSurface.MUTED, false);
        ui.add(parent, text, 0, 6);
        labels.put(name, text);
        return text;
      }

      private void experts(LinearLayout parent) {
        // A missing or empty expert list is replaced by a single "any" choice, so there is always
        // something to select.
        caption(parent, "expertId");
        String key = id + "/expertId";
        JSONArray experts = state.optJSONArray("experts");
        if (experts == null || experts.length() == 0) {
          experts = new JSONArray();
          JSONObject any = new JSONObject();
          try {
            any.put("id", "any");
            any.put("name", new JSONObject()
                .put("zh-CN", "哪位都可以").put("zh-TW", "哪位都可以")
                .put("en", "Any expert"));
          } catch (JSONException ignored) { }
          experts.put(any);
        }
        LinearLayout grid = ui.column();
        LinearLayout row = null;
        for (int i = 0; i < experts.length(); i++) {
          JSONObject expert = experts.optJSONObject(i);
          if (expert == null) continue;
          // Chips go two per row. Three experts give rows [a, b] and [c, filler], because the
          // while loop below pads the last row with an empty weighted view.
          if (row == null || row.getChildCount() == 2) {
            row = ui.row();
            grid.addView(row, new LinearLayout.LayoutParams(-1, -2));
          }
          String expertId = value(expert, "id");
          String name = prizeName(expert, app.locale());
          boolean chosen = expertId.equals(typed.get(key));
          TextView chip = ui.text(name, 14,
              chosen ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, chosen);
          chip.setGravity(Gravity.CENTER);
          chip.setMinHeight(app.dp(42));
          chip.setPadding(app.dp(8), 0, app.dp(8), 0);
          chip.setSelected(chosen);
          chip.setBackground(ui.ripple(ui.shape(chosen
                  ? NativeTheme.alpha(NativeMemberSurface.GOLD, 0.16)
                  : NativeTheme.alpha(NativeMemberSurface.INK, 0.04), chosen
                  ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 12), 12));
          // A tap stores the choice and rebuilds the whole page to restyle the chips. Typed text
          // survives because it lives in typed.
          ui.click(chip, name, () -> {
            typed.put(key, expertId);
            NativeFeel.select(chip);
            NativeXmasDraw.Page.this.draw();
          });
          LinearLayout.LayoutParams chipParams =
              new LinearLayout.LayoutParams(0, -2, 1);
          // Only the first chip in a row gets a right margin, making the gap between the pair.
          chipParams.setMargins(0, 0, row.getChildCount() == 0 ? app.dp(8) : 0, app.dp(8));
          row.addView(chip, chipParams);
        }
        while (row != null && row.getChildCount() < 2) {
          row.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        }
        ui.add(parent, grid, 0, 6);
      }

      private void input(LinearLayout parent, String name) {
        caption(parent, name);
        EditText input = new EditText(app);
        input.setTextSize(16);
        input.setMinHeight(app.dp(46));
        input.setPadding(app.dp(14), app.dp(10), app.dp(14), app.dp(10));
        app.field(input);
        // NativeXmasDrawRules.limit caps each field's length as the user types.
        input.setFilters(new InputFilter[] {
          new InputFilter.LengthFilter(NativeXmasDrawRules.limit(name))
        });
        if ("note".equals(name)) {
          input.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE
              | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
          input.setMinLines(3);
          input.setGravity(Gravity.TOP | Gravity.START);
        } else {
          input.setInputType(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_NORMAL
              | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          input.setSingleLine(true);
        }
        String hint = hintFor(name);
        if (!hint.isEmpty()) input.setHint(hint);
        input.setContentDescription(label(name));
        String key = id + "/" + name;
        // Text kept from an earlier render is restored before the watcher is added, so restoring
        // it does not write back.
        String kept = typed.get(key);
        if (kept != null) input.setText(kept);
        input.addTextChangedListener(new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence value, int i, int c, int a) { }

          @Override public void onTextChanged(CharSequence value, int i, int c, int a) {
            // Every keystroke is copied into typed, so a redraw or reload at any moment keeps the
            // current text.
            typed.put(key, value.toString());
          }

          @Override public void afterTextChanged(Editable value) { }
        });
        inputs.put(name, input);
        ui.add(parent, input, 0, 12);
      }

      private void submit() {
        // busy blocks a second send while one is in flight. A draw id that yields no claim path
        // makes the tap do nothing.
        if (busy) return;
        String path = NativeXmasDrawRules.claimPath(id);
        if (path == null) return;
        // Values are trimmed before local validation. The first bad field is marked and named
        // without any request being made.
        String expertId = typed.getOrDefault(id + "/expertId", "any");
        String preferredTime = typed.getOrDefault(id + "/preferredTime", "").trim();
        String contact = typed.getOrDefault(id + "/contact", "").trim();
        String note = typed.getOrDefault(id + "/note", "").trim();
        String wrong = NativeXmasDrawRules.wrongField(expertId, preferredTime, contact, note);
        if (wrong != null) {
          mark(wrong);
          say(t("请检查：", "請檢查：", "Please check: ") + label(wrong));
          NativeFeel.warning(body);
          return;
        }
        JSONObject payload = new JSONObject();
        try {
          payload.put("expertId", expertId);
          payload.put("preferredTime", preferredTime);
          payload.put("contact", contact);
          payload.put("note", note);
        } catch (JSONException invalid) {
          return;
        }
        // The button is disabled and dimmed until a reply. say() is what restores it, on both
        // failure paths.
        busy = true;
        mark(null);
        message.setVisibility(View.GONE);
        send.setText(t("正在提交…", "正在送出…", "Sending…"));
        send.setEnabled(false);
        send.setAlpha(0.6f);
        app.memberRequest(owner, "POST", path, payload, response -> {
          // busy is reset before the visibility check, so a later Form can send even if this reply
          // came back off screen.
          busy = false;
          if (!visible()) return;
          JSONObject record = response.optJSONObject("draw");
          if (response.optInt("_httpStatus") == 200 && record != null) {
            // On success this draw's typed values are dropped and the returned record replaces the
            // old one in state. The page is redrawn without a reload and scrolled to the updated
            // row.
            for (String name : NativeXmasDrawRules.FIELDS) {
              typed.remove(id + "/" + name);
            }
            replace(record);
            formFor = "";
            scrollTo = id;
            NativeFeel.success(body);
            draw();
            return;
          }
          String failure = code(response);
          // A field error marks that field; otherwise the server's own message
          // is shown only for an unavailable error in zh-CN.
          String innerDetail = value(response, "field");
          if (innerDetail.isEmpty()) innerDetail = value(response, "message");
          if ("invalid".equals(failure) && Arrays.asList(NativeXmasDrawRules.FIELDS)
              .contains(innerDetail)) {
            mark(innerDetail);
            say(t("请检查：", "請檢查：", "Please check: ") + label(innerDetail));
          } else {
            String stock = errorText(app, failure);
            String issued = value(response, "message");
            // The server's own message is shown only for an unavailable error while the locale is
            // zh-CN; otherwise the localized stock text is used.
            boolean shown = "unavailable".equals(NativeXmasDrawRules.errorCode(failure))
                && !issued.isEmpty() && "zh-CN".equals(app.locale());
            say(shown ? issued : stock);
          }
          NativeFeel.warning(body);
        }, error -> {
          busy = false;
          if (visible()) say(errorText(app, "network"));
        });
      }

      private void say(String text) {
        // The message is also announced for accessibility, and the send button returns to its
        // normal label.
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        message.announceForAccessibility(text);
        send.setText(t("提交", "送出", "Send"));
        send.setEnabled(true);
        send.setAlpha(1f);
      }

      private void mark(String name) {
        // Passing null clears every highlight. A named field gets a red label and, if it is a text
        // input, a red border and focus; the others return to their normal look.
        int bad = app.theme().error();
        for (Map.Entry<String, TextView> entry : labels.entrySet()) {
          entry.getValue().setTextColor(entry.getKey().equals(name)
              ? bad : NativeMemberSurface.MUTED);
        }
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
          EditText input = entry.getValue();
          if (entry.getKey().equals(name)) {
            input.setBackground(ui.shape(app.theme().fieldFill(), bad, 14));
            input.requestFocus();
          } else {
            app.field(input);
          }
        }
      }

      private void replace(JSONObject record) {
        // Swaps in place every history entry with this form's id, so draw() shows the updated
        // claim without another request.
        JSONArray history = state.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
          JSONObject old = history.optJSONObject(i);
          if (old != null && id.equals(value(old, "id"))) {
            try { history.put(i, record); } catch (JSONException ignored) { }
          }
        }
      }
    }
  }
}
