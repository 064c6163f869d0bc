/*
 * Stand-in for the push-message history of the maker's content server (server_url + "/v1"), which
 * can't be had: the messages sent to the app's SNS topics and endpoints, kept so that a device
 * gets those it missed while away. It holds the messages of src/main/content/server/
 * push_messages.json (each with the topic or endpoint ARN it was sent to) and those sent while it
 * runs (sent(…)).
 *
 *   GET /v1/apps/{app api_key}/push_messages?endpoint_arn=…&topic_arn=…&topic_arn=…
 *       {"push_messages": [{"uuid", "title", "message", "meglink", "event_uuid", "date",
 *       "table_image"}, …]}: the messages sent to that endpoint or one of those topics, oldest
 *       first, with an ETag; If-None-Match naming it gets 304
 *   GET /v1/apps/{app api_key}/push_messages/{uuid}
 *       one message with its details ("long_text", "detail_image")
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushMessagesApi implements HttpHandler {

    /** The fields of a message in the history list; the details add the others. */
    private static final String[] LIST_FIELDS = {"uuid", "title", "message", "meglink", "event_uuid", "date", "table_image"};

    private final String path;
    private final List<Map<String, Object>> messages = new ArrayList<>();

    /** contentDir: src/main/content, whose server/push_messages.json holds the messages sent before. */
    @SuppressWarnings("unchecked")
    public PushMessagesApi(File contentDir, String appApiKey) throws IOException {
        this.path = ContentApi.PATH + appApiKey + "/push_messages";
        File seed = new File(contentDir, "server/push_messages.json");
        if (seed.isFile()) {
            Map<String, Object> root = Json.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            for (Object message : (List<Object>) root.get("push_messages")) {
                messages.add((Map<String, Object>) message);
            }
        }
    }

    public String getPath() {
        return path;
    }

    /** Keeps a message sent to a topic or an endpoint (its "topic_arn" or "endpoint_arn"). */
    public synchronized void sent(Map<String, Object> message) {
        messages.add(new LinkedHashMap<>(message));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                StubHttp.sendError(exchange, 405, "method_not_allowed", "only GET");
                return;
            }
            String rest = exchange.getRequestURI().getPath().substring(path.length());
            if (rest.isEmpty() || rest.equals("/")) {
                sendHistory(exchange);
            } else {
                sendDetails(exchange, rest.substring(1));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendHistory(HttpExchange exchange) throws IOException {
        String endpoint = null;
        Set<String> topics = new HashSet<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String name = StubHttp.decode(pair.substring(0, equals));
            String value = StubHttp.decode(pair.substring(equals + 1));
            if (name.equals("endpoint_arn")) {
                endpoint = value;
            } else if (name.equals("topic_arn")) {
                topics.add(value);
            }
        }

        List<Object> sentHere = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Object> message : messages) {
                boolean toEndpoint = endpoint != null && endpoint.equals(message.get("endpoint_arn"));
                if (toEndpoint || topics.contains(message.get("topic_arn"))) {
                    Map<String, Object> listed = new LinkedHashMap<>();
                    for (String field : LIST_FIELDS) {
                        if (message.get(field) != null) {
                            listed.put(field, message.get(field));
                        }
                    }
                    sentHere.add(listed);
                }
            }
        }
        sentHere.sort((a, b) -> Long.compare(date(a), date(b)));

        byte[] body = Json.write(Json.object("push_messages", sentHere)).getBytes(StandardCharsets.UTF_8);
        String etag = ContentStore.etagOf(body);
        String ifNoneMatch = StubHttp.header(exchange, "If-None-Match");
        if (etag.equals(ifNoneMatch)) {
            StubHttp.sendEmpty(exchange, 304, etag);
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        StubHttp.send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private void sendDetails(HttpExchange exchange, String uuid) throws IOException {
        Map<String, Object> found = null;
        synchronized (this) {
            for (Map<String, Object> message : messages) {
                if (uuid.equals(message.get("uuid"))) {
                    found = new LinkedHashMap<>(message);
                }
            }
        }
        if (found == null) {
            StubHttp.sendError(exchange, 404, "not_found", "no such push message");
            return;
        }
        found.remove("topic_arn");
        found.remove("endpoint_arn");
        StubHttp.sendJson(exchange, 200, found);
    }

    private static long date(Object message) {
        Object date = ((Map<?, ?>) message).get("date");
        return date instanceof Number ? ((Number) date).longValue() : 0;
    }
}
