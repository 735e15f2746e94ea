package app.init;

public final class Constants {

  /**
   * Declared as a boxed Boolean, so it is unboxed wherever a plain boolean is expected.
   */
  public static final Boolean DISABLED = false;
}
