/*
 * Wraps either a success value stored as it is or a Failure holding a Throwable, so success and
 * failure differ only by whether value is a Failure.
 */
package app.auth.params

import java.io.Serializable

inline class Result<out T>(
    @PublishedApi
    internal val value: Any?
) : Serializable {
    companion object

    val isSuccess: Boolean get() = value !is Result.Failure
    val isFailure: Boolean get() = value is Result.Failure

    fun exceptionOrNull(): Throwable? =
        when (value) {
            is Result.Failure -> value.exception
            else -> null
        }

    @PublishedApi
    internal class Failure(
        @JvmField
        val exception: Throwable,
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(other: Any?): Boolean = other is Result.Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
