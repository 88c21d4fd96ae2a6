/*
 * Runs the pet's idle life on a main-looper Handler. After start, a tick every 10 seconds compares
 * time since the last touch with the hour and either rests the pet, wakes it, or steps it through
 * a phase-specific cycle of Life values, notifying the Listener only on real changes. say rotates
 * through the lines for a Moment, spaced by a gap that depends on turn, and show posts a hide
 * runnable that clears the bubble after a delay. The static half serves once-a-day phase lines,
 * guarded by an in-process list plus dates stored as JSON in SharedPreferences, and picks starting
 * scenes and animation durations.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Drives the pet's idle states, its remarks, and the once-a-day lines for the time of day. */
final class NativePetLife {
    /**
     * setLife, show and the hide runnable invoke these callbacks; lifeChanged fires only when the
     * Life actually differs from the current one.
     */
    interface Listener { void lifeChanged(Life life); void said(String text); void quiet(); }
    enum Life { AWAKE, WATER, READING, DAYDREAM, SLEEPY, RESTING }
    /**
     * Moment keys both say() and the per-moment rotation in order; NAVIGATE, LINGER and RETURN are
     * dropped when NativeTheme.petProactive(app) is false, even if forced.
     */
    enum Moment { NAVIGATE, DROP, POKE, LINGER, RETURN, HELD }
    /** Part of the day, by hour. */
    enum Phase { DEEP_NIGHT, DAWN, BEDTIME, DAY }

    // ── How long each animation runs, in seconds.
    private static final Map<String, double[]> DURATIONS = new HashMap<>();
    static {
        // Each value is a one-element array read only through duration(), which uses index 0.
        DURATIONS.put("idle", new double[]{4.8});
        DURATIONS.put("greet", new double[]{2.4});
        DURATIONS.put("pet", new double[]{2.4});
        // duration() returns 0 for "sleep" because the key exists; only absent keys get the 2.8
        // fallback.
        DURATIONS.put("sleep", new double[]{0});
        DURATIONS.put("walk", new double[]{1.5});
        DURATIONS.put("play", new double[]{2.4});
        DURATIONS.put("stretch", new double[]{2.8});
        DURATIONS.put("happy", new double[]{2.4});
        DURATIONS.put("look", new double[]{1.8});
        DURATIONS.put("think", new double[]{2.6});
        DURATIONS.put("surprise", new double[]{2.0});
        DURATIONS.put("bell", new double[]{2.6});
        DURATIONS.put("sniff", new double[]{2.2});
        DURATIONS.put("groom", new double[]{3.2});
        DURATIONS.put("shake", new double[]{1.5});
        DURATIONS.put("dance", new double[]{2.6});
        DURATIONS.put("shy", new double[]{2.6});
        DURATIONS.put("nod", new double[]{1.4});
        DURATIONS.put("listen", new double[]{3.4});
        DURATIONS.put("bow", new double[]{2.2});
        DURATIONS.put("talk", new double[]{2.4});
        DURATIONS.put("laugh", new double[]{2.2});
        DURATIONS.put("wink", new double[]{1.5});
        DURATIONS.put("cheeky", new double[]{2.6});
        DURATIONS.put("deadpan", new double[]{2.6});
        DURATIONS.put("smirk", new double[]{2.6});
        DURATIONS.put("sad", new double[]{2.8});
        DURATIONS.put("anxious", new double[]{2.2});
        DURATIONS.put("determined", new double[]{2.2});
        DURATIONS.put("cold", new double[]{2.4});
        DURATIONS.put("mischief", new double[]{2.6});
        DURATIONS.put("focus", new double[]{6.0});
        DURATIONS.put("skeptic", new double[]{2.2});
        DURATIONS.put("yawn", new double[]{2.8});
        DURATIONS.put("fan", new double[]{3.6});
        DURATIONS.put("peek", new double[]{2.4});
        DURATIONS.put("shakeHead", new double[]{1.8});
        DURATIONS.put("read", new double[]{11.6});
        DURATIONS.put("eat", new double[]{10.8});
        DURATIONS.put("research", new double[]{6.0});
        DURATIONS.put("fly", new double[]{7.2});
        DURATIONS.put("wake", new double[]{2.8});
        DURATIONS.put("point", new double[]{2.2});
        DURATIONS.put("spin", new double[]{2.6});
        DURATIONS.put("catchStar", new double[]{3.6});
        DURATIONS.put("stargaze", new double[]{4.2});
        DURATIONS.put("meditate", new double[]{7.0});
        DURATIONS.put("turnPage", new double[]{1.7});
        DURATIONS.put("bookmark", new double[]{2.4});
        DURATIONS.put("write", new double[]{4.8});
        DURATIONS.put("draw", new double[]{4.2});
        DURATIONS.put("chew", new double[]{3.2});
        DURATIONS.put("drink", new double[]{3.2});
        DURATIONS.put("share", new double[]{2.8});
        DURATIONS.put("cook", new double[]{4.2});
        DURATIONS.put("settle", new double[]{3.4});
        DURATIONS.put("sleepRoll", new double[]{3.0});
        DURATIONS.put("run", new double[]{2.4});
        DURATIONS.put("shiver", new double[]{3.2});
        DURATIONS.put("bundle", new double[]{3.0});
        DURATIONS.put("fanHot", new double[]{3.6});
        DURATIONS.put("sip", new double[]{3.2});
        DURATIONS.put("umbrella", new double[]{4.0});
        DURATIONS.put("snowLook", new double[]{4.4});
        DURATIONS.put("storm", new double[]{3.2});
        DURATIONS.put("rubEyes", new double[]{5.0});
        DURATIONS.put("drowsy", new double[]{2.8});
        DURATIONS.put("doze", new double[]{2.8});
    }

