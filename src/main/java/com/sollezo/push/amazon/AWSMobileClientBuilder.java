/*
 * Collects the context, credentials source and client configuration for AWSMobileClient; build
 * hands them straight to its constructor, which does the registration work, so each build call
 * starts a new registration.
 */
package com.sollezo.push.amazon;

import android.content.Context;

import com.amazonaws.ClientConfiguration;

import unnamed.AwsCredentialsSource;

/**
 * Builds an instance of {@link AWSMobileClient}.
 */
public class AWSMobileClientBuilder {

    private Context context;

    private AwsCredentialsSource credentialsSource;
    private ClientConfiguration clientConfiguration;

    AWSMobileClientBuilder(Context context) {
        // Keeps the application context instead of the caller's, so nothing built here holds on to
        // a short-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    AWSMobileClientBuilder setCredentialsSource(AwsCredentialsSource credentialsSource) {
        this.credentialsSource = credentialsSource;
        return this;
    }

    AWSMobileClientBuilder setClientConfiguration(ClientConfiguration clientConfig) {
        this.clientConfiguration = clientConfig;
        return this;
    }

    /**
     * Builds the AWS Mobile client.
     *
     * @return the AWS Mobile client.
     */
    public AWSMobileClient build() {
        final AWSMobileClient client = new AWSMobileClient(context, credentialsSource, clientConfiguration);
        return client;
    }
}
