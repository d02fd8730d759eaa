/*
 * Holds the personal, user-editable data of one collection item as mutable Serializable fields. -1
 * for numbers and prices, null for texts and dates, false for switches and empty lists all mean no
 * value. reset returns every field to those defaults. copyFrom overwrites this object with
 * another's values, while merge takes over only the fields that hold a value in the other object.
 * toXmlString writes a subset of the fields into a PersonalData XML document keyed by the item's
 * server id, and the formatted and has helpers read the same sentinels for display.
 */
package app.model

import app.core.DateFormatter
import java.io.Serializable
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

class PersonalData : Serializable {
    /**
     * UNDEFINED marks an unset group: hasPersonalData counts any other value as data, and merge
     * skips it.
     */
    var group: OwnershipStatus = OwnershipStatus.UNDEFINED
    /**
     * -1 means no collection number; toXmlString writes it raw, so an unset value goes out as the
     * text -1.
     */
    var collectionNumber: Int = -1
    /**
     * -1 means no rating. hasPersonalData treats any other value as data, but hasRating accepts
     * only positive values, so a rating of 0 counts as personal data yet is not a rating.
     */
    var rating: Int = -1
    var location: String? = null
    var type: String? = null
    var tags: String? = null
    var notes: String? = null
    var invisibleToFriends: Boolean = false
    var excludeOnline: Boolean = false
    /**
     * Dates are Long values handed to DateFormatter.formatDate; null means no date.
     */
    var purchaseDate: Long? = null
    var purchasePrice: Double = -1.0  // -1.0 = no value
    var purchaseCurrency: String? = null
    var purchasePlace: String? = null
    var valuePerDate: Long? = null
    var valuePerAmount: Double = -1.0  // -1.0 = no value
    var valuePerCurrency: String? = null
    var condition: String? = null
    /**
     * Declared val and changed only in place: reset clears it and copyFrom refills it with copy()
     * of each entry, so references held elsewhere see those changes.
     */
    val watchedEvents: ArrayList<WatchedEvent> = ArrayList()
    var accessDate: Long? = null
    var setAside: Boolean = false
    var giftDate: Long? = null
    var favorite: Boolean = false
    /**
     * Declared val, so reset and copyFrom go through its own clear and copyFrom; its isLent,
     * lentTo and dueDate feed hasPersonalData and the LentTo and LentDue elements.
     */
    val loan: ServerInfo = ServerInfo()
    var sortTitle: String? = null
    var title: String? = null
    /**
     * Declared val and refilled in place by copyFrom and merge; each entry becomes one Category
     * element in toXmlString.
     */
    val categories: ArrayList<String> = ArrayList()
    var mobileExclude: String? = null
    var mobileSoftwareExclude: String? = null
    var comment: String? = null
    var hidden: Boolean = false
    var onlyDiscConnected: Boolean = false
    var extraInfo: String? = null
    var ownerName: String? = null
    var createdDate: Long? = null
    var modifiedDate: Long? = null
    var inCollection: Boolean = false
    /** Time the personal data last changed; null when unknown. */
    var personalDataChanged: Long? = null
    /** Time the title was added to the collection; null when unknown. */
    var addedDate: Long? = null
    /** Whether the title is in the user's online collection. */
    var isOnline: Boolean = false
    var excludeFromMobile: Boolean = false
    var personalDiscConnected: Boolean = false
    var personalPath: String? = null
    var personalPathType: String? = null
    var localTrailer: String? = null
    /** File paths of the title on Dune players and on XBMC/Kodi, as stored. */
    var dunePaths: String? = null
    var xbmcPaths: String? = null
    /** Series only: when the last episode was added and when its personal data changed. */
    var lastEpisodeAdded: Long? = null
    var lastEpisodePersonalDataChanged: Long? = null
    /**
     * Private, so only setExtraValue, setExtraData, reset and copyFrom touch these two fields.
     */
    private var extraValue: Double = -1.0
    private var extraData: String? = null

    fun setExtraValue(value: Double) {
        extraValue = value
    }

    fun setExtraData(value: String?) {
        extraData = value
    }

