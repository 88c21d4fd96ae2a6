/*
 * Shows the platform site in a WebView inside a native activity, and keeps the page's cookies,
 * appearance and navigation in step with the app. The constructor stacks a cover, a failure panel
 * and a thin progress bar over the view. It writes session and appearance cookies through plant,
 * and the first load starts only after every one of those writes has called back. The Client and
 * Chrome inner classes route links, run the appearance script on platform pages, reveal the page,
 * and call syncBack after each load so that session changes made by the page reach NativeSession.
 * Every callback checks closed, because cookie writes and posted tasks can still arrive after
 * close has taken the view down.
 */
package vip.wuven.nativeapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app WebView onto the platform site.
 *
 * The native session is handed to the page through cookies, and changes the
 * page makes to them are carried back to the session store. Links to native
 * screens are handed back to the app, and the page wears this device's look.
 */
final class NativeWebScreen {
    /**
     * Name under which Shell is exposed to page scripts; destroy removes the interface by this
     * same name.
     */
    private static final String BRIDGE = "WuvenAndroid";
    /**
     * Seconds in a 365-day year (365 × 24 × 3600 = 31,536,000), used as Max-Age for non-empty
     * preference cookies.
     */
    private static final int YEAR = 365 * 24 * 3600;

    /**
     * Stylesheet that script() injects to hide the site's bottom navigation and toolbar while the
     * page is shown in this screen.
     */
    private static final String CHROME_CSS =
        ".mh-bottom-nav,.mh-toolbar{display:none!important}";

    /** Other hosts of the platform, rewritten onto the platform host. */
    private static final List<String> OTHER_PLATFORM_HOSTS =
        Arrays.asList("www.platform.example", "legacy.example", "www.legacy.example");

    private final NativeActivity activity;
    private final NativeSession session;
    private final CookieManager cookies = CookieManager.getInstance();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Appearance keys and values in insertion order. preferences fills it once, before script()
     * serializes it, and every plant call writes it again as cookies. An empty value means the key
     * is cleared.
     */
    private final Map<String, String> look = new LinkedHashMap<>();

    private final FrameLayout root;
    /**
     * Full-screen view in the theme background that covers the WebView until reveal fades it out,
     * so the page is not seen before its look is applied.
     */
    private final View cover;
    private final View progress;
    private final LinearLayout failure;
    private final TextView failureText;
    private final String script;
    private WebView web;
    /**
     * Cookie set last planted into the jar, which syncBack compares with both the store and the
     * jar. It is null until the first plant completes, and syncBack does nothing while it is null.
     */
    private NativeSession.WebCookies given;
    private final String title;

    /**
     * URL that load() opens. It starts as the constructor's URL and moves to each later platform
     * page, so retry reopens where the user was.
     */
    private String lastUrl;
    private boolean finishedOnce;
    private boolean closed;
    private boolean revealed;
    /**
     * True when the jar read back exactly the member and device values just planted; syncBack only
     * adopts changes made by the page while this holds.
     */
    private boolean verified;
    /**
     * Set when inject asks for a reload and cleared in onPageStarted, so the cover stays up
     * between the request and the new load.
     */
    private boolean awaitingReload;
    private boolean failed;
    /**
     * Allows only one look-triggered reload per screen, so a page that keeps reporting changed
     * storage cannot reload forever.
     */
    private boolean lookReloaded;
    /**
     * Set when syncBack adopted a changed sign-in from the page; close then tells the activity.
     */
    private boolean signInChanged;

    private final boolean debuggable;

