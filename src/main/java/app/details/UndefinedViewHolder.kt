/*
 * Fallback holder with no child views, used for any row type that has no holder of its own.
 */
package app.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class UndefinedViewHolder(private val view: View) : RecyclerView.ViewHolder(view), DetailsViewHolder {
	override val type: RowType
		get() = RowType.UNDEFINED
}
