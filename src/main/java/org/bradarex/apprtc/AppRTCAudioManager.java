package org.bradarex.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * The call's audio route on Android's AudioManager: speaker or earpiece (or a wired headset when
 * one is plugged in). The speakerphone preference ("auto" or "false") picks the start.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    private final Context context;
    private final AudioManager audioManager;
    private AudioDevice selected = AudioDevice.NONE;
    private int savedMode;

    public AppRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        savedMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean speaker = !"false".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("speakerphone_preference", "auto"));
        setDefaultAudioDevice(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET
                : speaker || !hasEarpiece() ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(savedMode);
        selected = AudioDevice.NONE;
    }

    /** Phones have an earpiece; tablets and the like don't. */
    public boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public AudioDevice getSelectedAudioDevice() {
        return selected;
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        selected = device;
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }
}
