/*
 * Describes one storage directory; locations are ordered by path alone, with a null one treated as
 * empty.
 */
package app.database

class StorageLocation : Comparable<StorageLocation?> {

    var writable = false
    var nameResId = -1
    var path: String = ""

    override fun compareTo(other: StorageLocation?): Int {
        return path.compareTo(other?.path ?: "")
    }
}
