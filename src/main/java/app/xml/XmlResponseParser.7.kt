package app.xml

import android.text.TextUtils
import app.core.MediaUtils
import app.model.AppEdition
import model.Country
import app.model.CoverInfo
import model.Disc
import model.DiscItemType
import app.model.ItemColumn
import app.model.Language
import app.model.MovieInfo
import app.model.TvSeriesEpisode
import app.model.WatchedEvent
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.w3c.dom.Node

// Reads model objects from already parsed XML responses of the web service.
class XmlResponseParser {

    /**
     * Returns null when the document is null or has no Title element. Otherwise it returns a Disc
     * for the first Title in document order, with a missing WebServiceID giving an empty id. Only
     * the first Children element is searched, and that search covers all descendant Title
     * elements, not just direct ones.
     */
    fun parseTitleTree(document: Document?) : Disc? {
        var result: Disc? = null
        val doc = document ?: return result
        doc.getElementsByTagName("Title")?.let { nodes ->
            nodes.item(0)?.let { node ->
                val titleID: String = node.attributes?.getNamedItem("WebServiceID")?.textContent ?: ""
                result = Disc(titleID)
                (node as? Element)?.let { element ->
                    element.getElementsByTagName("Children")?.let { childNodes ->
                        childNodes.item(0)?.let { childNode ->
                            (childNode as? Element)?.let { childElement ->
                                childElement.getElementsByTagName("Title")?.let { subnodes ->
                                    for (i in 0 until subnodes.length) {
                                        subnodes.item(i).attributes?.let { attributes ->
                                            val disc = Disc(attributes.getNamedItem("WebServiceID")?.textContent ?: "")
                                            disc.sortTitle = attributes.getNamedItem("Title")?.textContent ?: ""
                                            disc.tagline = attributes.getNamedItem("strTitle")?.textContent ?: ""
                                            disc.originalTitle = attributes.getNamedItem("OriginalTitle")?.textContent ?: ""
                                            disc.edition = attributes.getNamedItem("Edition")?.textContent ?: ""
                                            disc.discTypes.add(DiscItemType.fromName(attributes.getNamedItem("Type")?.textContent ?: ""))

                                            disc.releaseCountry = Country.fromName(attributes.getNamedItem("Country")?.textContent ?: "")
                                            // A missing or non-numeric Year becomes -1. The
                                            // thumbnail width and height below follow the same
                                            // rule.
                                            disc.productionYear = attributes.getNamedItem("Year")?.textContent?.toIntOrNull() ?: -1

                                            // The big thumbnail values are written to the same THUMB entry
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.url = attributes.getNamedItem("Thumbnail")?.textContent ?: ""
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.width = attributes.getNamedItem("ThumbnailWidth")?.textContent?.toIntOrNull() ?: -1
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.height = attributes.getNamedItem("ThumbnailHeight")?.textContent?.toIntOrNull() ?: -1
                                            // These assignments run after the Thumbnail ones, so
                                            // the Big values are what remain. An absent
                                            // BigThumbnail leaves an empty url and a size of -1
                                            // even when Thumbnail was present.
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.url = attributes.getNamedItem("BigThumbnail")?.textContent ?: ""
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.width = attributes.getNamedItem("BigThumbnailWidth")?.textContent?.toIntOrNull() ?: -1
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.height = attributes.getNamedItem("BigThumbnailHeight")?.textContent?.toIntOrNull() ?: -1
                                            result!!.boxSet.hasChildren = true
                                            result!!.boxSet.children.add(disc)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * A key is present only when its element exists, and only the first element of each name is
     * read. A null document gives an empty map.
     */
    fun parseDataChanged(document: Document?): HashMap<String, String> {
        val map: HashMap<String, String> = HashMap()
        document?.let { doc: Document ->
            doc.getElementsByTagName("GlobalChanged").item(0)?.let { node: Node ->
                map["GlobalChanged"] = node.firstChild.nodeValue
            }
            doc.getElementsByTagName("CountryChanged").item(0)?.let { node: Node ->
                map["CountryChanged"] = node.firstChild.nodeValue
            }
            doc.getElementsByTagName("NeutralCountryChanged").item(0)?.let { node: Node ->
                map["NeutralCountryChanged"] = node.firstChild.nodeValue
            }
            doc.getElementsByTagName("LanguageChanged").item(0)?.let { node: Node ->
                map["LanguageChanged"] = node.firstChild.nodeValue
            }
            doc.getElementsByTagName("EnglishLanguageChanged").item(0)?.let { node: Node ->
                map["EnglishLanguageChanged"] = node.firstChild.nodeValue
            }
        }
        return map
    }

    /**
     * Any failure, such as a null document or a missing TraktConfiguration element, is swallowed
     * and yields the entries collected so far. Only attributes that exist are put in the map.
     */
    fun parseTraktSettings(document: Document?): HashMap<String, String> {
        val map: HashMap<String, String> = HashMap()
        try {
            val keys: List<String> = arrayListOf(
                "SyncMoviesFromTrakt", "SyncTVFromTrakt", "SyncWatchedFromTrakt",
                "SyncRatingsFromTrakt", "UpdateTraktOnWatched", "UpdateTraktOnRating"
            )
            val node = document!!.getElementsByTagName("TraktConfiguration").item(0)
            keys.forEach { key: String ->
                val item = node.attributes.getNamedItem(key)
                if (item != null) map[key] = item.nodeValue
            }
        } catch (ignored: Exception) {
        }
        return map
    }

    /**
     * Only the first Backdrops element is read. An exception stops the loop but keeps the
     * backdrops already added, and each field is null when its attribute is missing.
     */
    fun parseBackdrops(document: Document?): ArrayList<MovieInfo> {
        val result: ArrayList<MovieInfo> = ArrayList<MovieInfo>()
        val elementsByTagName = document?.getElementsByTagName("Backdrops")
        if (elementsByTagName != null && elementsByTagName.length > 0) {
            val backdrops = elementsByTagName.item(0) as Element
            val backdropNodes = backdrops.getElementsByTagName("Backdrop")
            if (backdropNodes != null && backdropNodes.length > 0) {
                try {
                    for (i in 0 until backdropNodes.length) {
                        val tmp = MovieInfo()
                        tmp.description = backdropNodes.item(i).attributes.getNamedItem("MovieId")?.textContent
                        tmp.title = backdropNodes.item(i).attributes.getNamedItem("SerieGuid")?.textContent
                        tmp.originalTitle = backdropNodes.item(i).attributes.getNamedItem("File720p")?.textContent
                        tmp.director = backdropNodes.item(i).attributes.getNamedItem("Hash720p")?.textContent
                        tmp.imageUrl = backdropNodes.item(i).attributes.getNamedItem("File1080p")?.textContent
                        tmp.releaseDate = backdropNodes.item(i).attributes.getNamedItem("Hash1080p")?.textContent
                        result.add(tmp)
                    }
                } catch (ignored: Exception) {}

            }
        }

        return result
    }

    /**
     * Client names that AppEdition.fromInnerName maps to UNDEFINED are skipped. Duplicates are
     * kept in document order, and only the first Response and Clients elements are read.
     */
    fun parseClients(document: Document?): ArrayList<AppEdition> {
        val result: ArrayList<AppEdition> = ArrayList()
        document?.let { doc: Document ->
            val elementsByTagName = doc.getElementsByTagName("Response")
            if (elementsByTagName != null && elementsByTagName.length > 0) {
                val docNode: Element = elementsByTagName.item(0) as Element
                val clientElements = docNode.getElementsByTagName("Clients")

                if (clientElements != null && clientElements.length > 0) {
                    val element: Element = clientElements.item(0) as Element
                    val clients = element.getElementsByTagName("Client")
                    for (i in 0 until clients.length) {
                        val application = AppEdition.fromInnerName(clients.item(i).textContent)
                        if (application != AppEdition.UNDEFINED) result.add(application)
                    }
                }
            }
        }
        return result
    }

    /**
     * Any missing attribute, or a SeasonNumber or EpisodeNumber that is not an integer, throws and
     * ends the loop. Episodes added before that point are kept and the rest are dropped. Episode
     * elements are matched anywhere in the document once an Episodes element exists.
     */
    fun parseEpisodes(document: Document?): ArrayList<TvSeriesEpisode> {
        val result: ArrayList<TvSeriesEpisode> = ArrayList()
        try {
            val doc: Document = document ?: return result
            if (doc.getElementsByTagName("Episodes").length == 0) return result
            val elementsByTagName = doc.getElementsByTagName("Episode")
            if (elementsByTagName == null || elementsByTagName.length == 0) return result

            for (i in 0 until elementsByTagName.length) {
                val node = elementsByTagName.item(i)

                val episode = TvSeriesEpisode(node.attributes.getNamedItem("Id").textContent)

                episode.seasonNumber = node.attributes.getNamedItem("SeasonNumber").textContent.toInt()
                episode.episodeNumber = node.attributes.getNamedItem("EpisodeNumber").textContent.toInt()
                episode.sortTitle = node.attributes.getNamedItem("Name").textContent
                episode.tagline = node.attributes.getNamedItem("SortName").textContent
                // This match is case-sensitive and only "True" counts, unlike isResponseTrue.
                episode.inDatabase = "True" == node.attributes.getNamedItem("InDatabase").textContent
                // watched is read from the Online attribute. The Watched attribute instead adds a
                // WatchedEvent below.
                episode.watched = "True" == node.attributes.getNamedItem("Online").textContent

                episode.timestamp = MediaUtils.parseDate(node.attributes.getNamedItem("GlobalDataChanged").textContent)
                episode.personalData.personalDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("PersonalDataChanged").textContent)
                episode.languageDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("LanguageDataChanged").textContent)
                episode.countryDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("CountryDataChanged").textContent)
                episode.settingsLanguage = Language.fromCode(node.attributes.getNamedItem("LanguageCode").textContent)
                if ("True" == node.attributes.getNamedItem("Watched").textContent)
                    episode.personalData.calroLia.add(WatchedEvent())
                episode.countryFirstAired = MediaUtils.parseDate(node.attributes.getNamedItem("CountryFirstAired").textContent)
                episode.inCollection = "True" == node.attributes.getNamedItem("InCollection").textContent
                episode.originalFirstAired = MediaUtils.parseDate(node.attributes.getNamedItem("FirstAired").textContent)
                episode.firstAiredCountry = Country.fromName(node.attributes.getNamedItem("FirstAiredCountry").textContent)
                // The English value is used only when the localized one is empty. englishFields
                // records which columns were filled that way, and only when the English value is
                // non-empty.
                if (TextUtils.isEmpty(episode.sortTitle)) {
                    episode.sortTitle = node.attributes.getNamedItem("EnglishName").textContent
                    if (!TextUtils.isEmpty(episode.sortTitle))
                        episode.englishFields.add(ItemColumn.TITLE)
                }
                if (TextUtils.isEmpty(episode.tagline)) {
                    episode.tagline = node.attributes.getNamedItem("EnglishSortName").textContent
                    if (!TextUtils.isEmpty(episode.tagline))
                        episode.englishFields.add(ItemColumn.SORT_TITLE)
                }
                episode.languageEnglishDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("EnglishPartChanged").textContent)
                episode.settingsCountry = Country.fromName(node.attributes.getNamedItem("Country").textContent)
                result.add(episode)
            }
        } catch (ignored: Exception) {
        }
        return result
    }

    /**
     * Compares the whole textContent of the first Response element, ignoring case. Text from child
     * elements and any surrounding whitespace is included, so "\n true \n" gives false.
     */
    fun isResponseTrue(document: Document?): Boolean {
        var result = false
        document?.let { doc: Document ->
            doc.getElementsByTagName("Response")?.let { nodes: NodeList ->
                if (nodes.length > 0) {
                    val node = nodes.item(0)
                    result = "true".equals(node?.textContent, ignoreCase = true)
                }
            }
        }
        return result
    }

}
