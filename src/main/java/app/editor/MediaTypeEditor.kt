/*
 * Lets the user pick one media type from a list. bindView loads the media type names from the
 * database and labels each with a localized string where a matching resource exists. It hands the
 * label-sorted items to an adapter. A listener shared by all rows keeps only the clicked item
 * selected and enables the done action. buildState joins the selected internal names into the
 * request title, so it depends on bindView having built the adapter.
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
import app.database.MovieDatabase
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.SortedMap
import java.util.TreeMap

class MediaTypeEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(context, fragmentWeakRef, MovieField.MEDIA_TYPE) {

    private var mediaTypeAdapter: MediaTypeAdapter? = null

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // Throws if bindView has not created the adapter yet. Because of single choice, the list
        // holds at most one name.
        val selected = mediaTypeAdapter!!.getSelectedNames()
        state.title = joinValues(selected)
        return state
    }

    override fun getLayoutId(): Int = R.layout.contribute_media_type

    override fun bindView(editorView: View) {
        val listView = editorView.findViewById<ListView>(R.id.media_types_list)
        val items = ArrayList<MediaTypeItem>()
        val mediaTypes = mapMediaTypeNames(MovieDatabase.getInstance().mediaTypes)
        // Iterates in the TreeMap's key order, so the rows appear sorted by label string.
        for ((key, value) in mediaTypes) {
            val label = key
            val internalName = value
            val item = MediaTypeItem()
            item.label = label
            item.internalName = internalName
            item.selected = false
            items.add(item)
        }
        mediaTypeAdapter = MediaTypeAdapter(items)
        listView.adapter = mediaTypeAdapter
    }

    // Maps the localized label of each media type to its internal name; falls back to the internal name when no string resource exists
    private fun mapMediaTypeNames(mediaTypes: ArrayList<String>): SortedMap<String, String> {
        // Keyed by label, so if two media types resolve to the same label, only the last one put
        // is kept.
        val map = TreeMap<String, String>()
        for (mediaTypeInternalName in mediaTypes) {
            // Strips spaces, commas, hyphens, periods and slashes to form a resource name, so for
            // example "Ab-Cd / E" becomes "AbCdE".
            val resName = Regex("[ ,\\-./]").replace(mediaTypeInternalName, "")
            // getIdentifier returns 0 when no such string exists. getString(0) then throws, which
            // sends the type to the fallback below.
            val resId = resources.getIdentifier(resName, "string", context.packageName)
            try {
                val name = context.getString(resId)
                map[name] = mediaTypeInternalName
            } catch (e: Exception) {
                map[mediaTypeInternalName] = mediaTypeInternalName
            }
        }
        return map
    }

    private class MediaTypeItem {
        var selected = false
        var label = ""
        var internalName = ""
        private val order = -1
    }

    private inner class MediaTypeAdapter(values: ArrayList<MediaTypeItem>) : BaseAdapter() {
        private val clickListener: View.OnClickListener
        internal var items = ArrayList<MediaTypeItem>()

        init {
            // One listener serves every row and finds the clicked item through the row's tag.
            clickListener = View.OnClickListener { view -> onItemClick(this, this@MediaTypeEditor, view) }
            this.items = values
        }

        // Single choice: only the clicked item stays selected
        private fun onItemClick(adapter: MediaTypeAdapter, editor: MediaTypeEditor, view: View) {
            val tag = view.tag as MediaTypeItem
            for (item in adapter.items) {
                item.selected = item == tag
            }
            // A click always leaves exactly one item selected, so the done action is enabled every
            // time.
            editor.fragmentRef.get()?.setDoneMenuEnabled(true)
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
                view = inflater.inflate(R.layout.single_choice_list_item, null)
                // The listener is attached only when a row is inflated, and recycled rows already
                // carry it.
                view!!.setOnClickListener(clickListener)
            }
            val tv = view!!.findViewById<CheckedTextView>(R.id.value)
            tv.text = items[position].label
            tv.isChecked = items[position].selected
            // Tagging the row on every bind keeps a recycled row pointing at the item it now
            // shows, which the click handler relies on.
            view.tag = items[position]
            return view
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()
    }
}
