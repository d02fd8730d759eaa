package app.xml

import android.text.TextUtils
import model.LanguageCode
import app.model.Chapter
import app.model.Poster
import app.model.SearchFilter2
import app.model.StringHolder
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class XmlResponseParser {

    /**
     * The returned holder carries only the DiscIdSide<side> text. It is null when the node isn't
     * an Element or the tag is missing. The side is concatenated as is, so side "A" looks up
     * "DiscIdSideA" and a null side looks up "DiscIdSidenull".
     */
    private fun parseDisc(node: Node, side: String?): StringHolder {
        val alt = StringHolder()
        val xElement: Element? = if (node is Element) node else null
        alt.value = xElement?.getElementsByTagName("DiscIdSide" + side)?.item(0)?.textContent
        val xElement2: Element? = if (node is Element) node else null
        val xdn: NodeList? = xElement2?.getElementsByTagName("TitlesSide" + side)
        if (xdn != null && xdn.length > 0) {
            // Only the first TitlesSide element is used. The cast holds because
            // getElementsByTagName returns only elements.
            val xn = xdn.item(0) as Element

            val xdnTitles = xn.getElementsByTagName("Title")
            if (xdnTitles != null && xdnTitles.length > 0) {
                val nodeCount = xdnTitles.length
                for (i in 0 until nodeCount) {
                    val filter = SearchFilter2()

                    var value = xdnTitles.item(i)?.attributes?.getNamedItem("ContainsEpisode")?.textContent
                    // A missing attribute compares as false. Any letter case of "true" counts.
                    filter.isWatched = "True".equals(value, ignoreCase = true)

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("MainMovie")?.textContent
                    filter.isFavorite = "True".equals(value, ignoreCase = true)

                    // A missing or empty attribute maps to -1. Non-numeric text throws
                    // NumberFormatException out of parseDisc, since nothing here catches it.
                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Number")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.minYear = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Hours")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.maxYear = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Minutes")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.minRating = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Seconds")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.maxRating = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Frames")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.minRuntime = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("FPS")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.maxRuntime = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("TVSeason")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.minSize = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("TVEpisode")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    filter.maxSize = value.toInt()

                    // getElementsByTagName searches all descendants, so Chapter elements nested at
                    // any depth under this Title are collected.
                    val xdnChapters = (xdnTitles.item(i) as Element).getElementsByTagName("Chapter")
                    if (xdnChapters != null && xdnChapters.length > 0) {
                        for (j in 0 until xdnChapters.length) {
                            val chapter = Chapter()

                            var valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("ContainsEpisode")?.textContent
                            chapter.containsEpisode = "True".equals(valueChapter, ignoreCase = true)

                            // Chapter numeric attributes follow the same rule as the Title ones:
                            // missing or empty becomes -1, and non-numeric text throws.
                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("Number")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.number = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("Hours")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.hours = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("Minutes")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.minutes = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("Seconds")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.seconds = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("Frames")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.frames = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("FPS")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.fps = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("TVSeason")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.tvSeason = valueChapter.toInt()

                            valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("TVEpisode")?.textContent ?: "-1"
                            valueChapter = if (TextUtils.isEmpty(valueChapter)) "-1" else valueChapter
                            chapter.tvEpisode = valueChapter.toInt()

                            filter.filterRules.add(chapter)
                        }
                    }
                }
            }
        }
        return alt
    }

    private fun parseItem2(node: Node): Poster {
        val item = Poster()
        // A non-Element node returns an all-default Poster.
        if (node !is Element) return item

        // Each field is read from the first descendant element of that name, falling back to the
        // attribute of that name. A missing attribute or a non-numeric value throws, so that field
        // keeps the Poster default and parsing moves on to the next field.
        try {
            item.posterId = if (node.getElementsByTagName("Id").length > 0)
                node.getElementsByTagName("Id").item(0).textContent
            else
                node.attributes.getNamedItem("Id").textContent
        } catch (e: Exception) {

        }

        try {
            item.file = if (node.getElementsByTagName("File").length > 0)
                node.getElementsByTagName("File").item(0).textContent
            else
                node.attributes.getNamedItem("File").textContent
        } catch (e: Exception) {

        }

        try {
            item.thumbFile = if (node.getElementsByTagName("ThumbFile").length > 0)
                node.getElementsByTagName("ThumbFile").item(0).textContent
            else
                node.attributes.getNamedItem("ThumbFile").textContent
        } catch (e: Exception) {

        }

        try {
            item.bigThumbFile = if (node.getElementsByTagName("BigThumbFile").length > 0)
                node.getElementsByTagName("BigThumbFile").item(0).textContent
            else
                node.attributes.getNamedItem("BigThumbFile").textContent
        } catch (e: Exception) {

        }

        try {
            item.mediumFile = if (node.getElementsByTagName("MediumFile").length > 0)
                node.getElementsByTagName("MediumFile").item(0).textContent
            else
                node.attributes.getNamedItem("MediumFile").textContent
        } catch (e: Exception) {

        }

        try {
            val languageCode: LanguageCode = if (node.getElementsByTagName("LanguageCode").length > 0)
                LanguageCode.fromCode(node.getElementsByTagName("LanguageCode").item(0).textContent)
            else
                LanguageCode.fromCode(node.attributes.getNamedItem("LanguageCode").textContent)

            item.language = languageCode
        } catch (e: Exception) {

        }

        try {
            item.rating = if (node.getElementsByTagName("Rating").length > 0)
                node.getElementsByTagName("Rating").item(0).textContent.toInt()
            else
                node.attributes.getNamedItem("Rating").textContent.toInt()
        } catch (e: Exception) {

        }

        try {
            item.userRating = if (node.getElementsByTagName("UserRating").length > 0)
                node.getElementsByTagName("UserRating").item(0).textContent.toInt()
            else
                node.attributes.getNamedItem("UserRating").textContent.toInt()
        } catch (e: Exception) {

        }

        try {
            item.hash = if (node.getElementsByTagName("Hash").length > 0)
                node.getElementsByTagName("Hash").item(0).textContent
            else
                node.attributes.getNamedItem("Hash").textContent
        } catch (e: Exception) {

        }

        // Unlike the other fields, a missing SerieGuid attribute yields null here instead of
        // throwing, so the default is overwritten with null.
        try {
            item.serieGuid = if (node.getElementsByTagName("SerieGuid").length > 0)
                node.getElementsByTagName("SerieGuid")?.item(0)?.textContent
            else
                node.attributes.getNamedItem("SerieGuid")?.textContent
        } catch (e: Exception) {

        }

        try {
            // When Number is absent as both an element and an attribute, the result is -1.
            // Non-numeric text still throws and keeps the default.
            item.number = if (node.getElementsByTagName("Number").length > 0)
                node.getElementsByTagName("Number").item(0).textContent.toInt()
            else
                node.attributes.getNamedItem("Number")?.textContent?.toInt() ?: -1
        } catch (e: Exception) {

        }

        try {
            item.resolution = if (node.getElementsByTagName("Resolution").length > 0)
                node.getElementsByTagName("Resolution").item(0).textContent.toInt()
            else
                node.attributes.getNamedItem("Resolution").textContent.toInt()
        } catch (e: Exception) {

        }

        try {
            // This is a case-sensitive match, unlike the "True" checks in parseDisc. "true" reads
            // as false.
            item.isUserSelected = if (node.getElementsByTagName("IsUserSelected").length > 0)
                "True" == node.getElementsByTagName("IsUserSelected").item(0).textContent
            else
                "True" == node.attributes.getNamedItem("IsUserSelected").textContent
        } catch (e: Exception) {

        }

        return item
    }

    // Joins every disc's sides as name##device##path, each disc followed by "##".
    private fun buildLocations(xdnDisc: Node): String {
        val str = StringBuilder("")
        val xdnLoc = xdnDisc.childNodes
        val xdnLocCount = xdnLoc.length

        for (j in 0 until xdnLocCount) {
            val xElement = xdnLoc.item(j)
            // Only direct children named Disc (any letter case) are read. The attributes check
            // skips nodes that carry no attribute map.
            if (xElement.nodeName.equals("Disc", ignoreCase = true)
                && xElement.attributes != null) {

                // A missing Name attribute becomes a single space, so the "##" separators still
                // line up.
                val discName = if (xElement.attributes.getNamedItem("Name") != null)
                    xElement.attributes.getNamedItem("Name").nodeValue
                else
                    " "

                var pathA: String? = null
                var pathB: String? = null
                // The device stays "Offline" when a Location attribute exists without its matching
                // Type attribute.
                var deviceA = "Offline"
                var deviceB = "Offline"

                if (xElement.attributes.getNamedItem("LocationA") != null) {
                    pathA = xElement.attributes.getNamedItem("LocationA").nodeValue
                    if (xElement.attributes.getNamedItem("TypeA") != null)
                        deviceA = toDeviceName(xElement.attributes.getNamedItem("TypeA").nodeValue)
                }

                if (xElement.attributes.getNamedItem("LocationB") != null) {
                    pathB = xElement.attributes.getNamedItem("LocationB").nodeValue
                    if (xElement.attributes.getNamedItem("TypeB") != null)
                        deviceB = toDeviceName(xElement.attributes.getNamedItem("TypeB").nodeValue)
                }

                // The " (side A)" suffix is added only when both sides have a location. A
                // single-sided disc keeps its bare name.
                if (pathA != null) {
                    if (pathB != null) {
                        str.append(discName)
                        str.append(" (")
                        str.append("side")
                        str.append(" A)")
                    } else {
                        str.append(discName)
                    }

                    str.append("##")
                    str.append(deviceA)
                    str.append("##")
                    str.append(pathA)
                }

                if (pathB != null) {
                    str.append("##")
                    str.append(discName)
                    str.append(" (")
                    str.append("side")
                    str.append(" B)")
                    str.append("##")
                    str.append(deviceB)
                    str.append("##")
                    str.append(pathB)
                }

                str.append("##")
            }
        }

        return str.toString()
    }

}
