/*
 * Comparator swapping the operands of compareTo, with NaturalOrder as its reversed form.
 */
package app.sorting

internal object ReverseNaturalOrder : Comparator<Comparable<Any>> {

    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return NaturalOrder
    }
}
