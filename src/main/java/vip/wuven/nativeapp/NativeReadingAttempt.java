/*
 * Remembers one paid reading request so it can be checked or resent later. create gives the
 * request a random UUID key and a SHA-256 digest over that key and the sorted answers. sentNow
 * returns a copy stamped with the send time, and matches recomputes the digest to tell whether the
 * answers changed. orderId derives a fixed id from an owner and the key. Store keeps at most one
 * attempt per owner and zone, as validated JSON in a private preferences file.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeReadingAttempt {
    static final long REVIEW_WINDOW_MILLIS = 6L * 60L * 1000L;
    private static final String HEX = "0123456789abcdef";

    final String key;
    final String digest;
    final String locale;
    final String zone;
    final int price;
    final long sentAt;

    private NativeReadingAttempt(String key, String digest, String locale, String zone,
            int price, long sentAt) {
        this.key = key;
        this.digest = digest;
        this.locale = locale;
        this.zone = zone;
        this.price = price;
        this.sentAt = sentAt;
    }

    static NativeReadingAttempt create(JSONObject answers, String locale, String zone,
            int price) {
        String key = UUID.randomUUID().toString();
        // A sentAt of 0 marks an attempt that has not been sent yet. Instances never change, and
        // sentNow returns a new one.
        return new NativeReadingAttempt(key, inputDigest(key, answers), locale, zone, price, 0L);
    }

    NativeReadingAttempt sentNow() {
        return new NativeReadingAttempt(key, digest, locale, zone, price,
                System.currentTimeMillis());
    }

    boolean matches(JSONObject answers) {
        return digest.equals(inputDigest(key, answers));
    }

    String orderId(String owner) {
        // org.json's toString writes "/" as "\/". The replace undoes that, so an owner such as
        // "a/b" is hashed as ["a/b","<key>"].
        String data = new JSONArray().put(owner).put(key).toString().replace("\\/", "/");
        // 40 hex characters is the shape NativeReadingConversation.open requires after the "wp_"
        // prefix.
        return "wp_" + sha256(data).substring(0, 40);
    }

    private static String inputDigest(String key, JSONObject answers) {
        // The TreeMap orders answers by question, so the digest does not depend on the order
        // keys() returns. optString turns non-string values into their text.
        Map<String, String> sorted = new TreeMap<>();
        Iterator<String> keys = answers.keys();
        while (keys.hasNext()) {
            String question = keys.next();
            sorted.put(question, answers.optString(question));
        }
        JSONArray flattened = new JSONArray();
        sorted.forEach((question, answer) -> flattened.put(new JSONArray()
                .put(question).put(answer)));
        return sha256(new JSONArray().put(key).put(flattened).toString());
    }

    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                // Each byte becomes two lowercase hex characters, high nibble first. For example,
                // 0x3f becomes "3f", giving 64 characters in all, the form read() accepts.
                output.append(HEX.charAt((item & 0xff) >> 4))
                        .append(HEX.charAt(item & 0x0f));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    static final class Store {
        private final SharedPreferences preferences;
        private final String slot;

        Store(Context context, String owner, String zone) {
            preferences = context.getSharedPreferences("wuven.native.reading-attempts",
                    Context.MODE_PRIVATE);
            // Hashing the JSON array ["owner","zone"] gives each owner and zone pair its own slot,
            // and save overwrites whatever is in it.
            slot = sha256(new JSONArray().put(owner).put(zone).toString());
        }

        NativeReadingAttempt read() throws JSONException {
            String text = preferences.getString(slot, "");
            if (text.isEmpty()) return null;
            JSONObject value = new JSONObject(text);
            String key = value.getString("key");
            String digest = value.getString("digest");
            String locale = value.getString("locale");
            String zone = value.getString("zone");
            int price = value.getInt("price");
            // A malformed key makes UUID.fromString throw IllegalArgumentException rather than
            // JSONException. The round-trip comparison also rejects keys that are not in canonical
            // lowercase form.
            UUID parsed = UUID.fromString(key);
            // Any field outside these patterns, or a price outside 399 to 9900, rejects the whole
            // record.
            if (!parsed.toString().equals(key) || !digest.matches("[a-f0-9]{64}")
                    || !locale.matches("zh-CN|zh-TW|en")
                    || !zone.matches("[A-Za-z][A-Za-z0-9_+./-]{0,79}")
                    || price < 399 || price > 9900) {
                throw new JSONException("Invalid purchase record.");
            }
            return new NativeReadingAttempt(key, digest, locale, zone, price,
                    value.getLong("sentAt"));
        }

        boolean save(NativeReadingAttempt attempt) throws JSONException {
            JSONObject value = new JSONObject()
                    .put("key", attempt.key)
                    .put("digest", attempt.digest)
                    .put("locale", attempt.locale)
                    .put("zone", attempt.zone)
                    .put("price", attempt.price)
                    .put("sentAt", attempt.sentAt);
            // commit writes synchronously and reports whether the write happened, so the caller
            // learns of a failed save.
            return preferences.edit().putString(slot, value.toString()).commit();
        }

        boolean remove(NativeReadingAttempt attempt) throws JSONException {
            NativeReadingAttempt current = read();
            // && binds tighter than ||. An empty slot counts as removed, and a slot holding a
            // different key is left alone and returns false, so a newer attempt is never erased by
            // an older one.
            return current == null || current.key.equals(attempt.key)
                    && preferences.edit().remove(slot).commit();
        }
    }
}
