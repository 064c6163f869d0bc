package com.sollezo.nativenetworking.login;

import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * The registration variant of the app's own OAuth 2.0 sign-in ("Sollezo"): its page creates the
 * account before it authorizes. The code is exchanged at the same token endpoint as the login's.
 */
public class SollezoRegisterApi20 extends DefaultApi20 {

    protected SollezoRegisterApi20() {
    }

    private static class InstanceHolder {
        private static final SollezoRegisterApi20 INSTANCE = new SollezoRegisterApi20();
    }

    public static SollezoRegisterApi20 instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return NetworkingApiRequest.getUrl("oauth/token");
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return NetworkingApiRequest.getUrl("oauth/register");
    }
}
