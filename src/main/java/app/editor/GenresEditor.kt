/*
 * Shows a multi-choice list of genres built from the database's genre names and tracks which rows
 * are selected. Each tap toggles a row's selected flag in the adapter, enables or disables the
 * fragment's done action, and then rebuilds a summary line through the external click listener.
 * `buildState` collects the selected rows' values and joins them into the request title. The list
 * and summary display each item's key, while the request carries its value.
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
import app.database.MovieDatabase
import app.model.MovieField
import dk.alvelor.mymovies3forandroidfree.R
import java.lang.ref.WeakReference

class GenresEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, MovieField.GENRES) {
    
    /**
     * Assigned in `bindView`. `updateSelectedGenres` and `buildState` dereference it with `!!`, so
     * both must run after `bindView`.
     */
    private var adapter: GenreAdapter? = null
    
    override fun getLayoutId(): Int = R.layout.contribute_genres
    
    override fun bindView(view: View) {
        val selectedGenresTextView = view.findViewById<TextView>(R.id.selected_genres)
        // Every item starts unselected, so the summary opens with the "none" text.
        selectedGenresTextView.text = context.getString(R.string.selected_genres) + " " + context.getString(R.string.none)
        
        val genresList = view.findViewById<ListView>(R.id.genres_list)
        
        val genres = ArrayList<GenreItem>()
        val allGenres = MovieDatabase.getGenreNamesByResource(context)
        // Each entry's key becomes the row's displayed text, and its value is what `buildState`
        // sends.
        for ((key, value) in allGenres) {
            val genre = GenreItem()
            genre.key = key
            genre.value = value
            genre.selected = false
            genres.add(genre)
        }
        
        adapter = GenreAdapter(genres, -1).apply {
            // The adapter calls this listener after toggling the tapped item, so the summary is
            // rebuilt from the new selection state.
            setExternalClickListener(View.OnClickListener { updateSelectedGenres(selectedGenresTextView, it) })
        }
        genresList.adapter = adapter
    }
    
    /**
     * Rebuilds the summary from scratch on each tap by scanning all items in list order. With
     * "Drama" and "Comedy" selected in that order, it builds the prefix plus "Drama, Comedy, " and
     * then trims it to end in "Comedy".
     */
    private fun updateSelectedGenres(selectedGenres: TextView, selectedView: View) {
        var genresText = context.getString(R.string.selected_genres) + " "
        var hasSelection = false
        
        for (item in adapter!!.getItems()) {
            if (item.selected) {
                genresText += item.key + ", "
                hasSelection = true
            }
        }
        
        if (!hasSelection) {
            genresText += context.getString(R.string.none)
        } else {
            // Removes the trailing ", " left by the last appended key. This runs only when at
            // least one key was appended.
            genresText = genresText.substring(0, genresText.length - 2)
        }
        
        selectedGenres.text = genresText
    }
    
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest()
        // Uses the selected items' values, not the keys shown on screen.
        val genres = adapter!!.getSelectedNames()
        request.title = joinValues(genres)
        return request
    }
    
    /**
     * One row of the genre list. `iconResId` is fixed at -1, so `getView` always hides the row
     * icon.
     */
    private class GenreItem {
        var key: String = ""
        var value: String = ""
        val iconResId: Int = -1
        var selected: Boolean = false
    }
    
    // Inner adapter class
    private inner class GenreAdapter(
        items: ArrayList<GenreItem>,
        selectedItem: Int
    ) : BaseAdapter() {
        
        private var items: ArrayList<GenreItem> = ArrayList()
        private var selectedPosition: Int = -1
        private var externalClickListener: View.OnClickListener? = null
        /**
         * A single listener is shared by every inflated row view. The row's tag tells it which
         * item was tapped.
         */
        private val itemClickListener = View.OnClickListener { onItemClick(this, this@GenresEditor, it) }
        
        init {
            this.items = items
            this.selectedPosition = selectedItem
        }
        
        private fun onItemClick(
            adapter: GenreAdapter,
            editor: GenresEditor,
            itemView: View
        ) {
            // The tag is reset in each `getView` call, so a recycled view resolves to the item it
            // currently shows.
            val item = itemView.tag as GenreItem
            
            if (adapter.selectedPosition != -1 && adapter.items[adapter.selectedPosition] === item) {
                for (currentItem in adapter.items) {
                    if (currentItem === item) {
                        currentItem.selected = !currentItem.selected
                    } else {
                        currentItem.selected = false
                    }
                }
            } else {
                // With the -1 passed at construction, this branch only flips the tapped item. The
                // other rows keep their state, so several genres can be selected at once.
                if (adapter.selectedPosition != -1) {
                    adapter.items[adapter.selectedPosition].selected = false
                }
                item.selected = !item.selected
            }
            
            // Done stays enabled only while at least one genre is selected. For example, unticking
            // the last selected row disables it.
            var hasSelection = false
            for (i in adapter.items) {
                if (i.selected) {
                    hasSelection = true
                    break
                }
            }
            editor.fragmentRef.get()?.setDoneMenuEnabled(hasSelection)
            
            adapter.externalClickListener?.onClick(itemView)
            // Redraws the rows so each checkmark matches the updated selected flags.
            adapter.notifyDataSetChanged()
        }
        
        fun getItems(): ArrayList<GenreItem> = items
        
        fun getSelectedNames(): ArrayList<String> {
            val result = ArrayList<String>()
            for (item in items) {
                if (item.selected) {
                    result.add(item.value)
                }
            }
            return result
        }
        
        fun setExternalClickListener(clickListener: View.OnClickListener?) {
            this.externalClickListener = clickListener
        }
        
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        
        /**
         * Inflates a row only when no recycled view is offered. The click listener is attached
         * once, at inflation, and is reused with the view.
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
            // The checked state is always set from the model, because a recycled view may still
            // show the state of its previous row.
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
