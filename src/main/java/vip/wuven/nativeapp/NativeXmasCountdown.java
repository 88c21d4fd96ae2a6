/*
 * Turns timestamps into a countdown. millis parses server time, and offset turns it into a
 * server-minus-device correction. at classifies a millisecond value into a Phase and splits it
 * into a Left. pill, clock, plate and nextTick then format that Left and choose how soon to
 * refresh it. The language code "en" selects English and "zh-TW" Traditional Chinese; any other
 * value falls back to Simplified Chinese.
 */
package vip.wuven.nativeapp;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;

final class NativeXmasCountdown {
  private static final long SECOND = 1_000L;
  private static final long MINUTE = 60_000L;
  private static final long HOUR = 3_600_000L;
  private static final long DAY = 24L * HOUR;

  enum Phase {
    RUNNING,
    LAST_DAY,
    GRACE,
    CLOSED,
    UNKNOWN,
  }

  static final class Left {
    final Phase phase;
    final long days;
    final long hours;
    final long minutes;
    final long seconds;

    /**
     * Negative millis are clamped to zero, so every field is non-negative; 90,061,000 ms splits
     * into 1 day, 1 hour, 1 minute and 1 second.
     */
    Left(Phase phase, long millis) {
      this.phase = phase;
      long safe = Math.max(0L, millis);
      days = safe / DAY;
      hours = safe % DAY / HOUR;
      minutes = safe % HOUR / MINUTE;
      seconds = safe % MINUTE / SECOND;
    }
  }

  private NativeXmasCountdown() {}

  static long millis(String value) {
    // Returns -1 for null, empty or unparseable text, so callers treat any negative result as
    // missing; the text must carry a UTC offset to parse.
    if (value == null || value.isEmpty()) return -1L;
    try {
      return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    } catch (DateTimeParseException ignored) {
      return -1L;
    }
  }

  static long offset(String serverTime, long deviceMillis) {
    long server = millis(serverTime);
    // When the server time is missing or unparseable the correction is zero rather than the
    // negated device time.
    return server < 0L ? 0L : server - deviceMillis;
  }

  static Left at(long nowMillis, long graceEndMillis, long offsetMillis) {
    // Example with zero offset: 90,000,000 ms exceeds DAY and is RUNNING, and 3,600,000 ms is
    // LAST_DAY. Zero or less is GRACE while graceEndMillis is above both nowMillis and the offset,
    // and CLOSED otherwise.
    if (nowMillis < 0L) return new Left(Phase.UNKNOWN, 0L);
    long adjusted = nowMillis - offsetMillis;
    if (adjusted > DAY) return new Left(Phase.RUNNING, adjusted);
    if (adjusted > 0L) return new Left(Phase.LAST_DAY, adjusted);
    if (graceEndMillis > nowMillis && offsetMillis < graceEndMillis) {
      return new Left(Phase.GRACE, graceEndMillis - offsetMillis);
    }
    return new Left(Phase.CLOSED, 0L);
  }

  static String pill(
      Left left, String language, boolean promo, String graceEndText) {
    boolean english = "en".equals(language);
    boolean traditional = "zh-TW".equals(language);
    // RUNNING shows only days and hours, and LAST_DAY a full clock. GRACE without graceEndText
    // reads the same as CLOSED, and promo switches the grace wording from boxes to draws.
    switch (left.phase) {
      case RUNNING:
        String days = String.valueOf(left.days);
        String hours = String.valueOf(left.hours);
        if (english) {
          return days
              + (left.days == 1 ? " day " : " days ")
              + hours
              + (left.hours == 1 ? " hour left" : " hours left");
        }
        return (traditional ? "還剩 " : "还剩 ") + days + " 天 " + hours + (traditional ? " 小時" : " 小时");
      case LAST_DAY:
        String hms = clock(left);
        return english ? hms + " left" : (traditional ? "還剩 " : "还剩 ") + hms;
      case GRACE:
        if (graceEndText == null || graceEndText.isEmpty()) {
          return english ? "Ended" : traditional ? "已結束" : "已结束";
        }
        if (english) {
          return "Ended · " + (promo ? "draws usable until " : "boxes open until ") + graceEndText;
        }
        return traditional
            ? "已結束 · " + (promo ? "機會可用到 " : "禮包可拆到 ") + graceEndText
            : "已结束 · " + (promo ? "机会可用到 " : "礼包可拆到 ") + graceEndText;
      case CLOSED:
        return english ? "Ended" : traditional ? "已結束" : "已结束";
      case UNKNOWN:
      default:
        return "";
    }
  }

  static String clock(Left left) {
    // Days are folded into hours, so a LAST_DAY value of exactly DAY prints 24:00:00.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", left.hours + left.days * 24L, left.minutes, left.seconds);
  }

  static String plate(long value, boolean animate) {
    // Without animation values are zero-padded to two digits, so 7 becomes 07.
    return animate ? String.valueOf(value) : String.format(Locale.ROOT, "%02d", value);
  }

  static long nextTick(Left left) {
    if (left.phase == Phase.LAST_DAY || left.phase == Phase.GRACE) return SECOND;
    // RUNNING waits seconds+1 seconds, so 59 gives 60,000 ms and 0 gives 1,000 ms; UNKNOWN and
    // CLOSED poll once a minute.
    if (left.phase == Phase.RUNNING) return Math.max(SECOND, (left.seconds + 1L) * SECOND);
    return MINUTE;
  }
}
