/*
 * Shows every CoverType except UNDEFINED as a single-choice list sorted by its localized name,
 * plus a slip-cover checkbox, and packs the choice into an AddMissingDataRequest. bindView turns
 * the coverTypes map into CoverTypeItem rows for CoverTypeAdapter. Clicking a row selects only
 * that row and enables the fragment's done menu. buildState reads the selected label and the
 * checkbox, so bindView has to run first.
 */
package app.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.ListView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.CoverType
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R

import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class CoverTypeEditor : ContributeEditor {

    private var slipCover: CheckBox? = null
    private var coverTypesList: ListView? = null
    private var adapter: CoverTypeAdapter? = null

    constructor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : super(context, fragmentWeakRef, MovieField.COVER_TYPE)

    override fun getLayoutId(): Int = R.layout.contribute_cover_type

    override fun bindView(view: View) {
        slipCover = view.findViewById(R.id.slip_cover)
        coverTypesList = view.findViewById(R.id.cover_types_list)
        val keyValueItems = ArrayList<CoverTypeItem>()
        // The map is sorted by display name, so rows appear in alphabetical order of the localized
        // names rather than in enum order. The key is what the row shows, and the value is what
        // gets sent.
        for ((key, value) in coverTypes) {
            val item = CoverTypeItem()
            item.key = key
            item.value = value
            item.selected = false
            keyValueItems.add(item)
        }
        adapter = CoverTypeAdapter(keyValueItems)
        coverTypesList?.adapter = adapter
    }

    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        result.title = joinValues(adapter!!.getSelectedValues())
        // The checkbox state is sent as the literal string "True" or "False" in sourceName, while
        // title carries the joined cover type label.
        result.sourceName = if (slipCover!!.isChecked) "True" else "False"
        return result
    }

    // Localized display name -> cover type label; falls back to the label when no string resource exists.
    private val coverTypes: SortedMap<String, String>
        get() {
            // Because the TreeMap is keyed by display name, two types with the same localized name
            // collapse into one entry, and the later enum value overwrites the earlier. The getter
            // rebuilds the whole map on every read.
            val types = TreeMap<String, String>()
            for (coverType in CoverType.values()) {
                if (coverType != CoverType.UNDEFINED) {
                    // Spaces, commas, hyphens, dots and slashes are stripped, so a label like
                    // "A-B/C" is looked up as cover_type_ABC.
                    val lookupKey = "cover_type_" + Regex("[ ,\\-./]").replace(coverType.label, "")
                    // getIdentifier returns 0 when no such string exists. getString(0) then
                    // throws, and the catch below uses the raw label as the display name instead.
                    val resourceId = resources.getIdentifier(lookupKey, "string", context.packageName)
                    try {
                        types[context.getString(resourceId)] = coverType.label
                    } catch (e: Exception) {
                        types[coverType.label] = coverType.label
                    }
                }
            }
            return types
        }

    private inner class CoverTypeAdapter(private val keyValues: ArrayList<CoverTypeItem>) : BaseAdapter() {

        private val listener = View.OnClickListener { onItemClicked(it) }

        fun getSelectedValues(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in keyValues) {
                if (item.selected) {
                    result.add(item.value)
                }
            }
            return result
        }

        private fun onItemClicked(item: View) {
            val clickedItem = item.tag as CoverTypeItem
            for (keyValue in keyValues) {
                // CoverTypeItem is compared by reference. Every row except the tapped one is
                // cleared, so at most one is selected.
                keyValue.selected = keyValue == clickedItem
            }
            fragmentRef.get()?.setDoneMenuEnabled(true)

            notifyDataSetChanged()
        }

        override fun getCount(): Int = keyValues.size

        override fun getItem(position: Int): Any = keyValues[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: run {
                // Inflates with the editor's context. The listener is attached only on first
                // inflation and the tag is refreshed on every bind, so recycled rows report their
                // current item.
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.single_choice_list_item, null).also { it.setOnClickListener(listener) }
            }
            val value = view.findViewById<CheckedTextView>(R.id.value)
            value.text = keyValues[position].key
            value.isChecked = keyValues[position].selected
            view.tag = keyValues[position]
            return view
        }
    }

    private class CoverTypeItem {
        var selected: Boolean = false
        var key: String = ""
        var value: String = ""
        var rank: Int = -1
    }
}
