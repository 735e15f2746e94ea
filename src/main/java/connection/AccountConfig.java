/*
 * Describes how an account reaches its server. The host name is fixed at construction, and one
 * Features object, made with the config and changed in place, records whether the server supports
 * blocking and avatars.
 */
package connection;

/** How an account reaches its XMPP server. */
public class AccountConfig {
    /** What the server supports, as its service discovery answered. */
    public static class Features {
        private boolean blocking;
        private boolean avatars;

        public boolean blocking() {
            return blocking;
        }

        public void setBlocking(boolean blocking) {
            this.blocking = blocking;
        }

        public boolean supportsAvatars() {
            return avatars;
        }

        public void setAvatars(boolean avatars) {
            this.avatars = avatars;
        }
    }

    private final String server;
    /**
     * Both flags start false and stay false until a login checks the server and calls the setters.
     * The object is never replaced, so callers holding it see those later changes.
     */
    private final Features features = new Features();

    public AccountConfig(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public Features getFeatures() {
        return features;
    }
}
