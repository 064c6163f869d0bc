/*
 * Stand-in for the maker's content server API (server_url + "/v1"), which can't be had. Serves
 * what ContentStore built from the sample sources. Every path starts with the app's api_key
 * (from the app's app_config.json); another key answers 401. Archives and JSON carry an ETag
 * (SHA-1 of the body); a request whose If-None-Match names it gets 304 and no body.
 *
 *   GET /v1/apps/{app api_key}/content
 *       the app content archive (android_app_content.tar: app configuration with the events
 *       list, app texts, legal texts), as the app bundles it
 *   GET /v1/apps/{app api_key}/permissions
 *       the content permissions; with an X-Session-Token header those of a logged attendee
 *   GET /v1/apps/{app api_key}/events/{event api_key}/content
 *       the whole event: {identifier}.tar holding one {package}.tar per package
 *   GET /v1/apps/{app api_key}/events/{event api_key}/packages[?{package}={installed version}…]
 *       {"event", "packages": [{"name", "version", "etag", "size", "url", "update_available"}]}:
 *       the event's packages; update_available compares the server's version with the version the
 *       query names for the package (true when it names none)
 *   GET /v1/apps/{app api_key}/events/{event api_key}/packages/{package}
 *       one package: {package}.tar holding {package}/config.json, …
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentApi implements HttpHandler {

    public static final String PATH = "/v1/apps/";

    private final ContentStore store;

    public ContentApi(ContentStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
                sendError(exchange, 405, "only GET");
                return;
            }

            String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
            if (path.length < 2 || !path[0].equals(store.appApiKey)) {
                sendError(exchange, 401, "unknown app api_key");
                return;
            }

            if (path.length == 2 && path[1].equals("content")) {
                send(exchange, store.appContent);
            } else if (path.length == 2 && path[1].equals("permissions")) {
                String sessionToken = exchange.getRequestHeaders().getFirst("X-Session-Token");
                boolean attendee = sessionToken != null && !sessionToken.isEmpty();
                send(exchange, attendee ? store.attendeePermissions : store.defaultPermissions);
            } else if (path.length >= 4 && path[1].equals("events")) {
                handleEvent(exchange, store.getEvent(path[2]), path);
            } else {
                sendError(exchange, 404, "no such resource");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendError(exchange, 500, String.valueOf(e));
            } catch (IOException alreadyAnswered) {
                // the answer had started; the client sees it broken off
            }
        } finally {
            exchange.close();
        }
    }

    private void handleEvent(HttpExchange exchange, ContentStore.Event event, String[] path) throws IOException {
        if (event == null) {
            sendError(exchange, 404, "unknown event api_key");
        } else if (path.length == 4 && path[3].equals("content")) {
            send(exchange, event.content);
        } else if (path.length == 4 && path[3].equals("packages")) {
            send(exchange, packagesList(exchange, event));
        } else if (path.length == 5 && path[3].equals("packages") && event.packages.containsKey(path[4])) {
            send(exchange, event.packages.get(path[4]).archive);
        } else {
            sendError(exchange, 404, "no such package");
        }
    }

    private static ContentStore.Blob packagesList(HttpExchange exchange, ContentStore.Event event) {
        Map<String, String> installed = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();

        List<Object> packages = new ArrayList<>();
        for (ContentStore.EventPackage eventPackage : event.packages.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", eventPackage.name);
            entry.put("version", eventPackage.version);
            entry.put("etag", eventPackage.archive.etag);
            entry.put("size", eventPackage.archive.bytes.length);
            entry.put("url", base + "/" + eventPackage.name);
            entry.put("update_available", eventPackage.version > installedVersion(installed.get(eventPackage.name)));
            packages.add(entry);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("event", event.identifier);
        body.put("packages", packages);
        return new ContentStore.Blob(ContentStore.Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** A version the query does not name, or names wrongly, counts as none installed. */
    private static int installedVersion(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /** 304 when If-None-Match names the blob's ETag (or is "*"), else 200 with the body. */
    static void send(HttpExchange exchange, ContentStore.Blob blob) throws IOException {
        send(exchange, blob, 0);
    }

    /**
     * As send, with the body sent at no more than bytesPerSecond (0: at once), in chunks of a
     * sixteenth of it.
     */
    static void send(HttpExchange exchange, ContentStore.Blob blob, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("ETag", blob.etag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String etag : ifNoneMatch.split(",")) {
                String candidate = etag.trim().replaceFirst("^W/", "");
                if (candidate.equals("*") || candidate.equals(blob.etag)) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            }
        }

        exchange.getResponseHeaders().set("Content-Type", blob.contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(blob.bytes.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, blob.bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (bytesPerSecond <= 0) {
                body.write(blob.bytes);
                return;
            }
            int chunk = Math.max(1, bytesPerSecond / 16);
            for (int offset = 0; offset < blob.bytes.length; offset += chunk) {
                if (offset > 0) {
                    try {
                        Thread.sleep(1000L / 16);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted", e);
                    }
                }
                body.write(blob.bytes, offset, Math.min(chunk, blob.bytes.length - offset));
                body.flush();
            }
        }
    }

    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", message);
        byte[] body = ContentStore.Json.write(error).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Token");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
