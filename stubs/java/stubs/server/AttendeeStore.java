/*
 * Part of the stand-in for the maker's attendee management API (see AttendeeApiHandler): the
 * state it keeps, in memory for the life of the server, seeded from the readable sample file
 * src/main/content/server/attendees.json. Networks (one per app, by the configuration's
 * attendee_management.uuid) hold attendees, access codes, sessions, temporary sessions with the
 * access code they passed, pending e-mail verifications and password resets, and devices; the
 * sign-in services' stand-ins (SignInServicesHandler) keep their accounts and grants here too,
 * so the attendee API can tell whose grant the app presents. Callers lock the store while they
 * read or change it (synchronized (store) { ... }).
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AttendeeStore {

    /** The profile fields an attendee edits, as the API writes and reads them. */
    public static final String[] PROFILE_FIELDS = {"title", "first_name", "last_name", "company", "position",
            "about_me", "about_my_company", "phone", "twitter", "xing", "linkedin", "instagram", "youtube",
            "header_background"};

    public static final class Attendee {
        public String uuid;
        /** False for an invited attendee whose account does not exist yet. */
        public boolean registered;
        /** True when the account was made by a sign-up (not from an invitation). */
        public boolean createdBySignUp;
        public String email;
        public String username;
        public String password;
        public boolean emailVerified;
        public long emailVerificationExpiresAt;
        public final Map<String, String> profile = new LinkedHashMap<>();
        public List<Object> websites = new ArrayList<>();
        public Map<String, Object> tags = new LinkedHashMap<>();
        public boolean optedOut;
        public boolean hiddenInApp;
        public boolean networkingAccess = true;
        public boolean emailOptedOut;
        /** Sign-in service name to the account id there. */
        public final Map<String, String> signInServices = new LinkedHashMap<>();
        /** The app's link scheme, for the links in its e-mails ("meg-…"). */
        public String appScheme;
        public String sollezoAccessToken;
        public byte[] image;
        public long version = 1;

        public String etag() {
            return "\"" + uuid + "-" + version + "\"";
        }

        public void changed() {
            version++;
        }

        public String fullName() {
            String first = profile.getOrDefault("first_name", "");
            String last = profile.getOrDefault("last_name", "");
            return (first + " " + last).trim();
        }
    }

    public static final class AccessCode {
        public String code;
        /** Set for a personal invitation: the address it went to, and the invited attendee. */
        public String email;
        public String attendeeUuid;
    }

    public static final class Device {
        public String id;
        public String attendeeUuid;
        public String platform;
        public String language;
    }

    public static final class Network {
        public String uuid;
        public long emailVerificationMillis = 48L * 3600 * 1000;
        public final List<AccessCode> accessCodes = new ArrayList<>();
        public final Map<String, Attendee> attendees = new LinkedHashMap<>();
        /** Session token to attendee uuid. */
        public final Map<String, String> sessions = new LinkedHashMap<>();
        /** Temporary session id (before login) to the access code it passed. */
        public final Map<String, String> temporarySessions = new LinkedHashMap<>();
        /** Verification token to attendee uuid. */
        public final Map<String, String> emailVerifications = new LinkedHashMap<>();
        /** Password reset token to attendee uuid. */
        public final Map<String, String> passwordResets = new LinkedHashMap<>();
        public final Map<String, Device> devices = new LinkedHashMap<>();

        public AccessCode findAccessCode(String code) {
            if (code == null) {
                return null;
            }
            for (AccessCode accessCode : accessCodes) {
                if (accessCode.code.equalsIgnoreCase(code.trim())) {
                    return accessCode;
                }
            }
            return null;
        }

        /** The registered account with this e-mail (any case), or null. */
        public Attendee findAccount(String email) {
            if (email == null) {
                return null;
            }
            for (Attendee attendee : attendees.values()) {
                if (attendee.registered && attendee.email != null && attendee.email.equalsIgnoreCase(email.trim())) {
                    return attendee;
                }
            }
            return null;
        }

        public Attendee findAccountByUsername(String username) {
            if (username == null) {
                return null;
            }
            for (Attendee attendee : attendees.values()) {
                if (attendee.registered && attendee.username != null && attendee.username.equalsIgnoreCase(username.trim())) {
                    return attendee;
                }
            }
            return null;
        }

        public Attendee findAccountBySignIn(String service, String accountId) {
            for (Attendee attendee : attendees.values()) {
                if (attendee.registered && accountId != null && accountId.equals(attendee.signInServices.get(service))) {
                    return attendee;
                }
            }
            return null;
        }

        public Attendee sessionAttendee(String token) {
            if (token == null) {
                return null;
            }
            String uuid = sessions.get(token);
            return uuid == null ? null : attendees.get(uuid);
        }

        /**
         * A new session; the attendee's account at the XMPP server stand-in (if one runs) takes
         * its token as password, as the app logs in there with it.
         */
        public String startSession(Attendee attendee) {
            String token = randomToken();
            sessions.put(token, attendee.uuid);
            XmppServer xmpp = XmppServer.running();
            if (xmpp != null) {
                try {
                    xmpp.setAccount(attendee.uuid, token);
                } catch (IOException e) {
                    System.err.println("XMPP server stand-in: no account for " + attendee.uuid + ": " + e.getMessage());
                }
            }
            return token;
        }

        /**
         * The attendee's account at the XMPP server stand-in (if one runs), made with the attendee:
         * every attendee of the network has one, so that messages sent before they first sign
         * in wait for them.
         */
        public void addMessagingAccount(Attendee attendee) {
            XmppServer xmpp = XmppServer.running();
            if (xmpp != null) {
                try {
                    xmpp.addAccount(attendee.uuid);
                } catch (IOException e) {
                    System.err.println("XMPP server stand-in: no account for " + attendee.uuid + ": " + e.getMessage());
                }
            }
        }

        /** Ends every session and device of the attendee; returns how many sessions ended. */
        public int endSessions(String attendeeUuid) {
            int ended = 0;
            for (java.util.Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue().equals(attendeeUuid)) {
                    it.remove();
                    ended++;
                }
            }
            devices.values().removeIf(device -> device.attendeeUuid.equals(attendeeUuid));
            return ended;
        }
    }

    /** An account at one of the sign-in services' stand-ins. */
    public static final class SignInAccount {
        public String service;
        public String id;
        public String email;
        public String firstName;
        public String lastName;
        public String company;
        public String position;
    }

    /**
     * A sign-in grant: an authorization code or an access token, of a service's account or (for
     * the app's own "sollezo" sign-in) of an attendee of a network.
     */
    public static final class Grant {
        public String service;
        public String accountId;
        public String networkUuid;
        public String attendeeUuid;
        public String redirectUri;
        public String tokenSecret;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public final Map<String, Network> networks = new LinkedHashMap<>();
    /** Service name to its accounts by id. */
    public final Map<String, Map<String, SignInAccount>> signInAccounts = new LinkedHashMap<>();
    public final Map<String, Grant> authorizationCodes = new LinkedHashMap<>();
    public final Map<String, Grant> accessTokens = new LinkedHashMap<>();
    /** OAuth 1.0a (Xing): request token to { secret, callback, verifier once approved }. */
    public final Map<String, String[]> requestTokens = new LinkedHashMap<>();
    /** OAuth 1.0a (Xing): request token to the account that approved it. */
    public final Map<String, String> approvedRequestTokens = new LinkedHashMap<>();

    public static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /** An access code as one would type it: letters and digits, no look-alikes. */
    public static String randomCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    public static AttendeeStore load(File seedFile) throws IOException {
        AttendeeStore store = new AttendeeStore();
        if (seedFile == null || !seedFile.isFile()) {
            System.err.println("attendee API stand-in: no sample attendees at " + seedFile);
            return store;
        }
        Map<String, Object> seed = Json.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        for (Object networkObject : Json.list(seed, "networks")) {
            if (networkObject instanceof Map) {
                store.loadNetwork(castMap(networkObject));
            }
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object object) {
        return (Map<String, Object>) object;
    }

    private void loadNetwork(Map<String, Object> seed) {
        Network network = new Network();
        network.uuid = Json.string(seed, "uuid");
        if (seed.get("email_verification_hours") instanceof Number) {
            network.emailVerificationMillis = ((Number) seed.get("email_verification_hours")).longValue() * 3600 * 1000;
        }

        for (Object codeObject : Json.list(seed, "access_codes")) {
            Map<String, Object> codeSeed = castMap(codeObject);
            AccessCode accessCode = new AccessCode();
            accessCode.code = Json.string(codeSeed, "code");
            accessCode.email = Json.string(codeSeed, "email");
            accessCode.attendeeUuid = Json.string(codeSeed, "attendee_uuid");
            network.accessCodes.add(accessCode);
        }

        for (Object attendeeObject : Json.list(seed, "attendees")) {
            Map<String, Object> attendeeSeed = castMap(attendeeObject);
            Attendee attendee = new Attendee();
            attendee.uuid = Json.string(attendeeSeed, "uuid");
            attendee.registered = Json.bool(attendeeSeed, "registered", true);
            attendee.email = Json.string(attendeeSeed, "email");
            attendee.username = Json.string(attendeeSeed, "username");
            attendee.password = Json.string(attendeeSeed, "password");
            attendee.emailVerified = Json.bool(attendeeSeed, "email_verified", true);
            attendee.emailVerificationExpiresAt = System.currentTimeMillis() + network.emailVerificationMillis;
            for (String field : PROFILE_FIELDS) {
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
            attendee.optedOut = Json.bool(attendeeSeed, "opted_out", false);
            attendee.hiddenInApp = Json.bool(attendeeSeed, "hidden_in_app", false);
            attendee.networkingAccess = Json.bool(attendeeSeed, "networking_access", true);
            attendee.emailOptedOut = Json.bool(attendeeSeed, "email_opted_out", false);
            Map<String, Object> services = Json.map(attendeeSeed, "sign_in_services");
            if (services != null) {
                for (Map.Entry<String, Object> service : services.entrySet()) {
                    attendee.signInServices.put(service.getKey(), String.valueOf(service.getValue()));
                }
            }
            network.attendees.put(attendee.uuid, attendee);
            network.addMessagingAccount(attendee);
        }

        Map<String, Object> services = Json.map(seed, "sign_in_services");
        if (services != null) {
            for (Map.Entry<String, Object> service : services.entrySet()) {
                Map<String, SignInAccount> accounts = signInAccounts.computeIfAbsent(service.getKey(), k -> new LinkedHashMap<>());
                for (Object accountObject : (List<?>) service.getValue()) {
                    Map<String, Object> accountSeed = castMap(accountObject);
                    SignInAccount account = new SignInAccount();
                    account.service = service.getKey();
                    account.id = Json.string(accountSeed, "id");
                    account.email = Json.string(accountSeed, "email");
                    account.firstName = Json.string(accountSeed, "first_name");
                    account.lastName = Json.string(accountSeed, "last_name");
                    account.company = Json.string(accountSeed, "company");
                    account.position = Json.string(accountSeed, "position");
                    accounts.put(account.id, account);
                }
            }
        }

        networks.put(network.uuid, network);
    }
}
