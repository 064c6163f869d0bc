/*
 * Builds a signup screen that offers social-network buttons and an email form (first name, last
 * name, email and password), both gated by a consent switch and by connectivity. onCreateView
 * picks open or closed signup from configuration, then must call findViews, setupViews and
 * setTexts in that order, because each step uses fields the one before it assigned. Text edits,
 * focus changes, switch toggles and network changes all re-derive which buttons are enabled. A
 * click opens a disclaimer dialog; agreeing leads to performSocialLogin, which either hands off to
 * NetworkingManager or starts a SignupAndLoginTask. The shown progress dialog and a
 * shared-preferences "authentication in progress" flag are cleared again in onPause and when a
 * BroadcastEvent arrives.
 */
package com.sollezo.nativenetworking.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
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
import com.sollezo.nativenetworking.NetworkingManager.NetworkingAuthenticationService;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.nativenetworking.communication.SignupAndLoginTask;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.HtmlUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegProcessDialog;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment that allows the user to submit the native signup form.
 */

@Instrumented
public class SignupFragment extends NetworkingBaseFragment implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Root of the inflated layout; every lookup in findViews goes through it, so it must be
     * assigned in onCreateView before findViews runs.
     */
    private View rootView;

    // Views
    private ImageButton xingButton;
    /**
     * Like xingButton, setupViews makes each of these visible and wires it to onClick only when
     * its own configuration flag is on; otherwise it keeps the visibility the layout gives it.
     */
    private ImageButton linkedinButton;
    private ImageButton facebookButton;
    private ImageButton sollezoButton;

    /**
     * General validation line, hidden in setupViews and again each time clearValidationErrors
     * runs.
     */
    private MegTextView validationMessage;
    /**
     * Offline banner, shown or hidden from NetworkStateManager's current state in onResume and
     * handledNetworkStateChange; noInternetText is looked up inside it.
     */
    private LinearLayout notConnectedLayout;
    private TextView noInternetText;

    /**
     * disclaimerInfo and agreeText show localized HTML with tappable web links; agreeSwitch is the
     * consent gate, and while it is unchecked isFormValid and every button-update method below
     * yield disabled.
     */
    private TextView disclaimerInfo;
    private TextView agreeText;
    private Switch agreeSwitch;

    // Signup and login task
    private SignupAndLoginTask signupTask;

    // Meglink to redirect to after the authentication
    private Meglink meglink;

    // The type of authentication to be performed: open signup or closed signup
    NetworkingManager.NetworkingAuthenticationType authenticationType;

    // Progress dialog
    private MegProcessDialog progressDialog;

    /**
     * Separator shown in setupViews when the XING or LINKEDIN flag is on, and forced hidden when
     * email signup is disabled.
     */
    private View orLayout;
    private MegTextView orText;
    private MegTextView registerText;
    // Signup with email and password views
    private MegTextView emailPasswordLabel;
    /**
     * Each field pairs with the MegTextInputLayout below it, which holds its hint and inline
     * error; text is read from the fields, while errors are set and cleared on the layouts.
     */
    private MegEditText emailField;
    private MegEditText firstNameField;
    private MegEditText lastNameField;
    private MegEditText passwordField;
    private MegTextInputLayout emailLayout;
    private MegTextInputLayout firstNameLayout;
    private MegTextInputLayout lastNameLayout;
    private MegTextInputLayout passwordLayout;
    /**
     * Form-level message line, filled by showValidationError and by the two server-failure
     * overrides near the end.
     */
    private MegTextView emailPasswordValidationMessage;
    /**
     * Submit button for the email form; its enabled state is set only through
     * updateSignupButtonEnabled and updateButtonsEnabled.
     */
    private MegButton signupButton;


    /**
     * Instances must come from this factory, because onCreateView calls getArguments() with no
     * null check and would throw if no arguments bundle had been set.
     */
    public static SignupFragment newInstance(Meglink meglink) {
        // Create fragment arguments
        Bundle mFragmentIntent = new Bundle();

        mFragmentIntent.putParcelable(REDIRECT_MEGLINK, meglink);

        SignupFragment fragment = new SignupFragment();
        // Arguments set here are kept by the framework when it recreates the fragment, which
        // constructor parameters would not be.
        fragment.setArguments(mFragmentIntent);

        return fragment;
    }

    /**
     * Inflates with a null parent so nothing is attached here; the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), R.layout.nn_signup_fragment, null);

        //get arguments
        meglink =  getArguments().getParcelable(REDIRECT_MEGLINK);
        // Defaults to CLOSED_SIGNUP and switches to OPEN_SIGNUP when registration is open; the
        // chosen type is passed to isPasswordValid, loginToSocialNetwork and SignupAndLoginTask.
        authenticationType = NetworkingManager.NetworkingAuthenticationType.CLOSED_SIGNUP;

        if (AppConfigurationProvider.isNetworkingRegistrationOpen()) {
            authenticationType = NetworkingManager.NetworkingAuthenticationType.OPEN_SIGNUP;
        }

        // Order matters: setupViews and setTexts dereference the view fields findViews assigns,
        // and findViews also creates progressDialog, which onPause uses.
        findViews();
        setupViews();
        setTexts();
        return rootView;
    }


    /**
     * isLoginOptional is true when the host is not EventsListActivity or when app-level login is
     * enabled; for example, inside EventsListActivity with app-level login disabled it is false,
     * and that goes to the base class's drawer indicator setting.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean isLoginOptional = !(getActivity() instanceof EventsListActivity) ||
                AppConfigurationProvider.isAppLevelLoginEnabled();
        configureDrawerIndicatorVisibility(isLoginOptional);

        // The title is set only when it is non-empty and app-level login is disabled; getTitle()
        // is used as a localization key, not as display text.
        if(!TextUtils.isEmpty(getTitle())
                && !AppConfigurationProvider.isAppLevelLoginEnabled()) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }

        // Only the banner is refreshed on resume; button states are recomputed in
        // handledNetworkStateChange, not here.
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            notConnectedLayout.setVisibility(View.VISIBLE);
        }
        else {
            notConnectedLayout.setVisibility(View.GONE);
        }

    }


    /**
     * If the loading dialog is still up, the in-progress preference is cleared before it is
     * dismissed, so a later screen does not see a stale flag; the keyboard is hidden with the
     * view's window token, and super.onPause runs last.
     */
    @Override
    public void onPause() {

        // If a process is still running just mark it as stopped in the shared preferences
        if (progressDialog.isLoadingDialogShowing()){
            ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().
                    putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            progressDialog.dismissLoadingDialog();
        }

        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        super.onPause();
    }


    /**
     * Unused TextWatcher callbacks; the form is re-evaluated once per edit, in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    /**
     * One watcher is attached to email, password and (in open registration) both name fields, so
     * an edit in any of them re-runs the full isFormValid check, not just a check of the edited
     * field.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSignupButtonEnabled(isFormValid());
    }


    /**
     * Each branch first clears that field's inline error, then shows one only on focus loss when
     * the text is non-empty and fails its validator. Empty fields never get an inline error here;
     * they are caught on submit. For example, focusing a field clears its error, and leaving it
     * with text the validator rejects sets the localized message.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v.getId() == R.id.edtTxtEmailOrUsername) {
            emailLayout.setErrorEnabled(false);
            if (!hasFocus && emailField != null && emailField.getText() != null
                    && emailField.getText().toString().length() > 0 &&
                    !NetworkingUtils.isEmailValid(emailField.getText().toString())) {
                if (emailLayout != null) {
                    emailLayout.setError(LocalizationManager.getString("validation_message_invalid_email"));
                }
            }
        }

        if (v.getId() == R.id.edtTxtFirstName) {
            firstNameLayout.setErrorEnabled(false);
            // Name errors also require open registration; in closed registration setupViews
            // attaches no focus listener to the name fields, so this branch does not run for them.
            if (!hasFocus && AppConfigurationProvider.isNetworkingRegistrationOpen() && firstNameField != null && firstNameField.getText() != null &&
                    firstNameField.getText().toString().length() > 0 &&
                    !NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())) {
                if (firstNameLayout != null) {
                    firstNameLayout.setError(LocalizationManager.getString("validation_message_invalid_first_name"));
                }
            }
            
        }

        if (v.getId() == R.id.edtTxtLastName) {
            lastNameLayout.setErrorEnabled(false);
            if (!hasFocus && AppConfigurationProvider.isNetworkingRegistrationOpen() && lastNameField != null && lastNameField.getText() != null &&
                    lastNameField.getText().toString().length() > 0 &&
                    !NetworkingUtils.isLastNameValid(lastNameField.getText().toString())) {
                if (lastNameLayout != null) {
                    lastNameLayout.setError(LocalizationManager.getString("validation_message_invalid_last_name"));
                }
            }

        }

        if (v.getId() == R.id.edtTxtPassword) {
            passwordLayout.setErrorEnabled(false);
            // The validator receives authenticationType, so the rule it applies can differ between
            // open and closed signup.
            if (!hasFocus && passwordField != null && passwordField.getText() != null &&
                    passwordField.getText().toString().length() > 0 &&
                    !NetworkingUtils.isPasswordValid(passwordField.getText().toString(), authenticationType)) {
                if (passwordLayout != null) {
                    passwordLayout.setError(LocalizationManager.getString("validation_message_invalid_password"));
                }
            }
        }
    }


    /**
     * The soft keyboard is hidden for all four fields before dispatch, whichever button was
     * tapped. Buttons are matched by identity against the stored fields.
     */
    @Override
    public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        if (v == xingButton) { // Signup with Xing
            clearValidationErrors();
            // Each social branch clears errors first, then opens the disclaimer only when both the
            // consumer key and the secret are non-empty; otherwise the click does nothing further.
            if (!TextUtils.isEmpty(AppConfigurationProvider.getXingConsumerKey()) &&
                    !TextUtils.isEmpty(AppConfigurationProvider.getXingConsumerSecretKey())){
                showDisclaimerDialog(NetworkingAuthenticationService.XING);
            }
        } else if (v == linkedinButton) { // Signup with Linkedin
            clearValidationErrors();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getLinkedinConsumerKey()) &&
                    !TextUtils.isEmpty(AppConfigurationProvider.getLinkedinConsumerSecretKey())){
                showDisclaimerDialog(NetworkingAuthenticationService.LINKEDIN);
            }
        } else if (v == facebookButton) { // Signup with Facebook
            clearValidationErrors();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getFacebookConsumerKey()) &&
                    !TextUtils.isEmpty(AppConfigurationProvider.getFacebookConsumerSecretKey())){
                showDisclaimerDialog(NetworkingAuthenticationService.FACEBOOK);
            }
        } else if (v == sollezoButton) { // Signup with Sollezo
            clearValidationErrors();
            if (!TextUtils.isEmpty(AppConfigurationProvider.getSollezoConsumerKey()) &&
                    !TextUtils.isEmpty(AppConfigurationProvider.getSollezoConsumerSecretKey())){
                showDisclaimerDialog(NetworkingAuthenticationService.SOLLEZO);
            }
        } else if (v == signupButton) { // Signup with email and password
            // Submit re-checks the four field validators; consent and connectivity are not
            // re-checked here but are enforced through the button's enabled state. The disclaimer
            // shows only when all four pass.
            if(NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())
                    && NetworkingUtils.isLastNameValid(lastNameField.getText().toString())
                    && NetworkingUtils.isEmailValid(emailField.getText().toString())
                    && NetworkingUtils.isPasswordValid(passwordField.getText().toString(), authenticationType)) {
                showDisclaimerDialog(NetworkingAuthenticationService.EMAIL);
            } else  { // Invalid form
                showValidationError();
            }
        }
    }

    /**
     * After recoloring, handledNetworkStateChange re-derives every button, so toggling consent
     * goes through the same path as a connectivity change: checked and online enables each social
     * button whose flag is on, and enables submit if the form is valid; unchecked disables them.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        applyAgreeSwitchColors(isChecked);
        agreeSwitch.setChecked(isChecked);
        handledNetworkStateChange();
    }

    /**
     * Runs on the main thread for any BroadcastEvent, whatever its content, clearing the
     * preference and the progress dialog before the base class handles the event; the null check
     * covers a dialog that has not been created yet.
     */
    @Override
    @Subscribe( threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent broadcastEvent) {

        // If the attendee is in a signup process, mark it complete in the shared preferences
        ApplicationManager.getInstance(getActivity()).getAppSharedPreferences().edit().
                putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();

        // Dismiss progress dialog
        if (progressDialog != null && progressDialog.isLoadingDialogShowing()) {
            progressDialog.dismissLoadingDialog();
        }

        super.handleBroadcastEvent(broadcastEvent);
    }

    /**
     * Finds and assigns all the views for the fragment
     */
    private void findViews() {

        // Find views
        xingButton = (ImageButton) rootView.findViewById(R.id.btnWithXing);
        linkedinButton = (ImageButton) rootView.findViewById(R.id.btnWithLinkedin);
        facebookButton = (ImageButton) rootView.findViewById(R.id.btnWithFacebook);
        sollezoButton = (ImageButton) rootView.findViewById(R.id.btnWithSollezo);

        validationMessage = (MegTextView) rootView.findViewById(R.id.txtVwValidationMessage);

        orLayout = rootView.findViewById(R.id.nn_or_layout);
        orText = (MegTextView) rootView.findViewById(R.id.txtVwOr);
        registerText = (MegTextView) rootView.findViewById(R.id.txtVwRegister);

        emailPasswordLabel = (MegTextView) rootView.findViewById(R.id.txtVwSignUpWithEmailPasswordLabel);
        emailField = (MegEditText) rootView.findViewById(R.id.edtTxtEmailOrUsername);
        emailLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtEmailOrUsernameLayout);
        firstNameField = (MegEditText) rootView.findViewById(R.id.edtTxtFirstName);
        firstNameLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtFirstNameLayout);
        lastNameField = (MegEditText) rootView.findViewById(R.id.edtTxtLastName);
        lastNameLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtLastNameLayout);
        passwordField = (MegEditText) rootView.findViewById(R.id.edtTxtPassword);
        passwordLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtPasswordLayout);

        emailPasswordValidationMessage = (MegTextView) rootView.findViewById(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
        signupButton = (MegButton) rootView.findViewById(R.id.btnSignupWithEmailAndPassword);

        notConnectedLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        // Looked up inside notConnectedLayout rather than rootView, so that layout must contain
        // the text view.
        noInternetText = (TextView) notConnectedLayout.findViewById(R.id.txt_not_connected);

        // Disclaimer views
        disclaimerInfo = (TextView) rootView.findViewById(R.id.disclaimer_info);
        agreeText = (TextView) rootView.findViewById(R.id.agree_text);
        agreeSwitch = (Switch) rootView.findViewById(R.id.agree_switch);

        // Created here with the views so that onPause, performSocialLogin and handleBroadcastEvent
        // can use it once onCreateView has run.
        progressDialog = new MegProcessDialog(getActivity());
        progressDialog.setLoadingDialogCancelable(true);

    }

    /**
     * Sets the views' default appearance
     */
    private void setupViews() {

        // LinkMovementMethod makes link spans respond to taps; the HTML is bound first, and
        // Linkify then adds spans for bare web URLs in the resulting text.
        disclaimerInfo.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimerInfo.setLinksClickable(true);
        HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("disclaimer_info"), disclaimerInfo);
        Linkify.addLinks(disclaimerInfo, Linkify.WEB_URLS);

        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setLinksClickable(true);
        HtmlUtils.bindHtmlToTextView(getActivity(), LocalizationManager.getString("agree_to_disclaimer"), agreeText);
        Linkify.addLinks(agreeText, Linkify.WEB_URLS);

        // The switch is unchecked and colored before the listener is attached, so this initial
        // setChecked does not reach onCheckedChanged.
        agreeSwitch.setChecked(false);
        applyAgreeSwitchColors(false);
        agreeSwitch.setOnCheckedChangeListener(this);

        // If the Xing login button has been enabled, set the click listener
        if (AppConfigurationProvider.isNetworkingXingEnabled()) {
            xingButton.setVisibility(View.VISIBLE);
            xingButton.setOnClickListener(this);
            xingButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.xing_circle));

            // The switch was just set unchecked, so each enabled social button starts disabled and
            // dimmed to alpha 153 of 255 (60%), whatever the connectivity.
            updateXingButton(NetworkUtils.isInternetActivated(getActivity()));
        }

        // If the Linkedin login button has been enabled, set the click listener
        if (AppConfigurationProvider.isNetworkingLinkedinEnabled()) {
            linkedinButton.setVisibility(View.VISIBLE);
            linkedinButton.setOnClickListener(this);
            linkedinButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.linkedin_circle));

            updateLinkedinButton(NetworkUtils.isInternetActivated(getActivity()));
        }

        // If the Facebook login button has been enabled, set the click listener
        if (AppConfigurationProvider.isNetworkingFacebookEnabled()) {
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(this);
            facebookButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.facebook_circle));

            updateFacebookButton(NetworkUtils.isInternetActivated(getActivity()));
        }

        // If the Sollezo login button has been enabled, set the click listener
        if (AppConfigurationProvider.isNetworkingSollezoEnabled()) {
            sollezoButton.setVisibility(View.VISIBLE);
            sollezoButton.setOnClickListener(this);
            sollezoButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sollezo_circle));
            updateSollezoButton(NetworkUtils.isInternetActivated(getActivity()));
        }

        // Set default validation message appearance
        validationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        validationMessage.setVisibility(View.GONE);

        // If a social login button has been enabled, show the 'Or' separator text
        if (AppConfigurationProvider.isNetworkingXingEnabled() || AppConfigurationProvider.isNetworkingLinkedinEnabled())
            orLayout.setVisibility(View.VISIBLE);

        orText.setTextColor(this.getResources().getColor(R.color.or_text));
        registerText.setTextColor(this.getResources().getColor(R.color.or_text));

        // With email signup off, the whole form is hidden, including the separator even when
        // social buttons are visible, and no listeners are attached to the fields.
        if (!AppConfigurationProvider.isNetworkingEmailEnabled()) {
            orLayout.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);
            emailPasswordLabel.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            firstNameField.setVisibility(View.GONE);
            firstNameLayout.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            lastNameLayout.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            emailPasswordValidationMessage.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
        }
        else {

            // The label is shown only when neither the XING nor the LINKEDIN flag is on, that is,
            // when neither of those buttons sits above the form.
            if (!AppConfigurationProvider.isNetworkingXingEnabled() &&
                    !AppConfigurationProvider.isNetworkingLinkedinEnabled()) {
                // Show the email and password label and set its color
                emailPasswordLabel.setVisibility(View.VISIBLE);
                emailPasswordLabel.setTextColor(this.getResources().getColor(R.color.login_with_email_password_label));
            }

            // If the email signup has been enabled, set the input fields' color and limit the length of the text in the edit texts
            emailField.setTextColor(this.getResources().getColor(R.color.input_field_text));
            // setFilters replaces any filters the layout defined, and LengthFilter(50) truncates
            // typed or pasted input beyond 50 characters.
            emailField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            // Listeners are attached only in this branch, so afterTextChanged and onFocusChange
            // fire from these fields only when email signup is enabled.
            emailField.addTextChangedListener(this);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.setOnFocusChangeListener(this);

            // In closed registration the name fields are hidden and get no listeners, so their
            // layouts never show inline errors.
            if (AppConfigurationProvider.isNetworkingRegistrationClosed()) {
                firstNameField.setVisibility(View.GONE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameField.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
            }
            else {
                firstNameLayout.setVisibility(View.VISIBLE);
                firstNameField.setVisibility(View.VISIBLE);
                firstNameField.setTextColor(this.getResources().getColor(R.color.input_field_text));
                firstNameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
                firstNameField.addTextChangedListener(this);
                firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                firstNameField.setOnFocusChangeListener(this);

                lastNameLayout.setVisibility(View.VISIBLE);
                lastNameField.setVisibility(View.VISIBLE);
                lastNameField.setTextColor(this.getResources().getColor(R.color.input_field_text));
                lastNameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
                lastNameField.addTextChangedListener(this);
                lastNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                lastNameField.setOnFocusChangeListener(this);
            }
            // The password field keeps its layout-defined input type; only color, the 50-character
            // cap and the listeners are set here.
            passwordField.setTextColor(this.getResources().getColor(R.color.input_field_text));
            passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            passwordField.addTextChangedListener(this);
            passwordField.setOnFocusChangeListener(this);

            // Set default validation message appearance
            emailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
            emailPasswordValidationMessage.setVisibility(View.GONE);

            // Disable the signup button by default
            signupButton.setTextColor(this.getResources().getColor(R.color.button_text));
            // Passing false keeps submit disabled whatever the consent or network state, until
            // afterTextChanged or a state change re-evaluates the form.
            updateSignupButtonEnabled(false);
            signupButton.setOnClickListener(this);
            signupButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        }
    }

    /**
     * Sets the localized texts
     */
    private void setTexts() {

        // Runs after setupViews and sets text even on views setupViews hid, so the strings are
        // ready if those views are shown.
        orText.setText(LocalizationManager.getString("option_separator_title"));
        registerText.setText(LocalizationManager.getString("signup_separator_text"));

        emailPasswordLabel.setText(LocalizationManager.getString("signup_screen_info_label"));
        emailLayout.setHint(LocalizationManager.getString("input_field_hint_email"));
        firstNameLayout.setHint(LocalizationManager.getString("input_field_hint_first_name"));
        lastNameLayout.setHint(LocalizationManager.getString("input_field_hint_last_name"));
        passwordLayout.setHint(LocalizationManager.getString("input_field_hint_create_password"));
        signupButton.setText(LocalizationManager.getString("button_label_submit_signup"));

        noInternetText.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * Thumb tint is the primary color when on and light gray when off; the track is dark gray when
     * on and the primary color when off. MULTIPLY blends the tint with each drawable's own pixels.
     * A null switch returns before anything is tinted, including the text.
     */
    private void applyAgreeSwitchColors(boolean on) {
        if(agreeSwitch == null) {
            return;
        }

        if (agreeSwitch.getThumbDrawable() != null) {
            int thumbColor = on ? ColorUtils.getPrimaryColor() : Color.LTGRAY;
            agreeSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
        }

        if (agreeSwitch.getTrackDrawable() != null) {
            int trackColor = on ? Color.DKGRAY : ColorUtils.getPrimaryColor();
            agreeSwitch.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
        }


        if(agreeText == null) {
            return;
        }

        agreeText.setTextColor(on ? ColorUtils.getPrimaryColor() : Color.DKGRAY);
    }

    /**
     * Chooses localized title and message keys per service, and a service not listed leaves both
     * empty. The agree button captures the service for onDisclaimerAgreed. The dialog is shown
     * only while the activity is not finishing, since showing a dialog for a finishing activity
     * can fail.
     */
    private void showDisclaimerDialog(NetworkingAuthenticationService authenticationService) {

        if (authenticationService == null) {
            return;
        }

        String title = "";
        String message = "";

        switch (authenticationService) {
            case XING:
                title = LocalizationManager.getString("xing_disclaimer_alert_title");
                message = LocalizationManager.getString("xing_disclaimer_alert_message");
                break;
            case LINKEDIN:
                title = LocalizationManager.getString("linkedin_disclaimer_alert_title");
                message = LocalizationManager.getString("linkedin_disclaimer_alert_message");
                break;
            case FACEBOOK:
                title = LocalizationManager.getString("facebook_disclaimer_alert_title");
                message = LocalizationManager.getString("facebook_disclaimer_alert_message");
                break;
            case SOLLEZO:
                title = LocalizationManager.getString("sollezo_disclaimer_alert_title");
                message = LocalizationManager.getString("sollezo_disclaimer_alert_message");
                break;
            case EMAIL:
                title = LocalizationManager.getString("email_disclaimer_alert_title");
                message = LocalizationManager.getString("email_disclaimer_alert_message");
                break;
        }

        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(LocalizationManager.getString("signup_disclaimer_alert_agree"), (dialog, which) -> onDisclaimerAgreed(authenticationService, dialog, which));
        alertDialogBuilder.setNegativeButton(LocalizationManager.getString("signup_disclaimer_alert_disagree"), (dialog, which) -> onDisclaimerDisagreed(dialog, which));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);

        if (!alertDialog.isShowing() && !(getActivity().isFinishing())) {
            alertDialog.show();
        }
    }

    /**
     * AlertDialog closes itself after a button click, so this only starts the login.
     */
    private void onDisclaimerAgreed(NetworkingAuthenticationService authenticationService, DialogInterface dialog, int which) {
        performSocialLogin(authenticationService);
    }

    /**
     * Static because it uses no fragment state.
     */
    private static void onDisclaimerDisagreed(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The progress dialog is shown before branching, so it covers both the social and the email
     * paths; it stays up until handleBroadcastEvent or onPause dismisses it. All social
     * in-progress flags are reset before one network's key is passed on, so only the chosen
     * network's key is handed to the manager.
     */
    private void performSocialLogin(NetworkingAuthenticationService authenticationService) {

        if (authenticationService == null) {
            return;
        }

        // Show progress dialog
        progressDialog.showLoadingDialog();

        try {
            NetworkingManager networkingManager = NetworkingManager.getInstance(getActivity());
            networkingManager.resetAllSocialAuthorizationInProgress(getActivity());

            switch(authenticationService) {
                case XING:
                    // Each social case passes its own preference key with the shared
                    // authenticationType and the redirect meglink; only the key and the service
                    // differ between cases.
                    networkingManager.loginToSocialNetwork(getActivity(), "SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", authenticationService, authenticationType, meglink);
                    break;

                case FACEBOOK:
                    networkingManager.loginToSocialNetwork(getActivity(), "SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", authenticationService, authenticationType, meglink);
                    break;

                case LINKEDIN:
                    networkingManager.loginToSocialNetwork(getActivity(), "SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", authenticationService, authenticationType, meglink);
                    break;

                case SOLLEZO:
                    networkingManager.loginToSocialNetwork(getActivity(), "SHARED_PREFERENCE_SOLLEZO_AUTHORIZATION_IN_PROGRESS", authenticationService, authenticationType, meglink);
                    break;

                // The email path runs inside the same try, so an exception in submitEmailSignup is
                // printed rather than propagated.
                case EMAIL:
                    clearValidationErrors();
                    submitEmailSignup();
                    break;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the first failing check is reported, tested in the order password, email, last name,
     * first name. For example, with both the email and the password invalid, only the password
     * message appears.
     */
    private void showValidationError() {

        String message = "";
        if(!NetworkingUtils.isPasswordValid(passwordField.getText().toString(), authenticationType)) {
            message = LocalizationManager.getString("validation_message_invalid_password");
        }
        else if(!NetworkingUtils.isEmailValid(emailField.getText().toString())) {
            message = LocalizationManager.getString("validation_message_invalid_email");
        }
        else if(!NetworkingUtils.isLastNameValid(lastNameField.getText().toString())) {
            message = LocalizationManager.getString("validation_message_invalid_last_name");
        }
        else if(!NetworkingUtils.isFirstNameValid(firstNameField.getText().toString())) {
            message = LocalizationManager.getString("validation_message_invalid_first_name");
        }

        emailPasswordValidationMessage.setText(message);
        emailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * The base class maps errorReason to a message; an empty or null result hides the line, and
     * anything else is shown in it. This override always returns null, so its caller gets no
     * message to display again.
     */
    @Override
    public String displaySignupWithEmailPasswordFailedValidationMessage(String errorReason) {
        String errorMessage = super.displaySignupWithEmailPasswordFailedValidationMessage(errorReason);
        if(TextUtils.isEmpty(errorMessage)) {
            // If the handled error is one that requires no displayed error message
            emailPasswordValidationMessage.setVisibility(View.GONE);
        } else {
            emailPasswordValidationMessage.setText(errorMessage);
            emailPasswordValidationMessage.setVisibility(View.VISIBLE);
        }

        errorMessage = null;
        return errorMessage;
    }

    /**
     * Same handling as the email-password override, and it uses the same message line; it also
     * always returns null.
     */
    @Override
    public String displaySignupWithAccountFailedValidationMessage(String errorReason) {
        String errorMessage = super.displaySignupWithAccountFailedValidationMessage(errorReason);
        if(TextUtils.isEmpty(errorMessage)) {
            // If the handled error is one that requires no displayed error message
            emailPasswordValidationMessage.setVisibility(View.GONE);
        } else {
            emailPasswordValidationMessage.setText(errorMessage);
            emailPasswordValidationMessage.setVisibility(View.VISIBLE);
        }

        errorMessage = null;
        return errorMessage;
    }

    /**
     * Disables inline errors on all four layouts, including name layouts hidden in closed
     * registration, and hides both message lines.
     */
    private void clearValidationErrors() {
        validationMessage.setVisibility(View.GONE);
        emailPasswordValidationMessage.setVisibility(View.GONE);

        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        firstNameLayout.setErrorEnabled(false);
    }

    /**
     * One flag, enabled AND consent AND internet, drives submit and all four social buttons,
     * without checking each button's configuration flag. Disabled buttons are dimmed to alpha 153,
     * enabled ones shown at 255. Its only caller passes false, so every button ends up disabled.
     */
    private void updateButtonsEnabled(boolean enabled) {
        boolean isAgreed =
                (agreeSwitch != null) &&
                        agreeSwitch.isChecked() &&
                        NetworkUtils.isInternetActivated(getActivity());

        signupButton.setEnabled(enabled && isAgreed);
        xingButton.setEnabled(enabled && isAgreed);
        xingButton.setImageAlpha(enabled && isAgreed ? 255 : 153);
        linkedinButton.setEnabled(enabled && isAgreed);
        linkedinButton.setImageAlpha(enabled && isAgreed ? 255 : 153);
        facebookButton.setEnabled(enabled && isAgreed);
        facebookButton.setImageAlpha(enabled && isAgreed ? 255 : 153);
        sollezoButton.setEnabled(enabled && isAgreed);
        sollezoButton.setImageAlpha(enabled && isAgreed ? 255 : 153);
    }

    /**
     * Consent and internet are checked again here, so a caller passing true still gets a disabled
     * button without them.
     */
    private void updateSignupButtonEnabled(boolean enabled) {
        boolean isAgreed =
                (agreeSwitch != null) &&
                        agreeSwitch.isChecked() &&
                         NetworkUtils.isInternetActivated(getActivity());

        signupButton.setEnabled(enabled && isAgreed);

    }

    /**
     * Enabled only when the argument is true, consent is on, the internet is active and the XING
     * flag is on. For example, checked and online but with the flag off gives disabled at alpha
     * 153, even though handledNetworkStateChange passed true.
     */
    private void updateXingButton(boolean isEnabled) {
        boolean enabled = isEnabled &&
                (agreeSwitch != null) &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                AppConfigurationProvider.isNetworkingXingEnabled();

        xingButton.setEnabled(isEnabled && enabled);
        xingButton.setImageAlpha(isEnabled && enabled ? 255 : 153);
    }

    /**
     * Same gate as updateXingButton, keyed on the LINKEDIN configuration flag.
     */
    private void updateLinkedinButton(boolean isEnabled) {
        boolean enabled = isEnabled &&
                (agreeSwitch != null) &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                AppConfigurationProvider.isNetworkingLinkedinEnabled();

        linkedinButton.setEnabled(isEnabled && enabled);
        linkedinButton.setImageAlpha(isEnabled && enabled ? 255 : 153);
    }

    /**
     * Same gate as updateXingButton, keyed on the FACEBOOK configuration flag.
     */
    private void updateFacebookButton(boolean isEnabled) {
        boolean enabled = isEnabled &&
                (agreeSwitch != null) &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                AppConfigurationProvider.isNetworkingFacebookEnabled();

        facebookButton.setEnabled(isEnabled && enabled);
        facebookButton.setImageAlpha(isEnabled && enabled ? 255 : 153);
    }

    /**
     * Same rule as the Xing button, keyed on the Sollezo configuration flag.
     */
    private void updateSollezoButton(boolean isEnabled) {
        boolean enabled = isEnabled &&
                (agreeSwitch != null) &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                AppConfigurationProvider.isNetworkingSollezoEnabled();

        sollezoButton.setEnabled(isEnabled && enabled);
        sollezoButton.setImageAlpha(isEnabled && enabled ? 255 : 153);
    }

    /**
     * An empty override, so the base class's version of this check does not run for this fragment.
     */
    @Override
    public void checkSessionTokenExists() {
    }

    /**
     * All four values are trimmed before sending, including the password, so leading or trailing
     * spaces are dropped: " abc " is sent as "abc".
     */
    private void submitEmailSignup() {

        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String arrivedToSign = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        // The email is stored on NetworkingManager before the task starts, whether or not a new
        // task is then created below.
        NetworkingManager.getInstance(getActivity()).setLoggedAttendeeAuthenticationEmail(arrivedToSign);
        // Execute signup and login task
        if (signupTask != null) {
            // Only one task runs at a time: a new one is created only when none exists or the
            // previous one is FINISHED; while one is pending or running, this call starts nothing,
            // though performSocialLogin has already shown the progress dialog.
            if(signupTask.getStatus() == AsyncTask.Status.FINISHED) {
                signupTask = new SignupAndLoginTask(getActivity(), firstName, lastName,arrivedToSign,
                        password, authenticationType, NetworkingAuthenticationService.EMAIL);
                signupTask.execute();
            }
        }
        else {
            signupTask = new SignupAndLoginTask(getActivity(), firstName, lastName,arrivedToSign,
                    password, authenticationType, NetworkingAuthenticationService.EMAIL);
            signupTask.execute();
        }
    }

    /**
     * Online hides the banner, lets each social button's own gate decide by passing true, and
     * enables submit from isFormValid; Offline shows the banner and disables every button. Any
     * other state changes nothing beyond what super does. onCheckedChanged also calls this method.
     */
    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (state == NetworkStateManager.NetworkState.Online) {
            notConnectedLayout.setVisibility(View.GONE);
            updateXingButton(true);
            updateLinkedinButton(true);
            updateFacebookButton(true);
            updateSollezoButton(true);
            updateSignupButtonEnabled(isFormValid());
        } else if (state == NetworkStateManager.NetworkState.Offline){
            notConnectedLayout.setVisibility(View.VISIBLE);
            updateButtonsEnabled(false);
        }
    }

    /**
     * The conditions short-circuit left to right, so the field validators run only after consent
     * and connectivity hold. All four validators are applied, including the name checks, whether
     * or not the name fields are visible.
     */
    private boolean isFormValid(){
        return  agreeSwitch != null &&
                agreeSwitch.isChecked() &&
                NetworkUtils.isInternetActivated(getActivity()) &&
                NetworkingUtils.isFirstNameValid(firstNameField.getText().toString()) &&
                NetworkingUtils.isLastNameValid(lastNameField.getText().toString()) &&
                NetworkingUtils.isEmailValid(emailField.getText().toString())
                && NetworkingUtils.isPasswordValid(passwordField.getText().toString(), authenticationType);
    }
}
