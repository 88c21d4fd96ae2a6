/*
 * Calls the app's own API and fetches images on a small worker pool, posting each result to the
 * main thread as a JSONObject whose _httpStatus field carries the HTTP status. request sends with
 * the current session snapshot. memberRequest and uploadProfileImage go through ownedRequest,
 * which first confirms through /api/me that the signed-in member is the expected account. Every
 * API call passes through call and callOnce: these pin URLs to ORIGIN, refuse redirects, cap body
 * size and return response headers to the session. close stops the pool and suppresses any
 * callback not yet delivered.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi implements AutoCloseable {
  static final String ORIGIN = "https://app.example";
  private interface Call {
    JSONObject run() throws Exception;
  }
  private interface OwnedCall {
    JSONObject run(NativeSession.Snapshot snapshot) throws Exception;
  }

  private final NativeSession session;
  /**
   * Shared by API calls and image fetches; at most three run at once and the rest queue.
   */
  private final ExecutorService network = Executors.newFixedThreadPool(3);
  /**
   * No cookie jar: cookies come only from the session snapshot. Redirects and automatic retries
   * are off, so a 3xx reaches callOnce and is rejected there.
   */
  private static final OkHttpClient API_CLIENT = new OkHttpClient.Builder()
      .cookieJar(CookieJar.NO_COOKIES)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(10, TimeUnit.SECONDS)
      .build();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The limit is in bytes: 8 << 20 is 8 MiB of decoded bitmaps, each entry counted by its
   * allocation size.
   */
  private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(8 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) {
      return value.getAllocationByteCount();
    }
  };
  /**
   * Volatile because close may set it while workers and the main thread read it.
   */
  private volatile boolean closed;

  NativeApi(Context context) { session = NativeSession.get(context); }

  void request(String method, String path, JSONObject body, String locale,
               Consumer<JSONObject> success, Consumer<String> failure) {
    execute(() -> call(method, path, body, locale, session.snapshot()), success, failure);
  }

  void memberRequest(String method, String path, String accountUserId, JSONObject body,
                     String locale, Consumer<JSONObject> success, Consumer<String> failure) {
    // Flags account deletion so ownedRequest accepts the signed-out state that a successful delete
    // leaves behind.
    boolean accountRemoval = "DELETE".equals(method) && "/api/member-auth/account".equals(path);
    ownedRequest(accountUserId, locale, accountRemoval, snapshot -> call(method, path,
        body, locale, snapshot), success, failure);
  }

  /** Uploads one JPEG image through the account-owned profile route. */
  void uploadProfileImage(String kind, String accountUserId, byte[] jpeg, String locale,
                          Consumer<JSONObject> success, Consumer<String> failure) {
    // Rejects before any network work: kind must be avatar or cover, and the payload 4 to
    // 2,500,000 bytes with the leading JPEG marker bytes. This failure callback runs
    // synchronously, unlike the posted ones.
    if (!("avatar".equals(kind) || "cover".equals(kind)) || jpeg == null || jpeg.length < 4
        || jpeg.length > 2_500_000 || (jpeg[0] & 0xff) != 0xff
        || (jpeg[1] & 0xff) != 0xd8 || (jpeg[2] & 0xff) != 0xff) {
      failure.accept("invalid_image");
      return;
    }
    ownedRequest(accountUserId, locale, false, snapshot -> call("POST",
        "/api/member-profile/image?kind=" + kind, jpeg, "image/jpeg", locale, snapshot),
        success, failure);
  }

  /**
   * Sends one member request from a short-lived instance that closes itself
   * once the request has finished.
   */
  static void lastWord(Context context, String method, String path, String userId,
                       JSONObject body, String locale) {
    // Uses the application context so the instance does not keep an Activity alive; either outcome
    // closes it.
    NativeApi residual = new NativeApi(context.getApplicationContext());
    residual.memberRequest(method, path, userId, body, locale,
        ignored -> residual.close(), ignored -> residual.close());
  }

  /** Runs the call only while the signed-in member is still the expected account. */
  private void ownedRequest(String accountUserId, String locale, boolean deletesAccount,
                            OwnedCall operation,
                            Consumer<JSONObject> success, Consumer<String> failure) {
    execute(() -> {
      NativeSession.Snapshot owner = session.snapshot();
      // No signed-in member at all is reported as the synthetic 409 session_changed.
      if (owner.member.isEmpty()) return sessionChanged();
      JSONObject me = call("GET", "/api/me", null, locale, owner);
      JSONObject user = me.optJSONObject("user");
      // Keep a 5xx distinct from a definitive identity change.
      if (me.optInt("_httpStatus") >= 500) return me;
      // A missing user, a different userId or a session replaced during the check all return
      // session_changed without running the operation.
      if (user == null || !accountUserId.equals(user.optString("userId"))
          || !session.current(owner)) return sessionChanged();
      JSONObject response = operation.run(owner);
      // A successful delete signs the member out, which would fail the current check below; only
      // this combination returns the response directly.
      if (deletesAccount && response.optBoolean("deleted")
          && session.snapshot().member.isEmpty()) return response;
      // Rechecked after the call so a result obtained for an account that was replaced meanwhile
      // is not delivered as success.
      return session.current(owner) ? response : sessionChanged();
    }, success, failure);
  }

  private void execute(Call call, Consumer<JSONObject> success, Consumer<String> failure) {
    // After close nothing is queued and neither callback ever runs.
    if (closed) return;
    network.execute(() -> {
      try {
        JSONObject value = call.run();
        // Callbacks run on the main thread and are dropped if close happened in between. Any
        // exception, including bad JSON, an off-origin URL or an oversized body, becomes the
        // single failure code "network".
        main.post(() -> { if (!closed) success.accept(value); });
      } catch (Exception error) {
        main.post(() -> { if (!closed) failure.accept("network"); });
      }
    });
  }

  private static JSONObject sessionChanged() throws JSONException {
    return new JSONObject().put("_httpStatus", 409).put("code", "session_changed");
  }

  private JSONObject call(String method, String path, JSONObject body, String locale,
                          NativeSession.Snapshot snapshot) throws Exception {
    return call(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
        "application/json; charset=UTF-8", locale, snapshot);
  }

  private JSONObject call(String method, String path, byte[] body, String contentType,
                          String locale, NativeSession.Snapshot snapshot) throws Exception {
    try {
      return callOnce(method, path, body, contentType, locale, snapshot);
    } catch (InterruptedIOException cancelled) {
      throw cancelled;
    } catch (IOException first) {
      if (!"GET".equals(method)) throw first;
      return callOnce(method, path, body, contentType, locale, snapshot);
    }
  }

  private JSONObject callOnce(String method, String path, byte[] body, String contentType,
                              String locale, NativeSession.Snapshot snapshot) throws Exception {
    URI uri = sameOrigin(path);
    // sameOrigin pins the host; this also confines calls to /api/, so a path like "/x" throws
    // before any request.
    if (!uri.getPath().startsWith("/api/")) throw new IOException("Invalid API path");
    // OkHttp refuses POST, PUT and PATCH without a body, so those get an empty one; other methods
    // send none.
    RequestBody requestBody = body == null
        ? (requestBodyRequired(method) ? RequestBody.create(new byte[0], null) : null)
        : RequestBody.create(body, MediaType.parse(contentType));
    Request.Builder request = new Request.Builder()
        .url(uri.toString())
        .method(method, requestBody)
        .header("User-Agent", "WuvenAndroid/1.2.0")
        .header("Accept", "application/json")
        .header("Accept-Language", locale)
        .header("X-Wuven-Locale", locale)
        .header("X-Wuven-App-Capabilities", "hosted-checkout-1,ai-memory-1");
    if (!snapshot.cookie.isEmpty()) request.header("Cookie", snapshot.cookie);
    if (!"GET".equals(method)) request.header("Origin", ORIGIN);
    if ("POST".equals(method) && "/api/wuwu-ai".equals(uri.getPath())) {
      // A new key for each attempt; call never repeats a POST, so each logical request sends
      // exactly one key.
      request.header("Idempotency-Key", UUID.randomUUID().toString());
    }
    int timeout = readTimeout(method, uri.getPath());
    // newBuilder shares the base client's connection pool while applying this path's read and
    // write timeout.
    try (Response response = API_CLIENT.newBuilder()
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .writeTimeout(timeout, TimeUnit.MILLISECONDS)
        .build()
        .newCall(request.build())
        .execute()) {
      int status = response.code();
      // 1xx and 3xx throw; 4xx and 5xx fall through and return their parsed body with the status,
      // so callers can read error codes.
      if (status < 200 || (status >= 300 && status < 400)) {
        throw new IOException("Unexpected redirect");
      }
      session.receive(snapshot, response.headers().toMultimap());
      ResponseBody responseBody = response.body();
      // Bodies over 2 MiB (2 << 20) abort with IOException.
      byte[] bytes = responseBody == null ? new byte[0] : read(responseBody.byteStream(), 2 << 20);
      JSONObject json = bytes.length == 0 ? new JSONObject()
          : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      // An empty body yields just {"_httpStatus": status}; a body that is not a JSON object throws
      // JSONException.
      return json.put("_httpStatus", status);
    }
  }

  private static boolean requestBodyRequired(String method) {
    return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
  }

  /** Read timeout in milliseconds for the given method and API path. */
  static int readTimeout(String method, String path) {
    if ("GET".equals(method)) {
      if ("/api/daily-insight".equals(path)) return 65_000;
      return 15_000;
    }
    if (!"POST".equals(method)) return 15_000;
    switch (path) {
      case "/api/wuwu-projects/conversation": return 130_000;
      case "/api/wuwu-projects/orders": return 195_000;
      case "/api/companion":
      case "/api/pet-park":
      case "/api/wuwu-ai":
      case "/api/maya/personal/interpret":
        return 65_000;
      case "/api/daily-tarot":
      case "/api/moon-oracle":
      case "/api/crystal-inspiration":
        return 45_000;
      default:
        break;
    }
    if (path.endsWith("/interpret")
        || path.matches("/api/chat/[A-Za-z0-9_-]{1,120}/assist")) {
      return 65_000;
    }
    return 15_000;
  }

  void image(ImageView target, String source, int sizePx, Runnable loaded) {
    image(target, source, sizePx, loaded, null);
  }

  void image(ImageView target, String source, int sizePx, Runnable loaded,
             Runnable fallback) {
    if (closed || source == null || source.isEmpty()) return;
    // The size is part of the key, so one source decoded at two sizes is cached twice.
    String key = source + "#" + sizePx;
    // The tag records which request the view now waits for; if the view is reused for another
    // source, the older result fails the posted tag check and is discarded.
    target.setTag(key);
    Bitmap cached = artwork.get(key);
    if (cached != null) {
      target.setImageBitmap(cached);
      // On a cache hit loaded runs synchronously, so it must not be null.
      loaded.run();
      return;
    }
    network.execute(() -> {
      Bitmap bitmap = null;
      try {
        bitmap = fetchImage(target, source, sizePx);
      } catch (Exception ignored) {}
      if (bitmap != null) artwork.put(key, bitmap);
      Bitmap result = bitmap;
      // Failure without a fallback posts nothing and the view keeps what it showed.
      if (result == null && fallback == null) return;
      main.post(() -> {
        if (closed || !key.equals(target.getTag())) return;
        if (result != null) {
          target.setImageBitmap(result);
          loaded.run();
        } else {
          fallback.run();
        }
      });
    });
  }

  private Bitmap fetchImage(ImageView target, String source, int sizePx) throws Exception {
    byte[] bytes;
    if (source.startsWith("asset:")) {
      String asset = source.substring("asset:".length());
      // Only lowercase names ending in .webp are opened, which also excludes path separators.
      if (!asset.matches("[a-z][a-z0-9-]{1,80}\\.webp")) return null;
      try (InputStream input = target.getContext().getAssets().open(asset)) {
        bytes = read(input, 3 << 20);
      }
    } else {
      URI uri = sameOrigin(source);
      String path = uri.getPath();
      // Non-API paths on ORIGIN are fetched as they are; under /api/ only the profile and shop
      // image routes followed by a UUID are allowed. No session cookie is sent.
      if (!path.startsWith("/api/")
          || path.matches("/api/(?:member-profile/image|shop/images)/"
              + "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
        HttpURLConnection connection = open(uri, 8000);
        try {
          connection.setRequestProperty("Accept", "image/*");
          // Anything but 200, including a redirect since following is off, yields no image.
          if (connection.getResponseCode() != 200) return null;
          bytes = read(connection.getInputStream(), 3 << 20);
        } finally {
          connection.disconnect();
        }
      } else {
        return null;
      }
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    // Reads only the header first and rejects unreadable images or ones above 24 million pixels
    // before allocating pixels.
    if (bounds.outWidth < 1 || bounds.outHeight < 1
        || (long) bounds.outWidth * bounds.outHeight > 24_000_000L) return null;
    BitmapFactory.Options decode = new BitmapFactory.Options();
    decode.inSampleSize = 1;
    // Doubles the sample size until the longer side fits: 1600 px with sizePx 300 goes 1600, 800,
    // 400, 200, ending at 8.
    while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > sizePx) {
      decode.inSampleSize *= 2;
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
  }

  static URI sameOrigin(String value) {
    // Relative values resolve against ORIGIN. Another host, a non-https scheme, a port other than
    // 443, or user info throws IllegalArgumentException.
    URI uri = URI.create(ORIGIN + "/").resolve(value);
    if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) {
      throw new IllegalArgumentException("Untrusted origin");
    }
    return uri;
  }

  private static HttpURLConnection open(URI uri, int timeout) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(timeout);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("User-Agent", "WuvenAndroid/1.2.0");
    return connection;
  }

  /**
   * Aborts with IOException as soon as the total would exceed maximum, and closes input either
   * way.
   */
  private static byte[] read(InputStream input, int maximum) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
         InputStream source = input) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = source.read(buffer)) != -1) {
        if (output.size() + read > maximum) throw new IOException("Response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Posted callbacks then see closed and return; shutdownNow interrupts running workers and drops
   * queued ones, and the image cache is emptied.
   */
  @Override public void close() {
    closed = true;
    network.shutdownNow();
    artwork.evictAll();
  }
}
