package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.apis.XingApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The attendee API stand-in and the sign-in services' stand-ins, asked over HTTP as the app asks
 * them: login and the session token, ETags, sign-up with e-mail verification by the mailed link,
 * access codes and invitations, passwords, opt-out, the 403 codes the app maps, revoked sessions,
 * devices, export and delete, and the OAuth round trips (driven by scribejava, as the app drives
 * them, through the API classes of stubs/java).
 */
public class AttendeeApiTest {

    private static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";

    private static HttpServer server;
    private static String root;
    private static String api;
    private static File mailFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        mailFolder = Files.createTempDirectory("stub-mail").toFile();
        AttendeeStore store = AttendeeStore.load(AttendeeApiHandler.seedFile(new File("src/main/content")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(AttendeeApiHandler.PREFIX, new AttendeeApiHandler(store, new StubMail(mailFolder)));
        SignInServicesHandler signInServices = new SignInServicesHandler(store);
        server.createContext(SignInServicesHandler.PREFIX, signInServices);
        server.createContext(SignInServicesHandler.CALLBACK_PATH, signInServices);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        api = root + AttendeeApiHandler.PREFIX + NETWORK + "/";
        // the scribejava API stand-ins take the server from here
        System.setProperty("stubs.server.url", root);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("stubs.server.url");
    }

    // --- login, session, ETag ------------------------------------------------------------------

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneGivesASession() throws Exception {
        Response wrong = post("auth/login", null, "{\"email\":\"anna.berg@example.com\",\"password\":\"nope\"}");
        assertEquals(401, wrong.status);
        assertEquals("invalid_credentials", wrong.json().get("code"));
        assertNotNull(wrong.header("WWW-Authenticate"));

        String token = login("anna.berg@example.com", "expo-anna");
        Response me = call("GET", "me", token, null, null);
        assertEquals(200, me.status);
        assertEquals("Anna", Json.map(me.json(), "attendee").get("first_name"));
        assertEquals(false, Json.map(me.json(), "attendee").get("email_opted_out"));
        String etag = me.header("ETag");
        assertNotNull(etag);

        assertEquals(304, call("GET", "me", token, null, etag).status);
        assertEquals(401, call("GET", "me", "not-a-token", null, null).status);
        assertEquals(401, call("GET", "me", null, null, null).status);
    }

    @Test
    public void aGlobitLoginUsesTheUserName() throws Exception {
        Response login = post("auth/login", null, "{\"username\":\"PKOCH\",\"password\":\"expo-paul\"}");
        assertEquals(200, login.status);
        assertEquals("paul.koch@example.com", login.json().get("email"));
    }

    @Test
    public void aRevokedSessionIsUnauthorized() throws Exception {
        String token = login("paul.koch@example.com", "expo-paul");
        assertEquals(200, call("GET", "me", token, null, null).status);

        assertEquals(200, post("admin/sessions/revoke", null, "{\"email\":\"paul.koch@example.com\"}").status);

        Response me = call("GET", "me", token, null, null);
        assertEquals(401, me.status);
        assertEquals("invalid_session_token", me.json().get("code"));
    }

    // --- sign-up and e-mail verification -------------------------------------------------------

    @Test
    public void signUpNeedsAFreeAddressAndAVerifiedOneForTheProfile() throws Exception {
        Response taken = post("auth/signup", "temp-1", signUp("Eva", "Lang", "anna.berg@example.com", "open"));
        assertEquals(409, taken.status);
        assertEquals("email_taken", taken.json().get("code"));

        Response signUp = post("auth/signup", "temp-1", signUp("Eva", "Lang", "eva.lang@example.com", "open"));
        assertEquals(201, signUp.status);
        String token = (String) signUp.json().get("session_token");

        Response me = call("GET", "me", token, null, null);
        assertEquals(403, me.status);
        assertEquals("email_not_verified", me.json().get("code"));
        assertEquals("Email Not Verified", me.json().get("message"));

        String mail = lastMail("verify_email", "eva.lang@example.com");
        String link = find(mail, "(http://\\S+auth/verify_email\\?token=\\w+)");
        Response page = get(link);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("meg-sample://networking/email_verification_successful"));

        me = call("GET", "me", token, null, null);
        assertEquals(200, me.status);
        assertEquals("Lang", Json.map(me.json(), "attendee").get("last_name"));

        // used once
        assertEquals(404, get(link).status);
    }

