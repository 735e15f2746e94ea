/*
 * Runs the landing screen that signs a device in and registers its user for calling, either
 * through Facebook or as a guest who types a name and gender. onCreate and onResume use stored
 * preferences and CallService to decide whether the user is already registered. A registered user
 * is sent on to ConversationActivity; anyone else sees the login buttons while an anonymous
 * Firebase sign-in loads the CallService user token in the background. Each button path first
 * checks runtime permissions, may pause until onRequestPermissionsResult reopens the same dialog,
 * and ends in registerAccount, which registers with CallService and then calls openConversation.
 * Default SharedPreferences carry state between these steps, together with the fields userId,
 * userName, enteredName, gender and facebookId and the pending flags.
 */
package com.ixdanor.video.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;
import eu.pelnemex.conversations.ui.threebytes.AnalyticsApplication;
import eu.pelnemex.conversations.ui.threebytes.ContactsDbHelper;
import eu.pelnemex.conversations.ui.threebytes.AgreementDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import persistence.AccountManager;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountUtils;

import app.util.AppVersion;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import config.AppConfig;

/**
 * The pending and guard flags are plain instance fields and onSaveInstanceState stores nothing, so
 * they start over whenever the activity is recreated.
 */
public class LoginActivity extends Activity {
    /**
     * Set to the newest instance in onCreate and not cleared here, so it keeps pointing at the
     * last LoginActivity created, even after that activity finishes.
     */
    public static LoginActivity instance;
    /**
     * Looked up in onCreate; nearly every flow toggles their visibility to show which login
     * choices remain open.
     */
    RelativeLayout facebookButton, guestButton, inviteButton;
    /**
     * Created in onResume or registerAccount and shown by the sign-in and Facebook flows; onStop
     * dismisses it and sets it to null, so most uses check for null first.
     */
    ProgressDialog progressDialog;
    /**
     * Created anew by loginWithFacebook; onActivityResult forwards results to it only once it
     * exists.
     */
    CallbackManager callbackManager;
    /**
     * facebookLoginPending survives a permission request, so onRequestPermissionsResult resumes
     * Facebook login rather than the guest dialog; failure and cancel callbacks clear it.
     * forceLogin comes from intent extras and, in registerAccount, resets REGID_SEND_TO_SERVER
     * before registering.
     */
    private boolean facebookLoginPending = false, forceLogin = false;
    /**
     * Limits fetchCountryCode to one request per activity instance; onCreate clears it before its
     * own call.
     */
    private boolean countryCodeRequested = false;
    /**
     * Set only by the phone-number path; the basic-info Done handler then calls
     * continueRegistration instead of openFriendsGrid. onResume clears it.
     */
    private boolean phoneRegistration = false;
    /**
     * userId is the id sent by registerAccount. It is set from ANDROID_ID or a random fallback in
     * onCreate, from the Facebook id, or from a result extra, and registerAccount replaces it with
     * the stored "userId" preference when one exists.
     */
    private String userId, userName, facebookId,gender;
    /**
     * Last name typed into the basic-info dialog; it prefills the dialog again and becomes the
     * registration name when no Facebook name is set.
     */
    private String enteredName = null;
    /**
     * Allows at most one login dialog at a time; every button of those dialogs clears it again.
     */
    private boolean dialogShowing = false ;
    public boolean playServicesError=false;
    /**
     * Set when a new FCM token arrives before CallService has a user token; fetchUserToken sends
     * the token once the user token is loaded, then clears this.
     */
    public boolean regIdPending=false;
    /**
     * Holds the consent dialog opened by showConsentDialog; each negative listener clears it along
     * with both listener fields.
     */
    protected AgreementDialogFragment agreementDialog;
    protected DialogInterface.OnClickListener positiveListener;
    protected DialogInterface.OnClickListener negativeListener;

    /**
     * Fills the version label through the lnd_version format string with the installed version
     * name.
     */
    private void showVersion() {
        TextView textview = findViewById(R.id.version);
        String versionName = AppVersion.getVersionName(getApplicationContext());
        String version = getString(R.string.lnd_version, versionName);
        textview.setText(version);
    }

    /**
     * Returns null for an acceptable name, otherwise the message of the first rule that fails. The
     * first word list is matched on the raw text, so it is case-sensitive; all later rules run on
     * a lowercased copy. Example: "Abcde" passes the first list because it holds "Abcd", not
     * "abcd". It lowercases to "abcde", is not all digits and is longer than three characters, but
     * a, b, c, d are four ascending codes, so hasSequentialChars rejects it.
     */
    public static  String validateName(String enteredName) {
        String errorMsg = null ;
        if (enteredName==null || enteredName.equals("") || enteredName.contains("abcd")
                || enteredName.contains("aabbcc") || enteredName.contains("my name")
                || enteredName.contains("xxx")|| enteredName.contains("xyz")
                || enteredName.contains("xxyyzz")|| enteredName.contains("asdf")
        ) {
            // Null and empty input stop here, so none of the later checks ever sees null.
            errorMsg ="Enter valid name";

        } else  {
            enteredName = enteredName.toLowerCase();
            if ( enteredName.equals("se x")
                    || enteredName.equals("sexy")|| enteredName.contains("sex")
                    || enteredName.contains("lund")|| enteredName.contains("chut")
                    || enteredName.contains("sex sex")|| enteredName.contains("fuck")
                    || enteredName.contains("dick")|| enteredName.contains("pussy")
                    || enteredName.contains("bitch")|| enteredName.contains("asshole")
                    || enteredName.contains("cock")|| enteredName.contains("piss")
                    || enteredName.contains("vagina")|| enteredName.contains("blowjob")
                    || enteredName.contains("prostitute")

            )  {
                errorMsg ="Name must not contains vulgar word";

            } else  if (Pattern.matches("[0-9]+",enteredName)) {
                errorMsg = "Name must be contains char only";

            } else if (enteredName.length()<=3) {
                errorMsg = "Name length should be 4 char";
            } else if (hasSequentialChars(enteredName))   {
                errorMsg = "4 or more consecutive sequential characters not allowed in name";

            } else if (hasRepeatedChars(enteredName) ) {

                errorMsg = "4 or more consecutive equal characters not allowed in name";

            }  else if (!enteredName.matches("[a-zA-Z. ]*" ) ) {
                errorMsg = "Name must be contains char only";
            }  else {
                errorMsg=null;
            }

        }
        return errorMsg;
    }

