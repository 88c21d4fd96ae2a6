/*
 * Runs a per-account personal toolkit screen with seven tabs: a weekly task plan, guided three-day
 * plans, a focus timer with background sound, a two-option comparison, a reading list, a weekly
 * review and JSON backup. One JSONObject `state` is read from SharedPreferences under a key tied
 * to the signed-in member or to guests, and each tab edits it in place. After each edit, `save`
 * writes the whole object back and `render` rebuilds the navigation and content views from
 * scratch. `open` must run first: it builds the views, and `load` then resolves the storage key
 * before any data is shown or written.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work runs on the UI thread except backup file I/O, which `runFile` moves to a background
 * thread and then hands back through `runOnUiThread`.
 */
final class NativeToolkit {

  /**
   * The position of each id is the tab index used everywhere else: `render` switches on it,
   * `tabName` indexes a matching array, and 2 (focus) and 4 (reading) are tested directly. The
   * last entry must stay the backup tab, because an unreadable store forces `TABS.length - 1`.
   */
  private static final String[] TABS = {
      "plan", "routes", "focus", "compare", "reading", "review", "backup"
  };

  /**
   * Parallel to `PLAN_NAMES` and `PLAN_STEPS` by index. The id becomes part of each generated task
   * id in `routes`, so changing it makes plans already added count as new.
   */
  private static final String[] PLAN_IDS = {"read", "choice", "focus"};
  /**
   * Each row holds a simplified Chinese, traditional Chinese and English form, in the order
   * `tr(String[])` expects.
   */
  private static final String[][] PLAN_NAMES = {
      {"三天读一点", "三天讀一點", "Three days of reading"},
      {"把一个选择理清", "把一個選擇理清", "Work through a choice"},
      {"给自己留一刻", "給自己留一刻", "Make a little time"}
  };

  /**
   * One block per plan and one row per step. Step i of a plan is scheduled i days after the chosen
   * start date, so each plan covers consecutive days.
   */
  private static final String[][][] PLAN_STEPS = {
      {
          {"从知识库挑一篇想了解的文章", "從知識庫挑一篇想了解的文章", "Choose a library article that interests you"},
          {"留十分钟读完选中的文章", "留十分鐘讀完選中的文章", "Set aside ten minutes to finish reading"},
          {"回顾一个值得留下的观点", "回顧一個值得留下的觀點", "Review one idea worth keeping"}
      },
      {
          {"列出两个眼下可行的选项", "列出兩個眼下可行的選項", "List two options available to you now"},
          {"在选择对照里比较两边", "在選擇對照裡比較兩邊", "Compare the options in the toolkit"},
          {"写下一个可以尝试的小步骤", "寫下一個可以嘗試的小步驟", "Name one small step you can try"}
      },
      {
          {"用五分钟完成一件手边的小事", "用五分鐘完成一件手邊的小事", "Spend five minutes on one small task"},
          {"再从本周计划里挑一件能完成的事", "再從本週計畫裡挑一件能完成的事", "Choose one manageable task from your plan"},
          {"回顾这几天，安排下一步", "回顧這幾天，安排下一步", "Review the last few days and plan the next step"}
      }
  };

  private final NativeActivity app;
  private final NativeLibraryArt art;
  private final NativeSession session;
  private final SharedPreferences storage;
  /**
   * The runnables are stored once so that `removeCallbacks` gets the same instance that was
   * posted. A fresh method reference each time would never match, and ticks would pile up.
   */
  private final Runnable timerTick = this::tick;
  private final Runnable focusListener = this::focusChanged;
  /**
   * Passed to the focus service so it can ask whether the timer tab is on screen and the window
   * has focus.
   */
  private final BooleanSupplier focusOnScreen = this::focusOnScreen;
  private LinearLayout nav;
  private LinearLayout area;
  private TextView notice;
  private TextView time;
  /**
   * The member string captured when the key was bound; it is empty for guests. `currentScope`
   * compares it with the live session to detect an account switch.
   */
  private String boundMember;
  /**
   * Null while the binding is being resolved. `currentScope` is then false, so `save` cannot write
   * under a stale or missing key.
   */
  private String key;
  private JSONObject state;
  private JSONArray articles;
  private int tab;
  private int duration = 5;
  /**
   * True when the stored string could not be parsed. While set, `save` is a no-op, every tab
   * except backup is blocked, and export writes the raw stored text.
   */
  private boolean corrupt;
  /**
   * Monday of the week shown by the plan and review tabs; `within` filters entries to this week.
   */
  private LocalDate week = monday(LocalDate.now());
  private LocalDate taskDate = LocalDate.now();
  private LocalDate planDate = LocalDate.now();

  NativeToolkit(NativeActivity app) {
    this.app = app;
    art = new NativeLibraryArt(app);
    session = NativeSession.get(app);
    // The data sits in one private preferences file, with one string entry per account or guest
    // binding.
    storage = app.getSharedPreferences("wuven.toolkit", Context.MODE_PRIVATE);
    // Bundled articles are used only if there is at least one. Otherwise `articles` stays null and
    // the reading tab fetches the catalog on demand.
    JSONArray bundled = NativePlatformCopy.rows(NativePlatformCopy.localized(app, app.locale()), "articles");
    if (bundled.length() > 0) articles = bundled;
  }

