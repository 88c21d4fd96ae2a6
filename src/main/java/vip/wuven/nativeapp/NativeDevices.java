/*
 * Runs a settings screen and some background upkeep for push notifications, face or fingerprint
 * sign-in, a daily reminder kept on the device and home-screen widgets. open() loads the member
 * from /api/me and remembers the screen, owner and session. render() then rebuilds the whole view
 * from fields such as working, failure, explaining and pushSettings, and every async reply calls
 * redrawSettings or render to show the new state. refresh() runs the local upkeep, renews a widget
 * token that is a day old and resyncs push through refreshPush. Push requests are serialized by
 * registeringOwner and changingPush. forgetPushOwner bumps enrollmentGeneration so that replies
 * started for an earlier owner are dropped.
 */
package vip.wuven.nativeapp;

import android.Manifest;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;

/** Device-scoped settings: sign-in, notifications, reminders and widgets. */
final class NativeDevices {
  /**
   * Request codes passed to requestPermissions. permissionResult uses them to pick which parked
   * continuation to run: permissionContinuation for this one, systemAnswer for SYSTEM_REQUEST.
   */
  static final int NOTIFICATION_REQUEST = 412;
  static final int SYSTEM_REQUEST = 413;
  /**
   * Private preferences file that holds "widget-owner" and "widget-sync".
   */
  private static final String PREFS = "wuven.native.devices";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. refresh renews the widget token once this much time has
   * passed since the stored "widget-sync" time.
   */
  private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
  /**
   * The most recently built instance, held weakly so it does not keep a finished activity alive.
   * of() returns it only for the same activity.
   */
  private static WeakReference<NativeDevices> latest = new WeakReference<>(null);
  private final NativeActivity app;
  private final SharedPreferences preferences;
  private final NativePushRegistration push;
  /**
   * Callbacks waiting on the single registration in flight. finishRegistration copies the list,
   * clears it and answers each callback; forgetPushOwner drops them without answering.
   */
  private final List<Consumer<JSONObject>> registrationReplies = new ArrayList<>();
  private NativeAuth auth;
  /**
   * Resumes enablePush after the NOTIFICATION_REQUEST prompt. askSystem refuses to start while
   * this field or systemAnswer is set, so only one prompt is pending at a time.
   */
  private Runnable permissionContinuation;
  /**
   * Action waiting on the SYSTEM_REQUEST prompt started by askSystem; it runs whatever the answer
   * was.
   */
  private Runnable systemAnswer;
  /**
   * The settings body on show, held weakly so a closed screen can be collected. redrawSettings
   * draws into it only for settingsScreenOwner.
   */
  private WeakReference<LinearLayout> settingsScreen = new WeakReference<>(null);
  private String settingsScreenOwner = "";
  /**
   * Session under which the screen was opened; togglePush refuses changes once the live session
   * differs.
   */
  private String settingsScreenSession = "";
  /**
   * Stops refresh from starting a second /api/me call while one is running.
   */
  private boolean refreshing;
  /**
   * A user-started action is in flight (biometric, enabling push or the widget toggle). While it
   * is set, toggles are disabled and the updating note is shown.
   */
  private boolean working;
  /**
   * A preferences POST or a device DELETE is in flight; registerPush and finishStop wait while it
   * is set.
   */
  private boolean changingPush;
  /**
   * Set when enabling the reminder found notifications unavailable. It keeps the blocked card
   * visible until the toggle is touched again.
   */
  private boolean reminderBlocked;
  /**
   * Localized error text shown under the push rows; null hides it.
   */
  private String failure;
  /**
   * The push kind ("messages" or "campaign") whose explainer card replaces the push rows until the
   * member answers.
   */
  private String explaining;
  /**
   * Latest server reply from registration or from a preference change. pushRows trusts it only
   * when pushSettingsOwner matches the owner.
   */
  private JSONObject pushSettings;
  private String pushSettingsOwner;
  /**
   * Non-null while a registration runs. Only this owner may join that registration; callers for
   * any other owner get an empty reply.
   */
  private String registeringOwner;
  /**
   * Incremented by forgetPushOwner. Async callbacks capture it and return early if it has changed,
   * so a reply for a previous owner cannot touch current state.
   */
  private int enrollmentGeneration;

  /**
   * Registers itself as latest, so after an activity is recreated, of() finds the new instance and
   * not the old one.
   */
  NativeDevices(NativeActivity app) {
    this.app = app;
    this.preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.push = new NativePushRegistration(app);
    latest = new WeakReference<>(this);
  }

  /**
   * Returns null when the latest instance was built for another activity or has been collected.
   */
  static NativeDevices of(NativeActivity app) {
    NativeDevices devices = latest.get();
    return devices != null && devices.app == app ? devices : null;
  }

  /** Opens the single place where device delivery is explained and controlled. */
  void open() {
    String signIn = app.t(
        "\u767b\u5f55\u4e0e\u901a\u77e5", "\u767b\u5165\u8207\u901a\u77e5", "Sign-in & notifications");
    app.detail(signIn, body -> {
      new NativeSettingsKit(app).note(body, app.t(
          "\u6b63\u5728\u8bfb\u53d6\u672c\u673a\u8bbe\u7f6e\u2026",
          "\u6b63\u5728\u8b80\u53d6\u672c\u6a5f\u8a2d\u5b9a\u2026",
          "Reading this device\u2019s settings\u2026"));
      // The session is captured before the request. If it changes while the request runs, the
      // screen shows the unavailable message instead of settings for a different member.
      String requestedSession = session();
      // Clears the explainer and any old error, so a reopened screen starts on the plain rows.
      explaining = null;
      failure = null;
      app.get("/api/me", result -> {
        // The member may have left the screen during the request; nothing is drawn into a detached
        // view.
        if (!body.isAttachedToWindow()) return;
        if (result.optInt("_httpStatus") != 200
            || !requestedSession.equals(session())) {
          body.removeAllViews();
          unavailable(body);
          return;
        }
        String owner = id(result);
        // Only ids beginning with "member:" count as an owner. Any other id becomes "", which
        // renders the sign-in prompt.
        if (!owner.startsWith("member:")) owner = "";
        // Stored push state for someone else is dropped, and its in-flight replies are
        // invalidated, before this owner's screen is drawn.
        if (!push.matches(owner)) forgetPushOwner();
        settingsScreen = new WeakReference<>(body);
        settingsScreenOwner = owner;
        settingsScreenSession = requestedSession;
        render(body, owner);
        // hydratePreferences is true only when no server settings are cached. That forces a
        // registration whose reply fills the toggles, even if needsSync reports nothing changed.
        refreshPush(owner, false, pushSettings == null);
      }, error -> {
        body.removeAllViews();
        unavailable(body);
      });
    });
  }

