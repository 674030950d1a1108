/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §11), for the tests
 * and the start: the care backend of MirotoCare (API_CARE_URL = API_URL + "care/", so every path
 * here starts with "care/").
 *
 * Seed tables: "puskesmas" {id, nama_puskesmas, alamat, no_telp, latitude, longitude, image,
 * emergency "1" (listed for emergencies), is_ambulance "1"/"0", min_harga_ambulance}; "bidan"
 * {id, nama_bidan, id_puskesmas, device_token} (the midwives who answer a puskesmas' chats);
 * "pasien" (registrations of pregnant mothers) {kode_reg, nik, nama_ktp, alamat, no_hp,
 * id_puskesmas, client_id ("-" = registered at the puskesmas, not yet linked to an account),
 * token, ktp_image, konsultasi "1" open / "0" closed, greeted "1" once the first chat message of
 * the consultation was handed out, latitude, longitude}; "info_sehat" {id, nama, image, isi};
 * "slider_dashboard" {id, judul, image}; "chat_care" gets one row per chat/save. A midwife closes
 * a consultation by setting its konsultasi to "0" (tests do so through the store).
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CareApi extends Api {

    private static final String CARE = "care/";
    /** Puskesmas farther than this from the caller are not listed. */
    private static final double MAX_KM = 50;

    CareApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post(CARE + "info_sehat/json_list", this::infoList);
        post(CARE + "info_sehat/info_sehat", this::infoPage);
        post(CARE + "info_sehat/info_sehat_detail", this::infoDetailPage);
        post(CARE + "slider_dashboard/json_list", this::sliderList);
        post(CARE + "puskesmas/json_list_emergency", this::emergencyList);
        post(CARE + "puskesmas/json_list", this::puskesmasList);
        post(CARE + "bidan/check_mode", this::checkMode);
        post(CARE + "bidan/json_check_reg", this::checkReg);
        post(CARE + "bidan/json_register", this::registerPatient);
        post(CARE + "bidan/json_location_update", this::locationUpdate);
        post(CARE + "pasien/json_load", this::pasienLoad);
        post(CARE + "chat/check", this::chatCheck);
        post(CARE + "chat/save", this::chatSave);
        post(CARE + "chat/json_upload_chat_img", this::chatImage);
        post(CARE + "chat/logout", this::chatLogout);
    }

    // ---- health info -----------------------------------------------------------------------

    /** client_id, latitude, longitude → [{id, image, nama}]: every article, in seed order. */
    private JSONArray infoList(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject a : store.table("info_sehat")) {
            rows.put(obj("id", a.optString("id"), "image", a.optString("image", "default.jpg"), "nama", a.optString("nama", "-")));
        }
        return rows;
    }

    /** client_id, latitude, longitude → [{id, judul, image}]. */
    private JSONArray sliderList(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject s : store.table("slider_dashboard")) {
            rows.put(obj("id", s.optString("id"), "judul", s.optString("judul", "-"), "image", s.optString("image", "default.jpg")));
        }
        return rows;
    }

    /** Web page (id = user id): the articles, each linking to its detail page. */
    private Object infoPage(Request r) {
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject a : store.table("info_sehat")) {
            body.append("<li><a href=\"info_sehat_detail?id=").append(escape(a.optString("id"))).append("\">")
                    .append(escape(a.optString("nama"))).append("</a></li>");
        }
        return page("Info Sehat", body.append("</ul>").toString());
    }

    /** Web page (id = article id): the article, or a not-found page. */
    private Object infoDetailPage(Request r) {
        JSONObject a = store.find("info_sehat", "id", r.str("id"));
        if (a == null) return page("Info Sehat", "<p>Artikel tidak ditemukan</p>");
        return page(a.optString("nama"), "<p>" + escape(a.optString("isi")) + "</p>");
    }

    // ---- puskesmas -------------------------------------------------------------------------

    /**
     * latitude, longitude → {status, result:[{id, nama_puskesmas, alamat, no_telp, distance (km),
     * latitude, longitude}]}: the emergency puskesmas within MAX_KM, nearest first; status
     * "false" when the caller's position is unknown.
     */
    private JSONObject emergencyList(Request r) {
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("Lokasi anda belum diketahui", "result", new JSONArray());
        JSONArray result = new JSONArray();
        for (JSONObject p : nearby(lat, lng)) {
            if (!p.optString("emergency", "0").equals("1")) continue;
            result.put(obj("id", p.optString("id"), "nama_puskesmas", p.optString("nama_puskesmas"),
                    "alamat", p.optString("alamat", "-"), "no_telp", p.optString("no_telp", "-"),
                    "distance", km(p, lat, lng), "latitude", p.optString("latitude"), "longitude", p.optString("longitude")));
        }
        return ok("result", result, "message", "-");
    }

    /**
     * latitude, longitude → [{id, nama_puskesmas, alamat, distance, latitude, longitude, image}]:
     * the puskesmas within MAX_KM, nearest first; [] when the position is unknown.
     */
    private JSONArray puskesmasList(Request r) {
        JSONArray rows = new JSONArray();
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return rows;
        for (JSONObject p : nearby(lat, lng)) {
            rows.put(obj("id", p.optString("id"), "nama_puskesmas", p.optString("nama_puskesmas"),
                    "alamat", p.optString("alamat", "-"), "distance", km(p, lat, lng),
                    "latitude", p.optString("latitude"), "longitude", p.optString("longitude"),
                    "image", p.optString("image", "")));
        }
        return rows;
    }

    /** The puskesmas within MAX_KM of the point, nearest first. */
    private List<JSONObject> nearby(double lat, double lng) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : store.table("puskesmas")) {
            if (distance(p, lat, lng) <= MAX_KM) rows.add(p);
        }
        rows.sort(Comparator.comparingDouble(p -> distance(p, lat, lng)));
        return rows;
    }

    private static double distance(JSONObject p, double lat, double lng) {
        return Store.distanceKm(lat, lng, p.optDouble("latitude"), p.optDouble("longitude"));
    }

    /** Kilometres with two decimals, e.g. "1.27". */
    private static String km(JSONObject p, double lat, double lng) {
        return String.format(java.util.Locale.US, "%.2f", distance(p, lat, lng));
    }

    // ---- registration ----------------------------------------------------------------------

    /**
     * client_id → {status, searchmode_puskesmas}: "0" (the NIK check) when the account has a
     * registration, else "1" (choose a puskesmas to register at).
     */
    private JSONObject checkMode(Request r) {
        Store.User u = client(r);
        if (u == null) return fail("Akun tidak ditemukan", "searchmode_puskesmas", "1");
        return ok("searchmode_puskesmas", store.find("pasien", "client_id", u.id) != null ? "0" : "1", "message", "-");
    }

    /**
     * nik, token, nama, client_id, latitude, longitude → {status, kode_reg, id_puskesmas,
     * nama_puskesmas, message}: a registered NIK opens a consultation (a registration made at the
     * puskesmas is linked to this account); a NIK of another account or an unknown NIK fails.
     */
    private JSONObject checkReg(Request r) {
        Store.User u = client(r);
        if (u == null) return regFail("Akun tidak ditemukan");
        String nik = r.str("nik").trim();
        if (nik.isEmpty()) return regFail("Masukkan NIK anda");
        JSONObject pasien = store.find("pasien", "nik", nik);
        if (pasien == null) return regFail("NIK " + nik + " belum terdaftar, silahkan daftar di puskesmas terdekat");
        String owner = pasien.optString("client_id", "-");
        if (!owner.equals("-") && !owner.equals(u.id)) return regFail("NIK " + nik + " terdaftar pada akun lain");
        set(pasien, "client_id", u.id);
        open(pasien, r);
        JSONObject p = store.find("puskesmas", "id", pasien.optString("id_puskesmas"));
        return ok("kode_reg", pasien.optString("kode_reg"), "id_puskesmas", pasien.optString("id_puskesmas"),
                "nama_puskesmas", p == null ? "-" : p.optString("nama_puskesmas"),
                "message", "Selamat datang kembali, " + pasien.optString("nama_ktp"));
    }

    /**
     * Multipart image (KTP photo), nik, nama_ktp, alamat, no_hp, id_puskesmas, nama_puskesmas,
     * token, nama, client_id, latitude, longitude → as json_check_reg: registers the mother at
     * the puskesmas and opens her first consultation. The NIK must be 16 digits and new.
     */
    private JSONObject registerPatient(Request r) {
        Store.User u = client(r);
        if (u == null) return regFail("Akun tidak ditemukan");
        String nik = r.str("nik").trim(), nama = r.str("nama_ktp").trim(), alamat = r.str("alamat").trim();
        if (!nik.matches("\\d{16}")) return regFail("NIK harus 16 angka");
        if (nama.isEmpty() || alamat.isEmpty()) return regFail("Lengkapi data registrasi");
        Request.Upload ktp = r.file("image");
        if (ktp == null || ktp.bytes().length == 0) return regFail("Foto KTP belum dikirim");
        JSONObject p = store.find("puskesmas", "id", r.str("id_puskesmas"));
        if (p == null) return regFail("Puskesmas tidak ditemukan");
        if (store.find("pasien", "nik", nik) != null) return regFail("NIK " + nik + " sudah terdaftar, masuk dengan NIK");

        String kodeReg = "DC" + store.nextId();
        String image = "ktp/" + kodeReg + ".jpg";
        store.putFile(image, ktp.bytes());
        JSONObject pasien = obj("kode_reg", kodeReg, "nik", nik, "nama_ktp", nama, "alamat", alamat,
                "no_hp", r.str("no_hp", u.phone), "id_puskesmas", p.optString("id"), "client_id", u.id,
                "ktp_image", image, "waktu_daftar", Store.now().format(Store.DATE_TIME));
        store.table("pasien").add(pasien);
        open(pasien, r);
        return ok("kode_reg", kodeReg, "id_puskesmas", p.optString("id"), "nama_puskesmas", p.optString("nama_puskesmas"),
                "message", "Registrasi berhasil di " + p.optString("nama_puskesmas"));
    }

    /** Opens a consultation: the greeting is handed out again, the device token and position kept. */
    private static void open(JSONObject pasien, Request r) {
        set(pasien, "konsultasi", "1");
        set(pasien, "greeted", "0");
        set(pasien, "token", r.str("token", "-"));
        position(pasien, r);
    }

    private static void position(JSONObject pasien, Request r) {
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            set(pasien, "latitude", lat);
            set(pasien, "longitude", lng);
        }
    }

    private static JSONObject regFail(String message) {
        return fail(message, "kode_reg", "-", "id_puskesmas", "-", "nama_puskesmas", "-");
    }

    /**
     * reg_id, latitude, longitude → {status, is_done, done_message}: keeps the mother's position;
     * is_done "1" once the consultation was closed.
     */
    private JSONObject locationUpdate(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("reg_id"));
        if (pasien == null) return fail("Registrasi tidak ditemukan", "is_done", "0", "done_message", "-");
        position(pasien, r);
        boolean done = !pasien.optString("konsultasi", "0").equals("1");
        return ok("is_done", flag(done), "done_message", done ? "Konsultasi anda telah selesai" : "-");
    }

    // ---- consultation chat -----------------------------------------------------------------

    /** client_id, order_id → {status, min_harga, is_ambulance} of the registration's puskesmas. */
    private JSONObject pasienLoad(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("order_id"));
        JSONObject p = pasien == null ? null : store.find("puskesmas", "id", pasien.optString("id_puskesmas"));
        if (p == null) return fail("Registrasi tidak ditemukan", "min_harga", "0", "is_ambulance", "0");
        return ok("min_harga", p.optLong("min_harga_ambulance", 0), "is_ambulance", p.optString("is_ambulance", "0"), "message", "-");
    }

    /**
     * client_id, order_id → {status, greetings_text}: the mother's first message of an open
     * consultation, once; "" afterwards.
     */
    private JSONObject chatCheck(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("order_id"));
        if (pasien == null) return fail("Registrasi tidak ditemukan", "greetings_text", "");
        if (!pasien.optString("konsultasi", "0").equals("1") || pasien.optString("greeted", "0").equals("1")) {
            return ok("greetings_text", "");
        }
        set(pasien, "greeted", "1");
        return ok("greetings_text", "Assalamualaikum Bidan, saya " + pasien.optString("nama_ktp")
                + " ingin berkonsultasi tentang kehamilan saya.");
    }

    /**
     * client_id, order_id, puskesmas_id, title, content, sender, device_token, os → {status}:
     * records the message and pushes it to the midwives of that puskesmas.
     */
    private JSONObject chatSave(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("order_id"));
        if (pasien == null) return fail("Registrasi tidak ditemukan");
        String puskesmasId = r.str("puskesmas_id", "-");
        store.table("chat_care").add(obj("order_id", pasien.optString("kode_reg"), "client_id", r.str("client_id", "-"),
                "puskesmas_id", puskesmasId, "sender", r.str("sender", "-"), "title", r.str("title", "-"),
                "content", r.str("content"), "os", r.str("os", "-"), "waktu", Store.now().format(Store.DATE_TIME)));
        for (JSONObject b : store.table("bidan")) {
            String token = b.optString("device_token", "-");
            if (b.optString("id_puskesmas").equals(puskesmasId) && !token.equals("-")) {
                outbox.add(Outbox.PUSH, token, r.str("title", "-"), r.str("content"), "chat_draivcare");
            }
        }
        return ok("message", "-");
    }

    /** Multipart image, order_id → {status, image_path}: the full URL of the stored picture. */
    private JSONObject chatImage(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("order_id"));
        if (pasien == null) return fail("Registrasi tidak ditemukan", "image_path", "-");
        Request.Upload image = r.file("image");
        if (image == null || image.bytes().length == 0) return fail("Gambar tidak terkirim", "image_path", "-");
        String path = "chat_care/" + pasien.optString("kode_reg") + "_" + store.nextId() + ".jpg";
        store.putFile(path, image.bytes());
        return ok("image_path", server.careUrl() + "uploads/" + path, "message", "-");
    }

    /** client_id, order_id → {status, message}: the mother ends the consultation. */
    private JSONObject chatLogout(Request r) {
        JSONObject pasien = store.find("pasien", "kode_reg", r.str("order_id"));
        if (pasien == null) return fail("Konsultasi tidak ditemukan");
        set(pasien, "konsultasi", "0");
        JSONObject p = store.find("puskesmas", "id", pasien.optString("id_puskesmas"));
        return ok("message", "Konsultasi dengan " + (p == null ? "puskesmas" : p.optString("nama_puskesmas")) + " telah diakhiri");
    }

    /** Changes one key of a stored row. */
    private static void set(JSONObject row, String key, Object value) {
        try {
            row.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- pages -----------------------------------------------------------------------------

    private static BackendServer.Raw page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new BackendServer.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
