package app.xml

/**
 * Reply of PostAddTitleToCollectionExtended: the dates the service set and the ids it added.
 */
class CollectionSyncResult {
    var addedDate: String = ""
    var priorSynchronizedDate: String = ""
    var synchronizedDate: String = ""
    var personalDataChanged: String = ""
    val titles = ArrayList<String>()
    val tvSeries = ArrayList<String>()
    val movies = ArrayList<String>()
    var error: String? = null

    val discIds: ArrayList<String> get() = titles
    val movieIds: ArrayList<String> get() = movies
    val seriesIds: ArrayList<String> get() = tvSeries
    val tvSerieIds: ArrayList<String> get() = tvSeries

    /** Callers read a non-empty titleId as the failure text, as with error. */
    val titleId: String? get() = error
}

typealias PostAddTitleToCollectionExtendedResult = CollectionSyncResult
typealias GetElementsInCollectionSimpleV2Result = CollectionsSyncResult
typealias ApiMessage = SearchState
