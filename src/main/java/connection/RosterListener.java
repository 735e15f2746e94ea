package connection;

/** Told when an account's roster changes. */
public interface RosterListener {
    /** What changed: the account whose roster it is. */
    class RosterUpdate {
        public final entities.Account account;

        public RosterUpdate(entities.Account account) {
            this.account = account;
        }
    }

    void onRosterUpdate(RosterUpdate update);
}
