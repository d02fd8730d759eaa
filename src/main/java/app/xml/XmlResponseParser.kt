/*
 * Turns DOM documents parsed from web service responses into app model objects and string maps.
 * Each public method takes a nullable Document, finds a root element by tag name, mostly the first
 * Response, Title, Movie, Serie or Episode, and copies attributes or element text into a new
 * result. Several methods share the private helpers for personal data, credits, images, disc sides
 * and disc locations. The object keeps no state of its own between calls. Lookups use
 * getElementsByTagName, which searches every descendant in document order. Some methods guard each
 * field and keep defaults, others return null or empty on the first failure, and some let
 * exceptions reach the caller.
 */
package app.xml

import android.text.TextUtils
import api.request.SyncManager
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.AppEdition
import app.model.AudioTrack
import app.model.AudioTrack.AudioCodec
import app.model.AudioTrack.AudioKind
import app.model.AudioTrack.ChannelLayout
import app.model.Chapter
import app.model.Country
import app.model.CoverInfo
import app.model.CoverInfo.CoverSize
import app.model.MovieCovers as CoverState
import app.model.DataSource
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.Language as LanguageCode
import app.model.PersonsInfo as ListViewPackage
import app.model.MediaFormat
import app.model.MediaFormat as DiscItemType
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.MovieDetails
import app.model.MovieInfo
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.PersonsInfo
import app.model.Poster
import app.model.SearchFilter
import app.model.SearchFilter.PersonRole
import app.model.DiscSideTitle
import app.model.StringHolder
import app.model.Studio
import app.model.Subtitle
import app.model.SyncItem
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.model.VideoStandard
import app.model.WatchedEvent
import java.util.ArrayList
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Holds no fields apart from the instance getter, which returns the object itself. Each method
 * reads only the Document or Node it is given and returns objects it creates. Only getPersonal,
 * parsePersonalItem and validateImage reach outside the document, through MovieDatabase,
 * StorageManager and SyncManager.
 */
object XmlResponseParser {

    /** The form most callers use: XmlResponseParser.instance.parseX(...). */
    val instance: XmlResponseParser get() = this

    /**
     * Value of a personal-data field: the node's attribute of that name, else the text of its first
     * child element of that name; null when neither is there.
     */
    private fun getValFromNode(node: Node, name: String): String? {
        // The attribute wins over a child element of the same name. For <PersonalData
        // Rating="5"><Rating>3</Rating></PersonalData> the result is "5". attributes is null for
        // non-element nodes, so the safe call falls through to the child lookup instead of
        // throwing.
        node.attributes?.getNamedItem(name)?.let { return it.textContent }
        // The child lookup sees only direct children through getNodeFromNode, unlike the
        // getElementsByTagName searches elsewhere, which descend through every level.
        return getNodeFromNode(node, name)?.textContent
    }

    /** The Currency attribute of the node's child element named name (e.g. <Price Currency="USD">), or null. */
    private fun getCurrencyFromNode(node: Node, name: String): String? {
        // parseItem uses this as the currency fallback when no separate currency field exists. For
        // <Price Currency="EUR">19.99</Price> it gives "EUR". A missing child or a child without
        // the attribute gives null, never an exception.
        return getNodeFromNode(node, name)?.attributes?.getNamedItem("Currency")?.textContent
    }

