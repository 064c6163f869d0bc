/*
 * Stand-in for the short links of the maker's asset service, which can't be had: a document may
 * link there instead of to the private assets domain, and the link answers with a redirect to a
 * signed address of the file on the asset server (PrivateAssetsApi), which needs no token for ten
 * minutes. No token is asked for here; a path the asset server does not hold answers 404.
 *
 *   GET /go/{path}   302, Location: /assets/{path}?expires=…&signature=…
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class AssetLinksApi implements HttpHandler {

    public static final String PATH = "/go/";

    private static final long VALID_SECONDS = 600;

    private final ContentStore store;

    public AssetLinksApi(ContentStore store) {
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
            if (!store.assets.containsKey(path)) {
                ContentApi.sendError(exchange, 404, "no such link");
                return;
            }
            exchange.getResponseHeaders().set("Location", PrivateAssetsApi.PATH + path + "?" + PrivateAssetsApi.signedQuery(store, path, VALID_SECONDS));
            exchange.sendResponseHeaders(302, -1);
        } finally {
            exchange.close();
        }
    }
}
