/*
 * Holds the footer row's two text views and its drag handle for a RecyclerView adapter, and always
 * reports FOOTER as its row type.
 */
package app.customization

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class FooterViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView, Aligned
{
    override val rowType: Alignment get() = Alignment.FOOTER

    val reportIncorrectData: TextView = rootView.findViewById<TextView>(R.id.report_incorrect_data)
    val addMissingData: TextView = rootView.findViewById<TextView>(R.id.add_missing_data)
    // Overrides the dragHandle declared by one of the implemented interfaces.
    override val dragHandle: ImageView = rootView.findViewById<ImageView>(R.id.drag_handle)
}