  /** Renews the widget token only for the account that owns the widgets. */
  void renewWidget(String owner) {
    // A missing "widget-owner" reads as "". Widgets linked to a different account are left
    // untouched.
    if (owner.equals(preferences.getString("widget-owner", ""))) {
      syncWidget(owner, null);
    }
  }

  void refresh(boolean force) {
    // This local upkeep runs on every call, before any early return, so it happens even when
    // nothing is linked to the server.
    NativeConsultCountdown.sweep(app, false);
    NativeReminders.reschedule(app);
    NativeShortcuts.publish(app);
    NativeXiwuWidget.visited(app);
    NativeWidgetGift.resumed(app);
    // Skips the network call when a check is already running, or when no widget owner and no push
    // state exist, since there is then nothing to renew or stop.
    if (refreshing || (!preferences.contains("widget-owner") && !push.hasState())) return;
    refreshing = true;
    String requestedSession = session();
    app.get("/api/me", result -> {
      refreshing = false;
      String owner = id(result);
      // A reply from an older session is dropped, unless the session is now empty. In that case
      // the reply is still used, so a sign-out can be seen and handled.
      if (result.optInt("_httpStatus") != 200
          || (!requestedSession.equals(session()) && !session().isEmpty())) return;
      // An empty id means the server sees no member, so all device-bound state is torn down.
      if (owner.isEmpty()) {
        signedOut();
        return;
      } else if (owner.equals(preferences.getString("widget-owner", ""))) {
        // Example: "widget-sync" missing reads as 0, so a token never synced qualifies at once,
        // while one synced 23 hours ago does not. Renewal also needs a widget actually placed.
        if (System.currentTimeMillis()
                - preferences.getLong("widget-sync", 0L) >= ONE_DAY
            && (NativeDeviceBridge.widgetsActive(app)
                || NativeXiwuWidget.placed(app))) {
          syncWidget(owner, null);
        }
      } else if (preferences.contains("widget-owner")) {
        preferences.edit().remove("widget-owner").remove("widget-sync").apply();
        NativeDeviceBridge.clearWidgets(app);
        NativeXiwuWidget.accountChanged(app);
      }
      if (!push.matches(owner)) forgetPushOwner();
      // force is passed as reloaded, which bypasses the needsSync check in refreshPush.
      refreshPush(owner, force, false);
    }, error -> refreshing = false);
  }

  /**
   * Clears countdowns, push state (stopping delivery if any existed), the widget link and the Xiwu
   * widget's data.
   */
  void signedOut() {
    NativeConsultCountdown.clear(app);
    forgetPushOwner();
    preferences.edit().remove("widget-owner").remove("widget-sync").apply();
    NativeDeviceBridge.clearWidgets(app);
    NativeXiwuWidget.forget(app);
  }

  /** Finishes a pending stop, or registers push again when it is wanted and due. */
  private void refreshPush(
      String owner, boolean reloaded, boolean hydratePreferences) {
    // A stop recorded locally comes first. The server DELETE is retried here on each refresh until
    // it succeeds.
    if (push.stopping(owner)) {
      finishStop(owner);
      return;
    }
    // Nothing is registered without opt-in, a build configured for push and granted permission.
    if (!push.wanted(owner) || !NativeDeviceBridge.pushConfigured(app)
        || !pushPermissionGranted()) return;
    // needsSync gets owner, session, cached token, "locale|zone" and the current time.
    // Registration is skipped when it reports no change, unless reloaded or hydrating.
    if (!reloaded && !hydratePreferences && !push.needsSync(
        owner, session(), NativeDeviceBridge.cachedPushToken(app), localeAndZone(),
        System.currentTimeMillis())) return;
    // A failed registration shows the generic error text if this owner's screen is open.
    registerPush(owner, result -> redrawSettings(owner, !ok(result)));
  }

  /** Runs the continuation waiting on one of this class's permission requests. */
  boolean permissionResult(int requestCode) {
    // Returns true when the code belongs to this class and false otherwise. The field is cleared
    // before the action runs, so the action may start a new request.
    if (requestCode == SYSTEM_REQUEST) {
      Runnable action = systemAnswer;
      systemAnswer = null;
      if (action != null) action.run();
      return true;
    }
    if (requestCode != NOTIFICATION_REQUEST) return false;
    Runnable action = permissionContinuation;
    permissionContinuation = null;
    if (action != null) action.run();
    return true;
  }

  /**
   * Rebuilds the body from scratch each time, so every state change only needs another render. The
   * reminder and widget sections appear even when no one is signed in.
   */
  private void render(LinearLayout body, String owner) {
    if (!body.isAttachedToWindow()) return;
    body.removeAllViews();
    NativeSettingsKit settings = new NativeSettingsKit(app);
    // The sign-in button reopens this screen through open once sign-in finishes.
    if (owner.isEmpty()) {
      LinearLayout card = settings.box(body);
      TextView message = settings.text(app.t(
          "\u767b\u5f55\u540e\u53ef\u5728\u8fd9\u91cc\u7ba1\u7406\u901a\u77e5\u3002",
          "\u767b\u5165\u5f8c\u53ef\u5728\u9019\u88e1\u7ba1\u7406\u901a\u77e5\u3002",
          "Sign in to manage notifications here."),
          14, settings.th.muted);
      message.setGravity(Gravity.CENTER);
      settings.add(card, message, 0, 10);
      settings.primary(card, app.t("\u767b\u5f55\u5e76\u7ee7\u7eed",
          "\u767b\u5165\u4e26\u7e7c\u7e8c", "Sign in and continue"), () ->
          app.openHomeSignIn(this::open));
    } else {
      biometricRow(settings, body, owner);
      // Exactly one of four push sections is shown: not configured, stop still syncing, explainer,
      // or the normal rows.
      if (!NativeDeviceBridge.pushConfigured(app)) {
        settings.note(body, app.t(
            "\u6b64\u5b89\u88c5\u5305\u6682\u672a\u914d\u7f6e\u8fdc\u7a0b\u901a\u77e5\u3002",
            "\u6b64\u5b89\u88dd\u5305\u66ab\u672a\u8a2d\u5b9a\u9060\u7aef\u901a\u77e5\u3002",
            "Remote notifications aren\u2019t configured for this build."));
      } else if (push.stopping(owner)) {
        settings.note(body, app.t(
            "\u6b64\u8bbe\u5907\u4e0a\u7684\u901a\u77e5\u5df2\u5173\u95ed\uff0c\u6b63\u5728\u540c\u6b65\u5230\u670d\u52a1\u5668\u3002",
            "\u6b64\u88dd\u7f6e\u4e0a\u7684\u901a\u77e5\u5df2\u95dc\u9589\uff0c\u6b63\u5728\u540c\u6b65\u5230\u4f3a\u670d\u5668\u3002",
            "Notifications are off on this device. Syncing this choice with the server."));
        settings.quiet(body, app.t("\u91cd\u8bd5\u540c\u6b65", "\u91cd\u8a66\u540c\u6b65",
            "Retry sync"), settings.th.accent, () -> finishStop(owner));
      } else if (explaining != null) {
        explainer(settings, body, owner, explaining);
      } else {
        pushRows(settings, body, owner);
      }
      // working and failure are drawn below whichever push section was chosen.
      if (working) settings.note(body,
          app.t("\u6b63\u5728\u66f4\u65b0\u2026", "\u6b63\u5728\u66f4\u65b0\u2026", "Updating\u2026"));
      if (failure != null) {
        TextView error = settings.message(body, failure);
        error.setGravity(Gravity.CENTER);
        error.setTextColor(settings.th.muted);
      }
    }
    dailyReminder(settings, body, owner);
    widgets(settings, body, owner);
  }

