/*
 * Holds the views of a single-line details row, found once from the inflated layout. These are the
 * title, the value text, a single value icon, a container for value icons, a placeholder and a
 * disclosure icon, plus the drag handle that ImageViewHolder needs.
 */
package app.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R

class SingleLineViewHolder(val view: View) : RecyclerView.ViewHolder(view), DetailsViewHolder, ImageViewHolder {
	val title: TextView = view.findViewById(R.id.title)
	val valueText: TextView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.value_text)
	val disclosureIcon: ImageView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.disclosure_icon)
	val valueSingleIcon: ImageView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.value_single_icon)
	val valueIconsContainer: LinearLayout = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.value_icons_container)
	val valuePlaceholder: TextView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.value_placeholder)
	override val dragHandle: ImageView = view.findViewById(dk.alvelor.mymovies3forandroidfree.R.id.drag_handle)
	
	/**
	 * Reports SINGLE_LINE_DETAILS, the type that RowType.createViewHolder builds this holder for.
	 */
	override val type: RowType
		get() = RowType.SINGLE_LINE_DETAILS
}
