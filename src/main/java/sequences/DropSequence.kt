/*
 * Lazily skips the first count elements of the wrapped sequence. Chained drop calls add their
 * counts into one wrapper instead of nesting. Each iterator keeps its own counter and does the
 * skipping only on its first hasNext or next.
 */
package sequences

class DropSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DroppableSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): Sequence<T> {
        // For example, count 3 followed by drop(2) gives one DropSequence over the same source
        // with count 5.
        val newCount = count + n
        // On overflow, wrap this sequence instead of merging the counts
        return if (newCount < 0)
            DropSequence(this, n)
        else
            DropSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        var left = count

        private fun drop() {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
        }

        override fun hasNext(): Boolean {
            drop()
            return iterator.hasNext()
        }

        override fun next(): T {
            drop()
            return iterator.next()
        }
    }

}
