/*
 * Builds the native home screen into a vertical layout, then fills most of it in place from
 * asynchronous replies. render chooses blocks from presentation flags: notices, pull-to-refresh,
 * builder blocks, a banner carousel, the personal card, the ask bar, the shortcut tiles and the
 * catalog. Cards are built at once with placeholder text, then updated by callbacks that first
 * read the signed-in user id from the me endpoint and pick a member or plain request from it. All
 * banner slides live in one CarouselFrame and only one is visible at a time; the dots, the timer
 * and swipes all go through selectSlide. The catalog, tile text views, context row and almanac
 * fields are replaced on every render and read by those later callbacks.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHome {
    /**
     * Gradient palettes for panel backgrounds; callers pass them through tones() so the active
     * theme can adjust each color before a drawable is built from it.
     */
    private static final int[] GLASS = { 0xc328212d, 0xbd1e1a28, 0xbc191624 };
    private static final int[] SELF = { 0xe6322227, 0xe1352a26, 0xde22243b };
    private static final int[] PAPER = { 0xff241c28, 0xff120d18 };
    private static final int[] CHIP = { 0x73443a4b, 0x5d352332 };

    private final NativeActivity app;
    private final NativeLibrary library;
    /**
     * Replaced at the end of every normal render and set to null in maintenance mode; openCategory
     * and resetCategory do nothing while it is null.
     */
    private NativeHomeCatalog catalog;
    /**
     * Description views of the four shortcut tiles, in the order methods, daily message, decision,
     * threads; loadToday writes server text into them by index against its keys array, so the two
     * orders must stay the same.
     */
    private final TextView[] tileLines = new TextView[4];
    /**
     * Created by shortcuts and read only from the loadToday callback that shortcuts schedules, so
     * they are set whenever that callback runs.
     */
    private TextView todayBasis, todayBirth;
    /**
     * A new almanac is built on every render; almanacCard moves its root view, and null means
     * render has not run yet.
     */
    private DailyJournal journal;

    NativeHome(NativeActivity app, NativeLibrary library) {
        this.app = app;
        this.library = library;
    }

    void render(LinearLayout root) {
        // The flags read here decide which blocks are built; fillBanner reads the presentation
        // again when the poster reply arrives.
        NativePresentation p = app.presentation();
        // A fresh almanac per render makes every home rebuild fetch today's almanac and guide
        // again; the card only reaches the screen through almanacCard.
        journal = new DailyJournal(java.time.LocalDate.now());
        NativePlatformNotices.strip(app, root);
        // The offline note is added before the maintenance check, so a failed load is shown in
        // both modes.
        if (p.failed()) connectionNote(root);
        // Pull-to-refresh is attached ahead of the maintenance branch, so the maintenance screen
        // can still be pulled to reload.
        NativePullRefresh.attach(app, root, app::refreshHome);
        NativeChristmas.skyOver(app, root);
        // Maintenance mode ends after its block: no carousel, cards or catalog are built, and
        // nulling catalog turns later category calls into no-ops.
        if (p.maintenance()) {
            catalog = null;
            NativeBuilderBlocks.maintenance(app, root);
            return;
        }
        // Builder blocks are placed by slot key: "start" before the native column, each key from
        // sectionOrder after the catalog, and "end" last.
        NativeBuilderBlocks.render(app, root, "home", "start");
        LinearLayout content = app.column();
        // The column is attached first and filled afterwards; the blocks appear in the order of
        // the calls below.
        add(root, content, 4, 0);
        featured(content);
        if (p.homeDaily()) {
            // In the xiaodaren theme a right-aligned partner mark sits just above the personal
            // card; its negative bottom margin pulls the card up under it.
            if (app.theme().xiaodaren()) partnerMark(content, "qinghe", true);
            selfInsight(content);
        }
        // The ask bar is left out in the xiaodaren theme and whenever tools are disabled.
        if (!app.theme().xiaodaren() && p.toolsEnabled()) askBar(content);
        if (p.homeQuicklinks()) shortcuts(content);
        NativePlatformNotices.row(app, content);
        NativeWidgetGift.homeCard(app, content);
        // The catalog gets both root and content so it can add its own views; it is built after
        // the personal card and shortcuts, so those stay above it.
        catalog = new NativeHomeCatalog(app, library, this, root, content);
        // Section blocks render in the server-given order, after every native block in content.
        for (String key : p.sectionOrder()) NativeBuilderBlocks.render(app, root, "home", key);
        NativeBuilderBlocks.render(app, root, "home", "end");
        NativeInvites.afterHome(app, root);
    }

    void openSelf(boolean birthProfile) {
        // Every call asks the me endpoint again rather than reusing an earlier answer, so the
        // check reflects the current session.
        app.get("/api/me", data -> {
            JSONObject u = data.optJSONObject("user");
            // value() turns a missing or JSON-null id into an empty string, so a reply without a
            // user is handled like a signed-out visitor.
            String user = u == null ? "" : value(u, "userId");
            if (user.isEmpty()) {
                // Sign-in gets a callback that repeats this call with the same flag, so the
                // requested page can be tried again; a failed request instead opens sign-in with
                // no callback.
                app.openHomeSignIn(() -> openSelf(birthProfile));
                return;
            }
            if (birthProfile) new NativeBirthProfile(app, user).open();
            else new NativeSelfInsight(app, user).open();
        }, e -> app.openHomeSignIn());
    }

    void openCategory(String key) {
        // Null keys are ignored as well as calls before a catalog exists.
        if (catalog != null && key != null) catalog.open(key);
    }

    private void askBar(LinearLayout root) {
        // A rounded pill that opens the AI conversation; it is built as a row so the prompt and
        // send circle share one line.
        LinearLayout ask = row();
        // The start padding is wider than the end padding because the end holds the 38dp send
        // circle.
        ask.setPadding(dp(18), 0, dp(6), 0);
        ask.setMinimumHeight(dp(50));
        GradientDrawable base = new GradientDrawable();
        base.setColor(app.theme().light ? NativeTheme.alpha(0xffffff, .53) : NativeTheme.alpha(0x05080a, .34));
        base.setStroke(dp(1), NativeTheme.alpha(app.theme().light ? app.theme().ink : 0xffffff, .12));
        // A 25dp radius on a bar at least 50dp tall gives fully rounded ends.
        base.setCornerRadius(dp(25));
        ask.setBackground(new RippleDrawable(ColorStateList.valueOf(app.theme().ripple()), base, null));
        String prompt = app.t("有事直接问梧梧", "有事直接問梧梧", "Ask Wuwu anything");
        ask.setFocusable(true);
        ask.setContentDescription(prompt + app.t("，打开 AI 对话", "，打開 AI 對話", ", opens the AI conversation"));
        // The whole bar is the tap target; the send arrow has no listener of its own, and openAi
        // is called with null.
        ask.setOnClickListener(v -> app.openAi(null));
        TextView label = label(prompt, 16, nativeMuted(), false);
        // Zero width with weight 1 lets the prompt take all the space left beside the fixed 38dp
        // circle.
        ask.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView send = label("↑", 15, nativeMuted(), false);
        send.setGravity(Gravity.CENTER);
        GradientDrawable sendBack = new GradientDrawable();
        sendBack.setShape(GradientDrawable.OVAL);
        sendBack.setColor(NativeTheme.alpha(nativeInk(), .14));
        send.setBackground(sendBack);
        ask.addView(send, new LinearLayout.LayoutParams(dp(38), dp(38)));
        add(root, ask, 11, 4);
    }

    private void connectionNote(LinearLayout root) {
        LinearLayout row = row();
        row.setPadding(dp(14), dp(2), dp(6), dp(2));
        // A glass panel with radius 16 marks the note apart from ordinary content.
        row.setBackground(app.glass(16));
        TextView text = label(app.t("暂时无法连接梧问，部分内容没有更新。",
                "暫時無法連線到梧問，部分內容沒有更新。",
                "Can’t reach Wuven right now. Some content is not up to date."), 13, NativeTheme.alpha(nativeInk(), .86), false);
        text.setLineSpacing(dp(3), 1);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView retry = label(app.t("重试", "重試", "Retry"), 13, nativeAccent(), true);
        retry.setGravity(Gravity.CENTER);
        // A 48 by 44 dp minimum keeps the short retry word a full-size touch target.
        retry.setMinWidth(dp(48));
        retry.setMinHeight(dp(44));
        retry.setFocusable(true);
        // Retry calls the activity's refreshHome, the same action pull-to-refresh uses.
        retry.setOnClickListener(v -> app.refreshHome());
        row.addView(retry);
        add(root, row, 10, 0);
    }

    boolean resetCategory() {
        // False when there is no catalog; otherwise the result is whatever the catalog's reset
        // returns.
        return catalog != null && catalog.reset();
    }

    /** Moves the daily almanac card into the given layout. */
    void almanacCard(LinearLayout root) {
        // Before the first render there is no card to move.
        if (journal == null) return;
        // A view can have only one parent and addView throws if it already has one, so the card is
        // detached from its current place first, whether that is the home column or an earlier
        // target.
        if (journal.root.getParent() instanceof ViewGroup) {
            ((ViewGroup) journal.root.getParent()).removeView(journal.root);
        }
        add(root, journal.root, 6, 10);
    }

    /** Opens a fresh almanac, already expanded, on its own detail page. */
    void openAlmanac() {
        // A separate instance leaves the home card in place; its constructor starts its own
        // almanac and guide requests.
        DailyJournal sheet = new DailyJournal(java.time.LocalDate.now());
        // Toggling before the page is built shows the details from the start; when replies arrive,
        // updateDetails rebuilds them.
        sheet.toggle();
        app.detail(app.t("今日黄历", "今日黃曆", "Daily Almanac"), layout -> add(layout, sheet.root, 4, 6));
    }

    private void featured(LinearLayout root) {
        NativePresentation p = app.presentation();
        if (!p.homeHero()) return;
        CarouselFrame carousel = new CarouselFrame();
        // Clipping to the outline keeps slide content inside the rounded glass background.
        carousel.setClipToOutline(true);
        carousel.setBackground(glass(tones(0x0e1b171f, 0x0e121721), 24, nativeEdge()));
        carousel.setPadding(dp(1), dp(1), dp(1), dp(1));
        int width = app.getResources().getConfiguration().screenWidthDp;
        // Height follows a 16:9 strip, less 18dp, clamped to 216 to 320 dp: a 360dp screen gives
        // 202 - 18 = 184, raised to 216; a 600dp screen gives 337 - 18 = 319; an 800dp screen
        // gives 432, capped at 320.
        int height = Math.max(216, Math.min(320, width * 9 / 16 - 18));
        LinearLayout.LayoutParams carouselLp = new LinearLayout.LayoutParams(-1, dp(height));
        root.addView(carousel, carouselLp);
        LinearLayout dots = row();
        dots.setGravity(Gravity.CENTER);
        add(root, dots, 0, 0);
        // The carousel is filled at once with the built-in or configured slides and no posters, so
        // it shows something before the growth request returns.
        fillBanner(carousel, dots, new ArrayList<>());
        // Running campaigns rebuild the carousel with poster slides in front; an empty list leaves
        // the current slides alone.
        posters(active -> {
            if (active.isEmpty()) return;
            // Poster art is full-width 16:9 with 32dp of side margins taken off, plus 2 for the
            // border: a 360dp screen gives 328 * 9 / 16 + 2 = 186, which stays under 216; an 800dp
            // screen gives 434, which replaces 320.
            int posterHeight = (width - 32) * 9 / 16 + 2;
            carouselLp.height = Math.max(carouselLp.height, dp(posterHeight));
            carousel.setLayoutParams(carouselLp);
            fillBanner(carousel, dots, active);
        });
    }

    private void fillBanner(CarouselFrame carousel, LinearLayout dots, List<String> activePosters) {
        // Each call rebuilds from nothing, dropping the earlier slide views, including any
        // VideoView they held.
        carousel.removeAllViews();
        dots.removeAllViews();
        NativePresentation p = app.presentation();
        boolean toolsEnabled = p.toolsEnabled();
        boolean xiaodaren = app.theme().xiaodaren();
        // The Christmas slide appears only for the dressed Xiaodaren theme.
        boolean petDay = xiaodaren && NativeChristmas.dressed(app);
        // With the seasonal pet outfit on, the film slide stays out of the carousel.
        boolean xiwuDressed = petDay && app.season().petOutfit;
        List<View> panes = new ArrayList<>();
        // Poster slides come first, in the order of the growth reply, then the holiday slide, then
        // built-in or configured slides.
        for (String campaign : activePosters) panes.add(posterSlide(carousel, campaign));
        if (petDay) panes.add(christmasSlide(carousel));
        JSONObject driven = p.carousel();
        // A carousel object with no slides array is treated as no configuration.
        JSONArray autoSlides = driven == null ? null : driven.optJSONArray("slides");
        long interval;
        boolean autoplay;
        // Without configuration only the primary slide (or the film slide in the xiaodaren theme)
        // and the AI slide are used, and autoplay is always on.
        if (autoSlides == null) {
            if (!xiwuDressed) panes.add(xiaodaren ? filmSlide(carousel) : primarySlide(carousel));
            if (toolsEnabled) panes.add(talkSlide(carousel));
            // Default timing is 18 seconds per slide in the xiaodaren theme and 8 seconds
            // otherwise.
            interval = xiaodaren ? 18000 : 8000;
            autoplay = true;
        } else {
            Set<String> seen = new HashSet<>();
            // Only the first 20 configured entries are read, whatever the array length.
            for (int index = 0; index < Math.min(20, autoSlides.length()); index++) {
                JSONObject item = autoSlides.optJSONObject(index);
                // Entries count as enabled unless enabled is explicitly false; entries that are
                // not objects are skipped.
                if (item == null || !item.optBoolean("enabled", true)) continue;
                // Duplicate ids are skipped after the first; an entry without an id uses slide-
                // plus its index, which is unique unless another entry has that exact id.
                if (!seen.add(item.optString("id", "slide-" + index))) continue;
                View pane;
                // Builtin entries map to native slides; each builtin is still gated by the same
                // feature flags as the unconfigured path.
                if ("builtin".equals(item.optString("kind"))) {
                    pane = switch (item.optString("builtin")) {
                        // In the xiaodaren theme the primary slot is the film slide, or nothing
                        // while the pet outfit is on; other themes get the hero slide.
                        case "primary" -> xiaodaren ? (xiwuDressed ? null : filmSlide(carousel)) : primarySlide(carousel);
                        case "ai" -> toolsEnabled ? talkSlide(carousel) : null;
                        case "methods" -> p.homeMethods() ? methodsSlide(carousel) : null;
                        case "activities" -> activitiesSlide(carousel);
                        default -> null;
                    };
                } else {
                    // Media entries need a non-blank src; blank ones are skipped before any view
                    // is built.
                    String source = item.optString("src", "").trim();
                    if (source.isEmpty()) continue;
                    String target = item.optString("target", "");
                    // Targets that route into product sections must never reach a hidden feature.
                    if (("tools".equals(target) || "ai".equals(target) || "xiaodaren".equals(target)
                            || "deep-readings".equals(target)) && !toolsEnabled) continue;
                    if ("methods".equals(target) && !p.homeMethods()) continue;
                    // mediaSlide decides between image and video from the entry's kind.
                    pane = mediaSlide(carousel, item);
                }
                // A builtin that resolved to null, such as ai with tools off, is dropped without
                // leaving a gap or a dot.
                if (pane != null) panes.add(pane);
            }
            // The interval is clamped to 3 to 60 seconds: 1.5 becomes 3 (3000 ms), 90 becomes 60
            // (60000 ms), and a missing key gives 18 (18000 ms).
            double seconds = Math.min(60, Math.max(3, driven.optDouble("intervalSeconds", 18)));
            interval = Math.round(seconds * 1000);
            // Autoplay defaults to on when the key is absent.
            autoplay = driven.optBoolean("autoplay", true);
        }
        // With no slides both the frame and the dots are hidden, so the home screen has no empty
        // box.
        if (panes.isEmpty()) {
            carousel.setVisibility(View.GONE);
            dots.setVisibility(View.GONE);
            return;
        }
        carousel.setVisibility(View.VISIBLE);
        // A single slide gets no dots.
        dots.setVisibility(panes.size() > 1 ? View.VISIBLE : View.GONE);
        carousel.interval = interval;
        // Reduced motion turns rotation off even when the configuration asks for autoplay.
        carousel.autoplay = autoplay && !p.motionLow();
        // A fixed array is captured by the dot and swipe lambdas; its indexes match the dot
        // children created in the loop below.
        View[] shown = panes.toArray(new View[0]);
        for (int index = 0; index < shown.length; index++) {
            BannerDot dot = new BannerDot();
            // Only the first dot starts selected, matching the selectSlide(0) call after the loop.
            dot.setSelected(index == 0);
            dot.setContentDescription(app.t("横幅 ", "橫幅 ", "Banner ") + (index + 1));
            dot.setFocusable(true);
            int position = index;
            dot.setOnClickListener(v -> {
                // hold restarts the timer, so a slide picked by hand stays up for a full interval.
                carousel.hold();
                selectSlide(position, shown, dots);
            });
            // Each dot view is 44 by 20 dp for touch, while BannerDot draws only a thin bar in its
            // middle.
            dots.addView(dot, new LinearLayout.LayoutParams(dp(44), dp(20)));
        }
        // The current slide is the first visible one; if none is visible the scan stops at the
        // last index.
        carousel.slideBy = direction -> {
            int current = 0;
            while (current < shown.length - 1 && shown[current].getVisibility() != View.VISIBLE) current++;
            // Direction 2 is the timer's step and wraps, so with three slides 2 goes to 0; swipe
            // steps of 1 or -1 are clamped, so 1 at the last slide stays and -1 at the first
            // stays.
            selectSlide(direction == 2 ? (current + 1) % shown.length : Math.max(0, Math.min(shown.length - 1, current + direction)), shown, dots);
        };
        // Slide 0 is shown and the timer started; hold does nothing before the frame is attached,
        // and onAttachedToWindow starts it then.
        selectSlide(0, shown, dots);
        carousel.hold();
    }

    /** Christmas slide: library artwork with a shaded text side that opens a chat with Xiwu. */
    private View christmasSlide(FrameLayout carousel) {
        FrameLayout slide = new FrameLayout(app);
        // The solid backing fills the frame until the artwork loads.
        slide.setBackground(glass(new int[] { 0xff0b1712, 0xff0b1712 }, 23, 0));
        slide.setClipToOutline(true);
        NativeBackdrop.Photo picture = new NativeBackdrop.Photo(app);
        picture.focus(.80f);
        app.loadImage(picture, "asset:xmas-banner.webp", 1400);
        slide.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        // Shade the text side so it stays readable; the image shows through from the middle.
        View shade = new View(app);
        GradientDrawable sweep = new GradientDrawable();
        sweep.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // The shade is darkest at the start edge, fades to .35 alpha at 36% of the width and is
        // fully clear from 52%, so the text sits on the dark side and the picture shows on the
        // rest.
        sweep.setColors(new int[] {
            NativeTheme.alpha(0xff0b1712, .78), NativeTheme.alpha(0xff0b1712, .35), 0x00000000 },
            new float[] { 0f, .36f, .52f });
        shade.setBackground(sweep);
        slide.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout text = app.column();
        text.setGravity(Gravity.CENTER_VERTICAL);
        TextView eyebrow = label("MERRY CHRISTMAS", 10, 0xffe6cf9c, false);
        eyebrow.setLetterSpacing(.2f);
        text.addView(eyebrow);
        TextView title = serif(app.t("圣诞雪夜书房", "聖誕雪夜書房", "Snowy Christmas library"), 20);
        title.setTextColor(0xfff5eee0);
        add(text, title, 7, 0);
        TextView open = label(app.t("和西梧聊聊", "和西梧聊聊", "Talk to Xiwu") + "  \u2192",
            12, 0xfff5eee0, false);
        open.setGravity(Gravity.CENTER_VERTICAL);
        open.setMinHeight(dp(32));
        open.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(16));
        // Math.max keeps the outline at least one pixel on low-density screens, where dp(1) could
        // round to zero.
        pill.setStroke(Math.max(1, dp(1)), NativeTheme.alpha(0xffc9ab74, .7));
        open.setBackground(pill);
        // The slide's own description already speaks this label.
        open.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
        pillLp.topMargin = dp(11);
        text.addView(open, pillLp);
        // The text column is at most 170dp and at most 46% of the screen width in pixels: on a
        // 1080 px screen at density 3 that is min(510, 497) = 497 px.
        int sidebar = Math.min(dp(170), Math.round(
            app.getResources().getDisplayMetrics().widthPixels * .46f));
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
            sidebar, -1, Gravity.START);
        textLp.setMarginStart(dp(20));
        slide.addView(text, textLp);
        slide.setContentDescription(app.t("圣诞雪夜书房，和西梧聊聊", "聖誕雪夜書房，和西梧聊聊",
            "Snowy Christmas library. Talk to Xiwu"));
        slide.setFocusable(true);
        // The whole slide is the tap target; the pill has no listener of its own.
        slide.setOnClickListener(v -> talkToXiwu());
        // Every slide builder adds its view hidden; selectSlide makes exactly one visible.
        slide.setVisibility(View.GONE);
        carousel.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        return slide;
    }

    /** Talks through the docked pet when one is shown, otherwise opens a chat with Xiwu. */
    private void talkToXiwu() {
        NativePlatformPet dock = NativePlatformPet.shown();
        // talkNow returning true means the docked pet handled it, so no chat sheet opens.
        if (dock != null && dock.talkNow("xiwu")) return;
        NativePetChat.open(app, null, "xiwu", new NativePetChat.Host() {
            @Override public void pose(String sprite) {}
            // Pose changes are ignored here; closing the chat records the elapsed-realtime clock
            // with NativeChristmas.TALK.
            @Override public void closed() { NativeChristmas.TALK.chatted(SystemClock.elapsedRealtime()); }
        });
    }

    /** Xiaodaren's home slide: a still image with the animated film layered on top. */
    private View filmSlide(FrameLayout carousel) {
        ImageView scene = image("asset:home-film.webp", 23, 1400);
        scene.setContentDescription(app.t("雪夜，去梧问", "雪夜，去梧問", "A snowy night at Wuven"));
        // This overrides the image() default of hiding from accessibility, so the scene itself is
        // announced, since the slide has no description of its own.
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        FrameLayout slide = new FrameLayout(app);
        slide.setBackground(glass(new int[] { 0xff111217, 0xff111217 }, 23, 0));
        slide.setClipToOutline(true);
        slide.addView(scene, new FrameLayout.LayoutParams(-1, -1));
        // The film view is added after the image, so it draws on top of the still scene.
        slide.addView(new NativeHomeFilm(app), new FrameLayout.LayoutParams(-1, -1));
        slide.setVisibility(View.GONE);
        carousel.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        return slide;
    }

    private View primarySlide(FrameLayout carousel) {
        NativePresentation p = app.presentation();
        JSONObject hero = p.hero();
        // Each hero text is resolved for the current language; a missing hero gives empty strings,
        // and those fall back to the fixed copy below.
        String title = hero == null ? "" : p.current(hero.optJSONObject("title"));
        String body = hero == null ? "" : p.current(hero.optJSONObject("description"));
        String action = hero == null ? "" : p.current(hero.optJSONObject("primaryLabel"));
        String photo = hero == null ? "" : hero.optString("image", "").trim();
        // meant is true when the hero has any real content: a photo, a target other than guide, or
        // text in any field. With only primaryTarget set to tools it is true and the tap goes to
        // tab 1, even though all the text falls back.
        boolean meant = hero != null && (!photo.isEmpty() || !"guide".equals(hero.optString("primaryTarget", "guide"))
                || NativePresentation.anyText(hero.optJSONObject("eyebrow"))
                || NativePresentation.anyText(hero.optJSONObject("title"))
                || NativePresentation.anyText(hero.optJSONObject("description"))
                || NativePresentation.anyText(hero.optJSONObject("primaryLabel")));
        // The default target is guide, so a hero that leaves out primaryTarget opens the
        // understanding page when it is meant.
        String target = hero == null ? "" : hero.optString("primaryTarget", "guide");
        Runnable go = () -> {
            // An unconfigured hero and unknown targets both go to tab 2.
            if (!meant) app.select(2);
            else if ("guide".equals(target)) library.openUnderstanding();
            else if ("tools".equals(target)) app.select(1);
            else app.select(2);
        };
        return featureSlide(carousel, app.t("真人咨询", "真人諮詢", "CONSULTATION"),
                title.isEmpty() ? app.t("有件事，想找个人聊聊", "有件事，想找個人聊聊", "A real person. A little clarity.") : title,
                body.isEmpty() ? app.t("认识三位达人，按自己的需要选择。", "認識三位達人，按自己的需要選擇。", "Meet our experts and choose what fits.") : body,
                action.isEmpty() ? app.t("认识达人", "認識達人", "Meet the people") : action,
                photo, go);
    }

    private View talkSlide(FrameLayout carousel) {
        NativePresentation p = app.presentation();
        // The body is read with an empty default and checked below, so an empty configured body
        // also gets the fixed copy.
        String body = p.copy("home.phoneWuwuBody", "");
        return featureSlide(carousel, p.copy("home.phoneWuwuEyebrow", app.t("给心事一点清晰", "給心事一點清晰", "A LITTLE CLARITY")),
                p.copy("home.phoneWuwuTitle", app.t("给心事，换一个看法。", "給心事，換一個看法。", "Make room for what’s on your mind.")),
                body.isEmpty() ? app.t("从一句话开始，梧梧陪你慢慢梳理。", "從一句話開始，梧梧陪你慢慢梳理。", "Start with a sentence. Let Wuwu help you untangle it.") : body,
                p.copy("home.phoneWuwuAction", app.t("开始心境探寻", "開始心境探尋", "Explore with Wuwu")),
                "", () -> app.openWuwu(null));
    }

    private View methodsSlide(FrameLayout carousel) {
        NativePresentation p = app.presentation();
        String heading = app.t("方法书房", "方法書房", "Method library");
        // The heading serves both as the kicker and as the fallback action label.
        return featureSlide(carousel, heading,
                p.copy("home.phoneMethodsBannerTitle",
                        app.t("有些关系，值得好好看。", "有些關係，值得好好看。", "Some relationships deserve a closer look.")),
                "Love on the Rocks · Inside Me",
                p.copy("home.phoneMethodsBannerAction", heading),
                "/method-library/shelf-lotr-v1.webp", library::openMethods);
    }

    private View activitiesSlide(FrameLayout carousel) {
        // Tapping goes to tab 3; this slide has no image and no server copy.
        return featureSlide(carousel, app.t("活动", "活動", "ACTIVITIES"),
                app.t("把理解，带回生活里", "把理解，帶回生活裡", "At Wuven, at your pace"),
                app.t("看看梧问正在进行的活动，按自己的节奏参与。",
                        "看看梧問正在進行的活動，按自己的節奏參與。",
                        "See what is happening at Wuven and take part at your own pace."),
                app.t("看看活动", "看看活動", "See activities"),
                "", () -> app.select(3));
    }

    private View mediaSlide(FrameLayout carousel, JSONObject media) {
        NativePresentation p = app.presentation();
        FrameLayout slide = new FrameLayout(app);
        // The solid backing shows while the image or video loads, and stays when the video fails
        // and there is no poster.
        slide.setBackground(glass(new int[] { 0xff111217, 0xff111217 }, 23, 0));
        slide.setClipToOutline(true);
        String source = media.optString("src", "").trim();
        String poster = media.optString("poster", "").trim();
        boolean video = "video".equals(media.optString("kind"));
        String description = p.text(media.optJSONObject("label"));
        // An image is added for image entries and for videos with a poster; a video without a
        // poster has only the backing behind it.
        if (!video || !poster.isEmpty()) {
            ImageView image = image(video ? poster : source, 23, 1400);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slide.addView(image, new FrameLayout.LayoutParams(-1, -1));
        }
        // Under reduced motion no VideoView is made, so a video entry shows just its poster.
        if (video && !app.presentation().motionLow()) {
            VideoView clip = new VideoView(app);
            clip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The clip starts invisible and fades in over 250 ms only once it is prepared, so the
            // poster below stays visible while it buffers.
            clip.setAlpha(0);
            clip.setOnPreparedListener(player -> {
                player.setLooping(true);
                // Muted and looping, because it plays as a silent banner.
                player.setVolume(0, 0);
                clip.animate().alpha(1).setDuration(250).start();
            });
            // A failed stream leaves the poster as the slide, not a black hole.
            clip.setOnErrorListener((player, what, extra) -> {
                // Returning true marks the error as handled, so no error dialog appears and the
                // hidden clip leaves the poster showing.
                clip.setVisibility(View.GONE);
                return true;
            });
            slide.addView(clip, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // The tag carries the clip so selectSlide can start it when its slide is shown and
            // pause it when hidden; a clip only plays after its slide is selected.
            slide.setTag(clip);
            // A relative src gets a leading slash if it lacks one and is put under the fixed site
            // origin: "clips/a.mp4" and "/clips/a.mp4" give the same address.
            String url = "https://app.example" + (source.startsWith("/") ? source : "/" + source);
            clip.setVideoURI(Uri.parse(url));
        }
        if (!description.isEmpty()) {
            TextView caption = label(description, 13, 0xfffffdf7, true);
            caption.setPadding(dp(14), dp(8), dp(14), dp(10));
            caption.setBackgroundColor(0x9e17201d);
            caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            slide.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        // Without a label the slide is announced with a generic banner word.
        slide.setContentDescription(description.isEmpty() ? app.t("横幅", "橫幅", "Banner") : description);
        slide.setFocusable(true);
        String target = media.optString("target", "");
        slide.setOnClickListener(v -> {
            // Both xiaodaren and deep-readings open the reading catalog; an unknown or empty
            // target makes the tap do nothing.
            switch (target) {
                case "xiaodaren", "deep-readings" -> library.readingCatalog();
                case "tools" -> app.select(1);
                case "advisors" -> app.select(2);
                case "methods" -> library.openMethods();
                case "activities" -> app.select(3);
                case "guide" -> library.openUnderstanding();
                case "ai" -> app.openAi(null);
                default -> {
                }
            }
        });
        slide.setVisibility(View.GONE);
        carousel.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        return slide;
    }

    /** Growth campaign poster with its call to action laid over the artwork's button area,
     *  given in percent of the 16:9 artwork. */
    private View posterSlide(FrameLayout carousel, String campaign) {
        // Any campaign other than wheel or checkin uses the first-consult artwork, label and
        // colors.
        String image = "wheel".equals(campaign) ? "welcome-wheel"
                : "checkin".equals(campaign) ? "daily-checkin" : "first-consult";
        // Trigger values are x, y, width and height as percentages of the 16:9 art: wheel's button
        // starts 15.8% in from the left and 68.2% down, and is 24.2% wide and 14% tall.
        float[] trigger = "wheel".equals(campaign)
                ? new float[] { 15.8f, 68.2f, 24.2f, 14.0f }
                : "checkin".equals(campaign)
                ? new float[] { 9.2f, 73.5f, 21.6f, 11.1f }
                : new float[] { 21.0f, 70.5f, 22.0f, 10.0f };
        // Button colors by index: 0 to 2 are the top-to-bottom gradient, 3 the text color and 4
        // the outline.
        int[] button = "wheel".equals(campaign)
                ? new int[] { 0xff9b5cf0, 0xff6a33c4, 0xff4d1f99, 0xfffff3d2, 0xfff2cf7c }
                : "checkin".equals(campaign)
                ? new int[] { 0xfffff4cf, 0xffefc96f, 0xffc99034, 0xff3d2a10, 0xfffff1c8 }
                : new int[] { 0xffa3283a, 0xff6e1322, 0xff4a0a14, 0xfff7d891, 0xffe3b866 };
        String label = "wheel".equals(campaign) ? app.t("立即领取", "立即領取", "Claim now")
                : "checkin".equals(campaign) ? app.t("去签到", "去簽到", "Check in")
                : app.t("立即领取", "立即領取", "Get voucher");
        // Traditional Chinese and English art come from their own subfolders; every other language
        // uses the base folder.
        String poster = "zh-TW".equals(app.locale()) ? "zh-TW/" : "en".equals(app.locale()) ? "en/" : "";
        FrameLayout slide = new FrameLayout(app) {
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                // Child 1 is the call-to-action, because the artwork is always added first at
                // index 0.
                View cta = getChildAt(1);
                if (cta == null) return;
                float frameWidth = right - left;
                float frameHeight = bottom - top;
                // This repeats CENTER_CROP sizing for 16:9 art so the button lands on the drawn
                // button. For a 1000x500 px frame the art is 1000x562.5, top -31.25; for a 300x250
                // frame it is 444.4x250, left -72.2.
                float contentHeight = frameWidth * 9f / 16f;
                float contentWidth;
                if (contentHeight < frameHeight) {
                    contentWidth = 16f * frameHeight / 9f;
                    contentHeight = frameHeight;
                } else {
                    contentWidth = frameWidth;
                }
                float contentLeft = (frameWidth - contentWidth) / 2f;
                float contentTop = (frameHeight - contentHeight) / 2f;
                // For the 1000x500 frame with wheel numbers: x = 158, y = round(-31.25 + 383.6) =
                // 352, width = 242, height = 79.
                int x = Math.round(contentLeft + contentWidth * trigger[0] / 100f);
                int y = Math.round(contentTop + contentHeight * trigger[1] / 100f);
                int width = Math.round(contentWidth * trigger[2] / 100f);
                int height = Math.round(contentHeight * trigger[3] / 100f);
                cta.layout(x, y, x + width, y + height);
                // Text is 4.1% of the art width, kept between 10dp and 30dp; 1000 px of art gives
                // 41 px before clamping.
                if (cta instanceof TextView) ((TextView) cta).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Math.max(dp(10), Math.min(dp(30), contentWidth * .041f)));
            }
        };
        slide.setBackgroundColor(0xff1a1024);
        // The 1600 passed with the image path is the same thumb argument the other image calls
        // use.
        ImageView art = image("/campaigns/poster/" + poster + image + ".jpg", 0, 1600);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        slide.addView(art, new FrameLayout.LayoutParams(-1, -1));
        TextView cta = label(label, 12, button[3], true);
        cta.setGravity(Gravity.CENTER);
        cta.setSingleLine(true);
        cta.setLetterSpacing(.04f);
        GradientDrawable ctaSkin = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { button[0], button[1], button[2] });
        ctaSkin.setCornerRadius(dp(40));
        ctaSkin.setStroke(dp(1), button[4]);
        cta.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), ctaSkin, null));
        Runnable open = () -> app.openGrowth(campaign);
        cta.setOnClickListener(v -> open.run());
        // Zero size params let the frame's own pass give the button nothing; its real bounds come
        // only from onLayout above.
        slide.addView(cta, new FrameLayout.LayoutParams(0, 0));
        // The button and the slide run the same action, so a tap anywhere on the poster opens the
        // campaign.
        slide.setOnClickListener(v -> open.run());
        slide.setContentDescription(label);
        slide.setVisibility(View.GONE);
        carousel.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        return slide;
    }

    private void posters(Consumer<List<String>> done) {
        // The user is read first only to choose between a member request and a plain request for
        // growth data.
        app.get("/api/me", who -> {
            JSONObject user = who.optJSONObject("user");
            String user_id = user == null ? "" : user.optString("userId", "");
            Consumer<JSONObject> consume = data -> {
                // Anything other than HTTP 200 ends quietly, without calling done, so the carousel
                // keeps its built-in slides.
                if (data.optInt("_httpStatus") != 200) return;
                List<String> active = new ArrayList<>();
                JSONArray banners = data.optJSONArray("banners");
                for (int i = 0; banners != null && i < banners.length(); i++) {
                    JSONObject banner = banners.optJSONObject(i);
                    // Banners need enabled set to true; a missing flag counts as false here,
                    // unlike configured slides.
                    if (banner == null || !banner.optBoolean("enabled")) continue;
                    String id = banner.optString("id"), image = switch (id) {
                        case "wheel" -> "welcome-wheel"; case "checkin" -> "daily-checkin";
                        case "first_consult" -> "first-consult"; default -> null;
                    };
                    // The image field must equal exactly the artwork path this client knows for
                    // that id, so a banner pointing at other art is skipped.
                    if (image == null || !("/campaigns/" + image + ".jpg").equals(banner.optString("image"))) continue;
                    // Duplicate ids are kept once, in first-seen order.
                    if (campaignRunning(data, id) && !active.contains(id)) active.add(id);
                }
                done.accept(active);
            };
            // Ids starting with member: go through memberRequest, others through a plain GET;
            // errors in either step are ignored.
            if (user_id.startsWith("member:")) {
                app.memberRequest(user_id, "GET", "/api/growth", null, consume, e -> {});
            } else app.get("/api/growth", consume, e -> {});
        }, e -> {});
    }

    /*
     * A campaign counts as running only when it is enabled and, for the wheel and the
     * check-in, when its prize pool is not empty.
     */
    private static boolean campaignRunning(JSONObject growth, String campaign) {
        return switch (campaign) {
            case "wheel" -> {
                JSONObject wheel = growth.optJSONObject("wheel");
                JSONArray prizes = wheel == null ? null : wheel.optJSONArray("prizes");
                // The wheel needs its object, enabled true and at least one prize.
                yield wheel != null && wheel.optBoolean("enabled") && prizes != null && prizes.length() > 0;
            }
            case "checkin" -> {
                JSONObject checkin = growth.optJSONObject("checkin");
                JSONArray pool = checkin == null ? null : checkin.optJSONArray("pool");
                // The check-in needs enabled true and a non-empty pool.
                yield checkin != null && checkin.optBoolean("enabled") && pool != null && pool.length() > 0;
            }
            default -> {
                // Every other id is checked against firstConsult, which needs only enabled true.
                JSONObject consult = growth.optJSONObject("firstConsult");
                yield consult != null && consult.optBoolean("enabled");
            }
        };
    }

    private View featureSlide(FrameLayout carousel, String kicker, String title, String body,
                              String action, String imagePath, Runnable listener) {
        LinearLayout slide = app.column();
        slide.setGravity(Gravity.CENTER_VERTICAL);
        slide.setPadding(dp(18), dp(12), dp(18), dp(12));
        slide.setBackground(glass(tones(GLASS), 23, 0));
        // With an image, the text slide is wrapped in a clipped frame over the picture; the
        // wrapper is returned, so selectSlide shows and hides the whole stack.
        if (imagePath != null && !imagePath.isEmpty()) {
            FrameLayout background = new FrameLayout(app);
            background.setBackground(glass(new int[] { 0xff111217, 0xff111217 }, 23, 0));
            background.setClipToOutline(true);
            ImageView image = image(imagePath, 23, 1400);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            background.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Over a photo, the glass background is swapped for a darker translucent shade so the
            // text stays readable.
            slide.setBackground(glass(new int[] { 0xb0121017, 0x80121017 }, 23, 0));
            background.addView(slide, new FrameLayout.LayoutParams(-1, -1));
            fillFeature(slide, kicker, title, body, action, listener);
            // Only the wrapper starts hidden; the inner slide stays visible inside it.
            background.setVisibility(View.GONE);
            carousel.addView(background, new FrameLayout.LayoutParams(-1, -1));
            return background;
        }
        fillFeature(slide, kicker, title, body, action, listener);
        slide.setVisibility(View.GONE);
        carousel.addView(slide, new FrameLayout.LayoutParams(-1, -1));
        return slide;
    }

    private void fillFeature(LinearLayout slide, String kicker, String title, String body,
                             String action, Runnable listener) {
        // Every kicker gets the fixed prefix and is shown in the accent color.
        TextView eyebrow = label("WUVEN / " + kicker, 10, nativeAccent(), false);
        eyebrow.setLetterSpacing(.08f);
        slide.addView(eyebrow);
        add(slide, serif(title, 22), 6, 2);
        // note skips an empty body, so a feature with no body text has no gap for it.
        note(slide, body);
        TextView link = link(action + "  →", listener);
        link.setMinHeight(dp(44));
        link.setPadding(dp(12), 0, dp(12), 0);
        // The action becomes a chip with a ripple, given a 44dp minimum height for touch.
        link.setBackground(ripple(tones(CHIP), 17));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(8);
        slide.addView(link, lp);
    }

    private void selectSlide(int selected, View[] slides, LinearLayout dots) {
        for (int index = 0; index < slides.length; index++) {
            boolean active = index == selected;
            // Exactly one slide is visible after each call; an index outside the range hides all
            // of them.
            slides[index].setVisibility(active ? View.VISIBLE : View.GONE);
            // Slides from mediaSlide carry their VideoView in the tag; start runs on every
            // selection, while pause runs only if the clip is playing.
            if (slides[index].getTag() instanceof VideoView) {
                VideoView clip = (VideoView) slides[index].getTag();
                if (active) clip.start();
                else if (clip.isPlaying()) clip.pause();
            }
            // Dots are looked up by the same index as slides, because fillBanner creates one dot
            // per slide in order.
            View dot = dots.getChildAt(index);
            dot.setSelected(active);
            dot.invalidate();
        }
    }

    void partnerMark(LinearLayout root, String pet, boolean right) {
        NativeCompanionData.Pet item = null;
        for (NativeCompanionData.Pet candidate : NativeCompanionData.PETS) {
            // The loop does not stop at a match, so when ids repeat the last matching pet wins.
            if (pet.equals(candidate.id)) item = candidate;
        }
        // An unknown pet id adds nothing.
        if (item == null) return;
        LinearLayout mark = row();
        mark.setGravity(Gravity.CENTER);
        mark.setMinimumHeight(dp(48));
        mark.setMinimumWidth(dp(48));
        mark.setBackground(ripple(new int[] { 0, 0 }, 24));
        mark.setFocusable(true);
        // Tapping opens the reading catalog filtered to this pet.
        mark.setOnClickListener(v -> library.readingCatalog(pet));
        ImageView image = image(NativeChristmas.petPicture(app, item.portrait), 0, 260);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.addView(image, new LinearLayout.LayoutParams(dp(42), dp(40)));
        mark.setContentDescription(item.name.read(app) + " · " + item.role.read(app));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = right ? Gravity.END : Gravity.START;
        lp.topMargin = dp(right ? 5 : 0);
        // Right-aligned marks use a negative bottom margin of 11dp, pulling the next view up under
        // the mark; left-aligned ones keep a 10dp gap.
        lp.bottomMargin = right ? -dp(11) : dp(10);
        root.addView(mark, lp);
    }

    /** The "Myself" card: a sign-in prompt for visitors, the birth profile and daily score for members. */
    private void selfInsight(LinearLayout root) {
        LinearLayout card = app.column();
        // The 177dp minimum height keeps the card the same size while its text changes between the
        // visitor, loading and score states.
        card.setPadding(dp(16), dp(20), dp(16), dp(12));
        card.setMinimumHeight(dp(177));
        card.setBackground(glass(tones(SELF), 24, nativeEdge()));
        app.lift(card);
        LinearLayout header = row();
        TextView logo = serif(app.t("自己", "自己", "Myself"), 17);
        logo.setGravity(Gravity.CENTER_VERTICAL);
        logo.setMinHeight(dp(25));
        logo.setAccessibilityHeading(true);
        header.addView(logo);
        LinearLayout.LayoutParams freeLp = new LinearLayout.LayoutParams(-2, -2);
        freeLp.setMarginStart(dp(8));
        header.addView(freeTag(), freeLp);
        header.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
        // Shown once a member is signed in.
        TextView more = link(app.t("更多  ›", "更多  ›", "More  ›"), () -> openSelf(false));
        more.setTextColor(nativeMuted());
        more.setVisibility(View.GONE);
        header.addView(more);
        add(card, header, 4, 7);
        divider(card);
        LinearLayout body = app.column();
        card.addView(body);
        LinearLayout guide = row();
        // With the tree drawn as a foreground, the header and guide rows get 38dp of end padding
        // so their text does not run under it.
        if (NativeChristmas.dressed(app)) {
            // The tree occupies the card's corner; the rows beside it make room.
            card.setForeground(new NativeChristmas.TreeCorner(app, 40, 60, 10, 14));
            header.setPaddingRelative(0, 0, dp(38), 0);
            guide.setPaddingRelative(0, 0, dp(38), 0);
        }
        EntryIcon guideIcon = new EntryIcon(Mark.PERSON);
        guideIcon.setPadding(dp(5), dp(5), dp(5), dp(5));
        guideIcon.setBackground(glass(tones(CHIP), 7, nativeRule()));
        guide.addView(guideIcon, new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView guideLabel = label(app.t("从认识自己开始", "從認識自己開始", "Start by getting to know yourself"), 12, nativeInk(), true);
        guideLabel.setPadding(dp(7), 0, 0, 0);
        guide.addView(guideLabel, new LinearLayout.LayoutParams(0, -2, 1));
        add(body, guide, 8, 5);
        TextView line = label(app.t("先有自己的账户和生辰，才有属于你的分数与解读。",
                "先有自己的帳戶和生辰，才有屬於你的分數與解讀。",
                "Sign in and add your birth profile for a personal reading."), 12, nativeMuted(), false);
        add(body, line, 0, 8);
        // The auth row below starts as a sign-in link, and the me reply turns it into a
        // birth-profile link for members.
        divider(body);
        // Sign in, or for members, check or complete the birth profile.
        LinearLayout auth = row();
        auth.setPadding(dp(8), 0, dp(9), 0);
        auth.setFocusable(true);
        auth.setOnClickListener(v -> app.openHomeSignIn());
        TextView authLine = label(app.t("注册／登录", "註冊／登入", "Sign in / Join"), 12, nativeInk(), false);
        authLine.setGravity(Gravity.CENTER_VERTICAL);
        authLine.setMinHeight(dp(44));
        auth.addView(authLine, new LinearLayout.LayoutParams(0, -2, 1));
        auth.addView(label("→", 13, nativeInk(), false));
        body.addView(auth);
        // Visitors, failed requests and accounts that must change their password all keep the
        // sign-in state built above.
        app.get("/api/me", data -> {
            JSONObject user = data.optJSONObject("user");
            String user_id = user == null ? "" : value(user, "userId");
            // user can be used below without a null check, because an empty id returns first and
            // value() gives an empty id when user is null.
            if (user_id.isEmpty() || user.optBoolean("requiresPasswordChange")) return;
            more.setVisibility(View.VISIBLE);
            authLine.setText(app.t("检查生辰资料", "檢查生辰資料", "Check birth details"));
            auth.setOnClickListener(v -> new NativeBirthProfile(app, user_id).open());
            // The line shows a loading message while the birth profile is requested.
            line.setText(app.t("正在读取私有生辰档案…", "正在讀取私人生辰檔案…",
                    "Loading your private birth profile…"));
            // This only shows an error message; it starts no new request.
            Runnable showLoadError = () -> line.setText(app.t("暂时无法读取生辰档案，请重试。",
                    "暫時無法讀取生辰檔案，請重試。",
                    "We couldn’t load your birth profile. Please try again."));
            app.memberRequest(user_id, "GET", "/api/birth-profile", null, birth -> {
                // A non-200 reply or an error shows the same message.
                if (birth.optInt("_httpStatus") != 200) { showLoadError.run(); return; }
                JSONObject profile = birth.optJSONObject("profile");
                // A missing profile, or one without AI consent, asks the member to finish their
                // birth details; the auth row's listener already opens the birth profile.
                if (profile == null || !profile.optBoolean("aiConsent")) {
                    line.setText(app.t("还差一步，完善你的生辰资料。",
                            "還差一步，完善你的生辰資料。",
                            "One more step: add your birth details."));
                    authLine.setText(app.t("完善生辰，查看专属解读",
                            "完善生辰，查看專屬解讀",
                            "Add birth details for your personal outlook"));
                    return;
                }
                // With AI turned off in the app, no score is requested; More is pointed at the
                // insight page, where the profile can still be reached.
                if (NativeAiChatConsent.declined(app)) {
                    line.setText(app.t("个人解读需要 AI。你目前关闭了 AI 功能；生辰资料仍可查看和修改。",
                            "個人解讀需要 AI。你目前關閉了 AI 功能；生辰資料仍可查看和修改。",
                            "Your personal outlook uses AI, which is turned off. Your birth details can still be viewed and edited."));
                    more.setOnClickListener(v -> new NativeSelfInsight(app, user_id).open());
                    return;
                }
                // The profile revision goes along so the score can be matched to the profile it
                // was computed from.
                loadPersonalScore(user_id, profile.optInt("revision"), body, more, line);
            }, e -> showLoadError.run());
        }, e -> {});
        add(root, card, 0, 10);
    }

    private void loadPersonalScore(String userId, int revision, LinearLayout body, TextView more, TextView line) {
        String language = app.locale();
        // The date is today's local date in ISO form; the language is sent both as locale and as
        // language.
        String path = "/api/daily-insight?period=day&date=" + java.time.LocalDate.now()
                + "&locale=" + language + "&language=" + language;
        app.memberRequest(userId, "GET", path, null, response -> {
            JSONObject insight = response.optJSONObject("insight");
            // An insight is shown only when the reply is 200, the profile has a revision of 1 or
            // more, the insight was made for that same revision, and it has dimensions; anything
            // else shows the fallback message.
            if (response.optInt("_httpStatus") != 200 || insight == null || revision < 1
                    || insight.optInt("profileRevision") != revision
                    || insight.optJSONObject("dimensions") == null) {
                scoreUnavailable(line);
                return;
            }
            // On success the guide, prompt, divider and auth row are all removed and replaced by
            // the score and an edit link.
            body.removeAllViews();
            LinearLayout scoreRow = row();
            LinearLayout headline = app.column();
            headline.setPadding(0, 0, dp(10), 0);
            headline.addView(label(app.t("今日心情", "今日心情", "Today’s mood"), 11, nativeMuted(), false));
            // The overall score is read as an int, so a missing value shows as 0.
            headline.addView(serif(insight.optInt("overall") + app.t(" 分", " 分", " pts"), 25));
            note(headline, value(insight, "summary"));
            scoreRow.addView(headline, new LinearLayout.LayoutParams(0, -2, 1));
            scoreRow.addView(scoreBars(insight.optJSONObject("dimensions")), new LinearLayout.LayoutParams(0, -2, 1));
            add(body, scoreRow, 7, 0);
            TextView birthEdit = label(app.t("编辑生辰资料", "編輯生辰資料", "Edit birth details"),
                    12, nativeInk(), false);
            birthEdit.setMinHeight(dp(44));
            birthEdit.setGravity(Gravity.CENTER_VERTICAL);
            birthEdit.setOnClickListener(v -> new NativeBirthProfile(app, userId).open());
            add(body, birthEdit, 0, 0);
            // More is pointed at the insight page for this user once a score is shown.
            more.setOnClickListener(v -> new NativeSelfInsight(app, userId).open());
        }, e -> scoreUnavailable(line));
    }

    /** Shows a generic message; the raw failure reason never reaches the screen. */
    private void scoreUnavailable(TextView line) {
        line.setText(app.t("暂时没有获取到灵感，请稍后重试。",
                "暫時無法取得靈感，請稍後重試。",
                "We couldn’t load this reflection. Please try again."));
    }

    private String[] scoreTitles() {
        // The order matches SCORE_IDS, and scoreBars pairs labels with ids by index.
        return new String[] { app.t("爱情", "愛情", "Love"), app.t("财务", "財務", "Money"),
                app.t("事业", "事業", "Career"), app.t("学习", "學習", "Learning"),
                app.t("人际", "人際", "Social") };
    }

    /** Five small score bars, one per life area, each clamped to 0..100. */
    private LinearLayout scoreBars(JSONObject dimensions) {
        String[] labels = scoreTitles();
        // One bar color per index of SCORE_IDS.
        int[] colors = { 0xffd9919c, 0xffd2ad6f, 0xff88baae, 0xff8babc8, 0xffb7a2d0 };
        if (app.theme().light) for (int i = 0; i < colors.length; i++) {
            // In light themes each color is mixed by .22 with a fixed color, using the theme's mix
            // helper.
            colors[i] = NativeTheme.mix(colors[i], 0xff2b2723, .22);
        }
        LinearLayout bars = row();
        for (int index = 0; index < SCORE_IDS.length; index++) {
            // Values are clamped to 0 to 100: 130 becomes 100, -5 becomes 0, and a missing
            // dimension reads as 0.
            int value = Math.min(100, Math.max(0, dimensions.optInt(SCORE_IDS[index])));
            LinearLayout column = app.column();
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            bars.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout track = new FrameLayout(app);
            int wash = app.theme().light ? app.theme().wash(.08) : 0x2ba8a0ac;
            track.setBackground(glass(new int[] { wash, wash }, 7, 0));
            column.addView(track, new LinearLayout.LayoutParams(dp(6), dp(40)));
            View fill = new View(app);
            fill.setBackground(glass(new int[] { colors[index], colors[index] }, 7, 0));
            // The fill height uses integer division before dp: a value of 73 gives 40 * 73 / 100 =
            // 29 dp, anchored at the bottom of the 40dp track.
            track.addView(fill, new FrameLayout.LayoutParams(-1, dp(40 * value / 100), Gravity.BOTTOM));
            // The number under each bar is the clamped value, not the raw one.
            column.addView(label(String.valueOf(value), 11, nativeInk(), false));
            column.addView(label(labels[index], 9, nativeMuted(), false));
        }
        return bars;
    }

    private void openScore(JSONObject insight) {
        String title = app.t("自己", "自己", "Myself");
        app.detail(title, layout -> {
            String[] labels = scoreTitles();
            // The subtitle carries the raw overall score; the bars below are clamped.
            app.heading(layout, title, app.t("综合分数", "綜合分數", "Overall score") + " · " + insight.optInt("overall"));
            add(layout, scoreBars(insight.optJSONObject("dimensions")), 4, 10);
            note(layout, value(insight, "summary"));
            JSONObject sections = insight.optJSONObject("sections");
            // Sections are looked up by score id, and a missing section is skipped along with its
            // heading.
            if (sections != null) for (int index = 0; index < SCORE_IDS.length; index++) {
                JSONObject section = sections.optJSONObject(SCORE_IDS[index]);
                if (section == null) continue;
                app.section(layout, labels[index]);
                note(layout, value(section, "text"));
                note(layout, value(section, "suggestion"));
            }
            add(layout, link(app.t("看看我的记录", "看看我的紀錄", "View my reflections"), library::openThreads), 6, 0);
            add(layout, link(app.t("和梧梧聊聊", "和梧梧聊聊", "Talk with Wuwu"), () -> app.openAi(null)), 0, 0);
        });
    }

    private void shortcuts(LinearLayout parent) {
        LinearLayout a = row(), b = row();
        // The call order fills tileLines 0 to 3, matching the keys methods, today, decision and
        // records in loadToday.
        tileLines[0] = shortcut(a, Mark.BOOK, app.t("方法书房", "方法書房", "Method library"),
                app.t("关系里的方法", "關係裡的方法", "Approaches to relationships"), false,
                library::openMethods);
        tileLines[1] = shortcut(a, Mark.SPARKLES, app.t("今日讯息", "今日訊息", "Daily Message"),
                app.t("抽一张今天的牌", "抽一張今天的牌", "A reflection for today"), true, library::openDailyMessage);
        tileLines[2] = shortcut(b, Mark.COMPASS, app.t("是非选择", "是非選擇", "Weigh a Choice"),
                app.t("两难时帮你比较", "兩難時幫你比較", "Compare your options"), true, library::openDecision);
        tileLines[3] = shortcut(b, Mark.BOOKMARK, app.t("我的脉络", "我的脈絡", "My Threads"),
                app.t("回看自己的记录", "回看自己的紀錄", "Review your reflections"), false, library::openThreads);
        LinearLayout group = app.column();
        group.setPadding(dp(12), dp(8), dp(12), dp(8));
        group.setBackground(glass(tones(GLASS), 24, nativeEdge()));
        add(group, a, 0, 3);
        add(group, b, 0, 0);
        // Both tile rows share one glass panel, with the second row added below the first.
        add(parent, group, 0, 4);
        // A faint line under the shortcuts naming what today's tiles are based on,
        // plus a link to the birth profile when the server asks for it.
        LinearLayout context = row();
        context.setPadding(dp(4), 0, dp(4), 0);
        // The context row stays hidden until a valid today reply arrives.
        context.setVisibility(View.GONE);
        todayBasis = label("", 11, nativeMuted(), false);
        context.addView(todayBasis);
        // The empty action is a placeholder; loadToday sets the real listener only when it shows
        // this link.
        todayBirth = link(app.t("填写生辰，看你自己的  ›", "填寫生辰，看你自己的  ›", "Add birth details for your own  ›"), () -> {});
        todayBirth.setTextSize(11);
        todayBirth.setTextColor(nativeAccent());
        todayBirth.setMinHeight(dp(36));
        todayBirth.setVisibility(View.GONE);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(-2, -2);
        right.setMarginStart(dp(10));
        context.addView(todayBirth, right);
        add(parent, context, 0, 10);
        // Tile text starts with fixed copy and is replaced only if the server sends usable text.
        loadToday(context);
    }

    private void loadToday(LinearLayout context) {
        String date = java.time.LocalDate.now().toString(), locale = app.locale();
        app.get("/api/me", data -> {
            // Here the user is taken only from a 200 reply; any other status is treated as a
            // visitor.
            JSONObject user = data.optInt("_httpStatus") == 200 ? data.optJSONObject("user") : null;
            String who = user == null ? "" : value(user, "userId");
            // personal=1 is added only for member ids, so visitors always get the general tiles.
            String path = "/api/home-today?lang=" + locale + "&date=" + date
                    + (who.startsWith("member:") ? "&personal=1" : "");
            Consumer<JSONObject> consume = todayReply -> {
                // A row that has been dropped from the screen is left alone.
                if (!context.isAttachedToWindow() && context.getParent() == null) return;
                // A row that a later render has replaced is left alone as well.
                if (todayBasis.getParent() != context) return;
                JSONObject tiles = todayReply.optJSONObject("tiles");
                // Replies are used only when the status is 200, the version is exactly
                // home-today-v1 and a tiles object is present.
                if (todayReply.optInt("_httpStatus") != 200 || !"home-today-v1".equals(todayReply.optString("version")) || tiles == null) return;
                String[] keys = { "methods", "today", "decision", "records" };
                for (int i = 0; i < keys.length; i++) {
                    String text = tiles.optString(keys[i], "").trim();
                    // Blank text, text of 400 characters or more, and tiles that were never built
                    // leave the fixed copy in place.
                    if (!text.isEmpty() && text.length() < 400 && tileLines[i] != null) tileLines[i].setText(text);
                }
                // A basis of birth shows the birth-details label; any other value shows the
                // almanac label.
                boolean personal = "birth".equals(todayReply.optString("basis"));
                todayBasis.setText(personal
                        ? app.t("按你的生辰 · 粗略参考", "依你的生辰 · 粗略參考", "From your birth details · a rough reference")
                        : app.t("按今日通书", "依今日通書", "From today’s almanac"));
                // The birth link needs both the server's needsBirth flag and a member id.
                boolean offerBirth = todayReply.optBoolean("needsBirth") && who.startsWith("member:");
                todayBirth.setVisibility(offerBirth ? View.VISIBLE : View.GONE);
                if (offerBirth) todayBirth.setOnClickListener(v -> new NativeBirthProfile(app, who).open());
                context.setVisibility(View.VISIBLE);
            };
            if (who.startsWith("member:")) app.memberRequest(who, "GET", path, null, consume, e -> {});
            else app.get(path, consume, e -> {});
        }, e -> {});
    }

    private TextView freeTag() {
        return NativeFreeTag.create(app);
    }

    /**
     * Chooses which outline EntryIcon draws.
     */
    private enum Mark { BOOK, SPARKLES, COMPASS, BOOKMARK, PERSON }

    /* Stroke-only icons drawn on a 24-unit grid; hidden from accessibility because the
     * title beside them names the destination. */
    private final class EntryIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Mark mark;
        EntryIcon(Mark mark) {
            super(app);
            this.mark = mark;
            paint.setColor(nativeAccent());
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in grid units, since onDraw scales the canvas before drawing.
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // The grid is mapped onto the padded box: a 26dp icon with 5dp padding on each side
            // draws 16dp across, so one unit is 16/24 dp.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.scale((getWidth() - getPaddingLeft() - getPaddingRight()) / 24f,
                    (getHeight() - getPaddingTop() - getPaddingBottom()) / 24f);
            // The path is reused between draws, so it is reset before each shape is built.
            path.reset();
            switch (mark) {
                case BOOK -> {
                    path.moveTo(12, 6); path.cubicTo(9, 3, 6, 3, 2, 4);
                    path.lineTo(2, 19); path.cubicTo(6, 18, 9, 18, 12, 21);
                    path.cubicTo(15, 18, 18, 18, 22, 19); path.lineTo(22, 4);
                    path.cubicTo(18, 3, 15, 3, 12, 6); path.lineTo(12, 21);
                }
                case SPARKLES -> {
                    path.moveTo(10, 2); path.lineTo(12.2f, 8.8f); path.lineTo(19, 11);
                    path.lineTo(12.2f, 13.2f); path.lineTo(10, 20);
                    path.lineTo(7.8f, 13.2f); path.lineTo(1, 11); path.lineTo(7.8f, 8.8f); path.close();
                    path.moveTo(19, 2); path.lineTo(19, 7); path.moveTo(16.5f, 4.5f); path.lineTo(21.5f, 4.5f);
                }
                case COMPASS -> {
                    // The compass ring is drawn straight away; only the needle goes into the path.
                    canvas.drawCircle(12, 12, 9.5f, paint);
                    path.moveTo(16.5f, 7.5f); path.lineTo(14, 14);
                    path.lineTo(7.5f, 16.5f); path.lineTo(10, 10); path.close();
                }
                case BOOKMARK -> {
                    path.moveTo(6, 3); path.lineTo(18, 3); path.lineTo(18, 21);
                    path.lineTo(12, 17); path.lineTo(6, 21); path.close();
                }
                case PERSON -> {
                    // Outline person: head and shoulders.
                    canvas.drawCircle(12, 7, 4.25f, paint);
                    // The arc bounds run below the grid, but a 180 degree sweep from 180 draws
                    // only the upper half of the oval, giving rounded shoulders from y 13 to 20.5.
                    canvas.drawArc(3.5f, 13, 20.5f, 28, 180, 180, false, paint);
                }
            }
            // For PERSON the path stays empty, so this draws nothing extra.
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    private TextView shortcut(LinearLayout parent, Mark mark, String title, String body,
            boolean guided, Runnable action) {
        LinearLayout row = row();
        row.setPadding(dp(10), dp(5), dp(10), dp(5));
        row.setMinimumHeight(dp(56));
        // Each tile gets a ripple over a tinted glass background, with a radius of 18.
        row.setBackground(ripple(tones(0xdb1b161f, 0xd61c161e), 18));
        row.setFocusable(true);
        row.setOnClickListener(v -> action.run());
        EntryIcon glyph = new EntryIcon(mark);
        glyph.setPadding(0, 0, dp(6), 0);
        // The 6dp end padding acts as the gap to the text, leaving a 15 by 15 dp drawing area.
        row.addView(glyph, new LinearLayout.LayoutParams(dp(21), dp(15)));
        LinearLayout text = app.column();
        // The row's content description speaks for this column, so its subtree stays silent.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Guided tiles use TitleWithTag, which puts the free tag beside the title or under it,
        // whichever fits.
        LinearLayout head = guided ? new TitleWithTag(app, dp(5)) : row();
        head.addView(label(title, 12, nativeInk(), false));
        if (guided) head.addView(freeTag(), new LinearLayout.LayoutParams(-2, -2));
        text.addView(head);
        TextView desc = label(body, 11, nativeMuted(), false);
        desc.setPadding(0, dp(2), 0, 0);
        desc.setMaxLines(3);
        text.addView(desc);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = label("↗", 10, NativeTheme.alpha(app.theme().gold, .8), false);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(-2, -2);
        arrowLp.setMarginStart(dp(4));
        row.addView(arrow, arrowLp);
        // The free marker is spoken only for guided tiles, because it appears only on them.
        String fullLabel = title + (guided ? app.t("，免费", "，免費", ", free") : "");
        row.setContentDescription(fullLabel + " · " + body);
        // The body text can be replaced later; keep the description in step with it.
        desc.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                row.setContentDescription(fullLabel + " · " + s);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        // Only tiles after the first in a row get a 14dp start margin, so the pair lines up with
        // the panel edges.
        if (parent.getChildCount() > 0) lp.setMarginStart(dp(14));
        parent.addView(row, lp);
        // The description view is returned so server text can replace it later; the watcher above
        // keeps the spoken label in step.
        return desc;
    }

    void newcomer(LinearLayout root) {
        LinearLayout layout = app.column();
        layout.setPadding(dp(14), dp(14), dp(14), dp(12));
        layout.setBackground(glass(tones(GLASS), 24, nativeEdge()));
        add(layout, label(app.t("WUVEN · 新人活动", "WUVEN · 新人活動", "WUVEN · NEWCOMER EXPERIENCES"), 10, nativeAccent(), true), 0, 6);
        add(layout, serif(app.t("给初次来梧问的你，从容开始。", "給初次來梧問的你，從容開始。", "Take your time on your first visit to Wuven."), 20), 0, 6);
        note(layout, app.t("下面是几种开始的方式，范围与时长以各项目页面为准。", "下面是幾種開始的方式，範圍與時長以各方案頁面為準。", "Here are a few ways to begin. See each service page for its scope and duration."));
        // A horizontal rail that holds the campaign cards side by side; its scrollbar and
        // overscroll glow are turned off.
        HorizontalScrollView rail = new HorizontalScrollView(app);
        rail.setHorizontalScrollBarEnabled(false);
        rail.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout cards = row();
        cards.setGravity(Gravity.TOP);
        rail.addView(cards);
        addCampaign(cards, "/media/film/newcomer-classroom-3faca0d1.webp",
                app.t("一对一咨询", "一對一諮詢", "One-on-one consultation"),
                app.t("第一次预约：先看清范围，再决定", "第一次預約：先看清範圍，再決定", "A first booking, at your own pace"),
                app.t("Mira、Tessa、Juno 三位达人各有方向。先读项目说明，再决定要不要预约。", "Mira、Tessa、Juno 三位達人各有方向。先讀方案說明，再決定要不要預約。", "Mira, Tessa and Juno each work in different areas. Review what they offer before deciding to book."),
                app.t("认识三位达人", "認識三位達人", "Meet the three experts"),
                () -> app.select(2));
        addCampaign(cards, "/advisor-covers/soul-dive-v2.webp",
                app.t("一对一语音", "一對一語音", "One-on-one voice"),
                app.t("Mira「灵魂深潜」· 30 分钟站内语音", "Mira「靈魂深潛」· 30 分鐘站內語音", "Mira’s Soul Dive · 30-minute voice consultation"),
                app.t("申请时选好希望的时段（至少提前 48 小时、未来 14 天内），由 Mira 人工确认。", "申請時選好希望的時段（至少提前 48 小時、未來 14 天內），由 Mira 人工確認。", "Choose a time at least 48 hours ahead and within the next 14 days. Mira will confirm it personally."),
                app.t("了解 Mira 与灵魂深潜", "了解 Mira 與靈魂深潛", "About Mira and Soul Dive"),
                () -> app.select(2));
        // The rail goes inside the glass panel, under the heading and note.
        add(layout, rail, 10, 2);
        add(root, layout, 19, 7);
    }

    private void addCampaign(LinearLayout parent, String imagePath, String kicker, String title,
            String body, String action, Runnable listener) {
        LinearLayout card = app.column();
        card.setPadding(dp(11), dp(10), dp(11), dp(8));
        card.setBackground(glass(tones(SELF), 19, nativeEdge()));
        ImageView image = image(imagePath, 12, 600);
        card.addView(image, new LinearLayout.LayoutParams(-1, dp(106)));
        add(card, label(kicker, 10, nativeAccent(), true), 8, 4);
        add(card, serif(title, 17), 0, 4);
        note(card, body);
        add(card, link(action + "  ↗", listener), 4, 0);
        // Cards are at most 286dp wide and 74dp narrower than the screen: 360dp gives 286, and
        // 320dp gives 246.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(Math.min(286, app.getResources().getConfiguration().screenWidthDp - 74)), -2);
        if (parent.getChildCount() > 0) lp.setMarginStart(dp(10));
        parent.addView(card, lp);
    }

    private String skyLabel(String sky) {
        return switch (sky) {
            case "clear" -> app.t("晴", "晴", "Clear");
            case "partly" -> app.t("局部多云", "局部多雲", "Partly cloudy");
            case "cloudy" -> app.t("多云", "多雲", "Cloudy");
            case "fog" -> app.t("有雾", "有霧", "Fog");
            case "rain" -> app.t("有雨", "有雨", "Rain");
            case "storm" -> app.t("雷雨", "雷雨", "Storm");
            case "snow" -> app.t("有雪", "有雪", "Snow");
            // Unknown or empty sky codes get a generic current-conditions label.
            default -> app.t("实况", "實況", "Current");
        };
    }

    private LinearLayout row() { LinearLayout l = new LinearLayout(app); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private TextView label(String s, int sp, int color, boolean bold) {
        TextView view = app.label(s, sp, color, bold);
        // Removing font padding lets the margins set by the callers decide the vertical spacing.
        view.setIncludeFontPadding(false);
        return view;
    }
    private TextView serif(String s, int sp) { TextView t = label(s, sp, nativeInk(), false); t.setTypeface(Typeface.create("serif", Typeface.NORMAL)); return t; }
    /**
     * Links have a 34dp minimum height and run their action on click; callers raise the height
     * where a bigger target is needed.
     */
    private TextView link(String text, Runnable action) { TextView t = label(text, 12, nativeAccent(), false); t.setGravity(Gravity.CENTER_VERTICAL); t.setMinHeight(dp(34)); t.setFocusable(true); t.setOnClickListener(v -> action.run()); return t; }
    /**
     * Empty text adds nothing, so optional server fields leave no gap.
     */
    private void note(LinearLayout parent, String text) { if (text.isEmpty()) return; TextView t = label(text, 12, nativeMuted(), false); t.setLineSpacing(dp(2), 1); add(parent, t, 4, 1); }
    private void divider(LinearLayout parent) { View v = new View(app); v.setBackgroundColor(nativeRule()); parent.addView(v, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)))); }
    /**
     * Children are added at full width with wrapped height, and the margins are in dp.
     */
    private void add(LinearLayout parent, View child, int top, int bottom) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(top), 0, dp(bottom)); parent.addView(child, lp); }
    /**
     * The gradient runs from the top-left corner to the bottom-right; a stroke of 0 means no
     * outline.
     */
    private GradientDrawable glass(int[] colors, int radius, int stroke) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors); d.setCornerRadius(dp(radius)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    /**
     * Ripples always outline their glass with the theme edge color.
     */
    private RippleDrawable ripple(int[] colors, int radius) { return new RippleDrawable(android.content.res.ColorStateList.valueOf(app.theme().ripple()), glass(colors, radius, nativeEdge()), null); }

    /** A rounded, center-cropped image loaded through the activity; hidden from accessibility by default. */
    private ImageView image(String source, int radius, int thumb) {
        ImageView view = new ImageView(app);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A transparent rounded background gives the outline that the clip uses, so the corners
        // are cut without drawing anything.
        view.setBackground(glass(new int[]{0,0}, radius, 0));
        view.setClipToOutline(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        app.loadImage(view, source, thumb);
        return view;
    }

    private static String value(JSONObject json, String key) {
        // isNull is true for missing keys as well as JSON null, so neither ever shows as the text
        // "null".
        if (json.isNull(key)) return "";
        return json.optString(key).trim();
    }

    private int dp(int value) { return app.dp(value); }
    private int nativeInk() { return app.theme().ink; }
    private int nativeMuted() { return app.theme().muted; }
    private int nativeAccent() { return app.theme().accent; }
    private int nativeEdge() { return app.theme().edge(); }
    private int nativeRule() { return app.theme().rule(); }

    private int[] tones(int... colors) {
        int[] toned = new int[colors.length];
        // Each color passes through the theme's tone, so the fixed palettes adapt to the active
        // theme.
        for (int i = 0; i < colors.length; i++) toned[i] = app.theme().tone(colors[i]);
        return toned;
    }

    void presentationRead() {}

    /** The daily almanac card: date, local weather, good and avoid lists and a suggested reading. */
    private final class DailyJournal {
        /**
         * Whether the details section is open; toggle flips it.
         */
        boolean expanded;
        /**
         * Set by fail and cleared at the start of each load; while it is true the details show a
         * retry link.
         */
        boolean failed;
        final LinearLayout root = app.column();
        final LinearLayout calendar = row();
        final LinearLayout recommendation = row();
        final LinearLayout details = app.column();
        /**
         * Empty means no recommendation, and the project link then opens the daily message.
         */
        String projectId = "";
        String reason = "";
        String basis = "";
        String weatherLine = "";
        String lunarDay = "";
        final LocalDate date;
        final TextView weather;
        final TextView project;
        final TextView more;

        DailyJournal(LocalDate date) {
            this.date = date;
            root.setPadding(dp(12), dp(8), dp(12), dp(3));
            root.setMinimumHeight(dp(131));
            root.setBackground(glass(tones(PAPER), 13, nativeEdge()));
            LinearLayout header = row();
            LinearLayout heading = app.column();
            header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
            String title = app.t("西梧今日手记", "西梧今日手記", "Xiwu’s daily almanac");
            // English uses a weekday, month and day pattern; other languages use the month-day
            // pattern with a weekday, each formatted in the app's locale.
            String day = date.format(DateTimeFormatter.ofPattern(app.locale().equals("en") ? "EEE, MMM d" : "M月d日EEE",
                    Locale.forLanguageTag(app.locale())));
            SpannableString text = new SpannableString(title + "  " + day);
            // The date part starts after the title and its two spaces, so the size and color spans
            // cover only the date.
            int dateStart = title.length() + 2;
            text.setSpan(new TypefaceSpan("serif"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The date span is 11sp turned into pixels, because AbsoluteSizeSpan takes pixels by
            // default.
            int small = Math.round(app.getResources().getDisplayMetrics().scaledDensity * 11f);
            text.setSpan(new AbsoluteSizeSpan(small), dateStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(nativeAccent()), dateStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView titleView = label("", 17, nativeInk(), false);
            titleView.setText(text);
            titleView.setMinHeight(dp(22));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setAccessibilityHeading(true);
            heading.addView(titleView);
            weather = label(app.t("暂无当地天气", "暫無當地天氣", "Local weather unavailable"), 12, nativeMuted(), false);
            weather.setMinHeight(dp(30));
            weather.setGravity(Gravity.CENTER_VERTICAL);
            // Tapping the weather line opens the city picker.
            weather.setOnClickListener(v -> chooseCity());
            weather.setFocusable(true);
            heading.addView(weather);
            // With the seasonal outfit on, the portrait changes and is fitted rather than cropped.
            boolean dressed = app.season().petOutfit;
            ImageView portrait = image(dressed ? "asset:pet-xiwu-christmas.webp" : "asset:xiwu-today.webp", 7, 240);
            if (dressed) portrait.setScaleType(ImageView.ScaleType.FIT_CENTER);
            portrait.setContentDescription(app.t("西梧在窗边书房", "西梧在窗邊書房", "Xiwu at the library window"));
            header.addView(portrait, new LinearLayout.LayoutParams(dp(58), dp(45)));
            add(root, header, 0, 0);
            calendar.setGravity(Gravity.CENTER_VERTICAL);
            // Placeholder dashes show until the almanac reply arrives.
            setDays("", "");
            add(root, calendar, 2, 6);
            divider(root);
            recommendation.addView(label(app.t("今日推荐", "今日推薦", "Suggested today"), 11, nativeAccent(), false));
            // The link reads projectId when tapped, so it follows whatever the latest guide reply
            // set.
            project = link(app.t("今日讯息", "今日訊息", "Daily Message") + " ↗", () -> {
                if (projectId.isEmpty()) library.openDailyMessage();
                else library.reading(projectId);
            });
            project.setMinHeight(dp(36));
            project.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            project.setTextColor(nativeInk());
            project.setSingleLine();
            project.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams projectLp = new LinearLayout.LayoutParams(0, -2, 1);
            projectLp.setMarginStart(dp(6));
            recommendation.addView(project, projectLp);
            // The same toggle is called from openAlmanac to open the card before it is shown.
            more = link(moreLabel(false), this::toggle);
            more.setMinHeight(dp(36));
            more.setContentDescription(app.t("手记详情", "手記詳情", "Almanac details"));
            more.setTextSize(12);
            more.setTextColor(nativeMuted());
            more.setPadding(dp(7), 0, dp(2), 0);
            recommendation.addView(more);
            add(root, recommendation, 0, 0);
            // Details start hidden and are built only while expanded.
            details.setVisibility(View.GONE);
            add(root, details, 0, 0);
            // Requests start in the constructor, so every new instance fetches its own data.
            load();
        }

        private void chooseCity() {
            String title = app.t("天气位置", "天氣位置", "Weather location");
            app.detail(title, layout -> {
                app.heading(layout, title, app.t("天气优先采用所选城市，自动模式按网络位置估计。",
                        "天氣優先採用所選城市，自動模式按網路位置估計。",
                        "Choose a city, or use an estimate based on your network."));
                LinearLayout results = app.column();
                // Only the latest search may fill the results.
                int[] generation = { 0 };
                app.search(layout, app.t("搜索城市", "搜尋城市", "Search cities"), query -> {
                    // Each keystroke takes a new number; with the queries "Be" then "Ber" the
                    // first reply is checked as 1 against 2 and dropped.
                    int request = ++generation[0];
                    // An empty query clears the list and, having already taken a number, also
                    // blocks any reply still on its way.
                    if (query.trim().isEmpty()) {
                        results.removeAllViews();
                        return;
                    }
                    app.get("/api/weather/places?lang=" + app.locale() + "&q=" + Uri.encode(query.trim()), data -> {
                        if (request != generation[0]) return;
                        results.removeAllViews();
                        JSONArray places = data.optJSONArray("places");
                        if (places == null) return;
                        // At most six places are shown; entries missing an id or a name are
                        // skipped.
                        for (int i = 0; i < Math.min(6, places.length()); i++) {
                            JSONObject place = places.optJSONObject(i);
                            if (place == null) continue;
                            String id = value(place, "id");
                            String name = value(place, "name");
                            if (!id.isEmpty() && !name.isEmpty()) app.card(results, name, "", () -> changeCity(id));
                        }
                    }, e -> {});
                });
                add(layout, results, 0, 4);
                // Choosing automatic stores an empty city, and load then sends no place parameter.
                app.card(layout, app.t("自动估计", "自動估計", "Estimate automatically"), "", () -> changeCity(""));
            });
        }

        private void changeCity(String place) {
            // The choice is stored before reloading, so load reads the new city right away.
            app.getSharedPreferences("wuven-home-weather", Context.MODE_PRIVATE).edit().putString("city", place).apply();
            load();
            // Going back closes the picker page after the reload has started.
            app.onBackPressed();
        }

        private void load() {
            // Clearing failed first means the retry link is gone as soon as a retry succeeds.
            failed = false;
            String query = "lang=" + app.locale() + "&date=" + date;
            // The device time zone is always sent so the server can work out local dates and
            // weather.
            String zone = "&tz=" + Uri.encode(ZoneId.systemDefault().getId());
            String city = app.getSharedPreferences("wuven-home-weather", Context.MODE_PRIVATE).getString("city", "");
            String place = !city.isEmpty() ? "&place=" + Uri.encode(city) : "";
            app.get("/api/app/today?" + query + zone + place, data -> {
                // A non-200 reply or an error still loads the guide, just without the weather and
                // mood hints.
                if (data.optInt("_httpStatus") != 200) {
                    loadGuide(query, "");
                    return;
                }
                JSONObject care = data.optJSONObject("care");
                JSONObject almanac = data.optJSONObject("almanac");
                if (almanac != null) {
                    setDays(value(almanac, "good"), value(almanac, "caution"));
                    // The lunar line is built only when almanac data came back; it stays empty
                    // otherwise, so the note is skipped.
                    lunarDay = value(almanac, "lunar") + " · " + value(almanac, "day");
                }
                String mood = "";
                // Weather is shown only when care names a place; the temperature part is left out
                // when it is blank.
                if (care != null && !value(care, "place").isEmpty()) {
                    String temp = value(care, "temp");
                    String sky = value(care, "sky");
                    weather.setText("⌖  " + value(care, "place") + " · " + skyLabel(sky)
                            + (temp.isEmpty() ? "" : " · " + temp + "°C") + "  ›");
                    weatherLine = value(care, "line");
                    // The sky and mood from the weather reply are passed on to the guide request.
                    mood = "&sky=" + Uri.encode(sky) + "&mood=" + Uri.encode(value(care, "mood"));
                } else {
                    weather.setText("⌖  " + app.t("暂无当地天气", "暫無當地天氣", "Local weather unavailable") + "  ›");
                }
                loadGuide(query, mood);
            }, e -> loadGuide(query, ""));
        }

        private void loadGuide(String query, String extra) {
            app.get("/api/app/daily-reading-guide?" + query + extra, data -> {
                if (data.optInt("_httpStatus") != 200) {
                    fail();
                    return;
                }
                // The guide's good and avoid lists replace the almanac's, including with dashes
                // when the guide leaves them empty.
                setDays(value(data, "good"), value(data, "avoid"));
                basis = value(data, "basis");
                reason = value(data, "reason");
                String name = value(data, "projectName");
                // An id is kept only when a name came with it, so the link never opens a reading
                // it cannot name.
                projectId = name.isEmpty() ? "" : value(data, "projectId");
                // Without a project the link keeps its previous label.
                if (!projectId.isEmpty()) project.setText(name + " ↗");
                updateDetails();
            }, e -> fail());
        }

        private void fail() {
            failed = true;
            // Calling updateDetails refreshes an open details section so the retry link appears at
            // once.
            updateDetails();
        }

        private void setDays(String good, String avoid) {
            // The calendar is rebuilt from scratch on each call, so replies never pile up
            // duplicate pairs.
            calendar.removeAllViews();
            pair(app.t("宜", "宜", "Try"), good);
            pair(app.t("忌", "忌", "Avoid"), avoid);
        }

        private void pair(String tag, String text) {
            LinearLayout pair = row();
            TextView tagView = label(tag, 11, nativeAccent(), false);
            tagView.setPadding(dp(4), 0, dp(4), 0);
            tagView.setBackground(glass(tones(0x293d2a33, 0x293d2a33), 4, nativeRule()));
            pair.addView(tagView);
            // An empty list is shown as a dash.
            TextView textView = label(text.isEmpty() ? "—" : text, 12, nativeInk(), false);
            textView.setPadding(dp(5), 0, dp(4), 0);
            pair.addView(textView);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // Only the second pair gets a start margin.
            if (calendar.getChildCount() > 0) lp.setMarginStart(dp(9));
            calendar.addView(pair, lp);
        }

        private void toggle() {
            expanded = !expanded;
            // The link text follows the new state before the details are redrawn.
            more.setText(moreLabel(expanded));
            updateDetails();
        }

        private String moreLabel(boolean open) {
            if (open) return app.t("收起  ⌃", "收起  ⌃", "Less  ⌃");
            return app.t("详情  ⌄", "詳情  ⌄", "Details  ⌄");
        }

        private void updateDetails() {
            // Collapsing only hides the details; the old children stay until the next expand
            // rebuilds them.
            details.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (!expanded) return;
            // Each expand rebuilds from the current fields, so data that arrived while collapsed
            // shows up.
            details.removeAllViews();
            divider(details);
            note(details, lunarDay);
            note(details, weatherLine);
            note(details, basis);
            note(details, reason);
            // The retry link reruns the whole chain: almanac, then guide.
            if (failed) details.addView(link(app.t("重试", "重試", "Try again"), this::load));
            details.addView(link(app.t("全部 AI 深度解读  ›", "全部 AI 深度解讀  ›", "All in-depth readings  ›"),
                    library::readingCatalog));
        }
    }

    private final class BannerDot extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BannerDot() { super(app); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The selected dot draws a 13dp bar and others a 3dp dot, both 2dp tall and centered
            // in the larger touch box.
            float width = dp(isSelected() ? 13 : 3), height = dp(2), left = (getWidth() - width) / 2f;
            float top = (getHeight() - height) / 2f;
            paint.setColor(isSelected() ? nativeAccent() : NativeTheme.alpha(nativeInk(), .5));
            canvas.drawRoundRect(left, top, left + width, top + height, dp(1), dp(1), paint);
        }
    }

    /** Puts the tag beside the title when both fit on one line, otherwise below it. */
    private static final class TitleWithTag extends LinearLayout {
        private final int gap;
        TitleWithTag(Context context, int gap) {
            super(context);
            this.gap = gap;
            setGravity(Gravity.CENTER_VERTICAL);
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The switch applies only with exactly title and tag and a bounded width; otherwise
            // normal row measuring is used.
            if (getChildCount() == 2 && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                int zero = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                View title = getChildAt(0), tag = getChildAt(1);
                // Measuring both children with no limit gives their single-line widths for the fit
                // test.
                title.measure(zero, zero);
                tag.measure(zero, zero);
                // Example: a title of 80 px, a tag of 40 px and a gap of 10 px need 130 px, so a
                // width of 120 px stacks them.
                boolean across = title.getMeasuredWidth() + gap + tag.getMeasuredWidth()
                        <= MeasureSpec.getSize(widthSpec);
                // Orientation and gravity change only when the result changes, avoiding extra
                // relayout requests on every pass.
                if (getOrientation() != (across ? HORIZONTAL : VERTICAL)) {
                    setOrientation(across ? HORIZONTAL : VERTICAL);
                    setGravity(across ? Gravity.CENTER_VERTICAL : Gravity.START);
                }
                // The margins are changed on the existing params object before the normal measure,
                // so they apply in this same pass: a start gap side by side, or half the gap above
                // when stacked.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tag.getLayoutParams();
                int start = across ? gap : 0;
                int top = across ? 0 : gap / 2;
                if (params.getMarginStart() != start || params.topMargin != top) {
                    params.setMarginStart(start);
                    params.topMargin = top;
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /** Banner frame that owns horizontal swipes and rotates slides only while it is mostly
     *  on screen, the window has focus and animations are enabled. */
    private final class CarouselFrame extends FrameLayout implements NativePager.OwnsTouches {
        private final Rect visible = new Rect();
        /**
         * One Runnable instance is kept, so removeCallbacks can cancel exactly what postDelayed
         * queued.
         */
        private final Runnable rotate = this::rotate;
        /**
         * Set by fillBanner; while it is null neither the timer nor swipes change slides.
         */
        private IntConsumer slideBy;
        private float startX, startY;
        /**
         * Default timing until fillBanner sets the configured values.
         */
        long interval = 18_000;
        boolean autoplay = true;

        CarouselFrame() { super(app); }

        void hold() {
            // Any pending tick is cancelled first, so hold always restarts a full interval.
            removeCallbacks(rotate);
            // With autoplay off nothing is queued, so the slides change only by hand.
            if (isAttachedToWindow() && autoplay) postDelayed(rotate, interval);
        }

        private void rotate() {
            // A step happens only when the window has focus, the frame is shown, animations are
            // on, and at least half its height is on screen: with a 400 px frame, 199 visible px
            // gives 398 < 400 and no step.
            boolean moving = slideBy != null && hasWindowFocus() && isShown()
                    && ValueAnimator.areAnimatorsEnabled()
                    && getGlobalVisibleRect(visible) && visible.height() * 2 >= getHeight();
            if (moving) slideBy.accept(2);
            // The timer is re-armed whether or not a step happened, so rotation picks up again
            // once the conditions are met.
            hold();
        }

        /**
         * Attaching restarts the timer, so a carousel put back on screen starts rotating again.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); hold(); }

        @Override protected void onDetachedFromWindow() {
            // The pending tick is dropped on detach, so a removed carousel stops stepping.
            removeCallbacks(rotate);
            super.onDetachedFromWindow();
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            // Every touch-down records the start point and restarts the timer, so touching the
            // banner delays the next step.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                hold();
            }
            // A move of more than 14dp that is mostly sideways makes the frame take the gesture,
            // so taps on slides still reach their children.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && horizontal(event, dp(14))) {
                // Parents are told not to intercept, keeping a page pager or scroll view from
                // taking the swipe.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // The deliberate gesture only commits on finger-up; movement and cancellation keep
            // the current pane and the hold above restarts the auto-rotation clock.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && slideBy != null
                    && horizontal(event, dp(35))) {
                // Moving the finger left goes to the next slide and moving it right to the
                // previous one; swipes stop at the ends and do not wrap.
                slideBy.accept(event.getX() < startX ? 1 : -1);
            }
            // Returning true keeps the rest of the gesture coming here after the frame takes it.
            return true;
        }

        private boolean horizontal(MotionEvent event, int distance) {
            float dx = Math.abs(event.getX() - startX), dy = Math.abs(event.getY() - startY);
            // Sideways means more than the distance and more than 1.5 times the vertical motion:
            // 50dp across and 20dp down passes the 35dp test, while 40dp across and 30dp down does
            // not.
            return dx > distance && dx > dy * 1.5f;
        }
    }

    /**
     * Dimension keys in the order shared by scoreTitles, the bar colors and the detail sections.
     */
    private static final String[] SCORE_IDS = { "love", "wealth", "career", "learning", "social" };
}
