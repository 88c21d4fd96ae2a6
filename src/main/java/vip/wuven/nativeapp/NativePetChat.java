/*
 * Runs a pet companion chat in a bottom-anchored dialog: it builds the views once, keeps the
 * conversation as a list of Line records, and redraws the whole list through render() after every
 * state change. A send packs the prompt with the last remembered exchanges, posts it to
 * /api/companion, and turns the reply or failure into new lines. A version counter is captured by
 * every request and bumped by stop, recall, resend and close, so late responses from an older turn
 * are dropped. The history array and the pairs list move in step, so forget() can cut one exchange
 * out. Callbacks reach the host only through pose changes and a single closed() call.
 */
package vip.wuven.nativeapp;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here touches views or shared fields without locking, so all calls, including the
 * network callbacks, are expected on the main thread that owns the dialog.
 */
final class NativePetChat {
    /**
     * Receives the pet's mood changes as plain pose names used below: listen, think, nod, talk,
     * shy and sad. closed() fires once when the chat ends.
     */
    interface Host {
        void pose(String pose);
        void closed();
    }

    /**
     * One rendered chat entry. User questions have pet false; replies, failures and stop notices
     * have pet true and point back to their question through replyTo.
     */
    private static final class Line {
        /**
         * Drawn from the shared key counter, so question and reply ids never collide.
         */
        final int id;
        final boolean pet;
        String text;
        boolean error;
        /**
         * Id of the user line this entry answers; recall() and resend use it to remove the answers
         * along with the question.
         */
        Integer replyTo;
        /**
         * Set on failure and stop lines; offers a retry chip that resends this exact turn.
         */
        Turn retry;
        /**
         * Set on successful replies; the newest one offers a resend of the same turn.
         */
        Turn again;
        JSONObject teacher;
        String notice;
        /**
         * Link path to offer as a chip, kept only when NativePetCopy.linkPath accepts it.
         */
        String go;
        boolean handoff;

        Line(int id, boolean pet, String text) {
            this.id = id;
            this.pet = pet;
            this.text = text;
        }
    }

    /**
     * Everything needed to replay a question: the prompt, the history payload sent with it, and
     * the key of its user line, so a retry reuses the same question line rather than adding a new
     * one.
     */
    private static final class Turn {
        /**
         * The version value at send time; it is not compared anywhere, since callbacks compare
         * their own captured copy.
         */
        final int id;
        final String text;
        /**
         * Captured at send time, so a retry resends the context the first attempt saw even if
         * history has changed since.
         */
        final JSONArray history;
        final int key;

        Turn(int id, String text, JSONArray history, int key) {
            this.id = id;
            this.text = text;
            this.history = history;
            this.key = key;
        }
    }

    private final NativeActivity app;
    private final NativeTheme theme;
    private final String companion;
    private final String petId;
    private final String name;
    private final Host host;
    private final Dialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout panel;
    private final TextView status;
    private final View statusDot;
    private final TextView footerNote;
    private final TextView expandButton;
    private final TextView sendButton;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final EditText input;
    /**
     * Voice helper bound to the composer; released in ended() and used in tools() for read-aloud.
     */
    private NativeSmartVoice voice;

    /**
     * Conversation shown on screen, oldest first, capped at 24 by trim().
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Remembered exchanges as alternating user and assistant entries, at most six, so three
     * question-and-reply pairs.
     */
    private JSONArray history = new JSONArray();
    /**
     * Question keys for the exchanges in history, oldest first, at most three; entry i owns
     * history entries 2i and 2i+1.
     */
    private final List<Integer> pairs = new ArrayList<>();
    /**
     * Ids of reply lines already reported, so their report tool stays disabled.
     */
    private final Set<Integer> reported = new HashSet<>();
    /**
     * Opening text, computed once and cached; render() compares the first line to it to pick the
     * welcome layout.
     */
    private String intro;
    /**
     * Starts at a large negative value, so the first non-empty edit always passes the six-second
     * gap and shows the listen pose.
     */
    private long listenedAt = -2305843009213693952L;
    /**
     * Source for all line ids and turn keys; next() hands out 1, 2, 3 and so on.
     */
    private int key;
    /**
     * Bumped on each send, stop, in-flight recall and close; callbacks that captured an older
     * value do nothing.
     */
    private int version;
    /**
     * The turn currently waiting for a reply, used by stop() to restore its text and by recall()
     * to cancel it.
     */
    private Turn active;
    private boolean busy;
    /**
     * True until the first status answer arrives, so the header shows the checking text on open.
     */
    private boolean checking = true;
    /**
     * Null means unknown: no status yet, a failed status call, or a response without the field.
     */
    private Boolean configured;
    private boolean declined;
    private boolean open = true;
    private boolean expanded;
    /**
     * Id of the line whose copy tool shows the copied label for a short time.
     */
    private Integer copied;
    /**
     * Id of the line whose report request is in flight; only one report runs at a time.
     */
    private Integer reporting;
    /**
     * Id of the last line whose report failed, shown with an error note under that line.
     */
    private Integer reportError;

