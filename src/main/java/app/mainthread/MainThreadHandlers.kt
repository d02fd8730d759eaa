/*
 * Builds Android Handlers, optionally asynchronous ones whose messages are not held back by sync
 * barriers, and exposes one main-looper dispatcher built on such a handler. createHandler uses
 * reflection on both async paths: the createAsync factory on API 28 and later, and the hidden
 * three-argument constructor before that. If that hidden constructor is missing, it falls back to
 * a plain Handler.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHandlers {
    @JvmField
    val mainDispatcher: HandlerDispatcherBase? =
        try {
            HandlerContext(createHandler(Looper.getMainLooper(), true))
        } catch (e: Throwable) {
            null
        }

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    @Suppress("DEPRECATION")
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                // The static factory is looked up reflectively and invoked with a null receiver.
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                method.invoke(null, looper) as Handler
            } else {
                try {
                    // The third argument marks the handler async; java.lang.Boolean.TYPE selects
                    // the primitive boolean parameter.
                    val constructor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                    constructor.newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    // Hidden constructor absent. Fall back to non-async constructor.
                    Handler(looper)
                }

            }
        } else {
            Handler(looper)
        }
    }
}
