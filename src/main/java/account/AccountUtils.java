package account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The random chat's user: the Firebase uid the request signature is made over, and the push token. */
    public static void saveUserCredentials(String userId, String authToken, Context context) {
        prefs(context).edit().putString("LIVETALK_USER_ID", userId).putString("LIVETALK_AUTH_TOKEN", authToken).apply();
    }

    public static String getSavedUserId(Context context) {
        return prefs(context).getString("LIVETALK_USER_ID", null);
    }

    /** The random chat's user id (see saveUserCredentials). */
    public static String getUserId(Context context) {
        return getSavedUserId(context);
    }

    /** The push token the random chat reaches this install with. */
    public static String getAuthToken(Context context) {
        return prefs(context).getString("GCM_ID", null);
    }

    /** The Firebase ID token of the random chat's user. */
    public static void saveToken(String token, Context context) {
        prefs(context).edit().putString("LIVETALK_ID_TOKEN", token).apply();
    }

    public static String getSavedToken(Context context) {
        return prefs(context).getString("LIVETALK_ID_TOKEN", null);
    }

    /** The gender the random chat matches with. */
    public static void saveGender(String gender, Context context) {
        prefs(context).edit().putString("LIVETALK_GENDER", gender).apply();
    }

    public static String getSavedGender(Context context) {
        return prefs(context).getString("LIVETALK_GENDER", null);
    }

    /** The random chat's sign-in is done; its first screen goes straight to matching. */
    public static void markLoggedIn(Context context) {
        prefs(context).edit().putBoolean("LIVETALK_LOGGED_IN", true).apply();
    }

    public static boolean isLoggedIn(Context context) {
        return prefs(context).getBoolean("LIVETALK_LOGGED_IN", false);
    }

    /** The device, as "maker model". */
    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The SHA-256 of the app's signing certificate, in hex; null when it can't be read. */
    public static String getSignature(Context context) {
        try {
            android.content.pm.Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return null;
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The GCM sender the push token was made for. */
    public static void saveSenderId(String senderId, Context context) {
        prefs(context).edit().putString("GCM_SENDER_ID", senderId).apply();
    }

    public static String getSenderId(Context context) {
        return prefs(context).getString("GCM_SENDER_ID", null);
    }

    /** The random chat's push token (see saveUserCredentials). */
    public static String getDeviceKey(Context context) {
        return prefs(context).getString("LIVETALK_AUTH_TOKEN", null);
    }

    /** The random chat's Firebase ID token (see saveToken). */
    public static String getSessionKey(Context context) {
        return getSavedToken(context);
    }
}
