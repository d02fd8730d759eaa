package exceptions

/**
 * How an exception thrown while another one is being handled is kept. The base keeps only the
 * first; subclasses record the second on it.
 */
open class ExceptionStrategyBase {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
    }
}
