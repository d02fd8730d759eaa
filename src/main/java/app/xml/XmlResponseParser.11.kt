package app.xml

import android.text.TextUtils
import app.core.MediaUtils
import app.model.Country
import app.model.ItemColumn
import app.model.Language
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.SearchFilter
import java.util.HashMap
import org.w3c.dom.Document
import org.w3c.dom.Element

object XmlResponseParser {
    /**
     * Builds a MovieItem from the first Movie element. Returns null for a null document, no Movie
     * element, or any missing required section.
     */
    fun parseMovie(document: Document?): MovieItem? {
        if (document == null) {
            return null
        }
        try {
            val movieNodes = document.getElementsByTagName("Movie")
            if (movieNodes == null || movieNodes.length == 0) {
                return null
            }
            // From here on, every section read with "as Element" is required, and its absence
            // discards the whole movie. Single fields are optional, each inside its own try that
            // leaves the field at its default.
            val element = movieNodes.item(0) as Element
            val globalSection =
                element.getElementsByTagName("Global").item(0) as Element
            // A missing Id throws here and the outer catch returns null, since an item cannot be
            // built without it.
            val id = globalSection.getElementsByTagName("Id").item(0).textContent
            val movieItem = MovieItem(id)
            // The comparison is exact and case-sensitive: "true" or "TRUE" leaves adult false.
            try {
                movieItem.setAdult(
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
            // parseLong rejects decimals and exponents. For example, "1.5e6" throws and leaves
            // budget unchanged.
            try {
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
            // The running time is stored in count.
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
            // parseDouble accepts "7.5" or "7". Empty text throws and leaves rating unchanged.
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
            // Both the country and the neutral part must exist, because the fallbacks below read
            // from both.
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
            // The neutral date is used only when the country ReleaseDate element exists and parses
            // to null. If that element is missing, the exception skips the fallback entirely.
            try {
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
                        // neutralDataFields records which values came from the neutral part rather
                        // than the country part.
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_RELEASE_DATE)
                    }
                }
            } catch (e: Exception) {
            }
            try {
                val parentalRating =
                    countryElement.getElementsByTagName("ParentalRating").item(0) as Element
                movieItem.parentalRating.setIndex(
                    java.lang.Integer.parseInt(
                        parentalRating.getElementsByTagName("Value").item(0).textContent
                    )
                )
                movieItem.parentalRating.setDescription(
                    parentalRating.getElementsByTagName("Description").item(0).textContent
                )
                // An index of -1 means no country rating, so the neutral rating is tried. The
                // neutral source is flagged only if that gives an index other than -1.
                if (movieItem.parentalRating.getIndex() == -1) {
                    val neutralParentalRating =
                        neutralElement.getElementsByTagName("ParentalRating").item(0) as Element
                    movieItem.parentalRating.setIndex(
                        java.lang.Integer.parseInt(
                            neutralParentalRating.getElementsByTagName("Value").item(0).textContent
                        )
                    )
                    movieItem.parentalRating.setDescription(
                        neutralParentalRating.getElementsByTagName("Description").item(0).textContent
                    )
                    if (movieItem.parentalRating.getIndex() != -1) {
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
                        movieItem.neutralDataFields.add(ItemColumn.COUNTRY_PARENTAL_DESCRIPTION)
                    }
                }
            } catch (e: Exception) {
            }
            try {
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
                movieItem.setSettingsCountry(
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
            // The English change date is set only when the alternative part is marked English. Any
            // other language gives null.
            try {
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
                movieItem.description =
                    languageElement.getElementsByTagName("Description").item(0).textContent
                // An empty or missing-text description falls back to the alternative language
                // part. englishFields marks each value that came from there.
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
                movieItem.setTagline(
                    languageElement.getElementsByTagName("Tagline").item(0).textContent
                )
                if (TextUtils.isEmpty(movieItem.getTagline())) {
                    movieItem.setTagline(
                        alternativeLanguageElement.getElementsByTagName("Tagline")
                            .item(0)
                            .textContent
                    )
                    if (!TextUtils.isEmpty(movieItem.getTagline())) {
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
                movieItem.setSettingsLanguage(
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
                    movieItem.genres.list().add(genreNodes.item(i).textContent)
                }
            } catch (e: Exception) {
            }
            val remoteIdsElement =
                element.getElementsByTagName("RemoteIDs").item(0) as Element
            try {
                val remoteIdNodes = remoteIdsElement.getElementsByTagName("RemoteID")
                val remoteIdCount = remoteIdNodes.length
                for (i in 0 until remoteIdCount) {
                    // Entries are keyed by the SiteName attribute. An entry without it throws and
                    // ends the loop, keeping only the entries already added.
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
                    val country = Country.fromName(countryNodes.item(i).textContent)
                    // Names that map to Country.UNDEFINED are dropped rather than stored.
                    if (country != Country.UNDEFINED) {
                        movieItem.productionCountries.add(country)
                    }
                }
            } catch (e: Exception) {
            }
            // Studios is still looked up with a cast, so a document without a Studios section
            // makes the whole parse return null, even though no studio is stored.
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
                    // Unknown language names map to Language.UNDEFINED and are skipped.
                    if (language != Language.UNDEFINED) {
                        movieItem.spokenLanguages.add(language)
                    }
                }
            } catch (e: Exception) {
            }
            val personsElement =
                element.getElementsByTagName("Persons").item(0) as Element
            try {
                val personNodes = personsElement.getElementsByTagName("Person")
                val personsInfo = movieItem.credits
                val personsNode = element.getElementsByTagName("Persons").item(0)
                val actorCountNode =
                    if (personsNode == null) {
                        null
                    } else {
                        personsNode.attributes?.getNamedItem("ActorCount")
                    }
                // A missing ActorCount attribute gives -1. Non-numeric text throws and skips the
                // rest of this block, so no persons are added.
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
                // Only the exact, case-sensitive text "True" marks the credits complete. A missing
                // attribute counts as false.
                movieItem.credits.setComplete(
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
                    // Persons that parse to null are skipped, so the stored list can be shorter
                    // than personCount.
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
                    val poster = parsePoster(posterNodes.item(i))
                    if (poster != null) {
                        movieItem.versions.add(poster)
                    }
                }
            } catch (e: Exception) {
            }
            // Personal data is searched across the whole document, not only inside the Movie
            // element. With none present, people keeps whatever MovieItem starts with.
            val personalNodes = document.getElementsByTagName("Personal")
            if (personalNodes.length <= 0) {
                return movieItem
            }
            for (i in 0 until personalNodes.length) {
                val personalData = parseItem(personalNodes.item(0) as Element)
                // A block whose group is UNDEFINED is ignored.
                if (personalData != null && personalData.group != OwnershipStatus.UNDEFINED) {
                    // The reset clears any earlier values so that only the copied data remains.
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
     * Returns an empty map when there is no document or no Response element. Otherwise it always
     * holds the three keys, read from the first Response only.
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
                // A missing attribute is stored as an empty string rather than left out, so
                // callers can read every key without a null check.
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
     * Reads the first Person element. Returns null for a null document or when there is no Person.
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
                // The biography is joined from the direct child nodes, so text split across
                // several text or CDATA nodes comes out as one string.
                for (i in 0 until biographyNode.childNodes.length) {
                    stringBuilder.append(biographyNode.childNodes.item(i).nodeValue)
                }
                personProfile.note = stringBuilder.toString()
            }
            // Photo is searched across the whole document, not only inside the Person element, and
            // its text is stored in nickname.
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

}
