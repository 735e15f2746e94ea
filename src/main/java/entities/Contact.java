package entities;

import jid.Jid;

/** A user as an account sees it: roster state from the XMPP server, profile from the user lists. */
public class Contact implements ContactItem {
    /** Where the user stands in a list read from the users database. */
    public static class Info {
        public long sortKey;
    }

    public final Info info = new Info();
    private final Jid jid;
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
        this.jid = jid;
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