    /**
     * Puts every field back to the value it is declared with. The val lists and the loan are
     * cleared in place rather than replaced.
     */
    fun reset() {
        group = OwnershipStatus.UNDEFINED
        collectionNumber = -1
        rating = -1
        location = null
        type = null
        tags = null
        notes = null
        invisibleToFriends = false
        excludeOnline = false
        purchaseDate = null
        purchasePrice = -1.0
        purchaseCurrency = null
        purchasePlace = null
        valuePerDate = null
        valuePerAmount = -1.0
        valuePerCurrency = null
        condition = null
        watchedEvents.clear()
        accessDate = null
        setAside = false
        giftDate = null
        favorite = false
        loan.clear()
        sortTitle = null
        title = null
        categories.clear()
        mobileExclude = null
        mobileSoftwareExclude = null
        comment = null
        hidden = false
        onlyDiscConnected = false
        extraInfo = null
        ownerName = null
        createdDate = null
        modifiedDate = null
        inCollection = false
        personalDataChanged = null
        addedDate = null
        isOnline = false
        excludeFromMobile = false
        personalDiscConnected = false
        personalPath = null
        personalPathType = null
        localTrailer = null
        dunePaths = null
        xbmcPaths = null
        lastEpisodeAdded = null
        lastEpisodePersonalDataChanged = null
        extraValue = -1.0
        extraData = null
    }

    /**
     * True when any personal field holds a value: a group, a collection number or rating, a
     * text (location, type, tags, notes, condition, purchase or value fields), a date or price, a
     * switch that is on, categories, watched events or a loan.
     */
    fun hasPersonalData(): Boolean {
        // title, sortTitle, favorite, hidden, setAside, the access, gift, created and modified
        // dates, the paths and the episode times are not consulted, so an object with only those
        // set reports false. For example, rating = 0 alone reports true, because only -1 is
        // treated as empty.
        return group != OwnershipStatus.UNDEFINED || collectionNumber != -1 || rating != -1 ||
            !location.isNullOrEmpty() || !type.isNullOrEmpty() || !tags.isNullOrEmpty() ||
            !notes.isNullOrEmpty() || !condition.isNullOrEmpty() || invisibleToFriends || excludeOnline ||
            purchaseDate != null || purchasePrice != -1.0 || !purchaseCurrency.isNullOrEmpty() ||
            !purchasePlace.isNullOrEmpty() || valuePerDate != null || valuePerAmount != -1.0 ||
            !valuePerCurrency.isNullOrEmpty() || categories.isNotEmpty() || watchedEvents.isNotEmpty() || loan.isLent
    }

    /**
     * Takes over the editable fields that hold a value in other (a group other than UNDEFINED,
     * numbers other than -1, non-null texts and dates, switches that are on, a non-empty category
     * list) and keeps this object's own value for the rest. Used to apply the values of the
     * personal data editor (ChangedFieldsCodec.toPersonalData) to an item.
     */
    fun merge(other: PersonalData) {
        // Switches can only be turned on here, never off. Texts are skipped only when null, so an
        // empty string in other still overwrites. Watched events, the loan, title and the other
        // fields not listed keep this object's values.
        if (other.group != OwnershipStatus.UNDEFINED) group = other.group
        if (other.collectionNumber != -1) collectionNumber = other.collectionNumber
        if (other.rating != -1) rating = other.rating
        other.location?.let { location = it }
        other.type?.let { type = it }
        other.tags?.let { tags = it }
        other.notes?.let { notes = it }
        other.condition?.let { condition = it }
        if (other.invisibleToFriends) invisibleToFriends = true
        if (other.excludeOnline) excludeOnline = true
        other.purchaseDate?.let { purchaseDate = it }
        if (other.purchasePrice != -1.0) purchasePrice = other.purchasePrice
        other.purchaseCurrency?.let { purchaseCurrency = it }
        other.purchasePlace?.let { purchasePlace = it }
        other.valuePerDate?.let { valuePerDate = it }
        if (other.valuePerAmount != -1.0) valuePerAmount = other.valuePerAmount
        other.valuePerCurrency?.let { valuePerCurrency = it }
        // The list is replaced, not joined: this [A, B] merged with other [C] gives [C], while an
        // empty list in other leaves [A, B].
        if (other.categories.isNotEmpty()) {
            categories.clear()
            categories.addAll(other.categories)
        }
    }

