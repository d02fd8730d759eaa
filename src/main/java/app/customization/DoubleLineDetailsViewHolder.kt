/*
 * Holds references to the views of a two-line details row so a RecyclerView adapter can bind them
 * without looking them up again. Each view is found by id once, when the holder is built, and
 * rowType always reports DOUBLE_LINE_DETAILS.
 */
package app.customization

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class DoubleLineDetailsViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView
{
    override val rowType: Alignment get() = Alignment.DOUBLE_LINE_DETAILS

    val valueText: TextView = rootView.findViewById<TextView>(R.id.value_text)
    val detailsText: TextView = rootView.findViewById<TextView>(R.id.details_text)
    val aloneValueText: TextView = rootView.findViewById<TextView>(R.id.alone_value_text)
    val valueIcon: ImageView = rootView.findViewById<ImageView>(R.id.value_icon)
    val disclosureIcon: ImageView = rootView.findViewById<ImageView>(R.id.disclosure_icon)
}
