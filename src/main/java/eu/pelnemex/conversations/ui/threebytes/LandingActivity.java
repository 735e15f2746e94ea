/*
 * Runs the first screen of the app and decides whether the user goes straight to
 * ConversationActivity or must first log in with Facebook or as a guest. onCreate re-sends a
 * changed push token and starts the country-code and prefix loads. It then routes on the stored
 * user id: a forced Facebook relogin, a forced friends-permission prompt, a registered user, or a
 * fresh install that sees the login buttons. onResume checks Google Play Services, signs in to
 * Firebase anonymously and loads the CallService user token from the realtime database. Both login
 * paths fill firstName, deviceId, facebookId and gender, then meet in completeLogin, which needs
 * all four runtime permissions before registerUser updates or registers the profile. Most state
 * lives in default SharedPreferences keys, such as USER_ID, USER_NAME, USER_GENDER, USER_FB_ID,
 * user_agreement and FCM_TOKEN_CHANGED.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdanor.video.chat.R;
import account.AccountUtils;
import app.util.AppVersion;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import persistence.AccountManager;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.bradarex.apprtc.CallService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LandingActivity will be launched at app launch and user have
 * options here to connect to one of the following options
 * 1. Facebook
 * 2. Guest Account
 *
 * Note: the Facebook option is shown only if it is enabled
 * in the remote configuration
 */

public class LandingActivity extends AppCompatActivity {

	/**
	 * Login buttons whose visibility is switched in many places: hidden while a login is running,
	 * and shown again on cancel, error or a cancelled activity result.
	 */
	RelativeLayout facebookButton;
	RelativeLayout guestButton;
	RelativeLayout inviteButton;

	/**
	 * Created lazily in onResume, replaced by a new dialog in registerUser, and set to null in
	 * onStop so the next onResume builds a fresh one.
	 */
	ProgressDialog progressDialog;
	/**
	 * Callbacks for the agreement dialog that is showing now; each negative callback resets both
	 * listeners and dialogFragment to null.
	 */
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;
	protected AgreementDialogFragment dialogFragment;
	/**
	 * Only exists after loginWithFacebook has run; onActivityResult forwards results to it only
	 * when it is non-null.
	 */
	CallbackManager callbackManager;

	/**
	 * True once the user has chosen Continue in the friends dialog, or on the forced path. While
	 * true, showFriendsPermissionDialog skips the dialog, onRequestPermissionsResult resumes the
	 * Facebook path instead of the basic-info dialog, and onStart leaves the buttons alone. Cancel
	 * and error callbacks reset it to false.
	 */
	private boolean friendsPermissionPending = false;
	/**
	 * Stops onCreate and onResume from forwarding an already registered user. It also makes
	 * registerUser reset REGID_SEND_TO_SERVER, and lets a Facebook success call completeLogin even
	 * when a user id already exists.
	 */
	private boolean forceLogin = false;
	private boolean friendsPermissionForced = false;
	private boolean friendsPermissionRequested = false;
	/**
	 * Limits fetchCountryCode to one request per activity instance.
	 */
	private boolean countryCodeRequested = false;
	/**
	 * Name typed in the basic-info dialog; continueAsGuest copies it into firstName, and
	 * registerUser uses it as the fallback name.
	 */
	private String petName = null;
	public boolean playServicesError = false;
	/**
	 * Set in onCreate when a changed push token cannot be sent yet because CallService has no user
	 * token; fetchTokenFromDatabase sends the update and resets the flag once the token is loaded.
	 */
	public boolean tokenUpdatePending = false;

