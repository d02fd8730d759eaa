/*
 * Shows the collection as a ListView inside a RelativeLayout, reads its rows and per-title flags
 * from the shared MovieDatabase.dbListener, and reports taps, long presses and filter resets
 * through a CollectionCallback. onFinishInflate must run first, because it finds the child views
 * that every other method uses through nullable fields. onCollectionChanged builds a fresh adapter
 * with the stored listMode, wires click and scroll listeners, applies a pending selection or saved
 * scroll offset, and refreshes the empty placeholder. The SyncListener callbacks mirror sync
 * progress in a ProgressBar: each runs its work on the main thread, directly or posted, and most
 * route to a reset, range-setting or hide helper.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.list

import ui.collection.list.CollectionListViewAdapter
import ui.collection.list.CollectionListViewAdapter.ViewMode
import collectionwall.FabScrollListener
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.collection.CollectionCallback
import app.collection.CollectionView
import app.core.AppSettings
import app.core.CoverLoader
import app.database.SectionIndex.ItemState
import app.database.MovieDatabase
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import app.filter.FilterManager
import app.filter.FilterManager.FilterMode
import app.groups.GroupConfigManager
import app.model.OwnershipStatus
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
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
import api.request.SyncManager.SyncListener
import api.request.SyncManager.SyncMessage
import api.request.SyncManager.SyncMessageInfo
import api.request.SyncManager.SyncNotice
import api.request.SyncManager.SyncRequest
import api.request.SyncManager.SyncStage
import api.request.SyncManager.SyncStatus
import api.request.SyncManager.SyncSummary
import app.util.ThemeUtils

/**
 * Acts both as the collection view the callback drives and as a listener that SyncManager
 * notifies, so its methods can be called from the UI thread and from other threads.
 */
class CollectionListView : RelativeLayout, CollectionView, SyncListener {
    private var listView: ListView? = null
    private var progressBar: ProgressBar? = null
    private var placeholderText: TextView? = null
    private var placeholderContainer: LinearLayout? = null
    private var resetFilterButton: TextView? = null

    /**
     * Passed to a FabScrollListener only when onCollectionChanged builds one, so it must be set
     * before that call; a later change reaches only the next listener.
     */
    var floatingButtonsGroup: FloatingButtonsGroupView.FabStateListener? = null

    override var callback: CollectionCallback? = null
    /**
     * Title to scroll to on the next onCollectionChanged; it is cleared once applied.
     */
    override var selectedTitle: String? = null

    private val itemClickHandler = ItemClickHandler()
    /**
     * Holds a (first visible row, pixel offset) pair in the same form getCurrentScrollPosition
     * returns; scheduleRestore consumes it.
     */
    override var scrollPosition: Pair<Int, Int>? = null

    /**
     * Read only when onCollectionChanged creates an adapter, so changing it has no effect on the
     * adapter already shown.
     */
    private var listMode = ViewMode.SMALL


    /**
     * Only the inflation constructor exists, so the view is meant to come from a layout with the
     * child ids looked up in onFinishInflate.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Restores in two posted steps: setSelection first, then scrollListBy once that row has been
     * laid out. For example, (12, 40) puts row 12 at the top and then scrolls 40 px further.
     * scrollPosition is cleared only after both steps, so a saved position is applied once.
     */
    private fun scheduleRestore() {
        if (scrollPosition != null) {
            listView?.post {
                listView?.setSelection(scrollPosition?.first ?: 0)
                listView?.post {
                    listView?.scrollListBy(scrollPosition?.second ?: 0)
                    scrollPosition = null
                }
            }
        }
    }

    /**
     * Sets progress to 0 but keeps the current max, so a bar last set to 50 of 200 shows empty
     * against the same 200 until the next range update.
     */
    private fun updateProgress() {
        progressBar?.progress = 0
        if (progressBar?.visibility != VISIBLE) {
            progressBar?.visibility = VISIBLE
        }
    }

