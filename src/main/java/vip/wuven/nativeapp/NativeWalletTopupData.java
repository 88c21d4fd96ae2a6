/*
 * Checks server JSON for top-up records, checkout sessions and PayPal links, returning -1, "",
 * null or false instead of throwing on bad fields. Record.read turns one manifest entry into an
 * immutable snapshot, and record looks one up by id and mode. eligibleSession checks a newly
 * created session against the requested amount, and bindsRecord checks it against a stored record.
 * All amounts are minor units from 100 to 100,000.
 */
package vip.wuven.nativeapp;

import java.math.BigDecimal;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strictly validates the native top-up manifest and its payment records. */
final class NativeWalletTopupData {
  static final String WALLET = "/api/wallet";
  static final String TOPUPS = "/api/wallet/topups";
  static final String RECONCILE = "/api/payments/reconcile";

  private NativeWalletTopupData() {}

  /**
   * Allows up to four whole digits and two decimals after a dot or comma: "12,5" gives 1250, while
   * "0.99" gives 99, which fails validAmount and returns -1. value must be non-null.
   */
  static int coinMinor(String value) {
    String text = value.trim();
    if (!text.matches("[0-9]{1,4}([.,][0-9]{1,2})?")) return -1;
    int minor = new BigDecimal(text.replace(',', '.')).movePointRight(2).intValueExact();
    return validAmount(minor) ? minor : -1;
  }

  /**
   * Returns -1 for a missing value and for anything not a non-negative whole number that fits an
   * int; 3.0 gives 3.
   */
  static int integer(JSONObject object, String key) {
    Object value = object == null ? null : object.opt(key);
    if (!(value instanceof Number)) return -1;
    double decimal = ((Number) value).doubleValue();
    if (decimal < 0 || decimal > Integer.MAX_VALUE || decimal != Math.floor(decimal)) return -1;
    return (int) decimal;
  }

  static String string(JSONObject object, String key) {
    Object value = object == null ? null : object.opt(key);
    return value instanceof String ? (String) value : "";
  }

  /**
   * Only lowercase hex matches, so an uppercase UUID is rejected.
   */
  static boolean uuid(String value) {
    return value != null
        && value.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
  }

  static boolean provider(String value) {
    return "airwallex".equals(value) || "paypal".equals(value);
  }

  /**
   * Accepts stripe for wallet sessions, unlike provider().
   */
  static boolean walletProvider(String value) {
    return provider(value) || "stripe".equals(value);
  }

  static boolean isLiveWallet(JSONObject wallet) {
    return "live".equals(string(wallet, "mode"))
        && "USD".equals(string(wallet, "currency"))
        && integer(wallet, "rate") == 1;
  }

  /**
   * Malformed entries are skipped rather than failing the lookup; the first valid entry whose id
   * and mode match the manifest wins.
   */
  static Record record(JSONObject manifest, String recordId) {
    if (!uuid(recordId)) return null;
    JSONArray topups = manifest.optJSONArray("topups");
    if (topups == null) return null;
    for (int index = 0; index < topups.length(); index += 1) {
      Record checked = Record.read(topups.optJSONObject(index));
      if (checked != null
          && recordId.equals(checked.id)
          && checked.mode.equals(string(manifest, "mode"))) return checked;
    }
    return null;
  }

  /**
   * An empty requestId skips the request match; requestId itself must be non-null.
   */
  static boolean eligibleSession(JSONObject payload, String provider, int expectedCoinMinor, String requestId) {
    return walletProvider(provider)
        && provider.equals(string(payload, "provider"))
        && "unpaid".equals(string(payload, "status"))
        && "live".equals(string(payload, "mode"))
        && "USD".equals(string(payload, "currency"))
        && validAmount(expectedCoinMinor)
        && integer(payload, "amountMinor") == expectedCoinMinor
        && uuid(string(payload, "id"))
        && uuid(string(payload, "requestId"))
        && (requestId.isEmpty() || requestId.equals(string(payload, "requestId")));
  }

  /**
   * Requires a bound record whose request id, session, provider, provider order and amount all
   * equal the payload's fields.
   */
  static boolean bindsRecord(JSONObject payload, Record record) {
    return record != null
        && record.bound()
        && record.id.equals(string(payload, "requestId"))
        && record.session.equals(string(payload, "id"))
        && record.provider.equals(string(payload, "provider"))
        && record.providerId.equals(string(payload, "providerId"))
        && record.minor == integer(payload, "amountMinor");
  }