    @Test
    public void aVerificationThatExpiredIsToldAsSuch() throws Exception {
        String token = (String) post("auth/signup", "temp-2", signUp("Ole", "Sand", "ole.sand@example.com", "open")).json().get("session_token");
        post("admin/email_verification/expire", null, "{\"email\":\"ole.sand@example.com\"}");

        Response me = call("GET", "me", token, null, null);
        assertEquals(403, me.status);
        assertEquals("email_verification_expired", me.json().get("code"));
    }

    @Test
    public void aPendingRegistrationCanBeCancelled() throws Exception {
        String token = (String) post("auth/signup", "temp-3", signUp("Ina", "Berg", "ina.berg@example.com", "open")).json().get("session_token");

        assertEquals(200, call("DELETE", "auth/email_delete", token, null, null).status);

        assertEquals(401, call("GET", "me", token, null, null).status);
        assertEquals(401, post("auth/login", null, "{\"email\":\"ina.berg@example.com\",\"password\":\"secret1\"}").status);
        // the address is free again
        assertEquals(201, post("auth/signup", "temp-3b", signUp("Ina", "Berg", "ina.berg@example.com", "open")).status);
    }

    // --- access codes ---------------------------------------------------------------------------

    @Test
    public void aWrongAccessCodeFirstThenTheInvitationOpensTheClosedSignUp() throws Exception {
        Response wrong = post("auth/access_code", "temp-4", "{\"access_code\":\"WRONG-1\"}");
        assertEquals(404, wrong.status);
        assertEquals("invalid_access_code", wrong.json().get("code"));

        // no code passed: a closed sign-up is refused
        assertEquals(403, post("auth/signup", "temp-4", signUp("", "", "jonas.weber@example.com", "closed")).status);

        Response code = post("auth/access_code", "temp-4", "{\"access_code\":\" invite-7q4m \"}");
        assertEquals(200, code.status);
        assertEquals(true, code.json().get("invitation"));

        Response signUp = post("auth/signup", "temp-4", signUp("", "", "jonas.weber@example.com", "closed"));
        assertEquals(201, signUp.status);
        assertEquals("a1b2c3d4-0002-4a00-8000-000000000002", signUp.json().get("attendee_uuid"));

        // the invitation's account exists now
        post("auth/access_code", "temp-5", "{\"access_code\":\"INVITE-7Q4M\"}");
        Response again = post("auth/signup", "temp-5", signUp("", "", "someone.else@example.com", "closed"));
        assertEquals(409, again.status);
        assertEquals("account_taken", again.json().get("code"));
    }

    @Test
    public void theAccessCodeIsMailedAgain() throws Exception {
        assertEquals(404, post("auth/access_code/resend", null, "{\"email\":\"nobody@example.com\"}").status);

        assertEquals(200, post("auth/access_code/resend", null, "{\"email\":\"Jonas.Weber@example.com\"}").status);
        String mail = lastMail("access_code", "jonas.weber@example.com");
        assertTrue(mail, mail.contains("INVITE-7Q4M"));
        assertTrue(mail, mail.contains("://networking/access_code?access_code=INVITE-7Q4M"));
    }

    // --- passwords ------------------------------------------------------------------------------

