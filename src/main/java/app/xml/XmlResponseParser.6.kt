package app.xml

import app.core.MediaUtils
import app.model.Country
import app.model.Disc
import app.model.Language
import app.model.MovieItem
import app.model.TvSeries
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Turns parsed server response documents into models or string maps. Every lookup takes the first
 * matching element found anywhere below the node searched.
 */
object XmlResponseParser {

    /**
     * Builds the sync result from the first Response element. A null document, or one without
     * Response, yields an empty result. A missing required attribute or a non-numeric count throws
     * out of this method, because nothing here catches it.
     */
    fun parseCollection(xmlResponse: Document?): CollectionsSyncResult {
        val result = CollectionsSyncResult()

        var xNodeList: NodeList?
        var xResponses: NodeList?
        var xResponse: Element?
        var xPartialNodes: NodeList?
        var xFullNodes: NodeList?
        var xMovieNodes: NodeList?
        var xPartialNode: Element? = null
        var xFullNode: Element? = null
        var xMovieNode: Element? = null
        var xId: String
        var xCollectionNumberAttribute: Node
        var xTmpAttribute: Node?
        var xDate: GregorianCalendar
        var xDisc: Disc
        var xSerie: TvSeries
        var xMovie: MovieItem

        if (xmlResponse != null) {
            xResponses = xmlResponse.getElementsByTagName("Response")
            if (xResponses != null && xResponses.length > 0) {
                xResponse = xResponses.item(0) as Element
                // Read the synchronization date if the response carries one
                xTmpAttribute = xResponse.getAttributes().getNamedItem("SynchronizedDate")
                if (xTmpAttribute != null) {
                    result.setSynchronizedDate(xTmpAttribute.getNodeValue())
                }
                xResponse = xResponses.item(0) as Element

                xPartialNodes = null
                xFullNodes = null
                xMovieNodes = null
                // getElementsByTagName searches all descendants, so Serie elements nested at any
                // depth under the first Series container are picked up.
                xNodeList = (xResponse.getElementsByTagName("Series"))
                if (xNodeList != null && xNodeList.length > 0) {
                    xPartialNode = xNodeList.item(0) as Element
                    xPartialNodes = xPartialNode.getElementsByTagName("Serie")
                }
                // Get all data nodes from this node
                xNodeList = (xResponse.getElementsByTagName("Movies"))
                if (xNodeList != null && xNodeList.length > 0) {
                    xMovieNode = xNodeList.item(0) as Element
                    xMovieNodes = xMovieNode.getElementsByTagName("Movie")
                }
                // Get all data nodes from this node
                xNodeList = (xResponse.getElementsByTagName("Titles"))
                if (xNodeList != null && xNodeList.length > 0) {
                    xFullNode = xNodeList.item(0) as Element
                    xFullNodes = xFullNode.getElementsByTagName("Title")
                }
                // Walk titles, series and movies side by side up to the longest list
                val xMaxLength = Math.max(xPartialNodes?.length ?: 0, Math.max(xMovieNodes?.length ?: 0, xFullNodes?.length ?: 0))
                // The three lists are independent, and sharing an index only interleaves them.
                // With 3 titles, 1 serie and no movies the loop runs 3 times, and the serie is
                // read on the first pass only.
                for (xIndex in 0 until xMaxLength) {
                    if (xFullNodes != null && xFullNodes.length > xIndex) {
                        xFullNode = xFullNodes.item(xIndex) as Element
                        xId = xFullNode.attributes.getNamedItem("ID").nodeValue
                        // IDs are lowercased before being used as keys. The linked series and
                        // movie IDs below are lowercased the same way so they compare equal to
                        // those keys.
                        xDisc = Disc(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xFullNode.attributes.getNamedItem("CollectionNumber")
                        // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                        // value.
                        xDisc.getUserData().setCollectionNumber(Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("DataChanged").nodeValue)
                        xDisc.setTimestamp(xDate)
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("PersonalDataChanged").nodeValue)
                        xDisc.getUserData().setPersonalDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("CoversChanged").nodeValue)
                        xDisc.getCoverInfo().setLocalPath(xDate)
                        // Only the text "true", in any letter case, gives true. Any other value
                        // gives false.
                        xDisc.setWorkAsTvSeries("true".equals(xFullNode.attributes.getNamedItem("WorksAsTVSeries").nodeValue, ignoreCase = true))
                        xTmpAttribute = xFullNode.attributes.getNamedItem("TVSeriesID")
                        // An absent TVSeriesID attribute leaves the link null rather than
                        // throwing.
                        xDisc.setConnectedSerieItemId(if (xTmpAttribute == null || xTmpAttribute.nodeValue == null) null else xTmpAttribute.nodeValue.lowercase(Locale.getDefault()))
                        xTmpAttribute = xFullNode.attributes.getNamedItem("MovieID")
                        xDisc.setConnectedMovieItemId(if (xTmpAttribute == null || xTmpAttribute.nodeValue == null) null else xTmpAttribute.nodeValue.lowercase(Locale.getDefault()))
                        // Titles, series and movies share one map keyed by getIdOnServer(), so a
                        // repeated key keeps whichever item is stored last in this loop.
                        result.getItems()[xDisc.getIdOnServer()] = xDisc
                    }
                    if (xPartialNodes != null && xPartialNodes.length > xIndex) {
                        xPartialNode = xPartialNodes.item(xIndex) as Element
                        xId = xPartialNode.attributes.getNamedItem("ID").nodeValue
                        xSerie = TvSeries(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xPartialNode.attributes.getNamedItem("CollectionNumber")
                        xSerie.getUserData().setCollectionNumber(Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xSerie.setSettingsLanguage(Language.fromLanguageCodeString(xPartialNode.attributes.getNamedItem("LanguageCode").nodeValue))
                        xSerie.setSettingsCountry(Country.fromInnerNameString(xPartialNode.attributes.getNamedItem("Country").nodeValue))
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("GlobalDataChanged").nodeValue)
                        xSerie.setTimestamp(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LanguageSpecifiedDataChanged").nodeValue)
                        xSerie.setLanguageDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("EnglishPartDataChanged").nodeValue)
                        xSerie.setLanguageEnglishDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("CountrySpecificDataChanged").nodeValue)
                        xSerie.setCountryDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("NeutralCountrySpecificDataChanged").nodeValue)
                        xSerie.setNeutralCountryDataChanged(xDate)
                        // DOM attribute names are case-sensitive, so this key must match the
                        // response spelling exactly. The Title branch reads PersonalDataChanged.
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("PersonalDatachanged").nodeValue)
                        xSerie.getUserData().setPersonalDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LastEpisodeAdded").nodeValue)
                        xSerie.getUserData().setLastEpisodeAdded(xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LastEpisodePersonalDataChanged").nodeValue)
                        xSerie.getUserData().setLastEpisodePersonalDataChanged(xDate)
                        xSerie.setTotalEpisodeCount(Integer.parseInt(xPartialNode.attributes.getNamedItem("NumberOfEpisodes").nodeValue))
                        xSerie.setCollectedEpisodeCount(Integer.parseInt(xPartialNode.attributes.getNamedItem("NumberOfEpisodesInCollection").nodeValue))
                        xSerie.getUserData().setOnlyDiscConnected("true".equals(xPartialNode.attributes.getNamedItem("OnlyDiscConnected").nodeValue, ignoreCase = true))
                        result.getItems()[xSerie.getIdOnServer()] = xSerie
                    }
                    if (xMovieNodes != null && xMovieNodes.length > xIndex) {
                        xMovieNode = xMovieNodes.item(xIndex) as Element
                        xId = xMovieNode.attributes.getNamedItem("ID").nodeValue
                        xMovie = MovieItem(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xMovieNode.attributes.getNamedItem("CollectionNumber")
                        xMovie.getUserData().setCollectionNumber(Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xMovie.setSettingsLanguage(Language.fromLanguageCodeString(xMovieNode.attributes.getNamedItem("LanguageCode").nodeValue))
                        xMovie.setSettingsCountry(Country.fromInnerNameString(xMovieNode.attributes.getNamedItem("Country").nodeValue))
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("GlobalDataChanged").nodeValue)
                        xMovie.setTimestamp(xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("LanguageSpecifiedDataChanged").nodeValue)
                        xMovie.setLanguageDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("EnglishPartDataChanged").nodeValue)
                        xMovie.setLanguageEnglishDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("CountrySpecificDataChanged").nodeValue)
                        xMovie.setCountryDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("NeutralCountrySpecificDataChanged").nodeValue)
                        xMovie.setCountryNeutralDataChanged(xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("PersonalDatachanged").nodeValue)
                        xMovie.getUserData().setPersonalDataChanged(xDate)
                        xMovie.getUserData().setOnlyDiscConnected("true".equals(xMovieNode.attributes.getNamedItem("OnlyDiscConnected").nodeValue, ignoreCase = true))
                        result.getItems()[xMovie.getIdOnServer()] = xMovie
                    }
                }
            }
        }

        return result
    }

    /**
     * Returns a map with "exists" set to the raw attribute value. The map is empty when the
     * document is null, has no Response, or Response lacks the attribute, because the catch turns
     * those failures into the empty result.
     */
    fun parseExists(response: Document?): HashMap<String, String> {
        var exists: HashMap<String, String>

        exists = HashMap()

        try {
            var resp = response!!.getElementsByTagName("Response")
            if (resp == null || resp.length == 0) {
            } else {
                val responseNode = resp.item(0)
                val nnmnp = responseNode.attributes.getNamedItem("exists")
                // textContent of an attribute node is its value.
                exists["exists"] = nnmnp.textContent
            }
        } catch (e: Exception) {
        }

        return exists
    }

    /**
     * Returns an empty map on a null document, a missing Response or a missing status. The coupon
     * is stored only when status equals "ok" ignoring case.
     */
    fun parseCouponCode(response: Document?): HashMap<String, String> {
        val couponCode = HashMap<String, String>(1)
        if (response == null) return couponCode
        try {
            val responseNode = response.getElementsByTagName("Response").item(0)
            if ("ok".equals(responseNode.attributes.getNamedItem("status").nodeValue, ignoreCase = true)) {
                // textContent joins all text under Response, including text inside any child
                // elements.
                couponCode["CouponCode"] = responseNode.textContent
            }
        } catch (e: Exception) {
        }

        return couponCode
    }

    /**
     * Same behaviour as parseExists: the map is empty unless the first Response carries an exists
     * attribute.
     */
    fun parseExistenceFlag(response: Document?): HashMap<String, String> {
        var exists: HashMap<String, String>

        exists = HashMap()

        try {
            var resp = response!!.getElementsByTagName("Response")
            if (resp == null || resp.length == 0) {
            } else {
                val responseNode = resp.item(0)
                val nnmnp = responseNode.attributes.getNamedItem("exists")
                exists["exists"] = nnmnp.textContent
            }
        } catch (e: Exception) {
        }

        return exists
    }

    /**
     * Nothing is caught here, so a missing Newsletter element or either attribute throws a
     * NullPointerException. Values are kept as the raw attribute strings.
     */
    fun parseNewsletterSettings(response: Document?): HashMap<String, String> {
        val newsletterInfo = HashMap<String, String>(2)
        if (response == null) return newsletterInfo
        val attr = response.getElementsByTagName("Newsletter").item(0).attributes
        newsletterInfo["Newsletter"] = attr.getNamedItem("Newsletter").nodeValue
        newsletterInfo["ReleaseNotification"] = attr.getNamedItem("ReleaseNotification").nodeValue

        return newsletterInfo
    }

    /**
     * Each flag is added only when its element exists, using the first match in the whole
     * document. Absent flags are simply missing from the map.
     */
    fun parseChangeFlags(xmlResponse: Document?): HashMap<String, String> {
        val flags = HashMap<String, String>()
        var xNodeList: Node?

        if (xmlResponse != null) {
            // Parse GlobalChanged
            xNodeList = xmlResponse.getElementsByTagName("GlobalChanged").item(0)
            if (xNodeList != null) {
                // An element with no child node makes firstChild null and throws, and nothing here
                // catches it.
                flags["GlobalChanged"] = xNodeList.firstChild.nodeValue
            }

            // Parse CountryChanged
            xNodeList = xmlResponse.getElementsByTagName("CountryChanged").item(0)
            if (xNodeList != null) {
                flags["CountryChanged"] = xNodeList.firstChild.nodeValue
            }

            // Parse NeutralCountryChanged
            xNodeList = xmlResponse.getElementsByTagName("NeutralCountryChanged").item(0)
            if (xNodeList != null) {
                flags["NeutralCountryChanged"] = xNodeList.firstChild.nodeValue
            }

            // Parse LanguageChanged
            xNodeList = xmlResponse.getElementsByTagName("LanguageChanged").item(0)
            if (xNodeList != null) {
                flags["LanguageChanged"] = xNodeList.firstChild.nodeValue
            }

            // Parse EnglishLanguageChanged
            xNodeList = xmlResponse.getElementsByTagName("EnglishLanguageChanged").item(0)
            if (xNodeList != null) {
                flags["EnglishLanguageChanged"] = xNodeList.firstChild.nodeValue
            }
        }

        return flags
    }

}
