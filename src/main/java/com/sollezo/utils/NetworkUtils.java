/*
 * Checks connectivity through ConnectivityManager for each network type, classifies URL hosts by
 * the label just before the last dot, and prepares WebViews. setCustomAgentAndCookie is the
 * WebView entry point. It first stores a session cookie when the host is on the sollezo domain and
 * an access token exists. It then appends the configured custom user agent and the application
 * branch for networking hosts when that feature is enabled. MainUtils.canPerformContentUpdate
 * relies on the wifi and mobile checks here.
 */
package com.sollezo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.nativenetworking.NetworkingManager;

import java.net.URL;
import java.util.Locale;

public class NetworkUtils {

    /**
     * Only wifi and mobile network types are checked, so other transports are not counted as
     * internet access here.
     */
    public static boolean isInternetActivated(Context context) {
        return isWifiConnected(context) || isMobileNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // A missing ConnectivityManager, a null NetworkInfo or a disconnected network all give
        // false.
        return !(networkInfo == null || !networkInfo.isConnected());
    }

    static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        return !(networkInfo == null || !networkInfo.isConnected());
    }

    /**
     * Parses the URL and tests the host's second-to-last label. A host with labels m, xing, com
     * yields "xing", so it matches. The sollezo domain counts only when keyWordIsSufficient is
     * true. A malformed URL leaves host null and gives false.
     */
    public static boolean isNetworkingHost(String urlString, boolean keyWordIsSufficient) {

        if (urlString == null) {
            return false;
        }

        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        String host = null;

        try {
            URL url = new URL(urlString);
            host = url.getHost();
        } catch (Exception e) {
            // ignore.
        }

        if (host == null) {
            return false;
        }

        if (keyWordIsSufficient && isDomainOf(host, "sollezo")) {
            return true;
        }

        return isDomainOf(host, "xing") || isDomainOf(host, "facebook") || isDomainOf(host, "linkedin");
    }

    private static boolean isSollezoHost(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        try {
            return isDomainOf(new URL(urlString).getHost(), "sollezo");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isDomainOf(String host, String name) {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device language. A
        // host without a dot (one label) or an empty host never matches.
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        return labels.length >= 2 && labels[labels.length - 2].equals(name);
    }

    /**
     * Does nothing unless getSollezoCookie yields a value. API 22 and later use the three-argument
     * setCookie with no callback; older versions use the two-argument form.
     */
    private static void setSessionCookie(Context context, String urlString) {

        String sollezoCookie = getSollezoCookie(context, urlString);
        if (TextUtils.isEmpty(sollezoCookie)) {
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= 22) {
            cookieManager.setCookie(urlString, sollezoCookie, null);
        } else {
            cookieManager.setCookie(urlString, sollezoCookie);
        }
    }

    /**
     * Returns "ut=<token>; path=/" only for sollezo hosts with a non-empty access token, and null
     * otherwise.
     */
    public static String getSollezoCookie(Context context, String urlString) {

        if (!isSollezoHost(urlString)) {
            return null;
        }

        NetworkingManager mgr = NetworkingManager.getInstance(context);
        String sollezoAccessToken = mgr.getSollezoAccessToken();
        if (!TextUtils.isEmpty(sollezoAccessToken)) {
            return "ut=" + sollezoAccessToken + "; path=/";
        }

        return null;
    }

    /**
     * All four checks must pass: a non-empty URL, a networking host (sollezo included), the
     * feature being enabled, and a configured agent that is neither empty nor the literal text
     * "null".
     */
    private static boolean shouldUseCustomUserAgent(String urlString) {

        if (TextUtils.isEmpty(urlString)) {
            return false;
        }

        if (!isNetworkingHost(urlString, true)) {
            return false;
        }

        if (!AppConfigurationProvider.isCustomUserAgentEnabled()) {
            return false;
        }

        String customUserAgent = AppConfigurationProvider.getCustomUserAgent();

        if (TextUtils.isEmpty(customUserAgent) || customUserAgent.equalsIgnoreCase("null")) {
            return false;
        }

        return true;
    }

    public static void setCustomAgentAndCookie(Context context, WebView webView, String urlString) {

        // The cookie is set before, and independently of, the user-agent decision, so sollezo
        // pages get it even without a custom agent.
        setSessionCookie(context, urlString);

        if (!shouldUseCustomUserAgent(urlString)) {
            return;
        }

        String currentCustomAgent = webView.getSettings().getUserAgentString();
        if (currentCustomAgent == null) {
            return;
        }

        String customUserAgent = AppConfigurationProvider.getCustomUserAgent();
        if (customUserAgent == null) {
            return;
        }

        // Skipping when the agent is already present keeps repeated calls on the same WebView from
        // appending it again.
        if (currentCustomAgent.contains(customUserAgent)) {
            return;
        }

        String productCode = ApplicationManager.getInstance(context).getApplicationBranch();
        // The result is the current agent, a space, the custom agent, "/" and the branch, for
        // example "<base> Custom/branch".
        currentCustomAgent = currentCustomAgent.concat(" ").concat(customUserAgent).concat("/").concat(productCode);
        webView.getSettings().setUserAgentString(currentCustomAgent);
    }

}