    /**
     * Chooses between the empty-list placeholder and the filter hint; every branch sets the
     * container visibility, and all but one clear the callback's hint.
     */
    private fun updateEmptyState() {
        val preferences = AppSettings.getInstance().preferences
        // This flag gates only the filter-hint branch; the placeholder branches ignore it.
        val showHint = preferences.getBoolean(
            SettingKey.SHOW_ACTIVE_FILTER_HINT.name,
            SettingsDefaults.autoSync
        )

        val dbListener = MovieDatabase.dbListener
        // With no database listener nothing can be listed, so the placeholder shows without the
        // reset button; the first-sync text is used only while a sync is running and no first sync
        // is recorded.
        if (dbListener == null) {
            callback?.setFilterHint(false, null)
            placeholderContainer?.visibility = VISIBLE
            if (!AppSettings.getInstance().preferences.getBoolean(
                    PreferenceKey.FIRST_SYNC_PERFORMED.name,
                    SettingsDefaults.debugMode
                )
                && SyncManager.status == SyncStatus.SYNCHRONIZING
            ) {
                placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
            } else {
                placeholderText?.text = resources.getString(R.string.no_titles_loaded_on_device)
            }
            resetFilterButton?.visibility = GONE
        } else {
            // A grouped listener shows the same placeholder as a missing one, with the same choice
            // of text.
            if (dbListener.grouped) {
                callback?.setFilterHint(false, null)
                placeholderContainer?.visibility = VISIBLE
                if (!AppSettings.getInstance().preferences.getBoolean(
                        PreferenceKey.FIRST_SYNC_PERFORMED.name,
                        SettingsDefaults.debugMode
                    )
                    && SyncManager.status == SyncStatus.SYNCHRONIZING
                ) {
                    placeholderText?.text = resources.getString(R.string.first_sync_placeholder_v2)
                } else {
                    placeholderText?.text = resources.getString(R.string.no_titles_loaded_on_device)
                }
                resetFilterButton?.visibility = GONE
            } else if (dbListener.titles.size == 0) {
                callback?.setFilterHint(false, null)
                placeholderContainer?.visibility = VISIBLE
                placeholderText?.text = buildEmptyMessage()
                resetFilterButton?.visibility = VISIBLE
            } else if (showHint && dbListener.titles.size < dbListener.selectedIndex) {
                placeholderContainer?.visibility = GONE
                callback?.setFilterHint(true, buildFilterMessage())
            } else {
                callback?.setFilterHint(false, null)
                placeholderContainer?.visibility = GONE
            }
        }
    }

    /**
     * Max is set before progress so the new progress is clamped against the new range; with total
     * 200 and count 50 the bar shows a quarter.
     */
    private fun setProgressRange(maximum: Int, progress: Int) {
        progressBar?.max = maximum
        progressBar?.progress = progress
        if (progressBar?.visibility != VISIBLE) {
            progressBar?.visibility = VISIBLE
        }
    }

