/*
 * Builds the reusable pieces of the library screens: headings, a hero banner, rows and horizontal
 * rails, chips, links, collapsible panels, a search field, and clickable cards and tiles. All
 * views are made against one NativeActivity, which supplies dp conversion, labels, columns, the
 * current theme and image loading. Colours come from static fields that paint overwrites from a
 * NativeTheme, so paint must run before views are built, and views built earlier keep their old
 * colours. Most builders end in add, which appends a full-width child with top and bottom margins
 * in dp. Images load through installImage, either at once or deferred until they are on screen.
 */
package vip.wuven.nativeapp;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeLibraryArt {
    /**
     * Shared by every instance and by all builders; the start values come from the XIAODAREN theme
     * and stay until paint replaces them.
     */
    static int IVORY = NativeTheme.XIAODAREN.ink;
    static int MUTED = NativeTheme.XIAODAREN.muted;
    static int GOLD = NativeTheme.XIAODAREN.accent;
    static int PLUM = 0xec201929;
    static int SHEET = 0xff201827;
    static int EDGE = 0x6c817583;
    private final NativeActivity activity;
    /**
     * Stroke colour for tiles, mini cards and the default state background; only paint changes it.
     */
    private static int LINE = 0x6675687d;

    NativeLibraryArt(NativeActivity activity) { this.activity = activity; }

    /**
     * Overwrites the static palette from the given theme. When littleGuide() is true, SHEET, EDGE
     * and LINE get back their start values, while PLUM still passes through theme.tone. Otherwise
     * SHEET is white on light themes or a half mix of roomInk and panel, and EDGE is a 16% or 20%
     * alpha colour.
     */
    static void paint(NativeTheme theme) {
        IVORY = theme.ink;
        MUTED = theme.muted;
        GOLD = theme.accent;
        PLUM = theme.tone(0xec201929);
        SHEET = theme.littleGuide() ? 0xff201827
                : theme.light ? 0xffffffff
                : NativeTheme.mix(theme.roomInk, theme.panel, .5);
        EDGE = theme.littleGuide() ? 0x6c817583
                : NativeTheme.alpha(theme.light ? 0x20362d : theme.ink,
                theme.light ? .16 : .20);
        LINE = theme.littleGuide() ? 0x6675687d : theme.rule();
    }

    /**
     * Empty eyebrow or body strings skip that view, so only the 27sp title is always added;
     * margins are dp, for example the title gets 1dp above and 4dp below.
     */
    void lead(LinearLayout host, String eyebrow, String title, String body) {
        if (!eyebrow.isEmpty()) add(host, kicker(eyebrow), 8, 4);
        add(host, title(title, 27), 1, 4);
        if (!body.isEmpty()) add(host, note(body, 13), 2, 12);
    }

    /**
     * With no meta the title keeps 5dp below it; with meta it keeps only 1dp and the note adds 3dp
     * above and 8dp below.
     */
    void heading(LinearLayout host, String title, String meta) {
        add(host, title(title, 21), 13, meta.isEmpty() ? 5 : 1);
        if (!meta.isEmpty()) add(host, note(meta, 12), 3, 8);
    }

    /**
     * With fixed true the art fills the right 63% behind a left-to-right fade into the paper
     * colour, and the copy takes 68% of the width; otherwise the art fills the whole panel under a
     * veil and the copy takes 84%.
     */
    void hero(LinearLayout host, String image, String eyebrow, String title,
              String body, int height, boolean fixed) {
        LinearLayout text = new LinearLayout(activity);
        FrameLayout panel = new FrameLayout(activity) {
            // The text block is measured first with unlimited height, then the panel is forced to
            // exactly that height, capped by the parent's limit through resolveSize. The banner
            // therefore follows its copy, which is at least dp(height) tall, and never the image's
            // own size, since the art is laid out at match-parent inside the panel.
            @Override protected void onMeasure(int width, int requestedHeight) {
                text.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(
                        resolveSize(text.getMeasuredHeight(), requestedHeight),
                        View.MeasureSpec.EXACTLY));
            }
        };
        NativeTheme theme = activity.theme();
        int paper = theme.littleGuide() ? 0xff211d25 : SHEET;
        panel.setBackground(shape(paper, paper,
                NativeTheme.alpha(theme.gold, .37), 16));
        // Clipping to the rounded background's outline keeps the art and the shade inside the 16dp
        // corners.
        panel.setClipToOutline(true);
        // Loaded at once, not lazily, capped at 1150 pixels and cropped to fill.
        ImageView art = image(image, false, 1150, false);
        if (fixed) {
            LinearLayout side = new LinearLayout(activity);
            // A zero-width view weighted 37 takes the left part, so the art sits only in the
            // weighted 63 part on the right.
            side.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 37));
            side.addView(art, new LinearLayout.LayoutParams(0, -1, 63));
            panel.addView(side, new FrameLayout.LayoutParams(-1, -1));
        } else panel.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                fixed ? new int[]{paper, NativeTheme.alpha(paper, .93),
                NativeTheme.alpha(paper, .48), NativeTheme.alpha(paper, 0)}
                : theme.littleGuide() ? new int[]{0xea19131a, 0xac211721, 0x53241920}
                : new int[]{theme.veil(.92), theme.veil(.67), theme.veil(.33)}));
        panel.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // The minimum height is set on the text block, not on the panel, because onMeasure sizes
        // the panel from the text block's measured height.
        text.setMinimumHeight(activity.dp(height));
        text.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = activity.column();
        copy.setPadding(activity.dp(15), activity.dp(17),
                activity.dp(15), activity.dp(17));
        if (!eyebrow.isEmpty()) add(copy, kicker(eyebrow), 0, 6);
        add(copy, title(title, fixed ? 22 : 25), 0, 2);
        if (!body.isEmpty()) {
            TextView note = note(body, 13);
            if (fixed) { note.setTextColor(IVORY); note.setLineSpacing(activity.dp(4), 1f); }
            add(copy, note, 7, 0);
        }
        text.addView(copy, new LinearLayout.LayoutParams(0, -2, fixed ? 68 : 84));
        // An empty weighted view keeps the right part of the row free of text so the art shows
        // there.
        text.addView(new View(activity), new LinearLayout.LayoutParams(
                0, 1, fixed ? 32 : 16));
        panel.addView(text, new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER_VERTICAL));
        // The fixed banner gets no outer margins; the other kind gets 6dp above and 9dp below.
        add(host, panel, fixed ? 0 : 6, fixed ? 0 : 9);
    }

    LinearLayout row(LinearLayout host) {
        LinearLayout row = new LinearLayout(activity);
        // Turning off baseline alignment stops text children from shifting cells vertically when
        // their first lines differ.
        row.setBaselineAligned(false);
        add(host, row, 0, 7);
        return row;
    }

    /**
     * A zero width with weight 1 splits the row evenly among its children. Only children after the
     * first get a start margin, so gap shows only between cells; three cells with gap 8 share the
     * width less 16dp.
     */
    void equal(LinearLayout row, View child, int gap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -1, 1f);
        if (row.getChildCount() != 0) params.setMarginStart(activity.dp(gap));
        row.addView(child, params);
    }

    /**
     * Returns the inner row, not the scroller, so callers add items with railItem; the row wraps
     * its content so it can grow wider than the screen and scroll.
     */
    LinearLayout rail(LinearLayout host) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout row = new LinearLayout(activity);
        row.setBaselineAligned(false);
        scroller.addView(row, new FrameLayout.LayoutParams(-2, -2));
        add(host, scroller, 2, 7);
        return row;
    }

    /**
     * Each item has a fixed dp width and fills the rail's height, with a 7dp gap before every item
     * but the first.
     */
    void railItem(LinearLayout rail, View child, int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                activity.dp(width), -1);
        if (rail.getChildCount() != 0) params.setMarginStart(activity.dp(7));
        rail.addView(child, params);
    }

    /**
     * The label colour is fixed here from selected, while the background follows the view's
     * selected state through state, so a later setSelected alone changes only the background.
     */
    LinearLayout chip(String text, boolean selected, Runnable action) {
        LinearLayout chip = activity.column();
        chip.setGravity(Gravity.CENTER);
        chip.setMinimumHeight(activity.dp(43));
        chip.setPadding(activity.dp(10), activity.dp(6),
                activity.dp(10), activity.dp(6));
        state(chip, selected, 18, action);
        TextView label = activity.label(text, 12,
                selected ? GOLD : IVORY, true);
        label.setGravity(Gravity.CENTER);
        chip.addView(label);
        return chip;
    }

    /**
     * Gets the same state background as a chip, never selected, with a 12dp radius and a 44dp
     * minimum touch height.
     */
    void link(LinearLayout host, String text, Runnable action) {
        TextView link = activity.label(text + "  ↗", 13, GOLD, true);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setMinimumHeight(activity.dp(44));
        link.setPadding(activity.dp(13), activity.dp(7), activity.dp(13), activity.dp(7));
        state(link, false, 12, action);
        add(host, link, 3, 7);
    }

    TextView lineAction(String text, int size, int color, Runnable action) {
        TextView label = activity.label(text, size, color, false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMinimumHeight(activity.dp(38));
        label.setOnClickListener(ignored -> action.run());
        return label;
    }

    /**
     * Returns the body for the caller to fill; it starts hidden. A tap flips the body between
     * visible and gone and rewrites the summary arrow. The click handler reads child 0 of the
     * panel as the summary, so the summary must stay the first child added.
     */
    LinearLayout disclosure(LinearLayout host, final String title) {
        final LinearLayout panel = activity.column();
        panel.setBackground(shape(SHEET, SHEET, EDGE, 12));
        final LinearLayout body = activity.column();
        body.setPadding(activity.dp(10), 0, activity.dp(10), activity.dp(9));
        body.setVisibility(View.GONE);
        TextView summary = lineAction("▸  " + title, 14, IVORY, () -> {
            boolean next = body.getVisibility() != View.VISIBLE;
            body.setVisibility(next ? View.VISIBLE : View.GONE);
            ((TextView) panel.getChildAt(0)).setText((next ? "▾  " : "▸  ") + title);
        });
        summary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        summary.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        panel.addView(summary, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(body, new LinearLayout.LayoutParams(-1, -2));
        add(host, panel, 0, 7);
        return body;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the selected entry must come
     * before the empty catch-all entry or it would never show. Selected views get a gold stroke,
     * others the EDGE stroke.
     */
    void shelfState(View view, boolean selected, int radius, Runnable action) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected},
                shape(SHEET, SHEET, GOLD, radius));
        states.addState(new int[0], shape(SHEET, SHEET, EDGE, radius));
        view.setSelected(selected);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                activity.theme().ripple()), states, shape(-1, -1, 0, radius)));
        view.setFocusable(true); view.setOnClickListener(ignored -> action.run());
    }

    /**
     * Selected filters get an IVORY fill with text in the theme background colour; unselected ones
     * have a transparent fill with an EDGE outline and IVORY text. Both background and text colour
     * follow the view's selected state, so setSelected later flips both together.
     */
    TextView shelfFilter(String text, boolean selected, Runnable action) {
        TextView filter = lineAction(text, 14, IVORY, action);
        filter.setGravity(Gravity.CENTER);
        filter.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        filter.setSelected(selected);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected},
                shape(IVORY, IVORY, EDGE, 22));
        states.addState(new int[0], shape(0, 0, EDGE, 22));
        filter.setBackground(new RippleDrawable(ColorStateList.valueOf(
                activity.theme().ripple()), states, shape(-1, -1, 0, 22)));
        filter.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, new int[0]},
                new int[]{activity.theme().background, IVORY}));
        return filter;
    }

    /**
     * Calls changed with the field's whole text on every change, typed or set from code. The
     * background depends on lined and on the theme: lined uses the field fill colour or, under
     * littleGuide, a fixed gradient; unlined uses a toned translucent fill.
     */
    void search(LinearLayout host, String hint, int height, int radius,
                boolean lined, Consumer<String> changed) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(activity.dp(height));
        layout.setPadding(activity.dp(12), 0, activity.dp(9), 0);
        NativeTheme theme = activity.theme();
        layout.setBackground(lined
                ? theme.littleGuide()
                ? shape(0x75493734, 0x98282232, EDGE, radius)
                : shape(theme.fieldFill(), theme.fieldFill(), EDGE, radius)
                : shape(theme.tone(0x140d0a10), theme.tone(0x140d0a10),
                EDGE, radius));
        TextView icon = activity.label("⌕", 22, IVORY, false);
        // The magnifier glyph is decoration, so screen readers skip it.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layout.addView(icon, new LinearLayout.LayoutParams(activity.dp(23), -2));
        EditText field = new EditText(activity);
        field.setSingleLine(true); field.setInputType(524289); field.setTextSize(15);
        field.setHint(hint); activity.caret(field); field.setBackgroundColor(0);
        field.setPadding(0, activity.dp(4), 0, activity.dp(4));
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed.accept(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Width 0 with weight 1 lets the field take all space left after the 23dp icon.
        layout.addView(field, new LinearLayout.LayoutParams(0, -1, 1));
        add(host, layout, 0, 0);
    }

    /**
     * The cover is cropped to a height two thirds of the card width, for example 150px wide gives
     * 100px tall, and loads only once visible. The portrait icon and subtitle row are built only
     * when subtitle is non-empty, so portrait is ignored otherwise.
     */
    View readingCard(String cover, String title, String portrait,
                     String subtitle, Runnable action) {
        LinearLayout card = activity.column(); card.setClipToOutline(true);
        shelfState(card, false, 10, action);
        add(card, ratioImage(cover, .6666667f, 340), 0, 0);
        LinearLayout caption = activity.column();
        caption.setPadding(activity.dp(7), activity.dp(6), activity.dp(7), activity.dp(7));
        TextView name = activity.label(title, 13, IVORY, true);
        name.setTypeface(Typeface.create("serif", Typeface.BOLD));
        caption.addView(name, new LinearLayout.LayoutParams(-1, -2));
        if (!subtitle.isEmpty()) {
            LinearLayout state = new LinearLayout(activity);
            state.setGravity(Gravity.CENTER_VERTICAL);
            state.addView(image(portrait, true, 72, true),
                    new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
            TextView value = note(subtitle, 11);
            value.setPadding(activity.dp(3), 0, 0, 0);
            state.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
            add(caption, state, 4, 0);
        }
        card.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * The card alone is clickable and carries title as its description. Hiding the cover's
     * descendants and the tag from accessibility means the title is read once, from the card.
     */
    View volume(String cover, String title, String period, Runnable action) {
        LinearLayout card = activity.column(); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setFocusable(true); card.setContentDescription(title);
        card.setOnClickListener(ignored -> action.run());
        FrameLayout cover3d = new FrameLayout(activity);
        // The cover box is 1.5 times its width tall, so 200px wide gives 300px, and FIT_CENTER
        // shows the whole picture inside it.
        ImageView art = ratioImage(cover, 1.5f, 500);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover3d.addView(art, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout creases = activity.column();
        creases.setGravity(Gravity.CENTER_VERTICAL);
        creases.setPadding(activity.dp(20), activity.dp(13), activity.dp(6), 0);
        TextView label = title("Love\non the\nRocks.", 17);
        android.text.SpannableString name = new android.text.SpannableString(label.getText());
        // The label reads "Love", "on the", "Rocks." with newlines, so index 12 falls on the R and
        // only "Rocks." is italic.
        name.setSpan(new android.text.style.StyleSpan(Typeface.ITALIC),
                12, name.length(), 0);
        label.setText(name); label.setTextColor(0xffe3c87e);
        label.setLineSpacing(0, .94f);
        creases.addView(label, new LinearLayout.LayoutParams(-1, -2));
        add(creases, activity.label(period, 9, 0xffd8bb76, false), 11, 0);
        cover3d.addView(creases, new FrameLayout.LayoutParams(-1, -1));
        card.addView(cover3d, new LinearLayout.LayoutParams(-1, -2));
        TextView tag = activity.label(title, 12, IVORY, false);
        tag.setGravity(Gravity.CENTER); add(card, tag, 6, 5);
        cover3d.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return card;
    }

    /**
     * A card with no body keeps a 53dp minimum height instead of 65dp, and the body note is
     * skipped.
     */
    void promo(LinearLayout host, String icon, String title, String body,
               Runnable action) {
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(activity.dp(12), activity.dp(8), activity.dp(10), activity.dp(8));
        card.setMinimumHeight(activity.dp(body.isEmpty() ? 53 : 65));
        clickable(card, shape(activity.theme().tone(0x701d1725),
                activity.theme().tone(0x78312530), EDGE, 15), 15, action);
        card.addView(activity.label(icon, 20, GOLD, false),
                new LinearLayout.LayoutParams(activity.dp(28), -2));
        LinearLayout text = activity.column();
        text.addView(activity.label(title, 14, IVORY, true));
        if (!body.isEmpty()) add(text, note(body, 11), 3, 0);
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(activity.label("→", 17, GOLD, false));
        add(host, card, 4, 8);
    }

    /**
     * Same card with free set to false, so no free tag is shown.
     */
    View miniCard(String icon, String title, String body, String link, int tint, Runnable action) {
        return miniCard(icon, title, body, link, tint, false, action);
    }

    /**
     * A zero-height view with weight 1 soaks up any height beyond the 110dp minimum, pushing the
     * tag or link row to the bottom. When free is set, the free tag and an optional link share one
     * row and the content description joins title, the spoken tag and body.
     */
    View miniCard(String icon, String title, String body, String link,
                  int tint, boolean free, Runnable action) {
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(13), activity.dp(11), activity.dp(13), activity.dp(10));
        card.setMinimumHeight(activity.dp(110));
        clickable(card, shape(activity.theme().tone(tint),
                activity.theme().tone(0xec1e1827), LINE, 15), 15, action);
        add(card, activity.label(icon, 20, GOLD, false), 0, 3);
        add(card, title(title, 16), 1, 2);
        add(card, note(body, 12), 2, 6);
        // Flexible spacer keeps the tag/link row at the bottom of the card.
        card.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        if (free) {
            LinearLayout actions = new LinearLayout(activity);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
            tagParams.setMarginEnd(activity.dp(6));
            actions.addView(NativeFreeTag.create(activity), tagParams);
            if (!link.isEmpty())
                actions.addView(activity.label(link + "  ↗", 12, GOLD, true));
            add(card, actions, 4, 0);
            card.setContentDescription(title + NativeFreeTag.spoken(activity)
                    + " · " + body);
        } else if (!link.isEmpty())
            add(card, activity.label(link + "  ↗", 12, GOLD, true), 4, 0);
        return card;
    }

    /**
     * An empty image string skips the picture, leaving a text-only tile. The name gets 8dp below
     * it when there is no watermark, or 1dp when the watermark note follows, clipped to two lines
     * with an ellipsis.
     */
    View tile(String image, String title, String watermark, float ratio,
              int textSize, Runnable action) {
        LinearLayout card = activity.column(); card.setClipToOutline(true);
        clickable(card, shape(PLUM, activity.theme().tone(0xf421192b), LINE, 11), 11, action);
        if (!image.isEmpty()) add(card, ratioImage(image, ratio, 520), 0, 0);
        TextView name = activity.label(title, textSize, IVORY, true);
        name.setTypeface(Typeface.create("serif", Typeface.BOLD));
        name.setPadding(activity.dp(7), 0, activity.dp(7), 0);
        add(card, name, 6, watermark.isEmpty() ? 8 : 1);
        if (!watermark.isEmpty()) {
            TextView mark = note(watermark, 11);
            mark.setPadding(activity.dp(7), 0, activity.dp(7), 0);
            mark.setMaxLines(2);
            mark.setEllipsize(TextUtils.TruncateAt.END);
            add(card, mark, 1, 7);
        }
        return card;
    }

    /**
     * lazy defers loading until the view is on screen; contain fits the whole image instead of
     * cropping it.
     */
    ImageView image(String source, boolean contain, int maxPx, boolean lazy) {
        ImageView image = new ImageView(activity);
        installImage(image, source, contain, maxPx, lazy);
        return image;
    }

    /**
     * The selected look adds a gold stroke; outside littleGuide its top colour is the toned base
     * mixed 10% (light) or 14% (dark) toward the accent. Entries are added selected first so the
     * empty catch-all state does not shadow it.
     */
    void state(View view, boolean selected, int radius, Runnable action) {
        StateListDrawable states = new StateListDrawable();
        NativeTheme theme = activity.theme();
        states.addState(new int[]{android.R.attr.state_selected},
                theme.littleGuide() ? shape(0xeb463446, 0xf02d2231, GOLD, radius)
                : shape(NativeTheme.mix(theme.tone(0xeb463446), theme.accent,
                theme.light ? .10 : .14), theme.tone(0xf02d2231), GOLD, radius));
        states.addState(new int[0], shape(theme.tone(0xe2382b40), PLUM, LINE, radius));
        view.setSelected(selected);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                theme.ripple()), states, shape(-1, -1, 0, radius)));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * Muted text with 2dp of extra line spacing, used for body copy and metadata.
     */
    TextView note(String text, int size) {
        TextView label = activity.label(text, size, MUTED, false);
        label.setLineSpacing(activity.dp(2), 1f);
        return label;
    }

    /**
     * Marked as an accessibility heading so screen readers can jump between titles.
     */
    TextView title(String text, int size) {
        TextView label = activity.label(text, size, IVORY, false);
        label.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        label.setAccessibilityHeading(true); return label;
    }

    TextView kicker(String text) {
        TextView label = activity.label(text, 11, GOLD, true);
        label.setLetterSpacing(.08f); return label;
    }

    /**
     * Height is forced to the measured width times ratio, rounded; a 300px width at ratio
     * 0.6666667 gives 200px. These images always load lazily.
     */
    private ImageView ratioImage(String source, float ratio, int maxPx) {
        ImageView image = new ImageView(activity) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(Math.round(
                        View.MeasureSpec.getSize(width) * ratio),
                        View.MeasureSpec.EXACTLY));
            }
        };
        installImage(image, source, false, maxPx, true);
        return image;
    }

    /**
     * The scale type and accessibility flag are set even for an empty source, which then returns
     * with no image requested.
     */
    private void installImage(ImageView image, String source, boolean contain,
                              int maxPx, boolean lazy) {
        image.setScaleType(contain ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (source.isEmpty()) return;
        if (!lazy) { activity.loadImage(image, source, maxPx); return; }
        // Defers loading until the image is actually visible on screen.
        class VisibleArtwork implements View.OnAttachStateChangeListener,
                ViewTreeObserver.OnPreDrawListener {
            private final Rect visible = new Rect();
            @Override public boolean onPreDraw() {
                // getLocalVisibleRect is true once any part of the image is on screen; both
                // listeners are removed before loading, so loadImage runs at most once per image.
                if (image.getLocalVisibleRect(visible)) {
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                    image.removeOnAttachStateChangeListener(this);
                    activity.loadImage(image, source, maxPx);
                }
                // Returning true lets the frame draw whether or not loading started.
                return true;
            }
            @Override public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnPreDrawListener(this);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // The check on isAlive avoids calling into a dead observer; on a later attach the
                // listener is added again, so an unloaded image can still load.
                if (view.getViewTreeObserver().isAlive())
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }
        image.addOnAttachStateChangeListener(new VisibleArtwork());
    }

    /**
     * Gradient runs from top-left to bottom-right; radius is in dp, and a stroke of 0 means no
     * outline, otherwise a 1dp border.
     */
    GradientDrawable shape(int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        drawable.setCornerRadius(activity.dp(radius));
        if (stroke != 0) drawable.setStroke(activity.dp(1), stroke);
        return drawable;
    }

    /**
     * Wraps the given surface in a ripple whose opaque mask matches the rounded radius, and makes
     * the view focusable and clickable.
     */
    private void clickable(View view, GradientDrawable surface, int radius, Runnable action) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                activity.theme().ripple()), surface, shape(-1, -1, 0, radius)));
        view.setFocusable(true); view.setOnClickListener(ignored -> action.run());
    }

    /**
     * Every child gets full width and its own height, with top and bottom margins converted from
     * dp.
     */
    void add(LinearLayout host, View child, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, activity.dp(top), 0, activity.dp(bottom));
        host.addView(child, params);
    }
}
