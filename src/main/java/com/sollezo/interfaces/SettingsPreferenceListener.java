/*
 * Callback through which settings code reports that an email opt-out request failed.
 */
package com.sollezo.interfaces;

public interface SettingsPreferenceListener {
    void onEmailOptOutFailed();
}
