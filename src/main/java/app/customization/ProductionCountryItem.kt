/*
 * Shows one production country as a details row with its localized name and flag icon, while the
 * undefined country gives an empty value and no icon.
 */
package app.customization

import android.content.Context

import app.model.BaseCollectionItem
import app.model.Country

class ProductionCountryItem(private val country: Country) : DetailField(DetailsCustomization.DetailsField.PRODUCTION_COUNTRY) {
    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        return ""
    }

    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (country == Country.UNDEFINED) "" else "" + context.getString(country.nameResId)
    }

    override fun getIconResIds(context: Context, item: BaseCollectionItem): ArrayList<Int> {
        val list = ArrayList<Int>()
        if (country != Country.UNDEFINED) list.add(country.flagResId)
        return list
    }

    /**
     * Only the undefined country reports itself as configurable; every real country returns false.
     */
    override fun isConfigurable(): Boolean {
        return country == Country.UNDEFINED
    }
}
