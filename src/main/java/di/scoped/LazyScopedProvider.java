/*
 * Wraps a Provider so that the first value it produces is stored and returned by later get calls.
 * get reads the stored value without a lock. Only while the sentinel is still present does it
 * lock, re-check and call the delegate. The delegate reference is then cleared, and checkReentrant
 * rejects a recursive call that produced a different object.
 */
package di.scoped;

import javax.inject.Provider;

public final class LazyScopedProvider implements Provider {
    /**
     * Sentinel that no delegate result can equal, so a null result still counts as stored.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private LazyScopedProvider(Provider provider) {
        this.delegate = provider;
    }

    public static Provider of(Provider provider) {
        Preconditions.checkNotNull(provider);
        // A provider that is already wrapped is returned as is, which avoids a second layer of
        // caching.
        return provider instanceof LazyScopedProvider ? provider : new LazyScopedProvider(provider);
    }

    /**
     * If the delegate's get re-entered this provider and stored a value, the outer result must be
     * that same object. Example: when current is the sentinel, result is returned; when current is
     * A and result is B, it throws.
     */
    public static Object checkReentrant(Object current, Object result) {
        if (current == UNINITIALIZED) {
            return result;
        }
        if (current == result) {
            return result;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + current + " & " + result + ". This is likely due to a circular dependency.");
    }

    @Override
    public Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Re-read under the lock because another thread may have stored a value between
                // the first read and taking the lock.
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    this.instance = checkReentrant(this.instance, result);
                    // Dropped once a value is stored, since the delegate is not called again.
                    this.delegate = null;
                }
            }
        }
        return result;
    }
}
