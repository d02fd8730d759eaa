package sequences

/**
 * A sequence which returns the results of applying the given [transformer] function to the values
 * in the underlying [sequence]
 */
public class TransformingSequence<T, R> constructor(private val sequence: Sequence<T>,
                                                    private val transformer: (T) -> R) : Sequence<R> {


    /**
     * transformer runs once per next call, and never in hasNext, so nothing is computed ahead.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): R = transformer(iterator.next())
    }

}
