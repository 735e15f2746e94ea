/*
 * Base for tests that need a signed-in phone: before each test it signs in as a guest through the
 * login screen, starts the XMPP service the screens bind, and waits until its account is online. A
 * static backend server runs for the whole class. Peers are Smack clients on the local XMPP server
 * at localhost:5222; every client made here is recorded and disconnected after the test, and the
 * service is destroyed. Helpers start activities, follow started intents, create and befriend
 * peers, read the server blocklist, send backend POSTs and parse JIDs.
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * A phone whose user signed in as a guest through the login screen, with the XMPP service the
 * screens bind, against prosody on this machine (see README); peers are plain XMPP clients.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SignedInTest {
    /**
     * Static so one backend serves every test of a class; it is started with Device.KEY before the
     * first test and stopped after the last.
     */
    protected static BackendServer server;
    protected Application app;
    protected SharedPreferences prefs;
    protected XmppConnectionService service;
    /**
     * Every connection created by client, including peers and blocklist checks, so disconnect can
     * close them all.
     */
    final List<XMPPTCPConnection> peers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(Device.KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing the token makes the wait below pass only once this test's login screen has set
        // it again.
        CallService.getDefaultInstance().setUserToken(null);
        StartConversationActivity.lastRosterStamp = 0; // a new process
        // Gives Device a random 64-bit value in hex, a different one for each test.
        Device.prepare(Long.toHexString(new Random().nextLong()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // Waits until the login screen has stored Device.KEY as the call service's user token.
        Device.waitFor(() -> Device.KEY.equals(CallService.getDefaultInstance().getUserToken()));
        // the guest sign-in: name and gender, then Done
        login.findViewById(R.id.continue_guest_button).performClick();
        // Iterates over a copy, since clicking Done can change the set of shown dialogs; only the
        // dialog with the name field is filled in, and its second gender radio button is checked.
        for (Dialog shown : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (shown.findViewById(R.id.profile_myname_edittext) == null) continue;
            ((EditText) shown.findViewById(R.id.profile_myname_edittext)).setText("Alice Smith");
            ((RadioButton) ((RadioGroup) shown.findViewById(R.id.radioSex)).getChildAt(1)).setChecked(true);
            ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // A saved XMPP password marks the guest sign-in as finished.
        Device.waitFor(() -> prefs.getString("XMPP_PWD", null) != null);
        // the system creates the service that the screens bind
        service = Robolectric.buildService(XmppConnectionService.class).create().get();
        // Registers the service's binder so that the screens' bindService calls reach this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppConnectionService.class), service.onBind(null));
        // Tests rely on the first account being online before they start.
        Device.waitFor(() -> service.getAccounts().get(0).getStatus() == Account.AccountStatus.ONLINE);
    }

    @After
    public void disconnect() {
        for (XMPPTCPConnection peer : peers) peer.disconnect();
        // service is still null when signIn failed before the service was built.
        if (service != null) service.onDestroy();
    }

    /** A plain XMPP client of prosody (not yet connected), closed after the test; resource may be null. */
    protected XMPPTCPConnection client(String localpart, String password, String resource) throws Exception {
        // Encryption is disabled, so the client talks plain TCP to the local server.
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("localhost").setPort(5222)
                .setUsernameAndPassword(localpart, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // Without a resource the connection uses whatever resource it ends up with; serverBlocks
        // passes a unique one.
        if (resource != null) config.setResource(resource);
        XMPPTCPConnection c = new XMPPTCPConnection(config.build());
        peers.add(c);
        return c;
    }

    /** Another phone's user: a plain XMPP client with a new account on prosody. */
    XMPPTCPConnection peer(String localpart) throws Exception {
        XMPPTCPConnection c = client(localpart, "secret", null);
        c.connect();
        AccountManager accounts = AccountManager.getInstance(c);
        // Smack refuses account registration over an unencrypted connection unless this is
        // allowed.
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(localpart), "secret");
        c.login();
        // accept_all makes the peer approve every incoming subscription request, which befriend
        // and the accept test rely on.
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        return c;
    }

    String myJid() {
        // Tests assume the service holds exactly one account, the one signed in.
        return service.getAccounts().get(0).getJid().toString();
    }

    protected <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        // setup runs the activity through its create, start and resume steps; the main looper is
        // then run for 500 ms so work it posted completes.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** The app user's blocklist as the server keeps it, read by a second client of the account. */
    boolean serverBlocks(XMPPTCPConnection peer) throws Exception {
        // Logs in again as the app user with the saved password and a unique resource, so this
        // check runs as its own session beside the app's.
        XMPPTCPConnection alice = client(service.getAccounts().get(0).getJid().getLocalpart(), prefs.getString("XMPP_PWD", null),
                "check" + System.nanoTime());
        alice.connect().login();
        return BlockingCommandManager.getInstanceFor(alice).getBlockList().contains(peer.getUser().asBareJid());
    }

    /** The intent of the next screen of this class the app started (others are passed over), or null. */
    protected static Intent started(String screen) {
        Intent next;
        do {
            // Each call removes one intent from the application's queue of started activities, so
            // intents for other screens are consumed and lost to later calls; null means the queue
            // ran out.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !screen.equals(next.getComponent().getClassName())));
        return next;
    }

    /** The same, for a screen started from this activity. */
    protected static Intent started(android.app.Activity from, String screen) {
        return started(screen);
    }

    /**
     * Another phone's request to the replacement backend: a JSON POST, with the app header and the
     * usrToken signature of usrTokenFor when it is not null. Returns the HTTP status.
     */
    protected static int post(String url, String usrTokenFor, String json) throws Exception {
        // Headers and signature are added only when usrTokenFor is not null; otherwise the request
        // carries only the content type.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (usrTokenFor != null) {
            c.setRequestProperty("User-Agent", "dv/1");
            // The usrToken header is the test server's signature of the given value.
            c.setRequestProperty("usrToken", server.sign(usrTokenFor));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the body and waits for the reply, returning e.g. 200 or 403.
        return c.getResponseCode();
    }

    /** The app asks for the peer's presence; the peer accepts and asks back. */
    void befriend(XMPPTCPConnection peer) throws Exception {
        String peerJid = peer.getUser().asBareJid().toString();
        // The app adds the peer by local part and asks for its presence; the peer's accept_all
        // mode approves it.
        service.addContact(peer.getUser().getLocalpart().toString(), parse(peerJid), false);
        // The peer's roster gains the app user once the approval went through; only then does the
        // peer ask back.
        Device.waitFor(() -> Roster.getInstanceFor(peer).getEntry(jid(myJid())) != null);
        Roster.getInstanceFor(peer).createItemAndRequestSubscription(jid(myJid()), "Alice", null);
        // Done when the peer sees the app user's presence and the app holds exactly one contact
        // for the peer, whose most available status is below 4.
        Device.waitFor(() -> Roster.getInstanceFor(peer).getEntry(jid(myJid())).canSeeHisPresence()
                && service.findContacts(parse(peerJid)).size() == 1
                && service.findContacts(parse(peerJid)).get(0).getPresences().getMostAvailableStatus() < 4);
    }

    protected static jid.Jid parse(String address) {
        try {
            return jid.Jid.parse(address);
        } catch (Exception e) {
            // Turns the checked exception into an AssertionError, so callers and lambdas need no
            // throws clause and a bad address fails the test.
            throw new AssertionError(e);
        }
    }

    /** The addresses the contacts screen lists. */
    static ListView list(StartConversationActivity contacts) {
        // The contacts screen's list, the view with android.R.id.list.
        return contacts.findViewById(android.R.id.list);
    }

    /**
     * Collects the JID string of each adapter item in list order; every item must be a
     * ContactItem.
     */
    static List<String> listed(StartConversationActivity contacts) {
        ListView list = list(contacts);
        List<String> jids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            jids.add(((entities.ContactItem) list.getAdapter().getItem(i)).getJid().toString());
        }
        return jids;
    }

    static org.jxmpp.jid.BareJid jid(String jid) {
        try {
            // A Smack bare JID, with parse errors turned into AssertionError as in parse.
            return JidCreate.bareFrom(jid);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
