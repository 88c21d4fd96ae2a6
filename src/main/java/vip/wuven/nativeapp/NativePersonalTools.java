/*
 * Builds the mood check-in and private-journal screens and carries a finished entry through to a
 * saved record. A `Form` holds one screen's state: the user picks a mood score and tags, or a
 * journal prompt, and writes a note. "Complete" freezes these into an `Entry` preview, and any
 * later edit discards it. Saving first resolves who the user is through `/api/me`. A guest's entry
 * is parked in `pendingGuestDraft` until sign-in, and `returnToPendingDraft` later reopens it. A
 * POST that fails in transit is not retried blindly: the next attempt lists the user's records and
 * looks for a matching, recent one first.
 */
package vip.wuven.nativeapp;

import static vip.wuven.nativeapp.NativePersonalToolsData.JOURNALS;
import static vip.wuven.nativeapp.NativePersonalToolsData.JOURNAL_NOTE_LIMIT;
import static vip.wuven.nativeapp.NativePersonalToolsData.MOODS;
import static vip.wuven.nativeapp.NativePersonalToolsData.MOOD_NOTE_LIMIT;
import static vip.wuven.nativeapp.NativePersonalToolsData.TAGS;
import static vip.wuven.nativeapp.NativePersonalToolsData.TAG_LIMIT;
import static vip.wuven.nativeapp.NativePersonalToolsData.journal;
import static vip.wuven.nativeapp.NativePersonalToolsData.moodSummary;
import static vip.wuven.nativeapp.NativePersonalToolsData.prefix;
import static vip.wuven.nativeapp.NativePersonalToolsData.trim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.nativeapp.NativePersonalToolsData.Copy;
import vip.wuven.nativeapp.NativePersonalToolsData.Journal;
import vip.wuven.nativeapp.NativePersonalToolsData.Mood;

final class NativePersonalTools {
    /**
     * One endpoint serves both purposes: POST creates a new record, and GET lists the records
     * searched by `confirmPriorSave`.
     */
    private static final String RECORDS = "/api/experiences";
    private final NativeActivity app;
    private final NativeMemberSurface ui;
    /**
     * Mood or journal entry completed while signed out, kept until sign-in. `offerQuizDraft`
     * clears it, and a guest save clears `pendingQuizDraft`, so those two setters leave only the
     * latest draft pending.
     */
    private Entry pendingGuestDraft;
    /**
     * Action that resumes a quiz draft after sign-in; it plays the same role as
     * `pendingGuestDraft`.
     */
    private Runnable pendingQuizDraft;

    NativePersonalTools(NativeActivity app) {
        this.app = app;
        ui = new NativeMemberSurface(app);
    }

    void openMood() {
        open(true, "", null);
    }

    void openJournal() {
        openJournal("");
    }

    void openJournal(String promptId) {
        open(false, promptId, null);
    }

    void openRecords() {
        new NativePersonalToolsRecords(app, this).open();
    }

    void openQuiz(String quizId) {
        new NativePersonalToolsQuiz(app, this).open(quizId);
    }
    void openSavedQuiz(JSONObject record, String ownerId) {
        new NativePersonalToolsQuiz(app, this).openSaved(record, ownerId);
    }
    /**
     * Offering a quiz draft discards any held mood or journal draft, so sign-in resumes only this
     * quiz.
     */
    void offerQuizDraft(Runnable draft) {
        pendingGuestDraft = null;
        pendingQuizDraft = draft;
        app.openHomeSignIn();
    }

    /**
     * Both drafts are read before the request so the callback can tell whether they were replaced
     * while `/api/me` was in flight. The error callback does nothing, which leaves the drafts
     * pending for a later call.
     */
    void returnToPendingDraft() {
        Entry draft = pendingGuestDraft;
        Runnable quizDraft = pendingQuizDraft;
        if (draft == null && quizDraft == null) return;
        app.get("/api/me", me -> {
            JSONObject user = me.optJSONObject("user");
            // Resumes only for a 200 response with a user object and a non-empty `userId`. The
            // reference comparisons stop a stale response from resuming a draft that has since
            // been replaced or consumed.
            if (me.optInt("_httpStatus") == 200 && user != null
                    && !user.optString("userId").isEmpty()
                    && draft == pendingGuestDraft && quizDraft == pendingQuizDraft) {
                pendingGuestDraft = null;
                pendingQuizDraft = null;
                // The quiz draft is checked first; otherwise `draft` is non-null, because the
                // early return above excluded both being null.
                if (quizDraft != null) {
                    quizDraft.run();
                } else {
                    // `isMood()` picks the screen: completed mood entries always have a score from
                    // 1 to 5, while journal entries are built with 0.
                    open(draft.isMood(), draft.promptId, draft);
                }
            }
        }, e -> {
        });
    }

    /**
     * With no explicit draft, an unclaimed guest draft of the same kind is taken over and cleared,
     * so opening the tool normally after sign-in still restores it. A draft of the other kind
     * stays pending.
     */
    private void open(boolean mood, String promptId, Entry restored) {
        if (restored == null && pendingGuestDraft != null && pendingGuestDraft.isMood() == mood) {
            restored = pendingGuestDraft;
            pendingGuestDraft = null;
        }
        // `restored` may be reassigned above, so a final copy is needed for the lambda to capture
        // it.
        Entry initial = restored;
        app.detail(mood ? moodTitle() : journalTitle(), "conservatory", 1,
                container -> new Form(container, mood, promptId, initial).render());
    }

