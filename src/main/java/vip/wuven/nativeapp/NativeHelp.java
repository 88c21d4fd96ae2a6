/*
 * Builds the help screen from a localized JSON manual. open asks the activity for a detail page,
 * and render parses the manual and stacks cards into the root column: a header, a two-column table
 * of contents, then one card per section. Each section card is stored in parts under its id.
 * Tapping a contents entry looks that id up and scrolls to the card, which works because render
 * builds every section in the same pass. Every shown string passes through named, and block kinds
 * and action targets are chosen by string.
 */
package vip.wuven.nativeapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native, composed usage manual. */
final class NativeHelp {
  private final NativeActivity activity;
  private final NativeMember member;
  private final NativeSettingsKit ui;
  /**
   * Maps a section's "id" to its card; section fills it and jump reads it. A repeated id keeps
   * only the last card.
   */
  private final Map<String, View> parts = new HashMap<>();

  NativeHelp(NativeActivity activity, NativeMember member) {
    this.activity = activity;
    this.member = member;
    // Supplies the text views, shapes, ripples and the theme palette th used for every view built
    // here.
    this.ui = new NativeSettingsKit(activity);
  }

  void open() {
    activity.detail(t("帮助与支持", "幫助與支援", "Help"), this::render);
  }

  /**
   * If parsing fails, only one muted notice card is shown. Without a "sections" array only the
   * header appears, with no contents card. Null entries are skipped, but the index still advances,
   * so section numbers match the numbers in the contents card.
   */
  private void render(LinearLayout root) {
    final JSONObject manual;
    try {
      manual = new JSONObject(NativeHelpManual.json(activity.locale()));
    } catch (JSONException ignored) {
      ui.box(root).addView(ui.text(
          t("暂时无法显示使用指南", "暫時無法顯示使用指南", "The user guide is unavailable"),
          15, ui.th.muted));
      return;
    }
    head(root, manual);
    JSONArray sections = manual.optJSONArray("sections");
    if (sections == null) {
      return;
    }
    // The contents card goes between the header and the sections, and it numbers entries by the
    // same raw array index.
    contents(root, manual.optString("contents"), sections);
    for (int index = 0; index < sections.length(); index++) {
      JSONObject section = sections.optJSONObject(index);
      if (section != null) {
        section(root, index, section);
      }
    }
  }

  /**
   * Swaps the default companion name for the current companion's name, using the English default
   * for "en" and the Chinese one for every other locale. It runs on each string at render time, so
   * the current companion is always used. For example, in English "Ask Wuwu" becomes "Ask " plus
   * whatever petName returns.
   */
  private String named(String text) {
    String pet = NativeTheme.petName(activity, activity.theme().companionId());
    String canonicalPet = activity.locale().equals("en") ? "Wuwu" : "梧梧";
    return text.replace(canonicalPet, pet);
  }

  /**
   * Creates a column card with the same dp padding on both sides and on top and bottom, and a
   * rounded glass background with a hairline border. It appends the card to root through ui.add
   * with 0 and 14 and returns it for filling.
   */
  private LinearLayout panel(LinearLayout root, int horizontal, int vertical) {
    LinearLayout card = activity.column();
    card.setPadding(
        activity.dp(horizontal), activity.dp(vertical), activity.dp(horizontal),
        activity.dp(vertical));
    card.setBackground(ui.shape(ui.th.glassFill(), ui.th.hairline(), 22));
    ui.add(root, card, 0, 14);
    return card;
  }

