/*
 * Reads the platform-copy.json asset once, parses it, caches the object in a static field, and
 * returns the section for the requested kind. rows gives callers a non-null array to iterate.
 */
package vip.wuven.nativeapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlatformCopy {
    private static volatile JSONObject copy;

    /**
     * synchronized, so only one thread reads and parses the file. A read or parse failure, or a
     * file over 2,500,000 bytes, returns an empty object without caching anything, so the next
     * call tries again.
     */
    static synchronized JSONObject localized(Context context, String kind) {
        if (copy == null) {
            try (InputStream input = context.getAssets().open("platform-copy.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (bytes.size() + count > 2_500_000) return new JSONObject();
                    bytes.write(buffer, 0, count);
                }
                copy = new JSONObject(new String(bytes.toByteArray(),
                        StandardCharsets.UTF_8));
            } catch (IOException | JSONException error) {
                return new JSONObject();
            }
        }
        JSONObject value = copy.optJSONObject(kind);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Returns a new empty array when the source is null or the key is missing or not an array.
     */
    static JSONArray rows(JSONObject source, String key) {
        JSONArray values = source == null ? null : source.optJSONArray(key);
        return values == null ? new JSONArray() : values;
    }
}
