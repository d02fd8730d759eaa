package app.xml

import app.core.MediaUtils
import app.model.CoverInfo
import model.CoverState
import app.model.PersonalData
import app.model.PersonsInfo
import org.w3c.dom.Document
import org.w3c.dom.Element

object XmlResponseParser {

    /**
     * Parse cover info from the Title element of a response document.
     */
    fun parseCovers(doc: Document?): CoverState {
        val result = CoverState()
        // A null document or a missing Title element yields a default CoverState, never null.
        if (doc == null) return result
        val root = doc.getElementsByTagName("Title")?.item(0) ?: return result
        // Any exception stops parsing at that point, but fields assigned before it keep their
        // parsed values, so the result can be partly filled.
        try {
            result.mediaId = MediaUtils.parseDate((root as Element).getElementsByTagName("CoversChanged")?.item(0)?.textContent)
            val covers = (root as Element).getElementsByTagName("Covers")?.item(0)
            if (covers != null) {
                val front = (covers as Element).getElementsByTagName("Front")?.item(0)
                if (front != null) {
                    // Each CoverSize key must already be in covers; a missing entry makes !!
                    // throw, and the catch below then skips every later assignment.
                    result.covers[CoverInfo.CoverSize.THUMB]!!.url        = front.attributes?.getNamedItem("Thumb")?.textContent
                    // A missing attribute gives -1, but text that is not a plain integer, such as
                    // "12.5", makes toInt throw and ends parsing here.
                    result.covers[CoverInfo.CoverSize.THUMB]!!.width      = front.attributes?.getNamedItem("ThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.THUMB]!!.height     = front.attributes?.getNamedItem("ThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.url    = front.attributes?.getNamedItem("BigThumb")?.textContent
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.width  = front.attributes?.getNamedItem("BigThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.height = front.attributes?.getNamedItem("BigThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.url       = front.attributes?.getNamedItem("Medium")?.textContent
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.width     = front.attributes?.getNamedItem("MediumWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.height    = front.attributes?.getNamedItem("MediumHeight")?.textContent?.toInt() ?: -1

                    // The full-size URL is the text content of Front itself, including any
                    // descendant text, rather than an attribute.
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.url    = front.textContent
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.width  = front.attributes?.getNamedItem("Width")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.height = front.attributes?.getNamedItem("Height")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.ULTRA]!!.url        = front.attributes?.getNamedItem("Ultra")?.textContent
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.width      = front.attributes?.getNamedItem("UltraWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.height     = front.attributes?.getNamedItem("UltraHeight")?.textContent?.toInt() ?: -1
                }
                // Back fills localPath, dpi and quality from the same attribute names that Front
                // uses for url, width and height, so renaming one changes both.
                val back = (covers as Element).getElementsByTagName("Back")?.item(0)
                if (back != null) {
                    result.covers[CoverInfo.CoverSize.THUMB]!!.localPath        = back.attributes?.getNamedItem("Thumb")?.textContent
                    result.covers[CoverInfo.CoverSize.THUMB]!!.dpi              = back.attributes?.getNamedItem("ThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.THUMB]!!.quality          = back.attributes?.getNamedItem("ThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.localPath    = back.attributes?.getNamedItem("BigThumb")?.textContent
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.dpi          = back.attributes?.getNamedItem("BigThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.quality      = back.attributes?.getNamedItem("BigThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.localPath       = back.attributes?.getNamedItem("Medium")?.textContent
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.dpi             = back.attributes?.getNamedItem("MediumWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.quality         = back.attributes?.getNamedItem("MediumHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.localPath    = back.textContent
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.dpi          = back.attributes?.getNamedItem("Width")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.quality      = back.attributes?.getNamedItem("Height")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.ULTRA]!!.localPath        = back.attributes?.getNamedItem("Ultra")?.textContent
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.dpi              = back.attributes?.getNamedItem("UltraWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.quality          = back.attributes?.getNamedItem("UltraHeight")?.textContent?.toInt() ?: -1
                }
            }
        } catch (e: Exception) {
            // Malformed cover data leaves the remaining fields at their defaults.
        }
        return result
    }

    /**
     * Parse personal data from the PersonalData element of a response document.
     */
    fun parsePersonalData(doc: Document?): PersonalData? {
        doc ?: return null
        val elem = doc.getElementsByTagName("PersonalData")
        return parseItem(elem.item(0) as Element)
    }

    /**
     * Parse persons from the Persons element of a response document.
     */
    fun parsePersons(doc: Document?): PersonsInfo? {
        // A null document, a missing Persons element or a non-Element node all give null; a
        // Persons element with no Person children gives an empty PersonsInfo.
        val elem = doc?.getElementsByTagName("Persons")?.item(0) as? Element ?: return null
        // getElementsByTagName matches Person elements at any depth below Persons, not only direct
        // children.
        val personNodes = elem.getElementsByTagName("Person") ?: return null
        return PersonsInfo().also {
            var i = 0
            val len = personNodes.length
            while (i < len) {
                // Entries for which parsePerson returns null are dropped, so the list can be
                // shorter than the node count.
                val e = parsePerson(personNodes.item(i))
                if (e != null) it.persons.add(e)
                i++
            }
        }
    }

}
