/*
 * Builds the Christmas top-up event: a summary card for a hub, and a detail page that loads the
 * event state and renders the tiers, a gift box stage, the prize odds, the member's opening
 * history and the rules. The inner Page holds all mutable state: the loaded JSON, fold flags, the
 * pack whose form is open, typed drafts and a generation counter. Any change rebuilds the whole
 * view tree through draw(). Network replies are checked against the generation token or the page's
 * attachment before they touch views. Opening a box hands control to NativeXmasFilm, which reports
 * back through the Host callbacks; Form edits delivery details, while Meter and Glow are
 * hand-drawn views for the tier shelf and the stage.
 */
package vip.wuven.nativeapp;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The Christmas top-up event page: tiers, gift boxes and prize delivery. */
final class NativeXmasTopup {
    /**
     * One main-looper handler shared by every instance; the delayed retries in send and the short
     * pause in next are posted here, so both run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The host activity: localized strings, requests, image loading, theme and navigation all go
     * through it.
     */
    private final NativeActivity app;
    /**
     * Built once per instance and shared by the card and every Page this instance creates.
     */
    private final NativeMemberSurface ui;

    NativeXmasTopup(NativeActivity app) {
        this.app = app;
        this.ui  = new NativeMemberSurface(app);
    }

    // -- The entry point and its card ------------------------------------------------------

    private String t(String s, String tw, String e) { return app.t(s, tw, e); }

    /** The page title. */
    String title() { return t("圣诞累充好礼", "聖誕累充好禮", "Christmas top-up rewards"); }

    /** The card for the event, or null when it is not visible. */
    View card(JSONObject xmas) { return card(xmas, false); }

    /** Builds the event card; {@code popular} is passed through to the decor. */
    View card(JSONObject xmas, boolean popular) {
        // A missing state or a false or absent "visible" flag gives null, so callers must be ready
        // to place nothing.
        if (xmas == null || !xmas.optBoolean("visible")) return null;
        // Claimable tiers are counted from the parsed tier list and take priority over unopened
        // boxes in the promise line.
        int claimable = NativeXmasTiers.claimable(NativeXmasTiers.parse(xmas));
        int unopened = unopened(xmas);
        // Chooses the promise: claimable tiers first, then unopened boxes, else an empty string.
        // For example, claimable 0 and unopened 2 give "2 gift boxes", while claimable 1 gives "1
        // tier to claim" however many boxes wait. Only the English text switches between singular
        // and plural.
        String promise = claimable > 0
                ? t("可领取 " + claimable + " 档", "可領取 " + claimable + " 檔",
                claimable == 1 ? "1 tier to claim" : claimable + " tiers to claim")
                : unopened > 0
                ? t(unopened + " 个礼包", unopened + " 個禮包",
                unopened == 1 ? "1 gift box" : unopened + " gift boxes") : "";
        // The card's countdown runs to the state's "openUntil" value, the same clock the page's
        // countdown uses.
        NativeXmasDecor.Clock clock = new NativeXmasDecor.Clock(xmas, "openUntil", false, app.locale());
        // Tapping the card runs open(), which leads to the full page.
        return NativeXmasDecor.card(app, ui, NativeXmasRules.banner(app.locale()), title(), promise,
                clock, popular, this::open);
    }

    /** The number of unopened packs in the state. */
    private static int unopened(JSONObject xmas) {
        // A missing or non-array "unopened" entry counts as zero; only the array's length matters
        // here.
        JSONArray list = xmas == null ? null : xmas.optJSONArray("unopened");
        return list == null ? 0 : list.length();
    }

