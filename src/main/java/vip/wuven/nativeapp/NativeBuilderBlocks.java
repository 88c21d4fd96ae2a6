/*
 * Builds the activity's content views from JSON block descriptions and builds the notice cards
 * shown when a feature is closed. render walks the blocks for a page, block turns each one into a
 * view according to its "kind", and cardItem, question, picture and add supply the pieces. All
 * localized text comes from presentation.current on each field's object. Button and card taps go
 * through open, which sends "home" and "orders" to in-app screens and opens any other target as a
 * web page. maintenance, unavailable and blocked all lead into closed, which stacks a label,
 * heading, message, reason and action buttons into one card.
 */
package vip.wuven.nativeapp;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers. Every view is built against the NativeActivity passed as owner, which
 * supplies dp sizing, the theme, labels and backgrounds.
 */
final class NativeBuilderBlocks {
    private NativeBuilderBlocks() {
    }

    /**
     * Appends one view per block of the page, each at full width with wrap-content height and a 14
     * dp top margin. A block for which block() returns null leaves no gap, because it is skipped
     * before any layout params are made. fallbackKey is passed to presentation.blocks unchanged.
     */
    static void render(NativeActivity owner, LinearLayout parent, String page, String fallbackKey) {
        for (JSONObject block : owner.presentation().blocks(page, fallbackKey)) {
            View built = block(owner, block);
            if (built == null) continue;
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the other layout params.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = owner.dp(14);
            parent.addView(built, params);
        }
    }

