/*
 * Builds the legal settings screen in code. A category holds data-policy, email-notice and
 * terms-of-service entries, and each is added only when LegalManager returns non-empty text for
 * its key. A licenses entry is always placed directly on the screen after it. The three legal
 * entries open their pages the same way. Each wraps a MeglinkUtils constant in a non-full-screen
 * Meglink, packs it with a localized title into a Bundle under "MEGLINK_BUNDLE" and
 * "TITLE_BUNDLE", and hands the Bundle to FragmentLauncher.handleMeglink. The licenses entry goes
 * through FragmentUtils instead.
 */
package com.sollezo.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.sollezo.LegalManager;
import com.sollezo.LocalizationManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.FragmentUtils;

import unnamed.InfoPreferenceFactory;

public class LegalFragment extends BasePreferenceFragment {

    @Override
    public void onResume() {
        // The title must be set before super.onResume, which passes it to the activity.
        setTitle(LocalizationManager.getString("legal"));
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        // The category joins the screen before any entry is added to it; if none of the three keys
        // has legal text, it stays empty.
        CustomPreferenceCategory category = new CustomPreferenceCategory(getActivity());
        preferenceScreen.addPreference(category);

        // LegalManager is asked once per key, and an empty or null result hides that entry, so the
        // screen shows between zero and three legal entries plus licenses.
        if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "data_policy"))) {
            Preference dataPolicyPreference = InfoPreferenceFactory.createInfoPreference(getActivity(), LocalizationManager.getString("data_policy"), null, true);
            dataPolicyPreference.setOnPreferenceClickListener(this::openDataPolicy);
            category.addPreference(dataPolicyPreference);
        }

        if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "email_notice"))) {
            Preference emailNoticePreference = InfoPreferenceFactory.createInfoPreference(getActivity(), LocalizationManager.getString("email_notice"), null, true);
            emailNoticePreference.setOnPreferenceClickListener(this::openEmailNotice);
            category.addPreference(emailNoticePreference);
        }

        if (!TextUtils.isEmpty(LegalManager.getLegal(getActivity(), "terms_of_service"))) {
            Preference termsPreference = InfoPreferenceFactory.createInfoPreference(getActivity(), LocalizationManager.getString("terms_of_service"), null, true);
            termsPreference.setOnPreferenceClickListener(this::openTermsOfService);
            category.addPreference(termsPreference);
        }

        // Licenses sits outside the category, always shown and placed after it in screen order.
        Preference licensesPreference = InfoPreferenceFactory.createInfoPreference(getActivity(), LocalizationManager.getString("licenses"), null, true);
        preferenceScreen.addPreference(licensesPreference);
        licensesPreference.setOnPreferenceClickListener(this::openLicenses);

        setPreferenceScreen(preferenceScreen);
    }

    /**
     * Returning true marks the click as handled, as in every opener here.
     */
    private boolean openDataPolicy(final Preference preference) {
        Meglink dataPolicyMeglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_DATA_POLICY);
        dataPolicyMeglink.setShowAsFullScreen(false);

        Bundle meglinkBundle = new Bundle();
        // The two Bundle keys are the same literal strings in all three openers, so a change to
        // either key has to be made in each.
        meglinkBundle.putParcelable("MEGLINK_BUNDLE", dataPolicyMeglink);
        meglinkBundle.putString("TITLE_BUNDLE", LocalizationManager.getString("data_policy"));

        FragmentLauncher.handleMeglink(getActivity(), meglinkBundle);
        return true;
    }

    private boolean openEmailNotice(final Preference preference) {
        Meglink emailNoticeMeglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_EMAIL_NOTICE);
        emailNoticeMeglink.setShowAsFullScreen(false);

        Bundle meglinkBundle = new Bundle();
        meglinkBundle.putParcelable("MEGLINK_BUNDLE", emailNoticeMeglink);
        meglinkBundle.putString("TITLE_BUNDLE", LocalizationManager.getString("email_notice"));

        FragmentLauncher.handleMeglink(getActivity(), meglinkBundle);
        return true;
    }

    private boolean openTermsOfService(final Preference preference) {
        Meglink termsMeglink = new Meglink(MeglinkUtils.MEGLINK_LEGAL_TERMS_OF_SERVICE);
        termsMeglink.setShowAsFullScreen(false);

        Bundle meglinkBundle = new Bundle();
        meglinkBundle.putParcelable("MEGLINK_BUNDLE", termsMeglink);
        meglinkBundle.putString("TITLE_BUNDLE", LocalizationManager.getString("terms_of_service"));

        FragmentLauncher.handleMeglink(getActivity(), meglinkBundle);
        return true;
    }

    private boolean openLicenses(final Preference preference) {
        FragmentUtils.openLicensesFragment(getActivity(), true);
        return true;
    }
}
