/*
 * Builds the wallet top-up panel from a wallet JSON snapshot and takes each top-up through
 * checkout with PayPal, Stripe or Airwallex, then through checking, closing and refund requests.
 * render lays out the start button, the amount form and paged in-progress records. confirmPayment
 * leads to start, which posts to the server, reloads the wallet and hands off to one provider
 * launcher. Each network step runs begin, then a member request, then loadWallet, then finish. The
 * busy flag blocks overlapping actions, and active() drops callbacks that arrive after the view or
 * activity is gone. Retry keys for new top-ups persist in private SharedPreferences per member,
 * channel and amount.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native wallet top-up owner for PayPal, Stripe, and Airwallex checkout handoff and recovery. */
final class NativeWalletTopup {
  private final NativeActivity app;
  private final String owner;
  private final JSONObject wallet;
  private final Consumer<String> refresh;
  private final NativeMemberSurface ui;
  /**
   * Provider read once from the construction-time wallet. start, canLaunch and showRecord compare
   * fresh data against it, so a provider change on the server makes launches fail rather than
   * switch channel.
   */
  private final String channel;
  private final String seller;
  /**
   * Private preferences file holding one retry key per attempt slot. Keys survive restarts, so a
   * repeated request for the same slot reuses the same requestKey.
   */
  private final SharedPreferences attempts;
  /**
   * Name-based UUID derived from the owner string, so the same owner always maps to the same slot
   * prefix and preference keys never hold the raw owner.
   */
  private final String memberSlot;
  /**
   * Column owned by this object and nested inside the caller's layout. Its attachment to a window
   * is what active() tests.
   */
  private final LinearLayout scope;
  /**
   * feedback shows the latest status line, and feedbackActions holds the buttons tied to that
   * status; begin() empties the action buttons.
   */
  private final TextView feedback;
  private final LinearLayout feedbackActions;
  /**
   * Set from begin() until finish() or a launcher clears it. Most entry points return early while
   * it is set, so two requests from this panel never overlap.
   */
  private boolean busy;

