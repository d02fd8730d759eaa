package app.xml

import app.core.MediaUtils
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import app.model.Language
import app.model.MediaFormat
import app.model.MovieInfo
import app.model.MovieItem
import app.model.Poster
import app.model.TvSeries
import java.util.ArrayList
import java.util.HashMap
import org.w3c.dom.Document
import org.w3c.dom.Element

// Turns parsed XML documents into lists of movies, backdrops, titles and series,
// and into sync maps.
class XmlResponseParser {

    fun parseMovies(xmlString: Document?): ArrayList<MovieItem> {
        var movieList = ArrayList<MovieItem>()
        if (xmlString == null)
            return movieList
        try {

            val nodeMovies = xmlString.getElementsByTagName("Movies")
            if (nodeMovies == null || nodeMovies.length == 0)
                return ArrayList()
            // Only the first Movies element is read. Movie elements under any later Movies element
            // are ignored.
            val movies: Element = nodeMovies.item(0) as Element
            val nodeMovie = movies.getElementsByTagName("Movie")
            if (nodeMovie == null || nodeMovie.length == 0)
                return ArrayList()
            val iCount = nodeMovie.length
            for (i in 0..iCount - 1) {
                val nodeMovieItem: Element = nodeMovie.item(i) as Element

                // A Movie without an ID throws here and stops the whole list. The attributes below
                // are optional because each has its own try.
                val aMovie = MovieItem(nodeMovieItem.attributes.getNamedItem("ID").nodeValue)
                try {
                    aMovie.sortTitle =
                        nodeMovieItem.attributes.getNamedItem("Title").nodeValue
                } catch (ex: Exception) {
                }
                try {
                    // A missing or non-numeric Year is swallowed, leaving productionYear at
                    // whatever MovieItem starts with.
                    aMovie.productionYear =
                        Integer.parseInt(nodeMovieItem.attributes.getNamedItem("Year").nodeValue)
                } catch (ex: Exception) {
                }
                try {
                    aMovie.remotes["IMDB"] =
                        nodeMovieItem.attributes.getNamedItem("IMDB").nodeValue
                } catch (ex: Exception) {
                }
                try {
                    // AlsoKnownAsTitle is stored in trailerUrl, and only when the attribute
                    // exists.
                    val aDetail = nodeMovieItem.attributes.getNamedItem("AlsoKnownAsTitle")
                    if (aDetail != null)
                        aMovie.trailerUrl = aDetail.nodeValue
                } catch (ex: Exception) {
                }
                try {
                    // A missing LanguageCode throws on nodeValue and is swallowed, so
                    // settingsLanguage keeps its initial value.
                    var language = nodeMovieItem.attributes.getNamedItem("LanguageCode").nodeValue
                    aMovie.settingsLanguage = Language.fromCode(language)
                } catch (ex: Exception) {
            }

                // Every Movie must have a Posters child. Without one the cast of null throws
                // outside the inner try, so the outer catch ends the loop and only the movies
                // before this one are returned.
                var nodePoster = nodeMovieItem.getElementsByTagName("Posters").item(0) as Element
                try {
                    var nodeAPoster = nodePoster.getElementsByTagName("Poster")
                    var iiCount = nodeAPoster.length
                    for (ii in 0..iiCount - 1) {
                        val aPoster = Poster()
                        // A poster missing File or ThumbFile ends the poster loop. Posters added
                        // before it stay on the movie, and the movie itself is still added.
                        aPoster.file = nodeAPoster.item(ii).attributes.getNamedItem("File").textContent
                        aPoster.thumbFile = nodeAPoster.item(ii).attributes.getNamedItem("ThumbFile").textContent
                        aMovie.versions.add(aPoster)
                    }
                } catch (ex: Exception) {
                }

                movieList.add(aMovie)
            }

        }
        catch (ex: Exception) {

        }
        return movieList
    }

    fun parseBackdrops2(xmlString: Document?): ArrayList<MovieInfo> {
        var movieList =  ArrayList<MovieInfo>()

        // Unlike the other parsers, a null document is not accepted here. The !! throws to the
        // caller instead of returning an empty list.
        var nodeBackdrops = xmlString!!.getElementsByTagName("Backdrops")
        if(nodeBackdrops != null && nodeBackdrops.length > 0) {
            var backdrops: Element = nodeBackdrops.item(0) as Element
            val nodeBackdrop = backdrops.getElementsByTagName("Backdrop")
            if(nodeBackdrop != null && nodeBackdrop.length > 0) {
                // One try covers the whole loop, so an exception keeps the backdrops read so far
                // and drops the rest.
                try {
                    var iiCount = nodeBackdrop.length
                    for (i in 0..iiCount - 1) {
                        val aMovie = MovieInfo()
                        // Callers read the backdrop attributes back from these fields. MovieId
                        // goes to description, SerieGuid to title, File720p to originalTitle,
                        // Hash720p to director, File1080p to imageUrl and Hash1080p to
                        // releaseDate. A missing attribute leaves its field null.
                        aMovie.description = nodeBackdrop.item(i).attributes.getNamedItem("MovieId")?.textContent
                        aMovie.title = nodeBackdrop.item(i).attributes.getNamedItem("SerieGuid")?.textContent
                        aMovie.originalTitle = nodeBackdrop.item(i).attributes.getNamedItem("File720p")?.textContent
                        aMovie.director = nodeBackdrop.item(i).attributes.getNamedItem("Hash720p")?.textContent
                        aMovie.imageUrl = nodeBackdrop.item(i).attributes.getNamedItem("File1080p")?.textContent
                        aMovie.releaseDate = nodeBackdrop.item(i).attributes.getNamedItem("Hash1080p")?.textContent
                        movieList.add(aMovie)
                    }
                } catch (ex: Exception) {
                }
            }
        }
        return movieList
    }

