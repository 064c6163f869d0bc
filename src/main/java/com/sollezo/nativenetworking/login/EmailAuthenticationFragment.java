package com.sollezo.nativenetworking.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.favorites.sync.SyncManager;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingLogoutUtils;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.CancelEmailAuthenticationRequest;
import com.sollezo.nativenetworking.communication.MeRequest;
import com.sollezo.nativenetworking.list.AttendeesSyncManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegTextView;

import org.json.JSONObject;

/**
 * Waits for the attendee to verify the e-mail address of a new account: the attendee API sent a
 * link to it, and until the link is opened the API answers the profile request with 403
 * "email_not_verified". The profile is asked for again on every resume (also when the app is
 * opened through the link's "email_verification_successful" meglink) and on "check"; once it
 * arrives the login is finished like any other and the redirect meglink opens.
 *
 * Cancel drops the pending registration on the API (DELETE auth/email_delete), logs out and goes
 * back to the start of the registration, for another address.
 */
public class EmailAuthenticationFragment extends NetworkingBaseFragment implements View.OnClickListener {

    /**
     * The redirect link is kept in the arguments so it survives fragment recreation.
     */
    public static EmailAuthenticationFragment newInstance(Meglink redirectMeglink) {
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_MEGLINK, redirectMeglink);

        EmailAuthenticationFragment fragment = new EmailAuthenticationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private View rootView;

    private MegTextView promptText;
    private MegTextView emailText;
    private MegTextView validationMessage;
    private MegButton checkButton;
    private MegButton cancelButton;

    private Meglink redirectMeglink;
    // A check the attendee asked for is answered on screen; the one on resume is silent.
    private boolean checkRequestedByUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), R.layout.nn_email_authentication_fragment, null);

        if (getArguments() != null) {
            redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);
        }

        promptText = (MegTextView) rootView.findViewById(R.id.txtVwEmailVerificationPrompt);
        emailText = (MegTextView) rootView.findViewById(R.id.txtVwEmailVerificationAddress);
        validationMessage = (MegTextView) rootView.findViewById(R.id.txtVwEmailVerificationValidationMessage);
        checkButton = (MegButton) rootView.findViewById(R.id.btnCheckEmailVerification);
        cancelButton = (MegButton) rootView.findViewById(R.id.btnCancelEmailVerification);

        checkButton.setTextColor(getResources().getColor(R.color.button_text));
        checkButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        checkButton.setOnClickListener(this);
        cancelButton.setTextColor(ColorUtils.getPrimaryColor());
        cancelButton.setOnClickListener(this);

        promptText.setText(LocalizationManager.getString("label_email_verification"));
        emailText.setText(NetworkingManager.getInstance(getActivity()).getLoggedAttendeeAuthenticationEmail());
        checkButton.setText(LocalizationManager.getString("button_label_check_email_verification"));
        cancelButton.setText(LocalizationManager.getString("button_label_cancel_email_verification"));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity)
                || AppConfigurationProvider.isAppLevelLoginEnabled());

        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        checkRequestedByUser = false;
        requestVerificationState();
    }

    @Override
    public void onClick(View view) {
        if (view == checkButton) {
            checkRequestedByUser = true;
            validationMessage.setVisibility(View.GONE);
            showProgressDialog();
            requestVerificationState();

        } else if (view == cancelButton) {
            showProgressDialog();
            cancelEmailAuthentication();
        }
    }

    /**
     * The profile request answers whether the address is verified.
     */
    private void requestVerificationState() {
        if (getVolleyNetworkQueue() == null) {
            return;
        }

        MeRequest meRequest = MeRequest.newRequest(getActivity(), false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onVerified(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onNotVerified(error);
            }
        });

        getVolleyNetworkQueue().sendJSONRequest(meRequest);
    }

    private void onVerified(JSONObject response) {
        dismissProgressDialog();

        if (getActivity() == null) {
            return;
        }

        // The profile request stored the attendee and marked the e-mail as verified.
        onResponse(response);
        finishAuthentication(getActivity());
    }

    /**
     * Still unverified: the base class keeps this screen (it only reopens it from other screens).
     * Any other failure goes through the base class's HTTP error handling.
     */
    private void onNotVerified(VolleyError error) {
        dismissProgressDialog();

        if (getActivity() == null) {
            return;
        }

        onErrorResponse(error);

        if (checkRequestedByUser && isEmailNotVerifiedError(error)) {
            validationMessage.setText(LocalizationManager.getString("validation_message_email_not_verified"));
            validationMessage.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isEmailNotVerifiedError(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.statusCode != 403 || error.networkResponse.data == null) {
            return false;
        }
        try {
            return "email_not_verified".equals(new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("code"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * As after any login: sync, push registration, then the redirect meglink (or the own profile
     * when the redirect is only this verification's own link).
     */
    private void finishAuthentication(Activity activity) {
        FragmentUtils.clearFragmentBackStack(activity);

        AttendeesSyncManager.getInstance(activity).sync();
        SyncManager.getInstance(activity).startSync(false);

        NetworkingManager.getInstance(activity).registerDeviceToNetworking();

        if (AppConfigurationProvider.isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(activity);
            return;
        }

        Meglink redirect = redirectMeglink != null ? redirectMeglink : getRedirectMeglink();
        if (redirect == null || TextUtils.isEmpty(redirect.getLink())
                || redirect.getLink().contains("email_verification_successful")
                || redirect.getLink().contains("email_authentication")) {
            NetworkingFragmentUtils.openMyProfileScreen(activity);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("MEGLINK_BUNDLE", redirect);
        bundle.putParcelable("REDIRECT_MEGLINK", redirect);
        FragmentLauncher.handleMeglink(activity, bundle);
    }

    private void cancelEmailAuthentication() {
        if (getVolleyNetworkQueue() == null) {
            return;
        }

        CancelEmailAuthenticationRequest request = CancelEmailAuthenticationRequest.newRequest(getActivity(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onEmailAuthenticationCancelled();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
                EmailAuthenticationFragment.this.onErrorResponse(error);
            }
        });

        getVolleyNetworkQueue().sendJSONRequest(request);
    }

    private void onEmailAuthenticationCancelled() {
        dismissProgressDialog();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Meglink redirect = redirectMeglink != null ? redirectMeglink : getRedirectMeglink();

        NetworkingLogoutUtils.logoutUser(activity);

        if (!AppConfigurationProvider.isAppLevelLoginEnabled()) {
            NetworkingFragmentUtils.openAccessCodeScreen(activity, redirect, false);
        }
    }
}
