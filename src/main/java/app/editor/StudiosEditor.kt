/*
 * Offers a multi-choice list of studio names from the database, sorted alphabetically, plus a
 * field for adding a new studio. A text watcher enables the add button only for non-empty names
 * that no row already uses as a key. Adding inserts the name at the top as a selected row, and
 * tapping a row toggles its selection. Both paths update the fragment's done action. `buildState`
 * joins the selected rows' values into the request title.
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
import java.util.Collections

class StudiosEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.STUDIOS) {
    
    /**
     * Set in `bindView`. The watcher, `onAddClick` and `buildState` all use it with `!!`.
     */
    private var adapter: StudioAdapter? = null
    
    override fun getLayoutId(): Int = R.layout.contribute_studios
    
    override fun bindView(view: View) {
        val addButton = view.findViewById<TextView>(R.id.add_new_studio)
        val newStudioEditText = view.findViewById<EditText>(R.id.new_studio)
        
        // Add text watcher
        newStudioEditText.addTextChangedListener(StudioNameWatcher(addButton, this))
        
        // Set click listener
        addButton.setOnClickListener { onAddClick(newStudioEditText, addButton) }
        
        // Setup list
        val studiosList = view.findViewById<ListView>(R.id.studios_list)
        
        val studios = ArrayList<StudioItem>()
        val studioNames = MovieDatabase.getStudioNames()
        // Sorts the returned list in place, so rows appear in alphabetical order before any new
        // entries are added.
        Collections.sort(studioNames)
        
        for (studioName in studioNames) {
            val studio = StudioItem()
            studio.key = studioName
            // For studios the displayed key and the submitted value are the same name.
            studio.value = studioName
            studio.selected = false
            studios.add(studio)
        }
        
        adapter = StudioAdapter(studios, -1)
        studiosList.adapter = adapter
    }
    
    /**
     * The add button is enabled only through the watcher, so this runs for a non-empty name that
     * no row already has. Typing "Acme" and tapping add puts a checked "Acme" row at position 0
     * and empties the field.
     */
    private fun onAddClick(editText: EditText, addButton: TextView) {
        val newStudioName = editText.text.toString()
        
        val item = StudioItem()
        item.key = newStudioName
        item.value = newStudioName
        item.selected = true
        
        // Position 0 places the new studio above the sorted names. `addItem` also enables done.
        adapter!!.addItem(item, 0)
        
        editText.setText("")
        // Clearing the field fires the watcher's empty case, and the button is also disabled
        // explicitly here with the dimmed color.
        addButton.isEnabled = false
        addButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
    }
    
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        // Includes both studios from the database and newly added ones that are still selected.
        val selectedStudios = adapter!!.getSelectedNames()
        request.title = joinValues(selectedStudios)
        return request
    }
    
    // One row of the studios list
    private class StudioItem {
        var key: String = ""
        var value: String = ""
        /**
         * Stays -1, so `getView` hides the icon for every studio row.
         */
        val iconResId: Int = -1
        var selected: Boolean = false
    }
    
    // Text watcher for validating new studio name
    class StudioNameWatcher(
        private val addButton: TextView,
        private val editor: StudiosEditor
    ) : TextWatcher {
        
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        
        /**
         * This applies three cases. Empty text or an existing key disables the button and dims it
         * with the secondary text color. Any other text enables it with the primary color. The key
         * check is exact and case-sensitive, so "acme" is allowed when "Acme" exists.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else if (editor.adapter!!.containsKey(s.toString())) {
                addButton.isEnabled = false
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_2Color))
            } else {
                addButton.isEnabled = true
                addButton.setTextColor(ThemeUtils.getThemeColor(editor.context, R.attr.text_1Color))
            }
        }
        
        override fun afterTextChanged(s: Editable) {}
    }
    
    // Inner adapter class
    private inner class StudioAdapter(
        items: ArrayList<StudioItem>,
        selectedItem: Int
    ) : BaseAdapter() {
        
        private var items: ArrayList<StudioItem> = ArrayList()
        private var selectedPosition: Int = -1
        private var externalClickListener: View.OnClickListener? = null
        /**
         * One listener is shared by all inflated rows. It identifies the tapped item through the
         * row's tag.
         */
        private val itemClickListener = View.OnClickListener { onItemClick(this, this@StudiosEditor, it) }
        
        init {
            this.items = items
            this.selectedPosition = selectedItem
        }
        
        private fun onItemClick(
            adapter: StudioAdapter,
            editor: StudiosEditor,
            itemView: View
        ) {
            // `getView` sets the tag to the item currently shown, so recycled views map to the
            // right row.
            val item = itemView.tag as StudioItem
            
            if (adapter.selectedPosition != -1 && adapter.items[adapter.selectedPosition] === item) {
                for (currentItem in adapter.items) {
                    if (currentItem === item) {
                        currentItem.selected = !currentItem.selected
                    } else {
                        currentItem.selected = false
                    }
                }
            } else {
                // With `selectedPosition` at -1 from construction, this only flips the tapped row,
                // so several studios can be selected.
                if (adapter.selectedPosition != -1) {
                    adapter.items[adapter.selectedPosition].selected = false
                }
                item.selected = !item.selected
            }
            
            // Done is enabled only while at least one row is selected, including rows added by the
            // user.
            var hasSelection = false
            for (i in adapter.items) {
                if (i.selected) {
                    hasSelection = true
                    break
                }
            }
            editor.fragmentRef.get()?.setDoneMenuEnabled(hasSelection)
            
            adapter.externalClickListener?.onClick(itemView)
            adapter.notifyDataSetChanged()
        }
        
        /**
         * A position of -1 appends to the end, and any other value inserts at that index. The item
         * is always marked selected, so done is enabled unconditionally.
         */
        fun addItem(item: StudioItem, position: Int) {
            item.selected = true
            if (position == -1) {
                items.add(item)
            } else {
                items.add(position, item)
            }
            fragmentRef.get()?.setDoneMenuEnabled(true)
            notifyDataSetChanged()
        }
        
        fun getSelectedNames(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in items) {
                if (item.selected) {
                    result.add(item.value)
                }
            }
            return result
        }
        
        /**
         * Scans every row and compares keys with `String` equality. The watcher uses this to block
         * duplicate names.
         */
        fun containsKey(key: String): Boolean {
            for (item in items) {
                if (item.key == key) {
                    return true
                }
            }
            return false
        }
        
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        
        /**
         * Inflates only when no recycled view exists and attaches the shared click listener once.
         * The text, checkmark, icon visibility and tag are then reset from the model for the given
         * position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater
                view = inflater.inflate(R.layout.multi_choice_list_item, null)
                view.setOnClickListener(itemClickListener)
            }
            
            val icon = view!!.findViewById<ImageView>(R.id.icon)
            val item = view.findViewById<CheckedTextView>(R.id.value)
            item.text = items[position].key
            item.isChecked = items[position].selected
            
            val iconResId = items[position].iconResId
            if (iconResId != -1) {
                icon.setImageResource(iconResId)
                icon.visibility = View.VISIBLE
            } else {
                icon.visibility = View.GONE
            }
            
            view.tag = items[position]
            return view
        }
    }
}
