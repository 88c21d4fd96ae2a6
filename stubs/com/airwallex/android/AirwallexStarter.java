/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.AirwallexStarter (outside SDK, not available
 * here), reached as in Kotlin through its Companion. initialize must come first. The card payment
 * flow shows no card form and takes no money: it answers, on the main thread, that the payer
 * cancelled, so every payment stays unpaid.
 */
package com.airwallex.android;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.airwallex.android.core.AirwallexConfiguration;
import com.airwallex.android.core.AirwallexPaymentStatus;
import com.airwallex.android.core.Session;
import com.airwallex.android.view.composables.PaymentElementConfiguration;

public final class AirwallexStarter {
  /** Receives the outcome of one payment flow. */
  public interface PaymentResultListener {
    void onCompleted(AirwallexPaymentStatus status);
  }

  public static final Companion Companion = new Companion();

  private AirwallexStarter() {}

  public static final class Companion {
    /** Process-wide: the configuration of the last initialize, null before it. */
    private volatile AirwallexConfiguration configuration;

    private Companion() {}

    public void initialize(Application application, AirwallexConfiguration value) {
      if (application == null || value == null) {
        throw new IllegalArgumentException("Airwallex needs an application and a configuration.");
      }
      configuration = value;
    }

    public void presentCardPaymentFlow(
        Activity activity, Session session, PaymentElementConfiguration.Card card, PaymentResultListener listener) {
      if (configuration == null) {
        throw new IllegalStateException("Airwallex is not initialized.");
      }
      if (configuration.providers.isEmpty()) {
        throw new IllegalStateException("No card component is supported.");
      }
      new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(new AirwallexPaymentStatus.Cancel()));
    }
  }
}
