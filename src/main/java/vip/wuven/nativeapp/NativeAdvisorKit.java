/*
 * Provides shared advisor-screen helpers: interest tracking, opening a chat, styled buttons and
 * tags, and a wrapping row layout. Interest and view events are posted to /api/member-interests
 * only after /api/me yields a signed-in user, and their responses are ignored. openChat checks the
 * ids, disables the tapped button, resolves the member through /api/me, posts to /api/chat and
 * opens the inbox only when the returned conversation matches both parties; every failure path
 * re-enables the button and shows a toast. Flow places children in rows that wrap, mirrored in
 * right-to-left layouts.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAdvisorKit {
  private NativeAdvisorKit() {}

  /**
   * Posts one interest event and silently drops it when the input fails the checks below. The
   * title is trimmed and capped at 120 chars. For a 130-char title whose char 119 is a high
   * surrogate, 119 chars are kept, so the title never ends in half a pair.
   */
  static void interest(
      NativeActivity activity,
      String userId,
      String type,
      String kind,
      String itemId,
      String title) {
    String name = title == null ? "" : title.trim();
    if (name.length() > 120) {
      // Don't cut a surrogate pair in half.
      name = name.substring(0, Character.isHighSurrogate(name.charAt(119)) ? 119 : 120);
    }
    // Rejects an empty user or title, and any title holding a control char (0x00-0x1f or 0x7f,
    // newlines included). Also rejects an itemId that is null, longer than 160 chars, or made of
    // anything but word chars, colon, dot or hyphen.
    if (userId == null
        || userId.isEmpty()
        || name.isEmpty()
        || name.matches("(?s).*[\\x00-\\x1f\\x7f].*")
        || itemId == null
        || itemId.length() > 160
        || !itemId.matches("[\\w:.-]+")) {
      return;
    }
    // Both callbacks are empty, so a failed post is never retried or reported. A null type or kind
    // is left out of the body, since JSONObject.put removes the key for a null value.
    activity.memberRequest(
        userId,
        "POST",
        "/api/member-interests",
        json("action", type, "kind", kind, "itemId", itemId, "title", name),
        value -> {},
        error -> {});
  }

  static void noteView(NativeActivity activity, String kind, String itemId, String title) {
    activity.get(
        "/api/me",
        value -> {
          // A response without _httpStatus counts as 200. Any other status, or a missing user
          // object, means no session, so no event is sent.
          JSONObject user = value.optInt("_httpStatus", 200) == 200 ? value.optJSONObject("user") : null;
          if (user != null) interest(activity, user.optString("userId"), "view", kind, itemId, title);
        },
        error -> {});
  }

  /**
   * A tap on an already disabled button returns at once. Because the button stays disabled while
   * both requests run, a double tap cannot start a second chat request.
   */
  static void openChat(NativeActivity activity, String advisorId, String bookingId, View button) {
    if (!identifier(advisorId)
        || bookingId != null && !identifier(bookingId)
        || button != null && !button.isEnabled()) return;
    if (button != null) button.setEnabled(false);
    Runnable enable = () -> { if (button != null) button.setEnabled(true); };
    // Failure path, run from every error exit: it re-enables the button and then shows the toast.
    Runnable fail = () -> {
      enable.run();
      NativeAdvisorKit.toast(
          activity,
          activity.t(
              "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u4f1a\u8bdd\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
              "\u66ab\u6642\u7121\u6cd5\u958b\u555f\u5c0d\u8a71\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002",
              "The conversation couldn\u2019t be opened. Please try again."));
    };
    activity.get(
        "/api/me",
        me -> {
          JSONObject user = me.optInt("_httpStatus", 200) == 200 ? me.optJSONObject("user") : null;
          String member = user == null ? "" : user.optString("userId");
          if (member.isEmpty()) {
            enable.run();
            // A 5xx from /api/me is treated as a server fault and only shows the toast. Any other
            // status without a member id opens sign-in, which re-runs openChat with the same
            // arguments afterwards.
            if (me.optInt("_httpStatus", 200) >= 500) fail.run();
            else activity.openHomeSignIn(() -> NativeAdvisorKit.openChat(activity, advisorId, bookingId, button));
            return;
          }
          JSONObject payload = json("advisorId", advisorId);
          if (bookingId != null) put(payload, "bookingId", bookingId);
          activity.memberRequest(
              member,
              "POST",
              "/api/chat",
              payload,
              response -> {
                JSONObject conversation = response.optJSONObject("conversation");
                String id = conversation == null ? "" : conversation.optString("id");
                // Unlike /api/me, a missing _httpStatus here reads as 0 and so counts as a
                // failure.
                int status = response.optInt("_httpStatus");
                // The conversation is accepted only if its id passes identifier and its customerId
                // and advisorId equal the ones asked for. When conversation is null the id is
                // empty, so the identifier check fails before conversation is dereferenced.
                if (status < 200
                    || status >= 300
                    || !identifier(id)
                    || !member.equals(conversation.optString("customerId"))
                    || !advisorId.equals(conversation.optString("advisorId"))) fail.run();
                else {
                  enable.run();
                  activity.inbox(id);
                }
              },
              error -> fail.run());
        },
        error -> fail.run());
  }

  /**
   * Builds the primary action: a centred label with an arrow on a diagonal two-colour gradient, at
   * least 127x46dp. It is focusable so it can be reached without touch.
   */
  static TextView contactButton(NativeActivity activity, String label, Runnable action) {
    TextView text = activity.label(label + "  \u2197", 15, 0xFF322714, true);
    text.setGravity(Gravity.CENTER);
    text.setMinHeight(activity.dp(46));
    text.setMinWidth(activity.dp(127));
    text.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
    GradientDrawable shape =
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xFFEDDAAA, 0xFFCBA668});
    shape.setCornerRadius(activity.dp(18));
    shape.setStroke(activity.dp(1), 0xFFD9BD82);
    text.setBackground(activity.touchable(shape, 18));
    text.setElevation(activity.dp(3));
    text.setFocusable(true);
    text.setOnClickListener(view -> action.run());
    return text;
  }

  static TextView sortOutButton(NativeActivity activity, Runnable action) {
    TextView text =
        activity.label(
            activity.t("\u5148\u6574\u7406\u6211\u7684\u95ee\u9898", "\u5148\u6574\u7406\u6211\u7684\u554f\u984c", "Sort out my question") + "  \u2197",
            13,
            activity.accent(),
            false);
    text.setGravity(Gravity.CENTER_VERTICAL);
    text.setMinHeight(activity.dp(44));
    text.setPadding(activity.dp(14), 0, activity.dp(14), 0);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(NativeTheme.alpha(activity.accent(), 0.08));
    shape.setStroke(activity.dp(1), NativeTheme.alpha(activity.accent(), 0.18));
    shape.setCornerRadius(activity.dp(8));
    text.setBackground(activity.touchable(shape, 8));
    text.setFocusable(true);
    text.setOnClickListener(view -> action.run());
    return text;
  }

  static TextView tag(NativeActivity activity, String value) {
    TextView text = activity.label(value, 12, activity.accent(), false);
    text.setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6));
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(activity.dp(40));
    shape.setStroke(activity.dp(1), NativeTheme.alpha(activity.accent(), 0.42));
    text.setBackground(shape);
    return text;
  }

  /**
   * Accepts 1 to 120 ASCII letters, digits, underscores or hyphens; null or empty fails. It
   * screens ids before any request and checks the id the server returns.
   */
  static boolean identifier(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,120}");
  }

  /**
   * Network callbacks may land after the activity is gone, so the toast is skipped then.
   */
  private static void toast(NativeActivity activity, String message) {
    if (!activity.isDestroyed()) {
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Rethrows the checked JSONException unchecked so the builders can be called from lambdas.
   */
  private static void put(JSONObject value, String name, Object item) {
    try {
      value.put(name, item);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Reads the arguments as name/value pairs, so json("a", "1", "b", "2") gives {"a":"1","b":"2"}.
   * The count must be even, because the loop reads index + 1.
   */
  private static JSONObject json(String... values) {
    JSONObject value = new JSONObject();
    for (int index = 0; index < values.length; index += 2) {
      put(value, values[index], values[index + 1]);
    }
    return value;
  }

  /**
   * gap is the pixel space between children both across and down. onMeasure and onLayout repeat
   * the same wrapping loop and must change together, or the measured height will not match the
   * rows placed.
   */
  static final class Flow extends ViewGroup {
    private final int gap;

    Flow(Context context, int space) {
      super(context);
      gap = space;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
      int x = 0;
      int y = 0;
      int rowHeight = 0;
      for (int index = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child.getVisibility() == GONE) continue;
        // Each child may take at most the inner width. A height spec of 0 is UNSPECIFIED, so
        // children report their natural height.
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
        // Wraps only after a row's first child. With width 300, gap 8 and three 100px children, x
        // goes 0, 108, 216. The third child would end at 316 > 300, so it starts a row at y = row
        // height + 8.
        if (x > 0 && x + child.getMeasuredWidth() > width) {
          x = 0;
          y += rowHeight + gap;
          rowHeight = 0;
        }
        x += child.getMeasuredWidth() + gap;
        rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
      }
      // Width always fills the spec size. Height is the last row's bottom plus vertical padding,
      // passed through resolveSize against heightSpec.
      setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int width = right - left - getPaddingLeft() - getPaddingRight();
      boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
      int x = 0;
      int y = 0;
      int rowHeight = 0;
      for (int index = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child.getVisibility() == GONE) continue;
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        if (x > 0 && x + childWidth > width) {
          x = 0;
          y += rowHeight + gap;
          rowHeight = 0;
        }
        // In RTL the same offset is measured from the right edge, so each row starts at the right.
        int placeX = rtl ? width - x - childWidth : x;
        child.layout(
            getPaddingLeft() + placeX,
            getPaddingTop() + y,
            getPaddingLeft() + placeX + childWidth,
            getPaddingTop() + y + childHeight);
        x += childWidth + gap;
        rowHeight = Math.max(rowHeight, childHeight);
      }
    }
  }
}
