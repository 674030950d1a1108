/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md §1 and §7), for the
 * tests and the start: the log of an order's chat (chat/save, chat/get) and its photos
 * (user_client/json_upload_chat_img). The messages themselves travel through Firebase
 * (chat_order/<order_id>/...); the app logs each one here, and the backend pushes it to the other
 * side's device_token (recorded in the outbox, type "chat"). Log rows are kept in the table
 * "chat": {order_id, client_id, title, content, sender ("c" = customer, other = driver/partner),
 * time}.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatApi extends Api {

    ChatApi(BackendServer server) {
        super(server);
    }

    @Override
    void register() {
        post("chat/save", this::save);
        post("chat/get", this::get);
        post("user_client/json_upload_chat_img", this::uploadImage);
    }

    private static final String NO_ORDER = "Order tidak ditemukan";

    /** client_id, order_id, title, content, sender, device_token, os → {status, message}. */
    private JSONObject save(Request r) throws JSONException {
        Store.User u = client(r);
        if (u == null) return fail("Akun tidak ditemukan");
        JSONObject o = order(r.str("order_id"));
        if (o == null || !owns(u, o)) return fail(NO_ORDER);
        String content = r.str("content").trim();
        if (content.isEmpty()) return fail("Pesan kosong");
        String title = r.str("title", u.fullName);
        store.table("chat").add(obj("order_id", r.str("order_id"), "client_id", u.id, "title", title,
                "content", content, "sender", r.str("sender", "c"), "os", r.str("os", "-"),
                "time", Store.now().format(Store.DATE_TIME)));
        String token = r.str("device_token", "-");
        if (token.length() > 1) outbox.add(Outbox.PUSH, token, title, content, "chat");
        return ok("message", "-");
    }

    /** client_id, order_id → [{content, sender}], the oldest first. */
    private JSONArray get(Request r) {
        JSONArray rows = new JSONArray();
        Store.User u = client(r);
        JSONObject o = order(r.str("order_id"));
        if (u == null || o == null || !owns(u, o)) return rows;
        for (JSONObject c : store.table("chat")) {
            if (c.optString("order_id").equals(r.str("order_id"))) {
                rows.put(obj("content", c.optString("content"), "sender", c.optString("sender", "c")));
            }
        }
        return rows;
    }

    /** multipart image + order_id → {status, image_path (full URL), message}. */
    private JSONObject uploadImage(Request r) {
        Request.Upload image = r.file("image");
        if (image == null || image.bytes().length == 0) return fail("Gambar tidak ditemukan", "image_path", "-");
        JSONObject o = order(r.str("order_id"));
        if (o == null) return fail(NO_ORDER, "image_path", "-");
        String name = image.fileName().toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String path = "chat_image/" + o.optString("order_id") + "_" + store.nextId() + name;
        store.putFile(path, image.bytes());
        return ok("image_path", server.url() + "uploads/" + path, "message", "-");
    }

    private JSONObject order(String orderId) {
        if (orderId.isEmpty()) return null;
        JSONObject o = store.find("orders", "order_id", orderId);
        return o != null ? o : store.find("orders", "id", orderId);
    }

    private static boolean owns(Store.User u, JSONObject o) {
        String owner = o.optString("client_id");
        return owner.equals(u.id) || owner.equals(u.realId);
    }
}
