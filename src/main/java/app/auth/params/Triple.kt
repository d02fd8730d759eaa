package app.auth.params

import java.io.Serializable

/**
 * Represents a triad of values
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Triple exhibits value semantics, i.e. two triples are equal if all three components are equal.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @param C type of the third value.
 * @property first First value.
 * @property second Second value.
 * @property third Third value.
 */
data class Triple<out A, out B, out C>(
    val first: A,
    val second: B,
    val third: C,
) : Serializable {
    /**
     * Renders as (first, second, third), e.g. (1, 2, 3), without the data-class field names.
     */
    override fun toString(): String = "($first, $second, $third)"
}
