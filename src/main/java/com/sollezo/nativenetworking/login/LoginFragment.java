/*
 * Builds and drives a login screen that offers social-network buttons and an email-or-username
 * plus password form, each shown or hidden by app configuration flags. onCreateView binds every
 * view, then applies visibility, listeners and colors, then sets localized texts, in that order
 * because the later steps use fields the first one assigns. Text, focus, switch and network
 * callbacks recompute input validity and enable or disable the buttons, which also need an
 * internet connection and, in Globit builds, a checked agreement switch. A click shows a loading
 * dialog and starts either a social login through NetworkingManager or an email login task. The
 * dialog is dismissed and the in-progress preference flag reset on pause or when a broadcast event
 * arrives.
 */
package com.sollezo.nativenetworking.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.EventsListActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.meglinks.Meglink;
import com.sollezo.nativenetworking.NetworkStateManager;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.SignupAndLoginTask;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.utils.NetworkingFragmentUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment displaying option for login like with facebook, linkedin, xing, sollezo or with email
 * password
 */
public class LoginFragment extends NetworkingBaseFragment implements View.OnClickListener,
        TextWatcher, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Root of the inflated layout; every view lookup in the binding step runs against it.
     */
    private View rootView;

    private MegTextView orText;
    private MegTextView registerText;
    private ImageButton xingButton;
    private ImageButton linkedinButton;
    private ImageButton facebookButton;
    private ImageButton sollezoButton;
    private View orLayout;

    private MegTextView loginLabelTop;
    private MegTextView loginLabelBottom;

    private EditText emailOrUsernameInput;

    private MegTextInputLayout emailOrUsernameLayout;

    private EditText passwordInput;

    private MegTextInputLayout passwordLayout;

    private MegTextView loginValidationMessage;
    private MegTextView validationMessageText;

    private MegButton loginButton;

    private MegButton forgotPasswordButton;

    private LinearLayout notConnectedLayout;
    private TextView notConnectedText;

    /**
     * Created during view binding and shown at the start of each login attempt; onPause and
     * handleBroadcastEvent dismiss it.
     */
    private MegProcessDialog loadingDialog;

    /**
     * Most recent email login task, kept so startLogin can refuse to start another until this one
     * reaches FINISHED.
     */
    private SignupAndLoginTask signupAndLoginTask;

    private TextView disclaimerInfo;

    private TextView agreeText;
    /**
     * Agreement switch, wired only in Globit builds; while it is unchecked there, the submit
     * button and the social buttons stay disabled.
     */
    private Switch agreeSwitch;

    /**
     * Redirect link read from the arguments; it may stay null, and is passed unchanged to each
     * social login call and to the password-resend screen.
     */
    private Meglink redirectMeglink;

    /**
     * Stores the redirect link in the fragment's argument bundle, which Android keeps across
     * fragment recreation, so onCreateView can read it back.
     */
    public static LoginFragment newInstance(Meglink redirectMeglink) {
        Bundle args = new Bundle();
        args.putParcelable(REDIRECT_MEGLINK, redirectMeglink);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the container argument is not used.
        rootView = View.inflate(getActivity(), R.layout.nn_login_fragment, null);

        // Without arguments, redirectMeglink stays null.
        if (getArguments() != null) {
            redirectMeglink = getArguments().getParcelable(REDIRECT_MEGLINK);
        }

        // Order matters: the first call assigns the view fields and the next two dereference them,
        // so swapping the calls would throw a NullPointerException.
        redirectToLogin();
        redirectToAccessCodeScreen();
        redirectToAccessCodeScreenWithLink();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer indicator shows unless the host is EventsListActivity with app-level login
        // disabled; inside EventsListActivity with app-level login on, it is still shown.
        configureDrawerIndicatorVisibility(!(getActivity() instanceof EventsListActivity)
                || AppConfigurationProvider.isAppLevelLoginEnabled());
        // The title is replaced only when a title key exists and app-level login is off.
        if (!TextUtils.isEmpty(getTitle()) && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // Resyncs the offline banner on every resume, since connectivity may have changed while
        // the fragment was paused.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
        } else {
            notConnectedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Only while an attempt's dialog is still up: the in-progress preference flag is reset to
        // false and the dialog closed, so a paused attempt does not leave that flag set.
        if (loadingDialog.isLoadingDialogShowing()) {
            ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().putBoolean(
                    "SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            loadingDialog.dismissLoadingDialog();
        }
        // getView can be null when no view exists; the keyboard is hidden only when there is one.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        super.onPause();
    }

    /**
     * Runs after any edit in either field. In non-Globit builds the username check is skipped
     * (true) and the text must pass the email check; in Globit builds the email check is skipped
     * and the username check applies. Example: a non-Globit build with text "a@b" gets
     * usernameIsValid true, and the outcome then hinges on isEmailValid and isPasswordValid.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean isGlobitApp = AppConfigurationProvider.isGlobitApp();
        final boolean usernameIsValid = !isGlobitApp || NetworkingUtils.isUsernameValid(emailOrUsernameInput.getText().toString());
        final boolean emailIsValid = isGlobitApp || NetworkingUtils.isEmailValid(emailOrUsernameInput.getText().toString());
        final boolean passwordIsValid = NetworkingUtils.isPasswordValid(passwordInput.getText().toString(), getAuthenticationType());

        // When every check passes, old messages are cleared. The submit state then comes from
        // getDefaultCredentialsErrorMessage, which rechecks the text as an email together with the
        // password, and setSubmitButtonEnabled adds the network and agreement conditions.
        if (NetworkUtils.isInternetActivated(getActivity())
                && usernameIsValid
                && emailIsValid
                && passwordIsValid) {
            retryAccessCodeAuthentication();
            setSubmitButtonEnabled(getDefaultCredentialsErrorMessage());
        } else {
            // A failed check or no connection disables only the submit button; the social buttons
            // are left as they are.
            setSubmitButtonEnabled(false);
        }
    }

    /**
     * Only afterTextChanged acts on edits; this callback and onTextChanged are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Handles both input fields. Gaining or losing focus first clears that field's error; losing
     * focus with non-empty, invalid text sets the localized error. An empty field gets no error
     * here, so leaving a blank field shows nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        boolean isGlobitApp = AppConfigurationProvider.isGlobitApp();
        if (v.getId() == R.id.edtTxtEmailOrUsername) {
            emailOrUsernameLayout.setErrorEnabled(false);
            if (!hasFocus) {
                // Same build-dependent pair of checks as in afterTextChanged.
                final boolean usernameIsValid = !isGlobitApp || NetworkingUtils.isUsernameValid(emailOrUsernameInput.getText().toString());
                final boolean emailIsValid = isGlobitApp || NetworkingUtils.isEmailValid(emailOrUsernameInput.getText().toString());
                if (!usernameIsValid || !emailIsValid) {
                    if (emailOrUsernameInput != null &&
                            emailOrUsernameInput.getText() != null &&
                            emailOrUsernameInput.getText().toString().length() > 0) {
                        if (emailOrUsernameLayout != null) {
                            emailOrUsernameLayout.setError(redirectToEmailAuthentication());
                        }
                    }
                }
            }
        }

        if (v.getId() == R.id.edtTxtPassword) {
            passwordLayout.setErrorEnabled(false);
            // Password rules are checked against getAuthenticationType, so Globit and other builds
            // pass different types to the validator.
            if (!hasFocus && !NetworkingUtils.isPasswordValid(passwordInput.getText().toString(), getAuthenticationType())) {
                if (passwordInput != null && passwordInput.getText() != null && passwordInput.getText().toString().length() > 0) {
                    if (passwordLayout != null) {
                        passwordLayout.setError(redirectToOptOutScreen());
                    }
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, which the view and dialog calls below require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {
        // Any broadcast event ends the loading state: the in-progress flag is reset and an open
        // dialog dismissed before the base class handles the event.
        ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().putBoolean(
                "SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
        if (loadingDialog != null && loadingDialog.isLoadingDialogShowing()) {
            loadingDialog.dismissLoadingDialog();
        }
        super.handleBroadcastEvent(broadcastEvent);
    }

    @Override
    public void onClick(View view) {
        // Hides the soft keyboard from both fields before any action, whichever view was tapped.
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailOrUsernameInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
        // Each social button follows the same steps: show the loading dialog, clear old messages
        // and field errors, then ask NetworkingManager to log in with that service's in-progress
        // preference key, the LOGIN type and the redirect link.
        if (view == xingButton) {
            loadingDialog.showLoadingDialog();
            retryAccessCodeAuthentication();
            // Authentication with Xing
            NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(),
                    "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.XING,
                    NetworkingManager.NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (view == linkedinButton) {
            loadingDialog.showLoadingDialog();
            retryAccessCodeAuthentication();
            // Authentication with Linkedin
            NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(),
                    "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.LINKEDIN,
                    NetworkingManager.NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (view == facebookButton) {
            loadingDialog.showLoadingDialog();
            retryAccessCodeAuthentication();
            // Authentication with Facebook
            NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(),
                    "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.FACEBOOK,
                    NetworkingManager.NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (view == sollezoButton) {
            loadingDialog.showLoadingDialog();
            retryAccessCodeAuthentication();
            // Authentication with sollezo
            NetworkingManager.getInstance(getActivity()).loginToSocialNetwork(getActivity(),
                    "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", NetworkingManager.NetworkingAuthenticationService.SOLLEZO,
                    NetworkingManager.NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (view == loginButton) {
            // The email button uses the same dialog and clearing steps, then startLogin builds and
            // runs the credentials task.
            loadingDialog.showLoadingDialog();
            retryAccessCodeAuthentication();
            // Authentication with Email and Password
            startLogin();
        } else if (view == forgotPasswordButton) {
            // Redirect to PasswordResend screen
            NetworkingFragmentUtils.openPasswordResendScreen(getActivity(), redirectMeglink);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recolors the switch, then handledNetworkStateChange recomputes the button states, so the
        // new agreement value enables or disables the submit button at once.
        setSwitchColors(isChecked);
        agreeSwitch.setChecked(isChecked);
        handledNetworkStateChange();
    }

    /**
     * The base-class hook gets an empty body, so this screen performs no session-token check.
     */
    @Override
    public void checkSessionTokenExists() {
        // Do nothing
    }

    /**
     * Looks up every view this fragment uses from rootView and creates the loading dialog; it only
     * assigns fields and changes no visibility.
     */
    private void redirectToLogin() {
        xingButton = (ImageButton) rootView.findViewById(R.id.btnWithXing);
        linkedinButton = (ImageButton) rootView.findViewById(R.id.btnWithLinkedin);
        facebookButton = (ImageButton) rootView.findViewById(R.id.btnWithFacebook);
        sollezoButton = (ImageButton) rootView.findViewById(R.id.btnWithSollezo);
        validationMessageText = (MegTextView) rootView.findViewById(R.id.txtVwValidationMessage);

        orLayout = rootView.findViewById(R.id.nn_or_layout);
        orText = (MegTextView) rootView.findViewById(R.id.txtVwOr);
        registerText = (MegTextView) rootView.findViewById(R.id.txtVwRegister);

        loginLabelTop = (MegTextView) rootView.findViewById(R.id.txtVwLoginWithEmailPasswordLabelTop);
        loginLabelBottom = (MegTextView) rootView.findViewById(R.id.txtVwLoginWithEmailPasswordLabelBottom);
        emailOrUsernameInput = (MegEditText) rootView.findViewById(R.id.edtTxtEmailOrUsername);
        passwordInput = (MegEditText) rootView.findViewById(R.id.edtTxtPassword);
        loginValidationMessage = (MegTextView) rootView.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);

        emailOrUsernameLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtEmailOrUsernameLayout);
        passwordLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtPasswordLayout);

        loginButton = (MegButton) rootView.findViewById(R.id.btnLoginWithEmailAndPassword);
        forgotPasswordButton = (MegButton) rootView.findViewById(R.id.btnForgotPassword);

        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        // The text view is looked up inside the not-connected layout rather than from the root.
        notConnectedText = (TextView) notConnectedLayout.findViewById(R.id.txt_not_connected);

        loadingDialog = new MegProcessDialog(getActivity());
        // Cancelable, so the user can dismiss the dialog during a login attempt.
        loadingDialog.setLoadingDialogCancelable(true);
        disclaimerInfo = (TextView) rootView.findViewById(R.id.disclaimer_info);
        agreeText = (TextView) rootView.findViewById(R.id.agree_text);
        agreeSwitch = (Switch) rootView.findViewById(R.id.agree_switch);
    }

    /**
     * Applies the app configuration to the bound views: it decides which social buttons, labels,
     * form fields, disclaimer and extra buttons are visible, attaches listeners, and sets colors
     * and initial enabled states.
     */
    private void redirectToAccessCodeScreen() {
        // Set listener on buttons
        // Initialize the xing button
        if (AppConfigurationProvider.isNetworkingXingEnabled() && !AppConfigurationProvider.isGlobitApp()) {
            xingButton.setVisibility(View.VISIBLE);
            xingButton.setOnClickListener(this);
            xingButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.xing_circle));
            // Passing true leaves the result to the network and flag checks in
            // setXingButtonEnabled, so the button can still start disabled when offline.
            setXingButtonEnabled(true);
        }

        // Initialize the linkedin button
        if (AppConfigurationProvider.isNetworkingLinkedinEnabled() && !AppConfigurationProvider.isGlobitApp()) {
            linkedinButton.setVisibility(View.VISIBLE);
            linkedinButton.setOnClickListener(this);
            linkedinButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.linkedin_circle));
            setLinkedinButtonEnabled(true);
        }

        // Initialize the facebook button
        if (AppConfigurationProvider.isNetworkingFacebookEnabled() && !AppConfigurationProvider.isGlobitApp()) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(this);
            facebookButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.facebook_circle));
            setFacebookButtonEnabled(true);
        }

        // Initialize the sollezo button
        if (AppConfigurationProvider.isNetworkingSollezoEnabled() && !AppConfigurationProvider.isGlobitApp()) {
            sollezoButton.setVisibility(View.VISIBLE);
            sollezoButton.setOnClickListener(this);
            sollezoButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sollezo_circle));
            setSollezoButtonEnabled(true);
        }

        // Message that comes from the server
        //Set the color of validation message
        validationMessageText.setTextColor(getResources().getColor(R.color.validation_message_text));
        // The server message starts hidden until displayLoginFailedValidationMessage fills it.
        validationMessageText.setVisibility(View.GONE);

        // The separator is tied only to Xing and LinkedIn; Facebook or sollezo alone do not show
        // it.
        if ((AppConfigurationProvider.isNetworkingXingEnabled() ||
                AppConfigurationProvider.isNetworkingLinkedinEnabled()) && !AppConfigurationProvider.isGlobitApp()) {
            orLayout.setVisibility(View.VISIBLE);
        }

        //Set the color of OR Text
        orText.setTextColor(getResources().getColor(R.color.or_text));
        //Set the color of Register Text
        registerText.setTextColor(getResources().getColor(R.color.or_text));

        // Looked up once here because both branches below change its visibility.
        View disclaimerInfoLayout = rootView.findViewById(R.id.agree_disclaimer);

        // The form is set up when email login is enabled or in any Globit build.
        if (AppConfigurationProvider.isNetworkingEmailEnabled() || AppConfigurationProvider.isGlobitApp()) {
            // Initialize top label
            if (AppConfigurationProvider.isGlobitApp() || (!AppConfigurationProvider.isNetworkingXingEnabled() &&
                    !AppConfigurationProvider.isNetworkingLinkedinEnabled() &&
                    !AppConfigurationProvider.isNetworkingFacebookEnabled() &&
                    !AppConfigurationProvider.isNetworkingSollezoEnabled())) {
                loginLabelTop.setVisibility(View.VISIBLE);
                loginLabelTop.setTextColor(getResources().getColor(R.color.login_with_email_password_label));
                String htmlTextTop = LocalizationManager.getString("login_screen_info_label_top");
                loginLabelTop.setMovementMethod(LinkMovementMethod.getInstance());
                loginLabelTop.setLinksClickable(true);
                HtmlUtils.bindHtmlToTextView(getActivity(), htmlTextTop, loginLabelTop);
                Linkify.addLinks(loginLabelTop, Linkify.WEB_URLS);
            }

            // Initialize bottom label
            String htmlTextBottom = LocalizationManager.getString("login_screen_info_label_bottom");
            // The bottom label is shown only when the localized string is non-empty and is not the
            // literal text "null"; otherwise it keeps its layout state.
            if (!TextUtils.isEmpty(htmlTextBottom) &&
                    !htmlTextBottom.equalsIgnoreCase("null")) {
                loginLabelBottom.setMovementMethod(LinkMovementMethod.getInstance());
                loginLabelBottom.setLinksClickable(true);
                HtmlUtils.bindHtmlToTextView(getActivity(), htmlTextBottom, loginLabelBottom);
                Linkify.addLinks(loginLabelBottom, Linkify.WEB_URLS);
                loginLabelBottom.setVisibility(View.VISIBLE);
                loginLabelBottom.setTextColor(getResources().getColor(R.color.login_with_email_password_label));
            }

            // Initialize email or username field
            //Set the color of the input text
            emailOrUsernameInput.setTextColor(getResources().getColor(R.color.input_field_text));
            // Caps input at 50 characters; the filter cuts longer typed or pasted text to fit.
            emailOrUsernameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            // Registers this fragment for both text and focus callbacks on the field, which drive
            // afterTextChanged and onFocusChange.
            emailOrUsernameInput.addTextChangedListener(this);
            emailOrUsernameInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailOrUsernameInput.setOnFocusChangeListener(this);

            // Initialize password field
            //Set the color of the input text
            passwordInput.setTextColor(getResources().getColor(R.color.input_field_text));
            // Same 50-character cap and callbacks as the first field; the input type is left as
            // the layout defines it.
            passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            passwordInput.addTextChangedListener(this);
            passwordInput.setOnFocusChangeListener(this);

            // Login validation message
            //Set the color of validation message
            loginValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
            loginValidationMessage.setVisibility(View.GONE);

            // Globit builds replace the register area with a disclaimer and an agreement switch,
            // both showing HTML text with clickable web links.
            if (AppConfigurationProvider.isGlobitApp()) {
                rootView.findViewById(R.id.nn_register_layout).setVisibility(View.GONE);

                disclaimerInfoLayout .setVisibility(View.VISIBLE);
                disclaimerInfo.setMovementMethod(LinkMovementMethod.getInstance());
                disclaimerInfo.setLinksClickable(true);
                HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("disclaimer_info_globit"),
                        disclaimerInfo);
                Linkify.addLinks(disclaimerInfo, Linkify.WEB_URLS);
                agreeText.setMovementMethod(LinkMovementMethod.getInstance());
                agreeText.setLinksClickable(true);
                HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("agree_to_disclaimer_globit"),
                        agreeText);
                Linkify.addLinks(agreeText, Linkify.WEB_URLS);
                // The switch starts unchecked with matching colors, and the listener is attached
                // afterwards, so this initial setChecked does not trigger onCheckedChanged.
                agreeSwitch.setChecked(false);
                setSwitchColors(false);
                agreeSwitch.setOnCheckedChangeListener(this);
            }

            //Set the color of the Login Button
            loginButton.setTextColor(getResources().getColor(R.color.button_text));
            //Set the state of the Login Button
            setSubmitButtonEnabled(false);
            // The submit button starts disabled (set just above); afterTextChanged and
            // handledNetworkStateChange are the paths that can enable it.
            loginButton.setOnClickListener(this);
            // Background is a selector that NetworkingUtils builds from the primary color.
            loginButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(),
                    ColorUtils.getPrimaryColor()));

            // Hidden in Globit builds; otherwise it gets the click listener and the primary text
            // color.
            if (AppConfigurationProvider.isGlobitApp() || !AppConfigurationProvider.isNetworkingEmailEnabled()) {
                forgotPasswordButton.setVisibility(View.GONE);
            } else {
                // Initialize forgot password field
                forgotPasswordButton.setOnClickListener(this);
                //Set the color of Forgot Password button
                forgotPasswordButton.setTextColor(ColorUtils.getPrimaryColor());
            }
        } else {
            // Without email login and outside Globit, the form elements, separator and disclaimer
            // are all hidden, leaving only the social buttons.
            orLayout.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);
            loginLabelTop.setVisibility(View.GONE);
            loginLabelBottom.setVisibility(View.GONE);
            emailOrUsernameInput.setVisibility(View.GONE);
            emailOrUsernameLayout.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            loginValidationMessage.setVisibility(View.GONE);
            disclaimerInfo.setVisibility(View.GONE);
            disclaimerInfoLayout .setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            forgotPasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints thumb and track with MULTIPLY. Checked gives a primary-colored thumb on a dark gray
     * track; unchecked gives a light gray thumb on a primary-colored track. Returns early when the
     * switch was not bound.
     */
    private void setSwitchColors(boolean isChecked) {
        if (agreeSwitch == null) {
            return;
        }

        // Each drawable is checked for null before tinting.
        if (agreeSwitch.getThumbDrawable() != null) {
            agreeSwitch.getThumbDrawable().setColorFilter(
                    isChecked ? ColorUtils.getPrimaryColor() : Color.LTGRAY,
                    PorterDuff.Mode.MULTIPLY);
        }
        if (agreeSwitch.getTrackDrawable() != null) {
            agreeSwitch.getTrackDrawable().setColorFilter(
                    isChecked ? Color.DKGRAY : ColorUtils.getPrimaryColor(),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Fills the bound views with localized texts; the first field's hint is the username hint in
     * Globit builds and the email hint otherwise.
     */
    private void redirectToAccessCodeScreenWithLink() {
        // Set labels for the buttons
        orText.setText(LocalizationManager.getString("option_separator_title"));
        registerText.setText(LocalizationManager.getString("login_separator_text"));
        if (AppConfigurationProvider.isGlobitApp()) {
            emailOrUsernameLayout.setHint(
                    LocalizationManager.getString("input_field_hint_username"));
        } else {
            emailOrUsernameLayout.setHint(
                    LocalizationManager.getString("input_field_hint_email"));
        }
        passwordLayout.setHint(LocalizationManager.getString("input_field_hint_password"));
        loginButton.setText(LocalizationManager.getString("button_label_submit_login"));
        forgotPasswordButton.setText(LocalizationManager.getString("button_label_forgot_password"));
        notConnectedText.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * Returns the localized error for the first field: the invalid-email text, replaced by the
     * invalid-username text in Globit builds.
     */
    private String redirectToEmailAuthentication() {
        String invalidEmailError = LocalizationManager.getString("validation_message_invalid_email");
        if (AppConfigurationProvider.isGlobitApp()) {
            // override email validation message for globit
            invalidEmailError = LocalizationManager.getString("validation_message_invalid_globit_username");
        }
        return invalidEmailError;
    }

    /**
     * Returns the localized invalid-password text shown under the password field.
     */
    private String redirectToOptOutScreen() {
        String passwordEmailError = LocalizationManager.getString("validation_message_invalid_password");
        return passwordEmailError;
    }

    /**
     * Lets the base class produce the text, then routes it: EMAIL failures appear in the form's
     * message view, other services in the separate server message view. Both branches return null;
     * an empty text only hides the form message.
     */
    @Override
    public String displayLoginFailedValidationMessage(String message,
            NetworkingManager.NetworkingAuthenticationService authenticationService) {
        String errorMessage = super.displayLoginFailedValidationMessage(message, authenticationService);
        if (TextUtils.isEmpty(errorMessage)) {
            // Hide validation message and do nothing when error message in response is empty
            loginValidationMessage.setVisibility(View.GONE);
            return null;
        }
        if (authenticationService.equals(NetworkingManager.NetworkingAuthenticationService.EMAIL)) {
            // Set validation message from server
            loginValidationMessage.setText(errorMessage);
            //Set the visibility
            loginValidationMessage.setVisibility(View.VISIBLE);
        } else {
            // Set validation message from server
            validationMessageText.setText(errorMessage);
            validationMessageText.setVisibility(View.VISIBLE);
        }
        return null;
    }

    /**
     * Clears all visible feedback before a new attempt or once input becomes valid: hides both
     * message views and turns off both field errors.
     */
    private void retryAccessCodeAuthentication() {
        //Set the visibility
        validationMessageText.setVisibility(View.GONE);
        //Set the visibility
        loginValidationMessage.setVisibility(View.GONE);
        emailOrUsernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
    }

    /**
     * Called on network changes and after the agreement switch flips. Online: hides the banner,
     * re-evaluates each social button, and sets the submit state from the username, email and
     * password checks. Offline: shows the banner and disables every button. Any other state leaves
     * the UI unchanged.
     */
    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();

        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            //Set the visibility
            notConnectedLayout.setVisibility(View.GONE);

            // Each call still checks connectivity and its own provider flag, so the button of a
            // disabled provider stays disabled.
            setXingButtonEnabled(true);
            setLinkedinButtonEnabled(true);
            setFacebookButtonEnabled(true);
            setSollezoButtonEnabled(true);
            final boolean usernameIsValid = NetworkingUtils.isUsernameValid(emailOrUsernameInput.getText().toString());
            final boolean emailIsValid = NetworkingUtils.isEmailValid(emailOrUsernameInput.getText().toString());
            final boolean passwordIsValid = NetworkingUtils.isPasswordValid(passwordInput.getText().toString(), getAuthenticationType());

            // Here all three checks must pass, whatever the build, before the result of
            // getDefaultCredentialsErrorMessage is used.
            if (usernameIsValid && emailIsValid && passwordIsValid) {
                setSubmitButtonEnabled(getDefaultCredentialsErrorMessage());
            } else {
                setSubmitButtonEnabled(false);
            }

        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            //Set the visibility
            notConnectedLayout.setVisibility(View.VISIBLE);
            // Passing false disables the submit button and all four social buttons and dims their
            // icons.
            setLoginButtonsEnabled(false);
        }
    }

    /**
     * Enables the submit button and all four social buttons together when online, the flag is true
     * and the agreement holds; Globit builds also need the switch checked. Icons use alpha 255
     * when enabled and 153 (60% of 255) when disabled.
     */
    private void setLoginButtonsEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isGlobitApp = AppConfigurationProvider.isGlobitApp();
        boolean isAgreeChecked = !isGlobitApp || (agreeSwitch != null && agreeSwitch.isChecked());

        loginButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
        xingButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
        xingButton.setImageAlpha(isNetworkOnline && emailIsValid && isAgreeChecked ? 255 : 153);
        linkedinButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
        linkedinButton.setImageAlpha(isNetworkOnline && emailIsValid && isAgreeChecked ? 255 : 153);
        facebookButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
        facebookButton.setImageAlpha(isNetworkOnline && emailIsValid && isAgreeChecked ? 255 : 153);
        sollezoButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
        sollezoButton.setImageAlpha(isNetworkOnline && emailIsValid && isAgreeChecked ? 255 : 153);
    }

    /**
     * Same rule as setLoginButtonsEnabled, for the submit button only. Example: a Globit build
     * that is online with valid input but an unchecked switch gets isAgreeChecked false, so the
     * button stays disabled.
     */
    private void setSubmitButtonEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isGlobitApp = AppConfigurationProvider.isGlobitApp();
        boolean isAgreeChecked = !isGlobitApp || (agreeSwitch != null && agreeSwitch.isChecked());

        loginButton.setEnabled(isNetworkOnline && emailIsValid && isAgreeChecked);
    }

    /**
     * Enables and fully shows the Xing button only when online, the flag is true and Xing is
     * enabled in configuration; otherwise it is disabled and drawn at alpha 153. No agreement
     * check applies here.
     */
    private void setXingButtonEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isNetworkingXingEnabled = AppConfigurationProvider.isNetworkingXingEnabled();

        xingButton.setEnabled(isNetworkOnline && emailIsValid && isNetworkingXingEnabled);
        xingButton.setImageAlpha(isNetworkOnline && emailIsValid && isNetworkingXingEnabled ? 255 : 153);
    }

    /**
     * Same rule as Xing, using the LinkedIn flag.
     */
    private void setLinkedinButtonEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isNetworkingLinkedinEnabled = AppConfigurationProvider.isNetworkingLinkedinEnabled();

        linkedinButton.setEnabled(isNetworkOnline && emailIsValid && isNetworkingLinkedinEnabled);
        linkedinButton.setImageAlpha(isNetworkOnline && emailIsValid && isNetworkingLinkedinEnabled ? 255 : 153);
    }

    /**
     * Same rule as Xing, using the Facebook flag.
     */
    private void setFacebookButtonEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isNetworkingFacebookEnabled = AppConfigurationProvider.isNetworkingFacebookEnabled();

        facebookButton.setEnabled(isNetworkOnline && emailIsValid && isNetworkingFacebookEnabled);
        facebookButton.setImageAlpha(isNetworkOnline && emailIsValid && isNetworkingFacebookEnabled ? 255 : 153);
    }

    /**
     * Same rule as Xing, using the sollezo flag.
     */
    private void setSollezoButtonEnabled(boolean emailIsValid) {
        boolean isNetworkOnline = NetworkUtils.isInternetActivated(getActivity());
        boolean isNetworkingSollezoEnabled = AppConfigurationProvider.isNetworkingSollezoEnabled();

        sollezoButton.setEnabled(isNetworkOnline && emailIsValid && isNetworkingSollezoEnabled);
        sollezoButton.setImageAlpha(isNetworkOnline && emailIsValid && isNetworkingSollezoEnabled ? 255 : 153);
    }

    /**
     * Starts the credentials login with trimmed input, using GLOBIT_LOGIN in Globit builds and
     * LOGIN otherwise. A new task is created only when none exists or the previous one has
     * FINISHED; a tap while one is pending or running starts nothing, though onClick has already
     * shown the dialog.
     */
    private void startLogin() {
        // Trimming means "  user  " is sent as "user", while the validators ran on the untrimmed
        // text.
        final String emailOrUsername = emailOrUsernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        NetworkingManager.NetworkingAuthenticationType authenticationType = AppConfigurationProvider.isGlobitApp() ?
                NetworkingManager.NetworkingAuthenticationType.GLOBIT_LOGIN
                : NetworkingManager.NetworkingAuthenticationType.LOGIN;

        if (signupAndLoginTask != null) {
            if (signupAndLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
                signupAndLoginTask = new SignupAndLoginTask(getActivity(), null, null,
                        emailOrUsername, password, authenticationType,
                        NetworkingManager.NetworkingAuthenticationService.EMAIL);
                signupAndLoginTask.execute();
            }
        } else {
            signupAndLoginTask = new SignupAndLoginTask(getActivity(), null, null,
                    emailOrUsername, password, authenticationType,
                    NetworkingManager.NetworkingAuthenticationService.EMAIL);
            signupAndLoginTask.execute();
        }
    }

    /**
     * Returns true only when the first field passes the email check and the password passes the
     * check for the current authentication type; callers use the result as the submit button's
     * enable flag.
     */
    private boolean getDefaultCredentialsErrorMessage() {
        boolean isInputValid =  NetworkingUtils.isEmailValid(emailOrUsernameInput.getText().toString()) &&
                NetworkingUtils.isPasswordValid(passwordInput.getText().toString(), getAuthenticationType());

        return isInputValid;
    }

    /**
     * Chooses the type used for password validation: GLOBIT_LOGIN in Globit builds, LOGIN
     * otherwise.
     */
    private NetworkingManager.NetworkingAuthenticationType getAuthenticationType() {
        return AppConfigurationProvider.isGlobitApp() ? NetworkingManager.NetworkingAuthenticationType.GLOBIT_LOGIN
                : NetworkingManager.NetworkingAuthenticationType.LOGIN;
    }
}
