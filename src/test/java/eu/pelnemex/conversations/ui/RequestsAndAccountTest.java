/*
 * Exercises friend requests, invites, password change, avatar publishing, settings actions and the
 * own profile. Each test drives the app's activities through Robolectric on top of the guest
 * account that SignedInTest signs in, and checks the outcome in the UI, in preferences, and on the
 * XMPP server or backend. requestFrom, openRequests and answer are used in that order: a peer
 * sends a subscription request, the contacts menu opens the friend-requests screen, then the
 * single list entry is tapped and its dialog answered. Other tests start their screens directly
 * with start and, for a second screen, follow the intent that started finds.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import account.AccountSettingsFragment;

import com.ixdanor.video.chat.Device;
import com.ixdanor.video.chat.LoginActivity;
import com.ixdanor.video.chat.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import entities.Account;
import entities.ContactItem;

/** Friend requests, the password, the profile picture, settings and the profile. */
public class RequestsAndAccountTest extends SignedInTest {

    /** A peer asks to be the app user's friend; the app shows the request. */
    XMPPTCPConnection requestFrom(String name) throws Exception {
        // The nanoTime suffix gives each peer a fresh local part, so account creation never meets
        // an account made earlier on the same server.
        XMPPTCPConnection peer = peer(name + System.nanoTime());
        // The peer puts the app user's bare JID in its roster under the name "Alice" with no
        // groups and asks for a presence subscription, which the app sees as an incoming request.
        Roster.getInstanceFor(peer).createItemAndRequestSubscription(jid(myJid()), "Alice", null);
        // Waits until the app's persistence counts exactly one entry with status "1", which shows
        // the request was stored before any screen opens.
        Device.waitFor(() -> persistence.AccountManager.getInstance(app).countStatus("1") == 1);
        return peer;
    }

    /** The friend-requests screen, opened from the contacts screen's menu item. */
    PendingInviteContactActivity openRequests() {
        // The PopupMenu only supplies an empty Menu, anchored to the contacts list;
        // onCreateOptionsMenu fills it as the action bar would.
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        Menu menu = new PopupMenu(contacts, list(contacts)).getMenu();
        contacts.onCreateOptionsMenu(menu);
        // The title carries the pending count, which is one because requestFrom waited for exactly
        // one stored request.
        assertEquals("Friend requests (1)", menu.findItem(R.id.action_friend_requests).getTitle().toString());
        contacts.onOptionsItemSelected(menu.findItem(R.id.action_friend_requests));
        Intent next = started(contacts, PendingInviteContactActivity.class.getName());
        return start(PendingInviteContactActivity.class, next);
    }

    /** Taps the only request and answers its dialog with the button. */
    void answer(PendingInviteContactActivity requests, String expectedEntry, int button) {
        ListView list = requests.getContactList();
        // The list fills after the activity starts, so the test waits until the adapter holds the
        // one request before reading it.
        Device.waitFor(() -> list.getAdapter().getCount() == 1);
        // The first entry's text shows the request's state, e.g. "Request received" for a new
        // request and "Blocked" after the neutral button was used.
        assertTrue(((ContactItem) list.getAdapter().getItem(0)).getEntries().get(0).getText().startsWith(expectedEntry));
        // Clicks position 0 with the view the adapter builds for it, which opens the AlertDialog;
        // the given button is then pressed and the main looper idled so its handlers and any
        // posted UI work finish.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRequestAcceptedFromThePendingListMakesBothFriends() throws Exception {
        // Bob's client accepts subscriptions automatically (see peer), so accepting on the app
        // side gives a mutual subscription.
        XMPPTCPConnection bob = requestFrom("bob");
        answer(openRequests(), "Request received", AlertDialog.BUTTON_POSITIVE);
        // Both sides must agree: Bob's roster shows he can see the app user's presence, and the
        // app's contact for Bob is marked as a friend.
        Device.waitFor(() -> Roster.getInstanceFor(bob).getEntry(jid(myJid())).canSeeHisPresence()
                && service.findContacts(parse(bob.getUser().asBareJid().toString())).get(0).isFriend());
        // After acceptance no entry is left with status "1".
        assertEquals(0, persistence.AccountManager.getInstance(app).countStatus("1"));
    }

