/*
 * Stand-in for com.dalronor.sdk.bootstrapper.BackgroundDetector of the Dalronor beacon SDK, a
 * device SDK that can't be had here: activity lifecycle callbacks that tell the bootstrapper when
 * the app goes to the background (no activity started) and comes back.
 */
package com.dalronor.sdk.bootstrapper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {

    private final DalronorApplicationBootstrapper bootstrapper;
    private int startedActivities = 0;

    public BackgroundDetector(DalronorApplicationBootstrapper bootstrapper) {
        this.bootstrapper = bootstrapper;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            bootstrapper.hostApplicationInForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            bootstrapper.hostApplicationInBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
