/*
 * The consultation side of one booking page in NativeBooking. actions draws the card that leads
 * from a paid booking into the consultation itself: its channel, its arranged start, and a button
 * that opens the practitioner conversation bound to this booking (POST /api/chat with the advisor
 * and booking), where text, voice and calls run against the booking's grants. openThread opens the
 * booking's own message thread (/api/consultation-bookings/<id>/messages): the notes exchanged
 * with the practitioner and Wuven about this booking, a composer, and the report files once
 * delivered, which can be previewed (NativeReportPreview) or saved to a chosen document
 * (NativeChatAttachments.saveReport). Every answer must name this owner and booking; anything else
 * is shown as unavailable. The page keeps a generation number so answers reaching a closed or
 * reloaded thread are dropped.
 */
package vip.wuven.nativeapp;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeConsultationDetails {
  private static final String BOOKINGS = "/api/consultation-bookings/";
  /**
   * Times are shown in the service zone, UTC+8, like the rest of the booking page.
   */
  private static final ZoneOffset SERVICE_ZONE = ZoneOffset.ofHours(8);
  /**
   * Report files are lowercase version-4 UUIDs, the only ids NativeChatAttachments.saveReport
   * accepts, and at most 5 MiB.
   */
  private static final String REPORT_ID =
    "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}";
  private static final long REPORT_LIMIT = 5L * 1024 * 1024;

  private final NativeActivity activity;
  private final String owner;
  private final String bookingId;
  private final String advisorId;
  /**
   * Bumped whenever the thread page is (re)loaded or left; an answer carrying an older value is
   * dropped.
   */
  private int generation;
  /**
   * The unsent note and its request key. A retry of the same text reuses the key, so the server
   * can keep it once.
   */
  private String pendingText = "", pendingKey = "";
  private boolean opening, sending;

  NativeConsultationDetails(NativeActivity activity, String owner, JSONObject booking) {
    this.activity = activity;
    this.owner = owner == null ? "" : owner;
    bookingId = text(booking, "id");
    advisorId = text(booking, "advisorId");
  }

  /**
   * Shown only for a paid, confirmed or completed booking of this owner with a valid advisor, and
   * not for Soul Dive bookings, whose sessions are arranged by Wuven. Completed bookings keep the
   * button so the conversation can be read again.
   */
  void actions(LinearLayout page, JSONObject booking) {
    String status = text(booking, "status");
    if (!("paid".equals(status) || "confirmed".equals(status) || "completed".equals(status))
        || booking.optJSONObject("soulDive") != null
        || !identifier(text(booking, "id")) || !identifier(text(booking, "advisorId"))
        || owner.isEmpty()) return;
    LinearLayout card = activity.panel(page);
    TextView title = activity.label(t("咨询", "諮詢", "Consultation"), 13, activity.accent(), true);
    title.setAccessibilityHeading(true);
    title.setPadding(0, activity.dp(2), 0, activity.dp(8));
    card.addView(title);
    String channel = channel(booking);
    if (!channel.isEmpty()) activity.text(card, channelLabel(channel));
    String start = text(booking.optJSONObject("fulfilment"), "startAt");
    if (!start.isEmpty()) activity.text(card, t("开始时间 · ", "開始時間 · ", "Starts · ") + date(start));
    activity.text(card, "completed".equals(status)
      ? t("咨询已完成，可以回看这次的会话。", "諮詢已完成，可以回看這次的對話。",
        "This consultation is complete. You can read the conversation again.")
      : t("文字、语音和通话都在这次预约的会话里进行，服务时长从第一次发送或接通时开始计算。",
        "文字、語音和通話都在這次預約的對話裡進行，服務時長從第一次傳送或接通時開始計算。",
        "Text, voice and calls happen in this booking's conversation. Service time starts with the first message or connected call."));
    // The placeholder action is replaced so that the button itself can be disabled while the
    // conversation is looked up.
    Button open = activity.action(card, t("进入咨询会话", "進入諮詢對話", "Open consultation chat"), () -> {});
    LinearLayout note = activity.column();
    card.addView(note);
    open.setOnClickListener(ignored -> openRoom(open, note));
  }

  /**
   * Opens the booking's message and report page. It loads on entry and redraws from each answer.
   */
  void openThread() {
    if (owner.isEmpty() || !identifier(bookingId)) return;
    activity.detail(t("预约留言与报告", "預約留言與報告", "Booking messages and report"), page -> {
      LinearLayout content = activity.column();
      page.addView(content);
      // Leaving the page voids answers still on their way.
      page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {}
        @Override public void onViewDetachedFromWindow(View view) { generation += 1; }
      });
      load(content, "");
    });
  }

  /**
   * Asks the chat service for this booking's conversation with its advisor and opens it as a
   * booking room. The conversation must belong to this owner and advisor.
   */
  private void openRoom(Button button, LinearLayout status) {
    if (opening) return;
    opening = true;
    button.setEnabled(false);
    status.removeAllViews();
    activity.memberRequest(owner, "POST", "/api/chat",
      object("advisorId", advisorId, "bookingId", bookingId), response -> {
        opening = false;
        button.setEnabled(true);
        JSONObject conversation = response.optJSONObject("conversation");
        String id = text(conversation, "id");
        int code = response.optInt("_httpStatus");
        if (code == 401 || "session_changed".equals(text(response, "code"))) {
          activity.openHomeSignIn();
          return;
        }
        if (code < 200 || code >= 300 || !identifier(id)
            || !owner.equals(text(conversation, "customerId"))
            || !advisorId.equals(text(conversation, "advisorId"))) {
          activity.text(status, unavailable());
          return;
        }
        new NativeInbox(activity).openBookingRoom(owner, id, bookingId);
      }, error -> {
        opening = false;
        button.setEnabled(true);
        activity.text(status, unavailable());
      });
  }

  /**
   * A generation is taken per load, so a slow earlier answer cannot overwrite a newer one.
   */
  private void load(LinearLayout content, String notice) {
    int session = ++generation;
    content.removeAllViews();
    activity.text(content, t("正在读取…", "正在讀取…", "Loading…"));
    activity.memberRequest(owner, "GET", BOOKINGS + bookingId + "/messages", null, response -> {
      if (session != generation || !content.isAttachedToWindow()) return;
      int code = response.optInt("_httpStatus");
      if (code == 401 || "session_changed".equals(text(response, "code"))) {
        content.removeAllViews();
        activity.text(content, t("请先登录。", "請先登入。", "Please sign in first."));
        activity.action(content, t("登录", "登入", "Sign in"), activity::openHomeSignIn);
        return;
      }
      JSONArray messages = response.optJSONArray("messages");
      if (code != 200 || messages == null || !bookingId.equals(text(response, "bookingId"))) {
        failed(content);
        return;
      }
      render(content, messages, response.optJSONObject("report"), notice);
    }, error -> {
      if (session == generation && content.isAttachedToWindow()) failed(content);
    });
  }

  private void failed(LinearLayout content) {
    content.removeAllViews();
    activity.text(content, unavailable());
    activity.action(content, t("重新读取", "重新讀取", "Reload"), () -> load(content, ""));
  }

  /**
   * Report first when there is one, then the notes oldest first, then the composer.
   */
  private void render(LinearLayout content, JSONArray messages, JSONObject report, String notice) {
    content.removeAllViews();
    JSONArray files = report == null ? null : report.optJSONArray("files");
    if (report != null) {
      LinearLayout card = activity.panel(content);
      activity.section(card, t("咨询报告", "諮詢報告", "Consultation report"));
      String note = text(report, "note");
      if (!note.isEmpty()) activity.text(card, note);
      int shown = 0;
      for (int i = 0; files != null && i < files.length(); i += 1) {
        if (reportFile(card, files.optJSONObject(i))) shown += 1;
      }
      if (shown == 0) activity.text(card, t("报告整理中，完成后会出现在这里。", "報告整理中，完成後會出現在這裡。",
        "The report is being prepared and will appear here."));
    }

    LinearLayout thread = activity.panel(content);
    activity.section(thread, t("留言", "留言", "Messages"));
    int count = 0;
    for (int i = 0; i < messages.length(); i += 1) {
      JSONObject message = messages.optJSONObject(i);
      String body = text(message, "body");
      if (message == null || body.isEmpty()) continue;
      boolean mine = "customer".equals(text(message, "senderRole"));
      String sender = mine ? t("我", "我", "Me") : text(message, "senderName");
      if (sender.isEmpty()) sender = t("梧问", "梧問", "Wuven");
      String when = date(text(message, "createdAt"));
      thread.addView(activity.label(when.isEmpty() ? sender : sender + " · " + when, 11,
        activity.muted(), false));
      TextView line = activity.label(body, 14, activity.ink(), false);
      line.setTextIsSelectable(true);
      line.setPadding(0, activity.dp(2), 0, activity.dp(10));
      thread.addView(line);
      count += 1;
    }
    if (count == 0) activity.text(thread, t("还没有留言。", "還沒有留言。", "No messages yet."));

    EditText draft = activity.input(thread, t("写下留言…", "寫下留言…", "Write a message…"),
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    draft.setSaveEnabled(false);
    draft.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2_000) });
    draft.setText(pendingText);
    LinearLayout status = activity.column();
    activity.action(thread, t("发送留言", "傳送留言", "Send message"),
      () -> send(content, draft, status));
    thread.addView(status);
    if (!notice.isEmpty()) activity.text(status, notice);
    activity.quietAction(content, t("刷新", "重新整理", "Refresh"), () -> load(content, ""));
  }

  /**
   * A file is listed only with a report id, a name, a report format and a size of 1 byte to
   * 5 MiB; tapping it previews it, and the preview's save action writes it to a document.
   */
  private boolean reportFile(LinearLayout card, JSONObject file) {
    String id = text(file, "id");
    String mime = text(file, "mime");
    long size = file == null ? 0 : file.optLong("size");
    if (!id.matches(REPORT_ID) || size < 1 || size > REPORT_LIMIT
        || !("image/jpeg".equals(mime) || "image/png".equals(mime) || "image/webp".equals(mime)
          || "application/pdf".equals(mime))) return false;
    String name = text(file, "name").isEmpty() ? t("报告附件", "報告附件", "Report attachment")
      : text(file, "name");
    Runnable save = () -> save(id, mime, size, name);
    activity.card(card, name, String.format(Locale.ROOT, "%.1f MB", size / 1_048_576.0),
      () -> NativeReportPreview.open(activity, owner, bookingId, id, mime, name, size, save));
    return true;
  }

  private void save(String fileId, String mime, long size, String name) {
    activity.createDocument(mime, name, uri -> {
      if (uri == null) return;
      new NativeChatAttachments(activity).saveReport(owner, bookingId, fileId, mime, size,
        activity.locale(), uri,
        bytes -> toast(t("报告附件已保存", "報告附件已儲存", "Attachment saved")),
        code -> toast(t("保存失败，请稍后重试。", "儲存失敗，請稍後再試。", "Couldn’t save. Try again later.")));
    });
  }

  /**
   * The same text keeps its request key, so a retry after a lost answer is not posted twice.
   * 400, 403 and 422 drop the pending note; other failures keep it for a retry.
   */
  private void send(LinearLayout content, EditText draft, LinearLayout status) {
    String body = draft.getText().toString().trim();
    if (sending) return;
    if (body.isEmpty()) {
      draft.setError(t("请输入留言", "請輸入留言", "Enter a message"));
      return;
    }
    if (!body.equals(pendingText) || pendingKey.isEmpty()) {
      pendingText = body;
      pendingKey = UUID.randomUUID().toString();
    }
    sending = true;
    int session = generation;
    status.removeAllViews();
    activity.text(status, t("正在发送…", "正在傳送…", "Sending…"));
    activity.memberRequest(owner, "POST", BOOKINGS + bookingId + "/messages",
      object("body", body, "requestKey", pendingKey), response -> {
        sending = false;
        int code = response.optInt("_httpStatus");
        JSONObject message = response.optJSONObject("message");
        boolean accepted = code >= 200 && code < 300 && identifier(text(message, "id"))
          && "customer".equals(text(message, "senderRole"));
        if (accepted || code == 400 || code == 403 || code == 422) {
          pendingText = "";
          pendingKey = "";
        }
        if (session != generation || !content.isAttachedToWindow()) return;
        if (accepted) {
          load(content, t("已发送", "已傳送", "Sent"));
          return;
        }
        status.removeAllViews();
        activity.text(status, t("留言未能发送，请稍后重试。", "留言未能傳送，請稍後再試。",
          "The message couldn’t be sent. Try again later."));
      }, error -> {
        sending = false;
        if (session != generation || !content.isAttachedToWindow()) return;
        status.removeAllViews();
        activity.text(status, t("留言未能发送，请稍后重试。", "留言未能傳送，請稍後再試。",
          "The message couldn’t be sent. Try again later."));
      });
  }

  /**
   * The channel the booking was made for: the chosen serviceChannel, else the project's
   * serviceAccess channel.
   */
  private static String channel(JSONObject booking) {
    String chosen = text(booking, "serviceChannel");
    if (!chosen.isEmpty()) return chosen;
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    return text(snapshot == null ? null : snapshot.optJSONObject("serviceAccess"), "channel");
  }

  private String channelLabel(String channel) {
    switch (channel) {
      case "text": return t("文字咨询", "文字諮詢", "Text consultation");
      case "audio": return t("语音通话咨询", "語音通話諮詢", "Audio call consultation");
      case "video": return t("视频通话咨询", "視訊通話諮詢", "Video call consultation");
      default: return "";
    }
  }

  private String unavailable() {
    return t("暂时无法打开，请稍后重试。", "暫時無法開啟，請稍後再試。",
      "This couldn’t be opened right now. Try again later.");
  }

  private void toast(String message) {
    if (!activity.isDestroyed()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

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

  private static boolean identifier(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,120}");
  }

  /**
   * A trimmed string, or "" for a null object, a missing key or a value that is not a string.
   */
  private static String text(JSONObject object, String name) {
    if (object == null) return "";
    Object value = object.opt(name);
    return value instanceof String ? ((String) value).trim() : "";
  }

  private static JSONObject object(Object... values) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return object;
  }

  private String t(String simplified, String traditional, String english) {
    return activity.t(simplified, traditional, english);
  }
}
