/*
 * Runs the in-app consultation booking flow. It decides whether a project can be booked, collects
 * and submits a new booking, and shows an existing booking with its quote, payment, service-time
 * and change actions. Every server call goes through request(), which turns session changes and
 * non-2xx replies into short failure codes; error() maps those codes to localized text.
 * BookingForm posts a booking and hands the new id to open(), which builds a BookingPage. The page
 * keeps the last verified response in one field, rebuilds its whole view from it after each call
 * and allows one call at a time. Before any checkout opens, the returned payment session is
 * checked against the booking or timing for amount, request id and provider, and the payment is
 * reconciled when the user comes back.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeBooking {
  private static final String BOOKINGS = "/api/consultation-bookings";
  /**
   * Every time shown or picked here uses this fixed offset rather than the device zone, so pick(),
   * date() and the list dates all agree with each other; date() appends "(UTC+8)" to make the zone
   * visible to the user.
   */
  private static final ZoneOffset SERVICE_ZONE = ZoneOffset.ofHours(8);
  /**
   * Payment buttons appear in this order in paymentChoices, and a provider missing from this array
   * is never offered, even if the server's provider config lists it.
   */
  private static final String[] PAYMENT_PROVIDERS = { "airwallex", "stripe", "paypal" };

  private final NativeActivity activity;

  NativeBooking(NativeActivity activity) {
    this.activity = activity;
  }

  /**
   * Gatekeeper for both the booking entry point and start(): every condition must hold. Missing
   * "active" flags count as true, but the booking status must be literally "open" on both objects,
   * both ids must be short identifiers, the project must name this advisor, it must carry a
   * positive revision, and at least one rate must pass the rates() filter. An empty rate list
   * alone is enough to block booking.
   */
  static boolean available(JSONObject advisor, JSONObject project) {
    return "human".equals(text(project, "kind"))
      && "open".equals(text(project, "bookingStatus"))
      && "open".equals(text(advisor, "bookingStatus"))
      && advisor.optBoolean("active", true)
      && project.optBoolean("active", true)
      && identifier(text(advisor, "id"))
      && identifier(text(project, "id"))
      && text(advisor, "id").equals(text(project, "advisorId"))
      && project.optInt("revision", 0) > 0
      && !rates(project).isEmpty();
  }

  /**
   * Opens a detail page that shows a loading panel, resolves the signed-in member, and only then
   * replaces the panel with a BookingForm. Calling it for an unavailable project does nothing, so
   * the form can rely on a non-empty rate list.
   */
  void start(JSONObject advisor, JSONObject project, String advisorName, String projectTitle) {
    if (!available(advisor, project)) return;
    activity.detail(t("预约咨询", "預約諮詢", "Book a consultation"), page -> {
      activity.heading(page, projectTitle, advisorName);
      LinearLayout status = activity.panel(page);
      loading(status);
      member(status, user -> new BookingForm(status, advisor, project, user));
    });
  }

  void open(String bookingId) {
    open(bookingId, "");
  }

  /**
   * An empty ownerId skips the owner check. A non-empty one must equal the signed-in userId, or
   * the page only tells the user to reopen the booking, so a link meant for one account never
   * loads under another. The pull-to-refresh hook and the first load share the same BookingPage
   * instance, so they share its busy flag.
   */
  void open(String bookingId, String ownerId) {
    if (!identifier(bookingId)) return;
    activity.detail(t("预约详情", "預約詳情", "Booking details"), page -> member(page, user -> {
      String realOwner = text(user, "userId");
      if (!ownerId.isEmpty() && !ownerId.equals(realOwner)) {
        activity.text(page, t(
          "请返回个人页后重新打开预约。",
          "請返回個人頁後重新開啟預約。",
          "Return to Me and open the booking again."
        ));
        return;
      }
      BookingPage details = new BookingPage(page, realOwner, bookingId);
      NativePullRefresh.attach(activity, page, details::load);
      details.load();
    }));
  }

  /**
   * Fetches the current account. Any non-2xx reply or transport failure shows a retry button that
   * calls this method again with the same callback. A 2xx reply without a userId means the user is
   * signed out, so it shows a sign-in prompt instead of calling onReady.
   */
  private void member(LinearLayout page, Consumer<JSONObject> onReady) {
    activity.get("/api/me", me -> {
      if (!ok(me)) {
        memberFailure(page, () -> member(page, onReady));
        return;
      }
      JSONObject account = me.optJSONObject("user");
      if (!text(account, "userId").isEmpty()) {
        onReady.accept(account);
        return;
      }
      page.removeAllViews();
      activity.text(page, t("请登录后继续预约。", "請登入後繼續預約。", "Sign in to continue."));
      activity.action(page, t("前往我的", "前往我的", "Go to Me"),
        () -> activity.select(4));
    }, failure -> memberFailure(page, () -> member(page, onReady)));
  }

  private void memberFailure(LinearLayout page, Runnable retry) {
    message(page, error("network"));
    activity.action(page, t("重试", "重試", "Retry"), retry);
  }

  /**
   * Every member call goes through here. A "session_changed" code becomes the failure "member"
   * even when the HTTP status is 2xx, so a mid-flow account switch never reaches the success path.
   * Other non-2xx replies become "http-" plus the status; a missing status reads as 0, giving
   * "http-0". Transport failures are passed straight to the failure consumer unchanged.
   */
  private void request(String ownerId, String method, String path, JSONObject body,
      Consumer<JSONObject> consumer, Consumer<String> failure) {
    activity.memberRequest(ownerId, method, path, body, response -> {
      int status = response.optInt("_httpStatus", 0);
      if ("session_changed".equals(text(response, "code"))) {
        failure.accept("member");
        return;
      }
      if (ok(response)) consumer.accept(response);
      else failure.accept("http-" + status);
    }, failure);
  }

  /**
   * The HTTP status is carried inside the JSON as "_httpStatus". If it is absent, the default 0
   * makes the response count as a failure.
   */
  private static boolean ok(JSONObject value) {
    int status = value.optInt("_httpStatus", 0);
    return status >= 200 && status < 300;
  }

  // The session must match the booking (or the timing it pays for) in amount, request and provider.
  private static boolean sessionBound(JSONObject session, JSONObject booking,
      JSONObject timing, int total) {
    // Both the booking and the session must be USD and live, and the session amount must equal
    // total exactly. A booking with no mode passes, but any other non-live mode fails.
    if (session == null || total <= 0 || !nativeService(booking)
        || !"USD".equals(text(booking, "currency"))
        || !"USD".equals(text(session, "currency"))
        || !"live".equals(text(session, "mode"))
        || session.optInt("amountMinor", -1) != total) return false;
    String bookingMode = text(booking, "mode");
    if (!bookingMode.isEmpty() && !"live".equals(bookingMode)) return false;
    // For a booking payment the expected values come from the booking's amountMinor and
    // paymentRequestId; for a service-time payment they come from the timing's feeMinor and
    // requestId. In both cases the embedded paymentSession copy is compared field by field against
    // the returned session.
    JSONObject expected = timing != null ? timing : booking;
    if (expected.optInt(timing == null ? "amountMinor" : "feeMinor", -1) != total) return false;
    JSONObject copy = expected.optJSONObject("paymentSession");
    String expectedRequest = text(expected, timing == null ? "paymentRequestId" : "requestId");
    String requestId = text(session, "requestId");
    String sessionId = text(session, "id");
    // If the expected object has no paymentSession copy, text(copy, "id") is empty and the id
    // comparison fails before copy.optInt is reached, so a missing copy returns false rather than
    // throwing.
    return identifier(expectedRequest) && expectedRequest.equals(requestId)
      && identifier(sessionId) && sessionId.equals(text(copy, "id"))
      && expectedRequest.equals(text(copy, "requestId"))
      && copy.optInt("amountMinor", -1) == total
      && "USD".equals(text(copy, "currency"))
      && text(session, "provider").equals(text(copy, "provider"))
      && text(session, "providerId").equals(text(copy, "providerId"))
      && text(session, "checkoutUrl").equals(text(copy, "checkoutUrl"))
      && "live".equals(text(copy, "mode"));
  }

  /**
   * Stripe URLs are built by NativeHostedCheckout. Any other provider gets a checkout URL only if
   * it is https on the default port with no user info, the provider is "paypal", the host is the
   * PayPal host, the path is exactly "/checkoutnow", and exactly one token parameter equals
   * providerId. Otherwise it returns null, including when the URL cannot be parsed.
   */
  private static Uri hostedUrl(JSONObject session) {
    if ("stripe".equals(text(session, "provider"))) return NativeHostedCheckout.stripePage(session);
    try {
      String raw = text(session, "checkoutUrl");
      URI uri = URI.create(raw);
      if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
          || uri.getPort() != -1 || !"paypal".equals(text(session, "provider"))
          || !"www.paypal.com".equals(uri.getHost())
          || !"/checkoutnow".equals(uri.getRawPath())) return null;
      Uri parsed = Uri.parse(raw);
      List<String> tokens = parsed.getQueryParameters("token");
      String providerId = text(session, "providerId");
      return !providerId.isEmpty() && tokens.size() == 1
        && providerId.equals(tokens.get(0)) ? parsed : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Treats a booking as an in-app service when its project snapshot offers audio, video or text,
   * or has no serviceAccess key at all. A serviceAccess object with any other channel, or a
   * booking with no snapshot, is excluded from native payment.
   */
  private static boolean nativeService(JSONObject booking) {
    JSONObject snapshot = booking == null ? null : booking.optJSONObject("projectSnapshot");
    if (snapshot == null) return false;
    JSONObject access = snapshot.optJSONObject("serviceAccess");
    String channel = text(access, "channel");
    return "audio".equals(channel) || "video".equals(channel)
      || "text".equals(channel) || !snapshot.has("serviceAccess");
  }

  private static boolean offeredChannel(String channel) {
    return "audio".equals(channel) || "video".equals(channel) || "text".equals(channel);
  }

  /**
   * Stricter than onlinePaid(): it also needs an in-app service and USD, and refundedMinor must be
   * present and equal to 0, because a missing value defaults to -1 here. A pending payment review
   * also blocks it. Only a booking that passes this gets the service-time section.
   */
  private static boolean paid(JSONObject booking) {
    int total = booking.optInt("amountMinor", 0);
    String bookingStatus = text(booking, "status");
    JSONObject soulDive = booking.optJSONObject("soulDive");
    return nativeService(booking) && "USD".equals(text(booking, "currency")) && total > 0
      && "paid".equals(text(booking, "paymentStatus"))
      && ("paid".equals(bookingStatus) || "confirmed".equals(bookingStatus)
        || "completed".equals(bookingStatus))
      && booking.optInt("collectedMinor", 0) >= total
      && booking.optInt("refundedMinor", -1) == 0
      && (soulDive == null || !soulDive.optBoolean("paymentReviewRequired"));
  }

  /**
   * Because && binds tighter than ||, a booking without a soulDive object is always inside the
   * window. A soulDive booking is inside it only if the payment has not expired, no review is
   * pending, a scheduled time exists, and paymentDueAt parses and is still in the future.
   */
  private static boolean paymentWindow(JSONObject booking) {
    JSONObject soulDive = booking.optJSONObject("soulDive");
    return soulDive == null || !soulDive.optBoolean("paymentExpired")
      && !soulDive.optBoolean("paymentReviewRequired")
      && !text(soulDive, "scheduledAt").isEmpty()
      && future(text(soulDive, "paymentDueAt"));
  }

  /**
   * An empty or malformed timestamp counts as not in the future, so a missing deadline closes the
   * window rather than keeping it open.
   */
  private static boolean future(String value) {
    try {
      return Instant.parse(value).isAfter(Instant.now());
    } catch (DateTimeException ignored) {
      return false;
    }
  }

  /**
   * Session states in which a checkout may be reopened or started again; any other status hides
   * the provider buttons for that session.
   */
  private static boolean canResume(String sessionStatus) {
    return "creating".equals(sessionStatus)
      || "unpaid".equals(sessionStatus)
      || "failed".equals(sessionStatus);
  }

  static List<JSONObject> offeredRates(JSONObject project) {
    return project == null ? new ArrayList<>() : rates(project);
  }

  /**
   * Keeps only active rates with an offered channel, a positive price, a positive revision and a
   * positive duration. For text rates the duration is validHours; for audio and video it is
   * minutes. For example, a text rate with minutes 30 but validHours 0 is dropped.
   */
  private static List<JSONObject> rates(JSONObject project) {
    List<JSONObject> values = new ArrayList<>();
    for (JSONObject rate : objects(project.optJSONArray("serviceRates"))) {
      String channel = text(rate, "channel");
      int duration = "text".equals(channel)
        ? rate.optInt("validHours", 0) : rate.optInt("minutes", 0);
      if (offeredChannel(channel) && rate.optBoolean("active", false)
          && rate.optInt("priceMinor", 0) > 0 && duration > 0
          && rate.optInt("revision", 0) > 0) values.add(rate);
    }
    return values;
  }

  /**
   * Turns a delay into a label by picking the largest exact unit. 0 reads "as soon as possible",
   * 2880 gives "2 days later", 120 gives "2 hours later", and 90 is not a whole number of hours,
   * so it falls back to "90 min later". A zero fee reads "No extra fee"; any other fee is shown as
   * "+ amount".
   */
  private String optionLabel(int minutes, int feeMinor) {
    String when;
    if (minutes == 0) when = t("尽快开始", "儘快開始", "Start as soon as possible");
    else if (minutes % 1440 == 0) {
      int days = minutes / 1440;
      when = days + t(" 天后", " 天後", days == 1 ? " day later" : " days later");
    } else if (minutes % 60 == 0) {
      int hours = minutes / 60;
      when = hours + t(" 小时后", " 小時後", hours == 1 ? " hour later" : " hours later");
    } else when = minutes(minutes) + t("后", "後", " later");
    return when + " · " + (feeMinor == 0
      ? t("无补价", "無補價", "No extra fee") : "+ " + money(feeMinor));
  }

  /**
   * Prefers the snapshot's translation for the current locale, then the stored projectTitle, then
   * a generic label, so older bookings without translations still get a title.
   */
  private String bookingTitle(JSONObject booking) {
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    JSONObject copy = snapshot != null
      ? snapshot.optJSONObject("translations") : null;
    String localized = text(copy != null ? copy.optJSONObject(activity.locale()) : null, "title");
    String saved = text(booking, "projectTitle");
    if (!localized.isEmpty()) return localized;
    return saved.isEmpty()
      ? t("真人咨询", "真人諮詢", "Human consultation") : saved;
  }

  /**
   * Builds one tappable summary card for the booking list. The whole card is focusable and opens
   * the booking through the supplied runnable, so the caller decides what opening means.
   */
  void listRow(LinearLayout page, JSONObject booking, Runnable open) {
    LinearLayout row = activity.column();
    row.setPadding(activity.dp(14), activity.dp(13), activity.dp(14), activity.dp(13));
    row.setBackground(activity.glassClick(16));
    activity.lift(row);
    row.setFocusable(true);
    row.setOnClickListener(view -> open.run());

    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView tag = NativeAdvisorKit.tag(activity, status(booking));
    tag.setTextSize(11);
    tag.setPadding(activity.dp(8), activity.dp(3), activity.dp(8), activity.dp(3));
    top.addView(tag);
    String reference = text(booking, "reference");
    TextView number = activity.label(reference, 11, activity.muted(), false);
    number.setTypeface(Typeface.MONOSPACE);
    number.setSingleLine();
    number.setPadding(activity.dp(8), 0, activity.dp(8), 0);
    top.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(activity.label("→", 12, activity.muted(), false));
    row.addView(top);

    TextView title = activity.label(bookingTitle(booking), 18, activity.ink(), false);
    title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setPadding(0, activity.dp(9), 0, activity.dp(3));
    row.addView(title);
    String advisor = text(booking, "advisorName");
    if (!advisor.isEmpty()) row.addView(activity.label(advisor, 12, activity.muted(), false));

    LinearLayout meta = new LinearLayout(activity);
    meta.setGravity(Gravity.BOTTOM);
    meta.setPadding(0, activity.dp(9), 0, 0);
    // isNull is true for a missing key as well as an explicit null, so both show "Quote pending"
    // rather than a zero amount.
    int total = booking.isNull("amountMinor") ? -1 : booking.optInt("amountMinor", -1);
    meta.addView(figure(t("应付金额", "應付金額", "Amount"),
      total >= 0 ? money(total) : t("待报价", "待報價", "Quote pending"), activity.gold(), true));
    meta.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(14), 1));
    meta.addView(figure(t("付款状态", "付款狀態", "Payment"),
      paymentStatus(text(booking, "paymentStatus")), activity.ink(), false));
    meta.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    // The created date is shown only if it parses as an offset timestamp; a bad value just leaves
    // the date slot empty.
    Instant createdAt = parse(text(booking, "createdAt"));
    if (createdAt != null) meta.addView(activity.label(
      DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(activity.locale()))
        .withZone(SERVICE_ZONE).format(createdAt), 11, activity.muted(), false));
    row.addView(meta);

    // Passing no timing means only fulfilment.startAt or soulDive.scheduledAt can produce a
    // scheduled line in the list.
    String confirmedStart = startAt(booking, null);
    if (!confirmedStart.isEmpty()) {
      TextView start = activity.label("◷ " + t("已约 ", "已約 ", "Scheduled ")
        + date(confirmedStart), 11, activity.muted(), false);
      start.setPadding(0, activity.dp(8), 0, 0);
      row.addView(start);
    }

    LinearLayout.LayoutParams params =
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, activity.dp(5), 0, activity.dp(7));
    page.addView(row, params);
  }

  private LinearLayout figure(String label, String value, int color, boolean primary) {
    LinearLayout figure = activity.column();
    figure.addView(activity.label(label, 10, activity.muted(), false));
    TextView text = activity.label(value, primary ? 13 : 12, color, primary);
    text.setPadding(0, activity.dp(3), 0, 0);
    figure.addView(text);
    return figure;
  }

  /**
   * Review and expiry flags on a soulDive booking take priority over the plain status. A paid
   * booking whose snapshot still needs a start time to be chosen reads "choose a time" until a
   * fulfilment exists. Otherwise the status maps one to one, and an empty status is treated as
   * awaiting_quote.
   */
  String status(JSONObject booking) {
    JSONObject soulDive = booking.optJSONObject("soulDive");
    String value = text(booking, "status");
    if (value.isEmpty()) value = "awaiting_quote";
    if (soulDive != null && soulDive.optBoolean("paymentReviewRequired"))
      return t("付款与时段待核对", "付款與時段待核對", "Payment and timing under review");
    if ("pending_payment".equals(value) && soulDive != null
        && soulDive.optBoolean("paymentExpired"))
      return t("付款时限已过", "付款時限已過", "Payment window expired");
    if ("awaiting_quote".equals(value) && soulDive != null)
      return t("等待老师确认时段", "等待老師確認時段", "Waiting for your expert to confirm a time");
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    // Uses the same condition as showTiming's selectable check, so the list label and the detail
    // page agree on when a service time still has to be chosen.
    boolean choosesTime = soulDive == null && snapshot != null
      && snapshot.optInt("startFlowVersion") == 1
      && !objects(snapshot.optJSONArray("startOptions")).isEmpty();
    if ("paid".equals(value) && onlinePaid(booking) && choosesTime
        && booking.optJSONObject("fulfilment") == null)
      return t("已付款，待选时间", "已付款，待選時間", "Paid · choose a time");
    return switch (value) {
      case "awaiting_quote" -> t("等待平台报价", "等待平台報價", "Waiting for Wuven’s quote");
      case "quoted" -> t("待确认报价", "待確認報價", "Quote ready to confirm");
      case "pending_payment" -> t("待付款", "待付款", "Awaiting payment");
      case "paid" -> t("已付款，待达人接单", "已付款，待達人接單", "Paid · waiting for your expert");
      case "confirmed" -> t("已确认安排", "已確認安排", "Confirmed");
      case "completed" -> t("咨询已完成", "諮詢已完成", "Completed");
      case "cancelled" -> t("预约已取消", "預約已取消", "Cancelled");
      default -> t("状态待更新", "狀態待更新", "Status unavailable");
    };
  }

  /**
   * Any unknown or empty payment status, including "unpaid", is shown as Unpaid.
   */
  String paymentStatus(String value) {
    return switch (value) {
      case "paid" -> t("已付款", "已付款", "Paid");
      case "processing" -> t("等待支付确认", "等待支付確認", "Confirming payment");
      case "partially_refunded" -> t("部分退款", "部分退款", "Partly refunded");
      case "refunded" -> t("已退款", "已退款", "Refunded");
      default -> t("未付款", "未付款", "Unpaid");
    };
  }

  /**
   * Unlike paid(), a missing refundedMinor defaults to 0 here, and the currency and service
   * channel are not checked; only the status label uses this.
   */
  private static boolean onlinePaid(JSONObject booking) {
    int total = booking.optInt("amountMinor", 0);
    String status = text(booking, "status");
    return total > 0
      && "paid".equals(text(booking, "paymentStatus"))
      && booking.optInt("collectedMinor", 0) >= total
      && booking.optInt("refundedMinor", 0) == 0
      && ("paid".equals(status) || "confirmed".equals(status) || "completed".equals(status));
  }

  /**
   * Cancellation is offered only before any payment: an early status, an empty or unpaid payment
   * status, no payment session at all, and a positive revision to send with the PATCH.
   */
  private static boolean canCancel(JSONObject booking) {
    String status = text(booking, "status");
    String paymentStatus = text(booking, "paymentStatus");
    return ("awaiting_quote".equals(status) || "quoted".equals(status)
      || "pending_payment".equals(status))
      && (paymentStatus.isEmpty() || "unpaid".equals(paymentStatus))
      && booking.optJSONObject("paymentSession") == null
      && booking.optInt("revision", 0) > 0;
  }

  /**
   * Refunds are offered only outside the soulDive flow, when the server flags the booking as
   * eligible and there is a session id for the refund call.
   */
  private static boolean canRefund(JSONObject booking) {
    return booking.optJSONObject("soulDive") == null
      && booking.optBoolean("refundEligible", false)
      && identifier(text(booking.optJSONObject("paymentSession"), "id"));
  }

  /**
   * The fulfilment start wins over the soulDive scheduled time, and a confirmed timing's startAt
   * is used only when neither exists. An unconfirmed timing never sets a start.
   */
  private static String startAt(JSONObject booking, JSONObject timing) {
    String fulfilmentStart = text(booking.optJSONObject("fulfilment"), "startAt");
    if (fulfilmentStart.isEmpty())
      fulfilmentStart = text(booking.optJSONObject("soulDive"), "scheduledAt");
    if (fulfilmentStart.isEmpty() && "confirmed".equals(text(timing, "status")))
      return text(timing, "startAt");
    return fulfilmentStart;
  }

  /**
   * Returns a calendar slot only for paid or confirmed bookings that are not under review and, if
   * a fulfilment exists, are in "scheduled" mode. The length comes from the snapshot's duration
   * text and falls back to 60 minutes. A session whose end has already passed yields null, which
   * hides the calendar button.
   */
  private static Instant[] calendarSlot(JSONObject booking, String startAt) {
    String status = text(booking, "status");
    JSONObject soulDive = booking.optJSONObject("soulDive");
    JSONObject fulfilment = booking.optJSONObject("fulfilment");
    if (!"paid".equals(status) && !"confirmed".equals(status)) return null;
    if (soulDive != null && soulDive.optBoolean("paymentReviewRequired")) return null;
    if (fulfilment != null && !"scheduled".equals(text(fulfilment, "mode"))) return null;
    Instant start = parse(startAt);
    if (start == null) return null;
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    Integer duration = sessionMinutes(snapshot != null
      ? snapshot.optString("duration", "") : "");
    Instant end = start.plus(duration == null ? 60 : duration, ChronoUnit.MINUTES);
    return end.isAfter(Instant.now()) ? new Instant[] { start, end } : null;
  }

  /**
   * Reads the first number and unit in free text. For example, "1.5 小时" gives 90, "45 mins" gives
   * 45 and "2 hrs" gives 120. The result is rounded and kept only between 10 and 600 minutes;
   * anything outside that range, or text with no match, returns null.
   */
  static Integer sessionMinutes(String duration) {
    Matcher matcher = Pattern.compile(
      "(\\d+(?:\\.\\d+)?)\\s*(?:个|個)?\\s*(分钟|分鐘|小时|小時|hours?|hrs?|minutes?|mins?)",
      Pattern.CASE_INSENSITIVE).matcher(duration == null ? "" : duration);
    if (!matcher.find()) return null;
    try {
      double amount = Double.parseDouble(matcher.group(1));
      String unit = matcher.group(2).toLowerCase(Locale.ROOT);
      // Units starting with "小" or "h" are hours; every other accepted unit is minutes.
      int minutes = (int) Math.round(unit.startsWith("小") || unit.startsWith("h")
        ? amount * 60 : amount);
      return minutes >= 10 && minutes <= 600 ? minutes : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Hands the slot to the system calendar insert screen with a title, description and alarm flag,
   * so the app itself writes nothing to the calendar. If no app handles the intent, or it is
   * refused, a short toast is shown instead.
   */
  private void addToCalendar(JSONObject booking, Instant[] slot) {
    String advisorName = text(booking, "advisorName");
    String title = t("梧问", "梧問", "Wuven") + " · " + bookingTitle(booking)
      + (advisorName.isEmpty() ? "" : " · " + advisorName);
    String link = "https://consult.example/?page=orders&section=consultations&booking="
      + Uri.encode(text(booking, "id"));
    Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
      .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, slot[0].toEpochMilli())
      .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, slot[1].toEpochMilli())
      .putExtra(CalendarContract.Events.TITLE, title)
      .putExtra(CalendarContract.Events.DESCRIPTION, t(
        "预约详情见梧问「我的咨询」。", "預約詳情見梧問「我的諮詢」。",
        "Details are in My consultations in Wuven.")
        + "\n" + link)
      .putExtra(CalendarContract.Events.HAS_ALARM, 1);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(activity, t("这台设备没有可用的日历应用。",
        "這台裝置沒有可用的行事曆應用程式。",
        "No calendar app is available on this device."), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Works out the voucher saving in minor units. Amounts below the larger of 2 and minAmountMinor
   * get nothing. A "price" voucher lowers the amount to a final price. "fixed" and percentage
   * vouchers are capped by maxDiscountMinor when it is positive, and always by amount - 1 so at
   * least one minor unit is left to pay. Example: amount 10000 and percentBps 2000 give a
   * candidate of 2000; maxDiscountMinor 1500 lowers it to 1500.
   */
  private static int discount(int amount, JSONObject terms) {
    if (amount < Math.max(2, terms.optInt("minAmountMinor", 0))) return 0;
    String kind = text(terms, "kind");
    int discount;
    if ("price".equals(kind)) {
      int finalPrice = terms.optInt("amountMinor", 0);
      discount = finalPrice > 0 && amount > finalPrice ? amount - finalPrice : 0;
    } else {
      int candidate = "fixed".equals(kind)
        ? terms.optInt("amountMinor", 0)
        : (int) ((long) amount * terms.optInt("percentBps", 0) / 10_000);
      discount = Math.max(0, Math.min(Math.min(candidate,
        terms.optInt("maxDiscountMinor", 0) > 0
          ? terms.optInt("maxDiscountMinor", 0) : candidate), amount - 1));
    }
    return discount;
  }

  /**
   * Like bookingTitle, this takes the locale's translated field when it is non-empty and otherwise
   * the untranslated snapshot field.
   */
  private String snapshotCopy(JSONObject snapshot, String field) {
    JSONObject copy = snapshot == null ? null : snapshot.optJSONObject("translations");
    String localized = text(copy != null
      ? copy.optJSONObject(activity.locale()) : null, field);
    return localized.isEmpty() ? text(snapshot, field) : localized;
  }

  /**
   * Cards get an accessibility heading, so screen readers can jump between the sections of the
   * detail page.
   */
  private LinearLayout card(LinearLayout page, String title) {
    LinearLayout card = activity.panel(page);
    TextView label = activity.label(title, 13, activity.accent(), true);
    label.setAccessibilityHeading(true);
    label.setPadding(0, activity.dp(2), 0, activity.dp(8));
    card.addView(label);
    return card;
  }

  /**
   * Empty values are skipped, so callers can pass optional fields without checking them first.
   * Labels sit in a fixed-width column and values take the rest of the row.
   */
  private void row(LinearLayout page, String label, String value) {
    if (value == null || value.isEmpty()) return;
    LinearLayout row = new LinearLayout(activity);
    row.setBaselineAligned(true);
    row.setPadding(0, activity.dp(3), 0, activity.dp(3));
    row.addView(activity.label(label, 12, activity.muted(), false),
      new LinearLayout.LayoutParams(activity.dp(92), ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView body = activity.label(value, 13, activity.ink(), false);
    body.setLineSpacing(activity.dp(2), 1f);
    row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    page.addView(row);
  }

  /**
   * Accepts only full timestamps with an offset. Empty, null or malformed input returns null, and
   * callers treat that as "no time".
   */
  private static Instant parse(String value) {
    try {
      if (value == null || value.isEmpty()) return null;
      return OffsetDateTime.parse(value).toInstant();
    } catch (DateTimeException ignored) {
      return null;
    }
  }

  /**
   * Chains a date dialog into a time dialog and reads the result as a UTC+8 wall-clock time,
   * whatever the device zone. The initial value is 49 hours ahead for soulDive requests, just past
   * their 48-hour minimum, and one hour ahead otherwise. DatePicker months are zero-based, hence
   * the -1 when seeding and +1 when reading; a date-time that cannot be built is dropped without a
   * callback.
   */
  private void pick(boolean soulDive, Consumer<Instant> choose) {
    ZonedDateTime initial = ZonedDateTime.now(SERVICE_ZONE)
      .plusHours(soulDive ? 49 : 1)
      .truncatedTo(ChronoUnit.MINUTES);
    new DatePickerDialog(activity, (dateView, year, month, day) ->
      new TimePickerDialog(activity, (timeView, hour, minute) -> {
        try {
          choose.accept(LocalDateTime.of(year, month + 1, day, hour, minute)
            .toInstant(SERVICE_ZONE));
        } catch (DateTimeException ignored) {
        }
      }, initial.getHour(), initial.getMinute(), true).show(),
      initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
  }

  /**
   * Formats an instant string as a medium date and short time in the current locale at UTC+8. Text
   * that is not an instant is returned unchanged, so odd server values stay readable instead of
   * disappearing.
   */
  private String date(String value) {
    if (value.isEmpty()) return "";
    try {
      return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(activity.locale()))
        .withZone(SERVICE_ZONE).format(Instant.parse(value)) + " (UTC+8)";
    } catch (DateTimeException ignored) {
      return value;
    }
  }

  /**
   * A two-button confirmation; only the positive button runs the action, and Cancel just closes
   * the dialog.
   */
  private void confirm(String title, String message, Runnable onConfirm) {
    NativeMysticMarks.titled(new AlertDialog.Builder(activity)
      .setMessage(message)
      .setNegativeButton(t("取消", "取消", "Cancel"), null)
      .setPositiveButton(t("确认", "確認", "Confirm"),
        (dialog, which) -> onConfirm.run()), activity, title).show();
  }

  private void settledNote(LinearLayout page) {
    TextView note = activity.label(NativeCoins.settled(activity), 12, activity.muted(), false);
    note.setPadding(activity.dp(2), 0, activity.dp(2), activity.dp(6));
    page.addView(note, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void detail(LinearLayout page, String title, String value) {
    if (value.isEmpty()) return;
    activity.section(page, title);
    activity.text(page, value);
  }

  private CheckBox check(LinearLayout page, String label) {
    CheckBox box = new CheckBox(activity);
    box.setText(label);
    page.addView(box);
    return box;
  }

  private void loading(LinearLayout page) {
    message(page, t("正在读取…", "正在讀取…", "Loading…"));
  }

  /**
   * Clears the container before writing, so it replaces any earlier message, form feedback or
   * loading text.
   */
  private void message(LinearLayout page, String text) {
    page.removeAllViews();
    activity.text(page, text);
  }

  /**
   * Maps failure codes from request() to user text. "member" and 401 both mean the sign-in
   * changed, 409 means stale state, 400 means invalid input, and 403 and 404 both read as
   * unavailable. Every other code, including "network" and "http-0", gets the generic retry text.
   */
  private String error(String code) {
    if ("member".equals(code) || "http-401".equals(code)) return t(
      "登录状态已更新，请返回「我的」重新登录。",
      "登入狀態已更新，請返回「我的」重新登入。",
      "Your sign-in changed. Sign in from Me.");
    if ("http-409".equals(code)) return t(
      "预约或项目状态已变化，请刷新后核对。",
      "預約或方案狀態已變化，請重新整理後核對。",
      "The booking or service changed. Refresh and check again.");
    if ("http-400".equals(code)) return t(
      "请核对填写的内容后再提交。",
      "請核對填寫的內容後再送出。",
      "Check your details before submitting.");
    if ("http-404".equals(code) || "http-403".equals(code)) return t(
      "这项预约内容暂不可用。", "這項預約內容暫不可用。",
      "This booking is unavailable.");
    return t("暂时无法完成，请稍后重试。",
      "暫時無法完成，請稍後重試。",
      "Couldn’t complete this. Please try again.");
  }

  /**
   * Shown when a submit may or may not have reached the server. Retrying from the same form sends
   * the same requestKey.
   */
  private String uncertain() {
    return t(
      "暂时无法确认提交结果。可重试同一份资料，或前往「我的咨询」查看。",
      "暫時無法確認送出結果。可重試同一份資料，或前往「我的諮詢」查看。",
      "The result couldn’t be confirmed. Retry the same details or check My consultations.");
  }

  /**
   * Any channel other than text or audio is labelled as video, so callers should pass only
   * channels that passed offeredChannel.
   */
  private String channel(String value) {
    if ("text".equals(value))
      return t("文字咨询", "文字諮詢", "Text consultation");
    return "audio".equals(value)
      ? t("站内语音", "站內語音", "Voice")
      : t("站内视频", "站內視訊", "Video");
  }

  /**
   * Text rates are described by their validity in hours; audio and video rates by their session
   * minutes.
   */
  private String term(JSONObject rate) {
    if (!"text".equals(text(rate, "channel")))
      return minutes(rate.optInt("minutes"));
    int hours = rate.optInt("validHours");
    return t("有效期 " + hours + " 小时", "有效期 " + hours + " 小時",
      "valid for " + hours + (hours == 1 ? " hour" : " hours"));
  }

  private String minutes(int value) {
    return value + t(" 分钟", " 分鐘", " min");
  }

  private String t(String chinese, String traditional, String english) {
    return activity.t(chinese, traditional, english);
  }

  private String money(int amount) {
    return NativeCoins.of(activity, amount);
  }

  /**
   * A null field reads as empty, which lets submit() read the soulDive-only and non-soulDive-only
   * fields without null checks.
   */
  private static String value(EditText input) {
    return input == null ? "" : input.getText().toString().trim();
  }

  private static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> values = new ArrayList<>();
    if (array == null) return values;
    for (int index = 0; index < array.length(); index++) {
      JSONObject value = array.optJSONObject(index);
      if (value != null) values.add(value);
    }
    return values;
  }

  /**
   * Ids must be 1 to 120 characters of letters, digits, underscore or hyphen; an empty string
   * therefore fails. Callers pass values from text(), which never returns null.
   */
  private static boolean identifier(String value) {
    return value.matches("[A-Za-z0-9_-]{1,120}");
  }

  /**
   * Returns a trimmed string, or "" for a null object, a missing key, or a value that is not a
   * string. A numeric id therefore reads as empty and fails identifier().
   */
  private static String text(JSONObject object, String name) {
    if (object == null) return "";
    Object value = object.opt(name);
    return value instanceof String ? ((String) value).trim() : "";
  }

  /**
   * Takes alternating names and values, so callers must pass an even number of arguments with a
   * String in every even position.
   */
  private static JSONObject object(Object... pairs) {
    JSONObject object = new JSONObject();
    for (int index = 0; index < pairs.length; index += 2)
      put(object, (String) pairs[index], pairs[index + 1]);
    return object;
  }

  /**
   * Turns the checked JSONException into an unchecked one, so the builders above can be used
   * inside lambdas.
   */
  private static void put(JSONObject object, String name, Object value) {
    try {
      object.put(name, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException("Could not encode booking field", error);
    }
  }

  /**
   * Holds one booking's detail page. data is the last response that passed take(); busy serialises
   * calls made through run(); notice is a one-shot message shown after the next render; timingKey
   * and requestedDelay keep a service-time request idempotent across retries.
   */
  private final class BookingPage {
    private final LinearLayout page;
    private final String owner;
    private final String id;
    private final String path;
    private JSONObject data;
    private boolean airwallexFallback;
    private boolean busy;
    private String notice = "";
    private String timingKey;
    private int requestedDelay = -1;

    BookingPage(LinearLayout page, String owner, String id) {
      this.page = page;
      this.owner = owner;
      this.id = id;
      this.path = BOOKINGS + "/" + id;
    }

    void load() {
      load("");
    }

    /**
     * The notice is set only after take() accepts the response, because run() has just cleared it.
     * render() draws the page before returnFromCheckout(), so a reconcile call can start from a
     * fully built page.
     */
    private void load(String nextNotice) {
      run("GET", path, null, response -> {
        if (!take(response)) return;
        notice = nextNotice;
        render();
        returnFromCheckout();
      });
    }

    /**
     * After each load, if the booking or its timing is waiting for payment and
     * NativeHostedCheckout reports a return for that request id, the payment is reconciled. The
     * booking payment is checked before the timing payment.
     */
    private void returnFromCheckout() {
      JSONObject booking = data.optJSONObject("booking");
      JSONObject timing = data.optJSONObject("timing");
      String bookingRequest = text(booking, "paymentRequestId");
      String timingRequest = text(timing, "requestId");
      if ("pending_payment".equals(text(booking, "status"))
          && identifier(bookingRequest)
          && NativeHostedCheckout.returned(activity, bookingRequest)) {
        checkPayment(bookingRequest, false);
      } else if ("pending_payment".equals(text(timing, "status"))
          && identifier(timingRequest)
          && NativeHostedCheckout.returned(activity, timingRequest)) {
        checkPayment(timingRequest, true);
      }
    }

    /**
     * Accepts a response only if its booking belongs to this owner and has this id. Anything else
     * wipes data and shows an unavailable message, so a response for another booking or account is
     * never shown.
     */
    private boolean take(JSONObject response) {
      JSONObject booking = response.optJSONObject("booking");
      if (!owner.equals(text(booking, "userId"))
          || !id.equals(text(booking, "id"))) {
        data = null;
        notice = error("http-404");
        render();
        return false;
      }
      data = response;
      return true;
    }

    /**
     * Rebuilds the whole page from data each time. Without data, only the notice and a Reload
     * button appear. Otherwise the page shows, in order, the header, amount card or schedule card,
     * service time, the soulDive card, management actions, consultation actions, scope, shared
     * details, notes and a refresh button.
     */
    private void render() {
      page.removeAllViews();
      if (data == null) {
        if (!notice.isEmpty()) activity.text(page, notice);
        activity.action(page, t("重新读取", "重新讀取", "Reload"), this::load);
        return;
      }
      JSONObject booking = data.optJSONObject("booking");
      JSONObject timing = data.optJSONObject("timing");
      String status = text(booking, "status");
      int total = booking.optInt("amountMinor", -1);
      JSONObject soulDive = booking.optJSONObject("soulDive");
      NativeConsultationDetails consultation = new NativeConsultationDetails(activity, owner, booking);

      LinearLayout header = activity.panel(page);
      LinearLayout badgeRow = new LinearLayout(activity);
      badgeRow.setGravity(Gravity.CENTER_VERTICAL);
      badgeRow.addView(NativeAdvisorKit.tag(activity, status(booking)));
      String reference = text(booking, "reference");
      if (!reference.isEmpty()) {
        TextView number = activity.label(reference, 11, activity.muted(), false);
        number.setTypeface(Typeface.MONOSPACE);
        number.setPadding(activity.dp(8), 0, 0, 0);
        badgeRow.addView(number);
      }
      header.addView(badgeRow);
      activity.heading(header, bookingTitle(booking), text(booking, "advisorName"));
      // Negative collected or refunded amounts are clamped to 0, so they hide their rows instead
      // of showing a negative sum.
      int collectedMinor = Math.max(0, booking.optInt("collectedMinor", 0));
      int refundedMinor = Math.max(0, booking.optInt("refundedMinor", 0));
      String confirmedStart = startAt(booking, timing);

      LinearLayout amountCard = card(page, t("金额与付款", "金額與付款",
        "Amount and payment"));
      row(amountCard, t("应付金额", "應付金額", "Amount"),
        total >= 0 ? money(total) : t("待报价", "待報價", "Quote pending"));
      if (collectedMinor > 0) row(amountCard, t("已付金额", "已付金額", "Paid"),
        money(collectedMinor));
      if (refundedMinor > 0) row(amountCard, t("已退款金额", "已退款金額", "Refunded"),
        money(refundedMinor));
      row(amountCard, t("付款状态", "付款狀態", "Payment status"),
        paymentStatus(text(booking, "paymentStatus")));
      // Once a start time exists, the created and updated dates move into the schedule card, and
      // the calendar button appears there if calendarSlot allows it.
      if (confirmedStart.isEmpty()) {
        row(amountCard, t("创建时间", "建立時間", "Created"),
          date(text(booking, "createdAt")));
        row(amountCard, t("最近更新", "最近更新", "Updated"),
          date(text(booking, "updatedAt")));
      } else {
        LinearLayout schedule = card(page, t("已确认的咨询安排",
          "已確認的諮詢安排", "Confirmed arrangement"));
        TextView start = activity.label("◷  " + date(confirmedStart), 14,
          activity.ink(), false);
        start.setPadding(0, activity.dp(2), 0, activity.dp(6));
        schedule.addView(start);
        row(schedule, t("创建时间", "建立時間", "Created"), date(text(booking, "createdAt")));
        row(schedule, t("最近更新", "最近更新", "Updated"), date(text(booking, "updatedAt")));
        Instant[] slot = calendarSlot(booking, confirmedStart);
        if (slot != null)
          activity.quietAction(schedule, "＋  " + t("加入日历", "加入行事曆", "Add to Calendar"),
            () -> addToCalendar(booking, slot));
      }
      if (paid(booking)) showTiming(page, booking, timing);
      if (soulDive != null) soulCard(booking, soulDive);

      LinearLayout actions = card(page, t("管理预约", "管理預約", "Manage booking"));
      // A quote can be accepted only for an in-app USD service with a positive amount and
      // revision, and while paymentWindow holds. The voucher section appears only for bookings
      // without a soulDive object.
      boolean canAcceptQuote = "quoted".equals(status) && total > 0
        && nativeService(booking) && "USD".equals(text(booking, "currency"))
        && booking.optInt("revision") > 0 && paymentWindow(booking);
      if (canAcceptQuote && soulDive == null) voucher(actions, booking);
      if (canAcceptQuote) {
        activity.action(actions, t("确认报价", "確認報價", "Accept quote"), () -> confirm(
          t("确认报价", "確認報價", "Accept quote"),
          t("确认本次服务范围及报价：", "確認本次服務範圍及報價：",
            "Check the service scope and confirm the quote: ") + money(total),
          () -> run("PATCH", path, object("action", "accept_quote",
            "revision", booking.optInt("revision"), "amountMinor", total,
            "currency", "USD"), next -> {
            if (take(next)) load();
          })));
      }
      // Direct payment needs an accepted quote, nothing collected or refunded yet, and both
      // amounts present, because their defaults of -1 fail the equality with 0. Other services
      // that are still pending payment get a support link instead.
      if ("pending_payment".equals(status) && nativeService(booking)
          && !text(booking, "acceptedAt").isEmpty()
          && total > 0 && "USD".equals(text(booking, "currency"))
          && paymentWindow(booking) && booking.optInt("revision", 0) > 0
          && booking.optInt("collectedMinor", -1) == 0
          && booking.optInt("refundedMinor", -1) == 0) {
        paymentChoices(actions, booking, null);
      } else if ("pending_payment".equals(status) && !nativeService(booking)
          && paymentWindow(booking) && !"paid".equals(text(booking, "paymentStatus"))) {
        activity.text(actions, t(
          "这类咨询的付款方式暂未在 App 开放。如需核对，请联系平台。",
          "這類諮詢的付款方式暫未在 App 開放。如需核對，請聯絡平台。",
          "In-app payment is unavailable for this service. Contact Wuven to check your payment options."));
        supportLink(actions);
      }
      if (canCancel(booking)) {
        String label = t("取消未付款预约", "取消未付款預約", "Cancel unpaid booking");
        activity.quietAction(actions, label, () -> confirm(label,
          t("取消这笔尚未付款的预约后，可重新提交预约。",
            "取消這筆尚未付款的預約後，可重新送出預約。",
            "You can submit a new booking after cancelling this unpaid one."),
          () -> run("PATCH", path, object("action", "cancel",
            "revision", booking.optInt("revision")), next -> {
            // Cancelling re-renders from the returned booking without another GET.
            if (take(next)) render();
          })));
      }
      if (canRefund(booking)) refundAction(actions, booking);
      // Bookings without a soulDive object get a message thread with an unread count. SoulDive
      // bookings get a summary only once they are confirmed, completed or cancelled.
      if (soulDive == null) {
        int unreadMessages = booking.optInt("unreadForCustomer", 0);
        String messageLabel = t("预约留言与报告", "預約留言與報告",
          "Booking messages and report");
        if (unreadMessages > 0) messageLabel += t(" · " + unreadMessages + " 条未读",
          " · " + unreadMessages + " 則未讀",
          " · " + unreadMessages + " unread");
        activity.quietAction(actions, messageLabel, consultation::openThread);
      } else if ("confirmed".equals(status) || "completed".equals(status)
          || "cancelled".equals(status)) {
        activity.quietAction(actions, t("精简摘要与权限", "精簡摘要與權限",
          "Session summary and permissions"),
          () -> new NativeSoulSummary(activity, owner, booking).open());
      }
      if (!notice.isEmpty()) activity.text(actions, notice);
      consultation.actions(page, booking);

      LinearLayout scope = card(page, t("本次咨询的服务范围", "本次諮詢的服務範圍",
        "What this consultation covers"));
      JSONObject snapshot = booking.optJSONObject("projectSnapshot");
      String description = snapshotCopy(snapshot, "description");
      if (!description.isEmpty()) activity.text(scope, description);
      row(scope, t("时长", "時長", "Duration"), snapshotCopy(snapshot, "duration"));
      row(scope, t("价格", "價格", "Price"), snapshotCopy(snapshot, "priceUnit"));
      row(scope, t("价格说明", "價格說明", "Price note"), snapshotCopy(snapshot, "priceNote"));

      LinearLayout shared = card(page, t("你本次主动分享的问题", "你本次主動分享的問題",
        "What you chose to share"));
      String question = text(booking, "question");
      if (!question.isEmpty()) {
        TextView questionText = activity.label(question, 14, activity.ink(), false);
        questionText.setLineSpacing(activity.dp(3), 1f);
        questionText.setTextIsSelectable(true);
        questionText.setPadding(0, activity.dp(2), 0, activity.dp(6));
        shared.addView(questionText);
      }
      row(shared, t("你的称呼", "你的稱呼", "Name"), text(booking, "name"));
      row(shared, t("联系你的方式", "聯絡你的方式", "Contact"), text(booking, "contact"));
      row(shared, t("时间偏好", "時間偏好", "Preferred time"), text(booking, "preferredTime"));
      TextView privacy = activity.label(t(
        "这些内容仅用于本次咨询安排，不包含与梧梧的对话或其他私人记录。",
        "這些內容僅用於本次諮詢安排，不包含與梧梧的對話或其他私人記錄。",
        "This is used only to arrange this consultation. It does not include conversations with Wuwu or other private records."),
        11, activity.muted(), false);
      privacy.setLineSpacing(activity.dp(2), 1f);
      privacy.setPadding(0, activity.dp(6), 0, 0);
      shared.addView(privacy);

      String staffNote = text(booking, "staffNote");
      if (!staffNote.isEmpty())
        activity.text(card(page, t("已确认的咨询安排", "已確認的諮詢安排",
          "Confirmed arrangement")), staffNote);
      String quoteNote = text(booking, "quoteNote");
      if (!quoteNote.isEmpty())
        activity.text(card(page, t("报价说明", "報價說明", "Quote note")), quoteNote);
      activity.quietAction(page, t("刷新预约状态", "重新整理預約狀態", "Refresh booking"), this::load);
    }

    /**
     * Shows soulDive scheduling. Before a time is set, it lists the requested slots; it shows the
     * payment deadline until something is collected; it shows a review or expiry notice; and it
     * shows the state of any change request. A further change request is blocked only while one is
     * still pending.
     */
    private void soulCard(JSONObject booking, JSONObject soulDive) {
      LinearLayout schedule = card(page, t("灵魂深潜安排", "靈魂深潛安排", "Soul Dive arrangements"));
      JSONArray slots = soulDive.optJSONArray("preferredSlots");
      if (text(soulDive, "scheduledAt").isEmpty() && slots != null && slots.length() > 0) {
        activity.text(schedule, t("你提交的时段偏好（UTC+8）", "你送出的時段偏好（UTC+8）",
          "Requested times (UTC+8)"));
        for (int index = 0; index < slots.length(); index += 1)
          activity.text(schedule, date(slots.optString(index)));
      }
      String paymentDueAt = text(soulDive, "paymentDueAt");
      if (!paymentDueAt.isEmpty() && booking.optInt("collectedMinor", 0) == 0)
        activity.text(schedule, t("付款截止（UTC+8）· ", "付款截止（UTC+8）· ",
          "Payment deadline (UTC+8) · ") + date(paymentDueAt));
      String status = text(booking, "status");
      if (soulDive.optBoolean("paymentReviewRequired"))
        activity.text(schedule, status(booking));
      else if ("pending_payment".equals(status) && !paymentWindow(booking)) {
        activity.text(schedule, t(
          "付款时限已过。请联系平台核对预约。",
          "付款時限已過。請聯絡平台核對預約。",
          "The payment window has expired. Contact Wuven to check the booking."));
        supportLink(schedule);
      }
      JSONObject change = soulDive.optJSONObject("request");
      if (change != null) {
        boolean pending = "pending".equals(text(change, "status"));
        activity.text(schedule, pending
          ? t("异动申请等待处理", "異動申請等待處理", "Change request pending")
          : t("异动申请已处理，收退款状态以本预约记录为准。",
            "異動申請已處理，收退款狀態以本預約記錄為準。",
            "The change request was reviewed. Check this booking for verified payment and refund status."));
        String note = text(change, "resolutionNote");
        activity.text(schedule, note.isEmpty() ? text(change, "reason") : note);
        JSONArray preferred = change.optJSONArray("preferredSlots");
        for (int index = 0; preferred != null && index < preferred.length(); index += 1)
          activity.text(schedule, date(preferred.optString(index)));
      }

      Instant scheduledAt = parse(text(soulDive, "scheduledAt"));
      int revision = booking.optInt("revision", 0);
      boolean openRequest = change == null || !"pending".equals(text(change, "status"));
      if (openRequest && scheduledAt != null && revision > 0
          && ("quoted".equals(status) || "pending_payment".equals(status)
            || "confirmed".equals(status))) {
        String label = t("申请取消", "申請取消", "Request cancellation");
        activity.quietAction(schedule, label, () -> requestChange(label,
          t("申请由平台人工处理。距已确认时段至少 24 小时可申请全额退款，少于 24 小时按规则为 50%。实际状态以核对结果为准。",
            "申請由平台人工處理。距已確認時段至少 24 小時可申請全額退款，少於 24 小時按規則為 50%。實際狀態以核對結果為準。",
            "Wuven reviews your request. The policy specifies 100% at least 24 hours before the confirmed session and 50% with less notice. Check the verified outcome on the booking."),
          false, revision));
        // Rescheduling also needs a confirmed, paid booking whose collected amount equals its
        // amount; different defaults on the two reads mean missing fields never match. The
        // reschedule count must be exactly 0, and the session must start at least 24 hours from
        // now.
        if ("confirmed".equals(status) && "paid".equals(text(booking, "paymentStatus"))
            && booking.optInt("collectedMinor", -1) == booking.optInt("amountMinor", -2)
            && soulDive.optInt("rescheduleCount", -1) == 0
            && !scheduledAt.isBefore(Instant.now().plus(24, ChronoUnit.HOURS))) {
          String reschedule = t("申请改期", "申請改期", "Request rescheduling");
          activity.quietAction(schedule, reschedule, () -> requestChange(reschedule,
            t("须至少提前 24 小时申请，免费改期限一次。提交后由平台确认新时段。",
              "須至少提前 24 小時申請，免費改期限一次。送出後由平台確認新時段。",
              "Submit at least 24 hours in advance to request your one free reschedule. Wuven confirms the new time after reviewing it."),
            true, revision));
        }
      }
    }

    /**
     * Builds the change dialog. Only a reschedule shows the time picker and sends preferredSlots;
     * a cancellation sends just the action, revision and reason.
     */
    private void requestChange(String title, String body, boolean reschedule, int revision) {
      LinearLayout content = activity.column();
      content.setPadding(activity.dp(20), activity.dp(6), activity.dp(20), 0);
      TextView description = activity.label(body, 14, activity.ink(), false);
      description.setLineSpacing(activity.dp(3), 1f);
      content.addView(description);
      EditText reason = activity.input(content, t("申请原因", "申請原因", "Reason for the request"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      reason.setMinLines(3);
      reason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
      // Starts 48 hours plus two minutes ahead, truncated to the minute, so the default passes the
      // 48-hour minimum if the user submits within about a minute. The array lets the picker
      // lambda replace the value.
      final Instant[] selected = {
        Instant.now().plus(48, ChronoUnit.HOURS).plusSeconds(120)
          .truncatedTo(ChronoUnit.MINUTES)
      };
      if (reschedule) {
        String label = t("希望改期的时间（UTC+8）", "希望改期的時間（UTC+8）", "Preferred time (UTC+8)");
        // The placeholder action is replaced straight away, so the listener can update this same
        // button's text.
        Button choose = activity.quietAction(content,
          label + " · " + date(selected[0].toString()), () -> {
          });
        choose.setOnClickListener(view -> pick(true, instant -> {
          selected[0] = instant;
          choose.setText(label + " · " + date(instant.toString()));
        }));
      }

      AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(content)
        .setNegativeButton(t("返回", "返回", "Back"), null)
        .setPositiveButton(t("提交申请", "送出申請", "Send request"), null)
        .create();
      // The positive button's click is replaced after the dialog shows, so a validation error
      // keeps the dialog open. The bounds are computed again at click time, so a dialog left open
      // too long can push the chosen slot out of range.
      dialog.setOnShowListener(listener -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          String value = value(reason);
          Instant now = Instant.now();
          Instant min = now.plus(48, ChronoUnit.HOURS);
          Instant max = now.plus(14, ChronoUnit.DAYS);
          if (value.isEmpty() || value.length() > 1000) {
            reason.setError(t("请填写申请原因。", "請填寫申請原因。",
              "Add a reason for the request."));
            return;
          }
          if (reschedule && (selected[0].isBefore(min) || selected[0].isAfter(max))) {
            reason.setError(t("请选择未来 14 天内、至少提前 48 小时的时段。",
              "請選擇未來 14 天內、至少提前 48 小時的時段。",
              "Choose times at least 48 hours ahead and within the next 14 days."));
            return;
          }
          dialog.dismiss();
          JSONObject change = object("action", reschedule ? "request_reschedule" : "request_cancel",
            "revision", revision, "reason", value);
          if (reschedule) put(change, "preferredSlots", new JSONArray().put(selected[0].toString()));
          run("PATCH", path, change, response -> {
            if (!take(response)) return;
            notice = t("申请已提交，等待平台确认。",
              "申請已送出，等待平台確認。",
              "Request sent. Wuven will review it.");
            render();
          });
        }));
      dialog.show();
    }

    /**
     * The shown amount is collected minus refunded, floored at 0. The confirm action sets busy
     * itself and calls request() directly; either outcome clears busy and reloads with a notice,
     * so the page always shows the state fetched afterwards rather than assuming the result.
     */
    private void refundAction(LinearLayout page, JSONObject booking) {
      String label = t("申请未使用款项原路退款", "申請未使用款項原路退款",
        "Request a refund of unused payment");
      String sessionId = text(booking.optJSONObject("paymentSession"), "id");
      int amount = Math.max(0, booking.optInt("collectedMinor", 0)
        - booking.optInt("refundedMinor", 0));
      activity.quietAction(page, label, () -> confirm(label,
        t("系统核对未使用的可退金额后，款项将退回原付款方式。已使用或已交付的款项无法自动退款。",
          "系統核對未使用的可退金額後，款項將退回原付款方式。已使用或已交付的款項無法自動退款。",
          "Wuven checks the remaining eligible amount before returning it to the original payment method. Used or delivered services cannot be refunded automatically.")
          + "\n" + t("当前未退金额", "目前未退金額", "Amount still held") + " · " + money(amount),
        () -> {
          if (busy) return;
          busy = true;
          loading(this.page);
          request(owner, "POST", "/api/payments/refund", object("sessionId", sessionId,
              "confirm", true), response -> {
            busy = false;
            load(t("退款申请已提交。请刷新核对支付平台确认的状态。",
              "退款申請已送出。請重新整理以核對支付平台確認的狀態。",
              "Refund requested. Refresh to check the provider’s confirmed status."));
          }, failure -> {
            busy = false;
            load(t("暂时无法核实退款结果。请先刷新查看状态，必要时联系平台。",
              "暫時無法核實退款結果。請先重新整理查看狀態，必要時聯絡平台。",
              "The refund result could not be verified. Refresh and contact Wuven if needed."));
          });
        }));
    }

    /**
     * Loads the voucher state in the background without the busy flag or loading screen. The
     * result is dropped if the section is no longer attached, which happens after any re-render.
     * Failures are ignored, and nothing shows unless the response is authenticated and eligible,
     * with terms naming a growthSource.
     */
    private void voucher(LinearLayout page, JSONObject booking) {
      LinearLayout section = activity.column();
      page.addView(section);
      int revision = booking.optInt("revision", 0);
      request(owner, "GET", "/api/newcomer-offer", null, response -> {
        JSONObject claim = response.optJSONObject("claim");
        JSONObject terms = claim == null ? null : claim.optJSONObject("terms");
        if (!section.isAttachedToWindow()
            || !response.optBoolean("authenticated")
            || !response.optBoolean("eligible") || terms == null
            || text(terms, "growthSource").isEmpty() || revision < 1) return;
        // The saving is computed on the device from the quote and terms, only to label the offer;
        // applying it sends just the booking id and revision, then reloads.
        int discount = discount(booking.optInt("amountMinor", 0), terms);
        String offerStatus = text(claim, "status");
        TextView title = activity.label(t("首次达人预约折扣券", "首次達人預約折扣券",
          "First consultation voucher"), 14, activity.ink(), true);
        title.setPadding(0, activity.dp(4), 0, activity.dp(2));
        section.addView(title);
        String message = switch (offerStatus) {
          case "used" -> t("折扣券已使用。", "折扣券已使用。",
            "Your voucher has been used.");
          case "expired" -> t("这张折扣券已过期。", "這張折扣券已過期。",
            "Your voucher has expired.");
          case "reserved" -> id.equals(text(claim, "bookingId"))
            ? t("折扣券已用于这笔预约。", "折扣券已用於這筆預約。",
              "The voucher is applied to this booking.")
            : t("折扣券已用于另一笔未付款的预约。请先完成或取消那笔预约。",
              "折扣券已用於另一筆未付款的預約。請先完成或取消那筆預約。",
              "Your voucher is reserved for another unpaid booking. Complete or cancel that booking first.");
          default -> discount > 0
            ? t("请在确认报价前使用；这张券只用于这一笔咨询。",
              "請在確認報價前使用；這張券只用於這一筆諮詢。",
              "Apply it before accepting the quote. The voucher is reserved for this consultation.")
            : t("本次报价未达到折扣券的使用条件。",
              "本次報價未達到折扣券的使用條件。",
              "This quote does not meet the voucher’s conditions.");
        };
        activity.text(section, message);
        if ("available".equals(offerStatus) && discount > 0) {
          String money = money(discount);
          String applyLabel = t("使用折扣券 · 立减 " + money,
            "使用折扣券 · 立減 " + money,
            "Apply the voucher · " + money + " off");
          activity.quietAction(section, applyLabel, () -> confirm(
            t("使用折扣券", "使用折扣券", "Apply the voucher"),
            applyLabel + "\n" + t("请在确认报价前使用；这张券只用于这一笔咨询。",
              "請在確認報價前使用；這張券只用於這一筆諮詢。",
              "Apply it before accepting the quote. The voucher is reserved for this consultation."),
            () -> run("POST", "/api/newcomer-offer/apply",
              object("bookingId", id, "revision", revision), next -> load())));
        }
      }, failure -> {
      });
    }

    /**
     * The placeholder action is replaced so that the button itself can be passed to openChat.
     */
    private void supportLink(LinearLayout page) {
      Button support = activity.quietAction(page,
        t("联系平台", "聯絡平台", "Contact Wuven"), () -> {
        });
      support.setOnClickListener(view -> NativeAdvisorKit.openChat(activity, "support", null, support));
    }

    /**
     * Service-time choice applies only to non-soulDive bookings whose snapshot uses start flow
     * version 1 and has start options. Until the options array has been loaded, a paid booking
     * only gets a button that fetches it.
     */
    private void showTiming(LinearLayout page, JSONObject booking, JSONObject timing) {
      JSONObject snapshot = booking.optJSONObject("projectSnapshot");
      boolean selectable = snapshot != null && snapshot.optInt("startFlowVersion") == 1
        && booking.optJSONObject("soulDive") == null
        && !objects(snapshot.optJSONArray("startOptions")).isEmpty();
      if (!selectable) return;
      if (data.optJSONArray("options") == null) {
        if ("paid".equals(text(booking, "status"))) {
          activity.action(page, t("选择服务时间", "選擇服務時間",
            "Choose service time"), this::loadTiming);
        }
        return;
      }

      activity.section(page, t("服务时间", "服務時間", "Service time"));
      String timingStatus = text(timing, "status");
      // A confirmed or conflicted timing is read-only. For a conflict, cancelling is offered only
      // when its fee is exactly 0.
      if ("confirmed".equals(timingStatus)) {
        detail(page, t("已选择", "已選擇", "Selected"),
          optionLabel(timing.optInt("delayMinutes"), timing.optInt("feeMinor")));
        return;
      }
      if ("paid_conflict".equals(timingStatus)) {
        activity.text(page, t("平台正在核对这次时间安排。", "平台正在核對這次時間安排。",
          "Wuven is reviewing this service time."));
        if (timing.optInt("feeMinor", -1) == 0) showCancelTiming(page, booking, timing);
        return;
      }
      if (!"pending_payment".equals(timingStatus)) {
        if ("paid".equals(text(booking, "status"))) {
          // Options are offered only on a paid booking with no timing pending payment. Delays
          // outside 0 to 10,080 minutes (seven days), negative fees, or a booking without a
          // positive revision are skipped.
          for (JSONObject option : objects(data.optJSONArray("options"))) {
            int minutes = option.optInt("delayMinutes", -1);
            int fee = option.optInt("feeMinor", -1);
            if (minutes < 0 || minutes > 10_080 || fee < 0
                || booking.optInt("revision", 0) < 1) continue;
            String label = optionLabel(minutes, fee);
            activity.card(page, label, "", () -> confirm(
              t("确认服务时间", "確認服務時間", "Confirm service time"), label,
              () -> chooseTiming(booking.optInt("revision"), minutes)));
          }
        }
        return;
      }
      detail(page, t("已选择", "已選擇", "Selected"),
        optionLabel(timing.optInt("delayMinutes"), timing.optInt("feeMinor")));
      // A timing pending payment shows checkout buttons while it has a fee and its expiry is still
      // in the future; otherwise it only offers to reconcile its request id. Cancelling is offered
      // in both cases.
      if (timing.optInt("feeMinor") > 0 && future(text(timing, "expiresAt"))) {
        paymentChoices(page, booking, timing);
      } else if (identifier(text(timing, "requestId"))) {
        activity.action(page, t("核对支付结果", "核對付款結果", "Check payment result"),
          () -> checkPayment(text(timing, "requestId"), true));
      }
      showCancelTiming(page, booking, timing);
    }

    /**
     * Cancelling is offered only when no payment session exists or the last one expired, so a
     * timing with a live checkout cannot be withdrawn here. After success the stored key is
     * cleared, so the next choice gets a fresh one.
     */
    private void showCancelTiming(LinearLayout page, JSONObject booking, JSONObject timing) {
      String id = text(timing, "id");
      JSONObject session = timing.optJSONObject("paymentSession");
      int revision = booking.optInt("revision", 0);
      if (!identifier(id) || revision < 1) return;
      boolean noPaymentStarted = session == null
        || "expired".equals(text(session, "status"));
      if (!noPaymentStarted) return;
      String label = t("取消未付款的时间选项", "取消未付款的時間選項",
        "Cancel unpaid service time");
      activity.action(page, label, () -> confirm(label,
        optionLabel(timing.optInt("delayMinutes"), timing.optInt("feeMinor")), () -> run(
        "POST", path + "/timing", object("action", "cancel", "timingId", id,
          "bookingRevision", revision), next -> {
        if (!take(next)) return;
        timingKey = null;
        requestedDelay = -1;
        render();
      })));
    }

    /**
     * Reuses the same request key while the user retries the same delay; choosing a different
     * delay creates a new UUID. For example, tapping 60 twice sends one key, and then 120 sends
     * another.
     */
    private void chooseTiming(int revision, int delayMinutes) {
      if (timingKey == null || requestedDelay != delayMinutes) {
        timingKey = UUID.randomUUID().toString();
        requestedDelay = delayMinutes;
      }
      run("POST", path + "/timing", object("delayMinutes", delayMinutes,
        "bookingRevision", revision, "requestKey", timingKey), next -> {
        if (take(next)) render();
      });
    }

    private void loadTiming() {
      run("GET", path + "/timing", null, response -> {
        if (take(response)) render();
      });
    }

    private void paymentChoices(LinearLayout page, JSONObject booking, JSONObject timing) {
      // A booking payment uses the booking's amountMinor and paymentRequestId; a service-time
      // payment uses the timing's feeMinor and requestId. The session comes from the same object.
      int amount = (timing == null ? booking : timing).optInt(
        timing == null ? "amountMinor" : "feeMinor", 0);
      JSONObject providers = data.optJSONObject("providers");
      boolean available = false;
      JSONObject session = (timing == null ? booking : timing).optJSONObject("paymentSession");
      String mode = text(booking, "mode");
      String requestId = text(timing == null ? booking : timing,
        timing == null ? "paymentRequestId" : "requestId");
      if (identifier(requestId)) activity.action(page,
        t("核对支付结果", "核對付款結果", "Check payment result"),
        () -> checkPayment(requestId, timing != null));
      // Only a booking-level session that has expired can be recovered here; the PATCH asks the
      // server to reopen payment, and success reloads the page.
      if (timing == null && session != null
          && "expired".equals(text(session, "status"))) {
        String label = t("重新选择付款方式", "重新選擇付款方式",
          "Choose payment method again");
        activity.action(page, label, () -> confirm(label,
          t("平台核对旧结账已失效后，会重新开放付款方式。",
            "平台核對舊結帳已失效後，會重新開放付款方式。",
            "Payment options reopen once Wuven verifies that the previous checkout expired."),
          () -> run("PATCH", path, object("action", "recover_payment",
            "revision", booking.optInt("revision")), next -> {
            if (take(next)) load();
          })));
      }
      // Provider buttons need a positive amount, provider configs from the last response, an
      // in-app service and a live or empty booking mode. A resumable session that was started on
      // the website is sent there instead.
      if (amount <= 0 || providers == null || !nativeService(booking)
          || (!mode.isEmpty() && !"live".equals(mode))) return;
      if (session != null && canResume(text(session, "status"))
          && NativeHostedCheckout.websiteForm(session)) {
        websiteCheckout(page);
        return;
      }
      for (String provider : PAYMENT_PROVIDERS) {
        JSONObject config = providers.optJSONObject(provider);
        // A provider is shown only if its config is ready and live. With an existing session, that
        // session must also match the payment and be resumable, and it must either use this
        // provider or have failed before a provider id was assigned; only that failed case lets
        // the user switch provider.
        if (config == null || !(config.optBoolean("ready")
            && "live".equals(text(config, "mode"))
            && (session == null || (sessionBound(session, booking, timing, amount)
              && canResume(text(session, "status"))
              && (provider.equals(text(session, "provider"))
                || ("failed".equals(text(session, "status"))
                  && text(session, "providerId").isEmpty())))))) continue;
        available = true;
        // Card checkout asks for a billing country first and shows its localized name in the
        // confirmation. The browser fallback button appears only after an in-app card attempt has
        // failed or asked for it.
        if ("airwallex".equals(provider)) {
          String label = "Airwallex · " + t("银行卡", "銀行卡", "Card");
          activity.action(page, label + " · " + money(amount),
            () -> activity.airwallexCheckout.chooseBillingCountry(countryCode -> confirm(
              t("确认付款金额", "確認付款金額", "Confirm payment amount"),
              label + " · " + money(amount) + " · "
                + new Locale("", countryCode).getDisplayCountry(
                  Locale.forLanguageTag(activity.locale()))
                + "\n" + NativeCoins.settled(activity),
              () -> checkout(booking, timing, provider, amount, countryCode))));
          if (airwallexFallback) activity.action(page,
            t("在浏览器继续这笔预约", "在瀏覽器繼續這筆預約",
              "Continue this booking in a browser"),
            () -> {
              if (!activity.airwallexCheckout.openWebBooking(id)) {
                notice = t("设备暂时无法打开浏览器。",
                  "裝置暫時無法開啟瀏覽器。",
                  "This device couldn’t open a browser.");
                render();
              }
            });
          continue;
        }
        String label = "stripe".equals(provider) ? "Stripe" : "PayPal";
        activity.action(page, label + " · " + money(amount), () -> confirm(
          t("前往官方收银台", "前往官方收銀台", "Open the provider’s checkout"),
          label + " · " + money(amount) + "\n" + NativeCoins.settled(activity),
          () -> checkout(booking, timing, provider, amount, "")));
      }
      // When at least one button was shown, the settlement note is added below the buttons.
      if (!available) activity.text(page, t(
        "此预约当前没有可用的托管付款方式。",
        "此預約目前沒有可用的託管付款方式。",
        "No hosted payment method is available for this booking."));
      else settledNote(page);
    }

    private void websiteCheckout(LinearLayout page) {
      activity.text(page, t(
        "这笔付款已在梧问官网开始，付款窗口只能在官网继续。请用同一账号登录官网完成付款，然后回到这里核对支付结果。官网的付款窗口开启约 24 小时后失效，失效后核对支付结果即可重新选择付款方式。",
        "這筆付款已在梧問官網開始，付款視窗只能在官網繼續。請用同一帳號登入官網完成付款，然後回到這裡核對付款結果。官網的付款視窗開啟約 24 小時後失效，失效後核對付款結果即可重新選擇付款方式。",
        "This payment was started on the Wuven website, and its checkout can only continue there. Sign in on the website with the same account to pay, then come back here to check the result. The website checkout closes about 24 hours after it opened; after that, checking the result lets you choose a payment method again."));
      String label = t("在官网继续付款", "在官網繼續付款", "Continue payment on the website");
      activity.action(page, label, () -> activity.openWeb(
        "/?page=orders&booking=" + id, label));
    }

    /**
     * A timing checkout needs a valid timing id and posts to the timing endpoint with it; a
     * booking checkout sends the booking revision instead. Card, hosted and website flows then
     * split on the validated response.
     */
    private void checkout(JSONObject booking, JSONObject timing, String provider,
        int amount, String countryCode) {
      String timingId = text(timing, "id");
      if (timing != null && !identifier(timingId)) return;
      String url = path + (timing == null ? "/checkout" : "/timing/checkout");
      JSONObject body = timing == null
        ? object("provider", provider, "revision", booking.optInt("revision"))
        : object("provider", provider, "timingId", timingId);
      run("POST", url, body, response -> {
        JSONObject nextBooking = response.optJSONObject("booking");
        JSONObject nextTiming = response.optJSONObject("timing");
        JSONObject session = response.optJSONObject("session");
        JSONObject intentWire = response.optJSONObject("airwallex");
        // The card intent payload is taken out before take() stores the response, so it is never
        // kept in data.
        response.remove("airwallex");
        // The reply must describe this same booking, project, advisor and timing, with a new
        // unpaid session for the chosen provider that matches the amount. Otherwise nothing opens
        // and the page asks the user to check the details again.
        if (!owner.equals(text(nextBooking, "userId"))
            || !id.equals(text(nextBooking, "id"))
            || !text(booking, "projectId").equals(text(nextBooking, "projectId"))
            || !text(booking, "advisorId").equals(text(nextBooking, "advisorId"))
            || (timing != null && !timingId.equals(text(nextTiming, "id")))
            || !provider.equals(text(session, "provider"))
            || !"unpaid".equals(text(session, "status"))
            || !sessionBound(session, nextBooking, timing == null ? null : nextTiming, amount)) {
          notice = t("收银信息已经变化，请核对预约和金额。",
            "收銀資訊已經變更，請核對預約和金額。",
            "Checkout details changed. Check the booking and amount.");
          render();
          return;
        }
        // Carries the current provider configs into the new data, so later renders can still build
        // payment buttons.
        put(response, "providers", data.optJSONObject("providers"));
        if (!take(response)) return;
        if ("airwallex".equals(provider)) {
          NativeAirwallexCheckout.CardIntent intent =
            NativeAirwallexCheckout.CardIntent.read(session, intentWire, amount);
          // If the page has gone, the intent cannot be read, or the card flow will not start, the
          // browser fallback is enabled. When the flow finishes, status 1 also enables the
          // fallback, and the payment is reconciled in every case.
          if (!page.isAttachedToWindow() || intent == null
              || !activity.airwallexCheckout.start(intent, countryCode, status -> {
            if (!page.isAttachedToWindow()) return;
            airwallexFallback = status == 1;
            checkPayment(text(session, "requestId"), timing != null);
          })) {
            airwallexFallback = true;
            notice = t("App 内银行卡收银暂不可用，可重试或在浏览器继续这笔预约。",
              "App 內銀行卡收銀暫不可用，可重試或在瀏覽器繼續這筆預約。",
              "Card checkout is unavailable in the app. Retry or continue this booking in a browser.");
            render();
          }
          return;
        }
        Uri checkout = hostedUrl(session);
        if (checkout == null) {
          // A session meant for the website form also yields no hosted URL, so it just re-renders,
          // which shows the website instructions without the mismatch notice.
          if (!NativeHostedCheckout.websiteForm(session)) notice = t("收银信息已经变化，请核对预约和金额。",
            "收銀資訊已經變更，請核對預約和金額。",
            "Checkout details changed. Check the booking and amount.");
          render();
          return;
        }
        notice = t("付款页已在浏览器打开。付款后回到这里，会自动核对结果。",
          "付款頁已在瀏覽器開啟。付款後回到這裡，會自動核對結果。",
          "Checkout opened in your browser. Come back here afterwards and the payment is checked automatically.");
        render();
        if (page.isAttachedToWindow()) {
          String requestId = text(session, "requestId");
          if (!NativeHostedCheckout.open(activity, checkout, requestId, page,
              () -> checkPayment(requestId, timing != null))) {
            notice = t("设备暂时无法打开收银台。",
              "裝置暫時無法開啟收銀台。",
              "This device couldn’t open the checkout.");
            render();
          }
        }
      });
    }

    /**
     * Reconciles the request, then fetches the timing view or the full booking, depending on which
     * payment it was. A failed reconcile goes through run()'s error path instead.
     */
    private void checkPayment(String requestId, boolean timing) {
      run("POST", "/api/payments/reconcile", object("requestId", requestId), response -> {
        if (timing) loadTiming();
        else load();
      });
    }

    /**
     * Only one call runs at a time; a tap while busy is silently ignored. The page shows a loading
     * state during the call. Success clears the notice before the callback. Failure re-renders
     * with an error, and an auth failure also clears data, so only Reload remains.
     */
    private void run(String method, String path, JSONObject body,
        Consumer<JSONObject> onSuccess) {
      if (busy) return;
      busy = true;
      loading(page);
      request(owner, method, path, body, response -> {
        busy = false;
        notice = "";
        onSuccess.accept(response);
      }, failure -> {
        busy = false;
        if ("http-401".equals(failure) || "member".equals(failure)) data = null;
        notice = error(failure);
        render();
      });
    }
  }

  /**
   * Builds and submits the new-booking form. The requestKey is made once per form instance, so
   * every retry from the same form sends the same key. soulDive projects swap the contact and
   * free-text time fields for an email-based contact, an age check and one to three picked slots.
   */
  private final class BookingForm {
    private final LinearLayout page;
    private final JSONObject advisor;
    private final JSONObject project;
    private final String owner;
    private final boolean soulDive;
    private final List<JSONObject> rates;
    private final String requestKey = UUID.randomUUID().toString();
    private final List<Instant> slots = new ArrayList<>();
    private final RadioGroup channel;
    private final EditText name;
    private final EditText contact;
    private final EditText email;
    private final EditText question;
    private final EditText preferredTime;
    private final CheckBox adult;
    private final CheckBox consent;
    private final LinearLayout feedback;
    private final Button submit;

    BookingForm(LinearLayout page, JSONObject advisor, JSONObject project, JSONObject user) {
      this.page = page;
      this.advisor = advisor;
      this.project = project;
      owner = text(user, "userId");
      soulDive = "mara-soul-dive".equals(text(project, "id"));
      rates = NativeBooking.rates(project);
      page.removeAllViews();

      activity.section(page, t("咨询方式", "諮詢方式", "Session type"));
      channel = new RadioGroup(activity);
      for (int index = 0; index < rates.size(); index += 1) {
        JSONObject rate = rates.get(index);
        RadioButton option = new RadioButton(activity);
        // Radio ids start at 1, so getCheckedRadioButtonId() - 1 gives the rate index, and the
        // "nothing checked" id of -1 gives a negative index that submit() rejects.
        option.setId(index + 1);
        option.setText(channel(text(rate, "channel")) + " · "
          + term(rate) + " · " + money(rate.optInt("priceMinor")));
        channel.addView(option);
      }
      page.addView(channel);
      // Pre-selects the first rate; start() only builds this form when rates() is non-empty.
      channel.check(1);
      if (rates.stream().anyMatch(value -> "text".equals(text(value, "channel")))) {
        activity.text(page, t(
          "文字咨询按一次收费。达人接单或排期到时后，从你首次成功发送咨询消息起计算有效期。",
          "文字諮詢按一次收費。達人接單或排期到時後，從你首次成功傳送諮詢訊息起計算有效期。",
          "Text consultations are charged per consultation. Validity starts with your first successful consultation message after the practitioner accepts or the scheduled time arrives."));
      }
      name = activity.input(page, t("称呼", "稱呼", "Name"), InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
      name.setText(text(user, "name"));
      contact = soulDive ? null : activity.input(page,
        t("联系方式", "聯絡方式", "Contact details"),
        InputType.TYPE_CLASS_TEXT);
      email = activity.input(page, t("通知邮箱", "通知信箱", "Notification email"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      email.setText(text(user, "email"));
      question = activity.input(page, t("想咨询的内容", "想諮詢的內容", "What would you like to discuss?"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      question.setMinLines(3);
      if (soulDive) {
        preferredTime = null;
        activity.section(page, t("希望的时段（UTC+8）", "希望的時段（UTC+8）",
          "Preferred times (UTC+8)"));
        activity.text(page, t(
          "可选 1 至 3 个时段，须至少提前 48 小时且在 14 天内。达人确认后再付款。",
          "可選 1 至 3 個時段，須至少提前 48 小時且在 14 天內。達人確認後再付款。",
          "Choose one to three times, 48 hours to 14 days from now. Pay once the practitioner confirms."));
        renderSlots(activity.panel(page));
        adult = check(page, t("我已年满 18 岁", "我已年滿 18 歲", "I am at least 18"));
      } else {
        adult = null;
        preferredTime = activity.input(page, t("希望安排的时间（选填）", "希望安排的時間（選填）",
          "Preferred time (optional)"), InputType.TYPE_CLASS_TEXT);
        activity.action(page, t("选择希望的日期与时间", "選擇希望的日期與時間",
          "Choose a preferred date and time"), () -> pick(false, instant ->
          preferredTime.setText(date(instant.toString()))));
        activity.text(page, t(
          "希望时间仅供接待参考；实际安排在预约详情中确认。",
          "希望時間僅供接待參考，實際安排在預約詳情中確認。",
          "Preferred times are a request. Your confirmed time appears in the booking."));
      }
      consent = check(page, t(
        "我同意将本次填写的资料提供给梧问和接待这笔咨询的老师",
        "我同意將本次填寫的資料提供給梧問和接待這筆諮詢的老師",
        "I agree to share these details with Wuven and the practitioner handling this booking."));
      String terms = t("使用条款", "使用條款", "Terms of Use");
      activity.link(page, terms, () -> activity.openWeb("/terms", terms));
      feedback = new LinearLayout(activity);
      feedback.setOrientation(LinearLayout.VERTICAL);
      page.addView(feedback);
      submit = activity.action(page, t("确认提交预约", "確認提交預約", "Submit booking"), this::submit);
      activity.text(page, t("提交后可在「我的咨询」查看预约及后续安排。",
        "提交後可在「我的諮詢」查看預約及後續安排。",
        "View the booking and its next steps in My consultations."));
    }

    /**
     * Redraws the slot list after every change. Tapping a slot replaces it in place, adding is
     * offered only below three slots and is checked again in the callback, and the remove button
     * needs at least two, so once a slot is added at least one always remains.
     */
    private void renderSlots(LinearLayout section) {
      section.removeAllViews();
      for (int index = 0; index < slots.size(); index += 1) {
        String selectedTime = date(slots.get(index).toString());
        int slotIndex = index;
        activity.card(section, selectedTime,
          t("点按更改", "點按更改", "Tap to change"), () -> pick(true, instant -> {
            slots.set(slotIndex, instant);
            renderSlots(section);
          }));
      }
      if (slots.size() < 3) activity.action(section, t("新增希望时段",
        "新增希望時段", "Add a preferred time"), () -> pick(true, instant -> {
          if (slots.size() < 3) slots.add(instant);
          renderSlots(section);
        }));
      if (slots.size() > 1) activity.quietAction(section,
        t("移除最后一个时段", "移除最後一個時段", "Remove last time"),
        () -> {
          slots.remove(slots.size() - 1);
          renderSlots(section);
        });
    }

    private void submit() {
      String displayName = value(name);
      String displayEmail = value(email);
      // For soulDive the notification email also serves as the contact, since that form has no
      // contact field.
      String displayContact = soulDive ? displayEmail : value(contact);
      String details = value(question);
      String preferredText = value(preferredTime);
      int selected = channel.getCheckedRadioButtonId() - 1;
      if (selected < 0 || selected >= rates.size() || !consent.isChecked()
          || displayName.isEmpty() || displayName.length() > 80
          || !displayEmail.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
          || displayEmail.length() > 254
          || displayContact.length() < 3 || displayContact.length() > 254
          || displayContact.contains("\n") || displayContact.contains("\r")
          || details.length() > 2_000 || (!soulDive && details.length() < 5)
          || preferredText.length() > 500) {
        message(feedback, t("请核对称呼、联系方式、邮箱、咨询内容和资料同意。",
          "請核對稱呼、聯絡方式、信箱、諮詢內容和資料同意。",
          "Check your name, contact details, email, topic, and consent."));
        return;
      }
      JSONObject rate = rates.get(selected);
      // The expected advisor, project revision and rate revision describe what the user saw,
      // together with the chosen channel, so the server receives exactly the offer that was
      // picked.
      JSONObject body = object("projectId", text(project, "id"),
        "expectedAdvisorId", text(advisor, "id"),
        "expectedProjectRevision", project.optInt("revision"),
        "serviceChannel", text(rate, "channel"),
        "expectedRateRevision", rate.optInt("revision"), "name", displayName,
        "contact", displayContact, "question", details,
        "arrangement", object("venue", "wuven", "handle", "",
          "email", displayEmail, "locale", activity.locale()),
        "consent", true, "requestKey", requestKey);
      if (soulDive) {
        Instant now = Instant.now();
        // SoulDive slots must be distinct instants, each between 48 hours and 14 days from this
        // moment; a slot picked earlier may have drifted below the 48-hour mark while the form
        // stayed open.
        if (!adult.isChecked() || slots.isEmpty()
            || new HashSet<>(slots).size() != slots.size()
            || slots.stream().anyMatch(slot -> slot.isBefore(now.plus(48, ChronoUnit.HOURS))
              || slot.isAfter(now.plus(14, ChronoUnit.DAYS)))) {
          message(feedback, t(
            "请勾选已年满 18 岁，并选择互不重复且符合时限的希望时段。",
            "請勾選已年滿 18 歲，並選擇互不重複且符合時限的希望時段。",
            "Confirm that you are 18 or older and choose distinct times within the stated window."));
          return;
        }
        JSONArray preferred = new JSONArray();
        for (Instant slot : slots) preferred.put(slot.toString());
        put(body, "soulDiveRequest", object("adultConfirmed", true,
          "preferredSlots", preferred));
      } else if (!preferredText.isEmpty()) {
        put(body, "preferredTime", preferredText);
      }
      // The button stays disabled until the reply, so a double tap cannot send two requests.
      submit.setEnabled(false);
      loading(feedback);
      request(owner, "POST", BOOKINGS, body, response -> {
        submit.setEnabled(true);
        JSONObject booking = response.optJSONObject("booking");
        // A 2xx reply that does not describe a booking for this user, project and advisor with a
        // valid id is treated as an unconfirmed result rather than a success.
        if (!owner.equals(text(booking, "userId"))
            || !text(project, "id").equals(text(booking, "projectId"))
            || !text(advisor, "id").equals(text(booking, "advisorId"))
            || !identifier(text(booking, "id"))) {
          message(feedback, uncertain());
          return;
        }
        page.removeAllViews();
        activity.text(page, t("预约已提交。", "預約已送出。", "Your booking was submitted."));
        activity.action(page, t("查看预约详情",
          "查看預約詳情", "View booking"), () -> open(text(booking, "id")));
        // Opens the detail page right away if the form is still on screen; the button remains as a
        // fallback.
        if (page.isAttachedToWindow()) open(text(booking, "id"));
      }, failure -> {
        submit.setEnabled(true);
        // A "network" failure may mean the booking was created anyway, so it shows the
        // retry-or-check text instead of a plain error.
        message(feedback, failure.equals("network") ? uncertain() : error(failure));
      });
    }
  }
}
