/*
 * Runs the export in two steps that share one field: doInBackground fetches "me/export" with the
 * stored session token, writes the body to a file and records that file in dataFile only on
 * success. onPostExecute, on the UI thread, reads dataFile for both the toast and the broadcast.
 * The broadcast is sent even when the context is gone.
 */
package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.utils.BroadcastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * Downloads everything the attendee API keeps about the logged attendee (profile, devices,
 * settings) as one JSON file into the app's download folder. The result goes out as
 * ATTENDEE_DOWNLOAD_DATA with the NetworkResult under "BROADCAST_PARAM" and the file's path under
 * "BROADCAST_SECOND_PARAM"; a toast tells the outcome.
 */
public class DownloadAttendeeDataTask extends AsyncTask<Void, Void, NetworkResult> {

    /**
     * The name is fixed, so each export overwrites the previous file in the same folder.
     */
    private static final String FILE_NAME = "networking_profile_data.json";

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    /**
     * Stays null unless every step succeeded, which is why onPostExecute may dereference it only
     * for Succeeded.
     */
    private File dataFile;

    public DownloadAttendeeDataTask(Context context) {
        this.contextReference = new WeakReference<>(context);
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        // A collected context still ends in a broadcast, since onPostExecute runs regardless.
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request = new NetworkingApiRequest(context, "GET", "me/export")
                .withSessionToken()
                .execute();
        // A 401 maps to Invalid; any other failure, including status -1 when the server was
        // unreachable or a 2xx with no body, maps to RequestFailed.
        if (!request.isSuccessful() || request.getResponseBody() == null) {
            return request.isUnauthorized() ? NetworkResult.Invalid : NetworkResult.RequestFailed;
        }

        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files folder is used instead.
        if (folder == null) {
            folder = context.getFilesDir();
        }
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            return NetworkResult.RequestFailed;
        }

        File file = new File(folder, FILE_NAME);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(request.getResponseBody().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        dataFile = file;
        return NetworkResult.Succeeded;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        Context context = contextReference.get();
        if (context != null) {
            // Invalid gets the same generic failure text as RequestFailed.
            String message = networkResult == NetworkResult.Succeeded
                    ? LocalizationManager.getString("download") + ": " + dataFile.getAbsolutePath()
                    : LocalizationManager.getString("error_message_request_failed");
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("BROADCAST_PARAM", networkResult);
        bundle.putString("BROADCAST_SECOND_PARAM", dataFile != null ? dataFile.getAbsolutePath() : null);
        BroadcastUtils.sendBroadcastWithBundle(BroadcastEventAction.ATTENDEE_DOWNLOAD_DATA, bundle);
    }
}