    NativeWebScreen(NativeActivity activity, String url, String title) {
        this.activity = activity;
        this.title = title;
        lastUrl = url;
        session = NativeSession.get(activity);
        // Remote debugging and console logging stay off.
        debuggable = false;
        NativeTheme theme = activity.theme();

        // Must run before script(), which serializes the look map that this call fills.
        preferences(theme);
        script = script();

        root = new FrameLayout(activity);
        root.setContentDescription(title);

        cover = new View(activity);
        cover.setBackgroundColor(theme.background);
        // The cover is added first, so the failure panel and progress bar stack above it; create
        // later puts the WebView at index 0, beneath all three.
        root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Shown over the page when a load fails, with a way to retry.
        failure = activity.column();
        failure.setGravity(Gravity.CENTER);
        failure.setPadding(activity.dp(30), activity.dp(30), activity.dp(30), activity.dp(30));
        failure.setBackgroundColor(theme.background);
        failure.setVisibility(View.GONE);
        // Clickable so taps on the panel are not passed through to the page below.
        failure.setClickable(true);
        failureText = activity.label("", 15, theme.ink, false);
        failureText.setGravity(Gravity.CENTER);
        failureText.setLineSpacing(activity.dp(3), 1);
        failure.addView(failureText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView retry = activity.label(activity.t("重新载入", "重新載入", "Reload"), 15, theme.onPrimary, true);
        retry.setGravity(Gravity.CENTER);
        retry.setMinHeight(activity.dp(46));
        retry.setPadding(activity.dp(24), 0, activity.dp(24), 0);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(theme.primary);
        pill.setCornerRadius(activity.dp(23));
        retry.setBackground(pill);
        retry.setFocusable(true);
        retry.setOnClickListener(v -> retry());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = activity.dp(18);
        failure.addView(retry, retryParams);
        root.addView(failure, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new View(activity);
        progress.setBackgroundColor(theme.accent);
        // With the pivot at the left edge, scaling makes the bar grow rightward; 0.08 is the same
        // minimum width that onProgressChanged keeps.
        progress.setPivotX(0);
        progress.setScaleX(0.08f);
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            activity.dp(2), Gravity.TOP));

        // The WebView must exist before plant, because plant's completion callback calls load,
        // which does nothing while web is null.
        create();
        // Plant the session cookies before the first load.
        plant(session.webCookies(), this::load);
    }

    View view() {
        return root;
    }

    /**
     * Returns true when the WebView consumed the back step, otherwise false so the caller handles
     * it. The failure panel is hidden so the previous page shows.
     */
    boolean goBack() {
        if (web != null && web.canGoBack()) {
            hideFailure();
            web.goBack();
            return true;
        }
        return false;
    }

    /**
     * The quiet syncBack only copies page-made session changes into the store and never reloads
     * here; flush then writes the jar to persistent storage.
     */
    void pause() {
        if (closed) {
            return;
        }
        if (web != null) {
            web.onPause();
        }
        syncBack(true);
        cookies.flush();
    }

    void resume() {
        if (closed) {
            return;
        }
        if (web != null) {
            web.onResume();
        }
    }

