/*
 * Sets up the ad networks from a JSON config and keeps the ordered list that the interstitial
 * loader walks through. `initialize` parses an array of network entries, puts them in order by
 * their 1-based `index`, and builds an `AdNetwork` for each, with init params and a map from the
 * app's ad unit ids to the network's ids. It then starts each adapter and calls the listener once
 * after all of them have reported. An empty config, invalid JSON or no usable entry falls back to
 * plain `MobileAds.initialize`. `adNetworks` and `currentNetworkIndex` are static and shared with
 * `TbInterstitialAd`.
 */
package org.bradarex.apprtc.ads;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.applovin.AppLovinMediationAdapter;
import com.google.ads.mediation.unity.UnityMediationAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TbMobileAds {

    /**
     * Gson binds each JSON array element to this class by field name; `index` is the network's
     * 1-based place in the fallback order.
     */
    public static class AdNetworkConfig {
        public static class AdUnitId {
            public String admobAdUnitId;
            public String networkAdUnitId;
        }

        public String name;
        public Integer index;
        public String accountId;
        public AdUnitId[] adUnitIds;
    }

    /**
     * Also serves as its own `AdapterStatus`, so it is put straight into the status map, with a
     * latency of 0.
     */
    public static class AdNetwork implements AdapterStatus {
        public final String name;
        private final String accountId;
        public final Bundle adapterParams;
        public Adapter adapter;
        public AdapterStatus.State state = AdapterStatus.State.NOT_READY;
        /**
         * Keyed by the app's ad unit id and holding the network's own id, which the interstitial
         * loader looks up for each request.
         */
        Map<String, String> adUnitMap = new HashMap<>();
        public AdNetwork(String name, String accountId, AdNetworkConfig.AdUnitId[] adUnitIdPairs){
            this.accountId = accountId;
            this.name = name;
            this.adapterParams = new Bundle();
            if (name.equals("AppLovin")) {
                this.adapterParams.putString("sdkKey",accountId);
            } else if (name.equals("InMobi")) {
                this.adapterParams.putString("accountid",accountId);
            } else if (name.equals("Unity")) {
                this.adapterParams.putString("gameId",accountId);
            } else if (name.equals("GreedyGame")) {
                this.adapterParams.putString("app_id",accountId);
            } else if (name.equals("Mintegral")) {
                // Mintegral accounts hold "appId,appKey", split on the comma into two params.
                String[] splitId = accountId.split(",");
                this.adapterParams.putString("app_id",splitId[0]);
                this.adapterParams.putString("app_key",splitId[1]);
            } else if (name.equals("Admob")) {
                this.adapterParams.putString("accountid",accountId);
            }

            for (AdNetworkConfig.AdUnitId au : adUnitIdPairs) {
                this.adUnitMap.put(au.admobAdUnitId, au.networkAdUnitId);
            }
        }

        @NonNull @Override public String getDescription() { return name; }
        @NonNull @Override public AdapterStatus.State getInitializationState() { return state; }
        @Override public int getLatency() { return 0; }
    }

    public static class TbInitializationStatus implements InitializationStatus {
        private final Map<String, AdapterStatus> adapterStatusMap = new HashMap<>();

        public TbInitializationStatus(){}
        @NonNull @Override public Map<String, AdapterStatus> getAdapterStatusMap() {
            return adapterStatusMap;
        }

        public void setStatus(String adapterName, AdapterStatus status) {
            this.adapterStatusMap.put(adapterName, status);
        }
    }

    public static final List<AdNetwork> adNetworks = new ArrayList<>();
    private static int initCount = 0;
    private static final TbInitializationStatus initStatus = new TbInitializationStatus();
    private static String lastConfig;

    /**
     * Adapters used for initialization only. For AppLovin and Unity the interstitial load path
     * builds separate adapter objects of other classes.
     */
    private static Adapter createAdapter(String name){
        switch (name) {
            case "Mintegral":
                return new MintegralMediationAdapterCustom();
            case "Admob":
                return new AdmobAdapterCustom();
            case "Unity":
                return new UnityMediationAdapter();
            case "AppLovin":
                return new AppLovinMediationAdapter();
            case "GreedyGame":
                return new GreedyGameMediationAdapter();
            case "InMobi":
                return new InMobiMediationAdapterCustom();
        }
        return null;
    }

    public static void initialize(@NonNull final Context context, @NonNull final OnInitializationCompleteListener listener){
        initialize(context, listener, null);
    }

    public static void initialize(@NonNull final Context context, @NonNull final OnInitializationCompleteListener listener, String config){

        // A repeat call with the same non-null config returns at once, and the listener is not
        // called.
        if (lastConfig != null && lastConfig.equals(config)){
            return;
        }

        lastConfig = config;
        // The list is cleared before parsing, so after an invalid or empty config no networks
        // remain and interstitial loads fall back to plain Google loading.
        adNetworks.clear();
        currentNetworkIndex = -1;

        if (config == null || config.isEmpty()){
            // empty config
            MobileAds.initialize(context, listener);
            return;
        }

        final Gson gson = new Gson();

        final TbMobileAds.AdNetworkConfig[] configs;
        try {
            // Invalid JSON throws `JsonSyntaxException`, which falls back to default
            // initialization.
            configs = gson.fromJson(config, TbMobileAds.AdNetworkConfig[].class);
        } catch (JsonSyntaxException e){
            MobileAds.initialize(context, listener);
            return;
        }
        if (configs == null || configs.length == 0){
            // empty config
            MobileAds.initialize(context, listener);
            return;
        }


        // Fills positions 1..n in order: for each position, the first entry whose `index` matches
        // is used. With indexes {2, 1} the list becomes configs[1], configs[0]; an entry with an
        // index outside 1..n is never picked.
        for(int i = 0; i < configs.length; i++){
            for (int j = 0; j < configs.length; j++){
                if (configs[j].index == i+1){
                    final TbMobileAds.AdNetworkConfig cfg = configs[j];
                    final TbMobileAds.AdNetwork adNetwork = new TbMobileAds.AdNetwork(cfg.name, cfg.accountId, cfg.adUnitIds);
                    // A network of an unknown name has no adapter and is left out.
                    adNetwork.adapter = createAdapter(adNetwork.name);
                    if (adNetwork.adapter != null)
                        adNetworks.add(adNetwork);
                    break;
                }
            }
        }

        // The listener fires once, after every network has reported success or failure. If no
        // entry matched a position, the SDK is initialized alone, as with an empty config.
        if (adNetworks.isEmpty()) {
            MobileAds.initialize(context, listener);
            return;
        }
        // Reset for each new config, since it counts the callbacks against the size of the new
        // list.
        initCount = 0;

        for (final AdNetwork adNetwork : adNetworks) {

            // Each adapter gets one interstitial `MediationConfiguration` carrying that network's
            // params.
            adNetwork.adapter.initialize(context, new InitializationCompleteCallback() {
                @Override
                public void onInitializationSucceeded() {
                    adNetwork.state = AdapterStatus.State.READY;
                    initStatus.setStatus(adNetwork.name, adNetwork);

                    initCount += 1;
                    if (listener != null && initCount == adNetworks.size()) {
                        listener.onInitializationComplete(initStatus);
                    }
                }

                @Override
                public void onInitializationFailed(@NonNull String message) {
                    // A failure still counts toward completion, so one failing network does not
                    // stop the listener from firing.
                    adNetwork.state = AdapterStatus.State.NOT_READY;
                    initStatus.setStatus(adNetwork.name, adNetwork);

                    initCount += 1;
                    if (listener != null && initCount == adNetworks.size()) {
                        listener.onInitializationComplete(initStatus);
                    }
                }
            }, Collections.singletonList(new MediationConfiguration(AdFormat.INTERSTITIAL, adNetwork.adapterParams)));
        }
    }
    /**
     * -1 means no network has been tried yet, so wrap-around loading starts at index 0.
     */
    public static int currentNetworkIndex = -1;
    /**
     * Holds static members only and is never instantiated.
     */
    private TbMobileAds() {}
}
