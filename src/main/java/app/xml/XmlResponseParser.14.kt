package app.xml

import java.util.ArrayList
import java.util.HashMap
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

// Reads synchronization dates, changed flags, user data, messages and
// collection results from XML responses.
class XmlResponseParser {

    /**
     * Reads the first Response element's PriorSynchronizedDate, SynchronizedDate and
     * PersonalDataChanged attributes. A missing attribute maps to an empty string, while a null
     * document or one without Response gives an empty map. Callers can therefore tell "no
     * response" (no keys) from "no value" (key holding "").
     */
    fun parseSyncDates2(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            // Only the first Response is read; any later ones are ignored.
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesAgain(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesOther(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesLater(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Fills a CollectionSyncResult from the first Response element: its four date and flag
     * attributes, then the text of every Title, TVSeries and Movie under the first TitleList,
     * TVSeriesList and MoviesList. A null document returns an empty result with no error set.
     */
    fun parseSyncLibrary(doc: Document?): CollectionSyncResult {
        val syncResult = CollectionSyncResult()

        if (doc != null) {
            try {
                val nodeList: NodeList? =
                    doc.getElementsByTagName("Response")
                if (nodeList != null && nodeList.length > 0) {
                    var nodeValue =
                        nodeList.item(0).attributes.getNamedItem("AddedDate")?.textContent ?: ""
                    syncResult.addedDate = nodeValue
                    nodeValue = nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                    syncResult.priorSynchronizedDate = nodeValue
                    nodeValue =
                        nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent
                            ?: ""
                    syncResult.synchronizedDate = nodeValue
                    nodeValue =
                        nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                            ?: ""
                    syncResult.personalDataChanged = nodeValue
                    var elem = nodeList.item(0) as Element
                    // getElementsByTagName searches all descendants, so the list element may sit
                    // at any depth below Response; only the first match in document order is read.
                    var nodeList2: NodeList? = elem.getElementsByTagName("TitleList")
                    if (nodeList2 != null) {
                        // When the response has no TitleList, item(0) is null and this cast
                        // throws. The catch below then records the message, and the TV series and
                        // movie lists stay empty because they are read after this point.
                        elem = nodeList2.item(0) as Element
                        nodeList2 = elem.getElementsByTagName("Title")
                        if (nodeList2 != null) {
                            val count = nodeList2.length
                            for (i in 0 until count) {
                                // Each entry is the element's full text content, including text of
                                // any child elements.
                                syncResult.titles.add(nodeList2.item(i).textContent)
                            }
                        }
                    }
                    elem = nodeList.item(0) as Element
                    nodeList2 = elem.getElementsByTagName("TVSeriesList")
                    if (nodeList2 != null) {
                        elem = nodeList2.item(0) as Element
                        nodeList2 = elem.getElementsByTagName("TVSeries")
                        if (nodeList2 != null) {
                            val count = nodeList2.length
                            for (i in 0 until count) {
                                syncResult.tvSeries.add(nodeList2.item(i).textContent)
                            }
                        }
                    }
                    elem = nodeList.item(0) as Element
                    nodeList2 = elem.getElementsByTagName("MoviesList")
                    if (nodeList2 != null) {
                        elem = nodeList2.item(0) as Element
                        nodeList2 = elem.getElementsByTagName("Movie")
                        if (nodeList2 != null) {
                            val count = nodeList2.length
                            for (i in 0 until count) {
                                syncResult.movies.add(nodeList2.item(i).textContent)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Values assigned before the exception stay in the result, so an error does not
                // mean every field is blank. e.message can be null, which leaves error null even
                // though parsing stopped.
                syncResult.error = e.message
            }
        }

        return syncResult
    }

    /**
     * Copies fifteen attributes of the first Response as raw strings. Counts, points and flags are
     * not parsed into numbers or booleans here, and any absent attribute becomes "". A null
     * document or one without Response gives an empty map.
     */
    fun parseUserInfo(doc: Document?): HashMap<String, String> {
        val serverInfo = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                serverInfo["SynchronizedDate"] = nodeValue

                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("ClientVersion")?.textContent ?: ""
                serverInfo["ClientVersion"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("UserPoints")?.textContent ?: ""
                serverInfo["UserPoints"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("TitleCount")?.textContent ?: ""
                serverInfo["TitleCount"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("SeriesCount")?.textContent ?: ""
                serverInfo["SeriesCount"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("MovieCount")?.textContent ?: ""
                serverInfo["MovieCount"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("UserEmail")?.textContent ?: ""
                serverInfo["UserEmail"] = nodeValue

                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("UserDisplayName")?.textContent ?: ""
                serverInfo["UserDisplayName"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("Avatar")?.textContent ?: ""
                serverInfo["Avatar"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("OtherUserName")?.textContent ?: ""
                serverInfo["OtherUserName"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("GracePeriodEnd")?.textContent ?: ""
                serverInfo["GracePeriodEnd"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("ManualGracePeriodEnd")?.textContent ?: ""
                serverInfo["ManualGracePeriodEnd"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("LatestPreferenceChange")?.textContent ?: ""
                serverInfo["LatestPreferenceChange"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("TraktConnected")?.textContent ?: ""
                serverInfo["TraktConnected"] = nodeValue

                nodeValue = nodeList.item(0).attributes.getNamedItem("TraktTokenRevoked")?.textContent ?: ""
                serverInfo["TraktTokenRevoked"] = nodeValue
            }
        }

        return serverInfo
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesFinal(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Only SynchronizedDate is read, so the map holds that one key, or none when there is no
     * Response.
     */
    fun parseSynchronizedDate(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                val nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesExtra(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Reads the text of the first DataChanged and the first CoverChanged element anywhere in the
     * document. Each key is added only when its element exists.
     */
    fun parseChangedFlags(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            var nodeList: Node? = doc.getElementsByTagName("DataChanged").item(0)
            if (nodeList != null) {
                // An element with no child makes firstChild null, and a null nodeValue cannot be
                // assigned to String; either case throws here, and nothing in this method catches
                // it, so the exception reaches the caller.
                val nodeValue: String = nodeList.firstChild.nodeValue
                dataList["DataChanged"] = nodeValue
            }
            nodeList = doc.getElementsByTagName("CoverChanged").item(0)
            if (nodeList != null) {
                val nodeValue: String = nodeList.firstChild.nodeValue
                dataList["CoverChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesLast(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

    /**
     * Builds one SearchState per Message element at any depth. Attributes land on fields as they
     * stand: ID in query, Question in isVisible, External in isCancelled, YouTube in isEnabled,
     * ConfirmUrl in sortOrder, and the element text in filter.
     */
    fun parseMessages(doc: Document?): ArrayList<SearchState> {
        val messagesList = ArrayList<SearchState>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Message")
            if (nodeList != null) {
                val servicesNodeslength = nodeList.length
                for (i in 0 until servicesNodeslength) {
                    val node = nodeList.item(i)
                    try {
                        val info = SearchState()

                        // All five attributes are required. getNamedItem returns null for an
                        // absent one, the dereference throws, and the catch drops only that
                        // message while the remaining ones are still read.
                        val id = node.attributes.getNamedItem("ID").nodeValue
                        info.query = id
                        var str =
                            node.attributes.getNamedItem("Question").nodeValue
                        // The match ignores case, so "TRUE" and "True" count; any other value,
                        // including an empty one, gives false.
                        val question = "true".equals(str, true)
                        info.isVisible = question
                        str = node.attributes.getNamedItem("External").nodeValue
                        val externalUrl = "true".equals(str, true)
                        info.isCancelled = externalUrl
                        str = node.attributes.getNamedItem("YouTube").nodeValue
                        val youTube = "true".equals(str, true)
                        info.isEnabled = youTube
                        str =
                            node.attributes.getNamedItem("ConfirmUrl").nodeValue
                        info.sortOrder = str

                        // textContent joins the text of all descendants, not only the direct text.
                        val message = node.textContent
                        info.filter = message

                        messagesList.add(info)
                    } catch (ex: Exception) {
                        // A malformed message is skipped.
                    }
                }
            }
        }

        return messagesList
    }

    /**
     * Same reading as parseSyncDates2: three attributes of the first Response, "" when one is
     * absent, an empty map when there is no Response.
     */
    fun parseSyncDatesEnd(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            val nodeList: NodeList? =
                doc.getElementsByTagName("Response")
            if (nodeList != null && nodeList.length > 0) {
                var nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent
                        ?: ""
                dataList["PriorSynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
                dataList["SynchronizedDate"] = nodeValue
                nodeValue =
                    nodeList.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent
                        ?: ""
                dataList["PersonalDataChanged"] = nodeValue
            }
        }

        return dataList
    }

}
