/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §6), for the tests
 * and the start: the food service (kuliner/*, kuliner_kategori/json_list, kuliner_ads/json_list).
 *
 * Restaurants are rows of the store table "kuliner": id, nama_kuliner, alamat, hari_kerja (day
 * digits, 1 = Monday ... 7 = Sunday), jam_buka and jam_tutup "HH:MM" (a closing time before the
 * opening time runs past midnight), latitude, longitude, image, rating, rating_count, kabupaten,
 * kategori (ids of "kuliner_kategori", comma separated), tanggal_gabung "yyyy-MM-dd",
 * tutup_sementara ("1" = closed by the owner, whatever the hours), gratis_ongkir (absent, or
 * {min_belanja, diskon_persen, diskon_flat, max_harga}), is_unbalance and unbalance_alert (the
 * note shown before checkout). Their menus are rows of "kuliner_menu": id, kuliner_id, kategori
 * ("1" food, "2" drink), nama, harga, harga_promo, promo_berakhir "yyyy-MM-dd HH:mm:ss" (the promo
 * price applies until then), image, tampil (the dashboard strips that show it: "rekomended",
 * "pilihan", "blok", comma separated). Categories are rows of "kuliner_kategori" {id, nama,
 * image}; the food ads of "kuliner_ads" {link, kategori_id, nama_kategori, expire_date, jenis,
 * image_ads, image_default, kabupaten}.
 *
 * A restaurant is open when it is not closed by the owner, today (Asia/Jakarta) is one of its
 * working days and the time is inside its hours. Lists hold the restaurants within RADIUS_KM of
 * the caller's point, the nearest first (a caller without a point gets every restaurant).
 * Food orders are rows of the table "orders" with category "2" and kuliner_id (made by
 * zona/order_driver); their jasa_desc is the cart the app sent.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class KulinerApi extends Api {

    KulinerApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("kuliner/json_get_kuliner", this::getKuliner);
        post("kuliner/json_list_rekomended", r -> strip(r, "rekomended"));
        post("kuliner/json_list_pilihan", r -> strip(r, "pilihan"));
        post("kuliner/json_list_blok", r -> strip(r, "blok"));
        post("kuliner/json_list_gratis_ongkir", this::gratisOngkir);
        post("kuliner/json_list_cari", r -> cari(r, false));
        post("kuliner/json_list_cari_gratis_ongkir", r -> cari(r, true));
        post("kuliner/json_list_kategori", this::listKategori);
        post("kuliner/json_list_terdekat", r -> list(r, null));
        post("kuliner/json_list_terbaru", r -> list(r, Comparator.comparing((Place p) -> p.row.optString("tanggal_gabung", "")).reversed()));
        post("kuliner/json_list_best", r -> list(r, Comparator.comparingInt((Place p) -> -sold(p.row)).thenComparing(p -> -p.row.optDouble("rating", 0))));
        post("kuliner/json_list_diskon", this::diskon);
        post("kuliner/json_history_kuliner", this::history);
        post("kuliner/json_list_menu", this::menu);
        post("kuliner/json_check_open", this::checkOpen);
        post("kuliner/get_serving_status", this::servingStatus);
        post("kuliner/kuliner_get_info", this::getInfo);
        post("kuliner/rating_kuliner", this::rating);
        post("kuliner_kategori/json_list", this::kategori);
        post("kuliner_ads/json_list", this::ads);
    }

    /** Restaurants farther than this from the caller are not listed. */
    static final double RADIUS_KM = 30;
    private static final String FOOD = "2";

    /** A restaurant with its distance from the caller. */
    private record Place(JSONObject row, double distance) {}

    // ---- restaurants -----------------------------------------------------------------------

    /** client_id, kuliner_id, latitude, longitude → [KulinerRow] (the one restaurant, or []). */
    private JSONArray getKuliner(Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject k = store.find("kuliner", "id", r.str("kuliner_id"));
        if (k == null) return rows;
        JSONObject row = kulinerRow(k, distance(r, k), "id");
        row.remove("is_open");
        rows.put(row);
        return rows;
    }

    /** latitude, longitude, kategori → [KulinerRow] of that category, the nearest first. */
    private JSONArray listKategori(Request r) throws JSONException {
        String kategori = r.str("kategori");
        JSONArray rows = new JSONArray();
        for (Place p : near(r)) {
            if (Arrays.asList(p.row.optString("kategori", "").split("\\s*,\\s*")).contains(kategori)) {
                rows.put(kulinerRow(p.row, p.distance, "id"));
            }
        }
        return rows;
    }

    /** latitude, longitude → [KulinerRow], the nearest first, or in the given order. */
    private JSONArray list(Request r, Comparator<Place> order) throws JSONException {
        List<Place> places = near(r);
        if (order != null) places.sort(order);
        JSONArray rows = new JSONArray();
        for (Place p : places) rows.put(kulinerRow(p.row, p.distance, "id"));
        return rows;
    }

    /** latitude, longitude → the restaurants with free delivery: KulinerRow (id_kuliner) + its terms. */
    private JSONArray gratisOngkir(Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Place p : near(r)) {
            JSONObject terms = p.row.optJSONObject("gratis_ongkir");
            if (terms == null) continue;
            JSONObject row = kulinerRow(p.row, p.distance, "id_kuliner");
            row.put("min_belanja", terms.optLong("min_belanja", 0));
            row.put("diskon_persen", terms.optLong("diskon_persen", 0));
            row.put("diskon_flat", terms.optLong("diskon_flat", 0));
            row.put("max_harga", terms.optLong("max_harga", 0));
            rows.put(row);
        }
        return rows;
    }

    /** client_id, latitude, longitude → the user's food orders, the newest first: KulinerRow + order_time, jasa_desc. */
    private JSONArray history(Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        Store.User u = client(r);
        if (u == null) return rows;
        List<JSONObject> orders = store.table("orders");
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (!owns(u, o) || !FOOD.equals(o.optString("category"))) continue;
            JSONObject k = store.find("kuliner", "id", o.optString("kuliner_id", "-"));
            if (k == null) continue;
            JSONObject row = kulinerRow(k, distance(r, k), "id");
            row.put("order_time", o.optString("order_time", Store.now().format(Store.DATE_TIME)));
            row.put("jasa_desc", o.optString("jasa_desc", "[]"));
            rows.put(row);
        }
        return rows;
    }

    /** kuliner_id, api_version → {status, is_unbalance, kuliner_unbalance_alert, is_open, message}. */
    private JSONObject checkOpen(Request r) {
        JSONObject k = store.find("kuliner", "id", r.str("kuliner_id"));
        if (k == null) {
            return fail("Kuliner tidak ditemukan", "is_unbalance", "0", "kuliner_unbalance_alert", "-", "is_open", "0");
        }
        boolean open = isOpen(k);
        String message = "-";
        if (k.optString("tutup_sementara", "0").equals("1")) message = "Kuliner ini sedang tutup sementara";
        else if (!open) message = "Kuliner ini sedang tutup, buka pukul " + k.optString("jam_buka") + " - " + k.optString("jam_tutup");
        return ok("is_unbalance", k.optString("is_unbalance", "0"),
                "kuliner_unbalance_alert", k.optString("unbalance_alert", "-"),
                "is_open", flag(open), "message", message);
    }

    // ---- menus -----------------------------------------------------------------------------

    /** latitude, longitude → [MenuPromoRow] of the menus shown on one dashboard strip. */
    private JSONArray strip(Request r, String name) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Place p : near(r)) {
            for (JSONObject m : menusOf(p.row)) {
                if (Arrays.asList(m.optString("tampil", "").split("\\s*,\\s*")).contains(name)) {
                    rows.put(menuPromoRow(m, p));
                }
            }
        }
        return rows;
    }

    /** keyword, latitude, longitude → [MenuPromoRow] whose menu or restaurant name holds the keyword. */
    private JSONArray cari(Request r, boolean gratisOngkir) throws JSONException {
        JSONArray rows = new JSONArray();
        String keyword = r.str("keyword").trim().toLowerCase(Locale.ROOT);
        if (keyword.length() <= 2) return rows;
        for (Place p : near(r)) {
            if (gratisOngkir && p.row.optJSONObject("gratis_ongkir") == null) continue;
            boolean kulinerMatches = p.row.optString("nama_kuliner").toLowerCase(Locale.ROOT).contains(keyword);
            for (JSONObject m : menusOf(p.row)) {
                if (kulinerMatches || m.optString("nama").toLowerCase(Locale.ROOT).contains(keyword)) {
                    rows.put(menuPromoRow(m, p));
                }
            }
        }
        return rows;
    }

    /** latitude, longitude → [MenuPromoRow] of the menus whose promo price runs now. */
    private JSONArray diskon(Request r) throws JSONException {
        JSONArray rows = new JSONArray();
        long now = epoch(Store.now());
        for (Place p : near(r)) {
            for (JSONObject m : menusOf(p.row)) {
                if (m.optLong("harga_promo", 0) > 0 && now <= promoEnd(m)) rows.put(menuPromoRow(m, p));
            }
        }
        return rows;
    }

    /** kuliner_id, kategori → [{id, kuliner_id, nama, harga, harga_promo, timestamps, image}]. */
    private JSONArray menu(Request r) {
        JSONArray rows = new JSONArray();
        JSONObject k = store.find("kuliner", "id", r.str("kuliner_id"));
        if (k == null) return rows;
        String now = String.valueOf(epoch(Store.now()));
        for (JSONObject m : menusOf(k)) {
            if (!m.optString("kategori", "1").equals(r.str("kategori", "1"))) continue;
            rows.put(obj("id", m.optString("id"), "kuliner_id", k.optString("id"), "nama", m.optString("nama"),
                    "harga", m.optLong("harga", 0), "harga_promo", m.optLong("harga_promo", 0),
                    "timestamp_tgl_sekarang", now, "timestamp_promo_berakhir", String.valueOf(promoEnd(m)),
                    "image", m.optString("image", "")));
        }
        return rows;
    }

    // ---- food orders -----------------------------------------------------------------------

    /** client_id, order_id, source, os → {status, serving_status (HTML), message}. */
    private JSONObject servingStatus(Request r) {
        JSONObject o = foodOrder(r);
        if (o == null) return fail("Order tidak ditemukan", "serving_status", "-");
        String status = o.optString("status", "2");
        String text = switch (status) {
            case "3", "4" -> "<b>Pesanan dibatalkan</b>";
            case "5", "6" -> "<b>Pesanan telah diantar</b>";
            default -> o.optString("serving_status", "<b>Pesanan sedang disiapkan</b> oleh merchant");
        };
        return ok("serving_status", text, "message", "-");
    }

    /** client_id, order_id → {status, jasa_desc (the cart as JSON text), nama_kuliner, image}. */
    private JSONObject getInfo(Request r) {
        JSONObject o = foodOrder(r);
        if (o == null) return fail("Order tidak ditemukan", "jasa_desc", "[]", "nama_kuliner", "-", "image", "-");
        JSONObject k = store.find("kuliner", "id", o.optString("kuliner_id", "-"));
        if (k == null) return fail("Kuliner tidak ditemukan", "jasa_desc", "[]", "nama_kuliner", "-", "image", "-");
        return ok("jasa_desc", o.optString("jasa_desc", "[]"), "nama_kuliner", k.optString("nama_kuliner"),
                "image", k.optString("image", "default.jpg"), "message", "-");
    }

    /**
     * client_id, rating (1-5), rating_text, order_id → {status, message}: a finished food order is
     * rated once; the restaurant's rating becomes the new average.
     */
    private JSONObject rating(Request r) throws JSONException {
        JSONObject o = foodOrder(r);
        if (o == null) return fail("Order tidak ditemukan");
        if (!Arrays.asList("5", "6").contains(o.optString("status"))) return fail("Order belum selesai");
        if (o.optString("is_rating_kuliner", "0").equals("1")) return fail("Kuliner pada order ini sudah diberi penilaian");
        long rating = r.num("rating", 0);
        if (rating < 1 || rating > 5) return fail("Silahkan berikan rating 1 sampai 5");
        JSONObject k = store.find("kuliner", "id", o.optString("kuliner_id", "-"));
        if (k == null) return fail("Kuliner tidak ditemukan");

        o.put("is_rating_kuliner", "1");
        o.put("rating_kuliner", rating);
        o.put("rating_text_kuliner", r.str("rating_text", "-"));
        long count = k.optLong("rating_count", 0);
        double average = (k.optDouble("rating", 0) * count + rating) / (count + 1);
        k.put("rating", String.format(Locale.ROOT, "%.1f", average));
        k.put("rating_count", count + 1);
        return ok("message", "Terima kasih atas penilaian anda untuk " + k.optString("nama_kuliner"));
    }

    // ---- categories and ads ----------------------------------------------------------------

    /** → [{id, image, nama}]. */
    private JSONArray kategori(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject c : store.table("kuliner_kategori")) {
            rows.put(obj("id", c.optString("id"), "image", c.optString("image", "default.jpg"), "nama", c.optString("nama")));
        }
        return rows;
    }

    /** _kabupaten, latitude, longitude → the food ads of the caller's zone and of every zone. */
    private JSONArray ads(Request r) {
        JSONArray rows = new JSONArray();
        String kabupaten = r.str("_kabupaten", "-");
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        for (JSONObject a : store.table("kuliner_ads")) {
            if (!store.inZone(a, kabupaten, lat, lng)) continue;
            rows.put(obj("link", a.optString("link", "-"), "kategori_id", a.optString("kategori_id", "0"),
                    "nama_kategori", a.optString("nama_kategori", "-"), "expire_date", a.optString("expire_date", "2000-01-01"),
                    "jenis", a.optString("jenis", ""), "image_ads", a.optString("image_ads", "-"),
                    "image_default", a.optString("image_default", "default.jpg")));
        }
        return rows;
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The restaurants within RADIUS_KM of the caller's point, the nearest first. */
    private List<Place> near(Request r) {
        List<Place> places = new ArrayList<>();
        boolean located = located(r);
        for (JSONObject k : store.table("kuliner")) {
            double d = distance(r, k);
            if (located && d > RADIUS_KM) continue;
            places.add(new Place(k, d));
        }
        places.sort(Comparator.comparingDouble(Place::distance));
        return places;
    }

    private static boolean located(Request r) {
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        return !Double.isNaN(lat) && !Double.isNaN(lng) && !(lat == 0 && lng == 0);
    }

    /** Km from the caller's point to the restaurant (0 when the caller sent no point). */
    private static double distance(Request r, JSONObject k) {
        if (!located(r)) return 0;
        return Store.distanceKm(r.dbl("latitude", 0), r.dbl("longitude", 0), k.optDouble("latitude", 0), k.optDouble("longitude", 0));
    }

    private List<JSONObject> menusOf(JSONObject k) {
        List<JSONObject> menus = new ArrayList<>();
        for (JSONObject m : store.table("kuliner_menu")) {
            if (m.optString("kuliner_id").equals(k.optString("id"))) menus.add(m);
        }
        return menus;
    }

    /** Open now: not closed by the owner, a working day and inside the hours (as the app reckons them). */
    static boolean isOpen(JSONObject k) {
        if (k.optString("tutup_sementara", "0").equals("1")) return false;
        LocalDateTime now = Store.now();
        if (!k.optString("hari_kerja", "").contains(String.valueOf(now.getDayOfWeek().getValue()))) return false;
        int time = now.getHour() * 100 + now.getMinute();
        int buka, tutup;
        try {
            buka = Integer.parseInt(k.optString("jam_buka", "00:00").replace(":", ""));
            tutup = Integer.parseInt(k.optString("jam_tutup", "00:00").replace(":", ""));
        } catch (NumberFormatException e) {
            return false;
        }
        if (tutup > buka) return time >= buka && time <= tutup;
        if (tutup < buka) return time >= buka || time <= tutup;
        return false;
    }

    /** KulinerRow, with the restaurant's id under idKey ("id", or "id_kuliner"). */
    private static JSONObject kulinerRow(JSONObject k, double distance, String idKey) throws JSONException {
        JSONObject row = obj("nama_kuliner", k.optString("nama_kuliner"), "alamat", k.optString("alamat", "-"),
                "hari_kerja", k.optString("hari_kerja", ""), "jam_buka", k.optString("jam_buka", "00:00"),
                "jam_tutup", k.optString("jam_tutup", "00:00"), "distance", km(distance),
                "latitude", k.optString("latitude", "0"), "longitude", k.optString("longitude", "0"),
                "image", k.optString("image", ""), "rating", k.optString("rating", "0"),
                "kabupaten", k.optString("kabupaten", "-"), "is_open", flag(isOpen(k)));
        row.put(idKey, k.optString("id"));
        return row;
    }

    /** MenuPromoRow: the menu joined with its restaurant. */
    private static JSONObject menuPromoRow(JSONObject m, Place p) {
        JSONObject k = p.row;
        return obj("id_menu", m.optString("id"), "kategori", m.optString("kategori", "1"), "nama_menu", m.optString("nama"),
                "harga", m.optLong("harga", 0), "harga_promo", m.optLong("harga_promo", 0), "image_menu", m.optString("image", ""),
                "id_kuliner", k.optString("id"), "nama_kuliner", k.optString("nama_kuliner"), "alamat", k.optString("alamat", "-"),
                "hari_kerja", k.optString("hari_kerja", ""), "jam_buka", k.optString("jam_buka", "00:00"),
                "jam_tutup", k.optString("jam_tutup", "00:00"), "distance", km(p.distance),
                "latitude", k.optString("latitude", "0"), "longitude", k.optString("longitude", "0"),
                "image", k.optString("image", ""), "rating", k.optString("rating", "0"), "kabupaten", k.optString("kabupaten", "-"),
                "is_open", flag(isOpen(k)), "timestamp_tgl_sekarang", String.valueOf(epoch(Store.now())),
                "timestamp_promo_berakhir", String.valueOf(promoEnd(m)));
    }

    /** The end of the menu's promo in unix seconds (0 when it has none). */
    private static long promoEnd(JSONObject m) {
        try {
            return epoch(LocalDateTime.parse(m.optString("promo_berakhir", ""), Store.DATE_TIME));
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    /** Finished or running orders of this restaurant (the best seller list). */
    private int sold(JSONObject k) {
        int count = 0;
        for (JSONObject o : store.table("orders")) {
            if (FOOD.equals(o.optString("category")) && k.optString("id").equals(o.optString("kuliner_id"))
                    && !Arrays.asList("3", "4").contains(o.optString("status"))) count++;
        }
        return count;
    }

    /** The caller's food order named by order_id, or null. */
    private JSONObject foodOrder(Request r) {
        Store.User u = client(r);
        String orderId = r.str("order_id");
        if (u == null || orderId.isEmpty()) return null;
        for (JSONObject o : store.table("orders")) {
            if (owns(u, o) && FOOD.equals(o.optString("category"))
                    && (orderId.equals(o.optString("order_id")) || orderId.equals(o.optString("id")))) return o;
        }
        return null;
    }

    private static boolean owns(Store.User u, JSONObject o) {
        String owner = o.optString("client_id");
        return owner.equals(u.id) || owner.equals(u.realId);
    }

    private static long epoch(LocalDateTime time) {
        return time.atZone(Store.ZONE).toEpochSecond();
    }

    private static String km(double distance) {
        return String.format(Locale.ROOT, "%.2f", distance);
    }
}
