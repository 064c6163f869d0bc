package com.sollezo.push.amazon;

import com.amazonaws.regions.Regions;

/**
 * Constants shared by the push classes. Incoming messages whose "from" differs from the sender id
 * are ignored.
 */
public class AWSConfiguration {

    /** Sender id expected on incoming push messages. */
    public static final String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** The region for the AWS services. */
    public static final Regions REGION = Regions.EU_WEST_1;

    /** Shared preference keys. */
    public static final String SHARED_PREFS_KEY_ENDPOINT_ARN = "SHARED_PREFS_KEY_ENDPOINT_ARN";
    public static final String SHARED_PREFS_DEVICE_TOKEN_REGISTERED = "SHARED_PREFS_DEVICE_TOKEN_REGISTERED";
    /**
     * Last token seen by GCMTokenHelper. PushManager compares it with the Token attribute of the
     * SNS endpoint.
     */
    public static final String SHARED_PREFS_DEVICE_TOKEN = "SHARED_PREFS_DEVICE_TOKEN";
    /**
     * Used only as a suffix. PushUtils prefixes it with the current event, as it does the topic
     * key below.
     */
    public static final String SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC = "SHARED_PREFS_REGISTERED_TO_EVENT_SNS_TOPIC";
    public static final String SHARED_PREFS_EVENT_SNS_TOPIC = "SHARED_PREFS_EVENT_SNS_TOPIC";

    /** Used to store the unique id of a push notification. */
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_ID = "BROADCAST_PARAM_PUSH_NOTIFICATION_ID";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_EVENT_UUID_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_TITLE_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_MESSAGE_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_UUID_EXTRA";
    public static final String BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA = "BROADCAST_PARAM_PUSH_NOTIFICATION_MEGLINK_EXTRA";

    public static final String HIDDEN_PUSH_NOTIFICATION = "HIDDEN_PUSH_NOTIFICATION";

    public static final String BROADCAST_PARAM_NOTIFICATION_MESSAGE = "BROADCAST_PARAM_NOTIFICATION_MESSAGE";

    /**
     * Broadcast action sent when a push notification is received
     */
    public final static String PUSH_NOTIFICATION_ACTION_RECEIVE = "PUSH_NOTIFICATION_ACTION_RECEIVE";

    /**
     * Broadcast action sent when push notification is touched
     */
    public final static String PUSH_NOTIFICATION_ACTION_OPEN = "PUSH_NOTIFICATION_ACTION_OPEN";

    /**
     * Broadcast action sent when push notification is destroyed
     */
    public final static String PUSH_NOTIFICATION_ACTION_CLOSE = "PUSH_NOTIFICATION_ACTION_CLOSE";

    /**
     * String used for notification group
     */
    public final static String PUSH_NOTIFICATION_GROUP_MEGLINK = "PUSH_NOTIFICATION_GROUP_MEGLINK";

}
