// Stand-in for Google's User Messaging Platform: no consent form can be shown here, so no consent
// is ever given and ads may not be requested.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return () -> false;
    }
}
