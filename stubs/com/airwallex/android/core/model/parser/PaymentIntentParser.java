/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.model.parser.PaymentIntentParser
 * (outside SDK, not available here): reads a PaymentIntent from its JSON fields id, currency, amount
 * (a decimal string) and client_secret. A missing id or secret, or a bad amount, throws.
 */
package com.airwallex.android.core.model.parser;

import com.airwallex.android.core.model.PaymentIntent;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class PaymentIntentParser {
  public PaymentIntentParser() {}

  public PaymentIntent parse(JSONObject json) {
    String id = json.optString("id");
    String secret = json.optString("client_secret");
    if (id.isEmpty() || secret.isEmpty()) {
      throw new IllegalArgumentException("Payment intent needs an id and a client secret.");
    }
    return new PaymentIntent(id, json.optString("currency"), new BigDecimal(json.optString("amount", "0")), secret);
  }
}
