/*
 * Entry screen that registers the device and then moves the user to MainActivity. onCreate jumps
 * straight there for a logged-in user. Otherwise, onResume fetches a GCM token in the background
 * if no sender id is saved. It then ensures an anonymous Firebase sign-in, reads the device's
 * ANDROID_ID, and loads and decodes a key from the realtime database to compute a signature. After
 * that it shows a gender picker, unless a gender is already saved. The progress dialog is the
 * shared state that ties these steps together. While it shows, onResume does nothing, and the
 * async completions only show the login screen if it is still showing.
 */
package com.quaviro.livetalk;

import account.AccountUtils;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdanor.video.chat.R;
import com.google.android.gms.iid.InstanceID;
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

public class FirstActivity extends AppCompatActivity {
    /**
     * Taken from ANDROID_ID only after sign-in succeeds; credentials are saved only once both this
     * and gcmToken are non-null.
     */
    String deviceId;
    /**
     * Written on the AsyncTask worker thread and read later on the main thread.
     */
    String gcmToken;
    ProgressDialog progressDialog;
    /**
     * When invoked, saves the ID token and any complete credentials, then dismisses the dialog and
     * shows the login screen.
     */
    OnCompleteListener<GetTokenResult> tokenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here; onResume calls isShowing on it without a null check.
        progressDialog = AccountUtils.createProgressDialog("Please wait...", this);
        tokenListener = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    AccountUtils.saveToken(task.getResult().getToken(), FirstActivity.this);
                    if (!(deviceId == null || gcmToken == null)) {
                        AccountUtils.saveUserCredentials(deviceId, gcmToken, getApplicationContext());
                    }
                    // The login screen is shown only when the dialog is still up, so a late
                    // completion after a dismissal does not change the screen.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        showLoginScreen();
                    }
                }
            }
        };
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        setContentView(R.layout.activity_first);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while the dialog shows, so resuming during registration does not start a second
        // request.
        if (!progressDialog.isShowing()) {
            // The sender id is saved inside doInBackground, so a null value means no token request
            // has succeeded on this install.
            if (AccountUtils.getSenderId(getApplicationContext()) == null) {
                registerDevice(this);
            } else {
                showLoginScreen();
            }
        }
    }

    private void registerDevice(final Context context) {
        // The result type is the exception itself, so failures are returned instead of thrown and
        // reported on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Exception doInBackground(Void... params) {
                InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
                try {
                    // getToken is a blocking network call, which is why it runs in doInBackground.
                    gcmToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                    // The sender id is saved once the token is there, so a failed request is
                    // made again on the next onResume.
                    AccountUtils.saveSenderId("YOUR_GCM_SENDER_ID", context.getApplicationContext());
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception ex) {
                handleRegistrationResult(ex);
            }

            // Failure shows a toast and dismisses the dialog. With no current user, it signs in
            // anonymously before loading the key. With a user but no saved token, it loads the key
            // directly. In any other case neither branch runs.
            protected void handleRegistrationResult(Exception e) {
                if (e != null) {
                    Toast toast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    if (auth.getCurrentUser() == null) {
                        // The activity-scoped overload removes the listener when the activity
                        // stops.
                        auth.signInAnonymously().addOnCompleteListener(FirstActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // Read only after sign-in succeeds, because loadFlurryKey
                                    // signs with deviceId.
                                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    loadFlurryKey();
                                    return;
                                }
                                Toast toast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    } else if (AccountUtils.getSavedToken(FirstActivity.this) == null) {
                        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        loadFlurryKey();
                    }
                }
            }
        }.execute();
    }

    /**
     * A saved gender skips the picker entirely.
     */
    private void showLoginScreen() {
        if (AccountUtils.getSavedGender(getApplicationContext()) != null) {
            openMainActivity(this);
            return;
        }
        findViewById(R.id.login_intro).setVisibility(View.GONE);
        findViewById(R.id.login_background).setVisibility(View.VISIBLE);
        findViewById(R.id.login_view).setVisibility(View.VISIBLE);
        findViewById(R.id.gender_femalebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountUtils.saveGender("female", getApplicationContext());
                openMainActivity(FirstActivity.this);
            }
        });
        findViewById(R.id.gender_malebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountUtils.saveGender("male", getApplicationContext());
                openMainActivity(FirstActivity.this);
            }
        });
    }

    /**
     * Marks the user logged in before starting MainActivity, so the next onCreate of this activity
     * skips registration; finish removes this screen from the back stack.
     */
    private void openMainActivity(Context context) {
        AccountUtils.markLoggedIn(context.getApplicationContext());
        context.startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    private void loadFlurryKey() {
        // The key is fetched at most once per process while the static signature is null; if it is
        // already set, the method returns without touching the dialog or screen.
        if (MainActivity.appKeySignature == null) {
            // A single-value listener fires once and is then removed.
            FirebaseDatabase.getInstance().getReference().child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String key = dataSnapshot.getValue(String.class);
                    String appId = "";
                    int i = 0;
                    // The stored value is a sequence of three-digit character codes.
                    while (i < key.length()) {
                        int i2 = i + 3;
                        appId = appId + ((char) Integer.valueOf(key.substring(i, i2)).intValue());
                        i = i2;
                    }
                    // Derived from deviceId and the decoded id, so deviceId must already be set
                    // from the sign-in step.
                    MainActivity.appKeySignature = MainActivity.signHmacSha256(deviceId, appId);
                    MainActivity.appKey = appId;
                    if (!(deviceId == null || gcmToken == null)) {
                        AccountUtils.saveUserCredentials(deviceId, gcmToken, getApplicationContext());
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        showLoginScreen();
                    }
                }

                @Override
                public void onCancelled(DatabaseError e) {
                    Toast toast = Toast.makeText(FirstActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }
}
