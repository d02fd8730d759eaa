package random

import java.util.Random

/**
 * A RandomSource that draws every value from a java.util.Random, impl.
 */
abstract class RandomBase : RandomSource() {

    abstract val impl: Random

    override fun nextBits(bitCount: Int): Int = impl.nextInt().takeUpperBits(bitCount)

    override fun nextRawInt(): Int = impl.nextInt()

    override fun nextInt(until: Int): Int = impl.nextInt(until)
}
