/*
 * Base fragment for networking screens that shows an offline banner and a progress dialog, turns
 * failed requests into redirects to the login, access-code, email-verification or opt-out screens,
 * and reacts to sign-up and login result events. A successful authentication event runs through
 * handleAuthenticationEvent, then requestMeProfile, onMeProfileReceived and finishAuthentication.
 * Any failed request, including the profile request, runs through onErrorResponse and
 * handleHttpError. Session token and authentication flags live in the NetworkingManager singleton,
 * which these methods read and reset. The progress dialog is created in onViewCreated, so calls to
 * show or dismiss it before then do nothing.
 */
package com.sollezo.nativenetworking;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.communication.AttendeeDetailsUpdateTask;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.database.Attendee;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.sollezo.nativenetworking.login.EmailAuthenticationFragment;
import com.sollezo.nativenetworking.login.OptInFragment;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.MainUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegProcessDialog;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.net.URLDecoder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@Instrumented
public abstract class NetworkingBaseFragment extends BaseFragment {

    /**
     * Key string under which a parent tab value is passed; nothing in this class reads it.
     */
    public static String PARENT_TAB = "PARENT_TAB";
    /**
     * Holds the same text as the "REDIRECT_MEGLINK" bundle key written in finishAuthentication.
     */
    public static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    /**
     * Created once in onViewCreated and kept across later view recreations, because it is only
     * built while still null.
     */
    MegProcessDialog progressDialog;
    /**
     * Set only in onViewCreated; handleNetworkStateChange looks the layout up again from the
     * current view instead of using this field.
     */
    View notConnectedLayout;
    /**
     * The last attendee update task started, kept so that only one runs at a time.
     */
    AttendeeDetailsUpdateTask attendeeDetailsUpdateTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner starts visible for every state other than Online, not only for an explicit
        // offline state.
        boolean isOnline = (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online ? true : false);

        notConnectedLayout = view.findViewById(R.id.layout_not_connected);
        // Layouts without the banner skip this block, but a layout that has the banner must also
        // contain the text view, which is cast and used without a null check.
        if (notConnectedLayout != null) {
            notConnectedLayout.setVisibility(isOnline ? View.GONE : View.VISIBLE);

            TextView txtNotConnected = (TextView) view.findViewById(R.id.txt_not_connected);
            txtNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
        }

        // The dialog can be cancelled by the user, so later show and dismiss calls check its
        // current state rather than assuming it.
        if (progressDialog == null) {
            progressDialog = new MegProcessDialog(getActivity());
            progressDialog.setLoadingDialogCancelable(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each time the menu is built, a missing or empty session token logs the user out and
        // redirects to login.
        checkSessionTokenExists();
    }

    @Override
    public void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);

        // Network changes can arrive after the view is destroyed, so a missing view or a layout
        // without the banner ends the method quietly.
        if (getView() == null) {
            return;
        }
        View notConnectedLayout = getView().findViewById(R.id.layout_not_connected);
        if (notConnectedLayout == null) {
            return;
        }

