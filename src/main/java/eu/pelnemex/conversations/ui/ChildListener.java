/*
 * Receives the child events of one backward page query and turns each database entry into a roster
 * contact. Each contact is then handed to AddItemRunnable on the UI thread. An entry is dropped if
 * no JID can be formed from it, or if it is already listed or pending. Outside profileliked paths,
 * contacts already in the roster are dropped too. The page's first child updates the activity's
 * lastKey, so the next page ends where this one starts.
 */
package eu.pelnemex.conversations.ui;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import entities.Account;
import entities.Contact;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

class ChildListener implements com.google.firebase.database.ChildEventListener {
    final FirebaseGridActivity activity;
    final String server;
    final Account account;
    /**
     * Set once, to the list size before the page arrives. Every accepted child is inserted at this
     * index, so later, higher-key children push earlier ones down. With 40 items, k1 lands at 40,
     * then k2 lands at 40 and moves k1 to 41, so the page reads newest first below the existing
     * items.
     */
    int insertPosition;

    ChildListener(FirebaseGridActivity activity, String server, Account account) {
        this.activity = activity;
        this.server = server;
        this.account = account;
        insertPosition = activity.getUsers().size();
    }

    public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
        // The button stays hidden while page entries arrive; the grid's scroll listener shows it
        // again.
        activity.loadMoreButton.setVisibility(View.GONE);

        FirebaseUser user = dataSnapshot.getValue(FirebaseUser.class);

        // Update last key
        if (previousChild == null)
            activity.lastKey = dataSnapshot.getKey();

        // The entry's id and the account's server make up the contact address.
        Jid contactJid;
        try {
            contactJid = Jid.parse(user.id + "@" + server);
        } catch (InvalidJidException e) {
            // no user address can be made of this entry: it is skipped
            e.printStackTrace();
            return;
        }
        Contact thisContact = account.getRoster().getContact(contactJid);
        thisContact.setName(user.name);
        if (user.url != null)
            thisContact.setAvatarUrl(user.url);

        String fbId = user.fbId;
        if (user.ge != null) {
            // On non-nearby paths, ge holds a country code whose display name is found at the same
            // index in the parallel countryNames array. On nearby paths, the activity's selected
            // country is the code and ge fills both gender and country name.
            if (!activity.searchPath.startsWith("nearby")) {
                thisContact.setCountryCode(user.ge);
                thisContact.setGender(null);
                int index = activity.countryCodes.indexOf(user.ge);
                if (index > -1) {
                    thisContact.setCountryName(activity.countryNames[index]);
                }
            } else {
                thisContact.setCountryCode(activity.country);
                thisContact.setGender(user.ge);
                thisContact.setCountryName(user.ge);
            }
        }
        // The decoded key becomes the contact's sort key.
        long sortKey = activity.decodeBase32Id(dataSnapshot.getKey());
        thisContact.info.sortKey = sortKey;
        if (fbId != null && !fbId.equals(""))
            thisContact.setFbId(fbId);
        // A stored avatar URL is replaced only for JIDs that already have one recorded.
        if (activity.xmppService.avatarManager.hasAvatarUrl(contactJid.toString()) && user.url != null)
            activity.xmppService.avatarManager.storeAvatarUrl(contactJid.toString(), user.url);

        // Check if we need to skip this one
        if (activity.searchPath.startsWith("profileliked")) {
            // Liked-profile lists keep contacts already in the roster; every other list skips them
            // below.
            if (activity.getPendingUsers().contains(thisContact) || activity.getUsers().contains(thisContact)) {
                return;
            }
        } else {
            if (activity.getPendingUsers().contains(thisContact) ||
                    activity.getUsers().contains(thisContact) ||
                    thisContact.isInRoster()) {
                return;
            }
        }
        activity.runOnUiThread(new AddItemRunnable(this, thisContact));
    }

    public void onChildRemoved(DataSnapshot dataSnapshot) {
    }

    public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
    }

    public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {

    }

    public void onCancelled(DatabaseError databaseError) {
    }
}
