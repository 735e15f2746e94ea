/*
 * Null-argument check used by Optional.of.
 */
package util.optional;

public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // Fails fast with a bare NullPointerException.
            throw new NullPointerException();
        }
        return reference;
    }
}
