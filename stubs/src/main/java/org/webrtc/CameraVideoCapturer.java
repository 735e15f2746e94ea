// Stand-in for WebRTC's camera capturer (a device, not rebuilt): it keeps which of the
// enumerator's cameras it captures from and in which format; it makes no frames.
package org.webrtc;

import java.util.Arrays;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final Camera2Enumerator enumerator;
    private String deviceName;
    private int width, height, framerate;

    CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /** Turns to the next of the device's cameras. */
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }

    public void dispose() {
        width = height = framerate = 0;
    }

    /** The camera it captures from now. */
    public String getDeviceName() {
        return deviceName;
    }
}
