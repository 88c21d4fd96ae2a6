/*
 * Checks payment-session JSON, opens a Stripe checkout page in an external browser, and detects
 * when the user comes back. stripePage and websiteForm sort a session into a direct-URL route or a
 * form route. open launches the page and records the request in two places: in SharedPreferences
 * with wall-clock time, and in static fields with elapsed-realtime time. It can also attach a
 * one-shot focus listener. keepsScreen reads the static fields, and returned reads and then clears
 * the persisted marker, so neither can succeed until open has run.
 */
package vip.wuven.nativeapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONObject;

/**
 * Starts or detects the hosted checkout routes: an HTTPS Stripe Checkout Session URL
 * or the website's provider/providerId form.
 */
final class NativeHostedCheckout {
    /**
     * SharedPreferences file holding only the latest opened request under REQUEST and its
     * wall-clock open time under OPENED.
     */
    private static final String STORE = "wuven.native.hosted-checkout";

    private static final String REQUEST = "request";
    private static final String OPENED = "opened";
    /**
     * Longer checkoutUrl values are rejected before any parsing.
     */
    private static final int MAX_URL = 8192;

    // How long after opening a checkout its return is still recognised (25 hours).
    private static final long RETURN_WINDOW_MS = 25L * 60L * 60L * 1000L;

    /**
     * In-memory record of the latest open; it is lost with the process, unlike the persisted
     * marker. The weak reference lets a closed screen's View be collected, and elapsedRealtime
     * keeps keepsScreen unaffected by wall-clock changes.
     */
    private static WeakReference<View> checkoutAnchor = new WeakReference<>(null);
    private static String checkoutRequest = "";
    private static long checkoutStarted;

    private NativeHostedCheckout() {}