    fun parseTitles(xml: Document?): ArrayList<Disc> {
        val titleList = ArrayList<Disc>()
        if (xml == null)
            return titleList
        // A single try wraps the whole loop, so one missing attribute or non-numeric number ends
        // parsing. Titles added before the failing one are kept and the rest are dropped.
        try {

            val nodeTitles = xml.getElementsByTagName("Titles")
            if (nodeTitles == null || nodeTitles.length == 0)
                return titleList
            val titles = nodeTitles.item(0) as Element
            val nodeTitle = titles.getElementsByTagName("Title")
            if (nodeTitle == null || nodeTitle.length == 0)
                return titleList
            val iCount = nodeTitle.length
            for (i in 0..iCount - 1) {
                val nodeTitle = nodeTitle.item(i)

                val aMovie = Disc(nodeTitle.attributes.getNamedItem("id").textContent)
                aMovie.sortTitle = nodeTitle.attributes.getNamedItem("title").textContent
                // toInt throws on an empty or non-numeric year, which ends the loop.
                aMovie.productionYear = nodeTitle.attributes.getNamedItem("year").textContent.toInt()
                aMovie.discTypes.add(MediaFormat.LOOKUP.fromTypeName(nodeTitle.attributes.getNamedItem("type").textContent))
                aMovie.releaseCountry = Country.fromName(nodeTitle.attributes.getNamedItem("country").textContent)
                aMovie.barcode = nodeTitle.attributes.getNamedItem("barcode").textContent
                aMovie.edition = nodeTitle.attributes.getNamedItem("edition").textContent

                aMovie.releaseDate = MediaUtils.instance.parseDate(nodeTitle.attributes.getNamedItem("releasedate").textContent)
                // getValue throws when the size has no entry in quality, and the outer catch then
                // ends the loop like any missing attribute.
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.THUMB).url = nodeTitle.attributes.getNamedItem("thumbnail").textContent
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.THUMB).width = nodeTitle.attributes.getNamedItem("thumbnailwidth").textContent.toInt()
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.THUMB).height = nodeTitle.attributes.getNamedItem("thumbnailheight").textContent.toInt()
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.BIG_THUMB).url = nodeTitle.attributes.getNamedItem("bigthumbnail").textContent
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.BIG_THUMB).width = nodeTitle.attributes.getNamedItem("bigthumbnailwidth").textContent.toInt()
                aMovie.coverInfo.quality.getValue(CoverInfo.CoverSize.BIG_THUMB).height = nodeTitle.attributes.getNamedItem("bigthumbnailheight").textContent.toInt()
                aMovie.files.completePercentage = nodeTitle.attributes.getNamedItem("completepercentage").textContent.toInt()

                titleList.add(aMovie)
            }

        }
        catch (ex: Exception) {

                }
                return titleList
            }

            fun parseSeries(xml: Document?): ArrayList<TvSeries> {
                val titleList = ArrayList<TvSeries>()
                if (xml == null)
                    return titleList
                try {

                    val nodeTitles = xml.getElementsByTagName("Series")
                    if (nodeTitles == null || nodeTitles.length == 0)
                        return titleList
                    val titles = nodeTitles.item(0) as Element
                    val nodeTitle = titles.getElementsByTagName("Serie")
                    if (nodeTitle == null || nodeTitle.length == 0)
                        return titleList
                    var iCount = nodeTitle.length
                    for (i in 0..iCount - 1) {
                        val nodeTitle: Element = nodeTitle.item(i) as Element

                        val aSeriesInfo = TvSeries(nodeTitle.attributes.getNamedItem("Id").nodeValue)
                        aSeriesInfo.settingsLanguage = Language.fromCode(nodeTitle.attributes.getNamedItem("LanguageCode").nodeValue)
                        aSeriesInfo.sortTitle = nodeTitle.attributes.getNamedItem("Name").nodeValue
                        aSeriesInfo.sortName = nodeTitle.attributes.getNamedItem("SortName").nodeValue
                        // The Year attribute is stored in pendingCount. A non-numeric year throws
                        // and ends the series loop.
                        aSeriesInfo.pendingCount = Integer.parseInt(nodeTitle.attributes.getNamedItem("Year").nodeValue)
                        aSeriesInfo.settingsCountry = Country.fromName(nodeTitle.attributes.getNamedItem("OriginalCountry").nodeValue)
                        aSeriesInfo.originalNetwork = nodeTitle.attributes.getNamedItem("OriginalNetwork").nodeValue

                        // Every Serie needs a Posters child. Without one the cast of null throws,
                        // the outer catch ends parsing, and only the series before it are
                        // returned.
                        var nodePoster = nodeTitle.getElementsByTagName("Posters").item(0) as Element
                        try {
                            var nodeAPoster = nodePoster.getElementsByTagName("Poster")
                            var iiCount = nodeAPoster.length
                            for (ii in 0..iiCount - 1) {
                                val aPoster = Poster()
                                aPoster.file = nodeAPoster.item(ii).attributes.getNamedItem("File").textContent
                                aPoster.thumbFile = nodeAPoster.item(ii).attributes.getNamedItem("ThumbFile").textContent
                                aSeriesInfo.seasons.add(aPoster)
                            }
                        } catch (ex: Exception) {
                        }

                        titleList.add(aSeriesInfo)
                    }

                }
                catch (ex: Exception) {

                }
                return titleList
            }

            fun parseMovieList(xml: Document?): ArrayList<MovieItem> {
                val titleList = ArrayList<MovieItem>()
                if (xml == null)
                    return titleList
                try {

                    // getElementsByTagName searches all descendants, so Movie elements are
                    // collected at any depth, not only under a Movies wrapper.
                    val nodeTitles = xml.getElementsByTagName("Movie")
                    if (nodeTitles == null || nodeTitles.length == 0)
                        return titleList
                    var iCount = nodeTitles.length
                    for (i in 0..iCount - 1) {
                        val nodeTitle = nodeTitles.item(i)

                        val aSeriesInfo = MovieItem(nodeTitle.attributes.getNamedItem("id").textContent)
                        aSeriesInfo.sortTitle = nodeTitle.attributes.getNamedItem("title").textContent
                        aSeriesInfo.productionYear = nodeTitle.attributes.getNamedItem("year").textContent.toInt()
                        aSeriesInfo.countryReleaseDate = MediaUtils.instance.parseDate(nodeTitle.attributes.getNamedItem("releasedate").textContent)

                        // Each movie gets exactly one Poster built from its thumbnail and
                        // bigthumbnail attributes. Its file field is never set here.
                        val aPoster = Poster()
                        aPoster.thumbFile = nodeTitle.attributes.getNamedItem("thumbnail").textContent
                        aPoster.bigThumbFile = nodeTitle.attributes.getNamedItem("bigthumbnail").textContent
                        aSeriesInfo.versions.add(aPoster)
                        aSeriesInfo.youtubeTrailerId = nodeTitle.attributes.getNamedItem("youtubetrailerid").textContent

                        titleList.add(aSeriesInfo)
                    }

                }
                catch (ex: Exception) {

                }
                return titleList
            }

            fun parseSyncStatus(xmlString: Document?): HashMap<String, String> {
                var statusValues = HashMap<String, String>()
                if (xmlString != null) {
                    var statusNode = xmlString.getElementsByTagName("Response")
                    if (statusNode != null && statusNode.length > 0) {
                        // A missing attribute is stored as an empty string. Whenever a Response
                        // element exists, all three keys are therefore present. With no document
                        // or no Response, the map is empty.
                        statusValues.put("PriorSynchronizedDate", statusNode.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent?:"")
                        statusValues.put("SynchronizedDate", statusNode.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent?:"")
                        statusValues.put("PersonalDataChanged", statusNode.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent?:"")
                    }
                }

                return statusValues


            }

            fun parseSyncResponse(xmlString: Document?): HashMap<String, String> {
                var statusValues = HashMap<String, String>()
                if (xmlString != null) {
                    var statusNode = xmlString.getElementsByTagName("Response")
                    if (statusNode != null && statusNode.length > 0) {
                        // Same keys and defaults as parseSyncStatus, so both give the same map for
                        // the same document.
                        statusValues.put("PriorSynchronizedDate", statusNode.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent?:"")
                        statusValues.put("SynchronizedDate", statusNode.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent?:"")
                        statusValues.put("PersonalDataChanged", statusNode.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent?:"")
                    }
                }

                return statusValues
            }

            fun parseTitleId(xml: Document?): HashMap<String, String> {
                val responseList = HashMap<String, String>(1)
                if (xml == null)
                    return responseList

                    val nodeTitles = xml.getElementsByTagName("Response")
                var iiNode = nodeTitles.item(0)
                // The id is the value of the Response element's first child, so the response must
                // start with a text node. There is no catch here, so a missing Response or an
                // empty one throws to the caller.
                var titleId = iiNode.firstChild.nodeValue
                responseList.put("titleId", titleId)
                // The SynchronizedDate key is only added when the attribute is present, so callers
                // must allow for a map holding just titleId.
                if(iiNode.attributes.getNamedItem("SynchronizedDate") != null)
                    responseList.put("SynchronizedDate", iiNode.attributes.getNamedItem("SynchronizedDate").nodeValue)

                return responseList
            }
        }
