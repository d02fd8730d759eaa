package app.customization

import android.content.Context
import app.model.BaseCollectionItem

/**
 * One row of the details list. getViewType picks the holder and layout (Alignment); the texts and
 * icons are empty unless a field row supplies them.
 */
abstract class BaseDetailField {
    abstract fun getViewType(): Alignment

    open fun getLabel(context: Context, baseCollectionItem: BaseCollectionItem): String = ""

    open fun getValue(context: Context, baseCollectionItem: BaseCollectionItem): String = ""

    open fun getExtraText(context: Context, baseCollectionItem: BaseCollectionItem): String = ""

    open fun getIconResIds(context: Context, baseCollectionItem: BaseCollectionItem): ArrayList<Int> = ArrayList()

    open fun getPlaceholderText(context: Context): String = ""

    open fun isConfigurable(): Boolean = false
}
