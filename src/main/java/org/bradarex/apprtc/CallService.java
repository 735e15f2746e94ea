/*
 * Acts as a process-wide facade for the calling app's backend work. Public entry points read the
 * signed-in user's identifiers from default shared preferences, then hand them to background tasks
 * or Firebase token listeners that receive this instance. Static fields hold state that every
 * caller shares: the key used to sign request headers, the parsed prefix table that maps server
 * prefixes to URLs, and a cached version code. loadPrefixDetails fetches and stores the prefix
 * table that getServerUrl, isFbUser and getFBImageUrl read. setCallActivityStatus must run before
 * start, which refuses to launch CallActivity unless the call has been marked negotiated.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.daltalor.callapi.backend.getRallaNor.model.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no instance fields; every piece of state is static, so all instances see the same token,
 * prefix table and version code.
 */
public class CallService
{
    /**
     * Key for signWithUserToken; while it is null, signing returns null.
     */
    public static String userToken;
    /**
     * Parsed PREFIX_DETAILS JSON, filled lazily by the lookup methods or directly by
     * loadPrefixDetails; set back to null when a load fails, so the next lookup rereads whatever
     * was last saved in preferences.
     */
    private static Prefixes prefixes;
    /**
     * Cache for getVersionCode; null means the package manager has not been asked yet.
     */
    public static Integer versionCode;

    private static CallService instance;

    /**
     * Builds the shared instance on the first call; later calls return that same object.
     */
    public static CallService getDefaultInstance()
    {
        if(CallService.instance == null) {
            CallService.instance = new CallService();
        }

        return CallService.instance;
    }

    interface CallbackInterface
    {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Abstract base so callers can write an anonymous subclass that overrides both outcomes; it
     * adds nothing to the interface.
     */
    public static abstract class Callback implements CallbackInterface { }


    /**
     * Root URL given to the API clients built in getCountryCode and loadPrefixDetails.
     */
    final static String SERVER_URL = "https://rtc-server.example/_ah/api/";

    /**
     * One entry of the prefix table; Gson fills the fields from the JSON keys isFbId, prefix and
     * url.
     */
    private class PrefixValue {
        @SerializedName("isFbId")
        public boolean isFbId;

        @SerializedName("prefix")
        public String prefix;

        @SerializedName("url")
        public String url;
    }

    /**
     * Top-level shape of the PREFIX_DETAILS JSON: an object whose values array holds the entries.
     */
    private class Prefixes
    {
        @SerializedName("values")
        List<PrefixValue> values;
    }

    public void setUserToken(final String userToken)
    {
        CallService.userToken = userToken;
    }
    public String getUserToken()
    {
        return CallService.userToken;
    }

    /**
     * Returns the URL-safe Base64 HMAC-SHA256 of dataStr, keyed with the user token, with no
     * padding or line breaks. It returns null when no token is set or when the JVM rejects the
     * encoding, key or algorithm. Example: the 32-byte MAC encodes to 43 characters because the
     * trailing padding is dropped.
     */
    final String signWithUserToken(final String dataStr)
    {
        final String userToken = getUserToken();
        if(userToken == null) return null;
        try {
            final byte[] data = dataStr.getBytes("UTF-8");
            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(new SecretKeySpec(userToken.getBytes("UTF-8"), "HmacSHA256"));
            // URL_SAFE swaps + and / for - and _, so the value can travel in a header or URL
            // unchanged.
            final byte[] hash = Base64.encode(sha256_HMAC.doFinal(data), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new String(hash, "UTF-8");
        } catch( UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    /**
     * Sends the current Firebase token for the stored USER_ID through FirebaseTokenListener. When
     * no USER_ID is stored it returns at once, and the callback is not invoked.
     */
    public void updateRegIdToServer(final Context context, final Callback callback)
    {
        // The application context is used because the token listener finishes later and should not
        // hold a short-lived Activity.
        final Context context2 = context.getApplicationContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context2);
        final String mobile = sharedPreferences.getString("USER_ID", null);

        if(mobile == null) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new FirebaseTokenListener(this, context2, mobile, callback));
    }

    /**
     * Fetches the Firebase token asynchronously and passes it, with the user details and the
     * callback, to RegisterTokenListener, which finishes the registration.
     */
    public void register(
            final String userId,
            final String userName,
            final String signatureData,
            final Context context,
            final Callback callback)
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new RegisterTokenListener(this, context, userId, signatureData, userName, callback));
    }

