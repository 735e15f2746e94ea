package persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import entities.Account;
import entities.Contact;
import entities.Conversation;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import model.ChatParticipant;
import eu.pelnemex.conversations.persistance.DatabaseContract.RosterTable;

/**
 * The local database. Table roster: the known users and their friend status (updated_flag):
 * "0" request sent, "1" request received, "2" blocked, "3" friends; users found among the phone's
 * contacts are keyed by their user id, with "0" new, "1" handled, "2" to delete. Table
 * invitedUsers: users invited by address. Tables conversations and messages: the chats.
 */
public class AccountManager extends SQLiteOpenHelper {
    private static AccountManager instance;
    private int rosterVersion = 1;

    private final Context context;

    private AccountManager(Context context) {
        super(context, "contacts.db", null, 1);
        this.context = context;
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AccountManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + RosterTable.TABLE_NAME + " (" + RosterTable._ID + " INTEGER PRIMARY KEY, "
                + RosterTable.COLUMN_NAME_USER_ID + " TEXT UNIQUE, " + RosterTable.COLUMN_NAME_DISPLAY_NAME + " TEXT, "
                + RosterTable.COLUMN_NAME_FB_ID + " TEXT, " + RosterTable.COLUMN_NAME_QB_FB_ID + " TEXT, "
                + RosterTable.COLUMN_NAME_IS_QB_USER + " INTEGER, " + RosterTable.COLUMN_NAME_PICTURE_URL + " TEXT, "
                + RosterTable.COLUMN_NAME_UPDATED_TIME + " TEXT, " + RosterTable.COLUMN_NAME_UPDATED_FLAG + " TEXT)");
        db.execSQL("CREATE TABLE invitedUsers (user_id TEXT PRIMARY KEY, display_name TEXT, updated_flag TEXT)");
        db.execSQL("CREATE TABLE conversations (jid TEXT PRIMARY KEY, muc INTEGER, archived INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, conversation TEXT, body TEXT, incoming INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds or replaces a known user. */
    public void addContact(String name, String fbId, boolean isAppUser, String userId, String pictureUrl, String updatedTime) {
        ContentValues values = new ContentValues();
        values.put(RosterTable.COLUMN_NAME_DISPLAY_NAME, name);
        values.put(RosterTable.COLUMN_NAME_FB_ID, fbId);
        values.put(RosterTable.COLUMN_NAME_IS_QB_USER, isAppUser ? 1 : 0);
        values.put(RosterTable.COLUMN_NAME_USER_ID, userId);
        values.put(RosterTable.COLUMN_NAME_PICTURE_URL, pictureUrl);
        values.put(RosterTable.COLUMN_NAME_UPDATED_TIME, updatedTime);
        values.put(RosterTable.COLUMN_NAME_UPDATED_FLAG, "0");
        getWritableDatabase().insertWithOnConflict(RosterTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        rosterVersion++;
    }

    /** Records the friend status of a contact, keyed by its bare JID. */
    public void setContactStatus(Contact contact, String status) {
        String userId = contact.getJid().asBareJid().toString();
        ContentValues values = new ContentValues();
        values.put(RosterTable.COLUMN_NAME_UPDATED_FLAG, status);
        values.put(RosterTable.COLUMN_NAME_DISPLAY_NAME, contact.getDisplayName());
        if (getWritableDatabase().update(RosterTable.TABLE_NAME, values, RosterTable.COLUMN_NAME_USER_ID + " = ?", new String[]{userId}) == 0) {
            values.put(RosterTable.COLUMN_NAME_USER_ID, userId);
            getWritableDatabase().insert(RosterTable.TABLE_NAME, null, values);
        }
        rosterVersion++;
    }

    /** How many users (kept by address) have this friend status. */
    public int countStatus(String status) {
        return usersWithStatus(status).size();
    }

    /** The addresses and names of the users (kept by address) with this friend status. */
    public List<String[]> usersWithStatus(String status) {
        List<String[]> users = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable.COLUMN_NAME_USER_ID,
                RosterTable.COLUMN_NAME_DISPLAY_NAME}, RosterTable.COLUMN_NAME_UPDATED_FLAG + " = ? AND "
                + RosterTable.COLUMN_NAME_USER_ID + " LIKE '%@%'", new String[]{status}, null, null, null)) {
            while (c.moveToNext()) users.add(new String[]{c.getString(0), c.getString(1)});
        }
        return users;
    }

    /** Forgets a friend request, by the user's bare address. */
    public void removeContact(String bareJid) {
        deleteRosterUser(bareJid);
    }

    /** Changes whenever a roster row is written. */
    public int getRosterVersion() {
        return rosterVersion;
    }

    /** Adds a user unless one with that id is known already. */
    public void insertRosterEntry(String name, String userId, String flag, String fbId, String pictureUrl) {
        ContentValues values = new ContentValues();
        values.put(RosterTable.COLUMN_NAME_DISPLAY_NAME, name);
        values.put(RosterTable.COLUMN_NAME_USER_ID, userId);
        values.put(RosterTable.COLUMN_NAME_UPDATED_FLAG, flag);
        values.put(RosterTable.COLUMN_NAME_FB_ID, fbId);
        values.put(RosterTable.COLUMN_NAME_PICTURE_URL, pictureUrl);
        if (getWritableDatabase().insertWithOnConflict(RosterTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
            rosterVersion++;
        }
    }

    /** Whether the user is known, by its id or by an address with that localpart. */
    public boolean containsRosterEntry(String userId) {
        try (Cursor c = getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable._ID},
                RosterTable.COLUMN_NAME_USER_ID + " = ? OR " + RosterTable.COLUMN_NAME_USER_ID + " LIKE ?",
                new String[]{userId, userId + "@%"}, null, null, null)) {
            return c.getCount() > 0;
        }
    }

    public void updateRosterFlag(String userId, String flag) {
        ContentValues values = new ContentValues();
        values.put(RosterTable.COLUMN_NAME_UPDATED_FLAG, flag);
        getWritableDatabase().update(RosterTable.TABLE_NAME, values, RosterTable.COLUMN_NAME_USER_ID + " = ?", new String[]{userId});
    }

    public void deleteRosterUser(String userId) {
        getWritableDatabase().delete(RosterTable.TABLE_NAME, RosterTable.COLUMN_NAME_USER_ID + " = ?", new String[]{userId});
        rosterVersion++;
    }

    public void deleteInvitedUser(String userId) {
        getWritableDatabase().delete("invitedUsers", "user_id = ?", new String[]{userId});
    }

    /** Forgets the friend status kept under the user's bare address. */
    public void deleteContactEntry(String bareJid) {
        deleteRosterUser(bareJid);
    }

    /** The stored conversation with jid, or null. */
    public Conversation findConversation(Account account, Jid jid) {
        List<Conversation> found = loadConversations(account, "jid = ?", new String[]{jid.toBareJid().toString()});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The account's stored conversations with their messages, oldest message first. */
    public List<Conversation> loadConversations(Account account) {
        return loadConversations(account, null, null);
    }

    private List<Conversation> loadConversations(Account account, String selection, String[] selectionArgs) {
        List<Conversation> conversations = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("conversations", new String[]{"jid", "muc", "archived"},
                selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                try {
                    Conversation conversation = new Conversation(account, Jid.parse(c.getString(0)), c.getInt(1) == 1);
                    conversation.setArchived(c.getInt(2) == 1);
                    try (Cursor m = getReadableDatabase().query("messages", new String[]{"body", "incoming", "time"},
                            "conversation = ?", new String[]{c.getString(0)}, null, null, "_id")) {
                        while (m.moveToNext()) {
                            conversation.add(new Conversation.Message(m.getString(0), m.getInt(1) == 1, m.getLong(2)));
                        }
                    }
                    conversations.add(conversation);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }
        }
        return conversations;
    }

    public void storeConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("jid", conversation.getJid().toString());
        values.put("muc", conversation.isMuc() ? 1 : 0);
        values.put("archived", conversation.isArchived() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addMessage(Conversation conversation, Conversation.Message message) {
        ContentValues values = new ContentValues();
        values.put("conversation", conversation.getJid().toString());
        values.put("body", message.body);
        values.put("incoming", message.incoming ? 1 : 0);
        values.put("time", message.time);
        getWritableDatabase().insert("messages", null, values);
    }

    public void clearMessages(Conversation conversation) {
        getWritableDatabase().delete("messages", "conversation = ?", new String[]{conversation.getJid().toString()});
    }

    /**
     * The row of a user given by address or by id (an id matches the address made of a two-letter
     * app prefix, the id and a server): {user_id, display_name, updated_flag}, or null.
     */
    private String[] participant(String idOrJid) {
        if (idOrJid == null) return null;
        try (Cursor c = getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable.COLUMN_NAME_USER_ID,
                        RosterTable.COLUMN_NAME_DISPLAY_NAME, RosterTable.COLUMN_NAME_UPDATED_FLAG},
                RosterTable.COLUMN_NAME_USER_ID + " = ? OR " + RosterTable.COLUMN_NAME_USER_ID + " LIKE ?",
                new String[]{idOrJid, "__" + idOrJid + "@%"}, null, null, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    public boolean participantExists(String idOrJid) {
        return participant(idOrJid) != null;
    }

    /** A user the app knows as a contact may call with its account's token. */
    public boolean isKnownParticipant(String idOrJid) {
        return participantExists(idOrJid);
    }

    public String getParticipantName(String idOrJid) {
        String[] row = participant(idOrJid);
        return row == null ? null : row[1];
    }

    public boolean hasStatus(String idOrJid, String status) {
        String[] row = participant(idOrJid);
        return row != null && status.equals(row[2]);
    }

    public boolean isBlocked(String idOrJid) {
        return hasStatus(idOrJid, "2");
    }

    /** Adds or replaces a user by address, with its friend status. */
    public void addParticipant(String name, String jid, String status, String fbId, String pictureUrl) {
        ContentValues values = new ContentValues();
        values.put(RosterTable.COLUMN_NAME_USER_ID, jid);
        values.put(RosterTable.COLUMN_NAME_DISPLAY_NAME, name);
        values.put(RosterTable.COLUMN_NAME_UPDATED_FLAG, status);
        values.put(RosterTable.COLUMN_NAME_FB_ID, fbId);
        values.put(RosterTable.COLUMN_NAME_PICTURE_URL, pictureUrl);
        getWritableDatabase().insertWithOnConflict(RosterTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        rosterVersion++;
    }

    /** Forgets the user kept under this id. */
    public void clearParticipant(String userId) {
        deleteRosterUser(userId);
    }

    /** Forgets the user among those invited by address. */
    public void removeParticipant(String userId) {
        deleteInvitedUser(userId);
    }

    public ChatParticipant findParticipant(Account account, Jid jid) {
        String[] row = participant(jid.toBareJid().toString());
        return row == null ? null : new ChatParticipant(jid.toBareJid(), row[2]);
    }

    /** The signed-in user's XMPP account (id and password from the registration), if any. */
    public List<Account> getAccounts() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Account> accounts = new ArrayList<>();
        String userId = prefs.getString("USER_ID", null);
        String server = prefs.getString("XMPP_SERVER", null);
        String password = prefs.getString("XMPP_PWD", null);
        if (userId == null || server == null || password == null || server.equals("abc.com")) return accounts;
        try {
            accounts.add(new Account(Jid.parse(prefs.getString("APP_PREFIX", "dv") + userId + "@" + server), password));
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /** Whether a Facebook friend with this Facebook id is known. */
    public boolean containsContact(String fbId) {
        try (Cursor c = getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable._ID},
                RosterTable.COLUMN_NAME_FB_ID + " = ?", new String[]{fbId}, null, null, null)) {
            return c.getCount() > 0;
        }
    }

    /** Forgets the Facebook friend with this Facebook id. */
    public void deleteContact(String fbId) {
        getWritableDatabase().delete(RosterTable.TABLE_NAME, RosterTable.COLUMN_NAME_FB_ID + " = ?", new String[]{fbId});
        rosterVersion++;
    }
}
