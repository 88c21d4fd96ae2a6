/*
 * Builds the member activity board: it loads site configuration, then fetches campaign, identity,
 * index, growth and claim data in parallel, and renders a tab strip, a category rail and filtered
 * activity cards. `read` starts a numbered load, and `gather` and `identified` fan requests into a
 * `Round` that counts outstanding callbacks. When that count reaches zero, `finish` copies the
 * round into the shared fields and either builds the page or refreshes it in place. `refresh`
 * redraws the rail and content for the current `status` and `category`, while `drawResults`
 * redraws only the result list, so search typing and hub changes leave the rest of the page
 * intact. Copy, icons and visible sections can be overridden from the board configuration, with
 * built-in three-language fallbacks.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Activity Board with status and category filtering. */
final class NativeMemberActivities {
  /**
   * Shared state that `finish` copies in from the latest completed `Round` and every draw method
   * reads. Stale rounds never overwrite it.
   */
  private final NativeActivity activity;
  private final NativeLibrary library;
  private final NativeMember member;
  private final NativeMemberSurface ui;
  private final NativeMemberActivityHub hub;
  private final NativeXmasTopup xmas;
  private final NativeXmasDraw draw;
  private final LinearLayout page;
  private JSONObject config;
  private JSONObject board;
  private JSONArray events;
  private JSONObject topup;
  private JSONObject drawState;
  private JSONObject growth;
  private String owner = "";
  /**
   * Activity id to the first claim row returned for it; replaced as a whole on every completed
   * load.
   */
  private Map<String, JSONObject> claims = new HashMap<>();
  /**
   * Stays null until the first load completes; the attach listener uses that to skip reloads
   * before anything is shown.
   */
  private NativeActivityIndex.Index index;
  private LinearLayout tabs;
  private LinearLayout canvas;
  private ScrollView scroll;
  private LinearLayout hubTools;
  private LinearLayout resultsList;
  /**
   * Hub signature captured at the last `drawResults`, compared on reattach to detect hub changes
   * made elsewhere.
   */
  private String hubSignature;
  private static final String DAILY = "/portal/wuven-star-window-v1.webp";
  /**
   * Ensures the layout listener in `fitActivitySlot` is added at most once, even though `load` can
   * run again from the retry button.
   */
  private boolean fitted;
  /**
   * `loadGeneration` is bumped by every `read` so late responses can recognise they are stale;
   * `lastRead` is the uptime of the last successful `finish`.
   */
  private int loadGeneration; private long lastRead;

  /**
   * Per-load accumulator: responses land here instead of in the fields, so a superseded load can
   * never mix its data into the current one.
   */
  private final class Round {
    final int generation; final boolean quiet;
    JSONObject topup; JSONObject drawState; JSONObject growth; JSONObject serverIndex;
    String owner = ""; final Map<String, JSONObject> claims = new HashMap<>(); int waiting;
    Round(int generation, boolean quiet) { this.generation = generation; this.quiet = quiet; }
    /**
     * Each outstanding branch calls this exactly once; the call that brings `waiting` to zero
     * hands the round to `finish`.
     */
    void done() { if (--waiting == 0) finish(this); }
  }

