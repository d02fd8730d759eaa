/*
 * A scrollable side-menu view that inflates its layout once and wires each navigation row to a
 * DrawerListener callback. It also keeps the collection and persons counters, the avatar, the
 * purchase rows and a synchronization row up to date. As a SyncListener it posts every sync event
 * to the UI thread through runOnActivityThread, which switches the sync row between a progress
 * state (showProgress, showIndeterminateProgress) and a finished state (setSyncStatus). Result
 * events then call refreshAll. The progress bar's visibility is the shared flag the sync row's
 * click handler reads to choose between cancelling and starting a sync. setActivityHolder must be
 * called first: until an activity is held, the counter, avatar and sync-event code returns early.
 */
package dk.alvelor.mymoviesforandroidcore.ui.sidemenu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView

import androidx.preference.PreferenceManager

import app.core.AppSettings
import app.core.DownloadManager
import app.database.SectionIndex
import app.database.MovieDatabase
import app.database.MovieDatabase.ChangeListener
import app.settings.PreferenceKey
import app.util.FragmentRouter.Screen
import app.util.ThemeUtils
import api.request.SyncManager
import api.request.SyncManager.ItemIdsParams
import api.request.SyncManager.ItemSelection
import api.request.SyncManager.ProfileUpdate
import api.request.SyncManager.ProfilesSyncParams
import api.request.SyncManager.SyncBasicParams
import api.request.SyncManager.SyncDataRequest
import api.request.SyncManager.SyncDetail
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
import api.request.SyncManager.SyncSummary
import purchase.PurchaseManager
import tasks.AvatarLoaderTask
import tasks.TitlesCountTask

import dk.alvelor.mymovies3forandroidfree.R

import java.lang.ref.WeakReference

/**
 * Side menu showing the navigation items, counters and synchronization state
 */
class Drawer : ScrollView, SyncListener, ChangeListener {
    /**
     * Host activity; while it is null or finishing, the counters, setAvatar and every posted sync
     * event do nothing. It is set by setActivityHolder and dropped by clearActivity.
     */
    private var activity: Activity? = null
    /**
     * When true, loadAvatar starts no loader task.
     */
    private var avatarLocked = false
    /**
     * Set only by setAvatar once an image is applied, so loadAvatar starts at most one successful
     * load.
     */
    private var avatarLoaded = false
    private var avatarView: ImageView? = null
    /**
     * Row views found in initViews; they stay null if the layout lacks the id, which is why every
     * access uses a safe call.
     */
    private var addQueueItem: LinearLayout? = null
    private var collectionItem: LinearLayout? = null
    private var personsItem: LinearLayout? = null
    private var releasesItem: LinearLayout? = null
    private var trailersItem: LinearLayout? = null
    private var friendsItem: LinearLayout? = null
    private var statisticsItem: LinearLayout? = null
    private var remoteItem: LinearLayout? = null
    private var serverItem: LinearLayout? = null
    private var settingsItem: LinearLayout? = null
    private var buyUnlimitedItem: LinearLayout? = null
    private var buyUnlimitedText: TextView? = null
    private var alreadyPurchasedItem: LinearLayout? = null
    private var helpItem: LinearLayout? = null
    private var synchronizedItem: LinearLayout? = null
    /**
     * Counter texts next to the collection and persons rows; a disabled counter is made INVISIBLE
     * rather than GONE, so the row keeps its layout.
     */
    private var collectionCounter: TextView? = null
    private var personsCounter: TextView? = null
    /**
     * Its visibility also records whether a sync is shown as running: the progress methods make it
     * visible and setSyncStatus hides it.
     */
    private var progressBar: ProgressBar? = null
    private var synchronizedIcon: ImageView? = null
    private var progressLabel: TextView? = null
    private var synchronizedDatetime: TextView? = null
    /**
     * Holds the last-synchronized timestamp; it is hidden whenever progress is shown and while a
     * sync-required status is displayed.
     */
    private var synchronizedDatetimeRow: TableRow? = null

    /**
     * Both constructors inflate the layout immediately, so all row fields are filled before
     * setListener or setActivityHolder can be called.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        initViews()
    }

    /**
     * Receives row clicks; when it is null, a click still highlights its row but notifies nobody.
     */
    private var listener: DrawerListener? = null
    /**
     * Counter animation task currently running; while it is non-null, animated count updates are
     * dropped, and the task's callback clears it.
     */
    private var titleCountTask: TitlesCountTask? = null