    @Test
    public void aBlockedRequestIsBlockedOnTheServerUntilUnblocked() throws Exception {
        XMPPTCPConnection bob = requestFrom("bob");
        PendingInviteContactActivity requests = openRequests();
        // The neutral button blocks; the account's own block state is checked first, then the
        // blocklist the server keeps, read through a second login.
        answer(requests, "Request received", AlertDialog.BUTTON_NEUTRAL);
        Device.waitFor(() -> service.getAccounts().get(0).isBlocked(bob.getUser().asBareJid().toString()));
        assertTrue(serverBlocks(bob));
        // The same entry now reads "Blocked", and its positive button unblocks it.
        answer(requests, "Blocked", AlertDialog.BUTTON_POSITIVE);
        Device.waitFor(() -> !service.getAccounts().get(0).isBlocked(bob.getUser().asBareJid().toString()));
        assertFalse(serverBlocks(bob));
    }

    @Test
    public void aDeletedRequestLeavesTheList() throws Exception {
        requestFrom("bob");
        PendingInviteContactActivity requests = openRequests();
        // The negative button deletes the request, so the list is empty at once, with no wait, and
        // a toast confirms it.
        answer(requests, "Request received", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, requests.getContactList().getAdapter().getCount());
        assertEquals("Friend Request deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInviteFromTheContactsScreenSendsAFriendRequest() throws Exception {
        // One number serves both as the tail of the peer's local part ("dv" plus the number) and
        // as the backend user id registered below.
        String number = String.valueOf(System.nanoTime());
        XMPPTCPConnection bob = peer("dv" + number);
        java.util.List<String> asked = new java.util.ArrayList<>();
        // Manual mode stops Bob's client from answering subscription requests on its own; the
        // listener records each requester's bare JID and returns null, so no reply is sent.
        Roster.getInstanceFor(bob).setSubscriptionMode(Roster.SubscriptionMode.manual);
        Roster.getInstanceFor(bob).addSubscribeListener((from, presence) -> {
            asked.add(from.asBareJid().toString());
            return null;
        });
        // Registering Bob in the test backend's user table lets the invite screen list him as "Bob
        // Jones".
        backend.BackendServer.User registered = new backend.BackendServer.User();
        registered.id = number;
        registered.name = "Bob Jones";
        registered.versionCode = 1;
        server.users.put(number, registered);
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        // The floating button fab1 opens the invite screen.
        contacts.findViewById(R.id.fab1).performClick();
        Intent next = started(contacts, InviteContactActivity.class.getName());
        InviteContactActivity invite = start(InviteContactActivity.class, next);
        ListView list = invite.getContactList();
        Device.waitFor(() -> invite.getContacts().stream().anyMatch(c -> c.getDisplayName().equals("Bob Jones")));
        // The position in getContacts is used as the list position, assuming the adapter lists
        // contacts in that order.
        int bobAt = invite.getContacts().indexOf(invite.getContacts().stream().filter(c -> c.getDisplayName().equals("Bob Jones")).findFirst().get());
        // Tapping Bob's row opens a confirmation dialog; its positive button sends the friend
        // request.
        list.performItemClick(list.getAdapter().getView(bobAt, null, list), bobAt, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes once Bob's subscribe listener has recorded the app user's JID.
        Device.waitFor(() -> asked.contains(myJid()));
        // The sent request is stored locally with status "0".
        assertEquals(1, persistence.AccountManager.getInstance(app).countStatus("0"));
    }

    @Test
    public void thePasswordChangesOnTheServerAfterTheChecks() throws Exception {
        // The password the app saved at sign-in serves as the current password.
        String old = prefs.getString("XMPP_PWD", null);
        ChangePasswordActivity screen = start(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("account", myJid()));
        EditText current = screen.findViewById(R.id.current_password);
        EditText fresh = screen.findViewById(R.id.new_password);
        EditText confirm = screen.findViewById(R.id.new_password_confirm);
        current.setText(old);
        fresh.setText("new-secret");
        // A confirmation that differs from the new password must be rejected with an error on the
        // confirm field before anything is sent.
        confirm.setText("other");
        screen.findViewById(R.id.right_button).performClick();
        assertEquals("Passwords do not match", confirm.getError().toString());
        confirm.setText("new-secret");
        screen.findViewById(R.id.right_button).performClick();
        // The screen finishes only after the server accepted the change.
        Device.waitFor(screen::isFinishing);
        assertEquals("Password changed!", ShadowToast.getTextOfLatestToast());
        assertEquals("new-secret", prefs.getString("XMPP_PWD", null));
        // A separate login with the new password proves the server, not only the preferences,
        // holds the new value.
        XMPPTCPConnection again = client(service.getAccounts().get(0).getJid().getLocalpart(), "new-secret", null);
        again.connect().login();
        assertTrue(again.isAuthenticated());
    }

    /**
     * Native graphics makes Bitmap compress and decode produce real pixels, which the final colour
     * check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsPublishedAsTheAvatar() throws Exception {
        // Writes a 64 by 64 solid red PNG to the app's files directory as the picture to pick.
        File picture = new File(app.getFilesDir(), "me.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PublishProfilePictureActivity screen = start(PublishProfilePictureActivity.class,
                new Intent(app, PublishProfilePictureActivity.class).putExtra("account", myJid()));
        // Tapping the image starts a picker; the test takes that intent and answers it with
        // RESULT_OK and the file's Uri, as if the user chose the file.
        screen.findViewById(R.id.account_image).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Publishing becomes possible only once a picture is chosen.
        assertTrue(screen.findViewById(R.id.publish_button).isEnabled());
        screen.findViewById(R.id.publish_button).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("Profile picture published!", ShadowToast.getTextOfLatestToast());
        // A fresh peer loads the app user's vCard from the server, so the avatar is checked as
        // others would receive it.
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        byte[] avatar = VCardManager.getInstanceFor(bob).loadVCard(JidCreate.entityBareFrom(myJid())).getAvatar();
        assertNotNull(avatar);
        Bitmap back = android.graphics.BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        // The image is one solid colour, so any pixel of the decoded avatar should be red; (10,
        // 10) is one inside the 64 by 64 source.
        assertEquals(Color.RED, back.getPixel(10, 10));
    }

    /**
     * The settings screen's PreferenceFragment, found in the activity's content container.
     */
    PreferenceFragment settings(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Simulates a tap on the preference with this key by calling the fragment's tree-click handler
     * directly.
     */
    void click(SettingsActivity activity, String key) {
        PreferenceFragment fragment = settings(activity);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(key));
    }

    @Test
    public void theDeleteRequestNeedsTheRightUserId() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The delete preference opens a dialog whose view is an EditText for the user id.
        click(activity, "account_delete_request");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(confirm).getView()).setText("someone-else");
        // A wrong id must be refused with a toast; the account is untouched.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter correct User Id to proceed", ShadowToast.getTextOfLatestToast());
        // The backend user id the app saved at sign-in, read before it is cleared.
        String userId = prefs.getString("USER_ID", null);
        click(activity, "account_delete_request");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(confirm).getView()).setText(userId);
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Device.waitFor(() -> "Delete user requested successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The backend no longer has the user, and the app cleared its stored id.
        assertFalse(server.users.containsKey(userId));
        assertNull(prefs.getString("USER_ID", null));
        // Advances the main looper's clock by a second so work posted with a delay up to that long
        // runs before the next started screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectAndExitTakesTheAccountOffline() {
        SettingsActivity activity = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The "has_been_quit" preference opens a confirmation dialog; its positive button
        // disconnects.
        click(activity, "has_been_quit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("has_been_quit", false));
        assertTrue(activity.isFinishing());
        // The settings screen finishes with result code 500 as well as setting the preference.
        assertEquals(500, shadowOf(activity).getResultCode());
        // The XMPP account goes offline after the disconnect.
        Device.waitFor(() -> service.getAccounts().get(0).getStatus() == Account.AccountStatus.OFFLINE);
    }

    @Test
    public void theOwnProfileShowsTheUserAndClearsTheFetchFlag() {
        // The extra "ownProfile" opens the signed-in user's own profile.
        MyProfileDetailsActivity profile = start(MyProfileDetailsActivity.class,
                new Intent(app, MyProfileDetailsActivity.class).putExtra("ownProfile", true));
        // The default true in getBoolean means the check fails if the key is missing, so the
        // screen must have written false.
        assertFalse(prefs.getBoolean("p_fetchprofile", true));
        // "Alice Smith" is the name typed in the guest sign-in dialog.
        assertEquals("Alice Smith", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        profile.showFullscreenPhoto();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
