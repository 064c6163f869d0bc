/*
 * Stand-in for the networking part of the maker's attendee management API: the attendee list by
 * sections, the tags of an event, meetings between attendees and each attendee's meeting
 * availability. It shares the attendees and sessions of AttendeeApiHandler (AttendeeStore), adds
 * the sample attendees, sections, meeting times and meeting points of
 * src/main/content/server/networking.json, and keeps meetings and blocked times in memory for the
 * life of the server. It is mounted below each network, on the paths it serves (see prefixes());
 * what it does not serve there (GET attendees/{uuid}) goes on to AttendeeApiHandler.
 *
 * Headers, errors and checks as AttendeeApiHandler: X-Session-Token, 401 without a valid session,
 * 403 "email_not_verified", "email_verification_expired", "attendee_opted_out",
 * "no_networking_access"; errors are { "code", "message" }. Times are in seconds.
 *
 * Routes (below /v1/networks/{uuid}/):
 *   GET attendees?event_uuid=E&meta_data_only=1   [{label, count, url}] in the sections' order
 *   GET attendees?event_uuid=E&section=LABEL      {items:[attendee], count, URL} + ETag; 304 for a
 *                                                 matching If-None-Match
 *   GET tags?event_uuid=E                         {available:[tag]}
 *   GET me/availability?event_uuid=E              {availability:{event_time_spans:[{start_time,
 *                                                 end_time, interval}], blocked_time_spans:[{start_time, end_time}]}}
 *   PUT me/availability?event_uuid=E {blocked_time_spans}   replaces the blocked times; 422 for a
 *                                                 span outside the event's meeting times
 *   GET meetings?event_uuid=E[&state=S]           [meeting] of the attendee, soonest first
 *   POST meetings/speed {event_uuid, invitee_uuid}   {meeting}: the first meeting time free for both
 *                                                 (not blocked, no other pending or accepted meeting
 *                                                 then), at the next meeting point; 422
 *                                                 "meeting_already_requested" when the two have a
 *                                                 pending or accepted meeting, "no_meeting_time_left"
 *                                                 when no time is free for both
 *   GET meetings/{uuid}?event_uuid=E              {meeting}
 *   PUT meetings/{uuid}?event_uuid=E {state}      the invitee accepts ("accepted") or declines
 *                                                 ("rejected") a pending meeting; the initiator
 *                                                 withdraws a pending one and either side cancels an
 *                                                 accepted one ("cancelled"); 422
 *                                                 "meeting_state_change_not_allowed" otherwise
 * A meeting is {uuid, state, start_time, end_time, event_uuid, location_<language>…, initiator,
 * invitee}, the two attendees in the list's short form.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubs.server.AttendeeStore.Attendee;
import stubs.server.AttendeeStore.Network;

public class NetworkingApiHandler implements HttpHandler {

    private static final String SESSION_HEADER = "X-Session-Token";
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    public static final String PENDING = "pending";
    public static final String ACCEPTED = "accepted";
    public static final String REJECTED = "rejected";
    public static final String CANCELLED = "cancelled";

    /** A span of time in seconds. */
    public static final class Span {
        public final long start;
        public final long end;

        Span(long start, long end) {
            this.start = start;
            this.end = end;
        }

        boolean overlaps(Span other) {
            return start < other.end && other.start < end;
        }

        boolean within(Span other) {
            return start >= other.start && end <= other.end;
        }
    }

    /** One event's meeting times: spans cut into slots of interval seconds. */
    public static final class MeetingTimes {
        public final Span span;
        public final long interval;

        MeetingTimes(Span span, long interval) {
            this.span = span;
            this.interval = interval;
        }
    }

    public static final class EventSetup {
        public String eventUuid;
        public final List<String> availableTags = new ArrayList<>();
        public final List<MeetingTimes> meetingTimes = new ArrayList<>();
        /** Each a language to text map. */
        public final List<Map<String, String>> meetingPoints = new ArrayList<>();
    }

    public static final class Meeting {
        public String uuid;
        public String eventUuid;
        public String initiatorUuid;
        public String inviteeUuid;
        public Span time;
        public Map<String, String> location = new LinkedHashMap<>();
        public String state = PENDING;

        boolean involves(String attendeeUuid) {
            return attendeeUuid.equals(initiatorUuid) || attendeeUuid.equals(inviteeUuid);
        }

        boolean isOpen() {
            return PENDING.equals(state) || ACCEPTED.equals(state);
        }
    }

    /** What this part of the API keeps for one network. */
    public static final class NetworkingState {
        public final List<String> sections = new ArrayList<>();
        public String defaultSection;
        public final Map<String, String> sectionOf = new LinkedHashMap<>();
        public final Map<String, EventSetup> events = new LinkedHashMap<>();
        /** Event uuid to attendee uuid to blocked spans. */
        public final Map<String, Map<String, List<Span>>> blocked = new LinkedHashMap<>();
        public final List<Meeting> meetings = new ArrayList<>();
        int meetingPointCounter;

        public String section(Attendee attendee) {
            String section = sectionOf.get(attendee.uuid);
            return section != null ? section : defaultSection;
        }

        public List<Span> blocked(String eventUuid, String attendeeUuid) {
            return blocked.computeIfAbsent(eventUuid, k -> new LinkedHashMap<>()).computeIfAbsent(attendeeUuid, k -> new ArrayList<>());
        }
    }

    private final AttendeeStore store;
    private final HttpHandler attendeeApi;
    private final Map<String, NetworkingState> states = new LinkedHashMap<>();

    /**
     * @param attendeeApi takes the requests below this handler's paths that it does not serve
     */
    public NetworkingApiHandler(AttendeeStore store, HttpHandler attendeeApi, File seedFile) throws IOException {
        this.store = store;
        this.attendeeApi = attendeeApi;
        load(seedFile);
    }

    /** The networking sample data: contentDir/server/networking.json. */
    public static File seedFile(File contentDir) {
        return new File(contentDir, "server/networking.json");
    }

    /** The path prefixes to mount this handler on: its routes below every network. */
    public List<String> prefixes() {
        List<String> prefixes = new ArrayList<>();
        synchronized (store) {
            for (String networkUuid : store.networks.keySet()) {
                String base = AttendeeApiHandler.PREFIX + networkUuid + "/";
                prefixes.add(base + "attendees");
                prefixes.add(base + "tags");
                prefixes.add(base + "meetings");
                prefixes.add(base + "me/availability");
            }
        }
        return prefixes;
    }

    public NetworkingState getState(String networkUuid) {
        return states.get(networkUuid);
    }

    // --- the sample data -----------------------------------------------------------------------

    private void load(File seedFile) throws IOException {
        if (seedFile == null || !seedFile.isFile()) {
            System.err.println("networking API stand-in: no sample data at " + seedFile);
            return;
        }
        Map<String, Object> seed = Json.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        synchronized (store) {
            for (Object networkObject : Json.list(seed, "networks")) {
                if (networkObject instanceof Map) {
                    loadNetwork(castMap(networkObject));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object object) {
        return (Map<String, Object>) object;
    }

    private void loadNetwork(Map<String, Object> seed) {
        String networkUuid = Json.string(seed, "uuid");
        Network network = store.networks.get(networkUuid);
        if (network == null) {
            network = new Network();
            network.uuid = networkUuid;
            store.networks.put(networkUuid, network);
        }
        NetworkingState state = new NetworkingState();
        states.put(networkUuid, state);

        for (Object section : Json.list(seed, "sections")) {
            state.sections.add(String.valueOf(section));
        }
        state.defaultSection = Json.string(seed, "default_section");
        if (state.defaultSection == null) {
            state.defaultSection = state.sections.isEmpty() ? "Attendees" : state.sections.get(state.sections.size() - 1);
        }
        Map<String, Object> sectionOf = Json.map(seed, "section_of");
        if (sectionOf != null) {
            for (Map.Entry<String, Object> entry : sectionOf.entrySet()) {
                state.sectionOf.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        Map<String, ZoneId> zones = new LinkedHashMap<>();
        for (Object eventObject : Json.list(seed, "events")) {
            Map<String, Object> eventSeed = castMap(eventObject);
            EventSetup event = new EventSetup();
            event.eventUuid = Json.string(eventSeed, "event_uuid");
            ZoneId zone = ZoneId.of(Json.string(eventSeed, "time_zone"));
            zones.put(event.eventUuid, zone);
            for (Object tag : Json.list(eventSeed, "available_tags")) {
                event.availableTags.add(String.valueOf(tag));
            }
            for (Object timesObject : Json.list(eventSeed, "meeting_times")) {
                Map<String, Object> times = castMap(timesObject);
                long interval = ((Number) times.get("slot_minutes")).longValue() * 60;
                event.meetingTimes.add(new MeetingTimes(span(times, zone), interval));
            }
            for (Object pointObject : Json.list(eventSeed, "meeting_points")) {
                Map<String, String> point = new LinkedHashMap<>();
                for (Map.Entry<String, Object> text : castMap(pointObject).entrySet()) {
                    point.put(text.getKey(), String.valueOf(text.getValue()));
                }
                event.meetingPoints.add(point);
            }
            state.events.put(event.eventUuid, event);
        }

        for (Object attendeeObject : Json.list(seed, "attendees")) {
            Map<String, Object> attendeeSeed = castMap(attendeeObject);
            Attendee attendee = new Attendee();
            attendee.uuid = Json.string(attendeeSeed, "uuid");
            attendee.registered = true;
            attendee.emailVerified = true;
            attendee.email = Json.string(attendeeSeed, "email");
            attendee.password = Json.string(attendeeSeed, "password");
            for (String field : AttendeeStore.PROFILE_FIELDS) {
                String value = Json.string(attendeeSeed, field);
                if (value != null) {
                    attendee.profile.put(field, value);
                }
            }
            attendee.websites = new ArrayList<>(Json.list(attendeeSeed, "websites"));
            Map<String, Object> tags = Json.map(attendeeSeed, "tags");
            if (tags != null) {
                attendee.tags = tags;
            }
            String photoColor = Json.string(attendeeSeed, "photo_color");
            if (photoColor != null) {
                attendee.image = photo(photoColor);
            }
            network.attendees.put(attendee.uuid, attendee);
            network.addMessagingAccount(attendee);

            String section = Json.string(attendeeSeed, "section");
            if (section != null) {
                state.sectionOf.put(attendee.uuid, section);
            }

            Map<String, Object> blocked = Json.map(attendeeSeed, "blocked");
            if (blocked != null) {
                for (Map.Entry<String, Object> event : blocked.entrySet()) {
                    ZoneId zone = zones.getOrDefault(event.getKey(), ZoneId.of("UTC"));
                    for (Object spanObject : (List<?>) event.getValue()) {
                        state.blocked(event.getKey(), attendee.uuid).add(span(castMap(spanObject), zone));
                    }
                }
            }
        }
    }

    private static Span span(Map<String, Object> seed, ZoneId zone) {
        return new Span(epochSeconds(Json.string(seed, "from"), zone), epochSeconds(Json.string(seed, "to"), zone));
    }

    private static long epochSeconds(String localTime, ZoneId zone) {
        return LocalDateTime.parse(localTime, LOCAL_TIME).atZone(zone).toEpochSecond();
    }

    /** A plain square JPEG of the colour, as an attendee's photo. */
    static byte[] photo(String color) {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // --- requests ------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rest = path.substring(AttendeeApiHandler.PREFIX.length());
            int slash = rest.indexOf('/');
            String networkUuid = slash < 0 ? rest : rest.substring(0, slash);
            String route = slash < 0 ? "" : rest.substring(slash + 1);
            while (route.endsWith("/")) {
                route = route.substring(0, route.length() - 1);
            }
            String method = exchange.getRequestMethod().toUpperCase(Locale.US);

            // An attendee's details are AttendeeApiHandler's.
            if (route.startsWith("attendees/")) {
                attendeeApi.handle(exchange);
                return;
            }

            byte[] body = StubHttp.readBody(exchange);
            synchronized (store) {
                Network network = store.networks.get(networkUuid);
                NetworkingState state = states.get(networkUuid);
                if (network == null || state == null) {
                    StubHttp.sendError(exchange, 404, "network_not_found", "No network with this key.");
                    return;
                }
                new Call(exchange, network, state, method, route, body).dispatch();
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

    private final class Call {
        private final HttpExchange exchange;
        private final Network network;
        private final NetworkingState state;
        private final String method;
        private final String route;
        private final byte[] body;
        private final String base;
        private final Map<String, String> query;

        Call(HttpExchange exchange, Network network, NetworkingState state, String method, String route, byte[] body) {
            this.exchange = exchange;
            this.network = network;
            this.state = state;
            this.method = method;
            this.route = route;
            this.body = body;
            this.base = StubHttp.baseUrl(exchange) + AttendeeApiHandler.PREFIX + network.uuid + "/";
            this.query = StubHttp.query(exchange);
        }

        void dispatch() throws IOException {
            Attendee viewer = requireNetworkingSession();
            if (viewer == null) {
                return;
            }

            switch (method + " " + route) {
                case "GET attendees": attendees(viewer); return;
                case "GET tags": tags(); return;
                case "GET me/availability": availability(viewer); return;
                case "PUT me/availability": updateAvailability(viewer); return;
                case "GET meetings": meetings(viewer); return;
                case "POST meetings/speed": requestMeeting(viewer); return;
                default:
                    break;
            }
            if (route.startsWith("meetings/") && route.indexOf('/', "meetings/".length()) < 0) {
                String uuid = route.substring("meetings/".length());
                if (method.equals("GET")) {
                    meeting(viewer, uuid);
                    return;
                }
                if (method.equals("PUT")) {
                    updateMeeting(viewer, uuid);
                    return;
                }
            }
            StubHttp.sendError(exchange, 404, "not_found", "Unknown path.");
        }

        /** The session's attendee when it may use the networking, or null after the error. */
        Attendee requireNetworkingSession() throws IOException {
            Attendee attendee = network.sessionAttendee(StubHttp.header(exchange, SESSION_HEADER));
            if (attendee == null) {
                StubHttp.sendError(exchange, 401, "invalid_session_token", "Your session has ended. Please log in again.");
                return null;
            }
            if (!attendee.emailVerified) {
                if (System.currentTimeMillis() > attendee.emailVerificationExpiresAt) {
                    StubHttp.sendError(exchange, 403, "email_verification_expired", "Email Verification Link Expired");
                } else {
                    StubHttp.sendError(exchange, 403, "email_not_verified", "Email Not Verified");
                }
                return null;
            }
            if (attendee.optedOut) {
                StubHttp.sendError(exchange, 403, "attendee_opted_out", "Attendee has opted out of networking");
                return null;
            }
            if (!attendee.networkingAccess) {
                StubHttp.sendError(exchange, 403, "no_networking_access", "No access to closed networking.");
                return null;
            }
            return attendee;
        }

        Map<String, Object> jsonBody() {
            return Json.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        /** The event of the query's event_uuid, or null after answering 404. */
        EventSetup requireEvent(String eventUuid) throws IOException {
            EventSetup event = eventUuid == null ? null : state.events.get(eventUuid);
            if (event == null) {
                StubHttp.sendError(exchange, 404, "event_not_found", "No networking for this event.");
            }
            return event;
        }

        boolean visible(Attendee attendee, Attendee viewer) {
            if (attendee.uuid.equals(viewer.uuid)) {
                return true;
            }
            return attendee.registered && attendee.emailVerified && !attendee.optedOut && !attendee.hiddenInApp;
        }

        String imageUrl(Attendee attendee) {
            return attendee.image == null ? null : base + "images/" + attendee.uuid + "-" + attendee.version + ".jpg";
        }

        /** The attendee as the list shows it (AttendeeApiHandler's short form). */
        Map<String, Object> shortForm(Attendee attendee) {
            return Json.object(
                    "uuid", attendee.uuid,
                    "url", base + "attendees/" + attendee.uuid,
                    "title", attendee.profile.get("title"),
                    "first_name", attendee.profile.get("first_name"),
                    "last_name", attendee.profile.get("last_name"),
                    "my_plan", false,
                    "company", attendee.profile.get("company"),
                    "position", attendee.profile.get("position"),
                    "tags", attendee.tags,
                    "opted_out", attendee.optedOut,
                    "hidden_in_app", attendee.hiddenInApp,
                    "meg_table_image_full_url", imageUrl(attendee));
        }

        // --- attendee list ---------------------------------------------------------------------

        /** The sections in their order, then any other label an attendee has. */
        List<String> sectionOrder(Map<String, List<Attendee>> members) {
            List<String> order = new ArrayList<>(state.sections);
            for (String label : members.keySet()) {
                if (!order.contains(label)) {
                    order.add(label);
                }
            }
            return order;
        }

        void attendees(Attendee viewer) throws IOException {
            String eventUuid = query.getOrDefault("event_uuid", "");
            Map<String, List<Attendee>> members = new LinkedHashMap<>();
            for (Attendee attendee : network.attendees.values()) {
                if (visible(attendee, viewer)) {
                    members.computeIfAbsent(state.section(attendee), k -> new ArrayList<>()).add(attendee);
                }
            }

            if (query.containsKey("section")) {
                String section = query.get("section");
                List<Attendee> sectionMembers = members.getOrDefault(section, new ArrayList<>());
                sectionMembers.sort((a, b) -> sortName(a).compareToIgnoreCase(sortName(b)));
                List<Object> items = new ArrayList<>();
                for (Attendee attendee : sectionMembers) {
                    items.add(shortForm(attendee));
                }
                String url = base + "attendees?event_uuid=" + StubHttp.encode(eventUuid) + "&section=" + StubHttp.encode(section);
                Map<String, Object> answer = Json.object("items", items, "count", items.size(), "URL", url);
                String etag = "\"" + Integer.toHexString(Json.write(answer).hashCode()) + "\"";
                String ifNoneMatch = StubHttp.header(exchange, "If-None-Match");
                if (etag.equals(ifNoneMatch)) {
                    StubHttp.sendEmpty(exchange, 304, etag);
                    return;
                }
                StubHttp.sendJson(exchange, 200, answer, etag);
                return;
            }

            // Sections without a visible attendee are left out.
            List<Object> sections = new ArrayList<>();
            for (String label : sectionOrder(members)) {
                List<Attendee> sectionMembers = members.get(label);
                if (sectionMembers == null || sectionMembers.isEmpty()) {
                    continue;
                }
                sections.add(Json.object("label", label, "count", sectionMembers.size(),
                        "url", base + "attendees?event_uuid=" + StubHttp.encode(eventUuid) + "&section=" + StubHttp.encode(label)));
            }
            StubHttp.sendJson(exchange, 200, sections);
        }

        String sortName(Attendee attendee) {
            return attendee.profile.getOrDefault("last_name", "") + " " + attendee.profile.getOrDefault("first_name", "");
        }

        // --- tags ------------------------------------------------------------------------------

        /** The event's tags, and every tag an attendee has there. */
        void tags() throws IOException {
            String eventUuid = query.get("event_uuid");
            Set<String> tags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            EventSetup event = eventUuid == null ? null : state.events.get(eventUuid);
            if (event != null) {
                tags.addAll(event.availableTags);
            }
            for (Attendee attendee : network.attendees.values()) {
                Object eventTags = eventUuid == null ? null : attendee.tags.get(eventUuid);
                if (eventTags instanceof List) {
                    for (Object tag : (List<?>) eventTags) {
                        tags.add(String.valueOf(tag));
                    }
                }
            }
            StubHttp.sendJson(exchange, 200, Json.object("available", new ArrayList<Object>(tags)));
        }

        // --- availability ----------------------------------------------------------------------

        Map<String, Object> availabilityJson(EventSetup event, Attendee attendee) {
            List<Object> eventSpans = new ArrayList<>();
            for (MeetingTimes times : event.meetingTimes) {
                eventSpans.add(Json.object("start_time", times.span.start, "end_time", times.span.end, "interval", times.interval));
            }
            List<Object> blockedSpans = new ArrayList<>();
            for (Span span : state.blocked(event.eventUuid, attendee.uuid)) {
                blockedSpans.add(Json.object("start_time", span.start, "end_time", span.end));
            }
            return Json.object("availability", Json.object("event_time_spans", eventSpans, "blocked_time_spans", blockedSpans));
        }

        void availability(Attendee viewer) throws IOException {
            EventSetup event = requireEvent(query.get("event_uuid"));
            if (event == null) {
                return;
            }
            StubHttp.sendJson(exchange, 200, availabilityJson(event, viewer));
        }

        void updateAvailability(Attendee viewer) throws IOException {
            EventSetup event = requireEvent(query.get("event_uuid"));
            if (event == null) {
                return;
            }
            List<Span> spans = new ArrayList<>();
            for (Object spanObject : Json.list(jsonBody(), "blocked_time_spans")) {
                if (!(spanObject instanceof Map)) {
                    continue;
                }
                Map<String, Object> spanJson = castMap(spanObject);
                Span span = new Span(number(spanJson.get("start_time")), number(spanJson.get("end_time")));
                if (span.end <= span.start || !withinMeetingTimes(event, span)) {
                    StubHttp.sendError(exchange, 422, "invalid_time_span", "A blocked time is outside the event's meeting times.");
                    return;
                }
                spans.add(span);
            }
            List<Span> blocked = state.blocked(event.eventUuid, viewer.uuid);
            blocked.clear();
            blocked.addAll(spans);
            StubHttp.sendJson(exchange, 200, availabilityJson(event, viewer));
        }

        boolean withinMeetingTimes(EventSetup event, Span span) {
            for (MeetingTimes times : event.meetingTimes) {
                if (span.within(times.span)) {
                    return true;
                }
            }
            return false;
        }

        long number(Object value) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        // --- meetings --------------------------------------------------------------------------

        Map<String, Object> meetingJson(Meeting meeting) {
            Map<String, Object> json = Json.object(
                    "uuid", meeting.uuid,
                    "state", meeting.state,
                    "start_time", meeting.time.start,
                    "end_time", meeting.time.end,
                    "event_uuid", meeting.eventUuid);
            for (Map.Entry<String, String> location : meeting.location.entrySet()) {
                json.put("location_" + location.getKey(), location.getValue());
            }
            json.put("initiator", attendeeJson(meeting.initiatorUuid));
            json.put("invitee", attendeeJson(meeting.inviteeUuid));
            return json;
        }

        Object attendeeJson(String uuid) {
            Attendee attendee = network.attendees.get(uuid);
            // An attendee who deleted the account is shown as opted out.
            return attendee != null ? shortForm(attendee) : Json.object("uuid", uuid, "opted_out", true);
        }

        void meetings(Attendee viewer) throws IOException {
            String eventUuid = query.get("event_uuid");
            String stateFilter = query.get("state");
            List<Meeting> found = new ArrayList<>();
            for (Meeting meeting : state.meetings) {
                if (meeting.involves(viewer.uuid) && (eventUuid == null || eventUuid.equals(meeting.eventUuid))
                        && (stateFilter == null || stateFilter.isEmpty() || stateFilter.equals(meeting.state))) {
                    found.add(meeting);
                }
            }
            found.sort((a, b) -> Long.compare(a.time.start, b.time.start));
            List<Object> answer = new ArrayList<>();
            for (Meeting meeting : found) {
                answer.add(meetingJson(meeting));
            }
            StubHttp.sendJson(exchange, 200, answer);
        }

        /** The viewer's meeting, or null after answering 404. */
        Meeting requireMeeting(Attendee viewer, String uuid) throws IOException {
            for (Meeting meeting : state.meetings) {
                if (meeting.uuid.equals(uuid) && meeting.involves(viewer.uuid)) {
                    return meeting;
                }
            }
            StubHttp.sendError(exchange, 404, "meeting_not_found", "No such meeting.");
            return null;
        }

        void meeting(Attendee viewer, String uuid) throws IOException {
            Meeting meeting = requireMeeting(viewer, uuid);
            if (meeting != null) {
                StubHttp.sendJson(exchange, 200, Json.object("meeting", meetingJson(meeting)));
            }
        }

        void requestMeeting(Attendee viewer) throws IOException {
            Map<String, Object> request = jsonBody();
            EventSetup event = requireEvent(Json.string(request, "event_uuid"));
            if (event == null) {
                return;
            }
            String inviteeUuid = Json.string(request, "invitee_uuid");
            Attendee invitee = inviteeUuid == null ? null : network.attendees.get(inviteeUuid);
            if (invitee == null || !visible(invitee, viewer)) {
                StubHttp.sendError(exchange, 404, "attendee_not_found", "This attendee is not in the networking.");
                return;
            }
            if (invitee.uuid.equals(viewer.uuid)) {
                StubHttp.sendError(exchange, 422, "invalid_invitee", "You can't meet yourself.");
                return;
            }
            for (Meeting meeting : state.meetings) {
                if (meeting.isOpen() && meeting.involves(viewer.uuid) && meeting.involves(invitee.uuid)
                        && event.eventUuid.equals(meeting.eventUuid)) {
                    StubHttp.sendError(exchange, 422, "meeting_already_requested", "You already have a meeting with this attendee.");
                    return;
                }
            }

            Span slot = firstFreeSlot(state, event, viewer.uuid, invitee.uuid, System.currentTimeMillis() / 1000);
            if (slot == null) {
                StubHttp.sendError(exchange, 422, "no_meeting_time_left", "There is no meeting time left that suits you both.");
                return;
            }

            Meeting meeting = new Meeting();
            meeting.uuid = UUID.randomUUID().toString();
            meeting.eventUuid = event.eventUuid;
            meeting.initiatorUuid = viewer.uuid;
            meeting.inviteeUuid = invitee.uuid;
            meeting.time = slot;
            if (!event.meetingPoints.isEmpty()) {
                meeting.location.putAll(event.meetingPoints.get(state.meetingPointCounter++ % event.meetingPoints.size()));
            }
            state.meetings.add(meeting);
            StubHttp.sendJson(exchange, 200, Json.object("meeting", meetingJson(meeting)));
        }

        void updateMeeting(Attendee viewer, String uuid) throws IOException {
            Meeting meeting = requireMeeting(viewer, uuid);
            if (meeting == null) {
                return;
            }
            String newState = Json.string(jsonBody(), "state");
            if (!canChange(meeting, viewer.uuid, newState)) {
                StubHttp.sendError(exchange, 422, "meeting_state_change_not_allowed",
                        "This meeting can't be " + newState + " now; it is " + meeting.state + ".");
                return;
            }
            meeting.state = newState;
            StubHttp.sendJson(exchange, 200, Json.object("meeting", meetingJson(meeting)));
        }
    }

    /**
     * The first slot of the event's meeting times after now that neither attendee blocked and
     * that overlaps no pending or accepted meeting of either.
     */
    static Span firstFreeSlot(NetworkingState state, EventSetup event, String firstUuid, String secondUuid, long now) {
        List<Span> taken = new ArrayList<>();
        taken.addAll(state.blocked(event.eventUuid, firstUuid));
        taken.addAll(state.blocked(event.eventUuid, secondUuid));
        for (Meeting meeting : state.meetings) {
            if (meeting.isOpen() && (meeting.involves(firstUuid) || meeting.involves(secondUuid))) {
                taken.add(meeting.time);
            }
        }

        for (MeetingTimes times : event.meetingTimes) {
            for (long start = times.span.start; start + times.interval <= times.span.end; start += times.interval) {
                Span slot = new Span(start, start + times.interval);
                if (slot.start < now) {
                    continue;
                }
                boolean free = true;
                for (Span span : taken) {
                    if (span.overlaps(slot)) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * The meeting states: the invitee accepts or declines a pending meeting; the initiator
     * withdraws a pending one; either side cancels an accepted one. Declined and cancelled
     * meetings stay as they are.
     */
    static boolean canChange(Meeting meeting, String attendeeUuid, String newState) {
        boolean invitee = attendeeUuid.equals(meeting.inviteeUuid);
        boolean initiator = attendeeUuid.equals(meeting.initiatorUuid);
        if (PENDING.equals(meeting.state)) {
            if (ACCEPTED.equals(newState) || REJECTED.equals(newState)) {
                return invitee;
            }
            return CANCELLED.equals(newState) && initiator;
        }
        if (ACCEPTED.equals(meeting.state)) {
            return CANCELLED.equals(newState) && (invitee || initiator);
        }
        return false;
    }
}