  private void biometricRow(NativeSettingsKit settings, LinearLayout body, String owner) {
    // NativeAuth is created lazily and then reused across renders.
    if (auth == null) auth = new NativeAuth(app);
    boolean enabled = auth.biometricFor(owner);
    // The row is hidden when biometric sign-in is off and unavailable. It stays visible while on,
    // so the member can still turn it off.
    if (!enabled && !auth.biometricAvailable()) return;
    LinearLayout group = settings.group(body);
    settings.toggle(group, app.t("\u9762\u5bb9\u6216\u6307\u7eb9\u767b\u5f55",
        "\u81c9\u90e8\u6216\u6307\u7d0b\u767b\u5165", "Face or fingerprint sign-in"),
        app.t("30 \u5929\u5185\u514d\u8f93\u5bc6\u7801", "30 \u5929\u5167\u514d\u8f38\u5bc6\u78bc",
            "No password for 30 days"), enabled, !working, value -> {
          // A change while another action runs only redraws, which puts the switch back to its
          // stored value.
          if (working) {
            redrawSettings(owner, false);
            return;
          }
          working = true;
          failure = null;
          redrawSettings(owner, false);
          Runnable done = () -> {
            working = false;
            redrawSettings(owner, false);
          };
          // Failure codes go through biometricFailure. A cancellation maps to null, so no error is
          // shown.
          Consumer<String> failed = code -> {
            working = false;
            failure = biometricFailure(code);
            redrawSettings(owner, false);
          };
          if (value) auth.enableBiometric(owner, done, failed);
          else auth.disableBiometric(owner, done, failed);
        });
  }

  /**
   * A null code is treated as "" and, like any unknown code, gets the generic text. Both spellings
   * of cancel return null, which shows no message.
   */
  private String biometricFailure(String code) {
    switch (code == null ? "" : code) {
      case "canceled":
      case "cancelled":
        return null;
      case "staff_account":
        return app.t("\u56e2\u961f\u8d26\u53f7\u8bf7\u4f7f\u7528\u5bc6\u7801\u767b\u5f55\u3002",
            "\u5718\u968a\u5e33\u865f\u8acb\u4f7f\u7528\u5bc6\u78bc\u767b\u5165\u3002",
            "Team accounts sign in with a password.");
      case "recent_sign_in_required":
      case "expired":
      case "invalid":
      case "changed":
        return app.t("\u8bf7\u5148\u7528\u5bc6\u7801\u91cd\u65b0\u767b\u5f55\u4e00\u6b21\uff0c\u518d\u5f00\u542f\u3002",
            "\u8acb\u5148\u7528\u5bc6\u78bc\u91cd\u65b0\u767b\u5165\u4e00\u6b21\uff0c\u518d\u958b\u555f\u3002",
            "Sign in with your password once more, then turn this on.");
      default:
        return failedText();
    }
  }

