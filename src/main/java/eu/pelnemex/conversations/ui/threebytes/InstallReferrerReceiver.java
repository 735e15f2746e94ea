/*
 * Stores the install referrer broadcast's "referrer" extra in the default shared preferences after
 * stripping the "referrer=" text.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null)
            return;

        // Values without "referrer=" are ignored. Every occurrence is removed, so "referrer=abc"
        // is stored as "abc".
        if (referrer.contains("referrer="))
        {
            referrer = referrer.replace("referrer=", "");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("referrer", referrer).apply();
        }
    }
}
