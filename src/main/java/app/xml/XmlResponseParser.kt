package app.xml

import app.core.MediaUtils
import app.model.AudioTrack
import app.model.AudioTrack.AudioCodec
import app.model.AudioTrack.AudioKind
import app.model.AudioTrack.ChannelLayout
import app.model.Country
import app.model.Cover.CoverSize
import app.model.Disc
import app.model.DiscItemType
import app.model.Language
import app.model.MovieDetails
import app.model.Studio
import app.model.Subtitle
import app.model.VideoStandard
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object XmlResponseParser {

    /**
     * Returns defaultValue only when the attribute is absent; an attribute that is present but
     * empty gives "". e must be an element, since attributes is null for other node types.
     */
    private fun getAttributeValue(e: Node, name: String, defaultValue: String): String? {
        val node = e.attributes.getNamedItem(name)
        return if (node != null) node.nodeValue else defaultValue
    }

    /**
     * Null or empty text falls back to defaultValue, e.g. "" gives -1 and "120" gives 120. Any
     * other non-integer text throws NumberFormatException, which in parseMovie drops the whole
     * title.
     */
    private fun parseNumber(value: String?, defaultValue: String = "-1"): Int {
        return (value?.takeIf { it.isNotEmpty() } ?: defaultValue).toInt()
    }

    /**
     * Gives true only for the text "True" in any letter case, such as "true" or "TRUE". A null
     * node, a missing attribute or any other text gives false.
     */
    private fun parseBooleanAttribute(e: Node?, name: String): Boolean {
        return "True".equals(e?.attributes?.getNamedItem(name)?.textContent, true)
    }

    /**
     * Collects season-to-episode numbers from the first Episodes element under node into
     * movie.relations. An Episode that lacks Season or Episode, or holds a non-integer, is skipped
     * on its own. Repeats within a season are ignored and first-seen order is kept, e.g.
     * (1,3),(1,3),(2,1) gives 1 -> [3], 2 -> [1].
     */
    private fun addEpisodeNumbers(node: Node, movie: MovieDetails) {
        // node must be an Element. A failed cast is not caught here; when called from parseMovie
        // it drops the whole title.
        val episodeNodes = (node as Element).getElementsByTagName("Episodes")
        episodeNodes.item(0)?.let { episodesNode ->
            (episodesNode as Element).getElementsByTagName("Episode")?.let { episodes ->
                for (i in 0 until episodes.length) {
                    try {
                        // The !! turns a missing attribute into an exception that the catch below
                        // swallows, so only this episode is lost.
                        val season = episodes.item(i)?.attributes?.getNamedItem("Season")?.textContent!!.toInt()
                        val episode = episodes.item(i)?.attributes?.getNamedItem("Episode")?.textContent!!.toInt()
                        val relations = movie.relations
                        if (relations.containsKey(season)) {
                            if (!relations[season]!!.contains(episode))
                                relations[season]!!.add(episode)
                        } else {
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
     * Builds a Disc from the first Title element. Returns null for a null document, a document
     * with no Title, a missing ParentalRating or Covers element, or any exception while parsing. A
     * partly filled disc is never returned.
     */
    private fun parseMovie(document: Document?): Disc? {
        if (document == null) return null
        val titleNodes = try {
            val nodes = document.getElementsByTagName("Title")
            // A document without any Title element yields null.
            if (nodes == null || nodes.length == 0) return null
            nodes
        } catch (_: Exception) {
            return null
        }
        return try {
            val titleNode = titleNodes.item(0) as Element
            // The ID element is required. Without it item(0) is null, and the resulting exception
            // drops the title.
            val disc = Disc(titleNode.getElementsByTagName("ID").item(0).textContent)
            disc.setWorkAsTvSeries("True".equals(titleNode.getElementsByTagName("TVSeriesID")?.item(0)?.attributes?.getNamedItem("WorkAsTVSeries")?.textContent, true))
            disc.setConnectedSerieItemId(titleNode.getElementsByTagName("TVSeriesID")?.item(0)?.textContent)
            disc.setConnectedMovieItemId(titleNode.getElementsByTagName("MovieID")?.item(0)?.textContent)
            val isChild = titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("IsChild")?.textContent
            // ParentId is stored only when IsChild is True.
            if ("True".equals(isChild, true))
                disc.boxSet.setTitle(titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("ParentId")?.textContent)
            val isParent = titleNode.getElementsByTagName("BoxSetInfo")?.item(0)?.attributes?.getNamedItem("IsParent")?.textContent
            disc.boxSet.setOwned("True".equals(isParent, true))
            // Child ids are read only when IsParent is True. Each one becomes a Disc built from
            // that text alone.
            if (disc.boxSet.isOwned) {
                titleNode.getElementsByTagName("Children")?.item(0)?.childNodes?.let { childrenNodes ->
                    for (i in 0 until childrenNodes.length) {
                        childrenNodes.item(i)?.textContent?.let {
                            disc.boxSet.items.add(Disc(it))
                        }
                    }
                }
            }
            titleNode.getElementsByTagName("Types")?.item(0)?.childNodes?.let { typesNodes ->
                for (i in 0 until typesNodes.length) {
                    disc.discTypes.add(DiscItemType.fromValue(typesNodes.item(i)?.textContent))
                }
            }
            // The single Type element is only a fallback, used when Types is missing or has no
            // children.
            if (disc.getDiscTypes().size == 0) {
                titleNode.getElementsByTagName("Type")?.item(0)?.let { typeNode ->
                    disc.discTypes.add(DiscItemType.fromValue(typeNode.textContent))
                }
            }
            disc.setMediaType(titleNode.getElementsByTagName("MediaType")?.item(0)?.textContent)

            val coverTypeNodes = titleNode.getElementsByTagName("CoverType")
            disc.coverInfo.setFront("True".equals(coverTypeNodes?.item(0)?.attributes?.getNamedItem("SlipCover")?.textContent, true))
            disc.coverInfo.setType(titleNode.getElementsByTagName("CoverType")?.item(0)?.firstChild?.textContent)
            disc.setBarcode(titleNode.getElementsByTagName("Barcode")?.item(0)?.textContent)
            // Country is taken from the first Country element anywhere in the document, not only
            // under the title.
            disc.setReleaseCountry(Country.fromInnerNameString(document.getElementsByTagName("Country")?.item(0)?.textContent))
            disc.setSortTitle(titleNode.getElementsByTagName("LocalTitle")?.item(0)?.textContent)
            disc.setOriginalTitle(titleNode.getElementsByTagName("OriginalTitle")?.item(0)?.textContent)
            disc.setTagline(titleNode.getElementsByTagName("SortTitle")?.item(0)?.textContent)
            disc.setEdition(titleNode.getElementsByTagName("Edition")?.item(0)?.textContent)
            disc.setAspectRatio(titleNode.getElementsByTagName("AspectRatio")?.item(0)?.textContent)
            disc.setVideoStandard(VideoStandard.LOOKUP.fromValue(titleNode.getElementsByTagName("VideoStandard")?.item(0)?.textContent))

            disc.setProductionYear(parseNumber(titleNode.getElementsByTagName("ProductionYear")?.item(0)?.textContent))
            disc.setReleaseDate(MediaUtils.instance.parseDate(titleNode.getElementsByTagName("ReleaseDate")?.item(0)?.textContent))
            disc.setCount(parseNumber(titleNode.getElementsByTagName("RunningTime")?.item(0)?.textContent))
            disc.setDescription(titleNode.getElementsByTagName("Description")?.item(0)?.textContent)
            disc.setExtraFeatures(titleNode.getElementsByTagName("ExtraFeatures")?.item(0)?.textContent)
            disc.setNoExtra(parseBooleanAttribute(titleNode.getElementsByTagName("ExtraFeatures")?.item(0), "NotPresent"))
            disc.setMasteredIn4K(parseBooleanAttribute(titleNode, "MasteredIn4K"))
            disc.setIs3d(parseBooleanAttribute(titleNode, "BluRay3D"))
            disc.getParentalRating().setPinned(parseBooleanAttribute(titleNode.getElementsByTagName("ParentalRating")?.item(0), "Adult"))
            disc.getParentalRating().setEnabled(parseBooleanAttribute(titleNode.getElementsByTagName("ParentalRating")?.item(0), "TV"))
            // A title without a ParentalRating element makes parseMovie return null, even though
            // the two flags above were already set. This return leaves the whole function, not
            // just the try.
            val parentalRatingNode = (titleNode.getElementsByTagName("ParentalRating")?.item(0) as Element?) ?: return null
            disc.getParentalRating().setIndex(parseNumber(parentalRatingNode.getElementsByTagName("Value")?.item(0)?.textContent))
            disc.getParentalRating().setDescription(parentalRatingNode.getElementsByTagName("Description")?.item(0)?.textContent)

            disc.setImdbId(titleNode.getElementsByTagName("IMDB")?.item(0)?.textContent)
            val ratingNode0 = titleNode.getElementsByTagName("Rating")?.item(0)
            // A missing Rating element or Decimal attribute, or an empty value, gives -1.0. For
            // example "7.5" gives 7.5, while non-numeric text drops the title.
            val rating = ratingNode0?.attributes?.getNamedItem("Decimal")?.textContent ?: "-1.0"
            disc.setRating((if (rating.isEmpty()) "-1.0" else rating).toDouble())

            // A missing Covers element also makes parseMovie return null for the whole title,
            // rather than leaving the covers unset.
            val coverNodes = (titleNode.getElementsByTagName("Covers")?.item(0) as Element?)
                    ?: return null

            // Cover sizes take "-1" only for a missing attribute; an empty one fails the whole title
            val frontNode = coverNodes.getElementsByTagName("Front")?.item(0)
            // The ?. skips any size for which getCovers() has no entry.
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setUrl(frontNode?.textContent)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setWidth(
                    (frontNode?.attributes?.getNamedItem("Width")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setHeight(
                    (frontNode?.attributes?.getNamedItem("Height")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setUrl(frontNode?.attributes?.getNamedItem("Thumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setWidth(
                    (frontNode?.attributes?.getNamedItem("ThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setHeight(
                    (frontNode?.attributes?.getNamedItem("ThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setUrl(frontNode?.attributes?.getNamedItem("BigThumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setWidth(
                    (frontNode?.attributes?.getNamedItem("BigThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setHeight(
                    (frontNode?.attributes?.getNamedItem("BigThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setUrl(frontNode?.attributes?.getNamedItem("Medium")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setWidth(
                    (frontNode?.attributes?.getNamedItem("MediumWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setHeight(
                    (frontNode?.attributes?.getNamedItem("MediumHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setUrl(frontNode?.attributes?.getNamedItem("Ultra")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setWidth(
                    (frontNode?.attributes?.getNamedItem("UltraWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setHeight(
                    (frontNode?.attributes?.getNamedItem("UltraHeight")?.textContent ?: "-1").toInt())

            // Must run after all five Front sizes are filled, since the best cover is picked from
            // them. With no best cover, both values become -1.
            disc.coverInfo.setImageWidth(disc.coverInfo.getBestCover()?.getWidth() ?: -1)
            disc.coverInfo.setImageHeight(disc.coverInfo.getBestCover()?.getHeight() ?: -1)

            val backNode = coverNodes.getElementsByTagName("Back")?.item(0)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setLocalPath(backNode?.textContent)
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setDpi(
                    (backNode?.attributes?.getNamedItem("Width")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.FULL_SIZE]?.setQuality(
                    (backNode?.attributes?.getNamedItem("Height")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setLocalPath(backNode?.attributes?.getNamedItem("Thumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setDpi(
                    (backNode?.attributes?.getNamedItem("ThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.THUMB]?.setQuality(
                    (backNode?.attributes?.getNamedItem("ThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setLocalPath(backNode?.attributes?.getNamedItem("BigThumb")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setDpi(
                    (backNode?.attributes?.getNamedItem("BigThumbWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.BIG_THUMB]?.setQuality(
                    (backNode?.attributes?.getNamedItem("BigThumbHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setLocalPath(backNode?.attributes?.getNamedItem("Medium")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setDpi(
                    (backNode?.attributes?.getNamedItem("MediumWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.MEDIUM]?.setQuality(
                    (backNode?.attributes?.getNamedItem("MediumHeight")?.textContent ?: "-1").toInt())

            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setLocalPath(backNode?.attributes?.getNamedItem("Ultra")?.textContent)
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setDpi(
                    (backNode?.attributes?.getNamedItem("UltraWidth")?.textContent ?: "-1").toInt())
            disc.coverInfo.getCovers()[CoverSize.ULTRA]?.setQuality(
                    (backNode?.attributes?.getNamedItem("UltraHeight")?.textContent ?: "-1").toInt())

            // Must run after all five Back sizes are filled, for the same reason as the width and
            // height above. With no best cover, both values become -1.
            disc.coverInfo.setDpi(disc.coverInfo.getBestCover()?.getDpi() ?: -1)
            disc.coverInfo.setQuality(disc.coverInfo.getBestCover()?.getQuality() ?: -1)

            disc.coverInfo.setMediaId(MediaUtils.instance.parseDate(titleNode.getElementsByTagName("CoversChanged")?.item(0)?.textContent))
            disc.setTimestamp(MediaUtils.instance.parseDate(titleNode.getElementsByTagName("DataChanged")?.item(0)?.textContent))
            disc.setOwned("True".equals(titleNode.getElementsByTagName("Personal")?.item(0)?.textContent, true))

            titleNode.getElementsByTagName("Genres")?.item(0)?.childNodes?.let { genreNodes ->
                for (i in 0 until genreNodes.length) {
                    val genre = genreNodes.item(i)?.textContent
                    // Missing or empty genre texts are skipped.
                    if (!genre.isNullOrEmpty()) {
                        disc.genres.names.add(genre)
                    }
                }
            }

            // A missing ActorCount gives -1, but an empty one throws and drops the title. Persons
            // for which parsePerson yields null are left out.
            titleNode.getElementsByTagName("Persons")?.item(0)?.childNodes?.let { persons ->
                disc.credits.setCount((titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorCount")?.textContent
                        ?: "-1").toInt())
                disc.credits.setComplete("True".equals(
                        titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorsComplete")?.textContent, true))
                disc.credits.setSynced("True".equals(
                        titleNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("Inherited")?.textContent, true))
                for (i in 0 until persons.length) {
                    parsePerson(persons.item(i))?.let {
                        disc.credits.persons.add(it)
                    }
                }
            }

            // Each child of Discs becomes one MovieDetails, in document order. Every child must be
            // an element, because the casts below throw for any other node type, and that drops
            // the whole title.
            titleNode.getElementsByTagName("Discs")?.item(0)?.childNodes?.let { discDetailss ->
                for (i in 0 until discDetailss.length) {
                    val discDetails = MovieDetails()
                    discDetails.setOwned("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("TitleMode")?.textContent, true))
                    discDetails.setExtra("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("BonusDisc")?.textContent, true))
                    discDetails.setDigitalCopy("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("DigitalCopy")?.textContent, true))
                    discDetails.setSeen("True".equals(discDetailss.item(i)?.attributes?.getNamedItem("ChapterNamesNotIncluded")?.textContent, true))
                    discDetails.setLocked("True".equals((discDetailss.item(i) as Element?)!!.getElementsByTagName("DoubleSided")?.item(0)?.textContent, true))
                    discDetails.setFormat(discDetailss.item(i)?.attributes?.getNamedItem("CreditsStartSideA")?.textContent)
                    discDetails.setEdition(discDetailss.item(i)?.attributes?.getNamedItem("CreditsStartSideB")?.textContent)
                    discDetails.setBarcode(discDetailss.item(i)?.attributes?.getNamedItem("SecondCreditsStartSideA")?.textContent)
                    discDetails.setRegion(discDetailss.item(i)?.attributes?.getNamedItem("SecondCreditsStartSideB")?.textContent)
                    discDetails.setPublisher(discDetailss.item(i)?.attributes?.getNamedItem("MainMovieLabelSideA")?.textContent)
                    discDetails.setDistributor(discDetailss.item(i)?.attributes?.getNamedItem("MainMovieLabelSideB")?.textContent)
                    discDetails.setStudio(discDetailss.item(i)?.attributes?.getNamedItem("SecondMainMovieLabelSideA")?.textContent)
                    discDetails.setRating(discDetailss.item(i)?.attributes?.getNamedItem("SecondMainMovieLabelSideB")?.textContent)
                    discDetails.setName((discDetailss.item(i) as Element?)!!.getElementsByTagName("Name")?.item(0)?.textContent)
                    discDetails.setFrontCover(parseDisc(discDetailss.item(i), "A"))
                    discDetails.setBackCover(parseDisc(discDetailss.item(i), "B"))
                    // Episode numbers come only from this disc's own element and its descendants.
                    addEpisodeNumbers(discDetailss.item(i)!!, discDetails)
                    disc.physicalDiscs.add(discDetails)
                }
            }

            titleNode.getElementsByTagName("AudioTracks")?.item(0)?.childNodes?.let { audioTracks ->
                for (i in 0 until audioTracks.length) {
                    val language = audioTracks.item(i)?.attributes?.getNamedItem("Language")?.textContent
                    val audioTrack = AudioTrack()
                    audioTrack.setLanguage(Language.fromInnerNameString(language))

                    // The Language text is read as an audio kind only when it maps to
                    // Language.UNDEFINED; otherwise the kind is LANGUAGE.
                    val audioKind = if (audioTrack.getLanguage() == Language.UNDEFINED)
                        AudioKind.fromLabel(language) else AudioKind.LANGUAGE
                    audioTrack.setKind(audioKind)
                    audioTrack.setType(AudioCodec.fromLabel(audioTracks.item(i)?.attributes?.getNamedItem("Type")?.textContent))
                    audioTrack.setChannels(ChannelLayout.fromLabel(audioTracks.item(i)?.attributes?.getNamedItem("Channels")?.textContent))
                    disc.audioTracks.add(audioTrack)
                }
            }

            titleNode.getElementsByTagName("Subtitles")?.item(0)?.childNodes?.let { subtitles ->
                disc.subtitles.setEnabled("True".equals(titleNode.getElementsByTagName("Subtitles")?.item(0)?.attributes?.getNamedItem("NotPresent")?.textContent, true))
                for (i in 0 until subtitles.length) {
                    val language = subtitles.item(i)?.attributes?.getNamedItem("Language")?.textContent
                    val subtitle = Subtitle()
                    subtitle.setLanguage(Language.fromInnerNameString(language))
                    subtitle.setKind(Subtitle.Kind.LANGUAGE)
                    disc.subtitles.items.add(subtitle)
                }
            }

            titleNode.getElementsByTagName("Studios")?.item(0)?.childNodes?.let { studios ->
                for (i in 0 until studios.length) {
                    val studio = Studio()
                    studio.setName(studios.item(i)?.textContent)
                    disc.studios.add(studio)
                }
            }

            // Only the first PersonalData element anywhere in the document counts. people is reset
            // before copying, so nothing from its earlier state survives. If parseItem yields
            // null, people is left as it was.
            document.getElementsByTagName("PersonalData").let { personalDataList ->
                if (personalDataList.length > 0) {
                    parseItem(personalDataList.item(0) as Element)?.let { item ->
                        disc.people.reset()
                        disc.people.copyFrom(item)
                    }
                }
            }

            // DiscLocations is looked up in the whole document, not under the title. This runs
            // after reset and copyFrom, so neither can overwrite the owner name set here.
            document.getElementsByTagName("DiscLocations").let { list ->
                if (list.length > 0)
                    disc.people.setOwnerName(buildLocations(list.item(0)))
            }

            titleNode.getElementsByTagName("DigitalCopies")?.item(0)?.childNodes?.let { digitalCopies ->
                for (i in 0 until digitalCopies.length) {
                    // A null entry is stored as the text "null", since toString on a null value
                    // gives that. The region and dynamic range lists below behave the same way.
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
            // Reached only when every step above succeeded.
            disc
        } catch (e: Exception) {
            null
        }
    }
}
