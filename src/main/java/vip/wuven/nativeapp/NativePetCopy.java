/*
 * Supplies the user-facing text for an on-screen companion pet and its chat panel, with a Chinese
 * and an English variant for each string. Static maps are keyed by action or event keys. Button
 * labels come from a shared map plus per-pet overrides, and spoken lines come from per-pet line
 * maps; lookups fall back to the shared set, to the key itself, or to null. The per-pet command
 * lists give the keys that label and line then resolve. The chat half maps failure codes to
 * messages and link kinds to paths and titles, then sends each path either to an in-app screen or
 * to the site. Every member is static, and it only reads maps that are filled once while the class
 * initialises.
 */
package vip.wuven.nativeapp;

import android.net.Uri;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static lookups and stateless helpers; the private constructor below means it is never
 * instantiated.
 */
final class NativePetCopy {
    /**
     * Fallback labels for every pet. Each value holds the three strings in the order put receives
     * them, and label passes them to activity.t in that same order.
     */
    private static final Map<String, String[]> SHARED = new HashMap<>();
    /**
     * The HEIDI, PRI and WUWU override maps are consulted by label before SHARED. A key present
     * here replaces the shared label for that one pet only.
     */
    private static final Map<String, String[]> HEIDI = new HashMap<>();
    private static final Map<String, String[]> PRI = new HashMap<>();
    private static final Map<String, String[]> WUWU = new HashMap<>();
    static {
        // Fills the label maps. Each put stores one key with its three variants, and a repeated
        // key within one map would silently replace the earlier entry.
        put(SHARED, "pet", "摸摸头", "摸摸頭", "Head scratch");
        put(SHARED, "play", "抛个球", "拋個球", "Throw a ball");
        put(SHARED, "snack", "喂点心", "餵點心", "Give a treat");
        put(SHARED, "greet", "打招呼", "打招呼", "Say hello");
        put(SHARED, "stretch", "伸懒腰", "伸懶腰", "Stretch");
        put(SHARED, "bell", "摇铃铛", "搖鈴鐺", "Ring the bell");
        put(SHARED, "sleep", "睡一会儿", "睡一會兒", "Take a nap");
        put(SHARED, "wake", "轻轻叫醒", "輕輕叫醒", "Wake gently");
        put(SHARED, "think", "想事情", "想事情", "Ponder");
        put(SHARED, "surprise", "变个小戏法", "變個小戲法", "A little trick");
        put(SHARED, "happy", "逗它开心", "逗牠開心", "Make it smile");
        put(SHARED, "follow", "跟着手指走", "跟著手指走", "Follow my finger");
        put(SHARED, "roam", "自己散散步", "自己散散步", "Wander a little");
        put(SHARED, "sound", "铃铛声音", "鈴鐺聲音", "Bell sound");
        put(SHARED, "hide", "收起小狐狸", "收起小狐狸", "Hide the fox");
        put(SHARED, "back", "叫回小狐狸", "叫回小狐狸", "Bring back the fox");
        put(SHARED, "size", "大小", "大小", "Size");
        put(SHARED, "small", "小", "小", "Small");
        put(SHARED, "normal", "适中", "適中", "Medium");
        put(SHARED, "large", "大", "大", "Large");
        put(SHARED, "home", "回到角落", "回到角落", "Back to the corner");
        put(SHARED, "more", "更多动作", "更多動作", "More moves");
        put(SHARED, "sniff", "闻一闻", "聞一聞", "Sniff around");
        put(SHARED, "groom", "舔舔爪子", "舔舔爪子", "Groom a paw");
        put(SHARED, "shake", "抖抖毛", "抖抖毛", "Shake it out");
        put(SHARED, "dance", "转个圈", "轉個圈", "Spin around");
        put(SHARED, "shy", "害羞一下", "害羞一下", "Feel shy");
        put(SHARED, "nod", "点点头", "點點頭", "Nod along");
        put(SHARED, "listen", "听你说", "聽你說", "Listen");
        put(SHARED, "chat", "和我说说话", "和我說說話", "Talk with me");
        // HEIDI overrides only the keys it names; "pet", "play" and the other keys it omits still
        // resolve from SHARED.
        put(HEIDI, "bell", "轻展翅膀", "輕展翅膀", "Flutter wings");
        put(HEIDI, "surprise", "点亮独角", "點亮獨角", "Light the horn");
        put(HEIDI, "sound", "风铃声音", "風鈴聲音", "Chime sound");
        put(HEIDI, "hide", "收起小独角兽", "收起小獨角獸", "Hide the unicorn");
        put(HEIDI, "back", "叫回小独角兽", "叫回小獨角獸", "Bring back the unicorn");
        put(HEIDI, "groom", "理理翅膀", "理理翅膀", "Preen a wing");
        put(HEIDI, "shake", "抖抖鬃毛", "抖抖鬃毛", "Shake the mane");
        put(HEIDI, "dance", "踏步跳舞", "踏步跳舞", "Prance a little");
        put(PRI, "play", "陪它跳一跳", "陪牠跳一跳", "Hop together");
        put(PRI, "snack", "吃饭", "吃飯", "Mealtime");
        put(PRI, "bell", "看看怀表", "看看懷錶", "Check the watch");
        put(PRI, "sleep", "想睡了", "想睡了", "Feeling sleepy");
        put(PRI, "think", "疑问", "疑問", "Wondering");
        put(PRI, "surprise", "竖起耳朵", "豎起耳朵", "Ears up");
        put(PRI, "happy", "雀跃", "雀躍", "Delight");
        put(PRI, "shy", "陪伴", "陪伴", "Keep company");
        put(PRI, "listen", "静静看着你", "靜靜看著你", "Quietly watching you");
        put(PRI, "roam", "自己蹦一蹦", "自己蹦一蹦", "Hop about");
        put(PRI, "sound", "怀表声音", "懷錶聲音", "Watch sound");
        put(PRI, "hide", "收起小兔", "收起小兔", "Hide the rabbit");
        put(PRI, "back", "叫回小兔", "叫回小兔", "Bring back the rabbit");
        put(PRI, "sniff", "嗅一嗅", "嗅一嗅", "Sniff around");
        put(PRI, "groom", "吃块饼干", "吃塊餅乾", "Nibble a biscuit");
        put(PRI, "shake", "甩甩耳朵", "甩甩耳朵", "Shake the ears");
        // WUWU also adds keys that SHARED lacks, such as "laugh", "fly" and "catchStar". These
        // resolve to real labels only when the pet is "wuwu"; for any other pet, label returns the
        // bare key.
        put(WUWU, "play", "蹦两下", "蹦兩下", "Hop a little");
        put(WUWU, "snack", "递杯茶", "遞杯茶", "Offer tea");
        put(WUWU, "bell", "扇扇子", "搧搧子", "Fan a little");
        put(WUWU, "sleep", "打个盹", "打個盹", "Take a nap");
        put(WUWU, "surprise", "吓一跳", "嚇一跳", "Jump");
        put(WUWU, "happy", "逗它开心", "逗牠開心", "Cheer up");
        put(WUWU, "roam", "自己走动", "自己走動", "Walk around");
        put(WUWU, "sound", "提示音", "提示音", "Sound");
        put(WUWU, "hide", "收起梧梧", "收起梧梧", "Hide Wuwu");
        put(WUWU, "back", "叫回梧梧", "叫回梧梧", "Call Wuwu back");
        put(WUWU, "more", "更多动作", "更多動作", "More");
        put(WUWU, "pet", "摸摸头", "摸摸頭", "Head pat");
        put(WUWU, "sniff", "凑近看看", "湊近看看", "Lean in");
        put(WUWU, "groom", "整理衣襟", "整理衣襟", "Tidy up");
        put(WUWU, "shake", "晃晃脑袋", "晃晃腦袋", "Shake it off");
        put(WUWU, "dance", "跳个舞", "跳個舞", "Dance");
        put(WUWU, "shy", "不好意思", "不好意思", "Feel shy");
        put(WUWU, "nod", "点点头", "點點頭", "Nod");
        put(WUWU, "listen", "认真听", "認真聽", "Listen");
        put(WUWU, "chat", "和我说说话", "和我說說話", "Talk to me");
        put(WUWU, "laugh", "笑出声", "笑出聲", "Laugh");
        put(WUWU, "wink", "眨眼暗号", "眨眼暗號", "Wink");
        put(WUWU, "read", "一起看书", "一起看書", "Read together");
        put(WUWU, "fly", "乘云飞行", "乘雲飛行", "Ride a cloud");
        put(WUWU, "fan", "摇摇小扇", "搖搖小扇", "Fan a breeze");
        put(WUWU, "research", "研究符号", "研究符號", "Study symbols");
        put(WUWU, "bow", "鞠个躬", "鞠個躬", "Take a bow");
        put(WUWU, "cheeky", "偷偷坏笑", "偷偷壞笑", "Cheeky grin");
        put(WUWU, "peek", "探头看看", "探頭看看", "Take a peek");
        put(WUWU, "shakeHead", "摇摇头", "搖搖頭", "Shake head");
        put(WUWU, "yawn", "打个哈欠", "打個哈欠", "Yawn");
        put(WUWU, "deadpan", "欠欠脸", "欠欠臉", "Deadpan");
        put(WUWU, "smirk", "超级欠欠", "超級欠欠", "Extra cheeky");
        put(WUWU, "walk", "跑一跑", "跑一跑", "Go for a run");
        put(WUWU, "point", "指给你看", "指給你看", "Point it out");
        put(WUWU, "spin", "左右晃晃", "左右晃晃", "Sway");
        put(WUWU, "catchStar", "伸手摘星", "伸手摘星", "Catch a star");
        put(WUWU, "stargaze", "抬头观星", "抬頭觀星", "Watch the stars");
        put(WUWU, "meditate", "静心片刻", "靜心片刻", "Quiet moment");
        put(WUWU, "turnPage", "翻到下一页", "翻到下一頁", "Turn a page");
        put(WUWU, "bookmark", "夹好书签", "夾好書籤", "Save the page");
        put(WUWU, "write", "记下灵感", "記下靈感", "Write a note");
        put(WUWU, "draw", "画一画", "畫一畫", "Sketch");
        put(WUWU, "chew", "慢慢嚼", "慢慢嚼", "Chew slowly");
        put(WUWU, "drink", "喝口热茶", "喝口熱茶", "Sip some tea");
        put(WUWU, "share", "分你一半", "分你一半", "Share a snack");
        put(WUWU, "cook", "小厨房", "小廚房", "Little kitchen");
        put(WUWU, "settle", "钻进被窝", "鑽進被窩", "Tuck in");
        put(WUWU, "sleepRoll", "翻身找被子", "翻身找被子", "Find the duvet");
    }

