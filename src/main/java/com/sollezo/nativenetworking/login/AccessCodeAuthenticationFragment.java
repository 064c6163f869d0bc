/*
 * Shows a form for an event access code, keeps the submit button enabled only while the device is
 * online and the trimmed code is non-blank, and passes the code to
 * NetworkingManager.performAccessCodeAuthorization. The result comes back later as a broadcast
 * event on the main thread. handleBroadcastEvent dismisses the progress dialog and either
 * continues registration, shows the invalid-code message or shows a generic failure toast. The
 * redirect is taken from the arguments, then from the base class, then falls back to the attendee
 * collection meglink. A predefined code can arrive before or after the view exists, and both paths
 * write it into the field.
 */
package com.sollezo.nativenetworking.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The access code step: the attendee enters the code of the event's networking (or one sent by
 * e-mail) before signing up. Shown alone for a closed networking, or as the first page of
 * SignUpLoginParentFragment. A logged attendee who lacks access to a closed networking is sent here
 * in retry mode; the code is then checked for the account's session.
 *
 * An accepted code closes this screen (or the pages holding it) and opens the redirect meglink
 * again, which the registration stages now take past the access code.
 */
public class AccessCodeAuthenticationFragment extends NetworkingBaseFragment implements TextWatcher, View.OnClickListener {

    /**
     * Argument key for the closed flag. The flag picks the prompt text and, together with a stored
     * session token, turns on the session-based check.
     */
    private static final String CLOSED_NETWORKING = "CLOSED_NETWORKING";

    /**
     * The redirect and the flag are stored in the arguments, and onCreateView reads them back from
     * there, so both survive fragment recreation.
     */
    public static AccessCodeAuthenticationFragment newInstance(Meglink redirectMeglink, boolean closedNetworking) {
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_MEGLINK, redirectMeglink);
        args.putBoolean(CLOSED_NETWORKING, closedNetworking);

        AccessCodeAuthenticationFragment fragment = new AccessCodeAuthenticationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private View rootView;

    private MegTextView promptText;
    private MegEditText accessCodeField;
    private MegTextInputLayout accessCodeLayout;
    private MegTextView validationMessage;
    private MegButton submitButton;
    private MegButton requestAccessCodeButton;

