/*
 * Stand-in for the maker's backend (the app's Config.SERVER_URL), for runs and tests here. It keeps action counters,
 * config values and logged errors in memory. Cloud is had only through a verified purchase, and purchase verification
 * (a licence check) always refuses, so no user has Cloud: the cloud service never starts, moving actions to the cloud
 * is refused, and each user's cloud queue and log stay empty.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a JSON API under /api/1.0/ and three small HTML pages from an HttpServer on the loopback
 * address. Each API request body is read as a JSON object, routed by the path after the prefix to
 * handle, and written back by reply. A null from handle becomes a 404, and any thrown exception
 * becomes a 400 with a status/message error body. Because api is synchronized, requests touch
 * counters and errors one at a time, and loggedErrors takes the same lock. Nothing is served until
 * start is called.
 */
public class BackendServer {
    private static final String API = "/api/1.0/";

    private final HttpServer server;
    private final Map<String, Integer> counters = new HashMap<>();
    private final List<JSONObject> errors = new ArrayList<>();

    public BackendServer(int port) {
        try {
            // Binds to loopback only. With port 0 the system picks a free port, which root reads
            // back. A backlog of 0 leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(API, this::api);
        for (String page : new String[]{"terms", "help", "upgrades"}) {
            // The page name is capitalised for the heading, so "terms" gives "Terms".
            server.createContext("/" + page, ex -> reply(ex, 200, "text/html",
                    "<html><body><h1>" + page.substring(0, 1).toUpperCase() + page.substring(1) + "</h1>"
                            + "<p>Served by the local backend stand-in.</p></body></html>"));
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    // Read-only, for tests: each logged error as the JSON the app sent.
    public synchronized List<String> loggedErrors() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : errors) out.add(e.toString());
        return out;
    }

    public String url() {
        return root() + API.substring(0, API.length() - 1);
    }

    private String root() {
        // Reads the bound port, so this is correct even when the constructor was given port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Cutting the prefix turns "/api/1.0/config" into "config". A longer path such as
            // "config/x" matches no case and gets a 404. An empty body is read as {}.
            JSONObject result = handle(ex.getRequestURI().getPath().substring(API.length()),
                    new JSONObject(text.isEmpty() ? "{}" : text));
            if (result == null) {
                code = 404;
                answer = error("Not found");
            } else {
                answer = result.toString();
            }
        } catch (Exception e) {  // JSONException is a checked exception in Android's org.json
            // Malformed JSON, a missing field and an endpoint's own refusal all end here.
            // String.valueOf turns a null message into "null".
            code = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        reply(ex, code, "application/json", answer);
    }

    private static String error(String message) {
        // quote escapes the message so the error body stays valid JSON.
        return "{\"status\":\"error\",\"message\":" + JSONObject.quote(message) + "}";
    }

    // Null answers 404.
    private JSONObject handle(String endpoint, JSONObject body) throws JSONException {
        // Requests without a user act for the device.
        String who = body.optString("user_id").isEmpty() ? "device:" + body.optString("device_id") : body.getString("user_id");
        JSONObject ok = new JSONObject().put("status", "ok");
        switch (endpoint) {
            case "register":
                JSONObject user = body.optJSONObject("user");
                // With no user object the request succeeds. An empty id gives a 400, and so does a
                // missing "id" key, because getString throws.
                if (user != null && user.getString("id").isEmpty()) throw new IllegalArgumentException("User without id");
                return ok;
            case "actions_count":
                // The counter never goes down. If 7 is stored and the app sends 5, it keeps and
                // answers 7; if it sends 9, it stores and answers 9.
                int count = Math.max(counters.getOrDefault(who, 0), body.getInt("count"));
                counters.put(who, count);
                return ok.put("count", count);
            case "config":
                // The page URLs point back at this server's own /terms, /help and /upgrades pages.
                return ok.put("config", new JSONObject()
                        .put("terms_url", root() + "/terms")
                        .put("help_url", root() + "/help")
                        .put("upgrades_url", root() + "/upgrades")
                        .put("actionsLimit", 50)
                        .put("freeAccountsLimit", 1)
                        .put("admob", false)
                        .put("admobFreq", 3)
                        .put("admobAdUnit", ""));
            case "log_error":
                // The body is stored exactly as sent, and none of its fields are checked.
                errors.add(body);
                return ok;
            case "cloud_actions":
                int type = body.getInt("log_type");
                if (type != 0 && type != 1) throw new IllegalArgumentException("Unknown log_type");
                return ok.put("actions", new JSONArray());  // the asking user's own queue or log, empty without Cloud
            case "move_actions":
                throw new IllegalStateException("The Cloud upgrade is needed to use the cloud queue.");
            case "cancel_action":
                // This always gives a 400. A missing identifier also gives a 400, because getInt
                // throws first.
                throw new IllegalArgumentException("No cloud action " + body.getInt("identifier"));
            case "cancel_pending":
                return ok;
            case "cloud_status":
                switch (body.getString("command")) {
                    // Every known command answers running:false.
                    case "start": case "stop": case "check": return ok.put("running", false);  // start needs Cloud
                    default: throw new IllegalArgumentException("Unknown command");
                }
            case "verify_purchase":
                return ok.put("valid", false).put("message", "The purchase could not be verified.");
            default:
                return null;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        // Content-Length counts bytes, not characters, so the length is taken after encoding: "é"
        // is one character but two bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the response body finishes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
