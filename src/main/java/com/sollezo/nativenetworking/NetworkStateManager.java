/*
 * Tracks whether the device has a connected active network, and broadcasts NETWORK_STATE_CHANGED
 * whenever a recomputed state differs from the stored one. A single shared instance holds the
 * current and previous state. updateNetworkState is the only method that changes them.
 * isConnectedToNetwork asks the system directly and leaves the stored state untouched.
 */
package com.sollezo.nativenetworking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

public class NetworkStateManager {

    /**
     * Created lazily by getInstance on its first call; every later call returns the same object.
     */
    static NetworkStateManager instance;

    /**
     * Starts as Unknown, so the first updateNetworkState call always broadcasts, because it can
     * only yield Online or Offline.
     */
    private NetworkState currentNetworkState = NetworkState.Unknown;

    private NetworkState previousNetworkState = NetworkState.Unknown;


    public enum NetworkState {
        Unknown,
        Online,
        Offline
    }


    public static NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager();
        }

        return instance;
    }


    public NetworkState updateNetworkState(Intent intent, Context context) {
        // Saved before the recompute so the broadcast can carry both the old value and the new
        // one.
        previousNetworkState = currentNetworkState;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Online only when an active network exists and is CONNECTED; every other case ends as
        // Offline, whatever the intent extra holds.
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            currentNetworkState = NetworkState.Online;
        }
        else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            currentNetworkState = NetworkState.Offline;
        }
        else {
            currentNetworkState = NetworkState.Offline;
        }

        // Broadcasts only on a change: Online followed by Online sends nothing, while Online
        // followed by Offline sends one event.
        if (currentNetworkState != previousNetworkState) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("BROADCAST_PARAM_PREVIOUS_NETWORK_STATE", previousNetworkState);
            bundle.putSerializable("BROADCAST_PARAM_CURRENT_NETWORK_STATE", currentNetworkState);

            BroadcastUtils.sendBroadcastWithBundle(BroadcastEvent.BroadcastEventAction.NETWORK_STATE_CHANGED, bundle);
        }

        return currentNetworkState;
    }


    public NetworkState getCurrentNetworkState() {
        return currentNetworkState;
    }


    public NetworkState getPreviousNetworkState() {
        return previousNetworkState;
    }


    public boolean isConnectedToNetwork(Context context) {
        boolean isConnected = false;

        // A null context yields false without querying the system.
        if (context == null) {
            return isConnected;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            isConnected = true;
        }

        return isConnected;
    }
}
