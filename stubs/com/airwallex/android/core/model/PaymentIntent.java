/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.model.PaymentIntent (outside SDK, not
 * available here): the server-created intent a card payment is made against.
 */
package com.airwallex.android.core.model;

import java.math.BigDecimal;

public final class PaymentIntent {
  public final String id;
  public final String currency;
  public final BigDecimal amount;
  public final String clientSecret;

  public PaymentIntent(String id, String currency, BigDecimal amount, String clientSecret) {
    this.id = id;
    this.currency = currency;
    this.amount = amount;
    this.clientSecret = clientSecret;
  }
}
