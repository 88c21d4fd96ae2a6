/*
 * Runs the seasonal holiday dressing on the native side. It fetches and compacts the season
 * answer, caches it in preferences, and turns the cache into per-effect switches that callers
 * check before adding decorations. It also supplies painted drawables and views (snow, garlands,
 * bulb strands, wreaths, baubles, ribbons, a flying sleigh) and room and cutout pictures. Network
 * work runs on one executor and bitmap decoding on another; results come back through callbacks
 * posted to MAIN, which update the static maps and flags. Animated views run only while shown,
 * with animations enabled and Battery Saver off. Pet lines come from a bundled book read once per
 * process.
 */
package vip.wuven.nativeapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vip.wuven.android.R;
import vip.wuven.android.Widgets;

/** Winter dressing, native side. */
final class NativeChristmas {
  /** Preferences holding the cached `/api/christmas` answer. */
  static final String STORE = "wuven_christmas";

  /** Preferences remembering the last line per voice, locale and category. */
  private static final String LINES = "wuven.native.christmas-lines";
  /**
   * Preference keys in STORE: SEASON holds the compacted JSON with its fetchedAt stamp, and ROOM
   * holds the holiday-room choice, which season() reads with a default of true.
   */
  private static final String SEASON = "season";
  private static final String ROOM = "room";
  /** Bundled tall and wide party room assets. */
  static final String PARTY_TALL = "room-xmas-party-mobile.webp";
  static final String PARTY_WIDE = "room-xmas-party-desktop.webp";
  /**
   * The downloaded room lives under this name in the cache directory; keepRoom writes a ".part"
   * sibling first and renames it over this file.
   */
  private static final String ROOM_FILE = "christmas-room-library.webp";
  private static final String ROOM_PATH = "/christmas/room-christmas-library.webp";
  /**
   * place() sets this tag on every view showing the library room, so other code can tell which
   * picture a view holds.
   */
  private static final String ROOM_TAG = "christmas:" + ROOM_PATH;

  /** Brass and oxblood styling tokens. */
  static final int BRASS        = 0xFFC9AB74;
  static final int BRASS_LIGHT  = 0xFFE6CF9C;
  static final int OXBLOOD      = 0xFF7B1E27;
  static final int OXBLOOD_DEEP = 0xFF561319;
  static final int BRASS_SOFT      = 0x24C9AB74;
  static final int RIM             = 0x66C9AB74;
  static final int PINE_800        = 0xFF163327;
  static final int PINE_900        = 0xFF10241B;
  static final int PINE_950        = 0xFF0B1712;
  static final int GLASS_INK       = 0x0010261D;
  static final int CANDLE          = 0xFFF2D8A0;
  static final int MUTED           = 0xFFC7CFC4;
  static final int INK             = 0xFFF5EEE0;
  static final int ON_PRIMARY      = 0xFFFBF4E7;
  static final int OXBLOOD_PRESSED = 0xFF8B2631;
  /** Pine needle greens, darkest to lightest. */
  private static final int[] GREENS = {0xFF0F2C21, 0xFF18402F, 0xFF245A43};

  /** At most one automatic refresh per ten minutes. */
  private static final long ASK_EVERY = 600_000L;
  /** How long a downloaded room picture stays fresh. */
  private static final long DAY = 86_400_000L;
  /**
   * MAIN posts every result back to the main looper. NETWORK runs season and room downloads one at
   * a time, and PICTURE serialises room decodes and cutouts. WAITING has weak keys, so a dropped
   * view waiting for the room does not stay in memory.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
  private static final ExecutorService PICTURE = Executors.newSingleThreadExecutor();
  private static final Map<ImageView, Boolean> WAITING = new WeakHashMap<>();
  /** Lifted cutouts, by resource, size and fade. */
  private static final Map<String, Bitmap> CUTOUTS = new HashMap<>();
  /** Callbacks awaiting a cutout still being made off the main thread. */
  private static final Map<String, List<Runnable>> CUTTING = new HashMap<>();

  /**
   * askedAt is the elapsedRealtime of the last attempt, asking guards one request in flight,
   * readingRoom guards one room decode, roomPicture is the decoded room shared by all views, and
   * partyBundled stays null until first checked.
   */
  private static OkHttpClient client;
  private static long askedAt;
  private static boolean asking;
  private static boolean readingRoom;
  private static Bitmap roomPicture;
  private static Boolean partyBundled;

  private NativeChristmas() {}

  /** One season, as the rules saw it. */
  static final class Season {
    /** Every true effect below implies this one. */
    final boolean live;
    /** Per-effect switches, each already honouring its flag. */
    final boolean snow;
    /**
     * Each switch needs live and a non-null atmosphere; room also needs festiveRoom and the user's
     * room preference.
     */
    final boolean palette;
    final boolean garland;
    final boolean festiveRoom;
    final boolean room;
    final boolean petOutfit;

    /**
     * Example: live true, atmosphere with snowfall and festiveRoom true, roomWanted false, gives
     * snow and festiveRoom on and room off. With live false, every switch is false whatever the
     * atmosphere says, which is how OFF is built.
     */
    Season(boolean live, JSONObject atmosphere, boolean roomWanted) {
      this.live = live;
      boolean on = live && atmosphere != null;
      snow = on && atmosphere.optBoolean("snowfall");
      palette = on && atmosphere.optBoolean("glassGlow");
      garland = on && atmosphere.optBoolean("headerAccent");
      festiveRoom = on && atmosphere.optBoolean("festiveRoom");
      room = festiveRoom && roomWanted;
      petOutfit = on && atmosphere.optBoolean("petEasterEgg");
    }

    /** A compact key of every effect, or "off". */
    String signature() {
      // Builds one character per effect in a fixed order. Example: live with only snow and garland
      // gives "ons-h---". The openingStyle flag kept by compact has no position here.
      return !live ? "off" : "on" + (snow ? 's' : '-') + (palette ? 'g' : '-')
          + (garland ? 'h' : '-') + (festiveRoom ? 'f' : '-') + (room ? 'r' : '-')
          + (petOutfit ? 'p' : '-');
    }

    /**
     * Built with live false and no atmosphere, so every switch is false and signature() is "off".
     */
    static final Season OFF = new Season(false, null, false);
  }

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  /** The stored season, valid until its own end. No cache reports off. */
  static Season season(Context context) {
    // An empty or missing entry, an answer that NativeChristmasRules.kept rejects by its fetchedAt
    // age, and malformed JSON all give OFF. Otherwise the season is live only when "active" is
    // true and endsAt has not passed. Example: active true with an end already behind now gives a
    // Season whose switches are all false.
    SharedPreferences preferences = store(context);
    String raw = preferences.getString(SEASON, "");
    if (raw == null || raw.isEmpty()) return Season.OFF;
    try {
      JSONObject cached = new JSONObject(raw);
      long answered = cached.optLong("fetchedAt", 0L);
      long now = System.currentTimeMillis();
      if (!NativeChristmasRules.kept(answered, now)) return Season.OFF;
      // A JSON null end is mapped to the empty string, which passed() treats as no end at all.
      boolean open = cached.optBoolean("active")
          && !passed(cached.isNull("endsAt") ? "" : cached.optString("endsAt", ""), now);
      return new Season(open, cached.optJSONObject("atmosphere"),
          preferences.getBoolean(ROOM, true));
    } catch (JSONException ignored) {
      return Season.OFF;
    }
  }

  /** The holiday-room preference. Turning it off drops the shown picture. */
  static void wantRoom(Context context, boolean on) {
    // apply() writes asynchronously. Dropping roomPicture when turning the room off makes the next
    // showLibrary decode from disk again.
    store(context).edit().putBoolean(ROOM, on).apply();
    if (!on) roomPicture = null;
  }

  /** Whether the end instant has passed; an unreadable end counts as not passed. */
  private static boolean passed(String endsAt, long now) {
    // Tries a UTC instant ending in Z first, then a form with an explicit offset. Text that
    // neither parser reads returns false, so the season stays open rather than closing early.
    if (endsAt == null || endsAt.isEmpty()) return false;
    try {
      return now >= Instant.parse(endsAt).toEpochMilli();
    } catch (RuntimeException ignored) {
      try {
        return now >= OffsetDateTime.parse(endsAt).toInstant().toEpochMilli();
      } catch (RuntimeException alsoIgnored) {
        return false;
      }
    }
  }

  /**
   * Asks `/api/christmas` off the main thread, at most once per
   * [ASK_EVERY] unless forced, caches the answer and then calls
   * [host.seasonRead] on the main thread.
   */
  static void refresh(NativeActivity host, boolean force) {
    // elapsedRealtime is monotonic, so changing the wall clock cannot bypass or stall the
    // throttle.
    long now = SystemClock.elapsedRealtime();
    if (asking) return;
    // Example: askedAt 1,000,000 and now 1,300,000 differ by 300,000 ms, under ASK_EVERY, so an
    // unforced call returns. askedAt 0 means never asked, so the first call always goes out.
    if (!force && askedAt != 0L && now - askedAt < ASK_EVERY) return;
    asking = true;
    // askedAt is stamped before the request, so a failed request also counts towards the
    // ten-minute throttle.
    askedAt = now;
    Context appContext = host.getApplicationContext();
    // The background task holds only the application context and a weak reference, so a pending
    // request does not keep the activity alive.
    WeakReference<NativeActivity> ref = new WeakReference<>(host);
    NETWORK.execute(() -> {
      try {
        // fetchedAt uses wall-clock time because season() passes it to NativeChristmasRules.kept
        // together with System.currentTimeMillis().
        JSONObject season = ask().put("fetchedAt", System.currentTimeMillis());
        String cached = store(appContext).getString(SEASON, "");
        // The old entry is read before it is overwritten, so the comparison sees the previous
        // answer.
        boolean effectsChanged = !sameSeason(cached, season);
        store(appContext).edit().putString(SEASON, season.toString()).apply();
        // Widgets repaint only when an effect changed.
        if (effectsChanged) Widgets.refreshAll(appContext);
        // The room is downloaded only when it is dressed and not bundled.
        if (season(appContext).room && !partyBundled(appContext) && keepRoom(appContext)) {
          MAIN.post(() -> { if (!WAITING.isEmpty()) readRoom(appContext); });
        }
      } catch (Exception ignored) {
        // Offline keeps the last read season; never fatal.
      }
      // Posted on success and failure alike, so asking is always reset on the main thread.
      // seasonRead is skipped when the activity is gone or destroyed.
      MAIN.post(() -> {
        asking = false;
        NativeActivity target = ref.get();
        if (target != null && !target.isDestroyed()) target.seasonRead();
      });
    });
  }

  /** Whether the active flag and every effect flag of [remote] match the stored [cached] season. */
  private static boolean sameSeason(String cached, JSONObject remote) {
    // A missing or unreadable cache parses as an empty object, so all its flags read false. A
    // first answer with every flag false still counts as the same season. endsAt and fetchedAt are
    // not compared, so a new end alone does not repaint widgets.
    JSONObject was;
    try {
      was = new JSONObject(cached == null || cached.isEmpty() ? "{}" : cached);
    } catch (JSONException ignored) {
      was = new JSONObject();
    }
    if (was.optBoolean("active") != remote.optBoolean("active")) return false;
    JSONObject wasAtmosphere = was.optJSONObject("atmosphere");
    JSONObject isAtmosphere = remote.optJSONObject("atmosphere");
    for (String effect : FLAGS) {
      boolean before = wasAtmosphere != null && wasAtmosphere.optBoolean(effect);
      boolean after = isAtmosphere != null && isAtmosphere.optBoolean(effect);
      if (before != after) return false;
    }
    return true;
  }

  /**
   * The one list of effect flags: compact keeps exactly these and sameSeason compares exactly
   * these.
   */
  private static final String[] FLAGS = {
      "snowfall", "glassGlow", "headerAccent", "festiveRoom", "openingStyle", "petEasterEgg"
  };

