/*
 * Runs two sign-in paths for the activity: a browser-based Google sign-in and a biometric key kept
 * on the device. The Google path runs in order: beginGoogle gets a state and nonce from the
 * server, saves them in memory and in preferences, and opens the browser. onGoogleReturn then
 * checks the return link against that attempt and exchanges the credential. The generation counter
 * and the saved preferences let it drop late replies and finish even after a process restart. The
 * biometric methods share the biometricWrite flag, so only one unlock or enrollment runs at a
 * time.
 */
package vip.wuven.nativeapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Google sign-in through the browser and biometric session renewal. */
final class NativeAuth {
    interface GoogleFlow {
        void opened();

        void exchanging();

        void complete(@NonNull JSONObject result);

        void failure(@NonNull String code);
    }

    /**
     * Server path shared by the availability check and the start and exchange requests.
     */
    private static final String GOOGLE = "/api/member-auth/google";
    private static final String KEY = "/api/member-auth/app-key";
    /**
     * Name of the private preferences file that holds a pending Google attempt across a process
     * restart.
     */
    private static final String PENDING = "wuven.native.google-pending";
    /**
     * Five minutes in milliseconds, the same as the 300 second cap that beginGoogle puts on the
     * server's expiresIn.
     */
    private static final long PENDING_LIMIT = 300_000L;

    private final NativeActivity activity;
    private final NativeBiometric biometrics;
    private final SecureRandom random = new SecureRandom();
    private final android.content.SharedPreferences pending;
    /**
     * The in-memory attempt; null when none is running or after one is used, so onGoogleReturn
     * falls back to restorePending.
     */
    private GoogleAttempt google;
    /**
     * Null until the server answers with status 200; after that it holds the cached answer.
     */
    private Boolean googleEnabled;
    private boolean googleExchanging;
    private boolean biometricWrite;
    /**
     * Serial of the latest start or cancel; a callback whose captured serial differs is dropped.
     */
    private int generation;

    NativeAuth(@NonNull NativeActivity host) {
        activity = host;
        biometrics = new NativeBiometric(host);
        pending = host.getSharedPreferences(PENDING, android.content.Context.MODE_PRIVATE);
    }

    boolean biometricAvailable() {
        return biometrics.available();
    }

    boolean biometricEnrolled() {
        return biometrics.enrolled();
    }

    boolean googleExchanging() {
        return googleExchanging;
    }

    void clearBiometric() {
        biometrics.clear();
    }

    /** Biometrics are meaningful only for the account that enabled them. */
    boolean biometricFor(@NonNull String userId) {
        JSONObject saved = biometrics.saved();
        return saved != null && userId.equals(saved.optString("owner"));
    }

    /** Reports whether Google sign-in is offered; a successful server answer is cached. */
    void googleAvailability(@NonNull Consumer<Boolean> result) {
        String packageName = activity.getPackageName();
        if (!googlePackage(packageName)) {
            result.accept(false);
            return;
        }
        // Only a successful answer is cached; errors and other statuses are asked again on the
        // next call.
        if (googleEnabled != null) {
            result.accept(googleEnabled);
            return;
        }
        activity.get(GOOGLE,
                json -> {
                    // Both server flags must be true, so a missing field counts as false.
                    Boolean enabled = json.optBoolean("enabled") && json.optBoolean("androidNonceBridge");
                    if (json.optInt("_httpStatus") == 200) googleEnabled = enabled;
                    result.accept(enabled);
                },
                error -> result.accept(false));
    }