        notConnectedLayout.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResponse(Object response) {
        super.onResponse(response);

        // Every successful response, including the profile response in onMeProfileReceived, tells
        // listeners the networking status may have changed.
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.NETWORKING_STATUS_CHANGED);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        // With a status code, the code decides the redirect. Any exception thrown while doing so
        // is printed and swallowed, so one bad error response cannot crash the screen.
        if (error.networkResponse != null) {
            try {
                handleHttpError(error.networkResponse, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // an unauthorized response without a status code surfaces only through this message
            if (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("No authentication challenges found")) {
                redirectToLogin();
            } else {
                // Other errors with no status code, such as a timeout, do not redirect by
                // themselves; they only force a login when the stored token is already gone.
                checkSessionTokenExists();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        super.handleBroadcastEvent(event);

        // Runs on the main thread through EventBus, so the dialog and toasts can be touched
        // directly.
        if (event == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction broadcastEventType = event.getBroadcastEventAction();
        if (broadcastEventType == null) {
            return;
        }

        switch (broadcastEventType) {
            // A failed sign-up or login closes the progress dialog and shows a short toast. Every
            // other event type goes on to handleAuthenticationEvent, which ignores events carrying
            // no result.
            case SIGN_UP_LOGIN_FAILED:
                dismissProgressDialog();
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_SHORT).show();
                break;

            default:
                handleAuthenticationEvent(event);
                break;
        }
    }

    private void handleHttpError(NetworkResponse networkResponse, VolleyError error) {

        // If the body is not JSON or has no "code" field, errorCode stays null or empty and only
        // the error message text can pick a specific branch.
        String errorCode = null;
        try {
            errorCode = JSONObjectInstrumentation.init(new String(networkResponse.data)).optString("code");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A 403 opens one of the specialized screens. For example, a body
        // {"code":"attendee_opted_out"} opens the opt-out screen, while a 403 with an unknown code
        // and message logs out and opens the access-code screen. Status codes other than 401 and
        // 403 cause no redirect.
        if (networkResponse.statusCode == 403) {

            // the error is identified either by the "code" field of the body or by the error message
            if ("email_not_verified".equals(errorCode) || (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("Email Not Verified"))) {
                redirectToEmailAuthentication();

            } else if ("email_verification_expired".equals(errorCode) || (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("Email Verification Link Expired"))) {
                redirectToAccessCodeScreenWithLink();

            } else if ("attendee_opted_out".equals(errorCode) || (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("Attendee has opted out of networking"))) {
                redirectToOptOutScreen();

            } else if ("no_networking_access".equals(errorCode) || (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("No access to closed networking."))) {
                retryAccessCodeAuthentication();

            } else {
                redirectToAccessCodeScreen();
            }

        } else if (networkResponse.statusCode == 401) {
            redirectToLogin();
        }

        // Sent for every status code, whether or not a redirect happened.
        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.NETWORKING_STATUS_CHANGED);
    }

    /**
     * Public so subclasses can trigger the check themselves; an empty token is treated the same as
     * a missing one.
     */
    public void checkSessionTokenExists() {

        String sessionToken = NetworkingManager.getInstance(getActivity()).getSessionToken();
        if (TextUtils.isEmpty(sessionToken)) {
            redirectToLogin();
        }
    }

    public void sendAttendeeDetailsUpdateToServer(Attendee attendee, File profileImage, boolean querySponsorIdForId, boolean showMessage) {

        // A second call while the previous task is pending or running returns at once, without
        // showing the dialog and without queuing the update.
        boolean networkTaskAvailable = (attendeeDetailsUpdateTask == null || attendeeDetailsUpdateTask.getStatus() == AsyncTask.Status.FINISHED);
        if (!networkTaskAvailable) {
            return;
        }

        // The dialog is shown before the task starts; nothing in this class dismisses it when the
        // task ends.
        showProgressDialog();

        attendeeDetailsUpdateTask = new AttendeeDetailsUpdateTask(getActivity(), attendee, profileImage, querySponsorIdForId, showMessage);

        Void[] params = new Void[0];
        // When the task is an AsyncTask it is started through the New Relic instrumentation helper
        // so it is traced; otherwise it is started directly.
        if (!(attendeeDetailsUpdateTask instanceof AsyncTask)) {
            attendeeDetailsUpdateTask.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) attendeeDetailsUpdateTask, params);
        }
    }

    /**
     * Does nothing before onViewCreated has created the dialog, and does nothing if it is already
     * showing, so repeated calls never stack dialogs.
     */
    public void showProgressDialog() {

        if (progressDialog == null) {
            return;
        }

        if (progressDialog.isLoadingDialogShowing()) {
            return;
        }

        progressDialog.showLoadingDialog();
    }

    /**
     * Safe to call repeatedly; the dismiss happens only while the dialog is actually showing.
     */
    public void dismissProgressDialog() {

        if (progressDialog == null) {
            return;
        }

        if (!progressDialog.isLoadingDialogShowing()) {
            return;
        }

        progressDialog.dismissLoadingDialog();
    }

    /**
     * Logs out before redirecting, so the stored session is gone whichever branch runs. With
     * app-level login the whole app restarts instead of opening a networking screen.
     */
    private void redirectToLogin() {

        NetworkingLogoutUtils.logoutUser(getActivity());

        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            MainUtils.restartApplication(getActivity());

        } else {

            Meglink redirectMeglink;
            // A redirect meglink with an empty link counts as missing, so the user lands on the
            // attendee collection after logging in.
            if (getRedirectMeglink() != null && !TextUtils.isEmpty(getRedirectMeglink().getLink())) {
                redirectMeglink = getRedirectMeglink();
            } else {
                redirectMeglink = new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
            }
            NetworkingFragmentUtils.openLoginScreen(getActivity(), redirectMeglink);
        }
    }

