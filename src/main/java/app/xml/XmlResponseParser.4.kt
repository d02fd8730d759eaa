package app.xml

import android.text.TextUtils
import app.core.MediaUtils
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.WatchedEvent
import org.w3c.dom.Element
import org.w3c.dom.Node

// XML response parser; the method below reads one item's personal data fields from an XML node.
// Each field is read on its own, so one bad value does not stop the others.
class XmlResponseParser
{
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
			parsedItem.group = OwnershipStatus.parse(getValFromNode(nodeItem, "Group"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// A missing node gives -1. Non-numeric text throws, so the field keeps its default.
			parsedItem.collectionNumber = (getValFromNode(nodeItem, "CollectionNumber") ?: "-1").toInt()
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.isSetAside = "true".equals(getValFromNode(nodeItem, "Online"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.accessDate = MediaUtils.parseDate(getValFromNode(nodeItem, "Added"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.lentInfo.lentTo = getValFromNode(nodeItem, "LentTo")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.lentInfo.lentDue = MediaUtils.parseDate(getValFromNode(nodeItem, "LentDue"))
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
			parsedItem.notes = getValFromNode(nodeItem, "Location")
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var date = getValFromNode(nodeItem, "Purchased")
			// TextUtils.isEmpty treats null and "" alike, so either one moves on to the second
			// node name.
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
			var price = getValFromNode(nodeItem, "PurchasePrice")
			if (TextUtils.isEmpty(price))
			{
				price = getValFromNode(nodeItem, "Price")
			}
			// If both names are empty, the value is -1.0. Unparseable text throws and leaves the
			// field unchanged.
			parsedItem.purchasePrice = java.lang.Double.parseDouble(if (TextUtils.isEmpty(price)) "-1.0" else price)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			var currency = getValFromNode(nodeItem, "PurchaseCurrency")
			if (TextUtils.isEmpty(currency))
			{
				// The currency is only taken from the Price node when PurchaseCurrency is empty.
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
				// Same fallback as the purchase currency, using the Value node.
				currency = getCurrencyFromNode(nodeItem, "Value")
			}
			parsedItem.valuePerCurrency = currency
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// Only a missing node falls back to -1.0. An empty string makes parseDouble throw, so
			// the field keeps its default.
			parsedItem.extraValue = java.lang.Double.parseDouble(getValFromNode(nodeItem, "SuggestedPrice") ?: "-1.0")

		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.extraData = getValFromNode(nodeItem, "SuggestedPriceCurrency")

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
			parsedItem.notes2 = getValFromNode(nodeItem, "Notes")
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
			var exclude = getValFromNode(nodeItem, "ExcludeOnlineCollection")
			if (TextUtils.isEmpty(exclude))
			{
				exclude = getValFromNode(nodeItem, "ExcludeOnline")
			}
			parsedItem.isExcludeOnline = "true".equals(exclude, ignoreCase = true)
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
			parsedItem.setInCollection("true".equals(exclude, ignoreCase = true))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.isInvisibleToFriends = "true".equals(getValFromNode(nodeItem, "InvisibleToFriends"), ignoreCase = true)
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
				// An empty Categories attribute adds nothing, and the child-node form is then not
				// checked. "a|b" gives two categories; "a||b" also gives an empty one.
				val categories = if (TextUtils.isEmpty(categoriesNode.textContent))
				{
					emptyList<String>()
				}
				else
				{
					categoriesNode.textContent!!.split("|")
				}
				parsedItem.categories.addAll(categories)
			}
			else
			{
				val catNode = getNodeFromNode(nodeItem, "Categories")
				if (catNode != null)
				{
					// Every child node adds its text content, whatever its node type.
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
			parsedItem.dataChanged = MediaUtils.parseDate(getValFromNode(nodeItem, "DataChanged"))
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			// getElementsByTagName searches all descendants, not just direct children, and only
			// the first match is used.
			val nodeCalroLia = (nodeItem as Element).getElementsByTagName("CalroLia").item(0)
			if (nodeCalroLia != null)
			{
				val events = (nodeCalroLia as Element).getElementsByTagName("WatchedEvent")
				for (i in 0 until events.length)
				{
					val nodeEvent = events.item(i)
					// Each event has its own try, so an event that lacks any of the six
					// attributes, or has a non-numeric State, is dropped while the other events
					// are kept.
					try
					{
						val wEvent = WatchedEvent()
						wEvent.dateTimestamp = MediaUtils.parseDate(nodeEvent.attributes.getNamedItem("Date").textContent)
						wEvent.name = nodeEvent.attributes.getNamedItem("Name").textContent
						wEvent.notes = nodeEvent.attributes.getNamedItem("Notes").textContent
						wEvent.how = nodeEvent.attributes.getNamedItem("How").textContent
						// Unlike the other flags here, this check is case-sensitive and only
						// accepts "True".
						wEvent.isBefore = "True" == nodeEvent.attributes.getNamedItem("Before").textContent
						wEvent.state = nodeEvent.attributes.getNamedItem("State").textContent.toInt()
						parsedItem.items.add(wEvent)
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
			val nodeDunePaths = (nodeItem as Element).getElementsByTagName("DunePaths").item(0)

			if (nodeDunePaths != null)
			{
				var content = ""
				if (null != nodeDunePaths.firstChild)
				{
					// Only the first child's value is read. A child with a null nodeValue gives
					// "".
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
			parsedItem.isHidden = "true".equals(getValFromNode(nodeItem, "DiscConnected"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
			parsedItem.isOnlyDiscConnected = "true".equals(getValFromNode(nodeItem, "OnlyDiscConnected"), ignoreCase = true)
		}
		catch (ignored: Exception)
		{

		}

		try
		{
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
			parsedItem.type = getValFromNode(nodeItem, "Type")
		}
		catch (ignored: Exception)
		{

		}

		return parsedItem
	}

}