    void beginGoogle(@NonNull GoogleFlow flow) {
        String packageName = activity.getPackageName();
        // A new attempt is refused while an exchange is still in flight, so its result cannot land
        // on the wrong flow.
        if (!googlePackage(packageName) || googleExchanging) {
            flow.failure("unavailable");
            return;
        }
        // Bumping the serial first makes any reply still pending from an earlier start return
        // early.
        int serial = ++generation;
        google = null;
        forgetPending();

        // 32 random bytes become 64 hex characters. Only their SHA-256 hash goes out now; the raw
        // value is sent at exchange time, which ties the exchange to this start.
        byte[] verifier = new byte[32];
        random.nextBytes(verifier);
        String exchangeVerifier = hex(verifier);
        activity.post(GOOGLE + "/android-start",
                json("packageName", packageName, "verifierHash", hash(exchangeVerifier)),
                json -> {
                    if (serial != generation) return;
                    String state = json.optString("state");
                    String nonce = json.optString("nonce");
                    // The server lifetime is capped at 300 seconds. For example, expiresIn 600
                    // gives 300 and a 300,000 ms lifetime, while a missing value gives 0 and
                    // fails.
                    int expires = Math.min(300, json.optInt("expiresIn"));
                    if (!state.matches("[a-f0-9]{64}") || !nonce.matches("wuven-android-v1-[a-f0-9]{64}") || expires <= 0) {
                        flow.failure(json.optString("code", "unavailable"));
                        return;
                    }
                    long lifetime = expires * 1_000L;
                    // The in-memory expiry uses elapsedRealtime, which does not move when the wall
                    // clock is changed. The saved copy below uses wall-clock time because it must
                    // outlive the process.
                    google = new GoogleAttempt(state, nonce, exchangeVerifier, SystemClock.elapsedRealtime() + lifetime, flow);
                    // commit writes to disk synchronously, so the attempt is saved before the
                    // browser opens and the process may be killed.
                    pending.edit()
                            .putString("state", state)
                            .putString("nonce", nonce)
                            .putString("verifier", exchangeVerifier)
                            .putLong("expires", System.currentTimeMillis() + lifetime)
                            .commit();
                    Uri uri = Uri.parse("https://auth.example/app-auth/google")
                            .buildUpon()
                            .appendQueryParameter("shell", "android-native")
                            .appendQueryParameter("package", packageName)
                            .appendQueryParameter("state", state)
                            .appendQueryParameter("nonce", nonce)
                            .appendQueryParameter("locale", activity.locale())
                            .build();
                    // If no browser takes the link, the saved attempt is cleared so a later return
                    // link cannot match it.
                    if (!activity.browser(uri)) {
                        cancelGoogle();
                        flow.failure("unavailable");
                        return;
                    }
                    flow.opened();
                },
                error -> {
                    if (serial == generation) flow.failure(error);
                });
    }

    /** Abandons the current attempt; late replies to it are ignored. */
    void cancelGoogle() {
        ++generation;
        google = null;
        forgetPending();
    }

    /** Handles the return link from the browser; returns whether the intent was consumed. */
    boolean onGoogleReturn(
            @Nullable Intent data,
            @NonNull Supplier<GoogleFlow> currentFlow,
            @NonNull Runnable stale) {
        Uri result = data == null ? null : data.getData();
        // Links for another scheme, host or path return false so other handlers can take them.
        if (result == null || !"wuven-app".equals(result.getScheme())
                || !"auth".equals(result.getHost())
                || !"/google-native".equals(result.getEncodedPath())) return false;
        // The data is cleared once the link is claimed, so the same intent does not yield the
        // credential again.
        data.setData(null);

        Set<String> names = result.getQueryParameterNames();
        // A claimed link with any extra part, a repeated parameter or a parameter other than
        // exactly credential and state is ignored but still reported as consumed.
        if (!Intent.ACTION_VIEW.equals(data.getAction()) || result.getPort() != -1
                || result.getUserInfo() != null || result.getFragment() != null
                || names.size() != 2 || !names.contains("credential") || !names.contains("state")
                || result.getQueryParameters("state").size() != 1
                || result.getQueryParameters("credential").size() != 1) return true;

        GoogleAttempt attempt = google != null ? google : restorePending();
        if (attempt == null) {
            stale.run();
            return true;
        }
        // A state mismatch leaves the pending attempt in place, so the matching return can still
        // complete it.
        if (!attempt.state.equals(result.getQueryParameter("state"))) return true;
        // The attempt is single-use: it is cleared before the credential is checked, so a failed
        // check cannot be retried with the same state.
        google = null;
        forgetPending();
        // A restored attempt has no flow, so the caller's current flow is used instead.
        GoogleFlow flow = attempt.flow != null ? attempt.flow : currentFlow.get();
        if (flow == null) return true;
        String credential = result.getQueryParameter("credential");
        // The credential must arrive before the expiry and carry the nonce that the server issued
        // for this attempt.
        if (SystemClock.elapsedRealtime() >= attempt.expiresAt
                || !holdsNonce(credential, attempt.nonce)) {
            flow.failure("google_challenge_invalid");
            return true;
        }
        // This flag makes beginGoogle refuse to start until either callback below clears it.
        googleExchanging = true;
        flow.exchanging();
        activity.post(GOOGLE + "/android-exchange",
                json("credential", credential, "state", attempt.state,
                        "verifier", attempt.verifier,
                        "packageName", activity.getPackageName(), "locale", activity.locale()),
                json -> {
                    googleExchanging = false;
                    flow.complete(json);
                },
                error -> {
                    googleExchanging = false;
                    flow.failure(error);
                });
        return true;
    }

