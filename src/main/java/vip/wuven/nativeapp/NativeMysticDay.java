/*
 * Derives short calendar labels for a date. These are a cyclic year name taken from two fixed
 * character strings, the first item of an activity list, a header joining both with the calendar
 * text, and a hexagram index with a per-bit line test. Inputs go through clean, so null and
 * padding count as empty. When the language is "en", output leaves out the year name and
 * lower-cases the activity's first letter.
 */
package vip.wuven.nativeapp;

import java.time.LocalDate;

final class NativeMysticDay {
    private static final String[] LATE_MONTH_YEAR_START_MARKERS = {
        "\u51ac\u6708", "\u814a\u6708", "\u81d8\u6708", "\u5341\u4e00\u6708", "\u5341\u4e8c\u6708",
        "\u958f\u5341\u4e00\u6708", "\u95f0\u5341\u4e00\u6708", "\u958f\u5341\u4e8c\u6708", "\u95f0\u5341\u4e8c\u6708"
    };
    private static final String HEAVENLY_STEMS =
        "\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678";
    private static final String EARTHLY_BRANCHES =
        "\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620c\u4ea5";

    private NativeMysticDay() {}

    private static boolean isEnglish(String language) {
        return "en".equals(language);
    }

    static String yearName(LocalDate date, String calendar, String language) {
        if (date == null || isEnglish(language)) return "";
        int year = date.getYear();
        // In January or February, a calendar text that starts with a late-month marker still
        // belongs to the previous cycle year. For example, 2025 becomes 2024.
        if (date.getMonthValue() <= 2 && startsWithAny(
            clean(calendar), LATE_MONTH_YEAR_START_MARKERS
        )) year -= 1;
        // For 2024, cycleYear is 2020, which picks stem index 2020 mod 10 = 0 and branch index
        // 2020 mod 12 = 4. floorMod keeps both indexes non-negative.
        int cycleYear = year - 4;
        return HEAVENLY_STEMS.charAt(Math.floorMod(cycleYear, 10))
            + String.valueOf(EARTHLY_BRANCHES.charAt(Math.floorMod(cycleYear, 12)))
            + "\u5e74";
    }

    private static boolean startsWithAny(String value, String[] markers) {
        for (String marker : markers) {
            if (value.startsWith(marker)) return true;
        }
        return false;
    }

    static String firstGood(String yi) {
        String source = clean(yi);
        if (source.isEmpty()) return "";
        String first = source.split("[\u3001\uff0c,\u00b7;\uff1b/]")[0].trim();
        // A first item longer than 24 characters is dropped and gives an empty result, not a
        // truncated one.
        return first.length() <= 24 ? first : "";
    }

    static String headerLine(String calendar, String yi, String language, LocalDate date) {
        String calendarText = clean(calendar);
        if (calendarText.isEmpty()) return "";
        StringBuilder line = new StringBuilder();
        String yearName = yearName(date, calendarText, language);
        if (!yearName.isEmpty()) line.append(yearName).append(" \u00b7 ");
        line.append(calendarText);
        String good = firstGood(yi);
        if (!good.isEmpty()) {
            line.append(" \u00b7 ").append(isEnglish(language)
                ? "Good for " + lower(good)
                : "\u5b9c " + good);
        }
        return line.toString();
    }

    static String goodToday(String yi, String language) {
        String good = firstGood(yi);
        if (good.isEmpty()) return "";
        return isEnglish(language)
            ? "Good today \u00b7 " + lower(good)
            : "\u4eca\u65e5\u5b9c \u00b7 " + good;
    }

    static int hexagram(LocalDate date) {
        if (date == null) return 0;
        long day = date.toEpochDay();
        // floorMod keeps the result in 0..63 even for dates before the epoch. Epoch day 0 gives
        // 11, and day 1 gives (37 + 11) mod 64 = 48.
        return (int) Math.floorMod(day * 37L + 11L, 64L);
    }

    private static String lower(String label) {
        return label.isEmpty() || !Character.isUpperCase(label.charAt(0))
            ? label : Character.toLowerCase(label.charAt(0)) + label.substring(1);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    // True when the given bit of the hexagram is set (a solid line).
    static boolean unbroken(int hexagram, int bit) {
        // Bit 0 is the lowest bit, so for hexagram 11 (binary 001011) bits 0, 1 and 3 are set.
        return (hexagram >> bit & 1) == 1;
    }
}
