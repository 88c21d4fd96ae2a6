/*
 * Builds the announcement surfaces: a modal dialog that pages through team notices and then fixed
 * standing notices, a closable home strip for the first team notice, and a one-line digest row
 * that opens the notices. Team notices come from the activity's presentation source through
 * team(). version() flattens them into a signature, and that signature with today's date drives
 * two things: the per-process SEEN set that stops offer() from reopening the dialog, and the
 * stored "muted today" preference written when the dialog closes. Inside the dialog, open() builds
 * the frame once, fill() rebuilds the list and schedules autoplay, render() draws the selected
 * notice, and pick() and autoTurn() move the selection.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import vip.wuven.android.R;

final class NativePlatformNotices {

    /**
     * A single preference entry holds one "date|signature" string, so muting a new notice set
     * replaces any earlier mute.
     */
    private static final String MUTE_STORE = "wuven.notices";
    private static final String MUTE_KEY = "wuven.mobile-announcement.muted-day.v2";
    /**
     * Delay in milliseconds before each automatic page turn, used both for the first schedule in
     * fill() and for every reschedule in autoTurn().
     */
    private static final long AUTOPLAY = 7000;
    private static final String BRAND_LANDSCAPE = "/portal/wuven-mist-landscape-v1.webp";

    /**
     * Keys (date plus signature) that offer() has already shown in this process; static so it
     * spans dialog instances, never cleared, and lost on process restart.
     */
    private static final Set<String> SEEN = new HashSet<>();
    /**
     * Signature of the single strip notice the user closed; static so rebuilding the home screen
     * keeps it hidden until the first notice's content changes.
     */
    private static String stripClosed;

    private final NativeActivity app;
    private final Dialog dialog;
    private final List<Notice> notices = new ArrayList<>();
    /**
     * One shared Runnable instance, so removeCallbacks(turn) on content cancels exactly the
     * pending autoplay step.
     */
    private final Runnable turn = this::autoTurn;
    /**
     * Assigned in open(); fill(), render(), pick() and autoTurn() all dereference it, so they need
     * open() to have run first.
     */
    private LinearLayout content;
    private CheckBox today;
    private int selected;
    /**
     * True once the presentation source has loaded or failed, so the empty-state text waits until
     * fetching has settled.
     */
    private boolean loaded;
    /**
     * Starts true and only pick() clears it, so any manual paging stops autoplay for the rest of
     * this dialog's life.
     */
    private boolean rotating = true;

    /**
     * Display data already resolved for the current locale; brand selects the built-in artwork
     * instead of the image path.
     */
    private static final class Notice {

        final String title, body, image, label, target, tone;
        final boolean brand;

        Notice(String title, String body, String image, String label,
                String target, String tone, boolean brand) {
            this.title = title;
            this.body = body;
            this.image = image;
            this.label = label;
            this.target = target;
            this.tone = tone;
            this.brand = brand;
        }
    }

    NativePlatformNotices(NativeActivity app) {
        this.app = app;
        // The dialog stays empty and hidden here; open() fills and shows it.
        dialog = new Dialog(app);
    }

    void show() {
        // Opens without forcing a refetch, so cached notices are shown when the source has already
        // loaded.
        open(false);
    }

    /**
     * 移动端只取会员团队可见公告，排除常驻集团信息。
     */
    static List<JSONObject> team(NativeActivity app) {
        // Keeps the order of liveNotices, so callers that take get(0) get the first live
        // non-standing notice; a missing id is checked as "".
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : app.presentation().liveNotices()) {
            if (!NativeStandingNotices.standing(n.optString("id", ""))) {
                out.add(n);
            }
        }
        return out;
    }

    private void open(boolean refetch) {
        Window w = dialog.getWindow();
        // Window features must be requested before setContentView runs, which is why this comes
        // first.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = app.column();
        panel.setPadding(app.dp(16), app.dp(10), app.dp(16), app.dp(13));
        panel.setBackground(new NativeGlass(app, 26, 4));
        FrameLayout head = new FrameLayout(app);
        head.addView(app.label(tr("平台公告", "平台公告", "Announcements"),
                18, app.theme().ink, true), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        head.addView(NativePlatformChrome.icon(app, 10, 16,
                        tr("关闭", "關閉", "Close"), dialog::dismiss),
                new FrameLayout.LayoutParams(app.dp(44), app.dp(44),
                        Gravity.END | Gravity.CENTER_VERTICAL));
        panel.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                app.dp(46)));
        // Content sits in a ScrollView with zero height and weight 1, so long bodies scroll while
        // the header and checkbox stay in place.
        content = app.column();
        ScrollView scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Computed once at open time and captured by the dismiss listener, so muting applies to
        // the set that was visible on opening even if a refresh changes it.
        String sig = signature(app);
        today = new CheckBox(app);
        today.setText(tr("今日不再提示", "今日不再提示", "Do not show again today"));
        today.setTextColor(app.theme().muted);
        today.setTextSize(13);
        today.setMinHeight(app.dp(44));
        today.setChecked(muted(app, sig));
        // With no usable team notice the signature is empty and cannot be muted, so the checkbox
        // is hidden.
        today.setVisibility(sig.isEmpty() ? View.GONE : View.VISIBLE);
        panel.addView(today, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(panel);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(app.theme().light ? 0.32f : 0.65f);
        // On dismiss, cancel any pending page turn and store the checkbox: checked writes today's
        // key, unchecked removes only a matching key.
        dialog.setOnDismissListener(ignored -> {
            content.removeCallbacks(turn);
            if (!sig.isEmpty()) {
                setMuted(app, sig, today.isChecked());
            }
        });
        dialog.show();
        // Width is the screen width minus 32dp, capped at 430dp: a 360dp screen gives 328dp, a
        // 600dp screen gives 430dp.
        w.setLayout(app.dp(Math.min(430,
                app.getResources().getConfiguration().screenWidthDp - 32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fills at once from cached data, which may still be empty.
        fill();
        // When a refetch is asked for or nothing has loaded, a one-shot listener refills the
        // dialog once the data arrives, but only while it is still showing.
        if (refetch || !app.presentation().loaded()) {
            Runnable done = new Runnable() {
                @Override
                public void run() {
                    // forget(this) needs the listener itself; in a lambda this would be the outer
                    // instance, hence the anonymous class.
                    app.presentation().forget(this);
                    if (dialog.isShowing()) {
                        fill();
                    }
                }
            };
            app.presentation().listen(done);
            app.presentation().refresh(true);
        } else {
            app.presentation().refresh(false);
        }
    }

    private void fill() {
        // Rebuilt from scratch on every call: team notices first in source order, then every
        // standing notice.
        notices.clear();
        for (JSONObject n : team(app)) {
            String title = app.presentation().current(n.optJSONObject("title"));
            String body = app.presentation().current(n.optJSONObject("body"));
            // Skips notices with neither title nor body in the current locale, the same test
            // signature() uses.
            if (title.isEmpty() && body.isEmpty()) {
                continue;
            }
            notices.add(new Notice(title, body, n.optString("image", ""),
                    app.presentation().current(n.optJSONObject("linkLabel")),
                    n.optString("linkTarget", ""), n.optString("tone", ""), false));
        }
        String loc = app.locale();
        for (NativeStandingNotices.Notice std : NativeStandingNotices.ALL) {
            notices.add(new Notice(NativeStandingNotices.pick(std.title, loc),
                    NativeStandingNotices.pick(std.body, loc),
                    std.image, NativeStandingNotices.pick(std.link, loc),
                    std.target, std.tone, std.brand()));
        }
        loaded = app.presentation().loaded() || app.presentation().failed();
        // Keeps the selection across refreshes while it stays in range; with selected 4 and a new
        // size of 3 it drops to 0.
        if (selected >= notices.size()) {
            selected = 0;
        }
        render();
        // Cancels before any reschedule, so repeated fill() calls from refresh callbacks never
        // stack two timers.
        content.removeCallbacks(turn);
        // Autoplay needs no manual paging yet, at least two notices, the source's permission,
        // system animations on, and low-motion mode off.
        if (rotating && notices.size() > 1 && app.presentation().noticesAutoplay()
                && ValueAnimator.areAnimatorsEnabled() && !app.presentation().motionLow()) {
            content.postDelayed(turn, AUTOPLAY);
        }
    }

    private void render() {
        // Only notices[selected] is drawn, and the whole content view is rebuilt on every turn.
        content.removeAllViews();
        if (notices.isEmpty()) {
            // While loading, only the activities card shows; the "no notices" text appears once
            // loading succeeded or failed.
            if (loaded) {
                app.text(content, tr("目前暂无公告。", "目前暫無公告。", "There are no notices at the moment."));
            }
            app.card(content, tr("查看全部活动", "查看全部活動", "See all activities"), "", () -> {
                dialog.dismiss();
                app.select(3);
            });
            return;
        }
        Notice n = notices.get(selected);
        // Brand artwork takes precedence over any image path.
        if (n.brand) {
            brandArt();
        } else if (!n.image.isEmpty()) {
            app.image(content, n.image, 142, null);
        }
        // Tone text and colour both come from the tone string; an empty or unknown tone gets the
        // default label and colour.
        TextView tone = app.label("—  " + toneLabel(app, n.tone), 12,
                toneColor(app, n.tone), false);
        tone.setLetterSpacing(0.12f);
        tone.setPadding(0, app.dp(6), 0, app.dp(4));
        content.addView(tone);
        if (!n.title.isEmpty()) {
            TextView title = app.label(n.title, 23, app.theme().ink, false);
            title.setTypeface(Typeface.SERIF);
            content.addView(title);
        }
        if (!n.body.isEmpty()) {
            app.text(content, n.body);
        }
        // The link card needs both a label and a target; it dismisses the dialog before routing,
        // so the dismiss listener saves the mute state first.
        if (!n.label.isEmpty() && !n.target.isEmpty()) {
            app.card(content, n.label, "", () -> {
                dialog.dismiss();
                open(app, n.target);
            });
        }
        if (notices.size() > 1) {
            LinearLayout paging = new LinearLayout(app);
            paging.setGravity(Gravity.CENTER);
            paging.addView(NativePlatformChrome.icon(app, 6, 16,
                            tr("上一条", "上一則", "Previous notice"), () -> pick(-1)),
                    new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
            // The counter is 1-based: selected 0 of 3 shows "1 / 3".
            paging.addView(app.label((selected + 1) + " / " + notices.size(),
                    12, app.theme().muted, false));
            paging.addView(NativePlatformChrome.icon(app, 18, 16,
                            tr("下一条", "下一則", "Next notice"), () -> pick(1)),
                    new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
            content.addView(paging, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Always appended last; select(3) is the same tab the "activities" target routes to.
        app.card(content, tr("查看全部活动", "查看全部活動", "See all activities"), "", () -> {
            dialog.dismiss();
            app.select(3);
        });
    }

    private void pick(int direction) {
        rotating = false;
        content.removeCallbacks(turn);
        // Adding the size before the modulo keeps the result non-negative: selected 0, size 3,
        // direction -1 gives (0+3-1)%3 = 2.
        selected = ((selected + notices.size() + direction) % notices.size());
        render();
    }

    private void autoTurn() {
        // Stops the chain if the dialog has closed, the list has shrunk below two, or the user has
        // paged by hand.
        if (!dialog.isShowing() || notices.size() < 2 || !rotating) {
            return;
        }
        selected = (selected + 1) % notices.size();
        render();
        // Reschedules itself, so a single posted Runnable keeps the rotation going.
        content.postDelayed(turn, AUTOPLAY);
    }

    /** 集团信息固有配图：主视觉叠加面纱与字标。 */
    private void brandArt() {
        FrameLayout frame = new FrameLayout(app);
        GradientDrawable frameShape = new GradientDrawable();
        frameShape.setCornerRadius(app.dp(14));
        frameShape.setColor(NativeTheme.alpha(app.theme().ink, 0.06));
        frame.setBackground(frameShape);
        // Clipping to the rounded 14dp background makes the cropped image follow the corners.
        frame.setClipToOutline(true);
        // The artwork is decorative, so it and its children are hidden from accessibility
        // services.
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        ImageView art = new ImageView(app);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        app.loadImage(art, BRAND_LANDSCAPE, 900);
        frame.addView(art, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View veil = new View(app);
        veil.setBackgroundColor(app.theme().veil(0.42));
        frame.addView(veil, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView wordmark = new ImageView(app);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wordmark.setImageDrawable(NativePlatformChrome.brand(app,
                R.drawable.native_wordmark_ink, R.drawable.native_wordmark_gold));
        frame.addView(wordmark, new FrameLayout.LayoutParams(app.dp(150),
                app.dp(54), Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, app.dp(142));
        lp.topMargin = app.dp(4);
        content.addView(frame, lp);
    }

    private String tr(String hans, String hant, String en) {
        // Arguments are simplified Chinese, traditional Chinese, then English; app.t picks one.
        return app.t(hans, hant, en);
    }

    static void open(NativeActivity app, String tab) {
        // Null or empty targets do nothing; known names map to tab indices and any other value is
        // URL-encoded into a portal page link.
        if (tab == null || tab.isEmpty()) {
            return;
        }
        switch (tab) {
            case "tools":
                app.select(1);
                break;
            case "advisors":
            case "discover":
                app.select(2);
                break;
            case "activities":
                app.select(3);
                break;
            case "orders":
                app.select(4);
                break;
            case "journal":
            case "home":
                app.select(0);
                break;
            default:
                app.openLink(android.net.Uri.parse(
                        "https://portal.example/?page=" + Uri.encode(tab)));
        }
    }

    static String toneLabel(NativeActivity app, String tone) {
        // Only "notice" and "urgent" are recognised; anything else, including empty, gets the
        // generic label.
        if ("notice".equals(tone)) {
            return app.t("重要通知", "重要通知", "Important");
        }
        if ("urgent".equals(tone)) {
            return app.t("紧急提醒", "緊急提醒", "Urgent");
        }
        return app.t("梧问公告", "梧問公告", "Wuven notice");
    }

    static int toneColor(NativeActivity app, String tone) {
        // Each tone has one colour for the light theme and one for the dark theme; the default
        // dark colour is the theme accent.
        boolean paper = app.theme().light;
        if ("notice".equals(tone)) {
            return paper ? 0xff8a6d3b : 0xffccbb87;
        }
        if ("urgent".equals(tone)) {
            return paper ? 0xff9c3a24 : 0xffe3a28d;
        }
        return paper ? 0xff2f5a48 : app.theme().accent;
    }

    static String version(List<JSONObject> notices) {
        StringBuilder out = new StringBuilder();
        for (JSONObject n : notices) {
            if (out.length() > 0) {
                // RS 记录分隔符。
                out.append('\u001e');
            }
            for (String field : new String[]{"id", "tone", "image", "linkTarget",
                    "startsAt", "endsAt"}) {
                out.append(n.optString(field, "")).append('\u001f');
            }
            for (String text : new String[]{"title", "body", "linkLabel"}) {
                JSONObject loc = n.optJSONObject(text);
                for (String tag : new String[]{"zh-CN", "zh-TW", "en"}) {
                    // The isNull test makes a JSON null and a missing tag add the same empty
                    // field.
                    out.append(loc != null && !loc.isNull(tag)
                            ? loc.optString(tag, "") : "")
                            .append('\u001f');
                }
            }
        }
        return out.toString();
    }

    static String signature(NativeActivity app) {
        // The signature covers the whole team list, unusable notices included, but is "" unless at
        // least one has a title or body in the current locale.
        List<JSONObject> list = team(app);
        boolean usable = false;
        for (JSONObject n : list) {
            if (!app.presentation().current(n.optJSONObject("title")).isEmpty()
                    || !app.presentation().current(n.optJSONObject("body")).isEmpty()) {
                usable = true;
            }
        }
        return usable ? version(list) : "";
    }

    private static String key(String signature) {
        // Today's local ISO date joined with "|", so a key saved on an earlier day no longer
        // matches and the mute lapses at the day change.
        return LocalDate.now() + "|" + signature;
    }

    static boolean muted(NativeActivity app, String signature) {
        // An empty signature is never muted.
        return !signature.isEmpty() && key(signature).equals(app
                .getSharedPreferences(MUTE_STORE, Context.MODE_PRIVATE)
                .getString(MUTE_KEY, null));
    }

    static void setMuted(NativeActivity app, String signature, boolean mute) {
        android.content.SharedPreferences prefs = app
                .getSharedPreferences(MUTE_STORE, Context.MODE_PRIVATE);
        if (mute) {
            prefs.edit().putString(MUTE_KEY, key(signature)).apply();
        } else if (key(signature).equals(prefs.getString(MUTE_KEY, null))) {
            prefs.edit().remove(MUTE_KEY).apply();
        }
    }

    /** 有效公告自动提示一次；今日静音、本次已提示、维护中或首页不空闲时不打扰。 */
    static void offer(NativeActivity app) {
        String signature = signature(app);
        // Nothing is offered without a usable signature or while the platform is in maintenance.
        if (signature.isEmpty() || app.presentation().maintenance()) {
            return;
        }
        if (SEEN.contains(key(signature)) || muted(app, signature)
                || !app.homeFree()) {
            return;
        }
        // Marked seen before opening, so the prompt appears once per day and set in this process
        // even if the user closes it without muting.
        SEEN.add(key(signature));
        new NativePlatformNotices(app).open(false);
    }

    /** 首页公告条：只展示最高优先级一条，可关闭。 */
    static void strip(NativeActivity app, LinearLayout parent) {
        List<JSONObject> list = team(app);
        if (!list.isEmpty()) {
            JSONObject top = list.get(0);
            List<JSONObject> one = new ArrayList<>();
            one.add(top);
            // The strip's signature covers only the first notice, so a closed strip returns when
            // that notice's fields change or another notice moves to the front.
            String signature = version(one);
            if (!signature.equals(stripClosed)) {
                NativePresentation pres = app.presentation();
                String title = pres.current(top.optJSONObject("title"));
                String body = pres.current(top.optJSONObject("body"));
                String linkLabel = pres.current(top.optJSONObject("linkLabel"));
                String target = top.optString("linkTarget", "");
                // An empty first notice shows no strip at all; later notices are not tried.
                if (title.isEmpty() && body.isEmpty()) {
                    return;
                }
                int tone = toneColor(app, top.optString("tone"));
                LinearLayout band = app.column();
                band.setPadding(app.dp(16), app.dp(6), app.dp(4), app.dp(10));
                band.setBackground(app.glass(16));
                LinearLayout head = new LinearLayout(app);
                head.setGravity(Gravity.CENTER_VERTICAL);
                View bar = new View(app);
                bar.setBackgroundColor(tone);
                head.addView(bar, new LinearLayout.LayoutParams(app.dp(18), app.dp(1)));
                TextView toneText = app.label(toneLabel(app, top.optString("tone")), 12, tone, false);
                toneText.setLetterSpacing(0.13f);
                toneText.setPadding(app.dp(10), 0, 0, 0);
                head.addView(toneText, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                head.addView(NativePlatformChrome.icon(app, 10, 14,
                                app.t("关闭本条公告", "關閉本條公告", "Close this notice"), () -> {
                            // Records the closed signature for later rebuilds and hides the band
                            // in place.
                            stripClosed = signature;
                            band.setVisibility(View.GONE);
                        }),
                        new LinearLayout.LayoutParams(app.dp(44), app.dp(44)));
                band.addView(head);
                if (!title.isEmpty()) {
                    TextView t = app.label(title, 15, app.theme().ink, false);
                    t.setTypeface(Typeface.SERIF);
                    t.setPadding(0, 0, app.dp(12), 0);
                    band.addView(t);
                }
                if (!body.isEmpty()) {
                    TextView b = app.label(body, 13, NativeTheme.alpha(app.theme().ink, 0.8), false);
                    b.setLineSpacing(app.dp(4), 1);
                    b.setPadding(0, app.dp(3), app.dp(12), 0);
                    band.addView(b);
                }
                if (!linkLabel.isEmpty() && !target.isEmpty()) {
                    TextView link = app.label(linkLabel + "  ↗", 13, app.theme().ink, false);
                    link.setMinHeight(app.dp(44));
                    link.setGravity(Gravity.CENTER_VERTICAL);
                    link.setFocusable(true);
                    // Routes straight to the target; unlike the dialog link, there is nothing to
                    // dismiss.
                    link.setOnClickListener(v -> open(app, target));
                    band.addView(link);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = app.dp(10);
                parent.addView(band, lp);
            }
        }
    }

    /**
     * 公告摘要行：最高优先级一条的 标题 · 正文（换行空格化，省略号截断）；
     * 无公告时显示首条常驻信息标题。点开平台公告列表。
     */
    static void row(NativeActivity app, LinearLayout parent) {
        List<JSONObject> list = team(app);
        String digest = "";
        if (!list.isEmpty()) {
            JSONObject top = list.get(0);
            NativePresentation pres = app.presentation();
            // Newlines become spaces so the single-line, ellipsized text shows more; title and
            // body are joined by " · ".
            digest = pres.current(top.optJSONObject("title")).replace('\n', ' ');
            String body = pres.current(top.optJSONObject("body")).replace('\n', ' ');
            if (digest.isEmpty()) {
                digest = body;
            } else if (!body.isEmpty()) {
                digest = digest + "  ·  " + body;
            }
        }
        // With no usable team notice, the first standing notice's title fills the row, so the row
        // always has text.
        if (digest.isEmpty()) {
            digest = NativeStandingNotices.pick(NativeStandingNotices.ALL[0].title, app.locale());
        }
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(app.dp(14), 0, app.dp(12), 0);
        row.setMinimumHeight(app.dp(44));
        GradientDrawable edge = new GradientDrawable();
        edge.setCornerRadius(app.dp(22));
        // Stroke colour: one fixed tint for the littleGuide theme, otherwise ink in light mode and
        // accent in dark mode at slightly different alphas.
        edge.setStroke(app.dp(1), app.theme().littleGuide() ? NativeTheme.alpha(0xf2d9b0, 0.18)
                : NativeTheme.alpha(app.theme().light ? app.theme().ink : app.theme().accent, app.theme().light ? 0.15 : 0.17));
        row.setBackground(app.touchable(edge, 22));
        row.setFocusable(true);
        // The content description carries the full digest because the visible text may be cut off
        // with an ellipsis.
        row.setContentDescription(app.t("平台公告", "平台公告", "Announcements") + app.t("，", "，", ", ") + digest);
        row.setOnClickListener(v -> app.openNotices());
        row.addView(new NativeIcon(app, 9, app.theme().muted),
                new LinearLayout.LayoutParams(app.dp(13), app.dp(13)));
        // The tag text comes from presentation copy, with a localized fallback.
        TextView tag = app.label(app.presentation().copy("home.phoneNoticeLabel",
                app.t("公告", "公告", "NEWS")), 10, app.theme().muted, false);
        tag.setPadding(app.dp(4), 0, app.dp(10), 0);
        row.addView(tag);
        TextView body = app.label(digest, 11, app.theme().muted, false);
        body.setSingleLine(true);
        body.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = app.dp(10);
        parent.addView(row, lp);
    }
}
