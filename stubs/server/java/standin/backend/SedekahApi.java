/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §9), for the tests
 * and the start: sedekah, the donation campaigns. Rows come from the seed table "sedekah"
 * (SedekahRow: {id, image, judul, deskripsi, jumlah_terkumpul, tgl_open_donasi,
 * tgl_close_donasi "yyyy-MM-dd HH:mm:ss"}, plus kabupaten, "-" = every zone); the images are files
 * under sedekah/. For now only the Dashboard carousel (json_list).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class SedekahApi extends Api {

    SedekahApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("sedekah/json_list", this::list);
    }

    /**
     * _kabupaten, latitude, longitude → [SedekahRow]: the campaigns of the caller's zone (and of
     * every zone) that are open today, the newest first; [] hides the carousel.
     */
    private JSONArray list(Request r) {
        JSONArray rows = new JSONArray();
        String kabupaten = r.str("_kabupaten", "-");
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        String today = Store.now().format(Store.DATE_TIME).substring(0, 10);
        for (int i = store.table("sedekah").size() - 1; i >= 0; i--) {
            JSONObject s = store.table("sedekah").get(i);
            if (!store.inZone(s, kabupaten, lat, lng)) continue;
            String open = s.optString("tgl_open_donasi", "2000-01-01 00:00:00");
            String close = s.optString("tgl_close_donasi", "2099-12-31 23:59:59");
            if (day(open).compareTo(today) > 0 || day(close).compareTo(today) < 0) continue;
            rows.put(row(s));
        }
        return rows;
    }

    /** "yyyy-MM-dd" of a date or date-time. */
    private static String day(String date) {
        return date.length() >= 10 ? date.substring(0, 10) : date;
    }

    /** Every key of SedekahRow. */
    static JSONObject row(JSONObject s) {
        return obj("id", s.optString("id", "-"),
                "image", s.optString("image", "default.jpg"),
                "judul", s.optString("judul", "-"),
                "deskripsi", s.optString("deskripsi", "-"),
                "jumlah_terkumpul", s.optLong("jumlah_terkumpul", 0),
                "tgl_open_donasi", s.optString("tgl_open_donasi", "2000-01-01 00:00:00"),
                "tgl_close_donasi", s.optString("tgl_close_donasi", "2099-12-31 23:59:59"));
    }
}
