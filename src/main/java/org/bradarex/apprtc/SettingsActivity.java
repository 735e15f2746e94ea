/*
 * Shows a preference screen hosted by a SettingsFragment and keeps each preference's summary line
 * in step with its stored value. onCreate reads every preference key from string resources and
 * installs the fragment. onResume registers the activity as a SharedPreferences listener, fills in
 * every summary, applies the enable/disable dependencies and disables options the device lacks;
 * onPause unregisters it. onSharedPreferenceChanged then sends each changed key to the summary
 * helper for its kind of value: plain string, kbps string, boolean or list entry. Three dependency
 * helpers enable or disable value fields based on the current state of the preference that
 * controls them.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import org.webrtc.Camera2Enumerator;
import org.webrtc.audio.JavaAudioDeviceModule;

// Settings activity for AppRTC.
public class SettingsActivity extends Activity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * The fragment created in onCreate. Every helper looks preferences up through it, so none of
   * them may run before onCreate has assigned it.
   */
  private SettingsFragment settingsFragment;
  /**
   * The keypref fields hold preference keys read from string resources in onCreate and are null
   * until then. onSharedPreferenceChanged matches incoming keys against them with equals, so a key
   * that matches no field updates nothing.
   */
  private String keyprefVideoCapturer;
  private String keyprefChangeBandwidth;
  private String keyprefCameraID;
  private String keyprefResolution;
  private String keyprefFps;
  private String keyprefCaptureQualitySlider;
  private String keyprefMaxVideoBitrateType;
  private String keyprefMaxVideoBitrateValue;
  private String keyprefVideoCodec;
  private String keyprefHwCodecAcceleration;
  private String keyprefResolution_bl;
  private String keyprefFPS_bl;
  private String keyprefAudioBitrateType;
  private String keyprefAudioBitrateValue;
  private String keyprefAudioPlayout;
  private String keyprefEnableLevelControl;
  private String keyprefAecDump;
  private String keyprefSaveInputAudioToFile ;
  private String keyprefOpenSLES;
  private String keyprefHardwareAEC;
  private String keyprefHardwareAEC_bl;
  private String keyprefHardwareNS;
  private String keyprefDisableBuiltInNS;
  private String keyprefRoomList;
  private String keyprefChangeSampleRate;
  private String keyprefDisableBuiltInAEC;
  private String keyprefChangeSampleRateValue;
  private String keyprefStartVideoBitrateType;
  private String keyprefStartVideoBitrateValue;
  private String keyprefEnableCpuOveruseDetection;
  private String keyprefVideoSize;
  private String keyprefRoomServerUrl;
  private String keyprefDisplayHud;
  private String keyprefTracing;
  private String keyprefEnableRtcEventLog;
  private String keyprefEnablePerfMetrics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every key must be resolved here, before onResume first passes them to the summary helpers.
    keyprefVideoCapturer = getString(R.string.V);
    keyprefChangeBandwidth = getString(R.string.L);
    keyprefCameraID = getString(R.string.j);
    keyprefResolution = getString(R.string.J);
    keyprefFps = getString(R.string.y);
    keyprefCaptureQualitySlider = getString(R.string.l);
    keyprefMaxVideoBitrateType = getString(R.string.D);
    keyprefMaxVideoBitrateValue = getString(R.string.E);
    keyprefVideoCodec = getString(R.string.W);
    keyprefHwCodecAcceleration = getString(R.string.z);
    keyprefResolution_bl = getString(R.string.m);
    keyprefFPS_bl = getString(R.string.x);
    keyprefAudioBitrateType = getString(R.string.P);
    keyprefAudioBitrateValue = getString(R.string.Q);
    keyprefAudioPlayout = getString(R.string.f);
    keyprefEnableLevelControl = getString(R.string.G);
    keyprefAecDump = getString(R.string.e);
    keyprefSaveInputAudioToFile = getString(R.string.w);
    keyprefOpenSLES = getString(R.string.H);
    keyprefHardwareAEC = getString(R.string.p);
    keyprefHardwareAEC_bl = getString(R.string.q);
    keyprefHardwareNS = getString(R.string.r);
    keyprefDisableBuiltInNS = getString(R.string.s);
    keyprefRoomList = getString(R.string.N);
    keyprefChangeSampleRate = getString(R.string.u);
    keyprefDisableBuiltInAEC = getString(R.string.I);
    keyprefChangeSampleRateValue = getString(R.string.A);
    keyprefStartVideoBitrateType = getString(R.string.B);
    keyprefStartVideoBitrateValue = getString(R.string.o);
    keyprefEnableCpuOveruseDetection = getString(R.string.F);
    keyprefVideoSize = getString(R.string.n);
    keyprefRoomServerUrl = getString(R.string.K);
    keyprefDisplayHud = getString(R.string.t);
    keyprefTracing = getString(R.string.R);
    keyprefEnableRtcEventLog = getString(R.string.v);
    keyprefEnablePerfMetrics = getString(R.string.S);

    // The fragment replaces the activity's whole content view (android.R.id.content), so the
    // preference list is the only UI. onResume reads the fragment's preference screen, so the
    // fragment must have built that screen by then.
    settingsFragment = new SettingsFragment();
    getFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, settingsFragment)
        .commit();
  }

  @Override
  protected void onPause() {
    // Pairs with the registration in onResume, so change callbacks arrive only between onResume
    // and onPause.
    super.onPause();
    SharedPreferences sharedPreferences =
        settingsFragment.getPreferenceScreen().getSharedPreferences();
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences sharedPreferences =
        settingsFragment.getPreferenceScreen().getSharedPreferences();
    // The listener only reports changes, so every summary is rebuilt here on each resume. This
    // shows values stored while the activity was paused or before it started.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    // Set summary to be the user-description for the selected value
    setBooleanSummary(sharedPreferences, keyprefVideoCapturer);
    setBooleanSummary(sharedPreferences, keyprefChangeBandwidth);
    setBooleanSummary(sharedPreferences, keyprefCameraID);
    setStringSummary(sharedPreferences, keyprefResolution);
    setStringSummary(sharedPreferences, keyprefFps);
    setBooleanSummary(sharedPreferences, keyprefCaptureQualitySlider);
    setStringSummary(sharedPreferences, keyprefMaxVideoBitrateType);
    setKbpsSummary(sharedPreferences, keyprefMaxVideoBitrateValue);
    // The enable state of the max video bitrate value is applied after both its type and value
    // summaries. setAudioBitrateEnabled and setSampleRateGroupEnabled below follow the same
    // pattern.
    setVideoBitrateEnabled(sharedPreferences);
    setStringSummary(sharedPreferences, keyprefVideoCodec);
    setBooleanSummary(sharedPreferences, keyprefHwCodecAcceleration);
    setBooleanSummary(sharedPreferences, keyprefResolution_bl);
    setBooleanSummary(sharedPreferences, keyprefFPS_bl);
    setStringSummary(sharedPreferences, keyprefAudioBitrateType);
    setKbpsSummary(sharedPreferences, keyprefAudioBitrateValue);
    setAudioBitrateEnabled(sharedPreferences);
    setStringSummary(sharedPreferences, keyprefAudioPlayout);
    setBooleanSummary(sharedPreferences, keyprefEnableLevelControl);
    setBooleanSummary(sharedPreferences, keyprefAecDump);
    setBooleanSummary(sharedPreferences, keyprefSaveInputAudioToFile);
    setBooleanSummary(sharedPreferences, keyprefOpenSLES);
    setBooleanSummary(sharedPreferences, keyprefHardwareAEC);
    setBooleanSummary(sharedPreferences, keyprefHardwareAEC_bl);
    setBooleanSummary(sharedPreferences, keyprefHardwareNS);
    setBooleanSummary(sharedPreferences, keyprefDisableBuiltInNS);
    setListSummary(sharedPreferences, keyprefRoomList);
    setBooleanSummary(sharedPreferences, keyprefChangeSampleRate);
    setBooleanSummary(sharedPreferences, keyprefDisableBuiltInAEC);
    setStringSummary(sharedPreferences, keyprefChangeSampleRateValue);
    setStringSummary(sharedPreferences, keyprefStartVideoBitrateType);
    setStringSummary(sharedPreferences, keyprefStartVideoBitrateValue);
    setBooleanSummary(sharedPreferences, keyprefEnableCpuOveruseDetection);
    setStringSummary(sharedPreferences, keyprefVideoSize);
    setSampleRateGroupEnabled(sharedPreferences);
    setStringSummary(sharedPreferences, keyprefRoomServerUrl);
    setBooleanSummary(sharedPreferences, keyprefDisplayHud);
    setBooleanSummary(sharedPreferences, keyprefTracing);
    setBooleanSummary(sharedPreferences, keyprefEnableRtcEventLog);
    setBooleanSummary(sharedPreferences, keyprefEnablePerfMetrics);

    // These device checks run after all the summary calls because they overwrite summaries just
    // set for the camera and hardware audio preferences. If they ran earlier, setBooleanSummary
    // would replace the R.string.k, R.string.g and R.string.i text. Disabling a preference leaves
    // its stored value unchanged.
    if (!Camera2Enumerator.isSupported(this)) {
      Preference camera2Preference = settingsFragment.findPreference(keyprefCameraID);

      camera2Preference.setSummary(getString(R.string.k));
      camera2Preference.setEnabled(false);
    }
    if(!JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()){
      Preference hardwareAEC_off = settingsFragment.findPreference(keyprefHardwareAEC);
      hardwareAEC_off.setSummary(getString(R.string.g));
      hardwareAEC_off.setEnabled(false);
    }
    // Unlike the checks around it, this preference is disabled with the R.string.h summary on
    // every resume, whatever the device supports.
    Preference hardwareAEC_on = settingsFragment.findPreference(keyprefHardwareAEC_bl);
    hardwareAEC_on.setSummary(getString(R.string.h));
    hardwareAEC_on.setEnabled(false);

    if(!JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()){
      Preference hardwareNS_off = settingsFragment.findPreference(keyprefHardwareNS);
      hardwareNS_off.setSummary(getString(R.string.i));
      hardwareNS_off.setEnabled(false);
    }
  }

  @Override
  public void onSharedPreferenceChanged(
      SharedPreferences sharedPreferences, String key) {
    // A key falls into at most one summary branch, chosen by how its value is stored and shown.
    // The dependency checks after this chain are separate ifs because a type key such as
    // keyprefMaxVideoBitrateType needs both its summary update and the enable toggle.
    if (key.equals(keyprefResolution) || key.equals(keyprefFps) || key.equals(keyprefMaxVideoBitrateType)
        || key.equals(keyprefVideoCodec) || key.equals(keyprefAudioBitrateType) || key.equals(keyprefAudioPlayout)
        || key.equals(keyprefRoomServerUrl) || key.equals(keyprefChangeSampleRateValue)
        || key.equals(keyprefStartVideoBitrateType) || key.equals(keyprefStartVideoBitrateValue)
        || key.equals(keyprefVideoSize)) {
      setStringSummary(sharedPreferences, key);
    } else if (key.equals(keyprefMaxVideoBitrateValue) || key.equals(keyprefAudioBitrateValue)) {
      // Only the two bitrate value keys get the kbps suffix; their type keys take the plain string
      // branch above.
      setKbpsSummary(sharedPreferences, key);
    } else if (key.equals(keyprefVideoCapturer) || key.equals(keyprefChangeBandwidth) || key.equals(keyprefCameraID)
        || key.equals(keyprefTracing) || key.equals(keyprefCaptureQualitySlider) || key.equals(keyprefHwCodecAcceleration)
        || key.equals(keyprefResolution_bl) || key.equals(keyprefFPS_bl) || key.equals(keyprefEnableLevelControl)
        || key.equals(keyprefAecDump) || key.equals(keyprefSaveInputAudioToFile) || key.equals(keyprefOpenSLES)
        || key.equals(keyprefHardwareAEC) || key.equals(keyprefHardwareAEC_bl) || key.equals(keyprefHardwareNS)
        || key.equals(keyprefDisableBuiltInNS) || key.equals(keyprefDisplayHud) || key.equals(keyprefChangeSampleRate)
        || key.equals(keyprefDisableBuiltInAEC) || key.equals(keyprefEnableCpuOveruseDetection)
        || key.equals(keyprefEnableRtcEventLog) || key.equals(keyprefEnablePerfMetrics)) {
      // For boolean keys the summary is one of two fixed strings, not the stored value.
      setBooleanSummary(sharedPreferences, key);
    } else if (key.equals(keyprefRoomList)) {
      setListSummary(sharedPreferences, key);
    }
    // Re-evaluated after the summary update, so the value field follows the type just picked.
    if (key.equals(keyprefMaxVideoBitrateType)) {
      setVideoBitrateEnabled(sharedPreferences);
    }
    if (key.equals(keyprefAudioBitrateType)) {
      setAudioBitrateEnabled(sharedPreferences);
    }
    if (key.equals(keyprefChangeSampleRate)) {
      setSampleRateGroupEnabled(sharedPreferences);
    }
  }

  /**
   * Shows the stored string as it is; an absent key gives an empty summary. Each key passed here
   * or to the other helpers must exist on the fragment's screen, because findPreference returns
   * null for an unknown key and the next call would then throw.
   */
  private void setStringSummary(SharedPreferences sharedPreferences, String key) {
    Preference preference = settingsFragment.findPreference(key);
    preference.setSummary(sharedPreferences.getString(key, ""));
  }

  private void setBooleanSummary(SharedPreferences sharedPreferences, String key) {
    Preference preference = settingsFragment.findPreference(key);
    // An absent key reads as true, so a preference that was never saved shows R.string.U; a stored
    // false shows R.string.T.
    preference.setSummary(sharedPreferences.getBoolean(key, true) ? getString(R.string.U)
        : getString(R.string.T));
  }

  private void setKbpsSummary(SharedPreferences sharedPreferences, String key) {
    Preference preference = settingsFragment.findPreference(key);
    // Appends the unit to the stored text. For example, a stored "1700" shows "1700 kbps", while
    // an absent key shows " kbps".
    preference.setSummary(sharedPreferences.getString(key, "") + " kbps");
  }

  private void setListSummary(SharedPreferences sharedPreferences, String key) {
    // Uses the list entry's display label rather than the stored value. The cast requires the key
    // to belong to a ListPreference. If the stored value matches no entry, getEntry returns null
    // and the summary is cleared.
    ListPreference preference = (ListPreference) settingsFragment.findPreference(key);
    preference.setSummary(preference.getEntry());
  }

  // The bitrate value can only be edited when the bitrate type is not the default one.
  private void setVideoBitrateEnabled(SharedPreferences sharedPreferences) {
    Preference bitrateValuePreference = settingsFragment.findPreference(keyprefMaxVideoBitrateValue);
    String bitrateTypeDefault = getString(R.string.C);
    // An absent type falls back to the default string itself, so the comparison is true and the
    // value field starts disabled. Any other stored type enables it.
    if (sharedPreferences.getString(keyprefMaxVideoBitrateType, bitrateTypeDefault).equals(bitrateTypeDefault)) {
      bitrateValuePreference.setEnabled(false);
    } else {
      bitrateValuePreference.setEnabled(true);
    }
  }

  // The bitrate value can only be edited when the bitrate type is not the default one.
  private void setAudioBitrateEnabled(SharedPreferences sharedPreferences) {
    Preference bitrateValuePreference = settingsFragment.findPreference(keyprefAudioBitrateValue);
    String bitrateTypeDefault = getString(R.string.O);
    // Same rule for audio, with R.string.O as the default that the stored type is compared
    // against.
    if (sharedPreferences.getString(keyprefAudioBitrateType, bitrateTypeDefault).equals(bitrateTypeDefault)) {
      bitrateValuePreference.setEnabled(false);
    } else {
      bitrateValuePreference.setEnabled(true);
    }
  }

  // The switch enables or disables all preferences that depend on it.
  private void setSampleRateGroupEnabled(SharedPreferences sharedPreferences) {
    // An absent switch reads as true, so the six dependent preferences start enabled. They are
    // also re-evaluated from onSharedPreferenceChanged whenever the switch key changes.
    boolean enabled = sharedPreferences.getBoolean(keyprefChangeSampleRate, true);
    settingsFragment.findPreference(keyprefDisableBuiltInAEC).setEnabled(enabled);
    settingsFragment.findPreference(keyprefChangeSampleRateValue).setEnabled(enabled);
    settingsFragment.findPreference(keyprefStartVideoBitrateType).setEnabled(enabled);
    settingsFragment.findPreference(keyprefStartVideoBitrateValue).setEnabled(enabled);
    settingsFragment.findPreference(keyprefEnableCpuOveruseDetection).setEnabled(enabled);
    settingsFragment.findPreference(keyprefVideoSize).setEnabled(enabled);
  }
}
