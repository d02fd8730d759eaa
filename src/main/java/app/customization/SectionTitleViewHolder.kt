/*
 * Holds a section title row's title text and drag handle for adapter binding, and always reports
 * SECTION_TITLE as its row type.
 */
package app.customization

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class SectionTitleViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView, Aligned
{
    override val rowType: Alignment get() = Alignment.SECTION_TITLE
    // Found by id among rootView and its descendants when the holder is constructed.
    override val dragHandle: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.drag_handle)
    val title: TextView = rootView.findViewById<TextView>(R.id.title)
}
