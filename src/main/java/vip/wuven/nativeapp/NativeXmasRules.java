/*
 * Client-side rules for the Christmas top-up gifts: endpoint paths, asset names, per-prize
 * delivery forms, and formatting of basis-point chances, minor-unit coin amounts and timestamps.
 * NativeXmasDrawRules and NativeXmasTiers reuse chance, coins and when, so every screen renders
 * those values alike.
 */
package vip.wuven.nativeapp;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Locale;

final class NativeXmasRules {
  static final String API = "/api/xmas-topup";
  static final String OPEN = "/api/xmas-topup/open";
  static final String GIFT_LID = "asset:xmas-gift-lid.webp";
  static final String GIFT_BASE = "asset:xmas-gift-base-open.webp";
  static final String GIFT_CLOSED = "asset:xmas-gift-closed.webp";
  static final String[] METHODS = {"paypal", "alipay", "wechat", "bank", "other"};
  private static final String[] MONTHS = {
      "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  private NativeXmasRules() {}

  static String banner(String language) {
    String key = "zh-TW".equals(language) ? "zh-tw" : "en".equals(language) ? "en" : "zh-cn";
    return "asset:xmas-topup-tiers-" + key + ".webp";
  }

  // Unknown kinds share the empty-prize art.
  static String prizeArt(String kind) {
    switch (kind == null ? "" : kind) {
      case "coins": return "asset:xmas-prize-coins.webp";
      case "plush": return "asset:xmas-prize-plush.webp";
      case "phone_credit": return "asset:xmas-prize-phone.webp";
      case "cash": return "asset:xmas-prize-cash.webp";
      default: return "asset:xmas-prize-empty.webp";
    }
  }

  // Kinds that need delivery details from the user.
  static boolean delivery(String kind) {
    return "plush".equals(kind) || "phone_credit".equals(kind) || "cash".equals(kind);
  }

  static String[] fields(String kind) {
    // Returns a new array on every call; null and non-delivery kinds get an empty array, matching
    // delivery.
    switch (kind == null ? "" : kind) {
      case "plush":
        return new String[] {"name", "phone", "address"};
      case "phone_credit":
        return new String[] {"country", "phone", "carrier"};
      case "cash":
        return new String[] {"method", "account", "name"};
      default:
        return new String[0];
    }
  }

  static int limit(String field) {
    // There is no null guard: switching on a null String throws NullPointerException. Unlisted
    // fields such as name, country, carrier and method get 40.
    switch (field) {
      case "address":
        return 200;
      case "phone":
        return 30;
      case "account":
        return 120;
      default:
        return 40;
    }
  }

  static String packPath(String id) {
    // Same id rule as the draw claim path: 1 to 80 letters, digits, underscores or hyphens, else
    // null.
    return id != null && id.matches("[A-Za-z0-9_-]{1,80}")
        ? "/api/xmas-topup/packs/" + id + "/delivery"
        : null;
  }

  // Basis points rendered exactly as a percentage.
  static String chance(long basisPoints) {
    // Negative input counts as zero.
    long value = Math.max(0L, basisPoints);
    if (value == 0L) return "0%";
    // The value is read as hundredths of a percent: 1250 gives 12.50, stripped to "12.5%". 10000
    // gives "100%" because toPlainString avoids exponent form.
    return BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString() + "%";
  }

  static String coins(long minor) {
    // Minor units are hundredths, so 150 gives "1.5" and 100 gives "1". Negative values are not
    // clamped, so -250 gives "-2.5".
    return minor == 0L ? "0" : BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString();
  }

  static String when(String value, String language, boolean time) {
    if (value == null || value.isEmpty()) return "";
    java.time.OffsetDateTime parsed;
    try {
      // Dates are shown in UTC+8.
      parsed = OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.ofHours(8));
    } catch (DateTimeParseException invalid) {
      return "";
    }
    // English puts a month abbreviation before the day, and other languages use the numeric 月/日
    // form. The optional time is 24-hour, so an instant at 10:30 UTC shows as 18:30 (UTC+8).
    String date = "en".equals(language)
        ? MONTHS[parsed.getMonthValue() - 1] + " " + parsed.getDayOfMonth()
        : parsed.getMonthValue() + "月" + parsed.getDayOfMonth() + "日";
    if (!time) return date;
    return date + String.format(Locale.ROOT, " %02d:%02d (UTC+8)", parsed.getHour(), parsed.getMinute());
  }

  static String errorCode(String value) {
    // Here sign_in passes through and only session_changed maps to it; not_signed_in and other
    // unlisted codes become unavailable.
    switch (value == null ? "" : value) {
      case "in_app":
      case "not_open":
      case "not_reached":
      case "claimed":
      case "no_pack":
      case "not_found":
      case "invalid":
      case "busy":
      case "locked":
      case "refund_pending":
      case "unavailable":
      case "network":
      case "sign_in":
        return value;
      case "session_changed":
        return "sign_in";
      default:
        return "unavailable";
    }
  }

  static boolean openable(boolean open, boolean loaded, int available) {
    // Opening needs the campaign open, data loaded and at least one pack available.
    return open && loaded && available > 0;
  }

  static boolean retries(int attempt) {
    // Attempts 0 and 1 retry, after 900 and 1,800 ms.
    return attempt < 2;
  }

  static long retryDelay(int attempt) {
    return (attempt + 1) * 900L;
  }
}
