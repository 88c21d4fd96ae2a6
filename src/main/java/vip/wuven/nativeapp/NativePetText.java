/*
 * Cleans up speech text and returns it with narrower punctuation and shorter blank lines. tidy()
 * normalizes line breaks, drops spaces around MARKS and opening brackets, between HAN characters
 * and at line ends, caps runs of blank lines at one, and trims both ends. speech() then sets spans
 * at the indexes that tightened() and halfLines() find in that tidied text. The index helpers rely
 * on tidied input, where a blank line is exactly two newlines.
 */
package vip.wuven.nativeapp;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Tidies the pet's speech text and narrows its punctuation. */
final class NativePetText {
  /** Closing marks; these are narrowed unless a line break follows. */
  static final String MARKS = "，。、；：？！）」』】》";
  /**
   * Horizontal scale applied to a narrowed mark.
   */
  static final float MARK_SCALE = 0.70f;
  /**
   * Text size factor for the second newline of a blank line.
   */
  static final float BLANK_LINE = 0.5f;

  private static final String GAP = "[ \\t\\u3000]+";
  private static final String HAN = "[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff]";
  /**
   * Spaces after a mark or an opening bracket.
   */
  private static final Pattern AFTER_MARK = Pattern.compile("(?<=[" + MARKS + "（「『【《])" + GAP);
  private static final Pattern BEFORE_MARK = Pattern.compile(GAP + "(?=[" + MARKS + "])");
  private static final Pattern BETWEEN_HAN =
      Pattern.compile("(?<=" + HAN + ")" + GAP + "(?=" + HAN + ")");
  private static final Pattern LINE_END = Pattern.compile(GAP + "$", Pattern.MULTILINE);
  private static final Pattern BLANK_LINES = Pattern.compile("\\n{3,}");

  private NativePetText() {}

  static String tidy(String source) {
    if (source == null) return "";
    String text = source.replace("\r\n", "\n").replace('\r', '\n');
    text = AFTER_MARK.matcher(text).replaceAll("");
    text = BEFORE_MARK.matcher(text).replaceAll("");
    // Example: two HAN characters separated by a space and a tab become adjacent, while spaces
    // between other characters stay.
    text = BETWEEN_HAN.matcher(text).replaceAll("");
    text = LINE_END.matcher(text).replaceAll("");
    // Example: five newlines in a row become two, which leaves one blank line.
    text = BLANK_LINES.matcher(text).replaceAll("\n\n");

    // Whitespace at both ends is trimmed after the regex passes.
    int start = 0;
    int end = text.length();
    while (start < end && Character.isWhitespace(text.charAt(start))) start++;
    while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
    return text.substring(start, end);
  }

  static List<Integer> tightened(String text) {
    List<Integer> marks = new ArrayList<>();
    // The loop stops one short of the end, so a mark that ends the text is never narrowed.
    for (int i = 0; i + 1 < text.length(); i++) {
      if (MARKS.indexOf(text.charAt(i)) >= 0 && text.charAt(i + 1) != '\n') {
        marks.add(i);
      }
    }
    return marks;
  }

  static List<Integer> halfLines(String text) {
    List<Integer> starts = new ArrayList<>();
    for (int i = 1; i < text.length(); i++) {
      // Example: a, two newlines, b gives [2], the index of the second newline.
      if (text.charAt(i) == '\n' && text.charAt(i - 1) == '\n') starts.add(i);
    }
    return starts;
  }

  static CharSequence speech(String fallback) {
    String text = tidy(fallback);
    SpannableString spanned = new SpannableString(text);
    for (int index : tightened(text)) {
      spanned.setSpan(new ScaleXSpan(MARK_SCALE), index, index + 1,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    for (int start : halfLines(text)) {
      spanned.setSpan(new RelativeSizeSpan(BLANK_LINE), start, start + 1,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spanned;
  }
}
