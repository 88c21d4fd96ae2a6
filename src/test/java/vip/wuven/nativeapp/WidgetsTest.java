package vip.wuven.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vip.wuven.android.Screen;
import vip.wuven.android.SignIn;
import vip.wuven.android.StandIns;
import vip.wuven.android.WidgetNext;
import vip.wuven.android.WidgetShortcuts;
import vip.wuven.android.WidgetToday;
import vip.wuven.android.WidgetUnread;
import vip.wuven.standin.State;

/** The Today, Next, Unread and Shortcuts home-screen widgets, fed through the widget token. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class WidgetsTest {
  /** This test's application (Robolectric makes a new one for every test; never keep it). */
  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Places a widget of the provider on the home screen, as a launcher binds one. */
  static int place(int id, Class<?> provider) {
    shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id,
        new ComponentName(app(), provider));
    return id;
  }

  /** The system's periodic update: an APPWIDGET_UPDATE broadcast to the provider. */
  static void update(Class<?> provider, int... ids) {
    app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(app(), provider))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every text the widget's drawn views show, one per line. */
  static String shown(int id) {
    View view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    StringBuilder out = new StringBuilder();
    collect(view, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view == null || view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /** Waits (real time, the widgets fetch on their own thread) until the check holds. */
  static void until(BooleanSupplier check, String what) {
    long end = System.currentTimeMillis() + 20_000;
    while (!check.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(50);
      } catch (InterruptedException stop) {
        throw new AssertionError(stop);
      }
    }
  }

  @Test
  public void linkedWidgetsShowTheMembersNextConsultationAndUnreadCount() throws Exception {
    // A phone whose date is not Shanghai's now: 6 hours ahead of it late in its day, else 20 behind.
    TimeZone before = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
        .getHour() >= 18 ? "Pacific/Kiritimati" : "Etc/GMT+12"));
    try {
      summaries();
    } finally {
      TimeZone.setDefault(before);
    }
  }

  private void summaries() throws Exception {
    Screen phone = SignIn.ada(Screen.start());
    // One reply from support Ada has not read, and a consultation booked for tomorrow.
    JSONObject chat = State.find(StandIns.state().list("chat.conversations"), "id",
        "chat-ada-support");
    State.put(chat, "customerRead", 0);
    String start = Instant.now().plusSeconds(26 * 3600).toString();
    StandIns.state().list("consultations.bookings").put(State.obj("id", "booking-ada-next",
        "userId", SignIn.ADA_ID, "advisorName", "Mira", "projectTitle", "Love reading",
        "status", "paid", "scheduledAt", start));
    int today = place(41, WidgetToday.class);
    int next = place(42, WidgetNext.class);
    int unread = place(43, WidgetUnread.class);
    int shortcuts = place(44, WidgetShortcuts.class);
    update(WidgetShortcuts.class, shortcuts);
    until(() -> shown(shortcuts).contains("Chat"), "shortcuts drawn");

    SignIn.tap(phone, "Settings");
    SignIn.tap(phone, "Sign-in & notifications");
    SignIn.tap(phone, "Account summaries on the home screen");
    phone.settle();
    update(WidgetToday.class, today);
    update(WidgetNext.class, next);
    update(WidgetUnread.class, unread);
    until(() -> shown(unread).contains("\n1\n"), "unread count drawn");
    until(() -> shown(next).contains("Mira"), "next consultation drawn");
    assertTrue(shown(next), shown(next).contains("Love reading"));
    until(() -> shown(today).contains("Good for"), "almanac drawn");
    // The summary is for the phone's own day.
    assertEquals(LocalDate.now().toString(), new JSONObject(app().getSharedPreferences(
        "wuven.widget", Context.MODE_PRIVATE).getString("data", "{}"))
        .getJSONObject("today").getString("date"));

    // Turning summaries off takes the token back: the widgets say so.
    SignIn.tap(phone, "Account summaries on the home screen");
    phone.settle();
    until(() -> shown(unread).contains("off"), "summaries off");
    assertEquals(0, StandIns.state().area("account").optJSONObject("widgetTokens")
        .optJSONObject(SignIn.ADA_ID).length());
  }
}
