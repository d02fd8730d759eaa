package app.xml

import app.model.Disc
import app.model.TvSeriesEpisode
import org.w3c.dom.Document
import org.w3c.dom.Element

// Reads sync, collection and response data out of XML documents: sync dates,
// grace period, title and series lists, collection settings and change flags,
// plus the device-name mapping and the helpers that return empty maps or
// delegate to the item parsers.
object XmlResponseParser {

    /**
     * Only the first Response element is read. A missing attribute is stored as "", so all three
     * keys exist whenever a Response is present. With no document or no Response, the map is
     * empty.
     */
    fun getSyncDates(document: Document?): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (document == null) return map

        val nodes = document.getElementsByTagName("Response")
        if (nodes != null && nodes.length > 0) {
            map["PriorSynchronizedDate"] = nodes.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
            map["SynchronizedDate"] = nodes.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
            map["PersonalDataChanged"] = nodes.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent ?: ""
        }
        return map
    }

    fun getGracePeriodEnd(document: Document?): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (document == null) return map

        val nodes = document.getElementsByTagName("Response")
        if (nodes != null && nodes.length > 0) {
            map["FeatureGracePeriodEnd"] = nodes.item(0).attributes.getNamedItem("FeatureGracePeriodEnd")?.textContent ?: ""
        }
        return map
    }

    /**
     * Any exception during parsing is caught and its message is stored in errorMessage. Fields
     * filled before the failure stay set, so a result can carry both the dates and an error.
     */
    fun parseSyncResult2(document: Document?): SyncResult {
        val syncResult = SyncResult()
        if (document == null) return syncResult

        try {
            val responses = document.getElementsByTagName("Response")
            if (responses != null && responses.length > 0) {
                syncResult.priorSynchronizedDate = responses.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
                syncResult.synchronizedDate = responses.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""

                // Parse TitleList
                val responseElement = responses.item(0) as Element
                // getElementsByTagName on an element searches all descendants, not just direct
                // children. Only the first TitleList is read; the same applies to the other three
                // lists below.
                val titleListNodes = responseElement.getElementsByTagName("TitleList")
                if (titleListNodes != null && titleListNodes.length > 0) {
                    val titleListEl = titleListNodes.item(0) as Element
                    val titleNodes = titleListEl.getElementsByTagName("Title")
                    if (titleNodes != null) {
                        for (i in 0 until titleNodes.length) {
                            // textContent joins all descendant text, so a Title with child
                            // elements yields their text concatenated.
                            syncResult.titles.add(titleNodes.item(i).textContent)
                        }
                    }
                }

                // Parse TVSeriesList
                val tvSeriesListNodes = responseElement.getElementsByTagName("TVSeriesList")
                if (tvSeriesListNodes != null && tvSeriesListNodes.length > 0) {
                    val tvSeriesListEl = tvSeriesListNodes.item(0) as Element
                    val tvSeriesNodes = tvSeriesListEl.getElementsByTagName("TVSeries")
                    if (tvSeriesNodes != null) {
                        for (i in 0 until tvSeriesNodes.length) {
                            syncResult.tvSeries.add(tvSeriesNodes.item(i).textContent)
                        }
                    }
                }

                // Parse TVEpisodeList
                val tvEpisodeListNodes = responseElement.getElementsByTagName("TVEpisodeList")
                if (tvEpisodeListNodes != null && tvEpisodeListNodes.length > 0) {
                    val tvEpisodeListEl = tvEpisodeListNodes.item(0) as Element
                    val tvEpisodeNodes = tvEpisodeListEl.getElementsByTagName("TVEpisode")
                    if (tvEpisodeNodes != null) {
                        for (i in 0 until tvEpisodeNodes.length) {
                            syncResult.tvEpisodes.add(tvEpisodeNodes.item(i).textContent)
                        }
                    }
                }

                // Parse MoviesList
                val moviesListNodes = responseElement.getElementsByTagName("MoviesList")
                if (moviesListNodes != null && moviesListNodes.length > 0) {
                    val moviesListEl = moviesListNodes.item(0) as Element
                    val movieNodes = moviesListEl.getElementsByTagName("Movie")
                    if (movieNodes != null) {
                        for (i in 0 until movieNodes.length) {
                            syncResult.movies.add(movieNodes.item(i).textContent)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            syncResult.errorMessage = e.message
        }

        return syncResult
    }

    fun getSyncDatesAndFlags(document: Document?): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (document == null) return map

        val nodes = document.getElementsByTagName("Response")
        if (nodes != null && nodes.length > 0) {
            map["PriorSynchronizedDate"] = nodes.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
            map["SynchronizedDate"] = nodes.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
            map["PersonalDataChanged"] = nodes.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent ?: ""
        }
        return map
    }

    fun getCollectionSettings(document: Document?): HashMap<String, String> {
        // Only the first Collection element's attributes are read, and a null document gives an
        // empty map.
        val map = HashMap<String, String>(2)
        if (document == null) return map

        val collectionNodes = document.getElementsByTagName("Collection")
        val attrs = collectionNodes.item(0).attributes

        map["Active"] = attrs.getNamedItem("Active").nodeValue
        map["Password"] = attrs.getNamedItem("Password").nodeValue
        map["SortBy"] = attrs.getNamedItem("SortBy").nodeValue
        map["SortOrder"] = attrs.getNamedItem("SortOrder").nodeValue
        map["ShowCategories"] = attrs.getNamedItem("ShowCategories").nodeValue
        // Group entries are written after the fixed settings, so a group whose Name equals a
        // setting key such as "SortBy" replaces that setting's value.
        map["TVSeriesEpisodes"] = attrs.getNamedItem("TVSeriesEpisodes").nodeValue
        map["TVSeriesOnDisc"] = attrs.getNamedItem("TVSeriesOnDisc").nodeValue

        // Get group includes
        val groupNodes = document.getElementsByTagName("Groups").item(0).childNodes
        for (i in 0 until groupNodes.length) {
            val groupAttrs = groupNodes.item(i).attributes
            val groupName = groupAttrs.getNamedItem("Name").nodeValue
            val groupInclude = groupAttrs.getNamedItem("Include").nodeValue
            map[groupName] = groupInclude
        }

        return map
    }

    fun getChangeFlags(document: Document?): HashMap<String, String> {
        val result = HashMap<String, String>()
        if (document == null) return result

        val changedList = document.getElementsByTagName("DataChanged")
        // item(0) returns null when the tag is absent, so the key is left out rather than set to
        // "". The value is only the first child's node value.
        if (changedList.item(0) != null) {
            result["DataChanged"] = changedList.item(0).firstChild.nodeValue
        }

        val coverChangedList = document.getElementsByTagName("CoverChanged")
        if (coverChangedList.item(0) != null) {
            result["CoverChanged"] = coverChangedList.item(0).firstChild.nodeValue
        }
        return result
    }

    private fun toDeviceName(value: String): String {
        // Non-numeric input throws NumberFormatException from toInt. Any unlisted code, for
        // example 0 or 3, maps to "Offline".
        return when (value.toInt()) {
            1 -> "Folder"
            2 -> "File"
            4 -> "RS232Changer"
            5 -> "FireWireChanger"
            6 -> "FolderContent"
            else -> "Offline"
        }
    }

    fun getItems(document: Document?): ArrayList<Disc> {
        return parseTitles2(document)
    }

    fun getItemsCopy(document: Document?): ArrayList<Disc> {
        return parseTitles2(document)
    }

    /**
     * Returns "" when there is no document or no Response element. Otherwise it returns the first
     * Response's combined descendant text.
     */
    fun getResponseText(document: Document?): String {
        if (document != null) {
            val nodes = document.getElementsByTagName("Response")
            if (nodes != null) {
                val node = nodes.item(0)
                if (node != null && node.textContent != null) {
                    return node.textContent
                }
            }
        }
        return ""
    }

    fun getPrimaryItem(document: Document?): Disc? {
        return parseMovie(document)
    }

    fun getPrimaryItemCopy(document: Document?): Disc? {
        return parseMovie(document)
    }

    fun getSourceInfo(dom: Document): TvSeriesEpisode? {
        return parseEpisode(dom)
    }

    fun getSourceInfoCopy(dom: Document): TvSeriesEpisode? {
        return parseEpisode(dom)
    }

    /**
     * The document is ignored, and each call returns a new empty mutable map.
     */
    fun getEmptyMap(document: Document?): HashMap<String, String> {
        return HashMap()
    }

    fun getEmptyMapB(document: Document?): HashMap<String, String> {
        return HashMap()
    }

    fun getEmptyMapC(document: Document?): HashMap<String, String> {
        return HashMap()
    }
}