    private NativePetCopy() {}

    /**
     * The default branch serves "landy" and any unrecognised value alike. pet must be non-null,
     * because a switch on a null String throws NullPointerException.
     */
    static String name(NativeActivity activity, String pet) {
        switch (pet) {
            case "heidi":
                return activity.t("Heidi 的小独角兽", "Heidi 的小獨角獸", "Heidi’s little unicorn");
            case "pri":
                return activity.t("Pri 的小兔", "Pri 的小兔", "Pri’s little rabbit");
            case "wuwu":
                return activity.t("梧问的助手", "梧問的助手", "Wuven’s assistant");
            default:
                return activity.t("Landy 的小狐狸", "Landy 的小狐狸", "Landy’s little fox");
        }
    }

    /**
     * Locale.ROOT keeps the uppercasing independent of the device locale. For example, "pri"
     * becomes "PRI / LITTLE COMPANY". A null pet throws from toUpperCase.
     */
    static String eyebrow(String pet) {
        return "wuwu".equals(pet) ? "WUVEN / ASSISTANT" : pet.toUpperCase(Locale.ROOT) + " / LITTLE COMPANY";
    }

    /**
     * Uses the same switch shape as name: unknown values get the default text, and a null pet
     * throws.
     */
    static String intro(NativeActivity activity, String pet) {
        switch (pet) {
            case "heidi":
                return activity.t("留一小片安静，陪你慢慢看。", "留一小片安靜，陪你慢慢看。", "A quiet little space, at your pace.");
            case "pri":
                return activity.t("在书房一角陪你，烛火很稳，慢慢来。", "在書房一角陪你，燭火很穩，慢慢來。", "Keeping you company by the candle, at your pace.");
            case "wuwu":
                return activity.t("有事直接说。找工具、查预约、挑老师，我比你翻得快。", "有事直接說。找工具、查預約、挑老師，我比你翻得快。", "Just ask. Tools, bookings, which teacher fits—I’m faster than your scrolling.");
            default:
                return activity.t("在这里陪你坐一会儿。", "在這裡陪你坐一會兒。", "A little company, at your pace.");
        }
    }

