/*
 * Holds the app's built-in text for mood check-ins and guided journals, and a few helpers for
 * user-entered text. Each text is a Copy that holds simplified Chinese, traditional Chinese and
 * English versions, and a locale string picks one of them. A mood level from 1 to 5 indexes MOODS,
 * and journal(id) finds a template, falling back to the first one. trim and prefix clean up and
 * shorten user text before moodSummary builds a one-line summary in simplified Chinese.
 */
package vip.wuven.nativeapp;

import java.util.Collection;

final class NativePersonalToolsData {
    static final int MOOD_NOTE_LIMIT = 3000;
    static final int JOURNAL_NOTE_LIMIT = 10000;
    static final int TAG_LIMIT = 5;

    static final class Copy {
        final String zh;
        final String tw;
        final String en;

        Copy(String zh, String tw, String en) {
            this.zh = zh;
            this.tw = tw;
            this.en = en;
        }

        /**
         * Only the exact strings "en" and "zh-TW" pick English or traditional text. Any other
         * value, including null, "en-US" or "zh-HK", falls back to simplified zh.
         */
        String in(String locale) {
            return "en".equals(locale) ? en : "zh-TW".equals(locale) ? tw : zh;
        }
    }

    /**
     * brief is the short label and description is the supporting sentence shown for a level.
     */
    static final class Mood {
        final Copy name;
        final Copy brief;
        final Copy description;

        Mood(Copy name, Copy brief, Copy description) {
            this.name = name;
            this.brief = brief;
            this.description = description;
        }
    }

    static final class Journal {
        final String id;
        final Copy title;
        final Copy description;
        final Copy opening;
        /**
         * The field keeps the array passed to the constructor, so changes made later by whoever
         * passed it show through here.
         */
        final Copy[] guides;

