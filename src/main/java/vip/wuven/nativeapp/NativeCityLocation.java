/*
 * Keeps the weather location choice in shared preferences: a typed city, an automatic coarse
 * "lat,lon" position with place name and timestamp, or neither. choose asks for permission when
 * needed and then fixAndKeep stores a fix. refreshIfDue re-locates a stored position after six
 * hours, and name fetches a place label from the weather endpoint. Static flags stop overlapping
 * prompts and fixes. weatherQuery turns the stored choice into a query fragment.
 */
package vip.wuven.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.ZoneId;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeCityLocation {
    private NativeCityLocation() {}

    static final String PREFS = "wuven-home-weather";
    private static final int PERMISSION_REQUEST = 4295;
    /**
     * Refresh a stored fix after 6 h, reuse a last-known fix up to 15 min old, wait 20 s for a
     * fresh one, and treat the permission request as answered if no pause follows within 1.5 s.
     */
    private static final long REFRESH_MS = 6L * 60L * 60L * 1_000L;
    private static final long RECENT_MS = 15L * 60L * 1_000L;
    private static final long PATIENCE_MS = 20_000L;
    private static final long UNASKED_MS = 1_500L;

    /**
     * Process-wide, unsynchronized re-entry guards; a blocked call is dropped, not queued.
     */
    private static boolean refreshing;
    private static boolean locating;
    private static boolean asking;

    private static final String CITY = "city";
    private static final String CITY_NAME = "city-name";
    private static final String LL = "ll";
    private static final String LL_NAME = "ll-name";
    private static final String LL_AT = "ll-at";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String city(Context context) {
        return prefs(context).getString(CITY, "");
    }

    /**
     * A stored position is hidden while a city is set, and it is returned only if it matches the
     * one-decimal pattern that round produces.
     */
    static String position(Context context) {
        if (!city(context).isEmpty()) return "";
        String stored = prefs(context).getString(LL, "");
        return parse(stored) ? stored : "";
    }

    static String positionName(Context context) {
        return prefs(context).getString(LL_NAME, "");
    }

    /**
     * The city wins over the position. The result is "" when neither is set, so callers can append
     * it unconditionally.
     */
    static String weatherQuery(Context context) {
        String place = city(context);
        if (!place.isEmpty()) return "&place=" + Uri.encode(place);
        String spot = position(context);
        return spot.isEmpty() ? "" : "&ll=" + Uri.encode(spot);
    }

    static void chooseAutomatic(Context context) {
        prefs(context).edit()
                .remove(CITY)
                .remove(CITY_NAME)
                .remove(LL)
                .remove(LL_NAME)
                .remove(LL_AT)
                .apply();
    }

    /**
     * A null or empty city means automatic. Setting a city wipes the position keys so the two
     * never coexist.
     */
    static void chooseCity(Context context, String city, String resolvedCity) {
        if (city == null || city.isEmpty()) {
            chooseAutomatic(context);
            return;
        }
        prefs(context).edit()
                .putString(CITY, city)
                .putString(CITY_NAME, resolvedCity == null ? "" : resolvedCity)
                .remove(LL)
                .remove(LL_NAME)
                .remove(LL_AT)
                .apply();
    }

    /**
     * Writing a position clears the city, mirroring chooseCity.
     */
    private static void choosePosition(Context context, String spot, String name, long at) {
        prefs(context).edit()
                .remove(CITY)
                .remove(CITY_NAME)
                .putString(LL, spot)
                .putString(LL_NAME, name)
                .putLong(LL_AT, at)
                .apply();
    }

    enum Outcome {FOUND, DENIED, FAILED}

    /**
     * Returns false and does nothing while a fix or prompt is already running. With permission it
     * locates at once. Otherwise the permission dialog pauses the activity, and the next resume
     * counts as the answer; if no pause happens, the delayed unasked call settles it. If the
     * activity is destroyed first, the guard is released and done is never called.
     */
    static boolean choose(NativeActivity app, Consumer<Outcome> done, Runnable named) {
        if (locating || asking) return false;
        if (granted(app)) {
            fixAndKeep(app, done, named);
            return true;
        }
        asking = true;
        class Answer implements Application.ActivityLifecycleCallbacks {
            private boolean paused;
            private boolean over;

            @Override public void onActivityResumed(Activity who) {
                // A resume without a prior pause is ignored, so the wait does not end before the
                // dialog has shown.
                if (who == app && paused) answered();
            }

            @Override public void onActivityPaused(Activity who) {
                if (who == app) paused = true;
            }

            @Override public void onActivityDestroyed(Activity who) {
                if (who != app || over) return;
                over = true;
                app.getApplication().unregisterActivityLifecycleCallbacks(this);
                asking = false;
            }

            /**
             * over makes this run once across resume, the delayed check and destroy. On denial,
             * any stored coordinates are cleared so weatherQuery stops sending a position that can
             * no longer be refreshed.
             */
            private void answered() {
                if (over) return;
                over = true;
                app.getApplication().unregisterActivityLifecycleCallbacks(this);
                asking = false;
                if (app.isFinishing() || app.isDestroyed()) return;
                if (granted(app)) fixAndKeep(app, done, named);
                else {
                    if (!position(app).isEmpty()) chooseAutomatic(app);
                    done.accept(Outcome.DENIED);
                }
            }

            void unasked() {
                if (!paused) answered();
            }

            @Override public void onActivityCreated(Activity who, Bundle state) {}
            @Override public void onActivityStarted(Activity who) {}
            @Override public void onActivityStopped(Activity who) {}
            @Override public void onActivitySaveInstanceState(Activity who, Bundle state) {}
        }
        Answer answer = new Answer();
        app.getApplication().registerActivityLifecycleCallbacks(answer);
        app.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
        new Handler(Looper.getMainLooper()).postDelayed(answer::unasked, UNASKED_MS);
        return true;
    }

    /**
     * The old place name survives only if the rounded spot is unchanged; otherwise it is blanked
     * until name fills it. done fires before naming, and named runs later only if a different name
     * gets stored.
     */
    private static void fixAndKeep(NativeActivity activity, Consumer<Outcome> done, Runnable named) {
        locate(activity, fix -> {
            if (fix == null) {
                done.accept(Outcome.FAILED);
                return;
            }
            boolean same = fix.equals(position(activity));
            choosePosition(activity, fix, same ? positionName(activity) : "", System.currentTimeMillis());
            done.accept(Outcome.FOUND);
            name(activity, fix, named);
        });
    }

    /**
     * Acts only for a stored position with no fix in flight. Lost permission downgrades to
     * automatic and reports the change. A new fix is taken when the timestamp is missing, in the
     * future or six hours old; otherwise only a missing name is fetched.
     */
    static void refreshIfDue(NativeActivity activity, Runnable refreshed) {
        String origin = position(activity);
        if (origin.isEmpty() || refreshing || locating) return;
        if (!granted(activity)) {
            chooseAutomatic(activity);
            if (refreshed != null) refreshed.run();
            return;
        }
        long at = prefs(activity).getLong(LL_AT, 0);
        long age = System.currentTimeMillis() - at;
        if (at <= 0 || age < 0 || age >= REFRESH_MS) {
            refreshing = true;
            locate(activity, fix -> {
                refreshing = false;
                // Drops the fix if the user changed the choice while locating.
                if (fix == null || !origin.equals(position(activity))) return;
                // Same spot: only the timestamp is renewed. New spot: the name is cleared and
                // refreshed runs twice, once now and again when the new name arrives.
                if (fix.equals(origin)) {
                    prefs(activity).edit().putLong(LL_AT, System.currentTimeMillis()).apply();
                    if (positionName(activity).isEmpty()) name(activity, origin, refreshed);
                } else {
                    choosePosition(activity, fix, "", System.currentTimeMillis());
                    if (refreshed != null) refreshed.run();
                    name(activity, fix, refreshed);
                }
            });
        } else if (positionName(activity).isEmpty()) name(activity, origin, refreshed);
    }

    static boolean granted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands consumer a rounded "lat,lon" or null exactly once. A last-known fix younger than 15
     * minutes is used directly; its age is measured on the elapsed-realtime clock, so wall-clock
     * changes do not skew it. An older or missing fix leads to a fresh request.
     */
    private static void locate(Context context, Consumer<String> consumer) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        String name = manager == null ? null : provider(manager);
        if (name == null || !granted(context)) {
            consumer.accept(null);
            return;
        }
        try {
            Location last = manager.getLastKnownLocation(name);
            long age = last == null ? Long.MAX_VALUE
                    : (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1_000_000L;
            if (last != null && age >= 0 && age < RECENT_MS) {
                consumer.accept(round(last.getLatitude(), last.getLongitude()));
                return;
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            consumer.accept(null);
            return;
        }
        // No recent fix: ask for a fresh one and give up after PATIENCE_MS.
        locating = true;
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays act as mutable holders the lambdas can capture.
        boolean[] over = new boolean[1];
        Runnable[] stop = new Runnable[1];
        // finish is the only exit for a fresh request. over ignores whichever of timeout, late fix
        // or provider-disabled comes second. It clears locating, drops the pending timeout from
        // this private handler and cancels the request or listener.
        Consumer<Location> finish = fix -> {
            if (over[0]) return;
            over[0] = true;
            locating = false;
            handler.removeCallbacksAndMessages(null);
            if (stop[0] != null) stop[0].run();
            consumer.accept(fix == null ? null : round(fix.getLatitude(), fix.getLongitude()));
        };
        try {
            // API 30+ makes a one-shot cancellable request. Older versions register a continuous
            // listener, which finish removes after the first update.
            if (Build.VERSION.SDK_INT >= 30) {
                CancellationSignal cancel = new CancellationSignal();
                stop[0] = cancel::cancel;
                manager.getCurrentLocation(name, cancel, context.getMainExecutor(), finish::accept);
            } else {
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location l) { finish.accept(l); }
                    @Override public void onProviderDisabled(String p) { finish.accept(null); }
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onStatusChanged(String p, int s, Bundle e) {}
                };
                stop[0] = () -> manager.removeUpdates(listener);
                manager.requestLocationUpdates(name, 0, 0, listener, Looper.getMainLooper());
            }
            handler.postDelayed(() -> finish.accept(null), PATIENCE_MS);
        } catch (SecurityException | IllegalArgumentException denied) {
            stop[0] = null;
            finish.accept(null);
        }
    }

    /**
     * Prefers fused (API 31+), then network, then GPS (API 31+ only). It returns null when
     * location is off, no candidate is enabled, or the manager throws.
     */
    private static String provider(LocationManager manager) {
        try {
            if (!manager.isLocationEnabled()) return null;
            if (Build.VERSION.SDK_INT >= 31 && manager.hasProvider(LocationManager.FUSED_PROVIDER)
                    && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) return LocationManager.FUSED_PROVIDER;
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
            if (Build.VERSION.SDK_INT >= 31 && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Sends the activity's language, the system time zone and the coordinates. A reply is ignored
     * if empty or if the stored position changed meanwhile. It is cut to 60 characters and stored
     * only when it differs, and then refreshed runs. Errors leave the name empty, so a later
     * refreshIfDue call retries.
     */
    private static void name(NativeActivity activity, String origin, Runnable refreshed) {
        String zone = ZoneId.systemDefault().getId();
        String url = "/api/weather/care?lang=" + activity.locale()
                + "&tz=" + Uri.encode(zone) + "&ll=" + Uri.encode(origin);
        activity.get(url, body -> {
            JSONObject care = body.optJSONObject("care");
            String found = care == null ? "" : care.optString("place").trim();
            if (found.isEmpty() || !origin.equals(position(activity))) return;
            if (found.length() > 60) found = found.substring(0, 60);
            if (found.equals(positionName(activity))) return;
            prefs(activity).edit().putString(LL_NAME, found).apply();
            if (refreshed != null) refreshed.run();
        }, error -> {});
    }

    // Rounds to a tenth of a degree and wraps the longitude into [-180, 180).
    static String round(double latitude, double longitude) {
        // Non-finite input and latitudes beyond ±90 give null. Example: (51.2345, 181.26) → 51.2
        // and 181.3; (181.3 + 180) % 360 = 1.3, minus 180 → "51.2,-178.7". clean turns -0.0 into 0
        // so "-0.0" is never printed.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                || Double.isInfinite(longitude) || Math.abs(latitude) > 90) return null;
        double lat = clean(tenth(latitude));
        double wrapped = (tenth(longitude) + 180) % 360;
        double lon = wrapped < 0 ? wrapped + 360 : wrapped;
        return String.format(Locale.ROOT, "%.1f,%.1f", lat, clean(tenth(lon - 180)));
    }

    /**
     * Rounds half away from zero: 2.25 → floor(22.5 + 0.5) / 10 = 2.3, and -2.25 → -2.3.
     */
    private static double tenth(double degrees) {
        return Math.signum(degrees) * Math.floor(Math.abs(degrees) * 10 + 0.5) / 10;
    }

    private static boolean parse(String value) {
        // Accepts one or two latitude digits and one to three longitude digits, each with an
        // optional sign and at most one decimal.
        return value != null && value.matches("-?[0-9]{1,2}(\\.[0-9])?,-?[0-9]{1,3}(\\.[0-9])?");
    }

    private static double clean(double value) {
        return value == 0 ? 0 : value;
    }
}
