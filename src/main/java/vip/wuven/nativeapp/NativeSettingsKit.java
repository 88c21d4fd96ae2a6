/*
 * Builds the pieces that the settings-style pages share: grouped lists of rows, choices and
 * switches, framed boxes, notes and error lines, text fields, a filled primary button and quiet
 * text buttons, plus the rounded shapes and ripples they are drawn with. Each kit takes the
 * activity's palette once, when it is made, into th; callers read th for their own colours, and a
 * page that must follow a theme change makes a new kit. Rows, choices and switches added one after
 * another to the same list get a hairline between them. The haptics switch lives here too, in the
 * same preferences file as NativeFeel's sounds switch; tick is the small selection feedback.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeSettingsKit {
  /** The preferences file NativeFeel keeps its sounds switch in; haptics sit beside it. */
  private static final String FEEL = "wuven.native.feel";
  private static final String HAPTICS = "haptics";
  /**
   * Tag put on every row, choice and switch line, so the next one added to the same parent knows
   * to draw a hairline first. Anything else added in between (a note, an image) breaks the run.
   */
  private static final Object LINE = new Object();

  private final NativeActivity activity;
  /** The palette current when this kit was made; every colour the kit and its callers use. */
  final NativeTheme th;

  NativeSettingsKit(NativeActivity activity) {
    this.activity = activity;
    th = activity.theme();
  }

  /** Haptic feedback is on unless the person turned it off. */
  static boolean hapticsOn(Context context) {
    return context.getSharedPreferences(FEEL, Context.MODE_PRIVATE).getBoolean(HAPTICS, true);
  }

  static void setHaptics(Context context, boolean on) {
    context.getSharedPreferences(FEEL, Context.MODE_PRIVATE).edit().putBoolean(HAPTICS, on).apply();
  }

  /** The light selection tick for a tapped chip, card or disclosure. */
  static void tick(View view) {
    NativeFeel.select(view);
  }

  // ── text and shapes ─────────────────────────────────────────────────

  /** Adds child across the parent's width, with only the vertical margins set (in dp). */
  void add(LinearLayout parent, View child, int topDp, int bottomDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, activity.dp(topDp), 0, activity.dp(bottomDp));
    parent.addView(child, params);
  }

  TextView text(String value, int sp, int color) {
    return activity.label(value, sp, color, false);
  }

  TextView strong(String value, int sp, int color) {
    return activity.label(value, sp, color, true);
  }

  /** Serif display text in ink; callers recolour it where they need to. */
  TextView serif(String value, int sp) {
    TextView view = activity.label(value, sp, th.ink, false);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    return view;
  }

  /** A small spaced-out accent line above a page title. */
  TextView eyebrow(LinearLayout parent, String value) {
    TextView view = activity.label(value, 11, th.accent, false);
    view.setLetterSpacing(0.16f);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    add(parent, view, 4, 8);
    return view;
  }

  /**
   * A rounded rectangle. A stroke of 0 means no outline; the outline is at least one pixel wide.
   */
  GradientDrawable shape(int fill, int stroke, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(activity.dp(radiusDp));
    if (stroke != 0) drawable.setStroke(Math.max(1, activity.dp(1)), stroke);
    return drawable;
  }

  /**
   * The theme's ripple over content (which may be null for a ripple alone), clipped to a rounded
   * mask of the same radius.
   */
  Drawable ripple(Drawable content, int radiusDp) {
    return new RippleDrawable(ColorStateList.valueOf(th.ripple()), content,
        shape(0xFFFFFFFF, 0, radiusDp));
  }

  /**
   * Makes view tappable. A second call replaces the action. A view without a background gets a
   * bare ripple so the touch shows. A view turned off through enable ignores clicks, including
   * ones sent by accessibility services.
   */
  void clickable(View view, Runnable action) {
    view.setClickable(true);
    view.setFocusable(true);
    if (view.getBackground() == null) view.setBackground(ripple(null, 12));
    view.setOnClickListener(clicked -> {
      if (clicked.isEnabled()) action.run();
    });
  }

  /** Enables or disables a button, dimming it while it can't be used. */
  void enable(TextView view, boolean on) {
    view.setEnabled(on);
    view.setAlpha(on ? 1f : 0.45f);
  }

  // ── containers ──────────────────────────────────────────────────────

  /** A rounded glass list with side padding only; rows inside bring their own height. */
  LinearLayout group(LinearLayout parent) {
    LinearLayout group = activity.column();
    group.setPadding(activity.dp(16), activity.dp(2), activity.dp(16), activity.dp(2));
    group.setBackground(shape(th.glassFill(), th.hairline(), 18));
    group.setClipToOutline(true);
    add(parent, group, 0, 14);
    return group;
  }

  /** A rounded glass panel with padding on every side, for free-form content. */
  LinearLayout box(LinearLayout parent) {
    LinearLayout box = activity.column();
    box.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18));
    box.setBackground(shape(th.glassFill(), th.hairline(), 18));
    add(parent, box, 0, 14);
    return box;
  }

  void separator(LinearLayout parent) {
    View rule = new View(activity);
    rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    rule.setBackgroundColor(th.hairline());
    parent.addView(rule, new LinearLayout.LayoutParams(-1, Math.max(1, activity.dp(1))));
  }

  /** The bare line of a row or a choice: vertically centred, at least 52dp tall. */
  private LinearLayout listLine() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(activity.dp(52));
    row.setPadding(0, activity.dp(8), 0, activity.dp(8));
    return row;
  }

  /** Adds view after what row already holds, gapDp from it. */
  private void addEnd(LinearLayout row, View view, int gapDp) {
    LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
    gap.setMarginStart(activity.dp(gapDp));
    row.addView(view, gap);
  }

  /** Puts a hairline before a row when the previous child of the list is a row too. */
  private void line(LinearLayout parent, View row) {
    int count = parent.getChildCount();
    if (count > 0 && parent.getChildAt(count - 1).getTag() == LINE) separator(parent);
    row.setTag(LINE);
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
  }

  // ── lines of text ───────────────────────────────────────────────────

  /** A small muted remark: loading states, hints, footnotes. */
  TextView note(LinearLayout parent, String value) {
    TextView view = text(value, 13, th.muted);
    view.setLineSpacing(activity.dp(3), 1f);
    add(parent, view, 4, 10);
    return view;
  }

  /**
   * An error or refusal in the theme's error colour, read out by screen readers when it changes.
   */
  TextView message(LinearLayout parent, String value) {
    TextView view = text(value, 14, th.error());
    view.setLineSpacing(activity.dp(3), 1f);
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(parent, view, 4, 10);
    return view;
  }

  // ── buttons and fields ──────────────────────────────────────────────

  /**
   * The page's main action: bold text on an accent fill, 46dp tall with fully rounded ends.
   */
  TextView primary(LinearLayout parent, String label, Runnable action) {
    TextView button = strong(label, 15, th.onAccent());
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(activity.dp(46));
    button.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
    button.setBackground(ripple(shape(th.accent, 0, 23), 23));
    clickable(button, action);
    add(parent, button, 10, 4);
    return button;
  }

  /** A borderless text button in color, with a 44dp touch target. */
  TextView quiet(LinearLayout parent, String label, int color, Runnable action) {
    TextView button = text(label, 14, color);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(activity.dp(44));
    button.setPadding(activity.dp(12), 0, activity.dp(12), 0);
    button.setBackground(ripple(null, 22));
    clickable(button, action);
    add(parent, button, 2, 2);
    return button;
  }

  /** A single-line input with hint; secret hides what is typed. */
  EditText field(LinearLayout parent, String hint, boolean secret) {
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setInputType(secret
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT);
    field.setTextSize(16);
    field.setTextColor(th.ink);
    field.setHintTextColor(th.muted);
    field.setHint(hint);
    field.setMinHeight(activity.dp(48));
    field.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
    field.setBackground(shape(th.fieldFill(), th.hairline(), 14));
    activity.caret(field);
    add(parent, field, 6, 6);
    return field;
  }

  // ── list rows ───────────────────────────────────────────────────────

  /**
   * A navigation row: title at the start, the current value muted at the end and a chevron. A
   * danger row (sign out) is drawn in the error colour and has no chevron.
   */
  LinearLayout row(LinearLayout parent, String title, String value, boolean danger,
      Runnable action) {
    LinearLayout row = listLine();
    TextView name = text(title, 15, danger ? th.error() : th.ink);
    row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    if (!value.isEmpty()) {
      TextView shown = text(value, 13, th.muted);
      shown.setSingleLine(true);
      shown.setEllipsize(TextUtils.TruncateAt.END);
      shown.setMaxWidth(activity.dp(170));
      shown.setGravity(Gravity.END);
      addEnd(row, shown, 10);
    }
    if (!danger) {
      TextView chevron = text("›", 19, th.muted);
      chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      addEnd(row, chevron, 8);
    }
    row.setContentDescription(value.isEmpty() ? title
        : title + activity.t("，", "，", ", ") + value);
    row.setBackground(ripple(null, 0));
    clickable(row, action);
    line(parent, row);
    return row;
  }

  /**
   * One option of a single choice: title, an optional muted detail under it, and a check mark
   * while chosen. Tapping gives the selection tick before the action.
   */
  LinearLayout choice(LinearLayout parent, String title, String detail, boolean chosen,
      Runnable action) {
    LinearLayout row = listLine();
    LinearLayout words = activity.column();
    words.addView(text(title, 15, th.ink));
    if (!detail.isEmpty()) {
      TextView under = text(detail, 12, th.muted);
      under.setPadding(0, activity.dp(3), 0, 0);
      words.addView(under);
    }
    row.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
    TextView check = text("✓", 17, th.accent);
    check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Kept in the layout while hidden so the titles don't shift when the choice moves.
    check.setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
    addEnd(row, check, 10);
    row.setSelected(chosen);
    String said = detail.isEmpty() ? title : title + activity.t("，", "，", ", ") + detail;
    row.setContentDescription(chosen
        ? said + activity.t("，已选", "，已選", ", selected") : said);
    row.setBackground(ripple(null, 0));
    clickable(row, () -> {
      tick(row);
      action.run();
    });
    line(parent, row);
    return row;
  }

  /**
   * A switch line: the title beside the switch, an optional muted detail under it. changed gets
   * the new state; callers usually redraw, which also puts a refused change back. Returns the
   * switch, which carries the title text.
   */
  Switch toggle(LinearLayout parent, String title, String detail, boolean on, boolean enabled,
      Consumer<Boolean> changed) {
    LinearLayout line = activity.column();
    line.setPadding(0, activity.dp(4), 0, activity.dp(detail.isEmpty() ? 4 : 12));
    Switch control = new Switch(activity);
    control.setText(title);
    control.setTextSize(15);
    control.setTextColor(th.ink);
    control.setMinHeight(activity.dp(48));
    control.setSwitchPadding(activity.dp(12));
    int[][] states = {{android.R.attr.state_checked}, {}};
    control.setThumbTintList(new ColorStateList(states,
        new int[]{th.light ? 0xFFFFFFFF : th.onPrimary, th.light ? 0xFFFFFFFF : th.muted}));
    control.setTrackTintList(new ColorStateList(states,
        new int[]{th.accent, NativeTheme.alpha(th.ink, 0.22)}));
    control.setChecked(on);
    control.setEnabled(enabled);
    // The listener is attached after the starting state, so building the line reports nothing.
    control.setOnCheckedChangeListener((view, value) -> {
      tick(view);
      changed.accept(value);
    });
    line.addView(control, new LinearLayout.LayoutParams(-1, -2));
    if (!detail.isEmpty()) {
      TextView under = text(detail, 12, th.muted);
      under.setLineSpacing(activity.dp(3), 1f);
      // Read together with the switch's title rather than as a separate item.
      under.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      control.setContentDescription(title + activity.t("，", "，", ", ") + detail);
      LinearLayout.LayoutParams end = new LinearLayout.LayoutParams(-1, -2);
      end.setMarginEnd(activity.dp(56));
      line.addView(under, end);
    }
    line.setAlpha(enabled ? 1f : 0.5f);
    line(parent, line);
    return control;
  }
}
