/*
 * Stand-in for the AI services behind Wuwu, the companions and the readings (part of the
 * app.example stand-in, see StandIn): it writes letters, chat replies, reading reports, follow-up
 * answers, Maya interpretations and session summaries by putting sentences together from what the
 * request carries. The question is read for its topic (relationships, work, a choice, family,
 * feelings, timing, money) and its emotion words, its first clause is quoted back, earlier turns
 * are picked up, and the method, mode or companion chooses which parts are said and how. No text
 * is ever one fixed reply: two different questions get two different answers, in the request's
 * language (Req.t).
 */
package vip.wuven.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiText {
  private AiText() {}

  /** One topic a question can be about: the words that find it and what is said about it. */
  static final class Topic {
    final String id;
    /** Lower-case words and characters whose presence in the question names the topic. */
    final String[] words;
    /** Each a {simplified, traditional, english} text. */
    final String[] label, known, unknown, need, step, follow, reframe;
    /** Words of the catalog's consultant specialties this topic leads to. */
    final String[] specialties;

    Topic(String id, String[] words, String[][] texts, String... specialties) {
      this.id = id;
      this.words = words;
      label = texts[0];
      known = texts[1];
      unknown = texts[2];
      need = texts[3];
      step = texts[4];
      follow = texts[5];
      reframe = texts[6];
      this.specialties = specialties;
    }
  }

  private static String[] l(String zh, String tw, String en) {
    return new String[] {zh, tw, en};
  }

  static final Topic[] TOPICS = {
    new Topic("relationship", new String[] {"感情", "关系", "關係", "恋", "戀", "伴侣", "伴侶",
        "男朋友", "女朋友", "对象", "對象", "喜欢", "喜歡", "分手", "婚", "相处", "相處", "love",
        "relationship", "partner", "boyfriend", "girlfriend", "dating", "marriage"},
        new String[][] {
          l("关系", "關係", "Relationships"),
          l("你在意的不只是对方怎么想，也是自己在这段关系里的位置。",
              "你在意的不只是對方怎麼想，也是自己在這段關係裡的位置。",
              "What you care about is not only what the other person thinks, but where you stand in this relationship."),
          l("对方真正的想法，目前只能从你的描述里推测。",
              "對方真正的想法，目前只能從你的描述裡推測。",
              "What the other person really thinks can only be guessed from your description for now."),
          l("你需要的也许是一次把感受说清楚的机会。",
              "你需要的也許是一次把感受說清楚的機會。",
              "What you may need is one chance to say clearly how you feel."),
          l("这周找一个不赶时间的时刻，用「我感觉……」开头说一件具体的小事。",
              "這週找一個不趕時間的時刻，用「我感覺……」開頭說一件具體的小事。",
              "This week, pick an unhurried moment and begin with “I feel…” about one specific small thing."),
          l("如果对方听完只回应一句话，你最希望是哪一句？",
              "如果對方聽完只回應一句話，你最希望是哪一句？",
              "If they answered with just one sentence, which sentence would you hope for?"),
          l("换个角度看，这份不安也说明你愿意为这段关系花心思。",
              "換個角度看，這份不安也說明你願意為這段關係花心思。",
              "Seen from another side, this unease shows you are willing to put care into the relationship.")},
        "关系", "自我探索"),
    new Topic("work", new String[] {"工作", "事业", "事業", "职场", "職場", "老板", "老闆", "同事",
        "加班", "跳槽", "升职", "升職", "考试", "考試", "学习", "學習", "career", "job", "work",
        "boss", "colleague", "office", "study", "exam"},
        new String[][] {
          l("工作", "工作", "Work"),
          l("压力看起来不只来自事情本身，也来自节奏由不得你。",
              "壓力看起來不只來自事情本身，也來自節奏由不得你。",
              "The pressure seems to come not only from the tasks but from a pace you do not control."),
          l("哪些要求是必须的、哪些可以商量，还没有分开。",
              "哪些要求是必須的、哪些可以商量，還沒有分開。",
              "Which demands are fixed and which are negotiable has not been separated yet."),
          l("你需要先找回一点可以自己决定的空间。",
              "你需要先找回一點可以自己決定的空間。",
              "You may need to win back a little room that is yours to decide."),
          l("列出这周的三件事，标出哪一件可以提出调整，然后只谈那一件。",
              "列出這週的三件事，標出哪一件可以提出調整，然後只談那一件。",
              "List three things on this week’s plate, mark the one you could ask to change, and raise only that one."),
          l("如果下个月只能改变工作里的一件事，你会选哪一件？",
              "如果下個月只能改變工作裡的一件事，你會選哪一件？",
              "If you could change only one thing about work next month, which would it be?"),
          l("换个角度看，疲惫是在提醒你：现在的投入方式需要更新了。",
              "換個角度看，疲憊是在提醒你：現在的投入方式需要更新了。",
              "From another angle, the tiredness is a reminder that the way you invest yourself needs updating.")},
        "事业", "决策"),
    new Topic("choice", new String[] {"选择", "選擇", "犹豫", "猶豫", "决定", "決定", "要不要",
        "两难", "兩難", "还是", "還是", "choice", "choose", "decide", "decision", "torn", "whether",
        "option"},
        new String[][] {
          l("选择", "選擇", "A choice"),
          l("两个方向你都认真考虑过，所以才难以放下任何一个。",
              "兩個方向你都認真考慮過，所以才難以放下任何一個。",
              "You have weighed both directions seriously, which is why neither is easy to let go."),
          l("每个选项一年后的样子，还缺少具体的信息。",
              "每個選項一年後的樣子，還缺少具體的資訊。",
              "What each option looks like a year from now still lacks concrete information."),
          l("你需要分清自己最在意的是什么，而不是哪个选项更「对」。",
              "你需要分清自己最在意的是什麼，而不是哪個選項更「對」。",
              "You need to know what matters most to you, rather than which option is “right”."),
          l("给每个选项写下最好和最坏的一种结果，看看哪一个坏结果你更承受得起。",
              "給每個選項寫下最好和最壞的一種結果，看看哪一個壞結果你更承受得起。",
              "Write the best and the worst outcome of each option and see which worst case you could live with."),
          l("如果没有人会评价你的选择，你会怎么选？",
              "如果沒有人會評價你的選擇，你會怎麼選？",
              "If no one would ever judge your choice, what would you choose?"),
          l("换个角度看，犹豫本身说明两边都有你珍惜的东西。",
              "換個角度看，猶豫本身說明兩邊都有你珍惜的東西。",
              "Seen differently, hesitating shows that both sides hold something you value.")},
        "决策", "事业"),
    new Topic("family", new String[] {"家人", "父母", "妈妈", "媽媽", "爸爸", "家庭", "家里", "家裡",
        "family", "parent", "mother", "father", "mum", "mom", "dad"},
        new String[][] {
          l("家人", "家人", "Family"),
          l("你想顾及家人的感受，也不想一直委屈自己。",
              "你想顧及家人的感受，也不想一直委屈自己。",
              "You want to consider your family’s feelings without always setting your own aside."),
          l("家人是否知道你的真实感受，还不清楚。",
              "家人是否知道你的真實感受，還不清楚。",
              "Whether your family knows how you really feel is not yet clear."),
          l("你需要一个既温和又清楚的界线。",
              "你需要一個既溫和又清楚的界線。",
              "You need a boundary that is both gentle and clear."),
          l("想好一句能说出口的界线，先在心里练习三遍。",
              "想好一句能說出口的界線，先在心裡練習三遍。",
              "Find one sentence of boundary you could actually say, and rehearse it three times."),
          l("在这件事里，哪一部分是你愿意让步的，哪一部分不行？",
              "在這件事裡，哪一部分是你願意讓步的，哪一部分不行？",
              "In this situation, which part could you give way on, and which part not?"),
          l("换个角度看，难受说明这段关系对你很重要。",
              "換個角度看，難受說明這段關係對你很重要。",
              "From another angle, it hurts because this bond matters to you.")},
        "关系"),
    new Topic("feelings", new String[] {"自己", "焦虑", "焦慮", "情绪", "情緒", "疲惫", "疲憊", "难过",
        "難過", "不安", "害怕", "孤单", "孤單", "anxious", "anxiety", "tired", "myself", "lonely",
        "sad", "afraid", "worried", "feel"},
        new String[][] {
          l("情绪与自己", "情緒與自己", "Feelings"),
          l("同样的情绪反复出现，说明它背后有一个还没被照顾到的需要。",
              "同樣的情緒反覆出現，說明它背後有一個還沒被照顧到的需要。",
              "When the same feeling keeps returning, there is usually a need behind it that has not been looked after."),
          l("这种感受最早从什么时候开始，还没有看清。",
              "這種感受最早從什麼時候開始，還沒有看清。",
              "When this feeling first began is not yet clear."),
          l("你需要先对自己温和一点，再去找原因。",
              "你需要先對自己溫和一點，再去找原因。",
              "You may need to be gentler with yourself first, and look for reasons after."),
          l("今晚花五分钟写下：今天哪一刻最累、哪一刻稍微轻松。",
              "今晚花五分鐘寫下：今天哪一刻最累、哪一刻稍微輕鬆。",
              "Tonight, take five minutes to note the most tiring moment of the day and the slightly lighter one."),
          l("当这种感觉出现时，你最希望身边的人为你做什么？",
              "當這種感覺出現時，你最希望身邊的人為你做什麼？",
              "When this feeling comes, what would you most like the people around you to do?"),
          l("换个角度看，你能察觉到这些反复，本身就是改变的开始。",
              "換個角度看，你能察覺到這些反覆，本身就是改變的開始。",
              "Seen another way, noticing these patterns is already the start of change.")},
        "情绪", "自我探索"),
    new Topic("timing", new String[] {"时机", "時機", "开始", "開始", "什么时候", "什麼時候", "拖延",
        "迟迟", "遲遲", "timing", "when", "start", "begin", "delay", "procrastinat"},
        new String[][] {
          l("时机与行动", "時機與行動", "Timing"),
          l("你想开始这件事已经有一段时间了，顾虑比行动来得更快。",
              "你想開始這件事已經有一段時間了，顧慮比行動來得更快。",
              "You have wanted to begin this for a while, and the doubts keep arriving before the action."),
          l("真正拦住你的是条件还没到，还是担心结果，还不确定。",
              "真正攔住你的是條件還沒到，還是擔心結果，還不確定。",
              "Whether what holds you back is missing conditions or fear of the outcome is still unclear."),
          l("你需要一个小到不会失败的起步。",
              "你需要一個小到不會失敗的起步。",
              "You need a first step so small it cannot fail."),
          l("把第一步缩小到十五分钟内能完成，然后定下明天的时间。",
              "把第一步縮小到十五分鐘內能完成，然後定下明天的時間。",
              "Shrink the first step to something done in fifteen minutes, and set a time for it tomorrow."),
          l("如果这件事一定会失败一次，你希望它失败在哪一步？",
              "如果這件事一定會失敗一次，你希望它失敗在哪一步？",
              "If this were sure to fail once, at which step would you rather it failed?"),
          l("换个角度看，迟迟没开始，可能是你在认真对待它。",
              "換個角度看，遲遲沒開始，可能是你在認真對待它。",
              "From another side, not starting yet may mean you take it seriously.")},
        "决策"),
    new Topic("money", new String[] {"钱", "錢", "财务", "財務", "投资", "投資", "收入", "存款",
        "money", "finance", "invest", "income", "savings", "debt"},
        new String[][] {
          l("财务", "財務", "Money"),
          l("你在意的是安全感，而不只是数字本身。",
              "你在意的是安全感，而不只是數字本身。",
              "What you care about is a sense of safety, not only the numbers."),
          l("真实的开销和底线在哪里，还没有算清。",
              "真實的開銷和底線在哪裡，還沒有算清。",
              "Where your real costs and your floor are has not been worked out yet."),
          l("你需要一份看得见的底线，让不安有个边界。",
              "你需要一份看得見的底線，讓不安有個邊界。",
              "You need a visible floor, so the worry has an edge."),
          l("用一张表写下每月必须的开销，算出能撑几个月。",
              "用一張表寫下每月必須的開銷，算出能撐幾個月。",
              "Put your essential monthly costs in one table and work out how many months you could last."),
          l("多少钱会让你觉得「够了，可以安心」？",
              "多少錢會讓你覺得「夠了，可以安心」？",
              "What amount would make you feel “that is enough, I can rest”?"),
          l("换个角度看，担心钱也说明你在为以后负责。",
              "換個角度看，擔心錢也說明你在為以後負責。",
              "Seen differently, worrying about money shows you are taking care of your future.")},
        "决策"),
    new Topic("general", new String[0],
        new String[][] {
          l("心事", "心事", "What is on your mind"),
          l("你已经把心里的事写了下来，这本身就让它清楚了一些。",
              "你已經把心裡的事寫了下來，這本身就讓它清楚了一些。",
              "You have written down what is on your mind, and that alone makes it a little clearer."),
          l("这件事里你最在意的部分，还可以再说具体一点。",
              "這件事裡你最在意的部分，還可以再說具體一點。",
              "The part of this that matters most to you could be named more precisely."),
          l("你需要先分清事实和感受，再决定下一步。",
              "你需要先分清事實和感受，再決定下一步。",
              "You need to separate facts from feelings before choosing the next step."),
          l("把这件事写成三句话：发生了什么、我感觉如何、我想要什么。",
              "把這件事寫成三句話：發生了什麼、我感覺如何、我想要什麼。",
              "Write it as three sentences: what happened, how I feel, what I want."),
          l("如果这件事明天就有了结果，你最希望是什么样子？",
              "如果這件事明天就有了結果，你最希望是什麼樣子？",
              "If this were settled tomorrow, what would you most hope the outcome to be?"),
          l("换个角度看，能问出这个问题，说明你已经在面对它了。",
              "換個角度看，能問出這個問題，說明你已經在面對它了。",
              "Seen another way, asking this question means you are already facing it.")},
        "自我探索")
  };

  /** Emotion words found in a question, with how they are named back. */
  private static final String[][] FEELINGS = {
    {"累", "疲惫", "疲憊", "tired", "疲惫", "疲憊", "tired"},
    {"不安", "焦虑", "焦慮", "anxious", "不安", "不安", "uneasy"},
    {"难过", "難過", "伤心", "sad", "难过", "難過", "sad"},
    {"生气", "生氣", "愤怒", "angry", "生气", "生氣", "angry"},
    {"害怕", "担心", "擔心", "worried", "担心", "擔心", "worried"},
    {"孤单", "孤單", "寂寞", "lonely", "孤单", "孤單", "lonely"}
  };

  /** Cards for the "tarot" method: name and what it points to. */
  private static final String[][] CARDS = {
    {"愚者", "愚者", "The Fool", "轻装上路，先迈出一步", "輕裝上路，先邁出一步", "travel light and take one step"},
    {"魔术师", "魔術師", "The Magician", "手上已有的资源比想象中多", "手上已有的資源比想像中多", "you hold more resources than you think"},
    {"女祭司", "女祭司", "The High Priestess", "留意还没说出口的直觉", "留意還沒說出口的直覺", "notice the intuition you have not voiced"},
    {"皇后", "皇后", "The Empress", "先照顾好自己，再照顾关系", "先照顧好自己，再照顧關係", "care for yourself first, then the bond"},
    {"恋人", "戀人", "The Lovers", "选择背后是你的价值", "選擇背後是你的價值", "behind the choice lie your values"},
    {"战车", "戰車", "The Chariot", "定下方向，再谈速度", "定下方向，再談速度", "set the direction before the speed"},
    {"力量", "力量", "Strength", "温和而持续的坚持", "溫和而持續的堅持", "gentle, steady persistence"},
    {"隐士", "隱士", "The Hermit", "独处一会儿，答案会更清楚", "獨處一會兒，答案會更清楚", "a little solitude makes the answer clearer"},
    {"命运之轮", "命運之輪", "Wheel of Fortune", "变化里藏着时机", "變化裡藏著時機", "timing hides inside change"},
    {"节制", "節制", "Temperance", "调和节奏，不必一次到位", "調和節奏，不必一次到位", "blend the pace; it need not happen at once"},
    {"星星", "星星", "The Star", "慢慢修复，保留希望", "慢慢修復，保留希望", "mend slowly and keep hope"},
    {"太阳", "太陽", "The Sun", "坦然说出来，事情会更明朗", "坦然說出來，事情會更明朗", "say it openly and things get brighter"}
  };

  /** Trigrams for the "eastern" method: name and what it points to. */
  private static final String[][] TRIGRAMS = {
    {"乾", "乾", "Qian · Heaven", "主动开创，但别逞强", "主動開創，但別逞強", "take the lead without forcing"},
    {"坤", "坤", "Kun · Earth", "顺势承载，先稳住基础", "順勢承載，先穩住基礎", "carry and steady the ground first"},
    {"震", "震", "Zhen · Thunder", "起步的时候到了", "起步的時候到了", "it is time to move"},
    {"巽", "巽", "Xun · Wind", "慢慢渗透，比正面冲撞有效", "慢慢滲透，比正面衝撞有效", "gradual influence beats confrontation"},
    {"坎", "坎", "Kan · Water", "险中求稳，一步一步来", "險中求穩，一步一步來", "stay steady through the risk, step by step"},
    {"离", "離", "Li · Fire", "先看清，再依靠", "先看清，再依靠", "see clearly before you lean on it"},
    {"艮", "艮", "Gen · Mountain", "该停的地方停一停", "該停的地方停一停", "pause where a pause is due"},
    {"兑", "兌", "Dui · Lake", "多交流，喜悦会带路", "多交流，喜悅會帶路", "talk more; gladness shows the way"}
  };

  /** The topic a text is about: the one with the most word hits, "general" when none hits. */
  static Topic topic(String text) {
    String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
    Topic best = TOPICS[TOPICS.length - 1];
    int bestHits = 0;
    for (Topic topic : TOPICS) {
      int hits = 0;
      for (String word : topic.words) if (lower.contains(word)) hits++;
      if (hits > bestHits) {
        best = topic;
        bestHits = hits;
      }
    }
    return best;
  }

  /** The first clause of a text, clipped (36 characters, or 80 for Latin text). */
  static String fragment(String text) {
    String value = text == null ? "" : text.trim();
    String[] parts = value.split("[。！？!?\\n]|\\.(\\s|$)", 2);
    String first = parts.length == 0 || parts[0].trim().isEmpty() ? value : parts[0].trim();
    boolean latin = first.matches("[\\p{ASCII}’‘“”]*");
    int limit = latin ? 80 : 36;
    return first.length() <= limit ? first : first.substring(0, limit).trim() + "…";
  }

  private static String pick(Req req, String[] text) {
    return req.t(text[0], text[1], text[2]);
  }

  private static String quote(Req req, String text) {
    return req.t("「" + text + "」", "「" + text + "」", "“" + text + "”");
  }

  /** The emotion words of the question, named back in the request's language ("" when none). */
  static String feelings(Req req, String text) {
    String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
    List<String> found = new ArrayList<>();
    for (String[] feeling : FEELINGS) {
      for (int i = 0; i < 4; i++) {
        if (lower.contains(feeling[i])) {
          String name = req.t(feeling[4], feeling[5], feeling[6]);
          if (!found.contains(name)) found.add(name);
          break;
        }
      }
    }
    return String.join(req.t("、", "、", ", "), found);
  }

  /** The last user message of a history array [{role, content}], or "". */
  static String lastAsked(JSONArray history) {
    for (int i = history == null ? -1 : history.length() - 1; i >= 0; i--) {
      JSONObject turn = history.optJSONObject(i);
      if (turn != null && "user".equals(turn.optString("role"))) return turn.optString("content");
    }
    return "";
  }

  /** A number from the text that picks table entries, the same for the same text. */
  static int seed(String text) {
    return Math.floorMod((text == null ? "" : text).hashCode(), 1 << 20);
  }

  /** The card, trigram or reflection a method reads a question with: {name, detail}. */
  static JSONObject basis(Req req, String method, Topic topic, String question) {
    String use = method;
    if ("auto".equals(use) || use.isEmpty()) {
      use = "relationship".equals(topic.id) || "family".equals(topic.id) ? "tarot"
          : "work".equals(topic.id) || "choice".equals(topic.id) || "timing".equals(topic.id)
              || "money".equals(topic.id) ? "eastern" : "reflection";
    }
    int seed = seed(question);
    if ("tarot".equals(use)) {
      String[] card = CARDS[seed % CARDS.length];
      return State.obj("name", req.t("牌卡初探 · ", "牌卡初探 · ", "A first look with cards · ")
          + req.t(card[0], card[1], card[2]),
          "detail", req.t("这张牌提醒你：" + card[3] + "。", "這張牌提醒你：" + card[4] + "。",
              "This card suggests that " + card[5] + "."));
    }
    if ("eastern".equals(use)) {
      String[] gua = TRIGRAMS[seed % TRIGRAMS.length];
      return State.obj("name", req.t("东方问事 · ", "東方問事 · ", "Eastern perspectives · ")
          + req.t(gua[0], gua[1], gua[2]),
          "detail", req.t("这一卦的意思是：" + gua[3] + "。", "這一卦的意思是：" + gua[4] + "。",
              "This trigram reads: " + gua[5] + "."));
    }
    return State.obj("name", req.t("心事梳理", "心事梳理", "Untangle a thought"),
        "detail", req.t("按事实、感受、需要三层整理你写下的内容。",
            "按事實、感受、需要三層整理你寫下的內容。",
            "Your words sorted into facts, feelings and needs."));
  }

  /**
   * A Wuwu letter for the question: answer, title, insights, basis, next step and follow-up, shaped
   * by the response mode and picking up the last question of the history.
   */
  static JSONObject letter(Req req, String question, String method, String mode,
      JSONArray history) {
    Topic topic = topic(question);
    String asked = quote(req, fragment(question));
    String earlier = lastAsked(history);
    String opening = earlier.isEmpty() ? ""
        : req.t("接着你刚才问的" + quote(req, fragment(earlier)) + "，",
            "接著你剛才問的" + quote(req, fragment(earlier)) + "，",
            "Following on from " + quote(req, fragment(earlier)) + ", ");
    String feeling = feelings(req, question);
    String answer;
    String modeTitle;
    switch (mode) {
      case "organize":
        modeTitle = req.t("理一理", "理一理", "sorted out");
        answer = opening + req.t("把你写下的分成三部分来看。事实：你提到" + asked + "。感受：",
            "把你寫下的分成三部分來看。事實：你提到" + asked + "。感受：",
            "Let’s sort what you wrote into three parts. The facts: you mention " + asked
                + ". The feelings: ")
            + (feeling.isEmpty() ? req.t("你还没有直接写出感受，可以补一句。",
                "你還沒有直接寫出感受，可以補一句。",
                "you have not named a feeling yet; you could add one.")
                : req.t("你说到了" + feeling + "。", "你說到了" + feeling + "。",
                    "you name being " + feeling + "."))
            + req.t("真正的问题：", "真正的問題：", " The real question: ") + pick(req, topic.need);
        break;
      case "reframe":
        modeTitle = req.t("换个角度", "換個角度", "another angle");
        answer = opening + req.t("关于" + asked + "，", "關於" + asked + "，",
            "About " + asked + ": ") + pick(req, topic.reframe) + " " + pick(req, topic.known);
        break;
      case "deepen":
        modeTitle = req.t("往深处走", "往深處走", "going deeper");
        answer = opening + req.t("我们只顺着一条线往下走：" + asked + "。",
            "我們只順著一條線往下走：" + asked + "。",
            "Let’s follow a single thread: " + asked + ". ") + pick(req, topic.need) + " "
            + req.t("先想一想：", "先想一想：", "First, consider this: ") + pick(req, topic.follow);
        break;
      default:
        modeTitle = req.t("初步看法", "初步看法", "a first view");
        answer = opening + req.t("你问的是" + asked + "。先说我目前的看法：",
            "你問的是" + asked + "。先說我目前的看法：",
            "You asked " + asked + ". Here is my provisional view: ")
            + pick(req, topic.known) + " "
            + req.t("还不知道的是：", "還不知道的是：", "What is still unknown: ")
            + pick(req, topic.unknown) + " " + pick(req, topic.need);
        break;
    }
    JSONArray insights = new JSONArray().put(pick(req, topic.known))
        .put(pick(req, topic.unknown)).put(pick(req, topic.need));
    if (!feeling.isEmpty()) {
      insights.put(req.t("你写到的感受：" + feeling, "你寫到的感受：" + feeling,
          "The feelings you named: " + feeling));
    }
    return State.obj("title", pick(req, topic.label) + " · " + modeTitle, "answer", answer.trim(),
        "insights", insights, "basis", basis(req, method, topic, question),
        "nextStep", pick(req, topic.step), "followUp", pick(req, topic.follow));
  }

  /** What each companion leans on when it answers (NativeCompanionData.PETS ids, and Wuwu). */
  private static String lean(Req req, String companion, Topic topic) {
    switch (companion) {
      case "xiwu": return pick(req, topic.reframe);
      case "toby": return pick(req, topic.step);
      case "duoduo": return pick(req, topic.need);
      case "ruby": return req.t("先看看哪些是你能选择的：", "先看看哪些是你能選擇的：",
          "Start with what is within your choice: ") + pick(req, topic.step);
      case "qinghe": return req.t("不急，先停一停。", "不急，先停一停。", "No hurry; pause a moment. ")
          + pick(req, topic.need);
      case "moxi": return pick(req, topic.known) + " " + pick(req, topic.unknown);
      case "yunsi": return req.t("如果把它写成一句话，也许会是：", "如果把它寫成一句話，也許會是：",
          "If you wrote it as one sentence, it might be: ") + pick(req, topic.need);
      case "dongwu": return pick(req, topic.unknown);
      default: return pick(req, topic.known) + " " + pick(req, topic.need);
    }
  }

  /**
   * A chat reply to message from a companion (a pet id, or "wuwu"): it names what was said, ties
   * it to the previous message of the history, adds what the companion leans on, and asks back.
   */
  static String reply(Req req, String companion, String message, JSONArray history) {
    Topic topic = topic(message);
    String said = quote(req, fragment(message));
    String earlier = lastAsked(history);
    String echo = earlier.isEmpty()
        ? req.t("你说" + said + "。", "你說" + said + "。", "You said " + said + ". ")
        : req.t("刚才你提到" + quote(req, fragment(earlier)) + "，现在又说到" + said + "。",
            "剛才你提到" + quote(req, fragment(earlier)) + "，現在又說到" + said + "。",
            "Earlier you mentioned " + quote(req, fragment(earlier)) + ", and now " + said + ". ");
    String feeling = feelings(req, message);
    String felt = feeling.isEmpty() ? "" : req.t("听得出你有些" + feeling + "。",
        "聽得出你有些" + feeling + "。", "I can hear that you feel " + feeling + ". ");
    return (echo + felt + lean(req, companion, topic) + " " + pick(req, topic.follow)).trim();
  }

  /** A catalog entry's field in the request's language (its "translations"), else as it is. */
  private static String translated(Req req, JSONObject entry, String field) {
    JSONObject translations = entry.optJSONObject("translations");
    JSONObject local = translations == null || "zh-CN".equals(req.locale) ? null
        : translations.optJSONObject(req.locale);
    String value = local == null ? "" : local.optString(field);
    return value.isEmpty() ? entry.optString(field) : value;
  }

  /** The consultant (and open project) of the catalog that fits the text's topic, or null. */
  static JSONObject teacher(Req req, String text) {
    Topic topic = topic(text);
    if ("general".equals(topic.id)) return null;
    JSONArray consultants = req.state.list("catalog.consultants");
    JSONArray projects = req.state.list("catalog.projects");
    for (String specialty : topic.specialties) {
      for (int i = 0; i < consultants.length(); i++) {
        JSONObject person = consultants.optJSONObject(i);
        if (person == null || !person.optBoolean("active", true)) continue;
        JSONArray tags = person.optJSONArray("specialties");
        boolean fits = false;
        for (int j = 0; tags != null && j < tags.length(); j++) {
          fits |= specialty.equals(tags.optString(j));
        }
        if (!fits) continue;
        JSONObject out = State.obj("id", person.optString("id"),
            "name", translated(req, person, "name"),
            "title", translated(req, person, "title"),
            "reason", req.t("擅长" + pick(req, topic.label) + "这类问题。",
                "擅長" + pick(req, topic.label) + "這類問題。",
                "Works with questions about " + pick(req, topic.label).toLowerCase(Locale.ROOT)
                    + "."));
        for (int j = 0; j < projects.length(); j++) {
          JSONObject project = projects.optJSONObject(j);
          if (project != null && "human".equals(project.optString("kind"))
              && project.optBoolean("active", true)
              && person.optString("id").equals(project.optString("advisorId"))) {
            State.put(out, "projectId", project.optString("id"));
            State.put(out, "projectTitle", translated(req, project, "title"));
            break;
          }
        }
        return out;
      }
    }
    return null;
  }

  /**
   * The body of a deep reading report for a project and the member's answers: verdict, findings
   * over numbered facts, practice notes and the interpretation, all from the question (or the
   * dates and place given) and the project.
   */
  static JSONObject report(Req req, JSONObject project, String projectName, String hostName,
      JSONObject input, String drawnAt, String zone) {
    String question = input.optString("question");
    String basisText = question.isEmpty()
        ? input.optString("date") + " " + input.optString("place") : question;
    Topic topic = topic(basisText);
    int seed = seed(basisText + project.optString("id"));
    JSONArray facts = new JSONArray();
    JSONArray findings = new JSONArray();
    String[] slots = {req.t("现在", "現在", "Now"), req.t("阻碍", "阻礙", "In the way"),
        req.t("下一步", "下一步", "Next")};
    // A project that asks for a birth date is read with trigrams cast from it, any other with
    // three cards drawn for the question.
    boolean chart = !input.optString("date").isEmpty();
    String[][] table = chart ? TRIGRAMS : CARDS;
    for (int i = 0; i < 3; i++) {
      String[] sign = table[(seed + i * 5) % table.length];
      String name = req.t(sign[0], sign[1], sign[2]);
      String meaning = req.t(sign[3], sign[4], sign[5]);
      facts.put((i + 1) + ". " + slots[i] + " · " + name);
      findings.put(State.obj("result", slots[i] + req.t("：", "：", ": ") + meaning,
          "rule", chart ? req.t("按位置读卦义", "按位置讀卦義", "Trigram read by position")
              : req.t("按牌位读牌义", "按牌位讀牌義", "Card meaning read by position"),
          "reason", name + req.t("落在「" + slots[i] + "」的位置。", "落在「" + slots[i] + "」的位置。",
              " falls in the “" + slots[i] + "” position."),
          "evidence", new JSONArray().put(i + 1)));
    }
    if (chart) {
      facts.put("4. " + req.t("出生日期 ", "出生日期 ", "Birth date ") + input.optString("date"));
    }
    String asked = question.isEmpty() ? "" : quote(req, fragment(question));
    String verdict = (asked.isEmpty() ? "" : req.t("关于" + asked + "：", "關於" + asked + "：",
        "On " + asked + ": ")) + pick(req, topic.known);
    String interpretation = hostName + (chart
        ? req.t("按你的出生资料起了三卦。", "按你的出生資料起了三卦。",
            " cast three trigrams from your birth details. ")
        : req.t("读了这次的三张牌。", "讀了這次的三張牌。", " read the three cards for you. "))
        + verdict + " " + pick(req, topic.unknown) + " "
        + pick(req, topic.need);
    JSONObject inputs = State.copy(input);
    State.put(inputs, "drawnAt", drawnAt);
    State.put(inputs, "timeZone", zone);
    return State.obj("title", projectName, "hostId", project.optString("hostId"),
        "hostName", hostName, "question", question, "method", chart
        ? req.t("三卦 · 按出生资料起卦", "三卦 · 按出生資料起卦", "Three trigrams from the birth details")
        : req.t("三张牌 · 按牌位解读", "三張牌 · 按牌位解讀", "Three cards read by position"),
        "calculationInputs", inputs, "facts", facts,
        "divination", State.obj("verdict", verdict, "findings", findings),
        "aiInterpretation", interpretation,
        "practice", State.obj("synthesis", pick(req, topic.need),
            "options", new JSONArray()
                .put(State.obj("when", req.t("想行动时", "想行動時", "When you want to act"),
                    "action", pick(req, topic.step)))
                .put(State.obj("when", req.t("想停一停时", "想停一停時", "When you need a pause"),
                    "action", pick(req, topic.follow))),
            "takeaway", pick(req, topic.reframe),
            "check", req.t("一周后回来看看，哪一个位置说中了你。", "一週後回來看看，哪一個位置說中了你。",
                "Come back in a week and see which position spoke to you."),
            "evidence", new JSONArray().put(1).put(3)),
        "notes", new JSONArray().put(req.t("解读仅供自我反思参考。", "解讀僅供自我反思參考。",
            "This reading is for reflection only.")));
  }

  /** A follow-up answer in a reading's conversation, grounded in the report's verdict. */
  static String followUp(Req req, String hostName, String message, JSONObject report) {
    Topic topic = topic(message);
    String verdict = report.optJSONObject("divination") == null ? ""
        : report.optJSONObject("divination").optString("verdict");
    return hostName + req.t("：关于你追问的", "：關於你追問的", ": On your question ")
        + quote(req, fragment(message)) + req.t("，回到这份解读的判断——", "，回到這份解讀的判斷——",
            ", back to this reading’s judgment — ") + verdict + " " + pick(req, topic.need) + " "
        + pick(req, topic.step);
  }

  /** Seal and tone names of the Dreamspell count: {simplified, traditional, english, keyword(tw)}. */
  static final String[][] SEALS = {
    {"红龙", "紅龍", "Red Dragon", "滋養與誕生"}, {"白风", "白風", "White Wind", "溝通與呼吸"},
    {"蓝夜", "藍夜", "Blue Night", "夢想與豐盛"}, {"黄种子", "黃種子", "Yellow Seed", "目標與開花"},
    {"红蛇", "紅蛇", "Red Serpent", "生命力與本能"}, {"白世界桥", "白世界橋", "White World-Bridger", "放下與機會"},
    {"蓝手", "藍手", "Blue Hand", "知曉與療癒"}, {"黄星星", "黃星星", "Yellow Star", "優雅與藝術"},
    {"红月", "紅月", "Red Moon", "淨化與流動"}, {"白狗", "白狗", "White Dog", "愛與忠誠"},
    {"蓝猴", "藍猴", "Blue Monkey", "玩耍與魔法"}, {"黄人", "黃人", "Yellow Human", "智慧與自由意志"},
    {"红天行者", "紅天行者", "Red Skywalker", "探索與清醒"}, {"白巫师", "白巫師", "White Wizard", "接納與永恆"},
    {"蓝鹰", "藍鷹", "Blue Eagle", "創造與遠見"}, {"黄战士", "黃戰士", "Yellow Warrior", "無畏與提問"},
    {"红地球", "紅地球", "Red Earth", "同步與導航"}, {"白镜", "白鏡", "White Mirror", "反映與秩序"},
    {"蓝风暴", "藍風暴", "Blue Storm", "能量與轉化"}, {"黄太阳", "黃太陽", "Yellow Sun", "生命與啟蒙"}
  };
  static final String[][] TONES = {
    {"磁性", "磁性", "Magnetic"}, {"月亮", "月亮", "Lunar"}, {"电力", "電力", "Electric"},
    {"自我存在", "自我存在", "Self-Existing"}, {"超频", "超頻", "Overtone"},
    {"韵律", "韻律", "Rhythmic"}, {"共振", "共振", "Resonant"}, {"银河", "銀河", "Galactic"},
    {"太阳", "太陽", "Solar"}, {"行星", "行星", "Planetary"}, {"光谱", "光譜", "Spectral"},
    {"水晶", "水晶", "Crystal"}, {"宇宙", "宇宙", "Cosmic"}
  };

  /**
   * The personal Maya reading, in Traditional Chinese as delivered, put together from the five
   * positions of a profile (main, support, hidden, challenge, guide: each {kin, sealId, toneId}).
   */
  static String maya(JSONObject profile) {
    String[] roles = {"主印記", "支持印記", "隱藏印記", "挑戰印記", "引導印記"};
    String[] says = {"是你最自然的樣子，", "是讓你輕鬆的盟友，", "是藏在深處、意想不到的力量，",
        "是推動你成長的對立面，", "是為你指路的更高智慧，"};
    String[] asks = {"讓它帶著你前進。", "遇到卡住的時候可以向它借力。", "在安靜的時候最容易浮現。",
        "不必逃開，試著理解它想教你的事。", "做決定前不妨問問它的意見。"};
    JSONObject oracle = profile.optJSONObject("oracle");
    JSONObject[] positions = {profile.optJSONObject("main"),
        oracle == null ? null : oracle.optJSONObject("support"),
        oracle == null ? null : oracle.optJSONObject("hidden"),
        oracle == null ? null : oracle.optJSONObject("challenge"),
        oracle == null ? null : oracle.optJSONObject("guide")};
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < positions.length; i++) {
      JSONObject position = positions[i];
      if (position == null) continue;
      String[] seal = SEALS[position.optInt("sealId", 1) - 1];
      String[] tone = TONES[position.optInt("toneId", 1) - 1];
      out.append(roles[i]).append("是 KIN ").append(position.optInt("kin")).append("「")
          .append(tone[1]).append("的").append(seal[1]).append("」，").append(says[i])
          .append("關鍵在於").append(seal[3]).append("；").append(asks[i]).append("\n\n");
    }
    JSONObject main = positions[0];
    if (main != null) {
      String[] seal = SEALS[main.optInt("sealId", 1) - 1];
      out.append("整體來看，這組印記邀請你用「").append(seal[3])
          .append("」的方式面對生活：先看見自己的節奏，再一步一步練習。本解讀僅供自我探索參考。");
    }
    return out.toString().trim();
  }

  /** The short summary of a Soul Dive session, from the booking's question and project. */
  static String summary(Req req, JSONObject booking) {
    String question = booking.optString("question");
    Topic topic = topic(question);
    String advisor = booking.optString("advisorName");
    return req.t("本次对谈围绕" + quote(req, fragment(question)) + "展开。",
        "本次對談圍繞" + quote(req, fragment(question)) + "展開。",
        "This session centred on " + quote(req, fragment(question)) + ". ")
        + req.t("我们看到：", "我們看到：", "What we saw: ") + pick(req, topic.known) + " "
        + req.t("接下来可以练习：", "接下來可以練習：", "What to practise next: ")
        + pick(req, topic.step)
        + (advisor.isEmpty() ? "" : req.t("（" + advisor + " 整理）", "（" + advisor + " 整理）",
            " (Written up by " + advisor + ".)"));
  }
}
