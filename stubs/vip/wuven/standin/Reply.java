/*
 * One answer of the app.example stand-in (see StandIn): a status, a JSON object body (or raw
 * bytes with a content type, e.g. an image) and extra headers such as Set-Cookie. Handlers may
 * also return a bare JSONObject, which becomes a 200 Reply.
 */
package vip.wuven.standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Reply {
  public final int status;
  /** JSON body; null when raw is set or the answer has no body. */
  public final JSONObject json;
  public final byte[] raw;
  public final String type;
  /** Extra response headers as name/value pairs, in order. */
  public final List<String[]> headers = new ArrayList<>();

  private Reply(int status, JSONObject json, byte[] raw, String type) {
    this.status = status;
    this.json = json;
    this.raw = raw;
    this.type = type;
  }

  public static Reply ok(JSONObject json) { return new Reply(200, json, null, null); }

  public static Reply status(int status, JSONObject json) {
    return new Reply(status, json, null, null);
  }

  /** An empty body: the app sees just {"_httpStatus": status}. */
  public static Reply empty(int status) { return new Reply(status, null, null, null); }

  public static Reply bytes(byte[] raw, String type) { return new Reply(200, null, raw, type); }

  /** The error body the app reads: {"code": code, "error": code}. */
  public static Reply error(int status, String code) { return error(status, code, code); }

  /** The error body with a human message: {"code": code, "error": message}. */
  public static Reply error(int status, String code, String message) {
    JSONObject body = new JSONObject();
    try {
      body.put("code", code).put("error", message);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
    return new Reply(status, body, null, null);
  }

  public Reply header(String name, String value) {
    headers.add(new String[] {name, value});
    return this;
  }

  /**
   * Adds a cookie the way NativeSession accepts it (Secure, HttpOnly, Path=/, host-only, with a
   * Max-Age); maxAgeSeconds 0 removes it.
   */
  public Reply cookie(String name, String value, long maxAgeSeconds) {
    return header("Set-Cookie", name + "=" + value + "; Max-Age=" + maxAgeSeconds
        + "; Path=/; Secure; HttpOnly; SameSite=Lax");
  }
}
