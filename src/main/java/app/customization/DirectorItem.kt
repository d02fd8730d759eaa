/*
 * Shows a director from a search filter as a details row: the full name as the value, a fixed
 * placeholder when the name is null, and never any extra text.
 */
package app.customization

import android.content.Context

import app.model.BaseCollectionItem
import app.model.SearchFilter

class DirectorItem(val person: SearchFilter) : DetailField(DetailsCustomization.DetailsField.DIRECTOR) {
    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (person.isEmpty) "" else "" + (person.fullName ?: "<missing name>")
    }

    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        return ""
    }
}
