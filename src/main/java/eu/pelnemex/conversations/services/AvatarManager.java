/*
 * Stores avatar URLs in a private shared preferences file named avatars, keyed by JID.
 * XmppConnectionService.getAvatarUrl reads the same file.
 */
package eu.pelnemex.conversations.services;

import android.content.Context;
import android.content.SharedPreferences;

/** The avatar URL known for each JID, kept across restarts. */
public class AvatarManager {
    private final SharedPreferences store;

    AvatarManager(Context context) {
        store = context.getSharedPreferences("avatars", Context.MODE_PRIVATE);
    }

    public boolean hasAvatarUrl(String jid) {
        return store.contains(jid);
    }

    public void storeAvatarUrl(String jid, String url) {
        // apply writes in the background, so the call returns before the value reaches disk.
        store.edit().putString(jid, url).apply();
    }
}
