/*
 * A coroutine context element that carries a Throwable and is found in a context through its
 * companion Key.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

class ThrowableContext(@JvmField val throwable: Throwable): CoroutineContext.Element {
    companion object Key: CoroutineContext.Key<ThrowableContext>

    override val key: CoroutineContext.Key<*> = Key
}
