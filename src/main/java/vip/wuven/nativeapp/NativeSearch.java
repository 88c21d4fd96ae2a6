/*
 * Builds and runs a full-screen search overlay: a text field on a rounded glass card over a dimmed
 * scrim, with a list of rows beneath that is rebuilt on every keystroke. Typed text is matched on
 * the device against a fixed tool table, a fetched catalog of consultations and advisors, and
 * optional reading data. An AI query is sent only after an explicit submit and a consent prompt,
 * and its vetted reply is shown above the local matches. A shared generation counter is bumped on
 * every edit, clear and close, so late network callbacks are dropped. Every server result passes
 * through one validator that maps it to an allowed in-app destination before it is listed or
 * opened, and a nested helper reuses the same request path inline inside another screen.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is single-use: open creates it, show builds and attaches the views once, and close
 * detaches them once; the instance holds no way to reopen.
 */
final class NativeSearch {
    /**
     * Shared by the overlay and by Inline, because both go through the static request method.
     */
    static final String PATH = "/api/search";
    private final NativeActivity app;
    private final NativeLibrary library;
    /**
     * These views are created in show and fieldRow and stay null until then; render returns early
     * while rows is null.
     */
    private FrameLayout overlay, card;
    private EditText field;
    private View clear;
    private LinearLayout rows;
    /**
     * Mirrors the field's text and is updated in onTextChanged. render, ready and submit read this
     * copy rather than the EditText.
     */
    private String query = "";
    /**
     * Both stay null until their loads succeed. render treats null as "no data", so the matching
     * groups that depend on them are simply absent.
     */
    private JSONObject catalog, reading;
    /**
     * searching is true only while a sent request is pending. failed records a rejected or failed
     * request for the current text. closing latches once close has begun and is never reset.
     */
    private boolean searching, failed, closing;
    /**
     * Incremented by clearSearch and close. send records the value it starts with and ignores any
     * callback that arrives after the counter has moved on.
     */
    private int generation;

    /**
     * Private, so callers go through open, which enforces the single-overlay guard.
     */
    private NativeSearch(NativeActivity app, NativeLibrary library) {
        this.app = app;
        this.library = library;
    }

    static void open(NativeActivity app, NativeLibrary library) {
        // Refuses to stack a second overlay while the activity reports one already open.
        if (app.overlayOpen()) return;
        new NativeSearch(app, library).show();
    }

