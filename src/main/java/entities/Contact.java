package entities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jid.Jid;

/** A user as an account sees it: roster state from the XMPP server, profile from the user lists. */
public class Contact implements ContactItem {
    /** Where the user stands in a list read from the users database. */
    public static class Info {
        public long sortKey;
    }

    /** We let the user see our presence before being asked (set when we ask for theirs). */
    public static final int OPTION_PREEMPTIVE_GRANT = 3;
    /** The user asked to see our presence and waits for the answer. */
    public static final int OPTION_PENDING_SUBSCRIPTION_REQUEST = 5;

    public final Info info = new Info();
    private final Account account;
    private final Jid jid;
    private final Presences presences = new Presences();
    private final Set<String> fingerprints = new HashSet<>();
    private final List<Entry> entries = new ArrayList<>();
    private int options;
    private boolean blocked;
    private String name;
    private String avatarUrl;
    private String fbId;
    private String countryCode;
    private String countryName;
    private String gender;
    private boolean inRoster;
    private boolean friend;
    private boolean requested;

    public Contact(Jid jid) {
        this(null, jid);
    }

    public Contact(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public Jid getJid() {
        return jid;
    }

    @Override
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) return name;
        return jid.getLocalpart() != null ? jid.getLocalpart() : jid.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name the server's roster gives the user. */
    public void setServerName(String name) {
        this.name = name;
    }

    public boolean isSelf() {
        return account != null && account.getJid().toBareJid().equals(jid);
    }

    public boolean showInRoster() {
        return inRoster;
    }

    public boolean getOption(int option) {
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option) {
        options |= 1 << option;
    }

    public void resetOption(int option) {
        options &= ~(1 << option);
    }

    /** Returns whether the fingerprint was new. */
    public boolean addFingerprint(String fingerprint) {
        return fingerprint != null && fingerprints.add(fingerprint);
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** Whether the name or address holds the text; no text matches everyone. */
    public boolean match(String needle) {
        if (needle == null || needle.isEmpty()) return true;
        String n = needle.toLowerCase();
        return getDisplayName().toLowerCase().contains(n) || jid.toString().toLowerCase().contains(n);
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    public Presences getPresences() {
        return presences;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isInRoster() {
        return inRoster;
    }

    /** Both sides are subscribed to each other's presence. */
    public boolean isFriend() {
        return friend;
    }

    /** This account asked for the user's presence and waits for the answer. */
    public boolean isRequested() {
        return requested;
    }

    /** The roster state the server reports for this user. */
    public void setRosterState(boolean inRoster, boolean friend, boolean requested) {
        this.inRoster = inRoster;
        this.friend = friend;
        this.requested = requested;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && jid != null && jid.equals(((Contact) o).jid);
    }

    @Override
    public int hashCode() {
        return jid == null ? 0 : jid.hashCode();
    }
}
