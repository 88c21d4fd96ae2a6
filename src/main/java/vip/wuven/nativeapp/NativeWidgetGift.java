/*
 * Runs an in-app offer that pays a one-time coin gift after the user has placed one of the app's
 * home-screen widgets. Host screens add hidden slots, either a full card or a compact row, and
 * these are tracked in weak maps. Every state change goes through redraw, which repaints each live
 * slot and each open sheet from shared static state. refresh fetches the offer status for the
 * current session member and drops stale replies using a generation counter. claim checks the
 * placed widgets, confirms the member and posts the claim; if the server has no device on record,
 * it registers a widget token and retries once.
 */
package vip.wuven.nativeapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.NativeDeviceBridge;

final class NativeWidgetGift {
    private static final String PREFS = "wuven.native.widget-gift";
    /**
     * Broadcast action for the launcher's placement callback; add restricts the intent to this
     * package and listenForPlacement receives it.
     */
    private static final String PLACED = "vip.wuven.nativeapp.WIDGET_GIFT_PLACED";
    /**
     * Class names resolved against the app's package name in installed(); only the part after the
     * last dot is reported to the server.
     */
    private static final String[] PROVIDERS = new String[]{
            "vip.wuven.nativeapp.NativeXiwuWidget",
            "vip.wuven.android.WidgetToday",
            "vip.wuven.android.WidgetNext",
            "vip.wuven.android.WidgetUnread",
            "vip.wuven.android.WidgetShortcuts"
    };
    /**
     * A status fetched less than 120,000 ms (two minutes) ago is reused without a network call
     * unless refresh is forced.
     */
    private static final long FRESH_MS = 120_000L;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. "Not now" on the home card hides the card for this
     * long; only drawCard honors it, so the member row and the sheet ignore it.
     */
    private static final long LATER_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Maps each slot to its kind: true is a full card from homeCard, false is a compact row from
     * memberRow. Weak keys let slots from discarded screens drop out without explicit removal.
     */
    private static final Map<LinearLayout, Boolean> slots = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Open sheets mapped to their repopulate runnable, so redraw can refresh them too; each entry
     * is removed when its sheet closes.
     */
    private static final Map<NativeSheet, Runnable> sheets = new WeakHashMap<>();
    private static JSONObject status;
    private static long statusAt;
    /**
     * Generation counter. It is bumped on every session change and every fetch, and each reply
     * compares it with the value it captured, so only the newest request's reply is applied.
     */
    private static long statusRead;
    private static String statusSession = "";
    /**
     * Guards against a second status fetch while one is in flight.
     */
    private static boolean asking;
    /**
     * True from the start of a claim until finish or success; it disables the claim button and
     * blocks re-entry.
     */
    private static boolean claiming;
    /**
     * After a successful claim, shows the awarded amount even though the cached status now says
     * claimed.
     */
    private static boolean revealed;
    private static long revealedMinor;
    /**
     * Empty means nothing to report; "new" or "already" after success; otherwise a localized error
     * message that fill shows as text.
     */
    private static String outcome = "";
    private static boolean stepsShown;
    private static boolean pinAsked;
    /**
     * Held weakly so the long-lived receiver does not keep a destroyed activity alive; replaced on
     * every add.
     */
    private static WeakReference<NativeActivity> pinActivity = new WeakReference<>(null);
    /**
     * Created and registered at most once, then reused by later pin requests.
     */
    private static BroadcastReceiver placedReceiver;

    private NativeWidgetGift() {}

