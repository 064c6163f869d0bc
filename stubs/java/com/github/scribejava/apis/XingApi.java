/*
 * Stand-in for scribejava's XingApi (scribejava-apis 5.6.0), whose endpoints are XING's servers,
 * which can't be had here. Same class, same instance(); the endpoints are the XING stand-in of
 * the local stub server (stubs.server.SignInServicesHandler): http://127.0.0.1:8085, or the URL
 * the system property stubs.server.url names. Being on the class path before the library, this
 * class is the one the app's NetworkingManager gets.
 */
package com.github.scribejava.apis;

import com.github.scribejava.core.builder.api.DefaultApi10a;

import stubs.server.StubServer;

public class XingApi extends DefaultApi10a {

    protected XingApi() {
    }

    private static class InstanceHolder {
        private static final XingApi INSTANCE = new XingApi();
    }

    public static XingApi instance() {
        return InstanceHolder.INSTANCE;
    }

    static String standInUrl(String service, String step) {
        String server = System.getProperty("stubs.server.url", "http://127.0.0.1:" + StubServer.DEFAULT_PORT);
        return server + "/signin-services/" + service + "/" + step;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return standInUrl("xing", "request_token");
    }

    @Override
    public String getAccessTokenEndpoint() {
        return standInUrl("xing", "access_token");
    }

    @Override
    public String getAuthorizationBaseUrl() {
        return standInUrl("xing", "authorize");
    }
}
