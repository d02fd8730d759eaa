/*
 * Comparator using each value's own compareTo, with ReverseNaturalOrder as its reversed form.
 */
package app.sorting

internal object NaturalOrder : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return ReverseNaturalOrder
    }
}
