/*
 * Builds and validates a versioned JSON document holding tasks, an optional running timer, focus
 * sessions, a two-choice decision, reading marks and weekly notes. parse never repairs input. It
 * returns empty() for null, a copy rebuilt with only the known fields, or null if any part is
 * malformed. settle changes a document in place, turning a timer whose end time has passed into a
 * focus row. The object and put helpers rethrow JSONException as IllegalArgumentException, so
 * builders and row lambdas need no throws clause.
 */
package vip.wuven.nativeapp;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shared local Toolkit document rules.
 */
final class NativeToolkitState {
  /**
   * Only these minute values pass duration(), which checks both focus rows and the timer: 25 or
   * 25.0 passes, 12 fails.
   */
  static final int[] DURATIONS = {5, 10, 15, 25};

  /**
   * parse rejects arrays longer than these caps, while settle keeps focus at FOCUS_MAX by dropping
   * the oldest rows.
   */
  static final int TASKS_MAX = 160;
  static final int FOCUS_MAX = 320;
  static final int READING_MAX = 120;
  static final int NOTES_MAX = 80;

  /**
   * Returns a rebuilt copy of a valid row with only its allowed fields, or null to reject the
   * whole document.
   */
  private interface RowCheck {
    JSONObject check(JSONObject row);
  }

  static JSONObject empty() {
    JSONArray scores = new JSONArray();
    // Three pairs of zeros, one per criterion with one slot per choice, matching the shape
    // decision() requires.
    for (int index = 0; index < 3; index += 1) {
      scores.put(new JSONArray().put(0).put(0));
    }
    return object(
        "version",
        1,
        "tasks",
        new JSONArray(),
        "timer",
        JSONObject.NULL,
        "focus",
        new JSONArray(),
        "decision",
        object("choices", new JSONArray().put("").put(""), "scores", scores),
        "reading",
        new JSONArray(),
        "notes",
        new JSONArray());
  }

