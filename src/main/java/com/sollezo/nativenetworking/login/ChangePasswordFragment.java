/*
 * Validates the three password fields on every edit, then sends the change through the networking
 * manager, whose reply comes back later as a CHANGE_PASSWORD_FINISHED broadcast rather than a
 * callback. afterTextChanged ignores the edited Editable and rereads all three fields each time,
 * so one method serves every field and the network-state hook alike. The submit button follows
 * connectivity because handledNetworkStateChange reruns that same validation. The progress dialog
 * shown on click is dismissed when the finishing broadcast arrives.
 */
package com.sollezo.nativenetworking.login;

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
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.main.eventbus.BroadcastEvent.BroadcastEventAction;
import com.sollezo.nativenetworking.NetworkingBaseFragment;
import com.sollezo.nativenetworking.NetworkingManager;
import com.sollezo.nativenetworking.NetworkingUtils;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;
import com.sollezo.utils.NetworkUtils;
import com.sollezo.widget.MegButton;
import com.sollezo.widget.MegEditText;
import com.sollezo.widget.MegTextInputLayout;
import com.sollezo.widget.MegTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Changes the logged attendee's password: the current one, the new one (6 to 50 characters) and
 * the new one again. Submit is enabled only while all three are valid and the device is online.
 * A changed password closes the screen; a wrong current password is told under the form; a
 * session the API no longer accepts leads to login.
 */
public class ChangePasswordFragment extends NetworkingBaseFragment implements TextWatcher, View.OnClickListener {

    /**
     * No arguments are stored: everything the screen needs is typed in or arrives by broadcast.
     */
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * Kept so onClick can hide the keyboard through its window token.
     */
    private View rootView;

