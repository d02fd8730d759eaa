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
    /** The disc itself is a box set. */
    var isBoxSet: Boolean = false
    /** The service lists the disc as a box set; kept apart from isBoxSet. */
    var isBoxSetOnServer: Boolean = false
    /** The box set this disc belongs to is in the collection too. */
    var parentInCollection: Boolean = false
    /** The service has confirmed the disc's box set. */
    var boxSetConfirmed: Boolean = false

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
        this.isBoxSet = item.isBoxSet
        this.isBoxSetOnServer = item.isBoxSetOnServer
        this.parentInCollection = item.parentInCollection
        this.boxSetConfirmed = item.boxSetConfirmed
    }

    val hasItems: Boolean
        get() = items.size > 0
}
