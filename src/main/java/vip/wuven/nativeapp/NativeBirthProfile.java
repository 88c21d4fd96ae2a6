/*
 * Shows and edits one member's birth profile on a page that the activity supplies. It reads the
 * profile with a GET request and builds a form with date and time pickers, city and time-zone
 * fields, "unknown" boxes and a consent box. It then saves the form with a PUT request that
 * carries the revision it last read. A save counts as done only when a returned or re-read profile
 * matches the body that was sent. Form keeps the shared state: the revision, the busy flag and a
 * counter that voids stale city lookups. Every callback first checks visible(), because the page
 * can close while a request is pending.
 */
package vip.wuven.nativeapp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.icu.util.TimeZone;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeBirthProfile {
    private static final String API = "/api/birth-profile";
    /**
     * Fixed UTC+8 offset used to decide "today", the latest allowed birth date, whatever the
     * device zone is.
     */
    private static final ZoneOffset SERVICE_DATE = ZoneOffset.ofHours(8);
    private static final LocalDate EARLIEST = LocalDate.of(1900, 1, 1);
    /**
     * 24-hour pattern used both to parse the stored birthTime and to format the outgoing one, so
     * 7:05 becomes "07:05".
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private final NativeActivity app;
    private final String owner;

    NativeBirthProfile(NativeActivity app, String owner) {
        this.app = app;
        this.owner = owner;
    }

    void open() {
        String title = t("生辰资料", "生辰資料", "Birth details");
        // Each open builds a new Form, so nothing from an earlier visit to the page carries over.
        app.detail(title, "study", page -> new Form(page).load());
    }

    private final class Form {
        final LinearLayout page;
        /**
         * Stays 0 when no profile exists yet, and is sent back as expectedRevision.
         */
        int revision;
        LocalDate date;
        LocalTime time;
        EditText city;
        EditText zone;
        CheckBox unknownTime;
        CheckBox unknownPlace;
        CheckBox consent;
        Button dateButton;
        Button timeButton;
        Button save;
        Button search;
        LinearLayout suggestions;
        TextView status;
        /** Bumped whenever pending city lookups should be ignored. */
        int searches;
        /**
         * True from the start of a PUT until its outcome is known; it blocks a second save and
         * makes late city results be dropped.
         */
        boolean busy;

        Form(LinearLayout page) {
            this.page = page;
        }

        boolean visible() {
            return page.isAttachedToWindow() && !app.isDestroyed();
        }

        void load() {
            page.removeAllViews();
            app.text(page, t("正在读取生辰资料…", "正在讀取生辰資料…", "Loading your birth details…"));
            app.memberRequest(owner, "GET", API, null, response -> {
                if (!visible()) return;
                // The key must exist. A JSON null value means no profile has been saved yet and
                // shows an empty form, but a non-null value must be an object with revision of at
                // least 1.
                if (response.optInt("_httpStatus") != 200 || !response.has("profile")) {
                    cannotRead();
                    return;
                }
                JSONObject profile = response.optJSONObject("profile");
                if (!response.isNull("profile") && (profile == null || profile.optInt("revision") < 1)) {
                    cannotRead();
                    return;
                }
                // A malformed or missing date or time makes parsing throw a DateTimeException,
                // which is shown as a read failure.
                try {
                    show(profile);
                } catch (DateTimeException error) {
                    cannotRead();
                }
            }, error -> cannotRead());
        }

        void show(JSONObject profile) {
            // With a null profile, word returns "", so time ends up null and the unknown-time box
            // starts checked.
            revision = profile == null ? 0 : profile.optInt("revision");
            date = profile == null ? null : LocalDate.parse(word(profile, "birthDate"));
            String rawTime = word(profile, "birthTime");
            time = rawTime.isEmpty() ? null : LocalTime.parse(rawTime, CLOCK);
            page.removeAllViews();
            app.heading(page,
                    t("生辰资料", "生辰資料", "Birth details"),
                    t("用于你的今日灵感和个人解读。时间或地点不确定时可以留空。","用於你的今日靈感和個人解讀。時間或地點不確定時可以留白。",
                            "Used for your personal readings and daily outlook. You can leave uncertain details blank."));
            dateButton = app.action(page, dateCaption(), this::chooseDate);
            unknownTime = check(t("不知道出生时分", "不知道出生時分", "I don’t know the birth time"), time == null);
            timeButton = app.action(page, timeCaption(), this::chooseTime);
            timeButton.setEnabled(!unknownTime.isChecked());
            unknownTime.setOnCheckedChangeListener((button, checked) -> timeButton.setEnabled(!checked));
            String place = word(profile, "birthPlace");
            // Only an existing profile with an empty place starts as "unknown city"; a new profile
            // starts out expecting a city.
            unknownPlace = check(t("不知道出生城市", "不知道出生城市", "I don’t know the birth city"),
                    profile != null && place.isEmpty());
            city = input(t("出生城市", "出生城市", "Birth city"), place, 150);
            search = app.action(page, t("查找城市与时区", "查找城市與時區", "Find city and time zone"), this::findCity);
            suggestions = app.column();
            page.addView(suggestions);
            city.setEnabled(!unknownPlace.isChecked());
            search.setEnabled(!unknownPlace.isChecked());
            // Bumping searches here makes any lookup still in flight discard its result.
            unknownPlace.setOnCheckedChangeListener((button, checked) -> {
                city.setEnabled(!checked);
                search.setEnabled(!checked);
                ++searches;
                suggestions.removeAllViews();
            });
            zone = input(t("出生地时区，例如 Asia/Kuala_Lumpur", "出生地時區，例如 Asia/Kuala_Lumpur",
                    "Birth time zone, e.g. Asia/Kuala_Lumpur"), word(profile, "timeZone"), 100);
            consent = check(t("我同意梧问将这些资料用于个人测算和解读。","我同意梧問將這些資料用於個人測算和解讀。",
                    "I agree that Wuven may use these details for personal calculations and readings."),
                    profile != null && profile.optBoolean("aiConsent"));
            String privacy = t("隐私说明", "隱私說明", "Privacy notice");
            app.card(page, privacy, "", () -> app.openWeb("/privacy", privacy));
            status = app.label("", 13, 0xFFEFC582, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            page.addView(status);
            // The save button is created last; enableForm needs every field assigned, which only
            // happens after show.
            save = app.action(page, t("保存生辰资料", "儲存生辰資料", "Save birth details"), this::save);
        }

        void chooseDate() {
            LocalDate initial = date != null ? date : LocalDate.of(2000, 1, 1);
            DatePickerDialog dialog = new DatePickerDialog(app, (picker, year, month, day) -> {
                // DatePicker months are zero-based, hence the +1 here and the -1 when the picker
                // is seeded.
                date = LocalDate.of(year, month + 1, day);
                dateButton.setText(dateCaption());
            }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            ZoneId zone = ZoneId.systemDefault();
            // DatePicker limits are epoch milliseconds, so both bounds become the start of that
            // day in the device zone; the maximum is today's date in UTC+8.
            dialog.getDatePicker().setMinDate(EARLIEST.atStartOfDay(zone).toInstant().toEpochMilli());
            dialog.getDatePicker().setMaxDate(LocalDate.now(SERVICE_DATE).atStartOfDay(zone).toInstant().toEpochMilli());
            dialog.show();
        }

        void chooseTime() {
            LocalTime current = time != null ? time : LocalTime.NOON;
            new TimePickerDialog(app, (picker, hour, minute) -> {
                // Seconds are always zero, matching what CLOCK formats on save.
                time = LocalTime.of(hour, minute);
                timeButton.setText(timeCaption());
            }, current.getHour(), current.getMinute(), true).show();
        }

        void findCity() {
            String query = city.getText().toString().trim();
            // Queries over 80 characters are rejected even though the field accepts 150.
            if (unknownPlace.isChecked() || query.isEmpty() || query.length() > 80) {
                city.setError(t("请输入要查找的城市。", "請輸入要查找的城市。", "Enter a city to look up."));
                return;
            }
            // The token is this lookup's number. Its result is applied only if no later lookup,
            // toggle or save bumped searches and the field text is unchanged. For example, token 3
            // is voided when unchecking "unknown city" raises searches to 4.
            int token = ++searches;
            suggestions.removeAllViews();
            app.text(suggestions, t("正在查找城市…", "正在查找城市…", "Looking up cities…"));
            NativeBirthPlaces.search(app, query, response -> {
                if (!visible() || busy || token != searches || !query.equals(city.getText().toString().trim())) return;
                suggestions.removeAllViews();
                JSONArray places = response == null ? null : response.optJSONArray("places");
                if (places == null || places.length() == 0) {
                    app.text(suggestions, t("没有匹配城市，可以手动填写城市及其时区。","沒有符合的城市，可以手動填寫城市及其時區。",
                            "No matching city. You can enter the city and its time zone manually."));
                    return;
                }
                for (int i = 0; i < places.length(); ++i) {
                    JSONObject place = places.optJSONObject(i);
                    String label = word(place, "name");
                    String id = word(place, "zone");
                    // Entries with no name or a zone that validZone rejects are skipped; if all
                    // are skipped, the list stays empty with no "no match" text.
                    if (label.isEmpty() || !validZone(id)) continue;
                    // Tapping a suggestion fills both the city and the zone and clears the list.
                    app.card(suggestions, label, id, () -> {
                        city.setText(label);
                        zone.setText(id);
                        suggestions.removeAllViews();
                    });
                }
            });
        }

        void save() {
            if (busy) return;
            boolean noPlace = unknownPlace.isChecked();
            String place = noPlace ? "" : city.getText().toString().trim();
            String timeZone = zone.getText().toString().trim();
            // The date must fall between EARLIEST and today in UTC+8, inclusive.
            if (date == null || date.isBefore(EARLIEST) || date.isAfter(LocalDate.now(SERVICE_DATE))) {
                status.setText(t("请先选择有效的公历出生日期。","請先選擇有效的公曆出生日期。",
                        "Choose a valid Gregorian birth date."));
                return;
            }
            // Rejects the form when a time is needed but not picked, or a known place lacks its
            // city or zone. It also rejects a typed zone that fails validZone, even when the place
            // is unknown, and a missing consent.
            if ((!unknownTime.isChecked() && time == null) || (!noPlace && (place.isEmpty() || timeZone.isEmpty())) ||
                    (!timeZone.isEmpty() && !validZone(timeZone)) || !consent.isChecked()) {
                status.setText(t("请检查出生时分与城市时区，并确认资料使用同意。","請檢查出生時分與城市時區，並確認資料使用同意。",
                        "Check the time and location, and confirm your consent."));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                // Unknown fields go out as JSON null. aiConsent can be true here because consent
                // was checked above, and expectedRevision lets the server report a concurrent
                // change.
                body.put("birthDate", date.toString())
                        .put("birthTime", unknownTime.isChecked() ? JSONObject.NULL : CLOCK.format(time))
                        .put("birthPlace", place.isEmpty() ? JSONObject.NULL : place)
                        .put("timeZone", timeZone.isEmpty() ? JSONObject.NULL : timeZone)
                        .put("aiConsent", true).put("expectedRevision", revision);
            } catch (JSONException error) {
                cannotSave();
                return;
            }
            // Marks the form busy, voids pending lookups and disables input, so nothing changes
            // while the PUT's outcome is open.
            busy = true;
            suggestions.removeAllViews();
            ++searches;
            enableForm(false);
            status.setText(t("正在保存…", "正在儲存…", "Saving…"));
            app.memberRequest(owner, "PUT", API, body, response -> {
                if (!visible()) return;
                int status = response.optInt("_httpStatus");
                // A 200 alone is not enough; the returned profile must also match the body that
                // was sent.
                if (status == 200 && matches(response.optJSONObject("profile"), body)) saved();
                else if (status == 409 && "profile_changed".equals(word(response, "code")))
                    confirmAfterInterruption(body, true);
                else cannotSave();
            }, error -> {
                // After a network failure the outcome is unknown, so the stored profile is re-read
                // to see whether the write landed.
                if (visible()) confirmAfterInterruption(body, false);
            });
        }

        /**
         * If the re-read profile matches the body, the save counts as done even after a conflict.
         * An unmatched conflict clears busy but leaves the form disabled, so the user must reopen
         * the page.
         */
        void confirmAfterInterruption(JSONObject body, boolean conflict) {
            app.memberRequest(owner, "GET", API, null, response -> {
                if (!visible()) return;
                if (response.optInt("_httpStatus") == 200 &&
                        matches(response.optJSONObject("profile"), body)) saved();
                else if (conflict) {
                    busy = false;
                    status.setText(t("档案已在别处更新。返回后重新打开，核对最新资料。","檔案已在別處更新。返回後重新開啟，核對最新資料。",
                            "Your profile changed elsewhere. Go back and reopen it to review the current details."));
                } else cannotSave();
            }, error -> cannotSave());
        }

        boolean matches(JSONObject profile, JSONObject expected) {
            if (profile == null || !profile.optBoolean("aiConsent")) return false;
            int current = profile.optInt("revision", -1);
            // The revision must lie between max(1, revision) and revision + 1, with the long
            // arithmetic avoiding int overflow. For example, revision 3 accepts 3 or 4, and a new
            // profile (revision 0) accepts only 1.
            if (current < Math.max(1, revision) || current > revision + 1L) return false;
            // word turns both a missing value and JSON null into "", so an unknown time or place
            // matches the null that was sent.
            for (String field : new String[]{"birthDate", "birthTime", "birthPlace"})
                if (!word(profile, field).equals(word(expected, field))) return false;
            String actualZone = word(profile, "timeZone");
            String expectedZone = word(expected, "timeZone");
            // Zones match when the text is equal or when both map to the same ICU canonical ID, as
            // alias names do.
            return actualZone.equals(expectedZone) || NativeBirthProfile.equivalentZones(actualZone, expectedZone);
        }

        void saved() {
            // Notifies the activity of the change before leaving the page.
            app.birthProfileChanged();
            app.back();
        }

        void cannotRead() {
            if (!visible()) return;
            page.removeAllViews();
            app.text(page, t("暂时无法读取生辰资料。","暫時無法讀取生辰資料。","Your birth details couldn’t be loaded."));
            app.action(page, t("重试", "重試", "Retry"), this::load);
        }

        void cannotSave() {
            if (!visible()) return;
            // Unlike a conflict, this case re-enables the form and keeps what the user typed, so
            // they can retry.
            busy = false;
            enableForm(true);
            status.setText(t("暂时无法确认保存结果，填写的资料仍在这一页。","暫時無法確認儲存結果，填寫的資料仍在這一頁。",
                    "Could not verify the saved profile. Your entries are still here."));
        }

        void enableForm(boolean enabled) {
            dateButton.setEnabled(enabled);
            // Re-enabling still respects the unknown boxes, so the time button, city field and
            // search stay off while those are checked.
            timeButton.setEnabled(enabled && !unknownTime.isChecked());
            city.setEnabled(enabled && !unknownPlace.isChecked());
            search.setEnabled(enabled && !unknownPlace.isChecked());
            zone.setEnabled(enabled);
            unknownPlace.setEnabled(enabled);
            unknownTime.setEnabled(enabled);
            consent.setEnabled(enabled);
            save.setEnabled(enabled);
        }

        EditText input(String hint, String value, int maxLength) {
            EditText edit = app.input(page, hint, InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            edit.setText(value);
            return edit;
        }

        CheckBox check(String label, boolean checked) {
            CheckBox box = new CheckBox(app);
            box.setText(label);
            box.setTextColor(0xFFEEE6DF);
            box.setMinHeight(app.dp(44));
            box.setChecked(checked);
            page.addView(box);
            return box;
        }

        String dateCaption() {
            return t("公历出生日期", "公曆出生日期", "Gregorian birth date") + (date == null ? "" : " · " + date);
        }

        String timeCaption() {
            return t("出生地当地时分", "出生地當地時分", "Local time at birth") +
                    (time == null ? "" : " · " + CLOCK.format(time));
        }
    }

    /**
     * Delegates the choice among simplified Chinese, traditional Chinese and English text to the
     * activity.
     */
    private String t(String zh, String hant, String en) {
        return app.t(zh, hant, en);
    }

    private static boolean equivalentZones(String left, String right) {
        // Only IDs that pass validZone reach ICU; getCanonicalID may return null for an ID it does
        // not know, which counts as not equal.
        if (!validZone(left) || !validZone(right)) return false;
        try {
            String actual = TimeZone.getCanonicalID(left);
            return actual != null && actual.equals(TimeZone.getCanonicalID(right));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    private static boolean validZone(String value) {
        // Needs a leading letter and at most three slash-separated segments. ZoneId.of must then
        // also accept the ID, so "UTC" passes and an unknown region name fails.
        if (!value.matches("[A-Za-z][A-Za-z0-9._+-]*(?:/[A-Za-z0-9._+-]+){0,2}")) return false;
        try {
            ZoneId.of(value);
            return true;
        } catch (DateTimeException error) {
            return false;
        }
    }

    private static String word(JSONObject object, String key) {
        // A null object, a missing key and JSON null all give "".
        return object == null || object.isNull(key) ? "" : object.optString(key);
    }
}
