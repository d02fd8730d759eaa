/*
 * Provides three stateless singletons: an empty set, an empty list and the one iterator both of
 * them return. Every read answers as an empty collection would, and every mutator throws
 * UnsupportedOperationException, even when the call would change nothing. Each object is
 * Serializable, and its readResolve makes deserialization hand back the existing instance.
 */
package app.collections

import kotlin.jvm.internal.markers.KMappedMarker as ReadOnlyCollectionMarker
import java.io.Serializable

/** The empty read-only set that ReadOnlyEmptyMap hands out for its keys and entries. */
internal object EmptySetSingleton : MutableSet<Nothing>, Serializable, ReadOnlyCollectionMarker {
    private const val serialVersionUID: Long = 3406603774387020532

    /**
     * Deserialization returns the existing object, so identity checks against EmptySetSingleton
     * still hold after a round trip.
     */
    private fun readResolve(): Any = EmptySetSingleton

    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun contains(element: Nothing): Boolean = false
    /**
     * True only when the argument is empty too: containsAll(emptyList()) is true, while any
     * non-empty argument gives false.
     */
    override fun containsAll(elements: Collection<Nothing>): Boolean = elements.isEmpty()
    override fun iterator(): MutableIterator<Nothing> = EmptyIterator
    /**
     * Any empty Set counts as equal, such as an empty HashSet, which keeps the Set contract;
     * hashCode 0 is the sum of the hashes of no elements.
     */
    override fun equals(other: Any?): Boolean = other is Set<*> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "[]"

    /**
     * These throw even when nothing would change, such as clear() or removeAll(emptyList()) on
     * this already empty set.
     */
    override fun add(element: Nothing): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun addAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun clear() = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun remove(element: Nothing): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun removeAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun retainAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
}

/** The empty read-only list that ReadOnlyEmptyMap hands out for its values. */
internal object EmptyListSingleton : MutableList<Nothing>, RandomAccess, Serializable, ReadOnlyCollectionMarker {
    private const val serialVersionUID: Long = -7390468764508069838L

    private fun readResolve(): Any = EmptyListSingleton

    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun contains(element: Nothing): Boolean = false
    override fun containsAll(elements: Collection<Nothing>): Boolean = elements.isEmpty()
    /**
     * No index is valid, so this throws for 0 as well.
     */
    override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list doesn't contain element at index $index.")
    override fun indexOf(element: Nothing): Int = -1
    override fun lastIndexOf(element: Nothing): Int = -1
    override fun iterator(): MutableIterator<Nothing> = EmptyIterator
    override fun listIterator(): MutableListIterator<Nothing> = EmptyIterator
    /**
     * Position 0 is the only valid start on an empty list, and it gives the shared iterator; any
     * other index throws.
     */
    override fun listIterator(index: Int): MutableListIterator<Nothing> {
        if (index != 0) throw IndexOutOfBoundsException("Index: $index")
        return EmptyIterator
    }
    /**
     * Only the range (0, 0) is valid, and it returns this list itself rather than a new empty one.
     */
    override fun subList(fromIndex: Int, toIndex: Int): MutableList<Nothing> {
        if (fromIndex == 0 && toIndex == 0) return this
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex")
    }
    override fun equals(other: Any?): Boolean = other is List<*> && other.isEmpty()
    /**
     * A List hash starts at 1 and is folded once per element, so an empty list hashes to 1, unlike
     * the empty set's 0.
     */
    override fun hashCode(): Int = 1
    override fun toString(): String = "[]"

    override fun add(element: Nothing): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun add(index: Int, element: Nothing) = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun addAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun addAll(index: Int, elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun clear() = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun remove(element: Nothing): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun removeAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun removeAt(index: Int): Nothing = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun retainAll(elements: Collection<Nothing>): Boolean = throw UnsupportedOperationException("Operation is not supported for read-only collection")
    override fun set(index: Int, element: Nothing): Nothing = throw UnsupportedOperationException("Operation is not supported for read-only collection")
}

/**
 * The iterator stands before the first position of an empty sequence: nextIndex is 0 and
 * previousIndex is -1. Both directions throw NoSuchElementException, and add, remove and set throw
 * UnsupportedOperationException with no message.
 */
internal object EmptyIterator : MutableListIterator<Nothing> {
    override fun hasNext(): Boolean = false
    override fun hasPrevious(): Boolean = false
    override fun nextIndex(): Int = 0
    override fun previousIndex(): Int = -1
    override fun next(): Nothing = throw NoSuchElementException()
    override fun previous(): Nothing = throw NoSuchElementException()
    override fun add(element: Nothing) = throw UnsupportedOperationException()
    override fun remove() = throw UnsupportedOperationException()
    override fun set(element: Nothing) = throw UnsupportedOperationException()
}
