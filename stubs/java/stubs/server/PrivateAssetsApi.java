/*
 * Stand-in for the maker's private asset server (private_assets_domain), which can't be had. Serves
 * the files ContentStore collected (every file the sample content links there) to requests that
 * carry "Authorization: Token <secret_asset_service_auth_token>" of the app's app_config.json, or
 * that come with the signed address a short link of AssetLinksApi redirects to (expires and
 * signature in the query, valid until expires); otherwise 401. ETag and If-None-Match as in
 * ContentApi. Bodies go out at 256 KB/s, as over a fair's busy network: the small files at once,
 * a catalogue of some MB over many seconds.
 *
 *   GET /assets/{path}   e.g. /assets/expo/documents/venue-guide.pdf
 *   GET /assets/{path}?expires={epoch seconds}&signature={see sign}
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PrivateAssetsApi implements HttpHandler {

    public static final String PATH = "/assets/";

    static final int BYTES_PER_SECOND = 256 * 1024;

    private final ContentStore store;

    public PrivateAssetsApi(ContentStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
                ContentApi.sendError(exchange, 405, "only GET");
                return;
            }

            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean tokenValid = authorization != null && authorization.trim().equals("Token " + store.assetsToken);
            if (!tokenValid && !signedAddressValid(path, exchange.getRequestURI().getRawQuery())) {
                ContentApi.sendError(exchange, 401, "missing or wrong token");
                return;
            }

            ContentStore.Blob asset = store.assets.get(path);
            if (asset == null) {
                ContentApi.sendError(exchange, 404, "no such asset");
                return;
            }
            ContentApi.send(exchange, asset, BYTES_PER_SECOND);
        } catch (IOException e) {
            // The client went away (a cancelled download); nothing is left to answer.
        } finally {
            exchange.close();
        }
    }

    /** The query of the signed address of path, valid for the given seconds from now. */
    static String signedQuery(ContentStore store, String path, long validSeconds) {
        long expires = System.currentTimeMillis() / 1000 + validSeconds;
        return "expires=" + expires + "&signature=" + sign(store.assetsToken, path, expires);
    }

    private boolean signedAddressValid(String path, String rawQuery) {
        if (rawQuery == null) {
            return false;
        }
        String expires = null;
        String signature = null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("expires=")) {
                expires = pair.substring("expires=".length());
            } else if (pair.startsWith("signature=")) {
                signature = pair.substring("signature=".length());
            }
        }
        if (expires == null || signature == null || !expires.matches("\\d{1,12}")) {
            return false;
        }
        long expiresAt = Long.parseLong(expires);
        return expiresAt >= System.currentTimeMillis() / 1000
                && MessageDigest.isEqual(sign(store.assetsToken, path, expiresAt).getBytes(StandardCharsets.US_ASCII),
                        signature.getBytes(StandardCharsets.US_ASCII));
    }

    /** HMAC-SHA256 of "path:expires" with the asset service's token, in hex. */
    private static String sign(String token, String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((path + ":" + expires).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
