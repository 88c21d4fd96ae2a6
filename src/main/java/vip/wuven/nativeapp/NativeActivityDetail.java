/*
 * Builds an activity's detail page from its JSON into a vertical container. It adds an optional
 * illustration, a title with a time-status badge, the body text, numbered joining steps, either
 * the reward block or one action button, a "When" line and a folded rules section. draw is the
 * entry point; steps, when and date turn JSON fields and the resolved start/end millis into text,
 * each picked by activity.t from simplified Chinese, traditional Chinese and English variants.
 * Views are appended in call order, so the statement order in draw is the order on the page.
 */
package vip.wuven.nativeapp;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

// Per-activity detail page: what this is, how to take part (numbered steps),
// when it runs, and the full rules folded away under "完整规则".
final class NativeActivityDetail {
  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private NativeActivityDetail() {}

  /**
   * sendFeedback may be null; then no action button is added and steps gets an empty tap label, so
   * the generic tap steps are left out.
   */
  static void draw(
      NativeActivity activity,
      NativeMember member,
      LinearLayout content,
      JSONObject activityJson,
      Runnable sendFeedback) {
    NativeMemberSurface surface = new NativeMemberSurface(activity);
    String title = member.localized(activityJson, "title");
    String image = activityJson.optString("image");
    // Only same-origin relative paths get an illustration.
    if (image.startsWith("/") && !image.startsWith("//")) {
      activity.image(content, image, 176, title);
    }

    // Read once so that status, ending and badge all judge the same moment.
    long now = System.currentTimeMillis();
    Long start = NativeActivityIndex.time(activityJson.optString("startsAt"));
    Long end = NativeActivityIndex.time(activityJson.optString("endsAt"));
    // Fall back to the member parser when the index cannot read the time.
    if (start == null) {
      // A time neither parser can read stays null, which the later code treats as an open start or
      // end.
      start = millis(NativeMember.activityTime(activityJson.optString("startsAt")));
    }
    if (end == null) {
      end = millis(NativeMember.activityTime(activityJson.optString("endsAt")));
    }
    String status = NativeActivityIndex.status(start, end, now);
    // The badge is computed from an Item built only from the resolved times, status and ending
    // result; the three strings it returns are passed to t below as the three language variants.
    String[] badge =
        NativeActivityIndex.badge(
            new NativeActivityIndex.Item(
                "site:detail",
                "site",
                "detail",
                Collections.emptySet(),
                start,
                end,
                status,
                NativeActivityIndex.ending(status, end, now, 7),
                false,
                false),
            now,
            ZoneId.systemDefault());
    activity.heading(content, title, activity.t(badge[0], badge[1], badge[2]));

    String body = member.localized(activityJson, "body");
    if (!body.isEmpty()) {
      activity.text(content, body);
    }

    // An ended activity loses its steps and action button, but the time and rules sections still
    // show.
    boolean ended = "ended".equals(status);
    JSONObject reward = activityJson.optJSONObject("reward");
    String mode = reward == null ? "" : reward.optString("mode");
    boolean hasFeedback = NativeActivityIndex.feedback(activityJson);
    String declaredButton = member.localized(activityJson, "buttonLabel");
    String buttonLabel =
        declaredButton.isEmpty() ? activity.t("前往", "前往", "Go") : declaredButton;

    // gift is true only when a reward exists and its kind is "gift"; the tap label is empty when
    // there is no feedback callback.
    String[] steps =
        steps(
            activity,
            mode,
            hasFeedback,
            reward != null && "gift".equals(reward.optString("kind")),
            sendFeedback != null ? buttonLabel : "");

    // steps returns an empty array when the mode is neither claim nor apply and there is no tap
    // label; then the "How to join" heading is skipped too.
    if (!ended && steps.length > 0) {
      heading(
          activity,
          surface,
          content,
          activity.t("怎么参加", "怎麼參加", "How to join"));
      LinearLayout stepBox = surface.column();
      surface.padding(stepBox, 14, 12, 14, 12);
      stepBox.setBackground(activity.glass(14));
      for (int i = 0; i < steps.length; i++) {
        LinearLayout row = surface.row();
        row.setGravity(Gravity.TOP);
        // Locale.ROOT keeps the digits ASCII, e.g. the third step shows "03". The number is hidden
        // from screen readers, so only the step text is read.
        TextView number =
            surface.serif(String.format(Locale.ROOT, "%02d", i + 1), 15);
        number.setTextColor(NativeMemberSurface.GOLD);
        number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(
            number,
            new LinearLayout.LayoutParams(activity.dp(30), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView stepText =
            surface.text(steps[i], 14, NativeMemberSurface.INK, false);
        stepText.setLineSpacing(activity.dp(3), 1f);
        row.addView(
            stepText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Every row but the last gets 10 of trailing space, so the box padding alone closes the
        // list.
        surface.add(stepBox, row, 0, i == steps.length - 1 ? 0 : 10);
      }
      surface.add(content, stepBox, 0, 4);
    }

    // When the reward block attaches, it takes the place of the action button.
    boolean claimSlotUsed = NativeEventReward.attach(activity, member, content, activityJson);
    // The button needs all three: the reward block did not attach, the activity has not ended, and
    // a callback exists.
    if (!claimSlotUsed && !ended && sendFeedback != null) {
      activity.action(content, buttonLabel, sendFeedback);
    }

    heading(activity, surface, content, activity.t("时间", "時間", "When"));
    activity.text(content, when(activity, member, activityJson, start, end));

    String audience = member.localized(activityJson, "audience");
    String details = member.localized(activityJson, "details");
    String rules = member.localized(activityJson, "rules");
    // The fold is built only if at least one of the three texts is non-empty, so the box is never
    // blank; its toggle listener does nothing.
    if (!audience.isEmpty() || !details.isEmpty() || !rules.isEmpty()) {
      LinearLayout ruleBody =
          NativeXmasDecor.fold(
              activity,
              surface,
              spaced(surface, content),
              activity.t("完整规则", "完整規則", "Full rules"),
              false,
              expanded -> {});
      LinearLayout ruleBox = surface.column();
      surface.padding(ruleBox, 14, 12, 14, 12);
      ruleBox.setBackground(activity.glass(14));
      // The parts below go into ruleBox, which sits inside the fold's body, not straight into
      // content.
      surface.add(ruleBody, ruleBox, 0, 0);
      part(
          activity,
          surface,
          ruleBox,
          activity.t("活动对象", "活動對象", "Who can join"),
          audience);
      part(
          activity,
          surface,
          ruleBox,
          activity.t("活动说明", "活動說明", "About this activity"),
          details);
      part(
          activity,
          surface,
          ruleBox,
          activity.t("活动规则", "活動規則", "Activity rules"),
          rules);
    }
  }

  // How taking part works, derived from the activity's declared mode.
  static String[] steps(
      NativeActivity activity,
      String mode,
      boolean hasFeedback,
      boolean gift,
      String tapLabel) {
    String login =
        activity.t(
            "登录梧问账号", "登入梧問帳號", "Sign in to Wuven");
    if ("claim".equals(mode)) {
      return new String[] {
        login,
        gift
            ? activity.t(
                "点「立即领取」，填写收货信息",
                "點「立即領取」，填寫收貨資訊",
                "Tap Claim now and add delivery details")
            : activity.t(
                "点「立即领取」", "點「立即領取」", "Tap Claim now"),
        activity.t(
            "在活动页「已参与」里查看进度",
            "在活動頁「已參與」裡查看進度",
            "Follow it under Joined on the activities page")
      };
    }
    if ("apply".equals(mode) && hasFeedback) {
      return new String[] {
        login,
        activity.t(
            "写下你的建议，点「提交反馈」",
            "寫下你的建議，點「提交回饋」",
            "Write your suggestion and tap Send feedback"),
        activity.t(
            "团队阅读后，结果在「已参与」里更新",
            "團隊閱讀後，結果在「已參與」裡更新",
            "The team reads it and updates the result under Joined")
      };
    }
    if ("apply".equals(mode)) {
      return new String[] {
        login,
        activity.t(
            "回答申请问题，点「提交申请」",
            "回答申請問題，點「提交申請」",
            "Answer the question and tap Apply"),
        activity.t(
            "团队审核后，结果在「已参与」里更新",
            "團隊審核後，結果在「已參與」裡更新",
            "The team reviews it and updates the result under Joined")
      };
    }
    // The label is spliced into all three variants, e.g. the default label gives "Tap Go below" in
    // English.
    if (!tapLabel.isEmpty()) {
      return new String[] {
        activity.t(
            "点下方「" + tapLabel + "」",
            "點下方「" + tapLabel + "」",
            "Tap " + tapLabel + " below"),
        activity.t(
            "按页面上的提示参加",
            "按頁面上的提示參加",
            "Follow the steps on that page")
      };
    }
    return new String[] {};
  }

  /**
   * The localized schedule text, if any, goes on its own line above the date range. Both ends give
   * "start – end", one end gives "Until …" or "… 起"/"From …", and neither end gives "Ongoing".
   */
  private static String when(
      NativeActivity activity,
      NativeMember member,
      JSONObject activityJson,
      Long start,
      Long end) {
    String schedule = member.localized(activityJson, "schedule");
    String range;
    if (start != null && end != null) {
      range = date(activity, start) + " – " + date(activity, end);
    } else if (end != null) {
      range = activity.t("截至 ", "截至 ", "Until ") + date(activity, end);
    } else if (start != null) {
      range =
          activity.t(
              date(activity, start) + " 起",
              date(activity, start) + " 起",
              "From " + date(activity, start));
    } else {
      range = activity.t("长期", "長期", "Ongoing");
    }
    return schedule.isEmpty() ? range : schedule + "\n" + range;
  }

  /**
   * Formats in the device's time zone. 3 March at 14:05 becomes "3月3日 14:05" for both Chinese
   * variants and "Mar 3, 14:05" in English; Locale.ROOT and Locale.ENGLISH keep the digits and
   * month names fixed whatever the device locale.
   */
  private static String date(NativeActivity activity, long instant) {
    ZonedDateTime when = Instant.ofEpochMilli(instant).atZone(ZoneId.systemDefault());
    String clock =
        String.format(Locale.ROOT, "%02d:%02d", when.getHour(), when.getMinute());
    return activity.t(
        when.getMonthValue() + "月" + when.getDayOfMonth() + "日 " + clock,
        when.getMonthValue() + "月" + when.getDayOfMonth() + "日 " + clock,
        when.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            + " "
            + when.getDayOfMonth()
            + ", "
            + clock);
  }

  /**
   * Passes null through, so an unparsed time stays absent instead of failing on unboxing.
   */
  private static Long millis(Instant value) {
    return value == null ? null : value.toEpochMilli();
  }

  private static void heading(
      NativeActivity activity,
      NativeMemberSurface surface,
      LinearLayout content,
      String text) {
    // A 17sp serif section heading, marked as a heading for accessibility.
    TextView view = surface.serif(text, 17);
    view.setAccessibilityHeading(true);
    surface.add(content, view, 18, 8);
  }

  /**
   * Wraps the fold in its own column, added with the same leading gap of 18 that section headings
   * get, and returns that column as the fold's parent.
   */
  private static LinearLayout spaced(
      NativeMemberSurface surface, LinearLayout content) {
    LinearLayout row = surface.column();
    surface.add(content, row, 18, 0);
    return row;
  }

  private static void part(
      NativeActivity activity,
      NativeMemberSurface surface,
      LinearLayout content,
      String label,
      String text) {
    // An empty section drops both its label and its body.
    if (text.isEmpty()) {
      return;
    }
    // The first label in the box gets no top gap and later ones get 10, so a missing audience does
    // not leave a blank gap at the top.
    surface.add(
        content,
        surface.text(label, 13, NativeMemberSurface.GOLD, true),
        content.getChildCount() == 0 ? 0 : 10,
        4);
    TextView body = surface.text(text, 14, NativeMemberSurface.MUTED, false);
    body.setLineSpacing(activity.dp(3), 1f);
    surface.add(content, body, 0, 0);
  }
}
