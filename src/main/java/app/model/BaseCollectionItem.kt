/*
 * Holds the state shared by collection entries: display text, rating, credits, personal data,
 * genres, file info and flags, keyed by a server id and a media type set at construction.
 * Subclasses supply serialize and deserialize, which each take a list of columns. databaseValue
 * picks that list from the media type, and serializeField and getField wrap one column in a
 * one-element list. copyFrom copies all fields but idOnServer and itemType from another item.
 */
package app.model

import java.io.Serializable

abstract class BaseCollectionItem protected constructor(val idOnServer: String, val itemType: MediaType2) : Serializable {
    /**
     * -1 is the unset value for position and count.
     */
    var position = -1
    var title: String? = null
    var sortTitle: String? = null
    var tagline: String? = null
    var count = -1
    var description: String? = null
    var rating = -1.0
    var credits = PersonsInfo()
    var timestamp: Long? = null
    val people = PersonalData()
    var sortKey = ""

    /**
     * Objects in val fields (credits, people, genres, files and both path lists) keep their
     * identity: they are reset or cleared and then refilled, not replaced, so other holders of
     * those objects see the new contents.
     */
    open fun copyFrom(item: BaseCollectionItem) {
        position = item.position
        title = item.title
        sortTitle = item.sortTitle
        tagline = item.tagline
        count = item.count
        description = item.description
        rating = item.rating
        credits.reset()
        credits.copyFrom(item.credits)
        timestamp = item.timestamp
        people.reset()
        people.copyFrom(item.people)
        sortKey = item.sortKey
        genres.names.clear()
        genres.names.addAll(item.genres.names)
        files.reset()
        files.copyFrom(item.files)
        trailerUrl = item.trailerUrl
        watched = item.watched
        favorite = item.favorite
        owned = item.owned
        filePaths.clear()
        filePaths.addAll(item.filePaths)
        extraFilePaths.clear()
        extraFilePaths.addAll(item.extraFilePaths)
    }

    val genres = GenreList()

    val files = CompletenessInfo()
    var trailerUrl: String? = null
    var watched = false
    var favorite = false
    val filePaths = ArrayList<String>()
    val extraFilePaths = ArrayList<String>()
    var owned = false


    /**
     * Stops at the first path ending in .mp4; the test is case-sensitive, so a path ending in .MP4
     * does not count.
     */
    fun hasMp4Files(): Boolean {
        for (filePath in filePaths) {
            if (filePath.endsWith(".mp4")) {
                return true
            }
        }
        return false
    }

    abstract fun serialize(dataFields: ArrayList<ItemColumn>): String?

    abstract fun saveToDatabase()

    val databaseValue: String?
        get() {
        when (itemType) {
            MediaType2.DISC -> return serialize(ItemColumn.discColumns())
            MediaType2.MOVIE -> return serialize(ItemColumn.movieColumns())
            MediaType2.TV_SERIES -> return serialize(ItemColumn.tvSeriesColumns())
            MediaType2.TV_SERIES_EPISODE -> return serialize(ItemColumn.episodeColumns())
            else -> TODO("BaseCollectionItem.saveToDataBase() not implemented for " + itemType)
        }
    }

    fun serializeField(dataField: ItemColumn): String? {
        return serialize(arrayListOf(dataField))
    }

    abstract fun deserialize(dataFields: ArrayList<ItemColumn>): String?


    fun getField(dataField: ItemColumn): String? {
        return deserialize(arrayListOf(dataField))
    }

    abstract fun getMovieFields(): ArrayList<MovieField>

    /**
     * True only above 0.0, so the -1.0 default and a rating of 0.0 both count as unrated.
     */
    val hasRating: Boolean
        get(){
            return rating > 0.0
                }
}
