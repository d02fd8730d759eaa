/*
 * Holds the views of a single-line details row for a RecyclerView adapter: a title, a value text,
 * a single value icon, a LinearLayout container for value icons, a placeholder and a disclosure
 * icon. It looks up the same ids as SingleLineDetailsNotConfigurableViewHolder, but it also
 * implements DisclosureRow and exposes a drag handle. Its rowType is always SINGLE_LINE_DETAILS.
 */
package app.customization

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class SingleLineDetailsViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView, DisclosureRow
{
    override val rowType: Alignment get() = Alignment.SINGLE_LINE_DETAILS
    // Looked up from the same root as the other views, once for each holder.
    override val dragHandle: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.drag_handle)
    val title: TextView = rootView.findViewById<TextView>(R.id.title)

    val valueText: TextView = rootView.findViewById<TextView>(dk.alvelor.mymovies3forandroidfree.R.id.value_text)
    val disclosureIcon: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.disclosure_icon)
    val valueSingleIcon: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.value_single_icon)
    val valueIconsContainer: LinearLayout = rootView.findViewById<LinearLayout>(dk.alvelor.mymovies3forandroidfree.R.id.value_icons_container)
    val valuePlaceholder: TextView = rootView.findViewById<TextView>(dk.alvelor.mymovies3forandroidfree.R.id.value_placeholder)
}
