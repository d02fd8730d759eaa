package app.xml

import android.text.TextUtils
import app.core.MediaUtils
import app.model.Country
import app.model.ItemColumn
import app.model.Language
import app.model.PersonRole
import app.model.SearchFilter
import app.model.TvSeriesEpisode
import app.model.WatchedEvent
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class XmlResponseParser {

    /**
     * Returns null when the document is null, has no Episode element, or the first Episode is not
     * an Element or lacks an Id attribute. Every other field sits in its own try, so one bad or
     * missing attribute leaves only that field at its default.
     */
    private fun parseEpisode(document: Document?): TvSeriesEpisode? {
        val episodex: TvSeriesEpisode?
        try {
            val item = document!!.getElementsByTagName("Episode")
            if (item == null || item.length == 0) return null
            val episodeNode = item.item(0) as Element
            episodex = TvSeriesEpisode(episodeNode.attributes.getNamedItem("Id").textContent)
            // getElementsByTagName searches all descendants, so the first EnglishPart anywhere
            // under the Episode supplies the fallbacks below.
            val tempMeta = episodeNode.getElementsByTagName("EnglishPart")
            try {
                episodex.serieItemIdOnServer = episodeNode.attributes.getNamedItem("SeriesId").textContent
            } catch (ignore: Exception) {
            }
            try {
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
                // A missing or empty DVDSeason becomes -1. A non-numeric value throws and leaves
                // the field unchanged.
                var dvdSeasonString = episodeNode.attributes.getNamedItem("DVDSeason")?.textContent ?: "-1"
                if (TextUtils.isEmpty(dvdSeasonString)) {
                    dvdSeasonString = "-1"
                }
                episodex.dvdSeason = dvdSeasonString!!.toInt()
            } catch (ignore: Exception) {
            }
            try {
                // Same rule as DVDSeason, but parsed as a double: "3.5" gives 3.5, and a missing
                // or empty value gives -1.0.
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
                // A missing Rating gives -1.0. There is no empty-string check here, so Rating=""
                // throws and leaves the field unchanged.
                val ratingAsTextString = episodeNode.attributes.getNamedItem("Rating")?.textContent ?: "-1.0"
                episodex.rating = ratingAsTextString!!.toDouble()
            } catch (ignore: Exception) {
            }
            try {
                episodex.settingsLanguage = Language.fromLanguageCodeString(episodeNode.attributes.getNamedItem("LanguageCode").textContent)
            } catch (ignore: Exception) {
            }
            // The EnglishPart fallback runs only when the attribute is present but empty. A
            // missing attribute throws before the fallback is reached. englishFields records each
            // column whose value came from EnglishPart.
            try {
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
                episodex.languageEnglishDataChanged = MediaUtils.instance.parseDate(tempMeta.item(0).attributes.getNamedItem("LanguageDataChanged").textContent)
            } catch (ignore: Exception) {
            }
            // Cleared first so only RemoteId entries from this document remain. An entry lacking
            // RemoteName or Id is skipped alone.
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
                // This block has no try of its own. A non-numeric ActorCount throws to the outer
                // catch and the whole parse returns null. A missing ActorCount gives -1.
                val personNodes = episodeNode.getElementsByTagName("Persons")?.item(0)?.childNodes
                if (personNodes != null) {
                    episodex.credits.count = episodeNode.getElementsByTagName("Persons")?.item(0)?.attributes?.getNamedItem("ActorCount")?.textContent?.toInt() ?: -1
                    // Every child node, text nodes included, adds an entry, because parsePerson
                    // returns a SearchFilter for any node.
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
            if (nodes.length > 0) {
                val personalNode = nodes.item(0) as Element
                // For each personal field the attribute wins, and a child element of the same name
                // is the fallback.
                try {
                    episodex.movieFields.accessDate = MediaUtils.instance.parseDate(
                        personalNode.attributes?.getNamedItem("AddedDate")?.textContent
                            ?: personalNode.getElementsByTagName("AddedDate")?.item(0)?.textContent
                    )
                } catch (ignore: Exception) {
                }
                try {
                    // Parsed as an integer, so "4.5" throws and leaves the field unchanged. Absent
                    // in both places gives -1.
                    episodex.movieFields.rating =
                        (personalNode.attributes?.getNamedItem("Rating")?.textContent ?: personalNode.getElementsByTagName("Rating")?.item(0)?.textContent
                        ?: "-1").toInt()
                } catch (ignore: Exception) {
                }
                try {
                    episodex.movieFields.dataChanged = MediaUtils.instance.parseDate(
                        personalNode.attributes?.getNamedItem("DataChanged")?.textContent
                            ?: personalNode.getElementsByTagName("DataChanged")?.item(0)?.textContent
                    )
                } catch (ignore: Exception) {
                }
                try {
                    // Takes only the first child node's value, and an element with no children
                    // gives "".
                    personalNode.getElementsByTagName("DunePaths")?.item(0)?.let { duneNode ->
                        episodex.movieFields.extraInfo = duneNode.firstChild?.nodeValue ?: ""
                    }
                } catch (ignore: Exception) {
                }
                try {
                    personalNode.getElementsByTagName("CalroLia")?.item(0)?.let {
                        val events = (it as Element).getElementsByTagName("WatchedEvent")
                        for (i in 0 until events.length) {
                            val watchedEventNode = events.item(i)
                            // All six attributes are required. If any one is missing, only this
                            // event is dropped.
                            try {
                                val item2 = WatchedEvent()
                                item2.dateTimestamp = MediaUtils.instance.parseDate(watchedEventNode.attributes.getNamedItem("Date").textContent)
                                item2.name = watchedEventNode.attributes.getNamedItem("Name").textContent
                                item2.notes = watchedEventNode.attributes.getNamedItem("Notes").textContent
                                item2.how = watchedEventNode.attributes.getNamedItem("How").textContent
                                // Only the exact text "True" counts here. The flags below compare
                                // "true" ignoring case.
                                item2.before = "True" == watchedEventNode.attributes.getNamedItem("Before").textContent
                                item2.state = watchedEventNode.attributes.getNamedItem("State").textContent.toInt()
                                episodex.movieFields.items.add(item2)
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
                try {
                    // With neither attribute nor element present, equals(null) yields false.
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
            return null
        }
        return episodex
    }

    /**
     * Never returns null. A node that is not an Element yields a SearchFilter with no field set.
     */
    private fun parsePerson(node: Node): SearchFilter? {
        val person = SearchFilter()
        val personElement = node as? Element
        if (personElement != null) {
            try {
                // A numeric Type is used as an index into PersonRole.values(): Type="2" selects
                // the third constant. An out-of-range index throws and leaves role unchanged.
                val typeAttr = personElement.attributes?.getNamedItem("Type")
                if (typeAttr != null && !TextUtils.isEmpty(typeAttr.textContent) && typeAttr.textContent.toIntOrNull() != null) {
                    person.role = PersonRole.values()[typeAttr.textContent.toInt()]
                } else if (personElement.getElementsByTagName("Type").length > 0) {
                    val roleInteger = personElement.getElementsByTagName("Type").item(0).textContent.toIntOrNull()
                    if (roleInteger != null) {
                        person.role = PersonRole.values()[roleInteger]
                    } else person.role = PersonRole.parse(personElement.getElementsByTagName("Type").item(0).textContent)
                }
            } catch (ignore: Exception) {
            }
            try {
                // Unlike EpisodePersonal, a child element wins over the attribute here. The search
                // reaches any descendant, so a nested element with the same name also matches.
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
                // A missing attribute gives -1. A non-numeric value, in either the element or the
                // attribute, throws and leaves the field unchanged. The same holds for ImageHeight
                // and Sort.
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

}
