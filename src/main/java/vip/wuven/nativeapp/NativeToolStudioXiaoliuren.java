/*
 * Builds the Android views for the xiaoliuren tool inside a host studio: localized form wording,
 * an idle placeholder, and a result drawn from a JSON output. The `counted` flag ties them
 * together. `show` sets it once a palace is present, `idle` and `clear` reset it, and `formTitle`
 * and `action` read it to switch their wording. `show` reads `output.xiaoliuren`: its steps feed
 * both the six-cell grid and the arrow path text, its palace object feeds the name, keywords,
 * guidance and prompt, and its note feeds a collapsible disclosure. All layout, label, note and
 * shape helpers come from the studio and the activity.
 */
package vip.wuven.nativeapp;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小六壬工具：表单文案、空闲状态与结果绘制。
 */
final class NativeToolStudioXiaoliuren {
    private final NativeToolStudio studio;
    private final NativeActivity app;
    /**
     * True only between a successful show and the next idle; it decides whether form wording reads
     * as a first count or a repeat.
     */
    boolean counted;

    NativeToolStudioXiaoliuren(NativeToolStudio studio) {
        this.studio = studio;
        this.app = studio.app;
    }

    /**
     * Passes the simplified, traditional and English variants to the activity, which chooses the
     * one to display.
     */
    private String t(String cn, String hk, String en) {
        return app.t(cn, hk, en);
    }

    String formTitle() {
        return counted
                ? t("换一件小事，再数一次", "換一件小事，再數一次", "Choose another question and count again")
                : t("先写下这件小事", "先寫下這件小事", "Write down this small question");
    }

    String action() {
        return counted
                ? t("重新起课", "重新起課", "Cast again")
                : t("在掌上数一数", "在掌上數一數", "Count on the palm");
    }

    /**
     * Wires the caller's live preview to the new field through studio.watch, then returns the
     * field so the caller can read the question later.
     */
    EditText question(LinearLayout parent, Runnable livePreview) {
        EditText input = studio.field(parent,
                t("想问的这件小事", "想問的這件小事", "The small question on your mind"),
                t("例如：这次合作，我要不要先缓一缓？", "例如：這次合作，我要不要先緩一緩？",
                        "For example: should I slow down before agreeing to this collaboration?"),
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                500, 3);
        studio.watch(input, livePreview);
        return input;
    }

    void boundary(LinearLayout parent) {
        studio.note(parent, t("传统掌诀用于文化学习与自我反思，不预测结果，也不替你做决定。",
                "傳統掌訣用於文化學習與自我反思，不預測結果，也不替你做決定。",
                "This traditional palm method is for cultural learning and self-reflection. It does not predict outcomes or make decisions for you."),
                11, 8, 0);
    }

    /**
     * The flag is reset before the null check, so calling idle with no parent still returns the
     * form wording to its first-count state.
     */
    void idle(LinearLayout parent) {
        counted = false;
        if (parent == null) return;
        parent.removeAllViews();
        LinearLayout panel = studio.panel(parent, 16, 12);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Null steps put grid in idle mode: default palace names only, 44dp cells, and the whole
        // grid hidden from accessibility services.
        studio.add(panel, grid(null, "", null), 2, 0);
        TextView title = app.label(t("先静一静，再问一件小事。", "先靜一靜，再問一件小事。",
                "Take a quiet breath, then ask one small thing."), 20, NativeToolStudio.INK, false);
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        studio.add(panel, title, 15, 0);
        studio.note(panel, t("写下此刻想理清的一件具体的事，然后以当前时间起课。",
                "寫下此刻想理清的一件具體的事，然後以目前時間起課。",
                "Write down one concrete thing you want to untangle, then cast with the current time."),
                12, 10, 0).setGravity(Gravity.CENTER);
        TextView price = app.label("✧  " + t("免费 · 不调用模型", "免費 · 不呼叫模型", "Free · no model call"),
                11, NativeToolStudio.GOLD, false);
        price.setGravity(Gravity.CENTER);
        price.setMinHeight(app.dp(44));
        studio.add(panel, price, 4, 0);
    }

    /**
     * Returns false when no result is showing, so the caller can tell whether anything was
     * dismissed. Otherwise it redraws the idle view, which also resets counted.
     */
    boolean clear(LinearLayout resultSlot) {
        if (!counted) return false;
        idle(resultSlot);
        return true;
    }

