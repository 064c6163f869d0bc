package com.sollezo.push.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sollezo.ApplicationManager;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.eventsmanager.tasks.FisRequest;
import com.sollezo.inbox.message.GenericMessage;
import com.sollezo.inbox.message.Message;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.database.MessageQueries;
import com.sollezo.push.amazon.AWSConfiguration;
import com.sollezo.user_database.UserDatabaseHelper;
import com.sollezo.utils.BroadcastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the history of the push messages sent to this device from the content server, so the
 * inbox also lists the messages that arrived while the app was away (or never arrived):
 * GET …/v1/apps/&lt;app api_key&gt;/push_messages?endpoint_arn=…&amp;topic_arn=…&amp;topic_arn=…
 * with the device's SNS endpoint and the topics it is subscribed to (the app's default topic and
 * the current event's topic), the stored ETag as If-None-Match, and the session token when the
 * attendee's messages are synchronised too. The answer is
 * {"push_messages": [{"uuid", "title", "message", "meglink", "event_uuid", "date" (epoch ms),
 * "table_image", "detail_image", "long_text"}, …]} with an ETag; 304 means nothing new.
 * Messages are stored as push messages of the inbox; a message already stored keeps its read and
 * deleted state, so deleted messages stay deleted. Posts SYNC_MESSAGES_FINISHED, successful or not.
 */
public class SyncDownloadPushMessagesTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SyncPushMessages";

    static final String PUSH_MESSAGES_PATH = "push_messages";

    private final Context context;

    private int storedMessagesCount = 0;
    private int newMessagesCount = 0;

    public SyncDownloadPushMessagesTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SyncMessagesManager syncMessagesManager = SyncMessagesManager.getInstance(context);

        FisRequest request = new FisRequest(context, PUSH_MESSAGES_PATH)
                .withEtag(syncMessagesManager.getPushMessagesEtag());

        String endpointArn = ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
        if (!TextUtils.isEmpty(endpointArn)) {
            request.withQueryParameter("endpoint_arn", endpointArn);
        }
        String defaultTopicArn = ApplicationManager.getInstance(context).getAmazonSnsTopicArn();
        if (!TextUtils.isEmpty(defaultTopicArn)) {
            request.withQueryParameter("topic_arn", defaultTopicArn);
        }
        String eventTopicArn = EventsManager.getInstance().getCurrentEvent() != null ? CurrentEventConfigurationProvider.getSnsTopic() : null;
        if (!TextUtils.isEmpty(eventTopicArn)) {
            request.withQueryParameter("topic_arn", eventTopicArn);
        }
        if (syncMessagesManager.isAttendeeSyncEnabled()) {
            request.withHeader(NetworkingConstants.HTTP_REQUEST_HEADER_SESSION_TOKEN, NetworkingManager.getInstance(context).getSessionToken());
        }

        try {
            String body = request.fetchString();
            if (body == null) {
                // 304: the device has every message already.
                return true;
            }

            JSONArray messages = new JSONObject(body).optJSONArray("push_messages");
            if (messages != null) {
                MessageQueries messageQueries = MessageQueries.getInstance(context);
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageJson = messages.optJSONObject(i);
                    if (messageJson == null || TextUtils.isEmpty(messageJson.optString("uuid"))) {
                        continue;
                    }
                    Message stored = messageQueries.getMessageFromUuid(messageJson.optString("uuid"));
                    if (stored == null) {
                        newMessagesCount++;
                    }
                    messageQueries.storeOrUpdateMessage(toMessage(messageJson, stored));
                    storedMessagesCount++;
                }
            }

            // Kept only once every message is stored, so a broken run is repeated in full.
            syncMessagesManager.setPushMessagesEtag(request.getEtag());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Push messages download failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (storedMessagesCount > 0) {
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(UserDatabaseHelper.INBOX_OBSERVER);
        }
        if (newMessagesCount > 0) {
            // The inbox badge counts the new, unread messages.
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.UPDATE_SHORTCUTS_ADAPTER);
        }

        BroadcastEvent event = new BroadcastEvent(BroadcastEvent.BroadcastEventAction.SYNC_MESSAGES_FINISHED);
        event.setSuccess(success != null && success);
        BroadcastUtils.sendBroadcastEvent(event);
    }

    /**
     * One message of the server as an inbox push message. Values the server leaves out are taken
     * from the stored copy (the details a detail download brought); the read and deleted state is
     * always the stored one. Messages from the history count as displayed, so a late push of the
     * same message is not shown again.
     */
    static Message toMessage(JSONObject json, Message stored) {
        String uuid = json.optString("uuid");
        long date = json.optLong("date", 0);
        if (date <= 0) {
            date = stored != null ? stored.getDate() : System.currentTimeMillis();
        }
        String eventUuid = optString(json, "event_uuid");

        Message message = new Message(uuid, GenericMessage.TYPE_PUSH, date,
                optString(json, "title", stored != null ? stored.getTitle() : null),
                optString(json, "message", stored != null ? stored.getText() : null),
                optString(json, "long_text", stored != null ? stored.getLongText() : null),
                optString(json, "meglink", stored != null ? stored.getUrl() : null),
                stored != null && stored.isRead(),
                stored != null && stored.isDeleted(),
                true,
                optString(json, "table_image", stored != null ? stored.getTableImage() : null),
                optString(json, "detail_image", stored != null ? stored.getDetailImage() : null),
                EventsManager.getInstance().getEventWithUuid(eventUuid));
        message.setEventUuidAvailable(!TextUtils.isEmpty(eventUuid));
        return message;
    }

    private static String optString(JSONObject json, String key) {
        return optString(json, key, null);
    }

    /**
     * JSON null and a missing key both give the fallback.
     */
    private static String optString(JSONObject json, String key, String fallback) {
        if (json.isNull(key)) {
            return fallback;
        }
        String value = json.optString(key, null);
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
