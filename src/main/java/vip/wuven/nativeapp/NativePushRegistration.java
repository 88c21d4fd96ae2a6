/*
 * Stores one device's push-enrollment state in a private SharedPreferences file, tracking up to
 * three owners: the one enrolled, the one who asked for push, and the one who asked to stop.
 * Callers record intent with optIn or optOut. They check needsSync before registering again and
 * call enrolled after a registration succeeds, which keeps SHA-256 fingerprints of the session and
 * token rather than the raw strings. canShow reads the same file together with NativeSession's
 * current member to decide whether the enrolled owner should see a notification.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class NativePushRegistration {
    private static final String PREFS = "wuven.native.devices";
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
    private final SharedPreferences preferences;

    NativePushRegistration(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean hasState() {
        return !enrolledOwner().isEmpty() || !wantedOwner().isEmpty()
                || preferences.contains("push-stop-owner");
    }

    String enrolledOwner() {
        return preferences.getString("push-owner", "");
    }

    private String wantedOwner() {
        // With no stored wish, the enrolled owner counts as wanted. optOut removes the wish, so
        // this fallback applies again, and only the stop key then keeps wanted false.
        return preferences.getString("push-wanted-owner", enrolledOwner());
    }

    boolean wanted(String owner) {
        return !owner.isEmpty() && owner.equals(wantedOwner()) && !stopping(owner);
    }

    boolean stopping(String owner) {
        return !owner.isEmpty() && owner.equals(preferences.getString("push-stop-owner", ""));
    }

    /**
     * Each stored owner must be either unset or equal to owner. For example, wanted "a", enrolled
     * "" and stop "" match "a" but not "b". With nothing stored, every owner matches, including
     * "".
     */
    boolean matches(String owner) {
        String stopping = preferences.getString("push-stop-owner", "");
        return (wantedOwner().isEmpty() || owner.equals(wantedOwner()))
                && (enrolledOwner().isEmpty() || owner.equals(enrolledOwner()))
                && (stopping.isEmpty() || owner.equals(stopping));
    }

    void optIn(String owner) {
        preferences.edit().putString("push-wanted-owner", owner).apply();
    }

    void optOut(String owner) {
        preferences.edit().remove("push-wanted-owner").putString("push-stop-owner", owner)
                .apply();
    }

    void clear() {
        preferences.edit().remove("push-owner").remove("push-wanted-owner")
                .remove("push-stop-owner").remove("push-sync").remove("push-session")
                .remove("push-token-hash").remove("push-place").remove("weatherMorning")
                .remove("weatherChange").apply();
    }

    boolean needsSync(String owner, String session, String token, String place, long now) {
        long last = preferences.getLong("push-sync", 0L);
        // A sync is due when the owner changed, the clock went backwards, a full day has passed,
        // or the session, token fingerprint or place differs. A device that never synced reads
        // last as 0, so now - 0 is at least ONE_DAY for any real clock.
        return !owner.equals(enrolledOwner()) || now - last < 0 || now - last >= ONE_DAY
                || !sessionMatches(session) || !fingerprint(token).equals(
                        preferences.getString("push-token-hash", ""))
                || !place.equals(preferences.getString("push-place", ""));
    }

    void enrolled(String owner, String session, String token, String place, long now) {
        // The stop key is not cleared here, so an owner who opted out still has wanted return
        // false after enrolling.
        preferences.edit().putString("push-owner", owner).putString("push-wanted-owner", owner)
                .putString("push-session", fingerprint(session))
                .putString("push-token-hash", fingerprint(token)).putString("push-place", place)
                .putLong("push-sync", now).apply();
    }

    boolean sessionMatches(String session) {
        // An empty session never matches, even when no session fingerprint is stored.
        return !session.isEmpty() && fingerprint(session).equals(
                preferences.getString("push-session", ""));
    }

    public static boolean canShow(Context context) {
        NativePushRegistration registration = new NativePushRegistration(context);
        String owner = registration.enrolledOwner();
        return registration.wanted(owner)
                && registration.sessionMatches(NativeSession.get(context).snapshot().member);
    }

    private static String fingerprint(String value) {
        // Empty input maps to "", so an empty token compares equal to a missing stored token hash.
        if (value.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
