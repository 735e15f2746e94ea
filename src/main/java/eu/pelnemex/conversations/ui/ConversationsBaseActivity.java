/*
 * Binds XmppConnectionService while the screen is started and unbinds it on stop, calling the
 * subclass's onServiceReady each time the binding completes. A screen that called
 * onCreateRosterListener is registered as the service's roster listener on connect and removed on
 * stop, so such a screen must implement RosterChangeListener. refreshUi merges refresh requests
 * into one onDelayedTick on the main thread. Static fields hold the consent state and one
 * interstitial ad shared by all screens. The class also has helpers for navigation, permissions,
 * Firebase sign-in for the call backend, colours and avatars.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixdanor.video.chat.LoginActivity;
import com.ixdanor.video.chat.R;

import org.bradarex.apprtc.CallService;

import java.util.concurrent.atomic.AtomicBoolean;

import entities.Account;
import entities.Contact;
import entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import persistence.AccountManager;

/**
 * Base of the screens that work with the XMPP service: binds it, then calls onServiceReady;
 * refreshes the screen (onDelayedTick) when the roster or a conversation changes; holds the shared
 * ad state, the login prompt, the friend-requests item and the go-live permissions.
 */
public abstract class ConversationsBaseActivity extends Activity {
    /**
     * Static, so consent and ad state outlive any one screen; the first onCreate fills it.
     */
    public static ConsentInformation consentInformation;
    public static boolean rewardAdLoadFailed;
    public static final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    /**
     * Counts the interstitials shown; showInterstitialIfDue increments it.
     */
    public static int interstitialShownCount;
    /** Sent (with the app's permission) when a friend request arrives or changes. */
    public static final String ACTION_INVITE_RECEIVED = "com.ixdanor.video.chat.INVITE_RECEIVED";
    /**
     * Same action string as ACTION_INVITE_RECEIVED, so both names match one broadcast.
     */
    public static final String ACTION_STRING_INVITES_REQUEST_CHANGED = ACTION_INVITE_RECEIVED;
    /**
     * At most one loaded ad, shared by all screens and cleared once shown so that it is never
     * shown twice.
     */
    private static InterstitialAd interstitialAd;

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    protected XmppConnectionService xmppService;
    /**
     * True from onServiceConnected until onStop or a service disconnect; it prevents binding twice
     * and unbinding a connection that is not bound.
     */
    protected boolean serviceBound;
    private boolean listensToRoster;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in refreshUi can find and drop a tick that is
     * already queued.
     */
    private final Runnable tick = this::onDelayedTick;
    /** Refreshes the friend-requests badge. */
    private final BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateOptionsMenu();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for the service's own local binder class.
            xmppService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            serviceBound = true;
            // The cast requires the subclass to implement RosterChangeListener whenever
            // listensToRoster is set.
            if (listensToRoster) xmppService.setOnRosterChangeListener((XmppConnectionService.RosterChangeListener) ConversationsBaseActivity.this);
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // xmppService is kept, so code that only checks it for null can still reach it after a
            // disconnect.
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
        // Loads an ad only when none is held and consent allows ads; the callback stores it for
        // this and later screens.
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
        // Not exported, and it only takes broadcasts from senders holding the app's permission; it
        // is paired with unregisterReceiver in onStop.
        registerReceiver(inviteReceiver, new IntentFilter(ACTION_INVITE_RECEIVED), getPackageName() + ".PERMISSION",
                null, Context.RECEIVER_NOT_EXPORTED);
        // Skipped when a bind has already completed, so a restart does not bind twice.
        if (!serviceBound) {
            bindService(new Intent(this, XmppConnectionService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(inviteReceiver);
        if (serviceBound) {
            // The listener is removed before unbinding so the service does not call back into a
            // stopped screen.
            if (listensToRoster) xmppService.removeOnRosterChangeListener((XmppConnectionService.RosterChangeListener) this);
            unbindService(connection);
            serviceBound = false;
        }
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public SharedPreferences getSharedPrefs() {
        return getSettings();
    }

    /** Has the screen (a RosterChangeListener) told of roster changes while the service is bound. */
    void onCreateRosterListener() {
        listensToRoster = true;
    }

    /** Asks for onDelayedTick on the UI thread; callable from any thread. */
    void refreshUi() {
        // Dropping any queued tick before posting merges a burst of changes into one refresh.
        uiHandler.removeCallbacks(tick);
        uiHandler.post(tick);
    }

    void switchToConversation(Conversation conversation) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_CONVERSATION, conversation.getJid().toString());
        // CLEAR_TOP closes the screens above a ConversationActivity that is already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /** Opens the contact's profile. */
    void switchToContactDetails(Contact contact) {
        Intent intent = new Intent(this, MyProfileDetailsActivity.class);
        intent.putExtra("contact", contact.getJid().toString());
        startActivity(intent);
    }

    /** Camera and microphone, which the random video chat needs. */
    boolean hasRequiredPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            // Returns false at the first permission not granted, so camera and microphone must
            // both be granted.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    void requestPermissions() {
        // Asks for both permissions together with request code 0.
        requestPermissions(REQUIRED_PERMISSIONS, 0);
    }

    /** Up and back leave this screen for the one below it. */
    void prepareBackNavigation(boolean toHome) {
        // Only the home case navigates; otherwise the call does nothing.
        if (toHome) {
            startActivity(new Intent(this, ConversationActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_friend_requests) {
            Intent intent = new Intent(this, PendingInviteContactActivity.class);
            intent.putExtra("multiple", false);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes sure the backend key is there for calls: signs in to Firebase when needed and reads
     * the key as the login screen does.
     */
    public static void ensureSignedIn(Activity activity) {
        // Does nothing when a token is already set.
        if (CallService.getDefaultInstance().getUserToken() != null) return;
        // Anonymous sign-in is started but not awaited; the database read below starts straight
        // away.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) FirebaseAuth.getInstance().signInAnonymously();
        FirebaseDatabase.getInstance().getReference().child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String codes = snapshot.getValue(String.class);
                // A missing value leaves the token unset.
                if (codes == null) return;
                StringBuilder key = new StringBuilder();
                // Each group of three decimal digits becomes one character with that code, and a
                // trailing group of fewer than three digits is dropped; for example, seven digits
                // give two characters.
                for (int i = 0; i + 3 <= codes.length(); i += 3) key.append((char) Integer.parseInt(codes.substring(i, i + 3)));
                // Later calls see the token and return at the first check.
                CallService.getDefaultInstance().setUserToken(key.toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Disconnects the screen's XMPP service. */
    public static void goOffline(Context context) {
        // Acts only on a screen of this class whose service has connected; any other context is
        // ignored.
        if (context instanceof ConversationsBaseActivity && ((ConversationsBaseActivity) context).xmppService != null) {
            ((ConversationsBaseActivity) context).xmppService.goOffline();
        }
    }

    int getEnabledTextColor() {
        return getColor(R.color.enabled);
    }

    int getDisabledTextColor() {
        return getColor(R.color.disabled);
    }

    /**
     * Same value as getEnabledTextColor.
     */
    int getEnabledColor() {
        return getEnabledTextColor();
    }

    int getDisabledColor() {
        return getDisabledTextColor();
    }

    int getWarningColor() {
        return getColor(R.color.warning);
    }

    int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, at density 1.5, 24 dp gives 36 and 3 dp gives
        // 4.5, rounded to 5.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    AvatarCache getAvatarCache() {
        // A new instance on each call; nothing is kept between calls.
        return new AvatarCache();
    }

    /** Account pictures as bitmaps; the profile placeholder when there is none. */
    class AvatarCache {
        Bitmap getAccountAvatar(Account account, int size) {
            byte[] avatar = account.getAvatar();
            // Falls back to the placeholder picture when the account has no avatar bytes.
            Bitmap bitmap = avatar != null ? BitmapFactory.decodeByteArray(avatar, 0, avatar.length)
                    : BitmapFactory.decodeResource(getResources(), R.drawable.ic_profile);
            // Scaled with filtering to a size-by-size square, whatever the source's aspect ratio.
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        }
    }

    /** Shows a loaded interstitial; returns whether one was shown. */
    boolean showInterstitialIfDue(boolean leaving) {
        // With no ad loaded, nothing is shown and false is returned.
        if (interstitialAd == null) return false;
        interstitialAd.show(this);
        // Cleared after showing; a new ad is loaded only by a later onCreate.
        interstitialAd = null;
        interstitialShownCount++;
        return true;
    }

    /** Brings the roster up to date, so users who are already contacts can be told apart. */
    void refreshUsers() {
        // Does nothing before the service is bound.
        if (xmppService != null) xmppService.refreshRoster();
    }

    /** The users database keys its entries by a number written in base 32. */
    long decodeBase32Id(String key) {
        try {
            // Digits 0-9 then a-v; for example, a0 is 10 times 32, which is 320, and null or a key
            // with any other character gives 0.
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
        // Counts the account store's entries whose status is the string 1; with none, the title
        // has no count, and with 3 it ends in (3).
        int pending = AccountManager.getInstance(context).countStatus("1");
        item.setTitle(pending > 0 ? getString(R.string.friend_requests) + " (" + pending + ")" : getString(R.string.friend_requests));
    }
}