    /** Rebuilds an attempt saved before a process restart; its expiry is never extended past the limit. */
    private GoogleAttempt restorePending() {
        String state = pending.getString("state", "");
        String nonce = pending.getString("nonce", "");
        String verifier = pending.getString("verifier", "");
        // May be negative when the wall-clock expiry has passed; that gives an attempt that
        // expires at once.
        long remaining = pending.getLong("expires", 0) - System.currentTimeMillis();
        // Anything that does not match the formats written by beginGoogle is discarded along with
        // the whole file.
        if (!state.matches("[a-f0-9]{64}")
                || !nonce.matches("wuven-android-v1-[a-f0-9]{64}")
                || !verifier.matches("[a-f0-9]{64}")) {
            forgetPending();
            return null;
        }
        // An expiry more than five minutes ahead can only come from a changed wall clock, so it is
        // treated as already expired.
        if (remaining > PENDING_LIMIT) remaining = 0;
        return new GoogleAttempt(state, nonce, verifier,
                SystemClock.elapsedRealtime() + Math.max(0, remaining), null);
    }

    private void forgetPending() {
        // Clearing is skipped when nothing is saved, which avoids a needless synchronous disk
        // write.
        if (pending.contains("state") || pending.contains("verifier")) {
            pending.edit().clear().commit();
        }
    }

    void signInBiometric(
            @NonNull Consumer<JSONObject> success,
            @NonNull Consumer<String> failure) {
        // Refuses a second request while an unlock or enrollment is still in progress.
        if (biometricWrite) {
            failure.accept("busy");
            return;
        }
        biometricWrite = true;
        // The server returns a new secret for the same key, and it replaces the stored one before
        // the grant is closed.
        biometrics.unlock(grant -> activity.post(KEY + "/exchange",
                json("keyId", grant.keyId, "secret", grant.secret,
                        "deviceId", activity.deviceId()),
                json -> {
                    biometricWrite = false;
                    JSONObject user = json.optJSONObject("user");
                    if (!json.optBoolean("authenticated") || user == null || user.optString("userId").isEmpty()) {
                        grant.close();
                        String code = json.optString("code", "unavailable");
                        // These codes mean the server will not accept this key again, so the local
                        // copy is removed. Other failures keep it for a retry.
                        if ("invalid".equals(code) || "expired".equals(code) || "staff_account".equals(code)) clearBiometric();
                        failure.accept(code);
                        return;
                    }
                    // If the new secret cannot be stored, the old local one is also cleared rather
                    // than kept.
                    if (!grant.store(user.optString("userId"), grant.keyId, json.optString("secret"))) {
                        clearBiometric();
                    }
                    grant.close();
                    // The returned secret is removed so the success handler never receives it.
                    json.remove("secret");
                    success.accept(json);
                },
                error -> {
                    biometricWrite = false;
                    grant.close();
                    failure.accept(error);
                }), error -> {
            biometricWrite = false;
            failure.accept(error);
        });
    }

