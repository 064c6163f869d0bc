/*
 * Stand-in for the sign-in services Xing (OAuth 1.0a), LinkedIn and Facebook (OAuth 2.0), and for
 * the maker's sign-in callback page, which can't be had here. Mounted by StubServer under
 * /signin-services/ and /signin; the scribejava API classes in stubs/java/com/github/scribejava/
 * point the app at it.
 *
 * Each service has a plain page that lists its sample accounts (src/main/content/server/
 * attendees.json, "sign_in_services"); choosing one completes the OAuth round trip: the service
 * redirects to the app's callback URL with a code (OAuth 2.0) or a verifier (OAuth 1.0a), and its
 * token endpoint turns that into an access token, which the attendee API (AttendeeApiHandler,
 * POST auth/social) maps back to the account.
 *
 *   POST /signin-services/xing/request_token   GET /signin-services/xing/authorize?oauth_token=
 *   GET  /signin-services/xing/approve         POST /signin-services/xing/access_token
 *   GET  /signin-services/{linkedin|facebook}/authorize?client_id=&redirect_uri=&state=&scope=
 *   GET  /signin-services/{linkedin|facebook}/approve   GET|POST /signin-services/{linkedin|facebook}/token
 *   GET  /signin?...   the callback page: sends the browser on to the app's link
 *                      {scheme}://networking/{redirectScreen}?service=...&code=...&state=...
 *
 * The app builds its callback URL with Uri.Builder.authority(), which percent-encodes a port
 * ("127.0.0.1%3A8085%2Fsignin"); the services' stand-ins decode it (StubHttp.normalizeRedirectUri).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.server.AttendeeStore.Grant;
import stubs.server.AttendeeStore.SignInAccount;

/**
 * Plays the sign-in services for the app. The handle method serializes every request on the shared
 * store and answers the callback path itself. It sends other paths by service to an OAuth 1.0a
 * flow (xing) or an OAuth 2.0 flow (linkedin, facebook). Both flows keep their tokens and codes in
 * the store's maps, so their steps must come in order: a request token or authorization code is
 * accepted only after the account page's approve step has recorded it. Each is removed when it is
 * exchanged for an access token.
 */
public class SignInServicesHandler implements HttpHandler {

    public static final String PREFIX = "/signin-services/";
    public static final String CALLBACK_PATH = "/signin";

    private static final Map<String, String> SERVICE_NAMES = new LinkedHashMap<>();

    static {
        SERVICE_NAMES.put("xing", "XING");
        SERVICE_NAMES.put("linkedin", "LinkedIn");
        SERVICE_NAMES.put("facebook", "Facebook");
    }

    private final AttendeeStore store;