    /**
     * Writes a static field on MyFcmListenerService, so the value is shared across the process.
     */
    public void setMyGcmListenerServiceStatus(final String sessionType)
    {
        MyFcmListenerService.activeSession = sessionType;
    }

    /**
     * Runs DeleteUserTask without a callback, so the caller learns nothing of the outcome.
     */
    public void reportUser(final String targetUserId, final Context context)
    {
        new DeleteUserTask(this, targetUserId, context).execute();
    }

    public void registerForChat(
            final String userId,
            final String name,
            final String email,
            final String facebookId,
            final String projectId,
            final Integer versionCode,
            final Context context,
            final Callback callback)
    {
        // Registration depends on GCM_ID already being in preferences. That value is the token, not
        // the userId argument.
        final String gcmRegId = PreferenceManager.getDefaultSharedPreferences(context)
                                    .getString("GCM_ID", null);

        // Reports the error through the callback instead of starting a task that has no token to
        // send.
        if(null == gcmRegId) {
            callback.onError(new Exception("Failed to get registration token, try again!"));
            return;
        }

        new RegisterUserTask(this, context, userId, projectId, gcmRegId, name, email, facebookId, versionCode, callback).execute();
    }

    /**
     * Shorthand that never forces the pet name.
     */
    public void initiateCall(
            final String remoteUserId,
            final boolean isVideo,
            final Context context,
            final String prefixCode,
            final Callback callback)
    {
        initiateCall(remoteUserId, isVideo, context, prefixCode, false, callback);
    }

    /**
     * Resolves the caller's display name, then starts CallStatusTask with the session key taken
     * from USER_ID. The forceUsePetName flag ends true only when it was requested, no USER_NAME is
     * stored and a PET_NAME exists. Example: requested with neither name stored, the task gets
     * Anonymous and false; with a USER_NAME stored, that name is sent and the flag is cleared.
     */
    public void initiateCall(
            final String remoteUserId,
            final boolean isVideo,
            final Context context,
            final String prefixCode,
            boolean forceUsePetName,
            final Callback callback)
    {
        final String sessionKey = getUserId(context);
        String uname = getUserName(context);

        if(forceUsePetName && uname == null) {
            uname = getPetName(context);
            if(uname == null) {
                uname = "Anonymous";
                forceUsePetName = false;
            } else {
                forceUsePetName = true;
            }
        } else {
            // Any request made while a USER_NAME exists is dropped here, so the real name always
            // wins.
            forceUsePetName = false;
        }

        new CallStatusTask(this, sessionKey, remoteUserId, prefixCode, context, uname, isVideo, forceUsePetName, callback).execute();
    }

    /**
     * Passes the profile fields straight to UpdateProfileTask; nothing is read from preferences.
     */
    public void updateProfileInfo(
            final String userId,
            final String name,
            final String email,
            final String facebookId,
            final Integer versionCode,
            final Context context,
            final Callback callback)
    {
        new UpdateProfileTask(this, userId, context, name, email, facebookId, versionCode, callback).execute();
    }

    /**
     * Unlike initiateCall, this sends the stored USER_NAME as is, which may be null, with no
     * pet-name fallback.
     */
    public void chatViaGCM(
            final String remoteUserId,
            final String body,
            final String myJid,
            final String remoteJid,
            final Context context,
            final String isFriend,
            final Callback callback)
    {
        final String sessionKey = getUserId(context);
        final String uname = getUserName(context);
        new SendSignalTask(this, sessionKey, remoteUserId, remoteJid, context, uname, body, myJid, isFriend, callback).execute();
    }

    /**
     * Starts PushToTrendingTask with no callback.
     */
    public void pushToTrending(final Context context)
    {
        new PushToTrendingTask(this, context).execute();
    }

    public void setCallActivityStatus(
            Integer videoCodecWidth,
            Integer videoCodecHeight,
            String callerId,
            String userId,
            boolean isCaller,
            String callerImagePath)
    {
        setCallActivityStatus(videoCodecWidth, videoCodecHeight, callerId, userId, isCaller, callerImagePath, null);
    }

