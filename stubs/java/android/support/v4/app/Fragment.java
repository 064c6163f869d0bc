/*
 * Stand-in for the old Android support library's Fragment (com.android.support:support-fragment),
 * which the app does not use but the New Relic agent's GestureObserver names in its code: the
 * settings screens call GestureObserver.onActivityOrFragmentStarted/Stopped
 * (settings/BasePreferenceFragment), and the agent class cannot be loaded without the support
 * classes it refers to. The app's screens are framework fragments, so the agent never calls into
 * this class; it only has to exist with the members the agent names.
 */
package android.support.v4.app;

import android.view.View;

public class Fragment {

    public View getView() {
        return null;
    }

    public FragmentActivity getActivity() {
        return null;
    }
}
