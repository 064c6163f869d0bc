/*
 * Reads the event and document password settings of the "android_passwords" package. For each, it
 * reads an enabled flag, a case-sensitivity flag and the password text. The getters return the
 * values set by the last populateConfigurationValues call.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordsConfiguration extends Configuration {

    private boolean eventPasswordEnabled;
    private boolean eventPasswordCaseSensitive;
    private String eventPasswordValue;
    private boolean documentsPasswordEnabled;
    private boolean documentsPasswordCaseSensitive;
    private String documentsPasswordValue;

    public PasswordsConfiguration(String eventIdentifier) {

        super();

        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_passwords";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        if(this.configuration ==null){

            return;
        }

        JSONObject config = this.configuration.getJSONObject("config");

        // Both enabled flags are required, and a missing one throws JSONException. If only
        // "documents_password_enabled" is missing, the event fields have already been updated when
        // it throws.
        this.eventPasswordEnabled = config.getBoolean("event_password_enabled");

        // Optional keys default to case-insensitive and an empty value. An enabled password with
        // no configured value is therefore the empty string.
        this.eventPasswordCaseSensitive = false;
        if(config.has("event_password_case_sensitive")){

            this.eventPasswordCaseSensitive = config.getBoolean("event_password_case_sensitive");
        }

        this.eventPasswordValue = "";
        if(config.has("event_password_value")){

            this.eventPasswordValue = config.getString("event_password_value");
        }

        this.documentsPasswordEnabled = config.getBoolean("documents_password_enabled");

        this.documentsPasswordCaseSensitive = false;
        if(config.has("documents_password_case_sensitive")){

            this.documentsPasswordCaseSensitive = config.getBoolean("documents_password_case_sensitive");
        }

        this.documentsPasswordValue = "";
        if(config.has("documents_password_value")){

            this.documentsPasswordValue = config.getString("documents_password_value");
        }
    }

    public boolean isEventPasswordEnabled() {

        return this.eventPasswordEnabled;
    }

    public boolean isEventPasswordCaseSensitive() {

        return this.eventPasswordCaseSensitive;
    }

    public String getEventPasswordValue() {

        return this.eventPasswordValue;
    }

    public boolean isDocumentsPasswordEnabled() {

        return this.documentsPasswordEnabled;
    }

    public boolean isDocumentsPasswordCaseSensitive() {

        return this.documentsPasswordCaseSensitive;
    }

    public String getDocumentsPasswordValue() {

        return this.documentsPasswordValue;
    }
}
