/*
 * Keeps the device registered with Amazon SNS: when the token helper reports a token, it creates
 * or refreshes a platform endpoint, enables it, subscribes it to the default topic, and then
 * subscribes it to the current event's topic once per event. The endpoint ARN lives both in a
 * field and in shared preferences, and every outcome of the default-topic step writes the field
 * back so the two match. A stored platform application ARN that differs at construction discards
 * the saved endpoint so the next token update rebuilds it.
 */
package com.sollezo.push.amazon;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.logging.inapp.OnScreenLogging;
import com.sollezo.push.PushUtils;

import java.util.HashMap;
import java.util.Map;

import unnamed.AwsCredentialsSource;

/**
 * Class to manage push notification registration. Creates an endpoint in Amazon SNS and stores
 * the endpoint in the shared preferences
 */
public class PushManager implements GCMTokenHelper.GCMTokenUpdateObserver {

    private Context context;

    private final AmazonSNS snsClient;

    private final String platformApplicationArn;

    private final GCMTokenHelper tokenHelper;

    /**
     * Default topic built from the configured ARN; its name is also sent as the endpoint's custom
     * user data.
     */
    private SnsTopic topic;

    /**
     * Null or empty means no endpoint yet; createEndpoint sets it, a failure clears it, and it is
     * mirrored under SHARED_PREFS_KEY_ENDPOINT_ARN.
     */
    private String endpointArn;

    PushManager(Context context, GCMTokenHelper tokenProvider,
                AWSCredentialsProvider credentialsProvider, String platformApplicationArn,
                ClientConfiguration clientConfiguration, String topicArn,
                Regions region) {
        this.tokenHelper = tokenProvider;
        this.context = context;

        this.platformApplicationArn = platformApplicationArn;
        this.topic = new SnsTopic(topicArn);
        this.snsClient = new AmazonSNSClient(credentialsProvider, clientConfiguration);
        // setRegion picks the region's SNS address, so the setEndpoint call below has to come
        // after it to take effect.
        this.snsClient.setRegion(Region.getRegion(region));
        // The configured SNS address (a stand-in on this machine) replaces the region's own.
        if (AwsCredentialsSource.getSnsEndpoint(context) != null) this.snsClient.setEndpoint(AwsCredentialsSource.getSnsEndpoint(context));

        final String previousPlatformArn = ApplicationManager.getInstance(context)
                .getAppSharedPreferences()
                .getString("SHARED_PREFS_PREVIOUS_PLATFORM_APPLICATION", "");

        // On a first run the stored value is the empty default, so unless the configured ARN is
        // also empty the saved endpoint is cleared and the first token update creates a new one.
        if (!previousPlatformArn.equalsIgnoreCase(platformApplicationArn)) {
            android.util.Log.d("SNS", "SNS platform application ARN changed or not set. Triggering SNS endpoint refresh.");
            OnScreenLogging.logOnScreen(context, "SNS: Platform application ARN changed or not set. Triggering SNS endpoint refresh.");
            saveEndpointArn(context, "");
            this.endpointArn = "";
        } else {
            // May be null when nothing was saved; hasEndpointArn treats null the same as empty.
            this.endpointArn = getSavedEndpointArn(this.context);
        }

        // Done last, so the helper can only call back into a manager whose fields are all set.
        tokenProvider.setObserver(this);
    }