    private final NativeActivity app;
    /**
     * tick and hide are both posted here, so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Count of lines already shown per moment; say() reduces it modulo the list size, so each
     * moment rotates through its own lines independently.
     */
    private final Map<Moment, Integer> order = new HashMap<>();
    private String voice = "wuwu";
    private Life life = Life.AWAKE;
    private String message;
    /**
     * Starts far in the past so the first unforced say() passes the spacing check.
     */
    private long spokeAt = -100_000;
    /**
     * elapsedRealtime of the last touch or drowse; tick turns the difference into idle seconds.
     */
    private long activeAt = SystemClock.elapsedRealtime();
    /**
     * Guards start against posting a second loop and lets a tick that is already running skip
     * rescheduling after stop.
     */
    private boolean ticking;
    /**
     * turn is shared: say bumps it and uses it for spacing, tick pre-increments it to step the
     * cycle, so each call shifts the other's next choice.
     */
    private int turn;
    /**
     * show reposts this to restart the countdown, and dismiss runs it early.
     */
    private final Runnable hide = () -> { message = null; if (listener != null) listener.quiet(); };
    /**
     * Reposts itself every 10 seconds only while ticking is true.
     */
    private final Runnable tick = new Runnable() { public void run() { if (!ticking) return; tick(); main.postDelayed(this, 10_000); } };

    NativePetLife(NativeActivity app) { this.app = app; }

    /**
     * Listener and voice are replaced on every call, but a repeated call while ticking posts no
     * extra tick, so only one loop runs.
     */
    void start(Listener listener, String voice) { this.listener = listener; this.voice = voice; if (ticking) return; ticking = true; main.postDelayed(tick, 10_000); }
    /**
     * message is not cleared here, so message() can still return the last text after stop even
     * though quiet never fires.
     */
    void stop() { ticking = false; main.removeCallbacks(tick); main.removeCallbacks(hide); listener = null; }
    Life life() { return life; }
    String message() { return message; }
    /**
     * Both reset the idle clock. In tick, a SLEEPY set by drowse survives the first 12 idle
     * seconds only during deep night.
     */
    void touched() { activeAt = SystemClock.elapsedRealtime(); setLife(Life.AWAKE); }
    void drowse() { activeAt = SystemClock.elapsedRealtime(); setLife(Life.SLEEPY); }

    /**
     * Returning early on an unchanged value keeps listeners from seeing repeated states.
     */
    private void setLife(Life next) {
        if (life == next) return;
        life = next;
        if (listener != null) listener.lifeChanged(life);
    }

