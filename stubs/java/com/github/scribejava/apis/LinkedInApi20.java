/*
 * Stand-in for scribejava's LinkedInApi20 (scribejava-apis 5.6.0), whose endpoints are
 * LinkedIn's servers, which can't be had here. Same class, same instance(); the endpoints are the
 * LinkedIn stand-in of the local stub server (stubs.server.SignInServicesHandler):
 * http://127.0.0.1:8085, or the URL the system property stubs.server.url names. Being on the
 * class path before the library, this class is the one the app's NetworkingManager gets.
 */
package com.github.scribejava.apis;

import com.github.scribejava.core.builder.api.DefaultApi20;

public class LinkedInApi20 extends DefaultApi20 {

    protected LinkedInApi20() {
    }

    private static class InstanceHolder {
        private static final LinkedInApi20 INSTANCE = new LinkedInApi20();
    }

    public static LinkedInApi20 instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return XingApi.standInUrl("linkedin", "token");
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return XingApi.standInUrl("linkedin", "authorize");
    }
}
