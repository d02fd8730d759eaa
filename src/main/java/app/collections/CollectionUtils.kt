package app.collections

/**
 * Small list helpers: lists built from values or arrays, and the last element of a list.
 */
object CollectionUtils {

    @JvmStatic
    fun <T> asList(vararg items: T): ArrayList<T> = arrayListOf(*items)

    @JvmStatic
    @JvmName("asListOfArray")
    fun <T> asList(items: Array<T>): ArrayList<T> = arrayListOf(*items)

    @JvmStatic
    fun <T> toArrayList(vararg items: T): ArrayList<T> = arrayListOf(*items)

    /** The last element; throws NoSuchElementException on an empty list. */
    @JvmStatic
    fun <T> last(items: List<T>): T = if (items.isEmpty()) throw NoSuchElementException() else items[items.size - 1]
}
