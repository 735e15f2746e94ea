package xmpp.stanza;

import xml.XmlElement;
import jid.Jid;
import account.Account;

public class RoutedStanza extends XmlElement {
    protected RoutedStanza(String elementName) {
        super(elementName);
    }

    /**
     * A missing from counts as a match; otherwise the sender must be the account's domain, bare
     * JID or full JID.
     */
    public boolean matchesFrom(Account account) {

        return getFrom() == null ||
                getFrom().equals(account.getDomain()) ||
                getFrom().equals(account.getJid().asBareJid()) ||
                getFrom().equals(account.getJid());
    }

    public boolean matchesFromBare(Account account) {
        // Unlike matchesFrom, a missing from never matches here, while any resource of the
        // account's bare JID does.
        return getFrom() != null && getFrom().asBareJid().equals(account.getJid().asBareJid());
    }

    public boolean matchesTo(Account account) {
        return getTo() == null ||
                getTo().equals(account.getDomain()) ||
                getTo().equals(account.getJid().asBareJid()) ||
                getTo().equals(account.getJid());
    }

    public Jid getFrom() {
        return getAttributeAsJid("from");
    }

    public Jid getTo() {
        return getAttributeAsJid("to");
    }

    public void setFrom(Jid from) {
        // A null JID leaves any existing attribute in place rather than removing it.
        if (from != null) {
            setAttribute("from", from.toString());
        }
    }

    public void setTo(Jid to) {
        if (to != null) {
            setAttribute("to", to.toString());
        }
    }


}
