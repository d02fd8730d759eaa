/*
 * Shows the collection as a grid of tiles in a RecyclerView, along with a background image, a
 * placeholder or filter-hint message, a progress bar and a fast scroller. onFinishInflate wires up
 * the child views once. After that, each onCollectionChanged builds a fresh CollectionWallAdapter
 * and layout manager from MovieDatabase.instance.dbListener, releases the old adapter, and then
 * restores the scroll position. selectedTitle and scrollPosition are one-shot: they are set from
 * outside, applied on a posted runnable, and cleared to null. The SyncManager callbacks drive the
 * progress bar; every callback except onLoadingStateChanged hops to the main thread first.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.wall

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import api.request.SyncManager
import api.request.SyncManager.ItemIdsParams
import api.request.SyncManager.ItemSelection
import api.request.SyncManager.ProfileUpdate
import api.request.SyncManager.ProfilesSyncParams
import api.request.SyncManager.SyncDataRequest
import api.request.SyncManager.SyncErrorInfo
import api.request.SyncManager.SyncFailure
import api.request.SyncManager.SyncFinished
import api.request.SyncManager.SyncItemRequest
import api.request.SyncManager.SyncMessage
import api.request.SyncManager.SyncMessageInfo
import api.request.SyncManager.SyncNotice
import api.request.SyncManager.SyncRequest
import api.request.SyncManager.SyncStage
import api.request.SyncManager.SyncStatus
import api.request.SyncManager.SyncSummary

import app.collection.CollectionCallback
import app.collection.CollectionFragment
import app.collection.CollectionView
import app.core.AppSettings
import app.core.DateFormatter
import app.database.MovieDatabase
import app.database.SectionIndex
import app.filter.FilterManager
import app.filter.FilterManager.FilterMode
import app.groups.GroupConfigManager
import app.model.OwnershipStatus
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults

import collectionwall.CollectionWallAdapter
import collectionwall.FabScrollListener

import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView

import app.util.StringUtils

import java.lang.ref.WeakReference

/**
 * Acts as the collection view for the fragment, a sync listener for progress display, and a
 * listener for the fast scroller's handle state.
 */
