/*
 * Builds the member activity hub: a four-tab switcher, a month calendar, a saved list, a personal
 * agenda, and per-activity save, agenda, share and calendar-export buttons. Saved activities and
 * agenda IDs are kept as JSON arrays in private SharedPreferences and are re-read on every access,
 * so each rebuild and each click handler sees the latest stored state. The mode, shown month,
 * selected day and dismissed notices live only in this instance. Every click handler changes state
 * and then runs the caller's render Runnable, so views are rebuilt rather than patched. Calendar
 * export writes on a background thread and reports back on the UI thread.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMemberActivityHub {
    enum Mode { LIST, CALENDAR, FAVORITES, AGENDA }

    private static final String PREFS = "wuven-event-hub";
    private static final String FAVORITES = "wuven-event-favorites-v1";
    private static final String AGENDA = "wuven-event-agenda-v1";
    /**
     * Caps both stored lists: reads keep only the last 200 array items, and writes drop the oldest
     * items beyond 200.
     */
    private static final int MAX = 200;
    /**
     * Static and single-threaded, so exports from every hub instance run one after another and
     * never on the UI thread.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();

    final NativeActivity app;
    final NativeMember member;
    final NativeMemberSurface ui;
    final SharedPreferences preferences;
    /**
     * IDs whose change notice was dismissed while the activity had no enabled current version. The
     * set is never persisted, so those notices return once a new hub is built.
     */
    private final Set<String> dismissed = new LinkedHashSet<>();
    Mode mode = Mode.LIST;
    /**
     * Month shown by the calendar grid; only shift changes it.
     */
    private YearMonth month = YearMonth.now();
    /**
     * Selected calendar day, or null for the whole month; only calendar mode filters on it.
     */
    private LocalDate day;

    private int panelFill() { return app.theme().tone(-483121347); }

    /**
     * Both colours are forced opaque before mixing, so transparency enters only through the two
     * fractions. The chosen colour's alpha byte becomes the mix weight (for example 0x80 gives
     * 128/255, about 0.5). The panel's alpha byte becomes the alpha of the result.
     */
    private int chosenPanel() {
        NativeTheme theme = app.theme();
        int panel = panelFill();
        int chosen = theme.chosen();
        return NativeTheme.alpha(NativeTheme.mix(panel | 0xff000000, chosen | 0xff000000, (chosen >>> 24) / 255.0), (panel >>> 24) / 255.0);
    }

    NativeMemberActivityHub(NativeActivity app, NativeMember member) {
        this.app = app;
        this.member = member;
        ui = new NativeMemberSurface(app);
        preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the hub visible when there are no activities but either stored list still has entries.
     */
    boolean show(List<JSONObject> activities) {
        return !activities.isEmpty() || !favorites().isEmpty() || !agenda().isEmpty();
    }

    /**
     * Joins the raw stored strings, so any write to either list changes this value.
     */
    String signature() {
        return preferences.getString(FAVORITES, "") + preferences.getString(AGENDA, "");
    }

    boolean hasSelectedDay() { return mode == Mode.CALENDAR && day != null; }

    /**
     * Lets every activity through unless calendar mode has a day picked. It then keeps only events
     * that occur on that day in the device time zone.
     */
    boolean inSelectedDay(JSONObject activity) { return mode != Mode.CALENDAR || day == null || event(activity).occurs(day, ZoneId.systemDefault()); }

    /**
     * Both counts are read from storage once, before the row is built, so the badges reflect
     * stored state at render time.
     */
    void tabs(LinearLayout root, Runnable render) {
        int favorites = favorites().size();
        int schedule = agenda().size();
        LinearLayout row = ui.row();
        tab(row, Mode.LIST, t("列表", "列表", "List"), 0, render);
        tab(row, Mode.CALENDAR, t("月历", "月曆", "Calendar"), 0, render);
        tab(row, Mode.FAVORITES, t("收藏", "收藏", "Saved"), favorites, render);
        tab(row, Mode.AGENDA, t("议程", "議程", "Agenda"), schedule, render);
        ui.add(root, row, 0, 8);
    }

    private void tab(LinearLayout row, Mode tabMode, String title, int count, Runnable render) {
        boolean selected = tabMode == mode;
        // A badge count is added only when positive; List and Calendar always pass 0.
        String label = count > 0 ? title + " " + count : title;
        TextView tab = ui.text(label, 12, selected ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, selected);
        tab.setGravity(Gravity.CENTER);
        tab.setMinimumHeight(app.dp(44));
        tab.setSelected(selected);
        NativeTheme theme = app.theme();
        tab.setBackground(ui.ripple(ui.shape(selected ? (theme.littleGuide() ? -362723199 : chosenPanel()) : panelFill(), NativeMemberSurface.LINE, 10), 10));
        ui.click(tab, label, () -> {
            // Tapping the current tab does nothing, which avoids a needless re-render.
            if (tabMode == mode) return;
            mode = tabMode;
            // Only a switch to List clears the day. Moving to Saved or Agenda keeps it, so
            // returning to Calendar restores the selection.
            if (tabMode == Mode.LIST) day = null;
            render.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(app.dp(4));
        row.addView(tab, params);
    }

    /**
     * latest is used only to detect changes to favorites; all supplies the live activities for the
     * Saved and Agenda tabs; active feeds the calendar.
     */
    void render(LinearLayout root, List<JSONObject> active, List<JSONObject> all, JSONArray latest, Runnable render) {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        // With a null or empty latest array, byId stays empty and every favorite gets an
        // unavailable notice.
        for (int index = 0; latest != null && index < latest.length(); index++) {
            JSONObject source = latest.optJSONObject(index);
            if (source != null && NativeMemberActivityCalendar.validId(source.optString("id"))) byId.put(source.optString("id"), source);
        }
        Map<String, JSONObject> actionable = new LinkedHashMap<>();
        for (JSONObject source : all) {
            if (NativeMemberActivityCalendar.validId(source.optString("id"))) actionable.put(source.optString("id"), source);
        }
        LinkedHashMap<String, JSONObject> saved = favorites();
        for (Map.Entry<String, JSONObject> favorite : saved.entrySet()) {
            JSONObject current = byId.get(favorite.getKey());
            String change = change(favorite.getValue(), current);
            // A notice appears only when change reports a difference and the ID has not been
            // dismissed for this session.
            if (change.isEmpty() || dismissed.contains(favorite.getKey())) continue;
            LinearLayout notice = panel();
            ui.add(notice, ui.text(favorite.getValue().optString("title") + " · " + change, 12, NativeMemberSurface.GOLD, true), 0, 4);
            ui.add(notice, ui.button(t("知道了", "知道了", "Dismiss"), false, 12, () -> {
                // If the activity is still enabled, the favorite is re-snapshotted with the
                // current times, so change returns empty and the notice goes away for good.
                // Otherwise there is nothing newer to store, so the notice is hidden for this
                // session only.
                if (current != null && current.optBoolean("enabled")) {
                    JSONObject latestSnapshot = snapshot(current);
                    // Favorites are re-read at click time, and the containsKey check keeps a
                    // favorite removed since this render from being written back.
                    LinkedHashMap<String, JSONObject> currentFavorites = favorites();
                    if (currentFavorites.containsKey(favorite.getKey())) currentFavorites.put(favorite.getKey(), latestSnapshot);
                    store(FAVORITES, currentFavorites.values());
                } else dismissed.add(favorite.getKey());
                render.run();
            }), 0, 0);
            ui.add(root, notice, 0, 8);
        }
        switch (mode) {
            case CALENDAR -> calendar(root, active, render);
            case FAVORITES -> favorites(root, saved, actionable, render);
            case AGENDA -> agenda(root, actionable, saved, render);
            // List mode adds nothing beyond the notices.
            default -> {}
        }
    }

    private void calendar(LinearLayout root, List<JSONObject> active, Runnable render) {
        LinearLayout panel = panel();
        LinearLayout nav = ui.row();
        TextView previous = ui.button("‹", false, 12, () -> shift(-1, render));
        previous.setContentDescription(t("上个月", "上個月", "Previous month"));
        nav.addView(previous, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = ui.text(t(month.getYear() + "年" + month.getMonthValue() + "月", month.getYear() + "年" + month.getMonthValue() + "月", month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))), 14, NativeMemberSurface.INK, true);
        title.setGravity(Gravity.CENTER);
        nav.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView next = ui.button("›", false, 12, () -> shift(1, render));
        next.setContentDescription(t("下个月", "下個月", "Next month"));
        nav.addView(next, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.add(panel, nav, 0, 4);

        // Header runs Sunday to Saturday, in English single letters or Chinese numerals depending
        // on the app locale.
        String[] labels = "en".equals(app.locale()) ? new String[]{"S", "M", "T", "W", "T", "F", "S"} : new String[]{"日", "一", "二", "三", "四", "五", "六"};
        LinearLayout weekdays = ui.row();
        for (String label : labels) {
            TextView text = ui.text(label, 11, NativeMemberSurface.MUTED, true);
            text.setGravity(Gravity.CENTER);
            weekdays.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        ui.add(panel, weekdays, 0, 3);
        LocalDate first = NativeMemberActivityCalendar.firstCell(month);
        ZoneId zone = ZoneId.systemDefault();
        List<NativeMemberActivityCalendar.Event> events = new ArrayList<>();
        // Events are built once per render. Each cell then scans the whole list, so a full grid
        // costs 42 times the event count.
        for (JSONObject activity : active) events.add(event(activity));
        for (int week = 0; week < 6; week++) {
            LocalDate weekStart = first.plusWeeks(week);
            // The first four rows always appear; a fifth or sixth row is dropped when it starts
            // after the month's last day. For example, a 28-day month whose 1st sits in the first
            // cell ends after four rows.
            if (week >= 4 && weekStart.isAfter(month.atEndOfMonth())) break;
            LinearLayout row = ui.row();
            for (int index = 0; index < 7; index++) {
                LocalDate date = weekStart.plusDays(index);
                int count = 0;
                for (NativeMemberActivityCalendar.Event event : events) if (event.occurs(date, zone)) count++;
                // With no day selected, equals(null) is false, so no cell is highlighted.
                boolean selected = date.equals(day);
                boolean current = YearMonth.from(date).equals(month);
                String text = Integer.toString(date.getDayOfMonth());
                if (count > 0) text += "\n" + count;
                // Days with events are gold. Other days are ink inside the shown month and muted
                // in the neighbouring months' filler cells.
                TextView cell = ui.text(text, 11, count > 0 ? NativeMemberSurface.GOLD : current ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, selected || count > 0);
                cell.setGravity(Gravity.CENTER);
                cell.setSelected(selected);
                cell.setMinimumHeight(app.dp(40));
                cell.setBackground(ui.ripple(ui.shape(selected ? (app.theme().littleGuide() ? -1486535300 : app.theme().chosen()) : 0, selected ? NativeMemberSurface.LINE : 0, 8), 8));
                // selected was captured at build time, so tapping the chosen day clears the
                // selection and tapping any other day selects it.
                ui.click(cell, dayLabel(date, count), () -> { day = selected ? null : date; render.run(); });
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            ui.add(panel, row, 0, 0);
        }
        // The count for the summary is recomputed, because the selected day comes from the same
        // events list as the cells.
        if (day != null) {
            int count = 0;
            for (NativeMemberActivityCalendar.Event event : events) if (event.occurs(day, zone)) count++;
            ui.add(panel, ui.text(dayLabel(day, count), 12, NativeMemberSurface.GOLD, true), 4, 5);
            ui.add(panel, ui.button(t("查看整月", "查看整月", "Show full month"), false, 12, () -> { day = null; render.run(); }), 0, 3);
        }
        ui.add(root, panel, 0, 8);
    }

    /**
     * Clears the day so the selection can never refer to a month that is no longer shown.
     */
    private void shift(int months, Runnable render) {
        month = month.plusMonths(months);
        day = null;
        render.run();
    }

    private String dayLabel(LocalDate date, int count) {
        // The date prints in ISO form such as 2000-01-31. Only the English text changes between
        // singular and plural.
        return date + " · " + count + t(" 场活动", " 場活動", count == 1 ? " activity" : " activities");
    }

    /**
     * current maps IDs to live activities. A favorite without a live match falls back to its
     * stored title and gets no Details button.
     */
    private void favorites(LinearLayout root, Map<String, JSONObject> saved, Map<String, JSONObject> current, Runnable render) {
        LinearLayout group = localGroup(t("我的收藏", "我的收藏", "Saved activities"));
        if (saved.isEmpty()) ui.add(group, ui.text(t("还没有收藏的活动，可在活动详情中收藏。", "還沒有收藏的活動，可在活動詳情中收藏。", "Save an activity from its details to find it here."), 13, NativeMemberSurface.MUTED, false), 5, 2);
        for (Map.Entry<String, JSONObject> favorite : saved.entrySet()) {
            JSONObject source = current.get(favorite.getKey());
            String title = source == null ? favorite.getValue().optString("title") : member.localized(source, "title");
            String warning = change(favorite.getValue(), source);
            LinearLayout actions = entry(group, title, warning);
            if (source != null) action(actions, t("详情", "詳情", "Details"), () -> member.openActivity(source));
            // The removal re-reads storage instead of using saved, so changes made since this
            // render are kept.
            action(actions, t("取消收藏", "取消收藏", "Remove saved"), () -> {
                LinkedHashMap<String, JSONObject> changed = favorites();
                changed.remove(favorite.getKey());
                store(FAVORITES, changed.values());
                render.run();
            });
        }
        ui.add(root, group, 0, 8);
    }

    /**
     * Only IDs that still have a live activity become events. The rest are listed afterwards as
     * unavailable.
     */
    private void agenda(LinearLayout root, Map<String, JSONObject> current, Map<String, JSONObject> saved, Runnable render) {
        Set<String> ids = agenda();
        List<JSONObject> activities = new ArrayList<>();
        for (String id : ids) if (current.containsKey(id)) activities.add(current.get(id));
        // startsAt is compared as text, so the order is chronological only if all values share one
        // format.
        activities.sort(Comparator.comparing(item -> item.optString("startsAt")));
        List<NativeMemberActivityCalendar.Event> events = new ArrayList<>();
        for (JSONObject activity : activities) events.add(event(activity));
        LinearLayout group = localGroup(t("个人议程", "個人議程", "My agenda"));
        if (ids.isEmpty()) ui.add(group, ui.text(t("把活动加入议程，即可核对时间和导出日历。", "把活動加入議程，即可核對時間和匯出日曆。", "Add activities to check timing and export a calendar."), 13, NativeMemberSurface.MUTED, false), 5, 2);
        boolean exportable = false;
        // The export button appears only when at least one event has a parsed start.
        for (NativeMemberActivityCalendar.Event event : events) if (event.start != null) exportable = true;
        if (exportable) ui.add(group, ui.button(t("导出议程 (.ics)", "匯出議程 (.ics)", "Export agenda (.ics)"), false, 12, () -> export(events, "member-agenda.ics")), 1, 7);
        for (int index = 0; index < events.size(); index++) {
            NativeMemberActivityCalendar.Event event = events.get(index);
            JSONObject activity = activities.get(index);
            List<String> conflicts = new ArrayList<>();
            // Every pair is checked, and the identity test skips the event itself. An overlapping
            // pair is therefore reported on both entries.
            for (NativeMemberActivityCalendar.Event other : events) if (event != other && event.overlaps(other)) conflicts.add(other.title);
            String body = member.activitySchedule(activity);
            if (!conflicts.isEmpty()) body += "\n" + t("时间冲突", "時間衝突", "Schedule conflict") + " · " + String.join(" / ", conflicts);
            LinearLayout actions = entry(group, event.title, body);
            action(actions, t("详情", "詳情", "Details"), () -> member.openActivity(activity));
            action(actions, t("移出议程", "移出議程", "Remove"), () -> { toggleAgenda(event.id); render.run(); });
        }
        // Agenda IDs with no live activity keep their stored title if they are also saved;
        // otherwise the generic unavailable text becomes the title and the body is left empty.
        for (String id : ids) if (!current.containsKey(id)) {
            JSONObject source = saved.get(id);
            LinearLayout actions = entry(group, source == null ? t("活动已下线或暂不开放", "活動已下線或暫不開放", "Activity unavailable") : source.optString("title"), source == null ? "" : t("活动已下线或暂不开放", "活動已下線或暫不開放", "Activity unavailable"));
            action(actions, t("移出议程", "移出議程", "Remove"), () -> { toggleAgenda(id); render.run(); });
        }
        ui.add(root, group, 0, 8);
    }

    void detailActions(LinearLayout root, JSONObject activity) {
        // A missing enabled flag counts as enabled here, unlike in change, which treats a missing
        // flag as disabled.
        if (!NativeMemberActivityCalendar.validId(activity.optString("id")) || !activity.optBoolean("enabled", true)) return;
        LinearLayout actions = panel();
        ui.add(root, actions, 10, 8);
        detailActionsInside(actions, activity);
    }

    /**
     * Clears and refills its own panel and passes itself as the render step, so a toggle on the
     * detail page refreshes only this panel.
     */
    private void detailActionsInside(LinearLayout actions, JSONObject activity) {
        actions.removeAllViews();
        ui.add(actions, ui.text(t("收藏与议程保存在本机", "收藏與議程儲存在本機", "Saved activities and agenda stay on this device"), 12, NativeMemberSurface.MUTED, false), 0, 8);
        cardActions(actions, activity, () -> detailActionsInside(actions, activity));
    }

    /**
     * Labels reflect storage at build time, so the render Runnable must rebuild these buttons
     * after a toggle for the labels to flip.
     */
    void cardActions(LinearLayout root, JSONObject activity, Runnable render) {
        String id = activity.optString("id");
        if (!NativeMemberActivityCalendar.validId(id)) return;
        boolean favorite = favorites().containsKey(id);
        boolean scheduled = agenda().contains(id);
        LinearLayout row = ui.row();
        action(row, favorite ? t("取消收藏", "取消收藏", "Remove saved") : t("收藏活动", "收藏活動", "Save activity"), () -> { toggleFavorite(activity); render.run(); });
        action(row, scheduled ? t("移出议程", "移出議程", "Remove from agenda") : t("加入议程", "加入議程", "Add to agenda"), () -> { toggleAgenda(id); render.run(); });
        ui.add(root, row, 0, 6);
        LinearLayout export = ui.row();
        action(export, t("分享链接", "分享連結", "Share link"), () -> share(activity));
        NativeMemberActivityCalendar.Event event = event(activity);
        // A single-activity export is offered only when the start time parsed.
        if (event.start != null) action(export, t("导出日历", "匯出日曆", "Export .ics"), () -> export(Collections.singletonList(event), "member-" + event.id + ".ics"));
        ui.add(root, export, 0, 0);
    }

    private void share(JSONObject activity) {
        String url = NativeMemberActivityCalendar.link(activity.optString("id"), "https://events.example");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, member.localized(activity, "title")).putExtra(Intent.EXTRA_TEXT, url);
        // If no activity can handle the share intent, a toast is shown instead.
        try { app.startActivity(Intent.createChooser(send, t("分享活动", "分享活動", "Share activity"))); }
        catch (ActivityNotFoundException ignored) { toast(t("无法打开分享", "無法開啟分享", "Share sheet unavailable")); }
    }

    /**
     * The calendar text and its UTF-8 bytes are built on the calling thread, stamped with the
     * current time, before the document picker opens.
     */
    private void export(List<NativeMemberActivityCalendar.Event> events, String name) {
        String text = NativeMemberActivityCalendar.ics(events, "https://events.example", Instant.now());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        app.createDocument("text/calendar", name, uri -> {
            // A null URI means the picker returned no document, so nothing is written and no toast
            // appears.
            if (uri == null) return;
            FILES.execute(() -> {
                boolean saved = false;
                try {
                    boolean opened;
                    // Mode "wt" truncates the document, so an existing file is overwritten rather
                    // than appended to.
                    try (OutputStream output = app.getContentResolver().openOutputStream(uri, "wt")) {
                        if (output != null) { output.write(bytes); output.flush(); }
                        opened = output != null;
                    }
                    // Only counts as saved once the stream has also closed cleanly.
                    saved = opened;
                } catch (IOException | RuntimeException ignored) {}
                // Copied into a new local because the UI lambda needs an effectively final value.
                boolean wrote = saved;
                // Skips the toast if the activity was destroyed while the write was running.
                app.runOnUiThread(() -> { if (!app.isDestroyed()) toast(wrote ? t("日历已导出", "日曆已匯出", "Calendar exported") : t("无法写入日历文件", "無法寫入日曆檔案", "Could not write the calendar file")); });
            });
        });
    }

    /**
     * Buttons share the row equally, with a small start margin on every button after the first.
     */
    private void action(LinearLayout row, String text, Runnable run) {
        TextView button = ui.button(text, false, 10, run);
        button.setTextSize(12);
        ui.padding(button, 3, 4, 3, 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(app.dp(5));
        row.addView(button, params);
    }

    /**
     * Returns the empty action row inside the new card so the caller can add buttons to it.
     */
    private LinearLayout entry(LinearLayout group, String title, String body) {
        LinearLayout box = ui.column();
        ui.padding(box, 5, 6, 5, 7);
        box.setBackground(ui.shape(app.theme().tone(1378885694), NativeMemberSurface.LINE, 10));
        ui.add(box, ui.text(title, 14, NativeMemberSurface.INK, true), 0, 4);
        if (!body.isEmpty()) ui.add(box, ui.text(body, 12, NativeMemberSurface.GOLD, false), 0, 5);
        LinearLayout row = ui.row();
        ui.add(box, row, 0, 0);
        ui.add(group, box, 3, 5);
        return row;
    }

    private LinearLayout localGroup(String title) {
        LinearLayout group = panel();
        ui.add(group, ui.text(title, 16, NativeMemberSurface.INK, true), 0, 3);
        ui.add(group, ui.text(t("本机保存", "本機儲存", "Saved on this device"), 11, NativeMemberSurface.MUTED, false), 0, 6);
        return group;
    }

    private LinearLayout panel() {
        LinearLayout panel = ui.column();
        ui.padding(panel, 7, 8, 7, 9);
        panel.setBackground(ui.shape(panelFill(), NativeMemberSurface.LINE, 13));
        app.lift(panel);
        return panel;
    }

    /**
     * Titles and bodies are localized. Start and end come from NativeMember.activityTime, and
     * callers check start for null before exporting.
     */
    private NativeMemberActivityCalendar.Event event(JSONObject activity) {
        return new NativeMemberActivityCalendar.Event(activity.optString("id"), member.localized(activity, "title"), member.localized(activity, "body"), NativeMember.activityTime(activity.optString("startsAt")), NativeMember.activityTime(activity.optString("endsAt")));
    }

    /**
     * An empty result means no notice. A missing or disabled activity is unavailable; otherwise
     * only the raw startsAt and endsAt strings are compared.
     */
    private String change(JSONObject saved, JSONObject current) {
        if (current == null || !current.optBoolean("enabled")) return t("活动已下线或暂不开放", "活動已下線或暫不開放", "Activity unavailable");
        return saved.optString("startsAt").equals(current.optString("startsAt")) && saved.optString("endsAt").equals(current.optString("endsAt"))
            ? "" : t("排期已更新", "排期已更新", "Schedule updated");
    }

    private LinkedHashMap<String, JSONObject> favorites() {
        JSONArray source = read(FAVORITES);
        LinkedHashMap<String, JSONObject> values = new LinkedHashMap<>();
        // Starts at the last 200 items, so on a longer array the oldest ones are ignored.
        for (int index = Math.max(0, source.length() - MAX); index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            // The length limits match those snapshot applies. A repeated ID replaces the stored
            // value but keeps its first position in the map.
            if (item != null && NativeMemberActivityCalendar.validId(item.optString("id")) && item.optString("title").length() <= 400 && item.optString("startsAt").length() <= 100 && item.optString("endsAt").length() <= 100) values.put(item.optString("id"), item);
        }
        return values;
    }

    private Set<String> agenda() {
        JSONArray source = read(AGENDA);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Duplicates collapse in the set, keeping first-seen order, and invalid IDs are skipped.
        for (int index = Math.max(0, source.length() - MAX); index < source.length(); index++) {
            String id = source.optString(index);
            if (NativeMemberActivityCalendar.validId(id)) values.add(id);
        }
        return values;
    }

    private void toggleFavorite(JSONObject activity) {
        LinkedHashMap<String, JSONObject> values = favorites();
        String id = activity.optString("id");
        if (!NativeMemberActivityCalendar.validId(id)) return;
        // remove returns null only when the ID was absent, so one call both removes a saved
        // favorite and adds a new one at the end.
        if (values.remove(id) == null) values.put(id, snapshot(activity));
        // Clears any session dismissal, so a favorite saved again can show its notices again.
        dismissed.remove(id);
        store(FAVORITES, values.values());
    }

    private JSONObject snapshot(JSONObject activity) {
        JSONObject item = new JSONObject();
        String title = member.localized(activity, "title");
        try {
            // Stores only what change detection and the Saved list need. A blank localized title
            // falls back to the ID, and a missing enabled flag is stored as true.
            item.put("id", activity.optString("id")).put("title", title.isEmpty() ? activity.optString("id") : limit(title, 400)).put("startsAt", limit(activity.optString("startsAt"), 100)).put("endsAt", limit(activity.optString("endsAt"), 100)).put("enabled", activity.optBoolean("enabled", true)).put("savedAt", Instant.now().toEpochMilli());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid favorite", e);
        }
        return item;
    }

    /**
     * Cuts to at most max chars without splitting a surrogate pair. For example, with max 4 and
     * "abc" followed by an emoji and "x", index 3 holds a high surrogate, so the result is "abc".
     */
    private static String limit(String value, int max) {
        if (value.length() <= max) return value;
        int end = max - 1;
        return value.substring(0, Character.isHighSurrogate(value.charAt(end)) ? end : max);
    }

    private void toggleAgenda(String id) {
        if (!NativeMemberActivityCalendar.validId(id)) return;
        Set<String> values = agenda();
        // set.remove returns false when absent, so the ID is then added, at the end of the stored
        // order.
        if (!values.remove(id)) values.add(id);
        store(AGENDA, values);
    }

    private JSONArray read(String key) {
        // A stored value that is not a string, or is not valid JSON, reads as an empty list
        // instead of failing.
        try { return new JSONArray(preferences.getString(key, "[]")); }
        catch (JSONException | ClassCastException ignored) { return new JSONArray(); }
    }

    private void store(String key, Collection<?> values) {
        JSONArray output = new JSONArray();
        // With 205 values, skipped is 5. The post-decrement check sees 5 down to 1 and drops the
        // first five, then keeps the rest once it reaches 0.
        int skipped = Math.max(0, values.size() - MAX);
        for (Object value : values) { if (skipped-- <= 0) output.put(value); }
        // apply writes asynchronously, but reads through this same preferences object see the new
        // string at once.
        preferences.edit().putString(key, output.toString()).apply();
    }

    private void toast(String text) { Toast.makeText(app, text, Toast.LENGTH_SHORT).show(); }

    private String t(String si, String tc, String en) { return app.t(si, tc, en); }
}
