package app.xml

/** Reply of RemoveMovieFromUserCollection: the dates and the movie ids the service removed. */
class RemoveMovieFromCollectionResult {
    var priorSynchronizedDate: String = ""
    var synchronizedDate: String = ""
    var personalDataChanged: String = ""
    val movies = ArrayList<String>()
    var error: String? = null

    val movieIds: ArrayList<String> get() = movies
}

typealias RemoveMovieResult = RemoveMovieFromCollectionResult
