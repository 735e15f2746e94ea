/*
 * Parses and holds an XMPP address split into localpart, domain and resource. Every public factory
 * goes through parse, so each instance built from outside passes the same checks. Equality and
 * hashing both compare the rebuilt string form, which keeps them consistent with each other and
 * with toString.
 */
package jid;

import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import java.util.regex.Pattern;

/**
 * An XMPP address, localpart@domain/resource; the localpart and resource may be absent. The domain
 * is a host name; the localpart holds no space and none of " & ' / : < > @.
 */
public final class Jid {
    /**
     * Matches dot-separated labels of letters and digits in any script, with hyphens only inside a
     * label. For example, "mail-1.example" matches, but "-a.b" and "a..b" do not.
     */
    private static final Pattern HOST_NAME = Pattern.compile("[\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?(\\.[\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?)*");
    private static final Pattern LOCALPART_EXCLUDED = Pattern.compile("[\\s\"&'/:<>@]");
    private final String localpart;
    private final String domain;
    private final String resource;

    private Jid(String localpart, String domain, String resource) {
        this.localpart = localpart;
        this.domain = domain;
        this.resource = resource;
    }

    public static Jid parse(String jid) throws InvalidJidException {
        if (jid == null) throw new InvalidJidException("null JID");
        // The first slash splits off the resource, so "a@b/c/d" keeps "c/d" as its resource. An @
        // after that slash stays in the resource.
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        String resource = slash < 0 ? null : jid.substring(slash + 1);
        int at = bare.indexOf('@');
        String local = at < 0 ? null : bare.substring(0, at);
        // With no @, at is -1, so the whole bare part becomes the domain.
        String domain = bare.substring(at + 1);
        if (domain.isEmpty() || (local != null && (local.isEmpty() || LOCALPART_EXCLUDED.matcher(local).find()))
                || (resource != null && resource.isEmpty()) || !HOST_NAME.matcher(domain).matches()) {
            throw new InvalidJidException("invalid JID: " + jid);
        }
        // Only the domain is lower-cased, so equals treats "A@x" and "a@x" as different JIDs.
        return new Jid(local, domain.toLowerCase(), resource);
    }

    public static Jid fromString(String jid) throws InvalidJidException {
        return parse(jid);
    }

    public static Jid of(String jid) throws InvalidJidException {
        return parse(jid);
    }

    public static Jid fromParts(String localpart, String domain, String resource) throws InvalidJidException {
        // A null localpart or resource is left out rather than joined, so fromParts(null, "x",
        // null) parses "x".
        return parse((localpart == null ? "" : localpart + "@") + domain + (resource == null ? "" : "/" + resource));
    }

    public boolean isDomainJid() {
        return localpart == null;
    }

    public Jid toBareJid() {
        return new Jid(localpart, domain, null);
    }

    public Jid asBareJid() {
        return toBareJid();
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return (localpart == null ? "" : localpart + "@") + domain + (resource == null ? "" : "/" + resource);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
