/*
 * Coordinates attendee sign-up and login for the networking feature: it keeps the logged attendee
 * in memory and as JSON in the app shared preferences, stores authentication flags and tokens
 * there, and starts the background tasks that talk to the server. Social login runs in two halves.
 * loginToSocialNetwork sets a per-service in-progress flag, builds the callback URL (for Facebook,
 * a JSON state), creates the scribejava service for Xing, LinkedIn, SOLLEZO or Facebook and opens
 * the login page through OpenSocialNetworkLoginPageTask. Later, completeXingLogin or
 * signUpOrLoginWithSocial clears that flag, checks the returned state against the stored one and
 * passes the verifier or code, with the service kept in a field by the first half, to
 * SignupAndLoginTask. Both halves must therefore run on the same instance, normally the singleton
 * from getInstance.
 */
package com.sollezo.nativenetworking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollezo.ApplicationManager;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.interfaces.SettingsPreferenceListener;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.sollezo.nativenetworking.communication.AccessCodeAuthorizationTask;
import com.sollezo.nativenetworking.communication.ChangePasswordTask;
import com.sollezo.nativenetworking.communication.DownloadAttendeeDataTask;
import com.sollezo.nativenetworking.communication.EmailOptOutUpdateTask;
import com.sollezo.nativenetworking.communication.ErrorResponseMessage;
import com.sollezo.nativenetworking.communication.NetworkingDeviceTask;
import com.sollezo.nativenetworking.communication.OpenSocialNetworkLoginPageTask;
import com.sollezo.nativenetworking.communication.RequestAccessCodeTask;
import com.sollezo.nativenetworking.communication.RequestPasswordTask;
import com.sollezo.nativenetworking.communication.SignupAndLoginTask;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.login.SollezoLoginApi20;
import com.sollezo.nativenetworking.login.SollezoRegisterApi20;
import com.sollezo.utils.Utils;
import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.apis.XingApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the social login flow, the class reads and writes the authentication flags and tokens
 * that other screens check through isAttendeeLogged and the related getters.
 */
@Instrumented
public class NetworkingManager {
    /**
     * Volatile so that, under the double-checked locking in getInstance, a thread reading a
     * non-null value also sees the constructor's writes to the new object.
     */
    private static volatile NetworkingManager instance;
    // Source of the random OAuth state values.
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    // We need weak references so we avoid leaking the activity.
    private WeakReference<Context> contextReference;
    /**
     * In-memory copy of the logged attendee; it is null until updateLoggedAttendee,
     * setLoggedAttendee or loadLoggedAttendeeFromDisk sets it, and isAttendeeLogged returns false
     * while it is null.
     */
    private Attendee loggedAttendee;
    /**
     * Built in startXingAuthorization and read again by completeXingLogin, so the verifier is
     * exchanged by the same service that opened the login page; null until a Xing login starts on
     * this object.
     */
    private OAuth10aService xingService;
    /**
     * Register-endpoint service, built only when startSollezoAuthorization takes its sign-up
     * branch; signUpOrLoginWithSocial picks it under the same condition.
     */
    private OAuth20Service sollezoSignupService;
    /**
     * Login-endpoint service, built by startSollezoAuthorization in every case other than the
     * sign-up branch.
     */
    private OAuth20Service sollezoLoginService;
    /**
     * Set by startLinkedinAuthorization with the stored LinkedIn state and read by
     * signUpOrLoginWithSocial for the code exchange.
     */
    private OAuth20Service linkedinService;
    /**
     * Set by startFacebookAuthorization, whose state is the JSON text built in
     * loginToSocialNetwork.
     */
    private OAuth20Service facebookService;
    /**
     * Last opt-out task started; sendEmailOptOutUpdateToServer uses its status to keep at most one
     * such task running per object.
     */
    private EmailOptOutUpdateTask emailOptOutTask;
    /**
     * Static, so the running check in downloadAttendeeDataTask spans every NetworkingManager
     * object, not only the singleton.
     */
    private static DownloadAttendeeDataTask downloadAttendeeDataTask;

