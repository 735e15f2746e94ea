/*
 * Keeps one XMPP account's address, password, avatar, roster, bookmarks, blocklist and option
 * bits, along with its connection status. The server host in its AccountConfig is taken from the
 * JID's domain at construction. Status starts OFFLINE, and the connection code moves it through
 * CONNECTING to ONLINE, UNAUTHORIZED or OFFLINE. getXmppConnection exposes the config only while
 * the status is ONLINE.
 */
package entities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import connection.AccountConfig;
import jid.Jid;

/** An XMPP account: its address, password, options and roster. */
public class Account {
    /**
     * Options are bit positions, not masks: option n is the bit 1 << n of options, so
     * OPTION_REGISTER, which is 2, stands for the value 4.
     */
    public static final int OPTION_USETLS = 0;
    public static final int OPTION_REGISTER = 2;

    public enum AccountStatus { DISABLED, OFFLINE, CONNECTING, ONLINE, UNAUTHORIZED }

    private final Jid jid;
    private String password;
    private byte[] avatar;
    private final Roster roster = new Roster(this);
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final Set<String> blocklist = new HashSet<>();
    private final AccountConfig config;
    private int options;
    /**
     * volatile because the connecting thread writes the status and other threads read it; they see
     * the newest value without locking.
     */
    private volatile AccountStatus status = AccountStatus.OFFLINE;

    public Account(Jid jid, String password) {
        this.jid = jid;
        this.password = password;
        // The config's server is the JID domain, so the account connects to the host named by its
        // own address.
        this.config = new AccountConfig(jid.getDomain());
    }

    public Jid getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The account's published picture, or null. */
    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    /** The connection's view of the server while the account is online, else null. */
    public AccountConfig getXmppConnection() {
        return status == AccountStatus.ONLINE ? config : null;
    }

    public Roster getRoster() {
        return roster;
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public boolean hasBookmarkFor(Jid conferenceJid) {
        for (Bookmark bookmark : bookmarks) {
            // Bookmarks are compared with the bare form of the argument, so a room address that
            // carries a resource still matches its bookmark.
            if (bookmark.getJid().equals(conferenceJid.toBareJid())) return true;
        }
        return false;
    }

    /** The addresses (users or whole domains) the server blocks for this account. */
    public Set<String> getBlocklist() {
        return blocklist;
    }

    public boolean isBlocked(String jidOrDomain) {
        // An exact string match: a blocked domain does not cover the users under it here.
        return blocklist.contains(jidOrDomain);
    }

    public AccountConfig getConfig() {
        return config;
    }

    public boolean isOptionSet(int option) {
        // Example: with options 5 (bits 0 and 2 set), isOptionSet(2) tests 5 & 4 and returns true,
        // while isOptionSet(1) tests 5 & 2 and returns false.
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option, boolean value) {
        // Sets or clears only that bit and leaves the others alone; setting a bit that is already
        // set changes nothing.
        options = value ? options | (1 << option) : options & ~(1 << option);
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }
}
