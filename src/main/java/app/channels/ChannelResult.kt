package app.channels

/**
 * A discriminated union of a channel operation result.
 * It holds either a successful value of type [T], a [Failed] result,
 * or a [Closed] result in which case the [close cause][Closed.cause] exception is provided.
 *
 * @param T the type of the element that was tried to be sent or retrieved from this channel.
 * @property holder an internal representation of the result state, either a [Failed]
 * if unsuccessful, a [Closed] if closed, or the result of type [T] if successful.
 */
@JvmInline
value class ChannelResult<out T> @PublishedApi internal constructor(
    @PublishedApi internal val holder: Any?,
) {
    internal companion object {
        fun <E> success(value: E): ChannelResult<E> = ChannelResult(value)

        fun <E> closed(cause: Throwable?): ChannelResult<E> = ChannelResult(Closed(cause))

        /**
         * Failed has no equals override, so failure() always returns this one shared instance.
         * Every failure result then compares equal by identity, and no new object is allocated.
         */
        private val failedInstance = Failed()

        fun <E> failure(): ChannelResult<E> = ChannelResult(failedInstance)
    }

    /**
     * Indicates a failed result of a channel operation.
     */
    internal open class Failed {
        override fun toString(): String = "Failed"
    }

    /**
     * Indicates a closed result of a channel operation, with a corresponding [close cause][cause].
     */
    internal class Closed(
        @JvmField
        val cause: Throwable?,
    ) : Failed() {
        /**
         * Two closed results are equal when their causes are equal; a null cause hashes to 0.
         */
        override fun equals(other: Any?): Boolean = other is Closed && cause == other.cause
        override fun hashCode(): Int = cause.hashCode()
        override fun toString(): String = "Closed($cause)"
    }
}
