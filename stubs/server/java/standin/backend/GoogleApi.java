/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §10), for the tests and
 * the start: google_api/autocomplete, which the real backend relays to Google Places Autocomplete.
 * Here the answer comes from the seed table "places" ({place_id, nama, alamat, latitude,
 * longitude, kabupaten}) in Google's format: the places whose name or address holds every word of
 * the URL's "input", within its "radius" (metres) of its "location", the nearest to its "origin"
 * first, with distance_meters.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GoogleApi extends Api {

    GoogleApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("google_api/autocomplete", this::autocomplete);
    }

    /** client_id, url (a Places Autocomplete URL) → {status, predictions:[…]}. */
    private JSONObject autocomplete(Request r) {
        Map<String, String> q = ZonaApi.query(r.str("url"));
        String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        double[] origin = ZonaApi.latLng(q.get("origin"));
        double[] location = ZonaApi.latLng(q.get("location"));
        double radiusKm = parse(q.get("radius"), 50000) / 1000;

        List<JSONObject> found = new ArrayList<>();
        if (!input.isEmpty()) {
            for (JSONObject p : store.table("places")) {
                String text = (p.optString("nama") + " " + p.optString("alamat")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : input.split("\\s+")) all &= text.contains(word);
                if (!all) continue;
                if (location != null && distance(location, p) > radiusKm) continue;
                found.add(p);
            }
        }
        if (origin != null) found.sort(Comparator.comparingDouble(p -> distance(origin, p)));

        JSONArray predictions = new JSONArray();
        for (JSONObject p : found) {
            JSONObject prediction = obj("description", p.optString("nama") + ", " + p.optString("alamat"),
                    "place_id", p.optString("place_id"),
                    "structured_formatting", obj("main_text", p.optString("nama"), "secondary_text", p.optString("alamat")));
            if (origin != null) {
                try {
                    prediction.put("distance_meters", Math.round(distance(origin, p) * 1000));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            predictions.put(prediction);
        }
        return obj("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
    }

    private static double distance(double[] from, JSONObject place) {
        return Store.distanceKm(from[0], from[1], place.optDouble("latitude"), place.optDouble("longitude"));
    }

    private static double parse(String text, double def) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return def;
        }
    }
}