    /**
     * Callback used by the {@link GCMTokenHelper} to tell us when the
     * device token changes.
     */
    @Override
    public void onGCMTokenUpdate(String token, boolean changed) {

        // Short-circuit order keeps the network check last: needsEndpointRefresh only queries SNS
        // when the token is unchanged and an endpoint ARN is already known.
        boolean needsTopicsUpdate = (changed || !hasEndpointArn() || needsEndpointRefresh());

        if (needsTopicsUpdate) {
            try {
                OnScreenLogging.logOnScreen(context, "GCM Token changed or SNS endpoint not registered.");

                // createEndpoint sets endpointArn, which enableEndpoint and subscribeToTopic then
                // send to SNS, so this call must come first.
                createEndpoint(topic);

                OnScreenLogging.logOnScreen(context, "Updating push enabled state.");
                enableEndpoint();

                OnScreenLogging.logOnScreen(context, "Resubscribing to subscribed topics.");
                createTopic(topic);
                OnScreenLogging.logOnScreen(context, "Create topic.");
                subscribeToTopic(topic);
                OnScreenLogging.logOnScreen(context, "Push Notifications - Registered for default topic: " + topic.getName());

                // Persists the new ARN and clears the event-topic flag, so the event topic below
                // is subscribed again for the new endpoint.
                saveEndpointArn(context, this.endpointArn);
                PushUtils.setEventSNSTopicRegistered(context, false);

            } catch (Exception ex) {

                /** If something failed, make sure that the saved endpoint ARN isn't set
                 * and the endpoint will be refreshed on the next run
                 */
                this.endpointArn = "";
                // The return below still runs the finally block, and it skips the event-topic
                // step, which then waits for a later token update.
                saveEndpointArn(context, "");
                OnScreenLogging.logOnScreen(context, "Push Notifications - FAILED");
                android.util.Log.e("SNS", "Push Notifications - FAILED : " + ex);
                return;

            } finally {
                // Always save the platform application ARN being used.
                ApplicationManager.getInstance(context)
                        .getAppSharedPreferences()
                        .edit()
                        .putString("SHARED_PREFS_PREVIOUS_PLATFORM_APPLICATION",
                                this.platformApplicationArn)
                        .apply();

                /**
                 * Save the endpoint ARN no matter what. If it didn't get set/updated, also makes
                 * sure that the endpointArn matches what is in shared preferences.
                 */
                saveEndpointArn(context, this.endpointArn);
            }
        }

        // Register for event topic
        String eventSnsTopic = CurrentEventConfigurationProvider.getSnsTopic();
        // Runs on every callback, even when the default topic needed no update; the stored flag
        // limits it to one successful subscription per event.
        if (EventsManager.getInstance().getCurrentEvent() != null && !TextUtils.isEmpty(eventSnsTopic)) {
            boolean eventTopicRegistered = PushUtils.isEventSNSTopicRegistered(context);
            if (!eventTopicRegistered) {
                try {
                    SnsTopic eventTopic = new SnsTopic(eventSnsTopic);
                    createTopic(eventTopic);
                    subscribeToTopic(eventTopic);
                    // The flag and topic name are stored only after both SNS calls succeed; a
                    // failure leaves the flag false so a later update tries again.
                    PushUtils.setEventSNSTopicRegistered(context, true);
                    PushUtils.setEventSNSTopic(context, eventSnsTopic);
                    OnScreenLogging.logOnScreen(context, "Push Notifications - Registered for " + eventTopic.getName() + " topic.");
                    android.util.Log.d("SNS", "Push Notifications - Registered for " + eventTopic.getName() + " topic.");
                } catch (Exception e) {
                    // Errors here are only printed, and the OK log below still follows.
                    e.printStackTrace();
                }
            }
        }

        OnScreenLogging.logOnScreen(context, "Push Notifications - OK ");
        android.util.Log.d("SNS", "Push Notifications - OK ");
    }

    @Override
    public void onGCMTokenUpdateFailed() {
        OnScreenLogging.logOnScreen(context, "Push Notifications - FAILED");
        // Only logs; the endpoint field and saved preferences are left as they were.
        android.util.Log.e("SNS", "Push Notifications - FAILED : GCM registration failed : ");
    }

