/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §4), for the tests
 * and the start: mutasi_saldo, the balance history. Its rows are the table "mutasi_saldo" (seeded,
 * and written by Store.changeBalance wherever a balance changes: {id, client_id, tanggal
 * "yyyy-MM-dd HH:mm:ss", deskripsi, operator "+"/"-", nominal, saldo}).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class MutasiSaldoApi extends Api {

    MutasiSaldoApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("mutasi_saldo/all_json_list", this::list);
    }

    /**
     * id (the session ID, not client_id) → {status, result:[{tanggal_timezone, deskripsi,
     * operator, nominal, saldo}]}: the user's mutations, the newest first; "false" when none.
     */
    private JSONObject list(Request r) {
        Store.User u = store.user(r.str("id"));
        if (u == null) return fail("Akun tidak ditemukan", "result", new JSONArray());
        JSONArray result = new JSONArray();
        List<JSONObject> all = store.table("mutasi_saldo");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject m = all.get(i);
            if (!m.optString("client_id").equals(u.id)) continue;
            result.put(obj("tanggal_timezone", m.optString("tanggal", "-"), "deskripsi", m.optString("deskripsi", "-"),
                    "operator", m.optString("operator", "+"), "nominal", m.optLong("nominal", 0),
                    "saldo", m.optLong("saldo", 0)));
        }
        if (result.length() == 0) return fail("Belum ada mutasi saldo", "result", result);
        return ok("result", result, "message", "-");
    }
}
