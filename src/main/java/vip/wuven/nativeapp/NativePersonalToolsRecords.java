/*
 * Shows a signed-in member's saved experience records on two screens. The list screen loads the
 * session, then the member's records, and filters them by kind with counting chips. The detail
 * screen draws one record by its kind and offers a repeat action and deletion. Both screens call
 * /api/me first; the list keeps the member id in owner, and every later request and detail view is
 * tied to that id. The fields body, filters, list, records and selected are set by open, load and
 * build in that order and read by render and count, so render only works after build has run on a
 * successful load. A generation counter makes callbacks from a superseded load drop out.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePersonalToolsRecords {
    /**
     * Base path of the record endpoint; a single record is addressed by appending a slash and its
     * id, as the delete request does.
     */
    private static final String PATH = "/api/experiences";
    /**
     * Filter keys in chip order. "all" matches every valid record and each other key is compared
     * with shownKind, so a key with no matching records still gets a chip, only without a count
     * badge.
     */
    private static final String[] TYPES = {
            "all", "tarot", "mood", "quiz", "journal", "exploration", "decision", "context", "legacy"
    };

    private final NativeActivity app;
    private final NativePersonalTools tools;
    private final NativeMemberSurface ui;
    /**
     * Root container handed over by app.detail in open; load clears and rebuilds it on every run.
     */
    private LinearLayout body;
    /**
     * Chip row and record list, created by build and refilled by render whenever the filter
     * changes.
     */
    private LinearLayout filters;
    private LinearLayout list;
    /**
     * Records array from the last successful load; null until one succeeds, and render and count
     * assume it is set.
     */
    private JSONArray records;
    /**
     * Refresh pill from the most recent header; it starts hidden and build makes it visible once
     * records are on screen.
     */
    private TextView refresh;
    /**
     * User id the shown records belong to; when a load finds a different user, the filter goes
     * back to "all".
     */
    private String owner;
    /**
     * Currently chosen TYPES key, kept across reloads for the same member.
     */
    private String selected = "all";
    private int generation;

    NativePersonalToolsRecords(NativeActivity app, NativePersonalTools tools) {
        this.app = app;
        this.tools = tools;
        ui = new NativeMemberSurface(app);
    }

    /**
     * Opens the list as a detail page. The container callback stores the root, runs the first load
     * and attaches pull-to-refresh to load, so every refresh rebuilds the whole page.
     */
    void open() {
        app.detail(title(), "library", 1, container -> {
            body = container;
            load();
            NativePullRefresh.attach(app, container, this::load);
        });
    }

    private void load() {
        // Responses from an older load are ignored once a newer one has started.
        final int currentLoad = ++generation;
        // Everything, header included, is rebuilt, so a refresh pill, error text or sign-in panel
        // from an earlier run does not survive.
        body.removeAllViews();
        TextView back = ui.button(t("‹  返回", "‹  返回", "‹  Back"), false, 16, app::back);
        LinearLayout top = ui.row();
        top.addView(back, new LinearLayout.LayoutParams(-2, -2));
        ui.add(body, top, 5, 12);
        app.heading(body, title(), null);

        // header replaces the refresh field with a new hidden pill, so it stays hidden while this
        // load is still pending.
        header();

        // Placeholder column that later receives the list, an error with retry, or the sign-in
        // panel.
        LinearLayout loading = ui.column();
        ui.add(body, loading, 6, 0);
        app.text(loading, t("正在读取你的记录…", "正在讀取你的紀錄…", "Loading your records…"));

        // The session is checked first because the record request is made under the member id it
        // returns.
        app.get("/api/me", session -> {
            // Example: a pull-to-refresh starts load 2 while load 1 is still waiting; when load
            // 1's session arrives, 1 differs from 2, so it returns without touching the views.
            if (currentLoad != generation) {
                return;
            }
            JSONObject user = session.optJSONObject("user");
            String currentOwner = user == null ? "" : user.optString("userId");
            // A failed call or a body without user shows the retry text; a user object with an
            // empty or missing userId is treated as signed out instead.
            if (session.optInt("_httpStatus") != 200 || !session.has("user")) {
                failure(loading);
                return;
            }
            if (currentOwner.isEmpty()) {
                signIn(loading);
                return;
            }
            // A new member resets the filter, so a kind chosen for the previous member is not
            // carried over; the same member keeps the choice across refreshes.
            if (!currentOwner.equals(owner)) {
                selected = "all";
            }
            owner = currentOwner;
            app.memberRequest(currentOwner, "GET", PATH, null, response -> {
                if (currentLoad != generation) {
                    return;
                }
                // A changed session or a 401 sends the member to sign in again, and this is
                // checked before the body is read.
                if (expired(response)) {
                    signIn(loading);
                    return;
                }
                records = response.optJSONArray("records");
                // A missing records array or any non-200 status counts as failure, even when the
                // other half looks fine.
                if (records == null || response.optInt("_httpStatus") != 200) {
                    failure(loading);
                    return;
                }
                // Replaces the loading text with chips, list and shortcuts inside the same column.
                loading.removeAllViews();
                build(loading);
            }, error -> {
                // Network errors pass the same generation check, so an old failure can't overwrite
                // a newer page.
                if (currentLoad == generation) {
                    failure(loading);
                }
            });
        }, error -> {
            if (currentLoad == generation) {
                failure(loading);
            }
        });
    }

    /**
     * Builds the intro card at the top of the list: labels, a pill that opens the threads view,
     * and the refresh pill.
     */
    private void header() {
        LinearLayout panel = ui.column();
        ui.padding(panel, 16, 15, 16, 15);
        panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 18));
        TextView eyebrow = ui.text(t("我的梧问空间", "我的梧問空間", "YOUR WUVEN SPACE"), 11,
                NativeMemberSurface.GOLD, true);
        eyebrow.setLetterSpacing(0.10f);
        ui.add(panel, eyebrow, 0, 5);
        ui.add(panel, ui.serif(t("把每一点收获，留给之后的自己。", "把每一點收穫，留給之後的自己。",
                "Keep every small discovery for your future self."), 20), 0, 5);
        TextView note = ui.text(t("回看主动保存的牌卡、心情、问卷与脉络摘要。", "回看主動儲存的牌卡、心情、問卷與脈絡摘要。",
                        "Revisit the cards, moods, quizzes and thread summaries you chose to save."),
                13, NativeMemberSurface.MUTED, false);
        note.setLineSpacing(app.dp(3), 1f);
        ui.add(panel, note, 0, 11);

        LinearLayout actions = ui.row();
        // The host frame takes the spare width (width 0, weight 1) while the pill inside keeps its
        // own width at the start, so the refresh pill stays at the end of the row.
        FrameLayout threadButtonHost = new FrameLayout(app);
        String threadActionLabel = t("去我的脉络 · 留下摘要",
                "去我的脈絡 · 留下摘要", "My Threads · Keep a summary");
        TextView thread = pill(threadActionLabel + "  →", NativeMemberSurface.GOLD,
                NativeTheme.alpha(NativeMemberSurface.GOLD, .14),
                NativeTheme.alpha(NativeMemberSurface.GOLD, .35), true);
        ui.click(thread, threadActionLabel, () -> new NativeLibrary(app).openThreads());
        threadButtonHost.addView(thread, new FrameLayout.LayoutParams(-2, -2,
                Gravity.START | Gravity.CENTER_VERTICAL));
        actions.addView(threadButtonHost, new LinearLayout.LayoutParams(0, -2, 1));
        String refreshActionLabel = t("刷新记录", "重新整理紀錄", "Refresh");
        refresh = pill("↻  " + refreshActionLabel, NativeMemberSurface.MUTED,
                NativeTheme.alpha(NativeMemberSurface.INK, .05), NativeMemberSurface.LINE, false);
        ui.click(refresh, refreshActionLabel, this::load);
        // Starts hidden; build shows it only after records load, so the failure and sign-in states
        // offer only their own actions.
        refresh.setVisibility(View.GONE);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-2, -2);
        refreshParams.setMarginStart(app.dp(8));
        actions.addView(refresh, refreshParams);
        ui.add(panel, actions, 0, 0);
        ui.add(body, panel, 0, 12);
    }

    /**
     * Builds a rounded tappable label. A corner radius of 999 makes the ends fully round at any
     * normal height, and the 40 dp minimum height keeps it easy to tap.
     */
    private TextView pill(String label, int color, int fill, int stroke, boolean bold) {
        TextView view = ui.text(label, 12, color, bold);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(app.dp(40));
        ui.padding(view, 14, 6, 14, 6);
        view.setBackground(ui.ripple(ui.shape(fill, stroke, 999), 999));
        return view;
    }

    /**
     * Lays out the loaded state under the header: a horizontally scrolling chip row, the record
     * list, two shortcut buttons and a privacy note; render fills the chips and the list.
     */
    private void build(LinearLayout layout) {
        if (refresh != null) {
            refresh.setVisibility(View.VISIBLE);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        filters = ui.row();
        scroll.addView(filters, new FrameLayout.LayoutParams(-2, -2));
        ui.add(layout, scroll, 0, 10);

        list = ui.column();
        ui.add(layout, list, 0, 8);
        render();

        LinearLayout later = ui.row();
        addShortcut(later, t("心情签到", "心情簽到", "Mood check-in"), tools::openMood);
        addShortcut(later, t("写一页心事", "寫一頁心事", "Write a private page"), tools::openJournal);
        ui.add(layout, later, 8, 10);

        TextView hint = ui.text(t("体验记录仅本人可读，最多保存100条；与咨询资料分别保存。",
                        "體驗紀錄僅本人可讀，最多儲存100條；與諮詢資料分別儲存。",
                        "Exploration records are private to you (up to 100 entries) and stored separately from consultation records."),
                11, NativeMemberSurface.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        ui.add(layout, hint, 4, 14);
    }

    /**
     * Redraws chips and list from records and selected without any network call; chip taps call it
     * directly.
     */
    private void render() {
        filters.removeAllViews();
        for (String type : TYPES) {
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-2, -2);
            filterParams.setMarginEnd(app.dp(7));
            filters.addView(chip(type, count(type), type.equals(selected)), filterParams);
        }

        list.removeAllViews();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // Entries that are not objects or lack a canonical UUID id are skipped. count uses the
            // same rule, so a chip's badge matches the rows listed under it.
            if (record == null || !validId(record.optString("id"))) {
                continue;
            }
            // Filtering uses the shown kind, so a journal written from a daily-editorial prompt is
            // listed under the tarot chip, not journal.
            String kind = shownKind(record);
            if (!"all".equals(selected) && !selected.equals(kind)) {
                continue;
            }
            // The kind label is used only when the title key is absent; a present but empty title
            // stays empty.
            String recordTitle = record.optString("title", type(kind));
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            ui.padding(row, 14, 12, 12, 12);
            row.setBackground(ui.ripple(ui.shape(
                    NativeMemberSurface.CARD, NativeMemberSurface.LINE, 16), 16));
            // The tap passes owner as it is now, so the detail screen can check that the same
            // member is still signed in.
            ui.click(row, recordTitle, () -> openRecord(owner, record));

            LinearLayout copy = ui.column();
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            // Meta line with the kind label and the date without time.
            ui.add(copy, ui.text(type(kind) + " · " + date(record, false), 11,
                    NativeMemberSurface.GOLD, true), 0, 5);
            ui.add(copy, ui.serif(recordTitle, 17), 0, 4);
            String summary = record.optString("summary").trim();
            if (!summary.isEmpty()) {
                // The summary is capped at two lines and ends in an ellipsis when longer.
                TextView body = ui.text(summary, 13, NativeMemberSurface.MUTED, false);
                body.setMaxLines(2);
                body.setLineSpacing(app.dp(3), 1f);
                body.setEllipsize(TextUtils.TruncateAt.END);
                ui.add(copy, body, 0, 1);
            }
            TextView chevron = ui.text("›", 20, NativeMemberSurface.MUTED, false);
            // The chevron is decorative; the row's click already carries the record title.
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(-2, -2);
            chevronParams.setMarginStart(app.dp(10));
            chevronParams.topMargin = app.dp(10);
            row.addView(chevron, chevronParams);
            ui.add(list, row, 0, 10);
        }
        // Either records is empty or nothing passed the filter, so the empty-state card takes the
        // list's place.
        if (list.getChildCount() == 0) {
            empty(list);
        }
    }

    /**
     * Builds one filter chip; active chips use gold tints and bold text. The badge appears only
     * when count is above zero, e.g. three mood records give the click label "Mood check-ins · 3".
     */
    private View chip(String type, int count, boolean active) {
        LinearLayout view = ui.row();
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(app.dp(40));
        ui.padding(view, 13, 0, 13, 0);
        view.setBackground(ui.ripple(ui.shape(
                active ? NativeTheme.alpha(NativeMemberSurface.GOLD, .15)
                        : NativeTheme.alpha(NativeMemberSurface.INK, .05),
                active ? NativeTheme.alpha(NativeMemberSurface.GOLD, .55) : NativeMemberSurface.LINE,
                999), 999));
        view.addView(ui.text(type(type), 12, active ? NativeMemberSurface.GOLD : NativeMemberSurface.MUTED, active));
        if (count > 0) {
            TextView badge = ui.text(Integer.toString(count), 10,
                    active ? NativeMemberSurface.GOLD : NativeMemberSurface.MUTED, false);
            ui.padding(badge, 5, 1, 5, 1);
            badge.setBackground(ui.shape(active
                    ? NativeTheme.alpha(NativeMemberSurface.GOLD, .22) : NativeTheme.alpha(NativeMemberSurface.INK, .07),
                    0, 999));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.setMarginStart(app.dp(5));
            view.addView(badge, badgeParams);
        }
        view.setSelected(active);
        // A tap only changes selected and redraws; nothing is refetched, so the counts come from
        // the records already loaded.
        ui.click(view, type(type) + (count > 0 ? " · " + count : ""), () -> {
            selected = type;
            render();
        });
        return view;
    }

    /**
     * Counts valid-id records whose shownKind equals type, or every valid-id object for "all".
     * Example: two moods, one daily-editorial journal and one entry with a malformed id give all
     * 3, mood 2, tarot 1, journal 0.
     */
    private int count(String type) {
        int amount = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item != null && validId(item.optString("id")) && ("all".equals(type)
                    || type.equals(shownKind(item)))) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Empty-state card whose heading depends on whether a specific filter is chosen; its button
     * starts the tool for that filter.
     */
    private void empty(LinearLayout layout) {
        LinearLayout panel = ui.column();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.padding(panel, 22, 22, 22, 22);
        panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 18));
        TextView title = ui.serif("all".equals(selected)
                ? t("从一次小小的探索开始。", "從一次小小的探索開始。", "Start with one small exploration.")
                : t("这个方向，还没有留下记录。", "這個方向，還沒有留下紀錄。", "No records in this category yet."), 19);
        title.setGravity(Gravity.CENTER);
        ui.add(panel, title, 0, 8);
        TextView hint = ui.text(t("抽牌、问卷、心情和日记，都可以保存在这里。",
                        "抽牌、問卷、心情和日記，都可以儲存在這裡。",
                        "Card draws, quizzes, mood check-ins and journal notes can all be saved here."),
                13, NativeMemberSurface.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        ui.add(panel, hint, 0, 12);
        // Copied into a local so the button starts the tool for the filter this card was built
        // for.
        String tool = selected;
        TextView start = ui.button(t("开始体验", "開始體驗", "Start exploring") + "  ↗",
                true, 999, () -> startTool(tool));
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(-2, -2);
        startParams.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(start, startParams);
        ui.add(layout, panel, 0, 8);
    }

    /**
     * Maps a filter key to a starting point. tarot, mood, quiz, journal and decision open the tool
     * of that name; exploration and context open library views; legacy, all and any other key call
     * app.select(1).
     */
    private void startTool(String type) {
        switch (type) {
            case "tarot": case "mood": case "quiz": case "journal":
                app.openTool(type);
                break;
            case "decision":
                app.openTool("decision");
                break;
            case "exploration":
                new NativeLibrary(app).openReflection();
                break;
            case "context":
                new NativeLibrary(app).openThreads();
                break;
            case "legacy":
            case "all":
            default:
                app.select(1);
                break;
        }
    }

    /**
     * Opens a detail page built only from the summary object already loaded. Nothing about the
     * record itself is fetched; only the session is checked before its contents are drawn.
     */
    private void openRecord(String currentOwner, JSONObject summary) {
        final String id = summary.optString("id");
        final String kind = shownKind(summary);
        // Falls back to the page title only when the title key is absent.
        final String heading = summary.optString("title", title());
        app.detail(type(kind), "library", 1, container -> {
            TextView back = ui.button(t("‹  返回", "‹  返回", "‹  Back"), false, 16, app::back);
            LinearLayout backRow = ui.row();
            backRow.addView(back, new LinearLayout.LayoutParams(-2, -2));
            ui.add(container, backRow, 5, 9);
            LinearLayout detail = ui.column();
            ui.add(container, detail, 0, 4);
            // The record is only shown while the same member is still signed in.
            app.get("/api/me", session -> {
                JSONObject user = session.optJSONObject("user");
                if (session.optInt("_httpStatus") != 200 || user == null
                        || !currentOwner.equals(user.optString("userId"))) {
                    // A failed call, a missing user or a different member all get the sign-in
                    // panel instead of the record.
                    signIn(detail);
                    return;
                }
                recordHeader(detail, summary, kind, heading);
                renderDetails(detail, summary, currentOwner);
                LinearLayout actions = ui.row();
                // Repeat takes the spare width; Delete sits at the end with a muted colour.
                actions.addView(ui.button(t("再体验一次", "再體驗一次", "Explore again") + "  ↗",
                        true, 999, () -> again(summary)), new LinearLayout.LayoutParams(0, -2, 1));
                TextView delete = ui.button(t("删除记录", "刪除紀錄", "Delete record"),
                        false, 999, () -> confirmDelete(detail, currentOwner, id));
                delete.setTextColor(NativeMemberSurface.MUTED);
                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
                deleteParams.setMarginStart(app.dp(10));
                actions.addView(delete, deleteParams);
                ui.add(detail, actions, 6, 12);
            }, error -> app.text(detail, interrupted()));
        });
    }

    /**
     * Card with the kind, the full date with time, and the title marked as an accessibility
     * heading.
     */
    private void recordHeader(LinearLayout detail, JSONObject summary, String kind, String recordTitle) {
        LinearLayout panel = ui.column();
        ui.padding(panel, 18, 16, 18, 16);
        panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 18));
        ui.add(panel, ui.text(type(kind) + " · " + date(summary, true), 12,
                NativeMemberSurface.GOLD, true), 0, 7);
        TextView title = ui.serif(recordTitle, 24);
        title.setAccessibilityHeading(true);
        ui.add(panel, title, 0, 6);
        JSONObject root = summary.optJSONObject("payload");
        // Uses the raw kind, not shownKind. A journal with a non-empty note skips the generated
        // summary here because renderDetails prints that note in its own block.
        boolean hasJournal = "journal".equals(summary.optString("kind"))
                && root != null && !root.optString("note").trim().isEmpty();
        String generated = summary.optString("summary").trim();
        if (!hasJournal && !generated.isEmpty()) {
            TextView note = ui.text(generated, 14, NativeMemberSurface.MUTED, false);
            note.setLineSpacing(app.dp(4), 1f);
            note.setTextIsSelectable(true);
            ui.add(panel, note, 0, 0);
        }
        ui.add(detail, panel, 0, 12);
    }

    /**
     * Draws the kind-specific blocks from the payload, switching on the raw kind. A
     * daily-editorial journal is therefore labelled as a card reflection but drawn as a journal. A
     * record without a payload shows only its header.
     */
    private void renderDetails(LinearLayout detail, JSONObject summary, String currentOwner) {
        JSONObject record = summary.optJSONObject("payload");
        if (record == null) {
            return;
        }
        // Shared fallbacks for empty fields in decision, exploration and context records.
        String blank = t("暂时留白。", "暫時留白。", "Left open for now.");
        String pending = t("待补充", "待補充", "To add later");
        switch (summary.optString("kind")) {
            case "tarot": {
                block(detail, t("当时的问题", "當時的問題", "Question at the time"),
                        or(record.optString("question"), t("留一点空间，给当下的自己。",
                                "留一點空間，給當下的自己。",
                                "Leave a little space for yourself right now.")));
                // Without saved cards only the question block is shown.
                JSONArray savedCards = record.optJSONArray("cards");
                if (savedCards == null || savedCards.length() == 0) {
                    return;
                }
                // An empty value gives a titled panel with no body; the card lines are added to
                // it.
                LinearLayout cards = block(detail, t("抽取的牌面", "抽取的牌面", "Drawn cards"), "");
                TextView loading = ui.text(t("正在读取牌面…", "正在讀取牌面…", "Loading the cards…"),
                        13, NativeMemberSurface.MUTED, false);
                ui.add(cards, loading, 0, 0);
                // Falls back to the saved summary or the plain card list when the studio can't describe the cards.
                Runnable localFallback = () -> {
                    cards.removeView(loading);
                    String text = summary.optString("summary").trim();
                    body(cards, text.isEmpty() ? joined(savedCards, " · ") : text);
                };
                NativeToolStudio studio = new NativeToolStudio(app);
                // Starts from the studio's base input and adds layout, question and cards; any
                // layout other than "one" is sent as "three".
                JSONObject input = studio.input();
                try {
                    input.put("layout", "one".equals(record.optString("layout")) ? "one" : "three");
                    input.put("question", record.optString("question"));
                    input.put("cards", savedCards);
                } catch (JSONException error) {
                    localFallback.run();
                    return;
                }
                // The studio also receives the cards panel. A non-empty result replaces the
                // loading line with one section per card; an empty result or an error runs the
                // fallback.
                studio.compute("experience-tarot", input, cards, result -> {
                    JSONArray data = result.optJSONArray("cards");
                    if (data == null || data.length() == 0) {
                        localFallback.run();
                        return;
                    }
                    cards.removeView(loading);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject card = data.optJSONObject(i);
                        if (card == null) {
                            continue;
                        }
                        // Rules go only between cards, and only the first card's position line has
                        // no top margin.
                        if (i > 0) {
                            ui.rule(cards);
                        }
                        // Example: position "Past" and number "3" give "Past · 3"; if one is blank
                        // only the other shows, and if both are blank no line is added.
                        String position = join(card.optString("position"), card.optString("number"));
                        if (!position.isEmpty()) {
                            ui.add(cards, ui.text(position, 12, NativeMemberSurface.GOLD, false), i == 0 ? 0 : 10, 3);
                        }
                        // displayName wins; name is used only when displayName is absent.
                        String cardName = card.optString("displayName", card.optString("name"));
                        String keyword = card.optString("keyword");
                        ui.add(cards, ui.text(keyword.isEmpty() ? cardName : cardName + " · " + keyword,
                                15, NativeMemberSurface.INK, true), 0, 4);
                        String meaning = card.optString("meaning").trim();
                        if (!meaning.isEmpty()) {
                            line(cards, t("牌义：", "牌義：", "Meaning: "), meaning);
                        }
                        String section = card.optString("interpretation").trim();
                        if (!section.isEmpty()) {
                            body(cards, section);
                        }
                    }
                }, error -> localFallback.run());
                break;
            }
            case "mood": {
                // Example: emotions ["calm", " ", "hopeful"] with an empty note give "calm ·
                // hopeful", a blank line, then the default note text.
                List<String> parts = new ArrayList<>();
                String emotions = joined(record.optJSONArray("emotions"), " · ");
                if (!emotions.isEmpty()) {
                    parts.add(emotions);
                }
                parts.add(or(record.optString("note"), t("这个瞬间，也值得被记住。", "這個瞬間，也值得被記住。", "This moment is worth remembering too.")));
                // A missing score defaults to 3, which gives the so-so label.
                block(detail, moodLabel(record.optInt("score", 3)), String.join("\n\n", parts));
                break;
            }
            case "quiz":
                block(detail, t("自我探索问卷", "自我探索問卷", "Self-discovery quiz"), summary.optString("summary"));
                // The review button appears only when the payload has an answers array; it opens
                // the saved quiz under the same member.
                if (record.optJSONArray("answers") != null) {
                    ui.add(detail, ui.button(t("回看问卷和答案", "回看問卷和答案", "Review quiz and answers"),
                            false, 16, () -> tools.openSavedQuiz(record, currentOwner)), 0, 12);
                }
                break;
            case "journal":
                // The same non-blank note check as recordHeader, so a journal with a note shows it
                // exactly here.
                if (!record.optString("note").trim().isEmpty()) {
                    block(detail, t("心事笔记", "心事筆記", "Journal note"), record.optString("note"));
                }
                break;
            case "decision": {
                // Every decision field is always listed: blanks become the pending text, "A" or
                // "B", or a default sentence.
                LinearLayout decision = block(detail, t("来源：用户自述选择地图", "來源：使用者自述選擇地圖",
                        "Source: User choice map"), "");
                line(decision, t("当时的问题：", "當時的問題：", "Question: "),
                        or(record.optString("question"), summary.optString("title")));
                line(decision, t("最在意：", "最在意：", "What matters most: "),
                        or(record.optString("priority"), pending));
                line(decision, t("选项 A：", "選項 A：", "Option A: "), or(record.optString("optionA"), "A"));
                line(decision, t("可能得到：", "可能得到：", "Possible benefits: "), or(record.optString("gainsA"), pending));
                line(decision, t("需要承担：", "需要承擔：", "Possible costs: "), or(record.optString("costsA"), pending));
                line(decision, t("选项 B：", "選項 B：", "Option B: "), or(record.optString("optionB"), "B"));
                line(decision, t("可能得到：", "可能得到：", "Possible benefits: "), or(record.optString("gainsB"), pending));
                line(decision, t("需要承担：", "需要承擔：", "Possible costs: "), or(record.optString("costsB"), pending));
                line(decision, t("还需确认：", "還需確認：", "Still to check: "), or(record.optString("missing"), blank));
                line(decision, t("下一步：", "下一步：", "Next step: "), or(record.optString("nextStep"),
                        t("等待更多信息。", "等待更多資訊。", "Waiting for more information.")));
                break;
            }
            case "exploration": {
                LinearLayout exploration = block(detail, t("来源：用户自述整理",
                        "來源：使用者自述整理", "Source: User reflection"), "");
                line(exploration, t("当时的问题：", "當時的問題：", "Question: "),
                        or(record.optString("question"), summary.optString("title")));
                line(exploration, t("已知事实：", "已知事實：", "Known facts: "),
                        or(record.optString("facts"), blank));
                line(exploration, t("感受与需要：", "感受與需要：", "Feelings & needs: "),
                        or(record.optString("feelings"), blank));
                line(exploration, t("仍待确认：", "仍待確認：", "Still unknown: "),
                        or(record.optString("unknowns"), blank));
                line(exploration, t("下一步：", "下一步：", "Next step: "),
                        or(record.optString("nextStep"), blank));
                break;
            }
            case "context": {
                // The heading names the source; the date line and the note appear only when not
                // blank.
                LinearLayout context = block(detail, contextSource(record.optString("source")), "");
                String date = record.optString("exploredAt").trim();
                if (!date.isEmpty()) {
                    line(context, t("探索日期：", "探索日期：", "Date explored: "), date);
                }
                String note = record.optString("note").trim();
                if (!note.isEmpty()) {
                    TextView body = ui.text(note, 14, NativeMemberSurface.INK, false);
                    body.setLineSpacing(app.dp(4), 1f);
                    body.setTextIsSelectable(true);
                    ui.add(context, body, 0, 8);
                }
                line(context, t("后续方向：", "後續方向：", "Next direction: "), or(record.optString("nextStep"), blank));
                String original = record.optString("original").trim();
                if (!original.isEmpty()) {
                    // The original text starts collapsed behind a toggle.
                    disclosure(context, t("选填原文与补充", "選填原文與補充", "Original text & extra notes"), original);
                }
                break;
            }
            case "legacy": {
                // Each non-null section becomes a card with its body first, then each non-empty
                // item on its own line; a payload without result shows nothing below the header.
                JSONObject result = record.optJSONObject("result");
                if (result == null) {
                    return;
                }
                JSONArray sections = result.optJSONArray("sections");
                if (sections != null) {
                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject section = sections.optJSONObject(i);
                        if (section == null) {
                            continue;
                        }
                        List<String> sectionLines = new ArrayList<>();
                        if (!section.optString("body").isEmpty()) {
                            sectionLines.add(section.optString("body"));
                        }
                        JSONArray items = section.optJSONArray("items");
                        if (items != null) {
                            for (int item = 0; item < items.length(); item++) {
                                if (!items.optString(item).isEmpty()) {
                                    sectionLines.add(items.optString(item));
                                }
                            }
                        }
                        // A section with no title and no lines still adds an empty card.
                        block(detail, section.optString("title"), String.join("\n", sectionLines));
                    }
                }
                // The closing note is drawn smaller and muted, outside any card.
                String note = result.optString("note").trim();
                if (!note.isEmpty()) {
                    TextView body = ui.text(note, 12, NativeMemberSurface.MUTED, false);
                    body.setLineSpacing(app.dp(4), 1f);
                    ui.padding(body, 4, 0, 4, 0);
                    ui.add(detail, body, 0, 12);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reopens the tool a record came from, using the raw kind and the payload; a missing payload
     * becomes an empty object so the lookups below return blanks.
     */
    private void again(JSONObject summary) {
        String kind = summary.optString("kind");
        JSONObject record = summary.optJSONObject("payload");
        if (record == null) {
            record = new JSONObject();
        }
        switch (kind) {
            case "tarot": case "mood":
                app.openTool(kind);
                break;
            case "decision":
                app.openTool("decision");
                break;
            case "quiz": {
                String id = record.optString("quizId").trim();
                // Example: quizId "q7" opens "quiz:q7"; a blank quizId opens the plain quiz.
                app.openTool(id.isEmpty() ? "quiz" : "quiz:" + id);
                break;
            }
            case "exploration":
                new NativeLibrary(app).openReflection();
                break;
            case "context":
                new NativeLibrary(app).openThreads();
                break;
            case "legacy": {
                String tool = record.optString("toolId").trim();
                // A blank toolId or "maya-personal-reading" calls select(1); "methods" and
                // "inside-me" open by name; any other id is prefixed with "legacy:".
                if (tool.isEmpty() || "maya-personal-reading".equals(tool)) {
                    app.select(1);
                } else if ("methods".equals(tool) || "inside-me".equals(tool)) {
                    app.openTool(tool);
                } else {
                    app.openTool("legacy:" + tool);
                }
                break;
            }
            // "journal" has no case of its own and lands here: a daily-editorial journal reopens
            // tarot, any other journal reopens journal, and unknown kinds call select(1).
            default:
                if ("tarot".equals(shownKind(summary))) {
                    app.openTool("tarot");
                } else if ("journal".equals(kind)) {
                    app.openTool(kind);
                } else {
                    app.select(1);
                }
                break;
        }
    }

    /**
     * Asks for confirmation, then deletes by id as the same member; an id that isn't a canonical
     * UUID never produces a dialog or a request.
     */
    private void confirmDelete(LinearLayout detail, String currentOwner, String id) {
        if (!validId(id)) {
            return;
        }
        // Both buttons are created with null listeners: Cancel just closes, and Delete gets its
        // real handler once the dialog shows, because getButton has no button before then.
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(t("删除这条记录？", "刪除這條紀錄？", "Delete this record?"))
                .setMessage(t("删除后无法恢复。", "刪除後無法恢復。", "This cannot be recovered."))
                .setNegativeButton(t("取消", "取消", "Cancel"), null)
                .setPositiveButton(t("删除", "刪除", "Delete"), null)
                .create();
        // The positive button is rewired so the dialog stays open until the request finishes.
        dialog.setOnShowListener(ignored ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                    // Disabling stops a second tap from sending another DELETE while the first is
                    // pending.
                    button.setEnabled(false);
                    app.memberRequest(currentOwner, "DELETE", PATH + "/" + id, null, response -> {
                        dialog.dismiss();
                        // An expired session clears the detail page and shows the sign-in panel.
                        if (expired(response)) {
                            detail.removeAllViews();
                            signIn(detail);
                        } else if (response.optBoolean("deleted") || response.optInt("_httpStatus") == 404) {
                            app.back();
                            load();
                        } else {
                            // Any other answer leaves the detail page open and adds a message
                            // under it.
                            app.text(detail, t("未能删除，请稍后再试。",
                                    "未能刪除，請稍後再試。",
                                    "The record couldn’t be deleted. Try again later."));
                        }
                    }, error -> {
                        dialog.dismiss();
                        app.text(detail, interrupted());
                    });
                }));
        dialog.show();
    }

    /**
     * Replaces the column's contents with the retry text and a Reload action that runs load again.
     */
    private void failure(LinearLayout layout) {
        layout.removeAllViews();
        app.text(layout, interrupted());
        app.action(layout, t("重新加载", "重新載入", "Reload"), this::load);
    }

    /**
     * Used by both screens; either way sign-in is given load as its callback, so afterwards the
     * list container body is rebuilt for whoever signed in.
     */
    private void signIn(LinearLayout layout) {
        layout.removeAllViews();
        LinearLayout panel = ui.column();
        ui.padding(panel, 18, 18, 18, 18);
        panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 18));
        ui.add(panel, ui.serif(t("把体验，留在自己的空间里。", "把體驗，留在自己的空間裡。",
                "Keep your reflections in your own space."), 20), 0, 8);
        TextView hint = ui.text(t("体验可以直接开始；登录后再保存自己的记录。",
                        "體驗可以直接開始；登入後再儲存自己的紀錄。",
                        "You can start exploring right away; sign in whenever you want to save your records."),
                13, NativeMemberSurface.MUTED, false);
        hint.setLineSpacing(app.dp(4), 1f);
        ui.add(panel, hint, 0, 12);
        panel.addView(ui.button(t("登录并查看记录", "登入並查看紀錄", "Sign in to view records") + "  →",
                true, 999, () -> app.openHomeSignIn(this::load)), new LinearLayout.LayoutParams(-2, -2));
        ui.add(layout, panel, 0, 8);
    }

    /**
     * Card with an optional gold title and an optional body; an empty string skips either part,
     * and the panel is returned so callers can add lines to it.
     */
    private LinearLayout block(LinearLayout parent, String title, String value) {
        LinearLayout panel = ui.column();
        ui.padding(panel, 16, 14, 16, 14);
        panel.setBackground(ui.shape(NativeMemberSurface.CARD, NativeMemberSurface.LINE, 16));
        if (!title.isEmpty()) {
            ui.add(panel, ui.text(title, 13, NativeMemberSurface.GOLD, true), 0, 7);
        }
        if (!value.isEmpty()) {
            body(panel, value);
        }
        ui.add(parent, panel, 0, 12);
        return panel;
    }

    /**
     * Selectable body text in ink colour with extra line spacing.
     */
    private void body(LinearLayout parent, String value) {
        TextView text = ui.text(value, 14, NativeMemberSurface.INK, false);
        text.setTextIsSelectable(true);
        text.setLineSpacing(app.dp(4), 1f);
        ui.add(parent, text, 0, 6);
    }

    /**
     * One labelled line: the label is bold and in ink colour through spans over its characters,
     * and the value keeps the muted colour, e.g. "Next step: " in bold followed by the saved step.
     */
    private void line(LinearLayout parent, String label, String value) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        builder.setSpan(new ForegroundColorSpan(NativeMemberSurface.INK), 0, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(value);
        TextView text = ui.text("", 13, NativeMemberSurface.MUTED, false);
        text.setText(builder);
        text.setTextIsSelectable(true);
        text.setLineSpacing(app.dp(4), 1f);
        ui.add(parent, text, 0, 8);
    }

    /**
     * Collapsible text. Each tap flips the hidden text's visibility and swaps the arrow between ▸
     * and ▾; it starts collapsed.
     */
    private void disclosure(LinearLayout parent, String label, String value) {
        TextView toggle = ui.text("▸  " + label, 13, NativeMemberSurface.GOLD, true);
        toggle.setMinHeight(app.dp(44));
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        TextView original = ui.text(value, 13, NativeMemberSurface.MUTED, false);
        original.setLineSpacing(app.dp(4), 1f);
        original.setTextIsSelectable(true);
        original.setVisibility(View.GONE);
        ui.click(toggle, label, () -> {
            boolean showing = original.getVisibility() != View.VISIBLE;
            original.setVisibility(showing ? View.VISIBLE : View.GONE);
            toggle.setText((showing ? "▾  " : "▸  ") + label);
        });
        ui.add(parent, toggle, 0, 0);
        ui.add(parent, original, 2, 4);
    }

    /**
     * Buttons share the row equally (width 0, weight 1); only buttons after the first get a start
     * margin.
     */
    private void addShortcut(LinearLayout layout, String label, Runnable action) {
        TextView button = ui.button(label, false, 16, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (layout.getChildCount() != 0) {
            params.setMarginStart(app.dp(6));
        }
        layout.addView(button, params);
    }

    /**
     * Formats createdAt in the device's time zone, with English month names when the app locale is
     * "en" and a month/day pattern otherwise. Text that isn't an ISO-8601 instant, including an
     * empty or missing value, is returned unchanged.
     */
    private String date(JSONObject record, boolean time) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                    "en".equals(app.locale())
                            ? (time ? "MMM d, HH:mm" : "MMM d")
                            : (time ? "M月d日 HH:mm" : "M月d日"),
                    Locale.forLanguageTag(app.locale()));
            return formatter.withZone(ZoneId.systemDefault()).format(Instant.parse(record.optString("createdAt")));
        } catch (DateTimeParseException error) {
            return record.optString("createdAt");
        }
    }

    // Journal entries written from a daily editorial prompt are listed as card reflections.
    private static String shownKind(JSONObject record) {
        String kind = record.optString("kind");
        JSONObject payload = record.optJSONObject("payload");
        // Example: a journal whose payload promptId starts with "daily-editorial-" returns
        // "tarot"; a journal without such a promptId or without a payload stays "journal".
        return "journal".equals(kind) && payload != null
                && payload.optString("promptId").startsWith("daily-editorial-") ? "tarot" : kind;
    }

    /**
     * Labels for filter keys and record kinds; any unknown kind gets the generic reflection label.
     */
    private String type(String type) {
        switch (type) {
            case "tarot":
                return t("牌卡启发", "牌卡啟發", "Card reflections");
            case "mood":
                return t("心情记录", "心情紀錄", "Mood check-ins");
            case "quiz":
                return t("自我探索", "自我探索", "Self-discovery");
            case "journal":
                return t("心事日记", "心事日記", "Journal notes");
            case "exploration":
                return t("心境探寻", "心境探尋", "Mind exploration");
            case "context":
                return t("探索摘要", "探索摘要", "Summaries");
            case "decision":
                return t("是非选择", "是非選擇", "Choices");
            case "legacy":
                return t("东西方探索", "東西方探索", "East & West tools");
            case "all":
                return t("全部", "全部", "All");
            default:
                return t("探索记录", "探索紀錄", "Reflection");
        }
    }

    /**
     * Labels a context record's source; an empty or unknown source is shown as unspecified.
     */
    private String contextSource(String source) {
        switch (source) {
            case "wuwu_ai":
                return t("来源：梧梧AI", "來源：梧梧AI", "Source: Wuwu AI");
            case "external_ai":
                return t("来源：外部 AI 探索，由用户带回", "來源：外部 AI 探索，由使用者帶回", "Source: Imported from external AI");
            case "self":
                return t("来源：我自己的整理", "來源：我自己的整理", "Source: My own notes");
            default:
                return t("来源：未注明", "來源：未註明", "Source: Unspecified");
        }
    }

    /**
     * Scores 1 to 4 have their own labels; every other value, including 0, negatives and 5, gets
     * the calm label.
     */
    private String moodLabel(int score) {
        switch (score) {
            case 1:
                return t("很低落", "很低落", "Very low");
            case 2:
                return t("有点累", "有點累", "A bit tired");
            case 3:
                return t("一般般", "一般般", "So-so");
            case 4:
                return t("还不错", "還不錯", "Doing well");
            default:
                return t("很平静", "很平靜", "Calm & clear");
        }
    }

    /**
     * Trims each element, drops blanks and joins the rest; a null array gives an empty string.
     */
    private static String joined(JSONArray values, String separator) {
        List<String> items = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            String item = values.optString(i).trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return String.join(separator, items);
    }

    /**
     * Joins two trimmed strings with " · ", or returns whichever is non-blank, or an empty string
     * if both are blank.
     */
    private static String join(String first, String second) {
        if (first.trim().isEmpty()) {
            return second.trim();
        }
        if (second.trim().isEmpty()) {
            return first.trim();
        }
        return first.trim() + " · " + second.trim();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank.
     */
    private static String or(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Treats either a session_changed code or an HTTP 401 as a lost session.
     */
    private static boolean expired(JSONObject response) {
        return "session_changed".equals(response.optString("code"))
                || response.optInt("_httpStatus") == 401;
    }

    /**
     * Accepts only the canonical 36-character form. The round trip through UUID rejects strings
     * that parse but print differently, and equalsIgnoreCase lets uppercase hex pass. An accepted
     * id has only hex digits and hyphens, which keeps the delete path to a single segment.
     */
    private static boolean validId(String id) {
        if (id == null || id.length() != 36) {
            return false;
        }
        try {
            return UUID.fromString(id).toString().equalsIgnoreCase(id);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Used for the page title, the list heading and the detail fallback heading.
     */
    private String title() {
        return t("探索记录", "探索紀錄", "My records");
    }

    private String interrupted() {
        return t("暂时无法读取记录，请稍后再试。", "暫時無法讀取紀錄，請稍後再試。",
                "Records are unavailable for now. Try again later.");
    }

    /**
     * Passes all three language variants to the app, which picks the one to show.
     */
    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }
}