  /**
   * Creates the helper renderers and registers an attach listener that keeps the board current
   * when the page returns to the window.
   */
  NativeMemberActivities(NativeActivity activity, NativeLibrary library, NativeMember member,
      LinearLayout page) {
    this.activity = activity;
    this.library = library;
    this.member = member;
    ui = new NativeMemberSurface(activity);
    hub = new NativeMemberActivityHub(activity, member);
    xmas = new NativeXmasTopup(activity);
    draw = new NativeXmasDraw(activity);
    this.page = page;
    page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) {
        if (index == null) return;
        // A reattach more than 1500 ms after the last completed load triggers a quiet reload. A
        // quicker reattach only redraws the results, and only when the hub signature changed and
        // the joined tab is not showing.
        if (SystemClock.uptimeMillis() - lastRead > 1500) read(true);
        else if (!"joined".equals(status)
            && !hub.signature().equals(hubSignature)) drawResults();
      }
      @Override public void onViewDetachedFromWindow(View view) { }
    });
  }

  /**
   * Sizes the page to its scrolling ancestor before the first, non-quiet read.
   */
  void load() { fitActivitySlot(); read(false); }

  private void read(boolean quiet) {
    // Incrementing the generation invalidates every callback of earlier reads, because each one
    // compares its captured value before acting.
    final int generation = ++loadGeneration;
    // A quiet read keeps the current views on screen and never shows the retry button on failure;
    // a full read replaces the page with a loading line.
    if (!quiet) {
      page.removeAllViews(); ui.padding(page, 12, 8, 12, 0);
      ui.add(page, ui.text(pick("正在读取…", "正在讀取…", "Loading…"), 13,
          NativeMemberSurface.MUTED, false), 4, 0);
    }
    activity.get("/api/site-presentation", response -> { if (generation != loadGeneration) return;
      JSONObject nextConfig = response.optJSONObject("config");
      // `config`, `board` and `events` are taken here, before the round starts, because `finish`
      // and `localIndex` read them from the fields.
      if (nextConfig != null) { config = nextConfig; board = nextConfig.optJSONObject("activityBoard");
        events = config.optJSONArray("activities"); gather(new Round(generation, quiet)); }
    else if (!quiet) failed(); }, error -> { if (generation == loadGeneration && !quiet) failed(); });
  }

  private void gather(Round round) {
    // Three branches: the top-up card, the draw card, and the identity chain in `identified`,
    // which reports back once when all of its own requests end.
    round.waiting=3;
    NativeXmasDecor.readCard(activity,page,"/api/xmas-topup",response->{round.topup=response;round.done();},round::done);
    NativeXmasDecor.readCard(activity,page,"/api/xmas-draw",response->{round.drawState=response;round.done();},round::done);
    // A failed identity request leaves the owner empty, so the chain still runs but without the
    // signed-in claims request.
    activity.get("/api/me",response->{JSONObject user=response.optJSONObject("user");round.owner=user==null?"":user.optString("userId");identified(round);},error->identified(round));
  }

  private void identified(Round round) {
    // Counts the index and growth requests, plus the claims request only when an owner id exists;
    // the last one to finish releases this branch of the round.
    final int[] pending = {2 + (!round.owner.isEmpty() ? 1 : 0)};
    Runnable done = () -> { if (--pending[0] == 0) round.done(); };
    activity.get("/api/activities/index", response -> {
      round.serverIndex = response; done.run(); }, error -> done.run());
    Consumer<JSONObject> handleGrowth = response -> {
      // Growth data is kept only if the status is 200 (assumed when `_httpStatus` is absent) and
      // `inAppRestricted` is a real Boolean; otherwise `round.growth` stays null.
      if (response.optInt("_httpStatus", 200) == 200
          && response.opt("inAppRestricted") instanceof Boolean)
        round.growth = response;
      done.run();
    };
    // Owner ids prefixed `member:` fetch growth through the member request path; other ids use a
    // plain GET.
    if (round.owner.startsWith("member:")) activity.memberRequest(round.owner, "GET", "/api/growth", null,
        handleGrowth, error -> done.run());
    else activity.get("/api/growth", handleGrowth, error -> done.run());
    if (!round.owner.isEmpty()) activity.memberRequest(round.owner, "GET", "/api/activities/claims", null,
        response -> {
          JSONArray rows = response.optJSONArray("items");
          // Rows are read only when the response says `authenticated`. Rows without an activity id
          // are skipped, and for a repeated id the first row wins.
          for (int i = 0; rows != null && response.optBoolean("authenticated") && i < rows.length(); i++) {
            JSONObject claim = rows.optJSONObject(i);
            String id = claim == null ? "" : claim.optString("activityId");
            if (!id.isEmpty() && !round.claims.containsKey(id)) round.claims.put(id, claim);
          }
          done.run();
        }, error -> done.run());
  }

  private void finish(Round round) {
    // Drops rounds that a newer `read` has superseded, and skips all view work once the activity
    // is destroyed.
    if (round.generation != loadGeneration || activity.isDestroyed()) return;
    // In-place refresh applies only to a quiet load after the page was built. There, a null topup,
    // draw or growth result keeps the previous value instead of blanking a card; a full build
    // takes the new values even if null.
    boolean refresh = round.quiet && canvas != null;
    owner = round.owner;
    topup = round.topup == null && refresh ? topup : round.topup;
    drawState = round.drawState == null && refresh ? drawState : round.drawState;
    growth = round.growth == null && refresh ? growth : round.growth;
    // The owner and data fields are assigned before `assemble`, because `localIndex` and
    // `drawable` read them from the fields rather than from the round.
    claims = round.claims; index = assemble(round.serverIndex); lastRead = SystemClock.uptimeMillis();
    if (refresh) refresh(true); else build();
  }

  /**
   * Prefers the server index and falls back to a locally built one when parsing yields null. In
   * both cases, items whose card could not be drawn from the current data are removed.
   */
  private NativeActivityIndex.Index assemble(JSONObject serverBody) {
    NativeActivityIndex.Index parsed = NativeActivityIndex.parse(serverBody);
    if (parsed == null) parsed = localIndex();
    List<NativeActivityIndex.Item> drawable = new ArrayList<>();
    for (NativeActivityIndex.Item item : parsed.items) if (drawable(item)) drawable.add(item);
    return parsed.only(drawable);
  }

  private NativeActivityIndex.Index localIndex() {
    // `signed` follows the owner just copied in `finish`, and `days` comes from the board
    // settings; both are passed to every local item.
    long now = System.currentTimeMillis(); int days = NativeActivityIndex.days(board); boolean signed = !owner.isEmpty();
    List<NativeActivityIndex.Item> items = new ArrayList<>();
    // For the top-up campaign, the flag after the end time is true when there are any unopened or
    // history entries, e.g. 0 unopened plus 2 history entries gives true.
    if (visible(topup)) items.add(NativeActivityIndex.local("campaign", "xmas_topup",
      NativeActivityIndex.categories(board, "campaign:xmas_topup"), NativeActivityIndex.time(topup.optString("startsAt")),
      NativeActivityIndex.time(topup.optString("endsAt")), length(topup, "unopened") + length(topup, "history") > 0,
      false, now, days, signed));
    // For the draw campaign the same flag is true when any chances were earned, or when the unused
    // and history lists are not both empty.
    if (visible(drawState)) items.add(NativeActivityIndex.local("campaign", "xmas_draw",
      NativeActivityIndex.categories(board, "campaign:xmas_draw"), NativeActivityIndex.time(drawState.optString("startsAt")),
      NativeActivityIndex.time(drawState.optString("endsAt")), drawState.optInt("chancesEarned") > 0 ||
          length(drawState, "unused") + length(drawState, "history") > 0, false, now, days, signed));
    // Growth campaigns are listed only when growth loaded, is not restricted in app, the campaign
    // is running and its banner is not switched off.
    if (growth != null && !growth.optBoolean("inAppRestricted"))
      for (String id : NativeActivityCards.CAMPAIGNS)
        if (NativeActivityCards.running(growth, id) && bannerOn(id))
          items.add(NativeActivityIndex.local("campaign", id, NativeActivityIndex.categories(board, "campaign:" + id),
            null, null, NativeActivityCards.campaignJoined(growth, id), false, now, days, signed));
    // Site events whose id is not 1 to 80 letters, digits, underscores or hyphens are skipped.
    // Their flag is whether a claim row exists for that id.
    for (JSONObject event : visibleActivities()) { String id = event.optString("id"); if (!id.matches("[A-Za-z0-9_-]{1,80}")) continue;
      items.add(NativeActivityIndex.local("site", id, NativeActivityIndex.siteCategories(event),
        NativeActivityIndex.time(event.optString("startsAt")), NativeActivityIndex.time(event.optString("endsAt")),
        claims.containsKey(id), event.optBoolean("pinned"), now, days, signed)); }
    return NativeActivityIndex.local(now, signed, board, items);
  }

  /**
   * Returns the `enabled` flag of the first banner row with this id. With no growth data, no
   * banner list or no matching row, the banner counts as on.
   */
  private boolean bannerOn(String id) { JSONArray rows = growth == null ? null : growth.optJSONArray("banners");
    for (int i = 0; rows != null && i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i);
      if (row != null && id.equals(row.optString("id"))) return row.optBoolean("enabled"); }
    return true; }
  /**
   * Decides whether an index item can be rendered with the data at hand. An ended campaign is kept
   * even when it is no longer running, and unknown sources are treated as site events that must
   * still be visible.
   */
  private boolean drawable(NativeActivityIndex.Item item) { switch (item.source) {
    case "campaign": if ("xmas_topup".equals(item.ref)) return visible(topup);
      if ("xmas_draw".equals(item.ref)) return visible(drawState);
      if (!NativeActivityCards.campaign(item.ref)) return false;
      return "ended".equals(item.status) || growth == null || NativeActivityCards.running(growth, item.ref);
    case "newcomer": return NativeActivityCards.newcomer(item.ref);
    default: return site(item.ref) != null; }}
  private static boolean visible(JSONObject o) { return o != null && o.optBoolean("visible"); }
  /**
   * A missing object or key counts as length 0, so the sums in `localIndex` never fail on absent
   * lists.
   */
  private static int length(JSONObject o, String key) { JSONArray rows = o == null ? null : o.optJSONArray(key); return rows == null ? 0 : rows.length(); }

  /**
   * Linear search over the visible events, so hidden or untitled events are never found.
   */
  private JSONObject site(String id) {
    for (JSONObject event : visibleActivities()) if (event.optString("id").equals(id)) return event;
    return null;
  }
  /**
   * Keeps events that are enabled and have a non-empty localized title; the search, the cards and
   * the local index all go through this list.
   */
  private List<JSONObject> visibleActivities() {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; events != null && i < events.length(); i++) {
      JSONObject event = events.optJSONObject(i);
      if (event != null && event.optBoolean("enabled") && !member.localized(event, "title").isEmpty()) out.add(event);
    }
    return out;
  }

  /**
   * Applies only when the page sits two levels below a ScrollView. The page height is then pinned
   * to that ScrollView's height, so the weighted body in `build` fills the viewport.
   */
  private void fitActivitySlot() {
    if (fitted || !(page.getParent() instanceof View) || !(((View) page.getParent()).getParent() instanceof ScrollView))
      return;
    ScrollView outer = (ScrollView) ((View) page.getParent()).getParent();
    fitted = true;
    outer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> {
      // Ignores zero-height layouts so the page is never collapsed to 0.
      if (bottom <= top) return;
      int target = bottom - top;
      if (page.getLayoutParams().height != target) {
        page.getLayoutParams().height = target; page.requestLayout();
      }
    });
    // If the outer view was already laid out, its height is applied now, because the listener
    // fires only on the next layout pass.
    if (outer.getHeight() > 0 && page.getLayoutParams().height != outer.getHeight()) {
      page.getLayoutParams().height = outer.getHeight(); page.requestLayout();
    }
  }

  /**
   * The retry button runs the full `load` path again, including the loading line.
   */
  private void failed() { page.removeAllViews(); ui.add(page,
      ui.button(pick("重新读取", "重新讀取", "Try again"), false, 12, this::load), 0, 0); }

  /**
   * Builds the fixed frame (header, tab strip, and a body row weighted to fill the remaining
   * height), then lets `refresh` fill it.
   */
  private void build() { page.removeAllViews();
    View header = NativeActivityArt.header(activity); header.setMinimumHeight(activity.dp(22));
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
    headerParams.bottomMargin = activity.dp(6);
    page.addView(header, headerParams);
    HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
    tabScroll.setHorizontalScrollBarEnabled(false); tabScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    tabScroll.setFillViewport(true);
    tabScroll.setBackground(ui.shape(boardFill(), NativeMemberSurface.LINE, 14));
    // The tab row wraps its content inside a viewport-filling scroller, so the weighted tabs
    // stretch when they fit and scroll sideways when they don't.
    tabs = ui.row(); ui.padding(tabs, 2, 0, 2, 0); tabScroll.addView(tabs,
      new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
    page.addView(tabScroll, new LinearLayout.LayoutParams(-1, activity.dp(46)));
    canvas = ui.row(); canvas.setGravity(Gravity.TOP); LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
    bodyParams.topMargin = activity.dp(10); bodyParams.bottomMargin = activity.dp(12); page.addView(canvas, bodyParams);
    refresh(false); }

  /**
   * Only enabled options become tabs or rail entries, and only they are valid values for `status`
   * and `category`.
   */
  private List<NativeActivityIndex.Option> shown(List<NativeActivityIndex.Option> source) {
    List<NativeActivityIndex.Option> out = new ArrayList<>();
    for (NativeActivityIndex.Option option : source) if (option.enabled) out.add(option); return out; }
  private static boolean has(List<NativeActivityIndex.Option> values, String id) {
    for (NativeActivityIndex.Option value : values) if (value.id.equals(id)) return true; return false; }
  /**
   * Current filters and search text. They survive reloads and are reset to the first shown option
   * when that option disappears.
   */
  private String status = "all", category = "all", query = "";

  /**
   * Redraws the tabs, category rail and content column for the current filters; pass
   * `preserveScroll` to restore the content scroll offset after a quiet reload.
   */
  private void refresh(boolean preserveScroll) {
    int scrollPosition = preserveScroll && scroll != null ? scroll.getScrollY() : 0;
    List<NativeActivityIndex.Option> statuses = shown(index.tabs), categories = shown(index.sidebar);
    // A selection that is no longer offered falls back to the first shown option, or "all" when
    // none are shown. E.g. if "past" vanished from the tabs, status becomes the first remaining
    // tab.
    if (!has(statuses, status)) status = statuses.isEmpty() ? "all" : statuses.get(0).id;
    if (!has(categories, category)) category = categories.isEmpty() ? "all" : categories.get(0).id;
    drawTabs(statuses); canvas.removeAllViews();
    ScrollView rail = scrolling();
    // The rail is 88 dp on screens up to 350 dp wide and 100 dp otherwise.
    int width = activity.getResources().getConfiguration().screenWidthDp <= 350 ? 88 : 100;
    canvas.addView(rail, new LinearLayout.LayoutParams(activity.dp(width), ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout categoryMenu = ui.column(); categoryMenu.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
    GradientDrawable menu = ui.shape(railFill(), Color.TRANSPARENT, 14);
    menu.setStroke(Math.max(1, activity.dp(1) / 2), railEdge()); categoryMenu.setBackground(menu);
    FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT); menuParams.topMargin = activity.dp(4); rail.addView(categoryMenu, menuParams);
    for (NativeActivityIndex.Option option : categories)
      addCategory(categoryMenu, option, NativeActivityIndex.count(index.items, status, option.id));
    scroll = scrolling();
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.MATCH_PARENT, 1); scrollParams.setMarginStart(activity.dp(10));
    canvas.addView(scroll, scrollParams);
    LinearLayout content = ui.column(); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    // On the joined tab with neither a server-confirmed sign-in nor an owner id, only a sign-in
    // card is shown and no results are drawn.
    boolean joined = "joined".equals(status); if (joined && !index.signedIn && owner.isEmpty()) { signIn(content); return; }
    if (!joined && hub.show(visibleActivities())) addSearch(content);
    hubTools = ui.column(); ui.add(content, hubTools, 0, 0);
    resultsList = ui.column(); ui.add(content, resultsList, 0, 0);
    // The daily card and shortcuts appear below the results only off the joined tab, and each
    // follows its board section switch; the daily card also needs tools enabled.
    drawResults(); if (!joined) { if (enabled("daily") && toolsEnabled()) addDaily(content); if (enabled("shortcuts")) addShortcuts(content); addOfficialAccounts(content); }
    // Posted so the restore runs after the new content is laid out; an immediate scroll would be
    // clamped to the empty view.
    if (scrollPosition > 0) scroll.post(() -> scroll.scrollTo(0, scrollPosition));
  }

  private ScrollView scrolling() {
    ScrollView result = new ScrollView(activity); result.setVerticalScrollBarEnabled(false); result.setFillViewport(false); result.setOverScrollMode(View.OVER_SCROLL_NEVER); return result;
  }

  /**
   * Maps tab and category ids to icon names; any unknown id gets the grid icon.
   */
  private static String stateIcon(String id) { switch (id) {
    case "live": return "sparkles"; case "ending": return "calendar"; case "joined": return "bookmark"; case "past": return "history"; default: return "grid"; } }
  private static String categoryIcon(String id) { switch (id) {
    case "hot": return "flame"; case "free": return "gift"; case "deal": return "wallet"; case "xmas": return "sparkles"; case "feedback": return "chat"; case "standing": return "leaf"; default: return "grid"; } }

  private void drawTabs(List<NativeActivityIndex.Option> options) {
    tabs.removeAllViews();
    for (NativeActivityIndex.Option option : options) {
      boolean selected = option.id.equals(status); String label = option.label(activity.locale());
      FrameLayout chip = new FrameLayout(activity); LinearLayout labelBox = ui.row(); ui.padding(labelBox, 5, 1, 5, 2);
      labelBox.setGravity(Gravity.CENTER);
      labelBox.addView(ui.icon(stateIcon(option.id), selected ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, 14),
        new LinearLayout.LayoutParams(activity.dp(14), activity.dp(20)));
      TextView text = ui.text(label, 14, selected ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, selected);
      text.setMaxLines(2); text.setMaxWidth(activity.dp(218)); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.setMarginStart(activity.dp(5)); labelBox.addView(text, textParams);
      chip.addView(labelBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
      if (selected) { View line = new View(activity); line.setBackground(ui.shape(NativeMemberSurface.GOLD, Color.TRANSPARENT, 2));
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(activity.dp(22), activity.dp(3), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lineParams.bottomMargin = activity.dp(5); chip.addView(line, lineParams); }
      // Tapping the selected tab does nothing; any other tab becomes the status and triggers a
      // full redraw.
      chip.setSelected(selected); ui.click(chip, label, () -> { if (!option.id.equals(status)) { status = option.id; refresh(false); } });
      tabs.addView(chip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1, 1));
    }
  }

  private void addCategory(LinearLayout menu, NativeActivityIndex.Option option, int count) {
    boolean selected = option.id.equals(category); String label = option.label(activity.locale());
    FrameLayout item = new FrameLayout(activity); item.setMinimumHeight(activity.dp(44));
    item.setSelected(selected); item.setBackground(ui.ripple(selected ? ui.shape(railChosen(), Color.TRANSPARENT, 9) : null, 9));
    if (selected) { View marker = new View(activity); marker.setBackground(ui.shape(NativeMemberSurface.GOLD,
      Color.TRANSPARENT, 1));
      FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(activity.dp(2), activity.dp(13),
        Gravity.START | Gravity.CENTER_VERTICAL); markerParams.setMarginStart(activity.dp(3));
      item.addView(marker, markerParams); }
    LinearLayout row = ui.row(); ui.padding(row, 9, 7, 4, 7);
    row.addView(ui.icon(categoryIcon(option.id), selected ? NativeMemberSurface.GOLD : railIcon(), 12),
      new LinearLayout.LayoutParams(activity.dp(12), activity.dp(14)));
    TextView text = ui.text(label, 13, selected ? NativeMemberSurface.INK : railText(), selected);
    text.setMaxLines(2); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
      ViewGroup.LayoutParams.WRAP_CONTENT, 1); textParams.setMarginStart(activity.dp(5)); row.addView(text, textParams);
    if (count > 0) row.addView(ui.text(String.valueOf(count), 10, railCount(), false),
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    item.addView(row, new FrameLayout.LayoutParams(-1, -1));
    // The spoken label appends the count when it is above zero, matching the visible badge.
    ui.click(item, label + (count > 0 ? " · " + count : ""), () -> { if (!option.id.equals(category)) { category = option.id; refresh(false); } });
    menu.addView(item, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Clears and redraws only the hub tools and result list, keeping the search field and its focus.
   * The signature is stored for the attach check.
   */
  private void drawResults() { hubSignature = hub.signature(); hubTools.removeAllViews(); resultsList.removeAllViews(); drawResults(resultsList); }
  /**
   * Filters by status and category first, then by the search text, which is trimmed and lowercased
   * with the root locale; an empty needle keeps everything.
   */
  private void drawResults(LinearLayout root) { String needle = query.trim().toLowerCase(Locale.ROOT); List<NativeActivityIndex.Item> results = new ArrayList<>();
    for (NativeActivityIndex.Item item : NativeActivityIndex.filter(index.items, status, category))
      if (matches(item, needle)) results.add(item);
    List<JSONObject> visibleSites = visibleActivities();
    // The hub tools appear only off the joined tab and when the hub chooses to show for the
    // visible events. They receive just the site events among the results.
    boolean hubShown = !"joined".equals(status) && hub.show(visibleSites);
    if (hubShown) { List<JSONObject> sites = new ArrayList<>();
      for (NativeActivityIndex.Item item : results) { JSONObject site = "site".equals(item.source) ? site(item.ref) : null;
        if (site != null) sites.add(site); }
      hub.tabs(hubTools, this::drawResults); hub.render(hubTools, sites, visibleSites, events, this::drawResults);
      // In favorites and agenda modes the hub's own render replaces the card list, so nothing
      // further is drawn.
      if (hub.mode == NativeMemberActivityHub.Mode.FAVORITES || hub.mode == NativeMemberActivityHub.Mode.AGENDA) return;
      // With a day selected, every non-site item is dropped too, because only site events carry a
      // schedule the hub can test.
      if (hub.hasSelectedDay()) results.removeIf(item -> { JSONObject site = "site".equals(item.source) ? site(item.ref) : null; return site == null || !hub.inSelectedDay(site); });
    }
    // The empty card always goes into `resultsList`; the second flag picks the "nothing on this
    // day" title only when the hub filter is active.
    if (results.isEmpty()) { emptyCard(!needle.isEmpty(), hubShown && hub.hasSelectedDay()); return; }
    if ("past".equals(status)) { TextView note = ui.text(copy("pastNote", "往期保留最近 90 天的活动，领取入口已关闭。", "往期保留最近 90 天的活動，領取入口已關閉。", "Activities from the past 90 days. Their links are closed."), 12, NativeMemberSurface.MUTED, false); ui.add(root, note, 0, 8); }
    for (NativeActivityIndex.Item item : results) { View card = card(item); if (card != null) ui.add(root, card, 0, 12); }
  }

  /**
   * Builds one card. The fallback badge text is computed against the current time and device zone,
   * and the two holiday campaigns use their dedicated renderers.
   */
  private View card(NativeActivityIndex.Item item) {
    boolean ended = "ended".equals(item.status);
    boolean hot = NativeActivityIndex.isHot(item);
    String fallback = words(NativeActivityIndex.badge(item, System.currentTimeMillis(), ZoneId.systemDefault()));
    switch (item.source) {
      case "campaign":
        if ("xmas_topup".equals(item.ref)) return xmas.card(topup, hot);
        if ("xmas_draw".equals(item.ref)) return draw.card(drawState, hot);
        return NativeActivityCards.card(activity, ui, boardFill(), NativeActivityCards.campaign(activity, growth, item.ref, fallback, ended, hot));
      case "newcomer": return NativeActivityCards.card(activity, ui, boardFill(), NativeActivityCards.newcomer(activity, library, item.ref, fallback, ended, hot));
      default:
        JSONObject event = site(item.ref); if (event == null) return null;
        JSONObject claim = claims.get(item.ref);
        // On the joined tab, a claim's status wording replaces the time badge when that wording is
        // not empty.
        if ("joined".equals(status) && claim != null) { String label = words(NativeActivityIndex.claimWords(claim.optString("status"), NativeActivityIndex.feedback(event))); if (!label.isEmpty()) fallback = label; }
        return NativeActivityCards.card(activity, ui, boardFill(), NativeActivityCards.site(activity, member, event, fallback, ended, hot));
    }
  }

  /**
   * Title used only for search matching. Site items return empty because `matches` searches their
   * event fields directly.
   */
  private String title(NativeActivityIndex.Item item) { switch (item.source) { case "site": return ""; case "newcomer": return NativeActivityCards.newcomer(activity, library, item.ref, "", false).title; case "campaign": if ("xmas_topup".equals(item.ref)) return xmas.title(); if ("xmas_draw".equals(item.ref)) return draw.title(); return NativeActivityCards.campaignTitle(activity, item.ref); default: return ""; } }
  private boolean matches(NativeActivityIndex.Item item, String needle) { if (needle.isEmpty()) return true; if ("site".equals(item.source)) { JSONObject event = site(item.ref); return event != null && matchesSearch(event, needle); } return title(item).toLowerCase(Locale.ROOT).contains(needle); }
  /**
   * Checks each field in the current language and then in each stored language, so a query in any
   * of the three languages can match.
   */
  private boolean matchesSearch(JSONObject event, String needle) {
    if (needle.isEmpty()) return true;
    for (String key : new String[] { "title", "body", "details", "label", "schedule", "host" }) {
      if (member.localized(event, key).toLowerCase(Locale.ROOT).contains(needle)) return true;
      JSONObject value = event.optJSONObject(key);
      if (value != null) {
        for (String lang : new String[] { "zh-CN", "zh-TW", "en" }) {
          if (value.optString(lang).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
      }
    }
    return false;
  }
  private void addSearch(LinearLayout root) { EditText search = new EditText(activity); search.setTextColor(NativeMemberSurface.INK); search.setHintTextColor(NativeMemberSurface.MUTED); search.setTextSize(13); search.setSingleLine(true); search.setInputType(InputType.TYPE_CLASS_TEXT); search.setHint(pick("按标题、简介或主持人搜索活动…", "按標題、簡介或主持人搜尋活動…", "Search by title, intro, or host…")); search.setText(query); search.setMinimumHeight(activity.dp(44)); search.setBackground(ui.shape(boardFill(), NativeMemberSurface.LINE, 12)); ui.padding(search, 12, 4, 8, 4);
    // Each keystroke stores the query and redraws only the results; the null check covers edits
    // made before the results column exists.
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after){} public void onTextChanged(CharSequence s, int start, int before, int count){ query=s.toString(); if(resultsList!=null) drawResults(); } public void afterTextChanged(Editable s){} }); ui.add(root, search, 0, 10); }

  private View ringed(String icon) { FrameLayout orb = new FrameLayout(activity); orb.addView(NativeActivityArt.rings(activity), new FrameLayout.LayoutParams(-1, -1)); orb.addView(ui.icon(icon, NativeMemberSurface.GOLD, 22), new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER)); orb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return orb; }

  /**
   * The body text differs when the index has no items at all versus when the filters hide them.
   * The teachers link always appears, and the reset link only when a search or non-default filter
   * is active.
   */
  private void emptyCard(boolean searching, boolean unscheduledDay) {
    LinearLayout card = ui.column(); card.setGravity(Gravity.CENTER_HORIZONTAL); ui.padding(card, 14, 16, 14, 10); card.setBackground(ui.gradient(tone(-751950795), tone(-752145592), 14, NativeMemberSurface.LINE)); card.setMinimumHeight(activity.dp(153));
    card.addView(ringed(icon("empty", "booking")), new LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)));
    TextView title = ui.serif(emptyTitle(searching, unscheduledDay), 17); title.setGravity(Gravity.CENTER); title.setAccessibilityHeading(true); ui.add(card, title, 8, 6);
    TextView body = ui.text(index.items.isEmpty() ? copy("quietNote", "新的活动排好时间后会出现在这里。", "新的活動排好時間後會出現在這裡。", "New activities will appear here once their dates are set.") : copy("emptyNote", "可以换个分类，或先认识这里的老师。", "可以換個分類，或先認識這裡的老師。", "Try another category, or meet the teachers here."), 13, NativeMemberSurface.MUTED, false); body.setGravity(Gravity.CENTER); body.setLineSpacing(activity.dp(5), 1); ui.add(card, body, 0, 8);
    LinearLayout actions = ui.row(); actions.setGravity(Gravity.CENTER); List<NativeActivityIndex.Option> statuses = shown(index.tabs), categories = shown(index.sidebar);
    String defaultStatus = statuses.isEmpty() ? "all" : statuses.get(0).id, defaultCategory = categories.isEmpty() ? "all" : categories.get(0).id;
    // Reset returns to the first shown tab and category and clears the search text before a full
    // redraw.
    if (searching || !category.equals(defaultCategory) || !status.equals(defaultStatus)) actions.addView(link(copy("reset", "重置筛选", "重設篩選", "Reset filters"), NativeMemberSurface.GOLD, () -> { status = defaultStatus; category = defaultCategory; query = ""; refresh(false); }), new LinearLayout.LayoutParams(-2, -2));
    actions.addView(link(copy("advisors.title", "认识老师", "認識老師", "Meet the teachers") + "  →", NativeMemberSurface.INK, () -> activity.select(2)), new LinearLayout.LayoutParams(-2, -2));
    ui.add(card, actions, 0, 0); ui.add(resultsList, card, 0, 0);
  }

  /**
   * Precedence: an empty selected day, then an active search, then the status tab, and only on
   * other tabs the category.
   */
  private String emptyTitle(boolean searching, boolean unscheduledDay) {
    if (unscheduledDay) return pick("这一天没有排定的活动", "這一天沒有排定的活動", "No activities scheduled on this day");
    if (searching) return pick("没有找到匹配的活动，试试换个关键词。", "沒有找到符合的活動，試試換個關鍵字。", "No activities match. Try another search.");
    switch (status) {
      case "live": return copy("empty.live", "暂时没有进行中的活动", "暫時沒有進行中的活動", "Nothing running right now");
      case "ending": return copy("empty.ending", "暂时没有即将到期的活动", "暫時沒有即將到期的活動", "Nothing ending soon");
      case "joined": return copy("empty.joined", "还没有参与过的活动", "還沒有參與過的活動", "Nothing joined yet");
      case "past": return copy("empty.past", "还没有往期活动", "還沒有往期活動", "No past activities yet");
      default: return !"all".equals(category) ? copy("categoryEmpty", "这个分类暂时没有活动", "這個分類暫時沒有活動", "Nothing in this category right now")
          : copy("empty.all", "暂时没有排定的活动", "暫時沒有排定的活動", "Nothing scheduled yet");
    }
  }

  private void signIn(LinearLayout root) { LinearLayout card = ui.column(); card.setGravity(Gravity.CENTER_HORIZONTAL); ui.padding(card, 16, 22, 16, 19); card.setBackground(ui.shape(boardFill(), NativeMemberSurface.LINE, 16));
    card.addView(ringed("bookmark"), new LinearLayout.LayoutParams(activity.dp(68), activity.dp(68)));
    TextView body = ui.text(copy("joined.signIn", "登录后可查看你参与过的活动。", "登入後可查看你參與過的活動。", "Sign in to see the activities you have joined."), 14, NativeMemberSurface.MUTED, false); body.setGravity(Gravity.CENTER); ui.add(card, body, 10, 7);
    // After login the board reloads quietly, so the joined tab updates in place.
    card.addView(ui.button(copy("claim.signInAction", "登录", "登入", "Sign in"), true, 10, () -> member.openLoginAfter(() -> read(true))), new LinearLayout.LayoutParams(-2, -2));
    ui.add(root, card, 0, 0); }

  private int tone(int color) { return activity.theme().tone(color); }
  /**
   * Returns the light value when the theme's `littleGuide` flag is set, otherwise the dark one;
   * the rail colours below all go through it.
   */
  private int guided(int light, int dark) { return activity.theme().littleGuide() ? light : dark; }
  private int boardFill() { return tone(-836494032); }
  private int railFill() { return tone(-1205724628); }
  private int railEdge() { return guided(619899878, activity.theme().edge()); }
  private int railChosen() { return guided(317909990, activity.theme().chosen()); }
  private int railText() { return guided(-1460474906, NativeTheme.alpha(activity.theme().ink, 0.74)); }
  private int railIcon() { return guided(-2131563546, NativeTheme.alpha(activity.theme().ink, 0.58)); }
  private int railCount() { return guided(1945299942, activity.theme().muted); }

  /**
   * Expects at least three entries in the order used by `pick`.
   */
  private String words(String[] values) { return pick(values[0], values[1], values[2]); }

  private void addDaily(LinearLayout root) {
    LinearLayout card = ui.column(); card.setBackground(ui.gradient(tone(-801430206), tone(-582209490), 14, NativeMemberSurface.LINE));
    card.setClipToOutline(true);
    ImageView photo = image(DAILY, 0.40f);
    FrameLayout media = new FrameLayout(activity);
    media.addView(photo, new FrameLayout.LayoutParams(-1, -1));
    FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    tagParams.setMargins(0, activity.dp(12), activity.dp(12), 0);
    media.addView(NativeFreeTag.create(activity, true), tagParams);
    card.addView(media, new LinearLayout.LayoutParams(-1, activity.dp(108)));
    photo.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> {
      if (right <= left) return;
      // Keeps the media at a 12:5 width to height ratio once the width is known, e.g. 360 px wide
      // gives Math.round(150.0) = 150 px; 108 dp is only the first-pass height.
      int height = Math.round((right - left) * 5f / 12f);
      if (media.getLayoutParams().height != height) {
        media.getLayoutParams().height = height; media.requestLayout();
      }
    });
    LinearLayout text = ui.column(); ui.padding(text, 14, 11, 14, 13); LinearLayout head = ui.row(); head.addView(ui.icon(icon("daily", "sparkles"), NativeMemberSurface.GOLD, 14), new LinearLayout.LayoutParams(activity.dp(14), activity.dp(16)));
    TextView label = ui.text(copy("daily", "每日", "每日", "Daily"), 11, NativeMemberSurface.GOLD, false); label.setLetterSpacing(.15f); ui.padding(label, 7, 0, 0, 0); head.addView(label); ui.add(text, head, 0, 9);
    ui.add(text, ui.serif(copy("dailyTitle", "今日一张牌", "今日一張牌", "Today’s card"), 18), 0, 6);
    TextView body = ui.text(copy("dailyBody", "每天抽一张，看看它今天提醒你留意什么。", "每天抽一張，看看它今天提醒你留意什麼。", "One card a day, and what it invites you to notice."), 13, NativeMemberSurface.MUTED, false); body.setLineSpacing(activity.dp(5), 1); ui.add(text, body, 0, 5);
    ui.add(text, link(copy("dailyAction", "去抽牌", "去抽牌", "Draw a card") + "  →", NativeMemberSurface.GOLD, library::openDailyMessage), 0, 0);
    ui.add(card, text, 0, 0); ui.add(root, card, 12, 0);
  }

  private void addShortcuts(LinearLayout root) {
    TextView title = ui.text(copy("anytime", "随时可以开始", "隨時可以開始", "Open any time"), 15, NativeMemberSurface.INK, true); title.setAccessibilityHeading(true); ui.add(root, title, 16, 8);
    if (toolsEnabled()) {
      tile(root, "explore", "compass", pick("心境探寻", "心境探尋", "Work through a question"), pick("把说不清的事，一句一句理清楚", "把說不清的事，一句一句理清楚", "Sort out what is hard to put into words"), () -> activity.openWuwu(null));
      tile(root, "decide", "scale", pick("是非选择", "是非選擇", "Weigh a choice"), pick("两难时，比一比代价和缺的信息", "兩難時，比一比代價和缺的資訊", "Compare the cost and what you still don’t know"), library::openDecision);
      tile(root, "methods", "book", pick("方法书房", "方法書房", "Method Library"), pick("一段关系，三个入口", "一段關係，三個入口", "One relationship, three ways in"), library::openMethods);
    }
    tile(root, "advisors", "users", pick("认识老师", "認識老師", "Meet the teachers"), pick("Mira、Tove、Ana", "Mira、Tove、Ana", "Mira, Tove and Ana"), () -> activity.select(2));
    tile(root, "records", "history", pick("我的记录", "我的記錄", "My records"), pick("回看自己留下的记录", "回看自己留下的紀錄", "Look back at what you kept"), library::openThreads);
  }

  /**
   * Builds a shortcut row whose title and body can be overridden by the board copy under
   * `<key>.title` and `<key>.body`.
   */
  private void tile(LinearLayout root, String key, String icon, String title, String body, Runnable action) {
    LinearLayout row = ui.row(); row.setMinimumHeight(activity.dp(64)); ui.padding(row, 12, 9, 10, 9); row.setBackground(ui.ripple(ui.gradient(tone(1582974544), tone(1714234164), 14, NativeMemberSurface.LINE), 14)); row.addView(ui.icon(icon(key, icon), NativeMemberSurface.GOLD, 18), new LinearLayout.LayoutParams(activity.dp(18), activity.dp(20)));
    LinearLayout textColumn = ui.column(); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1); textParams.setMargins(activity.dp(10), 0, activity.dp(4), 0); row.addView(textColumn, textParams);
    ui.add(textColumn, ui.text(editorial(key + ".title", title), 13, NativeMemberSurface.INK, true), 0, 2); ui.add(textColumn, ui.text(editorial(key + ".body", body), 12, NativeMemberSurface.MUTED, false), 0, 0);
    boolean free = "explore".equals(key) || "decide".equals(key);
    if (free) {
      LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
      tagParams.setMarginEnd(activity.dp(6));
      row.addView(NativeFreeTag.create(activity), tagParams);
    }
    row.addView(ui.icon("arrow", NativeMemberSurface.GOLD, 13), new LinearLayout.LayoutParams(activity.dp(13), activity.dp(18)));
    ui.click(row, "", action);
    // The explore and decide rows carry a free tag, so their spoken description includes the tag's
    // spoken text between title and body.
    if (free) {
      row.setContentDescription(editorial(key + ".title", title) + NativeFreeTag.spoken(activity)
          + " · " + editorial(key + ".body", body));
    }
    ui.add(root, row, 0, 8);
  }

  private TextView link(String label, int color, Runnable action) {
    TextView view = ui.text(label, 13, color, false); view.setGravity(Gravity.CENTER_VERTICAL); view.setMinHeight(activity.dp(36)); ui.padding(view, 0, 3, 10, 3); view.setBackground(ui.ripple(null, 7)); ui.click(view, "", action); return view;
  }

  /**
   * Only root-relative paths are loaded; paths starting with `//` and absolute URLs leave the
   * image empty.
   */
  private ImageView image(String path, float alpha) {
    ImageView view = ui.photograph(alpha);
    if (path.startsWith("/") && !path.startsWith("//")) activity.loadImage(view, path, 1000);
    return view;
  }

  /**
   * Without a social account list, one built-in link is shown. With a list, only entries enabled
   * both globally and for the activity page are shown, and an empty list shows none.
   */
  private void addOfficialAccounts(LinearLayout root) { JSONObject footer = config.optJSONObject("footer"); JSONArray accounts = footer == null ? null : footer.optJSONArray("socialAccounts");
    if (accounts == null) { officialLink(root, "Instagram", "@example_studio", "https://www.instagram.com/example_studio/"); return; }
    for (int i = 0; i < accounts.length(); i++) { JSONObject account = accounts.optJSONObject(i); if (account != null && account.optBoolean("enabled") && account.optBoolean("mobileActivities")) officialLink(root, account.optString("name"), account.optString("handle"), account.optString("url")); }
  }

  private void officialLink(LinearLayout root, String name, String handle, String href) {
    Uri uri = Uri.parse(href);
    String host = uri.getHost(); int port = uri.getPort();
    // Rejects links that are not https, carry user info, use a port other than 443, have a host
    // that is not dotted names ending in a label that begins with a letter (so a numeric IP
    // fails), or end in a local-only suffix. Entries with an empty name or handle are also
    // skipped.
    if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null
        || (port != -1 && port != 443) || !host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*")
        || host.matches("(?i).+\\.(?:localhost|local|internal|invalid|test)")
        || name.isEmpty() || handle.isEmpty()) return;
    LinearLayout card = ui.column(); card.setBackground(ui.ripple(ui.shape(boardFill(), NativeMemberSurface.LINE, 14), 14)); ui.padding(card, 12, 9, 12, 9); ui.add(card, ui.text(name + "  ↗", 13, NativeMemberSurface.INK, true), 0, 3); ui.add(card, ui.text(handle, 12, NativeMemberSurface.MUTED, false), 0, 0); ui.click(card, "", () -> {
      try {
        // Opens the link in an external app that handles browsable links; if none exists, a short
        // toast is shown instead of a crash.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (ActivityNotFoundException error) {
        Toast.makeText(activity, pick("无法打开浏览器", "無法開啟瀏覽器", "Could not open a browser"), Toast.LENGTH_SHORT).show();
      }
    }); ui.add(root, card, 8, 12); }

  /**
   * A section counts as on unless the board's `sections` object explicitly sets its key to false.
   */
  private boolean enabled(String key) { JSONObject sections = board == null ? null : board.optJSONObject("sections"); return sections == null || sections.optBoolean(key, true); }
  private boolean toolsEnabled() { JSONObject features = config.optJSONObject("features"); return features == null || features.optBoolean("toolsEnabled", true); }
  private String icon(String key, String fallback) { JSONObject icons = board == null ? null : board.optJSONObject("icons"); return icons == null ? fallback : icons.optString(key, fallback); }
  private String copy(String key, String zh, String tw, String en) { return editorial(key, pick(zh, tw, en)); }
  /**
   * Looks up four keys in the site-wide page copy first, then in the board's own copy under the
   * same key, and falls back to the built-in text when both are empty.
   */
  private String editorial(String key, String fallback) {
    String pageKey = "";
    switch (key) {
      case "empty.all": pageKey = "activities.emptyTitle"; break;
      case "dailyBody": pageKey = "activities.dailyBody"; break;
      case "quietNote": pageKey = "activities.emptyBody"; break;
      case "dailyTitle": pageKey = "activities.dailyTitle"; break;
    }
    JSONObject page = config.optJSONObject("pageCopy");
    if (page != null && !pageKey.isEmpty()) { String value = member.localized(page, pageKey); if (!value.isEmpty()) return value; }
    JSONObject copy = board == null ? null : board.optJSONObject("copy");
    String value = copy == null ? "" : member.localized(copy, key);
    return value.isEmpty() ? fallback : value;
  }
  private String pick(String zh, String tw, String en) { return activity.t(zh, tw, en); }
}