    /** The node's first child element named name, or null. */
    private fun getNodeFromNode(node: Node, name: String): Node? {
        val children = node.childNodes
        // Walks direct children in document order and returns the first element whose name matches
        // exactly. Text and comment nodes never match. A later duplicate element of the same name
        // is ignored.
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE && child.nodeName == name) return child
        }
        return null
    }


    /**
     * Reads e.attributes without a safe call, so e must be an element; for other node kinds
     * attributes is null and the lookup throws. A missing attribute yields defaultValue:
     * validateImage passes "", so a missing Hash gives "" rather than null.
     */
    private fun getAttributeValue(e: Node, name: String, defaultValue: String): String? {
        val node = e.attributes.getNamedItem(name)
        return if (node != null) node.nodeValue else defaultValue
    }

    /**
     * Null and empty both turn into defaultValue before conversion, so parseNumber(null) and
     * parseNumber("") are -1 and parseNumber("120") is 120. Text such as "abc" or "12.5" still
     * throws NumberFormatException for the caller's try to handle.
     */
    private fun parseNumber(value: String?, defaultValue: String = "-1"): Int {
        return (value?.takeIf { it.isNotEmpty() } ?: defaultValue).toInt()
    }

    /**
     * The comparison ignores case, so "true", "TRUE" and "True" all count. A null node, a node
     * without attributes, a missing attribute or any other text gives false rather than an
     * exception.
     */
    private fun parseBooleanAttribute(e: Node?, name: String): Boolean {
        return "True".equals(e?.attributes?.getNamedItem(name)?.textContent, true)
    }

    private fun addEpisodeNumbers(node: Node, movie: MovieDetails) {
        // The cast requires node to be an element. getElementsByTagName searches every descendant,
        // so an Episodes block nested at any depth under the disc node is found, and only the
        // first one in document order is used.
        val episodeNodes = (node as Element).getElementsByTagName("Episodes")
        episodeNodes.item(0)?.let { episodesNode ->
            (episodesNode as Element).getElementsByTagName("Episode")?.let { episodes ->
                for (i in 0 until episodes.length) {
                    // Each episode has its own try, so one entry with a missing or non-numeric
                    // Season or Episode is skipped while the remaining entries are still recorded.
                    try {
                        // The !! turns a missing Season attribute into an exception caught below.
                        // The same holds for Episode on the next statement, so both attributes are
                        // required for an entry to count.
                        val season = episodes.item(i)?.attributes?.getNamedItem("Season")?.textContent!!.toInt()
                        val episode = episodes.item(i)?.attributes?.getNamedItem("Episode")?.textContent!!.toInt()
                        val relations = movie.relations
                        // relations maps a season number to its episode numbers, keeping
                        // duplicates out. Reading Season=1 Episode=3, then the same pair again,
                        // then Season=1 Episode=4 leaves relations[1] = [3, 4].
                        if (relations.containsKey(season)) {
                            if (!relations[season]!!.contains(episode))
                                relations[season]!!.add(episode)
                        } else {
                            // The first episode of a season creates the list before adding to it,
                            // so the !! lookups on this key never meet a missing entry.
                            relations[season] = ArrayList<Int>()
                            relations[season]!!.add(episode)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Builds one Disc from the first Title element of a detail response: identifiers, formats,
     * covers, credits, physical discs, tracks, personal data and locations. Any exception inside
     * the body gives null. A Title without a ParentalRating or Covers element also gives null. A
     * caller never receives a disc that stopped halfway through these steps.
     */
    private fun parseMovie(document: Document?): Disc? {
        if (document == null) return null
        // Only the lookup is guarded here. A document with no Title element returns null before
        // any Disc is created.
        val titleNodes = try {
            val nodes = document.getElementsByTagName("Title")
            if (nodes == null || nodes.length == 0) return null
            nodes
        } catch (_: Exception) {
            return null
        }
        return try {
            // Only the first Title is read. All later searches call getElementsByTagName on it,
            // which also matches elements nested deeper under the title, and item(0) takes the
            // first match in document order.
            val titleNode = titleNodes.item(0) as Element
            // ID is required. A missing ID makes item(0) null, the property access throws, and the
            // outer catch returns null for the whole title.
            val disc = Disc(titleNode.getElementsByTagName("ID").item(0).textContent)
            // WorkAsTVSeries is an attribute of the TVSeriesID element, while that element's text
            // becomes the connected series id on the next statement. Both reads are null-safe and
            // leave false or null when the element is absent.
            disc.setWorkAsTvSeries("True".equals(titleNode.getElementsByTagName("TVSeriesID")?.item(0)?.attributes?.getNamedItem("WorkAsTVSeries")?.textContent, true))
            disc.setConnectedSerieItemId(titleNode.getElementsByTagName("TVSeriesID")?.item(0)?.textContent)
            disc.setConnectedMovieItemId(titleNode.getElementsByTagName("MovieID")?.item(0)?.textContent)
            // Box set membership comes from attributes of BoxSetInfo. A child (IsChild true)
            // stores ParentId in boxSet.title. A parent (IsParent true) sets boxSet.owned and
            // collects its Children below. Both comparisons ignore case.
            val isChild = titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("IsChild")?.textContent
            if ("True".equals(isChild, true))
                disc.boxSet.title = (titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("ParentId")?.textContent)
            val isParent = titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("IsParent")?.textContent
            disc.boxSet.owned = ("True".equals(isParent, true))
            if (disc.boxSet.owned) {
                // Each child node's text content becomes the id of a new Disc with no other fields
                // set. These placeholder discs form boxSet.items.
                titleNode.getElementsByTagName("Children")?.item(0)?.childNodes?.let { childrenNodes ->
                    for (i in 0 until childrenNodes.length) {
                        childrenNodes.item(i)?.textContent?.let {
                            disc.boxSet.items.add(Disc(it))
                        }
                    }
                }
            }
            // Every child of Types goes through DiscItemType.fromLabel and is added to discTypes.
            // The single Type element is consulted only when this loop added nothing.
            titleNode.getElementsByTagName("Types")?.item(0)?.childNodes?.let { typesNodes ->
                for (i in 0 until typesNodes.length) {
                    disc.discTypes.add(DiscItemType.fromLabel(typesNodes.item(i)?.textContent))
                }
            }
            // Fallback for responses that carry one Type element instead of a Types list. It only
            // runs when the Types loop added nothing, so the two sources never mix.
            if (disc.getDiscTypes().size == 0) {
                titleNode.getElementsByTagName("Type")?.item(0)?.let { typeNode ->
                    disc.discTypes.add(DiscItemType.fromLabel(typeNode.textContent))
                }
            }
            disc.setMediaType(titleNode.getElementsByTagName("MediaType")?.item(0)?.textContent)

            // The SlipCover attribute of CoverType sets the front flag of coverInfo. The first
            // child's text of the same element is stored as the cover type.
            val coverTypeNodes = titleNode.getElementsByTagName("CoverType")
            disc.coverInfo.setFront("True".equals(coverTypeNodes?.item(0)?.attributes?.getNamedItem("SlipCover")?.textContent, true))
            disc.coverInfo.setType(titleNode.getElementsByTagName("CoverType")?.item(0)?.firstChild?.textContent)
            disc.setBarcode(titleNode.getElementsByTagName("Barcode")?.item(0)?.textContent)
            // Country is searched in the whole document, not only under the Title, so the first
            // Country element anywhere in the response decides the release country.
            disc.setReleaseCountry(Country.fromInnerNameString(document.getElementsByTagName("Country")?.item(0)?.textContent))
            // The LocalTitle text goes to sortTitle, and the SortTitle element below goes to
            // tagline. Code reading the disc must use those fields, not the element names.
            disc.sortTitle = titleNode.getElementsByTagName("LocalTitle")?.item(0)?.textContent
            disc.setOriginalTitle(titleNode.getElementsByTagName("OriginalTitle")?.item(0)?.textContent)
            disc.tagline = titleNode.getElementsByTagName("SortTitle")?.item(0)?.textContent
            disc.setEdition(titleNode.getElementsByTagName("Edition")?.item(0)?.textContent)
            disc.setAspectRatio(titleNode.getElementsByTagName("AspectRatio")?.item(0)?.textContent)
            disc.setVideoStandard(VideoStandard.LOOKUP.fromValue(titleNode.getElementsByTagName("VideoStandard")?.item(0)?.textContent))

            // Numbers go through parseNumber. A missing or empty ProductionYear or RunningTime
            // becomes -1, and RunningTime is stored in count. Non-numeric text throws, and the
            // title becomes null.
            disc.setProductionYear(parseNumber(titleNode.getElementsByTagName("ProductionYear")?.item(0)?.textContent))
            disc.setReleaseDate(MediaUtils.instance.parseDate(titleNode.getElementsByTagName("ReleaseDate")?.item(0)?.textContent))
            disc.count = parseNumber(titleNode.getElementsByTagName("RunningTime")?.item(0)?.textContent)
            disc.description = titleNode.getElementsByTagName("Description")?.item(0)?.textContent
            disc.setExtraFeatures(titleNode.getElementsByTagName("ExtraFeatures")?.item(0)?.textContent)
            // NotPresent is an attribute of ExtraFeatures. Without that element the no-extras flag
            // stays false, while the extras text above is null.
            disc.setNoExtra(parseBooleanAttribute(titleNode.getElementsByTagName("ExtraFeatures")?.item(0), "NotPresent"))
            // MasteredIn4K and BluRay3D are attributes of the Title element itself, not child
            // elements, and default to false when absent.
            disc.setMasteredIn4K(parseBooleanAttribute(titleNode, "MasteredIn4K"))
            disc.setIs3d(parseBooleanAttribute(titleNode, "BluRay3D"))
            // On the parental rating, the Adult attribute sets pinned and the TV attribute sets
            // enabled. Both default to false when ParentalRating or the attribute is missing.
            disc.getParentalRating().pinned = (parseBooleanAttribute(titleNode.getElementsByTagName("ParentalRating")?.item(0), "Adult"))
            disc.getParentalRating().enabled = (parseBooleanAttribute(titleNode.getElementsByTagName("ParentalRating")?.item(0), "TV"))
            // ParentalRating is mandatory. Without it this return inside the try returns null and
            // discards everything read so far.
            val parentalRatingNode = (titleNode.getElementsByTagName("ParentalRating")?.item(0) as Element?) ?: return null
            // Value and Description are searched only under ParentalRating. A missing or empty
            // Value gives -1 through parseNumber, and non-numeric text makes the title null.
            disc.getParentalRating().value = (parseNumber(parentalRatingNode.getElementsByTagName("Value")?.item(0)?.textContent))
            disc.getParentalRating().description = (parentalRatingNode.getElementsByTagName("Description")?.item(0)?.textContent)

            disc.setImdbId(titleNode.getElementsByTagName("IMDB")?.item(0)?.textContent)
            val ratingNode0 = titleNode.getElementsByTagName("Rating")?.item(0)
            val rating = ratingNode0?.attributes?.getNamedItem("Decimal")?.textContent ?: "-1.0"
            disc.rating = (if (rating.isEmpty()) "-1.0" else rating).toDouble()

            // Covers is mandatory in the same way as ParentalRating. Without it the method returns
            // null before any cover data is stored.
            val coverNodes = (titleNode.getElementsByTagName("Covers")?.item(0) as Element?)
                    ?: return null

            // Cover sizes take "-1" only for a missing attribute; an empty one fails the whole title
            val frontNode = coverNodes.getElementsByTagName("Front")?.item(0)
            // The Front element's text is the full-size url, and its attributes give the url,
            // width and height of the other sizes. The safe call on each map entry skips a size
            // the map does not hold.
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.url = (frontNode?.textContent)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.width = (
                    (frontNode?.attributes?.getNamedItem("Width")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.height = (
                    (frontNode?.attributes?.getNamedItem("Height")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.THUMB]?.url = (frontNode?.attributes?.getNamedItem("Thumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.width = (
                    (frontNode?.attributes?.getNamedItem("ThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.height = (
                    (frontNode?.attributes?.getNamedItem("ThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.url = (frontNode?.attributes?.getNamedItem("BigThumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.width = (
                    (frontNode?.attributes?.getNamedItem("BigThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.height = (
                    (frontNode?.attributes?.getNamedItem("BigThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.url = (frontNode?.attributes?.getNamedItem("Medium")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.width = (
                    (frontNode?.attributes?.getNamedItem("MediumWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.height = (
                    (frontNode?.attributes?.getNamedItem("MediumHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.url = (frontNode?.attributes?.getNamedItem("Ultra")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.width = (
                    (frontNode?.attributes?.getNamedItem("UltraWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.height = (
                    (frontNode?.attributes?.getNamedItem("UltraHeight")?.textContent ?: "-1").toInt())

            // getBestCover chooses among the entries just filled, so these two statements must
            // come after all five front sizes are set. When it returns null the image width and
            // height are -1.
            disc.coverInfo.setImageWidth(disc.coverInfo.getBestCover()?.width ?: -1)
            disc.coverInfo.setImageHeight(disc.coverInfo.getBestCover()?.height ?: -1)

            // Back uses the same attribute names as Front but fills localPath, dpi and quality of
            // the same size entries. Back Width goes to FULL_SIZE dpi, Back Height to FULL_SIZE
            // quality, and ThumbHeight to THUMB quality.
            val backNode = coverNodes.getElementsByTagName("Back")?.item(0)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.localPath = (backNode?.textContent)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.dpi = (
                    (backNode?.attributes?.getNamedItem("Width")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.quality = (
                    (backNode?.attributes?.getNamedItem("Height")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.THUMB]?.localPath = (backNode?.attributes?.getNamedItem("Thumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.dpi = (
                    (backNode?.attributes?.getNamedItem("ThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.quality = (
                    (backNode?.attributes?.getNamedItem("ThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.localPath = (backNode?.attributes?.getNamedItem("BigThumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.dpi = (
                    (backNode?.attributes?.getNamedItem("BigThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.quality = (
                    (backNode?.attributes?.getNamedItem("BigThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.localPath = (backNode?.attributes?.getNamedItem("Medium")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.dpi = (
                    (backNode?.attributes?.getNamedItem("MediumWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.quality = (
                    (backNode?.attributes?.getNamedItem("MediumHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.localPath = (backNode?.attributes?.getNamedItem("Ultra")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.dpi = (
                    (backNode?.attributes?.getNamedItem("UltraWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.quality = (
                    (backNode?.attributes?.getNamedItem("UltraHeight")?.textContent ?: "-1").toInt())

            // Must follow the back values. The cover-level dpi and quality copy those of whichever
            // entry getBestCover returns, or -1 when it returns none.
            disc.coverInfo.setDpi(disc.coverInfo.getBestCover()?.dpi ?: -1)
            disc.coverInfo.setQuality(disc.coverInfo.getBestCover()?.quality ?: -1)

            // The CoversChanged date is stored as the cover media id, and DataChanged below
            // becomes the disc timestamp. Both go through MediaUtils.instance.parseDate.
            disc.coverInfo.setMediaId(MediaUtils.instance.parseDate(titleNode.getElementsByTagName("CoversChanged")?.item(0)?.textContent))
            disc.timestamp = MediaUtils.instance.parseDate(titleNode.getElementsByTagName("DataChanged")?.item(0)?.textContent)
            // Ownership is the text of the first Personal element compared case-insensitively with
            // True. No Personal element means not owned.
            disc.owned = "True".equals(titleNode.getElementsByTagName("Personal")?.item(0)?.textContent, true)

            // Child texts that are null or empty are skipped. Any other child's text is added as a
            // genre name, whatever the element's name.
            titleNode.getElementsByTagName("Genres")?.item(0)?.childNodes?.let { genreNodes ->
                for (i in 0 until genreNodes.length) {
                    val genre = genreNodes.item(i)?.textContent
                    if (!genre.isNullOrEmpty()) {
                        disc.genres.names.add(genre)
                    }
                }
            }

            // ActorCount, ActorsComplete and Inherited are attributes of the Persons element. A
            // missing ActorCount becomes -1. An empty or non-numeric one throws and makes the
            // title null. The two flags ignore case.
            titleNode.getElementsByTagName("Persons")?.item(0)?.childNodes?.let { persons ->
                disc.credits.count = ((titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorCount")?.textContent
                        ?: "-1").toInt())
                disc.credits.complete = ("True".equals(
                        titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorsComplete")?.textContent, true))
                disc.credits.synced = ("True".equals(
                        titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("Inherited")?.textContent, true))
                // parsePerson returns a SearchFilter for every node, with default fields when the
                // node is not an element, so each child node of Persons adds one credit entry.
                for (i in 0 until persons.length) {
                    parsePerson(persons.item(i))?.let {
                        disc.credits.persons.add(it)
                    }
                }
            }

            // Each child of Discs becomes one MovieDetails. Attribute names differ from field
            // names: TitleMode sets owned, BonusDisc sets extra, ChapterNamesNotIncluded sets
            // seen, and the CreditsStart and MainMovieLabel attributes fill format, edition,
            // barcode, region, publisher, distributor, studio and rating.
            titleNode.getElementsByTagName("Discs")?.item(0)?.childNodes?.let { discDetailss ->
                for (i in 0 until discDetailss.length) {
                    val discDetails = MovieDetails()
                    discDetails.owned = ("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("TitleMode")?.textContent, true))
                    discDetails.extra = ("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("BonusDisc")?.textContent, true))
                    discDetails.digitalCopy = ("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("DigitalCopy")?.textContent, true))
                    discDetails.seen = ("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("ChapterNamesNotIncluded")?.textContent, true))
                    // The cast with !! requires every child of Discs to be an element. A text
                    // child throws here, and the title becomes null. DoubleSided is child text,
                    // compared case-insensitively with True.
                    discDetails.locked = ("True".equals((discDetailss.item(i) as Element?)!!.getElementsByTagName("DoubleSided")?.item(0)?.textContent, true))
                    discDetails.format = (discDetailss.item(i)?.attributes?.getNamedItem("CreditsStartSideA")?.textContent)
                    discDetails.edition = (discDetailss.item(i)?.attributes?.getNamedItem("CreditsStartSideB")?.textContent)
                    discDetails.barcode = (discDetailss.item(i)?.attributes?.getNamedItem("SecondCreditsStartSideA")?.textContent)
                    discDetails.region = (discDetailss.item(i)?.attributes?.getNamedItem("SecondCreditsStartSideB")?.textContent)
                    discDetails.publisher = (discDetailss.item(i)?.attributes?.getNamedItem("MainMovieLabelSideA")?.textContent)
                    discDetails.distributor = (discDetailss.item(i)?.attributes?.getNamedItem("MainMovieLabelSideB")?.textContent)
                    discDetails.studio = (discDetailss.item(i)?.attributes?.getNamedItem("SecondMainMovieLabelSideA")?.textContent)
                    discDetails.rating = (discDetailss.item(i)?.attributes?.getNamedItem("SecondMainMovieLabelSideB")?.textContent)
                    discDetails.name = ((discDetailss.item(i) as Element?)!!.getElementsByTagName("Name")?.item(0)?.textContent)
                    // parseDisc reads side A and side B from DiscIdSideA/TitlesSideA and
                    // DiscIdSideB/TitlesSideB. Each side's StringHolder carries the disc id text
                    // of that side.
                    discDetails.frontCover = (parseDisc(discDetailss.item(i), "A"))
                    discDetails.backCover = (parseDisc(discDetailss.item(i), "B"))
                    // Episode numbers under this disc go into its relations map after both sides
                    // are read, and only then is the disc added to physicalDiscs.
                    addEpisodeNumbers(discDetailss.item(i)!!, discDetails)
                    disc.physicalDiscs.add(discDetails)
                }
            }

            // One Language attribute carries either a language or a track kind. When
            // Language.fromInnerNameString gives UNDEFINED, the same text is tried as an AudioKind
            // label. Otherwise the track is marked LANGUAGE.
            titleNode.getElementsByTagName("AudioTracks")?.item(0)?.childNodes?.let { audioTracks ->
                for (i in 0 until audioTracks.length) {
                    val language = audioTracks.item(i)?.attributes?.getNamedItem("Language")?.textContent
                    val audioTrack = AudioTrack()
                    audioTrack.language = (Language.fromInnerNameString(language))

                    val audioKind = if (audioTrack.language == Language.UNDEFINED)
                        AudioKind.fromLabel(language) else AudioKind.LANGUAGE
                    audioTrack.kind = (audioKind)
                    // Codec and channel layout come from the Type and Channels attributes through
                    // their fromLabel lookups.
                    audioTrack.type = (AudioCodec.fromLabel(audioTracks.item(i)?.attributes?.getNamedItem("Type")?.textContent))
                    audioTrack.channels = (ChannelLayout.fromLabel(audioTracks.item(i)?.attributes?.getNamedItem("Channels")?.textContent))
                    disc.audioTracks.add(audioTrack)
                }
            }

            // The NotPresent attribute of Subtitles sets subtitles.enabled. Each child adds a
            // Subtitle of kind LANGUAGE with the language from its Language attribute.
            titleNode.getElementsByTagName("Subtitles")?.item(0)?.childNodes?.let { subtitles ->
                disc.subtitles.enabled = ("True".equals(titleNode.getElementsByTagName("Subtitles")?.item(0)?.attributes?.getNamedItem("NotPresent")?.textContent, true))
                for (i in 0 until subtitles.length) {
                    val language = subtitles.item(i)?.attributes?.getNamedItem("Language")?.textContent
                    val subtitle = Subtitle()
                    subtitle.language = (Language.fromInnerNameString(language))
                    subtitle.kind = (Subtitle.Kind.LANGUAGE)
                    disc.subtitles.items.add(subtitle)
                }
            }

            // Each child of Studios adds a Studio named by its text content.
            titleNode.getElementsByTagName("Studios")?.item(0)?.childNodes?.let { studios ->
                for (i in 0 until studios.length) {
                    val studio = Studio()
                    studio.name = (studios.item(i)?.textContent)
                    disc.studios.add(studio)
                }
            }

            // PersonalData is searched in the whole document. When parseItem returns an item,
            // people is reset and then filled from it. When it returns null, people is left
            // untouched.
            document.getElementsByTagName("PersonalData").let { personalDataList ->
                if (personalDataList.length > 0) {
                    parseItem(personalDataList.item(0) as Element)?.let { item ->
                        disc.people.reset()
                        disc.people.copyFrom(item)
                    }
                }
            }

            // The first DiscLocations element is flattened by buildLocations into one string,
            // stored as people.ownerName. A non-numeric TypeA or TypeB in it throws and makes the
            // title null.
            document.getElementsByTagName("DiscLocations").let { list ->
                if (list.length > 0)
                    disc.people.ownerName = (buildLocations(list.item(0)))
            }

            // Digital copies, region codes and high dynamic ranges are plain text lists. toString
            // on a null text content stores the four-character string "null".
            titleNode.getElementsByTagName("DigitalCopies")?.item(0)?.childNodes?.let { digitalCopies ->
                for (i in 0 until digitalCopies.length) {
                    disc.digitalCopies.add(digitalCopies.item(i)?.textContent.toString())
                }
            }

            titleNode.getElementsByTagName("RegionCodes")?.item(0)?.childNodes?.let { region ->
                for (i in 0 until region.length) {
                    disc.regionCodes.add(region.item(i)?.textContent.toString())
                }
            }

            titleNode.getElementsByTagName("HighDynamicRanges")?.item(0)?.childNodes?.let { region ->
                for (i in 0 until region.length) {
                    disc.highDynamicRanges.add(region.item(i)?.textContent.toString())
                }
            }
            disc
        } catch (e: Exception) {
            // Required elements, casts and number conversions all end here, so the caller gets
            // either a disc that passed every step or null.
            null
        }
    }

    // Turns the title entries of an XML response into discs.
    /**
     * Returns the list of titles, including the children of box sets.
     * Optional attributes that are missing or malformed are skipped; any other
     * failure ends parsing and returns the titles read so far.
     * @param xml the response document, may be null
     */
    private fun parseTitles2(xml: Document?): ArrayList<Disc> {
        val records = ArrayList<Disc>()
        if (xml == null) return records

        try {
            val titles = xml.getElementsByTagName("Titles")
            // A document without a Titles element returns a new empty list.
            if (titles == null || titles.length == 0) return ArrayList()

            // Walks the direct children of the first Titles element. Each child must be an element
            // carrying an id attribute, or the cast or lookup throws to the outer catch.
            for (index in 0..titles.item(0).childNodes.length - 1) {
                val node = titles.item(0).childNodes.item(index)
                val eElement = node as Element
                val id = eElement.attributes.getNamedItem("id").nodeValue
                val disc = Disc(id)
                try {
                    // type is resolved through MediaFormat's LOOKUP. The result is added to
                    // discTypes only when the lookup does not throw.
                    disc.discTypes.add(DiscItemType.LOOKUP.fromLabel(eElement.attributes.getNamedItem("type").nodeValue))
                } catch(e: Exception) {
                }
                try {
                    // country is resolved by Country.fromInnerNameString, the same lookup
                    // parseMovie uses for its release country.
                    disc.setReleaseCountry(Country.fromInnerNameString(eElement.attributes.getNamedItem("country").nodeValue))
                } catch(e: Exception) {
                }
                try {
                    disc.barcode = eElement.attributes.getNamedItem("barcode").nodeValue
                } catch(e: Exception) {
                }
                try {
                    // The title attribute goes to sortTitle. Unlike box set children below, the
                    // parent does not read a sorttitle attribute.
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
                    // A non-numeric year such as "n/a" throws inside this try, so productionYear
                    // keeps its default and the walk goes on.
                    disc.productionYear = Integer.parseInt(eElement.attributes.getNamedItem("year").nodeValue)
                } catch(e: Exception) {
                }
                try {
                    disc.imdbId = eElement.attributes.getNamedItem("imdb").nodeValue
                } catch(e: Exception) {
                }

                try {
                    // getValue throws when the cover map has no THUMB entry. This try absorbs that
                    // as well as a missing attribute.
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
                    // completepercentage is stored in files.count, and score further down goes to
                    // sortTitle2.
                    disc.files.count = Integer.parseInt(eElement.attributes.getNamedItem("completepercentage").nodeValue)
                } catch(e: Exception) {
                }

                try {
                    disc.parentalRating.value = Integer.parseInt(eElement.attributes.getNamedItem("parentalRating").nodeValue)
                } catch(e: Exception) {
                }

                try {
                    // This comparison is case-sensitive, unlike parseBooleanAttribute. Only
                    // exactly "True" sets the flag, and "true" gives false.
                    disc.parentalRating.enabled = "True" == eElement.attributes.getNamedItem("tvrating").nodeValue
                } catch(e: Exception) {
                }

                try {
                    disc.sortTitle2 = eElement.attributes.getNamedItem("score").nodeValue
                } catch(e: Exception) {
                }

                try {
                    // The attribute is tried as IsBoxSetParent first, then as isBoxsetParent.
                    // Whichever is present decides isBoxSet. With neither, the default stays.
                    var isBoxsetParent = eElement.attributes.getNamedItem("IsBoxSetParent")
                    if (isBoxsetParent != null) {
                        disc.boxSet.isBoxSet = "True" == isBoxsetParent.nodeValue
                    }
                    else {
                        isBoxsetParent = eElement.attributes.getNamedItem("isBoxsetParent")
                        if (isBoxsetParent != null) {
                            disc.boxSet.isBoxSet = "True" == isBoxsetParent.nodeValue
                        }
                    }
                } catch(e: Exception) {
                }

                try {
                    // IsBoxSetConfirmed also needs exactly "True". A missing attribute throws
                    // inside the try and keeps the default.
                    disc.boxSet.boxSetConfirmed = "True" == eElement.attributes.getNamedItem("IsBoxSetConfirmed").nodeValue
                } catch(e: Exception) {
                }

                // Box set children come from the first Children element under this title.
                // getElementsByTagName searches all its descendants for Title elements.
                val bsTitlesList = eElement.getElementsByTagName("Children")
                if (bsTitlesList != null && bsTitlesList.length > 0) {
                    val bsTitles = bsTitlesList.item(0) as Element
                    val titlesList = bsTitles.getElementsByTagName("Title")

                    if (titlesList != null && titlesList.length > 0) {
                        // Child titles have no per-field try. Every attribute read here is
                        // required, including sorttitle, and one missing or non-numeric value
                        // throws to the outer catch.
                        for (i in 0..titlesList.length - 1) {
                            val node = titlesList.item(i)
                            val eElement = node as Element
                            val bcid = eElement.attributes.getNamedItem("id").nodeValue
                            val bcdisc = Disc(bcid)
                            bcdisc.discTypes.add(DiscItemType.LOOKUP.fromLabel(eElement.attributes.getNamedItem("type").nodeValue))
                            bcdisc.setReleaseCountry(Country.fromInnerNameString(eElement.attributes.getNamedItem("country").nodeValue))
                            bcdisc.sortTitle = eElement.attributes.getNamedItem("title").nodeValue
                            // sorttitle is read only for children and is stored in tagline.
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
                            bcdisc.files.count = Integer.parseInt(eElement.attributes.getNamedItem("completepercentage").nodeValue)
                            bcdisc.parentalRating.value = Integer.parseInt(eElement.attributes.getNamedItem("parentalRating").nodeValue)

                            // Each child Disc is attached to the parent's boxSet.items; children
                            // are not added to the returned list on their own.
                            disc.boxSet.items.add(bcdisc)
                        }
                    }
                }

                // The parent is added only after its children, so a failure inside the child loop
                // leaves this parent out of the result.
                records.add(disc)
            }

        } catch (e: Exception) {

        }
        return records

    }


    /**
     * Reads the first Episode element into a TvSeriesEpisode. Optional attributes are guarded one
     * by one, English fallbacks come from EnglishPart, and the EpisodePersonal block is read last.
     * Returns null for a null document, no Episode, a missing Id, or a failure outside the
     * per-field tries.
     */
    private fun parseEpisode(document: Document?): TvSeriesEpisode? {
        val episodex: TvSeriesEpisode?
        try {
            // document!! turns a null document into an exception that the outer catch converts to
            // null.
            val item = document!!.getElementsByTagName("Episode")
            if (item == null || item.length == 0) return null
            val episodeNode = item.item(0) as Element
            // Id is the only mandatory attribute. Without it getNamedItem returns null,
            // textContent throws, and the method returns null.
            episodex = TvSeriesEpisode(episodeNode.attributes.getNamedItem("Id").textContent)
            // EnglishPart supplies fallback description, name and sort name when the localized
            // attributes are empty. When it is absent, item(0) is null and the fallbacks throw
            // inside their own tries.
            val tempMeta = episodeNode.getElementsByTagName("EnglishPart")
            try {
                episodex.serieItemIdOnServer = episodeNode.attributes.getNamedItem("SeriesId").textContent
            } catch (ignore: Exception) {
            }
            try {
                // SeasonNumber, EpisodeNumber and AbsoluteNumber must be integers. A missing or
                // non-numeric value leaves the field at its default.
                episodex.seasonNumber = episodeNode.attributes.getNamedItem("SeasonNumber").textContent!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                episodex.episodeNumber = episodeNode.attributes.getNamedItem("EpisodeNumber").textContent!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                episodex.productionCode = episodeNode.attributes.getNamedItem("ProductionCode").textContent
            } catch (ignore: Exception) {
            }
            try {
                episodex.absoluteNumber = episodeNode.attributes.getNamedItem("AbsoluteNumber").textContent!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                episodex.dvdDiscId = episodeNode.attributes.getNamedItem("DVDDiscId").textContent
            } catch (ignore: Exception) {
            }
            try {
                // A missing or empty DVD season becomes -1. The DVD episode number below uses -1.0
                // and is parsed as a Double, so "2.5" gives 2.5. The chapter also uses -1.
                var dvdSeasonString = episodeNode.attributes.getNamedItem("DVDSeason")?.textContent ?: "-1"
                if (TextUtils.isEmpty(dvdSeasonString)) {
                    dvdSeasonString = "-1"
                }
                episodex.dvdSeason = dvdSeasonString!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                var dvdEpisodeNumberString = episodeNode.attributes.getNamedItem("DVDEpisodeNumber")?.textContent ?: "-1.0"
                if (TextUtils.isEmpty(dvdEpisodeNumberString)) {
                    dvdEpisodeNumberString = "-1.0"
                }
                episodex.dvdEpisodeNumber = dvdEpisodeNumberString!!.toDouble()
            } catch (ignore: Exception) {
            }
            try {
                var dvdChapterString = episodeNode.attributes.getNamedItem("DVDChapter")?.textContent ?: "-1"
                if (TextUtils.isEmpty(dvdChapterString)) {
                    dvdChapterString = "-1"
                }
                episodex.dvdChapter = dvdChapterString!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                episodex.timestamp = MediaUtils.instance.parseDate(episodeNode.attributes.getNamedItem("GlobalDataChanged").textContent)
            } catch (ignore: Exception) {
            }
            try {
                val ratingAsTextString = episodeNode.attributes.getNamedItem("Rating")?.textContent ?: "-1.0"
                episodex.rating = ratingAsTextString!!.toDouble()
            } catch (ignore: Exception) {
            }
            try {
                // The episode language comes from LanguageCode through
                // Language.fromLanguageCodeString.
                episodex.settingsLanguage = Language.fromLanguageCodeString(episodeNode.attributes.getNamedItem("LanguageCode").textContent)
            } catch (ignore: Exception) {
            }
            try {
                // EnglishPart's Description is used only when the localized one is empty, and the
                // fallback is recorded in englishFields. A missing Description attribute throws
                // before the fallback, so no fallback is tried then.
                episodex.description = episodeNode.attributes.getNamedItem("Description").textContent
                if (TextUtils.isEmpty(episodex.description)) {
                    episodex.description = tempMeta.item(0).attributes.getNamedItem("Description").textContent
                    if (!TextUtils.isEmpty(episodex.description)) {
                        episodex.englishFields.add(ItemColumn.DESCRIPTION)
                    }
                }
            } catch (ignore: Exception) {
            }
            try {
                // Same fallback rule: EpisodeName, else EnglishPart Name, flagged as TITLE only
                // when the fallback text is non-empty.
                episodex.sortTitle = episodeNode.attributes.getNamedItem("EpisodeName").textContent
                if (TextUtils.isEmpty(episodex.sortTitle)) {
                    episodex.sortTitle = tempMeta.item(0).attributes.getNamedItem("Name").textContent
                    if (!TextUtils.isEmpty(episodex.sortTitle)) {
                        episodex.englishFields.add(ItemColumn.TITLE)
                    }
                }
            } catch (ignore: Exception) {
            }
            try {
                // EpisodeSortName, else the EnglishPart attribute spelled Sortname, flagged as
                // SORT_TITLE when non-empty.
                episodex.tagline = episodeNode.attributes.getNamedItem("EpisodeSortName").textContent
                if (TextUtils.isEmpty(episodex.tagline)) {
                    episodex.tagline = tempMeta.item(0).attributes.getNamedItem("Sortname").textContent
                    if (!TextUtils.isEmpty(episodex.tagline)) {
                        episodex.englishFields.add(ItemColumn.SORT_TITLE)
                    }
                }
            } catch (ignore: Exception) {
            }
            try {
                episodex.languageDataChanged = MediaUtils.instance.parseDate(episodeNode.attributes.getNamedItem("LanguageDataChanged").textContent)
            } catch (ignore: Exception) {
            }
            try {
                episodex.countryFirstAired = MediaUtils.instance.parseDate(episodeNode.attributes.getNamedItem("CountryFirstAired").textContent)
            } catch (ignore: Exception) {
            }
            try {
                episodex.countryDataChanged = MediaUtils.instance.parseDate(episodeNode.attributes.getNamedItem("CountryDataChanged").textContent)
            } catch (ignore: Exception) {
            }
            try {
                // Country and FirstAiredCountry go through Country.fromInnerNameString, the same
                // lookup parseMovie uses.
                episodex.settingsCountry = Country.fromInnerNameString(episodeNode.attributes.getNamedItem("Country").textContent)
            } catch (ignore: Exception) {
            }
            try {
                episodex.originalFirstAired = MediaUtils.instance.parseDate(episodeNode.attributes.getNamedItem("FirstAired").textContent)
            } catch (ignore: Exception) {
            }
            try {
                episodex.firstAiredCountry = Country.fromInnerNameString(episodeNode.attributes.getNamedItem("FirstAiredCountry").textContent)
            } catch (ignore: Exception) {
            }
            try {
                // The English data change date comes from EnglishPart, not from the episode
                // element.
                episodex.languageEnglishDataChanged = MediaUtils.instance.parseDate(tempMeta.item(0).attributes.getNamedItem("LanguageDataChanged").textContent)
            } catch (ignore: Exception) {
            }
            // remotes is cleared first, so only ids from this response remain. Each RemoteId puts
            // its RemoteName as key and its Id as value. An entry missing either attribute is
            // skipped.
            episodex.remotes.clear()
            (episodeNode.getElementsByTagName("RemoteIds").item(0) as? Element)?.let {
                val remoteCount = it.getElementsByTagName("RemoteId")
                for (i in 0 until remoteCount.length) {
                    try {
                        episodex.remotes.put(
                            remoteCount.item(i).attributes.getNamedItem("RemoteName").nodeValue,
                            remoteCount.item(i).attributes.getNamedItem("Id").nodeValue
                        )
                    } catch (e: Exception) {
                    }
                }
            }

            run {
                val personNodes = episodeNode.getElementsByTagName("Persons")?.item(0)?.childNodes
                if (personNodes != null) {
                    // ActorCount is converted outside any inner try. A non-numeric value ends the
                    // whole parse with null, and a missing one gives -1.
                    episodex.credits.count = episodeNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorCount")?.textContent?.toInt() ?: -1
                    for (i in 0 until personNodes.length) {
                        val node = personNodes.item(i)
                        val personFromNode = parsePerson(node)
                        if (personFromNode != null) {
                            episodex.credits.persons.add(personFromNode)
                        }
                    }
                }
            }
            ///////////////////////////////////////////////////////////////////
            //Episode Personal Fields
            ///////////////////////////////////////////////////////////////////

            val nodes = document.getElementsByTagName("EpisodePersonal")
            // Personal fields come from the first EpisodePersonal element in the whole document.
            // Each reads the attribute first and falls back to a descendant element of the same
            // name.
            if (nodes.length > 0) {
                val personalNode = nodes.item(0) as Element
                try {
                    episodex.people.accessDate = MediaUtils.instance.parseDate(
                        personalNode.attributes?.getNamedItem("AddedDate")?.textContent
                            ?: personalNode.getElementsByTagName("AddedDate")?.item(0)?.textContent
                    )
                } catch (ignore: Exception) {
                }
                try {
                    // When Rating is missing in both places the value is -1. An empty or
                    // non-numeric value leaves the default.
                    episodex.people.rating =
                        (personalNode.attributes?.getNamedItem("Rating")?.textContent ?: personalNode.getElementsByTagName("Rating")?.item(0)?.textContent
                        ?: "-1").toInt()
                } catch (ignore: Exception) {
                }
                try {
                    episodex.people.personalDataChanged = MediaUtils.instance.parseDate(
                        personalNode.attributes?.getNamedItem("DataChanged")?.textContent
                            ?: personalNode.getElementsByTagName("DataChanged")?.item(0)?.textContent
                    )
                } catch (ignore: Exception) {
                }
                try {
                    // The first child's node value of DunePaths is stored. An element with no
                    // child, or whose first child has no value, stores an empty string.
                    personalNode.getElementsByTagName("DunePaths")?.item(0)?.let { duneNode ->
                        episodex.people.extraInfo = duneNode.firstChild?.nodeValue ?: ""
                    }
                } catch (ignore: Exception) {
                }
                try {
                    // Watched events are the WatchedEvent elements under CalroLia. Each needs
                    // Date, Name, Notes, How, Before and a numeric State. An event missing any of
                    // them is skipped on its own.
                    personalNode.getElementsByTagName("CalroLia")?.item(0)?.let {
                        val events = (it as Element).getElementsByTagName("WatchedEvent")
                        for (i in 0 until events.length) {
                            val watchedEventNode = events.item(i)
                            try {
                                val item2 = WatchedEvent()
                                item2.dateTimestamp = MediaUtils.instance.parseDate(watchedEventNode.attributes.getNamedItem("Date").textContent)
                                item2.name = watchedEventNode.attributes.getNamedItem("Name").textContent
                                item2.notes = watchedEventNode.attributes.getNamedItem("Notes").textContent
                                item2.how = watchedEventNode.attributes.getNamedItem("How").textContent
                                // Before is compared case-sensitively with True, unlike the
                                // personal flags below, which ignore case.
                                item2.before = "True" == watchedEventNode.attributes.getNamedItem("Before").textContent
                                item2.state = watchedEventNode.attributes.getNamedItem("State").textContent.toInt()
                                episodex.people.watchedEvents.add(item2)
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
                try {
                    // These four flags compare with true ignoring case. DiscConnected fills
                    // personalOnline, InCollection and InDatabase fill their own fields, and
                    // Online fills watched.
                    episodex.personalOnline = "true".equals(
                        personalNode.attributes?.getNamedItem("DiscConnected")?.textContent
                            ?: personalNode.getElementsByTagName("DiscConnected")?.item(0)?.textContent,
                        ignoreCase = true
                    )
                } catch (ignore: Exception) {
                }
                try {
                    episodex.inCollection = "true".equals(
                        personalNode.attributes?.getNamedItem("InCollection")?.textContent
                            ?: personalNode.getElementsByTagName("InCollection")?.item(0)?.textContent,
                        ignoreCase = true
                    )
                } catch (ignore: Exception) {
                }
                try {
                    episodex.inDatabase = "true".equals(
                        personalNode.attributes?.getNamedItem("InDatabase")?.textContent
                            ?: personalNode.getElementsByTagName("InDatabase")?.item(0)?.textContent,
                        ignoreCase = true
                    )
                } catch (ignore: Exception) {
                }
                try {
                    episodex.watched = "true".equals(
                        personalNode.attributes?.getNamedItem("Online")?.textContent
                            ?: personalNode.getElementsByTagName("Online")?.item(0)?.textContent,
                        ignoreCase = true
                    )
                } catch (ignore: Exception) {
                }
            }
        } catch (ex: Exception) {
            // Only failures outside the per-field tries reach this handler, such as a missing
            // Episode Id or a bad ActorCount.
            return null
        }
        return episodex
    }

    /**
     * Builds a SearchFilter credit from one Person node. Each value comes from a descendant
     * element if one exists, else from the attribute of the same name, and each field is guarded
     * so a bad value keeps its default. A non-element node yields a filter with default fields,
     * never null.
     */
    private fun parsePerson(node: Node): SearchFilter? {
        val person = SearchFilter()
        val personElement = node as? Element
        if (personElement != null) {
            try {
                // A numeric Type attribute indexes PersonRole.values(), so Type="2" picks the
                // third role. Otherwise a Type child is tried first as a number, then as a label.
                // An index past the enum throws and role keeps its default.
                val typeAttr = personElement.attributes?.getNamedItem("Type")
                if (typeAttr != null && !TextUtils.isEmpty(typeAttr.textContent) && typeAttr.textContent.toIntOrNull() != null) {
                    person.role = PersonRole.values()[typeAttr.textContent.toInt()]
                } else if (personElement.getElementsByTagName("Type").length > 0) {
                    val roleInteger = personElement.getElementsByTagName("Type").item(0).textContent.toIntOrNull()
                    if (roleInteger != null) {
                        person.role = PersonRole.values()[roleInteger]
                    } else person.role = PersonRole.fromLabel(personElement.getElementsByTagName("Type").item(0).textContent)
                }
            } catch (ignore: Exception) {
            }
            try {
                // Role, Name, ID and Image prefer the element over the attribute. Because
                // getElementsByTagName searches at any depth, a nested element with that name also
                // counts.
                if (personElement.getElementsByTagName("Role").length > 0) {
                    person.title = personElement.getElementsByTagName("Role").item(0).textContent
                } else {
                    person.title = personElement.attributes.getNamedItem("Role").textContent
                }
            } catch (ignore: Exception) {
            }
            try {
                if (personElement.getElementsByTagName("Name").length > 0) {
                    person.fullName = personElement.getElementsByTagName("Name").item(0).textContent
                } else {
                    person.fullName = personElement.attributes.getNamedItem("Name").textContent
                }
            } catch (ignore: Exception) {
            }
            try {
                // ID is stored in alias and Image in nickname. PhotoChanged and DataChanged,
                // parsed as dates below, go to minYear and maxYear.
                if (personElement.getElementsByTagName("ID").length > 0) {
                    person.alias = personElement.getElementsByTagName("ID").item(0).textContent
                } else {
                    person.alias = personElement.attributes.getNamedItem("ID").textContent
                }
            } catch (ignore: Exception) {
            }
            try {
                if (personElement.getElementsByTagName("Image").length > 0) {
                    person.nickname = personElement.getElementsByTagName("Image").item(0).textContent
                } else {
                    person.nickname = personElement.attributes.getNamedItem("Image").textContent
                }
            } catch (ignore: Exception) {
            }
            try {
                if (personElement.getElementsByTagName("PhotoChanged").length > 0) {
                    person.minYear = MediaUtils.instance.parseDate(personElement.getElementsByTagName("PhotoChanged").item(0).textContent)
                } else {
                    person.minYear = MediaUtils.instance.parseDate(personElement.attributes.getNamedItem("PhotoChanged").textContent)
                }
            } catch (ignore: Exception) {
            }
            try {
                if (personElement.getElementsByTagName("DataChanged").length > 0) {
                    person.maxYear = MediaUtils.instance.parseDate(personElement.getElementsByTagName("DataChanged").item(0).textContent)
                } else {
                    person.maxYear = MediaUtils.instance.parseDate(personElement.attributes.getNamedItem("DataChanged").textContent)
                }
            } catch (ignore: Exception) {
            }
            try {
                // ImageWidth and ImageHeight go to minRuntime and maxRuntime. A missing attribute
                // gives -1. Non-numeric element or attribute text throws and keeps the default.
                if (personElement.getElementsByTagName("ImageWidth").length > 0) {
                    person.minRuntime = personElement.getElementsByTagName("ImageWidth").item(0).textContent.toInt()
                } else {
                    person.minRuntime = personElement.attributes.getNamedItem("ImageWidth")?.textContent?.toInt() ?: -1
                }
            } catch (ignore: Exception) {
            }
            try {
                if (personElement.getElementsByTagName("ImageHeight").length > 0) {
                    person.maxRuntime = personElement.getElementsByTagName("ImageHeight").item(0).textContent.toInt()
                } else {
                    person.maxRuntime = personElement.attributes.getNamedItem("ImageHeight")?.textContent?.toInt() ?: -1
                }
            } catch (ignore: Exception) {
            }
            try {
                // Sort gives sortOrder with the same element-then-attribute rule. A missing
                // attribute gives -1.
                if (personElement.getElementsByTagName("Sort").length > 0) {
                    person.sortOrder = personElement.getElementsByTagName("Sort").item(0).textContent.toInt()
                } else {
                    person.sortOrder = personElement.attributes.getNamedItem("Sort")?.textContent?.toInt() ?: -1
                }
            } catch (ignore: Exception) {
            }
        }
        return person
    }

    // XML response parser; the method below reads one item's personal data fields from an XML node.
    // Each field is read on its own, so one bad value does not stop the others.
	// Returns null only when PersonalData cannot be constructed. Otherwise it always returns an
	// item, and any field whose node is missing or cannot be parsed keeps its default.
	private fun parseItem(nodeItem: Node): PersonalData?
	{
		val parsedItem: PersonalData
		try
		{
			parsedItem = PersonalData()
		}
		catch (e: Exception)
		{
			return null
		}

		try
		{
			// Every getValFromNode call prefers the attribute over a direct child of the same
			// name, so this parser reads both attribute-style and element-style personal data.
			parsedItem.group = OwnershipStatus.fromLabel(getValFromNode(nodeItem, "Group"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// A missing CollectionNumber becomes -1. An empty or non-numeric one throws and keeps
			// the default.
			parsedItem.collectionNumber = (getValFromNode(nodeItem, "CollectionNumber") ?: "-1").toInt()
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// The Online value fills setAside, compared with true ignoring case. Absent means
			// false.
			parsedItem.setAside = "true".equals(getValFromNode(nodeItem, "Online"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// The date fields here use MediaUtils.parseDate, not MediaUtils.instance.parseDate as
			// elsewhere.
			parsedItem.accessDate = MediaUtils.parseDate(getValFromNode(nodeItem, "Added"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.loan.lentTo = getValFromNode(nodeItem, "LentTo")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.loan.dueDate = MediaUtils.parseDate(getValFromNode(nodeItem, "LentDue"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.rating = (getValFromNode(nodeItem, "Rating") ?: "-1").toInt()
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.location = getValFromNode(nodeItem, "Location")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// The purchase date comes from Purchased first, then from PurchasedDate when the first
			// is missing or empty.
			var date = getValFromNode(nodeItem, "Purchased")
			if (TextUtils.isEmpty(date))
			{
				date = getValFromNode(nodeItem, "PurchasedDate")
			}
			parsedItem.purchaseDate = MediaUtils.parseDate(date)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// The price comes from PurchasePrice, then Price. When both are missing or empty -1.0
			// is stored. Price="19.99" gives 19.99, and text that is not a number keeps the
			// default.
			var price = getValFromNode(nodeItem, "PurchasePrice")
			if (TextUtils.isEmpty(price))
			{
				price = getValFromNode(nodeItem, "Price")
			}
			parsedItem.purchasePrice = java.lang.Double.parseDouble(if (TextUtils.isEmpty(price)) "-1.0" else price)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// The currency comes from PurchaseCurrency, else from the Currency attribute on the
			// Price child. <Price Currency="EUR">19.99</Price> yields "EUR" here and 19.99 above.
			var currency = getValFromNode(nodeItem, "PurchaseCurrency")
			if (TextUtils.isEmpty(currency))
			{
				currency = getCurrencyFromNode(nodeItem, "Price")
			}
			parsedItem.purchaseCurrency = currency
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.purchasePlace = getValFromNode(nodeItem, "PurchasePlace")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// ValuePer, else ValuePerDate. The value amount and currency below follow the same
			// pattern with ValuePerAmount, Value and the Currency attribute of the Value child.
			var date = getValFromNode(nodeItem, "ValuePer")
			if (TextUtils.isEmpty(date))
			{
				date = getValFromNode(nodeItem, "ValuePerDate")
			}
			parsedItem.valuePerDate = MediaUtils.parseDate(date)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var price = getValFromNode(nodeItem, "ValuePerAmount")
			if (TextUtils.isEmpty(price))
			{
				price = getValFromNode(nodeItem, "Value")
			}
			parsedItem.valuePerAmount = java.lang.Double.parseDouble(if (TextUtils.isEmpty(price)) "-1.0" else price)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var currency = getValFromNode(nodeItem, "ValuePerCurrency")
			if (TextUtils.isEmpty(currency))
			{
				currency = getCurrencyFromNode(nodeItem, "Value")
			}
			parsedItem.valuePerCurrency = currency
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// A missing SuggestedPrice becomes -1.0. An empty or non-numeric one throws and leaves
			// the extra value at its default. The currency below is stored as extra data.
			parsedItem.setExtraValue(java.lang.Double.parseDouble(getValFromNode(nodeItem, "SuggestedPrice") ?: "-1.0"))

		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.setExtraData(getValFromNode(nodeItem, "SuggestedPriceCurrency"))

		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.condition = getValFromNode(nodeItem, "Condition")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.notes = getValFromNode(nodeItem, "Notes")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.tags = getValFromNode(nodeItem, "Tags")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var title = getValFromNode(nodeItem, "PersonalTitle")
			if (TextUtils.isEmpty(title))
			{
				title = getValFromNode(nodeItem, "Title")
			}
			parsedItem.title = title
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var sortTitle = getValFromNode(nodeItem, "PersonalSortTitle")
			if (TextUtils.isEmpty(sortTitle))
			{
				sortTitle = getValFromNode(nodeItem, "SortTitle")
			}
			parsedItem.sortTitle = sortTitle
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// ExcludeOnlineCollection, else ExcludeOnline, compared with true. The mobile pair
			// below fills inCollection the same way.
			var exclude = getValFromNode(nodeItem, "ExcludeOnlineCollection")
			if (TextUtils.isEmpty(exclude))
			{
				exclude = getValFromNode(nodeItem, "ExcludeOnline")
			}
			parsedItem.excludeOnline = "true".equals(exclude, ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var exclude = getValFromNode(nodeItem, "ExcludeMobileSoftware")
			if (TextUtils.isEmpty(exclude))
			{
				exclude = getValFromNode(nodeItem, "ExcludeMobile")
			}
			parsedItem.inCollection = ("true".equals(exclude, ignoreCase = true))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.invisibleToFriends = "true".equals(getValFromNode(nodeItem, "InvisibleToFriends"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// Categories come either as a "|"-separated attribute or as child nodes of a Categories element
			val categoriesNode = nodeItem.attributes?.getNamedItem("Categories")
			if (categoriesNode != null)
			{
				val categories = if (TextUtils.isEmpty(categoriesNode.textContent))
				{
					emptyList<String>()
				}
				else
				{
					// split keeps empty pieces, so "A||B" gives "A", "" and "B", and "A|" ends
					// with an empty category. An empty attribute adds nothing.
					categoriesNode.textContent!!.split("|")
				}
				parsedItem.categories.addAll(categories)
			}
			else
			{
				val catNode = getNodeFromNode(nodeItem, "Categories")
				if (catNode != null)
				{
					// Each child node of the Categories element adds its text content, whatever
					// the child's kind.
					for (i in 0 until catNode.childNodes.length)
					{
						parsedItem.categories.add(catNode.childNodes.item(i).textContent)
					}
				}
			}
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.personalDataChanged = MediaUtils.parseDate(getValFromNode(nodeItem, "DataChanged"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// Reads WatchedEvent the same way as parseEpisode. A missing attribute or a
			// non-numeric State skips only that event.
			val nodeWatchedEvents = (nodeItem as Element).getElementsByTagName("CalroLia").item(0)
			if (nodeWatchedEvents != null)
			{
				val events = (nodeWatchedEvents as Element).getElementsByTagName("WatchedEvent")
				for (i in 0 until events.length)
				{
					val nodeEvent = events.item(i)
					try
					{
						val wEvent = WatchedEvent()
						wEvent.dateTimestamp = MediaUtils.parseDate(nodeEvent.attributes.getNamedItem("Date").textContent)
						wEvent.name = nodeEvent.attributes.getNamedItem("Name").textContent
						wEvent.notes = nodeEvent.attributes.getNamedItem("Notes").textContent
						wEvent.how = nodeEvent.attributes.getNamedItem("How").textContent
						wEvent.before = "True" == nodeEvent.attributes.getNamedItem("Before").textContent
						wEvent.state = nodeEvent.attributes.getNamedItem("State").textContent.toInt()
						parsedItem.watchedEvents.add(wEvent)
					}
					catch (e: Exception)
					{

					}

				}
			}
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// DunePaths is searched among all descendants, while the getValFromNode fields see
			// only attributes and direct children.
			val nodeDunePaths = (nodeItem as Element).getElementsByTagName("DunePaths").item(0)

			if (nodeDunePaths != null)
			{
				var content = ""
				if (null != nodeDunePaths.firstChild)
				{
					content = nodeDunePaths.firstChild.nodeValue ?: ""
				}

				parsedItem.extraInfo = content
			}
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// DiscConnected sets hidden, and OnlyDiscConnected below sets its own flag; both
			// ignore case.
			parsedItem.hidden = "true".equals(getValFromNode(nodeItem, "DiscConnected"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.onlyDiscConnected = "true".equals(getValFromNode(nodeItem, "OnlyDiscConnected"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// LastEpisodeAdded and LastEpisodePersonalDataChanged fill createdDate and
			// modifiedDate.
			parsedItem.createdDate = MediaUtils.parseDate(getValFromNode(nodeItem, "LastEpisodeAdded"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.modifiedDate = MediaUtils.parseDate(getValFromNode(nodeItem, "LastEpisodePersonalDataChanged"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// Type is kept as raw text; it is not resolved to an enum here.
			parsedItem.type = getValFromNode(nodeItem, "Type")
		}
		catch (ignored: Exception)
		{

		}

		return parsedItem
	}


    /**
     * Reads one side of a physical disc. side is appended to the tag names, so "A" reads
     * DiscIdSideA and TitlesSideA. The returned holder's value is the DiscIdSide text, null when
     * the node is not an element or the element is missing.
     */
    private fun parseDisc(node: Node, side: String?): StringHolder {
        val alt = StringHolder()
        val xElement: Element? = if (node is Element) node else null
        alt.value = xElement?.getElementsByTagName("DiscIdSide" + side)?.item(0)?.textContent
        val xElement2: Element? = if (node is Element) node else null
        val xdn: NodeList? = xElement2?.getElementsByTagName("TitlesSide" + side)
        if (xdn != null && xdn.length > 0) {
            val xn = xdn.item(0) as Element

            val xdnTitles = xn.getElementsByTagName("Title")
            if (xdnTitles != null && xdnTitles.length > 0) {
                val nodeCount = xdnTitles.length
                for (i in 0 until nodeCount) {
                    val title = DiscSideTitle()

                    // ContainsEpisode and MainMovie compare with True ignoring case, and a missing
                    // attribute means false.
                    var value = xdnTitles.item(i)?.attributes?.getNamedItem("ContainsEpisode")?.textContent
                    title.isContainsEpisode = "True".equals(value, ignoreCase = true)

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("MainMovie")?.textContent
                    title.isMainMovie = "True".equals(value, ignoreCase = true)

                    // Numeric attributes use -1 when missing or empty. Non-numeric text throws out
                    // of parseDisc, which has no try, so inside parseMovie the whole title becomes
                    // null.
                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Number")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.number = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Hours")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.hours = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Minutes")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.minutes = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Seconds")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.seconds = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("Frames")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.frames = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("FPS")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.fps = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("TVSeason")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.tvSeason = value.toInt()

                    value = xdnTitles.item(i)?.attributes?.getNamedItem("TVEpisode")?.textContent ?: "-1"
                    value = if (TextUtils.isEmpty(value)) "-1" else value
                    title.tvEpisode = value.toInt()

                    // Chapters are searched among all descendants of the title and read with the
                    // same -1 rules for numbers.
                    val xdnChapters = (xdnTitles.item(i) as Element).getElementsByTagName("Chapter")
                    if (xdnChapters != null && xdnChapters.length > 0) {
                        for (j in 0 until xdnChapters.length) {
                            val chapter = Chapter()

                            var valueChapter = xdnChapters.item(j)?.attributes?.getNamedItem("ContainsEpisode")?.textContent
                            chapter.containsEpisode = "True".equals(valueChapter, ignoreCase = true)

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

                            title.chapters.add(chapter)
                        }
                    }
                }
            }
        }
        return alt
    }

    /**
     * Builds a Poster from an image node. Each field comes from a descendant element when one
     * exists, else from the attribute of the same name. A non-element node gives an empty Poster,
     * and a missing or malformed field keeps its default. The result is never null.
     */
    private fun parseItem2(node: Node): Poster {
        val item = Poster()
        if (node !is Element) return item

        try {
            item.id = if (node.getElementsByTagName("Id").length > 0)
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
            // LanguageCode is resolved with fromCode before the assignment, so if the lookup
            // throws, language keeps its default.
            val languageCode: LanguageCode = if (node.getElementsByTagName("LanguageCode").length > 0)
                LanguageCode.fromCode(node.getElementsByTagName("LanguageCode").item(0).textContent)
            else
                LanguageCode.fromCode(node.attributes.getNamedItem("LanguageCode").textContent)

            item.language = languageCode
        } catch (e: Exception) {

        }

        try {
            // Rating and UserRating must be integers, so "7.5" throws and the field keeps its
            // default.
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

        try {
            item.serieGuid = if (node.getElementsByTagName("SerieGuid").length > 0)
                node.getElementsByTagName("SerieGuid")?.item(0)?.textContent
            else
                node.attributes.getNamedItem("SerieGuid")?.textContent
        } catch (e: Exception) {

        }

        try {
            // A missing Number attribute gives -1, whereas a missing Resolution below throws and
            // keeps the default.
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
            // IsUserSelected is case-sensitive: only exactly "True" counts.
            item.isUserSelected = if (node.getElementsByTagName("IsUserSelected").length > 0)
                "True" == node.getElementsByTagName("IsUserSelected").item(0).textContent
            else
                "True" == node.attributes.getNamedItem("IsUserSelected").textContent
        } catch (e: Exception) {

        }

        return item
    }

    // Joins every disc's sides as name##device##path, each disc with a location followed by "##".
    private fun buildLocations(xdnDisc: Node): String {
        val str = StringBuilder("")
        val xdnLoc = xdnDisc.childNodes
        val xdnLocCount = xdnLoc.length

        for (j in 0 until xdnLocCount) {
            val xElement = xdnLoc.item(j)
            // Only direct children named Disc, in any case, that have attributes are used. The
            // name falls back to a single space.
            if (xElement.nodeName.equals("Disc", ignoreCase = true)
                && xElement.attributes != null) {

                val discName = if (xElement.attributes.getNamedItem("Name") != null)
                    xElement.attributes.getNamedItem("Name").nodeValue
                else
                    " "

                var pathA: String? = null
                var pathB: String? = null
                // A device name stays Offline unless both the location and its type attribute are
                // present. toDeviceName maps the numeric type.
                var deviceA = "Offline"
                var deviceB = "Offline"

                if (xElement.attributes.getNamedItem("LocationA") != null) {
                    pathA = xElement.attributes.getNamedItem("LocationA").nodeValue
                    if (xElement.attributes.getNamedItem("TypeA") != null)
                        // A non-numeric TypeA throws out of buildLocations. In parseMovie that
                        // makes the whole title null. TypeB below behaves the same.
                        deviceA = toDeviceName(xElement.attributes.getNamedItem("TypeA").nodeValue)
                }

                if (xElement.attributes.getNamedItem("LocationB") != null) {
                    pathB = xElement.attributes.getNamedItem("LocationB").nodeValue
                    if (xElement.attributes.getNamedItem("TypeB") != null)
                        deviceB = toDeviceName(xElement.attributes.getNamedItem("TypeB").nodeValue)
                }

                // Name="D1" LocationA="/a" TypeA="1" LocationB="/b" TypeB="2" gives "D1 (side
                // A)##Folder##/a##D1 (side B)##File##/b##". With only LocationA it gives
                // "D1##Folder##/a##".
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
                    // The separator goes only between sides, so each side stays
                    // name##device##path.
                    if (pathA != null) str.append("##")
                    str.append(discName)
                    str.append(" (")
                    str.append("side")
                    str.append(" B)")
                    str.append("##")
                    str.append(deviceB)
                    str.append("##")
                    str.append(pathB)
                }

                if (pathA != null || pathB != null) str.append("##")
            }
        }

        return str.toString()
    }


    /**
     * Reads a collection sync response into CollectionsSyncResult. Titles, series and movies under
     * the first Response become Disc, TvSeries and MovieItem entries keyed by their lowercased
     * server id. There is no try, so a missing required attribute throws to the caller.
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
        var xDate: Long?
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
                // Each list container is optional. A missing Series, Movies or Titles leaves its
                // node list null, and that kind is skipped in the loop.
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
                // With 3 titles, 1 series and 0 movies there are three rounds: the series is read
                // in round 0, and a title in each round.
                for (xIndex in 0 until xMaxLength) {
                    if (xFullNodes != null && xFullNodes.length > xIndex) {
                        xFullNode = xFullNodes.item(xIndex) as Element
                        xId = xFullNode.attributes.getNamedItem("ID").nodeValue
                        // Ids are lowercased with the default locale before keying the map, so ids
                        // differing only in case share one key.
                        xDisc = Disc(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xFullNode.attributes.getNamedItem("CollectionNumber")
                        // CollectionNumber, DataChanged, PersonalDataChanged, CoversChanged and
                        // WorksAsTVSeries are required on each Title. A missing one makes
                        // nodeValue throw out of the method.
                        xDisc.people.collectionNumber = (Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("DataChanged").nodeValue)
                        xDisc.timestamp = xDate
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("PersonalDataChanged").nodeValue)
                        xDisc.people.personalDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xFullNode.attributes.getNamedItem("CoversChanged").nodeValue)
                        xDisc.getCoverInfo().setMediaId(xDate)
                        xDisc.setWorkAsTvSeries("true".equals(xFullNode.attributes.getNamedItem("WorksAsTVSeries").nodeValue, ignoreCase = true))
                        xTmpAttribute = xFullNode.attributes.getNamedItem("TVSeriesID")
                        // TVSeriesID and MovieID are optional. They are stored lowercased, or null
                        // when the attribute or its value is absent.
                        xDisc.setConnectedSerieItemId(if (xTmpAttribute == null || xTmpAttribute.nodeValue == null) null else xTmpAttribute.nodeValue.lowercase(Locale.getDefault()))
                        xTmpAttribute = xFullNode.attributes.getNamedItem("MovieID")
                        xDisc.setConnectedMovieItemId(if (xTmpAttribute == null || xTmpAttribute.nodeValue == null) null else xTmpAttribute.nodeValue.lowercase(Locale.getDefault()))
                        result.getItems()[xDisc.idOnServer] = xDisc
                    }
                    if (xPartialNodes != null && xPartialNodes.length > xIndex) {
                        xPartialNode = xPartialNodes.item(xIndex) as Element
                        xId = xPartialNode.attributes.getNamedItem("ID").nodeValue
                        xSerie = TvSeries(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xPartialNode.attributes.getNamedItem("CollectionNumber")
                        // Every listed attribute is required on a Serie, including
                        // PersonalDatachanged spelled with a lower-case c and both episode counts.
                        xSerie.people.collectionNumber = (Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xSerie.settingsLanguage = (Language.fromLanguageCodeString(xPartialNode.attributes.getNamedItem("LanguageCode").nodeValue))
                        xSerie.settingsCountry = (Country.fromInnerNameString(xPartialNode.attributes.getNamedItem("Country").nodeValue))
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("GlobalDataChanged").nodeValue)
                        xSerie.timestamp = xDate
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LanguageSpecifiedDataChanged").nodeValue)
                        xSerie.languageDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("EnglishPartDataChanged").nodeValue)
                        xSerie.languageEnglishDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("CountrySpecificDataChanged").nodeValue)
                        xSerie.countryDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("NeutralCountrySpecificDataChanged").nodeValue)
                        xSerie.neutralCountryDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("PersonalDatachanged").nodeValue)
                        xSerie.people.personalDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LastEpisodeAdded").nodeValue)
                        xSerie.people.lastEpisodeAdded = (xDate)
                        xDate = MediaUtils.parseDate(xPartialNode.attributes.getNamedItem("LastEpisodePersonalDataChanged").nodeValue)
                        xSerie.people.lastEpisodePersonalDataChanged = (xDate)
                        xSerie.totalEpisodeCount = (Integer.parseInt(xPartialNode.attributes.getNamedItem("NumberOfEpisodes").nodeValue))
                        xSerie.collectedEpisodeCount = (Integer.parseInt(xPartialNode.attributes.getNamedItem("NumberOfEpisodesInCollection").nodeValue))
                        xSerie.people.onlyDiscConnected = ("true".equals(xPartialNode.attributes.getNamedItem("OnlyDiscConnected").nodeValue, ignoreCase = true))
                        result.getItems()[xSerie.idOnServer] = xSerie
                    }
                    if (xMovieNodes != null && xMovieNodes.length > xIndex) {
                        xMovieNode = xMovieNodes.item(xIndex) as Element
                        xId = xMovieNode.attributes.getNamedItem("ID").nodeValue
                        // Movies read the same attributes as series, without the episode fields
                        // and last-episode dates.
                        xMovie = MovieItem(xId.lowercase(Locale.getDefault()))
                        xCollectionNumberAttribute = xMovieNode.attributes.getNamedItem("CollectionNumber")
                        xMovie.people.collectionNumber = (Integer.parseInt(xCollectionNumberAttribute.nodeValue))
                        xMovie.settingsLanguage = (Language.fromLanguageCodeString(xMovieNode.attributes.getNamedItem("LanguageCode").nodeValue))
                        xMovie.settingsCountry = (Country.fromInnerNameString(xMovieNode.attributes.getNamedItem("Country").nodeValue))
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("GlobalDataChanged").nodeValue)
                        xMovie.timestamp = xDate
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("LanguageSpecifiedDataChanged").nodeValue)
                        xMovie.languageDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("EnglishPartDataChanged").nodeValue)
                        xMovie.languageEnglishDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("CountrySpecificDataChanged").nodeValue)
                        xMovie.countryDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("NeutralCountrySpecificDataChanged").nodeValue)
                        xMovie.countryNeutralDataChanged = (xDate)
                        xDate = MediaUtils.parseDate(xMovieNode.attributes.getNamedItem("PersonalDatachanged").nodeValue)
                        xMovie.people.personalDataChanged = (xDate)
                        xMovie.people.onlyDiscConnected = ("true".equals(xMovieNode.attributes.getNamedItem("OnlyDiscConnected").nodeValue, ignoreCase = true))
                        result.getItems()[xMovie.idOnServer] = xMovie
                    }
                }
            }
        }

        return result
    }

    /**
     * Maps the key exists to the exists attribute of the first Response. A null document, no
     * Response or a missing attribute give an empty map.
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
                exists["exists"] = nnmnp.textContent
            }
        } catch (e: Exception) {
        }

        return exists
    }

    /**
     * The coupon is the whole text content of the first Response, stored only when its status is
     * ok in any case. Any other status, or a missing part, leaves the map empty.
     */
    fun parseCouponCode(response: Document?): HashMap<String, String> {
        val couponCode = HashMap<String, String>(1)
        if (response == null) return couponCode
        try {
            val responseNode = response.getElementsByTagName("Response").item(0)
            if ("ok".equals(responseNode.attributes.getNamedItem("status").nodeValue, ignoreCase = true)) {
                couponCode["CouponCode"] = responseNode.textContent
            }
        } catch (e: Exception) {
        }

        return couponCode
    }

    /**
     * Same lookup as parseExists: exists from the first Response's exists attribute, and an empty
     * map when any part is missing.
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
     * Reads Newsletter and ReleaseNotification from the first Newsletter element. There is no try,
     * so a missing element or attribute throws to the caller, and only a null document gives an
     * empty map.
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
     * Collects the first GlobalChanged, CountryChanged, NeutralCountryChanged, LanguageChanged and
     * EnglishLanguageChanged anywhere in the document. An absent element is left out of the map.
     * The value is the first child's node value, so an element present with no child throws.
     */
    fun parseChangeFlags(xmlResponse: Document?): HashMap<String, String> {
        val flags = HashMap<String, String>()
        var xNodeList: Node?

        if (xmlResponse != null) {
            // Parse GlobalChanged
            xNodeList = xmlResponse.getElementsByTagName("GlobalChanged").item(0)
            if (xNodeList != null) {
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

    // Reads model objects from already parsed XML responses of the web service.

    fun parseTitleTree(document: Document?) : Disc? {
        // Builds a box set tree from the first Title. The parent keeps only its WebServiceID, or
        // "" when missing. Each Title under its first Children element becomes a child Disc. Null
        // comes back only for a null document or no Title.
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
                                            // Missing text attributes become empty strings, and
                                            // toIntOrNull turns missing or non-numeric numbers
                                            // into -1, so no conversion here can throw.
                                            disc.sortTitle = attributes.getNamedItem("Title")?.textContent ?: ""
                                            disc.tagline = attributes.getNamedItem("strTitle")?.textContent ?: ""
                                            disc.originalTitle = attributes.getNamedItem("OriginalTitle")?.textContent ?: ""
                                            disc.edition = attributes.getNamedItem("Edition")?.textContent ?: ""
                                            disc.discTypes.add(DiscItemType.fromLabel(attributes.getNamedItem("Type")?.textContent ?: ""))

                                            // Country goes through Country.fromName here, not
                                            // fromInnerNameString as in parseMovie and
                                            // parseTitles2.
                                            disc.releaseCountry = Country.fromName(attributes.getNamedItem("Country")?.textContent ?: "")
                                            disc.productionYear = attributes.getNamedItem("Year")?.textContent?.toIntOrNull() ?: -1

                                            // The thumbnail values are written to the THUMB entry
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.url = attributes.getNamedItem("Thumbnail")?.textContent ?: ""
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.width = attributes.getNamedItem("ThumbnailWidth")?.textContent?.toIntOrNull() ?: -1
                                            disc.coverInfo.covers[CoverInfo.CoverSize.THUMB]!!.height = attributes.getNamedItem("ThumbnailHeight")?.textContent?.toIntOrNull() ?: -1
                                            // The big thumbnail values go to the BIG_THUMB entry.
                                            // An absent BigThumbnail leaves an empty url and a
                                            // size of -1 there.
                                            disc.coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB]!!.url = attributes.getNamedItem("BigThumbnail")?.textContent ?: ""
                                            disc.coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB]!!.width = attributes.getNamedItem("BigThumbnailWidth")?.textContent?.toIntOrNull() ?: -1
                                            disc.coverInfo.covers[CoverInfo.CoverSize.BIG_THUMB]!!.height = attributes.getNamedItem("BigThumbnailHeight")?.textContent?.toIntOrNull() ?: -1
                                            // isBoxSet is set with each child added, so it is true
                                            // exactly when at least one child Title was read.
                                            result!!.boxSet.isBoxSet = true
                                            result!!.boxSet.items.add(disc)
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
     * Reads the same five change flags as parseChangeFlags. Each present element contributes its
     * first child's node value, and an element without a child throws.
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
     * Copies whichever of the six listed keys appear as attributes on the first matching
     * configuration element. A null document or missing element is caught and yields an empty map.
     * Absent attributes are left out.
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
     * Each Backdrop under the first Backdrops element becomes a MovieInfo. MovieId goes to
     * description, SerieGuid to title, File720p and Hash720p to originalTitle and director,
     * File1080p and Hash1080p to imageUrl and releaseDate. An exception ends the loop but keeps
     * the entries already added.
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
     * Collects the AppEdition of every Client under the first Clients element of the first
     * Response. Texts that map to UNDEFINED are dropped, and missing containers give an empty
     * list.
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
     * Reads every Episode element in the document once an Episodes element exists. Every attribute
     * listed is required per episode, and the first missing or malformed one ends the loop,
     * keeping the episodes already added.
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
                episode.inDatabase = "True" == node.attributes.getNamedItem("InDatabase").textContent
                episode.watched = "True" == node.attributes.getNamedItem("Online").textContent

                episode.timestamp = MediaUtils.parseDate(node.attributes.getNamedItem("GlobalDataChanged").textContent)
                episode.people.personalDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("PersonalDataChanged").textContent)
                episode.languageDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("LanguageDataChanged").textContent)
                episode.countryDataChanged = MediaUtils.parseDate(node.attributes.getNamedItem("CountryDataChanged").textContent)
                episode.settingsLanguage = Language.fromCode(node.attributes.getNamedItem("LanguageCode").textContent)
                // A Watched value of exactly True adds one WatchedEvent with default fields. Any
                // other value adds none.
                if ("True" == node.attributes.getNamedItem("Watched").textContent)
                    episode.people.watchedEvents.add(WatchedEvent())
                episode.countryFirstAired = MediaUtils.parseDate(node.attributes.getNamedItem("CountryFirstAired").textContent)
                episode.inCollection = "True" == node.attributes.getNamedItem("InCollection").textContent
                episode.originalFirstAired = MediaUtils.parseDate(node.attributes.getNamedItem("FirstAired").textContent)
                episode.firstAiredCountry = Country.fromName(node.attributes.getNamedItem("FirstAiredCountry").textContent)
                // An empty Name falls back to EnglishName, and SortName below to EnglishSortName.
                // The englishFields flag is added only when the fallback is non-empty.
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
     * True only when the first Response element's text is true in any case. A null document, no
     * Response or any other text give false.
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

    // Turns parsed XML documents into lists of movies, backdrops, titles and series,
    // and into sync maps.

    fun parseMovies(xmlString: Document?): ArrayList<MovieItem> {
        // Reads each Movie under the first Movies element into a MovieItem with guarded fields and
        // posters. The ID attribute and the Posters element are required per movie, and a failure
        // there ends the loop, keeping earlier movies.
        var movieList = ArrayList<MovieItem>()
        if (xmlString == null)
            return movieList
        try {

            val nodeMovies = xmlString.getElementsByTagName("Movies")
            if (nodeMovies == null || nodeMovies.length == 0)
                return ArrayList()
            val movies: Element = nodeMovies.item(0) as Element
            val nodeMovie = movies.getElementsByTagName("Movie")
            if (nodeMovie == null || nodeMovie.length == 0)
                return ArrayList()
            val iCount = nodeMovie.length
            for (i in 0..iCount - 1) {
                val nodeMovieItem: Element = nodeMovie.item(i) as Element

                val aMovie = MovieItem(nodeMovieItem.attributes.getNamedItem("ID").nodeValue)
                try {
                    aMovie.sortTitle =
                        nodeMovieItem.attributes.getNamedItem("Title").nodeValue
                } catch (ex: Exception) {
                }
                try {
                    aMovie.productionYear =
                        Integer.parseInt(nodeMovieItem.attributes.getNamedItem("Year").nodeValue)
                } catch (ex: Exception) {
                }
                try {
                    // The IMDB attribute goes into remotes under the key IMDB, and
                    // AlsoKnownAsTitle below is stored in trailerUrl.
                    aMovie.remotes["IMDB"] =
                        nodeMovieItem.attributes.getNamedItem("IMDB").nodeValue
                } catch (ex: Exception) {
                }
                try {
                    val aDetail = nodeMovieItem.attributes.getNamedItem("AlsoKnownAsTitle")
                    if (aDetail != null)
                        aMovie.trailerUrl = aDetail.nodeValue
                } catch (ex: Exception) {
                }
                try {
                    var language = nodeMovieItem.attributes.getNamedItem("LanguageCode").nodeValue
                    aMovie.settingsLanguage = Language.fromCode(language)
                } catch (ex: Exception) {
            }

                // The cast is outside the poster try. A movie without Posters makes item(0) null,
                // the cast throws, and the outer catch ends the whole walk.
                var nodePoster = nodeMovieItem.getElementsByTagName("Posters").item(0) as Element
                try {
                    var nodeAPoster = nodePoster.getElementsByTagName("Poster")
                    var iiCount = nodeAPoster.length
                    for (ii in 0..iiCount - 1) {
                        val aPoster = Poster()
                        // Each Poster needs File and ThumbFile. A missing one stops this movie's
                        // poster list, but the movie is still added.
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

    /**
     * Maps backdrops the same way as parseBackdrops, but the document must not be null: the !!
     * throws before any catch.
     */
    fun parseBackdrops2(xmlString: Document?): ArrayList<MovieInfo> {
        var movieList =  ArrayList<MovieInfo>()

        var nodeBackdrops = xmlString!!.getElementsByTagName("Backdrops")
        if(nodeBackdrops != null && nodeBackdrops.length > 0) {
            var backdrops: Element = nodeBackdrops.item(0) as Element
            val nodeBackdrop = backdrops.getElementsByTagName("Backdrop")
            if(nodeBackdrop != null && nodeBackdrop.length > 0) {
                try {
                    var iiCount = nodeBackdrop.length
                    for (i in 0..iiCount - 1) {
                        val aMovie = MovieInfo()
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

    /**
     * Reads each Title under the first Titles element. Every attribute listed is required, so the
     * first missing or malformed one ends the walk and returns the titles already added. Unlike
     * parseTitles2 it reads releasedate and ignores box set data.
     */
    fun parseTitles(xml: Document?): ArrayList<Disc> {
        val titleList = ArrayList<Disc>()
        if (xml == null)
            return titleList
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
                aMovie.productionYear = nodeTitle.attributes.getNamedItem("year").textContent.toInt()
                aMovie.discTypes.add(MediaFormat.LOOKUP.fromLabel(nodeTitle.attributes.getNamedItem("type").textContent))
                aMovie.releaseCountry = Country.fromName(nodeTitle.attributes.getNamedItem("country").textContent)
                aMovie.barcode = nodeTitle.attributes.getNamedItem("barcode").textContent
                aMovie.edition = nodeTitle.attributes.getNamedItem("edition").textContent

                aMovie.releaseDate = MediaUtils.instance.parseDate(nodeTitle.attributes.getNamedItem("releasedate").textContent)
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.THUMB).url = nodeTitle.attributes.getNamedItem("thumbnail").textContent
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.THUMB).width = nodeTitle.attributes.getNamedItem("thumbnailwidth").textContent.toInt()
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.THUMB).height = nodeTitle.attributes.getNamedItem("thumbnailheight").textContent.toInt()
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.BIG_THUMB).url = nodeTitle.attributes.getNamedItem("bigthumbnail").textContent
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.BIG_THUMB).width = nodeTitle.attributes.getNamedItem("bigthumbnailwidth").textContent.toInt()
                aMovie.coverInfo.covers.getValue(CoverInfo.CoverSize.BIG_THUMB).height = nodeTitle.attributes.getNamedItem("bigthumbnailheight").textContent.toInt()
                aMovie.files.count = nodeTitle.attributes.getNamedItem("completepercentage").textContent.toInt()

                titleList.add(aMovie)
            }

        }
        catch (ex: Exception) {

                }
                return titleList
            }

            /**
             * Reads each Serie under the first Series element into a TvSeries. Year is stored in
             * pendingCount and OriginalCountry in settingsCountry. A Serie without Posters ends
             * the walk as in parseMovies.
             */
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
                        aSeriesInfo.tagline = nodeTitle.attributes.getNamedItem("SortName").nodeValue
                        aSeriesInfo.pendingCount = Integer.parseInt(nodeTitle.attributes.getNamedItem("Year").nodeValue)
                        aSeriesInfo.settingsCountry = Country.fromName(nodeTitle.attributes.getNamedItem("OriginalCountry").nodeValue)
                        aSeriesInfo.originalNetwork = nodeTitle.attributes.getNamedItem("OriginalNetwork").nodeValue

                        var nodePoster = nodeTitle.getElementsByTagName("Posters").item(0) as Element
                        try {
                            var nodeAPoster = nodePoster.getElementsByTagName("Poster")
                            var iiCount = nodeAPoster.length
                            for (ii in 0..iiCount - 1) {
                                val aPoster = Poster()
                                aPoster.file = nodeAPoster.item(ii).attributes.getNamedItem("File").textContent
                                aPoster.thumbFile = nodeAPoster.item(ii).attributes.getNamedItem("ThumbFile").textContent
                                // Posters are collected into seasons. A Poster missing File or
                                // ThumbFile stops this list but keeps the series.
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

            /**
             * Takes every Movie element anywhere in the document. Each needs all listed
             * attributes. One Poster holding the thumbnail and bigthumbnail urls is added to
             * versions.
             */
            fun parseMovieList(xml: Document?): ArrayList<MovieItem> {
                val titleList = ArrayList<MovieItem>()
                if (xml == null)
                    return titleList
                try {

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

            /**
             * Copies PriorSynchronizedDate, SynchronizedDate and PersonalDataChanged from the
             * first Response's attributes. A missing attribute is stored as "", so once a Response
             * exists all three keys are present. A null document or no Response gives an empty
             * map.
             */
            fun parseSyncStatus(xmlString: Document?): HashMap<String, String> {
                var statusValues = HashMap<String, String>()
                if (xmlString != null) {
                    var statusNode = xmlString.getElementsByTagName("Response")
                    if (statusNode != null && statusNode.length > 0) {
                        statusValues.put("PriorSynchronizedDate", statusNode.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent?:"")
                        statusValues.put("SynchronizedDate", statusNode.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent?:"")
                        statusValues.put("PersonalDataChanged", statusNode.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent?:"")
                    }
                }

                return statusValues


            }

            /**
             * Same three keys as parseSyncStatus. <Response SynchronizedDate="S"/> gives
             * PriorSynchronizedDate "", SynchronizedDate "S" and PersonalDataChanged "".
             */
            fun parseSyncResponse(xmlString: Document?): HashMap<String, String> {
                var statusValues = HashMap<String, String>()
                if (xmlString != null) {
                    var statusNode = xmlString.getElementsByTagName("Response")
                    if (statusNode != null && statusNode.length > 0) {
                        statusValues.put("PriorSynchronizedDate", statusNode.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent?:"")
                        statusValues.put("SynchronizedDate", statusNode.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent?:"")
                        statusValues.put("PersonalDataChanged", statusNode.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent?:"")
                    }
                }

                return statusValues
            }

            /**
             * Returns titleId, the first child's node value of the first Response, plus
             * SynchronizedDate when present. With no Response, or a Response without children, the
             * lookups throw to the caller.
             */
            fun parseTitleId(xml: Document?): HashMap<String, String> {
                val responseList = HashMap<String, String>(1)
                if (xml == null)
                    return responseList

                    val nodeTitles = xml.getElementsByTagName("Response")
                var iiNode = nodeTitles.item(0)
                var titleId = iiNode.firstChild.nodeValue
                responseList.put("titleId", titleId)
                if(iiNode.attributes.getNamedItem("SynchronizedDate") != null)
                    responseList.put("SynchronizedDate", iiNode.attributes.getNamedItem("SynchronizedDate").nodeValue)

                return responseList
            }


    /**
     * Parse cover info from the Title element of a response document.
     */
    fun parseCovers(doc: Document?): CoverState {
        // Fills a cover state from the first Title's CoversChanged date and its Covers element.
        // Front values go to url, width and height, and back values to localPath, dpi and quality,
        // as in parseMovie. A missing attribute gives null or -1, and a malformed number stops the
        // copy at that point.
        val result = CoverState()
        if (doc == null) return result
        // The first Title anywhere in the document is used, and the casts below require it to be
        // an element.
        val root = doc.getElementsByTagName("Title")?.item(0) ?: return result
        try {
            result.mediaId = MediaUtils.parseDate((root as Element).getElementsByTagName("CoversChanged")?.item(0)?.textContent)
            val covers = (root as Element).getElementsByTagName("Covers")?.item(0)
            if (covers != null) {
                val front = (covers as Element).getElementsByTagName("Front")?.item(0)
                if (front != null) {
                    result.covers[CoverInfo.CoverSize.THUMB]!!.url        = front.attributes?.getNamedItem("Thumb")?.textContent
                    result.covers[CoverInfo.CoverSize.THUMB]!!.width      = front.attributes?.getNamedItem("ThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.THUMB]!!.height     = front.attributes?.getNamedItem("ThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.url    = front.attributes?.getNamedItem("BigThumb")?.textContent
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.width  = front.attributes?.getNamedItem("BigThumbWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.BIG_THUMB]!!.height = front.attributes?.getNamedItem("BigThumbHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.url       = front.attributes?.getNamedItem("Medium")?.textContent
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.width     = front.attributes?.getNamedItem("MediumWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.MEDIUM]!!.height    = front.attributes?.getNamedItem("MediumHeight")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.url    = front.textContent
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.width  = front.attributes?.getNamedItem("Width")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.FULL_SIZE]!!.height = front.attributes?.getNamedItem("Height")?.textContent?.toInt() ?: -1

                    result.covers[CoverInfo.CoverSize.ULTRA]!!.url        = front.attributes?.getNamedItem("Ultra")?.textContent
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.width      = front.attributes?.getNamedItem("UltraWidth")?.textContent?.toInt() ?: -1
                    result.covers[CoverInfo.CoverSize.ULTRA]!!.height     = front.attributes?.getNamedItem("UltraHeight")?.textContent?.toInt() ?: -1
                }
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
        // Uses the first PersonalData element in the document. Null for a null document, no such
        // element, or when parseItem cannot build its object.
        doc ?: return null
        val elem = doc.getElementsByTagName("PersonalData")
        return parseItem(elem.item(0) as? Element ?: return null)
    }

    /**
     * Parse persons from the Persons element of a response document.
     */
    fun parsePersons(doc: Document?): PersonsInfo? {
        // Null when there is no Persons element. Otherwise every Person descendant is added
        // through parsePerson, so an empty Persons gives an empty PersonsInfo.
        val elem = doc?.getElementsByTagName("Persons")?.item(0) as? Element ?: return null
        val personNodes = elem.getElementsByTagName("Person") ?: return null
        return PersonsInfo().also {
            var i = 0
            val len = personNodes.length
            while (i < len) {
                val e = parsePerson(personNodes.item(i))
                if (e != null) it.persons.add(e)
                i++
            }
        }
    }


    /**
     * Rating, Trailer and YouTubeTrailerId are each added only when found. Rating takes the first
     * Rating's Decimal attribute, the others take element text. A missing Decimal leaves Rating
     * out of the map.
     */
    fun parseVideoInfo(doc: Document?) = HashMap<String, String>().apply {
        doc?.getElementsByTagName("Rating")?.let {
            if (it.length > 0)
                try {
                    put("Rating", it.item(0).attributes.getNamedItem("Decimal").textContent)
                } catch (ignore: Exception) {
                }
        }

        doc?.getElementsByTagName("Trailer")?.let {
            if (it.length > 0)
                try {
                    put("Trailer", it.item(0).textContent)
                } catch (ignore: Exception) {
                }
        }

        doc?.getElementsByTagName("YouTubeTrailerId")?.let {
            if (it.length > 0)
                try {
                    put("YouTubeTrailerId", it.item(0).textContent)
                } catch (ignore: Exception) {
                }
        }
    }

    /* Extract the decimal rating from the DOM document. */
    fun getRating(doc: Document?): Double? {
        // Requires a non-null document. Returns the first Rating's Decimal as a Double, or null
        // when there is no Rating or the attribute is missing or not a number. Decimal="6.8" gives
        // 6.8.
        val ratings = doc!!.getElementsByTagName("Rating")
        return if (ratings.length > 0)
            try {
                (ratings.item(0).attributes.getNamedItem("Decimal").textContent).toDouble()
            } catch (ignore: Exception) {
                null
            }
        else null
    }

    /* Extract the episode Images list from the DOM document. */
    fun getEpisodeImages(doc: Document?) =
        ArrayList<Poster>().apply {
            // Images come from the first Images element inside the first Episode. parseItem2 never
            // returns null, so every Image node adds one Poster. An exception keeps the images
            // already added.
            doc?.getElementsByTagName("Episode")?.item(0)?.let {
                (it as Element).getElementsByTagName("Images").item(0)?.let {
                    try {
                        // Get list of images
                        val list = (it as Element).getElementsByTagName("Image")
                        repeat(list.length) { index: Int ->
                            XmlResponseParser.parseItem2(list.item(index))?.apply {
                                add(this)
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

    /* Extract the Cover from the DOM document. */
    fun getCover(doc: Document?) =
        Poster().apply {
            // Fills the returned Poster from the first Cover element's attributes. Resolution
            // defaults to -1. A non-numeric Resolution throws before any field is set, leaving an
            // empty Poster.
            doc?.getElementsByTagName("Cover")?.item(0)?.let { node ->
                try {
                    var resolution = -1
                    node.attributes?.getNamedItem("Resolution")?.textContent?.let {
                        resolution = it.toInt()
                    }
                    this.resolution = resolution
                    file = node.attributes?.getNamedItem("File")?.textContent
                    thumbFile = node.attributes?.getNamedItem("ThumbFile")?.textContent
                    bigThumbFile = node.attributes?.getNamedItem("BigThumbFile")?.textContent
                    mediumFile = node.attributes?.getNamedItem("MediumFile")?.textContent
                    hash = node.attributes?.getNamedItem("Hash")?.textContent
                } catch (ignore: Exception) {
                }
            }
        }

    /* Parse personal data to app DB. */
    fun getPersonal(doc: Document?): Movie? {
        // Creates a movie through MovieDatabase.createItem with the Id inside the first Personal
        // element, copies that element's personal data into it and adds every Poster under the
        // document's first Posters element. A failure before createItem leaves null, while later
        // failures keep what was built.
        var movie: Movie? = null
        doc?.getElementsByTagName("Personal")?.let {
            try {
                // Id is taken from the first matching descendant of the Personal element.
                val guid = ((it.item(0) as Element).getElementsByTagName("Id").item(0) as Element).textContent
                movie = MovieDatabase.createItem(guid, DataSource.DB, MediaType2.MOVIE) as Movie?
                parseItem(it.item(0) as Element)?.apply {
                    movie?.people?.copyFrom(this)
                }
                // Posters is looked up in the whole document, not only inside Personal.
                doc?.getElementsByTagName("Posters")?.let {
                    try {
                        val nodeList = (it.item(0) as Element).getElementsByTagName("Poster")
                        repeat(nodeList.length) { index: Int ->
                            XmlResponseParser.parseItem2(nodeList.item(index))?.apply {
                                movie?.versions?.add(this)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
        }
        return movie
    }

    /* Create the list of persons from the DOM document. */
    fun getPersons(document: Document?): ListViewPackage? =
        (document?.getElementsByTagName("Persons")?.item(0) as? Element)?.let { properNode ->
            properNode.getElementsByTagName("Person")?.let { nodeList ->
                ListViewPackage().apply {
                    // Null when there is no Persons element. Otherwise one parsed entry is added
                    // per Person descendant.
                    repeat(nodeList.length) { index: Int ->
                        XmlResponseParser.parsePerson(nodeList.item(index))?.apply {
                            persons.add(this)
                        }
                    }
                }
            }
        }

    /* Extract the movie Posters list from the DOM document. */
    fun getPosters(doc: Document?) =
        ArrayList<Poster>().apply {
            // Posters come from the first Posters element inside the first Movie, each through
            // parseItem2. An exception keeps those already added.
            doc?.getElementsByTagName("Movie")?.item(0)?.let {
                (it as Element).getElementsByTagName("Posters").item(0)?.let {
                    try {
                        // Get list of posters
                        val list = (it as Element).getElementsByTagName("Poster")
                        repeat(list.length) { index: Int ->
                            XmlResponseParser.parseItem2(list.item(index))?.apply {
                                add(this)
                            }
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

    /* Compare hashes and download image if changed. */
    fun validateImage(doc: Document?, validateAgainstHash: String?, updateHashes: Boolean): Boolean {
        // Compares the first Image's Hash with validateAgainstHash. When they differ, it downloads
        // File to the episode's front full-size cover path. Returns false for a null document, and
        // true when there is no Image or the hashes match. After a download with an empty result
        // it returns true and stores the hash if updateHashes is set.
        if (doc == null) return false
        doc.let {
            val images = it.getElementsByTagName("Image")
            // process episode images
            if (images.length > 0) {
                val FILE_NODE = "File"
                val HASH_NODE = "Hash"
                val GUID_NODE = "EpisodeGuid"
                // Missing attributes become "". A missing Hash compared with a null
                // validateAgainstHash therefore counts as a change and starts a download.
                val imageUrl = getAttributeValue(images.item(0), FILE_NODE, "")
                val imageHash = getAttributeValue(images.item(0), HASH_NODE, "")
                val episodeGuid = getAttributeValue(images.item(0), GUID_NODE, "")
                // The destination depends only on EpisodeGuid with the FULL_SIZE size and FRONT
                // side.
                val imageDestPath = StorageManager.getCoverFilePath(episodeGuid ?: "", CoverInfo.CoverSize.FULL_SIZE, CoverInfo.CoverSide.FRONT)
                if (imageHash != validateAgainstHash) {
                    // Download image
                    return if (!TextUtils.isEmpty(SyncManager.downloadImageFile(imageUrl, imageDestPath))) {
                        false // a non-empty download result fails the validation
                    } else {
                        // Update episode cover hash
                        if (updateHashes) MovieDatabase.updateImageHash(episodeGuid ?: "", imageHash ?: "")
                        true
                    }
                }
            }
        }
        return true
    }

    /**
     * Builds a MovieItem from the first Movie element. It reads the Global, CountrySpecific,
     * NeutralPart, LanguageSpecific, AlternativeLanguagePart and list sections, then the first
     * Personal with a known group. Each section element is cast outside the field tries, so a
     * missing section returns null, while the fields inside are guarded one by one.
     */
    fun parseMovie2(document: Document?): MovieItem? {
        if (document == null) {
            return null
        }
        try {
            val movieNodes = document.getElementsByTagName("Movie")
            if (movieNodes == null || movieNodes.length == 0) {
                return null
            }
            val element = movieNodes.item(0) as Element
            val globalSection =
                element.getElementsByTagName("Global").item(0) as Element
            // Id inside Global is required. Without it the method returns null.
            val id = globalSection.getElementsByTagName("Id").item(0).textContent
            val movieItem = MovieItem(id)
            try {
                // Adult is true only for exactly True.
                movieItem.adult = (
                    "True" == globalSection.getElementsByTagName("Adult").item(0).textContent
                )
            } catch (e: Exception) {
            }
            try {
                movieItem.timestamp = MediaUtils.parseDate(
                    globalSection.getElementsByTagName("DataChanged").item(0).textContent
                )
            } catch (e: Exception) {
            }
            try {
                movieItem.status =
                    globalSection.getElementsByTagName("Status").item(0).textContent
            } catch (e: Exception) {
            }
            try {
                // Budget and Revenue are parsed as Long. The Runningtime text goes into count.
                movieItem.budget =
                    java.lang.Long.parseLong(
                        globalSection.getElementsByTagName("Budget").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.revenue =
                    java.lang.Long.parseLong(
                        globalSection.getElementsByTagName("Revenue").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.count =
                    java.lang.Integer.parseInt(
                        globalSection.getElementsByTagName("Runningtime").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.productionYear =
                    java.lang.Integer.parseInt(
                        globalSection.getElementsByTagName("ProductionYear")
                            .item(0)
                            .textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.rating =
                    java.lang.Double.parseDouble(
                        globalSection.getElementsByTagName("Rating").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.originalTitle =
                    globalSection.getElementsByTagName("OriginalTitle").item(0).textContent
            } catch (e: Exception) {
            }
            val countryElement =
                element.getElementsByTagName("CountrySpecific").item(0) as Element
            val neutralElement =
                element.getElementsByTagName("NeutralPart").item(0) as Element
            try {
                movieItem.countryDataChanged =
                    MediaUtils.parseDate(
                        countryElement.getElementsByTagName("DataChanged").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                movieItem.countryNeutralDataChanged =
                    MediaUtils.parseDate(
                        neutralElement.getElementsByTagName("DataChanged").item(0).textContent
                    )
            } catch (e: Exception) {
            }
            try {
                // The release date prefers CountrySpecific. When parseDate returns null for it,
                // the NeutralPart date is used, and COUNTRY_RELEASE_DATE joins neutralDataFields
                // if that one parses.
                movieItem.countryReleaseDate =
                    MediaUtils.parseDate(
                        countryElement.getElementsByTagName("ReleaseDate").item(0).textContent
                    )
                if (movieItem.countryReleaseDate == null) {
                    movieItem.countryReleaseDate =
                        MediaUtils.parseDate(
                            neutralElement.getElementsByTagName("ReleaseDate")
                                .item(0)
                                .textContent
                        )
                    if (movieItem.countryReleaseDate != null) {
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_RELEASE_DATE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                // The parental rating reads CountrySpecific Value and Description first. A value
                // of -1 switches to NeutralPart and flags both parental fields when the neutral
                // value is not -1. A non-numeric country value throws before the fallback.
                val parentalRating =
                    countryElement.getElementsByTagName("ParentalRating").item(0) as Element
                movieItem.parentalRating.value = (
                    java.lang.Integer.parseInt(
                        parentalRating.getElementsByTagName("Value").item(0).textContent
                    )
                )
                movieItem.parentalRating.description = (
                    parentalRating.getElementsByTagName("Description").item(0).textContent
                )
                if (movieItem.parentalRating.value == -1) {
                    val neutralParentalRating =
                        neutralElement.getElementsByTagName("ParentalRating").item(0) as Element
                    movieItem.parentalRating.value = (
                        java.lang.Integer.parseInt(
                            neutralParentalRating.getElementsByTagName("Value").item(0).textContent
                        )
                    )
                    movieItem.parentalRating.description = (
                        neutralParentalRating.getElementsByTagName("Description").item(0).textContent
                    )
                    if (movieItem.parentalRating.value != -1) {
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_PARENTAL_DESCRIPTION)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                // An empty Website falls back to NeutralPart and is flagged COUNTRY_WEBSITE when
                // that text is non-empty.
                movieItem.countryWebsite =
                    countryElement.getElementsByTagName("Website").item(0).textContent
                if (TextUtils.isEmpty(movieItem.countryWebsite)) {
                    movieItem.countryWebsite =
                        neutralElement.getElementsByTagName("Website").item(0).textContent
                    if (!TextUtils.isEmpty(movieItem.countryWebsite)) {
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_WEBSITE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.settingsCountry = (
                    Country.fromName(
                        countryElement.getElementsByTagName("Country").item(0).textContent
                    )
                )
            } catch (e: Exception) {
            }
            val languageElement =
                element.getElementsByTagName("LanguageSpecific").item(0) as Element
            val alternativeLanguageElement =
                element.getElementsByTagName("AlternativeLanguagePart").item(0) as Element
            try {
                movieItem.languageDataChanged =
                    MediaUtils.parseDate(
                        languageElement.getElementsByTagName("DataChanged")
                            .item(0)
                            .textContent
                    )
            } catch (e: Exception) {
            }
            try {
                // The English change date is taken from AlternativeLanguagePart only when its
                // LanguageCode maps to ENGLISH. Any other language stores null.
                movieItem.languageEnglishDataChanged =
                    if (Language.fromCode(
                            alternativeLanguageElement.getElementsByTagName("LanguageCode")
                                .item(0)
                                .textContent
                        ) == Language.ENGLISH
                    ) {
                        MediaUtils.parseDate(
                            alternativeLanguageElement.getElementsByTagName("DataChanged")
                                .item(0)
                                .textContent
                        )
                    } else {
                        null
                    }
            } catch (e: Exception) {
            }
            try {
                // Description, sort title, title, tagline and trailer id share one rule:
                // LanguageSpecific first, AlternativeLanguagePart when empty, and the
                // englishFields flag only when the fallback is non-empty.
                movieItem.description =
                    languageElement.getElementsByTagName("Description").item(0).textContent
                if (TextUtils.isEmpty(movieItem.description)) {
                    movieItem.description =
                        alternativeLanguageElement.getElementsByTagName("Description")
                            .item(0)
                            .textContent
                    if (!TextUtils.isEmpty(movieItem.description)) {
                        movieItem.englishFields.add(ItemColumn.DESCRIPTION)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.sortTitle =
                    languageElement.getElementsByTagName("SortTitle").item(0).textContent
                if (TextUtils.isEmpty(movieItem.sortTitle)) {
                    movieItem.sortTitle =
                        alternativeLanguageElement.getElementsByTagName("SortTitle")
                            .item(0)
                            .textContent
                    if (!TextUtils.isEmpty(movieItem.sortTitle)) {
                        movieItem.englishFields.add(ItemColumn.SORT_TITLE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.title = languageElement.getElementsByTagName("Title").item(0).textContent
                if (TextUtils.isEmpty(movieItem.title)) {
                    movieItem.title =
                        alternativeLanguageElement.getElementsByTagName("Title")
                            .item(0)
                            .textContent
                    if (!TextUtils.isEmpty(movieItem.title)) {
                        movieItem.englishFields.add(ItemColumn.TITLE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.tagline2 = (
                    languageElement.getElementsByTagName("Tagline").item(0).textContent
                )
                if (TextUtils.isEmpty(movieItem.tagline2)) {
                    movieItem.tagline2 = (
                        alternativeLanguageElement.getElementsByTagName("Tagline")
                            .item(0)
                            .textContent
                    )
                    if (!TextUtils.isEmpty(movieItem.tagline2)) {
                        movieItem.englishFields.add(ItemColumn.TAGLINE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.youtubeTrailerId =
                    languageElement.getElementsByTagName("YoutubeTrailerId").item(0).textContent
                if (TextUtils.isEmpty(movieItem.youtubeTrailerId)) {
                    movieItem.youtubeTrailerId =
                        alternativeLanguageElement.getElementsByTagName("YoutubeTrailerId")
                            .item(0)
                            .textContent
                    if (!TextUtils.isEmpty(movieItem.youtubeTrailerId)) {
                        movieItem.englishFields.add(ItemColumn.YOUTUBE_TRAILER)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                movieItem.settingsLanguage = (
                    Language.fromCode(
                        languageElement.getElementsByTagName("LanguageCode")
                            .item(0)
                            .textContent
                    )
                )
            } catch (e: Exception) {
            }
            val genresElement = element.getElementsByTagName("Genres").item(0) as Element
            try {
                val genreNodes = genresElement.getElementsByTagName("Genre")
                val genreCount = genreNodes.length
                for (i in 0 until genreCount) {
                    movieItem.genres.names.add(genreNodes.item(i).textContent)
                }
            } catch (e: Exception) {
            }
            val remoteIdsElement =
                element.getElementsByTagName("RemoteIDs").item(0) as Element
            try {
                val remoteIdNodes = remoteIdsElement.getElementsByTagName("RemoteID")
                val remoteIdCount = remoteIdNodes.length
                for (i in 0 until remoteIdCount) {
                    // Each RemoteID maps its SiteName attribute to the element text.
                    movieItem.remotes.put(
                        remoteIdNodes.item(i).attributes.getNamedItem("SiteName")
                            .textContent,
                        remoteIdNodes.item(i).textContent
                    )
                }
            } catch (e: Exception) {
            }
            val companiesElement =
                element.getElementsByTagName("ProductionCompanies").item(0) as Element
            try {
                val companyNodes = companiesElement.getElementsByTagName("Company")
                val companyCount = companyNodes.length
                for (i in 0 until companyCount) {
                    movieItem.productionCompanies.add(companyNodes.item(i).textContent)
                }
            } catch (e: Exception) {
            }
            val productionCountriesElement =
                element.getElementsByTagName("ProductionCountries").item(0) as Element
            try {
                val countryNodes = productionCountriesElement.getElementsByTagName("Country")
                val countryCount = countryNodes.length
                for (i in 0 until countryCount) {
                    // Production countries and spoken languages that resolve to UNDEFINED are
                    // dropped.
                    val country = Country.fromName(countryNodes.item(i).textContent)
                    if (country != Country.UNDEFINED) {
                        movieItem.productionCountries.add(country)
                    }
                }
            } catch (e: Exception) {
            }
            val studiosElement = element.getElementsByTagName("Studios").item(0) as Element
            try {
                val studioCount = studiosElement.getElementsByTagName("Studio").length
                // Studios are walked but not stored
                for (i in 0 until studioCount) {
                }
            } catch (e: Exception) {
            }
            val spokenLanguagesElement =
                element.getElementsByTagName("SpokenLanguages").item(0) as Element
            try {
                val languageNodes = spokenLanguagesElement.getElementsByTagName("Language")
                val languageCount = languageNodes.length
                for (i in 0 until languageCount) {
                    val language = Language.fromName(languageNodes.item(i).textContent)
                    if (language != Language.UNDEFINED) {
                        movieItem.spokenLanguages.add(language)
                    }
                }
            } catch (e: Exception) {
            }
            val personsElement =
                element.getElementsByTagName("Persons").item(0) as Element
            try {
                // A missing ActorCount gives -1, and ActorsComplete must be exactly True. A
                // failure here skips all credits, not just one person.
                val personNodes = personsElement.getElementsByTagName("Person")
                val personsInfo = movieItem.credits
                val personsNode = element.getElementsByTagName("Persons").item(0)
                val actorCountNode =
                    if (personsNode == null) {
                        null
                    } else {
                        personsNode.attributes?.getNamedItem("ActorCount")
                    }
                personsInfo.count =
                    java.lang.Integer.parseInt(
                        if (actorCountNode == null) {
                            "-1"
                        } else {
                            actorCountNode.textContent ?: "-1"
                        }
                    )
                val completeNode = element.getElementsByTagName("Persons").item(0)
                val actorsCompleteNode =
                    if (completeNode == null) {
                        null
                    } else {
                        completeNode.attributes?.getNamedItem("ActorsComplete")
                    }
                movieItem.credits.complete = (
                    "True" == (
                        if (actorsCompleteNode == null) {
                            null
                        } else {
                            actorsCompleteNode.textContent
                        }
                    )
                )
                val personCount = personNodes.length
                for (i in 0 until personCount) {
                    val person = parsePerson(personNodes.item(i))
                    if (person != null) {
                        movieItem.credits.persons.add(person)
                    }
                }
            } catch (e: Exception) {
            }
            val postersElement = element.getElementsByTagName("Posters").item(0) as Element
            try {
                val posterNodes = postersElement.getElementsByTagName("Poster")
                val posterCount = posterNodes.length
                for (i in 0 until posterCount) {
                    val poster = parseItem2(posterNodes.item(i))
                    if (poster != null) {
                        movieItem.versions.add(poster)
                    }
                }
            } catch (e: Exception) {
            }
            // Personal elements are searched in the whole document. The first one whose group is
            // not UNDEFINED replaces the people data. If none qualifies, people is left as
            // created.
            val personalNodes = document.getElementsByTagName("Personal")
            if (personalNodes.length <= 0) {
                return movieItem
            }
            for (i in 0 until personalNodes.length) {
                // The cast requires every Personal node to be an element. A failure returns null
                // for the whole movie.
                val personalData = parseItem(personalNodes.item(i) as Element)
                if (personalData != null && personalData.group != OwnershipStatus.UNDEFINED) {
                    movieItem.people.reset()
                    movieItem.people.copyFrom(personalData)
                    return movieItem
                }
            }
            return movieItem
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns the same three keys as parseSyncStatus through explicit null checks. Only the first
     * Response is read, and later Response elements are ignored.
     */
    fun parseSyncInfo(document: Document?): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        if (document != null) {
            val responseNodes = document.getElementsByTagName("Response")
            if (responseNodes != null &&
                responseNodes.length > 0
            ) {
                val priorDateNode =
                    responseNodes.item(0).attributes.getNamedItem("PriorSynchronizedDate")
                var priorDate = if (priorDateNode == null) null else priorDateNode.textContent
                if (priorDate == null) {
                    priorDate = ""
                }
                hashMap["PriorSynchronizedDate"] = priorDate
                val syncDateNode =
                    responseNodes.item(0).attributes.getNamedItem("SynchronizedDate")
                var syncDate = if (syncDateNode == null) null else syncDateNode.textContent
                if (syncDate == null) {
                    syncDate = ""
                }
                hashMap["SynchronizedDate"] = syncDate
                val personalChangedNode =
                    responseNodes.item(0).attributes.getNamedItem("PersonalDataChanged")
                var personalChanged =
                    if (personalChangedNode == null) {
                        null
                    } else {
                        personalChangedNode.textContent
                    }
                if (personalChanged == null) {
                    personalChanged = ""
                }
                hashMap["PersonalDataChanged"] = personalChanged
            }
        }
        return hashMap
    }

    /**
     * Reads a person profile. Biography under the first Person is joined from the node values of
     * its direct children into note, and the first Photo anywhere in the document goes to
     * nickname. Null only for a null document or no Person.
     */
    fun parsePerson(document: Document?): SearchFilter? {
        if (document != null) {
            val personNodes = document.getElementsByTagName("Person")
            if (personNodes == null) {
                return null
            }
            val personNode = personNodes.item(0) ?: return null
            val personProfile = SearchFilter()
            val biographyNode =
                (personNode as Element).getElementsByTagName("Biography").item(0)
            if (biographyNode != null) {
                val stringBuilder = StringBuilder()
                for (i in 0 until biographyNode.childNodes.length) {
                    stringBuilder.append(biographyNode.childNodes.item(i).nodeValue)
                }
                personProfile.note = stringBuilder.toString()
            }
            val photoNodes = document.getElementsByTagName("Photo")
            if (photoNodes != null) {
                val photoNode = photoNodes.item(0)
                if (photoNode != null) {
                    personProfile.nickname = photoNode.textContent
                }
            }
            return personProfile
        }
        return null
    }

    /**
     * Fills the three date keys from the first Response and returns. The !! on item(0) cannot fail
     * because the length check comes first, and a null document or no Response gives an empty map.
     */
    fun parseSyncDates(document: Document?): HashMap<String, String> {
        val dates = HashMap<String, String>()
        if (document != null) {
            val response = document.getElementsByTagName("Response")
            if (response != null) {
                if (response.length > 0) {
                    val node = response.item(0)
                    var item: Node? = node!!.attributes.getNamedItem("PriorSynchronizedDate")
                    val priorDate = item?.textContent ?: ""
                    dates["PriorSynchronizedDate"] = priorDate
                    item =
                        response.item(0)!!.attributes.getNamedItem("SynchronizedDate")
                    val date = item?.textContent ?: ""
                    dates["SynchronizedDate"] = date
                    item =
                        response.item(0)!!.attributes.getNamedItem("PersonalDataChanged")
                    val changed = item?.textContent ?: ""
                    dates["PersonalDataChanged"] = changed
                    return dates
                }
            }
        }
        return dates
    }

    /**
     * Collects posters under the first Serie's first Posters element, each through parseItem2. No
     * Serie or no Posters gives an empty list.
     */
    fun parsePosters(document: Document?): ArrayList<Poster> {
        val posters = ArrayList<Poster>()
        if (document != null) {
            val serie = document.getElementsByTagName("Serie")
            if (serie != null) {
                val item = serie.item(0)
                if (item != null) {
                    val seasons = (item as Element).getElementsByTagName("Posters")
                    val node = seasons.item(0)
                    if (node != null) {
                        try {
                            val seasonList = (node as Element).getElementsByTagName("Poster")
                            val size = seasonList.length
                            for (i in 0 until size) {
                                val poser = parseItem2(seasonList.item(i))
                                if (poser != null) {
                                    posters.add(poser)
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
        return posters
    }

    /**
     * Behaves like parseSyncDates: the first Response's three date attributes, each "" when
     * missing.
     */
    fun parseSyncInfo2(document: Document?): HashMap<String, String> {
        val dates = HashMap<String, String>()
        if (document != null) {
            val response = document.getElementsByTagName("Response")
            if (response != null) {
                if (response.length > 0) {
                    val node = response.item(0)
                    var item: Node? = node!!.attributes.getNamedItem("PriorSynchronizedDate")
                    val priorDate = item?.textContent ?: ""
                    dates["PriorSynchronizedDate"] = priorDate
                    item =
                        response.item(0)!!.attributes.getNamedItem("SynchronizedDate")
                    val date = item?.textContent ?: ""
                    dates["SynchronizedDate"] = date
                    item =
                        response.item(0)!!.attributes.getNamedItem("PersonalDataChanged")
                    val changed = item?.textContent ?: ""
                    dates["PersonalDataChanged"] = changed
                    return dates
                }
            }
        }
        return dates
    }

    /**
     * Series counterpart of getPersonal. Creates a TvSeries from the first Personal's Id through
     * MovieDatabase.instance.createItem, copies its personal data, and adds every Poster under the
     * document's first Posters element to seasons.
     */
    fun parsePersonalItem(document: Document?): TvSeries? {
        var tvSeries: TvSeries? = null
        if (document != null) {
            val serie = document.getElementsByTagName("Personal")
            if (serie != null) {
                try {
                    var item = serie.item(0) as Element
                    item = item.getElementsByTagName("Id").item(0) as Element
                    val id = item.textContent
                    tvSeries = MovieDatabase.instance.createItem(
                        id,
                        DataSource.DB,
                        MediaType2.TV_SERIES
                    ) as TvSeries?
                    val personalData = parseItem(serie.item(0) as Element)
                    if (personalData != null && tvSeries != null) {
                        tvSeries.people?.copyFrom(personalData)
                    }
                    // A document without Posters makes the cast throw. The inner catch keeps the
                    // series and its personal data.
                    val seasons = document.getElementsByTagName("Posters")
                    if (seasons != null) {
                        try {
                            val poster = seasons.item(0) as Element
                            val seasonList = poster.getElementsByTagName("Poster")
                            val size = seasonList.length
                            for (i in 0 until size) {
                                val season = parseItem2(seasonList.item(i))
                                if (season != null && tvSeries != null) {
                                    tvSeries.seasons?.add(season)
                                }
                            }
                        } catch (e1: Exception) {
                        }
                    }
                } catch (e1: Exception) {
                }
            }
        }
        return tvSeries
    }

    /**
     * Reads the same three keys as parseSyncDates. <Response PriorSynchronizedDate="P"/> gives
     * "P", "" and "".
     */
    fun parseSyncState(document: Document?): HashMap<String, String> {
        val data = HashMap<String, String>()
        if (document != null) {
            val response = document.getElementsByTagName("Response")
            if (response != null) {
                if (response.length > 0) {
                    val node = response.item(0)
                    var item: Node? = node!!.attributes.getNamedItem("PriorSynchronizedDate")
                    val priorDate = item?.textContent ?: ""
                    data["PriorSynchronizedDate"] = priorDate
                    item =
                        response.item(0)!!.attributes.getNamedItem("SynchronizedDate")
                    val date = item?.textContent ?: ""
                    data["SynchronizedDate"] = date
                    item =
                        response.item(0)!!.attributes.getNamedItem("PersonalDataChanged")
                    val changed = item?.textContent ?: ""
                    data["PersonalDataChanged"] = changed
                    return data
                }
            }
        }
        return data
    }

    /**
     * Same result as parsePersons. Null without a Persons element, otherwise one entry per Person
     * descendant.
     */
    fun parsePersons2(document: Document?): PersonsInfo? {
        val persons = document?.getElementsByTagName("Persons")?.item(0) as? Element
        if (persons != null) {
            val list = persons.getElementsByTagName("Person")
            if (list != null) {
                val personsInfo = PersonsInfo()
                val size = list.length
                for (i in 0 until size) {
                    val person = parsePerson(list.item(i))
                    if (person != null) {
                        personsInfo.persons.add(person)
                    }
                }
                return personsInfo
            }
        }
        return null
    }

    /**
     * Copies eight attributes of the first Response, each as "" when missing, and stores the
     * Response's whole text content under the last key.
     */
    fun parseUserProfile(document: Document?): HashMap<String, String> {
        val data = HashMap<String, String>()
        if (document != null) {
            val response = document.getElementsByTagName("Response")
            if (response != null) {
                if (response.length > 0) {
                    var item = response.item(0)!!.attributes.getNamedItem("name")
                    var temp = item?.textContent ?: ""
                    data["name"] = temp
                    item = response.item(0)!!.attributes.getNamedItem("email")
                    temp = item?.textContent ?: ""
                    data["email"] = temp
                    item = response.item(0)!!.attributes.getNamedItem("gender")
                    temp = item?.textContent ?: ""
                    data["gender"] = temp
                    item = response.item(0)!!.attributes.getNamedItem("status")
                    temp = item?.textContent ?: ""
                    data["status"] = temp
                    item =
                        response.item(0)!!.attributes.getNamedItem("usernamebasedusername")
                    temp = item?.textContent ?: ""
                    data["usernamebasedusername"] = temp
                    item =
                        response.item(0)!!.attributes.getNamedItem("usernamebaseddisctitlecount")
                    temp = item?.textContent ?: ""
                    data["usernamebaseddisctitlecount"] = temp
                    item =
                        response.item(0)!!.attributes.getNamedItem("usernamebasedtvseriescount")
                    temp = item?.textContent ?: ""
                    data["usernamebasedtvseriescount"] = temp
                    item =
                        response.item(0)!!.attributes.getNamedItem("usernamebasedmoviecount")
                    temp = item?.textContent ?: ""
                    data["usernamebasedmoviecount"] = temp
                    data["facebookId"] = response.item(0)?.textContent ?: ""
                    return data
                }
            }
        }
        return data
    }


	/**
	 * Builds a full TvSeries from the first Serie: global attributes, country fields with
	 * NeutralPart fallbacks, language fields with EnglishPart fallbacks, genres, remote ids,
	 * credits, posters and personal data. NeutralPart, EnglishPart and Posters are required, and
	 * the absence of any returns null.
	 */
	fun parseSeries2(doc: Document?): TvSeries? {
		return try {
			if (doc == null) return null
			
			val nl = doc.getElementsByTagName("Serie")
			if (nl == null || nl.length == 0) return null
			
			val el = nl.item(0) as? Element ?: return null
			
			val el2 = el
			val sId: String = el2.attributes.getNamedItem("Id").textContent
			val series = TvSeries(sId)
			
			// Global properties
			try {
				// The elvis default applies only when the attribute exists. A missing Runningtime
				// throws and count keeps its default, while an empty one becomes -1.
				val runningTime = el2.attributes.getNamedItem("Runningtime").nodeValue ?: "-1"
				series.count = Integer.parseInt(if (TextUtils.isEmpty(runningTime)) "-1" else runningTime)
			} catch (e: Exception) {}
			try {
				val discRunningTime = el2.attributes.getNamedItem("DiscRunningtime").nodeValue ?: "-1"
				series.discRunningTime = Integer.parseInt(if (TextUtils.isEmpty(discRunningTime)) "-1" else discRunningTime)
			} catch (e: Exception) {}
			try {
				// Rating must parse as a Double, otherwise the default stays.
				val nnr = el2.attributes.getNamedItem("Rating").nodeValue
				series.rating = java.lang.Double.parseDouble(nnr)
			} catch (e: Exception) {}
			try { series.originalNetwork = el2.attributes.getNamedItem("OriginalNetwork").nodeValue } catch (e: Exception) {}
			try { series.originalFirstAired = MediaUtils.parseDate(el2.attributes.getNamedItem("OriginalFirstAired").nodeValue) } catch (e: Exception) {}
			try { series.status = el2.attributes.getNamedItem("OriginalStatus").nodeValue } catch (e: Exception) {}
			try { series.originalAirTime = MediaUtils.parseDate(el2.attributes.getNamedItem("OriginalAirTime").nodeValue) } catch (e: Exception) {}
			try { series.originalCountry = Country.fromName(el2.attributes.getNamedItem("OriginalCountry").nodeValue) } catch (e: Exception) {}
			try { series.timestamp = MediaUtils.parseDate(el2.attributes.getNamedItem("GlobalDataChanged").nodeValue) } catch (e: Exception) {}
			try { series.settingsCountry = Country.fromName(el2.attributes.getNamedItem("Country").nodeValue) } catch (e: Exception) {}
			try { series.countryDataChanged = (MediaUtils.parseDate(el2.attributes.getNamedItem("CountryDataChanged").nodeValue)) } catch (e: Exception) {}
			
			val ncpNode = el2.getElementsByTagName("NeutralPart").item(0) as? Element
			// NeutralPart is required. Without it the method returns null before any country field
			// is read.
			val ncp = ncpNode ?: return null
			
			try { series.neutralCountryDataChanged = (MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryDataChanged").nodeValue)) } catch (e: Exception) {}
			
			// Country properties, falling back to the neutral part
			try {
				// Dates use the Serie attribute first, and the NeutralPart attribute when the
				// first parses to null. loadedCountryFields records the column only when the
				// fallback succeeds. A missing Serie attribute throws and skips the fallback.
				series.countryFirstAired = MediaUtils.parseDate(el2.attributes.getNamedItem("CountryFirstAired").nodeValue)
				if (series.countryFirstAired == null) {
					series.countryFirstAired = MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryFirstAired").nodeValue)
					if (series.countryFirstAired != null) series.loadedCountryFields.add(ItemColumn.COUNTRY_FIRST_AIRED)
				}
			} catch (e: Exception) {}
			
			try {
				// Numeric country fields treat -1 as unset. CountryAirDay="" on the Serie and "3"
				// on NeutralPart gives 3 and flags COUNTRY_AIR_DAY.
				val countryAirDay = el2.attributes.getNamedItem("CountryAirDay").nodeValue ?: "-1"
				series.countryAirDay = Integer.parseInt(if (TextUtils.isEmpty(countryAirDay)) "-1" else countryAirDay)
				if (series.countryAirDay == -1) {
					val neutralAirDay = ncp.attributes.getNamedItem("CountryAirDay").nodeValue ?: "-1"
					series.countryAirDay = Integer.parseInt(if (TextUtils.isEmpty(neutralAirDay)) "-1" else neutralAirDay)
					if (series.countryAirDay != -1) series.loadedCountryFields.add(ItemColumn.COUNTRY_AIR_DAY)
				}
			} catch (e: Exception) {}
			try {
				series.countryAirTime = MediaUtils.parseDate(el2.attributes.getNamedItem("CountryAirTime").nodeValue)
				if (series.countryAirTime == null) {
					series.countryAirTime = MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryAirTime").nodeValue)
					if (series.countryAirTime != null) series.loadedCountryFields.add(ItemColumn.COUNTRY_AIR_TIME)
				}
			} catch (e: Exception) {}
			try {
				series.countryFirstAired = MediaUtils.parseDate(el2.attributes.getNamedItem("CountryFirstAired").nodeValue)
				if (series.countryFirstAired == null) {
					series.countryFirstAired = MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryFirstAired").nodeValue)
					if (series.countryFirstAired != null) series.loadedCountryFields.add(ItemColumn.COUNTRY_FIRST_AIRED)
				}
			} catch (e: Exception) {}
			try {
				val countryRunningTime = el2.attributes.getNamedItem("CountryRunningtime").nodeValue ?: "-1"
				series.countryRunningTime = Integer.parseInt(if (TextUtils.isEmpty(countryRunningTime)) "-1" else countryRunningTime)
				if (series.countryRunningTime == -1) {
					val neutralRunningTime = ncp.attributes.getNamedItem("CountryRunningtime").nodeValue ?: "-1"
					series.countryRunningTime = Integer.parseInt(if (TextUtils.isEmpty(neutralRunningTime)) "-1" else neutralRunningTime)
					if (series.countryRunningTime != -1) series.loadedCountryFields.add(ItemColumn.COUNTRY_RUNNING_TIME)
				}
			} catch (e: Exception) {}
			try {
				val parentalRating = el2.attributes.getNamedItem("CountryParentalRating").nodeValue ?: "-1"
				series.parentalRating.value = (Integer.parseInt(if (TextUtils.isEmpty(parentalRating)) "-1" else parentalRating))
				if (series.parentalRating.value == -1) {
					val neutralParentalRating = ncp.attributes.getNamedItem("CountryParentalRating").nodeValue ?: "-1"
					series.parentalRating.value = (Integer.parseInt(if (TextUtils.isEmpty(neutralParentalRating)) "-1" else neutralParentalRating))
					if (series.parentalRating.value != -1) series.loadedCountryFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
				}
			} catch (e: Exception) {}
			try {
				// Text country fields fall back when empty, flagged only if the fallback is
				// non-empty.
				series.countryStatus = el2.attributes.getNamedItem("CountryStatus").nodeValue
				if (TextUtils.isEmpty(series.countryStatus)) {
					series.countryStatus = ncp.attributes.getNamedItem("CountryStatus").nodeValue
					if (!TextUtils.isEmpty(series.countryStatus)) series.loadedCountryFields.add(ItemColumn.COUNTRY_STATUS)
				}
			} catch (e: Exception) {}
			try {
				series.countryNetwork = el2.attributes.getNamedItem("CountryNetwork").nodeValue
				if (TextUtils.isEmpty(series.countryNetwork)) {
					series.countryNetwork = ncp.attributes.getNamedItem("CountryNetwork").nodeValue
					if (!TextUtils.isEmpty(series.countryNetwork)) series.loadedCountryFields.add(ItemColumn.COUNTRY_NETWORK)
				}
			} catch (e: Exception) {}
			
			// Language properties, falling back to the English part
			try { series.settingsLanguage = Language.fromCode(el2.attributes.getNamedItem("LanguageCode").nodeValue) } catch (e: Exception) {}
			try { series.languageDataChanged = MediaUtils.parseDate(el2.attributes.getNamedItem("LanguageDataChanged").nodeValue) } catch (e: Exception) {}
			
			val lcpNode = el2.getElementsByTagName("EnglishPart").item(0) as? Element
			// EnglishPart is required. Its absence returns null after the country fields are read.
			val lcp = lcpNode ?: return null
			
			try { series.languageEnglishDataChanged = (MediaUtils.parseDate(lcp.attributes.getNamedItem("LanguageDataChanged").nodeValue)) } catch (e: Exception) {}
			try {
				// Description, Name and SortName fall back to EnglishPart when empty and record
				// the column in loadedTextFields. Name goes to title and SortName to tagline.
				series.description = el2.attributes.getNamedItem("Description").nodeValue
				if (TextUtils.isEmpty(series.description)) {
					series.description = lcp.attributes.getNamedItem("Description").nodeValue
					if (!TextUtils.isEmpty(series.description)) series.loadedTextFields.add(ItemColumn.DESCRIPTION)
				}
			} catch (e: Exception) {}
			try {
				series.title = el2.attributes.getNamedItem("Name").nodeValue
				if (TextUtils.isEmpty(series.title)) {
					series.title = lcp.attributes.getNamedItem("Name").nodeValue
					if (!TextUtils.isEmpty(series.title)) series.loadedTextFields.add(ItemColumn.TITLE)
				}
			} catch (e: Exception) {}
			try {
				series.tagline = el2.attributes.getNamedItem("SortName").nodeValue
				if (TextUtils.isEmpty(series.tagline)) {
					series.tagline = lcp.attributes.getNamedItem("SortName").nodeValue
					if (!TextUtils.isEmpty(series.tagline)) series.loadedTextFields.add(ItemColumn.SORT_TITLE)
				}
			} catch (e: Exception) {}
			
			// genres
			series.genres.names.clear()
			// Genres, remote ids and credits are cleared before filling, so only this response's
			// values remain. A Genre without a Name attribute is skipped.
			val genresNode = el2.getElementsByTagName("Genres").item(0) as? Element
			if (genresNode != null) {
				val genres = genresNode.getElementsByTagName("Genre")
				for (i in 0 until genres.length) {
					try {
						series.genres.names.add(genres.item(i).attributes.getNamedItem("Name").nodeValue)
					} catch (e: Exception) {}
				}
			}
			
			series.remotes.clear()
			val idsNode = el2.getElementsByTagName("RemoteIds").item(0) as? Element
			if (idsNode != null) {
				val ids = idsNode.getElementsByTagName("RemoteId")
				for (i in 0 until ids.length) {
					try {
						val name: String = ids.item(i).attributes.getNamedItem("RemoteName").nodeValue
						val value: String = ids.item(i).attributes.getNamedItem("Id").nodeValue
						series.remotes[name] = value
					} catch (e: Exception) {}
				}
			}
			
			series.credits.persons.clear()
			val personsNode = el2.getElementsByTagName("Persons").item(0) as? Element
			if (personsNode != null) {
				// A missing ActorCount gives -1. A non-numeric one throws to the outer catch, and
				// the result is null.
				series.credits.count = Integer.parseInt(personsNode.attributes.getNamedItem("ActorCount")?.textContent ?: "-1")
				val personsList = personsNode.getElementsByTagName("Person")
				for (i in 0 until personsList.length) {
					val sf = parsePerson(personsList.item(i))
					if (sf != null) {
						series.credits.persons.add(sf)
					}
				}
			}
			
			// Posters is required. Without it the result is null even though every other part was
			// read.
			val postersNode = el2.getElementsByTagName("Posters").item(0) as? Element
			if (postersNode != null) {
				// A failing poster only stops the poster list, not the whole parse
				try {
					val posters = postersNode.getElementsByTagName("Poster")
					for (i in 0 until posters.length) {
						val poster = parseItem2(posters.item(i))
						if (poster != null) {
							series.seasons.add(poster)
						}
					}
				} catch (e: Exception) {}
				// Personal data comes from the first Personal element in the whole document. The
				// value of this try, the series or null, is the method's result.
				try {
					val nl2 = doc.getElementsByTagName("Personal")
					if (nl2.length > 0) {
						val pd = parseItem(nl2.item(0) as Element)
						if (pd != null) {
							series.people.reset()
							series.people.copyFrom(pd)
						}
					}
					series
				} catch (e: Exception) {
					null
				}
			} else {
				null
			}
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Three date keys from the first Response, each "" when absent. The map is empty only for a
	 * null document or no Response.
	 */
	fun getSynchronizationInfo(doc: Document?): HashMap<String, String> {
		val out = HashMap<String, String>()
		if (doc != null) {
			val nl = doc.getElementsByTagName("Response")
			if (nl != null && nl.length > 0) {
				out["PriorSynchronizedDate"] = nl.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
				out["SynchronizedDate"] = nl.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
				out["PersonalDataChanged"] = nl.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent ?: ""
			}
		}
		return out
	}

	/**
	 * Behaves like getSynchronizationInfo. <Response PersonalDataChanged="C"/> gives "", "" and
	 * "C".
	 */
	fun getSynchronizationDates(doc: Document?): HashMap<String, String> {
		val out = HashMap<String, String>()
		if (doc != null) {
			val nl = doc.getElementsByTagName("Response")
			if (nl != null && nl.length > 0) {
				out["PriorSynchronizedDate"] = nl.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
				out["SynchronizedDate"] = nl.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
				out["PersonalDataChanged"] = nl.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent ?: ""
			}
		}
		return out
	}

	fun getResponseNodeCount(doc: Document?): HashMap<String, String> {
		val out = HashMap<String, String>()
		if (doc != null) {
			val nl = doc.getElementsByTagName("Response")
			if (nl != null) {
				nl.length
			}
		}
		return out
	}

	/**
	 * Same three-key read as getSynchronizationInfo, using the first Response only.
	 */
	fun getSynchronizationStatus(doc: Document?): HashMap<String, String> {
		val out = HashMap<String, String>()
		if (doc != null) {
			val nl = doc.getElementsByTagName("Response")
			if (nl != null && nl.length > 0) {
				out["PriorSynchronizedDate"] = nl.item(0).attributes.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
				out["SynchronizedDate"] = nl.item(0).attributes.getNamedItem("SynchronizedDate")?.textContent ?: ""
				out["PersonalDataChanged"] = nl.item(0).attributes.getNamedItem("PersonalDataChanged")?.textContent ?: ""
			}
		}
		return out
	}

	fun getResponseNodeCheck(doc: Document?): HashMap<String, String> {
		val out = HashMap<String, String>()
		if (doc != null) {
			val nl = doc.getElementsByTagName("Response")
			if (nl != null) {
				nl.length
			}
		}
		return out
	}

    // Reads synchronization dates, changed flags, user data, messages and
    // collection results from XML responses.

    fun parseSyncDates2(doc: Document?): HashMap<String, String> {
        // Reads the three date attributes of the first Response, reusing one variable for each
        // value. Missing ones become "".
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
     * Same result as parseSyncDates2: three keys once a Response exists, none otherwise.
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
     * Same three keys with "" defaults. <Response/> alone gives three empty strings rather than an
     * empty map.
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
     * Same three keys again. A document whose Response appears only nested still matches, since
     * getElementsByTagName searches the whole tree.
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
     * Fills a CollectionSyncResult from the first Response. Four date attributes are stored as ""
     * when missing, then the texts of Title, TVSeries and Movie entries under TitleList,
     * TVSeriesList and MoviesList. A missing list container fails its cast, and the exception
     * message goes to error with lists read so far kept.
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
                    var nodeList2: NodeList? = elem.getElementsByTagName("TitleList")
                    if (nodeList2 != null) {
                        elem = nodeList2.item(0) as Element
                        nodeList2 = elem.getElementsByTagName("Title")
                        if (nodeList2 != null) {
                            val count = nodeList2.length
                            for (i in 0 until count) {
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
                syncResult.error = e.message
            }
        }

        return syncResult
    }

    /**
     * Copies fifteen Response attributes under keys equal to their names, each as "" when missing.
     * With no Response the map is empty.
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
     * Three date keys from the first Response, each "" when absent.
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
     * Reads only SynchronizedDate from the first Response, as "" when absent.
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
     * Three date keys with "" defaults, the same as parseSyncDatesFinal.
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
     * DataChanged and CoverChanged come from the first element of each name anywhere in the
     * document, as its first child's node value. An element with no child throws to the caller.
     */
    fun parseChangedFlags(doc: Document?): HashMap<String, String> {
        val dataList = HashMap<String, String>()

        if (doc != null) {
            var nodeList: Node? = doc.getElementsByTagName("DataChanged").item(0)
            if (nodeList != null) {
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
     * Three date keys from the first Response. <Response SynchronizedDate="S"
     * PriorSynchronizedDate="P"/> gives "P", "S" and "".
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
     * Each Message element becomes a SearchState. ID goes to query, Question to visible, External
     * to cancelled, YouTube to enabled, ConfirmUrl to sortOrder, and the element text to filter.
     * The three flags compare with true ignoring case.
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

                        val id = node.attributes.getNamedItem("ID").nodeValue
                        info.query = id
                        var str =
                            node.attributes.getNamedItem("Question").nodeValue
                        val question = "true".equals(str, true)
                        info.visible = question
                        str = node.attributes.getNamedItem("External").nodeValue
                        val externalUrl = "true".equals(str, true)
                        info.cancelled = externalUrl
                        str = node.attributes.getNamedItem("YouTube").nodeValue
                        val youTube = "true".equals(str, true)
                        info.enabled = youTube
                        str =
                            node.attributes.getNamedItem("ConfirmUrl").nodeValue
                        info.sortOrder = str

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
     * Three date keys from the first Response, each "" when absent.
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

    // Parsers that read sync dates, preferences, points, movie and TV series lists
    // and response status from XML documents into maps, lists and result holders.

    fun parseSyncResult(doc: Document?): HashMap<String, String> {
        // Reads nine Response attributes plus the Response's whole text under value, each "" when
        // missing. The map is empty only without a document or Response.
        val result: HashMap<String, String> = HashMap()
        if (null != doc) {
            val elementList = doc!!.getElementsByTagName("Response")
            if (null != elementList && elementList!!.getLength() > 0) {
                var item: String?

                item = elementList!!.item(0)?.getAttributes()?.getNamedItem("DataChanged")?.textContent
                if (item == null) {
                    item = ""
                }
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

                item = elementList!!.item(0)?.textContent
                if (item == null) {
                    item = ""
                }
                result.put("value", item!!)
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
                result = elementList!!.item(0)?.textContent
            }
        }

        return result
    }

    /**
     * Three date keys from the first Response through safe calls. A missing attribute gives "".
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
     * Same three keys with "" defaults as parseSyncDatesCopy.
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
     * Same three keys. The map always has all three once a Response exists.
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

    /**
     * Fills a RemoveTvSeriesFromCollectionResult with the prior and current sync dates of the
     * first Response and every TVSeries text under its first TVSeriesList. Exceptions are stored
     * as their message in error.
     */
    fun parseTvSeriesResponse(doc: Document?): RemoveTvSeriesFromCollectionResult {
        val result: RemoveTvSeriesFromCollectionResult = RemoveTvSeriesFromCollectionResult()
        if (null != doc) {
            try {
                val response = doc!!.getElementsByTagName("Response")
                if (null != response && response!!.getLength() > 0) {
                    var priorSynchronizedDate: String = ""
                    if(response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate") != null) {
                        priorSynchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("PriorSynchronizedDate")?.textContent ?: ""
                    }

                    var synchronizedDate: String = ""
                    if(response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate") != null) {
                        synchronizedDate = response.item(0)?.getAttributes()?.getNamedItem("SynchronizedDate")?.textContent ?: ""
                    }

                    result?.priorSynchronizedDate = priorSynchronizedDate
                    result?.synchronizedDate = synchronizedDate

                    var tvSeriesElList: NodeList? = (response.item(0) as Element).getElementsByTagName("TVSeriesList")
                    if (tvSeriesElList != null && tvSeriesElList.length > 0) {
                        tvSeriesElList = (tvSeriesElList.item(0) as Element).getElementsByTagName("TVSeries")
                        if (null != tvSeriesElList) {
                            for (j in 0 until tvSeriesElList!!.length) {
                                result?.tvSeries?.add(tvSeriesElList!!.item(j).getTextContent())
                            }
                        }
                    }
                }
            }catch (e:Exception){
                result.error = e.message
            }
        }
        return result
    }

    /**
     * Like parseTvSeriesResponse but also keeps PersonalDataChanged and reads Movie entries under
     * the first MovieList.
     */
    fun parseMovieResponse(doc: Document?): RemoveMovieFromCollectionResult {
        val result = RemoveMovieFromCollectionResult()
        if (null != doc) {
            try {
                val response = doc!!.getElementsByTagName("Response")
                if (null != response && response!!.getLength() > 0) {
                    var priorSynchronizedDate: String = ""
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

                    var movieElList: NodeList? = (response.item(0) as Element).getElementsByTagName("MovieList")

                    if (movieElList != null && movieElList.length > 0) {
                        movieElList = (movieElList.item(0) as Element).getElementsByTagName("Movie")
                        if (null != movieElList) {
                            for (j in 0 until movieElList!!.length) {
                                result?.movies?.add(movieElList!!.item(j).getTextContent())
                            }
                        }
                    }
                }
            }catch (e:Exception){
                result.error = e.message
            }
        }
        return result
    }

    /**
     * Three date keys from the first Response, "" when absent.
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
     * The five change flags, each the first child's node value of the first matching element. An
     * element without a child throws.
     */
    fun parseChangedNodes(doc: Document?): HashMap<String, String> {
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
     * Same five flags and the same rule as parseChangedNodes.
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
     * Reads status, Changed and SynchronizedDate from the first Response. There is no try, so a
     * null document or a missing attribute throws to the caller, while no Response gives an empty
     * map.
     */
    fun parseResponseStatus(doc: Document?): HashMap<String, String> {
        val result: HashMap<String, String> = HashMap()
        val elementList = doc!!.getElementsByTagName("Response")

        if (null != elementList && elementList!!.getLength() != 0) {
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

        try {
            if (null != doc) {
                val elementList: NodeList = doc.getElementsByTagName("Preference")
                if (null != elementList && elementList.length != 0) {
                    val length = elementList.length
                    for (i in 0 until length) {

                        val n: Node = elementList.item(i)
                        try {
                            val sync = SyncItem()
                            // ID goes to name, Platform to sourceUrl and Version to checksum. A
                            // missing attribute skips only this preference.
                            sync.name = n.getAttributes().getNamedItem("ID").getTextContent()
                            sync.sourceUrl = n.getAttributes().getNamedItem("Platform").getTextContent()
                            sync.checksum = n.getAttributes().getNamedItem("Version").getTextContent()
                            var d: Long? = MediaUtils.parseDate(
                                n.getAttributes().getNamedItem("Changed").getTextContent()
                            )
                            // When parseDate returns null the timestamp is -1.
                            sync.timestamp = if (null == d) -1L else d
                            // valueOf needs the exact enum constant name, so an unknown or
                            // differently cased Type skips the preference.
                            sync.type = SyncItem.SyncType.valueOf(n.getAttributes().getNamedItem("Type").getTextContent())
                            // The raw DOM node is kept on the item.
                            sync.node = n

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
        // Four keys from the first Response: UserPoints, UserPointsMonth, UserPointsYear and
        // FeatureGracePeriodEnd, each "" when missing.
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

    // Reads sync, collection and response data out of XML documents: sync dates,
    // grace period, title and series lists, collection settings and change flags,
    // plus the device-name mapping and the helpers that return empty maps or
    // delegate to the item parsers.

    fun getSyncDates(document: Document?): HashMap<String, String> {
        // Three date keys from the first Response, each "" when absent, and an empty map for a
        // null document.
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

    /**
     * FeatureGracePeriodEnd from the first Response, as "" when absent.
     */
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
     * Like parseSyncLibrary, but reads only two date attributes and adds a TVEpisodeList. Each
     * container is optional because its length check comes before the cast. An exception message
     * goes to errorMessage.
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
                val titleListNodes = responseElement.getElementsByTagName("TitleList")
                if (titleListNodes != null && titleListNodes.length > 0) {
                    val titleListEl = titleListNodes.item(0) as Element
                    val titleNodes = titleListEl.getElementsByTagName("Title")
                    if (titleNodes != null) {
                        for (i in 0 until titleNodes.length) {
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

    /**
     * Three date keys from the first Response with "" defaults.
     */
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

    /**
     * Reads seven Collection attributes, then one entry per child of the first Groups element,
     * keyed by Name with its Include value. A group named like one of the seven keys overwrites
     * that setting. There is no try, so a missing element or attribute, or a child without
     * attributes, throws.
     */
    fun getCollectionSettings(document: Document?): HashMap<String, String> {
        val map = HashMap<String, String>(2)
        if (document == null) return map

        val collectionNodes = document.getElementsByTagName("Collection")
        val attrs = collectionNodes.item(0).attributes

        map["Active"] = attrs.getNamedItem("Active").nodeValue
        map["Password"] = attrs.getNamedItem("Password").nodeValue
        map["SortBy"] = attrs.getNamedItem("SortBy").nodeValue
        map["SortOrder"] = attrs.getNamedItem("SortOrder").nodeValue
        map["ShowCategories"] = attrs.getNamedItem("ShowCategories").nodeValue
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

    /**
     * DataChanged and CoverChanged as the first child's node value. An element without a child
     * throws.
     */
    fun getChangeFlags(document: Document?): HashMap<String, String> {
        val result = HashMap<String, String>()
        if (document == null) return result

        val changedList = document.getElementsByTagName("DataChanged")
        if (changedList.item(0) != null) {
            result["DataChanged"] = changedList.item(0).firstChild.nodeValue
        }

        val coverChangedList = document.getElementsByTagName("CoverChanged")
        if (coverChangedList.item(0) != null) {
            result["CoverChanged"] = coverChangedList.item(0).firstChild.nodeValue
        }
        return result
    }

    /**
     * Values without a case, such as 0 or 3, give Offline. Non-numeric text throws
     * NumberFormatException into buildLocations.
     */
    private fun toDeviceName(value: String): String {
        return when (value.toInt()) {
            1 -> "Folder"
            2 -> "File"
            4 -> "RS232Changer"
            5 -> "FireWireChanger"
            6 -> "FolderContent"
            else -> "Offline"
        }
    }

    /**
     * Delegates to parseTitles2. getItemsCopy does the same.
     */
    fun getItems(document: Document?): ArrayList<Disc> {
        return parseTitles2(document)
    }

    fun getItemsCopy(document: Document?): ArrayList<Disc> {
        return parseTitles2(document)
    }

    /**
     * Text of the first Response, or "" when the document, element or text is missing.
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

    /**
     * Delegates to parseMovie, so null when the title lacks a required part. getPrimaryItemCopy is
     * the same.
     */
    fun getPrimaryItem(document: Document?): Disc? {
        return parseMovie(document)
    }

    fun getPrimaryItemCopy(document: Document?): Disc? {
        return parseMovie(document)
    }

    /**
     * Delegates to parseEpisode with a non-null document. getSourceInfoCopy is the same.
     */
    fun getSourceInfo(dom: Document): TvSeriesEpisode? {
        return parseEpisode(dom)
    }

    fun getSourceInfoCopy(dom: Document): TvSeriesEpisode? {
        return parseEpisode(dom)
    }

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
