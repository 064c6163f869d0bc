/*
 * Starts push registration: initializeMobileClientIfNecessary builds a client configuration and
 * credentials source and passes them through the builder, whose build runs the constructor. The
 * constructor reads both SNS ARNs, takes the region from the topic ARN, wires a PushManager to a
 * new GCMTokenHelper, and then starts the token fetch.
 */
package com.sollezo.push.amazon;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.sollezo.ApplicationManager;

import unnamed.AwsCredentialsSource;

/**
 * Sets up push notification registration. An instance of this class is constructed using an
 * {@link AWSMobileClientBuilder}.
 */
public class AWSMobileClient {

    /**
     * Constructor for use by the {@link AWSMobileClientBuilder}.
     *
     * @param context the Android context.
     */
    AWSMobileClient(final Context context, AwsCredentialsSource source, ClientConfiguration clientConfig) {

        final GCMTokenHelper gcmTokenHelper = new GCMTokenHelper(context);
        String arn = ApplicationManager.getInstance(context).getAmazonSnsTopicArn();
        String amazonSnsArn = ApplicationManager.getInstance(context).getAmazonSnsArn();
        new PushManager(context, gcmTokenHelper, source.getCredentialsProvider(), amazonSnsArn, clientConfig, arn, Regions.fromName(getRegionFromArn(context).getName()));

        // Must run after the PushManager is built, because that constructor sets the helper's
        // observer; a token result that arrived first would find no observer and only be logged.
        gcmTokenHelper.init();
    }

    /**
     * Reads the region from the SNS topic ARN ("arn:aws:sns:region:...").
     */
    private static Region getRegionFromArn(Context context) {
        String input = ApplicationManager.getInstance(context.getApplicationContext()).getAmazonSnsTopicArn()
                .replace("arn:aws:sns:", "");
        // Example: "arn:aws:sns:eu-west-1:123:topic" loses its prefix to become
        // "eu-west-1:123:topic", and the text before the first colon, "eu-west-1", is the region.
        String regionName = input.substring(0, input.indexOf(":", 0));
        return RegionUtils.getRegion(regionName);
    }

    public static void initializeMobileClientIfNecessary(Context context) {

        ClientConfiguration clientConfig = new ClientConfiguration();

        clientConfig.setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.15");

        final AwsCredentialsSource source = new AwsCredentialsSource(context, clientConfig);

        new AWSMobileClientBuilder(context)
                .setCredentialsSource(source)
                .setClientConfiguration(clientConfig)
                .build();
    }
}
