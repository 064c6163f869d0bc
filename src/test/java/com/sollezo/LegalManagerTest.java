package com.sollezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppLegalConfiguration;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The legal texts from the app's legal package, which holds one text per language: that text is
 * the data policy; e-mail notice and terms of service have none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class LegalManagerTest {

    private final HashMap<String, String> texts = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        AppLegalConfiguration configuration = new AppLegalConfiguration();
        Field disclaimers = AppLegalConfiguration.class.getDeclaredField("disclaimers");
        disclaimers.setAccessible(true);
        disclaimers.set(configuration, texts);
        EventsManager.getInstance().getConfigurations().add(configuration);
    }

    @Test
    public void theDataPolicyIsTheTextOfTheDeviceLanguage() {
        texts.put("en", "<p>Data policy</p>");
        texts.put("de", "<p>Datenschutz</p>");
        String language = LocalizationManager.getDeviceLanguage();

        assertEquals(texts.containsKey(language) ? texts.get(language) : texts.get("de"),
                LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }

    @Test
    public void aPackageWithOneLanguageGivesThatTextInAnyLanguage() {
        texts.put("fr", "<p>Politique de données</p>");

        assertEquals("<p>Politique de données</p>", LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }

    @Test
    public void theOtherLegalTextsHaveNone() {
        texts.put("en", "<p>Data policy</p>");

        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "email_notice"));
        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "terms_of_service"));
    }

    @Test
    public void anEmptyPackageHasNoDataPolicy() {
        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }
}
