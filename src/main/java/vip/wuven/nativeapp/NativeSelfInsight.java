/*
 * Shows a personal reading for a chosen period and date, but only after it confirms that the
 * owner's birth profile can be used. open supplies the container. loadProfile fetches the profile.
 * show then either paints a cached reading or requests a new one and caches it under a key built
 * from profile revision, period, date and locale. The fields period, date, column, selected and
 * attention hold the view state, and every change to them ends in show or render, which empty the
 * container and rebuild it. Request callbacks compare a captured id against generation, so only
 * the latest request can paint.
 */
package vip.wuven.nativeapp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Self-insight reading: one six-lens synthesis, then one section per life area
// with the lens that frames it.
final class NativeSelfInsight {
  /**
   * The hosting activity supplies every view factory, theme value, locale, navigation target and
   * network call used here.
   */
  private final NativeActivity app;
  /**
   * Passed unchanged to every member request and to the birth-profile screen, so both act for the
   * same account.
   */
  private final String owner;
  /**
   * Localized copy resolved once at construction. The cache key and the request path read
   * app.locale() afresh each time, but this object is not re-resolved.
   */
  private final JSONObject strings;
  /**
   * Readings keyed by key(). Nothing here removes entries, so going back to an earlier period or
   * date repaints from memory with no request.
   */
  private final Map<String, JSONObject> cache = new HashMap<>();
  /**
   * Fixed when the object is created. A screen left open past midnight keeps treating the creation
   * day as today.
   */
  private final String today = LocalDate.now().toString();
  /**
   * One of PERIODS. move, label and title all branch on it.
   */
  private String period = "day";
  /**
   * ISO date string (yyyy-MM-dd) that anchors the selected period. label and title parse it
   * without catching errors, so it must stay in that form.
   */
  private String date = today;
  /**
   * Picks which section render draws below the overview. Tapping a score bar forces it back to
   * life.
   */
  private String column = "life"; // life | conversation
  /**
   * The area whose bar is drawn in full accent. It only matches something when it is one of AREAS.
   */
  private String selected = "love";
  /**
   * When true, life() orders the area cards by ascending score instead of in AREAS order.
   */
  private boolean attention;
  /**
   * Set only after the server returns a profile with aiConsent true. key() and the basis notes
   * read it, so show must not run before loadProfile has succeeded.
   */
  private JSONObject profile;
  /**
   * The container handed over by app.detail in open. message and render empty it and rebuild it,
   * so no other code should keep views in it.
   */
  private LinearLayout body;
  // Every request is generation-guarded: starting a new request bumps the
  // generation, so a response for an abandoned context is dropped instead of
  // being painted or cached.
  private int generation;
  /**
   * Tab order in the header. The values double as request parameters and as keys into the copy's
   * periods group.
   */
  private static final String[] PERIODS = {"day", "week", "month", "year"};
  /**
   * Fixed area order for the bars, the default card order and the score line in the chat prompt.
   * The values are also keys into dimensions, sections, focus and themes.
   */
  private static final String[] AREAS = {"love", "wealth", "career", "learning", "social"};
  /**
   * Shared across instances, so the copy JSON is parsed at most once per process. It becomes an
   * empty object if parsing fails.
   */
  private static JSONObject copyCache;

  /**
   * Only resolves the copy. Nothing is drawn or fetched until open is called.
   */
  NativeSelfInsight(NativeActivity app, String owner) {
    this.app = app;
    this.owner = owner;
    strings = copy(app);
  }

