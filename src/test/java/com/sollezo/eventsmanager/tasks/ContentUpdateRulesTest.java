/*
 * Tests, without the UI, the package version rules and the swap of a downloaded update into place.
 * setUp points the PackageManager singleton at a fresh temporary content folder and installs the
 * summit's about-screen package at version 1; tests then add packages in the
 * <package>.update/<package> layout and call the tasks' static helpers or
 * Event.applyDownloadedUpdateForPackage. The current event of the EventsManager singleton decides
 * whether a swap runs, so tearDown clears it.
 */
package com.sollezo.eventsmanager.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules beneath a content update, through the app's own classes: the installed
 * version as the package's Configuration reads it, compared with the server's; the swap of a
 * downloaded package update (Event.applyDownloadedUpdateForPackage) with its backup; the same swap
 * of an app package, whose backup comes back when the new package is broken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentUpdateRulesTest {

    /**
     * The package every event test here installs and updates.
     */
    private static final String PACKAGE = "android_about_screen";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File content;
    private Event summit;

    @Before
    public void setUp() throws Exception {
        // Every package path below resolves from this root, and the folder is new for each test.
        content = folder.newFolder("content");
        PackageManager.getInstance().setPackagesRootDirectory(content);
        summit = event("summit", "5e2bc404-b98a-45dc-8417-59b439b20cc3");
        writePackage(new File(content, "summit/" + PACKAGE), 1, "the installed text");
    }

    @After
    public void tearDown() {
        // The current event lives in a singleton; clearing it keeps one test's choice out of the
        // next.
        EventsManager.getInstance().setCurrentEvent(null);
    }

    @Test
    public void onlyAHigherServerVersionIsAnUpdate() throws Exception {
        assertEquals(1, CheckForEventContentUpdatesTask.getInstalledVersion(summit, PACKAGE));
        // Only a strictly greater server version counts: 2 over 1 is newer, equal or lower is not.
        assertTrue(CheckForEventContentUpdatesTask.isNewerVersion(2, 1));
        assertFalse(CheckForEventContentUpdatesTask.isNewerVersion(1, 1));
        assertFalse(CheckForEventContentUpdatesTask.isNewerVersion(1, 2));

        // a package that is not on the device counts as version 0
        assertEquals(0, CheckForEventContentUpdatesTask.getInstalledVersion(summit, "android_analytics"));

        // a downloaded update waits in <package>.update/<package>
        assertEquals(0, CheckForEventContentUpdatesTask.getDownloadedUpdateVersion("summit", PACKAGE));
        // An update package at version 2 now waits, raising the downloaded version from 0 to 2.
        writePackage(new File(content, "summit/" + PACKAGE + ".update/" + PACKAGE), 2, "the new text");
        assertEquals(2, CheckForEventContentUpdatesTask.getDownloadedUpdateVersion("summit", PACKAGE));
    }

    @Test
    public void aDownloadedUpdateIsSwappedInWithABackupOfTheOldPackage() throws Exception {
        writePackage(new File(content, "summit/" + PACKAGE + ".update/" + PACKAGE), 2, "the new text");
        // Before the swap the event still reads version 1.
        assertEquals(1, summit.getConfiguration(PACKAGE).version);

        // The swap runs only for the current event.
        EventsManager.getInstance().setCurrentEvent(summit);
        assertTrue(summit.applyDownloadedUpdateForPackage(RuntimeEnvironment.getApplication(), PACKAGE));

        File installed = new File(content, "summit/" + PACKAGE);
        assertEquals(2, CheckAndDownloadAppConfigurationTask.readPackageVersion(installed));
        assertTrue(read(new File(installed, "config.json")).contains("the new text"));
        // The old package stays beside the new one as <package>_tmp, still at version 1.
        assertEquals(1, CheckAndDownloadAppConfigurationTask.readPackageVersion(new File(installed.getPath() + "_tmp")));
        // the configuration reads the new files at once
        assertEquals(2, summit.getConfiguration(PACKAGE).version);
    }

    @Test
    public void anUpdateOfAnotherEventWaitsUntilThatEventIsOpen() throws Exception {
        writePackage(new File(content, "summit/" + PACKAGE + ".update/" + PACKAGE), 2, "the new text");

        EventsManager.getInstance().setCurrentEvent(event("expo", "27b6905e-d6df-49ef-a028-de09a420bc45"));
        // With another event current the swap returns false and nothing moves.
        assertFalse(summit.applyDownloadedUpdateForPackage(RuntimeEnvironment.getApplication(), PACKAGE));

        assertEquals(1, CheckAndDownloadAppConfigurationTask.readPackageVersion(new File(content, "summit/" + PACKAGE)));
        assertEquals(2, CheckForEventContentUpdatesTask.getDownloadedUpdateVersion("summit", PACKAGE));
    }

    @Test
    public void aBrokenAppPackageLeavesTheInstalledOneInPlace() throws Exception {
        // An installed app package at version 1, outside the events' root.
        File installed = new File(folder.getRoot(), "config/android_app_content/android_app_config");
        writePackage(installed, 1, "Sample Events");

        // no config.json: not a package
        File broken = folder.newFolder("broken", "android_app_config");
        // Any file but config.json, so the folder is not empty yet still not a package.
        new FileWriter(new File(broken, "summit_list.png")).close();
        assertFalse(CheckAndDownloadAppConfigurationTask.replacePackage(broken, installed));
        assertEquals(1, CheckAndDownloadAppConfigurationTask.readPackageVersion(installed));
        // A refused replacement leaves no backup behind.
        assertFalse(new File(installed.getPath() + "_tmp").exists());

        File newer = new File(folder.getRoot(), "update/android_app_content/android_app_config");
        writePackage(newer, 2, "Sample Events and Forum");
        // A valid package replaces it, and its backup is removed afterwards.
        assertTrue(CheckAndDownloadAppConfigurationTask.replacePackage(newer, installed));
        assertEquals(2, CheckAndDownloadAppConfigurationTask.readPackageVersion(installed));
        assertFalse(new File(installed.getPath() + "_tmp").exists());
    }

    private static Event event(String identifier, String uuid) {
        // Identifier and uuid vary per event, the identifier passed once more further on; the
        // other values are fixed.
        return new Event(identifier, uuid, "", 0, "", 0, null, null, identifier, "", "Europe/Berlin", Event.EventAccessibilityStatus.Accessible);
    }

    private static void writePackage(File directory, int version, String text) throws Exception {
        directory.mkdirs();
        try (FileWriter writer = new FileWriter(new File(directory, "config.json"))) {
            // A minimal config.json: the version that readPackageVersion and the Configuration
            // read, and a config holding the given text.
            writer.write("{\"version\": " + version + ", \"config\": {\"content\": \"" + text + "\", \"show_footer\": true}}");
        }
    }

    private static String read(File file) throws Exception {
        // Parses the JSON and serializes it again, so the contains checks see normalized text.
        return FileUtils.getJSONObjectFromJSONFile(file).toString();
    }
}
