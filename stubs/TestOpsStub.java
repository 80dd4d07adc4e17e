/*
 * Stand-in for the outside servers that the agent talks to, for tests and local runs only: the
 * TestOps service (build start, events, batch) and the Automate hub (a W3C WebDriver endpoint under
 * /wd/hub that opens no browser). JDK only. Run: java stubs/TestOpsStub.java <port>
 * Each request that it accepts is printed as one line: method, path, body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TestOpsStub {

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/", TestOpsStub::testOps);
        server.createContext("/wd/hub/", TestOpsStub::hub);
        server.start();
        System.out.println("listening on " + args[0]);
    }

    private static void testOps(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if(path.equals("/api/v1/builds") && authorization.startsWith("Basic ")) {
            String jwt = UUID.randomUUID().toString();
            tokens.add(jwt);
            accept(exchange, body, 200, "{\"jwt\":\"" + jwt + "\",\"build_hashed_id\":\"" + UUID.randomUUID() + "\"}");
        } else if((path.equals("/api/v1/event") || path.equals("/api/v1/batch")) && tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            accept(exchange, body, 200, "{\"success\":true}");
        } else {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
        }
    }

    private static void hub(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/wd/hub/", "").split("/");
        String method = exchange.getRequestMethod();
        if(method.equals("POST") && path.length == 1 && path[0].equals("session")) {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.add(sessionId);
            // The stub echoes the requested capabilities, taking alwaysMatch or else the first
            // firstMatch entry, and starts no browser. A W3C remote end instead merges the two and
            // reports the capabilities of the session it created.
            String capabilities = body.contains("alwaysMatch") ? objectAfter(body, "alwaysMatch") : objectAfter(body, "firstMatch");
            accept(exchange, body, 200, "{\"value\":{\"sessionId\":\"" + sessionId + "\",\"capabilities\":" + (capabilities == null ? "{}" : capabilities) + "}}");
        } else if(path.length < 2 || !path[0].equals("session") || !sessions.contains(path[1])) {
            respond(exchange, 404, "{\"value\":{\"error\":\"invalid session id\",\"message\":\"no such session\",\"stacktrace\":\"\"}}");
        } else {
            if(method.equals("DELETE") && path.length == 2) sessions.remove(path[1]);
            // Every command on a known session gets a null value here, so executeScript returns
            // null. A W3C remote end would return the script's result.
            accept(exchange, body, 200, "{\"value\":null}");
        }
    }

    /* Returns the JSON object that stands after "key": in json, or null. */
    private static String objectAfter(String json, String key) {
        int start = json.indexOf("\"" + key + "\"");
        start = start < 0 ? -1 : json.indexOf('{', start);
        if(start < 0) return null;
        boolean inString = false;
        for(int i = start, depth = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if(inString) {
                if(c == '\\') i++;
                else if(c == '"') inString = false;
            } else if(c == '"') inString = true;
            else if(c == '{') depth++;
            else if(c == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    private static void accept(HttpExchange exchange, String body, int status, String response) throws IOException {
        synchronized (System.out) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.replace("\n", "\\n"));
        }
        respond(exchange, status, response);
    }

    private static void respond(HttpExchange exchange, int status, String response) throws IOException {
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
