package app.xml

import app.model.CoverSize
import app.model.Country
import app.model.Disc
import app.model.DiscItemType
import org.w3c.dom.Document
import org.w3c.dom.Element

// Turns the title entries of an XML response into discs.
class XmlResponseParser {
    /**
     * Returns the list of titles, including the children of box sets.
     * Optional attributes that are missing or malformed are skipped; any other
     * failure ends parsing and returns the titles read so far.
     * @param xml the response document, may be null
     */
    private fun parseTitles2(xml: Document?): ArrayList<Disc> {
        val records = ArrayList<Disc>()
        // A null document gives an empty list rather than an error.
        if (xml == null) return records

        try {
            val titles = xml.getElementsByTagName("Titles")
            // Only the first Titles element is read. An empty result is returned when there is
            // none.
            if (titles == null || titles.length == 0) return ArrayList()

            for (index in 0..titles.item(0).childNodes.length - 1) {
                val node = titles.item(0).childNodes.item(index)
                // Every child of the first Titles element must be an element; anything else, such
                // as a whitespace text node, throws here and ends parsing with the titles read so
                // far.
                val eElement = node as Element
                // The id attribute is required. If it is missing, the lookup yields null, the
                // dereference throws, and parsing ends.
                val id = eElement.attributes.getNamedItem("id").nodeValue
                val disc = Disc(id)
                // Each optional attribute has its own try, so one missing or malformed value skips
                // only that field and keeps the default for it.
                try {
                    disc.discTypes.add(DiscItemType.LOOKUP.fromLabel(eElement.attributes.getNamedItem("type").nodeValue))
                } catch(e: Exception) {
                }
                try {
                    disc.setReleaseCountry(Country.fromInnerNameString(eElement.attributes.getNamedItem("country").nodeValue))
                } catch(e: Exception) {
                }
                try {
                    disc.barcode = eElement.attributes.getNamedItem("barcode").nodeValue
                } catch(e: Exception) {
                }
                try {
                    disc.sortTitle = eElement.attributes.getNamedItem("title").nodeValue
                } catch(e: Exception) {
                }
                try {
                    disc.originalTitle = eElement.attributes.getNamedItem("originalTitle").nodeValue
                } catch(e: Exception) {
                }

                try {
                    disc.edition = eElement.attributes.getNamedItem("edition").nodeValue
                } catch(e: Exception) {
                }

                try {
                    // A value that isn't a plain integer, such as "19a", throws and leaves the
                    // year unchanged.
                    disc.productionYear = Integer.parseInt(eElement.attributes.getNamedItem("year").nodeValue)
                } catch(e: Exception) {
                }
                try {
                    disc.imdbId = eElement.attributes.getNamedItem("imdb").nodeValue
                } catch(e: Exception) {
                }

                try {
                    // getValue throws if the covers map has no entry for this size, and the field
                    // is then skipped like a missing attribute.
                    disc.coverInfo.covers.getValue(CoverSize.THUMB).url = eElement.attributes.getNamedItem("thumbnail").nodeValue
                } catch(e: Exception) {
                }
                try {
                    disc.coverInfo.covers.getValue(CoverSize.THUMB).width = Integer.parseInt(eElement.attributes.getNamedItem("thumbnailwidth").nodeValue)
                } catch(e: Exception) {
                }
                try {
                    disc.coverInfo.covers.getValue(CoverSize.THUMB).height = Integer.parseInt(eElement.attributes.getNamedItem("thumbnailheight").nodeValue)
                } catch(e: Exception) {
                }
                try {
                    disc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).url = eElement.attributes.getNamedItem("bigthumbnail").nodeValue
                } catch(e: Exception) {
                }
                try {
                    disc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).width = Integer.parseInt(eElement.attributes.getNamedItem("bigthumbnailwidth").nodeValue)
                } catch(e: Exception) {
                }
                try {
                    disc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).height = Integer.parseInt(eElement.attributes.getNamedItem("bigthumbnailheight").nodeValue)
                } catch(e: Exception) {
                }

                try {
                    disc.completenessInfo.count = Integer.parseInt(eElement.attributes.getNamedItem("completepercentage").nodeValue)
                } catch(e: Exception) {
                }

                try {
                    disc.parentalRating.index = Integer.parseInt(eElement.attributes.getNamedItem("parentalRating").nodeValue)
                } catch(e: Exception) {
                }

