package account;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

/** The signed-in user's account as the app stores it. */
public final class AccountUtils {

    /** A progress dialog with the message, not yet shown. */
    public static ProgressDialog createProgressDialog(String message, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Who signed the user in, e.g. "facebook.com"; the call screen reads it as IDENTITY_PROVIDER. */
    public static void setLoginProvider(Context context, String provider) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IDENTITY_PROVIDER", provider).apply();
    }

    /** The id the backend registered the user under. */
    public static String getAccountId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
    }

    /** "facebook.com" for a Facebook login, "anonymous" for a guest. */
    public static String getAccountType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IDENTITY_PROVIDER", "anonymous");
    }

    /** The user's Facebook id, or null for a guest. */
    public static String getFid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_FB_ID", null);
    }
}
