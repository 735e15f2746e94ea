/*
 * Post-call summary screen that shows who the call was with and for how long, keeps the Continue
 * button locked for a short countdown, places an already-loaded native or banner ad, and may show
 * a full-screen interstitial first. onCreate fills the views from intent extras and starts the
 * countdown. onStart decides whether to cover the screen and show the interstitial after a delay;
 * onResume or the failure callback then unlocks the screen. The ads live in static fields of
 * CallActivity: this activity only places them and, in onDestroy, destroys whichever one it
 * displayed. Leaving goes through returnToLauncher, and a two-step dialog chain lets the user
 * report or block the remote user, saving the choice to default shared preferences.
 */
package org.bradarex.apprtc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.Random;

public class CallEndAlert extends AppCompatActivity {
  /**
   * Identifier of the other party, taken from the intent and saved together with the report code
   * when a report is submitted.
   */
  String remoteClientId = "";
  /**
   * Set only once this screen has actually attached the shared banner or native ad, so onDestroy
   * destroys just what it displayed and leaves an unused ad loaded in CallActivity.
   */
  boolean bannerShown = false, nativeAdShown = false;
  /**
   * adRequested makes onStart start the interstitial flow at most once per instance, since onStart
   * can run again, for instance after the full-screen ad closes. canExit blocks back navigation
   * while the overlay and ad are up. adShownPending tells onResume to restore the screen after the
   * ad.
   */
  private boolean adRequested = false, canExit = true, adShownPending = false;
  /**
   * Number of reasons currently ticked in the reasons dialog, raised and lowered by its check
   * callbacks.
   */
  private int selectedCount = 0;
  /**
   * Application package name, shared across instances and filled lazily on first need.
   */
  private static String packageName;
  public boolean reportInProgress = false;
  private boolean backPressedOnce = false;
  private Button skipButton;
  private ImageView skipImage;
  private Thread countdownThread;
  boolean reportChecked, blockChecked;
  /**
   * Starts at 1 so that a back press before the countdown sets a value counts as still waiting and
   * needs a second press. Written by the countdown thread and read on the UI thread by
   * onBackPressed.
   */
  int countdown = 1;
  /**
   * From the "calledByUEH" extra; decides whether leaving relaunches the app's launch activity or
   * just finishes.
   */
  private boolean calledByUeh = false;

  /**
   * When calledByUeh is set, resolves the app's launch activity through the package manager and
   * starts it as the root of a new, cleared task before finishing. Otherwise, or when no launch
   * class can be resolved, it only finishes.
   */
  private void returnToLauncher() {
    if (calledByUeh) {
      Intent intent = null;
      try {
        if (packageName == null) {
          packageName = getApplicationContext().getPackageName();
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null && launchIntent.getComponent() != null) {
          String className = launchIntent.getComponent().getClassName();
          intent = new Intent(this, Class.forName(className));
        } else {
          // Fallback: just finish and let system return to launcher
          finish();
          return;
        }
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        // Fallback: just finish and let system return to launcher
        finish();
        return;
      }
      // NEW_TASK together with CLEAR_TASK removes the activities already in the task, so the
      // launch activity becomes the only one.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
    } else {
      finish();
    }
  }

