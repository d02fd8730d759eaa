/*
 * Drives the main collection screen. It builds one of several layout-specific collection views
 * from stored settings, reloads data through the shared MovieDatabase, and forwards most
 * SyncManager callbacks to that view on the UI thread before refreshing the loading placeholder,
 * floating buttons and action bar. Screens opened from here hand their results back as pending
 * bundles on MainBaseActivity, and the handlers run from onResume consume them. Edits to selected
 * items go through checkPasscodeThenRun, then a CHANGING_COLLECTION sync whose message carries the
 * action name; onCollectionResult parses that name and only then launches the action. Selection
 * lives in the isFavorite flag of the item states held by MovieDatabase.instance.dbListener, which
 * most methods here read or change. A reload starts in refreshCollection, which sets
 * refreshPending, and finishes in onCollectionReloaded, which rebuilds the view.
 */
package app.collection

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.core.AppSettings
import app.core.DownloadManager
import app.core.MediaUtils
import app.database.MovieDatabase
import app.database.SectionIndex
import app.details.ChangedFieldsCodec
import app.details.PersonalDataEditorFragment
import app.editor.loans.LoanInfoEditorFragment
import app.filter.FilterManager
import app.groups.GroupsFragment
import app.itemdetails.ItemDetailsFragment
import ui.collection.list.CollectionListViewAdapter
import app.model.DataSource
import app.model.OwnershipStatus as Group
import app.model.ItemColumn
import app.model.SortField as MediaSortOption
import app.model.MediaType2
import app.model.PersonalData
import app.model.SortOrder as SortDirection
import app.model.WatchedEvent
import app.parental.PasscodeFragment
import app.rating.RateUsManager
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.DialogHelper as SettingsDialogs
import app.util.ShakeDetector
import app.util.Validator
import app.watchedevents.WatchedEventsEditorFragment
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.CreatePDFReportActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.floatingbuttons.FloatingButtonsGroupView
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import purchase.PurchaseManager
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Timer
import java.util.TimerTask