    /**
     * The order of steps matters. The views are built and attached, the overlay is registered with
     * its close callback, insets are requested, then render shows quick-access rows at once and
     * load fills in the catalog later. The entry animation and keyboard request come last.
     */
    private void show() {
        NativeTheme theme = app.theme();
        overlay = new FrameLayout(app);
        // A clickable root consumes touches so nothing under the overlay reacts while it is shown.
        overlay.setClickable(true);
        View scrim = new View(app);
        // The scrim is darker on dark themes (0.46) than on light ones (0.24), and tapping it
        // closes the search.
        scrim.setBackgroundColor(NativeTheme.alpha(0, theme.light ? 0.24 : 0.46));
        scrim.setContentDescription(tr("关闭搜索", "關閉搜尋", "Close search"));
        scrim.setOnClickListener(v -> close());
        overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout frame = app.column();
        frame.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        card = new FrameLayout(app);
        // The card is clickable so that taps inside it are consumed and never fall through to the
        // scrim's close listener beneath the frame.
        card.setClickable(true);
        // Rounds the card to a 28 radius and, together with setClipToOutline, clips the backdrop
        // and panel to the same shape.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), app.dp(28));
            }
        });
        card.setClipToOutline(true);
        card.setElevation(app.dp(14));
        card.addView(new NativeGlass.Backdrop(app, 28, 9, app.backdropSurfaces()),
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = app.column();
        panel.setBackground(new NativeGlass(app, 28, 4));
        card.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(fieldRow(), new LinearLayout.LayoutParams(-1, -2));

        View divider = new View(app);
        divider.setBackgroundColor(theme.hairline());
        // The height is half of app.dp(1) under integer division, but never below 1, so the
        // hairline cannot vanish: a value of 1 halves to 0 and is raised back to 1.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, app.dp(1) / 2));
        dividerParams.setMargins(app.dp(16), 0, app.dp(16), 0);
        panel.addView(divider, dividerParams);

        ScrollView scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(false);
        // Any vertical scroll of the results hides the soft keyboard, which frees space for the
        // list.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (y != oldY) hideKeyboard();
        });
        rows = app.column();
        rows.setPadding(0, app.dp(6), 0, app.dp(6));
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // Screens wider than 624 dp get a fixed-width card from app.dp(600); narrower screens
        // stretch the card with -1, which is match parent.
        int widthDp = app.getResources().getConfiguration().screenWidthDp;
        frame.addView(card, new LinearLayout.LayoutParams(widthDp > 624 ? app.dp(600) : -1, -2));
        // Pads the frame so the card clears the status bar and cutout at the top. At the bottom it
        // clears whichever is taller, the navigation bar or the keyboard. The insets are returned
        // unconsumed so other listeners still receive them.
        frame.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            // API 30 and above can read IME insets separately from system bars; older versions
            // fall back to the deprecated system-window values.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                top = bars.top;
                bottom = Math.max(bars.bottom, keyboard.bottom);
            } else {
                top = legacyTop(insets);
                bottom = legacyBottom(insets);
            }
            view.setPadding(app.dp(12), top + app.dp(8), app.dp(12), bottom + app.dp(10));
            return insets;
        });
        // The activity is told which view is showing and which callback dismisses it; close clears
        // this registration again with nulls.
        app.overlayHost().addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        app.overlayShown(overlay, this::close);
        // Without this request the insets listener might not run until the next layout change, and
        // the card could sit under the status bar.
        frame.requestApplyInsets();
        render();
        load();

        // The alpha fade always runs. The scale and slide from the top edge (pivot Y 0) are
        // skipped when the presentation asks for low motion.
        overlay.setAlpha(0);
        overlay.animate().alpha(1).setDuration(180).start();
        if (!app.presentation().motionLow()) {
            card.setPivotY(0);
            card.setScaleX(0.96F);
            card.setScaleY(0.96F);
            card.setTranslationY(-app.dp(12));
            card.animate().scaleX(1).scaleY(1).translationY(0).setDuration(340)
                    .setInterpolator(new PathInterpolator(0.2F, 0.9F, 0.25F, 1)).start();
        }
        // Focus is requested at once, but the keyboard is requested 120 ms later, and only if the
        // overlay is not closing and the field is still attached, because the overlay may already
        // have been closed by then.
        field.requestFocus();
        field.postDelayed(() -> {
            if (!closing && field.isAttachedToWindow())
                app.getSystemService(InputMethodManager.class).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }

    /**
     * These wrappers confine the deprecated pre-API-30 inset getters to one place, each under its
     * own suppression.
     */
    @SuppressWarnings("deprecation")
    private static int legacyTop(WindowInsets w) {
        return w.getSystemWindowInsetTop();
    }
    @SuppressWarnings("deprecation")
    private static int legacyBottom(WindowInsets w) {
        return w.getSystemWindowInsetBottom();
    }

    /**
     * Builds the search icon, the field, the clear button and the cancel label. It assigns the
     * field and clear members; the text watcher dereferences clear, so it relies on clear being
     * set before the first edit.
     */
    private View fieldRow() {
        NativeTheme theme = app.theme();
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(app.dp(58));
        row.setPadding(app.dp(18), 0, app.dp(10), 0);
        row.addView(new NativeIcon(app, 7, theme.accent),
                new LinearLayout.LayoutParams(app.dp(20), app.dp(20)));
        field = new EditText(app);
        field.setSingleLine(true);
        // Suggestions are turned off, so the keyboard does not offer predictions for the search
        // text.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setTextSize(17);
        field.setTextColor(theme.ink);
        field.setHintTextColor(theme.muted);
        field.setHint(tr("你想了解什么？", "你想了解什麼？", "What would you like to know?"));
        field.setContentDescription(tr("搜索平台内容", "搜尋平台內容", "Search Aurelle"));
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(app.dp(10), app.dp(8), app.dp(4), app.dp(8));
        app.caret(field);
        // Only the keyboard's search action is handled. It returns true even when the text is not
        // ready, so the action is consumed without submitting.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            if (ready()) submit();
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            // Every edit updates query, shows the clear button only for non-empty text, cancels
            // any AI state through clearSearch and re-renders. For example, typing while a request
            // is pending bumps generation, and that response is then dropped.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                query = s.toString();
                clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                clearSearch();
                render();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        row.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout clearButton = new FrameLayout(app);
        clearButton.addView(new NativeIcon(app, 10, theme.muted),
                new FrameLayout.LayoutParams(app.dp(16), app.dp(16), Gravity.CENTER));
        clearButton.setContentDescription(tr("清除搜索", "清除搜尋", "Clear search"));
        clearButton.setBackground(app.touchable(null, 15));
        // Setting empty text fires the watcher, which hides this button, resets the AI state and
        // renders quick access again; focus is restored so typing can resume.
        clearButton.setOnClickListener(v -> {
            field.setText("");
            field.requestFocus();
        });
        clearButton.setVisibility(View.GONE);
        clear = clearButton;
        row.addView(clearButton, new LinearLayout.LayoutParams(app.dp(34), app.dp(44)));
        TextView cancel = app.label(tr("取消", "取消", "Cancel"), 16, theme.accent, false);
        cancel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        cancel.setGravity(Gravity.CENTER);
        cancel.setMinHeight(app.dp(44));
        cancel.setPadding(app.dp(8), 0, app.dp(8), 0);
        cancel.setBackground(app.touchable(null, 12));
        cancel.setOnClickListener(v -> close());
        row.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    /**
     * Returns early on a repeat call, or when the overlay was never built or is already detached.
     * Bumping generation makes any pending request callbacks no-ops. The overlay stops taking
     * clicks during the 140 ms fade, is removed from its parent at the end of the fade, and is
     * unregistered from the activity immediately.
     */
    private void close() {
        if (closing || overlay == null || overlay.getParent() == null) return;
        closing = true;
        generation++;
        hideKeyboard();
        // Captures the exact overlay view, so the end action removes this view and only if it
        // still has a parent.
        View item = overlay;
        overlay.setClickable(false);
        overlay.animate().alpha(0).setDuration(140).withEndAction(() -> {
            if (item.getParent() != null) ((FrameLayout) item.getParent()).removeView(item);
        }).start();
        app.overlayShown(null, null);
    }

    /**
     * Closing first lets the destination open while the overlay fades out. Because of the closing
     * latch, a second tap during the fade does nothing further.
     */
    private void go(Runnable action) {
        if (closing) return;
        close();
        action.run();
    }

    private void hideKeyboard() {
        if (field != null)
            app.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Any non-2xx status, with a missing _httpStatus read as 200, leaves catalog null, and errors
     * are ignored, so sessions, experts and the quick-access advisor simply do not appear.
     * Readings are fetched only when tools are enabled, and they trigger a re-render only for a
     * non-blank query, since quick access does not use them.
     */
    private void load() {
        app.get("/api/catalog", payload -> {
            int status = payload.optInt("_httpStatus", 200);
            if (status >= 200 && status < 300) { catalog = payload; render(); }
        }, error -> { });
        if (!app.presentation().toolsEnabled()) return;
        library.searchReadings(payload -> { reading = payload; if (!query.trim().isEmpty()) render(); });
    }

    /**
     * Rebuilds the whole list from the current state on each call. Blank text shows quick access.
     * Otherwise the AI row comes first, then the reply or a failure note, then the local matches.
     * The "nothing found" note appears only when nothing matched locally, no reply exists and no
     * request is pending.
     */
    private void render() {
        if (rows == null) return;
        rows.removeAllViews();
        String text = query.trim();
        if (text.isEmpty()) {
            caption(tr("快速直达", "快速直達", "Quick access"));
            row("☼", tr("今日一张牌", "今日一張牌", "Today’s card"),
                    tr("抽一张此刻的牌，留一点思考空间", "抽一張此刻的牌，留一點思考空間", "Draw one card for a quiet pause today"), true,
                    () -> go(() -> open("today")));
            // Tool.find falls back to the first entry of ALL if this id were ever absent, so the
            // row always has a tool to show.
            Tool iching = Tool.find("legacy:iching");
            row(iching.glyph, iching.name(app), iching.note(app), true,
                    () -> go(() -> open(iching.id)));
            // The first advisor in the loaded catalog becomes a quick-access person row; it is
            // skipped while the catalog is null or has no advisors.
            List<JSONObject> advisors = catalog == null ? new ArrayList<>() : NativeLibrary.advisors(catalog);
            if (!advisors.isEmpty()) person(advisors.get(0));
            return;
        }
        aiRow(text);
        if (reply != null) aiResults(reply);
        else if (failed) note(tr("暂时无法连接搜索，原有关键词筛选仍可使用。", "搜尋暫時無法連線，原有關鍵字篩選仍可使用。",
                "Search could not connect. Keyword filters are still available."));
        // The needle is lowered with Locale.ROOT, and every haystack is lowered the same way, so
        // matching is a case-insensitive substring test that does not depend on the device locale.
        boolean matched = localMatches(text.toLowerCase(Locale.ROOT));
        if (!matched && reply == null && !searching) {
            note(tr("暂时没有找到匹配的内容，可以换个关键词，或让 AI 找一找。",
                    "暫時沒有找到匹配的內容，可以換個關鍵詞，或讓 AI 找一找。",
                    "Nothing matches yet. Try another word, or let AI look."));
        }
    }

    /**
     * Collects all matches first, then emits groups in a fixed order: tools, readings, sessions,
     * experts. Each non-empty group gets a caption. The return value tells render whether anything
     * was added.
     */
    private boolean localMatches(String needle) {
        boolean allowReadings = app.presentation().toolsEnabled();
        List<Tool> tools = new ArrayList<>();
        for (Tool tool : Tool.ALL)
            if ((!"deep-readings".equals(tool.id) || allowReadings) && tool.words().contains(needle)) tools.add(tool);
        List<JSONObject> hosts = new ArrayList<>(), projects = new ArrayList<>();
        // Reading hosts and projects need both loaded data and the tools flag. Entries without a
        // string id were already dropped by objects().
        if (reading != null && allowReadings) {
            for (JSONObject host : objects(reading, "hosts"))
                if (anyLanguage(host, needle, "name", "specialty", "personality")) hosts.add(host);
            for (JSONObject project : objects(reading, "projects"))
                if (anyLanguage(project, needle, "name", "summary")) projects.add(project);
        }
        List<JSONObject> sessions = new ArrayList<>(), experts = new ArrayList<>();
        if (catalog != null) {
            for (JSONObject service : NativeLibrary.consultations(catalog)) {
                // The haystack joins the localized texts with the raw title and summary. word()
                // yields "" for values that are not strings, so raw fields contribute only when
                // they are plain strings.
                String value = String.join(" ", library.advisorText(service, "title"),
                        library.advisorText(service, "summary"), library.advisorText(service, "groupTitle"),
                        word(service, "title"), word(service, "summary")).toLowerCase(Locale.ROOT);
                if (value.contains(needle)) sessions.add(service);
            }
            for (JSONObject advisor : NativeLibrary.advisors(catalog)) {
                String value = String.join(" ", library.advisorText(advisor, "name"),
                        library.advisorText(advisor, "title"), word(advisor, "name"), word(advisor, "title"),
                        specialties(advisor)).toLowerCase(Locale.ROOT);
                if (value.contains(needle)) experts.add(advisor);
            }
        }
        if (!tools.isEmpty()) {
            caption(tr("工具", "工具", "Tools"));
            for (Tool tool : tools)
                row(tool.glyph, tool.name(app), tool.group(app) + " · " + tool.note(app),
                        !"deep-readings".equals(tool.id), () -> go(() -> open(tool.id)));
        }
        if (!hosts.isEmpty() || !projects.isEmpty()) {
            caption(tr("AI 深度解读", "AI 深度解讀", "In-depth readings"));
            for (JSONObject host : hosts) {
                // When a host or project has no localized name, its id is used as the title.
                String id = word(host, "id");
                row("◎", or(text(host, "name"), id), text(host, "specialty"), false,
                        () -> go(() -> library.readingCatalog(id)));
            }
            for (JSONObject project : projects) {
                String id = word(project, "id");
                row("▤", or(text(project, "name"), id), text(project, "summary"), false,
                        () -> go(() -> library.reading(id)));
            }
        }
        if (!sessions.isEmpty()) {
            caption(tr("咨询项目", "諮詢方案", "Sessions"));
            for (JSONObject service : sessions) {
                JSONObject advisor = NativeLibrary.advisorOf(catalog, service);
                LinearLayout item = row("◷", library.advisorText(service, "title"),
                        library.advisorText(service, "summary"), false,
                        () -> go(() -> library.openProject(advisor, service)));
                // The price tag is skipped when it equals the localized "price on request" text,
                // so the comparison relies on projectPrice and tr using the same locale.
                String price = library.projectPrice(service);
                if (!price.equals(tr("待报价", "待報價", "Price on request"))) {
                    TextView tag = app.label(price, 13, app.theme().muted, false);
                    tag.setPadding(app.dp(8), 0, 0, 0);
                    // Inserted at childCount - 1, which places the tag just before the chevron
                    // that row() added last.
                    item.addView(tag, item.getChildCount() - 1);
                }
            }
        }
        if (!experts.isEmpty()) {
            caption(tr("达人", "達人", "Experts"));
            for (JSONObject advisor : experts) person(advisor);
        }
        return !tools.isEmpty() || !hosts.isEmpty() || !projects.isEmpty() || !sessions.isEmpty() || !experts.isEmpty();
    }

    /**
     * Builds a round, decorative portrait with a tinted oval background that shows until the image
     * loads. An image is requested only for a non-empty path, and tapping the row opens that
     * advisor with the catalog.
     */
    private void person(JSONObject advisor) {
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.OVAL);
        frame.setColor(NativeTheme.alpha(app.theme().accent, 0.13));
        image.setBackground(frame);
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        String path = NativeLibrary.advisorPortrait(advisor);
        if (path != null && !path.isEmpty()) app.loadImage(image, path, 200);
        LinearLayout item = frame(() -> go(() -> library.openAdvisor(advisor, catalog)));
        item.addView(image, new LinearLayout.LayoutParams(app.dp(34), app.dp(34)));
        item.addView(texts(library.advisorText(advisor, "name"), library.advisorText(advisor, "title")),
                new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(chevron());
    }

    /**
     * Deep readings are opened through the library, and every other tool id through the activity.
     */
    private void open(String id) {
        if ("deep-readings".equals(id)) { library.readingCatalog(); return; }
        app.openTool(id);
    }

    /**
     * The text must be 2 to 160 characters after trimming, and no request may be pending. For
     * example, " a " trims to "a", length 1, so it is not ready.
     */
    private boolean ready() {
        String text = query.trim();
        return !searching && text.length() >= 2 && text.length() <= 160;
    }

    /**
     * Shown for every non-blank query, but clickable only when ready(). A spinner replaces the
     * glyph while searching. The row is dimmed to 0.6 only when it is disabled and not searching.
     */
    private void aiRow(String text) {
        boolean enabled = ready();
        LinearLayout item = frame(enabled ? this::submit : null);
        item.addView(searching ? spinner() : tile("✧"));
        LinearLayout body = app.column();
        body.setPadding(app.dp(12), 0, 0, 0);
        TextView title = app.label(searching ? tr("正在查找", "正在搜尋", "Finding pages")
                : tr("AI 找一找", "AI 找一找", "Find with AI"), 16, app.theme().accent, false);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        body.addView(title);
        // The hint changes at 2 characters. Text over 160 characters still shows the privacy hint,
        // but the row stays disabled.
        TextView hint = app.label(text.length() < 2
                ? tr("输入 2–160 个字，说明想找的工具、项目或主题。",
                "輸入 2–160 個字，說明想找的工具、方案或主題。",
                "Use 2–160 characters to describe a tool, service or topic.")
                : tr("AI 仅查平台公开内容；点击才提交，请勿输入个人资料。",
                "AI 僅查平台公開內容；點選才提交，請勿輸入個人資料。",
                "AI searches public Aurelle content only after you submit. Do not enter personal details."),
                13, app.theme().muted, false);
        hint.setLineSpacing(app.dp(2), 1);
        body.addView(hint);
        item.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        item.setEnabled(enabled);
        item.setAlpha(enabled || searching ? 1 : 0.6F);
    }

    /**
     * The trimmed text is captured before the consent prompt. Accepting sends it only if the
     * overlay is not closing and the text is unchanged. Declining stores a synthetic local-only
     * reply whose "declined" reason maps to the default local note.
     */
    private void submit() {
        String text = query.trim();
        if (!ready()) return;
        hideKeyboard();
        NativeAiChatConsent.ask(app, () -> {
            if (!closing && text.equals(query.trim())) send(text);
        }, () -> {
            if (closing || !text.equals(query.trim())) return;
            reply = localOnly();
            render();
        });
    }

    /**
     * clearSearch bumps generation before the token is taken, so an earlier request is cancelled
     * and this one owns the new value. For example, the token is 5, the user types, generation
     * becomes 6, and the response is then ignored.
     */
    private void send(String text) {
        clearSearch();
        searching = true;
        int token = generation;
        render();
        // The "all" scope is what separates the overlay's request from Inline requests, which pass
        // their own scope.
        request(app, text, "all", response -> {
            if (token != generation) return;
            searching = false;
            reply = response;
            render();
        }, () -> {
            if (token != generation) return;
            searching = false;
            failed = true;
            render();
        });
    }

    /**
     * Resets all AI state for the current text and invalidates pending callbacks. query and the
     * local data are left untouched.
     */
    private void clearSearch() {
        generation++;
        searching = false;
        reply = null;
        failed = false;
    }

    /**
     * Null means there is no AI result to show. It is set by a successful send or by declining
     * consent, and cleared by clearSearch.
     */
    private JSONObject reply;

    /**
     * Shows the answer text if any, then a note explaining local mode, then up to six validated
     * results. Each result row opens through openResult with the loaded catalog.
     */
    private void aiResults(JSONObject body) {
        String answer = word(body, "answer");
        if (!answer.isEmpty()) {
            TextView text = app.label(answer, 14, app.theme().ink, false);
            text.setLineSpacing(app.dp(3), 1);
            text.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(8));
            rows.addView(text, new LinearLayout.LayoutParams(-1, -2));
        }
        if ("local".equals(word(body, "mode"))) note(localNote(app, word(body, "reason")));
        for (JSONObject result : safeResults(body)) {
            String summary = word(result, "summary");
            row(glyph(word(result, "kind")), word(result, "title"),
                    kindLabel(app, word(result, "kind")) + (summary.isEmpty() ? "" : " · " + summary),
                    false, () -> go(() -> openResult(app, library, catalog, result)));
        }
    }

    /**
     * A shared static entry point for the overlay and Inline. The payload always carries consent
     * true and the app locale. A failure to build the JSON counts as a failed request. ok receives
     * the response only after it passes the shape checks below.
     */
    static void request(NativeActivity app, String query, String scope, Consumer<JSONObject> ok,
            Runnable fail) {
        JSONObject payload;
        try {
            payload = new JSONObject().put("query", query).put("scope", scope)
                    .put("locale", app.locale()).put("consent", true);
        } catch (JSONException e) { fail.run(); return; }
        app.post(PATH, payload, response -> {
            int status = response.optInt("_httpStatus", 200);
            String mode = word(response, "mode");
            JSONArray results = response.optJSONArray("results");
            // A response is accepted only with a 2xx status (a missing _httpStatus reads as 200),
            // mode "ai" or "local", a trimmed answer of at most 600 characters, and a results
            // array of at most 6 entries. Anything else is reported as a failure.
            if (status < 200 || status >= 300 || !("ai".equals(mode) || "local".equals(mode))
                    || word(response, "answer").length() > 600
                    || results == null || results.length() > 6) { fail.run(); return; }
            ok.accept(response);
        }, error -> fail.run());
    }

    /**
     * A synthetic reply with the same shape as a server reply in local mode, with no results. If
     * building it throws, an empty object is returned, which shows nothing and adds no note.
     */
    private static JSONObject localOnly() {
        try {
            return new JSONObject().put("mode", "local").put("answer", "").put("reason", "declined")
                    .put("results", new JSONArray());
        } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Maps the server's reason for a local-only reply to a user note. "declined" and any unknown
     * reason fall to the default message.
     */
    static String localNote(NativeActivity app, String reason) {
        switch (reason) {
            case "private_query": return app.t("含个人资料的搜索仅在平台内匹配，没有发送给 AI。",
                    "含個人資料的搜尋僅在平台內比對，沒有傳送給 AI。",
                    "This search contains personal details and was matched locally without sending it to AI.");
            case "rate_limited": return app.t("本次先显示平台匹配结果，稍后可再用 AI。",
                    "本次先顯示平台匹配結果，稍後可再用 AI。",
                    "Showing platform matches for now. Try AI again later.");
            default: return app.t("已使用平台内容搜索。", "已使用平台內容搜尋。",
                    "Showing matches from Aurelle content.");
        }
    }

    /**
     * Unknown or empty kinds fall back to the generic "Content" label, just as glyph() falls back
     * to a plain square.
     */
    static String kindLabel(NativeActivity app, String kind) {
        switch (kind) {
            case "tool": return app.t("工具", "工具", "Tool");
            case "advisor": return app.t("达人", "達人", "Expert");
            case "project": return app.t("项目", "方案", "Service");
            case "article": return app.t("阅读", "閱讀", "Read");
            case "help": return app.t("帮助", "說明", "Help");
            default: return app.t("内容", "內容", "Content");
        }
    }

    private static String glyph(String kind) {
        switch (kind) {
            case "tool": return "✧";
            case "advisor": return "◎";
            case "project": return "◷";
            case "article": return "▤";
            case "help": return "?";
            default: return "▢";
        }
    }

    /**
     * Keeps the first six entries that are JSON objects and pass target(). The cap counts kept
     * entries, so a rejected entry lets a later valid one take its place.
     */
    static List<JSONObject> safeResults(JSONObject body) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray source = body.optJSONArray("results");
        if (source == null) return out;
        for (int i = 0; i < source.length() && out.size() < 6; i++) {
            JSONObject result = source.optJSONObject(i);
            if (result != null && target(result) != null) out.add(result);
        }
        return out;
    }

    // Checks a search result and maps it to an allowed in-app destination; null rejects the result.
    private static String target(JSONObject result) {
        // word() trims, so these limits apply to trimmed lengths: id at most 240, title required
        // and at most 300, summary at most 400.
        String id = word(result, "id"), title = word(result, "title"),
                summary = word(result, "summary"), href = word(result, "href");
        if (id.length() > 240 || title.isEmpty() || title.length() > 300 || summary.length() > 400)
            return null;
        String kind = word(result, "kind");
        if ("product".equals(kind)) {
            // A product href must start with "/shop?" and is parsed against a fixed base. It must
            // have exactly one query parameter, "item", with one value that is a UUID and matches
            // the id's "product:" suffix. The canonical link is rebuilt rather than the href
            // passed through. For example, "/shop?item=X&x=1" has two parameter names and is
            // rejected.
            if (!href.startsWith("/shop?")) return null;
            Uri link = Uri.parse("https://portal.example" + href);
            if (!"/shop".equals(link.getPath()) || link.getFragment() != null
                    || link.getQueryParameterNames().size() != 1
                    || link.getQueryParameters("item").size() != 1) return null;
            String item = link.getQueryParameter("item");
            if (!NativeWalletTopupData.uuid(item) || !id.equals("product:" + item)) return null;
            return "/shop?item=" + item;
        }
        // Every other kind needs a root-path href starting with "/?" and no fragment; the page
        // parameter then selects what each kind may open.
        if (!href.startsWith("/?")) return null;
        Uri link = Uri.parse("https://portal.example" + href);
        if (!"/".equals(link.getPath()) || link.getFragment() != null) return null;
        String page = link.getQueryParameter("page");
        switch (kind) {
            case "advisor": {
                String value = link.getQueryParameter("advisor");
                // Falls back to the id after the 8-character "advisor:" prefix. For example, the
                // id "advisor:abc" with no advisor parameter yields "advisor:abc"; an empty value
                // rejects the result.
                if (value == null && id.startsWith("advisor:")) value = id.substring(8);
                return value == null || value.isEmpty() ? null : "advisor:" + value;
            }
            case "project": {
                String value = link.getQueryParameter("project");
                // Works the same way with "project:", which is also 8 characters long.
                if (value == null && id.startsWith("project:")) value = id.substring(8);
                return value == null || value.isEmpty() ? null : "project:" + value;
            }
            case "tool":
                // && binds tighter than ||, so ai and deep-readings pages pass as they are, while
                // a tools page also needs an allowed tool parameter.
                return "ai".equals(page) || "deep-readings".equals(page)
                        || "tools".equals(page) && Tool.allowed(link.getQueryParameter("tool")) ? href : null;
            case "article": return "library".equals(page) ? href : null;
            // A help page becomes the marker "help", which openResult sends to the help screen; a
            // guide page keeps its href.
            case "help": return "help".equals(page) ? "help" : "guide".equals(page) ? href : null;
            default: return null;
        }
    }

    /**
     * Validates the result again, so a caller cannot open an unchecked result. Advisors and
     * projects are looked up by id in the catalog. When the catalog is null, as Inline passes, or
     * the id is not found, the app switches to tab index 2 instead. Every remaining target opens
     * as a link on the fixed base.
     */
    static void openResult(NativeActivity app, NativeLibrary library, JSONObject catalog,
            JSONObject result) {
        String target = target(result);
        if (target == null) return;
        if (target.equals("help")) { app.openHelp(); return; }
        if (target.startsWith("advisor:") || target.startsWith("project:")) {
            // Takes the text after the first colon; for example, "project:p1" gives "p1".
            String id = target.substring(target.indexOf(':') + 1);
            if (catalog != null) {
                if (target.startsWith("advisor:")) {
                    for (JSONObject advisor : NativeLibrary.advisors(catalog))
                        if (id.equals(word(advisor, "id"))) { library.openAdvisor(advisor, catalog); return; }
                } else {
                    for (JSONObject project : NativeLibrary.consultations(catalog))
                        if (id.equals(word(project, "id"))) {
                            library.openProject(NativeLibrary.advisorOf(catalog, project), project);
                            return;
                        }
                }
            }
            app.select(2);
            return;
        }
        app.openLink(Uri.parse("https://portal.example" + target));
    }

    /**
     * Marked as an accessibility heading so screen readers can jump between groups.
     */
    private void caption(String value) {
        TextView text = app.label(value, 13, app.theme().muted, false);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setAccessibilityHeading(true);
        text.setPadding(app.dp(18), app.dp(12), app.dp(18), app.dp(4));
        rows.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private void note(String value) {
        TextView text = app.label(value, 13, app.theme().muted, false);
        text.setLineSpacing(app.dp(2), 1);
        text.setPadding(app.dp(18), app.dp(10), app.dp(18), app.dp(10));
        rows.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds a standard result row of glyph, texts and chevron. Only free rows get an explicit
     * content description that folds in the spoken badge text; other rows leave description to
     * their children.
     */
    private LinearLayout row(String glyph, String title, String summary, boolean free, Runnable action) {
        LinearLayout item = frame(action);
        item.addView(tile(glyph));
        item.addView(texts(title, summary), new LinearLayout.LayoutParams(0, -2, 1));
        if (free) {
            TextView badge = NativeFreeTag.create(app);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(app.dp(8));
            item.addView(badge, params);
            item.setContentDescription(title + NativeFreeTag.spoken(app) + (summary.isEmpty() ? "" : " · " + summary));
        }
        item.addView(chevron());
        return item;
    }

    /**
     * The row is added to rows right away. A null action leaves it without a touch background or
     * click listener, which is how aiRow renders its disabled state.
     */
    private LinearLayout frame(Runnable action) {
        LinearLayout item = new LinearLayout(app);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(app.dp(52));
        item.setPadding(app.dp(18), app.dp(9), app.dp(18), app.dp(9));
        if (action != null) {
            item.setBackground(app.touchable(null, 16));
            item.setOnClickListener(v -> action.run());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(app.dp(6), 0, app.dp(6), 0);
        rows.addView(item, params);
        return item;
    }

    /**
     * The title stays on one ellipsized line. The summary is left out when empty and is capped at
     * two lines otherwise.
     */
    private View texts(String title, String summary) {
        LinearLayout body = app.column();
        body.setPadding(app.dp(12), 0, 0, 0);
        TextView name = app.label(title, 16, app.theme().ink, false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);
        if (!summary.isEmpty()) {
            TextView detail = app.label(summary, 13, app.theme().muted, false);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(detail);
        }
        return body;
    }

    /**
     * Decorative, so it is hidden from accessibility. It is 34 by 34 like the spinner, so swapping
     * the two in aiRow does not shift the layout.
     */
    private View tile(String value) {
        TextView text = app.label(value, 15, app.theme().accent, false);
        text.setGravity(Gravity.CENTER);
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(NativeTheme.alpha(app.theme().accent, 0.13));
        tile.setCornerRadius(app.dp(10));
        text.setBackground(tile);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setLayoutParams(new LinearLayout.LayoutParams(app.dp(34), app.dp(34)));
        return text;
    }

    /**
     * An indeterminate ring tinted with the accent color, on the same tinted tile used for glyphs.
     */
    private View spinner() {
        FrameLayout holder = new FrameLayout(app);
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(NativeTheme.alpha(app.theme().accent, 0.13));
        tile.setCornerRadius(app.dp(10));
        holder.setBackground(tile);
        ProgressBar ring = new ProgressBar(app);
        ring.setIndeterminateTintList(ColorStateList.valueOf(app.theme().accent));
        holder.addView(ring, new FrameLayout.LayoutParams(app.dp(18), app.dp(18), Gravity.CENTER));
        holder.setLayoutParams(new LinearLayout.LayoutParams(app.dp(34), app.dp(34)));
        return holder;
    }

    private View chevron() {
        TextView text = app.label("›", 17, app.theme().muted, false);
        text.setPadding(app.dp(8), 0, 0, 0);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return text;
    }

    /**
     * Reads a per-language object under key, using the app locale first and then "zh-CN". A
     * missing object yields "" because word() accepts a null source.
     */
    private String text(JSONObject source, String key) {
        JSONObject value = source.optJSONObject(key);
        return or(word(value, app.locale()), word(value, "zh-CN"));
    }

    /**
     * Builds one haystack from the id plus every language value of each listed field, so a match
     * in any stored language counts.
     */
    private static boolean anyLanguage(JSONObject source, String needle, String... fields) {
        StringBuilder value = new StringBuilder(word(source, "id"));
        for (String key : fields) {
            JSONObject languages = source.optJSONObject(key);
            if (languages != null) {
                Iterator<String> names = languages.keys();
                while (names.hasNext()) value.append(' ').append(languages.optString(names.next()));
            }
        }
        return value.toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Prefers the translated specialties for the current locale when that list is non-empty, and
     * otherwise uses the base list. Each entry is preceded by a space so that words never run
     * together.
     */
    private String specialties(JSONObject advisor) {
        JSONObject translations = advisor.optJSONObject("translations");
        JSONObject translated = translations == null ? null : translations.optJSONObject(app.locale());
        JSONArray source = translated == null ? null : translated.optJSONArray("specialties");
        if (source == null || source.length() == 0) source = advisor.optJSONArray("specialties");
        StringBuilder value = new StringBuilder();
        if (source != null)
            for (int i = 0; i < source.length(); i++) value.append(' ').append(source.optString(i));
        return value.toString();
    }

    /**
     * Skips entries that are not objects or lack a non-empty string id, since rows open by id.
     */
    private static List<JSONObject> objects(JSONObject source, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = source.optJSONArray(key);
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value != null && !word(value, "id").isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * Returns "" for a null source, a missing key, JSON null or any value that is not a string
     * (numbers are not converted), and trims strings.
     */
    private static String word(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return "";
        Object value = source.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    /**
     * Only an empty value falls back. A value made only of spaces is not caught here, though
     * word() already trims its output.
     */
    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private String tr(String zh, String hant, String en) {
        return app.t(zh, hant, en);
    }

    /**
     * Each text array holds three variants in the order the w helper builds them: simplified
     * Chinese, traditional Chinese, English.
     */
    private static final class Tool {
        final String id, glyph;
        final String[] names, notes, groups;

        Tool(String id, String glyph, String[] names, String[] notes, String[] groups) {
            this.id = id;
            this.glyph = glyph;
            this.names = names;
            this.notes = notes;
            this.groups = groups;
        }

        String name(NativeActivity app) {
            return app.t(names[0], names[1], names[2]);
        }

        String note(NativeActivity app) {
            return app.t(notes[0], notes[1], notes[2]);
        }

        String group(NativeActivity app) {
            return app.t(groups[0], groups[1], groups[2]);
        }

        /**
         * Joins every variant of name, note and group plus the id into one lowercase string, so
         * localMatches can test one substring.
         */
        String words() {
            List<String> values = new ArrayList<>(Arrays.asList(names));
            values.addAll(Arrays.asList(notes));
            values.addAll(Arrays.asList(groups));
            values.add(id);
            return String.join(" ", values).toLowerCase(Locale.ROOT);
        }

        /**
         * Returns the first entry of ALL when the id is unknown, so the result is never null.
         */
        static Tool find(String id) {
            for (Tool tool : ALL) if (tool.id.equals(id)) return tool;
            return ALL[0];
        }

        /**
         * Accepts a few extra quiz and journal ids plus every id in ALL. The set is rebuilt on
         * each call, and null is rejected.
         */
        static boolean allowed(String value) {
            if (value == null) return false;
            Set<String> values = new HashSet<>(Arrays.asList(
                    "quizzes", "journal:unwind", "journal:gratitude", "journal:decision",
                    "journal:kindness"));
            for (Tool tool : ALL) values.add(tool.id);
            return values.contains(value);
        }

        private static String[] w(String zh, String hant, String en) {
            return new String[]{zh, hant, en};
        }

        /**
         * Array order sets the display order within the Tools group, and the first entry is find's
         * fallback.
         */
        static final Tool[] ALL = {
            new Tool("deep-readings", "▤",
                    w("AI 深度解读", "AI 深度解讀", "In-depth readings"),
                    w("娜娜和伙伴们的解读项目", "娜娜和夥伴們的解讀方案",
                            "Readings with Nana and partners"),
                    w("探索", "探索", "Explore")),
            new Tool("methods", "▤", w("方法书房", "方法書房", "Method library"),
                    w("Love on the Rocks · 三册关系导读", "Love on the Rocks · 三冊關係導讀",
                            "Love on the Rocks · Three relationship guides"),
                    w("探索方法", "探索方法", "Methods")),
            new Tool("inside-me", "❧", w("Inside Me", "Inside Me", "Inside Me"),
                    w("Mara 的内在的我 · 自我探索", "Mara 的內在的我 · 自我探索",
                            "Mara’s guide to self-reflection"),
                    w("探索方法", "探索方法", "Methods")),
            new Tool("legacy:iching", "◉", w("周易铜钱", "周易銅錢", "I Ching · Coin Casting"),
                    w("三枚铜钱、六次成卦，阅读本卦与变卦", "三枚銅錢、六次成卦，閱讀本卦與變卦",
                            "Cast three coins six times to explore the primary and relating hexagrams"),
                    w("易经问事", "易經問事", "I Ching reflection")),
            new Tool("legacy:bazi", "☯", w("八字四柱", "八字四柱", "Bazi · Four Pillars"),
                    w("依据公历与节气排出年月日时四柱", "依據公曆與節氣排出年月日時四柱",
                            "Calculate the year, month, day and hour pillars using your birth date and solar terms"),
                    w("传统排盘", "傳統排盤", "Traditional birth charts")),
            new Tool("legacy:meihua", "◇", w("梅花易数", "梅花易數", "Plum Blossom I Ching"),
                    w("用两个正整数取上下卦与动爻", "用兩個正整數取上下卦與動爻",
                            "Use two positive integers to determine the trigrams and changing line"),
                    w("易经问事", "易經問事", "I Ching reflection")),
            new Tool("legacy:xiaoliuren", "◉", w("小六壬 · 掌诀问事", "小六壬 · 掌訣問事",
                    "Xiao Liu Ren · Palm method reading"),
                    w("用农历月、日、时在掌上数三宫", "用農曆月、日、時在掌上數三宮",
                            "Count the lunar month, day and hour across three palm positions"),
                    w("掌诀问事", "掌訣問事", "Palm method reading")),
            new Tool("legacy:almanac", "☯", w("今日黄历", "今日黃曆", "Today's Almanac"),
                    w("看今天的干支、建除与十二时辰", "看今天的干支、建除與十二時辰",
                            "The day's stems and branches, day officer and twelve double-hours"),
                    w("历法日课", "曆法日課", "Calendar day")),
            new Tool("legacy:crystal-cards", "✧", w("水晶牌卡", "水晶牌卡", "Crystal cards"),
                    w("借象征文字整理当下需要", "借象徵文字整理當下需要",
                            "Use symbolic prompts to reflect on what you need now"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("legacy:moon-cards", "☾", w("月相显化卡", "月相顯化卡", "Moon Manifestation Cards"),
                    w("用月相象征探索当下的生活方向", "用月相象徵探索當下的生活方向",
                            "Explore your direction in daily life through lunar symbols"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("oracle", "✦", w("星窗牌卡", "星窗牌卡", "Oracle Atelier"),
                    w("牌阵 · 此刻的你", "牌陣 · 此刻的你", "Spreads for this moment"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("legacy:tarot-classic", "✧", w("韦特塔罗", "韋特塔羅", "Rider–Waite Tarot"),
                    w("完整78张牌义与六种探索牌阵", "完整78張牌義與六種探索牌陣",
                            "Explore all 78 cards with six reflective spreads"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("legacy:astrodice", "✦", w("占星骰子", "占星骰子", "Astrology Dice"),
                    w("行星、星座、宫位的三重象征", "行星、星座、宮位的三重象徵",
                            "Explore the symbols of a planet, zodiac sign and house"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("legacy:lenormand", "♧", w("雷诺曼", "雷諾曼", "Lenormand"),
                    w("36张象征牌、13种牌阵，亲手选择生活的线索",
                            "36張象徵牌、13種牌陣，親手選擇生活的線索", "36 symbolic cards and 13 spreads"),
                    w("星窗牌卡", "星窗牌卡", "Oracle Atelier")),
            new Tool("legacy:numerology", "⠿", w("生命灵数", "生命靈數", "Numerology"),
                    w("从生日看生命数、生日数与个人年", "從生日看生命數、生日數與個人年",
                            "Explore your life path, birthday number and personal year"),
                    w("生日探索", "生日探索", "Birthday exploration")),
            new Tool("legacy:runes", "ᚱ", w("卢恩符文", "盧恩符文", "Runes"),
                    w("三符文 · 现况、发展与行动", "三符文 · 現況、發展與行動",
                            "Three runes · Present, development and action"),
                    w("象征抽取", "象徵抽取", "Symbolic draws")),
            new Tool("legacy:maya-personal", "☼", w("玛雅生日印记", "瑪雅生日印記",
                    "Maya birth signature"),
                    w("现代十三月亮历的KIN、印记与调性", "現代十三月亮曆的KIN、印記與調性",
                            "Explore your KIN, seal and tone in the modern 13 Moon calendar"),
                    w("生日探索", "生日探索", "Birthday exploration")),
            new Tool("legacy:name-number", "⠿", w("姓名数字", "姓名數字", "Name numerology"),
                    w("用姓名探索表达与内在需要", "用姓名探索表達與內在需要",
                            "Explore expression and inner needs through your name"),
                    w("生日探索", "生日探索", "Birthday exploration")),
            new Tool("tarot", "✧", w("一张牌的启发", "一張牌的啟發", "A thought from one card"),
                    w("1 / 3 张牌阵，给心中的问题一个新视角",
                            "1 / 3 張牌陣，給心中的問題一個新視角",
                            "1- or 3-card spread for a new perspective"),
                    w("自我对话", "自我對話", "Self-dialogue")),
            new Tool("quiz", "◇", w("自我探索", "自我探索", "Self Discovery"),
                    w("关系 · 职业 · 压力 · 自我照顾",
                            "關係 · 職涯 · 壓力 · 自我照顧",
                            "Relationships · Career · Stress · Self-care"),
                    w("自我对话", "自我對話", "Self-dialogue")),
            new Tool("mood", "❧", w("心情签到", "心情簽到", "Mood Check-in"),
                    w("不必解释，也可以被记录", "不必解釋，也可以被紀錄", "Notice and record your feelings"),
                    w("自我对话", "自我對話", "Self-dialogue")),
            new Tool("journal", "✎", w("引导式书写", "引導式書寫", "Guided writing"),
                    w("把绕在心里的事，慢慢理顺", "把縈繞心裡的事，慢慢理清", "Gently untangle what is on your mind"),
                    w("自我对话", "自我對話", "Self-dialogue"))
        };
    }

    /**
     * Adds the same AI search to another screen: a trigger row in host, and an answer panel
     * inserted into parent before beforeView. The owner feeds text through query(), which cancels
     * any pending request. Results open through openResult with no catalog.
     */
    static final class Inline {
        private final NativeActivity app;
        private final NativeLibrary library;
        private final LinearLayout trigger, answer;
        private final TextView button;
        private final String scope;
        private String query = "";
        private boolean searching;
        private int generation;

        Inline(NativeActivity app, NativeLibrary library, String scope, LinearLayout host,
                LinearLayout parent, View beforeView) {
            this.app = app;
            this.library = library;
            this.scope = scope;
            trigger = new LinearLayout(app);
            trigger.setGravity(Gravity.CENTER_VERTICAL);
            TextView hint = app.label(app.t(
                    "AI 仅查平台公开内容；点击才提交，请勿输入个人资料。",
                    "AI 僅查平台公開內容；點選才提交，請勿輸入個人資料。",
                    "AI searches public Aurelle content only after you submit. Do not enter personal details."),
                    11, NativeLibraryArt.MUTED, false);
            hint.setLineSpacing(app.dp(3), 1);
            trigger.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
            button = app.label("", 12, NativeLibraryArt.IVORY, false);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(app.dp(34));
            button.setPadding(app.dp(12), 0, app.dp(12), 0);
            button.setBackground(app.touchable(app.glass(17), 17));
            button.setOnClickListener(v -> submit());
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.setMarginStart(app.dp(10));
            trigger.addView(button, buttonParams);
            trigger.setVisibility(View.GONE);
            LinearLayout.LayoutParams triggerParams = new LinearLayout.LayoutParams(-1, -2);
            triggerParams.setMargins(0, app.dp(8), 0, 0);
            host.addView(trigger, triggerParams);
            answer = app.column();
            answer.setPadding(app.dp(13), app.dp(13), app.dp(13), app.dp(13));
            answer.setBackground(app.glass(16));
            answer.setVisibility(View.GONE);
            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(-1, -2);
            answerParams.setMargins(0, app.dp(4), 0, app.dp(10));
            // An index of -1 means beforeView is not a child of parent, so the panel is appended
            // at the end instead.
            int index = parent.indexOfChild(beforeView);
            parent.addView(answer, index < 0 ? parent.getChildCount() : index, answerParams);
            paint();
        }

        /**
         * Every change bumps generation, so pending callbacks are ignored, clears and hides the
         * answer, and shows the trigger only for 2 or more trimmed characters.
         */
        void query(String value) {
            query = value;
            generation++;
            searching = false;
            answer.removeAllViews();
            answer.setVisibility(View.GONE);
            trigger.setVisibility(value.trim().length() < 2 ? View.GONE : View.VISIBLE);
            paint();
        }

        /**
         * The enabled rule matches the overlay's ready(): not searching, with 2 to 160 trimmed
         * characters.
         */
        private void paint() {
            String trimmed = query.trim();
            boolean enabled = !searching && trimmed.length() >= 2 && trimmed.length() <= 160;
            button.setText(searching ? app.t("正在查找", "正在搜尋", "Finding")
                    : "✧  " + app.t("AI 找一找", "AI 找一找", "Find with AI"));
            button.setEnabled(enabled);
            button.setAlpha(enabled || searching ? 1 : 0.6F);
        }

        /**
         * Declining consent does nothing here. Accepting sends only if the text is unchanged and
         * the button is still attached, since the host screen may have been left.
         */
        private void submit() {
            String text = query.trim();
            if (searching || text.length() < 2 || text.length() > 160) return;
            NativeAiChatConsent.ask(app, () -> {
                if (text.equals(query.trim()) && button.isAttachedToWindow()) send(text);
            }, () -> { });
        }

        /**
         * Pre-incrementing makes this request the current one; any earlier pending request becomes
         * stale at once.
         */
        private void send(String text) {
            int token = ++generation;
            searching = true;
            answer.removeAllViews();
            answer.setVisibility(View.GONE);
            paint();
            NativeSearch.request(app, text, scope, response -> {
                if (token != generation) return;
                searching = false;
                paint();
                show(response);
            }, () -> {
                if (token != generation) return;
                searching = false;
                paint();
                answer.removeAllViews();
                answer.addView(app.label(app.t("暂时无法连接搜索，下方关键词筛选仍可使用。",
                        "搜尋暫時無法連線，下方關鍵字篩選仍可使用。",
                        "Search could not connect. Keyword filters below are still available."),
                        12, NativeLibraryArt.MUTED, false));
                answer.setVisibility(View.VISIBLE);
            });
        }

        /**
         * A divider goes between results, and also before the first one when answer text precedes
         * it; only that first divider gets a top margin. The panel is shown only if something was
         * added.
         */
        private void show(JSONObject response) {
            answer.removeAllViews();
            String text = word(response, "answer");
            if (!text.isEmpty()) {
                TextView body = app.label(text, 13, NativeLibraryArt.IVORY, false);
                body.setLineSpacing(app.dp(4), 1);
                answer.addView(body);
            }
            List<JSONObject> results = safeResults(response);
            for (int i = 0; i < results.size(); i++) {
                JSONObject result = results.get(i);
                if (i > 0 || !text.isEmpty()) {
                    View divider = new View(app);
                    divider.setBackgroundColor(app.theme().hairline());
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            -1, Math.max(1, app.dp(1) / 2));
                    dividerParams.setMargins(0, app.dp(i == 0 ? 8 : 0), 0, 0);
                    answer.addView(divider, dividerParams);
                }
                LinearLayout row = new LinearLayout(app);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, app.dp(8), 0, app.dp(8));
                row.setBackground(app.touchable(null, 10));
                // A null catalog sends advisor and project results to the tab fallback in
                // openResult, while other kinds open as links.
                row.setOnClickListener(v -> openResult(app, library, null, result));
                LinearLayout bodyRow = app.column();
                bodyRow.addView(app.label(word(result, "title"), 14, NativeLibraryArt.IVORY, true));
                String summary = word(result, "summary");
                if (!summary.isEmpty()) {
                    TextView detail = app.label(summary, 12, NativeLibraryArt.MUTED, false);
                    detail.setMaxLines(2);
                    detail.setEllipsize(TextUtils.TruncateAt.END);
                    bodyRow.addView(detail);
                }
                row.addView(bodyRow, new LinearLayout.LayoutParams(0, -2, 1));
                TextView chevron = app.label("›", 15, NativeLibraryArt.GOLD, false);
                chevron.setPadding(app.dp(10), 0, 0, 0);
                row.addView(chevron);
                answer.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            if (answer.getChildCount() != 0) answer.setVisibility(View.VISIBLE);
        }
    }
}