    /**
     * Builds the shared top of both screens: a back row, an intro panel and a scrollable tab strip
     * in which the current tool is marked selected.
     */
    private void header(LinearLayout parent, boolean mood) {
        LinearLayout bar = ui.row();
        bar.addView(ui.button(t("‹  返回", "‹  返回", "‹  Back"), false, 16, app::back), new LinearLayout.LayoutParams(-2, -2));
        TextView right = title(t("留一点时间，听见自己", "留一點時間，聽見自己", "A moment to listen to yourself"), 12, NativeMemberSurface.MUTED, false);
        right.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        bar.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
        ui.add(parent, bar, 6, 10);

        LinearLayout hero = ui.column();
        hero.setBackground(ui.gradient(tone(-516085702), tone(-383508430), 20, NativeMemberSurface.LINE));
        app.lift(hero);
        ui.padding(hero, 15, 16, 15, 15);
        TextView kicker = title("WUVEN · A MOMENT FOR YOU", 10, NativeMemberSurface.GOLD, true);
        kicker.setLetterSpacing(0.09f);
        ui.add(hero, kicker, 0, 6);
        heading(hero, t("和自己，好好相处", "和自己，好好相處", "Make time for yourself"), 24, 0, 6);
        paragraph(hero, t("抽一张牌，记一种心情，或从一个小问题开始。",
                "抽一張牌，記一種心情，或從一個小問題開始。",
                "Draw a card, record a mood, or start with a small question."), 0, 0);
        ui.add(parent, hero, 0, 9);

        HorizontalScrollView tabScroll = new HorizontalScrollView(app);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setFillViewport(true);
        LinearLayout tabs = ui.row();
        tabScroll.addView(tabs, new FrameLayout.LayoutParams(-2, -2));
        // Tarot and quiz tabs go through `app.openTool`, while the mood and journal tabs call back
        // into this class, which builds a new form.
        tab(tabs, t("塔罗问心", "塔羅問心", "Tarot reflection"), false, () -> app.openTool("tarot"));
        tab(tabs, moodTitle(), mood, this::openMood);
        tab(tabs, t("自我探索", "自我探索", "Self-discovery"), false, () -> app.openTool("quiz"));
        tab(tabs, journalTitle(), !mood, this::openJournal);
        ui.add(parent, tabScroll, 0, 11);
    }

    /**
     * Tabs are wrap-content with weight 1 inside a fill-viewport scroller, so they spread across
     * the width when they fit and scroll when they don't. Every tab except the first gets a start
     * margin.
     */
    private void tab(LinearLayout row, String label, boolean selected, Runnable action) {
        TextView tab = title(label, 12, colorOf(selected), selected);
        tab.setMinHeight(app.dp(47));
        tab.setMinWidth(app.dp(82));
        tab.setGravity(Gravity.CENTER);
        ui.padding(tab, 9, 5, 9, 5);
        setChip(tab, selected);
        // The selected tab gets no click handler, so tapping the current tool does not reopen it.
        if (!selected) ui.click(tab, "", action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1, 1);
        if (row.getChildCount() != 0) params.setMarginStart(app.dp(5));
        row.addView(tab, params);
    }

    /**
     * Tabs, mood tags and journal prompts all use this helper, so the selected flag, text color
     * and background border are derived from one boolean and stay consistent.
     */
    private void setChip(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(colorOf(selected));
        view.setBackground(ui.ripple(ui.shape(selected
                ? chosen(-1856158892)
                : tone(1815094840),
                selected ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 13), 13));
    }

    private int tone(int colorSurfaceValue) {
        return app.theme().tone(colorSurfaceValue);
    }

    /**
     * Under the `littleGuide` theme the caller's default is used; any other theme supplies its own
     * `chosen()` value and ignores the argument.
     */
    private int chosen(int defaultValue) {
        return app.theme().littleGuide() ? defaultValue : app.theme().chosen();
    }

    private int colorOf(boolean selected) {
        return selected ? NativeMemberSurface.GOLD : NativeMemberSurface.INK;
    }

