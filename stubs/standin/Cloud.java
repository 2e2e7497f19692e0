package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's REST cloud, HTTPS on loopback with the key of res/raw/fobocloud:
 * port 8002 (gateway.example) serves the login POST /user/login and the positions POST /gps/log,
 * port 443 (api.vendor.example) the sensor readings POST /midget/ultra-sensor. A login creates or
 * updates the account's user document in the Sync Gateway stand-in. Readings and positions are
 * kept in memory, in arrival order.
 */
public class Cloud {
    /** The sensor readings received, one form (field → value) each. */
    public static final List<Map<String, String>> readings = new CopyOnWriteArrayList<>();
    /** The positions received. */
    public static final List<JSONObject> positions = new CopyOnWriteArrayList<>();

    private static final Map<String, String> secretKeys = new ConcurrentHashMap<>();
    private static HttpsServer gateway, api;

    public static synchronized void start() throws Exception {
        if (gateway != null) {
            return;
        }
        gateway = server(8002);
        gateway.createContext("/user/login", Cloud::login);
        gateway.createContext("/gps/log", Cloud::position);
        api = server(443);
        api.createContext("/midget/ultra-sensor", Cloud::reading);
        gateway.start();
        api.start();
    }

    public static synchronized void stop() {
        if (gateway != null) {
            gateway.stop(0);
            api.stop(0);
            gateway = api = null;
        }
    }

    private static HttpsServer server(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        // A thread per exchange: its handshake and request read block, so one idle client stalls
        // no other.
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /**
     * Body {"email": …}. 401 or 403 while the account waits for activation or reactivation;
     * otherwise the user document gets a fresh deviceUuid (other fields kept) and the answer
     * carries it with the account's secretKey, and isAgree when the document has it.
     */
    private static void login(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            String email = new JSONObject(body(exchange)).getString("email");
            Map<String, Object> user = SyncGateway.get(email);
            Object status = user == null ? null : user.get("status");
            if ("pendingactivation".equals(status)) {
                code = 401;
            } else if ("pendingreactivation".equals(status)) {
                code = 403;
            } else {
                user = user == null ? new HashMap<>() : new HashMap<>(user);
                user.put("type", "user");
                user.put("deviceUuid", UUID.randomUUID().toString());
                SyncGateway.put(email, user);
                answer.put("email", email);
                answer.put("deviceUuid", user.get("deviceUuid"));
                answer.put("secretKey", secretKeys.computeIfAbsent(email, k -> UUID.randomUUID().toString().replace("-", "")));
                if (user.containsKey("isAgree")) {
                    answer.put("isAgree", user.get("isAgree"));
                }
            }
        } catch (JSONException e) {
            code = 400;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        send(exchange, code, answer.toString());
    }

    /** Body: a JSON object, kept and sent back. */
    private static void position(HttpExchange exchange) throws IOException {
        try {
            JSONObject position = new JSONObject(body(exchange));
            positions.add(position);
            send(exchange, 200, position.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{}");
        }
    }

    /** Body: a form (application/x-www-form-urlencoded), kept. */
    private static void reading(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        readings.add(form);
        send(exchange, 200, "{}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
