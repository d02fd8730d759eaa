/*
 * Holds the views of a personal-rating row: a title, a rating value inside its LinearLayout
 * container, a RatingBar, a placeholder text and a disclosure icon. All lookups run once in the
 * constructor, so binding code reuses these references. rowType is always PERSONAL_RATING, and
 * dragHandle fulfils an override required by the implemented interfaces.
 */
package app.customization

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

class PersonalRatingViewHolder (val rootView: View) : RecyclerView.ViewHolder(rootView), CoverView, DisclosureRow
{
    override val rowType: Alignment get() = Alignment.PERSONAL_RATING
    // The fully qualified R here is the same class as the imported R.
    override val dragHandle: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.drag_handle)
    val title: TextView = rootView.findViewById<TextView>(R.id.title)

    val ratingValue: TextView = rootView.findViewById<TextView>(dk.alvelor.mymovies3forandroidfree.R.id.rating_value)
    val ratingValueContainer: LinearLayout = rootView.findViewById<LinearLayout>(dk.alvelor.mymovies3forandroidfree.R.id.rating_value_container)

    val ratingBar: RatingBar = rootView.findViewById<RatingBar>(dk.alvelor.mymovies3forandroidfree.R.id.rating_bar)
    val valuePlaceholder: TextView = rootView.findViewById<TextView>(dk.alvelor.mymovies3forandroidfree.R.id.value_placeholder)

    private val disclosureIcon: ImageView = rootView.findViewById<ImageView>(dk.alvelor.mymovies3forandroidfree.R.id.disclosure_icon)
}
