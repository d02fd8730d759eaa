package app.xml

import android.text.TextUtils
import app.core.MediaUtils
import app.model.Country
import app.model.ItemColumn
import app.model.Language
import app.model.TvSeries
import java.util.HashMap
import org.w3c.dom.Document
import org.w3c.dom.Element

object XmlResponseParser {

	/**
	 * Returns null when there is no Serie element, when NeutralPart, EnglishPart or Posters is
	 * missing, or on any exception not caught per field. Each attribute sits in its own try, so a
	 * missing attribute (getNamedItem gives null) or a malformed one leaves just that field at its
	 * default.
	 */
	fun parseSeries2(doc: Document?): TvSeries? {
		return try {
			if (doc == null) return null
			
			val nl = doc.getElementsByTagName("Serie")
			if (nl == null || nl.length == 0) return null
			
			// Only the first Serie element is read.
			val el = nl.item(0) as? Element ?: return null
			
			val el2 = el
			// Id is required: without it the outer catch turns the whole result into null.
			val sId: String = el2.attributes.getNamedItem("Id").textContent
			val series = TvSeries(sId)
			
			// Global properties
			try {
				// A null or empty value becomes -1, so Runningtime="" gives -1 and "45" gives 45;
				// "abc" throws and leaves the field as it was.
				val runningTime = el2.attributes.getNamedItem("Runningtime").nodeValue ?: "-1"
				series.runningTime = Integer.parseInt(if (TextUtils.isEmpty(runningTime)) "-1" else runningTime)
			} catch (e: Exception) {}
			try {
				val discRunningTime = el2.attributes.getNamedItem("DiscRunningtime").nodeValue ?: "-1"
				series.discRunningTime = Integer.parseInt(if (TextUtils.isEmpty(discRunningTime)) "-1" else discRunningTime)
			} catch (e: Exception) {}
			try {
				val nnr = el2.attributes.getNamedItem("Rating").nodeValue
				series.setRating(java.lang.Double.parseDouble(nnr))
			} catch (e: Exception) {}
			try { series.originalNetwork = el2.attributes.getNamedItem("OriginalNetwork").nodeValue } catch (e: Exception) {}
			try { series.originalFirstAired = MediaUtils.parseDate(el2.attributes.getNamedItem("OriginalFirstAired").nodeValue) } catch (e: Exception) {}
			try { series.status = el2.attributes.getNamedItem("OriginalStatus").nodeValue } catch (e: Exception) {}
			try { series.originalAirTime = MediaUtils.parseDate(el2.attributes.getNamedItem("OriginalAirTime").nodeValue) } catch (e: Exception) {}
			try { series.originalCountry = Country.Companion.fromName(el2.attributes.getNamedItem("OriginalCountry").nodeValue) } catch (e: Exception) {}
			try { series.globalDataChanged = MediaUtils.parseDate(el2.attributes.getNamedItem("GlobalDataChanged").nodeValue) } catch (e: Exception) {}
			try { series.settingsCountry = Country.Companion.fromName(el2.attributes.getNamedItem("Country").nodeValue) } catch (e: Exception) {}
			try { series.setCountryDataChanged(MediaUtils.parseDate(el2.attributes.getNamedItem("CountryDataChanged").nodeValue)) } catch (e: Exception) {}
			
			val ncpNode = el2.getElementsByTagName("NeutralPart").item(0) as? Element
			// Without NeutralPart the series is dropped, even though the global fields above were
			// already filled.
			val ncp = ncpNode ?: return null
			
			try { series.setNeutralCountryDataChanged(MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryDataChanged").nodeValue)) } catch (e: Exception) {}
			
			// Country properties, falling back to the neutral part
			try {
				// Country values come from the Serie element first and from NeutralPart only when
				// that is null or empty. A column is added to loadedCountryFields only when its
				// value came from NeutralPart.
				series.countryFirstAired = MediaUtils.parseDate(el2.attributes.getNamedItem("CountryFirstAired").nodeValue)
				if (series.countryFirstAired == null) {
					series.countryFirstAired = MediaUtils.parseDate(ncp.attributes.getNamedItem("CountryFirstAired").nodeValue)
					if (series.countryFirstAired != null) series.loadedCountryFields.add(ItemColumn.COUNTRY_FIRST_AIRED)
				}
			} catch (e: Exception) {}
			
			try {
				val countryAirDay = el2.attributes.getNamedItem("CountryAirDay").nodeValue ?: "-1"
				series.countryAirDay = Integer.parseInt(if (TextUtils.isEmpty(countryAirDay)) "-1" else countryAirDay)
				// -1 means "no value", so an explicit -1 on the Serie element also falls back to
				// NeutralPart.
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
				// parentalRating is filled in place through setValue, with the same -1 fallback
				// rule as the other numbers.
				series.parentalRating.setValue(Integer.parseInt(if (TextUtils.isEmpty(parentalRating)) "-1" else parentalRating))
				if (series.parentalRating.getValue() == -1) {
					val neutralParentalRating = ncp.attributes.getNamedItem("CountryParentalRating").nodeValue ?: "-1"
					series.parentalRating.setValue(Integer.parseInt(if (TextUtils.isEmpty(neutralParentalRating)) "-1" else neutralParentalRating))
					if (series.parentalRating.getValue() != -1) series.loadedCountryFields.add(ItemColumn.COUNTRY_PARENTAL_RATING)
				}
			} catch (e: Exception) {}
			try {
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
			try { series.settingsLanguage = Language.Companion.fromCode(el2.attributes.getNamedItem("LanguageCode").nodeValue) } catch (e: Exception) {}
			try { series.languageDataChanged = MediaUtils.parseDate(el2.attributes.getNamedItem("LanguageDataChanged").nodeValue) } catch (e: Exception) {}
			
			val lcpNode = el2.getElementsByTagName("EnglishPart").item(0) as? Element
			// Without EnglishPart the series is dropped.
			val lcp = lcpNode ?: return null
			
			try { series.setLanguageEnglishDataChanged(MediaUtils.parseDate(lcp.attributes.getNamedItem("LanguageDataChanged").nodeValue)) } catch (e: Exception) {}
			try {
				// Text fields fall back to EnglishPart when empty, and only those fallbacks are
				// recorded in loadedTextFields.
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
				series.sortName = el2.attributes.getNamedItem("SortName").nodeValue
				if (TextUtils.isEmpty(series.sortName)) {
					series.sortName = lcp.attributes.getNamedItem("SortName").nodeValue
					if (!TextUtils.isEmpty(series.sortName)) series.loadedTextFields.add(ItemColumn.SORT_TITLE)
				}
			} catch (e: Exception) {}
			
			// genres
			series.genres.values.clear()
			val genresNode = el2.getElementsByTagName("Genres").item(0) as? Element
			if (genresNode != null) {
				val genres = genresNode.getElementsByTagName("Genre")
				for (i in 0 until genres.length) {
					try {
						// A Genre without a Name attribute is skipped, and the other genres are
						// kept.
						series.genres.values.add(genres.item(i).attributes.getNamedItem("Name").nodeValue)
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
						// If two RemoteId entries share a RemoteName, the later one wins.
						series.remotes[name] = value
					} catch (e: Exception) {}
				}
			}
			
			series.personsInfo.persons.clear()
			val personsNode = el2.getElementsByTagName("Persons").item(0) as? Element
			if (personsNode != null) {
				// A missing ActorCount gives -1, but a non-numeric one is not caught here, so it
				// makes the whole result null.
				series.personsInfo.count = Integer.parseInt(personsNode.attributes.getNamedItem("ActorCount")?.textContent ?: "-1")
				val personsList = personsNode.getElementsByTagName("Person")
				for (i in 0 until personsList.length) {
					// Persons that parsePerson cannot read come back null and are left out of the
					// list.
					val sf = parsePerson(personsList.item(i))
					if (sf != null) {
						series.personsInfo.persons.add(sf)
					}
				}
			}
			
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
				try {
					// Personal is looked up in the whole document, not only under Serie, and only
					// its first match is used. An exception here discards the series.
					val nl2 = doc.getElementsByTagName("Personal")
					if (nl2.length > 0) {
						val pd = parseItem(nl2.item(0) as Element)
						if (pd != null) {
							// reset runs before copyFrom, so no values from earlier personal data
							// survive the copy.
							series.personalData.reset()
							series.personalData.copyFrom(pd)
						}
					}
					series
				} catch (e: Exception) {
					null
				}
			} else {
				// Without a Posters element the series is not returned.
				null
			}
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * Gives an empty map when there is no document or no Response element. Otherwise it always
	 * holds the three keys, and a missing attribute maps to "".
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
	 * Same keys and "" fallback as getSynchronizationInfo.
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
	 * Same keys and "" fallback as getSynchronizationInfo.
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

}
