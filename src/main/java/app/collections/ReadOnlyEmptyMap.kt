/*
 * A single shared map that is always empty and fits MutableMap signatures but behaves as
 * read-only. Lookups find nothing, size is zero, the views are shared empty singletons, and every
 * mutator throws UnsupportedOperationException. Deserialization resolves back to this same object.
 */
package app.collections

import kotlin.jvm.internal.markers.KMappedMarker as ReadOnlyCollectionMarker
import java.io.Serializable

/** An empty read-only map that doesn't contain entries. */
internal object ReadOnlyEmptyMap : MutableMap<Any?, Void>, Serializable, ReadOnlyCollectionMarker {
    private const val serialVersionUID: Long = 8246714829545688274

    private fun readResolve(): Any = ReadOnlyEmptyMap // instances on deserialization must be ReadOnlyEmptyMap

    override operator fun get(key: Any?): Void? = null


    override val size: Int get() = 0

    /**
     * The views reuse the shared empty set and list singletons through unchecked casts; the
     * element types never matter because nothing is ever stored here.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<Any?, Void>> get() = EmptySetSingleton as MutableSet<MutableMap.MutableEntry<Any?, Void>>
    override val keys: MutableSet<Any?> get() = EmptySetSingleton as MutableSet<Any?>
    override val values: MutableCollection<Void> get() = EmptyListSingleton as MutableCollection<Void>

    override fun containsKey(key: Any?): Boolean = false

    override fun containsValue(value: Void): Boolean = false

    /**
     * Equal to any empty Map, such as an empty HashMap, which agrees with hashCode returning 0,
     * the sum over no entries.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()

    override fun hashCode(): Int = 0

    override fun isEmpty(): Boolean = true

    override fun toString(): String = "{}"

    /**
     * Mutators throw even when the call would leave the map unchanged, so callers can never treat
     * this object as writable.
     */
    override fun put(key: Any?, value: Void): Void? {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun putAll(from: Map<out Any?, Void>) {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }



    override fun clear() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun remove(key: Any?): Void? {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
