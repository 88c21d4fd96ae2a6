/*
 * Builds the member screens that list a user's delivered readings and show one reading in full.
 * open makes a detail page and hands its list and status containers to History, which confirms the
 * signed-in user through /api/me and then pages through orders by cursor, adding one tappable row
 * per order that has a report. openReport and openOrder show a single order: openOrder first
 * resolves the current user, then fetchReport requests that order for the owner and renderReport
 * lays out the verdict, inputs, findings, facts, practice notes and extra notes. Status containers
 * are reused throughout, with state clearing them before each loading, sign-in, unavailable or
 * retry message.
 */
package vip.wuven.nativeapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDeliveredReading {
  /**
   * Base path for both request shapes: History appends "?cursor=" for paging and fetchReport
   * appends "?orderId=" for a single order.
   */
  private static final String ORDERS = "/api/wuwu-projects/orders";
  /**
   * Fixes the display order of the inputs panel and the keys chartIsEmpty checks; any key not
   * named in inputName falls to its default label.
   */
  private static final String[] INPUTS = {"date", "time", "place", "partnerDate", "drawnAt", "timeZone", "question"};

  private final NativeActivity app;
  private final int tab;
  private final NativeMemberSurface ui;
  private final NativeLibraryArt art;

  NativeDeliveredReading(NativeActivity app, int tab) {
    this.app = app;
    this.tab = tab;
    ui = new NativeMemberSurface(app);
    art = new NativeLibraryArt(app);
  }

  /**
   * A null or empty expectedOwner accepts whoever is signed in; a non-empty one that differs from
   * the current user leads to the sign-in prompt instead of the list.
   */
  void open(String expectedOwner) {
    String title = t("我的解读", "我的解讀", "My readings");
    app.detail(title, "study", tab, c -> {
      navigation(c);
      art.lead(c, "", title, t("回看你与 AI 伙伴完成的解读。",
          "回看你與 AI 夥伴完成的解讀。", "Revisit your completed readings with AI companions."));
      LinearLayout list = ui.column();
      LinearLayout status = ui.column();
      // Both containers are on the page before History starts, so its asynchronous callbacks fill
      // views that are already attached.
      ui.add(c, list, 9, 5);
      ui.add(c, status, 3, 14);
      new History(list, status, expectedOwner).loadIdentity();
    });
  }

  /**
   * The row's second line is "host · date", with the separator dropped when the order has no
   * usable timestamp.
   */
  private void reportRow(LinearLayout parent, String owner, JSONObject order) {
    JSONObject report = order.optJSONObject("report");
    String host = host(report);
    String title = title(order, report);
    String orderId = value(order, "id");
    LinearLayout row = ui.row();
    ui.padding(row, 11, 9, 11, 9);
    row.setMinimumHeight(app.dp(70));
    row.setBackground(ui.ripple(ui.shape(
        NativeMemberSurface.CARD, NativeMemberSurface.LINE, 15), 15));
    portrait(row, value(report, "hostId"), 44);
    LinearLayout body = ui.column();
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.setMarginStart(app.dp(9));
    row.addView(body, params);
    ui.add(body, ui.text(title, 15, NativeMemberSurface.INK, true),
        0, 4);
    String date = submitted(order);
    ui.add(body, ui.text(host + (date.isEmpty() ? "" : " · " + date),
        12, NativeMemberSurface.MUTED, false), 0, 0);
    TextView arrow = ui.text("›", 22, NativeMemberSurface.GOLD, false);
    arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(arrow, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The owner captured at list time travels with the click; openReport ignores the tap if it is
    // empty or the id fails validId.
    ui.click(row, title, () -> openReport(owner, orderId, title));
    ui.add(parent, row, 0, 8);
  }

  void openReport(String owner, String orderId, String title) {
    // Fails silently: no page opens and nothing is shown.
    if (owner.isEmpty() || !validId(orderId)) return;
    app.detail(title, "study", tab, c -> {
      navigation(c);
      LinearLayout status = ui.column();
      ui.add(c, status, 5, 18);
      fetchReport(status, owner, orderId);
    });
  }

  void openOrder(String orderId) {
    // A null id becomes "" and so fails validId below, showing the unavailable message instead of
    // a request.
    String id = orderId == null ? "" : orderId.trim();
    app.detail(t("我的解读", "我的解讀", "My readings"), "study", tab, c -> {
      navigation(c);
      LinearLayout status = ui.column();
      ui.add(c, status, 5, 18);
      if (!validId(id)) {
        unavailable(status);
        return;
      }
      // An anonymous class rather than a lambda, so the Runnable can pass itself as the retry and
      // sign-in continuation.
      Runnable retry = new Runnable() {
        @Override public void run() {
          state(status, loadingText());
          Runnable self = this;
          app.get("/api/me", data -> {
            if (data.optInt("_httpStatus") == 200 && data.has("user")) {
              String owner = value(data.optJSONObject("user"), "userId");
              // A 200 reply without a userId still prompts sign-in, and signing in reruns this
              // whole identity check.
              if (owner.isEmpty()) signIn(status, self);
              else fetchReport(status, owner, id);
            } else retry(status, self);
          }, error -> retry(status, self));
        }
      };
      retry.run();
    });
  }

  private void fetchReport(LinearLayout status, String owner, String orderId) {
    state(status, loadingText());
    app.memberRequest(owner, "GET", ORDERS + "?orderId=" + orderId, null, data -> {
      // Checked before the status code so a 401 or a session_changed code prompts sign-in rather
      // than a retry.
      if (expired(data)) {
        signIn(status);
        return;
      }
      JSONObject order = data.optJSONObject("order");
      int code = data.optInt("_httpStatus");
      // 403 and 404 are treated as lasting access failures with no retry button.
      if (code == 403 || code == 404) {
        unavailable(status);
        return;
      }
      // Any other non-200, an order whose id differs from the requested one, or an order without a
      // report is treated as transient and offered a retry of the same fetch.
      if (code != 200 || !orderId.equals(value(order, "id")) || !hasReport(order)) {
        retry(status, () -> fetchReport(status, owner, orderId));
        return;
      }
      // Clears the loading message so the report renders into the same container in its place.
      status.removeAllViews();
      renderReport(status, owner, order);
    }, error -> retry(status, () -> fetchReport(status, owner, orderId)));
  }

  private void renderReport(LinearLayout parent, String owner, JSONObject order) {
    JSONObject report = order.optJSONObject("report");
    // report is non-null here because fetchReport only renders after hasReport, but inputs and
    // engine may be null; value() reads a null object as empty.
    JSONObject inputs = report.optJSONObject("calculationInputs");
    JSONObject engine = report.optJSONObject("divination");
    String title = title(order, report);
    String host = host(report);
    String verdict = value(engine, "verdict");
    String interpretation = value(report, "aiInterpretation");
    // Prefers the question stored with the inputs and falls back to the one on the report.
    String question = or(value(inputs, "question"), value(report, "question"));

    LinearLayout header = ui.row();
    header.setGravity(Gravity.CENTER_VERTICAL);
    portrait(header, value(report, "hostId"), 56);
    LinearLayout headingCopy = ui.column();
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    headingParams.setMarginStart(app.dp(11));
    header.addView(headingCopy, headingParams);
    String delivered = value(order, "deliveredAt");
    // The subtitle gains "· Delivered" only when deliveredAt is a non-empty string.
    art.lead(headingCopy, delivered.isEmpty() ? host :
        host + " · " + t("已交付", "已交付", "Delivered"),
        title, submitted(order));
    ui.add(parent, header, 3, 11);
    if (!verdict.isEmpty()) {
      copy(panel(parent, t("这次怎么判断", "這次怎麼判斷", "The judgment")), verdict);
    }
    // The follow-up is offered only for delivered orders and carries the verdict, or the AI
    // interpretation when there is no verdict.
    if (!delivered.isEmpty()) {
      ui.add(parent, ui.button(
          t("接着问这位伙伴", "接著問這位夥伴", "Ask the companion a follow-up"),
          true, 16, () -> openFollowUp(owner, value(order, "id"), title, host,
              question, or(verdict, interpretation))),
          3, 13);
    }

    // The inputs disclosure appears only when at least one INPUTS key holds a non-empty string.
    if (inputs != null && !chartIsEmpty(inputs)) {
      LinearLayout panel = art.disclosure(parent, t("这次的测算资料",
          "這次的測算資料", "Inputs for this reading"));
      for (String key : INPUTS) {
        String raw = value(inputs, key);
        if (!raw.isEmpty()) {
          // Only drawnAt is reformatted, with its time in the input's own timeZone or UTC; every
          // other value, including timeZone itself, is shown as received.
          field(panel, inputName(key), "drawnAt".equals(key)
              ? formatInstant(raw, value(inputs, "timeZone"), true) : raw);
        }
      }
    }
    // Shows the question on its own only when it came from the report, since the inputs panel
    // already listed it otherwise.
    if (!question.isEmpty() && value(inputs, "question").isEmpty()) {
      field(parent, inputName("question"), question);
    }

    JSONArray facts = report.optJSONArray("facts");
    // Sized to the facts array before findings are drawn; slot i is filled only later when fact i
    // is rendered, which works because evidence buttons look up their target only when tapped.
    TextView[] factViews = new TextView[facts == null ? 0 : facts.length()];
    JSONArray findings = engine == null ? null : engine.optJSONArray("findings");
    if (findings != null && findings.length() > 0) {
      LinearLayout panel = panel(parent, t("判断和依据", "判斷和依據", "Findings and evidence"));
      for (int i = 0; i < findings.length(); i++) {
        JSONObject finding = findings.optJSONObject(i);
        if (finding == null) continue;
        // Child 0 is the panel heading, so a count above 1 means an earlier finding added content
        // and needs a separator.
        if (panel.getChildCount() > 1) ui.rule(panel);
        field(panel, t("判断", "判斷", "Finding"), value(finding, "result"));
        field(panel, t("使用的规则", "使用的規則", "Rule applied"), value(finding, "rule"));
        field(panel, t("为什么这样判断", "為什麼這樣判斷", "How this follows"), value(finding, "reason"));
        evidence(panel, finding.optJSONArray("evidence"), factViews);
      }
    }
    // Skipped when identical to the verdict already shown; it sits in a collapsible disclosure
    // when engine data exists, and in a plain panel otherwise.
    if (!interpretation.isEmpty() && !interpretation.equals(verdict)) {
      String rawTitle = t("AI 解读原文", "AI 解讀原文", "AI interpretation");
      copy(engine == null ? panel(parent, rawTitle) : art.disclosure(parent, rawTitle),
          interpretation);
    }
    // && binds tighter than ||, so the panel appears for non-empty facts or for a non-empty method
    // alone.
    if (facts != null && facts.length() > 0 || !value(report, "method").isEmpty()) {
      LinearLayout panel = panel(parent, t("测算结果与数据", "測算結果與數據", "Calculated facts"));
      field(panel, t("测算方法", "測算方法", "Method"), value(report, "method"));
      for (int i = 0; facts != null && i < facts.length(); i++) {
        String fact = line(facts, i);
        if (fact.isEmpty()) continue;
        // Numbering follows array position, not display count: the fact at index 2 becomes "3. "
        // even if earlier entries were skipped, keeping it in line with evidence button 3.
        String prefix = (i + 1) + ". ";
        factViews[i] = copy(panel, fact.startsWith(prefix) ? fact : prefix + fact);
      }
    }
    JSONObject practice = report.optJSONObject("practice");
    if (practice != null && practice.length() > 0) {
      renderPractice(parent, practice, factViews);
    }
    JSONArray paragraphs = report.optJSONArray("interpretation");
    JSONArray notes = report.optJSONArray("notes");
    if (hasLines(paragraphs) || hasLines(notes)) {
      LinearLayout notesPanel = art.disclosure(parent,
          t("补充说明", "補充說明", "Additional notes"));
      lines(notesPanel, paragraphs);
      lines(notesPanel, notes);
    }
  }

  private void renderPractice(LinearLayout parent, JSONObject practice, TextView[] factViews) {
    LinearLayout panel = art.disclosure(parent,
        t("随报告附上的实践参考", "隨報告附上的實踐參考", "Practice notes"));
    field(panel, t("综合观察", "綜合觀察", "Putting it together"), value(practice, "synthesis"));
    JSONArray options = practice.optJSONArray("options");
    for (int i = 0; options != null && i < options.length(); i++) {
      JSONObject option = options.optJSONObject(i);
      if (option != null) field(panel, value(option, "when"), value(option, "action"));
    }
    String takeaway = value(practice, "takeaway");
    field(panel, t("可以记下的一句", "可以記下的一句", "Takeaway"), takeaway);
    if (!takeaway.isEmpty()) copyButton(panel, takeaway);
    field(panel, t("之后怎么复查", "之後怎麼複查", "Check later"), value(practice, "check"));
    evidence(panel, practice.optJSONArray("evidence"), factViews);
  }

  private void copyButton(LinearLayout parent, String takeaway) {
    // A one-element array lets the click lambda reach the button created by the same expression;
    // it is assigned before any click can run.
    TextView[] buttonRef = new TextView[1];
    buttonRef[0] = ui.button(t("复制这段话", "複製這段話", "Copy this passage"), false, 14, () -> {
      ClipboardManager manager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
      if (manager == null) return;
      ClipData clip = ClipData.newPlainText(
          t("可以记下的一句", "可以記下的一句", "Takeaway"), takeaway);
      // Marks the copied text as sensitive so the system hides its clipboard preview.
      PersistableBundle sensitive = new PersistableBundle();
      sensitive.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(sensitive);
      manager.setPrimaryClip(clip);
      // The label switches to "Copied" and stays that way for the life of the view.
      buttonRef[0].setText(t("已复制", "已複製", "Copied"));
    });
    buttonRef[0].setTextSize(13);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, app.dp(8));
    parent.addView(buttonRef[0], params);
  }

  /**
   * Adds a button for each reference that is a whole number from 1 to the fact count, once per
   * number; for example [2, 2.5, "3", 0, 2] yields a single button "2".
   */
  private void evidence(LinearLayout parent, JSONArray refs, TextView[] factViews) {
    if (refs == null) return;
    Set<Integer> seen = new HashSet<>();
    LinearLayout buttons = null;
    for (int i = 0; i < refs.length(); i++) {
      Object raw = refs.opt(i);
      if (!(raw instanceof Number)) continue;
      double exact = ((Number) raw).doubleValue();
      int number = ((Number) raw).intValue();
      // Comparing the int with the double rejects fractions: 2.5 truncates to 2, and 2 != 2.5
      // skips it.
      if (number != exact || number < 1 || number > factViews.length
          || !seen.add(number)) continue;
      // The heading and rail are created on the first valid reference, so a list with none adds
      // nothing.
      if (buttons == null) {
        ui.add(parent, ui.text(t("引用的测算依据", "引用的測算依據", "Referenced facts"),
            12, NativeMemberSurface.GOLD, true), 5, 2);
        buttons = art.rail(parent);
      }
      final int index = number;
      final TextView button = ui.button(Integer.toString(number), false, 12, () -> {
        TextView target = factViews[index - 1];
        // A null slot means that fact was empty or not a string, so the tap does nothing.
        if (target == null) return;
        // Extends the requested rectangle 62dp above and below the fact so scrolling leaves some
        // room around it.
        int margin = app.dp(62);
        target.requestRectangleOnScreen(new Rect(
            0, -margin, target.getWidth(), target.getHeight() + margin), false);
        // Focus is moved and a focused event sent so accessibility services follow the jump as
        // well as the scroll.
        target.requestFocus();
        target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      });
      button.setContentDescription(
          t("查看测算依据 ", "查看測算依據 ", "Go to fact ") + number);
      art.railItem(buttons, button, 48);
    }
  }

  private void openFollowUp(String owner, String orderId, String title, String host,
      String question, String interpretation) {
    // The checked JSONException from put is wrapped as an IllegalArgumentException so callers need
    // not handle it.
    try {
      JSONObject opener = new JSONObject()
          .put("hostName", host)
          .put("question", question)
          .put("aiInterpretation", interpretation);
      new NativeReadingConversation(app, owner, orderId, title, opener).open();
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid reading opener", e);
    }
  }

  private void portrait(LinearLayout parent, String hostId, int dp) {
    String asset;
    // Several host ids map to differently named assets; an unknown id returns without adding any
    // image.
    switch (hostId) {
      case "xiwu":
        asset = "xiwu";
        break;
      case "dongwu":
        asset = "dongwu";
        break;
      case "qinghe":
        asset = "capybara";
        break;
      case "duoduo":
        asset = "duoduo";
        break;
      case "moxi":
        asset = "owl";
        break;
      case "yunsi":
        asset = "fox";
        break;
      case "toby":
        asset = "toby";
        break;
      case "ruby":
        asset = "ruby";
        break;
      default:
        return;
    }
    ImageView image = art.image(NativeChristmas.petPicture(app, "asset:pet-" + asset + ".webp"), true, 192, false);
    image.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    parent.addView(image, new LinearLayout.LayoutParams(app.dp(dp), app.dp(dp)));
  }

  private String host(JSONObject report) {
    // Known host ids always get their fixed localized name; hostName, or a generic label, is used
    // only for other ids.
    String fallback = report == null ? "" : value(report, "hostName");
    fallback = or(fallback, t("AI 伙伴", "AI 夥伴", "AI companion"));
    switch (value(report, "hostId")) {
      case "xiwu":
        return t("梧梧", "梧梧", "Wuwu");
      case "dongwu":
        return t("东梧", "東梧", "Dongwu");
      case "qinghe":
        return t("青禾", "青禾", "Qinghe");
      case "duoduo":
        return t("朵朵", "朵朵", "Duoduo");
      case "moxi":
        return t("墨析", "墨析", "Moxi");
      case "yunsi":
        return t("云思", "雲思", "Yunsi");
      case "toby":
        return "Toby";
      case "ruby":
        return t("瑞比", "瑞比", "Ruby");
      default:
        return fallback;
    }
  }

  private String inputName(String key) {
    switch (key) {
      case "date":
        return t("出生日期", "出生日期", "Birth date");
      case "time":
        return t("出生时间", "出生時間", "Birth time");
      case "place":
        return t("出生地点", "出生地點", "Birthplace");
      case "partnerDate":
        return t("对方的出生日期", "對方的出生日期", "Other person’s birth date");
      case "drawnAt":
        return t("起算时刻", "起算時刻", "Calculation time");
      case "timeZone":
        return t("测算时区", "測算時區", "Time zone");
      default:
        return t("你的问题", "你的問題", "Your question");
    }
  }

  private String submitted(JSONObject order) {
    // Uses createdAt and falls back to deliveredAt, shown as a date alone in the device's zone.
    return formatInstant(or(value(order, "createdAt"), value(order, "deliveredAt")), "", false);
  }

  /**
   * Zone choice: an explicit input zone wins, then UTC when a time is shown, then the system
   * default.
   */
  private String formatInstant(String raw, String inputTimeZone, boolean includeTime) {
    if (raw.isEmpty()) return "";
    try {
      // A string without an offset, or a bad zone id, throws DateTimeException and the raw string
      // is shown unchanged.
      Instant instant = OffsetDateTime.parse(raw).toInstant();
      ZoneId zone;
      if (!inputTimeZone.isEmpty()) zone = ZoneId.of(inputTimeZone);
      else if (includeTime) zone = ZoneId.of("UTC");
      else zone = ZoneId.systemDefault();
      DateTimeFormatter formatter = includeTime
          ? DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
          : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
      // The localized format uses the app's language tag rather than the device locale.
      return formatter.withLocale(Locale.forLanguageTag(app.locale())).withZone(zone).format(instant);
    } catch (DateTimeException ignored) {
      return raw;
    }
  }

  private LinearLayout panel(LinearLayout parent, String title) {
    LinearLayout panel = ui.column();
    panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 16));
    ui.padding(panel, 13, 11, 13, 12);
    TextView heading = ui.serif(title, 18);
    // Marked as a heading so screen readers can move between panels.
    heading.setAccessibilityHeading(true);
    ui.add(panel, heading, 0, 7);
    ui.add(parent, panel, 1, 9);
    return panel;
  }

  private void field(LinearLayout parent, String label, String value) {
    // An empty value drops its label too, so optional fields vanish completely.
    if (value.isEmpty()) return;
    if (!label.isEmpty()) {
      ui.add(parent, ui.text(label, 13, NativeMemberSurface.GOLD, true),
          5, 2);
    }
    copy(parent, value);
  }

  private TextView copy(LinearLayout parent, String value) {
    TextView text = ui.text(value, 14, NativeMemberSurface.INK, false);
    // Selectable so readers can copy any part of the report text.
    text.setTextIsSelectable(true);
    text.setLineSpacing(app.dp(4), 1f);
    ui.add(parent, text, 1, 8);
    return text;
  }

  private void lines(LinearLayout parent, JSONArray values) {
    for (int i = 0; values != null && i < values.length(); i++) {
      String text = line(values, i);
      if (!text.isEmpty()) copy(parent, text);
    }
  }

  private void navigation(LinearLayout content) {
    art.link(content, t("‹  返回", "‹  返回", "‹  Back"), app::back);
  }

  /**
   * Replaces everything in the container; callers add buttons after this call, never before.
   */
  private void state(LinearLayout parent, String message) {
    parent.removeAllViews();
    TextView value = ui.text(message, 13, NativeMemberSurface.MUTED, false);
    // A polite live region makes screen readers announce loading and error messages as they
    // change.
    value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ui.add(parent, value, 4, 7);
  }

  /**
   * This variant opens home sign-in with no continuation; the one below passes its retry to
   * openHomeSignIn.
   */
  private void signIn(LinearLayout status) {
    state(status, t("登录后查看属于你的解读。",
        "登入後查看屬於你的解讀。",
        "Sign in to view your readings."));
    ui.add(status, ui.button(t("登录", "登入", "Sign in"), true, 14, app::openHomeSignIn),
        4, 6);
  }

  private void signIn(LinearLayout status, Runnable retry) {
    state(status, t("登录后查看属于你的解读。",
        "登入後查看屬於你的解讀。",
        "Sign in to view your readings."));
    ui.add(status, ui.button(t("登录", "登入", "Sign in"), true, 14,
        () -> app.openHomeSignIn(retry)),
        4, 6);
  }

  private void unavailable(LinearLayout status) {
    state(status, t("无法读取这份解读，请核对当前登录账号。",
        "無法讀取這份解讀，請核對目前登入帳號。",
        "This reading isn’t available to the signed-in account."));
    // open(null) reopens the list for whichever account is signed in.
    ui.add(status, ui.button(t("我的解读", "我的解讀", "My readings"), false, 14,
        () -> open(null)), 4, 6);
  }

  private void retry(LinearLayout status, Runnable retry) {
    state(status, t("暂时无法读取解读。",
        "暫時無法讀取解讀。",
        "Couldn't load your readings."));
    ui.add(status, ui.button(t("再试一次", "再試一次", "Try again"), false, 14, retry),
        4, 6);
  }

  private String title(JSONObject order, JSONObject report) {
    return or(or(value(report, "title"), value(order, "projectTitle")),
        t("伙伴解读", "夥伴解讀", "Companion reading"));
  }

  private boolean chartIsEmpty(JSONObject inputs) {
    for (String key : INPUTS) if (!value(inputs, key).isEmpty()) return false;
    return true;
  }

  private static boolean hasReport(JSONObject order) {
    return order != null && order.optJSONObject("report") != null;
  }

  private static boolean expired(JSONObject data) {
    // A session_changed code is handled the same as a 401.
    return data.optInt("_httpStatus") == 401 || "session_changed".equals(value(data, "code"));
  }

  private static boolean validId(String id) {
    // matches() must cover the whole string: "wp_" followed by exactly 40 lowercase hex digits;
    // used for order ids and list cursors alike.
    return id.matches("wp_[a-f0-9]{40}");
  }

  private static boolean hasLines(JSONArray values) {
    for (int i = 0; values != null && i < values.length(); i++) {
      if (!line(values, i).isEmpty()) return true;
    }
    return false;
  }

  private static String line(JSONArray values, int index) {
    Object raw = values == null ? null : values.opt(index);
    // Non-string entries such as numbers or JSON nulls read as empty.
    return raw instanceof String ? (String) raw : "";
  }

  private static String value(JSONObject object, String key) {
    Object raw = object == null ? null : object.opt(key);
    // Same rule for object fields: absent, null-object or non-string values become "".
    return raw instanceof String ? (String) raw : "";
  }

  private static String or(String value, String fallback) {
    return value.isEmpty() ? fallback : value;
  }

  private String loadingText() {
    return t("正在读取解读…", "正在讀取解讀…", "Loading readings…");
  }

  private String t(String zhHans, String zhHant, String en) {
    return app.t(zhHans, zhHant, en);
  }

  /**
   * Holds the paging state of one list page: seen prevents duplicate rows across pages, loading
   * blocks overlapping requests, and owner is set once identity is confirmed, before the first
   * load.
   */
  private final class History {
    private final LinearLayout entries;
    private final LinearLayout controls;
    private final String expectedOwner;
    private final Set<String> seen = new HashSet<>();
    private String owner;
    private boolean loading;

    History(LinearLayout entries, LinearLayout controls, String expectedOwner) {
      this.entries = entries;
      this.controls = controls;
      this.expectedOwner = expectedOwner;
    }

    void loadIdentity() {
      state(controls, loadingText());
      app.get("/api/me", data -> {
        if (data.optInt("_httpStatus") == 200 && data.has("user")) {
          String current = value(data.optJSONObject("user"), "userId");
          // && binds tighter than ||: an empty userId, or a given expectedOwner that differs from
          // it, shows sign-in.
          if (current.isEmpty() || expectedOwner != null && !expectedOwner.isEmpty()
              && !expectedOwner.equals(current)) signIn(controls);
          else {
            owner = current;
            load("");
          }
        } else retry(controls, this::loadIdentity);
      }, error -> retry(controls, this::loadIdentity));
    }

    void load(String before) {
      // Ignores calls while a request is in flight and rejects cursors that fail validId.
      if (loading || !before.isEmpty() && !validId(before)) return;
      loading = true;
      state(controls, loadingText());
      String path = ORDERS + (before.isEmpty() ? "" : "?cursor=" + before);
      app.memberRequest(owner, "GET", path, null, data -> {
        // Cleared first on both success and error so the retry or more button can start a new
        // load.
        loading = false;
        if (expired(data)) {
          // Removes rows already listed so an expired session no longer shows them.
          entries.removeAllViews();
          signIn(controls);
          return;
        }
        JSONArray array = data.optJSONArray("orders");
        if (data.optInt("_httpStatus") != 200 || array == null) {
          retry(controls, () -> load(before));
          return;
        }
        int added = 0;
        for (int i = 0; i < array.length(); i++) {
          JSONObject order = array.optJSONObject(i);
          String id = value(order, "id");
          // seen.add runs last, so only valid orders with reports are recorded, and each id
          // appears once.
          if (validId(id) && hasReport(order) && seen.add(id)) {
            reportRow(entries, owner, order);
            added++;
          }
        }
        controls.removeAllViews();
        String cursor = value(data, "nextCursor");
        // Shows "more" only for a valid cursor that differs from the current one on a page that
        // added rows, or on the first page; a repeated cursor or a page of duplicates ends paging.
        if (validId(cursor) && !cursor.equals(before) && (added > 0 || before.isEmpty())) {
          ui.add(controls, ui.button(
              t("查看更多解读", "查看更多解讀", "Show earlier readings"),
              false, 14, () -> load(cursor)),
              3, 8);
        } else if (seen.isEmpty()) {
          state(controls, t("还没有已交付的解读。", "還沒有已交付的解讀。",
              "You have no completed readings yet."));
          // Inserting the marks at index 0 moves the message to child 1, which is then centered.
          controls.addView(NativeMysticMarks.ringsAbove(app), 0);
          if (controls.getChildAt(1) instanceof TextView) {
            ((TextView) controls.getChildAt(1)).setGravity(Gravity.CENTER);
          }
        }
      }, error -> {
        loading = false;
        retry(controls, () -> load(before));
      });
    }
  }
}