class CollectionWallView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), CollectionView, SyncManager.SyncListener,
    RecyclerViewFastScroller.HandleStateListener, ViewTreeObserver.OnGlobalLayoutListener {
    private var recyclerView: RecyclerView? = null
    private var fastScroller: RecyclerViewFastScroller? = null
    private var progressBar: ProgressBar? = null
    private var placeholderText: TextView? = null
    private var resetFilterButton: TextView? = null
    private var placeholderContainer: LinearLayout? = null
    private var backgroundImage: ImageView? = null
    private var backgroundContainer: RelativeLayout? = null
    /**
     * Receives item clicks, filter clearing, selection updates and the filter hint text; every
     * call through it is null-safe, so it may be left unset.
     */
    override var callback: CollectionCallback? = null
    private var fabScrollListener: FabScrollListener? = null
    private var floatingButtonsListener: FloatingButtonsGroupView.FabStateListener? = null
    /**
     * Title to scroll to on the next onCollectionChanged; it takes precedence over scrollPosition
     * and is set back to null once applied.
     */
    override var selectedTitle: String? = null
    /**
     * Holds an adapter position (first) and a vertical pixel offset (second).
     * scrollToCurrentPosition consumes it and clears it to null.
     */
    override var scrollPosition: Pair<Int, Int>? = null
    /**
     * One listener instance is handed to every adapter built in onCollectionChanged, so click
     * handling survives adapter rebuilds.
     */
    private val itemListener: TileListener = TileListener()

    fun getFloatingButtonsListener(): FloatingButtonsGroupView.FabStateListener? {
        return this.floatingButtonsListener
    }

    fun setFloatingButtonsListener(listener: FloatingButtonsGroupView.FabStateListener?) {
        this.floatingButtonsListener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar = this.findViewById(R.id.progress_bar)
        backgroundContainer = this.findViewById(R.id.wall_view_background_container)
        backgroundImage = this.findViewById(R.id.wall_view_background)
        placeholderText = this.findViewById(R.id.text_placeholder)
        resetFilterButton = this.findViewById(R.id.reset_filter_button)
        // Underlines the whole reset label, from index 0 to its full length, with no span flags.
        val content = SpannableString(resources.getString(R.string.reset))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        resetFilterButton?.text = content
        resetFilterButton?.setOnClickListener {
            onResetFilterClicked()
        }
        placeholderContainer = this.findViewById(R.id.text_placeholder_container)
        recyclerView = this.findViewById(R.id.recycler_view)
        // Tells the RecyclerView that its own size does not depend on adapter contents, so adapter
        // swaps do not force it to re-measure itself.
        recyclerView?.setHasFixedSize(true)
        fastScroller = this.findViewById(R.id.recycler_view_fast_scroller)
        // Handle drags call back into onEngaged and onReleased, which open and close the floating
        // buttons.
        fastScroller?.setHandleStateListener(this)
        updateBackgroundImage()
        updateBackgroundVisibility()
        // onGlobalLayout removes this listener again, so it fires only for the first layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    /**
     * Runs when the data changes. If dbListener is null, the previous adapter and layout manager
     * stay in place and only scrolling and the placeholder are updated.
     */
    override fun onCollectionChanged() {
        val columns = AppSettings.instance.wallColumnCount
        val index = MovieDatabase.instance.dbListener
        if(index != null){
            val list = recyclerView
            if (list != null) {
                val adapter = CollectionWallAdapter(this, list, index, itemListener)
                adapter.updateDimensions(context)
                // The layout manager is created with the new adapter and the column count read
                // above, before that adapter is attached.
                list.layoutManager = CollectionWallViewLayoutManager(context, adapter, columns)
                val previousAdapter = list.adapter as? CollectionWallAdapter
                // The new adapter is built before the old one is released, so the list never sits
                // without an adapter while it is being replaced.
                previousAdapter?.release()
                list.adapter = adapter
                val ref = WeakReference(list)
                // Removes the previous FAB scroll listener first, so that exactly one stays
                // attached across repeated rebuilds.
                fabScrollListener?.let { list.removeOnScrollListener(it) }
                fabScrollListener = FabScrollListener(context, ref, resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold), getFloatingButtonsListener())
                list.addOnScrollListener(fabScrollListener!!)
            }
        }
        if(selectedTitle != null){
            // Posted so that the scroll happens after the new adapter has been laid out.
            recyclerView?.post {
                val i = indexOfTag(selectedTitle)
                recyclerView?.scrollToPosition(i)
                if(AppSettings.instance.wallColumnCount > 1){
                    // In multi-column walls a second post shifts the list down by half the free
                    // width. For example, a short side of 1080 and a coverWidth of 360 give (1080
                    // - 360) / 2 = 360 px.
                    recyclerView?.post {
                        val q = (MyMoviesApp.screenShortSide - CollectionWallAdapter.coverWidth) / 2.0
                        recyclerView?.scrollBy(0, q.toInt())
                    }
                }
                selectedTitle = null
            }
        }
        else {
            scrollToCurrentPosition()
        }
        updatePlaceholderState()
        // Posted so that the scroll range reflects the new content. Fast scrolling is enabled only
        // when the content is taller than two screens; with a 2000 px screen, a range of 4500
        // enables it and 3800 does not.
        recyclerView?.post {
            val dm = context.resources.displayMetrics
            fastScroller?.isFastScrollEnabled = ((recyclerView?.computeVerticalScrollRange() ?: 0) > dm.heightPixels * 2)
        }
    }

    /**
     * Releases the current adapter when the view is detached from its host.
     */
    override fun onDetach() {
        val adapter = recyclerView?.adapter as? CollectionWallAdapter
        adapter?.release()
    }

    /**
     * Redraws the selection marks on the current adapter, then tells the callback that the
     * selection changed.
     */
    override fun refreshAdapter() {
        val adapter = recyclerView?.adapter as? CollectionWallAdapter
        adapter?.updateSelectionMarks()
        callback?.onSelectionUpdated()
    }

    /**
     * Picks the portrait or landscape background drawable from the orientation reported by
     * DateFormatter.
     */
    private fun updateBackgroundImage() {
        if (DateFormatter.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            backgroundImage?.setImageResource(R.drawable.wall_view_bg_port_4x4)
        } else {
            backgroundImage?.setImageResource(R.drawable.wall_view_bg_land_4x4)
        }
    }

    /**
     * The background shows only in WALL view type, and only when the graphical background setting
     * is on; otherwise it is GONE and takes no space.
     */
    fun updateBackgroundVisibility() {
        if (AppSettings.instance.collectionViewType == CollectionFragment.CollectionViewType.WALL &&
            AppSettings.instance.isWallDisplayGraphicalBackground) {
            backgroundContainer?.visibility = VISIBLE
        } else {
            backgroundContainer?.visibility = GONE
        }
    }

    private fun onResetFilterClicked() {
        callback?.onFilterClear()
    }

    /**
     * Restores a saved position in two posted steps. First it jumps to the item, then, on the next
     * frame, it applies the pixel offset.
     */
    private fun scrollToCurrentPosition() {
        if(scrollPosition != null) {
            recyclerView?.post {
                val scroleOff = scrollPosition?.first ?: 0
                recyclerView?.scrollToPosition(scroleOff)
                recyclerView?.post {
                    // Checked again because scrollPosition may have been cleared between the two
                    // posts.
                    if (scrollPosition != null) {
                        val q = scrollPosition?.second ?: 0
                        recyclerView?.scrollBy(0, q)
                        scrollPosition = null
                    }
                }
            }
        }
        else{
            // With no saved position, a non-empty list is scrolled to position 1 rather than 0.
            val index = MovieDatabase.instance.dbListener
            if(index != null) {
                if (index.titles.size > 0) {
                    recyclerView?.post {
                        recyclerView?.scrollToPosition(1)
                    }
                }
            }
        }
    }

    /**
     * Returns the last visible item and the gap between its bottom and the list's bottom, e.g. a
     * list height of 1800 and an item bottom of 1700 give (pos, 100). It returns null when the
     * first visible item is position 0, or when no view can be found.
     */
    override fun getCurrentScrollPosition(): Pair<Int, Int>? {
            val manager = (recyclerView?.layoutManager as? CollectionWallViewLayoutManager)
            // This is null if the layout manager is not a CollectionWallViewLayoutManager, and in
            // that case the position-0 check is skipped.
            val pos1 = manager?.findFirstVisibleItemPosition()
            if(pos1 != null){
                if(pos1 == 0){
                    return null
                }
            }
            val manager2 = (recyclerView?.layoutManager as? CollectionWallViewLayoutManager)
            val pos2 = manager2?.findLastVisibleItemPosition()
            if (pos2 != null) {
                val rows = recyclerView?.layoutManager?.findViewByPosition(pos2)
                if (rows != null) {
                    val distance = (recyclerView?.height ?: 0) - rows.bottom
                    return Pair(pos2, distance)
                }
            }
            return null
        }

    /**
     * Maps a title to an adapter position. A null tag, a missing index, or no match in grouped
     * mode all give 0.
     */
    private fun indexOfTag(tag: String?) : Int {
        if(tag == null){
            return 0
        }
        val index = MovieDatabase.instance.dbListener
        if (index != null) {
            // In grouped mode it returns the first item whose subtitle contains the tag, searching
            // only when positionsByKey is non-empty.
            if (CollectionWallAdapter.showSeparatorLines) {
                //grouped
                if (index.positionsByKey.size > 0) {
                    for(i in 0 until  index.items.size){
                        val item = index.items[i]
                        if(StringUtils.contains(item.subtitle, tag)){
                            return i
                        }
                    }
                }
            } else {
                //plain
                if (index.titles.size > 0) {
                    // In plain mode this uses indexOf, which yields -1 when the title is absent.
                    return index.titles.indexOf(tag)
                }
            }
        }
        return 0
    }

    /**
     * Chooses one reason for the filter hint, in this order: search term, active filter, selected
     * group, parental controls. If none applies, it returns an empty string.
     */
    private fun buildFilterMessage() : String {
        // The group comes from the "Group2" preference and falls back to the default rental type's
        // sort order.
        val group = AppSettings.instance.preferences.getInt(
            "Group2",
            AppSettings.defaultRentalType.sortOrder)
        val tempGroup = OwnershipStatus.fromSortOrder(group)
        // Build up a descriptive message about the movie showing has been filtered
        var message =
            MovieDatabase.instance.dbListener
                .let {
                    if (!TextUtils.isEmpty(it?.currentSection)) {
                        resources.getString(R.string.your_collection_is_filtered_by_search_term)
                    }
                    else {
                        val currentFilter = FilterManager.instance.getCurrentFilter()
                        if (currentFilter.mode != FilterManager.FilterMode.NO_FILTER) {
                            resources.getString(R.string.your_collection_is_filtered_by_filter)
                        }
                        else {
                            // DUMMY_ALL and DUMMY_OWNED_RENTAL_DIGITAL count as no group
                            // restriction here.
                            if (tempGroup != OwnershipStatus.DUMMY_ALL && tempGroup != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
                                String.format(
                                    resources.getString(R.string.your_collection_is_filtered_by_group),  GroupConfigManager.getConfiguredName(context, tempGroup))
                            }
                            else {
                                // Parental controls are reported only when they are enabled and at
                                // least one orientation flag is true.
                                if (AppSettings.instance.isParentalControlsEnabled == true &&
                                    (AppSettings.instance.isLandscapeAllowed == true || AppSettings.instance.isPortraitAllowed == true)) {
                                    resources.getString(R.string.your_collection_is_filtered_by_parental_control_settings)
                                }
                                else {
                                    ""
                                }
                            }
                        }
                    }
                }

        return message
    }

    /**
     * Lists every active criterion instead of choosing one. Each criterion becomes its own "\n-
     * label 'value'" line, and the lines are substituted into the filtered-collection format
     * string. With favorites and a quick filter active, the text has two such lines.
     */
    private fun buildEmptyMessage() : String {
        val detail = StringBuilder()
        if (AppSettings.instance.isCollectionFavoritesFilterActive == true) {
            detail.append("\n- ")
            detail.append(resources.getString(R.string.favorites))
        }

        // The filter mode is read again for each check, so QUICK_FILTER and FILTER each add at
        // most one line, and NO_FILTER adds none.
        if (FilterManager.instance.getCurrentFilter().mode == FilterMode.QUICK_FILTER) {
            detail.append("\n- ")
            detail.append(resources.getString(R.string.menu_Filter))
            detail.append(" '")
            detail.append(resources.getString(R.string.quick_filter))
            detail.append("'")
        }
        else if (FilterManager.instance.getCurrentFilter().mode == FilterMode.FILTER) {
            detail.append("\n- ")
            detail.append(resources.getString(R.string.menu_Filter))
            detail.append(" '")
            // A filter with an empty title is named by its description instead.
            if (TextUtils.isEmpty(FilterManager.instance.getCurrentFilter().title)) {
                detail.append(FilterManager.instance.getCurrentFilter().description)
            }
            else {
                detail.append(FilterManager.instance.getCurrentFilter().title)
            }
            detail.append("'")
        }

        val group = AppSettings.instance.preferences.getInt("Group2", AppSettings.defaultRentalType.sortOrder)
        val tempGroup = OwnershipStatus.fromSortOrder(group)
        // Unlike buildFilterMessage, this check excludes only DUMMY_ALL, so
        // DUMMY_OWNED_RENTAL_DIGITAL is listed as a group here.
        if (tempGroup != OwnershipStatus.DUMMY_ALL) {
            detail.append("\n- ")
            detail.append(resources.getString(R.string.filter_Group))
            detail.append(" '")
            detail.append(GroupConfigManager.getConfiguredName(context, tempGroup))
            detail.append("'")
        }

        val index = MovieDatabase.instance.dbListener
        if (!TextUtils.isEmpty(index?.currentSection)) {
            detail.append("\n- ")
            detail.append(resources.getString(R.string.search_term))
            detail.append(" '")
            detail.append(MovieDatabase.instance.dbListener?.currentSection ?: "")
            detail.append("'")
        }

        return String.format(resources.getString(R.string.your_collection_is_filtered), detail.toString())
    }

    /**
     * Chooses among four states. With no index, or a grouped index, the sync or no-titles
     * placeholder is shown. With an empty title list, the filter explanation and the reset button
     * are shown. Otherwise the placeholder is hidden and the filter hint may be shown.
     */
    private fun updatePlaceholderState() {
        val index = MovieDatabase.instance.dbListener
        if(index == null) {
            callback?.setFilterHint(false, null)
            placeholderContainer?.visibility = View.VISIBLE
            // The first-sync text appears only while a sync is running and the
            // FIRST_SYNC_PERFORMED preference, read with the given default, is false.
            if (!AppSettings.instance.preferences.getBoolean(PreferenceKey.FIRST_SYNC_PERFORMED.name, SettingsDefaults.debugMode) &&
                SyncManager.instance.status == SyncStatus.SYNCHRONIZING
            ) {
                placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
            } else {
                placeholderText?.text = resources.getString(R.string.no_titles_loaded_on_device)
            }
            resetFilterButton?.visibility = View.GONE
        }
        else{
            val preferences = AppSettings.instance.preferences
            // Whether the hint is shown at all is controlled by the SHOW_ACTIVE_FILTER_HINT
            // setting.
            val display = preferences.getBoolean(SettingKey.SHOW_ACTIVE_FILTER_HINT.name, SettingsDefaults.autoSync)
            if (index.grouped) {
                callback?.setFilterHint(false, null)
                placeholderContainer?.visibility = View.VISIBLE
                if (!AppSettings.instance.preferences.getBoolean(PreferenceKey.FIRST_SYNC_PERFORMED.name, SettingsDefaults.debugMode) &&
                    SyncManager.instance.status == SyncStatus.SYNCHRONIZING
                ) {
                    placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
                } else {
                    placeholderText?.text = resources.getString(R.string.no_titles_loaded_on_device)
                }
                resetFilterButton?.visibility = View.GONE
            }
            else if(index.titles.size == 0){
                callback?.setFilterHint(false, null)
                placeholderContainer?.visibility = View.VISIBLE
                placeholderText?.text = buildEmptyMessage()
                resetFilterButton?.visibility = View.VISIBLE
            }
            else {
                // The hint is shown only when fewer titles are listed than selectedIndex; for
                // example, 40 titles against a selectedIndex of 120 shows it.
                if (display && index.titles.size < index.selectedIndex) {
                    placeholderContainer?.visibility = View.GONE
                    callback?.setFilterHint(true, buildFilterMessage())
                }
                else {
                    callback?.setFilterHint(false, null)
                    placeholderContainer?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sync callbacks may arrive on worker threads, so the progress update runs directly on the
     * main looper and is posted otherwise. Note that the arguments are passed to setProgress as
     * max first.
     */
    override fun onProgress(progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * Enters selection mode if it is not already active and collapses the FAB. It then jumps to
     * position 1 and smooth-scrolls to 0, so the animation covers only one row.
     */
    fun showCustomizationPanel(){
        val current = recyclerView?.adapter as? CollectionWallAdapter
        if(current != null && !current.selectionMode){
            (recyclerView?.adapter as? CollectionWallAdapter)?.startSelection()
        }
        if(fabScrollListener != null){
            fabScrollListener!!.collapse(true)
        }
        recyclerView?.post(object: Runnable {
            override fun run() {
                recyclerView?.layoutManager?.scrollToPosition(1)
                recyclerView?.post(ScrollToFirstRunnable(this@CollectionWallView))
            }
        })
    }

    /**
     * Holds the view it was posted from and starts a ScrollToFirstScroller targeting position 0 on
     * that view's layout manager.
     */
    private class ScrollToFirstRunnable(private val view: CollectionWallView) : Runnable {
        override fun run() {
            val context = view.context
            val ss = ScrollToFirstScroller(context)
            ss.targetPosition = 0
            view.recyclerView?.layoutManager?.startSmoothScroll(ss)
        }
    }

    /**
     * The message is ignored; only the counts update the bar.
     */
    override fun onMessage2(message: String?, progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * Operation completion hides the bar, posting to the main thread when needed.
     */
    override fun onOperationFinished(result: SyncFailure, params: SyncItemRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * Unlike the other sync callbacks, this one changes visibility without posting, so it has to
     * be called on the main thread.
     */
    override fun onLoadingStateChanged() {
        if (SyncManager.instance.isBusy) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.INVISIBLE
        }
    }

    /**
     * A finished data sync hides the bar, on the main thread.
     */
    override fun onDataSynced(result: SyncFinished, params: SyncDataRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * Resets the bar to an empty 0-of-1 state and makes it visible; the start-type callbacks use
     * this when no real counts are available yet.
     */
    private fun updateProgressIndicator() {
        progressBar?.setMax(1)
        progressBar?.setProgress(0)
        if(progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space, so hiding it does not shift the surrounding views.
     */
    private fun hideProgressBar() {
        progressBar?.visibility = View.INVISIBLE
    }

    /**
     * A selection change shows an empty progress bar, on the main thread.
     */
    override fun onSelectionChanged(params: ItemSelection) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * Besides resetting the bar, this refreshes the placeholder, since a first-sync notice can
     * change which text applies.
     */
    override fun onDetailUpdated(params: SyncNotice) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
            updatePlaceholderState()
        } else {
            this.post {
                updateProgressIndicator()
                updatePlaceholderState()
            }
        }
    }

    /**
     * A started request shows an empty progress bar, on the main thread.
     */
    override fun onRequestStarted(params: SyncRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * Count changes update the bar with real values, on the main thread.
     */
    override fun onCountsChanged(progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * An ID change shows an empty progress bar, on the main thread.
     */
    override fun onIdsChanged(params: ItemIdsParams) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * A data request shows an empty progress bar, on the main thread.
     */
    override fun onDataRequested(params: SyncDataRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * A profile change shows an empty progress bar, on the main thread.
     */
    override fun onProfilesChanged(params: ProfilesSyncParams) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * A collection result hides the bar, on the main thread.
     */
    override fun onCollectionResult(result: SyncSummary, params: SyncRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    override fun restoreState(bundle: Bundle?) { }

    override fun saveState(bundle: Bundle) { }

    /**
     * Runs once: the listener removes itself on the first global layout.
     */
    override fun onGlobalLayout() {
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    /**
     * Updates max before progress, and sets visibility only when it is not already VISIBLE.
     */
    private fun setProgress(max: Int, progress: Int) {
        progressBar?.setMax(max)
        progressBar?.setProgress(progress)
        if(progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Shared click handler for tiles. It identifies each tile by its String tag.
     */
    inner class TileListener : View.OnClickListener, View.OnLongClickListener {
        override fun onClick(v: View) {
            // A tag that is not a String, or an empty one, means the click is ignored.
            val name = if (v.tag is String) v.tag as String else ""
            if (!TextUtils.isEmpty(name)) {
                callback?.onItemClicked(name)
            }
        }

        /**
         * Toggles the item's state as one unit. A favorite becomes non-favorite, hidden and
         * unwatched; anything else becomes favorite, not hidden and watched.
         */
        override fun onLongClick(v: View): Boolean {
            val name = if (v.tag is String) v.tag as String else ""
            val index = MovieDatabase.instance.dbListener
            if (index != null) {
                if (index.itemStates.containsKey(name)) {
                    val state = index.itemStates[name]!!
                    if (state.isFavorite == true) {
                        state.isFavorite = false
                        state.isHidden = true
                        state.isWatched = false
                    }
                    else {
                        state.isFavorite = true
                        state.isHidden = false
                        state.isWatched = true
                    }

                }
                else {
                    // An item with no entry yet gets a new state built from these fixed arguments
                    // and stored under its name.
                    val state = SectionIndex.ItemState(name, true, true, false)
                    index.itemStates[name] = state
                }
            }

            // Redraws selection marks and notifies the callback; returning true consumes the long
            // press, so no click follows it.
            refreshAdapter()
            return true
        }

    }

    /**
     * Added-item counts update the bar, on the main thread.
     */
    override fun onItemsAdded(progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * A status result hides the bar, on the main thread.
     */
    override fun onStatusResult(params: SyncMessage, p1: SyncNotice) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * Preparation shows an empty progress bar, on the main thread.
     */
    override fun onPreparing(params: SyncItemRequest) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            updateProgressIndicator()
        } else {
            this.post {
                updateProgressIndicator()
            }
        }
    }

    /**
     * An item result hides the bar, on the main thread.
     */
    override fun onItemResult(result: SyncErrorInfo, params: ItemSelection) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * A profiles result hides the bar, on the main thread.
     */
    override fun onProfilesResult(result: ProfileUpdate, params: ProfilesSyncParams) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * An items result hides the bar, on the main thread.
     */
    override fun onItemsResult(result: SyncMessageInfo, params: ItemIdsParams) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            hideProgressBar()
        } else {
            this.post {
                hideProgressBar()
            }
        }
    }

    /**
     * Counted-item totals update the bar, on the main thread.
     */
    override fun onItemsCounted(progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * Called when the fast scroller handle is let go; it closes the floating buttons.
     */
    override fun onReleased() {
        getFloatingButtonsListener()?.onClosed()
    }

    /**
     * Per-item sync counts update the bar, on the main thread.
     */
    override fun onItemSynced(progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }

    /**
     * Called when the fast scroller handle is grabbed; it opens the floating buttons.
     */
    override fun onEngaged() {
        getFloatingButtonsListener()?.onOpened()
    }

    /**
     * The stage itself is not shown; only its progress and max reach the bar.
     */
    override fun onStageProgress(stage: SyncStage, progress: Int, max: Int) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(max, progress)
        } else {
            this.post {
                setProgress(max, progress)
            }
        }
    }
}
