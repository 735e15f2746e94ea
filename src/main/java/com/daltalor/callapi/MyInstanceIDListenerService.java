/*
 * Listens for instance-ID token refreshes. When USER_ID and GOOGLE_CLOUD_PROJECT_ID are both
 * stored in default preferences, it asks the shared CallService instance to run
 * updateRegIdToServer with this service and a null second argument.
 */
package com.daltalor.callapi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

import org.bradarex.apprtc.CallService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userId = sp.getString("USER_ID", null);
        String projectId = sp.getString("GOOGLE_CLOUD_PROJECT_ID", null);
        // re-register only once both a user id and a project id are stored
        if (userId == null
                || projectId == null
                ) {
            return;
        }

        // Uses the CallService imported from org.bradarex.apprtc, not the one in this package.
        CallService.getDefaultInstance().updateRegIdToServer(this, null);
    }
}
