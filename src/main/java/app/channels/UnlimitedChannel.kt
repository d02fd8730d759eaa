/*
 * Wraps the base channel's offer in a loop: a retry answer is handed to takeWaiter, and the offer
 * repeats until it gets a success, failure or closed result. Two final properties report the
 * buffer as both always full and always empty.
 */
package app.channels

/**
 * Channel that reports its buffer as always full and always empty;
 * offers are retried through [takeWaiter].
 */
internal open class UnlimitedChannel<E>(onUndeliveredElement: OnUndeliveredElement<E>?) : AbstractChannel<E>(onUndeliveredElement) {
    /**
     * Retries while the base implementation returns [ChannelSymbols.retrySymbol].
     */
    override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === ChannelSymbols.successSymbol -> return result
                result === ChannelSymbols.failedSymbol -> return ChannelSymbols.failedSymbol
                // A null from takeWaiter ends the offer as failed, and a closed result is passed
                // out; any other value loops back and offers again.
                result === ChannelSymbols.retrySymbol -> {
                    val sendResult = takeWaiter(element)
                    if (sendResult == null) return ChannelSymbols.failedSymbol
                    else if (sendResult is ClosedResult<*>) return sendResult
                }
                result is ClosedResult<*> -> return result
                else -> throw IllegalStateException("Invalid offerInternal result $result")
            }
        }
    }

    final override val isBufferAlwaysFull: Boolean
        get() = true
    final override val isBufferAlwaysEmpty: Boolean
        get() = true
}
