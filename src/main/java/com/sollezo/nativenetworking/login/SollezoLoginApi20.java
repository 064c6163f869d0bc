package com.sollezo.nativenetworking.login;

import com.sollezo.nativenetworking.communication.NetworkingApiRequest;
import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * The app's own OAuth 2.0 sign-in ("Sollezo"), served by the attendee management API: its login
 * page authorizes with an existing account, and its token endpoint exchanges the code for the
 * access token that the attendee API's social sign-in accepts.
 */
public class SollezoLoginApi20 extends DefaultApi20 {

    protected SollezoLoginApi20() {
    }

    private static class InstanceHolder {
        private static final SollezoLoginApi20 INSTANCE = new SollezoLoginApi20();
    }

    public static SollezoLoginApi20 instance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The host is read from the configuration at each call, so a later configuration applies.
     */
    @Override
    public String getAccessTokenEndpoint() {
        return NetworkingApiRequest.getUrl("oauth/token");
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return NetworkingApiRequest.getUrl("oauth/login");
    }
}
