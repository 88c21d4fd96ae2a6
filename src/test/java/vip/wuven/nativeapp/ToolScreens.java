/*
 * Test helpers for the tool screens: starts the app (optionally signed in as Ada, optionally
 * with the AI choice already made on this device, as a person who answered the welcome would
 * have), closes the notices that open over the start, opens a tool through NativeActivity's own
 * routes, fills a field by the caption that labels it, picks a row of a dialog's list, and waits
 * for text that a reply draws.
 */
package vip.wuven.nativeapp;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vip.wuven.android.Screen;
import vip.wuven.android.StandIns;

final class ToolScreens {
  private ToolScreens() {}

  /** Starts the app with no notice left open; signedIn signs Ada in, ai answers the AI choice. */
  static Screen start(boolean signedIn, boolean ai) {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences(NativeToolInterpretation.CONSENT_STORE, Context.MODE_PRIVATE).edit()
        .putString(NativeToolInterpretation.CONSENT_KEY,
            ai ? NativeToolInterpretation.GRANTED : NativeToolInterpretation.DECLINED)
        .putInt(NativeToolInterpretation.CONSENT_VERSION_KEY,
            NativeToolInterpretation.CONSENT_VERSION)
        .commit();
    Screen phone = Screen.start();
    if (signedIn) StandIns.signIn("member:ada");
    return closeNotices(phone);
  }

  /**
   * Closes the dialogs the start opens over the app (announcements, the AI welcome, the
   * permissions sheet that follows it), waiting a little for each to appear.
   */
  static Screen closeNotices(Screen phone) {
    for (int round = 0; round < 8; round++) {
      String text = phone.text();
      if (!text.contains("──── dialog ────")) {
        if (round >= 2) return phone;
        phone.waitFor(800);
        continue;
      }
      String top = text.substring(text.lastIndexOf("──── dialog ────"));
      if (top.contains("Announcements")) phone.tap("Close");
      else if (top.contains("Not now, keep AI off")) phone.tap("Not now, keep AI off");
      else if (top.contains("Permissions")) phone.tap("Continue");
      else return phone;
    }
    return phone;
  }

  /** Opens a tool by id as the app's links do. */
  static Screen open(Screen phone, String tool) {
    ((NativeActivity) phone.activity).openTool(tool);
    return closeNotices(phone.settle());
  }

  /** Types value into the field that the caption labels. */
  static Screen fill(Screen phone, String caption, String value) {
    TextView label = find(phone.activity.getWindow().getDecorView(), caption);
    assertNotNull("no caption \"" + caption + "\"", label);
    EditText field = phone.activity.findViewById(label.getLabelFor());
    assertNotNull("\"" + caption + "\" labels no field", field);
    field.setText(value);
    return phone.settle();
  }

  /** Taps the row showing text in the list of the top dialog. */
  static Screen pick(Screen phone, String text) {
    Dialog top = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
    assertNotNull("no dialog shows", top);
    ListView list = list(top.getWindow().getDecorView());
    assertNotNull("the dialog has no list", list);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
        int position = list.getFirstVisiblePosition() + i;
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return phone.settle();
      }
    }
    throw new AssertionError("no row shows \"" + text + "\"");
  }

  /** Settles until the screen shows text (up to about 20 s), then returns the screen's text. */
  static String shows(Screen phone, String text) {
    for (int attempt = 0; attempt < 40 && !phone.text().contains(text); attempt++) {
      phone.waitFor(500);
    }
    return phone.text();
  }

  private static TextView find(View view, String text) {
    if (view instanceof TextView && !(view instanceof EditText)
        && ((TextView) view).getText().toString().equals(text)
        && ((TextView) view).getLabelFor() != View.NO_ID) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static ListView list(View view) {
    if (view instanceof ListView) return (ListView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ListView found = list(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
