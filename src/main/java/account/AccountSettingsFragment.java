/*
 * Preference screen for account actions: it loads the preferences XML, removes entries that do not
 * apply, and routes taps by preference key to dialogs, screens or tasks. The live-chat entry stays
 * only for the "anonymous" account type, and the consent entry stays only when privacy options are
 * required or consent information is null. Deleting an account runs as a chain: the user-ID
 * confirmation dialog, then a warning dialog, then a background HTTP request. When that request
 * succeeds, the default shared preferences are cleared and the app restarts at the login screen.
 */
package account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdanor.video.chat.LoginActivity;
import com.ixdanor.video.chat.R;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import eu.pelnemex.conversations.ui.SettingsActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.bradarex.apprtc.CallService;

import account.AccountUtils;

public class AccountSettingsFragment extends PreferenceFragment {
	/**
	 * Host activity, cast and stored in onCreate; the dialogs, the delete task and copyUserId all
	 * read it.
	 */
	ConversationsBaseActivity activity=null;

	/**
	 * Sends the delete request off the main thread and reports back on it. A null result means
	 * HTTP 200. Any other response code, or a thrown exception, yields an Exception whose message
	 * is shown as a toast.
	 */
	private void deleteAccount() {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected void onPreExecute() {}

			@Override
			protected Exception doInBackground(Void... voids) {
				// Example with uid 42 and fid 7: the query becomes uid=42&viaapp=Y&fid=7; the fid
				// part is left out when getFid returns null.
				String urlString = "https://accounts.example/requestuserdata?";
				urlString += "uid=" + CallService.getDefaultInstance().getUserId(activity.getApplicationContext());
				urlString += "&viaapp=Y";
				String msisdn = AccountUtils.getFid(activity.getApplicationContext());
				if (msisdn != null) {
					urlString += "&fid=" + msisdn;
				}
				try {
					URL url = new URL(urlString);
					URLConnection urlConnection = url.openConnection();
					HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
					httpUrlConnection.setRequestMethod("GET");
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.connect();
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.flush();
					wr.close();
					// getResponseCode blocks until the server answers. Only 200 counts as success,
					// so a 204, for example, is reported as a failure with 204 appended to the
					// message.
					int httpResult = httpUrlConnection.getResponseCode();
					if(httpResult == HttpURLConnection.HTTP_OK){
						return null;
					}else{
						return new Exception("Delete request failed, try again : "+httpResult);
					}
				} catch (final Exception e) {}
				// Reached only after an exception in the try block, which is dropped, so this
				// message carries no response code.
				return new Exception("Delete request failed, try again ");
			}

			@Override
			protected void onPostExecute(final Exception ex) {
				if(ex!=null) {
					Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Delete user requested successfully", Toast.LENGTH_SHORT).show();

					// clear wipes every key in the default preferences, not just account data;
					// apply writes them to disk asynchronously.
					SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					SharedPreferences.Editor editor = defaultSharedPreferences.edit();
					editor.clear();
					editor.apply();

					// After 1000 ms the host finishes and the login screen starts with NEW_TASK
					// and CLEAR_TASK, which replaces the existing task's back stack.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							activity.finish();
							Intent intent = new Intent(activity, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(intent);
						}
					}, 1000);
				}
			}
		}.execute();
	}

	/**
	 * First deletion step. The typed text must equal the stored user ID exactly, including case
	 * and spaces, before the warning dialog opens. A mismatch only shows a toast, and Cancel
	 * closes the dialog.
	 */
	private void confirmUserIdDialog() {

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setWidth(100);
		input.setGravity(Gravity.CENTER);
		input.setMaxLines(1);
		input.setLayoutParams(lp);
		input.setHint("enter user id");

		new AlertDialog.Builder(activity)
			.setTitle("Confirm ID")
			.setMessage("Confirm UserID to proceed.\n(Menu:App>Settings>User ID)")
			.setView(input)
			.setNeutralButton("Proceed", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					String userId = input.getText().toString();
					String myuid = CallService.getDefaultInstance().getUserId(activity.getApplicationContext());
					if (myuid.equals(userId)){
						showDeleteAccountDialog();
					} else{
						Toast.makeText(activity, "Enter correct User Id to proceed", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setPositiveButton(R.string.cancel, null).show();
	}

	/**
	 * Makes the home view in a nested screen's dialog close that dialog. If home sits in a
	 * FrameLayout whose parent is a LinearLayout, the listener goes on that parent. If the
	 * FrameLayout has any other parent, it goes on the FrameLayout. If home is not in a
	 * FrameLayout, it goes on the view itself. If there is no dialog or no home view, nothing
	 * changes.
	 */
	private void attachDismissListener(final PreferenceScreen preferenceScreen) {
		final Dialog dialog = preferenceScreen.getDialog();
		if (dialog != null) {
			final View v = dialog.findViewById(android.R.id.home);
			if (v != null) {
				final View.OnClickListener dismissListener = new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				};
				final ViewParent parent = v.getParent();
				if (parent instanceof FrameLayout) {
					final ViewGroup toolbar = (ViewGroup) parent.getParent();
					if (toolbar instanceof LinearLayout) {
						toolbar.setOnClickListener(dismissListener);
					} else {
						((FrameLayout) parent).setOnClickListener(dismissListener);
					}
				} else {
					v.setOnClickListener(dismissListener);
				}
			}
		}
	}

	/**
	 * Second deletion step; only the Delete button starts deleteAccount.
	 */
	private void showDeleteAccountDialog(){
		new AlertDialog.Builder(activity)
			.setTitle("Account Delete")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("Once you delete account, all data will be permanently deleted. Are you sure want to delete you account?")
			.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					deleteAccount();
				}
			})
			.setPositiveButton(R.string.cancel, null).show();
	}

	/**
	 * Sets has_been_quit to true, takes the app offline, then finishes the host with result code
	 * 500 for its caller to read.
	 */
	public void disconnectAndExit(){
		final SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("has_been_quit",true);

		editor.apply();
		ConversationsBaseActivity.goOffline(getActivity());

		getActivity().setResult(500);
		getActivity().finish();
	}

	/**
	 * Copies the user ID as plain text labelled deviceid. If the clipboard service is missing,
	 * nothing is copied and no toast is shown.
	 */
	public void copyUserId(){
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		String userId = CallService.getDefaultInstance().getUserId(activity.getApplicationContext());

		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("deviceid", userId);
			clipboard.setPrimaryClip(clip);
			Toast toast = Toast.makeText(activity.getApplicationContext(), "UserId Copied. " +
				"save it and share with support team for any kind of help/communication",
				Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any click handler, since they all read activity.
		activity = (ConversationsBaseActivity) getActivity();
		addPreferencesFromResource(R.xml.preferences);
		// findPreference looks the entry up by the key declared in the preferences XML; any
		// account type other than "anonymous" loses the live-chat entry.
		if(!"anonymous".equals(AccountUtils.getAccountType(getActivity().getApplicationContext()))){
			Preference enableChatPref = findPreference("show_enable_chat_livetalk");
			getPreferenceScreen().removePreference(enableChatPref);
		}
		// If consent information is null, the consent entry is kept; otherwise it is removed
		// unless privacy options are REQUIRED.
		if(ConversationsBaseActivity.consentInformation != null) {
			if (ConversationsBaseActivity.consentInformation.getPrivacyOptionsRequirementStatus()
				!= ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
				Preference consentPref = findPreference("show_gdpr_consent");
				getPreferenceScreen().removePreference(consentPref);
			}
		}
	}

	/**
	 * Calls super first and always returns false. A nested PreferenceScreen only gets the dismiss
	 * listener attached. Each other known key triggers one action, and a null or unknown key
	 * triggers none.
	 */
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			attachDismissListener((PreferenceScreen) preference);
		} else if (preference.getKey()!=null && preference.getKey().equals("has_been_quit")){
			new AlertDialog.Builder(preferenceScreen.getContext())
				.setTitle(R.string.dissconnect_and_exit)
				.setMessage(getString(R.string.disconnect_and_explaination))
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						disconnectAndExit();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		} else if (preference.getKey()!=null && preference.getKey().equals("myprofile_details")) {
			Intent intentProfile = new Intent(getActivity(), MyProfileDetailsActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing profile activity forward instead of
			// stacking a new one; ownProfile set to true marks the profile as the user's own.
			intentProfile.setFlags(intentProfile.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentProfile.putExtra("ownProfile", true);
			getActivity().startActivity(intentProfile);
		} else if (preference.getKey()!=null && preference.getKey().equals("show_enable_chat_livetalk")) {
			((SettingsActivity) getActivity()).showEnableChatLivetalk();
		} else if (preference.getKey()!=null && preference.getKey().equals("show_gdpr_consent")) {
			// When the privacy options form closes, its error, if any, goes to
			// logConsentFormError.
			UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
				logConsentFormError(formError);
			});
		} else if (preference.getKey()!=null && preference.getKey().equals("account_user_id")) {
			// Shows the current user ID; Copy hands off to copyUserId.
			new AlertDialog.Builder(preferenceScreen.getContext())
				.setTitle("User ID info")
				.setMessage("User ID : "+CallService.getDefaultInstance().getUserId(activity.getApplicationContext()) +
				"\n\nCopy User Id and save it to share with support team for any kind of help/communication in future")
				.setNeutralButton("Copy",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						copyUserId();
					}
				})
				.setPositiveButton(R.string.cancel,null)
				.show();
		} else if (preference.getKey()!=null && preference.getKey().equals("account_delete_request")) {
			// Starts the two-dialog deletion chain.
			confirmUserIdDialog();
		}
		return false;
	}

	private static void logConsentFormError(FormError formError) {
		if (formError != null) {
			formError.getErrorCode();
		}
	}
}