  void open(String requestedTab) {
    // An unknown or null tab id leaves `tab` unchanged, which is 0 (plan) on first use.
    for (int i = 0; i < TABS.length; i++) {
      if (TABS[i].equals(requestedTab)) tab = i;
    }
    String title = tr("我的工具箱", "我的工具箱", "My toolkit");
    app.detail(title, "library", 1, root -> {
      art.link(root, tr("←  返回探索", "←  返回探索", "←  Back to Explore"),
          app::back);
      art.lead(root, "", title, tr("安排一周，留一点时间做自己的事。",
          "安排一週，留一點時間做自己的事。", "Make a little time for the things you want to do."));
      app.text(root, tr("资料保存在这台设备，按当前账号或访客分开。",
          "資料儲存在這部裝置，按目前帳號或訪客分開。",
          "Saved on this device separately for each account and for guests."));
      nav = app.column();
      root.addView(nav);
      area = app.column();
      root.addView(area);
      notice = app.label("", 13, NativeLibraryArt.GOLD, false);
      notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      root.addView(notice);
      // When the screen comes back, the same account only re-reads storage, since another
      // component may have written it. A different account goes through `load` again. Detaching
      // stops the timer loop so no tick runs against a hidden view.
      area.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View ignored) {
          if (key == null) return;
          if (currentScope()) readLocal();
          else load();
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
          area.removeCallbacks(timerTick);
        }
      });
      NativeFocusService.listen(focusListener, focusOnScreen);
      load();
    });
  }

  /**
   * Resolves the storage key. Guests bind at once; members first confirm the server session and
   * bind to the returned user id. Clearing `key` first makes every save a no-op until binding
   * finishes.
   */
  private void load() {
    key = null;
    nav.removeAllViews();
    area.removeAllViews();
    String requestedMember = session.snapshot().member;
    // An empty member string means no one is signed in, so the shared guest key is used without a
    // network call.
    if (requestedMember.isEmpty()) {
      bind(requestedMember, "guest");
      return;
    }
    app.text(area, tr("正在打开工具箱…", "正在開啟工具箱…", "Opening your toolkit…"));
    app.get("/api/member-auth/session", auth -> {
      // Any non-200 status or a body without the `authenticated` field is treated as a failure,
      // and the user is offered a retry button.
      if (auth.optInt("_httpStatus") != 200 || !auth.has("authenticated")) {
        retry();
        return;
      }
      // The account may change while the request is in flight. The answer is then discarded and
      // loading starts again for the new account if the screen is still attached; a detached
      // screen gets the retry button instead.
      if (!requestedMember.equals(session.snapshot().member)) {
        if (area.isAttachedToWindow()) load();
        else retry();
        return;
      }
      JSONObject user = auth.optJSONObject("user");
      String userId = user == null ? "" : user.optString("userId");
      // An authenticated reply without a user id is treated the same as a failure rather than
      // bound to an empty key.
      if (!auth.optBoolean("authenticated") || userId.isEmpty()) retry();
      else bind(requestedMember, "member:" + userId);
    }, error -> retry());
  }

  private void bind(String member, String binding) {
    boundMember = member;
    key = binding;
    readLocal();
  }

  /**
   * A stored value that cannot be parsed yields null. The code then shows an empty state but never
   * saves it, so the unreadable original stays in storage until a restore replaces it.
   */
  private void readLocal() {
    state = NativeToolkitState.parse(storage.getString(key, null));
    corrupt = state == null;
    if (corrupt) {
      state = NativeToolkitState.empty();
      tab = TABS.length - 1;
      message(tr("原有资料无法读取。可以从备份恢复。",
          "原有資料無法讀取。可以從備份還原。",
          "Restore from a backup to replace unreadable contents."));
    } else if (NativeToolkitState.settle(state, System.currentTimeMillis(),
        ZoneId.systemDefault())) {
      save(false);
    }
    // The focus service is told which key to follow only for readable data.
    if (!corrupt) NativeFocusService.follow(app, key, app.locale());
    render();
  }

  private boolean focusOnScreen() {
    return area != null && area.isShown() && tab == 2 && app.hasWindowFocus();
  }

  /**
   * Runs on focus-service notifications. It keeps the old timer, re-reads storage, and announces
   * completion only when that timer has gone from `timer` and its id now appears in the `focus`
   * history. A timer ended by the user in this screen leaves no such record and so shows no
   * message.
   */
  private void focusChanged() {
    if (key == null || !area.isAttachedToWindow() || !currentScope()) return;
    JSONObject active = state == null ? null : state.optJSONObject("timer");
    readLocal();
    if (active != null && !corrupt && state.optJSONObject("timer") == null
        && NativeToolkitState.indexOf(state.optJSONArray("focus"),
            "id", active.optString("id")) != -1) {
      message(tr("专注时间结束，已记入本周回顾。",
          "專注時間結束，已記入本週回顧。",
          "Session finished and saved in your weekly review."));
    }
  }

  private void retry() {
    area.removeAllViews();
    app.action(area, tr("重试打开工具箱", "重試開啟工具箱",
        "Retry opening the toolkit"), this::load);
  }

  /**
   * The pending tick is cancelled before the views are dropped, so at most one tick loop is ever
   * scheduled. The focus tab's own `tick` call restarts it.
   */
  private void render() {
    nav.removeAllViews();
    area.removeCallbacks(timerTick);
    area.removeAllViews();
    LinearLayout rail = art.rail(nav);
    for (int i = 0; i < TABS.length; i++) {
      int index = i;
      View item = art.lineAction(tabName(i), 13,
          i == tab ? NativeLibraryArt.GOLD : NativeLibraryArt.IVORY, () -> {
            // Only the backup tab is reachable while the stored data is unreadable
            if (corrupt && index != TABS.length - 1) return;
            tab = index;
            message("");
            render();
          });
      item.setBackground(NativePlatformChrome.touch(app, 22, i == tab ? 2 : 1));
      item.setPadding(app.dp(12), 0, app.dp(12), 0);
      item.setMinimumHeight(app.dp(44));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layout.setMarginEnd(app.dp(6));
      rail.addView(item, layout);
    }
    switch (tab) {
      case 1 -> routes();
      case 2 -> focus();
      case 3 -> compare();
      case 4 -> reading();
      case 5 -> review();
      case 6 -> backup();
      default -> plan();
    }
  }

  /**
   * Builds the weekly plan editor. One input and date field serve both adding and editing.
   * `editing[0]` holds the id being edited, or null when adding, and sits in an array so the
   * lambdas can change it.
   */
  private void plan() {
    weekNavigation(area);
    EditText title = input(area, tr("要做的事", "要做的事", "What to do"), 160, false);
    String[] editing = {null};
    TextView date = dateAction(area, taskDate, selected -> taskDate = selected);
    TextView add = app.action(area, tr("添加安排", "新增安排", "Add to plan"), () -> {
      String text = title.getText().toString().trim();
      if (text.isEmpty()) {
        title.setError(tr("写下一件事", "寫下一件事", "Enter a task"));
        return;
      }
      JSONArray tasks = state.optJSONArray("tasks");
      // If the task being edited was removed in the meantime, `found` is -1. The save then becomes
      // a new task with a fresh id and counts toward the 160-task cap.
      int found = editing[0] == null ? -1 : NativeToolkitState.indexOf(tasks, "id", editing[0]);
      if (found < 0 && tasks.length() >= NativeToolkitState.TASKS_MAX) {
        limit();
        return;
      }
      // Editing keeps a task's done flag; a new task always starts not done.
      boolean done = found >= 0 && tasks.optJSONObject(found).optBoolean("done");
      JSONObject saved = NativeToolkitState.object("id",
          found < 0 ? id() : editing[0], "title", text, "day", taskDate.toString(),
          "done", done);
      if (found < 0) tasks.put(saved);
      else NativeToolkitState.put(tasks, found, saved);
      // Jumps the view to the week holding the saved task so it is visible after the re-render.
      week = monday(taskDate);
      save(true);
      render();
    });

    List<JSONObject> tasks = within("tasks", "day");
    if (tasks.isEmpty()) {
      app.text(area, tr("这一周还没有安排。", "這一週還沒有安排。",
          "Nothing planned for this week."));
    }
    // ISO date strings sort in date order, so this lists the week's tasks from Monday to Sunday.
    // Tasks on the same day keep their stored order because the sort is stable.
    tasks.sort(Comparator.comparing(item -> item.optString("day")));
    for (JSONObject item : tasks) {
      LinearLayout row = app.panel(area);
      CheckBox done = new CheckBox(app);
      done.setText(item.optString("title"));
      done.setTextColor(NativeLibraryArt.IVORY);
      done.setChecked(item.optBoolean("done"));
      // Ticking a box changes the task object inside `state` and saves without re-rendering, so
      // the checkbox keeps its own visual state.
      done.setOnCheckedChangeListener((unused, value) -> {
        NativeToolkitState.put(item, "done", value);
        save(false);
      });
      row.addView(done);
      app.text(row, LocalDate.parse(item.optString("day")).format(
          DateTimeFormatter.ofPattern("MMM d · EEE",
              Locale.forLanguageTag(app.locale()))));
      LinearLayout actions = art.row(row);
      art.equal(actions, art.lineAction(tr("编辑", "編輯", "Edit"), 13,
          NativeLibraryArt.GOLD, () -> {
            // Edit only loads the task into the shared form and relabels the button. Nothing is
            // written until the button is pressed, which clears the mode by re-rendering.
            editing[0] = item.optString("id");
            title.setText(item.optString("title"));
            taskDate = LocalDate.parse(item.optString("day"));
            date.setText(taskDate.toString());
            add.setText(tr("保存", "儲存", "Save"));
            // Scrolls the title field into view with some extra height below it, so the date and
            // save button show with it.
            title.requestRectangleOnScreen(new Rect(0, 0,
                title.getWidth(), title.getHeight() + app.dp(96)), false);
          }), 0);
      art.equal(actions, art.lineAction(tr("移除", "移除", "Remove"), 13,
          NativeLibraryArt.IVORY, () -> {
            // The index is looked up by id at click time because earlier removals shift positions
            // in the array.
            JSONArray source = state.optJSONArray("tasks");
            int index = NativeToolkitState.indexOf(source, "id", item.optString("id"));
            if (index >= 0) {
              source.remove(index);
              save(false);
              render();
            }
          }), 0);
    }
  }

  private void routes() {
    app.section(area, tr("起始日期", "起始日期", "Start date"));
    dateAction(area, planDate, selected -> planDate = selected);
    for (int index = 0; index < PLAN_IDS.length; index++) {
      LinearLayout row = app.panel(area);
      app.section(row, tr(PLAN_NAMES[index]));
      for (String[] step : PLAN_STEPS[index]) app.text(row, tr(step));
      int routeIndex = index;
      app.action(row, tr("加入计划", "加入計畫", "Add this plan"), () -> {
        JSONArray tasks = state.optJSONArray("tasks");
        JSONArray additions = new JSONArray();
        for (int stepIndex = 0; stepIndex < PLAN_STEPS[routeIndex].length; stepIndex++) {
          // Deterministic ids make adding a plan idempotent for one start date. With start date D,
          // the ids are `template:read:D:0` to `:2`, so a second tap adds nothing, while another
          // start date adds a new set.
          String itemId = "template:" + PLAN_IDS[routeIndex] + ":" + planDate + ":" + stepIndex;
          if (NativeToolkitState.indexOf(tasks, "id", itemId) == -1) {
            additions.put(NativeToolkitState.object("id", itemId,
                "title", tr(PLAN_STEPS[routeIndex][stepIndex]), "day",
                planDate.plusDays(stepIndex).toString(), "done", false));
          }
        }
        if (additions.length() == 0) {
          message(tr("这条路线已从所选日期加入。", "這條路線已從所選日期加入。",
              "This plan is already on your selected dates."));
          return;
        }
        // The batch is all or nothing. With 158 tasks stored and 3 to add, the total of 161
        // exceeds the cap and none are added.
        if (tasks.length() + additions.length() > NativeToolkitState.TASKS_MAX) {
          limit();
          return;
        }
        for (int item = 0; item < additions.length(); item++) {
          tasks.put(additions.optJSONObject(item));
        }
        // After adding, the view switches to the plan tab on the plan's first week so the new
        // tasks are shown.
        week = monday(planDate);
        tab = 0;
        save(false);
        message(tr("路线已加入安排。", "路線已加入安排。", "Added to your plan."));
        render();
      });
    }
  }

  private void focus() {
    // Settles before drawing so a timer that expired while the screen was elsewhere appears as
    // finished, not as running at 0:00.
    if (NativeToolkitState.settle(state, System.currentTimeMillis(),
        ZoneId.systemDefault())) save(false);
    JSONObject active = state.optJSONObject("timer");
    app.section(area, tr("计时时长", "計時長度", "Timer duration"));
    LinearLayout choices = art.row(area);
    for (int minutes : NativeToolkitState.DURATIONS) {
      String label = minutes + " " + tr("分钟", "分鐘", "min");
      // While a timer exists, the highlighted length is that timer's own, and the buttons are
      // disabled so its length cannot change mid-session.
      boolean selected = (active == null ? duration : active.optInt("minutes")) == minutes;
      View option = segment(label, selected, active == null, () -> {
        duration = minutes;
        render();
      });
      art.equal(choices, option, 4);
    }
    time = art.title("", 35);
    time.setGravity(Gravity.CENTER);
    art.add(area, time, 12, 12);
    // A paused timer has a null `ends`, which `optLong` reads as 0, so only a positive end time
    // means the timer is running.
    boolean running = active != null && active.optLong("ends") > 0L;
    app.action(area, active == null
        ? tr("开始计时", "開始計時", "Start timer")
        : running ? tr("暂停", "暫停", "Pause") : tr("继续", "繼續", "Resume"),
        this::toggleTimer);
    if (active != null) {
      app.card(area, tr("结束本次", "結束本次", "End session"), "", () -> {
        NativeToolkitState.put(state, "timer", JSONObject.NULL);
        save(false);
        render();
      });
    }
    soundChoice();
    app.text(area, tr("计时完成后，会记入一周回顾。重新打开时会恢复进度。",
        "計時完成後，會記入一週回顧。重新開啟時會恢復進度。",
        "Finished sessions appear in your weekly review. The timer resumes when you reopen this page."));
    // Draws the first countdown at once and, if the timer is running, starts the repeating tick.
    tick();
  }

  private void soundChoice() {
    app.section(area, tr("背景声", "背景聲", "Background sound"));
    // A null choice means background sound is off. The Off segment is matched to it, and
    // `chooseSound(null)` sets it.
    String selected = NativeFocusService.choice(app);
    LinearLayout row = art.row(area);
    View off = segment(tr("关", "關", "Off"), selected == null, true,
        () -> chooseSound(null));
    art.equal(row, off, 4);
    for (String kind : NativeFocusNoise.KINDS) {
      View option = segment(soundName(kind), kind.equals(selected), true,
          () -> chooseSound(kind));
      option.setContentDescription(NativeFocusService.soundTitle(app.locale(), kind));
      art.equal(row, option, 4);
    }
    if (NativeFocusService.soundWanted()) {
      View pause = app.quietAction(area,
          NativeFocusService.soundPlaying() ? tr("暂停背景声", "暫停背景聲", "Pause sound")
              : tr("继续背景声", "繼續背景聲", "Resume sound"),
          () -> {
            NativeFocusService.toggleSound(app);
            render();
          });
      // The sound toggle stays visible during a phone call but is disabled.
      pause.setEnabled(!NativeFocusService.inCall());
    }
    app.text(area, tr("计时进行时播放；离开 App 或锁屏后继续，计时暂停或结束时停止。",
        "計時進行時播放；離開 App 或鎖定螢幕後繼續，計時暫停或結束時停止。",
        "Plays while the timer is running and keeps playing when you leave the App or lock the screen. It stops when the timer is paused or ends."));
  }

  private void chooseSound(String kind) {
    NativeFocusService.choose(app, kind);
    render();
  }

  /**
   * Any kind other than white or pink falls through to the brown label.
   */
  private String soundName(String kind) {
    return "white".equals(kind) ? tr("白噪声", "白噪音", "White")
        : "pink".equals(kind) ? tr("粉红噪声", "粉紅噪音", "Pink")
        : tr("棕色噪声", "棕色噪音", "Brown");
  }

  private View segment(String label, boolean selected, boolean enabled, Runnable action) {
    TextView item = art.lineAction(label, 13,
        selected ? NativeLibraryArt.GOLD : NativeLibraryArt.IVORY, action);
    item.setGravity(Gravity.CENTER);
    item.setSingleLine();
    item.setBackground(NativePlatformChrome.touch(app, 22, selected ? 2 : 1));
    item.setMinimumHeight(app.dp(44));
    item.setPadding(app.dp(4), 0, app.dp(4), 0);
    item.setSelected(selected);
    item.setEnabled(enabled);
    // Dimming applies only to disabled segments that are not selected, so a running timer's length
    // stays at full strength.
    if (!enabled && !selected) item.setAlpha(0.5f);
    return item;
  }

  /**
   * Three transitions. With no timer, a new one starts with `remaining` and `ends` set from the
   * selected minutes. A paused timer, with `ends` of 0, resumes by setting a new end from what
   * remained. A running timer pauses by storing its time left and clearing `ends`, unless `settle`
   * finds it has already finished.
   */
  private void toggleTimer() {
    long now = System.currentTimeMillis();
    JSONObject active = state.optJSONObject("timer");
    if (active == null) {
      NativeToolkitState.put(state, "timer", NativeToolkitState.object("id", id(),
          "minutes", duration, "remaining", duration * 60000,
          "ends", now + duration * 60000));
    } else if (active.optLong("ends") == 0L) {
      NativeToolkitState.put(active, "ends", now + active.optLong("remaining"));
    } else if (!NativeToolkitState.settle(state, now, ZoneId.systemDefault())) {
      // The time left is the smaller of the stored remaining time and the distance to the end, and
      // never below 1 ms, so a paused timer still counts as unfinished. For example, `ends - now`
      // of 42,300 ms with 300,000 stored keeps 42,300.
      NativeToolkitState.put(active, "remaining", Math.max(1L,
          Math.min(active.optLong("remaining"), active.optLong("ends") - now)));
      NativeToolkitState.put(active, "ends", JSONObject.NULL);
    }
    save(false);
    render();
  }

  /**
   * Redraws the countdown. While a timer runs it reschedules itself every 300 ms, which keeps the
   * seconds display close to real time. It stops as soon as another tab is shown or the timer is
   * paused or missing.
   */
  private void tick() {
    if (time == null || state == null || tab != 2) return;
    long now = System.currentTimeMillis();
    // A true result from `settle` is taken to mean the session just ended. The new state is saved
    // and the page is rebuilt without a timer.
    if (NativeToolkitState.settle(state, now, ZoneId.systemDefault())) {
      save(false);
      message(tr("专注时间结束，已记入本周回顾。",
          "專注時間結束，已記入本週回顧。",
          "Session finished and saved in your weekly review."));
      render();
      return;
    }
    JSONObject active = state.optJSONObject("timer");
    long ends = active == null ? 0 : active.optLong("ends");
    // With no timer, the selected duration is previewed; for 5 minutes, 300,000 ms shows as 5:00.
    long remaining = active == null ? duration * 60000L : active.optLong("remaining");
    long left = ends > 0 ? Math.min(remaining, ends - now) : remaining;
    // Rounds up to whole seconds, so any fraction left still shows a second. With 61,500 ms left,
    // (61,500 + 999) / 1,000 = 62 shows as 1:02, and 400 ms shows as 0:01, not 0:00.
    long seconds = (Math.max(0, left) + 999L) / 1000L;
    time.setText(String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L));
    if (ends > 0) {
      area.removeCallbacks(timerTick);
      area.postDelayed(timerTick, 300);
    }
  }

  /**
   * Edits `decision`, which has two option labels in `choices` and one pair of 0 to 5 scores per
   * criterion in `scores`. The code relies on `scores` holding one two-element array for each of
   * the three criteria.
   */
  private void compare() {
    JSONObject decision = state.optJSONObject("decision");
    JSONArray choices = decision.optJSONArray("choices");
    JSONArray marks = decision.optJSONArray("scores");
    for (int side = 0; side < 2; side++) {
      EditText choice = input(area, side == 0 ? tr("选项 A", "選項 A", "Option A")
          : tr("选项 B", "選項 B", "Option B"), 80, false);
      choice.setText(choices.optString(side));
      final int index = side;
      choice.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence text, int start,
                                                int count, int after) {}
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
          // Every keystroke writes the whole state. The watcher is attached after `setText`, so
          // filling in the saved label does not trigger a save.
          NativeToolkitState.put(choices, index, text.toString());
          save(false);
        }
        @Override public void afterTextChanged(Editable ignored) {}
      });
    }
    app.text(area, tr("每项由你自己评 0–5 分。", "每項由你自己評 0–5 分。",
        "Rate each option from 0 to 5 on each point."));
    String[][] criteria = {
        {"符合当下的目标", "符合當下的目標", "Fits my current goal"},
        {"时间与精力可负担", "時間與精力可負擔", "Fits my time and energy"},
        {"下一步够明确", "下一步夠明確", "Has a clear next step"}
    };
    TextView total = app.label(scoreSummary(marks), 17, NativeLibraryArt.GOLD, true);
    for (int point = 0; point < criteria.length; point++) {
      LinearLayout section = app.panel(area);
      final String criterion = tr(criteria[point]);
      section.addView(app.label(criterion, 14, NativeLibraryArt.IVORY, true));
      LinearLayout optionsRow = art.row(section);
      JSONArray scores = marks.optJSONArray(point);
      for (int side = 0; side < 2; side++) {
        final String option = side == 0 ? "A" : "B";
        final TextView score = art.lineAction(option + "  ·  " + scores.optInt(side),
            14, NativeLibraryArt.GOLD, () -> {});
        final int index = side;
        // The dialog's item index equals the score, because the items are "0" through "5". The
        // label and total are updated in place instead of re-rendering, which keeps the edit
        // fields and their focus.
        score.setOnClickListener(ignored -> new AlertDialog.Builder(app)
            .setTitle(criterion + " · " + option)
            .setItems(new String[] {"0", "1", "2", "3", "4", "5"}, (dialog, value) -> {
              NativeToolkitState.put(scores, index, value);
              score.setText(option + "  ·  " + value);
              total.setText(scoreSummary(marks));
              save(false);
            })
            .setNegativeButton(tr("取消", "取消", "Cancel"), null)
            .show());
        art.equal(optionsRow, score, 5);
      }
    }
    art.add(area, total, 9, 4);
  }

  /**
   * Column 0 of each criterion row adds to A and column 1 to B. Scores of 3, 4 and 5 for A give "A
   * 12".
   */
  private String scoreSummary(JSONArray marks) {
    int a = 0;
    int b = 0;
    for (int index = 0; index < marks.length(); index++) {
      a += marks.optJSONArray(index).optInt(0);
      b += marks.optJSONArray(index).optInt(1);
    }
    return tr("合计", "合計", "Total") + "   A  " + a + "   ·   B  " + b;
  }

  /**
   * Saved entries hold only an article id and `readOn`, which is null when unread or a date when
   * marked read. Titles and content come from `articles` on each render, so an id absent from the
   * current catalog shows as unavailable.
   */
  private void reading() {
    app.action(area, tr("从知识库选择文章", "從知識庫選擇文章",
        "Choose an article from the library"), this::pickArticle);
    JSONArray saved = state.optJSONArray("reading");
    if (saved.length() == 0) {
      area.addView(NativeMysticMarks.ringsAbove(app));
      app.text(area, tr("还没有收藏的文章。", "還沒有收藏的文章。", "Your reading list is empty."));
      // Centres only the empty-list text just added, relying on it being the last child of `area`.
      View last = area.getChildAt(area.getChildCount() - 1);
      if (last instanceof TextView) ((TextView) last).setGravity(Gravity.CENTER);
    }
    for (int index = 0; index < saved.length(); index++) {
      JSONObject item = saved.optJSONObject(index);
      JSONObject article = article(item.optString("id"));
      LinearLayout row = app.panel(area);
      String title = article == null
          ? tr("文章暂不可读", "文章暫不可讀", "Article unavailable")
          : article.optString("title");
      if (article == null) {
        app.text(row, title);
      } else {
        final String displayTitle = title;
        art.link(row, title + "  ↗", () ->
            app.detail(displayTitle, "library", 1, detail -> {
              art.link(detail, tr("← 稍后读", "← 稍後讀", "← Reading list"), app::back);
              art.lead(detail, article.optString("category"), displayTitle,
                  article.optString("excerpt"));
              JSONArray sections = NativePlatformCopy.rows(article, "sections");
              if (sections.length() == 0) app.text(detail, article.optString("body"));
              for (int sectionIndex = 0; sectionIndex < sections.length();
                   sectionIndex++) {
                JSONObject section = sections.optJSONObject(sectionIndex);
                app.section(detail, section.optString("heading"));
                app.text(detail, section.optString("body"));
              }
              app.text(detail, article.optString("exercise"));
              app.text(detail, article.optString("caution"));
            }));
      }
      LinearLayout actions = art.row(row);
      // Toggling read stores today's date. The weekly review counts read articles by that date, so
      // an article counts in the week it was marked, not the week it was saved.
      boolean read = !item.isNull("readOn");
      art.equal(actions, art.lineAction(read ? tr("已读", "已讀", "Read")
          : tr("待读", "待讀", "Unread"), 13, NativeLibraryArt.GOLD, () -> {
        NativeToolkitState.put(item, "readOn",
            read ? JSONObject.NULL : LocalDate.now().toString());
        save(false);
        render();
      }), 6);
      art.equal(actions, art.lineAction(tr("移除", "移除", "Remove"), 13,
          NativeLibraryArt.IVORY, () -> {
            int found = NativeToolkitState.indexOf(saved, "id", item.optString("id"));
            if (found >= 0) {
              saved.remove(found);
              save(false);
              render();
            }
          }), 6);
    }
    // The catalog is fetched once when no bundled copy was loaded. Failures are silent here, and
    // the page is rebuilt only if the user is still on the reading tab.
    if (articles == null) {
      app.get("/api/catalog", body -> {
        JSONArray loaded = body.optJSONArray("articles");
        if (loaded != null) {
          articles = loaded;
          if (tab == 4 && area.isAttachedToWindow()) render();
        }
      }, error -> {});
    }
  }

  /**
   * Linear search by id. Articles without an `active` flag count as active, and inactive ones are
   * treated as missing.
   */
  private JSONObject article(String id) {
    if (articles == null) return null;
    for (int index = 0; index < articles.length(); index++) {
      JSONObject item = articles.optJSONObject(index);
      if (item != null && item.optBoolean("active", true)
          && id.equals(item.optString("id"))) return item;
    }
    return null;
  }

  /**
   * With no catalog yet, it fetches one and calls itself again, which then takes the dialog path.
   * A response without an `articles` array leaves `articles` null and only shows a message.
   */
  private void pickArticle() {
    if (articles == null) {
      app.get("/api/catalog", body -> {
        articles = body.optJSONArray("articles");
        if (articles != null && area.isAttachedToWindow()) pickArticle();
        else message(tr("暂时无法读取知识库。", "暫時無法讀取知識庫。",
            "Couldn’t load the library."));
      }, error -> message(tr("暂时无法读取知识库。", "暫時無法讀取知識庫。",
          "Couldn’t load the library.")));
      return;
    }
    JSONArray saved = state.optJSONArray("reading");
    // Reading list entries are capped at 120.
    if (saved.length() >= NativeToolkitState.READING_MAX) {
      limit();
      return;
    }
    List<String> labels = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    for (int index = 0; index < articles.length(); index++) {
      JSONObject item = articles.optJSONObject(index);
      if (item == null || !item.optBoolean("active", true)) continue;
      String id = item.optString("id");
      String title = item.optString("title");
      // Only ids made of letters, digits and `_:%.-`, up to 140 characters, with a non-empty title
      // and not already saved, are offered. `labels` and `ids` stay index-aligned for the dialog
      // callback.
      if (id.matches("[A-Za-z0-9_:%.-]{1,140}") && !title.isEmpty()
          && NativeToolkitState.indexOf(saved, "id", id) < 0) {
        labels.add(title);
        ids.add(id);
      }
    }
    if (labels.isEmpty()) {
      message(tr("暂无可添加的文章。", "暫無可新增的文章。",
          "No articles to add."));
      return;
    }
    new AlertDialog.Builder(app)
        .setTitle(tr("加入稍后读", "加入稍後讀", "Save to read later"))
        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
          state.optJSONArray("reading").put(NativeToolkitState.object("id", ids.get(which),
              "readOn", JSONObject.NULL));
          save(true);
          render();
        })
        .setNegativeButton(tr("取消", "取消", "Cancel"), null)
        .show();
  }

  /**
   * Summarises the week in `week`: tasks done out of those scheduled, finished focus sessions with
   * their total minutes, and articles marked read that week.
   */
  private void review() {
    if (NativeToolkitState.settle(state, System.currentTimeMillis(),
        ZoneId.systemDefault())) save(false);
    weekNavigation(area);
    List<JSONObject> tasks = within("tasks", "day");
    List<JSONObject> sessions = within("focus", "day");
    int done = 0;
    int focusMinutes = 0;
    for (JSONObject task : tasks) if (task.optBoolean("done")) done++;
    for (JSONObject session : sessions) focusMinutes += session.optInt("minutes");
    LinearLayout summary = app.panel(area);
    app.text(summary, tr("已完成事项", "已完成事項", "Completed tasks") + "  "
        + done + " / " + tasks.size());
    app.text(summary, tr("完成专注", "完成專注", "Focus sessions") + "  "
        + sessions.size() + " · " + focusMinutes + " " + tr("分钟", "分鐘", "min"));
    app.text(summary, tr("读完文章", "讀完文章", "Articles read") + "  "
        + within("reading", "readOn").size());
    JSONArray notes = state.optJSONArray("notes");
    String weekKey = week.toString();
    // Notes are keyed by the Monday of their week, so each week has at most one reflection and
    // saving again overwrites it.
    int noteIndex = NativeToolkitState.indexOf(notes, "week", weekKey);
    EditText reflection = input(area, tr("下周想保留什么做法？", "下週想保留什麼做法？",
        "What would you keep doing next week?"), 600, true);
    if (noteIndex >= 0) reflection.setText(notes.optJSONObject(noteIndex).optString("text"));
    app.action(area, tr("保存这一周的回顾", "儲存這一週的回顧",
        "Save this week’s review"), () -> {
      int found = NativeToolkitState.indexOf(notes, "week", weekKey);
      // The cap of 80 applies only to new weeks; rewriting an existing note is always allowed.
      if (found < 0 && notes.length() >= NativeToolkitState.NOTES_MAX) {
        limit();
        return;
      }
      JSONObject saved = NativeToolkitState.object("week",
          weekKey, "text", reflection.getText().toString());
      if (found < 0) notes.put(saved);
      else NativeToolkitState.put(notes, found, saved);
      save(true);
    });
  }

  private void backup() {
    app.text(area, tr("备份包含工具箱内容。恢复会替换本机当前账号或访客的这份资料。",
        "備份包含工具箱內容。還原會取代本機目前帳號或訪客的這份資料。",
        "A backup contains the toolkit contents. Restoring replaces the current account or guest toolkit on this device."));
    app.action(area, tr("下载备份", "下載備份", "Download backup"), () -> {
      // When the stored text is unreadable, the raw string is exported instead of the empty
      // placeholder, so a damaged store can still be saved off the device. The text and the member
      // are both captured at tap time.
      String exported = corrupt ? storage.getString(key, "") : state.toString();
      String exportScope = boundMember;
      app.toolkitDocument(true, uri -> {
        // The document picker returns later. If the account changed meanwhile, nothing is written,
        // so one account's data never lands in a file chosen under another.
        if (!exportScope.equals(session.snapshot().member)) return;
        exportBackup(uri, exported);
      });
    });
    app.card(area, tr("选择备份文件", "選擇備份檔案", "Choose a backup file"), "",
        () -> app.toolkitDocument(false, this::importBackup));
  }

  private void exportBackup(Uri uri, String document) {
    runFile(() -> {
      // Opening with "wt" truncates the target, so a shorter backup leaves none of an older,
      // longer file behind.
      try (OutputStream output = app.getContentResolver().openOutputStream(uri, "wt")) {
        if (output == null) throw new IOException("Document not writable");
        output.write(document.getBytes(StandardCharsets.UTF_8));
        app.runOnUiThread(() -> message(tr("备份已保存。", "備份已儲存。", "Backup saved.")));
      }
    });
  }

  /**
   * Reading and parsing run off the UI thread. The member at the moment the picker returned is
   * checked twice on the UI thread: before asking to confirm, and again when confirming, because
   * the account can change while the dialog is open.
   */
  private void importBackup(Uri uri) {
    String scope = boundMember;
    runFile(() -> {
      JSONObject imported;
      try (InputStream input = app.getContentResolver().openInputStream(uri)) {
        if (input == null) throw new IOException("Document not readable");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
          // Stops reading once the total would pass 960,000 bytes, so an oversized file is
          // rejected without being loaded whole into memory.
          if (data.size() + read > 960000) {
            throw new IOException("Document too large");
          }
          data.write(buffer, 0, read);
        }
        imported = NativeToolkitState.parse(new String(data.toByteArray(),
            StandardCharsets.UTF_8));
      }
      // A file that parses as nothing useful gets the same generic failure message as an I/O
      // error.
      if (imported == null) throw new IOException("Invalid toolkit document");
      app.runOnUiThread(() -> {
        if (!area.isAttachedToWindow() || !scope.equals(session.snapshot().member)) return;
        new AlertDialog.Builder(app)
            .setTitle(tr("确认恢复", "確認還原", "Restore backup"))
            .setMessage(tr("已读到一份工具箱备份。恢复会替换此工具箱内容。",
                "已讀到一份工具箱備份。還原會取代工具箱內容。",
                "This backup will replace the contents of this toolkit."))
            .setPositiveButton(tr("确认恢复", "確認還原", "Restore backup"), (dialog, which) -> {
              if (!scope.equals(session.snapshot().member)) return;
              state = imported;
              corrupt = false;
              // The imported state is settled so that a timer saved in the backup that has already
              // expired is closed before the first render. The state is saved whatever `settle`
              // returns, since it replaces the stored copy.
              NativeToolkitState.settle(state, System.currentTimeMillis(),
                  ZoneId.systemDefault());
              save(false);
              message(tr("已恢复工具箱。", "已還原工具箱。", "Toolkit restored."));
              render();
            })
            .setNegativeButton(tr("取消", "取消", "Cancel"), null)
            .show();
      });
    });
  }

  private interface FileWork {
    void run() throws IOException;
  }

  /**
   * Any I/O or runtime failure inside the work gives one generic message on the UI thread. Success
   * messages are the job of the work itself.
   */
  private void runFile(FileWork work) {
    new Thread(() -> {
      try {
        work.run();
      } catch (IOException | RuntimeException ignored) {
        app.runOnUiThread(() -> message(tr("无法读写这份备份。", "無法讀寫這份備份。",
            "Couldn’t read or write this backup.")));
      }
    }, "Wuven toolkit document").start();
  }

  /**
   * Its rows must stay in the same order as `TABS`.
   */
  private String tabName(int index) {
    return tr(new String[][] {
        {"本周安排", "本週安排", "Weekly plan"},
        {"探索路线", "探索路線", "Guided plans"},
        {"专注计时", "專注計時", "Focus timer"},
        {"选择对照", "選擇對照", "Compare options"},
        {"稍后读", "稍後讀", "Reading list"},
        {"一周回顾", "一週回顧", "Weekly review"},
        {"备份与恢复", "備份與還原", "Backup and restore"}
    }[index]);
  }

  /**
   * Only moves `week` and redraws. Future weeks are allowed, so tasks can be planned ahead.
   */
  private void weekNavigation(LinearLayout parent) {
    LinearLayout row = art.row(parent);
    art.equal(row, art.lineAction(tr("← 上一周", "← 上一週", "← Previous week"), 13,
        NativeLibraryArt.GOLD, () -> {
          week = week.minusWeeks(1);
          render();
        }), 5);
    art.equal(row, art.lineAction(tr("回到本周", "回到本週", "This week"), 13,
        NativeLibraryArt.IVORY, () -> {
          week = monday(LocalDate.now());
          render();
        }), 5);
    art.equal(row, art.lineAction(tr("下一周 →", "下一週 →", "Next week →"), 13,
        NativeLibraryArt.GOLD, () -> {
          week = week.plusWeeks(1);
          render();
        }), 5);
    // Shows the Monday-to-Sunday span, which is the same inclusive range `within` uses.
    app.text(parent, week + "  –  " + week.plusDays(6));
  }

  private TextView dateAction(LinearLayout parent, LocalDate value,
                              Consumer<LocalDate> changed) {
    TextView label = art.lineAction(value.toString(), 14, NativeLibraryArt.GOLD, () -> {});
    label.setOnClickListener(ignored -> {
      // The picker starts from the label's current text, so a date filled in by the plan editor's
      // Edit action is honoured. Android's picker counts months from 0, hence the -1 here and +1
      // on the way back.
      LocalDate current = LocalDate.parse(label.getText().toString());
      new DatePickerDialog(app, (picker, year, month, day) -> {
        LocalDate selected = LocalDate.of(year, month + 1, day);
        label.setText(selected.toString());
        changed.accept(selected);
      }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
    });
    art.add(parent, label, 0, 8);
    return label;
  }

  private EditText input(LinearLayout parent, String hint, int maxLength, boolean multiline) {
    EditText input = app.input(parent, hint,
        InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    // `setFilters` replaces any filters the field already had, so the length cap is the only one
    // left.
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    if (multiline) input.setMinLines(3);
    return input;
  }

  /**
   * Compares ISO `yyyy-MM-dd` strings, which sort in date order, against the half-open range from
   * Monday to the next Monday. An item with no date gives an empty string, which sorts before
   * every date, so it is never included.
   */
  private List<JSONObject> within(String name, String dateField) {
    List<JSONObject> result = new ArrayList<>();
    JSONArray source = state.optJSONArray(name);
    String start = week.toString();
    String end = week.plusWeeks(1).toString();
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.optJSONObject(index);
      String day = item.optString(dateField);
      if (day.compareTo(start) >= 0 && day.compareTo(end) < 0) result.add(item);
    }
    return result;
  }

  /**
   * Monday is 1 and Sunday is 7, so a Sunday moves back 6 days and a Monday stays put.
   */
  private static LocalDate monday(LocalDate date) {
    return date.minusDays(date.getDayOfWeek().getValue() - 1L);
  }

  private static String id() {
    return UUID.randomUUID().toString();
  }

  private String tr(String[] copy) {
    return tr(copy[0], copy[1], copy[2]);
  }

  private String tr(String hans, String hant, String english) {
    return app.t(hans, hant, english);
  }

  private void message(String text) {
    notice.setText(text);
  }

  /**
   * True only once a key is bound and the signed-in member is still the one it was bound for.
   * Guests compare as empty strings.
   */
  private boolean currentScope() {
    return key != null && boundMember.equals(session.snapshot().member);
  }

  private void limit() {
    message(tr("本机记录已达上限。移除部分内容后可以继续添加。",
        "本機記錄已達上限。移除部分內容後可以繼續新增。",
        "Storage is full. Remove a few items before adding more."));
  }

  /**
   * Writes the whole state as one string, asynchronously through `apply`. It then points the focus
   * service at the current key again, so it sees timer changes. Only user-triggered saves show
   * "Saved."
   */
  private void save(boolean explicitConfirmation) {
    // Does nothing during an account switch or while the data is unreadable, so the damaged
    // original is kept for the backup tab.
    if (!currentScope() || corrupt) return;
    storage.edit().putString(key, state.toString()).apply();
    NativeFocusService.follow(app, key, app.locale());
    if (explicitConfirmation) message(tr("已保存。", "已儲存。", "Saved."));
  }
}
