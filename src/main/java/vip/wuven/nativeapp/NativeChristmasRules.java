/*
 * Maps plain assets to festive variants and decides when a companion voice speaks during the
 * holiday, and with what line. category chooses a bucket of lines, Book resolves that bucket with
 * fallbacks to the "xiwu" voice and to "arrive", and pick draws a line that avoids repeats. A
 * caller-owned Session records what was said and limits speech to one arrival, at most two idle
 * lines and one "mine" line. The rest is timing math for twinkling bulbs and a sleigh on a fixed
 * cycle, plus small predicates that gate snow, layout width, fetchedAt age and speech.
 */
package vip.wuven.nativeapp;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Pure, Android-free brain behind the Christmas atmosphere. */
final class NativeChristmasRules {
    private NativeChristmasRules() {}

    static final String XIWU_PET = "asset:pet-xiwu.webp";
    static final String XIWU_PET_CHRISTMAS = "asset:pet-xiwu-christmas.webp";
    static final String READING_DESK = "/reading-covers/wuwu-atelier.webp";
    static final String READING_DESK_CHRISTMAS = "/reading-covers/wuwu-atelier-xmas.webp";
    static final String XIWU_PORTRAIT = "/announcement/pet-xiwu.webp";
    static final String XIWU_PORTRAIT_CHRISTMAS = "/christmas/xiwu-letter-christmas.png";

    static String seasonLabel(String lang) {
        if ("zh-TW".equals(lang)) return "聖誕季";
        if ("en".equals(lang)) return "Christmas season";
        return "圣诞季";
    }

    /**
     * Swaps only the exact plain asset; anything else passes through unchanged, so a false flag or
     * an already festive value is a no-op. readingDesk and portrait follow the same rule.
     */
    static String petPicture(String picture, boolean christmas) {
        return christmas && XIWU_PET.equals(picture) ? XIWU_PET_CHRISTMAS : picture;
    }

    static String readingDesk(String cover, boolean christmas) {
        return christmas && READING_DESK.equals(cover) ? READING_DESK_CHRISTMAS : cover;
    }

    static String portrait(String letter, boolean christmas) {
        return christmas && XIWU_PORTRAIT.equals(letter) ? XIWU_PORTRAIT_CHRISTMAS : letter;
    }

    /**
     * Reverses only the desk cover and the portrait; every other value, including the festive pet
     * picture, gives null, so callers must read null as "nothing to revert".
     */
    static String undressed(String portrait) {
        if (READING_DESK_CHRISTMAS.equals(portrait)) return READING_DESK;
        if (XIWU_PORTRAIT_CHRISTMAS.equals(portrait)) return XIWU_PORTRAIT;
        return null;
    }

    static final String FALLBACK = "xiwu";

    static final String[] VOICES = {"xiwu", "dongwu", "toby", "duoduo", "ruby", "qinghe", "moxi", "yunsi"};

    /**
     * Returns the matching array element; null or unknown names give "xiwu", the same value as
     * FALLBACK.
     */
    static String voice(String name) {
        if (name != null) for (String v : VOICES) if (v.equals(name)) return v;
        return "xiwu";
    }

    /**
     * Only the exact tags "zh-TW" and "en" survive; "en-US", "zh-HK" or null all become "zh-CN".
     */
    static String locale(String tag) {
        return "zh-TW".equals(tag) || "en".equals(tag) ? tag : "zh-CN";
    }

    enum Occasion {ARRIVE, IDLE, MINE}

    /**
     * The occasion wins over the date, so IDLE and MINE ignore when. For ARRIVE, December 25 and
     * 24 beat the hour, otherwise 22:00 to 04:59 is "late". Example: ARRIVE at 23:30 on Dec 24
     * gives "eve", on Dec 23 gives "late". when must be non-null for ARRIVE.
     */
    static String category(Occasion occasion, LocalDateTime when) {
        if (occasion == Occasion.IDLE) return "idle";
        if (occasion == Occasion.MINE) return "mine";
        if (when.getMonthValue() == 12 && when.getDayOfMonth() == 25) return "day";
        if (when.getMonthValue() == 12 && when.getDayOfMonth() == 24) return "eve";
        int hour = when.getHour();
        return hour >= 22 || hour < 5 ? "late" : "arrive";
    }

