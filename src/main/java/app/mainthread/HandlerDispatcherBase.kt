package app.mainthread

import ia.u1_2

/**
 * Sealed: subclasses must live in this package and module.
 */
sealed class HandlerDispatcherBase : u1_2()