    /**
     * Issue a request to the Amazon Simple Notification Service (SNS) to create an Endpoint for
     * push notification to the current device.
     */
    private void createEndpoint(SnsTopic defaultTopic) {
        final CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setPlatformApplicationArn(platformApplicationArn);
        // Reads the helper's token field, which the helper sets before notifying this observer.
        request.setToken(tokenHelper.getToken());
        request.withCustomUserData(defaultTopic.getName());

        final CreatePlatformEndpointResult result =
                snsClient.createPlatformEndpoint(request);
        // Overwrites any ARN loaded from preferences; the caller persists it.
        endpointArn = result.getEndpointArn();
        OnScreenLogging.logOnScreen(context, "SNS Endpoint Arn: " + endpointArn);
        android.util.Log.d("SNS", "endpoint arn: " + endpointArn);
    }

    /**
     * Updates Amazon SNS to enable delivery for push notifications
     */
    private void enableEndpoint() {
        Map<String, String> endpointAttributes = new HashMap<String, String>();
        // SNS endpoint attributes are strings, so enabling is the text "true";
        // needsEndpointRefresh reads the same attribute back.
        endpointAttributes.put("Enabled", "true");

        SetEndpointAttributesRequest setRequest = new SetEndpointAttributesRequest();
        setRequest.setEndpointArn(endpointArn);
        setRequest.setAttributes(endpointAttributes);
        snsClient.setEndpointAttributes(setRequest);
    }

    private boolean hasEndpointArn() {
        return endpointArn != null && !endpointArn.isEmpty();
    }

    /**
     * Checks if the saved token is out of sync with the current token fetched from GCM
     * as well as if the current saved endpoint is enabled in SNS
     *
     * @return True if the token needs to be updated with SNS/Registered
     */
    private boolean needsEndpointRefresh() {
        String gcmTokenFromSharedPrefs =
                ApplicationManager.getInstance(context)
                        .getAppSharedPreferences()
                        .getString(AWSConfiguration.SHARED_PREFS_DEVICE_TOKEN, null);

        boolean tokenOutOfSync = false;
        boolean endpointNoLongerValid = false;
        try {

            GetEndpointAttributesRequest request = new GetEndpointAttributesRequest()
                    .withEndpointArn(endpointArn);
            GetEndpointAttributesResult result = snsClient.getEndpointAttributes(request);

            // Example: SNS reports Token "abc" while preferences hold "xyz", so tokenOutOfSync is
            // true. A missing attribute makes get return null, and the dereference throws into the
            // catch below.
            tokenOutOfSync = !result.getAttributes().get("Token").equals(gcmTokenFromSharedPrefs);
            endpointNoLongerValid = !result.getAttributes().get("Enabled").equalsIgnoreCase("true");
        } catch (Exception ex) {
            // Any failure, including a request for an endpoint SNS no longer has, counts as
            // invalid so the caller recreates the endpoint.
            endpointNoLongerValid = true;
        }
        return (tokenOutOfSync || endpointNoLongerValid);
    }

    private void subscribeToTopic(SnsTopic topic) {
        SubscribeRequest subscribeRequest = new SubscribeRequest();
        subscribeRequest.setTopicArn(topic.getArn());
        subscribeRequest.setEndpoint(endpointArn);
        // "application" is the SNS protocol for mobile push endpoints, which is why the endpoint
        // ARN goes in the endpoint field.
        subscribeRequest.setProtocol("application");
        snsClient.subscribe(subscribeRequest);
    }

    private void createTopic(SnsTopic topic) {
        CreateTopicRequest ctr = new CreateTopicRequest();
        ctr.setName(topic.getName());
        // The result is ignored; subscribeToTopic sends the ARN held by the SnsTopic, not the one
        // SNS returns.
        snsClient.createTopic(ctr);
    }

    private String getSavedEndpointArn(Context context) {
        // Null default here, while clearing writes the empty string; hasEndpointArn treats both as
        // no endpoint.
        return ApplicationManager.getInstance(context).getAppSharedPreferences()
                .getString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, null);
    }

    private void saveEndpointArn(Context context, String endpointArn) {
        ApplicationManager.getInstance(context).getAppSharedPreferences()
                .edit().putString(AWSConfiguration.SHARED_PREFS_KEY_ENDPOINT_ARN, endpointArn).apply();
    }
}
