package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content server stand-in, built from the sample sources and asked over HTTP as the app asks
 * it: the newer app configuration that lists the unbundled event, ETags and 304, versions
 * compared in the packages list, the newer package of a bundled event, permissions with and
 * without a session, the token check of the private assets, the documents the sample content
 * links, made from their names, and the short link that redirects to a signed address.
 */
public class ContentApiTest {

    private static final String SUMMIT = "5e2bc404-b98a-45dc-8417-59b439b20cc3";
    private static final String FORUM = "9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418";

    private static ContentStore store;
    private static HttpServer server;
    private static String api;

    @BeforeClass
    public static void startServer() throws Exception {
        store = ContentStore.build(new File("src/main/content"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ContentApi.PATH, new ContentApi(store));
        server.createContext(PrivateAssetsApi.PATH, new PrivateAssetsApi(store));
        server.createContext(AssetLinksApi.PATH, new AssetLinksApi(store));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        api = "http://127.0.0.1:" + server.getAddress().getPort() + ContentApi.PATH + store.appApiKey;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void theServerListsAnEventTheAppDoesNotBundle() throws Exception {
        String bundled = new String(Files.readAllBytes(new File("src/main/content/app/android_app_config/config.json").toPath()), StandardCharsets.UTF_8);
        assertFalse(bundled.contains(FORUM));

        Response content = get(api + "/content", null, null);
        assertEquals(200, content.status);
        Map<String, byte[]> files = ContentStore.Tar.read(content.body);
        Map<String, Object> appConfig = ContentStore.Json.object(ContentStore.Json.parse(new String(files.get("android_app_content/android_app_config/config.json"), StandardCharsets.UTF_8)));
        assertEquals(2L, appConfig.get("version"));
        assertTrue(ContentStore.Json.write(appConfig).contains(FORUM));
        assertNotNull(files.get("android_app_content/android_app_config/forum_list.png"));

        Map<String, byte[]> forum = ContentStore.Tar.read(get(api + "/events/" + FORUM + "/content", null, null).body);
        assertEquals(21, forum.size());
        assertNotNull(forum.get("forum/android_data.tar"));
    }

    @Test
    public void aMatchingEtagAnswers304WithoutBody() throws Exception {
        Response first = get(api + "/content", null, null);
        assertEquals(store.appContent.etag, first.etag);

        Response again = get(api + "/content", first.etag, null);
        assertEquals(304, again.status);
        assertEquals(0, again.body.length);

        assertEquals(200, get(api + "/content", "\"an-older-one\"", null).status);
    }

    @Test
    public void thePackagesListComparesTheInstalledVersions() throws Exception {
        String list = new String(get(api + "/events/" + SUMMIT + "/packages?android_data=1&android_menu=1", null, null).body, StandardCharsets.UTF_8);
        Map<String, Object> data = entry(list, "android_data");
        assertEquals(2L, data.get("version"));
        assertEquals(Boolean.TRUE, data.get("update_available"));
        assertEquals(Boolean.FALSE, entry(list, "android_menu").get("update_available"));
        // a package the query does not name is not installed
        assertEquals(Boolean.TRUE, entry(list, "android_general").get("update_available"));

        String upToDate = new String(get(api + "/events/" + SUMMIT + "/packages?android_data=2", null, null).body, StandardCharsets.UTF_8);
        assertEquals(Boolean.FALSE, entry(upToDate, "android_data").get("update_available"));
    }

    @Test
    public void theNewerPackageHoldsTheChangedDatabase() throws Exception {
        Response archive = get(api + "/events/" + SUMMIT + "/packages/android_data", null, null);
        assertEquals(store.getEvent(SUMMIT).packages.get("android_data").archive.etag, archive.etag);

        Map<String, byte[]> files = ContentStore.Tar.read(archive.body);
        assertTrue(new String(files.get("android_data/config.json"), StandardCharsets.UTF_8).contains("\"version\": 2"));
        String database = new String(files.get("android_data/database.sqlite"), StandardCharsets.ISO_8859_1);
        assertTrue(database.startsWith("SQLite format 3"));
        assertTrue(database.contains("Software that Lasts a Lifetime"));
    }

    @Test
    public void wrongKeysAndUnknownThingsAreRefused() throws Exception {
        assertEquals(401, get(api.replace(store.appApiKey, "not-the-app"), null, null).status);
        assertEquals(404, get(api + "/events/not-an-event/content", null, null).status);
        assertEquals(404, get(api + "/events/" + SUMMIT + "/packages/android_nothing", null, null).status);
    }

    @Test
    public void permissionsWithoutAndWithSession() throws Exception {
        String anonymous = new String(get(api + "/permissions", null, null).body, StandardCharsets.UTF_8);
        assertTrue(anonymous.contains("smt-ses-panel"));
        // every event of the app configuration is accessible
        assertTrue(anonymous.contains(FORUM));

        String attendee = new String(get(api + "/permissions", null, "a-session-token").body, StandardCharsets.UTF_8);
        assertFalse(attendee.contains("smt-ses-panel"));
        assertTrue(attendee.contains("menu-products"));
    }

    @Test
    public void privateAssetsNeedTheToken() throws Exception {
        String asset = "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/summit/documents/summit-agenda.pdf";
        assertEquals(401, get(asset, null, null).status);
        assertEquals(401, getWithToken(asset, "wrong").status);

        Response pdf = getWithToken(asset, store.assetsToken);
        assertEquals(200, pdf.status);
        assertTrue(new String(pdf.body, StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        assertEquals(404, getWithToken(asset.replace("summit-agenda", "nothing"), store.assetsToken).status);
    }

    @Test
    public void theServersAppConfigurationIsTheBundledOneWithTheForumAdded() throws Exception {
        Map<String, Object> bundled = ContentStore.Json.object(ContentStore.Json.parse(new String(
                Files.readAllBytes(new File("src/main/content/app/android_app_config/config.json").toPath()), StandardCharsets.UTF_8)));
        Map<String, byte[]> files = ContentStore.Tar.read(get(api + "/content", null, null).body);
        Map<String, Object> served = ContentStore.Json.object(ContentStore.Json.parse(new String(
                files.get("android_app_content/android_app_config/config.json"), StandardCharsets.UTF_8)));

        Map<String, Object> bundledConfig = ContentStore.Json.object(bundled.get("config"));
        Map<String, Object> servedConfig = ContentStore.Json.object(served.get("config"));
        List<Object> servedEvents = ContentStore.Json.array(servedConfig.remove("events"));
        List<Object> bundledEvents = ContentStore.Json.array(bundledConfig.remove("events"));
        // An update of the app content changes nothing but the events list.
        assertEquals(ContentStore.Json.write(bundledConfig), ContentStore.Json.write(servedConfig));
        assertEquals(ContentStore.Json.write(bundledEvents), ContentStore.Json.write(servedEvents.subList(0, bundledEvents.size())));
        assertEquals("forum", ContentStore.Json.object(servedEvents.get(servedEvents.size() - 1)).get("identifier"));
    }

    @Test
    public void theDocumentsOfTheSampleContentAreMadeFromTheirNames() throws Exception {
        String documents = "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/expo/documents/";
        String venueGuide = new String(getWithToken(documents + "venue-guide.pdf", store.assetsToken).body, StandardCharsets.ISO_8859_1);
        assertTrue(venueGuide.startsWith("%PDF-1.4"));
        assertTrue(venueGuide.contains("/Count 3"));
        assertTrue(venueGuide.contains("(venue guide)"));
        assertEquals("image/jpeg", store.assets.get("expo/documents/press-photos.jpg").contentType);
        assertEquals("video/mp4", store.assets.get("expo/documents/expo-trailer.mp4").contentType);

        // The catalogue is large, and sent at the asset server's pace.
        int size = store.assets.get("expo/documents/exhibitor-catalogue.pdf").bytes.length;
        assertTrue(String.valueOf(size), size > 3_000_000);
        HttpURLConnection connection = (HttpURLConnection) new URL(documents + "exhibitor-catalogue.pdf").openConnection();
        connection.setRequestProperty("Authorization", "Token " + store.assetsToken);
        long start = System.nanoTime();
        try (InputStream in = connection.getInputStream()) {
            in.readNBytes(PrivateAssetsApi.BYTES_PER_SECOND / 2);
        }
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300);
    }

    @Test
    public void aShortLinkRedirectsToASignedAddressThatNeedsNoToken() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpURLConnection link = (HttpURLConnection) new URL(base + "/go/expo/documents/press-kit.pdf").openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        String location = link.getHeaderField("Location");
        assertTrue(location, location.startsWith("/assets/expo/documents/press-kit.pdf?expires="));

        Response file = get(base + location, null, null);
        assertEquals(200, file.status);
        assertTrue(new String(file.body, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // A signature of another file, or a changed one, does not open it.
        assertEquals(401, get(base + location.replace("press-kit", "venue-guide"), null, null).status);
        String forged = location.substring(0, location.length() - 1) + (location.endsWith("0") ? "1" : "0");
        assertEquals(401, get(base + forged, null, null).status);
        assertEquals(404, get(base + "/go/expo/documents/nothing.pdf", null, null).status);
    }

    // --- helpers ----------------------------------------------------------------------------

    private static Map<String, Object> entry(String list, String name) {
        List<Object> packages = ContentStore.Json.array(ContentStore.Json.object(ContentStore.Json.parse(list)).get("packages"));
        for (Object item : packages) {
            if (name.equals(ContentStore.Json.object(item).get("name"))) {
                return ContentStore.Json.object(item);
            }
        }
        throw new AssertionError("no package " + name);
    }

    private static final class Response {
        int status;
        String etag;
        byte[] body;
    }

    private static Response getWithToken(String url, String token) throws Exception {
        return request(url, null, null, "Token " + token);
    }

    private static Response get(String url, String ifNoneMatch, String sessionToken) throws Exception {
        return request(url, ifNoneMatch, sessionToken, null);
    }

    private static Response request(String url, String ifNoneMatch, String sessionToken, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (ifNoneMatch != null) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        if (sessionToken != null) {
            connection.setRequestProperty("X-Session-Token", sessionToken);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.etag = connection.getHeaderField("ETag");
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        response.body = in == null ? new byte[0] : in.readAllBytes();
        connection.disconnect();
        return response;
    }
}
