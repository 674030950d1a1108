/*
 * Stand-in for the app's backend, written from the app's calls (endpoints.md), for the tests and
 * the start: the base of an endpoint group. A group extends it, registers its handlers in
 * register() and builds its answers with the helpers below.
 */
package standin.backend;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Api {

    protected final BackendServer server;
    protected final Store store;
    protected final Outbox outbox;

    Api(BackendServer server) {
        this.server = server;
        this.store = server.store();
        this.outbox = server.outbox();
    }

    /** Registers this group's endpoints. */
    abstract void register();

    /** An endpoint at this path (no leading or trailing slash); the app POSTs to it. */
    protected void post(String path, BackendServer.Handler handler) {
        server.route(path, handler);
    }

    /** The user named by the request's client_id, or null. */
    protected Store.User client(Request r) {
        return store.user(r.str("client_id"));
    }

    /** A JSON object from key, value, key, value, ... (a null value is sent as "-"). */
    protected static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object v = keysAndValues[i + 1];
                o.put((String) keysAndValues[i], v == null ? "-" : v);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** {status:"true", ...}. */
    protected static JSONObject ok(Object... keysAndValues) {
        JSONObject o = obj(keysAndValues);
        put(o, "status", "true");
        return o;
    }

    /** {status:"false", message, ...}; list every other key the caller reads, too. */
    protected static JSONObject fail(String message, Object... keysAndValues) {
        JSONObject o = obj(keysAndValues);
        put(o, "status", "false");
        put(o, "message", message);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** "1" or "0". */
    protected static String flag(boolean b) {
        return b ? "1" : "0";
    }
}
