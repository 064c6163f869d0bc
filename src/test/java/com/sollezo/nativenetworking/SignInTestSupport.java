package com.sollezo.nativenetworking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollezo.ApplicationManager;
import com.sollezo.FreshApplication;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppConfigConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AttendeeApiHandler;
import stubs.server.AttendeeStore;
import stubs.server.SignInServicesHandler;
import stubs.server.StubMail;

/**
 * Helpers for the sign-in tests: the sample app configuration (with changes) as the loaded one,
 * fresh singletons, the attendee API stand-in on a free port, and waiting for the tasks, which run
 * in the background and report on the main looper.
 */
public final class SignInTestSupport {

    public static final String NETWORK = "fd23dde5-44e7-4280-9687-eeaa2705934e";

    private SignInTestSupport() {
    }

    /**
     * New NetworkingManager, ApplicationManager and EventsManager for the test's application (after
     * what the previous test left running has ended, see FreshApplication). The EventsManager reads
     * its settings from the application's preferences, as after the app's start (analytics off
     * until the user agrees).
     */
    public static void resetSingletons() throws Exception {
        FreshApplication.forgetPreviousTest();
        NetworkingTestSupport.resetSingletons(NetworkingManager.class, ApplicationManager.class, EventsManager.class);
        attachEventsManager();
    }

    /**
     * Gives the EventsManager the application when nothing did yet (the events list activity does
     * in the app), so its settings come from the preferences: analytics off until the user agrees.
     */
    public static void attachEventsManager() throws Exception {
        Field contextRef = EventsManager.class.getDeclaredField("contextRef");
        contextRef.setAccessible(true);
        if (contextRef.get(EventsManager.getInstance()) == null) {
            contextRef.set(EventsManager.getInstance(), new WeakReference<Context>(RuntimeEnvironment.getApplication()));
        }
    }

    /**
     * Loads src/main/content/app/android_app_config/config.json with the given top-level changes
     * (and attendee_management.api_host when apiHost is set) as the app's configuration.
     */
    public static void installAppConfig(String apiHost, Map<String, Object> changes) throws Exception {
        String text = new String(Files.readAllBytes(new File("src/main/content/app/android_app_config/config.json").toPath()), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        JSONObject config = root.getJSONObject("config");
        if (changes != null) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                config.put(change.getKey(), change.getValue());
            }
        }
        if (apiHost != null) {
            config.getJSONObject("attendee_management").put("api_host", apiHost);
        }

        AppConfigConfiguration appConfig = new AppConfigConfiguration();
        Field json = Configuration.class.getDeclaredField("configuration");
        json.setAccessible(true);
        json.set(appConfig, root);
        appConfig.populateConfigurationValues();

        EventsManager.getInstance().getConfigurations().removeIf(configuration -> configuration instanceof AppConfigConfiguration);
        EventsManager.getInstance().getConfigurations().add(appConfig);
    }

    /** The attendee API and the sign-in services' stand-ins on a free port; mail goes to mailFolder. */
    public static HttpServer startStandIn(File mailFolder) throws Exception {
        AttendeeStore store = AttendeeStore.load(AttendeeApiHandler.seedFile(new File("src/main/content")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(AttendeeApiHandler.PREFIX, new AttendeeApiHandler(store, new StubMail(mailFolder)));
        SignInServicesHandler signInServices = new SignInServicesHandler(store);
        server.createContext(SignInServicesHandler.PREFIX, signInServices);
        server.createContext(SignInServicesHandler.CALLBACK_PATH, signInServices);
        server.start();
        return server;
    }

    public static String root(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Runs the main looper until the condition holds; background work goes on meanwhile. A minute
     * at most, as a machine busy with other builds may be slow.
     */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
