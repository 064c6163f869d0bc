package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.push.amazon.AWSConfiguration;

/**
 * Reads the fields of a push notification from the extras of the broadcast that carries it. Two
 * kinds of broadcast reach the receivers: the one CustomFirebaseMessagingService builds from the
 * push payload (each data key becomes a string extra under the same name: "title", "message",
 * "uuid", "meglink", "type", "event_uuid", "silent"), and the open intents the receivers build for
 * their own notifications, which carry the BROADCAST_PARAM_PUSH_NOTIFICATION_*_EXTRA keys (or, for
 * session reminders, NOTIFICATION_SESSION_EVENT_UUID). Each getter looks at the payload key first.
 * Missing fields give null, except the silent flag.
 */
public class PushPayloadExtras {

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MEGLINK = "meglink";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EVENT_UUID = "event_uuid";
    public static final String KEY_SILENT = "silent";

    /**
     * Written by SessionReminderManager and SessionNotificationReceiver's open intents.
     */
    private static final String KEY_SESSION_EVENT_UUID = "NOTIFICATION_SESSION_EVENT_UUID";

    private PushPayloadExtras() {
    }

    /**
     * The silent flag as sent ("1", "true", ...), or "" when the push has none; never null, so
     * callers can compare it directly.
     */
    public static String getSilentFlag(Bundle extras) {
        String silent = getValue(extras, KEY_SILENT);
        return silent == null ? "" : silent.trim();
    }

    public static String getTitle(Bundle extras) {
        return getValue(extras, KEY_TITLE, AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA);
    }

    public static String getContent(Bundle extras) {
        return getValue(extras, KEY_MESSAGE, AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA);
    }

    public static String getUuid(Bundle extras) {
        return getValue(extras, KEY_UUID, AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA);
    }

    public static String getMeglink(Bundle extras) {
        return getValue(extras, KEY_MEGLINK, AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA);
    }

    /**
     * The sender's notification type, e.g. "xmpp_notification" for a chat message sent as push.
     */
    public static String getType(Bundle extras) {
        return getValue(extras, KEY_TYPE);
    }

    public static String getEventUuid(Bundle extras) {
        return getValue(extras, KEY_EVENT_UUID,
                AWSConfiguration.BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA, KEY_SESSION_EVENT_UUID);
    }

    /**
     * The first key that holds a non-empty value, as text. Payload values arrive as strings, but
     * anything else put under the key is turned into its text rather than dropped.
     */
    private static String getValue(Bundle extras, String... keys) {
        if (extras == null) {
            return null;
        }
        for (String key : keys) {
            Object value = extras.get(key);
            if (value != null && !TextUtils.isEmpty(value.toString())) {
                return value.toString();
            }
        }
        return null;
    }
}
