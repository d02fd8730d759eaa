/*
 * Hands out the wrapped sequence's iterator only once. The atomic getAndSet clears the reference,
 * so any later call, even one racing from another thread, gets IllegalStateException.
 */
package sequences

import java.util.concurrent.atomic.AtomicReference

class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequence: AtomicReference<Sequence<T>?> = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        val sequence = sequence.getAndSet(null)
        if (sequence == null)
            throw IllegalStateException("This sequence can be consumed only once.")

        return sequence.iterator()
    }
}
