/*
 * Screen for changing an account's password. onServiceReady resolves the account from the intent's
 * "account" JID extra. The save button then checks the three fields and hands the new password to
 * xmppService. The PasswordChangeListener callbacks either restore the button and show an error,
 * or show a toast and close the screen.
 */
package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdanor.video.chat.R;

import entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

public class ChangePasswordActivity extends ConversationsBaseActivity implements
		XmppConnectionService.PasswordChangeListener {

	/**
	 * Null until onServiceReady resolves it, and stays null if the extra is missing or the JID
	 * fails to parse; while null, save does nothing.
	 */
	private Account account;
	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private Button saveButton;

	private OnClickListener saveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (account == null) {
				return;
			}
			final String currentPassword = currentPasswordField.getText()
					.toString();
			final String newPassword = newPasswordField.getText().toString();
			final String newPasswordConfirm = confirmPasswordField.getText()
					.toString();

			// Checks run in this order and stop at the first failure, so only one field shows an
			// error; for example, a wrong current password is reported even when the new entries
			// also differ.
			if (!currentPassword.equals(account.getPassword())) {
				currentPasswordField.requestFocus();
				currentPasswordField.setError(getString(R.string.account_status_unauthorized));
			} else if (!newPassword.equals(newPasswordConfirm)) {
				confirmPasswordField.requestFocus();
				confirmPasswordField.setError(getString(R.string.passwords_do_not_match));
			} else if (newPassword.trim().isEmpty()) {
				newPasswordField.requestFocus();
				newPasswordField.setError(getString(R.string.password_should_not_be_empty));
			} else {
				currentPasswordField.setError(null);
				newPasswordField.setError(null);
				confirmPasswordField.setError(null);
				xmppService.updateAccountPassword(account, newPassword,
						ChangePasswordActivity.this);
				// The button stays disabled until one of the listener callbacks below runs, so a
				// second request cannot be sent in the meantime.
				saveButton.setEnabled(false);
				saveButton.setTextColor(getDisabledTextColor());
				saveButton.setText(R.string.updating);
			}
		}
	};

	@Override
	void onServiceReady() {
		try {
			String jid = getIntent() == null ? null : getIntent().getStringExtra(
					"account");
			if (jid != null) {
				this.account = xmppService.findAccountByJid(Jid.fromString(jid));
			}
		} catch (InvalidJidException e) {
			// an invalid JID leaves the account unset
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		Button cancelButton = findViewById(R.id.left_button);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveButton = findViewById(R.id.right_button);
		saveButton.setOnClickListener(this.saveClickListener);

		this.currentPasswordField = findViewById(R.id.current_password);
		this.newPasswordField = findViewById(R.id.new_password);
		this.confirmPasswordField = findViewById(R.id.new_password_confirm);

	}

	@Override
	public void onDelayedTick() {

	}

	@Override
	public void onPasswordChangeFailed() {
		// Views may only be changed on the UI thread, so the reset is posted there; it restores
		// the button's enabled state, color and label.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				newPasswordField.setError(getString(R.string.could_not_change_password));
				saveButton.setEnabled(true);
				saveButton.setTextColor(getEnabledTextColor());
				saveButton.setText(R.string.change_password);
			}
		});
	}

	@Override
	public void onPasswordChanged() {
		// Also posted to the UI thread; finish() runs right after the toast is shown.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast toast = Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();


				finish();
			}
		});

	}

}