class CollectionFragment : BaseFragment(),
    MovieDatabase.ChangeListener,
    SyncManager.SyncListener,
    ShakeDetector.OnShakeListener,
    DrawerLayout.DrawerListener,
    FloatingButtonsGroupView.FloatingButtonsListener,
    CollectionCallback,
    MenuController.MenuListener,
    Validator {

    /**
     * Set only through setSyncing; onShake ignores shakes while it is true.
     */
    private var syncing = false
    /**
     * In split-screen mode selectedItemIds treats this value as the one selected item id; a null
     * or empty title gives an empty selection.
     */
    private var title: String? = null
    private var collectionViewContainer: RelativeLayout? = null
    private var loadingPlaceholderContainer: View? = null
    private var loadingPlaceholderProgress: View? = null
    private var loadingStageDescription: TextView? = null
    private var addItemButtons: FloatingButtonsGroupView? = null
    /**
     * The current layout-specific view. refreshCollectionView replaces it with a new instance
     * instead of updating it, so anything stored on the old view is lost unless copied across.
     */
    private var collectionView: CollectionView? = null
    /**
     * Item id handed to the view as selectedTitle when the screen resumes or the view is rebuilt;
     * it is cleared right after being applied and again in onPause.
     */
    private var pendingScrollItemId: String? = null
    /**
     * Applied in onCollectionReloaded only when not empty, and then the scroll position is dropped
     * so the view moves to this item instead.
     */
    private var pendingReloadItemId: String? = null
    /**
     * Captured in onPause from the view and reapplied on resume and after each rebuild, so a
     * layout switch or reload keeps the list where the user left it.
     */
    private var savedScrollPosition: Pair<Int, Int>? = null
    /**
     * Created once in setUpViews and kept for the life of the fragment; it owns the search text
     * and menu state, and saveState writes that state into the instance bundle.
     */
    private var collectionToolbar: MenuController? = null
    /**
     * The debounced search waiting on searchTimer; each new query cancels it before scheduling a
     * replacement.
     */
    private var searchTask: TimerTask? = null

    /**
     * Read from the fragment arguments. It decides whether the floating buttons are shown at
     * setup, and the first reload after it is set counts one app launch for the rate-us prompt.
     * onDatabaseReplaced sets it again.
     */
    private var applicationJustLaunched = false
    /**
     * True from refreshCollection until onCollectionReloaded handles a result while the fragment
     * is usable; while true, reload results that arrive when the fragment is unusable are retried.
     */
    private var refreshPending = false
    /**
     * Saved and restored across recreation. When true, onCreateView skips view setup and onResume
     * returns at once, leaving the fragment inert.
     */
    private var destroyed = false
    /**
     * Matched against the request code in onRequestPermissionsResult to recognise the camera
     * request from launchAction.
     */
    private val cameraPermissionRequestCode = 10
    /**
     * One background Timer thread for debounced searches. It is cancelled in onDestroy, and a
     * cancelled java.util.Timer throws IllegalStateException on any later schedule call.
     */
    private val searchTimer = Timer()

    // ========== Enums ==========

    enum class ArgumentKey {
        // Its name is the bundle key that readArguments looks up.
        ApplicationJustLaunched
    }

    /**
     * Stored in AppSettings, turned into a view by createCollectionView and cycled by
     * toggleViewType; phone landscape overrides all of them with the flow view.
     */
    enum class CollectionViewType {
        LIST,
        WALL,
        TABLET_BIG_LIST,
        TABLET_SPLIT_SCREEN,
    }

    /**
     * The name of each constant travels as the passcode Tag and as the sync request message, and
     * is turned back into a constant with valueOf; an unknown or empty name makes valueOf throw
     * IllegalArgumentException, which those callers catch and show as an error.
     */
    enum class CollectionAction {
        LAUNCH_SEARCH_TITLE,
        LAUNCH_BARCODE_SCANNER,
        LAUNCH_PERSONAL_DATA_EDITOR,
        DELETE_SELECTED_ITEMS,
        RESET_COLLECTION_NUMBERS,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        CHANGE_WATCHED
    }

    // ========== Lifecycle ==========

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment is never asked to prepare the options menu, so
        // onPrepareOptionsMenu would never fill it.
        setHasOptionsMenu(true)
        readArguments()
        if (savedInstanceState != null) {
            // Restores the flag so a recreated instance of a fragment marked destroyed stays
            // inert.
            destroyed = savedInstanceState.getBoolean("destroyed")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is always inflated so a view is returned even when destroyed; only the wiring
        // below depends on the flag.
        val rootView = inflater.inflate(R.layout.collection_view_fragment, container, false)
        if (!destroyed) {
            // When skipped, the view fields stay null and the null-safe calls elsewhere do
            // nothing.
            setUpViews(rootView, savedInstanceState)
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Discards any search still waiting to run; the timer cannot be reused afterwards.
        searchTimer.cancel()
        // Clears the database's dbListener, which onResume checks to choose between a cheap view
        // refresh and a full reload.
        MovieDatabase.instance.dbListener = null
    }

    override fun onPause() {
        super.onPause()
        // Keeps the typed search text so the refresh in onResume can reuse it.
        collectionToolbar?.captureSearchState()
        // Both ids are dropped so a stale target is not applied after the user comes back from
        // another screen.
        pendingScrollItemId = null
        pendingReloadItemId = null
        // The view reports its position before it stops receiving updates; onResume and
        // refreshCollectionView put it back.
        savedScrollPosition = collectionView?.getCurrentScrollPosition()
        addItemButtons?.hideTips()
        (activity as? MainBaseActivity)?.removeSensorListener(this)
        MovieDatabase.instance.removeListener(this)
        SyncManager.instance.removeListener(this)
        (activity as? MainBaseActivity)?.hideKeyboardIfFocused()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Any other request code is passed on to the base implementation.
        if (requestCode == cameraPermissionRequestCode) {
            // An interrupted request delivers no results and counts as denied
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.BARCODE_SCANNER)
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.dialog_camera_permission_denied))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // A destroyed fragment registers nothing, so it gets no database or sync callbacks.
        if (destroyed) return

        // Registered on every resume to match the removals in onPause.
        SyncManager.instance.addListener(this)
        val db = MovieDatabase.instance
        db.addListener(this)
        // Shake detection is only wired when the setting is on; onShake checks its own conditions
        // as well.
        if (AppSettings.getInstance().isShakeToRandomEnabled) {
            (activity as? MainBaseActivity)?.addSensorListener(this)
        }

        // Each handler below checks whether its own screen left a pending result on the activity
        // and consumes it through takePendingBundle; the group and filter handlers may start a
        // reload, and the editor handlers start personal data updates.
        handleMultipleDetailsResult()
        clearFilterListIfOpen()
        handleGroupResult()
        handlePersonalDataResult()
        handlePasscodeResult()
        handleLoanResult()
        handleWatchedEventsResult()
        closeSettingsIfOpen()
        closeBarcodeScannerIfOpen()
        closeSearchItemIfOpen()

        // When data is already loaded and the database needs no reload, the existing view only
        // gets its scroll position and selection back; otherwise a full reload starts with the
        // current search text, or an empty one without a toolbar.
        if (db.dbListener != null && !db.isReloadRequired()) {
            collectionView?.scrollPosition = savedScrollPosition
            collectionView?.selectedTitle = pendingScrollItemId
            pendingScrollItemId = null
            collectionView?.onCollectionChanged()
        } else {
            refreshCollection(collectionToolbar?.searchText.orEmpty())
        }

        // Brings the placeholder, floating buttons, title and toolbar in line with the database
        // state found on resume.
        updateUi()

        val purchase = PurchaseManager.instance
        // Pending purchase reporting runs only in the free build.
        if (purchase.isFreeBuild) {
            purchase.reportPendingPurchase()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("destroyed", destroyed)
        // Toolbar and view state go into the same bundle and are read back by MenuController's
        // constructor and restoreState in setUpViews.
        collectionToolbar?.saveState(outState)
        collectionView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The controller decides the items; onPrepareMenuRequested feeds it the selection state it
        // needs.
        collectionToolbar?.populateMenu(menu)
    }

    /**
     * Called from outside the fragment; it takes effect at the next onCreateView or onResume.
     */
    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * Sets the id that selectedItemIds uses in split-screen mode.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * Set from outside; while true, shakes are ignored.
     */
    fun setSyncing(syncing: Boolean) {
        this.syncing = syncing
    }

    /**
     * The rate-us prompt is offered only when the scanner actually returned a bundle, not when it
     * merely closed without one.
     */
    private fun closeBarcodeScannerIfOpen() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.BARCODE_SCANNER) &&
            mainActivity.takePendingBundle() != null
        ) {
            RateUsManager.showRateUsIfNeeded(mainActivity)
        }
    }

    /**
     * The settings screen's result is consumed and ignored so it cannot be mistaken for another
     * screen's result later.
     */
    private fun closeSettingsIfOpen() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.SETTINGS)) {
            mainActivity.takePendingBundle()
        }
    }

    /**
     * Same rule as the scanner: the rate-us prompt is offered only when the search screen returned
     * a bundle.
     */
    private fun closeSearchItemIfOpen() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.SEARCH_ITEM) &&
            mainActivity.takePendingBundle() != null
        ) {
            RateUsManager.showRateUsIfNeeded(mainActivity)
        }
    }

    /**
     * After the filter list closes, the data is reloaded with an empty search string, so any typed
     * search is not applied to that reload.
     */
    private fun clearFilterListIfOpen() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.COLLECTION_FILTER_LIST)) {
            mainActivity.takePendingBundle()
            refreshCollection("")
        }
    }

    /**
     * Handles the return from the item details pager opened by onItemClicked.
     */
    private fun handleMultipleDetailsResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS)) {
            val result = mainActivity.takePendingBundle()
            if (result != null) {
                // When the user swiped to another item, that item becomes the selection and the
                // old scroll position is dropped so the view moves to it.
                if (result.getBoolean("WasSwiped", false)) {
                    val currentItemId = result.getString("CurrentItemId", null)
                    collectionView?.selectedTitle = currentItemId
                    collectionView?.scrollPosition = null
                }
                // The title and buttons are refreshed and the search field gets focus again,
                // whether or not the user swiped.
                updateUi()
                collectionToolbar?.focusSearch()
            }
        }
    }

    /**
     * The group is stored as its sortOrder int under "Group2", with DUMMY_OWNED_RENTAL_DIGITAL as
     * the default when nothing is stored.
     */
    private fun handleGroupResult() {
        if (activity == null) return
        val mainActivity = activity as MainBaseActivity
        if (!mainActivity.hasPendingFragment(FragmentRouter.Screen.GROUPS)) return

        val result = (activity as? MainBaseActivity)?.takePendingBundle()!!
        // A cancelled group screen leaves the stored group and the data untouched.
        if (result.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) return

        try {
            // A missing or wrong-typed result throws here, and the catch below shows the exception
            // message.
            val selectedGroup = result.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as Group
            val currentGroup = Group.fromSortOrder(
                AppSettings.getInstance().preferences.getInt(
                    "Group2",
                    Group.DUMMY_OWNED_RENTAL_DIGITAL.sortOrder
                )
            )
            // Writing and reloading happen only when the group really changed; picking the current
            // group again does nothing.
            if (currentGroup != selectedGroup) {
                // commit writes synchronously, so the new group is stored before the reload below
                // starts.
                AppSettings.getInstance().preferences.edit()
                    .putInt("Group2", selectedGroup.sortOrder)
                    .commit()
                if (collectionToolbar != null && MovieDatabase.instance.dbListener != null) {
                    // The labels get the title count from before the reload; later updates come
                    // through onPrepareMenuRequested.
                    collectionToolbar?.updateMenuLabels(
                        MovieDatabase.instance.dbListener!!.titles.size
                    )
                }
                refreshCollection("")
            }
        } catch (t: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(t.message)
        }
    }

    /**
     * The editor returns its edits as one encoded string; the codec parses it once and derives
     * both the values and the list of columns to write.
     */
    private fun handlePersonalDataResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.PERSONAL_DATA_EDITOR)) {
            val result = mainActivity.takePendingBundle()
            if (result != null) {
                try {
                    val changedFieldsString = result.getString("ChangedFieldsString")
                    if (changedFieldsString != null) {
                        val codec = ChangedFieldsCodec.instance
                        val changedFields = codec.parse(changedFieldsString)
                        val personalData = codec.toPersonalData(changedFields)
                        val dataFields = codec.toColumns(changedFields)
                        // The update goes to every selected item and runs asynchronously; the
                        // selection is cleared right after it starts, and results arrive through
                        // onDataSynced.
                        SyncManager.instance.startPersonalDataUpdate(
                            SyncManager.SyncDataRequest(selectedItemIds, personalData, dataFields)
                        )
                        clearSelection()
                    }
                } catch (t: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                }
            }
        }
    }

    /**
     * Only a successful check continues. It lifts the parental lock for the session through
     * parentalControlsBypassed and resumes the action named in Tag.
     */
    private fun handlePasscodeResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            val result = mainActivity.takePendingBundle()
            if (result != null &&
                result.getBoolean(PasscodeFragment.ResultKey.Success.name, false)) {
                AppSettings.getInstance().parentalControlsBypassed = true
                try {
                    val tag = result.getString(PasscodeFragment.ArgumentKey.Tag.name, "")
                    val action = CollectionAction.valueOf(tag)
                    // The change request is made directly instead of through checkPasscodeThenRun,
                    // so the passcode is not asked for twice.
                    requestCollectionChange(action)
                } catch (t: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                }
            }
        }
    }

    /**
     * Applies the loan editor's result to all selected items unless the editor was cancelled.
     */
    private fun handleLoanResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.LOAN_INFO_EDITOR)) {
            val result = mainActivity.takePendingBundle()
            if (result != null &&
                !result.getBoolean(LoanInfoEditorFragment.LoanField.Cancelled.name, false)) {
                try {
                    // Starts from the current date and time, so a missing due date defaults to two
                    // weeks from now; for example, a result on the 3rd at 10:00 defaults to the
                    // 17th at 10:00.
                    val todayPlus14 = GregorianCalendar()
                    todayPlus14.add(Calendar.DATE, 14)
                    // When the editor sends no name, the literal placeholder "<person>" is
                    // written.
                    val lentTo = result.getString(
                        LoanInfoEditorFragment.LoanField.LentTo.name,
                        "<person>"
                    )
                    val lentDue = result.getLong(
                        LoanInfoEditorFragment.LoanField.LentDue.name,
                        todayPlus14.timeInMillis
                    )
                    val personalData = PersonalData()
                    personalData.loan.lentTo = lentTo
                    personalData.loan.dueDate = lentDue
                    // Only the two loan columns are listed, so the other personal data fields are
                    // left alone.
                    val dataFields = ArrayList<ItemColumn>()
                    dataFields.add(ItemColumn.LENT_TO)
                    dataFields.add(ItemColumn.LENT_DUE)
                    SyncManager.instance.startPersonalDataUpdate(
                        SyncManager.SyncDataRequest(selectedItemIds, personalData, dataFields)
                    )
                    clearSelection()
                } catch (t: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                }
            }
        }
    }

    /**
     * Applies the watched events editor's list to all selected items unless the editor was
     * cancelled.
     */
    private fun handleWatchedEventsResult() {
        val mainActivity = activity as? MainBaseActivity ?: return
        if (mainActivity.hasPendingFragment(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR)) {
            val result = mainActivity.takePendingBundle()
            if (result != null &&
                !result.getBoolean(WatchedEventsEditorFragment.ResultKey.Cancelled.name, false)) {
                try {
                    // An unchecked cast; a missing or wrong-typed value throws and is shown by the
                    // catch below.
                    val events = result.getSerializable(
                        WatchedEventsEditorFragment.ResultKey.ResultCalroLia.name
                    ) as ArrayList<WatchedEvent>

                    val personalData = PersonalData()
                    personalData.watchedEvents.addAll(events)
                    val dataFields = ArrayList<ItemColumn>()
                    // Only the watched events column is written, using the list the editor
                    // returned.
                    dataFields.add(ItemColumn.WATCHED_EVENTS)

                    SyncManager.instance.startPersonalDataUpdate(
                        SyncManager.SyncDataRequest(selectedItemIds, personalData, dataFields)
                    )
                    clearSelection()
                } catch (t: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                }
            }
        }
    }

    // ========== Setup ==========

    private fun readArguments() {
        // No arguments, or no stored flag, leaves applicationJustLaunched false.
        val arguments = getArguments()
        applicationJustLaunched = arguments?.getBoolean(ArgumentKey.ApplicationJustLaunched.name) ?: false
    }

    private fun setUpViews(rootView: View, savedInstanceState: Bundle?) {
        loadingPlaceholderContainer = rootView.findViewById(R.id.loading_placeholder_container)
        loadingPlaceholderProgress = rootView.findViewById(R.id.loading_placeholder_progress)
        loadingStageDescription = rootView.findViewById(R.id.loading_placeholder_stage_description)

        // addItemButtons has to be assigned before createCollectionView runs, because that method
        // sets its visibility.
        addItemButtons = rootView.findViewById(R.id.add_item_floating_buttons_group)
        addItemButtons?.setListener(this)

        // The buttons are shown and collapsed unless the app was just launched with a network
        // connection; in that case they keep the layout's visibility. createCollectionView may
        // still override it, for example hiding them in phone landscape.
        if (!applicationJustLaunched) {
            addItemButtons?.visibility = View.VISIBLE
            addItemButtons?.collapseAll()
        } else if (!SyncManager.instance.isNetworkAvailable(requireContext())) {
            addItemButtons?.visibility = View.VISIBLE
            addItemButtons?.collapseAll()
        }

        collectionView = createCollectionView()
        collectionView?.callback = this
        // restoreState gets the raw saved bundle, which is null on a first launch.
        collectionView?.restoreState(savedInstanceState)
        collectionViewContainer = rootView.findViewById(R.id.collection_view_container)
        collectionViewContainer?.addView(collectionView as View)

        // The controller survives view recreation, so it is only created the first time; it reads
        // its own saved state from the bundle.
        if (collectionToolbar == null) {
            collectionToolbar = MenuController(requireContext(), this, savedInstanceState)
        }
    }

    /**
     * Inflates the view for the current layout and wires its floating button hooks; the caller
     * sets callback and adds the view to the container.
     */
    private fun createCollectionView(): CollectionView? {
        val listener = object : FloatingButtonsGroupView.FabStateListener {
            // Opening the menu hides the add button only while no sync is running.
            override fun onOpened() {
                if (!SyncManager.instance.isBusy) {
                    addItemButtons?.hideAddButton()
                }
            }

            override fun onClosed() {
                addItemButtons?.resetAddButton()
            }
        }

        val viewType = AppSettings.getInstance().collectionViewType
        var view: CollectionView? = null

        // Phone landscape is checked first, so it overrides the stored view type; the view stays
        // null when no branch matches.
        when {
            AppSettings.getInstance().isPhoneLandscape -> {
                addItemButtons?.visibility = View.GONE
                // Inflated without a parent, so layout parameters from the XML root are not
                // applied; the container gives the view default ones when adding it.
                val flowView = layoutInflater.inflate(
                    R.layout.collection_view_fragment_items_flow_view, null
                ) as CollectionFlowView
                view = flowView
                // Each layout exposes the button listener through its own member, which is why
                // every branch wires it separately.
                flowView.floatingButtonsListener = listener
            }
            viewType == CollectionViewType.WALL -> {
                addItemButtons?.visibility = View.VISIBLE
                val wallView = layoutInflater.inflate(
                    R.layout.collection_view_fragment_wall_view, null
                ) as CollectionWallView
                view = wallView
                wallView.setFloatingButtonsListener(listener)
            }
            // LIST and TABLET_BIG_LIST share one layout and differ only in the adapter view mode.
            viewType == CollectionViewType.LIST -> {
                addItemButtons?.visibility = View.VISIBLE
                val listView = layoutInflater.inflate(
                    R.layout.collection_view_fragment_list_view, null
                ) as CollectionListView
                view = listView
                listView.floatingButtonsGroup = listener
                listView.setListMode(CollectionListViewAdapter.ViewMode.SMALL)
            }
            viewType == CollectionViewType.TABLET_BIG_LIST -> {
                addItemButtons?.visibility = View.VISIBLE
                val listView = layoutInflater.inflate(
                    R.layout.collection_view_fragment_list_view, null
                ) as CollectionListView
                view = listView
                listView.floatingButtonsGroup = listener
                listView.setListMode(CollectionListViewAdapter.ViewMode.BIG)
            }
            viewType == CollectionViewType.TABLET_SPLIT_SCREEN -> {
                addItemButtons?.visibility = View.VISIBLE
                val splitView = layoutInflater.inflate(
                    R.layout.collection_view_fragment_split_view, null
                ) as CollectionSplitView
                view = splitView
                // The split view holds the fragment through a WeakReference, so it does not keep
                // the fragment alive on its own.
                splitView.listenerRef = WeakReference(this)
                splitView.collectionDataType = (ItemDetailsFragment.DataSource.RegularCollectionData)
            }
        }
        return view
    }

    // ========== Refresh & Loading ==========

    private fun refreshCollection(searchString: String) {
        // Clears the repairing flag before a normal load so the loading placeholder is not held
        // open by it.
        MovieDatabase.instance.setRepairing(false)
        // The load is asynchronous; its outcome arrives in onCollectionReloaded, which rebuilds
        // the view.
        MovieDatabase.instance.loadDatabase(requireContext(), searchString)
        refreshPending = true
    }

    /**
     * Used after selection flags change; it redraws the title count and the adapter without
     * reloading data.
     */
    private fun refreshSelectionState() {
        updateActionBarTitle()
        collectionView?.refreshAdapter()
    }

    /**
     * Rebuilds the collection view from the current settings and the loaded data; it runs after a
     * successful reload and after a layout change.
     */
    private fun refreshCollectionView() {
        if (isUnusable() || collectionViewContainer == null) return

        try {
            // A missing dbListener throws here, the catch below swallows it, and the old view
            // stays in place.
            val dbListener = MovieDatabase.instance.dbListener!!
            val collectionEmpty = dbListener.titles.size == 0

            // The one-time hint explains an empty result while the favorites filter is on; the
            // stored flag keeps it from showing again.
            if (collectionEmpty &&
                AppSettings.getInstance().isCollectionFavoritesFilterActive &&
                !AppSettings.getInstance().settingsPreferences.getBoolean("FAVORITES_HINT_WAS_SHOWN", false)
            ) {
                (activity as? MainBaseActivity)?.showTitledMessage(
                    getString(R.string.favorites),
                    getString(R.string.dialog_favorites_hint_message)
                )
                AppSettings.getInstance().settingsPreferences.edit()
                    .putBoolean("FAVORITES_HINT_WAS_SHOWN", true)
                    .apply()
            }

            exitTransition = null
            // The old view is detached before its replacement is created and added, and its scroll
            // position and selection are copied across from the fields.
            collectionView?.onDetach()
            collectionView = createCollectionView()
            collectionView?.callback = this
            collectionView?.scrollPosition = savedScrollPosition
            collectionView?.selectedTitle = pendingScrollItemId
            // Both pending ids are used up by this rebuild.
            pendingScrollItemId = null
            pendingReloadItemId = null
            collectionView?.onCollectionChanged()
            // removeAllViews keeps at most one collection view in the container.
            collectionViewContainer?.removeAllViews()
            collectionViewContainer?.addView(collectionView as? View)
        } catch (t: Exception) {
            // Ignore
        }
    }

    /**
     * Shows the placeholder without any stage text.
     */
    private fun updateUi() {
        updateLoadingState(null)
    }

    /**
     * Shows either the loading placeholder or the collection, and sets the floating buttons, title
     * and toolbar to match.
     */
    private fun updateLoadingState(stageDescription: String?) {
        val db = MovieDatabase.instance

        // The collection is shown only while the database is neither repairing nor holding a sync
        // or state provider; otherwise the placeholder hides it.
        if (!db.isRepairing() && !db.hasSyncProvider() && !db.hasStateProvider()) {
            loadingPlaceholderContainer?.visibility = View.GONE
            (collectionView as? View)?.visibility = View.VISIBLE
        } else {
            // An empty or null description hides the stage line instead of showing a blank one.
            if (TextUtils.isEmpty(stageDescription)) {
                loadingStageDescription?.visibility = View.GONE
            } else {
                loadingStageDescription?.text = stageDescription
                loadingStageDescription?.visibility = View.VISIBLE
            }
            loadingPlaceholderContainer?.visibility = View.VISIBLE
            (collectionView as? View)?.visibility = View.GONE
        }

        // The add button also waits for SyncManager to be idle, so it can stay hidden after the
        // collection is already visible.
        if (!db.isRepairing() && !db.hasSyncProvider() && !db.hasStateProvider() && !SyncManager.instance.isBusy) {
            addItemButtons?.showAddButton()
            addItemButtons?.updateTips()
        } else {
            addItemButtons?.hideTips()
            addItemButtons?.collapseAll()
        }

        collectionView?.onLoadingStateChanged()
        updateActionBarTitle()
        // Phone landscape uses the full screen: the toolbar is hidden and the drawer locked
        // closed. Every other case restores both.
        if (AppSettings.getInstance().isPhoneLandscape) {
            (activity as? MainBaseActivity)?.hideToolbar()
            (activity as? MainBaseActivity)?.closeDrawerLocked()
        } else {
            (activity as? MainBaseActivity)?.unlockDrawer()
            (activity as? MainBaseActivity)?.showToolbar()
        }
    }

    /**
     * Called when the database reports it is updating; it checks isUnusable itself because that
     * callback does not.
     */
    private fun showUpdatingDataMessage() {
        if (isUnusable()) return
        updateLoadingState(getString(R.string.updating_data_base))
    }

    // ========== Selection ==========

    private fun updateActionBarTitle() {
        // Zero selected shows the tab title with the menu icon; one or more shows the count
        // followed by the localised word, for example "3 selected", with a back arrow that leaves
        // selection mode.
        val selectedCount = selectedItemInfos.size
        if (selectedCount == 0) {
            (activity as? MainBaseActivity)?.supportActionBar?.title = getString(getTitleResId())
            (activity as? MainBaseActivity)?.updateDrawerToggle(Drawer.NavigationIcon.HAMBURGER)
        } else {
            (activity as? MainBaseActivity)?.supportActionBar?.title =
                "$selectedCount ${getString(R.string.tab_collection_titles_selected)}"
            (activity as? MainBaseActivity)?.updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW)
        }
    }

    /**
     * Ids the edit actions apply to. Split-screen mode uses only the title field; the other modes
     * collect every item state whose isFavorite flag is set.
     */
    private val selectedItemIds: ArrayList<String>
        get() {
            val result = ArrayList<String>()
            if (AppSettings.getInstance().collectionViewType == CollectionViewType.TABLET_SPLIT_SCREEN) {
                if (!TextUtils.isEmpty(title)) {
                    result.add(title!!)
                }
            } else {
                // Without loaded data the selection is empty rather than an error.
                val itemStates = MovieDatabase.instance.dbListener ?: return result
                for (state in itemStates.itemStates.values) {
                    if (state.isFavorite) {
                        result.add(state.itemId)
                    }
                }
            }
            return result
        }

    /**
     * Unlike selectedItemIds, this always reads the isFavorite flags, even in split-screen mode.
     */
    private val selectedItemInfos: ArrayList<SectionIndex.ItemState>
        get() {
            val result = ArrayList<SectionIndex.ItemState>()
            val itemStates = MovieDatabase.instance.dbListener ?: return result
            for (state in itemStates.itemStates.values) {
                if (state.isFavorite) {
                    result.add(state)
                }
            }
            return result
        }

    /**
     * True as soon as one selected item that is neither a TV series, an episode nor of undefined
     * type is lent out; the check needs the item type's table name.
     */
    private fun hasSelectedMovies(): Boolean {
        val itemStates = MovieDatabase.instance.dbListener!!
        for ((itemId, state) in itemStates.itemStates) {
            if (state.isFavorite) {
                val mediaType = MovieDatabase.instance.getItemType(itemId).value ?: MediaType2.UNDEFINED
                if (mediaType != MediaType2.TV_SERIES_EPISODE && mediaType != MediaType2.TV_SERIES && mediaType != MediaType2.UNDEFINED) {
                    val tableName = mediaType.tableName!!
                    if (MovieDatabase.instance.isLentOut(tableName, itemId)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true for an empty selection, since no selected item fails the check; the first
     * unchecked item returns false.
     */
    private fun allSelectedChecked(): Boolean {
        val itemStates = MovieDatabase.instance.dbListener!!
        for ((itemId, state) in itemStates.itemStates) {
            if (state.isFavorite) {
                val itemType = MovieDatabase.instance.getItemType(itemId).value ?: MediaType2.UNDEFINED
                if (!MovieDatabase.instance.getCheckedState(itemId, itemType).first) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Also true for an empty selection; any selected item that is not a TV series returns false.
     */
    private fun allSelectedAreSeries(): Boolean {
        val itemStates = MovieDatabase.instance.dbListener!!
        for ((itemId, state) in itemStates.itemStates) {
            if (state.isFavorite) {
                val itemType = MovieDatabase.instance.getItemType(itemId).value ?: MediaType2.UNDEFINED
                if (itemType != MediaType2.TV_SERIES) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Null-safe version of the selection check, returning false when no data is loaded.
     */
    fun hasSelectedItems(): Boolean {
        val entries = MovieDatabase.instance.dbListener?.itemStates?.entries
        if (entries != null) {
            for (entry in entries) {
                if (entry.value.isFavorite) {
                    return true
                }
            }
        }
        return false
    }

    // ========== Selection Actions ==========

    private fun removeFromFavorites() {
        // Switches the favorites filter to its opposite and reloads with an empty search.
        AppSettings.getInstance().setCollectionFavoritesFilterActive(
            !AppSettings.getInstance().isCollectionFavoritesFilterActive
        )
        refreshCollection("")
        // Both toolbar buttons show filter state, so both are updated after the change.
        collectionToolbar?.updateFavoritesButton()
        collectionToolbar?.updateFiltersButton()
    }

    /**
     * Unchecks every selected item one by one; setItemChecked returns null on success or an error
     * message, which is shown before the loop moves on to the next item.
     */
    private fun removeSelectedFromFavorites() {
        val itemStates = MovieDatabase.instance.dbListener!!
        for ((itemId, state) in itemStates.itemStates) {
            if (state.isFavorite) {
                val itemType = MovieDatabase.instance.getItemType(itemId).value ?: MediaType2.UNDEFINED
                val error = MovieDatabase.instance.setItemChecked(itemId, itemType, false) ?: continue
                (activity as? MainBaseActivity)?.showErrorMessage(error)
            }
        }
        clearSelection()
        // The data is reloaded only while the favorites filter is on; otherwise the list is not
        // reloaded after unchecking.
        if (AppSettings.getInstance().isCollectionFavoritesFilterActive) {
            refreshCollection("")
        }
    }

    // ========== Sorting & Filtering ==========

    private fun openSortDirectionDialog() {
        // The stored direction falls back to the default when missing, and UNDEFINED is mapped to
        // the default again, so the dialog always opens with a real direction.
        val defaultDirection = AppSettings.defaultSortDirection
        val sortDir = SortDirection.LOOKUP.fromValue(
            AppSettings.getInstance().preferences
                .getInt("sort_direction_option", defaultDirection.value)
        )
        val direction = if (sortDir == SortDirection.UNDEFINED)
            defaultDirection
        else
            sortDir

        SettingsDialogs.showSortDirectionDialog(activity, direction, object : SettingsDialogs.SortDirectionDialogListener {
            override fun onSelected(newDirection: SortDirection) {
                // UNDEFINED is never stored; it is replaced by the default direction before
                // writing.
                val selectedDirection = if (newDirection == SortDirection.UNDEFINED)
                    AppSettings.defaultSortDirection
                else
                    newDirection
                AppSettings.getInstance().preferences.edit()
                    .putInt("sort_direction_option", selectedDirection.value)
                    .commit()
                val toolbar = collectionToolbar
                if (toolbar != null) {
                    toolbar.updateMenuLabels(MovieDatabase.instance.dbListener?.titles?.size ?: 0)
                }
                // The reload keeps the current search text so the new order applies to the same
                // results.
                refreshCollection(collectionToolbar?.searchText.orEmpty())
            }

            override fun onCancel() {}
        })
    }

    private fun openSortDialog() {
        // UNDEFINED is left out so it cannot be picked.
        val sortOptions = ArrayList<MediaSortOption>()
        for (option in MediaSortOption.values()) {
            if (option != MediaSortOption.UNDEFINED) {
                sortOptions.add(option)
            }
        }
        val currentSort = MediaSortOption.fromCode(
            AppSettings.getInstance().preferences
                .getInt("sort_item_position", AppSettings.defaultSortItemsBy.code)
        )

        SettingsDialogs.showSortDialog(
            activity,
            sortOptions,
            currentSort,
            object : SettingsDialogs.SortDialogListener {
                override fun onSelected(sortOption: MediaSortOption) {
                    val storedSort = MediaSortOption.fromCode(
                        AppSettings.getInstance().preferences
                            .getInt("sort_item_position", AppSettings.defaultSortItemsBy.code)
                    )
                    // Choosing the sort field that is already stored does nothing, so the
                    // direction picked separately is kept in that case.
                    if (storedSort != sortOption) {
                        AppSettings.getInstance().preferences.edit()
                            .putInt("sort_item_position", sortOption.code)
                            .commit()
                        // A new sort field also resets the direction to that field's own
                        // direction, overwriting any direction chosen before.
                        AppSettings.getInstance().preferences.edit()
                            .putInt("sort_direction_option", sortOption.direction.value)
                            .commit()
                        // The reload only happens when a toolbar exists, since it reads the search
                        // text from there.
                        if (collectionToolbar != null) {
                            val db = MovieDatabase.instance.dbListener
                            if (db != null) {
                                collectionToolbar?.updateMenuLabels(db.titles.size)
                            }
                            refreshCollection(collectionToolbar?.searchText.orEmpty())
                        }
                    }
                }

                override fun onCancel() {}
            }
        )
    }

    // ========== Search ==========

    private fun scheduleSearch(searchString: String) {
        // Debounces typing: every call cancels the task still waiting and schedules a new one, so
        // typing "abc" quickly gives one reload for "abc" one second after the last key.
        if (searchTask != null) {
            searchTask!!.cancel()
        }
        val task = object : TimerTask() {
            override fun run() {
                // run executes on the Timer thread, so the field is cleared there and the reload
                // is posted to the UI thread.
                searchTask = null
                // A detached fragment drops the search instead of touching the activity.
                if (activity == null) return
                activity!!.runOnUiThread {
                    refreshCollection(searchString)
                }
            }
        }
        searchTask = task
        // The delay is in milliseconds, so the search runs one second after it is scheduled.
        searchTimer.schedule(task, 1000)
    }

    // ========== Navigation ==========

    private fun openFilterList() {
        (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.COLLECTION_FILTER_LIST)
    }

    /**
     * The wall layout opens its own customization panel, the list layouts open the settings
     * screen, and split-screen does nothing.
     */
    private fun openListCustomization() {
        if (AppSettings.getInstance().collectionViewType === CollectionViewType.WALL) {
            val wallView = collectionView as CollectionWallView
            wallView.showCustomizationPanel()
        } else if (AppSettings.getInstance().collectionViewType === CollectionViewType.LIST ||
            AppSettings.getInstance().collectionViewType === CollectionViewType.TABLET_BIG_LIST) {
            (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.LIST_CUSTOMIZATION_SETTINGS)
        }
    }

    /**
     * Opens the groups screen with the stored group selected and counters shown; handleGroupResult
     * applies the choice on the next resume.
     */
    private fun showGroupsItem() {
        val selectedGroup = Group.fromSortOrder(
            AppSettings.getInstance().preferences
                .getInt("Group2", Group.DUMMY_OWNED_RENTAL_DIGITAL.sortOrder)
        )
        val args = Bundle()
        args.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, selectedGroup)
        args.putBoolean(GroupsFragment.ArgumentKey.ShowItemsInGroupCounters.name, true)
        args.putBoolean(GroupsFragment.ArgumentKey.ShowAllGroupsItem.name, true)
        args.putBoolean(GroupsFragment.ArgumentKey.ShowOwnedRentalDigitalGroupItem.name, true)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, args)
    }

    // ========== View Customization ==========

    private fun toggleViewType() {
        // Switching is ignored while the database is repairing or before data is loaded.
        val database = MovieDatabase.instance
        if (database.isRepairing() || database.dbListener == null) return

        // Phones flip between wall and list, and any other stored type goes to wall; on tablets,
        // split-screen and unknown types also wrap to wall.
        val currentViewType = AppSettings.getInstance().collectionViewType
        // Tablets cycle through all four layouts, phones only between wall and list
        val nextViewType = if (resources.getBoolean(R.bool.isTablet)) {
            when (currentViewType) {
                CollectionViewType.WALL -> CollectionViewType.LIST
                CollectionViewType.LIST -> CollectionViewType.TABLET_BIG_LIST
                CollectionViewType.TABLET_BIG_LIST -> CollectionViewType.TABLET_SPLIT_SCREEN
                else -> CollectionViewType.WALL
            }
        } else {
            if (currentViewType == CollectionViewType.WALL) CollectionViewType.LIST else CollectionViewType.WALL
        }

        // The new type is stored first because refreshCollectionView creates the new view from the
        // stored setting; no data reload is needed.
        AppSettings.getInstance().setCollectionViewType(nextViewType)
        collectionToolbar?.updateChangeViewButton(nextViewType)
        refreshCollectionView()
    }

    // ========== PDF Report ==========

    private fun createPdfReport() {
        // Temporary accounts, whose stored username starts with "tmp-", cannot create a report and
        // are offered the profile editor instead.
        val username = AppSettings.getInstance().preferences.getString("username", "")
        if (username!!.startsWith("tmp-")) {
            AlertDialog.Builder(activity)
                .setMessage(getString(R.string.dialog_message_no_pdf_for_temp_user))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.yes),
                    DialogInterface.OnClickListener { dialog, which -> openProfileEditor() }
                )
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show()
        } else {
            // Builds a ";"-separated id list from the selected items, or from every listed title
            // when nothing is selected.
            val selectedIds = StringBuilder()
            if (selectedItemInfos.size > 0) {
                val itemStates = MovieDatabase.instance.dbListener!!
                for ((itemId, state) in itemStates.itemStates) {
                    if (state.isFavorite) {
                        selectedIds.append(itemId)
                        selectedIds.append(";")
                    }
                }
            } else {
                val itemStates = MovieDatabase.instance.dbListener!!
                for (titleId in itemStates.titles) {
                    selectedIds.append(titleId)
                    selectedIds.append(";")
                }
            }
            // Removes the trailing separator, for example "a;b;" becomes "a;b"; an empty list
            // stays empty.
            if (selectedIds.length > 0) {
                selectedIds.deleteCharAt(selectedIds.length - 1)
            }
            val selectedIdsStr = selectedIds.toString()
            val sortBy = MediaSortOption.fromCode(
                AppSettings.getInstance().preferences
                    .getInt("sort_item_position", AppSettings.defaultSortItemsBy.code)
            )
            val sortDirection = SortDirection.LOOKUP.fromValue(
                AppSettings.getInstance().preferences
                    .getInt("sort_direction_option", AppSettings.defaultSortDirection.value)
            )
            // The report activity gets the ids and the stored sort field and direction as strings,
            // using toString on both values.
            val intent = Intent(activity, CreatePDFReportActivity::class.java)
            intent.putExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS", selectedIdsStr)
            intent.putExtra("INTENT_EXTRA_KEY_SORT_BY", sortBy.toString())
            intent.putExtra("INTENT_EXTRA_KEY_SORT_DIRECTION", sortDirection.toString())
            requireActivity().startActivity(intent)
        }
    }

    /**
     * Asks for confirmation, then checks the conditions under which this change is refused.
     */
    private fun resetCollectionNumbers() {
        AlertDialog.Builder(activity)
            .setMessage(requireActivity().getString(R.string.dialog_sure_reset_collection_number))
            .setPositiveButton(
                requireActivity().getString(R.string.yes),
                DialogInterface.OnClickListener { dialog, which ->
                    if (FilterManager.instance.getCurrentFilter().getMode() != FilterManager.FilterMode.NO_FILTER) {
                        showFilterActiveDialog()
                    } else if (hasHiddenGroupItems()) {
                        showInvisibleItemsDialog()
                    } else {
                        val dataSource = MovieDatabase.instance.dbListener!!
                        // Every id in the loaded title list is sent to
                        // SyncManager.startDeleteItems.
                        val idList = ArrayList(dataSource.titles)
                        SyncManager.instance.startDeleteItems(SyncManager.ItemIdsParams(idList))
                    }
                }
            )
            .setNegativeButton(
                requireActivity().getString(R.string.no),
                DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }
            )
            .show()
    }

    private fun showFilterActiveDialog() {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.dialog_cant_reset_collection_number_because_filter_active))
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    /**
     * True when the stored group hides at least one item. The pseudo-group DUMMY_ALL hides
     * nothing.
     */
    private fun hasHiddenGroupItems(): Boolean {
        val group = Group.fromSortOrder(
            AppSettings.getInstance().preferences.getInt(
                "Group2",
                AppSettings.defaultRentalType.sortOrder
            )
        )
        if (group == Group.DUMMY_ALL) return false

        // Per-group counts decide it: for example, with RENTED stored and counts RENTED 5 and
        // DIGITAL 2, DIGITAL has items outside the view, so the result is true.
        val groupCounts = MovieDatabase.instance.countByGroup()
        if (group == Group.DUMMY_OWNED_RENTAL_DIGITAL) {
            // Owned, rented and digital groups are all visible in this combined group
            for ((g, count) in groupCounts) {
                if (g != Group.DUMMY_ALL &&
                    g != Group.DUMMY_OWNED_RENTAL_DIGITAL &&
                    g != Group.OWNED_FOR_KEEPS &&
                    g != Group.OWNED_FOR_SALE &&
                    g != Group.OWNED_FOR_TRADE &&
                    g != Group.OWNED_FOR_TRADE_OR_SALE &&
                    g != Group.DIGITAL &&
                    g != Group.RENTED &&
                    count > 0) {
                    return true
                }
            }
        } else {
            // For a single stored group, any other real group with a positive count means items
            // are hidden.
            for ((g, count) in groupCounts) {
                if (g != Group.DUMMY_ALL &&
                    g != Group.DUMMY_OWNED_RENTAL_DIGITAL &&
                    g != group &&
                    count > 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun showInvisibleItemsDialog() {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.dialog_cant_reset_collection_number_because_invisible_items_from_group))
            .setCancelable(true)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show()
    }

    private fun showRatePrompt() {
        (activity as? MainBaseActivity)?.checkCrashReport()
    }

    // ========== Permissions ==========

    private fun checkPasscodeThenRun(action: CollectionAction) {
        // The passcode screen is shown when the stored setting disallows editing and
        // isParentalControlsBlocking returns false; otherwise the change goes straight to the sync
        // step.
        if (AppSettings.getInstance().settingsPreferences.getBoolean("key_disallow_collection_editing", false) &&
            !AppSettings.getInstance().isParentalControlsBlocking()
        ) {
            // Each action maps to the title the passcode screen shows, so a new CollectionAction
            // constant also needs an entry here.
            val titleResId: Int = when (action) {
                CollectionAction.LAUNCH_SEARCH_TITLE -> R.string.adding_titles
                CollectionAction.LAUNCH_BARCODE_SCANNER -> R.string.barcode_scanner
                CollectionAction.LAUNCH_PERSONAL_DATA_EDITOR -> R.string.personal_data
                CollectionAction.DELETE_SELECTED_ITEMS -> R.string.delete
                CollectionAction.RESET_COLLECTION_NUMBERS -> R.string.reset_collection_numbers
                CollectionAction.CHANGE_LOAN_TO -> R.string.loan_to
                CollectionAction.CHANGE_LENT_RETURN -> R.string.lent_returned
                CollectionAction.CHANGE_WATCHED -> R.string.watched
            }
            val args = Bundle()
            args.putSerializable(PasscodeFragment.ArgumentKey.Mode.name, PasscodeFragment.Mode.CheckPasscode)
            // The action name comes back as Tag in the result, which handlePasscodeResult parses
            // to resume the action.
            args.putString(PasscodeFragment.ArgumentKey.Tag.name, action.name)
            args.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name, titleResId)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE,
                args
            )
        } else {
            requestCollectionChange(action)
        }
    }

    /**
     * The action does not run yet; it waits until the sync finishes, and onCollectionResult
     * launches it from the request message.
     */
    private fun requestCollectionChange(action: CollectionAction) {
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        request.message = action.name
        SyncManager.instance.startCollectionSync(request)
    }

    private fun launchAction(action: CollectionAction) {
        // Starting to add items dismisses the add-item help tips for good.
        if (action === CollectionAction.LAUNCH_SEARCH_TITLE ||
            action === CollectionAction.LAUNCH_BARCODE_SCANNER) {
            AppSettings.getInstance().dismissAddItemHelpTips()
        }

        when (action) {
            CollectionAction.LAUNCH_SEARCH_TITLE -> {
                (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.SEARCH_ITEM)
            }
            CollectionAction.LAUNCH_BARCODE_SCANNER -> {
                // Without camera permission, a runtime request is made and
                // onRequestPermissionsResult opens the scanner when it is granted.
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            cameraPermissionRequestCode
                        )
                    }
                } else {
                    (activity as? MainBaseActivity)?.showFragment(FragmentRouter.Screen.BARCODE_SCANNER)
                }
            }
            CollectionAction.LAUNCH_PERSONAL_DATA_EDITOR -> {
                val args = Bundle()
                // The editor gets the selected ids and works in multi-item mode; its encoded
                // result is applied by handlePersonalDataResult.
                args.putSerializable("ItemIds", selectedItemIds)
                args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CHANGING_ITEMS)
                (activity as? MainBaseActivity)?.showFragmentWithArgs(
                    FragmentRouter.Screen.PERSONAL_DATA_EDITOR,
                    args
                )
            }
            CollectionAction.DELETE_SELECTED_ITEMS -> {
                confirmDeleteItems(selectedItemIds)
            }
            CollectionAction.RESET_COLLECTION_NUMBERS -> {
                resetCollectionNumbers()
            }
            CollectionAction.CHANGE_LOAN_TO -> {
                openLoanEditor()
            }
            CollectionAction.CHANGE_LENT_RETURN -> {
                confirmLentReturned()
            }
            CollectionAction.CHANGE_WATCHED -> {
                handleWatchedAction()
            }
        }
    }

    /**
     * The editor starts with no arguments; handleLoanResult supplies defaults for anything it
     * leaves out.
     */
    private fun openLoanEditor() {
        (activity as? MainBaseActivity)?.showFragmentWithArgs(
            FragmentRouter.Screen.LOAN_INFO_EDITOR,
            Bundle()
        )
    }

    /**
     * Clears the loan details of every selected item after confirmation.
     */
    private fun confirmLentReturned() {
        AlertDialog.Builder(getContext())
            .setTitle(R.string.ask_lent_returned)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                try {
                    val personalData = PersonalData()
                    // A cleared loan is written through the two loan columns, so the stored name
                    // and due date are replaced by the cleared values.
                    personalData.loan.clear()
                    val dataFields = ArrayList<ItemColumn>()
                    dataFields.add(ItemColumn.LENT_TO)
                    dataFields.add(ItemColumn.LENT_DUE)
                    SyncManager.instance.startPersonalDataUpdate(
                        SyncManager.SyncDataRequest(
                            selectedItemIds,
                            personalData,
                            dataFields
                        )
                    )
                    clearSelection()
                } catch (t: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    private fun confirmDeleteItems(targetIds: ArrayList<String>) {
        val dialogBuilder = AlertDialog.Builder(getContext()).setTitle(R.string.delete_title)
        val message: String
        // One target uses the singular prompt; more than one fills the count into the plural
        // template, for example 4 gives the prompt with 4.
        if (targetIds.size == 1) {
            message = getString(R.string.delete_promt)
        } else {
            val template = getString(R.string.delete_multiple_promt)
            message = String.format(template, targetIds.size)
        }
        dialogBuilder
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.yes),
                DialogInterface.OnClickListener { dialogInterface, i ->
                    var hasDownloads = false
                    // The follow-up question is asked only when at least one target has a download
                    // in DownloadManager; the loop stops at the first one found.
                    for (id in targetIds) {
                        if (DownloadManager.getInstance().hasDownloadFor(id)) {
                            hasDownloads = true
                            break
                        }
                    }

                    if (hasDownloads) {
                        AlertDialog.Builder(getContext())
                            .setTitle(R.string.delete_title)
                            .setMessage(R.string.ask_delete_multiple_download)
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.yes),
                                DialogInterface.OnClickListener { d, w ->
                                    val selection = SyncManager.ItemSelection()
                                    selection.items.addAll(targetIds)
                                    // The answer to the download question is passed as
                                    // isSelectAll: yes sets it to true and no to false, the same
                                    // value used when nothing is downloaded.
                                    selection.isSelectAll = true
                                    SyncManager.instance.startSelectionSync(selection)
                                    clearSelection()
                                }
                            )
                            .setNegativeButton(
                                getString(R.string.no),
                                DialogInterface.OnClickListener { d, w ->
                                    val selection = SyncManager.ItemSelection()
                                    selection.items.addAll(targetIds)
                                    selection.isSelectAll = false
                                    SyncManager.instance.startSelectionSync(selection)
                                    clearSelection()
                                }
                            )
                            .create()
                            .show()
                    } else {
                        val selection = SyncManager.ItemSelection()
                        selection.items.addAll(targetIds)
                        selection.isSelectAll = false
                        SyncManager.instance.startSelectionSync(selection)
                        clearSelection()
                    }
                }
            )
            .setNegativeButton(getString(R.string.no), null)
            .create()
            .show()
    }

    /**
     * Resets the selected, hidden and watched flags of every item state, then redraws. Without
     * loaded data nothing happens, not even the redraw.
     */
    private fun clearSelection() {
        val dbListener = MovieDatabase.instance.dbListener
        if (dbListener != null) {
            for (state in dbListener.itemStates.values) {
                state.isFavorite = false
                state.isHidden = false
                state.isWatched = false
            }
            refreshSelectionState()
        }
    }

    /**
     * Marks every listed title as selected. Existing states are updated and missing ones created,
     * so titles without a state also get one.
     */
    private fun selectAllItems() {
        val itemStates = MovieDatabase.instance.dbListener ?: return
        // An empty list leaves everything as it is and skips the redraw.
        if (itemStates.titles.size != 0) {
            for (titleId in itemStates.titles) {
                if (MovieDatabase.instance.dbListener!!.itemStates.containsKey(titleId)) {
                    MovieDatabase.instance.dbListener!!.itemStates[titleId]!!.isFavorite = true
                    MovieDatabase.instance.dbListener!!.itemStates[titleId]!!.isHidden = false
                    MovieDatabase.instance.dbListener!!.itemStates[titleId]!!.isWatched = false
                } else {
                    MovieDatabase.instance.dbListener!!.itemStates[titleId] = SectionIndex.ItemState(titleId, true, false, false)
                }
            }
            refreshSelectionState()
        }
    }

    /**
     * Marks every selected item as checked, clears the selection, then turns the favorites filter
     * on and reloads.
     */
    private fun resetSelectedAndRefresh() {
        val itemStates = MovieDatabase.instance.dbListener!!
        for ((itemId, state) in itemStates.itemStates) {
            if (state.isFavorite) {
                val itemType = MovieDatabase.instance.getItemType(itemId).value ?: MediaType2.UNDEFINED
                MovieDatabase.instance.setItemChecked(itemId, itemType, true)
            }
        }
        clearSelection()
        AppSettings.getInstance().setCollectionFavoritesFilterActive(true)
        refreshCollection("")
        collectionToolbar?.updateFavoritesButton()
        collectionToolbar?.updateFiltersButton()
    }

    /**
     * Unchecks every item in the database, turns the favorites filter off and reloads with an
     * empty search.
     */
    private fun clearCollectionAndRefresh() {
        MovieDatabase.instance.resetAllChecked()
        AppSettings.getInstance().setCollectionFavoritesFilterActive(false)
        refreshCollection("")
        collectionToolbar?.updateFavoritesButton()
        collectionToolbar?.updateFiltersButton()
    }

    private fun handleWatchedAction() {
        // With the extended setting, which defaults to SettingsDefaults.getShowPosters(), the
        // editor opens; otherwise one event for today is written directly.
        val extendedWatched = AppSettings.getInstance().settingsPreferences.getBoolean(
            SettingKey.EXTENDED_WATCHED.name,
            SettingsDefaults.getShowPosters()
        )
        if (extendedWatched) {
            try {
                val targetIds = selectedItemIds
                val events: ArrayList<WatchedEvent>
                // Only a single selection is preloaded with its existing events; several items
                // start the editor with an empty list.
                if (targetIds.size == 1) {
                    val resultFilm = MovieDatabase.instance.resolveItem(targetIds[0])
                    // A failed lookup is shown and the editor is not opened.
                    if (resultFilm.hasError()) {
                        (activity as? MainBaseActivity)?.showErrorMessage(resultFilm.error)
                        return
                    }
                    val film = resultFilm.value
                    if (film != null) {
                        // The row id column is loaded before reading the item's watched events.
                        film.deserialize(arrayListOf(ItemColumn.ROWID))
                        events = MovieDatabase.instance.getWatchedEvents(film)
                    } else {
                        events = ArrayList()
                    }
                } else {
                    events = ArrayList()
                }
                val args = Bundle()
                args.putSerializable(
                    WatchedEventsEditorFragment.WatchedEventsArgKey.CalroLia.name,
                    events
                )
                (activity as? MainBaseActivity)?.showFragmentWithArgs(
                    FragmentRouter.Screen.WATCHED_EVENTS_EDITOR,
                    args
                )
            } catch (t: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(t.message)
            }
        } else {
            try {
                val personalData = PersonalData()
                // The quick path writes one event dated to the start of today, labelled with the
                // localised "watched by me" text.
                personalData.watchedEvents.add(
                    WatchedEvent(
                        MediaUtils.instance.startOfToday(),
                        getString(R.string.watched_by_me)
                    )
                )
                val dataFields = ArrayList<ItemColumn>()
                dataFields.add(ItemColumn.WATCHED_EVENTS)
                val dataRequest = SyncManager.SyncDataRequest(
                    selectedItemIds,
                    personalData,
                    dataFields
                )
                // Overwrite mode is set for this request, and the same request goes to every
                // selected item.
                dataRequest.setOverwrite(true)
                SyncManager.instance.startPersonalDataUpdate(dataRequest)
                clearSelection()
            } catch (t: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(t.message)
            }
        }
    }

    // ========== Dialogs ==========

    private fun openProfileEditor() {
        val args = Bundle()
        // Tells the profile screen to open straight at account creation, the step a temporary user
        // needs before making a report.
        args.putBoolean("GO_TO_CREATE_USER_IMMEDIATELY", true)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(
            FragmentRouter.Screen.PROFILE,
            args
        )
    }

    /**
     * Shown when SyncManager raises a notice; the catch keeps a failure to show it from breaking
     * the callback.
     */
    private fun showSyncLimitPrompt() {
        if (isUnusable()) return
        try {
            (activity as? MainBaseActivity)?.showTitledMessage(
                getString(R.string.app_name),
                getString(R.string.limit_sync_prompt_new)
            )
        } catch (t: Exception) {
            // Ignore
        }
    }

    // ========== Callbacks & Interfaces ==========

    override fun onDataSynced(finished: SyncManager.SyncFinished, params: SyncManager.SyncDataRequest) {
        // Sync callbacks can arrive off the UI thread, so each one posts its work to the UI thread
        // and checks isUnusable again there, since the fragment can detach in between.
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            // Only changes to loan or personal title columns trigger a reload; other updates are
            // just forwarded to the view.
            if (params.dataFields.contains(ItemColumn.LENT_TO) ||
                params.dataFields.contains(ItemColumn.LENT_DUE) ||
                params.dataFields.contains(ItemColumn.PERSONAL_TITLE) ||
                params.dataFields.contains(ItemColumn.PERSONAL_SORT_TITLE)
            ) {
                refreshCollection(collectionToolbar?.searchText.orEmpty())
            }
            (collectionView as? SyncManager.SyncListener)?.onDataSynced(finished, params)
            updateUi()
        }
    }

    /**
     * Forwarded when a data request starts, then the loading UI is refreshed.
     */
    override fun onDataRequested(dataRequest: SyncManager.SyncDataRequest) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onDataRequested(dataRequest)
            updateUi()
        }
    }

    override fun onItemsAdded(firstIndex: Int, count: Int) {
        // Checked both before posting and inside the posted block, so nothing is posted for a
        // fragment that is already unusable.
        if (isUnusable()) return
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onItemsAdded(firstIndex, count)
        }
    }

    /**
     * Progress-style callbacks such as this one only forward to the view and do not refresh the
     * rest of the UI.
     */
    override fun onItemSynced(firstIndex: Int, count: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onItemSynced(firstIndex, count)
        }
    }

    override fun onItemsCounted(firstIndex: Int, count: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onItemsCounted(firstIndex, count)
        }
    }

    override fun onProgress(current: Int, total: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onProgress(current, total)
        }
    }

    /**
     * Counts go only to the view; the action bar title is not changed here.
     */
    override fun onCountsChanged(itemsInCollection: Int, totalItemsInDatabase: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onCountsChanged(itemsInCollection, totalItemsInDatabase)
        }
    }

    /**
     * Changed ids are forwarded, then the placeholder and buttons are updated.
     */
    override fun onIdsChanged(ids: SyncManager.ItemIdsParams) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onIdsChanged(ids)
            updateUi()
        }
    }

    override fun onSelectionChanged(selection: SyncManager.ItemSelection) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onSelectionChanged(selection)
            updateUi()
        }
    }

    override fun onPreparing(request: SyncManager.SyncItemRequest) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onPreparing(request)
            updateUi()
        }
    }

    /**
     * A finished operation always reloads with the current search text before the view is told, so
     * the reload is already running when the view reacts.
     */
    override fun onOperationFinished(error: SyncManager.SyncFailure, request: SyncManager.SyncItemRequest) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            refreshCollection(collectionToolbar?.searchText.orEmpty())
            (collectionView as? SyncManager.SyncListener)?.onOperationFinished(error, request)
            updateUi()
        }
    }

    override fun onRequestStarted(request: SyncManager.SyncRequest) {
        if (isUnusable()) return
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onRequestStarted(request)
            updateUi()
        }
    }

    /**
     * Ignored early when the fragment is unusable, and checked again on the UI thread.
     */
    override fun onCollectionResult(summary: SyncManager.SyncSummary, request: SyncManager.SyncRequest) {
        if (isUnusable()) return
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onCollectionResult(summary, request)
            updateUi()
            when (request.type) {
                SyncManager.SyncTrigger.CHANGING_COLLECTION -> {
                    // The requested action runs once the collection was synced without errors
                    if (TextUtils.isEmpty(summary.message) &&
                        !summary.isFullSync &&
                        !summary.isChanged &&
                        !summary.isNeedsRefresh &&
                        !TextUtils.isEmpty(request.message)
                    ) {
                        try {
                            // The message holds the name set in requestCollectionChange; a name
                            // valueOf cannot parse is shown as an error instead of launching
                            // anything.
                            val action = CollectionAction.valueOf(request.message!!)
                            launchAction(action)
                        } catch (t: Exception) {
                            (activity as? MainBaseActivity)?.showErrorMessage(t.message)
                        }
                    }
                }
                else -> {
                    // Any other kind of sync reloads only when the database reports that a reload
                    // is required.
                    if (MovieDatabase.instance.isReloadRequired()) {
                        refreshCollection(collectionToolbar?.searchText.orEmpty())
                    }
                }
            }
        }
    }

    /**
     * The items, item, status and profile results below all reload with the current search text
     * before forwarding, then refresh the UI.
     */
    override fun onItemsResult(summary: SyncManager.SyncMessageInfo, ids: SyncManager.ItemIdsParams) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            refreshCollection(collectionToolbar?.searchText.orEmpty())
            (collectionView as? SyncManager.SyncListener)?.onItemsResult(summary, ids)
            updateUi()
        }
    }

    override fun onItemResult(error: SyncManager.SyncErrorInfo, selection: SyncManager.ItemSelection) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            refreshCollection(collectionToolbar?.searchText.orEmpty())
            (collectionView as? SyncManager.SyncListener)?.onItemResult(error, selection)
            updateUi()
        }
    }

    override fun onStatusResult(summary: SyncManager.SyncMessage, request: SyncManager.SyncNotice) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            refreshCollection(collectionToolbar?.searchText.orEmpty())
            (collectionView as? SyncManager.SyncListener)?.onStatusResult(summary, request)
            updateUi()
        }
    }

    override fun onProfilesResult(nodeStatus: SyncManager.ProfileUpdate, request: SyncManager.ProfilesSyncParams) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            refreshCollection(collectionToolbar?.searchText.orEmpty())
            (collectionView as? SyncManager.SyncListener)?.onProfilesResult(nodeStatus, request)
            updateUi()
        }
    }

    override fun onProfilesChanged(profiles: SyncManager.ProfilesSyncParams) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onProfilesChanged(profiles)
            updateUi()
        }
    }

    /**
     * The busy, stopped, error and item-added callbacks below only refresh the UI; the messages
     * they carry are not used here.
     */
    override fun onBusy() {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            updateUi()
        }
    }

    override fun onStopped() {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            updateUi()
        }
    }

    override fun onError(error: String?) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            updateUi()
        }
    }

    override fun onError2(message: String?) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            updateUi()
        }
    }

    override fun onItemAdded(message: String?) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            updateUi()
        }
    }

    /**
     * No isUnusable check here because showUpdatingDataMessage does it.
     */
    override fun onDatabaseUpdating() {
        activity?.runOnUiThread {
            showUpdatingDataMessage()
        }
    }

    override fun onDatabaseReplaced(message: String?) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            val movieDb = MovieDatabase.instance
            // A locked database is closed and initialized again before the reload.
            if (movieDb.isLocked()) {
                movieDb.close()
                movieDb.initialize(requireContext())
            }
            // The reload after a replacement is treated like a fresh launch, so it counts toward
            // the rate-us prompt and shows it.
            applicationJustLaunched = true
            refreshCollection(collectionToolbar?.searchText.orEmpty())
        }
    }

    /**
     * Stage messages and progress go only to the view.
     */
    override fun onMessage2(message: String?, current: Int, total: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onMessage2(message, current, total)
        }
    }

    override fun onStageProgress(stage: SyncManager.SyncStage, progress: Int, total: Int) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onStageProgress(stage, progress, total)
        }
    }

    /**
     * showSyncLimitPrompt checks isUnusable itself, so no check is needed here.
     */
    override fun onNotice(detail: SyncManager.SyncNotice) {
        activity?.runOnUiThread {
            showSyncLimitPrompt()
        }
    }

    /**
     * Detail updates are forwarded, then the UI is refreshed.
     */
    override fun onDetailUpdated(detail: SyncManager.SyncNotice) {
        activity?.runOnUiThread {
            if (isUnusable()) return@runOnUiThread
            (collectionView as? SyncManager.SyncListener)?.onDetailUpdated(detail)
            updateUi()
        }
    }

    override fun onCollectionReloaded(error: String?) {
        activity?.runOnUiThread {
            if (isUnusable()) {
                // Retry once the fragment can show the result again
                if (refreshPending) {
                    // refreshPending stays true, so every retry 100 ms later can retry again until
                    // the fragment is usable; with no reload pending the result is dropped.
                    collectionViewContainer?.postDelayed({ onCollectionReloaded(error) }, 100L)
                }
                return@runOnUiThread
            }
            // Cleared before the view is rebuilt, which also stops any further retries.
            refreshPending = false
            if (TextUtils.isEmpty(error)) {
                // Only a successful reload rebuilds the view; an error leaves the old view and
                // shows the message.
                refreshCollectionView()
            } else {
                (activity as? MainBaseActivity)?.showErrorMessage("Error reloading collection data: $error")
            }
            // Set after the rebuild so this item, not the saved scroll position, decides where the
            // new view shows.
            if (!TextUtils.isEmpty(pendingReloadItemId)) {
                collectionView?.selectedTitle = pendingReloadItemId
                collectionView?.scrollPosition = null
            }
            updateUi()
            collectionToolbar?.focusSearch()
            // Runs once per launch: for example, a stored count of 4 becomes 5, and the rate
            // prompt check follows 100 ms later.
            if (applicationJustLaunched) {
                applicationJustLaunched = false
                val openCount = AppSettings.getInstance().preferences
                    .getInt(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name, 0)
                AppSettings.getInstance().preferences.edit()
                    .putInt(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name, openCount + 1)
                    .commit()
                collectionViewContainer?.postDelayed({ showRatePrompt() }, 100L)
            }
        }
    }

    /**
     * Sliding needs no handling; only the opened and closed states matter.
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {
        // Tips are hidden so they do not show over the open drawer.
        addItemButtons?.hideTips()
    }

    override fun onDrawerClosed(drawerView: View) {
        // The add button comes back only when no repair or sync is running, the same rule
        // updateLoadingState uses.
        if (!MovieDatabase.instance.isRepairing() && !SyncManager.instance.isBusy) {
            addItemButtons?.showAddButton()
        }
    }

    override fun onDrawerStateChanged(newState: Int) {}

    /**
     * A shake is handled only when no sync is flagged, the fragment is usable and data is loaded.
     */
    override fun onShake() {
        if (!syncing && !isUnusable() && MovieDatabase.instance.dbListener != null) {
            // The task holds the fragment through a WeakReference and runs on the shared AsyncTask
            // thread pool, so it does not keep the fragment alive.
            ResultLoadTask(WeakReference(this))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.COLLECTION_VIEW
    }

    /**
     * Always reports true for this screen.
     */
    override fun isPersistent(): Boolean {
        return true
    }

    override fun getTitleResId(): Int {
        return R.string.tab_collection
    }

    /**
     * Returns true only when there was a selection and it was cleared, and false when nothing was
     * selected.
     */
    override fun validate(): Boolean {
        if (hasSelectedItems()) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * Tips are allowed only when the setting still wants them and the library is empty.
     */
    override fun canShowTips(): Boolean {
        if (!AppSettings.getInstance().shouldShowAddItemHelpTips()) {
            return false
        }
        if (!MovieDatabase.instance.isLibraryEmpty()) {
            return false
        }
        return true
    }

    override fun onSelectionUpdated() {
        // Selection changes from the view only update the title, and only while the fragment is
        // attached.
        if (activity == null) return
        updateActionBarTitle()
    }

    override fun onItemClicked(itemId: String?) {
        if (activity == null) return
        // Saves the search text before leaving, so it is still there after the details screen
        // closes.
        collectionToolbar?.captureSearchState()
        val args = Bundle()
        // The details pager starts at the clicked item and takes its id list from the regular
        // collection; handleMultipleDetailsResult reads its result on the next resume.
        args.putString("InitialItemId", itemId)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemIdListSource.name, ItemDetailsFragment.DataSource.RegularCollectionData)
        args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.DB)
        args.putBoolean("AllowShaking", true)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(
            FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
            args
        )
    }

    /**
     * Forwards the view's filter hint to the floating buttons.
     */
    override fun setFilterHint(highlighted: Boolean, resultText: String?) {
        addItemButtons?.setFilterHint(highlighted, resultText)
    }

    // ========== Floating Buttons ==========

    override fun onAddByBarcodeClicked() {
        // The usage event is sent only while its preference flag is unset; the passcode check and
        // scanner launch run either way.
        if (!AppSettings.getInstance().preferences.getBoolean("ADD_BY_BARCODE_CLICKED_SENT", false)) {
            val request = ApiRequest(ServiceCommand.RegisterUserEvent)
            request.addParam("event", "AddByBarcodeClicked")
            request.execute(BarcodeAddCallback())
        }
        checkPasscodeThenRun(CollectionAction.LAUNCH_BARCODE_SCANNER)
    }

    /**
     * Same pattern as the barcode button, with its own flag and event name.
     */
    override fun onAddByTitleClicked() {
        if (!AppSettings.getInstance().preferences.getBoolean("ADD_BY_TITLE_CLICKED_SENT", false)) {
            val request = ApiRequest(ServiceCommand.RegisterUserEvent)
            request.addParam("event", "AddByTitleClicked")
            request.execute(TitleAddCallback())
        }
        checkPasscodeThenRun(CollectionAction.LAUNCH_SEARCH_TITLE)
    }

    /**
     * Only reports the event; opening the add menu is handled by the buttons themselves.
     */
    override fun onAddClicked() {
        if (!AppSettings.getInstance().preferences.getBoolean("EVENT_ADD_CLICKED_SENT", false)) {
            val request = ApiRequest(ServiceCommand.RegisterUserEvent)
            request.addParam("event", "AddClicked")
            request.execute(EventAddClickedCallback())
        }
    }

    // ========== Menu Controller ==========

    override fun onPrepareMenuRequested() {
        // In selection mode the menu gets four flags. allSelected is true when the selected count
        // equals the listed title count, for example 10 of 10.
        if (hasSelectedItems()) {
            var allSelected = false
            val database = MovieDatabase.instance
            if (database.dbListener != null) {
                allSelected = selectedItemInfos.size == database.dbListener!!.titles.size
            }
            collectionToolbar?.updateSelectedMenuState(allSelectedAreSeries(), hasSelectedMovies(), allSelectedChecked(), allSelected)
        } else {
            // Outside selection mode the menu is rebuilt with the listed title count, or 0 without
            // data.
            val toolbar = collectionToolbar
            if (toolbar != null) {
                var count = 0
                val database = MovieDatabase.instance
                if (database.dbListener != null) {
                    count = database.dbListener!!.titles.size
                }
                toolbar.refreshMenu(count)
            }
        }
    }

    /**
     * Clears every way of narrowing the list: favorites filter, the custom filter (saved only when
     * one was active), the group (set to DUMMY_ALL) and the search text.
     */
    override fun onFilterClear() {
        AppSettings.getInstance().setCollectionFavoritesFilterActive(false)
        if (FilterManager.instance.getCurrentFilter().getMode() != FilterManager.FilterMode.NO_FILTER) {
            FilterManager.instance.resetCurrentFilter()
            FilterManager.instance.saveFilters()
        }
        AppSettings.getInstance().preferences.edit().putInt("Group2", Group.DUMMY_ALL.sortOrder).commit()
        collectionToolbar?.clearSearch()
        // The labels get the count from before the reload, since the reload finishes later.
        collectionToolbar?.updateMenuLabels(MovieDatabase.instance.dbListener?.titles?.size ?: 0)
        refreshCollection("")
    }

    /**
     * Every keystroke goes through the one-second debounce instead of reloading at once.
     */
    override fun onSearchQueryChanged(text: String) {
        scheduleSearch(text)
    }

    /**
     * Switches the favorites filter on or off; it does not change any item.
     */
    override fun onFavoritesToggle() {
        removeFromFavorites()
    }

    /**
     * Unchecks every item in the database and turns the favorites filter off.
     */
    override fun onFavoritesClear() {
        clearCollectionAndRefresh()
    }

    /**
     * Marks the selected items as checked and switches to the favorites filter.
     */
    override fun onAddSelectedToFavorites() {
        resetSelectedAndRefresh()
    }

    /**
     * Unchecks only the selected items and keeps the filter as it is.
     */
    override fun onRemoveSelectedFromFavorites() {
        removeSelectedFromFavorites()
    }

    /**
     * Selects every listed title.
     */
    override fun onSelectAll() {
        selectAllItems()
    }

    /**
     * The edit requests below all go through the passcode check and then the sync step before
     * their action runs.
     */
    override fun onWatchedToggle() {
        checkPasscodeThenRun(CollectionAction.CHANGE_WATCHED)
    }

    override fun onPersonalDataEditRequested() {
        checkPasscodeThenRun(CollectionAction.LAUNCH_PERSONAL_DATA_EDITOR)
    }

    override fun onLentReturnedRequested() {
        checkPasscodeThenRun(CollectionAction.CHANGE_LENT_RETURN)
    }

    override fun onDeleteRequested() {
        checkPasscodeThenRun(CollectionAction.DELETE_SELECTED_ITEMS)
    }

    override fun onResetCollectionNumbersRequested() {
        checkPasscodeThenRun(CollectionAction.RESET_COLLECTION_NUMBERS)
    }

    override fun onLoanToRequested() {
        checkPasscodeThenRun(CollectionAction.CHANGE_LOAN_TO)
    }

    /**
     * The chosen filter is applied when the filter list closes, in clearFilterListIfOpen.
     */
    override fun onFiltersOpen() {
        openFilterList()
    }

    /**
     * Exports the selected items, or all listed titles when nothing is selected.
     */
    override fun onPdfExport() {
        createPdfReport()
    }

    override fun onListCustomize() {
        openListCustomization()
    }

    /**
     * Switches layout without reloading data.
     */
    override fun onViewModeToggle() {
        toggleViewType()
    }

    /**
     * The chosen group is applied on the next resume by handleGroupResult.
     */
    override fun onGroupsOpen() {
        showGroupsItem()
    }

    /**
     * A new sort field also resets the sort direction.
     */
    override fun onSortRequested() {
        openSortDialog()
    }

    override fun onSortDirectionRequested() {
        openSortDirectionDialog()
    }

    // ========== Listener Implementations ==========
    // BarcodeAddCallback, EventAddClickedCallback and TitleAddCallback are the top-level classes
    // of this package, which store the flags read above.
}
