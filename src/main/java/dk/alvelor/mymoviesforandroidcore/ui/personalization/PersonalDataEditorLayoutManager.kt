/*
 * Lays out the adapter's rows in a grid of columnCount spans, using a span size lookup that reads
 * each row's type from the same adapter by position.
 */
package dk.alvelor.mymoviesforandroidcore.ui.personalization

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.details.ItemDetailsAdapter
import app.details.RowType

class PersonalDataEditorLayoutManager(context: Context?, adapter: ItemDetailsAdapter, columnCount: Int) :
        GridLayoutManager(context, columnCount) {
        init {
            // Set in init so the lookup is installed before the grid lays out any row.
            spanSizeLookup = PersonalDataSpanSizeLookup(adapter)
        }

        class PersonalDataSpanSizeLookup(private val adapter: ItemDetailsAdapter) : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getRow(position).type) {
                    RowType.SECTION_TITLE -> 1
                    else -> 1
                }
            }
        }
    }
