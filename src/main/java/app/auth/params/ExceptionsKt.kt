/*
 * Adds a suppressed exception unless it is the receiver itself.
 */
package app.auth.params

internal fun Throwable.addSuppressed(exception: Throwable) {
    if (this !== exception) {
        @Suppress("INVISIBLE_MEMBER")
        (this as java.lang.Throwable).addSuppressed(exception)
    }
}
