/*
 * Shows a pet page inside a WebView that never takes touches, focus or accessibility, fading the
 * container in once the page reports itself ready and out again on failure. show() loads the page
 * for a species/style key, arms a 20-second deadline and starts a poll that asks the page for its
 * state. The page can also report through the bridge object, whose messages are handed to the main
 * handler. Either path ends in arrivedReady() or fail(), which both clear the two timers. Walk
 * commands set walkId, and inbound travel and arrive messages update walkPx and walkDone only for
 * that id; destroy() ends everything.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hosts the web pet page in a WebView that takes no touches, and keeps track
 * of the walks the page reports back.
 */
final class NativePetStage extends FrameLayout {
  /**
   * Callbacks from the stage: arrived comes from an arrive message that matches the current walk,
   * and staged fires only when the ready flag actually changes value.
   */
  interface Listener {
    /** The page finished its walk. */
    void arrived(int id);

    /** The page is onscreen (or has gone away again). */
    void staged(boolean ready);
  }

  /**
   * Name under which the bridge object is exposed to page script; the shim and destroy() use the
   * same name.
   */
  private static final String BRIDGE = "wuvenPetAndroid";
  /**
   * Milliseconds a load may take before the deadline runnable marks it failed.
   */
  private static final long PATIENCE = 20_000L;
  /**
   * Script that, once per page, creates window.webkit.messageHandlers.wuvenPet, whose postMessage
   * serializes its argument and forwards it to the bridge's post(). The guard flag makes repeated
   * injection harmless, and the trailing void 0 leaves evaluateJavascript with no value to return.
   */
  private static final String SHIM =
      "(function(){if(window.__wuvenPetShim)return;window.__wuvenPetShim=1;"
          + "var w=window.webkit=window.webkit||{};var h=w.messageHandlers=w.messageHandlers||{};"
          + "h.wuvenPet={postMessage:function(m){try{" + BRIDGE + ".post(JSON.stringify(m))}catch(e){}}};})();"
          + "void 0";
  // Shared across instances: a page that failed is not retried for 30 s
  // unless the caller forces it.
  private static final Map<String, Long> FAILED_AT = new HashMap<>();

  private final NativeActivity app;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posted by show(); it fires fail() if neither the poll nor a ready message has ended loading
   * within PATIENCE.
   */
  private final Runnable deadline = () -> fail("not drawn in time");
  /**
   * Held as a field so the same instance can be removed and posted again.
   */
  private final Runnable poll = this::poll;

  private WebView web;
  /**
   * Key of the page last requested, such as wuwu/west/xmas; it is compared against the pet name
   * the page reports.
   */
  private String wanted;
  private boolean ready;
  private boolean loading;
  private boolean destroyed;
  /**
   * -1 means no walk. Inbound messages default their id to -2, so a message without an id never
   * matches.
   */
  private int walkId = -1;
  private float walkPx;
  private boolean walkDone;

  NativePetStage(NativeActivity app, Listener listener) {
    super(app);
    this.app = app;
    this.listener = listener;
    // Hidden from accessibility together with its children, and it starts invisible until
    // setReady(true).
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    setFocusable(false);
    setClickable(false);
    setAlpha(0f);
  }

  boolean ready() {
    return ready;
  }

