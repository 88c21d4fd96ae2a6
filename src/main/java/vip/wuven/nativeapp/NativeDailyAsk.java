/*
 * Builds a daily-message panel: a tip fed by a day-cue request, four area choices, an optional
 * note, and an inline reading for the chosen area that ends with up to three expert and offer
 * cards. render builds the widgets and then calls load, which fires three independent requests:
 * /api/me and then the cue request, /api/catalog, and /api/site-presentation. Their callbacks
 * write shared fields and repaint through showTip, showResult and showExperts, so each repaint
 * must cope with any subset of responses having arrived. Storefront parses curation ids, and Match
 * orders offers and fills a capped list with a per-advisor limit.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyAsk {
  /**
   * Mode values; render turns any mode other than DECISION into TODAY, and the mode also keys the
   * cue's tiles and area lines.
   */
  static final String TODAY = "today";
  static final String DECISION = "decision";
  /**
   * Shared by the input's LengthFilter and by limit in submit, so typed and stored notes have the
   * same cap.
   */
  private static final int NOTE_LIMIT = 300;
  // Offer carries only the fields Match.pick uses, built once from a catalog project.
  static final class Offer {
    final String id;
    final String advisorId;
    final double sortOrder; // NaN when the offer omits it
    /**
     * Space-joined titles across languages; a keyword hit here gives an offer strength 2 in Match.
     */
    final String titles;
    /**
     * Summary plus description; a keyword hit here, without a title hit, gives strength 1.
     */
    final String details;
    /**
     * Text that decides whether an offer belongs to a dimension at all, and whether RITUAL
     * excludes it.
     */
    final String scope;

    Offer(String id, String advisorId, double sortOrder, String titles, String details, String scope) {
      this.id = id;
      this.advisorId = advisorId;
      this.sortOrder = sortOrder;
      this.titles = titles;
      this.details = details;
      this.scope = scope;
    }

    // Titles collect the title plus each translation's title; scope collects
    // title, description and group text across every language.
    static Offer from(JSONObject offer) {
      // text yields "" for a missing key, so absent fields add empty entries; joined with spaces,
      // these never affect a find().
      List<String> titles = new ArrayList<>();
      List<String> scope = new ArrayList<>();
      titles.add(text(offer, "title"));
      for (String key : new String[] {"title", "description", "groupTitle", "groupIntro"}) {
        scope.add(text(offer, key));
      }
      JSONObject translations = offer.optJSONObject("translations");
      if (translations != null) {
        Iterator<String> language = translations.keys();
        while (language.hasNext()) {
          // A language whose value is not an object gives null here; text(null, ...) returns "",
          // so the loop carries on.
          JSONObject copy = translations.optJSONObject(language.next());
          titles.add(text(copy, "title"));
          for (String key : new String[] {"title", "description", "groupTitle", "groupIntro"}) {
            scope.add(text(copy, key));
          }
        }
      }
      // Only a JSON number counts; a sortOrder sent as a string becomes NaN and falls back to
      // ordering by id in Match.
      Object order = offer.opt("sortOrder");
      return new Offer(
        text(offer, "id"),
        text(offer, "advisorId"),
        order instanceof Number ? ((Number) order).doubleValue() : Double.NaN,
        String.join(" ", titles),
        text(offer, "summary") + " " + text(offer, "description"),
        String.join(" ", scope)
      );
    }
  }

  /**
   * An index into AREAS is shared by areaButtons, AREA_NAMES and NOTE_PATTERNS, and the strings
   * are JSON keys in the cue's "areas" and "focus".
   */
  static final String[] AREAS = new String[] {"love", "career", "social", "self"};
  // Simplified, traditional and English names, in the order of AREAS.
  private static final String[][] AREA_NAMES =
    new String[][] {{"感情", "感情", "Love"}, {"工作", "工作", "Work"}, {"人际", "人際", "People"}, {"自己", "自己", "Myself"}};
  // Keywords that tie a written note to one of AREAS, in the same order.
  private static final Pattern[] NOTE_PATTERNS =
    new Pattern[] {
      wordPattern(
        "感情|爱情|愛情|恋爱|戀愛|伴侣|伴侶|对象|對象|男友|女友|老公|老婆|丈夫|妻子|" +
        "分手|复合|復合|暧昧|曖昧|结婚|結婚|" +
        "love|partner|relationship|dating|marriage"
      ),
      wordPattern("工作|事业|事業|职场|職場|老板|老闆|同事|升职|升職|换工作|換工作|面试|面試|辞职|辭職|创业|創業|" +
        "钱|錢|收入|投资|投資|" +
        "career|job|work|boss|money|business"
      ),
      wordPattern(
        "朋友|家人|父母|妈妈|媽媽|爸爸|兄弟|姐妹|" +
        "人际|人際|相处|相處|沟通|溝通|社交|" +
        "friend|family|parent|colleague|people"
      ),
      wordPattern("自己|焦虑|焦慮|情绪|情緒|迷茫|压力|壓力|睡眠|失眠|学习|學習|成长|成長|self|anxious|stress|sleep|study|growth"),
    };

  /**
   * Host activity; it supplies widgets, localisation, theme and network calls.
   */
  private final NativeActivity app;
  private final NativeLibraryArt art;
  /**
   * These three arrays are filled once in ask and indexed like AREAS.
   */
  private final LinearLayout[] areaButtons = new LinearLayout[AREAS.length];
  private final TextView[] areaNames = new TextView[AREAS.length];
  private final TextView[] focusMarks = new TextView[AREAS.length];
  /**
   * Fixed by render before anything else reads it.
   */
  private String mode = "today";
  /**
   * May be null; showResult offers the comparison link only when this is set in decision mode.
   */
  private Consumer<String> compare;
  private LinearLayout areaRow;
  /**
   * Holds the reading; it stays GONE until submit and is rebuilt on each showResult.
   */
  private LinearLayout result;
  private TextView basis;
  private TextView tip;
  private TextView birth;
  private EditText note;
  private Button go;
  private TextView legend;
  // Expert-matching section, filled from the catalog request.
  private LinearLayout experts;
  private JSONObject catalog;
  /**
   * Lets showExperts tell "still loading" apart from "will never load", so the Loading label can
   * be dropped.
   */
  private boolean catalogFailed;
  // Storefront curation from the site presentation config, fetched independently.
  private JSONObject storefront;
  /**
   * True after the presentation request either succeeds or fails; storefront itself may stay null.
   */
  private boolean storefrontSettled;
  /**
   * "" when nobody is signed in; member is true only for ids that begin with "member:".
   */
  private String owner = "";
  private boolean member;
  private boolean guest;
  /**
   * Null until a response passes usable; cuesFailed then separates the loading state from the
   * failed state.
   */
  private JSONObject cues;
  private boolean cuesFailed;
  /**
   * area is the highlighted choice and shownArea is the area of the reading on screen; they differ
   * when the user picks again without submitting, and -1 means none.
   */
  private int area = -1;
  private int shownArea = -1;
  /**
   * Trimmed and capped copy of the note taken at submit; later edits to the field do not reach the
   * reading.
   */
  private String shownNote = "";

  NativeDailyAsk(NativeActivity app) {
    this.app = app;
    art = new NativeLibraryArt(app);
  }

  void render(LinearLayout body, String mode, Consumer<String> compare) {
    // An unknown or null mode falls back to TODAY.
    this.mode = DECISION.equals(mode) ? DECISION : TODAY;
    this.compare = compare;
    var panel = app.panel(body);
    panel.setPadding(app.dp(16), app.dp(15), app.dp(16), app.dp(16));
    head(panel);
    tip(panel);
    ask(panel);
    // Created before showTip and load, because their callbacks check shownArea and write into
    // result.
    result = app.column();
    result.setVisibility(View.GONE);
    // The reading appears inside the same panel, right below the question.
    panel.addView(result, new LinearLayout.LayoutParams(-1, -2));
    // Paints the loading text at once; load's callbacks repaint it later.
    showTip();
    // Runs last, since every callback touches widgets that the steps above create.
    load();
  }

  private void head(LinearLayout layout) {
    var row = new LinearLayout(app);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The kicker wording differs between today mode and decision mode.
    var kicker = art.kicker(today() ? localize(
        "今日讯息 · 问一问",
        "今日訊息 · 問一問",
        "DAILY MESSAGE · ASK"
      ) : localize(
        "是非选择 · 先看看今天",
        "是非選擇 · 先看看今天",
        "WEIGH A CHOICE · TODAY FIRST"
      ));
    kicker.setLetterSpacing(0.12f);
    row.addView(kicker, new LinearLayout.LayoutParams(0, -2, 1));
    var tag = freeTag();
    var tagParams = new LinearLayout.LayoutParams(-2, -2);
    tagParams.setMarginStart(app.dp(10));
    row.addView(tag, tagParams);
    art.add(layout, row, 0, 13);
  }

  private TextView freeTag() {
    var tag = NativeFreeTag.create(app);
    tag.setPadding(app.dp(6), app.dp(2), app.dp(6), app.dp(2));
    return tag;
  }

  /**
   * Builds the tip block: a gold rail beside a basis line, the tip text and a hidden birth-details
   * link that showTip reveals.
   */
  private void tip(LinearLayout layout) {
    var block = new LinearLayout(app);
    block.setBaselineAligned(false);
    var rail = new View(app);
    rail.setBackgroundColor(NativeLibraryArt.GOLD);
    rail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    block.addView(rail, new LinearLayout.LayoutParams(app.dp(2), -1));
    var body = app.column();
    body.setPadding(app.dp(14), app.dp(2), 0, app.dp(2));
    // The tip is text that changes after first paint, once the cues load.
    // Without a live region a screen reader never announces that it changed.
    body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    basis = app.label("", 12, NativeLibraryArt.MUTED, false);
    art.add(body, basis, 0, 5);
    tip = app.label("", 18, NativeLibraryArt.IVORY, false);
    tip.setTypeface(Typeface.create(Typeface.create("serif", Typeface.NORMAL), 500, false));
    tip.setLineSpacing(app.dp(4), 1f);
    art.add(body, tip, 0, 0);
    birth = art.lineAction(localize(
      "填写生辰，换成你自己的",
      "填寫生辰，換成你自己的",
      "Add birth details for your own"
    ) + "  →", 13, NativeLibraryArt.GOLD, this::openBirth);
    birth.setMinimumHeight(app.dp(36));
    // Hidden until showTip sees needsBirth and a known member or guest.
    birth.setVisibility(View.GONE);
    art.add(body, birth, 2, 0);
    block.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
    art.add(layout, block, 0, 16);
  }

  /**
   * Builds the area chooser, the note field with its privacy line, and the submit button.
   */
  private void ask(LinearLayout layout) {
    legend = app.label(localize(
      "想看看哪一块？",
      "想看看哪一塊？",
      "Which part would you like to look at?"
    ), 14, NativeLibraryArt.IVORY, false);
    legend.setAccessibilityHeading(true);
    art.add(layout, legend, 0, 9);
    areaRow = new LinearLayout(app);
    areaRow.setBaselineAligned(false);
    for (int index = 0; index < AREAS.length; index += 1) {
      // A per-iteration copy, because the lambda cannot capture the changing loop index.
      int selected = index;
      var choice = app.column();
      choice.setGravity(Gravity.CENTER);
      choice.setMinimumHeight(app.dp(50));
      choice.setPadding(app.dp(4), app.dp(8), app.dp(4), app.dp(8));
      art.state(choice, false, 14, () -> choose(selected));
      var name = app.label(areaName(index), 15, NativeLibraryArt.IVORY, false);
      name.setGravity(Gravity.CENTER);
      choice.addView(name);
      var focus = app.label(localize(
        "今天可多留意", "今天可多留意", "Worth minding today"
      ), 10, NativeLibraryArt.GOLD, false);
      focus.setGravity(Gravity.CENTER);
      focus.setPadding(0, app.dp(3), 0, 0);
      // Shown by showTip only for the cue's focus area.
      focus.setVisibility(View.GONE);
      choice.addView(focus);
      areaButtons[index] = choice;
      areaNames[index] = name;
      focusMarks[index] = focus;
      // Sets the first accessibility text while the mark is still hidden; showTip and choose
      // refresh it later.
      describeArea(index);
      art.equal(areaRow, choice, 6);
    }
    art.add(layout, areaRow, 0, 14);
    var noteLabel = app.label(today() ? localize(
      "想多说一句吗？",
      "想多說一句嗎？",
      "Anything you would like to add?"
    ) : localize(
      "你在犹豫什么？",
      "你在猶豫什麼？",
      "What are you deciding?"
    ), 14, NativeLibraryArt.IVORY, false);
    art.add(layout, noteLabel, 0, 0);
    note = app.input(layout, today() ? localize(
      "例如：最近和家人有点僵（可不填）",
      "例如：最近和家人有點僵（可不填）",
      "For example: things feel tense with family lately (optional)"
    ) : localize(
      "例如：要不要换一份工作（可不填）",
      "例如：要不要換一份工作（可不填）",
      "For example: whether to change jobs (optional)"
    ), InputType.TYPE_CLASS_TEXT);
    note.setHorizontallyScrolling(false);
    note.setMaxLines(4);
    note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(NOTE_LIMIT)});
    note.setImeOptions(EditorInfo.IME_ACTION_GO);
    note.setId(View.generateViewId());
    noteLabel.setLabelFor(note.getId());
    // Handles both the IME Go action and a hardware Enter key, so either one submits.
    note.setOnEditorActionListener((input, actionId, event) -> {
      boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
      if (actionId != EditorInfo.IME_ACTION_GO && !enter) {
        return false;
      }
      // Enter fires for both key down and key up; consuming the down event and submitting only on
      // the up event makes one press submit once.
      if (enter && event.getAction() != KeyEvent.ACTION_UP) {
        return true;
      }
      submit();
      return true;
    });
    var privacy = app.label(localize(
      "写下的话只留在这一页，不会保存或发送。",
      "寫下的話只留在這一頁，不會儲存或傳送。",
      "What you write stays on this page. It is not saved or sent."
    ), 12, NativeLibraryArt.MUTED, false);
    privacy.setLineSpacing(app.dp(2), 1f);
    art.add(layout, privacy, 0, 6);
    go = app.action(layout, localize(
      "看看粗略解读", "看看粗略解讀", "See a rough reading"
    ) + "  →", this::submit);
    // The button starts disabled because no area is chosen yet.
    enableGo();
  }

  /**
   * Called with -1 from again, which clears every selection because no index equals -1.
   */
  private void choose(int index) {
    area = index;
    for (int current = 0; current < AREAS.length; current += 1) {
      areaButtons[current].setSelected(current == index);
      areaNames[current].setTextColor(current == index ? NativeLibraryArt.GOLD : NativeLibraryArt.IVORY);
      // Refreshed so the "Selected" state description follows the new choice.
      describeArea(current);
    }
    enableGo();
  }

  /**
   * Builds the spoken label from the area name plus the focus mark when it is visible, e.g. "Work
   * · Worth minding today".
   */
  private void describeArea(int index) {
    boolean promoted = focusMarks[index].getVisibility() == View.VISIBLE;
    areaButtons[index].setContentDescription(
      areaName(index) + (promoted ? " · " + focusMarks[index].getText() : "")
    );
    // setStateDescription needs API 30; older devices get only the content description.
    if (Build.VERSION.SDK_INT >= 30) {
      areaButtons[index].setStateDescription(index == area ? localize("已选", "已選", "Selected") : null);
    }
  }

  private void enableGo() {
    go.setEnabled(area >= 0);
    // Half opacity signals that no area is chosen yet.
    go.setAlpha(area >= 0 ? 1F : 0.5F);
  }

  private void submit() {
    // Hides the keyboard even when no area is chosen, so a Go press without a choice still
    // dismisses it.
    hideKeyboard();
    if (area < 0) {
      return;
    }
    shownArea = area;
    shownNote = limit(note.getText().toString().trim(), NOTE_LIMIT);
    showResult();
    // After layout, scroll the reading's heading into view and move accessibility focus to it.
    result.post(() -> {
      // Child 0 is the rule that showResult adds first, so index 1 is the heading; posting waits
      // until layout gives the heading a real position.
      var title = result.getChildAt(1);
      if (title == null) {
        return;
      }
      reveal(title, false);
      title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    });
  }

  /**
   * Clears the reading and selection, then scrolls back up to the question.
   */
  private void again() {
    shownArea = -1;
    area = -1;
    result.removeAllViews();
    result.setVisibility(View.GONE);
    choose(-1);
    // focus=true lets reveal scroll upward; without it reveal only moves down.
    legend.post(() -> reveal(legend, true));
  }

  private void showTip() {
    // The tip is the cue's tiles entry for the current mode, or "" before cues arrive.
    var tiles = cues == null ? null : cues.optJSONObject("tiles");
    var cue = tiles == null ? "" : text(tiles, mode);
    basis.setText(localize("今天的提示", "今天的提示", "Today’s note") + (
      cues == null ? "" : " · " + (
        "birth".equals(text(cues, "basis")) ? localize(
          "按你的生辰", "依你的生辰", "From your birth details"
        ) : localize(
          "按今日通书", "依今日通書", "From today’s almanac"
        )
      )
    ));
    // Three states: loading while cues are null and no failure is known, a fallback message after
    // failure, and the cue text once it is valid.
    tip.setText(cues == null ? cuesFailed ? localize(
      "今天的提示暂时没取到，仍可以先选一块，看看适合的达人。",
      "今天的提示暫時沒取得，仍可以先選一塊，看看適合的達人。",
      "Today’s note is not available right now. You can still choose a part and see who might help."
    ) : localize(
      "正在准备今天的提示…",
      "正在準備今天的提示…",
      "Preparing today’s note…"
    ) : cue);
    // The link also needs a known user: openBirth routes members to the profile and guests to
    // sign-in, and does nothing for anyone else.
    birth.setVisibility(cues != null && cues.optBoolean("needsBirth") && (member || guest)
      ? View.VISIBLE
      : View.GONE);
    var focus = cues == null ? "" : text(cues, "focus");
    for (int index = 0; index < AREAS.length; index += 1) {
      // Only the area whose key equals the cue's focus gets the mark; an empty focus hides all of
      // them.
      focusMarks[index].setVisibility(AREAS[index].equals(focus) ? View.VISIBLE : View.GONE);
      describeArea(index);
    }
  }

  /**
   * Rebuilds the whole reading from scratch, so both submit and a late cue arrival can call it
   * again.
   */
  private void showResult() {
    result.removeAllViews();
    result.setVisibility(View.VISIBLE);
    // A thin rule sets the reading apart from the form above it.
    var rule = new View(app);
    rule.setBackgroundColor(NativeLibraryArt.EDGE);
    rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    var ruleParams = new LinearLayout.LayoutParams(-1, Math.max(1, app.dp(1)));
    ruleParams.setMargins(0, app.dp(18), 0, app.dp(16));
    result.addView(rule, ruleParams);
    var heading = app.label(localize(
      "粗略参考",
      "粗略參考",
      "A rough reference"
    ) + " · " + areaName(shownArea), 16, NativeLibraryArt.IVORY, true);
    heading.setAccessibilityHeading(true);
    heading.setFocusable(true);
    art.add(result, heading, 0, 10);
    var areas = cues == null ? null : cues.optJSONObject("areas");
    // Looks up the cue lines for the shown area and the mode, e.g. areas.career.decision.
    var area = areas == null ? null : areas.optJSONObject(AREAS[shownArea]);
    var lines = area == null ? null : area.optJSONArray(mode);
    if (lines != null) {
      for (int index = 0; index < lines.length(); index += 1) {
        // The first line is drawn smaller and muted, and the rest larger in ivory.
        var line = app.label(lines.optString(index), index == 0 ? 14 : 15, index == 0
            ? NativeLibraryArt.MUTED
            : NativeLibraryArt.IVORY, false);
        line.setLineSpacing(app.dp(6), 1f);
        art.add(result, line, 0, 8);
      }
    } else {
      reading(localize(
        "今天的提示暂时没取到，仍可以先选一块，看看适合的达人。",
        "今天的提示暫時沒取得，仍可以先選一塊，看看適合的達人。",
        "Today’s note is not available right now. You can still choose a part and see who might help."
      ), NativeLibraryArt.IVORY, 15);
    }
    // When the note points at another area, mention it; the selected area stays the reading.
    var noted = noteArea(shownNote);
    if (noted >= 0 && noted != shownArea) {
      reading(localize(
        "你写下的事，也和「" + areaName(noted) + "」有关，下面一并列出。",
        "你寫下的事，也和「" + areaName(noted) + "」有關，下面一併列出。",
        "What you wrote also touches on “" + areaName(noted) + "”, so it is included below."
      ), NativeLibraryArt.MUTED, 14);
    }
    if (cues != null && !text(cues, "note").isEmpty()) {
      var source = app.label(text(cues, "note"), 12, NativeLibraryArt.MUTED, false);
      source.setLineSpacing(app.dp(3), 1f);
      art.add(result, source, 2, 6);
    }
    var reset = art.lineAction("↺  " + localize(
      "换一块看看", "換一塊看看", "Look at another part"
    ), 14, NativeLibraryArt.GOLD, this::again);
    reset.setMinimumHeight(app.dp(42));
    var resetParams = new LinearLayout.LayoutParams(-2, -2);
    resetParams.setMargins(0, app.dp(2), 0, app.dp(4));
    result.addView(reset, resetParams);
    // In decision mode the written note is handed on to the comparison view.
    if (DECISION.equals(mode) && compare != null) {
      // Captured now, so the comparison gets the note as it was submitted.
      var choice = shownNote;
      var compareNow = art.lineAction(localize(
        "自己细细比较两个选项", "自己細細比較兩個選項", "Compare the two options myself"
      ) + "  →", 14, NativeLibraryArt.IVORY, () -> {
          hideKeyboard();
          compare.accept(choice);
        });
      compareNow.setGravity(Gravity.CENTER);
      compareNow.setMinimumHeight(app.dp(46));
      compareNow.setPadding(app.dp(14), app.dp(8), app.dp(14), app.dp(8));
      // The same callback is attached again through shelfState.
      art.shelfState(compareNow, false, 14, () -> {
        hideKeyboard();
        compare.accept(choice);
      });
      art.add(result, compareNow, 2, 8);
    }
    // A fresh container on each showResult; showExperts fills it now and again whenever a request
    // settles.
    experts = app.column();
    experts.setPadding(app.dp(14), app.dp(14), app.dp(14), app.dp(8));
    experts.setBackground(art.shape(
      app.theme().tone(-1976884943), app.theme().tone(-1709500894), NativeLibraryArt.EDGE, 16
    ));
    art.add(result, experts, 8, 0);
    showExperts();
  }

  private void reading(String text, int ink, int size) {
    var label = app.label(text, size, ink, false);
    label.setLineSpacing(app.dp(6), 1f);
    art.add(result, label, 0, 8);
  }

  /**
   * Accepts a cue response only if its whole shape checks out; any defect makes load treat it as a
   * failure.
   */
  static boolean usable(JSONObject response) {
    // A missing _httpStatus counts as 200. The date check covers only the shape, and needsBirth
    // must be a JSON boolean, not the string "true".
    if (response == null || response.optInt("_httpStatus", 200) != 200
        || !"home-today-v1".equals(text(response, "version"))
        || !text(response, "date").matches("\\d{4}-\\d{2}-\\d{2}")
        || !("birth".equals(text(response, "basis"))
          || "almanac".equals(text(response, "basis")))
        || !(response.opt("needsBirth") instanceof Boolean)) {
      return false;
    }
    var tiles = response.optJSONObject("tiles");
    var areas = response.optJSONObject("areas");
    if (tiles == null || areas == null) {
      return false;
    }
    // methods and records are required even though this panel reads only today and decision.
    var tileKeys = new String[] {"today", "decision", "methods", "records"};
    for (var key : tileKeys) {
      if (!isLine(tiles.opt(key))) {
        return false;
      }
    }
    for (var key : AREAS) {
      var copy = areas.optJSONObject(key);
      if (copy == null) {
        return false;
      }
      // Each area needs both mode arrays; an empty array passes, but any entry must be a usable
      // line.
      for (var mode : new String[] {"today", "decision"}) {
        var lines = copy.optJSONArray(mode);
        if (lines == null) {
          return false;
        }
        for (int index = 0; index < lines.length(); index += 1) {
          if (!isLine(lines.opt(index))) {
            return false;
          }
        }
      }
    }
    var focus = response.opt("focus");
    // focus may be absent or JSON null; otherwise it must equal an area key, so a non-string value
    // fails.
    if (focus != null && focus != JSONObject.NULL) {
      boolean known = false;
      for (var area : AREAS) {
        if (area.equals(focus)) {
          known = true;
          break;
        }
      }
      if (!known) {
        return false;
      }
    }
    return true;
  }

  private static boolean isLine(Object value) {
    // A non-empty string of 1 to 399 chars.
    return value instanceof String line && !line.isEmpty() && line.length() < 400;
  }

  /**
   * Maps a note to an area index, or -1 for a null, blank or unmatched note.
   */
  static int noteArea(String value) {
    var text = value == null ? "" : value.trim();
    if (text.isEmpty()) {
      return -1;
    }
    for (int index = 0; index < NOTE_PATTERNS.length; index += 1) {
      if (NOTE_PATTERNS[index].matcher(text).find()) {
        return index;
      }
    }
    return -1;
  }

  private static Pattern wordPattern(String words) {
    // A case-insensitive alternation, with Unicode case folding for non-ASCII letters; no word
    // boundaries are added, so a keyword counts anywhere in the text.
    return Pattern.compile(words, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  private void openBirth() {
    if (member) {
      new NativeBirthProfile(app, owner).open();
    } else if (guest) {
      app.openHomeSignIn();
    }
  }

  private void load() {
    // The date comes from the device clock, and the locale lets the server pick the language.
    var request = "/api/home-today?lang=" + app.locale() + "&date=" + LocalDate.now();
    // Shared by the personal and public requests; a response that fails usable is handled like a
    // failure, and a reading already on screen is redrawn.
    Consumer<JSONObject> displayCue = response -> {
      cues = usable(response) ? response : null;
      cuesFailed = cues == null;
      showTip();
      if (shownArea >= 0) {
        showResult();
      }
    };
    // Leaves any shown reading as it is; only the tip switches to the failure text.
    Consumer<String> cueFailure = failure -> {
      cuesFailed = true;
      showTip();
    };
    app.get("/api/me", user -> {
      // A missing status reads as 0, which makes the user neither member nor guest.
      var status = user.optInt("_httpStatus");
      var account = status == 200 ? user.optJSONObject("user") : null;
      owner = account == null ? "" : text(account, "userId");
      member = owner.startsWith("member:");
      // Guest means signed out (401) or a 200 without a user id; other statuses set neither flag.
      guest = status == 401 || status == 200 && owner.isEmpty();
      if (member) {
        // Members get the personal cue through memberRequest; everyone else uses the public
        // request.
        app.memberRequest(owner, "GET", request + "&personal=1", null,
          displayCue, cueFailure);
      } else {
        app.get(request, displayCue, cueFailure);
      }
    }, failure -> app.get(request, displayCue, cueFailure));
    app.get("/api/catalog", response -> {
      // A rejected response marks the catalog as failed so the section stops waiting.
      int status = response.optInt("_httpStatus", 200);
      // Any 2xx counts, and an absent status is read as 200.
      if (status >= 200 && status < 300) {
        catalog = response;
      } else {
        catalogFailed = true;
      }
      showExperts();
    }, failure -> {
      catalogFailed = true;
      showExperts();
    });
    app.get("/api/site-presentation", response -> {
      int status = response.optInt("_httpStatus", 200);
      // Only a 200 with a config object yields curation; anything else leaves storefront null but
      // still settles.
      var presentation = status == 200 ? response.optJSONObject("config") : null;
      storefront = presentation == null ? null : presentation.optJSONObject("advisorStorefront");
      storefrontSettled = true;
      showExperts();
    }, failure -> {
      // Without a config, matching still runs with no storefront curation.
      storefrontSettled = true;
      showExperts();
    });
  }

  /**
   * Runs before any reading exists and returns then; afterwards it redraws on every catalog or
   * storefront callback and on each showResult.
   */
  private void showExperts() {
    if (experts == null || shownArea < 0) {
      return;
    }
    experts.removeAllViews();
    var chosen = areaName(shownArea);
    var heading = app.label(localize(
      "想看得更细，可以找达人一起看", "想看得更細，可以找達人一起看", "To look closer, talk it through with an expert"
    ), 16, NativeLibraryArt.IVORY, false);
    heading.setAccessibilityHeading(true);
    art.add(experts, heading, 0, 6);
    // Picks are made only once the catalog has loaded and the storefront request has settled.
    var picks = new ArrayList<JSONObject[]>();
    // If the catalog is in but the storefront is still pending, this falls through to the Loading
    // label; after a catalog failure only the browse link remains.
    if (catalog != null && storefrontSettled) {
      var advisorsById = new HashMap<String, JSONObject>();
      var offersById = new HashMap<String, JSONObject>();
      var activeAdvisors = new HashSet<String>();
      var advisors = catalog.optJSONArray("consultants");
      if (advisors != null) {
        for (int index = 0; index < advisors.length(); index += 1) {
          var advisor = advisors.optJSONObject(index);
          if (advisor != null) {
            advisorsById.put(text(advisor, "id"), advisor);
            // Only active advisors can own pickable offers.
            if (advisor.optBoolean("active")) {
              activeAdvisors.add(text(advisor, "id"));
            }
          }
        }
      }
      var offers = new ArrayList<Offer>();
      var projects = catalog.optJSONArray("projects");
      if (projects != null) {
        for (int index = 0; index < projects.length(); index += 1) {
          var offer = projects.optJSONObject(index);
          // An offer must be active, of kind human and owned by an active advisor.
          if (offer != null && offer.optBoolean("active")
              && "human".equals(text(offer, "kind"))
              && activeAdvisors.contains(text(offer, "advisorId"))) {
            offersById.put(text(offer, "id"), offer);
            offers.add(Offer.from(offer));
          }
        }
      }
      // The note's area, when found, becomes Match's secondary need.
      var noted = noteArea(shownNote);
      // Caps the picks at three; Match returns only ids it knows, so each resolves in offersById.
      var pairIds = Match.pick(AREAS[shownArea], noted < 0 ? null : AREAS[noted],
        Storefront.from(storefront), offers, 3);
      for (var pairId : pairIds) {
        var offer = offersById.get(pairId);
        // An advisor or offer missing from the maps drops the pair.
        var advisor = offer == null ? null : advisorsById.get(text(offer, "advisorId"));
        if (offer != null && advisor != null) {
          picks.add(new JSONObject[] {advisor, offer});
        }
      }
    } else if (!catalogFailed) {
      art.add(experts, app.label(localize(
        "正在读取…", "正在讀取…", "Loading…"
      ), 13, NativeLibraryArt.MUTED, false), 0, 6);
    }
    if (!picks.isEmpty()) {
      var context = app.label(localize(
        "按「" + chosen + "」为你挑的达人与项目，预约前可以先看项目说明。",
        "依「" + chosen + "」為你挑選的達人與項目，預約前可以先看項目說明。",
        "Experts and services picked for “" + chosen + "”. Read the service details before you book."
      ), 13, NativeLibraryArt.MUTED, false);
      context.setLineSpacing(app.dp(3), 1f);
      art.add(experts, context, 0, 10);
      for (var pair : picks) {
        expert(pair[0], pair[1]);
      }
    }
    var browse = art.lineAction(localize(
      "看看全部达人", "看看全部達人", "See all experts"
    ) + "  ↗", 14, NativeLibraryArt.GOLD, () -> app.select(2));
    browse.setMinimumHeight(app.dp(42));
    var browseParams = new LinearLayout.LayoutParams(-2, -2);
    browseParams.setMargins(0, app.dp(2), 0, 0);
    experts.addView(browse, browseParams);
  }

  // One card per pick: portrait, advisor name, offer title and a link that opens the offer.
  private void expert(JSONObject advisor, JSONObject offer) {
    var card = new LinearLayout(app);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setMinimumHeight(app.dp(62));
    card.setPadding(app.dp(12), app.dp(9), app.dp(12), app.dp(9));
    // Tapping the card opens the offer's project view.
    art.state(card, false, 14, () -> new NativeLibrary(app).openProject(advisor, offer));
    var avatar = avatar(advisor);
    if (avatar.isEmpty()) {
      // No portrait: a neutral placeholder mark.
      var placeholder = app.label("◌", 18, NativeLibraryArt.MUTED, false);
      placeholder.setGravity(Gravity.CENTER);
      placeholder.setBackground(art.shape(0, 0, NativeLibraryArt.EDGE, 20));
      card.addView(placeholder, new LinearLayout.LayoutParams(app.dp(40), app.dp(40)));
    } else {
      var image = art.image(avatar, false, 120, true);
      int fill = app.theme().tone(-281464774);
      image.setBackground(art.shape(fill, fill, 0, 20));
      image.setClipToOutline(true);
      card.addView(image, new LinearLayout.LayoutParams(app.dp(40), app.dp(40)));
    }
    var body = app.column();
    body.setPadding(app.dp(12), 0, 0, 0);
    var who = text(advisor, "name");
    var title = projectTitle(offer);
    var detail = localize("了解并预约", "了解並預約", "View and book");
    if (!who.isEmpty()) {
      body.addView(app.label(who, 12, NativeLibraryArt.MUTED, false));
    }
    var offerTitle = app.label(title, 14, NativeLibraryArt.IVORY, true);
    offerTitle.setLineSpacing(app.dp(2), 1f);
    art.add(body, offerTitle, 3, 4);
    body.addView(app.label(detail + "  ↗", 13, NativeLibraryArt.GOLD, false));
    card.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
    card.setContentDescription((who.isEmpty() ? "" : who + " · ") + title + " · " + detail);
    art.add(experts, card, 0, 8);
  }

  // A supplied local or site image wins, except the editorial portrait of a built-in
  // advisor, which is swapped for the close-up studio portrait.
  private static String avatar(JSONObject advisor) {
    var id = text(advisor, "id");
    // Three fixed ids map to built-in keys; every other advisor keys on its trimmed, lowercased
    // name, so a name can match a built-in key too.
    var key = "studio-ava".equals(id) ? "ava"
      : "studio-mila".equals(id) ? "mila"
      : "7bf5bfb1-ebe8-4e7f-8d3b-8a7eac60a79c".equals(id) ? "ren"
      : text(advisor, "name").trim().toLowerCase(Locale.ROOT);
    var supplied = text(advisor, "image").trim();
    boolean builtIn = "ava".equals(key) || "ren".equals(key) || "mila".equals(key);
    // A supplied image is used when it is a root-relative path (not protocol-relative "//") or
    // under the fixed site prefix, unless it is a built-in's editorial portrait, e.g.
    // "/portraits/ava-editorial-v2.webp" for key "ava".
    if ((supplied.startsWith("/") && !supplied.startsWith("//")
        || supplied.startsWith("https://portal.example/"))
        && (!builtIn || !supplied.equals("/portraits/" + key + "-editorial-v2.webp"))) {
      return supplied;
    }
    return switch (key) {
      case "ava" -> "/portraits/ava-studio-close-v1.jpg";
      case "ren" -> "/portraits/ren-studio-close-v2.jpg";
      case "mila" -> "/portraits/mila-studio-close-v3.webp";
      // "" tells expert to draw the placeholder mark.
      default -> "";
    };
  }

  // zh-CN uses the top-level title; other locales use their translation when it has one.
  private String projectTitle(JSONObject offer) {
    if ("zh-CN".equals(app.locale())) {
      return text(offer, "title");
    }
    var translations = offer.optJSONObject("translations");
    // text(null, ...) gives "" when the locale has no translation object.
    var copy = translations == null ? "" : text(translations.optJSONObject(app.locale()), "title");
    return copy.isEmpty() ? text(offer, "title") : copy;
  }

  private void hideKeyboard() {
    var keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    // note is only set by ask, so both steps guard for null.
    if (keyboard != null && note != null) {
      keyboard.hideSoftInputFromWindow(note.getWindowToken(), 0);
    }
    if (note != null) {
      note.clearFocus();
    }
  }

  /**
   * Scrolls the nearest ScrollView ancestor so that child sits near the top; focus=true allows
   * scrolling up as well as down.
   */
  static void reveal(View child, boolean focus) {
    View view = child;
    var distance = 0;
    ScrollView scroll = null;
    for (var parent = view.getParent();
        parent instanceof View;
        view = (View) parent, parent = parent.getParent()) {
      // Adds each view's top offset up the chain, giving the child's y within the scroll content.
      distance += view.getTop();
      if (parent instanceof ScrollView page) {
        scroll = page;
        break;
      }
    }
    if (scroll == null) {
      return;
    }
    // Leaves a 12dp gap above the child, floored at 0; at density 2 the gap is 24px, so a distance
    // of 500 with padding 16 gives 460.
    var target = Math.max(0, distance - scroll.getPaddingTop() - Math.round(12F *
      child.getResources().getDisplayMetrics().density));
    // Without focus it only scrolls down: a target of 460 with scrollY 900 leaves the page where
    // it is.
    if (focus || target > scroll.getScrollY()) {
      scroll.smoothScrollTo(0, target);
    }
  }

  private static String text(JSONObject object, String key) {
    if (object == null) {
      return "";
    }
    var value = object.opt(key);
    // Missing keys and JSON null become ""; other values are stringified, so the number 3 becomes
    // "3".
    return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
  }

  /**
   * Cuts to maximum chars without splitting a surrogate pair: if the char at maximum-1 is a high
   * surrogate, one char fewer is kept, e.g. 299 chars for a limit of 300.
   */
  private static String limit(String value, int maximum) {
    if (value.length() <= maximum) {
      return value;
    }
    int end = maximum - 1;
    return Character.isHighSurrogate(value.charAt(end)) ? value.substring(0, end) : value.substring(0, maximum);
  }

  private boolean today() {
    return TODAY.equals(mode);
  }

  private String areaName(int index) {
    if (index < 0) {
      return "";
    }
    var name = AREA_NAMES[index];
    return localize(name[0], name[1], name[2]);
  }

  private String localize(String simplified, String traditional, String english) {
    return app.t(simplified, traditional, english);
  }

  /** Storefront curation read from the site presentation config. */
  static final class Storefront {
    /**
     * Only an explicit JSON false turns recommendations off; a missing value or a string "false"
     * leaves them on.
     */
    boolean recommendationsEnabled = true;
    final List<String> defaultProjectIds = new ArrayList<>();
    final Map<String, List<String>> focusProjectIds = new HashMap<>();

    static Storefront from(JSONObject source) {
      var value = new Storefront();
      if (source == null) {
        return value;
      }
      value.recommendationsEnabled = !Boolean.FALSE.equals(source.opt("recommendationsEnabled"));
      ids(source.optJSONArray("defaultProjectIds"), value.defaultProjectIds);
      var focus = source.optJSONObject("focusProjectIds");
      if (focus != null) {
        var keys = focus.keys();
        while (keys.hasNext()) {
          var key = keys.next();
          var list = new ArrayList<String>();
          ids(focus.optJSONArray(key), list);
          // Each dimension key gets its own list, possibly empty, and an empty list lets keyword
          // matches stand in.
          value.focusProjectIds.put(key, list);
        }
      }
      return value;
    }

    private static void ids(JSONArray source, List<String> target) {
      if (source == null) {
        return;
      }
      for (int index = 0; index < source.length(); index += 1) {
        var value = source.opt(index);
        // Null entries are skipped and numbers become strings, so numeric ids still compare with
        // offer ids.
        if (value != null && value != JSONObject.NULL) {
          target.add(String.valueOf(value));
        }
      }
    }
  }

  /**
   * Picks offer ids for an area: curated focus projects or keyword-matched offers per
   * dimension, then default projects and every offer, up to a cap with at most two
   * offers per advisor.
   */
  static final class Match {
    // Keyword scope per dimension, matched against an offer's scope text.
    private static final Map<String, Pattern> SCOPE = new HashMap<>();
    // Offers matching these keywords are never picked by area.
    private static final Pattern RITUAL;

    static {
      // love and social share relationship words, so one offer can count for both dimensions.
      SCOPE.put("love", wordPattern(
        "关系|關係|相处|相處|感情|爱情|愛情|亲密|親密|合盘|合盤|relationship|love|intimacy|couple"
      ));
      SCOPE.put("wealth", wordPattern(
        "财富|財富|财务|財務|金钱|金錢|资源|資源|wealth|money|financial|resources"
      ));
      SCOPE.put("career", wordPattern(
        "工作|事业|事業|职场|職場|职业|職業|选择|選擇|career|work|decision|choice"
      ));
      SCOPE.put("learning", wordPattern(
        "学习|學習|成长|成長|自我|个人|個人|认识自己|認識自己|learning|growth|personal|self|inside me"
      ));
      SCOPE.put("social", wordPattern(
        "人际|人際|沟通|溝通|相处|相處|关系|關係|social|communication|interaction|relationship"
      ));
      RITUAL = wordPattern(
        "亡灵|亡靈|收惊|收驚|安神|灵伴|靈伴|通灵|通靈|spirit|deceased|ritual"
      );
    }

    // Maps an area to the dimensions whose scopes it covers.
    private static String[] dimensions(String need) {
      // career also draws on wealth; "self" and any unknown need map to learning.
      return switch (need) {
        case "love" -> new String[] {"love"};
        case "career" -> new String[] {"career", "wealth"};
        case "social" -> new String[] {"social"};
        default -> new String[] {"learning"};
      };
    }

    static List<String> pick(String need, String secondaryNeed, Storefront storefront,
      List<Offer> humanOffers, int cap) {
      // sortOrder first; offer ids break ties with a locale-independent collator.
      var collator = Collator.getInstance(Locale.ROOT);
      var offers = new ArrayList<>(humanOffers);
      try {
        // Lower sortOrder first; equal values or any NaN fall back to comparing ids.
        offers.sort((a, b) -> {
          var difference = a.sortOrder - b.sortOrder;
          return difference == 0 || Double.isNaN(difference) ? collator.compare(a.id, b.id)
            : difference < 0 ? -1 : 1;
        });
      } catch (IllegalArgumentException malformed) {
        offers.sort((a, b) -> collator.compare(a.id, b.id));
      }
      // Also serves as the set of known offer ids, since add keeps only ids present here.
      var advisorByOffer = new HashMap<String, String>();
      for (var offer : offers) {
        advisorByOffer.put(offer.id, offer.advisorId);
      }
      var picks = new ArrayList<String>();
      // Curated focus ids for a dimension win; otherwise matching offers, strongest match first.
      Consumer<String> scope = area -> {
        for (var dimension : dimensions(area)) {
          // Curated ids for a dimension replace its keyword matches rather than merging with them,
          // and only while recommendations are on.
          var focus = storefront != null && storefront.recommendationsEnabled
            ? storefront.focusProjectIds.getOrDefault(dimension, new ArrayList<>())
            : new ArrayList<String>();
          var words = SCOPE.get(dimension);
          var matching = new ArrayList<Offer>();
          for (var offer : offers) {
            if (words.matcher(offer.scope).find() && !RITUAL.matcher(offer.scope).find()) {
              matching.add(offer);
            }
          }
          // Sorts by descending strength; List.sort is stable, so equal strengths keep the
          // sortOrder order.
          matching.sort((a, b) -> strength(b, words) - strength(a, words));
          var matched = new ArrayList<String>();
          for (var offer : matching) {
            matched.add(offer.id);
          }
          // Each dimension appends to the shared picks under the same cap, so earlier dimensions
          // and the primary need fill first.
          add(picks, focus.isEmpty() ? matched : focus,
            advisorByOffer, cap);
        }
      };
      scope.accept(need);
      if (secondaryNeed != null && !secondaryNeed.equals(need)) {
        scope.accept(secondaryNeed);
      }
      // Used only when no area-based pick was made: curated defaults first while recommendations
      // are on, then every offer in sorted order.
      if (picks.isEmpty()) {
        if (storefront != null && storefront.recommendationsEnabled) {
          add(picks, storefront.defaultProjectIds, advisorByOffer, cap);
        }
        add(picks, offers.stream().map(offer -> offer.id).toList(), advisorByOffer, cap);
      }
      return picks;
    }

    private static int strength(Offer offer, Pattern words) {
      // 2 when the keywords hit a title, 1 when they hit only the details, and 0 when the match
      // came from scope text alone.
      return words.matcher(offer.titles).find() ? 2 : words.matcher(offer.details).find() ? 1 : 0;
    }

    /**
     * Appends known, not-yet-picked ids under the cap in two passes, e.g. cap 3 with ids [A1, A2,
     * A3, B1]: the first pass takes A1 and B1, the second takes A2, and A3 is left out.
     */
    private static void add(List<String> picks, List<String> ids, Map<String, String> advisorByOffer,
      int cap) {
      var unseen = new ArrayList<String>();
      for (var id : ids) {
        if (advisorByOffer.containsKey(id) && !picks.contains(id)) {
          unseen.add(id);
        }
      }
      // First offers from advisors not yet picked, then at most a second offer per advisor.
      for (var id : unseen) {
        if (picks.size() < cap && count(picks, id, advisorByOffer) == 0) {
          picks.add(id);
        }
      }
      for (var id : unseen) {
        // Counts include picks from earlier calls, so an advisor already holding two picks gets no
        // more.
        if (picks.size() < cap && !picks.contains(id) && count(picks, id, advisorByOffer) < 2) {
          picks.add(id);
        }
      }
    }

    /**
     * Number of existing picks whose advisor matches the advisor of id.
     */
    private static int count(List<String> picks, String id, Map<String, String> advisorByOffer) {
      int matches = 0;
      for (var selected : picks) {
        if (advisorByOffer.get(selected).equals(advisorByOffer.get(id))) {
          matches += 1;
        }
      }
      return matches;
    }
  }
}
