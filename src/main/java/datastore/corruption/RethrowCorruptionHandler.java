package datastore.corruption;

import androidx.datastore.core.CorruptionException;

import async.ResultCallback;

import datastore.CorruptionCallback;

/**
 * Rethrows the corruption exception instead of recovering, so the failure reaches whoever
 * triggered the read or write.
 */
public final class RethrowCorruptionHandler<T> implements CorruptionCallback<T> {
    @Override
    public Object handleCorruption(CorruptionException exception, ResultCallback<? super T> completion) {
        // CorruptionException is checked and the interface does not declare it, so rethrow it unchecked
        throw RethrowCorruptionHandler.<RuntimeException>sneakyThrow(exception);
    }

    /**
     * E is inferred as RuntimeException at the call site, so the compiler asks for no throws
     * clause. Erasure turns the cast into a no-op, and the original exception is thrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