    override fun onOperationFinished(result: SyncFailure, params: SyncItemRequest) {
        // Views may only be changed on the main thread, so calls from a sync thread are posted to
        // the view's queue instead of run in place; the same check wraps each callback below.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onStageProgress(stage: SyncStage, count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Note the argument order: total becomes the max and count the progress.
            setProgressRange(total, count)
        } else {
            post { setProgressRange(total, count) }
        }
    }

    override fun onItemSynced(count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressRange(total, count)
        } else {
            post { setProgressRange(total, count) }
        }
    }

    override fun onDetailUpdated(params: SyncNotice) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Also re-evaluates the empty state, since the placeholder text depends on
            // SyncManager.status.
            updateProgress()
            updateEmptyState()
        } else {
            post {
                updateProgress()
                updateEmptyState()
            }
        }
    }

    override fun onPreparing(params: SyncItemRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onStatusResult(result: SyncMessage, params: SyncNotice) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onCountsChanged(count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressRange(total, count)
        } else {
            post { setProgressRange(total, count) }
        }
    }

    override fun onProfilesChanged(params: ProfilesSyncParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onItemResult(result: SyncErrorInfo, params: ItemSelection) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onRequestStarted(params: SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onDataSynced(result: SyncFinished, params: SyncDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onBusy() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyBusy()
        } else {
            post { applyBusy() }
        }
    }

    /**
     * Reads SyncManager.isBusy when it runs, which for a posted call is later than the callback
     * itself, so it shows the state at that moment.
     */
    private fun applyBusy() {
        if (SyncManager.isBusy) {
            progressBar?.visibility = VISIBLE
        } else {
            progressBar?.visibility = INVISIBLE
        }
    }

    override fun onCollectionResult(result: SyncSummary, params: SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onIdsChanged(params: ItemIdsParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onProgress(count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressRange(total, count)
        } else {
            post { setProgressRange(total, count) }
        }
    }

    override fun onMessage2(message: String?, count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressRange(total, count)
        } else {
            post { setProgressRange(total, count) }
        }
    }

    override fun onProfilesResult(result: ProfileUpdate, params: ProfilesSyncParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    override fun onSelectionChanged(params: ItemSelection) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onItemsCounted(current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // These two callbacks pass (current, max), so the order is swapped to fit
            // setProgressRange(maximum, progress).
            setProgressRange(max, current)
        } else {
            post { setProgressRange(max, current) }
        }
    }

    override fun onDataRequested(params: SyncDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress()
        } else {
            post { updateProgress() }
        }
    }

    override fun onItemsAdded(current: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressRange(max, current)
        } else {
            post { setProgressRange(max, current) }
        }
    }

    override fun onItemsResult(result: SyncMessageInfo, params: ItemIdsParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post { hideProgress() }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not shift
     * when progress ends.
     */
    private fun hideProgress() {
        progressBar?.visibility = INVISIBLE
    }

    /**
     * The view only forwards the reset; reloading the list after the filter is cleared is left to
     * the callback.
     */
    private fun requestReset() {
        callback?.onFilterClear()
    }

    /**
     * Returns one reason, checked in order: search term, filter, group, parental controls; the
     * first match wins and an empty string means none applied.
     */
    private fun buildFilterMessage(): String {
        val group = AppSettings.getInstance().preferences.getInt(
            "Group2",
            AppSettings.defaultRentalType.sortOrder
        )
        // The saved group is a sort order stored under "Group2", mapped back to an
        // OwnershipStatus.
        val config =
            OwnershipStatus.fromSortOrder(group)

        if (!TextUtils.isEmpty(MovieDatabase.dbListener?.currentSection)) {
            return resources.getString(R.string.your_collection_is_filtered_by_search_term)
        } else if (FilterManager.getInstance()
                .getCurrentFilter().mode != FilterMode.NO_FILTER
        ) {
            return resources.getString(R.string.your_collection_is_filtered_by_filter)
        } else if (config != OwnershipStatus.DUMMY_ALL && config != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
            return String.format(
                resources.getString(R.string.your_collection_is_filtered_by_group),
                GroupConfigManager.getConfiguredName(
                    context,
                    config
                )
            )
        } else if (AppSettings.getInstance().isParentalControlsEnabled
            && (AppSettings.getInstance().isLandscapeAllowed
                    || AppSettings.getInstance().isPortraitAllowed)
        ) {
            return resources.getString(R.string.your_collection_is_filtered_by_parental_control_settings)
        }
        return ""
    }

    /**
     * Unlike buildFilterMessage, this lists every active restriction, one "\n- " line each; with
     * favorites on, a quick filter and a group, the message gets three lines.
     */
    private fun buildEmptyMessage(): String {
        val sb = StringBuilder()
        if (AppSettings.getInstance().isCollectionFavoritesFilterActive) {
            sb.append("\n- ")
            sb.append(resources.getString(R.string.favorites))
        }
        if (FilterManager.getInstance()
                .getCurrentFilter().mode == FilterMode.QUICK_FILTER
        ) {
            sb.append("\n- ")
            sb.append(resources.getString(R.string.menu_Filter))
            sb.append(" '")
            sb.append(resources.getString(R.string.quick_filter))
            sb.append("'")
        } else if (FilterManager.getInstance()
                .getCurrentFilter().mode == FilterMode.FILTER
        ) {
            sb.append("\n- ")
            sb.append(resources.getString(R.string.menu_Filter))
            sb.append(" '")
            // A filter without a title is named by its description instead.
            if (TextUtils.isEmpty(FilterManager.getInstance().getCurrentFilter().title)) {
                sb.append(FilterManager.getInstance().getCurrentFilter().description)
            } else {
                sb.append(FilterManager.getInstance().getCurrentFilter().title)
            }
            sb.append("'")
        }
        val group = AppSettings.getInstance().preferences.getInt(
            "Group2",
            AppSettings.defaultRentalType.sortOrder
        )
        val config =
            OwnershipStatus.fromSortOrder(group)
        // Only DUMMY_ALL is treated as unrestricted here, so DUMMY_OWNED_RENTAL_DIGITAL is listed
        // as a group.
        if (config != OwnershipStatus.DUMMY_ALL) {
            sb.append("\n- ")
            sb.append(resources.getString(R.string.filter_Group))
            sb.append(" '")
            sb.append(GroupConfigManager.getConfiguredName(context, config))
            sb.append("'")
        }
        val dbListener = MovieDatabase.dbListener
        if (!TextUtils.isEmpty(dbListener?.currentSection)) {
            sb.append("\n- ")
            sb.append(resources.getString(R.string.search_term))
            sb.append(" '")
            sb.append(dbListener?.currentSection ?: "")
            sb.append("'")
        }
        return String.format(resources.getString(R.string.your_collection_is_filtered), sb.toString())
    }

    /**
     * Returns 0 for a null title, a missing listener or an empty list; otherwise it returns
     * titles.indexOf, which is -1 when the title is absent.
     */
    private fun indexOfItem(item: String?): Int {
        if (item == null) {
            return 0
        }

        var index = 0
        val dbListener = MovieDatabase.dbListener
        if (dbListener != null && dbListener.titles.size > 0) {
            index = dbListener.titles.indexOf(item)
        }
        return index
    }

    /**
     * Example: if row 3 is first visible and its top sits 15 px above the list, this returns (3,
     * 15); an empty list gives (0, 0) because getChildAt returns null.
     */
    override fun getCurrentScrollPosition(): Pair<Int, Int>? = Pair(
            listView?.firstVisiblePosition ?: 0,
            Math.abs(listView?.getChildAt(0)?.top ?: 0)
        )

    override fun onCollectionChanged() {
        val dbListener = MovieDatabase.dbListener
        if (dbListener != null) {
            // A new adapter is built on every call, so the current listMode and genre names are
            // picked up each time.
            val adapter = CollectionListViewAdapter(
                context, dbListener, listMode,
                MovieDatabase.getGenreNames(context)
            )
            listView?.adapter = adapter
            // Regaining or losing focus re-runs the cover callback sequence on this adapter.
            listView?.onFocusChangeListener =
                OnFocusChangeListener { view, hasFocus ->
                    refreshAdapter(adapter)
                }

            // The threshold is read as a pixel offset from the dimension resource.
            val threshold = resources.getDimensionPixelOffset(R.dimen.fab_scroll_threshold)
            val scrollListener = FabScrollListener(adapter, threshold, floatingButtonsGroup)
            listView?.setOnScrollListener(scrollListener)

            refreshAdapter(adapter)
        }

        // Click handling and list styling are applied even when there is no listener and so no
        // adapter.
        listView?.onItemClickListener = itemClickHandler
        listView?.onItemLongClickListener = itemClickHandler

        listView?.dividerHeight = 0
        listView?.setSelector(android.R.color.transparent)
        listView?.cacheColorHint = Color.TRANSPARENT
        listView?.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.backgroundColor))

        // A pending selectedTitle takes precedence over a saved scroll position. It is posted so the
        // new adapter's rows exist first, and cleared so it is applied once.
        if (selectedTitle != null) {
            listView?.post {
                listView?.setSelection(indexOfItem(selectedTitle))
                selectedTitle = null
            }
        } else {
            scheduleRestore()
        }

        updateEmptyState()
    }

    /**
     * Drives the adapter through its CoverLoader.CoverCallback methods in the order start, finish,
     * error.
     */
    private fun refreshAdapter(adapter: CoverLoader.CoverCallback) {
        adapter.onStart()
        adapter.onFinish()
        adapter.onError()
    }

    /**
     * Only a CollectionListViewAdapter gets updateAnimations, but the callback is told of the
     * selection update in every case.
     */
    override fun refreshAdapter() {
        val adapter = listView?.adapter
        if (adapter is CollectionListViewAdapter) {
            adapter.updateAnimations()
        }
        callback?.onSelectionUpdated()
    }

    /**
     * Bundle state is not used; scroll restoring goes through scrollPosition and
     * getCurrentScrollPosition instead.
     */
    override fun restoreState(bundle: Bundle?) {}
    override fun onDetach() {}
    override fun saveState(bundle: Bundle) {}

    /**
     * Handles both taps and long presses; each list row is a Cursor, and a title is identified by
     * _id, or by local_id when is_local is "1".
     */
    inner class ItemClickHandler : AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        override fun onItemClick(
            adapterView: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            val cursor =
                adapterView.getItemAtPosition(position) as Cursor
            val columnIndex = cursor.getColumnIndex("_id")
            val columnIsLocal = cursor.getColumnIndex("is_local")
            val columnLocalId = cursor.getColumnIndex("local_id")
            // Titles stored only on the device are identified by their local id.
            val id_ = if ("1" == cursor.getString(columnIsLocal)) cursor.getString(columnLocalId) else cursor.getString(
                columnIndex
            )

            // The callback receives the chosen id string, not the list position.
            callback?.onItemClicked(id_)
        }

        override fun onItemLongClick(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ): Boolean {
            val cursor =
                parent.getItemAtPosition(position) as Cursor
            val columnIndex = cursor.getColumnIndex("_id")
            val columnIsLocal = cursor.getColumnIndex("is_local")
            val columnLocalId = cursor.getColumnIndex("local_id")
            // Same id choice as onItemClick.
            val itemId = if ("1" == cursor.getString(columnIsLocal)) {
                cursor.getString(columnLocalId)
            } else {
                cursor.getString(columnIndex)
            }

            // (Re)Set favorite flags.
            val dbListener = MovieDatabase.dbListener
            if (dbListener != null) {
                val itemStates = dbListener.itemStates
                // A known id toggles: a favorite becomes not favorite, hidden and not watched, and
                // any other state becomes favorite, not hidden and watched; a key mapped to null
                // is left unchanged.
                if (itemStates.containsKey(itemId)) {
                    val itemState = itemStates[itemId]
                    if (itemState != null && itemState.isFavorite) {
                        itemState.isFavorite = false
                        itemState.isHidden = true
                        itemState.isWatched = false
                    } else {
                        itemState?.isFavorite = true
                        itemState?.isHidden = false
                        itemState?.isWatched = true
                    }
                } else {
                    // An id seen for the first time gets a new ItemState built with the flags
                    // (true, true, false).
                    itemStates[itemId] = ItemState(itemId, true, true, false)
                }
            }

            // Refreshes the adapter so the changed flags are shown, then notifies the callback.
            refreshAdapter()
            // Returning true consumes the long press, so no click follows it.
            return true
        }
    }

    /**
     * Only stores the mode; it is applied when onCollectionChanged next builds an adapter.
     */
    fun setListMode(listMode: ViewMode) {
        this.listMode = listMode
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        listView = findViewById<ListView>(R.id.list)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        placeholderText = findViewById<TextView>(R.id.text_placeholder)
        resetFilterButton = findViewById<TextView>(R.id.reset_filter_button)
        // The underline span covers the whole reset label, from 0 to its length.
        val content = SpannableString(resources.getString(R.string.reset))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        resetFilterButton?.text = content
        resetFilterButton?.setOnClickListener { requestReset() }
        placeholderContainer = findViewById<LinearLayout>(R.id.text_placeholder_container)
    }
}
