/*
 * Runs the OAuth sign-ins of NetworkingManager end to end against a local HttpServer, with the app
 * configuration rewritten to point at that server. Each test starts a sign-in and waits for the
 * broadcast or preference value the manager produces. It then plays the browser with
 * HttpURLConnection: it loads the login or provider page, submits the form or picks an account
 * link, and follows the redirects by hand until the location stops being http and becomes the
 * app's deep link. That link goes back to the manager, or through the whole app UI via AppUser,
 * and the result broadcast collected by the EventBus subscriber is checked.
 */
package com.sollezo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollezo.AppUser;
import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.fragments.WebviewFragment;
import com.sollezo.main.MainActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationService;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.nativenetworking.list.AttendeesListFragment;
import com.sollezo.nativenetworking.login.SignUpLoginParentFragment;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The OAuth sign-ins end to end, as NetworkingManager runs them against the stand-ins: the
 * callback URL the app builds, the sign-in page (a browser's part is played here), the callback
 * page's link back into the app, the state check, the token exchange and the attendee API's
 * session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialSignInTest {

    private Application context;
    private HttpServer server;
    private String root;
    /**
     * A copy-on-write list, because EventBus can add events from whichever thread posts them while
     * the test thread iterates in last() and removes in await().
     */
    private final List<BroadcastEvent> received = new CopyOnWriteArrayList<>();
    private final Events subscriber = new Events(received);

    /** Collects the broadcasts. */
    public static class Events {
        /**
         * The same list the test reads, so every event the subscriber gets is visible to last().
         */
        private final List<BroadcastEvent> received;

        Events(List<BroadcastEvent> received) {
            this.received = received;
        }

        @Subscribe
        public void onEvent(BroadcastEvent event) {
            received.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the server and the manager exist, so that nothing from the previous test's
        // singletons reaches this test.
        SignInTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // The server listens on a free port, and mail it sends goes into a new temporary folder.
        server = SignInTestSupport.startStandIn(Files.createTempDirectory("stub-mail").toFile());
        root = SignInTestSupport.root(server);
        // The server root is also published as a system property, so code that reads
        // stubs.server.url finds this test's port.
        System.setProperty("stubs.server.url", root);
        // Registered before any sign-in starts, so that no broadcast is lost.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        System.clearProperty("stubs.server.url");
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Turns off all five sign-in services and then turns on only the ones named, each with the
     * local /signin path as its callback URL. Calling it with one name leaves the other four off.
     * The client keys and secrets are set in every case.
     */
    private void configure(String... enabledServices) throws Exception {
        Map<String, Object> changes = new HashMap<>();
        for (String service : new String[]{"email", "xing", "linkedin", "facebook", "sollezo"}) {
            changes.put(service + "_enabled", false);
        }
        for (String service : enabledServices) {
            changes.put(service + "_enabled", true);
            changes.put(service + "_callback_url", root + "/signin");
        }
        changes.put("xing_consumer_key", "xing-key");
        changes.put("xing_consumer_secret", "xing-secret");
        changes.put("facebook_consumer_key", "fb-key");
        changes.put("facebook_consumer_secret", "fb-secret");
        changes.put("sollezo_client_id", "app");
        changes.put("sollezo_client_secret", "app-secret");
        // The root is also passed as the attendee API host, so the API calls reach the same
        // server.
        SignInTestSupport.installAppConfig(root, changes);
    }

    /**
     * Waits until a broadcast with this action has arrived, then takes the latest one and removes
     * it from the list, so a later await for the same action needs a new broadcast.
     */
    private BroadcastEvent await(BroadcastEventAction action) throws InterruptedException {
        SignInTestSupport.runUntil(() -> last(action) != null);
        BroadcastEvent event = last(action);
        received.remove(event);
        return event;
    }

    /**
     * Scans the whole list and keeps overwriting, so it returns the most recent match, or null
     * when there is none.
     */
    private BroadcastEvent last(BroadcastEventAction action) {
        BroadcastEvent found = null;
        for (BroadcastEvent event : received) {
            if (event.getBroadcastEventAction() == action) {
                found = event;
            }
        }
        return found;
    }

    @Test
    public void theAppsOwnSignInInItsEmbeddedPage() throws Exception {
        configure("sollezo");
        NetworkingManager manager = NetworkingManager.getInstance(context);

        manager.loginToSocialNetwork(context, "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS",
                NetworkingAuthenticationService.SOLLEZO, NetworkingAuthenticationType.DYNAMIC_LOGIN, new Meglink("meglink://networking/my_profile"));
        // The manager reports the sign-in page through a SOCIAL_LOGIN_URL broadcast, and that link
        // has to be the local server's OAuth login path for the configured network.
        Meglink page = await(BroadcastEventAction.SOCIAL_LOGIN_URL).getMeglink();
        assertTrue(page.getLink(), page.getLink().startsWith(root + "/v1/networks/" + SignInTestSupport.NETWORK + "/oauth/login?"));

        // the embedded page: log in with the account
        String appLink = logInAsAnna(page.getLink());
        // After the redirects, the location is the app's dynamic_login deep link for this service.
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/dynamic_login?service=sollezo"));

        // Passing the link back makes the manager check the state and exchange the code.
        manager.signUpOrLoginWithSocial(context, new Meglink(appLink), NetworkingAuthenticationType.DYNAMIC_LOGIN, NetworkingAuthenticationService.SOLLEZO);
        BroadcastEvent result = await(BroadcastEventAction.DYNAMIC_WITH_SOLLEZO);
        assertEquals(NetworkResult.Succeeded, result.getMessage());
        // A session token exists only after the exchange has succeeded.
        assertNotNull(manager.getSessionToken());
    }

    @Test
    @Config(application = FreshApplication.class)
    public void theSollezoButtonOfTheLoginTabLogsInBeforeTheAccessCode() throws Exception {
        // The registration screen on its access-code tab (no code entered yet); Anna has an
        // account and taps "Sollezo" on the login tab.
        AppUser user = openTheRegistrationScreen();
        user.click("Sollezo");
        // The sign-in page opens inside the app in a WebviewFragment, not in an outside browser.
        user.waitFor("the sign-in page", () -> user.fragment(R.id.fragment_container) instanceof WebviewFragment);
        WebView page = user.fragment(R.id.fragment_container).getView().findViewById(R.id.webview);
        // The shadow gives the URL the web view was asked to load, and logIn then fetches that URL
        // over HTTP in place of the web view.
        String appLink = logInAsAnna(shadowOf(page).getLastLoadedUrl());
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/login?service=sollezo&redirectScreen=login"));

        // The callback rebuilds the registration screen, still without the access code: a login.
        user.open(appLink);
        user.waitFor("the attendee list", () -> user.fragment(R.id.fragment_container) instanceof AttendeesListFragment);
        assertTrue(NetworkingManager.getInstance(context).isAttendeeLogged());
    }

    @Test
    @Config(application = FreshApplication.class)
    public void theSollezoButtonAfterTheAccessCodeLogsInThroughItsPageInTheApp() throws Exception {
        AppUser user = openTheRegistrationScreen();
        ((TextView) user.top().findViewById(R.id.edtTxtAccessCode)).setText("EXPO2027");
        // Submitting the code moves to the sign-up tab, so the login tab has to be chosen again
        // before its sign-in button.
        user.click("Submit");
        user.waitFor("the sign-up tab", () -> user.shows("Create account"));
        user.click("Login");
        user.click("Sollezo");
        user.waitFor("the sign-in page", () -> user.fragment(R.id.fragment_container) instanceof WebviewFragment);
        WebView page = user.fragment(R.id.fragment_container).getView().findViewById(R.id.webview);
        // A second seeded account, so the logged e-mail checked below shows that this sign-in, not
        // an earlier one, produced the session.
        String appLink = logIn(shadowOf(page).getLastLoadedUrl(), "paul.koch@example.com", "expo-paul");
        // The return link reads as the app's links do: its screen is the last segment before the query.
        assertEquals(appLink, "login", new Meglink(appLink).getUuid());

        // The page's navigation to the app's link, as the web view hands it to its client.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, appLink);
        // This time the link reaches the app through the web view client, not through user.open.
        user.waitFor("the attendee list", () -> user.fragment(R.id.fragment_container) instanceof AttendeesListFragment);
        // The authentication e-mail of the logged attendee is the one that signed in on the page.
        assertEquals("paul.koch@example.com", NetworkingManager.getInstance(context).getLoggedAttendeeAuthenticationEmail());
    }

    @Test
    public void aForeignStateIsNotExchanged() throws Exception {
        configure("sollezo");
        NetworkingManager manager = NetworkingManager.getInstance(context);
        manager.loginToSocialNetwork(context, "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS",
                NetworkingAuthenticationService.SOLLEZO, NetworkingAuthenticationType.DYNAMIC_LOGIN, null);
        // A real login by the seeded account, so the code in the link is valid; only the state is
        // changed below.
        String appLink = logInAsAnna(await(BroadcastEventAction.SOCIAL_LOGIN_URL).getMeglink().getLink());

        // The account's valid code, under a state the app did not give.
        manager.signUpOrLoginWithSocial(context, new Meglink(appLink.replaceAll("state=[^&]*", "state=forged")),
                NetworkingAuthenticationType.DYNAMIC_LOGIN, NetworkingAuthenticationService.SOLLEZO);
        // An exchange would run on the tasks' serial executor: once a task queued after it has run
        // and the main looper has taken the posted results, it would have answered.
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        SignInTestSupport.runUntil(() -> ran.getCount() == 0);
        // One more idle delivers whatever the finished task posted to the main looper, so a null
        // below means no result was produced, not a result still on its way.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, last(BroadcastEventAction.DYNAMIC_WITH_SOLLEZO));
        // No token was stored either, so the forged state stopped the flow before any exchange.
        assertEquals(null, manager.getSessionToken());

        // The same code with the app's state is exchanged.
        manager.signUpOrLoginWithSocial(context, new Meglink(appLink), NetworkingAuthenticationType.DYNAMIC_LOGIN, NetworkingAuthenticationService.SOLLEZO);
        // The same code is still accepted, so the forged attempt did not use it up.
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.DYNAMIC_WITH_SOLLEZO).getMessage());
    }

    @Test
    public void xingLoginNeedsAnAccountAndSignUpMakesOne() throws Exception {
        // Email sign-in is enabled together with Xing.
        configure("email", "xing");
        NetworkingManager manager = NetworkingManager.getInstance(context);

        String appLink = xingRoundTrip(manager, NetworkingAuthenticationType.LOGIN);
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/login?service=xing"));
        manager.completeXingLogin(context, new Meglink(appLink), NetworkingAuthenticationType.LOGIN);
        BroadcastEvent login = await(BroadcastEventAction.LOGIN_WITH_XING);
        // The Xing account used has no attendee yet, so a plain login is answered Invalid.
        assertEquals(NetworkResult.Invalid, login.getMessage());

        // The same round trip as an open sign-up creates the attendee.
        appLink = xingRoundTrip(manager, NetworkingAuthenticationType.OPEN_SIGNUP);
        manager.completeXingLogin(context, new Meglink(appLink), NetworkingAuthenticationType.OPEN_SIGNUP);
        BroadcastEvent signUp = await(BroadcastEventAction.SIGN_UP_WITH_XING);
        assertEquals(NetworkResult.Succeeded, signUp.getMessage());
        assertNotNull(manager.getSessionToken());
        // The created attendee takes its authentication e-mail from the chosen Xing account.
        assertEquals("max.hoffmann@example.com", manager.getLoggedAttendeeAuthenticationEmail());
    }

    @Test
    public void facebookLogsInTheAccountWithItsAddress() throws Exception {
        configure("email", "facebook");
        NetworkingManager manager = NetworkingManager.getInstance(context);

        manager.loginToSocialNetwork(context, "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS",
                NetworkingAuthenticationService.FACEBOOK, NetworkingAuthenticationType.LOGIN, new Meglink("meglink://networking/my_profile"));
        // Reads the private facebookService field, which loginToSocialNetwork has set by now, to
        // get its state and its authorization URL.
        Field field = NetworkingManager.class.getDeclaredField("facebookService");
        field.setAccessible(true);
        OAuth20Service facebook = (OAuth20Service) field.get(manager);
        // its state is the JSON with the app's values, the redirect meglink as text among them
        assertTrue(facebook.getState(), facebook.getState().contains("\"REDIRECT_MEGLINK\":\"meglink:\\/\\/networking\\/my_profile\""));

        // The service's own authorization URL is loaded, and the account with the given id is
        // chosen on its page.
        String appLink = signInAs(facebook.getAuthorizationUrl(), "fb-3002");
        assertTrue(appLink, appLink.startsWith("meg-sample://networking/login?service=facebook"));

        manager.signUpOrLoginWithSocial(context, new Meglink(appLink), NetworkingAuthenticationType.LOGIN, NetworkingAuthenticationService.FACEBOOK);
        assertEquals(NetworkResult.Succeeded, await(BroadcastEventAction.LOGIN_WITH_FACEBOOK).getMessage());
    }

    /** Starts the Xing sign-in and plays the browser: the request token, the page, the callback. */
    private String xingRoundTrip(NetworkingManager manager, NetworkingAuthenticationType type) throws Exception {
        // Removes the old request token first, so that the wait below sees the new one and not the
        // previous round's.
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit().remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN").apply();
        manager.loginToSocialNetwork(context, "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS",
                NetworkingAuthenticationService.XING, type, new Meglink("meglink://networking/my_profile"));
        // The request token is fetched in the background and lands in the app preferences, so the
        // main looper is run until it appears.
        SignInTestSupport.runUntil(() -> ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", null) != null);
        String requestToken = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", null);
        // The authorize URL is built by hand on the local server from the stored request token.
        return signInAs(root + "/signin-services/xing/authorize?oauth_token=" + requestToken, "xing-5001");
    }

    /** A browser on the service's page: choose the account, follow the redirects up to the app. */
    private String signInAs(String authorizationUrl, String accountId) throws Exception {
        Response page = get(authorizationUrl);
        assertEquals(page.body, 200, page.status);
        // Finds the page's link for the given account id. The href is HTML-escaped, so &amp; is
        // turned back into & before the link is used, and the link is relative, so the root is put
        // in front of it.
        Matcher links = Pattern.compile("href=\"([^\"]+account=" + accountId + "[^\"]*)\"").matcher(page.body);
        assertTrue(page.body, links.find());
        Response approved = get(root + links.group(1).replace("&amp;", "&"));
        // Choosing the account is answered with a redirect toward the callback.
        assertEquals(approved.body, 302, approved.status);
        return followToApp(approved.location);
    }

    /**
     * The expo opened as a new user opens it, its attendee API and sign-in callback (those of the
     * start) the stand-in's, and the registration screen that the attendee list asks for.
     */
    private AppUser openTheRegistrationScreen() throws Exception {
        // Starts the whole app as on a first launch.
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
        // Points content at the local server before the networking screen opens, so its API and
        // callback calls come here.
        user.pointContentAt(root);
        // The attendee list needs a logged attendee, so opening it leads to the registration
        // screen.
        user.open("meglink://networking/attendees/collection");
        user.waitFor("the registration screen", () -> user.fragment(R.id.fragment_container) instanceof SignUpLoginParentFragment);
        return user;
    }

    private String logInAsAnna(String pageUrl) throws Exception {
        return logIn(pageUrl, "anna.berg@example.com", "expo-anna");
    }

    /** The app's own sign-in page: log in with the account, follow the redirects up to the app. */
    private String logIn(String pageUrl, String email, String password) throws Exception {
        Response form = get(pageUrl);
        assertEquals(200, form.status);
        StringBuilder fields = new StringBuilder();
        // Gathers the form's hidden inputs. Their values are HTML-unescaped for &amp; and &quot;
        // and then URL-encoded, so values that hold quotes or ampersands reach the server as they
        // were.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form.body);
        while (hidden.find()) {
            fields.append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2).replace("&amp;", "&").replace("&quot;", "\""), "UTF-8")).append('&');
        }
        fields.append("email=").append(email).append("&password=").append(password);
        // The form is posted directly to the login endpoint of the configured network.
        Response approved = request("POST", root + "/v1/networks/" + SignInTestSupport.NETWORK + "/oauth/login", fields.toString());
        // A successful login is answered with a 302; if not, the failure message shows the page
        // that was served.
        assertEquals(form.body, 302, approved.status);
        return followToApp(approved.location);
    }

    private String followToApp(String location) throws Exception {
        // Follows at most five hops and stops as soon as the location no longer starts with http.
        // For example, an http callback location costs one GET whose 302 points at the app's
        // custom-scheme link, and that link is returned. A location that is still http after five
        // hops is returned as it is.
        for (int hop = 0; hop < 5 && location.startsWith("http"); hop++) {
            Response response = get(location);
            assertEquals(response.body, 302, response.status);
            location = response.location;
        }
        return location;
    }

    /**
     * Holds the status, the body, and the Location header of one exchange.
     */
    private static final class Response {
        int status;
        String body;
        String location;
    }

    private static Response get(String url) throws Exception {
        return request("GET", url, null);
    }

    private static Response request(String method, String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so each 302 and its Location header can be checked here.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.location = connection.getHeaderField("Location");
        // For statuses of 400 and above the error stream is read, since the input stream throws
        // for them.
        InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The error stream can be null when there is no body, and the body is then empty.
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        response.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return response;
    }
}
