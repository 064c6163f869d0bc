package com.sollezo.nativenetworking.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationService;
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationType;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.BroadcastUtils;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Signs the attendee up or in, with e-mail and password or with the grant a sign-in service
 * (Xing over OAuth 1.0a; LinkedIn, Facebook and Sollezo over OAuth 2.0) sent back to the app. The
 * grant is first exchanged for the service's access token, which the attendee API then turns
 * into a session. A session token answered by the API is stored, and the attendee counts as
 * signed up and logged in; the e-mail check and the profile come with the /me request that the
 * screens make on success.
 *
 * The result goes out as the broadcast NetworkingBaseFragment.handleAuthenticationEvent reads:
 * the action names the service and the type, the message is the NetworkResult and the second
 * message the server's error text (or null). A grant the sign-in service refused, or a missing
 * one, is a plain SIGN_UP_LOGIN_FAILED.
 */
public class SignupAndLoginTask extends AsyncTask<Void, Void, NetworkResult> {

    // We need weak references so we avoid leaking the activity.
    private final WeakReference<Context> contextReference;

    private String firstName;
    private String lastName;
    private String emailOrUsername;
    private String password;

    private OAuth10aService oAuth10Service;
    private OAuth1RequestToken requestToken;
    private String oauthVerifier;

    private OAuth20Service oAuth20Service;
    private String authorizationCode;

    private final NetworkingAuthenticationType authenticationType;
    private final NetworkingAuthenticationService authenticationService;

    private String errorMessage;
    // True when the sign-in service refused the grant, so the attendee API was never asked.
    private boolean authorizationFailed = false;
    // True when the attendee API created the account on this call (dynamic sign-in).
    private boolean accountCreated = false;

    /**
     * E-mail and password. First and last name are sent with a sign-up only; a Globit login sends
     * the first credential as user name.
     */
    public SignupAndLoginTask(Context context, String firstName, String lastName, String emailOrUsername, String password,
                              NetworkingAuthenticationType authenticationType, NetworkingAuthenticationService authenticationService) {
        this.contextReference = new WeakReference<>(context);
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailOrUsername = emailOrUsername;
        this.password = password;
        this.authenticationType = authenticationType;
        this.authenticationService = authenticationService;
    }

    /**
     * OAuth 1.0a (Xing): the request token of the authorization and the verifier of the callback.
     */
    public SignupAndLoginTask(Context context, OAuth10aService oAuth10Service, OAuth1RequestToken requestToken, String oauthVerifier,
                              NetworkingAuthenticationType authenticationType, NetworkingAuthenticationService authenticationService) {
        this.contextReference = new WeakReference<>(context);
        this.oAuth10Service = oAuth10Service;
        this.requestToken = requestToken;
        this.oauthVerifier = oauthVerifier;
        this.authenticationType = authenticationType;
        this.authenticationService = authenticationService;
    }

    /**
     * OAuth 2.0: the authorization code of the callback.
     */
    public SignupAndLoginTask(Context context, OAuth20Service oAuth20Service, String authorizationCode,
                              NetworkingAuthenticationType authenticationType, NetworkingAuthenticationService authenticationService) {
        this.contextReference = new WeakReference<>(context);
        this.oAuth20Service = oAuth20Service;
        this.authorizationCode = authorizationCode;
        this.authenticationType = authenticationType;
        this.authenticationService = authenticationService;
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        Context context = contextReference.get();
        if (context == null) {
            return NetworkResult.RequestFailed;
        }

        NetworkingApiRequest request;
        try {
            if (authenticationService == NetworkingAuthenticationService.EMAIL) {
                request = createEmailRequest(context);
            } else {
                request = createSocialRequest(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            authorizationFailed = true;
            return NetworkResult.RequestFailed;
        }

        if (request == null) {
            authorizationFailed = true;
            return NetworkResult.RequestFailed;
        }

        request.execute();
        errorMessage = request.getErrorMessage();

        if (request.isSuccessful()) {
            JSONObject response = request.getResponseJson();
            String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(response);
            if (TextUtils.isEmpty(sessionToken)) {
                return NetworkResult.RequestFailed;
            }

            NetworkingManager networkingManager = NetworkingManager.getInstance(context);
            networkingManager.setSessionToken(sessionToken);
            networkingManager.setAttendeeSignedUpSuccessfully(true);
            networkingManager.setAttendeeLoggedInSuccessfully(true);

            // The e-mail the account uses is kept for the e-mail verification screen, which shows
            // it while the address is not verified yet.
            String email = response.optString("email", null);
            if (!TextUtils.isEmpty(email)) {
                networkingManager.setLoggedAttendeeAuthenticationEmail(email);
            } else if (authenticationService == NetworkingAuthenticationService.EMAIL && !TextUtils.isEmpty(emailOrUsername)) {
                networkingManager.setLoggedAttendeeAuthenticationEmail(emailOrUsername);
            }

            accountCreated = response.optBoolean("created", false);
            return NetworkResult.Succeeded;
        }

        switch (request.getStatusCode()) {
            case -1:
                return NetworkResult.RequestFailed;
            case 409:
                // an account exists already: for this e-mail, or for this invitation
                if ("account_taken".equals(request.getErrorCode())) {
                    return NetworkResult.AccountTaken;
                }
                return NetworkResult.EmailTaken;
            case 400:
            case 401:
            case 403:
            case 404:
            case 422:
                return NetworkResult.Invalid;
            default:
                return NetworkResult.RequestFailed;
        }
    }

    @Override
    protected void onPostExecute(NetworkResult networkResult) {
        if (authorizationFailed) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEventAction.SIGN_UP_LOGIN_FAILED);
            return;
        }

        BroadcastEvent event = new BroadcastEvent(getBroadcastEventAction());
        event.setMessage(networkResult);
        event.setSecondMessage(errorMessage);
        event.setSuccess(networkResult == NetworkResult.Succeeded);
        // A dynamic sign-in that made a new account finishes on the profile editor, like a sign-up.
        if (accountCreated && authenticationType != null && NetworkingManager.isDynamicAuthenticationType(authenticationType)) {
            event.setMeglink(new Meglink("meglink://networking/edit_profile"));
        }
        BroadcastUtils.sendBroadcastEvent(event);
    }

