/*
 * Runs the checkout for one paid reading inside a detail screen. It fetches the catalog entry,
 * checks the signed-in user, looks up any unfinished order saved on the device and loads the coin
 * balance, then shows a form, a review screen with consent boxes, and a submit step. Each step
 * replaces the contents of one panel, and every network callback first checks that the panel is
 * still on screen. A submission is saved through NativeReadingAttempt.Store before it is posted,
 * so a later visit can look up that order by its key and either open the delivered report or
 * resend the same request.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer helpers are shared by every Checkout. open() is the entry point, and priceLabel() lets
 * other screens show the same price, or nothing when the project cannot be bought.
 */
final class NativeReadingPurchase {
    private static final String CATALOG = "/api/wuwu-projects";
    private static final String ORDERS = "/api/wuwu-projects/orders";
    /**
     * These are the only input fields a project may ask for. readFields rejects a catalog entry
     * that lists any other name, so the form never meets a field it cannot render.
     */
    private static final List<String> SUPPORTED_FIELDS =
            Arrays.asList("question", "date", "time", "place", "partnerDate");
    /**
     * This is the earliest date the date pickers allow. The latest is today in the device time
     * zone.
     */
    private static final LocalDate MINIMUM_BIRTHDAY = LocalDate.of(1900, 1, 1);
    /**
     * Uses 24-hour, zero-padded times such as "09:05". LocalTime.parse reads that form back when
     * the time picker reopens.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private final NativeActivity app;
    private final NativeMemberSurface ui;
    /**
     * Runs on the main thread and is used only to delay and cancel city suggestion searches.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    NativeReadingPurchase(NativeActivity app) {
        this.app = app;
        this.ui = new NativeMemberSurface(app);
    }

    /**
     * Returns an empty string for a missing or unsellable project, so callers can show the result
     * without a separate check.
     */
    static String priceLabel(NativeActivity app, JSONObject p) {
        if (!offered(p)) return "";
        return coins(app, p.optInt("priceMinor"));
    }

    /**
     * A project can be bought only when priceMinor is a whole number from 399 to 9900 inclusive.
     * The last clause rejects fractions: for 399.5, optInt gives 399, and 399.5 != 399 makes the
     * check fail. A string such as "500" fails the instanceof test.
     */
    private static boolean offered(JSONObject p) {
        return p != null && p.opt("priceMinor") instanceof Number &&
                p.optInt("priceMinor") >= 399 &&
                p.optInt("priceMinor") <= 9900 &&
                ((Number) p.opt("priceMinor")).doubleValue() == p.optInt("priceMinor");
    }

    private static String coins(NativeActivity app, int amount) {
        return NativeCoins.of(app, amount);
    }

    /**
     * Builds the checkout inside a detail page. Every retry path that re-enters through open()
     * starts over from the catalog.
     */
    void open(String id, String title) {
        // An id must be one lowercase letter followed by at most 79 lowercase letters, digits or
        // hyphens. "tarot-1" passes; "Tarot" or an empty string makes the call return with no
        // screen and no message.
        if (!id.matches("[a-z][a-z0-9-]{0,79}")) return;
        app.detail(title, "study", 1, content -> {
            new NativeLibraryArt(app).lead(content, "", title,
                    t("按项目要求填写，提交前会核对本次资料与费用。", "依方案要求填寫，送出前會核對這次資料與費用。", "Review your details and the price before submitting."));
            new Checkout(content, id, title).load();
        });
    }