    /**
     * force skips only the spacing; the proactive check and an empty line list still stop it.
     */
    void say(Moment moment, boolean force) {
        if ((moment == Moment.NAVIGATE || moment == Moment.LINGER || moment == Moment.RETURN) && !NativeTheme.petProactive(app)) return;
        long now = SystemClock.elapsedRealtime();
        // The required gap cycles from 9 to 14 seconds with turn: with turn = 4 an unforced call
        // needs more than 13000 ms since spokeAt, which show() sets for every caller.
        if (!force && now - spokeAt <= (9 + turn % 6) * 1000L) return;
        List<String> choices = lines(app, moment, voice);
        if (choices.isEmpty()) return;
        // order and turn advance only once a non-empty list is found. For POKE there are 3 notices
        // plus 2 asides, so the sixth call gets next = 5 and 5 % 5 = 0, wrapping to the first
        // line.
        int next = order.containsKey(moment) ? order.get(moment) : 0;
        order.put(moment, next + 1);
        turn++;
        // Remarks stay up 3.4 seconds; rounded to 3400 ms in show.
        show(choices.get(next % choices.size()), 3.4);
    }

    /**
     * Null or empty text returns before spokeAt or the timer is touched. Removing hide before
     * reposting means a new line restarts the countdown instead of being cleared by the previous
     * line's timer.
     */
    void show(String text, double seconds) {
        if (text == null || text.isEmpty()) return;
        spokeAt = SystemClock.elapsedRealtime();
        message = text;
        if (listener != null) listener.said(text);
        main.removeCallbacks(hide);
        main.postDelayed(hide, Math.round(seconds * 1000));
    }

    /**
     * hide runs synchronously, so quiet fires now rather than on the next loop.
     */
    void dismiss() { if (message == null) return; main.removeCallbacks(hide); hide.run(); }

    private void tick() {
        // Whole seconds, truncated; 11999 ms of inactivity counts as 11.
        long idle = (SystemClock.elapsedRealtime() - activeAt) / 1000L;
        int hour = LocalTime.now().getHour();
        // late spans 23:00 to 05:59, which overlaps deep night (0–4) and the first dawn hour.
        boolean late = hour >= 23 || hour < 6;
        boolean night = phase(hour) == Phase.DEEP_NIGHT;
        // Thresholds are 120 s at deep night, 300 s at other late hours, 600 s otherwise. At 23:30
        // the phase is BEDTIME but late is true, so RESTING comes after 300 idle seconds.
        long rest = night ? 120 : late ? 300 : 600;
        if (idle >= rest) { setLife(Life.RESTING); return; }
        // During the first 12 idle seconds the pet is forced AWAKE, except a deep-night SLEEPY is
        // kept.
        if (idle < 12) { if (night && life == Life.SLEEPY) return; setLife(Life.AWAKE); return; }
        // The 121–134 second window is 14 seconds wide, so with 10-second ticks one or two LINGER
        // attempts fall inside it; say's spacing usually drops the second.
        if (idle > 120 && idle < 135) say(Moment.LINGER, false);
        Life[] cycle = night ? new Life[]{Life.SLEEPY, Life.DAYDREAM, Life.SLEEPY, Life.READING}
                : late ? new Life[]{Life.READING, Life.DAYDREAM, Life.WATER, Life.SLEEPY}
                : new Life[]{Life.WATER, Life.READING, Life.DAYDREAM, Life.READING};
        // Pre-increment: with turn at 3 and four entries the index is 4 % 4 = 0. Any say between
        // ticks also advances turn, so a step can be skipped.
        setLife(cycle[++turn % cycle.length]);
    }

