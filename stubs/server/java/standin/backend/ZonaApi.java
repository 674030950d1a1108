/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §5), for the tests and
 * the start: the order engine that every order screen shares.
 *
 *   zona/driver_marker           the free drivers near the user (map markers)
 *   zona/check_driver_tersedia   the quote: straight-line distance between the origin and the
 *                                destination of the Google Directions URL the app passes, the fare
 *                                from the zone's tariff, an encoded polyline of the two points
 *   zona/order_driver            stores the order (table "orders") and picks the nearest free
 *                                driver the user has not blocked and the request does not exclude
 *   zona/get_jasa_desc           the items of an order (its jasa_desc JSON array)
 *   driver/json_cancel_order     the customer cancels (or the search timed out)
 *   active_order/set_tambah_ongkir   the customer raises the fee while a broadcast is pending
 *   active_order/json_list_multisend the photos of a multi-send order (table "order_multisend":
 *                                {order_id, image, deskripsi_barang}, written by the driver side)
 *
 * Zones (seed "zones") carry the tariffs: "tarif" maps a vehicle type (motor, bentor, mobil,
 * mobil_xl, pickup) to {buka: fare of the first km_buka km, km_buka, per_km}; fares are rounded up
 * to Rp 500. Further zone keys: radius_driver_km (drivers farther from the pick-up are not asked),
 * autocoin, qris ("1"/"0"), qris_desc, is_bo, is_tambah_ongkir, tambah_ongkir_step,
 * tambah_ongkir_max, komisi_persen, countdown_ms.
 *
 * Drivers (seed "drivers"): id, nama_driver, image_diri, telp_driver, type, merk_kendaraan,
 * nomor_kendaraan, warna_kendaraan, avg_rating, driver_token, kabupaten, latitude, longitude and
 * aktif ("0" = off duty). A driver is busy while an order of his has status "2".
 *
 * An order row holds every parameter of order_driver plus the keys TransaksiApi reads (id,
 * order_id, client_id, driver_id, service_id, nama_lengkap, nama_mitra, order_time, category,
 * from_address, to_address, status, metode_bayar, tarif_final, jasa_harga, image, ket_batal,
 * is_rating_kuliner, resi_sent) and diskon_voucher, potongan_coin, premi_driver, tambahan_ongkir,
 * searching. The order starts with status "2" and searching "1": the backend has given it to a
 * driver, whose app answers through Firebase (customer_request/<real_id>/<order_id>, confirm_status
 * "1" accepts, "0" declines). The backend does not read Firebase, so an order still marked
 * searching is taken as unanswered when the same user orders the same route again (the app's retry
 * after a decline or a timeout): that earlier order is closed, as declined by its driver (status
 * "4") when the retry excludes him, else as timed out (status "3"). Balance and coins are not
 * charged here: a "Saldo" order only needs the balance (less the user's other running "Saldo"
 * orders) to cover it; the charge is made when the order is finished, on the driver side.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ZonaApi extends Api {

    ZonaApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("zona/driver_marker", this::driverMarker);
        post("zona/check_driver_tersedia", this::quote);
        post("zona/order_driver", this::orderDriver);
        post("zona/get_jasa_desc", this::jasaDesc);
        post("driver/json_cancel_order", this::cancelOrder);
        post("active_order/set_tambah_ongkir", this::tambahOngkir);
        post("active_order/json_list_multisend", this::listMultisend);
    }

    private static final String NO_ACCOUNT = "Akun tidak ditemukan";
    private static final String NO_ORDER = "Order tidak ditemukan";
    private static final String NO_ZONE = "Mohon maaf, layanan belum tersedia di wilayah ini";
    private static final String NO_DRIVER = "Mohon maaf, driver tidak tersedia di sekitar lokasi jemput, silahkan coba beberapa saat lagi";

    // ---- nearby drivers --------------------------------------------------------------------

    /** client_id, type, latitude, longitude, category_desc, kabupaten → {status, result:[{type, latitude, longitude}]}. */
    private JSONObject driverMarker(Request r) {
        JSONArray result = new JSONArray();
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "result", result);
        double lat = r.dbl("latitude", u.latitude), lng = r.dbl("longitude", u.longitude);
        JSONObject zone = store.zoneFor(r.str("kabupaten"), lat, lng);
        if (zone == null) return fail(NO_ZONE, "result", result);
        for (JSONObject d : freeDrivers(zone, r.str("type"), lat, lng, u, Set.of())) {
            result.put(obj("type", d.optString("type"), "latitude", d.optString("latitude"),
                    "longitude", d.optString("longitude")));
        }
        return ok("result", result, "message", "-");
    }

    // ---- quote -----------------------------------------------------------------------------

    /**
     * client_id, type, kabupaten, directions_url, latitude, longitude, category_desc,
     * driver_exception → the fare of the straight line between the URL's origin and destination.
     */
    private JSONObject quote(Request r) {
        Store.User u = client(r);
        if (u == null) return quoteFail(NO_ACCOUNT, 0);
        double[] route = route(r.str("directions_url"));
        if (route == null) return quoteFail("Lokasi jemput atau tujuan tidak valid", u.coin);
        JSONObject zone = store.zoneFor(r.str("kabupaten"), route[0], route[1]);
        if (zone == null) return quoteFail(NO_ZONE, u.coin);
        String type = vehicleType(r.str("type"));
        double km = Store.distanceKm(route[0], route[1], route[2], route[3]);
        long tarif = fare(zone, tarifKey(type), km);
        if (tarif < 0) return quoteFail("Mohon maaf, layanan ini belum tersedia di wilayah " + zone.optString("kabupaten"), u.coin);
        if (freeDrivers(zone, type, route[0], route[1], u, exceptions(r.str("driver_exception"))).isEmpty()) {
            return quoteFail(NO_DRIVER, u.coin);
        }
        long carl = tarif, carxl = tarif;
        if (type.equals("mobil")) {
            long xl = fare(zone, "mobil_xl", km);
            if (xl >= 0) carxl = xl;
        }
        JSONObject last = lastOrder(u);
        return ok("tarif_tunai", tarif, "tarif_saldo", tarif, "coin", u.coin,
                "points", encodePolyline(route), "distance", km(km), "duration", minutes(type, km),
                "vehicle_type", type, "qris_support", zone.optString("qris", "0"),
                "last_payment", last == null ? "-" : last.optString("metode_bayar", "-"),
                "is_bo", zone.optString("is_bo", "0"), "is_tambah_ongkir", zone.optString("is_tambah_ongkir", "0"),
                "qris_desc", zone.optString("qris_desc", "-"), "autocoin", zone.optLong("autocoin", 10000),
                "kode_voucher", "-", "carl", carl, "carxl", carxl, "car_size", "l", "message", "-");
    }

    private static JSONObject quoteFail(String message, long coin) {
        return fail(message, "tarif_tunai", 0, "tarif_saldo", 0, "coin", coin, "points", "-", "distance", "0",
                "duration", "0", "vehicle_type", "-", "qris_support", "0", "last_payment", "-", "is_bo", "0",
                "is_tambah_ongkir", "0", "qris_desc", "-", "autocoin", 0, "kode_voucher", "-",
                "carl", 0, "carxl", 0, "car_size", "l");
    }

    // ---- placing an order ------------------------------------------------------------------

    /** endpoints.md §5 zona/order_driver: stores the order and gives it to the nearest free driver. */
    private JSONObject orderDriver(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String category = r.str("category", "1");
        String fromLatLng = r.str("from_latlng"), toLatLng = r.str("to_latlng");
        double[] from = latLng(fromLatLng);
        if (from == null) from = new double[]{r.dbl("latitude", Double.NaN), r.dbl("longitude", Double.NaN)};
        if (Double.isNaN(from[0]) || Double.isNaN(from[1])) return fail("Lokasi jemput tidak valid");
        JSONObject zone = store.zoneFor(r.str("kabupaten"), from[0], from[1]);
        if (zone == null) return fail(NO_ZONE);

        long tarif = r.num("tarif", -1);
        if (tarif <= 0) return fail("Tarif order tidak valid, silahkan masukkan harga kembali");
        long jasaHarga = Math.max(0, r.num("jasa_harga", 0));

        // The earlier unanswered attempt of this route is over before the new one is placed.
        Set<String> excluded = exceptions(r.str("driver_exception"));
        closeUnanswered(u, category, fromLatLng, toLatLng, excluded);

        String kode = r.str("kode_voucher", "-");
        long diskon = 0;
        if (!kode.equals("-")) {
            VoucherApi.Check check = VoucherApi.check(store, u, kode, tarif, category);
            if (check.error() != null) return fail(check.error());
            kode = check.kode();
            diskon = check.diskon();
        }
        long coin = Math.max(0, r.num("potongan_coin", 0));
        if (coin > u.coin) return fail("Koin miroto anda tidak mencukupi");
        coin = Math.min(coin, tarif - diskon);
        long tarifFinal = tarif - diskon - coin;

        String metode = r.str("metode_bayar", "Tunai");
        if (metode.equalsIgnoreCase("Saldo")) {
            if (!u.pinActive) return fail("Saldo anda belum aktif, silahkan aktifkan saldo dengan PIN");
            if (u.balance - reservedBalance(u) < tarifFinal + jasaHarga) {
                return fail("Saldo anda tidak mencukupi untuk order ini, silahkan pilih metode pembayaran lain");
            }
        }

        String type = vehicleType(r.str("type"));
        List<JSONObject> drivers = freeDrivers(zone, type, from[0], from[1], u, excluded);
        if (drivers.isEmpty()) return fail(NO_DRIVER);
        JSONObject driver = drivers.get(0);

        String id = store.nextId();
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> p : r.params().entrySet()) o.put(p.getKey(), p.getValue());
        long komisi = zone.optLong("komisi_persen", 15);
        String now = Store.now().format(Store.DATE_TIME);
        o.put("id", id);
        o.put("order_id", id);
        o.put("client_id", u.id);
        o.put("driver_id", driver.optString("id"));
        o.put("nama_lengkap", driver.optString("nama_driver"));
        o.put("service_id", r.str("service_id", "-"));
        o.put("nama_mitra", "-");
        o.put("order_time", now);
        o.put("category", category);
        o.put("type", type);
        o.put("kabupaten", zone.optString("kabupaten"));
        o.put("from_latlng", fromLatLng.isEmpty() ? from[0] + "," + from[1] : fromLatLng);
        o.put("to_latlng", toLatLng.isEmpty() ? o.getString("from_latlng") : toLatLng);
        o.put("from_address", r.str("from_address", "-"));
        o.put("to_address", r.str("to_address", "-"));
        o.put("distance", r.str("distance", "n/a"));
        o.put("status", "2");
        o.put("searching", "1");
        o.put("metode_bayar", metode);
        o.put("tarif", tarif);
        o.put("kode_voucher", kode);
        o.put("diskon_voucher", diskon);
        o.put("potongan_coin", coin);
        o.put("tarif_final", tarifFinal);
        o.put("premi_driver", roundUp500(tarif * (100 - komisi) / 100));
        o.put("tambahan_ongkir", 0);
        o.put("jasa_desc", r.str("jasa_desc", "-"));
        o.put("jasa_harga", jasaHarga);
        o.put("catatan", r.str("catatan", "-"));
        o.put("kuliner_id", r.str("kuliner_id", "-"));
        o.put("customer_token", r.str("customer_token", "-"));
        o.put("driver_exception", excluded.isEmpty() ? "-" : String.join(",", excluded));
        o.put("broadcast_order", r.str("broadcast_order", "0"));
        o.put("image", "-");
        o.put("ket_batal", "-");
        o.put("is_rating_kuliner", "0");
        o.put("resi_sent", "0");
        store.table("orders").add(o);

        String text = "Order baru " + serviceName(category) + " dari " + o.getString("from_address")
                + " ke " + o.getString("to_address") + ", " + metode + " Rp " + tarifFinal;
        outbox.add(Outbox.PUSH, driver.optString("driver_token", "-"), "Order baru", text, "order");
        if (o.getString("broadcast_order").equals("1")) {
            for (JSONObject other : drivers.subList(1, drivers.size())) {
                outbox.add(Outbox.PUSH, other.optString("driver_token", "-"), "Order baru (broadcast)", text, "order");
            }
        }

        String firebase = server.firebaseUrl() == null ? "-"
                : server.firebaseUrl().endsWith("/") ? server.firebaseUrl() : server.firebaseUrl() + "/";
        JSONObject result = obj("vehicle_type", type, "category", category, "order_id", id,
                "driver_id", driver.optString("id"), "client_id", u.realId,
                "image_diri", driver.optString("image_diri", "default.jpg"), "order_time", now,
                "from_latlng", o.getString("from_latlng"), "to_latlng", o.getString("to_latlng"),
                "from_address", o.getString("from_address"), "to_address", o.getString("to_address"),
                "distance", o.getString("distance"), "metode_bayar", metode, "tarif_final", tarifFinal,
                "premi_driver", o.getLong("premi_driver"), "jasa_desc", o.getString("jasa_desc"),
                "jasa_harga", jasaHarga, "catatan", o.getString("catatan"),
                "nama_driver", driver.optString("nama_driver"), "telp_driver", driver.optString("telp_driver"),
                "merk_kendaraan", driver.optString("merk_kendaraan"), "nomor_kendaraan", driver.optString("nomor_kendaraan"),
                "warna_kendaraan", driver.optString("warna_kendaraan"), "avg_rating", driver.optString("avg_rating", "0"),
                "driver_token", driver.optString("driver_token", "-"), "qris_enable", zone.optString("qris", "0"),
                "nama_customer", u.fullName, "telp_customer", u.phone, "customer_token", o.getString("customer_token"),
                "kode_voucher", kode, "diskon_voucher", diskon, "potongan_coin", coin,
                "is_bo", zone.optString("is_bo", "0"));
        return ok("countdown", zone.optLong("countdown_ms", 30000), "firebase_server", firebase,
                "result", result, "message", "-");
    }

    /** Closes the user's earlier attempts at this route that no driver answered (see the top). */
    private void closeUnanswered(Store.User u, String category, String from, String to, Set<String> excluded) throws JSONException {
        for (JSONObject o : store.table("orders")) {
            if (!owns(u, o) || !o.optString("status").equals("2") || !o.optString("searching").equals("1")) continue;
            if (!o.optString("category").equals(category) || !o.optString("from_latlng").equals(from)
                    || !o.optString("to_latlng").equals(to)) continue;
            boolean declined = excluded.contains(o.optString("driver_id"));
            o.put("status", declined ? "4" : "3");
            o.put("ket_batal", declined ? "Ditolak driver" : "timeout");
            o.put("searching", "0");
            o.put("finish_time", Store.now().format(Store.DATE_TIME));
        }
    }

    /** What the user's running "Saldo" orders will take from the balance. */
    private long reservedBalance(Store.User u) {
        long sum = 0;
        for (JSONObject o : store.table("orders")) {
            if (owns(u, o) && o.optString("status").equals("2") && o.optString("metode_bayar").equalsIgnoreCase("Saldo")) {
                sum += o.optLong("tarif_final", 0) + o.optLong("jasa_harga", 0);
            }
        }
        return sum;
    }

    // ---- while the order runs --------------------------------------------------------------

    /**
     * order_id, status "3", ket_batal, timeout ("1" = no driver answered in time), firebase_error
     * → {status, driver_exception, reset_driver, message}. No client_id: the order id is enough.
     */
    private JSONObject cancelOrder(Request r) throws JSONException {
        JSONObject o = order(r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "driver_exception", "-", "reset_driver", "0");
        Set<String> excluded = exceptions(o.optString("driver_exception", "-"));
        if (!o.optString("status").equals("2")) {
            String message = o.optString("status").equals("3") || o.optString("status").equals("4")
                    ? "Order sudah dibatalkan" : "Order yang telah selesai tidak dapat dibatalkan";
            return fail(message, "driver_exception", join(excluded), "reset_driver", "0");
        }
        boolean timeout = r.str("timeout").equals("1");
        String driverId = o.optString("driver_id", "-");
        if (timeout && !driverId.equals("-")) excluded.add(driverId);
        o.put("status", "3");
        o.put("searching", "0");
        o.put("ket_batal", r.str("ket_batal", timeout ? "timeout" : "in request"));
        o.put("firebase_error", r.str("firebase_error", "-"));
        o.put("finish_time", Store.now().format(Store.DATE_TIME));
        JSONObject driver = store.find("drivers", "id", driverId);
        if (driver != null) {
            outbox.add(Outbox.PUSH, driver.optString("driver_token", "-"), "Order dibatalkan",
                    "Order #" + o.optString("order_id") + " dibatalkan oleh customer", "order");
        }
        return ok("driver_exception", join(excluded), "reset_driver", flag(!driverId.equals("-")),
                "message", timeout ? "Order dibatalkan, tidak ada respon dari driver" : "Order dibatalkan");
    }

    /**
     * client_id, order_id → {status, message, tambahan_ongkir}: one more step of extra fee (the
     * zone's tambah_ongkir_step, up to tambah_ongkir_max) on an order still waiting for a driver.
     */
    private JSONObject tambahOngkir(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "tambahan_ongkir", 0);
        JSONObject o = order(r.str("order_id"));
        if (o == null || !owns(u, o)) return fail(NO_ORDER, "tambahan_ongkir", 0);
        long extra = o.optLong("tambahan_ongkir", 0);
        if (!o.optString("status").equals("2") || !o.optString("searching").equals("1")) {
            return fail("Order ini tidak sedang mencari driver", "tambahan_ongkir", extra);
        }
        JSONObject zone = store.zoneFor(o.optString("kabupaten"), Double.NaN, Double.NaN);
        long step = zone == null ? 2000 : zone.optLong("tambah_ongkir_step", 2000);
        long max = zone == null ? 10000 : zone.optLong("tambah_ongkir_max", 10000);
        if (extra + step > max) return fail("Tambahan ongkir sudah mencapai batas " + rupiah(max), "tambahan_ongkir", extra);
        long tarifFinal = o.optLong("tarif_final", 0) + step;
        if (o.optString("metode_bayar").equalsIgnoreCase("Saldo")
                && u.balance - reservedBalance(u) < step) {
            return fail("Saldo anda tidak mencukupi untuk menambah ongkir", "tambahan_ongkir", extra);
        }
        o.put("tambahan_ongkir", extra + step);
        o.put("tarif_final", tarifFinal);
        return ok("tambahan_ongkir", extra + step,
                "message", "Ongkir ditambah " + rupiah(step) + ", total tambahan " + rupiah(extra + step));
    }

    /** order_id → [{image, deskripsi_barang}]: the photos the driver took of a multi-send order. */
    private JSONArray listMultisend(Request r) {
        JSONArray rows = new JSONArray();
        String orderId = r.str("order_id");
        for (JSONObject p : store.table("order_multisend")) {
            if (p.optString("order_id").equals(orderId)) {
                rows.put(obj("image", p.optString("image", "-"), "deskripsi_barang", p.optString("deskripsi_barang", "-")));
            }
        }
        return rows;
    }

    /** order_id → {status, kuliner_id, result}: the order's jasa_desc array (items, stops or dishes). */
    private JSONObject jasaDesc(Request r) {
        JSONObject o = order(r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "kuliner_id", "-", "result", new JSONArray());
        JSONArray items;
        try {
            items = new JSONArray(o.optString("jasa_desc", "[]"));
        } catch (JSONException e) {
            items = new JSONArray();
        }
        return ok("kuliner_id", o.optString("kuliner_id", "-"), "result", items, "message", "-");
    }

    // ---- drivers ---------------------------------------------------------------------------

    /** The zone's free drivers of this vehicle type near the point, the nearest first. */
    private List<JSONObject> freeDrivers(JSONObject zone, String type, double lat, double lng, Store.User u, Set<String> excluded) {
        Set<String> busy = new HashSet<>();
        for (JSONObject o : store.table("orders")) {
            if (o.optString("status").equals("2")) busy.add(o.optString("driver_id"));
        }
        Set<String> blocked = new HashSet<>();
        for (JSONObject b : store.table("blocked_drivers")) {
            if (b.optString("client_id").equals(u.id)) blocked.add(b.optString("driver_id"));
        }
        double radius = zone.optDouble("radius_driver_km", 10);
        String want = vehicleType(type);
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject d : store.table("drivers")) {
            String id = d.optString("id");
            if (d.optString("aktif", "1").equals("0") || busy.contains(id) || blocked.contains(id) || excluded.contains(id)) continue;
            if (!store.inZone(d, zone.optString("kabupaten"), d.optDouble("latitude"), d.optDouble("longitude"))) continue;
            String own = d.optString("type");
            boolean fits = want.equals("random") ? own.equals("motor") || own.equals("bentor")
                    : !Arrays.asList("motor", "bentor", "mobil", "pickup").contains(want) || own.equals(want);
            if (!fits) continue;
            if (Store.distanceKm(lat, lng, d.optDouble("latitude"), d.optDouble("longitude")) > radius) continue;
            free.add(d);
        }
        free.sort(Comparator.comparingDouble(d -> Store.distanceKm(lat, lng, d.optDouble("latitude"), d.optDouble("longitude"))));
        return free;
    }

    /** "-" or "2001,2003" → the ids. */
    private static Set<String> exceptions(String text) {
        Set<String> ids = new java.util.LinkedHashSet<>();
        for (String id : text.split("[,;\\s]+")) {
            if (!id.isEmpty() && !id.equals("-")) ids.add(id);
        }
        return ids;
    }

    private static String join(Set<String> ids) {
        return ids.isEmpty() ? "-" : String.join(",", ids);
    }

    // ---- fares and routes ------------------------------------------------------------------

    /** The app's type ("Motor", "Random", ...) in the stored form. */
    private static String vehicleType(String type) {
        String t = type.trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() ? "motor" : t;
    }

    /** The tariff that prices a vehicle type. */
    private static String tarifKey(String type) {
        return type.equals("random") || type.equals("draivwash") ? "motor" : type;
    }

    /** The fare for km kilometres with the zone's tariff of this type, or -1 without one. */
    static long fare(JSONObject zone, String key, double km) {
        JSONObject tarif = zone.optJSONObject("tarif");
        JSONObject t = tarif == null ? null : tarif.optJSONObject(key);
        if (t == null) return -1;
        double extraKm = Math.max(0, km - t.optDouble("km_buka", 0));
        return roundUp500(Math.round(t.optLong("buka", 0) + extraKm * t.optLong("per_km", 0)));
    }

    private static long roundUp500(long amount) {
        return (amount + 499) / 500 * 500;
    }

    /** "2.4" (km with one decimal). */
    private static String km(double km) {
        return String.format(Locale.ROOT, "%.1f", km);
    }

    /** Travel minutes at 30 km/h (two and three wheels) or 25 km/h (cars in town), at least 1. */
    private static String minutes(String type, double km) {
        double speed = type.equals("mobil") || type.equals("pickup") ? 25 : 30;
        return String.valueOf(Math.max(1, (long) Math.ceil(km / speed * 60)));
    }

    /** origin and destination of a Directions URL: {lat1, lng1, lat2, lng2}, or null. */
    private static double[] route(String url) {
        Map<String, String> q = query(url);
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        if (from == null || to == null) return null;
        return new double[]{from[0], from[1], to[0], to[1]};
    }

    /** The decoded query parameters of a URL. */
    static Map<String, String> query(String url) {
        Map<String, String> params = new HashMap<>();
        String raw;
        try {
            raw = URI.create(url.trim().replace(" ", "%20")).getRawQuery();
        } catch (IllegalArgumentException e) {
            int q = url.indexOf('?');
            raw = q < 0 ? null : url.substring(q + 1);
        }
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** "5.55,95.31" → {5.55, 95.31}, or null. */
    static double[] latLng(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline of the points {lat1, lng1, lat2, lng2, ...}. */
    static String encodePolyline(double[] points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i + 1 < points.length; i += 2) {
            long lat = Math.round(points[i] * 1e5), lng = Math.round(points[i + 1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private JSONObject order(String orderId) {
        if (orderId.isEmpty()) return null;
        JSONObject o = store.find("orders", "order_id", orderId);
        return o != null ? o : store.find("orders", "id", orderId);
    }

    private static boolean owns(Store.User u, JSONObject o) {
        String owner = o.optString("client_id");
        return owner.equals(u.id) || owner.equals(u.realId);
    }

    /** The user's newest order, or null. */
    private JSONObject lastOrder(Store.User u) {
        List<JSONObject> all = store.table("orders");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (owns(u, all.get(i))) return all.get(i);
        }
        return null;
    }

    private static String serviceName(String category) {
        return switch (category) {
            case "1" -> "mirotoBike";
            case "2" -> "mirotoFood";
            case "3" -> "mirotoSend";
            case "4" -> "mirotoShop";
            case "5" -> "mirotoCar";
            case "61" -> "mirotoWash PickUp";
            case "8" -> "mirotoPickup";
            case "31" -> "mirotoExpress";
            case "53" -> "Ambulance";
            case "91" -> "mirotoBentor";
            default -> "order";
        };
    }

    /** "Rp 25.000". */
    static String rupiah(long amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }
}
