/*
 * Builds the small accent-colored "Free" badge and the matching phrase for spoken descriptions,
 * both using the activity's three-way text choice. The badge is a single-line label on a rounded,
 * bordered gradient drawable. It is excluded from accessibility, so spoken() is the only text from
 * this code meant for a description.
 */
package vip.wuven.nativeapp;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

final class NativeFreeTag {
    private NativeFreeTag() {}

    static TextView create(NativeActivity activity) {
        return create(activity, false);
    }

    static TextView create(NativeActivity activity, boolean cn2) {
        NativeTheme theme = activity.theme();
        TextView tag = activity.label(activity.t("免费", "免費", "Free"), 10, theme.accent, false);
        tag.setSingleLine(true);
        tag.setPadding(activity.dp(6), activity.dp(1), activity.dp(6), activity.dp(1));
        // Dark themes get a slightly stronger tint (0.14 against 0.10). Both gradient stops are
        // equal, so the background is a flat fill.
        int accentTint = NativeTheme.alpha(theme.accent, theme.light ? 0.10 : 0.14);
        int[] colors = new int[]{accentTint, accentTint};
        if (cn2) {
            // The cn2 variant mixes the theme veil half-and-half with the tint, giving a softer
            // fill than the plain tint.
            int soft = NativeTheme.mix(theme.veil(0.86), accentTint, 0.5);
            colors = new int[]{soft, soft};
        }
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        background.setCornerRadius(activity.dp(5));
        // Math.max keeps the border at least one pixel wide even if dp(1) comes out as zero.
        background.setStroke(Math.max(1, activity.dp(1)), NativeTheme.alpha(theme.accent, 0.45));
        tag.setBackground(background);
        tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return tag;
    }

    static String spoken(NativeActivity activity) {
        // Every variant starts with a comma so it can be appended straight onto an existing label.
        return activity.t("，免费", "，免費", ", free");
    }
}
