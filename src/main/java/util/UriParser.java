/*
 * Parses an xmpp URI once, in the constructor, into an address, a room flag and an optional
 * fingerprint. getJid converts the address on each call and yields null when there is no address
 * or it is invalid.
 */
package util;

import android.net.Uri;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * Reads an xmpp: URI: xmpp:user@host, or xmpp:room@conference.host?join for a room, with an
 * optional otr-fingerprint parameter.
 */
public class UriParser {
    protected String jid;
    protected boolean muc;
    private String fingerprint;

    public UriParser(Uri uri) {
        // A null URI or a scheme other than xmpp leaves every field unset, so both getters return
        // null and muc stays false.
        if (uri == null || !"xmpp".equalsIgnoreCase(uri.getScheme())) return;
        String rest = uri.getSchemeSpecificPart();
        int q = rest.indexOf('?');
        String address = q < 0 ? rest : rest.substring(0, q);
        String query = q < 0 ? "" : rest.substring(q + 1);
        muc = query.equals("join") || query.startsWith("join;");
        jid = address.startsWith("//") ? address.substring(2) : address;
        for (String param : query.split(";")) {
            if (param.startsWith("otr-fingerprint=")) fingerprint = param.substring("otr-fingerprint=".length());
        }
    }

    public Jid getJid() {
        try {
            return jid == null ? null : Jid.fromString(jid);
        } catch (InvalidJidException e) {
            return null;
        }
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
