package app.init;

import android.content.Context;

public final class Startup {
  private static InitState state = new InitState();

  /**
   * Initializes the bundled components once, using the application context.
   *
   * @param context Context.
   */
  public static void initialize(Context context) {
    // Only the application context is kept, so a short-lived caller context never reaches the
    // shared components.
    state.startUp(context.getApplicationContext());
  }

  public static boolean isInitialized() {
    return state.isInitialized();
  }
}
