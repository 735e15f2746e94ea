/*
 * Gives app code one entry point for calls, chat, invites, user search, contact sync and file
 * sending. Each public request method reads the stored user id and sometimes the user name from
 * default shared preferences. It then passes them, with its own arguments, to a helper object and
 * calls execute() on it, so the work is started there rather than done here. Prefix details live
 * in one static Prefixes shared by every instance. That value is filled by setPrefixes or lazily
 * from the PREFIX_DETAILS preference, and isFbUser, getServerUrl and getFBImageUrl read it.
 */
package com.daltalor.callapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.daltalor.callapi.backend.getRallaNor.model.User;

import java.util.Iterator;
import java.util.List;

import unnamed.A;
import unnamed.C;
import unnamed.E;
import unnamed.G;
import unnamed.I;
import unnamed.K;
import unnamed.M;
import unnamed.O;
import unnamed.Q;
import unnamed.S;
import unnamed.U;
import unnamed.W;
import unnamed.Y;
import unnamed.aa;

public class CallService {
    /**
     * Created on the first getDefaultInstance call and returned unchanged on every later call.
     */
    private static CallService defaultInstance;

    /**
     * Static, so one cache serves every instance; once it is set, the lookup methods stop reading
     * PREFIX_DETAILS, so a later change to that preference is seen only after setPrefixes replaces
     * this value.
     */
    private static Prefixes prefixes;

    /**
     * Replaces the shared cache directly and returns the value now stored.
     */
    public static Prefixes setPrefixes(Prefixes prefixes) {
        CallService.prefixes = prefixes;
        return CallService.prefixes;
    }

    public static CallService getDefaultInstance ()
    {
        if (defaultInstance == null)
            defaultInstance = new CallService ();

        return defaultInstance;
    }

    public static interface CallbackInterface {
        public void onSuccess ();
        public void onError (Exception e);
    }

    /**
     * Abstract only so callers subclass it; it adds no members to CallbackInterface.
     */
    public static abstract class Callback implements CallbackInterface {}

    /**
     * The svc argument is not used; the prefix comes only from the APP_PREFIX preference and is
     * null when unset.
     */
    public static String getAppPrefix (CallService svc, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("APP_PREFIX", null);
    }

    public void register (String phone, String name, String fbId, Context context, Callback callback)
    {
        new A(this, context, phone, fbId, name, callback).execute();
    }

    public void registerForChat (String senderJid, String host, String resource, String myJid, String connectionId, Context context, Callback callback)
    {
        new M(this, context, senderJid, connectionId, host, resource, myJid, callback).execute();
    }

    public void initiateCall (String remoteClientId, boolean videoCall, Context context, String text, Callback callback)
    {
        initiateCall (remoteClientId, videoCall, context, text, false, callback);
    }

    /**
     * Sender resolution runs only when fallbackNameToPet is true; otherwise a null user name is
     * passed on as is.
     */
    public void initiateCall (String remoteClientId, boolean videoCall, Context context, String text, boolean fallbackNameToPet, Callback callback) {
        final String userId = getUserId(context);
        final String userName = getUserName(context);
        String sender = userName;
        // set when the pet name stands in for the missing user name
        boolean anon = false;
        // Example: USER_NAME unset and PET_NAME "Rex" give sender "Rex" with anon true; both unset
        // give "Anonymous" with anon false, so anon marks only the pet-name case.
        if (fallbackNameToPet) {
            if (sender == null) {
                sender = getPetName(context);
                if (sender == null) {
                    sender = "Anonymous";
                } else {
                    anon = true;
                }
            }
        }

        new O(this, userId, remoteClientId, text, context, sender, videoCall, anon, callback).execute();
    }

