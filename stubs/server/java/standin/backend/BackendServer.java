/*
 * Stand-in for the app's backend (API_URL and API_CARE_URL), written from the app's calls as
 * described in /work/shared/endpoints.md, for the tests and the start. It runs on 127.0.0.1 on a
 * free port, keeps its data in memory (Store, loaded from stubs/server/seed.json) and records what
 * the real services would send (SMS, WhatsApp, e-mail, push) in an Outbox.
 *
 * Each group of endpoints is one small class extending Api that registers its handlers
 * (UserClientApi, SmsApi, ...). Every endpoint answers HTTP 200 with JSON; unknown paths get 404.
 * GET uploads/<folder>/<file> (also under care/) serves the uploaded file or a placeholder PNG;
 * GET web_view/<page> serves a small HTML page titled after the page.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** What a handler returns when the answer is not JSON (images, pages). */
    public record Raw(String contentType, byte[] body) {}

    /** An endpoint: gets the parsed request, returns a JSONObject, a JSONArray or a Raw. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An 8x8 light-grey PNG, served for every image that was not uploaded. */
    static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mM4gwMwDC0JAMg9mQGdaa52AAAAAElFTkSuQmCC");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String firebaseUrl;
    private final Store store;
    private final Outbox outbox = new Outbox();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();

    private BackendServer(String firebaseUrl, Store store) throws IOException {
        this.firebaseUrl = firebaseUrl;
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);

        prefix("uploads/", this::image);
        prefix("care/uploads/", this::image);
        prefix("web_view/", this::page);

        new UserClientApi(this).register();
        new SmsApi(this).register();
        new DashboardBannerApi(this).register();
        new SedekahApi(this).register();
        new InvoiceApi(this).register();
        new TransaksiApi(this).register();
        new DeeplinkApi(this).register();
        new MasukanSaranApi(this).register();
        new DriverBlockedApi(this).register();
        new EventApi(this).register();
        new KulinerApi(this).register();
        new DepositApi(this).register();
        new MutasiSaldoApi(this).register();
        new ZonaApi(this).register();
        new VoucherApi(this).register();
        new GoogleApi(this).register();
        new ChatApi(this).register();
        new ServiceApi(this).register();
        new PulsaApi(this).register();
        new CareApi(this).register();
    }

    /** Loads the seed (see Store) and starts serving on 127.0.0.1 on a free port. */
    public static BackendServer start(String firebaseUrl) {
        return start(firebaseUrl, Store.load());
    }

    /** Starts serving the given store (e.g. Store.fromJson of a test's own seed). */
    public static BackendServer start(String firebaseUrl, Store store) {
        try {
            BackendServer server = new BackendServer(firebaseUrl, store);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend could not start", e);
        }
    }

    /** The value for API_URL, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The value for API_CARE_URL. */
    public String careUrl() {
        return url() + "care/";
    }

    /** The Firebase URL given to start(); cek_saldo hands it out as firebase_server. */
    public String firebaseUrl() {
        return firebaseUrl;
    }

    public Store store() {
        return store;
    }

    public Outbox outbox() {
        return outbox;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Registers an endpoint; path without leading or trailing slash, e.g. "user_client/json_check". */
    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Registers a handler for every path starting with the prefix (the longest prefix wins). */
    void prefix(String prefix, Handler handler) {
        prefixRoutes.put(prefix, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Handler handler = routes.get(path);
            if (handler == null) {
                String best = "";
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if (path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                        best = e.getKey();
                        handler = e.getValue();
                    }
                }
            }
            if (handler == null) {
                send(exchange, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            try {
                Request request = Request.parse(exchange, path);
                synchronized (store) {
                    answer = handler.handle(request);
                }
            } catch (Exception e) {
                System.err.println("stand-in backend: " + path + " failed");
                e.printStackTrace();
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (answer instanceof Raw raw) {
                send(exchange, 200, raw.contentType(), raw.body());
            } else if (answer instanceof JSONObject || answer instanceof JSONArray) {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new IllegalStateException(path + " answered " + answer);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** uploads/<folder>/<file>: the uploaded bytes if the store has them, else the placeholder. */
    private Object image(Request request) {
        String path = request.path().replaceFirst("^care/", "").substring("uploads/".length());
        byte[] stored = store.file(path);
        if (stored != null) return new Raw(guessType(path), stored);
        return new Raw("image/png", PLACEHOLDER_PNG);
    }

    private static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    /** web_view/<page>: a small HTML page whose title names the page. */
    private Object page(Request request) {
        String name = request.path().substring("web_view/".length());
        StringBuilder title = new StringBuilder();
        for (String word : name.split("[_/]+")) {
            if (word.isEmpty()) continue;
            if (title.length() > 0) title.append(' ');
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        String body = "<p>Halaman " + escape(title.toString()) + "</p>";
        Store.User user = store.user(request.str("id"));
        if (user != null && name.equals("mutasi_coin")) {
            body += "<p>Koin " + escape(user.fullName) + ": " + user.coin + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title.toString())
                + "</title></head><body><h1>" + escape(title.toString()) + "</h1>" + body + "</body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Runs the stand-in alone: java ... standin.backend.BackendServer [firebaseUrl] */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? args[0] : "http://127.0.0.1:9000/");
        System.out.println("API_URL=" + server.url());
        System.out.println("API_CARE_URL=" + server.careUrl());
        Thread.currentThread().join();
    }
}
