// Stand-in for WebRTC's Camera2Enumerator: whether the device has Camera2 (a device, not rebuilt).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    public static boolean isSupported(Context context) {
        try {
            return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList().length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
