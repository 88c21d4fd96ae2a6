/*
 * Shows a chat dialog pinned to the bottom of the screen, where the user picks an AI companion,
 * agrees to share what they send and exchanges messages through "/api/pet-park". Each companion id
 * has its own Thread of turns and its saved draft. The flags ready, checking and sending, the
 * signed-in identity and the consent checkbox together decide whether submit sends, runs the
 * access check again or refuses. Opening the dialog runs checkAccess, which makes two GETs before
 * sending is allowed. A reply is stored only if it matches the pet and identity it was asked for.
 * Withdrawing consent or a change of identity wipes every thread and every recorded report.
 */
package vip.wuven.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCompanion {
    /**
     * SharedPreferences file and key for consent. The stored value is consentMark of the identity,
     * not a flag, so consent given by one identity is never restored for another.
     */
    private static final String CONSENT_STORE = "wuven.native.companion";
    private static final String CONSENT_KEY = "consent";

    /**
     * One companion's conversation. Each turn is {user message, reply, source}, and submit caps
     * the list at 20. The draft keeps unsent text while another companion is selected. Inside this
     * class the name hides java.lang.Thread.
     */
    private static final class Thread {
        final List<String[]> turns = new ArrayList<>();
        String draft = "";
    }

    /**
     * Theme, season and locale are captured once here because every colour and string is fixed
     * into the views at build time; drawnFor compares against them.
     */
    private final NativeActivity app;
    private final Dialog dialog;
    private final NativeTheme look;
    private final NativeChristmas.Season season;
    private final String language;
    /**
     * Threads keyed by pet id. They are created on demand by thread() and dropped all at once by
     * clearThreads.
     */
    private final Map<String, Thread> threads = new HashMap<>();
    /**
     * Reply texts already reported, truncated to 2000 characters in the same way redrawTurns
     * builds them, so a reported reply shows a label instead of the report button.
     */
    private final Set<String> reportedReplies = new HashSet<>();

    private ScrollView scroll;
    private LinearLayout conversation;
    private TextView name, role, status;
    private ImageView avatar;
    private CheckBox consent;
    private EditText question;
    private Button send;
    private View selectPet;

    /**
     * Default companion, replaced in the constructor when the theme names a known companion id.
     */
    private NativeCompanionData.Pet pet = NativeCompanionData.PETS[1];
    /**
     * Either "guest" or "member:<userId>" as built by sessionIdentity. It is null until a check
     * succeeds and after the server rejects the session.
     */
    private String identity;
    /**
     * opened records that the dialog has been shown once. ready means both access requests
     * succeeded. checking keeps access checks from overlapping. sending locks the controls while a
     * message is in flight.
     */
    private boolean opened;
    private boolean ready;
    private boolean checking;
    private boolean sending;

    /**
     * Gets theme, season and locale from the activity, then restores the saved companion if its id
     * is still listed. The Dialog subclass hides the keyboard on every dismiss, whether it comes
     * from close, a tap outside or the back key. build must run last because it reads the pet and
     * theme set above.
     */
    NativeCompanion(NativeActivity app) {
        this.app = app;
        look = app.theme();
        season = app.season();
        language = app.locale();
        NativeCompanionData.Pet saved = find(look.companionId());
        if (saved != null) pet = saved;
        dialog = new Dialog(app) {
            @Override public void dismiss() {
                hideKeyboard();
                super.dismiss();
            }
        };
        build();
    }

    /**
     * Lets the caller decide whether this instance can be reused. The theme and season are
     * compared by reference and the locale by value, since any change would leave stale colours or
     * text in the built views.
     */
    boolean drawnFor(NativeActivity candidate) {
        return look == candidate.theme()
                && season == candidate.season()
                && language.equals(candidate.locale());
    }

    boolean isShowing() { return dialog.isShowing(); }

    void close() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * While a message is sending, the pet and draft are left alone, so the reply still lands on
     * the thread it was asked from. A non-blank draft is trimmed and the cursor is put at its end.
     */
    void open(String petId, String draft) {
        if (!sending) {
            NativeCompanionData.Pet selected = find(petId);
            if (selected != null) pick(selected);
            if (draft != null && !draft.trim().isEmpty()) {
                question.setText(draft.trim());
                question.setSelection(question.length());
            }
        }
        // When the dialog is already visible, only the pet and draft are applied; the check and
        // resizing are skipped.
        if (dialog.isShowing()) return;
        // Each reopen after the first runs the session check again, unless a send is still in
        // flight. For example, the first open has opened false and ready false, so it checks.
        // Close and open again and opened is true, so ready is reset and it checks again.
        if (opened && !sending) ready = false;
        opened = true;
        if (!ready) {
            setStatus(app.t("正在检查服务…", "正在檢查服務…", "Checking availability…"));
            checkAccess();
        }
        // Size is recomputed on every open, so a rotation or a window resize since the last open
        // is picked up.
        size();
        dialog.show();
    }

    /**
     * Linear search by id. A null or unknown id returns null, and callers then keep the current
     * pet.
     */
    private static NativeCompanionData.Pet find(String id) {
        if (id == null) return null;
        for (NativeCompanionData.Pet item : NativeCompanionData.PETS)
            if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * Builds the whole view tree once. Later changes only update texts, the avatar and the
     * conversation children, never the layout.
     */
    private void build() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(app.t("和伙伴聊聊", "和夥伴聊聊", "Talk to a companion"));
        FrameLayout root = new FrameLayout(app);
        LinearLayout panel = app.column();
        panel.setPadding(app.dp(12), app.dp(6), app.dp(12), app.dp(10));
        panel.setBackground(gradient(tone(-146655953), tone(-148559810), border(), 24));
        panel.setClipToOutline(true);
        panel.setElevation(app.dp(18));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the other layout params below.
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(app);
        top.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(top, new LinearLayout.LayoutParams(-1, -2));
        renderIdentity(top);
        TextView privacySelf = pill("ⓘ", muted(), false, this::showAbout);
        privacySelf.setBackground(NativePlatformChrome.touch(app, 22, -1));
        privacySelf.setContentDescription(app.t("对话与隐私", "對話與隱私", "Chat and privacy"));
        top.addView(privacySelf, new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
        top.addView(NativePlatformChrome.icon(app, 10, 14, app.t("关闭", "關閉", "Close"),
                this::close), new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));

        contextNote(panel);
        scroll = new ScrollView(app);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        conversation = app.column();
        conversation.setPadding(0, 0, 0, app.dp(8));
        scroll.addView(conversation);
        // Zero height with weight 1 lets the conversation take whatever space is left between the
        // header and the controls.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout controls = app.column();
        divider(panel, 0, 6);
        panel.addView(controls);
        consent = new CheckBox(app);
        consent.setText(app.t("同意将我主动发送的内容交给 AI 处理",
                "同意將我主動送出的內容交給 AI 處理",
                "I agree to share the content I send with the AI service."));
        consent.setMinHeight(app.dp(44));
        consent.setTextColor(ink());
        consent.setTextSize(13);
        consent.setButtonTintList(ColorStateList.valueOf(accent()));
        controls.addView(consent, new LinearLayout.LayoutParams(-1, -2));
        // This listener also fires when code calls setChecked. checkAccess and clearPrivateState
        // rely on that to store or erase consent and to wipe all threads when the box is
        // unchecked. Checking the box before an identity is known stores nothing, because
        // rememberConsent needs an identity.
        consent.setOnCheckedChangeListener((unused, checked) -> {
            if (checked) rememberConsent();
            else {
                forgetConsent();
                clearThreads();
            }
        });
        question = app.input(controls, app.t("想和这位伙伴说点什么？",
                "想和這位夥伴說點什麼？", "What would you like to share?"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Caps a message at 1500 characters. That length is also the starting budget that
        // history() counts against.
        question.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        question.setMinLines(2);
        question.setMaxLines(5);
        question.setGravity(Gravity.TOP | Gravity.START);
        status = app.label("", 12, muted(), false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        controls.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(app);
        actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        controls.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        actions.addView(pill(app.t("新对话", "新對話", "New conversation"), muted(), false,
                this::resetThread));
        // Overrides setEnabled so a disabled send button is also dimmed to 55% opacity. finishTurn
        // and submit toggle it.
        send = new Button(app) {
            @Override public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : .55f);
            }
        };
        NativeTheme theme = app.theme();
        send.setText(app.t("↑  发送", "↑  送出", "↑  Send"));
        send.setAllCaps(false);
        send.setTextSize(14);
        send.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        send.setTextColor(theme.onPrimary);
        send.setMinHeight(app.dp(44));
        send.setMinimumHeight(app.dp(44));
        send.setStateListAnimator(null);
        send.setPadding(app.dp(15), app.dp(7), app.dp(15), app.dp(7));
        // The button's fill and stroke come from the theme's primary and accent colours, with
        // lower opacity on dark themes.
        int fill = NativeTheme.alpha(theme.primary, theme.light ? .96 : .66);
        int stroke = NativeTheme.alpha(theme.accent, theme.light ? 1 : .6);
        send.setBackground(app.touchable(gradient(fill, fill, stroke, 20), 20));
        send.setOnClickListener(unused -> submit());
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(-2, -2);
        sendLayout.setMarginStart(app.dp(8));
        actions.addView(send, sendLayout);
        TextView note = app.label(app.t("主动发送时，会把消息和对话上下文交给 AI 服务。",
                "主動送出時，會把訊息和對話上下文交給 AI 服務。",
                "Sending shares your message and chat context with the AI service."),
                12, muted(), false);
        note.setPadding(0, app.dp(6), 0, 0);
        controls.addView(note);

        // Hides the empty status line. updatePet then fills the name, role, avatar and
        // conversation, which needs the views created by renderIdentity and the scroll above.
        setStatus("");
        updatePet();
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Tells the activity each time the dialog goes away, whatever the cause.
        dialog.setOnDismissListener(unused -> app.companionClosed());
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded, elevated panel show its own shape.
            // Adjust-resize shrinks the dialog when the keyboard appears instead of covering the
            // input.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(.32f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
    }

    /**
     * The width is the screen width less 16dp, capped at 560dp. The height is at most 780dp and at
     * most the screen height less 64dp, but never under 320dp. For example, on a 360×640dp screen
     * the width is 344dp and the height is min(780, 576) = 576dp. On a screen 360dp high the
     * maximum is 296dp, so the 320dp floor wins.
     */
    private void size() {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels - app.dp(16), app.dp(560));
        int maximum = metrics.heightPixels - app.dp(64);
        int desired = Math.min(app.dp(780), maximum);
        int height = Math.max(app.dp(320), desired);
        window.setLayout(width, height);
        WindowManager.LayoutParams params = window.getAttributes();
        // With bottom gravity, y lifts the dialog 8dp off the bottom edge.
        params.y = app.dp(8);
        window.setAttributes(params);
    }

    private void hideKeyboard() {
        // Guards against a dismiss before build has created the input field.
        if (question == null) return;
        InputMethodManager manager = app.getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(question.getWindowToken(), 0);
        question.clearFocus();
    }

    /**
     * Builds the tappable header that opens the companion picker. It is stored in selectPet so
     * submit can disable it while sending. The avatar, name and role views are left empty here and
     * filled by updatePet.
     */
    private void renderIdentity(LinearLayout top) {
        LinearLayout identity = new LinearLayout(app);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.setFocusable(true);
        identity.setMinimumHeight(app.dp(52));
        identity.setPadding(app.dp(4), app.dp(4), app.dp(8), app.dp(4));
        identity.setBackground(NativePlatformChrome.touch(app, 18, -1));
        identity.setOnClickListener(unused -> chooseCompanion());
        top.addView(identity, new LinearLayout.LayoutParams(0, -2, 1f));
        selectPet = identity;
        avatar = portrait(identity, pet, 38);
        LinearLayout header = app.column();
        LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(0, -2, 1f);
        headerLayout.setMarginStart(app.dp(9));
        identity.addView(header, headerLayout);
        LinearLayout nameRow = new LinearLayout(app);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(nameRow);
        name = serif("", 17);
        name.setSingleLine(true);
        nameRow.addView(name);
        TextView affordance = app.label("⌄", 16, accent(), true);
        affordance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        affordance.setPadding(app.dp(5), 0, app.dp(2), app.dp(4));
        nameRow.addView(affordance);
        LinearLayout roleRow = new LinearLayout(app);
        roleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams roleLayout = new LinearLayout.LayoutParams(-1, -2);
        roleLayout.topMargin = app.dp(2);
        header.addView(roleRow, roleLayout);
        TextView ai = app.label(app.t("AI 伙伴", "AI 夥伴", "AI companion"), 10, accent(), false);
        ai.setGravity(Gravity.CENTER_VERTICAL);
        ai.setSingleLine(true);
        ai.setPadding(app.dp(6), 0, app.dp(6), 0);
        ai.setBackground(gradient(NativeTheme.alpha(accent(), .2),
                NativeTheme.alpha(accent(), .06), NativeTheme.alpha(accent(), .45), 10));
        roleRow.addView(ai, new LinearLayout.LayoutParams(-2, app.dp(18)));
        role = app.label("", 12, muted(), false);
        role.setSingleLine(true);
        role.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams roleText = new LinearLayout.LayoutParams(0, -2, 1f);
        roleText.setMarginStart(app.dp(7));
        roleRow.addView(role, roleText);
    }

    private void contextNote(LinearLayout panel) {
        // The late-night note is added only when the companion is built between 00:00 and 04:59
        // local time. Since build runs once, it reflects the hour of construction, not of each
        // open.
        int hour = LocalTime.now().getHour();
        if (hour < 0 || hour >= 5) return;
        LinearLayout note = new LinearLayout(app);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setPadding(app.dp(6), 0, 0, 0);
        panel.addView(note, new LinearLayout.LayoutParams(-1, app.dp(32)));
        note.addView(app.label(app.t("夜深了，大家都困了。", "夜深了，大家都睏了。",
                "It’s late and everyone is getting sleepy."), 12, muted(), false));
        note.addView(NativePlatformChrome.icon(app, 10, 12,
                app.t("关闭提示", "關閉提示", "Dismiss note"),
                () -> note.setVisibility(View.GONE)),
                new LinearLayout.LayoutParams(app.dp(40), app.dp(32)));
    }

    private void chooseCompanion() {
        // Switching companions is blocked while sending, because submit has already captured the
        // current thread. The picker list is rebuilt on each call, with a check mark on the
        // current pet.
        if (sending) return;
        ScrollView scroll = new ScrollView(app);
        LinearLayout choices = app.column();
        choices.setPadding(app.dp(10), 0, app.dp(10), app.dp(10));
        scroll.addView(choices);
        AlertDialog picker = new AlertDialog.Builder(app)
                .setTitle(app.t("选择 AI 伙伴", "選擇 AI 夥伴", "Choose an AI companion"))
                .setView(scroll)
                .setNegativeButton(app.t("取消", "取消", "Cancel"), null).create();
        for (NativeCompanionData.Pet item : NativeCompanionData.PETS) {
            LinearLayout choice = companionEntry(choices, item,
                    item.name.read(app), item.role.read(app),
                    item.equals(pet) ? "✓" : "",
                    () -> { pick(item); picker.dismiss(); });
            choice.setSelected(item.equals(pet));
        }
        picker.show();
    }

    /**
     * One picker row: the portrait, the name over the role caption, and a trailing mark. Tapping
     * it runs the action, which picks the pet and closes the picker.
     */
    private LinearLayout companionEntry(LinearLayout root, NativeCompanionData.Pet item,
                                        String title, String caption, String mark,
                                        Runnable action) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(57));
        row.setPadding(app.dp(4), app.dp(4), app.dp(8), app.dp(4));
        row.setBackground(ripple(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 12));
        row.setFocusable(true);
        row.setOnClickListener(unused -> action.run());
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        portrait(row, item, 39);
        LinearLayout text = app.column();
        text.setPadding(app.dp(8), 0, app.dp(8), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        text.addView(serif(title, 17));
        text.addView(app.label(caption, 11, muted(), false));
        row.addView(app.label(mark, 18, accent(), false));
        return row;
    }

    private void pick(NativeCompanionData.Pet next) {
        // Reference comparison works because every pet comes from the shared PETS array.
        if (next == pet) return;
        // The draft is saved before pet changes because thread() looks up the current pet.
        // Reversing the order would store the text on the new companion's thread.
        thread().draft = question.getText().toString();
        pet = next;
        question.setText(thread().draft);
        setStatus("");
        updatePet();
    }

    /**
     * Refreshes everything tied to the selected pet: the avatar, the header's accessibility label,
     * the name, the role and the visible conversation.
     */
    private void updatePet() {
        app.loadImage(avatar, NativeChristmas.petPicture(app, pet.portrait), 180);
        selectPet.setContentDescription(app.t("切换 AI 伙伴", "切換 AI 夥伴",
                "Switch AI companion") + " · " + pet.name.read(app));
        name.setText(pet.name.read(app));
        role.setText(pet.role.read(app));
        redrawTurns();
    }

    private void showAbout() {
        new AlertDialog.Builder(app)
                .setTitle(app.t("对话与隐私", "對話與隱私", "Chat and privacy"))
                .setMessage(app.t("AI 伙伴是虚构角色。对话用于日常交流和自我整理，请不要发送密码、证件或付款信息。",
                        "AI 夥伴是虛構角色。對話用於日常交流和自我整理，請不要送出密碼、證件或付款資訊。",
                        "AI companions are fictional and help with everyday conversations and reflection. Please keep passwords, identity documents and payment details private."))
                .setPositiveButton(app.t("明白了", "明白了", "Done"), null).show();
    }

    /**
     * Clears only the current companion's turns and draft; other threads are kept. It does nothing
     * while a send is pending.
     */
    private void resetThread() {
        if (sending) return;
        thread().turns.clear();
        thread().draft = "";
        question.setText("");
        setStatus("");
        redrawTurns();
    }

    /**
     * The index can be a topic index or a pet-specific one, so PROMPTS needs an entry for every
     * index that starters() can return.
     */
    private void fillDraft(int index) {
        if (sending) return;
        question.setText(NativeCompanionData.PROMPTS[index].draft.read(app));
        question.setSelection(question.length());
    }

    /**
     * Fills the draft, then focuses the input and asks for the keyboard, so a tapped starter is
     * ready to edit.
     */
    private void startWith(int index) {
        if (sending) return;
        fillDraft(index);
        question.requestFocus();
        InputMethodManager manager = app.getSystemService(InputMethodManager.class);
        if (manager != null) manager.showSoftInput(question, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * All topic indices come first in order, then the pet's own indices that are not already
     * listed. For example, with 3 topics and pet.topics {1, 5}, the result is [0, 1, 2, 5].
     */
    private List<Integer> starters() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < NativeCompanionData.TOPICS.length; i++) result.add(i);
        for (int illustrated : pet.topics)
            if (!result.contains(illustrated)) result.add(illustrated);
        return result;
    }

    /**
     * Indices below TOPICS.length take their title from TOPICS; higher ones use the title of the
     * matching PROMPTS entry.
     */
    private String starterTitle(int index) {
        return index < NativeCompanionData.TOPICS.length
                ? NativeCompanionData.TOPICS[index].read(app)
                : NativeCompanionData.PROMPTS[index].title.read(app);
    }

    /**
     * Creates the current pet's thread on first use, so callers never get null.
     */
    private Thread thread() {
        return threads.computeIfAbsent(pet.id, unused -> new Thread());
    }

    /**
     * Runs the two-step access check: service availability first, then the member session.
     * checking is cleared on every exit, either by unavailable or by the success branch, so a
     * later open or send can check again.
     */
    private void checkAccess() {
        if (checking) return;
        checking = true;
        app.get("/api/pet-park", data -> {
            // If the server reports that the user declined, consent is withdrawn. Unchecking runs
            // the listener, which forgets consent and clears threads; an unchecked box only needs
            // the stored mark removed. This message replaces the one unavailable sets.
            if (data.optBoolean("declined")) {
                if (consent.isChecked()) consent.setChecked(false);
                else forgetConsent();
                unavailable();
                setStatus(app.t("你已关闭智能交流，仍可浏览伙伴和话题。",
                        "你已關閉智慧交流，仍可瀏覽夥伴和話題。",
                        "AI chat is off. You can still browse companions and topics."));
                return;
            }
            if (data.optInt("_httpStatus") != 200 || !data.optBoolean("configured")) {
                unavailable();
                return;
            }
            app.get("/api/member-auth/session", session -> {
                String result = sessionIdentity(session);
                if (result == null) {
                    unavailable();
                    return;
                }
                // A different identity from the last check clears all threads and unchecks
                // consent.
                if (identity != null && !identity.equals(result)) clearPrivateState();
                identity = result;
                // A checked box stores the mark for the current identity. Otherwise the box is
                // re-checked only when the stored mark equals this identity's mark. After an
                // identity change the stored mark was just removed, so the new user has to agree
                // again.
                if (consent.isChecked()) rememberConsent();
                else if (consentMark(result).equals(app.getSharedPreferences(CONSENT_STORE, Context.MODE_PRIVATE)
                        .getString(CONSENT_KEY, ""))) consent.setChecked(true);
                checking = false;
                ready = true;
                setStatus("");
            }, error -> unavailable());
        }, error -> unavailable());
    }

    /**
     * A non-200 reply or a missing "authenticated" field returns null, which means unavailable.
     * Signed out gives "guest". Signed in with userId "42" gives "member:42". A missing user or an
     * empty id returns null.
     */
    private String sessionIdentity(JSONObject session) {
        if (session.optInt("_httpStatus") != 200
                || !session.has("authenticated")) return null;
        if (!session.optBoolean("authenticated")) return "guest";
        JSONObject user = session.optJSONObject("user");
        String userId = user == null ? "" : user.optString("userId");
        return userId.isEmpty() ? null : "member:" + userId;
    }

    private void submit() {
        if (sending) return;
        // While not ready, send starts a new access check instead of sending. This is the retry
        // the unavailable message points to.
        if (!ready) {
            checkAccess();
            return;
        }
        String message = question.getText().toString().trim();
        // An empty message is ignored without any status. Missing consent shows a prompt and sends
        // nothing.
        if (message.isEmpty()) return;
        if (!consent.isChecked()) {
            setStatus(app.t("请先勾选同意。", "請先勾選同意。", "Please give consent first."));
            return;
        }
        sending = true;
        // The pet, identity and thread are captured before the request, so the reply can be
        // checked against them and stored on the thread it was asked from.
        String wantedPet = pet.id;
        String wantedIdentity = identity;
        Thread wantedThread = thread();
        // The picker, send button, checkbox and input stay disabled until finishTurn runs, on
        // every response path or through failed.
        selectPet.setEnabled(false);
        send.setEnabled(false);
        consent.setEnabled(false);
        question.setEnabled(false);
        setStatus(app.t("正在想一想…", "正在想一想…", "Thinking for a moment…"));
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("petId", wantedPet)
                    .put("historyPetId", wantedPet)
                    .put("locale", app.locale())
                    .put("contextKey", wantedIdentity)
                    .put("history", history(wantedThread, message.length()))
                    .put("consent", true)
                    .put("preview", false)
                    .put("message", message)
                    .put("tz", ZoneId.systemDefault().getId());
        } catch (JSONException ex) {
            failed();
            return;
        }
        app.post("/api/pet-park", body, data -> {
            // Controls are re-enabled before the status code is checked, so every branch below
            // leaves the dialog usable.
            finishTurn();
            int code = data.optInt("_httpStatus");
            // On 401, 403 or 409 the session is treated as changed: the conversations and consent
            // are cleared, and the next send runs the full check again.
            if (code == 401 || code == 403 || code == 409) {
                clearPrivateState();
                identity = null;
                ready = false;
                setStatus(app.t("会话已更新，请重新确认同意。",
                        "對話已更新，請重新確認同意。",
                        "The session changed. Please confirm consent again."));
                return;
            }
            if (code == 429) {
                setStatus(app.t("暂时达到次数上限，请稍后再试。",
                        "暫時達到次數上限，請稍後再試。",
                        "The limit was reached. Please try later."));
                return;
            }
            String reply = data.optString("reply").trim();
            // The reply is accepted only if it is non-empty and both the echoed petId and
            // contextKey match the request, so a reply meant for another companion or user is
            // never stored.
            if (code != 200 || !wantedPet.equals(data.optString("petId"))
                    || !wantedIdentity.equals(data.optString("contextKey")) || reply.isEmpty()) {
                failed();
                return;
            }
            // Consent withdrawn while the request was out means the reply is dropped without being
            // shown.
            if (!consent.isChecked()) return;
            wantedThread.turns.add(new String[]{message, reply,
                    data.optString("source")});
            // After the 21st turn is added, the oldest is removed, so a thread holds at most 20.
            if (wantedThread.turns.size() > 20) wantedThread.turns.remove(0);
            wantedThread.draft = "";
            redrawTurns();
            question.setText("");
            setStatus("");
        }, error -> failed());
    }

    // Sends at most the last four turns that fit in the character budget, replies capped at 2000 chars.
    private JSONArray history(Thread source, int total) throws JSONException {
        // The first loop walks backward from the newest turn, adding the user text length and the
        // reply length capped at 2000. It stops at the first turn that takes the total past 12000.
        // first ends at the oldest turn that fit, and an empty thread yields an empty array.
        JSONArray result = new JSONArray();
        List<String[]> turns = source.turns;
        int first = turns.size();
        for (int i = turns.size(); i > 0 && turns.size() - i < 4; i--) {
            String[] turn = turns.get(i - 1);
            total += turn[0].length() + Math.min(2000, turn[1].length());
            // For example, with a new message of 1000 characters: the newest turn has 3000 + 5000,
            // counted as 2000, for a total of 6000. The next has 4000 + 1500, for 11500. The next
            // has 500 + 1000, for 13000, so the loop breaks and only the two newest turns are
            // sent. Older, smaller turns are not tried after a break.
            if (total > 12000) break;
            first = i - 1;
        }
        // Turns are emitted oldest first as alternating user and assistant entries, with the same
        // 2000-character cap on replies.
        for (int i = first; i < turns.size(); i++) {
            String[] turn = turns.get(i);
            result.put(new JSONObject().put("role", "user").put("content", turn[0]));
            result.put(new JSONObject().put("role", "assistant")
                    .put("content", turn[1].substring(0, Math.min(2000, turn[1].length()))));
        }
        return result;
    }

    /**
     * Rebuilds the conversation from the current thread. The scroll is posted so it runs after
     * layout: to the bottom when there are turns, to the top when showing the greeting and
     * starters.
     */
    private void redrawTurns() {
        conversation.removeAllViews();
        boolean empty = thread().turns.isEmpty();
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, empty ? 0 : conversation.getHeight()));
        if (empty) {
            showGreeting();
            return;
        }
        // A non-empty thread still starts with the companion's greeting bubble, followed by each
        // user and reply pair.
        bubble(pet.name.read(app), greeting(pet), false);
        for (String[] turn : thread().turns) {
            bubble(app.t("你", "你", "You"), turn[0], true);
            String label = "local".equals(turn[2])
                    ? app.t("本地提示", "本機提示", "Local suggestion")
                    : app.t("AI 回复", "AI 回覆", "AI reply");
            LinearLayout replyBox = bubble(pet.name.read(app) + " · " + label, turn[1], false);
            // Only replies whose source is "ai" can be reported. The key is the reply truncated to
            // 2000 characters, which is also what confirmReport submits and records.
            if ("ai".equals(turn[2])) {
                String reported = turn[1].substring(0, Math.min(2000, turn[1].length()));
                if (reportedReplies.contains(reported))
                    replyBox.addView(app.label(app.t("已收到举报", "已收到檢舉", "Report received"),
                            11, muted(), false));
                else replyBox.addView(pill(app.t("举报 AI 回复", "檢舉 AI 回覆", "Report AI response"),
                                muted(), false, () -> confirmReport(reported)),
                        new LinearLayout.LayoutParams(-2, -2));
            }
        }
    }

    private String greeting(NativeCompanionData.Pet pet) {
        // NativeChristmas.opener returning null means the pet's ordinary greeting is used.
        String festive = NativeChristmas.opener(app, pet.id, pet.name.read(app));
        return festive == null ? pet.greeting.read(app) : festive;
    }

    /**
     * Static, so other screens can name a pet without a dialog. Ids not in PETS fall back to
     * NativeTheme.petName.
     */
    static String displayName(NativeActivity app, String petId) {
        for (NativeCompanionData.Pet pet : NativeCompanionData.PETS)
            if (pet.id.equals(petId)) return pet.name.read(app);
        return NativeTheme.petName(app, petId);
    }

    /**
     * Shown when the thread is empty: the portrait, the name and the greeting, followed by one
     * tappable row per starter index in starters() order.
     */
    private void showGreeting() {
        LinearLayout intro = app.column();
        intro.setGravity(Gravity.CENTER_HORIZONTAL);
        intro.setPadding(0, app.dp(4), 0, 0);
        conversation.addView(intro, new LinearLayout.LayoutParams(-1, -2));
        portrait(intro, pet, 44);
        TextView petName = serif(pet.name.read(app), 17);
        petName.setGravity(Gravity.CENTER);
        petName.setIncludeFontPadding(false);
        petName.setPadding(0, app.dp(3), 0, 0);
        intro.addView(petName);
        TextView introText = app.label("", 14, muted(), false);
        introText.setText(NativePetText.speech(greeting(pet)));
        introText.setGravity(Gravity.CENTER);
        introText.setPadding(app.dp(4), app.dp(3), app.dp(4), app.dp(2));
        introText.setLineSpacing(app.dp(2), 1f);
        intro.addView(introText);
        TextView hint = app.label(app.t("可以从这些开始",
                "可以從這些開始", "You could start with"), 12, muted(), false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, app.dp(4), 0, app.dp(4));
        intro.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        for (int starter : starters()) {
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
            row.bottomMargin = app.dp(6);
            intro.addView(starterRow(starter), row);
        }
    }

    /**
     * The row carries one combined description of title and draft, and its inner texts are hidden
     * from accessibility, so a screen reader announces the row once. Tapping it fills the input
     * and opens the keyboard.
     */
    private View starterRow(int starter) {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(48));
        row.setPadding(app.dp(14), app.dp(6), app.dp(10), app.dp(6));
        row.setBackground(ripple(tone(1345596473), tone(1210261042), border(), 16));
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(starterTitle(starter) + " · "
                + NativeCompanionData.PROMPTS[starter].draft.read(app));
        row.setOnClickListener(unused -> startWith(starter));

        LinearLayout texts = app.column();
        TextView title = serif(starterTitle(starter), 15);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView draft = app.label(NativeCompanionData.PROMPTS[starter].draft.read(app),
                12, muted(), false);
        draft.setSingleLine(true);
        draft.setEllipsize(TextUtils.TruncateAt.END);
        draft.setPadding(0, app.dp(1), 0, 0);
        texts.addView(draft, new LinearLayout.LayoutParams(-1, -2));
        texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

        TextView arrow = app.label("→", 17, accent(), false);
        arrow.setGravity(Gravity.CENTER);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow, new LinearLayout.LayoutParams(app.dp(32), app.dp(32)));
        return row;
    }

    /**
     * The user's bubbles sit on the right with a 32dp start margin. The companion's bubbles sit on
     * the left with a portrait and a 22dp end margin. Only companion text goes through
     * NativePetText.speech. The inner box is returned so redrawTurns can append the report control
     * under a reply.
     */
    private LinearLayout bubble(String speaker, String value, boolean mine) {
        LinearLayout outer = new LinearLayout(app);
        outer.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(mine ? app.dp(32) : 0, app.dp(8),
                mine ? 0 : app.dp(22), 0);
        conversation.addView(outer, rowParams);
        if (!mine) portrait(outer, pet, 28);
        LinearLayout box = app.column();
        box.setPadding(app.dp(11), app.dp(8), app.dp(11), app.dp(8));
        NativeTheme theme = app.theme();
        // Fill for the user's own bubbles when the theme is not littleGuide: a faint accent on
        // light themes, or on dark themes a mix of room ink and accent at higher opacity.
        int dayFill = NativeTheme.alpha(theme.light ? theme.accent
                : NativeTheme.mix(theme.roomInk, theme.accent, .2), theme.light ? .1 : .67);
        box.setBackground(mine
                ? (theme.littleGuide()
                ? gradient(-1436925111, -1438896061, border(), 16)
                : gradient(dayFill, dayFill, border(), 16))
                : gradient(tone(-1439946951), tone(-1440407759), border(), 16));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-2, -2);
        if (!mine) boxParams.setMarginStart(app.dp(6));
        outer.addView(box, boxParams);
        box.addView(app.label(speaker, 11, accent(), false),
                new LinearLayout.LayoutParams(-2, -2));
        TextView valueView = app.label("", 14, ink(), false);
        valueView.setText(mine ? value : NativePetText.speech(value));
        valueView.setTextIsSelectable(true);
        valueView.setLineSpacing(app.dp(3), 1f);
        box.addView(valueView, new LinearLayout.LayoutParams(-2, -2));
        return box;
    }

    /**
     * Adds a square portrait of the given dp size, hidden from accessibility because the name is
     * always shown next to it.
     */
    private ImageView portrait(LinearLayout parent, NativeCompanionData.Pet value, int dp) {
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(image, new LinearLayout.LayoutParams(app.dp(dp), app.dp(dp)));
        app.loadImage(image, NativeChristmas.petPicture(app, value.portrait), dp * 4);
        return image;
    }

    private TextView serif(String value, int size) {
        TextView result = app.label(value, size, ink(), false);
        result.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        return result;
    }

    /**
     * Minimum 44dp in both directions keeps small labels such as "ⓘ" at a usable touch size.
     * selected only changes the fill tone and the bold flag passed to label.
     */
    private TextView pill(String value, int color, boolean selected, Runnable action) {
        TextView result = app.label(value, 12, color, selected);
        result.setGravity(Gravity.CENTER);
        result.setPadding(app.dp(10), 0, app.dp(10), 0);
        result.setMinHeight(app.dp(44));
        result.setMinWidth(app.dp(44));
        result.setMaxLines(2);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setFocusable(true);
        result.setBackground(ripple(tone(selected ? 1716665411 : 1345596473), tone(1210261042),
                border(), 18));
        result.setOnClickListener(unused -> action.run());
        return result;
    }

    /**
     * margin and margin2 are the dp gaps above and below the 1dp rule.
     */
    private void divider(LinearLayout parent, int margin, int margin2) {
        View line = new View(app);
        line.setBackgroundColor(app.theme().rule());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, app.dp(1));
        layout.setMargins(0, app.dp(margin), 0, app.dp(margin2));
        parent.addView(line, layout);
    }

    /**
     * A diagonal two-colour rounded shape. A transparent stroke means no border is drawn at all.
     */
    private GradientDrawable gradient(int start, int end, int stroke, int radius) {
        GradientDrawable result = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        result.setCornerRadius(app.dp(radius));
        if (stroke != Color.TRANSPARENT) result.setStroke(app.dp(1), stroke);
        return result;
    }

    /**
     * The white mask limits the ripple to the same rounded shape as the content.
     */
    private RippleDrawable ripple(int start, int end, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()),
                gradient(start, end, stroke, radius), gradient(Color.WHITE, Color.WHITE,
                Color.TRANSPARENT, radius));
    }

    private int ink() { return app.theme().ink; }
    private int muted() { return app.theme().muted; }
    private int accent() { return app.theme().accent; }
    /**
     * Themes where littleGuide() is true use a fixed border colour instead of the theme edge.
     */
    private int border() { return app.theme().littleGuide() ? 1388818349 : app.theme().edge(); }
    private int tone(int value) { return app.theme().tone(value); }

    /**
     * Either way all threads end up cleared. A checked box is unchecked, and the listener then
     * also removes the stored consent. An unchecked box has threads cleared directly and the
     * stored mark left as it is.
     */
    private void clearPrivateState() {
        if (consent.isChecked()) consent.setChecked(false);
        else clearThreads();
    }

    /**
     * Without an identity nothing is stored. checkAccess calls this again once an identity is
     * known and the box is checked.
     */
    private void rememberConsent() {
        if (identity == null) return;
        app.getSharedPreferences(CONSENT_STORE, Context.MODE_PRIVATE).edit()
                .putString(CONSENT_KEY, consentMark(identity)).apply();
    }

    private void forgetConsent() {
        app.getSharedPreferences(CONSENT_STORE, Context.MODE_PRIVATE).edit()
                .remove(CONSENT_KEY).apply();
    }

    // First 16 bytes of a SHA-256 over the identity, as hex.
    private static String consentMark(String identity) {
        // Hashes a fixed prefix plus the identity and keeps 16 bytes as 32 hex characters. %02x on
        // a negative byte prints its unsigned value, so each byte always gives exactly two
        // characters.
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(("wuven-companion-consent:" + identity).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 16; i++) out.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            return "";
        }
    }

    /**
     * Wipes every companion's turns and drafts, the report records and the input, then redraws the
     * now-empty current thread.
     */
    private void clearThreads() {
        threads.clear();
        reportedReplies.clear();
        question.setText("");
        redrawTurns();
    }

    /**
     * Asks for confirmation first. The reply is recorded as reported before the request is made,
     * so a second tap cannot submit it twice.
     */
    private void confirmReport(String reply) {
        new AlertDialog.Builder(app)
                .setTitle(app.t("举报 AI 回复", "檢舉 AI 回覆", "Report AI response"))
                .setMessage(app.t("将把这条 AI 回复提交给星屿处理。",
                        "會將這則 AI 回覆提交給星嶼處理。",
                        "This AI response will be submitted to Lumaro for review."))
                .setNegativeButton(app.t("取消", "取消", "Cancel"), null)
                .setPositiveButton(app.t("提交举报", "送出檢舉", "Submit report"), (unused, which) -> {
                    // add returns false when the reply is already recorded, so a duplicate
                    // confirmation sends nothing.
                    if (!reportedReplies.add(reply)) return;
                    app.post("/api/companion/report", NativeAuth.json("reply", reply), data -> {
                        if (data.optInt("_httpStatus") == 200) {
                            // The redraw turns the report button into a "Report received" label.
                            redrawTurns();
                            setStatus(app.t("已收到举报", "已收到檢舉", "Report received"));
                        } else reportFailed(reply);
                    }, error -> reportFailed(reply));
                }).show();
    }

    /**
     * Removes the optimistic record so the report button comes back and the user can retry.
     */
    private void reportFailed(String reply) {
        reportedReplies.remove(reply);
        setStatus(app.t("举报暂时未能提交，请重试。",
                "檢舉暫時未能送出，請重試。",
                "Could not submit the report. Try again."));
    }

    /**
     * Clears both flags, so the next open or tap on send runs checkAccess again.
     */
    private void unavailable() {
        checking = false;
        ready = false;
        setStatus(app.t("暂时无法连接，点发送重新检查。",
                "暫時無法連線，點傳送重新檢查。",
                "Unavailable. Tap send to check again."));
    }

    /**
     * Ends the in-flight turn and keeps the input text, so the same message can be sent again.
     */
    private void failed() {
        finishTurn();
        setStatus(app.t("消息没有收到回复，可重新发送。",
                "訊息沒有收到回覆，可重新傳送。",
                "No reply received. You can try again."));
    }

    private void finishTurn() {
        sending = false;
        selectPet.setEnabled(true);
        send.setEnabled(true);
        consent.setEnabled(true);
        question.setEnabled(true);
    }

    /**
     * An empty value hides the status line completely, so no blank row is left in the controls.
     */
    private void setStatus(String value) {
        status.setText(value);
        status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
