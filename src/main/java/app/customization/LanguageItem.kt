/*
 * Presents the spoken-language detail field: Language.UNDEFINED gives an empty value and no icon,
 * while any other language gives its flag icon and localized name.
 */
package app.customization

import android.content.Context

import app.model.BaseCollectionItem
import app.model.Language

class LanguageItem(private val language: Language) : DetailField(
    DetailsCustomization.DetailsField.SPOKEN_LANGUAGE) {

    /**
     * Compared by reference, so only the exact Language.UNDEFINED instance makes the field
     * configurable.
     */
    override fun isConfigurable(): Boolean {
       return language === Language.UNDEFINED
    }

    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        return ""
    }

    override fun getIconResIds(context: Context, item: BaseCollectionItem): ArrayList<Int> {
        val itemResIds = ArrayList<Int>()
        if(language !== Language.UNDEFINED) {
            itemResIds.add(language.flagResId)
        }
        return itemResIds
    }

    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (language === Language.UNDEFINED) "" else context.getString(language.nameResId)
    }

}