  /**
   * Parses the embedded copy on first use and returns the block for the activity's locale. The
   * top-level keys are zh-CN, zh-TW and en. Each block holds flat strings plus the groups periods,
   * dimensions, themes and lenses, and the arrays questions and lensNote.
   */
  private static JSONObject copy(NativeActivity activity) {
    if (copyCache == null) {
      try {
        copyCache = new JSONObject("{\"zh-CN\":{\"self\":\"自己\",\"today\":\"今天\",\"overall\":\"综合分数\",\"unit\":\"分\",\"periods\":{\"day\":\"日\",\"week\":\"周\",\"month\":\"月\",\"year\":\"年\"},\"dimensions\":{\"love\":\"爱情\",\"wealth\":\"财务\",\"career\":\"事业\",\"learning\":\"学习\",\"social\":\"人际\"},\"loading\":\"正在生成这段时间的灵感…\",\"error\":\"暂时没有获取到灵感，请稍后重试。\",\"retry\":\"重试\",\"previous\":\"上一段时间\",\"next\":\"下一段时间\",\"suggestion\":\"可以试试\",\"do\":\"宜\",\"avoid\":\"留意\",\"lucky\":\"今日灵感\",\"color\":\"颜色\",\"number\":\"数字\",\"keyword\":\"关键词\",\"records\":\"看看我的记录\",\"aiTitle\":\"想再聊聊今天的心事？\",\"aiNote\":\"把这份灵感带进对话，由你决定从哪里开始。\",\"explore\":\"和梧梧聊聊\",\"tarot\":\"翻一张牌\",\"columns\":\"解读栏目\",\"life\":\"生活解读\",\"conversation\":\"梧梧对话\",\"order\":\"关注排序\",\"defaultOrder\":\"默认顺序\",\"attentionOrder\":\"低分优先\",\"orderNote\":\"按这次解读的分数从低到高排列，方便你选择先看哪里。\",\"lifeNote\":\"把解读放回日常，慢慢找到自己的步调。\",\"source\":\"个人生辰解读\",\"consult\":\"找达人聊聊\",\"themes\":{\"love\":\"亲密的温度\",\"wealth\":\"资源的分寸\",\"career\":\"向前的步调\",\"learning\":\"成长的留白\",\"social\":\"与人相处\"},\"conversationTitle\":\"留一页，给此刻的心事\",\"conversationNote\":\"这份解读只是起点。选一个想法带进对话，或从自己的问题开始。\",\"questionTitle\":\"可以从这里聊起\",\"questions\":[\"这份解读里，哪一句最贴近我现在的感受？\",\"我想把今天最在意的一件事理清楚。\",\"面对不确定，我可以先照顾什么？\"],\"basis\":\"解读依据\",\"lensTitle\":\"六种视角\",\"lensNote\":[\"从六种传统视角各看一眼\",\"他们是并排的镜子\",\"「彼此补充，不必互相印证」\"],\"lenses\":{\"bazi\":\"八字\",\"astrology\":\"西洋占星\",\"meihua\":\"梅花易数\",\"maya\":\"马雅历\",\"numerology\":\"生命灵数\",\"tarot\":\"塔罗\"},\"disclaimer\":\"梧梧依据你的生辰整理的解读，仅作参考。\",\"generated\":\"生成于\",\"prompt\":\"我想聊聊这段时间的心事。以下是梧梧根据我的生辰整理的解读，请把它当作对话起点，不是确定的个人事实：\",\"b_edit\":\"生辰档案\",\"b_unknownNote\":\"时辰不详时，解读会保留相关限制，不假定出生时间。\",\"b_unknownZoneNote\":\"出生时区不详，不采用设备时区，不作地理、真太阳时、上升或宫位结论；仍可按生日及已有资料简析。\",\"b_unknownPlaceNote\":\"城市不详仍可按生日及已有资料简析；不作地理、真太阳时、上升或宫位结论。\",\"b_missing\":\"完善生辰，查看专属解读\",\"b_guest\":\"登录后，用自己的生辰查看专属解读。\",\"b_login\":\"登录并继续\",\"b_loading\":\"正在读取私有生辰档案…\",\"b_error\":\"暂时无法读取生辰档案，请重试。\"},\"zh-TW\":{\"self\":\"自己\",\"today\":\"今天\",\"overall\":\"綜合分數\",\"unit\":\"分\",\"periods\":{\"day\":\"日\",\"week\":\"週\",\"month\":\"月\",\"year\":\"年\"},\"dimensions\":{\"love\":\"愛情\",\"wealth\":\"財務\",\"career\":\"事業\",\"learning\":\"學習\",\"social\":\"人際\"},\"loading\":\"正在生成這段時間的靈感…\",\"error\":\"暫時無法取得靈感，請稍後重試。\",\"retry\":\"重試\",\"previous\":\"上一段時間\",\"next\":\"下一段時間\",\"suggestion\":\"可以試試\",\"do\":\"宜\",\"avoid\":\"留意\",\"lucky\":\"今日靈感\",\"color\":\"顏色\",\"number\":\"數字\",\"keyword\":\"關鍵字\",\"records\":\"看看我的紀錄\",\"aiTitle\":\"想再聊聊今天的心事？\",\"aiNote\":\"把這份靈感帶進對話，由你決定從哪裡開始。\",\"explore\":\"和梧梧聊聊\",\"tarot\":\"翻一張牌\",\"columns\":\"解讀欄目\",\"life\":\"生活解讀\",\"conversation\":\"梧梧對話\",\"order\":\"關注排序\",\"defaultOrder\":\"預設順序\",\"attentionOrder\":\"低分優先\",\"orderNote\":\"依這次解讀的分數由低到高排列，方便你選擇先看哪裡。\",\"lifeNote\":\"把解讀放回日常，慢慢找到自己的步調。\",\"source\":\"個人生辰解讀\",\"consult\":\"找達人聊聊\",\"themes\":{\"love\":\"親密的溫度\",\"wealth\":\"資源的分寸\",\"career\":\"向前的步調\",\"learning\":\"成長的留白\",\"social\":\"與人相處\"},\"conversationTitle\":\"留一頁，給此刻的心事\",\"conversationNote\":\"這份解讀只是起點。選一個想法帶進對話，或從自己的問題開始。\",\"questionTitle\":\"可以從這裡聊起\",\"questions\":[\"這份解讀裡，哪一句最貼近我現在的感受？\",\"我想把今天最在意的一件事理清楚。\",\"面對不確定，我可以先照顧什麼？\"],\"basis\":\"解讀依據\",\"lensTitle\":\"六種視角\",\"lensNote\":[\"從六種傳統視角各看一眼\",\"他們是並排的鏡子\",\"「彼此補充，不必互相印證」\"],\"lenses\":{\"bazi\":\"八字\",\"astrology\":\"西洋占星\",\"meihua\":\"梅花易數\",\"maya\":\"馬雅曆\",\"numerology\":\"生命靈數\",\"tarot\":\"塔羅\"},\"disclaimer\":\"梧梧依據你的生辰整理的解讀，僅作參考。\",\"generated\":\"生成於\",\"prompt\":\"我想聊聊這段時間的心事。以下是梧梧根據我的生辰整理的解讀，請把它當作對話起點，不是確定的個人事實：\",\"b_edit\":\"生辰檔案\",\"b_unknownNote\":\"時辰不詳時，解讀會保留相關限制，不假定出生時間。\",\"b_unknownZoneNote\":\"出生時區不詳，不採用裝置時區，不作地理、真太陽時、上升或宮位結論；仍可按生日及已有資料簡析。\",\"b_unknownPlaceNote\":\"城市不詳仍可按生日及已有資料簡析；不作地理、真太陽時、上升或宮位結論。\",\"b_missing\":\"完善生辰，查看專屬解讀\",\"b_guest\":\"登入後，用自己的生辰查看專屬解讀。\",\"b_login\":\"登入並繼續\",\"b_loading\":\"正在讀取私人生辰檔案…\",\"b_error\":\"暫時無法讀取生辰檔案，請重試。\"},\"en\":{\"self\":\"Myself\",\"today\":\"Today\",\"overall\":\"Overall score\",\"unit\":\"pts\",\"periods\":{\"day\":\"Day\",\"week\":\"Week\",\"month\":\"Month\",\"year\":\"Year\"},\"dimensions\":{\"love\":\"Love\",\"wealth\":\"Money\",\"career\":\"Career\",\"learning\":\"Learning\",\"social\":\"Social\"},\"loading\":\"Preparing a little inspiration…\",\"error\":\"We couldn’t load this reflection. Please try again.\",\"retry\":\"Try again\",\"previous\":\"Previous period\",\"next\":\"Next period\",\"suggestion\":\"Something to try\",\"do\":\"Try\",\"avoid\":\"Be mindful\",\"lucky\":\"Today’s inspiration\",\"color\":\"Color\",\"number\":\"Number\",\"keyword\":\"Keyword\",\"records\":\"View my reflections\",\"aiTitle\":\"Want to talk about what’s on your mind?\",\"aiNote\":\"Bring this inspiration into a conversation. You choose where to begin.\",\"explore\":\"Talk with Wuwu\",\"tarot\":\"Turn a card\",\"columns\":\"Reading sections\",\"life\":\"Life readings\",\"conversation\":\"Wuwu conversation\",\"order\":\"Reading order\",\"defaultOrder\":\"Default order\",\"attentionOrder\":\"Lowest score first\",\"orderNote\":\"Sorted from the lowest score in this reading, so you can choose where to begin.\",\"lifeNote\":\"Make room for your own pace, one part of life at a time.\",\"source\":\"Personal birth-based outlook\",\"consult\":\"Talk with an expert\",\"themes\":{\"love\":\"Room for closeness\",\"wealth\":\"A balance of resources\",\"career\":\"Your next steady step\",\"learning\":\"Space to grow\",\"social\":\"Finding common ground\"},\"conversationTitle\":\"A page for what is on your mind\",\"conversationNote\":\"This reading is a starting point. Take a thought into a conversation, or begin with your own question.\",\"questionTitle\":\"A few places to begin\",\"questions\":[\"Which part of this reading feels closest to how I feel?\",\"I want to make sense of one thing that matters to me today.\",\"What could I take care of first when things feel uncertain?\"],\"basis\":\"Interpretation basis\",\"lensTitle\":\"Six perspectives\",\"lensNote\":[\"One look through each of six traditions\",\"They are mirrors set side by side\",\"“Each adds something; none has to confirm the others”\"],\"lenses\":{\"bazi\":\"Four Pillars\",\"astrology\":\"Astrology\",\"meihua\":\"Plum Blossom I Ching\",\"maya\":\"Maya calendar\",\"numerology\":\"Numerology\",\"tarot\":\"Tarot\"},\"disclaimer\":\"Wuwu’s reflection based on your birth details, for reference only.\",\"generated\":\"Generated\",\"prompt\":\"I’d like to talk about what’s on my mind. This is Wuwu’s outlook based on my birth details. Please use it as a starting point, not as personal facts about me:\",\"b_edit\":\"Birth profile\",\"b_unknownNote\":\"An unknown birth time remains unknown. The interpretation will explain this limitation.\",\"b_unknownZoneNote\":\"The birth time zone is unknown. Your device time zone is not used, and no conclusions about geography, true solar time, ascendant or houses are made. A brief reading can still use your birthday and known details.\",\"b_unknownPlaceNote\":\"Your birthday and known details can still support a brief reading. No conclusions about geography, true solar time, ascendant or houses are made.\",\"b_missing\":\"Add birth details for your personal outlook\",\"b_guest\":\"Sign in to view an outlook based on your own birth details.\",\"b_login\":\"Sign in to continue\",\"b_loading\":\"Loading your private birth profile…\",\"b_error\":\"We couldn’t load your birth profile. Please try again.\"}}");
      } catch (JSONException ignored) {
        copyCache = new JSONObject();
      }
    }
    // optJSONObject yields null for a locale tag with no block, and that null triggers the zh-CN
    // fallback.
    JSONObject localized = copyCache.optJSONObject(activity.locale());
    return localized == null ? copyCache.optJSONObject("zh-CN") : localized;
  }

