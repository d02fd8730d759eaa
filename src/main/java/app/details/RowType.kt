/*
 * Ties each row kind to its layout resource, a clickable flag and the view holder that wraps the
 * inflated layout.
 */
package app.details

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R

enum class RowType(
	@LayoutRes val layoutRes: Int,
	private val clickable: Boolean,
) {
	UNDEFINED(R.layout.empty_view, false),
	SECTION_TITLE(R.layout.item_details_row_section_title, false),
	SINGLE_LINE_DETAILS(R.layout.item_details_row_single_line_details, true),
	RATING(R.layout.item_details_row_rating, true);
	
	val isClickable: Boolean
		get() = clickable
	
	fun createViewHolder(view: View): RecyclerView.ViewHolder {
		// Any value without its own holder, which here means only UNDEFINED, gets an
		// UndefinedViewHolder.
		return when (this) {
			SECTION_TITLE -> SectionTitleViewHolder(view)
			SINGLE_LINE_DETAILS -> SingleLineViewHolder(view)
			RATING -> RatingViewHolder(view)
			else -> UndefinedViewHolder(view)
		}
	}
}
