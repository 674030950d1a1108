/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §9), for the tests
 * and the start: sedekah, the donation campaigns. Rows come from the seed table "sedekah"
 * (SedekahRow: {id, image, judul, deskripsi, jumlah_terkumpul, tgl_open_donasi,
 * tgl_close_donasi "yyyy-MM-dd HH:mm:ss"}, plus kabupaten, "-" = every zone; a campaign already
 * handed over also has image_penyerahan, deskripsi_penyerahan); the images are files under
 * sedekah/. The donors are rows of the table "sedekah_donatur": {sedekah_id, client_id, nama,
 * nominal, tanggal, metode}. A donation from the balance (json_kirim_donasi) debits the balance,
 * adds a donor and raises the campaign's jumlah_terkumpul; a donation through a payment link goes
 * through deposit/create_invoice_voucher_topup (InvoiceApi) and stays unpaid.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class SedekahApi extends Api {

    SedekahApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("sedekah/json_list", this::list);
        post("sedekah/json_list_all", this::listAll);
        post("sedekah/json_get_sedekah", this::get);
        post("sedekah/json_list_riwayat", this::riwayat);
        post("sedekah/json_list_donatur", this::donatur);
        post("sedekah/json_load_donasi", this::loadDonasi);
        post("sedekah/json_kirim_donasi", this::kirimDonasi);
    }

    /**
     * _kabupaten, latitude, longitude → [SedekahRow]: the campaigns of the caller's zone (and of
     * every zone) that are open today, the newest first; [] hides the carousel.
     */
    private JSONArray list(Request r) {
        return open(r.str("_kabupaten", "-"), r.dbl("latitude", Double.NaN), r.dbl("longitude", Double.NaN));
    }

    /** _kabupaten → [SedekahRow]: the campaigns list (Sedekah), as the carousel. */
    private JSONArray listAll(Request r) {
        return open(r.str("_kabupaten", "-"), Double.NaN, Double.NaN);
    }

    private JSONArray open(String kabupaten, double lat, double lng) {
        JSONArray rows = new JSONArray();
        List<JSONObject> table = store.table("sedekah");
        for (int i = table.size() - 1; i >= 0; i--) {
            JSONObject s = table.get(i);
            if (store.inZone(s, kabupaten, lat, lng) && isOpen(s)) rows.put(row(s));
        }
        return rows;
    }

    /** True if today lies between the campaign's open and close days. */
    static boolean isOpen(JSONObject s) {
        String today = Store.now().format(Store.DATE_TIME).substring(0, 10);
        String open = s.optString("tgl_open_donasi", "2000-01-01 00:00:00");
        String close = s.optString("tgl_close_donasi", "2099-12-31 23:59:59");
        return day(open).compareTo(today) <= 0 && day(close).compareTo(today) >= 0;
    }

    /**
     * client_id, sedekah_id, latitude, longitude → [SedekahRow without tgl_close_donasi]: the one
     * campaign of a shared link, or [] when there is none.
     */
    private JSONArray get(Request r) {
        JSONArray rows = new JSONArray();
        JSONObject s = store.find("sedekah", "id", r.str("sedekah_id").trim());
        if (s != null) {
            JSONObject row = row(s);
            row.remove("tgl_close_donasi");
            rows.put(row);
        }
        return rows;
    }

    /**
     * _kabupaten → [ {id, image_penyerahan, judul, deskripsi_penyerahan, jumlah_terkumpul} ]: the
     * campaigns of the caller's zone that were handed over, the newest first.
     */
    private JSONArray riwayat(Request r) {
        JSONArray rows = new JSONArray();
        String kabupaten = r.str("_kabupaten", "-");
        List<JSONObject> table = store.table("sedekah");
        for (int i = table.size() - 1; i >= 0; i--) {
            JSONObject s = table.get(i);
            String image = s.optString("image_penyerahan", "").trim();
            if (image.isEmpty() || image.equals("-") || !store.inZone(s, kabupaten, Double.NaN, Double.NaN)) continue;
            rows.put(obj("id", s.optString("id", "-"),
                    "image_penyerahan", image,
                    "judul", s.optString("judul", "-"),
                    "deskripsi_penyerahan", s.optString("deskripsi_penyerahan", "-"),
                    "jumlah_terkumpul", s.optLong("jumlah_terkumpul", 0)));
        }
        return rows;
    }

    /** id → [ {nama, nominal, tanggal} ]: the campaign's donors, the newest first. */
    private JSONArray donatur(Request r) {
        JSONArray rows = new JSONArray();
        String id = r.str("id").trim();
        List<JSONObject> table = store.table("sedekah_donatur");
        for (int i = table.size() - 1; i >= 0; i--) {
            JSONObject d = table.get(i);
            if (!d.optString("sedekah_id").equals(id)) continue;
            rows.put(obj("nama", d.optString("nama", "-"),
                    "nominal", d.optLong("nominal", 0),
                    "tanggal", d.optString("tanggal", "2000-01-01 00:00:00")));
        }
        return rows;
    }

    /** id → {status, jumlah_terkumpul}. */
    private JSONObject loadDonasi(Request r) {
        JSONObject s = store.find("sedekah", "id", r.str("id").trim());
        if (s == null) return fail("Program sedekah tidak ditemukan", "jumlah_terkumpul", 0);
        return ok("jumlah_terkumpul", s.optLong("jumlah_terkumpul", 0), "message", "-");
    }

    /**
     * id, client_id, nama, nominal, metode → {status, message}: a donation from the balance. It
     * needs an active PIN, an open campaign, a whole positive amount and enough balance; then the
     * balance goes down, the donor is listed and the campaign's total goes up.
     */
    private JSONObject kirimDonasi(Request r) throws Exception {
        Store.User u = client(r);
        if (u == null) return fail("Akun tidak ditemukan");
        if (!u.pinActive) return fail("Aktifkan saldo anda dengan PIN terlebih dahulu");
        JSONObject s = store.find("sedekah", "id", r.str("id").trim());
        if (s == null) return fail("Program sedekah tidak ditemukan");
        if (!isOpen(s)) return fail("Program sedekah ini sudah ditutup");
        String nama = r.str("nama").trim();
        if (nama.isEmpty()) return fail("Nama donatur tidak boleh kosong");
        long nominal = amount(r.str("nominal"));
        if (nominal <= 0) return fail("Silahkan masukkan nominal yang valid");
        if (u.balance < nominal) return fail("Saldo anda tidak mencukupi untuk donasi ini");

        u.balance -= nominal;
        s.put("jumlah_terkumpul", s.optLong("jumlah_terkumpul", 0) + nominal);
        store.table("sedekah_donatur").add(obj("sedekah_id", s.optString("id"), "client_id", u.id,
                "nama", nama, "nominal", nominal, "tanggal", Store.now().format(Store.DATE_TIME),
                "metode", r.str("metode", "Online")));
        return ok("message", "Terimakasih atas donasi sedekah anda");
    }

    /** A whole amount in digits, or -1. */
    static long amount(String text) {
        String t = text == null ? "" : text.trim();
        if (!t.matches("\\d{1,12}")) return -1;
        return Long.parseLong(t);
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
