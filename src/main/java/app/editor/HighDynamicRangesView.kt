/*
 * Shows a multi-choice list of HDR format names for the High Dynamic Ranges contribution field and
 * turns the checked rows into a request. bindView builds the rows from the database's HDR names,
 * moves the "Not Included" entry to the top, and installs an ItemAdapter. buildState later reads
 * that adapter, so bindView must run first. Each row click goes through onItemClicked, which keeps
 * "Not Included" exclusive of the other formats, enables the fragment's done menu while any row is
 * checked, and redraws the list.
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
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.database.MovieDatabase
import app.model.MovieField as EditFieldType
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/** High Dynamic Ranges field: multi-choice list of HDR formats. */
internal class HighDynamicRangesView(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, EditFieldType.HIGH_DYNAMIC_RANGES) {

    /**
     * Created in bindView, and buildState dereferences it with !!, so it stays null until the view
     * is bound.
     */
    private var adapter: ItemAdapter? = null

    override fun getLayoutId(): Int = R.layout.contribute_high_dynamic_ranges

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // Sends the value strings of the checked rows, in list order, joined by joinValues.
        state.title = joinValues(adapter!!.selectedValues)
        return state
    }

    override fun bindView(editorView: View) {
        val list = editorView.findViewById<ListView>(R.id.high_dynamic_ranges_list)
        val items = ArrayList<ListItem>()
        // Stays empty when no database entry has the value "Not Included". The top row is still
        // added in that case, but with an empty key.
        var notIncludedHDR: String = ""
        for (entry in MovieDatabase.getHdrNames(context).entries) {
            val key = entry.key
            val value = entry.value
            if (value == "Not Included") {
                notIncludedHDR = key
                continue
            }
            val item = ListItem()
            item.key = key
            item.value = value
            item.isSelected = false
            items.add(item)
        }
        // The "Not Included" entry always goes first
        val notIncludedItem = ListItem()
        notIncludedItem.key = notIncludedHDR
        notIncludedItem.value = "Not Included"
        notIncludedItem.isSelected = false
        // Index 0 matches the selected position 0 passed to ItemAdapter below, which is what makes
        // this row exclusive.
        items.add(0, notIncludedItem)
        adapter = ItemAdapter(items, 0)
        list.adapter = adapter
    }

    /**
     * One row of the list. key is the text shown in the row and value is what selectedValues
     * reports. An iconResource of -1 hides the icon.
     */
    private class ListItem {
        var key: String = ""
        var value: String = ""
        var iconResource: Int = -1
        var isSelected: Boolean = false
    }

    private inner class ItemAdapter(values: ArrayList<ListItem>, selItem: Int) : BaseAdapter() {
        var items: ArrayList<ListItem> = values
        private var itemClickListener: View.OnClickListener? = null
        private val itemClickHandler = View.OnClickListener { v ->
            onItemClicked(this, this@HighDynamicRangesView, v)
        }
        /**
         * Index of the exclusive row. With -1 every row would toggle independently.
         */
        private var selectedPosition: Int = selItem

        val selectedValues: ArrayList<String>
            get() {
                val values = ArrayList<String>()
                for (item in items) {
                    if (item.isSelected) {
                        values.add(item.value)
                    }
                }
                return values
            }

        // Clicking the preselected entry clears all others; any other click clears the preselected entry
        private fun onItemClicked(adapter: ItemAdapter, holder: HighDynamicRangesView, itemView: View) {
            val item = itemView.getTag() as ListItem
            // Take rows [Not Included, A, B] with A checked. Clicking Not Included checks it and
            // clears A and B, and clicking it again unchecks it and leaves nothing checked.
            if (selectedPosition != -1 && adapter.items.get(selectedPosition) === item) {
                for (itm in adapter.items) {
                    if (itm === item) {
                        itm.isSelected = !itm.isSelected
                    } else {
                        itm.isSelected = false
                    }
                }
            } else {
                // In the state [Not Included checked], clicking B clears Not Included and toggles
                // B, while A keeps its flag.
                if (selectedPosition != -1) {
                    val selectedItem = adapter.items.get(selectedPosition)
                    selectedItem.isSelected = false
                }
                item.isSelected = !item.isSelected
            }

            // The done menu is enabled exactly when at least one row is checked, and Not Included
            // alone counts.
            var inputComplete = false
            for (itm in adapter.items) {
                if (itm.isSelected) {
                    inputComplete = true
                    break
                }
            }
            val dialog = holder.fragmentRef.get()
            dialog?.setDoneMenuEnabled(inputComplete)

            if (adapter.itemClickListener != null) {
                adapter.itemClickListener!!.onClick(itemView)
            }

            // Redraws the rows so each CheckedTextView shows the changed flags.
            adapter.notifyDataSetChanged()
        }

        override fun getView(position: Int, cview: View?, parent: ViewGroup?): View {
            var view = cview
            // The click handler is attached only when a row is inflated. Recycled rows keep it,
            // and the tag set below tells the handler which item the row now shows.
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.multi_choice_list_item, null)
                view.setOnClickListener(itemClickHandler)
            }

            val icon = view.findViewById<ImageView>(R.id.icon)
            val valueView = view.findViewById<CheckedTextView>(R.id.value)

            valueView.text = items.get(position).key
            valueView.isChecked = items.get(position).isSelected

            if (items.get(position).iconResource != -1) {
                icon.setImageResource(items.get(position).iconResource)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }

            view.setTag(items.get(position))

            return view
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(pos: Int): Any {
            return items.get(pos)
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }
    }
}
