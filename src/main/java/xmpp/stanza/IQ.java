package xmpp.stanza;

import xml.XmlElement;

public class IQ extends Stanza {
    public IQ(final Type type) {
        super("iq");
        // INVALID writes no type attribute; other types use the lowercase enum name, e.g. RESULT
        // becomes "result".
        if (type != Type.INVALID) {
            setAttribute("type", type.toString().toLowerCase());
        }
    }

    public IQ() {
        super("iq");
    }

    public IQ createReply(final Type type) {
        final IQ reply = new IQ(type);
        reply.setTo(getFrom());
        reply.setId(getId());
        return reply;
    }

    public Type getType() {
        final String type = getAttribute("type");
        // A missing or unrecognised type reads back as INVALID.
        if (type == null) {
            return Type.INVALID;
        } else {
            switch (type) {
                case "result":
                    return Type.RESULT;
                case "error":
                    return Type.ERROR;
                case "get":
                    return Type.GET;
                case "set":
                    return Type.SET;
                case "timeout":
                    return Type.TIMEOUT;
            }
        }
        return Type.INVALID;
    }

    public XmlElement getQuery() {
        final XmlElement query = findChild("query");
        // Adds an empty query child when none exists, so even reading through this can change the
        // element.
        return query == null ? addChild("query") : query;
    }

    public XmlElement setQueryNamespace(final String namespace) {
        // Both calls return the same child, because the first creates it if needed.
        getQuery().setAttribute("xmlns", namespace);
        return getQuery();
    }

    public enum Type {
        ERROR, SET, RESULT, GET, INVALID, TIMEOUT
    }
}
