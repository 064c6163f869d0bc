/*
 * Calls the sync tasks' doInBackground and onPostExecute directly on the test thread, so each test
 * sees a whole request and its effect on the message database. setUp starts a JDK HttpServer under
 * the app's API-key path, injects its URL into a new AppConfigConfiguration by reflection and adds
 * that to the event manager's configurations. It also saves an endpoint ARN in the preferences and
 * stores push-old as already read and deleted. handle records the URI and If-None-Match header of
 * each history request, always answers with the ETag "history-1", and counts the detail requests
 * for push-new.
 */
package com.sollezo.push.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.inbox.message.MessageManager;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push history download against a small server in the test: messages sent while the app was
 * away reach the inbox, a message the user already read and deleted keeps that state, an unchanged
 * history costs a 304, and a message's details are fetched once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PushHistorySyncTest {

    /**
     * Two messages: push-old matches the one stored in setUp, while push-new is unknown to the app
     * and carries a meglink, a later date and a table image.
     */
    private static final String HISTORY = "{\"push_messages\": ["
            + "{\"uuid\": \"push-old\", \"title\": \"Doors open\", \"message\": \"Hall A opens at 9.\", \"date\": 1819000000000},"
            + "{\"uuid\": \"push-new\", \"title\": \"Keynote moved\", \"message\": \"Now at 10:30 in Hall B.\","
            + " \"meglink\": \"meglink://sessions/s-1\", \"date\": 1819003600000, \"table_image\": \"http://127.0.0.1/k.png\"}"
            + "]}";

    /**
     * The details of push-new add long_text and detail_image to the fields the history already
     * gives.
     */
    private static final String DETAILS = "{\"uuid\": \"push-new\", \"title\": \"Keynote moved\", \"message\": \"Now at 10:30 in Hall B.\","
            + " \"long_text\": \"<p>The opening keynote moves to Hall B, 10:30.</p>\", \"detail_image\": \"http://127.0.0.1/k-big.png\"}";

    private Application context;
    private HttpServer server;
    /**
     * Full request URIs of the history calls in arrival order, so their query strings can be
     * checked.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The If-None-Match value of each history call, null when the header was absent; index i
     * belongs to requests at index i.
     */
    private final List<String> etagsSent = new ArrayList<>();
    /**
     * Counts only requests for the details of push-new.
     */
    private int detailRequests = 0;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String apiKey = ApplicationManager.getInstance(context).getApiKey();
        // Only paths under this API key reach handle; a request built with another key finds no
        // context.
        server.createContext("/v1/apps/" + apiKey + "/push_messages", this::handle);
        server.start();

        // The app configuration points the app at the test server.
        AppConfigConfiguration configuration = new AppConfigConfiguration();
        // The private serverUrl field is set by reflection so that the sync tasks build their URLs
        // with the test server's port.
        Field serverUrl = AppConfigConfiguration.class.getDeclaredField("serverUrl");
        serverUrl.setAccessible(true);
        serverUrl.set(configuration, "http://127.0.0.1:" + server.getAddress().getPort());
        EventsManager.getInstance().getConfigurations().add(configuration);

        // The history request sends this ARN as endpoint_arn; the first test checks its encoded
        // form.
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putString("SHARED_PREFS_KEY_ENDPOINT_ARN", "arn:aws:sns:eu-central-1:000000000000:endpoint/GCM/sample-android/device-1")
                .commit();

        // Seen before, then read and deleted by the user.
        MessageManager.getInstance(context).storeMessage(new Message("push-old", GenericMessage.TYPE_PUSH, 1819000000000L,
                "Doors open", "Hall A opens at 9.", null, true, true, true, null, null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void messagesSentWhileAwayReachTheInboxAndDeletedOnesStayDeleted() {
        SyncDownloadPushMessagesTask task = new SyncDownloadPushMessagesTask(context);
        // Download first, then post-processing, run in the order a background task would run them.
        assertTrue(task.doInBackground());
        task.onPostExecute(true);

        MessageQueries queries = MessageQueries.getInstance(context);
        Message received = queries.getMessageFromUuid("push-new");
        assertNotNull(received);
        assertEquals(GenericMessage.TYPE_PUSH, received.getType());
        assertEquals("Keynote moved", received.getTitle());
        assertEquals("meglink://sessions/s-1", received.getUrl());
        // The date is stored exactly as sent, in the same units.
        assertEquals(1819003600000L, received.getDate());
        assertFalse(received.isRead());
        assertFalse(received.isDeleted());
        // Counted as shown, so a late push of it is not notified again.
        assertTrue(queries.isMessageDisplayed("push-new"));

        assertTrue(queries.isMessageRead("push-old"));
        assertTrue(queries.isMessageDeleted("push-old"));
        // Only push-new is both unread and not deleted, so the badge reads 1; push-old, read and
        // deleted, is not counted.
        assertEquals("1", MessageManager.getInstance(context).getInboxBadgeText(GenericMessage.TYPE_PUSH));

        String request = requests.get(0);
        // The query holds the saved endpoint ARN and the topic ARN URL-encoded, with each colon as
        // %3A.
        assertTrue(request, request.contains("endpoint_arn=arn%3Aaws%3Asns%3Aeu-central-1%3A000000000000%3Aendpoint"));
        assertTrue(request, request.contains("topic_arn=arn%3Aaws%3Asns%3Aeu-central-1%3A000000000000%3Asample-all"));
        // No ETag is known before the first sync, so no If-None-Match header is sent.
        assertNull(etagsSent.get(0));
    }

    @Test
    public void anUnchangedHistoryIsNotDownloadedAgain() {
        new SyncDownloadPushMessagesTask(context).doInBackground();
        // The first sync keeps the ETag "history-1". The second sends it back, handle answers 304
        // with no body, and doInBackground still reports success.
        assertTrue(new SyncDownloadPushMessagesTask(context).doInBackground());

        assertEquals(2, requests.size());
        assertEquals("\"history-1\"", etagsSent.get(1));
    }

    @Test
    public void aServerThatCannotBeReachedFailsTheSync() {
        server.stop(0);
        // An unreachable server makes doInBackground return false instead of throwing.
        assertFalse(new SyncDownloadPushMessagesTask(context).doInBackground());
    }

    @Test
    public void theDetailsOfAMessageAreFetchedOnce() {
        new SyncDownloadPushMessagesTask(context).doInBackground();
        // A one-element array, so the anonymous listener can increment the count.
        final int[] finished = {0};
        AsyncResponse listener = new AsyncResponse() {
            @Override
            public void onAsyncResponseProcessFinish() {
                finished[0]++;
            }

            @Override
            public void processAsyncResponseFinish(String output, String fileName) {
            }
        };

        // false means not forced: details are fetched only when they are not yet known.
        SyncDownloadPushMessageDetailsTask details = new SyncDownloadPushMessageDetailsTask(context, false, "push-new");
        details.setAsyncResponseListener(listener);
        assertTrue(details.doInBackground());
        details.onPostExecute(true);

        Message message = MessageQueries.getInstance(context).getMessageFromUuid("push-new");
        assertEquals("<p>The opening keynote moves to Hall B, 10:30.</p>", message.getLongText());
        assertEquals("http://127.0.0.1/k-big.png", message.getDetailImage());
        // Fetching the details does not mark the message read.
        assertFalse(message.isRead());
        // onPostExecute notifies the listener exactly once.
        assertEquals(1, finished[0]);

        // Known details are not asked for again unless forced.
        assertTrue(new SyncDownloadPushMessageDetailsTask(context, false, "push-new").doInBackground());
        assertEquals(1, detailRequests);
        // Forcing with true makes the request again even though the details are known.
        assertTrue(new SyncDownloadPushMessageDetailsTask(context, true, "push-new").doInBackground());
        assertEquals(2, detailRequests);
    }

    /**
     * Routes on the end of the path: the history list, the details of push-new, or a 404 with an
     * empty JSON object for anything else.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.endsWith("/push_messages")) {
            requests.add(exchange.getRequestURI().toString());
            // getFirst gives null when the header is absent, and that null is what etagsSent
            // records.
            String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
            etagsSent.add(etag);
            // The ETag header is added before the 304 branch, so both kinds of response carry it.
            exchange.getResponseHeaders().add("ETag", "\"history-1\"");
            if ("\"history-1\"".equals(etag)) {
                // Length -1 means no response body; close then ends the exchange without writing
                // anything.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            body = HISTORY.getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/push_messages/push-new")) {
            detailRequests++;
            body = DETAILS.getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The declared length is the byte count of the UTF-8 body, so the client reads a
        // fixed-length response.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