    /**
     * Confirms Facebook login with a dialog, or skips the dialog when facebookLoginPending is
     * already set, as it is when onRequestPermissionsResult calls back after a grant. In both
     * branches missing permissions are requested first, and loginWithFacebook runs only when all
     * of them are held. The login buttons are then hidden until a failure callback shows them
     * again.
     */
    private void showFacebookLoginDialog() {
        if (dialogShowing) return;
        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setCancelable(false);
        builder.setTitle("Facebook Login");
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setMessage("Allow access to your friends list, which will allow you to video call them if they too have installed this app");
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
            }
        });
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before the permission check so that, if the grant is needed, the callback
                // re-enters this method and takes the branch that skips the dialog.
                facebookLoginPending = true;
                dialogShowing = false;
                if (!hasAllPermissions()) {
                    requestMissingPermissions();
                    return;
                }
                loginWithFacebook();
                facebookButton.setVisibility(View.GONE);
                guestButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);


            }
        });
        // With a login already pending, the same steps as the Continue button run without asking a
        // second time.
        if (!facebookLoginPending) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            facebookLoginPending = true;
            dialogShowing = false;
            if (!hasAllPermissions()) {
                requestMissingPermissions();
                return;
            }
            loginWithFacebook();
            facebookButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);

        }
    }

    /**
     * Collects the guest's name and gender. When permissions are missing it requests them and
     * returns; onRequestPermissionsResult reopens this dialog after the grant if CallService still
     * has no user id. Any exception thrown while building the dialog is printed and ignored.
     */
    private void showBasicInfoDialog() {
        if (!hasAllPermissions()) {
            requestMissingPermissions();
            return;
        }
        try {
            //If another dialog is shown, dont show further
            if (dialogShowing) return;
            dialogShowing = true;
            // opening dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle("Basic Info");

            // getting the view that we want to use in AlertDialog
            LayoutInflater li = getLayoutInflater();
            final View dialogView = li.inflate(R.layout.profile_basicinfo, null);
            final EditText nameEdit = dialogView.findViewById(R.id.profile_myname_edittext);
            nameEdit.setMaxEms(20);
            nameEdit.setSingleLine();
            nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            // Prefill order: the saved USER_NAME, then PET_NAME, then the name typed earlier in
            // this activity.
            String userNameLocal = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_NAME", null);
            String petName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PET_NAME", null);
            if (userNameLocal != null) {
                nameEdit.setText(userNameLocal);
            } else if (petName != null) {
                nameEdit.setText(petName);
            } else if (enteredName != null) {
                nameEdit.setText(enteredName);
            }
            final LinearLayout layoutDOB = dialogView.findViewById(R.id.agelayout);
            // Only name and gender are asked here, so the age section of the shared layout stays
            // hidden.
            layoutDOB.setVisibility(View.GONE);
            //for gender selection
            final RadioGroup genderRadioGroup = dialogView.findViewById(R.id.radioSex);

            builder.setView(dialogView);
            //buttons
            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialogShowing = false;
                }
            });
            // Set up the buttons
            builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                // The View listener put on this button after show() replaces the default handler,
                // which would call this listener and dismiss the dialog; that replacement is what
                // keeps the dialog open on invalid input.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Here we need to override the default listener (which dismisses the dialog) for preventing dismissing,
                    // instead we validate what the user entered in the EditText
                    dialogShowing = false ;
                }
            });
            builder.setCancelable(false);

            final AlertDialog alertDialog = builder.create();

            alertDialog.show();
            // getButton returns the button only after show(), which is why the listener is
            // attached at this point.
            final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nameEdit.getText() == null) return ;
                    enteredName = nameEdit.getText().toString();
                    String errorMsg = validateName(enteredName);
                    String genderstring = null;
                    int selectedSex = genderRadioGroup.getCheckedRadioButtonId();
                    // A checked id of -1 means no radio button is selected; it maps to an empty
                    // string, so no gender code is chosen.
                    String sex = selectedSex == -1 ? "" : ((RadioButton) dialogView.findViewById(selectedSex)).getText().toString();
                    Long genderCode = 0L;
                    // Gender is taken from the first letter of the button text: "M…" gives code 1
                    // "male", "F…" gives code 2 "female". Anything else leaves code 0, and the
                    // dialog stays open with a prompt.
                    if (sex.startsWith("M")) {
                        genderCode = 1L;
                        genderstring = "male";
                        gender=genderstring;
                    } else if (sex.startsWith("F")) {
                        genderCode = 2L;
                        genderstring = "female";
                        gender=genderstring;
                    }
                    if (genderCode == 0L) {
                        Toast toast = Toast.makeText(LoginActivity.this, "Select gender", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                    // Gender is saved before the name is checked, so it is kept even when the name
                    // is rejected.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString("USER_GENDER", gender).putLong("p_gender", genderCode).apply();


                    if (alertDialog != null && errorMsg == null) {
                        alertDialog.dismiss();
                        dialogShowing = false;
                        editor.putString("USER_NAME", enteredName).apply();
                        //If user already registered continue
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).apply();
                            CallService.getDefaultInstance().updateProfileInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null)
                                    , enteredName,  gender, null, 1, getApplicationContext(), null);

                            openConversation();
                        } else {
                            // The keyboard is hidden here because the dialog has already been
                            // dismissed and the flow continues on this screen.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                            // phoneRegistration is cleared afterwards, so a later Done from the
                            // guest button leads to openFriendsGrid.
                            if (phoneRegistration) {
                                continueRegistration();
                                phoneRegistration = false;
                            } else {
                                openFriendsGrid();
                            }
                        }
                    } else {
                        // Shows the validateName message. Gender, by contrast, has already been
                        // saved.
                        Toast toast = Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the current identity with CallService. When USER_ID is already stored it only
     * updates the profile and opens conversations. With neither USER_ID nor userId it does
     * nothing. The name prefers the Facebook name over the typed one. p_fetchprofile is stored as
     * true first, so openConversation skips the ad wait after either path.
     */
    private void registerAccount() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("p_fetchprofile", true).apply();
        String name = userName != null?userName:enteredName;


        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null) {
            if(facebookId!=null)
                AccountUtils.setLoginProvider(getApplicationContext(), "facebook.com");
            CallService.getDefaultInstance().updateProfileInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null)
                    , name,  gender, facebookId, 1, getApplicationContext(), null);


            openConversation();
            return;
        } else if (userId == null) {
            return;
        }
        //If user loggedout , the call regtoserver
        if(forceLogin)
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("REGID_SEND_TO_SERVER", false).apply();
        // A stored "userId", written by an earlier successful non-Facebook registration, takes
        // precedence over the ANDROID_ID-based id chosen in onCreate, so a repeated registration
        // reuses the same id.
        String phoneNumber = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
        if (phoneNumber != null) userId = phoneNumber;
        // On success this dialog is not dismissed here; it stays up until onStop dismisses it as
        // the activity leaves the screen. Only onError closes it in this method.
        progressDialog = ProgressDialog.show(this, "Registering", "Please wait...", true);
        CallService.getDefaultInstance().registerForChat(userId, name,gender, facebookId, "YOUR_FCM_SENDER_ID", 1,
                LoginActivity.this,new CallService.Callback(){

                    @Override
                    public void onSuccess() {
                        FirebaseCrashlytics.getInstance().setUserId(AccountUtils.getAccountId(getApplicationContext()));
                        syncPrefixDetails();
                        // Only non-Facebook registrations store the id as the verified mobile and
                        // as "userId", which the next registration reads back.
                        if (facebookId == null) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            editor.putString("mobileverified", "Y");
                            editor.putString("mymobile", userId);
                            editor.putString("userId", userId);
                            editor.apply();
                        }
                        //reset the flag on success
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED",false).apply();
                        if(facebookId!=null)
                        AccountUtils.setLoginProvider(getApplicationContext(), "facebook.com");

                        openConversation();

                    }

                    @Override
                    public void onError(Exception ex) {
                        ex.printStackTrace();
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        Toast toast = Toast.makeText(LoginActivity.this, "Failed to register! Try again.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if(XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login")) {
                            facebookButton.setVisibility(View.VISIBLE);
                        }
                        guestButton.setVisibility(View.VISIBLE);
                        facebookLoginPending = false;
                    }


                });

    }

    /**
     * Uses an AsyncTask with no background work purely to order UI steps. onPreExecute shows the
     * progress dialog, and onPostExecute, on the main thread, signs in to Firebase anonymously
     * when no user is signed in, then loads the CallService user token. A user who is already
     * signed in goes straight to fetchUserToken. context is used only for the failure toast.
     */
    private void signInAnonymously(final Context context) {

        new AsyncTask<Void, Void, Exception>() {


            @Override
            protected void onPostExecute(Exception result) {
                final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                if (firebaseAuth.getCurrentUser() == null) {

                    // Exceptions thrown while starting the sign-in are discarded, and the progress
                    // dialog then stays up until onStop.
                    try {
                        firebaseAuth.signInAnonymously()
                                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {

                                            fetchUserToken();

                                        } else {
                                            // If sign in fails, display a message to the user.
                                            Toast toast = Toast.makeText(context,
                                                    "Could not reach server, check your internet connection.",
                                                    Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                          if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                          }


                                        }

                                    }


                                });
                    } catch (Exception ex) {
                    }
                } else {

                    fetchUserToken();

                }


            }

            @Override
            protected void onPreExecute() {
                if (progressDialog != null) {
                     progressDialog.show();
                }


            }
            @Override
            protected Exception doInBackground(Void... params) {

                return null;
            }
        }.execute();
    }

    /**
     * After 1200 ms it starts ConversationActivity and finishes this activity one second later. If
     * an app-open ad is available or showing and p_fetchprofile is stored as false, it instead
     * marks the ad as pending and returns. Another 3000 ms later it calls onAdClosed if the ad is
     * still pending and has not started. Every delayed step stops early if the activity is already
     * finishing.
     */
    private void openConversation() {
        // signed in: calls may ring again after a "Disconnect and exit"
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("has_been_quit", false).apply();
        TextView textLicences = findViewById(R.id.textLicences);
        textLicences.setVisibility(View.GONE);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (isFinishing()) return;
                        if ((AnalyticsApplication.appOpenManager.isAdAvailable() || AnalyticsApplication.appOpenManager.isShowingAd)
                                && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("p_fetchprofile", true)) {
                            AnalyticsApplication.appOpenManager.isAdPending = true;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) return;
                                    if (AnalyticsApplication.appOpenManager.isAdPending && !AnalyticsApplication.appOpenManager.isShowingAd) {
                                        AnalyticsApplication.appOpenManager.onAdClosed();
                                    }
                                }
                            }, 3000);
                            return;
                        }
                        Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                        // The activity is started from the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP together with SINGLE_TOP reuses an
                        // existing ConversationActivity instead of stacking a new one.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getApplicationContext().startActivity(intent);
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        finish();

                                    }
                                }, 1000);

                    }
                }, 1200);

    }

    /**
     * Runs after the guest dialog: hides the login buttons, starts a prefix sync, and registers
     * with the typed name when there is one. With no name it opens FirebaseGridActivity as a
     * multi-select list, passing on the caller's searchType or "new".
     */
    private void openFriendsGrid() {
        //List friends

        syncPrefixDetails();
        facebookButton.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        inviteButton.setVisibility(View.GONE);
        facebookLoginPending = false;

        if(enteredName!=null) {
            userName = enteredName;
            refreshFacebookSession(getApplicationContext());
        } else {
            Intent intent = new Intent(getApplicationContext(), FirebaseGridActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("filter_contacts", "");
            intent.putExtra("conversation","");
            intent.putExtra("multiple",true);
            if (getIntent().getStringExtra("searchType")!=null)
                intent.putExtra("searchType", getIntent().getStringExtra("searchType"));
            else
                intent.putExtra("searchType" ,"new");


            getApplicationContext().startActivity(intent);
        }


    }

    /**
     * Phone-number path: copies the typed name into userName, then registers only when userId is
     * known; otherwise nothing further happens.
     */
    private void continueRegistration() {
        syncPrefixDetails();
        if(enteredName!=null)
            userName = enteredName;
        if (userId != null) {
            refreshFacebookSession(getApplicationContext());
        }
    }

    /**
     * Copies the friends flagged 1 in the contactlist table of ContactsDbHelper's database into
     * AccountManager, then deletes callhistory.db. An empty table returns before the delete, and
     * any exception ends the import silently without deleting. Numbers keep only letters and
     * digits and are cut to their last 10 characters. Example: "+1 (555) 010-9999" becomes
     * "15550109999", which is 11 characters, so it ends as "5550109999".
     */
    public static void importOldFriends(Context context) {
        //Import from callhistory.db
        try {
            String[] projection = {

                    "friendname",
                    "friendnumber"
            };
            String selection = " flag = 1 ";
            ContactsDbHelper mDbHelper = new ContactsDbHelper(context);
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            Cursor cursor = db.query(
                    "contactlist",   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null,             // The sort order
                    null              // No limit
            );
            int friendCount = cursor.getCount();
            if (friendCount == 0) return;
            cursor.moveToFirst();

            AccountManager accountManager = AccountManager.getInstance(context);

            for (int nIndex = 0; nIndex < friendCount; nIndex++) {
                // The first pass keeps letters, digits, *, # and +; the \W pass then removes *, #
                // and + as well, leaving only letters and digits.
                String phoneNumber = cursor.getString(1).replaceAll("[^a-zA-Z0-9*#+]", "").replaceAll("\\W", "");
                if (phoneNumber.length() > 10)
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                accountManager.addContact(cursor.getString(0), phoneNumber, true, phoneNumber, null, null);
                cursor.moveToNext();
            }
            context.deleteDatabase("callhistory.db");
        } catch (Exception ex) {
        }
    }

    /**
     * Reports any non-success status to Crashlytics, sets playServicesError and returns false. For
     * errors the user can resolve, the Google error dialog (request code 1) is shown, and
     * cancelling it shows a toast and finishes the activity. Errors the user cannot resolve just
     * return false with no dialog.
     */
    private boolean checkPlayServices() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {

            FirebaseCrashlytics.getInstance().recordException(new Exception("Google Play Services incompatible : " + status));
            playServicesError=true;
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Toast toast = Toast.makeText(LoginActivity.this, "Google Play services upgrade required to run this Application", Toast.LENGTH_SHORT);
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
     * True once four equal characters appear in a row. Each repeat of the previous character
     * raises count, any change resets it, and count 3 means four in a row. "aaab" gives counts 0,
     * 1, 2, 0 and passes; "aaaa" reaches 3 and fails.
     */
    public static boolean hasRepeatedChars( String str )
    {
        char[] strArray = str.toCharArray();
        // Starts at the zero char, so the first letter of normal text never counts as a repeat.
        char previous = 0;
        int count = 0;
        for ( char ch : strArray )
        {
            if ( previous == ch )
            {
                count++;
                if ( count >= 3 )
                    return true;
            }
            else
            {
                count = 0;
            }

            previous = ch ;
        }
        return false;
    }

    /**
     * Same counting as hasRepeatedChars, but for codes that each rise by exactly one. "abcd" gives
     * 0, 1, 2, 3 and fails; "abce" drops back to 0 at 'e' and passes. Descending runs such as
     * "dcba" never count.
     */
    public static boolean hasSequentialChars( String str )
    {
        char[] strArray = str.toCharArray();
        char previous = 0;
        int count = 0;
        for ( char ch : strArray )
        {
            if ( previous + 1 == ch )
            {
                count++;
                if ( count >= 3 )
                    return true;
            }
            else
            {
                count = 0;
            }

            previous = ch ;
        }
        return false;
    }

    /**
     * Runs only while CallService has no user token. It reads the flurry_app_id node of the
     * Firebase database once, turns it into the token, stores that in CallService and dismisses
     * the progress dialog. If an FCM token was waiting (regIdPending), it is sent now, and
     * FCM_TOKEN_CHANGED records the outcome so that onCreate retries the send on a later start
     * after a failure.
     */
    private void fetchUserToken() {

        if (CallService.getDefaultInstance().getUserToken() == null) {

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = database.getReference().child("flurry_app_id");
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError error) {
                    Toast toast = Toast.makeText(LoginActivity.this,
                            "Could not reach server, check your internet connection.",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String authenticate = dataSnapshot.getValue(String.class);
                    int pos = 0;
                    String decrypted = "";
                    // Every three digits encode one character code
                    while (pos < authenticate.length()) {
                        String str = authenticate.substring(pos, pos + 3);
                        decrypted = decrypted + (char) Integer.valueOf(str).intValue();
                        pos = pos + 3;
                    }
                    CallService.getDefaultInstance().setUserToken(decrypted);
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    //if fcm id changed before init, retry on success
                    if (regIdPending) {
                        // Cleared before the send, so a second arrival here does not send the
                        // token twice.
                        regIdPending =false;
                        CallService.getDefaultInstance().updateRegIdToServer(getApplicationContext(),new CallService.Callback(){
                            @Override
                            public void onSuccess() {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED",false).apply();
                            }

                            @Override
                            public void onError(Exception ex) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED",true).apply();

                            }
                        }

                        );


                    }
                }

            });


        }

    }

    /**
     * Asks CallService for the country code only when none is stored and this instance has not
     * asked yet; at the same time APP_PREFIX is stored as "dv".
     */
    private void fetchCountryCode() {
        String countryCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("COUNTRY_CODE", null);


        if (countryCode == null && !countryCodeRequested) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("APP_PREFIX", "dv").apply();
            //request country code only once
            countryCodeRequested = true;
            CallService.getDefaultInstance().getCountryCode(this);
        }
    }

    /**
     * Starts loadPrefixDetails only when no PREFIX_DETAILS are stored and the syncInProcess
     * preference shows no load running. Both callbacks clear that flag, so overlapping requests
     * are blocked only while a load is pending. Since the flag is kept in preferences it outlives
     * the activity; onCreate clears it for registered users.
     */
    private void syncPrefixDetails() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //No sync of prefix details, if there is app prefix set
        String prefixDetails = prefs.getString("PREFIX_DETAILS", null);
        boolean syncInProcess = prefs.getBoolean("syncInProcess", false);
        if (prefixDetails == null && !syncInProcess) {
            prefs.edit().putBoolean("syncInProcess", true).apply();
            CallService.getDefaultInstance().loadPrefixDetails(this,new CallService.Callback(){

                @Override
                public void onSuccess() {
                    prefs.edit().putBoolean("syncInProcess", false).apply();
                }

                @Override
                public void onError(Exception ex) {
                    prefs.edit().putBoolean("syncInProcess", false).apply();

                }
            });

        }
    }

    /**
     * Starts Facebook login for public_profile and user_gender. On success it shows the invite
     * button to referred users who are not registered, then asks the Graph API for id, name,
     * gender and first_name while the progress dialog shows. The profile callback saves name,
     * gender and Facebook id to preferences and registers through refreshFacebookSession when
     * login is forced or CallService has no user id. A Graph error, or a profile missing a
     * required field, goes to onCancel, which restores the login buttons.
     */
    public void loginWithFacebook() {

        // A fresh CallbackManager per attempt; these callbacks fire only once onActivityResult
        // feeds it the login result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {


                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null
                        && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null) {
                    inviteButton.setVisibility(View.VISIBLE);
                }


                final GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (response.getError() == null) {

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("fourceFBFriendsPermission", false).apply();
                                    try {
                                        String jsonresult = String.valueOf(object);
                                        System.out.println("JSON Result" + jsonresult);
                                        String id = object.getString("id");
                                        String first_name = object.getString("first_name");
                                        String full_name = object.getString("name");
                                        // getString throws on a missing field, so a missing
                                        // first_name reaches the JSONException handler rather than
                                        // the full-name fallback.
                                        userName = (first_name != null) ? first_name : full_name;
                                        userId = facebookId = id;

                                        // First names of three characters or fewer are replaced by
                                        // the full name, the same four-character minimum that
                                        // validateName applies to typed names.
                                        if (userName.length() <= 3) userName = full_name;

                                        // Strips '=' and '"' from the name before it is stored.
                                        userName = userName.replaceAll("=", "");
                                        userName = userName.replaceAll("\"", "");

                                        // Gender is optional in the profile; when it is missing,
                                        // the gender field keeps whatever value it held before.
                                        try {
                                            gender = object.getString("gender");
                                        } catch (JSONException e) {
                                        }
                                        syncPrefixDetails();
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("USER_GENDER", gender)
                                                .putString("USER_NAME", userName).putString("USER_FB_ID", facebookId).putString("DEFAULT_PICTURE", null).putBoolean("FB_LOGINWITH_SDK4", true).apply();
                                        if (forceLogin || CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                                            refreshFacebookSession(getApplicationContext());
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Calls the enclosing FacebookCallback's onCancel, because
                                        // the Graph callback has no method of that name.
                                        onCancel();
                                    }
                                } else {
                                    // the profile can't be read: back to the login buttons
                                    onCancel();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,gender,first_name");
                request.setParameters(parameters);
                request.executeAsync();
                // The dialog is shown only after the Graph request is queued; only onCancel and
                // onError dismiss it.
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

            }

            @Override
            public void onCancel() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if(XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login")) {
                    facebookButton.setVisibility(View.VISIBLE);
                }
                guestButton.setVisibility(View.VISIBLE);
                facebookLoginPending = false;
            }

            @Override
            public void onError(FacebookException exception) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if(XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login")) {
                    facebookButton.setVisibility(View.VISIBLE);
                }
                guestButton.setVisibility(View.VISIBLE);
                facebookLoginPending = false;
            }


        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","user_gender"));
    }

    private void renewFacebookSession(Context context, boolean retry) {
    }

    /**
     * Counts as registered when CallService knows a user id, or when the isRegisteredWithUs flag
     * is set in preferences.
     */
    protected boolean isRegisteredUser() {

        return (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) || (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isRegisteredWithUs", false));
    }

    /**
     * Checks every runtime permission the flows need. A permission counts as granted on SDK levels
     * where it does not apply: storage write from API 30, media reads below 33 (TIRAMISU),
     * Bluetooth connect below 31, notifications below 33. requestMissingPermissions repeats the
     * same tests, so the two methods must change together.
     */
    public boolean hasAllPermissions() {
        boolean hasPermissions = true;

        boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean hasAudioPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        boolean hasStoragePermission= (Build.VERSION.SDK_INT>=30 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean hasReadMediaStoragePermission= (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                ));
         boolean hasContactsPermission= (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);
        boolean hasBluetoothPermission = (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED);
        boolean hasNotificationPermission = (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);

        if (!hasCameraPermission
                || !hasAudioPermission
                || !hasStoragePermission
                || !hasContactsPermission
                || !hasReadMediaStoragePermission
                || !hasBluetoothPermission
                || !hasNotificationPermission) {
            hasPermissions = false;
        }

        return hasPermissions;
    }

    /**
     * Collects the missing permissions with the same tests as hasAllPermissions. If any are
     * missing, it explains why in a dialog before requesting them with code 8954. The three media
     * permissions are requested together whenever any one of them is missing. Cancel only closes
     * the dialog, leaving the login flow where it stopped.
     */
    public void requestMissingPermissions() {
        boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean hasAudioPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        boolean hasStoragePermission= (Build.VERSION.SDK_INT>=30 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean hasReadMediaStoragePermission= (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                ));
        boolean hasContactsPermission= (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);
        boolean hasBluetoothPermission = (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED);
        boolean hasNotificationPermission = (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
        List<String> missingPermissions = new ArrayList<>();
        if (!hasCameraPermission) missingPermissions.add(Manifest.permission.CAMERA);
        if (!hasAudioPermission) missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        if (!hasStoragePermission) missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasContactsPermission) missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        if (!hasBluetoothPermission) missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (!hasReadMediaStoragePermission) {
            missingPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            missingPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            missingPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        if (!hasNotificationPermission) missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        if (missingPermissions.size() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.app_to_work_permissions))
                    .setTitle(getString(R.string.app_name))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] missing = new String[missingPermissions.size()];
                            missingPermissions.toArray(missing);
                            // Code 8954 is the one onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions(LoginActivity.this, missing, 8954);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialog!=null) {
                                dialog.cancel();
                            }

                        }
                    })
                    .show();
        }
    }

    /**
     * For code 8954, once every permission is held and no user id exists, it resumes the flow that
     * asked: Facebook when facebookLoginPending is set, otherwise the guest dialog. If something
     * is still missing and Android would show a rationale for any relevant permission, it asks
     * again. When no rationale is due, as after "Don't ask again", it offers this app's settings
     * page and falls back to the general apps list when that page cannot be opened. The SDK checks
     * mirror those in hasAllPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8954: {
                if (hasAllPermissions()) {
                    if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {

                        if (facebookLoginPending) {
                            showFacebookLoginDialog();
                        } else {
                            showBasicInfoDialog();
                        }
                    }
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                            Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                   Manifest.permission.RECORD_AUDIO)
                            || (Build.VERSION.SDK_INT < 30 && ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                   Manifest.permission.READ_PHONE_STATE)
                            || (Build.VERSION.SDK_INT >= 31
                                    && ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                           Manifest.permission.BLUETOOTH_CONNECT))
                            || (Build.VERSION.SDK_INT >= 33
                                    && (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                           Manifest.permission.READ_MEDIA_AUDIO)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                           Manifest.permission.READ_MEDIA_VIDEO)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                           Manifest.permission.READ_MEDIA_IMAGES)))) {
                        requestMissingPermissions();
                    } else {
                        new android.app.AlertDialog.Builder(this)
                                .setTitle(R.string.permission)

                                .setMessage(getString(R.string.app_doesnot_work_without_permissions))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            //Open the specific App Info page:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                            startActivity(intent);

                                        } catch ( ActivityNotFoundException e ) {
                                            //Open the generic Apps page:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivity(intent);

                                        }

                                    }
                                })
                                .show();
                    }
                }

            }
        }
    }

    /**
     * Availability check with no side effects; onResume calls it first, so checkPlayServices, with
     * its dialog and Crashlytics report, runs only on failure.
     */
    private boolean isPlayServicesAvailable() {
        // check the device for Google Play Services
        int checkGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            // if google play services is not available
            // we will get back an integer indicating what error occurred
            return false;
        }
        return true;
    }

    /**
     * Without Play Services it only runs checkPlayServices and stops. Otherwise it makes sure a
     * progress dialog exists, starts anonymous sign-in while no user token is loaded, and sets
     * button visibility. A forced login shows only Facebook, a registered user sees no buttons,
     * and a referred user without a stored USER_ID gets the invite button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean playServicesAvailable= isPlayServicesAvailable();
        if(!playServicesAvailable){
            checkPlayServices();
            return;
        }
        // onStop sets this to null, so a new dialog is built each time the screen comes back.
        if(progressDialog==null) {
            progressDialog = AccountUtils.createProgressDialog("Please wait...", LoginActivity.this);
        }

        // The isShowing check stops a second sign-in from starting while the first one's dialog is
        // still up.
        if(!progressDialog.isShowing() && CallService.getDefaultInstance().getUserToken() == null) {
            signInAnonymously(this);
        }
        // Cleared so a phone path from an earlier visit cannot redirect the next guest dialog.
        phoneRegistration = false;
        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) == null|| forceLogin) {

            if (forceLogin) {
                facebookButton.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.INVISIBLE);
            }
        } else {
            facebookButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null
                && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null) {

            if (inviteButton != null) inviteButton.setVisibility(View.VISIBLE);
        }



    }

    /**
     * An unregistered user with no login pending or forced sees the guest button, and the Facebook
     * button too when remote config allows it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!isRegisteredUser() && !facebookLoginPending && !forceLogin) {
            if(XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login")) {
                facebookButton.setVisibility(View.VISIBLE);
            }

            guestButton.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Dismisses and drops the progress dialog when the screen stops; onResume then builds a fresh
     * one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Stores the agreement as accepted and always returns true, so each click handler below goes
     * straight to its login step.
     */
    protected boolean confirmAgreement() {
        markAgreementAccepted();
        return true;
    }

    protected void markAgreementAccepted() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement", true).apply();
    }

    /**
     * Shows the agreement dialog once. user_agreement is stored right after the dialog is shown
     * rather than when the user answers, so it does not appear again either way.
     */
    protected void showUserAgreement() {
        boolean userAgreed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_agreement", false);
        if (userAgreed) {
            return;
        }

        AgreementDialogFragment.newInstance(null, null).show(getFragmentManager(), null);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement", true).apply();
    }

    /**
     * Keeps the created dialog in agreementDialog so that a negative listener can drop it.
     */
    protected void showConsentDialog(DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        agreementDialog = AgreementDialogFragment.newInstance(positiveClickListener, negativeClickListener);
        agreementDialog.show(getFragmentManager(), null);
    }

    /**
     * Registers through registerAccount once all permissions are held, calls renewFacebookSession
     * when a Facebook id is stored, and resets loginState to 0. With permissions missing it
     * requests them and returns; registration restarts only when onRequestPermissionsResult
     * reopens a login dialog.
     */
    protected void refreshFacebookSession(Context context) {
        if (!hasAllPermissions()) {
            requestMissingPermissions();
            return;
        }
        registerAccount();
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null) {
            renewFacebookSession(this, false);
        }
        AppConfig.loginState = 0;
    }

    /**
     * Facebook button handler, also called with a null view from onCreate for forced logins. If
     * the agreement is not confirmed, the Facebook dialog waits for a positive consent answer, and
     * a refusal shows the login buttons again.
     */
    public void connectFacebookOnClickListener(View view) {

        if (!confirmAgreement()) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAgreementAccepted();
                    showFacebookLoginDialog();
                }
            };


            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveListener = null;
                    negativeListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                    facebookButton.setVisibility(View.VISIBLE);
                    guestButton.setVisibility(View.VISIBLE);
                }
            };
            showConsentDialog(positiveListener, negativeListener);
        } else {
            showFacebookLoginDialog();
        }
    }


    /**
     * Phone path, also called with a null view from onCreate for users flagged isRegisteredWithUs.
     * It sets phoneRegistration and opens the basic-info dialog, so Done continues registration
     * with the known userId; consent is handled as for the Facebook button.
     */
    public void connectPhoneNumberOnClickListener(View view) {

        if (!confirmAgreement()) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAgreementAccepted();
                    phoneRegistration = true;
                    showBasicInfoDialog();
                }
            };


            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveListener = null;
                    negativeListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                    facebookButton.setVisibility(View.VISIBLE);
                    guestButton.setVisibility(View.VISIBLE);
                }
            };
            showConsentDialog(positiveListener, negativeListener);
        } else {
            phoneRegistration = true;
            showBasicInfoDialog();
        }
    }

    /**
     * Guest button: opens the basic-info dialog without phoneRegistration, so Done leads to
     * openFriendsGrid.
     */
    public void guestOnClickListener(View view) {

        if (!confirmAgreement()) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAgreementAccepted();
                    showBasicInfoDialog();
                }
            };


            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveListener = null;
                    negativeListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                }
            };
            showConsentDialog(positiveListener, negativeListener);
        } else {
            showBasicInfoDialog();
        }
    }

    /**
     * Invite button: opens InviteContactActivity as a multi-select list with the stored referrer,
     * behind the consent dialog when the agreement is not confirmed.
     */
    public void inviteNotificationOnClickListener(View view) {

        if (!confirmAgreement()) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markAgreementAccepted();
                    Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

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
                    agreementDialog = null;
                    dialog.dismiss();
                }
            };
            showConsentDialog(positiveListener, negativeListener);
        } else {
            Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("multiple", true);
            intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null));
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Passes every result to the Facebook CallbackManager first. Request code 11 with a non-null
     * "userId" extra then sets userId and starts registration.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if(requestCode == 11){
            if(data!=null && data.getExtras() != null && data.getExtras().getString("userId") != null){
                userId = data.getExtras().getString("userId");
                refreshFacebookSession(getApplicationContext());
            }
        }
    }

    /**
     * Inflates the landing screen, publishes instance, fetches the FCM token and resets call and
     * session flags. A forced login for a known user jumps straight to the Facebook flow. A known
     * user otherwise goes to ConversationActivity, or to the basic-info dialog when the stored
     * name or gender is missing. A new user gets an id from ANDROID_ID, or a random fallback, and
     * waits at the login buttons; a user with isRegisteredWithUs set is sent down the phone path
     * instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        instance = this;
        if(getActionBar()!=null) {
            getActionBar().hide();
        }
        facebookButton = findViewById(R.id.connect_facebook_button);
        guestButton = findViewById(R.id.continue_guest_button);
        inviteButton = findViewById(R.id.invite_notifcation_button);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("tokenRegToServer", true).apply();
        // The token stored before this start, compared below with the fresh one.
        final String oldToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("GCM_ID", null);

        FirebaseCrashlytics.getInstance().setUserId(AccountUtils.getAccountId(getApplicationContext()));
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String regToken = task.getResult();

                        //Update the token if the device id changed, or not sent to server before ,or Login id changed
                        if ((regToken != null
                                && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null
                                && !regToken.equals(oldToken))
                                ||

                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FCM_TOKEN_CHANGED", true)
                        ) {

                            // Both trigger cases store the new token. FCM_TOKEN_CHANGED defaults
                            // to true, so a first start always gets here; success clears the flag
                            // and failure sets it, so a failed send is retried on the next start.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("GCM_ID", regToken).apply();
                            if(CallService.getDefaultInstance().getUserToken() != null) {
                                regIdPending = false;
                                CallService.getDefaultInstance().updateRegIdToServer(getApplicationContext(), new CallService.Callback(){

                                        @Override
                                        public void onSuccess() {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", false).apply();
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FCM_TOKEN_CHANGED", true).apply();
                                        Toast toast = Toast.makeText(LoginActivity.this, "Failed to register! Check network connection and restart the app", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });
                            } else {
                                // No user token yet: fetchUserToken sends the stored token once it
                                // has loaded one.
                                regIdPending = true ;
                            }
                        }
                    }
                });

        showVersion();
        countryCodeRequested = false;
        // Both static flags are reset whenever the login screen is created.
        XmppConnectionService.sessionActive = false;
        fetchCountryCode();
        CallActivity.callActive = false ;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("speakerphone_preference", "auto").apply();
        // Either extra forces a login, even for an existing account.
        forceLogin = (getIntent().getBooleanExtra("FORCE_LOGIN_RESET", false) || getIntent().getBooleanExtra("fourceFBLogin", false));
        if (forceLogin && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
            guestButton.setVisibility(View.INVISIBLE);
            inviteButton.setVisibility(View.GONE);
            forceLogin = true;
            connectFacebookOnClickListener(null);
            return;
        }

        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
            showUserAgreement();
            String userFBId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null);
            // Renewal is attempted only for Facebook logins saved with FB_LOGINWITH_SDK4 that hold
            // a current, unexpired access token.
            if (userFBId != null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FB_LOGINWITH_SDK4", false)) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    renewFacebookSession(this, false);
                }
            }
            syncPrefixDetails();
            AppConfig.loginState = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // syncInProcess is cleared right after syncPrefixDetails starts its request, so a flag
            // left set by an earlier run cannot block later syncs.
            prefs.edit().putBoolean("syncInProcess", false).apply();
            // Missing name or gender: the dialog collects them, and with USER_ID stored its Done
            // button updates the profile and opens conversations.
            if (prefs.getString("USER_NAME", null) == null || prefs.getString("USER_GENDER", null) == null) {
                forceLogin = true;
                showBasicInfoDialog();
            } else {
                // Both branches open conversations, so forceLogin does not change the outcome
                // here.
                if (forceLogin) {
                    openConversation();
                } else {

                    openConversation();
                }

            }


        } else {
            // isRegisteredWithUs is set: old friends are imported, the stored "userId" is reused,
            // and the phone path runs with the other buttons hidden.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isRegisteredWithUs", false)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                importOldFriends(getApplicationContext());
                // Overwritten below by the ANDROID_ID value; registerAccount swaps the stored
                // "userId" back in whenever it exists.
                userId = prefs.getString("userId", null);
                connectPhoneNumberOnClickListener(null);
                facebookButton.setVisibility(View.INVISIBLE);
                guestButton.setVisibility(View.INVISIBLE);
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firebaseRosterPushed", "Y").apply();

            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null
                    && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null) {
                inviteButton.setVisibility(View.VISIBLE);
            }

            // ANDROID_ID serves as the guest id. One shorter than 14 characters is replaced by
            // "000000" plus a random number from 100000 to 999998, which gives a 12-character id.
            userId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (userId.length() < 14) {
                int randomNumber = new Random().nextInt(999999 - 100000) + 100000;
                userId = "000000" + randomNumber;

            }

            TextView textview = findViewById(R.id.textLicences);
            // Makes the links in the licence text clickable; openConversation hides this view once
            // the user moves on.
            textview.setMovementMethod(LinkMovementMethod.getInstance());

        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
