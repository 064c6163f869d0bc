/*
 * Supplies menu icons, using an image from the "android_menu_icons" package files when one exists
 * and otherwise a bundled drawable of the same name. populateConfigurationValues only checks that
 * "config" exists.
 */
package com.sollezo.eventsmanager.configurations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sollezo.R;
import com.sollezo.eventsmanager.Configuration;
import com.sollezo.packagemanager.PackageManager;
import com.sollezo.utils.Utils;

import java.io.File;

import org.json.JSONException;

public class MenuIconsConfiguration extends Configuration {

    public MenuIconsConfiguration(String eventIdentifier) {

        super();

        this.setEventIdentifier(eventIdentifier);
        this.packageName ="android_menu_icons";
    }

    @Override
    public void populateConfigurationValues() throws JSONException{

        if(this.configuration ==null){

            return;
        }

        // The result is unused; the call only throws JSONException when "config" is missing.
        this.configuration.getJSONObject("config");
    }

    public Drawable getMenuItemIcon(Context context, String imageName) {

        Drawable drawable =null;

        // Any failure is swallowed and null is returned, for example when no drawable field has
        // that name.
        try {

            File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, imageName);

            boolean isNotFound = (file == null);

            if (isNotFound) {

                // Fallback by reflection: "menu_icons_home_normal.png" looks up the field
                // R.drawable.menu_icons_home_normal.
                int resId = R.drawable.class.getField(imageName.replace(".png","")).getInt(null);

                drawable = context.getResources().getDrawable(resId);

            } else {

                Bitmap bitmap = Utils.getDecodedBitmapFromFile(file.getAbsolutePath());

                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }

        }catch (Exception e){

        }

        return drawable;
    }
}
