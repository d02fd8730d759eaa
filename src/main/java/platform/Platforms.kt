package platform

import app.random.ThreadLocalRandomSource
import random.RandomSource

/**
 * The implementations this platform (the JVM) provides.
 */
object Platforms {
    val current: Platforms get() = this

    /** The default random source: one backed by ThreadLocalRandom. */
    fun defaultRandom(): RandomSource = ThreadLocalRandomSource()
}
