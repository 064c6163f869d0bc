package com.sollezo.nativenetworking.communication;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.utils.BroadcastUtils;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.lang.ref.WeakReference;

/**
 * Opens the sign-in page of a service. For OAuth 1.0a (Xing) the request token is fetched first
 * and kept in the shared preferences, where the callback's completion reads it back; for OAuth 2.0
 * the service already carries scope, state and callback.
 *
 * The dynamic types belong to the embedded Sollezo pages, which load the page themselves: they
 * get it as the meglink of SOCIAL_LOGIN_URL (DYNAMIC_LOGIN) or SOCIAL_REGISTRATION_URL
 * (DYNAMIC_SIGN_UP). Every other type opens the page in a web view marked as a social login page,
 * with the redirect meglink passed on. A page that can't be made clears the pending
 * authorizations and ends in SIGN_UP_LOGIN_FAILED.
 */
public class OpenSocialNetworkLoginPageTask extends AsyncTask<Void, Void, String> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;
    private OAuth10aService mOAuth10Service;
    private OAuth20Service mOAuth20Service;
    private NetworkingAuthenticationType authenticationType;
    private Meglink redirectMeglink;

    public OpenSocialNetworkLoginPageTask(Context context) {
        this.contextReference = new WeakReference<>(context);
    }

    public void setmOAuth10Service(OAuth10aService mOAuth10Service) {
        this.mOAuth10Service = mOAuth10Service;
    }

    public void setmOAuth20Service(OAuth20Service mOAuth20Service) {
        this.mOAuth20Service = mOAuth20Service;
    }

    public void setAuthenticationType(NetworkingAuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setRedirectMeglink(Meglink redirectMeglink) {
        this.redirectMeglink = redirectMeglink;
    }

    @Override
    protected String doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return null;
        }

        try {
            if (mOAuth10Service != null) {
                OAuth1RequestToken requestToken = mOAuth10Service.getRequestToken();
                ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                        .putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", requestToken.getToken())
                        .putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET", requestToken.getTokenSecret())
                        .apply();
                return mOAuth10Service.getAuthorizationUrl(requestToken);
            }
            if (mOAuth20Service != null) {
                return mOAuth20Service.getAuthorizationUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String authorizationUrl) {
        Context context = contextReference.get();
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(authorizationUrl)) {
            NetworkingManager.getInstance(context).resetAllSocialAuthorizationInProgress(context);
            BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.SIGN_UP_LOGIN_FAILED);
            return;
        }

        Meglink authorizationMeglink = new Meglink(authorizationUrl);

        if (authenticationType == NetworkingAuthenticationType.DYNAMIC_LOGIN) {
            BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEventAction.SOCIAL_LOGIN_URL, authorizationMeglink));
            return;
        }
        if (authenticationType == NetworkingAuthenticationType.DYNAMIC_SIGN_UP) {
            BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEventAction.SOCIAL_REGISTRATION_URL, authorizationMeglink));
            return;
        }

        if (!(context instanceof Activity)) {
            return;
        }

        authorizationMeglink.setIsSocialLoginWebsite(true);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", authorizationMeglink);
        bundle.putParcelable("REDIRECT_MEGLINK", redirectMeglink);
        FragmentLauncher.handleMeglink((Activity) context, bundle);
    }
}
