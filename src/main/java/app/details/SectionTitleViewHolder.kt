/*
 * Holds the title view of a section header row. It reports SECTION_TITLE, matching the layout
 * RowType uses for that type.
 */
package app.details

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R

class SectionTitleViewHolder(private val view: View) : RecyclerView.ViewHolder(view), DetailsViewHolder {
	val title: TextView = view.findViewById(R.id.title)
	
	override val type: RowType
		get() = RowType.SECTION_TITLE
}