    private Meglink redirectMeglink;
    /**
     * Stays false when the fragment has no arguments, which gives open-networking behaviour.
     */
    private boolean isClosedNetworking;
    // A code from the link (parameter "access_code"), written into the field once it exists
    private String predefinedAccessCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), R.layout.nn_access_code_fragment, null);

        // Without arguments redirectMeglink stays null, and getRedirect then falls back to the
        // base class redirect or the default meglink.
        if (getArguments() != null) {
            redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);
            isClosedNetworking = getArguments().getBoolean(CLOSED_NETWORKING, false);
        }

        // Order matters: configureViews and populateTexts use the fields that bindViews sets, and
        // configureViews also applies a predefined code that was stored before the view existed.
        bindViews();
        configureViews();
        populateTexts();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer indicator is hidden only when the host is EventsListActivity and app-level
        // login is off.
        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity)
                || AppConfigurationProvider.isAppLevelLoginEnabled());

        // Inside the pages the parent sets the title.
        if (getParentFragment() == null && !TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // The network may have changed while the screen was paused, so the button state is
        // computed again.
        updateSubmitButton();
    }

    @Override
    public void onPause() {
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        super.onPause();
    }

    /**
     * Sets the code to show in the field, as an invitation link carries it.
     */
    public void setPredefinedAccessCode(String predefinedAccessCode) {
        this.predefinedAccessCode = predefinedAccessCode;
        // Before onCreateView the field is null, so only the value is kept and configureViews
        // applies it later. Calling setText fires afterTextChanged, which hides any old message
        // and updates the button.
        if (accessCodeField != null && !TextUtils.isEmpty(predefinedAccessCode)) {
            accessCodeField.setText(predefinedAccessCode);
        }
    }

    /**
     * Nobody is logged in at this step, so a missing session token is no reason to go to login.
     */
    @Override
    public void checkSessionTokenExists() {
    }

    /**
     * The base class sees every event first, and this screen then handles only the access code
     * results.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        super.handleBroadcastEvent(event);

        if (event == null || event.getBroadcastEventAction() == null) {
            return;
        }

        BroadcastEventAction action = event.getBroadcastEventAction();
        if (action != BroadcastEventAction.ACCESS_CODE_AUTHENTICATION_FINISHED
                && action != BroadcastEventAction.ACCESS_CODE_CLOSED_NETWORKING_AUTHENTICATION_FINISHED) {
            return;
        }

        // The dialog is dismissed before the bundle and activity checks, so it does not stay up
        // when the result cannot be shown.
        dismissProgressDialog();

        Bundle bundle = event.getBundle();
        if (bundle == null || getActivity() == null) {
            return;
        }

        // BROADCAST_PARAM holds the NetworkResult. If it is missing, the broadcast is ignored
        // after the dialog has been closed.
        NetworkResult networkResult = (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
        if (networkResult == null) {
            return;
        }

        switch (networkResult) {
            case Succeeded:
                continueRegistration();
                break;
            case Invalid:
                // For an invalid code, BROADCAST_SECOND_PARAM may carry the server's own text.
                showInvalidAccessCode(bundle.getString("BROADCAST_SECOND_PARAM"));
                break;
            // Any other result, such as RequestFailed, shows a toast and leaves the entered code
            // in place for another try.
            default:
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            hideKeyBoard(accessCodeField.getWindowToken());
            validationMessage.setVisibility(View.GONE);
            // The dialog stays up until one of the two access code broadcasts arrives.
            showProgressDialog();

            // In retry mode the code is checked for the logged account.
            String sessionToken = NetworkingManager.getInstance(getActivity()).getSessionToken();
            // For example, a closed networking with a stored token gives true. A closed networking
            // without a token, or any open networking, gives false, and the code is then checked
            // without a session.
            boolean authWithSessionToken = isClosedNetworking && !TextUtils.isEmpty(sessionToken);
            // The code is trimmed, so " ABC " is sent as "ABC". updateSubmitButton uses the same
            // trim to decide whether the button is enabled.
            NetworkingManager.getInstance(getActivity()).performAccessCodeAuthorization(accessCodeField.getText().toString().trim(), authWithSessionToken);

        } else if (view == requestAccessCodeButton) {
            // The resend screen receives the same redirect, so it leads back into the same flow.
            NetworkingFragmentUtils.openAccessCodeResendScreen(getActivity(), getRedirect());
        }
    }

    /**
     * TextWatcher interface method
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Editing the code hides a message left over from an earlier invalid submission.
        validationMessage.setVisibility(View.GONE);
        updateSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void handledNetworkStateChange() {
        // Network changes re-evaluate the button, so the user cannot submit while offline.
        super.handledNetworkStateChange();

        updateSubmitButton();
    }

    /*
    ============================================================================================================
    Helper methods
    ============================================================================================================
    */

    private void bindViews() {
        promptText = (MegTextView) rootView.findViewById(R.id.txtVwEnterAccessCodePrompt);
        accessCodeField = (MegEditText) rootView.findViewById(R.id.edtTxtAccessCode);
        accessCodeLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtAccessCodeLayout);
        validationMessage = (MegTextView) rootView.findViewById(R.id.txtVwAccessCodeValidationMessage);
        submitButton = (MegButton) rootView.findViewById(R.id.btnSubmitAccessCode);
        requestAccessCodeButton = (MegButton) rootView.findViewById(R.id.btnRequestAccessCode);
    }

    private void configureViews() {
        // The length filter is installed before the predefined code is set, so setText also passes
        // through it. A longer predefined code is cut to ACCESS_CODE_MAX_VALUE_LENGTH characters.
        accessCodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.ACCESS_CODE_MAX_VALUE_LENGTH)});
        // The watcher is added before setText, so a predefined code already triggers
        // afterTextChanged and enables the button.
        accessCodeField.addTextChangedListener(this);
        if (!TextUtils.isEmpty(predefinedAccessCode)) {
            accessCodeField.setText(predefinedAccessCode);
        }

        submitButton.setTextColor(getResources().getColor(R.color.button_text));
        submitButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        submitButton.setOnClickListener(this);

        requestAccessCodeButton.setTextColor(ColorUtils.getPrimaryColor());
        requestAccessCodeButton.setOnClickListener(this);

        updateSubmitButton();
    }

    private void populateTexts() {
        promptText.setText(LocalizationManager.getString(isClosedNetworking ? "label_enter_access_code_closed_networking" : "label_enter_access_code"));
        accessCodeLayout.setHint(LocalizationManager.getString("input_field_hint_access_code"));
        submitButton.setText(LocalizationManager.getString("button_label_submit_access_code"));
        requestAccessCodeButton.setText(LocalizationManager.getString("button_label_request_access_code"));
    }

    private void updateSubmitButton() {
        // Null before onCreateView has bound the views, for example when the network state changes
        // early.
        if (submitButton == null || accessCodeField == null) {
            return;
        }
        // Both the tracked state and NetworkUtils must report a connection. If either one reports
        // offline, the button is disabled.
        boolean online = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline
                && NetworkUtils.isInternetActivated(getActivity());
        // For example, "   " trims to length 0 and disables the button, while " 7 " enables it
        // when the device is online.
        submitButton.setEnabled(online && accessCodeField.getText() != null && accessCodeField.getText().toString().trim().length() > 0);
    }

    /**
     * The server's text wins over the generic one.
     */
    private void showInvalidAccessCode(String serverMessage) {
        String message = serverMessage;
        if (TextUtils.isEmpty(message)) {
            message = LocalizationManager.getString("validation_message_invalid_access_code");
        }
        validationMessage.setText(message);
        validationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Never returns null. The argument redirect wins if its link is non-empty, then the base class
     * redirect under the same condition, and otherwise a new attendee collection meglink.
     */
    private Meglink getRedirect() {
        if (redirectMeglink != null && !TextUtils.isEmpty(redirectMeglink.getLink())) {
            return redirectMeglink;
        }
        if (getRedirectMeglink() != null && !TextUtils.isEmpty(getRedirectMeglink().getLink())) {
            return getRedirectMeglink();
        }
        return new Meglink(MeglinkUtils.MEGLINK_ATTENDEE_COLLECTION);
    }

    /**
     * The access code step is done: the screen holding it (these pages, or this screen) leaves the
     * stack, and the redirect meglink is opened again. The registration stages then show sign-up
     * and login, or, for a logged attendee, the screen the redirect names.
     */
    private void continueRegistration() {
        // The activity and the redirect are read before the stack changes, while this fragment is
        // still attached.
        Activity activity = getActivity();
        Meglink redirect = getRedirect();

        // Pops the top stack entry, which is this screen alone or the pages that contain it.
        FragmentUtils.removeLastFragmentFromStack(activity);

        Bundle bundle = new Bundle();
        // The same meglink is passed both as the one to open and as the redirect, so the
        // registration stages keep heading to the same target.
        bundle.putParcelable("MEGLINK_BUNDLE", redirect);
        bundle.putParcelable("REDIRECT_MEGLINK", redirect);
        FragmentLauncher.handleMeglink(activity, bundle);
    }
}
