/*
 * Stand-in for the maker's private asset server (private_assets_domain), which can't be had. Serves
 * the files ContentStore collected (every file the sample content links there) to requests that
 * carry "Authorization: Token <secret_asset_service_auth_token>" of the app's app_config.json;
 * without it, or with another token, 401. ETag and If-None-Match as in ContentApi.
 *
 *   GET /assets/{path}   e.g. /assets/expo/documents/venue-guide.pdf
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class PrivateAssetsApi implements HttpHandler {

    public static final String PATH = "/assets/";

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

            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.trim().equals("Token " + store.assetsToken)) {
                ContentApi.sendError(exchange, 401, "missing or wrong token");
                return;
            }

            ContentStore.Blob asset = store.assets.get(exchange.getRequestURI().getPath().substring(PATH.length()));
            if (asset == null) {
                ContentApi.sendError(exchange, 404, "no such asset");
                return;
            }
            ContentApi.send(exchange, asset);
        } finally {
            exchange.close();
        }
    }
}