    /**
     * Labels come from a.t in simplified, traditional and English order; AWAKE takes the default
     * branch.
     */
    static String tag(NativeActivity a, Life life) {
        switch (life) {
            case WATER: return a.t("喝口水", "喝口水", "A sip of water");
            case READING: return a.t("翻两页书", "翻兩頁書", "A few pages");
            case DAYDREAM: return a.t("发会儿呆", "發會兒呆", "Daydreaming");
            case SLEEPY: return a.t("有点犯困", "有點犯睏", "A little sleepy");
            case RESTING: return a.t("歇一会儿", "歇一會兒", "Taking a rest");
            default: return a.t("陪你看看", "陪你看看", "Looking with you");
        }
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device locale, e.g. DAYDREAM becomes
     * "daydream".
     */
    static String rigName(Life life) { return life.name().toLowerCase(Locale.ROOT); }

    static List<String> asides(NativeActivity a, String voice) {
        // Only an exact "zh-TW" selects traditional and exact "en" selects English; any other
        // locale gets simplified.
        boolean tw = "zh-TW".equals(a.locale()), en = "en".equals(a.locale());
        switch (voice) {
            case "heidi":
                if (en) return Arrays.asList("I chose a spot away from the text. Mostly.", "Go ahead. Wings neatly tucked away.", "New page, yes. My cushion stays.", "Squinting is resting, not grading you.");
                return Arrays.asList(tw ? "我挑了個不擋字的位置。大概。" : "我挑了个不挡字的位置。大概。", tw ? "先看，我把翅膀收好。" : "先看，我把翅膀收好。", tw ? "換頁可以，別順手換掉我的坐墊。" : "换页可以，别顺手换掉我的坐垫。", tw ? "我瞇眼是在休息，沒有在評卷。" : "我眯眼是在休息，没有在评卷。");
            case "pri":
                if (en) return Arrays.asList("Firm footing first. Curiosity second.", "A quick circuit to find my spot.", "Ears up. Grand theories on hold.", "Enough room here for a proper stretch.");
                return Arrays.asList(tw ? "先站穩，再看熱鬧。" : "先站稳，再看热闹。", tw ? "我繞一圈，確認這裡能落腳。" : "我绕一圈，确认这里能落脚。", tw ? "耳朵豎好了，暫時沒有高論。" : "耳朵竖好了，暂时没有高论。", tw ? "這頁夠寬，容得下我伸個懶腰。" : "这页够宽，容得下我伸个懒腰。");
            case "landy":
                if (en) return Arrays.asList("Nose first. Tail still turning the corner.", "A new spot to sit. Excellent logistics.", "Four legs. I can keep up. Probably.", "Just sniffing. The page is safe from chewing.");
                return Arrays.asList(tw ? "鼻子先到，尾巴還在轉彎。" : "鼻子先到，尾巴还在转弯。", tw ? "換個地方蹲，視野還不錯。" : "换个地方蹲，视野还不错。", tw ? "走這麼快？我四條腿倒也跟得上。" : "走这么快？我四条腿倒也跟得上。", tw ? "我先聞聞。只是頁面，沒打算咬。" : "我先闻闻。只是页面，没打算咬。");
            default:
                if (en) return Arrays.asList("Stop brewing it alone. Toss it here\u2014I catch.", "That page flip spilled my tea. Who’s paying?", "You browse. I’ll provide the running commentary.", "Spotted something? Tap me. Faster than guessing alone.");
                return Arrays.asList(tw ? "別光自己悶頭想，想法丟過來，我接得住。" : "别光自己闷头想，想法丢过来，我接得住。", tw ? "換頁這麼快，我茶都灑了，誰賠？" : "换页这么快，我茶都洒了，谁赔？", tw ? "你挑你的，我負責在旁邊嘴碎。" : "你挑你的，我负责在旁边嘴碎。", tw ? "看上哪個了？點我，比你自己瞎琢磨快。" : "看上哪个了？点我，比你自己瞎琢磨快。");
        }
    }

    static List<String> lines(NativeActivity a, Moment moment, String voice) {
        // Voices other than landy, heidi and pri get the sharper lines. The voice's first two asides
        // follow; after a navigation, all of them.
        List<String> all = asides(a, voice);
        // A view over the fixed-size asides list; addAll copies its items into notice, so the view
        // is not kept.
        List<String> firstTwo = all.subList(0, Math.min(2, all.size()));
        // Any voice other than these three, including the default "wuwu", is treated as sharp.
        boolean sharp = !"landy".equals(voice) && !"heidi".equals(voice) && !"pri".equals(voice);
        List<String> notice;
        switch (moment) {
            case POKE:
                if (sharp) notice = Arrays.asList(a.t("戳戳戳，戳上瘾了是吧？", "戳戳戳，戳上癮了是吧？", "Poke, poke, poke. Addicted much?"), a.t("再戳我就要假装生气了，很凶的那种。", "再戳我就要假裝生氣了，很兇的那種。", "Poke me again and I’ll pretend to be furious."), a.t("有话就说，戳我又戳不出答案。", "有話就說，戳我又戳不出答案。", "Got something to say? Poking won’t shake an answer loose."));
                else notice = Arrays.asList(a.t("好啦好啦，我听着呢。", "好啦好啦，我聽著呢。", "All right, all right, I’m listening."), a.t("再戳我就要假装生气了。", "再戳我就要假裝生氣了。", "Poke me again and I’ll pretend to sulk."), a.t("有想问的，直接说就行。", "有想問的，直接說就行。", "If you have a question, just ask."));
                // Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll.
                notice = new ArrayList<>(notice);
                notice.addAll(firstTwo);
                return notice;
            case LINGER:
                if (sharp) notice = Arrays.asList(a.t("这页你看得比我还认真，歇会儿眼睛？", "這頁你看得比我還認真，休息一下眼睛？", "You’re reading harder than I do. Rest your eyes?"), a.t("坐成雕像了，起来走两步。", "坐成雕像了，起來走兩步。", "You’ve turned into a statue. Walk around a bit."), a.t("不急，看完再说。我又不催你。", "不急，看完再說。我又不催你。", "No rush. Finish first. I’m not hovering."));
                else notice = Arrays.asList(a.t("这一页看了挺久，歇会儿眼睛？", "這一頁看了挺久，歇會兒眼睛？", "You’ve been on this page a while. Rest your eyes?"), a.t("坐久了，起来走两步也好。", "坐久了，起來走兩步也好。", "Long sit. A short walk might help."), a.t("不急，看完再说。", "不急，看完再說。", "No hurry. Finish first."));
                notice = new ArrayList<>(notice);
                notice.addAll(firstTwo);
                return notice;
            case DROP:
                if (sharp) notice = Arrays.asList(a.t("放这儿？行，视野还凑合。", "放這裡？行，視野還湊合。", "Here? Fine. The view’s passable."), a.t("说搬就搬，问过我意见吗？", "說搬就搬，問過我意見嗎？", "Moving me without asking? Bold."), a.t("行，这儿归我了，谁也别抢。", "行，這裡歸我了，誰也別搶。", "Right. This spot is mine. Nobody touch it."));
                else notice = Arrays.asList(a.t("放这儿也行，视野不错。", "放這兒也行，視野不錯。", "This spot works. Nice view."), a.t("咦，换地方了。", "咦，換地方了。", "Oh, new place."), a.t("好，我就待这儿。", "好，我就待這兒。", "Fine, I’ll stay here."));
                notice = new ArrayList<>(notice);
                notice.addAll(firstTwo);
                return notice;
            case RETURN:
                if (sharp) notice = Arrays.asList(a.t("哟，还知道回来？页面还给你开着呢。", "喲，還知道回來？頁面還給你開著呢。", "Oh, you came back? The page is still open."), a.t("欢迎回来。刚才那页，原封没动。", "歡迎回來。剛才那頁，原封沒動。", "Welcome back. Nobody touched your page."), a.t("回来得正好，茶还热着。算你会挑时候。", "回來得正好，茶還熱著。算你會挑時候。", "Good timing. The tea’s still hot. You have a knack."));
                else notice = Arrays.asList(a.t("你回来啦，刚才的页面还开着。", "你回來啦，接著逛吧。", "You’re back. The page is still open."), a.t("欢迎回来，接着看吧。", "歡迎回來，接著看吧。", "Welcome back. Carry on."), a.t("回来正好，茶还热着。", "回來正好，我剛伸完懶腰。", "Good timing, the tea’s still warm."));
                notice = new ArrayList<>(notice);
                notice.addAll(firstTwo);
                return notice;
            case NAVIGATE:
                if (sharp) notice = Arrays.asList(a.t("到首页了，我也跟过来凑个热闹。", "到首頁了，我也跟過來湊個熱鬧。", "Off to home? Fine, I’m tagging along."), a.t("换个地方逛？走，跟上我。", "換個地方逛？走，跟上我。", "A change of scenery. Try to keep up."));
                else notice = Arrays.asList(a.t("到首页了，我也挪个位置。", "到首頁了，我也挪個位置。", "Off to home. I brought curiosity."), a.t("换个地方逛，腿脚也活动一下。", "換個地方逛，腿腳也活動一下。", "A change of scenery. My legs approve."));
                notice = new ArrayList<>(notice);
                // Only NAVIGATE appends every aside, giving 2 + 4 = 6 lines instead of the 3 + 2 =
                // 5 of the other moments.
                notice.addAll(all);
                return notice;
            default:
                // HELD, and any moment not listed, gets this single line with no asides.
                return new ArrayList<>(Arrays.asList(a.t("再摸一会儿，我不走。", "再摸一會兒，我不走。", "Keep going, I’m not moving.")));
        }
    }

    /** Part of the day for an hour of 0–23; any other value counts as day. */
    static Phase phase(int h) {
        if (h < 0 || h > 23) return Phase.DAY;
        // Boundaries: 0–4 deep night, 5–6 dawn, 7–22 day, 23 bedtime.
        if (h < 5) return Phase.DEEP_NIGHT;
        if (h < 7) return Phase.DAWN;
        if (h >= 23) return Phase.BEDTIME;
        return Phase.DAY;
    }

    /** The part of the day now, by the device clock. */
    static Phase phaseNow() { return phase(java.time.LocalTime.now().getHour()); }

    // Once-a-day lines per phase: simplified, traditional, English.
    private static final String[][] DEEP_NIGHT_WORDS = {
        new String[]{"都几点了还不睡？……好吧，我陪你一会儿，弄完早点睡。", "都幾點了還不睡？……好吧，我陪你一會兒，弄完早點睡。", "Look at the time—still up? …All right, I’ll keep you company for a bit. Sleep once you’re done."},
        new String[]{"唔……这个点还醒着？有事就说，我在。弄完咱们都早点歇。", "唔……這個時間還醒著？有事就說，我在。弄完我們都早點休息。", "Mm… awake at this hour? If something’s up, tell me—I’m here. Then we both turn in."},
        new String[]{"我都睡过一觉了，你还没睡啊。行，陪你坐会儿，别熬太久。", "我都睡過一覺了，你還沒睡啊。行，陪你坐一下，別熬太久。", "I’ve had a whole nap and you’re still up. Fine, I’ll sit with you. Don’t stretch it too long."},
        new String[]{"半夜了。睡不着的话，我陪你待一会儿，不赶你。", "半夜了。睡不著的話，我陪你待一會兒，不趕你。", "It’s the middle of the night. If sleep won’t come, I’ll stay a while. No rush from me."},
        new String[]{"这么晚还亮着屏……手头的事明天也还在，弄完就去睡，好吧？", "這麼晚螢幕還亮著……手邊的事明天也還在，弄完就去睡，好嗎？", "Screen still on this late… It will all still be here tomorrow. Finish up and get some sleep, okay?"},
    };
    private static final String[][] BEDTIME_WORDS = {
        new String[]{"哈——差不多该睡了。看完这点就收工？", "哈——差不多該睡了。看完這點就收工？", "Yaaawn—about time for bed. Wrap up after this bit?"},
        new String[]{"十一点多了，我眼皮开始打架了。你也别撑太晚。", "十一點多了，我眼皮開始打架了。你也別撐太晚。", "Past eleven. My eyelids are starting to argue. Don’t push too late either."},
        new String[]{"今天够久了，剩下的留给明天，行不行？", "今天夠久了，剩下的留給明天，好不好？", "That’s a long enough day. Leave the rest for tomorrow?"},
        new String[]{"该睡了该睡了……我先打个哈欠，你随后跟上。", "該睡了該睡了……我先打個哈欠，你隨後跟上。", "Bedtime, bedtime… I’ll yawn first, you follow."},
        new String[]{"夜深了，把今天先放下吧。明天我还在这儿。", "夜深了，把今天先放下吧。明天我還在這裡。", "It’s late. Set today down for now. I’ll be right here tomorrow."},
    };
    private static final String[][] DAWN_WORDS = {
        new String[]{"起这么早？……等我伸个懒腰。早啊。", "起這麼早？……等我伸個懶腰。早啊。", "Up this early? …Hold on, let me stretch. Morning."},
        new String[]{"天才刚亮你就来了。早，先喝口水。", "天才剛亮你就來了。早，先喝口水。", "Barely light out and here you are. Morning—have some water first."},
        new String[]{"早。这个点的安静挺难得，慢慢来。", "早。這個時間的安靜挺難得，慢慢來。", "Morning. This kind of quiet is rare. Take it slow."},
        new String[]{"这么早——是早起，还是一夜没睡？要是后者，今天记得找空补一觉。", "這麼早——是早起，還是一夜沒睡？要是後者，今天記得找空檔補個眠。", "This early—up early, or never went to bed? If it’s the second, find time for a nap today."},
        new String[]{"早上好。我还没完全醒，先陪你坐一会儿。", "早安。我還沒完全醒，先陪你坐一會兒。", "Good morning. I’m not fully awake yet—I’ll just sit with you a while."},
    };
    /**
     * Phases already spoken in this process; it is private and only ever added to, so a phase
     * stays blocked for the rest of the process even if the stored date was never written.
     */
    private static final List<Phase> saidThisRun = new ArrayList<>();
    /**
     * Far in the past so the first arrive() always decides.
     */
    private static long arrivedAt = -1_000_000;
    static boolean asleep;
    /**
     * Set by sayClock to 40 seconds after a clock line, in elapsedRealtime milliseconds.
     */
    static long weatherAfter;

    /**
     * Days between a fixed epoch date and d, reduced with floorMod so earlier dates still land in
     * range. With five lines, 7 days after the epoch gives 2 and 1 day before gives 4. DAY has no
     * lines and yields -1.
     */
    static int clockTurn(Phase p, java.time.LocalDate d) {
        String[][] w = words(p);
        if (w.length == 0) return -1;
        return (int) Math.floorMod(ChronoUnit.DAYS.between(java.time.LocalDate.of(2026, 1, 1), d), w.length);
    }

    /**
     * DAY returns null, so callers must handle it; only deep night starts asleep. The first string
     * is greet and the rest become drift, which may be empty as for DAWN.
     */
    static Scene scene(Phase p, boolean fair) {
        switch (p) {
            case DEEP_NIGHT:
                return fair ? new Scene(true, "rubEyes", "yawn", "drowsy") : new Scene(true, "stretch", "groom");
            case BEDTIME: return fair ? new Scene(false, "yawn", "drowsy") : new Scene(false, "groom");
            case DAWN: return new Scene(false, "stretch");
            default: return null;
        }
    }

    /** Called when the app comes to the front; at most once every 90 seconds, decides whether the pet starts asleep. */
    static void arrive() {
        long now = SystemClock.elapsedRealtime();
        // The gate uses elapsedRealtime, so calls within 90 seconds keep the earlier asleep
        // decision even if the hour has crossed into or out of deep night.
        if (now - arrivedAt < 90_000) return;
        arrivedAt = now;
        asleep = phase(java.time.LocalTime.now().getHour()) == Phase.DEEP_NIGHT;
    }

    static boolean due(Context c, Phase p) {
        if (p == Phase.DAY || saidThisRun.contains(p)) return false;
        // A missing key yields "", which never equals an ISO date, so an unrecorded phase is due.
        return !java.time.LocalDate.now().toString().equals(said(c).optString(p.name(), ""));
    }

    static String sayClock(NativeActivity a, Phase p) {
        // Returns null when not due; otherwise records the phase in memory and prefs before
        // returning the text.
        if (!due(a, p)) return null;
        java.time.LocalDate today = java.time.LocalDate.now();
        int turnAt = clockTurn(p, today);
        if (turnAt < 0) return null;
        // Row layout is simplified, traditional, English, matching the argument order of a.t
        // below.
        String[] words = words(p)[turnAt];
        saidThisRun.add(p);
        weatherAfter = SystemClock.elapsedRealtime() + 40_000;
        JSONObject said = said(a);
        // A JSON error is swallowed, leaving only saidThisRun to block repeats; apply writes
        // asynchronously.
        try { said.put(p.name(), today.toString()); prefs(a).edit().putString(SAID, said.toString()).apply(); } catch (JSONException ignored) {}
        return a.t(words[0], words[1], words[2]);
    }

    private static final String SAID = "said";
    private static String[][] words(Phase p) {
        switch (p) {
            case DEEP_NIGHT: return DEEP_NIGHT_WORDS;
            case DAWN: return DAWN_WORDS;
            case BEDTIME: return BEDTIME_WORDS;
            default: return new String[0][];
        }
    }
    /**
     * Unparseable stored text falls back to an empty object, so every phase looks unsaid today.
     */
    private static JSONObject said(Context c) { try { return new JSONObject(prefs(c).getString(SAID, "{}")); } catch (JSONException e) { return new JSONObject(); } }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("wuven.native.pet-clock", Context.MODE_PRIVATE); }

    /**
     * Holds a starting scene: whether the pet begins asleep, a greet behavior and drift behaviors,
     * all named as DURATIONS keys.
     */
    static final class Scene {
        final boolean asleep;
        final String greet;
        final String[] drift;
        Scene(boolean asleep, String greet, String... drift) { this.asleep = asleep; this.greet = greet; this.drift = drift; }
    }

    /**
     * Unknown names and null both miss the HashMap and fall back to 2.8 seconds.
     */
    static double duration(String behavior) { double[] value = DURATIONS.get(behavior); return value == null ? 2.8 : value[0]; }
}
