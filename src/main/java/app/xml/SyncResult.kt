/*
 * Holds the two sync dates and four id lists of one reply. The getters after errorMessage are
 * aliases that return those same lists and that string, so adding through an alias changes the
 * stored list.
 */
package app.xml

/** Reply of RemoveTitleFromCollection: the dates and the ids the service removed. */
class SyncResult {
    var priorSynchronizedDate: String = ""
    var synchronizedDate: String = ""
    val titles = ArrayList<String>()
    val tvSeries = ArrayList<String>()
    val tvEpisodes = ArrayList<String>()
    val movies = ArrayList<String>()
    var errorMessage: String? = null

    val error: String? get() = errorMessage
    val discIds: ArrayList<String> get() = titles
    val movieIds: ArrayList<String> get() = movies
    val seriesIds: ArrayList<String> get() = tvSeries
    val tvSerieIds: ArrayList<String> get() = tvSeries
}
