/*
 * A fragment for editing a list of WatchedEvent entries. The list comes from the fragment
 * arguments in onCreate, is shown through a WatchedEventsAdapter, and is then edited in that
 * adapter's own list. Users can add a "watched by me" entry for today, open the add screen, or
 * delete an entry after confirming. onPause copies the adapter list back into watchedEvents, so a
 * recreated view shows the edits. When Done is pressed, the list goes back through resultBundle.
 * Entries made on the add screen are picked up in onResume from the activity's pending bundle.
 */
package app.watchedevents

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.core.DateFormatter
import app.core.MediaUtils
import app.model.WatchedEvent
import app.util.BaseFragment
import app.util.ErrorDialog
import app.util.FragmentRouter
import app.util.Validator
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.watchedevents.WatchedEventsEditorLayoutManager

class WatchedEventsEditorFragment : BaseFragment(), Validator {
    enum class WatchedEventsArgKey { CalroLia }
    enum class ResultKey { Cancelled, ResultCalroLia }

    /**
     * Stays null until bindViews runs in onCreateView, and getRecyclerView returns it, so every
     * adapter lookup before then gives null.
     */
    private var list: RecyclerView? = null
    private var loadingBar: ProgressBar? = null
    /**
     * Set from the arguments in onCreate and overwritten in onPause with the adapter's current
     * list. If no adapter exists at that point, it becomes null.
     */
    private var watchedEvents: ArrayList<WatchedEvent>? = null
    /**
     * Null until Done is pressed or getExtraArgs is called.
     */
    private var resultBundle: Bundle? = null

    /**
     * Cancelled is set to false before the pop, so getExtraArgs finds a non-null bundle and does
     * not mark the result as cancelled. If there is no adapter, the stored list value is null.
     */
    private fun finishWithResult() {
        resultBundle = Bundle()
        val adapter = (getRecyclerView()?.adapter as? WatchedEventsAdapter)
        resultBundle!!.putSerializable(ResultKey.ResultCalroLia.name, adapter?.watchedEvents)
        resultBundle!!.putBoolean(ResultKey.Cancelled.name, false)
        (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
    }

    /**
     * The pending bundle is taken only when the activity reports a pending ADD_WATCHED_EVENT
     * screen. A duplicate (same name and dateTimestamp) is rejected with an error dialog instead
     * of being added.
     */
    private fun handleAddResult() {
        val baseActivity = (activity as? MainBaseActivity) ?: return
        if(!baseActivity.hasPendingFragment(FragmentRouter.Screen.ADD_WATCHED_EVENT)) return
        val state = baseActivity.takePendingBundle() ?: return
        val watchedEvent = state.getSerializable(AddWatchedEventFragment.ExtraKey.WatchedEvent.name) as WatchedEvent
        if(isNotDuplicate(watchedEvent)) {
            (getRecyclerView()?.adapter as? WatchedEventsAdapter)?.let {
                it.watchedEvents?.add(watchedEvent)
                it.notifyDataSetChanged()
            }
        }
        else {
            ErrorDialog(getActivity(), getString(R.string.already_have_watch_event), getString(R.string.my_movies))
        }
    }

    override fun getTitleResId(): Int {
        return R.string.watched_events
    }

    /**
     * When Done was never pressed, this builds the default result, Cancelled = true, once and then
     * returns the same bundle on later calls.
     */
    override fun getExtraArgs(): Bundle? {
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return resultBundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The arguments must be loaded before onCreateView, because that method shows the list
        // straight from watchedEvents.
        loadArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parentView = inflater.inflate(R.layout.watched_events_editor_fragment, container, false)
        bindViews(parentView)
        // When no list was passed in, showList is skipped and the loading bar stays visible.
        watchedEvents?.let { showList(it) }
        return parentView
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so an event made on the add screen is merged in when this fragment
        // comes back to the front.
        handleAddResult()
    }

    override fun onPause() {
        super.onPause()
        watchedEvents = (getRecyclerView()?.adapter as? WatchedEventsAdapter)?.watchedEvents
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (getActivity() == null) return
        // The menu is cleared first so that Done is the only item, whatever the activity added.
        menu.clear()
        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setOnMenuItemClickListener { menuItem -> onMenuDoneClicked(menuItem) }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun requestAddEvent() {
        (getActivity() as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.ADD_WATCHED_EVENT)
    }

    private fun onAddWatchedByMeClicked(view: View) {
        addWatchedByMe()
    }

    private fun onAddClicked(view: View) {
        requestAddEvent()
    }

    /**
     * The loop does not break, so the last entry whose compareTo returns 0 is the one chosen for
     * removal. The dialog is cancelled whether or not a match was found.
     */
    private fun onDeleteConfirmed(watchedEvent: WatchedEvent, dialog: DialogInterface, id: Int) {
        val adapter = (getRecyclerView()?.adapter as? WatchedEventsAdapter)
        adapter?.let {
            val foundEvent = adapter.watchedEvents?.let {
                var found: WatchedEvent? = null
                for(dbEvent: WatchedEvent in it) {
                    if(dbEvent.compareTo(watchedEvent) == 0) {
                        found = dbEvent
                    }
                }
                found
            }
            foundEvent?.let {
                (getRecyclerView()?.adapter as? WatchedEventsAdapter)?.let{
                    it.watchedEvents?.remove(foundEvent)
                    it.notifyDataSetChanged()
                }
            }
        }
        dialog.cancel()
    }

    private fun cancelDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }

    private fun confirmDelete(view: View) {
        // The row's tag is expected to hold the WatchedEvent it displays.
        val watchedEvent = view.tag as WatchedEvent
        val msg: String
        // The message depends on the fields. With how and name both empty, it is the "watched by
        // me" text. With only how empty, it is "name (date)". Otherwise, for example name "Home"
        // and how "DVD", it is "Home (DVD <formatted date>)".
        if(TextUtils.isEmpty(watchedEvent.how)) {
            msg = if(TextUtils.isEmpty(watchedEvent.name)) {
                getString(R.string.watched_by_me)
            }
            else {
                watchedEvent.name +" (" + DateFormatter.formatDate(watchedEvent.dateTimestamp) + ")"
            }
        }
        else {
            msg = watchedEvent.name + " (" + watchedEvent.how + " " + DateFormatter.formatDate(watchedEvent.dateTimestamp) + ")"
        }
        AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_title)
                .setMessage(msg)
                .setPositiveButton(R.string.delete_title) { dialog, id -> onDeleteConfirmed(watchedEvent, dialog, id) }
                .setNegativeButton(getString(R.string.cancel)) { dialog, id -> cancelDialog(dialog, id)}
                .show()
    }

