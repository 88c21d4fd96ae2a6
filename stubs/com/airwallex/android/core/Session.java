/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.Session (outside SDK, not available
 * here): one payment's intent, country, allowed methods and locale, made by its Builder.
 */
package com.airwallex.android.core;

import com.airwallex.android.core.model.PaymentIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Session {
  public static final class Builder {
    private final PaymentIntent intent;
    private final String country;
    private List<String> methods = new ArrayList<>();
    private boolean hideConsents;
    private Locale locale = Locale.getDefault();

    /** options: further payment options; the app passes null and the stand-in keeps none. */
    public Builder(PaymentIntent intent, String country, Object options) {
      if (intent == null) {
        throw new IllegalArgumentException("Session needs a payment intent.");
      }
      this.intent = intent;
      this.country = country;
    }

    public Builder setPaymentMethods(List<String> value) {
      methods = new ArrayList<>(value);
      return this;
    }

    public Builder setHidePaymentConsents(boolean value) {
      hideConsents = value;
      return this;
    }

    public Builder setLocale(Locale value) {
      locale = value;
      return this;
    }

    public Session build() {
      return new Session(this);
    }
  }

  public final PaymentIntent intent;
  final String country;
  final List<String> methods;
  final boolean hideConsents;
  final Locale locale;

  private Session(Builder builder) {
    intent = builder.intent;
    country = builder.country;
    methods = List.copyOf(builder.methods);
    hideConsents = builder.hideConsents;
    locale = builder.locale;
  }
}
