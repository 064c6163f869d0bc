/*
 * Forwards getCredentials and refresh to a Cognito caching provider given through setProvider,
 * which must be called first because both methods dereference the field; volatile makes a swap
 * visible to other threads.
 */
package com.sollezo.push.amazon;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AWSCredentialsProviderHolder implements AWSCredentialsProvider {

    private volatile CognitoCachingCredentialsProvider cognitoProvider;

    @Override
    public AWSCredentials getCredentials() {
        return this.cognitoProvider.getCredentials();
    }

    @Override
    public void refresh() {
        this.cognitoProvider.refresh();
    }

    public void setProvider(CognitoCachingCredentialsProvider provider) {
        this.cognitoProvider = provider;
    }
}
