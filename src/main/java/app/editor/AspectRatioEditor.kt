/*
 * Lets the user pick one aspect ratio from the AspectRatio values, leaving out UNDEFINED, or type
 * a new one, and turns the choice into an AddMissingDataRequest. bindView wires up the text field,
 * the add button and the list. Typed text enables the add button only while it is non-empty and
 * not already listed. Adding a ratio or clicking a row goes through AspectRatioAdapter, which
 * keeps at most one item checked and enables the fragment's done menu. buildState reads the
 * checked value back from that same adapter, so bindView must run before it.
 */
package app.editor

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.model.AspectRatio
import app.model.MovieField
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class AspectRatioEditor : ContributeEditor {

    private var ratio: EditText? = null
    private var add: TextView? = null
    private var aspectRatioAdapter: AspectRatioAdapter? = null

    constructor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) : super(context, fragmentWeakRef, MovieField.ASPECT_RATIO)

    override fun getLayoutId(): Int = R.layout.contribute_aspect_ratio

    override fun bindView(view: View) {
        ratio = view.findViewById(R.id.new_aspect_ratio)
        ratio?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every edit, including the clear in onAddClick. containsValue is an exact,
            // case-sensitive match, so "16:9" disables the add button when it is listed while "
            // 16:9" enables it. A null adapter counts as not contained, so add is enabled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    add?.isEnabled = false
                    add?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
                } else if (aspectRatioAdapter?.containsValue(s.toString()) != true) {
                    add?.isEnabled = true
                    add?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                } else {
                    add?.isEnabled = false
                    add?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // add is looked up after the watcher is registered, but the watcher fires only on later
        // text changes, and by then add is set.
        add = view.findViewById(R.id.add_new_aspect_ratio)
        add?.setOnClickListener { onAddClick(it) }
        val listView = view.findViewById<ListView>(R.id.aspect_ratios_list)
        val ratios = ArrayList<AspectRatioItem>()
        // Every predefined ratio starts unchecked, and UNDEFINED is left out so it can't be
        // chosen.
        for (aspectRatio in AspectRatio.values()) {
            if (aspectRatio != AspectRatio.UNDEFINED) {
                val item = AspectRatioItem(aspectRatio.ratio)
                item.checked = false
                ratios.add(item)
            }
        }
        aspectRatioAdapter = AspectRatioAdapter(ratios)
        listView.adapter = aspectRatioAdapter
    }

    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        // At most one item is ever checked (see addItem and onItemClicked), so the joined string
        // holds zero or one ratio.
        result.title = joinValues(aspectRatioAdapter!!.getSelectedValues())
        return result
    }

    private fun onAddClick(view: View) {
        // The typed text is stored exactly as entered and goes to the top of the list as the
        // checked item.
        val item = AspectRatioItem(ratio?.text.toString())
        item.checked = true
        aspectRatioAdapter?.addItem(item, 0)
        // Clearing the field triggers onTextChanged with empty text, which already disables add.
        // The next two lines set the same state directly.
        ratio?.setText("")
        add?.isEnabled = false
        add?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
    }

    private inner class AspectRatioAdapter(private val aspectRatios: ArrayList<AspectRatioItem>) : BaseAdapter() {

        private val listener = View.OnClickListener { onItemClicked(it) }

        /**
         * The new item is checked before the loop and isn't in the list yet, so the loop unchecks
         * only the old items and the new one stays the single selection. A position of -1 appends.
         * Any other value inserts at that index, and an index past the end makes ArrayList throw.
         */
        fun addItem(aspectRatioItem: AspectRatioItem, position: Int) {
            aspectRatioItem.checked = true
            for (item in aspectRatios) {
                item.checked = false
            }
            when (position) {
                -1 -> aspectRatios.add(aspectRatioItem)
                else -> aspectRatios.add(position, aspectRatioItem)
            }
            fragmentRef.get()?.setDoneMenuEnabled(true)
            notifyDataSetChanged()
        }

        fun getSelectedValues(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in aspectRatios) {
                if (item.checked) {
                    result.add(item.value)
                }
            }
            return result
        }

        fun containsValue(value: String): Boolean {
            for (item in aspectRatios) {
                if (item.value == value) {
                    return true
                }
            }
            return false
        }

        private fun onItemClicked(item: View) {
            // Items are compared by reference because AspectRatioItem has no equals. Two entries
            // with the same text therefore stay distinct, and only the tapped one gets checked.
            val clickedItem = item.tag as AspectRatioItem
            for (aspectRatio in aspectRatios) {
                aspectRatio.checked = aspectRatio == clickedItem
            }
            fragmentRef.get()?.setDoneMenuEnabled(true)
            notifyDataSetChanged()
        }

        override fun getCount(): Int = aspectRatios.size

        override fun getItem(position: Int): Any = aspectRatios[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows keep the click listener attached when they were inflated. The tag is
            // rewritten on every bind, so the listener always finds the item now shown in that
            // row.
            val view = convertView ?: run {
                val inflater = parent!!.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.single_choice_list_item, null).also { it.setOnClickListener(listener) }
            }
            val value = view.findViewById<CheckedTextView>(R.id.value)
            value.text = aspectRatios[position].value
            value.isChecked = aspectRatios[position].checked
            view.tag = aspectRatios[position]
            return view
        }
    }

    /**
     * value never changes after construction. checked is the only mutable state, and the adapter
     * sets it.
     */
    private class AspectRatioItem {
        val value: String
        var checked: Boolean = false

        constructor(value: String) {
            this.value = value
        }
    }
}
