/*
 * A checkbox preference whose checkbox takes the app's primary color as its highlight color each
 * time the row view is bound.
 */
package com.sollezo.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;

import com.sollezo.utils.ColorUtils;

public class CustomCheckBoxPreference extends CheckBoxPreference {

    CustomCheckBoxPreference(final Context context) {
        super(context);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // The bound layout must contain android.R.id.checkbox, because the lookup result is used
        // without a null check.
        CheckBox checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);
        checkBox.setHighlightColor(ColorUtils.getPrimaryColor());
    }
}
