/*
 * Shows the discs linked to a collection item in a list, using the child item ids and data source
 * given in the fragment arguments. onCreate reads the arguments. onCreateView binds the list and
 * its two placeholders, then starts a DiscLoadTask on the thread pool that holds this fragment
 * only through a weak reference. showDiscs and showEmptyState switch which of the three views is
 * visible. Tapping a disc opens the multi-item details screen for it with the same data source,
 * and onDestroy stops the current adapter.
 */
package app.ui.connecteddiscs

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.itemdetails.ItemDetailsFragment
import app.model.DataSource
import app.model.Disc
import app.model.MediaType2
import app.util.BaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.connecteddiscs.ConnectedDiscsLayoutManager
import discs.DiscLoadTask
import java.lang.ref.WeakReference

class ConnectedDiscsFragment : BaseFragment() {
    
    var recyclerView: RecyclerView? = null
    get() = field
        private set(value) {
            field = value
        }
    
    var loadingPlaceholder: ProgressBar? = null
    get() = field
        private set(value) {
            field = value
        }
    
    var emptyPlaceholder: TextView? = null
    get() = field
        private set(value) {
            field = value
        }
    
    private var loadTask: DiscLoadTask? = null
    
    private var childrenItemIds: ArrayList<String> =
        ArrayList()
    private var source: DataSource =
        DataSource.UNDEFINED
    
    /**
     * The enum constant names serve as the argument Bundle keys, so callers must use
     * ArgumentKey.X.name when building the arguments.
     */
    enum class ArgumentKey {
        ChildrenItemIds, Source
    }
    
    private fun readArguments() {
        // Falls back to an empty list when the argument is missing or is not an ArrayList, so the
        // load task always gets a non-null list.
        childrenItemIds =
            arguments?.getSerializable(ArgumentKey.ChildrenItemIds.name) as? ArrayList<String>
                ?: java.util.ArrayList()
        source = arguments?.getSerializable(ArgumentKey.Source.name) as DataSource
    }
    
    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.CONNECTED_DISCS
    }
    
    override fun getTitleResId(): Int {
        return R.string.connected_items
    }
    
    /**
     * Clears every menu item, so this screen shows no option actions; setHasOptionsMenu(true) in
     * onCreate makes this callback run.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.connected_discs_fragment, container, false)
        bindViews(view)
        
        // The loadTask field outlives the view, so a recreated view does not start a second load;
        // clearing it through setLoadTask(null) lets the next onCreateView load again.
        if (loadTask == null) {
            loadTask = DiscLoadTask(
                WeakReference(this),
                childrenItemIds,
                source
            )
            loadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        return view
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Stops the adapter so its work ends along with the fragment.
        val adapter: ConnectedDiscsAdapter? = recyclerView?.adapter as? ConnectedDiscsAdapter
        adapter?.stop()
    }
    
    private fun openDisc(view: View) {
        if (activity == null) {
            return
        }
        // The clicked view's tag must hold a Disc, or this cast throws.
        val disc: Disc = view.tag as Disc
        val args: Bundle = Bundle()
        // The disc's server id becomes the initial item, and the list's own source goes along so
        // details load from the same place.
        args.putString("InitialItemId", disc.idOnServer)
        args.putSerializable(
            "InitialItemCollectionType",
            MediaType2.DISC
        )
        args.putSerializable(
            ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
            source
        )
        (activity as MainBaseActivity).showFragmentWithArgs(
            FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
            args
        )
    }
    
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.connected_discs_list)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
    }
    
    // region Data
    fun showDiscs(discs: ArrayList<Disc>) {
        try {
            // Stops the old adapter before replacing it, so a repeat call does not leave the
            // previous adapter running.
            val currentAdapter: ConnectedDiscsAdapter? = recyclerView?.adapter as? ConnectedDiscsAdapter
            currentAdapter?.stop()
            recyclerView?.adapter =
                ConnectedDiscsAdapter(
                    WeakReference(
                        this
                    ), discs,
                    source,
                    View.OnClickListener { v -> openDisc(v) })
            if (recyclerView !== null) {
                val adapter = recyclerView!!.adapter as ConnectedDiscsAdapter
                // The listener holds the adapter only by weak reference, so it does not keep the
                // adapter alive.
                val scrollListener: DiscsScrollListener =
                    DiscsScrollListener(WeakReference(adapter))
                recyclerView!!.addOnScrollListener(scrollListener)
            }
            
            recyclerView?.layoutManager =
                ConnectedDiscsLayoutManager(this.context, 1)
            // Sets the fall-down animation for the list's children.
            recyclerView?.layoutAnimation =
                AnimationUtils.loadLayoutAnimation(this.context, R.anim.layout_animation_fall_down)
            recyclerView?.visibility = View.VISIBLE
            // Hides both placeholders so only the list shows. Any exception in this block is
            // caught and ignored, and the placeholders then stay as they were.
            loadingPlaceholder?.visibility = View.GONE
            emptyPlaceholder?.visibility = View.GONE
        } catch (ex: Exception) {
        
        }
    }
    // endregion
    
    fun showEmptyState() {
        // Hides the list and the loading spinner and shows the empty message instead.
        recyclerView?.visibility = View.GONE
        loadingPlaceholder?.visibility = View.GONE
        emptyPlaceholder?.visibility = View.VISIBLE
    }
    
    fun setLoadTask(loadTask: DiscLoadTask?) {
        this.loadTask = loadTask
    }
}
