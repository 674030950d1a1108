/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §1 and §5), for the
 * tests and the start: the user's orders as the Dashboard's "Order History" tab and the history
 * screen show them (user_client/transaksi_*), and the customer's rating that closes a finished
 * order (zona/order_customer_finish).
 *
 * Orders are rows of the store table "orders" (filled by the order endpoints, a test or the
 * seed): id, order_id, client_id, driver_id ("-" when none), service_id, nama_lengkap (driver
 * name; taken from the "drivers" table by driver_id when absent, else "null"), nama_mitra,
 * order_time "yyyy-MM-dd HH:mm:ss", finish_time, category, from_address, to_address, status (see
 * endpoints.md §0: 2 in progress, 3/4 cancelled, 5 finished awaiting the rating, 6 closed),
 * metode_bayar, tarif_final, jasa_harga, image, ket_batal, is_rating_kuliner, resi_sent; this
 * group adds report_text, rating_driver, rating_text_driver and tip_nominal. Missing keys are
 * answered with defaults, so every key the app reads is always sent.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class TransaksiApi extends Api {

    TransaksiApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("user_client/transaksi_json_list", this::activeList);
        post("user_client/transaksi_all_json_list", this::allList);
        post("user_client/transaksi_cek", this::cek);
        post("user_client/transaksi_get_report", this::getReport);
        post("user_client/transaksi_send_report", this::sendReport);
        post("user_client/transaksi_email", this::email);
        post("zona/order_customer_finish", this::customerFinish);
    }

    private static final String NO_ACCOUNT = "Akun tidak ditemukan";
    private static final String NO_ORDER = "Order tidak ditemukan";
    /** A report is taken until two days after the order finished (the app hides the button then). */
    private static final long REPORT_WINDOW_S = 172800;
    private static final Set<String> CLOSED = Set.of("3", "4", "5", "6");
    private static final Set<String> FINISHED = Set.of("5", "6");

    // ---- lists -----------------------------------------------------------------------------

    /** client_id → {status, result:[…]}: the orders not closed yet (in progress or awaiting the rating). */
    private JSONObject activeList(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "result", new JSONArray());
        JSONArray result = new JSONArray();
        for (JSONObject o : ordersOf(u)) {
            String status = o.optString("status", "2");
            if (status.equals("3") || status.equals("4") || status.equals("6")) continue;
            result.put(obj("id", o.optString("id", "-"), "order_id", orderId(o),
                    "driver_id", o.optString("driver_id", "-"), "service_id", o.optString("service_id", "-"),
                    "nama_lengkap", activeName(o, status), "nama_mitra", o.optString("nama_mitra", "-"),
                    "order_timezone", orderTime(o), "category", o.optString("category", "1"),
                    "from_address", o.optString("from_address", "-"), "to_address", o.optString("to_address", "-"),
                    "status", status));
        }
        if (result.length() == 0) return fail("Belum ada transaksi", "result", result);
        return ok("result", result, "message", "-");
    }

    /** client_id → {status, result:[…]}: every order of the user, the newest first. */
    private JSONObject allList(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "result", new JSONArray());
        JSONArray result = new JSONArray();
        long now = epoch(Store.now());
        for (JSONObject o : ordersOf(u)) {
            result.put(obj("id", o.optString("id", "-"), "order_id", orderId(o),
                    "driver_id", o.optString("driver_id", "-"), "service_id", o.optString("service_id", "-"),
                    "nama_lengkap", driverName(o), "nama_mitra", o.optString("nama_mitra", "-"),
                    "order_timezone", orderTime(o), "category", o.optString("category", "1"),
                    "from_address", o.optString("from_address", "-"), "to_address", o.optString("to_address", "-"),
                    "status", o.optString("status", "2"), "metode_bayar", o.optString("metode_bayar", "Tunai"),
                    "tarif_final", amount(o, "tarif_final"), "jasa_harga", amount(o, "jasa_harga"),
                    "timeout", finishedAt(o), "server_time", now,
                    "image", o.optString("image", "-"), "ket_batal", o.optString("ket_batal", "-"),
                    "is_rating_kuliner", o.optString("is_rating_kuliner", "0"),
                    "resi_sent", o.optString("resi_sent", "0")));
        }
        if (result.length() == 0) return fail("Belum ada transaksi", "result", result);
        return ok("result", result, "message", "-");
    }

    /** client_id, category → {status}: "true" when the user has an order of that category still running. */
    private JSONObject cek(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String category = r.str("category");
        for (JSONObject o : ordersOf(u)) {
            if (o.optString("category").equals(category) && !CLOSED.contains(o.optString("status", "2"))) {
                return ok("message", "Anda masih memiliki order yang sedang berjalan", "order_id", orderId(o));
            }
        }
        return fail("-");
    }

    // ---- report and receipt ----------------------------------------------------------------

    /** client_id, order_id → {status, report_text}: "true" with the text when a report was sent. */
    private JSONObject getReport(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "report_text", "");
        JSONObject o = orderOf(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "report_text", "");
        String text = o.optString("report_text", "");
        if (text.isEmpty() || text.equals("-")) return fail("Belum ada laporan", "report_text", "");
        return ok("report_text", text, "message", "-");
    }

    /** client_id, order_id, report_text → {status, message}; a finished order, within two days. */
    private JSONObject sendReport(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject o = orderOf(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER);
        String text = r.str("report_text").trim();
        if (text.isEmpty()) return fail("Laporan tidak boleh kosong");
        if (!FINISHED.contains(o.optString("status"))) return fail("Laporan hanya untuk order yang telah selesai");
        if (epoch(Store.now()) - finishedAt(o) >= REPORT_WINDOW_S) {
            return fail("Batas waktu laporan (2 x 24 jam) untuk order ini telah lewat");
        }
        o.put("report_text", text);
        o.put("report_time", Store.now().format(Store.DATE_TIME));
        return ok("message", "Laporan anda telah terkirim, terima kasih");
    }

    /** client_id, order_id → {status, message}; e-mails the receipt of a finished order to the user. */
    private JSONObject email(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        JSONObject o = orderOf(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER);
        if (!FINISHED.contains(o.optString("status"))) return fail("Bukti transaksi hanya untuk order yang telah selesai");
        if (u.email == null || !u.email.contains("@")) {
            return fail("Email akun anda belum diisi, silahkan ubah profil terlebih dahulu");
        }
        long total = amount(o, "tarif_final") + amount(o, "jasa_harga");
        String text = "Halo " + u.fullName + ",\n"
                + "Terima kasih telah menggunakan layanan kami. Berikut bukti transaksi anda.\n"
                + "No. Order: " + orderId(o) + " (#" + o.optString("id", "-") + ")\n"
                + "Layanan: " + serviceName(o.optString("category")) + "\n"
                + "Waktu: " + orderTime(o) + "\n"
                + "Driver: " + (driverName(o).equals("null") ? "-" : driverName(o)) + "\n"
                + "Dari: " + o.optString("from_address", "-") + "\n"
                + "Tujuan: " + o.optString("to_address", "-") + "\n"
                + "Metode bayar: " + o.optString("metode_bayar", "Tunai") + "\n"
                + "Total: " + rupiah(total);
        outbox.add(Outbox.EMAIL, u.email, "Bukti Transaksi #" + o.optString("id", orderId(o)), text, "transaksi_email");
        o.put("resi_sent", "1");
        return ok("message", "Bukti transaksi telah dikirim ke " + u.email);
    }

    // ---- rating that closes the order ------------------------------------------------------

    /**
     * client_id, order_id, rating_driver (1-5), rating_text_driver [, tip_nominal] [, is_service]
     * → {status, has_rating, message}. Only an order awaiting the rating (status 5); it becomes 6.
     * A tip is paid from the balance and the driver's average rating takes the new rating.
     */
    private JSONObject customerFinish(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "has_rating", "0");
        String hasRating = flag(u.hasRated);
        JSONObject o = orderOf(u, r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "has_rating", hasRating);
        String status = o.optString("status");
        if (status.equals("6")) return fail("Order ini sudah diberi penilaian", "has_rating", hasRating);
        if (!status.equals("5")) return fail("Order belum selesai", "has_rating", hasRating);
        long rating = r.num("rating_driver", 0);
        if (rating < 1 || rating > 5) return fail("Silahkan pilih rating 1 sampai 5", "has_rating", hasRating);
        long tip = r.num("tip_nominal", 0);
        if (tip < 0) return fail("Nominal tip tidak valid", "has_rating", hasRating);
        if (tip > 0 && u.balance < tip) return fail("Saldo anda tidak cukup untuk memberi tip", "has_rating", hasRating);

        if (tip > 0) store.changeBalance(u, -tip, "Tip driver order #" + orderId(o));
        o.put("tip_nominal", tip);
        o.put("rating_driver", rating);
        o.put("rating_text_driver", r.str("rating_text_driver", "-"));
        o.put("status", "6");
        if (!o.has("finish_time")) o.put("finish_time", Store.now().format(Store.DATE_TIME));

        JSONObject driver = store.find("drivers", "id", o.optString("driver_id", "-"));
        if (driver != null && !r.str("is_service").equals("1")) {
            long count = driver.optLong("rating_count", 0);
            double avg = driver.optDouble("avg_rating", 0);
            double next = (avg * count + rating) / (count + 1);
            driver.put("avg_rating", String.format(java.util.Locale.ROOT, "%.1f", next));
            driver.put("rating_count", count + 1);
        }
        return ok("has_rating", hasRating, "message", "Terima kasih telah menggunakan layanan kami");
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The user's orders, the newest first (the table keeps them in the order they were made). */
    private List<JSONObject> ordersOf(Store.User u) {
        List<JSONObject> mine = new ArrayList<>();
        List<JSONObject> all = store.table("orders");
        for (int i = all.size() - 1; i >= 0; i--) {
            String owner = all.get(i).optString("client_id");
            if (owner.equals(u.id) || owner.equals(u.realId)) mine.add(all.get(i));
        }
        return mine;
    }

    /** The user's order with this order_id (or row id), or null. */
    private JSONObject orderOf(Store.User u, String orderId) {
        if (orderId.isEmpty()) return null;
        for (JSONObject o : ordersOf(u)) if (orderId(o).equals(orderId)) return o;
        for (JSONObject o : ordersOf(u)) if (o.optString("id").equals(orderId)) return o;
        return null;
    }

    private static String orderId(JSONObject o) {
        return o.optString("order_id", o.optString("id", "-"));
    }

    /** nama_lengkap: the row's own, else the driver's name, else the literal "null" (no driver). */
    private String driverName(JSONObject o) {
        for (String key : new String[]{"nama_lengkap", "nama_driver"}) {
            String name = o.optString(key, "");
            if (!name.isEmpty() && !name.equals("-")) return name;
        }
        JSONObject driver = store.find("drivers", "id", o.optString("driver_id", "-"));
        return driver == null ? "null" : driver.optString("nama_driver", "null");
    }

    /**
     * nama_lengkap of the active list: an order without a driver (a laundry order at its partner)
     * is "null" once finished (status 5, the row opens active_order.MirotoWash to rate it) and "-"
     * while it runs (a name of one character opens active_order.MirotoWash, a longer one ActiveOrder).
     */
    private String activeName(JSONObject o, String status) {
        String name = driverName(o);
        return name.equals("null") && !status.equals("5") ? "-" : name;
    }

    /** order_timezone as shown in the lists: "yyyy-MM-dd HH:mm". */
    private static String orderTime(JSONObject o) {
        String own = o.optString("order_timezone", "");
        if (!own.isEmpty()) return own;
        String time = o.optString("order_time", "");
        return time.length() >= 16 ? time.substring(0, 16) : time.isEmpty() ? "-" : time;
    }

    /** An amount key as an int ("-", "" or text count as 0). */
    private static long amount(JSONObject o, String key) {
        try {
            return Math.round(Double.parseDouble(o.optString(key, "0").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** When the order finished, in unix seconds: the row's "timeout", else finish_time, else order_time. */
    private static long finishedAt(JSONObject o) {
        String timeout = o.optString("timeout", "");
        if (timeout.matches("\\d+")) return Long.parseLong(timeout);
        for (String key : new String[]{"finish_time", "order_time"}) {
            try {
                return epoch(LocalDateTime.parse(o.optString(key, ""), Store.DATE_TIME));
            } catch (DateTimeParseException ignored) {
                // try the next key
            }
        }
        return 0;
    }

    private static long epoch(LocalDateTime time) {
        return time.atZone(Store.ZONE).toEpochSecond();
    }

    private static String serviceName(String category) {
        return switch (category) {
            case "1" -> "mirotoBike";
            case "2" -> "mirotoFood";
            case "3" -> "mirotoSend";
            case "4" -> "mirotoShop";
            case "5" -> "mirotoCar";
            case "6" -> "mirotoWash";
            case "61" -> "mirotoWash PickUp";
            case "7" -> "mirotoBarber";
            case "8" -> "mirotoPickup";
            case "13" -> "mirotoAssistant";
            case "31" -> "mirotoExpress";
            case "53" -> "Ambulance Dering";
            case "91" -> "mirotoBentor";
            default -> "-";
        };
    }

    /** "Rp 25.000". */
    private static String rupiah(long amount) {
        return "Rp " + String.format(java.util.Locale.ROOT, "%,d", amount).replace(',', '.');
    }
}
