package config;

/** App-wide state of the sign-in flow. */
public final class AppConfig {
    public static int loginState;
    public static AppConfig instance;
}
