/*
 * A value holder that either carries one non-null reference (Present) or nothing (Absent).
 */
package util.optional;

import java.io.Serializable;

public abstract class Optional<T> implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * The package-private constructor keeps subclasses within this package.
     */
    Optional() {
    }

    public abstract boolean isPresent();

    public abstract T get();

    public static <T> Optional<T> absent() {
        // Every call returns the one shared Absent.INSTANCE, cast to the caller's type.
        return (Optional<T>) Absent.INSTANCE;
    }

    public static <T> Optional<T> fromNullable(T nullableReference) {
        // Null maps to absent() rather than to a Present, so a Present made here never holds null.
        return nullableReference == null ? absent() : new Present<>(nullableReference);
    }

    public static <T> Optional<T> of(T reference) {
        return new Present<>(Preconditions.checkNotNull(reference));
    }
}
