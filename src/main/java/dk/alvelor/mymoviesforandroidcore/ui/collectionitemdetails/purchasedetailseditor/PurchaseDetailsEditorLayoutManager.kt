/*
 * Lays out the purchase-details editor as a grid. Its span lookup reads each row's type from the
 * adapter, and every position resolves to one span, section titles included, so rows fill the grid
 * cell by cell.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.purchasedetailseditor

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.details.RowType.SECTION_TITLE
import purchasedetails.PersonalDataRowsAdapter

class PurchaseDetailsEditorLayoutManager(
    context: Context?,
    adapter: PersonalDataRowsAdapter,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    init {
        spanSizeLookup = PurchaseDetailsSpanSizeLookup(adapter)
    }

    private class PurchaseDetailsSpanSizeLookup(private val adapter: PersonalDataRowsAdapter)
        : GridLayoutManager.SpanSizeLookup() {
        /**
         * GridLayoutManager calls this for each position during layout.
         */
        override fun getSpanSize(position: Int): Int {
            val rowType = adapter.getRow(position).type
            when (rowType) {
                SECTION_TITLE -> return 1
                else -> {}
            }
            return 1
        }

    }
}
