/*
 * Chooses the web origin the shell loads and keeps small shell settings in a private preference
 * file. home picks the start address, link builds addresses from it, and trusted, sameOrigin and
 * port test a URI against the release origin or, in debuggable builds, against the configured
 * home.
 */
package vip.wuven.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.UUID;

final class Config {
  static final String RELEASE_HOME = "https://app.example/";
  static final String PREFS = "wuven.shell";

  private Config() {}

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Debuggable builds prefer a saved debug_home, then a non-empty BuildConfig.BASE_URL; every
   * other case returns RELEASE_HOME.
   */
  static String home(Context ctx) {
    if (debuggable(ctx)) {
      String saved = prefs(ctx).getString("debug_home", null);
      if (saved != null && !saved.isEmpty()) return saved;
      if (!BuildConfig.BASE_URL.isEmpty()) return BuildConfig.BASE_URL;
    }
    return RELEASE_HOME;
  }

  static void setDebugHome(Context ctx, String url) {
    if (!debuggable(ctx) || url == null) return;
    String saved = url.trim();
    if (!saved.isEmpty() && !saved.endsWith("/")) saved += "/";
    Uri uri = Uri.parse(saved);
    if (!saved.isEmpty()
      && !"http".equals(uri.getScheme())
      && !"https".equals(uri.getScheme())
    ) return;
    prefs(ctx).edit().putString("debug_home", saved).apply();
  }

  static boolean debuggable(Context ctx) {
    return BuildConfig.DEBUG;
  }

  // Random per-install identifier, created once and kept in preferences.
  static synchronized String deviceId(Context ctx) {
    // Synchronized so two concurrent first calls cannot each store a different identifier.
    SharedPreferences p = prefs(ctx);
    String id = p.getString("device_id", null);
    if (id != null) return id;
    id = UUID.randomUUID().toString();
    p.edit().putString("device_id", id).apply();
    return id;
  }

  static boolean sameOrigin(Uri left, Uri right) {
    // Scheme and host compare without case, and the first URI must carry no user info.
    if (left == null || right == null || left.getHost() == null || right.getHost() == null) return false;
    if (!String.valueOf(left.getScheme()).equalsIgnoreCase(String.valueOf(right.getScheme()))
      || !left.getHost().equalsIgnoreCase(right.getHost())
      || port(left) != port(right)
    ) return false;
    return left.getUserInfo() == null;
  }

  static int port(Uri uri) {
    int port = uri.getPort();
    if (port != -1) return port;
    String scheme = uri.getScheme();
    if ("https".equalsIgnoreCase(scheme)) return 443;
    if ("http".equalsIgnoreCase(scheme)) return 80;
    return -1;
  }

  // Trusted means the release origin, or the configured home in debuggable builds.
  static boolean trusted(Context ctx, Uri uri) {
    return uri != null && (
      sameOrigin(uri, Uri.parse(RELEASE_HOME))
        || (debuggable(ctx) && sameOrigin(uri, Uri.parse(home(ctx))))
    );
  }

  // Resolves a path or query against the home origin; a complete address is used
  // only when it passes the trusted-origin check, otherwise the fallback applies.
  static String link(Context ctx, String path, String fallback) {
    String home = home(ctx);
    String base = home.endsWith("/") ? home.substring(0, home.length() - 1) : home;
    if (path != null && !path.isEmpty()) {
      if (path.startsWith("/") && !path.startsWith("//")) return base + path;
      if (path.startsWith("?")) return base + "/" + path;
      if (trusted(ctx, Uri.parse(path))) return path;
    }
    return fallback == null ? home : base + fallback;
  }
}
