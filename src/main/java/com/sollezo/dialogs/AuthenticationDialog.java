/*
 * Builds a password prompt from the authentication_dialog layout, with an optional username field
 * and OK and Cancel buttons that both route to onClick. OK compares the typed password with the
 * current event's password and, on a match inside a MainActivity, dismisses the dialog and stores
 * the typed text in the event's shared preferences under "startupAuthenticate". Otherwise the
 * field is cleared and a separate error alert is shown. Cancel casts the context to MainActivity
 * and finishes it.
 */
package com.sollezo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.main.MainActivity;
import com.sollezo.widget.MegButton;

public class AuthenticationDialog extends AlertDialog implements View.OnClickListener {

	private Context context;
	private boolean showUsernameField;

	private EditText passwordField;
	private EditText usernameField;

	public AuthenticationDialog(Context context, boolean showUsernameField) {
		super(context, 0);
		this.context = context;
		this.showUsernameField = showUsernameField;

		View view = View.inflate(context, R.layout.authentication_dialog, null);

		usernameField = (EditText)view.findViewById(R.id.edtTxtAuthenticationDialogUsername);

		// GONE, unlike INVISIBLE, also frees the field's space in the layout, so only the password
		// field remains.
		if (this.showUsernameField) {
			usernameField.setVisibility(View.VISIBLE);
			usernameField.setHint(LocalizationManager.getString("login"));
		}
		else {
			usernameField.setVisibility(View.GONE);
		}

		passwordField = (EditText)view.findViewById(R.id.edtTxtAuthenticationDialogPassword);
		passwordField.setHint(LocalizationManager.getString("password"));

		MegButton btnVerify = (MegButton)view.findViewById(R.id.btnAuthenticationDialogVerify);
		btnVerify.setText(LocalizationManager.getString("ok"));
		btnVerify.setOnClickListener(this);

		MegButton btnCancel = (MegButton)view.findViewById(R.id.btnAuthenticationDialogCancel);
		btnCancel.setText(LocalizationManager.getString("cancel"));
		btnCancel.setOnClickListener(this);

		setView(view);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAuthenticationDialogVerify) {
			// This else branch also runs for a correct password when the context is not a
			// MainActivity, so such hosts get the error path either way.
			if (isPasswordCorrect() && context instanceof MainActivity) {
				dismiss();
				// The saved value is the exact text just accepted, keeping its own case even when
				// the comparison ignored case.
				String previousPassword = passwordField.getText().toString();
				EventsManager.getEventSharedPreferences(context).edit()
						.putString("startupAuthenticate", previousPassword).apply();
			}
			else {

				AlertDialog dialog = null;
				ContextThemeWrapper themedContext = null;

				// The error alert gets its own Holo Light dialog theme wrapped around the host
				// context, independent of this dialog's theme.
				themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);

				Builder builder = new AlertDialog.Builder(themedContext)
						.setMessage(LocalizationManager.getString("invalid_password_message"))
						.setPositiveButton(LocalizationManager
								.getString("ok"), null);

				dialog = builder.create();

				// Clearing the field lets the user retype from an empty box after closing the
				// alert.
				setPassword("");

				// The cast assumes the context is an Activity; the isFinishing check keeps the
				// alert from being shown on an activity that is closing.
				if (dialog != null && !dialog.isShowing() && !((Activity)context).isFinishing()) {
					dialog.show();
				}


			}
		}
		else if (v.getId() == R.id.btnAuthenticationDialogCancel) {
			((MainActivity)context).finish();
		}
	}

	private boolean isPasswordCorrect() {
		// Compare the entered password with the event's password

		String password = passwordField.getText().toString();
		boolean isCorrect = false;
		// Example: with a stored "Event1", typing "event1" passes only when case sensitivity is
		// disabled.
		if (CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()) {
			isCorrect = password.equals(CurrentEventConfigurationProvider.getEventPasswordValue());
		}
		else {
			isCorrect = password.equalsIgnoreCase(CurrentEventConfigurationProvider.getEventPasswordValue());
		}
		return isCorrect;
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

}
