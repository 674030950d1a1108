/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §8), for the tests
 * and the start: pulsa_list, pulsa_api and pulsa_transaksi, phone credit, data and call packages,
 * PLN tokens and game credit, bought from the balance.
 *
 * Products come from the seed table "pulsa_products" (PulsaProduct: {kode_produk, nama_produk,
 * nominal, harga, is_enable, multi, category, deskripsi} plus "jenis" = pulsa | data | telepon |
 * listrik | games and "brand" = the operator, "PLN" or the game's keyword); only enabled products
 * are listed or sold. Phone products are chosen by the operator of the number's first four digits
 * (seed table "pulsa_operators": {operator, prefixes "0811,0812,..."}). Purchases are kept in the
 * table "pulsa_transaksi".
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

final class PulsaApi extends Api {

    PulsaApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("pulsa_list/list_pulsa_biasa", r -> byPrefix(r, "pulsa"));
        post("pulsa_list/list_pulsa_data", r -> byPrefix(r, "data"));
        post("pulsa_list/list_pulsa_telepon", r -> byPrefix(r, "telepon"));
        post("pulsa_list/list_pulsa_listrik", r -> products("listrik", "PLN"));
        post("pulsa_list/list_games", r -> products("games", r.str("keyword")));
        post("pulsa_api/topup", this::topup);
        post("pulsa_transaksi/json_list", this::history);
    }

    /** keyword = the number's first four digits → [PulsaProduct] of that operator; [] if none. */
    private JSONArray byPrefix(Request r, String jenis) {
        String operator = operator(r.str("keyword").trim());
        return operator == null ? new JSONArray() : products(jenis, operator);
    }

    /** The operator whose prefixes hold the first four digits of this number, or null. */
    private String operator(String number) {
        if (number.length() < 4) return null;
        String prefix = number.substring(0, 4);
        for (JSONObject o : store.table("pulsa_operators")) {
            List<String> prefixes = Arrays.asList(o.optString("prefixes").split("\\s*,\\s*"));
            if (prefixes.contains(prefix)) return o.optString("operator");
        }
        return null;
    }

    /** The enabled products of one kind and brand (compared ignoring case), cheapest first. */
    private JSONArray products(String jenis, String brand) {
        JSONArray rows = new JSONArray();
        store.table("pulsa_products").stream()
                .filter(p -> p.optString("jenis").equals(jenis) && p.optString("brand").equalsIgnoreCase(brand.trim())
                        && p.optString("is_enable", "1").equals("1"))
                .sorted((a, b) -> Long.compare(a.optLong("harga"), b.optLong("harga")))
                .forEach(p -> rows.put(product(p)));
        return rows;
    }

    /** Every key of PulsaProduct. */
    private static JSONObject product(JSONObject p) {
        return obj("kode_produk", p.optString("kode_produk", "-"),
                "nama_produk", p.optString("nama_produk", "-"),
                "nominal", p.optString("nominal", "-"),
                "harga", p.optLong("harga", 0),
                "is_enable", p.optString("is_enable", "1"),
                "multi", p.optString("multi", "0"),
                "category", p.optString("category", "-"),
                "deskripsi", p.optString("deskripsi", "-"));
    }

    /**
     * client_id, full_name, buyer_sku_code, nama_produk, no_hp, harga_jual, multi, category →
     * {status, message}. Needs an enabled product, an active PIN, a number that fits the product
     * (a phone number of the product's operator; a meter number of more than 10 digits) and a
     * balance that covers the product's price; then the balance goes down by that price and the
     * purchase is recorded as done, with its serial number (a PLN token for electricity).
     */
    private JSONObject topup(Request r) {
        Store.User u = client(r);
        if (u == null) return fail("Akun tidak ditemukan");
        JSONObject p = store.find("pulsa_products", "kode_produk", r.str("buyer_sku_code"));
        if (p == null || !p.optString("is_enable", "1").equals("1")) return fail("Produk tidak tersedia");
        if (!u.pinActive) return fail("Saldo anda belum aktif, anda tidak dapat melakukan transaksi ini");
        String number = r.str("no_hp").trim();
        String jenis = p.optString("jenis");
        if (!number.matches("\\d+")) return fail("Nomor tujuan tidak valid");
        if (jenis.equals("listrik") && number.length() <= 10) return fail("Nomor meter tidak valid");
        if ((jenis.equals("pulsa") || jenis.equals("data") || jenis.equals("telepon"))
                && !p.optString("brand").equalsIgnoreCase(String.valueOf(operator(number)))) {
            return fail("Nomor tidak sesuai dengan operator " + p.optString("brand"));
        }
        long price = p.optLong("harga");
        if (u.balance < price) return fail("Saldo anda tidak mencukupi untuk transaksi ini");

        u.balance -= price;
        store.table("pulsa_transaksi").add(obj("id", store.nextId(),
                "client_id", u.id,
                "full_name", r.str("full_name", u.fullName),
                "buyer_sku_code", p.optString("kode_produk"),
                "nama_produk", p.optString("nama_produk"),
                "category", p.optString("category"),
                "customer_no", number,
                "price_jual", price,
                "status", "Sukses",
                "sn", serial(jenis),
                "order_timezone", Store.now().format(Store.DATE_TIME)));
        return ok("message", "Transaksi berhasil");
    }

    /** A 20-digit PLN token in groups of four, or a serial number for the other products. */
    private static String serial(String jenis) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder sn = new StringBuilder();
        if (jenis.equals("listrik")) {
            for (int i = 0; i < 20; i++) {
                if (i > 0 && i % 4 == 0) sn.append('-');
                sn.append(random.nextInt(10));
            }
            return sn.toString();
        }
        for (int i = 0; i < 16; i++) sn.append(random.nextInt(10));
        return sn.toString();
    }

    /** client_id → [{order_timezone, customer_no, status, price_jual, sn, nama_produk}], newest first. */
    private JSONArray history(Request r) {
        JSONArray rows = new JSONArray();
        List<JSONObject> all = store.table("pulsa_transaksi");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject t = all.get(i);
            if (!t.optString("client_id").equals(r.str("client_id"))) continue;
            rows.put(obj("order_timezone", t.optString("order_timezone"),
                    "customer_no", t.optString("customer_no"),
                    "status", t.optString("status"),
                    "price_jual", t.optLong("price_jual"),
                    "sn", t.optString("sn", "-"),
                    "nama_produk", t.optString("nama_produk")));
        }
        return rows;
    }
}