  static JSONObject parse(String raw) {
    if (raw == null) return empty();
    if (raw.length() > 240_000) return null;
    try {
      JSONTokener tokener = new JSONTokener(raw);
      Object parsed = tokener.nextValue();
      // nextClean() returns 0 only at the end of input, so trailing text such as "{} x" is
      // rejected.
      if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) return null;
      JSONObject source = (JSONObject) parsed;
      // The version must be numerically 1, so 1.0 also passes through integer().
      if (!integer(source.opt("version"), 1, 1)) return null;
      JSONArray tasks =
          checkRows(
              source.optJSONArray("tasks"),
              TASKS_MAX,
              row -> {
                // The title must be non-blank after trimming but is stored untrimmed.
                if (!id(row.opt("id"))
                    || !text(row.opt("title"), 160)
                    || row.optString("title").trim().isEmpty()
                    || !day(row.opt("day"))
                    || !(row.opt("done") instanceof Boolean)) {
                  return null;
                }
                return object("id", row.opt("id"), "title", row.opt("title"), "day", row.opt("day"), "done", row.opt("done"));
              },
              "id");
      JSONArray focus =
          checkRows(
              source.optJSONArray("focus"),
              FOCUS_MAX,
              row -> {
                if (!id(row.opt("id")) || !day(row.opt("day")) || !duration(row.opt("minutes"))) return null;
                return object("id", row.opt("id"), "day", row.opt("day"), "minutes", row.opt("minutes"));
              },
              "id");
      JSONArray reading =
          checkRows(
              source.optJSONArray("reading"),
              READING_MAX,
              row -> {
                // A missing readOn reads as Java null, which fails day() and rejects the row; only
                // JSON null (unread) or a valid day is kept.
                Object readOn = row.opt("readOn");
                if (!id(row.opt("id")) || (readOn != JSONObject.NULL && !day(readOn))) return null;
                return object("id", row.opt("id"), "readOn", readOn);
              },
              "id");
      JSONArray notes =
          checkRows(
              source.optJSONArray("notes"),
              NOTES_MAX,
              row -> {
                if (!day(row.opt("week")) || !text(row.opt("text"), 600)) return null;
                // day() has already proved the string parses, so this only demands a Monday (ISO
                // value 1).
                if (LocalDate.parse(row.optString("week")).getDayOfWeek().getValue() != 1) return null;
                return object("week", row.opt("week"), "text", row.opt("text"));
              },
              "week");
      JSONObject decision = decision(source.optJSONObject("decision"));
      Object timer = timer(source.opt("timer"));
      // A missing array also arrives here as null, because checkRows returns null for a null
      // source.
      if (tasks == null || focus == null || reading == null || notes == null || decision == null || timer == null) return null;
      return object(
          "version", 1, "tasks", tasks, "timer", timer, "focus", focus, "decision", decision, "reading", reading, "notes", notes);
    } catch (JSONException | DateTimeException error) {
      return null;
    }
  }

  /**
   * Returns true only when the timer's ends time is nonzero and at or before now; a missing ends
   * reads as 0 and leaves the document untouched.
   */
  static boolean settle(JSONObject document, long now, ZoneId zone) {
    JSONObject active = document.optJSONObject("timer");
    long ends = active == null ? 0 : active.optLong("ends", 0);
    if (ends == 0 || ends > now) return false;
    JSONArray focus = document.optJSONArray("focus");
    String identity = active.optString("id");
    // The id check means settling the same timer twice never logs two rows.
    if (indexOf(focus, "id", identity) == -1) {
      // The row is dated by the end instant in the given zone, so a session ending just after
      // local midnight is logged on the new day.
      focus.put(object("id", identity, "day", Instant.ofEpochMilli(ends).atZone(zone).toLocalDate().toString(), "minutes", active.optInt("minutes")));
      while (focus.length() > FOCUS_MAX) focus.remove(0);
    }
    // Clearing the timer last ensures a later call returns false.
    put(document, "timer", JSONObject.NULL);
    return true;
  }

  /**
   * Linear scan comparing each row's string value for key; the first match wins and expected must
   * be non-null.
   */
  static int indexOf(JSONArray items, String key, String expected) {
    for (int index = 0; index < items.length(); index += 1) {
      if (expected.equals(items.optJSONObject(index).optString(key))) return index;
    }
    return -1;
  }

  static JSONObject object(Object... pairs) {
    JSONObject object = new JSONObject();
    // Arguments alternate String key and value.
    for (int index = 0; index < pairs.length; index += 2) put(object, (String) pairs[index], pairs[index + 1]);
    return object;
  }

  static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  static void put(JSONArray array, int index, Object value) {
    try {
      array.put(index, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  /**
   * Returns null for a missing or oversized array, a non-object element, a rejected row or a
   * repeated key: two tasks with id "a" reject the document.
   */
  private static JSONArray checkRows(JSONArray source, int limit, RowCheck check, String key) {
    if (source == null || source.length() > limit) return null;
    JSONArray checked = new JSONArray();
    Set<String> identities = new HashSet<>();
    for (int index = 0; index < source.length(); index += 1) {
      JSONObject row = source.optJSONObject(index);
      JSONObject result = row == null ? null : check.check(row);
      if (result == null || !identities.add(result.optString(key))) return null;
      checked.put(result);
    }
    return checked;
  }

  /**
   * Requires exactly two choices of at most 80 characters, empty allowed, and three pairs of whole
   * scores from 0 to 5; scores are rebuilt as ints, so 3.0 becomes 3.
   */
  private static JSONObject decision(JSONObject source) {
    if (source == null) return null;
    JSONArray choices = source.optJSONArray("choices");
    JSONArray scores = source.optJSONArray("scores");
    if (choices == null || choices.length() != 2 || scores == null || scores.length() != 3 || !text(choices.opt(0), 80) || !text(choices.opt(1), 80)) return null;
    JSONArray checkedScores = new JSONArray();
    for (int index = 0; index < scores.length(); index += 1) {
      JSONArray pair = scores.optJSONArray(index);
      if (pair == null || pair.length() != 2 || !integer(pair.opt(0), 0, 5) || !integer(pair.opt(1), 0, 5)) return null;
      checkedScores.put(new JSONArray().put(pair.optInt(0)).put(pair.optInt(1)));
    }
    return object("choices", new JSONArray().put(choices.optString(0)).put(choices.optString(1)), "scores", checkedScores);
  }

  /**
   * Returns JSON null unchanged for no timer, a rebuilt timer, or Java null to reject.
   */
  private static Object timer(Object value) {
    if (value == JSONObject.NULL) return value;
    if (!(value instanceof JSONObject)) return null;
    JSONObject timer = (JSONObject) value;
    Object ends = timer.opt("ends");
    if (!id(timer.opt("id"))
        || !duration(timer.opt("minutes"))
        || !integer(timer.opt("remaining"), 1, timer.optInt("minutes") * 60_000)
        || (ends != JSONObject.NULL && !integer(ends, 1, 8_640_000_000_000_000L))) return null;
    return object("id", timer.opt("id"), "minutes", timer.opt("minutes"), "remaining", timer.opt("remaining"), "ends", ends);
  }

  private static boolean duration(Object value) {
    for (int duration : DURATIONS) {
      if (integer(value, duration, duration)) return true;
    }
    return false;
  }

  private static boolean id(Object value) {
    // 1 to 140 characters from letters, digits and _ : % . -
    return value instanceof String && ((String) value).matches("[A-Za-z0-9_:%.-]{1,140}");
  }

  private static boolean text(Object value, int limit) {
    return value instanceof String && ((String) value).length() <= limit;
  }

  /**
   * Accepts any Number holding a whole value within the inclusive bounds, compared as a double:
   * 5.0 passes integer(v, 5, 5), 5.5 fails.
   */
  private static boolean integer(Object value, long minimum, long maximum) {
    if (!(value instanceof Number)) return false;
    double number = ((Number) value).doubleValue();
    return number >= minimum && number <= maximum && number == Math.rint(number);
  }

  private static boolean day(Object value) {
    // The regex checks the shape, and the round trip through LocalDate rejects impossible dates
    // such as 2023-02-30 through the caught exception.
    if (!(value instanceof String) || !((String) value).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
    try {
      return LocalDate.parse((String) value).toString().equals(value);
    } catch (DateTimeException error) {
      return false;
    }
  }
}