  /**
   * busy disables every push toggle. A "denied" permission also counts as busy, because the app
   * cannot show the system prompt again.
   */
  private void pushRows(NativeSettingsKit settings, LinearLayout body, String owner) {
    String permission = NativeDeviceBridge.pushPermission(app);
    boolean allowed = "granted".equals(permission);
    boolean busy = working || changingPush || registeringOwner != null
        || "denied".equals(permission);
    // Server settings are shown only when permission is granted, the member opted in and the cache
    // belongs to this owner; otherwise every toggle reads off.
    JSONObject current = allowed && push.wanted(owner) && owner.equals(pushSettingsOwner)
        ? pushSettings : null;
    LinearLayout group = settings.group(body);
    settings.toggle(group, app.t("\u6d88\u606f\u4e0e\u91cd\u8981\u901a\u77e5",
        "\u8a0a\u606f\u8207\u91cd\u8981\u901a\u77e5", "Messages & important updates"),
        app.t("\u804a\u5929\u548c\u8ba2\u5355\u63d0\u9192\uff0c\u9501\u5c4f\u4e0d\u663e\u793a\u804a\u5929\u5185\u5bb9",
            "\u804a\u5929\u548c\u8a02\u55ae\u63d0\u9192\uff0c\u9396\u5b9a\u756b\u9762\u4e0d\u986f\u793a\u804a\u5929\u5167\u5bb9",
            "Chats and orders; chat text never shows on the lock screen"),
        current != null
            && (current.optBoolean("chat") || current.optBoolean("service")),
        !busy, value -> togglePush(owner, "messages", value));
    settings.toggle(group, app.t("\u6d3b\u52a8\u4e0e\u65b0\u529f\u80fd",
        "\u6d3b\u52d5\u8207\u65b0\u529f\u80fd", "Events & new features"),
        app.t("\u9ed8\u8ba4\u5173\u95ed\uff0c\u6253\u5f00\u5373\u8868\u793a\u540c\u610f\u63a5\u6536",
            "\u9810\u8a2d\u95dc\u9589\uff0c\u958b\u555f\u5373\u8868\u793a\u540c\u610f\u63a5\u6536",
            "Off by default; turning it on means you agree to receive them"),
        current != null && current.optBoolean("marketing"), !busy,
        value -> togglePush(owner, "campaign", value));
    // Weather rows appear only when the reply has both keys. They can be changed only while
    // service is on, and they read off when it is off.
    if (current != null && current.has("weatherMorning")
        && current.has("weatherChange")) {
      boolean service = current.optBoolean("service");
      LinearLayout weather = settings.group(body);
      settings.toggle(weather, app.t(
          "\u65e9\u4e0a\u7684\u5929\u6c14", "\u65e9\u4e0a\u7684\u5929\u6c23", "Morning weather"),
          "", service && current.optBoolean("weatherMorning"), !busy && service,
          value -> setPreference(owner, "weatherMorning", value));
      settings.toggle(weather, app.t("\u5929\u6c14\u6709\u660e\u663e\u53d8\u5316\u65f6",
          "\u5929\u6c23\u6709\u660e\u986f\u8b8a\u5316\u6642", "When the weather changes markedly"),
          "", service && current.optBoolean("weatherChange"), !busy && service,
          value -> setPreference(owner, "weatherChange", value));
      TextView note = settings.text(app.t(
          "\u6309\u8bbe\u5907\u7684\u5927\u81f4\u57ce\u5e02\u548c\u65f6\u533a\u53d1\u9001",
          "\u6309\u88dd\u7f6e\u7684\u5927\u81f4\u57ce\u5e02\u548c\u6642\u5340\u50b3\u9001",
          "Sent for this device\u2019s approximate city and time zone"),
          12, settings.th.muted);
      note.setPadding(0, 0, 0, app.dp(14));
      weather.addView(note);
    }
    // Shown when the member opted in but enrolledOwner is someone else and no registration is
    // running, so the last enrollment did not complete.
    if (allowed && push.wanted(owner) && !owner.equals(push.enrolledOwner())
        && registeringOwner == null) {
      settings.note(body, app.t(
          "\u6b63\u5728\u7b49\u5f85\u8bbe\u5907\u767b\u8bb0\u3002\u8fd4\u56de App \u6216\u5237\u65b0\u540e\u4f1a\u518d\u8bd5\u3002",
          "\u6b63\u5728\u7b49\u5f85\u88dd\u7f6e\u767b\u8a18\u3002\u8fd4\u56de App \u6216\u91cd\u65b0\u6574\u7406\u5f8c\u6703\u518d\u8a66\u3002",
          "Device registration is pending. It will retry when you return to the app or refresh."));
    }
    // For a denied permission, the card links to the system settings page, since the app cannot
    // prompt.
    if ("denied".equals(permission)) {
      LinearLayout denied = settings.box(body);
      denied.addView(settings.text(app.t(
          "\u7cfb\u7edf\u901a\u77e5\u5df2\u5173\u95ed\u3002",
          "\u7cfb\u7d71\u901a\u77e5\u5df2\u95dc\u9589\u3002",
          "Notifications are turned off in system settings."), 13, settings.th.muted));
      TextView open = settings.strong(app.t("\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e",
          "\u6253\u958b\u7cfb\u7d71\u8a2d\u5b9a", "Open Settings"), 14, settings.th.accent);
      open.setMinHeight(app.dp(44));
      open.setGravity(Gravity.CENTER_VERTICAL);
      settings.clickable(open, this::openSystemSettings);
      denied.addView(open, new LinearLayout.LayoutParams(-2, -2));
    }
  }

  /**
   * Turn on clears explaining and continues into enablePush with the same kind. Not now only
   * clears it and redraws the rows.
   */
  private void explainer(NativeSettingsKit settings, LinearLayout body, String owner,
      String kind) {
    LinearLayout card = settings.box(body);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    View icon = new NativeMemberSurface(app).icon("bell", settings.th.accent, 24);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(app.dp(24), app.dp(24));
    iconSize.gravity = Gravity.CENTER_HORIZONTAL;
    card.addView(icon, iconSize);
    TextView title = settings.serif(app.t(
        "\u5f00\u542f\u6d88\u606f\u901a\u77e5\uff1f", "\u958b\u555f\u8a0a\u606f\u901a\u77e5\uff1f",
        "Turn on notifications?"), 19);
    title.setGravity(Gravity.CENTER);
    settings.add(card, title, 12, 8);
    TextView copy = settings.text(app.t(
        "\u8fbe\u4eba\u56de\u590d\u548c\u8ba2\u5355\u8fdb\u5c55\u4f1a\u53ca\u65f6\u544a\u8bc9\u4f60\uff0c\u9501\u5c4f\u4e0d\u663e\u793a\u804a\u5929\u5185\u5bb9\u3002",
        "\u9054\u4eba\u56de\u8986\u548c\u8a02\u55ae\u9032\u5ea6\u6703\u53ca\u6642\u544a\u8a34\u4f60\uff0c\u9396\u5b9a\u756b\u9762\u4e0d\u986f\u793a\u804a\u5929\u5167\u5bb9\u3002",
        "Hear when an expert replies or an order moves on. Chat text never shows on the lock screen."),
        13, settings.th.muted);
    copy.setGravity(Gravity.CENTER);
    copy.setLineSpacing(app.dp(4), 1f);
    settings.add(card, copy, 0, 8);
    settings.primary(card, app.t("\u5f00\u542f", "\u958b\u555f", "Turn on"), () -> {
      explaining = null;
      enablePush(owner, kind);
    });
    settings.quiet(card, app.t("\u6682\u4e0d", "\u66ab\u4e0d", "Not now"),
        settings.th.accent, () -> {
          explaining = null;
          redrawSettings(owner, false);
        });
  }

  /**
   * A change made while busy, signed out, on a screen opened under another session or against
   * another owner's push state is refused. The redraw reverts the switch.
   */
  private void togglePush(String owner, String kind, boolean value) {
    if (working || changingPush || registeringOwner != null
        || session().isEmpty() || !settingsScreenSession.equals(session())
        || !push.matches(owner)) {
      redrawSettings(owner, false);
      return;
    }
    failure = null;
    // While permission is still "prompt", turning on first shows the explainer instead of the
    // system dialog.
    if (value && "prompt".equals(NativeDeviceBridge.pushPermission(app))) {
      explaining = kind;
      redrawSettings(owner, false);
    } else if (value) {
      enablePush(owner, kind);
    } else if (push.wanted(owner) && pushSettings != null) {
      if (kind.equals("messages")) {
        NativeInvites.stopPushInvite(app);
      }
      JSONObject body = withDevice();
      if (kind.equals("messages")) {
        // The messages switch covers chat and service, so both flags are cleared together.
        put(body, "chat", false);
        put(body, "service", false);
      } else put(body, "marketing", false);
      postPreferences(owner, body);
    } else {
      redrawSettings(owner, false);
    }
  }

