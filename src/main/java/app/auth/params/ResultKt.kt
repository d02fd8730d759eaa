/*
 * Builds the Failure wrapper and rethrows its exception when unwrapping.
 */
package app.auth.params

@PublishedApi
internal fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

@PublishedApi
internal fun Any?.throwOnFailure() {
    if (this is Result.Failure) throw exception
}
