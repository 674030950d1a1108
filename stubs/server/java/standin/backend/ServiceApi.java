/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §7), for the tests and
 * the start: the laundry partners of mirotoWash, their catalogue, and the laundry orders the
 * customer follows in active_order.MirotoWash.
 *
 *   service_kategori/json_list        the service categories (seed "service_kategori")
 *   service/json_list                 the partners of the zone around the point, the nearest first
 *   service/json_list_kategori        the same, only the partners offering one category
 *   service_katalog/json_list         a partner's catalogue: item and price per unit
 *   service/json_check_open           whether a partner takes orders now
 *   service/draivwash_order_load      one laundry order with its bill
 *   service/draivwash_bayar_saldo     pay the bill from the balance (once)
 *   service/json_cancel_service       the customer cancels a running laundry order
 *   service/confirm_penilaian         whether the order may be rated now
 * (chat/get, the order chat's log, is in ChatApi; the rating itself is zona/order_customer_finish
 * in TransaksiApi, with is_service "1".)
 *
 * Partners (seed "laundry"): id, service ("draivwash"), nama_mitra, alamat, phone_number,
 * device_token, hari_kerja (digits of the working days, Monday 1 to Sunday 7), jam_buka and
 * jam_tutup ("HH:MM"; a closing time before the opening time runs past midnight), latitude,
 * longitude, image, rating, kabupaten, deskripsi, kategori (ids of service_kategori, "1,2") and
 * is_open ("0" = closed by the partner, whatever the hours). A partner takes orders when is_open is
 * not "0", today is a working day and the time (Asia/Jakarta) is within the hours.
 *
 * Catalogue (seed "service_katalog"): id, service_id, item, harga (per unit), satuan, keterangan.
 *
 * A laundry order is a row of the table "orders" of category "6" with no driver (driver_id "-"):
 * the partner's side writes it when the laundry reaches the partner (brought by the courier of a
 * category "61" pick-up order, whose id it keeps as pickup_order_id), and keeps its progress:
 * delivery_status "1" received, "2" washing, "3" ready (to be fetched or delivered), "4" done; the
 * row's status is "2" until the laundry is done, then "5" (awaiting the customer's rating), "6" once
 * rated, "3" when cancelled. Further keys: service_id, nama_mitra, client_id, from_address /
 * from_latlng (the partner), to_address / to_latlng (the customer), kabupaten, jasa_desc (the
 * customer's description), metode_bayar ("Tunai" until paid from the balance, then "Saldo") and
 * items, the partner's count of the laundry: [{katalog_id, qty}]. The bill (tarif_final) is always
 * the sum of qty x harga of the items found in that partner's catalogue; nothing else sets it.
 * The delivery back to the customer is a category "61" order with is_draivwash_jemput "1" and
 * draivwash_jemput_id = the laundry order's id (zona/order_driver).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ServiceApi extends Api {

    ServiceApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("service_kategori/json_list", this::kategori);
        post("service/json_list", this::list);
        post("service/json_list_kategori", this::listKategori);
        post("service_katalog/json_list", this::katalog);
        post("service/json_check_open", this::checkOpen);
        post("service/draivwash_order_load", this::orderLoad);
        post("service/draivwash_bayar_saldo", this::bayarSaldo);
        post("service/json_cancel_service", this::cancel);
        post("service/confirm_penilaian", this::confirmPenilaian);
    }

    private static final String NO_ACCOUNT = "Akun tidak ditemukan";
    private static final String NO_ORDER = "Order tidak ditemukan";
    private static final String LAUNDRY = "6";

    // ---- partners and catalogue ------------------------------------------------------------

    /** service → [{id, image, nama}]. */
    private JSONArray kategori(Request r) {
        JSONArray rows = new JSONArray();
        String service = r.str("service", "draivwash");
        for (JSONObject k : store.table("service_kategori")) {
            if (!k.optString("service", "draivwash").equals(service)) continue;
            rows.put(obj("id", k.optString("id"), "image", k.optString("image", ""), "nama", k.optString("nama")));
        }
        return rows;
    }

    /** latitude, longitude, service → the partners of the point's zone, the nearest first. */
    private JSONArray list(Request r) {
        return partners(r, null);
    }

    /** latitude, longitude, kategori, service → the same, only the partners offering the category. */
    private JSONArray listKategori(Request r) {
        return partners(r, r.str("kategori"));
    }

    private JSONArray partners(Request r, String kategori) {
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        boolean located = !Double.isNaN(lat) && !Double.isNaN(lng);
        JSONObject zone = located ? store.zoneFor(null, lat, lng) : null;
        String service = r.str("service", "draivwash");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : store.table("laundry")) {
            if (!p.optString("service", "draivwash").equals(service)) continue;
            if (kategori != null && !Arrays.asList(p.optString("kategori").split("\\s*,\\s*")).contains(kategori)) continue;
            if (located && (zone == null || !store.inZone(p, zone.optString("kabupaten"), p.optDouble("latitude"), p.optDouble("longitude")))) {
                continue;
            }
            found.add(p);
        }
        if (located) found.sort(Comparator.comparingDouble(p -> km(p, lat, lng)));
        JSONArray rows = new JSONArray();
        for (JSONObject p : found) {
            rows.put(obj("id", p.optString("id"), "nama_mitra", p.optString("nama_mitra"), "alamat", p.optString("alamat"),
                    "hari_kerja", p.optString("hari_kerja", "1234567"), "jam_buka", p.optString("jam_buka", "00:00"),
                    "jam_tutup", p.optString("jam_tutup", "23:59"),
                    "distance", located ? String.format(Locale.ROOT, "%.1f", km(p, lat, lng)) : "0",
                    "latitude", p.optString("latitude"), "longitude", p.optString("longitude"),
                    "image", p.optString("image", ""), "rating", p.optString("rating", "0"),
                    "kabupaten", p.optString("kabupaten", "-"), "deskripsi", p.optString("deskripsi", ""),
                    "is_open", p.optString("is_open", "1").equals("0") ? "0" : "1"));
        }
        return rows;
    }

    /** service_id → [{item, katalog}]: each catalogue entry with its price per unit. */
    private JSONArray katalog(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject k : store.table("service_katalog")) {
            if (!k.optString("service_id").equals(r.str("service_id"))) continue;
            String katalog = rupiah(k.optLong("harga")) + " / " + k.optString("satuan", "pcs");
            String keterangan = k.optString("keterangan", "");
            if (!keterangan.isEmpty() && !keterangan.equals("-")) katalog += " (" + keterangan + ")";
            rows.put(obj("item", k.optString("item"), "katalog", katalog));
        }
        return rows;
    }

    /** wash_id → [{is_open}]: "1" when the partner takes orders now (see the top), else "0". */
    private JSONArray checkOpen(Request r) {
        JSONObject p = store.find("laundry", "id", r.str("wash_id"));
        return new JSONArray().put(obj("is_open", flag(p != null && isOpen(p, Store.now()))));
    }

    static boolean isOpen(JSONObject partner, LocalDateTime now) {
        if (partner.optString("is_open", "1").equals("0")) return false;
        if (!partner.optString("hari_kerja", "1234567").contains(String.valueOf(now.getDayOfWeek().getValue()))) return false;
        int buka = hhmm(partner.optString("jam_buka", "00:00")), tutup = hhmm(partner.optString("jam_tutup", "23:59"));
        int time = now.getHour() * 100 + now.getMinute();
        return tutup > buka ? time >= buka && time <= tutup : tutup < buka && (time >= buka || time <= tutup);
    }

    private static int hhmm(String time) {
        try {
            return Integer.parseInt(time.replace(":", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- a laundry order -------------------------------------------------------------------

    /** client_id, order_id → {status, is_jemput, order:{…}} (endpoints.md §7). */
    private JSONObject orderLoad(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "is_jemput", "0", "order", new JSONObject());
        JSONObject o = laundryOrder(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "is_jemput", "0", "order", new JSONObject());
        JSONObject p = partner(o);
        long total = bill(o, p);
        o.put("tarif_final", total);
        JSONObject order = obj("service_id", o.optString("service_id"),
                "nama_mitra", p.optString("nama_mitra", o.optString("nama_mitra", "-")),
                "phone_number", p.optString("phone_number", "-"), "alamat", p.optString("alamat", "-"),
                "to_address", o.optString("to_address", "-"), "catatan_service", billText(o, p),
                "jasa_desc", o.optString("jasa_desc", "-"), "metode_bayar", o.optString("metode_bayar", "Tunai"),
                "tarif_final", total, "rating", p.optString("rating", "0"),
                "from_address", p.optString("alamat", o.optString("from_address", "-")),
                "from_latlng", p.has("latitude") ? p.optString("latitude") + "," + p.optString("longitude") : o.optString("from_latlng", "-"),
                "to_latlng", o.optString("to_latlng", "-"),
                "kabupaten", p.optString("kabupaten", o.optString("kabupaten", "-")),
                "image", p.optString("image", "default.jpg"), "delivery_status", deliveryStatus(o));
        return ok("is_jemput", flag(deliveryOrdered(o)), "order", order, "message", "-");
    }

    /**
     * client_id, order_id → {status, message}: takes the bill from the balance and marks the order
     * paid ("Saldo"); an order already paid, a bill not counted yet or a short balance is refused.
     */
    private JSONObject bayarSaldo(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject o = laundryOrder(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER);
        String status = o.optString("status", "2");
        if (!status.equals("2") && !status.equals("5")) return fail("Order ini sudah selesai atau dibatalkan");
        if (!o.optString("metode_bayar", "Tunai").equals("Tunai")) return fail("Tagihan order ini sudah dibayar menggunakan saldo");
        if (!u.pinActive) return fail("Saldo anda belum aktif");
        JSONObject p = partner(o);
        long total = bill(o, p);
        if (total <= 0) return fail("Tagihan belum tersedia, mitra belum menghitung cucian anda");
        if (u.balance < total) return fail("Saldo anda tidak mencukupi untuk membayar tagihan " + rupiah(total));
        store.changeBalance(u, -total, "Pembayaran mirotoWash #" + o.optString("order_id") + " (" + p.optString("nama_mitra", "-") + ")");
        o.put("metode_bayar", "Saldo");
        o.put("tarif_final", total);
        o.put("paid_saldo", total);
        o.put("paid_time", Store.now().format(Store.DATE_TIME));
        outbox.add(Outbox.PUSH, p.optString("device_token", "-"), "Tagihan dibayar",
                "Order #" + o.optString("order_id") + " telah dibayar dengan saldo " + rupiah(total), "order");
        return ok("message", "Pembayaran " + rupiah(total) + " berhasil");
    }

    /**
     * order_id, ket_batal → {status, message}: a running laundry order becomes cancelled (status
     * "3"); a bill already paid from the balance goes back to it.
     */
    private JSONObject cancel(Request r) throws JSONException {
        JSONObject o = store.find("orders", "order_id", r.str("order_id"));
        if (o == null || !o.optString("category").equals(LAUNDRY)) return fail(NO_ORDER);
        if (!o.optString("status", "2").equals("2")) return fail("Order ini tidak dapat dibatalkan");
        if (deliveryOrdered(o)) return fail("Cucian sedang diantar, order tidak dapat dibatalkan");
        o.put("status", "3");
        o.put("ket_batal", r.str("ket_batal", "-"));
        o.put("finish_time", Store.now().format(Store.DATE_TIME));
        long paid = o.optLong("paid_saldo", 0);
        Store.User u = store.user(o.optString("client_id"));
        if (paid > 0 && u != null) {
            store.changeBalance(u, paid, "Pengembalian saldo mirotoWash #" + o.optString("order_id") + " (dibatalkan)");
            o.put("paid_saldo", 0);
        }
        JSONObject p = partner(o);
        outbox.add(Outbox.PUSH, p.optString("device_token", "-"), "Order dibatalkan",
                "Order #" + o.optString("order_id") + " dibatalkan oleh customer: " + o.optString("ket_batal"), "order");
        return ok("message", "Order dibatalkan");
    }

    /** client_id, order_id → {status, message}: "true" once the laundry is done and not rated yet. */
    private JSONObject confirmPenilaian(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject o = laundryOrder(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER);
        return switch (o.optString("status", "2")) {
            case "5" -> ok("message", "-");
            case "6" -> fail("Order ini sudah diberi penilaian");
            case "3", "4" -> fail("Order ini telah dibatalkan");
            default -> fail("Penilaian dapat diberikan setelah cucian selesai diantar");
        };
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The user's laundry order with this id, or null. */
    private JSONObject laundryOrder(Store.User u, String orderId) {
        if (orderId.isEmpty()) return null;
        JSONObject o = store.find("orders", "order_id", orderId);
        if (o == null || !o.optString("category").equals(LAUNDRY)) return null;
        String owner = o.optString("client_id");
        return owner.equals(u.id) || owner.equals(u.realId) ? o : null;
    }

    private JSONObject partner(JSONObject order) {
        JSONObject p = store.find("laundry", "id", order.optString("service_id"));
        return p != null ? p : new JSONObject();
    }

    /** delivery_status as the app reads it: "4" once the order is done (status 5/6). */
    private static String deliveryStatus(JSONObject o) {
        String status = o.optString("status", "2");
        if (status.equals("5") || status.equals("6")) return "4";
        return o.optString("delivery_status", "1");
    }

    /** True if a delivery back of this laundry order was ordered and is not cancelled. */
    private boolean deliveryOrdered(JSONObject laundry) {
        for (JSONObject o : store.table("orders")) {
            if (o.optString("is_draivwash_jemput").equals("1")
                    && o.optString("draivwash_jemput_id").equals(laundry.optString("order_id"))
                    && !o.optString("status").equals("3") && !o.optString("status").equals("4")) {
                return true;
            }
        }
        return false;
    }

    /** The catalogue entry of this partner with this id, or null (another partner's does not count). */
    private JSONObject katalogItem(JSONObject partner, String katalogId) {
        JSONObject k = store.find("service_katalog", "id", katalogId);
        return k != null && k.optString("service_id").equals(partner.optString("id")) ? k : null;
    }

    /** The bill: qty x harga of every counted item found in the partner's catalogue. */
    private long bill(JSONObject order, JSONObject partner) {
        double sum = 0;
        JSONArray items = order.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject k = item == null ? null : katalogItem(partner, item.optString("katalog_id"));
            if (k != null) sum += item.optDouble("qty", 0) * k.optLong("harga", 0);
        }
        return Math.round(sum);
    }

    /** One line per counted item ("Cuci Kering Setrika 3 kg x Rp 7.000 = Rp 21.000"), or "-". */
    private String billText(JSONObject order, JSONObject partner) {
        List<String> lines = new ArrayList<>();
        JSONArray items = order.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject k = item == null ? null : katalogItem(partner, item.optString("katalog_id"));
            if (k == null) continue;
            double qty = item.optDouble("qty", 0);
            String q = qty == Math.rint(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
            lines.add(k.optString("item") + " " + q + " " + k.optString("satuan", "pcs") + " x " + rupiah(k.optLong("harga"))
                    + " = " + rupiah(Math.round(qty * k.optLong("harga"))));
        }
        return lines.isEmpty() ? "-" : String.join("\n", lines);
    }

    private static double km(JSONObject p, double lat, double lng) {
        return Store.distanceKm(lat, lng, p.optDouble("latitude"), p.optDouble("longitude"));
    }

    /** "Rp 25.000". */
    private static String rupiah(long amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }
}
