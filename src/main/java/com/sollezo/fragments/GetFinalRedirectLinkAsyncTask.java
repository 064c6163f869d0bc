/*
 * Resolves where a link finally points by requesting it and following each redirect itself until a
 * 2xx answer arrives. onPreExecute may create the spinner that onPostExecute or onCancelled later
 * dismisses, so processDialog is the state these main-thread callbacks share. doInBackground
 * returns the address that answered 2xx, or null on any other outcome. On completion the listener
 * gets onAsyncResponseProcessFinish and then the result; on cancellation it gets only
 * onAsyncResponseProcessFinish.
 */
package com.sollezo.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.sollezo.interfaces.AsyncResponse;
import com.sollezo.utils.DocumentUtils;
import com.sollezo.widget.MegProcessDialog;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Follows the redirects of a link without downloading it, then hands the final address to the
 * listener as processAsyncResponseFinish(finalUrl, link), or null as the address when the link
 * could not be reached. A spinner shows meanwhile when the context is an activity.
 */
@Instrumented
public class GetFinalRedirectLinkAsyncTask extends AsyncTask<Void, Void, String> {

    /**
     * The loop runs with redirects from 0 to 5, so at most six requests go out and at most five
     * redirects are followed.
     */
    private static final int MAXIMUM_REDIRECTS = 5;
    /**
     * In milliseconds, applied separately to connecting and to reading on each request.
     */
    private static final int TIMEOUT = 30000;

    private final Context context;
    private final String link;
    private final AsyncResponse listener;
    /**
     * Stays null when the context is not an activity, which is why dismissDialog checks it.
     */
    private MegProcessDialog processDialog;

    public GetFinalRedirectLinkAsyncTask(Context context, String link, AsyncResponse listener) {
        this.context = context;
        this.link = link;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof Activity) {
            processDialog = new MegProcessDialog((Activity) context);
            processDialog.showLoadingDialog();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        GlideUrl glideUrl = DocumentUtils.getUrlWithHeaders(context, link);
        // Without a request address nothing can be resolved, and the listener receives null.
        if (glideUrl == null) {
            return null;
        }

        try {
            URL url = glideUrl.toURL();
            // The headers (the private assets token) go to the first address only, as in
            // CustomHttpUrlFetcher.
            Map<String, String> headers = glideUrl.getHeaders();

            for (int redirects = 0; redirects <= MAXIMUM_REDIRECTS; redirects++) {
                // Checked before each request, so a cancel stops the chain between requests and
                // onCancelled runs instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }

                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                        URLConnectionInstrumentation.openConnection(url.openConnection()));
                try {
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.addRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // The connection does not follow redirects itself, so this loop can count them
                    // and drop the headers after the first request.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();

                    int statusCode = connection.getResponseCode();
                    // Integer division gives the status class: 204 / 100 is 2, so the current
                    // address is returned; 404 / 100 is 4, so null is returned.
                    if (statusCode / 100 == 2) {
                        return url.toString();
                    }
                    if (statusCode / 100 != 3) {
                        Log.e("HttpException", link + " answered " + statusCode);
                        return null;
                    }

                    String location = connection.getHeaderField("Location");
                    if (TextUtils.isEmpty(location)) {
                        Log.e("HttpException", "Received empty or null redirect url");
                        return null;
                    }
                    // A relative Location is resolved against the current address.
                    url = new URL(url, location);
                    headers = null;
                } finally {
                    // Runs on every path out of the try block, including each return.
                    connection.disconnect();
                }
            }

            // Only reached after six 3xx answers in a row.
            Log.e("HttpException", "Too many (> " + MAXIMUM_REDIRECTS + ") redirects!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String finalUrl) {
        dismissDialog();

        if (listener == null) {
            return;
        }
        // The finish callback comes first and the result second; a null finalUrl is still
        // delivered.
        listener.onAsyncResponseProcessFinish();
        listener.processAsyncResponseFinish(finalUrl, link);
    }

    @Override
    protected void onCancelled(String finalUrl) {
        dismissDialog();

        if (listener != null) {
            // A cancelled task reports that it finished but passes no result.
            listener.onAsyncResponseProcessFinish();
        }
    }

    private void dismissDialog() {
        if (processDialog != null) {
            processDialog.dismissLoadingDialog();
        }
    }
}