    /**
     * Overwrites every field, including the private extra fields, with personalData's values. The
     * val lists and the loan are refilled in place: each watched event is added as its copy(), and
     * the loan goes through its own copyFrom.
     */
    fun copyFrom(personalData: PersonalData) {
        group = personalData.group
        collectionNumber = personalData.collectionNumber
        rating = personalData.rating
        location = personalData.location
        type = personalData.type
        tags = personalData.tags
        notes = personalData.notes
        invisibleToFriends = personalData.invisibleToFriends
        excludeOnline = personalData.excludeOnline
        purchaseDate = personalData.purchaseDate
        purchasePrice = personalData.purchasePrice
        purchaseCurrency = personalData.purchaseCurrency
        purchasePlace = personalData.purchasePlace
        valuePerDate = personalData.valuePerDate
        valuePerAmount = personalData.valuePerAmount
        valuePerCurrency = personalData.valuePerCurrency
        condition = personalData.condition
        watchedEvents.clear()
        personalData.watchedEvents.forEach {
            watchedEvents.add(it.copy())
        }
        accessDate = personalData.accessDate
        setAside = personalData.setAside
        giftDate = personalData.giftDate
        favorite = personalData.favorite
        loan.copyFrom(personalData.loan)
        sortTitle = personalData.sortTitle
        title = personalData.title
        categories.clear()
        categories.addAll(personalData.categories)
        mobileExclude = personalData.mobileExclude
        mobileSoftwareExclude = personalData.mobileSoftwareExclude
        comment = personalData.comment
        hidden = personalData.hidden
        onlyDiscConnected = personalData.onlyDiscConnected
        extraInfo = personalData.extraInfo
        ownerName = personalData.ownerName
        createdDate = personalData.createdDate
        modifiedDate = personalData.modifiedDate
        inCollection = personalData.inCollection
        personalDataChanged = personalData.personalDataChanged
        addedDate = personalData.addedDate
        isOnline = personalData.isOnline
        excludeFromMobile = personalData.excludeFromMobile
        personalDiscConnected = personalData.personalDiscConnected
        personalPath = personalData.personalPath
        personalPathType = personalData.personalPathType
        localTrailer = personalData.localTrailer
        dunePaths = personalData.dunePaths
        xbmcPaths = personalData.xbmcPaths
        lastEpisodeAdded = personalData.lastEpisodeAdded
        lastEpisodePersonalDataChanged = personalData.lastEpisodePersonalDataChanged
        extraValue = personalData.extraValue
        extraData = personalData.extraData
    }

