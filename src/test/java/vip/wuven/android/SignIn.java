/*
 * Signs a member in through the app's own sign-in sheet, the way a person would, for any test
 * that needs a signed-in member: ada(phone) closes the dialogs a start shows (notices, AI
 * consent), opens the sheet from the Me tab and signs the seed member in; as(phone, email,
 * password) does the same for another account; inSheet(...) fills a sheet some other screen
 * already opened; ready(phone) only closes the start's dialogs. A device the stand-in does not
 * know yet gets the emailed code challenge; the code is read from the stand-in's mail log and
 * typed in (the sheet submits on the sixth digit). Labels are the English ones (Robolectric's default locale).
 */
package vip.wuven.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vip.wuven.standin.AccountRoutes;

public final class SignIn {
  /** The seed member (stubs/standin-seed.json). */
  public static final String ADA = "ada@app.example";
  public static final String ADA_PASSWORD = "lantern-2024";
  public static final String ADA_ID = "member:ada";

  private SignIn() {}

  /** Signs the seed member in from the Me tab; returns the settled screen. */
  public static Screen ada(Screen phone) {
    return as(phone, ADA, ADA_PASSWORD);
  }

  /** Opens the sheet from the Me tab and signs email in with password. */
  public static Screen as(Screen phone, String email, String password) {
    ready(phone);
    tap(phone, "Me");
    tap(phone, "Sign in");
    return inSheet(phone, email, password);
  }

  /**
   * Closes the dialogs a start puts in front (notices, the AI consent a moment later, then the
   * first-use tour once home is free) until none has come for a few seconds.
   */
  public static Screen ready(Screen phone) {
    for (int i = 0, calm = 0; i < 12 && calm < 4; i++) {
      phone.waitFor(700);
      if (phone.windows().size() == 1) {
        calm++;
      } else {
        calm = 0;
        phone.back();
      }
    }
    return phone;
  }

  /** Taps text, settling for up to 20 s while a reply that draws it is still on its way. */
  public static Screen tap(Screen phone, String text) {
    for (int attempt = 0; ; attempt++) {
      try {
        return phone.tap(text);
      } catch (IllegalArgumentException notYet) {
        if (attempt >= 40) throw notYet;
        phone.waitFor(500);
      }
    }
  }

  /**
   * With the sign-in sheet showing: types the account and password, presses the sheet's Sign in
   * button and, when the emailed code is asked for, types the newest code mailed to email.
   */
  public static Screen inSheet(Screen phone, String email, String password) {
    phone.type("Account or email", email);
    phone.type("Password", password);
    press(phone, "Sign in");
    if (find(phone, "Verification code", true) != null) {
      String code = AccountRoutes.lastCode(email);
      if (code.isEmpty()) throw new IllegalStateException("no code was mailed to " + email);
      phone.type("Verification code", code);
    }
    // The sheet checks the session with the server, then closes.
    return phone.waitFor(500);
  }

  /**
   * Presses the last control showing label in the top window (the sheet's main button comes
   * after its tab of the same name).
   */
  public static Screen press(Screen phone, String label) {
    View target = find(phone, label, false);
    if (target == null) throw new IllegalArgumentException("nothing shows \"" + label + "\"");
    View clickable = target;
    while (clickable != null && !clickable.isClickable()) {
      clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
    }
    (clickable == null ? target : clickable).performClick();
    return phone.settle();
  }

  /** The last visible view in the top window showing text (a field by its hint when field). */
  private static View find(Screen phone, String text, boolean field) {
    List<View> windows = phone.windows();
    List<View> found = new ArrayList<>();
    collect(windows.get(windows.size() - 1), text, field, found);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  private static void collect(View view, String text, boolean field, List<View> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (field && view instanceof EditText) {
      CharSequence hint = ((EditText) view).getHint();
      if (hint != null && text.equals(hint.toString())) found.add(view);
    } else if (!field && view instanceof TextView
        && text.equals(((TextView) view).getText().toString().trim())) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), text, field, found);
      }
    }
  }
}
