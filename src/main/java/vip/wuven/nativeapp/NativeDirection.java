/*
 * Runs a guided note-taking flow of one kind ("decision", "exploration" or "context") on a detail
 * screen, and the static read renders a saved payload back as read-only sections. open seeds
 * values and builds the screen, and render then rebuilds the stage for the current step. Each
 * render makes fresh inputs, so capture must copy them into values before any step change,
 * hand-off, date pick or save; values is the only state that survives a re-render. A save first
 * resolves the signed-in user through /api/me. It then either reuses an already confirmed
 * identical save, checks an earlier unconfirmed POST by listing records, or POSTs anew.
 */
package vip.wuven.nativeapp;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDirection {
    private static final String RECORDS = "/api/experiences";
    /**
     * Indexed by selected on the exploration page, so the order must match the four spinner labels
     * given to pick in explore.
     */
    private static final String[] MODES = {"organize", "answer", "perspective", "deepen"};
    /**
     * Indexed by selected on the context page, in the same order as the two source labels in
     * context.
     */
    private static final String[] SOURCES = {"self", "external_ai"};

    private final NativeActivity app;
    /**
     * Survives every re-render and holds trimmed text keyed like the inputs, plus exploredAt; a
     * missing key reads as "" through value.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Holds only the inputs of the step on screen, because render clears it; keys match those in
     * values.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private String kind;
    /**
     * Takes the values 0 to 2 for decision and exploration and picks both the page and the section
     * title; context ignores it.
     */
    private int step;
    /**
     * Spinner index shared by the exploration mode and the context source, since one instance only
     * has one kind; request uses it to index MODES or SOURCES.
     */
    private int selected;
    private LinearLayout stage;
    private Spinner selection;
    private Button save;
    private TextView feedback;
    /**
     * Set from the moment a save starts until finish, so repeated taps and stepping back are
     * ignored meanwhile.
     */
    private boolean saving;
    /**
     * Owner resolved for the save in progress, copied to lastSavedOwner once the save is
     * confirmed.
     */
    private String saveOwner;
    private String lastSavedOwner;
    /**
     * JSON text of the last confirmed body, compared with the next body to avoid posting identical
     * content twice.
     */
    private String lastSaved;
    private String uncertainOwner;
    /**
     * Body of a POST whose outcome is unknown; while set, an identical later save is verified
     * against the server rather than posted again.
     */
    private JSONObject uncertain;
    /**
     * Local time of the last POST, the lower bound (minus 5,000 ms) that a matching record's
     * createdAt must meet in verify.
     */
    private long attemptedAt;

    NativeDirection(NativeActivity app) {
        this.app = app;
    }

    /**
     * Only non-empty fields produce a label and text pair; any other kind shows just nextStep, and
     * a null payload shows nothing.
     */
    static void read(NativeActivity app, LinearLayout content, String kind, JSONObject payload) {
        if (payload == null) {
            return;
        }
        if ("decision".equals(kind)) {
            readLine(app, content, payload, "priority", app.t("最在意", "最在意", "What mattered"));
            for (String option : new String[] {"A", "B"}) {
                readLine(app, content, payload, "option" + option, app.t("选项", "選項", "Option") + " " + option);
                readLine(app, content, payload, "gains" + option, app.t("可能得到", "可能得到", "Potential gains"));
                readLine(app, content, payload, "costs" + option, app.t("需要承担", "需要承擔", "Potential costs"));
            }
            readLine(app, content, payload, "missing", app.t("还需确认", "還需確認", "Still to verify"));
        } else if ("exploration".equals(kind)) {
            readLine(app, content, payload, "facts", app.t("已知事实", "已知事實", "Known facts"));
            readLine(app, content, payload, "feelings", app.t("感受与需要", "感受與需要", "Feelings and needs"));
            readLine(app, content, payload, "unknowns", app.t("仍待确认", "仍待確認", "Still to verify"));
        } else if ("context".equals(kind)) {
            readLine(app, content, payload, "exploredAt", app.t("探索日期", "探索日期", "Date of reflection"));
            readLine(app, content, payload, "note", app.t("我的摘要", "我的摘要", "My reflection"));
            readLine(app, content, payload, "original", app.t("选填原文", "選填原文", "Source notes"));
        }
        readLine(app, content, payload, "nextStep", app.t("下一步", "下一步", "Next step"));
    }

    private static void readLine(NativeActivity app, LinearLayout content, JSONObject record, String key, String label) {
        // optString gives "" for a missing key, so absent and empty fields are both skipped.
        String value = record.optString(key);
        if (!value.isEmpty()) {
            app.section(content, label);
            app.text(content, value);
        }
    }

    void open(String kind, String question) {
        this.kind = kind;
        if (question != null) {
            // Capped at 500 characters, the same length the question input allows.
            values.put("question", limit(question.trim(), 500));
        }
        if ("context".equals(kind)) {
            // Default date is today in a fixed zone, in ISO form, which selectDate later parses
            // back with LocalDate.parse.
            values.put("exploredAt", LocalDate.now(ZoneId.of("Asia/Kuala_Lumpur")).toString());
        }
        String title = "decision".equals(kind)
            ? t("是非选择", "是非選擇", "Weigh a Choice")
            : "context".equals(kind) ? t("探索摘要", "探索摘要", "Exploration summary") : t("心境探寻", "心境探尋", "Explore your thoughts");
        // The callback builds the heading, the daily ask for decisions, then the stage column that
        // every later render empties and refills.
        app.detail(title, "library", 1, content -> {
            app.heading(content, title, "decision".equals(kind)
                ? t("把选项放在眼前，把决定留在自己手里。", "把選項放在眼前，把決定留在自己手裡。", "Lay out the options and make the decision for yourself.")
                : t("可以先整理，也可以带着问题与梧梧聊。", "可以先整理，也可以帶著問題與梧梧聊。", "Make your own notes or take your question to Wuwu."));
            if ("decision".equals(kind)) {
                new NativeDailyAsk(app).render(content, "decision", this::handOff);
            }
            content.addView(stage = app.column());
            render();
        });
    }

    /**
     * fields and selection are reset because their views are removed below; values is left alone,
     * so the new inputs are refilled from it.
     */
    private void render() {
        fields.clear();
        selection = null;
        stage.removeAllViews();
        LinearLayout panel = app.panel(stage);
        if ("decision".equals(kind)) {
            decision(panel);
        } else if ("context".equals(kind)) {
            context(panel);
        } else {
            explore(panel);
        }
    }

    private void decision(LinearLayout panel) {
        // The title array is indexed by step, so step must stay within 0 to 2; next is offered
        // only on steps 0 and 1, and previous only above 0.
        app.section(panel, new String[] {t("说清选择", "說清選擇", "Name the choice"), t("看见取舍", "看見取捨", "Compare the trade-offs"),
            t("留下一步", "留下一步", "Choose a next step")}[step]);
        if (step == 0) {
            question(panel, t("我正在决定什么？", "我正在決定什麼？", "What am I deciding?"));
            field(panel, "optionA", t("选项 A", "選項 A", "Option A"), 500);
            field(panel, "optionB", t("选项 B", "選項 B", "Option B"), 500);
            field(panel, "priority", t("最在意什么？", "最在意什麼？", "What matters most?"), 3_000);
            // Step 0 blocks advancing until question and both options are filled; priority stays
            // optional.
            app.action(panel, t("继续，看见取舍", "繼續，看見取捨", "Compare the trade-offs"), () -> next("question", "optionA", "optionB"));
        } else if (step == 1) {
            for (String side : new String[] {"A", "B"}) {
                app.section(panel, side + " · " + value("option" + side));
                field(panel, "gains" + side, t("可能得到什么？", "可能得到什麼？", "What could I gain?"), 3_000);
                field(panel, "costs" + side, t("需要承担什么代价？", "需要承擔什麼代價？", "What could it cost?"), 3_000);
            }
            field(panel, "missing", t("还有哪些事实需要确认？", "還有哪些事實需要確認？", "What still needs to be verified?"), 3_000);
            field(panel, "nextStep", t("可以先试的一小步", "可以先試的一小步", "One small step to try"), 3_000);
            // No required keys here, so gains, costs and next step may all be left blank.
            app.action(panel, t("看看选择地图", "看看選擇地圖", "See the choice map"), this::next);
        } else {
            app.section(panel, value("question"));
            entry(panel, t("最在意", "最在意", "What matters"), "priority");
            for (String side : new String[] {"A", "B"}) {
                app.section(panel, side + " · " + value("option" + side));
                entry(panel, t("可能得到", "可能得到", "Potential gains"), "gains" + side);
                entry(panel, t("需要承担", "需要承擔", "Potential costs"), "costs" + side);
            }
            entry(panel, t("仍待确认", "仍待確認", "Still to verify"), "missing");
            entry(panel, t("下一小步", "下一小步", "One small step"), "nextStep");
            saveButton(panel, t("保存这次选择", "儲存這次選擇", "Save this choice"));
            app.card(panel, t("与老师一起梳理", "與老師一起梳理", "Talk it through with an expert"), "", () -> app.select(2));
        }
        if (step > 0) {
            app.card(panel, t("上一步", "上一步", "Previous"), "", this::previous);
        }
    }

    private void explore(LinearLayout panel) {
        if (step == 0) {
            question(panel, t("这次，你最想弄清什么？", "這次，你最想弄清什麼？", "What would you most like to understand?"));
            // capture runs first so the question passed on is the text currently typed, not the
            // last stored value.
            app.action(panel, t("带着这个问题，和梧梧聊聊", "帶著這個問題，和梧梧聊聊", "Take this question to Wuwu"), () -> {
                capture();
                app.openWuwu(value("question"));
            });
            app.card(panel, t("我想先自行整理", "我想先自行整理", "Make my own notes first"), "", () -> next("question"));
            app.card(panel, t("其实，我正在做一个选择", "其實，我正在做一個選擇", "I’m trying to make a choice"), "", () -> {
                capture();
                // Starts a separate decision flow in a new instance, seeded with the question;
                // this instance keeps its own state.
                new NativeDirection(app).open("decision", value("question"));
            });
        } else if (step == 1) {
            pick(panel, t("整理方式", "整理方式", "Reflection approach"), t("帮我整理", "幫我整理", "Help me organize"), t("先给我答案", "先給我答案", "A direct perspective"),
                t("换个角度", "換個角度", "Another perspective"), t("深入看看", "深入看看", "Explore further"));
            field(panel, "facts", t("已经发生、可以核对的事实", "已經發生、可以核對的事實", "Facts you can verify"), 3_000);
            field(panel, "feelings", t("感受与需要", "感受與需要", "Feelings and needs"), 3_000);
            field(panel, "unknowns", t("仍待确认", "仍待確認", "Still to verify"), 3_000);
            field(panel, "nextStep", t("下一步", "下一步", "Next step"), 3_000);
            app.action(panel, t("整理成一份摘要", "整理成一份摘要", "Review my notes"), this::next);
        } else {
            app.section(panel, value("question"));
            entry(panel, t("已知事实", "已知事實", "What I know"), "facts");
            entry(panel, t("感受与需要", "感受與需要", "Feelings and needs"), "feelings");
            entry(panel, t("仍待确认", "仍待確認", "Still to verify"), "unknowns");
            entry(panel, t("下一步", "下一步", "Next step"), "nextStep");
            saveButton(panel, t("保存这次探寻", "儲存這次探尋", "Save my reflection"));
            app.card(panel, t("复制给自己的 AI", "複製給自己的 AI", "Copy for your own AI"), "", this::copy);
        }
        if (step > 0) {
            app.card(panel, t("上一步", "上一步", "Previous"), "", this::previous);
        }
    }

    /**
     * A single page with no steps, so step is never read here.
     */
    private void context(LinearLayout panel) {
        field(panel, "title", t("探索主题", "探索主題", "Topic"), 120);
        // The button label shows the stored date, and tapping it opens the picker.
        app.action(panel, value("exploredAt"), this::selectDate).setContentDescription(t("探索日期", "探索日期", "Date of reflection") + " · " + value("exploredAt"));
        pick(panel, t("摘要来源", "摘要來源", "Source"), t("我自己的整理", "我自己的整理", "My own notes"), t("我从自己的 AI 带回", "我從自己的 AI 帶回", "Notes from my own AI"));
        field(panel, "note", t("这次，我理解到什么？", "這次，我理解到什麼？", "What did I understand?"), 3_000);
        field(panel, "nextStep", t("之后想探索的方向", "之後想探索的方向", "What I’d like to explore next"), 3_000);
        field(panel, "original", t("原文或补充（选填）", "原文或補充（選填）", "Optional source notes"), 10_000);
        saveButton(panel, t("保存到我的脉络", "儲存到我的脈絡", "Save to My Threads"));
    }

    /**
     * capture runs first so render does not lose typed text; the generated text only fills an
     * empty question and is capped at 500 characters.
     */
    private void handOff(String text) {
        capture();
        String generated = text == null ? "" : text.trim();
        if (value("question").isEmpty() && !generated.isEmpty()) {
            values.put("question", limit(generated, 500));
        }
        render();
        // Posted so the reveal runs after the rebuilt stage has been laid out.
        stage.post(() -> NativeDailyAsk.reveal(stage, true));
    }

    /**
     * DatePickerDialog counts months from 0, so March arrives as 2 and is stored as month 3, and
     * the stored month is lowered by one when the dialog opens.
     */
    private void selectDate() {
        capture();
        LocalDate date = LocalDate.parse(value("exploredAt"));
        new DatePickerDialog(app, (dialog, year, month, day) -> {
            values.put("exploredAt", LocalDate.of(year, month + 1, day).toString());
            render();
        }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
    }

    /**
     * The new spinner starts at selected and is kept in selection so capture can read the user's
     * choice.
     */
    private void pick(LinearLayout panel, String label, String... options) {
        app.section(panel, label);
        selection = new Spinner(app, Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selection.setAdapter(adapter);
        selection.setSelection(selected);
        selection.setContentDescription(label);
        panel.addView(selection);
    }

    private void question(LinearLayout panel, String prompt) {
        field(panel, "question", prompt, 500);
    }

    /**
     * LengthFilter caps typed and pasted input at limit characters, and registering the input in
     * fields lets capture and required find it.
     */
    private void field(LinearLayout panel, String key, String label, int limit) {
        app.text(panel, label);
        EditText input = app.input(panel, label,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2);
        input.setMaxLines(5);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        input.setText(value(key));
        fields.put(key, input);
    }

    private void entry(LinearLayout panel, String label, String key) {
        app.text(panel, label);
        // An empty value shows a placeholder instead of a blank line.
        app.text(panel, value(key).isEmpty() ? t("暂时留白", "暫時留白", "Open for now") : value(key));
    }

    private void capture() {
        // Only the inputs now on screen are copied, so values entered on other steps keep their
        // earlier text.
        fields.forEach((key, input) -> values.put(key, input.getText().toString().trim()));
        if (selection != null) {
            // getSelectedItemPosition can return -1 when nothing is selected; clamping to 0 keeps
            // MODES[selected] and SOURCES[selected] in range.
            selected = Math.max(0, selection.getSelectedItemPosition());
        }
    }

    /**
     * Stops at the first empty key, sets an error on it and focuses it. Every key must have an
     * input on the current page, or fields.get returns null.
     */
    private boolean required(String... keys) {
        for (String key : keys) {
            if (value(key).isEmpty()) {
                fields.get(key).setError(t("请先填写这一项", "請先填寫這一項", "Please complete this field"));
                fields.get(key).requestFocus();
                return false;
            }
        }
        return true;
    }

    private void next(String... required) {
        capture();
        // Inputs are captured before the check, so what is validated is the text on screen, and
        // step only moves when every required key is filled.
        if (required(required)) {
            step++;
            showStep();
        }
    }

    /**
     * Edits are kept even when the move is refused; while a save is running the page stays put, so
     * the save button and feedback that finish updates remain on screen.
     */
    private void previous() {
        capture();
        if (saving) {
            return;
        }
        step--;
        showStep();
    }

    private void showStep() {
        render();
        // After layout, brings the top 54 dp of the stage into view so the new step starts
        // visible.
        stage.post(() -> stage.requestRectangleOnScreen(new Rect(0, 0, stage.getWidth(), app.dp(54)), false));
    }

    /**
     * Marking feedback as a polite live region lets screen readers announce save and copy results.
     */
    private void saveButton(LinearLayout panel, String label) {
        feedback = app.label("", 13, NativeLibraryArt.GOLD, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(feedback);
        save = app.action(panel, label, this::save);
    }

    /**
     * Builds the envelope {kind, title, summary, payload}. Any kind other than decision or context
     * is saved as "exploration". Title is capped at 120 and summary at 1,000; a blank summary
     * falls back to the title. For example, an exploration with empty feelings and next step gives
     * the summary "", so the question becomes the summary.
     */
    private JSONObject request() {
        String title = value("question");
        String summary;
        JSONObject payload;
        String saved = kind;
        if ("context".equals(saved)) {
            title = value("title");
            summary = value("note");
            payload = NativeAuth.json("source", SOURCES[selected], "exploredAt", value("exploredAt"), "note", summary, "original", value("original"), "nextStep", value("nextStep"));
        } else if ("decision".equals(saved)) {
            summary = "A · " + value("optionA") + "   B · " + value("optionB") + "   " + value("nextStep");
            payload = NativeAuth.json("question", title, "optionA", value("optionA"), "optionB", value("optionB"), "priority", value("priority"),
                "gainsA", value("gainsA"), "costsA", value("costsA"), "gainsB", value("gainsB"), "costsB", value("costsB"), "missing", value("missing"), "nextStep", value("nextStep"));
        } else {
            saved = "exploration";
            summary = value("feelings") + (value("nextStep").isEmpty() ? "" : " · " + value("nextStep"));
            payload = NativeAuth.json("question", title, "mode", MODES[selected], "facts", value("facts"), "feelings", value("feelings"), "unknowns", value("unknowns"), "nextStep", value("nextStep"));
        }
        return NativeAuth.json("kind", saved, "title", limit(title, 120), "summary", limit(summary.trim().isEmpty() ? title : summary, 1_000), "payload", payload);
    }

    /**
     * Only context checks required fields here, because the other kinds were checked on earlier
     * steps. The body is built before any network call, so edits made during the request are not
     * included.
     */
    private void save() {
        if (saving) {
            return;
        }
        capture();
        if ("context".equals(kind) && !required("title", "note")) {
            return;
        }
        JSONObject body = request();
        saving = true;
        save.setEnabled(false);
        app.get("/api/me", response -> {
            JSONObject user = response.optJSONObject("user");
            String owner = user == null ? "" : user.optString("userId");
            // A 401, or a 200 that has no userId, is treated as signed out; tapping the feedback
            // then opens sign-in until a later success clears the listener.
            if (response.optInt("_httpStatus") == 401 || (response.optInt("_httpStatus") == 200 && owner.isEmpty())) {
                finish(t("请先登录，再回到这页保存。", "請先登入，再回到這頁儲存。", "Sign in, then return here to save."));
                feedback.setOnClickListener(ignored -> app.openHomeSignIn());
            } else if (response.optInt("_httpStatus") != 200) {
                failed();
            } else if (!stage.isAttachedToWindow()) {
                finish("");
            } else {
                feedback.setOnClickListener(null);
                saveOwner = owner;
                // An identical body already confirmed for this owner is reported as saved without
                // a second POST.
                if (owner.equals(lastSavedOwner) && body.toString().equals(lastSaved)) {
                    saved(body);
                } else if (uncertain != null && owner.equals(uncertainOwner) && body.toString().equals(uncertain.toString())) {
                    verify(owner, body);
                } else {
                    write(owner, body);
                }
            }
        }, ignored -> failed());
    }

    /**
     * The body is marked uncertain before the request, so a lost response leads the next identical
     * save into verify. Only 201 counts as success. Any other status below 500 clears the mark as
     * a definite failure, while 5xx responses and transport errors keep it.
     */
    private void write(String owner, JSONObject body) {
        uncertain = body;
        uncertainOwner = owner;
        attemptedAt = System.currentTimeMillis();
        app.memberRequest(owner, "POST", RECORDS, body, response -> {
            if (response.optInt("_httpStatus") == 201) {
                saved(body);
            } else {
                if (response.optInt("_httpStatus") < 500) {
                    uncertain = null;
                }
                failed();
            }
        }, ignored -> failed());
    }

    /**
     * Looks for a record with the same kind and title, a createdAt no earlier than 5,000 ms before
     * attemptedAt, and an equal payload. A match is reported as saved, no match posts again
     * through write, and a failed listing keeps uncertain set.
     */
    private void verify(String owner, JSONObject body) {
        app.memberRequest(owner, "GET", RECORDS, null, response -> {
            JSONArray records = response.optJSONArray("records");
            if (response.optInt("_httpStatus") == 200 && records != null) {
                for (int index = 0; index < records.length(); index++) {
                    JSONObject found = records.optJSONObject(index);
                    try {
                        if (found != null
                            && found.optString("kind").equals(body.optString("kind"))
                            && found.optString("title").equals(body.optString("title"))
                            && Instant.parse(found.optString("createdAt")).toEpochMilli() >= attemptedAt - 5_000
                            && same(found.optJSONObject("payload"), body.optJSONObject("payload"))) {
                            saved(body);
                            return;
                        }
                    } catch (DateTimeParseException ignored) {
                        // Skip records with malformed timestamps.
                    }
                }
                write(owner, body);
            } else {
                failed();
            }
        }, ignored -> failed());
    }

    /**
     * Equal when both have the same number of keys and every key of second exists in first with
     * the same optString text, whatever the key order; nested values are compared by their string
     * form.
     */
    private static boolean same(JSONObject first, JSONObject second) {
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }
        Iterator<String> keys = second.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!first.has(key) || !first.optString(key).equals(second.optString(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the question and the four notes with blank lines. EXTRA_IS_SENSITIVE asks the system
     * to hide the text in clipboard previews. feedback exists here because the copy card is built
     * after saveButton on the same page.
     */
    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        String text = value("question") + "\n\n" + value("facts") + "\n\n" + value("feelings") + "\n\n" + value("unknowns") + "\n\n" + value("nextStep");
        ClipData clip = ClipData.newPlainText(t("心境探寻", "心境探尋", "Reflection"), text);
        PersistableBundle secretBundle = new PersistableBundle();
        secretBundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(secretBundle);
        clipboard.setPrimaryClip(clip);
        feedback.setText(t("已复制摘要", "已複製摘要", "Notes copied"));
    }

    /**
     * Clears the uncertain mark and remembers owner and body, so an unchanged resubmission skips
     * the network write.
     */
    private void saved(JSONObject body) {
        uncertain = null;
        lastSavedOwner = saveOwner;
        lastSaved = body.toString();
        finish(t("已保存到我的脉络。", "已儲存到我的脈絡。", "Saved to My Threads."));
    }

    private void failed() {
        finish(t("暂时无法确认是否保存。内容仍保留在这一页。", "暫時無法確認是否儲存。內容仍保留在這一頁。", "We couldn’t confirm the save. Your entry is still here."));
    }

    /**
     * Every save path ends here, which releases the saving guard and re-enables the button.
     */
    private void finish(String message) {
        saving = false;
        save.setEnabled(true);
        feedback.setText(message);
    }

    private String value(String key) {
        return values.getOrDefault(key, "");
    }

    /**
     * Cuts at max characters, but keeps one fewer when the last kept character would be a high
     * surrogate, so a surrogate pair is never split. With max 500 and a high surrogate at index
     * 499, 499 characters are kept.
     */
    private static String limit(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        int end = max - 1;
        return value.substring(0, Character.isHighSurrogate(value.charAt(end)) ? end : max);
    }

    private String t(String simplified, String traditional, String english) {
        return app.t(simplified, traditional, english);
    }
}
