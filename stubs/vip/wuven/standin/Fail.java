/*
 * Stand-in for the API's error answers (part of the app.example stand-in, see StandIn): a handler
 * throws Fail to answer with an HTTP status and a JSON body {"code": ..., "error": message}, which the
 * app reads as `_httpStatus` and `code` the way NativeApi hands every 4xx/5xx body back.
 */
package vip.wuven.standin;

public final class Fail extends RuntimeException {
  public final int status;
  public final String code;
  /** Human text for the body's "error" field; the code itself when none is given. */
  public final String message;

  public Fail(int status, String code) { this(status, code, code); }

  public Fail(int status, String code, String message) {
    super(code);
    this.status = status;
    this.code = code;
    this.message = message;
  }

  /** 400 with the given code, the usual answer to a bad request field. */
  public static Fail bad(String code) { return new Fail(400, code); }

  /** 401 not_signed_in, for routes that need a member. */
  public static Fail signedOut() { return new Fail(401, "not_signed_in"); }

  /** 404 not_found. */
  public static Fail missing() { return new Fail(404, "not_found"); }
}
