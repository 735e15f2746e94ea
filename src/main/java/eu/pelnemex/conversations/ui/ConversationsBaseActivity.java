package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.ixdanor.video.chat.LoginActivity;
import com.ixdanor.video.chat.R;

import java.util.concurrent.atomic.AtomicBoolean;

import eu.pelnemex.conversations.services.XmppConnectionService;
import persistence.AccountManager;

/**
 * Base of the screens that work with the XMPP service: binds it, then calls onServiceReady; holds
 * the shared ad state and the login prompt.
 */
public abstract class ConversationsBaseActivity extends Activity {
    public static ConsentInformation consentInformation;
    public static boolean rewardAdLoadFailed;
    public static final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    public static int interstitialShownCount;
    private static InterstitialAd interstitialAd;

    protected XmppConnectionService xmppService;
    protected boolean serviceBound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            serviceBound = true;
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    abstract void onServiceReady();

    protected abstract void onDelayedTick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
        }
        if (interstitialAd == null && consentInformation.canRequestAds()) {
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                    new InterstitialAd.InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                        }
                    });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            bindService(new Intent(this, XmppConnectionService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /** Shows a loaded interstitial; returns whether one was shown. */
    boolean showInterstitialIfDue(boolean leaving) {
        if (interstitialAd == null) return false;
        interstitialAd.show(this);
        interstitialAd = null;
        interstitialShownCount++;
        return true;
    }

    /** Brings the roster up to date, so users who are already contacts can be told apart. */
    void refreshUsers() {
        if (xmppService != null) xmppService.refreshRoster();
    }

    /** The users database keys its entries by a number written in base 32. */
    long decodeBase32Id(String key) {
        try {
            return Long.parseLong(key, 32);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public void showFacebookLoginDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Login")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage("You need Facebook login to continue.")
                .setNeutralButton(getString(R.string.cancel), null)
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLoginActivity();
                    }
                })
                .create().show();
    }

    void openLoginActivity() {
        Intent login = new Intent(getApplicationContext(), LoginActivity.class);
        login.putExtra("fourceFBLogin", true);
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
    }

    /** Shows the number of friend requests waiting for an answer on the menu item. */
    void setActionBadge(MenuItem item, Context context) {
        int pending = AccountManager.getInstance(context).countStatus("1");
        item.setTitle(pending > 0 ? getString(R.string.friend_requests) + " (" + pending + ")" : getString(R.string.friend_requests));
    }
}
