/*
 * Stand-in for scribejava's FacebookApi (scribejava-apis 5.6.0), whose endpoints are Facebook's
 * servers, which can't be had here. Same class, same instance(); the endpoints are the Facebook
 * stand-in of the local stub server (stubs.server.SignInServicesHandler): http://127.0.0.1:8085,
 * or the URL the system property stubs.server.url names. Being on the class path before the
 * library, this class is the one the app's NetworkingManager gets.
 */
package com.github.scribejava.apis;

import com.github.scribejava.core.builder.api.DefaultApi20;

public class FacebookApi extends DefaultApi20 {

    protected FacebookApi() {
    }

    private static class InstanceHolder {
        private static final FacebookApi INSTANCE = new FacebookApi();
    }

    public static FacebookApi instance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return XingApi.standInUrl("facebook", "token");
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return XingApi.standInUrl("facebook", "authorize");
    }
}
