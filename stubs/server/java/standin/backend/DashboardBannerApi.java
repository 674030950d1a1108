/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §10), for the tests
 * and the start: dashboard_banner, the promo banners at the top of the Dashboard. Rows come from
 * the seed table "dashboard_banner": {id, link, jenis, expire_date "yyyy-MM-dd", image_ads,
 * image_default, kabupaten ("-" = every zone)}; the images are files under ads_banner/.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class DashboardBannerApi extends Api {

    DashboardBannerApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("dashboard_banner/json_list", this::list);
    }

    /**
     * _kabupaten, latitude, longitude → [ {link, jenis, expire_date, image_ads, image_default} ]:
     * the banners of the caller's zone (by name, else by the point) and those of every zone. The
     * app itself switches to image_default once expire_date has passed.
     */
    private JSONArray list(Request r) {
        JSONArray rows = new JSONArray();
        String kabupaten = r.str("_kabupaten", "-");
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        for (JSONObject b : store.table("dashboard_banner")) {
            if (!store.inZone(b, kabupaten, lat, lng)) continue;
            rows.put(obj("id", b.optString("id", "-"),
                    "link", b.optString("link", "-"),
                    "jenis", b.optString("jenis", ""),
                    "expire_date", b.optString("expire_date", "2000-01-01"),
                    "image_ads", b.optString("image_ads", "-"),
                    "image_default", b.optString("image_default", "default.jpg")));
        }
        return rows;
    }
}
