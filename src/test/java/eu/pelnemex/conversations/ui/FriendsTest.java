/*
 * Exercises the signed-in friends, chat and room screens against a running XMPP server and the
 * local backend, using the app, prefs, service and server fields and the start, peer, befriend and
 * listed helpers from SignedInTest. Each test drives an activity the way a user would, by clicking
 * views, filling dialogs or calling menu handlers. It then checks the effect from the other side,
 * through a second Smack connection made with peer or the pushes the backend recorded. Peer names
 * end in System.nanoTime() so each call gets a fresh account name. Effects that need a network
 * round trip are awaited with Device.waitFor, while local effects are asserted at once.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import backend.BackendServer;

import com.ixdanor.video.chat.Device;
import com.ixdanor.video.chat.LoginActivity;
import com.ixdanor.video.chat.R;

import org.bradarex.apprtc.CallService;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;

/** The friends side: home, contacts, chat, rooms, blocking. */
public class FriendsTest extends SignedInTest {

    @Test
    public void theHomeScreenOpensTheContactsScreenUntilThereIsAConversation() {
        // With no conversation stored, opening home immediately starts the contacts screen, and
        // only the class of that recorded intent is checked.
        ConversationActivity home = start(ConversationActivity.class, new Intent(app, ConversationActivity.class));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StartConversationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFriendRequestFromAnXmppUriAcceptedByThePeerMakesBothFriends() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        String bobJid = bob.getUser().asBareJid().toString();
        StartConversationActivity contacts = start(StartConversationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:" + bobJid)).setClass(app, StartConversationActivity.class));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(bobJid, ((EditText) create.findViewById(R.id.jid)).getText().toString());
        // Confirming the dialog sends the subscription request that Bob's roster later shows as an
        // entry for the app's account.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Bob's client accepts and asks back; the app lets him in since it asked first
        Device.waitFor(() -> Roster.getInstanceFor(bob).getEntry(jid(myJid())) != null);
        Roster.getInstanceFor(bob).createItemAndRequestSubscription(jid(myJid()), "Alice", null);
        // canSeeHisPresence turns true on Bob's side only once the app answers his request, and
        // the list check then confirms the app's own roster caught up.
        Device.waitFor(() -> Roster.getInstanceFor(bob).getEntry(jid(myJid())).canSeeHisPresence());
        Device.waitFor(() -> listed(contacts).contains(bobJid));
    }

    @Test
    public void aChatMessageGoesToTheFriendAndTheAnswerShowsInTheConversation() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        List<String> received = new ArrayList<>();
        // Collects the body of every chat message Bob receives, so the app's send can be matched
        // by its text.
        ChatManager.getInstanceFor(bob).addIncomingListener((from, message, chat) -> received.add(message.getBody()));
        // Putting Bob's bare JID in EXTRA_CONVERSATION opens that chat directly instead of going
        // through the contacts list.
        ConversationActivity chat = start(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_CONVERSATION, bob.getUser().asBareJid().toString()));
        ((EditText) chat.findViewById(R.id.message_input)).setText("Hi Bob");
        chat.findViewById(R.id.send_button).performClick();
        Device.waitFor(() -> received.contains("Hi Bob"));
        ChatManager.getInstanceFor(bob).chatWith(JidCreate.entityBareFrom(myJid())).send("Hi Alice");
        ListView messages = chat.findViewById(R.id.conversation_list);
        // Two rows means the sent message plus Bob's reply, so the reply is at index 1 and must be
        // flagged incoming.
        Device.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("Hi Alice", ((entities.Conversation.Message) messages.getAdapter().getItem(1)).body);
        assertTrue(((entities.Conversation.Message) messages.getAdapter().getItem(1)).incoming);
    }

    @Test
    public void theStrangersReplyGoesToTheBackend() {
        // The strangers conversation is addressed by STRANGERS_JID, and a reply typed there is
        // expected to reach the backend as a push rather than as an XMPP message.
        ConversationActivity chat = start(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_CONVERSATION, XmppConnectionService.STRANGERS_JID));
        ((EditText) chat.findViewById(R.id.message_input)).setText("Yes");
        chat.findViewById(R.id.send_button).performClick();
        // Only the newest push is inspected, so pushes left by other tests don't matter, and its
        // token must equal the GCM_ID stored in prefs.
        Device.waitFor(() -> !server.pushes.isEmpty() && "Yes".equals(server.pushes.get(server.pushes.size() - 1).data.get("body")));
        assertEquals(prefs.getString("GCM_ID", null), server.pushes.get(server.pushes.size() - 1).token);
    }

    @Test
    public void aChatMessageActionLandsInItsConversationOnTheHomeScreen() {
        // Calls onStartCommand directly, as the system would deliver a CHAT_MESSAGE intent, with
        // sender id, name, body and fbId extras; 0 and 1 are the flags and the start id.
        service.onStartCommand(new Intent(app, XmppConnectionService.class).setAction("CHAT_MESSAGE")
                .putExtra("remoteId", "dv42@localhost").putExtra("remoteName", "Carol")
                .putExtra("body", "Call me").putExtra("fbId", "fb42"), 0, 1);
        ConversationActivity home = start(ConversationActivity.class, new Intent(app, ConversationActivity.class));
        ListView list = home.findViewById(R.id.conversation_list);
        // Exactly one conversation is listed, and its row shows the sender name over the body.
        // Clicking it opens the conversation keyed by remoteId.
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carol", ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Call me", ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals("dv42@localhost", shadowOf(home).getNextStartedActivity().getStringExtra(ConversationActivity.EXTRA_CONVERSATION));
    }

    @Test
    public void theFirstRosterSyncAddsTheStrangersChatAndAsksNewFriends() throws Exception {
        // The same number names Dave's account, as dv plus the number, and is stored below as the
        // phone contact's number, so the sync can reach his address from it.
        String number = String.valueOf(System.nanoTime());
        XMPPTCPConnection dave = peer("dv" + number);
        List<String> requests = new ArrayList<>();
        // Manual mode plus a listener that returns null records each subscription request without
        // answering it.
        Roster.getInstanceFor(dave).setSubscriptionMode(Roster.SubscriptionMode.manual);
        Roster.getInstanceFor(dave).addSubscribeListener((from, presence) -> {
            requests.add(from.asBareJid().toString());
            return null;
        });
        // a user found among the phone's contacts, as askContacts stores it
        service.database.addContact("Dave", null, true, number, null, null);
        // a stored referrer that makes no address waits, and the rest of the sync goes on
        prefs.edit().putString("contactSyncFirstTime", "N").putBoolean("p_fetchprofile", false)
                .putString("referrerJid", "dv 777").apply();
        start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        // After the sync has sent Dave's request, the test checks that referrerJid is kept as
        // stored, the strangers conversation comes first and firebaseRosterPushed is set to Y.
        Device.waitFor(() -> requests.contains(myJid()) && prefs.getBoolean("strangerConvCreated", false));
        assertEquals("dv 777", prefs.getString("referrerJid", null));
        Device.waitFor(() -> !service.getConversations().isEmpty());
        assertEquals(XmppConnectionService.STRANGERS_JID, service.getConversations().get(0).getJid().toString());
        assertEquals("Y", prefs.getString("firebaseRosterPushed", null));
    }

    @Test
    public void theFilterAndHideOfflineNarrowTheFriendsList() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        XMPPTCPConnection carol = peer("carol" + System.nanoTime());
        befriend(bob);
        befriend(carol);
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        String bobJid = bob.getUser().asBareJid().toString();
        String carolJid = carol.getUser().asBareJid().toString();
        // Both friends must be listed before filtering, or a narrowed list could look right for
        // the wrong reason.
        Device.waitFor(() -> listed(contacts).containsAll(List.of(bobJid, carolJid)));
        // the action bar's menu, as the window builds it
        android.view.Menu menu = new android.widget.PopupMenu(contacts, list(contacts)).getMenu();
        contacts.onCreateOptionsMenu(menu);
        // The search field sits inside the search item's action view. The list is asserted right
        // after setText, so filtering must happen without waiting on the network.
        EditText search = menu.findItem(R.id.action_search).getActionView().findViewById(R.id.search_field);
        search.setText("carol");
        assertEquals(List.of(carolJid), listed(contacts));
        search.setText("");
        // Disconnecting Carol makes the server report her unavailable. The wait is for her most
        // available status to read 5, after which hide offline drops her and keeps Bob.
        carol.disconnect();
        Device.waitFor(() -> service.findContacts(parse(carolJid)).get(0).getPresences().getMostAvailableStatus() == 5);
        contacts.onOptionsItemSelected(menu.findItem(R.id.action_hide_offline));
        assertTrue(listed(contacts).contains(bobJid));
        assertFalse(listed(contacts).contains(carolJid));
    }

    @Test
    public void theCreateContactDialogRefusesABadAddressAndAFriend() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        befriend(bob);
        // The URI only opens the dialog, and the address typed afterwards is what gets validated.
        start(StartConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:nobody@localhost"))
                .setClass(app, StartConversationActivity.class));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = create.findViewById(R.id.jid);
        // A trailing @ and text with spaces both fail with the same error, and no roster entry
        // containing a space may have been created by the second attempt.
        address.setText("nobody@");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This is not a valid address", address.getError().toString());
        address.setText("no jid here");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This is not a valid address", address.getError().toString());
        assertTrue(service.getAccounts().get(0).getRoster().getContacts().stream().noneMatch(c -> c.getJid().toString().contains(" ")));
        address.setText(bob.getUser().asBareJid().toString());
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An existing friend is refused as well, and the dialog is still showing after this
        // refusal so the address can be corrected.
        assertEquals("The contact already exists", address.getError().toString());
        assertTrue(create.isShowing());
    }

    @Test
    public void facebookUsersAreOfferedMoreFriendsUntilTheyCancel() {
        // A stored USER_FB_ID makes the contacts screen open the More Friends! prompt on start.
        // Pressing its neutral button and idling the looper sets FB_LOGINWITH_SDK4.
        prefs.edit().putString("USER_FB_ID", "fb1").apply();
        start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("More Friends!", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("FB_LOGINWITH_SDK4", false));
    }

    @Test
    public void theInviteItemSharesTheStoreLink() {
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        android.view.Menu menu = new android.widget.PopupMenu(contacts, list(contacts)).getMenu();
        contacts.onCreateOptionsMenu(menu);
        // The invite item starts a chooser, and the actual share intent is read from the chooser's
        // EXTRA_INTENT extra.
        contacts.onOptionsItemSelected(menu.findItem(R.id.action_invite));
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ixdanor.video.chat"));
        assertEquals("Video Chat", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The contacts screen with the friend pressed (the position its context menu acts on). */
    StartConversationActivity pressOnFriend(XMPPTCPConnection friend) throws Exception {
        befriend(friend);
        String friendJid = friend.getUser().asBareJid().toString();
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        Device.waitFor(() -> listed(contacts).contains(friendJid));
        // Sets contactPosition directly, as pressing the row would, so deleteContact and
        // toggleBlockContact then act on this friend.
        contacts.contactPosition = listed(contacts).indexOf(friendJid);
        return contacts;
    }

    @Test
    public void deletingAFriendRemovesItFromTheServersRoster() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        String bobJid = bob.getUser().asBareJid().toString();
        StartConversationActivity contacts = pressOnFriend(bob);
        // deleteContact shows a confirmation dialog, and nothing is removed until its positive
        // button is pressed.
        contacts.deleteContact();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Either Bob losing the entry or losing presence visibility is accepted as the removal
        // reaching the server.
        Device.waitFor(() -> Roster.getInstanceFor(bob).getEntry(jid(myJid())) == null
                || !Roster.getInstanceFor(bob).getEntry(jid(myJid())).canSeeHisPresence());
        Device.waitFor(() -> !listed(contacts).contains(bobJid));
    }

    @Test
    public void blockingAFriendPutsItOnTheServersBlocklist() throws Exception {
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        String bobJid = bob.getUser().asBareJid().toString();
        StartConversationActivity contacts = pressOnFriend(bob);
        contacts.toggleBlockContact();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checks both the local contact's blocked flag and, through serverBlocks, that the block
        // reached the server.
        Device.waitFor(() -> service.findContacts(parse(bobJid)).get(0).isBlocked());
        assertTrue(serverBlocks(bob));
    }

    @Test
    public void aRoomUriOpensTheJoinDialogAndTheAppEntersTheRoom() throws Exception {
        // The ?join query makes the contacts screen open the join dialog instead of the
        // create-contact one.
        start(StartConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("xmpp:party@conference.localhost?join"))
                .setClass(app, StartConversationActivity.class));
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.jid)).setText("party");
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String room = "partydv" + prefs.getString("USER_ID", null) + "@conference.localhost";
        XMPPTCPConnection bob = peer("bob" + System.nanoTime());
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room));
        // The app must both bookmark the room and be online in it before Bob joins, so two
        // occupants means the app and Bob.
        Device.waitFor(() -> service.getAccounts().get(0).hasBookmarkFor(parse(room))
                && service.findOrCreateConversation(service.getAccounts().get(0), parse(room), true).getMucOptions().isOnline());
        muc.join(Resourcepart.from("bob"));
        Device.waitFor(() -> muc.getOccupantsCount() == 2);
    }

    @Test
    public void goLiveAsksForPermissionsThenShowsTheRulesThenStartsTheRandomChat() {
        // With the camera denied, the first Go Live click only requests permissions. After
        // granting, the second click shows the rules dialog, whose confirmation starts
        // FirstActivity and sets showgolivealert to false.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        contacts.findViewById(R.id.golive).performClick();
        assertNotNull(shadowOf(contacts).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        contacts.findViewById(R.id.golive).performClick();
        AlertDialog rules = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Random Chat Alert", shadowOf(rules).getTitle().toString());
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(contacts, "com.ixdanor.video.chat.FirstActivity"));
        assertFalse(prefs.getBoolean("showgolivealert", true));
    }
}
