/*
 * Builds the account and security page: a password-change form, a trusted-device list with
 * two-step removal, and an account deletion section, each behind a collapsible heading. open asks
 * the activity for a detail page and passes load as its builder; load fetches the signed-in user
 * and stores its id in owner. Later requests capture owner when they start and ignore their
 * replies if owner has changed since. Before changing a password or removing a device, the code
 * fetches /api/me again and goes ahead only if the same member is still signed in.
 */
package vip.wuven.nativeapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Password, trusted devices, and account deletion. */
final class NativeAccountSecurity {
  /**
   * Only ASCII letters count for the case rules, while SYMBOL accepts any Unicode punctuation or
   * symbol character; digits are neither required nor counted.
   */
  private static final Pattern UPPER = Pattern.compile("[A-Z]");
  private static final Pattern LOWER = Pattern.compile("[a-z]");
  private static final Pattern SYMBOL = Pattern.compile("[\\p{P}\\p{S}]");
  /**
   * Rejects ASCII control characters, DEL, and the Unicode bidirectional embedding, override and
   * isolate formatting characters.
   */
  private static final Pattern CONTROLS = Pattern.compile("[\\x00-\\x1f\\x7f\\u202a-\\u202e\\u2066-\\u2069]");
  private final NativeActivity activity;
  private final NativeMember member;
  private final NativeAuth auth;
  private final NativeSettingsKit ui;

  /**
   * Each holds the collapsible body returned by disclosure, not the heading; content is added into
   * the body.
   */
  private LinearLayout passwordBox, devicesBox, deletionBox;
  /**
   * passwordOpened and deletionOpened make the lazy setup in the disclosure callbacks run once,
   * because disclosure calls onOpen on every expand.
   */
  private boolean passwordOpened, deletionOpened, passwordBusy;
  /**
   * owner stays empty until load reads a user id. pendingDevice and deviceBusy use the empty
   * string for "no device"; deviceError uses null for "no error". verification keeps the "email"
   * default until the device list replies.
   */
  private String owner = "", verification = "email", pendingDevice = "", deviceBusy = "", deviceError;
  /**
   * Null means the list has not loaded yet, or failed to; an empty array means it loaded and has
   * no rows.
   */
  private JSONArray devices;
  private EditText current, next, confirm;
  private TextView passwordButton, passwordMessage, signInAgain;

  /**
   * Each instance makes its own NativeSettingsKit over the same activity, and its th palette
   * supplies every colour used below.
   */
  NativeAccountSecurity(NativeActivity activity, NativeMember member, NativeAuth auth) {
    this.activity = activity;
    this.member = member;
    this.auth = auth;
    ui = new NativeSettingsKit(activity);
  }

  void open() {
    activity.detail(localized("账户与安全", "帳戶與安全", "Account & security"), this::load);
  }

