/*
 * Client-side rules for the Christmas draw: endpoint paths, asset names, claim form validation and
 * error normalization. chance, coins and when are delegated to NativeXmasRules so both features
 * format numbers and dates the same way.
 */
package vip.wuven.nativeapp;

final class NativeXmasDrawRules {
  static final String API = "/api/xmas-draw";
  static final String DRAW = "/api/xmas-draw/draw";
  /**
   * Order matters: wrongField pairs its four arguments with these names by index.
   */
  static final String[] FIELDS = {"expertId", "preferredTime", "contact", "note"};
  static final String[] CLAIM_STATES = {"awaiting_info", "submitted", "scheduled", "done", "cancelled"};

  private NativeXmasDrawRules() {}

  static String banner(String language) {
    String key = "zh-TW".equals(language) ? "zh-tw" : "en".equals(language) ? "en" : "zh-cn";
    return "asset:xmas-draw-banner-" + key + ".webp";
  }

  static String prizeArt(String kind) {
    // A null or unknown kind gets the empty-prize art, while expert_call gets an empty string.
    switch (kind == null ? "" : kind) {
      case "coins":
        return "asset:xmas-prize-coins.webp";
      case "expert_call":
        return "";
      default:
        return "asset:xmas-prize-empty.webp";
    }
  }

  static String kind(String kind) {
    return "expert_call".equals(kind) || "coins".equals(kind) ? kind : "none";
  }

  static String claimPath(String id) {
    // Ids must be 1 to 80 letters, digits, underscores or hyphens; anything else returns null, so
    // no other characters reach the path.
    return id != null && id.matches("[A-Za-z0-9_-]{1,80}")
        ? "/api/xmas-draw/draws/" + id + "/claim"
        : null;
  }

  static int stillToEarn(int target, int missing) {
    // A negative missing counts as zero and the result never drops below zero: target 5 with
    // missing 2 gives 3, and with missing 7 gives 0.
    return Math.max(0, target - Math.max(0, missing));
  }

  static int limit(String field) {
    // Limits are in code points, as wrongField measures them; unlisted fields, including expertId,
    // get 40.
    switch (field == null ? "" : field) {
      case "note":
        return 200;
      case "preferredTime":
        return 120;
      case "contact":
        return 80;
      default:
        return 40;
    }
  }

  static boolean required(String field) {
    return "expertId".equals(field) || "preferredTime".equals(field) || "contact".equals(field);
  }

  /**
   * Returns the first failing field in FIELDS order, or null when all pass. Values are trimmed
   * first, and an emoji counts once because length is measured in code points. The optional note
   * may be empty but is still capped at 200.
   */
  static String wrongField(String expert, String time, String contact, String note) {
    String[] values = {expert, time, contact, note};
    for (int index = 0; index < FIELDS.length; index += 1) {
      String value = values[index] == null ? "" : values[index].trim();
      if (required(FIELDS[index]) && value.isEmpty()) return FIELDS[index];
      if (value.codePointCount(0, value.length()) > limit(FIELDS[index])) return FIELDS[index];
    }
    return null;
  }

  static String claimState(String value) {
    // Null and unknown states map to "".
    for (String state : CLAIM_STATES) if (state.equals(value)) return state;
    return "";
  }

  static boolean editable(String claim, boolean refunded) {
    // Editing is possible only while the draw is not refunded and the claim is awaiting_info or
    // submitted.
    return !refunded && ("awaiting_info".equals(claim) || "submitted".equals(claim));
  }

  static String chance(long basisPoints) {
    return NativeXmasRules.chance(basisPoints);
  }

  static String coins(long minor) {
    return NativeXmasRules.coins(minor);
  }

  static String when(String value, String language, boolean time) {
    return NativeXmasRules.when(value, language, time);
  }

  static String errorCode(String value) {
    // The three sign-in variants collapse to sign_in; null and unlisted codes become unavailable.
    switch (value == null ? "" : value) {
      case "in_app":
      case "closed":
      case "locked":
      case "no_chance":
      case "refund_pending":
      case "not_found":
      case "invalid":
      case "busy":
      case "unavailable":
      case "network":
        return value;
      case "not_signed_in":
      case "sign_in":
      case "session_changed":
        return "sign_in";
      default:
        return "unavailable";
    }
  }

  static boolean drawable(boolean open, boolean loaded, int chances) {
    return open && loaded && chances > 0;
  }

  static boolean retries(int attempt) {
    // Attempts 0 and 1 retry, waiting 900 and 1,800 ms per retryDelay.
    return attempt < 2;
  }

  static long retryDelay(int attempt) {
    return (attempt + 1) * 900L;
  }
}
