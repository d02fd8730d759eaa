/*
 * Sizes the rows of an item-details grid. The lookup installed at construction asks the adapter
 * for the row at each position. It gives most rows two spans, but certain list fields take one
 * span on tablets, so two of them can share a line.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.customization.DetailField
import app.customization.DetailsCustomization.DetailsField.*
import app.customization.ItemDetailsAdapter
import dk.alvelor.mymovies3forandroidfree.R

class ItemDetailsLayoutManager(
    context: Context?,
    adapter: ItemDetailsAdapter,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    init {
        spanSizeLookup = ItemDetailsSpanSizeLookup(adapter, context)
    }

    private class ItemDetailsSpanSizeLookup(private val adapter: ItemDetailsAdapter,
                                            private val context: Context?)
        : GridLayoutManager.SpanSizeLookup() {
        /**
         * Rows that are not a DetailField, and all other field types, span 2. With spanCount 2, an
         * AUDIO_TRACK row spans 1 on a tablet, so two such rows sit side by side. On a phone the
         * same row falls through to 2 and fills the line.
         */
        override fun getSpanSize(position: Int): Int {
            val detailRow = adapter.getRow(position)
            if (detailRow is DetailField) {
                val fieldType = detailRow.fieldType
                // On tablets these list fields take a single span each
                when (fieldType) {
                    AUDIO_TRACK, SUBTITLE, PRODUCTION_COUNTRY, SPOKEN_LANGUAGE, PERSON -> if (context!!.resources.getBoolean(
                            R.bool.isTablet)) {
                        return 1
                    }
                    else -> {}
                }
                return 2
            } else {
                return 2
            }
        }

    }
}
