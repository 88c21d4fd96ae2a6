/*
 * Turns wallet entry kinds into localized labels and decides which entries each list filter shows.
 */
package vip.wuven.nativeapp;

/** Labels and filters wallet entries. */
final class NativeWalletLedger {
  static final int ALL = 0;
  static final int IN = 1;
  static final int OUT = 2;

  private NativeWalletLedger() {}

  /**
   * Labels follow ALL, IN, OUT order, so a filter constant indexes its label; codes other than
   * "en" get the Chinese labels.
   */
  static String[] filters(String language) {
    return "en".equals(language)
        ? new String[] {"All", "In", "Out"}
        : "zh-TW".equals(language)
            ? new String[] {"\u5168\u90e8", "\u6536\u5165", "\u652f\u51fa"}
            : new String[] {"\u5168\u90e8", "\u6536\u5165", "\u652f\u51fa"};
  }

  static String title(String kind, String subject, String language) {
    boolean english = "en".equals(language);
    boolean traditional = "zh-TW".equals(language);
    String value = subject == null ? "" : subject.trim();
    // A trimmed subject over 40 characters is dropped, not shortened.
    if (value.length() > 40) value = "";
    switch (kind == null ? "" : kind) {
      case "topup":
        return english ? "Top-up" : traditional ? "\u5132\u503c" : "\u5145\u503c";
      case "bonus":
        return english ? "Activity reward" : traditional ? "\u6d3b\u52d5\u734e\u52f5" : "\u6d3b\u52a8\u5956\u52b1";
      case "spend":
        // Only spend and reading entries append the subject, after a middle dot.
        return (english ? "Consultation" : traditional ? "\u8aee\u8a62" : "\u54a8\u8be2") + (value.isEmpty() ? "" : " \u00b7 " + value);
      case "reading":
        return (english ? "In-depth reading" : traditional ? "\u6df1\u5ea6\u89e3\u8b80" : "\u6df1\u5ea6\u89e3\u8bfb") + (value.isEmpty() ? "" : " \u00b7 " + value);
      case "refund":
        return english ? "Refund" : "\u9000\u6b3e";
      default:
        return english ? "Wallet entry" : traditional ? "\u9322\u5305\u7d00\u9304" : "\u94b1\u5305\u8bb0\u5f55";
    }
  }

  /**
   * Unknown filters act like ALL, and a zero delta shows only there.
   */
  static boolean shows(int filter, long deltaCmo) {
    return filter == IN ? deltaCmo > 0 : filter == OUT ? deltaCmo < 0 : true;
  }
}
