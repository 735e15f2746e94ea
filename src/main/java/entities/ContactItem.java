package entities;

import jid.Jid;

/** A row of a contact list or grid. */
public interface ContactItem {
    Jid getJid();

    String getDisplayName();
}
