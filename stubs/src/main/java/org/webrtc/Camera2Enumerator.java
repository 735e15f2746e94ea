// Stand-in for WebRTC's Camera2Enumerator (a device, not rebuilt): the device's cameras as the
// camera service lists them, and a capturer for one of them.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) {
        cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static boolean isSupported(Context context) {
        // Any camera suffices here; WebRTC also rejects legacy-level Camera2 cameras.
        return new Camera2Enumerator(context).getDeviceNames().length > 0;
    }

    public String[] getDeviceNames() {
        try {
            return cameras.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The handler is ignored here; WebRTC reports camera events to it.
        return new CameraVideoCapturer(this, deviceName);
    }
}
