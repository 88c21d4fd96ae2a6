/*
 * Builds month-grid dates, day-occurrence and overlap tests, and an iCalendar export for
 * activities. Event normalizes its end so it is never before its start, and occurs, overlaps and
 * ics all rely on that: an end equal to the start marks a point in time. ics writes CRLF lines,
 * escapes text and folds lines at 75 UTF-8 bytes.
 */
package vip.wuven.nativeapp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Calendar, overlap and ICS contract for Activity Hub.
 */
final class NativeMemberActivityCalendar {
  /**
   * The UTC zone is required, because an Instant has no date fields to format without one.
   */
  private static final DateTimeFormatter UTC =
      DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'", Locale.ROOT)
          .withZone(ZoneOffset.UTC);

  /**
   * Builds a Sunday-first grid. getValue runs from 1 for Monday to 7 for Sunday, so a month
   * starting on a Wednesday begins three days earlier, and a Sunday start (7 % 7 = 0) begins on
   * the 1st itself.
   */
  static LocalDate firstCell(final YearMonth month) {
    final LocalDate first = month.atDay(1);
    return first.minusDays(first.getDayOfWeek().getValue() % 7L);
  }

  /**
   * Requires a letter followed by up to 79 letters, digits, underscores or hyphens, so ids of 1 to
   * 80 chars go into UID and URL unescaped.
   */
  static boolean validId(final String value) {
    return value != null && value.matches("[A-Za-z][A-Za-z0-9_-]{0,79}");
  }

  static String link(final String id, final String origin) {
    return origin + "/?page=activities&activity=" + id;
  }

  static String ics(
      final Iterable<Event> events, final String origin, final Instant stamp) {
    final StringBuilder text = new StringBuilder();
    text.append("BEGIN:VCALENDAR\r\n")
        .append("VERSION:2.0\r\n")
        .append("PRODID:-//SampleMaker//Activity Hub//EN\r\n")
        .append("CALSCALE:GREGORIAN\r\n");
    final String created = UTC.format(stamp);
    for (final Event event : events) {
      // Events with no start or an invalid id are skipped silently rather than failing the export.
      if (event.start == null || !validId(event.id)) {
        continue;
      }
      line(text, "BEGIN:VEVENT");
      line(text, "UID:samplemaker-event-" + event.id + "@samplemaker.example");
      line(text, "DTSTAMP:" + created);
      line(text, "DTSTART:" + UTC.format(event.start));
      // DTEND is omitted for point events, whose end the constructor set equal to start.
      if (event.end.isAfter(event.start)) {
        line(text, "DTEND:" + UTC.format(event.end));
      }
      line(text, "SUMMARY:" + escape(event.title));
      if (!event.body.isEmpty()) {
        line(text, "DESCRIPTION:" + escape(event.body));
      }
      line(text, "URL:" + link(event.id, origin));
      line(text, "END:VEVENT");
    }
    text.append("END:VCALENDAR\r\n");
    return text.toString();
  }

  private static String escape(final String value) {
    return value
        .replace("\\", "\\\\")
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .replace("\n", "\\n")
        .replace(";", "\\;")
        .replace(",", "\\,");
  }

  /**
   * Counts each code point's UTF-8 byte length, so folding never splits a multi-byte character. A
   * continuation line starts with a space worth one byte, hence width resets to 1.
   */
  private static void line(final StringBuilder text, final String value) {
    int width = 0;
    for (int index = 0; index < value.length();) {
      final int codePoint = value.codePointAt(index);
      final int charWidth =
          codePoint < 0x80
              ? 1
              : codePoint < 0x800
                  ? 2
                  : codePoint < 0x10000 ? 3 : 4;
      if (width + charWidth > 75) {
        text.append("\r\n ");
        width = 1;
      }
      text.appendCodePoint(codePoint);
      width += charWidth;
      index += Character.charCount(codePoint);
    }
    text.append("\r\n");
  }

  private NativeMemberActivityCalendar() {}

  /** Activity identity plus the data needed for calendar work. */
  static final class Event {
    final String id;
    final String title;
    final String body;
    final Instant start;
    final Instant end;

    Event(
        final String id,
        final String title,
        final String body,
        final Instant start,
        final Instant end) {
      this.id = id;
      // An empty title falls back to the id.
      this.title = title.isEmpty() ? id : title;
      this.body = body;
      this.start = start;
      // A missing end, or one not after start, becomes start, which makes the event a point in
      // time.
      this.end = start != null && end != null && end.isAfter(start) ? end : start;
    }

    /**
     * An event with duration occurs on a day when it starts before the next midnight and ends
     * after this one, so an event ending exactly at midnight does not show on the next day. A
     * point event must start within the day.
     */
    boolean occurs(final LocalDate day, final ZoneId zone) {
      if (start == null) {
        return false;
      }
      final Instant dayStart = day.atStartOfDay(zone).toInstant();
      final Instant nextStart = day.plusDays(1).atStartOfDay(zone).toInstant();
      final boolean beforeNextDay = start.isBefore(nextStart);
      final boolean afterStart =
          end.equals(start) ? !start.isBefore(dayStart) : end.isAfter(dayStart);
      return beforeNextDay && afterStart;
    }

    /**
     * Point events never overlap, and touching intervals do not either, because both comparisons
     * are strict.
     */
    boolean overlaps(final Event other) {
      return start != null
          && other.start != null
          && !end.equals(start)
          && !other.end.equals(other.start)
          && start.isBefore(other.end)
          && other.start.isBefore(end);
    }
  }
}
