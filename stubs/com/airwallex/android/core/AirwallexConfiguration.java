/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.AirwallexConfiguration (outside SDK,
 * not available here): the settings AirwallexStarter is initialized with, made by its Builder.
 */
package com.airwallex.android.core;

import com.airwallex.android.card.CardComponentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * AirwallexStarter in this stub reads only providers; the environment, analytics and logging
 * settings are stored but change nothing, unlike Airwallex, which applies them.
 */
public final class AirwallexConfiguration {
  public static final class Builder {
    private Environment environment = Environment.PRODUCTION;
    private boolean analytics = true;
    private boolean logging;
    private boolean saveLog;
    private final List<CardComponentProvider> providers = new ArrayList<>();

    public Builder setEnvironment(Environment value) {
      environment = value;
      return this;
    }

    public Builder disableAnalytics() {
      analytics = false;
      return this;
    }

    public Builder enableLogging(boolean value) {
      logging = value;
      return this;
    }

    public Builder saveLogToLocal(boolean value) {
      saveLog = value;
      return this;
    }

    public Builder setSupportComponentProviders(List<CardComponentProvider> value) {
      providers.clear();
      providers.addAll(value);
      return this;
    }

    public AirwallexConfiguration build() {
      return new AirwallexConfiguration(this);
    }
  }

  final Environment environment;
  final boolean analytics;
  final boolean logging;
  final boolean saveLog;
  /** The payment components offered; the card flow needs one. */
  public final List<CardComponentProvider> providers;

  private AirwallexConfiguration(Builder builder) {
    environment = builder.environment;
    analytics = builder.analytics;
    logging = builder.logging;
    saveLog = builder.saveLog;
    providers = List.copyOf(builder.providers);
  }
}