    /**
     * Chooses a layout by the "kind" string, which defaults to "text" when missing. "spacer" and
     * "image" return early. Every other kind, unknown ones included, falls through to a padded
     * glass section whose content depends only on which fields are present.
     */
    private static View block(NativeActivity owner, JSONObject block) {
        NativePresentation presentation = owner.presentation();
        NativeTheme theme = owner.theme();
        String kind = block.optString("kind", "text");
        if ("spacer".equals(kind)) {
            View spacer = new View(owner);
            spacer.setMinimumHeight(owner.dp(18));
            return spacer;
        }
        // Read before the kind checks because both "image" and "banner" blocks use it.
        String image = block.optString("image", "").trim();
        if ("image".equals(kind)) {
            // An image block without a URL yields nothing, so no empty placeholder is drawn.
            if (image.isEmpty()) return null;
            ImageView artwork = picture(owner, image, 20);
            String alt = presentation.current(block.optJSONObject("imageAlt"));
            // The title is the fallback content description. When both are empty, the image is
            // hidden from accessibility services so it is not announced without a label.
            if (alt.isEmpty()) alt = presentation.current(block.optJSONObject("title"));
            artwork.setContentDescription(alt);
            artwork.setImportantForAccessibility(alt.isEmpty()
                    ? ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
                    : ImageView.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // This frame forces its height to three quarters of the width it is given, whatever
            // the parent asks for. For example, a 360 px width spec gives an exact 270 px height,
            // so the artwork always shows at 4:3.
            FrameLayout frame = new FrameLayout(owner) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                            View.MeasureSpec.getSize(widthSpec) * 3 / 4, View.MeasureSpec.EXACTLY));
                }
            };
            frame.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
            return frame;
        }

        LinearLayout section = owner.column();
        section.setPadding(owner.dp(18), owner.dp(18), owner.dp(18), owner.dp(18));
        section.setBackground(owner.glass(22));
        owner.lift(section);
        // Only banner blocks show their image, at the top of the section and at a fixed 150 dp
        // height. An "image" field on other section kinds is ignored.
        if ("banner".equals(kind) && !image.isEmpty()) {
            section.addView(picture(owner, image, 16),
                    new LinearLayout.LayoutParams(-1, owner.dp(150)));
        }
        String eyebrow = presentation.current(block.optJSONObject("eyebrow"));
        if (!eyebrow.isEmpty()) {
            // Upper-casing uses Locale.ROOT so the result does not depend on the device locale.
            add(owner, section, owner.label(eyebrow.toUpperCase(Locale.ROOT), 12, theme.muted, true), 10);
        }
        String title = presentation.current(block.optJSONObject("title"));
        if (!title.isEmpty()) {
            TextView heading = owner.label(title, 22, theme.ink, false);
            heading.setTypeface(Typeface.SERIF);
            heading.setAccessibilityHeading(true);
            add(owner, section, heading, 10);
        }
        String body = presentation.current(block.optJSONObject("body"));
        if (!body.isEmpty()) {
            TextView text = owner.label(body, 15, NativeTheme.alpha(theme.ink, 0.86), false);
            text.setLineSpacing(owner.dp(3), 1);
            add(owner, section, text, 10);
        }

        // Only "cards" and "faq" use items. Entries that are not JSON objects are skipped.
        JSONArray items = block.optJSONArray("items");
        if ("cards".equals(kind) && items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) add(owner, section, cardItem(owner, item), 10);
            }
        }
        if ("faq".equals(kind) && items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // FAQ rows get no top margin because each question has its own 48 dp row and
                // divider.
                if (item != null) add(owner, section, question(owner, item), 0);
            }
        }

        String target = block.optString("buttonTarget", "").trim();
        String buttonLabel = presentation.current(block.optJSONObject("buttonLabel"));
        // The button appears only when both the target and the label are non-empty. Unlike the
        // other children, it wraps its content instead of filling the width.
        if (!target.isEmpty() && !buttonLabel.isEmpty()) {
            TextView button = owner.label(buttonLabel + "  ↗", 14, theme.onPrimary, true);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(owner.dp(44));
            button.setPadding(owner.dp(16), 0, owner.dp(16), 0);
            GradientDrawable background = new GradientDrawable();
            background.setColor(theme.primary);
            background.setCornerRadius(owner.dp(22));
            button.setBackground(owner.touchable(background, 22));
            button.setOnClickListener(view -> open(owner, target));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = owner.dp(12);
            section.addView(button, params);
        }
        // Every child was added with a top margin that separates it from the one above. The first
        // child's margin is reset to zero so that the section's padding alone sets the top gap.
        // The instanceof check guards the cast.
        if (section.getChildCount() > 0 && section.getChildAt(0).getLayoutParams()
                instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) section.getChildAt(0).getLayoutParams()).topMargin = 0;
        }
        // A section that received no content returns null, and render then skips it.
        return section.getChildCount() == 0 ? null : section;
    }

    /**
     * Builds a horizontal row: an optional 56 dp thumbnail, then a text column with the title,
     * body and an accent action label. The action label shows only when both the target and the
     * label are set. The row itself becomes clickable whenever a target is set, even if no label
     * is shown.
     */
    private static View cardItem(NativeActivity owner, JSONObject item) {
        NativePresentation presentation = owner.presentation();
        NativeTheme theme = owner.theme();
        LinearLayout row = new LinearLayout(owner);
        row.setPadding(owner.dp(12), owner.dp(12), owner.dp(12), owner.dp(12));
        row.setBackground(owner.touchable(owner.glass(16), 16));
        String imageUrl = item.optString("image", "").trim();
        if (!imageUrl.isEmpty()) {
            ImageView thumbnail = picture(owner, imageUrl, 12);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(owner.dp(56), owner.dp(56));
            imageParams.setMarginEnd(owner.dp(12));
            row.addView(thumbnail, imageParams);
        }
        LinearLayout text = owner.column();
        String title = presentation.current(item.optJSONObject("title"));
        if (!title.isEmpty()) text.addView(owner.label(title, 15, theme.ink, true));
        String body = presentation.current(item.optJSONObject("body"));
        if (!body.isEmpty()) {
            TextView detail = owner.label(body, 13, theme.muted, false);
            detail.setLineSpacing(owner.dp(2), 1);
            detail.setPadding(0, owner.dp(4), 0, 0);
            text.addView(detail);
        }
        String target = item.optString("target", "").trim();
        String label = presentation.current(item.optJSONObject("buttonLabel"));
        if (!target.isEmpty() && !label.isEmpty()) {
            TextView action = owner.label(label, 13, theme.accent, true);
            action.setPadding(0, owner.dp(4), 0, 0);
            text.addView(action);
        }
        // Width 0 with weight 1 makes the text column take all the width left after the thumbnail.
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (!target.isEmpty()) {
            row.setFocusable(true);
            row.setOnClickListener(view -> open(owner, target));
        }
        return row;
    }

    /**
     * Builds a collapsible FAQ entry: a heading row with the title and a marker, a body that
     * starts hidden, and a 1 dp divider. The open or closed state lives only in the body's
     * visibility, so nothing outside this method tracks it.
     */
    private static View question(NativeActivity owner, JSONObject item) {
        NativePresentation presentation = owner.presentation();
        NativeTheme theme = owner.theme();
        LinearLayout stack = owner.column();
        TextView body = owner.label(presentation.current(item.optJSONObject("body")), 14, theme.muted, false);
        body.setLineSpacing(owner.dp(2), 1);
        body.setPadding(0, 0, 0, owner.dp(10));
        // GONE rather than INVISIBLE, so a collapsed answer takes no space.
        body.setVisibility(View.GONE);
        LinearLayout headingRow = new LinearLayout(owner);
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        headingRow.setMinimumHeight(owner.dp(48));
        headingRow.setFocusable(true);
        headingRow.addView(
                owner.label(presentation.current(item.optJSONObject("title")), 15, theme.ink, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView marker = owner.label("+", 16, theme.muted, false);
        headingRow.addView(marker);
        headingRow.setOnClickListener(v -> {
            // The new state is derived from the current visibility, so each tap flips it. Hidden
            // becomes visible with "−", and the next tap hides it again and restores "+".
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            marker.setText(open ? "−" : "+");
        });
        stack.addView(headingRow);
        stack.addView(body);
        View divider = new View(owner);
        divider.setBackgroundColor(theme.rule());
        stack.addView(divider, new LinearLayout.LayoutParams(-1, owner.dp(1)));
        return stack;
    }

    /**
     * A null or empty target does nothing. "home" selects tab 0 and "orders" opens bookings. Any
     * other target is URL-encoded into the page query parameter of a web link, so "a b" is sent as
     * "a%20b".
     */
    static void open(NativeActivity owner, String target) {
        if (target == null || target.isEmpty()) return;
        if ("home".equals(target)) {
            owner.select(0);
        } else if ("orders".equals(target)) {
            owner.openBookings();
        } else {
            owner.openLink(Uri.parse("https://portal.example/?page=" + Uri.encode(target)));
        }
    }

    /**
     * Returns an ImageView with centre-crop scaling over a rounded placeholder background, which
     * shows until owner.loadImage fills it. setClipToOutline clips the image to the background's
     * rounded outline, so the picture's corners match radius.
     */
    private static ImageView picture(NativeActivity owner, String url, int radius) {
        ImageView image = new ImageView(owner);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(owner.theme().tone(0xff1c1720));
        placeholder.setCornerRadius(owner.dp(radius));
        image.setBackground(placeholder);
        image.setClipToOutline(true);
        owner.loadImage(image, url, 1200);
        return image;
    }

    /**
     * Adds view at full width and wrap-content height, with topDp converted to pixels as its top
     * margin.
     */
    private static void add(NativeActivity owner, LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = owner.dp(topDp);
        parent.addView(view, params);
    }

    /**
     * The maintenance message comes from presentation.maintenanceText. showHome is false, so only
     * the bookings action is offered.
     */
    static void maintenance(NativeActivity owner, LinearLayout parent) {
        closed(owner, parent, owner.t("平台维护中", "平台維護中", "Under maintenance"),
                owner.t("稍作停留，很快再见。", "稍作停留，很快再見。", "A short pause. See you again soon."),
                owner.presentation().maintenanceText(),
                owner.t("已有预约、咨询会话和个人记录仍可查看。", "已有預約、諮詢會話和個人記錄仍可查看。",
                        "Your bookings, conversations and records are still available."),
                owner.t("查看我的预约与记录", "查看我的預約與記錄", "My bookings and records"), false);
    }

    /**
     * Uses fixed text and passes showHome as true, so a back-to-home link follows the bookings
     * action.
     */
    static void unavailable(NativeActivity owner, LinearLayout parent) {
        closed(owner, parent, owner.t("功能暂未开放", "功能暫未開放", "Temporarily unavailable"),
                owner.t("这片天地，稍后再来。", "這片天地，稍後再來。", "There’s more to discover here soon."),
                owner.t("这项功能正在调整，请稍后再来。", "這項功能正在調整，請稍後再來。",
                        "We’re updating this feature. Please check back soon."),
                owner.t("已有预约、咨询会话和个人记录仍可查看。", "既有預約、諮詢對話與個人紀錄仍可查看。",
                        "You can still view existing bookings, consultation conversations and personal records."),
                owner.t("查看我的预约与记录", "查看我的預約與紀錄", "View my bookings and records"), true);
    }

    /**
     * Only the exact reason "maintenance" gets the maintenance card. Any other reason, null
     * included, gets the unavailable card.
     */
    static void blocked(NativeActivity owner, LinearLayout parent, String reason) {
        if ("maintenance".equals(reason)) maintenance(owner, parent);
        else unavailable(owner, parent);
    }

    /**
     * The reason parameter here is the detail text shown under the message, not blocked's reason
     * code. The message is skipped when null or empty. The action always calls openBookings,
     * and the optional secondary link selects tab 0.
     */
    private static void closed(NativeActivity owner, LinearLayout parent, String label,
            String title, String message, String reason, String actionLabel, boolean showHome) {
        NativeTheme theme = owner.theme();
        LinearLayout notice = owner.column();
        notice.setPadding(owner.dp(22), owner.dp(22), owner.dp(22), owner.dp(22));
        notice.setBackground(owner.glass(24));
        owner.lift(notice);
        // The first child gets no margin so the 22 dp padding sets the top gap.
        notice.addView(owner.label("✓  " + label, 13, theme.muted, true));
        TextView heading = owner.label(title, 26, theme.ink, false);
        heading.setTypeface(Typeface.SERIF);
        heading.setAccessibilityHeading(true);
        add(owner, notice, heading, 12);
        if (message != null && !message.isEmpty()) {
            TextView note = owner.label(message, 15, NativeTheme.alpha(theme.ink, 0.86), false);
            note.setLineSpacing(owner.dp(3), 1);
            add(owner, notice, note, 12);
        }
        TextView detail = owner.label(reason, 14, theme.muted, false);
        detail.setLineSpacing(owner.dp(2), 1);
        add(owner, notice, detail, 12);
        TextView action = owner.label(actionLabel + "  ↗", 15, theme.onPrimary, true);
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(owner.dp(44));
        action.setPadding(owner.dp(18), 0, owner.dp(18), 0);
        // Long action labels are cut off at the end instead of pushing the button wider.
        action.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.primary);
        background.setCornerRadius(owner.dp(22));
        action.setBackground(owner.touchable(background, 22));
        action.setOnClickListener(view -> owner.openBookings());
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
        actionParams.topMargin = owner.dp(14);
        notice.addView(action, actionParams);
        if (showHome) {
            TextView secondary = owner.label(
                    owner.t("返回首页", "返回首頁", "Back to home"), 14, theme.accent, true);
            secondary.setMinHeight(owner.dp(44));
            secondary.setGravity(Gravity.CENTER_VERTICAL);
            secondary.setOnClickListener(view -> owner.select(0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = owner.dp(6);
            notice.addView(secondary, params);
        }
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.topMargin = owner.dp(16);
        parent.addView(notice, noticeParams);
    }
}
