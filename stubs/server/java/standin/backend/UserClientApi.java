/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §1), for the tests
 * and the start: user_client, the account endpoints (login, register, PIN, balance refresh,
 * sessions per device, profile, location). The order endpoints (transaksi_*), deeplink_* and
 * json_upload_chat_img belong to other groups.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class UserClientApi extends Api {

    UserClientApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("user_client/json_check", this::check);
        post("user_client/json_login_add", this::loginAdd);
        post("user_client/json_register", this::register);
        post("user_client/json_check_pin", this::checkPin);
        post("user_client/reset_pin", this::resetPin);
        post("user_client/check_is_pin_reset_request", this::isPinResetRequest);
        post("user_client/json_email_reset_pin", this::emailResetPin);
        post("user_client/cek_saldo", this::cekSaldo);
        post("user_client/json_check_is_login", this::isLogin);
        post("user_client/json_logout", this::logout);
        post("user_client/json_logout_all_device", this::logoutAllDevices);
        post("user_client/riwayat_perangkat_json_list", this::devices);
        post("user_client/json_update_user", this::updateUser);
        post("user_client/json_update_location", this::updateLocation);
        post("user_client/has_rating", this::hasRating);
    }

    private static final String NO_ACCOUNT = "Akun tidak ditemukan";

    // ---- login and register ----------------------------------------------------------------

    /** phone_number → {status, log_token, message}; "true" when the phone has an account. */
    private JSONObject check(Request r) {
        String phone = r.str("phone_number").trim();
        if (store.userByPhone(phone) == null) {
            return fail("Nomor HP belum terdaftar, silahkan daftar terlebih dahulu", "log_token", "-");
        }
        return ok("log_token", store.newLogToken(phone), "message", "-");
    }

    /** After the LogC code: signs the device in and answers the account. */
    private JSONObject loginAdd(Request r) {
        String phone = r.str("phone_number").trim();
        Store.User u = store.userByPhone(phone);
        if (u == null) return loginFail("Nomor HP belum terdaftar");
        if (!store.otpMatches(phone, "LogC", r.str("otp_text"))) return loginFail("Kode OTP salah");
        store.dropOtp(phone);
        store.dropLogToken(phone);
        signIn(u, r.str("imei", "-"), r.str("real_imei", "-"), r.str("device_token", "-"),
                r.str("sdk", "-"), r.str("model", "-"), r.str("manufacturer", "-"));
        moveTo(u, r.dbl("latitude", Double.NaN), r.dbl("longitude", Double.NaN));
        String[] area = area(u);
        return ok("id", u.id, "real_id", u.realId, "full_name", u.fullName, "email", u.email,
                "balance", u.balance, "is_pin_active", flag(u.pinActive), "pin", u.pin,
                "is_banned", flag(u.banned), "kabupaten", area[0], "service", area[1], "message", "-");
    }

    private static JSONObject loginFail(String message) {
        return fail(message, "id", "-", "real_id", "-", "full_name", "-", "email", "-", "balance", 0,
                "is_pin_active", "0", "pin", "-", "is_banned", "0", "kabupaten", "-", "service", "-");
    }

    /** After the RegC code: a new account with balance 0 and the chosen PIN, signed in. */
    private JSONObject register(Request r) {
        String name = r.str("full_name").trim();
        String phone = r.str("phone_number").trim();
        String email = r.str("email").trim();
        String pin = r.str("pin");
        String error = null;
        if (name.isEmpty()) error = "Nama lengkap tidak boleh kosong";
        else if (Store.normalizePhone(phone).length() < 10) error = "Nomor HP tidak valid";
        else if (store.userByPhone(phone) != null) error = "Nomor HP sudah terdaftar";
        else if (!pin.matches("\\d{6}")) error = "PIN harus 6 angka";
        else if (!store.otpMatches(phone, "RegC", r.str("otp_text"))) error = "Kode OTP salah";
        if (error != null) {
            return fail(error, "id", "-", "real_id", "-", "pin", "-", "kabupaten", "-", "service", "-");
        }
        store.dropOtp(phone);
        Store.User u = store.addUser(name, phone, email.isEmpty() ? "-" : email, pin);
        signIn(u, r.str("reg_imei", "-"), r.str("reg_real_imei", "-"), r.str("device_token", "-"),
                r.str("reg_sdk", "-"), r.str("reg_model", "-"), r.str("reg_manufacturer", "-"));
        moveTo(u, r.dbl("reg_latitude", Double.NaN), r.dbl("reg_longitude", Double.NaN));
        JSONObject zone = store.zoneFor("", u.latitude, u.longitude);
        if (zone != null) u.kabupaten = zone.optString("kabupaten");
        String[] area = area(u);
        return ok("id", u.id, "real_id", u.realId, "pin", u.pin, "kabupaten", area[0], "service", area[1],
                "message", "Pendaftaran berhasil");
    }

    private static void signIn(Store.User u, String imei, String realImei, String token,
                               String sdk, String model, String manufacturer) {
        Store.Device d = u.device(imei);
        if (d == null) {
            d = new Store.Device();
            d.imei = imei;
            u.devices.add(d);
        }
        d.realImei = realImei;
        d.deviceToken = token;
        d.sdk = sdk;
        d.model = model;
        d.manufacturer = manufacturer;
        d.loggedIn = true;
        d.loginTime = Store.now();
    }

    private static void moveTo(Store.User u, double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return;
        u.latitude = lat;
        u.longitude = lng;
    }

    /** {kabupaten, service} of the user's zone, or {"-", "-"}. */
    private String[] area(Store.User u) {
        JSONObject zone = store.zone(u.kabupaten);
        if (zone == null) return new String[]{"-", "-"};
        return new String[]{zone.optString("kabupaten"), zone.optString("service", "default")};
    }

    // ---- PIN -------------------------------------------------------------------------------

    /** client_id, imei, pin → {status, balance, pin, message}; the right PIN activates the balance. */
    private JSONObject checkPin(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "balance", 0, "pin", "-");
        if (u.pin.isEmpty()) return fail("PIN belum dibuat, silahkan reset PIN", "balance", 0, "pin", "-");
        if (!u.pin.equals(r.str("pin"))) return fail("PIN salah", "balance", 0, "pin", "-");
        u.pinActive = true;
        return ok("balance", u.balance, "pin", u.pin, "message", "-");
    }

    /** client_id, imei, pin → {status, pin}; only after an approved reset request. */
    private JSONObject resetPin(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "pin", "-");
        if (!u.pinResetApproved) return fail("Permintaan reset PIN belum disetujui", "pin", "-");
        String pin = r.str("pin");
        if (!pin.matches("\\d{6}")) return fail("PIN harus 6 angka", "pin", "-");
        u.pin = pin;
        u.pinActive = true;
        u.pinResetApproved = false;
        return ok("pin", pin, "message", "-");
    }

    /** client_id, imei → {result}: "1" once a reset was approved. */
    private JSONObject isPinResetRequest(Request r) {
        Store.User u = client(r);
        return obj("result", flag(u != null && u.pinResetApproved));
    }

    /** client_id, nama, email, imei → {status}; mails the reset link, which approves the reset. */
    private JSONObject emailResetPin(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String email = r.str("email", u.email);
        outbox.add(Outbox.EMAIL, email, "Reset PIN",
                "Halo " + r.str("nama", u.fullName) + ", permintaan reset PIN untuk akun " + u.phone
                        + " telah disetujui. Buka aplikasi dan pilih Reset PIN untuk membuat PIN baru.",
                "reset_pin");
        u.pinResetApproved = true;
        return ok("message", "Verifikasi reset PIN telah terkirim");
    }

    // ---- balance refresh and sessions ------------------------------------------------------

    /** Whether the app's sent version_code is below the seed's last_version. */
    private boolean outdated(Request r) {
        return r.num("version_code", 0) < store.app().optLong("last_version", 1);
    }

    /** client_id, os, version_code → balance, coin and the app settings; the update link only for an outdated app. */
    private JSONObject cekSaldo(Request r) {
        JSONObject app = store.app();
        String firebase = server.firebaseUrl() == null ? "-"
                : server.firebaseUrl().endsWith("/") ? server.firebaseUrl() : server.firebaseUrl() + "/";
        Store.User u = client(r);
        if (u == null) {
            return fail(NO_ACCOUNT, "balance", 0, "coin", 0, "draivrent_caption", "-", "last_version", 0,
                    "is_banned", "0", "firebase_server", firebase, "upload_path", server.url() + "uploads/",
                    "link_update", "-", "update_text", "-");
        }
        boolean outdated = outdated(r);
        return ok("balance", u.balance, "coin", u.coin,
                "draivrent_caption", app.optString("draivrent_caption", "-"),
                "last_version", app.optString("last_version", "1"),
                "is_banned", flag(u.banned),
                "firebase_server", firebase,
                "upload_path", server.url() + "uploads/",
                "link_update", outdated ? app.optString("link_update", "-") : "-",
                "update_text", outdated ? app.optString("update_text", "-") : "-",
                "message", "-");
    }

    /** client_id, imei, deviceToken → {is_login, count_result} for that device. */
    private JSONObject isLogin(Request r) {
        Store.User u = client(r);
        Store.Device d = u == null ? null : u.device(r.str("imei", "-"));
        if (d != null && d.loggedIn && !r.str("deviceToken", "-").equals("-")) d.deviceToken = r.str("deviceToken");
        return obj("is_login", flag(d != null && d.loggedIn), "count_result", d == null ? "0" : "1");
    }

    /** client_id, imei → {status}; signs that device out. */
    private JSONObject logout(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        Store.Device d = u.device(r.str("imei", "-"));
        if (d != null) d.loggedIn = false;
        return ok("message", "Logout berhasil");
    }

    /** client_id, imei → {status, message}; signs every device out, pushing "logout" to the others. */
    private JSONObject logoutAllDevices(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String imei = r.str("imei", "-");
        for (Store.Device d : u.devices) {
            if (d.loggedIn && !d.imei.equals(imei) && !d.deviceToken.equals("-")) {
                outbox.add(Outbox.PUSH, d.deviceToken, "Logout", "logout", "command");
            }
            d.loggedIn = false;
        }
        return ok("message", "Semua perangkat telah logout");
    }

    /** client_id → [ {log_manufacturer, log_model, log_date_timezone, log_hour_timezone, is_login, log_imei} ], newest first. */
    private JSONArray devices(Request r) {
        JSONArray rows = new JSONArray();
        Store.User u = client(r);
        if (u == null) return rows;
        List<Store.Device> devices = new ArrayList<>(u.devices);
        devices.sort(Comparator.comparing((Store.Device d) -> d.loginTime).reversed());
        for (Store.Device d : devices) {
            String when = d.loginTime.format(Store.DATE_TIME);
            rows.put(obj("log_manufacturer", d.manufacturer, "log_model", d.model,
                    "log_date_timezone", when, "log_hour_timezone", when.substring(11, 16),
                    "is_login", flag(d.loggedIn), "log_imei", d.imei));
        }
        return rows;
    }

    // ---- profile, location, rating ---------------------------------------------------------

    /**
     * client_id, full_name, email, phone_number, imei, is_email_change, is_number_change
     * [, otp_text] → {status, message}. A new phone number needs the EditC code sent to the
     * current number; a given otp_text must be that code.
     */
    private JSONObject updateUser(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        String name = r.str("full_name").trim();
        String email = r.str("email").trim();
        String phone = r.str("phone_number").trim();
        String otp = r.str("otp_text");
        boolean numberChange = !phone.isEmpty() && !Store.normalizePhone(phone).equals(Store.normalizePhone(u.phone));

        if (name.isEmpty()) return fail("Nama lengkap tidak boleh kosong");
        if (!email.isEmpty() && !email.contains("@")) return fail("Email tidak valid");
        if (!otp.isEmpty() && !store.otpMatches(u.phone, "EditC", otp)) return fail("Kode OTP salah");
        if (numberChange) {
            if (otp.isEmpty()) return fail("Nomor HP baru harus diverifikasi dengan kode OTP");
            if (Store.normalizePhone(phone).length() < 10) return fail("Nomor HP tidak valid");
            if (store.userByPhone(phone) != null) return fail("Nomor HP sudah dipakai akun lain");
        }
        if (!otp.isEmpty()) {
            store.dropOtp(u.phone);
            store.dropLogToken(u.phone);
        }
        u.fullName = name;
        if (!email.isEmpty()) u.email = email;
        if (numberChange) u.phone = phone;
        return ok("message", "Profil berhasil diubah");
    }

    /**
     * client_id, latitude, longitude, kabupaten, version_code → {status, kabupaten, service,
     * fitur_list}; a zone's own fitur_list carries draivupdate for an outdated app.
     */
    private JSONObject updateLocation(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT, "kabupaten", "-", "service", "-", "fitur_list", "-");
        moveTo(u, r.dbl("latitude", Double.NaN), r.dbl("longitude", Double.NaN));
        JSONObject zone = store.zoneFor(r.str("kabupaten"), u.latitude, u.longitude);
        if (zone == null) return ok("kabupaten", "-", "service", "-", "fitur_list", "-", "message", "-");
        u.kabupaten = zone.optString("kabupaten");
        String fiturList = zone.optString("fitur_list", "-");
        if (fiturList.contains(",") && outdated(r)) fiturList += ",draivupdate";
        return ok("kabupaten", u.kabupaten, "service", zone.optString("service", "default"),
                "fitur_list", fiturList, "message", "-");
    }

    /** client_id → {status}; remembers that the user rated the app. */
    private JSONObject hasRating(Request r) {
        Store.User u = client(r);
        if (u == null) return fail(NO_ACCOUNT);
        u.hasRated = true;
        return ok("message", "-");
    }
}
