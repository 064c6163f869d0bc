/*
 * Stand-in for the old Android support library's FragmentActivity, named by the New Relic agent's
 * GestureObserver next to android.support.v4.app.Fragment (see Fragment.java beside this file).
 * Like the real class it is an Activity; the app never uses it.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
