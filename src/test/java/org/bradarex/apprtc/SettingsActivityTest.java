/*
 * Builds the settings activity under Robolectric and checks that its fragment follows
 * shared-preference writes live: switching one boolean off changes an item's summary, writing
 * "Manual" to another key enables a second item, and a third item starts disabled with an
 * explaining summary on this host.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.*;

import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call settings page: summaries follow the values, dependent items follow their switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void summariesAndDependentItemsFollowTheValues() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is found by the content container id, so setup() must have placed it there.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference hud = fragment.findPreference(settings.getString(R.string.t));
        assertEquals(settings.getString(R.string.U), hud.getSummary().toString());
        // commit() writes at once, and the next assertion relies on the fragment's listener having
        // refreshed the summary during that write.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean(settings.getString(R.string.t), false).commit();
        assertEquals(settings.getString(R.string.T), hud.getSummary().toString());

        Preference bitrate = fragment.findPreference(settings.getString(R.string.E));
        assertFalse(bitrate.isEnabled());
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString(settings.getString(R.string.D), "Manual").commit();
        assertTrue(bitrate.isEnabled());

        // this host has no camera: Camera2 is greyed out with its reason
        Preference camera2 = fragment.findPreference(settings.getString(R.string.j));
        assertFalse(camera2.isEnabled());
        assertEquals(settings.getString(R.string.k), camera2.getSummary().toString());
    }
}