  /**
   * A missing key yields an empty string, and callers such as the basis notes treat that as
   * nothing to show.
   */
  private String text(String key) {
    return strings.optString(key, "");
  }

  /**
   * Looks up a key inside a nested group. When the group or the key is absent, the key itself
   * comes back, so an unmapped lens id from the server is shown raw. An empty key therefore
   * returns empty, and life() relies on that to hide a missing lens name.
   */
  private String text(String group, String key) {
    JSONObject object = strings.optJSONObject(group);
    return object == null ? key : object.optString(key, key);
  }

  /**
   * All work happens inside the detail callback, because body only exists from that point on.
   */
  void open() {
    app.detail(text("self"), "hall", 0, body -> {
      this.body = body;
      // The configured start blocks are drawn before any check, so they also appear on the blocked
      // and loading states.
      NativeBuilderBlocks.render(app, body, "self", "start");
      // A non-null result is content shown in place of the reading. In that case the profile is
      // never requested.
      String blocked = app.presentation().block("home", null);
      if (blocked != null) {
        NativeBuilderBlocks.blocked(app, body, blocked);
        return;
      }
      // Placeholder shown until the profile request answers.
      message(text("b_loading"), null, null);
      loadProfile();
    });
  }

  /**
   * Fetches the birth profile and routes on the HTTP status found in the response's _httpStatus
   * field. 401 offers sign-in. Any other non-200 status offers retry. 200 continues only when a
   * profile exists and carries aiConsent true. Retry re-enters this method, which bumps generation
   * again, so earlier attempts can no longer paint.
   */
  private void loadProfile() {
    int requestId = ++generation;
    app.memberRequest(owner, "GET", "/api/birth-profile", null,
        r -> {
          if (requestId != generation) return; // context changed while in flight
          int status = r.optInt("_httpStatus");
          // 401 means there is no signed-in member, so the action opens sign-in.
          if (status == 401) {
            message(text("b_guest"), text("b_login"), app::openHomeSignIn);
          } else if (status != 200) {
            message(text("b_error"), text("retry"), this::loadProfile);
          } else {
            JSONObject profileObject = r.optJSONObject("profile");
            // A missing profile and a profile without AI consent are handled alike: both send the
            // user to the birth-profile editor.
            if (profileObject == null || !profileObject.optBoolean("aiConsent")) {
              message(
                  text("b_missing"),
                  text("b_missing"),
                  () -> new NativeBirthProfile(app, owner).open());
            } else {
              // Stored before show is called, because key() reads its revision.
              profile = profileObject;
              show();
            }
          }
        },
        e -> {
          // Transport failures get the same retry message, but only when no newer request has
          // started.
          if (requestId == generation) {
            message(text("b_error"), text("retry"), this::loadProfile);
          }
        });
  }

  /**
   * Joins profile revision, period, date and locale with "|". For example, revision 3 on the week
   * tab in English gives "3|week|", then the date, then "|en". A new revision or a different
   * locale therefore misses the older entries.
   */
  private String key() {
    return profile.optInt("revision") + "|" + period + "|" + date + "|" + app.locale();
  }

  /**
   * A cached reading is painted at once, with no request and no consent check. Without one, the
   * local AI-decline check runs first; then a loading frame is painted and the reading is fetched.
   * On success the result is stored under the key captured before the request, so it is filed
   * under the context it was asked for.
   */
  private void show() {
    JSONObject cached = cache.get(key());
    // Reached only when there is no cached reading. A locally recorded decline skips the request
    // entirely.
    if (cached == null && NativeAiChatConsent.declined(app)) {
      aiOff();
      return;
    }
    // With null this draws the header, tabs and date rail plus a loading line, so navigation stays
    // usable while the request runs.
    render(cached);
    // Bumping here also invalidates any profile or reading request still in flight.
    int requestId = ++generation;
    if (cached != null) return;
    String cacheKey = key(); // the context this request serves
    // The locale is sent twice, once as locale and once as language.
    String path = "/api/daily-insight?period=" + period + "&date=" + date
        + "&locale=" + app.locale() + "&language=" + app.locale();
    app.memberRequest(owner, "GET", path, null,
        r -> {
          if (requestId != generation) return; // abandoned context — never paint
          int status = r.optInt("_httpStatus");
          JSONObject insight = r.optJSONObject("insight");
          // Needs both a 200 status and an insight object. A 200 response without insight falls
          // through to failed.
          if (status == 200 && insight != null) {
            cache.put(cacheKey, insight);
            render(insight);
          } else if (status == 403
              && "ai_declined".equals(r.optString("code"))) {
            // A 403 carrying code ai_declined swaps the retry path for the consent prompt.
            aiOff();
          } else failed();
        },
        e -> {
          // Transport errors show the retry state only for the current request.
          if (requestId == generation) failed();
        });
  }

  /**
   * Replaces the page with a notice that the outlook needs AI. The three text variants passed to
   * app.t follow the copy's order: simplified Chinese, traditional Chinese, English. The action
   * passes show to the consent flow, so the reading can be requested again from the top.
   */
  private void aiOff() {
    message(
        app.t(
            "个人解读需要 AI。你目前关闭了 AI 功能；生辰资料仍可查看和修改。",
            "個人解讀需要 AI。你目前關閉了 AI 功能；生辰資料仍可查看和修改。",
            "Your personal outlook uses AI, which is turned off. "
                + "Your birth details can still be viewed and edited."),
        app.t("使用 AI", "使用 AI", "Use AI"),
        () -> NativeAiChatConsent.ask(app, this::show, null));
  }

