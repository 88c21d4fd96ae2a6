/*
 * Holds the rules behind the mystic marks: moon age and lit fraction from a reference new-moon
 * instant and SYNODIC, eight phase names, zodiac clash names, and the almanac text lines assembled
 * from lunar data. Every text method treats null or blank input as empty and returns an empty
 * string when there is nothing to show, which callers use to keep their views hidden. Locale is
 * matched as an exact tag: "en" selects English, "zh-TW" traditional characters, and any other
 * value simplified characters.
 */
package vip.wuven.nativeapp;

import java.time.LocalDate;

final class NativeMysticRules {
    static final double SYNODIC = 29.530588853;
    static final long NEW_MOON = 947_182_440_000L;
    static final LocalDate SOLSTICE = LocalDate.of(2026, 12, 22);

    /**
     * Columns: key matched against input, simplified, traditional, English.
     */
    private static final String[][] ANIMALS = {
            {"rat", "鼠", "鼠", "Rat"},
            {"ox", "牛", "牛", "Ox"},
            {"tiger", "虎", "虎", "Tiger"},
            {"rabbit", "兔", "兔", "Rabbit"},
            {"dragon", "龙", "龍", "Dragon"},
            {"snake", "蛇", "蛇", "Snake"},
            {"horse", "马", "馬", "Horse"},
            {"goat", "羊", "羊", "Goat"},
            {"monkey", "猴", "猴", "Monkey"},
            {"rooster", "鸡", "雞", "Rooster"},
            {"dog", "狗", "狗", "Dog"},
            {"pig", "猪", "豬", "Pig"}
    };
    private static final String[][] PHASES = {
            {"新月", "新月", "New moon"},
            {"蛾眉月", "蛾眉月", "Waxing crescent"},
            {"上弦月", "上弦月", "First quarter"},
            {"盈凸月", "盈凸月", "Waxing gibbous"},
            {"满月", "滿月", "Full moon"},
            {"亏凸月", "虧凸月", "Waning gibbous"},
            {"下弦月", "下弦月", "Last quarter"},
            {"残月", "殘月", "Waning crescent"}
    };

    private NativeMysticRules() {
    }

    private static boolean en(String locale) {
        return "en".equals(locale);
    }

    private static boolean tw(String locale) {
        return "zh-TW".equals(locale);
    }

    static String solstice(LocalDate today, String locale) {
        // Text only for dates in the same year as SOLSTICE and strictly before it; null, other
        // years and the day itself give an empty string.
        if (today == null || today.getYear() != SOLSTICE.getYear() || !today.isBefore(SOLSTICE)) {
            return "";
        }
        return en(locale) ? "Winter solstice Dec 22" : "冬至 12月22日";
    }

    static String line(String lunarDate, String term, String solarTerm, String clash, String locale, LocalDate today) {
        String date = clean(lunarDate);
        // Without a lunar date the whole line is dropped, even if a term or clash is known.
        if (date.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String creature = clashName(clash, locale);
        if (en(locale)) {
            builder.append(date);
            if (!clean(solarTerm).isEmpty()) {
                builder.append(" · ").append(clean(solarTerm));
            }
            if (!creature.isEmpty()) {
                builder.append(" · Clashes with ").append(creature);
            }
        } else {
            builder.append(tw(locale) ? "農曆" : "农历").append(date);
            // A non-empty term wins and gets the day suffix; the solar term is used only when term
            // is blank. English output ignores term.
            if (!clean(term).isEmpty()) {
                builder.append(" · ").append(clean(term)).append("日");
            } else if (!clean(solarTerm).isEmpty()) {
                builder.append(" · ").append(clean(solarTerm));
            }
            if (!creature.isEmpty()) {
                builder.append(" · ").append(tw(locale) ? "沖" : "冲").append(creature);
            }
        }
        String solstice = solstice(today, locale);
        if (!solstice.isEmpty()) {
            builder.append(" · ").append(solstice);
        }
        return builder.toString();
    }

    static String countdownLine(String lunarDate, String locale, LocalDate today) {
        String date = clean(lunarDate);
        String solstice = solstice(today, locale);
        if (!date.isEmpty() && !en(locale)) {
            date = (tw(locale) ? "農曆" : "农历") + date;
        }
        // With no lunar date the result is the solstice text alone, which may itself be empty.
        if (date.isEmpty()) {
            return solstice;
        }
        if (solstice.isEmpty()) {
            return date;
        }
        return date + " · " + solstice;
    }

    static String good(String text, String locale) {
        String activity = clean(text);
        if (activity.isEmpty()) {
            return "";
        }
        return (en(locale) ? "Good for " : "宜 ") + activity;
    }

    static String avoid(String text, String locale) {
        String activity = clean(text);
        if (activity.isEmpty()) {
            return "";
        }
        return (en(locale) ? "Avoid " : "忌 ") + activity;
    }

    static String clashName(String name, String locale) {
        String animal = clean(name);
        if (animal.isEmpty()) {
            return "";
        }
        for (String[] row : ANIMALS) {
            if (row[0].equalsIgnoreCase(animal)) {
                // The key is compared case-insensitively, so "RAT" and "rat" both match.
                return en(locale) ? row[3] : tw(locale) ? row[2] : row[1];
            }
        }
        // Unknown Latin names are dropped outside English.
        return animal.matches("[A-Za-z]+") && !en(locale) ? "" : animal;
    }

    static double lit(double age) {
        // Follows a cosine over the cycle: 0 at age 0, 1 at half the cycle, 0.5 at a quarter
        // (about 7.38 days).
        return (1 - Math.cos(2 * Math.PI * age / SYNODIC)) / 2;
    }

    static String phaseName(double age, String locale) {
        // Each phase covers an eighth of the cycle centred on its point; the 0.5 offset makes the
        // last half-eighth wrap back to new moon. Age 28 gives 7.585 + 0.5, floored to 8, then 0.
        int index = (int) Math.floor((age / SYNODIC) * 8 + 0.5) % 8;
        String[] phase = PHASES[Math.max(0, index)];
        return en(locale) ? phase[2] : tw(locale) ? phase[1] : phase[0];
    }

    private static String clean(String text) {
        // Null becomes empty, so every caller can test emptiness without a null check.
        return text == null ? "" : text.trim();
    }

    static double moonAge(long millis) {
        // Milliseconds to days, then the remainder of the cycle; Java's % keeps the sign of the
        // dividend, so instants before NEW_MOON give negative values that the next line moves into
        // 0 to SYNODIC. One day before gives -1, then about 28.53.
        double age = ((millis - NEW_MOON) / 86_400_000.0) % SYNODIC;
        return age < 0 ? age + SYNODIC : age;
    }

    static boolean waxing(double age) {
        // The first half of the cycle, while the lit fraction grows, counts as waxing.
        return age < SYNODIC / 2;
    }
}
