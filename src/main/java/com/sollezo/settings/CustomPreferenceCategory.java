package com.sollezo.settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

import com.sollezo.utils.ColorUtils;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(final Context context) {
        super(context);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // The category header is the title TextView of the bound layout, or the layout itself
        // when the framework's category layout is a bare TextView. It gets the primary colour on
        // every bind.
        View titleView = view.findViewById(android.R.id.title);
        if (titleView == null) {
            titleView = view;
        }
        if (titleView instanceof TextView) {
            ((TextView) titleView).setTextColor(ColorUtils.getPrimaryColor());
        }
    }
}
