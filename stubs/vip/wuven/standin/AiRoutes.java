/*
 * Stand-in routes for the AI letter and chats (part of the app.example stand-in, see StandIn):
 * the Wuwu letter (/api/wuwu-ai), the Wuwu chat that the pet chat shares (/api/companion), the
 * companions of the park (/api/pet-park) and reports of AI replies (/api/companion/report). Each
 * GET says whether the service is set up; each POST checks the request the way the service does
 * and answers with text AiText puts together from the question, the earlier turns and the chosen
 * method, mode or companion. Letters and replies count against a daily allowance per member (or
 * per device for guests) from the seed, and a companion reply must name the session it was asked
 * from.
 * State: area "ai" with "configured", "dailyAnswers", "usage" (per member and day) and "reports".
 */
package vip.wuven.standin;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiRoutes {
  private static final List<String> METHODS = Arrays.asList("auto", "tarot", "eastern",
      "reflection");
  private static final List<String> MODES = Arrays.asList("answer", "organize", "reframe",
      "deepen");
  /** The park's companions (NativeCompanionData.PETS). */
  private static final List<String> PETS = Arrays.asList("dongwu", "xiwu", "toby", "duoduo",
      "ruby", "qinghe", "moxi", "yunsi");

  private AiRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/wuwu-ai", AiRoutes::status);
    routes.post("/api/wuwu-ai", AiRoutes::letter);
    routes.get("/api/companion", AiRoutes::status);
    routes.post("/api/companion/report", AiRoutes::report);
    routes.post("/api/companion", AiRoutes::chat);
    routes.get("/api/pet-park", AiRoutes::status);
    routes.post("/api/pet-park", AiRoutes::park);
  }

  /** Whether the AI service is set up (the seed's ai.configured); nobody is declined here. */
  private static Object status(Req req) {
    return State.obj("configured", req.state.area("ai").optBoolean("configured", true),
        "declined", false);
  }

  private static void requireConfigured(Req req) {
    if (!req.state.area("ai").optBoolean("configured", true)) throw new Fail(503, "unavailable");
  }

  /**
   * Counts one use of the day's allowance for the member (or the device cookie of a guest); Fail
   * 429 rate_limit once the seed's ai.dailyAnswers are used.
   */
  private static void spend(Req req) {
    JSONObject ai = req.state.area("ai");
    int limit = ai.optInt("dailyAnswers", 20);
    JSONObject usage = ai.optJSONObject("usage");
    if (usage == null) {
      usage = new JSONObject();
      State.put(ai, "usage", usage);
    }
    String who = req.member != null ? req.userId()
        : "device:" + req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    String key = who + "|" + LocalDate.now(ZoneOffset.ofHours(8));
    int used = usage.optInt(key);
    if (used >= limit) throw new Fail(429, "rate_limit");
    State.put(usage, key, used + 1);
  }

  /** Earlier turns as sent: at most six {role: user|assistant, content} entries. */
  private static JSONArray history(Req req) {
    JSONArray given = req.body.optJSONArray("history");
    if (given == null) return new JSONArray();
    if (given.length() > 6) throw Fail.bad("invalid_request");
    for (int i = 0; i < given.length(); i++) {
      JSONObject turn = given.optJSONObject(i);
      String role = turn == null ? "" : turn.optString("role");
      if (!"user".equals(role) && !"assistant".equals(role)
          || turn.optString("content").length() > 2000) {
        throw Fail.bad("invalid_request");
      }
    }
    return given;
  }

  /** A Wuwu letter: question of 8 to 1500 characters, a known method and response mode. */
  private static Object letter(Req req) {
    requireConfigured(req);
    String question = req.str("question");
    String method = req.str("method").isEmpty() ? "auto" : req.str("method");
    String mode = req.str("responseMode").isEmpty() ? "answer" : req.str("responseMode");
    if (question.length() < 8 || question.length() > 1500 || !METHODS.contains(method)
        || !MODES.contains(mode)) {
      throw Fail.bad("invalid_request");
    }
    JSONArray history = history(req);
    spend(req);
    JSONObject out = AiText.letter(req, question, method, mode, history);
    State.put(out, "source", "ai");
    State.put(out, "requestId", State.uuid());
    JSONArray recommendations = new JSONArray();
    JSONObject teacher = AiText.teacher(req, question);
    if (teacher != null && teacher.has("projectId")) {
      recommendations.put(State.obj("projectId", teacher.optString("projectId"),
          "advisorId", teacher.optString("id"), "reason", teacher.optString("reason")));
    }
    State.put(out, "recommendations", recommendations);
    return out;
  }

  /**
   * A reply of Wuwu (or of the pet the pet chat names in "companion"): message of 1 to 1500
   * characters; a fitting expert of the catalog comes along as "teacher".
   */
  private static Object chat(Req req) {
    requireConfigured(req);
    String message = req.str("message");
    if (message.isEmpty() || message.length() > 1500) throw Fail.bad("invalid_request");
    JSONArray history = history(req);
    Object named = req.body.opt("companion");
    String companion = named instanceof JSONObject ? ((JSONObject) named).optString("id")
        : named instanceof String ? (String) named : req.str("assistant");
    spend(req);
    JSONObject out = State.obj("reply", AiText.reply(req, companion, message, history),
        "source", "ai");
    JSONObject teacher = AiText.teacher(req, message);
    if (teacher != null) State.put(out, "teacher", teacher);
    return out;
  }

  /**
   * A park companion's reply. The request must carry consent, name a companion of the park and
   * the session it was asked from as contextKey ("guest" or "member:<userId>"); another session's
   * key answers 409 session_changed.
   */
  private static Object park(Req req) {
    requireConfigured(req);
    String pet = req.str("petId");
    String message = req.str("message");
    if (!req.body.optBoolean("consent")) throw Fail.bad("consent_required");
    if (!PETS.contains(pet) || message.isEmpty() || message.length() > 1500) {
      throw Fail.bad("invalid_request");
    }
    String context = req.member == null ? "guest" : "member:" + req.userId();
    if (!context.equals(req.str("contextKey"))) throw new Fail(409, "session_changed");
    spend(req);
    return State.obj("petId", pet, "contextKey", context, "source", "ai",
        "reply", AiText.reply(req, pet, message, req.body.optJSONArray("history")));
  }

  /** Keeps a reported AI reply (1 to 2000 characters) for review; the same reply counts once. */
  private static Object report(Req req) {
    String reply = req.str("reply");
    if (reply.isEmpty() || reply.length() > 2000) throw Fail.bad("invalid_reply");
    JSONArray reports = req.state.list("ai.reports");
    String who = req.member != null ? req.userId() : "guest";
    boolean known = false;
    for (int i = 0; i < reports.length(); i++) {
      JSONObject report = reports.optJSONObject(i);
      known |= report != null && reply.equals(report.optString("reply"))
          && who.equals(report.optString("by"));
    }
    if (!known) {
      reports.put(State.obj("id", req.state.newId("report"), "by", who, "reply", reply,
          "at", PaymentRoutes.now()));
    }
    return State.obj("code", "reported");
  }
}
