package entities;

import java.util.Collections;
import java.util.List;

import jid.Jid;

/** A row of a contact list or grid, sorted by its display name. */
public interface ContactItem extends Comparable<ContactItem> {
    Jid getJid();

    String getDisplayName();

    boolean isBlocked();

    Account getAccount();

    /** A line of text shown under the item, such as where its friend request stands. */
    class Entry {
        private final String text;

        public Entry(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    default List<Entry> getEntries() {
        return Collections.emptyList();
    }

    @Override
    default int compareTo(ContactItem other) {
        return getDisplayName().compareToIgnoreCase(other.getDisplayName());
    }
}