    /**
     * Returns the primary action keys for a pet; each key is turned into a button caption by
     * label. Arrays.asList gives fixed-size lists, so callers may not add or remove entries. The
     * "heidi" and default lists are identical.
     */
    static List<String> commands(String pet) {
        switch (pet) {
            case "heidi":
                return Arrays.asList("greet", "pet", "play", "stretch", "happy", "think", "surprise", "bell");
            case "pri":
                return Arrays.asList("greet", "pet", "happy", "think", "shy", "listen", "bell");
            case "wuwu":
                return Arrays.asList("greet", "pet", "laugh", "wink", "read", "fly", "fan", "surprise");
            default:
                return Arrays.asList("greet", "pet", "play", "stretch", "happy", "think", "surprise", "bell");
        }
    }

    /**
     * Returns a second, longer set of action keys. The "wuwu" list draws mostly on keys that exist
     * only in WUWU, so those labels resolve for that pet alone.
     */
    static List<String> more(String pet) {
        switch (pet) {
            case "heidi":
                return Arrays.asList("sniff", "groom", "shake", "dance", "shy", "nod");
            case "pri":
                return Arrays.asList("stretch", "surprise", "sniff", "shake", "dance", "nod", "play");
            case "wuwu":
                return Arrays.asList(
                        "walk", "bow", "nod", "shakeHead", "point", "cheeky", "peek", "shy",
                        "think", "research", "write", "draw", "turnPage", "bookmark",
                        "happy", "dance", "spin", "catchStar", "stargaze", "meditate",
                        "chew", "drink", "share", "cook", "stretch", "yawn", "settle",
                        "sleepRoll", "sniff", "groom", "shake", "deadpan", "smirk");
            default:
                return Arrays.asList("sniff", "groom", "shake", "dance", "shy", "nod");
        }
    }

    /**
     * Resolves a button caption with a pet-first, shared-second, key-last order. For example,
     * ("bell", "pri") finds PRI's entry, ("pet", "pri") falls through to SHARED, and ("laugh",
     * "heidi") finds nothing and returns "laugh".
     */
    static String label(NativeActivity activity, String key, String pet) {
        // Each comparison calls equals on a literal, so a null or unknown pet simply gives own ==
        // null and goes straight to SHARED without throwing.
        Map<String, String[]> own = "heidi".equals(pet) ? HEIDI : "pri".equals(pet) ? PRI : "wuwu".equals(pet) ? WUWU : null;
        // The containsKey check lets a pet map override only the keys it defines, rather than
        // hiding every shared label.
        String[] values = own != null && own.containsKey(key) ? own.get(key) : SHARED.get(key);
        // An unmatched key is returned as-is rather than null, so a caption is always non-null for
        // a non-null key.
        return values == null ? key : activity.t(values[0], values[1], values[2]);
    }

    /**
     * Wraps the three variants in a fresh array per key; the array order is what label later hands
     * to activity.t.
     */
    private static void put(Map<String, String[]> values, String key, String hans, String hant, String english) {
        values.put(key, new String[] { hans, hant, english });
    }

