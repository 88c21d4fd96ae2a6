/*
 * Keeps the member and device session cookies in memory and saves them encrypted with AES-GCM
 * under an Android Keystore key in private preferences. `snapshot` turns the unexpired cookies
 * into a Cookie header value; `current` treats that string as a generation marker. `receive` and
 * `adoptFromWeb` change cookies only while the caller's captured state still matches, so a stale
 * response cannot undo a newer sign-in or sign-out. Storage is loaded lazily on first access and
 * rewritten after each change. Methods that touch `entries` synchronize on the shared instance.
 */
package vip.wuven.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Persists only the supported session cookies in Android Keystore-encrypted storage. */
final class NativeSession {
    static final String MEMBER_COOKIE = "wuven_member_session";
    static final String DEVICE_COOKIE = "wuven_device";
    /**
     * This order also sets the Cookie header order: member first, then device.
     */
    private static final List<String> SUPPORTED =
            Arrays.asList(MEMBER_COOKIE, DEVICE_COOKIE);
    /**
     * Cookie values must be 32 to 128 hex characters; anything else is never stored or sent.
     */
    private static final Pattern TOKEN = Pattern.compile("[a-fA-F0-9]{32,128}");
    private static final String STORE = "wuven_native_session";
    private static final String ALIAS = "wuven.native.session.v1";
    /**
     * Upper limit, 400 days, on any server-supplied Max-Age.
     */
    private static final long MAX_AGE_SECONDS = 400L * 24L * 60L * 60L;
    /**
     * Fixed lifetimes given to values adopted through `adoptFromWeb`.
     */
    private static final long WEB_MEMBER_SECONDS = 7L * 24L * 60L * 60L;
    private static final long WEB_DEVICE_SECONDS = 400L * 24L * 60L * 60L;
    private static NativeSession shared;
    private final SharedPreferences preferences;
    /**
     * Insertion-ordered map of the names in `SUPPORTED` to their values and expiry times.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Set by `restore` before decoding, so a failed load is not retried on every access.
     */
    private boolean loaded;

    /** Immutable cookie generation captured for a request. */
    static final class Snapshot {
        /**
         * Full header value, e.g. "wuven_member_session=<hex>; wuven_device=<hex>", or "" when
         * nothing is valid.
         */
        final String cookie;

        /**
         * Member cookie value, or "" when there is no unexpired member cookie.
         */
        final String member;

        Snapshot(String cookie, String member) {
            this.cookie = cookie;
            this.member = member;
        }
    }

    /** Stored member and device values with their remaining lifetimes in seconds. */
    static final class WebCookies {
        final String member;

        final long memberSeconds;

        final String device;

        final long deviceSeconds;

        WebCookies(String member, long memberSeconds, String device, long deviceSeconds) {
            this.member = member;
            this.memberSeconds = memberSeconds;
            this.device = device;
            this.deviceSeconds = deviceSeconds;
        }

        /** True when both cookie values equal the other's. */
        boolean sameAs(WebCookies other) {
            return member.equals(other.member) && device.equals(other.device);
        }
    }

    static synchronized NativeSession get(Context context) {
        if (shared == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // context.
            shared = new NativeSession(context.getApplicationContext());
        }
        return shared;
    }

