package com.sollezo.nativenetworking.communication;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.utils.BroadcastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the logged attendee's profile to the attendee API: the fields of the given attendee, its
 * networking opt-out and header background, and, when the picture changed, the new picture (a
 * JPEG file) or its removal (no file). Fields the attendee holds as null are not sent, so the
 * server keeps them; an empty text clears a field.
 *
 * The result goes out as ATTENDEE_DETAILS_UPDATE_FINISHED with the NetworkResult under
 * "BROADCAST_PARAM": Succeeded; Invalid when the API no longer accepts the session;
 * RequestFailed otherwise. With showMessage set, a failure is also told in a toast.
 */
public class AttendeeDetailsUpdateTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Activity> activityReference;
    private final Attendee attendee;
    private final File profileImage;
    private final boolean imageChanged;
    private final boolean showMessage;
    private String errorMessage;

    public AttendeeDetailsUpdateTask(Activity activity, Attendee attendee, File profileImage, boolean imageChanged, boolean showMessage) {
        this.activityReference = new WeakReference<>(activity);
        this.attendee = attendee;
        this.profileImage = profileImage;
        this.imageChanged = imageChanged;
        this.showMessage = showMessage;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Activity activity = activityReference.get();
        if (activity == null || attendee == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request;
        try {
            JSONObject body = new JSONObject();
            body.put("attendee", toJson(attendee));
            request = new NetworkingApiRequest(activity, "PUT", "me")
                    .withSessionToken()
                    .withJsonBody(body)
                    .execute();

            if (request.isSuccessful() && imageChanged) {
                if (profileImage != null && profileImage.exists() && profileImage.length() > 0) {
                    request = new NetworkingApiRequest(activity, "PUT", "me/image")
                            .withSessionToken()
                            .withBody(Files.readAllBytes(profileImage.toPath()), "image/jpeg")
                            .execute();
                } else {
                    request = new NetworkingApiRequest(activity, "DELETE", "me/image")
                            .withSessionToken()
                            .execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkResult.RequestFailed;
        }

        errorMessage = request.getErrorMessage();

        if (request.isSuccessful()) {
            return NetworkResult.Succeeded;
        }
        if (request.isUnauthorized()) {
            return NetworkResult.Invalid;
        }
        return NetworkResult.RequestFailed;
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        Activity activity = activityReference.get();
        if (showMessage && networkResult != NetworkResult.Succeeded && activity != null && !activity.isFinishing()) {
            String message = !TextUtils.isEmpty(errorMessage) ? errorMessage : LocalizationManager.getString("error_message_request_failed");
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        BroadcastUtils.sendBroadcastWithResult(BroadcastEventAction.ATTENDEE_DETAILS_UPDATE_FINISHED, networkResult);
    }

    /**
     * The keys are the ones the API answers with (see Attendee.attendeeFromJSON). JSONObject
     * leaves out a key whose value is null.
     */
    private static JSONObject toJson(Attendee attendee) throws Exception {
        JSONObject json = new JSONObject();
        json.put("title", attendee.getTitle());
        json.put("first_name", attendee.getFirstName());
        json.put("last_name", attendee.getLastName());
        json.put("company", attendee.getCompany());
        json.put("position", attendee.getPosition());
        json.put("about_me", attendee.getAboutMe());
        json.put("about_my_company", attendee.getAboutMyCompany());
        json.put("phone", attendee.getPhone());
        json.put("email", attendee.getEmail());
        json.put("twitter", attendee.getTwitter());
        json.put("xing", attendee.getXing());
        json.put("linkedin", attendee.getLinkedIn());
        json.put("instagram", attendee.getInstagram());
        json.put("youtube", attendee.getYoutube());
        json.put("header_background", attendee.getHeaderBackgroundName());
        if (attendee.getWebSites() != null) {
            JSONArray webSites = new JSONArray();
            for (String webSite : attendee.getWebSites()) {
                if (!TextUtils.isEmpty(webSite)) {
                    webSites.put(webSite);
                }
            }
            json.put("websites", webSites);
        }
        json.put("opted_out", attendee.isOptedOut());
        return json;
    }
}
