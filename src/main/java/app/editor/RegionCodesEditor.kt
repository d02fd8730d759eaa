/*
 * Offers the region codes from MovieDatabase as a list where ordinary codes can be toggled freely
 * but the NoRegionCode entry excludes all others. bindView moves that entry to index 0 and passes
 * its position to RegionCodesAdapter. The adapter's click handler enforces the rule and enables
 * the done menu only while something is selected. buildState joins the names of the selected rows.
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
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class RegionCodesEditor : ContributeEditor {

    private var regionAdapter: RegionCodesAdapter? = null

    constructor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : super(context, fragmentWeakRef, MovieField.REGION_CODES)

    override fun getLayoutId(): Int = R.layout.contribute_region_codes

    override fun bindView(view: View) {
        val regionCodesList = view.findViewById<ListView>(R.id.region_codes_list)
        val regionItems = ArrayList<RegionCodeItem>()
        val regionMap = MovieDatabase.getRegionNameMap(context)
        var first = ""
        // The entry whose value is "NoRegionCode" is skipped here and re-added at index 0 below.
        // If several such entries exist, the last one's key is kept. If none exists, the first row
        // is still added, with an empty code.
        for ((key, value) in regionMap) {
            if (value == "NoRegionCode") {
                first = key
                continue
            }
            val item = RegionCodeItem()
            item.code = key
            item.name = value
            item.selected = false
            regionItems.add(item)
        }
        val firstItem = RegionCodeItem()
        firstItem.code = first
        firstItem.name = "NoRegionCode"
        firstItem.selected = false
        regionItems.add(0, firstItem)
        // 0 is the index of the exclusive NoRegionCode row inserted just above. A value of -1
        // would make every row an independent toggle.
        regionAdapter = RegionCodesAdapter(regionItems, 0)
        regionCodesList.adapter = regionAdapter
    }

    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        result.title = joinValues(regionAdapter!!.getSelectedValues())
        return result
    }

    private inner class RegionCodesAdapter(private val regionCodes: ArrayList<RegionCodeItem>, private var pos: Int) : BaseAdapter() {

        // Optional extra callback, invoked after the selection has changed
        private var onItemClickListener: View.OnClickListener? = null

        private val listener = View.OnClickListener { onItemClicked(it) }

        fun getSelectedValues(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in regionCodes) {
                if (item.selected) {
                    result.add(item.name)
                }
            }
            return result
        }

        private fun onItemClicked(item: View) {
            val clickedItem = item.tag as RegionCodeItem
            // Example with pos 0: with rows A and B selected, tapping NoRegionCode takes the else
            // branch, turns it on and clears A and B. Tapping A next clears NoRegionCode and turns
            // A on. Rows are compared by reference, since RegionCodeItem has no equals.
            if (pos == -1 || regionCodes[pos] != clickedItem) {
                // change more than one
                if (pos != -1) {
                    regionCodes[pos].selected = false
                }
                clickedItem.selected = !clickedItem.selected
            } else {
                // change only one
                for (regionCode in regionCodes) {
                    if (regionCode == clickedItem) {
                        regionCode.selected = !regionCode.selected
                    } else {
                        regionCode.selected = false
                    }
                }
            }

            // Done is disabled again when the last selected row is toggled off.
            fragmentRef.get()?.setDoneMenuEnabled(regionCodes.any { it.selected })

            onItemClickListener?.onClick(item)
            notifyDataSetChanged()
        }

        override fun getCount(): Int = regionCodes.size

        override fun getItem(position: Int): Any = regionCodes[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.multi_choice_list_item, null).also { it.setOnClickListener(listener) }
            }
            val icon = view.findViewById<ImageView>(R.id.icon)
            val value = view.findViewById<CheckedTextView>(R.id.value)
            // The row shows the map key, while getSelectedValues sends the name, so the displayed
            // text and the submitted text come from different sides of the region map.
            value.text = regionCodes[position].code
            value.isChecked = regionCodes[position].selected
            // Visibility is set in both branches because rows are recycled; otherwise a row that
            // once showed an icon would keep it.
            if (regionCodes[position].iconRes != -1) {
                icon.setImageResource(regionCodes[position].iconRes)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            view.tag = regionCodes[position]
            return view
        }
    }

    /**
     * RegionCodeItem is a plain holder with no equals, which is why the adapter compares rows by
     * identity.
     */
    private class RegionCodeItem {
        var code: String = ""
        var name: String = ""
        var iconRes: Int = -1
        var selected: Boolean = false
    }
}