    private MegTextView promptText;
    private MegEditText oldPasswordField;
    private MegTextInputLayout oldPasswordLayout;
    private MegEditText newPasswordField;
    private MegTextInputLayout newPasswordLayout;
    private MegEditText confirmPasswordField;
    private MegTextInputLayout confirmPasswordLayout;
    /**
     * Only ever shows the mismatch message, and is hidden again on click or once the passwords
     * agree.
     */
    private MegTextView validationMessage;
    private MegButton changePasswordButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), R.layout.nn_change_password_fragment, null);

        promptText = (MegTextView) rootView.findViewById(R.id.txtVwChangePasswordPrompt);
        oldPasswordField = (MegEditText) rootView.findViewById(R.id.edtTxtOldPassword);
        oldPasswordLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtOldPasswordLayout);
        newPasswordField = (MegEditText) rootView.findViewById(R.id.edtTxtNewPassword);
        newPasswordLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtNewPasswordLayout);
        confirmPasswordField = (MegEditText) rootView.findViewById(R.id.edtTxtConfirmPassword);
        confirmPasswordLayout = (MegTextInputLayout) rootView.findViewById(R.id.edtTxtConfirmPasswordLayout);
        validationMessage = (MegTextView) rootView.findViewById(R.id.txtVwChangePasswordValidationMessage);
        changePasswordButton = (MegButton) rootView.findViewById(R.id.btnChangePassword);

        // LengthFilter cuts input at typing time, so none of the fields can hold more than
        // PASSWORD_VALUE_MAX_LENGTH characters; one array is shared by all three fields.
        InputFilter[] lengthFilter = new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH)};
        oldPasswordField.setFilters(lengthFilter);
        newPasswordField.setFilters(lengthFilter);
        confirmPasswordField.setFilters(lengthFilter);
        // The fragment watches all three fields, so an edit in any of them revalidates the whole
        // form.
        oldPasswordField.addTextChangedListener(this);
        newPasswordField.addTextChangedListener(this);
        confirmPasswordField.addTextChangedListener(this);

        changePasswordButton.setTextColor(getResources().getColor(R.color.button_text));
        changePasswordButton.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getActivity(), ColorUtils.getPrimaryColor()));
        changePasswordButton.setOnClickListener(this);
        // Starts disabled because empty fields cannot pass validation; only afterTextChanged turns
        // it on.
        changePasswordButton.setEnabled(false);

        promptText.setText(LocalizationManager.getString("label_change_password"));
        oldPasswordLayout.setHint(LocalizationManager.getString("input_field_hint_old_password"));
        newPasswordLayout.setHint(LocalizationManager.getString("input_field_hint_new_password"));
        confirmPasswordLayout.setHint(LocalizationManager.getString("input_field_hint_confirm_password"));
        changePasswordButton.setText(LocalizationManager.getString("button_label_change_password"));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        configureDrawerIndicatorVisibility(false);

        // getTitle() is a localization key; an empty one leaves the activity title as it was.
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(LocalizationManager.getString(getTitle()));
        }
    }

    @Override
    public void onPause() {
        // getView() is null once the view is gone, and the guard avoids a NullPointerException
        // there.
        if (getView() != null) {
            hideKeyBoard(getView().getWindowToken());
        }
        super.onPause();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleBroadcastEvent(BroadcastEvent event) {
        // Base handling runs first for every event, including the ones this screen ignores below.
        super.handleBroadcastEvent(event);

        if (event == null || event.getBroadcastEventAction() != BroadcastEventAction.CHANGE_PASSWORD_FINISHED) {
            return;
        }

        // Dismissed before the bundle checks, so a result with no data still closes the dialog.
        dismissProgressDialog();

        Bundle bundle = event.getBundle();
        // A detached fragment has no activity for the Toast or the back stack, so nothing more is
        // done.
        if (bundle == null || getActivity() == null) {
            return;
        }

        NetworkResult networkResult = (NetworkResult) bundle.getSerializable("BROADCAST_PARAM");
        if (networkResult == null) {
            return;
        }

        switch (networkResult) {
            case Succeeded:
                Toast.makeText(getActivity(), LocalizationManager.getString("change_password_success"), Toast.LENGTH_LONG).show();
                // Pops this screen off the back stack.
                FragmentUtils.removeLastFragmentFromStack(getActivity());
                break;
            case Invalid:
                // The next keystroke clears this error again (afterTextChanged disables it), as
                // does the next submit.
                oldPasswordLayout.setError(LocalizationManager.getString("validation_message_invalid_old_password"));
                break;
            case Failed:
                // The task dropped the token the API refused: logout and login.
                checkSessionTokenExists();
                break;
            default:
                // Covers every other NetworkResult value.
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Passwords are trimmed before sending, as sign-up and login do.
     */
    @Override
    public void onClick(View view) {
        if (view != changePasswordButton) {
            return;
        }

        hideKeyBoard(rootView.getWindowToken());
        // Clears the feedback from the previous attempt before the new one starts.
        validationMessage.setVisibility(View.GONE);
        oldPasswordLayout.setErrorEnabled(false);
        showProgressDialog();

        // For example, "  secret12 " is sent as "secret12", matching the trimmed comparison in
        // afterTextChanged.
        NetworkingManager.getInstance(getActivity()).performChangePasswordTask(
                oldPasswordField.getText().toString().trim(), newPasswordField.getText().toString().trim());
    }

    /**
     * TextWatcher interface method. The repeated password is told only once it is as long as the
     * new one.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // The Editable argument is unused and may be null, because handledNetworkStateChange
        // passes null.
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        // One non-space character is enough here; "   " counts as empty.
        boolean oldPasswordValid = oldPassword.trim().length() > 0;
        boolean newPasswordValid = NetworkingUtils.isPasswordValid(newPassword);
        boolean passwordsMatch = newPassword.trim().equals(confirmPassword.trim());

        oldPasswordLayout.setErrorEnabled(false);

        // No error appears while the field is empty, so an untouched form stays quiet.
        if (newPassword.length() > 0 && !newPasswordValid) {
            newPasswordLayout.setError(LocalizationManager.getString("validation_message_invalid_password"));
        } else {
            newPasswordLayout.setErrorEnabled(false);
        }

        // For example, with new "secret12" (8 characters), a confirm of "secr" (4) hides the
        // message while typing, while "secret13" or "secret123" shows it; lengths are untrimmed
        // but the comparison is trimmed.
        if (confirmPassword.length() >= newPassword.length() && confirmPassword.length() > 0 && !passwordsMatch) {
            validationMessage.setText(LocalizationManager.getString("validation_message_passwords_do_not_match"));
            validationMessage.setVisibility(View.VISIBLE);
        } else {
            validationMessage.setVisibility(View.GONE);
        }

        // All four conditions must hold together; losing the connection disables the button even
        // on a valid form.
        changePasswordButton.setEnabled(NetworkUtils.isInternetActivated(getActivity())
                && oldPasswordValid && newPasswordValid && passwordsMatch);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void handledNetworkStateChange() {
        super.handledNetworkStateChange();

        // The field is null before onCreateView, and afterTextChanged would fail on it.
        if (oldPasswordField != null) {
            afterTextChanged(null);
        }
    }
}
