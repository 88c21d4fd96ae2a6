/*
 * Stand-in routes for the inbox and its calls (part of the app.example stand-in, see StandIn): the
 * conversations between a member (the customer) and an advisor or the support desk, their
 * messages, pictures, videos and voice clips, recall, read marks, block and report, the support
 * assistant, invite links, and audio and video calls with their signalling and billing. The other
 * side of a conversation is a member too: the seed's "agents" name the members who answer for an
 * advisor ("advisor") or for support ("staff"). Every route reads the caller's role in the
 * conversation from the session, so the same endpoints carry messages and call offers both ways:
 * what one member posts, the other reads on the next GET.
 *
 * Calls follow NativeConsultationCall's protocol: POST .../calls places one (ringing), the callee
 * accepts or declines, both sides post offer / answer / ice signals and read the other side's with
 * GET .../calls/<call>?after=<seq>, "connected" starts the clock and "end" stops it. A call on a
 * paid booking spends the booking's minutes; its billing says how many are left. A ringing call
 * nobody takes is missed after a minute; a seeded call without "ringingSince" starts ringing when
 * one of its two members first looks at it (so the start can show an incoming call).
 *
 * Text and call time for an advisor come from the customer's paid consultation bookings with that
 * advisor (the "consultations" area; the minutes or validity from the catalog project's rate);
 * how much of each was used is kept here under "usage". Support is free. State: the seed's "chat"
 * area ("support" texts, "agents", "conversations", "messages", "calls", "invites", "files" with
 * uploaded bytes as base64, "usage", "reports") plus "catalog" and "consultations" (read only).
 */
