/*
 * Lets the user pick spoken languages from a list of every language, shown by localized name in
 * alphabetical order. bindView builds the rows and the adapter. Each row click toggles that
 * language, enables the done menu only while at least one is checked, and rewrites the label of
 * selected languages. buildState collects the codes of the checked languages, in list order, and
 * joins them into the request's title.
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
import app.model.Language
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference
import java.util.SortedMap
import java.util.TreeMap

class SpokenLanguagesEditor(context: Context, paramFragment: WeakReference<AddMissingDataFieldFragment>)
    : ContributeEditor(context, paramFragment, MovieField.SPOKEN_LANGUAGES) {

    /**
     * Created in bindView, which must run before buildState.
     */
    private var adapter: LanguageListAdapter? = null


    override fun buildState(): AddMissingDataRequest {
        val result = AddMissingDataRequest()
        result.title = joinValues(adapter!!.getCheckedTexts())
        return result
    }

    override fun bindView(editorView: View) {
        val selectedLanguages = editorView.findViewById<TextView>(R.id.selected_languages)
        // Starts with the none label, matching the rows below, which all start unchecked.
        selectedLanguages.text = "${context.getString(R.string.selected_languages)} ${context.getString(R.string.none)}"
        val languageList = ArrayList<ListItem>()
        // Each row keeps the localized name as its text and the language code as its description.
        for ((key, value) in loadLanguages()) {
            val item = ListItem()
            item.text = key
            item.description = value
            item.isChecked = false
            languageList.add(item)
        }
        // With selectedPosition at -1, onItemClicked always takes its toggle branch, so any number
        // of languages can be checked.
        adapter = LanguageListAdapter(languageList, -1)
        adapter!!.clickListener = View.OnClickListener { updateSelectedLabel(selectedLanguages, it) }
        val languagesListView = editorView.findViewById<ListView>(R.id.languages_list)
        languagesListView.adapter = adapter
    }

    override fun getLayoutId(): Int = R.layout.contribute_spoken_languages


    // loadLanguages

    private fun loadLanguages(): SortedMap<String, String> {
        // The TreeMap orders entries by localized name; two languages with the same name collapse
        // into one entry holding the last one's code.
        val result = TreeMap<String, String>()
        for (language in Language.getSortedLanguages(context)) {
            result[context.getString(language.nameResId)] = language.code
        }
        return result
    }


    // updateSelectedLabel

    private fun updateSelectedLabel(selectedLanguages: TextView, view: View) {
        // Appends each checked name followed by a comma and space, then trims the last two
        // characters; with English and French checked this gives the prefix followed by English,
        // French.
        var label = context.getString(R.string.selected_languages) + " "
        var selectedFound = false
        for (rowData in adapter!!.items) {
            if (rowData.isChecked) {
                label += rowData.text + ", "
                selectedFound = true
            }
        }
        if (!selectedFound) {
            label += context.getString(R.string.none)
        } else {
            label = label.substring(0, label.length - 2)
        }
        selectedLanguages.text = label
    }

    // ListItem
    private class ListItem {
        var text: String = ""
        var description: String = ""
        /**
         * Fixed at -1, so getView always hides the icon.
         */
        val iconResId: Int = -1

        var isChecked: Boolean = false
    }








    // LanguageListAdapter

    private inner class LanguageListAdapter(var items: ArrayList<ListItem>, var selectedPosition: Int) : BaseAdapter() {

        var clickListener: View.OnClickListener? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var cv = convertView

            // The click listener is attached only when a row is inflated; the tag is reset on
            // every bind, so a click on a recycled row acts on the item the row now shows.
            if (cv == null) {
                val inflater = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cv = inflater.inflate(R.layout.multi_choice_list_item, null)
                cv!!.setOnClickListener(itemClickListener)
            }

            val icon = cv.findViewById<ImageView>(R.id.icon)
            val text = cv.findViewById<CheckedTextView>(R.id.value)

            text.text = items[position].text
            text.isChecked = items[position].isChecked

            if (items[position].iconResId != -1) {
                icon.setImageResource(items[position].iconResId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }

            cv.tag = items[position]

            return cv
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        private val itemClickListener = View.OnClickListener {
            onItemClicked(this@LanguageListAdapter, this@SpokenLanguagesEditor, it)
        }

        /**
         * Returns the language codes, not the names, of checked rows in list order.
         */
        fun getCheckedTexts(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in items) {
                if (item.isChecked)
                    result.add(item.description)
            }
            return result
        }
    }

    // LanguageListAdapter methods

    private fun onItemClicked(adapter: LanguageListAdapter, editor: SpokenLanguagesEditor, view: View) {
        val item = view.tag as ListItem

        // If selectedPosition points at another item, that item is unchecked before this one
        // flips; if it points at this item, this one flips and all others are cleared.
        if (adapter.selectedPosition == -1 || (adapter.items[adapter.selectedPosition] != item)) { //it's on another item so just flip this item and don't deselect others
            if (adapter.selectedPosition != -1)
                adapter.items[adapter.selectedPosition].isChecked = false
            item.isChecked = !item.isChecked
        } else
        //if it's the one checked item clicked the deselect others
            for (temp_item in adapter.items) {
                if (temp_item == item) {
                    temp_item.isChecked = !temp_item.isChecked
                } else
                    temp_item.isChecked = false
            }
        // Done is enabled only while at least one language is checked.
        var valid = false
        for (temp_item in adapter.items) {
            if (temp_item.isChecked) {
                valid = true
                break
            }
        }
        editor.fragmentRef.get()?.setDoneMenuEnabled(valid)
        // Updates the label first; the redraw then refreshes every row's checkmark from the flags.
        adapter.clickListener?.onClick(view)

        adapter.notifyDataSetChanged()
    }

}
