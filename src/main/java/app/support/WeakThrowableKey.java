package app.support;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak key for ThrowableCache: two keys are equal when they refer to the same throwable object
 * (identity, not Throwable.equals), and the hash is the throwable's identity hash, so a key keeps
 * its hash after the throwable is collected.
 */
final class WeakThrowableKey extends WeakReference<Throwable> {
    private final int hash;

    WeakThrowableKey(Throwable referent, ReferenceQueue<Throwable> queue) {
        super(referent, queue);
        if (referent == null) {
            throw new NullPointerException("The referent cannot be null");
        }
        this.hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        WeakThrowableKey other = (WeakThrowableKey) obj;
        return this.hash == other.hash && this.get() == other.get();
    }
}
