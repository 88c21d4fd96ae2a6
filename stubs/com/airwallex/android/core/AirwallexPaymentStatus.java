/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.AirwallexPaymentStatus (outside SDK,
 * not available here): the outcome a payment flow reports. The stand-in flow only ever reports
 * Cancel; Success and InProgress exist for the app's checks and are never produced here.
 */
package com.airwallex.android.core;

public abstract class AirwallexPaymentStatus {
  private AirwallexPaymentStatus() {}

  public static final class Success extends AirwallexPaymentStatus {
    private final String paymentIntentId;

    public Success(String paymentIntentId) {
      this.paymentIntentId = paymentIntentId;
    }

    public String getPaymentIntentId() {
      return paymentIntentId;
    }
  }

  public static final class InProgress extends AirwallexPaymentStatus {
    private final String paymentIntentId;

    public InProgress(String paymentIntentId) {
      this.paymentIntentId = paymentIntentId;
    }

    public String getPaymentIntentId() {
      return paymentIntentId;
    }
  }

  public static final class Cancel extends AirwallexPaymentStatus {
    public Cancel() {}
  }
}
