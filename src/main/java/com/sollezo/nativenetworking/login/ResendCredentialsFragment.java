/*
 * Lets the user ask for an access code or a password to be resent to an email address. newInstance
 * records the request type, and onCreateView restores it if needed, then binds, configures and
 * fills the views. The field's TextWatcher enables the button only for a valid address while
 * internet is active. A click shows a non-cancelable loading dialog and hands the trimmed address
 * to NetworkingManager. The outcome arrives later as a broadcast event on the main thread: it
 * closes the dialog and then shows success and leaves the screen, marks the address as unknown, or
 * reports failure.
 */
package com.sollezo.nativenetworking.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.constants.NetworkingConstants.NetworkResult;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.BaseFragment;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkStateManager.NetworkState;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own TextWatcher for the email field and its own click listener for the resend
 * button, so both are wired to this instance in configureViews.
 */
public class ResendCredentialsFragment extends BaseFragment implements TextWatcher, View.OnClickListener {

    /**
     * type and initialText are stored in fields and also in the arguments Bundle, so they survive
     * recreation of the fragment.
     */
    public static ResendCredentialsFragment newInstance(ResendCredentialsType type, String title) {

        ResendCredentialsFragment fragment = new ResendCredentialsFragment();
        fragment.type = type;
        fragment.initialText = title;
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView.
        args.putSerializable("type", type);
        args.putString("initialText", title);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Selects which NetworkingManager task runs on click, the prompt colour, and which localized
     * prompt and button texts are shown.
     */
    public static enum ResendCredentialsType {
        ACCESS_CODE,
        PASSWORD;
    }

    /**
     * Assigned once per onCreateView; bindViews looks up every child view through it.
     */
    private View rootView;

    private ResendCredentialsType type;
    private String initialText;

    private MegTextView promptText;

    private MegEditText emailOrUsernameField;
    private MegTextInputLayout emailOrUsernameLayout;

    private MegButton resendButton;
    private LinearLayout notConnectedLayout;
    private TextView notConnectedText;
    /**
     * Built in bindViews as non-cancelable, shown on click, and dismissed only when a
     * *_RESEND_FINISHED event arrives.
     */
    private MegProcessDialog processDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the returned view is what the fragment framework attaches to
        // the container.
        rootView = View.inflate(getActivity(), R.layout.nn_resend_credentials_fragment, null);

        // Order matters. configureViews and populateTexts use the views bindViews assigns, and
        // both branch on type, so type is restored from the arguments first when needed.
        if (type == null && getArguments() != null) {
            // A fragment recreated by the system through its no-argument constructor has null
            // fields but keeps its arguments, so a null type is the signal to read both values
            // back.
            type = (ResendCredentialsType) getArguments().getSerializable("type");
            initialText = getArguments().getString("initialText");
        }
        bindViews();
        configureViews();
        populateTexts();

        return rootView;
    }

    /*
    ============================================================================================================
    BaseFragment callbacks
    ============================================================================================================
    */

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        // The title is a localization key resolved through LocalizationManager, and it is applied
        // only when non-empty and app-level login is off.
        if (!(TextUtils.isEmpty(getTitle())) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // The banner is re-derived from the current state on every resume so it matches the
        // network when the screen returns; the button state is left as it was.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
        } else {
            notConnectedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {

        // Uses the field's window token to close the soft keyboard before the fragment pauses.
        hideKeyBoard(emailOrUsernameField.getWindowToken());

        super.onPause();
    }

    /**
     * TextWatcher interface method
     */
    @Override
    public void afterTextChanged(Editable s) {

        // Defensive guards; the watcher is registered in configureViews, after bindViews has
        // assigned the field.
        if (emailOrUsernameField == null) return;
        if (emailOrUsernameField.getText() == null) return;

        // An empty field clears the error instead of flagging it, and disables the button.
        if (emailOrUsernameField.getText().toString().length() == 0) {

            hideEmailError();
            disableSubmit();

        } else if (NetworkingUtils.isEmailValid(emailOrUsernameField.getText().toString())
                   && NetworkUtils.isInternetActivated(getActivity())) {

            enableSubmit();
            hideEmailError();

        } else {
            showInvalidEmailError();
            disableSubmit();
        }
    }

    /**
     * Message bus subscription
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent message) {
        // The base handling runs first for every event, including ones this screen ignores.
        super.handleBroadcastEvent(message);

        if (message == null) return;

        BroadcastEventAction action = message.getBroadcastEventAction();
        if (action == null) return;

        if (action == BroadcastEventAction.ACCESS_CODE_RESEND_FINISHED) {

            // The dialog is dismissed before the bundle check, so it closes even when the event
            // carries no result.
            if (processDialog != null) processDialog.dismissLoadingDialog();

            Bundle bundle = message.getBundle();
            if (bundle == null) return;

            // The result is expected as a NetworkResult stored under "BROADCAST_PARAM".
            NetworkResult networkResult = (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
            switch (networkResult) {

                case Succeeded:
                    showAccessCodeSuccess();
                    // After the toast, the fragment on top of the stack (this one) is removed,
                    // returning to the previous screen.
                    FragmentUtils.removeLastFragmentFromStack(getActivity());
                    break;
                case EmailNotFound:
                    // An unknown address reuses the invalid-email message on the field layout;
                    // results not listed here only close the dialog.
                    showInvalidEmailError();
                    break;
                case RequestFailed:
                    showRequestFailed();
                    break;
                default:
                    break;
            }

        } else if (action == BroadcastEventAction.PASSWORD_RESEND_FINISHED) {

            // Same handling as the access code branch; only the success toast differs.
            if (processDialog != null) processDialog.dismissLoadingDialog();

            Bundle bundle = message.getBundle();
            if (bundle == null) return;

            NetworkResult networkResult = (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
            switch (networkResult) {

                case Succeeded:
                    showPasswordSuccess();
                    FragmentUtils.removeLastFragmentFromStack(getActivity());
                    break;
                case EmailNotFound:
                    showInvalidEmailError();
                    break;
                case RequestFailed:
                    showRequestFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /*
    ============================================================================================================
    Click listeners
    ============================================================================================================
    */

    /**
     * OnClickListener interface method
     */
    @Override
    public void onClick(View view) {

        // The keyboard is hidden for any click, before the clicked view is checked.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailOrUsernameField.getWindowToken(), 0);

        if (view == resendButton) {

            // The non-cancelable dialog blocks further input until a finish event dismisses it,
            // and any stale field error is cleared before sending.
            processDialog.showLoadingDialog();
            hideEmailError();
            if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
                requestAccessCode();
            } else if (type.equals(ResendCredentialsType.PASSWORD)) {
                requestPassword();
            }
        }

    }