    void enableBiometric(
            @NonNull String userId,
            @NonNull Runnable success,
            @NonNull Consumer<String> failure) {
        if (biometricWrite) {
            failure.accept("busy");
            return;
        }
        biometricWrite = true;
        // The session is checked again after the biometric prompt, because the signed-in account
        // may have changed while it was open.
        biometrics.prepare(grant -> activity.get("/api/me", me -> {
            JSONObject user = me.optJSONObject("user");
            if (user == null || !userId.equals(user.optString("userId"))) {
                biometricWrite = false;
                grant.close();
                failure.accept("session_changed");
                return;
            }
            activity.post(KEY, json("deviceId", activity.deviceId(), "deviceLabel", "Android"),
                    json -> {
                        biometricWrite = false;
                        String created = json.optString("keyId");
                        // The key is stored under the account id, which biometricFor and
                        // disableBiometric later compare as its owner.
                        boolean stored = grant.store(userId, created, json.optString("secret"));
                        grant.close();
                        if (stored) {
                            success.run();
                            return;
                        }
                        // Do not leave a restorable server grant with no local slot to revoke it.
                        if (!created.isEmpty()) {
                            activity.delete(KEY, json("keyId", created), ignored -> {}, ignored -> {});
                        }
                        failure.accept(json.optString("code", "unavailable"));
                    },
                    error -> {
                        biometricWrite = false;
                        grant.close();
                        failure.accept(error);
                    });
        }, error -> {
            biometricWrite = false;
            grant.close();
            failure.accept(error);
        }), error -> {
            biometricWrite = false;
            failure.accept(error);
        });
    }

    /** Revokes the saved key only when it belongs to the given account. */
    void disableBiometric(
            @NonNull String userId,
            @NonNull Runnable success,
            @NonNull Consumer<String> failure) {
        JSONObject saved = biometrics.saved();
        // Stops a different signed-in account from revoking a key that someone else enrolled.
        if (saved == null || !userId.equals(saved.optString("owner"))) {
            failure.accept("session_changed");
            return;
        }
        activity.delete(KEY, json("keyId", saved.optString("keyId")), json -> {
            // Any response with a revoked field counts as success; only then is the local key
            // cleared.
            if (json.has("revoked")) {
                clearBiometric();
                success.run();
                return;
            }
            failure.accept(json.optString("code", "unavailable"));
        }, failure);
    }

    /**
     * Requires three base64url segments within 4,096 characters, decodes the middle payload
     * segment and compares its nonce claim. For example, a payload of {"nonce":"x"} passes only
     * when expected is "x".
     */
    private static boolean holdsNonce(String jwt, String expected) {
        if (jwt == null || jwt.length() > 4_096 || !jwt.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            return false;
        }
        try {
            String encoded = jwt.split("\\.", 3)[1];
            String json = new String(Base64.decode(encoded, Base64.URL_SAFE),
                    StandardCharsets.UTF_8);
            return expected.equals(new JSONObject(json).optString("nonce"));
        } catch (JSONException | IllegalArgumentException exception) {
            return false;
        }
    }

    @NonNull
    static JSONObject json(Object... fields) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) json.put((String) fields[i], fields[i + 1]);
            return json;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * flow and expiresAt hold elapsedRealtime values; flow is null when the attempt was rebuilt
     * from preferences.
     */
    private static final class GoogleAttempt {
        final String state;
        final String nonce;
        final String verifier;
        final long expiresAt;
        final GoogleFlow flow;

        GoogleAttempt(String state, String nonce, String verifier, long expiresAt, GoogleFlow flow) {
            this.state = state;
            this.nonce = nonce;
            this.verifier = verifier;
            this.expiresAt = expiresAt;
            this.flow = flow;
        }
    }

    private static String hash(String literal) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(literal.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Google sign-in is offered only to these two package names; all other builds report it as
     * unavailable.
     */
    private static boolean googlePackage(String value) {
        return "vip.wuven.android".equals(value) || "vip.wuven.android.preview".equals(value);
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. For example, 0xAB becomes
     * 171, then digits[10] and digits[11], giving "ab".
     */
    private static String hex(byte[] value) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int byteValue = value[i] & 0xFF;
            result[i * 2] = digits[byteValue >>> 4];
            result[i * 2 + 1] = digits[byteValue & 15];
        }
        return new String(result);
    }
}
