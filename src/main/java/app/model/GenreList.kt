package app.model

import java.io.Serializable

/**
 * The genre names of an item, in the order the service gives them.
 */
class GenreList : Serializable {
    val names = ArrayList<String>()

    /** The names joined by ", ", as the details screen shows them. */
    override fun toString(): String = names.joinToString(", ") { it.trim() }

    fun clear() {
        names.clear()
    }

    /**
     * The names as a list of quoted SQL string literals ("'Drama', 'Crime'"), with each single
     * quote doubled, for the IN (...) lists the item writers build.
     */
    fun quotedNames(): String {
        return names.joinToString(", ") { "'" + it.replace("'", "''") + "'" }
    }
}
