package app.random

import random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Implementation of [RandomBase] backed by [ThreadLocalRandom].
 *
 * This instance is thread-safe and can be shared between multiple threads.
 */
public class ThreadLocalRandomSource : RandomBase() {

    /**
     * ThreadLocalRandom throws IllegalArgumentException unless from < until.
     */
    override fun nextIntRange(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    /**
     * Returns the calling thread's instance; keep it on that thread instead of storing it.
     */
    override val impl: Random get() = ThreadLocalRandom.current()
}