  /** Fetches and compacts the season; runs off the main thread. */
  private static JSONObject ask() throws IOException {
    // The URL comes from NativeApi.sameOrigin, so the season comes from the app's own origin.
    Request request = new Request.Builder()
        .url(NativeApi.sameOrigin("/api/christmas").toString())
        .header("User-Agent", "WuvenAndroid/1.2.0")
        .header("Accept", "application/json")
        .build();
    // try-with-resources closes the response and its body on every path, including the early
    // returns.
    try (Response response = client().newCall(request).execute()) {
      int status = response.code();
      // A 4xx is cached as a real answer with active false and every flag false, which turns the
      // dressing off. Any other non-200 status, including a 3xx since redirects are not followed,
      // throws, and the previous cache stays in place.
      if (status >= 400 && status < 500) return compact("{}");
      if (status != 200) throw new IOException("Season unavailable: " + status);
      ResponseBody body = response.body();
      if (body == null) return compact("{}");
      // read() caps the body at 512 KiB and throws IOException beyond that, which refresh()
      // swallows, keeping the old cache.
      String text = new String(read(body.byteStream(), 512 * 1024), StandardCharsets.UTF_8);
      try {
        return compact(text);
      } catch (JSONException unreadable) {
        // A malformed answer reads as no season.
        return compact("{}");
      }
    } catch (JSONException malformed) {
      // Turns a JSONException that escapes the fallback compacts into the IOException that callers
      // expect.
      throw new IOException(malformed);
    }
  }

  /** Keeps only what the app reads: the active flag, the effect flags and the end time. */
  static JSONObject compact(String source) throws JSONException {
    // Example: {"active":true,"config":{"atmosphere":{"snowfall":true},"endsAt":"..."}} becomes
    // {"active":true,"atmosphere":{snowfall true and the other five flags false},"endsAt":"..."}.
    // A missing config leaves every flag false. Text that is not a JSON object throws
    // JSONException.
    JSONObject whole = new JSONObject(source);
    JSONObject config = whole.optJSONObject("config");
    JSONObject atmosphere = config == null ? null : config.optJSONObject("atmosphere");
    JSONObject kept = new JSONObject();
    for (String flag : FLAGS) kept.put(flag, atmosphere != null && atmosphere.optBoolean(flag));
    JSONObject out = new JSONObject()
        .put("active", whole.optBoolean("active"))
        .put("atmosphere", kept);
    // The end is kept so a stale answer stops dressing once it passes.
    Object endsAt = config == null ? null : config.opt("endsAt");
    // Only a string end is kept; a number or a JSON null is dropped, and season() then treats the
    // season as having no end.
    if (endsAt instanceof String) out.put("endsAt", endsAt);
    return out;
  }

  /**
   * synchronized so that concurrent first calls share one client. Cookies are not stored, and
   * redirects are not followed, so a 3xx reaches the caller as its own status.
   */
  private static synchronized OkHttpClient client() {
    if (client == null) {
      client = new OkHttpClient.Builder()
          .cookieJar(CookieJar.NO_COOKIES)
          .followRedirects(false)
          .followSslRedirects(false)
          .connectTimeout(10, TimeUnit.SECONDS)
          .readTimeout(15, TimeUnit.SECONDS)
          .build();
    }
    return client;
  }