    /**
     * Zero width with weight 1 gives the cells in a row equal widths; every column after the first
     * gets a 6dp start gap. For example, three prompts in two columns give a full row and a row
     * holding one half-width cell.
     */
    private LinearLayout.LayoutParams nextCell(int column) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (column > 0) params.setMarginStart(app.dp(6));
        return params;
    }

    private String moodTitle() {
        return t("心情签到", "心情簽到", "Mood Check-in");
    }

    private String journalTitle() {
        return t("写一页心事", "寫一頁心事", "Write a private page");
    }

    /**
     * Shared message for failures to reach the identity or records endpoints; the form keeps the
     * entry.
     */
    private String unavailable() {
        return t("暂时无法连接，内容仍在这一页。",
                "暫時無法連線，內容仍在這一頁。",
                "Unable to connect for now. Your entry is still here.");
    }

    private String local(Copy copy) {
        return copy.in(app.locale());
    }

    /**
     * Argument order is simplified Chinese, traditional Chinese, then English; `app.t` picks one.
     */
    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }

    private TextView title(String text, int size, int color, boolean bold) {
        return ui.text(text, size, color, bold);
    }

    private void heading(LinearLayout parent, String text, int size, int top, int bottom) {
        TextView view = ui.serif(text, size);
        view.setAccessibilityHeading(true);
        ui.add(parent, view, top, bottom);
    }

    private void paragraph(LinearLayout parent, String text, int top, int bottom) {
        TextView view = title(text, 13, NativeMemberSurface.MUTED, false);
        view.setLineSpacing(app.dp(3), 1f);
        ui.add(parent, view, top, bottom);
    }

    /**
     * State of one mood or journal screen. Saved and uncertain status are tracked by value through
     * `Entry.same`, so completing identical content again still counts as saved.
     */
    private final class Form {
        final LinearLayout body;
        final boolean isMood;
        /**
         * Holds each selected tag's `zh` key. The linked set keeps tap order, which becomes the
         * `emotions` order sent to the server and compared in `matches`.
         */
        final Set<String> tags = new LinkedHashSet<>();
        final List<TextView> tagViews = new ArrayList<>();
        /**
         * Tile `i` stands for score `i + 1`.
         */
        final List<LinearLayout> moodViews = new ArrayList<>();
        /**
         * Parallel to `JOURNALS` by index; `drawGuide` relies on this to restyle the chips.
         */
        final List<TextView> journalViews = new ArrayList<>();
        /**
         * Current journal prompt. It is resolved in mood mode too, but only read when `isMood` is
         * false.
         */
        Journal prompt;
        int score;
        EditText note;
        TextView moodDescription;
        TextView problem;
        LinearLayout guide;
        LinearLayout result;
        TextView saveButton;
        TextView outcome;
        /**
         * Entry frozen by "Complete" and shown in the result card; null while the user is editing.
         */
        Entry preview;
        /**
         * Null means identity not yet known, an empty string means guest, and anything else is the
         * signed-in user's id.
         */
        String owner;
        /**
         * Set once the server reports a session change; nothing shown resets it, so saving stays
         * disabled for this form.
         */
        boolean ownerChanged;
        /**
         * Last entry the server confirmed as stored.
         */
        Entry saved;
        /**
         * Entry whose POST failed without a response, with `attemptedAt` recording when that
         * request started.
         */
        Entry uncertain;
        Instant attemptedAt;
        boolean saving;
        /**
         * Guards against a second concurrent `/api/me` request; `saveWhenIdentityReady` names the
         * preview that should be saved when the response arrives.
         */
        boolean readingIdentity;
        Entry saveWhenIdentityReady;

        Form(LinearLayout body, boolean isMood, String promptId, Entry restored) {
            this.body = body;
            this.isMood = isMood;
            // A restored draft's prompt overrides the requested one, so a journal draft reopens on
            // the prompt it was written under.
            prompt = journal(restored != null ? restored.promptId : promptId);
            // Setting `preview` makes the result card appear at once when a draft is reopened
            // after sign-in.
            preview = restored;
            if (restored != null) {
                score = restored.score;
                tags.addAll(restored.tags);
            }
        }

        /**
         * Order matters here. The restored note is set before the text watcher is attached, so
         * restoring does not trigger `edited()` and wipe the preview. `result` is created before
         * `showResult()`, and `edited()` checks it for null because the mood form's selection code
         * can run before it exists.
         */
        void render() {
            header(body, isMood);
            LinearLayout card = ui.column();
            ui.padding(card, 15, 18, 15, 16);
            card.setBackground(ui.gradient(tone(-433775311), tone(-417852383), 23, NativeMemberSurface.LINE));
            app.lift(card);
            ui.add(body, card, 0, 16);
            TextView kicker = title(isMood ? "A SMALL CHECK-IN" : "YOUR PRIVATE PAUSE", 10, NativeMemberSurface.GOLD, true);
            kicker.setLetterSpacing(0.09f);
            ui.add(card, kicker, 0, 7);
            heading(card, isMood
                    ? t("今天的你，感觉怎么样？", "今天的你，感覺怎麼樣？", "How are you feeling today?")
                    : t("把心事，慢慢写下来", "把心事，慢慢寫下來", "Give your thoughts room on the page"), 22, 0, 7);
            paragraph(card, isMood
                    ? t("没有应该选的答案，记录最接近此刻的感受就好。",
                    "沒有應該選的答案，記錄最接近此刻的感受就好。",
                    "There is no right answer. Choose what feels closest for you now.")
                    : t("选一个提示，或自由写一页。切换提示会保留你已经写下的内容。",
                    "選一個提示，或自由寫一頁。切換提示會保留你已經寫下的內容。",
                    "Choose a prompt or write freely. Switching prompts keeps what you have already written."), 0, 16);
            if (isMood) moodForm(card); else journalForm(card);
            heading(card, isMood
                    ? t("想为今天留几句话吗？ · 选填", "想為今天留幾句話嗎？ · 選填", "Would you like to write a little? · Optional")
                    : t("你的这一页", "你的這一頁", "Your page"), 15, 18, 8);
            // The mood note is optional and capped at 3000 characters; the journal page is capped
            // at 10000, the same cap the prompt-insert button applies.
            int limit = isMood ? MOOD_NOTE_LIMIT : JOURNAL_NOTE_LIMIT;
            note = new EditText(app);
            note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            note.setGravity(Gravity.TOP | Gravity.START);
            note.setHint(isMood ? t("发生了什么？什么让你更累，或更舒服一点？",
                    "發生了什麼？什麼讓你更累，或更舒服一點？",
                    "What happened? What made you more tired or helped you feel at ease?") : local(prompt.opening));
            note.setTextColor(NativeMemberSurface.INK);
            note.setHintTextColor(NativeMemberSurface.MUTED);
            note.setTextSize(14);
            note.setMinLines(isMood ? 4 : 9);
            note.setMaxLines(isMood ? 8 : 16);
            if (app.theme().littleGuide()) note.setBackground(ui.shape(907087384, NativeMemberSurface.LINE, 12)); else app.field(note);
            ui.padding(note, 12, 11, 12, 11);
            note.setContentDescription(isMood ? t("心情备注", "心情備註", "Mood note") : t("手记正文", "手記正文", "Journal entry"));
            if (preview != null) note.setText(preview.note);
            ui.add(card, note, 0, 4);
            // The counter starts from any restored text; for example, a restored 42-character mood
            // note shows "42/3000".
            TextView count = title(note.length() + "/" + limit, 11, NativeMemberSurface.MUTED, false);
            count.setGravity(Gravity.END);
            ui.add(card, count, 0, 5);
            problem = title("", 13, app.theme().littleGuide() ? -2577994 : app.theme().error(), false);
            problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            problem.setVisibility(View.GONE);
            ui.add(card, problem, 6, 4);
            // Every text change updates the counter and calls `edited()`, which drops the
            // completed preview. This keeps any entry that can be saved identical to what is on
            // screen.
            note.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int added) {
                    count.setText(s.length() + "/" + limit);
                    edited();
                }

                @Override public void afterTextChanged(Editable s) {
                }
            });
            TextView complete = ui.button(isMood ? t("完成这次签到", "完成這次簽到", "Complete this check-in") : t("完成这一页", "完成這一頁", "Finish this page"), true, 20, this::complete);
            ui.add(card, complete, 10, 0);
            result = ui.column();
            ui.add(card, result, 16, 0);
            // Shows the restored preview, or hides the empty result area.
            showResult();
            paragraph(body, t("这些工具用于记录与自我反思。需要一起梳理时，可以预约真人咨询。",
                    "這些工具用於記錄與自我反思。需要一起梳理時，可以預約真人諮詢。",
                    "These tools are for keeping records and reflecting. You can meet a person if you would like to think something through together."), 2, 12);
            // Fetches identity in advance so a later save usually knows the owner without another
            // round trip.
            loadIdentity(false);
        }

        private void moodForm(LinearLayout parent) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            for (int index = 0; index < MOODS.length; index++) {
                // Scores are 1-based; `current` is a per-iteration final copy the click lambda can
                // capture.
                int current = index + 1;
                Mood mood = MOODS[index];
                LinearLayout tile = ui.column();
                tile.setGravity(Gravity.CENTER);
                ui.padding(tile, 1, 9, 1, 8);
                tile.setMinimumHeight(app.dp(85));
                tile.addView(new MoodMark(index), new LinearLayout.LayoutParams(app.dp(26), app.dp(26)));
                TextView name = title(local(mood.brief), 11, NativeMemberSurface.INK, true);
                name.setGravity(Gravity.CENTER);
                name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                ui.add(tile, name, 5, 1);
                TextView score = title((index + 1) + "/5", 10, NativeMemberSurface.MUTED, false);
                score.setGravity(Gravity.CENTER);
                score.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tile.addView(score);
                // The spoken label carries the score and the full mood name because the visible
                // name and score texts are hidden from accessibility.
                ui.click(tile, current + t(" 分，", " 分，", " out of 5, ") + local(mood.name), () -> {
                    this.score = current;
                    selectedMood();
                    edited();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (index > 0) params.setMarginStart(app.dp(5));
                row.addView(tile, params);
                moodViews.add(tile);
            }
            ui.add(parent, row, 0, 7);
            moodDescription = title("", 13, NativeMemberSurface.MUTED, false);
            moodDescription.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(parent, moodDescription, 0, 10);
            // Called only after `moodDescription` exists, since it writes to it; this shows a
            // restored score straight away.
            selectedMood();
            heading(parent, t("哪些词更像你的感受？", "哪些詞更像你的感受？", "Which words feel closest?"), 16, 8, 4);
            paragraph(parent, t("选填 · 最多 5 个", "選填 · 最多 5 個", "Optional · Up to 5"), 0, 6);
            // Four tag columns only on screens wider than 340dp and outside the English locale;
            // English labels always get three.
            boolean wide = app.getResources().getConfiguration().screenWidthDp > 340 && !"en".equals(app.locale());
            int columns = wide ? 4 : 3;
            LinearLayout chips = null;
            for (int index = 0; index < TAGS.length; index++) {
                // A new row starts at column 0; for example, with 3 columns, index 4 lands in the
                // second row's middle cell.
                int column = index % columns;
                if (column == 0) {
                    chips = ui.row();
                    ui.add(parent, chips, 4, 0);
                }
                Copy tag = TAGS[index];
                TextView chip = title(local(tag), 12, colorOf(tags.contains(tag.zh)), false);
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(app.dp(42));
                ui.padding(chip, 4, 4, 4, 4);
                setChip(chip, tags.contains(tag.zh));
                ui.click(chip, local(tag), () -> {
                    // Adding a sixth tag is refused with a message, leaving the selection
                    // unchanged; removing a tag is always allowed.
                    if (!tags.contains(tag.zh) && tags.size() >= TAG_LIMIT) {
                        problem(t("最多选择 5 个感受，也可以在下面继续写。",
                                "最多選擇 5 個感受，也可以在下面繼續寫。",
                                "Choose up to 5 feelings. You can write more below."));
                        return;
                    }
                    // `remove` returning false means the tag was absent, so it is added instead.
                    // All chips are then restyled, using the shared index order of `tagViews` and
                    // `TAGS`.
                    if (!tags.remove(tag.zh)) tags.add(tag.zh);
                    for (int i = 0; i < tagViews.size(); i++) {
                        setChip(tagViews.get(i), tags.contains(TAGS[i].zh));
                    }
                    edited();
                });
                chips.addView(chip, nextCell(column));
                tagViews.add(chip);
            }
        }

        /**
         * Lays out the prompts two per row, then adds a guide panel that `drawGuide` fills in for
         * the current prompt.
         */
        private void journalForm(LinearLayout parent) {
            LinearLayout row = null;
            for (int index = 0; index < JOURNALS.length; index++) {
                int column = index % 2;
                if (column == 0) {
                    row = ui.row();
                    ui.add(parent, row, 5, 0);
                }
                Journal item = JOURNALS[index];
                TextView prompt = title(local(item.title), 12, NativeMemberSurface.INK, false);
                prompt.setGravity(Gravity.CENTER);
                prompt.setMinHeight(app.dp(43));
                ui.padding(prompt, 7, 5, 7, 5);
                ui.click(prompt, "", () -> {
                    // Tapping the current prompt is ignored, so it does not clear a completed
                    // preview. Switching prompts keeps the note text and changes only the hint and
                    // guide, but `edited()` still drops the preview because its `promptId` would
                    // differ.
                    if (this.prompt == item) return;
                    this.prompt = item;
                    drawGuide();
                    note.setHint(local(this.prompt.opening));
                    edited();
                });
                row.addView(prompt, nextCell(column));
                journalViews.add(prompt);
            }
            guide = ui.column();
            ui.padding(guide, 12, 13, 12, 8);
            guide.setBackground(ui.shape(tone(1480668982), NativeMemberSurface.LINE, 15));
            ui.add(parent, guide, 12, 0);
            drawGuide();
        }

        /**
         * Restyles the prompt chips and rebuilds the guide panel from scratch, including a fresh
         * insert button bound to the current prompt.
         */
        private void drawGuide() {
            for (int index = 0; index < JOURNALS.length; index++) {
                setChip(journalViews.get(index), JOURNALS[index] == prompt);
            }
            guide.removeAllViews();
            heading(guide, local(prompt.title), 16, 0, 5);
            paragraph(guide, local(prompt.description), 0, 7);
            ui.add(guide, title(local(prompt.opening), 14, NativeMemberSurface.GOLD, false), 2, 6);
            for (Copy item : prompt.guides) {
                paragraph(guide, "•  " + local(item), 3, 0);
            }
            TextView add = ui.button(t("把提示加入书写区  →",
                    "把提示加入書寫區  →",
                    "Add prompts to my page  →"), false, 16, () -> {
                // The guide is first drawn before the note field is built, so the handler checks
                // that the field exists.
                if (note == null) return;
                String current = note.getText().toString();
                String opening = local(prompt.opening);
                // If the prompt's opening line is already in the text, nothing is appended, so
                // repeated taps do not duplicate the guide.
                if (current.contains(opening)) return;
                StringBuilder addition = new StringBuilder(current);
                // A blank separator line is added only when existing text is non-blank after
                // trimming, so an empty page starts directly with the opening.
                if (!trim(current).isEmpty()) addition.append("\n\n");
                addition.append(opening).append("\n\n");
                for (Copy item : prompt.guides) {
                    addition.append(local(item)).append("\n\n");
                }
                // The result is capped at 10000 characters, the journal limit. The new text fires
                // the watcher, which updates the counter and clears any preview.
                note.setText(prefix(addition.toString(), JOURNAL_NOTE_LIMIT));
                // Moves the caret to the end so the user continues after the inserted prompts.
                note.setSelection(note.length());
            });
            ui.add(guide, add, 10, 0);
        }

        /**
         * Highlights the tile whose 1-based position equals `score`; a score of 0 highlights none
         * and shows the invitation text.
         */
        private void selectedMood() {
            for (int index = 0; index < moodViews.size(); index++) {
                boolean selected = score == index + 1;
                View view = moodViews.get(index);
                view.setSelected(selected);
                view.setBackground(ui.ripple(ui.shape(selected ? chosen(-11650745) : tone(-1171775182),
                        selected ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 12), 12));
            }
            moodDescription.setText(score > 0
                    ? local(MOODS[score - 1].description)
                    : t("点选一个心情，先停下来看看自己。",
                    "點選一個心情，先停下來看看自己。",
                    "Choose a mood and pause for a moment."));
        }

        /**
         * Any change to mood, tags, prompt or text clears the error and the completed preview,
         * hiding the result card until "Complete" is tapped again.
         */
        private void edited() {
            problem("");
            preview = null;
            if (result != null) showResult();
        }

        /**
         * The note is trimmed before validation and storage. A mood needs a score, but its note
         * may be empty; a journal page needs non-blank text.
         */
        private void complete() {
            String text = trim(note.getText().toString());
            if (isMood && score == 0) {
                problem(t("先选一个最接近此刻的心情。", "先選一個最接近此刻的心情。", "Choose the mood closest to how you feel right now."));
                return;
            }
            if (!isMood && text.isEmpty()) {
                problem(t("先写下一句话，再完成这一页。", "先寫下一句話，再完成這一頁。", "Write a sentence before finishing this page."));
                return;
            }
            problem("");
            // Mood entries get an empty `promptId` and journal entries a score of 0, which is how
            // `isMood()` tells them apart. Tags are copied so later taps cannot change the frozen
            // entry.
            preview = new Entry(isMood ? score : 0, new ArrayList<>(tags), !isMood ? prompt.id : "", text);
            InputMethodManager input = app.getSystemService(InputMethodManager.class);
            if (input != null) input.hideSoftInputFromWindow(note.getWindowToken(), 0);
            note.clearFocus();
            showResult();
            // Posted so the result has been laid out and has a width; it then scrolls the first
            // 112dp of the card into view.
            result.post(() -> result.requestRectangleOnScreen(new Rect(0, 0, result.getWidth(), app.dp(112)), false));
        }

        /**
         * Rebuilds the whole card each time, replacing `saveButton` and `outcome`. This also
         * removes any records button, which `showSaveState` adds back when needed.
         */
        private void showResult() {
            result.removeAllViews();
            if (preview == null) {
                result.setVisibility(View.GONE);
                return;
            }
            result.setVisibility(View.VISIBLE);
            ui.padding(result, 10, 12, 10, 10);
            result.setBackground(ui.shape(tone(1663112745), NativeMemberSurface.LINE, 14));
            heading(result, isMood ? t("这一刻，已被你看见", "這一刻，已被你看見", "You’ve noticed this moment")
                    : t("给这一页，留一个位置", "給這一頁，留一個位置", "Make room for this page"), 17, 0, 8);
            if (isMood) {
                // Only mood previews reach this index, and their score is always from 1 to 5.
                Mood mood = MOODS[preview.score - 1];
                ui.add(result, title(local(mood.name) + "  " + preview.score + "/5", 15, NativeMemberSurface.GOLD, true), 0, 4);
                List<String> names = new ArrayList<>();
                // Maps the stored `zh` keys back to localized labels in selection order; keys
                // matching no tag are skipped.
                for (String tag : preview.tags) {
                    for (Copy item : TAGS) if (item.zh.equals(tag)) names.add(local(item));
                }
                if (!names.isEmpty()) paragraph(result, String.join(" · ", names), 0, 5);
                paragraph(result, local(mood.description), 0, 8);
            }
            if (!preview.note.isEmpty()) {
                TextView body = title(preview.note, 14, NativeMemberSurface.INK, false);
                body.setTextIsSelectable(true);
                body.setBackground(ui.shape(tone(1108808220), NativeMemberSurface.LINE, 10));
                ui.padding(body, 10, 9, 10, 9);
                ui.add(result, body, 0, 7);
            }
            paragraph(result, isMood
                    ? t("心情会流动，一条记录只是此刻的一小部分。",
                    "心情會流動，一條紀錄只是此刻的一小部分。",
                    "Feelings change. This record captures one moment.")
                    : t("文字可以不完整，感受也不必立刻有答案。",
                    "文字可以不完整，感受也不必立刻有答案。",
                    "Your writing can be unfinished. The feelings needn’t have answers yet."), 2, 4);
            saveButton = ui.button("", true, 18, this::save);
            ui.add(result, saveButton, 8, 4);
            TextView consultation = ui.button(t("和老师聊聊", "和老師聊聊", "Talk with a consultant"),
                    false, 18, () -> app.select(2));
            ui.add(result, consultation, 4, 5);
            outcome = title("", 12, NativeMemberSurface.MUTED, false);
            outcome.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(result, outcome, 4, 0);
            // Applies the current saved, uncertain or in-flight state to the newly built button
            // and message.
            showSaveState("");
        }

        /**
         * While a request is in flight, later calls only update which preview should be saved. The
         * response saves only if that preview still equals the current one, so an edit made while
         * waiting cancels the save.
         */
        void loadIdentity(boolean forSave) {
            if (forSave) saveWhenIdentityReady = preview;
            if (readingIdentity) return;
            readingIdentity = true;
            app.get("/api/me", me -> {
                boolean shouldSave = saveWhenIdentityReady != null && saveWhenIdentityReady.same(preview);
                saveWhenIdentityReady = null;
                readingIdentity = false;
                // A 200 response with a `user` key decides the owner: the user's id, or an empty
                // string (guest) when the value is not an object. Other responses leave `owner`
                // null, so the next save asks again.
                if (me.optInt("_httpStatus") == 200 && me.has("user")) {
                    JSONObject user = me.optJSONObject("user");
                    owner = user == null ? "" : user.optString("userId");
                    if (shouldSave) save(); else showSaveState("");
                } else if (shouldSave) {
                    showSaveState(unavailable());
                }
            }, e -> {
                readingIdentity = false;
                if (saveWhenIdentityReady != null && saveWhenIdentityReady.same(preview)) {
                    showSaveState(unavailable());
                }
                saveWhenIdentityReady = null;
            });
        }

        /**
         * Order of checks: an unknown identity triggers a lookup that calls back here; a guest's
         * entry is held for sign-in; an entry whose last POST was lost is checked against the
         * server; otherwise a new record is posted.
         */
        private void save() {
            // The entry being saved is captured so later edits do not change what the callbacks record.
            Entry preview = this.preview;
            // Does nothing when there is no completed entry, a request is in flight, the session
            // changed, or this exact content is already saved.
            if (preview == null || saving || ownerChanged || preview.same(saved)) return;
            if (owner == null) {
                showSaveState(t("正在确认登录状态…", "正在確認登入狀態…", "Checking your account…"));
                loadIdentity(true);
                return;
            }
            if (owner.isEmpty()) {
                // Clearing the quiz draft makes `returnToPendingDraft` resume this entry after
                // sign-in.
                pendingQuizDraft = null;
                pendingGuestDraft = preview;
                showSaveState(t("已暂存，登录后可确认保存。",
                        "已暫存，登入後可確認儲存。",
                        "Draft held for you to confirm after signing in."));
                app.openHomeSignIn();
                return;
            }
            // Identical content whose earlier POST got no response is looked up first rather than
            // posted again, so a request the server did receive does not create a duplicate.
            if (preview.same(uncertain)) {
                confirmPriorSave(preview);
                return;
            }
            saving = true;
            showSaveState("");
            // Taken before the request, so the later lookup window starts no later than the server
            // could have created the record.
            Instant started = Instant.now();
            app.memberRequest(owner, "POST", RECORDS, preview.toJson(), response -> {
                saving = false;
                // Counts as saved only with status 201 and a `record` object; any other reply
                // leaves the entry unsaved and the button enabled.
                if (response.optInt("_httpStatus") == 201 && response.optJSONObject("record") != null) {
                    saved = preview;
                    showSaveState("");
                } else if ("session_changed".equals(response.optString("code")) || response.optInt("_httpStatus") == 401) {
                    ownerChanged = true;
                    showSaveState(t("登录状态已更新。请重新打开此工具后再保存。",
                            "登入狀態已更新。請重新開啟此工具後再儲存。",
                            "Your sign-in changed. Reopen this tool to save a new entry."));
                } else {
                    showSaveState(t("没有保存成功，内容仍在这一页。", "沒有儲存成功，內容仍在這一頁。", "Save failed. Your entry is still here."));
                }
            }, failure -> {
                saving = false;
                uncertain = preview;
                attemptedAt = started;
                showSaveState(t("连接中断。再次操作时会先核对记录。",
                        "連線中斷。再次操作時會先核對紀錄。",
                        "The connection was interrupted. The next attempt will check your records first."));
            });
        }

        /**
         * Lists the user's records and accepts the first whose content matches and whose
         * `createdAt` is no earlier than 10 seconds before the attempt began. For example, an
         * attempt starting at second 100 accepts a record stamped 92 but not one stamped 89.
         */
        private void confirmPriorSave(Entry target) {
            saving = true;
            showSaveState("");
            app.memberRequest(owner, "GET", RECORDS, null, response -> {
                saving = false;
                JSONArray records = response.optJSONArray("records");
                if (records == null || response.optInt("_httpStatus") != 200) {
                    showSaveState(unavailable());
                    return;
                }
                for (int i = 0; i < records.length(); i++) {
                    JSONObject item = records.optJSONObject(i);
                    if (item == null || !target.matches(item)) continue;
                    try {
                        // An item whose timestamp cannot be parsed is skipped rather than treated
                        // as a match.
                        if (!Instant.parse(item.optString("createdAt")).isBefore(attemptedAt.minusSeconds(10))) {
                            saved = target;
                            uncertain = null;
                            showSaveState("");
                            return;
                        }
                    } catch (DateTimeParseException ignored) {
                    }
                }
                // When no match is found, `uncertain` stays set, so the next tap checks again
                // instead of posting.
                showSaveState(t("暂时未查到这条记录。可以前往我的记录再次核对。",
                        "暫時未查到這條紀錄。可以前往我的紀錄再次核對。",
                        "This entry hasn’t been found yet. Check again under My records."));
            }, error -> {
                saving = false;
                showSaveState(unavailable());
            });
        }

        /**
         * Does nothing until a preview and its result card exist. A non-empty `override` replaces
         * the default outcome text.
         */
        private void showSaveState(String override) {
            if (preview == null || saveButton == null || outcome == null) return;
            boolean isSaved = preview.same(saved);
            boolean mayCheck = preview.same(uncertain);
            // Disabled after a session change, while a request runs, or once saved; a dimmed alpha
            // shows the disabled state.
            saveButton.setEnabled(!ownerChanged && !saving && !isSaved);
            saveButton.setAlpha(saveButton.isEnabled() ? 1f : 0.68f);
            saveButton.setText(saving ? t("正在处理…", "正在處理…", "Working…")
                    : isSaved ? t("已保存到我的记录", "已儲存到我的紀錄", "Saved to My records")
                    : mayCheck ? t("确认是否已保存", "確認是否已儲存", "Check whether it was saved")
                    : t("保存到我的记录", "儲存到我的紀錄", "Save to My records"));
            outcome.setText(override.isEmpty() ? (isSaved
                    ? t("保存成功，结果仍保留在这里。", "儲存成功，結果仍保留在這裡。", "Saved. The result is still here.")
                    : t("点击保存后才会加入你的记录。", "點擊儲存後才會加入你的紀錄。", "The result is added to your records when you save.")) : override);
            // The tag finds the records link, so it is added at most once per rebuilt card. It
            // appears once the entry is saved or may have been saved.
            TextView existing = (TextView) result.findViewWithTag("personal-records");
            if ((isSaved || mayCheck) && existing == null) {
                TextView records = ui.button(t("前往我的记录", "前往我的紀錄", "Open My records"), false, 15, NativePersonalTools.this::openRecords);
                records.setTag("personal-records");
                ui.add(result, records, 7, 0);
            }
        }

        /**
         * An empty text hides the error line, and any other text shows it; it does nothing before
         * the line is built.
         */
        private void problem(String text) { if (problem != null) { problem.setText(text); problem.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); } }
    }

    /**
     * Draws a line icon for a mood on a 24-by-24 unit grid, choosing its shape from the mood
     * index.
     */
    private final class MoodMark extends View {
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path outline = new Path();
        final int index;

        MoodMark(int index) {
            super(app);
            this.index = index;
            NativeTheme current = app.theme();
            // The first two marks share one color, the middle one has its own, and the last two
            // use `GOLD`. Outside `littleGuide` the middle color is a half mix of the theme's
            // muted and accent colors.
            int color = current.littleGuide() ? (index < 2 ? -2769957
                    : index == 2 ? -2575657 : NativeMemberSurface.GOLD)
                    : (index < 2 ? current.muted
                    : index == 2 ? NativeTheme.mix(current.muted, current.accent, 0.5)
                    : NativeMemberSurface.GOLD);
            line.setColor(color);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(1.4f);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int saved = canvas.save();
            // Scaling lets every coordinate below be written in 24-unit space; for example, a 26dp
            // view scales each unit to about 1.08dp.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            outline.reset();
            // Indexes 0 and 1 share a closed outline with a flat base at y=17. Index 0 also draws
            // three short slanted strokes below it, at x = 7, 12 and 17.
            if (index < 2) {
                outline.moveTo(6, 17); outline.cubicTo(0, 17, 1, 9, 6, 9);
                outline.cubicTo(7, 2, 17, 3, 17, 9); outline.cubicTo(23, 8, 23, 17, 18, 17);
                outline.lineTo(6, 17);
                if (index == 0) for (int x = 7; x <= 17; x += 5) {
                    canvas.drawLine(x, 20, x - 1, 22, line);
                }
            } else if (index == 2) {
                outline.moveTo(20, 16); outline.cubicTo(9, 20, 5, 8, 12, 3);
                outline.cubicTo(-4, 3, 2, 25, 16, 22); outline.cubicTo(18, 21, 20, 19, 20, 16);
            } else if (index == 3) {
                // Index 3 draws a circle of radius 5 with eight rays every 45 degrees, each
                // running from radius 8 to 10.5.
                canvas.drawCircle(12, 12, 5, line);
                for (int ray = 0; ray < 8; ray++) {
                    double angle = ray * Math.PI / 4;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    canvas.drawLine(12 + cos * 8, 12 + sin * 8,
                            12 + cos * 10.5f, 12 + sin * 10.5f, line);
                }
            } else {
                // The last index draws a four-pointed outline whose points sit at the middle of
                // each edge of the grid.
                outline.moveTo(12, 2); outline.quadTo(13, 10, 22, 12);
                outline.quadTo(13, 13, 12, 22); outline.quadTo(10, 13, 2, 12);
                outline.quadTo(10, 10, 12, 2);
            }
            canvas.drawPath(outline, line);
            // Restores the canvas saved before scaling, so the scale does not carry over to later
            // drawing.
            canvas.restoreToCount(saved);
        }
    }

    /**
     * A value snapshot of one completed mood or journal entry; the form compares entries by
     * content rather than identity.
     */
    private static final class Entry {
        final int score;
        final List<String> tags;
        final String promptId;
        final String note;

        Entry(int score, List<String> tags, String promptId, String note) {
            this.score = score;
            this.tags = tags;
            this.promptId = promptId;
            this.note = note;
        }

        /**
         * Journal entries are created with score 0, so any positive score marks a mood entry.
         */
        boolean isMood() { return score > 0; }

        /**
         * A null argument is never equal. Tags are compared as ordered lists, so the same tags
         * picked in a different order make a different entry.
         */
        boolean same(Entry other) {
            return other != null && score == other.score
                    && promptId.equals(other.promptId) && note.equals(other.note)
                    && tags.equals(other.tags);
        }

        /**
         * Mood records carry the score and tags under `payload`; journal records carry the
         * `promptId`. Both titles use the `zh` text whatever the UI locale. The checked
         * `JSONException` is rethrown unchecked so callers need no handler.
         */
        JSONObject toJson() {
            try {
                JSONObject payload = new JSONObject().put("note", note);
                if (isMood()) {
                    payload.put("score", score).put("emotions", new JSONArray(tags));
                    return new JSONObject()
                            .put("kind", "mood")
                            .put("title", "心情签到 · " + MOODS[score - 1].name.zh)
                            .put("summary", moodSummary(score, tags, note))
                            .put("payload", payload);
                }
                return new JSONObject()
                        .put("kind", "journal")
                        .put("title", "手记 · " + journal(promptId).title.zh)
                        .put("summary", prefix(note, 180))
                        .put("payload", payload.put("promptId", promptId));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Mirrors `toJson`: the note must match exactly, then the kind and its own fields.
         * Emotions must match in count and order, so a record holding the same tags reordered does
         * not count.
         */
        boolean matches(JSONObject item) {
            JSONObject saved = item.optJSONObject("payload");
            if (saved == null || !note.equals(saved.optString("note"))) return false;
            if (!isMood()) {
                return "journal".equals(item.optString("kind"))
                        && promptId.equals(saved.optString("promptId"));
            }
            if (!"mood".equals(item.optString("kind"))
                    || score != saved.optInt("score")) return false;
            JSONArray values = saved.optJSONArray("emotions");
            if (values == null || values.length() != tags.size()) return false;
            for (int i = 0; i < tags.size(); i++) {
                if (!tags.get(i).equals(values.optString(i))) return false;
            }
            return true;
        }
    }
}
