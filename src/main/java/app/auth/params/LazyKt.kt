/*
 * Creates a lazy value whose initializer runs once, under a lock.
 */
package app.auth.params

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
