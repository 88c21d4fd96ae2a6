/*
 * Runs a full-screen sign-in dialog over the activity. It takes a member through password sign-in
 * or registration, an emailed device code, password recovery and a final session check, posting
 * each step to the member-auth endpoints. Two integers drive the form: mode picks sign-in or
 * register on the account stage, and stage picks which form render() rebuilds inside the card.
 * Every request locks the controls through begin(), and most responses funnel into receive(),
 * which either finishes, opens a device challenge or shows a message. Once closed is set, late
 * callbacks return early, and a lifecycle hook dismisses the dialog if the owning activity is
 * destroyed.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeAuthSheet {
    /**
     * Entry values for the constructor. REGISTER opens the register form and RECOVER opens the
     * recovery stage. Any other value opens sign-in.
     */
    static final int SIGN_IN = 0;
    static final int REGISTER = 1;
    static final int RECOVER = 2;

    /**
     * Base path of every auth request. The handlers append /register, /session, /device/verify,
     * /device/resend, /recover and /recover/confirm.
     */
    private static final String AUTH = "/api/member-auth";
    /**
     * Stage values. ACCOUNT shares the value 0 with SIGN_IN, and the constructor relies on this
     * when it assigns ACCOUNT to mode.
     */
    private static final int ACCOUNT = 0;
    private static final int DEVICE = 1;
    private static final int RECOVERY = 2;
    private static final int RESET = 3;
    private static final int CONFIRMED = 4;
    private static final Pattern EMAIL = Pattern.compile(
            "^(?!\\.)(?!.*\\.\\.)([A-Z0-9_'+\\-.]*)[A-Z0-9_+-]@([A-Z0-9][A-Z0-9\\-]*\\.)+[A-Z]{2,}$",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Account names of 1 to 32 characters. The first character is a lowercase letter or digit, and
     * up to 31 more may be letters, digits, dots, underscores or hyphens. Callers lowercase the
     * input before matching.
     */
    private static final Pattern LOGIN_NAME = Pattern.compile("^[a-z0-9][a-z0-9._-]{0,31}$");
    /**
     * ASCII control characters, DEL, and the Unicode bidirectional embedding, override and isolate
     * characters. Any match rejects a name, email or password.
     */
    private static final Pattern CONTROLS = Pattern.compile("[\\x00-\\x1f\\x7f\\u202a-\\u202e\\u2066-\\u2069]");
    private static final Pattern UPPER = Pattern.compile("[A-Z]");
    private static final Pattern LOWER = Pattern.compile("[a-z]");
    /**
     * Any Unicode punctuation or symbol counts toward the password symbol rule, so "!" and "€"
     * both qualify.
     */
    private static final Pattern SYMBOL = Pattern.compile("[\\p{P}\\p{S}]");

    private final NativeActivity activity;
    private final NativeTheme theme;
    private final NativeAuth auth;
    /**
     * Passed to activity.signedIn only after /api/me confirms the signed-in user.
     */
    private final Runnable resume;
    private final Dialog dialog;
    /**
     * The dialog's own themed context. Every view is built with it, so the views follow the
     * Material theme chosen for the dialog.
     */
    private final Context ui;
    private FrameLayout root;
    private LinearLayout frame;
    private LinearLayout card;
    private ScrollView scroll;
    private TextView title;
    private TextView subtitle;
    private TextView close;
    /**
     * Drives the resend countdown and expiry checks on the main thread. The pending tick is
     * removed whenever ticking restarts or the sheet closes.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    /**
     * Views to disable while busy. render() clears this list and each builder adds its controls
     * again.
     */
    private final List<View> locked = new ArrayList<>();
    /**
     * The input fields are created once and reused across renders; place() moves them into the new
     * card. Typed text survives stage changes unless clearSecrets() empties it.
     */
    private final EditText name;
    private final EditText email;
    private final EditText password;
    private final EditText confirmation;
    private final EditText code;

    /**
     * mode holds SIGN_IN or REGISTER. stage holds ACCOUNT, DEVICE, RECOVERY, RESET or CONFIRMED
     * and selects what render() builds.
     */
    private int mode;
    private int stage;
    /**
     * True while a request or a provider exchange is in flight. It disables the main button, the
     * locked views, Close and back.
     */
    private boolean busy;
    /**
     * Set once when the sheet starts closing. Every asynchronous callback checks it and drops its
     * result.
     */
    private boolean closed;
    /**
     * True while the dialog is hidden behind a page opened from a legal link.
     */
    private boolean parked;
    /**
     * Records whether the last render drew the expired layout. tick() compares it with expired()
     * to know when to rebuild.
     */
    private boolean shownExpired;
    /**
     * Records whether the last render placed the biometric button. A biometric error rebuilds the
     * form when availability no longer matches.
     */
    private boolean shownBiometric;
    /**
     * The userId taken from an authenticated response. finish() requires /api/me to report the
     * same id.
     */
    private String confirmedUser = "";
    /**
     * A null value hides the notice row. isError picks the error or done styling.
     */
    private String feedback;
    private boolean isError;
    /**
     * The active device or recovery code. It is null on the account stage, and the handlers set it
     * before switching to DEVICE or RESET.
     */
    private Challenge challenge;

    private LinearLayout notice;
    private TextView noticeText;
    private Mark noticeMark;
    private TextView resend;
    private View main;
    private View mainBlock;
    private ProgressBar spinner;
    private ViewTreeObserver.OnGlobalLayoutListener parkWatch;
    /**
     * Only onActivityDestroyed does anything here.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity instance, Bundle state) {
                }

                @Override
                public void onActivityStarted(Activity instance) {
                }

                @Override
                public void onActivityResumed(Activity instance) {
                }

                @Override
                public void onActivityPaused(Activity instance) {
                }

                @Override
                public void onActivityStopped(Activity instance) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity instance, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity instance) {
                    // Callbacks arrive for every activity in the application, so only the owning
                    // activity's destruction dismisses the sheet.
                    if (instance == activity) {
                        dismissNow();
                    }
                }
            };
    /**
     * Callbacks from NativeAuth for the Google flow. Each one ignores results once the sheet has
     * closed.
     */
    private final NativeAuth.GoogleFlow providerFlow = new NativeAuth.GoogleFlow() {
        @Override
        public void opened() {
            // Releases the busy lock set by google() once the flow reports it has opened.
            // exchanging() takes the lock again when a result comes back.
            if (closed) {
                return;
            }
            end();
        }

        @Override
        public void exchanging() {
            if (closed) {
                return;
            }
            // Brings a parked sheet back to the front, then locks it and clears any old message
            // while the exchange runs.
            if (parked) {
                unpark();
            }
            busy = true;
            feedback = null;
            updateNotice();
            refresh();
        }

        @Override
        public void complete(JSONObject response) {
            if (closed) {
                return;
            }
            // A finished exchange is handled like any other auth response.
            receive(response);
        }

        @Override
        public void failure(String code) {
            if (closed) {
                return;
            }
            end();
            // A "cancelled" code only unlocks the form. Other codes are mapped to text, with
            // "unavailable" using the google_unavailable message.
            if (!"cancelled".equals(code)) {
                show(googleMessage(code), true);
            }
        }
    };

    NativeAuthSheet(NativeActivity activity, NativeAuth auth, int entry, Runnable resume) {
        this.activity = activity;
        this.theme = activity.theme();
        this.auth = auth;
        this.resume = resume;
        // Maps the entry value to a starting form. For example RECOVER gives mode 0 (sign-in) and
        // stage RECOVERY, while REGISTER gives mode REGISTER and stage ACCOUNT.
        mode = entry == REGISTER ? REGISTER : ACCOUNT;
        stage = entry == RECOVER ? RECOVERY : ACCOUNT;
        dialog = new Dialog(
                activity,
                theme.light
                        ? android.R.style.Theme_Material_Light_NoActionBar
                        : android.R.style.Theme_Material_NoActionBar
        ) {
            // Back is routed through requestClose(), so it does nothing while busy.
            // setCancelable(false) below also stops the dialog's default cancel on back or outside
            // touch.
            @Override
            public void onBackPressed() {
                requestClose();
            }
        };
        dialog.setCancelable(false);
        ui = dialog.getContext();
        name = field(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "name");
        email = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "username");
        password = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "password");
        confirmation = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "newPassword");
        // The code field offers both emailed and text-message one-time-code autofill hints.
        code = field(InputType.TYPE_CLASS_NUMBER, "emailOTPCode", "smsOTPCode");
        code.setFilters(new InputFilter[]{
                (value, start, end, destination, destinationStart, destinationEnd) -> {
                    StringBuilder result = new StringBuilder();
                    for (int index = start; index < end; index++) {
                        char character = value.charAt(index);
                        if (character >= '0' && character <= '9') {
                            result.append(character);
                        }
                    }
                    // Returning null accepts the source unchanged, and that happens only when
                    // nothing was removed.
                    return result.length() == end - start ? null : result;
                },
                new InputFilter.LengthFilter(6)
        });
        code.addTextChangedListener(new TextWatcher() {
            // The length before the edit. Auto-submit fires only when the field goes from under
            // six digits to six, so overwriting a digit in an already full field does not submit
            // again.
            private int before;

            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                before = value.length();
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Submit automatically once the sixth digit is typed.
                if (stage == DEVICE && value.length() == 6 && before < 6 && !busy
                        && challenge != null && !expired()) {
                    verifyCode();
                }
            }
        });
        // build() must run first, because render() writes into card, title and subtitle, which
        // build() creates.
        build();
        render();
    }

    /**
     * True while the sheet is open and not hidden behind a legal page.
     */
    boolean inFront() {
        return !closed && !parked;
    }

    NativeAuth.GoogleFlow googleFlow() {
        return providerFlow;
    }

    /**
     * Called when a Google flow is cut off. It brings the sheet back if parked and shows the
     * invalid-challenge message.
     */
    void googleInterrupted() {
        if (closed) {
            return;
        }
        if (parked) {
            unpark();
        }
        show(message("google_challenge_invalid"), true);
    }

    void present() {
        // If the activity is going away, the sheet is marked closed without showing, so later
        // calls on it return early.
        if (activity.isFinishing() || activity.isDestroyed()) {
            closed = true;
            return;
        }
        // Registered only here and removed in dismissNow().
        activity.registerActivityLifecycleCallbacks(lifecycle);
        // The slide-up fade runs only when system animations are enabled. Otherwise the root keeps
        // full opacity and no offset.
        if (ValueAnimator.areAnimatorsEnabled()) {
            root.setAlpha(0f);
            root.setTranslationY(dp(26));
            root.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(240)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        dialog.show();
        applyBars();
    }

    /**
     * Closes at once and cancels any pending Google flow. Unlike requestClose() it ignores busy
     * and skips the exit animation.
     */
    void discard() {
        if (closed) {
            return;
        }
        auth.cancelGoogle();
        dismissNow();
    }

    /**
     * Builds the fixed frame once: backdrop, optional snow, a toolbar with Close, a scroll view
     * with a centered column, the header and the card. Only the card's contents change on later
     * renders.
     */
    private void build() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(ui);
        root.setBackgroundColor(theme.background);
        root.setFocusableInTouchMode(true);
        backdrop();
        NativeChristmas.Season season = activity.season();
        // Seasonal decoration is used only with a dark theme while the season is live.
        boolean christmas = season.live && !theme.light;
        NativeChristmas.Snow snow = null;
        if (christmas && NativeChristmasRules.signInSnow(
                season.live,
                season.snow,
                NativeXmasDecor.still(activity)
        )) {
            snow = new NativeChristmas.Snow(ui, NativeChristmasRules.SIGN_IN_FLAKES,
                    NativeChristmasRules.SIGN_IN_PACE, NativeChristmasRules.SIGN_IN_SIZE);
            root.addView(snow, new FrameLayout.LayoutParams(-1, -1));
        }

        frame = new LinearLayout(ui);
        frame.setOrientation(LinearLayout.VERTICAL);
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout toolbar = new FrameLayout(ui);
        close = link(t("关闭", "關閉", "Close"), 17, theme.accent);
        close.setPadding(dp(16), 0, dp(16), 0);
        close.setOnClickListener(view -> requestClose());
        toolbar.addView(close, new FrameLayout.LayoutParams(-2, dp(48), Gravity.CENTER_VERTICAL | Gravity.START));
        frame.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(52)));

        scroll = new ScrollView(ui);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // When the scroll view shrinks noticeably (keyboard shown), keep the main button in view.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Acts only when the height drops by more than 120dp. Smaller layout changes do not
            // scroll.
            if (oldBottom - oldTop - (bottom - top) > dp(120)) {
                view.post(this::revealMain);
            }
        });
        // Height 0 with weight 1 makes the scroll view fill whatever the toolbar leaves.
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        FrameLayout content = new FrameLayout(ui);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout column = vertical();
        column.setPadding(dp(20), dp(28), dp(20), dp(28));
        // On screens wider than 540dp the column is capped at 540dp and centered; narrower screens
        // use the full width.
        int width = ui.getResources().getConfiguration().screenWidthDp > 540 ? dp(540) : -1;
        content.addView(column, new FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL));

        LinearLayout header = vertical();
        header.setPadding(dp(4), 0, dp(4), 0);
        if (christmas) {
            LinearLayout seasonLabel = new LinearLayout(ui);
            seasonLabel.setGravity(Gravity.CENTER_VERTICAL);
            seasonLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            View rule = new View(ui);
            rule.setBackgroundColor(NativeTheme.alpha(0xFFC9AB74, 0.75));
            seasonLabel.addView(rule, new LinearLayout.LayoutParams(dp(18), Math.max(1, dp(1))));
            TextView label = text(
                    NativeChristmasRules.seasonLabel(activity.locale()),
                    12,
                    0xFFE6CF9C
            );
            label.setLetterSpacing(0.2f);
            label.setIncludeFontPadding(false);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
            labelParams.setMarginStart(dp(8));
            seasonLabel.addView(label, labelParams);
            LinearLayout.LayoutParams seasonParams = new LinearLayout.LayoutParams(-1, -2);
            seasonParams.bottomMargin = dp(8);
            header.addView(seasonLabel, seasonParams);
        }
        title = text("", 34, theme.ink);
        title.setTypeface(Typeface.create(Typeface.create("serif", Typeface.NORMAL), 500, false));
        title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(-1, -2));
        subtitle = text(t(
                "把自己的解读，留在自己的空间。",
                "把自己的解讀，留在自己的空間。",
                "A private space for your own readings."
        ), 15, theme.ink);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(6);
        header.addView(subtitle, subtitleParams);
        column.addView(header, new LinearLayout.LayoutParams(-1, -2));

        card = vertical();
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        GradientDrawable panel = new GradientDrawable();
        panel.setCornerRadius(dp(24));
        panel.setColor(theme.glassFill());
        // The card outline is a gold stroke for the season, the theme hairline in light mode, and
        // faint white otherwise.
        panel.setStroke(Math.max(1, dp(1)),
                christmas
                        ? 0x99D8B26A
                        : theme.light
                        ? theme.hairline()
                        : NativeTheme.alpha(0xFFFFFF, 0.09));
        card.setBackground(panel);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(18);
        // In the seasonal layout the card is wrapped so the strand and holly can overlap its
        // edges. The negative holly margins push it past the corner, which is why clipping is
        // turned off on the wrapper and the column.
        if (christmas) {
            FrameLayout cardFrame = new FrameLayout(ui);
            cardFrame.setClipChildren(false);
            cardFrame.addView(card, new FrameLayout.LayoutParams(-1, -2));
            NativeChristmas.Strand strand = new NativeChristmas.Strand(activity, false);
            cardFrame.addView(strand, new FrameLayout.LayoutParams(-1, dp(15), Gravity.TOP));
            NativeXmasDecor.Holly holly = new NativeXmasDecor.Holly(ui);
            holly.setClickable(false);
            holly.setFocusable(false);
            FrameLayout.LayoutParams hollyParams = new FrameLayout.LayoutParams(
                    dp(34),
                    dp(30),
                    Gravity.TOP | Gravity.END
            );
            hollyParams.topMargin = -dp(11);
            hollyParams.rightMargin = -dp(7);
            cardFrame.addView(holly, hollyParams);
            column.setClipChildren(false);
            column.setClipToPadding(false);
            column.addView(cardFrame, cardParams);
            if (snow != null) {
                // Lets the snow know which views to keep clear of.
                snow.keepClear(header, cardFrame);
            }
        } else {
            column.addView(card, cardParams);
        }

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The window fills the screen with no dim or background. ADJUST_RESIZE shrinks the content
        // when the keyboard opens, and ALWAYS_HIDDEN keeps the keyboard closed when the sheet
        // appears.
        window.setLayout(-1, -1);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        insets(window);
    }

    private void backdrop() {
        // A light theme gets a plain gradient and no photo. A dark theme gets a cropped image with
        // a darkening scrim on top.
        if (theme.light) {
            View light = new View(ui);
            GradientDrawable gradient = new GradientDrawable();
            gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            gradient.setColors(new int[]{0xFFF7F3EC, 0xFFEBE5DA, 0xFFEBE5DA},
                    new float[]{0f, 0.72f, 1f});
            light.setBackground(gradient);
            root.addView(light, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        ImageView image = new ImageView(ui);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // One theme variant always uses the conservatory image. Other themes use their own scene,
        // which may be null, in which case no image loads.
        String scene = theme.xiaodaren()
                ? "asset:room-conservatory.webp"
                : theme.scene;
        // In the room season the image goes through NativeChristmas.showRoom, which is also handed
        // a loader for the regular scene.
        if (activity.season().room) {
            NativeChristmas.showRoom(
                    activity,
                    image,
                    activity.wideRoom(),
                    () -> activity.loadImage(image, scene, 1600)
            );
        } else if (scene != null) {
            activity.loadImage(image, scene, 1600);
        }
        View scrim = new View(ui);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        int deep = theme.littleGuide() ? 0xFF120D18 : theme.background;
        int surface = theme.littleGuide() ? 0xFF0E0A13 : theme.background;
        // The scrim is darkest at the top and bottom and lightest just above the middle. Colour
        // stops sit at 0, 22, 55 and 100 percent of the height.
        gradient.setColors(new int[]{
                NativeTheme.alpha(deep, 0.66),
                NativeTheme.alpha(deep, 0.36),
                NativeTheme.alpha(deep, 0.50),
                NativeTheme.alpha(surface, 0.88)
        }, new float[]{0f, 0.22f, 0.55f, 1f});
        scrim.setBackground(gradient);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * On API 30 and above the window draws edge to edge, and frame padding follows the system bars
     * and display cutout.
     */
    private void insets(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarContrastEnforced(false);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // The bottom padding takes the larger of the bar and keyboard insets. For example, a
            // 48px navigation bar and an 800px keyboard give 800px. The insets are then consumed
            // so child views do not pad for them again.
            root.setOnApplyWindowInsetsListener((view, inset) -> {
                Insets bars = inset.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                );
                int keyboard = inset.getInsets(WindowInsets.Type.ime()).bottom;
                frame.setPadding(
                        bars.left,
                        bars.top,
                        bars.right,
                        Math.max(bars.bottom, keyboard)
                );
                return WindowInsets.CONSUMED;
            });
            return;
        }
        // Below API 30 the bars are painted in the theme background, and the keyboard is handled
        // by the soft input mode.
        window.setStatusBarColor(theme.background);
        window.setNavigationBarColor(theme.background);
    }

    /**
     * Chooses dark bar icons for a light theme and light icons otherwise.
     */
    private void applyBars() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Both light flags are cleared before any are set, so a dark theme never keeps
            // light-bar flags from earlier.
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            if (theme.light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(flags);
            return;
        }
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask limits the change to the two light-bar appearance bits.
            controller.setSystemBarsAppearance(theme.light ? mask : 0, mask);
        }
    }

    private void render() {
        if (closed) {
            return;
        }
        // The card is rebuilt from scratch. References into the old card are nulled so refresh()
        // and updateNotice() never touch detached views until the builders set them again.
        card.removeAllViews();
        locked.clear();
        mainBlock = null;
        main = null;
        spinner = null;
        notice = null;
        resend = null;
        title.setText(heading());
        subtitle.setVisibility(stage == ACCOUNT ? View.VISIBLE : View.GONE);
        if (stage == ACCOUNT) {
            accountFields();
        } else if (stage == DEVICE) {
            challengeFields(false);
        } else if (stage == RECOVERY) {
            emailField(false);
            primary(
                    t("发送验证码", "傳送驗證碼", "Send a code"),
                    this::sendRecovery
            );
            backToSignIn();
        } else if (stage == RESET) {
            challengeFields(true);
        } else {
            primary(
                    t("重试进入", "重試進入", "Try again"),
                    () -> {
                        begin();
                        finish();
                    }
            );
        }
        refresh();
        startTicking();
    }

    /**
     * Picks the heading text for the current stage and, on the account stage, for sign-in or
     * register.
     */
    private String heading() {
        if (stage == ACCOUNT) {
            return mode == SIGN_IN
                    ? t("欢迎回来", "歡迎回來", "Welcome back")
                    : t("创建你的空间", "建立你的空間", "Make your own space");
        }
        if (stage == DEVICE) {
            return t("输入邮箱验证码", "輸入電子郵件驗證碼", "Enter the emailed code");
        }
        if (stage == RECOVERY || stage == RESET) {
            return t("重设密码", "重設密碼", "Reset password");
        }
        return t("账户已确认", "帳戶已確認", "Your account is confirmed");
    }

    private void accountFields() {
        place(segments(), 0);
        View google = providerButton(
                t("通过 Google 继续", "透過 Google 繼續", "Continue with Google"),
                this::google
        );
        // The Google button starts invisible, so it keeps its space until availability is known.
        // It then becomes visible or is removed from the layout.
        google.setVisibility(View.INVISIBLE);
        place(google, 16);
        auth.googleAvailability(available -> {
            // The answer may arrive after another render replaced the card. The parent check skips
            // a button that is no longer shown.
            if (closed || google.getParent() != card) {
                return;
            }
            google.setVisibility(available ? View.VISIBLE : View.GONE);
        });

        View divider = new View(ui);
        divider.setBackgroundColor(theme.hairline());
        divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The divider is half a dp tall, rounded to pixels, and at least one pixel. At density 3
        // that gives round(1.5) = 2 px.
        place(
                divider,
                16,
                new LinearLayout.LayoutParams(
                        -1,
                        Math.max(1, Math.round(
                                ui.getResources().getDisplayMetrics().density * 0.5f
                        ))
                )
        );

        if (mode == REGISTER) {
            name.setHint(t("称呼", "稱呼", "Your name"));
            name.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            place(name, 16);
        }
        emailField(mode == SIGN_IN);
        passwordFields(mode == REGISTER);

        primary(
                mode == REGISTER
                        ? t("发送验证码", "傳送驗證碼", "Send a code")
                        : t("登录", "登入", "Sign in"),
                this::submitAccount
        );
        // Reset on every render and set only when the biometric button is actually placed.
        shownBiometric = false;
        if (mode == SIGN_IN) {
            TextView forgot = link(
                    t("忘记密码？", "忘記密碼？", "Forgot password?"),
                    16,
                    theme.accent
            );
            forgot.setOnClickListener(instance -> {
                if (busy) {
                    return;
                }
                // Switching to recovery clears the password fields but keeps the email, so
                // recovery starts with the address already filled in.
                clearSecrets();
                feedback = null;
                stage = RECOVERY;
                render();
            });
            locked.add(forgot);
            place(forgot, 16, new LinearLayout.LayoutParams(-2, dp(44)));
            if (auth.biometricEnrolled() && auth.biometricAvailable()) {
                shownBiometric = true;
                place(biometricButton(), 16, new LinearLayout.LayoutParams(-2, -2));
            }
        }

        LinearLayout legal = vertical();
        TextView terms = link(t("使用条款", "使用條款", "Terms of Use"), 13, theme.accent);
        terms.setOnClickListener(instance -> openLegal(
                "/terms",
                t("使用条款", "使用條款", "Terms of Use")
        ));
        legal.addView(terms, new LinearLayout.LayoutParams(-2, dp(32)));
        TextView privacy = link(t("隐私说明", "隱私說明", "Privacy Notice"), 13, theme.accent);
        privacy.setOnClickListener(instance -> openLegal(
                "/privacy",
                t("隐私说明", "隱私說明", "Privacy Notice")
        ));
        legal.addView(privacy, new LinearLayout.LayoutParams(-2, dp(32)));
        locked.add(terms);
        locked.add(privacy);
        place(legal, 12);
    }

    private void challengeFields(boolean reset) {
        if (!challenge.masked.isEmpty()) {
            place(text(
                    t(
                            "已发送到 " + challenge.masked,
                            "已傳送到 " + challenge.masked,
                            "Sent to " + challenge.masked
                    ),
                    15,
                    theme.ink
            ), 0);
        }
        // Remembered so tick() can tell when the challenge crosses expiry and the layout must
        // change.
        shownExpired = expired();
        if (shownExpired) {
            // An ended challenge already has its reason in the notice row, so the generic expired
            // line is drawn only when time ran out. Either way the notice row is placed directly,
            // because no primary block exists here.
            if (!challenge.ended) {
                place(
                        text(
                                t(
                                        "验证码已过期，请获取新验证码。",
                                        "驗證碼已過期，請取得新驗證碼。",
                                        "The code has expired. Request a new code."
                                ),
                                15,
                                theme.ink
                        ),
                        14
                );
            }
            place(noticeRow(), 14);
        } else {
            code.setHint(t("验证码", "驗證碼", "Verification code"));
            code.setImeOptions(
                    (reset ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO)
                            | EditorInfo.IME_FLAG_NO_FULLSCREEN
            );
            place(code, 14);
            if (reset) {
                passwordFields(true);
            }
            primary(
                    reset
                            ? t("更新密码", "更新密碼", "Update password")
                            : t("验证并进入", "驗證並進入", "Verify and continue"),
                    reset ? this::resetPassword : this::verifyCode
            );
        }
        // On the device stage the resend link appears only while sends remain and the code has not
        // expired. On the reset stage it always appears and resends the recovery email.
        if ((!shownExpired && challenge.sendsLeft > 0) || reset) {
            resend = link("", 16, theme.accent);
            resend.setOnClickListener(instance -> {
                if (reset) {
                    sendRecovery();
                } else {
                    resendCode();
                }
            });
            place(resend, 14, new LinearLayout.LayoutParams(-2, dp(44)));
        } else if (!shownExpired) {
            place(
                    text(
                            t(
                                    "已达发送次数上限。需要新验证码时，请返回登录。",
                                    "已達傳送次數上限。需要新驗證碼時，請返回登入。",
                                    "You\u2019ve reached the send limit. Return to sign in for a new code."
                            ),
                            13,
                            theme.ink
                    ),
                    14
            );
        }
        backToSignIn();
    }

    private void backToSignIn() {
        TextView back = link(
                t("返回登录", "返回登入", "Back to sign in"),
                16,
                theme.accent
        );
        back.setOnClickListener(instance -> {
            if (busy) {
                return;
            }
            // Returning to sign-in always picks the sign-in tab. resetToAccount() then drops the
            // challenge and clears the secrets.
            mode = SIGN_IN;
            resetToAccount();
        });
        locked.add(back);
        place(back, 16, new LinearLayout.LayoutParams(-2, dp(44)));
    }

    private void emailField(boolean login) {
        email.setHint(login
                ? t("账号／邮箱", "帳號／電子郵件", "Account or email")
                : t("电子邮箱", "電子郵件", "Email address"));
        email.setAutofillHints(login ? "username" : "emailAddress");
        // In the recovery stage the keyboard action is Send, and editorAction() turns it into
        // sendRecovery(). Elsewhere it moves on to the password.
        email.setImeOptions((stage == RECOVERY ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_NEXT)
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        place(email, stage == ACCOUNT ? 16 : 0);
    }

    private void passwordFields(boolean register) {
        password.setHint(register
                ? t("新密码", "新密碼", "New password")
                : t("密码", "密碼", "Password"));
        password.setAutofillHints(register ? "newPassword" : "password");
        password.setImeOptions((register ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO)
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        place(password, 16);
        // Sign-in needs only the password. Register and reset add the confirmation field and the
        // password rule text.
        if (!register) {
            return;
        }
        confirmation.setHint(t("确认密码", "確認密碼", "Confirm password"));
        confirmation.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        place(confirmation, 16);
        place(text(t(
                "8 至 128 个字符，包含大写字母、小写字母和符号。",
                "8 至 128 個字元，包含大寫字母、小寫字母和符號。",
                "Use 8\u2013128 characters, including an uppercase letter, a lowercase letter, and a symbol."
        ), 13, theme.muted), 16);
    }

    private View segments() {
        LinearLayout row = new LinearLayout(ui);
        row.setPadding(dp(2), dp(2), dp(2), dp(2));
        row.setBackground(shape(
                NativeTheme.alpha(theme.ink, theme.light ? 0.07 : 0.1),
                9,
                0
        ));
        // Two tabs, sign-in and register. The selected tab gets a raised background, bolder weight
        // and full-strength text.
        int[] modes = {SIGN_IN, REGISTER};
        String[] labels = {
                t("登录", "登入", "Sign in"),
                t("注册", "註冊", "Create account")
        };
        for (int index = 0; index < modes.length; index++) {
            int entry = modes[index];
            boolean selected = mode == entry;
            Label item = new Label(ui);
            item.setText(labels[index]);
            item.setTextSize(14);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(selected
                    ? theme.ink
                    : NativeTheme.alpha(theme.ink, 0.78));
            item.setTypeface(Typeface.create(
                    Typeface.DEFAULT,
                    selected ? 600 : 400,
                    false
            ));
            item.setSelected(selected);
            item.setPadding(dp(8), 0, dp(8), 0);
            if (selected) {
                item.setBackground(shape(
                        theme.light
                                ? 0xFFFFFFFF
                                : NativeTheme.alpha(theme.ink, 0.20),
                        7,
                        0
                ));
                item.setElevation(theme.light ? dp(1) : 0);
            }
            item.setOnClickListener(instance -> {
                // Tapping the tab already selected, or any tab while busy, does nothing.
                if (busy || mode == entry) {
                    return;
                }
                mode = entry;
                // Switching tabs clears the password, confirmation and code but keeps the email
                // and name.
                clearSecrets();
                feedback = null;
                render();
            });
            locked.add(item);
            row.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(36)));
        return row;
    }

    private View providerButton(String label, Runnable action) {
        Label button = new Label(ui);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(theme.ink);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable base = shape(
                NativeTheme.alpha(theme.ink, 0.06),
                9,
                theme.hairline()
        );
        // The ripple is drawn over the tinted base and clipped to the same 9dp radius.
        button.setBackground(press(base, 9, NativeTheme.alpha(theme.ink, 0.12)));
        button.setOnClickListener(instance -> action.run());
        locked.add(button);
        return button;
    }

    private View biometricButton() {
        Tap button = new Tap(ui);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(14), dp(8), dp(16), dp(8));
        button.setBackground(press(
                shape(
                        NativeTheme.alpha(theme.ink, 0.06),
                        9,
                        NativeTheme.alpha(theme.ink, 0.24)
                ),
                9,
                NativeTheme.alpha(theme.ink, 0.12)
        ));
        button.addView(new Mark(ui, Mark.FINGERPRINT, theme.ink),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView label = text(
                t("使用生物识别登录", "使用生物辨識登入", "Sign in with biometrics"),
                15,
                theme.ink
        );
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMarginStart(dp(8));
        button.addView(label, labelParams);
        // Starts biometric sign-in through biometric(). The button is in locked, so it is disabled
        // while busy.
        button.setOnClickListener(instance -> biometric());
        locked.add(button);
        return button;
    }

    private void primary(String label, Runnable action) {
        LinearLayout block = vertical();
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.bottomMargin = dp(12);
        // The notice row sits directly above the main button, so errors appear next to the action
        // that caused them.
        block.addView(noticeRow(), noticeParams);

        Tap button = new Tap(ui);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setBackground(press(
                theme.christmas
                        ? NativeChristmas.primaryFill(activity, 9)
                        : shape(
                        NativeTheme.alpha(
                                theme.primary,
                                theme.light ? 0.96 : 0.66
                        ),
                        9,
                        NativeTheme.alpha(theme.accent, theme.light ? 1 : 0.6)
                ),
                9,
                NativeTheme.alpha(theme.onPrimary, 0.18)
        ));
        // The spinner lives inside the button. refresh() shows it only while busy.
        spinner = new ProgressBar(ui, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(theme.onPrimary));
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(18), dp(18));
        spinnerParams.setMarginEnd(dp(9));
        button.addView(spinner, spinnerParams);
        TextView text = text(label, 16, theme.onPrimary);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
        text.setGravity(Gravity.CENTER);
        button.addView(text, new LinearLayout.LayoutParams(-2, -2));
        // This guard repeats refresh()'s enabled state, so a tap that lands before refresh() runs
        // cannot start a second request.
        button.setOnClickListener(instance -> {
            if (busy || mainDisabled()) {
                return;
            }
            action.run();
        });
        block.addView(button, new LinearLayout.LayoutParams(-1, -2));
        // refresh() reads main to enable the button, and revealMain() scrolls to mainBlock.
        main = button;
        mainBlock = block;
        place(block, 16);
    }

    private LinearLayout noticeRow() {
        LinearLayout row = new LinearLayout(ui);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A polite live region, so screen readers announce new feedback without interrupting.
        row.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        noticeMark = new Mark(ui, Mark.ERROR, theme.ink);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        markParams.setMarginEnd(dp(6));
        markParams.topMargin = dp(1);
        row.addView(noticeMark, markParams);
        noticeText = text("", 13, theme.ink);
        noticeText.setLineSpacing(dp(2), 1f);
        row.addView(noticeText, new LinearLayout.LayoutParams(0, -2, 1));
        notice = row;
        // Applies the current feedback straight away, so a message set before a render shows up in
        // the rebuilt row.
        updateNotice();
        return row;
    }

    /**
     * Lists the fields each stage needs before its button is enabled. For example, registering
     * with a name of only spaces trims to empty and stays disabled. The CONFIRMED stage is never
     * disabled here.
     */
    private boolean mainDisabled() {
        if (stage == ACCOUNT) {
            return trimmedEmail().isEmpty()
                    || password.length() == 0
                    || mode == REGISTER && (trimmedName().isEmpty() || confirmation.length() == 0);
        }
        if (stage == DEVICE) {
            return code.length() != 6;
        }
        if (stage == RECOVERY) {
            return trimmedEmail().isEmpty();
        }
        if (stage == RESET) {
            return code.length() != 6 || password.length() == 0 || confirmation.length() == 0;
        }
        return false;
    }

    /**
     * Recomputes enabled state and opacity for the main button, the locked views, Close and the
     * resend link. Every field's text watcher calls it after each change.
     */
    private void refresh() {
        if (closed) {
            return;
        }
        if (main != null) {
            boolean disabled = busy || mainDisabled();
            main.setEnabled(!disabled);
            main.setAlpha(disabled ? 0.55f : 1f);
            if (spinner != null) {
                spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
            }
        }
        for (View view : locked) {
            view.setEnabled(!busy);
            view.setAlpha(busy ? 0.5f : 1f);
        }
        if (close != null) {
            close.setEnabled(!busy);
            close.setAlpha(busy ? 0.45f : 1f);
        }
        updateResend();
    }

    private void updateNotice() {
        if (notice == null) {
            return;
        }
        // A null feedback hides the whole row, icon included.
        if (feedback == null) {
            notice.setVisibility(View.GONE);
            return;
        }
        int color = isError ? theme.error() : theme.ink;
        noticeText.setText(feedback);
        noticeText.setTextColor(color);
        noticeMark.set(isError ? Mark.ERROR : Mark.DONE, color);
        notice.setVisibility(View.VISIBLE);
    }

    private void updateResend() {
        if (resend == null || challenge == null) {
            return;
        }
        long seconds = waitSeconds();
        // Shows the remaining wait, rounded up. With 4.2 s left the label reads "Send again in
        // 5s", and at zero it reads "Send again".
        resend.setText(seconds > 0
                ? t(seconds + " 秒后可重新发送", seconds + " 秒後可重新傳送", "Send again in " + seconds + "s")
                : t("重新发送", "重新傳送", "Send again"));
        boolean limited = busy || seconds > 0;
        resend.setEnabled(!limited);
        resend.setAlpha(limited ? 0.5f : 1f);
    }

    /**
     * Stores the message, styles it, then scrolls after the next layout so the message and the
     * button beside it are in view.
     */
    private void show(String message, boolean error) {
        if (closed) {
            return;
        }
        feedback = message;
        isError = error;
        updateNotice();
        if (notice != null) {
            // Posted so the scroll measures positions after the notice row has been laid out with
            // its new text.
            notice.post(this::revealMain);
        }
    }

    private void begin() {
        busy = true;
        feedback = null;
        updateNotice();
        refresh();
    }

    private void end() {
        busy = false;
        refresh();
    }

    /**
     * Returns to the account form with no challenge and no feedback. The email and name are kept.
     */
    private void resetToAccount() {
        clearSecrets();
        feedback = null;
        stage = ACCOUNT;
        challenge = null;
        render();
    }

    /**
     * Setting empty text fires each field's watcher, so refresh() runs as a side effect.
     */
    private void clearSecrets() {
        password.setText("");
        confirmation.setText("");
        code.setText("");
    }

    /**
     * Having no challenge counts as expired. SystemClock.elapsedRealtime() is monotonic, so
     * changes to the wall clock do not affect expiry.
     */
    private boolean expired() {
        return challenge == null || challenge.ended
                || SystemClock.elapsedRealtime() >= challenge.expires;
    }

    private long waitSeconds() {
        long milliseconds = challenge == null
                ? 0
                : challenge.resendAt - SystemClock.elapsedRealtime();
        // Rounds up to whole seconds: 1001 ms gives 2, 1000 ms gives 1, and 0 or less gives 0.
        if (milliseconds <= 0) {
            return 0;
        }
        return (milliseconds + 999) / 1000;
    }

    // Schedules the next tick at the next whole-second boundary of the resend countdown or at expiry.
    private void startTicking() {
        clock.removeCallbacks(tick);
        if (closed || challenge == null || stage != DEVICE && stage != RESET) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long retry = challenge.resendAt - now;
        long ttl = challenge.expires - now;
        // Waits until the rounded-up countdown next drops by one. For example, 2300 ms left gives
        // a 300 ms wait, then 2000 ms gives 1000 ms. With no countdown left the delay starts at
        // Long.MAX_VALUE.
        long delay = retry > 0 ? retry % 1000 != 0 ? retry % 1000 : 1000 : Long.MAX_VALUE;
        // A pending expiry can shorten the wait. With 150 ms of validity left, the tick fires at
        // 150 ms to redraw the expired layout.
        if (!challenge.ended && ttl > 0) {
            delay = Math.min(delay, ttl);
        }
        // Nothing is posted when neither a countdown nor an expiry is pending. Posted delays are
        // at least 16 ms.
        if (delay != Long.MAX_VALUE) {
            clock.postDelayed(tick, Math.max(16, delay));
        }
    }

    private void tick() {
        if (closed || challenge == null || stage != DEVICE && stage != RESET) {
            return;
        }
        // Crossing expiry changes which views exist, so it needs a full render. Otherwise only the
        // resend label changes before the next tick is scheduled.
        if (expired() != shownExpired) {
            render();
            return;
        }
        updateResend();
        startTicking();
    }

    private void submitAccount() {
        if (busy || stage != ACCOUNT || mainDisabled()) {
            return;
        }
        // The address is trimmed and full-width characters are normalised. The password is sent
        // exactly as typed.
        String address = trimmedEmail();
        String secret = password.getText().toString();
        // Local checks run before any request. Registering with "abc" as the password is reported
        // as the password rule and never reaches the server.
        String problem = mode == REGISTER ? registerProblem(address, secret) : signInProblem(address, secret);
        if (problem != null) {
            show(problem, true);
            return;
        }
        auth.cancelGoogle();
        boolean register = mode == REGISTER;
        JSONObject request = register
                ? NativeAuth.json(
                "displayName", trimmedName(),
                "email", address,
                "password", secret,
                "locale", activity.locale()
        )
                : NativeAuth.json(
                "email", address,
                "password", secret,
                "locale", activity.locale()
        );
        begin();
        // Posts to /register or /session. Any response clears the secrets and goes to receive(). A
        // transport error goes to failed().
        activity.post(
                AUTH + (register ? "/register" : "/session"),
                request,
                response -> {
                    if (closed) {
                        return;
                    }
                    clearSecrets();
                    receive(response);
                },
                error -> failed()
        );
    }

    private void google() {
        // Refused while a Google exchange is already running, so a second flow cannot start over
        // it.
        if (busy || stage != ACCOUNT || auth.googleExchanging()) {
            return;
        }
        clearSecrets();
        begin();
        auth.beginGoogle(providerFlow);
    }

    private void biometric() {
        if (busy || stage != ACCOUNT || auth.googleExchanging()) {
            return;
        }
        auth.cancelGoogle();
        begin();
        auth.signInBiometric(
                response -> {
                    if (!closed) {
                        receive(response);
                    }
                },
                error -> {
                    if (closed) {
                        return;
                    }
                    end();
                    // A cancelled prompt unlocks silently. Other errors keep an error message in
                    // feedback before the form is updated.
                    if (!"cancelled".equals(error)) {
                        feedback = message(error);
                        isError = true;
                    }
                    // If enrollment or availability changed since the last render, the form is
                    // rebuilt so the biometric button appears or disappears. Otherwise only the
                    // notice is updated.
                    boolean available = auth.biometricEnrolled() && auth.biometricAvailable();
                    if (shownBiometric != available) {
                        render();
                    } else {
                        updateNotice();
                    }
                    if (feedback != null && notice != null) {
                        notice.post(this::revealMain);
                    }
                }
        );
    }

    private void verifyCode() {
        if (busy || stage != DEVICE || challenge == null || code.length() != 6 || expired()) {
            return;
        }
        // Captured so the response can tell, by identity, whether the same challenge is still
        // current when it arrives.
        Challenge sent = challenge;
        begin();
        activity.post(
                AUTH + "/device/verify",
                NativeAuth.json(
                        "challengeId", sent.id,
                        "code", code.getText().toString()
                ),
                response -> {
                    if (closed) {
                        return;
                    }
                    // The typed code is cleared on every response, so a wrong code has to be typed
                    // again.
                    code.setText("");
                    String failure = response.optString("code");
                    // An expired challenge (HTTP 410, challenge_expired, or zero attempts left) is
                    // expired now and redrawn in the expired layout. No message is added, because
                    // that layout has its own text.
                    if (sent == challenge && stage == DEVICE && (
                            response.optInt("_httpStatus") == 410
                                    || "challenge_expired".equals(failure)
                                    || response.has("attemptsLeft")
                                    && response.optInt("attemptsLeft") == 0)) {
                        sent.expires = SystemClock.elapsedRealtime();
                        busy = false;
                        feedback = null;
                        render();
                        return;
                    }
                    // Locked, missing or device-required challenges are ended for good. The
                    // message tells the member to return to sign in, and the resend link is
                    // hidden.
                    if (sent == challenge && stage == DEVICE && (
                            "challenge_locked".equals(failure)
                                    || "challenge_not_found".equals(failure)
                                    || "device_required".equals(failure))) {
                        sent.ended = true;
                        busy = false;
                        feedback = message(failure);
                        isError = true;
                        render();
                        return;
                    }
                    // Everything else, including success, a new device challenge and invalid_code,
                    // is handled by receive().
                    receive(response);
                },
                error -> failed()
        );
    }

    private void resendCode() {
        // Refused while the resend countdown is still running.
        if (busy || stage != DEVICE || challenge == null || waitSeconds() > 0) {
            return;
        }
        Challenge previous = challenge;
        begin();
        activity.post(
                AUTH + "/device/resend",
                NativeAuth.json("challengeId", previous.id),
                response -> {
                    if (closed) {
                        return;
                    }
                    busy = false;
                    // If the challenge was replaced while the request ran, the result is ignored
                    // and the form only unlocks.
                    if (previous != challenge) {
                        refresh();
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    int status = response.optInt("_httpStatus");
                    // A success updates the challenge in place. The id and masked email change
                    // only when the response supplies them.
                    if (status >= 200 && status < 300) {
                        String id = response.optString("challengeId");
                        if (!id.isEmpty()) {
                            previous.id = id;
                        }
                        String address = response.optString("maskedEmail");
                        if (!address.isEmpty()) {
                            previous.masked = address;
                        }
                        // Uses sendsLeft from the response or counts down locally, never below
                        // zero; for example, 2 becomes 1.
                        previous.sendsLeft = Math.max(
                                0,
                                response.has("sendsLeft")
                                        ? response.optInt("sendsLeft")
                                        : previous.sendsLeft - 1
                        );
                        // The next resend defaults to 60 s. Expiry changes only when expiresIn is
                        // present.
                        previous.resendAt = now + Math.max(
                                0,
                                response.optInt("resendIn", 60)
                        ) * 1000L;
                        if (response.has("expiresIn")) {
                            previous.expires = now + Math.max(
                                    0,
                                    response.optInt("expiresIn")
                            ) * 1000L;
                        }
                        code.setText("");
                        feedback = t(
                                "验证码已重新发送。",
                                "驗證碼已重新傳送。",
                                "We\u2019ve sent another code."
                        );
                        isError = false;
                        render();
                        return;
                    }
                    // The failure cases below adjust the challenge so the redraw shows the right
                    // state.
                    String failure = response.optString("code");
                    feedback = message(failure);
                    isError = true;
                    // resend_too_soon with retryIn restarts the countdown from the server's value.
                    if ("resend_too_soon".equals(failure)
                            && response.has("retryIn")) {
                        previous.resendAt = now + Math.max(
                                0,
                                response.optInt("retryIn")
                        ) * 1000L;
                    } else if ("resend_exhausted".equals(failure)) {
                        previous.sendsLeft = 0;
                    } else if (status == 410
                            || "challenge_expired".equals(failure)) {
                        // Expiry drops the message, because the expired layout explains itself.
                        previous.expires = now;
                        feedback = null;
                    } else if ("challenge_locked".equals(failure)
                            || "challenge_not_found".equals(failure)
                            || "device_required".equals(failure)) {
                        // Terminal codes end the challenge, which removes the resend link and the
                        // code entry.
                        previous.ended = true;
                    }
                    render();
                },
                error -> failed()
        );
    }

    private void sendRecovery() {
        // Runs from the recovery form or as a resend on the reset form. A resend waits for the
        // countdown to finish.
        if (busy || stage != RECOVERY && stage != RESET
                || trimmedEmail().isEmpty()
                || stage == RESET && waitSeconds() > 0) {
            return;
        }
        String address = trimmedEmail();
        if (!validEmail(address)) {
            show(invalidEmail(), true);
            return;
        }
        begin();
        activity.post(
                AUTH + "/recover",
                NativeAuth.json(
                        "email", address,
                        "locale", activity.locale()
                ),
                response -> {
                    if (closed) {
                        return;
                    }
                    busy = false;
                    int status = response.optInt("_httpStatus");
                    if (status >= 200 && status < 300) {
                        clearSecrets();
                        long now = SystemClock.elapsedRealtime();
                        // A recovery challenge has no id or masked address, so the "Sent to" line
                        // is skipped. Expiry defaults to 600 s and the resend delay to 60 s.
                        Challenge recovered = new Challenge();
                        recovered.expires = now + Math.max(
                                0,
                                response.optInt("expiresIn", 600)
                        ) * 1000L;
                        recovered.resendAt = now + Math.max(
                                0,
                                response.optInt("resendIn", 60)
                        ) * 1000L;
                        recovered.sendsLeft = 1;
                        challenge = recovered;
                        stage = RESET;
                        // The same message is shown for every successful reply, so the screen
                        // never says whether the address is registered.
                        feedback = t(
                                "如果该邮箱已注册，你会收到验证码。",
                                "如果該電子郵件已註冊，你會收到驗證碼。",
                                "If the address is registered, you\u2019ll receive a verification code."
                        );
                        isError = false;
                        render();
                        return;
                    }
                    // busy was cleared directly above, so refresh() unlocks the controls before
                    // the error shows.
                    refresh();
                    show(message(response.optString("code")), true);
                },
                error -> failed()
        );
    }

    private void resetPassword() {
        if (busy || stage != RESET || mainDisabled() || expired()) {
            return;
        }
        String secret = password.getText().toString();
        // The new password must meet the same rules as registration, and the confirmation must
        // match, before anything is sent.
        if (!newPassword(secret)) {
            show(message("invalid_password"), true);
            return;
        }
        if (!secret.equals(confirmation.getText().toString())) {
            show(mismatch(), true);
            return;
        }
        begin();
        activity.post(
                AUTH + "/recover/confirm",
                NativeAuth.json(
                        "email", trimmedEmail(),
                        "code", code.getText().toString(),
                        "password", secret,
                        "locale", activity.locale()
                ),
                response -> {
                    if (closed) {
                        return;
                    }
                    clearSecrets();
                    // The server may sign the member in straight away, or only confirm the reset.
                    if (response.optBoolean("authenticated")) {
                        receive(response);
                        return;
                    }
                    if (response.optBoolean("reset")) {
                        busy = false;
                        mode = SIGN_IN;
                        resetToAccount();
                        // Shown after resetToAccount(), because that call clears feedback and
                        // renders. The success notice therefore lands in the rebuilt sign-in form.
                        show(t(
                                "密码已更新，请登录。",
                                "密碼已更新，請登入。",
                                "Password updated. Sign in to continue."
                        ), false);
                        return;
                    }
                    end();
                    show(message(response.optString("code")), true);
                },
                error -> failed()
        );
    }

    /**
     * Handles transport failures. It clears the secrets, unlocks the form and shows the generic
     * message.
     */
    private void failed() {
        if (closed) {
            return;
        }
        clearSecrets();
        end();
        show(message(null), true);
    }

    /**
     * Shared handler for auth responses. An authenticated response must carry a non-empty
     * user.userId, or it is treated as a generic failure.
     */
    private void receive(JSONObject response) {
        String failure = response.optString("code");
        if (response.optBoolean("authenticated")) {
            JSONObject user = response.optJSONObject("user");
            String userId = user == null ? "" : user.optString("userId");
            if (userId.isEmpty()) {
                end();
                show(message(null), true);
                return;
            }
            confirmedUser = userId;
            finish();
            return;
        }
        // A device challenge needs a challengeId. For example, a response with expiresIn 300 and
        // no other timing gives expiry in 300 s, a resend in 60 s and 2 sends left.
        if ("device_verification_required".equals(failure)
                && !response.optString("challengeId").isEmpty()) {
            busy = false;
            clearSecrets();
            long now = SystemClock.elapsedRealtime();
            Challenge next = new Challenge();
            next.id = response.optString("challengeId");
            next.masked = response.optString("maskedEmail");
            next.expires = now + Math.max(0, response.optInt("expiresIn", 600)) * 1000L;
            next.resendAt = now + Math.max(0, response.optInt("resendIn", 60)) * 1000L;
            next.sendsLeft = Math.max(0, response.optInt("sendsLeft", 2));
            challenge = next;
            stage = DEVICE;
            feedback = null;
            render();
            return;
        }
        end();
        show(message(failure), true);
    }

    // Confirms the session with the server before handing control back to the activity.
    private void finish() {
        // Enters the confirmed stage locked, with secrets cleared and the keyboard hidden, while
        // /api/me is checked.
        clearSecrets();
        hideKeyboard();
        busy = true;
        stage = CONFIRMED;
        feedback = null;
        render();
        String user = confirmedUser;
        activity.get(
                "/api/me",
                me -> {
                    if (closed) {
                        return;
                    }
                    JSONObject signed = me.optJSONObject("user");
                    // The session counts only if /api/me returns the same userId that sign-in
                    // returned. A missing user or a different id leaves the Try again screen
                    // unlocked.
                    if (signed == null || user.isEmpty() || !user.equals(signed.optString("userId"))) {
                        stillUnconfirmed();
                        return;
                    }
                    busy = false;
                    // resume is read before leave() starts closing the sheet, and is then handed
                    // to the activity.
                    Runnable callback = resume;
                    leave();
                    activity.signedIn(callback);
                },
                error -> {
                    if (!closed) {
                        stillUnconfirmed();
                    }
                }
        );
    }

    private void stillUnconfirmed() {
        end();
        show(t(
                "暂时读不到登录状态，请重试进入。",
                "暫時讀不到登入狀態，請重試進入。",
                "We couldn\u2019t load your account yet. Try entering again."
        ), true);
    }

    /**
     * Close and back do nothing while a request is in flight.
     */
    private void requestClose() {
        if (busy || closed) {
            return;
        }
        auth.cancelGoogle();
        leave();
    }

    private void leave() {
        if (closed) {
            return;
        }
        // closed is set before the exit animation, so callbacks that arrive during the animation
        // are already ignored.
        closed = true;
        clock.removeCallbacks(tick);
        clearSecrets();
        hideKeyboard();
        // A parked dialog is hidden, so it is dismissed without animating.
        if (ValueAnimator.areAnimatorsEnabled() && !parked) {
            root.animate().cancel();
            root.animate()
                    .alpha(0f)
                    .translationY(dp(22))
                    .setDuration(170)
                    .withEndAction(this::dismissNow)
                    .start();
            return;
        }
        dismissNow();
    }

    private void dismissNow() {
        closed = true;
        clock.removeCallbacks(tick);
        removeParkWatch();
        activity.unregisterActivityLifecycleCallbacks(lifecycle);
        // dismiss() can throw IllegalArgumentException when the window is no longer attached to
        // the window manager. The sheet counts as closed either way.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void openLegal(String path, String label) {
        if (busy || closed) {
            return;
        }
        // The activity title is compared before and after opening the page. A changed title means
        // another page now covers the activity, so the sheet parks until the old title returns.
        CharSequence current = activity.getTitle();
        String before = current == null ? "" : current.toString();
        activity.openWeb(path, label);
        // The sheet may have been closed while openWeb ran, for example by activity destruction.
        if (closed) {
            return;
        }
        CharSequence after = activity.getTitle();
        if (!before.equals(after == null ? "" : after.toString())) {
            park(before);
        }
    }

    // Hides the sheet while another page is shown and brings it back once the activity title returns.
    private void park(String returnTitle) {
        parked = true;
        hideKeyboard();
        dialog.hide();
        View decor = activity.getWindow().getDecorView();
        // Checks the activity title on every global layout of the activity's decor view, and
        // unparks once it matches the title saved before the page opened.
        parkWatch = () -> {
            CharSequence current = activity.getTitle();
            if (current != null && returnTitle.equals(current.toString())) {
                unpark();
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(parkWatch);
    }

    private void unpark() {
        removeParkWatch();
        // The watcher is removed first, so it is cleaned up even when the sheet has already
        // closed.
        if (closed || !parked) {
            return;
        }
        parked = false;
        dialog.show();
    }

    private void removeParkWatch() {
        if (parkWatch == null) {
            return;
        }
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // A ViewTreeObserver that is no longer alive throws IllegalStateException on removal, so
        // it is checked first.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(parkWatch);
        }
        parkWatch = null;
    }

    private boolean editorAction(EditText view, int action, KeyEvent event) {
        // A hardware Enter key counts as an action even when the IME action id is 0, which means
        // unspecified.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (action == 0 && !enter) {
            return false;
        }
        // Only the key-down half of Enter acts. The key-up half is consumed so it does not trigger
        // a second action.
        if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Moves focus through the stage's fields in order. The last field submits when the main
        // button would be enabled.
        if (view == name) {
            email.requestFocus();
        } else if (view == email) {
            if (stage == RECOVERY) {
                if (!trimmedEmail().isEmpty()) {
                    sendRecovery();
                }
            } else {
                password.requestFocus();
            }
        } else if (view == password) {
            if (stage == RESET || stage == ACCOUNT && mode == REGISTER) {
                confirmation.requestFocus();
            } else if (!mainDisabled()) {
                submitAccount();
            }
        } else if (view == confirmation) {
            if (stage == RESET) {
                if (!mainDisabled()) {
                    resetPassword();
                }
            } else if (!mainDisabled()) {
                submitAccount();
            }
        } else if (view == code) {
            if (stage == RESET) {
                password.requestFocus();
            } else if (!mainDisabled()) {
                verifyCode();
            }
        }
        return true;
    }

    // Scrolls so the main button is visible without pushing the focused field off the top.
    private void revealMain() {
        if (closed || mainBlock == null || !mainBlock.isAttachedToWindow()) {
            return;
        }
        Rect rect = new Rect();
        mainBlock.getDrawingRect(rect);
        scroll.offsetDescendantRectToMyCoords(mainBlock, rect);
        // The target scroll puts the block's bottom 12dp above the viewport's bottom edge. For
        // example, a block bottom at 1400px with a 900px viewport gives 500 plus 12dp.
        int target = rect.bottom + dp(12) - scroll.getHeight();
        View focus = dialog.getCurrentFocus();
        if (focus instanceof EditText && focus.isAttachedToWindow()
                && focus.getParent() == card) {
            Rect field = new Rect();
            focus.getDrawingRect(field);
            scroll.offsetDescendantRectToMyCoords(focus, field);
            // The target is capped so the focused field's top stays 12dp inside the viewport. With
            // the field top at 450px, the target becomes at most 450 minus 12dp.
            target = Math.min(target, field.top - dp(12));
        }
        // Only scrolls down, never back up.
        if (target > scroll.getScrollY()) {
            scroll.smoothScrollTo(0, target);
        }
    }

    private void hideKeyboard() {
        View focus = dialog.getCurrentFocus();
        if (focus == null) {
            return;
        }
        InputMethodManager manager = ui.getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        // Clearing focus also stops revealMain() from using a field that no longer has focus.
        focus.clearFocus();
    }

    // Normalizes full-width at signs and ideographic or full-width dots.
    private String trimmedEmail() {
        return trim(email.getText().toString())
                .replace('\uff20', '@')
                .replace('\u3002', '.')
                .replace('\uff0e', '.');
    }

    private String trimmedName() {
        return trim(name.getText().toString());
    }

    /**
     * Strips Unicode space characters, ASCII whitespace controls and the byte-order mark from both
     * ends. Unlike String.trim(), this also removes characters such as U+3000 ideographic space.
     */
    private static String trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && blank(value.charAt(start))) {
            start += 1;
        }
        while (end > start && blank(value.charAt(end - 1))) {
            end -= 1;
        }
        return value.substring(start, end);
    }

    private static boolean blank(char value) {
        return Character.isSpaceChar(value)
                || value == '\t'
                || value == '\n'
                || value == 0x000B
                || value == '\f'
                || value == '\r'
                || value == '\uFEFF';
    }

    private static boolean validEmail(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the check does not depend on the device locale. Addresses
        // longer than 254 characters are rejected.
        return lower.length() <= 254
                && EMAIL.matcher(lower).matches()
                && !CONTROLS.matcher(lower).find();
    }

    private static boolean newPassword(String value) {
        // Needs 8 to 128 characters, an uppercase letter, a lowercase letter, a symbol and no
        // control characters. "Abcdefg!" passes, and "abcdefg!" fails for lack of an uppercase
        // letter.
        return value.length() >= 8
                && value.length() <= 128
                && UPPER.matcher(value).find()
                && LOWER.matcher(value).find()
                && SYMBOL.matcher(value).find()
                && !CONTROLS.matcher(value).find();
    }

    private String signInProblem(String address, String secret) {
        // Sign-in accepts either a valid email or an account name matching LOGIN_NAME.
        if (!validEmail(address)
                && !LOGIN_NAME.matcher(address.toLowerCase(Locale.ROOT)).matches()) {
            return t(
                    "请输入有效的邮箱或账号。",
                    "請輸入有效的電子郵件或帳號。",
                    "Enter a valid email address or account name."
            );
        }
        // Sign-in checks the password only for length and control characters. The strength rules
        // apply only when a password is created.
        if (secret.length() > 128 || CONTROLS.matcher(secret).find()) {
            return message("invalid_request");
        }
        return null;
    }

    /**
     * Checks name, email, password rules and confirmation in that order, and reports only the
     * first failure.
     */
    private String registerProblem(String address, String secret) {
        String displayName = trimmedName();
        if (displayName.isEmpty() || displayName.length() > 80
                || CONTROLS.matcher(displayName).find()) {
            return t(
                    "请填写 80 个字以内的称呼。",
                    "請填寫 80 個字以內的稱呼。",
                    "Enter a name of up to 80 characters."
            );
        }
        if (!validEmail(address)) {
            return invalidEmail();
        }
        if (!newPassword(secret)) {
            return message("invalid_password");
        }
        if (!secret.equals(confirmation.getText().toString())) {
            return mismatch();
        }
        return null;
    }

    private String invalidEmail() {
        return t(
                "请输入有效的电子邮箱。",
                "請輸入有效的電子郵件。",
                "Enter a valid email address."
        );
    }

    private String mismatch() {
        return t(
                "两次输入的密码不一致。",
                "兩次輸入的密碼不一致。",
                "Your passwords don\u2019t match."
        );
    }

    private String googleMessage(String reason) {
        if ("unavailable".equals(reason)) {
            return message("google_unavailable");
        }
        return message(reason);
    }

    private String message(String key) {
        // A null or unrecognised code falls through to the generic retry message.
        switch (key == null ? "" : key) {
            case "invalid_credentials":
                return t("账号或密码不正确。", "帳號或密碼不正確。", "That account or password is incorrect.");
            case "email_in_use":
                return t("此邮箱已注册，请切换到登录。", "此電子郵件已註冊，請切換到登入。", "This email is already registered. Switch to sign in.");
            case "invalid_code":
                return t("验证码不正确，请重新输入。", "驗證碼不正確，請重新輸入。", "That verification code is incorrect.");
            case "code_expired":
            case "challenge_expired":
                return t("验证码已过期，请获取新验证码。", "驗證碼已過期，請取得新驗證碼。", "The code has expired. Request a new code.");
            case "challenge_locked":
                return t("错误次数过多，请返回登录获取新验证码。", "錯誤次數過多，請返回登入取得新驗證碼。", "Too many incorrect codes. Return to sign in for a new code.");
            case "challenge_not_found":
            case "device_required":
                return t("验证码已失效，请返回登录获取新验证码。", "驗證碼已失效，請返回登入取得新驗證碼。", "This code is no longer valid. Return to sign in for a new code.");
            case "resend_exhausted":
                return t("已达发送次数上限。需要新验证码时，请返回登录。", "已達傳送次數上限。需要新驗證碼時，請返回登入。", "You\u2019ve reached the send limit. Return to sign in for a new code.");
            case "mail_unavailable":
                return t("验证邮件暂时无法发送，请稍后重试。", "驗證郵件暫時無法傳送，請稍後重試。", "We can\u2019t send the verification email right now. Try again in a moment.");
            case "recovery_invalid":
                return t("验证码不正确或已过期，请重新输入或获取新验证码。", "驗證碼不正確或已過期，請重新輸入或取得新驗證碼。", "That code is incorrect or has expired. Re-enter it or request a new code.");
            case "invalid_password":
                return t("新密码需 8 至 128 个字符，包含大写字母、小写字母和符号。", "新密碼需 8 至 128 個字元，包含大寫字母、小寫字母和符號。", "Use 8\u2013128 characters, including an uppercase letter, a lowercase letter, and a symbol.");
            case "staff_account":
            case "device_bound_elsewhere":
                return t(
                        "请使用这台设备原有的账号登录。",
                        "請使用這台裝置原有的帳號登入。",
                        "Sign in with the account already used on this device."
                );
            case "account_unavailable":
                return t("此账号暂时无法登录，请联系平台。", "此帳號暫時無法登入，請聯絡平台。", "This account can\u2019t sign in right now. Contact support.");
            case "invalid_request":
                return t("请检查表单中的信息和密码格式。", "請檢查表單中的資訊和密碼格式。", "Check the information and password format.");
            case "not_enrolled":
            case "changed":
            case "expired":
            case "invalid":
                return t(
                        "请用账号和密码登录一次。",
                        "請用帳號和密碼登入一次。",
                        "Sign in once with your account and password."
                );
            case "rate_limited":
            case "resend_limit":
            case "resend_too_soon":
                return t("操作过于频繁，请稍后重试。", "操作過於頻繁，請稍後重試。", "Too many attempts. Try again shortly.");
            case "google_unavailable":
                return t("暂时无法使用 Google 登录，请稍后重试。", "暫時無法使用 Google 登入，請稍後重試。", "Google sign-in isn\u2019t available right now. Try again in a moment.");
            case "google_challenge_invalid":
            case "google_token_invalid":
                return t("这次 Google 登录已失效，请重新开始。", "這次 Google 登入已失效，請重新開始。", "This Google sign-in has expired. Start again.");
            case "google_email_verification_required":
                return t(
                        "这个 Google 账号需要邮箱验证码才能关联，请先用邮箱登录。",
                        "這個 Google 帳號需要電子郵件驗證碼才能連結，請先用電子郵件登入。",
                        "This Google account needs an emailed code to link. Sign in with your email first."
                );
            case "google_email_unverified":
                return t("请先在 Google 确认此邮箱地址。", "請先在 Google 確認此電子郵件地址。", "Verify this email address with Google first.");
            default:
                return t("暂时无法完成，请稍后重试。", "暫時無法完成，請稍後重試。", "Something went wrong. Try again in a moment.");
        }
    }

    private EditText field(int input, String... hints) {
        EditText field = new EditText(ui);
        field.setInputType(input);
        field.setTypeface(Typeface.DEFAULT);
        field.setTextSize(16);
        field.setTextColor(theme.ink);
        field.setHintTextColor(theme.muted);
        field.setHighlightColor(NativeTheme.alpha(theme.accent, 0.32));
        field.setMinHeight(dp(50));
        field.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The field background is a translucent version of the raised panel colour in light mode
        // and the theme background in dark mode.
        int fill = theme.light ? theme.panelRaised : theme.background;
        field.setBackground(shape(
                NativeTheme.alpha(fill, 0.70),
                14,
                NativeTheme.alpha(theme.light ? theme.ink : 0xFFFFFF, theme.light ? 0.12 : 0.09)
        ));
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(theme.accent);
        cursor.setSize(dp(2), dp(20));
        field.setTextCursorDrawable(cursor);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        field.setAutofillHints(hints);
        // Every field routes keyboard actions through editorAction() and re-runs refresh() after
        // each change. That keeps the main button's enabled state in step with the typing.
        field.setOnEditorActionListener((instance, action, event) ->
                editorAction((EditText) instance, action, event));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                refresh();
            }
        });
        return field;
    }

    private TextView text(String value, int size, int color) {
        TextView text = new TextView(ui);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setLineSpacing(dp(2), 1);
        return text;
    }

    private Label link(String value, int size, int color) {
        Label label = new Label(ui);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setBackground(press(
                null,
                9,
                NativeTheme.alpha(theme.ink, 0.10)
        ));
        return label;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(ui);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The existing LinearLayout params are reused so explicit sizes survive. The second argument
     * is the top margin in dp.
     */
    private void place(View view, int topDp) {
        ViewGroup.LayoutParams source = view.getLayoutParams();
        LinearLayout.LayoutParams params = source instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) source
                : new LinearLayout.LayoutParams(-1, -2);
        place(view, topDp, params);
    }

    private void place(View view, int topDp, LinearLayout.LayoutParams params) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The first child in the card always gets a zero top margin, whatever gap was asked for.
        params.topMargin = card.getChildCount() == 0 ? 0 : dp(topDp);
        card.addView(view, params);
    }

    private GradientDrawable shape(int color, int radiusDp, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radiusDp));
        // A stroke colour of 0 means no stroke at all.
        if (stroke != 0) {
            value.setStroke(Math.max(1, dp(1)), stroke);
        }
        return value;
    }

    private Drawable press(
            Drawable base,
            int radiusDp,
            int color
    ) {
        // The ripple is clipped to a rounded mask of the same radius, so a link with a null base
        // still shows a rounded highlight when pressed.
        Drawable mask = shape(0xFFFFFFFF, radiusDp, 0);
        return new RippleDrawable(ColorStateList.valueOf(color), base, mask);
    }

    private int dp(int value) {
        return activity.dp(value);
    }

    private String t(String hans, String hant, String english) {
        return activity.t(hans, hant, english);
    }

    private static final class Label extends TextView {
        Label(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            setIncludeFontPadding(false);
        }

        /**
         * Reported to accessibility services as a button, so the clickable text is announced as
         * one.
         */
        @Override
        public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }
    }

    private static final class Tap extends LinearLayout {
        Tap(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }
    }

    private static final class Mark extends View {
        static final int ERROR = 0;
        static final int DONE = 1;
        static final int FINGERPRINT = 2;

        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private int kind;

        Mark(Context context, int kind, int color) {
            super(context);
            this.kind = kind;
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeWidth(1.8f);
            pen.setColor(color);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(int nextKind, int color) {
            kind = nextKind;
            pen.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Icons are drawn on a 24-unit grid scaled to the view's size. A 16dp view draws each
            // unit at two-thirds of a dp.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            if (kind == ERROR) {
                canvas.drawCircle(12, 12, 9.5f, pen);
                canvas.drawLine(12, 7.2f, 12, 13, pen);
                // A very short line with a round cap draws as the dot of the error mark.
                canvas.drawLine(12, 16.6f, 12, 16.7f, pen);
            } else if (kind == DONE) {
                canvas.drawCircle(12, 12, 9.5f, pen);
                canvas.drawLine(7.8f, 12.4f, 10.7f, 15.2f, pen);
                canvas.drawLine(10.7f, 15.2f, 16.3f, 9, pen);
            } else {
                // The fingerprint is built from nested half arcs, each continued downward by
                // lines.
                box.set(2.5f, 2.5f, 21.5f, 21.5f);
                canvas.drawArc(box, 205, 130, false, pen);
                box.set(5.5f, 5.5f, 18.5f, 18.5f);
                canvas.drawArc(box, 180, 180, false, pen);
                canvas.drawLine(5.5f, 12, 5.8f, 16, pen);
                canvas.drawLine(18.5f, 12, 18.2f, 17.5f, pen);
                box.set(8.5f, 8.5f, 15.5f, 15.5f);
                canvas.drawArc(box, 180, 180, false, pen);
                canvas.drawLine(8.5f, 12, 9, 20, pen);
                canvas.drawLine(15.5f, 12, 15.2f, 18.5f, pen);
                canvas.drawLine(12, 11.5f, 12, 21.5f, pen);
            }
            canvas.restore();
        }
    }

    /**
     * Holds the state of one device or recovery code. expires and resendAt are
     * SystemClock.elapsedRealtime() times in milliseconds. ended marks a challenge the server has
     * closed for good.
     */
    private static final class Challenge {
        String id = "";
        String masked = "";
        long expires;
        long resendAt;
        int sendsLeft;
        boolean ended;
    }
}