                try {
                    // Only the exact, case-sensitive string "True" gives true; "true" gives false,
                    // and a missing attribute leaves the field unchanged.
                    disc.dataChanged = "True" == eElement.attributes.getNamedItem("tvrating").nodeValue
                } catch(e: Exception) {
                }

                try {
                    disc.sortTitle2 = eElement.attributes.getNamedItem("score").nodeValue
                } catch(e: Exception) {
                }

                try {
                    // Both spellings are accepted, and when both are present the first one wins.
                    var isBoxsetParent = eElement.attributes.getNamedItem("IsBoxSetParent")
                    if (isBoxsetParent != null) {
                        disc.boxSet.boxSetParent = "True" == isBoxsetParent.nodeValue
                    }
                    else {
                        isBoxsetParent = eElement.attributes.getNamedItem("isBoxsetParent")
                        if (isBoxsetParent != null) {
                            disc.boxSet.boxSetParent = "True" == isBoxsetParent.nodeValue
                        }
                    }
                } catch(e: Exception) {
                }

                try {
                    disc.boxSet.boxSetConfirmed = "True" == eElement.attributes.getNamedItem("IsBoxSetConfirmed").nodeValue
                } catch(e: Exception) {
                }

                // getElementsByTagName searches all descendants, not only direct children. Only
                // the first Children element found is used.
                val bsTitlesList = eElement.getElementsByTagName("Children")
                if (bsTitlesList != null && bsTitlesList.length > 0) {
                    val bsTitles = bsTitlesList.item(0) as Element
                    val titlesList = bsTitles.getElementsByTagName("Title")

                    if (titlesList != null && titlesList.length > 0) {
                        // Unlike the parent, every child attribute is required. One missing or
                        // unparsable value throws, ends all parsing and also drops the parent
                        // being built.
                        for (i in 0..titlesList.length - 1) {
                            val node = titlesList.item(i)
                            val eElement = node as Element
                            val bcid = eElement.attributes.getNamedItem("id").nodeValue
                            val bcdisc = Disc(bcid)
                            bcdisc.discTypes.add(DiscItemType.LOOKUP.fromLabel(eElement.attributes.getNamedItem("type").nodeValue))
                            bcdisc.setReleaseCountry(Country.fromInnerNameString(eElement.attributes.getNamedItem("country").nodeValue))
                            bcdisc.sortTitle = eElement.attributes.getNamedItem("title").nodeValue
                            bcdisc.tagline = eElement.attributes.getNamedItem("sorttitle").nodeValue
                            bcdisc.edition = eElement.attributes.getNamedItem("edition").nodeValue
                            bcdisc.productionYear = Integer.parseInt(eElement.attributes.getNamedItem("year").nodeValue)
                            bcdisc.imdbId = eElement.attributes.getNamedItem("imdb").nodeValue

                            bcdisc.coverInfo.covers.getValue(CoverSize.THUMB).url = eElement.attributes.getNamedItem("thumbnail").nodeValue
                            bcdisc.coverInfo.covers.getValue(CoverSize.THUMB).width = Integer.parseInt(eElement.attributes.getNamedItem("thumbnailwidth").nodeValue)
                            bcdisc.coverInfo.covers.getValue(CoverSize.THUMB).height = Integer.parseInt(eElement.attributes.getNamedItem("thumbnailheight").nodeValue)
                            bcdisc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).url = eElement.attributes.getNamedItem("bigthumbnail").nodeValue
                            bcdisc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).width = Integer.parseInt(eElement.attributes.getNamedItem("bigthumbnailwidth").nodeValue)
                            bcdisc.coverInfo.covers.getValue(CoverSize.BIG_THUMB).height = Integer.parseInt(eElement.attributes.getNamedItem("bigthumbnailheight").nodeValue)
                            bcdisc.completenessInfo.count = Integer.parseInt(eElement.attributes.getNamedItem("completepercentage").nodeValue)
                            bcdisc.parentalRating.index = Integer.parseInt(eElement.attributes.getNamedItem("parentalRating").nodeValue)

                            disc.boxSet.children.add(bcdisc)
                        }
                    }
                }

                // The disc is added only after its children are read, so a failure among the
                // children leaves this disc out of the result.
                records.add(disc)
            }

        } catch (e: Exception) {

        }
        return records

    }
}
