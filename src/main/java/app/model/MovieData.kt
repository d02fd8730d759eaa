package app.model

import java.io.Serializable

/**
 * copyFrom makes this instance a deep copy of another, including its disc list.
 */
class MovieData : Serializable {
    var title: String? = null
    var owned: Boolean = false
    val items: ArrayList<Disc> = ArrayList()
    var seen: Boolean = false
    var favorite: Boolean = false
    var hidden: Boolean = false

    fun copyFrom(item: MovieData) {
        this.title = item.title
        this.owned = item.owned
        // Replaces the discs rather than merging them, so no entry of the old list survives.
        this.items.clear()
        for (f in item.items) {
            // Each disc is a new Disc object, so later edits to one movie's discs do not reach the
            // other's.
            val w = Disc(f.idOnServer)
            w.copyFrom(f)
            this.items.add(w)
        }
        this.seen = item.seen
        this.favorite = item.favorite
        this.hidden = item.hidden
    }

    val hasItems: Boolean
        get() = items.size > 0
}
