/*
 * Reads legal disclaimers from the package's "config" object. Each key there is a language and its
 * value is the disclaimer text, which goes into a map that populateConfigurationValues builds anew
 * on each call.
 */
package com.sollezo.eventsmanager.configurations;

import com.sollezo.eventsmanager.Configuration;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLegalConfiguration extends Configuration{

    private HashMap<String, String> disclaimers;

    public AppLegalConfiguration(){

        super();
        this.packageName = "android_app_legal";
    }

    @Override
    public void populateConfigurationValues() throws Exception {
        if (configuration == null) {
            return;
        }

        JSONObject configurationsJSON = this.configuration.getJSONObject("config");

        disclaimers = new HashMap<>();

        Iterator<String> keysIterator = configurationsJSON.keys();
        while(keysIterator.hasNext()) {
            String language = keysIterator.next();
            try {
                // A JSONException for one key is printed and that language is skipped, so the
                // remaining languages still load.
                String disclaimer = (String) configurationsJSON.get(language);
                disclaimers.put(language, disclaimer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public HashMap<String, String> getDisclaimers(){
        return disclaimers;
    }
}
