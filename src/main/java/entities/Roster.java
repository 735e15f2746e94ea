package entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jid.Jid;

/** The users an account knows, by bare JID. */
public class Roster {
    private final Account account;
    private final Map<Jid, Contact> contacts = new LinkedHashMap<>();

    public Roster(Account account) {
        this.account = account;
    }

    /** The contact for a JID, made on first use. */
    public synchronized Contact getContact(Jid jid) {
        Jid bare = jid == null ? null : jid.toBareJid();
        Contact contact = contacts.get(bare);
        if (contact == null) {
            contact = new Contact(account, bare);
            contacts.put(bare, contact);
        }
        return contact;
    }

    /** The contacts on the server's roster. */
    public synchronized List<Contact> getContacts() {
        List<Contact> list = new ArrayList<>();
        for (Contact c : contacts.values()) {
            if (c.isInRoster()) list.add(c);
        }
        return list;
    }
}
