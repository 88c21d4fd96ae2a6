/*
 * Holds fixed, trilingual tables of companion pets, topic labels and conversation prompts, built
 * once when the class initializes. Every piece of user-facing text is a Copy holding Simplified
 * Chinese, Traditional Chinese and English. A Copy's read method passes all three to
 * NativeActivity.t, so choosing the language happens in the activity and not here. Pet and Prompt
 * only group several Copy values with an id, an asset path or int codes.
 */
package vip.wuven.nativeapp;

final class NativeCompanionData {
    /**
     * The constructor is private so the class cannot be instantiated; it only carries the static
     * tables below.
     */
    private NativeCompanionData() {
    }

    /**
     * Groups one phrase in three scripts so that callers never pick a language themselves.
     */
    static final class Copy {
        final String simplified;
        final String traditional;
        final String english;

        Copy(String simplified, String traditional, String english) {
            this.simplified = simplified;
            this.traditional = traditional;
            this.english = english;
        }

        /**
         * Passes the three strings to the activity in the fixed order simplified, traditional,
         * English, which is the order that t receives them in.
         */
        String read(NativeActivity activity) {
            return activity.t(simplified, traditional, english);
        }
    }

    /**
     * Describes one companion: a stable id, a portrait asset path, three localized texts and a
     * list of int codes.
     */
    static final class Pet {
        final String id;
        final String portrait;
        final Copy name;
        final Copy role;
        final Copy greeting;
        /**
         * This is the varargs array exactly as it was received. In PETS the values run from 0 to
         * 6. Most pets have three codes, but qinghe has only two.
         */
        final int[] topics;

        Pet(String id, String portraitName, Copy name, Copy role, Copy greeting, int... topics) {
            this.id = id;
            // The portrait name is separate from the id because some pets use a different image
            // file. For example, qinghe is given "capybara", which gives
            // "asset:pet-capybara.webp".
            portrait = "asset:pet-" + portraitName + ".webp";
            this.name = name;
            this.role = role;
            this.greeting = greeting;
            this.topics = topics;
        }
    }

    /**
     * A short factory that keeps the long table literals below readable.
     */
    private static Copy copy(String simplified, String traditional, String english) {
        return new Copy(simplified, traditional, english);
    }

    /**
     * The pets in display order. Each row gives the id, the portrait name, the name, the role, the
     * greeting and then the int codes.
     */
    static final Pet[] PETS = new Pet[]{
            new Pet("dongwu", "dongwu", copy("东梧", "東梧", "Dongwu"), copy("观察与提问", "觀察與提問", "Observation and questions"), copy("我是东梧，乐园里的 AI 伙伴。说吧，今天又被哪件小事绊住了？", "我是東梧，樂園裡的 AI 夥伴。說吧，今天又被哪件小事絆住了？", "I’m Dongwu, an AI companion in the park. Go on, which little thing tripped you up today?"), 1, 3, 5),
            new Pet("xiwu", "xiwu", copy("西梧", "西梧", "Xiwu"), copy("换个角度", "換個角度", "Another perspective"), copy("我是西梧，AI 伙伴，嘴有点快。眼前这事，要不要我换个角度帮你拆一拆？", "我是西梧，AI 夥伴，嘴有點快。眼前這事，要不要我換個角度幫你拆一拆？", "I’m Xiwu, an AI companion with a quick mouth. Want me to take this apart from another angle?"), 2, 3, 0),
            new Pet("toby", "toby", copy("Toby", "Toby", "Toby"), copy("日常节律", "日常節律", "Everyday rhythms"), copy("我是 Toby，乐园里的 AI 小狐狸。先从今天的一小步开始吧。", "我是 Toby，樂園裡的 AI 小狐狸。先從今天的一小步開始吧。", "I’m Toby, the park’s AI fox. Let’s begin with one small step for today."), 4, 2, 1),
            new Pet("duoduo", "duoduo", copy("朵朵", "朵朵", "Duoduo"), copy("感受与表达", "感受與表達", "Feelings and expression"), copy("我是朵朵，一位 AI 伙伴。你可以慢慢说，不必急着给感受下结论。", "我是朵朵，一位 AI 夥伴。你可以慢慢說，不必急著給感受下結論。", "I’m Duoduo, an AI companion. Take your time; a feeling does not need an immediate conclusion."), 0, 1, 6),
            new Pet("ruby", "ruby", copy("瑞比", "瑞比", "Ruby"), copy("选择与界限", "選擇與界限", "Choices and boundaries"), copy("我是瑞比，乐园里的 AI 兔子。我们可以先看看哪些是你能选择的。", "我是瑞比，樂園裡的 AI 兔子。我們可以先看看哪些是你能選擇的。", "I’m Ruby, the park’s AI rabbit. We can start with what is within your choice."), 3, 0, 5),
            new Pet("qinghe", "capybara", copy("青禾", "青禾", "Qinghe"), copy("放慢与安顿", "放慢與安頓", "Slowing down"), copy("我是青禾，一位水豚 AI 伙伴。先停一会儿，今天有什么想轻轻放下？", "我是青禾，一位水豚 AI 夥伴。先停一會兒，今天有什麼想輕輕放下？", "I’m Qinghe, a capybara AI companion. Let’s pause. What would you like to set down for a moment?"), 4, 1),
            new Pet("moxi", "owl", copy("墨析", "墨析", "Moxi"), copy("梳理与澄清", "梳理與澄清", "Sorting things out"), copy("我是墨析，一位猫头鹰 AI 伙伴。先把问题分成已知、未知和下一步，好吗？", "我是墨析，一位貓頭鷹 AI 夥伴。先把問題分成已知、未知和下一步，好嗎？", "I’m Moxi, an owl AI companion. Shall we separate what is known, what is unknown and what comes next?"), 2, 3, 1),
            new Pet("yunsi", "fox", copy("云思", "雲思", "Yunsi"), copy("联想与自我记录", "聯想與自我記錄", "Reflection and journaling"), copy("我是云思，一位雪狐 AI 伙伴。如果把此刻写成一句话，你会怎样写？", "我是雲思，一位雪狐 AI 夥伴。如果把此刻寫成一句話，你會怎樣寫？", "I’m Yunsi, a snow fox AI companion. If this moment were one sentence, what would you write?"), 1, 6, 0)
    };

