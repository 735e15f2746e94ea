/*
 * Opens or creates the SQLite file callhistory.db at schema version 1. On first open, onCreate
 * makes the single contactlist table. onUpgrade is empty, so raising the version changes no table.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The call history database of the app's phone-number version: its friends list. */
public class ContactsDbHelper extends SQLiteOpenHelper {

    public ContactsDbHelper(Context context) {
        super(context, "callhistory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contactlist (friendname TEXT, friendnumber TEXT, flag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
