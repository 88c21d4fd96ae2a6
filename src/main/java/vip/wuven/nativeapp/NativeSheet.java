/*
 * A bottom sheet over the activity: a dialog window pinned to the bottom edge, dimming the screen
 * behind it, with a rounded card that holds a grab handle and a scrolling content column. Callers
 * fill content (through ui, a settings kit over the same activity, or the title, paragraph and
 * glyph helpers), then show it. Casual sheets, the offers a person can wave away, also close on a
 * tap in the dimmed area; the others close only through their own buttons or Back. Every way of
 * closing runs the onClosed action once. Open sheets are kept in a static list so that other
 * prompts can ask anyOpen() before offering themselves, and hold lets the guide tour keep the
 * stage: a sheet shown while held waits and appears when the hold is released.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class NativeSheet {
  /**
   * Sheets on screen now, and sheets shown while held that wait for the hold to end. Both are
   * static, shared by every activity in the process; entries leave when their sheet closes.
   */
  private static final List<NativeSheet> OPEN = new ArrayList<>();
  private static final List<NativeSheet> WAITING = new ArrayList<>();
  /** True while the guide tour runs (see NativeGuideTour.start and release). */
  private static boolean held;

  /** A settings kit over the same activity, for the rows, buttons and colours of the sheet. */
  final NativeSettingsKit ui;
  /** The column callers fill; it scrolls when the sheet would be taller than the screen allows. */
  final LinearLayout content;

  private final NativeActivity activity;
  private final Dialog dialog;
  private final LinearLayout card;
  private Runnable closed;
  /** Set once the sheet has closed, or was dismissed before it showed; it never opens again. */
  private boolean done;

  /** casual: a tap in the dimmed area above the sheet closes it too. */
  NativeSheet(NativeActivity activity, boolean casual) {
    this.activity = activity;
    ui = new NativeSettingsKit(activity);
    NativeTheme theme = ui.th;

    card = activity.column();
    card.setPadding(0, activity.dp(10), 0, activity.dp(18));
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(theme.solid());
    float radius = activity.dp(24);
    // Only the top corners are rounded; the bottom runs into the screen edge.
    surface.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
    surface.setStroke(Math.max(1, activity.dp(1)), theme.hairline());
    card.setBackground(surface);
    card.setClipToOutline(true);

    View handle = new View(activity);
    handle.setBackground(ui.shape(NativeTheme.alpha(theme.ink, 0.22), 0, 3));
    handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(activity.dp(38),
        activity.dp(5));
    handleParams.gravity = Gravity.CENTER_HORIZONTAL;
    handleParams.bottomMargin = activity.dp(14);
    card.addView(handle, handleParams);

    ScrollView scroll = new Capped(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    content = activity.column();
    content.setPadding(activity.dp(22), activity.dp(4), activity.dp(22), activity.dp(6));
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    // The bottom padding grows by the navigation bar when the window reaches under it.
    int base = activity.dp(18);
    card.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(0, activity.dp(10), 0, base + bottomBar(insets));
      return insets;
    });

    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(card, new ViewGroup.LayoutParams(-1, -2));
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(casual);
    dialog.setOnDismissListener(ignored -> finish());
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.BOTTOM);
      window.setLayout(-1, -2);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(theme.light ? 0.3f : 0.55f);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  /** The navigation bar's height at the bottom, where the sheet must not put its buttons. */
  @SuppressWarnings("deprecation")
  private static int bottomBar(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= 30) {
      return insets.getInsets(WindowInsets.Type.systemBars()).bottom;
    }
    return insets.getSystemWindowInsetBottom();
  }

  /** True while any sheet is on screen or waiting, or while the tour holds the stage. */
  static boolean anyOpen() {
    prune();
    return held || !OPEN.isEmpty() || !WAITING.isEmpty();
  }

  /**
   * Holding keeps new sheets off the screen; releasing shows the ones that waited, in order.
   */
  static void hold(boolean on) {
    held = on;
    if (on) return;
    List<NativeSheet> waiting = new ArrayList<>(WAITING);
    WAITING.clear();
    for (NativeSheet sheet : waiting) sheet.show();
  }

  /** Forgets sheets whose activity has gone, so they can't keep anyOpen() true. */
  private static void prune() {
    OPEN.removeIf(sheet -> sheet.activity.isDestroyed());
    WAITING.removeIf(sheet -> sheet.activity.isDestroyed());
  }

  /** Runs once, after the sheet closes in whatever way. */
  void onClosed(Runnable action) {
    closed = action;
  }

  void show() {
    if (done || dialog.isShowing() || WAITING.contains(this)) return;
    if (activity.isFinishing() || activity.isDestroyed()) {
      done = true;
      return;
    }
    if (held) {
      WAITING.add(this);
      return;
    }
    OPEN.add(this);
    // Rises a little and fades in, unless system animations are off.
    if (ValueAnimator.areAnimatorsEnabled()) {
      card.setAlpha(0f);
      card.setTranslationY(activity.dp(36));
      card.animate().alpha(1f).translationY(0f).setDuration(240)
          .setInterpolator(new DecelerateInterpolator()).start();
    }
    try {
      dialog.show();
    } catch (RuntimeException gone) {
      // The window token went away between the check above and show.
      finish();
    }
  }

  /**
   * Closes the sheet. One dismissed before it was ever shown (or while it waited) counts as
   * closed too, so a later show() does nothing.
   */
  void dismiss() {
    WAITING.remove(this);
    if (!dialog.isShowing()) {
      finish();
      return;
    }
    try {
      dialog.dismiss();
    } catch (RuntimeException gone) {
      finish();
    }
  }

  private void finish() {
    OPEN.remove(this);
    if (done) return;
    done = true;
    Runnable action = closed;
    closed = null;
    if (action != null) action.run();
  }

  // ── content helpers ─────────────────────────────────────────────────

  /** A serif heading added to content, with no margins of its own. */
  TextView title(String value, int sp) {
    TextView view = ui.serif(value, sp);
    view.setLineSpacing(activity.dp(3), 1f);
    view.setAccessibilityHeading(true);
    ui.add(content, view, 0, 0);
    return view;
  }

  /** A block of text added to content topDp below the previous view. */
  TextView paragraph(String value, int sp, int color, int topDp) {
    TextView view = ui.text(value, sp, color);
    view.setLineSpacing(activity.dp(4), 1f);
    ui.add(content, view, topDp, 0);
    return view;
  }

  /**
   * A named line glyph (bell, bubble, clock, calendar, cloud, mic, camera) drawn sizeDp square in
   * the middle of whatever space it is given. The caller adds it.
   */
  View glyph(String name, int color, int sizeDp) {
    return new Glyph(activity, name, color, sizeDp);
  }

  /** A scroll view that stops growing at 86% of the screen height. */
  private static final class Capped extends ScrollView {
    Capped(NativeActivity activity) {
      super(activity);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int most = Math.round(getResources().getDisplayMetrics().heightPixels * 0.86f);
      if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
        most = Math.min(most, MeasureSpec.getSize(heightSpec));
      }
      super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(most, MeasureSpec.AT_MOST));
    }
  }

  /** Stroked paths in a 24-unit square, like the member screens' line icons. */
  private static final class Glyph extends NativeLineGlyph {
    private final String name;
    private final float side;

    Glyph(NativeActivity activity, String name, int color, int sizeDp) {
      super(activity);
      this.name = name;
      side = activity.dp(sizeDp);
      paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      square(canvas, side);
      switch (name) {
        case "bell":
          bell(canvas);
          break;
        case "bubble":
          bubble(canvas);
          break;
        case "clock":
          canvas.drawCircle(12, 12, 9, paint);
          line(canvas, 12, 7, 12, 12, 15.5f, 14);
          break;
        case "calendar":
          calendar(canvas);
          break;
        case "cloud":
          path.rewind();
          path.moveTo(7, 19);
          path.cubicTo(3.5f, 19, 2, 16.5f, 2.5f, 14.2f);
          path.cubicTo(3, 12, 5, 11, 6.8f, 11.3f);
          path.cubicTo(7.5f, 7.5f, 10.5f, 5.5f, 13.5f, 6);
          path.cubicTo(16.5f, 6.5f, 18.5f, 9, 18.5f, 11.5f);
          path.cubicTo(20.5f, 11.5f, 22, 13.5f, 21.7f, 15.6f);
          path.cubicTo(21.4f, 17.6f, 19.8f, 19, 17.8f, 19);
          path.close();
          canvas.drawPath(path, paint);
          break;
        case "mic":
          mic(canvas);
          break;
        case "camera":
          line(canvas, 3, 8, 7, 8, 9, 5, 15, 5, 17, 8, 21, 8, 21, 19, 3, 19, 3, 8);
          canvas.drawCircle(12, 13, 3.5f, paint);
          break;
        default:
          canvas.drawCircle(12, 12, 8, paint);
          break;
      }
      canvas.restore();
    }
  }
}