package vip.wuven.standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatRoutes {
  /** Messages per page of a conversation, conversations per page of the list. */
  private static final int MESSAGES_PAGE = 30, LIST_PAGE = 20;
  /** A message can be withdrawn by its sender this long after sending (ms). */
  private static final long RECALL_MS = 120_000L;
  /** A call rings, or waits to connect once answered, at most this long (ms). */
  private static final long RING_MS = 60_000L;
  /** The support desk's staff count as "replying" for this long after their last message (ms). */
  private static final long HUMAN_MS = 30L * 60 * 1000;
  private static final String ID = "[A-Za-z0-9_-]{1,120}";
  private static final String UUID = "(?i)[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}";
  private static final String[] REASONS = {"abuse", "inappropriate", "scam", "other"};
  private static final String[] LIVE = {"ringing", "connecting", "active"};
  /** Words that ask the assistant for a person. */
  private static final String[] HUMAN_WORDS = {"人工", "真人", "客服", "human", "agent", "staff",
      "person"};

  private ChatRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/chat", ChatRoutes::list);
    routes.post("/api/chat", ChatRoutes::open);
    routes.post("/api/chat/invites/claim", ChatRoutes::claim);
    routes.get("/api/chat/{id}", ChatRoutes::read);
    routes.patch("/api/chat/{id}", ChatRoutes::markRead);
    routes.post("/api/chat/{id}/messages", ChatRoutes::send);
    routes.post("/api/chat/{id}/media", req -> upload(req, false));
    routes.post("/api/chat/{id}/voice", req -> upload(req, true));
    routes.get("/api/chat/{id}/media/{message}", req -> download(req, false));
    routes.get("/api/chat/{id}/audio/{message}", req -> download(req, true));
    routes.post("/api/chat/{id}/recall", ChatRoutes::recall);
    routes.post("/api/chat/{id}/block", ChatRoutes::block);
    routes.post("/api/chat/{id}/report", ChatRoutes::report);
    routes.post("/api/chat/{id}/assist", ChatRoutes::assist);
    routes.post("/api/chat/{id}/calls", ChatRoutes::dial);
    routes.get("/api/chat/{id}/calls/{call}", ChatRoutes::callState);
    routes.post("/api/chat/{id}/calls/{call}", ChatRoutes::callAction);
  }

  // ── the list ─────────────────────────────────────────────────────────────────────────────

  /**
   * The member's conversations, newest first, filtered by ?q= and paged by ?before=<id of the
   * last one shown>; the contacts (support, then the catalog's active advisors); the calls ringing
   * for the member; the unread total and the service flags.
   */
  private static Object list(Req req) {
    JSONObject member = req.requireMember();
    String me = req.userId();
    sweep(req);
    List<JSONObject> mine = new ArrayList<>();
    JSONArray all = conversations(req);
    for (int i = 0; i < all.length(); i++) {
      JSONObject chat = all.optJSONObject(i);
      if (chat != null && role(req, chat, me) != null) mine.add(chat);
    }
    mine.sort((a, b) -> lastAt(req, b).compareTo(lastAt(req, a)));
    String query = req.q("q", "").trim().toLowerCase(Locale.ROOT);
    List<JSONObject> shown = new ArrayList<>();
    int unreadTotal = 0;
    for (JSONObject chat : mine) {
      JSONObject view = conversationView(req, chat, me);
      if (me.equals(chat.optString("customerId")) && !chat.optBoolean("blocked")) {
        unreadTotal += view.optInt("unread");
      }
      if (query.isEmpty()
          || view.optString("advisorName").toLowerCase(Locale.ROOT).contains(query)
          || view.optString("lastBody").toLowerCase(Locale.ROOT).contains(query)) {
        shown.add(view);
      }
    }
    int start = 0;
    String before = req.q("before", "");
    if (!before.isEmpty()) {
      start = shown.size();
      for (int i = 0; i < shown.size(); i++) {
        if (before.equals(shown.get(i).optString("id"))) start = i + 1;
      }
    }
    JSONArray page = new JSONArray();
    for (int i = start; i < Math.min(shown.size(), start + LIST_PAGE); i++) page.put(shown.get(i));
    String next = start + LIST_PAGE < shown.size()
        ? shown.get(start + LIST_PAGE - 1).optString("id") : "";
    JSONArray incoming = new JSONArray();
    JSONArray calls = calls(req);
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.optJSONObject(i);
      JSONObject chat = call == null ? null : State.find(all, "id", call.optString("chatId"));
      String role = chat == null ? null : role(req, chat, me);
      if (role == null || !"ringing".equals(call.optString("status"))
          || side(role).equals(side(call.optString("callerRole")))) {
        continue;
      }
      incoming.put(State.obj("id", call.optString("id"), "chatId", call.optString("chatId"),
          "customerId", call.optString("customerId"), "media", call.optString("media"),
          "status", "ringing", "callerRole", call.optString("callerRole"),
          "callerName", senderName(req, chat, call.optString("callerRole"),
              call.optString("callerId")),
          "billing", billing(req, call)));
    }
    return State.obj("conversations", page, "nextCursor", next, "consultants", contacts(req),
        "incoming", incoming, "unreadTotal", unreadTotal,
        "canReply", !member.optBoolean("chatSuspended"),
        "voiceReady", area(req).optBoolean("voiceReady", true),
        "turnReady", area(req).optBoolean("turnReady", true));
  }

  /** Support first, then every active advisor of the catalog, in the catalog's order. */
  private static JSONArray contacts(Req req) {
    JSONArray out = new JSONArray();
    JSONObject support = area(req).optJSONObject("support");
    out.put(State.obj("id", "support", "name", text(req, support, "contact"),
        "title", text(req, support, "title"), "image", ""));
    JSONArray consultants = req.state.list("catalog.consultants");
    for (int i = 0; i < consultants.length(); i++) {
      JSONObject advisor = consultants.optJSONObject(i);
      if (advisor == null || !advisor.optBoolean("active") || !advisor.optString("id").matches(ID)) {
        continue;
      }
      out.put(State.obj("id", advisor.optString("id"), "name", advisorText(req, advisor, "name"),
          "title", advisorText(req, advisor, "title"), "image", advisor.optString("image")));
    }
    return out;
  }

  /**
   * The member's conversation with an advisor (or "support"): the one they have, or a new one
   * (201). A booking named must be the member's own booking with that advisor.
   */
  private static Object open(Req req) {
    req.requireMember();
    String advisorId = req.str("advisorId");
    if (!"support".equals(advisorId) && activeAdvisor(req, advisorId) == null) {
      throw Fail.missing();
    }
    String bookingId = req.str("bookingId");
    if (!bookingId.isEmpty()) {
      JSONObject booking = State.find(req.state.list("consultations.bookings"), "id", bookingId);
      if (booking == null || !req.userId().equals(booking.optString("userId"))
          || !advisorId.equals(booking.optString("advisorId"))) {
        throw new Fail(403, "booking_mismatch");
      }
    }
    JSONObject existing = conversationOf(req, req.userId(), advisorId);
    if (existing != null) {
      return State.obj("conversation", conversationView(req, existing, req.userId()));
    }
    JSONObject chat = newConversation(req, req.userId(), advisorId);
    return Reply.status(201, State.obj("conversation", conversationView(req, chat, req.userId())));
  }

  /**
   * An invite link: the first member to claim it gets (or keeps) a conversation with its
   * advisor; the same member may claim it again, anyone else finds it taken (409); an expired
   * one answers 410.
   */
  private static Object claim(Req req) {
    req.requireMember();
    JSONObject invite = State.find(list(req, "invites"), "token", req.str("token"));
    if (invite == null || req.str("token").isEmpty()) throw Fail.missing();
    String by = invite.optString("claimedBy");
    if (!by.isEmpty() && !by.equals(req.userId())) throw new Fail(409, "invite_claimed");
    if (by.isEmpty() && !invite.optString("expiresAt").isEmpty()
        && Instant.parse(invite.optString("expiresAt")).isBefore(Instant.now())) {
      throw new Fail(410, "invite_expired");
    }
    String advisorId = invite.optString("advisorId");
    JSONObject chat = conversationOf(req, req.userId(), advisorId);
    boolean made = chat == null;
    if (made) chat = newConversation(req, req.userId(), advisorId);
    State.put(invite, "claimedBy", req.userId());
    State.put(invite, "claimedAt", now());
    JSONObject body = State.obj("conversation", conversationView(req, chat, req.userId()));
    return made ? Reply.status(201, body) : body;
  }

  // ── one conversation ─────────────────────────────────────────────────────────────────────

  /**
   * One page of messages: the newest page, or those after ?after=<seq> (hasMore: newer ones
   * remain) or before ?before=<seq> (hasMore: older ones remain); the ids of every withdrawn
   * message; the booking time the customer has with this advisor; the block flag.
   */
  private static Object read(Req req) {
    req.requireMember();
    sweep(req);
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    List<JSONObject> all = messagesOf(req, chat.optString("id"));
    long after = req.query.containsKey("after") ? number(req.q("after", ""), "invalid_cursor") : -1;
    long before = req.query.containsKey("before") ? number(req.q("before", ""), "invalid_cursor")
        : -1;
    List<JSONObject> window = new ArrayList<>();
    for (JSONObject message : all) {
      long seq = message.optLong("seq");
      if ((after < 0 || seq > after) && (before < 0 || seq < before)) window.add(message);
    }
    List<JSONObject> page;
    boolean more;
    if (after >= 0) {
      page = window.subList(0, Math.min(MESSAGES_PAGE, window.size()));
      more = window.size() > MESSAGES_PAGE;
    } else {
      page = window.subList(Math.max(0, window.size() - MESSAGES_PAGE), window.size());
      more = window.size() > MESSAGES_PAGE;
    }
    JSONArray messages = new JSONArray();
    for (JSONObject message : page) messages.put(messageView(req, message));
    JSONArray recalls = new JSONArray();
    for (JSONObject message : all) {
      if (!message.optString("recalledAt").isEmpty()) recalls.put(message.optString("id"));
    }
    JSONObject out = State.obj("conversation", conversationView(req, chat, req.userId()),
        "messages", messages, "recalls", recalls, "hasMore", more,
        "blocked", chat.optBoolean("blocked"), "role", role);
    if ("customer".equals(role)) State.put(out, "access", access(req, chat));
    return out;
  }

  /** Moves the caller's read mark up to ?through (never past the newest message, never down). */
  private static Object markRead(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    Object value = req.body.opt("through");
    if (!(value instanceof Number) || ((Number) value).longValue() < 1) {
      throw Fail.bad("invalid_through");
    }
    String field = "customer".equals(role) ? "customerRead" : "agentRead";
    long through = Math.min(((Number) value).longValue(), chat.optLong("lastSeq"));
    State.put(chat, field, Math.max(chat.optLong(field), through));
    return State.obj("ok", true, "through", chat.optLong(field));
  }

  /**
   * A text message. The same requestKey from the same sender gives back the message it made. A
   * blocked conversation takes none (403). A customer writing to an advisor spends a text booking
   * (the one named, with time left; 402 without): the first message starts its validity.
   */
  private static Object send(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    String key = req.str("requestKey");
    if (key.length() < 8 || key.length() > 80) throw Fail.bad("invalid_request_key");
    JSONObject earlier = byKey(req, chat, key);
    if (earlier != null) return State.obj("message", messageView(req, earlier));
    String text = req.str("body");
    if (text.isEmpty() || text.length() > 5_000) throw new Fail(422, "invalid_body");
    if (chat.optBoolean("blocked")) throw new Fail(403, "blocked");
    String bookingId = "";
    if ("customer".equals(role) && !support(chat)) {
      JSONObject grant = textGrant(req, chat, req.str("bookingId"));
      if (grant == null) throw new Fail(402, "no_text_access");
      bookingId = grant.optString("bookingId");
      startText(req, grant);
    }
    JSONObject message = append(req, chat, role, req.userId(), "text");
    State.put(message, "body", text);
    State.put(message, "requestKey", key);
    if (!bookingId.isEmpty()) State.put(message, "bookingId", bookingId);
    return Reply.status(201, State.obj("message", messageView(req, message)));
  }

  /**
   * A picture or video (/media) or a voice clip (/voice, with X-Duration-Ms of 250 to 120000) as
   * the raw body, typed by Content-Type and keyed by X-Message-Key. The bytes must be what the
   * type says (their leading bytes) and within its limit: 10 MB for pictures, 60 MB for videos,
   * 8 MB for voice. A customer writing to an advisor needs one text booking with time left.
   */
  private static Object upload(Req req, boolean voice) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    String key = req.header("X-Message-Key");
    if (!key.matches(UUID)) throw Fail.bad("invalid_message_key");
    JSONObject earlier = byKey(req, chat, key);
    if (earlier != null) return State.obj("message", messageView(req, earlier));
    String mime = base(req.header("Content-Type"));
    String kind = kind(mime);
    if (kind == null || voice != "audio".equals(kind)) throw new Fail(415, "unsupported_type");
    byte[] bytes = req.raw;
    long limit = ("video".equals(kind) ? 60L : "audio".equals(kind) ? 8L : 10L) * 1024 * 1024;
    if (bytes.length > limit) throw new Fail(413, "too_large");
    if (bytes.length < 32) throw Fail.bad("empty_file");
    if (!recognised(mime, bytes)) throw new Fail(415, "content_mismatch");
    int duration = 0;
    if (voice) {
      try {
        duration = Integer.parseInt(req.header("X-Duration-Ms"));
      } catch (NumberFormatException bad) {
        duration = 0;
      }
      if (duration < 250 || duration > 120_000) throw Fail.bad("invalid_duration");
    }
    if (chat.optBoolean("blocked")) throw new Fail(403, "blocked");
    String bookingId = "";
    if ("customer".equals(role) && !support(chat)) {
      JSONObject grant = onlyTextGrant(req, chat);
      if (grant == null) throw new Fail(402, "no_text_access");
      bookingId = grant.optString("bookingId");
      startText(req, grant);
    }
    JSONObject message = append(req, chat, role, req.userId(), kind);
    State.put(message, "mime", mime);
    State.put(message, "size", bytes.length);
    State.put(message, "requestKey", key);
    if (voice) State.put(message, "durationMs", duration);
    if (!bookingId.isEmpty()) State.put(message, "bookingId", bookingId);
    State.put(files(req), message.optString("id"), Base64.getEncoder().encodeToString(bytes));
    // The upload client takes 200 only.
    return State.obj("message", messageView(req, message));
  }

  /** The bytes of a picture, video (/media) or voice clip (/audio); a withdrawn one is gone. */
  private static Object download(Req req, boolean audio) {
    req.requireMember();
    JSONObject chat = chat(req);
    requireRole(req, chat);
    JSONObject message = State.find(messages(req), "id", req.param("message"));
    String stored = files(req).optString(req.param("message"));
    if (message == null || !chat.optString("id").equals(message.optString("chatId"))
        || audio != "audio".equals(message.optString("kind"))
        || !message.optString("recalledAt").isEmpty() || stored.isEmpty()) {
      throw Fail.missing();
    }
    return Reply.bytes(Base64.getDecoder().decode(stored), message.optString("mime"));
  }

  /**
   * Withdraws the caller's own message within two minutes of sending it (again: the same answer);
   * the body and any file go. Someone else's message is 403, a late one 409.
   */
  private static Object recall(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    requireRole(req, chat);
    JSONObject message = State.find(messages(req), "id", req.str("messageId"));
    if (message == null || !chat.optString("id").equals(message.optString("chatId"))) {
      throw Fail.missing();
    }
    if (!req.userId().equals(message.optString("senderId"))
        || "call".equals(message.optString("kind"))) {
      throw new Fail(403, "not_yours");
    }
    if (message.optString("recalledAt").isEmpty()) {
      long age = System.currentTimeMillis()
          - Instant.parse(message.optString("createdAt")).toEpochMilli();
      if (age >= RECALL_MS) throw new Fail(409, "recall_window_closed");
      State.put(message, "recalledAt", now());
      message.remove("body");
      files(req).remove(message.optString("id"));
    }
    return State.obj("recalled", true, "recalledAt", message.optString("recalledAt"));
  }

  /**
   * The customer blocks (or unblocks) the advisor: nothing more is sent either way and ringing or
   * running calls end. Support cannot be blocked, and only the customer blocks.
   */
  private static Object block(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    if (!"customer".equals(role) || support(chat)) throw new Fail(403, "cannot_block");
    Object value = req.body.opt("blocked");
    if (!(value instanceof Boolean)) throw Fail.bad("invalid_blocked");
    boolean blocked = (Boolean) value;
    State.put(chat, "blocked", blocked);
    if (blocked) {
      JSONArray calls = calls(req);
      for (int i = 0; i < calls.length(); i++) {
        JSONObject call = calls.optJSONObject(i);
        if (call != null && chat.optString("id").equals(call.optString("chatId")) && live(call)) {
          close(req, call, "ringing".equals(call.optString("status")) ? "declined" : "ended");
        }
      }
    }
    return State.obj("blocked", blocked);
  }

  /** A report with one of the known reasons; a second report of the same chat is the same one. */
  private static Object report(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    requireRole(req, chat);
    String reason = req.str("reason");
    boolean known = false;
    for (String value : REASONS) known |= value.equals(reason);
    if (!known) throw Fail.bad("invalid_reason");
    JSONArray reports = list(req, "reports");
    for (int i = 0; i < reports.length(); i++) {
      JSONObject report = reports.optJSONObject(i);
      if (chat.optString("id").equals(report.optString("chatId"))
          && req.userId().equals(report.optString("by"))) {
        State.put(report, "reason", reason);
        return State.obj("reported", true, "id", report.optString("id"));
      }
    }
    JSONObject report = State.obj("id", req.state.newId("report"), "chatId",
        chat.optString("id"), "by", req.userId(), "reason", reason, "createdAt", now());
    reports.put(report);
    return State.obj("reported", true, "id", report.optString("id"));
  }

  /**
   * The support assistant answers the customer's newest message in the support conversation
   * (AiText, from what was asked). It stays quiet when a newer message superseded this one, when
   * it already answered it ("nothing"), while staff replied in the last half hour ("human"), once
   * the day's allowance is used ("limit") or when the seed turns it off ("off"). Asking for a
   * person records a handoff.
   */
  private static Object assist(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    if (!"customer".equals(role) || !support(chat)) throw new Fail(403, "not_support");
    List<JSONObject> all = messagesOf(req, chat.optString("id"));
    JSONObject asked = null;
    long newestOwn = 0;
    long lastStaff = 0;
    JSONArray history = new JSONArray();
    for (JSONObject message : all) {
      if (req.str("messageId").equals(message.optString("id"))) asked = message;
      if ("customer".equals(message.optString("senderRole"))
          && message.optString("recalledAt").isEmpty()) {
        newestOwn = Math.max(newestOwn, message.optLong("seq"));
        history.put(State.obj("role", "user", "content",
            String.valueOf(req.local(message.opt("body")))));
      }
      if ("staff".equals(message.optString("senderRole"))) {
        lastStaff = Math.max(lastStaff, Instant.parse(message.optString("createdAt")).toEpochMilli());
      }
    }
    if (asked == null || !"customer".equals(asked.optString("senderRole"))
        || !"text".equals(asked.optString("kind"))) {
      throw Fail.missing();
    }
    if (!area(req).optBoolean("assistant", true)) return quiet("off");
    if (asked.optLong("seq") < newestOwn || !asked.optString("recalledAt").isEmpty()) {
      return quiet("superseded");
    }
    for (JSONObject message : all) {
      if (asked.optString("id").equals(message.optString("replyTo"))) return quiet("nothing");
    }
    if (System.currentTimeMillis() - lastStaff < HUMAN_MS) return quiet("human");
    String today = Instant.now().atOffset(ZoneOffset.UTC).toLocalDate().toString();
    int used = 0;
    JSONArray everything = messages(req);
    for (int i = 0; i < everything.length(); i++) {
      JSONObject message = everything.optJSONObject(i);
      if ("assistant".equals(message.optString("senderRole"))
          && req.userId().equals(message.optString("askedBy"))
          && message.optString("createdAt").startsWith(today)) {
        used++;
      }
    }
    if (used >= area(req).optInt("assistDailyLimit", 20)) return quiet("limit");
    String question = asked.optString("body");
    boolean handoff = false;
    for (String word : HUMAN_WORDS) {
      handoff |= question.toLowerCase(Locale.ROOT).contains(word);
    }
    if (history.length() > 0) history.remove(history.length() - 1);
    String answer = AiText.reply(req, "wuwu", question, history);
    if (handoff) {
      answer = req.t("已为你记录人工协助请求，接待人员上线后会在这里回复。",
          "已為你記錄人工協助請求，接待人員上線後會在這裡回覆。",
          "I've asked a staff member to help; they will reply here. ") + answer;
      State.put(chat, "handoffAt", now());
    }
    JSONObject reply = append(req, chat, "assistant", "assistant", "text");
    State.put(reply, "body", answer);
    State.put(reply, "replyTo", asked.optString("id"));
    State.put(reply, "askedBy", req.userId());
    return State.obj("assisted", true, "handoff", handoff, "reason", "assisted",
        "message", messageView(req, reply));
  }

  private static JSONObject quiet(String reason) {
    return State.obj("assisted", false, "handoff", false, "reason", reason);
  }

  // ── calls ────────────────────────────────────────────────────────────────────────────────

  /**
   * Places a call (ringing) from the caller's side to the other. The same requestKey gives back
   * the call it placed. Calls must be available (503), the conversation not blocked (403), and
   * neither side in another call (409). An advisor's call spends a paid booking of that channel
   * with time left (402); support calls are free and name no booking.
   */
  private static Object dial(Req req) {
    req.requireMember();
    sweep(req);
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    String media = req.str("media");
    if (!"audio".equals(media) && !"video".equals(media)) throw Fail.bad("invalid_media");
    String key = req.str("requestKey");
    if (key.length() < 8 || key.length() > 80) throw Fail.bad("invalid_request_key");
    JSONArray calls = calls(req);
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.optJSONObject(i);
      if (key.equals(call.optString("requestKey")) && req.userId().equals(call.optString("callerId"))
          && chat.optString("id").equals(call.optString("chatId"))) {
        return State.obj("call", callView(req, call), "iceServers", iceServers(req));
      }
    }
    if (!area(req).optBoolean("turnReady", true)) throw new Fail(503, "calls_unavailable");
    if (chat.optBoolean("blocked")) throw new Fail(403, "blocked");
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.optJSONObject(i);
      if (!live(call)) continue;
      // The customer takes one call at a time, and so does an advisor; the desk takes several.
      JSONObject other = State.find(conversations(req), "id", call.optString("chatId"));
      if (chat.optString("id").equals(call.optString("chatId")) || other != null
          && (chat.optString("customerId").equals(other.optString("customerId"))
          || !support(chat) && chat.optString("advisorId").equals(other.optString("advisorId")))) {
        throw new Fail(409, "busy");
      }
    }
    String bookingId = req.str("bookingId");
    if (support(chat)) {
      if (!bookingId.isEmpty()) throw Fail.bad("support_is_free");
    } else {
      JSONObject grant = null;
      for (JSONObject item : grants(req, chat)) {
        if (bookingId.equals(item.optString("bookingId")) && media.equals(item.optString("channel"))
            && item.optBoolean("canStart")) {
          grant = item;
        }
      }
      if (grant == null) throw new Fail(402, "no_call_access");
    }
    String time = now();
    JSONObject call = State.obj("id", req.state.newId("call"), "chatId", chat.optString("id"),
        "customerId", chat.optString("customerId"), "advisorId", chat.optString("advisorId"),
        "media", media, "status", "ringing", "callerRole", role, "callerId", req.userId(),
        "bookingId", bookingId, "requestKey", key, "version", 1, "lastSignal", 0,
        "createdAt", time, "ringingSince", time, "signals", new JSONArray());
    calls.put(call);
    return Reply.status(201, State.obj("call", callView(req, call), "iceServers", iceServers(req)));
  }

  /** The call and the other side's signals after ?after=<seq>, in order. */
  private static Object callState(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    JSONObject call = call(req, chat);
    sweep(req);
    long after = number(req.q("after", "0"), "invalid_cursor");
    JSONArray signals = new JSONArray();
    JSONArray stored = call.optJSONArray("signals");
    for (int i = 0; stored != null && i < stored.length(); i++) {
      JSONObject signal = stored.optJSONObject(i);
      if (signal.optLong("seq") > after && !side(role).equals(side(signal.optString("from")))) {
        signals.put(signal);
      }
    }
    return State.obj("call", callView(req, call), "signals", signals);
  }

  /**
   * One step of a call: accept or decline (the callee, while it rings), offer (the caller) or
   * answer (the callee) with an SDP text, ice with a candidate, connected (starts the clock once
   * both are through) and end (either side, at any time; ending a ringing call as its caller
   * makes it missed for the callee). A finished call answers 410 to everything but end.
   */
  private static Object callAction(Req req) {
    req.requireMember();
    JSONObject chat = chat(req);
    String role = requireRole(req, chat);
    JSONObject call = call(req, chat);
    sweep(req);
    String status = call.optString("status");
    boolean caller = side(role).equals(side(call.optString("callerRole")));
    String action = req.str("action");
    if (!"end".equals(action) && !live(call)) throw new Fail(410, "call_ended");
    switch (action) {
      case "accept":
        if (caller) throw new Fail(403, "not_callee");
        if (!"ringing".equals(status)) throw new Fail(409, "already_answered");
        State.put(call, "status", "connecting");
        State.put(call, "answeredAt", now());
        State.put(call, "calleeId", req.userId());
        bump(call);
        return State.obj("call", callView(req, call), "iceServers", iceServers(req));
      case "decline":
        if (caller) throw new Fail(403, "not_callee");
        if (!"ringing".equals(status)) throw new Fail(409, "already_answered");
        close(req, call, "declined");
        return State.obj("call", callView(req, call));
      case "offer":
      case "answer": {
        if (caller != "offer".equals(action)) throw new Fail(403, "wrong_side");
        String sdp = req.body.optString("sdp", "");
        if (!sdp.startsWith("v=0") || sdp.length() > 16_000) throw Fail.bad("invalid_sdp");
        if ("answer".equals(action) && "ringing".equals(status)) {
          throw new Fail(409, "not_answered");
        }
        signal(call, role, State.obj("type", action, "sdp", sdp));
        return State.obj("call", callView(req, call));
      }
      case "ice": {
        JSONObject candidate = req.body.optJSONObject("candidate");
        String line = candidate == null ? "" : candidate.optString("candidate", "");
        if (line.isEmpty() || line.length() > 1_000) throw Fail.bad("invalid_candidate");
        signal(call, role, State.obj("type", "ice", "candidate", State.obj(
            "sdpMid", candidate.optString("sdpMid", ""),
            "sdpMLineIndex", candidate.optInt("sdpMLineIndex"), "candidate", line)));
        return State.obj("call", callView(req, call));
      }
      case "connected":
        if ("ringing".equals(status)) throw new Fail(409, "not_answered");
        if ("connecting".equals(status)) {
          State.put(call, "status", "active");
          State.put(call, "connectedAt", now());
          if (!call.optString("bookingId").isEmpty()) {
            JSONObject usage = usage(req, call.optString("bookingId"));
            if (usage.optString("startedAt").isEmpty()) State.put(usage, "startedAt", now());
            State.put(call, "allowanceSeconds", Math.max(0, total(req, call.optString("bookingId"))
                - usage.optLong("usedSeconds")));
          }
          bump(call);
        }
        return State.obj("call", callView(req, call));
      case "end":
        if (live(call)) {
          String reason = req.str("reason");
          close(req, call, "ringing".equals(status) ? (caller ? "missed" : "declined")
              : "failed".equals(reason) ? "failed" : "ended");
        }
        return State.obj("call", callView(req, call));
      default:
        throw Fail.bad("invalid_action");
    }
  }

  /** Adds one signal from role's side with the call's next sequence number. */
  private static void signal(JSONObject call, String role, JSONObject signal) {
    long seq = call.optLong("lastSignal") + 1;
    State.put(call, "lastSignal", seq);
    State.put(signal, "seq", seq);
    State.put(signal, "from", role);
    call.optJSONArray("signals").put(signal);
  }

  /**
   * Ends a call with status: the time it ran is spent from its booking (at most what was left)
   * and a call record joins the conversation.
   */
  private static void close(Req req, JSONObject call, String status) {
    String time = now();
    State.put(call, "status", status);
    State.put(call, "endedAt", time);
    if (!call.optString("connectedAt").isEmpty() && !call.optString("bookingId").isEmpty()) {
      JSONObject usage = usage(req, call.optString("bookingId"));
      State.put(usage, "usedSeconds", usage.optLong("usedSeconds") + spent(call, Instant.now()));
    }
    bump(call);
    JSONObject chat = State.find(conversations(req), "id", call.optString("chatId"));
    if (chat != null) {
      JSONObject record = append(req, chat, call.optString("callerRole"),
          call.optString("callerId"), "call");
      State.put(record, "call", State.obj("id", call.optString("id"), "media",
          call.optString("media"), "status", status, "connectedAt",
          call.optString("connectedAt", null), "endedAt", time));
    }
  }

  /** Seconds a connected call has run by at, at most its allowance when it spends a booking. */
  private static long spent(JSONObject call, Instant at) {
    long seconds = Math.max(0, ChronoUnit.SECONDS.between(
        Instant.parse(call.optString("connectedAt")), at));
    return call.has("allowanceSeconds") ? Math.min(seconds, call.optLong("allowanceSeconds"))
        : seconds;
  }

  /**
   * Time moves calls on: one ringing (or answered but not connected) for a minute is missed (or
   * failed), one whose booked time ran out is ended. A seeded ringing call starts its minute now.
   */
  private static void sweep(Req req) {
    long now = System.currentTimeMillis();
    JSONArray calls = calls(req);
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.optJSONObject(i);
      if (call == null || !live(call)) continue;
      String status = call.optString("status");
      if ("ringing".equals(status)) {
        if (call.optString("ringingSince").isEmpty()) {
          JSONObject chat = State.find(conversations(req), "id", call.optString("chatId"));
          if (chat == null || role(req, chat, req.userId()) == null) continue;
          State.put(call, "ringingSince", now());
          if (call.optString("createdAt").isEmpty()) State.put(call, "createdAt", now());
        } else if (now - Instant.parse(call.optString("ringingSince")).toEpochMilli() >= RING_MS) {
          close(req, call, "missed");
        }
      } else if ("connecting".equals(status)) {
        if (now - Instant.parse(call.optString("answeredAt")).toEpochMilli() >= RING_MS) {
          close(req, call, "failed");
        }
      } else if (call.has("allowanceSeconds")
          && spent(call, Instant.ofEpochMilli(now)) >= call.optLong("allowanceSeconds")) {
        close(req, call, "ended");
      }
    }
  }

  /**
   * The call as both sides read it; billing tells how much booked time is left (none is needed
   * for support), and once connected when it runs out.
   */
  private static JSONObject callView(Req req, JSONObject call) {
    return State.obj("id", call.optString("id"), "chatId", call.optString("chatId"),
        "customerId", call.optString("customerId"), "media", call.optString("media"),
        "status", call.optString("status"), "callerRole", call.optString("callerRole"),
        "createdAt", call.optString("createdAt"),
        "connectedAt", call.optString("connectedAt", null),
        "endedAt", call.optString("endedAt", null), "billing", billing(req, call));
  }

  private static JSONObject billing(Req req, JSONObject call) {
    String bookingId = call.optString("bookingId");
    boolean required = !bookingId.isEmpty();
    long remaining = 0;
    Object expires = JSONObject.NULL;
    if (required) {
      long left = total(req, bookingId) - usage(req, bookingId).optLong("usedSeconds");
      if (!call.optString("connectedAt").isEmpty()) {
        Instant connected = Instant.parse(call.optString("connectedAt"));
        long allowance = call.optLong("allowanceSeconds");
        expires = connected.plusSeconds(allowance).toString();
        left = "active".equals(call.optString("status"))
            ? allowance - spent(call, Instant.now()) : left;
      }
      remaining = Math.max(0, left);
    }
    return State.obj("required", required, "bookingId", required ? bookingId : null,
        "canRenew", false, "version", call.optInt("version", 1), "secondsRemaining", remaining,
        "serverNow", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(),
        "expiresAt", expires);
  }

  private static void bump(JSONObject call) {
    State.put(call, "version", call.optInt("version", 1) + 1);
  }

  private static boolean live(JSONObject call) {
    if (call == null) return false;
    for (String status : LIVE) if (status.equals(call.optString("status"))) return true;
    return false;
  }

  private static JSONObject call(Req req, JSONObject chat) {
    JSONObject call = State.find(calls(req), "id", req.param("call"));
    if (call == null || !chat.optString("id").equals(call.optString("chatId"))) {
      throw Fail.missing();
    }
    return call;
  }

  /** The relay servers handed to both sides of a call (names, never fixed addresses). */
  private static JSONArray iceServers(Req req) {
    JSONArray servers = area(req).optJSONArray("iceServers");
    return servers == null ? new JSONArray() : servers;
  }

  // ── booked time ──────────────────────────────────────────────────────────────────────────

  /**
   * What the customer may use with this conversation's advisor: one grant per paid booking with
   * time left, for its channel (text, audio, video).
   */
  private static JSONObject access(Req req, JSONObject chat) {
    JSONArray grants = new JSONArray();
    for (JSONObject grant : grants(req, chat)) grants.put(grant);
    return State.obj("advisorId", chat.optString("advisorId"), "required", !support(chat),
        "grants", grants);
  }

  private static List<JSONObject> grants(Req req, JSONObject chat) {
    List<JSONObject> out = new ArrayList<>();
    if (support(chat)) return out;
    JSONArray bookings = req.state.list("consultations.bookings");
    for (int i = 0; i < bookings.length(); i++) {
      JSONObject booking = bookings.optJSONObject(i);
      if (booking == null || !"paid".equals(booking.optString("paymentStatus"))
          || "cancelled".equals(booking.optString("status"))
          || "refunded".equals(booking.optString("status"))
          || !chat.optString("customerId").equals(booking.optString("userId"))
          || !chat.optString("advisorId").equals(booking.optString("advisorId"))) {
        continue;
      }
      String id = booking.optString("id");
      String channel = booking.optString("serviceChannel");
      if (!"text".equals(channel) && !"audio".equals(channel) && !"video".equals(channel)) continue;
      JSONObject usage = usage(req, id);
      long left;
      if ("text".equals(channel)) {
        left = usage.optString("expiresAt").isEmpty() ? total(req, id)
            : ChronoUnit.SECONDS.between(Instant.now(), Instant.parse(usage.optString("expiresAt")));
      } else {
        left = total(req, id) - usage.optLong("usedSeconds");
      }
      if (left <= 0) continue;
      boolean calling = false;
      JSONArray calls = calls(req);
      for (int c = 0; c < calls.length(); c++) {
        calling |= live(calls.optJSONObject(c)) && id.equals(calls.optJSONObject(c).optString("bookingId"));
      }
      out.add(State.obj("bookingId", id, "channel", channel,
          "reference", booking.optString("reference"), "title", bookingTitle(req, booking),
          "secondsRemaining", left, "canStart", !calling,
          "startedAt", usage.optString("startedAt", null),
          "expiresAt", usage.optString("expiresAt", null)));
    }
    return out;
  }

  /** The text grant of the booking named, with time left; null when there is none. */
  private static JSONObject textGrant(Req req, JSONObject chat, String bookingId) {
    for (JSONObject grant : grants(req, chat)) {
      if ("text".equals(grant.optString("channel")) && bookingId.equals(grant.optString("bookingId"))) {
        return grant;
      }
    }
    return null;
  }

  /** Uploads name no booking: the text grant to spend, when exactly one has time left. */
  private static JSONObject onlyTextGrant(Req req, JSONObject chat) {
    JSONObject found = null;
    for (JSONObject grant : grants(req, chat)) {
      if (!"text".equals(grant.optString("channel"))) continue;
      if (found != null) throw new Fail(409, "several_text_bookings");
      found = grant;
    }
    return found;
  }

  /** The first text message or upload on a text booking starts its validity. */
  private static void startText(Req req, JSONObject grant) {
    JSONObject usage = usage(req, grant.optString("bookingId"));
    if (!usage.optString("startedAt").isEmpty()) return;
    Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    State.put(usage, "startedAt", start.toString());
    State.put(usage, "expiresAt", start.plusSeconds(total(req, grant.optString("bookingId"))).toString());
  }

  /**
   * A booking's whole time in seconds: the validity of a text rate (validHours) or the minutes of
   * a call rate, from its catalog project; the project's length when the rate names none.
   */
  private static long total(Req req, String bookingId) {
    JSONObject booking = State.find(req.state.list("consultations.bookings"), "id", bookingId);
    if (booking == null) return 0;
    JSONObject project = State.find(req.state.list("catalog.projects"), "id",
        booking.optString("projectId"));
    String channel = booking.optString("serviceChannel");
    JSONArray rates = project == null ? null : project.optJSONArray("serviceRates");
    for (int i = 0; rates != null && i < rates.length(); i++) {
      JSONObject rate = rates.optJSONObject(i);
      if (rate != null && channel.equals(rate.optString("channel"))) {
        return "text".equals(channel) ? rate.optLong("validHours", 72) * 3600
            : rate.optLong("minutes", 30) * 60;
      }
    }
    long minutes = project == null ? 30 : project.optLong("durationMinutes", 30);
    return "text".equals(channel) ? 72L * 3600 : minutes * 60;
  }

  /** What was used of a booking: startedAt, expiresAt (text), usedSeconds (calls). */
  private static JSONObject usage(Req req, String bookingId) {
    JSONObject all = area(req).optJSONObject("usage");
    if (all == null) {
      all = new JSONObject();
      State.put(area(req), "usage", all);
    }
    JSONObject usage = all.optJSONObject(bookingId);
    if (usage == null) {
      usage = new JSONObject();
      State.put(all, bookingId, usage);
    }
    return usage;
  }

  /** The booked project's title in the request's language, as the booking keeps it. */
  private static String bookingTitle(Req req, JSONObject booking) {
    JSONObject snapshot = booking.optJSONObject("projectSnapshot");
    JSONObject translations = snapshot == null ? null : snapshot.optJSONObject("translations");
    JSONObject local = translations == null ? null : translations.optJSONObject(req.locale);
    String title = local == null ? "" : local.optString("title");
    if (title.isEmpty() && snapshot != null) title = snapshot.optString("title");
    return title.isEmpty() ? booking.optString("projectTitle") : title;
  }

  // ── conversations and messages ───────────────────────────────────────────────────────────

  /**
   * The caller's role in a conversation: "customer", or "staff" / "advisor" for a member who
   * answers for its advisor; null when it is none of theirs.
   */
  private static String role(Req req, JSONObject chat, String userId) {
    if (userId.isEmpty()) return null;
    if (userId.equals(chat.optString("customerId"))) return "customer";
    JSONArray agents = list(req, "agents");
    for (int i = 0; i < agents.length(); i++) {
      JSONObject agent = agents.optJSONObject(i);
      JSONArray advisors = agent.optJSONArray("advisorIds");
      if (!userId.equals(agent.optString("userId")) || advisors == null) continue;
      for (int a = 0; a < advisors.length(); a++) {
        if (chat.optString("advisorId").equals(advisors.optString(a))) {
          return "support".equals(chat.optString("advisorId")) ? "staff" : "advisor";
        }
      }
    }
    return null;
  }

  /** A conversation that is not the caller's is as good as missing (404). */
  private static String requireRole(Req req, JSONObject chat) {
    String role = role(req, chat, req.userId());
    if (role == null) throw Fail.missing();
    return role;
  }

  /** Both ends of a call or a conversation: the customer's, or the advisor's (staff, advisor). */
  private static String side(String role) {
    return "customer".equals(role) ? "customer" : "agent";
  }

  private static JSONObject chat(Req req) {
    JSONObject chat = State.find(conversations(req), "id", req.param("id"));
    if (chat == null) throw Fail.missing();
    return chat;
  }

  private static boolean support(JSONObject chat) {
    return "support".equals(chat.optString("advisorId"));
  }

  private static JSONObject conversationOf(Req req, String customerId, String advisorId) {
    JSONArray all = conversations(req);
    for (int i = 0; i < all.length(); i++) {
      JSONObject chat = all.optJSONObject(i);
      if (customerId.equals(chat.optString("customerId"))
          && advisorId.equals(chat.optString("advisorId"))) {
        return chat;
      }
    }
    return null;
  }

  private static JSONObject newConversation(Req req, String customerId, String advisorId) {
    String time = now();
    JSONObject chat = State.obj("id", req.state.newId("chat"), "customerId", customerId,
        "advisorId", advisorId, "createdAt", time, "updatedAt", time, "lastSeq", 0,
        "customerRead", 0, "agentRead", 0, "blocked", false);
    conversations(req).put(chat);
    return chat;
  }

  /**
   * The conversation as userId sees it: the advisor's name and picture, the newest message in
   * short, and how many messages from the other side userId has not read.
   */
  private static JSONObject conversationView(Req req, JSONObject chat, String userId) {
    String advisorId = chat.optString("advisorId");
    JSONObject advisor = support(chat) ? null
        : State.find(req.state.list("catalog.consultants"), "id", advisorId);
    String name = support(chat) ? text(req, area(req).optJSONObject("support"), "name")
        : advisor == null ? "" : advisorText(req, advisor, "name");
    boolean customer = userId.equals(chat.optString("customerId"));
    long read = chat.optLong(customer ? "customerRead" : "agentRead");
    List<JSONObject> all = messagesOf(req, chat.optString("id"));
    int unread = 0;
    JSONObject last = null;
    for (JSONObject message : all) {
      last = message;
      boolean theirs = customer != "customer".equals(message.optString("senderRole"));
      if (theirs && message.optLong("seq") > read && message.optString("recalledAt").isEmpty()) {
        unread++;
      }
    }
    String lastKind = last == null ? "" : !last.optString("recalledAt").isEmpty() ? "recalled"
        : last.optString("kind");
    JSONObject customerRecord = req.state.member(chat.optString("customerId"));
    return State.obj("id", chat.optString("id"), "customerId", chat.optString("customerId"),
        "customerName", customerRecord == null ? "" : customerRecord.optString("displayName"),
        "advisorId", advisorId, "advisorName", name,
        "image", advisor == null ? "" : advisor.optString("image"),
        "lastKind", lastKind,
        "lastBody", "text".equals(lastKind) ? String.valueOf(req.local(last.opt("body"))) : "",
        "lastAt", last == null ? null : last.optString("createdAt"),
        "updatedAt", chat.optString("updatedAt"), "unread", unread,
        "customerRead", chat.optLong("customerRead"), "agentRead", chat.optLong("agentRead"));
  }

  private static String lastAt(Req req, JSONObject chat) {
    List<JSONObject> all = messagesOf(req, chat.optString("id"));
    return all.isEmpty() ? chat.optString("updatedAt") : all.get(all.size() - 1).optString("createdAt");
  }

  /**
   * A new message of kind in the conversation with its next sequence number; the sender has read
   * up to it.
   */
  private static JSONObject append(Req req, JSONObject chat, String role, String senderId,
                                   String kind) {
    long seq = chat.optLong("lastSeq") + 1;
    String time = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    State.put(chat, "lastSeq", seq);
    State.put(chat, "updatedAt", time);
    if ("customer".equals(role)) State.put(chat, "customerRead", seq);
    else if (!"assistant".equals(role)) State.put(chat, "agentRead", seq);
    JSONObject message = State.obj("id", req.state.newId("msg"), "chatId", chat.optString("id"),
        "seq", seq, "senderId", senderId, "senderRole", role, "kind", kind, "createdAt", time);
    messages(req).put(message);
    return message;
  }

  /** The name shown under a message: the member's, the advisor's, the desk's or Wuwu's. */
  private static String senderName(Req req, JSONObject chat, String role, String senderId) {
    if ("assistant".equals(role)) return text(req, area(req).optJSONObject("support"), "assistant");
    if ("advisor".equals(role)) {
      JSONObject advisor = State.find(req.state.list("catalog.consultants"), "id",
          chat.optString("advisorId"));
      return advisor == null ? "" : advisorText(req, advisor, "name");
    }
    if ("staff".equals(role)) {
      JSONObject agent = State.find(list(req, "agents"), "userId", senderId);
      Object name = agent == null ? null : agent.opt("name");
      return name instanceof JSONObject ? String.valueOf(req.local(name))
          : text(req, area(req).optJSONObject("support"), "name");
    }
    JSONObject member = req.state.member(senderId);
    return member == null ? "" : member.optString("displayName");
  }

  /**
   * A message as both sides read it, in the request's language where the seed wrote it in three,
   * with its sender's name and without its request key or who asked the assistant.
   */
  private static JSONObject messageView(Req req, JSONObject message) {
    JSONObject view = req.localObject(message);
    JSONObject chat = State.find(conversations(req), "id", message.optString("chatId"));
    State.put(view, "senderName", chat == null ? "" : senderName(req, chat,
        message.optString("senderRole"), message.optString("senderId")));
    view.remove("requestKey");
    view.remove("askedBy");
    view.remove("size");
    if (!view.optString("recalledAt").isEmpty()) {
      view.remove("body");
      view.remove("mime");
      view.remove("durationMs");
    }
    return view;
  }

  private static JSONObject byKey(Req req, JSONObject chat, String key) {
    for (JSONObject message : messagesOf(req, chat.optString("id"))) {
      if (key.equals(message.optString("requestKey"))
          && req.userId().equals(message.optString("senderId"))) {
        return message;
      }
    }
    return null;
  }

  /** The conversation's messages in sequence order. */
  private static List<JSONObject> messagesOf(Req req, String chatId) {
    List<JSONObject> out = new ArrayList<>();
    JSONArray all = messages(req);
    for (int i = 0; i < all.length(); i++) {
      JSONObject message = all.optJSONObject(i);
      if (message != null && chatId.equals(message.optString("chatId"))) out.add(message);
    }
    out.sort((a, b) -> Long.compare(a.optLong("seq"), b.optLong("seq")));
    return out;
  }

  // ── small helpers ────────────────────────────────────────────────────────────────────────

  private static JSONObject area(Req req) { return req.state.area("chat"); }

  private static JSONArray list(Req req, String name) { return req.state.list("chat." + name); }

  private static JSONArray conversations(Req req) { return list(req, "conversations"); }

  private static JSONArray messages(Req req) { return list(req, "messages"); }

  private static JSONArray calls(Req req) { return list(req, "calls"); }

  /** Uploaded bytes by message id, as base64. */
  private static JSONObject files(Req req) {
    JSONObject files = area(req).optJSONObject("files");
    if (files == null) {
      files = new JSONObject();
      State.put(area(req), "files", files);
    }
    return files;
  }

  private static JSONObject activeAdvisor(Req req, String advisorId) {
    JSONObject advisor = State.find(req.state.list("catalog.consultants"), "id", advisorId);
    return advisor != null && advisor.optBoolean("active") && advisorId.matches(ID) ? advisor : null;
  }

  /** A field of the seed's localized texts ({zh, tw, en}) in the request's language. */
  private static String text(Req req, JSONObject owner, String field) {
    Object value = owner == null ? null : owner.opt(field);
    return value == null ? "" : String.valueOf(req.local(value));
  }

  /** An advisor's field from the catalog, in the request's language where it is translated. */
  private static String advisorText(Req req, JSONObject advisor, String field) {
    JSONObject translations = advisor.optJSONObject("translations");
    JSONObject local = translations == null ? null : translations.optJSONObject(req.locale);
    String value = local == null ? "" : local.optString(field);
    return value.isEmpty() ? advisor.optString(field) : value;
  }

  private static long number(String value, String code) {
    try {
      long parsed = Long.parseLong(value);
      if (parsed < 0) throw Fail.bad(code);
      return parsed;
    } catch (NumberFormatException bad) {
      throw Fail.bad(code);
    }
  }

  private static String now() {
    return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
  }

  private static String base(String mime) {
    int cut = mime.indexOf(';');
    return (cut < 0 ? mime : mime.substring(0, cut)).trim().toLowerCase(Locale.ROOT);
  }

  /** "image", "video" or "audio" for the types the inbox takes, else null. */
  private static String kind(String mime) {
    switch (mime) {
      case "image/jpeg": case "image/png": case "image/webp": case "image/gif": return "image";
      case "video/mp4": case "video/quicktime": case "video/webm": return "video";
      case "audio/mp4": case "audio/ogg": case "audio/webm": case "audio/mpeg": return "audio";
      default: return null;
    }
  }

  /** Whether the leading bytes are those of the type (the same marks the app checks). */
  private static boolean recognised(String mime, byte[] bytes) {
    String head = new String(bytes, 0, Math.min(12, bytes.length), StandardCharsets.ISO_8859_1);
    int b0 = bytes[0] & 0xff, b1 = bytes[1] & 0xff, b2 = bytes[2] & 0xff, b3 = bytes[3] & 0xff;
    switch (mime) {
      case "image/jpeg": return b0 == 0xff && b1 == 0xd8 && b2 == 0xff;
      case "image/png": return b0 == 0x89 && head.startsWith("PNG", 1);
      case "image/webp": return head.startsWith("RIFF") && head.startsWith("WEBP", 8);
      case "image/gif": return head.startsWith("GIF87a") || head.startsWith("GIF89a");
      case "video/mp4": case "video/quicktime": case "audio/mp4": return head.startsWith("ftyp", 4);
      case "video/webm": case "audio/webm": return b0 == 0x1a && b1 == 0x45 && b2 == 0xdf && b3 == 0xa3;
      case "audio/ogg": return head.startsWith("OggS");
      case "audio/mpeg": return head.startsWith("ID3") || b0 == 0xff && (b1 & 0xe0) == 0xe0;
      default: return false;
    }
  }
}
