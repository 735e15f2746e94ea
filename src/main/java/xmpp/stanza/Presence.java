package xmpp.stanza;

public class Presence extends Stanza {

    public Presence() {
        // Builds a bare presence element, and attributes are set afterwards.
        super("presence");
    }
}