    private static SharedPreferences prefs(Context activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The slot is registered before settle so an already cached status draws it at once; refresh
     * then fetches only if the cache is missing or stale.
     */
    static void homeCard(NativeActivity activity, LinearLayout parent) {
        LinearLayout slot = activity.column();
        slot.setVisibility(View.GONE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, activity.dp(12), 0, activity.dp(2));
        parent.addView(slot, params);
        slots.put(slot, true);
        settle(activity);
        refresh(activity, false);
    }

    /**
     * The slot is always added but only registered when the member id has the "member:" prefix;
     * otherwise it stays hidden and redraw never touches it.
     */
    static void memberRow(NativeActivity activity, LinearLayout parent, String member) {
        LinearLayout slot = activity.column();
        slot.setVisibility(View.GONE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, activity.dp(18), 0, 0);
        parent.addView(slot, params);
        if (member != null && member.startsWith("member:")) {
            slots.put(slot, false);
            settle(activity);
            refresh(activity, false);
        }
    }

    /**
     * The redraw picks up widgets placed while the app was in the background; a fetch is attempted
     * only when some slot is registered.
     */
    static void resumed(NativeActivity activity) {
        redraw(activity);
        if (!slots.isEmpty()) refresh(activity, false);
    }

    /**
     * Reads only the cached status and never fetches. Unlike the card, it ignores the "Not now"
     * deferral.
     */
    static boolean offered(Context activity) {
        return status != null && session(activity).equals(statusSession)
                && wanted(status);
    }

    private static boolean wanted(JSONObject payload) {
        return payload.optBoolean("signedIn")
                && payload.optBoolean("available")
                && !payload.optBoolean("claimed");
    }

    /**
     * A failure to read the session becomes "", which refresh treats as signed out.
     */
    private static String session(Context activity) {
        try {
            return NativeSession.get(activity).snapshot().member;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static void refresh(NativeActivity act, boolean force) {
        String session = session(act);
        // A different member invalidates everything tied to the old one, including in-flight
        // replies through the counter bump below.
        if (!session.equals(statusSession)) {
            statusRead++;
            statusSession = session;
            status = null;
            asking = false;
            claiming = false;
            revealed = false;
            revealedMinor = 0;
            outcome = "";
            stepsShown = false;
            pinAsked = false;
            redraw(act);
        }
        // With no session member, the status stays null, so every slot hides.
        if (session.isEmpty()) return;
        if (status != null
                && System.currentTimeMillis() - statusAt < FRESH_MS
                && !force) {
            redraw(act);
            return;
        }
        // A session change clears asking, so a fetch for the new member may start while an old one
        // is still pending; the old reply is then dropped by the counter check.
        if (asking) return;
        asking = true;
        long read = ++statusRead;
        act.get("/api/app/widget-gift?platform=android", payload -> {
            // For example, a session switch moves statusRead from 3 to 4, the new fetch takes 5,
            // and a late reply carrying 3 is ignored.
            if (read != statusRead) return;
            asking = false;
            // The member changed during the request: this call resets state for the new member and
            // fetches again.
            if (!session.equals(session(act))) {
                refresh(act, false);
                return;
            }
            // Any non-200 reply, or one without "available", clears the status, which hides all
            // slots.
            boolean ok = payload.optInt("_httpStatus") == 200 && payload.has("available");
            status = ok ? payload : null;
            statusAt = System.currentTimeMillis();
            // Once the offer no longer applies, a leftover error message is dropped, unless a
            // success reveal is still showing.
            if (ok && !wanted(payload) && !revealed) outcome = "";
            redraw(act);
        }, ignored -> {
            if (read != statusRead) return;
            asking = false;
            if (!session.equals(session(act))) {
                refresh(act, false);
                return;
            }
            status = null;
            redraw(act);
        });
    }

    /** Provider short names currently placed on the launcher. */
    static List<String> installed(Context activity) {
        // For example, "vip.wuven.android.WidgetToday" with at least one placed instance adds
        // "WidgetToday". Any runtime failure yields the list gathered so far.
        List<String> found = new ArrayList<>();
        try {
            AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
            if (widgets == null) return found;
            for (String provider : PROVIDERS) {
                int[] ids = widgets.getAppWidgetIds(
                        new ComponentName(activity.getPackageName(), provider));
                if (ids != null && ids.length > 0) {
                    found.add(provider.substring(provider.lastIndexOf('.') + 1));
                }
            }
        } catch (RuntimeException ignored) {}
        return found;
    }

    /**
     * Placed widgets are checked before the session, so a user with no widget gets the "no_widget"
     * hint even before the member is confirmed.
     */
    private static void claim(NativeActivity act) {
        if (claiming) return;
        List<String> widgets = installed(act);
        if (widgets.isEmpty()) {
            outcome = reason(act, "no_widget");
            redraw(act);
            return;
        }
        String session = session(act);
        // Silently does nothing if signed out or if the cached status belongs to another member.
        if (session.isEmpty() || !session.equals(statusSession)) return;
        claiming = true;
        outcome = "";
        redraw(act);

        // The member id from /api/me must carry the "member:" prefix before the claim is posted
        // under it.
        act.get("/api/me", profile -> {
            if (!session.equals(session(act))) return;
            JSONObject user = profile.optJSONObject("user");
            String member = user == null ? "" : user.optString("userId");
            if (!member.startsWith("member:")) {
                finish(act, reason(act, "signed_out"));
                return;
            }
            send(act, member, session, widgets, true, null);
        }, error -> {
            // A network failure ends the claim with the generic message, but only if the same
            // member is still signed in.
            if (session.equals(session(act))) finish(act, reason(act, ""));
        });
    }

    /**
     * mayRegister is true on the first attempt and false on the retry, so device registration
     * happens at most once per tap. done is a cleanup from register that runs on every reply.
     */
    private static void send(
            NativeActivity act, String member, String session,
            List<String> widgets, boolean mayRegister, Runnable done) {
        JSONObject body = new JSONObject();
        try {
            body.put("platform", "android")
                    .put("deviceId", act.deviceId())
                    .put("widgets", new JSONArray(widgets));
        } catch (JSONException ignored) {
            finish(act, reason(act, ""));
            return;
        }
        act.memberRequest(member, "POST", "/api/app/widget-gift/claim", body, payload -> {
            // Runs before the session check, so a temporary token is still deleted even if the
            // member changed meanwhile.
            if (done != null) done.run();
            if (!session.equals(session(act))) return;
            int http = payload.optInt("_httpStatus");
            String code = payload.optString("reason");
            if (http == 200 && payload.optBoolean("ok")) {
                claiming = false;
                revealed = true;
                // A missing or negative amount becomes 0.
                revealedMinor = Math.max(0, payload.optLong("amountMinor"));
                outcome = payload.optBoolean("alreadyClaimed") ? "already" : "new";
                if (status != null) {
                    // Patching the cached status makes wanted() false, so once the reveal ends the
                    // offer disappears without a refetch.
                    try { status.put("claimed", true).put("amountMinor", revealedMinor); }
                    catch (JSONException ignored) {}
                }
                redraw(act);
                // After 12,000 ms the reveal clears itself, but only if it is still showing for
                // the same session.
                MAIN.postDelayed(() -> {
                    if (revealed && session.equals(statusSession)) {
                        revealed = false; outcome = ""; redraw(act);
                    }
                }, 12_000);
                return;
            }
            // Trace: the first reply is 412 "no_device", so register runs and calls send again
            // with mayRegister false. A second 412 then falls through to finish, which shows the
            // generic message because reason has no "no_device" case.
            if (http == 412 && "no_device".equals(code) && mayRegister) {
                // Register this device for widgets, then retry the claim once.
                register(act, member, session,
                        again -> send(act, member, session, widgets, false, again),
                        () -> {
                            if (session.equals(session(act))) finish(act, reason(act, ""));
                        });
                return;
            }
            // Marks the cached offer unavailable right away, so the UI hides before the forced
            // refresh below returns.
            if (http == 403 && "not_available".equals(code) && status != null) {
                try { status.put("available", false); } catch (JSONException ignored) {}
            }
            finish(act, reason(act, code));
            // force bypasses the two-minute cache so the server's current state replaces the local
            // patch.
            if ("not_available".equals(code)) refresh(act, true);
        }, ignored -> {
            // A transport failure still runs the cleanup before reporting.
            if (done != null) done.run();
            if (session.equals(session(act))) finish(act, reason(act, ""));
        });
    }

    /**
     * Requests a widget-token for this device. When this member owns the
     * widgets, the token is synced into them and {@code retry} runs with no
     * cleanup; otherwise {@code retry} gets a cleanup that deletes the token
     * again. On any failure runs {@code giveUp}.
     */
    private static void register(NativeActivity act, String member, String session,
                                 Consumer<Runnable> retry, Runnable giveUp) {
        // A body that cannot be built gives up before any request is sent.
        JSONObject body = new JSONObject();
        try { body.put("deviceId", act.deviceId()); } catch (JSONException ignored) {
            giveUp.run();
            return;
        }
        SharedPreferences devicePrefs =
                act.getSharedPreferences("wuven.native.devices", Context.MODE_PRIVATE);
        // Read once before the request: only the member stored as widget owner gets the new token
        // synced into the widgets.
        boolean activeOwner = member.equals(devicePrefs.getString("widget-owner", ""));
        act.memberRequest(member, "POST", "/api/app/widget-token", body, payload -> {
            if (!session.equals(session(act))) return;
            int http = payload.optInt("_httpStatus");
            String token = payload.optString("token");
            String expiresAt = payload.optString("expiresAt");
            // Success needs a 2xx status and a non-empty token; anything else gives up.
            if (http >= 200 && http < 300 && !token.isEmpty()) {
                if (activeOwner) {
                    NativeDeviceBridge.syncWidgets(act, token, expiresAt);
                    // Records when the widgets were last synced, in the same preferences that hold
                    // the owner.
                    devicePrefs.edit().putLong("widget-sync", System.currentTimeMillis()).apply();
                    NativeXiwuWidget.accountChanged(act);
                    retry.accept(null);
                    return;
                }
                // For a non-owner, the token exists only to let the claim pass. The cleanup sends
                // a DELETE with the same device body and ignores its result.
                retry.accept(() -> act.memberRequest(
                        member, "DELETE", "/api/app/widget-token", body,
                        ignored -> {}, ignored -> {}));
                return;
            }
            giveUp.run();
        }, ignored -> giveUp.run());
    }

    /**
     * Every non-success path ends here, so claiming is always released and the message is drawn.
     */
    private static void finish(NativeActivity act, String message) {
        claiming = false;
        outcome = message;
        redraw(act);
    }

    /**
     * null is treated as "". Unknown codes, including "" and "no_device", get the generic message.
     * Each case passes three language variants to act.t.
     */
    private static String reason(NativeActivity act, String code) {
        return switch (code == null ? "" : code) {
            case "no_widget" -> act.t(
                    "还没在桌面找到梧问小组件，添加后再领取。",
                    "還沒在主畫面找到梧問小工具，加入後再領取。",
                    "No Wuven widget on your Home Screen yet. Add one, then claim.");
            case "signed_out" -> act.t(
                    "请先登录梧问。",
                    "請先登入梧問。",
                    "Please sign in to Wuven first.");
            case "device_used" -> act.t(
                    "这台手机已经领过这份礼包了。",
                    "這支手機已經領過這份禮包了。",
                    "This phone has already claimed the gift.");
            case "budget" -> act.t(
                    "今天的礼包已经领完了，明天再来看看。",
                    "今天的禮包已經領完了，明天再來看看。",
                    "Today’s gifts have all been claimed. Please check back tomorrow.");
            case "not_available" -> act.t(
                    "礼包暂时不能领取。",
                    "禮包暫時無法領取。",
                    "The gift isn’t available right now.");
            case "rate_limited" -> act.t(
                    "操作太频繁，请稍后再试。",
                    "操作太頻繁，請稍後再試。",
                    "Too many tries. Please try again later.");
            default -> act.t(
                    "暂时无法完成，请稍后再试。",
                    "暫時無法完成，請稍後再試。",
                    "That didn’t work. Please try again later.");
        };
    }

    /**
     * asked stays false when the launcher lacks the pin API or the request throws; fill then shows
     * no confirmation prompt.
     */
    private static void add(NativeActivity activity) {
        boolean asked = false;
        try {
            AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
            if (widgets != null && widgets.isRequestPinAppWidgetSupported()) {
                // The receiver is registered before the request so a quick placement broadcast
                // cannot be missed.
                listenForPlacement(activity);
                Intent placed = new Intent(PLACED).setPackage(activity.getPackageName());
                // Immutable and updating, so repeated requests reuse one pending broadcast for
                // this action.
                PendingIntent callback = PendingIntent.getBroadcast(
                        activity, 7410, placed,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Only NativeXiwuWidget is offered for pinning, even though installed() accepts
                // any provider listed above.
                asked = widgets.requestPinAppWidget(
                        new ComponentName(activity, NativeXiwuWidget.class), null, callback);
            }
        } catch (IllegalStateException | SecurityException ignored) {}
        // True when handed to the launcher (only then expect the placed
        // callback); false on launchers without the API.
        pinAsked = asked;
        // Clears any earlier error so the confirmation prompt in fill can show.
        outcome = "";
        redraw(activity);
    }

    private static void listenForPlacement(NativeActivity activity) {
        // Refreshed on every call so the callback reaches the most recent activity, even when the
        // receiver already exists.
        pinActivity = new WeakReference<>(activity);
        if (placedReceiver != null) return;
        placedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                NativeActivity act = pinActivity.get();
                // A missing or destroyed activity means there is nothing to repaint.
                if (act == null || act.isDestroyed()) return;
                pinAsked = false;
                redraw(act);
                // Redraw once more after a short delay.
                MAIN.postDelayed(() -> {
                    // The delayed pass is also skipped if the activity was destroyed in the
                    // meantime.
                    if (!act.isDestroyed()) redraw(act);
                }, 800);
            }
        };
        // Registered on the application context so it outlives the single activity that asked.
        Context context = activity.getApplicationContext();
        IntentFilter filter = new IntentFilter(PLACED);
        // From API 33, a runtime receiver must declare whether it is exported; here it is not,
        // matching the package-limited intent.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(placedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(placedReceiver, filter);
        }
    }

    /**
     * The placed-widget list is queried lazily, once per pass and only when a live slot exists,
     * then shared by all slots.
     */
    private static void redraw(NativeActivity act) {
        List<String> widgets = null;
        // Entries are copied because the weak map can lose keys during iteration.
        for (Map.Entry<LinearLayout, Boolean> entry : new ArrayList<>(slots.entrySet())) {
            LinearLayout slot = entry.getKey();
            // A key the garbage collector has already cleared is skipped.
            if (slot == null) continue;
            if (widgets == null) widgets = installed(act);
            if (entry.getValue()) drawCard(act, slot, widgets);
            else drawRow(act, slot, widgets);
        }
        // Values are copied because a populate run may dismiss its sheet, which removes its entry
        // from the map.
        for (Runnable redraw : new ArrayList<>(sheets.values())) redraw.run();
    }

    /** Redraws at once when a status for the current session is already known. */
    private static void settle(NativeActivity activity) {
        if (status != null && session(activity).equals(statusSession)) redraw(activity);
    }

    /**
     * A success reveal always shows. Otherwise the offer must still be wanted, and the card also
     * respects the deferral time; for the sheet and the row, honorLater is false.
     */
    private static boolean showing(Context activity, boolean honorLater) {
        if (status == null || !session(activity).equals(statusSession)) return false;
        if (revealed) return true;
        if (!wanted(status)) return false;
        return !honorLater
                || prefs(activity).getLong("later-until", 0) <= System.currentTimeMillis();
    }

    /**
     * The "later" action here defers for seven days; in the sheet, "later" only dismisses it.
     */
    private static void drawCard(NativeActivity act, LinearLayout slot, List<String> widgets) {
        slot.removeAllViews();
        if (!showing(act, true)) {
            slot.setVisibility(View.GONE);
            return;
        }
        slot.setVisibility(View.VISIBLE);
        LinearLayout card = act.column();
        card.setBackground(act.glass(18));
        card.setPadding(act.dp(18), act.dp(16), act.dp(18), act.dp(12));
        act.lift(card);
        fill(act, card, widgets, () -> {
            // Stores an absolute deadline, now + 604,800,000 ms, that showing() compares against
            // the clock.
            prefs(act).edit().putLong("later-until", System.currentTimeMillis() + LATER_MS).apply();
            outcome = "";
            redraw(act);
        });
        slot.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    /** The compact one-line row; hidden while there is nothing to show. */
    private static void drawRow(NativeActivity act, LinearLayout slot, List<String> widgets) {
        slot.removeAllViews();
        if (!showing(act, false)) {
            slot.setVisibility(View.GONE);
            return;
        }
        slot.setVisibility(View.VISIBLE);
        NativeTheme theme = act.theme();
        NativeMemberSurface surface = new NativeMemberSurface(act);
        LinearLayout row = surface.row();
        row.setMinimumHeight(act.dp(64));
        surface.padding(row, 17, 10, 17, 10);
        row.setBackground(surface.ripple(surface.shape(theme.glassFill(),
                theme.hairline(), 16), 16));
        row.addView(surface.icon("gift", theme.accent, 21),
                new LinearLayout.LayoutParams(act.dp(21), act.dp(24)));

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.setMargins(act.dp(13), 0, act.dp(6), 0);
        // During a reveal the title confirms the deposit; otherwise it is the generic offer title.
        row.addView(surface.text(revealed
                ? act.t("已放入梧币钱包", "已放入梧幣錢包", "Added to your Wu Coin wallet")
                : title(act), 15, theme.ink, false), titleParams);

        // For example, a reveal of 500 minor units shows "+" and coins(500) followed by the coin
        // name. Without a placed widget the label is the muted gift name; with one it reads as
        // ready to claim.
        String label = revealed
                ? ("+" + coins(revealedMinor) + act.t(" 梧币", " 梧幣", " Wu Coins"))
                : (widgets.isEmpty()
                ? act.t("领梧币礼包", "領梧幣禮包", "Wu Coin gift")
                : act.t("可以领取了", "可以領取了", "Ready to claim"));
        TextView appendix = surface.text(label, 12,
                (!revealed && widgets.isEmpty()) ? theme.muted : theme.accent, false);
        appendix.setMaxWidth(act.dp(135));
        appendix.setGravity(Gravity.END);
        row.addView(appendix, new LinearLayout.LayoutParams(-2, -2));

        // The chevron and the tap that opens the sheet exist only while not revealing, so a
        // revealed row is not clickable.
        if (!revealed) {
            View chevron = surface.icon("chevron", theme.accent, 17);
            chevron.setBackground(surface.shape(
                    NativeTheme.alpha(theme.accent, 0.12), 0, 5));
            LinearLayout.LayoutParams chevronParams =
                    new LinearLayout.LayoutParams(act.dp(25), act.dp(27));
            chevronParams.setMarginStart(act.dp(13));
            row.addView(chevron, chevronParams);
            // Opens the gift sheet.
            surface.click(row, title(act), () -> sheet(act));
        }
        slot.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * populate is run once now and again on every redraw through the sheets map; it closes the
     * sheet once showing() turns false.
     */
    private static void sheet(NativeActivity activity) {
        NativeSheet sheet = new NativeSheet(activity, true);
        LinearLayout body = activity.column();
        sheet.content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        Runnable populate = () -> {
            if (!showing(activity, false)) {
                // Nothing left to show: close the sheet.
                sheet.dismiss();
                return;
            }
            body.removeAllViews();
            fill(activity, body, installed(activity), sheet::dismiss);
        };
        sheets.put(sheet, populate);
        // Unregisters the sheet so later redraws stop touching a closed sheet.
        sheet.onClosed(() -> sheets.remove(sheet));
        populate.run();
        sheet.show();
    }

    /**
     * Builds either the success reveal or the offer, with proof text, any error and the action
     * buttons. later is supplied by the caller: a seven-day deferral for the card, dismissal for
     * the sheet.
     */
    private static void fill(NativeActivity act, LinearLayout body,
                             List<String> widgets, Runnable later) {
        NativeTheme theme = act.theme();
        NativeMemberSurface surface = new NativeMemberSurface(act);

        LinearLayout mark = surface.row();
        mark.addView(surface.icon("gift", theme.accent, 16),
                new LinearLayout.LayoutParams(act.dp(16), act.dp(18)));
        TextView eyebrow = surface.text(act.t(
                "梧币礼包", "梧幣禮包", "Wu Coin gift"), 12, theme.accent, false);
        eyebrow.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams markGap = new LinearLayout.LayoutParams(-2, -2);
        markGap.setMarginStart(act.dp(7));
        mark.addView(eyebrow, markGap);
        body.addView(mark, new LinearLayout.LayoutParams(-1, -2));

        if (revealed) {
            TextView amount = surface.serif("+" + coins(revealedMinor)
                    + act.t(" 梧币", " 梧幣", " Wu Coins"), 24);
            amount.setTextColor(theme.ink);
            surface.add(body, amount, 10, 2);
            TextView note = surface.text(
                    "already".equals(outcome)
                            ? act.t(
                            "这份礼包之前已经领过，在梧币钱包里。",
                            "這份禮包之前已經領過，在梧幣錢包裡。",
                            "You claimed this gift before. It’s in your Wu Coin wallet.")
                            : act.t(
                            "已放入梧币钱包。谢谢你把梧问放到桌面。",
                            "已放入梧幣錢包。謝謝你把梧問放到桌面。",
                            "Added to your Wu Coin wallet. Thank you for putting Wuven on your Home Screen."),
                    13, theme.muted, false);
            note.setLineSpacing(act.dp(3), 1f);
            note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            surface.add(body, note, 0, 10);
            LinearLayout row = surface.row();
            row.addView(quiet(act, act.t("查看钱包", "查看錢包", "View wallet"), theme.accent,
                    () -> {
                        // Clearing the reveal first and then calling later hides the card or
                        // closes the sheet before the wallet opens. The wallet opens only if
                        // /api/me returns a "member:" id.
                        revealed = false;
                        outcome = "";
                        later.run();
                        redraw(act);
                        // Open the signed-in member's wallet.
                        act.get("/api/me", profile -> {
                            JSONObject user = profile.optJSONObject("user");
                            String member = user == null ? "" : user.optString("userId");
                            if (member.startsWith("member:")) {
                                new NativeWallet(act, member).open();
                            }
                        }, ignored -> {});
                    }), new LinearLayout.LayoutParams(-2, -2));
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            return;
        }

        surface.add(body, surface.serif(title(act), 19), 9, 4);
        // Both language variants and the English text embed the same range string.
        String range = range(act);
        TextView description = surface.text(act.t(
                "添加任意一个梧问小组件，可领一次梧币礼包，"
                        + range + " 梧币随机。",
                "加入任一個梧問小工具，可領一次梧幣禮包，"
                        + range + " 梧幣隨機。",
                "Add any Wuven widget to claim a one-time Wu Coin gift of "
                        + range + " Wu Coins, drawn at random."), 13, theme.muted, false);
        description.setLineSpacing(act.dp(3), 1f);
        surface.add(body, description, 0, 0);

        // Precedence: a pending pin request beats the manual steps, which beat the confirmation of
        // a placed widget. For example, no widgets with pinAsked true shows the confirm prompt; a
        // placed widget with an empty outcome shows that it was found.
        String proof = widgets.isEmpty() || !TextUtils.isEmpty(outcome)
                ? ""
                : act.t("已找到你放好的梧问小组件。", "已找到你放好的梧問小工具。",
                "Your Wuven widget is in place.");
        if (widgets.isEmpty() && pinAsked) {
            proof = act.t(
                    "在系统弹出的窗口里确认添加，放好后回到这里领取。",
                    "在系統彈出的視窗裡確認加入，放好後回到這裡領取。",
                    "Confirm in the window that appears. Once it’s placed, come back here to claim.");
        } else if (widgets.isEmpty() && stepsShown) {
            proof = act.t(
                    "长按桌面空白处，点「小组件」，找到「梧问」，把任意一个放到桌面。",
                    "長按主畫面空白處，點「小工具」，找到「梧問」，把任意一個放到主畫面。",
                    "Touch and hold an empty spot on your Home Screen, tap Widgets, find Wuven and place any of its widgets.");
        }
        if (!proof.isEmpty()) {
            TextView found = surface.text(proof, 13, theme.ink, false);
            found.setLineSpacing(act.dp(3), 1f);
            surface.add(body, found, 8, 0);
        }

        // Only error messages are shown here; the "new" and "already" codes are handled by the
        // reveal branch.
        if (!TextUtils.isEmpty(outcome) && !"new".equals(outcome)
                && !"already".equals(outcome)) {
            TextView problem = surface.text(
                    outcome, 13, theme.ink, false);
            problem.setLineSpacing(act.dp(3), 1f);
            problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            surface.add(body, problem, 8, 0);
        }

        LinearLayout row = surface.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The label follows the state at drawing time, but the tap below re-checks it.
        TextView action = surface.button(claiming ? act.t("正在领取…", "正在領取…", "Claiming…")
                        : (!widgets.isEmpty() ? act.t("领取礼包", "領取禮包", "Claim gift")
                        : act.t("去添加", "去加入", "Add a widget")),
                true, 22, () -> {
                    if (claiming) return;
                    // installed() is queried again at tap time, so a widget placed since the last
                    // draw goes straight to claim.
                    if (!installed(act).isEmpty()) {
                        claim(act);
                    } else if (canPin(act)) {
                        add(act);
                    } else {
                        // Pinning isn't supported: show the manual steps instead.
                        stepsShown = true;
                        outcome = "";
                        redraw(act);
                    }
                });
        action.setMinWidth(act.dp(118));
        // Disabled and dimmed while claiming, matching the early return in the tap handler.
        action.setEnabled(!claiming);
        action.setAlpha(claiming ? .6f : 1);
        row.addView(action, new LinearLayout.LayoutParams(-2, -2));
        TextView defer = quiet(act, act.t("以后再说", "以後再說", "Not now"), theme.muted, later);
        LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(-2, -2);
        spaced.setMarginStart(act.dp(10));
        row.addView(defer, spaced);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = act.dp(12);
        body.addView(row, rowParams);
    }

    /**
     * Any runtime failure counts as no pin support, which makes the tap show manual steps instead.
     */
    private static boolean canPin(Context context) {
        try {
            AppWidgetManager widgets = AppWidgetManager.getInstance(context);
            return widgets != null && widgets.isRequestPinAppWidgetSupported();
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * A text button with a minimum height of 44 dp and a ripple; surface.click receives the text
     * as its label.
     */
    private static TextView quiet(NativeActivity act, String text, int color, Runnable action) {
        NativeMemberSurface surface = new NativeMemberSurface(act);
        TextView button = surface.text(text, 14, color, false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(act.dp(44));
        button.setPadding(act.dp(12), 0, act.dp(12), 0);
        button.setBackground(surface.ripple(null, 12));
        surface.click(button, text, action);
        return button;
    }

    private static String title(NativeActivity activity) {
        return activity.t("把梧问放到桌面", "把梧問放到桌面",
                "Put Wuven on your Home Screen");
    }

    /** The gift's coin range, from the server status or the defaults. */
    private static String range(NativeActivity activity) {
        // The defaults 80 and 1980 are used when the status or either field is missing.
        long low = status == null ? 80 : status.optLong("minMinor", 80);
        long high = status == null ? 1980 : status.optLong("maxMinor", 1980);
        // Invalid bounds, such as a low of 0 or a high below the low, fall back to both defaults
        // together.
        if (low <= 0 || high < low) { low = 80; high = 1980; }
        // Equal bounds, for example 500 and 500, show a single value instead of a range.
        return low == high ? coins(low) : coins(low) + "–" + coins(high);
    }

    /**
     * Always formatted with the "en" locale, whatever language the surrounding text uses.
     */
    static String coins(long minor) {
        return NativeCoins.number(minor, "en");
    }
}