    /** Stores key, Chinese, English triples as two-entry arrays. */
    private static void two(Map<String, String[]> values, String... pairs) {
        // Reads pairs in steps of three: key, Chinese, English. If the varargs length is not a
        // multiple of three, the last step reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < pairs.length; index += 3) {
            values.put(pairs[index], new String[] { pairs[index + 1], pairs[index + 2] });
        }
    }

    /**
     * Same pattern as two, but in steps of four, storing three strings. The result matches the put
     * layout, so entries can go through activity.t.
     */
    private static void three(Map<String, String[]> values, String... groups) {
        for (int index = 0; index < groups.length; index += 4) {
            values.put(groups[index], new String[] { groups[index + 1], groups[index + 2], groups[index + 3] });
        }
    }

    /**
     * Picks a spoken line in a fixed order: the clock line for "pri" with "bell", then "dizzy" and
     * "held" for every pet, then the per-pet maps. It returns null when no map has the key, unlike
     * label, so callers must handle a missing line.
     */
    static String line(NativeActivity activity, String key, String pet) {
        // Checked before any map lookup, which is also why PRI_LINES has no "bell" entry. The text
        // is rebuilt from the current time on every call.
        if ("pri".equals(pet) && "bell".equals(key)) {
            java.time.LocalTime now = java.time.LocalTime.now();
            // Only the minute is zero-padded, and the hour is printed raw from 0 to 23. At 9:05
            // the English result is "It is 9:05.", and at 21:30 it is "It is 21:30.".
            String minute = String.format(java.util.Locale.ROOT, "%02d", now.getMinute());
            return activity.t("现在是 " + now.getHour() + " 点 " + minute + " 分。",
                    "現在是 " + now.getHour() + " 點 " + minute + " 分。",
                    "It is " + now.getHour() + ":" + minute + ".");
        }
        // These two keys bypass the pet switch, so every pet, including unknown ones, gets the
        // same line for them.
        if ("dizzy".equals(key)) {
            return activity.t("晕了晕了，别晃了。", "暈了暈了，別晃了。", "Dizzy. Stop shaking me.");
        }
        if ("held".equals(key)) {
            return activity.t("再摸一会儿，我不走。", "再摸一會兒，我不走。", "Keep going, I’m not moving.");
        }
        // This flag is used only for the two-entry maps, which hold one Chinese string and one
        // English string. Every non-"en" locale receives index 0.
        boolean english = "en".equals(activity.locale());
        // pet must be non-null here, since switching on a null String throws NullPointerException.
        switch (pet) {
            case "landy":
            case "heidi":
            case "pri": {
                // "landy" has its own map here, even though name and intro reach the fox text
                // through their default branch.
                Map<String, String[]> values = "landy".equals(pet) ? LANDY_LINES
                        : "heidi".equals(pet) ? HEIDI_LINES : PRI_LINES;
                String[] pair = values.get(key);
                // A key missing from the pet's map yields null; there is no fallback to another
                // pet's lines.
                return pair == null ? null : english ? pair[1] : pair[0];
            }
            // Any pet value other than the three named ones, including "wuwu" and unrecognised
            // strings, is answered from the two Wuwu maps.
            default: {
                // Lines of Wuwu's own animations take precedence over the shared chat lines.
                String[] own = WUWU_OWN.get(key);
                // WUWU_OWN entries have two strings, so the English flag selects between them,
                // bypassing activity.t.
                if (own != null) {
                    return english ? own[1] : own[0];
                }
                String[] chat = WUWU_LINES.get(key);
                // WUWU_LINES entries have three strings, so they go through activity.t, as labels
                // do.
                return chat == null ? null : activity.t(chat[0], chat[1], chat[2]);
            }
        }
    }

    /**
     * This and the following settings strings are fixed per call and do not depend on the pet;
     * each passes its variants straight to activity.t.
     */
    static String shown(NativeActivity activity) {
        return activity.t("显示在页面上", "顯示在頁面上", "Show on the page");
    }

    static String title(NativeActivity activity) {
        return activity.t("显示与动作", "顯示與動作", "Display & movement");
    }

    static String hint(NativeActivity activity) {
        return activity.t("点击聊天，双击玩一下，长按摸头，拖动可移动。",
                "點擊聊天，雙擊玩一下，長按摸頭，拖動可移動。",
                "Tap to chat, double-tap to play, hold for a head scratch, drag to move.");
    }

    static String motionOff(NativeActivity activity) {
        return activity.t("减少动态", "減少動態", "Reduce motion");
    }

    static String proactive(NativeActivity activity) {
        return activity.t("主动跟我说话", "主動跟我說話", "Talk to me as I browse");
    }

    static String proactiveNote(NativeActivity activity) {
        return activity.t("切页、打开功能和浏览时回应；关闭后安静陪伴。",
                "切頁、打開功能和瀏覽時回應；關閉後安靜陪伴。",
                "React to pages, features and browsing. Switch off for quiet company.");
    }

    static String profanity(NativeActivity activity) {
        return activity.t("允许说脏话", "允許說髒話", "Allow mild swearing");
    }

    static String profanityNote(NativeActivity activity) {
        return activity.t(
            "默认关闭；开启后偶尔轻微吐槽，也可能做不太礼貌的手势。随时关闭。",
            "預設關閉；開啟後偶爾輕微吐槽，也可能做不太禮貌的手勢。隨時關閉。",
            "Off by default. Occasional mild language and the odd rude gesture; switch off any time."
        );
    }

    /**
     * These maps must stay declared above the static block that fills them. Static initialisers
     * run in textual order, and a block above them could not refer to them.
     */
    private static final Map<String, String[]> LANDY_LINES = new HashMap<>();
    private static final Map<String, String[]> HEIDI_LINES = new HashMap<>();
    private static final Map<String, String[]> PRI_LINES = new HashMap<>();
    private static final Map<String, String[]> WUWU_OWN = new HashMap<>();
    private static final Map<String, String[]> WUWU_LINES = new HashMap<>();
    static {
        // Besides action keys, the line maps carry event keys such as "idle", "return", "drag" and
        // "rest" that appear in no command list here. line resolves both kinds by key alone.
        two(LANDY_LINES,
                "idle", "我趴这儿，你忙。", "I’ll stay here. Carry on.",
                "greet", "嘿，你来了。", "Hey, you’re back.",
                "pet", "左边一点，对，就那儿。", "Left a bit. There.",
                "sleep", "眯一会儿，别偷吃我的点心。", "Nap time. Don’t touch my snacks.",
                "walk", "我挪个窝。", "Moving my spot.",
                "play", "接住了！再来？", "Got it! Again?",
                "stretch", "坐太久，骨头都响了。", "All that sitting, my bones are cracking.",
                "happy", "今天你不错。", "You’re all right today.",
                "look", "看什么呢？", "What are you looking at?",
                "think", "等等，我想想。", "Hang on, thinking.",
                "surprise", "哇，刚才那是什么？", "Whoa, what was that?",
                "bell", "叮。开饭了吗？", "Ding. Is it dinner?",
                "sniff", "你今天吃了什么？好香。", "What did you eat? Smells good.",
                "groom", "等我把爪子舔干净。", "Let me clean my paws.",
                "shake", "呼，一身雪。", "Phew, snow everywhere.",
                "dance", "就转一圈，别录像。", "One spin. No filming.",
                "shy", "别一直盯着我看。", "Stop staring at me.",
                "nod", "行，听你的。", "Fine, your call.",
                "listen", "说吧，耳朵竖着呢。", "Go on, ears up.",
                "snack", "还有吗？", "Any more?",
                "return", "回来了？我可没动。", "Back already? I didn’t move.",
                "follow", "我跟着你。", "I’m right behind you.",
                "drag", "放这儿？行吧。", "Here? All right.",
                "rest", "我就在这儿。", "I’ll be here.");

        // Keys mirror LANDY_LINES one for one, so the same event key finds a line for either pet.
        two(HEIDI_LINES,
                "idle", "我在炉边，你忙你的。", "I’m by the fire. Carry on.",
                "greet", "你好呀，今天冷不冷？", "Hello. Cold out?",
                "pet", "鬃毛刚梳好，轻一点。", "Gently, I just brushed that.",
                "sleep", "我打个盹，炉火替我看着。", "A little nap. The fire’s on watch.",
                "walk", "我去窗边看看。", "Off to the window.",
                "play", "接到了，再来一次？", "Caught it. Again?",
                "stretch", "翅膀都坐麻了。", "My wings fell asleep.",
                "happy", "今天心情很好。", "Good mood today.",
                "look", "外面又落叶了。", "More leaves falling.",
                "think", "让我想想怎么说。", "Let me find the words.",
                "surprise", "呀，吓我一跳。", "Oh! You startled me.",
                "bell", "翅膀展开透透气。", "Airing my wings.",
                "sniff", "闻到热茶的味道了。", "I smell hot tea.",
                "groom", "羽毛乱了，等一下。", "Feathers are a mess, one sec.",
                "shake", "抖一抖就暖和了。", "A shake warms you up.",
                "dance", "踏几步，你别笑。", "A few steps. Don’t laugh.",
                "shy", "这样看着我，怪不好意思的。", "You’re making me shy.",
                "nod", "嗯，好。", "Mm, all right.",
                "listen", "你说，我听。", "Tell me.",
                "snack", "好甜，谢谢你。", "So sweet, thank you.",
                "return", "回来啦，手冷不冷？", "Back again. Cold hands?",
                "follow", "我跟你一起走。", "I’ll come with you.",
                "drag", "这里也很暖和。", "It’s warm here too.",
                "rest", "我就待在这儿。", "I’ll stay here.");

        // This map has no "bell" key, because line answers "pri" plus "bell" from the clock before
        // reaching it.
        two(PRI_LINES,
                "idle", "我看着表，你忙。", "Watching the clock. Carry on.",
                "greet", "来了。比我猜的晚两分钟。", "There you are. Two minutes late by my guess.",
                "pet", "耳朵后面，谢谢。", "Behind the ear, thanks.",
                "sleep", "我睡了，半小时后别叫我。", "Asleep now. Half an hour, no calls.",
                "walk", "换个地方蹲。", "Finding a new spot.",
                "play", "再蹦一下？", "One more hop?",
                "stretch", "蹲太久，腿麻了。", "Legs went numb.",
                "happy", "今天的饼干不错。", "Good biscuit today.",
                "look", "你在看什么？", "What are you looking at?",
                "think", "嗯？这事有点意思。", "Hm. That’s interesting.",
                "surprise", "耳朵竖起来了。", "Ears up.",
                "snack", "饼干留下，你可以走了。", "Leave the biscuit. You may go.",
                "sniff", "旧书和蜡烛的味道。", "Old books and candle wax.",
                "groom", "吃块饼干，别催。", "Eating. Don’t rush me.",
                "shake", "甩一甩，雪掉了。", "Shaking off the snow.",
                "dance", "转一圈，就一圈。", "One spin. Only one.",
                "shy", "我就抱着表，不说话。", "I’ll just hold my watch.",
                "nod", "嗯，知道了。", "Mm, noted.",
                "listen", "你说，我数着时间。", "Go on, I’m timing it.",
                "return", "回来了，时间我记着呢。", "You’re back. I logged the time.",
                "follow", "我跳着跟上。", "I’ll hop along.",
                "drag", "放下吧，耳朵要拖地了。", "Put me down, my ears are dragging.",
                "rest", "我蹲这儿。", "I’ll sit here.");

        /* Lines for Wuwu's own page animations. */
        two(WUWU_OWN,
                "point", "看这儿。重点替你圈好了，还要我念吗？", "Right here. Circled it for you. Want me to read it aloud too?",
                "spin", "晃两下，把你那堆胡思乱想甩出去。", "A quick sway to shake out all that overthinking.",
                "catchStar", "差一点就摘到了。下一颗归你，手快有。", "Almost had it. Next one’s yours—if you’re quick.",
                "stargaze", "别老低头纠结，抬头看看，星星都比你淡定。", "Stop glaring at your shoes. Look up—even the stars are calmer than you.",
                "meditate", "嘘，安静十秒。对，你也是，别偷看手机。", "Shh. Ten seconds of quiet. Yes, you too. Phone down.",
                "turnPage", "这页翻篇了，别回头盯着它不放。", "That page is done. Stop staring back at it.",
                "bookmark", "重点夹好了，下次别说你没看到。", "Marked it. Next time you can’t say you missed it.",
                "write", "我先记下来，省得你回头不认账。", "Writing this down so you can’t deny it later.",
                "draw", "灵魂画手上线，谁笑谁请喝茶。", "Masterpiece in progress. Whoever laughs buys the tea.",
                "chew", "等我咽下这口再跟你掰扯。", "Let me finish this bite before we argue.",
                "drink", "这茶好喝到你嫉妒。去，给自己也倒一杯。", "This tea is so good you’ll be jealous. Go pour your own.",
                "share", "见者有份，这半给你，别说我小气。", "Fair split—half for you. Don’t call me stingy.",
                "cook", "火候我盯着，催也没用，越催越糊。", "I’m watching the heat. Rushing it just burns it.",
                "settle", "被窝在召唤，天大的事躺下再说。", "The duvet is calling. Everything else can wait.",
                "sleepRoll", "谁抢我被子？我数到三。", "Who stole my duvet? I’m counting to three.");

        // Uses three variants, unlike the other line maps. No key here is also in WUWU_OWN, so the
        // precedence in line only matters if one is added to both.
        three(WUWU_LINES,
                "sniff", "凑近闻闻……今天又藏了什么心事？", "湊近聞聞……今天又藏了什麼心事？", "Leaning in… what are you hiding today?",
                "groom", "稍等，理一下衣襟。好看是一种责任。", "稍等，理一下衣襟。好看是一種責任。", "One sec. Looking this good takes upkeep.",
                "shake", "醒了醒了，来，接着过招。", "醒了醒了，來，接著過招。", "Awake now. Round two?",
                "dance", "看好了，就这一段，截图先问过我。", "看好了，就這一段，截圖先問過我。", "One take only. Screenshots need my approval.",
                "shy", "……再盯着我，我可要盯回去了。", "……再盯著我，我可要盯回去了。", "…Keep staring and I’ll stare right back.",
                "nod", "行，这句我收下了。", "行，這句我收下了。", "Fine. Noted.",
                "listen", "你说，我耳朵竖着呢。", "你說，我耳朵豎著呢。", "Go on. All ears.",
                "idle", "对着屏幕发呆，不如对着我发呆。", "對著螢幕發呆，不如對著我發呆。", "If you’re going to space out, space out at me.",
                "greet", "看我干嘛？有话直说，跟我还客气？", "看我幹嘛？有話直說，跟我還客氣？", "Looking at me? Out with it. No small talk.",
                "pet", "再摸？发型乱了你负责。", "再摸？髮型亂了你負責。", "Again? You’re fixing my hair after this.",
                "sleep", "眯五分钟。除了天塌，别叫我。", "瞇五分鐘。除了天塌，別叫我。", "Five minutes. Wake me only if the sky falls.",
                "walk", "挪两步，离你近点，方便吐槽。", "挪兩步，離你近點，方便吐槽。", "Scooting closer. Better for heckling.",
                "play", "还来？行啊，看谁先喘。", "還來？行啊，看誰先喘。", "Again? Fine. Let’s see who runs out of breath first.",
                "stretch", "你也坐成雕像了吧？起来，陪我伸个腰。", "你也坐成雕像了吧？起來，陪我伸個腰。", "You’ve turned into a statue too. Up. Stretch with me.",
                "happy", "行吧，算你会哄人。", "行吧，算你會哄人。", "All right, you know how to charm me.",
                "look", "眼神往哪儿飘呢？我都看见了。", "眼神往哪裡飄呢？我都看見了。", "Where are your eyes wandering? Saw that.",
                "think", "别催，正帮你理逻辑，一催就乱。", "別催，正幫你理邏輯，一催就亂。", "Don’t rush me. Untangling this for you.",
                "surprise", "嘶——突然凑这么近，吓我一跳！", "嘶——突然湊這麼近，嚇我一跳！", "Whoa—warn me before you lean in like that!",
                "bell", "扇两下，帮你把脑子吹清醒点。", "搧兩下，幫你把腦子吹清醒點。", "A little breeze to clear that head.",
                "snack", "谢了，正渴着呢。算你有眼力见儿。", "謝了，正渴著呢。算你識相。", "Thanks, I was parched. You know how to treat a guest.",
                "return", "还知道回来啊？我茶都续第三杯了。", "還知道回來啊？我茶都續第三杯了。", "Oh, so you remember me? I’m on my third cup.",
                "follow", "走哪儿跟哪儿，甩不掉的。", "走到哪跟到哪，甩不掉的。", "Wherever you go. You can’t shake me.",
                "drag", "拎着我到处跑？行，看在风景的份上。", "拎著我到處跑？行，看在風景的份上。", "Hauling me around? Fine, the view’s decent.",
                "rest", "这块地盘，归我了。", "這塊地盤，歸我了。", "This spot is mine now.");
    }

    static String chatTitle(NativeActivity activity) {
        return activity.t("说说话", "說說話", "Talk with me");
    }

    /**
     * A null master selects the first, more casual intro. Any non-null value, whatever its
     * content, gets the second, and master is not otherwise read.
     */
    static String chatIntro(NativeActivity activity, String master) {
        if (master == null) {
            return activity.t("日常琐事、梧问怎么用、该找哪位老师，尽管问。别客气，我脸皮厚。",
                    "日常瑣事、梧問怎麼用、該找哪位老師，儘管問。別客氣，我臉皮厚。",
                    "Everyday stuff, how Wuven works, which expert fits—ask away. Don’t be shy; I never am.");
        }
        return activity.t("日常安排、梧问怎么用，或想了解哪位老师，都可以直接问我。",
                "日常安排、梧問怎麼用，或想了解哪位老師，都可以直接問我。",
                "Ask for everyday help, how Wuven works, or which expert might suit you.");
    }

    static String placeholder(NativeActivity activity) {
        return activity.t("想问什么？", "想問什麼？", "What would you like to ask?");
    }

    static String online(NativeActivity activity) {
        return activity.t("在线", "在線", "Online");
    }

    static String typing(NativeActivity activity) {
        return activity.t("正在输入…", "正在輸入…", "Typing…");
    }

    static String checking(NativeActivity activity) {
        return activity.t("确认服务中…", "確認服務中…", "Checking service…");
    }

    static String unavailableStatus(NativeActivity activity) {
        return activity.t("暂时不可用", "暫時無法使用", "Unavailable");
    }

    static String disabled(NativeActivity activity) {
        return activity.t("AI 已关闭", "AI 已關閉", "AI is off");
    }

    static String reporting(NativeActivity activity) {
        return activity.t("正在提交举报…", "正在送出檢舉…", "Sending report…");
    }

    static String reportFailed(NativeActivity activity) {
        return activity.t("举报没有提交成功，请重试。", "檢舉未送出成功，請重試。",
                "The report was not sent. Please try again.");
    }

    static String retry(NativeActivity activity) {
        return activity.t("重试这条", "重試這則", "Retry this message");
    }

    static String recall(NativeActivity activity) {
        return activity.t("撤回", "撤回", "Take back");
    }

    static String copy(NativeActivity activity) {
        return activity.t("复制", "複製", "Copy");
    }

    static String copied(NativeActivity activity) {
        return activity.t("已复制", "已複製", "Copied");
    }

    static String report(NativeActivity activity) {
        return activity.t("举报", "檢舉", "Report");
    }

    static String reported(NativeActivity activity) {
        return activity.t("已举报", "已檢舉", "Reported");
    }

    static String again(NativeActivity activity) {
        return activity.t("重新回答", "重新回答", "Answer again");
    }

    static String human(NativeActivity activity) {
        return activity.t("联系人工客服", "聯絡人工客服", "Talk to a person");
    }

    static String starterLabel(NativeActivity activity) {
        return activity.t("也可以从这里开始", "也可以從這裡開始", "Or start here");
    }

    /**
     * A new array is built on every call, so each call reflects the locale activity.t sees at that
     * moment, and a caller's edits do not leak into later calls.
     */
    static String[][] starters(NativeActivity activity) {
        // Each starter is a title and the question it sends.
        return new String[][] {
            {
                activity.t("日常帮忙", "日常幫忙", "Everyday help"),
                activity.t("想整理一下今天的安排，你可以怎么帮我？", "想整理一下今天的安排，你可以怎麼幫我？", "How can you help me organize my plans for today?")
            },
            {
                activity.t("平台怎么用", "平台怎麼用", "Using Wuven"),
                activity.t("梧问的咨询怎么预约？", "梧問的諮詢怎麼預約？", "How do I book a consultation on Wuven?")
            },
            {
                activity.t("了解咨询", "了解諮詢", "Find an expert"),
                activity.t("我该怎么选合适的老师？", "我該怎麼選合適的老師？", "How can I choose an expert who suits me?")
            }
        };
    }

    static String expand(NativeActivity activity) {
        return activity.t("放大聊天", "放大聊天", "Expand chat");
    }

    static String shrink(NativeActivity activity) {
        return activity.t("收起聊天", "收起聊天", "Shrink chat");
    }

    static String send(NativeActivity activity) {
        return activity.t("发送", "送出", "Send");
    }

    static String stop(NativeActivity activity) {
        return activity.t("停止", "停止", "Stop");
    }

    static String close(NativeActivity activity) {
        return activity.t("关闭对话", "關閉對話", "Close the chat");
    }

    static String thinking(NativeActivity activity) {
        return activity.t("我想一想……", "我想一想……", "Let me think…");
    }

    static String privateNote(NativeActivity activity) {
        return activity.t("由 AI 回答 · 登录后保留 180 天", "由 AI 回答 · 登入後保留 180 天", "Answered by AI · kept 180 days when signed in");
    }

    static String support(NativeActivity activity) {
        return activity.t("联系客服", "聯絡客服", "Contact support");
    }

    /**
     * name is concatenated unchanged into all three variants, so it should already be in the
     * display language.
     */
    static String meet(NativeActivity activity, String name) {
        return activity.t("认识 " + name, "認識 " + name, "Meet " + name);
    }

    /**
     * Also returned by failure for the "ai_declined" code, so the message stays the same in both
     * places.
     */
    static String declined(NativeActivity activity) {
        return activity.t(
            "AI 功能已关闭。点发送可以重新选择是否使用 AI。",
            "AI 功能已關閉。點送出可以重新選擇是否使用 AI。",
            "AI is turned off. Tap send to choose again whether to use AI."
        );
    }

    /**
     * Also returned by failure for the "off" code.
     */
    static String off(NativeActivity activity) {
        return activity.t(
            "对话连接暂时不可用。问题已保留，可以重试或联系人工客服。",
            "對話連線暫時無法使用。問題已保留，可以重試或聯絡人工客服。",
            "The chat connection is unavailable. Your question is kept; retry or contact a person."
        );
    }

    /**
     * Also returned by failure for the "cancelled" code.
     */
    static String stopped(NativeActivity activity) {
        return activity.t(
            "已停止这次回答。",
            "已停止這次回答。",
            "This answer has been stopped."
        );
    }

    static String imageLimited(NativeActivity activity) {
        return activity.t(
            "今天的图片次数已用完。",
            "今天的圖片次數已用完。",
            "Today’s images are used up."
        );
    }

    static String imageFailed(NativeActivity activity) {
        return activity.t(
            "这次图片没有生成，你可以稍后再明确提出画图。",
            "這次圖片沒有生成，你可以稍後再明確提出畫圖。",
            "The image wasn’t generated this time. You can ask for a picture again later."
        );
    }

    /**
     * Maps a failure code to a message. Several codes share one message, such as "rate_limit" and
     * "limit", or the two provider_* unavailable codes. code must be non-null because the switch
     * throws on null.
     */
    static String failure(NativeActivity activity, String code) {
        switch (code) {
            case "off":
                return off(activity);
            case "cancelled":
                return stopped(activity);
            case "invalid_origin":
            case "forbidden":
                return activity.t(
                    "请从梧问页面重新打开对话。",
                    "請從梧問頁面重新開啟對話。",
                    "Please reopen the chat from Wuven."
                );
            case "rate_limit":
            case "limit":
                return activity.t(
                    "今天的在线对话次数已用完，明天再来。",
                    "今天的線上對話次數已用完，明天再來。",
                    "Today’s online chats are used up. Come back tomorrow."
                );
            case "busy":
                return activity.t(
                    "上一条回信还在路上，稍等一下。",
                    "上一封回信還在路上，稍等一下。",
                    "The last reply is still on its way. One moment."
                );
            case "provider_busy":
                return activity.t(
                    "回信服务这会儿有些忙。问题已保留，可以稍后重试。",
                    "回信服務這會兒有些忙。問題已保留，可以稍後重試。",
                    "The reply service is busy. Your question is kept; try again later."
                );
            case "ai_declined":
                return declined(activity);
            case "provider_timeout":
                return activity.t(
                    "这次回信等得太久了。问题已保留，你可以重试。",
                    "這次回信等得太久了。問題已保留，你可以重試。",
                    "This reply took too long. Your question is kept; you can retry."
                );
            case "account":
            case "account_unavailable":
                return activity.t(
                    "此账号暂时无法使用在线对话。",
                    "此帳號暫時無法使用線上對話。",
                    "This account can’t use online chat for now."
                );
            case "provider_auth_unavailable":
            case "provider_balance_unavailable":
                return activity.t(
                    "对话连接出了问题。可以保留问题，或联系人工客服。",
                    "對話連線出了問題。可以保留問題，或聯絡人工客服。",
                    "The chat connection has a problem. Keep your question or contact a person."
                );
            case "unavailable":
                return activity.t(
                    "这次没有收到回信。问题已保留，你可以重试或联系人工客服。",
                    "這次沒有收到回信。問題已保留，你可以重試或聯絡人工客服。",
                    "No reply arrived this time. Your question is kept; retry or contact a person."
                );
            default:
                // Any code starting with "provider_response_", plus three exact invalid-content
                // codes, counts as an incomplete reply. This prefix check runs only after no exact
                // case has matched.
                if (code.startsWith("provider_response_")
                        || "provider_content_invalid".equals(code)
                        || "provider_json_invalid".equals(code)
                        || "provider_schema_invalid".equals(code)) {
                    return activity.t(
                        "这次回信没有完整收到。问题已保留，你可以重试。",
                        "這次回信沒有完整收到。問題已保留，你可以重試。",
                        "The complete reply didn’t arrive. Your question is kept; you can retry."
                    );
                }
                // The catch-all for every other code, including an empty string, so the method
                // never returns null.
                return activity.t(
                    "这次没有收到回信，你的话还在，可以再试一次。",
                    "這次沒有收到回信，你的話還在，可以再試一次。",
                    "No reply this time. Your words are still here; try again."
                );
        }
    }

    /**
     * A null kind is switched as "" so it reaches the default instead of throwing. Unknown kinds
     * return null, which openLink treats as nothing to open.
     */
    static String linkPath(String kind) {
        switch (kind == null ? "" : kind) {
            case "bookings":
                return "/?page=orders";
            case "records":
                return "/?page=orders&section=records";
            case "teachers":
                return "/?page=advisors";
            case "guide":
                return "/?page=help";
            case "explore":
                return "/?page=wuwu";
            case "today":
                return "/?page=guide&path=today";
            case "decide":
                return "/?page=guide&path=decision";
            case "tools":
                return "/?page=tools";
            case "methods":
                return "/?page=tools&tool=methods";
            case "support":
                return "/chat?advisor=support";
            default:
                return null;
        }
    }

    /**
     * Covers exactly the kinds linkPath covers, so a kind either yields both a path and a title or
     * null for both.
     */
    static String linkTitle(NativeActivity activity, String kind) {
        switch (kind == null ? "" : kind) {
            case "bookings":
                return activity.t("查看我的咨询", "查看我的諮詢", "See my consultations");
            case "records":
                return activity.t("查看记录", "查看記錄", "See my records");
            case "teachers":
                return activity.t("认识老师", "認識老師", "Meet the teachers");
            case "guide":
                return activity.t("看使用说明", "看使用說明", "Read the guide");
            case "explore":
                return activity.t("去心境探寻", "去心境探尋", "Work through it");
            case "today":
                return activity.t("去抽今日牌", "去抽今日牌", "Draw today’s card");
            case "decide":
                return activity.t("去是非选择", "去是非選擇", "Weigh the choice");
            case "tools":
                return activity.t("打开探索工具", "打開探索工具", "Open the tools");
            case "methods":
                return activity.t("打开方法书房", "打開方法書房", "Open the Method Library");
            case "support":
                return activity.t("找人工客服", "找人工客服", "Talk to a person");
            default:
                return null;
        }
    }

    /**
     * A null path is ignored. Otherwise the path is matched as an exact string, so these cases
     * must keep the same text that linkPath returns, or those paths fall through to the browser
     * branch.
     */
    static void openLink(NativeActivity activity, String path) {
        if (path == null) {
            return;
        }
        // Records and help open in the app; every other path opens on the site.
        switch (path) {
            case "/?page=orders&section=records":
                activity.openExperiences();
                return;
            case "/?page=help":
                activity.openHelp();
                return;
            default:
                // The path already begins with "/", so it is appended directly to the site's base
                // address before being handed to activity.openLink.
                activity.openLink(Uri.parse("https://companion.example" + path));
        }
    }

    /**
     * Cuts value to at most budget UTF-16 chars without splitting a surrogate pair. A null value
     * gives "". When value is longer than budget, budget must be at least 1, or charAt reads a
     * negative index and throws.
     */
    static String limit(String value, int budget) {
        if (value == null) {
            return "";
        }
        if (value.length() <= budget) {
            return value;
        }
        // If the last kept char opens a surrogate pair, the cut moves back by one. For example,
        // with budget 5 and "abcd" followed by an emoji at indices 4 and 5, charAt(4) is a high
        // surrogate, so the result is "abcd", four chars.
        int cut = Character.isHighSurrogate(value.charAt(budget - 1)) ? budget - 1 : budget;
        return value.substring(0, cut);
    }
}
