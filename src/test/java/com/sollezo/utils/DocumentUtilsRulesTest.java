/*
 * Tests DocumentUtils under Robolectric: getFinalFilePath turns a document URL into a relative
 * file path, and documentsLocked decides whether documents need the password. The lock tests write
 * each event's android_passwords/config.json under a temporary packages root. They then make that
 * event current through EventsManager and check documentsLocked before and after
 * setDocumentAuthenticated. The current event lives in a shared singleton, so tearDown clears it
 * after every test.
 */
package com.sollezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.meglinks.Meglink;
import com.sollezo.packagemanager.PackageManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules documents rest on: the place of a document's file (the path of its URL, never outside
 * the assets folder), and the documents password (locked while the event sets one that was not
 * yet entered on this device; per event; a link may open them anyway).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DocumentUtilsRulesTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so password configs written by
     * one test cannot reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packages root of the running test; event() writes under it, so a test must set it before
     * calling event().
     */
    private File content;

    @After
    public void tearDown() {
        // JUnit runs tests in no fixed order, and withoutAnEventOrAContextNothingIsLocked expects
        // no current event, so the singleton is reset here.
        EventsManager.getInstance().setCurrentEvent(null);
    }

    @Test
    public void aDocumentIsKeptAtThePathOfItsUrl() {
        assertEquals("assets/expo/documents/exhibitor-handbook.pdf",
                DocumentUtils.getFinalFilePath("http://127.0.0.1:8085/assets/expo/documents/exhibitor-handbook.pdf"));
        // Query, fragment, empty and "." segments and surrounding blanks don't count.
        assertEquals("assets/expo/a.pdf", DocumentUtils.getFinalFilePath(" http://h:1/assets//expo/./a.pdf?v=2#page=3 "));
        // ".." is dropped, so no path leaves the assets folder.
        assertEquals("a/etc/passwd", DocumentUtils.getFinalFilePath("https://h/a/../../etc/passwd"));
        // Percent escapes are decoded, so %20 becomes a space.
        assertEquals("My File.pdf", DocumentUtils.getFinalFilePath("https://h/My%20File.pdf"));
        // With an empty path, the host name is what comes back.
        assertEquals("h.example", DocumentUtils.getFinalFilePath("https://h.example/"));
        // Input without a scheme comes back unchanged as a relative path.
        assertEquals("docs/x.pdf", DocumentUtils.getFinalFilePath("docs/x.pdf"));
        // Null and blank input give null rather than an empty string.
        assertNull(DocumentUtils.getFinalFilePath(null));
        assertNull(DocumentUtils.getFinalFilePath("  "));
    }

    @Test
    public void withoutAnEventOrAContextNothingIsLocked() {
        assertFalse(DocumentUtils.documentsLocked(null, null));
        // Even with a context, no current event means nothing is locked.
        assertFalse(DocumentUtils.documentsLocked(RuntimeEnvironment.getApplication(), new Meglink("meglink://documents/collection")));
    }

    @Test
    public void documentsAreLockedUntilTheEventsPasswordWasEntered() throws Exception {
        content = folder.newFolder("content");
        // Points package lookup at the temporary folder, so the configs that event() writes are
        // the ones read.
        PackageManager.getInstance().setPackagesRootDirectory(content);
        Event summit = event("summit", true, "summit-docs");
        Event expo = event("expo", true, "expo-docs");
        android.content.Context context = RuntimeEnvironment.getApplication();

        EventsManager.getInstance().setCurrentEvent(summit);
        // Summit's password is enabled and not yet entered, so a plain link does not open the
        // documents.
        assertTrue(DocumentUtils.documentsLocked(context, null));
        assertTrue(DocumentUtils.documentsLocked(context, new Meglink("meglink://documents/collection")));
        // A link may open them without the password.
        assertFalse(DocumentUtils.documentsLocked(context, new Meglink("meglink://documents/collection?ignore_password=true")));

        // Marks the password as entered for the event that is current now, summit.
        DocumentUtils.setDocumentAuthenticated(context, true);
        assertFalse(DocumentUtils.documentsLocked(context, null));

        // Each event asks for its own password.
        EventsManager.getInstance().setCurrentEvent(expo);
        // Expo is still locked after summit was authenticated, so the entered state is kept per
        // event.
        assertTrue(DocumentUtils.documentsLocked(context, null));
    }

    @Test
    public void aPasswordThatIsOffOrEmptyLocksNothing() throws Exception {
        content = folder.newFolder("content");
        PackageManager.getInstance().setPackagesRootDirectory(content);
        android.content.Context context = RuntimeEnvironment.getApplication();

        EventsManager.getInstance().setCurrentEvent(event("summit", false, "summit-docs"));
        // The password value is set but disabled, so nothing is locked.
        assertFalse(DocumentUtils.documentsLocked(context, null));

        EventsManager.getInstance().setCurrentEvent(event("expo", true, ""));
        // The password is enabled but its value is empty, so nothing is locked.
        assertFalse(DocumentUtils.documentsLocked(context, null));
    }

    /** An event whose android_passwords package sets the documents password. */
    private Event event(String identifier, boolean documentsPasswordEnabled, String documentsPassword) throws Exception {
        File passwords = new File(content, identifier + "/android_passwords");
        // Creates <identifier>/android_passwords under the test's packages root.
        passwords.mkdirs();
        try (FileWriter writer = new FileWriter(new File(passwords, "config.json"))) {
            // The event password is always off here, and both case-sensitivity flags are false, so
            // only the documents password differs between calls.
            writer.write("{\"version\": 1, \"config\": {\"event_password_enabled\": false, \"event_password_value\": \"\","
                    + " \"event_password_case_sensitive\": false, \"documents_password_enabled\": " + documentsPasswordEnabled + ","
                    + " \"documents_password_value\": \"" + documentsPassword + "\", \"documents_password_case_sensitive\": false}}");
        }
        // The identifier matches the folder written above; the other arguments are fixed values
        // that these tests do not vary.
        return new Event(identifier, identifier + "-uuid", "", 0, "", 0, null, null, identifier, "", "Europe/Berlin", Event.EventAccessibilityStatus.Accessible);
    }
}
