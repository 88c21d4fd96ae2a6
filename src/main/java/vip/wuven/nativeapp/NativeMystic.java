/*
 * Builds the daily-sky panel, a countdown line and three hand-drawn ornaments (a tarot card back,
 * a lunar phase disc and an astrolabe mark) from Canvas primitives. Both section and countdownLine
 * call almanac, which fetches the backend almanac once per locale and day. Callbacks that arrive
 * while a request is in flight are queued, and answered hands all of them the same result. The
 * narrow endpoint is tried first, and the full one only when the narrow answer is unusable or
 * fails. read checks each response and applies length limits before an Almanac reaches the views.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Mystic design primitives and daily-sky prose, shared by Home and Today. */
final class NativeMystic {
    /**
     * Motif codes for tarotBack; any value other than SUN or MOON falls through to the star in
     * TarotBack.draw.
     */
    static final int SUN = 0, MOON = 1, STAR = 2;

    /**
     * Holds only static members and is never instantiated.
     */
    private NativeMystic() {
    }

    /** A Chinese almanac day as read from the backend. The lunar date is
     *  always present; the other fields may be empty. */
    static final class Almanac {
        /**
         * Never empty and at most 40 characters when built by read, which rejects the whole
         * response otherwise.
         */
        final String lunar;
        /**
         * Empty when absent, JSON null, or longer than 40 characters after trimming; the same
         * holds for officer and clash.
         */
        final String day;
        final String officer;
        final String clash;
        /**
         * Filled only from the home-today answer; the full fallback leaves good and avoid empty,
         * and values over 80 characters become empty.
         */
        final String good;
        final String avoid;

        Almanac(String lunar, String day, String officer, String clash, String good, String avoid) {
            this.lunar = lunar;
            this.day = day;
            this.officer = officer;
            this.clash = clash;
            this.good = good;
            this.avoid = avoid;
        }
    }

    /**
     * Last usable almanac, valid only for the key in cachedFor; a failed fetch never overwrites
     * it.
     */
    private static Almanac cached;
    /**
     * Key of the form locale|ISO-date that cached belongs to; empty until the first success, so no
     * real key matches it.
     */
    private static String cachedFor = "";
    /**
     * Key of the request in flight, or empty when none; a caller with the same key joins waiting
     * instead of starting another request.
     */
    private static String askingFor = "";
    /**
     * Callbacks waiting for the in-flight request; answered drains them all at once.
     */
    private static final List<Consumer<Almanac>> waiting = new ArrayList<>();

    /** Backend almanac for today (one fetch per language-day, shared by
     *  every caller). Callback receives null whenever nothing usable
     *  arrived. */
    static void almanac(NativeActivity activity, Consumer<Almanac> callback) {
        // LocalDate.now uses the device's default zone, so the key changes at local midnight and
        // the next call fetches again.
        String date = LocalDate.now().toString();
        String key = activity.locale() + "|" + date;
        // On a cache hit the callback runs synchronously, before almanac returns.
        if (key.equals(cachedFor)) {
            callback.accept(cached);
            return;
        }
        // Queued before the in-flight check, so the caller that starts the request and any later
        // caller with the same key are drained together.
        waiting.add(callback);
        if (key.equals(askingFor)) {
            return;
        }
        // If a request for another key (a different locale or day) was in flight, this replaces
        // it; answered then drops the older answer, and its queued callbacks get the new result.
        askingFor = key;
        String query = "lang=" + activity.locale() + "&date=" + date;
        // Narrow endpoint first; falls back to the full payload.
        activity.get("/api/home-today?" + query, response -> {
            // full is true here, so good and avoid are kept from this endpoint.
            Almanac home = read(response, /* full */ true);
            if (home != null) {
                answered(key, home);
            } else {
                // read returns null for a non-200 status, a missing almanac node, or an empty or
                // over-long lunar date, and any of these triggers the fallback.
                today(activity, key, query);
            }
        }, error -> today(activity, key, query));
    }

    /** Fallback to the full payload. `tz` is sent so the server answers for
     *  the day where this device sits. */
    private static void today(NativeActivity activity, String key, String query) {
        // The zone ID is URI-encoded because IDs such as Europe/Paris contain a slash. Even a null
        // read result goes to answered, so waiters always get called.
        activity.get("/api/app/today?" + query + "&tz="
                        + Uri.encode(ZoneId.systemDefault().getId()),
                        response -> answered(key, read(response, false)),
                        error -> answered(key, null));
    }