  /**
   * Opt-in is recorded before any prompt, so the wanted check in afterPermission passes once the
   * answer arrives.
   */
  private void enablePush(String owner, String kind) {
    push.optIn(owner);
    working = true;
    redrawSettings(owner, false);
    // Skips the prompt when permission is already granted, on Android before 13 (where posting
    // needs no runtime grant) or when NativeDeviceBridge.notificationPrompt is false.
    if (pushPermissionGranted()
        || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || !NativeDeviceBridge.notificationPrompt(app)) {
      afterPermission(owner, kind);
      return;
    }
    // The continuation is stored before the request, so permissionResult can resume it with the
    // same owner and kind.
    permissionContinuation = () -> afterPermission(owner, kind);
    NativeDeviceBridge.markPrompted(app);
    app.requestPermissions(
        new String[] {"android.permission.POST_NOTIFICATIONS"}, NOTIFICATION_REQUEST);
  }

  private void afterPermission(String owner, String kind) {
    // If the prompt was declined, or opt-in was withdrawn meanwhile, only the busy state is
    // cleared.
    if (!push.wanted(owner) || !pushPermissionGranted()) {
      working = false;
      redrawSettings(owner, false);
      return;
    }
    registerPush(owner, result -> {
      working = false;
      if (!ok(result) || pushSettings == null) {
        redrawSettings(owner, true);
        return;
      }
      // Example: for messages, chat=true and service=false is not ready, so both are posted as
      // true. If the registration reply already has the flags on, no POST is sent.
      boolean ready = kind.equals("messages")
          ? pushSettings.optBoolean("chat") && pushSettings.optBoolean("service")
          : pushSettings.optBoolean("marketing");
      if (ready) {
        redrawSettings(owner, false);
        return;
      }
      JSONObject body = withDevice();
      if (kind.equals("messages")) {
        put(body, "chat", true);
        put(body, "service", true);
      } else put(body, "marketing", true);
      postPreferences(owner, body);
    });
  }

  /**
   * Refused while other push work runs or the member has not opted in; the redraw reverts the
   * switch.
   */
  private void setPreference(String owner, String field, boolean value) {
    if (working || changingPush || registeringOwner != null || !push.wanted(owner)) {
      redrawSettings(owner, false);
      return;
    }
    failure = null;
    JSONObject body = put(withDevice(), field, value);
    // The time zone is sent only when a weather alert is turned on.
    if (value) put(body, "tz", zone());
    postPreferences(owner, body);
  }

  private void postPreferences(String owner, JSONObject body) {
    changingPush = true;
    // If forgetPushOwner runs before the reply arrives, the generation differs and the reply is
    // ignored. changingPush was already reset there.
    int generation = enrollmentGeneration;
    redrawSettings(owner, false);
    app.memberRequest(owner, "POST", "/api/push/preferences", body, result -> {
      if (generation != enrollmentGeneration) return;
      changingPush = false;
      // A stop requested while the POST ran takes over, and its DELETE is sent now.
      if (push.stopping(owner)) {
        finishStop(owner);
      } else if (result.optInt("_httpStatus") == 404) {
        registerPush(owner, retry -> redrawSettings(owner, !ok(retry)));
      } else {
        // The reply body becomes the cached settings only on a 2xx status.
        if (ok(result)) cachePushSettings(owner, result);
        redrawSettings(owner, !ok(result));
      }
    }, error -> {
      if (generation != enrollmentGeneration) return;
      changingPush = false;
      if (push.stopping(owner)) finishStop(owner);
      else redrawSettings(owner, true);
    });
  }

