/*
 * Holds the views of a rating row, looked up once from the inflated layout. Binding code can then
 * fill in the title, the rating bar, the numeric value or the placeholder without searching again.
 * It also exposes the drag handle that ImageViewHolder needs.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R

class RatingViewHolder(val view: View) : RecyclerView.ViewHolder(view), DetailsViewHolder, ImageViewHolder {
	val title: TextView = view.findViewById(R.id.title)
	val ratingContainer: LinearLayout = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.rating_value_container)
	val ratingBar: RatingBar = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.rating_bar)
	val ratingValue: TextView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.rating_value)
	val valuePlaceholder: TextView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.value_placeholder)
	/**
	 * Private, so only this class can show or hide the disclosure icon.
	 */
	private val disclosureIcon: ImageView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.disclosure_icon)
	/**
	 * This handle is what ImageViewHolder requires.
	 */
	override val dragHandle: ImageView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.drag_handle)
	
	/**
	 * Must stay RATING so that it matches the holder RowType.createViewHolder builds for that
	 * type.
	 */
	override val type: RowType
		get() = RowType.RATING
}
