/*
 * Feeds a RecyclerView one row per MovieField in missingFields, in list order, for a single
 * collection item. Each row is inflated from contribute_list_item and shares the listener passed
 * in. Binding sets the row's title and stores the field in the row view's tag, so the listener can
 * read the tapped field from the clicked view.
 */
package app.contribute

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.model.BaseCollectionItem as Item
import app.model.Language
import app.model.MovieItem as Movie
import app.model.MovieField

import dk.alvelor.mymovies3forandroidfree.R

class ContributeListAdapter(
    private val item: Item,
    private val missingFields: ArrayList<MovieField>,
    private val itemOnClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.contribute_list_item, parent, false)
        // The listener is attached once per created view, not on each bind; after recycling, only
        // the tag set in onBindViewHolder tells rows apart.
        view.setOnClickListener(itemOnClickListener)
        return ContributeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return missingFields.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ContributeViewHolder
        val field = missingFields[position]
        // For movies, fields with options get the settings country appended and multiline fields
        // get the settings language, as in "Name (Country)". hasOptions takes priority when both
        // are set, and other items show the bare name.
        holder.titleView.text = if (item is Movie) {
            if (field.hasOptions) {
                field.getLocalizedName(holder.view.context) + " (" + holder.view.context.getString(item.settingsCountry.nameResId) + ")"
            } else if (field.multiline) {
                field.getLocalizedName(holder.view.context) + " (" + Language.getDisplayName(holder.view.context, item.settingsLanguage) + ")"
            } else {
                field.getLocalizedName(holder.view.context)
            }
        } else {
            field.getLocalizedName(holder.view.context)
        }
        holder.view.tag = field
    }

    class ContributeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var titleView: TextView
            private set

        init {
            titleView = view.findViewById(R.id.title)
        }
    }
}
