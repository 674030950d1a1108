/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §10 and the
 * draivevent screens), for the tests and the start: event/*, the events of a zone, the free
 * reservation with its tickets (event.Event, EventDetail, Ticket) and the purchased tickets of the
 * draivevent screens (EventDashboard, EventInfo, Event_TicketInfo, QRScreen).
 *
 * Tables: "events" {id, nama_event, deskripsi, logo, image (file under event/), kategori, venue,
 * tanggal_event "yyyy-MM-dd HH:mm:ss", tanggal_event_desc, kabupaten ("-" = every zone),
 * register_button_text ("-" = no reservation), register_prompt, note_text, button_yes, button_no,
 * register_done_message, array_level_desc, ticket_message, color, kuota (0 = no limit), packages
 * [{id, package_title, package_price, package_term_condition, package_refund_status}] (none = not
 * sold)}; "event_tickets" (reservations) {id, event_id, client_id, level, note_text, created};
 * "event_bookings" (purchases) {id, client_id, event_id, package_id, quantity, kode, created}.
 * A ticket's code is "<id>::<client_id>" (what its QR holds); a booking's QR image is served at
 * uploads/ticket_qr/<kode>.png, relative to the draivevent image hosts (the backend itself).
 */
package standin.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class EventApi extends Api {

    EventApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("event/json_list", this::list);
        post("event/cek_reservasi", this::cekReservasi);
        post("event/kirim_reservasi", this::kirimReservasi);
        post("event/load_ticket", this::loadTicket);
        post("event/json_list_event", this::listEvent);
        post("event/json_get_event", this::getEvent);
        post("event/json_list_booking", this::listBooking);
        server.prefix("uploads/ticket_qr/", this::qrImage);
    }

    private static final String QR_PATH = "uploads/ticket_qr/";

    // ---- reservation (event.Event, EventDetail, Ticket) ------------------------------------

    /** _kabupaten, latitude, longitude → [EventRow]: the coming events of the caller's zone, soonest first. */
    private JSONArray list(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject e : comingEvents(r)) {
            rows.put(obj("id", e.optString("id"),
                    "nama_event", e.optString("nama_event", "-"),
                    "deskripsi", e.optString("deskripsi", "-"),
                    "logo", e.optString("logo", "default.jpg"),
                    "image", e.optString("image", "default.jpg"),
                    "register_button_text", e.optString("register_button_text", "-"),
                    "register_prompt", e.optString("register_prompt", "-"),
                    "note_text", e.optString("note_text", ""),
                    "button_yes", e.optString("button_yes", "Ya"),
                    "button_no", e.optString("button_no", "Batal"),
                    "register_done_message", e.optString("register_done_message", "-"),
                    "array_level_desc", e.optString("array_level_desc", "")));
        }
        return rows;
    }

    /** event_id, client_id → {status, message}: "true" when the client already holds a ticket of the event. */
    private JSONObject cekReservasi(Request r) {
        String clientId = r.str("client_id"), eventId = r.str("event_id");
        for (JSONObject t : store.table("event_tickets")) {
            if (t.optString("client_id").equals(clientId) && t.optString("event_id").equals(eventId)) {
                return ok("message", "-");
            }
        }
        return fail("-");
    }

    /**
     * event_id, client_id, note_text, array_level_desc (the chosen level or "-") → {status, message,
     * result}: a new ticket; result is every ticket of the client (the app replaces its stored copy
     * with it), message the event's register_done_message.
     */
    private JSONObject kirimReservasi(Request r) {
        Store.User user = client(r);
        if (user == null) return fail("Akun tidak ditemukan", "result", new JSONArray());
        JSONObject event = store.find("events", "id", r.str("event_id"));
        if (event == null || event.optString("register_button_text", "-").equals("-") || isPast(event)) {
            return fail("Pendaftaran event ini sudah ditutup", "result", new JSONArray());
        }
        String note = r.str("note_text", "-").trim();
        if (!event.optString("note_text", "").isEmpty() && note.length() < 3) {
            return fail("Data belum lengkap", "result", new JSONArray());
        }
        String level = "-";
        String levels = event.optString("array_level_desc", "");
        if (!levels.isEmpty()) {
            level = r.str("array_level_desc", "-").trim();
            if (!List.of(levels.split(",")).contains(level)) {
                return fail("Pilih kelas terlebih dahulu", "result", new JSONArray());
            }
        }
        long kuota = event.optLong("kuota", 0);
        if (kuota > 0 && tickets(t -> t.optString("event_id").equals(event.optString("id"))).size() >= kuota) {
            return fail("Mohon maaf, kuota event ini sudah penuh", "result", new JSONArray());
        }
        store.table("event_tickets").add(obj("id", store.nextId(), "event_id", event.optString("id"),
                "client_id", user.id, "level", level, "note_text", note,
                "created", Store.now().format(Store.DATE_TIME)));
        return ok("message", event.optString("register_done_message", "Pendaftaran berhasil"),
                "result", ticketRows(user));
    }

    /** client_id → [TicketRow]: the client's tickets. */
    private JSONArray loadTicket(Request r) {
        Store.User user = client(r);
        return user == null ? new JSONArray() : ticketRows(user);
    }

    /** Every ticket of the user, by event date. */
    private JSONArray ticketRows(Store.User user) {
        List<JSONObject> own = tickets(t -> t.optString("client_id").equals(user.id));
        own.sort(Comparator.comparing(t -> eventOf(t).optString("tanggal_event")));
        JSONArray rows = new JSONArray();
        for (JSONObject t : own) {
            JSONObject e = eventOf(t);
            String level = t.optString("level", "-");
            rows.put(obj("id", t.optString("id"),
                    "client_id", user.id,
                    "nama_event", e.optString("nama_event", "-"),
                    "member", level.equals("-") ? user.fullName : user.fullName + " - " + level,
                    "venue", e.optString("venue", "-"),
                    "tanggal_event", e.optString("tanggal_event", "-"),
                    "tanggal_event_desc", e.optString("tanggal_event_desc", ""),
                    "ticket_message", e.optString("ticket_message", "-"),
                    "color", e.optString("color", "#333333"),
                    "is_expire", flag(isPast(e))));
        }
        return rows;
    }

    private List<JSONObject> tickets(Predicate<JSONObject> which) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : store.table("event_tickets")) if (which.test(t)) found.add(t);
        return found;
    }

    private JSONObject eventOf(JSONObject ticketOrBooking) {
        JSONObject e = store.find("events", "id", ticketOrBooking.optString("event_id"));
        return e == null ? new JSONObject() : e;
    }

    // ---- purchased tickets (draivevent) -----------------------------------------------------

    /**
     * client_id, _kabupaten, latitude, longitude → [{id, event_title, event_location, event_date,
     * per_ticket, event_img, event_category}]: the coming events of the zone that sell tickets.
     */
    private JSONArray listEvent(Request r) {
        JSONArray rows = new JSONArray();
        for (JSONObject e : comingEvents(r)) {
            if (packages(e).length() > 0) rows.put(summary(e));
        }
        return rows;
    }

    /**
     * client_id, event_id → {status, message, result: summary + event_desc, packages, similar (the
     * other coming events of its zone that sell tickets)}.
     */
    private JSONObject getEvent(Request r) {
        JSONObject e = store.find("events", "id", r.str("event_id"));
        if (e == null || packages(e).length() == 0) return fail("Event tidak ditemukan", "result", new JSONObject());
        JSONObject result = summary(e);
        JSONArray packages = new JSONArray();
        for (int i = 0; i < packages(e).length(); i++) {
            JSONObject p = packages(e).optJSONObject(i);
            packages.put(obj("id", p.optString("id"),
                    "package_title", p.optString("package_title", "-"),
                    "package_price", p.optLong("package_price", 0),
                    "package_term_condition", p.optString("package_term_condition", "-"),
                    "package_refund_status", p.optString("package_refund_status", "0")));
        }
        JSONArray similar = new JSONArray();
        for (JSONObject other : store.table("events")) {
            if (other == e || isPast(other) || packages(other).length() == 0) continue;
            String zone = e.optString("kabupaten", "-");
            if (!zone.equals("-") && !store.inZone(other, zone, Double.NaN, Double.NaN)) continue;
            similar.put(summary(other));
        }
        try {
            result.put("event_desc", e.optString("deskripsi", "-"));
            result.put("packages", packages);
            result.put("similar", similar);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return ok("message", "-", "result", result);
    }

    /**
     * client_id → the client's purchases, newest first: the event summary, the package, quantity,
     * total (price × quantity) and ticket_qr (the path of the QR image of its code).
     */
    private JSONArray listBooking(Request r) {
        JSONArray rows = new JSONArray();
        String clientId = r.str("client_id");
        List<JSONObject> bookings = store.table("event_bookings");
        for (int i = bookings.size() - 1; i >= 0; i--) {
            JSONObject b = bookings.get(i);
            if (!b.optString("client_id").equals(clientId)) continue;
            JSONObject e = eventOf(b);
            JSONObject p = packageOf(e, b.optString("package_id"));
            long quantity = b.optLong("quantity", 1), price = p.optLong("package_price", 0);
            JSONObject row = summary(e);
            try {
                row.put("id", b.optString("id"));
                row.put("package_title", p.optString("package_title", "-"));
                row.put("package_refund_status", p.optString("package_refund_status", "0"));
                row.put("package_price", price);
                row.put("package_term_condition", p.optString("package_term_condition", "-"));
                row.put("quantity", quantity);
                row.put("total", price * quantity);
                row.put("ticket_qr", QR_PATH + b.optString("kode") + ".png");
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            rows.put(row);
        }
        return rows;
    }

    /** GET uploads/ticket_qr/<kode>.png: the QR code of a booking's code (PNG), else the placeholder. */
    private Object qrImage(Request r) throws Exception {
        String kode = r.path().substring(QR_PATH.length()).replaceFirst("\\.png$", "");
        if (store.find("event_bookings", "kode", kode) == null) {
            return new BackendServer.Raw("image/png", BackendServer.PLACEHOLDER_PNG);
        }
        BitMatrix matrix = new QRCodeWriter().encode(kode, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new BackendServer.Raw("image/png", png.toByteArray());
    }

    /** The keys every draivevent row shares; event_img is relative to the image host. */
    private static JSONObject summary(JSONObject e) {
        long perTicket = Long.MAX_VALUE;
        JSONArray packages = packages(e);
        for (int i = 0; i < packages.length(); i++) {
            perTicket = Math.min(perTicket, packages.optJSONObject(i).optLong("package_price", 0));
        }
        return obj("id", e.optString("id", "-"),
                "event_title", e.optString("nama_event", "-"),
                "event_location", e.optString("venue", "-"),
                "event_date", e.optString("tanggal_event", "2000-01-01 00:00:00"),
                "per_ticket", packages.length() == 0 ? 0 : perTicket,
                "event_img", "uploads/event/" + e.optString("image", "default.jpg"),
                "event_category", e.optString("kategori", ""));
    }

    private static JSONArray packages(JSONObject e) {
        JSONArray p = e.optJSONArray("packages");
        return p == null ? new JSONArray() : p;
    }

    private static JSONObject packageOf(JSONObject e, String packageId) {
        for (int i = 0; i < packages(e).length(); i++) {
            JSONObject p = packages(e).optJSONObject(i);
            if (p.optString("id").equals(packageId)) return p;
        }
        return new JSONObject();
    }

    // ---- shared --------------------------------------------------------------------------

    /** The events of the request's zone (and of every zone) that have not passed, soonest first. */
    private List<JSONObject> comingEvents(Request r) {
        String kabupaten = r.str("_kabupaten", "-");
        double lat = r.dbl("latitude", Double.NaN), lng = r.dbl("longitude", Double.NaN);
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject e : store.table("events")) {
            if (!isPast(e) && store.inZone(e, kabupaten, lat, lng)) events.add(e);
        }
        events.sort(Comparator.comparing(e -> e.optString("tanggal_event")));
        return events;
    }

    /** True when the event's day is before today. */
    private static boolean isPast(JSONObject e) {
        String day = e.optString("tanggal_event", "2000-01-01");
        String today = Store.now().format(Store.DATE_TIME).substring(0, 10);
        return day.substring(0, Math.min(10, day.length())).compareTo(today) < 0;
    }
}
