/*
 * Holds a row view without looking up any child views, and reports its row type as UNDEFINED.
 */
package app.customization

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class UndefinedViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView
{
    override val rowType: Alignment get() = Alignment.UNDEFINED
}