    /** Walk the visitor to the page itself. */
    void open() {
        // The detail builder receives the page's content column; a fresh Page is made for it and
        // loaded with first=true, so a loading line shows until the reply arrives.
        app.detail(title(), "hall", 3, content -> new Page(content).load(true));
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case gives
     * the empty string, as does a null root.
     */
    private static String value(JSONObject root, String key) {
        return root == null || root.isNull(key) ? "" : root.optString(key);
    }

    /**
     * Reads the prize's "name" object keyed by locale and falls back to its "zh-CN" entry when the
     * locale entry is missing or empty. For example, locale "en" with {"zh-CN": "…"} gives the
     * zh-CN text; no name object gives "".
     */
    static String prizeName(JSONObject prize, String locale) {
        JSONObject name = prize == null ? null : prize.optJSONObject("name");
        if (name == null) return "";
        String text = name.optString(locale);
        return text.isEmpty() ? name.optString("zh-CN") : text;
    }

    /**
     * Static, so both Page and Form can use it. The raw server text is first normalized by
     * NativeXmasRules.errorCode; any code not listed below falls to the generic unavailable
     * message.
     */
    static String errorText(NativeActivity app, String raw) {
        return switch (NativeXmasRules.errorCode(raw)) {
            case "sign_in" -> app.t("请先登录。", "請先登入。", "Please sign in first.");
            case "not_open" -> app.t("现在不在拆礼包的时间内。", "現在不在拆禮包的時段內。",
                    "Gift boxes cannot be opened right now.");
            case "no_pack" -> app.t("没有可以拆的礼包了。", "沒有可以拆的禮包了。",
                    "There is no gift box to open.");
            case "locked" -> app.t("这份礼物已在寄送，不能再修改。", "這份禮物已在寄送，不能再修改。",
                    "This gift is already being sent and cannot be changed.");
            case "refund_pending" -> app.t("这笔充值正在申请退款，礼包暂时不能拆。",
                    "這筆儲值正在申請退款，禮包暫時不能拆。",
                    "A refund is being requested for this top-up, so its box cannot be opened yet.");
            case "invalid" -> app.t("请检查填写的内容。", "請檢查填寫的內容。", "Please check what you entered.");
            case "network" -> app.t("网络不太顺畅，请稍后再试。", "網路不太順暢，請稍後再試。",
                    "The connection is unsteady. Please try again shortly.");
            case "busy" -> app.t("有点忙，请稍后再试。", "有點忙，請稍後再試。", "A little busy right now. Please try again shortly.");
            case "not_found" -> app.t("没有找到这个礼包。", "沒有找到這個禮包。", "This gift box was not found.");
            case "in_app" -> app.t("请在网页上参与这个活动。", "請在網頁上參與這個活動。", "Please join this event on the website.");
            case "claimed" -> app.t("这一档已经领取过了。", "這一檔已經領取過了。", "This tier has already been claimed.");
            case "not_reached" -> app.t("还没有达到这一档。", "還沒有達到這一檔。", "This tier has not been reached yet.");
            default -> app.t("活动服务暂时不可用，请稍后再试。", "活動服務暫時無法使用，請稍後再試。",
                    "The event is unavailable for a moment. Please try again shortly.");
        };
    }

    /**
     * Maps a pack's "fulfil" value to its tag text; an empty or unknown value reads as still
     * processing.
     */
    private String stateLabel(String state) {
        return switch (state) {
            case "awaiting_info" -> t("待填写资料", "待填寫資料", "Details needed");
            case "submitted" -> t("已提交，等待寄送", "已送出，等待寄送", "Details sent, waiting to ship");
            case "sent" -> t("已寄出", "已寄出", "Sent");
            case "auto" -> t("已存入钱包", "已存入錢包", "In your wallet");
            case "cancelled" -> t("已取消", "已取消", "Cancelled");
            case "voided" -> t("已随退款撤回", "已隨退款撤回", "Withdrawn with the refund");
            case "none" -> t("已收下", "已收下", "Received");
            default -> t("处理中", "處理中", "Processing");
        };
    }

    /**
     * Known payout method codes get localized names; any other code returns the fallback, which
     * every caller here passes as the code itself.
     */
    private String methodLabel(String method, String fallback) {
        return switch (method) {
            case "alipay" -> t("支付宝", "支付寶", "Alipay");
            case "wechat" -> t("微信", "微信", "WeChat Pay");
            case "paypal" -> "PayPal";
            case "bank" -> t("银行转账", "銀行轉帳", "Bank transfer");
            case "other" -> t("其他", "其他", "Other");
            default -> fallback;
        };
    }

    // -- The page ---------------------------------------------------------------------------

    private final class Page implements NativeXmasFilm.Host {
        /**
         * The content column handed over by the detail screen; Page owns its children and clears
         * them at the start of every draw.
         */
        private final LinearLayout body;
        /**
         * Pack id to its history row, rebuilt in each draw and read after layout to scroll a
         * requested pack into view.
         */
        private final Map<String, View>    packviews = new HashMap<>();

        /**
         * The signed-in member's userId when it starts with "member:", otherwise empty. Claiming,
         * topping up and member requests all check this prefix.
         */
        private String  owner = "";
        /**
         * Bumped by each load; a reply whose captured token no longer matches is dropped, so only
         * the newest load can draw.
         */
        private int     generation;
        /**
         * The last successful event reply, replaced as a whole on every load. It stays null until
         * the first load succeeds, which begin guards against.
         */
        private JSONObject state;
        /**
         * Open or closed state of the three folds, kept here so a redraw does not collapse them.
         */
        private boolean historyOpen;
        private boolean prizesOpen;
        private boolean rulesOpen;
        /**
         * Stays false until the first attach, so that attach does not start a second load next to
         * the load(true) that open() already runs.
         */
        private boolean seen;
        /**
         * The opening animation in progress. While it is open, reattaching does not reload and
         * begin/start refuse a second opening.
         */
        private NativeXmasFilm film;
        /**
         * Id of the pack whose delivery form is shown, or empty; only one form can be open at a
         * time.
         */
        private String formFor = "";
        /**
         * A one-shot pack id consumed by the next draw, which scrolls to that pack instead of
         * restoring the old offset.
         */
        private String scrollTo = "";
        /**
         * Typed form values keyed "packId/field", kept across redraws and reloads so a rebuild
         * never loses what the member typed; the chosen payout method is stored here too.
         */
        private final Map<String, String> draft = new HashMap<>();
        /**
         * Reparsed from state in every draw. An empty list means the per-top-up box mode, which
         * changes the stage wording, the fact strip and the rules.
         */
        private List<NativeXmasTiers.Tier> tiers = new ArrayList<>();
        /**
         * Set while a tier claim is in flight so a second tap cannot send another claim.
         */
        private boolean claiming;
        /**
         * A one-shot message shown under the tiers on the next draw and then cleared; noticeWarns
         * picks the error colour instead of gold.
         */
        private boolean noticeWarns;
        private String notice = "";
        /**
         * The frame holding the gift box, set during draw and used by the hero's scroll action; it
         * stays null when the event is not visible.
         */
        private View stage;

        Page(LinearLayout body) {
            this.body = body;
            // Coming back to the page, for example from the wallet or sign-in, triggers a quiet
            // reload so counts and states are current.
            body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                    // Skipped on the first attach and while an opening film is playing, so the
                    // film's page is not rebuilt underneath it.
                    if (seen && (film == null || !film.open())) load(false);
                    seen = true;
                }

                public void onViewDetachedFromWindow(View v) { }
            });
        }

        /**
         * Async callbacks use this to skip work once the page has left the window or the activity
         * is gone.
         */
        boolean visible() { return body.isAttachedToWindow() && !app.isDestroyed(); }

        /**
         * With first=true the old content is replaced by a loading line and a failure shows a
         * retry button; with first=false the current view stays and failures are silent.
         */
        void load(boolean first) {
            // Captured before any request, so a load started later makes this one's replies stale.
            final int token = ++generation;
            if (first) { body.removeAllViews(); app.text(body, t("正在打开活动…", "正在載入活動…", "Opening the event…")); }
            // Resolves the signed-in member first, then reads the event as that member or anonymously.
            app.get("/api/me", me -> {
                // Drops a reply from an older load or one arriving after the activity ended.
                if (token != generation || app.isDestroyed()) return;
                JSONObject user = me.optJSONObject("user");
                // A 5xx status or a reply with no "user" key counts as failure, while a "user" key
                // holding null means an anonymous visitor. For example, {"user": null} leads to
                // the anonymous event read.
                if (me.optInt("_httpStatus") >= 500 || !me.has("user")) { failed(first); return; }
                owner = user == null ? "" : user.optString("userId");
                // Only a "member:" id reads the event through memberRequest; any other id is reset
                // to empty and the event is read anonymously.
                if (owner.startsWith("member:")) {
                    app.memberRequest(owner, "GET", "/api/xmas-topup", null,
                            result -> loaded(token, result, first), error -> failed(first));
                    return;
                }
                owner = "";
                app.get("/api/xmas-topup", result -> loaded(token, result, first), error -> failed(first));
            }, error -> failed(first));
        }

        /**
         * Stale or post-destroy replies are ignored; any status but 200 goes to failed.
         */
        private void loaded(int token, JSONObject result, boolean first) {
            if (token != generation || app.isDestroyed()) return;
            if (result.optInt("_httpStatus") != 200) { failed(first); return; }
            // The stamped reply replaces the whole state before drawing, so every section reads
            // the same snapshot.
            state = NativeXmasDecor.stamped(result);
            draw();
        }

        /**
         * Only a first load shows an error; a quiet reload that fails leaves the previous state on
         * screen.
         */
        private void failed(boolean first) {
            if (!first || app.isDestroyed()) return;
            body.removeAllViews();
            // "unavailable" is not among errorText's listed codes, so this shows the generic
            // message.
            app.text(body, errorText(app, "unavailable"));
            // Retrying runs another first load, which shows the loading line again.
            ui.add(body, ui.button(t("重新读取", "重新讀取", "Try again"), false, 12, () -> load(true)), 6, 0);
        }

        /**
         * Rebuilds the whole page from state and the Page fields. The order is hero, tiers when
         * present, stage, a section break, prizes, history for signed-in members and rules.
         */
        private void draw() {
            ScrollView scroller = scroller();
            // Read before the views are removed, because clearing the body shrinks the content and
            // would reset the scroll position.
            int offset = scroller == null ? 0 : scroller.getScrollY();
            body.removeAllViews();
            // Rows are rebuilt below, so stale views must not remain as scroll targets.
            packviews.clear();
            stage = null;
            // A hidden event gets only a short heading and a way back, and the scroll restore
            // below is skipped.
            if (!state.optBoolean("visible")) {
                app.heading(body, t("活动暂时没有打开", "活動暫時沒有開放", "This event is not open right now"), "");
                ui.add(body, ui.button(t("看看全部活动", "看看全部活動", "See all events"), false, 12, app::back), 8, 0);
                return;
            }

            hero();
            // The field is assigned here because stage(), prizes wording and rules() read it later
            // in this same draw; tiers() only runs when the list is non-empty.
            if (!(tiers = NativeXmasTiers.parse(state)).isEmpty()) tiers();
            stage();
            NativeMystic.section(app, body, 24);
            prizes();
            if (state.optBoolean("signedIn")) history();
            rules();

            // Brings a requested pack into view, or else keeps the previous reading position.
            if (scroller != null) {
                // Consumed before posting, so a later draw does not scroll to the same pack again.
                String target = scrollTo;
                scrollTo = "";
                // Posted so it runs after layout, when top() and the rebuilt rows have real
                // positions.
                scroller.post(() -> {
                    // If the requested pack has no row (for example, it is no longer in the
                    // history), the saved offset is restored instead. A found pack lands 80dp
                    // below the top edge, never above zero.
                    View view = target.isEmpty() ? null : packviews.get(target);
                    if (view != null)
                        scroller.smoothScrollTo(0, Math.max(0, top(view) - app.dp(80)));
                    else scroller.scrollTo(0, offset);
                });
            }
        }

        /**
         * Walks up the parent chain; returns null when the page is not inside a ScrollView, and
         * then every scroll step is skipped.
         */
        private ScrollView scroller() {
            ViewParent parent = body.getParent();
            while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
            return (ScrollView) parent;
        }

        /** The offset of a view inside the page, plus the page's own top. */
        private int top(View view) {
            // For example, a row at top 40 inside a fold at top 600, with the body at 20, gives
            // 660. The walk stops at the body, or at null when the view is not below it.
            int result = 0;
            View current = view;
            while (current != null && current != body) {
                result += current.getTop();
                current = current.getParent() instanceof View v ? v : null;
            }
            return result + body.getTop();
        }

        // -- The hero: image, title and countdown ------------------------------------------------

        private void hero() {
            // The hero's action scrolls so the gift box stage sits 12dp below the top edge; it
            // does nothing until stage() has set the frame.
            FrameLayout hero = NativeXmasDecor.hero(app, ui,
                    NativeXmasRules.banner(app.locale()), title(),
                    () -> {
                        // Scrolls down to the gift box stage.
                        ScrollView scroller = scroller();
                        if (scroller != null && stage != null)
                            scroller.smoothScrollTo(0, Math.max(0, top(stage) - app.dp(12)));
                    });
            ui.add(body, hero, 4, 0);
            // Counts down to the same "openUntil" value as the card's clock.
            ui.add(body, new NativeXmasDecor.Countdown(app, ui,
                    new NativeXmasDecor.Clock(state, "openUntil", false, app.locale())), 6, 0);
            ui.add(body, NativeMystic.countdownLine(app), 0, 0);
        }

        // -- The gift box stage --------------------------------------------------------------------

        private boolean openable() {
            // Opening needs sign-in, the server's "canOpen" flag and the unopened count; this one
            // answer drives the box's tap handling, its badge, the open button and the begin
            // guard.
            return NativeXmasRules.openable(state.optBoolean("signedIn"),
                    state.optBoolean("canOpen"), unopened(state));
        }

        private void stage() {
            // Read once, so the badge, hint line and actions all show the same count.
            int unopened = unopened(state);
            String windowState = state.optString("windowState");
            boolean openable = openable();
            boolean signedIn = state.optBoolean("signedIn");

            // Sized from the screen width less the page margins, and smaller when tiers sit above.
            int screen = app.getResources().getConfiguration().screenWidthDp - 32;
            // Tiers above leave less room. On a 392dp-wide screen, the available 360dp gives
            // round(360 × 0.46) = 166dp with tiers (cap 180) and 216dp without (cap 240); a 600dp
            // screen hits the caps.
            boolean makingRoom = !tiers.isEmpty();
            int card = app.dp(Math.min(
                    makingRoom ? Math.round(screen * 0.46f) : Math.round(screen * 0.60f),
                    makingRoom ? 180 : 240));
            // With still mode or low motion, the floating and breathing loop is never started.
            boolean still = NativeChristmas.still() || app.presentation().motionLow();

            FrameLayout stage = new FrameLayout(app);
            // Clipping is off here and on the outer frame so the glow, the shadow and the lifted
            // box can spill past the card square.
            stage.setClipChildren(false);

            // A warm pool of light behind the box that fades out towards its edges.
            Glow outer = new Glow(
                    new int[] { 0x66F3D48F, 0x26D8A14A, 0x00D8A14A, 0x00D8A14A },
                    new float[] { 0f, 0.42f, 0.68f, 1f }, 0.5f, 0.52f, false);
            // 96% of the card's width with a 2% left margin centres the glow horizontally; it is
            // shorter than the card and starts 4% down.
            FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(
                    Math.round(card * 0.96f), Math.round(card * 0.86f));
            outerParams.leftMargin = Math.round(card * 0.02f);
            outerParams.topMargin  = Math.round(card * 0.04f);
            stage.addView(outer, outerParams);

            // A soft shadow under the box so it reads as standing on something.
            Glow plinth = new Glow(
                    new int[] { 0x73000000, 0 }, new float[] { 0f, 1f },
                    0.5f, 0.5f, true);
            // A wide, flat ellipse pinned to the bottom centre, 68% of the card's width and 7% of
            // its height.
            FrameLayout.LayoutParams plinthParams = new FrameLayout.LayoutParams(
                    Math.round(card * 0.68f), Math.round(card * 0.07f), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            plinthParams.bottomMargin = Math.round(card * 0.02f);
            stage.addView(plinth, plinthParams);

            ImageView gift = new ImageView(app);
            gift.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The closed box art is loaded whether or not it can be opened; only its colour filter
            // and touch handling differ.
            app.loadImage(gift, "asset:xmas-gift-closed.webp", 720);
            gift.setContentDescription(t("拆开一个礼包", "拆開一個禮包", "Open a gift box"));
            if (!openable) {
                // Slightly desaturated and dimmed while nothing can be opened.
                ColorMatrix monochrome = new ColorMatrix();
                // Saturation is reduced first, then each colour channel is scaled to 90% with
                // alpha untouched, so the box looks duller and darker but stays opaque.
                monochrome.setSaturation(0.82f);
                ColorMatrix dim = new ColorMatrix();
                dim.setScale(0.9f, 0.9f, 0.9f, 1f);
                monochrome.postConcat(dim);
                gift.setColorFilter(new ColorMatrixColorFilter(monochrome));
                // Hidden from accessibility, since there is nothing to do with it in this state.
                gift.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else {
                // Tappable, with a small press-in while held.
                gift.setFocusable(true);
                // Goes through begin(), which checks again that nothing is playing and the state
                // still allows opening.
                gift.setOnClickListener(click -> begin());
                gift.setOnTouchListener((view, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(120).start();
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still fires after the press animation.
                    return false;
                });
            }
            // The box fills the whole card square; the glow, shadow and badge are placed relative
            // to that square.
            stage.addView(gift, new FrameLayout.LayoutParams(card, card));

            // The count badge only shows when there is something to open.
            if (openable) {
                TextView badge = new TextView(app);
                // Shows the unopened count read at the start of this method.
                badge.setText(String.valueOf(unopened));
                badge.setTextSize(19);
                badge.setTextColor(0xFFFFF4DC);
                badge.setTypeface(Typeface.create("serif", Typeface.NORMAL));
                badge.setGravity(Gravity.CENTER);
                badge.setMinWidth(app.dp(42));
                badge.setPadding(app.dp(10), 0, app.dp(10), 0);
                GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xFFB8323A, 0xFF7C1520 });
                // A 999dp radius rounds the badge into a pill at any height.
                surface.setCornerRadius(app.dp(999));
                surface.setStroke(Math.max(1, app.dp(1)), 0x80F3D48F);
                badge.setBackground(surface);
                badge.setElevation(app.dp(4));
                // Hidden from accessibility because the hint line below states the same count.
                badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, app.dp(42),
                        Gravity.END | Gravity.TOP);
                badgeParams.topMargin   = Math.round(card * 0.08f);
                badgeParams.rightMargin = Math.round(card * 0.06f);
                stage.addView(badge, badgeParams);
            }

            // Animates only a box that can be opened; a dimmed box stays still.
            if (openable && !still) breathe(stage, gift, outer);

            FrameLayout frame = new FrameLayout(app);
            frame.setClipChildren(false);
            // The card-sized stage is centred in a full-width frame that is exactly one card tall.
            frame.addView(stage, new FrameLayout.LayoutParams(card, card, Gravity.CENTER_HORIZONTAL));
            LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, card);
            stageParams.setMargins(0, app.dp(16), 0, app.dp(6));
            body.addView(frame, stageParams);
            // The hero's action scrolls to this frame rather than to the inner stage.
            this.stage = frame;

            // The hint line is chosen in priority order: upcoming start time, signed out, unopened
            // boxes (shorter wording when tiers exist), ended or off, tier mode, and the
            // per-top-up default. Only unopened boxes turn it gold and larger.
            String line;
            boolean gold = false;
            if ("upcoming".equals(windowState)) {
                // The start time comes from "startsAt" and is formatted by NativeXmasRules; an
                // empty value gives whatever that formatter makes of it.
                String when = NativeXmasRules.when(value(state, "startsAt"), app.locale(), true);
                line = t("活动 " + when + " 开始。", "活動 " + when + " 開始。", "The event starts " + when + ".");
            } else if (!signedIn) line = !tiers.isEmpty()
                    ? t("登录后，累计充值达到的档位可以领取奖励。", "登入後，累計儲值達到的檔位可以領取獎勵。",
                    "Sign in to claim the tiers your top-ups reach.")
                    : t("登录后，充值得到的礼包会放在这里。", "登入後，儲值得到的禮包會放在這裡。",
                    "Sign in and the gift boxes from your top-ups will be here.");
            else if (unopened > 0 && !tiers.isEmpty()) {
                line = t("未拆礼包 " + unopened + " 个", "未拆禮包 " + unopened + " 個",
                        unopened == 1 ? "1 unopened gift box" : unopened + " unopened gift boxes");
                gold = true;
            } else if (unopened > 0) {
                line = t("你有 " + unopened + " 个礼包待拆", "你有 " + unopened + " 個禮包待拆",
                        unopened == 1 ? "You have 1 gift box to open" : "You have " + unopened + " gift boxes to open");
                gold = true;
            } else if ("ended".equals(windowState) || "off".equals(windowState))
                line = t("活动已结束，这里保留你拆过的礼包。", "活動已結束，這裡保留你拆過的禮包。",
                        "The event has ended. The boxes you opened stay here.");
            else if (!tiers.isEmpty())
                line = t("领取档位奖励后，圣诞礼包会放在这里。", "領取檔位獎勵後，聖誕禮包會放在這裡。",
                        "Gift boxes from the tiers you claim wait here.");
            else
                line = t("活动期间每充值一次，就能来这里拆一个礼包。", "活動期間每儲值一次，就能來這裡拆一個禮包。",
                        "Each time you top up during the event, a gift box waits for you here.");

            TextView hint = ui.text(line, gold ? 16 : 14,
                    gold ? NativeMemberSurface.GOLD : NativeMemberSurface.MUTED, gold);
            hint.setGravity(Gravity.CENTER);
            hint.setLineSpacing(app.dp(2), 1f);
            // Legible over the artwork without a panel.
            hint.setShadowLayer(app.dp(6), 0, app.dp(1), 0xD9000000);
            ui.add(body, hint, 0, 10);

            // Visitors get sign-in and registration; members get opening and topping up.
            LinearLayout actions = ui.row();
            if (!signedIn) {
                // After sign-in, control returns to this event page through open().
                pair(actions, ui.button(t("登录", "登入", "Sign in"), true, 12,
                        () -> app.openHomeSignIn(NativeXmasTopup.this::open)));
                pair(actions, ui.button(t("注册账号", "註冊帳號", "Create an account"), false, 12,
                        app::openRegistration));
            } else {
                // The open button appears only when opening is possible; tapping it takes the same
                // path as tapping the box.
                if (openable) pair(actions, ui.button(t("拆开礼包", "拆開禮包", "Open a gift box"), true, 12, this::begin));
                // Topping up is offered only while the window is "live", and it becomes the
                // primary button when nothing can be opened.
                if ("live".equals(windowState)) pair(actions, ui.button(t("去充值", "去儲值", "Top up"), !openable, 12, this::topUp));
            }
            // A signed-in member who can neither open nor top up gets no action row at all.
            if (actions.getChildCount() > 0) ui.add(body, actions, 0, 12);

            LinearLayout strip = ui.column();
            ui.padding(strip, 14, 10, 14, 4);
            strip.setBackground(app.glass(14));
            // "minTopupMinor" is in minor units and shown through NativeXmasRules.coins; zero or
            // absent means any amount qualifies.
            long floor = state.optLong("minTopupMinor");
            if (!tiers.isEmpty())
                fact(strip, t("累计充值达到对应档位，可领取该档奖励，每档每人一次",
                        "累計儲值達到對應檔位，可領取該檔獎勵，每檔每人一次",
                        "Reach a tier with your top-ups and claim its reward, once per tier"));
            else if (floor > 0)
                fact(strip, t("单次充值满 " + NativeXmasRules.coins(floor) + " 梧币得一个礼包",
                        "單次儲值滿 " + NativeXmasRules.coins(floor) + " 梧幣得一個禮包",
                        "A single top-up of " + NativeXmasRules.coins(floor) + " Wu Coins or more brings a gift box"));
            else
                fact(strip, t("任意金额的充值都能得到礼包", "任意金額的儲值都能得到禮包", "A top-up of any amount brings a gift box"));
            // The daily cap only applies to the per-top-up box mode, so it is hidden when tiers
            // exist.
            int cap = state.optInt("packsPerUserPerDay");
            if (cap > 0 && tiers.isEmpty()) fact(strip,
                    t("每天最多得 " + cap + " 个礼包", "每天最多得 " + cap + " 個禮包",
                            "Up to " + cap + " gift boxes a day"));
            String endsAt = value(state, "endsAt");
            String openUntil = value(state, "openUntil");
            // The top-up deadline fact shows only when "endsAt" is set; the wording depends on the
            // tier mode.
            if (!endsAt.isEmpty()) fact(strip, !tiers.isEmpty()
                    ? t("累计充值截至 " + NativeXmasRules.when(endsAt, app.locale(), true),
                    "累計儲值截至 " + NativeXmasRules.when(endsAt, app.locale(), true),
                    "Top-ups count until " + NativeXmasRules.when(endsAt, app.locale(), true))
                    : t("充值截至 " + NativeXmasRules.when(endsAt, app.locale(), true),
                    "儲值截至 " + NativeXmasRules.when(endsAt, app.locale(), true),
                    "Top-ups count until " + NativeXmasRules.when(endsAt, app.locale(), true)));
            // The opening deadline gets its own fact only when it differs from the top-up
            // deadline.
            if (!openUntil.isEmpty() && !openUntil.equals(endsAt))
                fact(strip, t("礼包可拆到 " + NativeXmasRules.when(openUntil, app.locale(), true),
                        "禮包可拆到 " + NativeXmasRules.when(openUntil, app.locale(), true),
                        "Boxes can be opened until " + NativeXmasRules.when(openUntil, app.locale(), true)));
            ui.add(body, strip, 0, 0);
        }

        /**
         * Every button gets an equal share of the row; each one after the first also gets a 10dp
         * start gap.
         */
        private void pair(LinearLayout row, View button) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (row.getChildCount() > 0) params.setMarginStart(app.dp(10));
            row.addView(button, params);
        }

        /**
         * Each fact is a small gold dot beside muted text that wraps in the remaining width.
         */
        private void fact(LinearLayout strip, String text) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            View dot = new View(app);
            dot.setBackground(ui.shape(NativeMemberSurface.GOLD, 0, 3));
            LinearLayout.LayoutParams bullet = new LinearLayout.LayoutParams(app.dp(5), app.dp(5));
            // The 7dp top margin lines the 5dp dot up with the first text line rather than the
            // row's centre.
            bullet.setMargins(app.dp(2), app.dp(7), app.dp(10), 0);
            row.addView(dot, bullet);
            TextView line = ui.text(text, 13, NativeMemberSurface.MUTED, false);
            line.setLineSpacing(app.dp(2), 1f);
            row.addView(line, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ui.add(strip, row, 0, 6);
        }

        /**
         * breathe runs before the frame is added to the body, so the attach callback below starts
         * the loops once the stage joins the window.
         */
        private void breathe(View frame, View gift, View glow) {
            // The box floats up and down while its glow pulses.
            ObjectAnimator lift = ObjectAnimator.ofFloat(gift, View.TRANSLATION_Y, 0f, -app.dp(6));
            // The glow fades to 62% and shrinks to 95% in time with the lift.
            ObjectAnimator breath = ObjectAnimator.ofPropertyValuesHolder(glow,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.62f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.95f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.95f));
            for (ObjectAnimator motion : new ObjectAnimator[] { lift, breath }) {
                // Both loops share one duration, so the lift and the glow pulse stay in step.
                motion.setDuration(2100);
                motion.setRepeatMode(ValueAnimator.REVERSE);
                motion.setRepeatCount(ValueAnimator.INFINITE);
                // Symmetric, so the reversing loop never shows a jump.
                motion.setInterpolator(new PathInterpolator(0.42f, 0f, 0.58f, 1f));
            }
            // Runs only while the stage is attached to a window.
            frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Each draw builds a new stage; the old one is detached when the body is cleared,
                // which cancels its loops.
                public void onViewAttachedToWindow(View v) { lift.start(); breath.start(); }
                public void onViewDetachedFromWindow(View v) { lift.cancel(); breath.cancel(); }
            });
        }

        // -- What is up for grabs, with the chance behind each one -------------------------------

        private void prizes() {
            // The whole section is left out when there are no prizes.
            JSONArray prizes = state.optJSONArray("prizes");
            if (prizes == null || prizes.length() == 0) return;

            // The fold's title carries the prize count, and its open state survives redraws
            // through prizesOpen.
            LinearLayout folded = NativeXmasDecor.fold(app, ui, spaced(24),
                    t("查看全部礼物和机会（" + prizes.length() + " 种）", "查看全部禮物和機會（" + prizes.length() + " 種）",
                            "See every gift and its chance (" + prizes.length() + ")"),
                    prizesOpen, open -> prizesOpen = open);
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.optJSONObject(i);
                if (prize == null) continue;

                // Only "open" counts as available; "today_out" reads as given out for today, and
                // any other value as given out for good.
                String stop = value(prize, "state");
                boolean live = "open".equals(stop);
                String note = live ? "" : "today_out".equals(stop)
                        ? t("今日已发完", "今日已發完", "All given today")
                        : t("已发完", "已發完", "All given");
                // The row's chance comes from "chanceBps" through NativeXmasRules.chance;
                // unavailable prizes are styled by the live flag.
                ui.add(folded, NativeXmasDecor.prizeRow(app, ui,
                        art(value(prize, "kind")),
                        prizeName(prize, app.locale()), note,
                        NativeXmasRules.chance(prize.optLong("chanceBps")), live), 0, 6);
            }
            TextView note = ui.text(t("数字是拆开时得到这份礼物的机会，按目前还能发出的礼物计算；发完的不再计入，其余随之调整。",
                    "數字是拆開時得到這份禮物的機會，按目前還能發出的禮物計算；發完的不再計入，其餘隨之調整。",
                    "Each figure is the chance of that gift when you open a box, among the gifts still available; when one runs out the others adjust."),
                    12, NativeMemberSurface.MUTED, false);
            note.setLineSpacing(app.dp(2), 1f);
            ui.padding(note, 4, 2, 4, 0);
            ui.add(folded, note, 0, 0);
        }

        /**
         * Adds an empty column to the body with the given top margin and returns it for a fold to
         * be built inside.
         */
        private LinearLayout spaced(int top) {
            LinearLayout column = ui.column();
            ui.add(body, column, top, 0);
            return column;
        }

        /**
         * Prize artwork chosen by kind through NativeXmasRules; it is decorative, so accessibility
         * skips it.
         */
        private ImageView art(String kind) {
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            app.loadImage(image, NativeXmasRules.prizeArt(kind), 360);
            return image;
        }

        // -- What has been opened ---------------------------------------------------------------

        private void history() {
            // Left out when there is no history; history() itself only runs for signed-in members.
            JSONArray entries = state.optJSONArray("history");
            if (entries == null || entries.length() == 0) return;

            NativeXmasDecor.heading(ui, body, t("我拆过的礼包", "我拆過的禮包", "Boxes I opened"));
            LinearLayout folded = null;
            // The first three entries go straight into the body, and from index 3 on they go into
            // a fold created when the loop reaches that index.
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                // For example, with five entries, entries 0 to 2 are always visible and entries 3
                // and 4 sit behind "See all (5)".
                if (i == 3) {
                    // Keeps the fold open when the form being edited sits inside it.
                    for (int j = 3; j < entries.length(); j++) {
                        JSONObject older = entries.optJSONObject(j);
                        // If the open form belongs to a folded entry, the fold is forced open so
                        // the form is not hidden.
                        if (older != null && !formFor.isEmpty()
                                && formFor.equals(value(older, "id"))) historyOpen = true;
                    }
                    folded = NativeXmasDecor.fold(app, ui, spaced(2),
                            t("查看全部（" + entries.length() + " 个）", "查看全部（" + entries.length() + " 個）",
                            "See all (" + entries.length() + ")"), historyOpen, open -> historyOpen = open);
                }
                // Entries before the fold exists are added to the body itself.
                pack(entry, folded == null ? body : folded);
            }
        }

        private void pack(JSONObject entry, LinearLayout parent) {
            String id = value(entry, "id");
            JSONObject prize = entry.optJSONObject("prize");
            // An entry without a prize is treated as kind "none".
            String kind  = prize == null ? "none" : value(prize, "kind");
            String state = value(entry, "fulfil");
            // due means details are still needed; filled means the prize kind is delivered by hand
            // and its details can still be entered or changed.
            boolean due    = "awaiting_info".equals(state);
            // For example, a delivered kind in state "submitted" is filled but not due, so it
            // shows the change link instead of the fill-in button.
            boolean filled = NativeXmasRules.delivery(kind) && (due || "submitted".equals(state));

            LinearLayout row = ui.column();
            ui.padding(row, 6, 8, 12, 10);
            row.setBackground(app.glass(16));

            LinearLayout head = ui.row();
            head.setGravity(Gravity.TOP);
            head.addView(art(kind), new LinearLayout.LayoutParams(app.dp(40), app.dp(40)));
            LinearLayout words = ui.column();
            words.addView(ui.serif(prizeName(prize, app.locale()), 15));
            // The detail line joins the opening time and the top-up amount, with a refund note
            // when "refunded" is true.
            String basis = NativeXmasRules.when(value(entry, "openedAt"), app.locale(), false)
                    + " · " + t("充值 " + NativeXmasRules.coins(entry.optLong("topupMinor")) + " 梧币",
                    "儲值 " + NativeXmasRules.coins(entry.optLong("topupMinor")) + " 梧幣",
                    NativeXmasRules.coins(entry.optLong("topupMinor")) + " Wu Coins top-up");
            if (entry.optBoolean("refunded")) basis += " · " + t("这笔充值已退款", "這筆儲值已退款",
                    "This top-up was refunded");
            TextView detail = ui.text(basis, 12, NativeMemberSurface.MUTED, false);
            detail.setLineSpacing(app.dp(2), 1f);
            detail.setPadding(0, app.dp(4), 0, app.dp(6));
            words.addView(detail);
            // Withdrawn states (cancelled or voided) show muted; every other state is gold.
            TextView tag = ui.text(stateLabel(state), 12,
                    "cancelled".equals(state) || "voided".equals(state)
                            ? NativeMemberSurface.MUTED : NativeMemberSurface.GOLD, false);
            ui.padding(tag, 10, 3, 10, 4);
            // Only a due pack gets a tinted fill and gold border; the others get a transparent
            // fill with the plain line colour.
            tag.setBackground(ui.shape(due ? NativeTheme.alpha(NativeMemberSurface.GOLD, 0.14) : 0,
                    due ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 999));
            words.addView(tag, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            grow.setMarginStart(app.dp(10));
            head.addView(words, grow);
            row.addView(head);

            // The delivery details on file.
            JSONObject delivery = entry.optJSONObject("delivery");
            // Saved delivery lines are listed under the pack unless its form is open, since the
            // form shows the same data as inputs.
            JSONArray lines = delivery == null ? null : delivery.optJSONArray("lines");
            if (lines != null && !formFor.equals(id)) {
                LinearLayout tail = ui.column();
                // Indented to line up with the text beside the icon.
                ui.padding(tail, 50, 6, 0, 0);
                for (int i = 0; i < lines.length(); i++) {
                    String view = lines.optString(i);
                    // For a cash delivery, the first line holds a method code and is shown as its
                    // label.
                    if ("cash".equals(value(delivery, "kind")) && i == 0)
                        view = methodLabel(view, view);
                    TextView line = ui.text(view, 13, NativeMemberSurface.MUTED, false);
                    tail.addView(line);
                }
                row.addView(tail);
            }

            // The fill-in button or change link appears only for editable packs and never while
            // that pack's form is open.
            if (filled && !formFor.equals(id)) {
                LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fill.topMargin = app.dp(10);
                fill.setMarginStart(app.dp(50));
                if (due) row.addView(ui.button(t("填写资料", "填寫資料", "Fill in details"),
                        true, 12, () -> showForm(id)), fill);
                else {
                    TextView edit = ui.text(t("修改资料", "修改資料", "Change details"), 14,
                            NativeMemberSurface.GOLD, true);
                    edit.setMinHeight(app.dp(40));
                    edit.setGravity(Gravity.CENTER_VERTICAL);
                    ui.click(edit, "", () -> showForm(id));
                    // Unlike the full-width fill-in button, the change link is only as wide as its
                    // text.
                    fill.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    row.addView(edit, fill);
                }
            }

            // The form is attached only if the pack is still editable; if the reloaded state shows
            // it as sent, no form appears even though formFor still matches.
            if (filled && formFor.equals(id)) new Form(entry, kind).attach(row);
            ui.add(parent, row, 0, 8);
            // Registered after the row is added so a scrollTo request can find it after layout.
            packviews.put(id, row);
        }

        private void showForm(String id) {
            // Setting this closes any other form, while that form's drafts stay in the map.
            formFor = id;
            // The redraw scrolls back to the pack whose form just opened.
            scrollTo = id;
            draw();
        }

        // -- Tiers ------------------------------------------------------------------------------

        private void tiers() {
            // The progress figure comes from NativeXmasTiers.progress; visitors are shown zero.
            long reached = NativeXmasTiers.progress(state);
            boolean signedIn = state.optBoolean("signedIn");
            String locale = app.locale();

            LinearLayout shelf = ui.column();
            ui.padding(shelf, 16, 14, 16, 12);
            shelf.setBackground(app.glass(16));

            // Members see their progress line as the heading; visitors see a general invitation
            // instead.
            String head = signedIn
                    ? NativeXmasTiers.progressLine(reached, locale)
                    : t("累计充值达到档位，可领取对应奖励", "累計儲值達到檔位，可領取對應獎勵",
                    "Reach a tier with your top-ups to claim its reward");
            TextView word = ui.serif(head, signedIn ? 19 : 16);
            word.setTextColor(NativeMemberSurface.GOLD);
            word.setAccessibilityHeading(true);
            ui.add(shelf, word, 0, 2);

            // Visitors get a meter with zero progress, so no tier dot fills.
            Meter meter = new Meter(tiers, signedIn ? reached : 0);
            // The meter reads out the same line as the heading.
            meter.setContentDescription(head);
            ui.add(shelf, meter, 10, 0);
            // Set after ui.add, which is what gives the meter its layout params.
            meter.getLayoutParams().height = app.dp(40);

            ui.add(body, shelf, 16, 2);

            // Tier rows go straight into the body under the shelf, not into the shelf itself.
            for (NativeXmasTiers.Tier tier : tiers) tierRow(tier, signedIn ? reached : 0, signedIn);

            // The notice shows once and is then cleared, so the next draw does not repeat it.
            if (!notice.isEmpty()) {
                TextView line = ui.text(notice, 13,
                        noticeWarns ? app.theme().error() : NativeMemberSurface.GOLD, !noticeWarns);
                line.setGravity(Gravity.CENTER);
                ui.add(body, line, 10, 0);
                String announce = notice;
                // Announced after a post, so the line is attached before the announcement is made.
                line.post(() -> line.announceForAccessibility(announce));
                notice = "";
            }
        }

        private void tierRow(NativeXmasTiers.Tier tier, long reached, boolean signedIn) {
            String locale = app.locale();
            // Only a signed-in member sees a claimable tier as a live button; stamped tiers are
            // muted.
            boolean live = "claimable".equals(tier.state) && signedIn;
            boolean stamped = "claimed".equals(tier.state);

            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            ui.padding(row, 12, 10, 10, 10);
            row.setBackground(live
                    ? ui.shape(NativeTheme.alpha(NativeMemberSurface.GOLD, 0.10),
                            NativeTheme.alpha(NativeMemberSurface.GOLD, 0.60), 14)
                    : app.glass(14));

            // The threshold in coins, with the unit in small print below.
            LinearLayout tag = ui.column();
            tag.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView figure = ui.serif(NativeXmasRules.coins(tier.thresholdMinor), 20);
            figure.setTextColor(stamped ? NativeMemberSurface.MUTED : NativeMemberSurface.GOLD);
            figure.setGravity(Gravity.CENTER);
            // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants.
            tag.addView(figure, new LinearLayout.LayoutParams(-1, -2));
            TextView unit = ui.text(t("梧币", "梧幣", "Wu Coins"), 11, NativeMemberSurface.MUTED, false);
            unit.setGravity(Gravity.CENTER);
            tag.addView(unit, new LinearLayout.LayoutParams(-1, -2));
            // Screen readers hear the full threshold text rather than the bare figure and unit.
            tag.setContentDescription(NativeXmasTiers.threshold(tier, locale));
            row.addView(tag, new LinearLayout.LayoutParams(app.dp(58), -2));

            // One small picture per reward, faded once the tier has been claimed.
            LinearLayout sticker = ui.column();
            LinearLayout sheet = ui.row();
            for (NativeXmasTiers.Reward reward : tier.rewards) {
                ImageView seal = new ImageView(app);
                seal.setScaleType(ImageView.ScaleType.FIT_CENTER);
                seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Rewards of kind "pack" use the closed gift box art; every other reward uses its
                // prize art.
                app.loadImage(seal, "pack".equals(reward.kind)
                        ? "asset:xmas-gift-closed.webp" : NativeXmasRules.prizeArt(reward.kind), 160);
                if (stamped) seal.setAlpha(0.55f);
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(app.dp(28), app.dp(28));
                cell.setMarginEnd(app.dp(4));
                sheet.addView(seal, cell);
            }
            sticker.addView(sheet);
            // The reward summary is capped at two lines.
            TextView yield = ui.text(NativeXmasTiers.rewards(tier, locale), 12,
                    stamped ? NativeMemberSurface.MUTED : NativeMemberSurface.INK, false);
            yield.setMaxLines(2);
            yield.setLineSpacing(app.dp(2), 1f);
            ui.add(sticker, yield, 4, 0);
            LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, -2, 1);
            grow.setMargins(app.dp(8), 0, app.dp(8), 0);
            row.addView(sticker, grow);

            // The button text depends on the tier and on the progress passed in, which is zero for
            // visitors.
            String label = NativeXmasTiers.button(tier, reached, locale);
            TextView action;
            if (live) {
                // Created with an empty action; ui.click then attaches the claim together with a
                // spoken label that adds the threshold.
                action = ui.button(label, true, 999, () -> { });
                action.setTextSize(14);
                action.setMinHeight(app.dp(38));
                // A final copy so the lambda can hand this button to claim.
                TextView claim = action;
                ui.click(action, label + " · " + NativeXmasTiers.threshold(tier, locale),
                        () -> claim(tier, claim));
            } else {
                action = ui.text(label, 12, NativeMemberSurface.MUTED, false);
                action.setGravity(Gravity.CENTER);
                action.setMinHeight(app.dp(34));
                ui.padding(action, 10, 4, 10, 4);
                action.setBackground(ui.shape(stamped ? 0 : NativeTheme.alpha(NativeMemberSurface.INK, 0.05),
                        stamped ? NativeTheme.alpha(NativeMemberSurface.GOLD, 0.30) : NativeMemberSurface.LINE, 999));
            }
            action.setMinWidth(app.dp(76));
            row.addView(action, new LinearLayout.LayoutParams(-2, -2));

            ui.add(body, row, 8, 0);
        }

        private void claim(NativeXmasTiers.Tier tier, TextView button) {
            // Ignores taps while a claim is in flight.
            if (claiming) return;
            // Without a member id, the tap goes to sign-in and comes back to this page.
            if (!owner.startsWith("member:")) {
                app.openHomeSignIn(NativeXmasTopup.this::open);
                return;
            }
            JSONObject request = new JSONObject();
            // If the request cannot be built, nothing has changed yet, so returning quietly leaves
            // the button as it was.
            try { request.put("tierId", tier.id); } catch (JSONException ignored) { return; }
            claiming = true;
            button.setText(t("正在领取…", "正在領取…", "Claiming…"));
            // The button is not restored here: the reply leads to a reload or redraw that rebuilds
            // every row.
            button.setEnabled(false);
            button.setAlpha(0.6f);
            app.memberRequest(owner, "POST", "/api/xmas-topup/claim", request, response -> {
                // Cleared before the visibility check, so a member who left and came back can
                // claim again.
                claiming = false;
                if (!visible()) return;
                if (response.optInt("_httpStatus") == 200) {
                    // The notice names what was given when the reply describes it, or just says it
                    // was claimed.
                    String given = NativeXmasTiers.claimed(response, app.locale());
                    notice = given.isEmpty()
                            ? t("已领取", "已領取", "Claimed")
                            : t("已领取：" + given, "已領取：" + given, "Claimed: " + given);
                    noticeWarns = false;
                    NativeFeel.success(body);
                } else {
                    String code = value(response, "code");
                    // The server's "code" is preferred, and "error" is used when no code is sent.
                    notice = errorText(app, code.isEmpty() ? value(response, "error") : code);
                    noticeWarns = true;
                    NativeFeel.warning(body);
                }
                // Re-reads the whole event rather than patching the row that was claimed.
                load(false);
            }, error -> {
                // A transport failure shows the network notice with a redraw of the current state
                // rather than a reload.
                claiming = false;
                if (!visible()) return;
                notice = errorText(app, "network");
                noticeWarns = true;
                draw();
            });
        }

        /**
         * The rules for tier mode; both dates arrive already formatted, with a dash in place of a
         * missing one.
         */
        private String[] tierRules(String endsAt, String openUntil) {
            return new String[] {
                    t("活动期间已到账的钱包充值累计计算，扣除退款；累计达到某一档，即可领取该档奖励，每档每人一次。",
                            "活動期間已到帳的錢包儲值累計計算，扣除退款；累計達到某一檔，即可領取該檔獎勵，每檔每人一次。",
                            "Wallet top-ups received during the event add up, less any refunds. Each tier you reach can be claimed once."),
                    t("累计充值截至 " + endsAt + "，礼包可拆到 " + openUntil + "；逾期不能再领取或拆开。",
                            "累計儲值截至 " + endsAt + "，禮包可拆到 " + openUntil + "；逾期不能再領取或拆開。",
                            "Top-ups count until " + endsAt + "; boxes can be opened until " + openUntil + ", and nothing can be claimed or opened after."),
                    t("梧币领取后存入钱包；圣诞礼包放进未拆礼包，拆开时才决定里面的礼物；公仔、话费和现金由工作人员人工寄送或转账，需要先填写资料。",
                            "梧幣領取後存入錢包；聖誕禮包放進未拆禮包，拆開時才決定裡面的禮物；公仔、話費和現金由工作人員人工寄送或轉帳，需要先填寫資料。",
                            "Wu Coins go into your wallet. Gift boxes wait here unopened, and what is inside is decided when you open one. A plush, phone credit or cash is sent by our team after you fill in a short form."),
                    t("充值退款后，累计金额随之减少；对应的未拆礼包失效，已领取的梧币从钱包扣回，公仔、话费和现金停止寄送。",
                            "儲值退款後，累計金額隨之減少；對應的未拆禮包失效，已領取的梧幣從錢包扣回，公仔、話費和現金停止寄送。",
                            "If a top-up is refunded, the total goes down with it: its unopened boxes are cancelled, Wu Coins claimed are taken back from your wallet, and a plush, phone credit or cash is no longer sent."),
                    t("礼包里的每份礼物数量有限，发完即止，机会自动重新计算；都发完时，礼包里是一份谢谢参与。",
                            "禮包裡的每份禮物數量有限，發完即止，機會自動重新計算；都發完時，禮包裡是一份謝謝參與。",
                            "Each gift in the boxes is limited and ends when it is all given; the chances adjust on their own. When everything is given, a box holds a thank-you.")
            };
        }

        // -- Rules ------------------------------------------------------------------------------

        private void rules() {
            // The rules sit in a fold whose open state survives redraws.
            LinearLayout folded = NativeXmasDecor.fold(app, ui, spaced(16), t("活动规则", "活動規則", "How it works"),
                    rulesOpen, open -> rulesOpen = open);

            String endsAt = NativeXmasRules.when(value(state, "endsAt"), app.locale(), true);
            String openUntil = NativeXmasRules.when(value(state, "openUntil"), app.locale(), true);
            // A missing date shows a dash instead of leaving a gap in the sentence.
            if (endsAt.isEmpty()) endsAt = "—";
            if (openUntil.isEmpty()) openUntil = "—";
            // Tier mode and the per-top-up mode each have their own five rules.
            String[] rules = !tiers.isEmpty()
                    ? tierRules(endsAt, openUntil)
            : new String[] {
                    t("活动期间，每笔成功的钱包充值得到 1 个礼包；礼包在拆开时才决定里面的礼物。",
                            "活動期間，每筆成功的錢包儲值得到 1 個禮包；禮包在拆開時才決定裡面的禮物。",
                            "During the event, every successful wallet top-up brings 1 gift box. What is inside is decided when you open it."),
                    t("充值截至 " + endsAt + "，礼包可拆到 " + openUntil + "；逾期不能再拆。",
                            "儲值截至 " + endsAt + "，禮包可拆到 " + openUntil + "；逾期不能再拆。",
                            "Top-ups count until " + endsAt + "; boxes can be opened until " + openUntil + ", and not after."),
                    t("梧币当场存入钱包，钱包明细里可以看到；玩偶、话费和现金由工作人员人工寄送或转账，需要先填写资料。",
                            "梧幣當場存入錢包，錢包明細裡可以看到；玩偶、話費和現金由工作人員人工寄送或轉帳，需要先填寫資料。",
                            "Wu Coins go straight into your wallet and show in its history. The plush toy, phone credit and cash are sent or transferred by our team after you fill in a short form."),
                    t("充值退款后，对应的未拆礼包失效；已拆出的梧币随退款撤回，玩偶、话费和现金停止寄送。",
                            "儲值退款後，對應的未拆禮包失效；已拆出的梧幣隨退款撤回，玩偶、話費和現金停止寄送。",
                            "If a top-up is refunded, its unopened box is cancelled; Wu Coins from it are withdrawn with the refund, and a plush toy, phone credit or cash is no longer sent."),
                    t("每份礼物数量有限，发完即止，机会自动重新计算；都发完时，礼包里是一份谢谢参与。",
                            "每份禮物數量有限，發完即止，機會自動重新計算；都發完時，禮包裡是一份謝謝參與。",
                            "Each gift is limited and ends when it is all given; the chances adjust on their own. When everything is given, a box holds a thank-you.")
            };

            // A numbered list of the rules on one panel.
            LinearLayout terms = ui.column();
            ui.padding(terms, 14, 12, 14, 12);
            terms.setBackground(app.glass(14));
            ui.add(folded, terms, 0, 0);
            for (int i = 0; i < rules.length; i++) {
                LinearLayout row = ui.row();
                row.setGravity(Gravity.TOP);
                // Numbers are zero-padded to two digits, such as "01"; Locale.ROOT keeps the
                // digits ASCII.
                TextView tag = ui.serif(String.format(Locale.ROOT, "%02d", i + 1), 15);
                tag.setTextColor(NativeMemberSurface.GOLD);
                // The number is decorative, so only the rule text is read aloud.
                tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams tagLayout = new LinearLayout.LayoutParams(app.dp(30), -2);
                tagLayout.topMargin = app.dp(1);
                row.addView(tag, tagLayout);
                TextView text = ui.text(rules[i], 14, NativeMemberSurface.MUTED, false);
                text.setLineSpacing(app.dp(3), 1f);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                // The last rule gets no bottom margin so the panel's padding ends evenly.
                ui.add(terms, row, 0, i == rules.length - 1 ? 0 : 10);
            }
        }

        // -- Opening a box ------------------------------------------------------------------------

        private void begin() {
            // A second tap while a film is open does nothing.
            if (film != null && film.open()) return;
            // Nothing opens before the first load succeeds or once the state no longer allows it.
            if (state == null || !openable()) return;
            start();
        }

        private void start() {
            // start is also reached from next(), which does not go through begin's checks, so the
            // film guard is repeated here.
            if (film != null && film.open()) return;
            // A fresh key for each opening; every retry of this opening sends the same key.
            String key = UUID.randomUUID().toString();
            boolean still = NativeChristmas.still() || app.presentation().motionLow();
            // The page is the film's Host, so the film's end, sign-in, wallet, next and fill
            // actions call back into it.
            NativeXmasFilm opening = new NativeXmasFilm(app, key, still, this);
            film = opening;
            // The animation starts before the request is sent, so it plays while the server
            // answers.
            opening.start();
            send(opening, key, 0);
        }

        /**
         * Takes the film as a parameter, so the reply always goes to the film this request was
         * started for, even after the field changes.
         */
        private void send(NativeXmasFilm film, String key, int attempt) {
            JSONObject request = new JSONObject();
            try { request.put("requestKey", key); } catch (JSONException e) { film.failed("unavailable"); return; }
            app.memberRequest(owner, "POST", "/api/xmas-topup/open", request, result -> {
                // Success needs status 200 and a "pack" object; any other reply passes its "code",
                // possibly empty, to the film as a failure.
                if (result.optInt("_httpStatus") == 200 && result.optJSONObject("pack") != null) {
                    film.answered(result);
                    return;
                }
                film.failed(value(result, "code"));
            }, error -> {
                // Retries reuse the same request key.
                if (NativeXmasRules.retries(attempt)) {
                    // The retry limit and delay come from NativeXmasRules, based on the attempt
                    // number; each retry passes attempt + 1.
                    MAIN.postDelayed(() -> send(film, key, attempt + 1), NativeXmasRules.retryDelay(attempt));
                    return;
                }
                // Once retries run out, the film is told the failure was a network one.
                film.failed("network");
            });
        }

        /** Opens the wallet for a signed-in member. */
        private void topUp() { if (owner.startsWith("member:")) new NativeWallet(app, owner).open(); }

        // -- NativeXmasFilm.Host -----------------------------------------------------------------

        @Override public void closed() { film = null; load(false); }

        /**
         * The film is cleared first so the reattach reload is no longer blocked.
         */
        @Override public void signIn() { film = null; app.openHomeSignIn(NativeXmasTopup.this::open); }

        /**
         * Opens the wallet only for a member, as topUp checks the owner prefix.
         */
        @Override public void wallet() { film = null; topUp(); }

        @Override public void next() {
            // Cleared first so start() does not see the finished film as still open.
            film = null;
            // A short pause before the next opening starts.
            MAIN.postDelayed(() -> { if (visible()) start(); }, 60);
        }

        /**
         * Called when the member chooses to fill in details for the pack just won.
         */
        @Override public void fill(JSONObject pack) {
            film = null;
            // Opens that pack's form and asks the next draw to scroll to it; a null pack closes
            // any form.
            formFor = pack == null ? "" : value(pack, "id");
            scrollTo = formFor;
            // A reload rather than a redraw, so the new pack is in the history before its form is
            // drawn; history() opens the fold if the pack falls past the first three.
            load(false);
        }

        // -- Delivery -------------------------------------------------------------------------------

        private final class Form {
            /**
             * The history entry being edited and its prize kind; the kind decides which fields
             * NativeXmasRules asks for.
             */
            private final JSONObject pack;
            private final String kind;
            private final String id;
            /**
             * Field name to caption and to input view, so mark() can highlight the field the
             * server rejected.
             */
            private final Map<String, TextView> labels = new HashMap<>();
            private final Map<String, View>     inputs = new HashMap<>();
            /**
             * The send button and the error line, created in attach and reused by say() and
             * submit().
             */
            private TextView send;
            private TextView message;
            /**
             * Set while a submit is in flight so a second tap does nothing.
             */
            private boolean busy;

            Form(JSONObject pack, String kind) {
                this.pack = pack;
                this.kind = kind;
                this.id = value(pack, "id");
            }

            /**
             * Builds the panel inside the pack's row. The fields come from NativeXmasRules for
             * this kind, and a "method" field becomes choice chips instead of a text box.
             */
            void attach(LinearLayout row) {
                LinearLayout panel = ui.column();
                ui.padding(panel, 14, 12, 14, 14);
                panel.setBackground(ui.shape(NativeTheme.alpha(app.theme().panel, 0.35), NativeMemberSurface.LINE, 14));

                for (String field : NativeXmasRules.fields(kind))
                    if ("method".equals(field)) methods(panel); else input(panel, field);

                TextView privacy = ui.text(t("资料只用于寄送这份礼物，仅工作人员可见；寄出后不能再修改。",
                        "資料只用於寄送這份禮物，僅工作人員可見；寄出後不能再修改。",
                        "Used only to send this gift and seen only by our team; it cannot be changed once sent."),
                        12, NativeMemberSurface.MUTED, false);
                privacy.setLineSpacing(app.dp(3), 1f);
                ui.add(panel, privacy, 2, 8);

                message = ui.text("", 13, app.theme().error(), false);
                // Hidden until say() has something to report.
                message.setVisibility(View.GONE);
                ui.add(panel, message, 0, 8);

                LinearLayout line = ui.row();
                line.setGravity(Gravity.END);
                // Closing clears formFor and redraws, while the typed drafts stay for the next
                // time the form opens.
                line.addView(ui.button(t("收起", "收起", "Close"), false, 12,
                        () -> { formFor = ""; draw(); }),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                send = ui.button(t("提交", "送出", "Send"), true, 12, this::submit);
                LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                grow.setMarginStart(app.dp(10));
                line.addView(send, grow);
                panel.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                place.topMargin = app.dp(10);
                row.addView(panel, place);
            }

            private String label(String field) {
                return switch (field) {
                    // The name caption differs for cash, where it asks for the account holder.
                    case "name" -> "cash".equals(kind) ? t("收款人姓名", "收款人姓名", "Account holder")
                            : t("收件人", "收件人", "Recipient");
                    case "phone" -> t("手机号", "手機號碼", "Mobile number");
                    case "account" -> t("收款账号", "收款帳號", "Account");
                    case "address" -> t("收货地址", "收貨地址", "Delivery address");
                    case "carrier" -> t("运营商（可不填）", "電信業者（可不填）", "Carrier (optional)");
                    case "country" -> t("国家或地区", "國家或地區", "Country or region");
                    case "method" -> t("收款方式", "收款方式", "How to receive it");
                    // Unknown fields are captioned with their raw name.
                    default -> field;
                };
            }

            /**
             * The caption is kept so mark() can recolour it.
             */
            private TextView caption(LinearLayout panel, String field) {
                TextView text = ui.text(label(field), 13, NativeMemberSurface.MUTED, false);
                ui.add(panel, text, 0, 6);
                labels.put(field, text);
                return text;
            }

            private void input(LinearLayout panel, String field) {
                caption(panel, field);
                EditText edit = new EditText(app);
                edit.setTextSize(16);
                edit.setMinHeight(app.dp(46));
                edit.setPadding(app.dp(14), app.dp(10), app.dp(14), app.dp(10));
                app.field(edit);
                // Each field's maximum length comes from NativeXmasRules.limit.
                edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NativeXmasRules.limit(field)) });
                // The keyboard follows the kind of field; only the phone field gets a number pad.
                switch (field) {
                    case "name" -> edit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    case "phone" -> edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    case "address" -> {
                        edit.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        edit.setMinLines(3);
                        edit.setGravity(Gravity.TOP | Gravity.START);
                    }
                    default -> edit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
                // Only the address is multi-line; every other field stays on one line.
                if (!"address".equals(field)) edit.setSingleLine(true);
                edit.setContentDescription(label(field));
                // The draft key pairs this pack's id with the field, so drafts for different packs
                // never mix.
                String key = id + "/" + field;
                String kept = draft.get(key);
                // Restored before the watcher is added, so restoring does not write the draft
                // back.
                if (kept != null) edit.setText(kept);
                edit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                    // Every edit updates the draft, so a redraw from a chip tap or another pack
                    // keeps the text.
                    public void onTextChanged(CharSequence s, int a, int b, int c) { draft.put(key, s.toString()); }
                    public void afterTextChanged(Editable s) { }
                });
                inputs.put(field, edit);
                ui.add(panel, edit, 0, 12);
            }

            private void methods(LinearLayout panel) {
                caption(panel, "method");
                String key = id + "/method";
                // A fixed default method is stored on first show, so one chip always appears
                // selected and submit has a value.
                if (!draft.containsKey(key)) draft.put(key, "paypal");

                LinearLayout grid = ui.column();
                LinearLayout line = null;
                for (int i = 0; i < NativeXmasRules.METHODS.length; i++) {
                    // Chips are laid out three to a row. For example, five methods give a row of
                    // three and a row of two.
                    if (i % 3 == 0) {
                        line = ui.row();
                        grid.addView(line, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    String method = NativeXmasRules.METHODS[i];
                    // A chip is active when it matches the method stored in the draft.
                    boolean active = method.equals(draft.get(key));
                    TextView chip = ui.text(methodLabel(method, method), 14,
                            active ? NativeMemberSurface.INK : NativeMemberSurface.MUTED, active);
                    chip.setGravity(Gravity.CENTER);
                    chip.setMinHeight(app.dp(42));
                    chip.setSelected(active);
                    chip.setBackground(ui.ripple(ui.shape(
                            active ? NativeTheme.alpha(NativeMemberSurface.GOLD, 0.16)
                                   : NativeTheme.alpha(NativeMemberSurface.INK, 0.04),
                            active ? NativeMemberSurface.GOLD : NativeMemberSurface.LINE, 12), 12));
                    // Choosing stores the method and redraws the page to restyle the chips; typed
                    // text survives through the drafts.
                    ui.click(chip, methodLabel(method, method), () -> {
                        draft.put(key, method);
                        NativeFeel.select(chip);
                        draw();
                    });
                    LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    // Every chip except the third in its row gets an 8dp end gap.
                    cell.setMargins(0, 0, i % 3 == 2 ? 0 : app.dp(8), app.dp(8));
                    line.addView(chip, cell);
                }
                // Pads the last row so each option keeps a third of the width.
                while (line != null && line.getChildCount() < 3)
                    line.addView(new View(app), new LinearLayout.LayoutParams(0, 1, 1));
                // The grid is stored for completeness, but mark() only restyles EditText inputs,
                // so it is never highlighted.
                inputs.put("method", grid);
                ui.add(panel, grid, 0, 6);
            }

            private void submit() {
                // Ignores taps while a submit is in flight.
                if (busy) return;
                String path = NativeXmasRules.packPath(id);
                // A null path from NativeXmasRules.packPath means nothing is sent.
                if (path == null) return;

                JSONObject request = new JSONObject();
                try {
                    for (String field : NativeXmasRules.fields(kind)) {
                        String typed = draft.get(id + "/" + field);
                        // Untouched text fields are sent as empty strings, and an unset method as
                        // the default code.
                        if (typed == null) typed = "method".equals(field) ? "paypal" : "";
                        request.put(field, typed);
                    }
                } catch (JSONException e) { return; }

                busy = true;
                // Clears every highlight from an earlier failed attempt before sending.
                mark(null);
                message.setVisibility(View.GONE);
                send.setText(t("正在提交…", "正在送出…", "Sending…"));
                send.setEnabled(false);
                send.setAlpha(0.6f);

                app.memberRequest(owner, "POST", path, request, result -> {
                    busy = false;
                    // busy is cleared first, so a later form instance is not blocked after the
                    // member comes back.
                    if (!visible()) return;

                    JSONObject returned = result.optJSONObject("pack");
                    // Success needs status 200 and the returned "pack".
                    if (result.optInt("_httpStatus") == 200 && returned != null) {
                        // Drops the typed values and swaps in the pack the server returned.
                        for (String field : NativeXmasRules.fields(kind)) draft.remove(id + "/" + field);
                        // The pack is swapped into the current state, so the redraw shows the
                        // saved details without a reload.
                        replace(returned);
                        formFor = "";
                        // The redraw scrolls back to the pack now that its form has closed.
                        scrollTo = id;
                        NativeFeel.success(body);
                        draw();
                        return;
                    }

                    String code = value(result, "code");
                    String field = value(result, "error");
                    // An "invalid" code that names one of this kind's fields highlights that
                    // field; any other failure shows errorText's message.
                    if ("invalid".equals(code) && Arrays.asList(NativeXmasRules.fields(kind)).contains(field)) {
                        mark(field);
                        say(t("请检查：", "請檢查：", "Please check: ") + label(field));
                    } else {
                        say(errorText(app, code));
                    }
                    NativeFeel.warning(body);
                }, error -> {
                    busy = false;
                    if (!visible()) return;
                    say(errorText(app, "network"));
                });
            }

            /**
             * Shows and announces the message and puts the send button back to its normal state.
             */
            private void say(String text) {
                message.setText(text);
                message.setVisibility(View.VISIBLE);
                message.announceForAccessibility(text);
                send.setText(t("提交", "送出", "Send"));
                send.setEnabled(true);
                send.setAlpha(1f);
            }

            /**
             * A null field clears all highlights; otherwise the named caption turns the error
             * colour and its text box gets an error border and focus.
             */
            private void mark(String field) {
                int error = app.theme().error();
                for (Map.Entry<String, TextView> entry : labels.entrySet())
                    entry.getValue().setTextColor(entry.getKey().equals(field)
                            ? error : NativeMemberSurface.MUTED);
                for (Map.Entry<String, View> entry : inputs.entrySet()) {
                    // Non-text inputs such as the method grid are skipped.
                    if (!(entry.getValue() instanceof EditText edit)) continue;
                    if (entry.getKey().equals(field)) {
                        edit.setBackground(ui.shape(app.theme().fieldFill(), error, 14));
                        edit.requestFocus();
                    } else app.field(edit);
                }
            }

            /**
             * Replaces, in place, every history entry whose id matches this form's pack, so the
             * following draw renders the server's copy; nothing happens when the state has no
             * history.
             */
            private void replace(JSONObject updated) {
                JSONArray history = state.optJSONArray("history");
                if (history == null) return;
                for (int i = 0; i < history.length(); i++) {
                    JSONObject entry = history.optJSONObject(i);
                    if (entry != null && id.equals(value(entry, "id")))
                        try { history.put(i, updated); } catch (JSONException ignored) { }
                }
            }
        }
    }

    /** A progress bar with a dot and a threshold label for each tier. */
    private final class Meter extends View {
        /**
         * Paints for the empty track, the filled part, reached dots, the outline of unreached
         * dots, and labels in muted and gold.
         */
        private final Paint track   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint filled  = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mark    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint words   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint reached = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<NativeXmasTiers.Tier> tiers;
        /**
         * Progress in minor units; visitors pass zero, so no dot counts as reached.
         */
        private final long progress;

        Meter(List<NativeXmasTiers.Tier> tiers, long progress) {
            super(app);
            this.tiers = tiers;
            this.progress = progress;
            track.setColor(NativeTheme.alpha(NativeMemberSurface.INK, 0.12));
            filled.setColor(NativeMemberSurface.GOLD);
            mark.setColor(NativeMemberSurface.GOLD);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Math.max(1, app.dp(1)));
            ring.setColor(NativeTheme.alpha(NativeMemberSurface.INK, 0.34));
            for (Paint paint : new Paint[] { words, reached }) {
                // An 11sp label size, using scaledDensity so it follows the system font scale.
                paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
                paint.setTextAlign(Paint.Align.CENTER);
            }
            words.setColor(NativeMemberSurface.MUTED);
            reached.setColor(NativeMemberSurface.GOLD);
            // Marked important so the content description set by tiers() is read.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override protected void onDraw(Canvas canvas) {
            int count = tiers.size();
            float width = getWidth();
            // Dot radius, 5dp; the side inset below adds 1dp more.
            float stamp = app.dp(5);
            // A dot's radius plus a little in from both ends so the end dots never clip.
            float left   = stamp + app.dp(1);
            float right  = width - left;
            float top    = app.dp(10);
            // Draws nothing with no tiers or when the view is too narrow for the insets.
            if (count == 0 || right <= left) return;

            float bar = app.dp(4);
            float span = right - left;
            // The empty track spans the full inset width, with ends rounded by the bar thickness.
            canvas.drawRoundRect(left, top - bar / 2, right, top + bar / 2, bar, bar, track);

            // The fill fraction comes from NativeXmasTiers.fill; zero draws no fill at all.
            float fraction = NativeXmasTiers.fill(progress, tiers);
            if (fraction > 0) canvas.drawRoundRect(left, top - bar / 2, left + fraction * span,
                    top + bar / 2, bar, bar, filled);

            for (int i = 0; i < count; i++) {
                NativeXmasTiers.Tier tier = tiers.get(i);
                // At density 2 on a 300px view, left is 12, span is 276, and a tick of 0.5 lands
                // at x = 150.
                float x = left + NativeXmasTiers.tick(i, count) * span;
                // A dot counts as reached once progress meets the threshold, whether or not the
                // tier was claimed.
                boolean taken = progress >= tier.thresholdMinor;
                // Reached tiers get a filled dot, the rest an outlined one.
                canvas.drawCircle(x, top, stamp, taken ? mark : track);
                // The ring is inset by half its stroke, so it sits inside the track-coloured dot's
                // edge.
                if (!taken) canvas.drawCircle(x, top, stamp - ring.getStrokeWidth() / 2f, ring);
                Paint face = taken ? reached : words;
                String label = NativeXmasRules.coins(tier.thresholdMinor);
                // Keeps the label inside the view at both ends.
                float half = face.measureText(label) / 2f;
                // For example, a 40px-wide label at x = 12 is drawn centred at 20, so it stays
                // inside the view.
                canvas.drawText(label, Math.max(half, Math.min(width - half, x)),
                        top + stamp + app.dp(16), face);
            }
        }
    }

    // -- One glow ---------------------------------------------------------------------------

    /** One radial glow, filling whatever it is given. */
    private final class Glow extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] colours;
        private final float[] stops;
        /**
         * The glow centre as fractions of the view's width and height.
         */
        private final float cx;
        private final float cy;
        /**
         * True makes the glow stretch to the view's width and height; false keeps it round.
         */
        private final boolean ellipse;

        Glow(int[] colours, float[] stops, float cx, float cy, boolean ellipse) {
            super(app);
            this.colours = colours;
            this.stops   = stops;
            this.cx      = cx;
            this.cy      = cy;
            this.ellipse = ellipse;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * The shader is rebuilt on each size change: a unit-radius gradient at the origin is
         * scaled to the chosen radii and moved to the centre point.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            RadialGradient shader = new RadialGradient(0, 0, 1f, colours, stops, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // An elliptical glow stretches to the view; a round one reaches its farthest corner.
            float rx = ellipse ? width * 0.5f
                    : (float) Math.hypot(width * Math.max(cx, 1 - cx), height * Math.max(cy, 1 - cy));
            // A round glow uses one radius for both axes. For a 200 × 100 view centred at (0.5,
            // 0.52), that is hypot(100, 52), about 112.7px, reaching the farthest corner.
            float ry = ellipse ? height * 0.5f : rx;
            // The radius is kept at least 1, so a zero-sized view still gets a valid scale.
            matrix.setScale(Math.max(rx, 1), Math.max(ry, 1));
            matrix.postTranslate(width * cx, height * cy);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }

        /**
         * The whole rectangle is painted; CLAMP repeats the last gradient colour beyond the
         * radius.
         */
        @Override protected void onDraw(Canvas canvas) { canvas.drawRect(0, 0, getWidth(), getHeight(), paint); }
    }
}
