/*
 * Implements CorruptionCallback without overriding any method, leaving the interface's behaviour
 * unchanged.
 */
package datastore.corruption;

import datastore.CorruptionCallback;

public final class EmptyCorruptionHandler<T> implements CorruptionCallback<T> {
}