    /**
     * Public, so an object made here rather than through getInstance has its own OAuth service
     * fields and logged attendee, and the two login halves would not share them.
     */
    public NetworkingManager(Context context) {
        this.contextReference = new WeakReference<>(context);
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance, whose
     * weak reference still points at that first context and yields null once it has been
     * collected.
     */
    public static NetworkingManager getInstance(Context context) {
        // double check locking to make sure this is a singleton
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (NetworkingManager.class) {
                if (instance == null) {
                    instance = new NetworkingManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Order matters: the attendee is set in memory, then its raw JSON is saved so
     * loadLoggedAttendeeFromDisk can rebuild it, then email notifications are switched to the
     * opposite of the email_opted_out field.
     */
    public void updateLoggedAttendee(Attendee attendee, JSONObject jsonObject) {
        setLoggedAttendee(attendee);
        saveLoggedAttendeeJson(jsonObject);
        boolean isEmailOptedOut = Utils.getBooleanFromJSON(jsonObject, "email_opted_out");
        EventsManager.getInstance().setEmailNotificationsEnabled(!isEmailOptedOut);
    }

    public void setLoggedAttendee(Attendee attendee) {
        this.loggedAttendee = attendee;
    }

    public Attendee getLoggedAttendee() {
        return this.loggedAttendee;
    }

    /**
     * Builds a new Attendee with every value taken from the given one except the opt-out flag,
     * which becomes isOptedOut; for example, passing true yields a copy marked opted out while the
     * argument object keeps its own flag.
     */
    public Attendee getUpdatedOptInOutAttendee(Attendee attendee, boolean isOptedOut) {
        return new Attendee(
                attendee.getUuid(),
                attendee.getTitle(),
                attendee.getFullName(),
                attendee.getFirstName(),
                attendee.getLastName(),
                attendee.getCompany(),
                attendee.getPosition(),
                attendee.getUrl(),
                attendee.getTableImageUrl(),
                attendee.getEtag(),
                isOptedOut,
                attendee.isHidden(),
                attendee.getImageUrl(),
                attendee.getDetailImageUrl(),
                attendee.getAboutMe(),
                attendee.getAboutMyCompany(),
                attendee.getPhone(),
                attendee.getEmail(),
                attendee.getWebSites(),
                attendee.getTwitter(),
                attendee.getXing(),
                attendee.getLinkedIn(),
                attendee.getInstagram(),
                attendee.getYoutube(),
                attendee.getTags());
    }

    /**
     * Clears only the in-memory copy; the JSON saved under SHARED_PREF_LOGGED_ATTENDEE stays, so a
     * later loadLoggedAttendeeFromDisk brings the attendee back.
     */
    void clearLoggedAttendee() {
        this.loggedAttendee = null;
    }

    // write in shared prefs
    private void saveLoggedAttendeeJson(JSONObject jsonObject) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new JSON.
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREF_LOGGED_ATTENDEE", jsonObject.toString())
                .apply();
    }

    // read from shared prefs, create Attendee out of it and set it
    public void loadLoggedAttendeeFromDisk() {
        String loggedAttendeeJson =
                ApplicationManager.getInstance(contextReference.get())
                        .getAppSharedPreferences()
                        .getString("SHARED_PREF_LOGGED_ATTENDEE", null);
        // With nothing stored, the current in-memory attendee, possibly one set earlier, is left
        // unchanged.
        if (loggedAttendeeJson == null) {
            return;
        }
        try {
            JSONObject jsonObject =
                    new JSONObject(loggedAttendeeJson);
            // Stored JSON that cannot be parsed only logs the exception and also leaves
            // loggedAttendee as it was.
            loggedAttendee = Attendee.attendeeFromJSON(jsonObject, null);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * These static predicates each compare against one constant by calling equals on the argument,
     * unlike the instance helpers isSignUpAuthenticationType and
     * isLoginNetworkingAuthenticationType, which return false for null.
     */
    public static boolean isClosedSignUpAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        return networkingAuthenticationType.equals(NetworkingAuthenticationType.CLOSED_SIGNUP);
    }

    public static boolean isOpenSignUpAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        return networkingAuthenticationType.equals(NetworkingAuthenticationType.OPEN_SIGNUP);
    }

    public static boolean isDynamicAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        // Counts as dynamic for either DYNAMIC_SIGN_UP or DYNAMIC_LOGIN.
        return networkingAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_SIGN_UP) ||
                networkingAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_LOGIN);
    }

