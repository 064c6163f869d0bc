/*
 * Hosts the settings screens. It inflates its layout, styles a toolbar whose back arrow routes to
 * onBackPressed, and places a SettingsFragment told whether the launching intent carried the
 * app-level action. Titles flow through the setTitle override, which also writes a styled version
 * to the toolbar, so fragments that call the activity's setTitle update the toolbar too. Back
 * presses pop the fragment back stack and remove an emptied sub-container. Once the stack is
 * empty, the activity finishes with result code 1234.
 */
package com.sollezo.settings;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.BaseFragment;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.OrientationUtils;
import com.sollezo.utils.StylesAndThemesUtils;
import com.sollezo.utils.Utils;

public class SettingsActivity extends BaseActivity {

    /**
     * Null when the layout has no R.id.toolbar; setTitle and setupToolbar check for this, but
     * getToolbar may return null.
     */
    Toolbar toolbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        returnFromAnotherActivity = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);
        // Runs after setContentView because the toolbar is looked up in the inflated layout.
        setupToolbar();

        final SettingsFragment settingsFragment = new SettingsFragment();
        // The app-level flag is set on the fragment before the fragment is committed.
        settingsFragment.setIsAppLevel(isAppLevelIntent());

        // Layouts with a fragment_container receive the fragment there; otherwise it replaces the
        // whole content view.
        if (findViewById(R.id.fragment_container) != null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);

        // super.setTitle still receives the plain title. The toolbar changes only when the styled
        // title is non-empty, so an empty title keeps the previous toolbar text.
        SpannableString modifiedTitle = StylesAndThemesUtils.getToolBarTitle(this, title);
        if (toolbar != null && !TextUtils.isEmpty(modifiedTitle)) {
            toolbar.setTitle(modifiedTitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        OrientationUtils.INSTANCE.configureApplicationOrientation(this);
        // Orientation and the "settings" title are reapplied on every resume.
        setTitle(LocalizationManager.getString("settings"));
    }

    @Override
    public void updateActivity() {
        super.updateActivity();
        // After the base update, the last fragment is refreshed as well.
        FragmentUtils.updateLastFragment(this);
    }

    /**
     * Sets the title of the ActionBar in the current Activity.
     * If there is a subFragment, it sets the title to the subFragment. Otherwise, if there is a fragment inside the container, the title is set accordingly.
     */
    @Override
    public void configureActionBar() {
        if (getSupportActionBar() == null) return;

        Fragment subFragment = getFragmentManager().findFragmentById(R.id.sub_fragment_container);
        if (subFragment != null && (subFragment instanceof BaseFragment) && !TextUtils.isEmpty(((BaseFragment) subFragment).getTitle())) {
            setTitle(((BaseFragment) subFragment).getTitle());
        } else {
            setTitle(MainUtils.getAppTitle());
        }

        // When a sub-fragment exists, its title or the app title is final; the main container is
        // consulted only when there is no sub-fragment.
        if (subFragment != null) return;

        Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (mainFragment != null && (mainFragment instanceof BaseFragment) && !TextUtils.isEmpty(((BaseFragment) mainFragment).getTitle())) {
            setTitle(((BaseFragment) mainFragment).getTitle());
        } else {
            setTitle(MainUtils.getAppTitle());
        }
    }

    @Override
    public void onBackPressed() {
        // With back-stack entries, super pops one; then the last fragment is refreshed, and a
        // sub-container left with no children is removed.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            FragmentUtils.updateLastFragment(this);

            if (findViewById(R.id.sub_fragment_container) != null && ((ViewGroup) findViewById(R.id.sub_fragment_container)).getChildCount() == 0) {
                FragmentUtils.removeSubContainerAndUpdateViews(this);
            }
        } else {
            // With nothing to pop, the activity finishes with result code 1234 and an empty Intent
            // for whoever started it for a result.
            setResult(1234, new Intent());
            finish();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            StylesAndThemesUtils.configureStatusBar(this, toolbar);
            toolbar.setBackgroundColor(ColorUtils.getPrimaryColor());

            // The stock back-arrow bitmap is tinted with the event font color; SRC_ATOP keeps the
            // arrow's shape from its alpha and replaces its colors.
            Drawable backArrow = new BitmapDrawable(getResources(), Utils.getDecodedBitmapFromResources(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha));
            backArrow.setColorFilter(CurrentEventConfigurationProvider.getEventFontColor(), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(backArrow);
            // Toolbar navigation runs the same onBackPressed path as the system back button.
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
    }

    private void onNavigationClick(final View view) {
        onBackPressed();
    }

    private boolean isAppLevelIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        String action = getIntent().getAction();
        // True only for this exact action string; a missing intent or action gives false.
        return action != null && action.equals("OPEN_EVENTS_SETTINGS_FROM_APP_LEVEL_INTENT_ACTION");
    }
}
