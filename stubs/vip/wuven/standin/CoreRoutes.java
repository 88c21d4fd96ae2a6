/*
 * Stand-in routes every screen leans on (part of the app.example stand-in, see StandIn): /api/me,
 * which names the member the session cookie signs in ({"user": null} when signed out), and the
 * helpers other areas use to open and close a session the way the real server's Set-Cookie does.
 */
package vip.wuven.standin;

import org.json.JSONObject;

public final class CoreRoutes {
  /** Member record fields that never leave the stand-in. */
  private static final String[] PRIVATE = {"password", "devices", "sessions"};

  private CoreRoutes() {}

  public static void register(Routes routes) {
    routes.get("/api/me", req -> State.obj("user",
        req.member == null ? JSONObject.NULL : publicMember(req, req.member)));
  }

  /** The member as the app sees it: the record without its private fields, texts localized. */
  public static JSONObject publicMember(Req req, JSONObject member) {
    JSONObject out = req.localObject(member);
    for (String name : PRIVATE) out.remove(name);
    return out;
  }

  /**
   * Signs userId in: opens a session and sets the member cookie (and a device cookie when the
   * app has none) on reply, as NativeSession accepts them.
   */
  public static Reply signIn(Req req, String userId, Reply reply) {
    String token = req.state.signIn(userId);
    reply.cookie(State.MEMBER_COOKIE, token, 30L * 24 * 60 * 60);
    if (!req.cookies.containsKey(State.DEVICE_COOKIE)) {
      reply.cookie(State.DEVICE_COOKIE, State.hex(32), 400L * 24 * 60 * 60);
    }
    return reply;
  }

  /** Closes the request's session and clears the member cookie on reply. */
  public static Reply signOut(Req req, Reply reply) {
    req.state.signOut(req.token);
    return reply.cookie(State.MEMBER_COOKIE, "", 0);
  }
}
