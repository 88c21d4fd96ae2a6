/*
 * Looks up birth cities for the birth profile and the reading checkout. search asks the app's
 * place index, /api/weather/places (the same search the weather city picker uses), for the typed
 * name in the app language. The answer reaches the callback on the main thread as it came: a
 * "places" array whose entries carry a display "name" and the IANA time zone "zone" of the place,
 * and "valid", true when the query itself names a supported place with a known zone. A blank or
 * over-long query, a transport error or any status other than 200 gives null, which both callers
 * read as "no answer".
 */
package vip.wuven.nativeapp;

import android.net.Uri;

import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeBirthPlaces {
    private static final String PLACES = "/api/weather/places";
    /**
     * Longest query sent, the limit the birth profile already applies to the city it looks up.
     */
    private static final int QUERY_LIMIT = 80;

    private NativeBirthPlaces() {
    }

    /**
     * The query is trimmed and URL-encoded, e.g. "New York " asks for q=New%20York. A null answer
     * for a blank query is given at once, without a request.
     */
    static void search(NativeActivity activity, String query, Consumer<JSONObject> done) {
        String value = query == null ? "" : query.trim();
        if (value.isEmpty() || value.length() > QUERY_LIMIT) {
            done.accept(null);
            return;
        }
        activity.get(PLACES + "?lang=" + Uri.encode(activity.locale()) + "&q=" + Uri.encode(value),
                response -> done.accept(response != null && response.optInt("_httpStatus") == 200
                        ? response : null),
                error -> done.accept(null));
    }
}
