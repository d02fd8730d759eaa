/*
 * Computes a value once, on first access, using double-checked locking and caching it in a
 * volatile field that starts at a not-yet-computed sentinel. When serialized, it is replaced by an
 * InitializedLazy holding the computed value.
 */
package app.auth.params

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile
    private var cachedValue: Any? = UninitializedValue
    private val lock = lock ?: this

    override val value: T
        get() {
            // The fast path reads the volatile field without locking, so only the first callers
            // reach the lock.
            val _v1 = cachedValue
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // Checked again under the lock because another thread may have finished
                // initializing in the meantime.
                val _v2 = cachedValue
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    // Dropping the initializer releases what it captured; if it threw instead,
                    // nothing is cached and the next access runs it again.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UninitializedValue

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    private fun writeReplace(): Any = InitializedLazy(value)
}

/**
 * Marks a lazy value that has not been computed yet.
 */
internal object UninitializedValue

/**
 * A lazy value that is already known; a SynchronizedLazyImpl is serialized as one of these.
 */
internal class InitializedLazy<out T>(override val value: T) : Lazy<T>, Serializable {

    override fun isInitialized(): Boolean = true

    override fun toString(): String = value.toString()
}
