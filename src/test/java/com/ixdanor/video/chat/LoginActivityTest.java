/*
 * Robolectric tests for the sign-in flow, run against a local BackendServer that is started once
 * per class with the key the Device helper publishes. Each test starts from a fresh device setup
 * and an empty user table, launches the sign-in screen and waits until the call service holds that
 * key. It then drives buttons, dialogs and activity results, and checks preferences, the server's
 * stored users and the activities started. Helpers fill the basic-info dialog, wait for the home
 * screen and drive the older landing screen.
 */
package com.ixdanor.video.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.daltalor.callapi.MyInstanceIDListenerService;
import com.facebook.login.LoginManager;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;
import eu.pelnemex.conversations.ui.threebytes.ContactsDbHelper;
import eu.pelnemex.conversations.ui.threebytes.InstallReferrerReceiver;

import org.bradarex.apprtc.CallService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import persistence.AccountManager;

/**
 * With Conscrypt mode off, Robolectric does not install Conscrypt as the security provider for
 * these tests.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {
    /**
     * Shared by every test; aFailedRegistrationBringsTheButtonsBack stops it and must start it
     * again so that later tests still have a backend.
     */
    static BackendServer server;
    Application app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // Built with the same key Device.prepare publishes, which launch waits to see as the call
        // service's user token.
        server = new BackendServer(Device.KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The server and the call service's default instance outlive a single test, so their users
        // and token are reset here to keep tests independent.
        server.users.clear();
        CallService.getDefaultInstance().setUserToken(null);
        // Resets the Android id, reinstalls a Play services package and republishes the key, all
        // of which launch relies on.
        Device.prepare();
    }

    LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its startup
        // work is already under way before the wait.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Blocks until the app has fetched the key; tests that never call launch set the token
        // themselves.
        Device.waitFor(() -> Device.KEY.equals(CallService.getDefaultInstance().getUserToken()));
        return activity;
    }

    void grantPermissions() {
        // Grants the runtime permissions up front so that the screens don't stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Fills the basic-info dialog; gender is the radio button's index, or -1 for none. */
    AlertDialog fillBasicInfo(String name, int gender) {
        // Keeps the last shown dialog that contains the name field, since other dialogs may be
        // open too; callers must already have opened the basic-info dialog.
        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.profile_myname_edittext) != null) dialog = (AlertDialog) shown;
        }
        ((EditText) dialog.findViewById(R.id.profile_myname_edittext)).setText(name);
        // -1 leaves every radio button unchecked; index 0 ends up stored as male and index 1 as
        // female, as the tests below assert.
        if (gender >= 0) {
            ((RadioButton) ((RadioGroup) dialog.findViewById(R.id.radioSex)).getChildAt(gender)).setChecked(true);
        }
        // The positive button runs the screen's validation, and the dialog is returned so callers
        // can check whether it stayed open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    Intent homeScreenOpened() {
        // A one-element array lets the lambda store the intent it finds, because captured locals
        // must be effectively final.
        Intent[] home = new Intent[1];
        Device.waitFor(() -> { // the registration's answer arrives on the main looper after its background work
            // Advances looper time by two seconds on each pass, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Drains the started activities until a ConversationActivity intent turns up; any
            // other screens started along the way are discarded.
            for (Intent next; home[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (ConversationActivity.class.getName().equals(next.getComponent().getClassName())) home[0] = next;
            }
            return home[0] != null;
        });
        return home[0];
    }

    @Test
    public void theLauncherShowsTheSignInScreen() {
        LoginActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_facebook_button).getVisibility());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // GCM_ID is already set when launch returns, while COUNTRY_CODE arrives later and
        // therefore has to be awaited.
        assertNotNull(prefs.getString("GCM_ID", null));
        Device.waitFor(() -> prefs.getString("COUNTRY_CODE", null) != null);
    }

    @Test
    public void aGuestRegistersAndReachesTheHomeScreen() {
        grantPermissions();
        LoginActivity activity = launch();
        activity.findViewById(R.id.continue_guest_button).performClick();
        fillBasicInfo("Alice Smith", 1);
        // USER_ID is only written once the server has answered the registration.
        Device.waitFor(() -> prefs.getString("USER_ID", null) != null);
        // The server stores a guest under the Android id set by Device.prepare.
        BackendServer.User user = server.users.get("9774d56d682e549c");
        assertEquals("Alice Smith", user.name);
        assertEquals("female", user.gender);
        // The push token sent to the server must be the same id the app saved locally.
        assertEquals(prefs.getString("GCM_ID", null), user.token);
        assertEquals(BackendServer.XMPP_SERVER, prefs.getString("XMPP_SERVER", null));
        assertNotNull(homeScreenOpened());
    }

    @Test
    public void anInvalidNameIsRefused() {
        grantPermissions();
        LoginActivity activity = launch();
        activity.findViewById(R.id.continue_guest_button).performClick();
        // xyz fails validation, so the toast appears, the dialog stays open and no name is saved.
        AlertDialog dialog = fillBasicInfo("xyz", 0);
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(prefs.getString("USER_NAME", null));
    }

    @Test
    public void namesFollowTheNameRules() {
        // validateName returns null for an accepted name and otherwise the message to show, so
        // each case pins one rule's text.
        assertNull(LoginActivity.validateName("Alice Smith"));
        assertEquals("Enter valid name", LoginActivity.validateName(""));
        assertEquals("Enter valid name", LoginActivity.validateName("my name"));
        assertEquals("Name must not contains vulgar word", LoginActivity.validateName("Sexy Girl"));
        assertEquals("Name must be contains char only", LoginActivity.validateName("12345"));
        // Bob has three letters, one short of the minimum.
        assertEquals("Name length should be 4 char", LoginActivity.validateName("Bob"));
        // Defg holds four letters in alphabetical sequence.
        assertEquals("4 or more consecutive sequential characters not allowed in name", LoginActivity.validateName("Mark Defg"));
        // Annnna holds four n in a row.
        assertEquals("4 or more consecutive equal characters not allowed in name", LoginActivity.validateName("Annnna"));
        assertEquals("Name must be contains char only", LoginActivity.validateName("Alice_2"));
    }

    @Test
    public void doneWithoutAGenderAsksForOne() {
        grantPermissions();
        LoginActivity activity = launch();
        activity.findViewById(R.id.continue_guest_button).performClick();
        // With no gender picked, the dialog is refused with a toast and nothing is stored.
        fillBasicInfo("Alice Smith", -1);
        assertEquals("Select gender", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("USER_GENDER", null));
    }

    @Test
    public void aFailedRegistrationBringsTheButtonsBack() throws Exception {
        grantPermissions();
        LoginActivity activity = launch();
        // Stopping the shared server makes the registration fail; the finally block restarts it
        // even when the wait times out.
        server.stop();
        try {
            activity.findViewById(R.id.continue_guest_button).performClick();
            fillBasicInfo("Alice Smith", 0);
            Device.waitFor(() -> "Failed to register! Try again.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
        // After the failure the guest button is back, no user id exists, and a second tap reopens
        // the basic-info dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        assertNull(prefs.getString("USER_ID", null));
        activity.findViewById(R.id.continue_guest_button).performClick();
        assertTrue(basicInfoShown());
    }

    boolean basicInfoShown() {
        // Looks only at the most recent dialog, so it tells whether the basic-info form is what
        // the user sees now.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() && latest.findViewById(R.id.profile_myname_edittext) != null;
    }

    @Test
    public void afterThePermissionsAFacebookProfileThatCantBeReadBringsTheButtonsBack() {
        LoginActivity activity = launch();
        activity.findViewById(R.id.connect_facebook_button).performClick();
        // Accepts the alert that the Facebook button shows before permissions are asked for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        grantPermissions();
        // Delivers the permission result by hand, with request code 8954, after granting the
        // permissions, because Robolectric doesn't answer the request on its own.
        activity.onRequestPermissionsResult(8954, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This profile has no first_name and no gender, so the screen has to fall back to the
        // sign-in buttons.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putExtra("profile", "{\"id\":\"10001\",\"name\":\"Carol Jones\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        // No progress dialog may still be spinning after the fallback.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.continue_guest_button).performClick();
        assertTrue(basicInfoShown());
    }

    @Test
    public void aReturningUserUploadsItsTokenAndGoesHome() {
        BackendServer.User known = new BackendServer.User();
        known.id = "555";
        server.users.put("555", known);
        // A stored USER_ID, name and gender mark a returning user, so no basic-info dialog is
        // expected.
        prefs.edit().putString("USER_ID", "555").putString("USER_NAME", "Bob").putString("USER_GENDER", "male").apply();
        launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token reaching the server's record 555 proves the upload happened.
        Device.waitFor(() -> token.equals(known.token));
        Device.waitFor(() -> prefs.getString("PREFIX_DETAILS", null) != null);
        assertNotNull(homeScreenOpened());
    }

    @Test
    public void aReturningUserWithoutAGenderUpdatesTheProfile() {
        grantPermissions();
        BackendServer.User known = new BackendServer.User();
        known.id = "555";
        server.users.put("555", known);
        // Without a stored USER_GENDER, the basic-info dialog opens for the returning user, and
        // its answer updates server record 555.
        prefs.edit().putString("USER_ID", "555").putString("USER_NAME", "Bob").apply();
        launch();
        fillBasicInfo("Bob Stone", 0);
        Device.waitFor(() -> "male".equals(known.gender));
        assertEquals("Bob Stone", known.name);
        assertNotNull(homeScreenOpened());
    }

    @Test
    public void facebookLoginRegistersWithTheFacebookId() {
        grantPermissions();
        LoginActivity activity = launch();
        activity.findViewById(R.id.connect_facebook_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The Facebook login is started for a result with the SDK's login action, and the test
        // answers it directly.
        assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
        Intent answer = new Intent().putExtra("access_token", "fb-token")
                .putExtra("profile", "{\"id\":\"10001\",\"name\":\"Carol Jones\",\"first_name\":\"Carol\",\"gender\":\"female\"}");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, answer);
        // The server keys this user by the Facebook id instead of the Android id.
        Device.waitFor(() -> "facebook.com".equals(prefs.getString("IDENTITY_PROVIDER", null)));
        assertEquals("10001", server.users.get("10001").facebookId);
        // first_name, not the full name, becomes the stored name.
        assertEquals("Carol", server.users.get("10001").name);
        assertEquals("10001", prefs.getString("USER_FB_ID", null));
    }

    @Test
    public void cancelledOrFailedFacebookLoginLeavesTheScreenAsItWas() {
        grantPermissions();
        LoginActivity activity = launch();
        activity.findViewById(R.id.connect_facebook_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While the login is out, the guest button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        activity.findViewById(R.id.connect_facebook_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        // The earlier login intent is reused; an OK result with no extras counts as a failure and
        // also brings both buttons back.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_guest_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_facebook_button).getVisibility());
        assertNull(prefs.getString("USER_FB_ID", null));
    }

    @Test
    public void theReferrerFromTheStoreOpensTheInvite() {
        // The store's install broadcast carries referrer=dv777, and only the value after referrer=
        // is kept.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "referrer=dv777");
        new InstallReferrerReceiver().onReceive(app, install);
        assertEquals("dv777", prefs.getString("referrer", null));
        LoginActivity activity = launch();
        View invite = activity.findViewById(R.id.invite_notifcation_button);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteContactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("multiple", false));
        assertEquals("dv777", next.getStringExtra("referrer"));
    }

    @Test
    public void phoneUsersOfTheOldVersionKeepTheirFriends() {
        // Builds the old contacts table by hand: Dave with a formatted number and flag 1, and Eve
        // with flag 0.
        SQLiteDatabase old = new ContactsDbHelper(app).getWritableDatabase();
        for (Object[] row : new Object[][]{{"Dave", "+1 (555) 010-2000", 1}, {"Eve", "5550103000", 0}}) {
            ContentValues values = new ContentValues();
            values.put("friendname", (String) row[0]);
            values.put("friendnumber", (String) row[1]);
            values.put("flag", (Integer) row[2]);
            old.insert("contactlist", null, values);
        }
        old.close();
        // These keys mark a user of the old phone-number version, which triggers the migration on
        // launch.
        prefs.edit().putBoolean("isRegisteredWithUs", true).putString("userId", "5550109999").apply();
        launch();
        // The old call-history database is removed during migration.
        assertFalse(app.getDatabasePath("callhistory.db").exists());
        try (Cursor c = AccountManager.getInstance(app).getReadableDatabase()
                .query("roster", new String[]{"display_name", "user_id"}, null, null, null, null, null)) {
            // Only Dave's row survives, and +1 (555) 010-2000 becomes 5550102000, losing the
            // formatting and the leading 1.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Dave", c.getString(0));
            assertEquals("5550102000", c.getString(1));
        }
    }

    @Test
    public void withoutPlayServicesTheAppExplainsAndCloses() {
        // With no Play services package, the screen stops at its dialog, so launch and its token
        // wait aren't used.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog must show the upgrade toast and finish the activity.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google Play services upgrade required to run this Application", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTokenRefreshIsUploaded() {
        BackendServer.User known = new BackendServer.User();
        known.id = "555";
        server.users.put("555", known);
        prefs.edit().putString("USER_ID", "555").putString("GOOGLE_CLOUD_PROJECT_ID", "project").apply();
        // The token is set by hand because no sign-in screen runs in this test.
        CallService.getDefaultInstance().setUserToken(Device.KEY);
        // Starts the token-refresh service directly, with flags 0 and start id 1.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Device.waitFor(() -> token.equals(known.token));
    }

    /** The older sign-in screen, started as a screen: the agreement, then the guest's name and gender. */
    eu.pelnemex.conversations.ui.threebytes.LandingActivity landingGuest(String name) {
        grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the older phones it was made for
        eu.pelnemex.conversations.ui.threebytes.LandingActivity landing =
                Robolectric.buildActivity(eu.pelnemex.conversations.ui.threebytes.LandingActivity.class).setup().get();
        Device.waitFor(() -> Device.KEY.equals(CallService.getDefaultInstance().getUserToken()));
        landing.findViewById(R.id.continue_guest_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guest button first shows an agreement dialog, which is accepted before the
        // basic-info dialog appears.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gender index 0, so guests registered through this helper are stored as male.
        fillBasicInfo(name, 0);
        return landing;
    }

    @Test
    public void theOlderSignInScreenRegistersAGuestAndOpensTheHomeScreen() {
        landingGuest("Bobby Brown");
        Device.waitFor(() -> prefs.getString("USER_ID", null) != null);
        // The older screen also keys the guest by the Android id.
        assertEquals("Bobby Brown", server.users.get("9774d56d682e549c").name);
        assertEquals("male", server.users.get("9774d56d682e549c").gender);
        assertNotNull(homeScreenOpened());
    }

    @Test
    public void theOlderSignInScreenRefusesAnInvalidName() {
        landingGuest("xyz");
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("USER_NAME", null));
    }

    @Test
    public void theOlderSignInScreenLogsInWithFacebookAndKeepsTheFriends() {
        // Gives one friend with a silhouette picture; the wait below passes only once the server
        // has the user and the local roster has that friend.
        landingFacebookLogin("{\"id\":\"10002\",\"name\":\"Dan Hill\",\"first_name\":\"Dan\",\"gender\":\"male\","
                + "\"friends\":[{\"id\":\"20001\",\"name\":\"Eve Stone\",\"updated_time\":\"t\","
                + "\"picture\":{\"data\":{\"is_silhouette\":true}}}]}");
        Device.waitFor(() -> server.users.containsKey("10002")
                && AccountManager.getInstance(app).containsContact("20001"));
        assertEquals("10002", prefs.getString("USER_FB_ID", null));
    }

    @Test
    public void theOlderSignInScreenBringsTheButtonsBackWhenTheProfileCantBeRead() {
        // A profile without first_name and gender, which must bring the buttons back with no
        // dialog left open.
        eu.pelnemex.conversations.ui.threebytes.LandingActivity landing = landingFacebookLogin("{\"id\":\"10003\",\"name\":\"Fay Moss\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.continue_guest_button).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The older sign-in screen's Facebook login, answered with this profile. */
    eu.pelnemex.conversations.ui.threebytes.LandingActivity landingFacebookLogin(String profile) {
        grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        eu.pelnemex.conversations.ui.threebytes.LandingActivity landing =
                Robolectric.buildActivity(eu.pelnemex.conversations.ui.threebytes.LandingActivity.class).setup().get();
        Device.waitFor(() -> Device.KEY.equals(CallService.getDefaultInstance().getUserToken()));
        landing.findViewById(R.id.connect_facebook_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(landing).getNextStartedActivityForResult().intent;
        // The profile string is returned as the login screen's answer, together with a fixed
        // access token.
        shadowOf(landing).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putExtra("profile", profile));
        return landing;
    }
}
