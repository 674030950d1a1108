/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §5), for the tests and
 * the start: voucher_diskon/check, the discount of a voucher code on an order's base fare.
 *
 * Vouchers are rows of the seed table "vouchers": kode_voucher, diskon (a fixed amount) or
 * diskon_persen (with maks_diskon as the cap), min_harga, kategori ("-" = every service, else the
 * category codes it is for, comma separated), expire_date "yyyy-MM-dd" (the last valid day) and
 * max_per_user (how many of the user's orders may carry it; cancelled orders do not count).
 * zona/order_driver checks the code again with the same rules (check below).
 */
package standin.backend;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

final class VoucherApi extends Api {

    VoucherApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("voucher_diskon/check", this::checkVoucher);
    }

    /** The outcome of a check: the code as stored and the discount, or the reason it is refused. */
    record Check(String kode, long diskon, String error) {}

    /**
     * client_id, kode_voucher, harga, category, category_desc → {status, kode_voucher,
     * diskon_voucher, harga_baru, message}.
     */
    private JSONObject checkVoucher(Request r) {
        long harga = Math.max(0, r.num("harga", 0));
        Store.User u = client(r);
        if (u == null) return refused("Akun tidak ditemukan", harga);
        Check check = check(store, u, r.str("kode_voucher"), harga, r.str("category"));
        if (check.error() != null) return refused(check.error(), harga);
        return ok("kode_voucher", check.kode(), "diskon_voucher", check.diskon(), "harga_baru", harga - check.diskon(),
                "message", "Voucher berhasil digunakan, anda hemat " + ZonaApi.rupiah(check.diskon()));
    }

    private static JSONObject refused(String message, long harga) {
        return fail(message, "kode_voucher", "-", "diskon_voucher", 0, "harga_baru", harga);
    }

    /** The voucher rules; the discount never exceeds the fare. */
    static Check check(Store store, Store.User u, String code, long harga, String category) {
        String kode = code.trim();
        JSONObject v = null;
        for (JSONObject row : store.table("vouchers")) {
            if (row.optString("kode_voucher").equalsIgnoreCase(kode)) v = row;
        }
        if (kode.isEmpty() || v == null) return new Check("-", 0, "Kode voucher tidak ditemukan");
        kode = v.optString("kode_voucher");
        try {
            String expire = v.optString("expire_date", "-");
            if (!expire.equals("-") && Store.now().toLocalDate().isAfter(LocalDate.parse(expire))) {
                return new Check("-", 0, "Voucher " + kode + " sudah tidak berlaku");
            }
        } catch (DateTimeParseException e) {
            return new Check("-", 0, "Voucher " + kode + " sudah tidak berlaku");
        }
        String kategori = v.optString("kategori", "-").trim();
        if (!kategori.equals("-") && !Arrays.asList(kategori.split("\\s*,\\s*")).contains(category)) {
            return new Check("-", 0, "Voucher " + kode + " tidak berlaku untuk layanan ini");
        }
        long min = v.optLong("min_harga", 0);
        if (harga < min) return new Check("-", 0, "Voucher " + kode + " berlaku untuk order minimal " + ZonaApi.rupiah(min));
        long used = 0;
        for (JSONObject o : store.table("orders")) {
            String owner = o.optString("client_id");
            if ((owner.equals(u.id) || owner.equals(u.realId)) && o.optString("kode_voucher").equalsIgnoreCase(kode)
                    && !o.optString("status").equals("3") && !o.optString("status").equals("4")) used++;
        }
        if (used >= v.optLong("max_per_user", 1)) return new Check("-", 0, "Voucher " + kode + " sudah pernah anda gunakan");
        long diskon = v.has("diskon_persen")
                ? Math.min(harga * v.optLong("diskon_persen") / 100, v.optLong("maks_diskon", Long.MAX_VALUE))
                : v.optLong("diskon", 0);
        return new Check(kode, Math.min(diskon, harga), null);
    }
}
