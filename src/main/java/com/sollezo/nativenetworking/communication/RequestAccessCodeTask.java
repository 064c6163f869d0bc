package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.utils.BroadcastUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Asks the attendee API to e-mail the access code of the given address again. The result goes
 * out as ACCESS_CODE_RESEND_FINISHED with the NetworkResult under "BROADCAST_PARAM": Succeeded,
 * EmailNotFound when the API knows no invitation or attendee for the address, or RequestFailed.
 */
public class RequestAccessCodeTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private final String attendeeEmail;

    public RequestAccessCodeTask(Context context, String attendeeEmail) {
        this.contextReference = new WeakReference<>(context);
        this.attendeeEmail = attendeeEmail;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request;
        try {
            JSONObject body = new JSONObject();
            body.put("email", attendeeEmail);
            request = new NetworkingApiRequest(context, "POST", "auth/access_code/resend")
                    .withJsonBody(body)
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        if (request.isSuccessful()) {
            return NetworkResult.Succeeded;
        }
        if (request.getStatusCode() == 404) {
            return NetworkResult.EmailNotFound;
        }
        return NetworkResult.RequestFailed;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        BroadcastUtils.sendBroadcastWithResult(BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED, networkResult);
    }
}
