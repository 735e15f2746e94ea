// Stand-in for Google's User Messaging Platform: no consent form can be shown here, so no consent
// is ever given and ads may not be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return () -> false;
    }

    /** There is no privacy options form to show: it is dismissed at once with an error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(1));
    }
}
