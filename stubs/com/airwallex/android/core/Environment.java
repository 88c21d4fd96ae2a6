/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.core.Environment (outside SDK, not
 * available here): the payment environment chosen at initialization.
 */
package com.airwallex.android.core;

public enum Environment {
  PRODUCTION
}