    private NetworkingApiRequest createEmailRequest(Context context) throws Exception {
        JSONObject body = new JSONObject();
        if (isSignUp()) {
            body.put("first_name", firstName);
            body.put("last_name", lastName);
            body.put("email", emailOrUsername);
            body.put("password", password);
            body.put("registration", getRegistration());
            body.put("app_scheme", ApplicationManager.getInstance(context).getApplicationScheme());
            // The temporary session carries the access code checked before the sign-up.
            return new NetworkingApiRequest(context, "POST", "auth/signup")
                    .withSessionToken(NetworkingManager.getInstance(context).getSessionId())
                    .withJsonBody(body);
        }

        if (authenticationType == NetworkingAuthenticationType.GLOBIT_LOGIN) {
            body.put("username", emailOrUsername);
        } else {
            body.put("email", emailOrUsername);
        }
        body.put("password", password);
        return new NetworkingApiRequest(context, "POST", "auth/login").withJsonBody(body);
    }

    /**
     * Returns null when there is no grant to exchange. The exchange with the sign-in service
     * throws when the service refuses the grant.
     */
    private NetworkingApiRequest createSocialRequest(Context context) throws Exception {
        JSONObject body = new JSONObject();
        body.put("service", authenticationService.name().toLowerCase(Locale.US));

        if (oAuth10Service != null) {
            if (requestToken == null || TextUtils.isEmpty(requestToken.getToken()) || TextUtils.isEmpty(oauthVerifier)) {
                return null;
            }
            OAuth1AccessToken accessToken = oAuth10Service.getAccessToken(requestToken, oauthVerifier);
            body.put("access_token", accessToken.getToken());
            body.put("access_token_secret", accessToken.getTokenSecret());
        } else if (oAuth20Service != null) {
            if (TextUtils.isEmpty(authorizationCode)) {
                return null;
            }
            OAuth2AccessToken accessToken = oAuth20Service.getAccessToken(authorizationCode);
            body.put("access_token", accessToken.getAccessToken());
        } else {
            return null;
        }

        if (authenticationType != null && NetworkingManager.isDynamicAuthenticationType(authenticationType)) {
            body.put("type", "dynamic");
        } else if (isSignUp()) {
            body.put("type", "signup");
            body.put("registration", getRegistration());
        } else {
            body.put("type", "login");
        }
        body.put("app_scheme", ApplicationManager.getInstance(context).getApplicationScheme());

        return new NetworkingApiRequest(context, "POST", "auth/social")
                .withSessionToken(NetworkingManager.getInstance(context).getSessionId())
                .withJsonBody(body);
    }

    private boolean isSignUp() {
        return authenticationType == NetworkingAuthenticationType.OPEN_SIGNUP
                || authenticationType == NetworkingAuthenticationType.CLOSED_SIGNUP;
    }

    private String getRegistration() {
        return authenticationType == NetworkingAuthenticationType.CLOSED_SIGNUP ? "closed" : "open";
    }

    /**
     * The action tells the screens which service and which step the result belongs to.
     */
    private BroadcastEventAction getBroadcastEventAction() {
        boolean isSignUp = isSignUp();
        boolean isDynamic = authenticationType != null && NetworkingManager.isDynamicAuthenticationType(authenticationType);

        switch (authenticationService) {
            case XING:
                return isSignUp ? BroadcastEventAction.SIGN_UP_WITH_XING : BroadcastEventAction.LOGIN_WITH_XING;
            case LINKEDIN:
                return isSignUp ? BroadcastEventAction.SIGN_UP_WITH_LINKEDIN : BroadcastEventAction.LOGIN_WITH_LINKEDIN;
            case FACEBOOK:
                return isSignUp ? BroadcastEventAction.SIGN_UP_WITH_FACEBOOK : BroadcastEventAction.LOGIN_WITH_FACEBOOK;
            case SOLLEZO:
                if (isDynamic) {
                    return BroadcastEventAction.DYNAMIC_WITH_SOLLEZO;
                }
                return isSignUp ? BroadcastEventAction.SIGN_UP_WITH_SOLLEZO : BroadcastEventAction.LOGIN_WITH_SOLLEZO;
            default:
                if (authenticationType == NetworkingAuthenticationType.GLOBIT_LOGIN) {
                    return BroadcastEventAction.GLOBIT_LOGIN;
                } else if (authenticationType == NetworkingAuthenticationType.OPEN_SIGNUP) {
                    return BroadcastEventAction.OPEN_SIGN_UP_WITH_EMAIL_AND_PASSWORD;
                } else if (authenticationType == NetworkingAuthenticationType.CLOSED_SIGNUP) {
                    return BroadcastEventAction.CLOSED_SIGN_UP_WITH_EMAIL_AND_PASSWORD;
                }
                return BroadcastEventAction.LOGIN_WITH_EMAIL_AND_PASSWORD;
        }
    }
}