    /**
     * Five topic labels. Only their position in the array identifies them.
     */
    static final Copy[] TOPICS = new Copy[]{
            copy("关系与心意", "關係與心意", "Relationships"),
            copy("情绪与自己", "情緒與自己", "Feelings and yourself"),
            copy("工作与去留", "工作與去留", "Work and direction"),
            copy("一件拿不定的事", "一件拿不定的事", "A choice ahead"),
            copy("天赋与节律", "天賦與節律", "Strengths and rhythms")
    };

    /**
     * Pairs a short title with a draft message. Each field is a Copy, so the title and the draft
     * are each localized when read.
     */
    static final class Prompt {
        final Copy title;
        final Copy draft;

        Prompt(Copy title, Copy draft) {
            this.title = title;
            this.draft = draft;
        }
    }

    /**
     * Seven prompts, indexed 0 to 6. The order of the entries matters to any code that selects a
     * prompt by its index.
     */
    static final Prompt[] PROMPTS = new Prompt[]{
            new Prompt(copy("关系与表达", "關係與表達", "Relationships"), copy("我想聊一件关系里的小事，先帮我理清自己的感受。", "我想聊一件關係裡的小事，先幫我理清自己的感受。", "I would like to talk about a small relationship moment and notice how I feel.")),
            new Prompt(copy("认识自己", "認識自己", "Self-reflection"), copy("今天想用一个简单的问题，多了解自己一点。", "今天想用一個簡單的問題，多了解自己一點。", "Ask me one simple question to help me notice something about myself today.")),
            new Prompt(copy("工作与节奏", "工作與節奏", "Work and pace"), copy("最近工作有点乱，我们先找出一件可以整理的小事吧。", "最近工作有點亂，我們先找出一件可以整理的小事吧。", "Work feels a little tangled. Help me find one small thing I can sort out.")),
            new Prompt(copy("眼前的选择", "眼前的選擇", "A choice ahead"), copy("我面前有个小选择，想先分清事实和自己的顾虑。", "我面前有個小選擇，想先分清事實和自己的顧慮。", "I have a small choice ahead. Help me separate the facts from my worries.")),
            new Prompt(copy("慢下来一会儿", "慢下來一會兒", "Slow down"), copy("陪我做一个轻量的日常回顾，看看想留下什么。", "陪我做一個輕量的日常回顧，看看想留下什麼。", "Guide me through a short reflection on what I want to keep from today.")),
            new Prompt(copy("四柱与节律", "四柱與節律", "Four Pillars"), copy("想了解四柱中的节律和自我观察，可以从哪里开始？", "想了解四柱中的節律和自我觀察，可以從哪裡開始？", "Where can I begin exploring Four Pillars as a way to reflect?")),
            new Prompt(copy("联想与记录", "聯想與記錄", "Journaling"), copy("我想用一个开放的问题，写下一点今天的感受。", "我想用一個開放的問題，寫下一點今天的感受。", "Give me one open question to help me write about how I feel today."))
    };
}