    private NativeSession(Context context) {
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    synchronized Snapshot snapshot() {
        if (!loaded) {
            restore();
        }
        long now = System.currentTimeMillis();
        StringBuilder cookie = new StringBuilder();
        String member = "";
        for (String name : SUPPORTED) {
            Entry entry = entries.get(name);
            // Expired entries are left out of the header but stay in the map until it is next
            // rewritten.
            if (entry == null || entry.expiry <= now) {
                continue;
            }
            if (cookie.length() != 0) {
                cookie.append("; ");
            }
            cookie.append(name).append('=').append(entry.value);
            if (MEMBER_COOKIE.equals(name)) {
                member = entry.value;
            }
        }
        return new Snapshot(cookie.toString(), member);
    }

    /** Returns whether a response may still mutate the current signed-in/out generation. */
    synchronized boolean current(Snapshot captured) {
        // Any difference in the header string counts as a new generation, including a cookie
        // expiring or being replaced.
        return captured.cookie.equals(snapshot().cookie);
    }

    /** Returns the unexpired stored member and device cookies. */
    synchronized WebCookies webCookies() {
        if (!loaded) {
            restore();
        }
        long now = System.currentTimeMillis();
        Entry member = entries.get(MEMBER_COOKIE);
        Entry device = entries.get(DEVICE_COOKIE);
        boolean validMember = member != null && member.expiry > now;
        boolean validDevice = device != null && device.expiry > now;
        return new WebCookies(
                validMember ? member.value : "",
                validMember ? (member.expiry - now) / 1_000L : 0L,
                validDevice ? device.value : "",
                validDevice ? (device.expiry - now) / 1_000L : 0L);
    }

    /**
     * Adopts the given values only if the stored cookies still match the captured ones; an empty
     * value removes the cookie.
     */
    boolean adoptFromWeb(WebCookies captured, String member, String device) {
        synchronized (this) {
            // Compare-and-set: if another change happened after the caller captured its
            // `WebCookies`, nothing is adopted.
            if (!webCookies().sameAs(captured)) {
                return false;
            }
            boolean changed = adopt(MEMBER_COOKIE, member, WEB_MEMBER_SECONDS);
            // `|=` is not short-circuiting, so the device cookie is still adopted when the member
            // cookie already changed.
            changed |= adopt(DEVICE_COOKIE, device, WEB_DEVICE_SECONDS);
            if (changed) {
                persist();
            }
            return changed;
        }
    }

    private boolean adopt(String name, String value, long maxAgeSeconds) {
        Entry previous = entries.get(name);
        // An empty value deletes the cookie; the result is true only if a cookie was actually
        // there.
        if (value.isEmpty()) {
            return entries.remove(name) != null;
        }
        if (!TOKEN.matcher(value).matches()) {
            return false;
        }
        // Repeating the same value keeps the old expiry, so an adopted cookie's lifetime is not
        // extended.
        if (previous != null && previous.value.equals(value)) {
            return false;
        }
        long ttl = maxAgeSeconds * 1_000L;
        entries.put(name, new Entry(value, System.currentTimeMillis() + ttl));
        return true;
    }

    /**
     * Stores supported Secure, HttpOnly, host-only cookies with path "/" from the response headers
     * while the snapshot is still current. Max-Age 0 removes a cookie.
     */
    synchronized void receive(Snapshot captured, Map<String, List<String>> headers) {
        // Responses to requests made under an older cookie generation are ignored completely.
        if (!current(captured)) {
            return;
        }
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())
                    || header.getValue() == null) {
                continue;
            }
            for (String header2 : header.getValue()) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(header2)) {
                        String name = cookie.getName();
                        // Only supported names that are Secure, HttpOnly, limited to path "/" and
                        // without a Domain attribute (host-only) are accepted.
                        if (!SUPPORTED.contains(name) || !cookie.getSecure()
                                || !cookie.isHttpOnly() || !"/".equals(cookie.getPath())
                                || cookie.getDomain() != null) {
                            continue;
                        }
                        long maxAge = cookie.getMaxAge();
                        if (maxAge == 0L) {
                            changed |= entries.remove(name) != null;
                            continue;
                        }
                        // A negative Max-Age, meaning the cookie gave no lifetime, and values that
                        // fail `TOKEN` are skipped.
                        if (maxAge <= 0L || !TOKEN.matcher(cookie.getValue()).matches()) {
                            continue;
                        }
                        // Lifetime is capped at 400 days: Max-Age 50,000,000 is kept as 34,560,000
                        // seconds, while Max-Age 86,400 stays one day.
                        long cap = Math.min(maxAge, MAX_AGE_SECONDS) * 1_000L;
                        entries.put(name, new Entry(cookie.getValue(), now + cap));
                        changed = true;
                    }
                } catch (IllegalArgumentException ignored) {
                    // Drop malformed server input instead of allowing it into the request header.
                }
            }
        }
        if (changed) {
            persist();
        }
    }

    private void restore() {
        loaded = true;
        String encoded = preferences.getString("box", "");
        if (encoded.isEmpty()) {
            return;
        }
        try {
            byte[] value = Base64.decode(encoded, Base64.NO_WRAP);
            // The stored layout is a 12-byte IV followed by ciphertext with its 16-byte GCM tag,
            // so anything shorter than 29 bytes, or larger than 16 KiB, is rejected.
            if (value.length < 12 + 16 + 1 || value.length > 16 * 1024) {
                throw new IllegalArgumentException("Invalid session");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Passes false, so a missing key fails the load instead of creating a new key that
            // could not decrypt the stored data anyway.
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, Arrays.copyOf(value, 12)));
            JSONObject stored = new JSONObject(new String(
                    cipher.doFinal(value, 12, value.length - 12),
                    StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (String name : SUPPORTED) {
                JSONObject item = stored.optJSONObject(name);
                if (item == null) {
                    continue;
                }
                long expiry = item.optLong("expiry");
                String stored_value = item.optString("value");
                // Restored entries are checked again: expired or malformed values are dropped.
                if (expiry > now && TOKEN.matcher(stored_value).matches()) {
                    entries.put(name, new Entry(stored_value, expiry));
                }
            }
        } catch (Exception ignored) {
            // Any decoding, key or decryption failure clears the in-memory cookies and removes the
            // stored blob, leaving a signed-out state.
            entries.clear();
            preferences.edit().remove("box").commit();
        }
    }

    private void persist() {
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                Entry value = entry.getValue();
                stored.put(entry.getKey(), new JSONObject()
                        .put("value", value.value)
                        .put("expiry", value.expiry));
            }
            // With no entries left, the stored blob is removed instead of encrypting an empty
            // object.
            if (stored.length() == 0) {
                preferences.edit().remove("box").commit();
                return;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Passes true, so the first save creates the key; the cipher creates a fresh IV on
            // each call.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] value = cipher.doFinal(
                    stored.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // `restore` always splits off exactly 12 bytes, so any other IV length would make the
            // blob unreadable.
            if (iv.length != 12) {
                throw new IllegalStateException("Invalid storage IV");
            }
            // Writes the IV followed by the ciphertext, the layout `restore` expects.
            byte[] output = Arrays.copyOf(iv, iv.length + value.length);
            System.arraycopy(value, 0, output, iv.length, value.length);
            preferences.edit()
                    .putString("box", Base64.encodeToString(output, Base64.NO_WRAP))
                    .commit();
        } catch (Exception ignored) {
            // If encryption fails, the stored blob is removed; the in-memory cookies stay as they
            // are.
            preferences.edit().remove("box").commit();
        }
    }

    /**
     * Returns the AES key under `ALIAS` from the Android Keystore; it creates a 256-bit GCM key
     * only when `create` is true and none exists.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        if (!create) {
            throw new IllegalStateException("Session key unavailable");
        }
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * One cookie value with its absolute expiry time in epoch milliseconds.
     */
    private static final class Entry {
        final String value;

        final long expiry;

        Entry(String value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }
    }
}
