/*
 * Stand-in routes for the account and settings screens (part of the app.example stand-in, see
 * StandIn): member sign-in and registration with the emailed device code, password recovery,
 * the session and its sign-out, password change, trusted devices, account deletion, Google's
 * return exchange and the biometric app key (/api/member-auth/...), the staff session. Accounts
 * live in the seed's "members" (password checked as stored there, trusted devices under
 * "devices"); everything else the account area keeps is under the "account" area: open code
 * challenges, the mail outbox, Google attempts and app keys. Codes are random six-digit numbers
 * "emailed" by writing them to the outbox and to stderr ("stand-in: mail to ...").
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
    return State.obj("authenticated", req.member != null,
        "logoutSession", req.member == null ? "none" : sha256(req.token));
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

  // ── helpers ────────────────────────────────────────────────────────────────────────────────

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
