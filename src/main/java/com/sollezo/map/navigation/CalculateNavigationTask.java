package com.sollezo.map.navigation;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.map.MapViewFragment;

import java.lang.ref.WeakReference;

/**
 * Calculates the route of a MapNavigationRouteView off the UI thread, then redraws the view and
 * tells the map, which shows the first step. When no route joins origin and destination there is
 * no step to show: the user is told so instead, and can pick other ends.
 */
public class CalculateNavigationTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> context;
    private final MapNavigationRouteView routeView;
    private final MapViewFragment.CalculateNavigationTaskResponse response;

    public CalculateNavigationTask(Context context, MapNavigationRouteView routeView, MapViewFragment.CalculateNavigationTaskResponse response) {
        this.context = new WeakReference<>(context);
        this.routeView = routeView;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        routeView.preCalculatePath();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        routeView.invalidate();

        if (routeView.routeNotFound) {
            Context ctx = context.get();
            if (ctx != null) {
                Toast.makeText(ctx, LocalizationManager.getString("map_navigation_route_not_found"), Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (response != null) {
            response.onCalculateNavigationTaskResponseCompleted();
        }
    }
}
