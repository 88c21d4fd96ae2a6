/*
 * Stand-in routes for the account and settings screens (part of the app.example stand-in, see
 * StandIn): member sign-in and registration with the emailed device code, password recovery,
 * the session and its sign-out, password change, trusted devices, account deletion, Google's
 * return exchange and the biometric app key (/api/member-auth/...), the staff session; the
 * profile page and its pictures, the birth profile, push devices and their switches, the widget
 * token and AI memory. Accounts live in the seed's "members" (password checked as stored there,
 * trusted devices under "devices"), birth profiles in the shared "birthProfiles" area keyed by
 * userId; everything else is under the "account" area: open code challenges, the mail outbox,
 * Google attempts, app keys, profiles, images, push devices, widget tokens and AI memory. Codes
 * are random six-digit numbers "emailed" by writing them to the outbox and to stderr
 * ("stand-in: mail to ..."). The legal pages (/privacy, /terms, /refund-policy, /support) are
 * served as the site's HTML from the seed's "legal" area.
 */
package vip.wuven.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountRoutes {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Pattern EMAIL =
      Pattern.compile("^[A-Z0-9_'+\\-.]*[A-Z0-9_+-]@([A-Z0-9][A-Z0-9\\-]*\\.)+[A-Z]{2,}$",
          Pattern.CASE_INSENSITIVE);
  /** A code lives ten minutes; a new one may be asked for after a minute, twice. */
  private static final int CODE_SECONDS = 600;
  private static final int RESEND_SECONDS = 60;
  private static final int SENDS = 2;
  /** Wrong codes allowed before a challenge locks. */
  private static final int ATTEMPTS = 5;

  private AccountRoutes() {}

  public static void register(Routes routes) {
    routes.post("/api/member-auth/session", AccountRoutes::signIn);
    routes.get("/api/member-auth/session", AccountRoutes::session);
    routes.delete("/api/member-auth/session", AccountRoutes::signOut);
    routes.post("/api/member-auth/register", AccountRoutes::registration);
    routes.post("/api/member-auth/device/verify", AccountRoutes::verify);
    routes.post("/api/member-auth/device/resend", AccountRoutes::resend);
    routes.post("/api/member-auth/recover", AccountRoutes::recover);
    routes.post("/api/member-auth/recover/confirm", AccountRoutes::recoverConfirm);
    routes.get("/api/member-auth/password", req -> State.obj("hasPassword",
        !req.requireMember().optString("password").isEmpty()));
    routes.post("/api/member-auth/password", AccountRoutes::changePassword);
    routes.get("/api/member-auth/devices", AccountRoutes::devices);
    routes.delete("/api/member-auth/devices/{id}", AccountRoutes::removeDevice);
    routes.get("/api/member-auth/account", AccountRoutes::account);
    routes.delete("/api/member-auth/account", AccountRoutes::deleteAccount);
    routes.get("/api/member-auth/google", req -> State.obj("enabled", true,
        "androidNonceBridge", true));
    routes.post("/api/member-auth/google/android-start", AccountRoutes::googleStart);
    routes.post("/api/member-auth/google/android-exchange", AccountRoutes::googleExchange);
    routes.post("/api/member-auth/app-key", AccountRoutes::createKey);
    routes.post("/api/member-auth/app-key/exchange", AccountRoutes::keyExchange);
    routes.delete("/api/member-auth/app-key", AccountRoutes::revokeKey);
    routes.delete("/api/staff-auth/session", req -> State.obj("authenticated", false));
    routes.get("/api/member-profile",
        req -> State.obj("profile", profile(req, req.requireMember())));
    routes.put("/api/member-profile", AccountRoutes::saveProfile);
    routes.post("/api/member-profile/image", AccountRoutes::uploadImage);
    routes.get("/api/member-profile/image/{id}", AccountRoutes::image);
    routes.get("/api/birth-profile", req -> State.obj("profile",
        birth(req, req.requireMember().optString("userId"))));
    routes.put("/api/birth-profile", AccountRoutes::saveBirth);
    routes.post("/api/push/devices", AccountRoutes::registerPush);
    routes.post("/api/push/preferences", AccountRoutes::pushPreferences);
    routes.delete("/api/push/devices", AccountRoutes::stopPush);
    routes.post("/api/app/widget-token", AccountRoutes::widgetToken);
    routes.delete("/api/app/widget-token", AccountRoutes::dropWidgetToken);
    routes.get("/api/me/ai-memory", req -> aiMemory(req, req.requireMember()));
    routes.put("/api/me/ai-memory", AccountRoutes::saveAiMemory);
    for (String page : new String[] {"privacy", "terms", "refund-policy", "support"}) {
      routes.get("/" + page, req -> legal(req, page));
    }
  }

  // ── for tests and the start: the mail the stand-in "sent" ──────────────────────────────────

  /** The newest code mailed to email (any purpose), or "" when none was sent. */
  public static String lastCode(String email) {
    JSONArray outbox = StandIn.state().list("account.outbox");
    for (int i = outbox.length() - 1; i >= 0; i--) {
      JSONObject mail = outbox.optJSONObject(i);
      if (mail != null && mail.optString("to").equalsIgnoreCase(email.trim())) {
        return mail.optString("code");
      }
    }
    return "";
  }

  private static void mail(Req req, String to, String purpose, String code) {
    req.state.list("account.outbox").put(State.obj("to", to, "purpose", purpose, "code", code,
        "at", Instant.now().toString()));
    System.err.println("stand-in: mail to " + to + " (" + purpose + "): code " + code);
  }

  // ── sign-in, registration and the device code ──────────────────────────────────────────────

  /** Password sign-in: a trusted device enters at once, a new one gets an emailed code. */
  private static Object signIn(Req req) {
    String login = req.str("email").toLowerCase(Locale.ROOT);
    JSONObject member = null;
    for (Object item : iterable(req.state.list("members"))) {
      JSONObject candidate = (JSONObject) item;
      if (login.equalsIgnoreCase(candidate.optString("email"))
          || login.equalsIgnoreCase(candidate.optString("loginName"))) {
        member = candidate;
      }
    }
    String password = member == null ? "" : member.optString("password");
    if (member == null || password.isEmpty() || !password.equals(req.body.optString("password"))) {
      throw new Fail(401, "invalid_credentials");
    }
    String device = req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    if (!device.isEmpty() && trusted(member, device) != null) {
      return enter(req, member);
    }
    return challenge(req, "device", member.optString("email"), member.optString("userId"), null);
  }

  /** Registration: checks the form, then sends the code that confirms the address. */
  private static Object registration(Req req) {
    String name = req.str("displayName");
    String email = req.str("email").toLowerCase(Locale.ROOT);
    String password = req.body.optString("password");
    if (name.isEmpty() || name.length() > 80 || !EMAIL.matcher(email).matches()) {
      throw Fail.bad("invalid_request");
    }
    if (!strong(password)) throw Fail.bad("invalid_password");
    if (byEmail(req, email) != null) throw new Fail(409, "email_in_use");
    JSONObject pending = State.obj("displayName", name, "email", email, "password", password,
        "locale", req.locale);
    return challenge(req, "register", email, "", pending);
  }

  /**
   * Opens a code challenge for this device (giving the app a device cookie when it has none) and
   * answers device_verification_required with its timing.
   */
  private static Reply challenge(Req req, String purpose, String email, String userId,
                                 JSONObject pending) {
    String device = req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    boolean fresh = device.isEmpty();
    if (fresh) device = State.hex(32);
    long now = System.currentTimeMillis();
    String id = State.hex(16);
    String code = code();
    JSONObject open = State.obj("id", id, "purpose", purpose, "email", email, "userId", userId,
        "device", sha256(device), "code", code, "expiresAt", now + CODE_SECONDS * 1000L,
        "resendAt", now + RESEND_SECONDS * 1000L, "sendsLeft", SENDS, "attemptsLeft", ATTEMPTS,
        "pending", pending);
    req.state.list("account.challenges").put(open);
    mail(req, email, purpose, code);
    Reply reply = Reply.status(403, State.obj("code", "device_verification_required",
        "error", req.t("请输入邮箱验证码", "請輸入電子郵件驗證碼", "Enter the emailed code"),
        "challengeId", id, "maskedEmail", mask(email), "expiresIn", CODE_SECONDS,
        "resendIn", RESEND_SECONDS, "sendsLeft", SENDS));
    return fresh ? reply.cookie(State.DEVICE_COOKIE, device, 400L * 24 * 60 * 60) : reply;
  }

  /** The open challenge the request names, checked for time and device. */
  private static JSONObject openChallenge(Req req) {
    JSONObject open = State.find(req.state.list("account.challenges"), "id",
        req.str("challengeId"));
    if (open == null) throw new Fail(404, "challenge_not_found");
    String device = req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    if (device.isEmpty() || !sha256(device).equals(open.optString("device"))) {
      throw new Fail(403, "device_required");
    }
    if (open.optInt("attemptsLeft") <= 0) throw new Fail(423, "challenge_locked");
    if (System.currentTimeMillis() >= open.optLong("expiresAt")) {
      throw new Fail(410, "challenge_expired");
    }
    return open;
  }

  private static Object verify(Req req) {
    JSONObject open = openChallenge(req);
    if (!open.optString("code").equals(req.str("code"))) {
      int left = open.optInt("attemptsLeft") - 1;
      State.put(open, "attemptsLeft", left);
      Reply wrong = Reply.error(400, "invalid_code");
      State.put(wrong.json, "attemptsLeft", left);
      return wrong;
    }
    State.remove(req.state.list("account.challenges"), "id", open.optString("id"));
    JSONObject member;
    if ("register".equals(open.optString("purpose"))) {
      JSONObject pending = open.optJSONObject("pending");
      if (byEmail(req, pending.optString("email")) != null) throw new Fail(409, "email_in_use");
      member = State.copy(pending);
      State.put(member, "userId", req.state.newId("member:" + slug(pending.optString("email"))));
      State.put(member, "createdAt", Instant.now().toString());
      req.state.list("members").put(member);
    } else {
      member = req.state.member(open.optString("userId"));
      if (member == null) throw new Fail(404, "challenge_not_found");
    }
    trust(req, member);
    return enter(req, member);
  }

  private static Object resend(Req req) {
    JSONObject open = openChallenge(req);
    long now = System.currentTimeMillis();
    if (open.optInt("sendsLeft") <= 0) throw new Fail(429, "resend_exhausted");
    if (now < open.optLong("resendAt")) {
      Reply soon = Reply.error(429, "resend_too_soon");
      State.put(soon.json, "retryIn", (open.optLong("resendAt") - now + 999) / 1000);
      return soon;
    }
    String code = code();
    State.put(open, "code", code);
    State.put(open, "sendsLeft", open.optInt("sendsLeft") - 1);
    State.put(open, "resendAt", now + RESEND_SECONDS * 1000L);
    State.put(open, "expiresAt", now + CODE_SECONDS * 1000L);
    State.put(open, "attemptsLeft", ATTEMPTS);
    mail(req, open.optString("email"), open.optString("purpose"), code);
    return State.obj("challengeId", open.optString("id"),
        "maskedEmail", mask(open.optString("email")), "sendsLeft", open.optInt("sendsLeft"),
        "resendIn", RESEND_SECONDS, "expiresIn", CODE_SECONDS);
  }

  /** Signs the member in on this device and answers with the public member. */
  private static Reply enter(Req req, JSONObject member) {
    JSONObject seen = trusted(member, req.cookies.getOrDefault(State.DEVICE_COOKIE, ""));
    if (seen != null) State.put(seen, "lastSeenAt", Instant.now().toString());
    return CoreRoutes.signIn(req, member.optString("userId"), Reply.ok(State.obj(
        "authenticated", true, "user", CoreRoutes.publicMember(req, member))));
  }

  // ── recovery ───────────────────────────────────────────────────────────────────────────────

  /** Sends a recovery code when the address has an account; the answer is the same either way. */
  private static Object recover(Req req) {
    String email = req.str("email").toLowerCase(Locale.ROOT);
    if (!EMAIL.matcher(email).matches()) throw Fail.bad("invalid_request");
    JSONObject member = byEmail(req, email);
    if (member != null) {
      JSONArray open = req.state.list("account.recoveries");
      State.remove(open, "email", email);
      String code = code();
      open.put(State.obj("email", email, "userId", member.optString("userId"), "code", code,
          "expiresAt", System.currentTimeMillis() + CODE_SECONDS * 1000L,
          "attemptsLeft", ATTEMPTS));
      mail(req, email, "recover", code);
    }
    return State.obj("sent", true, "expiresIn", CODE_SECONDS, "resendIn", RESEND_SECONDS);
  }

  private static Object recoverConfirm(Req req) {
    String email = req.str("email").toLowerCase(Locale.ROOT);
    JSONArray open = req.state.list("account.recoveries");
    JSONObject recovery = State.find(open, "email", email);
    if (recovery == null || System.currentTimeMillis() >= recovery.optLong("expiresAt")
        || recovery.optInt("attemptsLeft") <= 0) {
      throw Fail.bad("recovery_invalid");
    }
    if (!recovery.optString("code").equals(req.str("code"))) {
      State.put(recovery, "attemptsLeft", recovery.optInt("attemptsLeft") - 1);
      throw Fail.bad("recovery_invalid");
    }
    String password = req.body.optString("password");
    if (!strong(password)) throw Fail.bad("invalid_password");
    JSONObject member = req.state.member(recovery.optString("userId"));
    if (member == null) throw Fail.bad("recovery_invalid");
    State.remove(open, "email", email);
    State.put(member, "password", password);
    // A reset closes every session and forgets the trusted devices, as a password change does.
    req.state.signOutEverywhere(member.optString("userId"));
    State.put(member, "devices", new JSONArray());
    return State.obj("reset", true);
  }

  // ── the session ────────────────────────────────────────────────────────────────────────────

  /** Whether the cookie signs someone in, and the token a sign-out must echo. */
  private static Object session(Req req) {
    JSONObject answer = State.obj("authenticated", req.member != null,
        "logoutSession", req.member == null ? "none" : sha256(req.token));
    return req.member == null ? answer : State.put(answer, "user", State.obj("userId", req.userId()));
  }

  /** Signs out; a stated expectedLogoutSession must still be this request's session. */
  private static Object signOut(Req req) {
    String expected = req.str("expectedLogoutSession");
    String actual = req.member == null ? "none" : sha256(req.token);
    if (!expected.isEmpty() && !expected.equals(actual)) {
      throw new Fail(409, "session_changed", req.t("登录状态已变化，请刷新后重试。",
          "登入狀態已變化，請重新整理後再試。", "Your sign-in changed. Refresh and try again."));
    }
    return CoreRoutes.signOut(req, Reply.ok(State.obj("authenticated", false)));
  }

  // ── password and trusted devices ──────────────────────────────────────────────────────────

  private static Object changePassword(Req req) {
    if (req.member == null) throw new Fail(401, "authentication_required");
    JSONObject member = req.member;
    String current = req.body.optString("currentPassword");
    String next = req.body.optString("newPassword");
    if (member.optString("password").isEmpty() || !member.optString("password").equals(current)) {
      throw Fail.bad("invalid_current_password");
    }
    if (!strong(next)) throw Fail.bad("invalid_password");
    if (next.equals(current)) throw Fail.bad("password_unchanged");
    State.put(member, "password", next);
    // Other devices are signed out and must verify again; this one keeps going with a new session.
    String userId = member.optString("userId");
    req.state.signOutEverywhere(userId);
    JSONObject here = trusted(member, req.cookies.getOrDefault(State.DEVICE_COOKIE, ""));
    JSONArray kept = new JSONArray();
    if (here != null) kept.put(here);
    State.put(member, "devices", kept);
    return CoreRoutes.signIn(req, userId, Reply.ok(State.obj("passwordChanged", true)));
  }

  private static Object devices(Req req) {
    JSONObject member = req.requireMember();
    String here = sha256(req.cookies.getOrDefault(State.DEVICE_COOKIE, ""));
    JSONArray out = new JSONArray();
    for (Object item : iterable(member.optJSONArray("devices"))) {
      JSONObject device = (JSONObject) item;
      out.put(State.obj("id", device.optString("id"), "label", device.optString("label"),
          "current", here.equals(device.optString("id")),
          "lastSeenAt", device.optString("lastSeenAt")));
    }
    return State.obj("devices", out, "verification", "email");
  }

  private static Object removeDevice(Req req) {
    JSONObject member = req.requireMember();
    JSONArray devices = member.optJSONArray("devices");
    String id = req.param("id");
    if (devices == null || State.remove(devices, "id", id) == 0) {
      throw new Fail(404, "not_found", req.t("找不到这台设备。", "找不到這台裝置。",
          "That device was not found."));
    }
    String here = sha256(req.cookies.getOrDefault(State.DEVICE_COOKIE, ""));
    if (here.equals(id)) {
      return CoreRoutes.signOut(req, Reply.ok(State.obj("removed", true, "signedOut", true)));
    }
    return State.obj("removed", true, "signedOut", false);
  }

  /** The trusted-device record of this device cookie, or null. */
  private static JSONObject trusted(JSONObject member, String deviceCookie) {
    JSONArray devices = member.optJSONArray("devices");
    return devices == null || deviceCookie.isEmpty() ? null
        : State.find(devices, "id", sha256(deviceCookie));
  }

  /** Adds this request's device to the member's trusted devices. */
  private static void trust(Req req, JSONObject member) {
    String cookie = req.cookies.getOrDefault(State.DEVICE_COOKIE, "");
    if (cookie.isEmpty() || trusted(member, cookie) != null) return;
    JSONArray devices = member.optJSONArray("devices");
    if (devices == null) {
      devices = new JSONArray();
      State.put(member, "devices", devices);
    }
    String now = Instant.now().toString();
    devices.put(State.obj("id", sha256(cookie), "label", label(req), "createdAt", now,
        "lastSeenAt", now));
  }

  /** A device label from the app's User-Agent, e.g. "WuvenAndroid/1.2.0" gives "Android". */
  private static String label(Req req) {
    String agent = req.header("user-agent");
    return agent.contains("Android") ? "Android" : agent.isEmpty() ? "Device" : agent;
  }

  // ── account deletion ───────────────────────────────────────────────────────────────────────

  private static Object account(Req req) {
    JSONObject member = req.requireMember();
    return State.obj("hasPassword", !member.optString("password").isEmpty(),
        "walletMinor", WalletRoutes.available(req.state, member.optString("userId")),
        "blocked", JSONObject.NULL, "blockedMessage", JSONObject.NULL);
  }

  private static Object deleteAccount(Req req) {
    if (req.member == null) throw new Fail(401, "authentication_required");
    JSONObject member = req.member;
    String password = member.optString("password");
    if (!password.isEmpty() && !password.equals(req.body.optString("password"))) {
      throw Fail.bad("invalid_current_password");
    }
    String userId = member.optString("userId");
    if (WalletRoutes.available(req.state, userId) > 0 && !req.body.optBoolean("acceptBalance")) {
      throw new Fail(409, "balance_not_acknowledged");
    }
    Reply reply = CoreRoutes.signOut(req, Reply.ok(State.obj("deleted", true)));
    req.state.signOutEverywhere(userId);
    State.remove(req.state.list("members"), "userId", userId);
    req.state.area("birthProfiles").remove(userId);
    for (String area : new String[] {"profiles", "push", "widgetTokens", "aiMemory"}) {
      JSONObject kept = req.state.area("account").optJSONObject(area);
      if (kept != null) kept.remove(userId);
    }
    State.remove(req.state.list("account.appKeys"), "userId", userId);
    return reply;
  }

  // ── Google's return and the biometric app key ─────────────────────────────────────────────

  /** Starts a Google attempt: a state, a nonce for the ID token and the verifier's hash. */
  private static Object googleStart(Req req) {
    if (!req.str("verifierHash").matches("[a-f0-9]{64}")) throw Fail.bad("invalid_request");
    String state = State.hex(32);
    String nonce = "wuven-android-v1-" + State.hex(32);
    req.state.list("account.google").put(State.obj("state", state, "nonce", nonce,
        "verifierHash", req.str("verifierHash"), "packageName", req.str("packageName"),
        "expiresAt", System.currentTimeMillis() + 300_000L));
    return State.obj("state", state, "nonce", nonce, "expiresIn", 300);
  }

  /**
   * Exchanges Google's ID token for a session: the attempt must be open, the verifier must hash to
   * what the start sent and the token must carry the attempt's nonce. The token's verified email
   * finds the member (linking Google to an account with that email) or makes a new one.
   */
  private static Object googleExchange(Req req) {
    JSONArray attempts = req.state.list("account.google");
    JSONObject attempt = State.find(attempts, "state", req.str("state"));
    if (attempt == null || System.currentTimeMillis() >= attempt.optLong("expiresAt")
        || !sha256(req.str("verifier")).equals(attempt.optString("verifierHash"))) {
      throw Fail.bad("google_challenge_invalid");
    }
    State.remove(attempts, "state", attempt.optString("state"));
    JSONObject token = idToken(req.str("credential"));
    if (token == null || !attempt.optString("nonce").equals(token.optString("nonce"))
        || token.optString("sub").isEmpty()) {
      throw Fail.bad("google_token_invalid");
    }
    String email = token.optString("email").toLowerCase(Locale.ROOT);
    if (!token.optBoolean("email_verified") || !EMAIL.matcher(email).matches()) {
      throw new Fail(403, "google_email_unverified");
    }
    JSONObject member = State.find(req.state.list("members"), "googleSub", token.optString("sub"));
    if (member == null) member = byEmail(req, email);
    if (member == null) {
      member = State.obj("userId", req.state.newId("member:" + slug(email)), "email", email,
          "displayName", token.optString("name", email.substring(0, email.indexOf('@'))),
          "locale", req.locale, "createdAt", Instant.now().toString());
      req.state.list("members").put(member);
    }
    State.put(member, "googleSub", token.optString("sub"));
    trust(req, member);
    return enter(req, member);
  }

  /** The payload of a three-part token, or null when it is not one. */
  private static JSONObject idToken(String credential) {
    String[] parts = credential.split("\\.", -1);
    if (parts.length != 3) return null;
    try {
      return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]),
          StandardCharsets.UTF_8));
    } catch (Exception broken) {
      return null;
    }
  }

  /** Makes a biometric app key for the signed-in member on this device. */
  private static Object createKey(Req req) {
    JSONObject member = req.requireMember();
    String keyId = State.hex(16);
    String secret = State.hex(32);
    req.state.list("account.appKeys").put(State.obj("keyId", keyId,
        "userId", member.optString("userId"), "secret", sha256(secret),
        "deviceId", req.str("deviceId"), "label", req.str("deviceLabel")));
    return Reply.status(201, State.obj("keyId", keyId, "secret", secret));
  }

  /** Signs in with an app key's secret, which is replaced by a new one each time. */
  private static Object keyExchange(Req req) {
    JSONArray keys = req.state.list("account.appKeys");
    JSONObject key = State.find(keys, "keyId", req.str("keyId"));
    if (key == null || !key.optString("secret").equals(sha256(req.str("secret")))
        || !key.optString("deviceId").equals(req.str("deviceId"))) {
      throw new Fail(401, "invalid");
    }
    JSONObject member = req.state.member(key.optString("userId"));
    if (member == null) {
      State.remove(keys, "keyId", key.optString("keyId"));
      throw new Fail(401, "invalid");
    }
    String secret = State.hex(32);
    State.put(key, "secret", sha256(secret));
    Reply reply = enter(req, member);
    State.put(reply.json, "secret", secret);
    return reply;
  }

  private static Object revokeKey(Req req) {
    JSONObject member = req.requireMember();
    JSONArray keys = req.state.list("account.appKeys");
    JSONObject key = State.find(keys, "keyId", req.str("keyId"));
    if (key == null || !member.optString("userId").equals(key.optString("userId"))) {
      throw Fail.missing();
    }
    State.remove(keys, "keyId", key.optString("keyId"));
    return State.obj("revoked", true);
  }

  // ── the profile page and its pictures ──────────────────────────────────────────────────────

  /** Profile fields the member may change with a PUT. */
  private static final String[] PROFILE_FIELDS =
      {"displayName", "bio", "region", "avatar", "cover"};
  private static final Pattern PICTURE = Pattern.compile(
      "|pet:(landy|heidi|pri)|room:(landy|heidi|pri)|wuwu:(eastern|western):[0-9]{1,2}"
          + "|photo:[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");

  /** The member's stored profile record (created from the account at revision 0). */
  private static JSONObject profileRecord(Req req, JSONObject member) {
    JSONObject profiles = child(req.state.area("account"), "profiles");
    String userId = member.optString("userId");
    JSONObject profile = profiles.optJSONObject(userId);
    if (profile == null) {
      profile = State.obj("displayName", member.optString("displayName"), "bio", "",
          "region", "", "avatar", "", "cover", "", "showSign", true, "tags", new JSONArray(),
          "revision", 0);
      State.put(profiles, userId, profile);
    }
    return profile;
  }

  /** The profile as the app reads it, with the star sign of the saved birth date (0 Capricorn). */
  private static JSONObject profile(Req req, JSONObject member) {
    JSONObject out = State.copy(profileRecord(req, member));
    JSONObject birth = birth(req, member.optString("userId"));
    State.put(out, "sign", birth == null ? JSONObject.NULL
        : String.valueOf(sign(birth.optString("birthDate"))));
    return out;
  }

  /** Tropical sign index from an ISO date, counted from Capricorn (0) to Sagittarius (11). */
  static int sign(String isoDate) {
    java.time.LocalDate date = java.time.LocalDate.parse(isoDate);
    int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    int month = date.getMonthValue();
    // The sign that begins in month m (Aquarius in January) has index m; earlier days belong to
    // the one before.
    int index = date.getDayOfMonth() >= starts[month - 1] ? month : month - 1;
    return index % 12;
  }

  private static Object saveProfile(Req req) {
    JSONObject member = req.requireMember();
    JSONObject profile = profileRecord(req, member);
    if (req.body.optLong("expectedRevision", -1) != profile.optLong("revision")) {
      throw new Fail(409, "profile_changed");
    }
    String name = req.str("displayName");
    if (name.isEmpty() || name.length() > 40 || name.contains("@")
        || req.str("bio").length() > 80 || req.str("region").length() > 30
        || !PICTURE.matcher(req.str("avatar")).matches()
        || !PICTURE.matcher(req.str("cover")).matches()) {
      throw new Fail(422, "invalid_profile");
    }
    JSONArray tags = req.body.optJSONArray("tags");
    if (tags == null || tags.length() > 5) throw new Fail(422, "invalid_profile");
    for (String field : PROFILE_FIELDS) State.put(profile, field, req.str(field));
    State.put(profile, "showSign", req.body.optBoolean("showSign", true));
    State.put(profile, "tags", tags);
    State.put(profile, "revision", profile.optLong("revision") + 1);
    State.put(member, "displayName", name);
    return State.obj("profile", profile(req, member));
  }

  /** Stores an uploaded JPEG as the avatar or cover at once, raising the revision by one. */
  private static Object uploadImage(Req req) {
    JSONObject member = req.requireMember();
    String kind = req.q("kind", "");
    if (!kind.equals("avatar") && !kind.equals("cover")) throw Fail.bad("invalid_kind");
    byte[] jpeg = req.raw;
    if (jpeg.length < 4 || jpeg.length > 2_500_000 || (jpeg[0] & 0xff) != 0xff
        || (jpeg[1] & 0xff) != 0xd8) {
      throw Fail.bad("invalid_image");
    }
    String id = State.uuid();
    State.put(child(req.state.area("account"), "images"), id, State.obj("owner",
        member.optString("userId"), "jpeg", Base64.getEncoder().encodeToString(jpeg)));
    JSONObject profile = profileRecord(req, member);
    State.put(profile, kind, "photo:" + id);
    State.put(profile, "revision", profile.optLong("revision") + 1);
    return State.obj("profile", profile(req, member));
  }

  private static Object image(Req req) {
    JSONObject image = child(req.state.area("account"), "images").optJSONObject(req.param("id"));
    if (image == null) throw Fail.missing();
    return Reply.bytes(Base64.getDecoder().decode(image.optString("jpeg")), "image/jpeg");
  }

  // ── the birth profile ──────────────────────────────────────────────────────────────────────

  /** The saved birth profile (shared with other areas under "birthProfiles"), or null. */
  private static JSONObject birth(Req req, String userId) {
    return req.state.area("birthProfiles").optJSONObject(userId);
  }

  private static Object saveBirth(Req req) {
    String userId = req.requireMember().optString("userId");
    JSONObject saved = birth(req, userId);
    long revision = saved == null ? 0 : saved.optLong("revision");
    if (req.body.optLong("expectedRevision", -1) != revision) {
      throw new Fail(409, "profile_changed");
    }
    String date = req.str("birthDate");
    String time = req.str("birthTime");
    String place = req.str("birthPlace");
    String zone = req.str("timeZone");
    try {
      java.time.LocalDate day = java.time.LocalDate.parse(date);
      if (day.isBefore(java.time.LocalDate.of(1900, 1, 1))
          || day.isAfter(java.time.LocalDate.now(java.time.ZoneOffset.ofHours(8)))) {
        throw Fail.bad("invalid_birth_date");
      }
      if (!time.isEmpty()) java.time.LocalTime.parse(time);
      if (!zone.isEmpty()) java.time.ZoneId.of(zone);
    } catch (java.time.DateTimeException bad) {
      throw Fail.bad("invalid_birth_profile");
    }
    if (!place.isEmpty() && zone.isEmpty() || place.length() > 150
        || !req.body.optBoolean("aiConsent")) {
      throw Fail.bad("invalid_birth_profile");
    }
    JSONObject profile = State.obj("birthDate", date,
        "birthTime", time.isEmpty() ? JSONObject.NULL : time,
        "birthPlace", place.isEmpty() ? JSONObject.NULL : place,
        "timeZone", zone.isEmpty() ? JSONObject.NULL : zone,
        "aiConsent", true, "revision", revision + 1, "updatedAt", Instant.now().toString());
    State.put(req.state.area("birthProfiles"), userId, profile);
    return State.obj("profile", profile);
  }

  // ── push, widgets and AI memory ────────────────────────────────────────────────────────────

  /** The member's registered devices by deviceId: token, locale, tz and the switches. */
  private static JSONObject pushDevices(Req req, String userId) {
    return child(child(req.state.area("account"), "push"), userId);
  }

  /** The switches as the app reads them. */
  private static JSONObject switches(JSONObject device) {
    return State.obj("registered", true, "chat", device.optBoolean("chat"),
        "service", device.optBoolean("service"), "marketing", device.optBoolean("marketing"),
        "weatherMorning", device.optBoolean("weatherMorning"),
        "weatherChange", device.optBoolean("weatherChange"));
  }

  /** Registers (or refreshes) this device's push token; a new device starts with nothing on. */
  private static Object registerPush(Req req) {
    String userId = req.requireMember().optString("userId");
    String deviceId = req.str("deviceId");
    if (deviceId.isEmpty() || !req.str("token").matches("[A-Za-z0-9_:.-]{16,4096}")) {
      throw Fail.bad("invalid_request");
    }
    JSONObject devices = pushDevices(req, userId);
    JSONObject device = devices.optJSONObject(deviceId);
    if (device == null) {
      device = State.obj("chat", false, "service", false, "marketing", false,
          "weatherMorning", false, "weatherChange", false);
      State.put(devices, deviceId, device);
    }
    for (String field : new String[] {"token", "platform", "provider", "locale", "tz",
        "appVersion"}) {
      State.put(device, field, req.str(field));
    }
    return switches(device);
  }

  /** Changes the switches the body names on a registered device; 404 when it is not registered. */
  private static Object pushPreferences(Req req) {
    String userId = req.requireMember().optString("userId");
    JSONObject device = pushDevices(req, userId).optJSONObject(req.str("deviceId"));
    if (device == null) throw Fail.missing();
    for (String field : new String[] {"chat", "service", "marketing", "weatherMorning",
        "weatherChange"}) {
      if (req.body.opt(field) instanceof Boolean) {
        State.put(device, field, req.body.optBoolean(field));
      }
    }
    if (!req.str("tz").isEmpty()) State.put(device, "tz", req.str("tz"));
    return switches(device);
  }

  private static Object stopPush(Req req) {
    String userId = req.requireMember().optString("userId");
    pushDevices(req, userId).remove(req.str("deviceId"));
    return State.obj("stopped", true);
  }

  /** A token the home-screen widgets read the member's summaries with, for one device. */
  private static Object widgetToken(Req req) {
    String userId = req.requireMember().optString("userId");
    if (req.str("deviceId").isEmpty()) throw Fail.bad("invalid_request");
    String token = State.hex(32);
    String expires = Instant.now().plusSeconds(30L * 24 * 60 * 60).toString();
    State.put(child(child(req.state.area("account"), "widgetTokens"), userId),
        req.str("deviceId"), State.obj("token", token, "expiresAt", expires));
    return State.obj("token", token, "expiresAt", expires);
  }

  private static Object dropWidgetToken(Req req) {
    String userId = req.requireMember().optString("userId");
    child(child(req.state.area("account"), "widgetTokens"), userId).remove(req.str("deviceId"));
    return State.obj("removed", true);
  }

  /** Whether AI may know and remember the member (on until turned off). */
  private static JSONObject aiMemory(Req req, JSONObject member) {
    JSONObject saved = child(req.state.area("account"), "aiMemory")
        .optJSONObject(member.optString("userId"));
    return State.obj("knowMe", saved == null || saved.optBoolean("knowMe"),
        "remember", saved == null || saved.optBoolean("remember"));
  }

  private static Object saveAiMemory(Req req) {
    JSONObject member = req.requireMember();
    JSONObject current = aiMemory(req, member);
    for (String field : new String[] {"knowMe", "remember"}) {
      if (req.body.opt(field) instanceof Boolean) {
        State.put(current, field, req.body.optBoolean(field));
      }
    }
    State.put(child(req.state.area("account"), "aiMemory"), member.optString("userId"), current);
    return current;
  }

  // ── the legal pages ────────────────────────────────────────────────────────────────────────

  /**
   * A legal page as the site serves it: an article.legal-document with a header (title, date,
   * introduction), a contents block, an "operators" section with the contact links, the page's
   * own sections from the seed's "legal" area and a back link, in the Accept-Language's language.
   */
  private static Object legal(Req req, String name) {
    JSONObject legal = req.state.area("legal");
    JSONObject page = legal.optJSONObject("pages").optJSONObject(name);
    JSONObject labels = legal.optJSONObject("labels");
    JSONObject contact = legal.optJSONObject("contact");
    String language = req.header("accept-language");
    java.util.function.Function<Object, String> text = value -> {
      JSONObject words = (JSONObject) value;
      String zh = words.optString("zh");
      return html(language.startsWith("en") ? words.optString("en", zh)
          : language.equals("zh-TW") ? words.optString("tw", zh) : zh);
    };
    JSONArray sections = page.optJSONArray("sections");
    StringBuilder out = new StringBuilder("<!doctype html><html lang=\"").append(html(language))
        .append("\"><head><meta charset=\"utf-8\"><title>").append(text.apply(page.opt("title")))
        .append("</title></head><body><main><article class=\"legal-document\"><header><h1>")
        .append(text.apply(page.opt("title"))).append("</h1><p class=\"legal-updated\">")
        .append(text.apply(labels.opt("updated"))).append("</p><p>")
        .append(text.apply(page.opt("intro"))).append("</p></header>")
        .append("<details class=\"legal-toc\"><summary>").append(text.apply(labels.opt("contents")))
        .append("</summary><ol><li><a href=\"#operators\">")
        .append(text.apply(labels.opt("operators")))
        .append("</a></li>");
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      out.append("<li><a href=\"#").append(html(section.optString("id"))).append("\">")
          .append(text.apply(section.opt("title"))).append("</a></li>");
    }
    out.append("</ol></details><section id=\"operators\"><h2>")
        .append(text.apply(labels.opt("operators"))).append("</h2><p>")
        .append(text.apply(labels.opt("operatorsBody"))).append("</p><p>")
        .append(text.apply(labels.opt("write"))).append(" <a href=\"mailto:")
        .append(html(contact.optString("email"))).append("\">")
        .append(html(contact.optString("email")))
        .append("</a></p><p><a href=\"").append(html(contact.optString("support"))).append("\">")
        .append(text.apply(labels.opt("chat"))).append("</a></p></section>");
    for (int i = 0; i < sections.length(); i++) {
      JSONObject section = sections.optJSONObject(i);
      out.append("<section id=\"").append(html(section.optString("id"))).append("\"><h2>")
          .append(text.apply(section.opt("title"))).append("</h2>");
      JSONArray body = section.optJSONArray("body");
      for (int j = 0; j < body.length(); j++) {
        out.append("<p>").append(text.apply(body.opt(j))).append("</p>");
      }
      out.append("</section>");
    }
    out.append("<a class=\"legal-back\" href=\"/\">").append(text.apply(labels.opt("back")))
        .append("</a></article></main></body></html>");
    return Reply.bytes(out.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
  }

  /** Text made safe for HTML (and for the app's XML reading of the article). */
  private static String html(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  // ── helpers ────────────────────────────────────────────────────────────────────────────────

  /** The object under key in parent, created empty. */
  private static JSONObject child(JSONObject parent, String key) {
    JSONObject value = parent.optJSONObject(key);
    if (value == null) {
      value = new JSONObject();
      State.put(parent, key, value);
    }
    return value;
  }

  private static JSONObject byEmail(Req req, String email) {
    for (Object item : iterable(req.state.list("members"))) {
      JSONObject member = (JSONObject) item;
      if (email.equalsIgnoreCase(member.optString("email"))) return member;
    }
    return null;
  }

  /** The app's own rule for new passwords: 8 to 128, upper, lower and a symbol. */
  static boolean strong(String password) {
    return password.length() >= 8 && password.length() <= 128
        && password.matches("(?s).*[A-Z].*") && password.matches("(?s).*[a-z].*")
        && password.matches("(?s).*[\\p{P}\\p{S}].*")
        && !password.matches("(?s).*[\\x00-\\x1f\\x7f].*");
  }

  private static String code() {
    return String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
  }

  /** "ada@app.example" gives "a**@app.example". */
  private static String mask(String email) {
    int at = email.indexOf('@');
    if (at <= 0) return email;
    return email.charAt(0) + "*".repeat(Math.max(2, at - 1)) + email.substring(at);
  }

  /** The part of an address before @, kept to letters and digits, for readable member ids. */
  private static String slug(String email) {
    String local = email.substring(0, Math.max(0, email.indexOf('@')));
    String clean = local.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    return clean.isEmpty() ? "member" : clean;
  }

  static String sha256(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : digest) out.append(String.format("%02x", b & 0xff));
      return out.toString();
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static Iterable<Object> iterable(JSONArray array) {
    java.util.List<Object> out = new java.util.ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) {
      if (array.opt(i) instanceof JSONObject) out.add(array.opt(i));
    }
    return out;
  }
}
