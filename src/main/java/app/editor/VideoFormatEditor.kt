/*
 * Lets the user choose one video format from a list of VideoStandard values and, when showFourK is
 * set, say whether the title was mastered in 4K. bindView builds a FormatItem for every standard
 * except UNDEFINED and hands the items to FormatAdapter. Each row click in FormatAdapter keeps
 * exactly one item selected and enables Done. buildState asks the adapter for the selected values,
 * joins them into the request's title, and puts the checkbox result, as the text True or False, in
 * sourceName.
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
import dk.alvelor.mymovies3forandroidfree.R
import app.model.VideoStandard
import app.model.MovieField
import app.contribute.AddMissingDataRequest
import app.contribute.AddMissingDataFieldFragment
import java.lang.ref.WeakReference

class VideoFormatEditor(
    context: Context, private val showFourK: Boolean, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.VIDEO_FORMAT) {
    private var formatAdapter: FormatAdapter? = null
    private var masteredIn4kBox: CheckBox? = null

    /**
     * Holds the same FormatItem objects that bindView created, so the selection flags set here are
     * what getSelectedNames later reads.
     */
    private inner class FormatAdapter(values: ArrayList<FormatItem>) : BaseAdapter() {
        private var items = ArrayList<FormatItem>()

        init {
            items = values
        }

        /**
         * One listener instance is shared by every row; each row's tag tells it which item was
         * clicked.
         */
        private val clickListener =
            View.OnClickListener { view -> onItemClick(this@FormatAdapter, view) }

        // Single choice: only the clicked item stays selected
        private fun onItemClick(adapter: FormatAdapter, view: View) {
            val tag = view.tag as FormatItem
            for (item in adapter.items) {
                // FormatItem does not override equals, so this is an identity check: only the
                // clicked object ends up selected and all others are cleared.
                item.isSelected = item == tag
            }

            fragmentRef.get()?.setDoneMenuEnabled(true)

            adapter.notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val rowView = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.single_choice_list_item, null)
                // The listener is attached only when a row is first inflated. Recycled rows keep
                // it and are simply re-tagged below with the item they now show.
                view.setOnClickListener(clickListener)
                view
            }

            val valueView = rowView.findViewById<View>(R.id.value) as CheckedTextView
            valueView.text = items[position].name
            valueView.isChecked = items[position].isSelected
            rowView.tag = items[position]
            return rowView
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(index: Int): Any {
            return items[index]
        }

        override fun getItemId(index: Int): Long {
            return index.toLong()
        }

        /**
         * Returns value strings, not display names. Because each click selects one item and clears
         * the rest, the list has zero or one entry.
         */
        fun getSelectedNames(): ArrayList<String> {
            val formats = ArrayList<String>()
            for (item in items) {
                if (item.isSelected) {
                    formats.add(item.value)
                }
            }

            return formats
        }
    }

    private class FormatItem {
        var name: String = ""
        var value: String = ""
        var isSelected = false
        private var index = -1
    }

    override fun getLayoutId(): Int {
        return R.layout.contribute_video_format
    }

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // formatAdapter is only set in bindView, so buildState must be called after it.
        state.title = joinValues(formatAdapter!!.getSelectedNames())
        var is4kMastered = "False"
        // When the 4K option is hidden the answer is always False, and the checkbox is never read.
        if (showFourK) {
            if (masteredIn4kBox!!.isChecked) {
                is4kMastered = "True"
            }
        }

        state.sourceName = is4kMastered
        return state
    }

    override fun bindView(editorView: View) {
        masteredIn4kBox = editorView.findViewById(R.id.is_mastered_in_4k)
        if (!showFourK) {
            val mastered4kSep = editorView.findViewById<View>(R.id.is_mastered_in_4k_separator)
            mastered4kSep.visibility = View.GONE
            val mastered4k = editorView.findViewById<View>(R.id.is_mastered_in_4k)
            mastered4k.visibility = View.GONE
        }
        val formats = editorView.findViewById<View>(R.id.formats_list) as ListView
        val formatNames = formatNames
        val formatItems = ArrayList<FormatItem>()
        for (value in formatNames) {
            val formatItem = FormatItem()
            formatItem.name = value
            formatItem.value = value
            formatItem.isSelected = false
            formatItems.add(formatItem)
        }

        formatAdapter = FormatAdapter(formatItems)
        formats.adapter = formatAdapter
    }

    /**
     * Rebuilt on each read and ordered as the enum declares its values. UNDEFINED is skipped, so
     * it never appears as a choice.
     */
    private val formatNames: ArrayList<String>
        get() {
            val formats = ArrayList<String>()
            for (format in VideoStandard.values()) {
                if (format == VideoStandard.UNDEFINED) {
                    continue
                }
                formats.add(format.value)
            }
            return formats
        }
}