    /**
     * Adapts a text listener into a callback that receives the whole current text after each
     * change, including changes made by setText.
     */
    private static void watch(EditText editor, Consumer<String> action) {
        editor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                action.accept(value.toString());
            }
            public void afterTextChanged(Editable value) {}
        });
    }

    private void searchCity(String query, Consumer<JSONObject> callback) {
        NativeBirthPlaces.search(app, query, callback);
    }

    /**
     * Shows a server error only if it has 1 to 180 characters. Because && binds tighter than ||,
     * it is shown for every zh-CN message, but for en only when it starts with "Enter ". Any other
     * locale always gets an empty string, and the caller then shows its own localized text.
     */
    private String errorText(JSONObject response) {
        String error = response.optString("error");
        if (error.isEmpty() || error.length() > 180) return "";
        return ("zh-CN".equals(app.locale()) || "en".equals(app.locale()) &&
                error.startsWith("Enter ")) ? error : "";
    }

    private void note(LinearLayout content, String value, int color) {
        ui.add(content, ui.text(value, 13, color, false), 3, 3);
    }

    /**
     * Any field name that is not matched, which in practice is "question", gets the
     * required-question label.
     */
    private String label(String field) {
        switch (field) {
            case "date": return t("你的出生日期（公历）", "你的出生日期（公曆）", "Your date of birth (Gregorian)");
            case "time": return t("出生地当地时分", "出生地當地時分", "Local time at birth");
            case "place": return t("出生城市", "出生城市", "Birth city");
            case "partnerDate": return t("对方的出生日期（公历）", "對方的出生日期（公曆）", "Other person’s date of birth (Gregorian)");
            default: return t("你这次要问的问题", "你這次要問的問題", "Your question");
        }
    }

    /**
     * A 401 status or a session_changed code means the stored sign-in no longer applies, so
     * callers go back to the sign-in prompt rather than offering a retry.
     */
    private static boolean expired(JSONObject response) {
        return response.optInt("_httpStatus") == 401 ||
                "session_changed".equals(response.optString("code"));
    }

    private String t(String chinese, String traditional, String english) {
        return app.t(chinese, traditional, english);
    }
    /**
     * Holds the state of one checkout attempt on one panel. The flow runs load, identify,
     * loadBalance, form, review, showReview, confirm, send, then lookFor, and ends in delivered,
     * signIn, unavailable or storageFailure.
     */
    private final class Checkout {
        private final String id, title;
        private final LinearLayout panel;
        /**
         * Maps the field name to the label shown for it, in the catalog's order, with an optional
         * question appended last when the catalog does not ask for one.
         */
        private final Map<String, String> fields = new LinkedHashMap<>();
        /**
         * Holds the user's typed and picked values by field name. It outlives form rebuilds, so
         * "Edit details" and retries keep the input. It is cleared on sign-out, on a change of
         * account and after delivery.
         */
        private final Map<String, String> draft = new LinkedHashMap<>();
        /**
         * The unfinished submission read from the store, or null when there is none. It is reread
         * before each decision that depends on it rather than trusted from earlier.
         */
        private NativeReadingAttempt pending;
        /**
         * Bound to the current owner and project by identify. It is null after signIn, so the
         * steps that use it run only after a successful identify.
         */
        private NativeReadingAttempt.Store store;
        private String owner = "";
        /**
         * The catalog price in minor units. A resumed submission charges its own saved price
         * instead.
         */
        private int price;
        /**
         * -1 means the balance is not known. priceAndBalance then hides the balance lines, and
         * confirm refuses to send because no charge is below zero.
         */
        private int balance = -1;
        /**
         * True only when the catalog lists "question". Otherwise an empty question is allowed at
         * review.
         */
        private boolean questionRequired;

        Checkout(LinearLayout content, String id, String title) {
            this.id = id;
            this.title = title;
            panel = ui.column();
            ui.padding(panel, 14, 12, 14, 12);
            panel.setBackground(ui.shape(NativeMemberSurface.CARD,
                    NativeMemberSurface.LINE, 18));
            // The panel is attached once and then reused. status() clears it for each new screen,
            // so active() can test this one view to see whether the checkout is still shown.
            ui.add(content, panel, 8, 14);
        }

        void load() {
            status(t("核对项目与账号…", "核對方案與帳號…", "Checking your reading and account…"));
            // Restarts from the catalog every time, so the price and fields are checked again on
            // each retry and never reused from an earlier load.
            app.get(CATALOG, response -> {
                // A response that arrives after the user has left the screen is dropped here. The
                // same guard appears in every network callback below.
                if (!active()) return;
                if (response.optInt("_httpStatus") != 200) {
                    unavailable(this::load);
                    return;
                }
                // The project must appear in the list under exactly the requested id. A missing
                // "projects" array counts as not found.
                JSONObject project = findProject(response.optJSONArray("projects"));
                if (!offered(project) || !readFields(project.optJSONArray("fields"))) {
                    status(t("这项解读目前无法下单。", "這項解讀目前無法下單。",
                            "This reading is currently unavailable to order."));
                    history();
                    return;
                }
                // Stored only after offered() has passed, so price is always between 399 and 9900.
                price = project.optInt("priceMinor");
                identify();
            }, error -> unavailable(this::load));
        }

        /**
         * The checkout is live only while its panel is in a window and the activity is neither
         * finishing nor destroyed.
         */
        private boolean active() {
            return panel.isAttachedToWindow() && !app.isFinishing() && !app.isDestroyed();
        }

        private JSONObject findProject(JSONArray projects) {
            if (projects == null) return null;
            for (int index = 0; index < projects.length(); index += 1) {
                JSONObject project = projects.optJSONObject(index);
                if (project != null && id.equals(project.optString("id"))) return project;
            }
            return null;
        }

        /**
         * Returns false for an empty list, for more than five entries, or for an unknown or
         * repeated name. Each of these makes the project unavailable. Example: ["date","place"]
         * gives the fields date, place and an optional question, in that order.
         */
        private boolean readFields(JSONArray raw) {
            if (raw == null || raw.length() == 0 || raw.length() > SUPPORTED_FIELDS.size()) return false;
            // Cleared first because a retried load calls this again on the same Checkout.
            fields.clear();
            for (int index = 0; index < raw.length(); index += 1) {
                String field = raw.optString(index);
                if (!SUPPORTED_FIELDS.contains(field) || fields.containsKey(field)) return false;
                fields.put(field, label(field));
            }
            questionRequired = fields.containsKey("question");
            if (!questionRequired) fields.put("question",
                    t("这次最想了解什么（选填）", "這次最想了解什麼（選填）",
                            "Your question (optional)"));
            return true;
        }

        /**
         * Works out who is signed in before any member request, because the store, the order
         * lookups and the wallet are all keyed by this user id.
         */
        private void identify() {
            app.get("/api/me", response -> {
                if (!active()) return;
                int status = response.optInt("_httpStatus");
                JSONObject user = response.optJSONObject("user");
                String current = user == null ? "" : user.optString("userId");
                // Treats a 200 response with no userId the same as 401: the user is asked to sign
                // in, not shown an error.
                if (status == 401 || status == 200 && current.isEmpty()) {
                    signIn();
                    return;
                }
                if (status != 200) {
                    unavailable(this::load);
                    return;
                }
                // Keeps the draft when the same account loads again, but drops it when a different
                // account signs in, so one user's answers are never shown to another.
                if (!owner.equals(current)) draft.clear();
                owner = current;
                store = new NativeReadingAttempt.Store(app, owner, id);
                // A stored record that cannot be read is reported as a storage failure instead of
                // being ignored. This avoids starting a second order while the first is unknown.
                try {
                    pending = store.read();
                } catch (JSONException | IllegalArgumentException error) {
                    storageFailure();
                    return;
                }
                // With a stored submission, its order is checked first. If it was delivered, the
                // report opens; if the server has no such order (404), checkout goes on; any other
                // result offers a retry of the whole load.
                if (pending == null) loadBalance("");
                else lookFor(pending, () -> loadBalance(""), this::load);
            }, error -> unavailable(this::load));
        }

        /**
         * The notice is carried through retries so that a message such as a rejection reason is
         * still shown when the form finally appears.
         */
        private void loadBalance(String notice) {
            if (!active()) return;
            // Reset before each request so that, until a fresh figure arrives, no stale balance
            // can pass the check in confirm.
            balance = -1;
            app.memberRequest(owner, "GET", ORDERS, null, response -> {
                if (!active()) return;
                if (expired(response)) {
                    signIn();
                    return;
                }
                // The balance must be a JSON number of at least zero. A string, a missing value or
                // a negative value is treated like a failed request.
                if (response.optInt("_httpStatus") != 200 ||
                        !(response.opt("availableMinor") instanceof Number) ||
                        response.optInt("availableMinor", -1) < 0) {
                    unavailable(() -> loadBalance(notice));
                    return;
                }
                balance = response.optInt("availableMinor");
                form(notice);
            }, error -> unavailable(() -> loadBalance(notice)));
        }

        /**
         * Forgets the account, the store and any pending record before prompting. After sign-in,
         * open() rebuilds the checkout from the catalog.
         */
        private void signIn() {
            if (!active()) return;
            owner = "";
            pending = null;
            store = null;
            draft.clear();
            status(t("登录后可用充值梧币下单，并在「我的解读」查看报告。",
                    "登入後可用儲值梧幣下單，並在「我的解讀」查看報告。",
                    "Sign in to use topped-up Wu coins and see your report in My readings."));
            button(t("登录 / 注册", "登入 / 註冊", "Sign in / Sign up"), true,
                    () -> app.openHomeSignIn(() -> open(id, title)));
        }

        /**
         * Rebuilds the whole form from draft. A pending submission adds a warning and a lookup
         * button, because review will only go ahead if the same answers are entered again.
         */
        private void form(String notice) {
            status(t("填写本次解读资料", "填寫這次解讀的資料", "Details for this reading"));
            priceAndBalance(price);
            if (!notice.isEmpty()) note(panel, notice, NativeMemberSurface.GOLD);
            if (pending != null) {
                note(panel, t("有一笔待确认的提交。填回原来的资料可继续原订单。",
                        "有一筆待確認的送出。填回原來的資料即可繼續原訂單。",
                        "You have an unresolved submission. Re-enter the same details to continue that order."),
                        NativeMemberSurface.GOLD);
                button(t("查原订单", "查原訂單", "Check previous order"), false, this::recheck);
            }
            // Created before the fields but added after them, so validation messages appear just
            // above the review button.
            TextView error = ui.text("", 13, NativeMemberSurface.GOLD, false);
            // A one-element array lets the review lambda see the city field assigned inside the
            // loop. There is at most one, because readFields rejects repeated names.
            final CityField[] city = {null};
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String field = entry.getKey();
                TextView label = ui.text(entry.getValue(), 13, NativeMemberSurface.INK, true);
                ui.add(panel, label, 12, 1);
                switch (field) {
                    case "date":
                    case "time":
                    case "partnerDate": picker(field, label); break;
                    case "place": city[0] = new CityField(editor(field, label, 80, false)); break;
                    default: editor(field, label, 500, true);
                }
            }
            // A polite live region makes screen readers announce a changed validation message
            // without moving focus.
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(panel, error, 3, 3);
            button(t("核对订单", "核對訂單", "Review order"), true,
                    () -> review(error, city[0]));
            history();
        }

        /**
         * Shows the stored value, or "Choose", on a button. The listener set at the end opens a
         * time picker for "time" and a date picker for the two date fields, and writes the result
         * into draft.
         */
        private void picker(String field, TextView label) {
            String chosenDefault = t("请选择", "請選擇", "Choose");
            // The no-op action is a placeholder; the click listener set below supplies the real
            // behaviour.
            TextView chosen = button(draft.getOrDefault(field, chosenDefault), false, () -> {});
            chosen.setId(View.generateViewId());
            label.setLabelFor(chosen.getId());
            Runnable open = () -> {
                if ("time".equals(field)) {
                    // With no value yet, the clock starts at 12:00. A stored "HH:mm" value reopens
                    // at that time.
                    LocalTime time = LocalTime.parse(draft.getOrDefault(field, "12:00"));
                    new TimePickerDialog(app, (view, hour, minute) -> {
                        String value = LocalTime.of(hour, minute).format(CLOCK);
                        draft.put(field, value);
                        chosen.setText(value);
                    }, time.getHour(), time.getMinute(), true).show();
                    return;
                }
                // With no value yet, the calendar starts at 1995-01-01. A stored ISO date such as
                // "1988-07-30" reopens on that day.
                LocalDate date = LocalDate.parse(draft.getOrDefault(field, "1995-01-01"));
                ZoneId zone = ZoneId.systemDefault();
                DatePickerDialog dialog = new DatePickerDialog(app, (view, year, month, day) -> {
                    // The picker's months run from 0 to 11, so 1 is added here and taken away when
                    // opening. Picking March gives month 2, which is stored as "YYYY-03-DD".
                    String value = LocalDate.of(year, month + 1, day).toString();
                    draft.put(field, value);
                    chosen.setText(value);
                }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                // Limits the calendar to dates from 1900-01-01 at midnight up to 23:59 today in
                // the device zone, so a future birth date cannot be picked.
                dialog.getDatePicker().setMinDate(MINIMUM_BIRTHDAY.atStartOfDay(zone)
                        .toInstant().toEpochMilli());
                LocalDate today = LocalDate.now(zone);
                dialog.getDatePicker().setMaxDate(today.atTime(23, 59)
                        .atZone(zone).toInstant().toEpochMilli());
                dialog.show();
            };
            chosen.setOnClickListener(view -> open.run());
        }

        /**
         * Builds a text box tied to a draft entry. When text is true the box is multi-line with at
         * least two lines (the question); otherwise it is a single line (the city). Both turn off
         * suggestions.
         */
        private EditText editor(String field, TextView label, int limit, boolean text) {
            int type = text
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            EditText input = app.input(panel, label.getText().toString(), type);
            input.setId(View.generateViewId());
            // Turns off Android's own view-state restore, because the contents always come from
            // draft and a restore could differ from it.
            input.setSaveEnabled(false);
            // Caps the input at 80 characters for the city and 500 for the question. Review relies
            // on this cap for the question's upper limit.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            label.setLabelFor(input.getId());
            if (text) input.setMinLines(2);
            // Set before the watcher is attached, so filling in the saved text does not write back
            // into draft.
            input.setText(draft.getOrDefault(field, ""));
            // Every edit goes straight into draft, so a rebuilt form or a retry keeps what was
            // typed.
            watch(input, value -> draft.put(field, value));
            return input;
        }

        /**
         * Checks the trimmed draft values in field order and stops at the first problem, putting
         * its message into error. When the form has a city field, the city must also pass a lookup
         * before the review screen opens.
         */
        private void review(TextView error, CityField city) {
            JSONObject answers = new JSONObject();
            for (String field : fields.keySet()) {
                // Values are trimmed, so a value of only spaces counts as missing.
                String value = draft.getOrDefault(field, "").trim();
                if (value.isEmpty()) {
                    // Only an optional question may be left out; it is then left out of answers
                    // entirely.
                    if ("question".equals(field) && !questionRequired) continue;
                    error.setText(t("请填完整本次资料。", "請填完整這次資料。",
                            "Complete the required details."));
                    return;
                }
                // The question needs at least four characters after trimming. Example: "  Hi "
                // trims to "Hi", which is two characters and is rejected.
                if ("question".equals(field) && value.length() < 4) {
                    error.setText(t("问题请填写 4 至 500 个字符。",
                            "問題請填寫 4 至 500 個字元。",
                            "Write a question of 4 to 500 characters."));
                    return;
                }
                try {
                    answers.put(field, value);
                } catch (JSONException invalid) {
                    error.setText(t("请检查填写的信息。", "請檢查填寫的資料。",
                            "Check the details you entered."));
                    return;
                }
            }
            if (city == null) {
                showReview(answers, error);
                return;
            }
            error.setText(t("正在核对出生城市…", "正在核對出生城市…",
                    "Checking your birth city…"));
            // Checks the exact city text that will be sent. Only a result with valid set to true
            // lets review go on; a null result or any other result asks the user to choose from
            // the suggestions.
            city.verify(answers.optString("place"), results -> {
                if (results == null || !results.optBoolean("valid")) {
                    error.setText(t("请选择列表里可用于排盘的城市。",
                            "請選擇清單中可用於排盤的城市。",
                            "Choose a supported birth city from the suggestions."));
                    return;
                }
                showReview(answers, error);
            });
        }

        /**
         * Shows the answers, the charge and the consent controls. It does nothing if the form has
         * already been replaced, for example when the city lookup returns after the user left.
         */
        private void showReview(JSONObject answers, TextView error) {
            if (!error.isAttachedToWindow()) return;
            // Reread so that a submission saved since the form was built is taken into account.
            try {
                pending = store.read();
            } catch (JSONException | IllegalArgumentException problem) {
                storageFailure();
                return;
            }
            // While a submission is unresolved, only the same answers may continue. Anything else
            // is refused here, so a second, different order cannot start.
            if (pending != null && !pending.matches(answers)) {
                error.setText(t("这与待确认订单的资料不同。先查原订单，或填写相同资料继续。",
                        "這與待確認訂單的資料不同。請先查原訂單，或填寫相同資料繼續。",
                        "These details differ from your earlier order. Check that order or re-enter its details."));
                return;
            }
            // A resumed submission keeps the price it was saved with, even if the catalog price
            // has changed since.
            int charge = pending == null ? price : pending.price;
            status(t("核对本次解读", "核對這次解讀", "Review your reading"));
            for (String field : fields.keySet()) {
                if (!answers.has(field)) continue;
                ui.add(panel, ui.text(fields.get(field), 12, NativeMemberSurface.MUTED, true), 9, 1);
                note(panel, answers.optString(field), NativeMemberSurface.INK);
            }
            priceAndBalance(charge);
            // With too little balance, the confirm controls are not built and only a balance
            // refresh is offered. The wallet button comes from priceAndBalance just above.
            if (balance < charge) {
                button(t("重新核对余额", "重新核對餘額", "Refresh balance"), false,
                        () -> loadBalance(""));
            } else {
                // The partner consent box exists only for projects that ask for the other person's
                // birth date, and then it is required as well.
                CheckBox partner = fields.containsKey("partnerDate")
                        ? check(t("我已征得对方同意使用其出生日期。",
                        "我已徵得對方同意使用其出生日期。",
                        "The other person agreed to let me use their birth date."))
                        : null;
                CheckBox consent = check(t("我同意将本次资料用于 AI 解读，并将解读所需的内容发送给 AI 服务商。",
                        "我同意將這次資料用於 AI 解讀，並將解讀所需的內容傳送給 AI 服務商。",
                        "I consent to using these details for the AI reading and sending the content needed to AI providers."));
                button(t("查看隐私政策", "查看隱私權政策", "Privacy policy"), false,
                        () -> app.openWeb("/privacy", t("隐私说明", "隱私說明", "Privacy notice")));
                TextView confirm = button(t("确认解读 · ", "確認解讀 · ", "Confirm reading · ") +
                        coins(app, charge), true, () -> confirm(answers, charge));
                // The confirm button starts disabled and greyed. refreshConfirm turns it on only
                // while every required box is ticked, and off again if one is cleared.
                confirm.setEnabled(false);
                confirm.setAlpha(0.56f);
                Runnable refreshConfirm = () -> {
                    boolean ready = consent.isChecked() && (partner == null || partner.isChecked());
                    confirm.setEnabled(ready);
                    confirm.setAlpha(ready ? 1f : 0.56f);
                };
                consent.setOnCheckedChangeListener((value, checked) -> refreshConfirm.run());
                if (partner != null)
                    partner.setOnCheckedChangeListener((value, checked) -> refreshConfirm.run());
            }
            // Goes back to the form with the draft unchanged, so nothing has to be typed again.
            button(t("修改资料", "修改資料", "Edit details"), false, () -> form(""));
        }

        /**
         * Checks the balance and the liveness again, because the screen may have been left open
         * while either changed.
         */
        private void confirm(JSONObject answers, int charge) {
            if (!active() || balance < charge) return;
            try {
                NativeReadingAttempt attempt = store.read();
                if (attempt == null) {
                    // The device zone id is sent as "tz". An id that does not fit the pattern is
                    // replaced by "UTC" rather than sent as it is.
                    String zone = ZoneId.systemDefault().getId();
                    // The pattern needs a leading letter and at most 80 characters, so ids such as
                    // "Asia/Shanghai" or "Etc/GMT+8" pass.
                    if (!zone.matches("[A-Za-z][A-Za-z0-9_+./-]{0,79}")) zone = "UTC";
                    send(NativeReadingAttempt.create(answers, app.locale(), zone, charge),
                            answers, true);
                    return;
                }
                // A stored submission whose answers or price differ from what was reviewed sends
                // the user back to the form with a notice, and nothing is submitted.
                if (!attempt.matches(answers) || charge != attempt.price) {
                    form(t("原订单已变化，请先核对原订单。",
                            "原訂單已變更，請先核對原訂單。",
                            "Check the previous order before continuing."));
                    return;
                }
                status(t("正在核对原订单…", "正在核對原訂單…",
                        "Checking the original order…"));
                // Before a stored submission is resent, its order is looked up. Only a 404 leads
                // to a resend, with the same request key; a delivered order opens instead.
                lookFor(attempt, () -> send(attempt, answers, false), this::recheck);
            } catch (JSONException | IllegalArgumentException problem) {
                storageFailure();
            }
        }

        /**
         * Saves the submission and then posts it. discard is true only for a new submission, which
         * is the only case where a server rejection may delete the saved record.
         */
        private void send(NativeReadingAttempt candidate, JSONObject answers, boolean discard) {
            if (!active()) return;
            // sentNow() supplies the submission stamped with the current time. recheck later uses
            // its sentAt for the six-minute wait.
            NativeReadingAttempt attempt = candidate.sentNow();
            JSONObject payload;
            try {
                payload = new JSONObject()
                        .put("projectId", id)
                        .put("requestKey", attempt.key)
                        .put("expectedPriceMinor", attempt.price)
                        .put("locale", attempt.locale)
                        .put("tz", attempt.zone)
                        .put("consent", true)
                        .put("input", answers);
                // partnerConsent is sent only for projects that ask for a partner date, since only
                // then did the user tick that box.
                if (fields.containsKey("partnerDate")) payload.put("partnerConsent", true);
                // The record is saved before the request goes out, so if the app dies mid-request
                // the order can still be looked up by its key later. When saving fails, nothing is
                // sent.
                if (!store.save(attempt)) {
                    storageFailure();
                    return;
                }
            } catch (JSONException problem) {
                storageFailure();
                return;
            }
            pending = attempt;
            status(t("伙伴正在准备报告。完成后才会扣除梧币。",
                    "夥伴正在準備報告。完成後才會扣除梧幣。",
                    "Your companion is preparing the report. Wu coins are deducted when it is ready."));
            note(panel, t("离开后可以从原项目核对这笔提交。已交付的报告也会出现在「我的解读」。",
                    "離開後可從原方案核對這次送出。已交付的報告也會出現在「我的解讀」。",
                    "You can check this submission from the same reading. Completed reports also appear in My readings."),
                    NativeMemberSurface.MUTED);
            // Whatever the reply, except an expired session, the result is found by looking up the
            // order, not by reading the POST response.
            app.memberRequest(owner, "POST", ORDERS, payload, response -> {
                if (!active()) return;
                if (expired(response)) {
                    signIn();
                    return;
                }
                int status = response.optInt("_httpStatus");
                // Only a new submission answered with 400, 403, 404 or 499 counts as rejected. A
                // resend or a network failure never does, so its saved record is kept.
                boolean initialRejection = discard && (status == 400 || status == 403 ||
                        status == 404 || status == 499);
                // Passes on the server's message only when errorText allows it. Otherwise the
                // caller falls back to its own text.
                lookupResult(attempt, errorText(response), initialRejection);
            }, error -> lookupResult(attempt, "", false));
        }

        /**
         * Runs after every POST. A found order opens the report. A missing order either clears a
         * rejected new submission and shows the form with the reason, or keeps the record and
         * shows the form with a "not delivered yet" notice.
         */
        private void lookupResult(NativeReadingAttempt attempt, String apiError,
                                  boolean initialRejection) {
            if (!active()) return;
            lookFor(attempt, () -> {
                // If the record cannot be removed, remove() has already shown the storage failure,
                // so nothing more is done.
                if (initialRejection && remove(attempt)) {
                    loadBalance(apiError.isEmpty() ? t("资料或账号状态未通过校验，请检查后再试。",
                            "資料或帳號狀態未通過檢查，請確認後再試。",
                            "Check your details and account before trying again.") : apiError);
                } else if (!initialRejection) {
                    loadBalance(apiError.isEmpty() ? t("报告尚未交付。可核对订单或用相同资料继续。",
                            "報告尚未交付。可核對訂單或用相同資料繼續。",
                            "The report has not been delivered yet. Check the order or continue with the same details.") : apiError);
                }
            }, this::recheck);
        }

        /**
         * Looks up the order for a submission and branches on the result: a 404 runs missing, a
         * delivered report opens, and anything else shows a retry screen that runs failed.
         */
        private void lookFor(NativeReadingAttempt attempt, Runnable missing, Runnable failed) {
            // The order id is built from the submission and the owner, so the same submission
            // always looks up the same order for the same account.
            String orderId = attempt.orderId(owner);
            app.memberRequest(owner, "GET", ORDERS + "?orderId=" + orderId, null,
                    response -> {
                        if (!active()) return;
                        if (expired(response)) {
                            signIn();
                            return;
                        }
                        int status = response.optInt("_httpStatus");
                        if (status == 404) {
                            missing.run();
                            return;
                        }
                        JSONObject order = response.optJSONObject("order");
                        JSONObject report = order == null ? null : order.optJSONObject("report");
                        // Counts as delivered only if the id, project and price all match the
                        // submission and the report has a non-blank interpretation. A 200 response
                        // with the report still missing shows the retry screen, not the report.
                        if (status == 200 && order != null &&
                                orderId.equals(order.optString("id")) &&
                                id.equals(order.optString("projectId")) &&
                                order.optInt("priceMinor") == attempt.price &&
                                report != null &&
                                !report.optString("aiInterpretation").trim().isEmpty()) {
                            delivered(attempt, orderId);
                            return;
                        }
                        unavailable(failed);
                    }, error -> unavailable(failed));
        }

        /**
         * Checks the stored submission on the user's request, and also serves as lookFor's own
         * retry. With no stored record, it goes straight back to the form.
         */
        private void recheck() {
            status(t("正在核对原订单…", "正在核對原訂單…",
                    "Checking the original order…"));
            try {
                pending = store.read();
            } catch (JSONException | IllegalArgumentException problem) {
                storageFailure();
                return;
            }
            if (pending == null) {
                loadBalance("");
                return;
            }
            NativeReadingAttempt attempt = pending;
            lookFor(attempt, () -> {
                // 360000 ms is six minutes. Within six minutes of sending, a missing order only
                // brings a "check again later" notice. After that, the user may continue with the
                // same details or drop the submission.
                if (System.currentTimeMillis() - attempt.sentAt < 360_000L) {
                    loadBalance(t("还没有可打开的报告。稍后再查看，或用相同资料继续。",
                            "還沒有可開啟的報告。請稍後再查看，或用相同資料繼續。",
                            "The report is not available yet. Check again later or continue with the same details."));
                    return;
                }
                status(t("原订单尚未交付。", "原訂單尚未交付。",
                        "The original order was not delivered."));
                button(t("用原资料继续", "用原資料繼續", "Continue with the same details"),
                        true, () -> loadBalance(""));
                button(t("改用新资料", "改用新資料", "Start with new details"),
                        false, () -> replace(attempt));
                history();
            }, this::recheck);
        }

        /**
         * Asks before dropping a submission. It then looks the order up once more, and clears the
         * record and restarts the checkout only if the server still has no such order.
         */
        private void replace(NativeReadingAttempt attempt) {
            new AlertDialog.Builder(app)
                    .setTitle(t("结束原提交的重试？", "結束原送出的重試？",
                            "End the previous retry?"))
                    .setMessage(t("将再次检查是否已有报告。如仍未交付，你可以用新资料核对并确认另一笔订单。",
                            "將再次檢查是否已有報告。若仍未交付，你可以用新資料核對並確認另一筆訂單。",
                            "We will check again for the report. If it has not been delivered, you can review and confirm a new order."))
                    .setNegativeButton(t("取消", "取消", "Cancel"), null)
                    .setPositiveButton(t("继续", "繼續", "Continue"), (dialog, value) -> {
                        status(t("正在核对原订单…", "正在核對原訂單…",
                                "Checking the original order…"));
                        lookFor(attempt, () -> {
                            // The checkout restarts only after the record is removed, so a new
                            // order never runs while the old record is still kept.
                            if (remove(attempt)) load();
                        }, this::recheck);
                    })
                    .show();
        }

        /**
         * Returns true only when the store confirms removal. A false return or a read error shows
         * the storage failure screen and leaves pending unchanged.
         */
        private boolean remove(NativeReadingAttempt attempt) {
            try {
                if (store.remove(attempt)) {
                    pending = null;
                    return true;
                }
            } catch (JSONException | IllegalArgumentException problem) {
                // Report the storage failure below.
            }
            storageFailure();
            return false;
        }

        /**
         * Clears the draft and the saved record, shows the amount charged, and opens the report at
         * once, leaving a button to open it again.
         */
        private void delivered(NativeReadingAttempt attempt, String orderId) {
            // The owner is captured now so that the report button keeps pointing at this account
            // even if the checkout later signs out.
            String source = owner;
            draft.clear();
            remove(attempt);
            status(t("报告已交付", "報告已交付", "Your report is ready"));
            note(panel, t("本次扣除 ", "這次扣除 ", "Amount used: ") +
                    coins(app, attempt.price), NativeMemberSurface.GOLD);
            Runnable open = () -> new NativeDeliveredReading(app, 1)
                    .openReport(source, orderId, title);
            button(t("打开报告", "開啟報告", "Open report"), true, open);
            history();
            open.run();
        }

        /**
         * Always shows the charge. The balance, the shortfall notice and the wallet link appear
         * only once a balance is known, which is when it is 0 or more.
         */
        private void priceAndBalance(int charge) {
            note(panel, t("本次费用 · ", "本次費用 · ", "Price · ") +
                    coins(app, charge), NativeMemberSurface.GOLD);
            if (balance < 0) return;
            note(panel, t("可用充值余额 · ", "可用儲值餘額 · ",
                    "Topped-up balance · ") + coins(app, balance),
                    NativeMemberSurface.MUTED);
            // Example: a balance of 300 against a charge of 399 shows the low-balance notice and
            // the wallet button.
            if (balance < charge) {
                note(panel, t("充值梧币余额不足。", "儲值梧幣餘額不足。",
                        "Your topped-up Wu coin balance is too low."),
                        NativeMemberSurface.GOLD);
                String source = owner;
                button(t("打开梧币钱包", "開啟梧幣錢包", "Open Wu coin wallet"),
                        false, () -> new NativeWallet(app, source).open());
            }
        }

        /**
         * Adds the "My readings" button, tied to the owner at the time it is built. Called at the
         * end of most screens.
         */
        private void history() {
            String source = owner;
            button(t("我的解读", "我的解讀", "My readings"), false,
                    () -> new NativeDeliveredReading(app, 1).open(source));
        }

        /**
         * Starts a new screen: it clears the panel and shows a heading. Anything added after this
         * call belongs to that screen.
         */
        private void status(String value) {
            panel.removeAllViews();
            TextView text = ui.text(value, 16, NativeMemberSurface.INK, true);
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(panel, text, 3, 5);
        }

        /**
         * Shows a failure screen whose Retry repeats the step that failed, for example reloading
         * the balance rather than the whole checkout.
         */
        private void unavailable(Runnable retry) {
            if (!active()) return;
            status(t("暂时无法核对，请重试。", "暫時無法核對，請重試。",
                    "Could not verify your order or balance."));
            button(t("重试", "重試", "Retry"), true, retry);
            history();
        }

        /**
         * Shows a storage error whose retry restarts from the catalog, so the stored record is
         * read again from the start.
         */
        private void storageFailure() {
            status(t("这台设备暂时无法保存订单重试记录。",
                    "此裝置暫時無法儲存訂單重試記錄。",
                    "This device could not save the information needed to retry an order."));
            button(t("重新核对", "重新核對", "Check again"), true, this::load);
            history();
        }

        /**
         * Builds a consent checkbox. State saving is off, so a rebuilt screen always starts
         * unticked and consent must be given again.
         */
        private CheckBox check(String value) {
            CheckBox box = new CheckBox(app);
            box.setSaveEnabled(false);
            box.setText(value);
            box.setTextColor(NativeMemberSurface.INK);
            box.setTextSize(14);
            box.setButtonTintList(ColorStateList.valueOf(NativeMemberSurface.GOLD));
            box.setMinHeight(app.dp(46));
            ui.add(panel, box, 6, 4);
            return box;
        }

        /**
         * Adds a button to the end of the panel and returns it so callers can enable or relabel
         * it.
         */
        private TextView button(String label, boolean primary, Runnable action) {
            TextView button = ui.button(label, primary, 11, action);
            ui.add(panel, button, 5, 3);
            return button;
        }
        /**
         * Wraps the birth-city box. It shows up to five suggestions below the box while the user
         * types, and checks the final text before review.
         */
        private final class CityField {
            private final EditText editor;
            private final LinearLayout options;
            /**
             * The suggestion search still waiting to run, if any. It is kept so that newer typing
             * or a verify call can cancel it.
             */
            private Runnable search;

            CityField(EditText editor) {
                this.editor = editor;
                options = ui.column();
                // Added right after the city box was placed, so the suggestions appear directly
                // beneath it.
                ui.add(panel, options, 0, 3);
                note(panel, t("使用有明确时区和坐标的出生城市。",
                        "請用有明確時區與座標的出生城市。",
                        "Choose a birth city with a known time zone and coordinates."),
                        NativeMemberSurface.MUTED);
                watch(editor, this::suggest);
            }

            /**
             * Runs on each edit. It drops the waiting search and the old suggestions, and searches
             * only after the text has stayed unchanged for 270 ms. Empty or blank text clears the
             * list and searches nothing.
             */
            void suggest(String value) {
                if (search != null) main.removeCallbacks(search);
                options.removeAllViews();
                String query = value.trim();
                if (query.isEmpty()) return;
                // Results are thrown away if the box has left the screen or its text changed after
                // the search began. A result marked valid shows no list, since the typed city is
                // already acceptable.
                search = () -> searchCity(query, results -> {
                    if (!editor.isAttachedToWindow() || !query.equals(editor.getText()
                            .toString().trim()) || results == null ||
                            results.optBoolean("valid")) return;
                    JSONArray places = results.optJSONArray("places");
                    if (places == null) return;
                    for (int index = 0; index < Math.min(5, places.length());
                            index += 1) {
                        JSONObject place = places.optJSONObject(index);
                        // Entries without a name are skipped. They do not count toward the limit
                        // of five, which applies to the first five positions in the results.
                        if (place == null || place.optString("name").isEmpty()) continue;
                        String name = place.optString("name");
                        ui.add(options, ui.button(name + " · " + place.optString("zone"),
                                false, 9, () -> {
                                    // Picking a suggestion puts its name into the box. This fires
                                    // the watchers, which update draft and start a new search for
                                    // that name.
                                    editor.setText(name);
                                    editor.setSelection(editor.length());
                                }), 1, 3);
                    }
                });
                main.postDelayed(search, 270);
            }

            /**
             * Cancels any waiting suggestion search, then looks up the given value. The callback
             * runs only if the box still shows the same trimmed text; otherwise the answer is
             * dropped and callback never runs.
             */
            void verify(String value, Consumer<JSONObject> callback) {
                if (search != null) main.removeCallbacks(search);
                searchCity(value, results -> {
                    if (!editor.isAttachedToWindow() || !value.equals(editor.getText()
                            .toString().trim())) return;
                    callback.accept(results);
                });
            }
        }
    }
}
