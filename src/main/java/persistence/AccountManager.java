package persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import entities.Contact;
import eu.pelnemex.conversations.persistance.DatabaseContract.RosterTable;

/**
 * The local list of known users and their friend status (updated_flag): "0" request sent,
 * "1" request received, "2" blocked, "3" friends.
 */
public class AccountManager extends SQLiteOpenHelper {
    private static AccountManager instance;

    private AccountManager(Context context) {
        super(context, "contacts.db", null, 1);
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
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
        getWritableDatabase().insertWithOnConflict(RosterTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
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
    }

    public int countStatus(String status) {
        try (Cursor c = getReadableDatabase().query(RosterTable.TABLE_NAME, new String[]{RosterTable._ID},
                RosterTable.COLUMN_NAME_UPDATED_FLAG + " = ?", new String[]{status}, null, null, null)) {
            return c.getCount();
        }
    }
}