    /**
     * Pools are tried in order: neither seen nor last, then unseen, then anything but last, then
     * all. Example: options [a,b], seen {a}, last b gives an empty fresh pool and unseen [b], so b
     * repeats because unseen outranks notLast. seen and random must be non-null; null is returned
     * only for null or empty options.
     */
    static String pick(List<String> options, Set<String> seen, String last, Random random) {
        if (options == null || options.isEmpty()) return null;
        List<String> fresh = new ArrayList<>();
        List<String> unseen = new ArrayList<>();
        List<String> notLast = new ArrayList<>();
        for (String line : options) {
            boolean said = seen.contains(line);
            boolean justSaid = line.equals(last);
            if (!said && !justSaid) fresh.add(line);
            if (!said) unseen.add(line);
            if (!justSaid) notLast.add(line);
        }
        List<String> pool = !fresh.isEmpty() ? fresh : !unseen.isEmpty() ? unseen : !notLast.isEmpty() ? notLast : options;
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * The duration grows 0.11 s per character from 2.6 s and is clamped to 5–9 s. So 20 characters
     * give 4.8 → 5, 40 give 7.0, and 60 give 9.2 → 9.
     */
    static double seconds(String line) {
        int length = line == null ? 0 : line.length();
        return Math.max(5, Math.min(9, 2.6 + length * 0.11));
    }

    /**
     * floorMod keeps any index in range: -1 picks the last entry and 5 wraps to the first.
     */
    static int bulb(int index) {
        return BULBS[Math.floorMod(index, BULBS.length)];
    }

    static final int[] BULBS = {
        0xFFC8323F, 0xFF2F9E63, 0xFFF0B04A, 0xFF3D74E0, 0xFFFFE7B8
    };

    static final double REST = 0.86;
    static final double LOW = 0.55;

    /**
     * Brightness follows a raised cosine from LOW (phase 0) up to 1 (phase π). Because phase is
     * scaled by π/period, one dim–bright–dim cycle lasts twice period(index) seconds.
     */
    static double level(double seconds, int index, boolean twinkling) {
        if (!twinkling) return REST;
        double phase = (seconds + offset(index)) * Math.PI / period(index);
        return LOW + (1 - LOW) * (0.5 - 0.5 * Math.cos(phase));
    }

    /**
     * offset (0 up to 4.2 s) and period (2.6 up to 4.2 s) stagger the bulbs. Example: index 1 gets
     * offset 1.37 and period 2.6 + 0.61 × 1.6 = 3.576.
     */
    static double offset(int index) {
        return (index * 1.37) % 4.2;
    }

    static double period(int index) {
        return 2.6 + ((index * 0.61) % 1.0) * 1.6;
    }

    static final long SLEIGH_EVERY = 60_000L;
    static final long SLEIGH_FLIGHT = 10_000L;
    static final long SLEIGH_FIRST = 8_000L;

    /**
     * Returns progress 0..1 while the sleigh is aloft, otherwise -1. The first flight starts at 8
     * s and then recurs every 60 s for 10 s. Example: 73_000 → phase 5_000 → 0.5; 20_000 → phase
     * 12_000 → -1.
     */
    static float flight(long elapsedMs) {
        if (elapsedMs < SLEIGH_FIRST) return -1f;
        long phase = (elapsedMs - SLEIGH_FIRST) % SLEIGH_EVERY;
        return phase < SLEIGH_FLIGHT ? phase / (float) SLEIGH_FLIGHT : -1f;
    }

    /**
     * Returns 0 during a flight. Example: 20_000 → phase 12_000 → 48_000 ms until the launch at
     * 68_000.
     */
    static long untilFlight(long elapsedMs) {
        if (elapsedMs < SLEIGH_FIRST) return SLEIGH_FIRST - elapsedMs;
        long phase = (elapsedMs - SLEIGH_FIRST) % SLEIGH_EVERY;
        return phase < SLEIGH_FLIGHT ? 0 : SLEIGH_EVERY - phase;
    }

    static final float SIGN_IN_SIZE = 0.75f;

    static final float SIGN_IN_PACE = 1.5f;

    static final int SIGN_IN_FLAKES = 14;

    static boolean signInSnow(boolean christmas, boolean snow, boolean calmed) {
        return christmas && snow && !calmed;
    }

    /**
     * Unmeasured widths (zero or negative) always give false. Otherwise the screen must exceed the
     * phone width by more than 9%: for a phone of 400, that means over 436.
     */
    static boolean wide(int screenWidth, int phoneWidth) {
        return screenWidth > 0 && phoneWidth > 0 && screenWidth > phoneWidth * 1.09;
    }

    static final long KEEP = 30L * 86_400_000L;

    /**
     * The timestamp must be positive and no more than a minute ahead of now, which tolerates small
     * clock skew. It stays kept for 30 days after it was set.
     */
    static boolean kept(long fetchedAt, long now) {
        if (fetchedAt <= 0) return false;
        if (fetchedAt > now + 60_000L) return false;
        return now - fetchedAt <= KEEP;
    }

    static boolean speaks(boolean xiaodaren, boolean live, boolean petOutfit) {
        return xiaodaren && live && petOutfit;
    }

    /**
     * Per-session speaking budget. quietSince stays -1 until the first line, so mayIdle is false
     * and chatted does nothing before anything has been said. Idle lines need an arrival, 90 s of
     * quiet and fewer than two earlier idle lines.
     */
    static final class Session {
        static final long ARRIVE_AFTER = 4_000L;

        static final long IDLE_AFTER = 90_000L;

        static final int IDLE_MOST = 2;

        final Set<String> said = new HashSet<>();
        boolean arrived;
        int idle;
        boolean mine;
        long quietSince = -1L;

        Session() {}

        boolean mayArrive() { return !arrived; }

        boolean mayIdle(long now) {
            return arrived && idle < IDLE_MOST && quietSince >= 0 && now - quietSince >= IDLE_AFTER;
        }

        boolean mayMine() { return !mine; }

        /**
         * Anything that is neither ARRIVE nor IDLE, including null, counts as MINE. Every line
         * restarts the quiet clock, so the next idle line waits a further 90 s.
         */
        void spoke(Occasion occasion, String line, long now) {
            if (line != null) said.add(line);
            if (occasion == Occasion.ARRIVE) arrived = true;
            else if (occasion == Occasion.IDLE) idle++;
            else mine = true;
            quietSince = now;
        }

        void chatted(long now) {
            // Math.max keeps a stale timestamp from moving the quiet clock backwards.
            if (quietSince >= 0) quietSince = Math.max(quietSince, now);
        }
    }

    static final class Book {
        /**
         * Keyed voice → locale → category. add stores an unmodifiable copy and replaces any
         * earlier list for the same key.
         */
        final Map<String, Map<String, Map<String, List<String>>>> lines = new HashMap<>();
        final Map<String, Map<String, String>> openers = new HashMap<>();

        Book() {}

        void add(String voice, String locale, String category, List<String> options) {
            lines.computeIfAbsent(voice, v -> new HashMap<>())
                    .computeIfAbsent(locale, l -> new HashMap<>())
                    .put(category, Collections.unmodifiableList(new ArrayList<>(options)));
        }

        void putOpener(String voice, String locale, String opener) {
            openers.computeIfAbsent(voice, v -> new HashMap<>()).put(locale, opener);
        }

        private List<String> own(String voice, String locale, String category) {
            Map<String, Map<String, List<String>>> pack = lines.get(voice);
            Map<String, List<String>> byLocale = pack == null ? null : pack.get(locale);
            List<String> options = byLocale == null ? null : byLocale.get(category);
            return options == null ? Collections.emptyList() : options;
        }

        /**
         * Lookup order is the voice's own list, then xiwu's. For day, eve and late only, it then
         * tries the voice's own arrive list and then xiwu's. Other misses return an empty list,
         * which pick turns into null.
         */
        List<String> lines(String voice, String locale, String category) {
            List<String> own = own(voice, locale, category);
            if (own.isEmpty()) own = own("xiwu", locale, category);
            if (own.isEmpty() && ("day".equals(category) || "eve".equals(category) || "late".equals(category))) {
                List<String> arrive = own(voice, locale, "arrive");
                return arrive.isEmpty() ? own("xiwu", locale, "arrive") : arrive;
            }
            return own;
        }

        /**
         * An explicit opener wins. Otherwise the owner's name is prefixed to the first arrive line
         * of this voice only, with no xiwu fallback. The result is null when that voice has no
         * arrive lines or the name is null or empty.
         */
        String opener(String voice, String locale, String ownerName) {
            Map<String, String> byVoice = openers.get(voice);
            if (byVoice != null && byVoice.get(locale) != null) return byVoice.get(locale);
            List<String> arrive = own(voice, locale, "arrive");
            if (arrive.isEmpty() || ownerName == null || ownerName.isEmpty()) return null;
            String intro;
            if ("en".equals(locale)) {
                intro = "I'm " + ownerName + ", an AI companion. ";
            } else if ("zh-TW".equals(locale)) {
                intro = "我是" + ownerName + "，AI 夥伴。";
            } else {
                intro = "我是" + ownerName + "，AI 伙伴。";
            }
            return intro + arrive.get(0);
        }
    }
}
