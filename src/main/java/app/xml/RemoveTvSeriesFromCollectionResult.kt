package app.xml

/** Reply of RemoveTVSeriesFromUserCollection: the dates and the series ids the service removed. */
class RemoveTvSeriesFromCollectionResult {
    var priorSynchronizedDate: String = ""
    var synchronizedDate: String = ""
    val tvSeries = ArrayList<String>()
    var error: String? = null

    val seriesIds: ArrayList<String> get() = tvSeries
}

typealias RemoveTvSeriesResult = RemoveTvSeriesFromCollectionResult