    public SignInServicesHandler(AttendeeStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = StubHttp.readBody(exchange);
            synchronized (store) {
                if (path.equals(CALLBACK_PATH) || path.equals(CALLBACK_PATH + "/")) {
                    callback(exchange);
                    return;
                }
                if (!path.startsWith(PREFIX)) {
                    StubHttp.sendError(exchange, 404, "not_found", "Unknown path.");
                    return;
                }
                String[] parts = path.substring(PREFIX.length()).split("/");
                String service = parts[0].toLowerCase(Locale.US);
                String step = parts.length > 1 ? parts[1] : "";
                if (!SERVICE_NAMES.containsKey(service)) {
                    StubHttp.sendError(exchange, 404, "not_found", "Unknown sign-in service.");
                    return;
                }
                Map<String, String> parameters = StubHttp.query(exchange);
                parameters.putAll(StubHttp.parseForm(new String(body, StandardCharsets.UTF_8)));
                if (service.equals("xing")) {
                    oauth1(exchange, step, parameters);
                } else {
                    oauth2(exchange, service, step, parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                StubHttp.sendError(exchange, 500, "server_error", "The server failed: " + e);
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    // --- OAuth 1.0a (Xing) ---------------------------------------------------------------------

    private void oauth1(HttpExchange exchange, String step, Map<String, String> parameters) throws IOException {
        // the OAuth parameters travel in the Authorization header (scribejava's default)
        parameters.putAll(oauthHeader(StubHttp.header(exchange, "Authorization")));

        switch (step) {
            case "request_token": {
                String callback = parameters.get("oauth_callback");
                if (callback == null || callback.isEmpty()) {
                    StubHttp.sendText(exchange, 400, "text/plain", "oauth_problem=parameter_absent&oauth_parameters_absent=oauth_callback");
                    return;
                }
                String token = AttendeeStore.randomToken();
                String secret = AttendeeStore.randomToken();
                store.requestTokens.put(token, new String[]{secret, callback, null});
                StubHttp.sendText(exchange, 200, "application/x-www-form-urlencoded",
                        "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
                return;
            }
            case "authorize": {
                String token = parameters.get("oauth_token");
                if (token == null || !store.requestTokens.containsKey(token)) {
                    StubHttp.sendHtml(exchange, 400, "XING", "<p>This sign-in request is not valid (any more).</p>");
                    return;
                }
                Map<String, String> approve = new LinkedHashMap<>();
                approve.put("oauth_token", token);
                accountsPage(exchange, "xing", approve);
                return;
            }
            case "approve": {
                String token = parameters.get("oauth_token");
                String[] requestToken = token == null ? null : store.requestTokens.get(token);
                if (requestToken == null) {
                    StubHttp.sendHtml(exchange, 400, "XING", "<p>This sign-in request is not valid (any more).</p>");
                    return;
                }
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("oauth_token", token);
                String accountId = parameters.get("account");
                if (accountId == null || account("xing", accountId) == null) {
                    answer.put("denied", token);
                } else {
                    requestToken[2] = AttendeeStore.randomToken();
                    store.approvedRequestTokens.put(token, accountId);
                    answer.put("oauth_verifier", requestToken[2]);
                }
                StubHttp.redirect(exchange, StubHttp.addQuery(StubHttp.normalizeRedirectUri(requestToken[1]), answer));
                return;
            }
            // In OAuth 1.0a every request to the service carries an oauth_signature made with the
            // consumer and token secrets, and the service verifies it. This stub never checks a
            // signature or the consumer key; it compares only the token and the verifier.
            case "access_token": {
                String token = parameters.get("oauth_token");
                String[] requestToken = token == null ? null : store.requestTokens.get(token);
                String accountId = token == null ? null : store.approvedRequestTokens.get(token);
                if (requestToken == null || accountId == null || requestToken[2] == null
                        || !requestToken[2].equals(parameters.get("oauth_verifier"))) {
                    StubHttp.sendText(exchange, 401, "text/plain", "oauth_problem=token_rejected");
                    return;
                }
                store.requestTokens.remove(token);
                store.approvedRequestTokens.remove(token);
                Grant grant = new Grant();
                grant.service = "xing";
                grant.accountId = accountId;
                grant.tokenSecret = AttendeeStore.randomToken();
                String accessToken = AttendeeStore.randomToken();
                store.accessTokens.put(accessToken, grant);
                StubHttp.sendText(exchange, 200, "application/x-www-form-urlencoded",
                        "oauth_token=" + accessToken + "&oauth_token_secret=" + grant.tokenSecret);
                return;
            }
            default:
                StubHttp.sendError(exchange, 404, "not_found", "Unknown XING step.");
        }
    }

    /** The parameters of an "Authorization: OAuth a="1", b="2"" header, decoded. */
    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (header == null || !header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return parameters;
        }
        for (String pair : header.substring(6).split(",")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String name = pair.substring(0, equals).trim();
            String value = pair.substring(equals + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            parameters.put(StubHttp.decode(name), StubHttp.decode(value));
        }
        return parameters;
    }

    // --- OAuth 2.0 (LinkedIn, Facebook) --------------------------------------------------------

    private void oauth2(HttpExchange exchange, String service, String step, Map<String, String> parameters) throws IOException {
        switch (step) {
            // An OAuth 2.0 service checks the client_id and matches redirect_uri against the
            // client's registered URIs before it shows its sign-in page. This stub accepts any
            // client_id, scope and response_type, and any redirect_uri that is present.
            case "authorize": {
                if (parameters.get("redirect_uri") == null) {
                    StubHttp.sendHtml(exchange, 400, SERVICE_NAMES.get(service), "<p>The redirect_uri is missing.</p>");
                    return;
                }
                Map<String, String> approve = new LinkedHashMap<>();
                approve.put("redirect_uri", parameters.get("redirect_uri"));
                approve.put("state", parameters.get("state"));
                accountsPage(exchange, service, approve);
                return;
            }
            case "approve": {
                String redirectUri = StubHttp.normalizeRedirectUri(parameters.get("redirect_uri"));
                if (redirectUri == null) {
                    StubHttp.sendHtml(exchange, 400, SERVICE_NAMES.get(service), "<p>The redirect_uri is missing.</p>");
                    return;
                }
                Map<String, String> answer = new LinkedHashMap<>();
                String accountId = parameters.get("account");
                if (accountId == null || account(service, accountId) == null) {
                    answer.put("error", "access_denied");
                } else {
                    Grant grant = new Grant();
                    grant.service = service;
                    grant.accountId = accountId;
                    grant.redirectUri = redirectUri;
                    String code = AttendeeStore.randomToken();
                    store.authorizationCodes.put(code, grant);
                    answer.put("code", code);
                }
                answer.put("state", parameters.get("state"));
                StubHttp.redirect(exchange, StubHttp.addQuery(redirectUri, answer));
                return;
            }
            case "token": {
                // In OAuth 2.0 the token endpoint authenticates the client. When the authorization
                // request carried a redirect_uri, it also rejects a code presented with a
                // different one. This stub checks only that the code exists and belongs to this
                // service. It ignores client_id, client_secret and redirect_uri, although the
                // grant keeps redirectUri.
                Grant grant = store.authorizationCodes.get(parameters.get("code"));
                if (grant == null || !service.equals(grant.service)) {
                    StubHttp.sendJson(exchange, 400, Json.object("error", "invalid_grant", "error_description", "Unknown or used code."));
                    return;
                }
                store.authorizationCodes.remove(parameters.get("code"));
                String accessToken = AttendeeStore.randomToken();
                store.accessTokens.put(accessToken, grant);
                StubHttp.sendJson(exchange, 200, Json.object("access_token", accessToken, "token_type", "bearer", "expires_in", 3600));
                return;
            }
            default:
                StubHttp.sendError(exchange, 404, "not_found", "Unknown step.");
        }
    }

    private SignInAccount account(String service, String accountId) {
        Map<String, SignInAccount> accounts = store.signInAccounts.get(service);
        return accounts == null ? null : accounts.get(accountId);
    }

    /** The service's sign-in page: one link per sample account, and one to cancel. */
    private void accountsPage(HttpExchange exchange, String service, Map<String, String> approveParameters) throws IOException {
        String approve = PREFIX + service + "/approve";
        StringBuilder page = new StringBuilder("<p>Sign in to continue to the app.</p><ul>");
        Map<String, SignInAccount> accounts = store.signInAccounts.getOrDefault(service, new LinkedHashMap<>());
        for (SignInAccount account : accounts.values()) {
            Map<String, String> parameters = new LinkedHashMap<>(approveParameters);
            parameters.put("account", account.id);
            page.append("<li><a href=\"").append(StubHttp.html(StubHttp.addQuery(approve, parameters))).append("\">Continue as ")
                    .append(StubHttp.html(account.firstName + " " + account.lastName)).append("</a> (")
                    .append(StubHttp.html(account.email)).append(")</li>");
        }
        page.append("</ul><p><a href=\"").append(StubHttp.html(StubHttp.addQuery(approve, approveParameters))).append("\">Cancel</a></p>");
        StubHttp.sendHtml(exchange, 200, "Sign in with " + SERVICE_NAMES.get(service), page.toString());
    }

    // --- the callback page ---------------------------------------------------------------------

    /**
     * Sends the browser on to the app. The app's values come as query parameters (Xing, LinkedIn,
     * Sollezo) or inside the JSON state (Facebook).
     */
    private void callback(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = StubHttp.query(exchange);
        String state = parameters.get("state");
        if (state != null && state.trim().startsWith("{")) {
            Map<String, Object> stateJson = Json.parseObject(state);
            for (String name : new String[]{"scheme", "EVENT_IDENTIFIER", "redirectScreen", "REDIRECT_MEGLINK", "service"}) {
                if (parameters.get(name) == null && Json.string(stateJson, name) != null) {
                    parameters.put(name, Json.string(stateJson, name));
                }
            }
        }

        String scheme = parameters.getOrDefault("scheme", "meglink");
        if (scheme == null || scheme.isEmpty()) {
            scheme = "meglink";
        }
        String redirectScreen = parameters.get("redirectScreen");
        if (redirectScreen == null || redirectScreen.isEmpty()) {
            redirectScreen = "login";
        }

        StringBuilder link = new StringBuilder(scheme).append("://networking/").append(redirectScreen);
        char separator = '?';
        for (String name : new String[]{"service", "redirectScreen", "EVENT_IDENTIFIER", "REDIRECT_MEGLINK",
                "code", "state", "oauth_token", "oauth_verifier", "error"}) {
            String value = name.equals("redirectScreen") ? redirectScreen : parameters.get(name);
            if (value == null || value.isEmpty() || value.equals("null")) {
                continue;
            }
            // the redirect meglink goes back percent-encoded, as the app put it in its callback URL
            link.append(separator).append(name).append('=').append(name.equals("REDIRECT_MEGLINK") ? StubHttp.encode(value) : StubHttp.encodeForAppLink(value));
            separator = '&';
        }
        StubHttp.redirect(exchange, link.toString());
    }
}
