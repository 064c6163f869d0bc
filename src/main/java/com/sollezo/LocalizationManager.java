/*
 * Resolves display strings and the active language. getString tries the current event's
 * android_i18n localizations, then the app-wide android_app_i18n ones, then Android string
 * resources, and finally returns the key itself. The language comes from getDeviceLanguage, which
 * matches device locales against the available languages and otherwise uses the event's default,
 * or the app's when the event has none.
 */
package com.sollezo;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.configurations.AppI18nConfiguration;
import com.sollezo.eventsmanager.configurations.I18nConfiguration;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class LocalizationManager {

	public static String getString(String keyName) {
		if (keyName == null) {
			return "";
		}

		// With localization keys enabled, the raw key is shown instead of any translation.
		if (EventsManager.getInstance().isLocalizationKeysEnabled()) {
			return keyName;
		}

		String value = null;
		try {
			String deviceLanguage = LocalizationManager.getDeviceLanguage();
			// Failures here, such as no current event or a key missing from the JSON, are
			// swallowed so the app-level lookup below still gets a chance.
			try {
				I18nConfiguration androidI18nConfiguration = (I18nConfiguration)EventsManager.getInstance().getCurrentEvent().getConfiguration("android_i18n");
				JSONObject jsonObject = androidI18nConfiguration.getLocalizations().get(deviceLanguage);
				if (jsonObject == null) {
					// A language missing from the event's map falls back to the strings of the
					// event default language.
					jsonObject = androidI18nConfiguration.getLocalizations().get(getEventDefaultLanguageId());
				}
				value = jsonObject.getString(keyName);
			} catch (Exception deviceLanguageForCachedEventException) {

			}

			// A stored value whose text is null counts as absent. The app map is searched only
			// under the resolved language, with no default-language fallback; a key missing there
			// throws into the outer catch.
			if (value == null || value.equalsIgnoreCase("null")) {
				AppI18nConfiguration appI18nConfiguration = (AppI18nConfiguration)EventsManager.getInstance().getConfiguration("android_app_i18n");
				JSONObject jsonObject = appI18nConfiguration.getLocalizations().get(deviceLanguage);
				if (jsonObject != null) {
					value = jsonObject.getString(keyName);
				} else {
					value = resolveResourceString(keyName);
				}
			}
		} catch (Exception e) {
			value = resolveResourceString(keyName);
		}

		if (value.equalsIgnoreCase("null")) {
			value = "";
		}

		return value;
	}

	/**
	 * Looks the key up as a string resource name in the app package through the context held by
	 * MultiEventsApplication; a cleared context, an unknown name or any other failure returns the
	 * key unchanged.
	 */
	private static String resolveResourceString(String keyName) {
		String value;
		try {
			String packageName = MultiEventsApplication.mActivityRef.get().getPackageName();
			int resourceIdentifier = MultiEventsApplication.mActivityRef.get().getResources().getIdentifier(keyName, "string", packageName);
			value = MultiEventsApplication.mActivityRef.get().getString(resourceIdentifier);
		} catch (Exception ex) {
			value = keyName;
		}
		return value;
	}

	public static String getDeviceLanguage() {
		String deviceLocaleLanguage = Locale.getDefault().getLanguage().toLowerCase();
		String eventDefaultLanguageId = getEventDefaultLanguageId();
		// Fallback for every non-matching case: the event default, or the app default when the
		// event has none.
		if (eventDefaultLanguageId == null) {
			eventDefaultLanguageId = getAppDefaultLanguage();
		}

		try {
			ArrayList<String> localizations = getAvailableLanguages();

            String deviceLanguage = eventDefaultLanguageId;
            // Before Android N only the primary locale's language is checked, by exact match
            // against the list.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                if (localizations.contains(deviceLocaleLanguage)) {
                    deviceLanguage = deviceLocaleLanguage;
                }
            } else {

                if (localizations == null || localizations.size() == 0) return deviceLanguage;
                // Uses the device's whole locale preference list; for example, with device locales
                // fr-CA then en-US and languages en and de available, the match is en.
                Locale bestMatchedLocale = LocaleList.getDefault().getFirstMatch(localizations.toArray(new String[localizations.size()]));

                if (bestMatchedLocale != null && bestMatchedLocale.getLanguage() != null) {
                    deviceLanguage = bestMatchedLocale.getLanguage().toLowerCase();
                }

                if (!localizations.contains(deviceLanguage)) {
					deviceLanguage = eventDefaultLanguageId;
				}
            }

			if (deviceLanguage == null) {
				deviceLanguage = eventDefaultLanguageId;
			}

			return deviceLanguage;
		} catch (Exception e) {
			return eventDefaultLanguageId;
		}
	}

	public static Locale getCurrentLocale(final Context context) {
		if (context == null)
			return null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			return context.getResources().getConfiguration().locale;
		}
	}

	/**
	 * Returns a Locale built from the resolved language, or the context's current locale when no
	 * language resolves; a null context gives null.
	 */
	public static Locale getLocale(Context context) {
		if (context == null)
			return null;
		Locale currentLocale = getCurrentLocale(context);
		if (getDeviceLanguage() == null)
			return currentLocale;
		return new Locale(getDeviceLanguage());
	}

	public static String getEventDefaultLanguageId() {
		return CurrentEventConfigurationProvider.getEventDefaultLanguageId();
	}

	private static String getAppDefaultLanguage() {
		return AppConfigurationProvider.getAppDefaultLanguageId();
	}

	/**
	 * The current event's language list wins; the app's list is used only when no event is
	 * current.
	 */
	private static ArrayList<String> getAvailableLanguages() {
		if (EventsManager.getInstance().getCurrentEvent() == null) {
			return getAppAvailableLanguages();
		} else {
			return getEventAvailableLanguages();
		}
	}

	private static ArrayList<String> getEventAvailableLanguages() {
		return CurrentEventConfigurationProvider.getAvailableLanguages();
	}

	private static ArrayList<String> getAppAvailableLanguages() {
		return AppConfigurationProvider.getAppAvailableLanguages();
	}
}
