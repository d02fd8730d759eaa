/*
 * Abstract integer source whose range method is built on nextBits and nextRawInt. The companion
 * Default forwards every call to the platform's generator and serializes as a marker object that
 * reads back as Default.
 */
package random

import java.io.Serializable
import platform.Platforms

abstract class RandomSource {

    open fun nextIntRange(from: Int, until: Int): Int {
        checkRangeNonEmpty(from, until)
        val n = until - from
        // n goes non-positive when until - from overflows. Int.MIN_VALUE is excluded here because
        // it stands for exactly 2^31, which is handled as a power of two.
        if (n <= 0 && n != Int.MIN_VALUE) {
            // The span does not fit in an Int: draw raw values until one lands in the range
            while (true) {
                val rnd = nextRawInt()
                if (rnd in from until until) return rnd
            }
        }
        val rnd: Int
        // n and -n isolates the lowest set bit, which equals n only for powers of two; for
        // example, n = 8 uses nextBits(3).
        if ((n and -n) == n) {
            // Power of two: take the needed bits directly
            rnd = nextBits(n.log2())
        } else {
            var bits: Int
            var v: Int
            do {
                // Dropping the sign bit gives a value from 0 up to but not including 2^31.
                bits = nextRawInt().ushr(1)
                v = bits % n
            } while (bits - v + (n - 1) < 0)
            rnd = v
        }
        return from + rnd
    }

    abstract fun nextBits(bitCount: Int): Int

    abstract fun nextRawInt(): Int

    abstract fun nextInt(until: Int): Int

    companion object Default : RandomSource(), Serializable {
        private val platformImpl: RandomSource = Platforms.current.defaultRandom()

        /**
         * Serialization writes the marker object instead of this companion. Its readResolve
         * returns Default, so deserializing gives back the same instance.
         */
        private fun writeReplace(): Any = SerializedRandomDefault

        override fun nextBits(bitCount: Int): Int = platformImpl.nextBits(bitCount)

        override fun nextRawInt(): Int = platformImpl.nextRawInt()

        override fun nextInt(until: Int): Int = platformImpl.nextInt(until)

        override fun nextIntRange(from: Int, until: Int): Int = platformImpl.nextIntRange(from, until)

        private object SerializedRandomDefault : Serializable {
            private const val serialVersionUID = 0L
            private fun readResolve(): Any = Default
        }
    }

}
