/*
 * Builds a birth-date panel where the date is entered either through a solar date picker or as
 * lunar year, month and day choices, then shows the resulting pillars. A solar pick writes an ISO
 * date straight into the shared date field. Lunar picks first fetch that year's month list from
 * the "birth-calendar" computation and then ask it for the matching solar date, which lands in the
 * same field. refresh() sends that date and a checked time to the same computation for a chart,
 * and the chart's "lunar" part is copied back into the lunar selectors. Request counters and
 * captured values drop replies that a newer request has made stale, and paint() must run after any
 * field change to redraw toggles and selectors.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioBirth {
    /**
     * Lower bound shared by the picker limits and the range check in refresh().
     */
    private static final LocalDate FIRST = LocalDate.of(1900, 1, 1);
    private final NativeToolStudio studio;
    private final NativeActivity app;
    private final Supplier<String> time;
    private final Runnable changed;
    /**
     * Holds a yyyy-MM-dd solar date or an empty string; both modes write here.
     */
    final NativeToolStudio.PickerField date;
    private final TextView solarSwitch;
    private final TextView lunarSwitch;
    private final TextView converted;
    private final LinearLayout pillars;
    private final LinearLayout lunarRow;
    private final Button yearButton;
    private final Button monthButton;
    private final Button dayButton;
    private final TextView outsideNote;
    /**
     * Last chart received, or null when none or the last request failed.
     */
    private JSONObject chart;
    /**
     * Objects with "value", "label" and "days" for the chosen lunar year; empty until loaded,
     * which keeps the month and day buttons disabled.
     */
    private JSONArray months = new JSONArray();
    /**
     * Indexed by day - 1; a missing entry falls back to the plain day number.
     */
    private JSONArray dayLabels = new JSONArray();
    /**
     * Lunar selection; 0 in any of these means not chosen yet.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Set when a lunar conversion reported out of range or failed; cleared on each new pick.
     */
    private boolean outside;
    private boolean lunar;
    /**
     * Bumped on every refresh; a chart reply is applied only if it still matches.
     */
    private int version;
    /**
     * Same guard for month-list replies.
     */
    private int monthsVersion;
    /**
     * Key of the last date, time and mode sent or rejected, so refresh() skips repeated work.
     */
    private String shown = "";

    NativeToolStudioBirth(NativeToolStudio studio, LinearLayout layout, Supplier<String> time, Runnable changed) {
        this.studio = studio;
        this.app = studio.app;
        this.time = time;
        this.changed = changed;
        NativeTheme theme = app.theme();
        // 中文：阳历/阴历切换——阳历日期选择与阴历年月日选择二选一
        var mode = new LinearLayout(app);
        mode.setGravity(Gravity.CENTER_VERTICAL);
        var modeText = app.label(studio.tr("出生日期", "出生日期", "Date of birth"), 13, NativeToolStudio.INK, true);
        mode.addView(modeText, new LinearLayout.LayoutParams(0, -2, 1));
        var toggle = new LinearLayout(app);
        // A line colour of 0 makes rounded() draw no stroke.
        toggle.setBackground(rounded(theme.wash(theme.light ? .05 : .08), 0));
        solarSwitch = switchButton(toggle, studio.tr("阳历", "陽曆", "Solar"), false);
        lunarSwitch = switchButton(toggle, studio.tr("阴历", "陰曆", "Lunar"), true);
        mode.addView(toggle);
        studio.add(layout, mode, 8, 0);
        date = studio.new PickerField(studio.tr("出生日期", "出生日期", "Date of birth"), "");
        // Tapping the field opens the solar date picker.
        date.widget = studio.button(layout, "", false, this::pickSolar);
        date.widget.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // 日期选择与阳历输入之间建立可程序化标签关系
        date.widget.setId(View.generateViewId());
        modeText.setLabelFor(date.widget.getId());
        date.assign("");
        lunarRow = new LinearLayout(app);
        lunarRow.setBaselineAligned(false);
        yearButton = cell(lunarRow, this::pickYear);
        monthButton = cell(lunarRow, this::pickMonth);
        dayButton = cell(lunarRow, this::pickDay);
        // paint() later sets this from the mode, so it starts hidden to match the solar default.
        lunarRow.setVisibility(View.GONE);
        studio.add(layout, lunarRow, 0, 0);
        // 中文：日期超出可填写范围时，以错误色显示说明文字
        // English: an out-of-range date shows this note in the error color
        outsideNote = app.label(studio.tr("这个日期超出可填写的范围。", "這個日期超出可填寫的範圍。",
                "This date is outside the range."), 12, theme.error(), false);
        outsideNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        outsideNote.setVisibility(View.GONE);
        studio.add(layout, outsideNote, 2, 2);
        converted = app.label("", 12, NativeToolStudio.MUTED, false);
        converted.setVisibility(View.GONE);
        studio.add(layout, converted, 4, 4);
        pillars = new LinearLayout(app);
        pillars.setBaselineAligned(false);
        // 中文：八字四柱——自动排盘结果按列显示
        pillars.setPadding(app.dp(10), app.dp(10), app.dp(10), app.dp(10));
        pillars.setBackground(rounded(theme.wash(theme.light ? .04 : .07), 0));
        pillars.setVisibility(View.GONE);
        studio.add(layout, pillars, 2, 2);
        // Applies the initial solar-mode state: lunar is false, so the solar switch is shown
        // active.
        paint();
    }

    void refresh() {
        String key = date.value;
        String currentTime = clock();
        // Plain string comparison works because ISO dates are zero-padded, e.g. "1899-12-31" sorts
        // before "1900-01-01", and a future date sorts after today.
        boolean inRange = !key.isEmpty() && key.compareTo(FIRST.toString()) >= 0 && key.compareTo(LocalDate.now().toString()) <= 0;
        // The note shows for a flagged lunar conversion or for any non-empty date outside the
        // range; an empty date shows nothing.
        outsideNote.setVisibility(outside || (!key.isEmpty() && !inRange) ? View.VISIBLE : View.GONE);
        // Time and mode are part of the key, so changing either one re-runs the chart.
        key += "|" + currentTime + "|" + lunar;
        // Bumping the version here also discards any chart reply still pending for an earlier
        // date.
        if (!inRange) {
            shown = key;
            ++version;
            converted.setVisibility(View.GONE);
            pillars.setVisibility(View.GONE);
            return;
        }
        // Same date, time and mode as last time, so the chart on screen is current.
        if (key.equals(shown)) return;
        shown = key;
        int request = ++version;
        JSONObject input = studio.input();
        NativeToolStudio.set(input, "date", date.value);
        NativeToolStudio.set(input, "time", currentTime);
        studio.compute("birth-calendar", input, pillars, result -> {
            // A newer refresh started after this request, so its result is dropped.
            if (request != version) return;
            chart = result.optJSONObject("chart");
            render();
        }, ignored -> {
            if (request != version) return;
            // The other callback clears the chart so render() hides the outputs.
            chart = null;
            render();
        });
    }

    private String clock() {
        String value = time == null ? null : time.get();
        // Only 24-hour HH:mm passes: "09:30" and "23:59" are kept, while "9:30" or "24:00" become
        // "", sent as no time.
        return value == null || !value.matches("(?:[01]\\d|2[0-3]):[0-5]\\d") ? "" : value;
    }

    private void render() {
        if (chart == null) {
            converted.setVisibility(View.GONE);
            pillars.setVisibility(View.GONE);
            return;
        }
        // In lunar mode the counterpart is the solar date field; in solar mode it is the chart's
        // lunar label.
        converted.setText(lunar
                ? studio.tr("对应阳历", "對應陽曆", "Solar date") + " " + date.value
                : studio.tr("对应阴历", "對應陰曆", "Lunar date") + " " + chart.optString("lunarLabel"));
        converted.setVisibility(View.VISIBLE);
        pillars.removeAllViews();
        JSONArray values = chart.optJSONArray("pillars");
        StringBuilder description = new StringBuilder(studio.tr("自动排盘", "自動排盤", "Your pillars"));
        // Each pillar is a [name, value] array; non-array entries are skipped.
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONArray pillar = values.optJSONArray(i);
            if (pillar == null) continue;
            String name = pillar.optString(0);
            // The isNull check turns a JSON null into the "Add a time" placeholder instead of
            // text.
            String value = pillar.isNull(1) ? "" : pillar.optString(1);
            var column = app.column();
            column.addView(app.label(name, 10, NativeToolStudio.MUTED, false));
            boolean empty = value.isEmpty();
            TextView label = app.label(empty ? studio.tr("待填时间", "待填時間", "Add a time") : value,
                    empty ? 10 : 15, NativeToolStudio.INK, false);
            var lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = app.dp(5);
            column.addView(label, lp);
            var colParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) colParams.setMarginStart(app.dp(8));
            pillars.addView(column, colParams);
            // Builds one spoken summary so a screen reader reads the focusable row as a whole.
            description.append("，").append(name).append(" ").append(label.getText());
        }
        pillars.setContentDescription(description);
        pillars.setFocusable(true);
        pillars.setVisibility(View.VISIBLE);
        JSONObject lunarDate = chart.optJSONObject("lunar");
        // Only in lunar mode, and only if the chart's lunar date differs, are the selectors
        // synced; a new year needs a fresh month list, which loadMonths() paints.
        if (lunar && lunarDate != null && (year != lunarDate.optInt("year") || month != lunarDate.optInt("month") || day != lunarDate.optInt("day"))) {
            boolean changeYear = year != lunarDate.optInt("year");
            year = lunarDate.optInt("year");
            month = lunarDate.optInt("month");
            day = lunarDate.optInt("day");
            if (changeYear) loadMonths(); else paint();
        }
    }

    private void pickSolar() {
        // Opens on 1995-01-01 when empty; a stored value is always ISO, so parse() accepts it.
        final LocalDate seed = date.value.isEmpty() ? LocalDate.of(1995, 1, 1) : LocalDate.parse(date.value);
        DatePickerDialog dialog = new DatePickerDialog(app, (picker, year, month, day) -> {
            // 选择阳历日期后清除超范围提示
            outside = false;
            // DatePicker months are 0-based, hence +1 here and -1 when seeding.
            date.assign(LocalDate.of(year, month + 1, day).toString());
            changed.run();
        }, seed.getYear(), seed.getMonthValue() - 1, seed.getDayOfMonth());
        // Limits use the device time zone; the maximum is 23:59 today so today stays selectable.
        dialog.getDatePicker().setMinDate(FIRST.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.getDatePicker().setMaxDate(LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.show();
    }

    private void choose(boolean calendar) {
        // Tapping the already active mode does nothing.
        if (lunar == calendar) return;
        JSONObject values = chart == null ? null : chart.optJSONObject("lunar");
        // Entering lunar mode with a chart carries its lunar date into the selectors and loads
        // that year's months.
        if (calendar && values != null && !date.value.isEmpty()) {
            year = values.optInt("year");
            month = values.optInt("month");
            day = values.optInt("day");
            loadMonths();
        }
        lunar = calendar;
        outside = false;
        paint();
        // Clearing the key forces refresh() to recompute even if nothing else changed.
        shown = "";
        refresh();
    }

    private void pickYear() {
        int newest = LocalDate.now().getYear();
        // Years from this year down to 1900, newest first: with 2025 there are 126 labels, index 0
        // is 2025 and index 125 is 1900.
        var labels = new String[newest - 1899];
        for (int i = 0; i < labels.length; i++) labels[i] = Integer.toString(newest - i);
        // The index is newest - year; -1 leaves nothing checked.
        int selected = year == 0 ? -1 : newest - year;
        new AlertDialog.Builder(app).setTitle(studio.tr("年", "年", "Year")).setSingleChoiceItems(labels, selected, (dialog, choice) -> {
            dialog.dismiss();
            year = newest - choice;
            // A new year invalidates month and day; commit() then clears the date until all three
            // are chosen again.
            month = day = 0;
            months = new JSONArray();
            loadMonths();
            commit();
        }).show();
    }

    private void pickMonth() {
        // Nothing to offer before a year is picked and its months are loaded.
        if (year == 0 || months.length() == 0) return;
        var labels = new String[months.length()];
        int selected = -1;
        for (int i = 0; i < labels.length; i++) {
            JSONObject value = months.optJSONObject(i);
            labels[i] = value == null ? "" : value.optString("label");
            // Months are matched by their "value", not by list position.
            if (value != null && value.optInt("value") == month) selected = i;
        }
        new AlertDialog.Builder(app).setTitle(studio.tr("月", "月", "Month")).setSingleChoiceItems(labels, selected, (dialog, choice) -> {
            dialog.dismiss();
            JSONObject value = months.optJSONObject(choice);
            month = value == null ? 0 : value.optInt("value");
            day = 0;
            commit();
        }).show();
    }

    private void pickDay() {
        int count = days();
        if (count == 0) return;
        var labels = new String[count];
        // Falls back to the plain number when dayLabels is shorter than the month.
        for (int i = 0; i < labels.length; i++) labels[i] = dayLabels.optString(i, Integer.toString(i + 1));
        // day - 1 checks the current day; with day 0 this is -1, so nothing is checked.
        new AlertDialog.Builder(app).setTitle(studio.tr("日", "日", "Day")).setSingleChoiceItems(labels, day - 1, (dialog, choice) -> {
            dialog.dismiss();
            day = choice + 1;
            commit();
        }).show();
    }

    private int days() {
        for (int i = 0; i < months.length(); i++) {
            JSONObject value = months.optJSONObject(i);
            // Returns the day count of the chosen month; month 0 never matches, so the result is 0
            // and the day button stays disabled.
            if (value != null && value.optInt("value") == month && month != 0) return value.optInt("days");
        }
        return 0;
    }

    private void loadMonths() {
        int request = ++monthsVersion;
        int targetYear = year;
        // Painting before the request shows the cleared selectors right away.
        paint();
        JSONObject input = studio.input();
        NativeToolStudio.set(input, "action", "months");
        NativeToolStudio.set(input, "year", targetYear);
        studio.compute("birth-calendar", input, lunarRow, result -> {
            if (request != monthsVersion) return;
            // A missing array becomes empty rather than null, so later length() calls hold.
            months = result.optJSONArray("months") == null ? new JSONArray() : result.optJSONArray("months");
            dayLabels = result.optJSONArray("dayLabels") == null ? new JSONArray() : result.optJSONArray("dayLabels");
            paint();
        }, ignored -> {
            // The other callback keeps the old lists and only repaints.
            if (request == monthsVersion) paint();
        });
    }

    private void commit() {
        outside = false;
        paint();
        // An incomplete lunar selection clears the date and notifies, which also hides the chart.
        if (year == 0 || month == 0 || day == 0) {
            date.assign("");
            changed.run();
            return;
        }
        JSONObject input = studio.input();
        NativeToolStudio.set(input, "action", "solar");
        NativeToolStudio.set(input, "year", year);
        NativeToolStudio.set(input, "month", month);
        NativeToolStudio.set(input, "day", day);
        // Captured so a reply is applied only if the selection has not changed since the request.
        int y = year;
        int m = month;
        int d = day;
        studio.compute("birth-calendar", input, lunarRow, result -> {
            if (y != year || m != month || d != day) return;
            boolean valid = result.optBoolean("inRange");
            // An out-of-range reply clears the date and raises the note through refresh().
            outside = !valid;
            date.assign(valid ? result.optString("date") : "");
            changed.run();
            refresh();
        }, ignored -> {
            if (y != year || m != month || d != day) return;
            // The other callback is handled like an out-of-range result.
            outside = true;
            date.assign("");
            changed.run();
            refresh();
        });
    }

    private void paint() {
        NativeTheme theme = app.theme();
        for (TextView item : new TextView[]{solarSwitch, lunarSwitch}) {
            // Parsed as (item == lunarSwitch) == lunar, so the lunar switch is active in lunar
            // mode and the solar switch otherwise.
            boolean active = item == lunarSwitch == lunar;
            // 中文：阳/阴历切换接入 SELECTED 语义，便于无障碍服务播报当前模式
            item.setTextColor(active ? theme.ink : theme.muted);
            item.setBackground(active ? rounded(NativeTheme.alpha(theme.accent, .14), 0) : null);
            item.setSelected(active);
        }
        date.widget.setVisibility(lunar ? View.GONE : View.VISIBLE);
        lunarRow.setVisibility(lunar ? View.VISIBLE : View.GONE);
        yearButton.setText((year == 0 ? studio.tr("年", "年", "Year") : Integer.toString(year)) + "  ▾");
        String selectedMonth = studio.tr("月", "月", "Month");
        for (int i = 0; i < months.length(); i++) {
            JSONObject value = months.optJSONObject(i);
            if (value != null && value.optInt("value") == month && month != 0) {
                selectedMonth = value.optString("label");
            }
        }
        monthButton.setText(selectedMonth + "  ▾");
        monthButton.setEnabled(year != 0 && months.length() > 0);
        // The day label comes from dayLabels at day - 1, or the plain number if absent.
        dayButton.setText((day == 0 ? studio.tr("日", "日", "Day") : dayLabels.optString(day - 1, Integer.toString(day))) + "  ▾");
        // Enabled only when the chosen month has a known day count.
        dayButton.setEnabled(days() > 0);
        // 中文：为年、月、日按钮补充读屏说明，标明各自所选的字段
        // English: the screen-reader label names the field next to its current value
        yearButton.setContentDescription(studio.tr("年", "年", "Year") + " · " + yearButton.getText());
        monthButton.setContentDescription(studio.tr("月", "月", "Month") + " · " + monthButton.getText());
        dayButton.setContentDescription(studio.tr("日", "日", "Day") + " · " + dayButton.getText());
    }

    private TextView switchButton(LinearLayout parent, String text, boolean calendar) {
        TextView item = app.label(text, 12, NativeToolStudio.MUTED, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(app.dp(40));
        item.setPadding(app.dp(12), 0, app.dp(12), 0);
        item.setFocusable(true);
        // calendar true selects lunar mode.
        item.setOnClickListener(v -> choose(calendar));
        parent.addView(item, new LinearLayout.LayoutParams(-2, -2));
        return item;
    }

    private Button cell(LinearLayout parent, Runnable action) {
        var column = app.column();
        Button button = studio.button(column, "", false, action);
        button.setSingleLine();
        button.setTextSize(13);
        button.setPadding(app.dp(8), 0, app.dp(8), 0);
        var lp = new LinearLayout.LayoutParams(0, -2, 1);
        // Only cells after the first get a leading gap.
        if (parent.getChildCount() > 0) lp.setMarginStart(app.dp(6));
        parent.addView(column, lp);
        return button;
    }

    private GradientDrawable rounded(int fill, int line) {
        var shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(app.dp(8));
        // Stroke only for a non-zero line colour, at least one pixel wide.
        if (line != 0) shape.setStroke(Math.max(1, app.dp(1)), line);
        return shape;
    }
}
