/*
 * Sealed base for main-thread coroutine dispatchers; subclasses must share this module and
 * package.
 */
package app.mainthread

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class HandlerDispatcherBase : MainCoroutineDispatcher()
