/*
 * Maps each row kind of the details list to the layout it inflates for each item type, and to the
 * holder that wraps the inflated view. Most kinds share one layout across item types through
 * allTypes. TOP alone picks a different layout per item type.
 */
package app.customization

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.model.MediaType2
import dk.alvelor.mymovies3forandroidfree.R

/**
 * The kinds of row in the details list. Its ordinal is the RecyclerView view type; layouts names
 * the layout each item type inflates for the row (none: the empty view), and createHolder wraps the
 * inflated view in the matching holder.
 */
enum class Alignment(val layouts: Map<MediaType2, Int>) {
    /**
     * With an empty map, a layout lookup for any item type returns null.
     */
    UNDEFINED(emptyMap()),
    /**
     * An item type other than these four keys finds no TOP layout.
     */
    TOP(mapOf(
        MediaType2.DISC to R.layout.item_details_row_top_disc,
        MediaType2.MOVIE to R.layout.item_details_row_top_movie,
        MediaType2.TV_SERIES to R.layout.item_details_row_top_tv_series,
        MediaType2.TV_SERIES_EPISODE to R.layout.item_details_row_top_episode)),
    SECTION_TITLE(allTypes(R.layout.item_details_row_section_title)),
    SINGLE_LINE_DETAILS(allTypes(R.layout.item_details_row_single_line_details)),
    SINGLE_LINE_DETAILS_NOT_CONFIGURABLE(allTypes(R.layout.item_details_row_single_line_details_not_configurable)),
    DOUBLE_LINE_DETAILS(allTypes(R.layout.item_details_row_double_line_details)),
    MULTILINE_TEXT(allTypes(R.layout.item_details_row_multiline_text)),
    PERSONAL_RATING(allTypes(R.layout.item_details_row_rating)),
    BUTTON(allTypes(R.layout.item_details_row_button)),
    FOOTER(allTypes(R.layout.item_details_row_footer));

    /**
     * The when covers all ten constants and is used as the return value, so a new constant without
     * a branch does not compile.
     */
    fun createHolder(view: View): RecyclerView.ViewHolder {
        return when (this) {
            TOP -> MediaViewHolder(view)
            SECTION_TITLE -> SectionTitleViewHolder(view)
            SINGLE_LINE_DETAILS -> SingleLineDetailsViewHolder(view)
            SINGLE_LINE_DETAILS_NOT_CONFIGURABLE -> SingleLineDetailsNotConfigurableViewHolder(view)
            DOUBLE_LINE_DETAILS -> DoubleLineDetailsViewHolder(view)
            MULTILINE_TEXT -> MultilineTextViewHolder(view)
            PERSONAL_RATING -> PersonalRatingViewHolder(view)
            BUTTON -> ButtonViewHolder(view)
            FOOTER -> FooterViewHolder(view)
            UNDEFINED -> UndefinedViewHolder(view)
        }
    }
}

/**
 * Each MediaType2 value except UNDEFINED becomes a key with the one given layout, so UNDEFINED
 * finds no layout in these kinds.
 */
private fun allTypes(layout: Int): Map<MediaType2, Int> =
    MediaType2.values().filter { it != MediaType2.UNDEFINED }.associateWith { layout }
