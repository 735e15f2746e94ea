/*
 * Generic callback: onUpdate receives an int status with a result, and onSuccess receives a result
 * alone.
 */
package account;

public interface ResultCallback<T> {
	void onUpdate(int status, T result);
	void onSuccess(T result);
}
