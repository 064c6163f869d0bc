/*
 * Stand-in for the maker's attendee management API, mounted under /v1/networks/ (see
 * StubServer). Paths are /v1/networks/{network uuid}/..., the network uuid being the app
 * configuration's attendee_management.uuid. State lives in AttendeeStore, seeded from
 * src/main/content/server/attendees.json; e-mail goes to StubMail's folder (target/stub-mail/).
 *
 * Headers as the app sends them: X-Session-Token (a session token after login, the app's
 * temporary session id before), X-Client-Language, If-None-Match. Errors are
 * { "code": ..., "message": ... }: 401 for a missing, unknown or revoked session token; 403
 * "email_not_verified", "email_verification_expired", "attendee_opted_out",
 * "no_networking_access" as NetworkingBaseFragment.handleHttpError maps them. Profiles and
 * attendee lists carry an ETag and answer a matching If-None-Match with 304.
 *
 * Routes (below /v1/networks/{uuid}/):
 *   POST   auth/access_code           {access_code}             check a code for the temporary session,
 *                                                                or open the closed networking for a session
 *   POST   auth/access_code/resend    {email}                   mail the access code again
 *   POST   auth/signup                {first_name, last_name, email, password, registration, app_scheme}
 *   POST   auth/login                 {email | username, password}
 *   POST   auth/social                {service, access_token, [access_token_secret], type, [registration], app_scheme}
 *   DELETE auth/session                                         logout (ends the session)
 *   PUT    auth/password              {old_password, new_password}
 *   POST   auth/password/reset        {email}                   mail a link to the page below
 *   GET    auth/password/reset?token= / POST auth/password/new   web page that sets a new password
 *   GET    auth/verify_email?token=                             web page of the verification link
 *   DELETE auth/email_delete                                    cancel an unverified registration
 *   GET    me / PUT me {attendee} / DELETE me                   own profile; delete the account
 *   PUT    me/image (image/jpeg) / DELETE me/image
 *   PUT    me/email_opt_out           {email_opted_out}
 *   GET    me/export                                            everything kept about the attendee
 *   POST   devices {device_id, platform, language} / DELETE devices/{id}
 *   GET    attendees/{uuid}                                     (the attendee lists, tags, meetings and
 *                                                                availability: NetworkingApiHandler)
 *   GET    images/{uuid}-{version}.jpg
 *   GET/POST oauth/login, oauth/register; POST oauth/token      the app's own OAuth 2.0 sign-in ("sollezo")
 *   POST   admin/sessions/revoke {email}, admin/email_verification/expire {email}   for tries and tests
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubs.server.AttendeeStore.AccessCode;
import stubs.server.AttendeeStore.Attendee;
import stubs.server.AttendeeStore.Device;
import stubs.server.AttendeeStore.Grant;
import stubs.server.AttendeeStore.Network;
import stubs.server.AttendeeStore.SignInAccount;

public class AttendeeApiHandler implements HttpHandler {

    public static final String PREFIX = "/v1/networks/";
    private static final String SESSION_HEADER = "X-Session-Token";
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    private final AttendeeStore store;
    private final StubMail mail;

    public AttendeeApiHandler(AttendeeStore store, StubMail mail) {
        this.store = store;
        this.mail = mail;
    }

    /** The sample attendees the API starts with: contentDir/server/attendees.json. */
    public static File seedFile(File contentDir) {
        return new File(contentDir, "server/attendees.json");
    }

    public AttendeeStore getStore() {
        return store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) {
                StubHttp.sendError(exchange, 404, "not_found", "Unknown path.");
                return;
            }
            String rest = path.substring(PREFIX.length());
            int slash = rest.indexOf('/');
            String networkUuid = slash < 0 ? rest : rest.substring(0, slash);
            String route = slash < 0 ? "" : rest.substring(slash + 1);
            while (route.endsWith("/")) {
                route = route.substring(0, route.length() - 1);
            }
            byte[] body = StubHttp.readBody(exchange);

            synchronized (store) {
                Network network = store.networks.get(networkUuid);
                if (network == null) {
                    StubHttp.sendError(exchange, 404, "network_not_found", "No network with this key.");
                    return;
                }
                new Call(exchange, network, exchange.getRequestMethod().toUpperCase(Locale.US), route, body).dispatch();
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

    /** One request: its network, route and body. */
    private final class Call {
        private final HttpExchange exchange;
        private final Network network;
        private final String method;
        private final String route;
        private final byte[] body;
        private final String base;

        Call(HttpExchange exchange, Network network, String method, String route, byte[] body) {
            this.exchange = exchange;
            this.network = network;
            this.method = method;
            this.route = route;
            this.body = body;
            this.base = StubHttp.baseUrl(exchange) + PREFIX + network.uuid + "/";
        }

        void dispatch() throws IOException {
            switch (method + " " + route) {
                case "POST auth/access_code": accessCode(); return;
                case "POST auth/access_code/resend": resendAccessCode(); return;
                case "POST auth/signup": signUp(); return;
                case "POST auth/login": login(); return;
                case "POST auth/social": socialSignIn(); return;
                case "DELETE auth/session": logout(); return;
                case "PUT auth/password": changePassword(); return;
                case "POST auth/password/reset": requestPasswordReset(); return;
                case "GET auth/password/reset": passwordResetPage(null); return;
                case "POST auth/password/new": setNewPassword(); return;
                case "GET auth/verify_email": verifyEmail(); return;
                case "DELETE auth/email_delete": cancelEmailVerification(); return;
                case "GET me": me(); return;
                case "PUT me": updateMe(); return;
                case "DELETE me": deleteMe(); return;
                case "PUT me/image": putImage(); return;
                case "DELETE me/image": deleteImage(); return;
                case "PUT me/email_opt_out": emailOptOut(); return;
                case "GET me/export": export(); return;
                case "POST devices": registerDevice(); return;
                case "GET oauth/login": oauthLoginPage(null); return;
                case "POST oauth/login": oauthLogin(); return;
                case "GET oauth/register": oauthRegisterPage(null); return;
                case "POST oauth/register": oauthRegister(); return;
                case "POST oauth/token": oauthToken(); return;
                case "POST admin/sessions/revoke": revokeSessions(); return;
                case "POST admin/email_verification/expire": expireEmailVerification(); return;
                default:
                    break;
            }
            if (method.equals("DELETE") && route.startsWith("devices/")) {
                unregisterDevice(route.substring("devices/".length()));
            } else if (method.equals("GET") && route.startsWith("attendees/")) {
                attendee(route.substring("attendees/".length()));
            } else if (method.equals("GET") && route.startsWith("images/")) {
                image(route.substring("images/".length()));
            } else {
                StubHttp.sendError(exchange, 404, "not_found", "No such API call: " + method + " " + route);
            }
        }

        // --- helpers ----------------------------------------------------------------------------

        Map<String, Object> json() {
            return Json.parseObject(new String(body, StandardCharsets.UTF_8));
        }

        Map<String, String> form() {
            return StubHttp.parseForm(new String(body, StandardCharsets.UTF_8));
        }

        String token() {
            return StubHttp.header(exchange, SESSION_HEADER);
        }

        /** The session's attendee, or null after answering 401. */
        Attendee requireSession() throws IOException {
            Attendee attendee = network.sessionAttendee(token());
            if (attendee == null) {
                StubHttp.sendError(exchange, 401, "invalid_session_token", "Your session has ended. Please log in again.");
            }
            return attendee;
        }

        /** False after answering 403 for an address that is not verified. */
        boolean requireVerified(Attendee attendee) throws IOException {
            if (attendee.emailVerified) {
                return true;
            }
            if (System.currentTimeMillis() > attendee.emailVerificationExpiresAt) {
                StubHttp.sendError(exchange, 403, "email_verification_expired", "Email Verification Link Expired");
            } else {
                StubHttp.sendError(exchange, 403, "email_not_verified", "Email Not Verified");
            }
            return false;
        }

        /** False after answering 403 for an attendee who may not use the networking now. */
        boolean requireNetworking(Attendee attendee) throws IOException {
            if (!requireVerified(attendee)) {
                return false;
            }
            if (attendee.optedOut) {
                StubHttp.sendError(exchange, 403, "attendee_opted_out", "Attendee has opted out of networking");
                return false;
            }
            if (!attendee.networkingAccess) {
                StubHttp.sendError(exchange, 403, "no_networking_access", "No access to closed networking.");
                return false;
            }
            return true;
        }

        boolean notModified(String etag) {
            String ifNoneMatch = StubHttp.header(exchange, "If-None-Match");
            return ifNoneMatch != null && ifNoneMatch.equals(etag);
        }

        String appScheme(Attendee attendee) {
            return attendee != null && attendee.appScheme != null && !attendee.appScheme.isEmpty() ? attendee.appScheme : "meglink";
        }

        String imageUrl(Attendee attendee) {
            return attendee.image == null ? null : base + "images/" + attendee.uuid + "-" + attendee.version + ".jpg";
        }

        Map<String, Object> shortForm(Attendee attendee) {
            Map<String, Object> json = Json.object(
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
            return json;
        }

        Map<String, Object> fullForm(Attendee attendee, boolean own) {
            Map<String, Object> json = shortForm(attendee);
            json.put("image_full_url", imageUrl(attendee));
            json.put("meg_basic_detail_image_full_url", imageUrl(attendee));
            for (String field : AttendeeStore.PROFILE_FIELDS) {
                json.putIfAbsent(field, attendee.profile.get(field));
            }
            json.put("email", attendee.profile.getOrDefault("contact_email", attendee.email));
            json.put("websites", attendee.websites);
            json.put("header_background_url", null);
            if (own) {
                json.put("email_opted_out", attendee.emailOptedOut);
                json.put("sollezo_access_token", attendee.sollezoAccessToken);
            }
            return json;
        }

        Attendee newAttendee() {
            Attendee attendee = new Attendee();
            attendee.uuid = java.util.UUID.randomUUID().toString();
            attendee.createdBySignUp = true;
            attendee.registered = true;
            return attendee;
        }

        void sendVerificationMail(Attendee attendee) {
            String verificationToken = AttendeeStore.randomToken();
            network.emailVerifications.put(verificationToken, attendee.uuid);
            attendee.emailVerificationExpiresAt = System.currentTimeMillis() + network.emailVerificationMillis;
            mail.send("verify_email", attendee.email, "Please verify your e-mail address",
                    "Hello " + attendee.fullName() + ",\n\nplease open this link to verify your e-mail address for the networking:\n\n"
                            + base + "auth/verify_email?token=" + verificationToken
                            + "\n\nThe link is valid for " + (network.emailVerificationMillis / 3600000) + " hours.");
        }

        Map<String, Object> sessionAnswer(Attendee attendee, boolean created) {
            return Json.object("session_token", network.startSession(attendee), "attendee_uuid", attendee.uuid,
                    "email", attendee.email, "created", created);
        }

        // --- access codes -----------------------------------------------------------------------

        void accessCode() throws IOException {
            AccessCode accessCode = network.findAccessCode(Json.string(json(), "access_code"));
            if (accessCode == null) {
                StubHttp.sendError(exchange, 404, "invalid_access_code", "This access code is not valid.");
                return;
            }
            String token = token();
            Attendee attendee = network.sessionAttendee(token);
            if (attendee != null) {
                // a logged attendee opens the closed networking with the code
                attendee.networkingAccess = true;
                attendee.changed();
                StubHttp.sendJson(exchange, 200, Json.object("access_code", accessCode.code, "networking_access", true));
                return;
            }
            if (token == null || token.isEmpty()) {
                StubHttp.sendError(exchange, 400, "missing_session", "The temporary session is missing.");
                return;
            }
            network.temporarySessions.put(token, accessCode.code);
            StubHttp.sendJson(exchange, 200, Json.object("access_code", accessCode.code,
                    "invitation", accessCode.email != null, "email", accessCode.email));
        }

        void resendAccessCode() throws IOException {
            String email = Json.string(json(), "email");
            List<AccessCode> codes = new ArrayList<>();
            for (AccessCode accessCode : network.accessCodes) {
                if (accessCode.email != null && email != null && accessCode.email.equalsIgnoreCase(email.trim())) {
                    codes.add(accessCode);
                }
            }
            Attendee account = network.findAccount(email);
            if (codes.isEmpty() && account != null) {
                for (AccessCode accessCode : network.accessCodes) {
                    if (accessCode.email == null) {
                        codes.add(accessCode);
                        break;
                    }
                }
            }
            if (codes.isEmpty()) {
                StubHttp.sendError(exchange, 404, "email_not_found", "No invitation or account uses this e-mail address.");
                return;
            }
            StringBuilder text = new StringBuilder("Hello,\n\nyour access code for the networking:\n\n");
            for (AccessCode accessCode : codes) {
                text.append("    ").append(accessCode.code).append("\n\nEnter it in the app, or open this link with the app:\n")
                        .append(appScheme(account)).append("://networking/access_code?access_code=").append(accessCode.code).append("\n\n");
            }
            String to = account != null ? account.email : codes.get(0).email;
            mail.send("access_code", to, "Your access code", text.toString());
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        // --- sign-up and login ------------------------------------------------------------------

        void signUp() throws IOException {
            Map<String, Object> request = json();
            String firstName = trim(Json.string(request, "first_name"));
            String lastName = trim(Json.string(request, "last_name"));
            String email = trim(Json.string(request, "email"));
            String password = trim(Json.string(request, "password"));
            boolean closed = "closed".equalsIgnoreCase(Json.string(request, "registration"));

            if (email.length() < 5 || !email.contains("@")) {
                StubHttp.sendError(exchange, 422, "invalid_email", "Please enter a valid e-mail address.");
                return;
            }
            if (password.length() < 6 || password.length() > 50) {
                StubHttp.sendError(exchange, 422, "invalid_password", "The password needs 6 to 50 characters.");
                return;
            }
            if (network.findAccount(email) != null) {
                StubHttp.sendError(exchange, 409, "email_taken", "An account with this e-mail address exists already.");
                return;
            }

            AccessCode accessCode = network.findAccessCode(network.temporarySessions.get(token()));
            Attendee attendee;
            if (closed) {
                if (accessCode == null) {
                    StubHttp.sendError(exchange, 403, "invalid_access_code", "Please enter your access code first.");
                    return;
                }
                Attendee invited = accessCode.attendeeUuid != null ? network.attendees.get(accessCode.attendeeUuid) : null;
                if (invited != null && invited.registered) {
                    StubHttp.sendError(exchange, 409, "account_taken", "The account of this invitation exists already.");
                    return;
                }
                attendee = invited != null ? invited : newAttendee();
            } else {
                if (firstName.isEmpty() || lastName.isEmpty()) {
                    StubHttp.sendError(exchange, 422, "invalid_name", "First and last name are needed.");
                    return;
                }
                attendee = newAttendee();
            }

            attendee.registered = true;
            attendee.email = email;
            attendee.password = password;
            attendee.emailVerified = false;
            attendee.appScheme = Json.string(request, "app_scheme");
            if (!firstName.isEmpty()) {
                attendee.profile.put("first_name", firstName);
            }
            if (!lastName.isEmpty()) {
                attendee.profile.put("last_name", lastName);
            }
            attendee.changed();
            network.attendees.put(attendee.uuid, attendee);
            network.temporarySessions.remove(token());

            sendVerificationMail(attendee);
            StubHttp.sendJson(exchange, 201, sessionAnswer(attendee, true));
        }

        void login() throws IOException {
            Map<String, Object> request = json();
            String username = Json.string(request, "username");
            Attendee attendee = username != null ? network.findAccountByUsername(username) : network.findAccount(Json.string(request, "email"));
            String password = trim(Json.string(request, "password"));
            if (attendee == null || attendee.password == null || !attendee.password.equals(password)) {
                StubHttp.sendError(exchange, 401, "invalid_credentials", "The e-mail address or the password is wrong.");
                return;
            }
            StubHttp.sendJson(exchange, 200, sessionAnswer(attendee, false));
        }

        void socialSignIn() throws IOException {
            Map<String, Object> request = json();
            String service = trim(Json.string(request, "service")).toLowerCase(Locale.US);
            String type = trim(Json.string(request, "type"));
            Grant grant = store.accessTokens.get(Json.string(request, "access_token"));
            if (grant == null || !service.equals(grant.service)) {
                StubHttp.sendError(exchange, 401, "invalid_sign_in", "The sign-in with " + service + " was not accepted.");
                return;
            }

            if (service.equals("sollezo")) {
                Attendee attendee = network.uuid.equals(grant.networkUuid) ? network.attendees.get(grant.attendeeUuid) : null;
                if (attendee == null || !attendee.registered) {
                    StubHttp.sendError(exchange, 404, "account_not_found", "This account does not exist any more.");
                    return;
                }
                attendee.sollezoAccessToken = Json.string(request, "access_token");
                attendee.changed();
                StubHttp.sendJson(exchange, 200, sessionAnswer(attendee, false));
                return;
            }

            SignInAccount account = store.signInAccounts.getOrDefault(service, new TreeMap<>()).get(grant.accountId);
            if (account == null) {
                StubHttp.sendError(exchange, 401, "invalid_sign_in", "The sign-in with " + service + " was not accepted.");
                return;
            }
            Attendee attendee = network.findAccountBySignIn(service, account.id);
            if (attendee == null) {
                attendee = network.findAccount(account.email);
                if (attendee != null) {
                    // the same verified address: the account is linked to the service from now on
                    attendee.signInServices.put(service, account.id);
                    attendee.changed();
                }
            }
            if (attendee != null) {
                StubHttp.sendJson(exchange, 200, sessionAnswer(attendee, false));
                return;
            }
            if (type.equals("login")) {
                StubHttp.sendError(exchange, 404, "account_not_found",
                        "No account is linked to this " + service + " account yet. Please sign up first.");
                return;
            }
            boolean closed = "closed".equalsIgnoreCase(Json.string(request, "registration"));
            if (closed && network.findAccessCode(network.temporarySessions.get(token())) == null) {
                StubHttp.sendError(exchange, 403, "invalid_access_code", "Please enter your access code first.");
                return;
            }

            attendee = newAttendee();
            attendee.email = account.email;
            // the service verified the address
            attendee.emailVerified = true;
            attendee.appScheme = Json.string(request, "app_scheme");
            attendee.signInServices.put(service, account.id);
            putIfNotNull(attendee.profile, "first_name", account.firstName);
            putIfNotNull(attendee.profile, "last_name", account.lastName);
            putIfNotNull(attendee.profile, "company", account.company);
            putIfNotNull(attendee.profile, "position", account.position);
            network.attendees.put(attendee.uuid, attendee);
            network.temporarySessions.remove(token());
            StubHttp.sendJson(exchange, 201, sessionAnswer(attendee, true));
        }

        void logout() throws IOException {
            String token = token();
            if (token == null || network.sessions.remove(token) == null) {
                StubHttp.sendError(exchange, 401, "invalid_session_token", "Your session has ended. Please log in again.");
                return;
            }
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        // --- passwords --------------------------------------------------------------------------

        void changePassword() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            Map<String, Object> request = json();
            String oldPassword = trim(Json.string(request, "old_password"));
            String newPassword = trim(Json.string(request, "new_password"));
            if (attendee.password == null || !attendee.password.equals(oldPassword)) {
                StubHttp.sendError(exchange, 422, "invalid_password", "The current password is wrong.");
                return;
            }
            if (newPassword.length() < 6 || newPassword.length() > 50) {
                StubHttp.sendError(exchange, 422, "invalid_new_password", "The new password needs 6 to 50 characters.");
                return;
            }
            attendee.password = newPassword;
            mail.send("password_changed", attendee.email, "Your password was changed",
                    "Hello " + attendee.fullName() + ",\n\nthe password of your networking account was changed.");
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        void requestPasswordReset() throws IOException {
            String email = Json.string(json(), "email");
            Attendee attendee = network.findAccount(email);
            if (attendee == null) {
                StubHttp.sendError(exchange, 404, "email_not_found", "No account uses this e-mail address.");
                return;
            }
            String resetToken = AttendeeStore.randomToken();
            network.passwordResets.put(resetToken, attendee.uuid);
            mail.send("password_reset", attendee.email, "Set a new password",
                    "Hello " + attendee.fullName() + ",\n\nopen this link to set a new password for the networking:\n\n"
                            + base + "auth/password/reset?token=" + resetToken);
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        void passwordResetPage(String error) throws IOException {
            String resetToken = StubHttp.query(exchange).get("token");
            if (resetToken == null || !network.passwordResets.containsKey(resetToken)) {
                StubHttp.sendHtml(exchange, 404, "Link not valid", "<p>This link is not valid (any more). Please ask for a new one in the app.</p>");
                return;
            }
            StubHttp.sendHtml(exchange, 200, "Set a new password",
                    (error == null ? "" : "<p style=\"color:#B00020\">" + StubHttp.html(error) + "</p>")
                            + "<form method=\"post\" action=\"" + StubHttp.html(PREFIX + network.uuid + "/auth/password/new") + "\">"
                            + "<input type=\"hidden\" name=\"token\" value=\"" + StubHttp.html(resetToken) + "\">"
                            + "<p><label>New password <input type=\"password\" name=\"password\"></label></p>"
                            + "<p><button type=\"submit\">Save</button></p></form>");
        }

        void setNewPassword() throws IOException {
            Map<String, String> form = form();
            String resetToken = form.get("token");
            String password = trim(form.get("password"));
            String uuid = resetToken == null ? null : network.passwordResets.get(resetToken);
            Attendee attendee = uuid == null ? null : network.attendees.get(uuid);
            if (attendee == null) {
                StubHttp.sendHtml(exchange, 404, "Link not valid", "<p>This link is not valid (any more). Please ask for a new one in the app.</p>");
                return;
            }
            if (password.length() < 6 || password.length() > 50) {
                StubHttp.sendHtml(exchange, 422, "Set a new password",
                        "<p style=\"color:#B00020\">The password needs 6 to 50 characters.</p><p><a href=\""
                                + StubHttp.html(base + "auth/password/reset?token=" + resetToken) + "\">Try again</a></p>");
                return;
            }
            attendee.password = password;
            network.passwordResets.remove(resetToken);
            // a new password ends the sessions that used the old one
            network.endSessions(attendee.uuid);
            String appLink = appScheme(attendee) + "://networking/password-reset-successful";
            StubHttp.sendHtml(exchange, 200, "Password saved",
                    "<p>Your new password is saved. You can log in with it now.</p><p><a href=\"" + StubHttp.html(appLink) + "\">Open the app</a></p>");
        }

        // --- e-mail verification ----------------------------------------------------------------

        void verifyEmail() throws IOException {
            String verificationToken = StubHttp.query(exchange).get("token");
            String uuid = verificationToken == null ? null : network.emailVerifications.get(verificationToken);
            Attendee attendee = uuid == null ? null : network.attendees.get(uuid);
            if (attendee == null) {
                StubHttp.sendHtml(exchange, 404, "Link not valid", "<p>This verification link is not valid (any more).</p>");
                return;
            }
            if (!attendee.emailVerified && System.currentTimeMillis() > attendee.emailVerificationExpiresAt) {
                StubHttp.sendHtml(exchange, 410, "Link expired", "<p>This verification link has expired. Please register again in the app.</p>");
                return;
            }
            attendee.emailVerified = true;
            attendee.changed();
            network.emailVerifications.remove(verificationToken);
            String appLink = appScheme(attendee) + "://networking/email_verification_successful";
            StubHttp.sendHtml(exchange, 200, "E-mail address verified",
                    "<p>Thank you, " + StubHttp.html(attendee.email) + " is verified.</p><p><a href=\"" + StubHttp.html(appLink) + "\">Open the app</a></p>");
        }

        void cancelEmailVerification() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            if (attendee.emailVerified) {
                StubHttp.sendError(exchange, 422, "email_already_verified", "The e-mail address is verified already.");
                return;
            }
            network.emailVerifications.values().removeIf(uuid -> uuid.equals(attendee.uuid));
            network.endSessions(attendee.uuid);
            if (attendee.createdBySignUp) {
                network.attendees.remove(attendee.uuid);
            } else {
                // an invitation: back to "no account yet"
                attendee.registered = false;
                attendee.password = null;
                attendee.changed();
            }
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        // --- own profile ------------------------------------------------------------------------

        void me() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null || !requireVerified(attendee)) {
                return;
            }
            String etag = attendee.etag();
            if (notModified(etag)) {
                StubHttp.sendEmpty(exchange, 304, etag);
                return;
            }
            StubHttp.sendJson(exchange, 200, Json.object("attendee", fullForm(attendee, true)), etag);
        }

        void updateMe() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null || !requireVerified(attendee)) {
                return;
            }
            Map<String, Object> request = json();
            Map<String, Object> fields = Json.map(request, "attendee");
            if (fields == null) {
                fields = request;
            }
            // A refused update leaves the profile as it was.
            Map<String, String> profile = new LinkedHashMap<>(attendee.profile);
            for (String field : AttendeeStore.PROFILE_FIELDS) {
                if (fields.get(field) != null) {
                    profile.put(field, fields.get(field).toString());
                }
            }
            if (profile.getOrDefault("first_name", "").trim().isEmpty()
                    || profile.getOrDefault("last_name", "").trim().isEmpty()) {
                StubHttp.sendError(exchange, 422, "invalid_name", "First and last name are needed.");
                return;
            }
            attendee.profile.putAll(profile);
            if (fields.get("email") != null) {
                attendee.profile.put("contact_email", fields.get("email").toString());
            }
            if (fields.get("websites") instanceof List) {
                attendee.websites = new ArrayList<>(Json.list(fields, "websites"));
            }
            if (fields.get("opted_out") instanceof Boolean) {
                attendee.optedOut = (Boolean) fields.get("opted_out");
            }
            attendee.changed();
            StubHttp.sendJson(exchange, 200, Json.object("attendee", fullForm(attendee, true)), attendee.etag());
        }

        void putImage() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null || !requireVerified(attendee)) {
                return;
            }
            if (body.length == 0 || body.length > MAX_IMAGE_BYTES) {
                StubHttp.sendError(exchange, 422, "invalid_image", "The picture must be a JPEG of at most 5 MB.");
                return;
            }
            attendee.image = body;
            attendee.changed();
            StubHttp.sendJson(exchange, 200, Json.object("attendee", fullForm(attendee, true)), attendee.etag());
        }

        void deleteImage() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null || !requireVerified(attendee)) {
                return;
            }
            attendee.image = null;
            attendee.changed();
            StubHttp.sendJson(exchange, 200, Json.object("attendee", fullForm(attendee, true)), attendee.etag());
        }

        void emailOptOut() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null || !requireVerified(attendee)) {
                return;
            }
            attendee.emailOptedOut = Json.bool(json(), "email_opted_out", attendee.emailOptedOut);
            attendee.changed();
            StubHttp.sendJson(exchange, 200, Json.object("email_opted_out", attendee.emailOptedOut));
        }

        void deleteMe() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            network.endSessions(attendee.uuid);
            network.emailVerifications.values().removeIf(uuid -> uuid.equals(attendee.uuid));
            network.passwordResets.values().removeIf(uuid -> uuid.equals(attendee.uuid));
            network.attendees.remove(attendee.uuid);
            mail.send("account_deleted", attendee.email, "Your networking account was deleted",
                    "Hello " + attendee.fullName() + ",\n\nyour networking account and its profile were deleted.");
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        void export() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            List<Object> devices = new ArrayList<>();
            for (Device device : network.devices.values()) {
                if (device.attendeeUuid.equals(attendee.uuid)) {
                    devices.add(Json.object("device_id", device.id, "platform", device.platform, "language", device.language));
                }
            }
            Map<String, Object> account = Json.object(
                    "email", attendee.email,
                    "username", attendee.username,
                    "email_verified", attendee.emailVerified,
                    "has_password", attendee.password != null,
                    "sign_in_services", attendee.signInServices,
                    "networking_access", attendee.networkingAccess);
            StubHttp.sendJson(exchange, 200, Json.object(
                    "attendee", fullForm(attendee, true),
                    "account", account,
                    "devices", devices,
                    "exported_at", System.currentTimeMillis() / 1000));
        }

        // --- devices ----------------------------------------------------------------------------

        void registerDevice() throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            Map<String, Object> request = json();
            String deviceId = Json.string(request, "device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                StubHttp.sendError(exchange, 422, "invalid_device", "The device id is missing.");
                return;
            }
            Device device = new Device();
            device.id = deviceId;
            device.attendeeUuid = attendee.uuid;
            device.platform = Json.string(request, "platform");
            device.language = Json.string(request, "language");
            network.devices.put(deviceId, device);
            StubHttp.sendJson(exchange, 201, Json.object("device_id", deviceId));
        }

        void unregisterDevice(String deviceId) throws IOException {
            Attendee attendee = requireSession();
            if (attendee == null) {
                return;
            }
            Device device = network.devices.get(deviceId);
            if (device == null || !device.attendeeUuid.equals(attendee.uuid)) {
                StubHttp.sendError(exchange, 404, "device_not_found", "This device is not registered.");
                return;
            }
            network.devices.remove(deviceId);
            StubHttp.sendJson(exchange, 200, Json.object());
        }

        // --- attendees --------------------------------------------------------------------------

        boolean visible(Attendee attendee, Attendee viewer) {
            if (attendee.uuid.equals(viewer.uuid)) {
                return true;
            }
            return attendee.registered && attendee.emailVerified && !attendee.optedOut && !attendee.hiddenInApp;
        }

        void attendee(String uuid) throws IOException {
            Attendee viewer = requireSession();
            if (viewer == null || !requireNetworking(viewer)) {
                return;
            }
            Attendee attendee = network.attendees.get(uuid);
            if (attendee == null || !visible(attendee, viewer)) {
                StubHttp.sendError(exchange, 404, "attendee_not_found", "This attendee is not in the networking.");
                return;
            }
            String etag = attendee.etag();
            if (notModified(etag)) {
                StubHttp.sendEmpty(exchange, 304, etag);
                return;
            }
            StubHttp.sendJson(exchange, 200, Json.object("attendee", fullForm(attendee, attendee == viewer)), etag);
        }

        void image(String name) throws IOException {
            for (Attendee attendee : network.attendees.values()) {
                if (attendee.image != null && name.startsWith(attendee.uuid + "-")) {
                    StubHttp.send(exchange, 200, "image/jpeg", attendee.image);
                    return;
                }
            }
            StubHttp.sendError(exchange, 404, "image_not_found", "No such picture.");
        }

        // --- the app's own OAuth 2.0 sign-in ("sollezo") ----------------------------------------

        Map<String, String> oauthParameters() {
            Map<String, String> parameters = StubHttp.query(exchange);
            if (method.equals("POST")) {
                parameters.putAll(form());
            }
            return parameters;
        }

        String hiddenOauthFields(Map<String, String> parameters) {
            StringBuilder fields = new StringBuilder();
            for (String name : new String[]{"client_id", "redirect_uri", "state", "scope", "response_type"}) {
                if (parameters.get(name) != null) {
                    fields.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                            .append(StubHttp.html(parameters.get(name))).append("\">");
                }
            }
            return fields.toString();
        }

        void oauthLoginPage(String error) throws IOException {
            Map<String, String> parameters = oauthParameters();
            StubHttp.sendHtml(exchange, error == null ? 200 : 401, "Log in",
                    (error == null ? "" : "<p style=\"color:#B00020\">" + StubHttp.html(error) + "</p>")
                            + "<form method=\"post\" action=\"" + StubHttp.html(PREFIX + network.uuid + "/oauth/login") + "\">"
                            + hiddenOauthFields(parameters)
                            + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                            + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                            + "<p><button type=\"submit\">Log in</button></p></form>"
                            + "<p><a href=\"" + StubHttp.html(StubHttp.addQuery(PREFIX + network.uuid + "/oauth/register", parameters)) + "\">Create an account</a></p>");
        }

        void oauthLogin() throws IOException {
            Map<String, String> parameters = oauthParameters();
            Attendee attendee = network.findAccount(parameters.get("email"));
            if (attendee == null || attendee.password == null || !attendee.password.equals(trim(parameters.get("password")))) {
                oauthLoginPage("The e-mail address or the password is wrong.");
                return;
            }
            redirectWithCode(attendee, parameters);
        }

        void oauthRegisterPage(String error) throws IOException {
            Map<String, String> parameters = oauthParameters();
            StubHttp.sendHtml(exchange, error == null ? 200 : 422, "Create an account",
                    (error == null ? "" : "<p style=\"color:#B00020\">" + StubHttp.html(error) + "</p>")
                            + "<form method=\"post\" action=\"" + StubHttp.html(PREFIX + network.uuid + "/oauth/register") + "\">"
                            + hiddenOauthFields(parameters)
                            + "<p><label>First name <input name=\"first_name\"></label></p>"
                            + "<p><label>Last name <input name=\"last_name\"></label></p>"
                            + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                            + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                            + "<p><button type=\"submit\">Create account</button></p></form>");
        }

        void oauthRegister() throws IOException {
            Map<String, String> parameters = oauthParameters();
            String email = trim(parameters.get("email"));
            String password = trim(parameters.get("password"));
            String firstName = trim(parameters.get("first_name"));
            String lastName = trim(parameters.get("last_name"));
            if (firstName.isEmpty() || lastName.isEmpty() || !email.contains("@") || password.length() < 6) {
                oauthRegisterPage("Please fill in names, a valid e-mail address and a password of at least 6 characters.");
                return;
            }
            if (network.findAccount(email) != null) {
                oauthRegisterPage("An account with this e-mail address exists already.");
                return;
            }
            Attendee attendee = newAttendee();
            attendee.email = email;
            attendee.password = password;
            // the page's account is confirmed by the sign-in itself
            attendee.emailVerified = true;
            attendee.profile.put("first_name", firstName);
            attendee.profile.put("last_name", lastName);
            network.attendees.put(attendee.uuid, attendee);
            redirectWithCode(attendee, parameters);
        }

        void redirectWithCode(Attendee attendee, Map<String, String> parameters) throws IOException {
            String redirectUri = StubHttp.normalizeRedirectUri(parameters.get("redirect_uri"));
            if (redirectUri == null || redirectUri.isEmpty()) {
                StubHttp.sendHtml(exchange, 400, "Sign-in failed", "<p>The redirect_uri is missing.</p>");
                return;
            }
            Grant grant = new Grant();
            grant.service = "sollezo";
            grant.networkUuid = network.uuid;
            grant.attendeeUuid = attendee.uuid;
            grant.redirectUri = redirectUri;
            String code = AttendeeStore.randomToken();
            store.authorizationCodes.put(code, grant);
            Map<String, String> answer = new java.util.LinkedHashMap<>();
            answer.put("code", code);
            answer.put("state", parameters.get("state"));
            StubHttp.redirect(exchange, StubHttp.addQuery(redirectUri, answer));
        }

        void oauthToken() throws IOException {
            Map<String, String> parameters = oauthParameters();
            Grant grant = store.authorizationCodes.get(parameters.get("code"));
            if (grant == null || !"sollezo".equals(grant.service) || !network.uuid.equals(grant.networkUuid)) {
                StubHttp.sendJson(exchange, 400, Json.object("error", "invalid_grant", "error_description", "Unknown or used code."));
                return;
            }
            store.authorizationCodes.remove(parameters.get("code"));
            String accessToken = AttendeeStore.randomToken();
            store.accessTokens.put(accessToken, grant);
            StubHttp.sendJson(exchange, 200, Json.object("access_token", accessToken, "token_type", "bearer",
                    "expires_in", 3600, "scope", "basic"));
        }

        // --- for tries and tests ----------------------------------------------------------------

        void revokeSessions() throws IOException {
            Attendee attendee = network.findAccount(Json.string(json(), "email"));
            if (attendee == null) {
                StubHttp.sendError(exchange, 404, "email_not_found", "No account uses this e-mail address.");
                return;
            }
            StubHttp.sendJson(exchange, 200, Json.object("revoked", network.endSessions(attendee.uuid)));
        }

        void expireEmailVerification() throws IOException {
            Attendee attendee = network.findAccount(Json.string(json(), "email"));
            if (attendee == null) {
                StubHttp.sendError(exchange, 404, "email_not_found", "No account uses this e-mail address.");
                return;
            }
            attendee.emailVerificationExpiresAt = System.currentTimeMillis() - 1;
            StubHttp.sendJson(exchange, 200, Json.object("email_verified", attendee.emailVerified));
        }
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