    /**
     * Builds a DOM document with a single PersonalData root and one child element per written
     * field, in fixed order, then turns it into text through
     * DateFormatter.getStringFromXmlDocument. Any Exception while building leaves result empty, so
     * the caller gets an empty string instead of a throw.
     */
    fun toXmlString(itemIdOnServer: String, itemType: MediaType2): String {
        var result = ""
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            val db: DocumentBuilder = dbf.newDocumentBuilder()
            val doc: Document = db.newDocument()
            val rootElement = doc.createElement("PersonalData")
            doc.appendChild(rootElement)

            // The root attribute name depends on the item kind: DISC gives TitleID, MOVIE gives
            // MovieID, TV_SERIES gives SerieID and TV_SERIES_EPISODE gives EpisodeID, each holding
            // itemIdOnServer.
            when (itemType) {
                MediaType2.DISC -> {
                    rootElement.setAttribute("TitleID", itemIdOnServer)
                }
                MediaType2.MOVIE -> {
                    rootElement.setAttribute("MovieID", itemIdOnServer)
                }
                MediaType2.TV_SERIES -> {
                    rootElement.setAttribute("SerieID", itemIdOnServer)
                }
                MediaType2.TV_SERIES_EPISODE -> {
                    rootElement.setAttribute("EpisodeID", itemIdOnServer)
                }
                else -> {
                    // NotImplementedError extends Error, not Exception, so the catch below does
                    // not take it and it reaches the caller.
                    throw NotImplementedError("An operation is not implemented: PersonalData.toXmlString not implemented for $itemType")
                }
            }

            val collectionNumberElement = doc.createElement("CollectionNumber")
            collectionNumberElement.textContent = collectionNumber.toString()
            rootElement.appendChild(collectionNumberElement)

            val groupElement = doc.createElement("Group")
            // The group goes out as its label, not its enum name.
            groupElement.textContent = group.label
            rootElement.appendChild(groupElement)

            val ratingElement = doc.createElement("Rating")
            ratingElement.textContent = rating.toString()
            rootElement.appendChild(ratingElement)

            val locationElement = doc.createElement("Location")
            locationElement.textContent = location ?: ""
            rootElement.appendChild(locationElement)

            val notesElement = doc.createElement("Notes")
            notesElement.textContent = notes ?: ""
            rootElement.appendChild(notesElement)

            // ExcludeOnlineCollection and ExcludeOnline both carry the same excludeOnline flag,
            // written as True or False with a capital first letter like every switch here.
            val excludeOnlineCollectionElement = doc.createElement("ExcludeOnlineCollection")
            excludeOnlineCollectionElement.textContent = if (excludeOnline) "True" else "False"
            rootElement.appendChild(excludeOnlineCollectionElement)

            val excludeOnlineElement = doc.createElement("ExcludeOnline")
            excludeOnlineElement.textContent = if (excludeOnline) "True" else "False"
            rootElement.appendChild(excludeOnlineElement)

            val invisibleToFriendsElement = doc.createElement("InvisibleToFriends")
            invisibleToFriendsElement.textContent = if (invisibleToFriends) "True" else "False"
            rootElement.appendChild(invisibleToFriendsElement)

            // A null purchaseDate goes out as the fixed text "1/1/9999 12:00:00 AM" rather than
            // empty, and Purchased below repeats the same value.
            val purchasedDateElement = doc.createElement("PurchasedDate")
            purchasedDateElement.textContent = if (purchaseDate != null) DateFormatter.formatDate(purchaseDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(purchasedDateElement)

            val purchasedElement = doc.createElement("Purchased")
            purchasedElement.textContent = if (purchaseDate != null) DateFormatter.formatDate(purchaseDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(purchasedElement)

            // The -1.0 sentinel becomes empty text; any other price uses Double.toString, so 12.5
            // goes out as 12.5, not as the 12.50 that formattedPurchasePrice gives.
            val purchasePriceElement = doc.createElement("PurchasePrice")
            purchasePriceElement.textContent = if (purchasePrice != -1.0) purchasePrice.toString() else ""
            rootElement.appendChild(purchasePriceElement)

            val purchaseCurrencyElement = doc.createElement("PurchaseCurrency")
            purchaseCurrencyElement.textContent = purchaseCurrency ?: ""
            rootElement.appendChild(purchaseCurrencyElement)

            val purchasePlaceElement = doc.createElement("PurchasePlace")
            purchasePlaceElement.textContent = purchasePlace ?: ""
            rootElement.appendChild(purchasePlaceElement)

            // ValuePer and ValuePerDate repeat valuePerDate with the same fixed fallback text as
            // the purchase dates.
            val valuePerElement = doc.createElement("ValuePer")
            valuePerElement.textContent = if (valuePerDate != null) DateFormatter.formatDate(valuePerDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(valuePerElement)

            val valuePerDateElement = doc.createElement("ValuePerDate")
            valuePerDateElement.textContent = if (valuePerDate != null) DateFormatter.formatDate(valuePerDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(valuePerDateElement)

            val valuePerAmountElement = doc.createElement("ValuePerAmount")
            // Same rule as PurchasePrice: -1.0 gives empty text, and any other amount its plain
            // toString.
            valuePerAmountElement.textContent = if (valuePerAmount != -1.0) valuePerAmount.toString() else ""
            rootElement.appendChild(valuePerAmountElement)

            val valuePerCurrencyElement = doc.createElement("ValuePerCurrency")
            valuePerCurrencyElement.textContent = valuePerCurrency ?: ""
            rootElement.appendChild(valuePerCurrencyElement)

            val conditionElement = doc.createElement("Condition")
            conditionElement.textContent = condition ?: ""
            rootElement.appendChild(conditionElement)

            val titleElement = doc.createElement("Title")
            titleElement.textContent = title
            rootElement.appendChild(titleElement)

            val sortTitleElement = doc.createElement("SortTitle")
            sortTitleElement.textContent = sortTitle
            rootElement.appendChild(sortTitleElement)

            // LentTo carries loan.lentTo and LentDue carries loan.dueDate. Unlike the
            // dates above, a null lastSync is written as empty text.
            val lentToElement = doc.createElement("LentTo")
            lentToElement.textContent = loan.lentTo ?: ""
            rootElement.appendChild(lentToElement)

            val lentDueElement = doc.createElement("LentDue")
            lentDueElement.textContent = if (loan.dueDate != null) DateFormatter.formatDate(loan.dueDate!!) else ""
            rootElement.appendChild(lentDueElement)

            val tagsElement = doc.createElement("Tags")
            tagsElement.textContent = tags ?: ""
            rootElement.appendChild(tagsElement)

            // Categories are written in list order as Category children; an empty list gives an
            // empty Categories element.
            val categoriesElement = doc.createElement("Categories")
            if (categories.size > 0) {
                for (category in categories) {
                    val categoryChild = doc.createElement("Category")
                    categoryChild.textContent = category
                    categoriesElement.appendChild(categoryChild)
                }
            } else {
                categoriesElement.textContent = ""
            }
            rootElement.appendChild(categoriesElement)

            val onlyDiscConnectedElement = doc.createElement("OnlyDiscConnected")
            // Written with the same True or False spelling as the other switches.
            onlyDiscConnectedElement.textContent = if (!onlyDiscConnected) "False" else "True"
            rootElement.appendChild(onlyDiscConnectedElement)

            val typeElement = doc.createElement("Type")
            typeElement.textContent = type ?: ""
            rootElement.appendChild(typeElement)

            // Path, ExcludeMobile, ExcludeMobileSoftware, DiscLocations and Online always get the
            // fixed texts below: personalPath, excludeFromMobile, mobileExclude and isOnline are
            // not read here.
            val pathElement = doc.createElement("Path")
            pathElement.textContent = ""
            rootElement.appendChild(pathElement)

            val excludeMobileElement = doc.createElement("ExcludeMobile")
            excludeMobileElement.textContent = "False"
            rootElement.appendChild(excludeMobileElement)

            val excludeMobileSoftwareElement = doc.createElement("ExcludeMobileSoftware")
            excludeMobileSoftwareElement.textContent = "False"
            rootElement.appendChild(excludeMobileSoftwareElement)

            val discLocationsElement = doc.createElement("DiscLocations")
            discLocationsElement.textContent = ""
            rootElement.appendChild(discLocationsElement)

            val onlineElement = doc.createElement("Online")
            onlineElement.textContent = "False"
            rootElement.appendChild(onlineElement)

            // Reached only if every step above succeeded; otherwise result stays empty.
            result = DateFormatter.getStringFromXmlDocument(doc)
        } catch (e: Exception) {
        }

        return result
    }

    companion object {
    }

    /**
     * Returns empty text for the -1.0 sentinel, otherwise two decimals in the default locale: for
     * example 7.0 gives 7.00, with a comma as separator in locales that use one.
     */
    fun formattedValuePerAmount(): String {
        return if (valuePerAmount == -1.0)
            ""
        else
            String.format("%.2f", valuePerAmount)
    }

    /**
     * Same rule as formattedValuePerAmount: -1.0 gives empty text, and 19.999 gives 20.00.
     */
    fun formattedPurchasePrice(): String {
        return if (purchasePrice == -1.0)
            ""
        else
            String.format("%.2f", purchasePrice)
    }

    /**
     * Only positive values count, so both the -1 sentinel and 0 give false.
     */
    fun hasRating(): Boolean {
        return rating > 0
    }

    /**
     * True when at least one watched event is stored.
     */
    fun hasItems(): Boolean {
        return watchedEvents.size > 0
    }
}
