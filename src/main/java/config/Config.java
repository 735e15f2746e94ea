package config;

/** Build-time settings of the XMPP side. */
public final class Config {
    /** The one server all accounts live on, when the build fixes it; null lets accounts name their own. */
    public static String DOMAIN = null;

    private Config() {
    }
}
