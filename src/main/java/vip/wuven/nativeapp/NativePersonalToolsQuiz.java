/*
 * Runs the self-reflection quiz screens: a directory of quiz definitions, a six-question form, a
 * scored result that can be saved to the member's records, and a read-only replay of a saved
 * record. All scoring goes through the tool engine on one shared background thread via run, whose
 * callbacks return to the UI thread only while the activity is alive. Form holds the state of one
 * attempt, and the account id read from /api/me decides whether a result may be posted. Completed
 * carries both the result shown on screen and the exact record body, and that body is later used
 * to recognise a record that is already saved.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePersonalToolsQuiz {
    /**
     * Records endpoint, used for the POST in save and for the GET in confirm.
     */
    private static final String RECORDS = "/api/experiences";
    /**
     * Static and single-threaded, so every engine call from every instance runs one at a time, in
     * the order it was submitted.
     */
    private static final ExecutorService QUIZZES = Executors.newSingleThreadExecutor();
    private final NativeActivity app;
    private final NativePersonalTools tools;
    private final NativeMemberSurface ui;
    private final NativeToolEngine engine;

    NativePersonalToolsQuiz(NativeActivity app, NativePersonalTools tools) {
        this.app = app;
        this.tools = tools;
        ui = new NativeMemberSurface(app);
        engine = new NativeToolEngine(app);
    }

    /**
     * When selectedId equals the id of a loaded definition, that quiz opens by itself once the
     * directory arrives. A null or unknown id only shows the list.
     */
    void open(String selectedId) {
        app.detail(t("自我问卷", "自我問卷", "Self-reflection quizzes"), "library", 1, c -> {
            navigation(c);
            app.heading(c, t("自我问卷", "自我問卷", "Self-reflection quizzes"),
                    t("选一份与你此刻有关的问卷。每份六题，完成后可回看三个维度和下一步建议。",
                            "選一份與你此刻有關的問卷。每份六題，完成後可回看三個維度和下一步建議。",
                            "Choose a quiz for what is on your mind. After six questions, explore three dimensions and a suggested next step."));
            LinearLayout content = ui.column();
            ui.add(c, content, 10, 12);
            loadDirectory(content, selectedId);
        });
    }

    void openSaved(JSONObject record, String ownerId) {
        app.detail(t("问卷记录", "問卷紀錄", "Quiz history"), "library", 1, c -> {
            navigation(c);
            LinearLayout saved = panel();
            ui.add(c, saved, 8, 8);
            app.text(saved, t("正在读取…", "正在讀取…", "Loading…"));
            app.get("/api/me", account -> {
                JSONObject user = account.optJSONObject("user");
                // The replay is refused unless the signed-in account is the record's owner. A
                // non-200 status or a missing user counts as a mismatch.
                if (account.optInt("_httpStatus") != 200 || user == null || !ownerId.equals(user.optString("userId"))) {
                    savedUnavailable(saved);
                    return;
                }
                JSONObject body = new JSONObject();
                // Only quizId and answers are sent, so the scores are recomputed by the engine
                // rather than read back from the record.
                try { body.put("quizId", record.getString("quizId")).put("answers", record.getJSONArray("answers")); }
                catch (JSONException invalid) { savedUnavailable(saved); return; }
                run(body, result -> {
                    // Localised display variants are preferred, and the raw definition or result
                    // is the fallback.
                    JSONObject definition = result.optJSONObject("displayDefinition");
                    if (definition == null) definition = result.optJSONObject("definition");
                    JSONObject outcome = result.optJSONObject("displayResult");
                    if (outcome == null) outcome = result.optJSONObject("result");
                    if (definition == null || outcome == null) { savedUnavailable(saved); return; }
                    saved.removeAllViews();
                    app.heading(saved, definition.optString("title"), definition.optString("frame"));
                    renderScores(saved, outcome, definition.optString("suggestion"));
                    JSONArray answers = array(record, "answers");
                    JSONArray choices = array(definition, "choices");
                    JSONArray questions = array(definition, "questions");
                    ui.add(saved, ui.text(t("当时的答案", "當時的答案", "Your answers"), 16, NativeMemberSurface.GOLD, true), 10, 7);
                    // Answers are matched to questions by index. A missing or out-of-range answer
                    // skips that question: with four choices, an answer of 4 or -1 shows nothing.
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject question = questions.optJSONObject(i);
                        int answer = answers.optInt(i, -1);
                        if (question == null || answer < 0 || answer >= choices.length()) continue;
                        ui.add(saved, ui.text((i + 1) + ". " + question.optString("text"), 13, NativeMemberSurface.INK, true), 4, 3);
                        ui.add(saved, ui.text(choices.optString(answer), 13, NativeMemberSurface.MUTED, false), 0, 6);
                    }
                }, () -> savedUnavailable(saved));
            }, error -> savedUnavailable(saved));
        });
    }

    private void savedUnavailable(LinearLayout saved) {
        saved.removeAllViews();
        app.text(saved, t("暂时无法回看这份问卷。你可返回查看已保存的摘要。",
                "暫時無法回看這份問卷。你可返回查看已儲存的摘要。",
                "This quiz couldn't be opened. You can go back to its saved summary."));
    }

    private void loadDirectory(LinearLayout content, String selectedId) {
        content.removeAllViews();
        app.text(content, t("正在打开问卷…", "正在開啟問卷…", "Opening the quizzes…"));
        // An empty request asks the engine for the directory; run adds the locale before sending
        // it.
        run(new JSONObject(), response -> {
            JSONArray definitions = response.optJSONArray("definitions");
            if (definitions == null || definitions.length() == 0) { directoryFailed(content, selectedId); return; }
            JSONArray displays = response.optJSONArray("displayDefinitions");
            content.removeAllViews();
            Runnable select = null;
            for (int i = 0; i < definitions.length(); i++) {
                JSONObject definition = definitions.optJSONObject(i);
                if (definition == null || definition.optString("id").isEmpty()) continue;
                JSONObject display = displays == null ? null : displays.optJSONObject(i);
                // Displays are paired with definitions by position but used only when the ids
                // agree. If displays[2] has a different id than definitions[2], the raw definition
                // is shown instead.
                if (display == null || !definition.optString("id").equals(display.optString("id"))) display = definition;
                JSONObject displayDefinition = display;
                // The form needs both objects: the quiz id comes from the definition, the visible
                // text from the display.
                Runnable open = () -> openForm(definition, displayDefinition, null);
                if (definition.optString("id").equals(selectedId)) select = open;
                LinearLayout card = panel();
                ui.add(card, ui.text(display.optString("title"), 19, NativeMemberSurface.INK, true), 0, 5);
                ui.add(card, ui.text(display.optString("subtitle"), 14, NativeMemberSurface.GOLD, true), 0, 6);
                ui.add(card, ui.text(display.optString("description"), 14, NativeMemberSurface.MUTED, false), 0, 5);
                ui.add(card, ui.button(t("开始问卷", "開始問卷", "Start quiz"), false, 15, open), 7, 0);
                ui.add(content, card, 0, 10);
            }
            // Runs after all cards are built, and only if the screen is still attached, so a late
            // reply never pushes a quiz over a screen the user has left.
            if (select != null && content.isAttachedToWindow()) select.run();
        }, () -> directoryFailed(content, selectedId));
    }

    private void directoryFailed(LinearLayout content, String selectedId) {
        content.removeAllViews();
        app.text(content, t("问卷暂时无法打开。", "問卷暫時無法開啟。", "The quizzes couldn't be opened."));
        // The retry reuses the same container and selectedId, so auto-open still works on the
        // second attempt.
        ui.add(content, ui.button(t("再试一次", "再試一次", "Try again"), false, 16, () -> loadDirectory(content, selectedId)), 8, 5);
    }

    /**
     * completed is null for a fresh attempt. It is non-null when a finished result is reopened,
     * for example from a sign-in draft.
     */
    private void openForm(JSONObject definition, JSONObject display, Completed completed) {
        app.detail(display.optString("title"), "library", 1, c -> {
            navigation(c);
            app.heading(c, display.optString("title"), display.optString("frame"));
            LinearLayout form = panel();
            ui.add(c, form, 10, 16);
            Form quizForm = new Form(form, definition, display, completed);
            quizForm.render();
            // Reads the owner in advance so the save button shows the right label before anyone
            // taps it.
            quizForm.loadOwner(false);
        });
    }
    /**
     * State of one attempt. Every render() rebuilds the card from these fields, so views must
     * never hold state of their own.
     */
    private final class Form {
        final LinearLayout card;
        final JSONObject definition;
        final JSONObject display;
        final String quizId;
        final JSONArray questions;
        final JSONArray choices;
        /**
         * One slot per question: -1 means unanswered, otherwise the chosen index 0–3.
         */
        final int[] answers;
        Completed completed;
        int question;
        /**
         * Set only when a POST failed in transit. While it is set, save() checks the records
         * instead of posting again.
         */
        Instant attemptedAt;
        boolean calculating;
        boolean saving;
        boolean saved;
        boolean ownerChanged;
        boolean readingOwner;
        String owner;
        /**
         * The result whose save is waiting on an owner lookup. It is compared by identity with
         * completed, so a retake cancels the pending save.
         */
        Completed saveAfterOwner;
        TextView notice;
        TextView saveButton;
        TextView retakeButton;

        Form(LinearLayout card, JSONObject definition, JSONObject display, Completed completed) {
            this.card = card;
            this.definition = definition;
            this.display = display;
            quizId = definition.optString("id");
            questions = array(display, "questions");
            choices = array(display, "choices");
            answers = new int[questions.length()];
            Arrays.fill(answers, -1);
            if (completed != null) {
                this.completed = completed;
                for (int i = 0; i < answers.length; i++) answers[i] = completed.answers.optInt(i, -1);
                // A restored attempt points at the last question. Math.max keeps the index at 0
                // when there are no questions.
                question = Math.max(0, answers.length - 1);
            }
        }

        void render() {
            card.removeAllViews();
            if (completed != null) { renderResult(); return; }
            // The form works only with exactly six questions and four choices, which matches
            // score()'s check that every answer is between 0 and 3.
            if (questions.length() != 6 || choices.length() != 4 || questions.optJSONObject(question) == null) {
                app.text(card, t("这份问卷暂不可用。", "這份問卷暫不可用。", "This quiz is currently unavailable.")); return;
            }
            TextView progressLine = ui.text(t("第 ", "第 ", "Question ") + (question + 1) + " / " + answers.length,
                    12, NativeMemberSurface.GOLD, true);
            progressLine.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(card, progressLine, 0, 6);
            ProgressBar progress = progress(answers.length, question + 1);
            ui.add(card, progress, 0, 16);
            TextView prompt = ui.text(questions.optJSONObject(question).optString("text"), 19, NativeMemberSurface.INK, true);
            prompt.setAccessibilityHeading(true);
            ui.add(card, prompt, 0, 14);
            for (int i = 0; i < choices.length(); i++) {
                final int choice = i;
                // render() replaces every view, including the tapped button. The tag lookup finds
                // its replacement so that focus stays on the chosen option.
                TextView option = ui.button(choices.optString(i), answers[question] == i, 14, () -> {
                    answers[question] = choice;
                    render();
                    View selected = card.findViewWithTag("choice-" + choice);
                    if (selected != null) selected.requestFocus();
                });
                option.setTag("choice-" + i);
                option.setSelected(answers[question] == i);
                option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // While scoring, the choices are disabled so the answers cannot change under the
                // pending request.
                option.setEnabled(!calculating);
                ui.add(card, option, 0, 8);
            }
            LinearLayout navigation = ui.row();
            if (question > 0) {
                TextView back = ui.button(t("上一题", "上一題", "Previous"), false, 16, () -> { question--; render(); });
                back.setEnabled(!calculating);
                LinearLayout.LayoutParams backLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                backLayout.setMarginEnd(app.dp(8));
                navigation.addView(back, backLayout);
            }
            // last is fixed when the buttons are built, so the Next button's action matches the
            // label it shows.
            boolean last = question == answers.length - 1;
            TextView next = ui.button(last ? t("查看结果", "查看結果", "See my result") : t("下一题", "下一題", "Next"),
                    true, 16, () -> { if (last) score(); else { question++; render(); } });
            // Next stays disabled, and is dimmed to 0.48, until the current question has an
            // answer.
            next.setEnabled(answers[question] >= 0 && !calculating);
            next.setAlpha(next.isEnabled() ? 1f : 0.48f);
            navigation.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            ui.add(card, navigation, 8, 0);
            // A new notice view is created on every render, so messages must be set after
            // render(), never before it.
            notice = notice();
            if (calculating) notice.setText(t("正在整理结果…", "正在整理結果…", "Scoring your answers…"));
        }

        private void score() {
            // Blocks a double tap and any re-scoring of a result that is already complete.
            if (calculating || completed != null) return;
            JSONArray clean = new JSONArray();
            for (int answer : answers) {
                // Any unanswered slot (-1) quietly aborts. The disabled Next button normally
                // prevents this.
                if (answer < 0 || answer > 3) return;
                clean.put(answer);
            }
            JSONObject request = new JSONObject();
            try { request.put("quizId", quizId).put("answers", clean); } catch (JSONException invalid) { return; }
            // The flag is set before render so the re-drawn choices and buttons come out disabled.
            calculating = true;
            render();
            run(request, result -> {
                calculating = false;
                JSONObject score = result.optJSONObject("result");
                JSONObject displayScore = result.optJSONObject("displayResult");
                // A result for another quiz id is handled as a failure. A null displayResult is
                // allowed, because Completed falls back to the raw result.
                if (score == null || !quizId.equals(score.optString("quizId"))) { scoreFailed(); return; }
                completed = new Completed(clean, definition, score, displayScore);
                render();
            }, this::scoreFailed);
        }

        private void scoreFailed() {
            calculating = false;
            render();
            // Must come after render(), which replaced the notice view.
            notice.setText(t("暂时无法计分，已保留你的答案。", "暫時無法計分，已保留你的答案。", "Scoring failed. Your answers are still here."));
        }

        private void renderResult() {
            // The scores come from the completed result, while the suggestion comes from this
            // form's display definition.
            renderScores(card, completed.display, display.optString("suggestion"));
            saveButton = ui.button("", true, 16, this::save);
            ui.add(card, saveButton, 10, 6);
            retakeButton = ui.button(t("重做这份问卷", "重做這份問卷", "Retake this quiz"), false, 16, () -> {
                // A retake is ignored while a save is in flight, and saveState also disables the
                // button then. Any late callback is dropped because completed no longer matches.
                if (saving) return;
                Arrays.fill(answers, -1);
                question = 0;
                completed = null;
                saved = false;
                attemptedAt = null;
                render();
            });
            ui.add(card, retakeButton, 0, 7);
            ui.add(card, ui.button(t("回看我的记录", "回看我的紀錄", "See my records"), false, 16, tools::openRecords), 0, 7);
            notice = notice();
            // Sets the label and enabled state of the new buttons, and leaves the notice blank.
            saveState("");
        }

        private TextView notice() {
            TextView view = ui.text("", 13, NativeMemberSurface.MUTED, false);
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(card, view, 5, 0);
            return view;
        }

        void loadOwner(boolean saveAfter) {
            // Records which result asked for the save. The callback saves only if that same result
            // is still current.
            if (saveAfter) saveAfterOwner = completed;
            // Overlapping calls share one request; a later call can only mark a pending save.
            if (readingOwner) return;
            readingOwner = true;
            app.get("/api/me", me -> {
                readingOwner = false;
                boolean save = saveAfterOwner != null && saveAfterOwner == completed;
                saveAfterOwner = null;
                // A user field that is not an object sets owner to "", which counts as signed out.
                // On failure owner stays null, so the next save reads it again.
                if (me.optInt("_httpStatus") == 200 && me.has("user")) {
                    JSONObject user = me.optJSONObject("user");
                    owner = user == null ? "" : user.optString("userId");
                    if (save) { save(); return; }
                    if (completed != null) saveState("");
                } else if (save) saveState(accountUnavailable());
            }, error -> {
                readingOwner = false;
                if (saveAfterOwner != null && saveAfterOwner == completed) saveState(accountUnavailable());
                saveAfterOwner = null;
            });
        }

        private void save() {
            // Nothing happens without a result, during a save, after success, or after the session
            // changed.
            if (completed == null || saving || saved || ownerChanged) return;
            if (owner == null) {
                saveState(t("正在确认登录状态…", "正在確認登入狀態…", "Checking your account…"));
                loadOwner(true);
                return;
            }
            final Completed value = completed;
            // Signed out: the tools get a draft whose callback reopens this form with the same
            // result after sign-in.
            if (owner.isEmpty()) { tools.offerQuizDraft(() -> openForm(definition, display, value)); return; }
            saving = true;
            saveState("");
            // An earlier POST that broke off may still have been stored, so the records are
            // checked instead of risking a duplicate.
            if (attemptedAt != null) { confirm(value); return; }
            Instant writeStarted = Instant.now();
            app.memberRequest(owner, "POST", RECORDS, value.request, response -> {
                saving = false;
                // A retake during the request replaced completed, so this reply belongs to an old
                // result and is dropped.
                if (completed != value) return;
                // Success needs both a 201 status and a returned record.
                saved = response.optInt("_httpStatus") == 201 && response.optJSONObject("record") != null;
                // A 401 or a session_changed code sets ownerChanged, which keeps save disabled on
                // this form from then on.
                boolean changed = response.optInt("_httpStatus") == 401 || "session_changed".equals(response.optString("code"));
                ownerChanged = changed;
                saveState(saved ? "" : changed ? accountUnavailable()
                        : t("没能保存，结果仍在这一页。", "未能儲存，結果仍在這一頁。", "Save failed. Your result is still here."));
            }, error -> {
                saving = false;
                if (completed != value) return;
                // The time stored is when the write began, not when it failed, so confirm's window
                // covers the whole attempt.
                attemptedAt = writeStarted;
                saveState(t("连接中断。下次操作会先核对记录。", "連線中斷。下次操作會先核對紀錄。",
                        "The connection was interrupted. The next attempt will check your records first."));
            });
        }

        private void confirm(Completed value) {
            app.memberRequest(owner, "GET", RECORDS, null, response -> {
                saving = false;
                if (completed != value) return;
                if (response.optInt("_httpStatus") != 200) { saveState(accountUnavailable()); return; }
                JSONArray records = array(response, "records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record == null || !value.matches(record)) continue;
                    try {
                        // A matching record counts if it was created no earlier than 10 seconds
                        // before the attempt. Created at T−4s it counts; at T−11s it is treated as
                        // an older save of the same answers. An unparseable createdAt is skipped.
                        if (!Instant.parse(record.optString("createdAt")).isBefore(attemptedAt.minusSeconds(10))) {
                            saved = true;
                            saveState("");
                            return;
                        }
                    } catch (DateTimeParseException ignored) {}
                }
                // With no match, saved stays false and attemptedAt stays set, so the button keeps
                // offering to check the save status.
                saveState(t("暂时未查到这条记录，可到我的记录再次核对。",
                        "暫時未查到這條紀錄，可到我的紀錄再次核對。",
                        "No matching entry yet. You can check again under My records."));
            }, error -> { saving = false; if (completed == value) saveState(t("暂时无法核对保存状态。", "暫時無法核對儲存狀態。", "The save status couldn't be verified.")); });
        }

        private void saveState(String text) {
            if (completed == null || saveButton == null) return;
            // Enabled state is derived entirely from the flags, so every path can just call
            // saveState after it changes them.
            saveButton.setEnabled(!saving && !saved && !ownerChanged);
            retakeButton.setEnabled(!saving);
            saveButton.setAlpha(saveButton.isEnabled() ? 1f : .54f);
            // Label priority: saved, then working, then signed out (owner ""), then a pending
            // check, then the plain save label. A null owner falls through to the plain label.
            saveButton.setText(saved ? t("已保存到我的记录", "已儲存到我的紀錄", "Saved to my records")
                    : saving ? t("正在处理…", "正在處理…", "Working…")
                    : "".equals(owner) ? t("登录后保存结果", "登入後儲存結果", "Sign in to save")
                    : attemptedAt != null ? t("核对保存状态", "核對儲存狀態", "Check save status")
                    : t("保存到我的记录", "儲存到我的紀錄", "Save to my records"));
            // An empty text only clears a message that is already showing.
            if (!text.isEmpty() || notice.getText().length() > 0) notice.setText(text);
        }
    }

    /**
     * score may be the display result or the raw result. Both need headline, summary, dimensions
     * and scoringNote.
     */
    private void renderScores(LinearLayout target, JSONObject score, String suggestion) {
        ui.add(target, ui.text(score.optString("headline"), 20, NativeMemberSurface.GOLD, true), 0, 6);
        ui.add(target, ui.text(score.optString("summary"), 14, NativeMemberSurface.INK, false), 0, 9);
        JSONArray dimensions = array(score, "dimensions");
        for (int i = 0; i < dimensions.length(); i++) {
            JSONObject dimension = dimensions.optJSONObject(i);
            if (dimension == null) continue;
            String marker = dimension.optInt("score") + " / " + dimension.optInt("maxScore");
            LinearLayout row = ui.column();
            ui.padding(row, 11, 9, 11, 10);
            row.setBackground(ui.shape(app.theme().tone(0x533B2C49), NativeMemberSurface.LINE, 12));
            ui.add(row, ui.text(dimension.optString("label") + "  " + marker, 15, NativeMemberSurface.GOLD, true), 0, 4);
            // Each bar's maximum is the dimension's maxScore, so 4 of 8 fills half the bar.
            ui.add(row, progress(dimension.optInt("maxScore"), dimension.optInt("score")), 0, 8);
            ui.add(row, ui.text(dimension.optString("explanation"), 13, NativeMemberSurface.INK, false), 0, 0);
            ui.add(target, row, 0, 8);
        }
        ui.add(target, ui.text(t("可以先试试", "可以先試試", "A step to try"), 15, NativeMemberSurface.GOLD, true), 8, 5);
        ui.add(target, ui.text(suggestion, 14, NativeMemberSurface.INK, false), 0, 10);
        TextView method = ui.text(score.optString("scoringNote"), 13, NativeMemberSurface.MUTED, false);
        // The scoring note starts hidden. The toggle flips it and mirrors the state in
        // setSelected.
        method.setVisibility(View.GONE);
        TextView toggle = ui.button(t("查看计分方法", "查看計分方法", "How scoring works"), false, 15, () -> {
            boolean show = method.getVisibility() != View.VISIBLE;
            method.setVisibility(show ? View.VISIBLE : View.GONE);
            method.setSelected(show);
        });
        ui.add(target, toggle, 2, 6);
        ui.add(target, method, 0, 5);
    }
    private void run(JSONObject request, Consumer<JSONObject> success, Runnable failure) {
        // This changes the caller's object by adding the locale. If that fails, failure runs at
        // once on the calling thread.
        try { request.put("locale", app.locale()); } catch (JSONException ignored) { failure.run(); return; }
        QUIZZES.execute(() -> {
            try {
                JSONObject result = engine.run("quiz", request);
                // Results are dropped once the activity is destroyed, so callbacks never touch
                // views that are gone.
                app.runOnUiThread(() -> { if (!app.isDestroyed()) success.accept(result); });
            } catch (RuntimeException | JSONException error) {
                app.runOnUiThread(() -> { if (!app.isDestroyed()) failure.run(); });
            }
        });
    }

    private void navigation(LinearLayout content) {
        LinearLayout row = ui.row();
        // -2 is WRAP_CONTENT for both width and height.
        row.addView(ui.button(t("‹  返回", "‹  返回", "‹  Back"), false, 16, app::back), new LinearLayout.LayoutParams(-2, -2));
        ui.add(content, row, 4, 9);
    }

    private LinearLayout panel() {
        LinearLayout panel = ui.column();
        ui.padding(panel, 14, 15, 14, 13);
        panel.setBackground(ui.gradient(app.theme().tone(0xE6251D31), app.theme().tone(0xE7181421), 20, NativeMemberSurface.LINE));
        app.lift(panel);
        return panel;
    }

    private ProgressBar progress(int maximum, int value) {
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum is held at 1 or more, so a maxScore of 0 gives a valid, empty bar.
        bar.setMax(Math.max(1, maximum));
        bar.setProgress(value);
        bar.setProgressTintList(ColorStateList.valueOf(NativeMemberSurface.GOLD));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(app.theme().littleGuide() ? Color.argb(52, 227, 194, 153)
                : NativeTheme.alpha(NativeMemberSurface.GOLD, .22)));
        // Hidden from accessibility because the text next to it already states the same numbers.
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return bar;
    }

    private String accountUnavailable() {
        return t("暂时无法确认登录状态。", "暫時無法確認登入狀態。", "Your sign-in couldn't be confirmed.");
    }

    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }

    /**
     * A missing or non-array field becomes an empty array, so callers can loop without null
     * checks.
     */
    private static JSONArray array(JSONObject source, String name) {
        JSONArray value = source.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    /**
     * A scored result together with the record body to POST. matches() compares saved records
     * against that body.
     */
    private static final class Completed {
        final JSONObject display;
        final JSONObject request = new JSONObject();
        final JSONArray answers;

        Completed(JSONArray answers, JSONObject definition, JSONObject result, JSONObject displayResult) {
            this.answers = answers;
            // The raw result stands in when there is no display result.
            display = displayResult == null ? result : displayResult;
            List<String> dimensions = new ArrayList<>();
            JSONArray scores = array(result, "dimensions");
            for (int i = 0; i < scores.length(); i++) {
                JSONObject dimension = scores.optJSONObject(i);
                if (dimension == null) continue;
                String label = dimension.optString("label");
                dimensions.add(label + " " + dimension.optInt("score") + "/" + dimension.optInt("maxScore"));
            }
            try {
                // The summary joins the headline and the raw dimension scores. Headline H with A
                // 3/6 and B 2/6 gives "H。A 3/6；B 2/6".
                request.put("kind", "quiz")
                        .put("title", definition.getString("title"))
                        .put("summary", result.optString("headline") + "。" + String.join("；", dimensions))
                        .put("payload", new JSONObject().put("quizId", result.getString("quizId")).put("answers", answers));
            } catch (JSONException invalid) {
                // A definition without a title or a result without a quizId cannot form a record,
                // so it is thrown as an IllegalArgumentException.
                throw new IllegalArgumentException("Incomplete quiz result", invalid);
            }
        }

        boolean matches(JSONObject record) {
            // A record matches only if its kind, its quizId and every answer in order are the
            // same.
            if (!"quiz".equals(record.optString("kind"))) return false;
            JSONObject expectedPayload = request.optJSONObject("payload");
            JSONObject savedPayload = record.optJSONObject("payload");
            if (expectedPayload == null || savedPayload == null
                    || !expectedPayload.optString("quizId").equals(savedPayload.optString("quizId"))) return false;
            JSONArray saved = array(savedPayload, "answers");
            if (saved.length() != answers.length()) return false;
            // Different fallbacks so that missing answers on either side never count as equal.
            for (int i = 0; i < answers.length(); i++) {
                if (saved.optInt(i, -1) != answers.optInt(i, -2)) return false;
            }
            return true;
        }
    }

}