  /** Opens the app's notification settings, or its details page where that is missing. */
  private void openSystemSettings() {
    // The notification settings action may have no handler on some devices. The catch then opens
    // the app's details page instead.
    try {
      app.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName()));
    } catch (ActivityNotFoundException unsupported) {
      app.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          android.net.Uri.fromParts("package", app.getPackageName(), null)));
    }
  }

  /** Continues the member's single system-permission request for any controller. */
  void askSystem(String permission, Runnable action) {
    // Only one system prompt may be pending. A call made while either continuation is set is
    // dropped, and its action never runs.
    if (systemAnswer != null || permissionContinuation != null) return;
    if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
      // Before Android 13, notifications need no runtime grant, so the action runs at once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        action.run();
        return;
      }
      NativeDeviceBridge.markPrompted(app);
    }
    // An already granted permission runs the action directly, without a dialog.
    if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      action.run();
      return;
    }
    systemAnswer = action;
    app.requestPermissions(new String[] {permission}, SYSTEM_REQUEST);
  }

  /** Whether this member can still be invited to turn on push. */
  boolean invitable(String owner) {
    // Excludes ids without the member prefix, members who already opted in, stops still syncing
    // and a permission the system has denied.
    return owner.startsWith("member:") && !push.wanted(owner)
        && !push.stopping(owner) && !"denied".equals(NativeDeviceBridge.pushPermission(app));
  }

  /** Turns on message notifications for an invitable member. */
  void acceptInvite(String owner) {
    // Busy or signed-out states are ignored silently rather than redrawn, because no settings
    // screen has to be open.
    if (working || changingPush || registeringOwner != null || session().isEmpty()
        || !invitable(owner)) return;
    failure = null;
    enablePush(owner, "messages");
  }

  /**
   * Recheck the signed owner so a sign-out in the meantime can never enroll.
   */
  void optInAfterPermission() {
    // Nothing is done when signed out. The captured session must still match when /api/me answers,
    // and errors are ignored.
    if (session().isEmpty()) return;
    String requested = session();
    app.get("/api/me", result -> {
      if (result.optInt("_httpStatus") != 200 || !requested.equals(session())) return;
      String owner = id(result);
      if (invitable(owner)) acceptInvite(owner);
    }, error -> { });
  }

  private void dailyReminder(NativeSettingsKit settings, LinearLayout body, String owner) {
    TextView label = settings.text(app.t(
        "\u6bcf\u65e5\u63d0\u9192", "\u6bcf\u65e5\u63d0\u9192", "Daily reminder"),
        14, settings.th.muted);
    label.setAccessibilityHeading(true);
    settings.add(body, label, 8, 10);
    LinearLayout group = settings.group(body);
    // The toggle reads on only when the reminder is stored as on and still allowed.
    boolean on = NativeReminders.on(app) && NativeReminders.allowed(app);
    settings.toggle(group, app.t("\u6bcf\u5929\u63d0\u9192\u6211",
        "\u6bcf\u5929\u63d0\u9192\u6211", "Remind me every day"), "", on, true, value -> {
      // Touching the toggle clears any old blocked notice before the new outcome is worked out.
      reminderBlocked = false;
      if (!value) {
        NativeReminders.disable(app);
        render(body, owner);
        return;
      }
      // Turning on keeps the time saved earlier.
      int hour = NativeReminders.hour(app);
      int minute = NativeReminders.minute(app);
      String permission = NativeDeviceBridge.pushPermission(app);
      if ("granted".equals(permission)) {
        NativeReminders.enable(app, hour, minute);
        render(body, owner);
        return;
      }
      if ("prompt".equals(permission)) {
        // The system prompt's answer is checked again inside the action, because it runs for
        // either outcome.
        askSystem(Manifest.permission.POST_NOTIFICATIONS, () -> {
          if ("granted".equals(NativeDeviceBridge.pushPermission(app))) {
            NativeReminders.enable(app, hour, minute);
          } else {
            reminderBlocked = true;
          }
          // The prompt can outlive the screen, so nothing is drawn into a detached body.
          if (body.isAttachedToWindow()) render(body, owner);
        });
        return;
      }
      // Any other permission state, such as "denied", cannot be fixed in the app, so the blocked
      // card links to system settings.
      reminderBlocked = true;
      render(body, owner);
    });
    if (on) {
      // The time row exists only while the reminder is on. The picker opens at the saved time and
      // follows the system's 24-hour setting.
      settings.row(group, app.t("\u63d0\u9192\u65f6\u95f4", "\u63d0\u9192\u6642\u9593", "Time"),
          clock(NativeReminders.hour(app), NativeReminders.minute(app)), false, () ->
          new TimePickerDialog(app, (picker, hour, minute) -> {
            NativeReminders.enable(app, hour, minute);
            if (body.isAttachedToWindow()) render(body, owner);
          }, NativeReminders.hour(app), NativeReminders.minute(app),
              DateFormat.is24HourFormat(app)).show());
    }
    if (reminderBlocked) {
      LinearLayout blocked = settings.box(body);
      blocked.addView(settings.text(app.t("\u7cfb\u7edf\u901a\u77e5\u5df2\u5173\u95ed\uff0c\u63d0\u9192\u65e0\u6cd5\u663e\u793a\u3002",
          "\u7cfb\u7d71\u901a\u77e5\u5df2\u95dc\u9589\uff0c\u63d0\u9192\u7121\u6cd5\u986f\u793a\u3002",
          "Notifications are turned off, so reminders can\u2019t appear."), 13, settings.th.muted));
      TextView open = settings.strong(app.t("\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e",
          "\u6253\u958b\u7cfb\u7d71\u8a2d\u5b9a", "Open Settings"), 14, settings.th.accent);
      open.setMinHeight(app.dp(44));
      open.setGravity(Gravity.CENTER_VERTICAL);
      settings.clickable(open, this::openSystemSettings);
      blocked.addView(open, new LinearLayout.LayoutParams(-2, -2));
    }
    settings.note(body, app.t("\u63d0\u9192\u7531\u8fd9\u53f0\u8bbe\u5907\u53d1\u51fa\uff0c\u4e0d\u7ecf\u8fc7\u670d\u52a1\u5668\u3002",
        "\u63d0\u9192\u7531\u9019\u53f0\u88dd\u7f6e\u767c\u51fa\uff0c\u4e0d\u7d93\u904e\u4f3a\u670d\u5668\u3002",
        "Reminders come from this device, not from a server."));
  }

  /**
   * Zero-padded 24-hour text; for example, 7 and 5 give "07:05". Locale.ROOT keeps the digits
   * ASCII whatever the device language.
   */
  private static String clock(int hour, int minute) {
    return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
  }

  /**
   * Lists pin rows for each widget and, for signed-in members, a toggle that links widget
   * summaries to the account.
   */
  private void widgets(NativeSettingsKit settings, LinearLayout body, String owner) {
    TextView title = settings.text(app.t("\u684c\u9762\u5c0f\u7ec4\u4ef6", "\u684c\u9762\u5c0f\u5de5\u5177", "Home screen widgets"),
        14, settings.th.muted);
    title.setAccessibilityHeading(true);
    settings.add(body, title, 8, 10);
    LinearLayout widgets = settings.group(body);
    String addLabel = app.t("\u6dfb\u52a0\u5230\u684c\u9762", "\u65b0\u589e\u81f3\u4e3b\u756b\u9762", "Add");
    settings.row(widgets, app.t("\u897f\u68a7", "\u897f\u68a7", "Xiwu"), addLabel, false, () -> {
      try {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // requestPinAppWidget returns false when the launcher cannot pin; that case and the caught
        // exceptions fall through to the manual-placement note.
        if (manager != null && manager.isRequestPinAppWidgetSupported()
            && manager.requestPinAppWidget(
                new ComponentName(app, NativeXiwuWidget.class), null, null)) {
          return;
        }
      } catch (IllegalStateException | SecurityException ignored) {
        // Manual placement remains available when the launcher declines.
      }
      settings.note(body, app.t(
          "\u957f\u6309\u684c\u9762\u7a7a\u767d\u5904\uff0c\u5728\u5c0f\u7ec4\u4ef6\u5217\u8868\u4e2d\u9009\u68a7\u95ee\u3002",
          "\u9577\u6309\u4e3b\u756b\u9762\u7a7a\u767d\u8655\uff0c\u65bc\u5c0f\u5de5\u5177\u5217\u8868\u9078\u68a7\u554f\u3002",
          "Touch and hold an empty area on the home screen, then find Wuven in Widgets."));
    });
    // Surfaces 0 to 3 are passed unchanged to NativeDeviceBridge.pinWidget.
    addWidget(settings, body, widgets, 0, app.t(
        "\u4eca\u65e5\u8baf\u606f", "\u4eca\u65e5\u8a0a\u606f", "Daily message"), addLabel);
    addWidget(settings, body, widgets, 1, app.t(
        "\u4e0b\u4e00\u6b21\u54a8\u8be2", "\u4e0b\u4e00\u6b21\u8aee\u8a62", "Next consultation"), addLabel);
    addWidget(settings, body, widgets, 2, app.t(
        "\u672a\u8bfb\u6d88\u606f", "\u672a\u8b80\u8a0a\u606f", "Unread messages"), addLabel);
    addWidget(settings, body, widgets, 3, app.t(
        "\u68a7\u95ee\u5feb\u6377\u5165\u53e3", "\u68a7\u554f\u5feb\u6377\u5165\u53e3", "Wuven shortcuts"), addLabel);
    // Signed-out members see the pin rows but no account toggle.
    if (owner.isEmpty()) {
      settings.note(body, app.t("\u767b\u5f55\u540e\u53ef\u9009\u62e9\u662f\u5426\u5728\u684c\u9762\u663e\u793a\u54a8\u8be2\u548c\u672a\u8bfb\u6458\u8981\u3002",
          "\u767b\u5165\u5f8c\u53ef\u9078\u64c7\u662f\u5426\u5728\u684c\u9762\u986f\u793a\u8aee\u8a62\u548c\u672a\u8b80\u6458\u8981\u3002",
          "Sign in to choose whether the home screen shows consultation and unread summaries."));
      return;
    }
    LinearLayout group = settings.group(body);
    // The toggle is on only when this owner is the stored widget owner.
    boolean on = owner.equals(preferences.getString("widget-owner", ""));
    settings.toggle(group, app.t("\u684c\u9762\u663e\u793a\u8d26\u6237\u6458\u8981",
        "\u684c\u9762\u986f\u793a\u5e33\u6236\u6458\u8981", "Account summaries on the home screen"),
        app.t("\u4e0b\u4e00\u6b21\u54a8\u8be2\u548c\u672a\u8bfb\u6d88\u606f\u4f1a\u663e\u793a\u5728\u684c\u9762\u5c0f\u7ec4\u4ef6\u4e0a\u3002",
            "\u4e0b\u4e00\u6b21\u8aee\u8a62\u548c\u672a\u8b80\u8a0a\u606f\u6703\u986f\u793a\u5728\u684c\u9762\u5c0f\u5de5\u5177\u4e0a\u3002",
            "Your next consultation and unread messages appear in the home screen widgets."),
        on, !working, value -> {
          // A change while busy, or one matching the current state, just re-renders.
          if (working || value == on) {
            render(body, owner);
            return;
          }
          working = true;
          failure = null;
          if (!value) {
            // The server token is deleted first. Local data is cleared only on a 2xx reply, so a
            // failure leaves the widgets linked and shows the error.
            app.memberRequest(owner, "DELETE", "/api/app/widget-token", withDevice(), result -> {
              working = false;
              if (ok(result)) {
                preferences.edit().remove("widget-owner").remove("widget-sync").apply();
                NativeDeviceBridge.clearWidgets(app);
                NativeXiwuWidget.accountChanged(app);
              } else {
                failure = failedText();
              }
              render(body, owner);
            }, error -> {
              working = false;
              failure = failedText();
              render(body, owner);
            });
          } else {
            // syncWidget stores the owner and time itself; this callback only clears working and
            // sets the error.
            syncWidget(owner, result -> {
              working = false;
              if (!result) failure = failedText();
              render(body, owner);
            });
          }
        });
  }

  /**
   * Like the Xiwu row, but pinning goes through NativeDeviceBridge with a surface index. A false
   * result or a caught exception shows the manual note.
   */
  private void addWidget(NativeSettingsKit settings, LinearLayout body, LinearLayout widgets,
      int surface, String label, String action) {
    settings.row(widgets, label, action, false, () -> {
      try {
        if (NativeDeviceBridge.pinWidget(app, surface)) return;
      } catch (IllegalStateException | SecurityException ignored) {
        // Manual placement remains available when the launcher declines.
      }
      settings.note(body, app.t(
          "\u957f\u6309\u684c\u9762\u7a7a\u767d\u5904\uff0c\u5728\u5c0f\u7ec4\u4ef6\u5217\u8868\u4e2d\u9009\u68a7\u95ee\u3002",
          "\u9577\u6309\u4e3b\u756b\u9762\u7a7a\u767d\u8655\uff0c\u65bc\u5c0f\u5de5\u5177\u5217\u8868\u9078\u68a7\u554f\u3002",
          "Touch and hold an empty area on the home screen, then find Wuven in Widgets."));
    });
  }

  private void finishStop(String owner) {
    // Skipped while another push request or registration runs. postPreferences and
    // finishRegistration call it again when they finish.
    if (changingPush || registeringOwner != null || !push.stopping(owner)) return;
    changingPush = true;
    int generation = enrollmentGeneration;
    app.memberRequest(owner, "DELETE", "/api/push/devices", withDevice(), result -> {
      if (generation != enrollmentGeneration) return;
      changingPush = false;
      // Success forgets the push owner, which also advances the generation and stops delivery on
      // the device.
      if (ok(result)) forgetPushOwner();
      redrawSettings(owner, !ok(result));
    }, error -> {
      if (generation != enrollmentGeneration) return;
      changingPush = false;
      redrawSettings(owner, true);
    });
  }

  /**
   * Registers this device's push token for the owner; concurrent callers for the
   * same owner share one registration and all receive its reply.
   */
  private void registerPush(String owner, Consumer<JSONObject> result) {
    String requestedSession = session();
    // Callers always get a reply. An empty JSONObject stands for failure, since ok() reads its
    // missing status as 0.
    if (requestedSession.isEmpty() || !push.wanted(owner) || changingPush) {
      if (result != null) result.accept(new JSONObject());
      return;
    }
    // A registration for another owner is running, so this caller is answered with failure at
    // once.
    if (registeringOwner != null && !owner.equals(registeringOwner)) {
      if (result != null) result.accept(new JSONObject());
      return;
    }
    if (result != null) registrationReplies.add(result);
    // Joins the registration already running; its reply arrives through finishRegistration.
    if (registeringOwner != null) return;
    registeringOwner = owner;
    int generation = enrollmentGeneration;
    // The token may come back on another thread, so the work moves to the UI thread where these
    // fields are used.
    NativeDeviceBridge.pushToken(app, token -> app.runOnUiThread(() -> {
      if (generation != enrollmentGeneration || app.isDestroyed() || app.isFinishing()) return;
      // The token must be 16 to 4096 characters of letters, digits, underscore, colon, dot or
      // hyphen. Opt-in, session and permission are checked again, because they may have changed
      // while waiting.
      if (token == null || !token.matches("[A-Za-z0-9_:.-]{16,4096}")
          || !push.wanted(owner) || !requestedSession.equals(session())
          || !pushPermissionGranted()) {
        finishRegistration(owner, new JSONObject());
        return;
      }
      // Capture the enrolled environment before the asynchronous request.
      String locale = app.locale();
      String tz = zone();
      JSONObject body = withDevice();
      put(body, "platform", "android");
      put(body, "provider", "fcm");
      put(body, "token", token);
      put(body, "environment", "fcm");
      put(body, "appVersion", NativeDeviceBridge.version());
      put(body, "locale", locale);
      put(body, "tz", tz);
      app.memberRequest(owner, "POST", "/api/push/devices", body, response -> {
        if (generation != enrollmentGeneration) return;
        if (ok(response) && push.wanted(owner) && requestedSession.equals(session())) {
          long now = System.currentTimeMillis();
          // Stored as "locale|tz", the same shape localeAndZone builds, so later needsSync calls
          // compare like with like.
          push.enrolled(owner, requestedSession, token, locale + "|" + tz, now);
          cachePushSettings(owner, response);
        }
        finishRegistration(owner, response);
        // If the cached token changed during the request, registration runs again with reloaded
        // set, so the new token is enrolled.
        String currentToken = NativeDeviceBridge.cachedPushToken(app);
        if (ok(response) && !currentToken.isEmpty() && !currentToken.equals(token)) {
          refreshPush(owner, true, false);
        }
      }, error -> {
        if (generation == enrollmentGeneration) finishRegistration(owner, new JSONObject());
      });
    }));
  }

  /** Releases the exclusive gate before replies that may revalidate push. */
  private void finishRegistration(String owner, JSONObject body) {
    // The list is copied before clearing, so an observer that starts a new registration adds to a
    // fresh list.
    List<Consumer<JSONObject>> observers = new ArrayList<>(registrationReplies);
    registrationReplies.clear();
    registeringOwner = null;
    // A stop requested during registration takes over; waiting observers are not answered.
    if (push.stopping(owner)) {
      finishStop(owner);
      return;
    }
    for (Consumer<JSONObject> observer : observers) observer.accept(body);
  }

  /**
   * Ready requires a 2xx status plus a non-empty token and expiresAt. Only then are the widgets
   * fed and the owner and sync time stored. The callback gets false on any failure.
   */
  private void syncWidget(String owner, Consumer<Boolean> result) {
    app.memberRequest(owner, "POST", "/api/app/widget-token", withDevice(), body -> {
      String token = body.optString("token");
      String expires = body.optString("expiresAt");
      boolean ready = ok(body) && !token.isEmpty() && !expires.isEmpty();
      if (ready) {
        NativeDeviceBridge.syncWidgets(app, token, expires);
        preferences.edit()
            .putString("widget-owner", owner)
            .putLong("widget-sync", System.currentTimeMillis())
            .apply();
        NativeXiwuWidget.accountChanged(app);
      }
      if (result != null) result.accept(ready);
    }, error -> {
      if (result != null) result.accept(false);
    });
  }

  private boolean pushPermissionGranted() {
    return "granted".equals(NativeDeviceBridge.pushPermission(app));
  }

  /**
   * The owner is stored with the body, so pushRows never shows one member's settings for another.
   */
  private void cachePushSettings(String owner, JSONObject body) {
    pushSettingsOwner = owner;
    pushSettings = body;
  }

  /** Removes every async reply that may still reference a different owner. */
  private void forgetPushOwner() {
    // The generation is bumped first, so every callback already in flight returns early.
    enrollmentGeneration++;
    // Enabling push waits on one of these; its dropped callback would have cleared working.
    boolean enabling = permissionContinuation != null || !registrationReplies.isEmpty();
    permissionContinuation = null;
    registrationReplies.clear();
    registeringOwner = null;
    changingPush = false;
    pushSettings = null;
    pushSettingsOwner = null;
    // Delivery is stopped on the device only when local push state existed.
    if (push.hasState()) {
      push.clear();
      NativeDeviceBridge.stopPush(app);
    }
    if (enabling) {
      working = false;
      redrawSettings(settingsScreenOwner, false);
    }
  }

  private void redrawSettings(String owner, boolean failed) {
    // The failure text is set even when no screen is shown, so the next render displays it.
    if (failed) failure = failedText();
    LinearLayout body = settingsScreen.get();
    // Skips drawing when the screen was collected, belongs to another owner or is detached.
    if (body == null || !owner.equals(settingsScreenOwner)
        || !body.isAttachedToWindow()) return;
    render(body, owner);
  }

  private String failedText() {
    return app.t("\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
        "\u66ab\u6642\u7121\u6cd5\u5b8c\u6210\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002",
        "That did not work. Please try again later.");
  }

  /**
   * An empty string means no one is signed in; callers test it with isEmpty.
   */
  private String session() { return NativeSession.get(app).snapshot().member; }

  private String localeAndZone() {
    return app.locale() + "|" + zone();
  }

  /**
   * Accepts ids such as "Europe/Paris" or "America/Argentina/Buenos_Aires" (at most two slashes,
   * 64 characters). Anything else, such as "GMT+08:00", is sent as "UTC".
   */
  private static String zone() {
    String zone = ZoneId.systemDefault().getId();
    return zone.length() <= 64 && zone.matches("[A-Za-z_]+(/[A-Za-z0-9_+\\-]+){0,2}")
        ? zone : "UTC";
  }

  /**
   * Every request body starts from this device's id.
   */
  private JSONObject withDevice() {
    return put(new JSONObject(), "deviceId", app.deviceId());
  }

  /**
   * org.json throws its checked JSONException for null keys or non-finite numbers; that is
   * rethrown unchecked so callers can chain calls.
   */
  private static JSONObject put(JSONObject body, String key, Object value) {
    try { return body.put(key, value); }
    catch (JSONException shouldBeUnavailable) {
      throw new IllegalArgumentException(shouldBeUnavailable);
    }
  }

  /**
   * A reply without a user object gives "", which callers treat as signed out.
   */
  private static String id(JSONObject result) {
    JSONObject user = result.optJSONObject("user");
    return user == null ? "" : user.optString("userId");
  }

  /**
   * A missing status reads as 0 and fails. For example, 204 passes and 304 does not.
   */
  private static boolean ok(JSONObject result) {
    int status = result.optInt("_httpStatus");
    return status >= 200 && status < 300;
  }

  /**
   * Adds the generic error text, but only while the body is still on screen.
   */
  private void unavailable(LinearLayout body) {
    if (!body.isAttachedToWindow()) return;
    new NativeSettingsKit(app).message(body, failedText());
  }
}
