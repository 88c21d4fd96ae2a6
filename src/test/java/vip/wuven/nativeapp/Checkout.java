/*
 * Test helpers for the commerce screens: picks a row of a dialog's list (the billing-country
 * picker) the way a finger would, and plays the card checkout that NativeAirwallexCheckout starts:
 * the launched NativeAirwallexActivity runs on the Airwallex stand-in, and its result goes back to
 * MainActivity as the system would hand it over.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;

final class Checkout {
  private Checkout() {}

  /**
   * Starts the app (signed in as the seed's member:ada when asked) and closes the dialogs a start
   * shows (the notices, the AI consent a moment later, the tour that follows), as a person would
   * before going on.
   */
  static Screen start(boolean signedIn) {
    Screen phone = Screen.start();
    if (signedIn) StandIns.signIn("member:ada");
    return SignIn.ready(phone);
  }

  /**
   * Taps each text in turn, waiting (up to 20 s of settling) for it to show first: a reply that
   * draws the next control can land after a settle on a busy machine.
   */
  static Screen tap(Screen phone, String... texts) {
    for (String text : texts) {
      for (int attempt = 0; ; attempt++) {
        try {
          phone.tap(text);
          break;
        } catch (IllegalArgumentException notYet) {
          if (attempt >= 40) {
            throw new AssertionError(notYet.getMessage() + "; screen:\n" + phone.text(), notYet);
          }
          phone.waitFor(500);
        }
      }
    }
    return phone;
  }

  /** Settles until the screen shows text (up to 20 s), then returns the screen's text. */
  static String shows(Screen phone, String text) {
    for (int attempt = 0; attempt < 40 && !phone.text().contains(text); attempt++) {
      phone.waitFor(500);
    }
    return phone.text();
  }

  /** Settles until done holds (up to 20 s); fails when it never does. */
  static void until(Screen phone, java.util.function.BooleanSupplier done) {
    for (int attempt = 0; attempt < 40 && !done.getAsBoolean(); attempt++) phone.waitFor(500);
    if (!done.getAsBoolean()) throw new AssertionError("never happened; screen:\n" + phone.text());
  }

  /** Taps the row showing text in the list of the top dialog. */
  static void pick(Screen phone, String text) {
    for (int attempt = 0; attempt < 40; attempt++) {
      try {
        pickNow(phone, text);
        return;
      } catch (AssertionError notYet) {
        if (attempt == 39) throw notYet;
        phone.waitFor(500);
      }
    }
  }

  private static void pickNow(Screen phone, String text) {
    Dialog top = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
    assertNotNull("no dialog shows", top);
    ListView list = find(top.getWindow().getDecorView(), ListView.class);
    assertNotNull("the dialog has no list", list);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
        int position = list.getFirstVisiblePosition() + i;
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        phone.settle();
        return;
      }
    }
    throw new AssertionError("no row shows \"" + text + "\"");
  }

  /**
   * Runs the card payment host the app launched for a result and returns its result code to
   * MainActivity; the stand-in answers as a payer who closed the card form.
   */
  static int card(Screen phone) {
    ShadowActivity main = shadowOf(phone.activity);
    ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
    for (int attempt = 0; started == null && attempt < 40; attempt++) {
      phone.waitFor(500);
      started = main.getNextStartedActivityForResult();
    }
    assertNotNull("no card checkout was started", started);
    assertEquals(NativeAirwallexCheckout.HOST_ACTIVITY,
        started.intent.getComponent().getClassName());
    NativeAirwallexActivity host = Robolectric.buildActivity(NativeAirwallexActivity.class,
        started.intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    int result = shadowOf(host).getResultCode();
    main.receiveResult(started.intent, result, null);
    phone.settle();
    return result;
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
