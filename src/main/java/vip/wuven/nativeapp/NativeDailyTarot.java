/*
 * Shows a once-per-day tarot card picker plus a separate multi-card reflection tool, and saves
 * either result to the user's records. The day's state lives in instance fields keyed to a local
 * date and a dayVersion counter. refreshDay resets the state whenever the date changes, then
 * restores any earlier draw from the server or local preferences. Each async callback checks
 * current(version) so answers from an older day, a detached view or a replaced session are
 * dropped. choose, askWuwu and saveDaily all re-check the date first and go back through
 * refreshDay when it has rolled over.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyTarot {
  /**
   * Base endpoint used for the member draw lookup, the draw request and the reflection request;
   * only the request body tells them apart.
   */
  private static final String PATH = "/api/daily-tarot";

  /**
   * Number of face-down choices offered; renderCard also treats this index as the spacer slot in a
   * partial row.
   */
  private static final int DAILY_CHOICES = 7;

  private static final String GUEST = "guest";

  /**
   * Preference store holding the per-owner draw for the day and the persistent guest seed.
   */
  private final NativeActivity app;
  private final NativeToolStudio studio;
  private final SharedPreferences draws;
  /**
   * Kept as one Runnable instance so removeCallbacks can cancel the exact task that postDelayed
   * scheduled.
   */
  private final Runnable midnight = this::refreshDay;

  private LinearLayout body;
  private LinearLayout cardPanel;
  private TextView status;
  private LocalDate day;
  /**
   * Incremented on every day change; async callbacks capture it and are ignored once it moves on.
   */
  private int dayVersion;
  private String owner = GUEST;
  private String cardId = "";
  private JSONObject card;
  private JSONObject reading;
  /**
   * Defaults to true, so a restored or new card shows expanded until the user collapses it.
   */
  private boolean opened = true;
  private boolean picking;
  private boolean loading;
  private boolean saved;
  private boolean saving;
  private String readingStatus = "";

  NativeDailyTarot(NativeActivity app) {
    this.app = app;
    studio = new NativeToolStudio(app);
    draws = app.getSharedPreferences("wuven.native.daily-tarot", Context.MODE_PRIVATE);
  }

  void openReflection() {
    app.detail(tr("塔罗问心", "塔羅問心", "Tarot Reflection"), "observatory", 1,
        layout -> new Reflection(layout).show());
  }

  /**
   * Builds the static header once, then keeps the card area in cardPanel so renderCard can redraw
   * only that part.
   */
  void render(LinearLayout body) {
    this.body = body;
    LinearLayout panel = studio.panel(body, 16, 14);
    studio.title(panel, tr("今日讯息", "今日訊息", "Daily Message"), 26, 0, 5);
    studio.note(panel, tr("想着今天最在意的事，选一张和你有感应的牌。", "想著今天最在意的事，選一張和你有感應的牌。", "Think of what matters most today, then choose the card that speaks to you."), 14, 0, 0);
    cardPanel = app.column();
    studio.add(body, cardPanel, 0, 0);
    studio.note(body, tr("每天一张，依正位牌义解读。梧梧的建议供生活反思。", "每天一張，依正位牌義解讀。梧梧的建議供生活反思。", "One upright card each day. Wuwu’s suggestions offer everyday reflection."), 12, 10, 8);
    // Regaining window focus, for example after the app returns to the foreground, re-checks the
    // date in case midnight passed while the timer was not running.
    ViewTreeObserver.OnWindowFocusChangeListener watch = hasFocus -> {
      if (hasFocus) {
        refreshDay();
      }
    };
    // The focus listener and midnight timer are tied to the attach lifecycle, so a detached body
    // never receives day refreshes.
    body.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(android.view.View view) {
        view.getViewTreeObserver().addOnWindowFocusChangeListener(watch);
        refreshDay();
      }

      @Override
      public void onViewDetachedFromWindow(android.view.View view) {
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(watch);
        view.removeCallbacks(midnight);
      }
    });
    // Runs immediately as well, because body may not be attached yet; in that case the timer is
    // skipped and the attach callback calls refreshDay again.
    refreshDay();
  }

  /**
   * Resets all per-day state only when the date differs, then arms a timer for the next midnight;
   * repeat calls on the same day just reschedule the timer.
   */
  private void refreshDay() {
    LocalDate today = LocalDate.now();
    if (!today.equals(day)) {
      day = today;
      dayVersion++;
      owner = GUEST;
      cardId = "";
      card = null;
      reading = null;
      readingStatus = "";
      opened = true;
      loading = false;
      saved = false;
      saving = false;
      // picking is set before the restore starts so the choice tiles render disabled until the
      // stored draw has been looked up.
      picking = true;
      renderCard();
      // Signed-out sessions go straight to the local guest draw; members need a server lookup
      // first to learn their userId.
      if (NativeSession.get(app).snapshot().member.isEmpty()) {
        useGuestDraw();
      } else {
        readMember(dayVersion);
      }
    }
    // Check again shortly after the next local midnight.
    long delay = Math.max(500L, LocalDate.now().plusDays(1)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        - System.currentTimeMillis() + 40L);
    // postDelayed is only used while attached; the attach listener calls refreshDay again later to
    // schedule it.
    if (body.isAttachedToWindow()) {
      body.removeCallbacks(midnight);
      body.postDelayed(midnight, delay);
    }
  }

  /**
   * Resolves the member's userId, then prefers the server's saved draw for today and falls back to
   * the locally cached draw for that userId.
   */
  private void readMember(int version) {
    app.get("/api/me", me -> {
      if (!current(version)) {
        return;
      }
      JSONObject user = me.optJSONObject("user");
      if (user == null || user.optString("userId").isEmpty()) {
        useGuestDraw();
        return;
      }
      owner = user.optString("userId");
      // Read after owner is set, so the cache lookup uses the member's own preference keys and not
      // the guest's.
      String cached = cachedDraw();
      app.memberRequest(owner, "GET", PATH + "?date=" + day, null, response -> {
        if (!current(version)) {
          return;
        }
        JSONObject record = response.optJSONObject("draw");
        // A server record counts only when its day matches today; an older record becomes "" here
        // and the cached id is used.
        String id = record != null && day.toString().equals(record.optString("day"))
            ? record.optString("cardId") : "";
        // The cache is also used when the HTTP status is 300 or above, even if a draw object came
        // back.
        restoreDraw(stateOk(response) && !id.isEmpty() ? id : cached);
      }, failed -> {
        if (current(version)) {
          restoreDraw(cached);
        }
      });
    }, failed -> {
      if (current(version)) {
        useGuestDraw();
      }
    });
  }

  private void useGuestDraw() {
    owner = GUEST;
    restoreDraw(cachedDraw());
  }

  /**
   * Keys depend on owner: for the guest they are "draw-guest-day" and "draw-guest". A stored id is
   * returned only when the stored day string equals today, otherwise "".
   */
  private String cachedDraw() {
    String suffix = "-" + owner;
    return day.toString().equals(draws.getString("draw" + suffix + "-day", ""))
        ? draws.getString("draw" + suffix, "") : "";
  }

  /**
   * Writes both keys in one apply so the id and its day are stored together.
   */
  private void remember(String id) {
    String suffix = "-" + owner;
    draws.edit().putString("draw" + suffix + "-day", day.toString())
        .putString("draw" + suffix, id).apply();
  }

  /**
   * An empty id means nothing was drawn today, so picking is cleared to enable the tiles.
   * Otherwise the card details are computed again from the id without revealing or asking for a
   * reading.
   */
  private void restoreDraw(String id) {
    if (id.isEmpty()) {
      picking = false;
      renderCard();
    } else {
      cardInfo(NativeToolStudio.set(studio.input(), "cardId", id), false, "");
    }
  }

  /**
   * Creates a 32-character hex seed on first use and keeps it for later days, so a guest's draws
   * stay tied to this install.
   */
  private String guestSeed() {
    String seed = draws.getString("seed", "");
    if (seed.isEmpty()) {
      seed = UUID.randomUUID().toString().replace("-", "");
      draws.edit().putString("seed", seed).apply();
    }
    return seed;
  }

  /**
   * Draws a card for choice pick. It tries the server first and falls back to a local computation
   * when the server's answer is not usable.
   */
  private void choose(int pick) {
    if (!LocalDate.now().equals(day)) {
      refreshDay();
      return;
    }
    // Guards against double taps and a second draw on the same day; picking stays true until
    // cardInfo finishes or fails.
    if (picking || card != null) {
      return;
    }
    picking = true;
    renderCard();
    String seed = guestSeed();
    // The local fallback seeds guests with the stored seed and members with their userId. The
    // server request below always sends the guest seed.
    JSONObject local = NativeToolStudio.set(studio.input(), "seed", GUEST.equals(owner)
        ? seed : owner);
    NativeToolStudio.set(local, "date", day.toString());
    NativeToolStudio.set(local, "pick", pick);
    JSONObject request = NativeToolStudio.set(NativeToolStudio.json("draw", true), "seed", seed);
    NativeToolStudio.set(request, "date", day.toString());
    NativeToolStudio.set(request, "pick", pick);
    int version = dayVersion;
    // The server's cardId is accepted only when the status is under 300, the day matches and the
    // id is not empty. A "session_changed" code forces a full reset by clearing day. Any other
    // answer uses the local draw with a notice.
    Consumer<JSONObject> done = result -> {
      if (!current(version)) {
        return;
      }
      if (stateOk(result) && day.toString().equals(result.optString("day"))
          && !result.optString("cardId").isEmpty()) {
        cardInfo(NativeToolStudio.set(studio.input(), "cardId",
            result.optString("cardId")), true, "");
        return;
      }
      if ("session_changed".equals(result.optString("code"))) {
        day = null;
        refreshDay();
        return;
      }
      cardInfo(local, true, tr("已在这台设备上翻开今天的牌。", "已在這台裝置上翻開今天的牌。", "Today’s card was drawn on this device."));
    };
    // A transport failure becomes an empty object, which has no _httpStatus, so stateOk treats it
    // as 500 and done takes the local fallback path.
    Consumer<String> failed = ignored -> done.accept(new JSONObject());
    if (GUEST.equals(owner)) {
      app.post(PATH, request, done, failed);
    } else {
      app.memberRequest(owner, "POST", PATH, request, done, failed);
    }
  }

  /**
   * Fetches card details for payload, stores the result as today's card for owner, and asks for a
   * reading only when the card was newly revealed and no fallback notice is shown.
   */
  private void cardInfo(JSONObject payload, boolean reveal, String notice) {
    int version = dayVersion;
    studio.compute("daily-tarot", payload, body, description -> {
      if (!current(version)) {
        return;
      }
      card = description;
      cardId = description.optString("id");
      picking = false;
      // Stores the card id from the description, not the requested one, so the cache holds what
      // was actually shown.
      remember(cardId);
      renderCard();
      if (!notice.isEmpty()) {
        studio.message(status, notice);
      }
      if (reveal && notice.isEmpty()) {
        askWuwu();
      }
    }, error -> {
      if (current(version)) {
        picking = false;
        renderCard();
        studio.message(status, error);
      }
    });
  }

  /**
   * Rebuilds the whole card area from the current fields; every state change calls this instead of
   * editing individual views.
   */
  private void renderCard() {
    cardPanel.removeAllViews();
    LinearLayout own = studio.panel(cardPanel, 13, 11);
    String date = day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        .withLocale(Locale.forLanguageTag(app.locale())));
    studio.kicker(own, date + " · " + tr("今日牌", "今日牌", "Today’s card"));
    // status is recreated on every render, so messages shown before a redraw are lost unless they
    // are set again afterwards.
    status = studio.status(own);
    if (card == null) {
      studio.title(own, picking ? tr("正在准备牌卡…", "正在準備牌卡…", "Preparing cards…")
          : tr("选一张", "選一張", "Choose one"), 22, 0, 8);
      // Narrow screens use rows of four; the slot after the last choice is an empty spacer.
      int per = (app.getResources().getConfiguration().screenWidthDp < 366 ? 4 : DAILY_CHOICES);
      // With per 4, the rows start at 0 and 4; the second row covers indices 4 to 7 and index 7
      // becomes the blank spacer. With per 7 there is a single row 0 to 6.
      for (int base = 0; base < DAILY_CHOICES; base += per) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER);
        studio.add(own, row, 3, 4);
        for (int index = base; index < base + per; index++) {
          android.view.View tile;
          if (index == DAILY_CHOICES) {
            tile = new android.view.View(app);
          } else {
            final int pick = index;
            tile = choiceCard(index, () -> choose(pick));
          }
          // Zero width with weight 1 gives each tile an equal share of the row width.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
              app.dp(93), 1);
          params.setMargins(app.dp(2), app.dp(2), app.dp(2), app.dp(2));
          row.addView(tile, params);
        }
      }
      return;
    }
    if (!opened) {
      studio.button(own, tr("再看一眼", "再看一眼", "See it again") + " · "
          + displayName(card), false, () -> {
        opened = true;
        renderCard();
      });
      return;
    }
    LinearLayout content = new LinearLayout(app);
    content.setGravity(Gravity.CENTER_VERTICAL);
    studio.add(own, content, 5, 9);
    LinearLayout image = app.column();
    LinearLayout text = app.column();
    content.addView(image, new LinearLayout.LayoutParams(app.dp(96),
        LinearLayout.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    textParams.setMarginStart(app.dp(12));
    content.addView(text, textParams);
    picture(image, card, 140);
    studio.kicker(text, card.optString("number"));
    studio.title(text, displayName(card), 22, 1, 3);
    // The English name is added as a subtitle only when the UI is not already in English.
    if (!"en".equals(app.locale())) {
      studio.note(text, card.optString("nameEn"), 12, 0, 5);
    }
    studio.note(text, card.optString("meaning"), 13, 0, 0);
    if (reading != null) {
      readingLine(own, tr("今天适合", "今天適合", "Try today"), "do");
      readingLine(own, tr("今天留意", "今天留意", "Take care with"), "avoid");
      readingLine(own, tr("可以想想", "可以想想", "A question to consider"), "question");
    } else {
      // Status priority: loading first, then the last reading outcome; an empty readingStatus
      // shows no message.
      if (loading) {
        studio.message(status, tr("正在整理关于这张牌的建议…", "正在整理關於這張牌的建議…", "Preparing reflections for this card…"));
      } else if ("pending".equals(readingStatus)) {
        studio.message(status, tr("梧梧的建议还在准备，稍后可再查看。", "梧梧的建議還在準備，稍後可再查看。", "Wuwu’s suggestions are still being prepared. Check again later."));
      } else if ("declined".equals(readingStatus)) {
        studio.message(status, tr("AI 功能已关闭，仍可查看原始牌义。", "AI 功能已關閉，仍可查看原始牌義。", "AI is turned off. The original card meaning is still available."));
      } else if ("unavailable".equals(readingStatus)) {
        studio.message(status, tr("暂时没有取得梧梧的建议，先看看原始牌义。", "暫時沒有取得梧梧的建議，先看看原始牌義。", "Wuwu’s suggestions are unavailable for now. You can still read the original meaning."));
      }
      // The button stays available after a pending or unavailable result so the user can retry;
      // askWuwu itself refuses while loading or once a reading is held.
      if (!loading && !"declined".equals(readingStatus)) {
        studio.button(own, tr("查看梧梧的建议", "查看梧梧的建議", "Check Wuwu’s suggestions"), false, this::askWuwu);
      }
    }
    // Disabled while a save is running and after it succeeds, so one card is saved at most once
    // per day state.
    studio.button(own, saved ? tr("已保存", "已儲存", "Saved") : tr("保存牌卡", "儲存牌卡", "Save this card"), false,
        this::saveDaily).setEnabled(!saved && !saving);
    studio.button(own, tr("其他牌阵", "其他牌陣", "Other spreads"), false, () -> app.openTool("tarot"));
    studio.button(own, tr("收起今日牌", "收起今日牌", "Close today’s card"), false, () -> {
      opened = false;
      renderCard();
    });
  }

  /**
   * Tiles are numbered from 1 for display and accessibility while index stays zero-based for the
   * pick value.
   */
  private android.view.View choiceCard(int index, Runnable choose) {
    Button button = new Button(app);
    button.setAllCaps(false);
    button.setText("✦\n" + (index + 1));
    button.setTextSize(15);
    button.setPadding(0, 0, 0, 0);
    button.setContentDescription(tr("翻开第 " + (index + 1) + " 张牌", "翻開第 " + (index + 1) + " 張牌", "Turn card " + (index + 1)));
    studio.styleChip(button, false, 9);
    button.setEnabled(!picking);
    button.setOnClickListener(view -> choose.run());
    return button;
  }

  private void readingLine(LinearLayout panel, String label, String key) {
    studio.title(panel, label, 15, 9, 1);
    studio.note(panel, reading.optString(key), 13, 0, 0);
  }

  /**
   * Requests a generated reflection for the current card; the same endpoint as drawing, but the
   * body carries language, cardId and date.
   */
  private void askWuwu() {
    if (!LocalDate.now().equals(day)) {
      refreshDay();
      return;
    }
    if (card == null || loading || reading != null) {
      return;
    }
    loading = true;
    renderCard();
    int version = dayVersion;
    JSONObject request = NativeToolStudio.set(NativeToolStudio.json("language", app.locale()), "cardId", cardId);
    NativeToolStudio.set(request, "date", day.toString());
    app.post(PATH, request, result -> {
      if (!current(version)) {
        return;
      }
      loading = false;
      String state = result.optString("status");
      // A response is used only if it refers to the card and day still on screen, so a reply for a
      // replaced card is not shown.
      if (stateOk(result) && cardId.equals(result.optString("cardId"))
          && day.toString().equals(result.optString("day"))) {
        JSONObject payload = result.optJSONObject("reading");
        // The payload is kept only for "ai" or "cache" states and only when validReading accepts
        // it.
        if ("ai".equals(state) || "cache".equals(state)) {
          if (validReading(payload)) {
            reading = payload;
          }
        }
        // readingStatus is always written here; renderCard shows it only while reading is still
        // null.
        readingStatus = "pending".equals(state) ? "pending" : "unavailable";
      } else {
        // A failed status with code "ai_declined" hides the retry button; every other failure
        // offers it again.
        readingStatus = "ai_declined".equals(result.optString("code"))
            ? "declined" : "unavailable";
      }
      renderCard();
    }, error -> {
      if (current(version)) {
        loading = false;
        readingStatus = "unavailable";
        renderCard();
      }
    });
  }

  /**
   * Requires exactly four entries, each a non-blank String under summary, do, avoid and question;
   * an extra or missing key rejects the whole reading.
   */
  private static boolean validReading(JSONObject item) {
    if (item == null || item.length() != 4) {
      return false;
    }
    for (String key : new String[] { "summary", "do", "avoid", "question" }) {
      Object value = item.opt(key);
      if (!(value instanceof String) || item.optString(key).trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a journal note from the card and, when present, the four reading parts, then saves it
   * through the shared save helper under the current owner.
   */
  private void saveDaily() {
    if (!LocalDate.now().equals(day)) {
      refreshDay();
      return;
    }
    if (card == null || saved || saving) {
      return;
    }
    saving = true;
    renderCard();
    String title = displayName(card);
    String cardMeaning = card.optString("meaning");
    String note = tr("来源：梧问今日牌；由我主动保存。", "來源：梧問今日牌；由我主動儲存。", "Source: Wuven’s daily card; saved by my choice.")
        + "\n\n" + title + "\n\n" + cardMeaning;
    if (reading != null) {
      note += "\n\n" + reading.optString("summary") + "\n\n"
          + tr("今天适合", "今天適合", "Try today") + " · " + reading.optString("do") + "\n\n"
          + tr("今天留意", "今天留意", "Take care with") + " · " + reading.optString("avoid") + "\n\n"
          + tr("可以想想", "可以想想", "A question to consider") + " · "
          + reading.optString("question");
    }
    // The promptId includes the ISO date, for example "daily-editorial-" followed by today's date
    // string.
    JSONObject payload = NativeToolStudio.set(NativeToolStudio.json("promptId", "daily-editorial-" + day), "note", note);
    JSONObject saveData = experience("journal", tr("今日牌", "今日牌", "Today’s card")
        + " · " + day + " · " + title, reading != null ? reading.optString("summary") : cardMeaning, payload);
    int version = dayVersion;
    save(saveData, body, studio, owner, (ok, text) -> {
      if (!current(version)) {
        return;
      }
      saving = false;
      saved = ok;
      renderCard();
      studio.message(status, text);
    });
  }

  /**
   * Uses "name" when "displayName" is absent.
   */
  private String displayName(JSONObject card) {
    return card.optString("displayName", card.optString("name"));
  }

  private void picture(LinearLayout panel, JSONObject item, int width) {
    String image = item.optString("image");
    if (!image.isEmpty()) {
      app.image(panel, image, width, displayName(item));
    }
  }

  /**
   * Returns true only when body is attached, the version matches and the date is unchanged. A date
   * rollover here triggers refreshDay, which also bumps the version.
   */
  private boolean current(int version) {
    if (body.isAttachedToWindow() && version == dayVersion) {
      if (LocalDate.now().equals(day)) {
        return true;
      }
      refreshDay();
    }
    return false;
  }

  /**
   * A result without _httpStatus counts as 500, so only responses carrying a status below 300
   * pass.
   */
  private static boolean stateOk(JSONObject result) {
    return result.optInt("_httpStatus", 500) < 300;
  }

  private String tr(String hans, String hant, String english) {
    return app.t(hans, hant, english);
  }

  /**
   * Wraps kind, title, summary and payload into one object for the experiences endpoint.
   */
  private static JSONObject experience(String kind, String title, String summary, JSONObject payload) {
    JSONObject result = NativeToolStudio.json("kind", kind);
    NativeToolStudio.set(result, "title", title);
    NativeToolStudio.set(result, "summary", summary);
    return NativeToolStudio.set(result, "payload", payload);
  }

  /**
   * Shared save path for both screens. It re-reads the signed-in user, posts the record, and
   * reports back through done(ok, message) only while guard is attached.
   */
  private static void save(JSONObject experience, android.view.View guard, NativeToolStudio studio,
      String owner, java.util.function.BiConsumer<Boolean, String> done) {
    NativeActivity app = studio.app;
    Runnable failed = () -> {
      if (guard.isAttachedToWindow()) {
        done.accept(false, studio.tr("暂未确认保存，请到我的空间核对。", "暫未確認儲存，請到我的空間核對。", "Saving could not be confirmed. Check My Space."));
      }
    };
    app.get("/api/me", me -> {
      if (!guard.isAttachedToWindow()) {
        return;
      }
      // Only a 5xx profile error counts as an unconfirmed save. Other non-success codes carry on,
      // and without a user they end at the sign-in branch.
      if (!stateOk(me) && me.optInt("_httpStatus") >= 500) {
        failed.run();
        return;
      }
      JSONObject user = me.optJSONObject("user");
      if (user != null && !user.optString("userId").isEmpty()) {
        // Refuses to save when the draw belongs to a different member than the one now signed in.
        // A guest owner, as passed by Reflection, saves under whichever user is signed in.
        if (!GUEST.equals(owner) && !owner.equals(user.optString("userId"))) {
          done.accept(false, studio.tr("登录账户已变更，请重新打开今日讯息。", "登入帳戶已變更，請重新開啟今日訊息。", "Your account changed. Reopen Daily Message."));
          return;
        }
        app.memberRequest(user.optString("userId"), "POST", "/api/experiences", experience, response -> {
          if (!guard.isAttachedToWindow()) {
            return;
          }
          // Success is judged only by a "record" object in the response; a reply without one is
          // reported as unconfirmed.
          if (response.optJSONObject("record") == null) {
            failed.run();
          } else {
            done.accept(true, studio.tr("已保存到我的空间。", "已儲存到我的空間。", "Saved to My Space."));
          }
        }, ignored -> failed.run());
      } else {
        // An empty message with false clears the saving state without showing any text, then sends
        // the user to sign in.
        done.accept(false, "");
        app.openHomeSignIn();
      }
    }, raw -> failed.run());
  }

  /**
   * Free-form spread reader: draws one or three cards, lets the user flip each, then re-requests
   * interpretation with the same cards once all are open. generation discards results from
   * superseded requests.
   */
  private final class Reflection {
    private final LinearLayout parent;
    /**
     * Single instance so the debounced recompute can be cancelled and rescheduled.
     */
    private final Runnable update = () -> calculate(true);
    private NativeToolStudio.Choice layout;
    private EditText question;
    private Button draw;
    private TextView notice;
    private LinearLayout result;
    private JSONArray cards;
    private JSONObject interpretation;
    private boolean[] revealed;
    /**
     * Bumped on reset, on question edits and on each request; a callback whose captured value
     * differs is ignored.
     */
    private int generation;
    private boolean saved;
    private boolean saving;

    Reflection(LinearLayout parent) {
      this.parent = parent;
    }

    void show() {
      LinearLayout panel = studio.panel(parent, 16, 13);
      studio.title(panel, tr("塔罗问心", "塔羅問心", "Tarot Reflection"), 25, 0, 4);
      studio.note(panel, tr("用牌面和自己的问题，换个视角想一想。", "用牌面和自己的問題，換個視角想一想。", "Use the cards and your own question to try another perspective."), 14, 0, 3);
      layout = studio.choice(panel, tr("选择牌阵", "選擇牌陣", "Choose a spread"),
          new NativeToolStudioData.Option[] {
              NativeToolStudioData.option("one", "一张牌 · 此刻的提醒", "一張牌 · 此刻的提醒", "One card · A reminder for this moment", 1),
              NativeToolStudioData.option("three", "三张牌 · 三个思考视角", "三張牌 · 三個思考視角", "Three cards · Three perspectives", 3)
          }, 0, this::reset);
      question = studio.question(panel, 1000, this::questionChanged);
      notice = studio.status(panel);
      draw = studio.button(panel, tr("抽牌", "抽牌", "Draw cards"), true, () -> calculate(false));
      result = app.column();
      studio.add(parent, result, 0, 0);
      studio.button(parent, tr("返回探索", "返回探索", "Back to explore"), false, app::back);
    }

    /**
     * Called when the spread choice changes and before a new draw. It clears results and
     * invalidates any request in flight.
     */
    private void reset() {
      generation++;
      parent.removeCallbacks(update);
      cards = null;
      interpretation = null;
      saved = false;
      saving = false;
      draw.setEnabled(true);
      result.removeAllViews();
      studio.message(notice, "");
    }

    /**
     * Editing the question only matters after every card is open. It then waits 260 ms after the
     * last keystroke before asking for a new interpretation with the same cards.
     */
    private void questionChanged() {
      if (cards != null && allOpen()) {
        generation++;
        interpretation = null;
        saved = false;
        parent.removeCallbacks(update);
        parent.postDelayed(update, 260L);
      }
    }

    /**
     * Collects the ids of the current cards, so a recompute keeps the same draw; returns an empty
     * array when nothing is drawn.
     */
    private JSONArray cardIds() {
      JSONArray result = new JSONArray();
      if (cards != null) {
        for (int index = 0; index < cards.length(); index++) {
          result.put(cards.optJSONObject(index).optString("id"));
        }
      }
      return result;
    }

    /**
     * sameCards false starts a fresh draw. True recomputes the interpretation for the existing
     * cards and is skipped when none exist.
     */
    private void calculate(boolean sameCards) {
      if (sameCards && cards == null) {
        return;
      }
      if (!sameCards) {
        reset();
        studio.closeKeys(draw);
      }
      JSONObject payload = studio.input();
      NativeToolStudio.set(payload, "layout", layout.key());
      NativeToolStudio.set(payload, "question", question.getText().toString().trim());
      if (sameCards) {
        NativeToolStudio.set(payload, "cards", cardIds());
      }
      // Pre-incrementing here also covers the reset above, so only this latest request's callback
      // passes the version check.
      int version = ++generation;
      draw.setEnabled(false);
      if (!sameCards) {
        studio.message(notice, tr("正在抽牌…", "正在抽牌…", "Drawing…"));
      }
      studio.compute("experience-tarot", payload, parent, description -> {
        if (version != generation) {
          return;
        }
        draw.setEnabled(true);
        studio.message(notice, "");
        JSONArray description_cards = description.optJSONArray("cards");
        // A result is accepted only when its card count matches the spread now selected. Otherwise
        // it is silently dropped and the view stays as it was.
        if (description_cards != null && description_cards.length() == layout.selected().count) {
          cards = description_cards;
          interpretation = description;
          if (!sameCards) {
            // revealed is recreated only for a new draw, so a recompute after a question edit
            // keeps every card face up.
            revealed = new boolean[description_cards.length()];
            draw.setText(tr("重新抽牌", "重新抽牌", "Draw again"));
          }
          render(!sameCards);
        }
      }, error -> {
        if (version == generation) {
          draw.setEnabled(true);
          studio.message(notice, error);
        }
      });
    }

    private boolean allOpen() {
      if (revealed == null || cards == null) {
        return false;
      }
      for (boolean open : revealed) {
        if (!open) {
          return false;
        }
      }
      return true;
    }

    /**
     * Redraws the spread; the per-card texts and save buttons appear only after every card is
     * revealed and an interpretation is held.
     */
    private void render(boolean scroll) {
      result.removeAllViews();
      LinearLayout panel = studio.panel(result, 14, 12);
      TextView heading = studio.title(panel, allOpen() ? tr("带着这些问题，听听自己的答案", "帶著這些問題，聽聽自己的答案", "Consider these questions for yourself") : tr("翻开你的牌", "翻開你的牌", "Reveal your cards"), 19, 0, 7);
      LinearLayout row = new LinearLayout(app);
      row.setGravity(Gravity.CENTER);
      studio.add(panel, row, 0, 0);
      for (int index = 0; index < cards.length(); index++) {
        JSONObject description = cards.optJSONObject(index);
        final int item = index;
        android.view.View card = studio.artworkCard(description, !revealed[index], () -> {
          revealed[item] = true;
          // Opening the last card requests the full interpretation; earlier flips only redraw.
          if (allOpen()) {
            calculate(true);
          } else {
            render(false);
          }
        });
        if (!revealed[index]) {
          card.setContentDescription(tr("翻开第 " + (index + 1) + " 张牌", "翻開第 " + (index + 1) + " 張牌", "Reveal card " + (index + 1)));
        }
        // A single card gets a fixed 116 dp width, while three cards share the row equally by
        // weight.
        LinearLayout.LayoutParams params = cards.length() == 1 ? new LinearLayout.LayoutParams(app.dp(116), LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(app.dp(2), 0, app.dp(2), 0);
        row.addView(card, params);
      }
      if (allOpen() && interpretation != null) {
        for (int index = 0; index < cards.length(); index++) {
          JSONObject description = cards.optJSONObject(index);
          studio.title(panel, description.optString("position") + " · "
              + displayName(description), 15, 13, 2);
          studio.note(panel, description.optString("meaning"), 13, 1, 4);
          studio.note(panel, description.optString("interpretation"), 14, 0, 0);
        }
        studio.button(panel, saved ? tr("已保存", "已儲存", "Saved") : tr("保存到我的记录", "儲存到我的記錄", "Save to my records"), false, this::saveReading)
            .setEnabled(!saved && !saving);
        studio.button(panel, tr("和老师聊聊", "和老師聊聊", "Talk with a practitioner"), false, () -> app.select(2));
      }
      if (scroll) {
        studio.focusResult(heading);
      }
    }

    /**
     * Saves the spread as a "tarot" experience with the card ids, question and layout; it needs
     * all cards open and an interpretation.
     */
    private void saveReading() {
      if (!allOpen() || interpretation == null || saving || saved) {
        return;
      }
      JSONObject payload = NativeToolStudio.set(NativeToolStudio.json("cards", cardIds()), "question", question.getText().toString().trim());
      NativeToolStudio.set(payload, "layout", layout.key());
      JSONObject saveData = experience("tarot", interpretation.optString("title"), interpretation.optString("summary"), payload);
      saving = true;
      render(false);
      int version = generation;
      // GUEST is passed as owner, so the account-change check in save never blocks this path.
      NativeDailyTarot.save(saveData, parent, studio, GUEST, (ok, text) -> {
        // saving is cleared before the generation check, so a stale reply still releases the flag;
        // reset clears it as well.
        saving = false;
        if (version != generation) {
          return;
        }
        saved = ok;
        render(false);
        studio.message(notice, text);
      });
    }
  }
}
