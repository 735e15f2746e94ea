package eu.pelnemex.conversations.ui.threebytes;

import android.app.ActivityManager;
import android.content.Context;

public final class DeviceUtils {
    /** A device with room for full-size grid images: not a low-RAM device, and a large heap. */
    public static boolean isHighEndDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return !am.isLowRamDevice() && am.getMemoryClass() >= 192;
    }
}