    /**
     * Copies the negotiated call parameters into static fields on CallActivity for a later start
     * call. It also sets isCallNegotiated, which start checks and then clears, so one negotiation
     * allows one launch.
     */
    public void setCallActivityStatus(
            Integer videoCodecWidth,
            Integer videoCodecHeight,
            String callerId,
            String userId,
            boolean isCaller,
            String callerImagePath,
            Boolean isAutoImageCapturedAllowed)
    {
        // A null dimension becomes -1; the live-talk branch of start saves these values as
        // LIVETALK_VIDEO_WIDTH and LIVETALK_VIDEO_HEIGHT.
        if(videoCodecWidth != null) {
            CallActivity.videoCodecWidth = videoCodecWidth;
        } else {
            CallActivity.videoCodecWidth = -1;
        }

        if(videoCodecHeight != null) {
            CallActivity.videoCodecHeight = videoCodecHeight;

        } else {
            CallActivity.videoCodecHeight = -1;
        }

        CallActivity.callerId = callerId;
        CallActivity.userId = userId;
        CallActivity.isCaller = isCaller;
        CallActivity.callerImagePath = callerImagePath;

        CallActivity.isCallNegotiated = true;
        // Stored as given, so null stays null here, unlike the width and height.
        CallActivity.isAutoImageCaptureAllowed = isAutoImageCapturedAllowed;
    }

    /**
     * Each start overload fills one more parameter with a default until the full version is
     * reached: clientId null, each feature flag false and the friend details null.
     */
    public void start(
            final String roomId,
            final boolean loopBack,
            final Context context,
            final Callback callback)
    {
        start(roomId, loopBack, context, null, false, callback);
    }
    public void start(
            final String roomId,
            final boolean loop,
            final Context context,
            final String clientId,
            final Callback callback)
    {
        start(roomId, loop, context, clientId, false, callback);
    }

    public void start(
            final String roomId,
            final boolean loop,
            final Context context,
            final String clientId,
            final boolean liveTalkEnabled,
            final Callback callback)
    {
        start(roomId, loop, context, clientId, liveTalkEnabled, false, callback);
    }

    public void start(
            final String roomId,
            final boolean loopBack,
            final Context context,
            final String clientId,
            final boolean liveTalkEnabled,
            final boolean isChatEnabled,
            final Callback callback)
    {
        start(roomId, loopBack, context, clientId, liveTalkEnabled, isChatEnabled, false, callback);
    }

    public void start(
            final String friendSessionKey,
            final boolean loop,
            final Context context,
            final String clientId,
            final boolean liveTalkEnabled,
            final boolean isChatEnabled,
            final boolean isMediaPlayerAlsoEnabled,
            final Callback callback)
    {
        start(friendSessionKey, loop, context, clientId, liveTalkEnabled, isChatEnabled, isMediaPlayerAlsoEnabled, false, false, null, null, null, callback);
    }
    /**
     * Builds CallActivity's intent from per-call arguments, fixed settings and preference values,
     * launches it in a new task, then clears isCallNegotiated and reports success. Only a missing
     * negotiation is reported through onError; an exception from startActivity is not caught here.
     */
    public void start(
            final String friendSessionKey,
            final boolean loop,
            final Context context,
            final String clientId,
            final boolean liveTalkEnabled,
            final boolean isChatEnabled,
            final boolean isMediaPlayerAlsoEnabled,
            // Friend system
            final boolean isFriendsFeatureEnabled,
            final boolean isAlreadyFriend,
            final String friendUserName,
            final String friendUserLocation,
            final String friendUserImageUrl,
            final Callback callback)

