/*
 * Stand-in for Amazon SNS (Simple Notification Service), which can't be had here: the calls the
 * app's push registration (push.amazon.PushManager, through the AWS SDK's AmazonSNSClient) makes,
 * in SNS's query protocol: a form-encoded POST of Action=…&Version=2010-03-31&… to /sns/, answered
 * with the XML the SDK's unmarshallers read (errors as <ErrorResponse>). The app's SNS client is
 * pointed here by the amazon_sns_endpoint of the sample app configuration. Requests are taken
 * unsigned (the app has no Cognito pool configured, see unnamed.AwsCredentialsSource).
 *
 *   CreatePlatformEndpoint  PlatformApplicationArn, Token, CustomUserData → EndpointArn; the same
 *                           token of the same application gives its endpoint again
 *   SetEndpointAttributes   EndpointArn, Attributes.entry.N.key/value (Enabled, Token, CustomUserData)
 *   GetEndpointAttributes   EndpointArn → Attributes (Enabled, Token, CustomUserData)
 *   CreateTopic             Name → TopicArn (arn:aws:sns:<region>:<account>:<name>), idempotent
 *   Subscribe               TopicArn, Protocol=application, Endpoint (an endpoint ARN) → SubscriptionArn
 *   Unsubscribe             SubscriptionArn
 *   Publish                 TopicArn or TargetArn, Message (MessageStructure=json: {"GCM":
 *                           "{\"data\":{…}}", "default": …}) → MessageId; what the maker's backend
 *                           calls to send a push, for tries and tests
 *
 * Endpoints, topics and subscriptions are kept for real while the server runs. The platform
 * applications are the one of the app (amazon_sns_app_arn of src/main/assets/app_config.json);
 * region and account of new topics are that application's. A published message goes to each
 * enabled endpoint of the topic (or the target) as FCM data to the endpoint's token: it waits in
 * that token's mailbox until the device fetches it (GET /sns/fcm?token=…, which the device's FCM
 * stand-in stubs.firebase.FirebaseMessagingDevice calls), and, when it carries a "uuid", it joins
 * the push history of the content server (PushMessagesApi.sent). GET /sns/ lists what is kept, as
 * JSON, for a look from a try.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsApi implements HttpHandler {

    public static final String PATH = "/sns/";

    private static final String XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    /** Endpoint ARN → attributes (Token, Enabled, CustomUserData, and its application). */
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    /** Topic ARN → subscription ARN → endpoint ARN. */
    private final Map<String, Map<String, String>> topics = new LinkedHashMap<>();
    /** Token → FCM data messages not yet fetched by the device. */
    private final Map<String, List<Map<String, Object>>> mailboxes = new LinkedHashMap<>();
    private final List<String> applications = new ArrayList<>();
    private final PushMessagesApi history;
    private String regionAndAccount = "eu-central-1:000000000000";

    /** assetsAppConfig: the app's app_config.json (its amazon_sns_app_arn); history may be null. */
    public SnsApi(File assetsAppConfig, PushMessagesApi history) throws IOException {
        this.history = history;
        if (assetsAppConfig.isFile()) {
            Object arn = Json.parseObject(new String(Files.readAllBytes(assetsAppConfig.toPath()), StandardCharsets.UTF_8)).get("amazon_sns_app_arn");
            if (arn instanceof String) {
                addPlatformApplication((String) arn);
            }
        }
    }

    /** A platform application (arn:aws:sns:<region>:<account>:app/GCM/<name>) endpoints can be made in. */
    public synchronized void addPlatformApplication(String arn) {
        applications.add(arn);
        Matcher matcher = Pattern.compile("arn:aws:sns:([^:]+:[^:]+):app/.*").matcher(arn);
        if (matcher.matches()) {
            regionAndAccount = matcher.group(1);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                String rest = exchange.getRequestURI().getPath().substring(PATH.length());
                if (rest.equals("fcm")) {
                    String token = StubHttp.query(exchange).get("token");
                    StubHttp.sendJson(exchange, 200, Json.object("messages", takeMail(token)));
                } else {
                    StubHttp.sendJson(exchange, 200, state());
                }
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                sendError(exchange, 405, "InvalidAction", "Only POST");
                return;
            }
            Map<String, String> form = StubHttp.parseForm(StubHttp.readText(exchange));
            String action = form.getOrDefault("Action", "");
            try {
                String result = answer(action, form);
                if (result == null) {
                    sendError(exchange, 400, "InvalidAction", "The action " + action + " is not valid for this web service.");
                    return;
                }
                StubHttp.send(exchange, 200, "text/xml", response(action, result).getBytes(StandardCharsets.UTF_8));
            } catch (SnsError error) {
                sendError(exchange, error.status, error.code, error.getMessage());
            }
        } finally {
            exchange.close();
        }
    }

    /** The result element's content for the action, or null for an action SNS has not. */
    private synchronized String answer(String action, Map<String, String> form) throws SnsError {
        switch (action) {
            case "CreatePlatformEndpoint":
                return "<EndpointArn>" + createPlatformEndpoint(required(form, "PlatformApplicationArn"), required(form, "Token"), form.get("CustomUserData")) + "</EndpointArn>";
            case "SetEndpointAttributes": {
                Map<String, String> endpoint = endpoint(required(form, "EndpointArn"));
                for (Map.Entry<String, String> attribute : attributes(form).entrySet()) {
                    if (!attribute.getKey().matches("Enabled|Token|CustomUserData")) {
                        throw new SnsError(400, "InvalidParameter", "Invalid parameter: Attributes Reason: Invalid attribute name: " + attribute.getKey());
                    }
                    endpoint.put(attribute.getKey(), attribute.getValue());
                }
                return "";
            }
            case "GetEndpointAttributes": {
                StringBuilder entries = new StringBuilder("<Attributes>");
                for (Map.Entry<String, String> attribute : endpoint(required(form, "EndpointArn")).entrySet()) {
                    if (!attribute.getKey().equals("Application")) {
                        entries.append("<entry><key>").append(xml(attribute.getKey())).append("</key><value>")
                                .append(xml(attribute.getValue())).append("</value></entry>");
                    }
                }
                return entries.append("</Attributes>").toString();
            }
            case "CreateTopic": {
                String name = required(form, "Name");
                if (!name.matches("[A-Za-z0-9_-]{1,256}")) {
                    throw new SnsError(400, "InvalidParameter", "Invalid parameter: Topic Name");
                }
                String arn = "arn:aws:sns:" + regionAndAccount + ":" + name;
                topics.putIfAbsent(arn, new LinkedHashMap<>());
                return "<TopicArn>" + xml(arn) + "</TopicArn>";
            }
            case "Subscribe": {
                Map<String, String> subscriptions = topic(required(form, "TopicArn"));
                if (!"application".equals(form.get("Protocol"))) {
                    throw new SnsError(400, "InvalidParameter", "Invalid parameter: Protocol (only application here)");
                }
                String endpointArn = required(form, "Endpoint");
                endpoint(endpointArn);
                for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
                    if (subscription.getValue().equals(endpointArn)) {
                        return "<SubscriptionArn>" + xml(subscription.getKey()) + "</SubscriptionArn>";
                    }
                }
                String subscriptionArn = form.get("TopicArn") + ":" + UUID.randomUUID();
                subscriptions.put(subscriptionArn, endpointArn);
                return "<SubscriptionArn>" + xml(subscriptionArn) + "</SubscriptionArn>";
            }
            case "Unsubscribe": {
                String subscriptionArn = required(form, "SubscriptionArn");
                for (Map<String, String> subscriptions : topics.values()) {
                    if (subscriptions.remove(subscriptionArn) != null) {
                        return "";
                    }
                }
                throw new SnsError(404, "NotFound", "Subscription does not exist");
            }
            case "Publish":
                return "<MessageId>" + publish(form) + "</MessageId>";
            default:
                return null;
        }
    }

    private String createPlatformEndpoint(String application, String token, String customUserData) throws SnsError {
        if (!applications.contains(application)) {
            throw new SnsError(404, "NotFound", "PlatformApplication does not exist");
        }
        for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet()) {
            if (application.equals(endpoint.getValue().get("Application")) && token.equals(endpoint.getValue().get("Token"))) {
                return endpoint.getKey();
            }
        }
        String arn = application.replaceFirst(":app/", ":endpoint/") + "/" + UUID.randomUUID();
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("Application", application);
        attributes.put("Token", token);
        attributes.put("Enabled", "true");
        if (customUserData != null) {
            attributes.put("CustomUserData", customUserData);
        }
        endpoints.put(arn, attributes);
        return arn;
    }

    @SuppressWarnings("unchecked")
    private String publish(Map<String, String> form) throws SnsError {
        String topicArn = form.get("TopicArn");
        String targetArn = form.get("TargetArn");
        String message = required(form, "Message");
        List<String> to = new ArrayList<>();
        if (topicArn != null) {
            to.addAll(topic(topicArn).values());
        } else if (targetArn != null) {
            endpoint(targetArn);
            to.add(targetArn);
        } else {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: TopicArn or TargetArn");
        }

        Map<String, Object> data;
        if ("json".equals(form.get("MessageStructure"))) {
            Map<String, Object> structure = Json.parseObject(message);
            Object gcm = structure.get("GCM");
            if (gcm == null) {
                data = Json.object("default", structure.get("default"));
            } else {
                data = (Map<String, Object>) Json.parseObject((String) gcm).get("data");
            }
        } else {
            data = Json.object("default", message);
        }

        for (String endpointArn : to) {
            Map<String, String> endpoint = endpoints.get(endpointArn);
            if (endpoint != null && "true".equalsIgnoreCase(endpoint.get("Enabled"))) {
                mailboxes.computeIfAbsent(endpoint.get("Token"), token -> new ArrayList<>()).add(data);
            }
        }
        if (history != null && data != null && data.get("uuid") != null) {
            Map<String, Object> sent = new LinkedHashMap<>(data);
            sent.put(topicArn != null ? "topic_arn" : "endpoint_arn", topicArn != null ? topicArn : targetArn);
            sent.putIfAbsent("date", System.currentTimeMillis());
            if (sent.get("date") instanceof String) {
                sent.put("date", Long.parseLong((String) sent.get("date")));
            }
            history.sent(sent);
        }
        return UUID.randomUUID().toString();
    }

    private synchronized List<Object> takeMail(String token) {
        List<Map<String, Object>> mail = mailboxes.remove(token);
        return mail == null ? new ArrayList<>() : new ArrayList<>(mail);
    }

    /** What is kept: endpoints with their attributes, topics with their subscribed endpoints. */
    public synchronized Map<String, Object> state() {
        Map<String, Object> topicState = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> topic : topics.entrySet()) {
            topicState.put(topic.getKey(), new ArrayList<Object>(topic.getValue().values()));
        }
        return Json.object("endpoints", new LinkedHashMap<String, Object>(endpoints), "topics", topicState);
    }

    private Map<String, String> endpoint(String arn) throws SnsError {
        Map<String, String> endpoint = endpoints.get(arn);
        if (endpoint == null) {
            throw new SnsError(404, "NotFound", "Endpoint does not exist");
        }
        return endpoint;
    }

    private Map<String, String> topic(String arn) throws SnsError {
        Map<String, String> topic = topics.get(arn);
        if (topic == null) {
            throw new SnsError(404, "NotFound", "Topic does not exist");
        }
        return topic;
    }

    private static String required(Map<String, String> form, String name) throws SnsError {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: " + name);
        }
        return value;
    }

    /** Attributes.entry.N.key / Attributes.entry.N.value pairs. */
    private static Map<String, String> attributes(Map<String, String> form) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int n = 1; form.containsKey("Attributes.entry." + n + ".key"); n++) {
            attributes.put(form.get("Attributes.entry." + n + ".key"), form.getOrDefault("Attributes.entry." + n + ".value", ""));
        }
        return attributes;
    }

    private static String response(String action, String result) {
        return "<" + action + "Response xmlns=\"" + XMLNS + "\">"
                + (result.isEmpty() ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</" + action + "Response>";
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        String body = "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>" + xml(code)
                + "</Code><Message>" + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>";
        StubHttp.send(exchange, status, "text/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class SnsError extends Exception {
        final int status;
        final String code;

        SnsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
