/*
 * Presents a subtitle detail field: a default subtitle yields empty text and no icon, and any
 * other yields its kind's title, its language flag and its language name.
 */
package app.customization

import android.content.Context

import app.model.BaseCollectionItem
import app.model.Subtitle

class SubtitleItem(private val subtitle: Subtitle) : DetailField(
    DetailsCustomization.DetailsField.SUBTITLE) {

    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        // The item argument is not used here, so the output depends only on the subtitle passed
        // in.
        return if (subtitle.isDefault) ""       else         context.getString(subtitle.kind.titleRes)
    }

    override fun getIconResIds(context: Context, item: BaseCollectionItem): ArrayList<Int> {
        val itemResIds = ArrayList<Int>()
        if(!subtitle.isDefault) {
            itemResIds.add(subtitle.language.flagResId)
        }
        return itemResIds
    }

    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (subtitle.isDefault) "" else context.getString(subtitle.language.nameResId)
    }

}
