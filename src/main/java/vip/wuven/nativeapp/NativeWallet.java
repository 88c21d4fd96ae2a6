/*
 * Builds and refreshes the member's coin wallet screen by requesting /api/wallet for the owner. A
 * 200 reply with a balance and a statement rebuilds the page in order: title, balance card, top-up
 * section, filtered activity list and refund link. A failed load either replaces the page with an
 * error and a retry action, or, for a quiet pull-to-refresh reload, keeps the last page and
 * inserts a stale-data notice under the title. Shared fields tie this together: reading and the
 * top-up helper's busy state gate refreshes, filter picks which ledger rows show, and stale
 * remembers the notice so it is added only once.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.icu.text.DateFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWallet {

  /**
   * Rows added per "show more" step; with 45 visible rows the pages cover indexes 0–19, then
   * 20–39, then 40–44.
   */
  private static final int PAGE = 20;
  /**
   * Top-up statuses that are always left out of the refund dialog, whatever the top-up helper
   * reports for that order.
   */
  private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
    "pending", "link_expired", "processing", "failed"));

  private final NativeActivity app;
  private final String owner;
  /**
   * Recreated on every successful render and null until the first one; while null, the top-up
   * dialog gets no actions and the refund dialog lists nothing, not even its empty message.
   */
  private NativeWalletTopup topup;
  /**
   * True while a wallet request is outstanding, so pull-to-refresh cannot start a second request
   * on top of it.
   */
  private boolean reading;
  /**
   * Index into the NativeWalletLedger.filters names; render never resets it, so the chosen filter
   * survives reloads.
   */
  private int filter;
  /**
   * The stale notice currently on the page; cleared whenever the page is rebuilt, so a later quiet
   * failure adds a fresh notice.
   */
  private View stale;

  NativeWallet(NativeActivity app, String owner) {
    this.app = app;
    this.owner = owner;
  }

  void open() {
    // Hands load to the detail screen as its content builder, so opening the wallet always starts
    // with a full, non-quiet load.
    app.detail(t("梧币钱包", "梧幣錢包", "Wu Coin wallet"), this::load);
  }

  void load(LinearLayout scroll) { load(scroll, null, false, false); }

  void load(LinearLayout scroll, String returnedId, boolean returned, boolean cancelled) {
    load(scroll, "", returnedId, returned, cancelled, false);
  }

  /** A quiet load keeps the current page and only flags it as stale when the reload fails. */
  private void load(LinearLayout scroll, String notice, String returnedId,
                    boolean returned, boolean cancelled, boolean quiet) {
    // A full load clears the page and shows the title plus a loading indicator; a quiet load
    // leaves the old page visible while the request runs.
    if (!quiet) {
      scroll.removeAllViews();
      stale = null;
      title(scroll);
      scroll.addView(NativeMysticMarks.loading(app,
        t("正在读取钱包…", "正在讀取錢包…", "Loading your wallet…")),
        new LinearLayout.LayoutParams(-1, -2));
    }
    reading = true;
    app.memberRequest(owner, "GET", "/api/wallet", null, out -> {
      reading = false;
      // Replies that arrive after the screen has left the window are dropped; reading is already
      // cleared, so a later refresh is not blocked.
      if (!scroll.isAttachedToWindow()) return;
      JSONArray ledger = out.optJSONArray("statement");
      // All three must hold; a 200 reply missing the balance or the statement is handled as a
      // failure.
      if (out.optInt("_httpStatus") == 200 && out.has("availableMinor") && ledger != null) {
        render(scroll, out, ledger, notice, returnedId, returned, cancelled);
        return;
      }
      // A changed session always gets the full failure page, even on a quiet reload, so the
      // previous records are removed instead of being marked stale.
      boolean changedSession = "session_changed".equals(out.optString("code"));
      if (quiet && !changedSession) stale(scroll);
      else failure(scroll, changedSession);
    }, err -> {
      reading = false;
      // Transport errors on a quiet reload only add the stale notice; otherwise failure runs, and
      // it does nothing if the screen is detached.
      if (quiet && scroll.isAttachedToWindow()) stale(scroll);
      else failure(scroll, false);
    });
  }

  private void refresh(LinearLayout scroll) {
    // Skips while a request is in flight, while the top-up helper reports busy, or once detached,
    // so a quiet reload never rebuilds the page in the middle of a top-up.
    if (reading || (topup != null && topup.busy()) || !scroll.isAttachedToWindow()) return;
    load(scroll, "", null, false, false, true);
  }

  private void render(LinearLayout scroll, JSONObject wallet, JSONArray ledger,
                      String notice, String returnedId, boolean returned, boolean cancelled) {
    // Rebuilds from scratch; the order of the calls below is the order of sections on the page.
    scroll.removeAllViews();
    stale = null;
    NativeSettingsKit kit = new NativeSettingsKit(app);
    title(scroll);
    balance(scroll, kit, wallet);
    // When the top-up helper calls back with a message, a full non-quiet load runs and passes that
    // message on as the notice.
    topup = new NativeWalletTopup(app, owner, wallet, scroll,
      message -> load(scroll, message, null, false, false, false));
    topup.render(notice);
    topup.returned(returnedId, returned, cancelled);
    ledger(scroll, kit, wallet, ledger);
    refundLink(scroll, kit, wallet);
    // Attached on every render; each pull goes through refresh and its gates.
    NativePullRefresh.attach(app, scroll, () -> refresh(scroll));
  }

  private void title(LinearLayout scroll) {
    app.heading(scroll, t("梧币钱包", "梧幣錢包", "Wu Coin wallet"), "");
  }

  private void balance(LinearLayout scroll, NativeSettingsKit kit, JSONObject wallet) {
    FrameLayout card = new FrameLayout(app);
    card.setBackground(kit.shape(kit.th.glassFill(), kit.th.hairline(), 20));
    card.setClipToOutline(true);
    card.addView(new NativeMystic.Astrolabe(app, NativeTheme.alpha(kit.th.accent, 0.2),
      0.84f, 0.56f, 0.78f, app.dp(20), true),
      new FrameLayout.LayoutParams(-1, -1));

    LinearLayout box = app.column();
    box.setPadding(app.dp(20), app.dp(18), app.dp(20), app.dp(18));
    card.addView(box, new FrameLayout.LayoutParams(-1, -2));

    // Prefers balanceMinor, falls back to availableMinor, and shows 0 when neither is present.
    long minor = wallet.optLong("balanceMinor", wallet.optLong("availableMinor"));
    TextView label = kit.text(t("余额", "餘額", "Balance"), 13, kit.th.muted);
    // Hidden from accessibility because the amount row's description already begins with the same
    // label.
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    box.addView(label);
    LinearLayout tabular = new LinearLayout(app);
    tabular.setBaselineAligned(true);
    TextView amount = kit.strong(NativeCoins.number(minor, app.locale()), 40, kit.th.ink);
    amount.setLetterSpacing(-0.02f);
    // Tabular digits keep every figure the same width, so amounts line up.
    amount.setFontFeatureSettings("tnum");
    tabular.addView(amount);
    TextView unit = kit.strong(NativeCoins.unit(minor, app.locale()), 15, kit.th.muted);
    LinearLayout.LayoutParams unitGap = new LinearLayout.LayoutParams(-2, -2);
    unitGap.setMarginStart(app.dp(8));
    tabular.addView(unit, unitGap);
    tabular.setContentDescription(t("余额 ", "餘額 ", "Balance ")
      + NativeCoins.of(app, minor));
    // The row is read as a single node, "Balance" plus the formatted amount; its two children are
    // hidden so they are not read a second time.
    tabular.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    amount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    unit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    kit.add(box, tabular, 2, 6);

    box.addView(kit.text(t(
      "1 梧币 = 1 美元，用于达人咨询",
      "1 梧幣 = 1 美元，用於達人諮詢",
      "1 Wu Coin = USD 1, for consultations with experts"), 12, kit.th.muted));

    long heldMinor = wallet.optLong("heldMinor");
    // The held amount appears only when positive and the wallet is not frozen; a frozen wallet
    // shows the review note instead.
    if (heldMinor > 0 && !wallet.optBoolean("frozen"))
      kit.add(box, kit.text(t("其中 ", "其中 ", "")
        + NativeCoins.of(app, heldMinor) + t(" 退款处理中", " 退款處理中",
        " held for a refund in progress"), 12, kit.th.ink), 4, 0);

    if (wallet.optBoolean("frozen")) {
      TextView note = kit.text(t("存在待核查的退款，钱包付款已暂停，请联系平台。",
        "存在待核查退款，錢包付款已暫停，請聯絡平台。",
        "A refund needs review. Wallet payments are paused. Please contact Acme."),
        13, kit.th.ink);
      note.setLineSpacing(app.dp(4), 1);
      note.setPadding(app.dp(12), app.dp(10), app.dp(12), app.dp(10));
      note.setBackground(kit.shape(NativeTheme.alpha(kit.th.accent, 0.12), 0, 12));
      kit.add(box, note, 10, 0);
    }
    // The test badge goes on the card's frame rather than the column, pinned to the top-end corner
    // above the content.
    if ("test".equals(wallet.optString("mode"))) {
      TextView badge = kit.text(t("测试钱包", "測試錢包", "Test wallet"), 10, kit.th.muted);
      badge.setPadding(app.dp(7), app.dp(2), app.dp(7), app.dp(2));
      badge.setBackground(kit.shape(NativeTheme.alpha(kit.th.ink, 0.06), kit.th.hairline(), 8));
      FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
        -2, -2, Gravity.END | Gravity.TOP);
      corner.setMargins(0, app.dp(12), app.dp(12), 0);
      card.addView(badge, corner);
    }
    kit.add(scroll, card, 4, 12);
  }

  private void noTopUp(LinearLayout scroll, NativeSettingsKit kit) {
    TextView note = kit.text(t("App 内不提供充值；预约咨询可直接付款。",
      "App 內不提供儲值；預約諮詢可直接付款。",
      "Top-ups aren't offered in the app. Consultations can be paid for directly when you book."),
      13, kit.th.muted);
    note.setLineSpacing(app.dp(4), 1);
    note.setPadding(app.dp(4), 0, app.dp(4), 0);
    kit.add(scroll, note, 0, 12);
  }

  private void ledger(LinearLayout scroll, NativeSettingsKit kit,
                      JSONObject wallet, JSONArray ledger) {
    TextView heading = kit.strong(t("明细", "明細", "Activity"), 17, kit.th.ink);
    heading.setAccessibilityHeading(true);
    kit.add(scroll, NativeMysticMarks.heading(app, heading), 12, 10);

    LinearLayout chips = new LinearLayout(app);
    kit.add(scroll, chips, 0, 10);
    LinearLayout body = app.column();
    kit.add(scroll, body, 0, 0);

    // The one-slot array lets the runnable hand itself to chips as the redraw action; a chip tap
    // then rebuilds both the chips and the rows for the new filter.
    final Runnable[] self = new Runnable[1];
    self[0] = () -> {
      chips(chips, kit, self[0]);
      rows(body, kit, wallet, ledger);
    };
    self[0].run();
  }

  private void chips(LinearLayout parent, NativeSettingsKit kit, Runnable redraw) {
    parent.removeAllViews();
    String[] names = NativeWalletLedger.filters(app.locale());
    for (int index = 0; index < names.length; index++) {
      // Only the chip whose index equals filter is styled and announced as selected.
      boolean active = filter == index;
      String name = names[index];
      TextView chip = kit.text(name, 13, active ? kit.th.ink : kit.th.muted);
      chip.setGravity(Gravity.CENTER);
      chip.setMinHeight(app.dp(36));
      chip.setPadding(app.dp(16), 0, app.dp(16), 0);
      chip.setBackground(kit.ripple(active
        ? kit.shape(NativeTheme.alpha(kit.th.accent, 0.16), NativeTheme.alpha(kit.th.accent, 0.55), 18)
        : kit.shape(0, kit.th.hairline(), 18), 18));
      chip.setSelected(active);
      chip.setContentDescription(names[index] + (active
        ? t("，已选", "，已選", ", selected") : ""));
      final int selected = index;
      kit.clickable(chip, () -> {
        // Tapping the already active chip does nothing, so there is no redraw and no tick.
        if (filter == selected) return;
        filter = selected;
        NativeSettingsKit.tick(chip);
        redraw.run();
      });
      LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(-2, -2);
      if (index > 0) place.setMarginStart(app.dp(8));
      parent.addView(chip, place);
    }
  }

  private void rows(LinearLayout parent, NativeSettingsKit kit, JSONObject wallet, JSONArray ledger) {
    parent.removeAllViews();
    List<JSONObject> visible = new ArrayList<>();
    // Entries that are not objects are skipped; NativeWalletLedger.shows decides from the filter
    // and the row's amountMinor.
    for (int i = 0; i < ledger.length(); i++) {
      JSONObject row = ledger.optJSONObject(i);
      if (row != null && NativeWalletLedger.shows(filter, row.optLong("amountMinor")))
        visible.add(row);
    }
    // When nothing matches the filter, an empty-state mark replaces the card.
    if (visible.isEmpty()) {
      parent.addView(NativeMysticMarks.empty(app,
        t("还没有记录", "還沒有紀錄", "Nothing here yet")),
        new LinearLayout.LayoutParams(-1, -2));
      return;
    }
    LinearLayout card = app.column();
    card.setPadding(app.dp(16), app.dp(2), app.dp(16), app.dp(2));
    card.setBackground(kit.shape(kit.th.glassFill(), kit.th.hairline(), 18));
    card.setClipToOutline(true);
    parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    page(card, parent, kit, wallet, visible, 0);
  }

  private void page(LinearLayout card, LinearLayout parent, NativeSettingsKit kit,
                    JSONObject wallet, List<JSONObject> visible, int begin) {
    // end is clamped to the list size; with 25 rows, begin 20 gives end 25.
    int end = Math.min(visible.size(), begin + PAGE);
    for (int i = begin; i < end; i++) {
      // A separator is added before every entry, the first one included.
      kit.separator(card);
      entry(card, kit, wallet, visible.get(i));
    }
    // Once the last row is shown, the list-end mark goes below the card; no more link is added.
    if (end >= visible.size()) {
      parent.addView(NativeMysticMarks.listEnd(app),
        new LinearLayout.LayoutParams(-1, -2));
      return;
    }
    // kit.quiet adds the link with an empty handler; the clickable call below sets the handler
    // that actually runs.
    TextView more = kit.quiet(parent, t("查看更多", "查看更多", "Show more"),
      kit.th.accent, () -> {});
    kit.clickable(more, () -> {
      // Ignores a tap once the link has been removed, so a double tap cannot append the same page
      // twice.
      if (more.getParent() != parent) return;
      parent.removeView(more);
      // Continues at end, appending to the same card and adding a new more link if rows remain.
      page(card, parent, kit, wallet, visible, end);
    });
  }

  private void entry(LinearLayout card, NativeSettingsKit kit,
                     JSONObject wallet, JSONObject row) {
    String kind = row.optString("kind");
    long amount = row.optLong("amountMinor");
    LinearLayout line = new LinearLayout(app);
    line.setGravity(Gravity.CENTER_VERTICAL);
    line.setMinimumHeight(app.dp(60));
    line.setPadding(0, app.dp(10), 0, app.dp(10));

    LinearLayout text = app.column();
    // The title comes from the row kind and the trimmed advisor name.
    String heading = NativeWalletLedger.title(kind, text(row, "advisorName"), app.locale());
    TextView title = kit.text(heading, 15, kit.th.ink);
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    TextView detail = kit.text(when(row.optString("at")), 12, kit.th.muted);
    detail.setPadding(0, app.dp(2), 0, 0);
    text.addView(detail);
    line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

    TextView figure = kit.strong(NativeCoins.signed(app, amount), 15,
      amount > 0 ? kit.th.accent : kit.th.ink);
    figure.setFontFeatureSettings("tnum");
    LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(-2, -2);
    value.setMarginStart(app.dp(12));
    line.addView(figure, value);

    // Only rows that have an opener get the chevron, ripple and click handler.
    Runnable action = opener(wallet, row, kind);
    if (action != null) {
      TextView mark = kit.text("›", 18, kit.th.muted);
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LinearLayout.LayoutParams chevron = new LinearLayout.LayoutParams(-2, -2);
      chevron.setMarginStart(app.dp(8));
      line.addView(mark, chevron);
      line.setBackground(kit.ripple(null, 0));
      kit.clickable(line, action);
    }
    // The description joins title, signed amount and time, so each row is read as one item.
    line.setContentDescription(heading + app.t("，", "，", ", ")
      + NativeCoins.signed(app, amount) + app.t("，", "，", ", ")
      + detail.getText());
    card.addView(line, new LinearLayout.LayoutParams(-1, -2));
  }

  private Runnable opener(JSONObject wallet, JSONObject row, String kind) {
    // Spend rows open their booking when they carry a bookingId; top-up rows open when ref matches
    // an id in the wallet's topups; all other rows stay plain.
    if ("spend".equals(kind)) {
      String id = text(row, "bookingId");
      return id.isEmpty() ? null : () -> new NativeBooking(app).open(id, owner);
    }
    if ("topup".equals(kind)) {
      JSONObject order = topupRecord(wallet, text(row, "ref"));
      return order == null ? null : () -> showTopUp(order);
    }
    return null;
  }

  private static JSONObject topupRecord(JSONObject wallet, String id) {
    JSONArray rows = wallet.optJSONArray("topups");
    // The loop condition covers a missing topups array and an empty id, both of which end in null.
    for (int i = 0; rows != null && !id.isEmpty() && i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row != null && id.equals(text(row, "id"))) return row;
    }
    return null;
  }

  private void showTopUp(JSONObject order) {
    // No dialog is built for an activity that is finishing or destroyed.
    if (app.isFinishing() || app.isDestroyed()) return;
    NativeSettingsKit kit = new NativeSettingsKit(app);
    LinearLayout body = app.column();
    body.setPadding(app.dp(24), app.dp(8), app.dp(24), app.dp(4));

    String status = order.optString("status");
    String creditedAt = text(order, "creditedAt");
    // Uses creditedAt when present and otherwise updatedAt, shown under the same "Credited at"
    // label.
    String moment = creditedAt.isEmpty() ? text(order, "updatedAt") : creditedAt;
    detail(body, kit, t("状态", "狀態", "Status"), statusLabel(status));
    detail(body, kit, t("到账时间", "到帳時間", "Credited at"), when(moment));
    String paymentOrder = text(order, "providerOrderId");
    // A second key is used when providerOrderId is empty; if both are empty, shortId shows a dash.
    if (paymentOrder.isEmpty()) paymentOrder = text(order, "paypalOrderId");
    detail(body, kit, t("付款订单号", "付款訂單號", "Payment order"), shortId(paymentOrder));
    String captureId = text(order, "captureId");
    if (!captureId.isEmpty())
      detail(body, kit, t("收款交易号", "收款交易號", "Payment receipt"), shortId(captureId));
    long spent = order.optLong("spentMinor");
    // The spent, refunded and left line appears only for credited top-ups.
    if (!creditedAt.isEmpty())
      detail(body, kit, t("已用 · 已退 · 该笔可用", "已用 · 已退 · 該筆可用",
          "Spent · refunded · left"),
        NativeCoins.of(app, spent) + " · "
          + NativeCoins.of(app, order.optLong("refundedMinor")) + " · "
          + NativeCoins.of(app, order.optLong("remainingMinor")));
    if (spent > 0) {
      TextView truth = kit.text(t("这笔已有消费，剩余梧币仍可用于咨询；不能自动退款。",
        "這筆已有消費，剩餘梧幣仍可用於諮詢；無法自動退款。",
        "Part of this top-up has been spent. What is left can pay for consultations; it cannot be refunded automatically."),
        13, kit.th.muted);
      truth.setLineSpacing(app.dp(3), 1);
      kit.add(body, truth, 0, 6);
    }

    // The holder lets close dismiss a dialog that is created later; run before show, close does
    // nothing.
    final AlertDialog[] holder = new AlertDialog[1];
    Runnable close = () -> { if (holder[0] != null) holder[0].dismiss(); };
    // Top-up actions are added only when a top-up helper exists.
    if (topup != null) topup.actions(body, text(order, "id"), close);

    ScrollView scroll = new ScrollView(app);
    scroll.addView(body);
    AlertDialog.Builder dialog = new AlertDialog.Builder(app)
      .setView(scroll)
      .setNegativeButton(t("返回", "返回", "Back"), null);
    NativeMysticMarks.titled(dialog, app, t("充值 · ", "儲值 · ", "Top-up · ")
      + NativeCoins.of(app, order.optLong("amountMinor")));
    holder[0] = dialog.show();
  }

  private void detail(LinearLayout parent, NativeSettingsKit kit, String key, String value) {
    parent.addView(kit.text(key, 12, kit.th.muted));
    TextView text = kit.text(value, 14, kit.th.ink);
    text.setFontFeatureSettings("tnum");
    text.setTextIsSelectable(true);
    text.setPadding(0, app.dp(1), 0, 0);
    kit.add(parent, text, 0, 10);
  }

  private void refundLink(LinearLayout scroll, NativeSettingsKit kit, JSONObject wallet) {
    TextView link = kit.quiet(scroll,
      t("申请退回未使用的充值", "申請退回未使用的儲值", "Refund an unused top-up"),
      kit.th.accent, () -> refunds(wallet));
    link.setTextSize(13);
    ((LinearLayout.LayoutParams) link.getLayoutParams()).topMargin = app.dp(14);
  }

  private void refunds(JSONObject wallet) {
    if (app.isFinishing() || app.isDestroyed()) return;
    NativeSettingsKit kit = new NativeSettingsKit(app);
    LinearLayout body = app.column();
    body.setPadding(app.dp(24), app.dp(8), app.dp(24), app.dp(4));
    final AlertDialog[] holder = new AlertDialog[1];
    Runnable close = () -> { if (holder[0] != null) holder[0].dismiss(); };
    JSONArray orders = wallet.optJSONArray("topups");
    int shown = 0;
    // The list is built only when both the helper and the topups array exist.
    for (int i = 0; topup != null && orders != null && i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      // Orders with an open status, and orders the helper does not report as refundable, are
      // skipped.
      if (order == null || OPEN.contains(order.optString("status"))
          || !topup.refundable(text(order, "id"))) continue;
      if (shown > 0) kit.separator(body);
      String credited = text(order, "creditedAt");
      LinearLayout row = app.column();
      // Shows the amount not yet refunded; 5000 minor units with 2000 refunded shows 3000.
      row.addView(kit.strong(NativeCoins.of(app, order.optLong("amountMinor")
        - order.optLong("refundedMinor")), 15, kit.th.ink));
      String when = credited.isEmpty() ? text(order, "updatedAt") : credited;
      row.addView(kit.text(when(when), 12, kit.th.muted));
      topup.actions(row, text(order, "id"), close);
      kit.add(body, row, 6, 6);
      shown++;
    }
    // The empty message appears only when the helper exists.
    if (shown == 0 && topup != null)
      kit.add(body, kit.text(t("目前没有可以退回的充值。", "目前沒有可以退回的儲值。",
          "No top-up can be refunded right now."), 14, kit.th.ink), 4, 10);
    String[] notice = {
      t("一笔充值只要用过一部分，就不能自动退款。没用过的退回原付款方式；处理期间这笔余额暂不可用。",
        "一筆儲值只要用過一部分，就無法自動退款。沒用過的退回原付款方式；處理期間這筆餘額暫不可用。",
        "Once any part of a top-up is spent, it cannot be refunded automatically. Unused top-ups go back to the original payment method; the coins are held meanwhile."),
      t("原支付手续费可能不退还。", "原付款手續費可能不予退還。",
        "Original payment processing fees may not be returned."),
      t("销售与退款主体：", "銷售與退款主體：", "Seller and refund provider: ") + seller(wallet)};
    for (String part : notice) {
      TextView line = kit.text(part, 13, kit.th.muted);
      line.setLineSpacing(app.dp(3), 1);
      kit.add(body, line, 4, 4);
    }
    ScrollView scroll = new ScrollView(app);
    scroll.addView(body);
    AlertDialog.Builder dialog = new AlertDialog.Builder(app)
      .setView(scroll)
      .setNegativeButton(t("返回", "返回", "Back"), null);
    NativeMysticMarks.titled(dialog, app,
      t("申请退回未使用的充值", "申請退回未使用的儲值", "Refund an unused top-up"));
    holder[0] = dialog.show();
  }

  private String seller(JSONObject wallet) {
    String value = text(wallet, "sellerName");
    // Falls back to a fixed seller name when the wallet's name is empty or longer than 160
    // characters.
    return value.isEmpty() || value.length() > 160 ? "ACME LLC" : value;
  }

  /**
   * Any status not listed, the empty string included, is labelled as awaiting payment.
   */
  private String statusLabel(String value) {
    switch (value) {
      case "paid": return t("已到账", "已到帳", "Credited");
      case "refund_pending": return t("退款处理中", "退款處理中", "Refund processing");
      case "partially_refunded": return t("部分退款", "部分退款", "Partly refunded");
      case "refunded": return t("已退款", "已退款", "Refunded");
      case "cancelled": return t("已关闭", "已關閉", "Closed");
      case "expired": return t("支付会话已过期", "付款工作階段已過期", "Payment session expired");
      default: return t("待付款", "待付款", "Awaiting payment");
    }
  }

  private void stale(LinearLayout scroll) {
    // Adds at most one notice; if the last one is still on this page, nothing is added.
    if (stale != null && stale.getParent() == scroll) return;
    NativeSettingsKit kit = new NativeSettingsKit(app);
    TextView text = kit.text(t("最新状态读取失败，当前显示上次记录。请下拉刷新后再付款。",
      "最新狀態讀取失敗，目前顯示上次紀錄。請下拉重新整理後再付款。",
      "The latest status could not load. Previous records are shown. Pull down to refresh before paying."),
      13, kit.th.ink);
    text.setLineSpacing(app.dp(4), 1);
    text.setPadding(app.dp(14), app.dp(10), app.dp(14), app.dp(10));
    text.setBackground(kit.shape(NativeTheme.alpha(kit.th.accent, 0.1), kit.th.hairline(), 14));
    // A polite live region lets screen readers announce the notice without interrupting.
    text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(-1, -2);
    place.setMargins(0, app.dp(6), 0, app.dp(10));
    // Inserted at index 1, right after the title, or at index 0 when the page is empty.
    scroll.addView(text, Math.min(1, scroll.getChildCount()), place);
    stale = text;
  }

  private void failure(LinearLayout scroll, boolean changedSession) {
    // Nothing is drawn for a screen that has already left the window.
    if (!scroll.isAttachedToWindow()) return;
    scroll.removeAllViews();
    stale = null;
    title(scroll);
    if (changedSession) {
      app.text(scroll,
        t("登录已变更，请从「我的」重新打开钱包。", "登入已變更，請從「我的」重新開啟錢包。",
          "Your sign-in changed. Reopen the wallet from Me."));
      return;
    }
    app.text(scroll,
      t("暂时无法读取钱包，请稍后再试。", "暫時無法讀取錢包，請稍後再試。",
        "Your wallet could not load. Please try again."));
    // Retry runs a full, non-quiet load of the same container.
    app.action(scroll, t("重试", "重試", "Try again"), () -> load(scroll));
  }

  private Locale locale() { return Locale.forLanguageTag(app.locale()); }

  /**
   * Parses an ISO-8601 instant; null, empty or unparseable input gives a dash.
   */
  private String when(String instant) {
    if (instant == null || instant.isEmpty()) return "—";
    try {
      Date date = Date.from(Instant.parse(instant));
      // The skeleton lets the locale choose field order, and j picks 12- or 24-hour time for that
      // locale.
      return DateFormat.getInstanceForSkeleton("yyyyMMddjmm", locale()).format(date);
    } catch (RuntimeException ignored) { return "—"; }
  }

  private static String shortId(String value) {
    if (value == null || value.isEmpty()) return "—";
    // Ids longer than 18 characters keep the first 8 and the last 6, so a 20-character id becomes
    // 8 characters, an ellipsis and 6 characters; shorter ids are unchanged.
    return value.length() > 18 ? value.substring(0, 8) + "…"
      + value.substring(value.length() - 6) : value;
  }

  private static String text(JSONObject value, String key) {
    // Missing keys and JSON null both give an empty string rather than the text "null"; values are
    // trimmed.
    return value == null || value.isNull(key) ? "" : value.optString(key).trim();
  }

  /**
   * Picks the simplified Chinese, traditional Chinese or English string by way of the activity's
   * t.
   */
  private String t(String hans, String hant, String english) {
    return app.t(hans, hant, english);
  }
}
