/*
 * The app.example stand-in's memory (see StandIn): a deep copy of stubs/standin-seed.json, one
 * top-level key per area ("members", "home", "catalog", ...), which routes read and change in
 * place, plus the open member sessions. Requests are served one at a time under StandIn's lock,
 * so routes need no locking of their own. reset() goes back to the seed.
 */
package vip.wuven.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
  public static final String MEMBER_COOKIE = "wuven_member_session";
  public static final String DEVICE_COOKIE = "wuven_device";
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Where the seed is read from: -Dstandin.seed, else stubs/standin-seed.json under user.dir. */
  static File seedFile() {
    String path = System.getProperty("standin.seed", "");
    if (!path.isEmpty()) return new File(path);
    File here = new File("stubs/standin-seed.json");
    return here.isFile() ? here : new File(System.getProperty("user.dir"), "stubs/standin-seed.json");
  }

  /** The seed text, read once per class loader. */
  private static String seedText;
  /** All area data; routes change it in place. */
  private JSONObject data;
  /** Session token -> userId of the member it signs in. */
  private final Map<String, String> sessions = new HashMap<>();
  /** Counter behind newId, so ids are unique and readable. */
  private long counter;

  State() { reset(); }

  /** Back to the seed: data copied again, sessions closed. */
  public synchronized void reset() {
    try {
      if (seedText == null) {
        seedText = new String(Files.readAllBytes(seedFile().toPath()), StandardCharsets.UTF_8);
      }
      data = new JSONObject(seedText);
    } catch (Exception unreadable) {
      throw new IllegalStateException("stand-in seed " + seedFile() + ": " + unreadable, unreadable);
    }
    sessions.clear();
    counter = 1000;
  }

  /** The whole data object. */
  public JSONObject data() { return data; }

  /** The area object under key, created empty when the seed has none. */
  public JSONObject area(String key) {
    JSONObject value = data.optJSONObject(key);
    if (value == null) {
      value = new JSONObject();
      put(data, key, value);
    }
    return value;
  }

  /** The array under key (top level, or "area.key"), created empty when absent. */
  public JSONArray list(String key) {
    int dot = key.indexOf('.');
    JSONObject owner = dot < 0 ? data : area(key.substring(0, dot));
    String name = dot < 0 ? key : key.substring(dot + 1);
    JSONArray value = owner.optJSONArray(name);
    if (value == null) {
      value = new JSONArray();
      put(owner, name, value);
    }
    return value;
  }

  /** First object in array whose field equals value, or null. */
  public static JSONObject find(JSONArray array, String field, String value) {
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null && value.equals(item.optString(field))) return item;
    }
    return null;
  }

  /** Removes the objects whose field equals value; returns how many went. */
  public static int remove(JSONArray array, String field, String value) {
    int removed = 0;
    for (int i = array.length() - 1; i >= 0; i--) {
      JSONObject item = array.optJSONObject(i);
      if (item != null && value.equals(item.optString(field))) {
        array.remove(i);
        removed++;
      }
    }
    return removed;
  }

  /** The member record with this userId, or null. */
  public JSONObject member(String userId) {
    return userId == null || userId.isEmpty() ? null : find(list("members"), "userId", userId);
  }

  /** The member signed in by this session token, or null. */
  public synchronized JSONObject memberForToken(String token) {
    return token == null || token.isEmpty() ? null : member(sessions.get(token));
  }

  /** Opens a session for userId and returns its token (64 hex, as NativeSession accepts). */
  public synchronized String signIn(String userId) {
    String token = hex(32);
    sessions.put(token, userId);
    return token;
  }

  public synchronized void signOut(String token) { sessions.remove(token); }

  /** Closes every session of userId (e.g. password change, account deletion). */
  public synchronized void signOutEverywhere(String userId) {
    sessions.values().removeIf(userId::equals);
  }

  /** A new readable unique id such as "order-1001". */
  public synchronized String newId(String prefix) { return prefix + "-" + (++counter); }

  /** A random UUID (for routes the app checks against the UUID form). */
  public static String uuid() { return java.util.UUID.randomUUID().toString(); }

  /** Random lower-case hex of the given byte length. */
  public static String hex(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    StringBuilder out = new StringBuilder();
    for (byte b : value) out.append(String.format("%02x", b & 0xff));
    return out.toString();
  }

  /** Deep copy of a JSON object. */
  public static JSONObject copy(JSONObject value) {
    try {
      return new JSONObject(value.toString());
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** put without the checked exception. */
  public static JSONObject put(JSONObject target, String key, Object value) {
    try {
      return target.put(key, value);
    } catch (Exception bad) {
      throw new IllegalArgumentException(bad);
    }
  }

  /** Builds an object from name/value pairs: obj("a", 1, "b", "x"). */
  public static JSONObject obj(Object... pairs) {
    JSONObject out = new JSONObject();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      put(out, (String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
    }
    return out;
  }

  public static List<String> keys(JSONObject object) {
    List<String> out = new ArrayList<>();
    for (Iterator<String> it = object.keys(); it.hasNext(); ) out.add(it.next());
    return out;
  }

  /** A localized text in the seed: an object whose keys are only zh, tw and en (zh present). */
  static boolean isText(JSONObject object) {
    if (!object.has("zh") || object.length() > 3) return false;
    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
      String key = it.next();
      if (!key.equals("zh") && !key.equals("tw") && !key.equals("en")) return false;
    }
    return true;
  }
}
