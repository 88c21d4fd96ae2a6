/*
 * Builds the holiday-themed views for the member screens: prize cards, a hero poster, collapsible
 * folds, prize rows and section headings, plus the hand-drawn holly and wreath decorations. Data
 * arrives as JSON cards fetched through readCard, which retries failed reads and stamps each card
 * with the phone's receipt time. A Clock built from such a card turns its end, grace and
 * server-time fields into an offset-corrected countdown. Pill and Countdown both re-read that
 * Clock about once a second while attached, rescheduling just past each whole second and
 * cancelling on detach. Calm mode, read through still, turns off the fold transition and the digit
 * animation.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeXmasDecor {

    /**
     * Only static helpers and nested views live here, so no instance is ever made.
     */
    private NativeXmasDecor() { }

    /**
     * Stroke colour of the prize card's rim; package-visible, while the two colours below are
     * private.
     */
    static final int EDGE = 0x99D8B26A;
    /**
     * IVORY is the tagline text colour on the card; PLATE_INK colours the countdown digits on
     * their gold plates.
     */
    private static final int IVORY = 0xFFF5ECD8;
    private static final int PLATE_INK = 0xFF3A2408;

    /* Stamp receipt time once, so the clock can relate the server's time to
     * the phone's. */
    static JSONObject stamped(JSONObject card) {
        // Only the first stamp counts: a card that already carries _phoneAt keeps its original
        // receipt time, so stamping it again does not shift the clock. A null card passes straight
        // through and is returned as null.
        if (card != null && !card.has("_phoneAt")) {
            try {
                // If put throws, the card is returned without the stamp, and Clock then falls back
                // to the time the Clock itself is built.
                card.put("_phoneAt", System.currentTimeMillis());
            } catch (JSONException ignored) { }
        }
        return card;
    }

    /* A failed read retries twice, then runs the fallback. */
    static void readCard(NativeActivity app, View tick, String path,
                         Consumer<JSONObject> next, Runnable fallback) {
        // Starts at attempt 0; the private overload counts tries, so at most three requests are
        // made before fallback runs.
        readCard(app, tick, path, next, fallback, 0);
    }

    private static void readCard(NativeActivity app, View tick, String path,
                                 Consumer<JSONObject> next, Runnable fallback, int attempt) {
        // Only a 200 is stamped and handed to next. Any other status is retried, including a body
        // with no _httpStatus at all, since optInt then gives 0. A transport error takes the same
        // retry path.
        app.get(path, card -> {
            int status = card.optInt("_httpStatus");
            if (status == 200) {
                next.accept(stamped(card));
                return;
            }
            // Logged try numbers are 1-based, so the third and last try logs as try 3.
            Log.w("WuvenXmas", path + " card try " + (attempt + 1)
                    + ": status " + status + " " + card.optString("error"));
            again(app, tick, path, next, fallback, attempt);
        }, e -> {
            Log.w("WuvenXmas", path + " card try " + (attempt + 1) + ": " + e);
            again(app, tick, path, next, fallback, attempt);
        });
    }

    private static void again(NativeActivity app, View tick, String path,
                              Consumer<JSONObject> next, Runnable fallback, int attempt) {
        // attempt is the index of the try that just failed, so the third failure (index 2) runs
        // the fallback. A destroyed activity gives up at once instead of posting more work.
        if (attempt >= 2 || app.isDestroyed()) {
            fallback.run();
            return;
        }
        // Back-off is 700 ms before the second try and 1500 ms before the third, posted through
        // the tick view's postDelayed.
        tick.postDelayed(() -> readCard(app, tick, path, next, fallback, attempt + 1),
                attempt == 0 ? 700 : 1500);
    }

    /* "Calm mode" for a surface: frozen world or reduced motion. */
    static boolean still(NativeActivity app) {
        // True when either the frozen state from NativeChristmas or the presentation's low-motion
        // setting is on. Countdown reads it once when built; fold reads it again on every click.
        return NativeChristmas.still() || app.presentation().motionLow();
    }

    /* A decorated prize card: a frosted panel with a gold rim, a light strand
     * along the top, a holly sprig in the corner, and a countdown pill under
     * the photo. */
    static View card(NativeActivity app, NativeMemberSurface ui,
                     String image, String name, String tagline, Clock clock, Runnable open) {
        // Same card without the popular badge.
        return card(app, ui, image, name, tagline, clock, false, open);
    }

    static View card(NativeActivity app, NativeMemberSurface ui,
                     String image, String name, String tagline, Clock clock,
                     boolean popular, Runnable open) {
        // The root stacks the content column first, then the light strand and the holly on top of
        // it, in that add order.
        FrameLayout root = new FrameLayout(app);
        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xF21B3A2B, 0xF20E2118 });
        face.setCornerRadius(app.dp(14));
        face.setStroke(Math.max(1, app.dp(1)), EDGE);
        root.setBackground(ui.ripple(face, 14));
        // Clipping to the outline makes the children follow the rounded 14 dp shape of the
        // background.
        root.setClipToOutline(true);

        LinearLayout col = ui.column();
        ui.padding(col, 4, 4, 4, 4);
        root.addView(col, new FrameLayout.LayoutParams(-1, -2));

        /* The photo keeps the art's 2000:718 ratio at whatever width it is
         * laid out. */
        ImageView img = new ImageView(app);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(app.dp(10));
        img.setBackground(frame);
        img.setClipToOutline(true);
        app.loadImage(img, image, 1100);
        // 89 dp is only the starting height; the layout listener below replaces it once the real
        // width is known.
        col.addView(img, new LinearLayout.LayoutParams(-1, app.dp(89)));
        // Every layout passes the new width to fit. fit skips heights that have not changed, so
        // this listener does not loop on its own relayout.
        img.addOnLayoutChangeListener((v, left, top, right, bottom,
                                       oL, oT, oR, oB) -> fit(img, right - left));

        LinearLayout foot = ui.row();
        foot.setGravity(Gravity.CENTER_VERTICAL);

        Pill pill = new Pill(app, clock);
        pill.setTextSize(11);
        pill.setTextColor(0xFFF3D48F);
        pill.setSingleLine(true);
        pill.setEllipsize(TextUtils.TruncateAt.END);
        pill.setGravity(Gravity.CENTER);
        ui.padding(pill, 8, 0, 8, 0);
        pill.setBackground(ui.shape(0x26F3D48F, 0x80F3D48F, 999));
        // The pill wraps its text but fills the row's fixed height; its width is capped later
        // through setMaxWidth.
        foot.addView(pill, new LinearLayout.LayoutParams(-2, -1));

        /* The tagline and popular badges are measured once; the title pill
         * takes whatever width they leave free on the row. */
        boolean hasTag = tagline != null && !tagline.isEmpty();
        // hasTag and isPopular decide which badges follow the pill, and each badge's width is
        // added to the reserve below.
        boolean isPopular = popular;
        int gap = app.dp(6);
        int tagW = 0;

        if (hasTag) {
            TextView tag = ui.text(tagline, 11, IVORY, true);
            tag.setSingleLine(true);
            tag.setIncludeFontPadding(false);
            tag.setGravity(Gravity.CENTER);
            ui.padding(tag, 8, 0, 8, 0);
            GradientDrawable tagBg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ 0xFFB8323A, 0xFF7C1520 });
            tagBg.setCornerRadius(app.dp(999));
            tagBg.setStroke(Math.max(1, app.dp(1)), 0x66F3D48F);
            tag.setBackground(tagBg);
            // Width is fixed up front from the measured text plus horizontal padding, plus 1 px to
            // absorb rounding. Example: text measuring 40.2 px with 16 px padding on each side
            // gives 41 + 32 + 1 = 74 px.
            tagW = (int) Math.ceil(tag.getPaint().measureText(tagline))
                    + tag.getPaddingLeft() + tag.getPaddingRight() + 1;
            LinearLayout.LayoutParams tagLp =
                    new LinearLayout.LayoutParams(tagW, -1);
            tagLp.setMarginStart(gap);
            foot.addView(tag, tagLp);
        }
        int hotW = 0;
        if (isPopular) {
            TextView hot = NativeActivityCards.hotBadge(app, ui, false, true);
            // Same measurement as the tag, applied to whatever text hotBadge returns.
            hotW = (int) Math.ceil(hot.getPaint().measureText(hot.getText().toString()))
                    + hot.getPaddingLeft() + hot.getPaddingRight() + 1;
            LinearLayout.LayoutParams hotLp =
                    new LinearLayout.LayoutParams(hotW, -1);
            hotLp.setMarginStart(gap);
            foot.addView(hot, hotLp);
        }
        // Row width taken by the badges, including each one's start margin. Example: tagW 74 and
        // hotW 60 with a 12 px gap reserve 86 + 72 = 158 px.
        int reserved = (tagW == 0 ? 0 : tagW + gap)
                + (hotW == 0 ? 0 : hotW + gap);
        // On each row layout the pill's max width becomes the row width minus the reserve, so a
        // 400 px row with 158 reserved caps it at 242 px and the END ellipsis trims longer text. A
        // zero or negative remainder keeps the previous cap, and an unchanged cap is skipped so
        // the listener does not keep requesting layout.
        foot.addOnLayoutChangeListener((v, left, top, right, bottom, oL, oT, oR, oB) -> {
            int avail = (right - left) - reserved;
            if (avail > 0 && pill.getMaxWidth() != avail) {
                pill.setMaxWidth(avail);
                // Posted rather than called directly, because this runs from a layout listener in
                // the middle of a layout pass.
                pill.post(pill::requestLayout);
            }
        });

        // A fixed 20 dp row, so the pill and badges, all MATCH_PARENT in height, share the same
        // height.
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(-1, app.dp(20));
        footLp.topMargin = app.dp(4);
        col.addView(foot, footLp);

        /* The light string draped along the top edge. */
        root.addView(new NativeChristmas.Strand(app, false),
                new FrameLayout.LayoutParams(-1, app.dp(15), Gravity.TOP));

        // The holly sits in the top-end corner as a 30 by 26 dp box, a few dp in from the rim.
        Holly holly = new Holly(app);
        FrameLayout.LayoutParams hollyLp =
                new FrameLayout.LayoutParams(app.dp(30), app.dp(26),
                        Gravity.END | Gravity.TOP);
        hollyLp.topMargin = app.dp(3);
        hollyLp.rightMargin = app.dp(4);
        root.addView(holly, hollyLp);

        // The description is built from the popular prefix, the name and the tagline. Example in
        // English: a popular card with a tagline reads "Popular · name · tagline".
        String summary = popular
                ? (app.t("热门 · ", "熱門 · ", "Popular · ") + name) : name;
        if (hasTag) summary += " · " + tagline;
        // Focusable with a click listener, so the whole card is reached and activated as one
        // element.
        root.setFocusable(true);
        root.setContentDescription(summary);
        root.setOnClickListener(v -> open.run());
        /* Mirror the pill's countdown into the card's own description. */
        final String summaryBase = summary;
        // Each time the pill's text changes, the card's description becomes the summary followed
        // by " · " and the new pill text.
        pill.onTick = remaining -> root.setContentDescription(
                summaryBase + " · " + remaining);
        return root;
    }

    /* Sizes the image's height to the art's 2000:718 ratio for the given
     * width; relayouts only when the height actually changes. */
    static void fit(ImageView img, int width) {
        // Example: a 1000 px wide image gets round(1000 × 718 / 2000) = 359 px.
        int h = Math.round(width * 718 / 2000f);
        // A zero width, before the view is laid out, leaves the height alone. The existing
        // LayoutParams are changed in place, so their margins and weights are kept.
        if (width > 0 && img.getLayoutParams().height != h) {
            img.getLayoutParams().height = h;
            // Posted because fit is called from layout listeners, where a direct requestLayout
            // would land in the middle of a pass.
            img.post(img::requestLayout);
        }
    }

    /* The hero poster: a glow, the framed image, an astrolabe in the bottom
     * right corner, the wreath ring, falling snow and a light strand on top. */
    static FrameLayout hero(NativeActivity app, NativeMemberSurface ui,
                            String image, String copy, Runnable open) {
        // lap is both the margin around the image and the wreath's ring width, so the wreath's
        // inner edge lines up with the image's edge.
        int lap = app.dp(9);
        FrameLayout stage = new FrameLayout(app);
        // Children are not clipped to the stage, so decorations may draw past its bounds.
        stage.setClipChildren(false);

        // Painted behind everything: a radial glow centred a little below the middle that fades to
        // transparent at 62% of the longer side.
        View glow = new View(app) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            { setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
            // The gradient depends on the size, so it is rebuilt here; before the first size
            // change the paint has no shader.
            @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
                paint.setShader(new RadialGradient(w / 2f, h * 0.55f,
                        Math.max(w, h) * 0.62f, new int[]{ 0x4CF3C27A, 0x1AD8A14A, 0x00D8A14A },
                        new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            }
            @Override protected void onDraw(Canvas canvas) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        };
        stage.addView(glow, new FrameLayout.LayoutParams(-1, -1));

        ImageView img = new ImageView(app);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(ui.shape(0xFF142519, 0, 10));
        img.setClipToOutline(true);
        img.setContentDescription(copy);
        app.loadImage(img, image, 1100);
        FrameLayout.LayoutParams imgLp =
                new FrameLayout.LayoutParams(-1, app.dp(120));
        imgLp.setMargins(lap, lap, lap, lap);
        stage.addView(img, imgLp);
        img.addOnLayoutChangeListener((v, left, top, right, bottom,
                                       oL, oT, oR, oB) -> fit(img, right - left));

        // The astrolabe is 150 dp wide, spans the stage height, and is pinned bottom-end within
        // the same lap margins as the image.
        int relic = app.dp(150);
        FrameLayout.LayoutParams astroLp =
                new FrameLayout.LayoutParams(relic, -1, Gravity.END | Gravity.BOTTOM);
        astroLp.setMargins(lap, lap, lap, lap);
        stage.addView(new NativeMystic.Astrolabe(app, 0x4DF3D48F,
                        0.9f, 0.96f, 0.94f, app.dp(10), false), astroLp);

        // Children draw in add order: glow, image, astrolabe, wreath, snow, then strand, so the
        // wreath frames the image and the snow falls over both.
        stage.addView(new Wreath(app, lap),
                new FrameLayout.LayoutParams(-1, -1));

        stage.addView(new NativeChristmas.Snow(app),
                new FrameLayout.LayoutParams(-1, -1));

        FrameLayout.LayoutParams strandLp =
                new FrameLayout.LayoutParams(-1, app.dp(15), Gravity.TOP);
        strandLp.topMargin = app.dp(2);
        stage.addView(new NativeChristmas.Strand(app, false), strandLp);

        // Only the image takes clicks, and only when an open action is given; the decorations get
        // no listeners.
        if (open != null) img.setOnClickListener(v -> open.run());
        return stage;
    }

    /* A fold: a header row whose chevron turns with the fold, and a body
     * that starts open or hidden as asked. */
    static LinearLayout fold(NativeActivity app, NativeMemberSurface ui,
                             LinearLayout parent, String title, boolean startOpen,
                             Consumer<Boolean> onToggle) {
        LinearLayout head = ui.row();
        ui.padding(head, 14, 0, 10, 0);
        head.setMinimumHeight(app.dp(48));
        head.setBackground(ui.ripple(app.glass(14), 14));
        head.addView(ui.text(title, 15, NativeMemberSurface.INK, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        View mark = ui.icon("chevron", NativeMemberSurface.GOLD, 18);
        // A rotation of -90 marks open and 90 marks closed; the click handler uses the same
        // mapping.
        mark.setRotation(startOpen ? -90 : 90);
        head.addView(mark, new LinearLayout.LayoutParams(app.dp(24), app.dp(24)));

        LinearLayout body = ui.column();
        // GONE rather than INVISIBLE, so a closed body takes no space in parent.
        body.setVisibility(startOpen ? View.VISIBLE : View.GONE);
        // The head is added before the body, so the body always follows its header in parent.
        ui.add(parent, head, 0, 0);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, -2);
        bodyLp.topMargin = app.dp(8);
        parent.addView(body, bodyLp);

        /* focusable + described, so screen readers can name and toggle it */
        boolean[] opened = {startOpen};
        head.setFocusable(true);
        head.setContentDescription(title + " · "
                + (startOpen ? app.t("已展开", "已展開", "Expanded")
                        : app.t("已收起", "已收起", "Collapsed")));
        head.setOnClickListener(v -> {
            opened[0] = !opened[0];
            // Calm mode is checked on each click, so a change in motion settings applies from the
            // next toggle.
            boolean still = still(app);
            if (still) {
                mark.setRotation(opened[0] ? -90 : 90);
            } else {
                // The transition runs on parent's own parent when it is a ViewGroup, so siblings
                // around the fold also slide as the body appears or disappears; otherwise it runs
                // on parent.
                ViewGroup scene = parent.getParent() instanceof ViewGroup
                        ? (ViewGroup) parent.getParent() : parent;
                AutoTransition transition = new AutoTransition();
                transition.setDuration(220);
                // beginDelayedTransition must come before the visibility change below so that
                // change is captured and animated, over the same 220 ms as the chevron.
                TransitionManager.beginDelayedTransition(scene, transition);
                mark.animate().rotation(opened[0] ? -90 : 90).setDuration(220).start();
            }
            // Visibility changes in both modes; only the animation differs.
            body.setVisibility(opened[0] ? View.VISIBLE : View.GONE);
            head.setContentDescription(title + " · "
                    + (opened[0] ? app.t("已展开", "已展開", "Expanded")
                            : app.t("已收起", "已收起", "Collapsed")));
            // onToggle hears the new state after the views have been updated.
            if (onToggle != null) onToggle.accept(opened[0]);
        });
        // Callers fill the returned body; the head stays managed here.
        return body;
    }

    /* A prize row: art, name with an optional tag line, and the detail on
     * the right — or a dimmed "—" while the row is not ready. */
    static LinearLayout prizeRow(NativeActivity app, NativeMemberSurface ui,
                                 View art, String name, String tag, String detail,
                                 boolean ready) {
        LinearLayout row = ui.row();
        ui.padding(row, 10, 6, 14, 6);
        row.setMinimumHeight(app.dp(56));
        row.setBackground(app.glass(12));
        // The art goes in as given and is sized to a 36 dp square.
        row.addView(art, new LinearLayout.LayoutParams(app.dp(36), app.dp(36)));

        LinearLayout copy = ui.column();
        TextView title = ui.serif(name, 15);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        if (tag != null && !tag.isEmpty()) {
            TextView meta = ui.text(tag, 12, NativeMemberSurface.MUTED, false);
            meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setPadding(0, app.dp(1), 0, 0);
            copy.addView(meta);
        }
        // Zero width with weight 1 makes the text column take all the space between the art and
        // the detail, so long names ellipsise instead of pushing the detail off the row.
        LinearLayout.LayoutParams copyLp =
                new LinearLayout.LayoutParams(0, -2, 1);
        copyLp.setMarginStart(app.dp(10));
        copyLp.setMarginEnd(app.dp(8));
        row.addView(copy, copyLp);

        TextView side;
        // A ready row shows the detail in serif, coloured gold just below; otherwise a muted dash
        // stands in for it.
        if (ready) {
            side = ui.serif(detail, 17);
        } else {
            side = ui.text("—", 13, NativeMemberSurface.MUTED, false);
        }
        if (ready) side.setTextColor(NativeMemberSurface.GOLD);
        side.setGravity(Gravity.END);
        row.addView(side, new LinearLayout.LayoutParams(-2, -2));
        // Not-ready rows are dimmed to 55% as a whole, art included.
        row.setAlpha(ready ? 1 : 0.55f);
        // A ready row is described by its detail; a row that is not ready is described by its tag,
        // if it has one, instead of the dash.
        row.setContentDescription(ready ? name + " · " + detail
                : (tag != null && !tag.isEmpty() ? name + " · " + tag : name));
        return row;
    }

    /* Section titles announce as headings. */
    static void heading(NativeMemberSurface ui, LinearLayout into, String text) {
        TextView t = ui.serif(text, 18);
        // Marking the title as a heading lets screen readers jump between sections.
        t.setAccessibilityHeading(true);
        ui.add(into, t, 24, 8);
    }

    /* One countdown clock for a card: targets parsed and the server offset
     * computed once. */
    static final class Clock {
        /**
         * ends and grace come from NativeXmasCountdown.millis; offset is added to the phone clock
         * in now() to follow the server's time.
         */
        final long ends, grace, offset;
        final boolean draw;
        final String graceDay;

        /**
         * card may be null: every field then reads as an empty string and the receipt time falls
         * back to the current time.
         */
        Clock(JSONObject card, String graceField, boolean draw, String zone) {
            ends = NativeXmasCountdown.millis(text(card, "endsAt"));
            grace = NativeXmasCountdown.millis(text(card, graceField));
            // The stamped receipt time is used, so the offset compares serverNow with when the
            // card arrived, not with when this Clock was built.
            long phoneAt = card == null ? System.currentTimeMillis()
                    : card.optLong("_phoneAt", System.currentTimeMillis());
            offset = NativeXmasCountdown.offset(text(card, "serverNow"), phoneAt);
            this.draw = draw;
            // graceDay is worked out once from the raw grace field in the given zone, and reused
            // on every pill call.
            graceDay = NativeXmasRules.when(text(card, graceField), zone, false);
        }

        NativeXmasCountdown.Left now() {
            // Recomputed on every call from the phone clock plus offset; nothing is cached, so
            // each tick sees the current time.
            return NativeXmasCountdown.at(ends, grace, System.currentTimeMillis() + offset);
        }

        /* The pill text, for consumers that show text rather than plates. */
        String pill(String locale) {
            return NativeXmasCountdown.pill(now(), locale, draw, graceDay);
        }

        private static String text(JSONObject card, String field) {
            // isNull covers both a missing field and a JSON null, mapping each to the empty
            // string.
            return card == null || card.isNull(field) ? "" : card.optString(field);
        }
    }

    /* The title-line countdown pill: re-derived from the clock on a 1s tick
     * and GONE while the clock has no text. onTick hears each change. */
    static final class Pill extends TextView implements Runnable {
        private final String locale;
        private final Clock clock;
        /**
         * Set by the owner after construction; it runs only when the shown text changes, not on
         * repeated identical ticks.
         */
        Consumer<String> onTick;

        Pill(NativeActivity app, Clock clock) {
            super(app);
            this.clock = clock;
            locale = app.locale();
            setIncludeFontPadding(false);
            // The first tick, run in the constructor, gives the pill its text before layout; it is
            // not attached yet, so no repeat is scheduled.
            run();
        }

        @Override
        public void run() {
            String text = clock.pill(locale);
            // Comparing with the current text skips setText, and the relayout it brings, when the
            // text has not changed since the last tick.
            if (!text.contentEquals(getText())) {
                setText(text);
                if (onTick != null) onTick.accept(text);
            }
            // GONE, so an empty pill takes no room in the row.
            setVisibility(text.isEmpty() ? GONE : VISIBLE);
            /* Cancel before every re-arm so repeated attaches never stack
             * postings. */
            removeCallbacks(this);
            // The delay aims a few milliseconds past the next whole second. Example: when the
            // clock reads 340 ms past a second, 1005 − 340 = 665 ms lands 5 ms after the next
            // second begins.
            if (isAttachedToWindow()) postDelayed(this, 1005 - System.currentTimeMillis() % 1000);
        }

        @Override
        protected void onAttachedToWindow() { super.onAttachedToWindow(); run(); }

        @Override
        protected void onDetachedFromWindow() { removeCallbacks(this); super.onDetachedFromWindow(); }
    }

    /* A hand-drawn holly sprig for the card corner: two mirrored leaves with
     * a midrib stroke and three shaded berries, scaled to the view's box.
     * Decorative — invisible to accessibility. */
    static final class Holly extends View {
        private final Paint leaf = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rib = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bright = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Left and right leaf outlines, rebuilt on each size change and reused in every onDraw.
         */
        private final Path la = new Path(), ra = new Path();

        Holly(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            rib.setStyle(Paint.Style.STROKE);
            rib.setColor(0xB3D8B26A);
            glint.setColor(0xAAFFFFFF);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The leaf gradient spans the whole box, so it is rebuilt whenever the size changes.
            leaf.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{ 0xFF3F7048, 0xFF1C3B24 }, null, Shader.TileMode.CLAMP));
            // The outline width is 1/40 of the width but never below 1 px; a 60 px box gets 1.5
            // px.
            rib.setStrokeWidth(Math.max(1, w / 40f));
            shape(la, w, h, true);
            shape(ra, w, h, false);
        }

        /* One leaf mapped to the box, mirrored around the centre for the
         * left one. */
        private static void shape(Path p, float w, float h, boolean left) {
            p.reset();
            // s flips the sign of every x offset, so the left leaf mirrors the right one about cx.
            // Both start and end at the stem point, 58% down the box. Example: with w 60, the
            // right leaf's farthest tip is at 30 + 0.46 × 60 = 57.6 px and the left one at 2.4 px.
            float cx = w * 0.5f, cy = h * 0.58f, s = left ? -w : w;
            p.moveTo(cx, cy);
            p.quadTo(cx + .12f * s, h * 0.26f, cx + .20f * s, h * 0.30f);
            p.quadTo(cx + .26f * s, h * 0.14f, cx + .33f * s, h * 0.24f);
            p.quadTo(cx + .40f * s, h * 0.12f, cx + .46f * s, h * 0.30f);
            p.quadTo(cx + .38f * s, h * 0.40f, cx + .40f * s, h * 0.50f);
            p.quadTo(cx + .30f * s, h * 0.46f, cx + .26f * s, cy);
            p.quadTo(cx + .16f * s, h * 0.52f, cx, cy);
            p.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Nothing is drawn before the view has a width; the paths are only built in
            // onSizeChanged.
            if (w <= 0) return;
            canvas.drawPath(la, leaf);
            canvas.drawPath(ra, leaf);
            // Stroking the same leaf paths with rib outlines each leaf.
            canvas.drawPath(la, rib);
            canvas.drawPath(ra, rib);
            // Berry radius is 8.5% of the width; the three berries sit in a small triangle just
            // above the stem point.
            float r = 0.085f * w;
            float[][] berries = {
                    {0.44f * w, 0.62f * h}, {0.56f * w, 0.62f * h}, {0.50f * w, 0.50f * h}
            };
            for (float[] p : berries) {
                // A new shader is made for each berry because its centre moves; the highlight
                // offset 0.3 r up-left gives the shaded look.
                bright.setShader(new RadialGradient(p[0] - r * 0.3f, p[1] - r * 0.3f,
                        r * 1.3f, new int[]{ 0xFFE0525C, 0xFF9E1F2B, 0xFF5A0F18 },
                        new float[]{ 0, 0.55f, 1 }, Shader.TileMode.CLAMP));
                canvas.drawCircle(p[0], p[1], r, bright);
                canvas.drawCircle(p[0] - r * 0.35f, p[1] - r * 0.35f, r * 0.3f, glint);
            }
        }
    }

    /* An evergreen wreath band around the view's edge: a gradient ring
     * covered in needle strokes and studded with berry triples, painted once
     * per size into a bitmap and blitted on every frame. Decorative —
     * invisible to accessibility. */
    static final class Wreath extends View {
        /**
         * density converts dp into pixels for every size below; ring is the band width in pixels,
         * passed in by the caller.
         */
        private final float density, ring;
        private final Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint berry = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint needle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint copy = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Cached drawing of the whole ring; it stays null until the view gets a positive size.
         */
        private Bitmap glow;

        Wreath(Context context, int ring) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            this.ring = ring;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            glint.setColor(0x99FFFFFF);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // createBitmap rejects a zero dimension, so no bitmap is made and onDraw draws
            // nothing.
            if (w <= 0 || h <= 0) return;
            glow = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            paintRing(new Canvas(glow), w, h);
        }

        private void paintRing(Canvas canvas, int w, int h) {
            // inset, the band width plus 1.5 dp, sets both the needle scatter and the centerline
            // position.
            float inset = ring + 1.5f * density;
            float corner = 14 * density, corner2 = 10 * density;
            // The outer rect sits 1 dp inside the view and the inner rect at ring, so the band
            // between them is about ring − density wide, with 14 dp outer and 10 dp inner corners.
            RectF outer = new RectF(density, density, w - density, h - density);
            RectF inner = new RectF(ring, ring, w - ring, h - ring);
            Path band = new Path();
            // EVEN_ODD makes the two nested rounded rects a ring, cutting the inner one out of the
            // outer.
            band.setFillType(Path.FillType.EVEN_ODD);
            band.addRoundRect(outer, corner, corner, Path.Direction.CW);
            band.addRoundRect(inner, corner2, corner2, Path.Direction.CW);
            wash.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{ 0xFF1D3A26, 0xFF132A1B, 0xFF1A3523 }, null, Shader.TileMode.CLAMP));
            canvas.drawPath(band, wash);

            /* needles: two passes of short strokes along the band, the second
             * lighter; fixed seed, so the same ring every render */
            Random random = new Random(20261206L);
            needle.setStrokeCap(Paint.Cap.ROUND);
            needle.setStrokeWidth(Math.max(1, 1.1f * density));
            int[] strandMint = {
                    0xFF24472D, 0xFF2F5A3A, 0xFF3D6B45, 0xFF4F7D52, 0xFF6D9A68
            };
            /* the band's centerline */
            float step = 1.6f * density, mid = inset / 2f + 0.5f * density;
            float perimeter = 2f * (w + h);
            // One stroke per 1.6 dp of perimeter in each pass. Example: a 1000 × 500 px view at
            // density 2 has perimeter 3000 and step 3.2, so 938 strokes per pass and 1876 in all.
            int count = Math.round(perimeter / step);
            for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < count; i++) {
                // Positions are drawn at random along the perimeter. The order of random draws in
                // this loop sets the pattern, so reordering or adding draws changes the ring.
                float t = random.nextFloat() * perimeter;        /* march the path */
                // cross spreads a stroke up to 45% of inset either side of the centerline, along
                // the inward vector from onBand.
                float cross = (random.nextFloat() - 0.5f) * inset * 0.9f;
                float[] pt = onBand(t, w, h, mid);              /* point + inward */
                float ax = pt[0] + pt[2] * cross, ay = pt[1] + pt[3] * cross;
                float a = (float) (random.nextDouble() * Math.PI * 2);
                float len = (2.5f + random.nextFloat() * 3.5f) * density;
                // Pass 0 picks from the three darkest greens and pass 1 from indices 2 to 4;
                // Math.min keeps the index inside the five-entry array.
                needle.setColor(strandMint[Math.min(4, pass * 2 + random.nextInt(3))]);
                needle.setAlpha(pass == 0 ? 230 : 200);
                canvas.drawLine(ax, ay, ax + (float) Math.cos(a) * len,
                        ay + (float) Math.sin(a) * len, needle);
            }

            /* berries: evenly spaced triples along the centerline */
            int bulbs = Math.max(6, Math.round(perimeter / (70f * density)));
            for (int i = 0; i < bulbs; i++) {
                // The half-step offset centres each triple in its own segment, so the spacing
                // stays even and none sits on the t = 0 corner.
                float t = (i + 0.5f) / bulbs * perimeter;
                float[] pt = onBand(t, w, h, mid);
                for (int k = 0; k < 3; k++) {
                    // Each triple is laid out the same way on every edge: berries 2.6 dp apart
                    // across x, the middle one raised 1.8 dp and the outer two lowered 0.8 dp.
                    float cx = pt[0] + (k - 1) * 2.6f * density;
                    float cy = pt[1] + (k == 1 ? -1.8f : 0.8f) * density;
                    float br = 1.9f * density;
                    berry.setShader(new RadialGradient(cx - br * 0.3f, cy - br * 0.3f, br * 1.3f,
                            new int[]{ 0xFFE0525C, 0xFF9E1F2B, 0xFF5A0F18 },
                            new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
                    canvas.drawCircle(cx, cy, br, berry);
                    canvas.drawCircle(cx - br * .35f, cy - br * .35f, br * .3f, glint);
                }
            }

            /* a thin gold line along the band's inner edge */
            Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(Math.max(1, density));
            edge.setColor(0xB3D8B26A);
            // Drawn last, over the needles that spill past the band's inner edge.
            canvas.drawRoundRect(inner, corner2, corner2, edge);
        }

        /* point at arc-length t along the band, plus the unit vector pointing
         * inward, for offsetting across the band */
        private static float[] onBand(float t, int w, int h, float mid) {
            // Walks the perimeter clockwise from the top-left: the top edge left to right, the
            // right edge down, the bottom edge right to left, then the left edge up. It returns
            // {x, y, nx, ny}. Example with w 100, h 50 and mid 5: t 120 falls on the right edge at
            // (95, 20) with inward vector (−1, 0).
            if (t < w) return new float[]{ t, mid, 0, 1 };
            t -= w;
            if (t < h) return new float[]{ w - mid, t, -1, 0 };
            t -= h;
            if (t < w) return new float[]{ w - t, h - mid, 0, -1 };
            // On the left edge, Math.min stops y at 0, so any t past the full perimeter stays at
            // the top-left corner.
            return new float[]{ mid, h - Math.min(t - w, h), 1, 0 };
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only copies the cached bitmap; all the random and gradient work happened once in
            // onSizeChanged.
            if (glow != null) canvas.drawBitmap(glow, 0, 0, copy);
        }
    }

    /* A live bar with digit plates counting down to the end; once the
     * countdown is over it shows the clock's pill text instead, and hides
     * itself when the phase is unknown. Re-derives on a 1s tick. */
    static final class Countdown extends LinearLayout implements Runnable {
        private final NativeActivity app;
        private final Clock clock;
        /**
         * Calm mode is read once here, so this bar keeps its animation choice for its lifetime.
         */
        private final boolean still;
        private final TextView label, ended;
        private final LinearLayout plates;
        /**
         * Digit views in the order days, hours, minutes, seconds, matching the values array in
         * run.
         */
        private final TextView[] cell = new TextView[4];

        Countdown(NativeActivity app, NativeMemberSurface ui, Clock clock) {
            super(app);
            this.app = app;
            this.clock = clock;
            still = NativeXmasDecor.still(app);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            ui.padding(this, 14, 9, 10, 9);
            GradientDrawable face = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ 0xEB2A1F14, 0xEB1B140D });
            face.setCornerRadius(app.dp(12));
            face.setStroke(Math.max(1, app.dp(1)), 0x8CD8B26A);
            setBackground(face);
            /* a ticking label must not announce every second */
            setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_NONE);

            label = ui.text(app.t("距活动结束", "距活動結束", "Ends in"),
                    13, 0xFFE9D3A4, false);
            label.setLetterSpacing(0.06f);
            addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            /* shown in place of the plates once the countdown is over */
            ended = ui.text("", 13, 0xFFF3D48F, false);
            ended.setGravity(Gravity.END);
            addView(ended, new LinearLayout.LayoutParams(-2, -2));

            plates = new LinearLayout(app);
            plates.setGravity(Gravity.CENTER_VERTICAL);
            String[] units = {
                    app.t("天", "天", "d"), app.t("时", "時", "h"),
                    app.t("分", "分", "m"), app.t("秒", "秒", "s")
            };
            for (int i = 0; i < 4; i++) {
                LinearLayout cellBox = new LinearLayout(app);
                cellBox.setOrientation(VERTICAL);
                cellBox.setGravity(Gravity.CENTER_HORIZONTAL);

                TextView digit = new TextView(app);
                digit.setTextSize(19);
                digit.setTypeface(Typeface.create("serif", Typeface.BOLD));
                digit.setTextColor(PLATE_INK);
                digit.setGravity(Gravity.CENTER);
                digit.setIncludeFontPadding(false);
                // The day plate gets a wider minimum, matching plate's separate handling of the
                // day value (i == 0 below).
                digit.setMinWidth(app.dp(i == 0 ? 40 : 36));
                ui.padding(digit, 5, 6, 5, 6);
                /* a plate lit from the top */
                GradientDrawable plate = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ 0xFFF6DC9C, 0xFFD9AC5A, 0xFFB8873A });
                plate.setCornerRadius(app.dp(6));
                plate.setStroke(Math.max(1, app.dp(1)), 0xFF8A6526);
                digit.setBackground(plate);
                /* the bar's own description reads the time instead */
                digit.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                cell[i] = digit;
                cellBox.addView(digit, new LinearLayout.LayoutParams(-2, -2));

                TextView unit = ui.text(units[i], 10, 0xFFC9B48A, false);
                unit.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                unit.setPadding(0, app.dp(2), 0, 0);
                cellBox.addView(unit, new LinearLayout.LayoutParams(-2, -2));

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                if (i > 0) lp.setMarginStart(app.dp(6));
                plates.addView(cellBox, lp);
            }
            addView(plates, new LinearLayout.LayoutParams(-2, -2));
            // The first run fills the plates before attach; no repeat is scheduled until the bar
            // is attached.
            run();
        }

        @Override
        public void run() {
            NativeXmasCountdown.Left left = clock.now();
            // Plates show only while RUNNING or LAST_DAY; every other phase switches to the text
            // read-out.
            boolean counting = left.phase == NativeXmasCountdown.Phase.RUNNING
                    || left.phase == NativeXmasCountdown.Phase.LAST_DAY;
            plates.setVisibility(counting ? VISIBLE : GONE);
            ended.setVisibility(counting ? GONE : VISIBLE);

            if (counting) {
                long[] values = {left.days, left.hours, left.minutes, left.seconds};
                for (int i = 0; i < 4; i++) {
                    String digit = NativeXmasCountdown.plate(values[i], i == 0);
                    // Unchanged digits are skipped, so only the plates whose value changed are set
                    // and animated.
                    if (digit.contentEquals(cell[i].getText())) continue;
                    // A plate that is still empty is being filled for the first time, so it
                    // appears without the drop-in.
                    boolean first = cell[i].getText().length() == 0;
                    cell[i].setText(digit);
                    // No animation for calm mode or for a bar that is not on screen.
                    if (!first && !still && isAttachedToWindow()) {
                        /* a changed digit drops in and settles; calm mode
                         * keeps it still */
                        cell[i].setTranslationY(-app.dp(3));
                        cell[i].setAlpha(0.45f);
                        cell[i].animate().translationY(0).alpha(1).setDuration(220).start();
                    }
                }
                label.setText(app.t("距活动结束", "距活動結束", "Ends in"));
                // Seconds are left out, so the description changes at most once a minute instead
                // of on every tick.
                setContentDescription(app.t("距活动结束 ", "距活動結束 ", "Ends in ")
                        + left.days + app.t(" 天 ", " 天 ", " days ")
                        + left.hours + app.t(" 小时 ", " 小時 ", " hours ")
                        + left.minutes + app.t(" 分", " 分", " minutes"));
            } else {
                /* split the pill text at " · " into the label and the
                 * right-hand read-out */
                String pill = clock.pill(app.locale());
                // dot > 0 needs some text before the separator; otherwise the whole pill goes to
                // the label and the read-out is cleared. Example: "A · B" gives label "A" and
                // read-out "B", since dot + 3 skips the separator.
                int dot = pill.indexOf(" · ");
                label.setText(dot > 0 ? pill.substring(0, dot) : pill);
                ended.setText(dot > 0 ? pill.substring(dot + 3) : "");
                setContentDescription(pill);
                // UNKNOWN hides the whole bar, after its text and description have been set.
                if (left.phase == NativeXmasCountdown.Phase.UNKNOWN) setVisibility(GONE);
            }

            /* cancel-first: attach/detach must never stack postings
             * (see Pill.run) */
            removeCallbacks(this);
            // Same timing as the pill: the next tick lands a few milliseconds after the next whole
            // second.
            if (isAttachedToWindow()) postDelayed(this, 1005 - System.currentTimeMillis() % 1000);
        }

        @Override
        protected void onAttachedToWindow() { super.onAttachedToWindow(); run(); }

        @Override
        protected void onDetachedFromWindow() { removeCallbacks(this); super.onDetachedFromWindow(); }
    }

}