    /**
     * Order matters: syncBack must run before closed is set, since it returns at once when closed.
     * Removing callbacks drops pending handOver posts so they cannot call back into a closed
     * screen.
     */
    void close() {
        if (closed) {
            return;
        }
        syncBack(true);
        closed = true;
        main.removeCallbacksAndMessages(null);
        // Drop the session cookies unless a web screen is still open.
        if (!activity.webScreenOpen()) {
            forget();
        }
        cookies.flush();
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
        if (web != null) {
            destroy(web);
            web = null;
        }
        // Reported after the view is destroyed, and only when syncBack adopted a sign-in change
        // during this screen's life.
        if (signInChanged) {
            activity.webSessionChanged();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void create() {
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebView w = new WebView(activity);
        w.setBackgroundColor(activity.theme().background);
        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        w.setVerticalScrollBarEnabled(false);
        w.setHorizontalScrollBarEnabled(false);

        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Web content gets no access to local files or content providers.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // A fixed zoom of 100 keeps page text at the size the site sets, whatever the system font
        // scale.
        s.setTextZoom(100);
        s.setSafeBrowsingEnabled(true);
        // Appends a shell marker to the WebView's default user agent instead of replacing it.
        s.setUserAgentString(s.getUserAgentString() + " WuvenAndroid/1.2.0");

        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this view; first-party cookies, which plant relies
        // on, are accepted.
        cookies.setAcceptThirdPartyCookies(w, false);

        w.addJavascriptInterface(new Shell(), BRIDGE);
        w.setWebViewClient(new Client());
        w.setWebChromeClient(new Chrome());
        // Only the URL, content disposition and MIME type are passed on; the user agent and
        // content length are ignored.
        w.setDownloadListener((u, ua, cd, mime, len) -> download(u, cd, mime));

        web = w;
        // Index 0 keeps the WebView beneath the cover, the failure panel and the progress bar.
        root.addView(w, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Runs from plant's callback, which can arrive after close or after a renderer crash has
     * cleared web, hence the guard.
     */
    private void load() {
        if (!closed && web != null) {
            web.loadUrl(lastUrl);
        }
    }

    /**
     * If the renderer died, web is null and a new WebView is built; a failed build shows a message
     * and stops. Any page-made session change is copied into the store first, then the store's
     * current session is planted and lastUrl is loaded.
     */
    private void retry() {
        hideFailure();
        if (web == null) {
            try {
                create();
            } catch (RuntimeException error) {
                showFailure(activity.t("暂时无法打开页面。", "暫時無法開啟頁面。", "This page can’t open right now."));
                return;
            }
        }
        syncBack(true);
        plant(session.webCookies(), this::load);
    }

    /**
     * Loading is stopped and the listener and bridge are detached before destroy, so the dying
     * view can no longer reach this screen.
     */
    private static void destroy(WebView w) {
        w.stopLoading();
        w.setDownloadListener(null);
        w.removeJavascriptInterface(BRIDGE);
        ViewGroup parent = (ViewGroup) w.getParent();
        if (parent != null) {
            parent.removeView(w);
        }
        w.destroy();
    }

    /**
     * One-shot: a 140 ms fade, after which the cover is set GONE so it no longer draws over the
     * page.
     */
    private void reveal() {
        if (revealed || closed) {
            return;
        }
        revealed = true;
        cover.animate().alpha(0f).setDuration(140).withEndAction(() -> cover.setVisibility(View.GONE)).start();
    }

    /**
     * Setting failed makes inject do nothing and keeps onProgressChanged from showing the bar
     * again until hideFailure runs.
     */
    private void showFailure(String message) {
        failed = true;
        failureText.setText(message);
        failure.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    private void hideFailure() {
        failed = false;
        failure.setVisibility(View.GONE);
    }

    /**
     * Builds every cookie, writes them all, and counts callbacks down. Example: the default theme
     * with pet choice "cat" gives 2 session + 2 language + 4 look cookies = 8, so remaining starts
     * at 8 and only the eighth callback records the jar and runs done.
     */
    private void plant(NativeSession.WebCookies jar, Runnable done) {
        List<String> values = new ArrayList<>();
        values.add(sessionCookie("wuven_member_session", jar.member, jar.memberSeconds));
        values.add(sessionCookie("wuven_device", jar.device, jar.deviceSeconds));
        values.add(preference("wuven-language", activity.locale()));
        // An empty value clears any stored locale preference.
        values.add(preference("wuven-locale", ""));
        for (Map.Entry<String, String> e : look.entrySet()) {
            values.add(preference(e.getKey(), e.getValue()));
        }
        int[] remaining = {values.size()};
        for (String value : values) {
            // Continue only after every cookie write has completed.
            cookies.setCookie("https://platform.example", value, ok -> {
                // Each callback decrements the count, so done runs once, after the last write. If
                // the screen closed before that last write, nothing is recorded and done never
                // runs.
                if (--remaining[0] > 0 || closed) {
                    return;
                }
                given = jar;
                // Reads the values back to confirm the jar holds exactly what was planted; a
                // mismatch leaves syncBack unable to tell page-made changes from rejected writes.
                verified = jar.member.equals(read("wuven_member_session"))
                    && jar.device.equals(read("wuven_device"));
                done.run();
            });
        }
    }

    /**
     * An empty value gives Max-Age=0, which deletes the cookie; otherwise at least 1, so a live
     * value with maxAge 0 or less still gets Max-Age=1. HttpOnly keeps both cookies out of page
     * script.
     */
    private static String sessionCookie(String name, String value, long maxAge) {
        return name + "=" + value + "; Path=/; Max-Age=" + (value.isEmpty() ? 0 : Math.max(1, maxAge))
            + "; Secure; HttpOnly; SameSite=Strict";
    }

    /** Drop the view's own session from the shared jar. */
    private void forget() {
        // No callbacks are passed, so these deletions are not awaited; close flushes the jar right
        // after calling this.
        cookies.setCookie("https://platform.example", sessionCookie("wuven_member_session", "", 0), null);
        cookies.setCookie("https://platform.example", sessionCookie("wuven_device", "", 0), null);
    }

    private static String preference(String name, String value) {
        // Anything other than 0 to 40 letters, digits or hyphens becomes empty, and empty means
        // Max-Age=0, which clears the cookie. For example, "zh-Hant" is kept with Max-Age
        // 31536000, while "a b" is cleared. These cookies lack HttpOnly, so page scripts can read
        // them.
        String safe = value.matches("[A-Za-z0-9-]{0,40}") ? value : "";
        return name + "=" + safe + "; Path=/; Max-Age=" + (safe.isEmpty() ? 0 : YEAR)
            + "; Secure; SameSite=Lax";
    }

    /**
     * Parses the jar's Cookie header for this host. The first matching name wins and the value is
     * everything after the first '=', so "wuven_device=x=y" yields "x=y". An absent cookie and an
     * empty one both return "".
     */
    private String read(String name) {
        String raw = cookies.getCookie("https://platform.example");
        if (raw == null) {
            return "";
        }
        for (String part : raw.split(";")) {
            String pair = part.trim();
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * Carry session cookies changed by the page back to the session store, or,
     * when the store itself changed meanwhile, plant its session again.
     */
    private void syncBack(boolean quiet) {
        // given is null until the first plant completes, so nothing is compared before then.
        if (given == null || closed) {
            return;
        }
        NativeSession.WebCookies now = session.webCookies();
        // The store no longer matches what was planted, so the jar cannot be compared against it;
        // the page's changes, if any, are not adopted in this pass.
        if (!now.sameAs(given)) {
            // The store changed while this window was open; unless quiet,
            // plant its session and reload the page.
            if (!quiet && web != null) {
                plant(now, () -> {
                    if (web != null) {
                        web.reload();
                    }
                });
            }
            return;
        }
        // When the plant did not read back exactly, jar values cannot be told apart from rejected
        // writes, so nothing is adopted.
        if (!verified) {
            return;
        }
        String member = read("wuven_member_session");
        String device = read("wuven_device");
        // The jar still holds what was planted, so the page changed nothing.
        if (member.equals(given.member) && device.equals(given.device)) {
            return;
        }
        // The page changed the session cookies.
        if (session.adoptFromWeb(given, member, device)) {
            signInChanged = true;
        }
        // given is refreshed from the store whether or not it adopted, so the next pass compares
        // against the store's state; verified holds only if store and jar now agree.
        given = session.webCookies();
        verified = given.member.equals(member) && given.device.equals(device);
    }

    // --- presentation bridge ---------------------------------------------

    private void preferences(NativeTheme theme) {
        // Map the native theme onto the site's appearance preferences.
        switch (theme.name) {
            case "plain":
                look.put("wuven-plain-appearance", "1");
                look.put("wuven-appearance-edition", "");
                break;
            case "xiaodaren":
                look.put("wuven-appearance-edition", "xiaodaren");
                look.put("wuven-plain-appearance", "");
                break;
            default:
                look.put("wuven-season-theme", theme.name);
                look.put("wuven-plain-appearance", "");
                look.put("wuven-appearance-edition", "");
                break;
        }
        // Example: "eastern" stores pet choice "wuwu" with wuwu style "eastern"; any other choice
        // is stored as-is, and no wuwu style key is written.
        String choice = NativeTheme.petChoice(activity);
        // The eastern and western choices are styles of the wuwu pet.
        if ("eastern".equals(choice) || "western".equals(choice)) {
            look.put("wuven-pet-choice", "wuwu");
            look.put("wuven-wuwu-style", choice);
        } else {
            look.put("wuven-pet-choice", choice);
        }
    }

    /**
     * Serializes look into a self-running page script. put declares JSONException, which is
     * rethrown unchecked since look holds only string keys and values. The script adds the style
     * once, by element id, and waits with a MutationObserver if head does not exist yet.
     */
    private String script() {
        JSONObject prefs = new JSONObject();
        try {
            for (Map.Entry<String, String> e : look.entrySet()) {
                prefs.put(e.getKey(), e.getValue());
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        // Hides the site's own navigation and writes the look into
        // localStorage. The result says whether a stored value changed.
        return "(function(){var css=" + JSONObject.quote(CHROME_CSS)
            + ";function add(){if(!document.head)return false;if(document.getElementById('wuven-native-shell'))return true;var s=document.createElement('style');s.id='wuven-native-shell';s.textContent=css;document.head.appendChild(s);return true}"
            + "if(!add()){var o=new MutationObserver(function(){if(add())o.disconnect()});o.observe(document.documentElement,{childList:true,subtree:true})}"
            + "var look=" + prefs + ",stale=false;try{for(var k in look){var had=localStorage.getItem(k);"
            // An empty value removes the key.
            + "if(look[k]===''){if(had!==null){localStorage.removeItem(k);stale=true}}"
            + "else if(had!==look[k]){if(had!==null)stale=true;localStorage.setItem(k,look[k])}}}catch(e){}return stale})()";
    }

    /**
     * The script reports true only when a value that was already stored is removed or replaced. A
     * first visit with empty storage writes every key, returns false, and so causes no reload.
     */
    private void inject() {
        if (closed || web == null || failed) {
            return;
        }
        // Pages off the platform get no script and are revealed straight away.
        String page = web.getUrl();
        if (page == null || !platform(Uri.parse(page))) {
            // Nothing to apply off the platform.
            reveal();
            return;
        }
        // The callback receives the script's result as a JSON string, so a stale look arrives as
        // "true".
        web.evaluateJavascript(script, value -> {
            if (closed || web == null || failed) {
                return;
            }
            // Once per screen: later "true" results fall through to reveal instead of reloading
            // again.
            if ("true".equals(value) && !lookReloaded) {
                // The stored look changed; reload once so the page renders
                // with it before it is revealed.
                lookReloaded = true;
                awaitingReload = true;
                web.reload();
                return;
            }
            // Stay covered until the requested reload starts.
            if (!awaitingReload) {
                reveal();
            }
        });
    }

    // --- routing ----------------------------------------------------------

    private static boolean platform(Uri uri) {
        // A URI counts as platform when NativeApi.sameOrigin accepts it without throwing
        // IllegalArgumentException; a null URI never does.
        if (uri == null) {
            return false;
        }
        try {
            NativeApi.sameOrigin(uri.toString());
            return true;
        } catch (IllegalArgumentException foreign) {
            return false;
        }
    }

    /**
     * Maps null to "" and lowercases with Locale.ROOT, so scheme and host checks do not follow the
     * device locale's case rules.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true when the WebView must not load the URL itself. A platform main-frame URL loads
     * unless handOver takes it; platform subframes always load.
     */
    private boolean route(Uri uri, boolean mainFrame) {
        String scheme = lower(uri.getScheme());
        if (platform(uri)) {
            return mainFrame && handOver(uri);
        }
        if (!mainFrame) {
            // Subframes may load other https pages only.
            return !"https".equals(scheme);
        }
        // Other platform hosts are rewritten onto the platform host and kept
        // inside the shell.
        if ("https".equals(scheme) && OTHER_PLATFORM_HOSTS.contains(lower(uri.getHost()))
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null) {
            String target = uri.buildUpon().encodedAuthority("platform.example").build().toString();
            Uri rewritten = Uri.parse(target);
            // The original URL is always blocked; the rewritten one is loaded unless handOver
            // takes it.
            if (web != null && platform(rewritten) && !handOver(rewritten)) {
                web.loadUrl(target);
            }
            return true;
        }
        // A URI with no scheme has lower() return "", so it falls to the default case and is
        // blocked.
        switch (scheme) {
            // App links go to the native screens.
            case "wuven":
            case "wuven-app":
                activity.openLink(uri);
                return true;
            case "tel":
            case "mailto":
            case "https":
            case "http":
                outside(uri);
                return true;
            case "intent":
                intent(uri);
                return true;
            default:
                // Any other scheme is blocked.
                return true;
        }
    }

    /**
     * Send a hosted link back to the native screen it stands for. Returns
     * whether the link has been taken over.
     */
    private boolean handOver(Uri uri) {
        // Examples: "/" with no page, or page=home, counts as messages and only closes this
        // screen. "/?page=shop" or "/chat" counts as commerce, which closes the screen and opens
        // the link. "/post/1" returns false and stays in the WebView.
        String path = uri.getPath() == null ? "" : uri.getPath();
        String page = uri.getQueryParameter("page");
        boolean home = path.isEmpty() || "/".equals(path);
        boolean messages = home && (page == null || "home".equals(page));
        boolean commerce = "/chat".equals(path) || "/shop".equals(path)
            || "/shop/".equals(path)
            || home && ("messages".equals(page) || "chat".equals(page)
                || "shop".equals(page) || "orders".equals(page));
        if (!messages && !commerce) {
            return false;
        }
        boolean switchTab = commerce;
        // Posted rather than run inline, so the WebView callback that called this returns before
        // the screen is closed; close also removes the post if it is still pending.
        main.post(() -> {
            if (closed) {
                return;
            }
            activity.closeWeb(this);
            if (switchTab) {
                activity.openLink(uri);
            }
        });
        return true;
    }

    /**
     * The BROWSABLE category restricts the target to activities that accept browser links; when no
     * app can take the link, a toast is shown.
     */
    private void outside(Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException error) {
            toast(activity.t("无法打开这个链接", "無法開啟這個連結", "This link can’t be opened"));
        }
    }

    /**
     * A malformed intent URI is dropped without any message.
     */
    private void intent(Uri uri) {
        Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException error) {
            return;
        }
        // Read before the intent is changed; it is used only if no activity can take the intent.
        String fallback = intent.getStringExtra("browser_fallback_url");
        Uri bearer = intent.getData();
        // Platform links stay inside the shell.
        if (platform(bearer)) {
            if (!handOver(bearer) && web != null) {
                web.loadUrl(bearer.toString());
            }
            return;
        }
        // Intents aimed at this app are dropped.
        if (activity.getPackageName().equals(intent.getPackage())) {
            return;
        }
        // Anything else goes to other apps as a plain browsable intent, without
        // component, selector or URI permission grants.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            if (fallback == null) {
                return;
            }
            // A platform fallback stays inside the shell, an https fallback goes to outside, and
            // any other scheme is ignored.
            Uri target = Uri.parse(fallback);
            if (platform(target)) {
                if (!handOver(target) && web != null) {
                    web.loadUrl(target.toString());
                }
            } else if ("https".equals(lower(target.getScheme()))) {
                outside(target);
            }
        }
    }

    // --- downloads and files ----------------------------------------------

    private void download(String url, String contentDisposition, String mimeType) {
        // Called through the download listener set in create.
        if (closed || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Only platform URLs are saved through DownloadManager; other http or https downloads are
        // opened externally.
        if (platform(uri)) {
            try {
                DownloadManager manager = activity.getSystemService(DownloadManager.class);
                String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // Falls back to a fixed name when no name can be guessed. The separator
                // replacement then turns "a/b.pdf" into "a_b.pdf", so the file stays directly
                // inside Downloads.
                String file = name == null || name.trim().isEmpty() ? "wuven-download" : name;
                // Keep the file name a single path segment.
                file = file.replace('/', '_').replace('\\', '_');
                DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(file)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                // The MIME type is set only when the page supplied one.
                if (mimeType != null && !mimeType.isEmpty()) {
                    request.setMimeType(mimeType);
                }
                manager.enqueue(request);
                toast(activity.t("已开始下载，可在通知栏查看。", "已開始下載，可在通知欄查看。", "Downloading. Check your notifications."));
                return;
            } catch (RuntimeException error) {
                // Fall through to the handling below.
            }
        }
        String scheme = lower(uri.getScheme());
        if ("https".equals(scheme) || "http".equals(scheme)) {
            outside(uri);
            return;
        }
        toast(activity.t("这个文件暂时无法在 App 内保存。", "這個檔案暫時無法在 App 內儲存。", "This file can’t be saved in the app yet."));
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolve a file input's accept types into MIME types: extensions are
     * mapped, entries without a slash are dropped, and nothing left means
     * any type.
     */
    private static String[] mimeTypes(String[] accepts) {
        List<String> out = new ArrayList<>();
        if (accepts != null) {
            for (String raw : accepts) {
                if (raw == null) {
                    continue;
                }
                for (String part : raw.split(",")) {
                    String spec = part.trim().toLowerCase(Locale.ROOT);
                    if (spec.startsWith(".")) {
                        spec = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(spec.substring(1));
                    }
                    if (spec != null && spec.contains("/") && !out.contains(spec)) {
                        out.add(spec);
                    }
                }
            }
        }
        if (out.isEmpty()) {
            return new String[]{"*/*"};
        }
        return out.toArray(new String[0]);
    }

    // --- bridge and clients -------------------------------------------------

    /** The JavaScript bridge: native Google sign-in for the page. */
    private final class Shell {
        @JavascriptInterface
        public void googleSignIn() {
            // Cancel the page's own Google sign-in, sign in natively, then
            // reopen this page.
            main.post(() -> {
                if (closed || web == null) {
                    return;
                }
                // The page is checked again on the main thread, because the view may have moved
                // off the platform since the call.
                String page = web.getUrl();
                if (page == null || !platform(Uri.parse(page))) {
                    return;
                }
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('wuven-shell-google',"
                    + "{detail:{error:'cancelled'}}))", null);
                // The current page URL is captured so that, after native sign-in, the activity
                // opens it again in a new web screen.
                activity.openHomeSignIn(() -> activity.openWeb(page, title));
            });
        }
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Once closed, every navigation is cancelled; otherwise route decides.
            return closed || route(request.getUrl(), request.isForMainFrame());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (closed) {
                return;
            }
            hideFailure();
            // A load has started, so any reload inject asked for is now under way and the next
            // inject may reveal.
            awaitingReload = false;
            if (url != null && platform(Uri.parse(url))) {
                // Remember the last platform page for reloads.
                lastUrl = url;
            }
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Can run before onPageFinished for the same page, so inject may run twice per load; the
         * style is added only once by its id, and reveal is one-shot.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Apply the look as soon as the page becomes visible.
            inject();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (closed) {
                return;
            }
            progress.setVisibility(View.GONE);
            inject();
            // In-page handovers in doUpdateVisitedHistory start only after this, so the first URL
            // loaded is never handed back.
            finishedOnce = true;
            // Not quiet: if the store changed meanwhile, its session is planted again and the page
            // reloaded.
            syncBack(false);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            if (closed || url == null) {
                return;
            }
            Uri uri = Uri.parse(url);
            if (!platform(uri)) {
                return;
            }
            // Example: after the first load, a history change from /post/1 to /?page=shop is
            // handed over; reloads and repeats of the same URL are not.
            String previous = lastUrl;
            lastUrl = url;
            // In-page navigation to a native screen is handed over.
            if (finishedOnce && !reload && !url.equals(previous)) {
                handOver(uri);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (closed || !request.isForMainFrame()) {
                return;
            }
            // A missing error object yields -1, which matches none of the codes below, so a
            // failure is shown.
            int code = error == null ? -1 : error.getErrorCode();
            if (code == WebViewClient.ERROR_UNSUPPORTED_SCHEME
                || code == WebViewClient.ERROR_BAD_URL
                || code == WebViewClient.ERROR_FILE
                || code == WebViewClient.ERROR_FILE_NOT_FOUND) {
                // A blocked link is a non-event, not an "offline" screen.
                return;
            }
            // An unknown error whose description contains ERR_ABORTED is also treated as a
            // non-event.
            CharSequence description = error == null ? null : error.getDescription();
            if (code == ERROR_UNKNOWN && description != null
                && description.toString().contains("ERR_ABORTED")) {
                return;
            }
            showFailure(activity.t("暂时无法连接梧问。", "暫時無法連線到梧問。", "Can’t reach Wuven right now."));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; the window must not be.
            if (view == web) {
                web = null;
            }
            destroy(view);
            if (!closed) {
                showFailure(activity.t("页面暂时停止了，请重新载入。", "頁面暫時停止了，請重新載入。", "The page stopped. Please reload."));
            }
            // Returning true keeps the app process alive after the renderer died; because web is
            // now null, retry builds a fresh WebView.
            return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int value) {
            if (closed) {
                return;
            }
            // Example: progress 40 scales the bar to 0.4 of the width, while progress 3 stays at
            // the 0.08 floor; the bar hides at 100 or while a failure shows.
            progress.setScaleX(Math.max(0.08f, value / 100f));
            progress.setVisibility(value >= 100 || failed ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (closed) {
                return false;
            }
            // Returning true tells the WebView this screen will answer the callback, so the choice
            // callback below always answers it, with null when nothing usable came back.
            activity.chooseMedia(mimeTypes(params.getAcceptTypes()), uri -> {
                try {
                    // Answer with nothing when nothing was chosen or the
                    // window has closed meanwhile.
                    callback.onReceiveValue(uri != null && !closed ? new Uri[]{uri} : null);
                } catch (RuntimeException alreadyAnswered) {
                    // The view is gone: there is nobody left to tell.
                }
            });
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests from other origins, or after closing, are denied.
            if (closed || !platform(request.getOrigin())) {
                request.deny();
                return;
            }
            // Grant camera and microphone only where the app already holds the
            // permission.
            List<String> granted = new ArrayList<>();
            for (String kind : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(kind)
                    && activity.checkSelfPermission(android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    granted.add(kind);
                }
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(kind)
                    && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    granted.add(kind);
                }
            }
            // Partial grants are allowed: a camera and microphone request with only the camera
            // permission held grants video alone; if nothing matches, the request is denied
            // outright.
            if (granted.isEmpty()) {
                request.deny();
            } else {
                request.grant(granted.toArray(new String[0]));
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is always refused for every origin, and the refusal is not retained.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Page console output is swallowed unless debuggable.
            return !debuggable;
        }
    }
}
