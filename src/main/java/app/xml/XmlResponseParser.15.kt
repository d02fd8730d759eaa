package app.xml

import app.core.MediaUtils
import app.model.SyncItem
import java.util.ArrayList
import java.util.HashMap
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

// Parsers that read sync dates, preferences, points, movie and TV series lists
// and response status from XML documents into maps, lists and result holders.
class XmlResponseParser {

    /**
     * Returns an empty map when doc is null or has no Response element. Otherwise all ten keys are
     * filled from the first Response.
     */
    fun parseSyncResult(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String?

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("DataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                // A missing attribute becomes "", so every key is present once a Response exists,
                // and an absent attribute cannot be told apart from an empty one.
                result.put("DataChanged", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("CoversChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("CoversChanged", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PersonalDataChanged", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("TimeStamp")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("TimeStamp", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("Points")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("Points", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("Bonus")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("Bonus", item!!)


                // Keys are case-sensitive: message and status are lower case, unlike the other
                // attribute names read here.
                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("message")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("message", item!!)


                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("ConfirmationRequired")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("ConfirmationRequired", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("status")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("status", item!!)

                // value holds the text of the whole Response, including text from every descendant
                // element.
                item = elementList!!.item(0)?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("value", item!!)
            }
        }

        return result
    }

    /**
     * Gives one key, "" if the attribute is absent, or an empty map when there is no Response.
     */
    fun parseSynchronizedDate(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var synchronizedDate: String? = null

                synchronizedDate = elementList!!.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent
                if (synchronizedDate == null) {
                    synchronizedDate = ""
                }

                result.put("SynchronizedDate", synchronizedDate!!)

            }
        }

        return result
    }

    // Returns the text content of the first Response element, or null if there is none.
    fun parseResponseText(doc: Document?): String? {
        var result: String? = null
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                // textContent joins the text of all descendants, so nested elements add to the
                // result.
                result = elementList!!.item(0)?.textContent
            }
        }

        return result
    }

