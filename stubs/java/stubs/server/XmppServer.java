/*
 * Stand-in for the maker's XMPP messaging server: Debian's ejabberd (package ejabberd), run on
 * this machine by stubs/xmpp/start-xmpp.sh with the configuration stubs/xmpp/ejabberd.yml, its
 * folder ${java.io.tmpdir}/xmpp-stand-in-<port>. The sample configuration's xmpp_server_host and
 * xmpp_server_port (127.0.0.1:5222) point at it. Its certificate is made at start; the app's
 * connection trusts it because the start sets javax.net.ssl.trustStore to the trust store made
 * beside it. The attendee API stand-in gives each attendee of the network an account named by
 * the attendee's uuid (AttendeeStore.Network.addMessagingAccount), the session token as password
 * once they sign in (startSession), over the server's HTTP API on 127.0.0.1. One server per JVM, started on first need; its state lives in
 * system properties so that the classes loaded by Robolectric's sandbox find the server that
 * the start made outside it.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class XmppServer {

    /** The XMPP domain: the sample configuration's xmpp_server_host. */
    public static final String DOMAIN = "127.0.0.1";
    /** The sample configuration's xmpp_server_port, where the start runs the server. */
    public static final int DEFAULT_PORT = 5222;
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private static final String KEY = "stubs.xmppServer.";

    public final int port;
    public final int apiPort;
    public final File dir;

    private XmppServer(int port, int apiPort, File dir) {
        this.port = port;
        this.apiPort = apiPort;
        this.dir = dir;
    }

    /**
     * The server of this JVM, started now if none runs yet: on port (0: a free one; DEFAULT_PORT
     * joins the one already there if another run holds it). Null when ejabberd is not installed
     * or does not start; the rest of the stand-ins run without it.
     */
    public static XmppServer start(int port) {
        Properties properties = System.getProperties();
        synchronized (properties) {
            XmppServer running = running();
            if (running != null) {
                return running;
            }
            if (properties.getProperty(KEY + "failed") != null) {
                return null;
            }
            try {
                XmppServer server = launch(port);
                properties.setProperty(KEY + "port", String.valueOf(server.port));
                properties.setProperty(KEY + "apiPort", String.valueOf(server.apiPort));
                properties.setProperty(KEY + "dir", server.dir.getPath());
                // The app's connection trusts the certificate made at start (and only it).
                properties.setProperty("javax.net.ssl.trustStore", new File(server.dir, "truststore.p12").getPath());
                properties.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
                properties.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                return server;
            } catch (Exception e) {
                properties.setProperty(KEY + "failed", String.valueOf(e));
                System.out.println("XMPP server stand-in not started (" + e.getMessage() + "); messaging stays offline");
                return null;
            }
        }
    }

    /** The server this JVM started or joined, or null. */
    public static XmppServer running() {
        Properties properties = System.getProperties();
        String port = properties.getProperty(KEY + "port");
        if (port == null) {
            return null;
        }
        return new XmppServer(Integer.parseInt(port), Integer.parseInt(properties.getProperty(KEY + "apiPort")),
                new File(properties.getProperty(KEY + "dir")));
    }

    private static XmppServer launch(int port) throws Exception {
        if (port != DEFAULT_PORT) {
            return launch(port == 0 ? freePort() : port, freePort());
        }
        // Runs on this machine start or join the server of the default port one at a time (a
        // lock file), so that only the run that starts it writes its folder and certificate.
        File lock = new File(System.getProperty("java.io.tmpdir"), "xmpp-stand-in-" + DEFAULT_PORT + ".lock");
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(lock.toPath(),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             java.nio.channels.FileLock held = channel.lock()) {
            if (answers(DEFAULT_PORT)) {
                File dir = folder(DEFAULT_PORT);
                if (!new File(dir, "truststore.p12").isFile()) {
                    throw new IOException("port " + DEFAULT_PORT + " is held by another server");
                }
                return new XmppServer(DEFAULT_PORT, DEFAULT_PORT + 58, dir);
            }
            return launch(DEFAULT_PORT, DEFAULT_PORT + 58);
        }
    }

    private static XmppServer launch(int c2s, int api) throws Exception {
        if (answers(c2s) || answers(api)) {
            throw new IOException("port " + c2s + " or " + api + " is taken");
        }
        File dir = folder(c2s);
        deleteTree(dir);
        XmppServer server = new XmppServer(c2s, api, dir);
        server.run();
        // The server ends with the JVM that started it (this process, whatever the folder says
        // later).
        long pid = server.pid();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> end(pid)));
        return server;
    }

    private static File folder(int port) {
        return new File(System.getProperty("java.io.tmpdir"), "xmpp-stand-in-" + port);
    }

    private void run() throws Exception {
        File script = new File("stubs/xmpp/start-xmpp.sh");
        if (!new File("/usr/sbin/ejabberdctl").isFile()) {
            throw new IOException("ejabberd is not installed");
        }
        Process process = new ProcessBuilder("bash", script.getPath(), dir.getPath(), String.valueOf(port), String.valueOf(apiPort))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("start-xmpp.sh: " + output.trim());
        }
    }

    /** Ends the server; its accounts and archive stay in its folder for restart(). */
    public void stop() {
        try {
            end(pid());
        } catch (IOException | NumberFormatException e) {
            // not started by this JVM
        }
        for (int i = 0; i < 100 && answers(port); i++) {
            sleep(50);
        }
    }

    private long pid() throws IOException {
        return Long.parseLong(new String(Files.readAllBytes(new File(dir, "ejabberd.pid").toPath()), StandardCharsets.UTF_8).trim());
    }

    private static void end(long pid) {
        ProcessHandle.of(pid).ifPresent(process -> {
            process.destroy();
            try {
                process.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                process.destroyForcibly();
            }
        });
    }

    /** Starts the stopped server again, on its ports, with its accounts and archive. */
    public void restart() throws Exception {
        run();
        long pid = pid();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> end(pid)));
    }

    /** The account of an attendee (uuid) now has this password: made if new. */
    public void setAccount(String user, String password) throws IOException {
        try {
            call("change_password", Json.object("user", user, "host", DOMAIN, "newpass", password));
        } catch (IOException unknownUser) {
            call("register", Json.object("user", user, "host", DOMAIN, "password", password));
        }
    }

    /**
     * Makes the account of an attendee (uuid) if it does not exist yet, with a password nobody
     * knows: messages sent to the attendee wait for them until they sign in (setAccount).
     */
    public void addAccount(String user) throws IOException {
        if (!call("check_account", Json.object("user", user, "host", DOMAIN)).trim().equals("0")) {
            call("register", Json.object("user", user, "host", DOMAIN, "password", AttendeeStore.randomToken()));
        }
    }

    /** Empties the message archive of an account (user: the attendee's uuid). */
    public void removeArchive(String user) throws IOException {
        call("remove_mam_for_user", Json.object("user", user, "host", DOMAIN));
    }

    /** Delivers a stanza (XML) from a JID to a JID, as the server's own services send them. */
    public void sendStanza(String from, String to, String stanza) throws IOException {
        call("send_stanza", Json.object("from", from, "to", to, "stanza", stanza));
    }

    private String call(String command, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + apiPort + "/api/" + command).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IOException("XMPP server " + command + ": " + status + " " + text);
            }
            return text;
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
