package model;

import jid.Jid;

/** A user the local database knows, with the friend status kept for it. */
public class ChatParticipant {
    private final Jid jid;
    private final String status;

    public ChatParticipant(Jid jid, String status) {
        this.jid = jid;
        this.status = status;
    }

    public Jid getJid() {
        return jid;
    }

    /** A blocked user's calls only leave a missed-call line. */
    public boolean isMuted() {
        return "2".equals(status);
    }
}
