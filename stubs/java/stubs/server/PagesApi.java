/*
 * Stand-in for the public web pages the sample content links to (an event's website), which can't
 * be had: the HTML files of src/main/content/server/pages, served as they are, without a token, as
 * a web view asks for them.
 *
 *   GET /pages/{path}   e.g. /pages/expo/visitor-service.html
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PagesApi implements HttpHandler {

    public static final String PATH = "/pages/";

    private final File pagesDir;

    /** contentDir: src/main/content, whose server/pages holds the pages. */
    public PagesApi(File contentDir) {
        this.pagesDir = new File(contentDir, "server/pages");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
                ContentApi.sendError(exchange, 405, "only GET");
                return;
            }

            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            File page = new File(pagesDir, path).getCanonicalFile();
            if (!page.toPath().startsWith(pagesDir.getCanonicalFile().toPath()) || !page.isFile()) {
                ContentApi.sendError(exchange, 404, "no such page");
                return;
            }
            ContentApi.send(exchange, new ContentStore.Blob(Files.readAllBytes(page.toPath()), SampleFiles.contentType(path)));
        } finally {
            exchange.close();
        }
    }
}