  /**
   * Every path clears the page first, so a retry never stacks views on top of an earlier attempt.
   */
  private void load(LinearLayout page) {
    page.removeAllViews();
    ui.note(page, localized("正在读取…", "正在讀取…", "Loading…"));
    activity.get("/api/me", me -> {
      // A reply counts only with status 200 and a user key; anything else gets the same retry box
      // as a transport failure, and the retry calls load on the same page.
      if (me.optInt("_httpStatus") != 200 || !me.has("user")) {
        page.removeAllViews();
        LinearLayout failureBox = ui.box(page);
        ui.message(failureBox, localized(
            "暂时无法加载，请稍后重试。",
            "暫時無法載入，請稍後重試。",
            "Couldn't load this just now. Try again."));
        ui.quiet(
            failureBox,
            localized("重试", "重試", "Try again"),
            ui.th.accent,
            () -> load(page));
        return;
      }
      JSONObject user = me.optJSONObject("user");
      owner = user == null ? "" : user.optString("userId");
      page.removeAllViews();
      // Ids without the member: prefix, including the empty id used when user is missing, get a
      // sign-in prompt whose callback reopens this page after login.
      if (!owner.startsWith("member:")) {
        LinearLayout loginBox = ui.box(page);
        TextView shortText = ui.text(
            localized(
                "登录后可在这里管理账户。",
                "登入後可在這裡管理帳戶。",
                "Sign in to manage your account here."),
            14,
            ui.th.muted);
        shortText.setGravity(Gravity.CENTER);
        ui.add(loginBox, shortText, 0, 10);
        ui.primary(
            loginBox,
            localized("登录并继续", "登入並繼續", "Sign in and continue"),
            () -> member.openLoginAfter(this::open));
        return;
      }
      // The password status request is deferred until the first expand, so a page whose section is
      // never opened makes no password call.
      passwordOpened = false;
      deletionOpened = false;
      passwordBox =
          disclosure(page, localized("账户安全", "帳戶安全", "Account security"), false, () -> {
            if (!passwordOpened) {
              passwordOpened = true;
              passwordStatus();
            }
          });
      devicesBox =
          disclosure(page, localized("常用设备", "常用裝置", "Trusted devices"), false, () -> {});
      deletionBox =
          disclosure(page, localized("注销账户", "註銷帳戶", "Delete account"), true, () -> {
            if (!deletionOpened) {
              deletionOpened = true;
              new NativeAccount(activity)
                  .deletion(deletionBox, owner, () -> NativeSettings.forgetAccount(activity, auth), member::openSupport);
            }
          });
      // Devices load eagerly even though their section starts collapsed, which is why its onOpen
      // does nothing.
      loadDevices();
    }, failure -> {
      page.removeAllViews();
      LinearLayout failureBox = ui.box(page);
      ui.message(failureBox, localized(
          "暂时无法加载，请稍后重试。",
          "暫時無法載入，請稍後重試。",
          "Couldn't load this just now. Try again."));
      ui.quiet(
          failureBox,
          localized("重试", "重試", "Try again"),
          ui.th.accent,
          () -> load(page));
    });
  }

