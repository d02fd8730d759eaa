/*
 * Edits a title's production status as a single-choice list, supported for movies. bindView builds
 * a TreeMap from localized status names to ProductionStatus labels, skipping UNDEFINED. It then
 * fills StatusAdapter with one row per entry in sorted name order. Clicking a row checks it alone
 * and enables the fragment's Done menu. buildState joins the checked label into the request's
 * title, relying on bindView having created the adapter.
 */
package app.editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.MediaType2
import app.model.MovieField
import app.model.ProductionStatus
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class MovieStatusView(context: Context, private val itemType: MediaType2, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) :
        ContributeEditor(context, fragmentWeakRef, MovieField.STATUS) {

    private var statusList: ListView? = null
    private var adapter: StatusAdapter? = null

    /**
     * Keys are the localized names, so the TreeMap sorts rows alphabetically by displayed text; if
     * two statuses resolve to the same name, the later one in enum order replaces the earlier.
     */
    private fun buildStatusMap(): SortedMap<String, String> {
        val statusMap = TreeMap<String, String>()
        ProductionStatus.values().forEach {
            if (it != ProductionStatus.UNDEFINED) {
                // Fall back to the raw label when the localized string can't be resolved
                try {
                    statusMap[getContext().getString(it.stringResId)] = it.label
                } catch (e: Exception) {
                    statusMap[it.label] = it.label
                }
            }
        }

        return statusMap

    }

    private fun setUpList(view: View) {
        statusList = view.findViewById<ListView>(R.id.movie_status_list)

        val statuses = buildStatusMap()

        val items = ArrayList<StatusItem>()
        statuses.forEach { status ->
            val si = StatusItem()
            si.key = status.key
            si.value = status.value
            si.checked = false
            items.add(si)
        }
        adapter = StatusAdapter(items)
        statusList!!.setAdapter(adapter)
    }

    override fun getLayoutId(): Int {

            return when (itemType) {
                MediaType2.MOVIE -> R.layout.contribute_movie_status
                else -> {
                    TODO("EditMissingStatusView.layoutResId not implemented for " + itemType)
                }
            }
        }

    /**
     * Because only one row can be checked, getCheckedValues yields at most one label here, or none
     * if no row was clicked.
     */
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        request.title = joinValues(adapter!!.getCheckedValues())
        return request
    }

    override fun bindView(editorView: View) {
        when (itemType) {
            MediaType2.MOVIE -> {
                setUpList(editorView)
            }
            else -> {
                TODO("EditMissingStatusView.initViews not implemented for " + itemType)
            }
        }
    }


    private inner class StatusAdapter internal constructor(values: ArrayList<StatusItem>) : BaseAdapter() {
        internal var items: ArrayList<StatusItem> = ArrayList()

        init {
            this.items = values
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return this.items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * The listener is attached only to newly inflated rows, and the tag is refreshed on every
         * call, so clicks on a recycled row act on the item it now shows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView

            if (v == null) {
                val vi = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.single_choice_list_item,
                        null)

                v.setOnClickListener(itemClickListener)
            }

            val ctv = v!!.findViewById<CheckedTextView>(R.id.value)

            // The row shows the localized name, while getCheckedValues returns the label stored in
            // value.
            ctv.text = this.items[position].key
            ctv.isChecked = this.items[position].checked

            v.tag = this.items[position]

            return v
        }

        // Single choice: only the clicked item ends up checked
        private val itemClickListener = View.OnClickListener { view ->
            val si = view.tag as StatusItem
            // Compares by identity: the clicked item becomes checked and every other item
            // unchecked, so clicking an already checked row leaves it checked. Example: rows A, B,
            // C with B checked; clicking C gives A false, B false, C true.
            items.forEach {
                var checked = false
                if (it === si) {
                    checked = !checked
                }
                it.checked = checked
            }
            val fragment = fragmentRef.get()
            // Enabled unconditionally, since a click always leaves exactly one row checked.
            fragment?.setDoneMenuEnabled(true)

            notifyDataSetChanged()
        }

        /**
         * Returns the labels of checked rows in list order.
         */
        fun getCheckedValues(): ArrayList<String> {
            val res = ArrayList<String>()
            items.forEach {
                if (it.checked == true) {
                    res.add(it.value)
                }
            }
            return res
        }
    }

    private class StatusItem {

        var key: String = ""
        var value: String = ""
        var checked = false
        var index = -1
    }
}