  private void head(LinearLayout root, JSONObject manual) {
    LinearLayout head = panel(root, 22, 24);
    TextView eyebrow = ui.text(named(manual.optString("eyebrow")), 12, ui.th.muted);
    eyebrow.setLetterSpacing(0.16f);
    head.addView(eyebrow);
    TextView title = ui.serif(named(manual.optString("title")), 28);
    title.setLineSpacing(activity.dp(8), 1.0f);
    title.setPadding(0, activity.dp(10), 0, 0);
    head.addView(title);
    TextView intro = ui.text(named(manual.optString("intro")), 15, ui.th.muted);
    intro.setLineSpacing(activity.dp(10), 1.0f);
    intro.setPadding(0, activity.dp(12), 0, 0);
    head.addView(intro);
    String replay = named(manual.optString("replay"));
    // The replay button appears only when the manual's "replay" text is non-empty.
    if (replay.isEmpty()) {
      return;
    }
    LinearLayout action = new LinearLayout(activity);
    action.setGravity(Gravity.CENTER_VERTICAL);
    action.setMinimumHeight(activity.dp(44));
    action.setPadding(activity.dp(16), 0, activity.dp(16), 0);
    action.setBackground(ui.ripple(
        ui.shape(NativeTheme.alpha(ui.th.accent, 0.12), NativeTheme.alpha(ui.th.accent, 0.45), 22),
        22));
    // The row carries the label as its description and the label itself is hidden from
    // accessibility, so a screen reader announces the action once.
    action.setContentDescription(replay);
    action.addView(new PlayMark(activity, ui.th.ink),
        new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
    TextView label = ui.text(replay, 14, ui.th.ink);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
    labelParams.setMarginStart(activity.dp(8));
    action.addView(label, labelParams);
    // Tapping the row starts the guide tour.
    ui.clickable(action, () -> NativeGuideTour.start(activity));
    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
    actionParams.topMargin = activity.dp(18);
    head.addView(action, actionParams);
  }

  /**
   * Lays entries out two per row. A new row starts at every even index, so five sections give rows
   * (1,2), (3,4) and (5). Each entry has zero width and weight 1, so the two share the row
   * equally.
   */
  private void contents(LinearLayout root, String caption, JSONArray sections) {
    LinearLayout card = panel(root, 14, 14);
    TextView title = ui.strong(named(caption), 13, ui.th.muted);
    title.setLetterSpacing(0.1f);
    title.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(4));
    title.setAccessibilityHeading(true);
    card.addView(title);
    LinearLayout row = null;
    for (int index = 0; index < sections.length(); index++) {
      JSONObject item = sections.optJSONObject(index);
      if (item == null) {
        continue;
      }
      // Pairing follows the array index, not the count of non-null items.
      if (index % 2 == 0 || row == null) {
        row = new LinearLayout(activity);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
      }
      final String id = item.optString("id");
      LinearLayout entry = new LinearLayout(activity);
      entry.setGravity(Gravity.CENTER_VERTICAL);
      entry.setMinimumHeight(activity.dp(44));
      entry.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
      TextView number = ui.text(Integer.toString(index + 1), 12, ui.th.muted);
      number.setGravity(Gravity.CENTER);
      number.setBackground(ui.shape(0, ui.th.light
          ? NativeTheme.alpha(ui.th.ink, 0.15)
          : NativeTheme.alpha(ui.th.accent, 0.24), 11));
      // The number is hidden from accessibility because the entry's description already includes
      // it.
      number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      entry.addView(number, new LinearLayout.LayoutParams(
          activity.dp(22), activity.dp(22)));
      TextView entryTitle = ui.text(named(item.optString("title")), 14, ui.th.ink);
      entryTitle.setLineSpacing(activity.dp(4), 1.0f);
      LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
          0, -2, 1.0f);
      textParams.setMarginStart(activity.dp(10));
      entry.addView(entryTitle, textParams);
      entry.setContentDescription((index + 1) + " " + named(item.optString("title")));
      // Tapping scrolls to the section card registered under the same id.
      ui.clickable(entry, () -> jump(id));
      row.addView(entry, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }
    // A lone last entry gets a weighted empty spacer beside it, so it keeps half the width instead
    // of stretching across the row.
    if (row != null && row.getChildCount() == 1) {
      row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));
    }
  }

  /**
   * Adds up getTop of the target and each ancestor below the ScrollView to get the card's y inside
   * the scroll content. It then scrolls there less 8dp, never below 0. For example, a card at top
   * 300 inside a column at top 0 scrolls to 300 - dp(8). An unknown id or a target with no
   * ScrollView ancestor does nothing. Positions come from layout, so they are only valid once the
   * views are laid out.
   */
  private void jump(String id) {
    View target = parts.get(id);
    if (target == null) {
      return;
    }
    int offset = 0;
    ViewParent parent = target.getParent();
    while (parent instanceof View && !(parent instanceof ScrollView)) {
      offset += target.getTop();
      target = (View) parent;
      parent = target.getParent();
    }
    offset += target.getTop();
    if (parent instanceof ScrollView) {
      ((ScrollView) parent).smoothScrollTo(
          0, Math.max(0, offset - activity.dp(8)));
    }
  }

  private void section(LinearLayout root, int index, JSONObject section) {
    LinearLayout card = panel(root, 20, 22);
    // The card is registered before it is filled, so a jump lands on the card's top edge.
    parts.put(section.optString("id"), card);

    LinearLayout head = new LinearLayout(activity);
    TextView number = ui.serif(Integer.toString(index + 1), 40);
    number.setTextColor(ui.th.accent);
    number.setMinWidth(activity.dp(22));
    // The enclosing header is the single screen-reader stop; the decorative number
    // is not announced as a heading of its own.
    number.setAccessibilityHeading(false);
    head.addView(number);
    LinearLayout heading = activity.column();
    TextView title = ui.strong(named(section.optString("title")), 21, ui.th.ink);
    title.setLineSpacing(activity.dp(6), 1.0f);
    heading.addView(title);
    TextView summary = ui.text(named(section.optString("summary")), 14, ui.th.muted);
    summary.setLineSpacing(activity.dp(5), 1.0f);
    summary.setPadding(0, activity.dp(4), 0, 0);
    heading.addView(summary);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
        0, -2, 1.0f);
    headingParams.setMarginStart(activity.dp(16));
    head.addView(heading, headingParams);
    // The whole header row is one focusable heading. Its description joins title and summary with
    // the locale's separator, so both are read as one stop.
    head.setAccessibilityHeading(true);
    head.setFocusable(true);
    head.setContentDescription(named(section.optString("title")) + activity.t("，", "，", ", ")
        + named(section.optString("summary")));
    head.setPadding(0, 0, 0, activity.dp(14));
    card.addView(head);

    JSONArray blocks = section.optJSONArray("blocks");
    // A missing "blocks" array adds no blocks, and non-object entries are skipped.
    for (int blockIndex = 0; blocks != null && blockIndex < blocks.length(); blockIndex++) {
      JSONObject block = blocks.optJSONObject(blockIndex);
      if (block != null) {
        block(card, block);
      }
    }
    // An optional "action" object adds a navigation button at the end of the card.
    JSONObject action = section.optJSONObject("action");
    if (action != null) {
      action(card, action);
    }
  }

  /**
   * Dispatches on "kind": text, note, steps, list and terms. Any other or missing kind adds
   * nothing to the card.
   */
  private void block(LinearLayout card, JSONObject block) {
    switch (block.optString("kind")) {
      case "text": {
        TextView text = ui.text(named(block.optString("text")), 15, ui.th.muted);
        text.setLineSpacing(activity.dp(8), 1.0f);
        ui.add(card, text, 8, 8);
        break;
      }
      case "note": {
        LinearLayout note = new LinearLayout(activity);
        note.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        note.setBackground(ui.shape(NativeTheme.alpha(ui.th.accent, 0.1), 0, 14));
        View bulb = bulb();
        LinearLayout.LayoutParams bulbParams = new LinearLayout.LayoutParams(
            activity.dp(15), activity.dp(17));
        bulbParams.topMargin = activity.dp(3);
        bulbParams.setMarginEnd(activity.dp(10));
        note.addView(bulb, bulbParams);
        TextView text = ui.text(named(block.optString("text")), 14, ui.th.ink);
        text.setLineSpacing(activity.dp(7), 1.0f);
        note.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // The note sits in a tinted rounded box with the bulb icon pinned near the top of its
        // first line.
        ui.add(card, note, 10, 4);
        break;
      }
      case "steps": {
        JSONArray items = block.optJSONArray("items");
        LinearLayout list = activity.column();
        list.setPadding(activity.dp(6), activity.dp(6), 0, activity.dp(6));
        for (int index = 0; items != null && index < items.length(); index++) {
          LinearLayout row = new LinearLayout(activity);
          TextView step = ui.strong(Integer.toString(index + 1), 12, ui.th.onPrimary);
          step.setGravity(Gravity.CENTER);
          step.setBackground(ui.shape(ui.th.accent, 0, 12));
          // This overrides the onPrimary color passed above: white on light themes, the theme
          // background color otherwise.
          step.setTextColor(ui.th.light ? 0xFFFFFFFF : ui.th.background);
          step.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
          row.addView(step, new LinearLayout.LayoutParams(
              activity.dp(24), activity.dp(24)));
          TextView text = ui.text(named(items.optString(index)), 15, ui.th.ink);
          text.setLineSpacing(activity.dp(7), 1.0f);
          LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
              0, -2, 1.0f);
          textParams.setMarginStart(activity.dp(12));
          row.addView(text, textParams);
          // The first step gets no top gap and later steps get 12, so the list's own padding sets
          // the outer spacing.
          ui.add(list, row, index == 0 ? 0 : 12, 0);
        }
        card.addView(list, new LinearLayout.LayoutParams(-1, -2));
        break;
      }
      case "list": {
        JSONArray items = block.optJSONArray("items");
        LinearLayout list = activity.column();
        list.setPadding(0, activity.dp(6), 0, activity.dp(6));
        for (int index = 0; items != null && index < items.length(); index++) {
          LinearLayout row = new LinearLayout(activity);
          row.addView(ui.text("•", 15, ui.th.muted));
          TextView text = ui.text(named(items.optString(index)), 15, ui.th.ink);
          text.setLineSpacing(activity.dp(7), 1.0f);
          LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
              0, -2, 1.0f);
          textParams.setMarginStart(activity.dp(8));
          row.addView(text, textParams);
          ui.add(list, row, index == 0 ? 0 : 8, 0);
        }
        card.addView(list, new LinearLayout.LayoutParams(-1, -2));
        break;
      }
      case "terms": {
        JSONArray items = block.optJSONArray("items");
        LinearLayout list = activity.column();
        list.setPadding(0, activity.dp(6), 0, activity.dp(6));
        for (int index = 0; items != null && index < items.length(); index++) {
          // Each term is a [name, detail] array, and entries that are not arrays are skipped.
          JSONArray item = items.optJSONArray(index);
          if (item == null) {
            continue;
          }
          // A divider goes above every entry whose index is above zero.
          if (index > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(ui.th.hairline());
            list.addView(divider, new LinearLayout.LayoutParams(
                -1, Math.max(1, activity.dp(1))));
          }
          LinearLayout entry = activity.column();
          entry.setPadding(0, activity.dp(12), 0, activity.dp(12));
          TextView name = ui.strong(named(item.optString(0)), 15, ui.th.ink);
          name.setLineSpacing(activity.dp(5), 1.0f);
          entry.addView(name);
          TextView detail = ui.text(named(item.optString(1)), 15, ui.th.muted);
          detail.setLineSpacing(activity.dp(7), 1.0f);
          detail.setPadding(0, activity.dp(4), 0, 0);
          entry.addView(detail);
          list.addView(entry, new LinearLayout.LayoutParams(-1, -2));
        }
        card.addView(list, new LinearLayout.LayoutParams(-1, -2));
        break;
      }
      default:
        break;
    }
  }

  /**
   * Maps "target" to a navigation call run when the button is tapped. A missing or unknown target
   * falls back to activity.select(4).
   */
  private void action(LinearLayout card, JSONObject source) {
    final Runnable action;
    switch (source.optString("target")) {
      case "wallet": action = member::openWallet; break;
      case "ai": action = activity::companion; break;
      case "practitioners": action = () -> activity.select(2); break;
      case "explore": action = () -> activity.select(1); break;
      case "records": action = activity::openExperiences; break;
      case "messages": action = () -> activity.inbox(null); break;
      default: action = () -> activity.select(4); break;
    }
    // The arrow appears only in the visible text, and the description uses the bare label.
    TextView button = ui.text(named(source.optString("label")) + "   ↗", 14, ui.th.ink);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(activity.dp(44));
    button.setPadding(activity.dp(16), 0, activity.dp(16), 0);
    button.setBackground(ui.ripple(ui.shape(0, ui.th.hairline(), 22), 22));
    button.setContentDescription(named(source.optString("label")));
    ui.clickable(button, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.topMargin = activity.dp(16);
    card.addView(button, params);
  }

  /**
   * Draws an outline bulb scaled to the view's size. The 260° arc from 140° leaves the bottom
   * open. Two sides run down to 80% of the height, a crossbar closes them, and a short base line
   * sits at the bottom. For a 30px width the stroke is 2.5, the radius 12.6 and the circle centre
   * is at (15, 15.1).
   */
  private View bulb() {
    final int color = ui.th.accent;
    View view = new View(activity) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Path path = new Path();

      @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, width / 12f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        float radius = width * 0.42f, cx = width / 2f,
            cy = radius + paint.getStrokeWidth();
        path.reset();
        path.addArc(cx - radius, cy - radius, cx + radius, cy + radius, 140f, 260f);
        canvas.drawPath(path, paint);
        float top = cy + radius * 0.75f, inset = radius * 0.45f;
        canvas.drawLine(cx - inset, top, cx - inset, height * 0.8f, paint);
        canvas.drawLine(cx + inset, top, cx + inset, height * 0.8f, paint);
        canvas.drawLine(cx - inset, height * 0.8f, cx + inset, height * 0.8f, paint);
        canvas.drawLine(
            cx - radius * 0.30f, height - paint.getStrokeWidth(),
            cx + radius * 0.30f, height - paint.getStrokeWidth(), paint);
      }
    };
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /**
   * Picks the simplified Chinese, traditional Chinese or English string through the activity.
   */
  private String t(String zh, String zhHant, String en) {
    return activity.t(zh, zhHant, en);
  }

  /** Warm, static play mark: decorative, while the button's description names action. */
  private static final class PlayMark extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();

    PlayMark(NativeActivity activity, int color) {
      super(activity);
      line.setColor(color);
      // The stroke is 1.3dp converted to pixels.
      line.setStrokeWidth(1.3f * activity.getResources().getDisplayMetrics().density);
      line.setStrokeJoin(Paint.Join.ROUND);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Draws inside the top-left square of the smaller side: a circle inset by the stroke width and
     * a right-pointing triangle. The triangle is filled and stroked, so the round join softens its
     * corners.
     */
    @Override protected void onDraw(Canvas canvas) {
      float size = Math.min(getWidth(), getHeight());
      float center = size / 2f;
      line.setStyle(Paint.Style.STROKE);
      canvas.drawCircle(center, center, center - line.getStrokeWidth(), line);
      triangle.reset();
      triangle.moveTo(size * 0.41f, size * 0.32f);
      triangle.lineTo(size * 0.70f, size * 0.50f);
      triangle.lineTo(size * 0.41f, size * 0.68f);
      triangle.close();
      line.setStyle(Paint.Style.FILL_AND_STROKE);
      canvas.drawPath(triangle, line);
    }
  }
}
