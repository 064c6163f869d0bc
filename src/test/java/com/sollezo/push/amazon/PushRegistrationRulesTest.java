/*
 * Runs PushManager directly against an in-process SnsApi served by the JDK HttpServer on a free
 * port, after writing a configuration file that points both server_url and amazon_sns_endpoint at
 * it. tokenUpdate stores a token in the app preferences and hands it to a new PushManager with
 * anonymous credentials, so each call is one registration pass. savedEndpoint, endpoint and
 * subscribers then read the result from the preferences and from sns.state(). setUp gives each
 * test a new server and a new SnsApi, and tearDown stops the server.
 */
package com.sollezo.push.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Regions;
import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.SnsApi;

/**
 * The rules of the SNS registration (PushManager over the AWS SDK, against the SNS stand-in;
 * PushJobsTest takes the first registration): an unchanged token whose endpoint SNS has disabled
 * is enabled again; a new token gets an endpoint of its own; a failed one saves none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class PushRegistrationRulesTest {

    private static final String APP_ARN = "arn:aws:sns:eu-central-1:000000000000:app/GCM/sample-android";
    /**
     * The single topic a new endpoint is expected to join, read back through subscribers.
     */
    private static final String TOPIC_ARN = "arn:aws:sns:eu-central-1:000000000000:sample-all";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private SnsApi sns;

    @Before
    public void setUp() throws Exception {
        // SnsApi is built from the app's own asset configuration file.
        sns = new SnsApi(new File("src/main/assets/app_config.json"), null);
        // Port 0 lets the system pick a free port, which getAddress reads back for the URLs in the
        // configuration.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(SnsApi.PATH, sns);
        server.start();
        // The configuration is written into the app's configuration storage folder; mkdirs creates
        // the folder when it is missing.
        File configDir = new File(StorageUtils.getInstance().getAppConfigurationStoragePath());
        configDir.mkdirs();
        try (FileWriter config = new FileWriter(new File(configDir, "config.json"))) {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both URLs point at the same local server: server_url at its root and the SNS
            // endpoint at its /sns/ path.
            config.write("{\"version\": 1, \"config\": {\"server_url\": \"" + url + "\", \"amazon_sns_endpoint\": \"" + url + "/sns/\"}}");
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The token GCMTokenHelper has stored, reported to a new PushManager as Firebase would. */
    private void tokenUpdate(String token, boolean changed) {
        // commit writes synchronously, so the token is in the preferences before the registration
        // below runs and its results are read.
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, token).commit();
        GCMTokenHelper helper = new GCMTokenHelper(context);
        // Credentials that never change: getCredentials always returns anonymous ones, and refresh
        // has nothing to do.
        AWSCredentialsProvider anonymous = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new AnonymousAWSCredentials();
            }

            @Override
            public void refresh() {
            }
        };
        // Each call builds a new PushManager, so nothing carries over between registrations except
        // what the preferences and the SNS state hold.
        new PushManager(context, helper, anonymous, APP_ARN, new ClientConfiguration(), TOPIC_ARN, Regions.EU_CENTRAL_1)
                .onGCMTokenUpdate(token, changed);
    }

    private String savedEndpoint() {
        return ApplicationManager.getInstance(context).getAppSharedPreferences().getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> endpoint(String arn) {
        // Unchecked casts: the endpoints entry of the state maps an ARN to its attribute map, and
        // the result is null for an unknown ARN.
        return (Map<String, String>) ((Map<String, Object>) sns.state().get("endpoints")).get(arn);
    }

    @SuppressWarnings("unchecked")
    private List<Object> subscribers(String topic) {
        return (List<Object>) ((Map<String, Object>) sns.state().get("topics")).get(topic);
    }

    @Test
    public void anEndpointSnsDisabledIsEnabledAgainForTheSameToken() {
        tokenUpdate("token-1", true);
        String endpoint = savedEndpoint();
        // Disables the endpoint on the server side only; the ARN saved in the app stays as it was.
        endpoint(endpoint).put("Enabled", "false");

        // Same token with changed false: the manager has to reuse the saved endpoint and enable
        // it, not create a new one.
        tokenUpdate("token-1", false);

        assertEquals(endpoint, savedEndpoint());
        assertEquals("true", endpoint(endpoint).get("Enabled"));
        // Enabling the endpoint again does not subscribe it to the topic a second time.
        assertEquals(1, subscribers(TOPIC_ARN).size());
    }

    @Test
    public void aNewTokenGetsAnEndpointOfItsOwn() {
        tokenUpdate("token-1", true);
        String first = savedEndpoint();

        // A changed token leads to a second endpoint whose Token is the new one; it replaces the
        // first in the preferences and joins the topic.
        tokenUpdate("token-2", true);

        String second = savedEndpoint();
        assertNotEquals(first, second);
        assertEquals("token-2", endpoint(second).get("Token"));
        assertTrue(subscribers(TOPIC_ARN).contains(second));
    }

    @Test
    public void aFailedRegistrationLeavesNoEndpointSaved() {
        // With the server stopped, every SNS call fails.
        server.stop(0);

        tokenUpdate("token-1", true);

        // After the failure the saved endpoint is an empty string, not null.
        assertEquals("", savedEndpoint());
        // The platform application is still recorded under its preference key even though the
        // registration failed.
        assertFalse(ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString("SHARED_PREFS_PREVIOUS_PLATFORM_APPLICATION", "").isEmpty());
    }
}