    /**
     * Delivers one result to every queued callback, but only if key is still the request being
     * waited for.
     */
    private static void answered(String key, Almanac almanac) {
        // A stale answer is dropped without touching waiting, which now belongs to the newer
        // request.
        if (!key.equals(askingFor)) {
            return; // language/day changed mid-flight
        }
        // Clearing askingFor lets the next call after a failure start a fresh request, since
        // cachedFor is not set on null.
        askingFor = "";
        if (almanac != null) {
            cached = almanac;
            cachedFor = key;
        }
        // Copying and clearing before the callbacks run means a callback that calls almanac again
        // adds to a fresh list, not the one being iterated.
        List<Consumer<Almanac>> pending = new ArrayList<>(waiting);
        waiting.clear();
        for (Consumer<Almanac> callback : pending) {
            callback.accept(almanac);
        }
    }

    /**
     * Turns a response into an Almanac, or null when nothing usable arrived; full decides whether
     * good and avoid are read.
     */
    private static Almanac read(JSONObject response, boolean full) {
        // A missing _httpStatus counts as 200, so only an explicit other status is rejected.
        if (response == null || response.optInt("_httpStatus", 200) != 200) {
            return null;
        }
        // When almanac is absent, node is null, text yields "" for every key, and the empty lunar
        // date makes read return null.
        JSONObject node = response.optJSONObject("almanac");
        String lunar = text(node, "lunar");
        // Only the lunar date rejects the whole almanac: a 41-character lunar value gives null,
        // while a 41-character clash just becomes "".
        if (lunar.isEmpty() || lunar.length() > 40) {
            return null;
        }
        return new Almanac(lunar,
                short40(text(node, "day")),
                short40(text(node, "officer")),
                short40(text(node, "clash")),
                full ? short80(text(node, "good")) : "",
                full ? short80(text(node, "avoid")) : "");
    }

    /**
     * isNull is true both for a missing key and for a JSON null, and each yields ""; other values
     * are trimmed.
     */
    private static String text(JSONObject node, String key) {
        return node == null || node.isNull(key) ? "" : node.optString(key).trim();
    }

    /**
     * Over-long values are dropped rather than cut: a 41-character value becomes "".
     */
    private static String short40(String value) {
        return value.length() > 40 ? "" : value;
    }

    /**
     * Same rule with an 80-character limit, used for the longer good and avoid lists.
     */
    private static String short80(String value) {
        return value.length() > 80 ? "" : value;
    }

    /** The 今日星历 panel: moon + almanac line, 宜/忌 chips when the
     *  almanac is known (the panel stays hidden otherwise), and the tool
     *  entries below. */
    static void section(NativeActivity activity, LinearLayout parent, int afterTop) {
        // Every view is created now; the almanac callback at the end only fills text and changes
        // visibility.
        LinearLayout wrap = activity.column();
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
        wrapParams.topMargin = activity.dp(afterTop);
        parent.addView(wrap, wrapParams);

        // activity.t takes simplified, traditional and English variants, in the same order as the
        // TOOLS entries.
        TextView heading = activity.label(activity.t("今日星历", "今日星曆", "Today’s signs"),
                18, activity.ink(), false);
        heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        // Gives keyboard/TalkBack users a jump target for this panel.
        heading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(-1, -2);
        headParams.bottomMargin = activity.dp(8);
        wrap.addView(heading, headParams);

        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(14), activity.dp(12), activity.dp(12), activity.dp(12));
        panel.setBackground(activity.glass(14));
        // The panel starts GONE, and only a usable almanac makes it visible; otherwise just the
        // heading, tools and note show.
        panel.setVisibility(View.GONE);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.bottomMargin = activity.dp(10);
        wrap.addView(panel, panelParams);

        LinearLayout lead = new LinearLayout(activity);
        lead.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(lead, new LinearLayout.LayoutParams(-1, -2));

        TextView line = activity.label("", 14, activity.ink(), false);
        line.setLineSpacing(activity.dp(2), 1f);
        // Zero width with weight 1 lets the text take whatever row width the fixed 24dp moon
        // leaves.
        lead.addView(line, new LinearLayout.LayoutParams(0, -2, 1));

