package com.sollezo;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's Activity.onBackPressed first pops the activity's back stack of android.app fragments
 * and finishes the activity only when there is nothing to pop; Robolectric's ShadowActivity
 * finishes it at once. SettingsActivity leaves that pop to it (Support and Developer options are
 * fragments on its back stack), so back from them closed the settings. This shadow pops as Android
 * does and leaves the rest to Robolectric's. robolectric.properties names it, for the tests and
 * the start.
 */
@Implements(Activity.class)
public class ShadowFragmentBackActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager manager = activity.getFragmentManager();
        if (!manager.isStateSaved() && manager.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
