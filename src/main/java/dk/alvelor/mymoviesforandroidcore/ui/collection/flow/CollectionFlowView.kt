/*
 * Shows the movie collection as a horizontally scrolling flow of rows, with plus and minus buttons
 * that change the stored row count, a hint panel when a filter is active, and a progress bar that
 * follows sync events. onFinishInflate looks up the child views by id and must run before anything
 * else uses them. onCollectionChanged and each row-count change rebuild the adapter from
 * MovieDatabase.dbListener sections and attach scroll and click listeners. Sync callbacks may
 * arrive on any thread, so each one either updates the progress bar at once on the main thread or
 * posts the update to this view's queue.
 */
package dk.alvelor.mymoviesforandroidcore.ui.collection.flow

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.collection.CollectionCallback
import app.collection.CollectionView
import app.core.AppSettings
import app.core.AppSettings.SETTINGS_DEFAULT_VALUE_InfoMessageCollectionFilteredWasDismissed
import app.model.CoverInfo.CoverSize
import app.database.MovieDatabase
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView
import dk.alvelor.mymoviesforandroidcore.ui.common.InfoPanelView
import app.filter.FilterManager
import ui.scroll.ScrollListener
import app.settings.SettingKey
import app.settings.SettingsDefaults
import api.request.SyncManager
import app.util.ErrorDialog
import app.util.ThemeUtils

class CollectionFlowView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), SyncManager.SyncListener, CollectionView {
    /**
     * Stays null until onFinishInflate finds the view, so every use goes through a safe call.
     */
    private var itemsListView: HorizontalListView? = null
    private var configuringButtonsPanel: RelativeLayout? = null
    private var minusButton: Button? = null
    private var plusButton:Button? = null
    private var filterInfoPanel: InfoPanelView? = null
    /**
     * One instance is reused across every adapter rebuild, so clicks keep going to the current
     * callback.
     */
    private val itemClickListener = ItemClickListener()
    override var callback: CollectionCallback? = null
    override var selectedTitle: String? = null
    /**
     * Only the first component is read, by scheduleScroll; nothing in this class ever assigns it.
     */
    override var scrollPosition: Pair<Int, Int>? = null
    private var progressBar:ProgressBar? = null
    /**
     * Receives onClosed whenever notifyFloatingButtonsChanged is called.
     */
    var floatingButtonsListener: FloatingButtonsGroupView.FabStateListener? = null

    /**
     * A missing id leaves the matching field null, and later code then silently skips that view.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        itemsListView = this.findViewById(R.id.items_flow_list_view) as HorizontalListView?
        configuringButtonsPanel = this.findViewById(R.id.configuring_buttons_panel) as RelativeLayout?
        minusButton = this.findViewById(R.id.minus_button) as Button?
        minusButton?.setOnClickListener { v ->  decrementRowCount()}
        // Both buttons route to methods that persist the row count and then refresh their own
        // enabled state.
        plusButton = this.findViewById(R.id.plus_button) as Button?
        plusButton?.setOnClickListener { v -> incrementRowCount() }
        // The button states are set here from the stored row count, before any collection has been
        // shown.
        filterInfoPanel = this.findViewById(R.id.filter_info_message) as InfoPanelView?
        progressBar = this.findViewById(R.id.progress_bar) as ProgressBar?
        updateRowCountButtons()
    }

    /**
     * Hides the hint when no filter is active or the user has dismissed it before; otherwise it
     * fills in the texts and shows it.
     */
    private fun updateFilterInfo() {
        if (FilterManager.getInstance().getCurrentFilter().mode === FilterManager.FilterMode.NO_FILTER) {
            filterInfoPanel?.visibility= (View.GONE)
        } else if (AppSettings.getInstance().preferences.getBoolean("InfoMessageCollectionFilteredWasDismissed", SETTINGS_DEFAULT_VALUE_InfoMessageCollectionFilteredWasDismissed)) {
            filterInfoPanel?.visibility= (View.GONE)
        } else {
            filterInfoPanel?.setHintText(resources.getString(R.string.info_message_collection_is_filtered))
            filterInfoPanel?.visibility = (View.VISIBLE)
            filterInfoPanel?.setButtonText(resources.getString(R.string.close))
            // Closing both hides the panel at once and records the dismissal, so the next
            // updateFilterInfo call takes the branch above.
            filterInfoPanel?.setHintButtonClickListener {
                filterInfoPanel?.visibility = (View.GONE)
                AppSettings.getInstance().preferences.edit().putBoolean("InfoMessageCollectionFilteredWasDismissed", true).apply()
            }
        }
    }

