/*
 * Drives MainActivity under Robolectric the way a person at a phone would, for the start command
 * (Start) and for tests: start() brings up the stand-ins and the activity to RESUMED, settle()
 * lets the main looper and the network replies settle (the top window keeping focus, as on a
 * phone), text() reads the window's visible text (and the content descriptions of unlabeled
 * controls), png() draws it to a file, and tap, type, back and waitFor act on it the way the
 * start's steps do.
 */
package vip.wuven.android;

import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import vip.wuven.standin.StandIn;

public final class Screen {
  /** Longest a settle waits for replies, in real milliseconds. */
  private static final long SETTLE_LIMIT = 20_000;
  /** Longest a settle lets animations run on to their end, in the looper's milliseconds. */
  private static final long ANIMATION_LIMIT = 2_000;

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /** The animations already running when the step began: its settle waits for the others. */
  private List<Object> earlier = new ArrayList<>();

  private Screen(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  /** Starts the stand-ins and MainActivity (created, started, resumed, visible), then settles. */
  public static Screen start() {
    StandIns.up();
    // Frames are drawn only as the looper's clock moves, one per 16 ms, so a view that animates
    // for ever (snowfall) cannot keep the looper busy without end.
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup());
    screen.shown();
    screen.focus();
    return screen.settle();
  }

  /**
   * Tells the activity's window it is shown, as the window manager does on a phone once the
   * activity is visible (Robolectric leaves it hidden, so views' getWindowVisibility() stays GONE
   * and the pet never greets); the next traversal passes it on to the views.
   */
  private void shown() {
    Object root = activity.getWindow().getDecorView().getParent();
    try {
      root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
    } catch (ReflectiveOperationException | NullPointerException missing) {
      // No view root to tell: the window stays as Robolectric left it.
    }
  }

  /**
   * Gives the top window focus and takes it from those behind, as a phone's window manager does:
   * the activity's window when no dialog shows, else the top dialog's. Robolectric gives none, so
   * views' hasWindowFocus() stays false and what waits for it (a room's poll) never runs. The
   * change reaches the views (and onWindowFocusChanged) as the looper runs.
   */
  private void focus() {
    List<View> windows = windows();
    for (int i = 0; i < windows.size(); i++) {
      boolean top = i == windows.size() - 1;
      Object root = windows.get(i).getParent();
      if (windows.get(i).hasWindowFocus() != top && root instanceof android.view.ViewRootImpl) {
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(top);
      }
    }
  }

  /**
   * Runs the main looper, a frame (16 ms of the looper's clock) at a time with short real sleeps,
   * until no app thread is at work on the network, the stand-in has answered everything and the
   * looper has nothing due, several rounds in a row; or SETTLE_LIMIT passes. A step (tap, type,
   * back, wait) also lets the animations it started run to their end, for at most ANIMATION_LIMIT
   * of the looper's clock; the start waits for none, so its screen is the one the app opens with.
   */
  public Screen settle() {
    return settle(0);
  }

  private Screen settle(long animationLimit) {
    long end = System.currentTimeMillis() + SETTLE_LIMIT;
    long animated = 0;
    int quiet = 0;
    while (quiet < 4 && System.currentTimeMillis() < end) {
      focus();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      sleep(15);
      boolean busy = networkBusy() || apiQueued() || StandIn.busy(0)
          || !shadowOf(Looper.getMainLooper()).isIdle()
          || ((animated += 16) < animationLimit && !earlier.containsAll(animations()));
      quiet = busy ? 0 : quiet + 1;
    }
    focus();
    shadowOf(Looper.getMainLooper()).idle();
    return this;
  }

