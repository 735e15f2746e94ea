package app.init;

public final class StringHelper {
  /**
   * Both strings go straight to TextCodec, and its result is returned unchanged.
   */
  public static String transform(final String message, final String data) {
    return TextCodec.transform(message, data);
  }
}