    {
        // Stops a launch unless setCallActivityStatus has run since the last successful start.
        if(!CallActivity.isCallNegotiated) {
            callback.onError(new Exception("Call was not negotiated"));
            return;
        }

        final Intent intent = new Intent(context, CallActivity.class);

        // Client id precedence: live talk uses LIVETALK_USER_ID and saves the codec size for
        // later; otherwise an explicit clientId wins, and USER_ID is the fallback.
        if(liveTalkEnabled) {
            final String liveTalkClientId = getLiveTalkUserId(context);
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", liveTalkClientId);
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .edit()
                    .putInt("LIVETALK_VIDEO_WIDTH", CallActivity.videoCodecWidth)
                    .putInt("LIVETALK_VIDEO_HEIGHT", CallActivity.videoCodecHeight)
                    .apply();

        } else if(clientId == null) {
            final String userId = getUserId(context);
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", userId);
        } else {
            intent.putExtra("com.tinybyte.tartc.CLIENT_ID", clientId);
        }

        intent.putExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID", friendSessionKey);
        // The loop argument fills VIDEO_CALL, while the LOOPBACK extra below is fixed to false.
        intent.putExtra("org.bradarex.apprtc.VIDEO_CALL", loop);
        intent.putExtra("com.tinybyte.tartc.livetalk", liveTalkEnabled);
        // Required because context may be the application context, which can start an activity
        // only with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Constant extras that no argument changes; only the chat, friend, bitrate and audio codec
        // extras below vary per call.
        intent.putExtra("org.bradarex.apprtc.LOOPBACK", false);
        intent.putExtra("org.bradarex.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.bradarex.apprtc.CAMERA2", true);
        intent.putExtra("org.bradarex.apprtc.VIDEO_FPS", 0);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        intent.putExtra("org.bradarex.apprtc.VIDEO_BITRATE", 0);
        intent.putExtra("org.bradarex.apprtc.VIDEOCODEC", "VP8");
        intent.putExtra("org.bradarex.apprtc.HWCODEC", true);
        intent.putExtra("org.bradarex.apprtc.CAPTURETOTEXTURE", true);
        intent.putExtra("org.bradarex.apprtc.FLEXFEC", false);
        intent.putExtra("org.bradarex.apprtc.NOAUDIOPROCESSING", false);
        intent.putExtra("org.bradarex.apprtc.AECDUMP", false);
        intent.putExtra("org.bradarex.apprtc.SAVE_INPUT_AUDIO_TO_FILE", false);
        intent.putExtra("org.bradarex.apprtc.OPENSLES", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AEC", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_AGC", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_BUILT_IN_NS", false);
        intent.putExtra("org.bradarex.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
        intent.putExtra("org.bradarex.apprtc.AUDIO_BITRATE", 0);
        intent.putExtra("org.bradarex.apprtc.DISPLAY_HUD", false);
        intent.putExtra("org.bradarex.apprtc.TRACING", false);
        intent.putExtra("org.bradarex.apprtc.ENABLE_RTCEVENTLOG", false);
        intent.putExtra("org.bradarex.apprtc.CMDLINE", false);
        intent.putExtra("org.bradarex.apprtc.RUNTIME", 0);
        intent.putExtra("org.bradarex.apprtc.USE_LEGACY_AUDIO_DEVICE", false);
        intent.putExtra("org.bradarex.apprtc.DATA_CHANNEL_ENABLED", false);


        intent.putExtra("com.tinybyte.tartc.ENABLE_CHAT", isChatEnabled);
        intent.putExtra("com.tinybyte.tartc.MEDIA_PLAYER", isMediaPlayerAlsoEnabled);
        intent.putExtra("com.tinybyte.tartc.FRIENDS_FEATURE_ENABLED", isFriendsFeatureEnabled);
        intent.putExtra("com.tinybyte.tartc.ALLOW_ADDING_FRIEND", isAlreadyFriend);
        intent.putExtra("com.tinybyte.tartc.USER_NAME", friendUserName);
        intent.putExtra("com.tinybyte.tartc.USER_LOCATION", friendUserLocation);
        intent.putExtra("com.tinybyte.tartc.USER_PICTURE", friendUserImageUrl);

        // Preference overrides with defaults: start bitrate 128, max bitrate 300 and audio codec
        // OPUS when the keys are unset.
        final int videoStartBitrate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt("EXTRA_VIDEO_START_BITRATE_CUSTOM", 128);
        intent.putExtra("org.bradarex.apprtc.VIDEO_START_BITRATE_CUSTOM", videoStartBitrate);
        final int videoMaxBitrate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt("EXTRA_VIDEO_MAX_BITRATE_CUSTOM", 300);
        intent.putExtra("org.bradarex.apprtc.VIDEO_MAX_BITRATE_CUSTOM", videoMaxBitrate);

        final String audioCodec = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("AUDIOCODEC", "OPUS");
        intent.putExtra("org.bradarex.apprtc.AUDIOCODEC", audioCodec);

        context.startActivity(intent);

        // Cleared only after startActivity returns, so a throw there leaves the negotiation flag
        // set.
        CallActivity.isCallNegotiated = false;
        callback.onSuccess();
    }

    /**
     * Reads versionCode once and caches it statically, falling back to 0 if the package lookup
     * fails. Codes of 100000 or more keep only their last five digits; for example, 1234567
     * becomes 34567.
     */
    final int getVersionCode(final Context context)
    {
        if(CallService.versionCode == null) {
            // Set before the lookup so that a NameNotFoundException still leaves a non-null cache
            // and the comparison below cannot unbox null.
            CallService.versionCode = 0;
            try {
                CallService.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(CallService.versionCode >= 100000) {
            CallService.versionCode = CallService.versionCode % 100000;
        }
        return CallService.versionCode;
    }

    /**
     * Combined with getVersionCode as prefix/version for the API clients' application name; an
     * unset prefix yields the literal text null.
     */
    final String getAppPrefix(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("APP_PREFIX",null);
    }

    /**
     * Each of these getters reads one key from the default shared preferences and returns null
     * when that key is unset.
     */
    public String getUserId(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("USER_ID", null);
    }

    public String getLiveTalkUserId(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("LIVETALK_USER_ID", null);
    }

    public String getUserFBId(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("USER_FB_ID", null);
    }
    public String getUserName(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("USER_NAME", null);
    }
    public String getPetName(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("PET_NAME", null);
    }

    public String getUserDefaultPicture(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("DEFAULT_PICTURE", null);
    }

    /**
     * Fetches the country on a background thread and retries once on IOException. The city goes to
     * CITY_NAME when present, and the returned code goes to COUNTRY_CODE on the main thread. On
     * failure the task yields null, and putString with null removes COUNTRY_CODE.
     */
    public void getCountryCode(final Context context)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            public String doInBackground(Void... voids)
            {
                final country.CountryApi.Builder builder = new country.CountryApi.Builder(
                        AndroidHttp.newCompatibleTransport(), // HTTP transport
                        new AndroidJsonFactory(), // JSON factory
                        null // HTTP request initializer
                )
                        .setRootUrl(SERVER_URL)
                        .setGoogleClientRequestInitializer(new GoogleClientRequestInitializer(){
                            // Runs for each request: it turns off gzip and adds the usrToken
                            // header, which signs a fixed string, so the header changes only when
                            // the user token changes.
                            public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
                                abstractGoogleClientRequest.setDisableGZipContent(true);

                                final HttpHeaders requestHeaders = abstractGoogleClientRequest.getRequestHeaders();
                                requestHeaders.set("usrToken", signWithUserToken("mytoken"));
                                abstractGoogleClientRequest.setRequestHeaders(requestHeaders);
                            }
                        });

                // Sends prefix/version, for example a stored prefix with version 34567 as that
                // prefix followed by /34567.
                builder.setApplicationName(getAppPrefix(context) + "/" + getVersionCode(context));

                final country.CountryApi service =
                        builder.build();

                countrymodel.Country response;
                try {
                    response = service.getCountry().execute();
                } catch (IOException e) {
                    // try once more
                    try {
                        response = service.getCountry().execute();
                    } catch (IOException e2) {
                        return null;
                    }
                }

                // Any exception here, including one from a null response, makes the task return
                // null.
                try {
                    if(response.getCity() != null) {
                        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                                .edit()
                                .putString("CITY_NAME", response.getCity())
                                .apply();
                    }
                } catch (Exception e) {
                    return null;
                }

                // Reached only when the city step succeeded; the code itself may still be null.
                return response.getCode();
            }

            @Override
            protected void onPostExecute(String countryCode)
            {
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .edit()
                        .putString("COUNTRY_CODE", countryCode)
                        .apply();
            }
        }.execute();
    }

    /**
     * Parses PREFIX_DETAILS into the static table on first use, then returns the url of the first
     * entry whose prefix equals the argument. It returns null when nothing is stored or no entry
     * matches.
     */
    public String getServerUrl(
            final String prefix,
            final Context context)
    {
        if(prefixes == null) {
            final String prefixDetails = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("PREFIX_DETAILS", null);
            if(prefixDetails == null) {
                return null;
            }

            final Gson gson = new Gson();
            prefixes = gson.fromJson(prefixDetails, Prefixes.class);
        }

        for(final PrefixValue value: prefixes.values) {
            if(value.prefix.equals(prefix)) {
                return value.url;
            }
        }

        return null;
    }


    /**
     * Same lookup as getServerUrl, but it returns the entry's isFbId; the Boolean is null, not
     * false, when the answer is unknown, so callers must check before unboxing.
     */
    public Boolean isFbUser(final String countryPrefix, final Context context)
    {
        if(prefixes == null) {
            final String prefixDetails = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("PREFIX_DETAILS", null);
            if(prefixDetails == null) {
                return null;
            }

            final Gson gson = new Gson();
            prefixes = gson.fromJson(prefixDetails, Prefixes.class);
        }

        for(final PrefixValue value: prefixes.values) {
            if(value.prefix.equals(countryPrefix)) {
                return value.isFbId;
            }
        }

        return null;
    }

    /**
     * An empty count leaves the count parameter off the URL.
     */
    public String getFBImageUrl(
            final String fbid,
            final String type,
            final Context context)
    {
        return getFBImageUrl(fbid, type, context, "");
    }

    /**
     * The first two characters of fbid select the prefix entry and the rest is the id, so fbid
     * needs at least two characters. Example: fbid AB123, type large and count 5 take AB's url,
     * remove its _ah/api/ part and append getfbpic?id=123&type=large&count=5.
     */
    public String getFBImageUrl(
            final String fbid,
            final String type,
            final Context context,
            final String count)
    {
        if(prefixes == null) {
            final String prefixDetails = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getString("PREFIX_DETAILS", null);
            if(prefixDetails == null) {
                return null;
            }

            final Gson gson = new Gson();
            prefixes = gson.fromJson(prefixDetails, Prefixes.class);
        }

        final String prefix = fbid.substring(0,2);
        // A null or empty count adds nothing, so the URL ends at the type parameter.
        final String recordCount = (count == null || count.equals("")) ? "" : "&count=" + count;

        for(final PrefixValue value: prefixes.values) {
            if(value.prefix.equals(prefix)) {
                return value.url.replace("_ah/api/", "") + "getfbpic?id=" + fbid.substring(2) + "&type=" + type + recordCount;
            }
        }

        return null;
    }

    /**
     * Runs FetchMatchingUsersTask with USER_ID as the caller's phone.
     */
    public void syncMobileNumbers(
            final List<User> users,
            final Context context,
            final boolean isFriendRequest,
            final Callback callback)
    {
        final String userPhone = getUserId(context);
        new FetchMatchingUsersTask(this, userPhone, context, users, isFriendRequest, callback).execute();
    }


    /**
     * Uses the given token instead of reading USER_ID from preferences.
     */
    public void sendMsgToStranger(
            final String type,
            final String body,
            final String token,
            final Context context,
            final Callback callback)
    {
        new SendMessageTask(this, token, context, type, body, callback).execute();
    }


    public void removeUser(String userId, String regId, Context context, Callback callback) {
        new RemoveUserTask(this, userId, context, regId, callback).execute();
    }

    /**
     * Uses the same pet-name fallback as initiateCall, but always tries it when USER_NAME is
     * missing. A stored default picture suppresses the Facebook id, so facebookId is sent only
     * when no DEFAULT_PICTURE is set.
     */
    public void inviteFriend(
            final String remoteUserId,
            final boolean isVideo,
            final String message,
            final String regionCode,
            final Context context,
            final Callback callback)
    {
        final String sessionKey = getUserId(context);
        String uname = getUserName(context);
        boolean forceUsePetName = false;
        if(uname == null) {
            uname = getPetName(context);
            if (uname == null) {
                uname = "Anonymous";
            } else {
                forceUsePetName = true;
            }
        }

        String userPic = getUserDefaultPicture(context);
        String facebookId = null;
        if(userPic == null) {
            facebookId = getUserFBId(context);
        }
        new InviteFriendTask(this, sessionKey, remoteUserId, regionCode, context, uname, isVideo, message, facebookId, forceUsePetName, callback).execute();
    }

    public void uploadPicture(
            final String userId,
            final boolean safeForWork,
            final String picture,
            final String fileName,
            final Context context,
            final Callback callback)
    {
        new UploadPictureTask(this, userId, context, safeForWork, picture, fileName, callback).execute();
    }

    /**
     * Reads the caller's id and name from preferences; serverPrefix, not prefix, is what
     * SendFileTask takes in the region slot.
     */
    public void sendFile(
            final String remoteUserId,
            final String url,
            final int size,
            final String prefix,
            final String serverPrefix,
            final Context context,
            final String isFriend,
            final Callback callback)
    {
        final String sessionKey = getUserId(context);
        final String uname = getUserName(context);
        new SendFileTask(this, sessionKey, remoteUserId, serverPrefix, context, uname, size, url, prefix, isFriend, callback).execute();
    }

    /**
     * Reads the caller's id and name from preferences and hands the answered flag, with the
     * callback, to ConnectCallTask.
     */
    public void callResponse(
            final String remoteUserId,
            final boolean answered,
            final Context context,
            final String prefix,
            final Callback callback)
    {
        final String userId = getUserId(context);
        final String userName= getUserName(context);
        new ConnectCallTask(this, answered, callback, userId, remoteUserId, prefix, context, userName).execute();
    }

    /**
     * The stored USER_ID identifies the searcher; loadMore is passed through to PagedSearchTask.
     */
    public void searchUsersInDocument(
            final String query,
            final String filter,
            final Context context,
            final boolean loadMore,
            final Callback callback)
    {
        final String userId = getUserId(context);
        new PagedSearchTask(this, userId, context, query, filter, loadMore, callback).execute();
    }



    public void searchUsersRestAPI(
            final String searchQuery,
            final Context context,
            final Callback callback)
    {
        final String userId = getUserId(context);
        new SearchUsersTask(this, userId, context, searchQuery, callback).execute();
    }

    public void setProfilePicture(
            final String userId,
            final String imageUrl,
            final Context context,
            final Callback callback)
    {
        new SetProfilePictureTask(this, userId, context, imageUrl, callback).execute();
    }

    /**
     * Downloads the prefix table, sending the app's versionName (empty if the lookup fails), and
     * retries once on IOException. On success it saves the JSON under PREFIX_DETAILS and replaces
     * the static table; on failure it clears the table and reports an IOException. The callback
     * may be null.
     */
    public void loadPrefixDetails(final Context context, final Callback callback)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            public String doInBackground(Void... voids)
            {
                final prefix.PrefixApi.Builder builder = new prefix.PrefixApi.Builder(
                        AndroidHttp.newCompatibleTransport(), // HTTP transport
                        new AndroidJsonFactory(), // JSON factory
                        null // HTTP request initializer
                )
                        .setRootUrl(SERVER_URL)
                        .setGoogleClientRequestInitializer(new GoogleClientRequestInitializer(){
                                public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
                                    abstractGoogleClientRequest.setDisableGZipContent(true);

                                    final HttpHeaders requestHeaders = abstractGoogleClientRequest.getRequestHeaders();
                                    requestHeaders.set("usrToken", signWithUserToken("mytoken"));
                                    abstractGoogleClientRequest.setRequestHeaders(requestHeaders);
                                }
                            });

                builder.setApplicationName(getAppPrefix(context) + "/" + getVersionCode(context));

                final prefix.PrefixApi service = builder.build();

                String appVersion = "";
                try {
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                prefixmodel.PrefixDetails response;
                try {
                    response = service.getPrefixDetails(appVersion).execute();
                } catch (IOException e) {
                    // try once more
                    try {
                        response = service.getPrefixDetails(appVersion).execute();
                    } catch(IOException e1) {
                        return null;
                    }
                }

                if(response == null) {
                    return null;
                }

                return response.getDetails();
            }

            @Override
            protected void onPostExecute(String result)
            {
                // Clearing the cache makes later lookups fall back to whatever PREFIX_DETAILS was
                // saved last.
                if(result == null) {
                    CallService.prefixes = null;
                    if(callback != null) {
                        callback.onError(new IOException("failed to load prefix details"));
                    }
                    return;
                }

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREFIX_DETAILS", result);
                editor.apply();

                Gson gson = new Gson();
                // Parsed from the same string that was just saved, so the static table matches the
                // stored JSON.
                prefixes = gson.fromJson(result, Prefixes.class);

                if(callback != null) {
                    callback.onSuccess();
                }
            }
        }.execute();
    }

}