  /**
   * The size check runs before each write. Example with a 512 KiB limit: after 520,000 bytes,
   * another full 8,192-byte chunk would exceed 524,288, so it throws. The source stream is closed
   * on return and on failure.
   */
  private static byte[] read(InputStream source, int limit) throws IOException {
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8_192];
      int size;
      while ((size = input.read(chunk)) != -1) {
        if (output.size() + size > limit) throw new IOException("Response too large");
        output.write(chunk, 0, size);
      }
      return output.toByteArray();
    }
  }

  private static File roomFile(Context context) {
    return new File(context.getCacheDir(), ROOM_FILE);
  }

  /**
   * Downloads the room when it is absent or older than a day; true when
   * a new picture was stored. A failure keeps whatever is on disk.
   */
  private static boolean keepRoom(Context context) {
    // Freshness comes from the file's modification time. Example: a file written 23 hours ago is
    // kept and no request is made; at 25 hours it is fetched again.
    File file = roomFile(context);
    if (file.isFile() && System.currentTimeMillis() - file.lastModified() < DAY) return false;
    Request request = new Request.Builder()
        .url(NativeApi.sameOrigin(ROOM_PATH).toString())
        .header("User-Agent", "WuvenAndroid/1.2.0")
        .header("Accept", "image/webp,image/*")
        .build();
    try (Response response = client().newCall(request).execute()) {
      ResponseBody body = response.body();
      // A non-200 answer or a missing body leaves the file on disk as it is.
      if (response.code() != 200 || body == null) return false;
      // The body is capped at 3 MiB; a larger picture throws, the catch below returns false, and
      // the old file stays.
      byte[] bytes = read(body.byteStream(), 3 * 1024 * 1024);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Reads only the header. Bytes that do not decode leave outWidth and outHeight non-positive,
      // so the size check below rejects them.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // Accepts only pictures at least 64 px on each side and at most 24,000,000 pixels; the long
      // cast keeps the product from overflowing int.
      if (bounds.outWidth < 64 || bounds.outHeight < 64
          || (long) bounds.outWidth * bounds.outHeight > 6000L * 4000L) return false;
      // Writing a ".part" file and renaming it means roomFile is replaced in one step rather than
      // written in place. A failed rename returns false.
      File part = new File(context.getCacheDir(), ROOM_FILE + ".part");
      try (FileOutputStream output = new FileOutputStream(part)) { output.write(bytes); }
      return part.renameTo(file);
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Whether both party room assets are bundled; checked once per run. */
  static boolean partyBundled(Context context) {
    // The result is cached in a static field, so assets added later in the same process are not
    // seen. Both names must be in the asset root; one alone counts as not bundled.
    if (partyBundled == null) {
      boolean present = false;
      try {
        String[] names = context.getAssets().list("");
        present = names != null && Arrays.asList(names).containsAll(
            Arrays.asList(PARTY_TALL, PARTY_WIDE));
      } catch (IOException ignored) {
        // An unreadable asset root counts as not bundled.
      }
      partyBundled = present;
    }
    return partyBundled;
  }


  /**
   * The holiday room: the bundled party picture when present, otherwise
   * the downloaded library room, with [fallback] while none is on file.
   */
  static void showRoom(NativeActivity host, ImageView target, boolean wide, Runnable fallback) {
    // When bundled, the activity's own loader shows the asset at up to 1600 px, and the view
    // leaves WAITING so a later library decode cannot overwrite it.
    if (partyBundled(host)) {
      // Loaded through the activity's image loader, so the view leaves the library queue.
      WAITING.remove(target);
      host.loadImage(target, "asset:" + (wide ? PARTY_WIDE : PARTY_TALL), 1600);
      return;
    }
    showLibrary(target, fallback);
  }

  /**
   * The library holiday room for one container. The shared picture is
   * used when already read; otherwise the view waits for it, and
   * [fallback] runs when no cached library room exists at all.
   */
  private static void showLibrary(ImageView target, Runnable fallback) {
    // The field is read once into a local so the null check and place() use the same bitmap.
    Bitmap shared = roomPicture;
    if (shared != null) {
      place(target, shared);
      return;
    }
    Context context = target.getContext().getApplicationContext();
    // The view is registered before readRoom runs, so the decode finds it when it finishes.
    WAITING.put(target, Boolean.TRUE);
    // fallback runs synchronously, only when no file is on disk. The view still stays registered,
    // so a later download and decode replaces the fallback.
    if (!roomFile(context).isFile()) fallback.run();
    readRoom(context);
  }

  /**
   * With readingRoom set, later calls return at once and their views are served by the decode
   * already running. The flag is cleared on the main thread when that decode finishes.
   */
  private static void readRoom(Context context) {
    if (readingRoom) return;
    readingRoom = true;
    File file = roomFile(context);
    PICTURE.execute(() -> {
      Bitmap room = null;
      if (file.isFile()) {
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        BitmapFactory.Options measure = new BitmapFactory.Options();
        measure.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), measure);
        // Example: a 4000×3000 file gives longest 4000. The loop goes 4000 > 1600 to size 2, 2000
        // > 1600 to size 4, then 1000 stops it, so the decode is about 1000×750.
        int longest = Math.max(measure.outWidth, measure.outHeight);
        // Halved until the longer side is at most 1600 px.
        while (longest / decode.inSampleSize > 1600) decode.inSampleSize *= 2;
        // outWidth stays non-positive when the header cannot be read, so an unreadable file yields
        // no bitmap.
        if (measure.outWidth > 0) room = BitmapFactory.decodeFile(file.getPath(), decode);
      }
      Bitmap picture = room;
      MAIN.post(() -> {
        readingRoom = false;
        // When nothing was decoded, the waiting views stay registered and keep their fallback
        // until a later readRoom succeeds.
        if (picture == null) return;
        roomPicture = picture;
        // The keys are copied because place() removes each view from WAITING while the loop runs;
        // a null key can appear once the weak map has cleared it.
        for (ImageView view : new ArrayList<>(WAITING.keySet())) {
          if (view != null) place(view, picture);
        }
        WAITING.clear();
      });
    });
  }

  private static void place(ImageView target, Bitmap picture) {
    // Removing the view first keeps a later room decode from placing the picture on it again.
    WAITING.remove(target);
    // Tags the view with the room it shows.
    target.setTag(ROOM_TAG);
    target.setImageBitmap(picture);
    // Only a view whose context is the activity itself notifies it of the new backdrop.
    if (target.getContext() instanceof NativeActivity) {
      ((NativeActivity) target.getContext()).backdropChanged();
    }
  }

  /** Oxblood button fill with a darker pressed state. */
  static Drawable primaryFill(NativeActivity context, int radius) {
    // The pressed state goes in before the empty catch-all state; StateListDrawable picks the
    // first match, so the reverse order would never show the pressed fill.
    StateListDrawable states = new StateListDrawable();
    states.setExitFadeDuration(140);
    states.addState(new int[] {android.R.attr.state_pressed},
        button(context, radius, OXBLOOD_PRESSED, 0xFF6B1A22));
    states.addState(new int[] {}, button(context, radius, OXBLOOD, OXBLOOD_DEEP));
    return states;
  }

  private static GradientDrawable button(NativeActivity context, int radius, int top, int bottom) {
    GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {top, bottom});
    // A 1 px floor keeps the brass edge visible on low-density screens where 1 dp rounds to 0.
    shape.setCornerRadius(context.dp(radius));
    shape.setStroke(Math.max(1, context.dp(1)), NativeTheme.alpha(BRASS, 0.34));
    return shape;
  }

  /** Whether the system has animations turned off. */
  static boolean still() {
    // Reads the global animator setting, which turns off when the system animation scale is zero.
    return !ValueAnimator.areAnimatorsEnabled();
  }

  /** Battery Saver also stills the moving decorations. */
  static boolean saving(Context context) {
    PowerManager power = context.getSystemService(PowerManager.class);
    return power != null && power.isPowerSaveMode();
  }

  /**
   * The sleigh flying over a card when the season asks for a header
   * accent. Off-season it is simply absent.
   */
  static void skyOver(NativeActivity host, View card) {
    // Does nothing unless the season's garland switch is on and the card's parent is a
    // FrameLayout. The Sky is added to that parent after the card, so it draws on top of it.
    if (!host.season().garland || !(card.getParent() instanceof FrameLayout)) return;
    FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, host.dp(58), Gravity.TOP);
    place.topMargin = host.dp(14);
    ((FrameLayout) card.getParent()).addView(new Sky(host), place);
  }

  /** A sleigh and its reindeer crossing the header when the rules call a flight, trailing sparks. */
  static final class Sky extends View {
    /** Flight time already watched, carried across views. */
    private static long seen;
    /**
     * Static, so every Sky view shares one flight clock; a new header continues the current cycle
     * instead of restarting it.
     */
    private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path reindeer = new Path();
    private final Path sleigh = new Path();
    private final Path gifts = new Path();
    private final Path rein = new Path();
    /**
     * One Runnable instance, so removeCallbacks can cancel a wake that schedule() posted.
     */
    private final Runnable wake = this::postInvalidateOnAnimation;
    private final float unit;
    private final float scale;
    private final int deer;
    private final Paint stroke;
    private final Paint sleighPaint;
    private final Paint runner;
    private boolean shown;
    private boolean inFront = true;
    /** Uptime when the clock last started running; negative while paused. */
    private long since = -1L;

    /**
     * deer is three on screens at least 600 dp wide and two otherwise, which changes the length of
     * the whole group in onDraw.
     */
    Sky(NativeActivity context) {
      super(context);
      unit = NativeChristmas.density(context);
      scale = unit * 0.95f;
      deer = context.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      stroke = line(BRASS_LIGHT, 0.85f);
      sleighPaint = line(BRASS, 0.9f);
      runner = line(INK, 0.8f);
      spark.setColor(CANDLE);
      drawReindeer(reindeer);
      drawSleigh(sleigh, gifts);
    }

    /**
     * The soft dark shadow layer sets each stroke off from the backdrop.
     */
    private Paint line(int color, float width) {
      Paint paint = NativeChristmas.needle(width, color);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setShadowLayer(1.3f, 0f, 0.35f, 0x73040A07);
      return paint;
    }

    /** One reindeer outline in design units, 34 wide. */
    private static void drawReindeer(Path path) {
      path.moveTo(11f, 9f);
      path.quadTo(20f, 6.5f, 29f, 8.5f);
      path.quadTo(33f, 10f, 30.5f, 13.5f);
      path.quadTo(21f, 15.5f, 12f, 13.5f);
      path.quadTo(9f, 12f, 11f, 9f);
      path.moveTo(12.5f, 9.2f);
      path.quadTo(10f, 6f, 8.5f, 4f);
      path.moveTo(10.5f, 12.6f);
      path.quadTo(8f, 9f, 6f, 6.2f);
      path.moveTo(8.5f, 4f);
      path.quadTo(5f, 3.6f, 2.5f, 5.2f);
      path.quadTo(4f, 6.6f, 6f, 6.2f);
      path.moveTo(8.4f, 4.2f);
      path.lineTo(10.4f, 2.9f);
      path.moveTo(7.6f, 3.8f);
      path.quadTo(8.5f, 0.5f, 12f, -1.6f);
      path.moveTo(9.1f, 1.4f);
      path.lineTo(8.3f, -0.9f);
      path.moveTo(10.6f, -0.1f);
      path.lineTo(10.4f, -2.5f);
      path.moveTo(6.8f, 3.9f);
      path.quadTo(6.4f, 1f, 8.4f, -1.1f);
      path.moveTo(6.9f, 1.8f);
      path.lineTo(5.2f, 0.5f);
      path.moveTo(12.5f, 13.6f);
      path.quadTo(9.5f, 15.2f, 8f, 16.8f);
      path.lineTo(6.2f, 16.3f);
      path.moveTo(14.6f, 14f);
      path.quadTo(12.5f, 16f, 11f, 18f);
      path.moveTo(27.2f, 14f);
      path.quadTo(30f, 15.4f, 31.6f, 16.9f);
      path.lineTo(33.4f, 16.6f);
      path.moveTo(29.4f, 12.8f);
      path.quadTo(31.8f, 13.4f, 34f, 14.6f);
      path.moveTo(30.6f, 9.8f);
      path.lineTo(32.6f, 8.8f);
    }

    /** The sleigh body and the gift sack on it, in design units. */
    private static void drawSleigh(Path body, Path load) {
      body.moveTo(5f, 14f);
      body.lineTo(25f, 14f);
      body.quadTo(30f, 14f, 30f, 9f);
      body.quadTo(30f, 4.5f, 26.5f, 5f);
      body.quadTo(24.5f, 5.5f, 24f, 9.4f);
      body.lineTo(11f, 9.6f);
      body.quadTo(8.5f, 7f, 5.6f, 8.5f);
      body.quadTo(3f, 10.5f, 5f, 14f);
      body.close();
      body.addCircle(5.6f, 9.7f, 1f, Path.Direction.CW);
      body.moveTo(7f, 14f);
      body.lineTo(6.4f, 17.4f);
      body.moveTo(23f, 14f);
      body.lineTo(23.6f, 17.4f);
      load.moveTo(14.2f, 9.6f);
      load.quadTo(14.8f, 3.6f, 19.4f, 3.8f);
      load.quadTo(23f, 4.3f, 22.6f, 9.5f);
      load.moveTo(17.6f, 3.9f);
      load.lineTo(18.6f, 2.4f);
    }

    /**
     * Attaching, detaching, visibility and window focus all go through settle(), which starts or
     * pauses the shared clock.
     */
    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      settle();
    }

    @Override protected void onDetachedFromWindow() {
      // shown is cleared before settle() so the detached view pauses and folds its time into seen.
      shown = false;
      settle();
      super.onDetachedFromWindow();
    }

    @Override public void onVisibilityAggregated(boolean onScreen) {
      super.onVisibilityAggregated(onScreen);
      shown = onScreen;
      settle();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // A window that is not VISIBLE pauses the clock even when the view itself reports it is
      // shown.
      inFront = visibility == View.VISIBLE;
      settle();
    }

    /** Flight time watched so far, including the current run. */
    private long clock() {
      // Example: seen 5,000 ms and a run started at uptime 100,000, read at 103,000, gives 8,000
      // ms. While paused, since is negative and the result is just seen.
      return seen + (since >= 0L ? SystemClock.uptimeMillis() - since : 0L);
    }

    /**
     * Running is encoded as since >= 0, so the early return skips work when nothing changed.
     * Starting records the uptime and schedules the next flight. Stopping adds the elapsed run to
     * seen, marks the clock paused and redraws blank.
     */
    private void settle() {
      boolean wanted = shown && inFront && isAttachedToWindow()
          && !NativeChristmas.still() && !NativeChristmas.saving(getContext());
      if (wanted == (since >= 0L)) return;
      NativeChristmas.MAIN.removeCallbacks(wake);
      if (wanted) {
        since = SystemClock.uptimeMillis();
        schedule();
        return;
      }
      seen = clock();
      since = -1L;
      invalidate();
    }

    /** Draws now when a flight is due, otherwise wakes up when the next one starts. */
    private void schedule() {
      // NativeChristmasRules.untilFlight returns milliseconds until the next flight on the shared
      // clock; zero or less means a flight is under way, so a frame is drawn at once.
      long wait = NativeChristmasRules.untilFlight(clock());
      // A wake still queued from earlier is cancelled, so only one is pending at a time.
      NativeChristmas.MAIN.removeCallbacks(wake);
      if (wait <= 0L) {
        postInvalidateOnAnimation();
        return;
      }
      NativeChristmas.MAIN.postDelayed(wake, wait);
    }

    @Override protected void onDraw(Canvas canvas) {
      // A paused clock draws nothing. When motion becomes disallowed mid-flight, settle() pauses
      // the clock and the sleigh disappears.
      if (since < 0L) return;
      if (NativeChristmas.still() || NativeChristmas.saving(getContext())) {
        settle();
        return;
      }
      // flight is the position through the current flight from 0 to 1; negative means between
      // flights, so a wake is scheduled and nothing is drawn.
      float flight = NativeChristmasRules.flight(clock());
      if (flight < 0f) {
        schedule();
        return;
      }
      float width = getWidth();
      float height = getHeight();
      // Reindeer and sleigh are each 34 design units wide. Example: two deer give 102 units, times
      // scale in pixels.
      float length = (deer * 34 + 34) * scale;
      // Right to left across the view, easing a little towards the end.
      float left = unit * 8f + width
          - (0.7f * flight + flight * flight * (3f - flight * 2f) * 0.3f) * (width + 16f * unit + length);
      // Position fraction p = 0.7·f + 0.3·smoothstep(f). At f = 0, left is width + 8 dp, just off
      // the right edge; at f = 1 it is −8 dp − length, fully off the left. At f = 0.5, p is 0.5.
      float rest = 1f - flight;
      // The height arc starts 16 dp down at f = 0, rises to 3 dp at f = 0.5 and ends at 6 dp,
      // clamped so 20 design units of sleigh fit in the view.
      float top = Math.min(height - scale * 20f,
          6f * unit + 10f * rest * unit - (float) Math.sin(flight * Math.PI) * 8f * unit) + scale * 3f;
      // Fades in and out over the first and last 8% of the flight.
      int alpha = Math.round(Math.max(0f, Math.min(1f, Math.min(flight / 0.08f, rest / 0.08f))) * 235f);
      // Example: f = 0.04 gives 0.04 / 0.08 = 0.5, so alpha is 118; from 8% to 92% of the flight
      // it stays at 235.
      double seconds = SystemClock.uptimeMillis() / 1000.0;
      // Sparks begin at the trailing end of the group and extend to its right, behind the
      // right-to-left motion.
      float tail = length + left;
      // Twelve sparks 6.5 design units apart bob on a sine wave. Each is dimmer and smaller than
      // the one before it, and twinkle ranges from 0.1 to 1.0.
      for (int i = 0; i < 12; i++) {
        float sx = 6.5f * i * scale + tail;
        float sy = top + ((float) Math.sin(0.9 * i + 2.4 * seconds) * 2.2f + 11f) * scale;
        double twinkle = Math.sin(6.0 * seconds + 1.7 * i) * 0.45 + 0.55;
        spark.setAlpha((int) Math.round(alpha * 0.5 * (1.0 - i / 12.0) * twinkle));
        canvas.drawCircle(sx, sy, (1.1f - i * 0.04f) * scale, spark);
      }
      canvas.save();
      canvas.translate(left, top);
      canvas.scale(scale, scale);
      stroke.setAlpha(alpha);
      sleighPaint.setAlpha(alpha);
      runner.setAlpha(alpha);
      // The sleigh sits behind the last reindeer, two units past the deer's combined width.
      float behind = deer * 34 + 2;
      double turn = seconds * 2.0 * Math.PI;
      float bob = (float) Math.sin(0.8 * turn) * 0.4f;
      rein.reset();
      rein.moveTo(10.5f, 9.5f);
      // The rein runs from the first reindeer's body to the sleigh front; its end follows the
      // sleigh's bob so the two stay joined.
      rein.quadTo((10.5f + behind + 5f) / 2f, 13.5f, 5f + behind, 9.8f + bob);
      canvas.drawPath(rein, runner);
      for (int i = 0; i < deer; i++) {
        float gallop = (float) Math.sin(1.6 * turn + i * 1.3) * 0.9f;
        canvas.save();
        // Each reindeer is offset one outline width further back with its own gallop phase, so the
        // team does not move in step.
        canvas.translate(i * 34, gallop + i * 0.6f);
        canvas.drawPath(reindeer, stroke);
        canvas.restore();
      }
      canvas.save();
      canvas.translate(behind, bob);
      canvas.drawPath(sleigh, sleighPaint);
      canvas.drawPath(gifts, stroke);
      canvas.drawLine(2.5f, 17.4f, 27f, 17.4f, runner);
      canvas.drawArc(-0.2f, 14.6f, 4.8f, 19.4f, 90f, 180f, false, runner);
      canvas.restore();
      canvas.restore();
      // Requests the next frame for as long as a flight is being drawn; between flights,
      // schedule() takes over.
      postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      // Always false, so touches pass through the sleigh to the card beneath.
      return false;
    }
  }

  /** Whether the dressing should show at all right now. */
  static boolean dressed(NativeActivity context) {
    // Reads the activity theme's christmas switch, not the cached Season, so the two can disagree.
    return context.theme().christmas;
  }

  /** Snow settled on the upper edge of a surface; a no-op off-season. */
  static void snowOn(View view, NativeActivity context, float cornerDp, int seed) {
    // A view that already has a foreground keeps it; the caller's seed fixes the drift shape for
    // that surface.
    if (!dressed(context) || view.getForeground() != null) return;
    view.setForeground(new SnowCap(context, cornerDp, seed));
  }

  /** A small pine sprig leading a title. */
  static void sprigBefore(TextView view, NativeActivity context) {
    if (!dressed(context)) return;
    view.setCompoundDrawablesRelativeWithIntrinsicBounds(new Sprig(context), null, null, null);
    // Padding is applied only when the sprig is added, so undressed titles keep their usual
    // spacing.
    view.setCompoundDrawablePadding(context.dp(6));
  }

  /** A card centred inside a pine wreath. */
  static FrameLayout wreathed(NativeActivity context, View card, int diameter) {
    FrameLayout wrap = new FrameLayout(context);
    // The card sits inside the ring.
    int plaque = diameter - context.dp(14);
    // The card is 14 dp smaller than the wreath's diameter and centred, so it sits inside the
    // green ring.
    wrap.addView(card, new FrameLayout.LayoutParams(plaque, plaque, Gravity.CENTER));
    wrap.setForeground(new Wreath(context));
    return wrap;
  }

  /** A garland in shelf mode. */
  static Garland mantel(Context context) {
    Garland shelf = new Garland(context);
    // build() reads shelf when the bough is first painted, so it must be set before the first
    // draw.
    shelf.shelf = true;
    return shelf;
  }

  /** Baubles hanging from a card's top edge; a no-op off-season. */
  static void baublesOn(View view, NativeActivity context, float[]... all) {
    if (!dressed(context) || view.getForeground() != null) return;
    // Like snowOn, skipped when a foreground is already set or the theme is undressed.
    view.setForeground(new Baubles(context, all));
  }

  /**
   * Brass baubles on threads from the top edge; each entry is
   * {dp from the right edge, thread length in dp}. The first is larger.
   */
  static final class Baubles extends Still {
    private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ball = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float unit;
    private final float[][] hang;
    private final Paint thread;
    private final Paint rim;

    Baubles(Context context, float[][] hang) {
      unit = NativeChristmas.density(context);
      this.hang = hang;
      thread = NativeChristmas.needle(0.6f * unit, NativeTheme.alpha(BRASS, 0.7));
      rim = NativeChristmas.needle(0.5f * unit, 0x40000000);
      cap.setColor(BRASS_LIGHT);
      shine.setColor(NativeTheme.alpha(0xFFFFFF, 0.55));
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      for (int i = 0; i < hang.length; i++) {
        float[] at = hang[i];
        // Example entry {12, 6}: the thread hangs 12 dp in from the right edge and its cap starts
        // 6 dp below the top. The ball centre lies 1.5 dp plus the radius below the cap; the first
        // ball has radius 5 dp, the rest 4.2 dp.
        float x = bounds.right - at[0] * unit;
        float radius = (i == 0 ? 5f : 4.2f) * unit;
        float top = bounds.top;
        float hook = top + at[1] * unit;
        float cy = unit * 1.5f + hook + radius;
        canvas.drawLine(x, top, x, hook, thread);
        canvas.drawRoundRect(x - 1.2f * unit, hook, x + 1.2f * unit, hook + 1.8f * unit,
            0.4f * unit, 0.4f * unit, cap);
        // A new gradient is built on every draw, since it depends on each ball's position within
        // the current bounds.
        ball.setShader(new RadialGradient(x - 0.35f * radius, cy - 0.4f * radius, radius * 1.3f,
            new int[] {0xFFFFF3D6, BRASS_LIGHT, BRASS, 0xFF6F5631},
            new float[] {0f, 0.22f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, cy, radius, ball);
        canvas.drawCircle(x, cy, radius, rim);
        canvas.drawOval(x - 0.55f * radius, cy - 0.62f * radius, x - 0.15f * radius,
            cy - 0.38f * radius, shine);
      }
    }
  }

  /** Snow piled along the upper edge of a surface. */
  static final class SnowCap extends Still {
    private final Paint snow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gleam;
    private final float unit;
    private final float corner;
    private final int seed;
    private Path cap;
    private Path under;
    private float top;
    private float gleamFrom;
    private float gleamTo;

    SnowCap(Context context, float cornerDp, int seed) {
      unit = NativeChristmas.density(context);
      corner = cornerDp * unit;
      this.seed = seed;
      shade.setColor(0x38040A07);
      gleam = NativeChristmas.needle(0.6f * unit, NativeTheme.alpha(0xFFFFFF, 0.72));
    }

    @Override protected void onBoundsChange(Rect bounds) {
      // Cleared first, so bounds too narrow for a drift leave nothing to draw.
      cap = null;
      // The inset keeps the drift off the rounded corners.
      float inset = Math.max(corner * 0.72f, 6 * unit);
      // Example: a cornerDp of 32 gives corner 32 dp and an inset of max(23.04, 6) = 23.04 dp
      // from each side.
      float from = bounds.left + inset;
      float to = bounds.right - inset;
      float width = to - from;
      // Surfaces whose span between insets is under 12 dp get no snow.
      if (width < 12 * unit) return;
      top = bounds.top;
      // Seeding with the caller's seed makes the drift repeat exactly for the same width.
      Random random = new Random(seed);
      // About one bump per 7 dp, never fewer than three. Example: a 140 dp span gives 20 bumps and
      // 21 crown points.
      int bumps = Math.max(3, Math.round(width / (7 * unit)));
      float[] crown = new float[bumps + 1];
      float[] height = new float[bumps + 1];
      for (int i = 0; i <= bumps; i++) {
        float at = (float) i / bumps;
        // Thinner towards both ends.
        float fade = Math.min(1f, Math.min(at, 1f - at) / 0.14f);
        // fade rises from 0 at each end to 1 at 14% in, smoothstepped. Heights run from 1.6 to 4.3
        // dp below the top, scaled down to 30% at the ends.
        fade = fade * fade * (3f - 2f * fade);
        crown[i] = from + at * width;
        height[i] = top + (1.6f + random.nextFloat() * 2.7f) * unit
            * (0.3f + 0.7f * fade);
      }
      // The outline runs along the straight top edge just past both ends, then back along the
      // scalloped lower edge using midpoints between crown points as curve ends, which keeps the
      // scallops smooth.
      cap = new Path();
      cap.moveTo(from - unit, top);
      cap.lineTo(to + unit, top);
      cap.lineTo(crown[bumps], height[bumps]);
      for (int i = bumps - 1; i >= 0; i--) {
        cap.quadTo(crown[i + 1], height[i + 1],
            (crown[i] + crown[i + 1]) / 2f, (height[i] + height[i + 1]) / 2f);
      }
      cap.lineTo(crown[0], height[0]);
      cap.close();
      // A copy offset 0.9 dp down, filled with the dark shade, gives the drift a thin shadow.
      under = new Path(cap);
      under.offset(0, 0.9f * unit);
      snow.setShader(new LinearGradient(0, top, 0, top + 5f * unit,
          new int[] {0xF5F7FAF8, 0xDBDFE8E3}, null, Shader.TileMode.CLAMP));
      gleamFrom = from + 2f * unit;
      gleamTo = to - 2f * unit;
    }

    @Override public void draw(Canvas canvas) {
      if (cap == null) return;
      canvas.drawPath(under, shade);
      canvas.drawPath(cap, snow);
      canvas.drawLine(gleamFrom, top + 0.55f * unit, gleamTo, top + 0.55f * unit, gleam);
    }
  }

  /** A pine sprig, 15 by 10 dp. */
  static final class Sprig extends Still {
    private final float unit;
    Sprig(Context context) { unit = NativeChristmas.density(context); }
    /**
     * Intrinsic size is 15 × 10 dp, so compound-drawable layout reserves that space.
     */
    @Override public int getIntrinsicWidth() { return Math.round(15 * unit); }
    @Override public int getIntrinsicHeight() { return Math.round(10 * unit); }
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // The scale is the bounds width over 15, so the sprig fills whatever width it is given.
      NativeChristmas.paintSprig(canvas, bounds.left, bounds.top, bounds.width() / 15f);
    }
  }

  /** Glass bulbs hung at given points; their light level comes from the rules. */
  static final class Bulbs {
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring;
    private final float size;
    private float[] x = {};
    private float[] y = {};
    // Per bulb: the glass outline and its gradients.
    private Path[] drops = {};
    private RadialGradient[] halos = {};
    private RadialGradient[] glasses = {};
    private RadialGradient[] cores = {};
    private LinearGradient[] caps = {};

    Bulbs(Context context, float scale) {
      // size is the pixels per bulb design unit, so a scale of 0.8 draws bulbs at 80% of their dp
      // design.
      size = NativeChristmas.density(context) * scale;
      shine.setColor(0xFFFFFFFF);
      ring = NativeChristmas.needle(0.35f * size, 0x66473618);
    }

    void hang(float[] xs, float[] ys) {
      // Extra coordinates in the longer array are ignored. Every per-bulb array is rebuilt here,
      // so draw() only swaps precomputed shaders.
      int count = Math.min(xs.length, ys.length);
      x = new float[count];
      y = new float[count];
      drops = new Path[count];
      halos = new RadialGradient[count];
      glasses = new RadialGradient[count];
      cores = new RadialGradient[count];
      caps = new LinearGradient[count];
      float s = size;
      for (int i = 0; i < count; i++) {
        float px = xs[i];
        float py = ys[i];
        x[i] = px;
        y[i] = py;
        // The colour is chosen by NativeChristmasRules.bulb from the bulb's index.
        int hue = NativeChristmasRules.bulb(i);
        Path drop = new Path();
        // A teardrop from 1.5 to 6.3 units below the hook point, at most 1.75 units either side;
        // the cap drawn in draw() covers its top.
        drop.moveTo(px - 0.95f * s, py + 1.5f * s);
        drop.cubicTo(px - 1.05f * s, py + 2.3f * s, px - 1.75f * s, py + 3.0f * s, px - 1.7f * s, py + 4.1f * s);
        drop.cubicTo(px - 1.65f * s, py + 5.4f * s, px - 0.6f * s, py + 6.25f * s, px, py + 6.3f * s);
        drop.cubicTo(px + 0.6f * s, py + 6.25f * s, px + 1.65f * s, py + 5.4f * s, px + 1.7f * s, py + 4.1f * s);
        drop.cubicTo(px + 1.75f * s, py + 3.0f * s, px + 1.05f * s, py + 2.3f * s, px + 0.95f * s, py + 1.5f * s);
        drop.close();
        drops[i] = drop;
        // The halo, glass and core gradients are centred on the same point 4 units below the hook,
        // where draw() paints the circles.
        halos[i] = new RadialGradient(px, py + 4f * s, 7f * s,
            new int[] {NativeTheme.alpha(hue, 0.58), NativeTheme.alpha(hue, 0.22),
                NativeTheme.alpha(hue, 0.0)},
            new float[] {0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
        glasses[i] = new RadialGradient(px - 0.45f * s, py + 3.3f * s, 3.6f * s,
            new int[] {NativeTheme.mix(hue, 0xFFFFFFFF, 0.55), hue, NativeTheme.mix(hue, 0xFF000000, 0.38)},
            new float[] {0f, 0.46f, 1f}, Shader.TileMode.CLAMP);
        cores[i] = new RadialGradient(px, py + 4f * s, 1.9f * s,
            new int[] {NativeTheme.alpha(NativeTheme.mix(hue, 0xFFFFFFFF, 0.78), 0.95),
                NativeTheme.alpha(hue, 0.0)},
            null, Shader.TileMode.CLAMP);
        caps[i] = new LinearGradient(px - 1.1f * s, 0, px + 1.1f * s, 0,
            new int[] {0xFF6F5631, BRASS_LIGHT, BRASS, 0xFF5C4628}, // brass cap
            new float[] {0f, 0.35f, 0.60f, 1f}, Shader.TileMode.CLAMP);
      }
    }

    void draw(Canvas canvas, boolean moving) {
      double now = SystemClock.uptimeMillis() / 1000.0;
      float s = size;
      for (int i = 0; i < x.length; i++) {
        // NativeChristmasRules.level gives each bulb its brightness at this moment, and moving
        // tells it whether the strand is animating.
        double level = NativeChristmasRules.level(now, i, moving);
        float px = x[i];
        float py = y[i];
        // Halo, glass body, bright core and shine, each following the level.
        halo.setShader(halos[i]);
        // The halo fades out completely at level 0, while the glass never drops below half
        // opacity, so an unlit bulb still shows.
        halo.setAlpha((int) Math.round(level * 255));
        canvas.drawCircle(px, py + 4f * s, 7f * s, halo);
        glass.setShader(glasses[i]);
        glass.setAlpha((int) Math.round((0.5 + 0.5 * level) * 255));
        canvas.drawPath(drops[i], glass);
        core.setShader(cores[i]);
        // Level squared dims the core faster. Example: level 0.5 gives alpha 64 rather than 128.
        core.setAlpha((int) Math.round(level * 255 * level));
        canvas.drawCircle(px, py + 4f * s, 1.9f * s, core);
        shine.setAlpha((int) Math.round((0.32 + 0.30 * level) * 255));
        canvas.drawOval(px - 1.05f * s, py + 2.4f * s, px - 0.45f * s, py + 3.9f * s, shine);
        // The cap and its band.
        cap.setShader(caps[i]);
        canvas.drawRoundRect(px - 1.1f * s, py, px + 1.1f * s, py + 1.8f * s,
            0.45f * s, 0.45f * s, cap);
        canvas.drawLine(px - 1.05f * s, py + 0.9f * s, px + 1.05f * s, py + 0.9f * s, ring);
      }
    }
  }

  /** The pet picture name, dressed when the season's outfit is on. */
  static String petPicture(NativeActivity context, String name) {
    // The rules pick the dressed or plain name; the pet outfit switch comes from the activity's
    // Season.
    return NativeChristmasRules.petPicture(name, context.season().petOutfit);
  }

  /** The reading desk picture name, dressed when the season's outfit is on. */
  static String readingDesk(NativeActivity context, String name) {
    return NativeChristmasRules.readingDesk(name, context.season().petOutfit);
  }

  /** The portrait name, dressed when the season's outfit is on. */
  static String portrait(NativeActivity context, String name) {
    return NativeChristmasRules.portrait(name, context.season().petOutfit);
  }

  /** Whether the pet has Christmas lines to speak now; the rules decide. */
  static boolean speaks(NativeActivity context) {
    Season now = context.season();
    // The rules weigh the theme's xiaodaren value together with the season being live and the
    // outfit switch.
    return NativeChristmasRules.speaks(context.theme().xiaodaren(), now.live, now.petOutfit);
  }

  /**
   * A Christmas line for this occasion in the pet's voice and the app's
   * locale, avoiding recent repeats; null when the book or a line is missing.
   */
  static String line(NativeActivity context, String petName, NativeChristmasRules.Occasion state) {
    // A missing book gives null before any preference is read, and a null pick returns before
    // anything is remembered.
    NativeChristmasRules.Book book = book(context);
    if (book == null) return null;
    String voice = NativeChristmasRules.voice(petName);
    String locale = NativeChristmasRules.locale(context.locale());
    String category = NativeChristmasRules.category(state, LocalDateTime.now());
    SharedPreferences memory = context.getSharedPreferences(LINES, Context.MODE_PRIVATE);
    // Voice, locale and category joined by slashes form the key, so each combination keeps its own
    // last line.
    String key = voice + "/" + locale + "/" + category;
    // pick receives the lines for that key, the session's record of what was said, the last line
    // stored for the key and the shared random source.
    String chosen = NativeChristmasRules.pick(book.lines(voice, locale, category),
        TALK.said, memory.getString(key, null), CHANCE);
    if (chosen == null) return null;
    // The chosen line is recorded in the session with the elapsed time and persisted, so later
    // picks can avoid it.
    TALK.spoke(state, chosen, SystemClock.elapsedRealtime());
    memory.edit().putString(key, chosen).apply();
    return chosen;
  }

  /**
   * Unseeded, so the line choice varies between runs.
   */
  private static final Random CHANCE = new Random();

  /**
   * The chat opener in the pet's own voice. Only a pet who speaks gets
   * one, and a pet without a voice of its own gets none.
   */
  static String opener(NativeActivity context, String petName, String paperDraft) {
    if (!speaks(context)) return null;
    NativeChristmasRules.Book book = book(context);
    String voice = NativeChristmasRules.voice(petName);
    // voice() can map a pet name to another voice; only a pet whose name is its own voice gets an
    // opener.
    if (book == null || !voice.equals(petName)) return null;
    return book.opener(voice, NativeChristmasRules.locale(context.locale()), paperDraft);
  }

  /** The bundled line book, read once; null when it could not be read. */
  private static boolean bookRead;
  /**
   * bookRead is set before parsing, so a failed read is not retried in the same process and book
   * stays null.
   */
  private static NativeChristmasRules.Book book;

  /* What this session has said, shared across screens. */
  static final NativeChristmasRules.Session TALK = new NativeChristmasRules.Session();

  /** Reads the bundled line book once per process; null when unreadable. */
  static NativeChristmasRules.Book book(Context context) {
    if (bookRead) return book;
    bookRead = true;
    // The raw resource is read with a 256 KiB cap; too large, missing or malformed content ends in
    // the catch and gives null.
    try (InputStream asset = context.getResources().openRawResource(R.raw.christmas_lines)) {
      JSONObject source = new JSONObject(new String(read(asset, 256 * 1024), StandardCharsets.UTF_8));
      NativeChristmasRules.Book parsed = new NativeChristmasRules.Book();
      // The locales the book carries.
      String[] locales = {"zh-CN", "zh-TW", "en"};
      // The expected shape is voice, then locale tag, then state, then an array of strings. Blank
      // entries are trimmed away, and a state whose entries are all blank is still added with an
      // empty list.
      for (String voice : NativeChristmasRules.VOICES) {
        JSONObject speaker = source.optJSONObject(voice);
        if (speaker == null) continue;
        for (String tag : locales) {
          JSONObject tongue = speaker.optJSONObject(tag);
          if (tongue == null) continue;
          Iterator<String> states = tongue.keys();
          while (states.hasNext()) {
            String state = states.next();
            JSONArray array = tongue.optJSONArray(state);
            if (array == null) continue;
            List<String> lines = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
              String line = array.optString(index, "").trim();
              if (!line.isEmpty()) lines.add(line);
            }
            parsed.add(voice, tag, state, lines);
          }
        }
      }
      // Openers are shaped voice, then locale tag, then a single string; blank strings are
      // skipped.
      JSONObject openers = source.optJSONObject("chatOpener");
      if (openers != null) {
        for (String voice : NativeChristmasRules.VOICES) {
          JSONObject tongues = openers.optJSONObject(voice);
          if (tongues == null) continue;
          for (String tag : locales) {
            String line = tongues.optString(tag, "").trim();
            if (!line.isEmpty()) parsed.putOpener(voice, tag, line);
          }
        }
      }
      book = parsed;
    } catch (Exception ignored) {
      book = null;
    }
    return book;
  }

  /** The resource cut out once for a given size and fade, off the main thread. */
  static void cutout(Context context, int resId, int maxSide, boolean fade, Consumer<Bitmap> ready) {
    // Example: resource id N at 480 px with fade gives the key "N/480/fade", so the same picture
    // with and without fade is cached separately.
    String key = resId + "/" + maxSide + (fade ? "/fade" : "");
    Bitmap cached = CUTOUTS.get(key);
    // A cached cutout is delivered synchronously, before this method returns.
    if (cached != null) { ready.accept(cached); return; }
    List<Runnable> waiting = CUTTING.get(key);
    // deliver reads CUTOUTS when it runs, so after a failed decode the callback does nothing at
    // all.
    Runnable deliver = () -> { Bitmap lifted = CUTOUTS.get(key); if (lifted != null) ready.accept(lifted); };
    // A request for a key already being decoded only joins its waiting list.
    if (waiting != null) { waiting.add(deliver); return; }
    List<Runnable> list = new ArrayList<>();
    list.add(deliver);
    CUTTING.put(key, list);
    Resources resources = context.getApplicationContext().getResources();
    PICTURE.execute(() -> {
      Bitmap cut = null;
      try {
        BitmapFactory.Options measure = new BitmapFactory.Options();
        measure.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, measure);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // The sample size doubles while the next halving would still be at least maxSide. Example:
        // 3000 px longest with maxSide 600 stops at 4, since 3000/8 = 375 is under 600, giving 750
        // px.
        while (Math.max(measure.outWidth, measure.outHeight) / (decode.inSampleSize * 2) >= maxSide) {
          decode.inSampleSize *= 2;
        }
        // A mutable decode lets liftGround edit the pixels in place. Turning off density scaling
        // keeps the size the loop above computed.
        decode.inMutable = true;
        decode.inScaled = false; // decoded at the file's own pixel size
        Bitmap picture = BitmapFactory.decodeResource(resources, resId, decode);
        if (picture != null) cut = liftGround(picture, fade);
      } catch (RuntimeException | OutOfMemoryError ignored) {
        // A failed cut simply delivers nothing.
      }
      Bitmap result = cut;
      // On the main thread the result is cached first, then every waiter runs and the in-flight
      // entry is removed, so later calls hit the cache.
      MAIN.post(() -> {
        if (result != null) CUTOUTS.put(key, result);
        List<Runnable> waiters = CUTTING.remove(key);
        if (waiters != null) for (Runnable show : waiters) show.run();
      });
    });
  }

  /**
   * Makes the dark ground colour transparent and fades the edges; with
   * [fade] the bottom and left edges fade further.
   */
  private static Bitmap liftGround(Bitmap source, boolean fade) {
    // The source is copied only when it is not already mutable ARGB_8888, so in most cases the
    // decoded bitmap itself is modified and returned.
    Bitmap lifted = source.isMutable() && source.getConfig() == Bitmap.Config.ARGB_8888
        ? source : source.copy(Bitmap.Config.ARGB_8888, true);
    lifted.setHasAlpha(true);
    int width = lifted.getWidth();
    int height = lifted.getHeight();
    int[] pixels = new int[width * height];
    lifted.getPixels(pixels, 0, width, 0, 0, width, height);
    // Pixels within groundLevel of the ground colour vanish; the rest
    // fade in over alphaReach.
    int groundLevel = 7;
    // Example: a pixel whose largest channel difference from the ground colour is 7 or less
    // becomes transparent; 22 gives half alpha; 37 or more keeps full alpha.
    int alphaReach = 30;
    for (int y = 0; y < height; y++) {
      float vertical = (float) y / (height - 1);
      // lift rises from 0 at the top and bottom rows to 1 at 6% in. With fade, the bottom 26%
      // ramps down as well.
      float lift = Math.min(1f, Math.min(vertical, 1f - vertical) / 0.06f);
      if (fade) lift = Math.min(lift, Math.min(1f, (1f - vertical) / 0.26f));
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        int color = pixels[index];
        // The largest per-channel distance from RGB 0B/17/12, which is PINE_950's colour, measures
        // how far a pixel is from the ground.
        int deviation = Math.max(Math.abs(((color >> 16) & 0xFF) - 0x0B),
            Math.max(Math.abs(((color >> 8) & 0xFF) - 0x17), Math.abs((color & 0xFF) - 0x12)));
        float keep = Math.max(0, Math.min(1, (deviation - groundLevel) / (float) alphaReach));
        float horizontal = (float) x / (width - 1);
        float edge = Math.min(1f, Math.min(horizontal, 1f - horizontal) / 0.06f);
        // With fade, the left 22% ramps in as well as the usual 6% at both sides.
        if (fade) edge = Math.min(edge, Math.min(1f, horizontal / 0.22f));
        edge *= lift;
        // The combined edge factor is smoothstepped so the fade has no hard start.
        edge = edge * edge * (3f - 2f * edge);
        int alpha = Math.round(((color >>> 24) & 0xFF) * keep * edge);
        // Only alpha changes; the colour channels are kept as they were, since getPixels and
        // setPixels work with unpremultiplied ARGB.
        pixels[index] = (alpha << 24) | (color & 0xFFFFFF);
      }
    }
    lifted.setPixels(pixels, 0, width, 0, 0, width, height);
    return lifted;
  }

  static ImageView picture(NativeActivity context, int resId, int maxSide, boolean fade, ImageView.ScaleType scale) {
    ImageView view = new ImageView(context);
    view.setScaleType(scale);
    view.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setClickable(false);
    // The view stays empty until the cutout arrives, and stays empty if the decode fails.
    cutout(context, resId, maxSide, fade, view::setImageBitmap);
    return view;
  }

  static final class RoomShade extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Shader veil;
    private Shader side;

    @Override protected void onBoundsChange(Rect bounds) {
      // Empty bounds keep the previous shaders; before the first non-empty bounds, draw() paints
      // nothing.
      if (bounds.isEmpty()) return;
      // Darkens from the left edge towards the middle.
      side = new LinearGradient(bounds.left, 0, bounds.right, 0,
          new int[] {0x6E0C110E, 0x000C110E}, new float[] {0f, 0.51f}, Shader.TileMode.CLAMP);
      // Light at the top, clear higher up, dark at the bottom.
      veil = new LinearGradient(0, bounds.top, 0, bounds.bottom,
          new int[] {0x470A0F0D, 0x000A0F0D, 0xA30A0F0D},
          new float[] {0f, 0.29f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
      if (side == null) return;
      paint.setShader(side);
      canvas.drawRect(getBounds(), paint);
      paint.setShader(veil);
      canvas.drawRect(getBounds(), paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * The tree picture in a room's top corner, mirrored for right-to-left
   * layouts. Nothing is drawn until its cutout is ready.
   */
  static final class TreeCorner extends Still {
    /**
     * The tree is drawn at alpha 0xEB, slightly translucent. Every size is in dp, multiplied by
     * unit when drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF place = new RectF();
    private final float unit;
    private final float width;
    private final float height;
    private final float inset;
    private final float top;
    private Bitmap tree;

    TreeCorner(Context context, float width, float height, float inset, float top) {
      unit = NativeChristmas.density(context);
      this.width = width;
      this.height = height;
      this.inset = inset;
      this.top = top;
      paint.setAlpha(0xEB);
      // Decoded at about one and a half times the drawn height.
      int edge = Math.round(height * unit * 1.5f);
      // The cutout is decoded at about 1.5 times the drawn height. Example: 120 dp at density 2
      // gives 360 px. The callback redraws once the bitmap lands, and a failed cutout leaves tree
      // null.
      cutout(context, R.drawable.xmas_tree, edge, true, lifted -> {
        tree = lifted;
        invalidateSelf();
      });
    }

    @Override public void draw(Canvas canvas) {
      if (tree == null) return;
      Rect bounds = getBounds();
      // In right-to-left layouts the tree's right edge sits inset plus width from the left,
      // mirroring the left-to-right position.
      float right = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
          ? bounds.left + (inset + width) * unit
          : bounds.right - inset * unit;
      place.set(right - width * unit, bounds.top + top * unit,
          right, bounds.top + (top + height) * unit);
      canvas.drawBitmap(tree, null, place, paint);
    }
  }

  /** The selected tab's brass outline with a small sprig at its left end. */
  static final class ActiveTab extends Still {
    private final float corner;
    private final float unit;
    private final Paint ring;

    ActiveTab(Context context, float cornerDp) {
      unit = NativeChristmas.density(context);
      corner = cornerDp * unit;
      ring = NativeChristmas.needle(unit, NativeTheme.alpha(BRASS, 0.55));
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      float inset = unit * 0.5f;
      // Never rounder than half the height.
      float radius = Math.min(corner, bounds.height() / 2f - inset);
      // Example: at density 2, bounds 36 px tall give an inset of 1 px, so corners are at most 17
      // px and a short tab becomes a pill.
      canvas.drawRoundRect(bounds.left + inset, bounds.top + inset,
          bounds.right - inset, bounds.bottom - inset, radius, radius, ring);
      // A sprig at the left end.
      NativeChristmas.paintSprig(canvas, bounds.left + 4 * unit, bounds.top + 2.5f * unit, unit * 0.8f);
    }
  }

  /** A ribbon crossing a surface both ways, with a bow where the bands meet. */
  static final class GiftRibbon extends Still {
    private final float unit;
    private final float fromRight;
    private final float across;
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge;

    GiftRibbon(Context context, float fromRight, float across) {
      unit = NativeChristmas.density(context);
      this.fromRight = fromRight;
      this.across = across;
      band.setColor(NativeTheme.alpha(OXBLOOD, 0.92));
      edge = NativeChristmas.needle(0.5f * unit, NativeTheme.alpha(BRASS, 0.34));
      edge.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // The vertical band is fromRight dp in from the right edge and the horizontal band across dp
      // down from the top, each 3 dp wide.
      float x = bounds.right - fromRight * unit;
      float y = bounds.top + across * unit;
      float half = 1.5f * unit;
      canvas.drawRect(x - half, bounds.top, x + half, bounds.bottom, band);
      canvas.drawRect(bounds.left, y - half, bounds.right, y + half, band);
      // Brass edges along both bands, left open where they cross.
      canvas.drawLine(x - half, bounds.top, x - half, y - half, edge);
      // The brass lines stop at each band's edge where the bands cross, so no line runs through
      // the crossing.
      canvas.drawLine(x + half, bounds.top, x + half, y - half, edge);
      canvas.drawLine(x - half, y + half, x - half, bounds.bottom, edge);
      canvas.drawLine(x + half, y + half, x + half, bounds.bottom, edge);
      canvas.drawLine(bounds.left, y - half, x - half, y - half, edge);
      canvas.drawLine(bounds.left, y + half, x - half, y + half, edge);
      canvas.drawLine(x + half, y - half, bounds.right, y - half, edge);
      canvas.drawLine(x + half, y + half, bounds.right, y + half, edge);
      // The bow where the bands cross.
      NativeChristmas.paintBow(canvas, x, y - 0.2f * unit, 1.1f * unit);
    }
  }

  /**
   * A pine wreath with five brass baubles and a bow, painted once per
   * size into a bitmap with a soft shadow.
   */
  static final class Wreath extends Still {
    private final float unit;
    private Bitmap art;

    Wreath(Context context) { unit = NativeChristmas.density(context); }

    @Override protected void onBoundsChange(Rect bounds) {
      // A new size recycles the old art and repaints, so each size is painted once and then drawn
      // as a plain bitmap.
      if (art != null) art.recycle();
      art = null;
      if (bounds.isEmpty()) return;
      Bitmap twigs = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      paint(new Canvas(twigs), bounds.width(), bounds.height());
      // The shadow is the wreath's own blurred silhouette.
      Paint shapes = new Paint();
      // extractAlpha with a blur returns a bitmap larger than the wreath and an offset for placing
      // it, which the shadow draw below uses.
      shapes.setMaskFilter(new BlurMaskFilter(2f * unit, BlurMaskFilter.Blur.NORMAL));
      int[] offset = new int[2];
      Bitmap shadow = twigs.extractAlpha(shapes, offset);
      art = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(art);
      Paint tint = new Paint();
      tint.setColor(0x66040A07);
      // The shadow is tinted, shifted 0.8 dp down and drawn before the wreath, so it shows only
      // beneath.
      canvas.drawBitmap(shadow, offset[0], offset[1] + 0.8f * unit, tint);
      canvas.drawBitmap(twigs, 0, 0, null);
      shadow.recycle();
      twigs.recycle();
    }

    private void paint(Canvas canvas, int width, int height) {
      float cx = width / 2f;
      float cy = height / 2f;
      // The ring radius leaves 6 dp between the wreath and the nearer edge.
      float ring = Math.min(width, height) / 2f - 6f * unit;
      // Seeded, so the wreath looks the same every time.
      Seeded seed = new Seeded(0x4B6);
      // One paint per layer, from the widest darkest green to the lightest.
      Paint[] tones = {
          needle(1.2f * unit, NativeChristmas.GREENS[0]),
          needle(1.05f * unit, NativeChristmas.GREENS[1]),
          needle(0.9f * unit, NativeChristmas.GREENS[2]),
      };
      // Light hairlines on some of the top layer's needles.
      Paint fine = needle(0.6f * unit, NativeTheme.alpha(0xE3ECE6, 0.4));
      // Needles per layer grow with the ring, never fewer than 72.
      int step = Math.max(72, Math.round((float) (6.283185307179586 * ring / (1.6f * unit))));
      // Needles per layer grow with the ring's circumference at about one per 1.6 dp. Example: a
      // 60 dp ring at density 1 gives 236 needles; small rings keep at least 72.
      for (int layer = 0; layer < 3; layer++) {
        for (int leaf = 0; leaf < step; leaf++) {
          // Each needle starts at its own slot on the circle plus up to 0.8 of a slot, within ±1.2
          // dp of the ring.
          double a = (leaf + seed.next() * 0.8) * 6.283185307179586 / step;
          double r = ring + (seed.next() - 0.5) * 2.4 * unit;
          double px = cx + Math.cos(a) * r;
          double py = cy + Math.sin(a) * r;
          // Each needle points roughly along the tangent, one way or the other, with up to ±0.85
          // rad of jitter.
          double side = a + (seed.next() < 0.5 ? 1 : -1) * 1.5707963267948966
              + (seed.next() - 0.5) * 1.7;
          double len = (3.0 + seed.next() * 2.4) * unit * (layer == 0 ? 1.15 : layer == 1 ? 1.0 : 0.85);
          double ex = px + Math.cos(side) * len;
          double ey = py + Math.sin(side) * len;
          double dx = ex - cx;
          double dy = ey - cy;
          double d = Math.hypot(dx, dy);
          // Needle tips stay within the ring's band.
          if (d < ring - 4.5 * unit || d > ring + 5 * unit) {
            // Example: a tip that lands 6 dp past the ring is pulled back along its ray to 5 dp;
            // one landing inside is pushed out to 4.5 dp inside.
            double km = (d < ring - 4.5 * unit ? ring - 4.5 * unit : ring + 5 * unit) / d;
            ex = cx + dx * km;
            ey = cy + dy * km;
          }
          canvas.drawLine((float) px, (float) py, (float) ex, (float) ey, tones[layer]);
          // Hairlines are drawn only on the top layer, about one needle in seven, covering the
          // first 45% of the needle. seed.next() is consumed only on that layer, so the sequence
          // stays the same on every paint.
          if (layer == 2 && seed.next() < 0.14) {
            canvas.drawLine((float) px, (float) py,
                (float) (px + (ex - px) * 0.45),
                (float) (py + (ey - py) * 0.45), fine);
          }
        }
      }
      // Five brass baubles, each with a warm glow.
      Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint berry = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Angles follow screen coordinates with y pointing down, so −90 is the top of the ring.
      for (double deg : new double[] {-150, -90, -30, 22, 158}) {
        double theta = Math.toRadians(deg);
        float bx = (float) (cx + Math.cos(theta) * (ring + 0.4 * unit));
        float by = (float) (cy + Math.sin(theta) * (ring + 0.4 * unit));
        glow.setShader(new RadialGradient(bx, by, 4.5f * unit,
            new int[] {NativeTheme.alpha(CANDLE, 0.55), NativeTheme.alpha(CANDLE, 0)},
            null, Shader.TileMode.CLAMP));
        canvas.drawCircle(bx, by, 4.5f * unit, glow);
        float ball = 1.7f * unit;
        berry.setShader(new RadialGradient(bx - 0.1f * ball, by - 0.16f * ball, ball * 1.04f,
            new int[] {0xFFFFF8E6, BRASS_LIGHT, BRASS},
            new float[] {0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(bx, by, ball, berry);
      }
      // The bow at the bottom of the ring.
      NativeChristmas.paintBow(canvas, cx, cy + ring + 0.6f * unit, unit);
    }

    @Override public void draw(Canvas canvas) {
      if (art != null) canvas.drawBitmap(art, getBounds().left, getBounds().top, null);
    }
  }

  /** A small seeded pseudo-random sequence (Mulberry32), so drawings repeat exactly. */
  private static final class Seeded {
    private int state;
    Seeded(int seed) { state = seed; }
    /**
     * The int arithmetic wraps, and the final mask reads the bits as unsigned, so results run from
     * 0 up to just under 1.
     */
    double next() {
      state = state + 0x6D2B79F5;
      int t = (state ^ (state >>> 15)) * (state | 1);
      t ^= t + (t ^ (t >>> 7)) * (t | 61);
      return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
    }
  }

  private static float density(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }

  /** A round-capped anti-aliased stroke. */
  private static Paint needle(float width, int color) {
    // STROKE style means every shape drawn with this paint is outlined, never filled.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(width);
    paint.setColor(color);
    return paint;
  }

  /**
   * A pine sprig: a curved stem with needle pairs along it and two
   * berries. [unit] scales the 15 by 10 design.
   */
  static void paintSprig(Canvas canvas, float left, float top, float unit) {
    // Seeded so every sprig is the same.
    Seeded flicks = new Seeded(0x1F);
    // The stem is a quadratic curve through design points (1, 8.2), (5, 5.8) and (10.2, 4.4); the
    // needle loop below samples the same curve.
    Path frond = new Path();
    frond.moveTo(left + unit, top + 8.2f * unit);
    frond.quadTo(left + 5 * unit, top + 5.8f * unit, left + 10.2f * unit, top + 4.4f * unit);
    canvas.drawPath(frond, needle(0.9f * unit, NativeChristmas.GREENS[1]));
    // Needle pairs along the stem, alternating greens.
    Paint[] branch = {
        needle(0.85f * unit, NativeChristmas.GREENS[0]),
        needle(0.8f * unit, NativeChristmas.GREENS[1]),
        needle(0.75f * unit, NativeChristmas.GREENS[2]),
    };
    // Eleven samples at t = 0, 0.1 … 1 give the point on the stem (x, y) and its tangent (bx, by)
    // from the curve's derivative, so each needle pair splays from the stem's own direction.
    for (int i = 0; i <= 10; i++) {
      double t = i / 10.0;
      double m = 1 - t;
      double x = m * m * 1 + 2 * m * t * 5 + t * t * 10.2;
      double y = m * m * 8.2 + 2 * m * t * 5.8 + t * t * 4.4;
      double bx = 2 * m * 4 + 2 * t * 5.2;
      double by = 2 * m * -2.4 + 2 * t * -1.4;
      double angle = Math.atan2(by, bx);
      for (int flick = -1; flick <= 1; flick += 2) {
        // Needles splay on both sides of the tangent, each angle reduced by up to 0.35 rad of
        // seeded jitter.
        double needle = angle + flick * (1.0207963267948965 - flicks.next() * 0.35);
        // Reach shrinks by up to 35% towards the tip.
        double reach = (2.2 + flicks.next() * 1.3) * (1 - t * 0.35);
        // Sides and positions alternate through the three greens.
        Paint tone = branch[(i + (flick > 0 ? 1 : 0)) % 3];
        canvas.drawLine(left + (float) (x * unit), top + (float) (y * unit),
            left + (float) ((x + Math.cos(needle) * reach) * unit),
            top + (float) ((y + Math.sin(needle) * reach) * unit), tone);
      }
    }
    Paint berry = new Paint(Paint.ANTI_ALIAS_FLAG);
    berry.setColor(OXBLOOD);
    canvas.drawCircle(left + 11.3f * unit, top + 6.1f * unit, 1.55f * unit, berry);
    berry.setColor(OXBLOOD_DEEP);
    canvas.drawCircle(left + 13.3f * unit, top + 7.7f * unit, 1.4f * unit, berry);
    berry.setColor(NativeTheme.alpha(INK, 0.5));
    canvas.drawCircle(left + 10.8f * unit, top + 5.6f * unit, 0.4f * unit, berry);
  }

  /**
   * An oxblood bow: two tails, two loops tilted 16 degrees and a round
   * knot with its highlight. [unit] as in [paintSprig].
   */
  static void paintBow(Canvas canvas, float cx, float cy, float unit) {
    Paint ink = needle(1.25f * unit, NativeChristmas.OXBLOOD_DEEP);
    ink.setStrokeCap(Paint.Cap.BUTT);
    // The two tails hang down and outward from the knot, with square ends.
    canvas.drawLine(cx - 0.4f * unit, cy + 0.6f * unit, cx - 1.8f * unit, cy + 3.3f * unit, ink);
    canvas.drawLine(cx + 0.4f * unit, cy + 0.6f * unit, cx + 1.8f * unit, cy + 3.3f * unit, ink);
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint edge = needle(0.45f * unit, NativeChristmas.OXBLOOD_DEEP);
    Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    highlight.setColor(NativeTheme.alpha(NativeChristmas.OXBLOOD_DEEP, 0.75));
    fill.setColor(NativeChristmas.OXBLOOD);
    for (int side = -1; side <= 1; side += 2) {
      canvas.save();
      // Each loop is rotated 16 degrees about its own centre, in opposite directions on the two
      // sides, so the loops tilt up and away from the knot.
      canvas.rotate(side * -16, cx + side * 2.4f * unit, cy - 0.3f * unit);
      RectF loop = new RectF(cx + side * 2.4f * unit - 2.4f * unit, cy - 1.85f * unit,
          cx + side * 2.4f * unit + 2.4f * unit, cy + 1.25f * unit);
      canvas.drawOval(loop, fill);
      canvas.drawOval(loop, edge);
      canvas.drawOval(new RectF(loop.centerX() - 0.9f * unit, loop.centerY() - 0.45f * unit,
          loop.centerX() + 0.9f * unit, loop.centerY() + 0.45f * unit), highlight);
      canvas.restore();
    }
    fill.setColor(NativeChristmas.OXBLOOD_DEEP);
    // The knot is drawn last so it covers where the loops meet.
    canvas.drawCircle(cx, cy - 0.2f * unit, 1.05f * unit, fill);
    fill.setColor(NativeTheme.alpha(NativeChristmas.INK, 0.3));
    canvas.drawCircle(cx - 0.35f * unit, cy - 0.55f * unit, 0.3f * unit, fill);
  }

  /** A decorative view that animates only while shown and while motion is allowed. */
  private abstract static class Ambient extends View implements Choreographer.FrameCallback {
    private final long step;
    private long drawnAt;
    private long checkedAt;
    private boolean shown;
    private boolean running;

    Ambient(Context context, long frameMs) {
      super(context);
      // step is in nanoseconds to match Choreographer frame times. Example: 30 ms gives 30,000,000
      // ns.
      step = frameMs * 1_000_000L;
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Whether the host currently draws this view at all. */
    @Override public void onVisibilityAggregated(boolean onScreen) {
      super.onVisibilityAggregated(onScreen);
      // Visibility changes feed settle(), which starts or stops the frame callbacks.
      shown = onScreen;
      settle();
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      settle();
    }

    @Override protected void onDetachedFromWindow() {
      // Detaching always stops frames and removes the callback, so a detached view is never
      // advanced.
      running = false;
      Choreographer.getInstance().removeFrameCallback(this);
      super.onDetachedFromWindow();
    }

    boolean moving() {
      return running;
    }

    /**
     * Running requires the view to be shown and attached, animations enabled and Battery Saver
     * off. A change clears the timestamps so the first frame advances by zero seconds.
     */
    private void settle() {
      boolean wanted = shown && isAttachedToWindow()
          && !NativeChristmas.still() && !NativeChristmas.saving(getContext());
      if (wanted == running) return;
      running = wanted;
      Choreographer.getInstance().removeFrameCallback(this);
      if (running) {
        drawnAt = 0L;
        checkedAt = 0L;
        Choreographer.getInstance().postFrameCallback(this);
      }
      invalidate();
    }

    /**
     * The callback runs every vsync but advances only once step has passed. Example: at 30 ms per
     * step on a 60 Hz display, about every second frame advances.
     */
    @Override public void doFrame(long frameTimeNanos) {
      if (!running) return;
      if (checkedAt == 0L) checkedAt = frameTimeNanos;
      else if (frameTimeNanos - checkedAt > 5_000_000_000L) {
        // Every five seconds, check again whether motion is still allowed.
        checkedAt = frameTimeNanos;
        // Stopping here does not re-post, so the loop ends; it starts again only when a later
        // settle() sees motion allowed.
        if (NativeChristmas.still() || NativeChristmas.saving(getContext())) {
          running = false;
          invalidate();
          return;
        }
      }
      if (drawnAt == 0L || frameTimeNanos - drawnAt >= step) {
        // The first advance is zero and later ones are capped at 0.1 s, so a long stall does not
        // make the flakes jump.
        float seconds = drawnAt == 0L ? 0f
            : Math.min(0.1f, (frameTimeNanos - drawnAt) / 1e9f);
        advance(seconds);
        drawnAt = frameTimeNanos;
        invalidate();
      }
      // Reposted each vsync while running, even when this frame did not advance.
      Choreographer.getInstance().postFrameCallback(this);
    }

    abstract void advance(float seconds);

    @Override public boolean onTouchEvent(MotionEvent event) {
      return false;
    }
  }

  /** Falling snow. */
  static final class Snow extends Ambient {
    /**
     * 36 flakes by default, each with its own slot in the parallel arrays below.
     */
    private static final int FLAKES = 36;
    private final float unit;
    private final int flakes;
    private final float pace;
    private final float size;
    private final Random random = new Random();
    private final float[] x;
    private final float[] y;
    private final float[] radius;
    private final float[] speed;
    private final float[] sway;
    private final float[] swayRate;
    private final float[] phase;
    private final float[] opacity;
    private final float[] drift;
    private final Bitmap dot;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Snow(Context context) { this(context, FLAKES, 1f, 1f); }

    Snow(Context context, int flakes, float pace, float size) {
      // Snow advances at most every 30 ms.
      super(context, 30);
      unit = context.getResources().getDisplayMetrics().density;
      this.flakes = flakes;
      this.pace = pace;
      this.size = size;
      x = new float[flakes];
      y = new float[flakes];
      radius = new float[flakes];
      speed = new float[flakes];
      sway = new float[flakes];
      swayRate = new float[flakes];
      phase = new float[flakes];
      opacity = new float[flakes];
      drift = new float[flakes];
      dot = softDot();
    }

    /** Views the snow never paints over. */
    private View[] clear = {};
    /**
     * keepClear replaces the avoid list, and a null or hidden entry is skipped while drawing.
     */
    private final int[] origin = new int[2];
    private final int[] place = new int[2];

    void keepClear(View... avoid) { clear = avoid; }

    private static Bitmap softDot() {
      // A 32 px soft dot, solid to 40% of its radius and then fading out, is scaled for every
      // flake.
      Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setShader(new RadialGradient(16, 16, 16,
          new int[] {0xFFF5F8F6, 0xFFF5F8F6, 0x00F5F8F6},
          new float[] {0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
      new Canvas(bitmap).drawCircle(16, 16, 16, paint);
      return bitmap;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // A new size respawns every flake at a random point on screen, not at the top, so snow fills
      // the view at once.
      for (int i = 0; i < flakes; i++) spawn(i, false);
    }

    /** A new flake: anywhere on screen, or just above the top when [fromTop]. */
    private void spawn(int i, boolean fromTop) {
      int width = Math.max(1, getWidth());
      int height = Math.max(1, getHeight());
      float depth = random.nextFloat();
      // depth makes nearer flakes larger, more opaque and faster. fall is the crossing time in
      // seconds, 11 to 16 times pace. Example: a 800 px view at density 2 with fall 16 gives a
      // speed of (800 + 48) / 16 = 53 px/s.
      radius[i] = unit * size * (0.5f + 1f * depth);
      opacity[i] = 0.35f + 0.33f * depth + random.nextFloat() * 0.12f;
      float fall = (16f - depth * 5f - random.nextFloat() * 2f) * pace;
      speed[i] = (height + 24f * unit) / fall;
      // Drift moves a flake up to 24 dp sideways over one full fall; sway adds 1.5 to 4.5 dp of
      // oscillation with a period of 5 to 11 s.
      drift[i] = (random.nextFloat() - 0.5f) * 48f * unit / fall;
      sway[i] = unit * (1.5f + random.nextFloat() * 3f);
      swayRate[i] = (float) (6.283185307179586 / (5f + random.nextFloat() * 6f));
      phase[i] = (float) (random.nextFloat() * 2f * 3.141592653589793);
      x[i] = random.nextFloat() * width;
      // A respawned flake starts above the top by up to 24 dp plus three radii, so it enters from
      // out of view.
      y[i] = fromTop ? -random.nextFloat() * 24f * unit - radius[i] * 3f : random.nextFloat() * height;
    }

    @Override void advance(float seconds) {
      int height = getHeight();
      for (int i = 0; i < flakes; i++) {
        y[i] += speed[i] * seconds;
        x[i] += drift[i] * seconds;
        phase[i] += swayRate[i] * seconds;
        // A flake is recycled once it is three radii below the bottom, which keeps the flake count
        // fixed.
        if (y[i] > height + radius[i] * 3f) spawn(i, true);
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      if (!moving() || getHeight() == 0) return;
      float height = getHeight();
      // Listed views are clipped out so the snow never covers them.
      int saved = clear.length == 0 ? -1 : canvas.save();
      // Window coordinates of this view and of each avoided view turn their positions into this
      // view's coordinates before clipping.
      if (saved >= 0) {
        getLocationInWindow(origin);
        for (View avoid : clear) {
          if (avoid == null || !avoid.isShown()) continue;
          avoid.getLocationInWindow(place);
          float left = place[0] - origin[0];
          float top = place[1] - origin[1];
          canvas.clipOutRect(left, top, left + avoid.getWidth(), top + avoid.getHeight());
        }
      }
      for (int i = 0; i < flakes; i++) {
        // Flakes fade in near the top and out near the bottom.
        float fade = y[i] < height * 0.1f
            ? Math.max(0, y[i] / (height * 0.1f))
            : y[i] > height * 0.82f ? Math.max(0, (height - y[i]) / (height * 0.18f)) : 1f;
        // Example on a 1000 px view: a flake at 50 px fades to 0.5, one at 910 px also to 0.5, and
        // one past the bottom is skipped.
        if (fade <= 0) continue;
        paint.setAlpha(Math.round(opacity[i] * 255 * fade));
        float px = x[i] + sway[i] * (float) Math.sin(phase[i]);
        float half = radius[i] * 1.7f;
        // The dot is drawn 3.4 radii wide, since its soft edge takes up much of that width.
        spot.set(px - half, y[i] - half, px + half, y[i] + half);
        canvas.drawBitmap(dot, null, spot, paint);
      }
      if (saved >= 0) canvas.restoreToCount(saved);
    }

    /**
     * Reused for every flake, so drawing allocates nothing per frame.
     */
    private final RectF spot = new RectF();
  }

  /** A brass wire strand of bulbs, optionally under a snow cap. */
  static final class Strand extends Ambient {
    static final int HEIGHT = 15;
    private final float unit;
    private final SnowCap snow;
    private final Bulbs bulbs;
    private final Paint wire;
    private final Path line = new Path();

    Strand(NativeActivity context, boolean withSnow) {
      // The strand advances at most every 66 ms; only the bulbs' brightness changes over time.
      super(context, 66);
      unit = NativeChristmas.density(context);
      // The optional snow uses a cornerDp of 32 and seed 7, so every strand's drift is identical
      // at the same width.
      snow = withSnow ? new SnowCap(context, 32f, 7) : null;
      bulbs = new Bulbs(context, 0.8f);
      wire = NativeChristmas.needle(0.8f * unit, NativeTheme.alpha(BRASS, 0.75));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // The snow gets at least 8 dp of height even when the strand is shorter.
      if (snow != null) snow.setBounds(0, 0, width, Math.max(height, Math.round(8 * unit)));
      boolean desktop = getResources().getConfiguration().screenWidthDp >= 600;
      int swags = desktop ? 7 : 5;
      float from = 22f * unit;
      // The span between the 22 dp side margins is split into five swags, or seven on screens at
      // least 600 dp wide. Example: 360 dp at density 1 gives swags 63.2 dp wide.
      float swagWidth = (width - 2f * from) / swags;
      float rise = 0.8f * unit;
      float sag = 3.8f * unit;
      line.reset();
      line.moveTo(from, rise);
      float[] bulbX = new float[swags];
      float[] bulbY = new float[swags];
      for (int i = 0; i < swags; i++) {
        float left = from + i * swagWidth;
        // A control point at 2·sag − rise puts the curve's midpoint at exactly sag, since a
        // quadratic's midpoint is (start + 2·control + end) / 4; the bulb is hung there on the
        // wire's lowest point.
        line.quadTo(left + swagWidth / 2f, sag * 2f - rise, left + swagWidth, rise);
        bulbX[i] = left + swagWidth / 2f;
        bulbY[i] = sag;
      }
      bulbs.hang(bulbX, bulbY);
      invalidate();
    }

    /**
     * The frame loop still runs, so the bulbs can change brightness on each frame.
     */
    @Override void advance(float seconds) {
      // Nothing moves between frames; the bulbs read the clock as they draw.
    }

    /**
     * The snow is drawn first so the wire and bulbs sit on top of it.
     */
    @Override protected void onDraw(Canvas canvas) {
      if (getWidth() <= 0) return;
      if (snow != null) snow.draw(canvas);
      canvas.drawPath(line, wire);
      bulbs.draw(canvas, moving());
    }
  }

  /** A pine garland in swags with a bulb in each. */
  static final class Garland extends Ambient {
    /** Layout measures in dp. */
    static final int INSET = 16;
    /**
     * DROOP and TUCK are not read in the code shown here; UNDER_BAR sets the height hang() gives
     * the view.
     */
    static final int DROOP = 12;
    static final int TUCK = 3;
    static final int UNDER_BAR = 21;

    private final float unit;
    /** Shelf mode: four swags over a thin brass line. */
    boolean shelf;

    Garland(Context context) { this(context, false); }

    /** @param bare a lighter, thinner variant */
    Garland(Context context, boolean bare) {
      // The garland advances at most every 66 ms; the bare variant uses smaller bulbs and a
      // thinner, lighter bough.
      super(context, 66);
      unit = context.getResources().getDisplayMetrics().density;
      this.bare = bare;
      bulbs = new Bulbs(context, bare ? 0.7f : 0.85f);
    }

    final boolean bare;
    private final Bulbs bulbs;
    private Bitmap bough;
    private double span;
    private int swags;

    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** Places the garland along the top of its FrameLayout parent. */
    void hang() {
      // The garland fills its parent's width less 20 dp on each side, 57 dp from the top and
      // UNDER_BAR dp tall. drop() first clears any old bough so it is rebuilt at the new size.
      int side = Math.round(20f * unit);
      FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          Math.round(UNDER_BAR * unit), Gravity.TOP);
      place.setMargins(side, Math.round(57f * unit), side, 0);
      drop();
      setLayoutParams(place);
    }

    /** The top of the bough, in dp. */
    private double anchor() { return bare ? 2 : 3; }

    /** The bough's height at a point along the span, in dp. */
    private double branchY(double x) {
      // Swags hang from the anchor at multiples of span / swags and reach their lowest point
      // midway, 5.5 dp below the anchor (3 dp when bare). Example: 7 swags over 350 dp give 8.5 dp
      // at x = 25.
      double wave = Math.sin(x * 3.141592653589793 * swags / span);
      return anchor() + (bare ? 3 : 5.5) * wave * wave;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // A new size drops the cached bough; onDraw rebuilds it lazily.
      drop();
    }

    private void drop() {
      // The old bitmap is recycled before it is forgotten, so its pixel memory is freed now.
      if (bough != null) bough.recycle();
      bough = null;
      invalidate();
    }

    private void build(int width, int height) {
      // span is in dp because branchY and the painters work in design units.
      span = width / unit;
      // Fewer swags on the shelf and on narrow screens.
      swags = shelf ? 4
          : getResources().getConfiguration().screenWidthDp >= 768 ? 11 : 7;
      // Shelf mode always uses four swags; otherwise 11 on screens at least 768 dp wide and 7
      // below that.
      Bitmap greens = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      paintBough(new Canvas(greens));
      Paint shapes = new Paint();
      shapes.setMaskFilter(new BlurMaskFilter((bare ? 2f : 2.5f) * unit, BlurMaskFilter.Blur.NORMAL));
      int[] offset = new int[2];
      // As in the wreath, the blurred silhouette is drawn tinted and shifted down beneath the
      // greens to give a soft shadow.
      Bitmap shadow = greens.extractAlpha(shapes, offset);
      bough = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas assembled = new Canvas(bough);
      Paint tint = new Paint();
      tint.setColor(0x73040A07);
      assembled.drawBitmap(shadow, offset[0], offset[1] + (bare ? 1f : 1.5f) * unit, tint);
      assembled.drawBitmap(greens, 0, 0, null);
      shadow.recycle();
      greens.recycle();
      // One bulb in the middle of each swag, just under the bough.
      float[] bulbX = new float[swags];
      float[] bulbY = new float[swags];
      for (int i = 0; i < swags; i++) {
        // Each bulb hangs at its swag's midpoint, the lowest point, just under the bough on the
        // wire level.
        double x = (i + 0.5) * span / swags;
        bulbX[i] = (float) (x * unit);
        bulbY[i] = (float) ((branchY(x) + (bare ? 0.9 : 1.2)) * unit);
      }
      bulbs.hang(bulbX, bulbY);
    }

    /**
     * Converts design dp to pixels for path points.
     */
    private float at(double design) { return (float) (design * unit); }

    private void paintBough(Canvas canvas) {
      // A fixed seed makes the bough look the same on every rebuild at the same span and swag
      // count.
      Seeded random = new Seeded(0x4C9);
      float[] tube = {1.35f, 1.15f, 1f};
      double[] height = {8.5, 7.0, 5.6};
      double pitch = bare ? 0.5 : 0.62;
      double drop = bare ? 11 : 14.5;
      Paint[] stroke = new Paint[3];
      for (int i = 0; i < 3; i++) {
        stroke[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke[i].setStyle(Paint.Style.STROKE);
        stroke[i].setStrokeCap(Paint.Cap.ROUND);
        stroke[i].setStrokeWidth(tube[i] * (bare ? 0.85f : 1f) * unit);
        stroke[i].setColor(NativeChristmas.GREENS[i]);
      }
      Path[] tiers = {new Path(), new Path(), new Path()};
      Path dew = new Path();
      // Sprig clusters are placed every 2.4 dp from 2 dp before the start to 2 dp past the end, so
      // the bough runs past both edges.
      for (double holdX = -2; holdX <= span + 2; holdX += 2.4) {
        double holdTop = branchY(holdX);
        for (int layer = 0; layer < 3; layer++) {
          // The bottom layer gets three sprigs per cluster and the upper two layers get two.
          int sprigs = layer == 0 ? 3 : 2;
          for (int sprig = 0; sprig < sprigs; sprig++) {
            int flick = random.next() < 0.5 ? -1 : 1;
            double side = (0.25 + random.next() * 0.75) * 1.5707963267948966 * flick;
            double reach = height[layer] * pitch * (0.7 + random.next() * 0.5);
            double startX = holdX + (random.next() - 0.5) * 3;
            // Starts are kept at least 0.3 dp from the top and tips no lower than drop. About 22%
            // of needles point upward, at 55% of their reach.
            double startY = Math.max(0.3, holdTop - 1.5 + random.next() * 3 - layer * 0.4);
            double endX = startX + Math.sin(side) * reach;
            double endY = Math.min(drop, Math.max(0.3,
                startY + Math.cos(Math.abs(side)) * reach * (random.next() < 0.22 ? -0.55 : 1)));
            tiers[layer].moveTo(at(startX), at(startY));
            tiers[layer].lineTo(at(endX), at(endY));
            // About one top-layer needle in six gets a light dew hairline, offset 0.3 dp up over
            // the first 45% of the needle.
            if (layer == 2 && random.next() < 0.16) {
              dew.moveTo(at(startX), at(startY - 0.3));
              dew.lineTo(at(startX + (endX - startX) * 0.45),
                  at(startY - 0.3 + (endY - startY) * 0.45));
            }
          }
        }
      }
      for (int i = 0; i < 3; i++) canvas.drawPath(tiers[i], stroke[i]);
      Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
      trace.setStyle(Paint.Style.STROKE);
      trace.setStrokeCap(Paint.Cap.ROUND);
      if (shelf) {
        // A thin brass line just above the bough.
        trace.setStrokeWidth(unit);
        trace.setColor(NativeTheme.alpha(BRASS, 0.4));
        // In shelf mode a brass line runs the full width half a dp above the anchor, under the
        // greens drawn earlier.
        float shade = at(anchor() - 0.5);
        canvas.drawLine(0, shade, at(span), shade, trace);
      }
      trace.setStrokeWidth(0.7f * unit);
      trace.setColor(NativeTheme.alpha(0xE3ECE6, 0.34));
      canvas.drawPath(dew, trace);
      // The wire the bulbs hang from.
      Path wire = new Path();
      // The wire follows the bough's curve at the bulb level, sampled every 4 dp as straight
      // segments, and clamped to end exactly at the span.
      wire.moveTo(at(0), at(branchY(0) + (bare ? 0.9 : 1.2)));
      double stringLevel = bare ? 0.9 : 1.2;
      for (double stringX = 4; stringX < span + 4; stringX += 4) {
        wire.lineTo(at(Math.min(stringX, span)),
            at(branchY(Math.min(stringX, span)) + stringLevel));
      }
      trace.setStrokeCap(Paint.Cap.BUTT);
      trace.setStrokeWidth((bare ? 0.6f : 0.7f) * unit);
      trace.setColor(NativeTheme.alpha(BRASS, 0.5));
      canvas.drawPath(wire, trace);
      // Berries where the swags meet.
      Paint berry = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Berry groups sit at each inner swag joint, i = 1 to swags − 1, so the two outer ends get
      // none.
      double station = bare ? 0.82 : 1.0;
      for (int i = 1; i < swags; i++) {
        double x = i * span / swags;
        double y = anchor() + (bare ? 2.2 : 2.8);
        berry.setColor(OXBLOOD);
        canvas.drawCircle(at(x - station * 1.5), at(y), at(1.7 * station), berry);
        berry.setColor(OXBLOOD_DEEP);
        canvas.drawCircle(at(x + station * 1.5), at(y + station * 0.8), at(1.5 * station), berry);
        berry.setColor(NativeTheme.alpha(INK, 0.55));
        canvas.drawCircle(at(x - station * 2), at(y - station * 0.5), at(0.45 * station), berry);
      }
    }

    /**
     * The bough does not move; the frame loop only redraws so the bulbs can change brightness.
     */
    @Override void advance(float elapsed) { /* the bough does not move */ }
    @Override protected void onDraw(Canvas canvas) {
      int width = getWidth();
      int height = getHeight();
      if (width <= 0 || height <= 0) return;
      // The bitmap is built lazily on the first draw after a size change, once width and height
      // are known.
      if (bough == null) build(width, height);
      canvas.drawBitmap(bough, 0, 0, image);
      bulbs.draw(canvas, moving());
    }
  }

  /** A translucent drawable that ignores alpha and colour filters. */
  private abstract static class Still extends Drawable {
    /**
     * Alpha and colour filters are ignored, so each subclass always draws with its own paints.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
