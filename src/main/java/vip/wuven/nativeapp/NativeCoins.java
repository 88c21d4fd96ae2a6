/*
 * Formats signed integer cent amounts of the coin unit for zh-CN, zh-TW or en as locale-grouped
 * numbers with a unit, an optional sign and a settlement label. The NativeActivity overloads only
 * supply the activity's locale.
 */
package vip.wuven.nativeapp;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/** Pure formatting for the user-visible Wu Coin unit. */
final class NativeCoins {
    private NativeCoins() {}

    static String number(long cents, String lang) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(lang));
        // Whole amounts print with no decimals and others with exactly two, so in en 123456 gives
        // "1,234.56" and 500 gives "5".
        boolean whole = cents % 100 == 0;
        format.setMinimumFractionDigits(whole ? 0 : 2);
        format.setMaximumFractionDigits(whole ? 0 : 2);
        return format.format(BigDecimal.valueOf(cents, 2));
    }

    static String unit(long cents, String lang) {
        // Only exactly ±100 cents is singular in English, so 1.5 coins reads "Wu Coins".
        boolean one = Math.abs(cents) == 100;
        if ("en".equals(lang)) return one ? "Wu Coin" : "Wu Coins";
        if ("zh-TW".equals(lang)) return "梧幣";
        return "梧币";
    }

    static String of(long cents, String lang) {
        return number(cents, lang) + " " + unit(cents, lang);
    }

    static String signed(long deltaCents, String lang) {
        if (deltaCents == 0) return of(0, lang);
        // Uses the Unicode minus sign rather than a hyphen; zero carries no sign.
        String sign = deltaCents < 0 ? "\u2212" : "+";
        return sign + of(Math.abs(deltaCents), lang);
    }

    /** Label stating the fixed rate of 1 Wu Coin to 1 US dollar. */
    static String settled(String lang) {
        if ("en".equals(lang)) return "Charged at 1 Wu Coin = USD 1";
        if ("zh-TW".equals(lang)) return "按 1 梧幣 = 1 美元結算";
        return "按 1 梧币 = 1 美元结算";
    }

    static String of(NativeActivity activity, long cents) {
        return of(cents, activity.locale());
    }

    static String signed(NativeActivity activity, long cents) {
        return signed(cents, activity.locale());
    }

    static String settled(NativeActivity activity) {
        return settled(activity.locale());
    }

    private static Locale locale(String lang) {
        return Locale.forLanguageTag(lang == null || lang.isEmpty() ? "zh-CN" : lang);
    }
}
