/*
 * Stand-in for the Airwallex SDK's com.airwallex.android.card.CardComponentProvider (outside SDK,
 * not available here): names the card flow as a supported payment component.
 */
package com.airwallex.android.card;

public final class CardComponentProvider {
  public CardComponentProvider() {}
}
