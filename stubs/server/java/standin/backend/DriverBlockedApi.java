/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §5), for the tests
 * and the start: driver/*_blocked, the drivers a user blocked (they are not to get the user's
 * orders). Drivers are rows of the seed table "drivers" (id, nama_driver, image_diri,
 * telp_driver, type, merk_kendaraan, nomor_kendaraan, warna_kendaraan, avg_rating, ...); a block
 * is a row of the table "blocked_drivers": {client_id, driver_id, blocked_note, waktu}.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class DriverBlockedApi extends Api {

    DriverBlockedApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("driver/list_blocked", this::list);
        post("driver/get_blocked", this::get);
        post("driver/send_blocked", this::send);
    }

    private static final String NO_ACCOUNT = "Akun tidak ditemukan";
    private static final String NO_DRIVER = "Driver tidak ditemukan";

    /** client_id → [ {driver_id, nama_driver, image, blocked_note, waktu} ], the newest first. */
    private JSONArray list(Request r) {
        JSONArray rows = new JSONArray();
        Store.User u = client(r);
        if (u == null) return rows;
        List<JSONObject> blocks = store.table("blocked_drivers");
        for (int i = blocks.size() - 1; i >= 0; i--) {
            JSONObject b = blocks.get(i);
            if (!b.optString("client_id").equals(u.id)) continue;
            JSONObject driver = store.find("drivers", "id", b.optString("driver_id"));
            rows.put(obj("driver_id", b.optString("driver_id"),
                    "nama_driver", driver == null ? "Driver #" + b.optString("driver_id") : driver.optString("nama_driver", "-"),
                    "image", driver == null ? "" : driver.optString("image_diri", ""),
                    "blocked_note", b.optString("blocked_note", "-"),
                    "waktu", b.optString("waktu", "-")));
        }
        return rows;
    }

    /**
     * client_id, driver_id → {status, num, blocked_text}: the question of the confirm dialog;
     * num "1" (already blocked: the dialog unblocks, without a note) or "0" (blocks, with a note).
     */
    private JSONObject get(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "num", "0", "blocked_text", "-");
        String driverId = r.str("driver_id");
        JSONObject driver = store.find("drivers", "id", driverId);
        boolean blocked = block(u, driverId) != null;
        if (driver == null && !blocked) return fail(NO_DRIVER, "num", "0", "blocked_text", "-");
        String name = escape(driver == null ? "#" + driverId : driver.optString("nama_driver", "-"));
        if (blocked) {
            return ok("num", "1", "blocked_text", "Buka blokir driver <b>" + name + "</b>?<br>"
                    + "Driver ini dapat kembali menerima order anda.", "message", "-");
        }
        return ok("num", "0", "blocked_text", "Blokir driver <b>" + name + "</b>?<br>"
                + "Driver ini tidak akan menerima order anda lagi. Tuliskan alasan anda.", "message", "-");
    }

    /** client_id, driver_id, blocked_note → {status, message}: blocks the driver, or unblocks a blocked one. */
    private JSONObject send(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String driverId = r.str("driver_id");
        JSONObject driver = store.find("drivers", "id", driverId);
        JSONObject existing = block(u, driverId);
        if (existing != null) {
            store.table("blocked_drivers").remove(existing);
            String name = driver == null ? "#" + driverId : driver.optString("nama_driver", "-");
            return ok("message", "Blokir driver " + name + " telah dibuka");
        }
        if (driver == null) return fail(NO_DRIVER);
        String name = driver.optString("nama_driver", "-");
        String note = r.str("blocked_note").trim();
        if (note.isEmpty()) return fail("Tuliskan alasan memblokir driver ini");
        store.table("blocked_drivers").add(obj("client_id", u.id, "driver_id", driver.optString("id"),
                "blocked_note", note, "waktu", Store.now().format(Store.DATE_TIME)));
        return ok("message", "Driver " + name + " telah diblokir");
    }

    /** The user's block of this driver, or null. */
    private JSONObject block(Store.User u, String driverId) {
        for (JSONObject b : store.table("blocked_drivers")) {
            if (b.optString("client_id").equals(u.id) && b.optString("driver_id").equals(driverId)) return b;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