  /**
   * True while a thread other than main and the stand-in's runs the app's code or an OkHttp call:
   * the API and image workers, which sit parked in their pools when idle.
   */
  private static boolean networkBusy() {
    for (java.util.Map.Entry<Thread, StackTraceElement[]> entry
        : Thread.getAllStackTraces().entrySet()) {
      Thread thread = entry.getKey();
      if (thread == Thread.currentThread() || thread.getName().startsWith("stand-in")) continue;
      for (StackTraceElement frame : entry.getValue()) {
        String name = frame.getClassName();
        if ((name.startsWith("vip.wuven.") && !name.startsWith("vip.wuven.standin."))
            || name.startsWith("okhttp3.internal.connection.RealCall")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The animators of the main thread that run or wait out their delay (a slide, a fade) and end
   * on their own; one repeating for ever is left out.
   */
  private static List<Object> animations() {
    List<Object> out = new ArrayList<>();
    for (Object callback : (List<?>) ReflectionHelpers.getField(
        android.animation.AnimationHandler.getInstance(), "mAnimationCallbacks")) {
      if (callback instanceof Animator && !(callback instanceof ValueAnimator
          && ((ShadowValueAnimator) Shadow.extract(callback)).getActualRepeatCount()
              == ValueAnimator.INFINITE)) {
        out.add(callback);
      }
    }
    return out;
  }

  /** True while the activity's NativeApi has calls queued or running in its worker pool. */
  private boolean apiQueued() {
    try {
      java.lang.reflect.Field field = vip.wuven.nativeapp.NativeActivity.class.getDeclaredField("api");
      field.setAccessible(true);
      Object api = field.get(activity);
      if (api == null) return false;
      field = api.getClass().getDeclaredField("network");
      field.setAccessible(true);
      java.util.concurrent.ThreadPoolExecutor pool =
          (java.util.concurrent.ThreadPoolExecutor) field.get(api);
      return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    } catch (ReflectiveOperationException | ClassCastException unknown) {
      return false;
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException stop) {
      Thread.currentThread().interrupt();
    }
  }

  /** Lets ms of the looper's clock pass (timers, animations), then settles. */
  public Screen waitFor(long ms) {
    earlier = animations();
    for (long passed = 0; passed < ms; passed += 100) {
      focus();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
      sleep(5);
    }
    return settle(ANIMATION_LIMIT);
  }

  /** The windows on screen, bottom first: the activity's, then each dialog shown. */
  public List<View> windows() {
    List<View> out = new ArrayList<>();
    out.add(activity.getWindow().getDecorView());
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog.getWindow() != null) out.add(dialog.getWindow().getDecorView());
    }
    return out;
  }

  /**
   * The visible text of every window, one line per text in layout order, indented by depth:
   * buttons as [label], fields as [hint: ...] or their text, unlabeled controls as (description);
   * text scrolled out of view is marked with "·".
   */
  public String text() {
    StringBuilder out = new StringBuilder();
    List<View> windows = windows();
    for (int i = 0; i < windows.size(); i++) {
      if (i > 0) out.append("──── dialog ────\n");
      walk(windows.get(i), 0, out);
    }
    return out.toString();
  }

  private void walk(View view, int depth, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String line = describe(view);
    if (line != null) {
      Rect seen = new Rect();
      boolean onScreen = view.getGlobalVisibleRect(seen) && seen.width() > 0 && seen.height() > 0;
      out.append("  ".repeat(Math.min(depth, 12))).append(onScreen ? "" : "· ").append(line)
          .append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        walk(group.getChildAt(i), depth + (line == null ? 0 : 1), out);
      }
    }
  }

  /** What a view shows as one line, or null for views that show no text of their own. */
  private static String describe(View view) {
    if (view instanceof EditText) {
      EditText field = (EditText) view;
      String value = field.getText().toString();
      CharSequence hint = field.getHint();
      return "[" + (hint == null ? "" : hint + ": ") + (value.isEmpty() ? "___" : oneLine(value))
          + "]";
    }
    if (view instanceof TextView) {
      String text = oneLine(((TextView) view).getText().toString());
      if (text.isEmpty()) return label(view);
      return view instanceof Button || view.isClickable() ? "[" + text + "]" : text;
    }
    return label(view);
  }

  /** The content description of a control that holds no text, or null. */
  private static String label(View view) {
    CharSequence description = view.getContentDescription();
    if (description == null || description.length() == 0) return null;
    if (hasText(view)) return null;
    return "(" + oneLine(description.toString()) + ")";
  }

  private static boolean hasText(View view) {
    if (view.getVisibility() != View.VISIBLE) return false;
    if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
      return true;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (hasText(group.getChildAt(i))) return true;
      }
    }
    return false;
  }

  private static String oneLine(String text) {
    return text.trim().replaceAll("\\s*\\n\\s*", " / ");
  }

  /**
   * Taps the control showing text, as a finger would: of the views of the top window whose text
   * or content description shows it, the one search() ranks first, clicking the view that takes
   * its touch (itself or its nearest clickable ancestor; a list row through its list). Throws when
   * nothing matches, and when that control is disabled, leaving the screen as it was.
   */
  public Screen tap(String text) {
    earlier = animations();
    View target = find(text, false);
    if (target == null) throw new IllegalArgumentException("nothing to tap shows \"" + text + "\"");
    View handler = handler(target);
    if (handler != null && !usable(handler)) {
      throw new IllegalArgumentException("\"" + text + "\" is disabled; nothing was tapped");
    }
    // A row of a list (a picker in a dialog) is chosen through its list, as a finger does.
    if (handler != null && handler.getParent() instanceof android.widget.AdapterView) {
      android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) handler.getParent();
      int position = list.getPositionForView(handler);
      list.performItemClick(handler, position, list.getItemIdAtPosition(position));
      return settle(ANIMATION_LIMIT);
    }
    (handler == null ? target : handler).performClick();
    return settle(ANIMATION_LIMIT);
  }

  /**
   * The view that takes a finger's touch on view: view or its nearest ancestor that is clickable
   * or a row of a list; null when none is.
   */
  private static View handler(View view) {
    for (View at = view; at != null;
        at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at.isClickable() || at.getParent() instanceof android.widget.AdapterView) return at;
    }
    return null;
  }

  /** True when the view taking a touch acts on it: it is enabled, and so is its list. */
  private static boolean usable(View handler) {
    return handler.isEnabled() && !(handler.getParent() instanceof android.widget.AdapterView
        && !((View) handler.getParent()).isEnabled());
  }

  /**
   * Runs the app's own activities that MainActivity started for a result (the card checkout
   * host), each to its end, and hands its result back as the system would; other apps' intents
   * (pickers, the browser) stay unanswered. The start calls it after every step.
   */
  public Screen answerStarted() {
    org.robolectric.shadows.ShadowActivity main = shadowOf(activity);
    org.robolectric.shadows.ShadowActivity.IntentForResult started;
    while ((started = main.getNextStartedActivityForResult()) != null) {
      android.content.ComponentName target = started.intent.getComponent();
      if (target == null || !target.getPackageName().equals(activity.getPackageName())) continue;
      try {
        Class<? extends Activity> type =
            Class.forName(target.getClassName()).asSubclass(Activity.class);
        Activity host = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.receiveResult(started.intent, shadowOf(host).getResultCode(),
            shadowOf(host).getResultIntent());
      } catch (ClassNotFoundException missing) {
        throw new IllegalStateException(missing);
      }
      settle();
    }
    return this;
  }

  /** Types value into the field whose hint or text is hintOrText (or contains it). */
  public Screen type(String hintOrText, String value) {
    earlier = animations();
    View target = find(hintOrText, true);
    if (!(target instanceof EditText)) {
      throw new IllegalArgumentException("no field shows \"" + hintOrText + "\"");
    }
    EditText field = (EditText) target;
    field.requestFocus();
    field.setText(value);
    field.setSelection(field.getText().length());
    return settle(ANIMATION_LIMIT);
  }

  /** Presses back: on the top dialog when one shows, else on the activity. */
  public Screen back() {
    earlier = animations();
    List<View> windows = windows();
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    Dialog top = null;
    for (Dialog dialog : dialogs) if (dialog.isShowing()) top = dialog;
    if (windows.size() > 1 && top != null) top.onBackPressed();
    else activity.onBackPressed();
    return settle(ANIMATION_LIMIT);
  }

  /**
   * The view showing text in the top window only, as a finger would reach it: a dialog in front
   * keeps the screen behind it out of reach until it is closed. Of several, the first by search().
   */
  private View find(String text, boolean fields) {
    List<View> windows = windows();
    View top = windows.get(windows.size() - 1);
    View[] best = new View[1];
    int[] bestRank = {Integer.MAX_VALUE};
    search(top, text.trim(), fields, best, bestRank);
    if (best[0] != null) return best[0];
    if (windows.size() > 1) {
      throw new IllegalArgumentException("\"" + text + "\" is behind a dialog; close it first"
          + " (back, or tap its close control)");
    }
    return null;
  }

  /**
   * Keeps in best the view under view showing text that ranks first (the earliest on a tie): lower
   * is better, and each step outweighs all below it: a control in front (in the open drawer or
   * search) before one it covers, the whole text before a part of it ("5 min" is not "15 min"), a
   * tab not yet selected before the selected one, a control a finger can work before a disabled
   * one or plain text, a control itself (a button) before text inside one (a title or a card's
   * line), on screen before scrolled away.
   */
  private void search(View view, String text, boolean fields, View[] best, int[] bestRank) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (!fields || view instanceof EditText) {
      List<String> shown = new ArrayList<>();
      if (view instanceof EditText) {
        CharSequence hint = ((EditText) view).getHint();
        if (hint != null) shown.add(hint.toString());
      }
      if (view instanceof TextView) shown.add(((TextView) view).getText().toString());
      if (view.getContentDescription() != null) shown.add(view.getContentDescription().toString());
      int match = 2;
      for (String value : shown) {
        String clean = oneLine(value);
        match = Math.min(match, clean.equals(text) ? 0 : clean.contains(text) ? 1 : 2);
      }
      if (match < 2) {
        View handler = handler(view);
        int rank = (covered(handler == null ? view : handler) ? 32 : 0) + match * 16
            + (view.isSelected() ? 8 : 0)
            + (handler != null && usable(handler) ? 0 : 4) + (handler == view ? 0 : 2)
            + (view.getGlobalVisibleRect(new Rect()) ? 0 : 1);
        if (rank < bestRank[0]) {
          bestRank[0] = rank;
          best[0] = view;
        }
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        search(group.getChildAt(i), text, fields, best, bestRank);
      }
    }
  }

  /**
   * True when something in front of the page (the drawer, the search, a film: a view as large as
   * the window's content that takes touches) takes a finger's touch at the middle of the control's
   * visible part; a control scrolled away is not covered, only far.
   */
  private boolean covered(View control) {
    Rect seen = new Rect();
    List<View> windows = windows();
    View content = windows.get(windows.size() - 1).findViewById(android.R.id.content);
    if (content == null || !control.getGlobalVisibleRect(seen)) return false;
    for (View at = touched(content, seen.centerX(), seen.centerY()); at != null;
        at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (within(control, at)) return false;
      if (at.isClickable() && at.getWidth() >= content.getWidth()
          && at.getHeight() >= content.getHeight()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The view a touch at (x, y) reaches, as touch dispatch goes: the topmost child under the point
   * first, then the view itself when it is clickable; null when no view takes it.
   */
  private static View touched(View view, int x, int y) {
    Rect box = new Rect();
    if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(box)
        || !box.contains(x, y)) {
      return null;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        View hit = touched(group.getChildAt(i), x, y);
        if (hit != null) return hit;
      }
    }
    return view.isClickable() || view.isLongClickable() ? view : null;
  }

  /** True when view is outer or lies inside it. */
  private static boolean within(View view, View outer) {
    for (View at = view; at != null;
        at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at == outer) return true;
    }
    return false;
  }

  /** Draws every window (dialogs over the activity) into a PNG file. */
  public File png(File file) throws IOException {
    View root = activity.getWindow().getDecorView();
    int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    List<View> windows = windows();
    for (int i = 0; i < windows.size(); i++) {
      View window = windows.get(i);
      canvas.save();
      if (i > 0) {
        // A dialog: the screen behind dims, and the window sits where its gravity puts it.
        canvas.drawColor(0x99000000);
        int gravity = ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).gravity;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        canvas.translate(horizontal == Gravity.LEFT ? 0 : horizontal == Gravity.RIGHT
                ? width - window.getWidth() : (width - window.getWidth()) / 2f,
            vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM
                ? height - window.getHeight() : (height - window.getHeight()) / 2f);
      }
      window.draw(canvas);
      canvas.restore();
    }
    file.getParentFile().mkdirs();
    try (OutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    return file;
  }

  /** The activity this screen drives, for tests that look further. */
  public Activity activity() { return activity; }
}
