/*
 * Holds a multiline text row's body text and its show-more button for adapter binding, and always
 * reports MULTILINE_TEXT as its row type.
 */
package app.customization

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class MultilineTextViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView
{
    override val rowType: Alignment get() = Alignment.MULTILINE_TEXT

    val multilineText: TextView = rootView.findViewById<TextView>(R.id.multiline_text)
    val showMoreButton: TextView = rootView.findViewById<TextView>(R.id.show_more_button)
}
