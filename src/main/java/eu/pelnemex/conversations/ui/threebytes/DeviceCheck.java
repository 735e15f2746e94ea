package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;

import java.io.File;

/** Tells the older matching server about the device: an emulator (flagged) or a rooted phone (restricted). */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    public static boolean isFlagged(Context context) {
        return BaseContactListActivity.isEnabled(context);
    }

    public static boolean isRestricted(Context context) {
        for (String su : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(su).exists()) return true;
        }
        return false;
    }
}
