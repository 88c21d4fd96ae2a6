/*
 * Builds the I Ching casting tool inside the studio body: a question panel with a method choice, a
 * workflow area rebuilt for each method, and image and result columns below it. renderMethod sets
 * up coin tossing, manual entry of six lines, or a pick of two hexagrams, and advance gathers the
 * matching input into one JSON object for studio.compute under the "iching" key. Coin tosses build
 * up in a shared array, one line per press, and nothing is sent until six lines exist. A revision
 * counter, raised on every rebuild and every request, lets late callbacks be dropped. The
 * response's hexagram is drawn as primary and resulting diagrams by plot, diagram and row.
 */
package vip.wuven.nativeapp;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioIching {
    /**
     * The 64 names in the order of their option keys: key "1" is NAMES[0]. renderMethod reads
     * NAMES_TW and NAMES_EN at the same index, so all three arrays must keep the same length and
     * order, or building the options throws.
     */
    private static final String[] NAMES = "乾 坤 屯 蒙 需 讼 师 比 小畜 履 泰 否 同人 大有 谦 豫 随 蛊 临 观 噬嗑 贲 剥 复 无妄 大畜 颐 大过 坎 离 咸 恒 遁 大壮 晋 明夷 家人 睽 蹇 解 损 益 夬 姤 萃 升 困 井 革 鼎 震 艮 渐 归妹 丰 旅 巽 兑 涣 节 中孚 小过 既济 未济".split(" ");

    private static final String[] NAMES_TW = "乾 坤 屯 蒙 需 訟 師 比 小畜 履 泰 否 同人 大有 謙 豫 隨 蠱 臨 觀 噬嗑 賁 剝 復 无妄 大畜 頤 大過 坎 離 咸 恆 遯 大壯 晉 明夷 家人 睽 蹇 解 損 益 夬 姤 萃 升 困 井 革 鼎 震 艮 漸 歸妹 豐 旅 巽 兌 渙 節 中孚 小過 既濟 未濟".split(" ");

    private static final String[] NAMES_EN = {
        "The Creative", "The Receptive", "Difficulty at the Beginning", "Inexperience",
        "Waiting", "Conflict", "The Army", "Holding Together", "Small Restraint",
        "Treading Carefully", "Harmony", "Stagnation", "Fellowship", "Great Possession",
        "Modesty", "Enthusiasm", "Following", "Repairing What Has Been Spoiled",
        "Approach", "Contemplation", "Biting Through", "Grace", "Splitting Apart", "Return",
        "Innocence", "Great Restraint", "Nourishment", "Great Exceeding", "The Abysmal",
        "The Clinging", "Mutual Influence", "Endurance", "Retreat", "Great Strength",
        "Progress", "Darkening of the Light", "The Family", "Opposition", "Obstruction",
        "Release", "Decrease", "Increase", "Breakthrough", "Coming to Meet", "Gathering",
        "Pushing Upward", "Oppression", "The Well", "Revolution", "The Cauldron",
        "The Arousing", "Keeping Still", "Gradual Development", "The Marrying Maiden",
        "Abundance", "The Wanderer", "The Gentle", "The Joyous", "Dispersion", "Limitation",
        "Inner Truth", "Small Exceeding", "After Completion", "Before Completion"
    };

    /**
     * Only "manual" and "coins" have their own branches in renderMethod and advance; "relation"
     * and any other key fall into the default two-hexagram branch.
     */
    private static final NativeToolStudioData.Option[] METHODS = {
        NativeToolStudioData.option("coins", "三钱起卦", "三錢起卦", "Three coins", 0),
        NativeToolStudioData.option("manual", "手动录入六爻", "手動輸入六爻", "Enter six lines", 0),
        NativeToolStudioData.option("relation", "按本卦与之卦推变爻", "按本卦與之卦推變爻", "Compare two hexagrams", 0)
    };

    /**
     * The empty first key is the placeholder that advance rejects; every other key goes through
     * Integer.parseInt, so the keys must stay numeric.
     */
    private static final NativeToolStudioData.Option[] VALUES = {
        NativeToolStudioData.option("", "选择爻值", "選擇爻值", "Choose a line", 0),
        NativeToolStudioData.option("6", "6 · 老阴", "6 · 老陰", "6 · Moving yin", 0),
        NativeToolStudioData.option("7", "7 · 少阳", "7 · 少陽", "7 · Stable yang", 0),
        NativeToolStudioData.option("8", "8 · 少阴", "8 · 少陰", "8 · Stable yin", 0),
        NativeToolStudioData.option("9", "9 · 老阳", "9 · 老陽", "9 · Moving yang", 0)
    };

    private final NativeToolStudio studio;
    private final NativeActivity app;
    private final LinearLayout body;
    private final SecureRandom random = new SecureRandom();
    /**
     * Filled only by the manual branch of renderMethod, with index 0 as the bottom line; the
     * manual branch of advance reads all six entries.
     */
    private final NativeToolStudio.Choice[] inputLines = new NativeToolStudio.Choice[6];

    /**
     * Raised by each rebuild and each request; a compute callback whose token no longer matches is
     * ignored.
     */
    private int revision;
    private NativeToolStudio.Choice method;
    private EditText question;
    private EditText category;
    private NativeToolStudio.Choice base;
    private NativeToolStudio.Choice changed;
    /**
     * Up to six arrays of three faces, each 2 or 3, with the first entry as the bottom line; reset
     * on every rebuild.
     */
    private JSONArray coins;
    private LinearLayout workflow;
    private LinearLayout images;
    private LinearLayout result;
    private LinearLayout lineTable;
    private TextView progress;
    private TextView status;
    private Button action;

    /**
     * Builds no views; show must run first, since the other methods use fields that only show and
     * renderMethod assign.
     */
    NativeToolStudioIching(NativeToolStudio studio, LinearLayout body) {
        this.studio = studio;
        this.app = studio.app;
        this.body = body;
    }

    /**
     * Builds the panel once. workflow, images and result must exist before the final renderMethod
     * call, which clears them, and the method choice calls renderMethod again whenever the method
     * changes.
     */
    void show() {
        LinearLayout panel = studio.panel(body, 16, 12);
        studio.title(
            panel,
            studio.tr("准备你的问题", "準備你的問題", "Prepare your question"),
            19,
            0,
            4
        );
        question = studio.question(panel, 500, () -> { });
        category = studio.field(
            panel,
            studio.tr("分类（选填）", "分類（選填）", "Category (optional)"),
            studio.tr("例如关系、学习、计划", "例如關係、學習、計畫", "For example, relationships or plans"),
            1,
            80,
            1
        );
        method = studio.choice(
            panel,
            studio.tr("起卦方式", "起卦方式", "Casting method"),
            METHODS,
            0,
            this::renderMethod
        );
        workflow = app.column();
        studio.add(panel, workflow, 12, 0);
        images = app.column();
        studio.add(body, images, 0, 0);
        result = app.column();
        studio.add(body, result, 0, 0);
        renderMethod();
    }

    /**
     * Raising revision first means a request still in flight can't later draw into the columns
     * cleared here.
     */
    private void renderMethod() {
        revision++;
        coins = new JSONArray();
        workflow.removeAllViews();
        images.removeAllViews();
        result.removeAllViews();
        switch (method.key()) {
            case "manual" -> {
                studio.note(
                    workflow,
                    studio.tr(
                        "从底部的初爻开始，依次输入六爻。",
                        "從底部的初爻開始，依次輸入六爻。",
                        "Enter the six lines in order, starting with the bottom line."
                    ),
                    13,
                    0,
                    0
                );
                // Each rebuild replaces all six choices, so advance always reads the controls now
                // on screen.
                for (int index = 0; index < 6; index++) {
                    inputLines[index] = studio.choice(
                        workflow,
                        lineName(index),
                        VALUES,
                        0,
                        () -> { }
                    );
                }
            }
            case "coins" -> {
                // progress and lineTable are created only in coin mode, and updateCoins uses them,
                // so updateCoins must only run in that mode.
                progress = studio.note(workflow, "", 13, 0, 5);
                lineTable = app.column();
                studio.add(workflow, lineTable, 0, 4);
            }
            default -> {
                // One slot more than NAMES for the empty placeholder at index 0.
                NativeToolStudioData.Option[] options = new NativeToolStudioData.Option[NAMES.length + 1];
                options[0] = NativeToolStudioData.option(
                    "", "选择卦名", "選擇卦名", "Choose a hexagram", 0
                );
                for (int index = 0; index < NAMES.length; index++) {
                    // For index 0 this gives key "1" and a label such as "1 · 乾".
                    String prefix = (index + 1) + " · ";
                    options[index + 1] = NativeToolStudioData.option(
                        String.valueOf(index + 1),
                        prefix + NAMES[index],
                        prefix + NAMES_TW[index],
                        prefix + NAMES_EN[index],
                        0
                    );
                }
                base = studio.choice(
                    workflow,
                    studio.tr("本卦", "本卦", "Primary hexagram"),
                    options,
                    0,
                    () -> { }
                );
                changed = studio.choice(
                    workflow,
                    studio.tr("之卦", "之卦", "Resulting hexagram"),
                    options,
                    0,
                    () -> { }
                );
            }
        }
        // status and action are recreated on each rebuild, so advance and its callbacks use the
        // controls of the current workflow.
        status = studio.status(workflow);
        action = studio.button(
            workflow,
            "coins".equals(method.key())
                ? studio.tr("掷三枚铜钱", "擲三枚銅錢", "Toss three coins")
                : studio.tr("排卦并看解读", "排卦並看解讀", "Cast and read"),
            true,
            this::advance
        );
        // Shows the starting "0 / 6" progress before any toss.
        if ("coins".equals(method.key())) {
            updateCoins();
        }
        // Start over keeps the chosen method but resets the tosses, choices and results by
        // rebuilding.
        studio.button(
            workflow,
            studio.tr("重新起卦", "重新起卦", "Start over"),
            false,
            this::renderMethod
        );
    }

    /**
     * index must be 0 to 5; 0 is the bottom line.
     */
    private String lineName(int index) {
        String[] names = { "初爻", "二爻", "三爻", "四爻", "五爻", "上爻" };
        return studio.tr(names[index], names[index], "Line " + (index + 1));
    }

    /**
     * Validates the input for the chosen method, returning early with a status message when it is
     * incomplete, then starts one compute request.
     */
    private void advance() {
        studio.message(status, "");
        JSONObject input = studio.input();
        NativeToolStudio.set(input, "method", method.key());
        NativeToolStudio.set(input, "question", question.getText().toString().trim());
        NativeToolStudio.set(input, "category", category.getText().toString().trim());
        // After truncation, Instant.toString gives an ISO-8601 UTC time with at most millisecond
        // digits.
        NativeToolStudio.set(input, "castAt", Instant.now()
            .truncatedTo(ChronoUnit.MILLIS)
            .toString());
        switch (method.key()) {
            case "manual" -> {
                JSONArray lines = new JSONArray();
                for (NativeToolStudio.Choice line : inputLines) {
                    // Stops at the first unset line, moves focus to it and sends nothing.
                    if (line.key().isEmpty()) {
                        studio.message(status, studio.tr(
                            "请完整选择六爻。", "請完整選擇六爻。", "Choose values for all six lines."
                        ));
                        line.button.requestFocus();
                        return;
                    }
                    // Values go bottom first, for example [7, 8, 9, 7, 6, 8].
                    lines.put(Integer.parseInt(line.key()));
                }
                NativeToolStudio.set(input, "lineValues", lines);
            }
            case "coins" -> {
                // Each press adds one toss; the press that adds the sixth line goes on to send the
                // request in the same call.
                if (coins.length() < 6) {
                    // Each coin counts 3 or 2; one toss of three coins gives one line.
                    JSONArray next = new JSONArray();
                    for (int coin = 0; coin < 3; coin++) {
                        // The three faces add up to 6 through 9: three 2s give 6, two 2s and a 3
                        // give 7, one 2 and two 3s give 8, three 3s give 9, matching the line
                        // values in VALUES.
                        next.put(random.nextBoolean() ? 3 : 2);
                    }
                    coins.put(next);
                    updateCoins();
                }
                // Once six lines exist, a later press skips tossing and sends the same six again,
                // which only happens after an error re-enables the button.
                if (coins.length() < 6) {
                    return;
                }
                NativeToolStudio.set(input, "coinFaces", coins);
            }
            default -> {
                if (base.key().isEmpty() || changed.key().isEmpty()) {
                    studio.message(status, studio.tr("请选择本卦和之卦。", "請選擇本卦和之卦。", "Choose both hexagrams."));
                    return;
                }
                NativeToolStudio.set(input, "base", base.key());
                NativeToolStudio.set(input, "changed", changed.key());
            }
        }

        // Taking a new token also makes any earlier request's callbacks stale.
        final int token = ++revision;
        action.setEnabled(false);
        studio.closeKeys(action);
        studio.message(status, studio.tr("正在排卦…", "正在排卦…", "Casting…"));
        studio.compute(
            "iching",
            input,
            body,
            response -> {
                if (token != revision) {
                    return;
                }
                studio.message(status, "");
                // In coin mode the button stays disabled after a result, since all six tosses are
                // used; Start over rebuilds it enabled.
                action.setEnabled(!"coins".equals(method.key()));
                // The diagrams go into images, which show placed above result.
                plot(response.optJSONObject("hexagram"));
                studio.result(result, "iching", response, true);
                NativeToolInterpretation.attach(studio, result, "iching", response);
            },
            error -> {
                if (token != revision) {
                    return;
                }
                // Re-enabling after an error allows a retry with the same input.
                action.setEnabled(true);
                studio.message(status, error);
            }
        );
    }

    /**
     * Lists the tosses from the latest line at the top down to the first line at the bottom, with
     * the progress count above them.
     */
    private void updateCoins() {
        progress.setText(studio.tr("起卦进度", "起卦進度", "Cast progress") + "  " + coins.length() + " / 6");
        lineTable.removeAllViews();
        for (int line = coins.length() - 1; line >= 0; line--) {
            JSONArray tosses = coins.optJSONArray(line);
            if (tosses == null) {
                continue;
            }
            // Odd sums 7 and 9 are yang, and 6 and 9 are moving; for example 3, 3, 2 sums to 8, a
            // stable yin line.
            int sum = tosses.optInt(0) + tosses.optInt(1) + tosses.optInt(2);
            String values = tosses.optInt(0) + " · " + tosses.optInt(1) + " · " + tosses.optInt(2);
            row(lineTable, sum == 7 || sum == 9, sum == 6 || sum == 9, lineName(line) + "   " + values);
        }
    }

    /**
     * Needs "lines", "base" and "changed" in the hexagram; if any is missing the images column
     * stays empty, because it was cleared first.
     */
    private void plot(JSONObject hexagram) {
        images.removeAllViews();
        if (hexagram == null) {
            return;
        }
        JSONArray lines = hexagram.optJSONArray("lines");
        JSONObject base = hexagram.optJSONObject("base");
        JSONObject changed = hexagram.optJSONObject("changed");
        if (lines == null || base == null || changed == null) {
            return;
        }

        LinearLayout panel = studio.panel(images, 12, 12);
        LinearLayout pair = new LinearLayout(app);
        pair.setBaselineAligned(false);
        studio.add(panel, pair, 0, 0);
        diagram(pair, base, lines, false);
        diagram(pair, changed, lines, true);
    }

    /**
     * Draws one hexagram as a labelled column of bars, with the primary and resulting hexagrams
     * side by side sharing the same line data.
     */
    private void diagram(
        LinearLayout row, JSONObject hexagram, JSONArray lines, boolean resulting
    ) {
        LinearLayout column = app.column();
        // Zero width with weight 1 makes the two columns split the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        params.setMargins(app.dp(7), 0, app.dp(7), 0);
        row.addView(column, params);
        studio.note(
            column,
            resulting
                ? studio.tr("之卦", "之卦", "Resulting")
                : studio.tr("本卦", "本卦", "Primary"),
            11,
            0,
            0
        );
        // Uses "fullName" when present, otherwise "name".
        studio.title(column, hexagram.optString("fullName", hexagram.optString("name")), 17, 1, 7);
        // Walks backwards so the top line is drawn first and the bottom line last.
        for (int index = lines.length() - 1; index >= 0; index--) {
            JSONObject line = lines.optJSONObject(index);
            if (line == null) {
                continue;
            }
            boolean moving = line.optBoolean("isMoving");
            // Moving lines flip in the resulting hexagram.
            boolean yang = line.optBoolean("isYang") != (resulting && moving);
            // The moving mark appears only in the primary diagram, since those lines have already
            // changed in the resulting one.
            row(column, yang, !resulting && moving, "");
        }
    }

    /**
     * Draws one line as bars with an optional label; the label is empty in the diagrams and holds
     * the line name and faces in the coin table.
     */
    private void row(LinearLayout column, boolean yang, boolean moving, String label) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        studio.add(column, row, 1, 1);
        String state = yang
            ? studio.tr("阳爻", "陽爻", "Yang line")
            : studio.tr("阴爻", "陰爻", "Yin line");
        if (moving) {
            state += " · " + studio.tr("动爻", "動爻", "Moving");
        }
        // The bars and the label are hidden from accessibility, so this description is what screen
        // readers announce for the row.
        row.setContentDescription(label.isEmpty() ? state : label + " · " + state);
        int color = moving
            ? app.theme().light ? 0xFFA8641F : 0xFFFFC17D
            : NativeToolStudio.GOLD;
        // A yang line is one 68dp bar and a yin line is two 31dp bars with a 6dp gap, 31 + 6 + 31
        // = 68, so both span the same width.
        int bars = yang ? 1 : 2;
        for (int index = 0; index < bars; index++) {
            View piece = new View(app);
            piece.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            piece.setBackground(studio.shape(color, 0, 2));
            LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(
                app.dp(yang ? 68 : 31),
                app.dp(5)
            );
            if (index == 1) {
                bar.setMarginStart(app.dp(6));
            }
            row.addView(piece, bar);
        }
        TextView name = app.label(label, 11, NativeToolStudio.MUTED, false);
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        text.setMarginStart(app.dp(8));
        row.addView(name, text);
    }
}