  /**
   * @param pet   species id
   * @param style style id for that species
   * @param force load even if this page failed within the last 30 seconds
   */
  void show(String pet, String style, boolean force) {
    if (destroyed) return;
    // The seasonal outfit only exists for this species and style.
    boolean xmas = "wuwu".equals(pet) && "west".equals(style) && app.season().petOutfit;
    // Example: pet wuwu and style west with the outfit on give wuwu/west/xmas; any other pair
    // gives pet/style.
    String key = pet + "/" + style + (xmas ? "/xmas" : "");
    // The same key already loading or shown needs nothing. The same key after a failure falls
    // through to the cooldown check.
    if (key.equals(wanted) && (ready || loading)) return;

    Long failed = FAILED_AT.get(key);
    // Example: a failure at elapsed time 100 000 ms blocks unforced calls until 130 000 ms.
    // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
    boolean cooling = !force && failed != null
        && SystemClock.elapsedRealtime() - failed < 30_000L;
    if (cooling) return;

    WebView target = view();
    // No WebView could be made, so wanted and the rest of the state stay as they were.
    if (target == null) return;
    wanted = key;
    // Fade out first so the old page is not shown while the new one loads.
    setReady(false);
    // A fresh page must not inherit the previous walk's number.
    walkId = -1;
    loading = true;
    target.loadUrl("https://pet.example/app/pet"
        + "?pet=" + Uri.encode(pet) + "&style=" + Uri.encode(style)
        + "&lang=" + Uri.encode(app.locale()) + (xmas ? "&xmas=1" : ""));
    // Remove before posting, so repeated show() calls leave only one deadline and one poll
    // pending.
    main.removeCallbacks(deadline);
    main.postDelayed(deadline, PATIENCE);
    // Besides waiting for the page's own message, ask it for its state.
    main.removeCallbacks(poll);
    main.postDelayed(poll, 900L);
  }

  private void fail(String reason) {
    // After destroy() the timers are gone and nothing more is recorded.
    if (destroyed) return;
    main.removeCallbacks(deadline);
    main.removeCallbacks(poll);
    if (wanted != null) {
      FAILED_AT.put(wanted, SystemClock.elapsedRealtime());
    }
    loading = false;
    walkId = -1;
    setReady(false);
    if (web != null) web.stopLoading();
  }

  private void setReady(boolean value) {
    // Fade and listener run only on a real change, so repeated fail() calls notify once.
    if (ready == value) return;
    ready = value;
    animate().cancel();
    // When system animations are off, jump straight to the end alpha.
    if (ValueAnimator.areAnimatorsEnabled()) {
      animate().alpha(value ? 1f : 0f).setDuration(280).start();
    } else {
      setAlpha(value ? 1f : 0f);
    }
    listener.staged(value);
  }

  /**
   * Creates the WebView lazily and reuses it afterwards; it returns null when construction throws.
   */
  private WebView view() {
    if (web != null) return web;
    WebView v;
    try {
      v = new WebView(app);
    } catch (RuntimeException noWebView) {
      return null;
    }
    v.setBackgroundColor(Color.TRANSPARENT);
    v.setOverScrollMode(View.OVER_SCROLL_NEVER);
    v.setVerticalScrollBarEnabled(false);
    v.setHorizontalScrollBarEnabled(false);
    // The page is never focused or interacted with.
    v.setFocusable(false);
    v.setFocusableInTouchMode(false);
    v.setClickable(false);
    v.setLongClickable(false);
    v.setHapticFeedbackEnabled(false);
    v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    WebSettings s = v.getSettings();
    // Script stays on for the page and the bridge. Storage, file and content access, popups,
    // geolocation and zoom are off, and text zoom is pinned so the system font size cannot change
    // the layout.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setGeolocationEnabled(false);
    s.setSupportZoom(false);
    s.setTextZoom(100);
    s.setSafeBrowsingEnabled(true);
    s.setUserAgentString(s.getUserAgentString() + " WuvenAndroid/1.2.0");
    // Added before any loadUrl, so the first page load already sees the bridge.
    v.addJavascriptInterface(new Bridge(), BRIDGE);
    v.setWebViewClient(new Client());
    web = v;
    addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    return v;
  }

  // --------------------------------------------------------------- commands

  private void call(String expression) {
    // Only pause commands go through before the page is ready.
    if (web != null && !destroyed && (ready || expression.startsWith("pause"))) {
      // The window.WuvenPet guard makes a page without the API ignore the call. The null callback
      // means no result is awaited.
      web.evaluateJavascript("window.WuvenPet&&window.WuvenPet." + expression + ";void 0", null);
    }
  }

