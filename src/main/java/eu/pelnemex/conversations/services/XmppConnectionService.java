package eu.pelnemex.conversations.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import entities.Account;
import entities.Contact;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * The app's XMPP connection: the signed-in user's account (id and password from the backend's
 * registration), its roster, and friend requests, over the server named by pref XMPP_SERVER.
 */
public class XmppConnectionService extends Service {
    public static final int PORT = 5222;
    public static FirebaseRemoteConfig remoteConfig;
    public static boolean sessionActive;
    public static boolean highEndDevice;

    public AvatarManager avatarManager;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<Account, XMPPTCPConnection> connections = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final IBinder binder = new XmppConnectionBinder();

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        avatarManager = new AvatarManager(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = prefs.getString("USER_ID", null);
        String server = prefs.getString("XMPP_SERVER", null);
        String password = prefs.getString("XMPP_PWD", null);
        String prefix = prefs.getString("APP_PREFIX", "dv");
        if (userId == null || server == null || password == null || server.equals("abc.com")) return;
        try {
            Account account = new Account(Jid.parse(prefix + userId + "@" + server), password);
            account.setOption(Account.OPTION_REGISTER, true);
            accounts.add(account);
            worker.execute(() -> connect(account));
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        worker.execute(() -> {
            for (XMPPTCPConnection c : connections.values()) c.disconnect();
        });
        worker.shutdown();
        super.onDestroy();
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    /** Logs in, registering the account in-band first when the server doesn't know it yet. */
    private void connect(Account account) {
        account.setStatus(Account.AccountStatus.CONNECTING);
        try {
            XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(account.getJid().getDomain())
                    .setHost(account.getConfig().getServer())
                    .setPort(PORT)
                    .setUsernameAndPassword(account.getJid().getLocalpart(), account.getPassword())
                    .setSecurityMode(account.isOptionSet(Account.OPTION_USETLS)
                            ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled)
                    .build());
            connection.connect();
            try {
                connection.login();
            } catch (SASLErrorException e) {
                if (!account.isOptionSet(Account.OPTION_REGISTER)) throw e;
                AccountManager registration = AccountManager.getInstance(connection);
                registration.sensitiveOperationOverInsecureConnection(true);
                registration.createAccount(Localpart.from(account.getJid().getLocalpart()), account.getPassword());
                connection.login();
            }
            connections.put(account, connection);
            org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(connection);
            roster.addRosterListener(new RosterListener() {
                public void entriesAdded(Collection<org.jxmpp.jid.Jid> addresses) { refreshRoster(); }
                public void entriesUpdated(Collection<org.jxmpp.jid.Jid> addresses) { refreshRoster(); }
                public void entriesDeleted(Collection<org.jxmpp.jid.Jid> addresses) { refreshRoster(); }
                public void presenceChanged(Presence presence) { }
            });
            roster.reloadAndWait();
            account.setStatus(Account.AccountStatus.ONLINE);
            refreshRoster();
        } catch (SASLErrorException e) {
            account.setStatus(Account.AccountStatus.UNAUTHORIZED);
        } catch (Exception e) {
            e.printStackTrace();
            account.setStatus(Account.AccountStatus.OFFLINE);
        }
    }

    /** Copies the server's roster into each account's contacts. */
    public void refreshRoster() {
        for (Account account : accounts) {
            XMPPTCPConnection connection = connections.get(account);
            if (connection == null) continue;
            for (RosterEntry entry : org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).getEntries()) {
                try {
                    Contact contact = account.getRoster().getContact(Jid.parse(entry.getJid().toString()));
                    if (entry.getName() != null) contact.setName(entry.getName());
                    contact.setRosterState(true, entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both, entry.isSubscriptionPending());
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a friend request to jid (a presence subscription with a roster item), or accepts the one
     * it sent (accepted: this side approves its subscription first).
     */
    public void addContact(String name, Jid jid, boolean accepted) {
        worker.execute(() -> {
            for (Account account : accounts) {
                XMPPTCPConnection connection = connections.get(account);
                if (connection == null) continue;
                try {
                    BareJid bare = JidCreate.bareFrom(jid.toBareJid().toString());
                    if (accepted) {
                        Presence subscribed = connection.getStanzaFactory().buildPresenceStanza()
                                .ofType(Presence.Type.subscribed).to(bare).build();
                        connection.sendStanza(subscribed);
                    }
                    org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).createItemAndRequestSubscription(bare, name, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
