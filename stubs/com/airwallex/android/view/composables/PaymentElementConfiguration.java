/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.view.composables.PaymentElementConfiguration
 * (outside SDK, not available here): how the payment sheet is shown; Card asks for the card form.
 */
package com.airwallex.android.view.composables;

public final class PaymentElementConfiguration {
  private PaymentElementConfiguration() {}

  public static final class Card {
    public Card() {}
  }
}
