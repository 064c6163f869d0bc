package com.sollezo.scan.communication;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * Fetches the logged attendee's scans from the attendee API, GET {api host}/v1/networks/{key}/
 * globit_scans, with the list's last ETag as If-None-Match. A changed list ({"scans": [...]}, each
 * as NewScanIDTask gets it) is written to the scan table, keeping the category and deletion state
 * of scans that are already stored, and its ETag is kept for the next call; 304 means nothing
 * changed.
 *
 * The result goes out as LIST_SCANS_FINISHED with the NetworkResult under "BROADCAST_PARAM":
 * Succeeded after a change and after 304 alike, as the list fragment acts on Succeeded only (it
 * reloads the list and syncs the phone's changes, which ends the pull's spinner).
 */
public class FetchScansListTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;
    private final String etag;

    public FetchScansListTask(Activity activity, String etag) {
        this.activityReference = new WeakReference<>(activity);
        this.etag = etag;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Activity activity = activityReference.get();
        if (activity == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(activity, "GET", "globit_scans")
                .withSessionToken()
                .withEtag(etag)
                .execute();

        if (request.getStatusCode() == 304) {
            return NetworkResult.Succeeded;
        }

        if (!request.isSuccessful()) {
            int statusCode = request.getStatusCode();
            return statusCode == -1 || statusCode >= 500 ? NetworkResult.RequestFailed : NetworkResult.Failed;
        }

        JSONArray scans = request.getResponseJson().optJSONArray("scans");
        if (scans == null) {
            return NetworkResult.Failed;
        }

        ScansQueries scansQueries = ScansQueries.getInstance(activity);
        for (int i = 0; i < scans.length(); i++) {
            try {
                Scan scan = ScanUtils.getNewScanFromJSON(activity, scans.getJSONObject(i));
                if (scan != null && scan.getScanID() != null) {
                    scansQueries.insertOrUpdateScan(scan);
                }
            } catch (Exception e) {
                // One scan the app cannot read does not hold back the others.
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(request.getResponseEtag())) {
            ScansManager.getInstance(activity).setScansListEtag(request.getResponseEtag());
        }

        return NetworkResult.Succeeded;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BROADCAST_PARAM", networkResult);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.LIST_SCANS_FINISHED, bundle);
    }
}