  /**
   * Redraws the navigation frame, takes off its loading line, then appends an error line and a
   * retry link. Retry calls show, which repeats the cache lookup, the consent check and the request.
   */
  private void failed() {
    render(null);
    body.removeViewAt(body.getChildCount() - 1);
    TextView message = app.label(text("error"), 13, app.theme().muted, false);
    add(body, message, 14);
    TextView retry = link(text("retry"), this::show);
    add(body, retry, 4);
  }

  /**
   * Empties body and shows one panel holding the text. The action link appears only when both
   * label and action are non-null, so passing null for either gives a plain notice. The trailing
   * arrow is appended here, not by callers.
   */
  private void message(String value, String actionLabel, Runnable action) {
    body.removeAllViews();
    LinearLayout box = panel();
    TextView text = app.label(value, 14, app.theme().ink, false);
    text.setLineSpacing(app.dp(4), 1f);
    box.addView(text);
    if (actionLabel != null && action != null) {
      add(box, link(actionLabel + "  →", action), 10);
    }
    add(body, box, 12);
  }

  /**
   * Rebuilds the whole page in order: start blocks, period tabs, date rail, then either a loading
   * line (when insight is null) or the full reading. Because body is emptied first, any state
   * change can call this without tracking existing views.
   */
  private void render(JSONObject insight) {
    body.removeAllViews();
    NativeBuilderBlocks.render(app, body, "self", "start");
    periods();
    rail();
    if (insight == null) {
      TextView loading = app.label(text("loading"), 13, app.theme().muted, false);
      add(body, loading, 18);
      return;
    }
    reading(insight);
  }