    public static boolean isLoginAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        return networkingAuthenticationType.equals(NetworkingAuthenticationType.LOGIN);
    }

    public static boolean isGlobitLoginAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        return networkingAuthenticationType.equals(NetworkingAuthenticationType.GLOBIT_LOGIN);
    }

    /**
     * Each perform method creates a new task on every call with no check for one already running;
     * execute() queues it on the default serial executor, so these tasks run one after another.
     */
    public void performAccessCodeAuthorization(String accessCode, boolean authWithSessionToken) {
        AccessCodeAuthorizationTask accessCodeAuthorizationTask = new AccessCodeAuthorizationTask(contextReference.get(), accessCode, authWithSessionToken);
        accessCodeAuthorizationTask.execute();
    }

    public void performRequestAccessCodeTask(String attendeeEmail) {
        RequestAccessCodeTask requestAccessCodeTask = new RequestAccessCodeTask(contextReference.get(), attendeeEmail);
        requestAccessCodeTask.execute();
    }

    /**
     * Both passwords go straight to the task; this method does no validation of them.
     */
    public void performChangePasswordTask(String oldPassword, String newPassword) {
        ChangePasswordTask changePasswordTask = new ChangePasswordTask(contextReference.get(), oldPassword, newPassword);
        changePasswordTask.execute();
    }

    public void performRequestPasswordTask(String attendeeEmail) {
        RequestPasswordTask requestPasswordTask = new RequestPasswordTask(contextReference.get(), attendeeEmail);
        requestPasswordTask.execute();
    }

    /**
     * REGISTER and UNREGISTER share NetworkingDeviceTask and differ only in the ACTION passed.
     */
    public void registerDeviceToNetworking() {
        NetworkingDeviceTask networkingDeviceTask =
                new NetworkingDeviceTask(contextReference.get(), NetworkingDeviceTask.ACTION.REGISTER);
        networkingDeviceTask.execute();
    }

    void unregisterDeviceFromNetworking() {
        NetworkingDeviceTask networkingDeviceTask =
                new NetworkingDeviceTask(contextReference.get(), NetworkingDeviceTask.ACTION.UNREGISTER);
        networkingDeviceTask.execute();
    }

    /**
     * The caller supplies the in-progress key, which should be the one matching the service, since
     * the callback handlers clear the service-specific keys.
     */
    public void loginToSocialNetwork(Context context, String prefsPageContentRetrievingInProgressKey, NetworkingAuthenticationService networkingAuthenticationService, NetworkingAuthenticationType networkingAuthenticationType, Meglink redirectMeglink) {
        // The flag is set before any URL is built, so isAuthorizingWithSocial reports true even if
        // the service turns out to have no callback URL.
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, prefsPageContentRetrievingInProgressKey, true);
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // Stays null without a current event; the URL builder and the JSON put then both receive
        // null for EVENT_IDENTIFIER.
        String currentEventId = null;
        if (currentEvent != null) {
            currentEventId = currentEvent.getIdentifier();
        }
        // Only XING, LINKEDIN, FACEBOOK and SOLLEZO get a callback URL; EMAIL and NONE leave it
        // null, and nothing more happens.
        String networkingCallBackUrl = null;
        if (networkingAuthenticationService.equals(NetworkingAuthenticationService.XING)) {
            networkingCallBackUrl = AppConfigurationProvider.getNetworkingXingCallBackUrl();
        } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
            networkingCallBackUrl = AppConfigurationProvider.getNetworkingLinkedinCallBackUrl();
        } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
            networkingCallBackUrl = AppConfigurationProvider.getNetworkingFacebookCallBackUrl();
        } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
            networkingCallBackUrl = AppConfigurationProvider.getNetworkingSollezoCallBackUrl();
        }
        if (networkingCallBackUrl != null) {
            // The Facebook callback URL is used exactly as configured; the values the other
            // services put in the query string go into its state JSON instead.
            if (!networkingAuthenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
                boolean isSollezo = networkingAuthenticationService.equals(NetworkingAuthenticationService.SOLLEZO);
                String scheme = networkingCallBackUrl.substring(0, networkingCallBackUrl.indexOf("/") - 1);
                // An empty scheme, as when the URL starts with ":/", falls back to https.
                if (TextUtils.isEmpty(scheme)) {
                    scheme = "https";
                }
                String path = networkingCallBackUrl.substring(networkingCallBackUrl.indexOf("/") + 2, networkingCallBackUrl.length());
                Uri.Builder builderDomain = new Uri.Builder();
                builderDomain.scheme(scheme);
                builderDomain.authority(path);
                // Every non-SOLLEZO service gets an empty path segment appended after the
                // authority; SOLLEZO keeps the bare authority.
                if (!isSollezo) {
                    builderDomain.appendPath("");
                }
                builderDomain.appendQueryParameter("scheme", ApplicationManager.getInstance(context).getApplicationScheme());
                builderDomain.appendQueryParameter("EVENT_IDENTIFIER", currentEventId);
                // Enum names are lowercased, so DYNAMIC_SIGN_UP becomes
                // redirectScreen=dynamic_sign_up and LINKEDIN below becomes service=linkedin.
                String redirectScreenValue = networkingAuthenticationType.name().toLowerCase(Locale.getDefault());
                builderDomain.appendQueryParameter("redirectScreen", redirectScreenValue);
                // REDIRECT_MEGLINK is added only when there is a redirect meglink, carrying its
                // link text.
                if (redirectMeglink != null) {
                    builderDomain.appendQueryParameter("REDIRECT_MEGLINK", redirectMeglink.getLink());
                }
                String serviceValue = networkingAuthenticationService.name().toLowerCase(Locale.getDefault());
                builderDomain.appendQueryParameter("service", serviceValue);
                // The switch link parameter is added only for Sollezo when the app is not
                // configured as Sollezo-only.
                if (isSollezo && !AppConfigurationProvider.isSollezoOnly()) {
                    builderDomain.appendQueryParameter("show_switch_link", null);
                }

                networkingCallBackUrl = builderDomain.build().toString();
            }

            // The same service checks are repeated to dispatch to the start method that builds the
            // matching OAuth service.
            if (networkingAuthenticationService.equals(NetworkingAuthenticationService.XING)) {
                startXingAuthorization(context, networkingCallBackUrl, redirectMeglink);
            } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
                startLinkedinAuthorization(context, networkingCallBackUrl, redirectMeglink);
            } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
                startSollezoAuthorization(context, networkingCallBackUrl, networkingAuthenticationType, redirectMeglink);
            } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
                // The stored Facebook state is reused when present; otherwise 21 random letters
                // and digits are drawn from STATE_RANDOM (start and end 0 mean the whole character
                // range) and stored for isExpectedState to compare later.
                String stateValue = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_FACEBOOK_STATE", null);
                if (TextUtils.isEmpty(stateValue)) {
                    stateValue = RandomStringUtils.random(21, 0, 0, true, true, null, STATE_RANDOM);
                    ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                            .putString("SHARED_PREFERENCE_FACEBOOK_STATE", stateValue)
                            .apply();
                }
                // convert it as JSON object, so you have a key-value structure.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("scheme", ApplicationManager.getInstance(context).getApplicationScheme());
                    jsonObject.put("EVENT_IDENTIFIER", currentEventId);
                    String redirectScreenValue = networkingAuthenticationType.name().toLowerCase(Locale.getDefault());
                    jsonObject.put("redirectScreen", redirectScreenValue);
                    // org.json drops a key when its value is null, so EVENT_IDENTIFIER and
                    // REDIRECT_MEGLINK are absent when there is no current event or redirect
                    // meglink. The link text goes in, as in the callback URL of the other services.
                    jsonObject.put("REDIRECT_MEGLINK", redirectMeglink != null ? redirectMeglink.getLink() : null);
                    String serviceValue = networkingAuthenticationService.name().toLowerCase(Locale.getDefault());
                    jsonObject.put("service", serviceValue);
                    // The random state sits inside the JSON, so the callback returns the whole
                    // JSON text as state and isExpectedState reads its state field.
                    jsonObject.put("state", stateValue);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // The JSON text, not the bare random value, becomes the OAuth state of the
                // Facebook service.
                startFacebookAuthorization(context, networkingCallBackUrl, JSONObjectInstrumentation.toString(jsonObject), redirectMeglink);
            }
        }
    }

    /**
     * The Xing flag is cleared even when the callback is null. Unlike the OAuth 2.0 services, this
     * path does no state check; it relies on the verifier and the stored request token.
     */
    void completeXingLogin(Context context, Meglink callBackMeglink, NetworkingAuthenticationType networkingAuthenticationType) {
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
        if (callBackMeglink == null) {
            return;
        }
        // oauth_verifier is the OAuth 1.0a verifier Xing returns; a callback without it passes
        // null to the task.
        String oauthVerifier = callBackMeglink.getMeglinkParameterValue("oauth_verifier");
        // The request token of the authorization request is read back from the shared preferences.
        OAuth1RequestToken oAuth1RequestToken = getXingRequestToken();
        // Uses the xingService field built by startXingAuthorization; the task receives null there
        // if no Xing login started on this object.
        SignupAndLoginTask signupAndLoginTask = new SignupAndLoginTask(context, xingService, oAuth1RequestToken,
                oauthVerifier, networkingAuthenticationType, NetworkingAuthenticationService.XING);
        signupAndLoginTask.execute();
    }

    /**
     * Handles the OAuth 2.0 callback for Sollezo, Facebook and LinkedIn. Any other service leaves
     * the state key null, so the state check fails and no login task is started.
     */
    public void signUpOrLoginWithSocial(Context context, Meglink callBackMeglink, NetworkingAuthenticationType networkingAuthenticationType, NetworkingAuthenticationService networkingAuthenticationService) {
        // These stay null for any service other than SOLLEZO, FACEBOOK and LINKEDIN.
        String sharedPrefsAuthKey = null;
        String sharedPrefsStateKey = null;
        OAuth20Service oAuthService = null;
        if (networkingAuthenticationService.equals(NetworkingAuthenticationService.SOLLEZO)) {
            // This uses the same condition as startSollezoAuthorization, so the code is exchanged
            // by the service (sign-up or login) that built the authorization URL.
            if (AppConfigurationProvider.isSollezoOnly() && NetworkingManager.getInstance(context).isSignUpAuthenticationType(networkingAuthenticationType)) {
                oAuthService = sollezoSignupService;
            } else {
                oAuthService = sollezoLoginService;
            }
            sharedPrefsAuthKey = "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS";
            sharedPrefsStateKey = "SHARED_PREFERENCE_SOLLEZO_STATE";
        } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.FACEBOOK)) {
            oAuthService = facebookService;
            sharedPrefsAuthKey = "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS";
            sharedPrefsStateKey = "SHARED_PREFERENCE_FACEBOOK_STATE";
        } else if (networkingAuthenticationService.equals(NetworkingAuthenticationService.LINKEDIN)) {
            oAuthService = linkedinService;
            sharedPrefsAuthKey = "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS";
            sharedPrefsStateKey = "SHARED_PREFERENCE_LINKEDIN_STATE";
        }
        // The in-progress flag is cleared before the callback is checked, so a cancelled or failed
        // callback still ends the in-progress state.
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, sharedPrefsAuthKey, false);
        if (callBackMeglink == null) {
            return;
        }
        // A missing or mismatched state returns without starting a login task, so a callback not
        // matching the stored state is ignored.
        if (!isExpectedState(context, sharedPrefsStateKey, callBackMeglink.getMeglinkParameterValue("state"))) {
            return;
        }
        // The code is read from "code" and, when that is empty, from "authorizationCode"; if both
        // are missing the task receives the empty or null value.
        String authorizationCode = callBackMeglink.getMeglinkParameterValue("code");
        if (TextUtils.isEmpty(authorizationCode)) {
            authorizationCode = callBackMeglink.getMeglinkParameterValue("authorizationCode");
        }
        SignupAndLoginTask signupAndLoginTask = new SignupAndLoginTask(context, oAuthService, authorizationCode, networkingAuthenticationType, networkingAuthenticationService);
        signupAndLoginTask.execute();
    }

    // Compares the state returned with the callback with the one stored when the authorization was started.
    private boolean isExpectedState(Context context, String stateKey, String returnedState) {
        // Returns false when the service has no state key or the callback carries no state.
        if (stateKey == null || TextUtils.isEmpty(returnedState)) {
            return false;
        }
        String expectedState = ApplicationManager.getInstance(context).getAppSharedPreferences().getString(stateKey, null);
        // Without a stored state nothing can match, so the callback is rejected.
        if (TextUtils.isEmpty(expectedState)) {
            return false;
        }
        // LinkedIn and SOLLEZO return the plain stored value, which matches here, for example
        // stored "aB3x" and returned "aB3x".
        if (expectedState.equals(returnedState)) {
            return true;
        }
        try {
            // Facebook returns the JSON built in loginToSocialNetwork, for example
            // {"state":"aB3x","service":"facebook"}; its state field "aB3x" is compared, and text
            // that is not JSON yields false.
            return expectedState.equals(new JSONObject(returnedState).optString("state", null));
        } catch (JSONException exception) {
            return false;
        }
    }

    /**
     * Returns false while the weakly held context is gone instead of reading the preferences.
     */
    public boolean isAccessCodeAuthenticationSuccessful() {
        if (contextReference.get() == null) {
            return false;
        }
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL", false);
    }

    public void setAccessCodeAuthenticationSuccessful(boolean authenticationSuccessful) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_ACCESS_CODE_SUCCESSFUL", authenticationSuccessful)
                .apply();
    }

    public boolean isEmailUsedAsAuthenticationService() {
        if (contextReference.get() == null) {
            return false;
        }
        // Defaults to NONE when nothing is stored; the stored name is compared case-insensitively,
        // so "email" counts as EMAIL.
        String authenticationService = ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE", NetworkingAuthenticationService.NONE.name());
        return authenticationService.equalsIgnoreCase(NetworkingAuthenticationService.EMAIL.name());
    }

    void setNetworkingAuthenticationService(NetworkingAuthenticationService networkingAuthenticationService) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREFERENCE_NETWORKING_AUTHENTICATION_SERVICE", networkingAuthenticationService.name())
                .apply();
    }

    /**
     * This and the following getters default to false, or null for strings, when the key has never
     * been written.
     */
    public boolean isAttendeeSignedUpSuccessfully() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", false);
    }

    public void setAttendeeSignedUpSuccessfully(boolean signUpSuccessful) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFUL", signUpSuccessful)
                .apply();
    }

    /**
     * Private; outside callers see the login flag only through isAttendeeLogged.
     */
    private boolean isAttendeeLoggedInSuccessfully() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", false);
    }

    public void setAttendeeLoggedInSuccessfully(boolean loginSuccessful) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFUL", loginSuccessful)
                .apply();
    }

    public boolean isAttendeeEmailAuthenticatedSuccessfully() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", false);
    }

    public void setAttendeeEmailAuthenticatedSuccessfully(boolean authenticationSuccessful) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_EMAIL_AUTHENTICATION_SUCCESSFUL", authenticationSuccessful)
                .apply();
    }

    public boolean isLoggedAttendeeOptedOut() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getBoolean("SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL", false);
    }

    public void setLoggedAttendeeOptedOut(boolean optOutSuccessful) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putBoolean("SHARED_PREFERENCE_OPT_OUT_SUCCESSFUL", optOutSuccessful)
                .apply();
    }

    public String getLoggedAttendeeAuthenticationEmail() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION", null);
    }

    public void setLoggedAttendeeAuthenticationEmail(String email) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREFERENCE_USER_EMAIL_FOR_AUTHENTICATION", email)
                .apply();
    }

    public void setSollezoAccessToken(String accessToken) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN", accessToken)
                .apply();
    }

    public String getSollezoAccessToken() {
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_SOLLEZO_ACCESS_TOKEN", null);
    }

    /**
     * All five must hold: a stored session token, the sign-up, login and email-authentication
     * flags, and a non-null in-memory attendee, so a restart also needs loadLoggedAttendeeFromDisk
     * before this returns true.
     */
    public boolean isAttendeeLogged() {
        return getSessionToken() != null &&
                isAttendeeSignedUpSuccessfully() &&
                isAttendeeLoggedInSuccessfully() &&
                isAttendeeEmailAuthenticatedSuccessfully() &&
                getLoggedAttendee() != null;
    }

    /**
     * Sets the access-code, sign-up and email flags together but not the login flag, which
     * setAttendeeLoggedInSuccessfully handles separately and which isAttendeeLogged also checks.
     */
    public void setAttendeeFullyAuthenticatedSuccessful(boolean fullyAuthenticatedSuccessful) {
        setAccessCodeAuthenticationSuccessful(fullyAuthenticatedSuccessful);
        setAttendeeSignedUpSuccessfully(fullyAuthenticatedSuccessful);
        setAttendeeEmailAuthenticatedSuccessfully(fullyAuthenticatedSuccessful);
    }

    // this method checks if the given attendee is the same as the logged one
    public boolean isLoggedAttendee(Attendee profileInfoAttendee) {
        // Matching is by uuid only; a null argument or no logged attendee gives false.
        if (profileInfoAttendee == null) {
            return false;
        }
        Attendee logged = getLoggedAttendee();
        return logged != null && logged.getUuid().equals(profileInfoAttendee.getUuid());
    }

    /**
     * Same uuid comparison as the Attendee overload, taking the id directly.
     */
    public boolean isLoggedAttendee(String attendeeId) {
        if (attendeeId == null) {
            return false;
        }
        Attendee logged = getLoggedAttendee();
        return logged != null && logged.getUuid().equals(attendeeId);
    }

    /**
     * Clears the flags for all four social services, whichever one was started.
     */
    public void resetAllSocialAuthorizationInProgress(Context context) {
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", false);
        NetworkingManager.getInstance(context).setSocialAuthorizationInProgress(context, "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", false);
    }

    /**
     * The key is used as given, so the caller decides which service's flag changes.
     */
    public void setSocialAuthorizationInProgress(Context context, String authorizationKey, boolean authorizationInProgress) {
        ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                .putBoolean(authorizationKey, authorizationInProgress)
                .apply();
    }

    public boolean isAuthorizingWithSocial(Context context, String authorizationKey) {
        return ApplicationManager.getInstance(context).getAppSharedPreferences().getBoolean(authorizationKey, false);
    }

    /**
     * Does nothing unless isAttendeeLogged holds, so no availability request is sent without a
     * full login.
     */
    public void fetchLoggedAttendeeAvailableMeetingTimesFromServer() {
        if (!isAttendeeLogged()) {
            return;
        }
        FetchLoggedAttendeeMeetingsAvailabilityFromServerTask fetchLoggedAttendeeMeetingsAvailabilityFromServerTask = new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(contextReference.get());
        fetchLoggedAttendeeMeetingsAvailabilityFromServerTask.execute();
    }

    /**
     * Substring matching: a null url or one containing any listed fragment returns true, for
     * example ".../attendees/collection?page=2" is true and ".../profile" is false.
     */
    public boolean displayOptOutScreen(String url) {
        return url == null ||
                url.contains("opt_in") ||
                url.contains("attendees/collection") ||
                url.contains("attendee/collection") ||
                url.contains("meetings") ||
                url.contains("meeting");
    }

    /**
     * Xing uses OAuth 1.0a, so no state value is attached; the task opens the login page with the
     * service stored in xingService.
     */
    private void startXingAuthorization(Context context, String networkingCallBackUrl, Meglink redirectMeglink) {
        xingService = new ServiceBuilder(AppConfigurationProvider.getXingConsumerKey()).apiSecret(AppConfigurationProvider.getXingConsumerSecretKey()).callback(networkingCallBackUrl).build(XingApi.instance());
        OpenSocialNetworkLoginPageTask openSocialNetworkLoginPageTask = new OpenSocialNetworkLoginPageTask(context);
        openSocialNetworkLoginPageTask.setmOAuth10Service(xingService);
        openSocialNetworkLoginPageTask.setRedirectMeglink(redirectMeglink);
        openSocialNetworkLoginPageTask.execute();
    }

    private void startLinkedinAuthorization(Context context, String networkingCallBackUrl, Meglink redirectMeglink) {
        // Same reuse-or-generate state rule as Facebook, under the LinkedIn key; the value becomes
        // the OAuth state checked later in isExpectedState.
        String stateValue = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_LINKEDIN_STATE", null);
        if (TextUtils.isEmpty(stateValue)) {
            stateValue = RandomStringUtils.random(21, 0, 0, true, true, null, STATE_RANDOM);
            ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                    .putString("SHARED_PREFERENCE_LINKEDIN_STATE", stateValue)
                    .apply();
        }
        // Requests only the r_basicprofile scope, with the stored state and the callback URL built
        // by loginToSocialNetwork.
        linkedinService = new ServiceBuilder(AppConfigurationProvider.getLinkedinConsumerKey()).scope("r_basicprofile").state(stateValue).apiSecret(AppConfigurationProvider.getLinkedinConsumerSecretKey()).callback(networkingCallBackUrl).build(LinkedInApi20.instance());
        OpenSocialNetworkLoginPageTask openSocialNetworkLoginPageTask = new OpenSocialNetworkLoginPageTask(context);
        openSocialNetworkLoginPageTask.setmOAuth20Service(linkedinService);
        openSocialNetworkLoginPageTask.setRedirectMeglink(redirectMeglink);
        openSocialNetworkLoginPageTask.execute();
    }

    private void startSollezoAuthorization(Context context, String networkingCallBackUrl, NetworkingAuthenticationType networkingAuthenticationType, Meglink redirectMeglink) {
        // Same state rule under the SOLLEZO key, so a repeated attempt reuses the stored value.
        String stateValue = ApplicationManager.getInstance(context).getAppSharedPreferences().getString("SHARED_PREFERENCE_SOLLEZO_STATE", null);
        if (TextUtils.isEmpty(stateValue)) {
            stateValue = RandomStringUtils.random(21, 0, 0, true, true, null, STATE_RANDOM);
            ApplicationManager.getInstance(context).getAppSharedPreferences().edit()
                    .putString("SHARED_PREFERENCE_SOLLEZO_STATE", stateValue)
                    .apply();
        }
        // An Sollezo-only app with a sign-up type uses the register endpoint. Every other case uses
        // the login endpoint.
        if (AppConfigurationProvider.isSollezoOnly() && NetworkingManager.getInstance(context).isSignUpAuthenticationType(networkingAuthenticationType)) {
            // Uses SollezoRegisterApi20; the task also gets the authentication type, which the
            // Xing, LinkedIn and Facebook flows do not pass.
            sollezoSignupService = new ServiceBuilder(AppConfigurationProvider.getSollezoConsumerKey())
                    .scope("basic")
                    .state(stateValue)
                    .apiSecret(AppConfigurationProvider.getSollezoConsumerSecretKey())
                    .callback(networkingCallBackUrl)
                    .build(SollezoRegisterApi20.instance());
            OpenSocialNetworkLoginPageTask openSocialNetworkLoginPageTask = new OpenSocialNetworkLoginPageTask(context);
            openSocialNetworkLoginPageTask.setmOAuth20Service(sollezoSignupService);
            openSocialNetworkLoginPageTask.setAuthenticationType(networkingAuthenticationType);
            openSocialNetworkLoginPageTask.setRedirectMeglink(redirectMeglink);
            openSocialNetworkLoginPageTask.execute();
        } else {
            // Uses SollezoLoginApi20 with the same scope, state and callback as the sign-up
            // branch.
            sollezoLoginService = new ServiceBuilder(AppConfigurationProvider.getSollezoConsumerKey())
                    .scope("basic")
                    .state(stateValue)
                    .apiSecret(AppConfigurationProvider.getSollezoConsumerSecretKey())
                    .callback(networkingCallBackUrl)
                    .build(SollezoLoginApi20.instance());
            OpenSocialNetworkLoginPageTask openSocialNetworkLoginPageTask = new OpenSocialNetworkLoginPageTask(context);
            openSocialNetworkLoginPageTask.setmOAuth20Service(sollezoLoginService);
            openSocialNetworkLoginPageTask.setAuthenticationType(networkingAuthenticationType);
            openSocialNetworkLoginPageTask.setRedirectMeglink(redirectMeglink);
            openSocialNetworkLoginPageTask.execute();
        }
    }

    private void startFacebookAuthorization(Context context, String networkingCallBackUrl, String jsonObject, Meglink redirectMeglink) {
        // The state here is the JSON text rather than a bare random value; the scope requested is
        // public_profile.
        facebookService = new ServiceBuilder(AppConfigurationProvider.getFacebookConsumerKey()).apiSecret(AppConfigurationProvider.getFacebookConsumerSecretKey()).scope("public_profile").state(jsonObject).callback(networkingCallBackUrl).build(FacebookApi.instance());
        OpenSocialNetworkLoginPageTask openSocialNetworkLoginPageTask = new OpenSocialNetworkLoginPageTask(context);
        openSocialNetworkLoginPageTask.setmOAuth20Service(facebookService);
        openSocialNetworkLoginPageTask.setRedirectMeglink(redirectMeglink);
        openSocialNetworkLoginPageTask.execute();
    }

    /**
     * Rebuilds the OAuth 1.0a request token from its two stored parts; either part may be null if
     * never stored.
     */
    private OAuth1RequestToken getXingRequestToken() {
        String token = ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", null);
        String secret = ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET", null);
        return new OAuth1RequestToken(token, secret);
    }

    /**
     * Returns null while the context is gone as well as when no token was stored, and
     * isAttendeeLogged treats both as not logged in.
     */
    public String getSessionToken() {
        if (contextReference.get() == null) {
            return null;
        }
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);
    }

    public void setSessionToken(String sessionToken) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", sessionToken)
                .apply();
    }

    /**
     * Returns the stored temporary session id, creating and storing a new one if none exists.
     *
     * @return the temporary session id
     */
    public String getSessionId() {
        // The stored id is reused, so it stays the same until it is replaced through
        // setTempSessionId.
        String tempSessionId = getTempSessionId();
        if (tempSessionId != null) {
            return tempSessionId;
        } else {
            // A random UUID without its four hyphens, giving 32 hex characters, for example
            // "3f2a...9c" without dashes.
            String tmpSessionId = UUID.randomUUID().toString().replace("-", "");
            setTempSessionId(tmpSessionId);
            return tmpSessionId;
        }
    }

    private String getTempSessionId() {
        if (contextReference.get() == null) {
            return null;
        }
        return ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().getString("SHARED_PREFERENCE_KEY_TEMP_SESSION_ID", null);
    }

    void setTempSessionId(String tempSessionId) {
        ApplicationManager.getInstance(contextReference.get()).getAppSharedPreferences().edit()
                .putString("SHARED_PREFERENCE_KEY_TEMP_SESSION_ID", tempSessionId)
                .apply();
    }

    public ErrorResponseMessage getErrorResponseMessage(String resultingContent) throws Exception {
        // Parsing is outside the try, so anything thrown for content that is not JSON reaches the
        // caller through the throws clause.
        JSONObject rootObject = JSONObjectInstrumentation.init(resultingContent);
        ErrorResponseMessage errorResponseMessage = null;
        // A body without a "code" or "message" string makes getString throw; that is logged and
        // null is returned instead of a message.
        try {
            String errorCode = rootObject.getString("code");
            String errorMessage = rootObject.getString("message");
            errorResponseMessage = new ErrorResponseMessage(errorCode, errorMessage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorResponseMessage;
    }

    public boolean canLoggedAttendeeEmailOptOut() {
        // True only with attendee management enabled, a full login per isAttendeeLogged and the
        // opt-out flag not yet set.
        return AppConfigurationProvider.isNetworkingAttendeeManagementEnabled() && isAttendeeLogged() && !isLoggedAttendeeOptedOut();
    }

    public void sendEmailOptOutUpdateToServer(boolean shouldOptOutEmail, SettingsPreferenceListener listener) {
        // A new request starts only when none exists or the last has finished; a call made while
        // one runs is dropped without starting a task or calling the listener.
        if (emailOptOutTask == null || emailOptOutTask.getStatus() == AsyncTask.Status.FINISHED) {
            emailOptOutTask = new EmailOptOutUpdateTask(contextReference.get(), shouldOptOutEmail, listener);
            emailOptOutTask.execute();
        }
    }

    public static Event getMessageOrMeetingEvent(String eventUuid, String eventRedirectMeglinkContent, boolean shouldExtractEventIdFromMeglink) {
        // A match by uuid wins over any identifier in the meglink.
        Event meetingEvent = EventsManager.getInstance().getEventWithUuid(eventUuid);
        if (meetingEvent != null) {
            return meetingEvent;
        }
        // Without a match by uuid, the event identifier of the redirect meglink is used unless the flag is set
        // (callers set it when the message named its event by uuid: an event not on this device).
        if (shouldExtractEventIdFromMeglink) {
            return null;
        }
        // The meglink text is parsed to read its event identifier; an empty identifier gives null,
        // otherwise the event is looked up by identifier.
        Meglink redirectMeglink = new Meglink(eventRedirectMeglinkContent);
        String eventIdentifierFromServerResponse = redirectMeglink.getEventIdentifier();
        if (TextUtils.isEmpty(eventIdentifierFromServerResponse)) {
            return null;
        }
        return EventsManager.getInstance().getEventWithIdentifier(eventIdentifierFromServerResponse);
    }

    public void downloadAttendeeDataTask() {
        // Skips the call while a download is pending or running, so repeated calls do not stack
        // downloads.
        if (downloadAttendeeDataTask == null || downloadAttendeeDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadAttendeeDataTask = new DownloadAttendeeDataTask(contextReference.get());
            // Runs on the thread pool rather than the serial executor that execute() uses, so it
            // does not wait behind the other queued tasks.
            downloadAttendeeDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Groups the three sign-up types; null returns false, so a missing type takes the login branch
     * in the SOLLEZO flow.
     */
    private boolean isSignUpAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        if (networkingAuthenticationType == null) {
            return false;
        }
        return (networkingAuthenticationType.equals(NetworkingAuthenticationType.CLOSED_SIGNUP) ||
                networkingAuthenticationType.equals(NetworkingAuthenticationType.OPEN_SIGNUP) ||
                networkingAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_SIGN_UP));
    }

    /**
     * Groups the three login types, with null returning false.
     */
    public boolean isLoginNetworkingAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
        if (networkingAuthenticationType == null) {
            return false;
        }
        return (networkingAuthenticationType.equals(NetworkingAuthenticationType.LOGIN) ||
                networkingAuthenticationType.equals(NetworkingAuthenticationType.GLOBIT_LOGIN) ||
                networkingAuthenticationType.equals(NetworkingAuthenticationType.DYNAMIC_LOGIN));
    }

    // enums
    public enum NetworkingAuthenticationType {
        DYNAMIC_SIGN_UP,
        DYNAMIC_LOGIN,
        GLOBIT_LOGIN,
        LOGIN,
        OPEN_SIGNUP,
        CLOSED_SIGNUP;
    }

    /**
     * The lowercased name is sent as the service parameter; the stored authentication service is
     * one of these names, with NONE as the read default.
     */
    public enum NetworkingAuthenticationService {
        LINKEDIN,
        XING,
        FACEBOOK,
        SOLLEZO,
        EMAIL,
        NONE;
    }

    /**
     * Two registration modes, closed or open.
     */
    public enum NetworkingRegistrationType {
        REGISTRATION_CLOSED,
        REGISTRATION_OPEN
    }
}