    /**
     * Returns false without touching parent or counted when either the xiaoliuren object or its
     * palace is missing, so the caller can render something else instead.
     */
    boolean show(LinearLayout parent, JSONObject output) {
        JSONObject xiaoliuren = output.optJSONObject("xiaoliuren");
        JSONObject palace = xiaoliuren == null ? null : xiaoliuren.optJSONObject("palace");
        if (palace == null) return false;
        counted = true;
        parent.removeAllViews();
        NativeTheme theme = app.theme();
        JSONArray steps = xiaoliuren.optJSONArray("steps");
        LinearLayout result = studio.panel(parent, 16, 12);
        // A polite live region lets screen readers announce the new result without interrupting
        // current speech.
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView title = studio.title(result,
                t("月 · 日 · 时，三宫落位", "月 · 日 · 時，三宮落位", "Month · day · hour, three positions"), 19, 0, 6);
        studio.add(result, grid(steps, palace.optString("id"),
                xiaoliuren.optJSONArray("palaces")), 10, 0);
        studio.add(result, app.label(xiaoliuren.optString("lunarText"), 12, NativeToolStudio.GOLD, false), 16, 0);
        // Joins each step as "label · palaceName" with arrows only between kept entries. For
        // example, two steps labelled 月 and 日 landing on 大安 and 速喜 give "月 · 大安 → 日 · 速喜". Null
        // entries are skipped, so no stray arrows appear.
        StringBuilder path = new StringBuilder();
        if (steps != null) {
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.optJSONObject(i);
                if (step == null) continue;
                if (path.length() > 0) path.append(" → ");
                path.append(step.optString("label")).append(" · ").append(step.optString("palaceName"));
            }
        }
        TextView pathLabel = app.label(path.toString(), 13, NativeToolStudio.INK, false);
        pathLabel.setLineSpacing(app.dp(4), 1.0f);
        studio.add(result, pathLabel, 6, 0);
        studio.note(result, t("三宫依次对应起因、经过与当下可以做的事，它是一次自我对照，不是结论。",
                "三宮依次對應起因、經過與當下可以做的事，它是一次自我對照，不是結論。",
                "The three positions reflect the starting point, the process and what can be done now. Read them as self-reflection, not a conclusion."),
                12, 14, 0);
        TextView element = app.label(palace.optString("element") + " · " + palace.optString("position"), 10, NativeToolStudio.GOLD, true);
        element.setLetterSpacing(0.12f);
        studio.add(result, element, 18, 0);
        TextView palaceName = app.label(palace.optString("name"), 40, NativeToolStudio.GOLD, false);
        palaceName.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        studio.add(result, palaceName, 10, 0);
        TextView summary = app.label(palace.optString("summary"), 14, NativeToolStudio.INK, false);
        summary.setLineSpacing(app.dp(5), 1.0f);
        studio.add(result, summary, 12, 0);
        JSONArray keywords = palace.optJSONArray("keywords");
        // The wrap is added whenever the array is non-empty, even if every keyword turns out blank
        // and no chip is created.
        if (keywords != null && keywords.length() > 0) {
            NativeToolStudioAlmanac.Flow wrap = new NativeToolStudioAlmanac.Flow(app, app.dp(8));
            for (int i = 0; i < keywords.length(); i++) {
                String word = keywords.optString(i);
                if (word.isEmpty()) continue;
                TextView keyword = app.label(word, 12, NativeToolStudio.INK, false);
                keyword.setPadding(app.dp(11), app.dp(7), app.dp(11), app.dp(7));
                // Each keyword becomes a padded chip on a faint washed background with a hairline
                // border and 16dp corners.
                keyword.setBackground(studio.shape(theme.wash(0.04), theme.hairline(), 16));
                wrap.addView(keyword);
            }
            studio.add(result, wrap, 13, 0);
        }
        // The heading appears only when the guidance array is non-empty; blank items inside it are
        // then dropped one by one.
        JSONArray guidance = palace.optJSONArray("guidance");
        if (guidance != null && guidance.length() > 0) {
            blockTitle(result, t("可以这样看", "可以這樣看", "Ways to read it"), 16);
            for (int i = 0; i < guidance.length(); i++) {
                String item = guidance.optString(i);
                if (!item.isEmpty()) bullet(result, item);
            }
        }
        String prompt = palace.optString("prompt");
        // The boxed prompt is built only for a non-empty prompt string, so palaces without one
        // show no empty box.
        if (!prompt.isEmpty()) {
            LinearLayout promptBox = app.column();
            promptBox.setPadding(app.dp(14), app.dp(14), app.dp(14), app.dp(14));
            promptBox.setBackground(studio.shape(NativeTheme.alpha(theme.accent, 0.05), 0, 10));
            blockTitle(promptBox, t("留一个问题给自己", "留一個問題給自己", "One question to keep"), 0);
            TextView promptLabel = app.label(prompt, 19, NativeToolStudio.INK, false);
            promptLabel.setTypeface(Typeface.create("serif", Typeface.NORMAL));
            promptLabel.setLineSpacing(app.dp(4), 1.0f);
            studio.add(promptBox, promptLabel, 7, 0);
            studio.add(result, promptBox, 16, 0);
        }
        // Uses the top-level output note only when xiaoliuren has no note of its own; an empty
        // result means disclosure adds nothing.
        disclosure(result, xiaoliuren.optString("note", output.optString("note")));
        // The save-records block is attached only when the output carries a values object.
        if (output.optJSONObject("values") != null) {
            new NativeToolStudioRecords(studio).attach(result, "xiaoliuren", output);
        }
        // Added to parent rather than to the result panel, so this privacy line sits below the
        // panel.
        studio.note(parent, t("问题只留在你的页面；保存后仅自己可见，最多保留 180 天。",
                "問題只留在你的頁面；儲存後僅自己可見，最多保留 180 天。",
                "Your question stays on this page. Saved records are private to you for up to 180 days."),
                11, 10, 0);
        // Focus goes to the heading last, after every view exists.
        studio.focusResult(title);
        return true;
    }

    /**
     * 六宫网格：无步骤时只显示宫名，并对无障碍服务隐藏；有结果时标出落宫与步骤。
     */
    private LinearLayout grid(JSONArray steps, String activeId, JSONArray palaces) {
        // Idle mode depends only on steps being null; palaces may still be supplied, and their
        // names are then used in place of the defaults.
        boolean idle = steps == null;
        NativeTheme theme = app.theme();
        LinearLayout map = app.column();
        if (idle) map.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(app);
            line.setBaselineAligned(false);
            for (int col = 0; col < 3; col++) {
                // Row-major index into LAYOUT and NAMES: row 1, column 2 gives index 5, which is
                // "xiaoji". Both arrays must therefore hold exactly six entries.
                int index = row * 3 + col;
                String id = LAYOUT[index];
                JSONObject meta = find(palaces, id);
                // Falls back to the built-in trilingual name when palaces has no entry for this id
                // or its name is blank.
                String name = meta == null || meta.optString("name").isEmpty()
                        ? t(NAMES[index][0], NAMES[index][1], NAMES[index][2]) : meta.optString("name");
                // Collects the labels of every step landing on this cell. For example, if the
                // month and hour steps both land here, the text is "月 · 时" in step order.
                StringBuilder cellSteps = new StringBuilder();
                if (steps != null) {
                    for (int i = 0; i < steps.length(); i++) {
                        JSONObject step = steps.optJSONObject(i);
                        if (step != null && id.equals(step.optString("palaceId"))) {
                            if (cellSteps.length() > 0) cellSteps.append(" · ");
                            cellSteps.append(step.optString("label"));
                        }
                    }
                }
                // Nothing is highlighted in idle mode, even though idle is called with an empty
                // active id.
                boolean active = !idle && id.equals(activeId);
                LinearLayout cell = app.column();
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(app.dp(4), app.dp(6), app.dp(4), app.dp(6));
                cell.setMinimumHeight(app.dp(idle ? 44 : 94));
                // Fill alpha is 0.12 for the landing palace, 0.05 for a cell some step passed
                // through, and 0 for untouched cells. Only the landing palace gets an accent
                // border.
                cell.setBackground(studio.shape(NativeTheme.alpha(theme.accent, active ? 0.12
                        : cellSteps.length() == 0 ? 0 : 0.05), active ? theme.accent : theme.hairline(), 10));
                TextView palaceName = app.label(name, idle ? 13 : 15,
                        active ? NativeToolStudio.GOLD : NativeToolStudio.INK, true);
                palaceName.setGravity(Gravity.CENTER);
                cell.addView(palaceName);
                String position = meta == null ? "" : meta.optString("position");
                if (!idle && !position.isEmpty()) {
                    TextView positionLabel = app.label(position, 10, NativeToolStudio.MUTED, false);
                    positionLabel.setGravity(Gravity.CENTER);
                    studio.add(cell, positionLabel, 5, 0);
                }
                if (cellSteps.length() > 0) {
                    TextView stepLabel = app.label(cellSteps.toString(), 9, NativeToolStudio.GOLD, false);
                    stepLabel.setGravity(Gravity.CENTER);
                    studio.add(cell, stepLabel, 5, 0);
                }
                // Cells become focusable with a spoken description only in result mode, for
                // example "大安，position，月", with empty parts and their commas omitted.
                if (!idle) {
                    cell.setFocusable(true);
                    cell.setContentDescription(name
                            + (position.isEmpty() ? "" : "，" + position)
                            + (cellSteps.length() == 0 ? "" : "，" + cellSteps));
                }
                // Zero width with weight 1 splits each row into three equal columns; later columns
                // get an 8dp start margin as the gutter.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                if (col > 0) params.setMarginStart(app.dp(8));
                line.addView(cell, params);
            }
            // The second row sits 8dp below the first.
            studio.add(map, line, row == 0 ? 0 : 8, 0);
        }
        return map;
    }

    /**
     * Linear scan returning the first object whose id matches. A null array or no match gives
     * null, and non-object entries are skipped.
     */
    private static JSONObject find(JSONArray array, String id) {
        if (array == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    private void blockTitle(LinearLayout parent, String value, int top) {
        TextView label = app.label(value, 15, NativeToolStudio.INK, true);
        // Marked as an accessibility heading so screen-reader users can jump between the result's
        // sections.
        label.setAccessibilityHeading(true);
        studio.add(parent, label, top, 0);
    }

    /**
     * Draws a 4dp gold dot, hidden from accessibility and pushed down 8dp to line up with the
     * first text line. The text takes the remaining width.
     */
    private void bullet(LinearLayout parent, String value) {
        LinearLayout line = new LinearLayout(app);
        line.setBaselineAligned(false);
        View mark = new View(app);
        mark.setBackground(studio.shape(NativeToolStudio.GOLD, 0, 2));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(app.dp(4), app.dp(4));
        markParams.topMargin = app.dp(8);
        markParams.setMarginEnd(app.dp(8));
        line.addView(mark, markParams);
        TextView text = app.label(value, 13, NativeToolStudio.MUTED, false);
        text.setLineSpacing(app.dp(4), 1.0f);
        line.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        studio.add(parent, line, 9, 0);
    }

    /**
     * The detail starts collapsed. Each tap flips its visibility and updates both the arrow (▾
     * collapsed, ▴ expanded) and the spoken state, so sighted and screen-reader users see the same
     * status.
     */
    private void disclosure(LinearLayout parent, String text) {
        if (text.isEmpty()) return;
        String title = t("计算方式与使用说明", "計算方式與使用說明", "How this is calculated");
        TextView summary = app.label(title + "   ▾", 13, NativeToolStudio.INK, true);
        summary.setMinHeight(app.dp(44));
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setFocusable(true);
        studio.add(parent, summary, 12, 0);
        TextView detail = studio.note(parent, text, 12, 2, 6);
        detail.setVisibility(View.GONE);
        summary.setContentDescription(title + " · " + t("已折叠", "已摺疊", "Collapsed"));
        summary.setOnClickListener(ignored -> {
            boolean open = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(open ? View.VISIBLE : View.GONE);
            summary.setText(title + (open ? "   ▴" : "   ▾"));
            summary.setContentDescription(title + " · "
                    + t(open ? "已展开" : "已折叠", open ? "已展開" : "已摺疊", open ? "Expanded" : "Collapsed"));
        });
    }

    /**
     * Palace ids in grid order, two rows of three; each index must match the row of the same index
     * in NAMES.
     */
    private static final String[] LAYOUT = {"liulian", "suxi", "chikou", "daan", "kongwang", "xiaoji"};
    private static final String[][] NAMES = {
            {"留连", "留連", "Liulian"}, {"速喜", "速喜", "Suxi"}, {"赤口", "赤口", "Chikou"},
            {"大安", "大安", "Da'an"}, {"空亡", "空亡", "Kongwang"}, {"小吉", "小吉", "Xiaoji"}
    };

}
