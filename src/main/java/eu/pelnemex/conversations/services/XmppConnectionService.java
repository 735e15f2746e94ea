/*
 * Runs as a bound Android service that holds one Smack XMPP connection per stored account. It
 * copies the server's roster, presences, blocklist, bookmarks and vCard avatar into the entities
 * objects. onCreate loads the accounts and queues a connect for each on a single worker thread.
 * Later network calls go through withConnection, which queues on that same worker, so they run one
 * at a time in order and are dropped while an account has no connection. Incoming chat and room
 * messages, and messages relayed by intent, go through add into the in-memory conversations and
 * the local database, and then notifyRosterChanged tells every registered listener. Friend
 * requests and statuses are also kept as rows of the local roster table, which is copied to and
 * from a Firebase users database.
 */
package eu.pelnemex.conversations.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.daltalor.callapi.backend.getRallaNor.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdanor.video.chat.R;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import account.ResultCallback;
import entities.Account;
import entities.Bookmark;
import entities.Contact;
import entities.ContactItem;
import entities.Conversation;
import entities.Presences;
import eu.pelnemex.conversations.firebase.model.FirebaseRoster;
import eu.pelnemex.conversations.persistance.DatabaseContract.RosterTable;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import persistence.AccountManager;
import roster.RosterEntry;

/**
 * The app's XMPP connection: the signed-in user's account (id and password from the backend's
 * registration), its roster, presences and friend requests, its chats and rooms, over the server
 * named by pref XMPP_SERVER. Conversations and their messages are kept in the local database.
 */
public class XmppConnectionService extends Service {
    /**
     * Every connection goes to this port on the account's configured server.
     */
    public static final int PORT = 5222;
    /**
     * The only intent action onStartCommand acts on; any other start does nothing but return.
     */
    public static final String ACTION_CHAT_MESSAGE = "CHAT_MESSAGE";
    /**
     * sendMessage routes the conversation with this address through the backend instead of XMPP,
     * and RosterItems leaves rows with this address out of its lists.
     */
    public static final String STRANGERS_JID = "dvtalk2strangers@chat.example";
    /**
     * Channel id used by every notification. It is created in onCreate and again before each
     * notification, because the static path may run without the service.
     */
    private static final String CHANNEL = "messages";

    /** Told how a password change ended. */
    public interface PasswordChangeListener {
        void onPasswordChanged();

        void onPasswordChangeFailed();
    }

    /** Told when the roster or a conversation changes. */
    public interface RosterChangeListener {
        void onRosterChanged();
    }

    public static FirebaseRemoteConfig remoteConfig;
    public static boolean sessionActive;
    public static boolean highEndDevice;
    /** The service runs: messages go to it rather than to processChatMessage. */
    public static boolean appInForeground;
    /** Users a call could not reach (INVALID_REMOTE), with when. */
    public static final Map<String, Date> invalidRemotes = new HashMap<>();
    public static final String facebookGraphUrl = "https://graph.facebook.com/";

