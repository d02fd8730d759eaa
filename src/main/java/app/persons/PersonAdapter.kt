/*
 * Shows a list of people in a RecyclerView, one row per SectionItem, with clicks going to a
 * listener supplied by the caller. The constructor reads the name display order, the credited-in
 * filter and the display type from preferences once, so later changes take effect only in a new
 * adapter. Binding a row picks a section title or a divider, builds the name with the surname in
 * bold, and, for featured-in display types, adds a count with a singular or plural media label.
 * The bound person is stored in the row view's tag so that the shared click listener can tell rows
 * apart.
 */
package app.persons

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.alvelor.mymovies3forandroidfree.R

import app.model.SearchFilter
import app.model.SearchFilter.MediaKind
import app.persons.PersonListFragment.NameOrder
import app.persons.PersonListFragment.PersonSortOrder

import app.core.AppSettings

import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults

class PersonAdapter internal constructor(
    private val items: ArrayList<SectionItem>,
    private val itemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var displayOrder: NameOrder
    private var sortOrder: NameOrder
    private val creditedInFilter: MediaKind
    private val displayType: PersonSortOrder

    init {
        // NameOrder.valueOf throws IllegalArgumentException if the stored string matches no
        // NameOrder constant.
        var name = AppSettings.getInstance().getDefaultPreferences()
            .getString(
                SettingKey.PERSONS_DISPLAY_ORDER.name, SettingsDefaults.nameOrderFirstLast.name
            )
        displayOrder = NameOrder.valueOf(name!!)

        name = AppSettings.getInstance().getDefaultPreferences()
            .getString(
                SettingKey.PERSONS_SORT_ORDER.name, SettingsDefaults.nameOrderLastFirst.name
            )
        sortOrder = NameOrder.valueOf(name!!)

        // The stored int is used as an index into the MediaKind constants, so it must be a valid
        // ordinal in their declaration order, or the lookup throws.
        creditedInFilter = MediaKind.entries.toTypedArray()[AppSettings.getInstance()
            .getPreferences()
            .getInt(
                PreferenceKey.PERSON_LIST_FILTER_CREDITED_IN.name,
                SettingsDefaults.defaultFilterType.ordinal
            )
        ]

        displayType = PersonSortOrder.entries.toTypedArray()[AppSettings.getInstance()
            .getPreferences()
            .getInt(
                PreferenceKey.PERSON_LIST_DISPLAY_TYPE.name,
                SettingsDefaults.defaultSortOrder.ordinal
            )]
    }

    /**
     * When visible is true the row starts a section and shows sectionTitle above the name.
     * onBindViewHolder dereferences person with !!, so every bound item needs a non-null person.
     */
    class SectionItem(
        var visible: Boolean,
        var sectionTitle: String, val person: SearchFilter?
    )

    class PersonViewHolder internal constructor(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val separator: TextView = rootView.findViewById(R.id.separator)
        val name: TextView = rootView.findViewById(R.id.name_in_person_row)
        val stars: TextView = rootView.findViewById(R.id.stars_in)
        val divider: View = rootView.findViewById(R.id.divider)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as PersonViewHolder
        // Section rows show their title in place of the divider
        viewHolder.separator.visibility = View.GONE
        if (items[position].visible) viewHolder.separator.visibility = View.VISIBLE
        viewHolder.divider.visibility = View.GONE
        if (!items[position].visible) viewHolder.divider.visibility = View.VISIBLE

        viewHolder.separator.text = items[position].sectionTitle
        viewHolder.name.text = when (displayOrder) {
            // Example: surname "Smith" and given names "Anna" give "Smith Anna", and characters 0
            // to 5 ("Smith") are bold.
            NameOrder.LAST_FIRST -> {
                val title =
                    "${items[position].person!!.surname} ${items[position].person!!.givenNames}".trim()
                val builder = SpannableStringBuilder(title)
                val iss = StyleSpan(Typeface.BOLD)
                builder.setSpan(
                    iss,
                    0,
                    items[position].person!!.surname!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder
            }


            // Example: "Anna Smith" with bold from 4 to 10 covers " Smith", so the surname is bold
            // in both orders. The trim removes the joining space when one part is empty.
            NameOrder.FIRST_LAST -> {
                val title =
                    "${items[position].person!!.givenNames} ${items[position].person!!.surname}".trim()
                val builder = SpannableStringBuilder(title)
                val iss = StyleSpan(Typeface.BOLD)
                builder.setSpan(
                    iss,
                    items[position].person!!.givenNames!!.length,
                    title.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder
            }
        }

        // Any exception while building the count, such as a null person, hides the count instead
        // of crashing the bind.
        try {
            // The person's rating field holds the count shown here. Only ratings above 1 use the
            // plural label, so 0 and 1 both get the singular form. For example, 3 with ANY gives
            // "3 " followed by the plural items string.
            if (displayType == PersonSortOrder.FEATURED_IN_ASCENDING || displayType == PersonSortOrder.FEATURED_IN_DESCENDING) {
                when (creditedInFilter) {
                    MediaKind.ANY -> {
                        viewHolder.stars.text = StringBuilder().apply {
                            append(items[position].person!!.rating)
                            append(' ')
                            if (items[position].person!!.rating > 1) append(viewHolder.rootView.context.getString(R.string.items))
                            else append(viewHolder.rootView.context.getString(R.string.item))
                        }.toString()
                    }

                    MediaKind.DISC -> {
                        viewHolder.stars.text = StringBuilder().apply {
                            append(items[position].person!!.rating)
                            append(' ')
                            if (items[position].person!!.rating > 1) append(viewHolder.rootView.context.getString(R.string.disc_titles))
                            else append(viewHolder.rootView.context.getString(R.string.disc_title))
                        }.toString()
                    }

                    MediaKind.TV_SERIES -> {
                        viewHolder.stars.text = StringBuilder().apply {
                            append(items[position].person!!.rating)
                            append(' ')
                            if (items[position].person!!.rating > 1) append(viewHolder.rootView.context.getString(R.string.TVSerie))
                            else append(viewHolder.rootView.context.getString(R.string.tv_serie))
                        }.toString()
                    }

                    MediaKind.MOVIE -> {
                        viewHolder.stars.text = StringBuilder().apply {
                            append(items[position].person!!.rating)
                            append(' ')
                            if (items[position].person!!.rating > 1) append(viewHolder.rootView.context.getString(R.string.movie_titles))
                            else append(viewHolder.rootView.context.getString(R.string.MovieTitle))
                        }.toString()
                    }
                }
                // In featured-in mode, every row except the first shows the divider, including
                // section rows. This overrides the section-based choice made above.
                with(viewHolder.divider) { visibility = if (position == 0) View.GONE else View.VISIBLE }
            } else viewHolder.stars.visibility = View.GONE
        } catch (e: Exception) {
            viewHolder.stars.visibility = View.GONE
        }
        // The click listener set in onCreateViewHolder gets only the View, so it reads the person
        // from this tag.
        viewHolder.rootView.tag = items[position].person
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.person_row, parent, false)
        // The listener is attached once for each inflated view and stays in place through
        // rebinding. Only the tag changes between rows.
        itemView.setOnClickListener(itemOnClickListener)
        return PersonViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Each SectionItem is one row, with or without a section title.
        return items.size
    }

}