    @Test
    public void aForgottenPasswordIsResetOnTheMailedPage() throws Exception {
        assertEquals(404, post("auth/password/reset", null, "{\"email\":\"nobody@example.com\"}").status);
        assertEquals(200, post("auth/password/reset", null, "{\"email\":\"mia.wagner@example.com\"}").status);

        String link = find(lastMail("password_reset", "mia.wagner@example.com"), "(http://\\S+auth/password/reset\\?token=\\w+)");
        Response page = get(link);
        assertEquals(200, page.status);
        String action = find(page.body, "action=\"([^\"]+)\"");
        String resetToken = find(link, "token=(\\w+)");

        Response saved = request("POST", root + action, null, "token=" + resetToken + "&password=new-mia-1",
                "application/x-www-form-urlencoded", null);
        assertEquals(200, saved.status);
        assertTrue(saved.body.contains("://networking/password-reset-successful"));

        assertEquals(401, post("auth/login", null, "{\"email\":\"mia.wagner@example.com\",\"password\":\"expo-mia\"}").status);
        assertEquals(200, post("auth/login", null, "{\"email\":\"mia.wagner@example.com\",\"password\":\"new-mia-1\"}").status);
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheCurrentOne() throws Exception {
        String token = (String) post("auth/signup", "temp-6", signUp("Kai", "Nord", "kai.nord@example.com", "open")).json().get("session_token");

        Response wrong = call("PUT", "auth/password", token, "{\"old_password\":\"nope\",\"new_password\":\"secret-2\"}", null);
        assertEquals(422, wrong.status);
        assertEquals("invalid_password", wrong.json().get("code"));

        assertEquals(200, call("PUT", "auth/password", token, "{\"old_password\":\"secret1\",\"new_password\":\"secret-2\"}", null).status);
        assertEquals(200, post("auth/login", null, "{\"email\":\"kai.nord@example.com\",\"password\":\"secret-2\"}").status);
        assertEquals(401, call("PUT", "auth/password", null, "{\"old_password\":\"secret-2\",\"new_password\":\"secret-3\"}", null).status);
    }

    // --- the 403 codes, opt-out, e-mail notifications -------------------------------------------

    @Test
    public void networkingAnswersTheCodesTheAppMaps() throws Exception {
        String lea = login("lea.schmidt@example.com", "expo-lea");
        Response optedOut = call("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", lea, null, null);
        assertEquals(403, optedOut.status);
        assertEquals("attendee_opted_out", optedOut.json().get("code"));
        // the own profile stays readable, with the flag
        assertEquals(true, Json.map(call("GET", "me", lea, null, null).json(), "attendee").get("opted_out"));

        String tom = login("tom.fischer@example.com", "expo-tom");
        Response closed = call("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", tom, null, null);
        assertEquals(403, closed.status);
        assertEquals("no_networking_access", closed.json().get("code"));
        assertEquals(404, call("POST", "auth/access_code", tom, "{\"access_code\":\"WRONG\"}", null).status);
        assertEquals(200, call("POST", "auth/access_code", tom, "{\"access_code\":\"SUMMIT-VIP\"}", null).status);
        assertEquals(200, call("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", tom, null, null).status);
    }

    @Test
    public void optingOutAndBackIn() throws Exception {
        String token = login("anna.berg@example.com", "expo-anna");
        Response out = call("PUT", "me", token, "{\"attendee\":{\"first_name\":\"Anna\",\"last_name\":\"Berg\",\"opted_out\":true}}", null);
        assertEquals(200, out.status);
        assertEquals(403, call("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null, null).status);

        Response in = call("PUT", "me", token, "{\"attendee\":{\"opted_out\":false}}", null);
        assertEquals(200, in.status);
        assertEquals(false, Json.map(in.json(), "attendee").get("opted_out"));
        // fields that were not sent keep their values
        assertEquals("Nordlicht Solar GmbH", Json.map(in.json(), "attendee").get("company"));
        assertEquals(200, call("GET", "attendees/a1b2c3d4-0006-4a00-8000-000000000006", token, null, null).status);
    }

    @Test
    public void emailNotificationsAreTurnedOff() throws Exception {
        String token = login("paul.koch@example.com", "expo-paul");
        assertEquals(200, call("PUT", "me/email_opt_out", token, "{\"email_opted_out\":true}", null).status);
        assertEquals(true, Json.map(call("GET", "me", token, null, null).json(), "attendee").get("email_opted_out"));
        call("PUT", "me/email_opt_out", token, "{\"email_opted_out\":false}", null);
    }

    // --- devices, export, delete ----------------------------------------------------------------

    @Test
    public void devicesExportAndDeletingTheAccount() throws Exception {
        String token = (String) post("auth/signup", "temp-7", signUp("Uwe", "Ost", "uwe.ost@example.com", "open")).json().get("session_token");
        get(find(lastMail("verify_email", "uwe.ost@example.com"), "(http://\\S+auth/verify_email\\?token=\\w+)"));

        assertEquals(201, call("POST", "devices", token, "{\"device_id\":\"dev-1\",\"platform\":\"android\"}", null).status);
        Response export = call("GET", "me/export", token, null, null);
        assertEquals(200, export.status);
        assertEquals(1, Json.list(export.json(), "devices").size());
        assertEquals(200, call("DELETE", "devices/dev-1", token, null, null).status);
        assertEquals(404, call("DELETE", "devices/dev-1", token, null, null).status);

        assertEquals(200, call("DELETE", "me", token, null, null).status);
        assertEquals(401, call("GET", "me", token, null, null).status);
        assertEquals(401, post("auth/login", null, "{\"email\":\"uwe.ost@example.com\",\"password\":\"secret1\"}").status);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String token = login("paul.koch@example.com", "expo-paul");
        assertEquals(200, call("DELETE", "auth/session", token, null, null).status);
        assertEquals(401, call("GET", "me", token, null, null).status);
    }

    // --- OAuth round trips ----------------------------------------------------------------------

    @Test
    public void linkedInLoginAndSignUpThroughItsStandIn() throws Exception {
        String state = "Xy12State";
        OAuth20Service linkedin = new ServiceBuilder("client").apiSecret("secret").scope("r_basicprofile").state(state)
                .callback(appCallback("linkedin", "login")).build(LinkedInApi20.instance());

        // Sara's LinkedIn account is linked to her networking account
        String appLink = signInAs(linkedin.getAuthorizationUrl(), "li-2001");
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/login?service=linkedin"));
        assertEquals(state, find(appLink, "state=([^&]+)"));
        assertEquals("meglink%3A%2F%2Fnetworking%2Fmy_profile", find(appLink, "REDIRECT_MEGLINK=([^&]+)"));
        OAuth2AccessToken accessToken = linkedin.getAccessToken(find(appLink, "code=([^&]+)"));
        Response login = post("auth/social", "temp-8", social("linkedin", accessToken.getAccessToken(), "login"));
        assertEquals(200, login.status);
        assertEquals("sara.klein@example.com", login.json().get("email"));

        // a code is used once
        assertEquals(401, post("auth/social", "temp-8", social("linkedin", "made-up", "login")).status);

        // Emil has no account yet: login is refused, sign-up makes one with a verified address
        accessToken = linkedin.getAccessToken(find(signInAs(linkedin.getAuthorizationUrl(), "li-2002"), "code=([^&]+)"));
        Response refused = post("auth/social", "temp-9", social("linkedin", accessToken.getAccessToken(), "login"));
        assertEquals(404, refused.status);
        Response signUp = post("auth/social", "temp-9", social("linkedin", accessToken.getAccessToken(), "signup"));
        assertEquals(201, signUp.status);
        assertEquals(true, signUp.json().get("created"));
        Response me = call("GET", "me", (String) signUp.json().get("session_token"), null, null);
        assertEquals(200, me.status);
        assertEquals("Braun Robotics", Json.map(me.json(), "attendee").get("company"));
    }

    @Test
    public void xingSignUpOverOAuth1() throws Exception {
        OAuth10aService xing = new ServiceBuilder("key").apiSecret("secret")
                .callback(appCallback("xing", "open_signup")).build(XingApi.instance());
        OAuth1RequestToken requestToken = xing.getRequestToken();

        String appLink = signInAs(xing.getAuthorizationUrl(requestToken), "xing-5001");
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/open_signup?service=xing"));
        assertEquals(requestToken.getToken(), find(appLink, "oauth_token=([^&]+)"));

        OAuth1AccessToken accessToken = xing.getAccessToken(requestToken, find(appLink, "oauth_verifier=([^&]+)"));
        Response signUp = post("auth/social", "temp-10", "{\"service\":\"xing\",\"access_token\":\"" + accessToken.getToken()
                + "\",\"access_token_secret\":\"" + accessToken.getTokenSecret() + "\",\"type\":\"signup\",\"registration\":\"open\"}");
        assertEquals(201, signUp.status);
        assertEquals("max.hoffmann@example.com", signUp.json().get("email"));
    }

    @Test
    public void facebookCarriesTheAppsValuesInTheState() throws Exception {
        // Facebook's callback is the configured one; the app's values travel in a JSON state
        String state = "{\"scheme\":\"meg-sample\",\"EVENT_IDENTIFIER\":\"expo\",\"redirectScreen\":\"login\","
                + "\"service\":\"facebook\",\"state\":\"Fb123\"}";
        OAuth20Service facebook = new ServiceBuilder("client").apiSecret("secret").scope("public_profile").state(state)
                .callback(root + "/signin").build(FacebookApi.instance());

        String appLink = signInAs(facebook.getAuthorizationUrl(), "fb-3002");
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/login?service=facebook"));
        // the app compares the state's JSON, so it comes through readable
        assertEquals(state, find(appLink, "state=(\\{[^&]+\\})"));

        OAuth2AccessToken accessToken = facebook.getAccessToken(find(appLink, "code=([^&]+)"));
        // the same verified address as Anna's account: the login links it
        Response login = post("auth/social", "temp-11", social("facebook", accessToken.getAccessToken(), "login"));
        assertEquals(200, login.status);
        assertEquals("a1b2c3d4-0001-4a00-8000-000000000001", login.json().get("attendee_uuid"));
    }

    @Test
    public void theAppsOwnSignInIsServedByTheAttendeeApi() throws Exception {
        String redirectUri = "http://127.0.0.1%3A" + server.getAddress().getPort() + "%2Fsignin?scheme=meg-sample&redirectScreen=dynamic_login&service=sollezo";
        String authorize = api + "oauth/login?response_type=code&client_id=app&state=S1&redirect_uri=" + StubHttp.encode(redirectUri);
        Response page = get(authorize);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("name=\"password\""));

        String form = "client_id=app&state=S1&redirect_uri=" + StubHttp.encode(redirectUri) + "&email=anna.berg@example.com&password=";
        assertEquals(401, request("POST", api + "oauth/login", null, form + "wrong", "application/x-www-form-urlencoded", null).status);
        Response approved = request("POST", api + "oauth/login", null, form + "expo-anna", "application/x-www-form-urlencoded", null);
        assertEquals(302, approved.status);
        String callback = approved.header("Location");
        assertTrue(callback, callback.startsWith(root + "/signin?scheme=meg-sample"));
        String appLink = get(callback).header("Location");
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/dynamic_login?service=sollezo"));

        Response token = request("POST", api + "oauth/token", null, "grant_type=authorization_code&code=" + find(appLink, "code=([^&]+)"),
                "application/x-www-form-urlencoded", null);
        assertEquals(200, token.status);
        String accessToken = (String) token.json().get("access_token");
        Response session = post("auth/social", "temp-12", social("sollezo", accessToken, "dynamic"));
        assertEquals(200, session.status);
        Response me = call("GET", "me", (String) session.json().get("session_token"), null, null);
        assertEquals(accessToken, Json.map(me.json(), "attendee").get("sollezo_access_token"));
    }

    // --- helpers --------------------------------------------------------------------------------

    /**
     * The callback the app builds for the sign-in services: Uri.Builder.authority() percent-
     * encodes the port, and the app's values ride in the query.
     */
    private static String appCallback(String service, String redirectScreen) {
        return "http://127.0.0.1%3A" + server.getAddress().getPort() + "%2Fsignin/?scheme=meg-sample&EVENT_IDENTIFIER=expo&redirectScreen="
                + redirectScreen + "&REDIRECT_MEGLINK=meglink%3A%2F%2Fnetworking%2Fmy_profile&service=" + service;
    }

    /** A browser on the service's page: choose the account, follow the redirects up to the app link. */
    private static String signInAs(String authorizationUrl, String accountId) throws Exception {
        Response page = get(authorizationUrl);
        assertEquals(page.body, 200, page.status);
        String approve = null;
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(page.body);
        while (links.find()) {
            String link = links.group(1).replace("&amp;", "&");
            if (link.contains("account=" + accountId)) {
                approve = link;
            }
        }
        assertNotNull("no link for " + accountId + " in " + page.body, approve);
        String location = root + approve;
        for (int hop = 0; hop < 5; hop++) {
            if (!location.startsWith("http")) {
                return location;
            }
            Response response = get(location);
            assertEquals(response.body, 302, response.status);
            location = response.header("Location");
        }
        throw new AssertionError("too many redirects");
    }

    private static String signUp(String firstName, String lastName, String email, String registration) {
        return "{\"first_name\":\"" + firstName + "\",\"last_name\":\"" + lastName + "\",\"email\":\"" + email
                + "\",\"password\":\"secret1\",\"registration\":\"" + registration + "\",\"app_scheme\":\"meg-sample\"}";
    }

    private static String social(String service, String accessToken, String type) {
        return "{\"service\":\"" + service + "\",\"access_token\":\"" + accessToken + "\",\"type\":\"" + type + "\",\"registration\":\"open\"}";
    }

    private static String login(String email, String password) throws Exception {
        Response login = post("auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        assertEquals(login.body, 200, login.status);
        return (String) login.json().get("session_token");
    }

    /** The text of the newest mail of this kind to this address. */
    private static String lastMail(String kind, String to) throws Exception {
        File[] mails = mailFolder.listFiles((dir, name) -> name.contains("-" + kind + "-" + to));
        assertNotNull(mails);
        assertTrue("no " + kind + " mail to " + to, mails.length > 0);
        File last = Arrays.stream(mails).max(Comparator.comparing(File::getName)).get();
        return new String(Files.readAllBytes(last.toPath()), StandardCharsets.UTF_8);
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue("no " + regex + " in " + text, matcher.find());
        return matcher.group(1);
    }

    private static final class Response {
        int status;
        String body;
        HttpURLConnection connection;

        Map<String, Object> json() {
            return Json.parseObject(body);
        }

        String header(String name) {
            return connection.getHeaderField(name);
        }
    }

    private static Response post(String path, String sessionToken, String json) throws Exception {
        return request("POST", api + path, sessionToken, json, "application/json", null);
    }

    private static Response call(String method, String path, String sessionToken, String json, String ifNoneMatch) throws Exception {
        return request(method, api + path, sessionToken, json, "application/json", ifNoneMatch);
    }

    private static Response get(String url) throws Exception {
        return request("GET", url, null, null, null, null);
    }

    private static Response request(String method, String url, String sessionToken, String body, String contentType, String ifNoneMatch) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Client-Language", "en");
        if (sessionToken != null) {
            connection.setRequestProperty("X-Session-Token", sessionToken);
        }
        if (ifNoneMatch != null) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.connection = connection;
        response.status = connection.getResponseCode();
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        response.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return response;
    }
}
