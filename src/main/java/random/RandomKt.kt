/*
 * Range checks and bit helpers used by RandomSource.
 */
package random

internal fun rangeEmptyMessage(from: Any, until: Any) = "Random range is empty: [$from, $until)."

/** Throws an [IllegalArgumentException] if [until] is less than or equal to [from]. */
internal fun checkRangeNonEmpty(from: Int, until: Int) {
    if (until <= from)
        throw IllegalArgumentException(rangeEmptyMessage(from, until))
}

/**
 * Index of the highest set bit: 8 has 28 leading zeros, giving 3, and zero gives -1.
 */
internal fun Int.log2(): Int  = 31 - Integer.numberOfLeadingZeros(this)

internal fun RandomSource.nextIntRangeContents(contents: IntRange): Int {
    if (contents.isEmpty())
        throw IllegalArgumentException("Cannot get random in empty range: $contents")

    // Maps the inclusive range onto nextIntRange's exclusive upper bound. When last is
    // Int.MAX_VALUE the range is shifted down by one and the result back up, and the full Int
    // range draws any raw Int.
    return when {
        contents.last < Int.MAX_VALUE ->
            nextIntRange(contents.first, contents.last + 1)
        contents.first > Int.MIN_VALUE ->
            nextIntRange(contents.first - 1, contents.last) + 1
        else ->
            nextRawInt()
    }
}

/**
 * Keeps the top bitCount bits. For bitCount 0 the mask is 0, so the result is 0.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)
