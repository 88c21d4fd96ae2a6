/*
 * Stand-in routes for the tools (part of the app.example stand-in, see StandIn): Wuwu's readings
 * of the studio's results (/api/iching/interpret, /api/runes/interpret, /api/astrodice/interpret,
 * /api/maya/interpret), the moon and crystal card draws (/api/moon-oracle,
 * /api/crystal-inspiration) and the daily tarot card with its reading (/api/daily-tarot). The
 * readings stand in for the AI: they are put together from the question asked and from the
 * result the app computed, which the stand-in computes again from the same inputs (seed, lines,
 * birth date) by running the app's own src/main/assets/tool-engine.js in Rhino, so card ids,
 * positions and versions always agree with what the app shows. Runes, dice, Maya and moon
 * readings are written in Traditional Chinese, as the app says they are; the rest follow the
 * request's language. Card decks, limits and the words that stop a reading come from the seed's
 * "tools" area; what members draw and how often each owner asked today are kept under it.
 */
package vip.wuven.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class ToolRoutes {
  /** Days are counted in UTC+8, as the rest of the stand-in does. */
  private static final ZoneOffset SERVICE = ZoneOffset.ofHours(8);
  /** The app's locales as the interpret bodies name them. */
  private static final String LOCALES = "zh-CN|zh-TW|en";

  private ToolRoutes() {}

  public static void register(Routes routes) {
    routes.post("/api/iching/interpret", ToolRoutes::iching);
    routes.post("/api/runes/interpret", ToolRoutes::runes);
    routes.post("/api/astrodice/interpret", ToolRoutes::astrodice);
    routes.post("/api/maya/interpret", ToolRoutes::maya);
    routes.get("/api/moon-oracle", req -> deck(req, "moon"));
    routes.post("/api/moon-oracle", ToolRoutes::moon);
    routes.get("/api/crystal-inspiration", req -> deck(req, "crystal"));
    routes.post("/api/crystal-inspiration", ToolRoutes::crystal);
    routes.get("/api/daily-tarot", ToolRoutes::savedDraw);
    routes.post("/api/daily-tarot", ToolRoutes::dailyTarot);
  }

  // ---- the app's tool engine ----

  /** tool-engine.js compiled once per class loader. */
  private static Script engine;

  /** Where the asset is read from: -Dstandin.tools, else src/main/assets under user.dir. */
  private static File engineFile() {
    String path = System.getProperty("standin.tools", "");
    if (!path.isEmpty()) return new File(path);
    File here = new File("src/main/assets/tool-engine.js");
    return here.isFile() ? here
        : new File(System.getProperty("user.dir"), "src/main/assets/tool-engine.js");
  }

  private static final ContextFactory RHINO = new ContextFactory() {
    @Override protected Context makeContext() {
      Context context = super.makeContext();
      context.setLanguageVersion(Context.VERSION_ES6);
      context.setOptimizationLevel(-1);
      context.setClassShutter(name -> false);
      return context;
    }
  };

  /**
   * Runs one tool of the app's engine on input with the given entropy and returns its result, or
   * throws Fail 400 with the engine's own error text.
   */
  static JSONObject run(String tool, JSONObject input, long entropy) {
    String answer = RHINO.call(context -> {
      synchronized (ToolRoutes.class) {
        if (engine == null) {
          try {
            String source = new String(Files.readAllBytes(engineFile().toPath()),
                StandardCharsets.UTF_8);
            engine = context.compileString(source, "tool-engine.js", 1, null);
          } catch (Exception unreadable) {
            throw new IllegalStateException("stand-in tools " + engineFile() + ": " + unreadable,
                unreadable);
          }
        }
      }
      ScriptableObject scope = context.initSafeStandardObjects();
      engine.exec(context, scope);
      Scriptable bundle = (Scriptable) ScriptableObject.getProperty(scope, "WuvenToolBundle");
      Function runJson = (Function) ScriptableObject.getProperty(bundle, "runJson");
      return String.valueOf(runJson.call(context, scope, bundle,
          new Object[] {tool, input.toString(), Long.toString(entropy)}));
    });
    JSONObject reply;
    try {
      reply = new JSONObject(answer);
    } catch (Exception broken) {
      throw new IllegalStateException("tool-engine.js answered " + answer, broken);
    }
    if (!reply.optBoolean("success")) throw new Fail(400, "invalid_request", reply.optString("error"));
    return reply.optJSONObject("result");
  }

  // ---- shared rules ----

  /** The seed's "tools" area. */
  private static JSONObject area(Req req) { return req.state.area("tools"); }

  static LocalDate today() { return LocalDate.now(SERVICE); }

  /**
   * Who is asking, for the daily counts: the member, else the device cookie, else one shared
   * guest. A session cookie that no longer names a member is an expired sign-in: 401
   * account_unavailable, which the app answers by offering sign-in again.
   */
  private static String owner(Req req) {
    if (req.member != null) return req.userId();
    if (!req.token.isEmpty()) throw new Fail(401, "account_unavailable");
    String device = req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    return device.isEmpty() ? "guest" : "device:" + device;
  }

  /** How many times owner used kind today. */
  private static int used(Req req, String owner, String kind) {
    JSONObject usage = area(req).optJSONObject("usage");
    return usage == null ? 0 : usage.optInt(owner + "|" + kind + "|" + today(), 0);
  }

  /**
   * Counts one use of kind for owner today, or Fail 429 rate_limit once the seed's daily limit
   * for kind is reached; returns what is left.
   */
  private static int spend(Req req, String owner, String kind) {
    int limit = area(req).optJSONObject("dailyLimit").optInt(kind, 10);
    int count = used(req, owner, kind);
    if (count >= limit) throw new Fail(429, "rate_limit");
    JSONObject usage = area(req).optJSONObject("usage");
    if (usage == null) {
      usage = new JSONObject();
      State.put(area(req), "usage", usage);
    }
    State.put(usage, owner + "|" + kind + "|" + today(), count + 1);
    return limit - count - 1;
  }

  /** The first of the seed's word lists (crisisWords, unsupportedWords) found in text, or null. */
  private static String flagged(Req req, String list, String text) {
    JSONArray words = area(req).optJSONArray(list);
    String lower = text.toLowerCase(Locale.ROOT);
    for (int i = 0; words != null && i < words.length(); i++) {
      String word = words.optString(i).toLowerCase(Locale.ROOT);
      if (!word.isEmpty() && lower.contains(word)) return word;
    }
    return null;
  }

  /** Stops a question the readings must not answer: 422 crisis or unsupported_question. */
  private static void screen(Req req, String question) {
    if (flagged(req, "crisisWords", question) != null) throw new Fail(422, "crisis");
    if (flagged(req, "unsupportedWords", question) != null) {
      throw new Fail(422, "unsupported_question");
    }
  }

  /** The body's locale when it is one of the app's, else the request's. */
  private static String locale(Req req) {
    String locale = req.str("locale");
    return locale.matches(LOCALES) ? locale : req.locale;
  }

  private static String pick(String locale, String zh, String tw, String en) {
    return "en".equals(locale) ? en : "zh-TW".equals(locale) ? tw : zh;
  }

  /** A seed string as the app sends it: 1 to 10 digits, at most 2^32 - 1. */
  private static long seed(Req req) {
    String seed = req.str("seed");
    if (!seed.matches("[0-9]{1,10}") || Long.parseLong(seed) > 0xffff_ffffL) {
      throw Fail.bad("invalid_seed");
    }
    return Long.parseLong(seed);
  }

  /** The question, trimmed: required, at most 500 characters, and screened. */
  private static String question(Req req, String question) {
    String text = question == null ? "" : question.trim();
    if (text.isEmpty() || text.length() > 500) throw Fail.bad("invalid_question");
    screen(req, text);
    return text;
  }

  private static String join(JSONArray words, String separator) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; words != null && i < words.length(); i++) {
      if (out.length() > 0) out.append(separator);
      out.append(words.optString(i));
    }
    return out.toString();
  }

  // ---- interpretations ----

  /**
   * The I Ching reading: the session's six lines are cast again by the engine and the reply ties
   * the hexagram, its judgement and its moving lines to the question and category.
   */
  private static Object iching(Req req) {
    String locale = locale(req);
    JSONObject session = req.body.optJSONObject("session");
    if (session == null) throw Fail.bad("invalid_session");
    JSONArray lines = session.optJSONArray("lineValues");
    if (lines == null || lines.length() != 6) throw Fail.bad("invalid_session");
    for (int i = 0; i < 6; i++) {
      int value = lines.optInt(i, 0);
      if (value < 6 || value > 9) throw Fail.bad("invalid_session");
    }
    JSONArray coins = session.optJSONArray("coinFaces");
    if ("coins".equals(session.optString("method"))) {
      // Coin faces must add up to the lines they produced.
      if (coins == null || coins.length() != 6) throw Fail.bad("invalid_session");
      for (int i = 0; i < 6; i++) {
        JSONArray toss = coins.optJSONArray(i);
        int sum = 0;
        for (int c = 0; toss != null && c < toss.length(); c++) sum += toss.optInt(c);
        if (toss == null || toss.length() != 3 || sum != lines.optInt(i)) {
          throw Fail.bad("invalid_session");
        }
      }
    }
    String question = question(req, session.optString("question"));
    String category = session.optString("category").trim();
    String owner = owner(req);
    JSONObject cast = run("iching", State.obj("method", "manual", "lineValues", lines,
        "question", question, "category", category, "locale", locale), 0);
    spend(req, owner, "iching");
    JSONArray sections = cast.optJSONArray("sections");
    JSONObject primary = sections.optJSONObject(0), moving = sections.optJSONObject(1);
    JSONObject nuclear = sections.optJSONObject(sections.length() - 1);
    JSONObject hexagram = cast.optJSONObject("hexagram");
    int movingCount = hexagram.optJSONArray("moving").length();
    String about = category.isEmpty() ? question : question + pick(locale, "（" + category + "）",
        "（" + category + "）", " (" + category + ")");
    String summary = pick(locale,
        "你问的是「" + about + "」。这次得到" + cast.optString("summary") + "。"
            + primary.optString("title") + "：" + primary.optString("body"),
        "你問的是「" + about + "」。這次得到" + cast.optString("summary") + "。"
            + primary.optString("title") + "：" + primary.optString("body"),
        "You asked: “" + about + "”. This casting gives " + cast.optString("summary") + ". "
            + primary.optString("title") + ": " + primary.optString("body"));
    String reflection = moving.optString("body") + pick(locale,
        movingCount == 0 ? " 六爻皆静，先把眼前已经确定的事实列出来，再看哪些只是担心。"
            : " 有 " + movingCount + " 个动爻，说明这件事还在变化：写下最近真正改变了的一件事，和一件只是你猜测的事。",
        movingCount == 0 ? " 六爻皆靜，先把眼前已經確定的事實列出來，再看哪些只是擔心。"
            : " 有 " + movingCount + " 個動爻，說明這件事還在變化：寫下最近真正改變了的一件事，和一件只是你猜測的事。",
        movingCount == 0 ? " No line moves: list the facts you already know, then see which parts are only worries."
            : " " + movingCount + " moving line(s) say the matter is still shifting: note one thing that has really changed lately, and one you are only guessing at.");
    JSONArray keynote = nuclear.optJSONArray("items");
    String next = pick(locale,
        "互卦提示「" + (keynote == null ? "" : keynote.optString(0)) + "」。今天可以为「" + question
            + "」做一件小而具体的事，做完再回来看这一卦。",
        "互卦提示「" + (keynote == null ? "" : keynote.optString(0)) + "」。今天可以為「" + question
            + "」做一件小而具體的事，做完再回來看這一卦。",
        "The nuclear hexagram points to “" + (keynote == null ? "" : keynote.optString(0))
            + "”. Take one small, concrete step on “" + question
            + "” today, then come back to this hexagram.");
    return State.obj("locale", locale, "summary", summary, "reflection", reflection,
        "nextStep", next);
  }

  /** Three runes drawn again from the seed, each read in Traditional Chinese for the question. */
  private static Object runes(Req req) {
    long seed = seed(req);
    String question = question(req, req.str("question"));
    String owner = owner(req);
    JSONObject drawn = run("runes", State.obj("seed", String.valueOf(seed), "locale", "zh-TW"), 0);
    spend(req, owner, "runes");
    JSONArray cards = drawn.optJSONArray("cards");
    JSONArray draw = new JSONArray(), readings = new JSONArray();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject card = cards.optJSONObject(i);
      String id = card.optString("code"), position = card.optString("positionId");
      String way = card.optString("orientation");
      String keywords = join(card.optJSONArray("keywords"), "、");
      String text = "在「" + question + "」的" + card.optString("position") + "，"
          + card.optString("symbol") + " " + card.optString("title")
          + ("reversed".equals(way) ? "以逆位出現，提醒你留意" : "提醒你看見")
          + keywords + "。" + ("action".equals(position) ? "挑一件今天做得到的小事開始。"
              : "development".equals(position) ? "給它一點時間，觀察接下來的變化。"
                  : "先承認此刻的樣子，不急著評斷。");
      draw.put(State.obj("id", id, "position", position, "orientation", way));
      readings.put(State.obj("id", id, "position", position, "orientation", way, "text", text));
    }
    return State.obj("locale", "zh-TW", "seed", String.valueOf(seed), "draw", draw,
        "interpretations", readings);
  }

  /** The three dice rolled again from the seed and read together in Traditional Chinese. */
  private static Object astrodice(Req req) {
    long seed = seed(req);
    String question = question(req, req.str("question"));
    String owner = owner(req);
    JSONObject rolled = run("astrodice", State.obj("seed", String.valueOf(seed), "locale", "zh-TW"),
        0);
    spend(req, owner, "astrodice");
    JSONArray cards = rolled.optJSONArray("cards");
    String[] keys = {"planet", "zodiac", "house"};
    JSONObject dice = new JSONObject();
    String[] titles = new String[3], words = new String[3];
    for (int i = 0; i < 3; i++) {
      JSONObject card = cards.optJSONObject(i);
      titles[i] = card.optString("title");
      words[i] = join(card.optJSONArray("keywords"), "、");
      State.put(dice, keys[i], State.obj("id", card.optString("code"), "title", titles[i],
          "symbol", card.optString("symbol"), "keywords", words[i]));
    }
    return State.obj("locale", "zh-TW", "seed", String.valueOf(seed), "dice", dice,
        "core", "關於「" + question + "」：" + titles[0] + "代表" + words[0] + "，以" + titles[1]
            + "的方式（" + words[1] + "）在" + titles[2] + "——" + words[2] + "——裡展開。",
        "attention", "留意" + titles[1] + "的另一面：" + words[1]
            + "用過了頭，也可能讓你忽略" + words[2] + "裡真正需要照顧的部分。",
        "advice", "這幾天在" + words[2] + "上做一件小事，讓" + words[0] + "有地方落地，再看看感覺有什麼不同。",
        "summary", titles[0] + "、" + titles[1] + "、" + titles[2] + "：把「" + question + "」放回"
            + words[2] + "裡看。");
  }

  /** The birth signature computed again from the birth date, connected in one paragraph. */
  private static Object maya(Req req) {
    String date = req.str("birthDate");
    try {
      LocalDate.parse(date);
    } catch (DateTimeParseException bad) {
      throw Fail.bad("invalid_birth_date");
    }
    JSONObject input = State.obj("birthDate", date, "locale", "zh-TW");
    if (req.body.has("leapDayPhase")) State.put(input, "leapDayPhase", req.str("leapDayPhase"));
    String owner = owner(req);
    JSONObject signature = run("maya-personal", input, 0);
    spend(req, owner, "maya");
    JSONArray cards = signature.optJSONArray("cards");
    String[] keys = {"tone", "sunSeal", "challengeSeal"};
    JSONObject out = State.obj("dataVersion",
        signature.optJSONObject("values").optString("mayaVersion"), "summary",
        signature.optString("summary"));
    String[] titles = new String[3], words = new String[3];
    for (int i = 0; i < 3; i++) {
      JSONObject card = cards.optJSONObject(i);
      titles[i] = card.optString("title");
      words[i] = join(card.optJSONArray("keywords"), "、");
      State.put(out, keys[i], State.obj("id", card.optInt("number"), "title", titles[i]));
    }
    String text = signature.optString("summary") + "。你的太陽印記「" + titles[1] + "」帶著" + words[1]
        + "的本色，銀河調性「" + titles[0] + "」說明你習慣用" + words[0] + "的節奏出發；挑戰印記「"
        + titles[2] + "」則提醒你，" + words[2]
        + "正是讓你成長的那一面。把三者放在一起看：先照顧好自己的本色，遇到卡住的時候，試著向對立的那一面借一點力量。";
    return State.obj("birthDate", date, "signature", out, "interpretation", text,
        "generatedAt", PaymentRoutes.now());
  }

  // ---- moon and crystal cards ----

  /** Whether the deck is ready for the member, with today's draws left. */
  private static Object deck(Req req, String kind) {
    if (req.member == null) throw new Fail(401, "account_unavailable");
    JSONObject decks = area(req);
    boolean ready = "moon".equals(kind) ? decks.optJSONObject("moon") != null
        : decks.optJSONArray("crystals") != null && decks.optJSONArray("crystals").length() > 0;
    if (!ready) return Reply.status(503, State.obj("ready", false, "error_code", "DECK_NOT_READY"));
    int limit = decks.optJSONObject("dailyLimit").optInt(kind, 3);
    return State.obj("ready", true, "remaining", Math.max(0, limit - used(req, req.userId(), kind)));
  }

  /** A draw's failure as the card screens read it: status error with error_code. */
  private static Reply refused(int status, String code) {
    return Reply.status(status, State.obj("status", "error", "error_code", code));
  }

  /** A number from text, the same text giving the same number. */
  private static int mix(String text) {
    int hash = 0x811c9dc5;
    for (int i = 0; i < text.length(); i++) hash = (hash ^ text.charAt(i)) * 16777619;
    return hash & 0x7fffffff;
  }

  /**
   * A moon card for the chosen area of life: one of 48 (eight phases, six positions), picked from
   * the member, the day and how many cards they drew today, read in Traditional Chinese.
   */
  private static Object moon(Req req) {
    if (req.member == null) return refused(401, "account_unavailable");
    JSONObject moon = area(req).optJSONObject("moon");
    if (moon == null) return refused(503, "DECK_NOT_READY");
    String category = req.str("selected_category");
    JSONObject area = moon.optJSONObject("categories").optJSONObject(category);
    if (area == null) return refused(400, "invalid_category");
    int drawn = used(req, req.userId(), "moon");
    int remaining;
    try {
      remaining = spend(req, req.userId(), "moon");
    } catch (Fail limit) {
      return refused(429, "limit");
    }
    JSONArray phases = moon.optJSONArray("phases"), positions = moon.optJSONArray("positions");
    int number = mix(req.userId() + "|" + today() + "|" + drawn + "|" + category)
        % (phases.length() * positions.length());
    JSONObject phase = phases.optJSONObject(number / positions.length());
    JSONObject place = positions.optJSONObject(number % positions.length());
    return State.obj("status", "success", "selected_category", category,
        "card_number", String.format(Locale.ROOT, "%02d", number + 1),
        "moon_phase", phase.optString("name"), "card_position", place.optString("name"),
        "card_name", phase.optString("name") + "・" + place.optString("name"),
        "keywords", phase.optString("keywords") + "・" + place.optString("keyword"),
        "message_01", phase.optString("message") + place.optString("message"),
        "message_02", "在" + area.optString("label") + "上，" + phase.optString("state")
            + area.optString("focus"),
        "message_03", place.optString("reminder"), "remaining", remaining);
  }

  /**
   * A crystal card for the member: picked from the question (or, left blank, from the day) and
   * today's count, its reading written from the card's meaning and the question.
   */
  private static Object crystal(Req req) {
    if (req.member == null) return refused(401, "account_unavailable");
    JSONArray crystals = area(req).optJSONArray("crystals");
    if (crystals == null || crystals.length() == 0) return refused(503, "DECK_NOT_READY");
    String question = req.str("question");
    if (question.length() > 300) return refused(400, "invalid_question");
    if (flagged(req, "crisisWords", question) != null) return refused(422, "crisis");
    if (flagged(req, "unsupportedWords", question) != null) return refused(422, "refused");
    int drawn = used(req, req.userId(), "crystal");
    int remaining;
    try {
      remaining = spend(req, req.userId(), "crystal");
    } catch (Fail limit) {
      return refused(429, "limit");
    }
    JSONObject seedCard = crystals.optJSONObject(
        mix(req.userId() + "|" + today() + "|" + drawn + "|" + question) % crystals.length());
    JSONObject card = req.localObject(seedCard);
    String name = card.optString("name"), theme = card.optString("title");
    String core = question.isEmpty()
        ? req.t(name + "今天带来的是「" + theme + "」。" + card.optString("meaning"),
            name + "今天帶來的是「" + theme + "」。" + card.optString("meaning"),
            name + " brings you “" + theme + "” today. " + card.optString("meaning"))
        : req.t("关于「" + question + "」，" + name + "带来的是「" + theme + "」。" + card.optString("meaning"),
            "關於「" + question + "」，" + name + "帶來的是「" + theme + "」。" + card.optString("meaning"),
            "On “" + question + "”, " + name + " brings “" + theme + "”. " + card.optString("meaning"));
    JSONArray keywords = new JSONArray();
    for (String word : card.optString("keywords").split(" · ")) keywords.put(word);
    return State.obj("status", "success", "remaining", remaining,
        "card", State.obj("id", seedCard.optInt("id"),
            // The English name goes in nameEn; name holds the Chinese one the other locales show.
            "name", "en".equals(req.locale) ? seedCard.optJSONObject("name").optString("tw") : name,
            "nameEn", seedCard.optJSONObject("name").optString("en"),
            "title", theme, "keywords", keywords),
        "reading", State.obj("core", core, "state", card.optString("state"),
            "action", card.optString("action")));
  }

  // ---- daily tarot ----

  /** A draw date: a real date no more than a day from today (time zones differ). */
  private static String day(String value) {
    try {
      LocalDate date = LocalDate.parse(value);
      if (Math.abs(date.toEpochDay() - today().toEpochDay()) > 1) throw Fail.bad("invalid_date");
      return date.toString();
    } catch (DateTimeParseException bad) {
      throw Fail.bad("invalid_date");
    }
  }

  /** The member's draws, by day. */
  private static JSONObject draws(Req req) {
    JSONObject all = area(req).optJSONObject("tarotDraws");
    if (all == null) {
      all = new JSONObject();
      State.put(area(req), "tarotDraws", all);
    }
    JSONObject mine = all.optJSONObject(req.userId());
    if (mine == null) {
      mine = new JSONObject();
      State.put(all, req.userId(), mine);
    }
    return mine;
  }

  /** GET ?date=: the member's card for that day, or null. */
  private static Object savedDraw(Req req) {
    req.requireMember();
    JSONObject draw = draws(req).optJSONObject(day(req.q("date", today().toString())));
    return State.obj("draw", draw == null ? JSONObject.NULL : draw);
  }

  /**
   * POST {draw, seed, date, pick} turns one of seven face-down cards, the card following from
   * the seed, the day and the pick as the app's own engine computes it; a member keeps the first
   * card of the day, later picks get it back. POST {language, cardId, date} writes the card's
   * reading, "cache" when the same reading was asked before.
   */
  private static Object dailyTarot(Req req) {
    String date = day(req.str("date"));
    if (req.body.optBoolean("draw")) {
      if (req.member != null && draws(req).optJSONObject(date) != null) {
        return State.copy(draws(req).optJSONObject(date));
      }
      String seed = req.str("seed");
      if (seed.isEmpty() || seed.length() > 200) throw Fail.bad("invalid_seed");
      JSONObject card = run("daily-tarot", State.obj("seed", seed, "date", date,
          "pick", req.body.opt("pick") == null ? JSONObject.NULL : req.body.opt("pick")), 0);
      JSONObject draw = State.obj("day", date, "cardId", card.optString("id"));
      if (req.member != null) State.put(draws(req), date, draw);
      return State.copy(draw);
    }
    String cardId = req.str("cardId");
    String language = req.str("language").matches(LOCALES) ? req.str("language") : req.locale;
    if (req.member != null) {
      JSONObject draw = draws(req).optJSONObject(date);
      if (draw != null && !cardId.equals(draw.optString("cardId"))) {
        throw new Fail(409, "session_changed");
      }
    }
    JSONObject card = run("daily-tarot", State.obj("cardId", cardId, "locale", language), 0);
    JSONObject cache = area(req).optJSONObject("tarotReadings");
    if (cache == null) {
      cache = new JSONObject();
      State.put(area(req), "tarotReadings", cache);
    }
    String key = cardId + "|" + date + "|" + language;
    boolean cached = cache.has(key);
    if (!cached) {
      String name = card.optString("name"), keyword = card.optString("keyword");
      State.put(cache, key, State.obj(
          "summary", pick(language, "今天的牌是「" + name + "」：" + card.optString("meaning") + "。",
              "今天的牌是「" + name + "」：" + card.optString("meaning") + "。",
              "Today’s card is " + name + ": " + card.optString("meaning") + "."),
          "do", pick(language, "把心思放在「" + keyword + "」上，挑一件小事今天就做一步。",
              "把心思放在「" + keyword + "」上，挑一件小事今天就做一步。",
              "Put your attention on " + keyword + ": take one small step on it today."),
          "avoid", pick(language, "别急着替「" + keyword + "」下结论，先看清眼前的事实。",
              "別急著替「" + keyword + "」下結論，先看清眼前的事實。",
              "Don’t rush to conclusions about " + keyword + "; look at the facts in front of you first."),
          "question", card.optString("question")));
    }
    return State.obj("status", cached ? "cache" : "ai", "cardId", card.optString("id"),
        "day", date, "reading", State.copy(cache.optJSONObject(key)));
  }
}