  NativeWalletTopup(
      NativeActivity app, String owner, JSONObject wallet, LinearLayout scope, Consumer<String> refresh) {
    this.app = app;
    this.owner = owner;
    this.wallet = wallet;
    this.refresh = refresh;
    ui = new NativeMemberSurface(app);
    channel = NativeWalletTopupData.string(wallet, "provider");
    seller = NativeWalletTopupData.string(wallet, "sellerName").trim();
    attempts = app.getSharedPreferences("wuven.native.wallet-attempts", Context.MODE_PRIVATE);
    memberSlot = UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)).toString();

    // The field scope shadows the parameter here: a new column is placed inside the caller's
    // layout, and every later view goes into that new column.
    this.scope = ui.column();
    ui.add(scope, this.scope, 12, 8);
    feedback = ui.text("", 13, NativeMemberSurface.GOLD, false);
    // A polite live region lets accessibility services announce status changes without
    // interrupting.
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setVisibility(View.GONE);
    ui.add(this.scope, feedback, 2, 4);
    feedbackActions = ui.column();
    ui.add(this.scope, feedbackActions, 0, 0);
  }

  /**
   * Reports whether a request started by this panel is still in flight.
   */
  boolean busy() {
    return busy;
  }

  /**
   * Appends to scope and never clears it, so each call adds another set of views. A non-empty
   * notice goes into the feedback line first.
   */
  void render(String notice) {
    if (!notice.isEmpty()) {
      message(notice);
    }
    if (open()) {
      LinearLayout composer = ui.column();
      composer.setVisibility(View.GONE);
      // A no-op action is passed at creation. The real handler is attached below with
      // setOnClickListener once start exists, because that handler hides start itself.
      TextView start = ui.button(t("充值", "儲值", "Top up"), true, 23, () -> {});
      start.setMinHeight(app.dp(48));
      ui.add(scope, start, 0, 4);
      ui.add(scope, composer, 0, 0);
      start.setOnClickListener(ignored -> {
        if (busy) {
          return;
        }
        // Swaps the button for the form. The cancel callback empties the composer and restores the
        // button, so the form is rebuilt fresh each time it opens.
        start.setVisibility(View.GONE);
        composer.setVisibility(View.VISIBLE);
        topUpForm(composer, () -> {
          composer.removeAllViews();
          composer.setVisibility(View.GONE);
          start.setVisibility(View.VISIBLE);
        });
      });
    } else {
      app.text(
          scope,
          t(
              "本钱包暂不能发起新充值。",
              "此錢包暫不能發起新儲值。",
              "New top-ups are currently unavailable for this wallet."));
    }

    // Lists only records whose mode matches the wallet's current mode and that report waiting().
    // With no topups array, no heading or cards appear.
    JSONArray records = wallet.optJSONArray("topups");
    ArrayList<NativeWalletTopupData.Record> waiting = new ArrayList<>();
    if (records != null) {
      for (int i = 0; i < records.length(); i++) {
        NativeWalletTopupData.Record record = NativeWalletTopupData.Record.read(records.optJSONObject(i));
        if (record != null && record.mode.equals(NativeWalletTopupData.string(wallet, "mode"))
            && record.waiting()) {
          waiting.add(record);
        }
      }
    }
    if (!waiting.isEmpty()) {
      TextView title = ui.text(
          t("进行中的充值", "進行中的儲值", "Top-ups in progress"),
          13,
          app.muted(),
          true);
      title.setAccessibilityHeading(true);
      ui.add(scope, title, 12, 2);
      records(scope, waiting, 0);
    }
  }

  /**
   * Fills the composer with a card holding the rate note, amount field, limits hint, review button
   * and cancel link. Review converts the text to minor units and opens the confirmation.
   */
  private void topUpForm(LinearLayout composer, Runnable cancelComposer) {
    composer.removeAllViews();
    LinearLayout card = ui.column();
    ui.padding(card, 16, 14, 16, 12);
    card.setBackground(ui.shape(app.theme().glassFill(), app.theme().hairline(), 18));
    ui.add(composer, card, 0, 4);
    TextView heading = ui.text(t("充值", "儲值", "Top up"), 17, app.ink(), true);
    heading.setAccessibilityHeading(true);
    card.addView(heading);
    ui.add(
        card,
        ui.text(
            t("1 梧币 = 1 美元", "1 梧幣 = 1 美元", "1 Wu Coin = USD 1"),
            12,
            app.muted(),
            false),
        2,
        0);

    EditText amountInput =
        app.input(
            card,
            t("充值金额（美元）", "儲值金額（美元）", "Top-up amount (USD)"),
            android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Seven characters is exactly enough for the largest two-decimal amount, 1000.00.
    amountInput.setFilters(
        new InputFilter[] {
          new InputFilter.LengthFilter(7)
        });
    ui.add(
        card,
        ui.text(
            t(
                "单笔 1–1000 梧币，最多两位小数。",
                "單筆 1–1000 梧幣，最多兩位小數。",
                "1–1,000 Wu Coins per top-up, with up to two decimal places."),
            12,
            app.muted(),
            false),
        0,
        6);
    button(
        card,
        t("核对充值金额", "核對儲值金額", "Review top-up"),
        true,
        () -> {
          // A negative result is treated as invalid input and keeps the form open with a field
          // error. Otherwise the value is in hundredths, which is how dollars() and coins() read
          // it.
          int amountMinor = NativeWalletTopupData.coinMinor(amountInput.getText().toString());
          if (amountMinor < 0) {
            amountInput.setError(
                t(
                    "请输入 1–1000，最多两位小数。",
                    "請輸入 1–1000，最多兩位小數。",
                    "Enter 1–1,000 with up to two decimal places."));
            return;
          }
          // An empty recoveryId marks a new top-up rather than the continuation of an existing
          // record.
          confirmPayment(amountMinor, "");
        });
    TextView cancel = ui.text(t("取消", "取消", "Cancel"), 14, app.muted(), false);
    cancel.setGravity(Gravity.CENTER);
    cancel.setMinHeight(app.dp(44));
    cancel.setBackground(ui.ripple(null, 12));
    ui.click(cancel, "", cancelComposer);
    ui.add(card, cancel, 0, 0);
    // The keyboard is requested in a posted runnable so it runs after the current UI pass.
    // isAttachedToWindow skips it if the form was cancelled in between.
    amountInput.requestFocus();
    amountInput.post(
        () -> {
          InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
          if (keyboard != null && amountInput.isAttachedToWindow()) {
            keyboard.showSoftInput(amountInput, 0);
          }
        });
  }

  /**
   * Adds check and refund entries for one record to an external menu. Nothing is added for an
   * unknown id or an inactive panel, and each entry runs clearActionMenu before its action.
   */
  void actions(LinearLayout layout, String id, Runnable clearActionMenu) {
    NativeWalletTopupData.Record record = NativeWalletTopupData.record(wallet, id);
    if (record == null || !active()) {
      return;
    }
    // This menu offers a check only while a refund is pending. Waiting payments are checked from
    // showRecord instead.
    if (record.bound() && "refund_pending".equals(record.status)) {
      button(
          layout,
          t("核对这笔付款", "核對這筆付款", "Check this payment"),
          false,
          () -> {
            clearActionMenu.run();
            check(record);
          });
    }
    if (refundable(record)) {
      button(
          layout,
          t("申请原路退款", "申請原路退款", "Request a refund"),
          false,
          () -> {
            clearActionMenu.run();
            refund(record);
          });
    }
  }

  /**
   * Id-keyed form that also requires the panel to be active.
   */
  boolean refundable(String id) {
    return active() && refundable(NativeWalletTopupData.record(wallet, id));
  }

  /**
   * Requires the server's canRefund flag, a bound session, a positive unrefunded remainder and a
   * paid or partially refunded status. For minor 1000, refundedMinor 400 and status
   * partially_refunded it is true, and the refund dialog shows coins(600).
   */
  private static boolean refundable(NativeWalletTopupData.Record record) {
    return record != null && record.canRefund && record.bound()
        && record.minor > record.refundedMinor
        && ("paid".equals(record.status) || "partially_refunded".equals(record.status));
  }

  /**
   * Handles a return from hosted checkout for record id. Exactly one of needsCheckout and
   * stripeCanceled must be true; if both are false or both true it returns with no effect, as it
   * does for unknown or unbound records.
   */
  void returned(String id, boolean needsCheckout, boolean stripeCanceled) {
    if (!active() || (!needsCheckout && !stripeCanceled) || (needsCheckout && stripeCanceled)) {
      return;
    }
    NativeWalletTopupData.Record record = NativeWalletTopupData.record(wallet, id);
    if (record == null || !record.bound()) {
      return;
    }
    // Tells the hosted-checkout helper about the return before any message or check is chosen.
    NativeHostedCheckout.returned(app, id);
    // If the snapshot already shows the record resolved, only its receipt appears. A Stripe cancel
    // shows the cancelled text, and anything else runs a server check.
    if (record.resolved()) {
      message(receipt(record));
    } else if (stripeCanceled) {
      message(cancelled());
    } else {
      check(record);
    }
  }

  /**
   * Adds cards for up to eight records from start onward, then a button that removes itself and
   * appends the next page. With 19 records the pages are 0–7, 8–15 and 16–18, and the last call
   * returns before adding a button because end equals the size.
   */
  private void records(
      LinearLayout scope, List<NativeWalletTopupData.Record> records, int start) {
    final int end = Math.min(records.size(), start + 8);
    // Built once per page with the app's locale tag and the device zone, so times show in local
    // time.
    DateTimeFormatter formatter =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.forLanguageTag(app.locale()))
            .withZone(ZoneId.systemDefault());
    for (int i = start; i < end; i++) {
      NativeWalletTopupData.Record record = records.get(i);
      final NativeWalletTopupData.Record selected = record;
      String when = "";
      // createdAt must be an ISO-8601 instant. If parsing fails, when stays empty and the subtitle
      // is just the status text.
      try {
        when = formatter.format(Instant.parse(record.createdAt));
      } catch (DateTimeException ignored) {
      }
      String subtitle = when.isEmpty() ? receipt(record) : receipt(record) + " · " + when;
      app.card(scope, coins(record.minor), subtitle, () -> showRecord(selected));
    }
    if (end == records.size()) {
      return;
    }
    LinearLayout more = ui.column();
    ui.add(scope, more, 0, 0);
    button(
        more,
        t("查看更多充值", "查看更多儲值", "Show more top-ups"),
        false,
        () -> {
          scope.removeView(more);
          records(scope, records, end);
        });
  }

  /**
   * Opens a dialog with the status, provider, provider order id and refunded amount, then adds
   * only the buttons the record allows. Each button dismisses the dialog before its action.
   * Nothing opens while the panel is busy or inactive.
   */
  private void showRecord(NativeWalletTopupData.Record record) {
    if (!active() || busy) {
      return;
    }
    LinearLayout body = ui.column();
    body.setPadding(app.dp(20), app.dp(8), app.dp(20), app.dp(8));
    app.text(body, receipt(record));
    if (NativeWalletTopupData.walletProvider(record.provider)) {
      app.text(body, providerName(record.provider));
    }
    if (!record.providerId.isEmpty()) {
      app.text(body, t("支付单号", "付款單號", "Payment order") + " · " + record.providerId);
    }
    if (record.refundedMinor > 0) {
      app.text(body, t("已退回", "已退回", "Refunded") + " · " + coins(record.refundedMinor));
    }
    // Created before the buttons are added so their handlers can dismiss it. The buttons go into
    // body, which is already the dialog's view.
    AlertDialog dialog =
        NativeMysticMarks.titled(
                new AlertDialog.Builder(app)
                    .setView(body)
                    .setNegativeButton(t("返回", "返回", "Back"), null),
                app,
                coins(record.minor))
            .create();
    // Continuing needs canPay, an open wallet, live mode, and either no recorded provider or the
    // same provider as this panel's channel. A record started with another provider can't be
    // resumed here.
    if (record.canPay && open() && "live".equals(record.mode)
        && (record.provider.isEmpty() || channel.equals(record.provider))) {
      button(
          body,
          "link_expired".equals(record.status)
              ? t("更新这笔充值的支付链接", "更新這筆儲值的付款連結", "Renew this top-up’s payment link")
              : t("继续这笔充值", "繼續這筆儲值", "Continue this top-up"),
          true,
          () -> {
            dialog.dismiss();
            confirmPayment(record.minor, record.id);
          });
    }
    // Checking applies to bound records that are still waiting or whose refund is pending.
    if (record.bound() && (record.waiting() || "refund_pending".equals(record.status))) {
      button(
          body,
          t("核对这笔付款", "核對這筆付款", "Check this payment"),
          false,
          () -> {
            dialog.dismiss();
            check(record);
          });
    }
    if (record.canClose && "live".equals(record.mode)) {
      button(
          body,
          t("关闭未付充值", "關閉未付儲值", "Close unpaid top-up"),
          false,
          () -> {
            dialog.dismiss();
            close(record);
          });
    }
    if (refundable(record)) {
      button(
          body,
          t("申请原路退款", "申請原路退款", "Request a refund"),
          false,
          () -> {
            dialog.dismiss();
            refund(record);
          });
    }
    dialog.show();
  }

  /**
   * Repeats the state checks, then builds a confirmation with the USD amount, the coin credit, the
   * provider, the seller when present and a verification note. For 1250 the first line reads USD
   * 12.50. Airwallex asks for a billing country first; other providers pass an empty country.
   */
  private void confirmPayment(int amountMinor, String recoveryId) {
    if (!active() || busy || !open() || !NativeWalletTopupData.validAmount(amountMinor)) {
      return;
    }
    String fullMessage =
        dollars(amountMinor)
            + "\n"
            + t("到账", "到帳", "Credit")
            + " · "
            + coins(amountMinor)
            + "\n"
            + providerName(channel);
    // The seller line is skipped when the name is empty or longer than 160 characters.
    if (!seller.isEmpty() && seller.length() <= 160) {
      fullMessage +=
          "\n"
              + t("收款与退款主体", "收款與退款主體", "Seller and refund provider")
              + " · "
              + seller;
    }
    fullMessage +=
        "\n\n"
            + t(
                "付款经服务端核实后才到账。若需换汇，最终币种、汇率和费用以付款页与发卡行为准。",
                "付款經伺服器核實後才到帳。若需換匯，最終幣別、匯率和費用以付款頁與發卡行為準。",
                "Coins are credited after the server verifies payment. Currency conversion and fees follow checkout and your card issuer.");
    confirm(
        t("确认充值", "確認儲值", "Confirm top-up"),
        fullMessage,
        t("继续付款", "繼續付款", "Continue to payment"),
        () -> {
          if ("airwallex".equals(channel)) {
            app.airwallexCheckout.chooseBillingCountry(
                billingCountry -> start(amountMinor, recoveryId, billingCountry));
          } else {
            start(amountMinor, recoveryId, "");
          }
        });
  }

  /**
   * A new top-up posts amountMinor with a persisted requestKey to the collection path. A recovery
   * posts only confirm to the record's checkout path and sends no key. The reply must be HTTP 200
   * with a session that eligibleSession accepts for this channel, amount and recovery id. The
   * wallet is then reloaded to find the bound record before a provider launches.
   */
  private void start(int amountMinor, String recoveryId, String airwallexBillingCountry) {
    if (!active() || busy || !open()) {
      return;
    }
    boolean fresh = recoveryId.isEmpty();
    // One slot per member, channel and amount, such as the member UUID followed by .stripe.1250.
    // Retrying the same amount reuses its key, while a different amount gets its own.
    String attemptSlot = memberSlot + "." + channel + "." + amountMinor;
    String requestKey = fresh ? attemptKey(attemptSlot) : "";
    // An empty key means the preference write failed, and no request is sent without one.
    if (fresh && requestKey.isEmpty()) {
      message(failed());
      return;
    }
    String path =
        fresh ? "/api/wallet/topups" : "/api/wallet/topups/" + recoveryId + "/checkout";
    JSONObject body =
        fresh
            ? object("confirm", true, "amountMinor", amountMinor, "requestKey", requestKey)
            : object("confirm", true);
    begin(t("正在核对充值付款单…", "正在核對儲值付款單…", "Checking your top-up…"));
    app.memberRequest(
        owner,
        "POST",
        path,
        body,
        data -> {
          if (!active()) {
            return;
          }
          JSONObject session = data.optJSONObject("session");
          JSONObject airwallex = data.optJSONObject("airwallex");
          if (data.optInt("_httpStatus") != 200
              || !NativeWalletTopupData.eligibleSession(session, channel, amountMinor, recoveryId)) {
            // For a new top-up, a 409 or 410 without code session_changed keeps the stored key and
            // shows the recover button instead of refreshing. The user must confirm before the key
            // is cleared. busy is reset by hand because finish() would hand off to refresh.
            if (fresh
                && (data.optInt("_httpStatus") == 409 || data.optInt("_httpStatus") == 410)
                && !"session_changed"
                    .equals(NativeWalletTopupData.string(data, "code"))) {
              busy = false;
              message(failed());
              recover(attemptSlot, requestKey);
              return;
            }
            finish(failed());
            return;
          }
          loadWallet(
              latestWallet -> {
                NativeWalletTopupData.Record record =
                    NativeWalletTopupData.record(
                        latestWallet, NativeWalletTopupData.string(session, "requestId"));
                // The session has to bind to the record named by its requestId in the freshly
                // loaded wallet.
                if (!NativeWalletTopupData.bindsRecord(session, record)) {
                  finish(failed());
                  return;
                }
                // The key is discarded only after the server's record is confirmed, so any failure
                // earlier on this path keeps it for the next attempt.
                if (fresh) {
                  discard(attemptSlot, requestKey);
                }
                // A record that is already resolved shows its receipt without launching checkout.
                if (record.resolved()) {
                  finish(receipt(record));
                  return;
                }
                if (!canLaunch(latestWallet, record)) {
                  finish(failed());
                  return;
                }
                if ("airwallex".equals(channel)) {
                  startAirwallex(session, airwallex, record, airwallexBillingCountry);
                } else if ("stripe".equals(channel)) {
                  startStripe(session, record);
                } else {
                  startPayPal(session, record);
                }
              },
              () -> finish(failed()));
        },
        error -> finish(failed()));
  }

  /**
   * Rechecks launch conditions against the freshly loaded wallet rather than the constructor
   * snapshot. This includes that its provider still equals channel and that the record can still
   * be paid.
   */
  private boolean canLaunch(JSONObject latestWallet, NativeWalletTopupData.Record record) {
    return NativeWalletTopupData.isLiveWallet(latestWallet)
        && Boolean.TRUE.equals(latestWallet.opt("topupReady"))
        && !latestWallet.optBoolean("frozen")
        && channel.equals(NativeWalletTopupData.string(latestWallet, "provider")) && record.canPay;
  }

  /**
   * Builds a card intent from the session and Airwallex data. A missing intent, or a start call
   * that returns false, falls back to the website offer. busy stays set while checkout runs and is
   * cleared in the outcome callback: -1 leads to a check, 0 to the cancelled message, and any
   * other value to the website offer.
   */
  private void startAirwallex(
      JSONObject session,
      JSONObject airwallex,
      NativeWalletTopupData.Record record,
      String billingCountry) {
    NativeAirwallexCheckout.CardIntent intent =
        NativeAirwallexCheckout.CardIntent.read(session, airwallex, record.minor);
    if (intent == null) {
      offerBrowser(record);
      return;
    }
    boolean launched =
        app.airwallexCheckout.start(
            intent,
            billingCountry,
            outcome -> {
              if (!active()) {
                return;
              }
              busy = false;
              if (outcome == -1) {
                check(record);
              } else if (outcome == 0) {
                finish(cancelled());
              } else {
                offerBrowser(record);
              }
            });
    if (!launched) {
      offerBrowser(record);
    }
  }

  /**
   * Opens the URL returned for the session as a browsable view intent and leaves a check button.
   * No return handler is attached on this path, so the user starts the check by hand. An empty
   * URL, or an activity that can't start, ends with a message.
   */
  private void startPayPal(JSONObject session, NativeWalletTopupData.Record record) {
    String url = NativeWalletTopupData.trustedPayPalUrl(session);
    if (url.isEmpty()) {
      finish(failed());
      return;
    }
    try {
      app.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(url))
              .addCategory(Intent.CATEGORY_BROWSABLE));
      // busy is cleared and no refresh runs, so the message and check button stay on screen while
      // the user is away.
      busy = false;
      message(
          t(
              "请在 PayPal 完成后回到梧问，核对这笔充值。",
              "請在 PayPal 完成後回到梧問，核對這筆儲值。",
              "After PayPal checkout, return to Wuven and check this top-up."));
      button(
          feedbackActions,
          t("核对这笔付款", "核對這筆付款", "Check this payment"),
          true,
          () -> check(record));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      finish(
          t(
              "此设备暂无法打开 PayPal。",
              "此裝置暫時無法開啟 PayPal。",
              "This device could not open PayPal."));
    }
  }

  /**
   * Shows the message and check button before opening, since checkout happens outside the panel
   * and the panel must stay usable on return. The callback given to NativeHostedCheckout.open
   * checks the record only when the panel is active and idle. If open returns false, the attempt
   * ends with a device message.
   */
  private void startStripe(JSONObject session, NativeWalletTopupData.Record record) {
    Uri uri = NativeHostedCheckout.stripePage(session);
    if (uri == null) {
      offerBrowser(record);
      return;
    }
    // Cleared before opening so that the return callback's !busy test can pass.
    busy = false;
    message(
        t(
            "付款页已在浏览器打开。付款后回到这里，会自动核对这笔充值。",
            "付款頁已在瀏覽器開啟。付款後回到這裡，會自動核對這筆儲值。",
            "Checkout opened in your browser. Come back here afterwards and this top-up is checked automatically."));
    button(
        feedbackActions,
        t("核对这笔付款", "核對這筆付款", "Check this payment"),
        true,
        () -> check(record));
    if (!NativeHostedCheckout.open(app, uri, record.id, scope, () -> {
          if (active() && !busy) {
            check(record);
          }
        })) {
      finish(
          t(
              "此设备暂时无法打开付款页。",
              "此裝置暫時無法開啟付款頁。",
              "This device couldn’t open the checkout."));
    }
  }

  /**
   * Leaves the panel idle with a website link and a check button. Stripe records get the longer
   * text saying they can only continue on the website; other providers get the short card text.
   * The link passes the record id as payment_request and is ignored while busy.
   */
  private void offerBrowser(NativeWalletTopupData.Record record) {
    busy = false;
    message(
        "stripe".equals(record.provider)
            ? t(
                "这笔充值的付款页是在官网打开的，只能在官网继续。请用同一账号登录官网，在充值记录里继续；也可以在充值记录里关闭这笔未付充值，再重新充值。",
                "這筆儲值的付款頁是在官網開啟的，只能在官網繼續。請用同一帳號登入官網，在儲值紀錄裡繼續；也可以在儲值紀錄裡關閉這筆未付儲值，再重新儲值。",
                "This top-up’s checkout was opened on the website and can only continue there. Sign in on the website with the same account and continue it from your top-up records, or close this unpaid top-up in your records and start a new one.")
            : t("可到官网继续同一笔银行卡充值。", "可到官網繼續同一筆銀行卡儲值。", "Continue this card top-up on the website."));
    button(
        feedbackActions,
        t("在官网查看这笔充值", "在官網查看這筆儲值", "View this top-up on the website"),
        false,
        () -> {
          if (active() && !busy) {
            app.site("/?page=orders&section=wallet&payment_request=" + record.id);
          }
        });
    button(
        feedbackActions,
        t("核对这笔付款", "核對這筆付款", "Check this payment"),
        true,
        () -> check(record));
  }

  /**
   * Asks the server to reconcile one bound record in a live wallet, then reloads the wallet to
   * judge the result. The provider counts as having reported only on HTTP 200 with the same
   * requestId echoed back. A non-200 reconcile still reloads, so an already resolved record ends
   * with its receipt.
   */
  private void check(NativeWalletTopupData.Record record) {
    if (!active() || busy || !record.bound() || !NativeWalletTopupData.isLiveWallet(wallet)) {
      return;
    }
    begin(
        t("正在向收款平台核对…", "正在向收款平台核對…", "Checking with the payment provider…"));
    app.memberRequest(
        owner,
        "POST",
        "/api/payments/reconcile",
        object("requestId", record.id),
        reconcile -> {
          if (!active()) {
            return;
          }
          boolean providerReported =
              reconcile.optInt("_httpStatus") == 200
                  && record.id.equals(NativeWalletTopupData.string(reconcile, "requestId"));
          loadWallet(
              latestWallet -> {
                NativeWalletTopupData.Record updated =
                    NativeWalletTopupData.record(latestWallet, record.id);
                // Fails if the record vanished, if its amount, provider or session changed, or if
                // it is unresolved and the provider did not report. An unresolved record that the
                // provider did report ends with its current status text.
                if (updated == null
                    || record.minor != updated.minor
                    || !record.provider.equals(updated.provider)
                    || !record.session.equals(updated.session)
                    || (!updated.resolved() && !providerReported)) {
                  finish(failed());
                } else {
                  finish(receipt(updated));
                }
              },
              () -> finish(failed()));
        },
        error -> finish(failed()));
  }

  /**
   * Asks for confirmation before closing an unpaid live top-up. The close itself runs through
   * change with refund set to false.
   */
  private void close(NativeWalletTopupData.Record record) {
    if (!record.canClose || !NativeWalletTopupData.isLiveWallet(wallet)) {
      return;
    }
    confirm(
        t("关闭这笔充值", "關閉這筆儲值", "Close this top-up"),
        t(
            "关闭前会核对收款方状态。已付款或正在处理的充值不会关闭。",
            "關閉前會核對收款方狀態。已付款或正在處理的儲值不會關閉。",
            "The provider is checked before closing. Paid or processing top-ups cannot be closed."),
        t("确认关闭", "確認關閉", "Confirm close"),
        () -> change(record, false));
  }

  /**
   * Confirms a refund of the remainder, minor minus refundedMinor, then runs change with refund
   * set to true.
   */
  private void refund(NativeWalletTopupData.Record record) {
    if (!record.canRefund || !record.bound() || !NativeWalletTopupData.isLiveWallet(wallet)) {
      return;
    }
    confirm(
        t("退回未使用的充值款", "退回未使用的儲值款", "Refund an unused top-up"),
        coins(record.minor - record.refundedMinor)
            + "\n"
            + NativeCoins.settled(app)
            + "\n\n"
            + t(
                "未使用款项的退款申请由平台处理，获准后退回原支付方式。处理期间这笔余额暂不可用，原支付手续费可能不退还。",
                "未使用款項的退款申請由平台處理，獲准後退回原付款方式。處理期間這筆餘額暫不可用，原付款手續費可能不予退還。",
                "Wuven handles refund requests for unused funds and returns approved refunds to the original payment method. The coins are held while it is processed. Fees may not be returned."),
        t("确认退款申请", "確認退款申請", "Confirm refund request"),
        () -> change(record, true));
  }

  /**
   * Reloads the wallet first. It aborts unless the record still has the same amount, refunded
   * amount, session and provider, and still allows the chosen action, so a record that changed
   * after the dialog opened is never acted on. A refund posts sessionId to the refund path and a
   * close posts to the record's close path. On HTTP 200 the wallet is reloaded again to report the
   * new status.
   */
  private void change(NativeWalletTopupData.Record record, boolean refund) {
    if (!active() || busy) {
      return;
    }
    begin(
        t(
            "正在确认这笔充值的状态…",
            "正在確認這筆儲值的狀態…",
            "Checking the status of this top-up…"));
    loadWallet(
        latestWallet -> {
          NativeWalletTopupData.Record current =
              NativeWalletTopupData.record(latestWallet, record.id);
          if (current == null
              || record.minor != current.minor
              || record.refundedMinor != current.refundedMinor
              || !record.session.equals(current.session)
              || !record.provider.equals(current.provider)
              || (refund ? !current.canRefund || !current.bound() : !current.canClose)) {
            finish(failed());
            return;
          }
          String path =
              refund
                  ? "/api/payments/refund"
                  : "/api/wallet/topups/" + record.id + "/close";
          JSONObject body =
              refund
                  ? object("sessionId", record.session, "confirm", true)
                  : object("confirm", true);
          app.memberRequest(
              owner,
              "POST",
              path,
              body,
              data -> {
                if (!active()) {
                  return;
                }
                if (data.optInt("_httpStatus") != 200) {
                  finish(failed());
                  return;
                }
                loadWallet(
                    updatedWallet -> {
                      NativeWalletTopupData.Record updated =
                          NativeWalletTopupData.record(updatedWallet, record.id);
                      // Only a missing record or a changed amount counts as failure here. Any
                      // status, even an unchanged one, is reported as its receipt.
                      finish(updated == null || updated.minor != record.minor ? failed() : receipt(updated));
                    },
                    () -> finish(failed()));
              },
              error -> finish(failed()));
        },
        () -> finish(failed()));
  }

  /**
   * Fetches the member's wallet and accepts it only with HTTP 200, a live wallet and a topups
   * array; anything else runs failure. When the panel is no longer active, neither callback runs.
   */
  private void loadWallet(Consumer<JSONObject> loaded, Runnable failure) {
    app.memberRequest(
        owner,
        "GET",
        "/api/wallet",
        null,
        data -> {
          if (!active()) {
            return;
          }
          if (data.optInt("_httpStatus") != 200
              || !NativeWalletTopupData.isLiveWallet(data)
              || data.optJSONArray("topups") == null) {
            failure.run();
          } else {
            loaded.accept(data);
          }
        },
        error -> {
          if (active()) {
            failure.run();
          }
        });
  }

  /**
   * Returns the stored key for the slot when it passes NativeWalletTopupData.uuid, and otherwise
   * stores a new random UUID. commit is used instead of apply so the write is known to have
   * succeeded before the key is sent. A failed write returns an empty string.
   */
  private String attemptKey(String attemptSlot) {
    String current = attempts.getString(attemptSlot, "");
    if (NativeWalletTopupData.uuid(current)) {
      return current;
    }
    String next = UUID.randomUUID().toString();
    return attempts.edit().putString(attemptSlot, next).commit() ? next : "";
  }

  /**
   * Removes the slot only if it still holds this key, so a different key stored for the same slot
   * meanwhile is left alone.
   */
  private void discard(String attemptSlot, String requestKey) {
    if (requestKey.equals(attempts.getString(attemptSlot, ""))) {
      attempts.edit().remove(attemptSlot).apply();
    }
  }

  /**
   * Adds a button that, after a second confirmation, clears the local retry key and refreshes with
   * no message. The next attempt for that slot then gets a new key.
   */
  private void recover(String attemptSlot, String requestKey) {
    if (!active()) {
      return;
    }
    button(
        feedbackActions,
        t(
            "原充值已核对，准备另一笔",
            "原儲值已核對，準備另一筆",
            "I checked the original top-up. Start another."),
        false,
        () ->
            confirm(
                t(
                    "准备另一笔充值",
                    "準備另一筆儲值",
                    "Prepare another top-up"),
                t(
                    "请先核对充值记录。继续只会清除本机重试标识，新的付款仍需确认。",
                    "請先核對儲值紀錄。繼續只會清除本機重試標識，新的付款仍需確認。",
                    "Check your top-up records first. This clears only the device’s retry key. Any new payment still needs confirmation."),
                t("继续", "繼續", "Continue"),
                () -> {
                  discard(attemptSlot, requestKey);
                  finish("");
                }));
  }

  /**
   * New payments need a live wallet, a supported provider, topupReady exactly true and no frozen
   * flag. This uses the constructor snapshot, and canLaunch repeats the check on fresh data.
   */
  private boolean open() {
    return NativeWalletTopupData.isLiveWallet(wallet)
        && NativeWalletTopupData.walletProvider(channel)
        && Boolean.TRUE.equals(wallet.opt("topupReady"))
        && !wallet.optBoolean("frozen");
  }

  /**
   * Guards every callback and action: the panel must still be attached, and the activity must be
   * neither finishing nor destroyed.
   */
  private boolean active() {
    return scope.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed();
  }

  /**
   * Marks a request in flight and clears old action buttons so that none of them can start a
   * second request.
   */
  private void begin(String message) {
    busy = true;
    feedbackActions.removeAllViews();
    message(message);
  }

  /**
   * Clears busy and passes the message to the refresh callback, but only while the panel is
   * active.
   */
  private void finish(String message) {
    busy = false;
    if (active()) {
      refresh.accept(message);
    }
  }

  /**
   * An empty string hides the feedback line.
   */
  private void message(String text) {
    feedback.setText(text);
    feedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Does nothing while busy or inactive. The positive button checks again at tap time, since state
   * may change while the dialog is open.
   */
  private void confirm(String title, String message, String action, Runnable run) {
    if (!active() || busy) {
      return;
    }
    NativeMysticMarks.titled(
            new AlertDialog.Builder(app)
                .setMessage(message)
                .setNegativeButton(t("返回", "返回", "Back"), null)
                .setPositiveButton(
                    action,
                    (dialog, which) -> {
                      if (active() && !busy) {
                        run.run();
                      }
                    }),
            app,
            title)
        .show();
  }

  private void button(
      LinearLayout parent, String text, boolean primary, Runnable action) {
    TextView view = ui.button(text, primary, 13, action);
    ui.add(parent, view, 4, 4);
  }

  /**
   * Maps a record status to user text. Any status not listed shows the awaiting-verification text.
   */
  private String receipt(NativeWalletTopupData.Record record) {
    switch (record.status) {
      case "paid":
        return t("充值已到账", "儲值已到帳", "Top-up credited");
      case "refunded":
        return t("已原路退款", "已原路退款", "Refunded to the original payment method");
      case "partially_refunded":
        return t("已部分退款", "已部分退款", "Partially refunded");
      case "refund_pending":
        return t("原路退款处理中", "原路退款處理中", "Refund processing");
      case "cancelled":
        return t("该笔充值已关闭", "該筆儲值已關閉", "This top-up is closed");
      case "link_expired":
        return t("付款链接已过期", "付款連結已過期", "Payment link expired");
      case "processing":
        return t(
            "支付处理中，尚未核实到账",
            "付款處理中，尚未核實到帳",
            "Payment processing. Credit is not verified yet.");
      case "failed":
        return t("付款尚未完成", "付款尚未完成", "Payment incomplete");
      case "expired":
        return t("支付会话已过期", "付款工作階段已過期", "Payment session expired");
      case "pending":
        return t("待付款", "待付款", "Awaiting payment");
      default:
        return t("待核实", "待核實", "Awaiting verification");
    }
  }

  private String failed() {
    return t(
        "暂未核实这笔充值。若已扣款，请核对原记录。",
        "暫未核實這筆儲值。若已扣款，請核對原紀錄。",
        "This top-up could not be verified. If charged, check the original record.");
  }

  private String cancelled() {
    return t(
        "已退出付款。可继续原充值，或核对此前的支付。",
        "已退出付款。可繼續原儲值，或核對先前的付款。",
        "Checkout closed. You can continue the top-up or check a previous payment.");
  }

  /**
   * Any id other than stripe or airwallex, including an empty one, displays as PayPal.
   */
  private String providerName(String provider) {
    if ("stripe".equals(provider)) {
      return "Stripe";
    }
    if ("airwallex".equals(provider)) {
      return "Airwallex";
    }
    return "PayPal";
  }

  private String coins(int minor) {
    return NativeCoins.of(app, minor);
  }

  private static String dollars(int minor) {
    return "USD " + decimal(minor);
  }

  /**
   * Scale 2 turns hundredths into a plain decimal: 1250 gives 12.50, so dollars returns USD 12.50,
   * and 5 gives 0.05.
   */
  private static String decimal(int minor) {
    return BigDecimal.valueOf(minor, 2).toPlainString();
  }

  private String t(String simplified, String traditional, String englishText) {
    return app.t(simplified, traditional, englishText);
  }

  /**
   * Builds a JSONObject from alternating key and value arguments; keys must be Strings and the
   * count must be even. A JSONException from put is rethrown unchecked, so callers need no try
   * block.
   */
  private static JSONObject object(Object... values) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) {
        object.put((String) values[i], values[i + 1]);
      }
      return object;
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }
}