    /**
     * Unlike redirectToAccessCodeScreenWithLink, this always returns to the attendee collection
     * and ignores any redirect meglink.
     */
    private void redirectToAccessCodeScreen() {

        NetworkingLogoutUtils.logoutUser(getActivity());

        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            MainUtils.restartApplication(getActivity());

        } else {
            NetworkingFragmentUtils.openAccessCodeScreen(getActivity(), new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION), false);
        }
    }

    private void redirectToAccessCodeScreenWithLink() {

        NetworkingLogoutUtils.logoutUser(getActivity());

        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            MainUtils.restartApplication(getActivity());

        } else {

            Meglink redirectMeglink;
            if (getRedirectMeglink() != null && !TextUtils.isEmpty(getRedirectMeglink().getLink())) {
                redirectMeglink = getRedirectMeglink();
            } else {
                redirectMeglink = new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
            }
            NetworkingFragmentUtils.openAccessCodeScreen(getActivity(), redirectMeglink, false);
        }
    }

    private void redirectToEmailAuthentication() {

        // The email-verified flag is cleared even when the screen below is not opened, so later
        // checks see the attendee as unverified.
        NetworkingManager.getInstance(getActivity()).setAttendeeEmailAuthenticatedSuccessfully(false);

        Fragment fragment = FragmentUtils.getLastFragmentFromStack(getActivity());
        boolean isNetworkingFragment = NetworkingFragmentUtils.isNetworkingFragment(fragment);
        boolean isEmailAuthentication = fragment instanceof EmailAuthenticationFragment;

        // Opens the screen only when a networking fragment is on top and it is not already the
        // email screen, so repeated 403 responses do not stack copies of it.
        if (isNetworkingFragment && !isEmailAuthentication) {

            FragmentUtils.clearFragmentBackStack(getActivity());

            NetworkingFragmentUtils.openEmailAuthenticationScreen(getActivity(), new Meglink("meglink://networking/my_profile"));
        }
    }

    private void redirectToOptOutScreen() {

        // The opted-out flag is stored whether or not the screen opens.
        NetworkingManager.getInstance(getActivity()).setLoggedAttendeeOptedOut(true);

        Fragment fragment = FragmentUtils.getLastFragmentFromStack(getActivity());

        boolean isNetworkingFragment = NetworkingFragmentUtils.isNetworkingFragment(fragment);
        boolean isOptInFragment = fragment instanceof OptInFragment;

        // The null check on the redirect meglink runs before displayOptOutScreen, so that call
        // never gets a null meglink. The manager decides from the link whether this target needs
        // the opt-out screen.
        if (isNetworkingFragment && !isOptInFragment && getRedirectMeglink() != null && NetworkingManager.getInstance(getActivity()).displayOptOutScreen(getRedirectMeglink().getLink())) {

            FragmentUtils.clearFragmentBackStack(getActivity());

            NetworkingFragmentUtils.openOptOutScreen(getActivity(), getRedirectMeglink());
        }
    }

    private void retryAccessCodeAuthentication() {

        // Marks access-code authentication as failed so the user must enter the code again.
        NetworkingManager.getInstance(getActivity()).setAccessCodeAuthenticationSuccessful(false);

        Fragment fragment = FragmentUtils.getLastFragmentFromStack(getActivity());
        boolean isNetworkingFragment = NetworkingFragmentUtils.isNetworkingFragment(fragment);
        boolean isAccessCodeAuthentication = fragment instanceof AccessCodeAuthenticationFragment;

        if (isNetworkingFragment && !isAccessCodeAuthentication) {

            // Removes only the top fragment, unlike the other redirects, which clear the whole
            // back stack. This keeps the screens below it.
            FragmentUtils.removeLastFragmentFromStack(getActivity());

            Meglink redirectMeglink;
            // Order of preference for the target: a non-empty redirect meglink, then this
            // fragment's own meglink, then the attendee collection.
            if (getMegLink() != null && !TextUtils.isEmpty(getMegLink().getLink())) {
                redirectMeglink = getMegLink();
            } else {
                redirectMeglink = new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
            }

            if (getRedirectMeglink() != null && !TextUtils.isEmpty(getRedirectMeglink().getLink())) {
                redirectMeglink = getRedirectMeglink();
            }

            NetworkingFragmentUtils.openAccessCodeScreen(getActivity(), redirectMeglink, true);
        }
    }

    /**
     * True when any of the four stored in-progress flags is set, meaning the user left the app for
     * an external sign-in that has not been finished yet.
     */
    public boolean isSocialAuthorizationProcess() {

        boolean isXingAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS");
        boolean isLinkedinAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS");
        boolean isFacebookAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS");
        boolean isSollezoAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS");

        boolean isSocialAuthorizationProcess = (isXingAuthorizing || isLinkedinAuthorizing || isFacebookAuthorizing || isSollezoAuthorizing);

        return isSocialAuthorizationProcess;
    }

    public void handleSocialAuthorizationProcess(NetworkingManager.NetworkingAuthenticationType authenticationType) {

        boolean isSocialAuthorizationProcess = isSocialAuthorizationProcess();
        if (!isSocialAuthorizationProcess) {
            return;
        }

        // The flags are read again here. More than one may be set at once, and then each set flag
        // starts its own completion call below.
        boolean isXingAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS");
        boolean isLinkedinAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS");
        boolean isFacebookAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS");
        boolean isSollezoAuthorizing = NetworkingManager.getInstance(getActivity()).isAuthorizingWithSocial(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS");

        // Without meglink parameters there is no callback data to finish the sign-in with. The
        // flags are cleared, so the process ends, but only when app-level login is off; with it on
        // they stay set.
        if (getMegLinkParameters() == null) {

            if (isXingAuthorizing && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
                NetworkingManager.getInstance(getActivity()).setSocialAuthorizationInProgress(getActivity(), "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
            }
            if (isLinkedinAuthorizing && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
                NetworkingManager.getInstance(getActivity()).setSocialAuthorizationInProgress(getActivity(), "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false);
            }
            if (isFacebookAuthorizing && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
                NetworkingManager.getInstance(getActivity()).setSocialAuthorizationInProgress(getActivity(), "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", false);
            }
            if (isSollezoAuthorizing && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
                NetworkingManager.getInstance(getActivity()).setSocialAuthorizationInProgress(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", false);
            }

            return;
        }

        if (isXingAuthorizing) {
            NetworkingManager.getInstance(getActivity()).completeXingLogin(getActivity(), getMegLink(), authenticationType);
        }
        if (isLinkedinAuthorizing) {
            NetworkingManager.getInstance(getActivity()).signUpOrLoginWithSocial(getActivity(), getMegLink(), authenticationType, NetworkingManager.NetworkingAuthenticationService.LINKEDIN);
        }
        if (isFacebookAuthorizing) {
            NetworkingManager.getInstance(getActivity()).signUpOrLoginWithSocial(getActivity(), getMegLink(), authenticationType, NetworkingManager.NetworkingAuthenticationService.FACEBOOK);
        }
        if (isSollezoAuthorizing) {
            NetworkingManager.getInstance(getActivity()).signUpOrLoginWithSocial(getActivity(), getMegLink(), authenticationType, NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
        }
    }

    private void handleAuthenticationEvent(BroadcastEvent event) {

        if (event == null) {
            return;
        }

        BroadcastEvent.BroadcastEventAction broadcastEventType = event.getBroadcastEventAction();
        if (broadcastEventType == null) {
            return;
        }

        // The event's first payload must be a NetworkResult and its second payload an optional
        // server error text. Events with no result are ignored.
        NetworkingConstants.NetworkResult networkResult = (NetworkingConstants.NetworkResult) event.getMessage();
        if (networkResult == null) {
            return;
        }

        String errorMessage = (String) event.getSecondMessage();
        // Each flag compares against the single event type, so at most one of them is true for a
        // given event.
        boolean isClosedEmailSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.CLOSED_SIGN_UP_WITH_EMAIL_AND_PASSWORD);
        boolean isOpenEmailSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.OPEN_SIGN_UP_WITH_EMAIL_AND_PASSWORD);
        boolean isXingSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_XING);
        boolean isLinkedinSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_LINKEDIN);
        boolean isFacebookSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_FACEBOOK);
        boolean isSollezoSignUp = (broadcastEventType == BroadcastEvent.BroadcastEventAction.SIGN_UP_WITH_SOLLEZO);
        boolean isEmailLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.LOGIN_WITH_EMAIL_AND_PASSWORD);
        boolean isGlobitLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.GLOBIT_LOGIN);
        boolean isXingLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.LOGIN_WITH_XING);
        boolean isLinkedinLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.LOGIN_WITH_LINKEDIN);
        boolean isFacebookLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.LOGIN_WITH_FACEBOOK);
        boolean isSollezoLogin = (broadcastEventType == BroadcastEvent.BroadcastEventAction.LOGIN_WITH_SOLLEZO);
        boolean isDynamicSollezo = (broadcastEventType == BroadcastEvent.BroadcastEventAction.DYNAMIC_WITH_SOLLEZO);

        switch (networkResult) {

            case Invalid:
                // A rejected sign-up clears the session token and the access-code flag, and email
                // sign-ups also forget the stored email, before reopening the access-code screen
                // with the redirect meglink. DYNAMIC_WITH_SOLLEZO falls through every branch here
                // and gets no handling.
                if (isClosedEmailSignUp || isOpenEmailSignUp || isXingSignUp || isLinkedinSignUp || isFacebookSignUp || isSollezoSignUp) {
                    if (isClosedEmailSignUp || isOpenEmailSignUp) {
                        NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(null);
                    }
                    NetworkingManager.getInstance(getActivity()).setSessionToken(null);
                    NetworkingManager.getInstance(getActivity()).setAccessCodeAuthenticationSuccessful(false);

                    NetworkingFragmentUtils.openAccessCodeScreen(getActivity(), getRedirectMeglink(), false);

                } else if (isEmailLogin || isGlobitLogin) {
                    displayLoginFailedValidationMessage(errorMessage, NetworkingManager.NetworkingAuthenticationService.EMAIL);

                } else if (isXingLogin) {
                    displayLoginFailedValidationMessage(errorMessage, NetworkingManager.NetworkingAuthenticationService.XING);

                } else if (isLinkedinLogin) {
                    displayLoginFailedValidationMessage(errorMessage, NetworkingManager.NetworkingAuthenticationService.LINKEDIN);

                } else if (isFacebookLogin) {
                    displayLoginFailedValidationMessage(errorMessage, NetworkingManager.NetworkingAuthenticationService.FACEBOOK);

                } else if (isSollezoLogin) {
                    displayLoginFailedValidationMessage(errorMessage, NetworkingManager.NetworkingAuthenticationService.SOLLEZO);
                }
                break;

            // Account or email conflicts are handled only for the two email sign-up types; every
            // other event type with these results is ignored.
            case AccountTaken:
                if (isClosedEmailSignUp || isOpenEmailSignUp) {
                    displaySignupWithAccountFailedValidationMessage(errorMessage);
                }
                break;

            case EmailTaken:
                if (isClosedEmailSignUp || isOpenEmailSignUp) {
                    NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(null);
                    displaySignupWithEmailPasswordFailedValidationMessage(errorMessage);
                }
                break;

            case Succeeded:
                // The dialog stays up through the profile request and is dismissed in
                // onMeProfileReceived or onMeProfileError.
                showProgressDialog();

                // Stays NONE when the event type matches no branch, and NONE is still stored. For
                // example, LOGIN_WITH_EMAIL_AND_PASSWORD and GLOBIT_LOGIN both store EMAIL.
                NetworkingManager.NetworkingAuthenticationService authenticationService = NetworkingManager.NetworkingAuthenticationService.NONE;

                if (isEmailLogin || isGlobitLogin || isClosedEmailSignUp || isOpenEmailSignUp) {
                    authenticationService = NetworkingManager.NetworkingAuthenticationService.EMAIL;

                } else if (isXingLogin || isXingSignUp) {
                    authenticationService = NetworkingManager.NetworkingAuthenticationService.XING;

                } else if (isLinkedinLogin || isLinkedinSignUp) {
                    authenticationService = NetworkingManager.NetworkingAuthenticationService.LINKEDIN;

                } else if (isFacebookLogin || isFacebookSignUp) {
                    authenticationService = NetworkingManager.NetworkingAuthenticationService.FACEBOOK;

                } else if (isSollezoLogin || isSollezoSignUp || isDynamicSollezo) {
                    authenticationService = NetworkingManager.NetworkingAuthenticationService.SOLLEZO;
                }

                NetworkingManager.getInstance(getActivity()).setNetworkingAuthenticationService(authenticationService);

                boolean signUpProcess = (isClosedEmailSignUp || isOpenEmailSignUp || isXingSignUp || isLinkedinSignUp || isFacebookSignUp || isSollezoSignUp);

                String meglink = event.getMeglink() != null ? event.getMeglink().getLink() : null;
                boolean isMyProfileFragment = false;
                // The comparison ignores case, so a link differing from the edit_profile link only
                // in letter case still routes to the edit-profile screen.
                if (!TextUtils.isEmpty(meglink) && meglink.equalsIgnoreCase("meglink://networking/edit_profile")) {
                    isMyProfileFragment = true;
                }

                // Sign-ups and events whose meglink is the edit_profile link finish on the
                // edit-profile screen. Logins finish on the redirect target. DYNAMIC_WITH_SOLLEZO
                // picks SOLLEZO but does not count as a sign-up.
                requestMeProfile(getRedirectMeglink(), (signUpProcess || isMyProfileFragment));
                break;

            case RequestFailed:
                // Both branches show the same toast; the only extra step is that email sign-ups
                // also forget the stored authentication email. DYNAMIC_WITH_SOLLEZO gets no toast
                // here.
                if (isClosedEmailSignUp || isOpenEmailSignUp || isXingSignUp || isLinkedinSignUp || isFacebookSignUp || isSollezoSignUp) {
                    if (isClosedEmailSignUp || isOpenEmailSignUp) {
                        NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(null);
                    }
                    showRequestFailedToast(errorMessage);

                } else if (isEmailLogin || isGlobitLogin || isXingLogin || isLinkedinLogin || isFacebookLogin || isSollezoLogin) {
                    showRequestFailedToast(errorMessage);
                }
                break;

            default:
                break;
        }
    }

    private void requestMeProfile(Meglink redirectMeglink, boolean isMyProfileFragment) {

        // The listeners capture the target and the screen choice, so the decision made when the
        // event arrived is the one used when the profile arrives.
        MeRequest meRequest = MeRequest.newRequest(getActivity(), false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onMeProfileReceived(redirectMeglink, isMyProfileFragment, response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onMeProfileError(error);
            }
        });

        // When no request queue is available, nothing is sent and neither callback ever runs.
        if (getVolleyNetworkQueue() != null) {
            getVolleyNetworkQueue().sendJSONRequest(meRequest);
        }
    }

    private void onMeProfileReceived(Meglink redirectMeglink, boolean isMyProfileFragment, JSONObject response) {
        // Passing the response to onResponse first broadcasts NETWORKING_STATUS_CHANGED before
        // navigation starts.
        onResponse(response);

        finishAuthentication(redirectMeglink, isMyProfileFragment);

        dismissProgressDialog();
    }

    private void onMeProfileError(VolleyError error) {
        // Passing the error to onErrorResponse means a 401 or 403 on the profile request still
        // triggers the usual login or access-code redirects.
        onErrorResponse(error);

        dismissProgressDialog();
    }

    private void finishAuthentication(Meglink redirectMeglink, boolean isMyProfileFragment) {

        // Clears the back stack first, so the login screens are gone before syncing starts and the
        // next screen opens.
        FragmentUtils.clearFragmentBackStack(getActivity());

        AttendeesSyncManager.getInstance(getActivity()).sync();
        SyncManager.getInstance(getActivity()).startSync(false);

        NetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();

        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());

        } else {
            String redirectMeglinkLink = null;

            try {
                redirectMeglinkLink = URLDecoder.decode(redirectMeglink.getLink(), "UTF-8");
                redirectMeglinkLink = redirectMeglinkLink.replaceAll("%253A", ":").replaceAll("%3A", ":");
                redirectMeglinkLink = redirectMeglinkLink.replaceAll("%252F", "/").replaceAll("%2F", "/");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null redirect meglink, a null link or a decoding failure throws inside the try and
            // leaves the result null, so the user falls back to the profile screen.
            if (redirectMeglinkLink == null) {
                NetworkingFragmentUtils.openMyProfileScreen(getActivity());
                return;
            }

            // The decoded text is written back into the same meglink object, so the caller's
            // instance is changed as well.
            redirectMeglink.setLink(redirectMeglinkLink);

            if (isMyProfileFragment) {
                NetworkingFragmentUtils.openEditProfileScreen(getActivity(), redirectMeglink);

            } else {
                // The same meglink goes under both keys, so the launcher opens it and the opened
                // fragment also sees it as its redirect target.
                Bundle meglinkData = new Bundle();
                meglinkData.putParcelable("MEGLINK_BUNDLE", redirectMeglink);
                meglinkData.putParcelable("REDIRECT_MEGLINK", redirectMeglink);

                FragmentLauncher.handleMeglink(getActivity(), meglinkData);
            }
        }
    }

    /**
     * An empty or null server message is replaced by the generic localized text. Uses a long
     * toast, unlike the short one for SIGN_UP_LOGIN_FAILED.
     */
    private void showRequestFailedToast(String errorMessage) {
        String message = errorMessage;

        if (TextUtils.isEmpty(message)) {
            message = LocalizationManager.getString("error_message_request_failed");
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the localized text for the service when it exists, otherwise the given message. For
     * example, LINKEDIN with no translation gives the key back, so the text becomes null and the
     * method returns message; a null service or NONE also returns message.
     */
    public String displayLoginFailedValidationMessage(String message, NetworkingManager.NetworkingAuthenticationService authenticationService) {

        if (authenticationService == null) {
            return message;
        }

        String validationMessage;

        // a lookup that returns its own key means the text is missing
        switch (authenticationService) {
            case XING:
                validationMessage = LocalizationManager.getString("validation_message_invalid_xing_credentials");
                if ("validation_message_invalid_xing_credentials".equalsIgnoreCase(validationMessage)) {
                    validationMessage = null;
                }
                break;

            case LINKEDIN:
                validationMessage = LocalizationManager.getString("validation_message_invalid_linkedin_credentials");
                if ("validation_message_invalid_linkedin_credentials".equalsIgnoreCase(validationMessage)) {
                    validationMessage = null;
                }
                break;

            case FACEBOOK:
                validationMessage = LocalizationManager.getString("validation_message_invalid_facebook_credentials");
                if ("validation_message_invalid_facebook_credentials".equalsIgnoreCase(validationMessage)) {
                    validationMessage = null;
                }
                break;

            case SOLLEZO:
                validationMessage = LocalizationManager.getString("validation_message_invalid_sollezo_credentials");
                if ("validation_message_invalid_sollezo_credentials".equalsIgnoreCase(validationMessage)) {
                    validationMessage = null;
                }
                break;

            case EMAIL:
                validationMessage = getDefaultCredentialsErrorMessage();
                break;

            default:
                validationMessage = message;
                break;
        }

        if (!TextUtils.isEmpty(validationMessage)) {
            return validationMessage;
        }

        return message;
    }

    private String getDefaultCredentialsErrorMessage() {

        String validationMessage;

        // The key depends on the app type; either way a missing translation becomes null so the
        // caller falls back to the server message.
        if (AppConfigurationProvider.isGlobitApp()) {
            validationMessage = LocalizationManager.getString("validation_message_invalid_globit_credentials");
            if ("validation_message_invalid_globit_credentials".equalsIgnoreCase(validationMessage)) {
                validationMessage = null;
            }

        } else {
            validationMessage = LocalizationManager.getString("validation_message_invalid_credentials");
            if ("validation_message_invalid_credentials".equalsIgnoreCase(validationMessage)) {
                validationMessage = null;
            }
        }

        return validationMessage;
    }

    /**
     * Keeps a non-empty server message; only a null or empty one is replaced by the localized
     * email-taken text.
     */
    public String displaySignupWithEmailPasswordFailedValidationMessage(String message) {

        String validationMessage = message;

        if (TextUtils.isEmpty(validationMessage)) {
            validationMessage = LocalizationManager.getString("validation_message_email_taken");
        }

        return validationMessage;
    }

    /**
     * Same fallback rule as the email variant, using the account-taken text.
     */
    public String displaySignupWithAccountFailedValidationMessage(String message) {

        String validationMessage = message;

        if (TextUtils.isEmpty(validationMessage)) {
            validationMessage = LocalizationManager.getString("validation_message_account_taken");
        }

        return validationMessage;
    }
}
