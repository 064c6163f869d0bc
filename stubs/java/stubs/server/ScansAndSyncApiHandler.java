/*
 * Stand-in for the lead scanning ("globit_scans") and the favourites and notes sync ("me/sync")
 * parts of the maker's attendee management API. It shares the attendees and sessions of
 * AttendeeApiHandler (AttendeeStore): a scanned badge is resolved to the attendee who wears it,
 * by the badge codes of src/main/content/server/scans.json, which also holds scans made earlier
 * on other devices. Scans, their categories and deletions, and each attendee's favourites and
 * notes are kept in memory for the life of the server. It is mounted below each network, on the
 * paths it serves (see prefixes()).
 *
 * Headers and errors as AttendeeApiHandler: X-Session-Token (401 without a valid session),
 * If-None-Match; errors are { "code", "message" }. Times are in seconds.
 *
 * Routes (below /v1/networks/{uuid}/):
 *   POST globit_scans {scans:[{scan_id, scan_timestamp}]}   records the attendee's new scans
 *                                        (a badge scanned again keeps its scan) and answers
 *                                        {scans:[scan]}, each resolved to the badge's attendee
 *   GET  globit_scans                    {scans:[scan]} the attendee's scans that are not
 *                                        deleted, oldest first, with an ETag; 304 for a matching
 *                                        If-None-Match
 *   GET  globit_scans/{uuid}             {scan} with every contact field, with an ETag; 304 for a
 *                                        matching If-None-Match; 404 for a scan the attendee
 *                                        does not have or deleted
 *   GET  me/sync[?event_uuid=E]          the attendee's state: {favorites, notes} of event E
 *                                        (only with E), {categories, deletions} of the scans
 *   PUT  me/sync[?event_uuid=E] {favorites, notes, categories, deletions, last_sync, device_id}
 *                                        merges the device's state into the server's and answers
 *                                        the merged state as GET does
 * A scan is {scan_id, uuid, scan_timestamp, first_letter, FULL_NAME, first_name, last_name,
 * academic_degree, company_1, email, phone, website}; a badge of no known attendee gives a scan
 * without the contact fields.
 * The state is {"favorites": {"<collection>": {"<uuid>": {"timestamp", "favorited"}}},
 * "notes": {"<collection>": {"<uuid>": {"uuid", "title", "body", "timestamp"}}},
 * "categories": {"scans": {"<scan uuid>": {"timestamp", "value"}}},
 * "deletions": {"scans": {"<scan uuid>": {"timestamp", "deleted"}}}}. The merge is last write
 * wins, item by item: an item replaces the stored one when its timestamp is not older, so of two
 * writes at the same second the later one stays. A category or deletion counts only for a scan
 * of the attendee; one never set on any device (timestamp 0) is not sent.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.server.AttendeeStore.Attendee;
import stubs.server.AttendeeStore.Network;

public class ScansAndSyncApiHandler implements HttpHandler {

    private static final String SESSION_HEADER = "X-Session-Token";
    private static final String SCANS_COLLECTION = "scans";
    private static final String[] ITEM_SECTIONS = {"favorites", "notes"};

    /** One attendee's scan of a badge. */
    public static final class Scan {
        public String scanId;
        public String uuid;
        public long scanTimestamp;
        public String category = "new_contact";
        public long categoryTimestamp;
        public boolean deleted;
        public long deletionTimestamp;
    }

    /** What this part of the API keeps for one network. */
    public static final class ScansState {
        /** Badge code to the uuid of the attendee who wears it. */
        public final Map<String, String> badges = new LinkedHashMap<>();
        /** Scanning attendee's uuid to their scans by scan_id. */
        public final Map<String, Map<String, Scan>> scans = new LinkedHashMap<>();
        /** Attendee uuid to event uuid ("" for none) to section to collection to item uuid to item. */
        public final Map<String, Map<String, Map<String, Map<String, Map<String, Map<String, Object>>>>>> items = new LinkedHashMap<>();
        /** Scanning attendee's uuid to the version of their scans list (its ETag). */
        final Map<String, Long> listVersions = new LinkedHashMap<>();

        public Map<String, Scan> scansOf(String attendeeUuid) {
            return scans.computeIfAbsent(attendeeUuid, k -> new LinkedHashMap<>());
        }

        public Scan scanByUuid(String attendeeUuid, String scanUuid) {
            for (Scan scan : scansOf(attendeeUuid).values()) {
                if (scan.uuid.equals(scanUuid)) {
                    return scan;
                }
            }
            return null;
        }

        /** The section ("favorites" or "notes") of the attendee's items for the event. */
        public Map<String, Map<String, Map<String, Object>>> section(String attendeeUuid, String eventUuid, String section) {
            return items.computeIfAbsent(attendeeUuid, k -> new LinkedHashMap<>())
                    .computeIfAbsent(eventUuid == null ? "" : eventUuid, k -> new LinkedHashMap<>())
                    .computeIfAbsent(section, k -> new LinkedHashMap<>());
        }

        void listChanged(String attendeeUuid) {
            listVersions.merge(attendeeUuid, 1L, Long::sum);
        }

        String listEtag(String attendeeUuid) {
            return "\"scans-" + attendeeUuid + "-" + listVersions.getOrDefault(attendeeUuid, 0L) + "\"";
        }
    }

    private final AttendeeStore store;
    private final Map<String, ScansState> states = new LinkedHashMap<>();

    public ScansAndSyncApiHandler(AttendeeStore store, File seedFile) throws IOException {
        this.store = store;
        load(seedFile);
    }

    /** The badges and earlier scans: contentDir/server/scans.json. */
    public static File seedFile(File contentDir) {
        return new File(contentDir, "server/scans.json");
    }

    /** The path prefixes to mount this handler on: its routes below every network. */
    public List<String> prefixes() {
        List<String> prefixes = new ArrayList<>();
        synchronized (store) {
            for (String networkUuid : store.networks.keySet()) {
                String base = AttendeeApiHandler.PREFIX + networkUuid + "/";
                prefixes.add(base + "globit_scans");
                prefixes.add(base + "me/sync");
            }
        }
        return prefixes;
    }

    public ScansState getState(String networkUuid) {
        synchronized (store) {
            return states.get(networkUuid);
        }
    }

    // --- the sample data -----------------------------------------------------------------------

    private void load(File seedFile) throws IOException {
        synchronized (store) {
            for (String networkUuid : store.networks.keySet()) {
                states.put(networkUuid, new ScansState());
            }
            if (seedFile == null || !seedFile.isFile()) {
                System.err.println("scans API stand-in: no sample badges at " + seedFile);
                return;
            }
            Map<String, Object> seed = Json.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
            for (Object networkObject : Json.list(seed, "networks")) {
                if (!(networkObject instanceof Map)) {
                    continue;
                }
                Map<String, Object> networkSeed = castMap(networkObject);
                ScansState state = states.get(Json.string(networkSeed, "uuid"));
                if (state == null) {
                    continue;
                }
                for (Object badgeObject : Json.list(networkSeed, "badges")) {
                    Map<String, Object> badge = castMap(badgeObject);
                    state.badges.put(Json.string(badge, "code"), Json.string(badge, "attendee_uuid"));
                }
                for (Object scanObject : Json.list(networkSeed, "scans")) {
                    Map<String, Object> scanSeed = castMap(scanObject);
                    Scan scan = new Scan();
                    scan.scanId = Json.string(scanSeed, "scan_id");
                    scan.uuid = Json.string(scanSeed, "uuid");
                    scan.scanTimestamp = ((Number) scanSeed.get("scan_timestamp")).longValue();
                    if (scanSeed.get("category") != null) {
                        // Chosen on that device an hour before the server started.
                        scan.category = Json.string(scanSeed, "category");
                        scan.categoryTimestamp = System.currentTimeMillis() / 1000 - 3600;
                    }
                    state.scansOf(Json.string(scanSeed, "scanner_uuid")).put(scan.scanId, scan);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object object) {
        return object instanceof Map ? (Map<String, Object>) object : new LinkedHashMap<>();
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
            byte[] body = StubHttp.readBody(exchange);

            synchronized (store) {
                Network network = store.networks.get(networkUuid);
                ScansState state = states.get(networkUuid);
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
        private final ScansState state;
        private final String method;
        private final String route;
        private final byte[] body;
        private final Map<String, String> query;

        Call(HttpExchange exchange, Network network, ScansState state, String method, String route, byte[] body) {
            this.exchange = exchange;
            this.network = network;
            this.state = state;
            this.method = method;
            this.route = route;
            this.body = body;
            this.query = StubHttp.query(exchange);
        }

        void dispatch() throws IOException {
            Attendee attendee = network.sessionAttendee(StubHttp.header(exchange, SESSION_HEADER));
            if (attendee == null) {
                StubHttp.sendError(exchange, 401, "invalid_session_token", "Your session has ended. Please log in again.");
                return;
            }

            switch (method + " " + route) {
                case "POST globit_scans": newScans(attendee); return;
                case "GET globit_scans": scansList(attendee); return;
                case "GET me/sync": StubHttp.sendJson(exchange, 200, syncState(attendee, query.get("event_uuid"))); return;
                case "PUT me/sync": mergeSync(attendee); return;
                default:
                    break;
            }
            if (method.equals("GET") && route.startsWith("globit_scans/")) {
                scanDetails(attendee, route.substring("globit_scans/".length()));
            } else {
                StubHttp.sendError(exchange, 404, "not_found", "No such API call: " + method + " " + route);
            }
        }

        // --- scans ------------------------------------------------------------------------------

        void newScans(Attendee scanner) throws IOException {
            Map<String, Scan> scans = state.scansOf(scanner.uuid);
            List<Object> resolved = new ArrayList<>();
            for (Object scanObject : Json.list(Json.parseObject(new String(body, StandardCharsets.UTF_8)), "scans")) {
                Map<String, Object> posted = castMap(scanObject);
                String scanId = Json.string(posted, "scan_id");
                if (scanId == null || scanId.trim().isEmpty()) {
                    continue;
                }
                Scan scan = scans.get(scanId);
                if (scan == null) {
                    scan = new Scan();
                    scan.scanId = scanId;
                    scan.uuid = UUID.randomUUID().toString();
                    Object timestamp = posted.get("scan_timestamp");
                    scan.scanTimestamp = timestamp instanceof Number ? ((Number) timestamp).longValue() : System.currentTimeMillis() / 1000;
                    scans.put(scanId, scan);
                }
                resolved.add(scanJson(scan, false));
            }
            state.listChanged(scanner.uuid);
            StubHttp.sendJson(exchange, 200, Json.object("scans", resolved));
        }

        void scansList(Attendee scanner) throws IOException {
            String etag = state.listEtag(scanner.uuid);
            if (etag.equals(StubHttp.header(exchange, "If-None-Match"))) {
                StubHttp.sendEmpty(exchange, 304, etag);
                return;
            }
            List<Object> list = new ArrayList<>();
            for (Scan scan : state.scansOf(scanner.uuid).values()) {
                if (!scan.deleted) {
                    list.add(scanJson(scan, false));
                }
            }
            StubHttp.sendJson(exchange, 200, Json.object("scans", list), etag);
        }

        void scanDetails(Attendee scanner, String scanUuid) throws IOException {
            Scan scan = state.scanByUuid(scanner.uuid, scanUuid);
            if (scan == null || scan.deleted) {
                StubHttp.sendError(exchange, 404, "scan_not_found", "No such scan.");
                return;
            }
            Attendee scanned = scannedAttendee(scan);
            String etag = "\"scan-" + scan.uuid + "-" + (scanned == null ? 0 : scanned.version) + "\"";
            if (etag.equals(StubHttp.header(exchange, "If-None-Match"))) {
                StubHttp.sendEmpty(exchange, 304, etag);
                return;
            }
            StubHttp.sendJson(exchange, 200, scanJson(scan, true), etag);
        }

        Attendee scannedAttendee(Scan scan) {
            String attendeeUuid = state.badges.get(scan.scanId);
            return attendeeUuid == null ? null : network.attendees.get(attendeeUuid);
        }

        /** The scan as the list has it, or with every contact field. */
        Map<String, Object> scanJson(Scan scan, boolean details) {
            Map<String, Object> json = Json.object(
                    "scan_id", scan.scanId,
                    "uuid", scan.uuid,
                    "scan_timestamp", scan.scanTimestamp);
            Attendee scanned = scannedAttendee(scan);
            if (scanned == null) {
                return json;
            }
            String title = scanned.profile.get("title");
            String fullName = scanned.fullName();
            if (title != null && !title.trim().isEmpty()) {
                fullName = title.trim() + " " + fullName;
            }
            String lastName = scanned.profile.getOrDefault("last_name", "");
            json.put("first_letter", lastName.isEmpty() ? "" : lastName.substring(0, 1).toUpperCase(Locale.ROOT));
            json.put("FULL_NAME", fullName);
            json.put("first_name", scanned.profile.get("first_name"));
            json.put("last_name", scanned.profile.get("last_name"));
            json.put("company_1", scanned.profile.get("company"));
            if (details) {
                json.put("academic_degree", title);
                json.put("email", scanned.profile.getOrDefault("contact_email", scanned.email));
                json.put("phone", scanned.profile.get("phone"));
                json.put("website", firstWebsite(scanned));
            }
            return json;
        }

        String firstWebsite(Attendee attendee) {
            for (Object website : attendee.websites) {
                if (website instanceof String) {
                    return (String) website;
                }
                if (website instanceof Map) {
                    String url = Json.string(castMap(website), "url");
                    if (url != null) {
                        return url;
                    }
                }
            }
            return null;
        }

        // --- sync -------------------------------------------------------------------------------

        Map<String, Object> syncState(Attendee attendee, String eventUuid) {
            Map<String, Object> json = new LinkedHashMap<>();
            if (eventUuid != null && !eventUuid.isEmpty()) {
                for (String section : ITEM_SECTIONS) {
                    json.put(section, state.section(attendee.uuid, eventUuid, section));
                }
            }
            Map<String, Object> categories = new LinkedHashMap<>();
            Map<String, Object> deletions = new LinkedHashMap<>();
            for (Scan scan : state.scansOf(attendee.uuid).values()) {
                if (scan.categoryTimestamp > 0) {
                    categories.put(scan.uuid, Json.object("timestamp", scan.categoryTimestamp, "value", scan.category));
                }
                if (scan.deletionTimestamp > 0) {
                    deletions.put(scan.uuid, Json.object("timestamp", scan.deletionTimestamp, "deleted", scan.deleted));
                }
            }
            json.put("categories", Json.object(SCANS_COLLECTION, categories));
            json.put("deletions", Json.object(SCANS_COLLECTION, deletions));
            return json;
        }

        void mergeSync(Attendee attendee) throws IOException {
            String eventUuid = query.get("event_uuid");
            Map<String, Object> incoming = Json.parseObject(new String(body, StandardCharsets.UTF_8));

            if (eventUuid != null && !eventUuid.isEmpty()) {
                for (String section : ITEM_SECTIONS) {
                    Map<String, Map<String, Map<String, Object>>> stored = state.section(attendee.uuid, eventUuid, section);
                    Map<String, Object> incomingSection = Json.map(incoming, section);
                    if (incomingSection == null) {
                        continue;
                    }
                    for (Map.Entry<String, Object> collection : incomingSection.entrySet()) {
                        Map<String, Map<String, Object>> storedItems = stored.computeIfAbsent(collection.getKey(), k -> new LinkedHashMap<>());
                        for (Map.Entry<String, Object> item : castMap(collection.getValue()).entrySet()) {
                            Map<String, Object> incomingItem = castMap(item.getValue());
                            Map<String, Object> storedItem = storedItems.get(item.getKey());
                            if (storedItem == null || isNotOlder(timestamp(incomingItem), timestamp(storedItem))) {
                                storedItems.put(item.getKey(), incomingItem);
                            }
                        }
                    }
                }
            }

            boolean listChanged = false;
            Map<String, Object> categories = castMap(castMap(incoming.get("categories")).get(SCANS_COLLECTION));
            for (Map.Entry<String, Object> entry : categories.entrySet()) {
                Scan scan = state.scanByUuid(attendee.uuid, entry.getKey());
                Map<String, Object> value = castMap(entry.getValue());
                long timestamp = timestamp(value);
                if (scan != null && timestamp > 0 && isNotOlder(timestamp, scan.categoryTimestamp)) {
                    scan.category = Json.string(value, "value");
                    scan.categoryTimestamp = timestamp;
                }
            }
            Map<String, Object> deletions = castMap(castMap(incoming.get("deletions")).get(SCANS_COLLECTION));
            for (Map.Entry<String, Object> entry : deletions.entrySet()) {
                Scan scan = state.scanByUuid(attendee.uuid, entry.getKey());
                Map<String, Object> value = castMap(entry.getValue());
                long timestamp = timestamp(value);
                if (scan != null && timestamp > 0 && isNotOlder(timestamp, scan.deletionTimestamp)) {
                    listChanged |= scan.deleted != Json.bool(value, "deleted", false);
                    scan.deleted = Json.bool(value, "deleted", false);
                    scan.deletionTimestamp = timestamp;
                }
            }
            if (listChanged) {
                state.listChanged(attendee.uuid);
            }

            StubHttp.sendJson(exchange, 200, syncState(attendee, eventUuid));
        }
    }

    /** Last write wins: a write replaces the stored state unless that is newer. */
    static boolean isNotOlder(long incomingTimestamp, long storedTimestamp) {
        return incomingTimestamp >= storedTimestamp;
    }

    private static long timestamp(Map<String, Object> item) {
        Object timestamp = item.get("timestamp");
        if (timestamp instanceof Number) {
            return ((Number) timestamp).longValue();
        }
        try {
            return timestamp == null ? 0 : Long.parseLong(timestamp.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