    /**
     * Set in onCreate, so it is null until the service has been created.
     */
    public AvatarManager avatarManager;
    /**
     * Set in onCreate before any account is loaded; most methods below read and write through it.
     */
    public AccountManager database;
    /**
     * Builds the lists of friend requests from the database rows; see RosterItems below.
     */
    public final RosterItems roster = new RosterItems();
    private final FileBackend fileBackend = new FileBackend();
    /**
     * Filled once in onCreate. Index 0 is the account that every single-account path uses:
     * intents, incoming messages, stored conversations, request lists and roster renames.
     */
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Copy-on-write, so getConversations and find can iterate over it while the worker or a Smack
     * thread adds a conversation.
     */
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * Being a set, it ignores a second registration of the same listener. Being copy-on-write, it
     * lets a listener unregister during a notification without disturbing the loop.
     */
    private final Set<RosterChangeListener> rosterChangeListeners = new CopyOnWriteArraySet<>();
    private final Notifier notifier = new Notifier();
    private final PresenceGenerator presenceGenerator = new PresenceGenerator();
    /**
     * Holds an entry only after a successful login; goOffline removes the entries. Accounts are
     * keyed by identity, since Account does not override equals.
     */
    private final Map<Account, XMPPTCPConnection> connections = new HashMap<>();
    /**
     * One thread, so tasks run in the order they were queued. A task queued after onCreate's
     * connect therefore sees that login's outcome.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Returned by every onBind; clients call getService on it to reach this running instance.
     */
    private final IBinder binder = new XmppConnectionBinder();

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are made before the account loop, because refreshConversations and later
        // calls read the database.
        avatarManager = new AvatarManager(this);
        database = AccountManager.getInstance(this);
        // Creating a channel that already exists with the same values changes nothing, so
        // repeating this is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Stays true until onDestroy clears it.
        appInForeground = true;
        for (Account account : database.getAccounts()) {
            // Allows connect to register the account in-band when the first login is refused.
            account.setOption(Account.OPTION_REGISTER, true);
            accounts.add(account);
            // Called inside the loop, yet it always loads the conversations of accounts.get(0);
            // later calls add nothing, because find skips JIDs that are already loaded.
            refreshConversations();
            // Login is network work, so it runs on the worker rather than the main thread.
            worker.execute(() -> connect(account));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** CHAT_MESSAGE (extras remoteId, remoteName, body, fbId): a message the backend relayed. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart) or an empty account list means there is no account to file the
        // message under, so nothing happens.
        if (intent != null && ACTION_CHAT_MESSAGE.equals(intent.getAction()) && !accounts.isEmpty()) {
            String remoteId = intent.getStringExtra("remoteId");
            try {
                String fbId = intent.getStringExtra("fbId");
                // Stores the fbId on the sender's contact before the message is filed.
                if (fbId != null) accounts.get(0).getRoster().getContact(Jid.parse(remoteId)).setFbId(fbId);
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
            addIncomingMessage(remoteId, intent.getStringExtra("body"), intent.getStringExtra("remoteName"));
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // until it gets a new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        appInForeground = false;
        // The disconnects are queued behind any pending tasks. shutdown then lets those tasks
        // finish but refuses new ones, so a later execute throws RejectedExecutionException.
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
        // CONNECTING is set before any network call, so readers can tell a login is under way.
        account.setStatus(Account.AccountStatus.CONNECTING);
        try {
            // The XMPP domain and the host both come from the account: the JID domain and the
            // config's server. TLS is either required or disabled, following the OPTION_USETLS
            // bit.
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
                // The socket is opened before login, and login uses the username and password
                // given in the configuration above.
                connection.login();
            } catch (SASLErrorException e) {
                // Without OPTION_REGISTER the refusal is rethrown, and the outer SASL handler
                // marks the account UNAUTHORIZED.
                if (!account.isOptionSet(Account.OPTION_REGISTER)) throw e;
                org.jivesoftware.smackx.iqregister.AccountManager registration = org.jivesoftware.smackx.iqregister.AccountManager.getInstance(connection);
                registration.sensitiveOperationOverInsecureConnection(true);
                // Registers the JID's localpart with the stored password and logs in again. If
                // that second login is refused too, the account also ends UNAUTHORIZED.
                registration.createAccount(Localpart.from(account.getJid().getLocalpart()), account.getPassword());
                connection.login();
            }
            // Stored only after login, so withConnection never hands a task a connection that has
            // not authenticated.
            connections.put(account, connection);
            org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(connection);
            // Manual mode leaves incoming subscription requests to the subscribe listener added
            // next, instead of accepting or rejecting them all.
            roster.setSubscriptionMode(org.jivesoftware.smack.roster.Roster.SubscriptionMode.manual);
            roster.addSubscribeListener(subscribeListener(account));
            // Additions and changes are picked up by refreshRoster, which rereads the whole server
            // roster for every account.
            roster.addRosterListener(new RosterListener() {
                public void entriesAdded(Collection<org.jxmpp.jid.Jid> addresses) { refreshRoster(); }
                public void entriesUpdated(Collection<org.jxmpp.jid.Jid> addresses) { refreshRoster(); }
                public void entriesDeleted(Collection<org.jxmpp.jid.Jid> addresses) {
                    for (org.jxmpp.jid.Jid address : addresses) {
                        Contact contact = contactFor(account, address);
                        // refreshRoster only sets state for entries that are still present, so
                        // removed entries must be cleared here. Otherwise they would still count
                        // as in the roster.
                        if (contact != null) contact.setRosterState(false, false, false);
                    }
                    refreshRoster();
                }
                public void presenceChanged(Presence presence) {
                    // contactFor returns null for an address it cannot parse, and such presences
                    // are ignored.
                    Contact contact = contactFor(account, presence.getFrom());
                    if (contact == null) return;
                    // Each resource keeps its own status; a presence without a resource is stored
                    // under the empty string.
                    String resource = presence.getFrom().getResourceOrEmpty().toString();
                    // An unavailable presence maps to OFFLINE, which removes that resource.
                    // Example: resources away (2) and chat (0) give getMostAvailableStatus 0,
                    // which is CHAT.
                    contact.getPresences().set(resource, !presence.isAvailable() ? Presences.OFFLINE
                            : presence.getMode() == Presence.Mode.chat ? Presences.CHAT
                            : presence.getMode() == Presence.Mode.away ? Presences.AWAY
                            : presence.getMode() == Presence.Mode.xa ? Presences.XA
                            : presence.getMode() == Presence.Mode.dnd ? Presences.DND : Presences.ONLINE);
                    notifyRosterChanged();
                }
            });
            // Messages without a body are skipped, so only text reaches the conversation.
            ChatManager.getInstanceFor(connection).addIncomingListener((from, message, chat) -> {
                if (message.getBody() != null) addIncomingMessage(from.toString(), message.getBody(), null);
            });
            // Waits until the roster has loaded, so the refreshRoster call at the end sees every
            // entry.
            roster.reloadAndWait();
            BlockingCommandManager blocking = BlockingCommandManager.getInstanceFor(connection);
            // The blocking feature flag and the local blocklist are filled only when the server
            // supports blocking commands.
            if (blocking.isSupportedByServer()) {
                account.getConfig().getFeatures().setBlocking(true);
                for (org.jxmpp.jid.Jid blocked : blocking.getBlockList()) account.getBlocklist().add(blocked.toString());
            }
            // Avatar support is recorded as whether the server advertises the vcard-temp feature.
            account.getConfig().getFeatures().setAvatars(
                    ServiceDiscoveryManager.getInstanceFor(connection).serverSupportsFeature("vcard-temp"));
            try {
                // Loads this account's own vCard; its avatar bytes may be null.
                account.setAvatar(VCardManager.getInstanceFor(connection).loadVCard().getAvatar());
            } catch (XMPPException.XMPPErrorException e) {
                // no vCard published yet
            }
            // Each bookmarked room on the server is appended to the account's bookmarks, with its
            // autojoin flag.
            for (BookmarkedConference conference : BookmarkManager.getBookmarkManager(connection).getBookmarkedConferences()) {
                Bookmark bookmark = new Bookmark(account, Jid.parse(conference.getJid().toString()));
                bookmark.setAutojoin(conference.isAutoJoin());
                account.getBookmarks().add(bookmark);
            }
            // ONLINE is set only after all server data is loaded, so getXmppConnection returns the
            // config only from this point.
            account.setStatus(Account.AccountStatus.ONLINE);
            // The first full roster copy for this account, now that its connection is stored.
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
        // Accounts without a stored connection are skipped, so only logged-in accounts are copied.
        for (Account account : accounts) {
            XMPPTCPConnection connection = connections.get(account);
            if (connection == null) continue;
            for (org.jivesoftware.smack.roster.RosterEntry entry : org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).getEntries()) {
                try {
                    // getContact makes the contact on first use, so a new roster entry gets a
                    // Contact here.
                    Contact contact = account.getRoster().getContact(Jid.parse(entry.getJid().toString()));
                    // A server name replaces the local name only when the server has one;
                    // otherwise the local name stays.
                    if (entry.getName() != null) contact.setName(entry.getName());
                    // friend means the subscription type is both; requested means our subscription
                    // request is still pending.
                    contact.setRosterState(true, entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both, entry.isSubscriptionPending());
                    // Checked against the blocklist string, so the blocked flag follows what the
                    // server reported at login or what block() changed later.
                    contact.setBlocked(account.isBlocked(contact.getJid().toString()));
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }
        }
        // Listeners are told once, after every account has been copied.
        notifyRosterChanged();
    }

    /**
     * Sends a friend request to jid (a presence subscription with a roster item), or accepts the one
     * it sent (accepted: this side approves its subscription first).
     */
    public void addContact(String name, Jid jid, boolean accepted) {
        // The flag is set at once, on the caller's thread, so a subscribe that arrives before the
        // worker runs is still approved by subscribeListener.
        for (Account account : accounts) account.getRoster().getContact(jid).setOption(Contact.OPTION_PREEMPTIVE_GRANT);
        worker.execute(() -> {
            for (Account account : accounts) {
                XMPPTCPConnection connection = connections.get(account);
                // Accounts without a connection get only the flag and no server request.
                if (connection == null) continue;
                try {
                    BareJid bare = JidCreate.bareFrom(jid.toBareJid().toString());
                    // When accepting, our approval (subscribed) goes out before our own request,
                    // so the other side can see our presence first.
                    if (accepted) {
                        Presence subscribed = connection.getStanzaFactory().buildPresenceStanza()
                                .ofType(Presence.Type.subscribed).to(bare).build();
                        connection.sendStanza(subscribed);
                    }
                    // Adds the roster item with the given name and no groups, and sends our
                    // subscribe request.
                    org.jivesoftware.smack.roster.Roster.getInstanceFor(connection).createItemAndRequestSubscription(bare, name, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A user who asks to see our presence is let in when we asked for theirs first; otherwise the
     * request waits for an answer (friend status "1").
     */
    private SubscribeListener subscribeListener(Account account) {
        // Returning null leaves the request unanswered by this listener; it stays pending until it
        // is answered elsewhere.
        return (from, presence) -> {
            Contact contact = contactFor(account, from);
            if (contact == null) return null;
            // Example: after addContact(name, jid, false), a subscribe from that jid finds
            // PREEMPTIVE_GRANT set and is approved without asking.
            if (contact.getOption(Contact.OPTION_PREEMPTIVE_GRANT)) return SubscribeListener.SubscribeAnswer.Approve;
            // Marks the request as waiting, sets the database status to "1", broadcasts the invite
            // to this app only (receivers need the app's permission), shows a notification and
            // refreshes listeners.
            contact.setOption(Contact.OPTION_PENDING_SUBSCRIPTION_REQUEST);
            database.setContactStatus(contact, "1");
            sendBroadcast(new Intent(ConversationsBaseActivity.ACTION_INVITE_RECEIVED).setPackage(getPackageName()),
                    getPackageName() + ".PERMISSION");
            notifier.notifyNewContact(contact);
            notifyRosterChanged();
            return null;
        };
    }

    private Contact contactFor(Account account, org.jxmpp.jid.Jid address) {
        try {
            // Resources are dropped, so every address maps to one contact per bare JID.
            return address == null ? null : account.getRoster().getContact(Jid.parse(address.asBareJid().toString()));
        } catch (InvalidJidException e) {
            // An address that cannot be parsed gives null, and callers skip it.
            return null;
        }
    }

    private XMPPTCPConnection connectionFor(Account account) {
        // A null account, or one not logged in, gives null.
        return account == null ? null : connections.get(account);
    }

    private interface ConnectionTask {
        void run(XMPPTCPConnection connection) throws Exception;
    }

    /** Runs the task on the worker with the account's connection, once it is connected. */
    private void withConnection(Account account, ConnectionTask task) {
        // The connection is looked up when the task runs, not when it is queued, so a login queued
        // earlier counts.
        worker.execute(() -> {
            XMPPTCPConnection connection = connectionFor(account);
            if (connection == null) return;
            try {
                task.run(connection);
            } catch (Exception e) {
                // Failures are only logged; callers get no signal.
                e.printStackTrace();
            }
        });
    }

    private static BareJid bare(Jid jid) throws Exception {
        // Converts the app's JID type to Smack's bare JID through its string form; it throws for
        // strings Smack rejects.
        return JidCreate.bareFrom(jid.toBareJid().toString());
    }

    public void setOnRosterChangeListener(RosterChangeListener listener) {
        rosterChangeListeners.add(listener);
    }

    public void removeOnRosterChangeListener(RosterChangeListener listener) {
        rosterChangeListeners.remove(listener);
    }

    private void notifyRosterChanged() {
        // Runs on whatever thread made the change, such as the worker or a Smack listener, so
        // listeners must switch threads themselves for UI work.
        for (RosterChangeListener listener : rosterChangeListeners) listener.onRosterChanged();
    }

    public Account findAccountByJid(Jid jid) {
        for (Account account : accounts) {
            // Matches on bare JIDs; returns null when no account matches.
            if (account.getJid().toBareJid().equals(jid.toBareJid())) return account;
        }
        return null;
    }

    /** Keeps a changed account (its contacts' fingerprints) and shows it. */
    public void updateAccount(Account account) {
        notifyRosterChanged();
    }

    /** The roster contacts with this address, over all accounts. */
    public List<Contact> findContacts(Jid jid) {
        // Only contacts marked as on the server roster count here; contacts made just for messages
        // do not.
        List<Contact> found = new ArrayList<>();
        for (Account account : accounts) {
            for (Contact contact : account.getRoster().getContacts()) {
                if (contact.getJid().equals(jid.toBareJid())) found.add(contact);
            }
        }
        return found;
    }

    public void createContact(Contact contact) {
        // Sends a plain friend request under the contact's display name, without approving
        // anything first.
        addContact(contact.getDisplayName(), contact.getJid(), false);
    }

    /** The install referrer becomes a friend request. */
    public void addReferrer(String name, Jid jid, boolean accepted) {
        addContact(name, jid, accepted);
    }

    public void deleteContact(Contact contact) {
        // The local state is cleared and listeners are told at once; the server removal follows
        // later on the worker.
        contact.setRosterState(false, false, false);
        withConnection(contact.getAccount(), connection -> {
            org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(connection);
            org.jivesoftware.smack.roster.RosterEntry entry = roster.getEntry(bare(contact.getJid()));
            // Nothing happens if the server roster has no entry for the contact.
            if (entry != null) roster.removeEntry(entry);
        });
        notifyRosterChanged();
    }

    /** Writes the contact's name to the server's roster. */
    public void updateContact(Contact contact, boolean push) {
        // With push false the call does nothing at all.
        if (!push) return;
        withConnection(contact.getAccount(), connection -> {
            org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(connection);
            org.jivesoftware.smack.roster.RosterEntry entry = roster.getEntry(bare(contact.getJid()));
            // An existing entry is renamed; otherwise a new roster item is created with no groups,
            // and no subscription request is sent.
            if (entry != null) entry.setName(contact.getDisplayName());
            else roster.createItem(bare(contact.getJid()), contact.getDisplayName(), null);
        });
    }

    /** Sets the contact's row flag; "2" has the next roster sync delete it. */
    public void updateContactFlag(Contact contact, String flag) {
        // Every "dv" in the localpart is removed to form the row key; for example, dv42 gives 42.
        database.updateRosterFlag(contact.getJid().getLocalpart().replace("dv", ""), flag);
    }

    public void sendBlockRequest(ContactItem item) {
        block(item, true);
    }

    public void sendUnblockRequest(ContactItem item) {
        block(item, false);
    }

    private void block(ContactItem item, boolean block) {
        // Runs only while the account is connected; without a connection nothing changes, locally
        // or on the server.
        withConnection(item.getAccount(), connection -> {
            List<org.jxmpp.jid.Jid> jids = Collections.singletonList(JidCreate.from(item.getJid().toBareJid().toString()));
            BlockingCommandManager blocking = BlockingCommandManager.getInstanceFor(connection);
            // The server call comes first, so if it throws, the local blocklist and flag stay as
            // they were.
            if (block) blocking.blockContacts(jids);
            else blocking.unblockContacts(jids);
            // The local blocklist holds the bare address string, the same form that refreshRoster
            // and pushContactStatus check.
            if (block) item.getAccount().getBlocklist().add(item.getJid().toBareJid().toString());
            else item.getAccount().getBlocklist().remove(item.getJid().toBareJid().toString());
            // Only a Contact carries a blocked flag; a Bookmark always reports false.
            if (item instanceof Contact) ((Contact) item).setBlocked(block);
            notifyRosterChanged();
        });
    }

    public PresenceGenerator getPresenceGenerator() {
        return presenceGenerator;
    }

    public void sendPresencePacket(Account account, Presence presence) {
        // The presence is sent as built; nothing is sent while the account has no connection.
        withConnection(account, connection -> {
            connection.sendStanza(presence);
        });
    }

    /** The presences that ask for a contact's presence and let the contact see ours. */
    public static class PresenceGenerator {
        public Presence requestPresenceUpdatesFrom(Contact contact) {
            // Asks to see the contact's presence.
            return build(contact, Presence.Type.subscribe);
        }

        public Presence sendPresenceUpdatesTo(Contact contact) {
            // Answering the request clears the pending-request flag before the approval is built.
            contact.resetOption(Contact.OPTION_PENDING_SUBSCRIPTION_REQUEST);
            return build(contact, Presence.Type.subscribed);
        }

        private static Presence build(Contact contact, Presence.Type type) {
            try {
                // Built without a connection, so the stanza has no sender address set here.
                return StanzaBuilder.buildPresence().ofType(type).to(bare(contact.getJid())).build();
            } catch (Exception e) {
                // Smack's checked JID errors are turned into an unchecked exception for callers.
                throw new IllegalArgumentException(e);
            }
        }
    }

    public Notifier getNotifier() {
        return notifier;
    }

    /** Notifications for new contacts and new messages; a tap opens the conversation. */
    public class Notifier {
        public void notifyNewContact(Contact contact) {
            // The notification id is the hash of the bare JID, which conversations also use. A new
            // contact notification and message notifications for the same user therefore replace
            // each other.
            show(contact.getJid().hashCode(), contact.getDisplayName(), getString(R.string.new_contact), null);
        }

        public void notifyConversation(Conversation conversation) {
            Conversation.Message last = conversation.getLatestMessage();
            // Uses empty text when the conversation has no messages yet.
            show(conversation.getJid().hashCode(), conversation.getName(), last == null ? "" : last.body, conversation);
        }

        private void show(int id, String title, String text, Conversation conversation) {
            showNotification(XmppConnectionService.this, id, title, text, conversation == null ? null : conversation.getJid().toString());
        }
    }

    private static void showNotification(Context context, int id, String title, String text, String conversationJid) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created here too, because processChatMessage reaches this without
        // onCreate having run.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, ConversationActivity.class);
        // Without a conversation the activity opens with no conversation extra.
        if (conversationJid != null) open.putExtra(ConversationActivity.EXTRA_CONVERSATION, conversationJid);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the PendingIntent request code. FLAG_UPDATE_CURRENT
        // therefore replaces the extras of an earlier intent with the same id, and FLAG_IMMUTABLE
        // keeps others from changing it.
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_profile)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /**
     * A message for the chat while the service does not run: it is kept in its conversation in the
     * local database (where the service finds it) and notified.
     */
    public static void processChatMessage(Context context, String name, String jid, String body, String fbId) {
        // Static, so it works from a receiver or another component while the service is not
        // running.
        AccountManager database = AccountManager.getInstance(context);
        List<Account> accounts = database.getAccounts();
        // Without a stored account or a body, the message is dropped.
        if (accounts.isEmpty() || body == null) return;
        try {
            // Filed under the first stored account, with the resource dropped so it matches the
            // bare-JID conversation.
            Conversation conversation = new Conversation(accounts.get(0), Jid.parse(jid).toBareJid(), false);
            // The conversation row is stored before the message so the message has a conversation
            // to belong to.
            database.storeConversation(conversation);
            database.addMessage(conversation, new Conversation.Message(body, true, System.currentTimeMillis()));
            // The title falls back to the address when no name was given.
            showNotification(context, conversation.getJid().hashCode(), name != null ? name : jid, body, conversation.getJid().toString());
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    /** The picture URL known for the user (its address, or prefix and id without the server), or null. */
    public static String getAvatarUrl(String jid, Context context, String size, String fallback) {
        // Reads the same preferences file AvatarManager writes. A key matches when it equals jid
        // or starts with jid followed by @, so jid alice matches the key alice@host. When several
        // keys match, map order decides which one is returned.
        for (Map.Entry<String, ?> stored : context.getSharedPreferences("avatars", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (stored.getKey().equals(jid) || stored.getKey().startsWith(jid + "@")) return String.valueOf(stored.getValue());
        }
        // With no matching key the caller's fallback is returned, which may be null.
        return fallback;
    }

    /** The conversations that are not archived, the latest message first. */
    public List<Conversation> getConversations() {
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (!conversation.isArchived()) list.add(conversation);
        }
        // Newest first; a conversation with no messages counts as time 0 and sorts last.
        Collections.sort(list, (a, b) -> Long.compare(time(b), time(a)));
        return list;
    }

    private static long time(Conversation conversation) {
        Conversation.Message last = conversation.getLatestMessage();
        return last == null ? 0 : last.time;
    }

    /** Adds the stored conversations that are not loaded yet. */
    public void refreshConversations() {
        // Without an account there is nothing to load under.
        if (accounts.isEmpty()) return;
        for (Conversation stored : database.loadConversations(accounts.get(0))) {
            // Conversations already in memory are kept, and the stored copy is skipped.
            if (find(stored.getJid()) == null) conversations.add(stored);
        }
        notifyRosterChanged();
    }

    private Conversation find(Jid jid) {
        for (Conversation conversation : conversations) {
            // Compared on bare JIDs, so an address with a resource finds its conversation.
            if (conversation.getJid().equals(jid.toBareJid())) return conversation;
        }
        return null;
    }

    /** The conversation with jid, made (or brought back from the archive) on first use. */
    public synchronized Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
        // synchronized so two threads looking up the same new JID cannot both add a conversation.
        Conversation conversation = find(jid);
        if (conversation == null) {
            conversation = new Conversation(account, jid.toBareJid(), muc);
            conversations.add(conversation);
        } else if (!conversation.isArchived()) {
            // An active conversation is returned as it is, without writing to the database.
            return conversation;
        }
        // A new or archived conversation is unarchived and written to the database.
        conversation.setArchived(false);
        database.storeConversation(conversation);
        return conversation;
    }

    public void archiveConversation(Conversation conversation) {
        // The conversation stays in memory; getConversations just filters it out.
        conversation.setArchived(true);
        database.storeConversation(conversation);
        notifyRosterChanged();
    }

    public void clearConversationHistory(Conversation conversation) {
        // The history is cleared both in memory and in the database.
        conversation.clearMessages();
        database.clearMessages(conversation);
        notifyRosterChanged();
    }

    /** A message from jid (name: the sender's name when the contact has none yet) into its conversation. */
    public void addIncomingMessage(String jid, String body, String name) {
        // Without an account or a body, the message is dropped.
        if (accounts.isEmpty() || body == null) return;
        try {
            Account account = accounts.get(0);
            Jid from = Jid.parse(jid);
            // getContact makes the sender's contact on first use.
            Contact contact = account.getRoster().getContact(from);
            // The name is applied only when the contact still shows its bare localpart. For
            // example, a contact with no name whose localpart is u1 takes the given name; a named
            // contact keeps its own.
            if (name != null && contact.getDisplayName().equals(from.getLocalpart())) contact.setName(name);
            // Brings back an archived conversation with this sender, or makes a new one.
            Conversation conversation = findOrCreateConversation(account, from, false);
            // add stores the message and tells listeners; the system notification follows.
            add(conversation, new Conversation.Message(body, true, System.currentTimeMillis()));
            notifier.notifyConversation(conversation);
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order is memory, then database, then listeners, so listeners already see the new
     * message.
     */
    private void add(Conversation conversation, Conversation.Message message) {
        conversation.add(message);
        database.addMessage(conversation, message);
        notifyRosterChanged();
    }

    /**
     * Sends a message: to a friend or a room over XMPP; in the strangers' conversation through
     * the backend, to be answered there.
     */
    public void sendMessage(Conversation conversation, String body) {
        // The outgoing message is stored and shown before any sending happens, and is not removed
        // if sending fails.
        add(conversation, new Conversation.Message(body, false, System.currentTimeMillis()));
        if (conversation.getJid().toString().equals(STRANGERS_JID)) {
            // The backend send waits for the messaging token; if the token lookup fails, nothing
            // is sent.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    CallService.getDefaultInstance().sendMsgToStranger("TEXT", body, token, this, null));
            return;
        }
        // Any other conversation goes over the account's connection and is dropped while it is not
        // connected.
        withConnection(conversation.getAccount(), connection -> {
            EntityBareJid to = JidCreate.entityBareFrom(conversation.getJid().toString());
            // Room messages go to the multi-user chat; others go to a one-to-one chat with the
            // bare address.
            if (conversation.isMuc()) MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(to).sendMessage(body);
            else ChatManager.getInstanceFor(connection).chatWith(to).send(body);
        });
    }

    /** Enters the room (made on first entry), under the account's localpart. */
    public void joinConference(Conversation conversation) {
        withConnection(conversation.getAccount(), connection -> {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(conversation.getJid().toString()));
            Resourcepart nick = Resourcepart.from(conversation.getAccount().getJid().getLocalpart());
            // createOrJoin returns a handle only when it created the room; makeInstant then
            // accepts the default room settings.
            MultiUserChat.MucCreateConfigFormHandle created = muc.createOrJoin(nick);
            if (created != null) created.makeInstant();
            muc.addMessageListener(message -> {
                // Messages from our own nickname are skipped, since sendMessage already stored
                // them.
                if (message.getBody() != null && !nick.equals(message.getFrom().getResourceOrNull())) {
                    add(conversation, new Conversation.Message(message.getBody(), true, System.currentTimeMillis()));
                }
            });
            // The room is marked online only after joining succeeded.
            conversation.getMucOptions().setOnline(true);
            notifyRosterChanged();
        });
    }

    /** Makes the server's bookmarks those of the account. */
    public void pushBookmarks(Account account) {
        // The bookmarks are copied now, on the caller's thread, so changes made before the worker
        // runs do not affect this push.
        List<Bookmark> bookmarks = new ArrayList<>(account.getBookmarks());
        withConnection(account, connection -> {
            BookmarkManager manager = BookmarkManager.getBookmarkManager(connection);
            // Every bookmark on the server is removed first and the local list is written back, so
            // the server ends up with exactly that list.
            for (BookmarkedConference stored : manager.getBookmarkedConferences()) {
                manager.removeBookmarkedConference(stored.getJid());
            }
            for (Bookmark bookmark : bookmarks) {
                // Each room is stored under its display name, with its autojoin flag and the
                // account's localpart as nickname.
                manager.addBookmarkedConference(bookmark.getDisplayName(), JidCreate.entityBareFrom(bookmark.getJid().toString()),
                        bookmark.autojoin(), Resourcepart.from(account.getJid().getLocalpart()), null);
            }
        });
    }

    /** Addresses of the roster contacts. */
    public List<String> getJidSuggestions() {
        List<String> jids = new ArrayList<>();
        for (Account account : accounts) {
            // Only contacts marked as on the server roster are listed.
            for (Contact contact : account.getRoster().getContacts()) jids.add(contact.getJid().toString());
        }
        return jids;
    }

    /** Addresses of the bookmarked rooms. */
    public List<String> getConferenceSuggestions() {
        List<String> jids = new ArrayList<>();
        for (Account account : accounts) {
            for (Bookmark bookmark : account.getBookmarks()) jids.add(bookmark.getJid().toString());
        }
        return jids;
    }

    /**
     * Finds the app's users among the phone's contacts (by number, through the backend) and adds
     * them to the roster table as new rows for the next roster sync.
     */
    public void askContacts() {
        // Without permission to read contacts it returns quietly.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        List<User> numbers = new ArrayList<>();
        // The cursor is closed by the try block; a null cursor simply ends the loop.
        try (Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                User user = new User();
                user.set("phoneNumber", c.getString(0));
                numbers.add(user);
            }
        }
        // Nothing is sent to the backend when the phone has no numbers.
        if (numbers.isEmpty()) return;
        CallService.getDefaultInstance().syncMobileNumbers(numbers, this, false, new CallService.Callback() {
            @Override
            public void onSuccess() {
                @SuppressWarnings("unchecked")
                List<User> matching = (List<User>) CallActivity.matchingUsersObj;
                if (matching == null) return;
                for (User user : matching) {
                    // The phone number is used as the user id of the roster row.
                    String userId = (String) user.get("phoneNumber");
                    // Numbers that already have a row are skipped, so repeated syncs add no
                    // duplicates.
                    if (!database.containsRosterEntry(userId)) {
                        database.addContact((String) user.get("name"), null, true, userId, null, null);
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(XmppConnectionService.this).edit()
                        .putString("contactSyncFirstTime", "N").apply();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private DatabaseReference firebaseRoster() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url = CallService.getDefaultInstance().getServerUrl("firebase", this);
        // The base URL comes from the backend's server list, or a fixed default, followed by
        // roster/ and the USER_ID preference; an empty string is used when that preference is
        // missing.
        return FirebaseDatabase.getInstance().getReferenceFromUrl((url == null ? "https://users-db.example/" : url)
                + "roster/" + prefs.getString("USER_ID", ""));
    }

    /** Copies the roster table to the user's roster in the users database, once. */
    public void pushFirebaseRoster() {
        DatabaseReference roster = firebaseRoster();
        try (Cursor c = database.getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable.COLUMN_NAME_USER_ID,
                RosterTable.COLUMN_NAME_DISPLAY_NAME, RosterTable.COLUMN_NAME_FB_ID, RosterTable.COLUMN_NAME_UPDATED_FLAG,
                RosterTable.COLUMN_NAME_PICTURE_URL}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Dots become commas because Firebase keys may not contain a dot; for example, a.b
                // is stored as a,b.
                roster.child(c.getString(0).replace('.', ',')).setValue(new FirebaseRoster(c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        }
        // The pushed flag is set once the writes are queued, not when they finish.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("firebaseRosterPushed", "Y").apply();
    }

    /** Adds the user's roster kept in the users database to the roster table, once. */
    public void syncFirebaseRoster() {
        // Reads the roster once; it does not keep listening for changes.
        firebaseRoster().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    FirebaseRoster entry = child.getValue(FirebaseRoster.class);
                    // Commas are turned back into dots, undoing the key change pushFirebaseRoster
                    // made.
                    database.insertRosterEntry(entry.nm, child.getKey().replace(',', '.'), entry.st, entry.fb, entry.pc);
                }
                // The flag is set only after every child has been inserted.
                PreferenceManager.getDefaultSharedPreferences(XmppConnectionService.this).edit().putString("firebaseRosterSynced", "Y").apply();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** The friend requests kept in the local database: received, sent and, when asked, blocked. */
    public class RosterItems {
        public List<Contact> getRosterItems() {
            return getRosterItems(false);
        }

        /**
         * The list holds received requests, then sent ones, then blocked ones when asked.
         */
        public List<Contact> getRosterItems(boolean showBlocked) {
            List<Contact> items = new ArrayList<>();
            if (accounts.isEmpty()) return items;
            add(items, "1", "Request received");
            add(items, "0", "Request sent, waiting for an answer");
            if (showBlocked) add(items, "2", "Blocked");
            return items;
        }

        private void add(List<Contact> items, String status, String text) {
            for (String[] user : database.usersWithStatus(status)) {
                // The strangers address never shows up as a request.
                if (user[0].equals(STRANGERS_JID)) continue;
                try {
                    Contact contact = accounts.get(0).getRoster().getContact(Jid.parse(user[0]));
                    // A stored name, when present, replaces the contact's name.
                    if (user[1] != null) contact.setName(user[1]);
                    // The entries are cleared first, so building the list again does not pile up
                    // status lines on the same Contact.
                    contact.getEntries().clear();
                    contact.getEntries().add(new ContactItem.Entry(text));
                    items.add(contact);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Names the user on the server's roster. */
    public void updateRosterEntry(String bareJid, String name) {
        // Without an account there is no roster to rename in.
        if (accounts.isEmpty()) return;
        try {
            Contact contact = accounts.get(0).getRoster().getContact(Jid.parse(bareJid));
            contact.setName(name);
            // Always pushes the new name, renaming or creating the server roster item.
            updateContact(contact, true);
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    /** Tells the server a friend status: "2" blocks the user, "3" lifts a block. */
    public void pushContactStatus(Contact contact, String status) {
        // Other status values change nothing, and "3" sends an unblock only when the address is on
        // the account's blocklist.
        if ("2".equals(status)) sendBlockRequest(contact);
        else if ("3".equals(status) && contact.getAccount().isBlocked(contact.getJid().toBareJid().toString())) sendUnblockRequest(contact);
    }

    /** Changes the account's password on the server (in-band) and keeps it for the next login. */
    public void updateAccountPassword(Account account, String password, PasswordChangeListener listener) {
        // The change runs on the worker, after any queued login.
        worker.execute(() -> {
            try {
                org.jivesoftware.smackx.iqregister.AccountManager manager =
                        org.jivesoftware.smackx.iqregister.AccountManager.getInstance(connectionFor(account));
                manager.sensitiveOperationOverInsecureConnection(true);
                manager.changePassword(password);
                // The stored password and the XMPP_PWD preference change only after the server
                // accepted the new password.
                account.setPassword(password);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("XMPP_PWD", password).apply();
                // Both listener calls run on the worker thread, not the caller's.
                listener.onPasswordChanged();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onPasswordChangeFailed();
            }
        });
    }

    /** Publishes the picture (at most 192 px, PNG) as the account's avatar, in its vCard. */
    public void publishAvatar(Account account, Uri image, ResultCallback<RosterEntry> callback) {
        // The image is decoded and scaled on the caller's thread before the server work is queued.
        Bitmap bitmap = fileBackend.getThumbnail(image, 192);
        if (bitmap == null) {
            callback.onUpdate(R.string.error_publish_avatar_converting, null);
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        worker.execute(() -> {
            try {
                VCardManager vCards = VCardManager.getInstanceFor(connectionFor(account));
                // The existing vCard is loaded so that only its photo is replaced and its other
                // fields are kept.
                VCard vCard = vCards.loadVCard();
                vCard.setAvatar(png.toByteArray(), "image/png");
                vCards.saveVCard(vCard);
                // The local avatar changes only after the server saved the vCard.
                account.setAvatar(png.toByteArray());
                callback.onSuccess(new RosterEntry(account.getJid().toString()));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing connection, is reported as a server rejection.
                callback.onUpdate(R.string.error_publish_avatar_server_reject, null);
            }
        });
    }

    /** Ends the connections; the account stays offline until the service starts again. */
    public void goOffline() {
        worker.execute(() -> {
            for (Account account : accounts) {
                // Removing the connection makes later withConnection tasks find nothing and skip.
                XMPPTCPConnection connection = connections.remove(account);
                if (connection != null) connection.disconnect();
                account.setStatus(Account.AccountStatus.OFFLINE);
            }
        });
    }

    public FileBackend getFileBackend() {
        return fileBackend;
    }

    /** Reads pictures the user picks. */
    public class FileBackend {
        /** The picture scaled to fit size pixels, or null when it can't be read as one. */
        public Bitmap getThumbnail(Uri uri, int size) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) return null;
                // The scale never goes above 1, so small images are not enlarged. Example: 800x400
                // with size 192 gives scale 0.24, which is 192x96.
                float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                // Each side is at least 1 pixel, so very thin images still scale.
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            } catch (Exception e) {
                // Any read or decode failure gives null instead of an exception.
                return null;
            }
        }
    }
}