        Journal(String id, Copy title, Copy description, Copy opening, Copy[] guides) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.opening = opening;
            this.guides = guides;
        }
    }

    private static Copy c(String zh, String tw, String en) {
        return new Copy(zh, tw, en);
    }

    /**
     * Arguments are positional in groups of three (zh, tw, en): the first three form the name, the
     * next three form brief, and the last three form description.
     */
    private static Mood mood(String zh, String tw, String en, String b1, String b2, String b3,
                             String d1, String d2, String d3) {
        return new Mood(c(zh, tw, en), c(b1, b2, b3), c(d1, d2, d3));
    }

    /**
     * The varargs turn the trailing Copy arguments into the guides array, three per journal in the
     * tables below.
     */
    private static Journal journal(String id, Copy title, Copy description, Copy opening, Copy... guides) {
        return new Journal(id, title, description, opening, guides);
    }

    static final Copy[] TAGS = {
            c("平静", "平靜", "Calm"), c("开心", "開心", "Happy"), c("期待", "期待", "Hopeful"), c("感激", "感激", "Grateful"),
            c("疲惫", "疲憊", "Tired"), c("焦虑", "焦慮", "Anxious"), c("委屈", "委屈", "Hurt"), c("难过", "難過", "Sad"),
            c("生气", "生氣", "Angry"), c("迷茫", "迷惘", "Uncertain"), c("孤单", "孤單", "Lonely"), c("释然", "釋然", "Relieved")
    };

    /**
     * Order is meaningful because the array index is level minus one, so level 1 is "Having a hard
     * time" and level 5 is "Feeling energised". moodSummary depends on exactly five entries in
     * this order.
     */
    static final Mood[] MOODS = {
            mood("有点难熬", "有點難熬", "Having a hard time", "难熬", "難熬", "Struggling",
                    "今天可能需要多一点照顾与支持。", "今天可能需要多一點照顧與支持。", "You might need a little more care and support today."),
            mood("有些低落", "有些低落", "Feeling down", "低落", "低落", "Low",
                    "允许自己慢一点，不必立刻振作。", "允許自己慢一點，不必立刻振作。", "Allow yourself to slow down. You don’t have to feel better immediately."),
            mood("平平稳稳", "平平穩穩", "Feeling steady", "还好", "還好", "Steady",
                    "平常的一天，也值得好好记录。", "平常的一天，也值得好好記錄。", "An ordinary day is worth remembering too."),
            mood("轻松愉快", "輕鬆愉快", "Feeling at ease", "轻松", "輕鬆", "At ease",
                    "看看是什么在支持这份轻松。", "看看是什麼在支持這份輕鬆。", "Notice what is helping you feel at ease."),
            mood("很有精神", "很有精神", "Feeling energised", "有劲", "有勁", "Energised",
                    "把这一刻的能量留一点给自己。", "把這一刻的能量留一點給自己。", "Keep a little of this moment’s energy for yourself.")
    };

    /**
     * The first entry, "unwind", also serves as the fallback template in journal(String), so
     * reordering changes what unknown ids resolve to.
     */
    static final Journal[] JOURNALS = {
            journal("unwind",
                    c("把心事放下来", "把心事放下來", "Put the weight down"),
                    c("不必把句子写得漂亮，先让心里的声音被看见。", "不必把句子寫得漂亮，先讓心裡的聲音被看見。", "The sentences needn’t be polished. Let yourself hear what is on your mind."),
                    c("此刻一直占着我心里的，是……", "此刻一直佔著我心裡的，是……", "What has been taking up space in my mind is…"),
                    c("发生了什么？只写你知道的事实。", "發生了什麼？只寫你知道的事實。", "What happened? Write only the facts you know."),
                    c("这件事带给我什么感受？", "這件事帶給我什麼感受？", "What feelings did this bring up?"),
                    c("我现在最需要的是什么？", "我現在最需要的是什麼？", "What do I need most right now?")),
            journal("gratitude",
                    c("留住一点微光", "留住一點微光", "Keep a little light"),
                    c("记录真实的小片刻，不必强迫自己积极。", "記錄真實的小片刻，不必強迫自己積極。", "Record a real moment without forcing yourself to feel positive."),
                    c("今天有一个让我稍微舒服一点的瞬间……", "今天有一個讓我稍微舒服一點的瞬間……", "One moment that made me feel a little better today was…"),
                    c("那个瞬间发生在哪里？", "那個瞬間發生在哪裡？", "Where did that moment happen?"),
                    c("是谁、什么事或什么环境帮助了我？", "是誰、什麼事或什麼環境幫助了我？", "Who, what, or which surroundings helped me?"),
                    c("我愿意怎样为它多留一点空间？", "我願意怎樣為它多留一點空間？", "How could I make a little more space for it?")),
            journal("decision",
                    c("理清一个选择", "理清一個選擇", "Think through a choice"),
                    c("让事实、期待和担心各自站好位置。", "讓事實、期待和擔心各自站好位置。", "Give facts, hopes and concerns a place of their own."),
                    c("我正在考虑的选择是……", "我正在考慮的選擇是……", "The choice I am considering is…"),
                    c("我已经确认的事实有哪些？", "我已經確認的事實有哪些？", "What facts have I confirmed?"),
                    c("我最重视的三件事是什么？", "我最重視的三件事是什麼？", "What three things matter most to me?"),
                    c("做决定前，还需要补充什么信息？", "做決定前，還需要補充什麼資訊？", "What else do I need to know before deciding?")),
            journal("kindness",
                    c("给自己一封短信", "給自己一封短信", "A short letter to yourself"),
                    c("试着用对待朋友的语气，和自己说几句话。", "試著用對待朋友的語氣，和自己說幾句話。", "Try speaking to yourself as you would to a friend."),
                    c("亲爱的自己，我知道你最近……", "親愛的自己，我知道你最近……", "Dear me, I know that lately…"),
                    c("最近有哪些不容易，被我忽略了？", "最近有哪些不容易，被我忽略了？", "What recent difficulties have I overlooked?"),
                    c("如果朋友经历同样的事，我会对他说什么？", "如果朋友經歷同樣的事，我會對他說什麼？", "What would I say to a friend going through the same thing?"),
                    c("接下来我能给自己的一点支持是什么？", "接下來我能給自己的一點支持是什麼？", "How can I offer myself a little support next?")),
            journal("relationship",
                    c("一句没说出口的话", "一句沒說出口的話", "Words left unsaid"),
                    c("先在这里练习表达，不需要立刻发给任何人。", "先在這裡練習表達，不需要立刻發給任何人。", "Practise here without sending anything to anyone yet."),
                    c("我一直想说，却还没有说出口的是……", "我一直想說，卻還沒有說出口的是……", "What I have wanted to say but haven't said is…"),
                    c("我希望对方理解哪一种感受？", "我希望對方理解哪一種感受？", "Which feeling do I hope the other person will understand?"),
                    c("我想提出的需要或边界是什么？", "我想提出的需要或界線是什麼？", "What need or boundary would I like to express?"),
                    c("怎样的说法既真实，也尊重彼此？", "怎樣的說法既真實，也尊重彼此？", "How could I say it honestly and with respect for both of us?")),
            journal("free",
                    c("自由写一页", "自由寫一頁", "Write freely"),
                    c("没有格式，没有标准。想到哪里，就写到哪里。", "沒有格式，沒有標準。想到哪裡，就寫到哪裡。", "There is no required format. Follow whatever comes to mind."),
                    c("此时此刻，我想写下……", "此時此刻，我想寫下……", "Right now, I want to write down…"),
                    c("可以从一个词、一句话开始。", "可以從一個詞、一句話開始。", "You can start with one word or one sentence."),
                    c("如果写不下去，描述一下身边看到的东西。", "如果寫不下去，描述一下身邊看到的東西。", "If you get stuck, describe something you can see."),
                    c("这一页只需要对你自己有意义。", "這一頁只需要對你自己有意義。", "This page only has to mean something to you."))
    };

    /**
     * A linear scan by exact id in which the first match wins. An unknown or null id returns
     * JOURNALS[0] and never null, so callers need not check for null.
     */
    static Journal journal(String id) {
        for (Journal journal : JOURNALS) {
            if (journal.id.equals(id)) return journal;
        }
        return JOURNALS[0];
    }

    static String trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && trimChar(value.charAt(start))) start += 1;
        while (end > start && trimChar(value.charAt(end - 1))) end -= 1;
        return value.substring(start, end);
    }

    private static boolean trimChar(char ch) {
        // isSpaceChar covers Unicode space, line and paragraph separators such as U+00A0 and the
        // ideographic space U+3000, but not tab or newline. The range 9–13 adds tab, LF, VT, FF
        // and CR, and U+FEFF adds the byte-order mark.
        return Character.isSpaceChar(ch) || ch == 0xfeff || (ch >= 9 && ch <= 13);
    }

    /**
     * Cuts to at most maxLength UTF-16 units without splitting a surrogate pair, so the result can
     * be one unit shorter. With "ab😀c" and maxLength 3, index 2 holds the high surrogate, so the
     * result is "ab". When the value is longer, maxLength must be at least 1, because 0 would read
     * index -1.
     */
    static String prefix(String value, int maxLength) {
        if (value.length() <= maxLength) return value;
        int length = maxLength;
        // Reading charAt(length) is in range because the early return guarantees that value is
        // longer than maxLength.
        if (Character.isHighSurrogate(value.charAt(length - 1)) && Character.isLowSurrogate(value.charAt(length))) {
            length -= 1;
        }
        return value.substring(0, length);
    }

    /**
     * level must be 1–5 or the MOODS index throws, and tags and note must be non-null. The name is
     * always simplified Chinese, whatever the locale. Level 2 with tags [难过, 孤单] and the note
     * "今天下雨" gives "有些低落（2/5） · 难过、孤单。今天下雨". Tags appear in the collection's iteration order.
     */
    static String moodSummary(int level, Collection<String> tags, String note) {
        StringBuilder text = new StringBuilder();
        text.append(MOODS[level - 1].name.zh).append("（").append(level).append("/5）");
        if (!tags.isEmpty()) text.append(" · ").append(String.join("、", tags));
        // Only the first 160 UTF-16 units of the note are kept, cut by prefix so a surrogate pair
        // is never split.
        if (!note.isEmpty()) text.append("。").append(prefix(note, 160));
        return text.toString();
    }
}
