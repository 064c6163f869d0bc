/*
 * Serves as the base for settings screens built on the framework PreferenceFragment. It stores a
 * title that is pushed to the host activity on resume and on request, paints the view white, and
 * reports trace, start and stop hooks to the New Relic agent. Subclasses call setTitle before
 * super.onResume, because onResume reads the field. A title set afterwards shows only once
 * updateTitle runs or on the next resume.
 */
package com.sollezo.settings;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.sollezo.main.MainActivity;
import com.sollezo.utils.FragmentUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.gestures.GestureObserver;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class BasePreferenceFragment extends PreferenceFragment implements TraceFieldInterface {

    /**
     * Trace slot that the New Relic agent fills through _nr_setTrace; nothing in this class reads
     * it.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    /**
     * Null until setTitle is called; onResume passes it to the activity even when it is null.
     */
    String title = null;

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(title);

        // Only a MainActivity host has its ads title bar hidden; other hosts keep theirs.
        if (!(getActivity() instanceof MainActivity)) return;
        ((MainActivity) getActivity()).hideAdsTitleBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotating to portrait drops the activity's sub-container through FragmentUtils.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            FragmentUtils.removeSubContainerAndUpdateViews(getActivity());
    }

    public void setTitle( String title) {
        this.title = title;
    }

    public void updateFragment(){

        try {
            FragmentManager manager = getActivity().getFragmentManager();
            // Detaching and re-attaching the same fragment rebuilds its view without replacing the
            // instance. commitAllowingStateLoss lets the transaction commit even after state is
            // saved. Any failure, such as a detached fragment with no activity, is only printed.
            manager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void updateTitle(){
        try {

                // Returns quietly when detached; a null title leaves the activity's current title
                // alone.
                if (getActivity() == null) {
                    return;
                }

                if(title != null) {
                    getActivity().setTitle(title);
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        GestureObserver.getInstance().onActivityOrFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GestureObserver.getInstance().onActivityOrFragmentStopped(this);
    }
}