	@Override
	/**
	 * Called when the activity is starting
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		facebookButton = findViewById(R.id.connect_facebook_button);
		guestButton = findViewById(R.id.continue_guest_button);
		inviteButton = findViewById(R.id.invite_notifcation_button);

		// INVISIBLE rather than GONE keeps the button's space in the layout, so the guest button
		// does not move.
		if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
			facebookButton.setVisibility(View.VISIBLE);
		else
			facebookButton.setVisibility(View.INVISIBLE);


		// Written as true on every launch before any token check.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("tokenRegToServer", true).apply();
		String fromGCM = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("GCM_ID", null);

		//Getting token data from FirebaseInstanceId class
		Task<String> token = FirebaseMessaging.getInstance().getToken();
		// getToken is asynchronous and is not awaited here, so the token is used only if the task
		// has already finished successfully; otherwise fromFCM is null.
		String fromFCM = token.isComplete() && token.isSuccessful() ? token.getResult() : null;

		// Re-send when a logged-in user has a token that differs from the stored GCM_ID, or when
		// FCM_TOKEN_CHANGED is true; that flag defaults to true, so a first run always counts.
		// Example: USER_ID set, GCM_ID "a", fromFCM "b" gives a re-send; with fromFCM null, only
		// the flag decides, and null is then stored as GCM_ID.
		if ((fromFCM != null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null && !fromFCM.equals(fromGCM)) || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FCM_TOKEN_CHANGED", true)) {
			Log.i("GCMFCM", "Mismatch in Token: Old :: " + fromGCM + " ,\n new:: " + fromFCM);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("GCM_ID", fromFCM).apply();
			// updateRegIdToServer is called only when CallService already has a user token;
			// otherwise the update is deferred through tokenUpdatePending.
			if (CallService.getDefaultInstance().getUserToken() == null) {
				this.tokenUpdatePending = true;
			} else {
				this.tokenUpdatePending = false;
				CallService.getDefaultInstance().updateRegIdToServer(getApplicationContext(), new CallService.Callback() {
					@Override
					public void onSuccess() {
						// Clearing the flag stops the next launch from re-sending; on error it
						// stays true, so the next launch tries again.
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", false).apply();
					}

					@Override
					public void onError(Exception exception) {
						Log.d("GCMFCM", "regId:: Failed to update token on server");
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", true).apply();
						Toast toast = Toast.makeText(LandingActivity.this, "Failed to register! Check network connection and restart the app", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}

		}
		showVersion();
		// Resets the guard on each creation so fetchCountryCode can ask once for this instance.
		countryCodeRequested =false;
		XmppConnectionService.sessionActive = false;
		//fetch country code from server as part of landing call
		fetchCountryCode();

		// Starts the interstitial counter from zero for the new session.
		ConversationsBaseActivity.interstitialShownCount=0;
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("isSpeakerPhoneOn", true).apply();
		/* fourceFBLogin -- force relogin with Facebook
		   fourceFBFriendsPermission -- ask again for the friends permission
		 */
		if (getIntent().getBooleanExtra("fourceFBLogin", false) && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
			guestButton.setVisibility(View.INVISIBLE);
			inviteButton.setVisibility(View.GONE);
			forceLogin = true;
			connectFacebookOnClickListener(null);
			return;
		} else if (getIntent().getBooleanExtra("fourceFBFriendsPermission", false) && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
			guestButton.setVisibility(View.INVISIBLE);

			forceLogin = true;
			friendsPermissionForced = true;
			friendsPermissionRequested = true;
			showFriendsPermissionDialog();
			// Hide login buttons
			facebookButton.setVisibility(View.GONE);
			guestButton.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			friendsPermissionPending = true;
			return;
		} else if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
			// sync friends
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FB_LOGINWITH_SDK4", false) && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
				syncFacebookFriends(LandingActivity.this, false);
			}
			syncPrefixDetails();
			// syncInProcess is cleared after syncPrefixDetails has already set it, so a later
			// syncPrefixDetails call is not blocked by the flag.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			preferences.edit().putBoolean("has_been_quit", false).apply();
			preferences.edit().putBoolean("syncInProcess", false).apply();

			// Both USER_NAME and USER_GENDER must be stored before the user can skip the
			// basic-info dialog.
			if ((preferences.getString("USER_NAME", null) != null && preferences.getString("USER_GENDER", null) != null)) {
				if (!forceLogin) {
					Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
					// NEW_TASK is needed because the activity is started from the application
					// context, not from this activity.
					intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
					finish();
				}
			} else {
				// forceLogin keeps onResume from calling completeLogin and finishing before the
				// user has filled in the dialog.
				forceLogin = true;
				showBasicInfoDialog();
				return;
			}
			return;
		} else { //Not logged in
			// Not logged in: the invite button appears only when a referrer is stored and no
			// USER_ID exists yet.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firebaseRosterPushed", "Y").apply();
			if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null) && (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null)) {
				inviteButton.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Shows the buttons again when the user is not logged in and no Facebook or forced flow is
		// in progress, for example after returning from another screen.
		if (!(isLoggedIn()) && !friendsPermissionPending && !forceLogin) {
			//To allow other types of login Options
			if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
				facebookButton.setVisibility(View.VISIBLE);
			guestButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Screen", "Setting screen name: " + getLocalClassName());

		// Without Play Services, the resolution dialog is shown and nothing else in onResume runs,
		// including sign-in and forwarding.
		if (!(isPlayServicesAvailable())) {
			checkPlayServices();
			return;
		} else {
			// A dialog that is already showing means a sign-in has started (onPreExecute shows
			// it), so signInAnonymously runs only when none is showing and no token is loaded.
			if (progressDialog == null)
				progressDialog = AccountUtils.createProgressDialog("Please wait...", this);
			if (!progressDialog.isShowing() && CallService.getDefaultInstance().getUserToken() == null) {
				signInAnonymously(this);
			}
		}

		// Already registered: complete the login without asking again
		if ((CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) && !forceLogin) {
			facebookButton.setVisibility(View.GONE);
			guestButton.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			completeLogin(getApplicationContext());
			finish();
		}
		// Re-checked on each resume because a referrer may be stored after onCreate has run.
		if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null) && (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null)) {
			if (inviteButton != null)
				inviteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK delivers its login result through this call; without forwarding, the
		// LoginManager callbacks would never fire.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		// Any cancelled result restores the buttons; the guest button is shown only when no user
		// id exists, and the pending Facebook flow is dropped.
		if (resultCode == RESULT_CANCELED) {
			if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
				facebookButton.setVisibility(View.VISIBLE);
			if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null)
				guestButton.setVisibility(View.VISIBLE);
			else
				guestButton.setVisibility(View.INVISIBLE);
			friendsPermissionPending = false;
		}
	}


	/**
	 * Facebook entry point, also called with a null view from onCreate. If the user agreement has
	 * not been accepted, the agreement dialog is shown first. Accepting stores the agreement and
	 * opens the friends dialog; declining resets the listeners and shows the buttons again.
	 */
	public void connectFacebookOnClickListener(View button) {
		if (!isUserAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptUserAgreement();
					// relogin with friends permission;
					showFriendsPermissionDialog();
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
					if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
						facebookButton.setVisibility(View.VISIBLE);
					guestButton.setVisibility(View.VISIBLE);
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			showFriendsPermissionDialog();
		}
	}

	/**
	 * Works in two modes set by friendsPermissionPending. When false, it shows a dialog whose
	 * Continue button sets the flag and goes on; the neutral Cancel button has no listener and
	 * only closes the dialog. When true, it goes on at once, with no dialog. Going on means
	 * requesting any missing permissions, or else starting the Facebook login and hiding the
	 * buttons. The permission result handler calls back here with the flag set, so the login
	 * starts directly.
	 */
	private void showFriendsPermissionDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Facebook Login");
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage("Allow access to your friends list to video call with them if they have installed this app");
		builder.setNeutralButton(getString(R.string.cancel),
				null
		);
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				friendsPermissionPending = true;
				if (!hasPermissions()) {
					requestPermissions();
				} else {
					loginWithFacebook();
					// Hide login buttons
					facebookButton.setVisibility(View.GONE);
					guestButton.setVisibility(View.GONE);
					inviteButton.setVisibility(View.GONE);
				}
			}
		});

		if (!friendsPermissionPending) {
			builder.create().show();
		} else {
			friendsPermissionPending = true;
			if (!hasPermissions()) {
				requestPermissions();
			} else {
				loginWithFacebook();
				// Hide login buttons
				facebookButton.setVisibility(View.GONE);
				guestButton.setVisibility(View.GONE);
				inviteButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the agreement fragment through the framework fragment manager, passing both callbacks.
	 */
	protected void showAgreementDialog(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		dialogFragment = AgreementDialogFragment.newInstance(positiveListener, negativeListener);
		dialogFragment.show(getFragmentManager(), null);
	}

	/**
	 * Needs all four runtime permissions first. Without them it asks and returns; once they are
	 * granted, onRequestPermissionsResult resumes the dialog flow, but only for a user with no
	 * user id. It then calls registerUser, which may finish the activity later from a callback,
	 * and syncs Facebook friends when a Facebook id is stored.
	 */
	protected void completeLogin(Context context) {

		if (!hasPermissions()) {
			requestPermissions();
			return;
		}
		registerUser();

		String id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null);
		if (id != null) {
			syncFacebookFriends(LandingActivity.this, false);
		}

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("has_been_quit", false).apply();
		ConversationsBaseActivity.interstitialShownCount =0;
	}

	/**
	 * The accepted agreement is stored permanently, so the agreement dialog is not shown again.
	 */
	protected void acceptUserAgreement() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement", true).apply();
	}

	protected boolean isUserAgreementAccepted() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_agreement", false);
	}

	/**
	 * Logged in means CallService reports a user id, not that a Facebook session exists.
	 */
	protected boolean isLoggedIn() {
		return CallService.getDefaultInstance().getUserId(getApplicationContext()) != null;
	}

	private void showVersion() {
		TextView version = findViewById(R.id.version);
		version.setText(getString(R.string.lnd_version, AppVersion.getVersionName(getApplicationContext())));
	}

	/**
	 * Guest entry point: the same agreement gate as Facebook, then the basic-info dialog that
	 * collects a name and gender.
	 */
	public void guestOnClickListener(View button) {
		if (!isUserAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptUserAgreement();
					showBasicInfoDialog();
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			showBasicInfoDialog();
		}
	}

	/**
	 * Profile values registerUser reads; the guest path (firstName, deviceId) or the Facebook
	 * Graph response (all four) fills them, and the basic-info dialog sets gender.
	 */
	private String firstName;
	private String deviceId;
	private String facebookId;
	private String gender;

	/**
	 * Runs from the basic-info dialog's Done button when no USER_ID is stored. It hides the
	 * buttons, drops any pending Facebook flow, takes the typed name and uses the device's
	 * ANDROID_ID as the registration id.
	 */
	private void continueAsGuest() {
		syncPrefixDetails();
		this.facebookButton.setVisibility(View.GONE);
		this.guestButton.setVisibility(View.GONE);
		inviteButton.setVisibility(View.GONE);
		this.friendsPermissionPending = false;
		this.firstName = this.petName;
		this.deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// An id shorter than 14 characters is replaced: nextInt(899999) gives 0 to 899998, so the
		// suffix ranges from 100000 to 999998. For example 423417 plus 100000 gives
		// "000000523417", 12 characters.
		if (deviceId.length() < 14) {
			deviceId = "000000" + (100000 + new Random().nextInt(900000 - 1));
		}
		if (this.deviceId != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// PET_NAME is stored so the basic-info dialog can fill in the name if it is opened
			// again.
			settings.edit().putString("PET_NAME", petName).apply();
			completeLogin(getApplicationContext());
		} else {
			Intent intent = new Intent(getApplicationContext(), eu.pelnemex.conversations.ui.FirebaseGridActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("filter_contacts", "");
			intent.putExtra("conversation", "");
			intent.putExtra("multiple", true);
			if (getIntent().getStringExtra("searchType") != null) {
				intent.putExtra("searchType", getIntent().getStringExtra("searchType"));
			} else {
				intent.putExtra("searchType", "new");
			}
			getApplicationContext().startActivity(intent);
		}
	}


	//Go to the activity which shows the list of contacts
	public void inviteNotificationOnClickListener(View button) {
		// If the user agreement has not been accepted, it is stored first on the positive button.
		// Both branches then open InviteContactActivity with the stored referrer and the multiple
		// flag.
		if (!isUserAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptUserAgreement();
					Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
					intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("multiple", true);
					intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null));
					getApplicationContext().startActivity(intent);

				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("multiple", true);
			intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null));
			getApplicationContext().startActivity(intent);
		}
	}

	//Register user with the server
	@SuppressWarnings("deprecation")
	private void registerUser() {
		// firstName comes from Facebook or the guest copy of petName; petName is used only when
		// firstName is null.
		String name = firstName != null ? firstName : petName;
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).apply();
		String mUserID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null);
		// A stored USER_ID means the account already exists, so only the profile is updated and
		// the user goes to ConversationActivity without registering again.
		if ((mUserID != null)) {
			CallService.getDefaultInstance().updateProfileInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null), name, gender, facebookId, AppVersion.getVersionInfo(getApplicationContext()), getApplicationContext(), null);
			Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
			finish();
			return;
		}
		// Without an id from the guest or Facebook path, there is nothing to register with, so the
		// method returns without any message.
		if (this.deviceId == null) {
			return;
		}

		// On a forced relogin, REGID_SEND_TO_SERVER is reset to false.
		if (forceLogin)
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("REGID_SEND_TO_SERVER", false).apply();

		// A stored "userId" replaces the device or Facebook id, so registration reuses that
		// earlier id.
		String oldUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
		if (oldUserId != null) {
			this.deviceId = oldUserId;
		}

		// Any dialog already showing is dismissed first, so only one is on screen and the field
		// refers to the new one.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(this, "Registering", "Please wait...", true);
		String senderId = "YOUR_SENDER_ID";
		// Register with connection service
		CallService.getDefaultInstance().registerForChat(this.deviceId, name, gender, facebookId, senderId, AppVersion.getVersionInfo(getApplicationContext()), this, new CallService.Callback() {
			@Override
			public void onSuccess() {
				syncPrefixDetails();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", false).apply();
				Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				finish();
			}

			@Override
			public void onError(Exception exception) {
				exception.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast toast = Toast.makeText(LandingActivity.this, "There may be some network problem to register! try again." , Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
					facebookButton.setVisibility(View.VISIBLE);
				guestButton.setVisibility(View.VISIBLE);
				friendsPermissionPending = false;
			}
		});
	}

	private void fetchCountryCode(){
		// Asks only when no COUNTRY_CODE is stored and this instance has not asked yet; APP_PREFIX
		// is set to "dv" before the request, and CallService handles the reply.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("COUNTRY_CODE",null)==null && !countryCodeRequested) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("APP_PREFIX", "dv").apply();
			countryCodeRequested = true;
			CallService.getDefaultInstance().getCountryCode(this);
		}
	}
	@SuppressWarnings("deprecation")
	private void syncPrefixDetails() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String prefixDetails = preferences.getString("PREFIX_DETAILS", null);
		boolean syncInProcess = preferences.getBoolean("syncInProcess", false);
		if (prefixDetails != null || syncInProcess) {
			return;
		}
		preferences.edit().putBoolean("syncInProcess", true).apply();
		CallService.getDefaultInstance().loadPrefixDetails(this, new CallService.Callback() {
			@Override
			public void onSuccess() {
				preferences.edit().putBoolean("syncInProcess", false).apply();
			}

			@Override
			public void onError(Exception exception) {
				preferences.edit().putBoolean("syncInProcess", false).apply();
			}
		});
	}


	private void showBasicInfoDialog() {
		// Same permission gate as completeLogin; onRequestPermissionsResult reopens this dialog
		// for a user with no user id once everything is granted.
		if (!hasPermissions()) {
			requestPermissions();
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Basic Info");
			final EditText nameEdit;
			final View view = this.getLayoutInflater().inflate(R.layout.profile_basicinfo, null);
			nameEdit = view.findViewById(R.id.profile_myname_edittext);
			// Input is capped at 20 characters and kept to one line.
			nameEdit.setMaxEms(20);
			nameEdit.setSingleLine();
			nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
			String storedUserName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_NAME", null);
			String storedPetName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PET_NAME", null);
			// Pre-filled from USER_NAME first, then the stored PET_NAME, then the in-memory
			// petName.
			if (storedUserName != null)
				nameEdit.setText(storedUserName);
			else if (storedPetName != null)
				nameEdit.setText(storedPetName);
			else if (petName != null)
				nameEdit.setText(petName);

			LinearLayout ageLayout = view.findViewById(R.id.agelayout);
			ageLayout.setVisibility(View.GONE);

			final RadioGroup radioGroup = view.findViewById(R.id.radioSex);
			builder.setView(view);
			builder.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
			// The empty listener is replaced after show(), because the default button handler
			// would close the dialog even when validation fails.
			builder.setPositiveButton(getString(R.string.done),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.show();

			// Overriding the button's own click listener keeps the dialog open, so the user can
			// fix a missing gender or a bad name.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					if (nameEdit.getText() == null)
						return;

					petName = nameEdit.getText().toString();
					String nameError = validateName(petName);
					int selectedId = radioGroup.getCheckedRadioButtonId();
					RadioButton radioButton = view.findViewById(selectedId);
					// Gender is read from the first letter of the selected radio button's label;
					// "M" maps to code 1 (male), "F" to 2 (female), and anything else, or no
					// selection, to 0, which shows a toast and stops.
					String gender = radioButton == null ? "" : radioButton.getText().toString().substring(0, 1);

					long genderCode = 0;
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					if (gender.equals("M")) {
						genderCode = 1;
						LandingActivity.this.gender = "male";
					} else if (gender.equals("F")) {
						genderCode = 2;
						LandingActivity.this.gender = "female";
					} else {
						genderCode = 0;
					}

					if (genderCode == 0) {
						Toast toast = Toast.makeText(LandingActivity.this, "Select gender", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					// Gender is saved before the name is checked, so it stays stored even when the
					// name is rejected.
					editor.putString("USER_GENDER", LandingActivity.this.gender).apply();
					editor.putLong("p_gender", genderCode).apply();

					// The dialog closes only when validateName returns null; otherwise its error
					// text is shown and the dialog stays open.
					if (dialog != null && nameError == null) {
						dialog.dismiss();
					} else {
						Toast toast = Toast.makeText(LandingActivity.this, nameError, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}

					// Write username
					editor.putString("USER_NAME", petName).apply();
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).apply();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					///Sending the basic profile
					String userID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null);
					// An existing USER_ID only needs a profile update before going to the
					// conversation screen; otherwise continueAsGuest registers a new account.
					if ((userID != null)) {
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).commit();
						CallService.getDefaultInstance().updateProfileInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null), petName, LandingActivity.this.gender, null, AppVersion.getVersionInfo(getApplicationContext()), getApplicationContext(), null);
						Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
						intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						finish();
					} else
						continueAsGuest();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an acceptable name, or the first error message that applies. Checks run in
	 * order: empty or placeholder substrings (case-sensitive, before lowercasing), banned words,
	 * digits only, length of 3 or less, runs of 4 sequential or 4 equal characters, and finally
	 * letters, dots and spaces only. Examples: "Anna" passes; "12" fails as digits only before the
	 * length check; "Abcdef" passes the first check because of the capital A, then fails the
	 * sequential check once lowercased.
	 */
	public static String validateName(String myName) {
		if ((myName == null || myName.equals("") || myName.contains("abcd") || myName.contains("aabbcc") || myName.contains("my name") || myName.contains("xxx") || myName.contains("xyz") || myName.contains("xxyyzz") || myName.contains("asdf")))
			return "Enter valid name";

		myName = myName.toLowerCase();
		// vulgar words
		if (myName.contains("boob") || myName.contains("sexy") || myName.contains("sex") || myName.contains("lund") || myName.contains("chut") || myName.contains("sex sex") || myName.contains("fuck") || myName.contains("dick") || myName.contains("pussy") || myName.contains("bitch") || myName.contains("asshole") || myName.contains("cock") || myName.contains("piss") || myName.contains("vagina") || myName.contains("blowjob") || myName.contains("prostitute")) {
			return "Name must not contains vulgar word";
		}

		if (Pattern.matches("[0-9]+", myName)) {
			return "Name must be contains char only";
		}
		if (myName.length() <= 3) {

			return "Name length should be 4 char";
		}

		if (hasSequentialChars(myName)) {
			return "4 or more consecutive sequential characters not allowed in name";
		}

		// check name same char is not more than 3
		if (hasRepeatedChars(myName)) {
			return "4 or more consecutive equal characters not allowed in name";
		}

		if (!myName.matches("[a-zA-Z. ]*")) {
			return "Name must be contains char only";
		}

		return null;
	}

	/**
	 * Counts how many times in a row a character is exactly one above the previous one; a count of
	 * 3 means four characters in a row. prev starts at 0, so the first character does not count.
	 * "abc" reaches 2 and gives false; "xabcd" reaches 3 at 'd' and gives true. The comparison is
	 * by char code and is case-sensitive.
	 */
	public static boolean hasSequentialChars(String str) {
		int count = 0;
		char prev = 0;
		boolean retFlag = false;
		for (char curr : str.toCharArray()) {
			if (prev + 1 == curr) {
				count++;
				if (count >= 3) {
					retFlag = true;
					break;
				}
			} else {
				count = 0;
			}
			prev = curr;
		}
		return retFlag;
	}

	/**
	 * Same scan as hasSequentialChars, but it counts characters equal to the previous one; "aaa"
	 * reaches 2 and gives false, while "aaaa" reaches 3 and gives true.
	 */
	public static boolean hasRepeatedChars(String str) {
		int count = 0;
		char prev = 0;
		boolean retFlag = false;
		for (char curr : str.toCharArray()) {
			if (prev == curr) {
				count++;
				if (count >= 3) {
					retFlag = true;
					break;
				}
			} else {
				count = 0;
			}
			prev = curr;
		}
		return retFlag;
	}

	/**
	 * Each call creates a new callback manager and registers it with the shared LoginManager. The
	 * login then asks for the friends, public-profile and gender read permissions, and the result
	 * comes back through onActivityResult into the callbacks below.
	 */
	public void loginWithFacebook() {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			/**
			 * Login successful with code handling response from facebook SDK
			 * @param loginResult
			 */
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d("facebook login", "Login Success");

				// After a successful Facebook login, the invite button appears again when a
				// referrer exists but no USER_ID.
				if ((PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null) && (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null)) {
					inviteButton.setVisibility(View.VISIBLE);
				}

				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						// A Graph error is treated like a cancelled login, so the buttons return.
						if (response.getError() != null) {
							Log.d("facebook login", "Login ERROR");
							onCancel();
						} else {
							// Login happen successfully
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("fourceFBFriendsPermission", false).apply();
							try {
								// A user with a stored Facebook id is not registered again:
								// friends are synced and the user goes straight to conversations.
								boolean isLogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null;
								if (isLogin) {
									syncFacebookFriends(LandingActivity.this.getApplicationContext(), false);
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FB_LOGINWITH_SDK4", true).apply();
									Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
									intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									getApplicationContext().startActivity(intent);
									finish();
									return;
								}
								String dataFromFB = String.valueOf(object);
								System.out.println("JSON Result" + dataFromFB);
								String id = object.getString("id");
								String name = object.getString("first_name");
								String petname = object.getString("name");
								// If the first name has 3 or fewer characters, the full name is
								// used instead, e.g. first name "Al" becomes "Al Smith". Both '='
								// and '"' are then removed.
								firstName = name != null ? name : petname;
								// The Facebook id serves as both registration id and Facebook id,
								// unless registerUser later replaces it with a stored userId.
								deviceId = id;
								facebookId = id;
								if (firstName.length() <= 3)
									firstName = petname;
								firstName = firstName.replaceAll("=", "");
								firstName = firstName.replaceAll("\"", "");
								// Gender is optional in the response; when it is missing, the
								// field keeps its earlier value.
								try {
									gender = object.getString("gender");
								} catch (JSONException e) {
									// gender may be missing
								}
								syncPrefixDetails();
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
								editor.putString("USER_GENDER", gender).apply();
								editor.putString("USER_NAME", firstName).apply();
								editor.putString("USER_FB_ID", facebookId).apply();
								editor.putBoolean("FB_LOGINWITH_SDK4", true).apply();

								// Finally register the user
								if (forceLogin || CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
									completeLogin(getApplicationContext());
								}
							} catch (JSONException e) {
								e.printStackTrace();
								onCancel();
							}
						}
					}
				});
				//Specify the fields to retrieve
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,gender,first_name");
				request.setParameters(parameters);
				request.executeAsync();

				// Shown after the async request is sent, while the Graph response is pending; it
				// is skipped if the activity is finishing.
				if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
					progressDialog.show();
				}

			}

			@Override
			public void onCancel() {
				Log.d("facebook login", "On cancel");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
					facebookButton.setVisibility(View.VISIBLE);
				guestButton.setVisibility(View.VISIBLE);
				friendsPermissionPending = false;
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d("facebook login", exception.toString());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
					facebookButton.setVisibility(View.VISIBLE);
				guestButton.setVisibility(View.VISIBLE);
				friendsPermissionPending = false;
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(LandingActivity.this, Arrays.asList("user_friends", "public_profile", "user_gender"));
	}

	/**
	 * Loads up to 5000 friends and writes each one into the local contact store, replacing any
	 * existing entry by id. The picture url is null for a silhouette. If any friend id was new,
	 * three sync flags are set. A response error stops only when no data arrived. A JSON error
	 * ends the loop, but friends already written stay. executeAndWait would block the calling
	 * thread; every caller shown passes false.
	 */
	private void syncFacebookFriends(final Context context, boolean handleSynchronously) {
		final AccountManager database = AccountManager.getInstance(context);
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(JSONArray data, GraphResponse response) {

						if (response.getError() != null) {
							if (data == null) {
								Log.d("facebook login", "Friend ERROR");
								return;
							}
						}
						Log.d("facebook login", "Friend request success");

						try {
							int total = data != null ? data.length() : 0;
							boolean isFacebookContactAdded = false;
							for (int i = 0; i < total; i++) {
								JSONObject friendData = data.getJSONObject(i);
								String updatedTime = friendData.getString("updated_time");
								JSONObject object = friendData.getJSONObject("picture");
								JSONObject pictureData = object.getJSONObject("data");
								String url = pictureData.getBoolean("is_silhouette") ? null : pictureData.getString("url");
								if (!database.containsContact(friendData.getString("id")))
									isFacebookContactAdded = true;
								database.deleteContact(friendData.getString("id"));
								database.addContact(friendData.getString("name"), friendData.getString("id"), false, null, url, updatedTime);
							}
							if (isFacebookContactAdded) {
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("faceBookSync", true).apply();
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactSyncFirstTime", "Y").apply();
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactChanged", "Y").apply();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, name , picture, updated_time");
		parameters.putInt("limit", 5000);
		request.setParameters(parameters);
		if (handleSynchronously)
			request.executeAndWait();
		else
			request.executeAsync();
	}


	/**
	 * True only when camera, microphone, storage and phone-state permissions are all granted.
	 */
	public boolean hasPermissions() {
		boolean camera = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		boolean audio = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
		boolean storage = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		boolean phone = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		return camera && audio && (storage && phone);
	}

	/**
	 * Collects only the permissions not yet granted and shows a dialog explaining them before the
	 * system prompt. Request code 8954 matches the case in onRequestPermissionsResult; cancelling
	 * does nothing further, and no dialog appears when nothing is missing.
	 */
	public void requestPermissions() {
		boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		boolean storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean phone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		final List <String> missing = new ArrayList <>();
		if (!camera) {
			missing.add(Manifest.permission.CAMERA);
		}
		if (!audio) {
			missing.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!storage) {
			missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!phone) {
			missing.add(Manifest.permission.READ_PHONE_STATE);
		}
		// only request the permissions that have not already been granted

		if (missing.size() > 0) {
			//show dailog to ask permissions
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.app_to_work_permissions))
					.setTitle(getString(R.string.app_name))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									String[] permissionsArray = missing.toArray(new String[missing.size()]);
									ActivityCompat.requestPermissions(LandingActivity.this, permissionsArray, 8954);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (dialog != null)
										dialog.cancel();
								}
							}).show();
		}
	}

	/**
	 * Checks hasPermissions() instead of grantResults. When all four are granted and no user id
	 * exists, the Facebook flow (if pending) or the basic-info dialog resumes; with a user id,
	 * nothing more happens. When any is missing, the request is repeated if the system will show a
	 * rationale, and otherwise a dialog offers the app's settings page.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 8954: {
				if (hasPermissions()) {
					//once permission gives on prompt.
					String userId = CallService.getDefaultInstance().getUserId(getApplicationContext());
					if (userId == null) {
						if (friendsPermissionPending) {
							showFriendsPermissionDialog();
						} else {
							showBasicInfoDialog();
						}
						return;
					}
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
							|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
							|| (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))) {
						requestPermissions();
					} else {

						//no rationale to show for any permission: offer to open the app settings
						new AlertDialog.Builder(this)
								.setTitle(R.string.permission)
								.setMessage(getString(R.string.app_doesnot_work_without_permissions))
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													Intent intent = new Intent(
															android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
													intent.setData(Uri.parse("package:"
															+ getApplicationContext()
															.getPackageName()));
													// Some devices have no app-details screen, so a
													// missing activity falls back to the general
													// application settings list.
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													Intent intent = new Intent(
															android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
													startActivity(intent);
												}
											}
										}).show();
					}
					return;
				}
			}
		}
	}

	/**
	 * Returns whether Google Play Services is available on the device.
	 */
	private boolean isPlayServicesAvailable() {
		// Any status other than SUCCESS, including one that needs an update, counts as
		// unavailable.
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) return false;
		return true;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't and the error is resolvable, display a dialog that lets the
	 * user fix it.
	 */
	private boolean checkPlayServices() {
		// Records every failure in Crashlytics as a non-fatal exception. A resolvable error shows
		// the Play Services dialog with request code 1; cancelling it finishes the activity. A
		// non-resolvable error shows nothing, so each onResume stops here again.
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			Exception e = new Exception("Google Play Services incompatible : " + status);
			FirebaseCrashlytics.getInstance().recordException(e);
			playServicesError = true;
			if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
				GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Toast toast = Toast.makeText(LandingActivity.this, "Google Play services upgrade required to run this Application", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

								finish();
							}
						}).show();
			}
			return false;
		}
		return true;
	}


	/**
	 * doInBackground does no work; the task only shows the progress dialog in onPreExecute and
	 * then runs checkAuth on the main thread in onPostExecute.
	 */
	private void signInAnonymously(final Context context) {
		new AsyncTask <Void, Void, Exception>() {

			@Override

			protected void onPreExecute() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				checkAuth(error);
			}

			//firebase auth
			protected void checkAuth(Exception error) {
				// An existing Firebase user is reused; otherwise an anonymous sign-in must succeed
				// before the token can be read from the database.
				FirebaseAuth auth = FirebaseAuth.getInstance();
				if (auth.getCurrentUser() == null) {
					auth.signInAnonymously()
							.addOnCompleteListener(LandingActivity.this, new OnCompleteListener <AuthResult>() {
								@Override
								public void onComplete(Task <AuthResult> task) {
									if (task.isSuccessful()) {
										fetchTokenFromDatabase();
									} else {
										Toast toast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();

										if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
											progressDialog.dismiss();
										}
									}
								}
							});
				} else {
					fetchTokenFromDatabase();
				}
			}

			@Override
			protected Exception doInBackground(Void... params) {
				return null;
			}
		}.execute();
	}

	/**
	 * Reads one database child a single time and rebuilds the CallService user token from it. Each
	 * three-digit group is parsed as an integer and cast to a char, so the stored value's length
	 * must be a multiple of three. After the token is set, the dialog is dismissed and the
	 * Facebook button is refreshed for users with no USER_ID. Any token update deferred in
	 * onCreate is then sent.
	 */
	private void fetchTokenFromDatabase() {
		//fetch the token only when it is not set yet
		if (CallService.getDefaultInstance().getUserToken() == null) {
			DatabaseReference myRef = FirebaseDatabase.getInstance().getReference().child("flurry_app_id");
			myRef.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// Every three digits of the stored value encode one character of the token
					String value = dataSnapshot.getValue(String.class);
					String token = "";
					for (int i = 0; i < value.length(); i += 3) {
						token += (char) Integer.valueOf(value.substring(i, i + 3)).intValue();
					}
					CallService.getDefaultInstance().setUserToken(token);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String userID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null);
					if (userID == null) {
						if (XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login"))
							facebookButton.setVisibility(View.VISIBLE);
						else
							facebookButton.setVisibility(View.INVISIBLE);
					}
					// The flag is reset before the call, so a second read cannot send the same
					// update twice.
					if (tokenUpdatePending) {
						tokenUpdatePending = false;
						CallService.getDefaultInstance().updateRegIdToServer(getApplicationContext(), new CallService.Callback() {
							@Override
							public void onSuccess() {
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", false).apply();
							}

							@Override
							public void onError(Exception exception) {
								Log.d("GCMFCM", "regId:: Failed to update token on server");
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", true).apply();
							}
						});
					}
				}

				@Override
				public void onCancelled(DatabaseError error) {
					// A cancelled read leaves the token unset; a later onResume with no dialog
					// showing starts another sign-in.
					Toast toast = Toast.makeText(LandingActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A showing dialog is dismissed on stop and the field set to null, so onResume builds a
		// new one for this activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
