package app.model

import app.core.DateFormatter
import java.io.Serializable
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document

/**
 * Per-item personal data. Absent values are null, -1 for collectionNumber and rating, or -1.0 for
 * amounts. Every field must appear in both reset and copyFrom, which restate the defaults and copy
 * one by one.
 */
class PersonalData : Serializable {
    var group: OwnershipStatus = OwnershipStatus.UNDEFINED
    var collectionNumber: Int = -1
    var rating: Int = -1
    var location: String? = null
    var type: String? = null
    var tags: String? = null
    var notes: String? = null
    var invisibleToFriends: Boolean = false
    var excludeOnline: Boolean = false
    var purchasedDate: Long? = null
    var purchasePrice: Double = -1.0  // -1.0 = no value
    var purchaseCurrency: String? = null
    var purchasePlace: String? = null
    var valuePerDate: Long? = null
    var valuePerAmount: Double = -1.0  // -1.0 = no value
    var valuePerCurrency: String? = null
    var condition: String? = null
    val items: ArrayList<WatchedEvent> = ArrayList()
    var accessDate: Long? = null
    var setAside: Boolean = false
    var giftDate: Long? = null
    var favorite: Boolean = false
    val lentInfo: ServerInfo = ServerInfo()
    var sortTitle: String? = null
    var title: String? = null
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
    /**
     * Settable only through the setters below. reset and copyFrom carry it, but toXmlString does
     * not write it.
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
     * Restores every field to its declared default. The val collections and lentInfo are cleared
     * in place, since they cannot be reassigned.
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
        purchasedDate = null
        purchasePrice = -1.0
        purchaseCurrency = null
        purchasePlace = null
        valuePerDate = null
        valuePerAmount = -1.0
        valuePerCurrency = null
        condition = null
        items.clear()
        accessDate = null
        setAside = false
        giftDate = null
        favorite = false
        lentInfo.clear()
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
        extraValue = -1.0
        extraData = null
    }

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
        purchasedDate = personalData.purchasedDate
        purchasePrice = personalData.purchasePrice
        purchaseCurrency = personalData.purchaseCurrency
        purchasePlace = personalData.purchasePlace
        valuePerDate = personalData.valuePerDate
        valuePerAmount = personalData.valuePerAmount
        valuePerCurrency = personalData.valuePerCurrency
        condition = personalData.condition
        // items and categories are refilled, not reassigned, so this object keeps its own lists.
        // Each event is added as its copy().
        items.clear()
        personalData.items.forEach {
            items.add(it.copy())
        }
        accessDate = personalData.accessDate
        setAside = personalData.setAside
        giftDate = personalData.giftDate
        favorite = personalData.favorite
        // lentInfo is a val, so the source's content is copied into this instance's own
        // ServerInfo.
        lentInfo.copyFrom(personalData.lentInfo)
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
        extraValue = personalData.extraValue
        extraData = personalData.extraData
    }

    /**
     * Builds the PersonalData XML for one item, naming the id attribute after itemType. Element
     * order and the fixed text values are part of the output, so keep them in place when adding
     * fields.
     */
    fun toXmlString(itemIdOnServer: String, itemType: MediaType2): String {
        var result = ""
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            val db: DocumentBuilder = dbf.newDocumentBuilder()
            val doc: Document = db.newDocument()
            val rootElement = doc.createElement("PersonalData")
            doc.appendChild(rootElement)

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
                    // NotImplementedError is an Error, not an Exception, so the catch below does
                    // not swallow it, and any other item type throws out of toXmlString.
                    throw NotImplementedError("An operation is not implemented: PersonalData.toXmlString not implemented for $itemType")
                }
            }

            val collectionNumberElement = doc.createElement("CollectionNumber")
            collectionNumberElement.textContent = collectionNumber.toString()
            rootElement.appendChild(collectionNumberElement)

            val groupElement = doc.createElement("Group")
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

            // ExcludeOnlineCollection and ExcludeOnline both come from excludeOnline, so the two
            // always agree.
            val excludeOnlineCollectionElement = doc.createElement("ExcludeOnlineCollection")
            excludeOnlineCollectionElement.textContent = if (excludeOnline) "True" else "False"
            rootElement.appendChild(excludeOnlineCollectionElement)

            val excludeOnlineElement = doc.createElement("ExcludeOnline")
            excludeOnlineElement.textContent = if (excludeOnline) "True" else "False"
            rootElement.appendChild(excludeOnlineElement)

            val invisibleToFriendsElement = doc.createElement("InvisibleToFriends")
            invisibleToFriendsElement.textContent = if (invisibleToFriends) "True" else "False"
            rootElement.appendChild(invisibleToFriendsElement)

            // A null purchasedDate goes out as the fixed text "1/1/9999 12:00:00 AM" rather than
            // empty, and Purchased below repeats the same value.
            val purchasedDateElement = doc.createElement("PurchasedDate")
            purchasedDateElement.textContent = if (purchasedDate != null) DateFormatter.formatDate(purchasedDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(purchasedDateElement)

            val purchasedElement = doc.createElement("Purchased")
            purchasedElement.textContent = if (purchasedDate != null) DateFormatter.formatDate(purchasedDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(purchasedElement)

            // Only the exact -1.0 marker becomes empty. Any other value, negative included, is
            // written with Double.toString, so 12.5 gives "12.5", not the "12.50" of
            // formattedPurchasePrice.
            val purchasePriceElement = doc.createElement("PurchasePrice")
            purchasePriceElement.textContent = if (purchasePrice != -1.0) purchasePrice.toString() else ""
            rootElement.appendChild(purchasePriceElement)

            val purchaseCurrencyElement = doc.createElement("PurchaseCurrency")
            purchaseCurrencyElement.textContent = purchaseCurrency ?: ""
            rootElement.appendChild(purchaseCurrencyElement)

            val purchasePlaceElement = doc.createElement("PurchasePlace")
            purchasePlaceElement.textContent = purchasePlace ?: ""
            rootElement.appendChild(purchasePlaceElement)

            // ValuePer and ValuePerDate both come from valuePerDate, with the same fixed text when
            // it is null.
            val valuePerElement = doc.createElement("ValuePer")
            valuePerElement.textContent = if (valuePerDate != null) DateFormatter.formatDate(valuePerDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(valuePerElement)

            val valuePerDateElement = doc.createElement("ValuePerDate")
            valuePerDateElement.textContent = if (valuePerDate != null) DateFormatter.formatDate(valuePerDate!!) else "1/1/9999 12:00:00 AM"
            rootElement.appendChild(valuePerDateElement)

            val valuePerAmountElement = doc.createElement("ValuePerAmount")
            valuePerAmountElement.textContent = if (valuePerAmount != -1.0) valuePerAmount.toString() else ""
            rootElement.appendChild(valuePerAmountElement)

            val valuePerCurrencyElement = doc.createElement("ValuePerCurrency")
            valuePerCurrencyElement.textContent = valuePerCurrency ?: ""
            rootElement.appendChild(valuePerCurrencyElement)

            val conditionElement = doc.createElement("Condition")
            conditionElement.textContent = condition ?: ""
            rootElement.appendChild(conditionElement)

            // A null title or sortTitle leaves the element empty, since the DOM treats a null
            // textContent like an empty string.
            val titleElement = doc.createElement("Title")
            titleElement.textContent = title
            rootElement.appendChild(titleElement)

            val sortTitleElement = doc.createElement("SortTitle")
            sortTitleElement.textContent = sortTitle
            rootElement.appendChild(sortTitleElement)

            // LentTo carries lentInfo.serverId and LentDue carries lentInfo.lastSync. Unlike the
            // dates above, a null lastSync is written as empty text.
            val lentToElement = doc.createElement("LentTo")
            lentToElement.textContent = lentInfo.serverId ?: ""
            rootElement.appendChild(lentToElement)

            val lentDueElement = doc.createElement("LentDue")
            lentDueElement.textContent = if (lentInfo.lastSync != null) DateFormatter.formatDate(lentInfo.lastSync!!) else ""
            rootElement.appendChild(lentDueElement)

            val tagsElement = doc.createElement("Tags")
            tagsElement.textContent = tags ?: ""
            rootElement.appendChild(tagsElement)

            // With no categories the element is written empty with no Category children; otherwise
            // there is one Category per entry, in list order.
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
            onlyDiscConnectedElement.textContent = if (!onlyDiscConnected) "False" else "True"
            rootElement.appendChild(onlyDiscConnectedElement)

            val typeElement = doc.createElement("Type")
            typeElement.textContent = type ?: ""
            rootElement.appendChild(typeElement)

            // These five elements always get fixed values. mobileExclude and mobileSoftwareExclude
            // are not read here.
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

            // Assigned last, so an Exception in any step above leaves result as "" rather than
            // partial XML.
            result = DateFormatter.getStringFromXmlDocument(doc)
        } catch (e: Exception) {
        }

        return result
    }

    companion object {
    }

    /**
     * String.format without a Locale uses the default one, so 12.5 may read "12.50" or "12,50".
     * The -1.0 marker gives "".
     */
    fun formattedValuePerAmount(): String {
        return if (valuePerAmount == -1.0)
            ""
        else
            String.format("%.2f", valuePerAmount)
    }

    fun formattedPurchasePrice(): String {
        return if (purchasePrice == -1.0)
            ""
        else
            String.format("%.2f", purchasePrice)
    }

    /**
     * Both the -1 default and 0 count as no rating.
     */
    fun hasRating(): Boolean {
        return rating > 0
    }

    fun hasItems(): Boolean {
        return items.size > 0
    }
}
