package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixdanor.video.chat.LoginActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;

import java.util.Date;

import org.bradarex.apprtc.CallService;

/** Loads app open ads and shows them when the login screen comes to the foreground. */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

  private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private Activity currentActivity;

  public boolean isShowingAd = false;
  public boolean isAdPending = false;

  /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
  private long loadTime = 0;

  private final AnalyticsApplication application;
  private boolean isLoadingAd = false;

  public AppOpenManager(AnalyticsApplication myApplication) {
    this.application = myApplication;
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    loadCallback =
      new AppOpenAd.AppOpenAdLoadCallback() {
        /**
         * Called when an app open ad has loaded.
         *
         * @param ad the loaded app open ad.
         */
        @Override
        public void onAdLoaded(AppOpenAd ad) {
          // Called when an app open ad has loaded.
          appOpenAd = ad;
          isLoadingAd = false;
          loadTime = (new Date()).getTime();
        }

        /**
         * Called when an app open ad has failed to load.
         *
         * @param loadAdError the error.
         */
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
          // Called when an app open ad has failed to load.
          isLoadingAd = false;
        }

      };
    myApplication.registerActivityLifecycleCallbacks(this);
  }

  /** Request an ad. */
  public void loadAd() {
    if(!AnalyticsApplication.adsEnabled) {
      return;
    }
    // Do not load ad if there is an unused ad or one is already loading.
    if (isAdAvailable() || isLoadingAd) {
      return;
    }

    AdRequest request = createAdRequest();
    if (ConversationsBaseActivity.adsInitialized.get()) {
      isLoadingAd = true;
      AppOpenAd.load(application, AD_UNIT_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }
  }

  public void onAdClosed() {
    appOpenAd=null;
    isShowingAd=false;
    isAdPending = false;
    loadAd();
    if(CallService.getDefaultInstance().getUserId(currentActivity)!=null)
    {
      Intent intent=new Intent(currentActivity,ConversationActivity.class);
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      currentActivity.startActivity(intent);
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
          }
        }
      }, 10);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    boolean startFromNotification = false;
    Intent intent = currentActivity.getIntent();
    if(intent != null){
      startFromNotification = intent.getBooleanExtra("startedFromNotification",false);
    }
    if(!(currentActivity instanceof LoginActivity) || startFromNotification){
      return;
    }
    showAdIfAvailable();
  }

  /** Shows the ad if one isn't already showing. */
  public void showAdIfAvailable() {
    // Only show ad if there is not already an app open ad currently showing
    // and an ad is available.
    if (!isShowingAd && isAdAvailable()) {
      FullScreenContentCallback fullScreenContentCallback =
        new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            // Set the reference to null so isAdAvailable() returns false.
            onAdClosed();
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Set the reference to null so isAdAvailable() returns false.
            onAdClosed();
          }

          @Override
          public void onAdShowedFullScreenContent() {
            isShowingAd = true;
            isAdPending = false;
          }
        };
      appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
      appOpenAd.show(currentActivity);

    }
    else {
      loadAd();
    }
  }

  /** Creates and returns ad request. */
  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  /**
   * Utility method to check if ad was loaded less than n hours ago.
   *
   * @param numHours the maximum age of the ad in hours
   */
  private boolean isLoadTimeWithin(long numHours) {
    long dateDifference = (new Date()).getTime() - this.loadTime;
    long numMilliSecondsPerHour = 3600000;
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  /** Check if ad exists and can be shown. */
  public boolean isAdAvailable() {
    return appOpenAd != null && isLoadTimeWithin(1);
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {

  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {

  }
}
