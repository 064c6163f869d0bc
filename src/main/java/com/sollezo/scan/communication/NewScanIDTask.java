package com.sollezo.scan.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.sollezo.scan.ScanUtils;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the scans that have no uuid yet (badges scanned on this device) to the attendee API,
 * POST {api host}/v1/networks/{key}/globit_scans with {"scans": [{"scan_id", "scan_timestamp"
 * (seconds)}]}. The API answers {"scans": [...]} with each scan resolved: its uuid and the
 * attendee's name and company, which are written to the scan table.
 *
 * The result goes out as NEW_SCANS_FINISHED with the NetworkResult under "BROADCAST_PARAM"; the
 * scans list fetches the list from the server after a success.
 */
public class NewScanIDTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final List<Scan> scans;

    public NewScanIDTask(Context context, List<Scan> scans) {
        this.contextReference = new WeakReference<>(context);
        this.scans = scans != null ? new ArrayList<>(scans) : new ArrayList<Scan>();
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        if (scans.isEmpty()) {
            return NetworkResult.Succeeded;
        }

        NetworkingApiRequest request;
        try {
            JSONArray scansArray = new JSONArray();
            for (Scan scan : scans) {
                JSONObject scanObject = new JSONObject();
                scanObject.put("scan_id", scan.getScanID());
                scanObject.put("scan_timestamp", scan.getScanTimestamp() / 1000);
                scansArray.put(scanObject);
            }
            JSONObject body = new JSONObject();
            body.put("scans", scansArray);

            request = new NetworkingApiRequest(context, "POST", "globit_scans")
                    .withSessionToken()
                    .withJsonBody(body)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        if (!request.isSuccessful()) {
            int statusCode = request.getStatusCode();
            return statusCode == -1 || statusCode >= 500 ? NetworkResult.RequestFailed : NetworkResult.Failed;
        }

        JSONArray resolvedScans = request.getResponseJson().optJSONArray("scans");
        if (resolvedScans == null) {
            return NetworkResult.Failed;
        }

        ScansQueries scansQueries = ScansQueries.getInstance(context);
        for (int i = 0; i < resolvedScans.length(); i++) {
            try {
                Scan scan = ScanUtils.getNewScanFromJSON(context, resolvedScans.getJSONObject(i));
                if (scan != null && scan.getScanID() != null) {
                    scansQueries.insertOrUpdateScan(scan);
                }
            } catch (Exception e) {
                // One scan the app cannot read does not hold back the others.
                e.printStackTrace();
            }
        }

        return NetworkResult.Succeeded;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("BROADCAST_PARAM", networkResult);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.NEW_SCANS_FINISHED, bundle);
    }
}
