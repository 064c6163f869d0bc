package com.sollezo.crashmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.sollezo.AppUser;
import com.sollezo.FreshApplication;
import com.sollezo.main.MainActivity;

import java.security.Permission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A crash as a user meets it: an exception nobody catches on the screen of a more-tab item ends
 * the app, which comes back on that screen. Android's runtime has a default handler for such
 * exceptions (it reports the crash and ends the process), which the app's crash handler takes over
 * when the app starts; the test gives the JVM one, and catches the end of the process at
 * System.exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class CrashRestartTest {

    private static Thread.UncaughtExceptionHandler before;
    private static final int[] exitStatus = {-1};
    private static int systemHandlerCalls = 0;

    @BeforeClass
    public static void giveTheJvmTheSystemHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> systemHandlerCalls++);
        // The process ends at System.exit: the JVM goes on as the host.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("The process ends with status " + status);
            }
        });
    }

    @AfterClass
    public static void takeItBack() {
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void aCrashComesBackOnTheLastScreen() throws Exception {
        AppUser user = AppUser.firstStart();
        user.click("No, thanks");
        user.waitFor("the events list", () -> user.shows("Sample Expo 2027"));
        user.click("Sample Expo 2027");
        user.waitFor("the expo's home screen", () -> user.top() instanceof MainActivity && user.shows("Latest news"));
        user.open("meglink://pages/collection");
        user.waitFor("the more tab", () -> user.shows("About Sample Expo"));
        user.click("About Sample Expo");
        user.waitFor("the more-tab item", () -> user.shows("Add to contacts"));
        Activity crashed = user.top();

        Thread.UncaughtExceptionHandler handler = FreshApplication.appHandler;
        assertTrue(handler instanceof AppExceptionHandler);
        try {
            handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("A crash on purpose"));
        } catch (SecurityException processEnded) {
            // the process ends here
        }
        assertEquals(10, exitStatus[0]);
        assertEquals(0, systemHandlerCalls);
        assertTrue(crashed.isFinishing());

        // The launcher starts again and reopens the event on the screen of the crash.
        user.waitFor("the screen of the crash again", () -> user.top() instanceof MainActivity && user.top() != crashed
                && user.shows("Add to contacts"));
        assertNotSame(crashed, user.top());
        assertTrue(user.shows("office@expo.example.com"));
    }
}