    private fun onMenuDoneClicked(item: MenuItem) : Boolean {
        finishWithResult()
        return true
    }

    private fun onItemClicked(view: View) {
        confirmDelete(view)
    }

    /**
     * Show the list if the data is loaded.
     */
    private fun showList(events: ArrayList<WatchedEvent>) {
        // The list is null until bindViews has run, and then nothing is shown.
        val l = list ?: return
        // bindViews sets list and loadingBar together, so loadingBar is non-null here.
        loadingBar!!.visibility = View.GONE
        l.visibility = View.VISIBLE
        // The three lambdas send the adapter's "watched by me", add and row clicks to this
        // fragment.
        val mAdapter = WatchedEventsAdapter(events, { onAddWatchedByMeClicked(it) }, { onAddClicked(it) }, { onItemClicked(it) })
        l.adapter = mAdapter
        // set the layout manager for placing items
        l.layoutManager = WatchedEventsEditorLayoutManager(context, 1)
        // set layout animation
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        l.layoutAnimation = controller
    }

    private fun bindViews(parentView: View) {
        list = parentView.findViewById<View>(R.id.list) as RecyclerView
        loadingBar = parentView.findViewById<View>(R.id.loading_placeholder) as ProgressBar
    }

    /**
     * Two entries count as duplicates when both name and dateTimestamp match. If there is no
     * adapter list yet, this returns false, so both add paths are blocked until the list is shown.
     */
    private fun isNotDuplicate(watchEvent: WatchedEvent) : Boolean {
        val list = (getRecyclerView()?.adapter as? WatchedEventsAdapter)?.watchedEvents
        list?.let {
            for(dbEvent: WatchedEvent in it) {
                if(dbEvent.name == watchEvent.name &&
                        dbEvent.dateTimestamp == watchEvent.dateTimestamp) {
                    return false
                }
            }
            return true
        }
        return false
    }

    private fun addWatchedByMe() {
        val recyclerView = getRecyclerView()
        val adapter = recyclerView?.adapter as? WatchedEventsAdapter
        val watchedByMe = getString(R.string.watched_by_me)
        // The timestamp is the start of today, so a second tap on the same day gives an equal name
        // and timestamp, which is caught as a duplicate.
        val watchedEvent = WatchedEvent(dateTimestamp = MediaUtils.instance.getStartOfToday(), name = watchedByMe)
        if(isNotDuplicate(watchedEvent)) {
            adapter?.let {
                it.watchedEvents?.add(watchedEvent)
                it.notifyDataSetChanged()
            }
        }
        else {
            ErrorDialog(getActivity(), getString(R.string.already_have_watch_event), getString(R.string.my_movies))
        }
    }

    private fun loadArguments() {
        // The serialized value is cast without checking its element type. A missing key gives a
        // null list.
        @Suppress("UNCHECKED_CAST")
        watchedEvents = arguments?.getSerializable(WatchedEventsArgKey.CalroLia.name) as ArrayList<WatchedEvent>?
    }

    fun getRecyclerView(): RecyclerView? {
        return list
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.WATCHED_EVENTS_EDITOR
    }

    /**
     * Always returns false.
     */
    override fun validate(): Boolean {
        return false
    }
}
