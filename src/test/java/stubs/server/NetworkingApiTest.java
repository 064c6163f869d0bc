package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The networking part of the attendee API stand-in, asked over HTTP as the app asks it: the
 * attendee list by sections, tags, availability, and meetings from the request to the answer,
 * with the rules of their states.
 */
public class NetworkingApiTest {

    private static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";
    private static final String EVENT = "27b6905e-d6df-49ef-a028-de09a420bc45";
    private static final String INGRID = "b1b2c3d4-0001-4b00-8000-000000000001";
    private static final String MARCO = "b1b2c3d4-0002-4b00-8000-000000000002";
    private static final String PRIYA = "b1b2c3d4-0003-4b00-8000-000000000003";
    private static final String JAN = "b1b2c3d4-0004-4b00-8000-000000000004";
    private static final String ELENA = "b1b2c3d4-0005-4b00-8000-000000000005";
    /** 2027-09-14 10:00 in Berlin, the first meeting time of the sample event. */
    private static final long FIRST_SLOT = 1820908800L;

    private static HttpServer server;
    private static String api;

    @BeforeClass
    public static void startServer() throws Exception {
        File content = new File("src/main/content");
        AttendeeStore store = AttendeeStore.load(AttendeeApiHandler.seedFile(content));
        AttendeeApiHandler attendeeApi = new AttendeeApiHandler(store, new StubMail(Files.createTempDirectory("stub-mail").toFile()));
        NetworkingApiHandler networking = new NetworkingApiHandler(store, attendeeApi, NetworkingApiHandler.seedFile(content));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(AttendeeApiHandler.PREFIX, attendeeApi);
        for (String prefix : networking.prefixes()) {
            server.createContext(prefix, networking);
        }
        server.start();
        api = "http://127.0.0.1:" + server.getAddress().getPort() + AttendeeApiHandler.PREFIX + NETWORK + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void aDozenAttendeesInThreeSectionsWithTagsAndPhotos() throws Exception {
        String token = login("lukas.braun@example.com");

        List<Object> sections = (List<Object>) Json.parse(get("attendees?event_uuid=" + EVENT + "&meta_data_only=1", token, null).body);
        List<String> labels = new ArrayList<>();
        long total = 0;
        for (Object section : sections) {
            labels.add((String) ((Map<?, ?>) section).get("label"));
            total += (Long) ((Map<?, ?>) section).get("count");
        }
        assertEquals(List.of("Speakers", "Exhibitors", "Visitors"), labels);
        assertEquals(12, total);

        Response speakers = get("attendees?event_uuid=" + EVENT + "&section=Speakers", token, null);
        assertEquals(200, speakers.status);
        Map<String, Object> answer = Json.parseObject(speakers.body);
        List<Object> items = Json.list(answer, "items");
        assertEquals(3, items.size());
        Map<?, ?> first = (Map<?, ?>) items.get(0);
        assertEquals("Hoffmann", first.get("last_name"));
        assertTrue(String.valueOf(first.get("tags")).contains("Energy"));
        assertEquals(200, get(String.valueOf(first.get("meg_table_image_full_url")).substring(api.length()), null, null).status);

        // The section's ETag answers 304 while it is unchanged.
        assertEquals(304, get("attendees?event_uuid=" + EVENT + "&section=Speakers", token, speakers.etag).status);

        // An attendee's details come from the attendee API.
        assertEquals(200, get("attendees/" + MARCO, token, null).status);

        assertTrue(get("tags?event_uuid=" + EVENT, token, null).body.contains("\"Robotics\""));
        assertEquals(401, get("attendees?event_uuid=" + EVENT + "&meta_data_only=1", "not-a-token", null).status);
    }

    @Test
    public void availabilityListsTheMeetingTimesAndKeepsTheBlockedOnes() throws Exception {
        String token = login("elena.petrova@example.com");

        Map<String, Object> availability = Json.map(Json.parseObject(get("me/availability?event_uuid=" + EVENT, token, null).body), "availability");
        assertEquals(3, Json.list(availability, "event_time_spans").size());
        assertEquals(1800L, ((Map<?, ?>) Json.list(availability, "event_time_spans").get(0)).get("interval"));
        assertTrue(Json.list(availability, "blocked_time_spans").isEmpty());

        String blocked = "{\"blocked_time_spans\":[{\"start_time\":" + FIRST_SLOT + ",\"end_time\":" + (FIRST_SLOT + 1800) + "}]}";
        assertEquals(200, send("PUT", "me/availability?event_uuid=" + EVENT, token, blocked).status);
        availability = Json.map(Json.parseObject(get("me/availability?event_uuid=" + EVENT, token, null).body), "availability");
        assertEquals(1, Json.list(availability, "blocked_time_spans").size());

        // A blocked time outside the meeting times is refused.
        assertEquals(422, send("PUT", "me/availability?event_uuid=" + EVENT, token,
                "{\"blocked_time_spans\":[{\"start_time\":1000,\"end_time\":2800}]}").status);
    }

    @Test
    public void aMeetingIsRequestedAtTheFirstFreeTimeAndAnsweredByTheInvitee() throws Exception {
        String ingrid = login("ingrid.hoffmann@example.com");
        String marco = login("marco.rossi@example.com");

        Response created = send("POST", "meetings/speed", ingrid, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + MARCO + "\"}");
        assertEquals(200, created.status);
        Map<String, Object> meeting = Json.map(Json.parseObject(created.body), "meeting");
        String uuid = Json.string(meeting, "uuid");
        assertEquals("pending", meeting.get("state"));
        // Ingrid blocked 10:00-11:00, so the first time free for both is 11:00.
        assertEquals(FIRST_SLOT + 3600, meeting.get("start_time"));
        assertEquals(INGRID, ((Map<?, ?>) meeting.get("initiator")).get("uuid"));
        assertEquals(MARCO, ((Map<?, ?>) meeting.get("invitee")).get("uuid"));
        assertTrue(meeting.containsKey("location_en"));

        // One open meeting per pair.
        assertEquals(422, send("POST", "meetings/speed", ingrid, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + MARCO + "\"}").status);
        // Only the invitee answers.
        assertEquals(422, send("PUT", "meetings/" + uuid + "?event_uuid=" + EVENT, ingrid, "{\"state\":\"accepted\"}").status);

        // The invitee sees it and accepts it; both see the new state.
        assertTrue(get("meetings?event_uuid=" + EVENT, marco, null).body.contains(uuid));
        assertEquals(200, send("PUT", "meetings/" + uuid + "?event_uuid=" + EVENT, marco, "{\"state\":\"accepted\"}").status);
        assertEquals("accepted", Json.map(Json.parseObject(get("meetings/" + uuid + "?event_uuid=" + EVENT, ingrid, null).body), "meeting").get("state"));
        assertTrue(get("meetings?event_uuid=" + EVENT + "&state=accepted", ingrid, null).body.contains(uuid));

        // An accepted meeting can't be declined any more, but either side can cancel it.
        assertEquals(422, send("PUT", "meetings/" + uuid + "?event_uuid=" + EVENT, marco, "{\"state\":\"rejected\"}").status);
        assertEquals(200, send("PUT", "meetings/" + uuid + "?event_uuid=" + EVENT, ingrid, "{\"state\":\"cancelled\"}").status);
        assertEquals(422, send("PUT", "meetings/" + uuid + "?event_uuid=" + EVENT, marco, "{\"state\":\"accepted\"}").status);

        // A third attendee does not see the meeting.
        assertEquals(404, get("meetings/" + uuid + "?event_uuid=" + EVENT, login("jan.devries@example.com"), null).status);
    }

    @Test
    public void anOpenMeetingTakesItsTimeFromBothAttendees() throws Exception {
        String jan = login("jan.devries@example.com");
        String priya = login("priya.nair@example.com");

        Map<String, Object> first = Json.map(Json.parseObject(
                send("POST", "meetings/speed", jan, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + PRIYA + "\"}").body), "meeting");
        Map<String, Object> second = Json.map(Json.parseObject(
                send("POST", "meetings/speed", jan, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + ELENA + "\"}").body), "meeting");
        assertFalse(first.get("start_time").equals(second.get("start_time")));

        // Declined, the meeting stays declined and its time is free again.
        assertEquals(200, send("PUT", "meetings/" + first.get("uuid") + "?event_uuid=" + EVENT, priya, "{\"state\":\"rejected\"}").status);
        assertEquals(422, send("PUT", "meetings/" + first.get("uuid") + "?event_uuid=" + EVENT, jan, "{\"state\":\"cancelled\"}").status);
        Map<String, Object> again = Json.map(Json.parseObject(
                send("POST", "meetings/speed", jan, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + PRIYA + "\"}").body), "meeting");
        assertEquals(first.get("start_time"), again.get("start_time"));
        // Nobody meets themself.
        assertEquals(422, send("POST", "meetings/speed", jan, "{\"event_uuid\":\"" + EVENT + "\",\"invitee_uuid\":\"" + JAN + "\"}").status);
    }

    // --- HTTP ------------------------------------------------------------------------------------

    private static final class Response {
        int status;
        String body;
        String etag;
    }

    private static String login(String email) throws Exception {
        Response response = send("POST", "auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"Sample-2027\"}");
        assertEquals(response.body, 200, response.status);
        return Json.string(Json.parseObject(response.body), "session_token");
    }

    private static Response get(String path, String token, String etag) throws Exception {
        return request("GET", path, token, etag, null);
    }

    private static Response send(String method, String path, String token, String body) throws Exception {
        return request(method, path, token, null, body);
    }

    private static Response request(String method, String path, String token, String etag, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.etag = connection.getHeaderField("ETag");
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buffer);
            in.close();
        }
        response.body = buffer.toString(StandardCharsets.UTF_8);
        connection.disconnect();
        return response;
    }
}