  /**
   * Header row with the long title for the current period and an optional jump to today, then one
   * equal-width tab per period. Switching tabs keeps date, so the new period is anchored on the
   * same day. Tapping the active tab does nothing.
   */
  private void periods() {
    LinearLayout header = row();
    header.addView(
        app.label(title(date, period), 13, app.theme().muted, false),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The jump to today is hidden only when the view already shows the day tab on today.
    if (!"day".equals(period) || !today.equals(date)) {
      header.addView(
          link(
              text("today"),
              () -> {
                period = "day";
                date = today;
                show();
              }));
    }
    add(body, header, 10);
    LinearLayout tabs = row();
    for (String value : PERIODS) {
      boolean active = value.equals(period);
      // The active tab is bold ink; inactive tabs are muted.
      TextView tab = app.label(text("periods", value), 14, active ? app.theme().ink : app.theme().muted, active);
      tab.setGravity(Gravity.CENTER);
      tab.setMinHeight(app.dp(40));
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(app.dp(20));
      // The active tab gets accent at 20% as fill and 70% as stroke; inactive tabs get only a
      // hairline outline.
      background.setColor(active ? NativeTheme.alpha(app.theme().accent, 0.2) : Color.TRANSPARENT);
      background.setStroke(
          app.dp(1),
          active ? NativeTheme.alpha(app.theme().accent, 0.7) : app.theme().hairline());
      tab.setBackground(app.touchable(background, 20));
      tab.setSelected(active);
      tab.setOnClickListener(
          v -> {
            if (!value.equals(period)) {
              period = value;
              show();
            }
          });
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      // Margin goes only between tabs, so the row's outer edges line up with the rest of the page.
      if (tabs.getChildCount() > 0) params.setMarginStart(app.dp(6));
      tabs.addView(tab, params);
    }
    add(body, tabs, 10);
  }

  /**
   * Date rail with back and forward arrows around up to seven chips, for offsets -3 to 3 from
   * date. Everything is limited to 1 January of last year through 31 December of next year,
   * relative to the device year. Bounds are compared as ISO strings, which sort like dates for
   * four-digit years. Chips falling outside the range are skipped, so near the edges fewer than
   * seven appear.
   */
  private void rail() {
    int currentYear = LocalDate.now().getYear();
    String min = (currentYear - 1) + "-01-01";
    String max = (currentYear + 1) + "-12-31";
    // Both targets come from move, so on the month and year tabs they are the first day of the
    // neighbouring period.
    String previous = move(date, period, -1);
    String next = move(date, period, 1);
    LinearLayout rail = row();
    // A disabled arrow keeps its slot but is dimmed and gets no listener.
    TextView back = arrow("‹", text("previous"), previous.compareTo(min) >= 0, () -> {
      date = previous;
      show();
    });
    rail.addView(back, new LinearLayout.LayoutParams(app.dp(36), app.dp(44)));

    HorizontalScrollView scroll = new HorizontalScrollView(app);
    scroll.setHorizontalScrollBarEnabled(false);
    LinearLayout chips = row();
    TextView selectedChip = null;
    String current = move(date, period, 0);
    for (int offset = -3; offset <= 3; offset++) {
      String value = move(date, period, offset);
      if (value.compareTo(min) < 0 || value.compareTo(max) > 0) continue;
      boolean active = value.equals(current);
      // Only the day tab replaces today's chip with the localized word for today; every other chip
      // uses the short label.
      String itemLabel = value.equals(today) && "day".equals(period) ? text("today") : label(value, period);
      TextView chip = app.label(itemLabel, 13, active ? app.theme().onPrimary : app.theme().ink, active);
      chip.setGravity(Gravity.CENTER);
      chip.setMinHeight(app.dp(38));
      chip.setPadding(app.dp(12), 0, app.dp(12), 0);
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(app.dp(19));
      // The active chip uses the selected fill. Inactive chips use the raised panel colour at 60%
      // on light themes and 35% otherwise.
      background.setColor(
          active
              ? app.theme().selectedFill()
              : NativeTheme.alpha(app.theme().panelRaised, app.theme().light ? 0.6 : 0.35));
      chip.setBackground(app.touchable(background, 19));
      chip.setSelected(active);
      chip.setOnClickListener(
          v -> {
            if (!value.equals(current)) {
              date = value;
              show();
            }
          });
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      if (chips.getChildCount() > 0) params.setMarginStart(app.dp(6));
      chips.addView(chip, params);
      // Kept so the scroll can be centred on it after layout.
      if (active) selectedChip = chip;
    }
    scroll.addView(chips);
    rail.addView(
        scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    TextView forward = arrow("›", text("next"), next.compareTo(max) <= 0, () -> {
      date = next;
      show();
    });
    rail.addView(forward, new LinearLayout.LayoutParams(app.dp(36), app.dp(44)));
    add(body, rail, 8);

    // Centring waits for layout via post, because widths are zero until then. The offset is the
    // chip's left edge minus half the free space, clamped at 0. For example, chip left 300px, chip
    // width 80px and scroll width 360px give 300 - (360 - 80) / 2 = 160.
    if (selectedChip != null) {
      TextView selected = selectedChip;
      scroll.post(
          () ->
              scroll.scrollTo(
                  Math.max(
                      0,
                      selected.getLeft() - (scroll.getWidth() - selected.getWidth()) / 2),
                  0));
    }
  }

  /**
   * Paints a loaded reading in order: an overview panel (overall score, five bars, summary, period
   * and profile link), the life/conversation switch with the chosen section, a records row,
   * collapsible basis notes, the disclaimer, the generation time and the end blocks. Taps in here
   * only change local state and call render with the same insight, so no request is made.
   */
  private void reading(JSONObject insight) {
    String start = insight.optString("periodStart");
    String end = insight.optString("periodEnd");
    // A one-day period shows a single date; otherwise start and end are joined with a dash. Both
    // strings are used exactly as the server sent them.
    if (!start.equals(end)) start = start + " — " + end;
    JSONObject dimensions = insight.optJSONObject("dimensions");

    LinearLayout overview = panel();
    LinearLayout topRow = row();
    topRow.addView(
        app.label(text("overall"), 13, app.theme().muted, false),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    topRow.addView(score(insight.optInt("overall"), 34));
    overview.addView(topRow);

    LinearLayout bars = new LinearLayout(app);
    bars.setGravity(Gravity.BOTTOM);
    for (String area : AREAS) {
      int value = dimensions == null ? 0 : dimensions.optInt(area);
      // Clamped to 0–100 so the fill never exceeds its 74dp track. The number label shows the
      // clamped value too.
      value = Math.max(0, Math.min(100, value));
      boolean active = area.equals(selected);
      LinearLayout item = app.column();
      item.setGravity(Gravity.CENTER_HORIZONTAL);
      item.setMinimumHeight(app.dp(44));
      FrameLayout bar = new FrameLayout(app);
      bar.setBackground(pill(app.theme().hairline()));
      View fill = new View(app);
      fill.setBackground(pill(active ? app.theme().accent : NativeTheme.alpha(app.theme().accent, 0.55)));
      // Fill height scales to the 74dp track with a 6dp floor, so a tiny score stays visible.
      // Integer division truncates: 50 gives 37dp, 99 gives 73dp, and 4 gives 2, raised to 6dp.
      bar.addView(fill, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.dp(Math.max(6, value * 74 / 100)), Gravity.BOTTOM));
      item.addView(bar, new LinearLayout.LayoutParams(app.dp(10), app.dp(74)));
      TextView number = app.label(String.valueOf(value), 13, app.theme().ink, true);
      number.setPadding(0, app.dp(6), 0, app.dp(4));
      item.addView(number);
      item.addView(app.label(text("dimensions", area), 11, active ? app.theme().ink : app.theme().muted, false));
      item.setFocusable(true);
      item.setContentDescription(text("dimensions", area) + " " + value);
      item.setOnClickListener(
          v -> {
            // Choosing an area also switches to the life column.
            selected = area;
            column = "life";
            render(insight);
          });
      bars.addView(
          item,
          new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    add(overview, bars, 14);
    TextView summary = app.label(insight.optString("summary"), 14, app.theme().ink, false);
    summary.setLineSpacing(app.dp(7), 1f);
    add(overview, summary, 14);

    LinearLayout basis = row();
    basis.addView(app.label(start, 12, app.theme().muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    basis.addView(link(text("b_edit") + "  ›", () -> new NativeBirthProfile(app, owner).open()));
    add(overview, basis, 6);
    add(body, overview, 16);

    LinearLayout heads = row();
    heads.setContentDescription(text("columns"));
    // Two-tab switch. The active tab has ink text and a 2dp accent underline; the other has muted
    // text and a 1dp hairline.
    for (String value : new String[] {"life", "conversation"}) {
      boolean active = value.equals(column);
      LinearLayout head = app.column();
      TextView label =
          app.label(
              "life".equals(value) ? text("life") : text("conversation"),
              14,
              active ? app.theme().ink : app.theme().muted,
              active);
      label.setGravity(Gravity.CENTER);
      label.setMinHeight(app.dp(42));
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
      head.addView(label, new LinearLayout.LayoutParams(-1, -2));
      View line = new View(app);
      line.setBackgroundColor(active ? app.theme().accent : app.theme().hairline());
      head.addView(line, new LinearLayout.LayoutParams(-1, app.dp(active ? 2 : 1)));
      head.setFocusable(true);
      head.setSelected(active);
      // Re-renders only when moving to the other tab.
      head.setOnClickListener(v -> { if(!value.equals(column)){column=value; render(insight);} });
      // Weighted equal widths, with margin only before the second tab.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if(heads.getChildCount()>0) params.setMarginStart(app.dp(8));
      heads.addView(head, params);
    }
    add(body, heads, 16);
    if ("life".equals(column)) life(insight, start);
    else conversation(insight, start);
    LinearLayout records = row();
    records.setPadding(app.dp(16), 0, app.dp(16), 0);
    records.setMinimumHeight(app.dp(50));
    records.setBackground(app.touchable(app.glass(14), 14));
    records.setFocusable(true);
    records.setOnClickListener(v -> app.openExperiences());
    records.addView(app.label(text("records"), 14, app.theme().ink, false), new LinearLayout.LayoutParams(0, -2, 1));
    records.addView(app.label("→", 14, app.theme().ink, false));
    add(body, records, 16);
    LinearLayout basisSection = app.column();
    TextView basisButton = app.label(text("basis") + "  ＋", 13, app.theme().ink, false);
    basisButton.setMinHeight(app.dp(44));
    basisButton.setGravity(Gravity.CENTER_VERTICAL);
    basisButton.setFocusable(true);
    LinearLayout basisBody = app.column();
    basisBody.setVisibility(View.GONE);
    List<String> basisNotes = new ArrayList<>();
    basisNotes.add(insight.optString("basisNote"));
    // Basis notes start with the server's basisNote, followed by caveats drawn from the profile. A
    // null or empty birthTime adds the unknown-time note.
    if (profile.isNull("birthTime") || profile.optString("birthTime").isEmpty()) {
      basisNotes.add(text("b_unknownNote"));
    }
    // The zone and place notes exclude each other. An unknown time zone adds the zone note and
    // suppresses the place note; the place note appears only when a zone is known but the birth
    // place is not.
    if (profile.isNull("timeZone") || profile.optString("timeZone").isEmpty()) {
      basisNotes.add(text("b_unknownZoneNote"));
    } else if (profile.isNull("birthPlace") || profile.optString("birthPlace").isEmpty()) {
      basisNotes.add(text("b_unknownPlaceNote"));
    }
    for (String note : basisNotes) {
      // A missing basisNote or copy key arrives as an empty string and is skipped here.
      if (note.isEmpty()) continue;
      TextView basisText = app.label(note, 12, app.theme().muted, false);
      basisText.setLineSpacing(app.dp(5), 1f);
      add(basisBody, basisText, 6);
    }
    // Toggles the notes' visibility and swaps the full-width ＋/－ marker to match.
    basisButton.setOnClickListener(v -> {
      boolean open = basisBody.getVisibility() != View.VISIBLE;
      basisBody.setVisibility(open ? View.VISIBLE : View.GONE);
      basisButton.setText(text("basis") + (open ? "  －" : "  ＋"));
    });
    basisSection.addView(basisButton);
    basisSection.addView(basisBody);
    add(body, basisSection, 8);
    TextView disclaimer = app.label(guide(text("disclaimer")), 12, app.theme().muted, false);
    add(body, disclaimer, 6);
    String generated = insight.optString("generatedAt", "");
    // Expects an ISO-style timestamp: characters 0–9 hold the date and 11–15 hold hour and minute,
    // so the separator at index 10 is dropped. The length check keeps substring in range when the
    // value is short or missing.
    if (generated.length() >= 16) {
      add(
          body,
          app.label(text("generated") + " " + generated.substring(0, 10) + " " + generated.substring(11, 16), 12, app.theme().muted, false),
          4);
    }
    NativeBuilderBlocks.render(app, body, "self", "end");
  }

  /**
   * Life column: a six-lens panel, a heading with the order toggle, one card per area, then the
   * do/avoid and lucky rows. Missing server objects (dimensions, sections, focus, advice, lucky)
   * are all tolerated and render as zero scores or empty text.
   */
  private void life(JSONObject insight, String start) {
    JSONObject dimensions = insight.optJSONObject("dimensions");
    JSONObject sections = insight.optJSONObject("sections");
    JSONObject focus = insight.optJSONObject("focus");
    LinearLayout panel = panel();
    panel.addView(serif(text("lensTitle"), 19));
    // The lensNote lines are joined with " · " into a single muted line.
    JSONArray notes = strings.optJSONArray("lensNote");
    StringBuilder note = new StringBuilder();
    for (int i = 0; notes != null && i < notes.length(); i++) {
      if (i > 0) note.append(" · ");
      note.append(notes.optString(i));
    }
    add(panel, app.label(note.toString(), 12, app.theme().muted, false), 4);
    JSONArray lenses = insight.optJSONArray("lenses");
    // Each lens row shows its mark in an outlined circle, a two-digit index, the localized lens
    // name, its symbol and its text. The index comes from the array position, so a skipped null
    // entry leaves a gap in the numbering; the first entry is "01".
    for (int i = 0; lenses != null && i < lenses.length(); i++) {
      JSONObject lens = lenses.optJSONObject(i);
      if (lens == null) continue;
      LinearLayout line = new LinearLayout(app);
      TextView mark = app.label(lens.optString("mark"), 15, app.theme().accent, false);
      mark.setGravity(Gravity.CENTER);
      GradientDrawable border = new GradientDrawable();
      border.setShape(GradientDrawable.OVAL);
      border.setStroke(app.dp(1), NativeTheme.alpha(app.theme().accent, 0.5));
      mark.setBackground(border);
      line.addView(mark, new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
      LinearLayout item = app.column();
      item.setPadding(app.dp(12), 0, 0, 0);
      item.addView(
          app.label(String.format(Locale.ROOT, "%02d", i + 1) + "  " + text("lenses", lens.optString("id")), 14, app.theme().ink, true));
      add(item, app.label(lens.optString("symbol"), 13, app.theme().accent, false), 4);
      TextView lensText = app.label(lens.optString("text"), 13, NativeTheme.alpha(app.theme().ink, 0.85), false);
      lensText.setLineSpacing(app.dp(5), 1f);
      add(item, lensText, 4);
      line.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      add(panel, line, 12);
    }
    add(body, panel, 14);

    LinearLayout controls = row();
    LinearLayout heading = app.column();
    heading.addView(serif(text("life"), 19));
    add(heading, app.label(text("lifeNote"), 12, app.theme().muted, false), 4);
    controls.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    controls.addView(
        link(
            text(attention ? "attentionOrder" : "defaultOrder") + "  ⇅",
            () -> {
              // Flips the sort and redraws from the same insight.
              attention = !attention;
              render(insight);
            }));
    add(body, controls, 16);
    if (attention) add(body, app.label(text("orderNote"), 12, app.theme().muted, false), 6);

    // A copy of AREAS, so sorting leaves the shared array untouched.
    List<String> order = new ArrayList<>(Arrays.asList(AREAS));
    if (attention) {
      // Sorts by ascending score, lowest first. List.sort is stable, so ties keep AREAS order. For
      // example, love 70, wealth 40, career 40, learning 55 and social 80 give wealth, career,
      // learning, love, social.
      order.sort(
          (a, b) ->
              Integer.compare(
                  dimensions == null ? 0 : dimensions.optInt(a),
                  dimensions == null ? 0 : dimensions.optInt(b)));
    }
    for (String area : order) {
      JSONObject section = sections == null ? null : sections.optJSONObject(area);
      LinearLayout card = panel();
      if (area.equals(selected)) card.setBackground(app.glass(20));
      LinearLayout top = row();
      LinearLayout texts = app.column();
      // focus maps each area to a lens id. A missing entry yields an empty string, which resolves
      // to an empty name and is left off the heading.
      String lensName =
          focus == null ? "" : text("lenses", focus.optString(area));
      texts.addView(
          app.label(
              text("dimensions", area) + (lensName.isEmpty() ? "" : " · " + lensName),
              12,
              app.theme().accent,
              false));
      add(texts, serif(text("themes", area), 19), 4);
      top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      top.addView(score(dimensions == null ? 0 : dimensions.optInt(area), 24));
      card.addView(top);
      TextView sectionText = app.label(section == null ? "" : section.optString("text"), 14, NativeTheme.alpha(app.theme().ink, 0.88), false);
      sectionText.setLineSpacing(app.dp(7), 1f);
      add(card, sectionText, 10);
      String suggestion = section == null ? "" : section.optString("suggestion");
      // The suggestion box is drawn only when the section supplies one.
      if (!suggestion.isEmpty()) {
        LinearLayout advice = app.column();
        advice.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        GradientDrawable adviceBackground = new GradientDrawable();
        adviceBackground.setColor(NativeTheme.alpha(app.theme().accent, 0.09));
        adviceBackground.setCornerRadius(app.dp(12));
        advice.setBackground(adviceBackground);
        advice.addView(app.label(text("suggestion"), 12, app.theme().accent, true));
        TextView suggestionText = app.label(suggestion, 13, app.theme().ink, false);
        suggestionText.setLineSpacing(app.dp(5), 1f);
        add(advice, suggestionText, 4);
        add(card, advice, 10);
      }
      // The content description names the theme so screen readers can tell the identical links
      // apart.
      TextView consult = link(text("consult") + "  →", this::consult);
      consult.setContentDescription(text("consult") + " · " + text("themes", area));
      add(card, consult, 4);
      LinearLayout source = row();
      source.addView(app.label(text("source") + " · " + text("dimensions", area), 11, app.theme().muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      source.addView(app.label(start, 11, app.theme().muted, false));
      card.addView(source);
      add(body, card, 12);
    }

    JSONObject advice = insight.optJSONObject("advice");
    LinearLayout adviceRow = new LinearLayout(app);
    // Baseline alignment is off, so the two boxes are not shifted to line up their first text
    // lines. The columns have equal weight with a 12dp gap between them.
    adviceRow.setBaselineAligned(false);
    adviceRow.addView(
        advice(text("do"), advice == null ? null : advice.optJSONArray("do")),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    LinearLayout.LayoutParams second =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    second.setMarginStart(app.dp(12));
    adviceRow.addView(advice(text("avoid"), advice == null ? null : advice.optJSONArray("avoid")), second);
    add(body, adviceRow, 12);
    JSONObject lucky = insight.optJSONObject("lucky");
    LinearLayout luckyRow = new LinearLayout(app);
    luckyRow.setContentDescription(text("lucky"));
    // Pairs of server field name and localized label. The loop bound of three matches the array
    // length.
    String[][] luckyItems = {{"color", text("color")}, {"number", text("number")}, {"keyword", text("keyword")}};
    for (int i = 0; i < 3; i++) {
      String[] specification = luckyItems[i];
      LinearLayout item = app.column();
      item.setGravity(Gravity.CENTER_HORIZONTAL);
      item.setPadding(app.dp(6), app.dp(12), app.dp(6), app.dp(12));
      item.setBackground(app.glass(14));
      item.addView(app.label(specification[1], 11, app.theme().muted, false));
      TextView value =
          app.label(lucky == null ? "" : lucky.optString(specification[0]), 14, app.theme().ink, true);
      value.setGravity(Gravity.CENTER);
      add(item, value, 4);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (luckyRow.getChildCount() > 0) params.setMarginStart(app.dp(10));
      luckyRow.addView(item, params);
    }
    add(body, luckyRow, 12);
  }

  /**
   * Titled box with one bullet line per item. A null or empty array leaves only the heading.
   */
  private View advice(String title, JSONArray items) {
    LinearLayout box = app.column();
    box.setPadding(app.dp(14), app.dp(14), app.dp(14), app.dp(14));
    box.setBackground(app.glass(16));
    TextView heading = serif(title, 18);
    heading.setTextColor(app.theme().accent);
    box.addView(heading);
    for (int i = 0; items != null && i < items.length(); i++) {
      add(box, app.label("·  " + items.optString(i), 13, app.theme().ink, false), 8);
    }
    return box;
  }

  /**
   * Conversation column: an intro, preset question rows from the copy, and an action panel. Every
   * question row and the main button build a prompt from the same insight and hand it to talk.
   */
  private void conversation(JSONObject insight, String start) {
    LinearLayout intro = app.column();
    intro.addView(app.label(guide(text("conversation")), 12, app.theme().accent, false));
    add(intro, serif(text("conversationTitle"), 20), 6);
    TextView note = app.label(text("conversationNote"), 13, app.theme().muted, false);
    note.setLineSpacing(app.dp(5), 1f);
    add(intro, note, 6);
    add(body, intro, 16);

    add(body, app.label(text("questionTitle"), 13, app.theme().ink, true), 14);
    JSONArray questions = strings.optJSONArray("questions");
    for (int i = 0; questions != null && i < questions.length(); i++) {
      String question = questions.optString(i);
      LinearLayout item = row();
      item.setPadding(app.dp(14), app.dp(14), app.dp(14), app.dp(14));
      GradientDrawable background = new GradientDrawable();
      background.setColor(
          NativeTheme.alpha(app.theme().panelRaised, app.theme().light ? 0.7 : 0.4));
      background.setCornerRadius(app.dp(14));
      item.setBackground(app.touchable(background, 14));
      item.setFocusable(true);
      // The tapped question becomes the prompt's first line.
      item.setOnClickListener(v -> talk(prompt(insight, question)));
      item.addView(app.label(question, 14, app.theme().ink, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      item.addView(app.label("→", 14, app.theme().ink, false));
      add(body, item, 8);
    }
    LinearLayout action = panel();
    action.addView(serif(text("aiTitle"), 18));
    add(action, app.label(text("aiNote"), 13, app.theme().muted, false), 6);
    LinearLayout buttons = row();
    TextView open = app.label(guide(text("explore")) + "  →", 14, app.theme().onPrimary, true);
    open.setGravity(Gravity.CENTER);
    open.setMinHeight(app.dp(44));
    open.setPadding(app.dp(16), 0, app.dp(16), 0);
    GradientDrawable openBackground = new GradientDrawable();
    openBackground.setColor(app.theme().primary);
    openBackground.setCornerRadius(app.dp(9));
    open.setBackground(app.touchable(openBackground, 9));
    open.setOnClickListener(v -> talk(prompt(insight, null)));
    buttons.addView(open);
    TextView tarot = app.label(text("tarot"), 14, app.theme().ink, false);
    tarot.setGravity(Gravity.CENTER);
    tarot.setMinHeight(app.dp(44));
    tarot.setPadding(app.dp(16), 0, app.dp(16), 0);
    GradientDrawable tarotBackground = new GradientDrawable();
    tarotBackground.setCornerRadius(app.dp(9));
    tarotBackground.setStroke(app.dp(1), app.theme().hairline());
    tarot.setBackground(app.touchable(tarotBackground, 9));
    // Opens the tarot tool directly; it does not go through a prompt.
    tarot.setOnClickListener(v -> app.openTool("tarot"));
    LinearLayout.LayoutParams second =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    second.setMarginStart(app.dp(10));
    buttons.addView(tarot, second);
    add(action, buttons, 12);
    add(body, action, 14);
    add(body, app.label(text("source") + " · " + start, 11, app.theme().muted, false), 10);
  }

  /**
   * Builds the plain-text chat prompt, one item per line: lead line, period line, summary, lens
   * list, overall score and per-area scores. With a chosen question, the question leads and the
   * intro follows; without one, the intro leads. Empty lines, such as a missing summary, are
   * dropped. The period line always contains its separators, so it is never removed.
   */
  private String prompt(JSONObject insight, String chosen) {
    StringBuilder lenses = new StringBuilder();
    JSONArray items = insight.optJSONArray("lenses");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject lens = items.optJSONObject(i);
      if (lens == null) continue;
      if (lenses.length() > 0) lenses.append(" / ");
      // Each lens is written as localized name, then symbol; lenses are separated by " / ".
      lenses.append(text("lenses", lens.optString("id"))).append(' ').append(lens.optString("symbol"));
    }
    StringBuilder scores = new StringBuilder();
    JSONObject dimensions = insight.optJSONObject("dimensions");
    for (String area : AREAS) {
      if (scores.length() > 0) scores.append(" / ");
      // Missing dimensions give 0 for every area, so the score line is always present and always
      // in AREAS order.
      scores.append(text("dimensions", area)).append(": ").append(dimensions == null ? 0 : dimensions.optInt(area));
    }
    String intro = guide(text("prompt"));
    // A chosen question leads the prompt, followed by the intro.
    List<String> lines = new ArrayList<>();
    lines.add(chosen == null ? intro : chosen);
    if (chosen != null) lines.add(intro);
    lines.add(text("periods", period) + " · "
        + insight.optString("periodStart") + " — " + insight.optString("periodEnd"));
    lines.add(insight.optString("summary"));
    lines.add(text("lensTitle") + ": " + lenses);
    lines.add(text("overall") + ": " + insight.optInt("overall"));
    lines.add(scores.toString());
    lines.removeIf(String::isEmpty);
    return String.join("\n", lines);
  }

  /**
   * On the xiaodaren theme the prompt is not used and the companion "xiwu" is opened instead.
   */
  private void talk(String prompt) {
    if (app.theme().xiaodaren()) app.companion("xiwu");
    else app.openWuwu(prompt);
  }

  /**
   * Uses the same theme branch as talk; otherwise it hands index 2 to app.select.
   */
  private void consult() {
    if (app.theme().xiaodaren()) app.companion("xiwu");
    else app.select(2);
  }

  /**
   * Steps an ISO date by delta periods. Day and week add days or weeks to the date itself. Month
   * snaps to the first of the month before adding, so the day is never clamped: the 31st moved one
   * month becomes the 1st of the next month. Any other period, in practice year, returns 1 January
   * of year plus delta. An unparsable value is returned unchanged.
   */
  private static String move(String value, String period, int delta) {
    LocalDate base;
    try {
      base = LocalDate.parse(value);
    } catch (DateTimeParseException ignored) {
      return value;
    }
    switch (period) {
      case "day":
        return base.plusDays(delta).toString();
      case "week":
        return base.plusWeeks(delta).toString();
      case "month":
        return base.withDayOfMonth(1).plusMonths(delta).toString();
      default:
        return LocalDate.of(base.getYear() + delta, 1, 1).toString();
    }
  }

  /**
   * Short chip label. Year gives the number. Month gives the abbreviated month and year in
   * English, or the Chinese year-month pattern otherwise. Week gives the Monday-to-Sunday range
   * containing the date, as M/d–M/d. Day gives weekday plus M/d. The locale from app.locale() sets
   * month and weekday names, and the value must be an ISO date because parse errors are not
   * caught.
   */
  private String label(String value, String period) {
    LocalDate date = LocalDate.parse(value);
    Locale locale = Locale.forLanguageTag(app.locale());
    boolean english = "en".equals(app.locale());
    if ("year".equals(period)) return String.valueOf(date.getYear());
    if ("month".equals(period)) {
      return date.format(DateTimeFormatter.ofPattern(english ? "MMM yyyy" : "yyyy年M月", locale));
    }
    if ("week".equals(period)) {
      // previousOrSame(MONDAY) makes weeks start on Monday: a Wednesday maps to the Monday two
      // days earlier and ends on the Sunday four days later.
      LocalDate start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
      LocalDate end = start.plusDays(6);
      DateTimeFormatter short_ = DateTimeFormatter.ofPattern("M/d", locale);
      return start.format(short_) + "–" + end.format(short_);
    }
    return date.format(DateTimeFormatter.ofPattern(english ? "EEE M/d" : "M/d EEE", locale));
  }

  /**
   * Long header form of label. English uses full month names and full dates, Chinese uses full
   * year-month-day patterns, and the day form spells out the weekday.
   */
  private String title(String value, String period) {
    LocalDate date = LocalDate.parse(value);
    Locale locale = Locale.forLanguageTag(app.locale());
    boolean english = "en".equals(app.locale());
    if ("year".equals(period)) return String.valueOf(date.getYear());
    if ("month".equals(period)) {
      return date.format(DateTimeFormatter.ofPattern(english ? "MMMM yyyy" : "yyyy年M月", locale));
    }
    if ("week".equals(period)) {
      LocalDate start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
      LocalDate end = start.plusDays(6);
      DateTimeFormatter full = DateTimeFormatter.ofPattern(english ? "MMM d, yyyy" : "yyyy年M月d日", locale);
      return start.format(full) + " – " + end.format(full);
    }
    return date.format(DateTimeFormatter.ofPattern(english ? "EEEE, MMMM d, yyyy" : "yyyy年M月d日 EEEE", locale));
  }

  /**
   * Draws a score with a smaller unit. The number keeps the requested size, and a 12dp span covers
   * everything from the end of the number onward. For example, 82 with unit "pts" renders "82"
   * large and " pts" small.
   */
  private TextView score(int value, int size) {
    String number = String.valueOf(value);
    String unit = " " + text("unit");
    SpannableString spannable = new SpannableString(number + unit);
    spannable.setSpan(
        new AbsoluteSizeSpan(app.dp(12)), number.length(), spannable.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView view = app.label("", size, app.theme().ink, false);
    view.setTypeface(Typeface.SERIF);
    view.setText(spannable);
    return view;
  }

  /**
   * Standard card: 18dp padding all round, a glass background and lift.
   */
  private LinearLayout panel() {
    LinearLayout view = app.column();
    view.setPadding(app.dp(18), app.dp(18), app.dp(18), app.dp(18));
    view.setBackground(app.glass(20));
    app.lift(view);
    return view;
  }

  /**
   * Serif text marked as an accessibility heading, so screen readers can jump between sections.
   */
  private TextView serif(String value, int size) {
    TextView view = app.label(value, size, app.theme().ink, false);
    view.setTypeface(Typeface.SERIF);
    view.setAccessibilityHeading(true);
    return view;
  }

  /**
   * Accent-coloured link with a 44dp minimum height to keep a comfortable touch target; it is
   * focusable for keyboard and accessibility use.
   */
  private TextView link(String value, Runnable action) {
    TextView view = app.label(value, 13, app.theme().accent, false);
    view.setMinHeight(app.dp(44));
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setFocusable(true);
    view.setOnClickListener(v -> action.run());
    return view;
  }

  /**
   * A disabled arrow is dimmed to 30% ink, is not focusable and gets no listener, so taps on it do
   * nothing.
   */
  private TextView arrow(
      String value, String description, boolean enabled, Runnable action) {
    TextView view =
        app.label(
            value,
            20,
            enabled ? app.theme().ink : NativeTheme.alpha(app.theme().ink, 0.3),
            false);
    view.setGravity(Gravity.CENTER);
    view.setContentDescription(description);
    view.setEnabled(enabled);
    view.setFocusable(enabled);
    if (enabled) view.setOnClickListener(v -> action.run());
    return view;
  }

  /**
   * Rounded rectangle with a 5dp radius, used for both the bar track and its fill.
   */
  private GradientDrawable pill(int color) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(app.dp(5));
    return shape;
  }

  /**
   * Horizontal LinearLayout (the default orientation) with children centred vertically.
   */
  private LinearLayout row() {
    LinearLayout value = new LinearLayout(app);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  /**
   * Adds a child at full width and wrap height, with a top margin in dp. Vertical spacing between
   * stacked sections comes only from this margin.
   */
  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = app.dp(topDp);
    parent.addView(child, params);
  }

  private String guide(String value) {
    return value;
  }
}
