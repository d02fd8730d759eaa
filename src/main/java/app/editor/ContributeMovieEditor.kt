/*
 * Lets the user build an ordered list of movies for a missing-data contribution, shown in a
 * drag-sortable list with thumbnails, and turns that list into an AddMissingDataRequest. bindView
 * creates the adapter and wires up the add, remove-all and drag handlers. Every change to the list
 * goes through the adapter and then refreshState, which enables the remove-all button and the
 * fragment's done menu only while the list has movies. A movie picked on the search screen comes
 * back through the companion's pendingMovieId and pendingMovie and is merged in onRestoreState.
 * Thumbnails load on a background thread that getView feeds through a queue and that stopLoading
 * ends.
 */
package app.editor

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mobeta.android.dslv.DragSortListView
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import app.search.IntentKeys as BundleKeys
import app.model.MovieField
import app.model.MovieItem
import app.core.CoverImageUtils
import app.core.SignalLatch
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.util.FragmentRouter
import app.util.ThemeUtils
import com.mobeta.android.dslv.DragSortController as DragSortTouchHandler
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

class ContributeMovieEditor(context: Context, fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>) :
    ContributeEditor(context, fragmentWeakRef, MovieField.MOVIES) {

    /**
     * These three stay null until bindView runs, so code that uses adapter with !! (buildState,
     * onItemMoved) needs bindView to have run first.
     */
    private var adapter: MovieListAdapter? = null
    private var movieList: DragSortListView? = null
    private var removeAllButton: Button? = null

    /**
     * Confirming calls onExitConfirmed, which asks the fragment to open the main activity. The
     * negative button has a null listener, so it only closes the dialog and leaves the list as it
     * is.
     */
    private fun showExitDialog() {
        val dialog = AlertDialog.Builder(this.context).apply {
            setTitle(R.string.movies)
            setMessage(R.string.dialog_message_warning_loose_movies_if_exist)
            setPositiveButton(R.string.exit_anyway) { dialog, which -> this@ContributeMovieEditor.onExitConfirmed(dialog, which) }
            setNegativeButton(R.string.cancel_exit, null)
        }.create()

        dialog.show()
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        fragmentRef.get()?.openMainActivityPending()
    }

    /**
     * Called after every add, insert, remove and clear, so the button and the done menu always
     * match whether the list is empty.
     */
    private fun refreshState() {
        val movieList = adapter?.movies
        setRemoveAllEnabled(movieList?.size ?: 0 > 0)
        fragmentRef.get()?.setDoneMenuEnabled(adapter?.movies?.size ?: 0 > 0)
    }

    /**
     * Reads isEnabled back rather than using value, so when the button is still null the condition
     * falls to false and both color calls do nothing.
     */
    fun setRemoveAllEnabled(value: Boolean) {
        removeAllButton?.isEnabled = value
        if (removeAllButton?.isEnabled ?: false) {
            removeAllButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        } else {
            removeAllButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_7Color))
        }
    }

    /**
     * title gets the XML form of the list and tags get the same server ids in list order, so
     * reordering by drag changes both.
     */
    override fun buildState(): AddMissingDataRequest {
        val request = AddMissingDataRequest().apply {
            title = buildMoviesXml()
            tags.addAll(adapter!!.movies.map { it.idOnServer })
        }
        return request
    }

    /**
     * Concatenates one empty Movie element per entry. For ids "a" then "b" it returns <Movie
     * ID="a"/><Movie ID="b"/>, and a missing or empty list gives "".
     */
    private fun buildMoviesXml(): String {
        var xml = ""
        if (adapter?.movies == null || adapter?.movies?.size == 0) return xml

        adapter?.movies?.forEach {
            xml = "$xml<Movie ID=\"${it.idOnServer}\"/>"
        }
        return xml
    }

    /**
     * Runs only while the fragment is attached to an activity. If the activity has a pending
     * search-movie screen, it takes the pending bundle and stores its movie id in the shared
     * companion field. onRestoreState later uses that id.
     */
    override fun onStart() {
        with(fragmentRef.get()) {
            if (this?.activity == null) return

            with(this?.activity) {
                if (this is MainBaseActivity && this.hasPendingFragment(FragmentRouter.Screen.SEARCH_MOVIE)) {
                    val intent = (fragmentRef.get()?.activity as? MainBaseActivity)?.takePendingBundle()
                    pendingMovieId = intent?.getString(BundleKeys.SearchExtra.MovieItemId.name)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.contribute_movie
    }

    /**
     * Enables the drag controller on the view with id drag_handle, and the drop listener reorders
     * the adapter's data. Remove-all starts disabled until a movie is added.
     */
    override fun bindView(rootView: View) {
        adapter = MovieListAdapter()
        movieList = rootView.findViewById<View>(R.id.movies_list) as DragSortListView
        removeAllButton = rootView.findViewById(R.id.remove_all_button)
        setRemoveAllEnabled(false);
        removeAllButton?.setOnClickListener { onRemoveAllClicked(it) }
        (rootView.findViewById<View>(R.id.add_button) as Button).setOnClickListener { onAddClicked(it) }

        movieList?.apply {
            setAdapter(adapter)
            val handler = DragSortTouchHandler(this)
            handler.setDragHandleId(R.id.drag_handle)
            setFloatViewManager(handler)
            setOnTouchListener(handler)
            isDragEnabled = true
            setDropListener { from, to ->
                this@ContributeMovieEditor.onItemMoved(
                    from,
                    to
                )
            }
        }
    }

    /**
     * With at least one movie it shows the exit warning and returns true. With an empty or unbound
     * list it returns false and shows nothing.
     */
    override fun isOptional(): Boolean {
        if (adapter != null && adapter!!.movies.size > 0) {
            showExitDialog()
            return true
        }
        return false
    }

    /**
     * Stores the movies as an array under "movies" whenever the adapter exists, even when it is
     * empty, so onRestoreState always finds the key after a save. Thumbnails are not saved and are
     * fetched again from getView.
     */
    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
        adapter?.movies?.let {
            state.putSerializable("movies", it.toTypedArray())
        }
    }

    /**
     * The pending movie is merged only inside this branch, so a bundle without "movies" leaves
     * pendingMovieId and pendingMovie untouched. A movie whose idOnServer is already listed is not
     * added twice, and both companion fields are cleared once the adapter exists.
     */
    override fun onRestoreState(state: Bundle) {
        super.onRestoreState(state)
        if (state.containsKey("movies")) {
            val movies = state.getSerializable("movies") as Array<MovieItem>
            movies.forEach { adapter?.addMovie(it) }
            if (!TextUtils.isEmpty(pendingMovieId)) {
                adapter?.let {
                    if (!it.movies.any { it.idOnServer == pendingMovieId }) {
                        it.addMovie(pendingMovie!!)
                    }
                    pendingMovie = null
                    pendingMovieId = null
                }
            }
            refreshState()
        }
    }

    override fun hasUnsavedChanges(): Boolean {
        return (adapter?.movies?.size ?: 0) > 0;
    }

    /**
     * Ends the thumbnail thread of the current adapter, and that thread then recycles every bitmap
     * it cached.
     */
    override fun onResumed() {
        adapter?.stopLoading()
    }

    /**
     * Clears the backing list directly instead of going through removeMovie, so refreshState is
     * called once here. Cached thumbnails stay in the map.
     */
    private fun onRemoveAllClicked(view: View) {
        adapter?.movies?.clear()
        adapter?.notifyDataSetChanged()
        refreshState()
    }

    private fun onAddClicked(view: View) {
        openMovieSearch()
    }

    private fun openMovieSearch() {
        fragmentRef.get()?.activity?.let {
            (it as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.SEARCH_MOVIE)
        }
    }

    /**
     * Removes the moved item and then inserts it at to. With [A, B, C], from 0 and to 2, removing
     * gives [B, C] and inserting gives [B, C, A]. Each of the two steps refreshes state and
     * redraws the list.
     */
    private fun onItemMoved(from: Int, to: Int) {
        if (from == to) return
        val movie = adapter!!.getItem(from) as MovieItem
        adapter!!.removeMovie(movie);
        adapter!!.insertMovie(movie, to);
    }

    /**
     * loading starts true and is set to false by the loader thread once it has handled the movie.
     * The bitmap stays null when the movie has no versions.
     */
    private inner class MovieThumbnail (val movie: MovieItem) {
        var thumbnail: Bitmap? = null
        var loading = true
        var imageUrl: String? = null
    }

    private inner class MovieListAdapter :
        BaseAdapter() {
        val movies: ArrayList<MovieItem> = ArrayList()
        /**
         * Keyed by idOnServer and shared between the UI thread and the loader thread, so every
         * access is made inside synchronized(thumbnails).
         */
        val thumbnails: HashMap<String, MovieThumbnail> = HashMap()
        private val pendingLoads = LinkedList<MovieItem>()
        private val loader = SignalLatch(true)
        private var stopped = false

        private val itemClickListener = View.OnClickListener {
            val position = (it.tag as Int)
            if (movies.size > position) {
                val item = movies[position]
            }
        }

        init {
            startThumbnailLoader()
        }

        private fun startThumbnailLoader() {
            Thread { loadThumbnails() }.start()
        }

        // Background loop: waits for queued movies, loads their thumbnails and refreshes the list
        private fun loadThumbnails() {
            // The wait is followed by a poll under the pendingLoads lock. An empty queue resets
            // the latch inside the same lock that getView and stopLoading hold when they signal,
            // so a signal cannot fall between the empty poll and the reset.
            while (true) {
                try {
                    loader.await()
                } catch (e: InterruptedException) {
                }
                if (stopped) {
                    break
                }

                val movie = synchronized(pendingLoads) {
                    val polled = pendingLoads.poll()
                    if (polled == null && !stopped) {
                        loader.reset()
                    }
                    polled
                }

                if (movie == null) {
                    continue
                }

                // A movie queued again after its entry is stored finds loading false here and
                // skips the download.
                val thumbnail = synchronized(thumbnails) { thumbnails[movie.idOnServer] } ?: MovieThumbnail(movie)
                if (thumbnail.loading) {
                    if (thumbnail.thumbnail == null) {
                        // Only the first version is used. On hdpi and denser screens the big
                        // thumbnail is preferred and the small one is the fallback; on other
                        // screens the order is reversed.
                        if (movie.versions.size > 0)  {
                            val imageUrl: String?
                            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                imageUrl = movie.versions[0].bigThumbFile ?: movie.versions[0].thumbFile;
                            } else {
                                imageUrl = movie.versions[0].thumbFile ?: movie.versions[0].bigThumbFile;
                            }
                            thumbnail.thumbnail = CoverImageUtils.downloadAndCrop(imageUrl, false, 0, 0);
                        }
                    }
                    thumbnail.imageUrl = movie.idOnServer
                }
                thumbnail.loading = false

                // The entry is stored only if no other entry exists for that id, so the first
                // stored thumbnail for a movie is kept.
                synchronized(thumbnails) {
                    if (!thumbnails.containsKey(movie.idOnServer)) {
                        thumbnails[movie.idOnServer] = thumbnail
                    }
                }

                if (stopped) {
                    break
                }

                if (fragmentRef.get() == null || fragmentRef.get()?.activity == null) continue
                // The redraw runs on the UI thread and calls getView again, which now finds the
                // entry with loading false and shows the bitmap.
                fragmentRef.get()?.activity?.runOnUiThread { notifyIfLoaded(movie) }
            }
            stopped = false

            // Reached only after stopped breaks the loop, so bitmaps are recycled once the loader
            // has finished with them. getView checks isRecycled before showing a bitmap.
            synchronized(thumbnails) {
                for (e in thumbnails.entries) {
                    val b = e.value.thumbnail
                    if (b != null && !b.isRecycled) {
                        b.recycle()
                    }
                }
            }
        }

        private fun notifyIfLoaded(loadedMovie: MovieItem?) {
            if (loadedMovie != null) {
                notifyDataSetChanged()
            }
        }

        fun addMovie(toBeAdded: MovieItem) {
            movies.add(toBeAdded)
            refreshState()
            notifyDataSetChanged()

        }

        fun insertMovie(toBeAdded: MovieItem, at: Int) {
            movies.add(at,toBeAdded)
            refreshState()
            notifyDataSetChanged()
        }

        fun removeMovie(toBeRemoved: MovieItem) {
            movies.remove(toBeRemoved)
            refreshState()
            notifyDataSetChanged()
        }

        /**
         * An item with no cache entry, or with an entry still loading, shows the empty placeholder
         * and is queued again with a signal. This means each redraw of an unloaded row adds
         * another queue entry.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = context!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.movie_drag_sort_list_item, null)
            }

            val item = movies[position]

            convertView!!.findViewById<TextView>(R.id.title).text = item.sortTitle
            convertView.findViewById<View>(R.id.delete_button).tag = item
            convertView.findViewById<View>(R.id.delete_button).setOnClickListener { onDeleteClicked(it) }

            // Year -1 or 1900 shows an empty label; for example 1999 shows "1999".
            val productionYear = if (item.productionYear != -1 && item.productionYear != 1900) item.productionYear.toString() else ""
            convertView.findViewById<TextView>(R.id.details_above_title).text = productionYear

            val thumbnail = synchronized(thumbnails) { thumbnails[item.idOnServer] }

            if (thumbnail == null) {
                convertView.findViewById<ImageView>(R.id.thumb).visibility = View.GONE
                convertView.findViewById<ImageView>(R.id.empty_thumb).visibility = View.VISIBLE
                synchronized(pendingLoads) {
                    pendingLoads.add(item)
                    loader.signal()
                }
            } else {
                if (thumbnail.loading) { // Show empty thumbnail until loaded
                    convertView.findViewById<ImageView>(R.id.thumb).visibility = View.GONE
                    convertView.findViewById<ImageView>(R.id.empty_thumb).visibility = View.VISIBLE
                    synchronized(pendingLoads) {
                        pendingLoads.add(item)
                        loader.signal()
                    }
                } else {
                    if (thumbnail.thumbnail != null && !thumbnail.thumbnail!!.isRecycled) {
                        convertView.findViewById<ImageView>(R.id.thumb).visibility = View.VISIBLE
                        convertView.findViewById<ImageView>(R.id.thumb)
                            .setImageBitmap(thumbnail.thumbnail)
                        convertView.findViewById<ImageView>(R.id.empty_thumb).visibility =
                            View.GONE
                    } else {
                        convertView.findViewById<ImageView>(R.id.thumb).visibility = View.GONE
                        convertView.findViewById<ImageView>(R.id.empty_thumb).visibility = View.VISIBLE
                    }
                }
            }
            return convertView
        }

        /**
         * Sets stopped under the queue lock and signals, so the loader wakes up, sees the flag and
         * leaves its loop.
         */
        fun stopLoading() {
            synchronized(pendingLoads) {
                stopped = true;
                loader.signal()
            }
        }

        private fun onDeleteClicked(view: View) {
            removeMovie(view.tag as MovieItem  )
        }

        override fun getCount(): Int {
            return movies.size
        }

        override fun getItem(position: Int): Any {
            return movies[position]
        }

        /**
         * The id is just the position, so after a reorder an id refers to whichever movie is now
         * at that position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    companion object {
        /**
         * Companion fields are shared by every editor instance. They carry the search screen's
         * choice across until onRestoreState consumes them.
         */
        private var pendingMovieId: String? = null
        private var pendingMovie: MovieItem? = null

        fun setPendingMovie(value: MovieItem?) {
            pendingMovie = value
        }
    }
}
