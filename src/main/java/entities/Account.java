package entities;

import connection.AccountConfig;
import jid.Jid;

/** An XMPP account: its address, password, options and roster. */
public class Account {
    public static final int OPTION_USETLS = 0;
    public static final int OPTION_REGISTER = 2;

    public enum AccountStatus { DISABLED, OFFLINE, CONNECTING, ONLINE, UNAUTHORIZED }

    private final Jid jid;
    private final String password;
    private final Roster roster = new Roster();
    private final AccountConfig config;
    private int options;
    private volatile AccountStatus status = AccountStatus.OFFLINE;

    public Account(Jid jid, String password) {
        this.jid = jid;
        this.password = password;
        this.config = new AccountConfig(jid.getDomain());
    }

    public Jid getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }

    public Roster getRoster() {
        return roster;
    }

    public AccountConfig getConfig() {
        return config;
    }

    public boolean isOptionSet(int option) {
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option, boolean value) {
        options = value ? options | (1 << option) : options & ~(1 << option);
    }

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }
}
