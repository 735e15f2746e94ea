/*
 * The non-empty case of Optional: it holds one reference, and equality and hashing delegate to it.
 */
package util.optional;

final class Present<T> extends Optional<T> {
    private final T reference;
    private static final long serialVersionUID = 0L;

    Present(T reference) {
        this.reference = reference;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public T get() {
        return this.reference;
    }

    @Override
    public boolean equals(Object object) {
        // Two Presents are equal when their references are equal; any other object, including an
        // Absent, is unequal.
        if (object instanceof Present) {
            Present<?> other = (Present<?>) object;
            // Both factories in Optional pass a non-null reference, which equals and hashCode
            // dereference.
            return this.reference.equals(other.reference);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A fixed offset is added to the reference's hash, so equal Presents hash alike.
        return 1502476572 + this.reference.hashCode();
    }

    @Override
    public String toString() {
        return "Optional.of(" + this.reference + ")";
    }
}
