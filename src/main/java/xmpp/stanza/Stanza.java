package xmpp.stanza;

public abstract class Stanza extends RoutedStanza {
    protected Stanza(String elementName) {
        super(elementName);
    }

    public void setId(String id) {
        // The id is kept as the "id" attribute, and createReply copies it so a reply carries the
        // same id.
        setAttribute("id", id);
    }

    public String getId() {
        return getAttribute("id");
    }
}