  /**
   * Returns the body, not the group. The body starts GONE, and each tap on the heading toggles it,
   * turns the chevron between 90 and -90 degrees, and rewrites the spoken description.
   */
  private LinearLayout disclosure(
      LinearLayout parent, String title, boolean danger, Runnable onOpen) {
    LinearLayout group = ui.group(parent);
    LinearLayout heading = new LinearLayout(activity);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    heading.setMinimumHeight(activity.dp(56));
    TextView label = ui.strong(title, 15, danger ? ui.th.error() : ui.th.ink);
    // The heading's content description names both the title and whether the section is expanded
    // or collapsed.
    label.setAccessibilityHeading(true);
    heading.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    View chevron = new NativeMemberSurface(activity).icon("chevron", ui.th.muted, 14);
    chevron.setRotation(90);
    // The chevron is hidden from accessibility because the heading description already reports the
    // state.
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    heading.addView(chevron, new LinearLayout.LayoutParams(activity.dp(14), activity.dp(14)));
    group.addView(heading, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout body = activity.column();
    body.setPadding(0, 0, 0, activity.dp(16));
    body.setVisibility(View.GONE);
    group.addView(body, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    heading.setContentDescription(
        title + activity.t("，", "，", ", ")
            + localized("已收起", "已收起", "Collapsed"));
    ui.clickable(heading, () -> {
      boolean expand = body.getVisibility() != View.VISIBLE;
      body.setVisibility(expand ? View.VISIBLE : View.GONE);
      chevron.setRotation(expand ? -90 : 90);
      heading.setContentDescription(
          title + activity.t("，", "，", ", ")
              + (expand
                  ? localized("已展开", "已展開", "Expanded")
                  : localized("已收起", "已收起", "Collapsed")));
      // onOpen runs on every expand, never on collapse, so callers must guard against repeats
      // themselves.
      if (expand) {
        onOpen.run();
      }
    });
    return body;
  }

  private void passwordStatus() {
    passwordBox.removeAllViews();
    ui.note(passwordBox, localized("正在更新…", "正在更新…", "Updating…"));
    // Captured so a late reply for a previous owner is dropped without touching the box.
    String member = owner;
    activity.memberRequest(member, "GET", "/api/member-auth/password", null, response -> {
      if (!member.equals(owner)) {
        return;
      }
      passwordBox.removeAllViews();
      // hasPassword must be an actual JSON boolean, so a missing or string value counts as a
      // failed read rather than false.
      if (response.optInt("_httpStatus") != 200 || !(response.opt("hasPassword") instanceof Boolean)) {
        ui.message(
            passwordBox,
            localized(
                "暂时无法更新，请稍后重试。",
                "暫時無法更新，請稍後重試。",
                "We could not update your password. Please try again later."));
        ui.quiet(passwordBox, localized("重试", "重試", "Try again"), ui.th.accent, this::passwordStatus);
      } else if (response.optBoolean("hasPassword")) {
        passwordForm();
      } else {
        TextView copy = ui.text(
            localized(
                "此账户使用第三方登录，没有梧问站内密码。请使用原先的 Apple 或 Google 账号继续登录；密码请到对应平台管理。",
                "此帳戶使用第三方登入，沒有梧問站內密碼。請使用原先的 Apple 或 Google 帳號繼續登入；密碼請至對應平台管理。",
                "This account uses external sign-in and has no Wuven password. Continue with the same Apple or Google account you originally used; manage its password with that provider."),
            13,
            ui.th.ink);
        copy.setLineSpacing(activity.dp(3), 1);
        passwordBox.addView(copy);
      }
    }, failure -> {
      if (!member.equals(owner)) {
        return;
      }
      passwordBox.removeAllViews();
      ui.message(
          passwordBox,
          localized(
              "暂时无法更新，请稍后重试。",
              "暫時無法更新，請稍後重試。",
              "We could not update your password. Please try again later."));
      ui.quiet(passwordBox, localized("重试", "重試", "Try again"), ui.th.accent, this::passwordStatus);
    });
  }

  /**
   * Runs only after passwordStatus has cleared the box and found a password. It fills the box with
   * the form and wires all three fields to readyPassword.
   */
  private void passwordForm() {
    ui.note(
        passwordBox,
        localized(
            "至少 8 位，包含大写字母、小写字母和符号。修改后，其他设备会退出登录。",
            "至少 8 位，包含大寫字母、小寫字母和符號。修改後，其他裝置會登出。",
            "At least 8 characters, with uppercase and lowercase letters and a symbol. Other devices will be signed out."));
    current = ui.field(passwordBox, localized("当前密码", "目前密碼", "Current password"), true);
    next = ui.field(passwordBox, localized("新密码", "新密碼", "New password"), true);
    confirm = ui.field(passwordBox, localized("确认新密码", "確認新密碼", "Confirm new password"), true);
    // Only the current-password field gets an autofill hint.
    current.setAutofillHints("password");
    passwordMessage = ui.message(passwordBox, "");
    passwordMessage.setVisibility(View.GONE);
    passwordButton =
        ui.primary(
            passwordBox,
            localized("修改密码", "修改密碼", "Change password"),
            this::changePassword);
    signInAgain =
        ui.quiet(
            passwordBox,
            localized("重新登录", "重新登入", "Sign in again"),
            ui.th.accent,
            () -> member.openLoginAfter(this::open));
    // Hidden until a reply shows the session no longer belongs to this member.
    signInAgain.setVisibility(View.GONE);
    TextWatcher changes =
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
          @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
          @Override public void afterTextChanged(Editable value) { readyPassword(); }
        };
    current.addTextChangedListener(changes);
    next.addTextChangedListener(changes);
    confirm.addTextChangedListener(changes);
    // Sets the button's starting state, which is disabled because all fields start empty.
    readyPassword();
  }

  /**
   * Does a cheap length check on every keystroke; the full rules are enforced only in valid on
   * submit. Returns early while the form does not exist yet.
   */
  private void readyPassword() {
    if (passwordButton == null) {
      return;
    }
    boolean ready =
        !passwordBusy
            && current.length() > 0
            && next.length() >= 8
            && confirm.length() >= 8;
    ui.enable(passwordButton, ready);
  }

  /**
   * Example: "Abcdefg!" passes with length 8, an uppercase letter, lowercase letters and a symbol.
   * "abcdefg!" fails for lack of an uppercase letter. A 129-character password fails on length.
   */
  private static boolean valid(String password) {
    return password.length() >= 8
        && password.length() <= 128
        && UPPER.matcher(password).find()
        && LOWER.matcher(password).find()
        && SYMBOL.matcher(password).find()
        && !CONTROLS.matcher(password).find();
  }

  /**
   * Validation order matters: a mismatch is reported before the rules, so a typo in the confirm
   * field gives the mismatch message.
   */
  private void changePassword() {
    if (passwordBusy) {
      return;
    }
    String old = current.getText().toString();
    String nextPassword = next.getText().toString();
    String repeated = confirm.getText().toString();
    signInAgain.setVisibility(View.GONE);
    String rules =
        localized(
            "请填写8–128个字符的新密码，包含大写字母、小写字母和符号。",
            "請填寫8–128個字元的新密碼，包含大寫字母、小寫字母和符號。",
            "Use 8–128 characters with uppercase and lowercase letters and a symbol.");
    if (!nextPassword.equals(repeated)) {
      passwordNote(localized("两次新密码不一致。", "兩次新密碼不一致。", "The new passwords do not match."));
    } else if (!valid(nextPassword)) {
      passwordNote(rules);
    } else {
      setPasswordBusy(true);
      String member = owner;
      // Every failure path ends here. It restores the form unless the owner changed, and replaces
      // a null or blank message with the generic one.
      Consumer<String> fail =
          message -> {
            if (!member.equals(owner)) {
              return;
            }
            setPasswordBusy(false);
            passwordNote(
                message == null || message.trim().isEmpty()
                    ? localized(
                        "暂时无法更新，请稍后重试。",
                        "暫時無法更新，請稍後重試。",
                        "We could not update your password. Please try again later.")
                    : message.trim());
          };
      // Re-checks the live session before sending the old password. A different or missing user
      // stops the change and offers a fresh sign-in.
      activity.get("/api/me", me -> {
        JSONObject user = me.optJSONObject("user");
        if (user == null || !member.equals(user.optString("userId"))) {
          fail.accept(localized(
              "账号状态已更新，请重新登录后重试。",
              "帳戶狀態已更新，請重新登入後重試。",
              "Your account status has changed. Please sign in again."));
          signInAgain.setVisibility(View.VISIBLE);
          return;
        }
        JSONObject body = new JSONObject();
        try {
          body.put("currentPassword", old);
          body.put("newPassword", nextPassword);
        } catch (JSONException unreachable) {
          fail.accept(null);
          return;
        }
        activity.post("/api/member-auth/password", body, result -> {
          // On success the busy state is cleared before the fields are emptied, so the text
          // watchers that fire do not see passwordBusy still set.
          if (!member.equals(owner)) {
            return;
          }
          if (result.optInt("_httpStatus") == 200 && result.optBoolean("passwordChanged")) {
            setPasswordBusy(false);
            current.setText("");
            next.setText("");
            confirm.setText("");
            passwordNote(
                localized(
                    "密码已更新，其他设备已退出，下次登录需要重新验证。",
                    "密碼已更新，其他裝置已登出，下次登入需要重新驗證。",
                    "Your password has changed. Other devices were signed out and must verify again."));
            // After a change the stored biometric data is cleared and the widget is renewed for
            // this member.
            auth.clearBiometric();
            new NativeDevices(activity).renewWidget(member);
            return;
          }
          String code = result.optString("code");
          // authentication_required both reveals the sign-in button and, through the switch, shows
          // its message.
          if ("authentication_required".equals(code)) {
            signInAgain.setVisibility(View.VISIBLE);
          }
          switch (code) {
            case "invalid_password" -> fail.accept(rules);
            case "invalid_current_password" ->
                fail.accept(localized(
                    "当前密码不正确，请重新填写。",
                    "目前密碼不正確，請重新填寫。",
                    "The current password is incorrect. Please try again."));
            case "password_unchanged" ->
                fail.accept(localized(
                    "请使用与当前不同的新密码。",
                    "請使用與目前不同的新密碼。",
                    "Choose a password different from your current one."));
            case "authentication_required" ->
                fail.accept(localized(
                    "账号状态已更新，请重新登录后重试。",
                    "帳戶狀態已更新，請重新登入後重試。",
                    "Your account status has changed. Please sign in again."));
            case "rate_limited" ->
                fail.accept(localized(
                    "尝试次数过多，请十分钟后重试。",
                    "嘗試次數過多，請十分鐘後重試。",
                    "Too many attempts. Please try again in ten minutes."));
            // Unknown codes show the server's error text; if that is empty, fail falls back to the
            // generic message.
            default -> fail.accept(result.optString("error"));
          }
        }, failure -> fail.accept(null));
      }, failure -> fail.accept(null));
    }
  }

  /**
   * Locks the three fields and relabels the button. The closing readyPassword call disables the
   * button while busy and re-enables it only once the fields are valid again.
   */
  private void setPasswordBusy(boolean value) {
    passwordBusy = value;
    current.setEnabled(!value);
    next.setEnabled(!value);
    confirm.setEnabled(!value);
    passwordButton.setText(
        value
            ? localized("正在更新…", "正在更新…", "Updating…")
            : localized("修改密码", "修改密碼", "Change password"));
    readyPassword();
  }

  private void passwordNote(String text) {
    passwordMessage.setText(text);
    passwordMessage.setVisibility(View.VISIBLE);
  }

  /**
   * Clears list, error and pending confirmation and draws the loading state before the request, so
   * a retry never shows stale rows.
   */
  private void loadDevices() {
    devices = null;
    deviceError = null;
    pendingDevice = "";
    renderDevices();
    String member = owner;
    String retry = localized(
        "暂时无法读取设备，请稍后再试。",
        "暫時無法讀取裝置，請稍後再試。",
        "Devices could not be loaded right now.");
    activity.memberRequest(member, "GET", "/api/member-auth/devices", null, response -> {
      if (!member.equals(owner)) {
        return;
      }
      JSONArray rows = response.optJSONArray("devices");
      if (response.optInt("_httpStatus") == 200 && rows != null) {
        devices = rows;
        // The verification mode only changes the explanatory note in renderDevices.
        verification = response.optString("verification", "email");
      } else {
        // Server error text is used when present, otherwise the generic retry text.
        deviceError = nonEmpty(response.optString("error"), retry);
      }
      renderDevices();
    }, failure -> {
      if (!member.equals(owner)) {
        return;
      }
      deviceError = retry;
      renderDevices();
    });
  }

  /**
   * Redraws the whole section from the fields devices, deviceError, pendingDevice and deviceBusy,
   * so every state change just updates those fields and calls this. It returns early before load
   * has created devicesBox.
   */
  private void renderDevices() {
    if (devicesBox == null) {
      return;
    }
    devicesBox.removeAllViews();
    ui.note(
        devicesBox,
        "none".equals(verification)
            ? localized(
                "移除后，下次登录会重新绑定。",
                "移除後，下次登入會重新綁定。",
                "After removal, the next sign-in binds the device again.")
            : localized(
                "在这些设备上用密码登录，不用再收邮箱验证码。",
                "在這些裝置上用密碼登入，不用再收電子郵件驗證碼。",
                "Password sign-in on these devices skips the emailed code."));
    if (devices == null && deviceError == null) {
      ui.note(devicesBox, localized("正在读取设备…", "正在讀取裝置…", "Loading devices…"));
    }
    if (devices != null && devices.length() == 0) {
      ui.note(devicesBox, localized("还没有常用设备。", "還沒有常用裝置。", "No trusted devices yet."));
    }
    if (devices != null) {
      for (int index = 0; index < devices.length(); index += 1) {
        JSONObject device = devices.optJSONObject(index);
        // Only rows whose id is exactly 64 lowercase hex characters are drawn; others are skipped
        // silently.
        if (device != null && device.optString("id").matches("[a-f0-9]{64}")) {
          if (index > 0) {
            View line = new View(activity);
            line.setBackgroundColor(ui.th.hairline());
            devicesBox.addView(
                line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(1))));
          }
          deviceRow(device);
        }
      }
    }
    if (deviceError != null) {
      ui.message(devicesBox, deviceError);
      // Retry appears only when the list itself failed. A failed removal keeps the list visible
      // and shows the error above no retry button.
      if (devices == null) {
        ui.quiet(devicesBox, localized("重试", "重試", "Try again"), ui.th.accent, this::loadDevices);
      }
    }
  }

  /**
   * Removal takes two steps. The first tap sets pendingDevice to this id and redraws, and the row
   * then shows Confirm and Cancel. Any removal in flight disables every device button, and the row
   * being removed shows an ellipsis.
   */
  private void deviceRow(JSONObject device) {
    String id = device.optString("id");
    boolean current = device.optBoolean("current");
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, activity.dp(6), 0, activity.dp(6));
    View dot = new View(activity);
    // The current device gets an accent dot and a "This device" badge; other devices get a faded
    // muted dot.
    dot.setBackground(ui.shape(current ? ui.th.accent : NativeTheme.alpha(ui.th.muted, 0.5), 0, 4));
    LinearLayout.LayoutParams dotParams =
        new LinearLayout.LayoutParams(activity.dp(7), activity.dp(7));
    dotParams.setMarginEnd(activity.dp(10));
    row.addView(dot, dotParams);
    LinearLayout details = activity.column();
    LinearLayout title = new LinearLayout(activity);
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.addView(ui.strong(device.optString("label"), 14, ui.th.ink));
    if (current) {
      TextView badge = ui.text(localized("本设备", "本裝置", "This device"), 11, ui.th.accent);
      badge.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(2));
      badge.setBackground(ui.shape(NativeTheme.alpha(ui.th.accent, 0.14), 0, 10));
      LinearLayout.LayoutParams badgeParams =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      badgeParams.setMarginStart(activity.dp(6));
      title.addView(badge, badgeParams);
    }
    details.addView(title);
    TextView used =
        ui.text(
            localized("最近使用", "最近使用", "Last used")
                + " "
                + date(device.optString("lastSeenAt")),
            12,
            ui.th.muted);
    used.setPadding(0, activity.dp(3), 0, 0);
    details.addView(used);
    row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    boolean idle = deviceBusy.isEmpty();
    if (pendingDevice.equals(id)) {
      TextView remove =
          deviceButton(
              id.equals(deviceBusy) ? "…" : localized("确认移除", "確認移除", "Confirm removal"),
              ui.th.error(),
              true,
              () -> remove(device));
      ui.enable(remove, idle);
      row.addView(remove);
      TextView cancel =
          deviceButton(localized("取消", "取消", "Cancel"), ui.th.muted, false, () -> {
            pendingDevice = "";
            renderDevices();
          });
      ui.enable(cancel, idle);
      row.addView(cancel);
    } else {
      TextView remove =
          deviceButton(
              current
                  ? localized("移除并退出", "移除並登出", "Remove and sign out")
                  : localized("移除", "移除", "Remove"),
              ui.th.accent,
              false,
              () -> {
                pendingDevice = id;
                renderDevices();
              });
      ui.enable(remove, idle);
      row.addView(remove);
    }
    devicesBox.addView(row, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * A 44dp minimum height keeps small text buttons large enough to tap.
   */
  private TextView deviceButton(String text, int color, boolean strong, Runnable onTap) {
    TextView button = strong ? ui.strong(text, 13, color) : ui.text(text, 13, color);
    button.setMinHeight(activity.dp(44));
    button.setGravity(Gravity.CENTER);
    button.setPadding(activity.dp(8), 0, activity.dp(4), 0);
    ui.clickable(button, onTap);
    return button;
  }

  /**
   * Repeats the busy and id-format checks, because the id is appended to the request path. Only
   * one removal can run at a time.
   */
  private void remove(JSONObject device) {
    String id = device.optString("id");
    if (!deviceBusy.isEmpty() || !id.matches("[a-f0-9]{64}")) {
      return;
    }
    deviceBusy = id;
    deviceError = null;
    renderDevices();
    String member = owner;
    String fallback = localized(
        "暂时无法移除，请稍后再试。",
        "暫時無法移除，請稍後再試。",
        "The device could not be removed right now.");
    Consumer<String> fail =
        message -> {
          if (!member.equals(owner)) {
            return;
          }
          deviceBusy = "";
          deviceError = nonEmpty(message, fallback);
          renderDevices();
        };
    // As in changePassword, the live session is re-checked before the delete is sent.
    activity.get("/api/me", me -> {
      JSONObject user = me.optJSONObject("user");
      if (user == null || !member.equals(user.optString("userId"))) {
        fail.accept(localized(
            "账号状态已更新，请重新登录后重试。",
            "帳戶狀態已更新，請重新登入後重試。",
            "Your account status has changed. Please sign in again."));
        return;
      }
      activity.delete("/api/member-auth/devices/" + id, null, result -> {
        if (!member.equals(owner)) {
          return;
        }
        // The reply counts as a success only if removed is true, whatever its HTTP status.
        if (!result.optBoolean("removed")) {
          fail.accept(result.optString("error"));
          return;
        }
        deviceBusy = "";
        pendingDevice = "";
        // Removing the current device can sign this session out; the account is then forgotten and
        // the page is not redrawn.
        if (result.optBoolean("signedOut")) {
          NativeSettings.forgetAccount(activity, auth);
          return;
        }
        // On success the row is filtered out of the local list instead of reloading the list. Rows
        // that are not objects are dropped as well.
        JSONArray kept = new JSONArray();
        for (int index = 0; devices != null && index < devices.length(); index += 1) {
          JSONObject candidate = devices.optJSONObject(index);
          if (candidate != null && !id.equals(candidate.optString("id"))) {
            kept.put(candidate);
          }
        }
        devices = kept;
        renderDevices();
      }, failure -> fail.accept(null));
    }, failure -> fail.accept(null));
  }

  /**
   * English uses a day, short month and year pattern with UK month names. Other locales use the
   * year-month-day pattern with CJK markers, formatted in the device's time zone. Values that are
   * empty or not ISO instants throw inside the try and become an empty string.
   */
  private String date(String value) {
    try {
      DateTimeFormatter formatter =
          DateTimeFormatter.ofPattern(
                  activity.locale().equals("en")
                      ? "d MMM yyyy"
                      : "yyyy年M月d日",
                  activity.locale().equals("en") ? Locale.UK : Locale.forLanguageTag(activity.locale()))
              .withZone(ZoneId.systemDefault());
      return formatter.format(Instant.parse(value));
    } catch (RuntimeException unparseable) {
      return "";
    }
  }

  /**
   * Trims the result, so " busy " becomes "busy", and a null or whitespace-only value yields
   * fallback.
   */
  private static String nonEmpty(String value, String fallback) {
    return value == null || value.trim().isEmpty() ? fallback : value.trim();
  }

  /**
   * Arguments go to activity.t in the order Simplified Chinese, Traditional Chinese, English.
   */
  private String localized(String zhHans, String zhHant, String english) {
    return activity.t(zhHans, zhHant, english);
  }

}
