/*
 * Shows a checkable list of every production company name from MovieDatabase and lets the user add
 * new names, then turns the checked names into a contribution request. bindView wraps each name in
 * an unchecked CompanyItem and hands the list to a CompanyAdapter kept in currentAdapter. The name
 * watcher, the add handler and buildState all read that adapter, so bindView has to run before any
 * of them. Row taps and additions update the checked flags and enable the host fragment's done
 * menu whenever at least one row is checked, and buildState later collects the checked names.
 */
package app.editor

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.database.MovieDatabase
import app.model.MovieField
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

/**
 * Lets the user view a list of selectable production companies, as well as
 * adding new companies to the list.
 */
class ProductionCompaniesEditor
/**
 * Create the editor.
 *
 * @param ctx Context - the context.
 * @param fragmentRef WeakReference - weak reference to the fragment whose done menu this editor updates.
 */
constructor(ctx: Context, fragmentRef: WeakReference<AddMissingDataFieldFragment>) : ContributeEditor(ctx, fragmentRef, MovieField.PRODUCTION_COMPANIES) {
    // Replaced on every bindView call with a fresh adapter whose rows all start unchecked, so a
    // rebind drops any earlier selection or added names.
    private var currentAdapter: CompanyAdapter? = null

    override fun buildState(): AddMissingDataRequest {
        val state = AddMissingDataRequest()
        // Only checked rows count, and their displayName rather than name is used; with nothing
        // checked, joinValues receives an empty list. The joined text is stored in the request's
        // title field.
        state.title = joinValues(currentAdapter!!.selectedValues)
        return state
    }

    override fun bindView(v: View) {
        // views
        val addNewCompany = v.findViewById<TextView>(R.id.add_new_company)
        val newCompany = v.findViewById<EditText>(R.id.new_company)

        // set up listeners
        newCompany.addTextChangedListener(CompanyNameWatcher(addNewCompany, this))
        // The add handler reads the text field as it stands, relying on the watcher to have kept
        // the button disabled for empty or duplicate names.
        addNewCompany.setOnClickListener { v -> onAddClicked(newCompany, this, addNewCompany, v) }

        // build list
        val list = v.findViewById<ListView>(R.id.production_companies_list)
        val items = ArrayList<CompanyItem>()
        // Each name becomes one unchecked row, in the order the database gives; name and
        // displayName start equal, and iconRes stays -1, so no icon is drawn.
        for (n in MovieDatabase.productionCompanyNames) {
            val item = CompanyItem()
            item.name = n
            item.displayName = n
            item.selected = false
            items.add(item)
        }

        // set up adapter
        currentAdapter = CompanyAdapter(items, -1)
        list.adapter = currentAdapter
    }

    override fun getLayoutId(): Int {
            return R.layout.contribute_production_companies
        }

    private class CompanyNameWatcher(private val addButton: TextView, private val editor: ProductionCompaniesEditor) : TextWatcher {

        override fun afterTextChanged(arg0: Editable) {
        }

        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
        }

        /**
         * Runs on every keystroke and enables the add button only for a non-empty name that no row
         * already has. The match is exact and case-sensitive against name: with "Alpha" listed,
         * typing "Alpha" disables the button, while "alpha" or "Alpha " enables it.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.length == 0) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else if (editor.currentAdapter!!.containsValue(s.toString())) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else {
                addButton.isEnabled = true
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_1Color))
            }
        }
    }

    // One list row: name is what is shown and matched for duplicates, displayName is what
    // buildState reports, and an iconRes of -1 means no icon.
    private class CompanyItem {
        var name: String = ""
        var displayName: String = ""
        var iconRes = -1
        var selected: Boolean = false
    }

    private inner class CompanyAdapter
    internal constructor(values: ArrayList<CompanyItem>, selected: Int) : BaseAdapter() {
        private var items: ArrayList<CompanyItem> = ArrayList()
        private var onItemClick: View.OnClickListener? = null
        // Index of a single-choice row; -1 turns off the single-choice branch in onRowClicked.
        private var selectedIndex = -1
        // One listener shared by all rows; the tapped row is identified through the view's tag
        // rather than by its position.
        private val rowClickListener = View.OnClickListener { v -> onRowClicked(this, this@ProductionCompaniesEditor, v) }

        val selectedValues: ArrayList<String>
            get() {
                val selectedValues = ArrayList<String>()
                for (item in items) {
                    if (item.selected) {
                        selectedValues.add(item.displayName)
                    }
                }
                return selectedValues
            }

        init {
            this.items = values
            selectedIndex = selected
        }

        private fun onRowClicked(adapter: CompanyAdapter, editor: ProductionCompaniesEditor, v: View) {
            // getView stores the bound CompanyItem in the tag, so this is the item currently
            // shown, even on a recycled view.
            val item = v.tag as CompanyItem

            // toggle selection
            if (adapter.selectedIndex != -1 && adapter.items[adapter.selectedIndex] == item) {
                for (i in adapter.items) {
                    if (i == item) {
                        i.selected = !i.selected
                    } else {
                        i.selected = false
                    }
                }
            } else {
                if (adapter.selectedIndex != -1) {
                    adapter.items[adapter.selectedIndex].selected = false
                }
                item.selected = !item.selected
            }

            // is anything selected? enable the "done" button...
            var anythingSelected = false
            for (i in adapter.items) {
                if (i.selected) {
                    anythingSelected = true
                    break
                }
            }
            // The fragment is held only weakly; if it has already been collected, the menu update
            // is skipped.
            val fragment = editor.fragmentRef.get()
            if (fragment != null) {
                fragment.setDoneMenuEnabled(anythingSelected)
            }

            // re-evaluate
            if (adapter.onItemClick != null) {
                adapter.onItemClick!!.onClick(v)
            }
            // Redraws the rows so each CheckedTextView matches the updated flags.
            adapter.notifyDataSetChanged()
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

        // New items always arrive checked, so the done menu is enabled unconditionally. An index
        // of -1 appends the item; any other value inserts it there and shifts later rows down.
        fun addItem(item: CompanyItem, index: Int) {
            item.selected = true
            if (index == -1) {
                items.add(item)
            } else {
                items.add(index, item)
            }
            val fragment = this@ProductionCompaniesEditor.fragmentRef.get()
            if (fragment != null) {
                fragment.setDoneMenuEnabled(true)
            }
            notifyDataSetChanged()
        }

        fun containsValue(value: String): Boolean {
            return items.any { it.name == value }
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            // Inflation and listener setup happen only for new views; recycled views keep the
            // shared listener and are just rebound below.
            var view = view
            if (view == null) {
                val inflater = this@ProductionCompaniesEditor.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.multi_choice_list_item, null)
                view.setOnClickListener(rowClickListener)
            }

            // bind
            val icon = view!!.findViewById<ImageView>(R.id.icon)
            val valueView = view.findViewById<CheckedTextView>(R.id.value)
            valueView.setText(items[position].name)
            valueView.isChecked = items[position].selected
            if (items[position].iconRes != -1) {
                icon.setImageResource(items[position].iconRes)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            // The tag is reset on every bind so that a recycled row reports its current item to
            // onRowClicked.
            view.tag = items[position]
            return view
        }
    }

    companion object {

        /**
         * Inserts the typed name at position 0, already checked, so it appears at the top of the
         * list. Clearing the field fires the watcher with empty text, which disables the button as
         * well; the explicit reset below sets that same state.
         */
        private fun onAddClicked(nameField: EditText, editor: ProductionCompaniesEditor, addButton: TextView, v: View) {
            val name = nameField.text.toString()
            val item = CompanyItem()
            item.name = name
            item.displayName = name
            item.selected = true
            editor.currentAdapter!!.addItem(item, 0)
            nameField.setText("")
            addButton.isEnabled = false
            addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
        }
    }
}
