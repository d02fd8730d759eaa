/*
 * Edits the digital copy field as a multi-choice list. bindView loads digital copy names from
 * MovieDatabase and turns each into a DigitalCopyItem. It puts the "Not Included" entry at
 * position 0 and hands the list to DigitalCopyAdapter, which treats that position as exclusive
 * with every other entry. Row clicks flip checked flags and enable or disable the fragment's Done
 * menu. buildState then joins the checked items' values into the request's title, so it depends on
 * bindView having run first.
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

class DigitalCopyView(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) :
        ContributeEditor(context, fragmentWeakRef, MovieField.DIGITAL_COPY) {

    private var copyTypeList: ListView? = null
    /**
     * Created in bindView; buildState dereferences it with !!, so building state before binding
     * throws.
     */
    private var adapter: DigitalCopyAdapter? = null

    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        request.title = joinValues(adapter!!.getCheckedValues())
        return request
    }

    override fun getLayoutId(): Int {
            return R.layout.contribute_digital_copy
        }

    override fun bindView(editorView: View) {
        copyTypeList = editorView.findViewById(R.id.digital_copy_type_list)
        val digitalCopyNames = MovieDatabase.instance.getDigitalCopyNames(getContext())
        val dcItems = ArrayList<DigitalCopyItem>()
        // Holds the key of the pair whose value is "Not Included"; if several pairs match, the
        // last one seen wins.
        var dcNoneKey = ""
        digitalCopyNames.forEach { pair ->
            if (pair.value == "Not Included") {
                dcNoneKey = pair.key
            } else {
                val si = DigitalCopyItem()
                si.key = pair.key
                si.value = pair.value
                si.checked = false
                dcItems.add(si)
            }

        }
        // The "Not Included" entry always goes first in the list
        val dcItemNone = DigitalCopyItem()
        dcItemNone.key = dcNoneKey
        dcItemNone.value = "Not Included"
        dcItemNone.checked = false

        dcItems.add(0, dcItemNone)
        // Index 0 marks the "Not Included" entry as the exclusive item, matching where it was
        // inserted just above.
        adapter = DigitalCopyAdapter(dcItems, 0)
        copyTypeList!!.setAdapter(adapter)
    }

    /**
     * One list row: key is the text shown in the row, value is what getCheckedValues reports, and
     * an iconResId of -1 hides the row icon.
     */
    private class DigitalCopyItem {
        var key: String = ""
        var value: String = ""
        var iconResId: Int = -1
        var checked = false
    }

    private inner class DigitalCopyAdapter internal constructor(values: ArrayList<DigitalCopyItem>, selectedIndex: Int) :
            BaseAdapter() {
        internal var items: ArrayList<DigitalCopyItem> = ArrayList()
        /**
         * Position of the item that excludes all others, or -1 when no item is exclusive.
         */
        internal var selectedIndex = -1
        internal var externalListener: View.OnClickListener? = null

        init {
            this.items = values
            this.selectedIndex = selectedIndex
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
         * The click listener is attached only when a row is inflated, but the tag is reset on
         * every call, so a recycled row's listener acts on the item it currently shows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView

            if (v == null) {
                val vi = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.multi_choice_list_item,
                        null)

                v.setOnClickListener(itemClickListener)
            }

            val icon = v!!.findViewById<ImageView>(R.id.icon)

            val ctv = v.findViewById<CheckedTextView>(R.id.value)

            ctv.text = this.items[position].key
            ctv.isChecked = items[position].checked
            if (items[position].iconResId != -1) {
                icon.setImageResource(items[position].iconResId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }

            v.tag = this.items[position]

            return v

        }

        // Toggling the exclusive item clears all others; toggling any other item clears the exclusive one
        private val itemClickListener = View.OnClickListener { view ->
            val si = view.tag as DigitalCopyItem
            // Example with selectedIndex 0: clicking position 2 unchecks item 0 and flips item 2,
            // leaving items 1 and 3 as they were. Clicking position 0 takes the else branch,
            // flipping item 0 and unchecking all others. Items are compared by equality, which for
            // this plain class is identity.
            if (selectedIndex == -1 || items[selectedIndex] != si) {
                if (selectedIndex != -1) {
                    items[selectedIndex].checked = false
                }
                si.checked = !si.checked
            } else {
                val it = items.iterator()
                while (it.hasNext()) {
                    val i = it.next()
                    if (i == si) {
                        i.checked = !i.checked
                    } else {
                        i.checked = false
                    }

                }

            }

            // Done stays enabled only while at least one row is checked, so unchecking the last
            // row disables it; a cleared fragment reference skips this step.
            val anyChecked = items.any { it.checked }
            val fragment = fragmentRef.get()
            fragment?.setDoneMenuEnabled(anyChecked)

            if (externalListener != null) {
                externalListener!!.onClick(view)
            }
            notifyDataSetChanged()
        }

        /**
         * Collects the values of checked rows in list order, or an empty list when nothing is
         * checked.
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
}
