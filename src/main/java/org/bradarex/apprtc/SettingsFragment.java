/*
 * Inflates R.xml.webrtc_preferences into this fragment after the base onCreate has prepared its
 * preference manager.
 */
package org.bradarex.apprtc;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/** The call settings (res/xml/webrtc_preferences.xml) that SettingsActivity summarises. */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.webrtc_preferences);
    }
}
