package com.sollezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.LocaleList;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppLegalConfiguration;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The legal texts from the app's legal package, which holds one text per language: the text of the
 * device language, else of the app's default language, else of any language, is the data policy;
 * e-mail notice and terms of service have none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class LegalManagerTest {

    private final HashMap<String, String> texts = new HashMap<>();
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        deviceLanguage(locale);
    }

    @Test
    public void theDataPolicyIsTheTextOfTheDeviceLanguageElseOfTheAppsDefaultLanguage() {
        // The sample app's legal package (English and German; English is the app's default), as
        // the launcher unpacks it.
        EventsManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        assertTrue(EventsManager.getInstance().extractAppContentPackageFromBundle());
        EventsManager.getInstance().loadAllAppConfigurations();

        deviceLanguage(Locale.GERMAN);
        String german = LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy");
        assertTrue(german, german.startsWith("<p>Diese App ist ein Beispiel."));

        deviceLanguage(Locale.FRENCH);
        String english = LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy");
        assertTrue(english, english.startsWith("<p>This app is a sample."));
    }

    @Test
    public void aPackageWithOneLanguageGivesThatTextInAnyLanguage() throws Exception {
        legalPackage();
        texts.put("fr", "<p>Politique de données</p>");

        assertEquals("<p>Politique de données</p>", LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }

    @Test
    public void theOtherLegalTextsHaveNone() throws Exception {
        legalPackage();
        texts.put("en", "<p>Data policy</p>");

        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "email_notice"));
        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "terms_of_service"));
    }

    @Test
    public void anEmptyPackageHasNoDataPolicy() throws Exception {
        legalPackage();
        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }

    /** A legal package made here, holding the texts of the test. */
    private void legalPackage() throws Exception {
        AppLegalConfiguration configuration = new AppLegalConfiguration();
        Field disclaimers = AppLegalConfiguration.class.getDeclaredField("disclaimers");
        disclaimers.setAccessible(true);
        disclaimers.set(configuration, texts);
        EventsManager.getInstance().getConfigurations().add(configuration);
    }

    private static void deviceLanguage(Locale locale) {
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
    }
}
