/*
 * Stand-in for the content the maker's content server (FIS) holds: built at start, from the repo's
 * sample sources in src/main/content, by the same build.sh that makes the bundled content.
 *
 * What the server holds = the bundled sources (app/, events/) with server/ laid over them:
 *   server/app/<package>/, server/events/<identifier>/<package>/  files that replace the bundled
 *       ones, except *.sql files, which are appended to the bundled file of the same name (so a
 *       newer database is the bundled one plus a few statements), and config.json files, which
 *       are merged into the bundled one (their "version" and the "config" keys they name replace
 *       the bundled ones; entries of a list of objects with an "identifier", such as the app
 *       configuration's events, replace the bundled entry of that identifier or are added), so a
 *       newer package names only what changed; a server/events/<identifier>/ the app does not
 *       bundle is a whole event of its own;
 *   server/placeholders.txt  images of that content, added to placeholders.txt; a line
 *       "<path> sample" names another file (a video) that SampleFiles makes from its name;
 *   server/permissions/default.json, attendee.json  the permissions without and with a session;
 *   server/assets/<path>  private assets with a source of their own (e.g. an RSS feed).
 * The laid-over tree goes through build.sh in a temp folder; its two archives are split into what
 * the API serves: the app content archive, each event's archive, and each event package's
 * archive with its version (from its config.json) and ETag (SHA-1 of the archive). The private
 * assets are every file the content links under private_assets_domain; those without a source of
 * their own are made by SampleFiles from their names.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ContentStore {

    /** Bytes as served, with their ETag (quoted, as HTTP sends it) and content type. */
    public static final class Blob {
        public final byte[] bytes;
        public final String etag;
        public final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.etag = etagOf(bytes);
            this.contentType = contentType;
        }
    }

    /** One package of an event: its archive (<name>/config.json, …) and version. */
    public static final class EventPackage {
        public final String name;
        public final int version;
        public final Blob archive;

        EventPackage(String name, int version, Blob archive) {
            this.name = name;
            this.version = version;
            this.archive = archive;
        }
    }

    /** An event the app configuration lists, with its whole archive and its packages by name. */
    public static final class Event {
        public final String identifier;
        public final String apiKey;
        public final Blob content;
        public final Map<String, EventPackage> packages = new LinkedHashMap<>();

        Event(String identifier, String apiKey, Blob content) {
            this.identifier = identifier;
            this.apiKey = apiKey;
            this.content = content;
        }
    }

    public final String appApiKey;
    public final String assetsToken;
    public final Blob appContent;
    public final Map<String, Integer> appPackageVersions = new LinkedHashMap<>();
    /** By the event's api_key. */
    public final Map<String, Event> events = new LinkedHashMap<>();
    public final Blob defaultPermissions;
    public final Blob attendeePermissions;
    /** By path below private_assets_domain, e.g. "expo/documents/venue-guide.pdf". */
    public final Map<String, Blob> assets = new LinkedHashMap<>();

    private ContentStore(String appApiKey, String assetsToken, Blob appContent, Blob defaultPermissions, Blob attendeePermissions) {
        this.appApiKey = appApiKey;
        this.assetsToken = assetsToken;
        this.appContent = appContent;
        this.defaultPermissions = defaultPermissions;
        this.attendeePermissions = attendeePermissions;
    }

    public Event getEvent(String apiKey) {
        return events.get(apiKey);
    }

    /** contentDir: src/main/content (its sibling assets/ holds the app's app_config.json). */
    public static ContentStore build(File contentDir) throws IOException, InterruptedException {
        return build(contentDir, null);
    }

    /**
     * As build(contentDir), for a server at another address than the sample content's server_url
     * (a test's server on a free port): every link of the content to the sample server's address
     * names serverUrl instead, so the content it serves points at itself.
     */
    public static ContentStore build(File contentDir, String serverUrl) throws IOException, InterruptedException {
        Path sources = contentDir.getCanonicalFile().toPath();
        Path server = sources.resolve("server");
        Map<String, Object> appConfig = Json.object(Json.parse(read(sources.resolveSibling("assets").resolve("app_config.json"))));

        Path temp = Files.createTempDirectory("stub-content");
        try {
            // The laid-over tree, beside a link to the app's resources that placeholders.py copies
            // some images from (build.sh looks for them in ../res/drawable).
            Path stage = temp.resolve("content");
            copyTree(sources.resolve("app"), stage.resolve("app"));
            copyTree(sources.resolve("events"), stage.resolve("events"));
            layOver(server.resolve("app"), stage.resolve("app"));
            layOver(server.resolve("events"), stage.resolve("events"));
            Files.copy(sources.resolve("build.sh"), stage.resolve("build.sh"));
            Files.copy(sources.resolve("placeholders.py"), stage.resolve("placeholders.py"));
            String placeholders = read(sources.resolve("placeholders.txt"));
            if (Files.exists(server.resolve("placeholders.txt"))) {
                placeholders += "\n" + read(server.resolve("placeholders.txt"));
            }
            Matcher sample = Pattern.compile("(?m)^(\\S+)\\s+sample\\s*$").matcher(placeholders);
            while (sample.find()) {
                Files.write(stage.resolve(sample.group(1)), SampleFiles.make(sample.group(1)));
            }
            placeholders = sample.replaceAll("");
            Files.write(stage.resolve("placeholders.txt"), placeholders.getBytes(StandardCharsets.UTF_8));
            Files.createSymbolicLink(temp.resolve("res"), sources.resolveSibling("res"));
            if (serverUrl != null) {
                String sampleServerUrl = (String) Json.object(Json.object(Json.parse(read(sources.resolve("app/android_app_config/config.json")))).get("config")).get("server_url");
                relink(stage, sampleServerUrl, serverUrl);
            }

            Path out = temp.resolve("out");
            runBuild(stage, out);

            Blob appContent = new Blob(Files.readAllBytes(out.resolve("android_app_content.tar")), "application/x-tar");
            Map<String, byte[]> appFiles = Tar.read(appContent.bytes);
            Map<String, Object> serverAppConfig = Json.object(Json.parse(utf8(appFiles.get("android_app_content/android_app_config/config.json"))));
            Map<String, Object> config = Json.object(serverAppConfig.get("config"));

            List<String> eventKeys = new ArrayList<>();
            for (Object listed : Json.array(config.get("events"))) {
                eventKeys.add((String) Json.object(listed).get("api_key"));
            }
            ContentStore store = new ContentStore(
                    (String) appConfig.get("api_key"),
                    (String) appConfig.get("secret_asset_service_auth_token"),
                    appContent,
                    permissions(server.resolve("permissions/default.json"), eventKeys),
                    permissions(server.resolve("permissions/attendee.json"), eventKeys));

            for (Map.Entry<String, byte[]> file : appFiles.entrySet()) {
                String[] parts = file.getKey().split("/");
                if (parts.length == 3 && parts[2].equals("config.json")) {
                    store.appPackageVersions.put(parts[1], version(file.getValue()));
                }
            }

            Map<String, byte[]> eventArchives = Tar.read(Files.readAllBytes(out.resolve("android_events_content.tar")));
            for (Object listed : Json.array(config.get("events"))) {
                Map<String, Object> listedEvent = Json.object(listed);
                String identifier = (String) listedEvent.get("identifier");
                byte[] eventArchive = eventArchives.get("android_events_content/" + identifier + ".tar");
                if (eventArchive == null) {
                    System.err.println("Content stand-in: no sources for the listed event " + identifier);
                    continue;
                }
                Event event = new Event(identifier, (String) listedEvent.get("api_key"), new Blob(eventArchive, "application/x-tar"));
                for (Map.Entry<String, byte[]> packageArchive : Tar.read(eventArchive).entrySet()) {
                    String name = packageArchive.getKey().substring(identifier.length() + 1).replaceAll("\\.tar$", "");
                    byte[] packageConfig = Tar.read(packageArchive.getValue()).get(name + "/config.json");
                    event.packages.put(name, new EventPackage(name, packageConfig == null ? 0 : version(packageConfig),
                            new Blob(packageArchive.getValue(), "application/x-tar")));
                }
                store.events.put(event.apiKey, event);
            }

            store.collectAssets(stage, server.resolve("assets"), (String) config.get("private_assets_domain"));
            return store;
        } finally {
            deleteTree(temp);
        }
    }

    // --- sources ----------------------------------------------------------------------------

    private static void runBuild(Path stage, Path out) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("bash", stage.resolve("build.sh").toString(), out.toString());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("build.sh failed for the server content:\n" + log);
        }
    }

    /**
     * Lays the server's files over the staged ones: *.sql is appended to the file of the same
     * name, config.json is merged into it (see merge), anything else replaces it. A package laid
     * over a bundled one must be newer.
     */
    private static void layOver(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                Files.createDirectories(target.getParent());
                if (file.getFileName().toString().equals("config.json") && Files.exists(target)
                        && version(Files.readAllBytes(file)) <= version(Files.readAllBytes(target))) {
                    System.err.println("Content stand-in: " + from.relativize(file) + " is not newer than the bundled package");
                }
                if (file.getFileName().toString().endsWith(".sql") && Files.exists(target)) {
                    Files.write(target, ("\n" + read(file)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                } else if (file.getFileName().toString().equals("config.json") && Files.exists(target)) {
                    Object merged = merge(Json.parse(read(target)), Json.parse(read(file)));
                    Files.write(target, Json.write(merged).getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The server's JSON over the bundled one: objects are merged key by key, a list of objects
     * that all have an "identifier" is merged entry by entry (same identifier: merged, else
     * added at the end), anything else is the server's.
     */
    static Object merge(Object bundled, Object server) {
        if (bundled instanceof Map && server instanceof Map) {
            Map<String, Object> merged = new LinkedHashMap<>(Json.object(bundled));
            for (Map.Entry<String, Object> entry : Json.object(server).entrySet()) {
                merged.put(entry.getKey(), merged.containsKey(entry.getKey()) ? merge(merged.get(entry.getKey()), entry.getValue()) : entry.getValue());
            }
            return merged;
        }
        if (bundled instanceof List && server instanceof List && identified(Json.array(bundled)) && identified(Json.array(server))) {
            List<Object> merged = new ArrayList<>(Json.array(bundled));
            for (Object entry : Json.array(server)) {
                Object identifier = Json.object(entry).get("identifier");
                int at = -1;
                for (int i = 0; i < merged.size(); i++) {
                    if (identifier.equals(Json.object(merged.get(i)).get("identifier"))) {
                        at = i;
                    }
                }
                if (at < 0) {
                    merged.add(entry);
                } else {
                    merged.set(at, merge(merged.get(at), entry));
                }
            }
            return merged;
        }
        return server;
    }

    private static boolean identified(List<Object> list) {
        for (Object entry : list) {
            if (!(entry instanceof Map) || !Json.object(entry).containsKey("identifier")) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the address from by to in the staged text files. */
    private static void relink(Path stage, String from, String to) throws IOException {
        try (Stream<Path> files = Files.walk(stage)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)
                    .filter(f -> f.toString().matches(".*\\.(json|sql|html|xml|txt)$"))::iterator) {
                String text = read(file);
                if (text.contains(from)) {
                    Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The permissions file, with an entry (no rules) added for every event of the app
     * configuration it leaves out: an event missing from the permissions is not accessible.
     */
    private static Blob permissions(Path file, List<String> eventKeys) throws IOException {
        Map<String, Object> root = Json.object(Json.parse(read(file)));
        Map<String, Object> permissions = Json.object(root.computeIfAbsent("permissions", k -> new LinkedHashMap<String, Object>()));
        Map<String, Object> events = Json.object(permissions.computeIfAbsent("events", k -> new LinkedHashMap<String, Object>()));
        for (String eventKey : eventKeys) {
            events.putIfAbsent(eventKey, new LinkedHashMap<String, Object>());
        }
        permissions.putIfAbsent("restricted_events", new ArrayList<Object>());
        return new Blob(Json.write(root).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /**
     * Every file the content names below the private assets domain, or through a short link of
     * the same server (AssetLinksApi); a source in server/assets is served as it is, any other
     * file is made from its name.
     */
    private void collectAssets(Path stage, Path assetSources, String assetsDomain) throws IOException {
        TreeSet<String> linked = new TreeSet<>();
        if (assetsDomain != null && !assetsDomain.isEmpty()) {
            String prefix = assetsDomain.endsWith("/") ? assetsDomain : assetsDomain + "/";
            java.net.URI domain = java.net.URI.create(prefix);
            String shortLinks = domain.getScheme() + "://" + domain.getRawAuthority() + AssetLinksApi.PATH;
            Pattern link = Pattern.compile("(?:" + Pattern.quote(prefix) + "|" + Pattern.quote(shortLinks) + ")([A-Za-z0-9_./-]+)");
            try (Stream<Path> files = Files.walk(stage)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)
                        .filter(f -> f.toString().matches(".*\\.(json|sql|html|xml|txt)$"))::iterator) {
                    Matcher matcher = link.matcher(read(file));
                    while (matcher.find()) {
                        linked.add(matcher.group(1));
                    }
                }
            }
        }

        if (Files.isDirectory(assetSources)) {
            try (Stream<Path> files = Files.walk(assetSources)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    String path = assetSources.relativize(file).toString().replace(File.separatorChar, '/');
                    assets.put(path, new Blob(Files.readAllBytes(file), SampleFiles.contentType(path)));
                }
            }
        }
        for (String path : linked) {
            if (assets.containsKey(path) || path.endsWith("/")) {
                continue;
            }
            byte[] made = SampleFiles.make(path, stage);
            if (made == null) {
                System.err.println("Content stand-in: no source for the private asset " + path);
                continue;
            }
            assets.put(path, new Blob(made, SampleFiles.contentType(path)));
        }
    }

    private static int version(byte[] configJson) {
        Object version = Json.object(Json.parse(utf8(configJson))).get("version");
        return version instanceof Number ? ((Number) version).intValue() : 0;
    }

    // --- helpers ----------------------------------------------------------------------------

    static String etagOf(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Links are removed, not followed. */
    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** Reads ustar archives as build.sh writes them: regular files by name, in archive order. */
    static final class Tar {
        static Map<String, byte[]> read(byte[] tar) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            int offset = 0;
            while (offset + 512 <= tar.length && tar[offset] != 0) {
                String name = field(tar, offset, 100);
                String prefix = field(tar, offset + 345, 155);
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }
                int size = Integer.parseInt(field(tar, offset + 124, 12).trim(), 8);
                char type = (char) tar[offset + 156];
                if (type == '0' || type == 0) {
                    byte[] content = new byte[size];
                    System.arraycopy(tar, offset + 512, content, 0, size);
                    files.put(name, content);
                }
                offset += 512 + ((size + 511) / 512) * 512;
            }
            return files;
        }

        private static String field(byte[] tar, int offset, int length) {
            int end = offset;
            while (end < offset + length && tar[end] != 0) {
                end++;
            }
            return new String(tar, offset, end - offset, StandardCharsets.US_ASCII);
        }
    }

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            return (Map<String, Object>) value;
        }

        @SuppressWarnings("unchecked")
        static List<Object> array(Object value) {
            return (List<Object>) value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20 || c > 0x7e) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }

        private Object value() {
            space();
            if (at >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                space();
                if (peek('}')) {
                    return object;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    object.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                space();
                if (peek(']')) {
                    return array;
                }
                do {
                    array.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return array;
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", at)) {
                at += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", at)) {
                at += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", at)) {
                at += 4;
                return null;
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) {
                throw error("unexpected " + c);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped);
                }
            }
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected " + c);
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON: " + message + " at " + at);
        }
    }

    /** What the server holds, in short: versions of the packages and the number of assets. */
    public String describe() {
        StringBuilder out = new StringBuilder("app content " + appContent.etag + " " + appPackageVersions + "\n");
        for (Event event : events.values()) {
            out.append("event ").append(event.identifier).append(" (").append(event.apiKey).append(")");
            for (EventPackage eventPackage : event.packages.values()) {
                out.append(' ').append(eventPackage.name).append('=').append(eventPackage.version);
            }
            out.append('\n');
        }
        out.append(assets.size()).append(" private assets\n");
        return out.toString();
    }
}
