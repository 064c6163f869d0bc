/*
 * Stand-in for the maker's servers (content and updates, permissions, private assets, and the
 * attendee management API), which can't be had here. One plain HTTP server on this machine; the
 * sample configuration points the app at it by setting (server_url, private_assets_domain,
 * attendee_management.api_host = http://127.0.0.1:8085). Each API is a handler of its own,
 * mounted below by its path prefix (the longest prefix wins).
 */
package stubs.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 8085;

    private final HttpServer server;

    /** contentDir: the folder of sample content sources (src/main/content) the server serves from. */
    public StubServer(int port, File contentDir) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        for (Map.Entry<String, HttpHandler> api : handlers(contentDir).entrySet()) {
            server.createContext(api.getKey(), api.getValue());
        }
    }

    /** The APIs, by path prefix: one handler for each server part. */
    private static Map<String, HttpHandler> handlers(File contentDir) throws Exception {
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        ContentStore content = ContentStore.build(contentDir);
        handlers.put(ContentApi.PATH, new ContentApi(content));
        handlers.put(PrivateAssetsApi.PATH, new PrivateAssetsApi(content));
        handlers.put(AssetLinksApi.PATH, new AssetLinksApi(content));
        handlers.put(PagesApi.PATH, new PagesApi(contentDir));
        PushMessagesApi pushMessages = new PushMessagesApi(contentDir, content.appApiKey);
        handlers.put(pushMessages.getPath(), pushMessages);
        handlers.put(SnsApi.PATH, new SnsApi(new File(contentDir, "../assets/app_config.json"), pushMessages));
        Map<String, HttpHandler> attendeeApis = attendeeApis(contentDir, StubMail.fromSystemProperty());
        handlers.putAll(attendeeApis);
        SignInServicesHandler signInServices = new SignInServicesHandler(((AttendeeApiHandler) attendeeApis.get(AttendeeApiHandler.PREFIX)).getStore());
        handlers.put(SignInServicesHandler.PREFIX, signInServices);
        handlers.put(SignInServicesHandler.CALLBACK_PATH, signInServices);
        return handlers;
    }

    /**
     * The attendee API, its networking and its scans and sync, by path prefix, on the sample
     * attendees of contentDir; the attendee API's mail goes to mail.
     */
    public static Map<String, HttpHandler> attendeeApis(File contentDir, StubMail mail) throws Exception {
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        AttendeeStore attendees = AttendeeStore.load(AttendeeApiHandler.seedFile(contentDir));
        AttendeeApiHandler attendeeApi = new AttendeeApiHandler(attendees, mail);
        handlers.put(AttendeeApiHandler.PREFIX, attendeeApi);
        NetworkingApiHandler networking = new NetworkingApiHandler(attendees, attendeeApi, NetworkingApiHandler.seedFile(contentDir));
        for (String prefix : networking.prefixes()) {
            handlers.put(prefix, networking);
        }
        ScansAndSyncApiHandler scansAndSync = new ScansAndSyncApiHandler(attendees, ScansAndSyncApiHandler.seedFile(contentDir));
        for (String prefix : scansAndSync.prefixes()) {
            handlers.put(prefix, scansAndSync);
        }
        return handlers;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File contentDir = new File(args.length > 1 ? args[1] : "src/main/content");
        StubServer stub = new StubServer(port, contentDir);
        stub.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }
}
