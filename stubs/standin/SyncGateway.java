// Stand-in for the Sync Gateway at https://gateway.example:4982/fobo-ultra: HTTPS on loopback port
// 4982 answering what Couchbase Lite 1.4's pull and push replicators send (_local checkpoints,
// _changes as normal or longpoll feed, _revs_diff, _bulk_docs and PUT with new_edits=false,
// _all_docs with keys, revisions with their history and attachments inline), each request with
// basic auth: a user document's id (the e-mail) and its deviceUuid. Documents live in SyncDatabase.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncGateway {
    static final int PORT = 4982;
    private static final String DB = "/fobo-ultra/";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SyncDatabase database = new SyncDatabase();
    private static HttpsServer server;
    private static ExecutorService executor;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(DB, SyncGateway::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Saves the properties as a new revision of the document, as a write on the server does. */
    public static void put(String id, Map<String, Object> properties) {
        database.put(id, properties);
    }

    /** The document's current properties with _id and _rev; null if it is missing or deleted. */
    public static Map<String, Object> get(String id) {
        return database.get(id);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String user = user(exchange);
            if (user == null) {
                send(exchange, 401, error("Unauthorized", "Invalid login"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(DB.length());
            String method = exchange.getRequestMethod();
            Map<String, Object> params = query(exchange);
            if (path.startsWith("_local/")) {
                checkpoint(exchange, method, path.substring("_local/".length()));
            } else if (path.equals("_changes")) {
                if (method.equals("POST")) {
                    params.putAll(JSON.readValue(exchange.getRequestBody(), Map.class));
                }
                changes(exchange, user, params);
            } else if (path.equals("_revs_diff") && method.equals("POST")) {
                send(exchange, 200, database.revsDiff(JSON.readValue(exchange.getRequestBody(), Map.class)));
            } else if (path.equals("_bulk_docs") && method.equals("POST")) {
                List<Object> results = new ArrayList<>();
                // The body's new_edits field is never read, so every document is stored with the
                // _rev it arrives with, whereas Sync Gateway assigns new revision ids when
                // new_edits is true or absent.
                for (Object doc : (List<?>) JSON.readValue(exchange.getRequestBody(), Map.class).get("docs")) {
                    results.add(save((Map<String, Object>) doc));
                }
                send(exchange, 201, results);
            } else if (path.equals("_all_docs") && method.equals("POST")) {
                List<String> keys = (List<String>) JSON.readValue(exchange.getRequestBody(), Map.class).get("keys");
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("rows", database.currentRevisions(user, keys));
                send(exchange, 200, result);
            } else if (!path.isEmpty() && !path.startsWith("_") && method.equals("GET")) {
                Map<String, Object> revision = database.revision(user, path, (String) params.get("rev"));
                send(exchange, revision == null ? 404 : 200, revision == null ? error("not_found", "missing") : revision);
            } else if (!path.isEmpty() && !path.startsWith("_") && method.equals("PUT")) {
                // Multipart bodies are refused; the replicator then sends the attachments inline.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                // Sync Gateway accepts multipart/related bodies for a PUT that carries
                // attachments; this stub answers 415 to any multipart type instead.
                if (type != null && type.startsWith("multipart/")) {
                    send(exchange, 415, error("Unsupported Media Type", "multipart is not accepted"));
                    return;
                }
                Map<String, Object> doc = JSON.readValue(exchange.getRequestBody(), Map.class);
                doc.put("_id", path);
                send(exchange, 201, save(doc));
            } else {
                send(exchange, 404, error("not_found", "unknown URL"));
            }
        } catch (InterruptedException e) {
            exchange.close();
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, error("Internal Server Error", String.valueOf(e)));
        }
    }

    /** The user of the request's basic auth, if its password is that user's deviceUuid. */
    private static String user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && database.authorized(credentials[0], credentials[1]) ? credentials[0] : null;
    }

    private static Map<String, Object> query(HttpExchange exchange) {
        Map<String, Object> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] field = pair.split("=", 2);
                params.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length == 2 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void checkpoint(HttpExchange exchange, String method, String id) throws IOException {
        if (method.equals("PUT")) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ok", true);
            result.put("id", "_local/" + id);
            result.put("rev", database.putCheckpoint(id, JSON.readValue(exchange.getRequestBody(), Map.class)));
            send(exchange, 201, result);
        } else {
            Map<String, Object> checkpoint = database.checkpoint(id);
            send(exchange, checkpoint == null ? 404 : 200, checkpoint == null ? error("not_found", "missing") : checkpoint);
        }
    }

    /** since, feed=normal|longpoll (longpoll waits up to heartbeat ms for a change), active_only. */
    private static void changes(HttpExchange exchange, String user, Map<String, Object> params)
            throws IOException, InterruptedException {
        long since;
        try {
            since = Long.parseLong(String.valueOf(params.get("since")));
        } catch (NumberFormatException e) {
            since = 0;
        }
        // Here heartbeat is the whole longpoll wait, 30000 ms when absent, after which empty
        // results come back; in Sync Gateway heartbeat only sends keep-alive newlines while the
        // feed goes on waiting for a change.
        long wait = "longpoll".equals(params.get("feed")) ? Long.parseLong(String.valueOf(params.getOrDefault("heartbeat", 30000))) : 0;
        List<Map<String, Object>> rows = database.changes(user, since, "true".equals(String.valueOf(params.get("active_only"))), wait);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("results", rows);
        result.put("last_seq", rows.isEmpty() ? since : rows.get(rows.size() - 1).get("seq"));
        send(exchange, 200, result);
    }

    private static Map<String, Object> save(Map<String, Object> doc) {
        database.insert(doc);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("id", doc.get("_id"));
        result.put("rev", doc.get("_rev"));
        return result;
    }

    private static Map<String, Object> error(String error, String reason) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", error);
        result.put("reason", reason);
        return result;
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