  /** Keeps only ASCII letters and colons, at most 32 of them. */
  private static String name(String raw) {
    // Example: Wave-1 hi:x gives Wavehi:x. Dropping quotes, brackets and digits means the value
    // cannot end the single-quoted argument it is spliced into.
    StringBuilder b = new StringBuilder();
    if (raw != null) {
      for (int i = 0; i < raw.length() && b.length() < 32; i++) {
        char c = raw.charAt(i);
        // The c < 128 test keeps only ASCII, because isLetter also accepts letters of other
        // scripts.
        if (c < 128 && (Character.isLetter(c) || c == ':')) b.append(c);
      }
    }
    return b.toString();
  }

  void play(String clip) {
    call("play('" + name(clip) + "')");
  }

  void life(String level, boolean hungry) {
    call("setLife('" + name(level) + "'," + hungry + ')');
  }

  void face(float direction) {
    // Only the sign is sent: any negative gives -1, while zero, positives and NaN give 1.
    call("face(" + (direction < 0 ? -1 : 1) + ')');
  }

  void held(boolean on) {
    call("held(" + on + ')');
  }

  void pause(boolean on) {
    call("pause(" + on + ')');
  }

  void reducedMotion(boolean on) {
    call("reducedMotion(" + on + ')');
  }

  /** @param vector head direction, clamped to [-4, 4] per axis, or null to release */
  void look(float[] vector) {
    if (vector == null) {
      call("look()");
    } else {
      // Example: {5.3, -1.234} sends look(4.00,-1.23). Locale.ROOT keeps a dot as the decimal
      // separator in every locale. The array needs at least two entries.
      float x = Math.max(-4f, Math.min(4f, vector[0]));
      float y = Math.max(-4f, Math.min(4f, vector[1]));
      call(String.format(java.util.Locale.ROOT, "look(%.2f,%.2f)", x, y));
    }
  }

  /** @return whether the walk was sent; otherwise nothing will happen */
  boolean startWalk(int id, float pixels, boolean top, float direction) {
    // When not ready or the distance is not positive, the walk state is left untouched.
    if (!ready || pixels <= 0f) return false;
    // Progress is reset before the command, so travelled() and arrived() reflect only this walk.
    walkId = id;
    walkPx = 0f;
    walkDone = false;
    // Example: pixels 120.04, top false, id 7 and direction -0.5 send walk(120.0,false,7,-1).
    call(String.format(java.util.Locale.ROOT, "walk(%.1f,%s,%d,%d)",
        pixels, top, id, direction < 0 ? -1 : 1));
    return true;
  }

  void stopWalk() {
    // Sends stop only while a walk is active. Clearing walkId also makes later travel and arrive
    // messages for that walk be ignored.
    if (walkId < 0) return;
    walkId = -1;
    call("stop()");
  }

  /** NaN once the walk has moved on, so nothing acts on a stale position. */
  float travelled(int id) {
    // Example: with walk 7 active, travelled(7) returns walkPx and travelled(6) returns NaN.
    return walkId == id ? walkPx : Float.NaN;
  }

  boolean arrived(int id) {
    // Stays true after arrival until startWalk, stopWalk or a new page changes walkId or walkDone.
    return walkId == id && walkDone;
  }

  void destroy() {
    // Set first, so pending script callbacks and client callbacks return early.
    destroyed = true;
    main.removeCallbacksAndMessages(null);
    WebView v = web;
    if (v == null) return;
    web = null;
    v.stopLoading();
    // The interface is removed before destroy, so no more page calls reach the bridge.
    v.removeJavascriptInterface(BRIDGE);
    removeView(v);
    v.destroy();
  }

  /** Asks the loading page for its state until it is ready, fails or times out. */
  private void poll() {
    // The poll stops rescheduling itself once loading has ended.
    if (web == null || destroyed || !loading) return;
    // Re-inject the idempotent shim in case the page missed it.
    web.evaluateJavascript(SHIM, null);
    // The result comes back JSON-encoded, so it is parsed once to unwrap the string literal and
    // again as an object. An empty string means the page API is not there yet.
    web.evaluateJavascript(
        "window.WuvenPet?JSON.stringify(window.WuvenPet.state()):''",
        json -> {
          if (destroyed || !loading || json == null) return;
          String text;
          try {
            Object parsed = new JSONTokener(json).nextValue();
            if (!(parsed instanceof String)) return;
            text = (String) parsed;
            if (text.isEmpty()) return;
            JSONObject s = new JSONObject(text);
            if (s.optBoolean("failed")) {
              fail("the page could not draw");
              return;
            }
            String want = wanted;
            if (s.optBoolean("ready") && want != null
                && want.startsWith(s.optString("pet") + '/')) {
              arrivedReady();
            }
          } catch (JSONException noJavascript) {
            // Not a state answer; the next poll asks again.
          }
        });
    // Reposted every 600 ms while loading; arrivedReady, fail and destroy remove it, and the
    // deadline ends loading at the latest.
    main.postDelayed(poll, 600L);
  }

