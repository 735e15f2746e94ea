package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.os.Build;

/** Tells the matching server about the device: whether it is an emulator rather than a phone. */
public final class BaseContactListActivity {
    private BaseContactListActivity() {
    }

    public static boolean isEnabled(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }
}
