/*
 * Links a room address to its account and, while the room is open, to one Conversation.
 * Conversation.setBookmark keeps both sides of that link in step through the package-private
 * setConversation, and detach asks the conversation to drop the link.
 */
package entities;

import jid.Jid;

/** A conference room the account keeps in its bookmarks. */
public class Bookmark implements ContactItem {
    private final Account account;
    private final Jid jid;
    private boolean autojoin;
    private Conversation conversation;

    public Bookmark(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public String getDisplayName() {
        // A room address without a localpart shows its whole address instead.
        return jid.getLocalpart() != null ? jid.getLocalpart() : jid.toString();
    }

    @Override
    public boolean isBlocked() {
        // Rooms are never marked blocked here.
        return false;
    }

    public boolean autojoin() {
        return autojoin;
    }

    public void setAutojoin(boolean autojoin) {
        this.autojoin = autojoin;
    }

    void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /** Unlinks the bookmark from its open conversation. */
    public void detach() {
        // Going through setBookmark(null) also clears this bookmark's back link, because that
        // method first unlinks the old bookmark.
        if (conversation != null) conversation.setBookmark(null);
    }

    public boolean match(String needle) {
        // A case-insensitive search on the full address; null or empty text matches every
        // bookmark.
        return needle == null || needle.isEmpty() || jid.toString().toLowerCase().contains(needle.toLowerCase());
    }
}
