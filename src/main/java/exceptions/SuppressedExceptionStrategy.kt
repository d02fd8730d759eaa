/*
 * Records a second exception by adding it to the cause's suppressed list.
 */
package exceptions

open class SuppressedExceptionStrategy : ExceptionStrategyBase(){

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
