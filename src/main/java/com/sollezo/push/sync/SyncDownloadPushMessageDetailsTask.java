package com.sollezo.push.sync;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.tasks.FisRequest;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.user_database.UserDatabaseHelper;

import org.json.JSONObject;

/**
 * Downloads the details of one push message, its long text and detail image, from the content
 * server: GET …/v1/apps/&lt;app api_key&gt;/push_messages/&lt;uuid&gt;, answered with the message in the
 * form of the history list (SyncDownloadPushMessagesTask). The stored message keeps its read and
 * deleted state. A message whose details were downloaded before is asked for again only when the
 * sync is forced. The listener hears onAsyncResponseProcessFinish on the main thread in every case.
 */
public class SyncDownloadPushMessageDetailsTask extends AsyncTask<Object, Void, Boolean> {

    private static final String TAG = "SyncPushMessageDetails";

    private final Context context;
    private final boolean isForceSync;
    private final String messageUuid;

    private AsyncResponse asyncResponseListener;

    public SyncDownloadPushMessageDetailsTask(Context context, boolean isForceSync, String messageUuid) {
        this.context = context.getApplicationContext();
        this.isForceSync = isForceSync;
        this.messageUuid = messageUuid;
    }

    public void setAsyncResponseListener(AsyncResponse asyncResponseListener) {
        this.asyncResponseListener = asyncResponseListener;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        if (TextUtils.isEmpty(messageUuid)) {
            return false;
        }

        MessageQueries messageQueries = MessageQueries.getInstance(context);
        Message stored = messageQueries.getMessageFromUuid(messageUuid);
        // Only push messages have details on the server.
        if (stored != null && stored.getType() != GenericMessage.TYPE_PUSH) {
            return false;
        }
        if (stored != null && !isForceSync && hasDetails(stored)) {
            return true;
        }

        FisRequest request = new FisRequest(context, SyncDownloadPushMessagesTask.PUSH_MESSAGES_PATH + "/" + Uri.encode(messageUuid));
        if (SyncMessagesManager.getInstance(context).isAttendeeSyncEnabled()) {
            request.withHeader(NetworkingConstants.HTTP_REQUEST_HEADER_SESSION_TOKEN, NetworkingManager.getInstance(context).getSessionToken());
        }

        try {
            String body = request.fetchString();
            if (body == null) {
                return true;
            }
            JSONObject messageJson = new JSONObject(body);
            if (TextUtils.isEmpty(messageJson.optString("uuid"))) {
                messageJson.put("uuid", messageUuid);
            }
            messageQueries.storeOrUpdateMessage(SyncDownloadPushMessagesTask.toMessage(messageJson, stored));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Details of push message " + messageUuid + " not downloaded: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success != null && success) {
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(UserDatabaseHelper.INBOX_OBSERVER);
        }
        if (asyncResponseListener != null) {
            asyncResponseListener.onAsyncResponseProcessFinish();
        }
    }

    private static boolean hasDetails(Message message) {
        return !isEmptyValue(message.getLongText()) || !isEmptyValue(message.getDetailImage());
    }

    /**
     * The message views treat the text "null" as no value too.
     */
    private static boolean isEmptyValue(String value) {
        return TextUtils.isEmpty(value) || value.equals("null");
    }
}
