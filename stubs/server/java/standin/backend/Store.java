/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md), for the tests and
 * the start: its in-memory data, loaded from the seed file at start.
 *
 * Users (with their device sessions, PIN and reset state), the one-time codes and login tokens in
 * flight, the zones (kabupaten) with their service, app settings, uploaded files, and generic
 * tables of JSON rows for the other endpoint groups (banks, drivers, restaurants, ...), each read
 * from the seed array of the same name.
 *
 * The seed is found in this order: the file named by the system property "backend.seed";
 * stubs/server/seed.json under the working directory or one of its parents; the class path
 * resource /seed.json.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    public static final ZoneId ZONE = ZoneId.of("Asia/Jakarta");
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final class User {
        public String id, realId, fullName, phone, email;
        public long balance, coin;
        public String pin = "";
        public boolean pinActive, banned;
        /** Set when a PIN reset was approved (the e-mail link); cleared by reset_pin. */
        public boolean pinResetApproved;
        public boolean hasRated;
        public String kabupaten = "-";
        public double latitude, longitude;
        public final List<Device> devices = new ArrayList<>();

        public Device device(String imei) {
            for (Device d : devices) if (d.imei.equals(imei)) return d;
            return null;
        }
    }

    /** One device the user logged in on (riwayat perangkat). */
    public static final class Device {
        public String imei, realImei = "-", deviceToken = "-", sdk = "-", model = "-", manufacturer = "-";
        public boolean loggedIn;
        public LocalDateTime loginTime;
    }

    /** A one-time code sent to a phone, waiting to come back as otp_text. */
    public record Otp(String phone, String code, String hashToken, String target, String method) {}

    private final JSONObject app;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, String> logTokens = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastId = 1000;

    private Store(JSONObject seed) throws JSONException {
        app = seed.optJSONObject("app") != null ? seed.getJSONObject("app") : new JSONObject();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray rows = seed.optJSONArray(key);
            if (rows == null || key.equals("users")) continue;
            List<JSONObject> table = table(key);
            for (int i = 0; i < rows.length(); i++) table.add(rows.getJSONObject(i));
        }
        JSONArray seedUsers = seed.optJSONArray("users");
        for (int i = 0; seedUsers != null && i < seedUsers.length(); i++) {
            User u = readUser(seedUsers.getJSONObject(i));
            users.put(u.id, u);
            try {
                lastId = Math.max(lastId, Long.parseLong(u.id));
            } catch (NumberFormatException ignored) {
                // non-numeric ids are fine, they just do not move the counter
            }
        }
    }

    private static User readUser(JSONObject j) throws JSONException {
        User u = new User();
        u.id = j.getString("id");
        u.realId = j.optString("real_id", u.id);
        u.fullName = j.getString("full_name");
        u.phone = j.getString("phone");
        u.email = j.optString("email", "-");
        u.balance = j.optLong("balance", 0);
        u.coin = j.optLong("coin", 0);
        u.pin = j.optString("pin", "");
        u.pinActive = j.optString("is_pin_active", "0").equals("1");
        u.banned = j.optString("is_banned", "0").equals("1");
        u.kabupaten = j.optString("kabupaten", "-");
        u.latitude = j.optDouble("latitude", 0);
        u.longitude = j.optDouble("longitude", 0);
        JSONArray devices = j.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject dj = devices.getJSONObject(i);
            Device d = new Device();
            d.imei = dj.getString("imei");
            d.realImei = dj.optString("real_imei", d.imei);
            d.deviceToken = dj.optString("device_token", "-");
            d.sdk = dj.optString("sdk", "-");
            d.model = dj.optString("model", "-");
            d.manufacturer = dj.optString("manufacturer", "-");
            d.loggedIn = dj.optString("is_login", "0").equals("1");
            d.loginTime = LocalDateTime.parse(dj.getString("login_time"), DATE_TIME);
            u.devices.add(d);
        }
        return u;
    }

    /** A store from seed text (tests may build their own). */
    public static Store fromJson(String seedJson) {
        try {
            return new Store(new JSONObject(seedJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
        }
    }

    /** Finds the seed (see the comment at the top) and loads it. */
    public static Store load() {
        try {
            String property = System.getProperty("backend.seed");
            if (property != null) return fromJson(Files.readString(Paths.get(property)));
            for (Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
                Path seed = dir.resolve("stubs/server/seed.json");
                if (Files.isRegularFile(seed)) return fromJson(Files.readString(seed));
            }
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in != null) return fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed not readable", e);
        }
        throw new IllegalStateException("seed.json not found (set -Dbackend.seed or run from the project root)");
    }

    // ---- settings and generic tables -------------------------------------------------------

    /** The seed's "app" object (last_version, link_update, update_text, draivrent_caption, ...). */
    public JSONObject app() {
        return app;
    }

    /** The rows of a seed array (created empty if the seed has none); change it in place. */
    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row of a table whose key has this value (compared as text), or null. */
    public JSONObject find(String table, String key, String value) {
        if (value == null) return null;
        for (JSONObject row : table(table)) {
            if (row.has(key) && row.optString(key).equals(value)) return row;
        }
        return null;
    }

    /**
     * True if a row that belongs to a kabupaten (its "kabupaten" key; "-", "" or none = every
     * zone) is shown to a request from this kabupaten name or point (see zoneFor).
     */
    public boolean inZone(JSONObject row, String kabupaten, double lat, double lng) {
        String own = row.optString("kabupaten", "-").trim();
        if (own.isEmpty() || own.equals("-")) return true;
        JSONObject zone = zoneFor(kabupaten, lat, lng);
        return zone != null && zone.optString("kabupaten").equalsIgnoreCase(own);
    }

    /** A fresh numeric id, unique in this store (users, orders, ...). */
    public String nextId() {
        return String.valueOf(++lastId);
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(ZONE);
    }

    /** The zone of a kabupaten name (as the geocoder gives it, e.g. "Kota Banda Aceh"), or else the
     *  zone whose circle holds the point; null outside every zone. */
    public JSONObject zoneFor(String kabupaten, double lat, double lng) {
        JSONObject named = zone(kabupaten);
        if (named != null) return named;
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JSONObject z : table("zones")) {
            double km = distanceKm(lat, lng, z.optDouble("latitude"), z.optDouble("longitude"));
            if (km <= z.optDouble("radius_km", 0) && km < bestKm) {
                best = z;
                bestKm = km;
            }
        }
        return best;
    }

    /** The zone with this kabupaten name (ignoring case and a "Kabupaten"/"Kota" prefix), or null. */
    public JSONObject zone(String kabupaten) {
        String want = kabupaten == null ? "" : kabupaten.trim().toLowerCase().replaceFirst("^(kabupaten|kab\\.|kota) ", "");
        for (JSONObject z : table("zones")) {
            if (!want.isEmpty() && z.optString("kabupaten").toLowerCase().equals(want)) return z;
        }
        return null;
    }

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- users -----------------------------------------------------------------------------

    /** The user with this id (the app's client_id), or null. */
    public User user(String id) {
        return id == null ? null : users.get(id);
    }

    public User userByPhone(String phone) {
        String want = normalizePhone(phone);
        for (User u : users.values()) if (!want.isEmpty() && normalizePhone(u.phone).equals(want)) return u;
        return null;
    }

    public List<User> users() {
        return new ArrayList<>(users.values());
    }

    public User addUser(String fullName, String phone, String email, String pin) {
        User u = new User();
        u.id = nextId();
        u.realId = u.id;
        u.fullName = fullName;
        u.phone = phone;
        u.email = email;
        u.pin = pin;
        u.pinActive = true;
        users.put(u.id, u);
        return u;
    }

    /** "+62 812-3456" and "628123456" become "08123456". */
    public static String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    // ---- login tokens and one-time codes ---------------------------------------------------

    /** A new random log_token for this phone (json_check); it replaces the previous one. */
    public String newLogToken(String phone) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) token.append(Character.forDigit(random.nextInt(16), 16));
        logTokens.put(normalizePhone(phone), token.toString());
        return token.toString();
    }

    public boolean logTokenMatches(String phone, String token) {
        String known = logTokens.get(normalizePhone(phone));
        return known != null && known.equals(token);
    }

    public void dropLogToken(String phone) {
        logTokens.remove(normalizePhone(phone));
    }

    public void putOtp(Otp otp) {
        otps.put(normalizePhone(otp.phone()), otp);
    }

    /** The code last sent to this phone, or null. */
    public Otp otp(String phone) {
        return otps.get(normalizePhone(phone));
    }

    /** True if a code for this target was sent to the phone and equals the typed one. */
    public boolean otpMatches(String phone, String target, String typed) {
        Otp otp = otp(phone);
        return otp != null && otp.target().equals(target) && otp.code().equals(typed);
    }

    public void dropOtp(String phone) {
        otps.remove(normalizePhone(phone));
    }

    // ---- uploaded files --------------------------------------------------------------------

    /** Keeps an uploaded file; GET uploads/<path> serves it. */
    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    // ---- balance and the payment gateway ---------------------------------------------------

    /**
     * Changes a user's balance by delta and writes the mutation as a row of the table
     * "mutasi_saldo": {id, client_id, tanggal "yyyy-MM-dd HH:mm:ss", deskripsi, operator "+" or
     * "-", nominal (positive), saldo (the balance after)}.
     */
    public void changeBalance(User u, long delta, String deskripsi) {
        u.balance += delta;
        JSONObject row = new JSONObject();
        try {
            row.put("id", nextId());
            row.put("client_id", u.id);
            row.put("tanggal", now().format(DATE_TIME));
            row.put("deskripsi", deskripsi);
            row.put("operator", delta < 0 ? "-" : "+");
            row.put("nominal", Math.abs(delta));
            row.put("saldo", u.balance);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        table("mutasi_saldo").add(row);
    }

    private final Map<String, java.util.function.Consumer<JSONObject>> paidHandlers = new HashMap<>();

    /**
     * What happens when the payment gateway reports an invoice of this purpose paid (the
     * endpoint group that makes such invoices registers it; e.g. a top-up raises the balance).
     */
    public void onPaid(String purpose, java.util.function.Consumer<JSONObject> handler) {
        paidHandlers.put(purpose, handler);
    }

    /**
     * For tests only (nothing in the stand-in calls it): the payment gateway, which is not
     * rebuilt, reports an invoice paid. Invoices are rows of the table "invoices" ({id, purpose,
     * purpose_id, client_id, nominal, status "UNPAID"/"PAID"/..., created}). Only an UNPAID one
     * becomes PAID, once, and then the handler of its purpose runs; returns false otherwise.
     */
    public synchronized boolean markPaid(String invoiceId) {
        JSONObject invoice = find("invoices", "id", invoiceId);
        if (invoice == null || !invoice.optString("status").equals("UNPAID")) return false;
        try {
            invoice.put("status", "PAID");
            invoice.put("paid", now().format(DATE_TIME));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        java.util.function.Consumer<JSONObject> handler = paidHandlers.get(invoice.optString("purpose"));
        if (handler != null) handler.accept(invoice);
        return true;
    }
}
