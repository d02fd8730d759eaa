package sequences

/**
 * Creates a sequence that returns all elements from this iterator. The sequence is constrained to be iterated only once.
 */
public fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()


/**
 * Returns a sequence which can iterate elements on this sequence only once.
 * Iterating it a second time throws an `IllegalStateException`.
 */
public fun <T> Sequence<T>.constrainOnce(): Sequence<T> = when (this) {
    is OnceSequence<T> -> this
    else -> OnceSequence(this)
}
