package connection;

/** How an account reaches its XMPP server. */
public class AccountConfig {
    private final String server;

    public AccountConfig(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }
}
