/*
 * Holds the messages with one contact or room, whether the conversation is archived, the room's
 * online flag and an optional Bookmark link. The message list is guarded by this object's lock, so
 * one thread can add messages while others read, and getMessages hands out a copy. setBookmark
 * keeps the bookmark's back reference in step with this side.
 */
package entities;

import java.util.ArrayList;
import java.util.List;

import jid.Jid;

/** The messages exchanged with one contact or in one conference room. */
public class Conversation {
    /** One message: its text, who wrote it and when. */
    public static class Message {
        public final String body;
        /**
         * True for messages received, false for messages this account sent.
         */
        public final boolean incoming;
        /**
         * Time in milliseconds since the epoch, used to order conversations by their newest
         * message.
         */
        public final long time;

        public Message(String body, boolean incoming, long time) {
            this.body = body;
            this.incoming = incoming;
            this.time = time;
        }
    }

    /** Whether this account is in the room. */
    public static class MucOptions {
        private boolean online;

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }
    }

    private final Account account;
    private final Jid jid;
    private final boolean muc;
    private final MucOptions mucOptions = new MucOptions();
    private final List<Message> messages = new ArrayList<>();
    private Bookmark bookmark;
    private boolean archived;

    public Conversation(Account account, Jid jid, boolean muc) {
        this.account = account;
        this.jid = jid;
        this.muc = muc;
    }

    public Account getAccount() {
        return account;
    }

    public Jid getJid() {
        return jid;
    }

    public boolean isMuc() {
        return muc;
    }

    public String getName() {
        // One-to-one names come from the account's roster, which makes a contact on first use, so
        // there is always a contact to ask. A room uses the localpart of its address.
        return muc ? jid.getLocalpart() : account.getRoster().getContact(jid).getDisplayName();
    }

    public MucOptions getMucOptions() {
        return mucOptions;
    }

    public void setBookmark(Bookmark bookmark) {
        // The old bookmark is unlinked first so it stops pointing here once replaced; passing null
        // just clears both sides.
        if (this.bookmark != null) this.bookmark.setConversation(null);
        this.bookmark = bookmark;
        if (bookmark != null) bookmark.setConversation(this);
    }

    public synchronized List<Message> getMessages() {
        // Returns a copy, so callers can iterate over it while other threads keep adding.
        return new ArrayList<>(messages);
    }

    public synchronized void add(Message message) {
        messages.add(message);
    }

    public synchronized void clearMessages() {
        messages.clear();
    }

    public synchronized Message getLatestMessage() {
        // Null when there are no messages; otherwise the last message added, not the one with the
        // latest time.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
