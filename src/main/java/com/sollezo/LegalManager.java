package com.sollezo;

import android.content.Context;
import android.text.TextUtils;

import com.sollezo.constants.FragmentConstants;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppLegalConfiguration;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Legal texts of the app, from its legal package (android_app_legal). The package holds one text
 * per language ({"config": {"en": "…", "de": "…"}}): the app's data policy. It has no place for an
 * e-mail notice or terms of service, so those keys have no text and the legal screen leaves their
 * rows out.
 */
public class LegalManager {

    /**
     * The legal text for key (FragmentConstants.LEGAL_*) as HTML, in the device language, else in
     * the app's default language, else in any language the package has. Null when there is none.
     */
    public static String getLegal(Context context, String key) {
        if (!FragmentConstants.LEGAL_DATA_POLICY.equalsIgnoreCase(key)) {
            return null;
        }

        AppLegalConfiguration configuration = EventsManager.getInstance().getConfiguration("android_app_legal");
        if (configuration == null || configuration.getDisclaimers() == null || configuration.getDisclaimers().isEmpty()) {
            return null;
        }
        HashMap<String, String> texts = configuration.getDisclaimers();

        String text = texts.get(LocalizationManager.getDeviceLanguage());
        if (TextUtils.isEmpty(text)) {
            text = texts.get(AppConfigurationProvider.getAppDefaultLanguageId());
        }
        if (TextUtils.isEmpty(text)) {
            // In the order of the language codes, so the same package always gives the same text.
            for (String languageText : new TreeMap<>(texts).values()) {
                if (!TextUtils.isEmpty(languageText)) {
                    text = languageText;
                    break;
                }
            }
        }
        return TextUtils.isEmpty(text) ? null : text;
    }
}