        // Current lunar age as a small phase disc; its description names
        // only the phase.
        double age = NativeMysticRules.moonAge(System.currentTimeMillis());
        Moon moon = new Moon(activity, age);
        moon.setContentDescription(NativeMysticRules.phaseName(age, activity.locale()));
        LinearLayout.LayoutParams moonParams = new LinearLayout.LayoutParams(
                activity.dp(24), activity.dp(24));
        moonParams.setMarginStart(activity.dp(10));
        lead.addView(moon, moonParams);

        // 宜/忌 row: populated and shown only once the backend almanac lands.
        LinearLayout chips = new LinearLayout(activity);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(-1, -2);
        chipsParams.topMargin = activity.dp(8);
        panel.addView(chips, chipsParams);

        LinearLayout grid = new LinearLayout(activity);
        wrap.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Every card gets weight 1 and so an equal share of the width; the start margin goes only
        // between cards.
        for (int index = 0; index < TOOLS.length; index++) {
            LinearLayout.LayoutParams toolParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (grid.getChildCount() > 0) {
                toolParams.setMarginStart(activity.dp(8));
            }
            grid.addView(tool(activity, TOOLS[index]), toolParams);
        }

        // Notes that the almanac and the cards are traditional and symbolic.
        TextView note = activity.label(activity.t(
                "黄历与牌卡是传统与象征，供你换个角度看今天。",
                "黃曆與牌卡是傳統與象徵，供你換個角度看今天。",
                "The almanac and the cards are tradition and symbol, a different angle on today."),
                11, activity.muted(), false);
        note.setLineSpacing(activity.dp(2), 1f);
        note.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), 0);
        wrap.addView(note, new LinearLayout.LayoutParams(-1, -2));

        // The callback may run at once on a cache hit or later after a fetch; the isDestroyed
        // check covers the later case.
        almanac(activity, almanac -> {
            if (almanac == null || activity.isDestroyed()) {
                return; // nothing real to show; the panel stays hidden
            }
            // NativeMysticRules.line may still return empty for a valid almanac, which also keeps
            // the panel hidden.
            String composed = NativeMysticRules.line(almanac.lunar, almanac.officer,
                    almanac.day, almanac.clash, activity.locale(), LocalDate.now());
            if (composed.isEmpty()) {
                return; // nothing to show; the panel stays hidden
            }
            line.setText(composed);
            // tag re-weights every child of chips, so the row must hold only this answer's chips
            // before they are added.
            chips.removeAllViews();
            String good = NativeMysticRules.good(almanac.good, activity.locale());
            String avoid = NativeMysticRules.avoid(almanac.avoid, activity.locale());
            if (!good.isEmpty()) {
                tag(activity, chips, good, true);
            }
            if (!avoid.isEmpty()) {
                tag(activity, chips, avoid, false);
            }
            // With both texts empty the chip row is hidden, but the panel still shows the almanac
            // line.
            chips.setVisibility(chips.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
        });
    }

    /** A 宜/忌 chip of up to two lines. The 宜 chip uses the accent colour,
     *  the 忌 chip stays muted; both carry a pill edge. */
    private static void tag(NativeActivity activity, LinearLayout parent, String text, boolean good) {
        int accent = activity.accent();
        // Only the 宜 chip takes the accent colour for its text; the 忌 chip uses the muted colour.
        TextView chip = activity.label(text, 12, good ? accent : activity.muted(), false);
        chip.setMaxLines(2);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setLineSpacing(activity.dp(1), 1f);
        chip.setPadding(activity.dp(9), activity.dp(4), activity.dp(9), activity.dp(4));
        GradientDrawable pill = new GradientDrawable();
        // A 999dp radius is larger than half of any chip's height, so the ends render as full
        // semicircles.
        pill.setCornerRadius(activity.dp(999));
        pill.setColor(NativeTheme.alpha(good ? accent : activity.ink(), good ? 0.10 : 0.05));
        // The stroke is at least 1 pixel even where dp(1) is smaller.
        pill.setStroke(Math.max(1, activity.dp(1)),
                NativeTheme.alpha(good ? accent : activity.ink(), good ? 0.42 : 0.20));
        chip.setBackground(pill);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // Only a chip after the first gets a start margin, so the row begins flush.
        if (parent.getChildCount() > 0) {
            params.setMarginStart(activity.dp(8));
        }
        parent.addView(chip, params);
        // Once the chips' text gets long, share the row width in proportion
        // to each chip's text length.
        int total = 0;
        for (int index = 0; index < parent.getChildCount(); index++) {
            total += ((TextView) parent.getChildAt(index)).getText().length();
        }
        for (int index = 0; index < parent.getChildCount(); index++) {
            TextView child = (TextView) parent.getChildAt(index);
            LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (total > 20) {
                childParams.width = 0;
                childParams.weight = Math.max(1, child.getText().length());
            }
            // The changed params are set again so the new width and weight take effect in the next
            // layout.
            child.setLayoutParams(childParams);
        }
    }

    /** Tool entries, each {route, image, title 简/繁/EN, hint 简/繁/EN}. */
    private static final String[][] TOOLS = new String[][] {
            {"legacy:tarot-classic", "asset:mystic-tarot-one.webp",
                    "今日一张牌", "今日一張牌", "One card for today",
                    "换个角度看今天", "換個角度看今天", "Another angle on today"},
            {"legacy:meihua", "asset:mystic-meihua-time.webp",
                    "梅花易数", "梅花易數", "Plum Blossom",
                    "以此刻起一卦", "以此刻起一卦", "Cast from this moment"},
            {"legacy:astrodice", "asset:mystic-natal-planets.webp",
                    "占星骰子", "占星骰子", "Astro Dice",
                    "星辰的象征", "星辰的象徵", "Symbols of the stars"},
    };

    /**
     * Builds one tappable card (thumbnail, title and hint) from a TOOLS row; item[0] is the route
     * passed to openTool.
     */
    private static View tool(NativeActivity activity, String[] item) {
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(7));
        card.setBackground(activity.glassClick(12));

        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decorative thumbnail; the named entry label below carries the
        // meaning, so the image adds nothing a blind user lacks.
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The tinted rounded background shows while the image loads, and setClipToOutline trims
        // the image to its rounded outline.
        GradientDrawable placeholderMask = new GradientDrawable();
        placeholderMask.setCornerRadius(activity.dp(8));
        placeholderMask.setColor(NativeTheme.alpha(activity.ink(), 0.08));
        art.setBackground(placeholderMask);
        art.setClipToOutline(true);
        activity.loadImage(art, item[1], 480);
        // The 62dp height is only a starting value; the listener below replaces it after the first
        // layout.
        card.addView(art, new LinearLayout.LayoutParams(-1, activity.dp(62)));
        // Keep the thumbnail at 16:9 of its laid-out width; the relayout is
        // deferred and only requested when the height actually changes.
        art.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example: a thumbnail 160 pixels wide gets round(160 × 9 / 16) = 90 pixels of height.
            int fitted = Math.round((right - left) * 9f / 16f);
            // right > left skips zero-width passes. The height comparison ends the cycle, because
            // the next layout yields the same fitted value and requests nothing.
            if (right > left && art.getLayoutParams().height != fitted) {
                art.getLayoutParams().height = fitted;
                // The request is posted so it runs after the current layout pass ends rather than
                // inside it.
                art.post(art::requestLayout);
            }
        });

        String name = activity.t(item[2], item[3], item[4]);
        String hint = activity.t(item[5], item[6], item[7]);
        TextView label = activity.label(name, 13, activity.ink(), true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(activity.dp(2), activity.dp(7), activity.dp(2), 0);
        card.addView(label, new LinearLayout.LayoutParams(-1, -2));

        TextView detail = activity.label(hint, 11, activity.muted(), false);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setPadding(activity.dp(2), activity.dp(3), activity.dp(2), 0);
        card.addView(detail, new LinearLayout.LayoutParams(-1, -2));

        card.setFocusable(true);
        // Name and hint go into one description, so a screen reader announces the focusable card
        // as a single item.
        card.setContentDescription(name + " · " + hint);
        card.setOnClickListener(view -> activity.openTool(item[0]));
        return card;
    }

    /** A small countdown line, first built without the lunar date and
     *  refined once the almanac answers; hidden whole when empty. */
    static TextView countdownLine(NativeActivity activity) {
        // The text colour is a fixed gold, not a theme colour, so it stays the same in light and
        // dark themes.
        TextView line = activity.label("", 12, 0xFFC9B48A, false);
        line.setGravity(Gravity.CENTER);
        line.setLetterSpacing(0.04f);
        line.setPadding(0, activity.dp(6), 0, 0);
        // The first pass uses an empty lunar date so a line can show at once; the callback below
        // may replace it straight away on a cache hit.
        String immediate = NativeMysticRules.countdownLine("", activity.locale(), LocalDate.now());
        line.setText(immediate);
        line.setVisibility(immediate.isEmpty() ? View.GONE : View.VISIBLE);
        // Unlike section, a null almanac still refines the line with an empty lunar date, so the
        // immediate text can survive a failed fetch.
        almanac(activity, almanac -> {
            String refined = NativeMysticRules.countdownLine(
                    almanac == null ? "" : almanac.lunar, activity.locale(), LocalDate.now());
            line.setText(refined);
            line.setVisibility(refined.isEmpty() ? View.GONE : View.VISIBLE);
        });
        return line;
    }

    /** A decorated tarot card back (dark blue ground, gold linework).
     *  {@code motif} picks the central device: SUN, MOON or STAR. */
    static Drawable tarotBack(Context context, int motif) {
        return new TarotBack(context, motif);
    }

    /**
     * Draws the whole card on each draw call; only the radial-gradient shader is kept between
     * calls, rebuilt when the size changes.
     */
    private static final class TarotBack extends Drawable {
        private final Paint ground = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hair = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gold = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Screen density, used to turn every dp length in this drawable into pixels.
         */
        private final float density;
        private final int motif;
        /**
         * Size signature of the last shader build; -1 forces a build on the first draw. Example: a
         * 200 by 300 card gives 200 × 31 + 300 = 6500.
         */
        private int sizedFor = -1;

        TarotBack(Context context, int motif) {
            density = context.getResources().getDisplayMetrics().density;
            this.motif = motif;
            edge.setStyle(Paint.Style.STROKE);
            // Each stroke width is at least 1 pixel, so the lines stay visible at low density.
            edge.setStrokeWidth(Math.max(1f, 1.4f * density));
            edge.setColor(0xD9E2BD72); // card edge, gold-toned
            hair.setStyle(Paint.Style.STROKE);
            hair.setStrokeWidth(Math.max(1f, 0.7f * density));
            hair.setColor(0x80D8B26A); // secondary thread
            gold.setStyle(Paint.Style.STROKE);
            gold.setStrokeWidth(Math.max(1f, density));
            gold.setStrokeCap(Paint.Cap.ROUND);
            gold.setColor(0xE6E7C47E); // primary thread
            fill.setColor(0xE6E7C47E);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect box = getBounds();
            float width = box.width();
            float height = box.height();
            // Empty bounds draw nothing and leave the cached shader untouched.
            if (width <= 0 || height <= 0) {
                return;
            }
            canvas.save();
            // After translating, all coordinates below are relative to the card's top-left corner.
            canvas.translate(box.left, box.top);
            if (sizedFor != box.width() * 31 + box.height()) {
                sizedFor = box.width() * 31 + box.height();
                // The gradient is centred a little above the middle, at 45% of the height, and its
                // radius is half the diagonal, so the last colour stop reaches the corners.
                ground.setShader(new RadialGradient(width / 2f,
                        height * 0.45f, (float) Math.hypot(width / 2f, height / 2f),
                        new int[] {0xFF283049, 0xFF171C2C, 0xFF0D111B},
                        new float[] {0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            }
            float radius = 18f * density;
            canvas.drawRoundRect(0, 0, width, height, radius, radius, ground);
            // Insetting by half the stroke keeps the whole edge stroke inside the bounds; at
            // density 2 the stroke is 2.8 pixels and the inset 1.4.
            float inset = edge.getStrokeWidth() / 2f;
            canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                    radius - inset, radius - inset, edge);

            // double frame: outer gold thread + hair thread inside it
            float outer = 7f * density;
            float inner = 10f * density;
            canvas.drawRoundRect(outer, outer, width - outer, height - outer,
                    11f * density, 11f * density, gold);
            canvas.drawRoundRect(inner, inner, width - inner, height - inner,
                    8f * density, 8f * density, hair);
            // Corner 0 is top-left and unmirrored, 1 is top-right mirrored in x, 2 is bottom-left
            // mirrored in y, and 3 is mirrored in both. The later translate by inner then moves
            // the same flourish just inside the hair frame in every corner.
            for (int corner = 0; corner < 4; corner++) {
                canvas.save();
                canvas.translate((corner % 2 == 0) ? 0 : width,
                        (corner < 2) ? 0 : height);
                canvas.scale((corner % 2 == 0) ? 1 : -1, (corner < 2) ? 1 : -1);
                canvas.translate(inner, inner);
                flourish(canvas);
                canvas.restore();
            }

            float cx = width / 2f;
            float cy = height / 2f;
            // The central device is sized from the shorter side: a 200 by 300 card gives 52
            // pixels.
            float size = Math.min(width, height) * 0.26f;
            if (motif == NativeMystic.SUN) {
                sun(canvas, cx, cy, size);
            } else if (motif == NativeMystic.MOON) {
                moon(canvas, cx, cy, size);
            } else {
                star(canvas, cx, cy, size);
            }

            // dashes above and below the device, each with a small diamond
            for (int rung = -1; rung <= 1; rung += 2) {
                // Rungs sit 1.22 device sizes above and below centre, and each line pair leaves a
                // 0.24-size gap for the diamond.
                float ry = cy + rung * size * 1.22f;
                canvas.drawLine(cx - size * 0.5f, ry, cx - size * 0.12f, ry, hair);
                canvas.drawLine(cx + size * 0.12f, ry, cx + size * 0.5f, ry, hair);
                diamond(canvas, cx, ry, size * 0.06f);
            }
            canvas.restore();
        }

        /** Filled diamond. */
        private void diamond(Canvas canvas, float cx, float cy, float size) {
            // Builds a new path on each call and fills it with the fill paint, with size as the
            // centre-to-tip distance.
            Path path = new Path();
            path.moveTo(cx, cy - size);
            path.lineTo(cx + size, cy);
            path.lineTo(cx, cy + size);
            path.lineTo(cx - size, cy);
            path.close();
            canvas.drawPath(path, fill);
        }

        /** Corner bracket with filigree dots. */
        private void flourish(Canvas canvas) {
            // Drawn in the corner's local, possibly mirrored, coordinates, so one shape serves all
            // four corners.
            float s = density;
            diamond(canvas, 4f * s, 4f * s, 2.2f * s);
            Path bracket = new Path();
            bracket.moveTo(8f * s, 3.2f * s);
            bracket.quadTo(12f * s, 0.8f * s, 16f * s, 4f * s);
            bracket.moveTo(3.2f * s, 8f * s);
            bracket.quadTo(0.8f * s, 12f * s, 4f * s, 16f * s);
            canvas.drawPath(bracket, hair);
            canvas.drawCircle(17.6f * s, 5.2f * s, 0.8f * s, fill);
            canvas.drawCircle(5.2f * s, 17.6f * s, 0.8f * s, fill);
        }

        /** Star: sixteen-point outline, a hub ring and four small dots. */
        private void star(Canvas canvas, float cx, float cy, float size) {
            Path petal = new Path();
            // Sixteen vertices start at the top (-90°). Indices 0, 4, 8 and 12 reach 0.72, indices
            // 2, 6, 10 and 14 reach 0.48, and odd indices dip to 0.2, giving four long points,
            // four medium points and notches between them.
            for (int index = 0; index < 16; index++) {
                double angle = Math.toRadians(-90 + index * 360.0 / 16);
                float reach = (index % 2 == 0) ? ((index % 4 == 0) ? 0.72f : 0.48f) : 0.2f;
                float x = cx + (float) Math.cos(angle) * size * reach;
                float y = cy + (float) Math.sin(angle) * size * reach;
                if (index == 0) {
                    petal.moveTo(x, y);
                } else {
                    petal.lineTo(x, y);
                }
            }
            petal.close();
            canvas.drawPath(petal, gold);
            canvas.drawCircle(cx, cy, size * 0.09f, hair);
            // four small dots around the star
            float[][] tiny = {{-0.62f, -0.6f}, {0.64f, -0.56f}, {-0.58f, 0.62f}, {0.6f, 0.6f}};
            for (float[] spot : tiny) {
                canvas.drawCircle(cx + spot[0] * size, cy + spot[1] * size,
                        size * 0.035f, fill);
            }
        }

        /** Moon: a crescent cut from two circles, with three small dots. */
        private void moon(Canvas canvas, float cx, float cy, float size) {
            Path crescent = new Path();
            Path ringA = new Path();
            Path ringB = new Path();
            // ringB is smaller and shifted right and up, so the difference leaves a crescent lit
            // on the left and bottom.
            ringA.addCircle(cx, cy, size * 0.6f, Path.Direction.CW);
            ringB.addCircle(cx + size * 0.26f, cy - size * 0.1f, size * 0.5f, Path.Direction.CW);
            crescent.op(ringA, ringB, Path.Op.DIFFERENCE);
            canvas.drawPath(crescent, gold);
            float[][] dots = {{0.46f, -0.42f, 0.05f}, {0.62f, 0.12f, 0.035f}, {0.32f, 0.4f, 0.04f}};
            for (float[] spot : dots) {
                canvas.drawCircle(cx + spot[0] * size, cy + spot[1] * size,
                        spot[2] * size, fill);
            }
        }

        /** Sun: ringed hub with sixteen alternating long and short rays. */
        private void sun(Canvas canvas, float cx, float cy, float size) {
            // Three concentric circles: a gold ring, a hair ring inside it and a filled centre
            // dot.
            canvas.drawCircle(cx, cy, size * 0.4f, gold);
            canvas.drawCircle(cx, cy, size * 0.28f, hair);
            canvas.drawCircle(cx, cy, size * 0.05f, fill);
            for (int index = 0; index < 16; index++) {
                // Rays start at 0.5 size, clear of the 0.4 hub ring; even rays are long and gold,
                // odd rays short and hair-thin.
                double angle = Math.toRadians(index * 360.0 / 16);
                float inner = size * 0.5f;
                float outer = size * ((index % 2 == 0) ? 0.82f : 0.66f);
                canvas.drawLine(cx + (float) Math.cos(angle) * inner,
                        cy + (float) Math.sin(angle) * inner,
                        cx + (float) Math.cos(angle) * outer,
                        cy + (float) Math.sin(angle) * outer,
                        (index % 2 == 0) ? gold : hair);
            }
        }

        @Override
        public void getOutline(Outline outline) {
            // The outline uses the same 18dp radius as the drawn card, so shadows and clipping
            // match its corners.
            outline.setRoundRect(getBounds(), 18f * density);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded corners leave transparent pixels.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }


    /** A disc showing the lunar phase. The lit part is the disc minus a
     *  shifted copy of it, so the rim stays one clean anti-aliased stroke. */
    static final class Moon extends View {
        /**
         * Lunar age fixed at construction and passed to NativeMysticRules for both the lit
         * fraction and the waxing side.
         */
        private final double age;
        private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lit = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path disc = new Path();
        private final Path shadow = new Path();
        private final Path bright = new Path();

        Moon(NativeActivity activity, double lunarAge) {
            super(activity);
            age = lunarAge;
            // A light theme gets a deeper gold for the lit part so it shows against a pale
            // background.
            boolean light = activity.theme().light;
            face.setColor(NativeTheme.alpha(activity.ink(), light ? 0.10 : 0.16));
            lit.setColor(light ? 0xFFD2A453 : 0xFFF3E2BD);
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(Math.max(1f, activity.dp(1) * 0.8f));
            rim.setColor(NativeTheme.alpha(activity.accent(), 0.62));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The radius is reduced by the stroke width so the rim stays inside the view.
            float radius = Math.min(width, height) / 2f - rim.getStrokeWidth();
            float cx = width / 2f;
            float cy = height / 2f;
            disc.reset();
            disc.addCircle(cx, cy, radius, Path.Direction.CW);
            // A second disc, shifted by the lit fraction of the diameter
            // (leftward while waxing), covers the dark side.
            float offset = (float) (2f * radius * NativeMysticRules.lit(age))
                    * (NativeMysticRules.waxing(age) ? -1 : 1);
            shadow.reset();
            shadow.addCircle(cx + offset, cy, radius, Path.Direction.CW);
            bright.reset();
            bright.op(disc, shadow, Path.Op.DIFFERENCE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Order matters: the dim face first, the lit part over it, then the rim on top so its
            // edge stays unbroken.
            canvas.drawPath(disc, face);
            canvas.drawPath(bright, lit);
            canvas.drawPath(disc, rim);
        }
    }

    /** A decorative astrolabe mark, clipped to a rounded box. It is purely
     *  ornamental, so it is hidden from accessibility services. The centre
     *  and radius are fractions of the view's width and height. */
    static final class Astrolabe extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        /**
         * cx is a fraction of the width, while cy and r are fractions of the height, as onDraw
         * applies them.
         */
        private final float cx;
        private final float cy;
        private final float r;
        private final float corner;
        /**
         * When false, the left corners stay square and only the right ones are rounded.
         */
        private final boolean roundLeft;

        Astrolabe(Context context, int color, float cx, float cy, float r, float corner, boolean roundLeft) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            this.cx = cx;
            this.cy = cy;
            this.r = r;
            this.corner = corner;
            this.roundLeft = roundLeft;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Math.max(1f, density * 0.75f));
            line.setColor(color);
            dot.setColor(color);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setWillNotDraw(false);
        }

        /**
         * With wrap-content or unspecified sizes the view measures 0 and so needs an exact size
         * from its parent.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes only exact sizes; never asks for space of its own.
            setMeasuredDimension(
                    MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthSpec) : 0,
                    MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec) : 0);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            clip.reset();
            float left = roundLeft ? corner : 0f;
            // The radii come in x,y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners; only the left pairs use left.
            clip.addRoundRect(new RectF(0f, 0f, width, height),
                    new float[] {left, left, corner, corner, corner, corner, left, left},
                    Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                canvas.save();
                canvas.clipPath(clip);
                // The radius scales with height, so the rings stay circular whatever the width,
                // and parts beyond the box are clipped.
                paint(canvas, width * cx, height * cy, height * r, line, dot);
                canvas.restore();
            }
        }

        /**
         * Static, so it can draw onto any canvas with any paints; every length is a fraction of
         * radius.
         */
        static void paint(Canvas canvas, float cx, float cy, float radius, Paint line, Paint dot) {
            canvas.drawCircle(cx, cy, radius, line);
            canvas.drawCircle(cx, cy, radius * 0.9f, line);
            float plate = radius * 0.6f;
            canvas.drawCircle(cx, cy, plate, line);
            canvas.drawCircle(cx, cy, radius * 0.18f, line);
            // 28 ticks on the outer ring, every seventh one longer
            for (int index = 0; index < 28; index++) {
                // Ticks start at the top (-90°); indices 0, 7, 14 and 21 start at 0.86 instead of
                // 0.9, making four longer quarter marks.
                double angle = Math.toRadians(index * 360 / 28.0 - 90.0);
                float from = index % 7 == 0 ? 0.86f : 0.9f;
                float x = (float) Math.cos(angle) * radius;
                float y = (float) Math.sin(angle) * radius;
                canvas.drawLine(cx + x * from, cy + y * from, cx + x, cy + y, line);
            }
            // twelve spokes between the plate and the outer ring
            for (int index = 0; index < 12; index++) {
                // Spokes fall every 30° with a 15° offset, so none lies on a horizontal or
                // vertical axis.
                double angle = Math.toRadians(index * 30 + 15);
                float x = (float) Math.cos(angle) * radius;
                float y = (float) Math.sin(angle) * radius;
                canvas.drawLine(cx + x * 0.6f, cy + y * 0.6f, cx + x * 0.9f, cy + y * 0.9f, line);
            }
            float small = radius * 0.07f;
            // An off-centre circle, shifted slightly right and up, overlaps the inner plate.
            canvas.drawCircle(cx + small, cy - radius * 0.1f, radius * 0.44f, line);
            float tilt = radius * 0.05f;
            // A line across the plate, tilted so the right end sits a little higher.
            canvas.drawLine(cx - plate, cy + tilt, cx + plate, cy - tilt, line);
            // star dots: {angle in degrees, distance, size}, relative to the radius
            float[][] points = {{200f, 0.77f, 0.022f}, {228f, 0.68f, 0.016f}, {252f, 0.82f, 0.019f},
                    {283f, 0.72f, 0.025f}, {318f, 0.79f, 0.016f}, {20f, 0.7f, 0.018f}, {75f, 0.8f, 0.016f},
                    {118f, 0.73f, 0.02f}, {160f, 0.83f, 0.017f}};
            for (float[] point : points) {
                double angle = Math.toRadians(point[0]);
                canvas.drawCircle(cx + (float) Math.cos(angle) * radius * point[1],
                        cy + (float) Math.sin(angle) * radius * point[1], radius * point[2], dot);
            }
            // a small cross on the ring
            double pointer = Math.toRadians(238.0);
            float px = cx + (float) Math.cos(pointer) * radius * 0.76f;
            float py = cy + (float) Math.sin(pointer) * radius * 0.76f;
            canvas.drawLine(px - small, py, px + small, py, line);
            canvas.drawLine(px, py - small, px, py + small, line);
        }
    }
}
