/*
 * Entry screen that gets a user signed in before MainActivity opens. onResume starts the flow:
 * with no saved user id, checkNetworkAndSignIn polls for an auth token in the background and signs
 * in anonymously with Firebase when there is no user. loadFlurryKey then reads one database value,
 * decodes it, and stores it together with MainActivity.hmacSha256 of the user id in MainActivity's
 * static fields before saving credentials. The shared progressDialog also gates the last step:
 * showLoginScreen runs only if the dialog is still showing when a step finishes.
 */
package com.ixdanor.video.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;

import account.AccountUtils;

public class FirstActivity extends AppCompatActivity {

    /**
     * Created in onCreate and recreated in onResume after onStop has dismissed and nulled it,
     * which is why each use checks for null.
     */
    ProgressDialog progressDialog;
    /**
     * Firebase uid, set after sign-in and before loadFlurryKey runs, because the signature is
     * derived from it.
     */
    String userId;
    /**
     * Written on the background thread in doInBackground and read later on the main thread;
     * credentials are saved only when both this and userId are non-null.
     */
    String authToken;
    OnCompleteListener<GetTokenResult> tokenListener;

    /**
     * Displays the gender selection screen (male/female).
     * <p>
     * If a token was saved before, the main screen is opened directly instead.
     */
    private void showLoginScreen() {
        if (AccountUtils.getSavedToken(getApplicationContext()) != null) {
            openMainActivity(this);
        } else {

            // Hides the intro view and shows the background and gender choice in its place.
            View loading = findViewById(R.id.login_intro);
            loading.setVisibility(View.GONE);

            View background = findViewById(R.id.login_background);
            background.setVisibility(View.VISIBLE);

            View loginContainer = findViewById(R.id.login_view);
            loginContainer.setVisibility(View.VISIBLE);

            View femaleBtn = findViewById(R.id.gender_femalebtn);
            View maleBtn = findViewById(R.id.gender_malebtn);

            // Each button stores its gender and then opens the main screen, which also marks the
            // user as logged in.
            femaleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountUtils.saveGender("female", getApplicationContext());
                    openMainActivity(FirstActivity.this);
                }
            });

            maleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountUtils.saveGender("male", getApplicationContext());
                    openMainActivity(FirstActivity.this);
                }
            });
        }
    }

    private void loadFlurryKey() {
        // The database read happens only until the signature has been derived; once it is set,
        // sign-in goes on as after the read.
        if (MainActivity.authSignature != null) {
            if (userId != null && authToken != null) {
                AccountUtils.saveUserCredentials(userId, authToken, getApplicationContext());
            }
            // The flow goes on to the login screen only while the dialog is still up; once onStop
            // has dismissed it, nothing opens from here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                showLoginScreen();
            }
        } else {
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            // A single-value listener reads the child once and does not stay subscribed.
            database.getReference().child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast toast = Toast.makeText(FirstActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String encryptedSecret = dataSnapshot.getValue(String.class);

                    // The stored value is a sequence of three-digit character codes
                    StringBuilder value = new StringBuilder();
                    // Each step reads one code of three digits; a nine-digit value yields three
                    // characters, taken from offsets 0, 3 and 6.
                    for (int i = 0; i < encryptedSecret.length(); i = i + 3) {
                        String code = encryptedSecret.substring(i, i + 3);
                        value.append((char) Integer.valueOf(code).intValue());
                    }

                    // userId must already be set here, since the signature is computed from it.
                    MainActivity.authSignature = MainActivity.hmacSha256(userId, value.toString());

                    MainActivity.configKey = value.toString();

                    if (userId != null && authToken != null) {
                        AccountUtils.saveUserCredentials(userId, authToken, FirstActivity.this.getApplicationContext());
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        showLoginScreen();
                    }
                }
            });
        }
    }

    /**
     * Marks the user as logged in and opens the main screen.
     */
    private void openMainActivity(Context activity) {
        // Marking the login first lets onCreate send the next launch straight to MainActivity.
        AccountUtils.markLoggedIn(activity.getApplicationContext());
        Intent mainIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(mainIntent);
        // finish() drops this screen, so Back from MainActivity does not return to it.
        finish();
    }

    /**
     * Waits up to 30 seconds for an auth token and then signs in anonymously with Firebase if needed.
     * <p>
     * A progress dialog is shown while this runs.
     */
    private void checkNetworkAndSignIn(final Context context) {

        // onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a
        // worker thread.
        AsyncTask<Void, Void, Exception> asyncTask = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPostExecute(Exception ex) {
                // ex is non-null after an interrupt or after the token wait timed out.
                if (ex != null) {

                    Toast toast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();

                    // Sign in anonymously when there is no Firebase user yet
                    if (mAuth.getCurrentUser() == null) {
                        mAuth.signInAnonymously().addOnCompleteListener(FirstActivity.this, new OnCompleteListener<AuthResult>() {

                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {

                                if (task.isSuccessful()) {
                                    // The uid is read only after a successful sign-in, when a
                                    // current user exists.
                                    userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    loadFlurryKey();
                                } else {

                                    Toast toast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                }
                            }
                        });
                    } else {

                        // With a user already signed in, the key is loaded only while no gender
                        // has been saved yet.
                        if (AccountUtils.getSavedGender(FirstActivity.this) == null) {
                            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            loadFlurryKey();
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                if (progressDialog != null)
                    progressDialog.show();
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // TIMEOUT counts one-second sleeps, so the token is checked up to 30 times, over
                // about 30 seconds.
                final int TIMEOUT = 30;
                for (int i = 0; i < TIMEOUT; i++) {

                    authToken = AccountUtils.getAuthToken(context.getApplicationContext());
                    if (authToken != null) {
                        return null;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return e;
                    }
                }
                // Reached after 30 misses; onPostExecute reports it with the same network toast.
                return new IOException("maybe slower network");
            }
        };
        asyncTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = AccountUtils.createProgressDialog("Please wait...", this);

        // On success this saves the fetched token, then finishes the same way loadFlurryKey does.
        tokenListener = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {

                if (task.isSuccessful()) {
                    AccountUtils.saveToken(task.getResult().getToken(), FirstActivity.this);

                    if (userId != null && authToken != null) {
                        AccountUtils.saveUserCredentials(userId, authToken, FirstActivity.this.getApplicationContext());
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        showLoginScreen();
                    }
                }
            }
        };

        // finish() does not end onCreate, so the layout below is still set.
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        this.setContentView(R.layout.activity_first);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop nulls the dialog, so it is recreated here on each return.
        if (progressDialog == null)
            progressDialog = AccountUtils.createProgressDialog("Please wait...", this);

        // A dialog that is still showing means a flow is running, so no second flow is started.
        if (!progressDialog.isShowing()) {

            // Without a saved user id the full sign-in runs; otherwise the app goes straight to
            // the login screen.
            if (AccountUtils.getSavedUserId(getApplicationContext()) == null) {
                checkNetworkAndSignIn(this);
            } else {
                showLoginScreen();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed so none stays attached to a stopped activity, and it is nulled
        // so that onResume builds a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
