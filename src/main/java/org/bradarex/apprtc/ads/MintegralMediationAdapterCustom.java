/*
 * Extends the Mintegral mediation adapter so its credentials can come either from the usual
 * server-parameter keys or from a JSON array packed under "parameter". parseParameters turns that
 * JSON into a Bundle with the standard keys, and both initialize and loadInterstitialAd consult
 * it. initialize gathers distinct app IDs and keys across all configurations, picks one of each,
 * starts the MBridge SDK, and relays success or failure to mediation. loadInterstitialAd either
 * builds a new interstitial configuration from the parsed Bundle or passes the original
 * configuration through to MintegralWaterfallInterstitialAd.
 */
package org.bradarex.apprtc.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.ads.mediation.mintegral.MintegralConstants;
import com.google.ads.mediation.mintegral.MintegralMediationAdapter;
import com.google.ads.mediation.mintegral.waterfall.MintegralWaterfallInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MintegralMediationAdapterCustom extends MintegralMediationAdapter {
    private Bundle parseParameters(Bundle bundle) {
        try {
            // The test runs on the Bundle's string form, so it also passes when "parameter"
            // appears in some other key or value; in that case getString returns null, Gson turns
            // a null string into a null array, and the method returns null.
            if (bundle.toString().contains("parameter")) {
                String jsonParam = bundle.getString("parameter");
                Gson gson = new Gson();
                // The payload is a JSON array of objects using the short keys declared in
                // MIntParamConfigAdmob; malformed JSON throws JsonSyntaxException, which the catch
                // below turns into a null result.
                MIntParamConfigAdmob[] paramGroupAdmob = gson.fromJson(jsonParam, MIntParamConfigAdmob[].class);
                if (paramGroupAdmob == null || paramGroupAdmob.length == 0)
                    return null;

                Bundle parameters = new Bundle();
                // Each entry overwrites the same four keys, so with several entries the Bundle
                // holds the last one's values; for example, entries with appId "x" then "y" leave
                // "y".
                for (MIntParamConfigAdmob mIntParamConfigAdmob : paramGroupAdmob) {
                    parameters.putString("app_id", mIntParamConfigAdmob.appId);
                    parameters.putString("app_key", mIntParamConfigAdmob.appKey);
                    parameters.putString("placement_id", mIntParamConfigAdmob.placementId);
                    parameters.putString("ad_unit_id", mIntParamConfigAdmob.adUnitId);
                }
                return parameters;
            } else return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback completionHandler, @NonNull List<MediationConfiguration> configurations) {
        Set<String> appIds = new HashSet<>();
        Set<String> appKeys = new HashSet<>();
        // Every configuration contributes, and the sets discard duplicates, so ten configurations
        // sharing one ID count as one.
        for (MediationConfiguration configuration : configurations) {
            Bundle serverParameters = configuration.getServerParameters();
            String appId = serverParameters.getString("app_id");
            String appKey = serverParameters.getString("app_key");
            Bundle bundle = parseParameters(serverParameters);
            // The JSON values are used only when neither plain key is present; if the parsed
            // Bundle holds a null value, toString throws, and whatever was already assigned before
            // the exception is kept.
            if (bundle != null && appId == null && appKey == null) {
                try {
                    appId = bundle.get("app_id").toString();
                    appKey = bundle.get("app_key").toString();
                } catch (Exception e) {

                }
            }
            // TextUtils.isEmpty skips both null and empty strings.
            if (!TextUtils.isEmpty(appId)) {
                appIds.add(appId);
            }

            if (!TextUtils.isEmpty(appKey)) {
                appKeys.add(appKey);
            }
        }

        int totalAppIdsFound = appIds.size();
        int totalAppKeysFound = appKeys.size();

        // Initialization needs at least one non-empty ID and one non-empty key; otherwise the
        // adapter error with code 101 is reported in its string form.
        if (totalAppIdsFound <= 0 || totalAppKeysFound <= 0) {
            AdError error = MintegralConstants.createAdapterError(101, "Missing or invalid App ID or App Key configured for this ad source instance in the AdMob or Ad Manager UI");
            error.toString();
            completionHandler.onInitializationFailed(error.toString());
            return;
        }

        // HashSet iteration order is unspecified, so when there are several distinct IDs or keys,
        // which one is chosen is not defined, and the chosen ID and key may come from different
        // configurations.
        String appId = appIds.iterator().next();
        String appKey = appKeys.iterator().next();

        if (totalAppIdsFound > 1) {
            String.format(
                    "Found multiple app IDs in %s. Using %s to initialize Mintegral SDK.", appIds, appId);
        }

        if (totalAppKeysFound > 1) {
            String.format(
                    "Found multiple App Keys in %s. Using %s to initialize Mintegral SDK.", appKeys, appKey);
        }

        MBridgeSDK mBridgeSdk = MBridgeSDKFactory.getMBridgeSDK();

        // The SDK builds its own init map from the chosen pair.
        Map<String, String> sdkInitMap = mBridgeSdk.getMBConfigurationMap(appId, appKey);
        mBridgeSdk.init(sdkInitMap, context, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                completionHandler.onInitializationSucceeded();
            }

            @Override
            public void onInitFail(String message) {
                // SDK failures use code 105, and only the message string is passed on to
                // mediation.
                AdError error = MintegralConstants.createSdkError(105, message);
                completionHandler.onInitializationFailed(error.getMessage());
                error.toString();
            }
        });
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationConfiguration, @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        // Load uses the parsed JSON Bundle when one exists; otherwise the incoming configuration
        // goes through as is.
        Bundle bundle = parseParameters(mediationConfiguration.getServerParameters());
        if (bundle != null) {
            // The parsed JSON must contain "ad_unit_id"; without it the load fails.
            if (bundle.get("ad_unit_id") == null) {
                callback.onFailure(new AdError(1, "missing ad_unit_id", "com.mbridge.msdk"));
                return;
            }
            // Only the Context is carried over from the original configuration; the parsed Bundle,
            // an empty second Bundle and fixed values fill the remaining arguments.
            MediationInterstitialAdConfiguration configuration = new MediationInterstitialAdConfiguration(
                    mediationConfiguration.getContext(),
                    bundle.get("ad_unit_id").toString(), bundle,
                    new Bundle(), false, null, -1, -1, null, null);
            new MintegralWaterfallInterstitialAd(configuration, callback).loadAd();
        } else {
            new MintegralWaterfallInterstitialAd(mediationConfiguration, callback).loadAd();
        }
    }


    // JSON keys are the short names the parameter payload uses.
    public static class MIntParamConfigAdmob {
        @SerializedName("a")
        public String appId;
        @SerializedName("b")
        public String appKey;
        @SerializedName("c")
        public String placementId;
        /**
         * adUnitId must be present for a load from this payload to go ahead, while initialize
         * reads only appId and appKey.
         */
        @SerializedName("d")
        public String adUnitId;
    }
}