    override fun saveState(bundle: Bundle) {
    }

    override fun restoreState(bundle: Bundle?) {}

    /**
     * The second value is always 0; if the list view is missing, the first value falls back to 0.
     */
    override fun getCurrentScrollPosition(): Pair<Int, Int>? {
        return Pair(itemsListView?.scrollPosition ?: 0, 0)
    }

    /**
     * Rebuilt on every collection change. The !! means MovieDatabase.dbListener must already be
     * set, or this throws.
     */
    override fun onCollectionChanged() {
        val collectionViewAdapter = CollectionFlowViewAdapter(context, MovieDatabase.dbListener!!.sections)
        itemsListView?.setAdapter(collectionViewAdapter)
        // The scroll listener is only attached when the configuring panel exists, and it gets the
        // same adapter just set.
        this.configuringButtonsPanel?.let { itemsListView?.setScrollListener(ScrollListener(collectionViewAdapter, it)) }
        itemsListView?.setListener(itemClickListener)
        // The background is reapplied from the current theme attribute on each refresh.
        setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.backgroundColor))
        updateFilterInfo()
        // Runs last, after the new adapter is in place, so the scroll targets the rebuilt list.
        scheduleScroll()
    }

    override fun onDetach() {}

    fun onStop() {}

    /**
     * Posted rather than run at once, so the scroll happens on a later main-thread pass after the
     * adapter change. Does nothing when no position was stored.
     */
    private fun scheduleScroll() {
        if (scrollPosition != null) {
            itemsListView?.post(Runnable { itemsListView?.scrollToPosition(scrollPosition!!.first) })
        }
    }

    /**
     * The comparisons are strict. A height equal to BIG_THUMB.width stays BIG_THUMB, above that
     * but not above MEDIUM.width gives MEDIUM, and anything larger gives FULL_SIZE.
     */
    private fun coverSizeForHeight(height:Int): CoverSize
    {
        return if (height > CoverSize.BIG_THUMB.width) {
            if (height > CoverSize.MEDIUM.width) {
                CoverSize.FULL_SIZE
            } else {
                CoverSize.MEDIUM
            }
        } else {
            CoverSize.BIG_THUMB
        }
    }

    /**
     * The row count is stored as a string and parsed with toInt, and the upper bound is the last
     * entry of the row-count values array. At the bound nothing is written, but the buttons are
     * still refreshed.
     */
    private fun incrementRowCount() {
        val maxRow = AppSettings.getInstance().defaultSettings.getString(SettingKey.TITLES_FLOW_ROW_COUNT.name, SettingsDefaults.TITLES_FLOW_ROW_COUNT.toString())!!.toInt()
        val values = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val maxRowCount = values[values.size - 1]
        if (maxRow < maxRowCount.toInt()) {
            // commit writes synchronously, so the new value is stored before the adapter below is
            // built.
            AppSettings.getInstance().defaultSettings.edit().putString(SettingKey.TITLES_FLOW_ROW_COUNT.name, (maxRow+1).toString()).commit()
            val collectionViewAdapter = CollectionFlowViewAdapter(context, MovieDatabase.dbListener!!.sections)
            itemsListView?.setAdapter(collectionViewAdapter)
            this.configuringButtonsPanel?.let { itemsListView?.setScrollListener(ScrollListener(collectionViewAdapter, it)) }
        }
        updateRowCountButtons()
    }

    /**
     * Despite its name, minRow holds the current row count. The lower bound is the first entry of
     * the values array.
     */
    private fun decrementRowCount() {
        val minRow = AppSettings.getInstance().defaultSettings.getString(SettingKey.TITLES_FLOW_ROW_COUNT.name, SettingsDefaults.TITLES_FLOW_ROW_COUNT.toString())!!.toInt()
        val values = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val minRowCount = values[0]
        if (minRow > minRowCount.toInt()) {
            // The cover type currently in use, compared below against the size that one row fewer
            // would need.
            val coversSize = AppSettings.getInstance().getCoversType()
            // cover heights for the current and for one row less
            val displayHeight = context.getResources().displayMetrics.heightPixels
            // Worked example: with a 1920 px display and 4 rows, 1920/4 = 480 and 480/1.4 gives
            // 342. For 3 rows, 1920/3 = 640 and 640/1.4 gives 457.
            val resolutionBefore = displayHeight / minRow
            val coverHeightBefore = (resolutionBefore / 1.4f).toInt()
            val resolutionAfter = displayHeight / (minRow - 1)
            val coverHeightAfter = (resolutionAfter / 1.4f).toInt()
            val coverSizeAfter = coverSizeForHeight(coverHeightAfter)
            // Here the row count is not reduced; the user is only offered bigger covers. If they
            // choose download, the cover type becomes coverSizeAfter, so the next minus press
            // fails this width test and decrements. Cancelling leaves the count unchanged.
            if (coverHeightAfter > coverHeightBefore && coverSizeAfter.width > coversSize.width) {
                showCoverSizeDialog(coverSizeAfter)
            } else {
                // This path rebuilds the adapter the same way as incrementRowCount.
                AppSettings.getInstance().defaultSettings.edit().putString(SettingKey.TITLES_FLOW_ROW_COUNT.name, (minRow - 1).toString()).commit()
                val collectionViewAdapter = CollectionFlowViewAdapter(context, MovieDatabase.dbListener!!.sections)
                itemsListView?.setAdapter(collectionViewAdapter)
                this.configuringButtonsPanel?.let { itemsListView?.setScrollListener(ScrollListener(collectionViewAdapter, it)) }
            }
        }
        updateRowCountButtons()
    }

    /**
     * Picks one of three states. At the minimum, minus is disabled; at the maximum, plus is
     * disabled; between them, both are enabled. A disabled button is drawn in the border color and
     * an enabled one in the text color.
     */
    private fun updateRowCountButtons() {
        val currentCount = AppSettings.getInstance().defaultSettings.getString(SettingKey.TITLES_FLOW_ROW_COUNT.name, SettingsDefaults.TITLES_FLOW_ROW_COUNT.toString())!!.toInt()
        val values = resources.getStringArray(R.array.settings_titles_flow_row_count_values)
        val minCount = values[0]
        val maxCount = values[values.size - 1]
        if (currentCount <= minCount.toInt()) {
            minusButton?.setEnabled(false)
            val borderColor = ThemeUtils.getThemeColor(context, R.attr.remote_control_sections_borderColor)
            minusButton?.setTextColor(borderColor)
            plusButton?.setEnabled(true)
            val textColor = ThemeUtils.getThemeColor(context, R.attr.text_1Color)
            plusButton?.setTextColor(textColor)

        }
        else if (currentCount >= maxCount.toInt()) {
            minusButton?.setEnabled(true)
            val textColor = ThemeUtils.getThemeColor(context, R.attr.text_1Color)
            minusButton?.setTextColor(textColor)
            plusButton?.setEnabled(false)
            val borderColor = ThemeUtils.getThemeColor(context, R.attr.remote_control_sections_borderColor)
            plusButton?.setTextColor(borderColor)
        } else {
            minusButton?.setEnabled(true)
            val textColor = ThemeUtils.getThemeColor(context, R.attr.text_1Color)
            minusButton?.setTextColor(textColor)
            plusButton?.setEnabled(true)
            plusButton?.setTextColor(textColor)
        }
    }

    /**
     * Asks whether to switch to the larger cover size. Confirming stores the size, resets covers
     * and posters, and then either shows an error or offers to start a profile sync.
     */
    private fun showCoverSizeDialog(bestMatchCoverSize:CoverSize) {
        val builder = AlertDialog.Builder(context)
        // The chosen label fills the placeholder in the dialog message.
        val coverSizeStr = when (bestMatchCoverSize) {
            CoverSize.BIG_THUMB -> resources.getString(R.string.cover_size_settings_thumb)
            CoverSize.MEDIUM -> resources.getString(R.string.cover_size_settings_medium)
            CoverSize.FULL_SIZE -> resources.getString(R.string.cover_size_settings_full_size)
            else -> ""
        }
        builder
            .setMessage(String.format(resources.getString(R.string.dialog_download_better_covers_for_wall_view), coverSizeStr))
            .setCancelable(true)
            .setPositiveButton(R.string.download) { _, _ ->
                AppSettings.getInstance().setCoversType(bestMatchCoverSize)
                // The pair's second value is error text and its first is the count shown in the
                // follow-up message. Any non-empty error stops here, after the cover type has
                // already been saved.
                val updatedCount = MovieDatabase.resetCoversAndPosters()
                if (!TextUtils.isEmpty(updatedCount.second)) {
                    ErrorDialog(context, updatedCount.second)
                    return@setPositiveButton
                }
                // This second dialog cannot be cancelled, so the user must pick either sync now or
                // later.
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.reload_covers)
                    .setMessage(String.format(resources.getString(R.string.dialog_message_resume_covers_reload), updatedCount.first))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
                        SyncManager.startProfileSync(SyncManager.ProfilesSyncParams())
                    }
                    .setNegativeButton(resources.getString(R.string.later), null)
                    .create()
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Passes the change on as onClosed to whoever listens for floating-button state.
     */
    fun notifyFloatingButtonsChanged() {
        this.floatingButtonsListener?.onClosed()
    }

    /**
     * Reads the item id from the String tag of the clicked row's first child.
     */
    inner class ItemClickListener : HorizontalListView.Listener {
        override fun onClick(view: View) {
            // Any other view shape, such as a non-RelativeLayout, no children, or a tag that is
            // not a String, yields an empty id.
            val id = if (view is RelativeLayout && view.childCount > 0 && view.getChildAt(0) is RelativeLayout &&
                (view.getChildAt(0) as RelativeLayout).tag is String)
                ((view.getChildAt(0) as RelativeLayout).tag as String)
            else
                ""
            // An empty id never reaches the callback, so clicks on unexpected views are ignored.
            if (!TextUtils.isEmpty(id)) {
                callback?.onItemClicked(id)
            }
        }
    }


    /**
     * INVISIBLE keeps the bar's layout space, so hiding it does not shift the views around it.
     */
    private fun hideProgress() {
        progressBar?.setVisibility(View.INVISIBLE)
    }

    /**
     * max is set before progress so the new progress is not clamped against the old maximum.
     * Visibility is only written when it changes.
     */
    private fun updateProgress(max: Int, progress: Int) {
        progressBar?.max = max
        progressBar?.progress = progress
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows an empty bar (0 of 1) rather than switching the ProgressBar into indeterminate mode.
     */
    private fun showIndeterminateProgress() {
        progressBar?.max = 1
        progressBar?.progress = 0
        if (progressBar?.visibility != View.VISIBLE) {
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Each sync callback checks the current Looper. On the main thread it touches the bar
     * directly; otherwise it posts the same call to this view's queue.
     */
    override fun onIdsChanged(syncItemParams: SyncManager.ItemIdsParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * Reports counted progress; the bar shows progress out of max.
     */
    override fun onProgress(progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
           updateProgress(max = max, progress = progress)
        } else {
            post{ updateProgress(max = max, progress = progress) }
        }
    }

    /**
     * Only the numbers are used; message2 is ignored.
     */
    override fun onMessage2(message2: String?, progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = max, progress = progress)
        } else {
            post{ updateProgress(max = max, progress = progress) }
        }
    }

    /**
     * The stage is ignored; only the progress numbers reach the bar.
     */
    override fun onStageProgress(stage: SyncManager.SyncStage, progress: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = max, progress = progress)
        } else {
            post{ updateProgress(max = max, progress = progress) }
        }
    }

    /**
     * The start of a profile sync shows the empty bar.
     */
    override fun onProfilesChanged(profileParams: SyncManager.ProfilesSyncParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * A selection change shows the empty bar.
     */
    override fun onSelectionChanged(syncSelectionParams: SyncManager.ItemSelection) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * A status result ends the visible progress.
     */
    override fun onStatusResult(status: SyncManager.SyncMessage, statusParams: SyncManager.SyncNotice) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * count is shown out of total.
     */
    override fun onItemSynced(count: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = total, progress = count)
        } else {
            post{ updateProgress(max = total, progress = count) }
        }
    }

    /**
     * A collection result hides the bar.
     */
    override fun onCollectionResult(syncStatus: SyncManager.SyncSummary, syncCollectionParams: SyncManager.SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * A started request shows the empty bar until real numbers arrive.
     */
    override fun onRequestStarted(syncCollectionParams: SyncManager.SyncRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * total is used as progress and max as the bar's maximum.
     */
    override fun onItemsCounted(total: Int, max: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = max, progress = total)
        } else {
            post{ updateProgress(max = max, progress = total) }
        }
    }

    /**
     * An item result hides the bar.
     */
    override fun onItemResult(syncStatus: SyncManager.SyncErrorInfo, syncItemParams: SyncManager.ItemSelection) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * netId is used as the bar's maximum and position as its progress.
     */
    override fun onItemsAdded(position: Int, netId: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = netId, progress = position)
        } else {
            post{ updateProgress(max = netId, progress = position) }
        }
    }

    /**
     * group is used as progress and total as the maximum.
     */
    override fun onCountsChanged(group: Int, total: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProgress(max = total, progress = group)
        } else {
            post{ updateProgress(max = total, progress = group) }
        }
    }

    /**
     * A data request shows the empty bar.
     */
    override fun onDataRequested(syncDataParams: SyncManager.SyncDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * A detail update shows the empty bar.
     */
    override fun onDetailUpdated(detailParams: SyncManager.SyncNotice) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * Preparing shows the empty bar.
     */
    override fun onPreparing(prepareParams: SyncManager.SyncItemRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIndeterminateProgress()
        } else {
            post{ showIndeterminateProgress() }
        }
    }

    /**
     * A finished operation hides the bar.
     */
    override fun onOperationFinished(syncStatus: SyncManager.SyncFailure, syncItemParams: SyncManager.SyncItemRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * Synced data hides the bar.
     */
    override fun onDataSynced(syncStatus: SyncManager.SyncFinished, syncDataParams: SyncManager.SyncDataRequest) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * An items result hides the bar.
     */
    override fun onItemsResult(syncStatus: SyncManager.SyncMessageInfo, syncItemParams: SyncManager.ItemIdsParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }

    /**
     * The profile result hides the bar, closing the sequence started by onProfilesChanged.
     */
    override fun onProfilesResult(reportItems: SyncManager.ProfileUpdate, profileParams: SyncManager.ProfilesSyncParams) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideProgress()
        } else {
            post{ hideProgress() }
        }
    }
}