    /**
     * Unlike initiateCall, this always applies the user name, pet name, "Anonymous" fallback, and
     * it also sends the stored Facebook id, which may be null.
     */
    public void inviteFriend (String remoteClientId, boolean videoCall, String phoneNumber, String text, Context context, Callback callback)
    {
        final String userId = getUserId(context);
        final String userName = getUserName(context);
        String sender = userName;
        // set when the pet name stands in for the missing user name
        boolean anon = false;
        if (sender == null) {
            sender = getPetName(context);
            if (sender == null) {
                sender = "Anonymous";
            } else {
                anon = true;
            }
        }
        String fbId = getUserFBId (context);
        new Q(this, userId, remoteClientId, text, context, sender, videoCall, phoneNumber, fbId, anon, callback).execute();
    }

    /**
     * The user name is passed without any fallback, so it may be null.
     */
    public void chatViaGCM (String remoteClientId, String remoteJid, String text, String sourceOfChat, Context context, Callback callback)
    {
        final String userId = getUserId(context);
        final String userName = getUserName(context);
        new S(this, userId, remoteClientId, sourceOfChat, context, userName, remoteJid, text, callback).execute();
    }

    public void searchUsersRestAPI (String query, Context context, Callback callback)
    {
        final String userId = getUserId(context);
        new U(this, userId, context, query, callback).execute();
    }

    public void searchUsersInDocument (String query, String docId, Context context, boolean isAnExactQuery, Callback callback)
    {
        final String userId = getUserId(context);
        new W(this, userId, context, query, docId, isAnExactQuery, callback).execute();
    }


    public void getCountryCode (Context context)
    {
        new Y(this, context).execute();
    }

    public void pushToTrending (Context context)
    {
        new aa(this, context).execute();
    }

    public void callResponse (String to, boolean answered, Context context, String appPrefix, Callback callback)
    {
        final String userId = getUserId(context);
        final String userName = getUserName(context);
        new C(this, answered, callback, userId, to, appPrefix, context, userName).execute();
    }

    public void start (String remoteId, boolean localVideoStatus, Context context, final Callback callback)
    {
        start(remoteId, localVideoStatus, context, null, callback);
    }

    /**
     * Launches CallActivity only when CallActivity.f is true and sets it to false right after, so
     * one true value allows a single launch; otherwise the callback gets an error and nothing
     * starts.
     */
    public void start (String remoteId, boolean localVideoStatus, Context context, String interactionId, final Callback callback)
    {
        if (CallActivity.f) {
            Intent intent = new Intent(context, CallActivity.class);
            // With no interaction id, the stored user id becomes the client id.
            if (interactionId == null)
                intent.putExtra("com.daltalor.wrtc.CLIENT_ID", getUserId(context));
            else
                intent.putExtra("com.daltalor.wrtc.CLIENT_ID", interactionId);

            intent.putExtra("com.daltalor.wrtc.REMOTE_CLIENT_ID", remoteId);
            intent.putExtra("com.daltalor.wrtc.VIDEO_CALL", localVideoStatus);
            // Needed because context may not be an Activity; Android refuses startActivity from a
            // non-Activity context without a new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            CallActivity.f = false;
            callback.onSuccess();
        } else {
            callback.onError(new Exception("Call was not negotiated"));
        }
    }

    /**
     * Each of these getters reads the application context's default preferences and returns null
     * when the key is unset.
     */
    public String getUserId (Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("USER_ID", null);
    }

    public String getUserFBId (Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("USER_FB_ID", null);
    }

    public String getUserName (Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("USER_NAME", null);
    }

    public String getPetName (Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("PET_NAME", null);
    }

    public String getEmail (Context context)
    {
        // the first Google account wins; the stored email is updated to match it.
        // without any Google account, return null
        String email = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("USER_EMAIL", null);
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length > 0)
            account = accounts[0];

        // A matching stored email is kept. No account gives null even if an email is stored. Any
        // other case, including no stored email, overwrites USER_EMAIL with the account name.
        if (account != null && email != null && account.name.equals(email)) {
            // same email
        } else if (account == null) {
            // not found in account manager
            email = null;
        } else {
            // email has changed from prefs
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("USER_EMAIL", account.name);
            // commit writes synchronously, so the new value is saved before the method returns.
            spe.commit();
            email = account.name;
        }

