/*
 * Lets the user pick any number of production countries from a sorted list with flags. bindView
 * turns each country into an item with its localized name, internal name and flag, then gives the
 * items to an adapter. The adapter's shared row listener toggles the selection and enables the
 * done action only while something is selected. It then calls back to refresh a summary line.
 * buildState joins the selected internal names into the request title, so bindView must run first.
 */
package app.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.Country
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.ArrayList

class ProductionCountriesEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.PRODUCTION_COUNTRIES) {

    private var countryAdapter: CountryAdapter? = null

    /**
     * Rebuilds the summary from scratch on each click. With A and B selected it builds the
     * selected-countries label followed by "A, B, " and then cuts the last two characters.
     */
    private fun updateSelectionText(editor: ProductionCountriesEditor, selectedCountriesTextView: TextView, view: View) {
        var text = editor.context.getString(R.string.selected_countries) + " "
        var selectedCount = 0
        for (item in editor.countryAdapter!!.items) {
            if (item.selected) {
                selectedCount++
                text += item.displayName + ", "
            }
        }
        // With nothing selected, the text ends in the none string instead.
        if (selectedCount == 0) {
            text += editor.context.getString(R.string.none)
        } else {
            // Drop the trailing ", "
            text = text.substring(0, text.length - 2)
        }
        selectedCountriesTextView.text = text
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        val selected = countryAdapter!!.getSelectedNames()
        state.title = joinValues(selected)
        return state
    }

    override fun getLayoutId(): Int = R.layout.contribute_production_countries

    override fun bindView(editorView: View) {
        val selectedCountriesTextView = editorView.findViewById<TextView>(R.id.selected_countries)
        // Starts with the none summary, which matches the all-unselected items created below.
        selectedCountriesTextView.text = context.getString(R.string.selected_countries) + " " + context.getString(R.string.none)
        val listView = editorView.findViewById<ListView>(R.id.countries_list)
        val countries = Country.getSortedCountries(context)
        val items = ArrayList<CountryItem>()
        for (country in countries) {
            val item = CountryItem()
            item.displayName = context.getString(country.nameResId)
            item.internalName = country.name
            item.selected = false
            item.flagResId = country.flagResId
            items.add(item)
        }
        // Position -1 means there is no exclusive item, so every click takes the plain toggle path
        // in onItemClick.
        countryAdapter = CountryAdapter(items, -1)
        // The adapter calls this after it updates the selection, so the summary reads the new
        // state.
        countryAdapter!!.itemClickListener = View.OnClickListener { updateSelectionText(this@ProductionCountriesEditor, selectedCountriesTextView, it) }
        listView.adapter = countryAdapter
    }

    private class CountryItem {
        var selected = false
        var internalName = ""
        var displayName = ""
        var flagResId = -1
    }

    private inner class CountryAdapter : BaseAdapter {
        private val internalClickListener: View.OnClickListener
        internal var items = ArrayList<CountryItem>()
        var itemClickListener: View.OnClickListener? = null
        /**
         * Index of an item that cannot be selected together with the others, or -1 for none.
         */
        private var selectedPosition = -1

        constructor(values: ArrayList<CountryItem>, selected: Int) {
            internalClickListener = View.OnClickListener { view -> onItemClick(this, this@ProductionCountriesEditor, view) }
            this.items = values
            selectedPosition = selected
        }

        // Toggles the clicked item; an item at the preset position is exclusive with the others
        private fun onItemClick(adapter: CountryAdapter, editor: ProductionCountriesEditor, view: View) {
            val item = view.tag as CountryItem
            // Compares by identity, since the tag holds the very item object from the list.
            if (adapter.selectedPosition != -1 && adapter.items[adapter.selectedPosition] === item) {
                for (i in adapter.items) {
                    if (i === item) {
                        // Clicking the exclusive item toggles it and clears every other item.
                        i.selected = !i.selected
                    } else {
                        i.selected = false
                    }
                }
            } else {
                // Clicking any other item clears the exclusive one before toggling the clicked
                // item.
                if (adapter.selectedPosition != -1) {
                    adapter.items[adapter.selectedPosition].selected = false
                }
                item.selected = !item.selected
            }
            var anySelected = false
            for (i in adapter.items) {
                if (i.selected) {
                    anySelected = true
                    break
                }
            }
            // Done is enabled only while at least one country is selected, so unselecting the last
            // one disables it.
            editor.fragmentRef.get()?.setDoneMenuEnabled(anySelected)
            // The callback runs after the selection has changed but before the list is redrawn.
            adapter.itemClickListener?.onClick(view)
            adapter.notifyDataSetChanged()
        }

        fun getSelectedNames(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in items) {
                if (item.selected) {
                    result.add(item.internalName)
                }
            }
            return result
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Rows use the multi-choice item layout and get the shared listener only when
                // inflated, and recycled rows keep it.
                view = inflater.inflate(R.layout.multi_choice_list_item, null)
                view!!.setOnClickListener(internalClickListener)
            }
            val icon = view.findViewById<ImageView>(R.id.icon)
            val tv = view.findViewById<CheckedTextView>(R.id.value)
            tv.text = items[position].displayName
            tv.isChecked = items[position].selected
            // A flag id of -1 hides the icon, so rows without a flag leave no space for it.
            if (items[position].flagResId != -1) {
                icon.setImageResource(items[position].flagResId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            // The tag is reset on each bind so that clicks on a recycled row reach the item it now
            // shows.
            view.tag = items[position]
            return view
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()
    }
}
