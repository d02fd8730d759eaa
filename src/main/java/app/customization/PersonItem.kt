/*
 * Shows a person from a search filter as a details row, with the full name as the value and the
 * role as extra text.
 */
package app.customization

import android.content.Context
import android.text.TextUtils

import dk.alvelor.mymovies3forandroidfree.R

import app.model.BaseCollectionItem
import app.model.SearchFilter

class PersonItem(val person: SearchFilter) : DetailField(DetailsCustomization.DetailsField.PERSON) {
    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        // Example: a title of Hamlet gives the localized word for "as" followed by " Hamlet"; an
        // empty filter or an empty title gives an empty string.
        return if (person.isEmpty || TextUtils.isEmpty(person.title)) "" else (context.getString(R.string.`as`) + " " + person.title)
    }

    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (person.isEmpty) "" else "" + (person.fullName ?: "<missing name>")
    }
}
