package roster;

/** The result an account's roster or profile change reports: the address it concerns. */
public class RosterEntry {
    public final String jid;

    public RosterEntry(String jid) {
        this.jid = jid;
    }
}
