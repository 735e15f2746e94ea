package entities;

import jid.Jid;

/** A row of a contact list or grid, sorted by its display name. */
public interface ContactItem extends Comparable<ContactItem> {
    Jid getJid();

    String getDisplayName();

    boolean isBlocked();

    Account getAccount();

    @Override
    default int compareTo(ContactItem other) {
        return getDisplayName().compareToIgnoreCase(other.getDisplayName());
    }
}