    /*
    ============================================================================================================
    Helper methods
    ============================================================================================================
    */

    private void bindViews() {

        // Each cast assumes the layout's view types; notConnectedText is looked up inside
        // notConnectedLayout rather than the root.
        promptText = (MegTextView) rootView.findViewById(R.id.txtVwEnterEmailPrompt);

        emailOrUsernameField = (MegEditText) rootView.findViewById(R.id.edtTxtEmailOrUsername);
        emailOrUsernameLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtEmailOrUsernameLayout);

        resendButton = (MegButton) rootView.findViewById(R.id.btnResendCredentials);
        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        notConnectedText = (TextView) notConnectedLayout.findViewById(R.id.txt_not_connected);

        // A new dialog is created on each view creation, tied to the current activity.
        processDialog = new MegProcessDialog(getActivity());
        processDialog.setLoadingDialogCancelable(false);
    }

    private void configureViews() {

        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            promptText.setTextColor(getResources().getColor(R.color.enter_access_code_prompt_text));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            promptText.setTextColor(getResources().getColor(R.color.enter_password_prompt_text));
        }

        emailOrUsernameField.setTextColor(getResources().getColor(R.color.input_field_text));
        // Input is capped at 50 characters.
        emailOrUsernameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // Registering this fragment here is what makes afterTextChanged drive validation.
        emailOrUsernameField.addTextChangedListener(this);
        emailOrUsernameField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                                          InputType.TYPE_CLASS_TEXT);

        resendButton.setTextColor(getResources().getColor(R.color.button_text));

        // The button starts disabled; afterTextChanged and handledNetworkStateChange are the only
        // places that enable it.
        disableSubmit();

        resendButton.setOnClickListener(this);

        // The background selector is built from the app's primary colour.
        resendButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
    }

    private void populateTexts() {

        // Each visible text comes from a LocalizationManager key picked by type.
        if (type.equals(ResendCredentialsType.ACCESS_CODE)) {
            promptText.setText(LocalizationManager.getString("label_enter_access_code_resend"));
            resendButton.setText(LocalizationManager.getString("button_label_submit_access_code_resend"));
        } else if (type.equals(ResendCredentialsType.PASSWORD)) {
            promptText.setText(LocalizationManager.getString("label_enter_password_resend"));
            resendButton.setText(LocalizationManager.getString("button_label_submit_password_resend"));
        }

        emailOrUsernameLayout.setHint(LocalizationManager.getString("input_field_hint_email"));
        notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
    }

    private void showInvalidEmailError() {
        // Sets the error message on the layout; hideEmailError switches the error off without
        // touching the typed text.
        emailOrUsernameLayout.setError(LocalizationManager.getString("validation_message_invalid_email"));
    }

    private void showAccessCodeSuccess() {
        Toast.makeText(getActivity(), LocalizationManager.getString("request_access_code_success"), Toast.LENGTH_LONG).show();
    }

    private void showPasswordSuccess() {
        Toast.makeText(getActivity(), LocalizationManager.getString("request_password_success"), Toast.LENGTH_LONG).show();
    }

    private void showRequestFailed() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
    }

    private void hideEmailError() {
        emailOrUsernameLayout.setErrorEnabled(false);
    }

    private void enableSubmit() {
        resendButton.setEnabled(true);
    }

    private void disableSubmit() {
        resendButton.setEnabled(false);
    }

    private void requestAccessCode() {
        // The address is trimmed before sending, while validation ran on the untrimmed text.
        String email = emailOrUsernameField.getText().toString().trim();
        NetworkingManager.getInstance(getActivity()).performRequestAccessCodeTask(email);
    }

    private void requestPassword() {
        String email = emailOrUsernameField.getText().toString().trim();
        NetworkingManager.getInstance(getActivity()).performRequestPasswordTask(email);
    }

    /*
    ============================================================================================================
    Networking state change
    ============================================================================================================
    */

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        NetworkState networkState = NetworkStateManager.getInstance().getCurrentNetworkState();

        // Online hides the banner and recomputes the button from email validity alone, while
        // Offline shows the banner and disables the button; any other state leaves both unchanged.
        if (networkState == NetworkState.Online) {

            notConnectedLayout.setVisibility(View.GONE);

            if (NetworkingUtils.isEmailValid(emailOrUsernameField.getText().toString())) enableSubmit();
            else disableSubmit();

        } else if (networkState == NetworkState.Offline) {

            notConnectedLayout.setVisibility(View.VISIBLE);
            disableSubmit();
        }
    }

    /*
    ============================================================================================================
    Unused interface methods
    ============================================================================================================
    */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Required by TextWatcher; validation uses only afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
