/*
 * Stand-in routes for the start and the home screen (part of the app.example stand-in, see
 * StandIn): the site presentation config, today's tiles and almanac (/api/home-today,
 * /api/app/today), the reading guide, weather places and care, the catalog, the Christmas season
 * and the daily insight. Texts come from the seed's "presentation", "home", "places", "catalog" and
 * "christmas" areas; the almanac (day stem and branch, lunar date, day officer, clash) and the
 * weather are computed from the date and place the request names, the same inputs giving the
 * same answer, the lunar date by the app's own tool-engine.js (ToolRoutes).
 */
package vip.wuven.standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeRoutes {
  private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
  private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
  private static final String[] STEMS_EN =
      {"Jia", "Yi", "Bing", "Ding", "Wu", "Ji", "Geng", "Xin", "Ren", "Gui"};
  private static final String[] BRANCHES_EN =
      {"Zi", "Chou", "Yin", "Mao", "Chen", "Si", "Wu", "Wei", "Shen", "You", "Xu", "Hai"};
  private static final String[] ANIMALS = {"rat", "ox", "tiger", "rabbit", "dragon", "snake",
      "horse", "goat", "monkey", "rooster", "dog", "pig"};
  /** Day of the Gregorian month on which each month's solar term (節) falls, January first. */
  private static final int[] TERM_DAY = {6, 4, 6, 5, 6, 6, 7, 8, 8, 8, 7, 7};
  private static final String[] SKIES = {"clear", "partly", "cloudy", "fog", "rain", "storm"};
  private static final String[] AREAS = {"love", "career", "social", "self"};
  private static final String[] SCORES = {"love", "wealth", "career", "learning", "social"};
  private static final String[] PERIODS = {"day", "week", "month", "year"};
  private static final String[] LENSES =
      {"bazi", "astrology", "meihua", "maya", "numerology", "tarot"};
  /** Day of Gregorian month i+1 on which the sun enters the sign that starts in that month. */
  private static final int[] SIGN_DAY = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
  /** Lunar dates the tool engine gave, by locale and date (one run each, as they never change). */
  private static final Map<String, String> LUNAR = new ConcurrentHashMap<>();

  private HomeRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/site-presentation",
        req -> State.obj("config", State.copy(req.state.area("presentation"))));
    routes.get("/api/home-today", HomeRoutes::homeToday);
    routes.get("/api/app/today", HomeRoutes::appToday);
    routes.get("/api/app/daily-reading-guide", HomeRoutes::readingGuide);
    routes.get("/api/weather/places", HomeRoutes::places);
    routes.get("/api/weather/care", HomeRoutes::care);
    routes.get("/api/catalog", req -> State.copy(req.state.area("catalog")));
    routes.get("/api/christmas", HomeRoutes::christmas);
    routes.get("/api/daily-insight", HomeRoutes::dailyInsight);
  }

  /** The date the request names (?date=), else today where the app is (?tz=, UTC+8 default). */
  static LocalDate date(Req req) {
    try {
      return LocalDate.parse(req.q("date", ""));
    } catch (DateTimeParseException absent) {
      return LocalDate.now(zone(req));
    }
  }

  static ZoneId zone(Req req) {
    try {
      return ZoneId.of(req.q("tz", "Asia/Shanghai"));
    } catch (Exception unknown) {
      return ZoneId.of("Asia/Shanghai");
    }
  }

  /** The member's birth profile (kept by the account routes under "birthProfiles"), or null. */
  static JSONObject birthProfile(Req req) {
    return req.member == null ? null
        : req.state.area("birthProfiles").optJSONObject(req.userId());
  }

  /** Picks from a seed list by a number, e.g. the day; "" when the list is empty. */
  private static Object pick(Req req, JSONArray list, long seed) {
    if (list == null || list.length() == 0) return "";
    return req.local(list.opt((int) Math.floorMod(seed, (long) list.length())));
  }

  private static Object homeToday(Req req) {
    LocalDate date = date(req);
    long day = date.toEpochDay();
    JSONObject home = req.state.area("home");
    JSONObject pools = home.optJSONObject("tiles");
    boolean personal = "1".equals(req.q("personal", "")) && req.member != null;
    JSONObject profile = personal ? birthProfile(req) : null;
    // A member's tiles shift with their id, so two members do not read the same day.
    long seed = day + (personal ? Math.abs(req.userId().hashCode()) : 0);
    JSONObject tiles = new JSONObject();
    for (String key : new String[] {"methods", "today", "decision", "records"}) {
      State.put(tiles, key, pick(req, pools == null ? null : pools.optJSONArray(key), seed));
    }
    JSONObject birth = home.optJSONObject("birthTiles");
    if (profile != null && birth != null && birth.has("today")) {
      State.put(tiles, "today", req.local(birth.opt("today")));
    }
    JSONObject areas = new JSONObject();
    JSONObject seedAreas = home.optJSONObject("areas");
    for (String area : AREAS) {
      JSONObject lines = seedAreas == null ? null : seedAreas.optJSONObject(area);
      State.put(areas, area, State.obj(
          "today", req.localArray(lines == null ? null : lines.optJSONArray("today")),
          "decision", req.localArray(lines == null ? null : lines.optJSONArray("decision"))));
    }
    JSONObject almanac = almanac(req, date);
    State.put(almanac, "avoid", almanac.remove("caution"));
    return State.obj("version", "home-today-v1", "date", date.toString(),
        "basis", profile != null ? "birth" : "almanac",
        "needsBirth", personal && profile == null,
        "tiles", tiles, "areas", areas,
        "focus", AREAS[(int) Math.floorMod(seed, 4L)],
        "almanac", almanac);
  }

  private static Object appToday(Req req) {
    LocalDate date = date(req);
    JSONObject out = State.obj("date", date.toString(), "almanac", almanac(req, date));
    JSONObject place = place(req);
    if (place != null) State.put(out, "care", weather(req, place, date));
    return out;
  }

  /**
   * The place asked for (?place=id), else the seed place nearest ?ll=lat,lon, else the first seed
   * place in the app's time zone, else the seed's estimate (home.weatherPlace).
   */
  private static JSONObject place(Req req) {
    JSONArray places = req.state.list("places");
    String id = req.q("place", "");
    if (!id.isEmpty()) return State.find(places, "id", id);
    String[] ll = req.q("ll", "").split(",");
    if (ll.length == 2) {
      try {
        double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
          JSONObject place = places.optJSONObject(i);
          double far = Math.pow(place.optDouble("lat") - lat, 2)
              + Math.pow(place.optDouble("lon") - lon, 2);
          if (far < best) {
            best = far;
            nearest = place;
          }
        }
        return nearest;
      } catch (NumberFormatException malformed) {
        throw Fail.bad("invalid_ll");
      }
    }
    JSONObject local = State.find(places, "zone", req.q("tz", ""));
    // The real server estimates from the network address; here that is loopback, so the seed's
    // home.weatherPlace stands for it.
    return local != null ? local
        : State.find(places, "id", req.state.area("home").optString("weatherPlace"));
  }

  /** The pet's weather care: the same weather as /api/app/today with numbers, tips and a pose. */
  private static Object care(Req req) {
    JSONObject place = place(req);
    if (place == null) return State.obj("care", JSONObject.NULL);
    LocalDate date = LocalDate.now(zone(req));
    JSONObject care = weather(req, place, date);
    double temp = Double.parseDouble(care.optString("temp"));
    String sky = care.optString("sky");
    boolean wet = "rain".equals(sky) || "storm".equals(sky) || "snow".equals(sky);
    State.put(care, "temp", temp);
    State.put(care, "feels", temp - (wet ? 2 : 0));
    State.put(care, "min", temp - 4);
    State.put(care, "max", temp + 3);
    State.put(care, "rainChance", wet ? 80 : "cloudy".equals(sky) ? 30 : 5);
    // One of the app's eight poses (NativeWeatherCare.Care.kind), as the service sends.
    State.put(care, "pose", "rain".equals(sky) ? "umbrella" : wet ? sky
        : temp < 8 ? "bundle" : temp > 28 ? "fan" : "stretch");
    JSONArray tips = new JSONArray();
    tips.put(State.obj("text", req.t("早晚温差大，出门带件外套。", "早晚溫差大，出門帶件外套。",
        "Mornings and evenings are cooler; bring a layer.")));
    if (wet) {
      tips.put(State.obj("text", req.t("路面湿滑，慢慢走。", "路面濕滑，慢慢走。",
          "Roads are slippery; take it slow.")));
    }
    State.put(care, "tips", tips);
    return State.obj("care", care);
  }

  /**
   * The day's weather at place: the temperature follows the year between the place's winter and
   * summer values, the sky and a small swing come from the place and the date.
   */
  private static JSONObject weather(Req req, JSONObject place, LocalDate date) {
    long mix = Math.abs((place.optString("id") + date).hashCode());
    double winter = place.optDouble("winter", 5), summer = place.optDouble("summer", 28);
    // Coldest around 15 January, warmest half a year later.
    double season = (1 - Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25)) / 2;
    long temp = Math.round(winter + (summer - winter) * season + (mix % 7) - 3);
    String sky = SKIES[(int) (mix / 7 % SKIES.length)];
    if (temp <= 1 && ("rain".equals(sky) || "storm".equals(sky))) sky = "snow";
    return State.obj("placeId", place.optString("id"),
        "place", req.local(place.opt("name")),
        "temp", String.valueOf(temp), "sky", sky, "mood", mood(sky),
        "line", careLine(req, sky, temp));
  }

  private static String mood(String sky) {
    switch (sky) {
      case "clear": return "bright";
      case "partly": return "steady";
      case "cloudy": return "quiet";
      case "fog": return "hazy";
      case "rain": return "tender";
      case "storm": return "restless";
      default: return "still";
    }
  }

  private static String skyName(Req req, String sky) {
    switch (sky) {
      case "clear": return req.t("晴朗", "晴朗", "clear");
      case "partly": return req.t("晴间多云", "晴間多雲", "partly cloudy");
      case "cloudy": return req.t("多云", "多雲", "cloudy");
      case "fog": return req.t("有雾", "有霧", "foggy");
      case "rain": return req.t("有雨", "有雨", "rainy");
      case "storm": return req.t("雷雨", "雷雨", "stormy");
      case "snow": return req.t("下雪", "下雪", "snowy");
      default: return req.t("如常", "如常", "as usual");
    }
  }

  private static String moodName(Req req, String mood) {
    switch (mood) {
      case "bright": return req.t("明朗", "明朗", "bright");
      case "steady": return req.t("平稳", "平穩", "steady");
      case "quiet": return req.t("安静", "安靜", "quiet");
      case "hazy": return req.t("朦胧", "朦朧", "hazy");
      case "tender": return req.t("柔软", "柔軟", "tender");
      case "restless": return req.t("起伏", "起伏", "restless");
      case "still": return req.t("沉静", "沉靜", "still");
      default: return req.t("平常", "平常", "even");
    }
  }

  private static String careLine(Req req, String sky, long temp) {
    String wear = temp < 8 ? req.t("注意保暖", "注意保暖", "dress warmly")
        : temp > 28 ? req.t("记得补水", "記得補水", "drink enough water")
        : req.t("适合走走", "適合走走", "good for a walk");
    String umbrella = "rain".equals(sky) || "storm".equals(sky)
        ? req.t("，出门带伞", "，出門帶傘", ", take an umbrella") : "";
    return req.t("今天" + skyName(req, sky) + "，" + wear + umbrella + "。",
        "今天" + skyName(req, sky) + "，" + wear + umbrella + "。",
        "Today is " + skyName(req, sky) + ": " + wear + umbrella + ".");
  }

  /**
   * The almanac of a date: lunar date, the day's stem and branch, its officer (建除) and clash,
   * and what the officer favours (good) and warns against (caution).
   */
  static JSONObject almanac(Req req, LocalDate date) {
    long jdn = date.toEpochDay() + 2440588L;
    int dayIndex = (int) Math.floorMod(jdn + 49, 60L);
    int stem = dayIndex % 10, branch = dayIndex % 12;
    int month = date.getMonthValue();
    int monthBranch = date.getDayOfMonth() >= TERM_DAY[month - 1] ? month % 12 : (month - 1) % 12;
    int officer = Math.floorMod(branch - monthBranch, 12);
    JSONArray officers = req.state.area("home").optJSONArray("officers");
    JSONObject rule = officers == null ? null : officers.optJSONObject(officer);
    String day = req.t(STEMS.charAt(stem) + "" + BRANCHES.charAt(branch) + "日",
        STEMS.charAt(stem) + "" + BRANCHES.charAt(branch) + "日",
        STEMS_EN[stem] + "-" + BRANCHES_EN[branch] + " day");
    // The clashing animal goes out as its key ("horse"); the app names it in the member's language.
    String clash = ANIMALS[(branch + 6) % 12];
    return State.obj("date", date.toString(), "lunar", lunar(req, date), "day", day,
        "officer", rule == null ? "" : req.local(rule.opt("name")),
        "clash", clash,
        "good", rule == null ? "" : req.local(rule.opt("good")),
        "caution", rule == null ? "" : req.local(rule.opt("avoid")));
  }

  /**
   * The lunar month and day as the app's own tool engine reckons them (its almanac, run by
   * ToolRoutes): "冬月初八" without the year, which the app's header line puts in front itself;
   * in English the engine's whole line ("Lunar month 11, day 8 · Bing-Wu year"), as the app shows
   * no year of its own there.
   */
  static String lunar(Req req, LocalDate date) {
    return LUNAR.computeIfAbsent(req.locale + " " + date, key -> {
      String text = ToolRoutes.run("almanac", State.obj("date", date.toString(),
          "locale", req.locale), 0).optJSONObject("almanac").optString("lunarText");
      // "农历丙午年冬月初八": what follows the year; English has no 年 and stays whole.
      return text.substring(text.indexOf('年') + 1);
    });
  }

  private static Object readingGuide(Req req) {
    LocalDate date = date(req);
    JSONObject almanac = almanac(req, date);
    JSONObject guide = (JSONObject) pick(req, req.state.area("home").optJSONArray("guide"),
        date.toEpochDay());
    String sky = req.q("sky", ""), mood = req.q("mood", "");
    String reason = guide.optString("reason");
    if (reason.contains("%s")) {
      reason = String.format(reason, skyName(req, sky), moodName(req, mood));
    }
    return State.obj("date", date.toString(),
        "good", almanac.optString("good"), "avoid", almanac.optString("caution"),
        "basis", guide.optString("basis"), "reason", reason,
        "projectId", guide.optString("projectId"), "projectName", guide.optString("projectName"));
  }

  /**
   * Places whose id or any name holds ?q= (case ignored), or the one place ?id= names; valid when
   * ?q= is itself one of a found place's names and that place has a time zone (a birth city).
   */
  private static Object places(Req req) {
    JSONArray out = new JSONArray();
    JSONArray places = req.state.list("places");
    String id = req.q("id", "").trim();
    String query = req.q("q", "").trim().toLowerCase();
    if (id.isEmpty() && query.isEmpty()) throw Fail.bad("query_required");
    boolean valid = false;
    for (int i = 0; i < places.length() && out.length() < 10; i++) {
      JSONObject place = places.optJSONObject(i);
      boolean match = !id.isEmpty() ? id.equals(place.optString("id"))
          : (place.optString("id") + " " + place.opt("name")).toLowerCase().contains(query);
      if (match) {
        out.put(State.obj("id", place.optString("id"), "name", req.local(place.opt("name")),
            "country", req.local(place.opt("country")), "zone", place.optString("zone")));
        JSONObject names = place.optJSONObject("name");
        for (String key : State.keys(names == null ? new JSONObject() : names)) {
          valid |= query.equals(names.optString(key).toLowerCase())
              && !place.optString("zone").isEmpty();
        }
      }
    }
    return State.obj("places", out, "valid", valid);
  }

  /** The season is active between the seed's startsAt (inclusive) and endsAt. */
  private static Object christmas(Req req) {
    JSONObject season = State.copy(req.state.area("christmas"));
    Instant now = Instant.now();
    boolean active;
    try {
      active = !now.isBefore(Instant.parse(season.optString("startsAt")))
          && now.isBefore(Instant.parse(season.optString("endsAt")));
    } catch (DateTimeParseException unset) {
      active = false;
    }
    return State.obj("active", active, "config", season);
  }

  /**
   * The member's day, week, month or year outlook from their birth profile: the period's first and
   * last day, five scores made from the profile and the period, a line and a suggestion each, six
   * lenses (day master, sun sign, plum-blossom trigrams, Maya kin, numbers, a tarot card) reckoned
   * from the birth date and the period, which lens frames each area, do/avoid lines, lucky color,
   * number and keyword, and when it was made. Texts come from the seed's home.insight lists.
   */
  private static Object dailyInsight(Req req) {
    req.requireMember();
    JSONObject profile = birthProfile(req);
    if (profile == null) throw new Fail(409, "birth_profile_required");
    if (!profile.optBoolean("aiConsent")) throw new Fail(403, "ai_declined");
    LocalDate born;
    try {
      born = LocalDate.parse(profile.optString("birthDate"));
    } catch (DateTimeParseException absent) {
      throw new Fail(409, "birth_profile_required");
    }
    String period = req.q("period", "day");
    int periodIndex = Arrays.asList(PERIODS).indexOf(period);
    if (periodIndex < 0) throw Fail.bad("invalid_period");
    LocalDate date = date(req);
    LocalDate start = periodIndex == 1 ? date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        : periodIndex == 2 ? date.withDayOfMonth(1) : periodIndex == 3 ? date.withDayOfYear(1) : date;
    LocalDate end = periodIndex == 1 ? start.plusDays(6) : periodIndex == 2 ? start.plusMonths(1).minusDays(1)
        : periodIndex == 3 ? start.plusYears(1).minusDays(1) : start;
    // Any day of a week (month, year) gives that period's reading.
    long mix = (req.userId() + born + period + start).hashCode() & 0x7fffffffL;
    JSONObject dimensions = new JSONObject();
    JSONObject sections = new JSONObject();
    int total = 0, best = 0, worst = 0;
    int[] scores = new int[SCORES.length];
    for (int i = 0; i < SCORES.length; i++) {
      int score = 55 + (int) (mix >> (i * 5) & 31) + (i * 7 % 10);
      score = Math.min(98, score);
      scores[i] = score;
      if (score > scores[best]) best = i;
      if (score < scores[worst]) worst = i;
      total += score;
      State.put(dimensions, SCORES[i], score);
      State.put(sections, SCORES[i], State.obj(
          "text", score >= 75
              ? req.t("这方面顺畅，可以主动一些。", "這方面順暢，可以主動一些。",
                  "Things flow here; you can take the lead.")
              : req.t("这方面宜稳，先照顾好节奏。", "這方面宜穩，先照顧好節奏。",
                  "Keep steady here and look after your pace."),
          "suggestion", score >= 75
              ? req.t("把握上午的时间。", "把握上午的時間。", "Make use of the morning.")
              : req.t("留一段安静的时间给自己。", "留一段安靜的時間給自己。",
                  "Keep some quiet time for yourself.")));
    }
    int overall = Math.round(total / (float) SCORES.length);
    JSONObject words = req.state.area("home").optJSONObject("insight");
    if (words == null) words = new JSONObject();
    JSONArray lenses = new JSONArray();

    // Four Pillars: the birth day's stem (day master) against the period's stem, by the five
    // elements' cycle (wood, fire, earth, metal, water).
    int birthDay = sexagenary(born);
    int birthElement = birthDay % 10 / 2;
    int periodStem = periodIndex == 3 ? Math.floorMod(start.getYear() - 4, 10)
        : periodIndex == 2 ? (Math.floorMod(start.getYear() - 4, 10) % 5 * 2 + 2
            + (start.getMonthValue() + 10) % 12) % 10
        : sexagenary(start) % 10;
    int relation = Math.floorMod(periodStem / 2 - birthElement, 5);
    JSONObject element = item(words, "elements", birthElement);
    lenses.put(lens("bazi", String.valueOf(STEMS.charAt(birthDay % 10)),
        req.t(pillar(birthDay) + "日主 · ", pillar(birthDay) + "日主 · ",
            STEMS_EN[birthDay % 10] + "-" + BRANCHES_EN[birthDay % 12] + " day master · ")
            + req.local(element.opt("name")),
        req.local(element.opt("line")) + " " + pick(req, words.optJSONArray("relations"), relation)));

    // Sun signs, Aries first: the member's and the one the sun is in as the period starts.
    int sign = sign(born), transit = sign(start);
    JSONArray signs = words.optJSONArray("signs");
    lenses.put(lens("astrology", String.valueOf("♈♉♊♋♌♍♎♏♐♑♒♓".charAt(sign)),
        String.valueOf(pick(req, signs, sign)),
        pick(req, words.optJSONArray("signLines"), sign % 4) + " " + req.t(
            "这段时间太阳在" + pick(req, signs, transit) + "。",
            "這段時間太陽在" + pick(req, signs, transit) + "。",
            "The sun is in " + pick(req, signs, transit) + " this period.")));

    // Plum blossom: the upper trigram from the birth year and the period's month and day, the
    // lower one adds the birth hour (the birth day when the hour is unknown), Earlier Heaven count.
    int hour = born.getDayOfMonth();
    String time = profile.optString("birthTime", "");
    if (time.matches("\\d{1,2}:\\d{2}.*")) hour = (Integer.parseInt(time.split(":")[0]) + 1) / 2 % 12 + 1;
    int upper = Math.floorMod(born.getYear() + start.getMonthValue() + start.getDayOfMonth() - 1, 8);
    int lower = Math.floorMod(born.getYear() + start.getMonthValue() + start.getDayOfMonth() + hour - 1, 8);
    lenses.put(lens("meihua", String.valueOf("☰☱☲☳☴☵☶☷".charAt(upper)),
        req.local(item(words, "trigrams", upper).opt("name")) + " / "
            + req.local(item(words, "trigrams", lower).opt("name")),
        String.valueOf(req.local(item(words, "trigrams", upper).opt("line")))));

    // Maya: the member's kin and the kin the period starts on (29 February counts as the 28th).
    int kin = PersonalRoutes.kin(isLeapDay(born) ? born.minusDays(1) : born);
    int now = PersonalRoutes.kin(isLeapDay(start) ? start.minusDays(1) : start);
    String[] mySeal = AiText.SEALS[(kin - 1) % 20], seal = AiText.SEALS[(now - 1) % 20];
    String[] tone = AiText.TONES[(now - 1) % 13];
    lenses.put(lens("maya", String.valueOf(kin),
        "KIN " + kin + " · " + req.t(mySeal[0], mySeal[1], mySeal[2]),
        req.t("这段时间是「" + tone[0] + "的" + seal[0] + "」（KIN " + now + "），把你的"
                + mySeal[0] + "特质放进日常。",
            "這段時間是「" + tone[1] + "的" + seal[1] + "」（KIN " + now + "），把你的"
                + mySeal[1] + "特質放進日常。",
            "This period is the " + tone[2] + " " + seal[2] + " (KIN " + now + "): bring your "
                + mySeal[2] + " nature into everyday things.")));

    // Numbers: the life path from the birth date's digits, the personal day, week (its Monday),
    // month or year from the birth month and day and the period's own digits.
    int lifePath = reduce(digits(born.getYear()) + digits(born.getMonthValue()) + born.getDayOfMonth());
    int personal = reduce(born.getMonthValue() + born.getDayOfMonth() + digits(start.getYear())
        + (periodIndex < 3 ? start.getMonthValue() : 0) + (periodIndex < 2 ? start.getDayOfMonth() : 0));
    lenses.put(lens("numerology", String.valueOf(lifePath),
        req.t("生命灵数 " + lifePath + " · 流" + "日周月年".charAt(periodIndex) + " " + personal,
            "生命靈數 " + lifePath + " · 流" + "日週月年".charAt(periodIndex) + " " + personal,
            "Life path " + lifePath + " · personal " + period + " " + personal),
        String.valueOf(pick(req, words.optJSONArray("numbers"), personal - 1))));

    // Tarot: one card of the seed's deck for the member and the period.
    JSONArray cards = words.optJSONArray("cards");
    JSONObject card = cards == null || cards.length() == 0 ? new JSONObject()
        : cards.optJSONObject((int) (mix >> 3) % cards.length());
    lenses.put(lens("tarot", card.optString("mark"), String.valueOf(req.local(card.opt("name"))),
        String.valueOf(req.local(card.opt("line")))));

    // Each area is framed by a different lens, turning with the life path and the period.
    JSONObject focus = new JSONObject();
    for (int i = 0; i < SCORES.length; i++) {
      State.put(focus, SCORES[i], LENSES[(int) Math.floorMod(lifePath + periodIndex + i
          + start.toEpochDay(), (long) LENSES.length)]);
    }
    // Do what the best area asks and mind what the weakest one warns of; a day adds its almanac.
    JSONObject advice = words.optJSONObject("advice");
    if (advice == null) advice = new JSONObject();
    JSONObject almanac = almanac(req, start);
    JSONArray doList = new JSONArray(), avoidList = new JSONArray();
    if (periodIndex == 0) {
      doList.put(almanac.optString("good"));
      avoidList.put(almanac.optString("caution"));
    }
    doList.put(req.local(advice.optJSONObject(SCORES[best]) == null ? ""
        : advice.optJSONObject(SCORES[best]).opt("do")));
    avoidList.put(req.local(advice.optJSONObject(SCORES[worst]) == null ? ""
        : advice.optJSONObject(SCORES[worst]).opt("avoid")));
    // The lucky color is the day master's own element when the period is with it, else the
    // element that feeds it.
    int lucky = relation == 0 || relation == 4 ? birthElement : (birthElement + 4) % 5;
    String range = start.equals(end) ? start.toString() : start + " — " + end;
    return State.obj("insight", State.obj("period", period, "date", date.toString(),
        "periodStart", start.toString(), "periodEnd", end.toString(),
        "profileRevision", profile.optInt("revision", 1), "overall", overall,
        "dimensions", dimensions, "sections", sections,
        "lenses", lenses, "focus", focus,
        "advice", State.obj("do", doList, "avoid", avoidList),
        "lucky", State.obj("color", req.local(item(words, "elements", lucky).opt("color")),
            "number", personal, "keyword", pick(req, words.optJSONArray("keywords"), mix >> 7)),
        "summary", req.t("综合 " + overall + " 分：", "綜合 " + overall + " 分：",
            "Overall " + overall + ": ") + (periodIndex == 0 ? almanac.optString("good")
            : pick(req, words.optJSONArray("relations"), relation)),
        "basisNote", req.t("依据出生日期 " + born + "，对照 " + range + " 整理。",
            "依據出生日期 " + born + "，對照 " + range + " 整理。",
            "From the birth date " + born + ", read against " + range + "."),
        "generatedAt", OffsetDateTime.now(zone(req)).truncatedTo(ChronoUnit.SECONDS).toString()));
  }

  private static JSONObject lens(String id, String mark, String symbol, String text) {
    return State.obj("id", id, "mark", mark, "symbol", symbol, "text", text);
  }

  /** The seed list's entry at index (wrapping), or an empty object. */
  private static JSONObject item(JSONObject words, String list, int index) {
    JSONArray entries = words.optJSONArray(list);
    if (entries == null || entries.length() == 0) return new JSONObject();
    JSONObject entry = entries.optJSONObject(Math.floorMod(index, entries.length()));
    return entry == null ? new JSONObject() : entry;
  }

  /** The day's place in the sixty-day cycle (0 = 甲子), as the almanac counts it. */
  private static int sexagenary(LocalDate date) {
    return (int) Math.floorMod(date.toEpochDay() + 2440588L + 49, 60L);
  }

  private static String pillar(int day) {
    return STEMS.charAt(day % 10) + "" + BRANCHES.charAt(day % 12);
  }

  /** The sun sign of a date, 0 = Aries; the sign starting in month m is (m + 9) % 12. */
  private static int sign(LocalDate date) {
    int month = date.getMonthValue();
    return (month + (date.getDayOfMonth() >= SIGN_DAY[month - 1] ? 9 : 8)) % 12;
  }

  private static boolean isLeapDay(LocalDate date) {
    return date.getMonthValue() == 2 && date.getDayOfMonth() == 29;
  }

  private static int digits(int value) {
    int sum = 0;
    for (int rest = Math.abs(value); rest > 0; rest /= 10) sum += rest % 10;
    return sum;
  }

  /** Adds the digits until one is left (1..9). */
  private static int reduce(int value) {
    int out = Math.max(1, value);
    while (out > 9) out = digits(out);
    return out;
  }
}