    /**
     * Same three keys as parseSyncDatesFirst, Second and Third. Each is "" when its attribute is
     * missing, and the map is empty without a Response.
     */
    fun parseSyncDatesCopy(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String? = null

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PriorSynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("SynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PersonalDataChanged", item!!)

            }
        }

        return result
    }

    /**
     * Same three keys as parseSyncDatesCopy, each "" when its attribute is missing; empty map
     * without a Response.
     */
    fun parseSyncDatesFirst(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String? = null

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PriorSynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("SynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PersonalDataChanged", item!!)

            }
        }

        return result
    }

    /**
     * Same three keys as parseSyncDatesCopy, each "" when its attribute is missing; empty map
     * without a Response.
     */
    fun parseSyncDatesSecond(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String? = null

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PriorSynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("SynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PersonalDataChanged", item!!)

            }
        }

        return result
    }

    fun parseTvSeriesResponse(doc: Document?): BundleKeys {
        val result: BundleKeys = BundleKeys()
        if (null != doc) {
            try {
                val response = doc!!.getElementsByTagName("Response")
                if (null != response && response!!.getLength() > 0) {
                    var priorSynchronizedDate: String = ""
                    // A missing attribute leaves the date as "", so both result fields are always
                    // non-null once a Response exists.
                    if(response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate") != null) {
                        priorSynchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
                    }

                    var synchronizedDate: String = ""
                    if(response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate") != null) {
                        synchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent ?: ""
                    }

                    result?.priorSynchronizedDate = priorSynchronizedDate
                    result?.synchronizedDate = synchronizedDate

                    // The cast assumes the first Response node is an Element. A failing cast lands
                    // in result.error with both dates already set.
                    var tvSeriesElList: NodeList? = (response.item(0) as Element).getElementsByTagName("TVSeriesList")
                    if (tvSeriesElList != null && tvSeriesElList.length > 0) {
                        // Only the first TVSeriesList is read, and TVSeries elements at any depth
                        // below it are included.
                        tvSeriesElList = (tvSeriesElList.item(0) as Element).getElementsByTagName("TVSeries")
                        if (null != tvSeriesElList) {
                            for (j in 0 until tvSeriesElList!!.length) {
                                // Each entry is the element's full text content, with the text of
                                // any child elements joined in.
                                result?.tvSeries?.add(tvSeriesElList!!.item(j).getTextContent())
                            }
                        }
                    }
                }
            }catch (e:Exception){
                // Dates and any series added before the failure stay in the result; the message
                // itself can be null.
                result.error = e.message
            }
        }
        return result
    }

    fun parseMovieResponse(doc: Document?): MovieListResult {
        val result = MovieListResult()
        if (null != doc) {
            try {
                val response = doc!!.getElementsByTagName("Response")
                if (null != response && response!!.getLength() > 0) {
                    var priorSynchronizedDate: String = ""
                    // A missing attribute leaves the value as "", so all three result fields are
                    // always non-null once a Response exists.
                    if(response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate") != null) {
                        priorSynchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
                    }

                    var synchronizedDate: String = ""
                    if(response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate") != null) {
                        synchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent ?: ""
                    }

                    var personalDataChanged: String = ""
                    if (response.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged") != null) {
                        personalDataChanged =
                            response.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent ?: ""
                    }

                    result?.priorSynchronizedDate = priorSynchronizedDate
                    result?.synchronizedDate = synchronizedDate
                    result?.personalDataChanged = personalDataChanged

                    // The cast assumes the first Response node is an Element. A failing cast lands
                    // in result.error with all three dates already set.
                    var movieElList: NodeList? = (response.item(0) as Element).getElementsByTagName("MovieList")

                    if (movieElList != null && movieElList.length > 0) {
                        // Only the first MovieList is read, and Movie elements at any depth below
                        // it are included.
                        movieElList = (movieElList.item(0) as Element).getElementsByTagName("Movie")
                        if (null != movieElList) {
                            for (j in 0 until movieElList!!.length) {
                                // Each entry is the element's full text content, with the text of
                                // any child elements joined in.
                                result?.movies?.add(movieElList!!.item(j).getTextContent())
                            }
                        }
                    }
                }
            }catch (e:Exception){
                // Dates and any movies added before the failure stay in the result; the message
                // itself can be null.
                result.error = e.message
            }
        }
        return result
    }

    /**
     * Same three keys as parseSyncDatesCopy, each "" when its attribute is missing; empty map
     * without a Response.
     */
    fun parseSyncDatesThird(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String? = null

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PriorSynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("SynchronizedDate", item!!)

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("PersonalDataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("PersonalDataChanged", item!!)

            }
        }

        return result
    }

    /**
     * Always returns an empty map, whatever the document holds.
     */
    fun parseEmptyResponse(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                // Nothing is read from the response here.
            }
        }
        return  result
    }

    /**
     * A key is added only for an element that exists, so a missing key means the element was
     * absent rather than empty.
     */
    fun parseChangedNodes(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            var item: Node? = null

            // getElementsByTagName searches the whole document at any depth, so the first match in
            // document order wins and later duplicates are ignored.
            item = doc!!.getElementsByTagName("GlobalChanged").item(0)
            if (item != null) {
                // The element must have at least one child, as getFirstChild returns null for an
                // empty element. Only the first child's value is stored, which for a text-only
                // element is its text.
                result.put("GlobalChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("CountryChanged").item(0)
            if (item != null) {
                result.put("CountryChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("NeutralCountryChanged").item(0)
            if (item != null) {
                result.put("NeutralCountryChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("LanguageChanged").item(0)
            if (item != null) {
                result.put("LanguageChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("EnglishLanguageChanged").item(0)
            if (item != null) {
                result.put("EnglishLanguageChanged", item.getFirstChild().getNodeValue())
            }
        }
        return  result
    }

    /**
     * Reads the same five elements in the same order as parseChangedNodes, with the same rule that
     * each found element has a child.
     */
    fun parseChangedNodesAlt(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            var item: Node? = null

            item = doc!!.getElementsByTagName("GlobalChanged").item(0)
            if (item != null) {
                result.put("GlobalChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("CountryChanged").item(0)
            if (item != null) {
                result.put("CountryChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("NeutralCountryChanged").item(0)
            if (item != null) {
                result.put("NeutralCountryChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("LanguageChanged").item(0)
            if (item != null) {
                result.put("LanguageChanged", item.getFirstChild().getNodeValue())
            }

            item = doc!!.getElementsByTagName("EnglishLanguageChanged").item(0)
            if (item != null) {
                result.put("EnglishLanguageChanged", item.getFirstChild().getNodeValue())
            }

        }
        return  result
    }

    /**
     * Unlike the other parsers, this one requires a non-null document. A null doc throws at once
     * instead of giving an empty map.
     */
    fun parseResponseStatus(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        val elementList = doc!!.getElementsByTagName("Response")

        if (null != elementList && elementList!!.getLength() != 0) {
            // Each of status, Changed and SynchronizedDate must be present on the first Response,
            // because getNamedItem returns null for a missing attribute and the chained
            // getTextContent call then throws.
            var status:String = elementList!!.item(0).getAttributes().getNamedItem("status").getTextContent()
            result.put("status", status)
            var lastChanged:String = elementList!!.item(0).getAttributes().getNamedItem("Changed").getTextContent()
            result.put("Changed", lastChanged)
            var syncDate:String = elementList!!.item(0).getAttributes().getNamedItem("SynchronizedDate").getTextContent()
            result.put("SynchronizedDate", syncDate)
        }
        return  result
    }

    /**
     * Parses the Preference elements of an XML response into sync items.
     *
     * @param doc The document to read, may be null
     * @return A list of preferences found inside the response or an empty list
     */
    fun parsePreferences(doc: Document?): ArrayList<SyncItem> {
        val result = ArrayList<SyncItem>()

        // If something outside the per-item block throws, the items gathered so far are still
        // returned.
        try {
            if (null != doc) {
                // Preference elements are matched at any depth in the document, not only under
                // Response.
                val elementList: NodeList = doc.getElementsByTagName("Preference")
                if (null != elementList && elementList.length != 0) {
                    val length = elementList.length
                    for (i in 0 until length) {

                        val n: Node = elementList.item(i)
                        try {
                            val sync = SyncItem()
                            sync.name = n.getAttributes().getNamedItem("ID").getTextContent()
                            sync.setSourceUrl(n.getAttributes().getNamedItem("Platform").getTextContent())
                            sync.setChecksum(n.getAttributes().getNamedItem("Version").getTextContent())
                            var d: Long? = MediaUtils.parseDate(
                                n.getAttributes().getNamedItem("Changed").getTextContent()
                            )
                            // -1 stands for a Changed value that MediaUtils.parseDate returned
                            // null for.
                            sync.setTimestamp(if (null == d) -1L else d)
                            // valueOf is case-sensitive and throws for a Type that is not a
                            // SyncType constant. That, or any missing attribute above, drops only
                            // this Preference through the catch below.
                            sync.setType(SyncItem.SyncType.valueOf(n.getAttributes().getNamedItem("Type").getTextContent()))
                            sync.setNode(n)

                            // Added only after every field is set, so a Preference that fails
                            // partway never reaches the list.
                            result.add(sync)
                        } catch (ignore: Exception) {
                            // Ignore
                        }
                    }
                }
            }
        } catch (ignore: Exception) {
            // Ignore
        }

        return result
    }

    /**
     * Parses the points values from the attributes of the Response element.
     *
     * @param doc The document to read, may be null
     * @return A map of the points values, empty if there is no Response element
     */
    fun parsePointsInfo(doc: Document?): HashMap<String, String> {
        // Fills four keys, each "" when its attribute is absent; the map stays empty without a
        // Response.
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            var elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList.getLength() > 0) {
                var value:String? = elementList!!.item(0)?.attributes?.getNamedItem("UserPoints")?.textContent
                if(value == null) {
                    value = ""
                }
                result.put("UserPoints", value!!)

                value = elementList!!.item(0)?.attributes?.getNamedItem("UserPointsMonth")?.textContent
                if(value == null) {
                    value = ""
                }
                result.put("UserPointsMonth", value!!)

                value = elementList!!.item(0)?.attributes?.getNamedItem("UserPointsYear")?.textContent
                if(value == null) {
                    value = ""
                }
                result.put("UserPointsYear", value!!)

                value = elementList!!.item(0)?.attributes?.getNamedItem("FeatureGracePeriodEnd")?.textContent
                if(value == null) {
                    value = ""
                }
                result.put("FeatureGracePeriodEnd", value!!)
            }
        }
        return  result
    }
}