        return email;
    }

    // Prefix details

    class PrefixValue {
        /**
         * These annotations map the fields to the JSON keys of each entry in the PREFIX_DETAILS
         * list.
         */
        @SerializedName("prefix")
        public String prefix;

        @SerializedName("url")
        public String url;

        @SerializedName("isFbId")
        public boolean isFbId;

        /**
         * Instances come from Gson parsing the prefix JSON, not from callers.
         */
        private PrefixValue() {}
    }

    public class Prefixes {
        @SerializedName("values")
        List<PrefixValue> values;

        private Prefixes() {}
    }

    public void loadPrefixDetails (Context context, Callback callback)
    {
        new E(this, context, callback).execute();
    }

    /**
     * Returns three states: null when no prefix JSON is stored or no entry matches, otherwise the
     * isFbId of the first entry whose prefix equals the argument.
     */
    public Boolean isFbUser (String prefix, Context context)
    {
        // Parses the stored JSON only while the shared cache is empty; the parsed result stays
        // cached for later calls.
        if (prefixes == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("PREFIX_DETAILS", null);
            if (json == null)
                return null;
            prefixes = new Gson().fromJson(json, Prefixes.class);
        }

        Iterator<PrefixValue> of = prefixes.values.iterator();
        boolean finalIsFbId = false;
        boolean found = false;

        while (of.hasNext()) {
            PrefixValue pv = of.next();
            if (pv.prefix.equals(prefix)) {
                found = true;
                finalIsFbId = pv.isFbId;
                break;
            }
        }

        return found ? finalIsFbId : null;
    }

    /**
     * Same lookup as isFbUser, but returns the first matching entry's url, or null when nothing is
     * stored or matched.
     */
    public String getServerUrl (String prefix, Context context)
    {
        if (prefixes == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("PREFIX_DETAILS", null);
            if (json == null)
                return null;
            prefixes = new Gson().fromJson(json, Prefixes.class);
        }

        Iterator<PrefixValue> of = prefixes.values.iterator();
        String url = null;

        while (of.hasNext()) {
            PrefixValue pv = of.next();
            if (pv.prefix.equals(prefix)) {
                url = pv.url;
                break;
            }
        }

        return url;
    }

    /**
     * Expects fbId to begin with a two-character prefix; substring(0, 2) throws if fbId is
     * shorter.
     */
    public String getFBImageUrl (String fbId, String type, Context context)
    {
        if (prefixes == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("PREFIX_DETAILS", null);
            if (json == null)
                return null;
            prefixes = new Gson().fromJson(json, Prefixes.class);
        }

        String prefix = fbId.substring(0, 2);
        Iterator<PrefixValue> of = prefixes.values.iterator();
        String imgUrl = null;

        while (of.hasNext()) {
            PrefixValue pv = of.next();
            if (pv.prefix.equals(prefix)) {
                // found the url
                imgUrl = pv.url.replace("_ah/api/", "") + "getfbpic?id=" + fbId.substring(2) + "&type=" + type;
                break;
            }
        }

        return imgUrl;
    }

    public void syncMobileNumbers (List<User> users, Context context, boolean isRetroactiveSync, Callback callback)
    {
        final String userId = getUserId(context);
        new G(this, userId, context, users, isRetroactiveSync, callback).execute();
    }

    /**
     * The user name is forwarded without fallback, so it may be null.
     */
    public void sendFile (String remoteUserId, String filelink, int type, String caption, String text,
                          Context context, Callback callback)
    {
        final String userId = getUserId(context);
        final String userName = getUserName(context);
        new I(this, userId, remoteUserId, text, context, userName, type, filelink, caption, callback).execute();
    }

    /**
     * Unlike the other request methods, this takes no callback and reads no stored user id.
     */
    public void reportUser (String user, Context context)
    {
        new K(this, user, context).execute();
    }
}
