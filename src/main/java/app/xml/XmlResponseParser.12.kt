package app.xml

import app.database.MovieDatabase
import app.model.DataSource
import app.model.MediaType2
import app.model.PersonsInfo
import app.model.Poster
import app.model.TvSeries
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.util.ArrayList
import java.util.HashMap

object XmlResponseParser {
    /**
     * Only the first Response element is read. Each missing attribute is stored as "", so once a
     * Response exists all three keys are always present. With no document or no Response the map
     * is empty.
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

    fun parsePosters(document: Document?): ArrayList<Poster> {
        val posters = ArrayList<Poster>()
        if (document != null) {
            // Only the first Serie is used, and within it the first Posters element. Poster
            // elements nested at any depth under that Posters are collected.
            val serie = document.getElementsByTagName("Serie")
            if (serie != null) {
                val item = serie.item(0)
                if (item != null) {
                    val seasons = (item as Element).getElementsByTagName("Posters")
                    val node = seasons.item(0)
                    if (node != null) {
                        // If an exception is thrown partway through, the posters added before it
                        // are kept and the rest are dropped.
                        try {
                            val seasonList = (node as Element).getElementsByTagName("Poster")
                            val size = seasonList.length
                            for (i in 0 until size) {
                                val poser = parseItem2(seasonList.item(i))
                                // Posters that parseItem2 rejects with null are skipped.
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
     * Same contract as parseSyncDates: all three keys are filled ("" when an attribute is absent)
     * only if a Response element exists.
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

    fun parsePersonalItem(document: Document?): TvSeries? {
        var tvSeries: TvSeries? = null
        if (document != null) {
            val serie = document.getElementsByTagName("Personal")
            if (serie != null) {
                try {
                    // If there is no Personal or Id element, the cast of null to Element throws.
                    // The outer catch then returns null.
                    var item = serie.item(0) as Element
                    item = item.getElementsByTagName("Id").item(0) as Element
                    val id = item.textContent
                    // If the created item is not a TvSeries, the cast throws and tvSeries stays
                    // null. If a later step throws, the TvSeries already created here is returned
                    // without the remaining data.
                    tvSeries = MovieDatabase.instance.createItem(
                        id,
                        DataSource.DB,
                        MediaType2.TV_SERIES
                    ) as TvSeries?
                    val personalData = parseItem(serie.item(0) as Element)
                    if (personalData != null && tvSeries != null) {
                        tvSeries.people?.copyFrom(personalData)
                    }
                    // Posters is looked up across the whole document, not only under Personal, and
                    // only the first match is used.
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
     * Same contract as parseSyncDates: all three keys are filled only when a Response element
     * exists.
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

    fun parsePersons2(document: Document?): PersonsInfo? {
        // Returns null when there is no Persons element. It returns an empty PersonsInfo when
        // Persons holds no Person elements.
        val persons = document?.getElementsByTagName("Persons")?.item(0) as? Element
        if (persons != null) {
            val list = persons.getElementsByTagName("Person")
            if (list != null) {
                val personsInfo = PersonsInfo()
                val size = list.length
                // Persons for which parsePerson returns null are skipped.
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

    fun parseUserProfile(document: Document?): HashMap<String, String> {
        val data = HashMap<String, String>()
        if (document != null) {
            val response = document.getElementsByTagName("Response")
            if (response != null) {
                if (response.length > 0) {
                    // Only the first Response element is read. Any absent attribute becomes "", so
                    // all keys are present whenever a Response exists.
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
                    // facebookId is the element's textContent, which joins the text of all of its
                    // descendant nodes. It is "" when the element has no text.
                    data["facebookId"] = response.item(0)?.textContent ?: ""
                    return data
                }
            }
        }
        return data
    }
}