    /**
     * Re-checked on every refreshAll and on each adding-titles progress step, so the row
     * disappears once the database reports nothing left to add.
     */
    private fun updateAddQueueVisibility() {
        if (MovieDatabase.hasItemsToAdd()) {
            addQueueItem?.visibility = VISIBLE
        } else {
            addQueueItem?.visibility = GONE
        }
    }

    /**
     * Sets max before progress so the new progress is not clamped to an older, smaller maximum.
     * The icon swap and timestamp hiding happen only when the bar first becomes visible, so
     * repeated steps just update the numbers and the label. Exceptions, for example from a missing
     * view behind the !! calls, are swallowed so a sync event never crashes the menu.
     */
    private fun showProgress(label: String, progress: Int, total: Int) {
        try {
            progressBar?.max = total
            progressBar?.progress = progress
            progressLabel!!.text = label
            if (progressBar?.visibility != VISIBLE) {
                progressBar?.visibility = VISIBLE
                synchronizedIcon!!.setImageDrawable(
                    ThemeUtils.getThemeDrawable(
                        context, R.attr.ic_stop_sync_drawable
                    )
                )
                synchronizedDatetimeRow!!.visibility = GONE
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * The preference defaults to false, so the remote row stays hidden until it is explicitly
     * enabled.
     */
    private fun updateRemoteVisibility() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val remoteEnabled = preferences.getBoolean("key_remote_enable", false)
        if (remoteEnabled) {
            remoteItem?.visibility = VISIBLE
        } else {
            remoteItem?.visibility = GONE
        }
    }

    /**
     * The row is hidden only when both host settings are empty or absent (both default to "") and
     * there are no downloaded files. For example, empty hosts plus one downloaded file still show
     * the row.
     */
    private fun updateServerVisibility() {
        val host = AppSettings.instance.preferences.getString("whs_host", "")
        val localHost = AppSettings.instance.preferences.getString("whs_local_host", "")
        if (TextUtils.isEmpty(host) && TextUtils.isEmpty(localHost) && !DownloadManager.getInstance().hasDownloadedFiles(
                activity
            )
        ) {
            serverItem?.visibility = GONE
        } else {
            serverItem?.visibility = VISIBLE
        }
    }

    /**
     * Skipped while SyncManager is busy, so refreshAll calls made during a sync do not replace the
     * running progress display with the finished text.
     */
    private fun updateSyncStatus() {
        try {
            if (!SyncManager.isBusy) {
                val status = context.getString(R.string.synchronized_)
                setSyncStatus(status, true)
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Both purchase rows are shown or hidden together based on PurchaseManager.isAdFree. The buy
     * caption is a format string filled with the price; a null or empty price falls back to the
     * caption without a price.
     */
    private fun updateBuyUnlimited() {
        if (PurchaseManager.isAdFree) {
            alreadyPurchasedItem?.visibility = VISIBLE
            buyUnlimitedItem?.visibility = VISIBLE
            val price = PurchaseManager.price
            if (!TextUtils.isEmpty(price)) {
                buyUnlimitedText?.let {
                    val caption = context.getString(R.string.buy_unlimited)
                    it.text = String.format(caption, price)
                }
            } else {
                buyUnlimitedText?.setText(R.string.buy_unlimited_no_price)
            }
        } else {
            alreadyPurchasedItem?.visibility = GONE
            buyUnlimitedItem?.visibility = GONE
        }
    }

    /**
     * Puts the sync row in its finished state: hiding the bar means the next click on the row
     * requests a sync instead of cancelling. The timestamp is shown as stored in the
     * "synchronized_timestamp" preference, or as empty text if it was never saved.
     */
    private fun setSyncStatus(status: String, showTimestamp: Boolean) {
        try {
            progressBar?.visibility = GONE
            synchronizedIcon!!.setImageDrawable(
                ThemeUtils.getThemeDrawable(
                    context, R.attr.ic_synchronized_drawable
                )
            )
            if (showTimestamp) {
                val dateStr = AppSettings.instance.preferences.getString("synchronized_timestamp", "")
                synchronizedDatetimeRow!!.visibility = VISIBLE
                synchronizedDatetime!!.text = dateStr
            } else {
                synchronizedDatetimeRow!!.visibility = GONE
            }
            progressLabel!!.text = status
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Inflates with no parent and then adds the result as the ScrollView's single child. Each
     * navigation row marks itself selected before notifying the listener. The help, buy and
     * already-purchased rows only notify and change no selection.
     */
    private fun initViews() {
        val itemView = LayoutInflater.from(context).inflate(R.layout.drawer, null)
        avatarView = itemView.findViewById(R.id.avatar)
        addQueueItem = itemView.findViewById(R.id.drawer_item_title_add_queue)
        addQueueItem?.setOnClickListener {
            addQueueItem?.isSelected = true
            listener?.onAddQueue()
        }
        collectionItem = itemView.findViewById(R.id.drawer_item_collection)
        collectionItem?.setOnClickListener {
            collectionItem?.isSelected = true
            listener?.onCollection()
        }
        personsItem = itemView.findViewById(R.id.drawer_item_persons)
        personsItem?.setOnClickListener {
            personsItem?.isSelected = true
            listener?.onPersons()
        }
        releasesItem = itemView.findViewById(R.id.drawer_item_releases)
        releasesItem?.setOnClickListener {
            releasesItem?.isSelected = true
            listener?.onReleases()
        }
        trailersItem = itemView.findViewById(R.id.drawer_item_trailers)
        trailersItem?.setOnClickListener {
            trailersItem?.isSelected = true
            listener?.onTrailers()
        }
        friendsItem = itemView.findViewById(R.id.drawer_item_friends)
        friendsItem?.setOnClickListener {
            friendsItem?.isSelected = true
            listener?.onFriends()
        }
        statisticsItem = itemView.findViewById(R.id.drawer_item_statistics)
        statisticsItem?.setOnClickListener {
            statisticsItem?.isSelected = true
            listener?.onStatistics()
        }
        remoteItem = itemView.findViewById(R.id.drawer_item_remote)
        remoteItem?.setOnClickListener {
            remoteItem?.isSelected = true
            listener?.onRemote()
        }
        serverItem = itemView.findViewById(R.id.drawer_item_server)
        serverItem?.setOnClickListener {
            serverItem?.isSelected = true
            listener?.onServer()
        }
        settingsItem = itemView.findViewById(R.id.drawer_item_settings)
        settingsItem?.setOnClickListener {
            settingsItem?.isSelected = true
            listener?.onSettings()
        }
        helpItem = itemView.findViewById(R.id.drawer_item_help)
        helpItem?.setOnClickListener {
            listener?.onHelp()
        }
        buyUnlimitedItem = itemView.findViewById(R.id.drawer_item_buy_unlimited)
        buyUnlimitedItem?.setOnClickListener { listener?.onBuyUnlimited() }
        alreadyPurchasedItem = itemView.findViewById(R.id.drawer_item_already_purchased)
        alreadyPurchasedItem?.setOnClickListener { listener?.onAlreadyPurchased() }
        buyUnlimitedText = itemView.findViewById(R.id.drawer_item_buy_unlimited_text)
        collectionCounter = itemView.findViewById(R.id.drawer_item_collection_counter)
        personsCounter = itemView.findViewById(R.id.drawer_item_persons_counter)
        synchronizedItem = itemView.findViewById(R.id.drawer_item_synchronized)
        synchronizedItem?.setOnClickListener {
            // a visible progress bar means a sync is running, so the click cancels it
            if (progressBar?.visibility == VISIBLE) {
                listener?.onSyncCancelRequested()
            } else {
                listener?.onSyncRequested()
            }
        }

        progressLabel = itemView.findViewById(R.id.drawer_item_progressbar_label)
        synchronizedIcon = itemView.findViewById(R.id.drawer_item_synchronized_icon)
        progressBar = itemView.findViewById(R.id.drawer_item_progressbar)
        synchronizedDatetime = itemView.findViewById(R.id.drawer_item_synchronized_datetime)
        synchronizedDatetimeRow =
            itemView.findViewById(R.id.drawer_item_synchronized_datetime_row)
        itemView.findViewById<RelativeLayout>(R.id.edit_profile_button)
            .setOnClickListener { listener?.onEditProfile() }
        // A one-time hint: once its preference flag is stored, the hint starts hidden. Its first
        // click stores the flag, hides the hint and shows an explanatory dialog.
        val counterInfo = itemView.findViewById<View>(R.id.counters_info)
        if (AppSettings.instance.preferences.getBoolean(
                PreferenceKey.COUNTERS_INFO_CLICKED.name,
                false
            )
        ) {
            counterInfo.visibility = GONE
        }
        counterInfo.setOnClickListener { view ->
            AppSettings.instance.preferences.edit()
                .putBoolean(PreferenceKey.COUNTERS_INFO_CLICKED.name, true).apply()
            view.visibility = GONE
            val dlg = AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.dialog_message_counters_info))
                .setTitle(R.string.my_movies).setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok), null)
                .create()
            dlg.show()
        }
        this.addView(itemView)
    }

    /**
     * Max 1 with progress 0 draws an empty bar for steps with no known count. Unlike showProgress,
     * it re-applies the stop icon and hides the timestamp on every call.
     */
    private fun showIndeterminateProgress(label: String) {
        try {
            progressBar?.max = 1
            progressBar?.progress = 0
            progressBar?.visibility = VISIBLE
            progressLabel!!.text = label
            synchronizedIcon!!.setImageDrawable(
                ThemeUtils.getThemeDrawable(
                    context, R.attr.ic_stop_sync_drawable
                )
            )
            synchronizedDatetimeRow!!.visibility = GONE
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Two spaces placed between a progress label and its formatted "number of number" text.
     */
    private val separator = "  "

    /**
     * The visibility is applied before the activity check, so turning the setting off hides the
     * counter even without a host activity. The animated path starts a TitlesCountTask seeded with
     * the current visibleCount, and only one task runs at a time. The plain path writes the
     * numbers directly from the database's SectionIndex.
     */
    fun updateTitlesCount(playAnimation: Boolean) {
        try {
            val preferences = AppSettings.instance.defaultPreferences
            val enabled = preferences.getBoolean("ShowTitlesCountSetting", true)
            collectionCounter?.visibility = if (enabled) VISIBLE else INVISIBLE
            if (!enabled) {
                return
            }

            if (activity == null || activity!!.isFinishing) {
                return
            }

            if (collectionCounter == null) {
                return
            }

            val listener: SectionIndex? = MovieDatabase.dbListener
            listener?.let {
                if (playAnimation) {
                    if (titleCountTask == null) {
                        titleCountTask = TitlesCountTask(
                            it.visibleCount,
                            object : TitlesCountTask.Callback {
                                // Text is written only when maxValue still equals the current
                                // visibleCount. Equal values show a single number (150 and 150
                                // give "150"); otherwise the value comes first, so 120 and 150
                                // give "120 (150)". titleCountTask is cleared in either case, so
                                // the next animated call can start a new task.
                                override fun onCountChanged(value: Int, maxValue: Int) {
                                    // A count of an older load of the collection is not shown.
                                    if (maxValue == MovieDatabase.dbListener?.visibleCount)
                                    if (maxValue == value) {
                                        collectionCounter?.text = maxValue.toString()
                                    } else {
                                        collectionCounter?.text = "$value ($maxValue)"
                                    }
                                    titleCountTask = null
                                }
                            })
                        titleCountTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                } else {
                    // A full selection shows one number, for example "150". Otherwise visibleCount
                    // comes first with selectedIndex in brackets: visibleCount 150 and
                    // selectedIndex 40 give "150 (40)".
                    if (it.selectedIndex == it.visibleCount) {
                        collectionCounter!!.text = it.selectedIndex.toString()
                    } else {
                        collectionCounter?.text = it.visibleCount.toString() + " (" + it.selectedIndex + ")"
                    }
                }
            }

        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Update the state of all menu items
     */
    fun refreshAll() {
        // Re-evaluates every conditional row and both counters without animation. updateSyncStatus
        // runs last and leaves the sync row alone while a sync is busy.
        updateServerVisibility()
        updateAddQueueVisibility()
        updateRemoteVisibility()
        updateBuyUnlimited()
        updateTitlesCount(false)
        updatePersonsCount()
        updateSyncStatus()
    }

    /**
     * This counter is off by default. A scrollOffset of -1 is shown as "-", and any other value is
     * shown as its number.
     */
    fun updatePersonsCount() {
        try {
            val preferences = AppSettings.instance.defaultPreferences
            val enabled = preferences.getBoolean("ShowPersonsCountSetting", false)
            personsCounter!!.visibility = if (enabled) VISIBLE else INVISIBLE
            if (!enabled) {
                return
            }
            if (activity == null || activity!!.isFinishing) {
                return
            }

            if (personsCounter == null) {
                return
            }

            MovieDatabase.dbListener?.let {
                personsCounter!!.text = if (it.scrollOffset == -1) {
                    "-"
                } else {
                    it.scrollOffset.toString()
                }
            }
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Lazy-loads the avatar image
     */
    fun loadAvatar() {
        // The loader receives only a weak reference, so a pending task does not keep the view
        // alive. Width and height come from the same dimension, giving a square request.
        if (avatarLoaded) {
            return
        }

        if (avatarLocked) {
            return
        }

        val width = resources.getDimension(R.dimen.side_menu_avatar_size)
            .toInt()
        val height = resources.getDimension(R.dimen.side_menu_avatar_size)
            .toInt()
        AvatarLoaderTask(WeakReference(this), width, height)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Marks the menu item of the given screen as selected
     */
    fun setSelectedItem(currentScreen: Screen?, notify: Boolean) {
        // Every row is cleared first, so at most one row ends up selected. With notify false, or
        // with a null or unlisted screen, all rows end up deselected.
        deselectAllItems()

        when (currentScreen) {
            Screen.COLLECTION_VIEW -> collectionItem?.isSelected = notify
            Screen.ADDING_QUEUE -> addQueueItem?.isSelected = notify
            Screen.PERSONS -> personsItem?.isSelected = notify
            Screen.RELEASES -> releasesItem?.isSelected = notify
            Screen.REMOTE -> remoteItem?.isSelected = notify
            Screen.WHS -> serverItem?.isSelected = notify
            Screen.SETTINGS -> settingsItem?.isSelected = notify
            Screen.TRAILERS -> trailersItem?.isSelected = notify
            Screen.FRIENDS -> friendsItem?.isSelected = notify
            Screen.STATISTICS -> statisticsItem?.isSelected = notify
            else -> {}
        }
    }

    /**
     * Set the avatar image to display
     *
     * @param imageBmp - avatar image
     */
    fun setAvatar(imageBmp: Bitmap?) {
        // A call is ignored without a live activity and avatarLoaded stays false, so a later
        // loadAvatar can try again. A null bitmap clears the image but still counts as loaded.
        if (activity == null || activity!!.isFinishing) {
            return
        }

        if (avatarView == null) {
            return
        }

        avatarLoaded = true
        avatarView!!.setImageBitmap(imageBmp)
    }

    private fun deselectAllItems() {
        addQueueItem?.isSelected = false
        collectionItem?.isSelected = false
        personsItem?.isSelected = false
        releasesItem?.isSelected = false
        trailersItem?.isSelected = false
        friendsItem?.isSelected = false
        statisticsItem?.isSelected = false
        remoteItem?.isSelected = false
        serverItem?.isSelected = false
        settingsItem?.isSelected = false
        helpItem?.isSelected = false
        buyUnlimitedItem?.isSelected = false
        alreadyPurchasedItem?.isSelected = false
    }

    /**
     * Sync events can arrive after the host is gone: a missing, finishing or destroyed activity
     * drops the runnable. runOnUiThread runs it at once when already on the UI thread and posts it
     * otherwise.
     */
    private fun runOnActivityThread(runnable: Runnable) {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        if (activity!!.isDestroyed) {
            return
        }
        activity!!.runOnUiThread(runnable)
    }

    /**
     * One callback per clickable row. The sync row calls onSyncRequested or onSyncCancelRequested
     * depending on whether the progress bar is showing.
     */
    interface DrawerListener {
        fun onCollection()
        fun onSettings()
        fun onEditProfile()
        fun onAddQueue()
        fun onPersons()
        fun onReleases()
        fun onServer()
        fun onHelp()
        fun onTrailers()
        fun onStatistics()
        fun onFriends()
        fun onRemote()
        fun onSyncRequested()
        fun onBuyUnlimited()
        fun onSyncCancelRequested()
        fun onAlreadyPurchased()
    }

    enum class NavigationIcon {
        HAMBURGER, BACK_ARROW
    }

    /**
     * Must be called before counters, the avatar or sync events can update the menu.
     */
    fun setActivityHolder(callback: Activity?) {
        activity = callback
    }

    fun setListener(listener: DrawerListener?) {
        this.listener = listener
    }

    fun setAvatarLocked(locked: Boolean) {
        avatarLocked = locked
    }

    /**
     * After this, posted sync events and counter updates return early until a new activity is set.
     */
    fun clearActivity() {
        activity = null
    }

    /**
     * The when expression must cover every SyncStage. Only the collection stage appends the
     * progress to its label, as label, two spaces, then the number_of_number format filled with
     * progress and max. Each step also asks for an animated count, which is dropped while one is
     * already running.
     */
    override fun onStageProgress(stage: SyncStage, progress: Int, max: Int) {
        runOnActivityThread {
            val msg = when (stage) {
                SyncStage.CONNECTING_TO_SERVER -> context.getString(R.string.connection_to_server)
                SyncStage.PREFERENCES -> context.getString(R.string.synchronizing_preferences)
                SyncStage.COLLECTION -> {
                    context.getString(R.string.synchronizing) + separator + String.format(
                        context.getString(R.string.number_of_number),
                        progress,
                        max,
                    )
                }
            }
            showProgress(msg, progress, max)
            updateTitlesCount(true)
        }
    }

    /**
     * Shows the finished state, then refreshAll re-reads the rows and counters for whatever the
     * sync changed.
     */
    override fun onItemResult(result: SyncErrorInfo, params: ItemSelection) {
        runOnActivityThread {
            setSyncStatus(context.getString(R.string.synchronized_), true)
            refreshAll()
        }
    }

    /**
     * The detail step has no count, so the bar is shown empty with the connecting label.
     */
    override fun onDetailUpdated(params: SyncNotice) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.connection_to_server)) }
    }

    override fun onPreparing(params: SyncItemRequest) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.adding_titles)) }
    }

    override fun onItemsLoaded(params: SyncBasicParams) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.clearing_collection)) }
    }

    /**
     * An active result or a non-empty detail shows the sync-required title without a timestamp;
     * otherwise the synchronized text and timestamp are shown. The animated count runs after the
     * optional database load has been started.
     */
    override fun onStatusResult(result: SyncMessage, params: SyncNotice) {
        runOnActivityThread {
            if (result.isActive || !TextUtils.isEmpty(result.detail)) {
                setSyncStatus(context.getString(R.string.scan_sync_req_title), false)
            } else {
                setSyncStatus(context.getString(R.string.synchronized_), true)
            }
            refreshAll()
            // The counters follow a load of the collection (onError). When no collection screen
            // reloaded it after the stored titles, the side menu loads it.
            if (MovieDatabase.isRepairing()) MovieDatabase.loadDatabase(context, null)
            updateTitlesCount(true)
        }
    }

    /**
     * Shows counted progress while the sync state is being checked.
     */
    override fun onCountsChanged(progress: Int, max: Int) {
        runOnActivityThread {
            showProgress(context.getString(R.string.checking_sync_state), progress, max)
        }
    }

    override fun onProfilesResult(result: ProfileUpdate, params: ProfilesSyncParams) {
        runOnActivityThread {
            setSyncStatus(context.getString(R.string.synchronized_), true)
            refreshAll()
        }
    }

    /**
     * Refreshes both counters without animation and leaves the sync row untouched.
     */
    override fun onError(message: String?) {
        runOnActivityThread {
            updateTitlesCount(false)
            updatePersonsCount()
        }
    }

    /**
     * refreshAll runs first, so the status chosen from this result is the one left on screen. A
     * full sync or a non-empty message shows the sync-required title without a timestamp.
     */
    override fun onCollectionResult(result: SyncSummary, params: SyncRequest) {
        runOnActivityThread {
            refreshAll()
            if (result.isFullSync || !TextUtils.isEmpty(result.message)) {
                setSyncStatus(context.getString(R.string.scan_sync_req_title), false)
            } else {
                setSyncStatus(context.getString(R.string.synchronized_), true)
            }
        }
    }

    /**
     * Bar steps for changing personal data, with the plain label and no count text.
     */
    override fun onItemSynced(progress: Int, max: Int) {
        runOnActivityThread { showProgress(context.getString(R.string.changing_personal_data), progress, max) }
    }

    /**
     * Profile updates start without a count, so the bar is shown empty.
     */
    override fun onProfilesChanged(params: ProfilesSyncParams) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.updating_profiles)) }
    }

    override fun onIdsChanged(params: ItemIdsParams) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.resetting_collection_numbers)) }
    }

    /**
     * The label gets the count appended, for example the adding label, two spaces, then the
     * formatted 3 and 10. The add-queue row is re-checked so it hides once the queue empties.
     */
    override fun onMessage2(message: String?, progress: Int, max: Int) {
        runOnActivityThread {
            var msg = context.getString(R.string.adding_titles)
            msg += separator + String.format(
                context.getString(R.string.number_of_number),
                progress,
                max,
            )
            showProgress(msg, progress, max)
            updateAddQueueVisibility()
        }
    }

    /**
     * No side-menu change is made for this event.
     */
    override fun onItemAdded2(message: String?) {

    }

    override fun onError2(message: String?) {

    }

    override fun onCleared2() {

    }

    /**
     * Counted deleting progress, with the count appended to the label just as in onMessage2.
     */
    override fun onProgress(progress: Int, max: Int) {
        runOnActivityThread {
            var msg = context.getString(R.string.deleting_titles)
            msg += separator + String.format(
                context.getString(R.string.number_of_number),
                progress,
                max,
            )
            showProgress(msg, progress, max)
        }
    }

    /**
     * Counted profile updates, with the count appended to the updating_profiles label.
     */
    override fun onItemsAdded(progress: Int, max: Int) {
        runOnActivityThread {
            var msg = context.getString(R.string.updating_profiles)
            msg += separator + String.format(
                context.getString(R.string.number_of_number),
                progress,
                max,
            )
            showProgress(msg, progress, max)
        }
    }

    /**
     * No side-menu change is made when this event arrives.
     */
    override fun onFinished() {

    }

    /**
     * Shows the finished state with its timestamp, then refreshes every row and counter.
     */
    override fun onDataSynced(result: SyncFinished, params: SyncDataRequest) {
        runOnActivityThread {
            setSyncStatus(context.getString(R.string.synchronized_), true)
            refreshAll()
        }
    }

    /**
     * Counted resetting of collection numbers, with the count appended to the label.
     */
    override fun onItemsCounted(progress: Int, max: Int) {
        runOnActivityThread {
            var msg = context.getString(R.string.resetting_collection_numbers)
            msg += separator + String.format(
                context.getString(R.string.number_of_number),
                progress,
                max,
            )
            showProgress(msg, progress, max)
        }
    }

    /**
     * Shows the finished state and refreshes every row after collection numbers were reset.
     */
    override fun onItemsResult(result: SyncMessageInfo, params: ItemIdsParams) {
        runOnActivityThread {
            setSyncStatus(context.getString(R.string.synchronized_), true)
            refreshAll()
        }
    }

    /**
     * No side-menu change is made for this event.
     */
    override fun onCleared() {

    }

    override fun onLoadFailed(message: String?) {

    }

    /**
     * Each of these start events shows an empty bar with its own label until counted progress
     * arrives.
     */
    override fun onDataRequested(params: SyncDataRequest) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.changing_personal_data)) }
    }

    override fun onSelectionChanged(params: ItemSelection) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.deleting_titles)) }
    }

    override fun onRequestStarted(params: SyncRequest) {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.checking_sync_state)) }
    }

    /**
     * A non-empty message shows the sync-required title without a timestamp; otherwise the
     * synchronized text and timestamp are shown.
     */
    override fun onDetailResult(result: SyncDetail, params: SyncBasicParams) {
        runOnActivityThread {
            if (!TextUtils.isEmpty(result.message)) {
                setSyncStatus(context.getString(R.string.scan_sync_req_title), false)
            } else {
                setSyncStatus(context.getString(R.string.synchronized_), true)
            }
            refreshAll()
        }
    }

    /**
     * No side-menu change is made for this event.
     */
    override fun onItemAdded(message: String?) {

    }

    /**
     * The bar stays visible while cancelling, so another click on the sync row sends a further
     * cancel request.
     */
    override fun onStopped() {
        runOnActivityThread { showIndeterminateProgress(context.getString(R.string.cancelling)) }
    }

    /**
     * Whatever error is passed, the row returns to the synchronized text with its timestamp and
     * every row is refreshed.
     */
    override fun onOperationFinished(error: SyncFailure, result: SyncItemRequest) {
        runOnActivityThread {
            setSyncStatus(context.getString(R.string.synchronized_), true)
            refreshAll()
        }
    }
}
