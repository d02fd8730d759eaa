/*
 * Holds the editable details of one movie entry (flags, text fields, two cover strings and a map
 * of relation lists) and makes independent copies of them through copy().
 */
package app.model

import java.io.Serializable

class MovieDetails : Serializable {
    /**
     * rank and index start at -1 until set.
     */
    var rank = -1
    var index = -1
    var name: String? = null
    var owned = false
    var watched = false
    var extra = false
    /** The disc comes with a digital copy. */
    var digitalCopy = false
    var format: String? = null
    var edition: String? = null
    var barcode: String? = null
    var region: String? = null
    var publisher: String? = null
    var distributor: String? = null
    var studio: String? = null
    var rating: String? = null
    var seen = false
    var locked = false
    var frontCover: StringHolder = StringHolder()
    var backCover: StringHolder = StringHolder()
    val relations = HashMap<Int, ArrayList<Int>>()

    /**
     * Returns a new instance with every field set from this one; the cover holders go through
     * their own copy() and each relations list is rebuilt.
     */
    fun copy(): MovieDetails {
        val details = MovieDetails()
        details.rank = rank
        details.index = index
        details.name = name
        details.owned = owned
        details.watched = watched
        details.extra = extra
        details.digitalCopy = digitalCopy
        details.format = format
        details.edition = edition
        details.barcode = barcode
        details.region = region
        details.publisher = publisher
        details.distributor = distributor
        details.studio = studio
        details.rating = rating
        details.seen = seen
        details.locked = locked
        details.frontCover = frontCover.copy()
        details.backCover = backCover.copy()
        details.relations.clear()
        // Copy every list so the copy does not share them with this instance
        for (entry in relations) {
            // Example: relations {3=[7, 9]} gives the copy its own [7, 9] list, so adding 11 to it
            // leaves this instance's list unchanged.
            details.relations[entry.key] = ArrayList()
            details.relations[entry.key]!!.addAll(entry.value)
        }
        return details
    }
}
