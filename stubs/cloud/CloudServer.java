// Stand-in for the home-automation cloud and its auth server, which command real devices and are not
// rebuilt here: a small HTTP server on a free port of 127.0.0.1. It keeps the state of the devices and
// scenes it is told of, accepts only the bearer tokens it knows, refreshes tokens, and records what it
// executed.
package cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer {
    private static final String SCENE_PATH = "/scene/execute/";

    private final HttpServer server;
    private final Map<String, Boolean> deviceOn = new HashMap<>();
    private final Set<String> scenes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final List<String> executed = new ArrayList<>();
    private boolean accessRevoked;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/device/execute", this::executeDevice);
        server.createContext(SCENE_PATH, this::executeScene);
        server.createContext("/connect/token", this::refresh);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addDevice(String id) {
        deviceOn.put(id, false);
    }

    public synchronized void addScene(String id) {
        scenes.add(id);
    }

    public synchronized void addAccessToken(String token) {
        accessTokens.add(token);
    }

    public synchronized void addRefreshToken(String token) {
        refreshTokens.add(token);
    }

    // the cloud refuses every access token from now on, while the auth server still refreshes them
    public synchronized void revokeAccess() {
        accessRevoked = true;
    }

    // "<deviceId> <command>" or "scene <id>", in the order executed
    public synchronized List<String> executed() {
        return new ArrayList<>(executed);
    }

    private synchronized void executeDevice(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            answer(exchange, 401, new JsonObject());
            return;
        }
        JsonObject command = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String deviceId = command.get("deviceId").getAsString();
        int code = command.get("command").getAsInt();
        Boolean on = deviceOn.get(deviceId);
        if (on == null) {
            answer(exchange, 404, new JsonObject());
            return;
        }
        switch (code) {
            case 25: on = !on; break;
            case 12: on = true; break;
            case 13: on = false; break;
            default:
                answer(exchange, 400, new JsonObject());
                return;
        }
        deviceOn.put(deviceId, on);
        executed.add(deviceId + " " + code);
        JsonObject state = new JsonObject();
        state.addProperty("deviceId", deviceId);
        state.addProperty("on", on);
        answer(exchange, 200, state);
    }

    private synchronized void executeScene(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            answer(exchange, 401, new JsonObject());
            return;
        }
        String sceneId = exchange.getRequestURI().getPath().substring(SCENE_PATH.length());
        if (!scenes.contains(sceneId)) {
            answer(exchange, 404, new JsonObject());
            return;
        }
        executed.add("scene " + sceneId);
        JsonObject result = new JsonObject();
        result.addProperty("sceneId", sceneId);
        answer(exchange, 200, result);
    }

    private synchronized void refresh(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.remove(form.get("refresh_token"))) {
            answer(exchange, 400, new JsonObject());
            return;
        }
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", newToken(accessTokens));
        tokens.addProperty("refresh_token", newToken(refreshTokens));
        tokens.addProperty("id_token", UUID.randomUUID().toString());
        tokens.addProperty("expires_in", 3600);
        answer(exchange, 200, tokens);
    }

    private static String newToken(Set<String> known) {
        String token = UUID.randomUUID().toString();
        known.add(token);
        return token;
    }

    private boolean authorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return !accessRevoked && authorization != null && authorization.startsWith("Bearer ")
                && accessTokens.contains(authorization.substring("Bearer ".length()));
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