    /**
     * Builds the whole dialog, then sizes it, seeds the conversation and shows it. Views are final
     * because later methods only change their content, not the tree.
     */
    private NativePetChat(NativeActivity app, String companion, String petId, Host host) {
        this.app = app;
        this.theme = app.theme();
        this.companion = companion;
        this.petId = petId;
        this.host = host;
        this.name = NativeTheme.petName(app, petId);
        dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(app);
        panel = app.column();
        GradientDrawable sheet = new GradientDrawable();
        sheet.setCornerRadius(app.dp(24));
        sheet.setColor(NativeTheme.alpha(theme.panel, theme.light ? 0.98 : 0.96));
        // The stroke is at least one pixel even on low densities where one dp rounds to zero.
        sheet.setStroke(Math.max(1, app.dp(1)), NativeTheme.alpha(
                theme.light ? theme.ink : 0xFFFFFF,
                0.12
        ));
        panel.setBackground(sheet);
        panel.setClipToOutline(true);
        panel.setElevation(app.dp(18));
        panel.setContentDescription(NativePetCopy.chatTitle(app));
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(app);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(app.dp(14), app.dp(4), app.dp(4), app.dp(4));
        header.addView(avatar(38), new LinearLayout.LayoutParams(app.dp(38), app.dp(38)));
        LinearLayout identityCopy = app.column();
        identityCopy.setPadding(app.dp(10), 0, 0, 0);
        TextView title = app.label(name, 15, theme.ink, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        identityCopy.addView(title);
        LinearLayout state = new LinearLayout(app);
        state.setGravity(Gravity.CENTER_VERTICAL);
        statusDot = new View(app);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xff8fbf9a);
        statusDot.setBackground(dot);
        LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(app.dp(6), app.dp(6));
        dotLayout.rightMargin = app.dp(6);
        state.addView(statusDot, dotLayout);
        status = app.label("", 12, theme.muted, false);
        status.setSingleLine(true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        state.addView(status);
        identityCopy.addView(state);
        header.addView(identityCopy, new LinearLayout.LayoutParams(0, -2, 1));
        // Toggles between the compact and the near-full-height sheet; size() also swaps the
        // button's glyph and label.
        expandButton = roundButton("⤢", NativePetCopy.expand(app), () -> {
            expanded = !expanded;
            size();
        });
        header.addView(
                expandButton,
                new LinearLayout.LayoutParams(app.dp(44), app.dp(44))
        );
        header.addView(
                roundButton("×", NativePetCopy.close(app), this::close),
                new LinearLayout.LayoutParams(app.dp(44), app.dp(44))
        );
        panel.addView(header);

        scroll = new ScrollView(app);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        list = app.column();
        list.setPadding(app.dp(14), app.dp(16), app.dp(14), app.dp(10));
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(app);
        composer.setGravity(Gravity.BOTTOM);
        GradientDrawable composerShape = new GradientDrawable();
        composerShape.setCornerRadius(app.dp(23));
        composerShape.setColor(NativeTheme.alpha(theme.ink, 0.07));
        composerShape.setStroke(Math.max(1, app.dp(1)), NativeTheme.alpha(theme.ink, 0.10));
        composer.setBackground(composerShape);
        input = new EditText(app);
        input.setBackground(null);
        input.setHint(NativePetCopy.placeholder(app));
        input.setHintTextColor(theme.muted);
        input.setTextColor(theme.ink);
        input.setTextSize(16);
        input.setMaxLines(5);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        input.setPadding(app.dp(18), app.dp(12), app.dp(6), app.dp(12));
        input.setContentDescription(NativePetCopy.placeholder(app));
        app.caret(input);
        // Consumes either the keyboard's send action or a hardware Enter key-down; Enter key-up
        // and other actions fall through so the field still handles them.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND
                    && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    || event.getAction() != KeyEvent.ACTION_DOWN)) return false;
            send(null);
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edited) {
                // Refreshes the send button on every edit, since it is disabled while the trimmed
                // text is empty.
                paintSend();
                long now = SystemClock.elapsedRealtime();
                // Throttles the listen pose to once every six seconds of typing rather than on
                // each keystroke.
                if (edited.length() > 0 && now - listenedAt > 6000L) {
                    listenedAt = now;
                    host.pose("listen");
                }
            }

        });
        composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        voice = NativeSmartVoice.attach(app, composer, input, null);
        sendButton = app.label("↑", 16, theme.muted, true);
        sendButton.setGravity(Gravity.CENTER);
        // The same button sends when idle and stops when busy; paintSend() swaps its glyph to
        // match.
        sendButton.setOnClickListener(view -> {
            if (busy) stop();
            else send(null);
        });
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(
                app.dp(36), app.dp(36)
        );
        sendLayout.setMargins(app.dp(5), app.dp(5), app.dp(5), app.dp(5));
        composer.addView(sendButton, sendLayout);
        LinearLayout.LayoutParams composerLayout = new LinearLayout.LayoutParams(-1, -2);
        composerLayout.setMargins(app.dp(12), app.dp(8), app.dp(12), 0);
        panel.addView(composer, composerLayout);

        LinearLayout footer = new LinearLayout(app);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(app.dp(16), app.dp(9), app.dp(16), app.dp(13));
        footerNote = app.label("", 11, theme.muted, false);
        footerNote.setGravity(Gravity.CENTER);
        footer.addView(footerNote, new LinearLayout.LayoutParams(0, -2, 1));
        TextView support = app.label("·  " + NativePetCopy.support(app), 11, theme.muted, false);
        support.setPaintFlags(support.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        support.setMinHeight(app.dp(32));
        support.setGravity(Gravity.CENTER_VERTICAL);
        // Support link: closes the chat first, then opens the support chat path.
        support.setOnClickListener(view -> open("/chat?advisor=support"));
        footer.addView(support);
        panel.addView(footer);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Every way the dialog goes away, including taps outside and back, ends up in ended().
        dialog.setOnDismissListener(callback -> ended());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // No dimming behind the sheet, so the screen under it stays visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Resize mode shrinks the window above the keyboard rather than letting the keyboard
            // cover the composer.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        // Window size is set before start() and show(), so the first frame already has its final
        // bounds.
        size();
        start();
        dialog.show();
    }

    /**
     * The only way to create a chat; construction shows the dialog immediately.
     */
    static NativePetChat open(NativeActivity app, String companion, String id, Host host) {
        return new NativePetChat(app, companion, id, host);
    }

    boolean isOpen() {
        return open;
    }

    /**
     * Dismissing fires the dismiss listener, which calls ended(); when the dialog is not showing,
     * ended() runs directly so the host still hears closed().
     */
    void close() {
        if (dialog.isShowing()) dialog.dismiss();
        else ended();
    }

    /**
     * Expanded height is the screen height minus 64 dp. The compact height is the screen minus 124
     * dp, clamped to between 220 and 420 dp. At density 3 with 2400 px of height: compact is
     * max(660, min(1260, 2028)) = 1260 px, expanded is 2400 - 192 = 2208 px.
     */
    private void size() {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int height = expanded
                ? metrics.heightPixels - app.dp(16) - app.dp(48)
                : Math.max(app.dp(220), Math.min(
                app.dp(420),
                metrics.heightPixels - app.dp(76) - app.dp(48)
        ));
        window.setLayout(metrics.widthPixels - app.dp(expanded ? 16 : 20), height);
        WindowManager.LayoutParams layout = window.getAttributes();
        // With bottom gravity, y lifts the window off the bottom edge: 8 dp when expanded, 80 dp
        // when compact.
        layout.y = app.dp(expanded ? 8 : 80);
        window.setAttributes(layout);
        expandButton.setContentDescription(expanded
                ? NativePetCopy.shrink(app)
                : NativePetCopy.expand(app));
        expandButton.setText(expanded ? "⤡" : "⤢");
    }

    /**
     * Circular icon button; the inset shrinks the circle 5 dp inside the touch area, so a 44 dp
     * button draws a 34 dp circle.
     */
    private TextView roundButton(String symbol, String accessibility, Runnable action) {
        TextView button = app.label(symbol, 16, theme.muted, false);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(accessibility);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(NativeTheme.alpha(theme.ink, 0.07));
        button.setBackground(new InsetDrawable(shape, app.dp(5)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Round avatar clipped to an oval outline. The image is scaled up from its top edge and nudged
     * up by 4% of its size, so the face fills the circle. The identity "wuwu" uses a smaller scale
     * than the rest.
     */
    private View avatar(int size) {
        FrameLayout frame = new FrameLayout(app);
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(NativeTheme.alpha(0xFFFFFF, 0.08));
        frame.setBackground(circle);
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        frame.setClipToOutline(true);
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pixels = app.dp(size);
        float scale = "wuwu".equals(NativeTheme.identityOf(petId)) ? 1.45f : 1.7f;
        image.setScaleX(scale);
        image.setScaleY(scale);
        image.setPivotY(0);
        image.setTranslationY(-pixels * 0.04f);
        frame.addView(image, new FrameLayout.LayoutParams(pixels, pixels));
        app.loadImage(
                image,
                NativeChristmas.petPicture(app, "asset:pet-" + petId + ".webp"),
                295
        );
        return frame;
    }

    /**
     * Pre-increment, so the first id is 1 and no two lines or turns share a key.
     */
    private int next() {
        return ++key;
    }

    /**
     * Prefers the seasonal opener when NativeChristmas returns one, otherwise the normal intro for
     * this companion; the choice is cached so the welcome check in render() keeps matching.
     */
    private String intro() {
        if (intro == null) {
            String seasonal = NativeChristmas.opener(
                    app,
                    petId,
                    NativeCompanion.displayName(app, petId)
            );
            intro = seasonal != null ? seasonal : NativePetCopy.chatIntro(app, companion);
        }
        return intro;
    }

    /**
     * Seeds the intro line, then checks the service status only if AI chat consent is already
     * granted. Without consent checking is cleared at once, so the header never waits on a call
     * that was never made.
     */
    private void start() {
        lines.add(new Line(next(), true, intro()));
        // Weather care may arrive later; render is passed as the callback so the card appears when
        // it does.
        NativeWeatherCare.refresh(app, this::render);
        declined = NativeAiChatConsent.declined(app);
        if (NativeAiChatConsent.granted(app)) checkStatus();
        else checking = false;
        render();
    }

    /**
     * Asks the server whether the companion is set up. A 2xx sets declined and configured from the
     * body. Any other status or an error leaves configured null, so the header falls back to the
     * unavailable or empty status.
     */
    private void checkStatus() {
        int current = version;
        checking = true;
        app.get("/api/companion", response -> {
            // Drops the answer if the chat closed or a send started meanwhile, since send() bumps
            // version.
            if (!open || current != version) return;
            checking = false;
            int code = response.optInt("_httpStatus");
            if (code >= 200 && code < 300) {
                declined = response.optBoolean("declined");
                configured = response.has("configured")
                        ? response.optBoolean("configured")
                        : null;
            } else {
                configured = null;
            }
            paint();
        }, error -> {
            if (!open || current != version) return;
            checking = false;
            configured = null;
            paint();
        });
    }

    /**
     * Sends a new question, or replays a turn when retryTurn is given. It returns quietly on blank
     * input or while a reply is pending. Without consent it asks first and calls itself again on
     * approval, so the same text or turn goes out. The prompt is trimmed and cut to 1500
     * characters.
     */
    private void send(Turn retryTurn) {
        String typed = retryTurn != null ? retryTurn.text : input.getText().toString();
        String prompt = NativePetCopy.limit(typed.trim(), 1500);
        if (prompt.isEmpty() || busy) return;
        if (!NativeAiChatConsent.granted(app)) {
            NativeAiChatConsent.ask(app, () -> {
                declined = false;
                if (open) send(retryTurn);
            }, () -> {
                declined = true;
                if (open) render();
            });
            return;
        }
        declined = false;
        // A fresh send passes at most the last six history entries, that is three exchanges. A
        // retry reuses the payload captured with the turn.
        JSONArray payload = retryTurn != null ? retryTurn.history : last(history, 6);
        int turnKey = retryTurn != null ? retryTurn.key : next();
        if (retryTurn != null) {
            // A retry removes the old failure, stop or reply lines tied to that turn but keeps the
            // original question line, whose key is reused.
            lines.removeIf(line -> line.retry == retryTurn || line.again == retryTurn);
        } else {
            lines.add(new Line(turnKey, false, prompt));
            trim();
        }
        // A retry clears the field only when it still holds the same prompt, so a new draft typed
        // since the failure is kept.
        if (retryTurn == null || input.getText().toString().trim().equals(prompt)) {
            input.setText("");
        }
        // Gives this request its own generation; older callbacks see a mismatch and are ignored.
        int current = ++version;
        Turn turn = new Turn(current, prompt, payload, turnKey);
        active = turn;
        busy = true;
        checking = false;
        host.pose("think");
        JSONObject body = new JSONObject();
        try {
            body.put("locale", app.locale())
                    .put("language", app.locale())
                    .put("tz", ZoneId.systemDefault().getId())
                    .put("message", prompt)
                    .put("companion", companion != null ? companion : JSONObject.NULL)
                    .put("history", payload)
                    .put("profanityAllowed", NativeTheme.petProfanity(app));
        } catch (JSONException ignored) {
            // Leaves state as set above, with busy already true; put only throws JSONException
            // here for invalid numbers, which these values are not.
            return;
        }
        render();
        // On success the reply becomes a line; on error the turn becomes a retryable failure,
        // unless stop, recall or close bumped version first.
        app.post("/api/companion", body, response -> {
            if (!open || current != version) return;
            received(response, turn, turnKey, prompt);
        }, error -> {
            if (!open || current != version) return;
            busy = false;
            active = null;
            fail("failed", turn);
        });
    }

    /**
     * Turns a server response into a reply line. A non-2xx status or a blank reply fails with the
     * server's code, or provider_response_empty when the status was 2xx. On success it records the
     * exchange in history and pairs and marks the service as configured.
     */
    private void received(JSONObject body, Turn again, int questionKey, String question) {
        busy = false;
        active = null;
        int code = body.optInt("_httpStatus");
        String reply = body.optString("reply", "").trim();
        if (code < 200 || code >= 300 || reply.isEmpty()) {
            fail(code >= 200 && code < 300
                    ? "provider_response_empty"
                    : body.optString("code", "failed"), again);
            return;
        }
        // When the server reports profanity off while the local setting is on, the setting is
        // switched off and all remembered history is dropped, so older turns are not sent back as
        // context.
        if (body.has("profanityAllowed")
                && !body.optBoolean("profanityAllowed", true)
                && NativeTheme.petProfanity(app)) {
            NativeTheme.setPetProfanity(app, false);
            history = new JSONArray();
            pairs.clear();
        }
        JSONObject teacher = body.optJSONObject("teacher");
        // A teacher with a missing id or name, or a projectId that is not 1 to 120 letters,
        // digits, underscores or hyphens, loses its project fields. The next check drops it
        // entirely unless id and name are both present.
        if (teacher != null && (
                teacher.optString("id").isEmpty()
                        || teacher.optString("name").isEmpty()
                        || !teacher.optString("projectId", "")
                        .matches("[a-zA-Z0-9_-]{1,120}"))) {
            teacher.remove("projectId");
            teacher.remove("projectTitle");
        }
        if (teacher == null || teacher.optString("id").isEmpty()
                || teacher.optString("name").isEmpty()) {
            teacher = null;
        }
        // The history copy of the reply also carries a bracketed note about a shown
        // recommendation, so later turns know what the user saw.
        String transcript = reply;
        if (teacher != null) {
            String reason = teacher.optString("reason", "");
            String courseTitle = teacher.has("projectId")
                    ? " · Service: " + teacher.optString("projectTitle", "")
                    : "";
            transcript += "\n[Shown practitioner recommendation: " + teacher.optString("name")
                    + (reason.isEmpty() ? "" : " — " + reason) + courseTitle + "]";
        }
        // The reply part is capped at 1600 characters before the note is added back, so the note
        // survives a long reply; the whole is then capped at 2000. A 1700-character reply with an
        // 80-character note stores 1600 + 80 = 1680 characters.
        transcript = NativePetCopy.limit(
                NativePetCopy.limit(reply, 1600)
                        + transcript.substring(reply.length()),
                2000
        );
        try {
            history.put(new JSONObject().put("role", "user").put("content", question));
            history.put(new JSONObject().put("role", "assistant").put("content", transcript));
        } catch (JSONException ignored) {
        }
        // Keeps six entries, which is three question-and-reply pairs; pairs is trimmed to three
        // keys just below to stay aligned with it.
        history = last(history, 6);
        pairs.add(questionKey);
        while (pairs.size() > 3) pairs.remove(0);
        Line line = new Line(next(), true, reply);
        line.notice = body.optBoolean("imageFailed")
                ? NativePetCopy.imageFailed(app)
                : body.optBoolean("imageLimited") ? NativePetCopy.imageLimited(app) : null;
        line.replyTo = questionKey;
        line.again = again;
        line.teacher = teacher;
        // An explicit JSON null counts as no link; optString alone would return the text "null".
        String destination = body.isNull("go") ? null : body.optString("go", null);
        line.go = NativePetCopy.linkPath(destination) != null ? destination : null;
        line.handoff = body.optBoolean("handoff");
        lines.add(line);
        trim();
        configured = true;
        host.pose(companion != null ? "nod" : "talk");
        render();
    }

    /**
     * Adds an error line for a failed turn. The codes ai_declined, limit and rate_limit get no
     * retry chip, since repeating would not help. The question text goes back into an empty input,
     * and off or ai_declined mark the service as not configured.
     */
    private void fail(String code, Turn retry) {
        boolean canRetry = !"ai_declined".equals(code)
                && !"limit".equals(code)
                && !"rate_limit".equals(code);
        Line failure = new Line(next(), true, NativePetCopy.failure(app, code));
        failure.error = true;
        failure.replyTo = retry.key;
        failure.retry = canRetry ? retry : null;
        lines.add(failure);
        trim();
        host.pose(companion != null ? "shy" : "sad");
        if (input.getText().length() == 0) input.setText(retry.text);
        if ("off".equals(code) || "ai_declined".equals(code)) configured = false;
        if ("ai_declined".equals(code)) declined = true;
        render();
    }

    /**
     * Drops the oldest lines, including the intro, once more than 24 exist.
     */
    private void trim() {
        while (lines.size() > 24) lines.remove(0);
    }

    /**
     * Cancels the pending reply by bumping version, so its callback is ignored. A stop line
     * carrying the turn as its retry takes the place of the reply, and the prompt is put back into
     * an empty input.
     */
    private void stop() {
        if (!busy) return;
        Turn stopped = active;
        ++version;
        busy = false;
        active = null;
        if (input.getText().length() == 0 && stopped != null) input.setText(stopped.text);
        Line interrupted = new Line(next(), true, NativePetCopy.stopped(app));
        interrupted.replyTo = stopped != null ? stopped.key : null;
        interrupted.retry = stopped;
        lines.add(interrupted);
        host.pose("listen");
        render();
    }

    /**
     * Removes one remembered exchange. When the key sits at index i in pairs, history entries 2i
     * and 2i+1 are skipped; with keys [4, 7, 9], forgetting 7 keeps entries 0, 1, 4 and 5. Unknown
     * keys leave history unchanged.
     */
    private void forget(int questionKey) {
        int index = pairs.indexOf(questionKey);
        if (index < 0) return;
        pairs.remove(index);
        // Each remembered exchange takes two history entries: the question and the reply.
        JSONArray remaining = new JSONArray();
        for (int candidate = 0; candidate < history.length(); ++candidate) {
            if (candidate / 2 != index) remaining.put(history.opt(candidate));
        }
        history = remaining;
    }

    /**
     * Takes back a sent question. If it is the one still in flight, its reply is cancelled. Its
     * exchange leaves history, the question and every line answering it leave the list, and the
     * text returns to the input with the caret at the end.
     */
    private void recall(Line sent) {
        if (busy && active != null && active.key == sent.id) {
            ++version;
            busy = false;
            active = null;
        }
        forget(sent.id);
        lines.removeIf(line -> line.id == sent.id
                || line.replyTo != null && line.replyTo == sent.id);
        input.setText(sent.text);
        input.setSelection(input.getText().length());
        host.pose("listen");
        render();
    }

    /**
     * Copies the line text under the pet's name as clip label and shows the copied label for 1.4
     * seconds.
     */
    private void copy(Line line) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
                Context.CLIPBOARD_SERVICE
        );
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(name, line.text));
        }
        copied = line.id;
        render();
        main.postDelayed(() -> {
            // Only clears the marker if no other line was copied since; the pending callback is
            // removed when the chat ends.
            if (copied != null && copied == line.id) {
                copied = null;
                render();
            }
        }, 1400L);
    }

    /**
     * Resends the turn behind the newest reply. Its exchange is forgotten first so the old answer
     * is not also in context, and send() then removes the old reply line.
     */
    private void again(Line line) {
        if (line.again == null || busy) return;
        forget(line.again.key);
        send(line.again);
    }

    /**
     * Reports a pet reply once. The request is ignored while another report is running or when
     * this line was already reported. Success needs a 2xx status with the code reported; anything
     * else marks the line with an error note.
     */
    private void report(Line line) {
        if (reported.contains(line.id) || reporting != null) return;
        reporting = line.id;
        reportError = null;
        render();
        JSONObject body = new JSONObject();
        try {
            body.put("reply", NativePetCopy.limit(line.text, 2000));
        } catch (JSONException ignored) {
            return;
        }
        app.post("/api/companion/report", body, response -> {
            // Only checks that the chat is open, not version, so a report finishes even after
            // later sends.
            if (!open) return;
            int code = response.optInt("_httpStatus");
            if (code >= 200 && code < 300 && "reported".equals(response.optString("code"))) {
                reported.add(line.id);
            } else {
                reportError = line.id;
            }
            reporting = null;
            render();
        }, error -> {
            if (!open) return;
            reportError = line.id;
            reporting = null;
            render();
        });
    }

    /**
     * Runs once: later calls return early. It bumps version so in-flight callbacks stop, clears
     * queued main-thread work such as the copy reset, releases the voice helper and tells the
     * host.
     */
    private void ended() {
        if (!open) return;
        open = false;
        ++version;
        busy = false;
        main.removeCallbacksAndMessages(null);
        if (voice != null) voice.release();
        host.closed();
    }

    /**
     * Closes the chat before following a link, so the destination is not covered by the dialog.
     */
    private void open(String destination) {
        close();
        NativePetCopy.openLink(app, destination);
    }

    /**
     * Returns a new array with the last maximum entries of source in order, or all of them when
     * there are fewer.
     */
    private static JSONArray last(JSONArray source, int maximum) {
        JSONArray result = new JSONArray();
        for (int index = Math.max(0, source.length() - maximum); index < source.length(); ++index) {
            result.put(source.opt(index));
        }
        return result;
    }

    /**
     * Header status in priority order: typing, declined, online, checking, then unavailable only
     * when consent is granted, else blank. A blank status is hidden. The dot shows only while
     * typing or when online.
     */
    private void paint() {
        String summary;
        if (busy) summary = NativePetCopy.typing(app);
        else if (declined) summary = NativePetCopy.disabled(app);
        else if (Boolean.TRUE.equals(configured)) summary = NativePetCopy.online(app);
        else if (checking) summary = NativePetCopy.checking(app);
        else summary = NativeAiChatConsent.granted(app)
                ? NativePetCopy.unavailableStatus(app)
                : "";
        status.setText(summary);
        status.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
        statusDot.setVisibility(busy || Boolean.TRUE.equals(configured)
                ? View.VISIBLE
                : View.GONE);
        // Footer note: the declined text wins, then the off text when the service is known to be
        // unconfigured, otherwise the private note.
        footerNote.setText(declined
                ? NativePetCopy.declined(app)
                : Boolean.FALSE.equals(configured)
                ? NativePetCopy.off(app)
                : NativePetCopy.privateNote(app));
        paintSend();
    }

    /**
     * Busy shows an enabled stop square. Otherwise the arrow is muted and disabled for blank
     * input, and accent-colored once there is text.
     */
    private void paintSend() {
        boolean empty = input.getText().toString().trim().isEmpty();
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        if (busy) {
            sendButton.setText("■");
            sendButton.setTextSize(11);
            shape.setColor(theme.accent);
            sendButton.setTextColor(0xff16130e);
            sendButton.setContentDescription(NativePetCopy.stop(app));
            sendButton.setEnabled(true);
        } else {
            sendButton.setText("↑");
            sendButton.setTextSize(16);
            shape.setColor(empty
                    ? NativeTheme.alpha(theme.ink, 0.12)
                    : theme.accent);
            sendButton.setTextColor(empty ? theme.muted : 0xff16130e);
            sendButton.setContentDescription(NativePetCopy.send(app));
            sendButton.setEnabled(!empty);
        }
        sendButton.setBackground(shape);
    }

    /**
     * Redraws the whole conversation from lines and does nothing after close. The intro line gets
     * the large welcome layout plus the weather card; other lines get normal rows, with only the
     * last marked newest.
     */
    private void render() {
        if (!open) return;
        paint();
        list.removeAllViews();
        // Fresh means only the intro is on screen; starter prompts are offered then, unless a send
        // is pending.
        boolean fresh = lines.size() == 1;
        Line newest = lines.isEmpty() ? null : lines.get(lines.size() - 1);
        for (int index = 0; index < lines.size(); ++index) {
            Line line = lines.get(index);
            if (index == 0 && line.pet && line.text.equals(intro())) {
                welcome(line);
                NativeWeatherCare.Care care = NativeWeatherCare.care();
                if (care != null) add(NativeWeatherCare.card(app, care), 16);
            } else row(line, line == newest);
        }
        if (fresh && !busy) starters();
        if (busy) thinking();
        // Posted so the scroll runs after the new children are laid out; the lone welcome view is
        // left at the top.
        if (lines.size() > 1 || busy) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Adds a full-width child; the gap is applied only between children, not above the first.
     */
    private void add(View view, int topMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        if (list.getChildCount() > 0) layout.topMargin = app.dp(topMargin);
        list.addView(view, layout);
    }

    private void welcome(Line line) {
        LinearLayout column = app.column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, app.dp(8), 0, 0);
        View image = avatar(72);
        image.setElevation(app.dp(8));
        column.addView(image, new LinearLayout.LayoutParams(app.dp(72), app.dp(72)));
        TextView text = app.label("", 14, theme.ink, false);
        text.setText(NativePetText.speech(line.text));
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(app.dp(5), 1);
        text.setMaxWidth(app.dp(300));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
        layout.topMargin = app.dp(12);
        column.addView(text, layout);
        add(column, 0);
    }

    /**
     * Each starter has a title in item[0] and a prompt in item[1]; tapping fills the input with
     * the prompt without sending it.
     */
    private void starters() {
        LinearLayout stack = app.column();
        stack.addView(app.label(NativePetCopy.starterLabel(app), 12, theme.muted, false));
        for (String[] item : NativePetCopy.starters(app)) {
            LinearLayout row = app.column();
            row.setPadding(app.dp(16), app.dp(11), app.dp(16), app.dp(11));
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(app.dp(16));
            shape.setColor(NativeTheme.alpha(theme.ink, 0.06));
            row.setBackground(shape);
            row.addView(app.label(item[0], 14, theme.ink, true));
            TextView body = app.label(item[1], 12, theme.muted, false);
            body.setPadding(0, app.dp(3), 0, 0);
            row.addView(body);
            row.setContentDescription(item[0] + "，" + item[1]);
            row.setOnClickListener(view -> {
                input.setText(item[1]);
                input.setSelection(input.getText().length());
                input.requestFocus();
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = app.dp(8);
            stack.addView(row, layout);
        }
        add(stack, 16);
    }

    /**
     * Placeholder row shown while waiting for a reply; the dots pulse only when system animations
     * are enabled.
     */
    private void thinking() {
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(avatar(28), new LinearLayout.LayoutParams(app.dp(28), app.dp(28)));
        TextView dots = app.label("···", 18, theme.muted, true);
        dots.setPadding(app.dp(9), 0, 0, 0);
        row.addView(dots);
        row.setContentDescription(NativePetCopy.thinking(app));
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (ValueAnimator.areAnimatorsEnabled()) {
            ObjectAnimator pulse = ObjectAnimator.ofFloat(dots, View.ALPHA, 0.35f, 1);
            pulse.setDuration(600L);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.start();
        }
        add(row, 16);
    }

    /**
     * Pet lines show the avatar, text with any image notice, a link chip, a teacher card, retry
     * and support actions, and the tool row except on errors. User lines show a right-aligned
     * bubble with tools.
     */
    private void row(Line line, boolean newest) {
        if (line.pet) {
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.TOP);
            row.addView(avatar(28), new LinearLayout.LayoutParams(app.dp(28), app.dp(28)));
            LinearLayout body = app.column();
            body.setPadding(app.dp(9), 0, 0, 0);
            TextView text = app.label(
                    "",
                    14,
                    line.error ? (theme.light ? 0xff9c3a24 : 0xffffb4a2) : theme.ink,
                    false
            );
            text.setText(NativePetText.speech(line.text + (line.notice != null ? "\n" + line.notice : "")));
            text.setLineSpacing(app.dp(5), 1);
            text.setTextIsSelectable(true);
            body.addView(text);
            String destination = line.go != null ? NativePetCopy.linkPath(line.go) : null;
            if (destination != null) {
                body.addView(
                        chip(NativePetCopy.linkTitle(app, line.go) + "  →",
                                () -> open(destination)),
                        spaced(6)
                );
            }
            if (line.teacher != null) body.addView(teacherCard(line.teacher), spaced(6));
            if (line.retry != null || line.handoff || line.error) {
                LinearLayout actions = new LinearLayout(app);
                // The retry chip is hidden once AI chat is declined and greyed while another reply
                // is pending.
                if (line.retry != null && !declined) {
                    TextView retry = chip(NativePetCopy.retry(app), () -> send(line.retry));
                    retry.setEnabled(!busy);
                    retry.setAlpha(busy ? 0.5f : 1f);
                    actions.addView(retry);
                }
                // Handoff replies and all errors offer the human support chat.
                if (line.handoff || line.error) {
                    TextView human = chip(NativePetCopy.human(app), () -> open("/chat?advisor=support"));
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
                    if (actions.getChildCount() > 0) layout.leftMargin = app.dp(8);
                    actions.addView(human, layout);
                }
                body.addView(actions, spaced(6));
            }
            if (!line.error) body.addView(tools(line, newest), spaced(2));
            row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            add(row, 16);
            return;
        }
        LinearLayout row = app.column();
        row.setGravity(Gravity.END);
        row.setPadding(app.dp(40), 0, 0, 0);
        TextView text = app.label(line.text, 14, theme.ink, false);
        text.setLineSpacing(app.dp(5), 1);
        text.setTextIsSelectable(true);
        text.setPadding(app.dp(14), app.dp(9), app.dp(14), app.dp(9));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(app.dp(18));
        shape.setColor(NativeTheme.alpha(theme.accent, theme.light ? 0.16 : 0.20));
        text.setBackground(shape);
        row.addView(text, new LinearLayout.LayoutParams(-2, -2));
        row.addView(tools(line, newest), spaced(2));
        add(row, 16);
    }

    private LinearLayout.LayoutParams spaced(int topMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
        layout.topMargin = app.dp(topMargin);
        return layout;
    }

    /**
     * Copy appears on every line and recall only on user lines. Report and read-aloud appear only
     * on pet replies, and again only on the newest reply that has a turn. The row scrolls sideways
     * when the tools do not fit.
     */
    private View tools(Line line, boolean newest) {
        LinearLayout actions = new LinearLayout(app);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(tool(copied != null && copied == line.id
                        ? NativePetCopy.copied(app)
                        : NativePetCopy.copy(app),
                true,
                () -> copy(line)));
        if (!line.pet) {
            actions.addView(tool(NativePetCopy.recall(app), true, () -> recall(line)));
        }
        if (line.pet) {
            boolean done = reported.contains(line.id);
            String reportLabel = done
                    ? NativePetCopy.reported(app)
                    : reporting != null && reporting == line.id
                    ? NativePetCopy.reporting(app)
                    : NativePetCopy.report(app);
            // Disabled once this line is reported or while any report is running.
            actions.addView(tool(reportLabel, !done && reporting == null, () -> report(line)));
            if (line.text.length() > 0 && voice != null) {
                actions.addView(tool(
                        NativeSmartVoice.readCaption(app, voice.reading(line.id)),
                        true,
                        () -> {
                            voice.read(line.id, line.text);
                            // Redrawn so the read-aloud caption reflects the voice helper's new
                            // reading state.
                            render();
                        }
                ));
            }
        }
        if (reportError != null && reportError == line.id) {
            actions.addView(app.label(
                    NativePetCopy.reportFailed(app),
                    11,
                    theme.light ? 0xff9c3a24 : 0xffffb4a2,
                    false
            ));
        }
        if (newest && line.again != null && !declined) {
            actions.addView(tool(NativePetCopy.again(app), !busy, () -> again(line)));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(app);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(actions);
        return scroller;
    }

    /**
     * Disabled tools get no click listener and are drawn at lower opacity.
     */
    private TextView tool(String label, boolean enabled, Runnable action) {
        TextView button = app.label(label, 12, theme.muted, false);
        button.setPadding(app.dp(7), 0, app.dp(7), 0);
        button.setMinHeight(app.dp(32));
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.55f);
        if (enabled) button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView chip(String label, Runnable action) {
        TextView button = app.label(label, 13, theme.ink, false);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setMinHeight(app.dp(34));
        button.setPadding(app.dp(14), 0, app.dp(14), 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(app.dp(17));
        shape.setColor(NativeTheme.alpha(theme.ink, 0.08));
        button.setBackground(shape);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Shows the recommended person, their service title when a projectId survived validation, and
     * the reason. Tapping closes the chat and looks them up.
     */
    private View teacherCard(JSONObject teacher) {
        LinearLayout card = app.column();
        card.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(app.dp(14));
        shape.setColor(NativeTheme.alpha(theme.ink, 0.07));
        card.setBackground(shape);
        card.addView(app.label(NativePetCopy.meet(app, teacher.optString("name")), 14, theme.ink, true));
        String course = teacher.optString("projectTitle", "");
        if (teacher.has("projectId") && !course.isEmpty()) {
            card.addView(app.label(course, 13, theme.ink, false), spaced(4));
        }
        String reason = teacher.optString("reason", "");
        if (!reason.isEmpty()) {
            TextView detail = app.label(reason, 12, theme.muted, false);
            detail.setLineSpacing(app.dp(3), 1);
            card.addView(detail, spaced(4));
        }
        card.setOnClickListener(view -> {
            close();
            openTeacher(app, teacher);
        });
        card.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * Looks the teacher up in the catalog. The person is the last consultant whose id matches. The
     * service must belong to that person and be active, with a missing flag counting as active.
     * With a projectId, the last matching id wins; without one, the first service of kind human is
     * used. If either is missing, or the request fails, tab 2 is selected instead.
     */
    static void openTeacher(NativeActivity app, JSONObject teacher) {
        String wantedPerson = teacher.optString("id", "");
        String wantedService = teacher.optString("projectId", "");
        app.get("/api/catalog", catalog -> {
            JSONArray people = catalog.optJSONArray("consultants");
            JSONArray services = catalog.optJSONArray("projects");
            JSONObject person = null;
            JSONObject service = null;
            for (int index = 0; people != null && index < people.length(); ++index) {
                JSONObject candidate = people.optJSONObject(index);
                if (candidate != null && wantedPerson.equals(candidate.optString("id"))) {
                    person = candidate;
                }
            }
            for (int index = 0; services != null && index < services.length(); ++index) {
                JSONObject candidate = services.optJSONObject(index);
                if (candidate == null || !wantedPerson.equals(candidate.optString("advisorId"))
                        || !candidate.optBoolean("active", true)
                        || (!wantedService.isEmpty()
                        ? !wantedService.equals(candidate.optString("id"))
                        : service != null || !"human".equals(candidate.optString("kind")))) {
                    continue;
                }
                service = candidate;
            }
            if (person != null && service != null) {
                new NativeLibrary(app).openProject(person, service);
            } else {
                app.select(2);
            }
        }, error -> app.select(2));
    }
}