  static boolean validAmount(int minor) {
    return minor >= 100 && minor <= 100_000;
  }

  static String trustedPayPalUrl(JSONObject payload) {
    String url = string(payload, "checkoutUrl");
    String orderId = string(payload, "providerId");
    if (!"paypal".equals(string(payload, "provider"))
        || !"live".equals(string(payload, "mode"))
        || !orderId.matches("[A-Za-z0-9]{5,64}")
        || url.length() > 2048) return "";
    try {
      URI checked = URI.create(url);
      if (!"https".equals(checked.getScheme())
          || !"www.paypal.com".equals(checked.getHost())
          || checked.getRawUserInfo() != null
          || checked.getPort() != -1
          || !"/checkoutnow".equals(checked.getRawPath())
          || checked.getRawFragment() != null
          || checked.getRawQuery() == null) return "";
      int tokenParameters = 0;
      // The -1 limit keeps empty segments, so "a=1&&" yields an empty name that fails the pattern.
      for (String parameter : checked.getRawQuery().split("&", -1)) {
        int separator = parameter.indexOf('=');
        String name = separator < 1 ? "" : parameter.substring(0, separator);
        if (!name.matches("[A-Za-z0-9_-]{1,80}")) return "";
        // The name matches in any case, but the parameter must then be exactly "token=" plus the
        // id, so "TOKEN=..." is rejected rather than ignored.
        if ("token".equalsIgnoreCase(name)) {
          if (!parameter.equals("token=" + orderId)) return "";
          tokenParameters += 1;
        }
      }
      return tokenParameters == 1 ? url : "";
    } catch (IllegalArgumentException invalidUri) {
      return "";
    }
  }

  static final class Record {
    final String id;
    final String session;
    final String provider;
    final String providerId;
    final String status;
    final String mode;
    final String createdAt;
    final int minor;
    final int refundedMinor;
    final boolean canPay;
    final boolean canClose;
    final boolean canRefund;

    private Record(JSONObject source) {
      id = NativeWalletTopupData.string(source, "id");
      session = NativeWalletTopupData.string(source, "sessionId");
      provider = NativeWalletTopupData.string(source, "provider");
      providerId = NativeWalletTopupData.string(source, "providerOrderId");
      status = NativeWalletTopupData.string(source, "status");
      mode = NativeWalletTopupData.string(source, "mode");
      createdAt = NativeWalletTopupData.string(source, "createdAt");
      minor = NativeWalletTopupData.integer(source, "amountMinor");
      refundedMinor = NativeWalletTopupData.integer(source, "refundedMinor");
      canPay = Boolean.TRUE.equals(source.opt("checkoutAvailable"));
      canClose = Boolean.TRUE.equals(source.opt("closable"));
      canRefund = Boolean.TRUE.equals(source.opt("refundEligible"));
    }

    /**
     * refundedMinor must run from 0 to minor; when it is missing, integer() gives -1 and the
     * record is rejected.
     */
    static Record read(JSONObject source) {
      if (source == null) return null;
      Record value = new Record(source);
      if (!uuid(value.id)
          || !validAmount(value.minor)
          || value.refundedMinor < 0
          || value.refundedMinor > value.minor
          || (!"live".equals(value.mode) && !"test".equals(value.mode))) {
        return null;
      }
      return value;
    }

    /**
     * Only live records with a UUID session, a wallet provider and a provider order id of 1 to 160
     * safe characters count as bound.
     */
    boolean bound() {
      return "live".equals(mode)
          && uuid(session)
          && walletProvider(provider)
          && providerId.matches("[A-Za-z0-9_-]{1,160}");
    }

    /**
     * A status can fall in neither waiting() nor resolved(); callers see false from both.
     */
    boolean waiting() {
      return "pending".equals(status)
          || "processing".equals(status)
          || "failed".equals(status)
          || "link_expired".equals(status);
    }

    boolean resolved() {
      return "paid".equals(status)
          || "cancelled".equals(status)
          || "expired".equals(status)
          || "refunded".equals(status)
          || "partially_refunded".equals(status)
          || "refund_pending".equals(status);
    }
  }
}
