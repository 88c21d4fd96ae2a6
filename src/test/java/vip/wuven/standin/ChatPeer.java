/*
 * The other member of a conversation, for the inbox and call tests: an advisor's or the support
 * desk's member signed in to the stand-in, who reads, writes and signals through the same
 * /api/chat routes the app uses (answered by the stand-in directly, as that member's own device
 * would have them answered). Every answer comes back as its JSON body with _httpStatus.
 */
package vip.wuven.standin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ChatPeer {
  /** The member's session cookie, opened when the peer is made. */
  private final String cookie;

  public ChatPeer(String userId) {
    cookie = State.MEMBER_COOKIE + "=" + StandIn.state().signIn(userId);
  }

  public JSONObject get(String path) {
    return send("GET", path, null);
  }

  public JSONObject post(String path, JSONObject body) {
    return send("POST", path, body);
  }

  /** JSON object from name/value pairs, like State.obj. */
  public static JSONObject json(Object... pairs) {
    return State.obj(pairs);
  }

  private JSONObject send(String method, String target, JSONObject body) {
    int cut = target.indexOf('?');
    String path = cut < 0 ? target : target.substring(0, cut);
    String query = cut < 0 ? null : target.substring(cut + 1);
    Map<String, List<String>> headers = Map.of("Cookie", Collections.singletonList(cookie),
        "Content-Type", Collections.singletonList("application/json"));
    byte[] raw = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
    try {
      Reply reply = StandIn.answer(method, path, query, headers, raw);
      JSONObject out = reply.json == null ? new JSONObject() : new JSONObject(reply.json.toString());
      return out.put("_httpStatus", reply.status);
    } catch (Exception broken) {
      throw new IllegalStateException(broken);
    }
  }
}
