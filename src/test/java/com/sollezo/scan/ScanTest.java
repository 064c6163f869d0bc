package com.sollezo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;

import com.sollezo.FreshApplication;
import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.ScannerActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.scan.communication.FetchScansListTask;
import com.sollezo.scan.communication.NewScanIDTask;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraFrames;

/**
 * Scanning badges, signed in: the scanner takes a badge the app accepts and refuses any other
 * code; new scans are resolved by the attendee API and the list is fetched from it. The API is a
 * small double of its globit_scans routes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class ScanTest {

    private Context application;
    private ScansServer server;
    private final List<BroadcastEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The device has a back camera.
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        Robolectric.buildActivity(EventsListActivity.class).setup();
        idle();

        server = new ScansServer();
        AppConfigConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_config");
        Field host = AppConfigConfiguration.class.getDeclaredField("networkApiHost");
        host.setAccessible(true);
        host.set(configuration, "http://127.0.0.1:" + server.getPort());
        NetworkingManager.getInstance(application).setSessionToken("session-of-anna");

        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void handleBroadcastEvent(BroadcastEvent event) {
        events.add(event);
    }

    @Test
    public void onlyBadgesOfTheAppAreAccepted() {
        ScansManager scansManager = ScansManager.getInstance(application);
        assertTrue(scansManager.isScanAccepted("sollezo_badge_1001"));
        assertFalse(scansManager.isScanAccepted("https://example.org"));
        assertFalse(scansManager.isScanAccepted("2202-0001"));
        assertFalse(scansManager.isScanAccepted(null));
    }

    @Test
    public void theScannerRefusesAForeignCodeAndStoresTheBadgeItAccepts() throws Exception {
        Intent intent = new Intent(application, ScannerActivity.class)
                .putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        Activity activity = scanner.get();
        waitForCamera(activity);

        assertTrue(CameraFrames.showCode(activity, "not-a-badge"));
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(LocalizationManager.getString("scan_not_accepted"), ShadowToast.getTextOfLatestToast());

        assertTrue(CameraFrames.showCode(activity, "sollezo_badge_1001"));
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("sollezo_badge_1001", shadowOf(activity).getResultIntent().getStringExtra(ScannerActivity.SCANNER_RESULT_KEY));

        Scan scan = ScansQueries.getInstance(application).getScanFromID("sollezo_badge_1001");
        assertNotNull(scan);
        assertNull(scan.getUuid());
        assertEquals("new_contact", scan.getCategory());
    }

    @Test
    public void newScansAreResolvedByTheServerAndTheListIsFetchedWithItsEtag() throws Exception {
        Scan scan = new Scan();
        scan.setScanID("sollezo_badge_1002");
        scan.setScanTimestamp(1_820_910_000_000L);
        ScansQueries.getInstance(application).insertOrUpdateScan(scan);

        new NewScanIDTask(application, Collections.singletonList(scan)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertEquals(NetworkResult.Succeeded, waitForResult(BroadcastEvent.BroadcastEventAction.NEW_SCANS_FINISHED));
        assertEquals("sollezo_badge_1002", server.postedScanIds.get(0));

        Scan resolved = ScansQueries.getInstance(application).getScanFromID("sollezo_badge_1002");
        assertEquals("scan-uuid-1002", resolved.getUuid());
        assertEquals("Chloe", resolved.getFirstName());
        assertEquals("new_contact", resolved.getCategory());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FetchScansListTask(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertEquals(NetworkResult.Succeeded, waitForResult(BroadcastEvent.BroadcastEventAction.LIST_SCANS_FINISHED));
        assertNotNull(ScansQueries.getInstance(application).getScanFromID("sollezo_badge_0900"));
        assertEquals("\"scans-1\"", ScansManager.getInstance(application).getScansListEtag());

        new FetchScansListTask(activity, ScansManager.getInstance(application).getScansListEtag()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertEquals(NetworkResult.Unchanged, waitForResult(BroadcastEvent.BroadcastEventAction.LIST_SCANS_FINISHED));
        assertEquals("session-of-anna", server.lastSessionToken);
    }

    /**
     * The scanner view opens the camera on its own thread and sets its preview up on the main one.
     */
    private static void waitForCamera(Activity activity) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    private NetworkResult waitForResult(BroadcastEvent.BroadcastEventAction action) throws Exception {
        events.clear();
        for (int i = 0; i < 400; i++) {
            idle();
            for (BroadcastEvent event : new ArrayList<>(events)) {
                if (event.getBroadcastEventAction() == action) {
                    return (NetworkResult) event.getBundle().getSerializable("BROADCAST_PARAM");
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + action);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * POST globit_scans resolves the posted badges; GET globit_scans lists the attendee's scans
     * with ETag "scans-1" and answers that ETag with 304.
     */
    private static class ScansServer {
        private final HttpServer httpServer;
        final List<String> postedScanIds = new ArrayList<>();
        volatile String lastSessionToken;

        ScansServer() throws Exception {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpServer.createContext("/v1/networks/", this::handle);
            httpServer.start();
        }

        int getPort() {
            return httpServer.getAddress().getPort();
        }

        void stop() {
            httpServer.stop(0);
        }

        private void handle(HttpExchange exchange) {
            try {
                lastSessionToken = exchange.getRequestHeaders().getFirst("X-Session-Token");
                if (!exchange.getRequestURI().getPath().endsWith("/globit_scans")) {
                    send(exchange, 404, null, "{}");
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    JSONArray posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("scans");
                    JSONArray resolved = new JSONArray();
                    for (int i = 0; i < posted.length(); i++) {
                        String scanId = posted.getJSONObject(i).getString("scan_id");
                        postedScanIds.add(scanId);
                        resolved.put(scanJson(scanId, "scan-uuid-" + scanId.substring(scanId.length() - 4), "Chloe", "Martin",
                                posted.getJSONObject(i).getLong("scan_timestamp")));
                    }
                    send(exchange, 200, null, new JSONObject().put("scans", resolved).toString());
                } else if ("\"scans-1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    send(exchange, 304, "\"scans-1\"", null);
                } else {
                    JSONArray list = new JSONArray()
                            .put(scanJson("sollezo_badge_0900", "scan-uuid-0900", "Ben", "Okafor", 1_820_900_000L))
                            .put(scanJson("sollezo_badge_1002", "scan-uuid-1002", "Chloe", "Martin", 1_820_910_000L));
                    send(exchange, 200, "\"scans-1\"", new JSONObject().put("scans", list).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.close();
            }
        }

        private static JSONObject scanJson(String scanId, String uuid, String firstName, String lastName, long timestamp) throws Exception {
            return new JSONObject().put("scan_id", scanId).put("uuid", uuid).put("scan_timestamp", String.valueOf(timestamp))
                    .put("first_letter", lastName.substring(0, 1)).put("first_name", firstName).put("last_name", lastName)
                    .put("full_name", firstName + " " + lastName).put("company_1", "Acme Robotics");
        }

        private static void send(HttpExchange exchange, int status, String etag, String body) throws Exception {
            if (etag != null) {
                exchange.getResponseHeaders().set("ETag", etag);
            }
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
