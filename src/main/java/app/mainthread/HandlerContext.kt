package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches coroutines to the thread of an Android Handler. The immediate form runs a block at
 * once when it is already on that thread.
 */
class HandlerContext private constructor(
    private val handler: Handler,
    private val invokeImmediately: Boolean
) : HandlerDispatcherBase() {

    constructor(handler: Handler) : this(handler, false)

    override val immediate: MainCoroutineDispatcher =
        if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun toString(): String = "HandlerContext(" + handler + (if (invokeImmediately) ", immediate)" else ")")
}