    /** Return only Stripe's exact hosted-checkout origin shape. */
    static Uri stripePage(JSONObject session) {
        // A missing or non-string provider comes back from text as "", so it fails this
        // exact-match test.
        if (session == null || !"stripe".equals(text(session, "provider"))) {
            return null;
        }
        String raw = text(session, "checkoutUrl");
        if (raw.isEmpty() || raw.length() > MAX_URL) {
            return null;
        }
        try {
            URI u = URI.create(raw);
            if (!"https".equals(u.getScheme()) || !"checkout.stripe.com".equals(u.getHost())
                    || u.getRawUserInfo() != null || u.getPort() != -1) {
                return null;
            }
            return Uri.parse(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** True when a Stripe session names a providerId but carries no checkout URL. */
    static boolean websiteForm(JSONObject session) {
        // A session carrying both providerId and checkoutUrl is not a form route, so such sessions
        // go to stripePage instead.
        return session != null && "stripe".equals(text(session, "provider"))
                && !text(session, "providerId").isEmpty() && text(session, "checkoutUrl").isEmpty();
    }

    /**
     * Open the page in a BROWSABLE handler, preferring a real browser, and remember
     * the request so its return can be detected.
     */
    static boolean open(NativeActivity activity, Uri uri, String request,
            View anchor, Runnable onReturn) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // An empty result leaves the intent unpinned, letting the system choose any BROWSABLE
        // handler.
        String browser = browser(activity);
        if (!browser.isEmpty()) {
            intent.setPackage(browser);
        }
        try {
            // If launching fails, nothing is recorded, so later returned and keepsScreen checks
            // for this request stay false.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
        // remember ignores null or empty requests, so those checkouts are never reported by
        // returned, although the static fields are still overwritten.
        remember(activity, request);
        checkoutAnchor = new WeakReference<>(anchor);
        checkoutRequest = request == null ? "" : request;
        checkoutStarted = SystemClock.elapsedRealtime();
        if (anchor != null && onReturn != null) {
            // Run onReturn once when the window regains focus after having lost it.
            watchReturn(activity, anchor, request, onReturn);
        }
        return true;
    }

    /**
     * True while this request's recent checkout anchor View is still attached to and
     * shown in the same Activity.
     */
    static boolean keepsScreen(NativeActivity activity, String request) {
        View anchor = checkoutAnchor.get();
        // The context identity test ties the anchor to this exact Activity instance, so a
        // recreated Activity does not count as keeping the screen.
        return NativeWalletTopupData.uuid(request)
                && request.equals(checkoutRequest)
                && SystemClock.elapsedRealtime() - checkoutStarted < RETURN_WINDOW_MS
                && anchor != null && anchor.getContext() == activity
                && anchor.isAttachedToWindow() && anchor.isShown();
    }

    /** Was this exact request opened within the return window? Consumes the stored marker. */
    static boolean returned(Context context, String request) {
        if (request == null || request.isEmpty()) {
            return false;
        }
        SharedPreferences p = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        long opened = p.getLong(OPENED, 0L);
        long now = System.currentTimeMillis();
        // Zero means no marker was stored. now >= opened rejects a marker stamped in the future
        // after a clock change. Example: opened at T, checked at T+24h passes; at T+26h it fails
        // and the marker stays.
        boolean ok = request.equals(p.getString(REQUEST, "")) && opened > 0L
                && now >= opened && now - opened < RETURN_WINDOW_MS;
        if (ok) {
            // The marker is cleared only on a match, so the check succeeds at most once and a
            // mismatched request leaves the stored one intact.
            p.edit().remove(REQUEST).remove(OPENED).apply();
        }
        return ok;
    }

    private static void remember(Context context, String request) {
        if (request == null || request.isEmpty()) {
            return;
        }
        // Each call overwrites the previous marker, so only the most recent request can be
        // reported as returned.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(REQUEST, request).putLong(OPENED, System.currentTimeMillis())
                .apply();
    }

    private static void watchReturn(NativeActivity activity, View anchor,
            String request, Runnable onReturn) {
        ViewTreeObserver observer = anchor.getViewTreeObserver();
        // Single-element arrays let the lambda remove itself and set a flag while keeping its
        // captured variables effectively final.
        final ViewTreeObserver.OnWindowFocusChangeListener[] holder =
                new ViewTreeObserver.OnWindowFocusChangeListener[1];
        final boolean[] sawAway = new boolean[] { false };
        // A focus gain before any loss is ignored. The browser covering the window sets sawAway,
        // and the first gain after that removes the listener, so it fires at most once.
        holder[0] = hasFocus -> {
            if (!hasFocus) {
                sawAway[0] = true;
                return;
            }
            if (!sawAway[0]) {
                return;
            }
            if (observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(holder[0]);
            }
            // Refresh only while the captured View and its Activity are still alive.
            if (!anchor.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Posting lets focus dispatch finish first. Attachment is checked again, and returned
            // consumes the marker, so onReturn runs only for the same request within the window.
            anchor.post(() -> {
                if (anchor.isAttachedToWindow() && returned(activity, request)) {
                    onReturn.run();
                }
            });
        };
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(holder[0]);
        }
    }

    /** Resolve a browser package other than this app or the system resolver. */
    private static String browser(NativeActivity activity) {
        // The probe address serves only to find which apps handle ordinary https links.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = activity.getPackageManager();
        ResolveInfo info = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        String choice = info != null && info.activityInfo != null ? info.activityInfo.packageName : "";
        // The package "android" is the system resolver, which is returned when no default is set,
        // and this app is skipped so the checkout leaves the app.
        if (!choice.isEmpty() && !"android".equals(choice) && !choice.equals(activity.getPackageName())) {
            return choice;
        }
        // Fallback: the first other handler, in the order the query returns them.
        for (ResolveInfo candidate : pm.queryIntentActivities(probe, PackageManager.MATCH_ALL)) {
            if (candidate.activityInfo == null) {
                continue;
            }
            String packageName = candidate.activityInfo.packageName;
            if (!"android".equals(packageName) && !packageName.equals(activity.getPackageName())) {
                return packageName;
            }
        }
        return "";
    }

    private static String text(JSONObject source, String key) {
        Object value = source == null ? null : source.opt(key);
        // Non-string values such as numbers or JSONObject.NULL become "", as do missing keys and a
        // null source.
        return value instanceof String ? ((String) value).trim() : "";
    }
}