  private void arrivedReady() {
    // Clears both timers, drops the key's failure record and fades the stage in.
    main.removeCallbacks(deadline);
    main.removeCallbacks(poll);
    loading = false;
    if (wanted != null) FAILED_AT.remove(wanted);
    setReady(true);
  }

  // ---------------------------------------------------------------- inbound

  private boolean ownPage() {
    WebView v = web;
    if (v == null) return false;
    // Scheme, host and path must match exactly; the query is ignored, so any pet or style variant
    // qualifies.
    String url = v.getUrl();
    if (url == null) return false;
    Uri u = Uri.parse(url);
    return "https".equals(u.getScheme()) && "pet.example".equals(u.getHost())
        && "/app/pet".equals(u.getPath());
  }

  // Messages count only while the view shows the pet page itself.
  private void message(String json) {
    if (destroyed || !ownPage()) return;
    JSONObject m;
    try {
      m = new JSONObject(json);
    } catch (JSONException ignored) {
      return;
    }
    switch (m.optString("type")) {
      case "ready":
        String want = wanted;
        // Only while loading, so a ready message that arrives after the poll has already succeeded
        // does nothing.
        if (loading && want != null
            && want.startsWith(m.optString("pet") + '/')) {
          arrivedReady();
        }
        break;
      case "travel":
        int id = m.optInt("id", -2);
        double px = m.optDouble("px", Double.NaN);
        // Values for other walks, NaN and infinities are ignored.
        if (id == walkId && !Double.isNaN(px) && !Double.isInfinite(px)) {
          // Example: 5000 is stored as 4000 and -3 is stored as 0.
          walkPx = (float) Math.max(0, Math.min(4000, px));
        }
        break;
      case "arrive":
        if (m.optInt("id", -2) == walkId) {
          walkDone = true;
          // The listener receives the current walk id, which arrived() then confirms.
          listener.arrived(walkId);
        }
        break;
      case "error":
        fail("the page could not draw");
        break;
      default:
    }
  }

  /** JavaScriptInterface: arrives on a WebView binder thread. */
  private final class Bridge {
    @JavascriptInterface
    public void post(String json) {
      // Runs off the main thread, so it only drops nulls and strings over 4000 characters and
      // hands the rest to the main handler.
      if (json == null || json.length() > 4000) return;
      main.post(() -> message(json));
    }
  }

  // ----------------------------------------------------------------- client

  private final class Client extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Every navigation the page starts is blocked; the loadUrl calls from show() do not pass
      // through this method.
      return true;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      // Injected as soon as the page is visible, so early page messages have a handler.
      view.evaluateJavascript(SHIM, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Cheap and idempotent.
      view.evaluateJavascript(SHIM, null);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse response) {
      // Only main-frame errors of the current view count; a failing subresource leaves the load
      // running.
      if (request.isForMainFrame() && view == web) {
        fail("status " + response.getStatusCode());
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame() && view == web) {
        fail("not reached");
      }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true keeps the app alive. A later show() builds a new view.
      if (view == web) {
        // Clearing web makes view() build a new WebView next time. The dead view is destroyed
        // whether or not it is the current one.
        fail("page process ended");
        web = null;
        removeView(view);
      }
      view.destroy();
      return true;
    }
  }

  // ------------------------------------------------- the page is presentation

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Every touch is intercepted so none reaches the WebView, and onTouchEvent returns false so
    // the gesture is not consumed here.
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
}
