/*
 * Builds a traditional-almanac screen inside the supplied layout: fixed header notes, a date bar
 * that moves within 1900–2100, and a content column that is rebuilt from the JSON result of the
 * studio's "almanac" computation. show() must run once before anything else, because it creates
 * the views that load(), showDate() and render() write into. Every date or zodiac change goes
 * through load(), which tags the request with a version number so only the newest reply reaches
 * render(). The zodiac sent with a request comes either from the user's choice in the "For you"
 * panel or from a birth-profile prefill. Flow is a wrapping row container used for the overview
 * chips.
 */
package vip.wuven.nativeapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeToolStudioAlmanac {
    /**
     * Bounds shared by the step buttons, which refuse to cross them, and the date picker, which is
     * limited to them.
     */
    private static final LocalDate MIN = LocalDate.of(1900, 1, 1);
    private static final LocalDate MAX = LocalDate.of(2100, 12, 31);
    /**
     * Simplified names double as option keys and as the "zodiac" value sent in requests; ZODIAC_TW
     * and ZODIAC_EN are parallel label arrays in the same order, starting at the rat.
     */
    private static final String[] ZODIAC = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String[] ZODIAC_TW = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};
    private static final String[] ZODIAC_EN = {"Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Goat", "Monkey", "Rooster", "Dog", "Pig"};
    /**
     * Indexed by DayOfWeek value minus one, so Monday is 0 and Sunday is 6.
     */
    private static final String[] WEEKDAY = {"一", "二", "三", "四", "五", "六", "日"};
    private static final String[] WEEKDAY_EN = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    private final NativeToolStudio studio;
    private final NativeActivity app;
    private final LinearLayout body;
    /**
     * Changed only by the step buttons, the picker and the today button, and each change is
     * followed by load().
     */
    private LocalDate date = LocalDate.now();
    /**
     * Empty means no zodiac is set, and load() then omits the "zodiac" field.
     */
    private String zodiac = "";
    /**
     * Set once the user picks from the zodiac choice, which stops the profile prefill from
     * overriding it.
     */
    private boolean zodiacTouched;
    /**
     * True only while the zodiac came from the birth-profile prefill; it decides whether the
     * estimate note appears.
     */
    private boolean estimated;
    /**
     * Stays false until the first success, so the first load keeps full opacity and only later
     * reloads dim the content.
     */
    private boolean loaded;
    /**
     * Incremented per request; callbacks compare against it to drop stale replies.
     */
    private int version;
    /**
     * These views are null until show() has run.
     */
    private TextView dateValue;
    private View today;
    private LinearLayout content;
    private TextView failure;

    NativeToolStudioAlmanac(NativeToolStudio studio, LinearLayout body) {
        this.studio = studio;
        app = studio.app;
        this.body = body;
    }

    private String t(String zh, String tw, String en) { return app.t(zh, tw, en); }
    /**
     * Heading and accent colour, darker on light themes and lighter on dark ones.
     */
    private int gold() { return app.theme().light ? 0xFF866329 : 0xFFE6C984; }
    /**
     * Border colour for plain chips and theme rows, the ink colour at 16% opacity.
     */
    private int line() { return NativeTheme.alpha(app.theme().light ? 0x293C35 : 0xE7E1D8, .16); }

    /**
     * The order matters: dateBar() creates dateValue and today before showDate() uses them,
     * content exists before load() dims it, and prefill() runs after the first load so that first
     * request goes out without a zodiac and a found profile triggers a second one.
     */
    void show() {
        studio.kicker(body, "TRADITIONAL ALMANAC");
        studio.title(body, t("今日黄历", "今日黃曆", "Today's Almanac"), 27, 2, 4);
        studio.note(body, t("按传统历法看今天的干支、建除、冲煞与十二时辰。慢一点看，把它当作今天的文化背景，而不是结论。", "按傳統曆法看今天的干支、建除、沖煞與十二時辰。慢一點看，把它當作今天的文化背景，而不是結論。", "Read today through the traditional calendar: the day's stems and branches, the twelve officers, its clashes and the twelve double-hours. A cultural backdrop for the day — not a conclusion."), 14, 0, 4);
        dateBar();
        failure = studio.status(body);
        content = app.column();
        studio.add(body, content, 0, 0);
        studio.note(body, t("传统历书信息用于文化学习与自我反思，不是对结果的预测，也不提供医疗或投资建议。", "傳統曆書資訊用於文化學習與自我反思，不是對結果的預測，也不提供醫療或投資建議。", "Traditional almanac information is for cultural learning and self-reflection. It is not a prediction of outcomes and offers no medical or investment advice."), 11, 14, 8).setPadding(app.dp(8), 0, app.dp(8), 0);
        load();
        prefill();
    }

    private void dateBar() {
        // Row of previous button, a weighted tappable date area that opens the picker, and next
        // button, each at least 44dp tall.
        LinearLayout row = new LinearLayout(app); row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false); studio.add(body, row, 12, 0);
        row.addView(step("‹", t("前一天", "前一天", "Previous day"), -1), new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        LinearLayout center = new LinearLayout(app); center.setGravity(Gravity.CENTER_VERTICAL); center.setPadding(app.dp(10), 0, app.dp(10), 0); center.setMinimumHeight(app.dp(44)); center.setBackground(surface(9)); center.setFocusable(true);
        center.addView(app.label(t("查看日期", "查看日期", "View date"), 12, app.theme().muted, false));
        dateValue = app.label("", 15, app.theme().ink, true); dateValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); dateParams.setMarginStart(app.dp(8)); center.addView(dateValue, dateParams);
        center.setOnClickListener(v -> pickDate());
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); centerParams.setMarginStart(app.dp(10)); centerParams.setMarginEnd(app.dp(10)); row.addView(center, centerParams);
        row.addView(step("›", t("后一天", "後一天", "Next day"), 1), new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        // Resets to the current day; showDate() hides this button whenever the shown date already
        // is today.
        today = studio.button(body, "☀  " + t("回到今天", "回到今天", "Back to today"), false, () -> { date = LocalDate.now(); load(); });
        showDate();
    }

    /**
     * Delta is -1 or +1; the move happens only if the new date stays within MIN..MAX, so pressing
     * previous on 1900-01-01 gives 1899-12-31, which is rejected and nothing reloads.
     */
    private TextView step(String text, String desc, int delta) {
        TextView view = app.label(text, 22, app.theme().accent, true); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); view.setBackground(surface(9)); view.setFocusable(true); view.setContentDescription(desc);
        view.setOnClickListener(v -> { LocalDate next = date.plusDays(delta); if (!next.isBefore(MIN) && !next.isAfter(MAX)) { date = next; load(); } });
        return view;
    }

    /**
     * The white shape of the same radius acts as the ripple mask, keeping the touch ripple inside
     * the rounded corners.
     */
    private RippleDrawable surface(int radiusDp) {
        NativeTheme theme = app.theme();
        return new RippleDrawable(ColorStateList.valueOf(theme.ripple()), studio.shape(theme.wash(.035), theme.hairline(), radiusDp), studio.shape(0xFFFFFFFF, 0, radiusDp));
    }

    /**
     * DatePicker months are zero-based, hence the -1 going in and +1 coming back; the max is 23:59
     * on the last day so that day stays selectable.
     */
    private void pickDate() {
        DatePickerDialog dialog = new DatePickerDialog(app, (picker, year, month, day) -> { date = LocalDate.of(year, month + 1, day); load(); }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getDatePicker().setMinDate(MIN.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.getDatePicker().setMaxDate(MAX.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.show();
    }

    /**
     * Formats the date in the medium localized style for the app's language and toggles the today
     * button.
     */
    private void showDate() {
        String label = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(app.locale())));
        dateValue.setText(label); today.setVisibility(date.equals(LocalDate.now()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the current date, plus zodiac when set, to the "almanac" computation; the reply either
     * renders or clears content under a failure message.
     */
    private void load() {
        showDate();
        // If the user taps next twice quickly, the first reply arrives with an old number and is
        // ignored.
        int current = ++version;
        JSONObject input = studio.input();
        NativeToolStudio.set(input, "date", date.toString());
        if (!zodiac.isEmpty()) NativeToolStudio.set(input, "zodiac", zodiac);
        // Dims the old content while a reload is pending; both callbacks restore full opacity.
        content.setAlpha(loaded ? .55f : 1f);
        // Responses from superseded requests are ignored.
        studio.compute("almanac", input, body, result -> {
            if (current != version) return;
            // Marks the first success, clears any earlier failure text, then rebuilds the content.
            loaded = true; content.setAlpha(1f); studio.message(failure, ""); render(result);
        }, error -> {
            if (current != version) return;
            // Old content is removed so results for another date don't stay on screen beside the
            // error.
            content.setAlpha(1f); content.removeAllViews(); studio.message(failure, t("这次读取没有完成，请稍后重试。", "這次讀取沒有完成，請稍後重試。", "This reading did not load. Please try again shortly."));
        });
    }

    /**
     * Runs only with a signed-in member, and any request error is ignored.
     */
    private void prefill() {
        if (NativeSession.get(app).snapshot().member.isEmpty()) return;
        app.get("/api/birth-profile", response -> {
            // Skips the answer if the screen is gone, the user has already picked, or a zodiac is
            // already set.
            if (!body.isAttachedToWindow() || zodiacTouched || !zodiac.isEmpty()) return;
            JSONObject profile = response.optJSONObject("profile"); String birth = profile == null ? "" : profile.optString("birthDate");
            // The first four characters of birthDate are read as the year.
            if (birth.length() < 4) return;
            try {
                int year = Integer.parseInt(birth.substring(0, 4));
                // Years 1900 and 2200 themselves are rejected; for 1990 the index is (1986 % 12 +
                // 12) % 12 = 6, giving 马, and the +12 keeps the index within 0..11.
                if (year <= 1900 || year >= 2200) return;
                // Zodiac from the solar birth year alone.
                zodiac = ZODIAC[((year - 4) % 12 + 12) % 12]; estimated = true; load();
            } catch (NumberFormatException ignored) {}
        }, error -> {});
    }

    /**
     * A result without an "almanac" object shows the failure text and leaves content empty.
     */
    private void render(JSONObject data) {
        content.removeAllViews(); JSONObject a = data.optJSONObject("almanac");
        if (a == null) { studio.message(failure, t("这次读取没有完成，请稍后重试。", "這次讀取沒有完成，請稍後重試。", "This reading did not load. Please try again shortly.")); return; }
        // Sections appear on screen in this order; each one skips or trims itself when its data is
        // missing.
        overview(a); facts(a); themes(a); match(a); hours(a);
        LinearLayout actions = app.column(); studio.add(content, actions, 10, 0);
        new NativeToolStudioRecords(studio).attach(actions, "almanac", data);
        // Reloads the same date and zodiac.
        studio.button(actions, "↻  " + t("刷新", "刷新", "Refresh"), false, this::load);
        notePanel(a.optString("note"));
    }

    private void overview(JSONObject a) {
        // Weekday index is 0 for Monday through 6 for Sunday, matching WEEKDAY and WEEKDAY_EN.
        LinearLayout panel = studio.panel(content, 18, 12); int day = date.getDayOfWeek().getValue() - 1;
        TextView weekday = app.label(t("星期" + WEEKDAY[day], "星期" + WEEKDAY[day], WEEKDAY_EN[day]), 12, NativeTheme.alpha(gold(), .85), false); weekday.setLetterSpacing(.18f); panel.addView(weekday);
        TextView solar = app.label(a.optString("solarText"), 30, app.theme().ink, false); solar.setTypeface(Typeface.create("serif", Typeface.NORMAL)); solar.setLetterSpacing(.04f); solar.setAccessibilityHeading(true); studio.add(panel, solar, 8, 0);
        studio.add(panel, app.label(a.optString("lunarText"), 14, NativeTheme.alpha(app.theme().ink, .72), false), 6, 0);
        // Chips wrap onto new lines with 8dp gaps both across and between rows.
        Flow flow = new Flow(app, app.dp(8));
        flow.addView(chip(t("干支", "干支", "Stems & branches"), a.optString("ganzhi"), false));
        flow.addView(chip(t("生肖年", "生肖年", "Year animal"), a.optString("shengxiaoYear"), false));
        // The day-officer chip is the only one drawn with gold accent styling.
        flow.addView(chip(t("建除", "建除", "Day officer"), a.optString("jianchu"), true));
        flow.addView(chip(t("值神", "值神", "Day spirit"), a.optString("tianShen"), false));
        flow.addView(chip(t("日纳音", "日納音", "Day element"), a.optString("naYin"), false));
        studio.add(panel, flow, 16, 0);
    }

    /**
     * Lays out name then value in one row, with a joined description so screen readers read the
     * pair together; accent chips use gold for text and border.
     */
    private View chip(String name, String value, boolean accent) {
        // The background is a faint wash on light themes and a fixed colour at 42% opacity on dark
        // ones.
        NativeTheme theme = app.theme(); LinearLayout chip = new LinearLayout(app); chip.setGravity(Gravity.CENTER_VERTICAL); chip.setPadding(app.dp(11), app.dp(7), app.dp(11), app.dp(7)); chip.setBackground(studio.shape(theme.light ? theme.wash(.035) : NativeTheme.alpha(0x60A08, .42), accent ? NativeTheme.alpha(gold(), .45) : line(), 10));
        TextView n = app.label(name, 11, NativeTheme.alpha(accent ? gold() : theme.ink, .55), false); n.setTextSize(10.5f); chip.addView(n);
        TextView v = app.label(value, 13, accent ? gold() : theme.ink, false); v.setTextSize(12.5f); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMarginStart(app.dp(7)); chip.addView(v, p); chip.setContentDescription(name + " " + value); return chip;
    }

    /**
     * An empty mark gives just the name; otherwise the mark is followed by two spaces.
     */
    private void blockTitle(LinearLayout panel, String mark, String name) { TextView heading = app.label((mark.isEmpty() ? "" : mark + "  ") + name, 15, gold(), true); heading.setAccessibilityHeading(true); studio.add(panel, heading, 0, 4); }

    /**
     * The title is always added, even if neither "chong" nor "positions" is present.
     */
    private void facts(JSONObject a) {
        LinearLayout panel = studio.panel(content, 18, 12); blockTitle(panel, "✦", t("冲煞 · 方位", "沖煞 · 方位", "Clash · Directions")); JSONObject chong = a.optJSONObject("chong"); JSONObject pos = a.optJSONObject("positions");
        // Joins animal, stem-branch and sha direction, e.g. "A · B · 煞C", with a trailing space
        // after "Sha" in English.
        if (chong != null) fact(panel, t("冲煞", "沖煞", "Clash"), chong.optString("shengxiao") + " · " + chong.optString("ganZhi") + " · " + t("煞", "煞", "Sha ") + chong.optString("sha"));
        if (pos != null) { fact(panel, t("喜神", "喜神", "Joy"), pos.optString("xi")); fact(panel, t("财神", "財神", "Wealth"), pos.optString("cai")); fact(panel, t("福神", "福神", "Fortune"), pos.optString("fu")); }
    }

    /**
     * The row takes focus with a combined description while both labels are hidden from
     * accessibility, so the pair is announced once.
     */
    private void fact(LinearLayout panel, String name, String value) { LinearLayout row = app.column(); row.setFocusable(true); row.setContentDescription(name + " " + value); TextView n = app.label(name, 12, NativeTheme.alpha(app.theme().ink, .55), false); n.setTextSize(11.5f); n.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(n); TextView v = app.label(value, 13, app.theme().ink, false); v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); studio.add(row, v, 2, 0); studio.add(panel, row, 10, 0); }

    private void themes(JSONObject a) {
        // The whole panel is skipped when "themes" is missing or empty; null entries inside it are
        // skipped one by one.
        JSONArray list = a.optJSONArray("themes"); if (list == null || list.length() == 0) return; NativeTheme theme = app.theme(); LinearLayout panel = studio.panel(content, 18, 12); blockTitle(panel, "☼", t("今天的一点提示", "今天的一點提示", "A little for today"));
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue; LinearLayout row = app.column(); row.setPadding(app.dp(14), app.dp(13), app.dp(14), app.dp(13)); row.setBackground(studio.shape(theme.light ? theme.wash(.03) : NativeTheme.alpha(0x60A08, .32), line(), 14)); TextView title = app.label(item.optString("title"), 13, gold(), true); title.setLetterSpacing(.04f); row.addView(title); TextView text = app.label(item.optString("body"), 13, NativeTheme.alpha(theme.ink, .8), false); text.setTextSize(12.8f); text.setLineSpacing(app.dp(5), 1f); studio.add(row, text, 5, 0); studio.add(panel, row, 11, 0); }
    }

    private void match(JSONObject a) {
        LinearLayout panel = studio.panel(content, 18, 12); blockTitle(panel, "", t("与你", "與你", "For you"));
        // Option 0 has an empty key meaning "Not set", and the twelve animals follow, so an
        // animal's option index is its ZODIAC index plus one, e.g. 马 at 6 is option 7.
        NativeToolStudioData.Option[] options = new NativeToolStudioData.Option[ZODIAC.length + 1]; options[0] = NativeToolStudioData.option("", "不选", "不選", "Not set", 0); int selected = 0;
        for (int i = 0; i < ZODIAC.length; i++) { options[i + 1] = NativeToolStudioData.option(ZODIAC[i], ZODIAC[i], ZODIAC_TW[i], ZODIAC_EN[i], 0); if (ZODIAC[i].equals(zodiac)) selected = i + 1; }
        // The holder array lets the callback read the Choice returned by this same call; picking
        // clears estimated, marks zodiacTouched and reloads.
        NativeToolStudio.Choice[] holder = new NativeToolStudio.Choice[1]; holder[0] = studio.choice(panel, t("你的生肖（选填）", "你的生肖（選填）", "Your zodiac (optional)"), options, selected, () -> { zodiac = holder[0].key(); zodiacTouched = true; estimated = false; load(); });
        JSONObject m = a.optJSONObject("match");
        // Relation "合" shows Harmonious, "冲" shows Clashing, and anything else shows Neutral.
        if (m != null) { String relation = m.optString("relation"); TextView heading = app.label("合".equals(relation) ? t("相合", "相合", "Harmonious") : "冲".equals(relation) ? t("相冲", "相沖", "Clashing") : t("平常", "平常", "Neutral"), 12, app.theme().accent, true); studio.add(panel, heading, 11, 0); TextView text = app.label(m.optString("text"), 12, app.theme().muted, false); text.setLineSpacing(app.dp(3), 1f); studio.add(panel, text, 5, 0); }
        else studio.add(panel, app.label(t("你的生肖（选填）", "你的生肖（選填）", "Your zodiac (optional)"), 12, app.theme().muted, false), 11, 0);
        // Shown only for a prefilled zodiac, since it came from the calendar birth year alone.
        if (!zodiac.isEmpty() && estimated) studio.add(panel, app.label(t("按公历出生年估算，未按交春换算", "按公曆出生年估算，未按交春換算", "Estimated from the solar birth year, without the Start of Spring correction"), 11, app.theme().muted, false), 6, 0);
    }

    /**
     * With any count other than 12 the panel is left out; 23:xx gives (24 % 24) / 2 = 0, 01:xx
     * gives 2 / 2 = 1 and 22:xx gives 23 / 2 = 11.
     */
    private void hours(JSONObject a) {
        // Double-hour index of the current time; the first one starts at 23:00.
        JSONArray hours = a.optJSONArray("hours"); if (hours == null || hours.length() != 12) return; NativeTheme theme = app.theme(); LinearLayout panel = studio.panel(content, 18, 12); blockTitle(panel, "", t("十二时辰", "十二時辰", "Twelve double-hours")); boolean isToday = date.equals(LocalDate.now()); int current = (LocalTime.now().getHour() + 1) % 24 / 2;
        // Six rows of two cards, the second card offset by an 8dp start margin.
        for (int row = 0; row < 12; row += 2) {
            LinearLayout pair = new LinearLayout(app); pair.setBaselineAligned(false); studio.add(panel, pair, 8, 0);
            for (int i = row; i < row + 2; i++) {
                // A null entry leaves an empty half in its row; "now" is highlighted only when the
                // shown date is today.
                JSONObject hour = hours.optJSONObject(i); if (hour == null) continue; boolean now = isToday && i == current; LinearLayout card = app.column(); card.setPadding(app.dp(11), app.dp(11), app.dp(11), app.dp(11)); card.setBackground(studio.shape(NativeTheme.alpha(theme.accent, now ? .12 : .025), now ? theme.accent : NativeTheme.alpha(theme.hairline(), .5), 10));
                LinearLayout title = new LinearLayout(app); title.setGravity(Gravity.CENTER_VERTICAL); title.addView(app.label(hour.optString("branch"), 15, theme.ink, true)); if (now) { TextView marker = app.label(t("此刻", "此刻", "Now"), 10, theme.accent, false); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMarginStart(app.dp(6)); title.addView(marker, p); } card.addView(title); studio.add(card, app.label(hour.optString("range"), 10, theme.muted, false), 5, 0); studio.add(card, app.label(hour.optString("ganZhi"), 12, theme.accent, false), 5, 0); studio.add(card, app.label(hour.optString("tianShen"), 10, theme.muted, false), 5, 0);
                // The card carries the full description and its children are hidden, so it reads
                // as one item.
                card.setFocusable(true); card.setContentDescription(hour.optString("branch") + (now ? " · " + t("此刻", "此刻", "Now") : "") + " · " + hour.optString("range") + " · " + hour.optString("ganZhi") + " · " + hour.optString("tianShen")); for (int c = 0; c < card.getChildCount(); c++) card.getChildAt(c).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Weight 1 with zero width splits the row evenly, and MATCH_PARENT height keeps
                // both cards equally tall.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); if (i > row) p.setMarginStart(app.dp(8)); pair.addView(card, p);
            }
        }
        studio.note(panel, t("时辰按传统历书排布；这里只作文化参考，不判断吉凶。", "時辰按傳統曆書排布；這裡只作文化參考，不判斷吉凶。", "Double-hours follow the traditional almanac; they are cultural reference, not a judgement of good or ill fortune."), 11, 12, 0).setLineSpacing(app.dp(3), 1f);
    }

    /**
     * An empty note adds nothing; otherwise the text starts hidden under a tappable header, and
     * the local body here hides the field of the same name.
     */
    private void notePanel(String text) {
        if (text.isEmpty()) return; LinearLayout panel = studio.panel(content, 18, 12); String label = t("计算方式与使用说明", "計算方式與使用說明", "How this is calculated"); TextView head = app.label(label + "   ▾", 13, app.theme().ink, true); head.setMinHeight(app.dp(44)); head.setGravity(Gravity.CENTER_VERTICAL); head.setFocusable(true); panel.addView(head); TextView body = studio.note(panel, text, 12, 6, 0); body.setVisibility(View.GONE);
        head.setContentDescription(label + " · " + t("已折叠", "已摺疊", "Collapsed"));
        // Each tap flips visibility and updates both the arrow and the spoken expanded or
        // collapsed state.
        head.setOnClickListener(v -> { boolean open = body.getVisibility() != View.VISIBLE; body.setVisibility(open ? View.VISIBLE : View.GONE); head.setText(label + (open ? "   ▴" : "   ▾")); head.setContentDescription(label + " · " + t(open ? "已展开" : "已折叠", open ? "已展開" : "已摺疊", open ? "Expanded" : "Collapsed")); });
    }

    /**
     * Places children left to right and wraps to a new row when the next one would overflow, using
     * the same gap between items and between rows.
     */
    static final class Flow extends ViewGroup {
        private final int gap;
        Flow(Context context, int gap) { super(context); this.gap = gap; }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With no width limit everything stays on one row.
            int available = MeasureSpec.getSize(widthMeasureSpec); if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) available = Integer.MAX_VALUE;
            int x = 0, y = 0, row = 0, widest = 0;
            // For width 200, gap 8 and three children 90 wide: x becomes 98, then 196 because 98 +
            // 90 fits, then 196 + 90 overflows so the third wraps; widest is 188, excluding the
            // trailing gap.
            for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); if (child.getVisibility() == GONE) continue; child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); if (x > 0 && x + child.getMeasuredWidth() > available) { y += row + gap; x = 0; row = 0; } x += child.getMeasuredWidth() + gap; widest = Math.max(widest, x - gap); row = Math.max(row, child.getMeasuredHeight()); }
            // Height is the sum of row heights plus gaps; width is the exact size when fixed,
            // otherwise the widest row.
            setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : widest, y + row);
        }
        /**
         * Repeats the measuring pass's wrapping rule against the final width, and in right-to-left
         * layouts mirrors each x from the right edge.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left; boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); if (child.getVisibility() == GONE) continue; int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(); if (x > 0 && x + w > width) { y += row + gap; x = 0; row = 0; } int childLeft = rtl ? width - x - w : x; child.layout(childLeft, y, childLeft + w, y + h); x += w + gap; row = Math.max(row, h); }
        }
    }
}