  private void showNativeAd() {
    // Prefers the native ad over the banner; when neither flag is set it does nothing.
    if (CallActivity.nativeAdLoaded) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (CallActivity.nativeAd != null) {
            ViewGroup nativeAdContainer = findViewById(R.id.M);
            // Inflated without a parent; the container is emptied first so repeated calls never
            // stack a second ad.
            NativeAdView naView = (NativeAdView) getLayoutInflater().inflate(R.layout.b, null);
            populateNativeAd(CallActivity.nativeAd, naView);
            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(naView);
            // Marks the shared native ad as owned by this screen, so onDestroy destroys it and
            // clears CallActivity's loaded flag.
            nativeAdShown = true;
          }
        }
      });
    } else if (CallActivity.bannerAdLoaded) {
      showBannerAd();
    }
  }

  /**
   * Chooses how long Continue stays locked. For the matching package name, or when the
   * "com.tinybyte.tartc.livetalk" extra is absent or false, the button unlocks at once and the ad
   * is placed immediately. Otherwise a background thread counts down once per second.
   */
  private void startCountdown() {
    if (packageName == null) {
      packageName = getApplicationContext().getPackageName();
    }
    if ("com.quaviro.livetalk".equals(packageName)) {
      countdown = 0;
      updateContinueButton(countdown);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showNativeAd();
        }
      });
    } else if (!getIntent().getBooleanExtra("com.tinybyte.tartc.livetalk", false)) {
      countdown = 0;
      updateContinueButton(countdown);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showNativeAd();
        }
      });
    } else {
      // Only this branch bumps the call counters; each one is a separate read, add one and apply
      // on the default preferences.
      final int randomMax = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("random_max_endcall_to_continue", 5);
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("totalLifetimeCalls", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalLifetimeCalls", 0) + 1).apply();
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("totalDayCall", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall", 0) + 1).apply();
      countdownThread = new Thread() {
        @Override
        public void run() {
          // Random countdown from 3 up to (randomMax - 1); 3 when randomMax is 4 or less
          countdown = new Random().nextInt(Math.max(1, randomMax - 3)) + 3;
          boolean taskRan = false;
          // Trace with a start of 3: the button shows 3, 2 and 1, then unlocks at 0 after three
          // sleeps. If an ad was already placed, the thread returns once countdown reaches -1. If
          // not, it keeps polling the ad flags once a second until countdown passes -10, about ten
          // more seconds.
          while (countdown >= -10) {

            if (countdown >= 0) {
              updateContinueButton(countdown);
            }
            countdown--;

            // taskRan keeps ad placement to a single call even while the flags stay set.
            if (!taskRan && (CallActivity.nativeAdLoaded || CallActivity.bannerAdLoaded)) {
              taskRan = true;

              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showNativeAd();
                }
              });

            }

            // Interruption from onBackPressed or onDestroy ends the thread here or at the check
            // below, so it stops touching the views after the user leaves.
            try {
              sleep(1000); //1 second

            } catch (InterruptedException e) {
              return;
            }
            if (currentThread().isInterrupted()) return;
            if (countdown <= -1 && taskRan) return;
          }
        }
      };
      countdownThread.start();
    }
  }

  /**
   * Unlocks the screen once the interstitial is gone. It clears the shared ad so it is not shown
   * again, lets back navigation through and hides the overlay. It then shows the action bar, whose
   * up arrow leads to onOptionsItemSelected.
   */
  private void restoreContent() {
    // Ad closed/failed - restore UI
    CallActivity.interstitialAd = null;
    canExit = true;

    skipImage.setVisibility(View.GONE);
    skipButton.setVisibility(View.GONE);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
  }
  /**
   * Binds each asset view in the inflated layout to the ad and then fills it. An optional asset
   * whose value is null is hidden, so no empty placeholder shows; the headline is always set.
   */
  private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
    // Set the media view.
    adView.setMediaView(adView.findViewById(R.id.f));

    // Set other ad assets.
    adView.setHeadlineView(adView.findViewById(R.id.e));
    adView.setBodyView(adView.findViewById(R.id.c));
    adView.setCallToActionView(adView.findViewById(R.id.d));
    adView.setIconView(adView.findViewById(R.id.b));
    adView.setPriceView(adView.findViewById(R.id.g));
    adView.setStarRatingView(adView.findViewById(R.id.h));
    adView.setStoreView(adView.findViewById(R.id.i));
    adView.setAdvertiserView(adView.findViewById(R.id.a));

    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

    if (nativeAd.getBody() == null) {
      adView.getBodyView().setVisibility(View.GONE);
    } else {
      adView.getBodyView().setVisibility(View.VISIBLE);
      ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
    }

    if (nativeAd.getCallToAction() == null) {
      adView.getCallToActionView().setVisibility(View.GONE);
    } else {
      adView.getCallToActionView().setVisibility(View.VISIBLE);
      ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
    }

    if (nativeAd.getIcon() == null) {
      adView.getIconView().setVisibility(View.GONE);
    } else {
      ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getPrice() == null) {
      adView.getPriceView().setVisibility(View.GONE);
    } else {
      adView.getPriceView().setVisibility(View.VISIBLE);
      ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
    }

    if (nativeAd.getStore() == null) {
      adView.getStoreView().setVisibility(View.GONE);
    } else {
      adView.getStoreView().setVisibility(View.VISIBLE);
      ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
    }

    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.GONE);
    } else {
      ((RatingBar) adView.getStarRatingView())
          .setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getAdvertiser() == null) {
      adView.getAdvertiserView().setVisibility(View.GONE);
    } else {
      ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
      adView.getAdvertiserView().setVisibility(View.VISIBLE);
    }

    // Register the populated view with this native ad.
    adView.setNativeAd(nativeAd);

    MediaContent mediaContent = nativeAd.getMediaContent();

    // Video callbacks are attached only for video creatives; the end callback only defers to the
    // default.
    if (mediaContent != null && mediaContent.hasVideoContent()) {
      // Pass a VideoLifecycleCallbacks object to the VideoController to receive video events.
      mediaContent.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
        @Override
        public void onVideoEnd() {
          super.onVideoEnd();
        }
      });
    }
  }

  /**
   * Treats the screen as tall when its height exceeds 660 dp; at density 2.0 that means more than
   * 1320 pixels.
   */
  private boolean isTallScreen() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    return dm.heightPixels > (int) (660.0f * dm.density);
  }

  /**
   * Shows the shared interstitial when one is loaded and "showAdmobAds" is on; otherwise it leaves
   * at once through returnToLauncher. It runs from the delayed post in onStart.
   */
  private void showInterstitialAd() {
    CallActivity.mediatedInterstitialShown = false;
    if (CallActivity.interstitialAd != null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true)) {

      FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          CallActivity.mediatedInterstitialShown = false;
          CallActivity.interstitialAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
          // A failed show never leaves this activity, so the screen is unlocked here directly.
          restoreContent();
          CallActivity.interstitialAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
        }
      };
      CallActivity.interstitialAd.setFullScreenContentCallback(fullScreenCallback);
      // Set before show so that onResume, which runs when the full-screen ad closes, restores the
      // overlay and back navigation.
      adShownPending = true;

      ResponseInfo responseInfo = CallActivity.interstitialAd.getResponseInfo();
      CallActivity.interstitialAd.show(CallEndAlert.this);

      // A null adapter class name is treated as a direct AdMob fill. Only mediated fills from
      // other networks set mediatedInterstitialShown.
      boolean isAdMob = responseInfo != null && (responseInfo.getMediationAdapterClassName() == null
          || responseInfo.getMediationAdapterClassName().toLowerCase().contains("admobadapter"));

      // A null response info also leaves isAdMob false, so that case is marked as mediated too.
      if (!isAdMob) {
        CallActivity.mediatedInterstitialShown = true;
      }
    } else {
    // Reached when no interstitial is loaded or ads are switched off. With ads on,
    // "lastLiveTalkTime" is reset to 0 first; both paths then leave the same way.
    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds",true)){
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("lastLiveTalkTime", 0).apply();
        returnToLauncher();
      }else
      returnToLauncher();
    }
  }

  /**
   * Ignored while the interstitial flow holds canExit false. Once the countdown has reached 0, or
   * on a second press, it stops the countdown thread, unlocks the button and leaves. A first press
   * during the countdown only arms backPressedOnce and shows a hint.
   */
  @Override
  public void onBackPressed() {
    if (!canExit) {
      return;
    } else if (backPressedOnce || countdown <= 0) {

      if(countdownThread != null){
        countdownThread.interrupt();
        countdownThread = null;
      }
      updateContinueButton(0);

      returnToLauncher();
    } else {
      backPressedOnce = true;
      textViewAlertMessage("Press again to Continue.");
    }
  }

  /**
   * Takes a View so it can serve as a layout click handler. It replaces the feedback question with
   * a thank-you and hides R.id.U, which keeps its layout space because INVISIBLE, unlike GONE,
   * still takes room.
   */
  public void onClickExperienceResponse(View v) {
    ((TextView) findViewById(R.id.c0)).setText("Thanks for your feedback!");
    findViewById(R.id.U).setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.c);
    if (getSupportActionBar() != null)
      getSupportActionBar().hide();

    // Continue always leaves through returnToLauncher; clicks only arrive while
    // updateContinueButton has enabled it.
    MaterialButton button = findViewById(R.id.n);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        returnToLauncher();
      }
    });

    ((TextView) findViewById(R.id.i0)).setText(getIntent().getStringExtra("time"));
    String disconnectMsg = getIntent().getStringExtra("disconnected_msg");
    ((TextView) findViewById(R.id.x)).setText(disconnectMsg);
    remoteClientId = getIntent().getStringExtra("remoteClientId");
    calledByUeh = getIntent().getBooleanExtra("calledByUEH", false);
    String remoteName = getIntent().getStringExtra("remoteName");
    ((TextView) findViewById(R.id.a0)).setText(remoteName);

    // On short screens the feedback block R.id.D is dropped; on tall ones its question names the
    // remote user.
    if (isTallScreen()) {
      findViewById(R.id.D).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.c0)).setText("Did you have fun with " + remoteName + "?");
    } else
      findViewById(R.id.D).setVisibility(View.GONE);

    ((TextView) findViewById(R.id.Z)).setText(getIntent().getStringExtra("remoteLocation") + "\nDuration: " + getIntent().getStringExtra("time") + " seconds");
    ((ImageView) findViewById(R.id.b0)).setImageResource(this.getResources().getIdentifier("drawable/" + getIntent().getStringExtra("remotePicture"), null, this.getPackageName()));

    findViewById(R.id.H).setOnClickListener(this::onReportClicked);

    // onStart and restoreContent use these two views; onStart always follows onCreate, so they are
    // set before use.
    skipImage = findViewById(R.id.k);
    skipButton = findViewById(R.id.Y);

    startCountdown();
  }

  /**
   * Stops the countdown first, then destroys and clears only the shared ad this screen displayed.
   * It also drops that ad's loaded flag, so CallActivity does not offer a destroyed ad again.
   */
  @Override
  public void onDestroy() {
    if(countdownThread != null){
      countdownThread.interrupt();
      countdownThread = null;
    }
    if(bannerShown){
      CallActivity.bannerAdLoaded = false;
      if (CallActivity.bannerAdView != null){
        CallActivity.bannerAdView.destroy();
      }

      CallActivity.bannerAdView = null;
    }
    if(nativeAdShown){
      CallActivity.nativeAdLoaded = false;
      if (CallActivity.nativeAd != null){
        CallActivity.nativeAd.destroy();
      }

      CallActivity.nativeAd = null;
    }
    super.onDestroy();
  }

  /**
   * The up arrow shown by restoreContent or onStart goes through onBackPressed, so it obeys the
   * same canExit and countdown rules.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Handle ad shown while app was in background
    if (adShownPending) {
      // Cleared first so that only the first resume after showing the ad restores the screen.
      adShownPending = false;
      restoreContent();
    }
  }

  /**
   * With a loaded interstitial and ads on, covers the screen with the skip overlay, blocks back
   * and shows the ad after a delay; otherwise it only shows the action bar. adRequested is set
   * only by the first branch and keeps the ad from being requested twice when onStart runs again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (!adRequested && CallActivity.interstitialAd != null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true)) {
      adRequested = true;
      canExit = false;
      skipImage.setVisibility(View.VISIBLE);
      // The empty listener makes the overlay clickable, so taps on it are consumed rather than
      // reaching the views beneath.
      skipImage.setOnClickListener(CallEndAlert::onOverlayClicked);
      skipButton.setVisibility(View.VISIBLE);
      // Show the interstitial after the overlay, with a 1.5 s delay
      skipButton.postDelayed(() -> showInterstitialAd(), 1500);
    } else if (!adRequested) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
      }
    }
  }

  /**
   * Second dialog, opened by the first one's CONTINUE; it asks for reasons and requires at least
   * one. On Submit, "remoteClientId,reportNumber" goes to "reportedUser" unless the
   * "isMediaPlayerEnabled" extra is true; reporting and blocking client "abc" would store "abc,3".
   * Only the number of ticked reasons is checked, and which reasons were picked is not stored.
   */
  public void reportBlockContents(int reportNumber, String msg) {
    // Reset because the new dialog starts with every item unticked.
    selectedCount = 0;
       MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.b);

     b.setTitle("What went wrong?");
      // add a list
      CharSequence[] list = new CharSequence[] {"sexual behaviour", "offensive language",
          "harassment", "nudity", "objectionable content", "others"};
     boolean[] checkedItems = new boolean[]{false, false, false, false, false, false};
     b.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         dialog.dismiss();
         // Every way out of this dialog clears reportInProgress, ending the lock taken in
         // reportOrBlockWithOptions.
         reportInProgress = false;
       }
     });
     b.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         dialog.dismiss();
         reportInProgress = false;
         if (selectedCount <= 0) {
           textViewAlertMessage("Please select at least one option and try again.");
         } else {
           if (!getIntent().getBooleanExtra("isMediaPlayerEnabled", false)) {
             PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("reportedUser", remoteClientId+","+reportNumber).apply();
           }
           textViewAlertMessage(msg);
         }
       }
     });
    b.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
       if (isChecked)
         selectedCount++;
       else
         selectedCount--;
      }
    });
    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (dialog != null)
          dialog.dismiss();
        reportInProgress = false;
      }
    });
    b.show();
  }

  /**
   * First dialog of the report flow. reportInProgress keeps a second tap from opening another
   * dialog while one is up. It stays set through CONTINUE into reportBlockContents, which releases
   * it.
   */
  public void reportOrBlockWithOptions()
  {

    if (reportInProgress) return;

    reportInProgress = true;

    // Reset checked states at the start
    reportChecked = false;
    blockChecked = false;

    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this, R.style.b);

    b.setTitle("Select appropriate action");
    // add a list
    CharSequence[] list = new CharSequence[] {"Report", "Block"};
    boolean[] checkedItems = new boolean[]{reportChecked, blockChecked};
    b.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        reportInProgress = false;
      }
    });
    b.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (!reportChecked && !blockChecked) {
          reportInProgress = false;
          textViewAlertMessage("Please select at least one option and try again.");
        } else {
          // The code is 1 for report, 2 for block and 3 for both, that is the report value plus
          // the block value.
          int reportNumber;
          String toastMsg;
          if (reportChecked && blockChecked) {
            reportNumber = 3;
            toastMsg = "Thank you, this User will be reported and blocked.";
          } else if (reportChecked) {
            reportNumber = 1;
            toastMsg = "Thank you, this User will be reported.";
          } else {
            reportNumber = 2;
            toastMsg = "Thank you, this User will be blocked.";
          }

          reportBlockContents(reportNumber, toastMsg);

        }
      }
    });
    b.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item index in the list above: 0 is Report, 1 is Block.
        if (which == 0)
          reportChecked = isChecked;
        else if (which == 1)
          blockChecked = isChecked;
      }
    });

    // Back or an outside tap cancels without calling either button, so the lock is released here
    // too.
    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (dialog != null)
          dialog.dismiss();
        reportInProgress = false;
      }
    });
    b.show();
  }

  /**
   * Places the shared banner. It is detached from any earlier parent first, because a ViewGroup
   * throws when asked to add a view that already has a parent.
   */
  private void showBannerAd()
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (CallActivity.bannerAdView != null) {
          ViewGroup bannerContainer = findViewById(R.id.M);
          bannerContainer.removeAllViews();
          ViewGroup viewGroup = (ViewGroup) CallActivity.bannerAdView.getParent();
          if (viewGroup != null)
            viewGroup.removeView(CallActivity.bannerAdView);
          bannerContainer.addView(CallActivity.bannerAdView);
          bannerShown = true;
        }

      }
    });
  }

  private void onReportClicked(View v) {
    reportOrBlockWithOptions();
  }

  private static void onOverlayClicked(View v) {
  }

  /**
   * Posts to the UI thread because the countdown thread calls it. A timeLeft of 0 or below unlocks
   * the button in bold; positive values keep it disabled with the seconds shown.
   */
  private void updateContinueButton(int timeLeft) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MaterialButton button = findViewById(R.id.n);
        if (timeLeft <= 0) {
          button.setClickable(true);
          button.setEnabled(true);
          button.setText("Continue");
          button.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
          button.setClickable(false);
          button.setEnabled(false);
          button.setText("Continue in " + timeLeft + " secs");
        }
      }
    });
  }

  /**
   * Short Snackbar used for every hint and confirmation on this screen.
   */
  public void textViewAlertMessage(String message) {
    // The message is anchored to the report view.
    Snackbar.make(findViewById(R.id.H), message, Snackbar.LENGTH_SHORT).show();
  }
}
