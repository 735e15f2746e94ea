package config;

/** App-wide state of the sign-in flow. */
public final class AppConfig2 {
    public static int loginState;
    public static AppConfig2 instance;
}
