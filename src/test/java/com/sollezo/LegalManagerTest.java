package com.sollezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppLegalConfiguration;
import com.sollezo.settings.LegalFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The legal texts from the app's legal package, which holds one text per language: that text is
 * the data policy; e-mail notice and terms of service have none, so the legal screen hides them
 * and lists the data policy and the licences.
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
    public void theLegalScreenListsTheDataPolicyAndTheLicences() {
        texts.put("en", "<p>Data policy</p>");
        texts.put("de", "<p>Datenschutz</p>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LegalFragment fragment = new LegalFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        collectTitles(fragment.getPreferenceScreen(), titles);
        assertEquals(Arrays.asList(LocalizationManager.getString("data_policy"), LocalizationManager.getString("licenses")), titles);
    }

    private static void collectTitles(PreferenceGroup group, List<String> titles) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                collectTitles((PreferenceGroup) preference, titles);
            } else {
                titles.add(String.valueOf(preference.getTitle()));
            }
        }
    }

    @Test
    public void anEmptyPackageHasNoDataPolicy() {
        assertNull(LegalManager.getLegal(RuntimeEnvironment.getApplication(), "data_policy"));
    }
}
