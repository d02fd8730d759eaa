package sequences

/**
 * A sequence that can skip its first n elements without wrapping itself again.
 */
interface DroppableSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
}
