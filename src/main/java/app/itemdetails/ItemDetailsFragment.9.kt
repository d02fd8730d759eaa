package app.itemdetails

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.api.CommandSender
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import app.core.AppSettings
import app.core.DateFormatter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import app.model.BaseCollectionItem
import app.model.BridgeDevice
import entity.CollectionItemDataSource
import entity.Country
import app.model.CoverInfo
import app.model.Disc
import entity.Language
import entity.MediaType2
import app.model.MovieItem
import app.model.WmcPlayer
import social.SocialShare
import api.request.SyncManager
import api.request.SyncManager.ItemSelection
import api.request.SyncManager.SyncDataRequest
import api.request.SyncManager.SyncErrorInfo
import api.request.SyncManager.SyncFinished
import api.request.SyncManager.SyncItemRequest
import api.request.SyncManager.SyncListener
import api.request.SyncManager.SyncRequest
import api.request.SyncManager.SyncSummary

class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncListener, ItemMenuManager.MenuListener {
    private val collectionHelper = IncorrectDataReporter()
    private var isCollectionLoaded = false
    private var collectionModificationsForbidden = false
    private var pageIndex = 0
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var presenter: ItemMenuManager? = null
    private var itemData: WmcPlayer? = null
    private var duneDevice: BridgeDevice? = null
    private var lastItem: BridgeDevice? = null
    private var boxSetId: String? = null
    private var itemIds: ArrayList<String>? = null
    private var collectionAdapter: CommandSender? = null
    private val handler = Handler()
    private var dataLoaded = false
    /**
     * The currently visible item id
     */
    private var currentItemId2: String = ""
    /**
     * The source of the currently visible items
     */
    private var itemsDataSource = CollectionItemDataSource.UNDEFINED
    private var initialCollectionType = MediaType2.UNDEFINED
    private var itemCountry = Country.UNDEFINED
    private var itemLanguage = Language.UNDEFINED
    private var allowShaking = false
    private var retryCount = 0
    private var isTrailerOpen = false
    private var isEditing = false
    private var coverSide = CoverInfo.CoverSide.FRONT

    companion object

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS
    }

    // enumerations
    enum class ItemAction {
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM
    }

    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    /**
     * Offers playback when any playback route is set up, and otherwise falls back to a trailer if
     * the item has one.
     */
    fun playOrShowItem(item: BaseCollectionItem) {
        val context = activity
        if (context is MainBaseActivity) {
            context.removeItem()
        }
        val defaultPreferences = AppSettings.getInstance().defaultPreferences
        val dunePlaybackEnabled = defaultPreferences.getBoolean("key_remote_enable", false)
        val localPrefs = AppSettings.getInstance().preferences
        // Either stored host being non-empty counts as having a file source.
        val diskFilesScanned = (!TextUtils.isEmpty(localPrefs.getString("whs_host", ""))
                || !TextUtils.isEmpty(AppSettings.getInstance().preferences.getString("whs_local_host", "")))
        val playbackEnabled = item.filePaths.size > 0 || item.extraFilePaths.size > 0
        var hasPlayableItem = false
        var trailerId = ""
        if (item is Disc && !TextUtils.isEmpty(item.getPersonalTitle())) {
            trailerId = item.getPersonalTitle()
            hasPlayableItem = true
        } else if (item is MovieItem) {
            if (!TextUtils.isEmpty(item.youtubeTrailerId)) {
                trailerId = item.youtubeTrailerId
                hasPlayableItem = true
            }
        }
        // The play dialog takes precedence. A trailer opens only when no playback route exists,
        // and with neither, nothing happens.
        if (dunePlaybackEnabled || diskFilesScanned || playbackEnabled) {
            showPlayDialog(item)
        } else if (hasPlayableItem) {
            val intent = Intent(activity, YoutubeTrailerPlayerActivity::class.java)
            intent.putExtra("YoutubeVideoId", trailerId)
            startActivity(intent)
        }
    }
    /**
     * Share the current displayed item
     */
    override fun shareCurrentItem() {
        val pager = viewPager
        val adapter = pagerAdapter
        if (adapter == null) {
            return
        }
        // With no pager the first item is shared.
        val index = pager?.t() ?: 0
        val current = adapter.getItemAt(index)
        if (current == null) {
            return
        }
        val activity = activity as? MainBaseActivity
        activity?.let {
            val id = current.idOnServer
            SocialShare.share(it, SocialShare.ShareEvent.SHARE_ITEM_ASK, id)
        }
    }

    // Synchronization callbacks
    override fun onItemResult(flag: SyncErrorInfo, request: ItemSelection) {
        // Sync callbacks may arrive off the main thread. They are dropped once the fragment is
        // unusable, and otherwise posted to the UI thread, or dropped if there is no activity.
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.deliverLoadResult(this, request) }
    }

    override fun onRequestStarted(getDetails2: SyncRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.deliverRequest(this, getDetails2) }
    }

    override fun onCollectionResult(result: SyncSummary, request: SyncRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.applyPlaybackResult(this, result, request) }
    }

    override fun onDataSynced(update: SyncFinished, request: SyncDataRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.applyUpdateResult(this, request, update) }
    }

    override fun onProgress(message: String?, current: Int, total: Int) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.showProgressMessage(this, message) }
    }

    /**
     * Unlike the other sync callbacks, this runs on the caller's thread with no unusable check.
     */
    override fun onPrepareRefresh() {
        refreshSources()
        toggleSecondSection()
    }

    override fun onPreparing(params: SyncItemRequest) {
        activity?.runOnUiThread { checkStillActive(this) }
    }

    override fun onRefreshRequested2() {
        refreshItem()
    }

    override fun onEditItem() {
        editItem()
    }

    override fun onDeleteItem() {
        deleteItem()
    }

    override fun isItemDetailsScreen(): Boolean {
        return true
    }

    fun isCurrentItemSecondary(): Boolean {
        return pagerAdapter?.isCurrentItemLoaded ?: false
    }

    fun isCurrentItemEditedFlag(): Boolean {
        return pagerAdapter?.isCurrentItemEdited ?: false
    }

    fun showItemById(id: String?) {
        if (activity == null) {
            return
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                // A negative position means the id is not in the adapter, and the pager is left
                // where it is. The id must be non-null once both pager and adapter exist.
                val position = adapter.indexOfItemId(id!!)
                if (position < 0) {
                    return
                }
                viewPager!!.Q(position)
            }
        }
    }

    fun showItemByAlternateId(id: String?) {
        if (activity == null) {
            return
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                val position = adapter.indexOfAlternateId(id!!)
                if (position < 0) {
                    return
                }
                viewPager!!.Q(position)
            }
        }
    }

    override fun onShake() {
        // A shake jumps only when shaking is allowed, the fragment is usable and the adapter has
        // at least one item.
        if (!allowShaking) {
            return
        }
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { isUnusable() }
        // jump to a random item
        val pager = viewPager
        if (pager != null) {
            val adapter = pagerAdapter
            if (adapter != null && adapter.e() > 0) {
                pager.Q(adapter.randomPosition())
            }
        }
    }

    // LifeCycle callbacks
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.item_details_fragment, container, false)
        setupPager(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? MainBaseActivity)?.showToolbar()
    }

    override fun onWatchedToggled() {
        guardWithPasscode(ItemAction.CHANGE_WATCHED, null)
    }

    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        if(getActivity()!=null &&  isVisible() && AppSettings.getInstance()
                        .defaultPreferences.getBoolean("ShakeToRandomSetting", true)) {
            (getActivity() as? MainBaseActivity)
                    ?.addSensorListener(this)
        }
        // reload the current page after an orientation change
        if (pageIndex == 0) {
            // A pageIndex of 0 means no orientation has been recorded yet, so the first resume
            // only stores the orientation and does not reload.
            pageIndex = DateFormatter.getDeviceOrientation(getContext())
        } else if (pageIndex != DateFormatter.getDeviceOrientation(getContext())) {
            // The orientation differs from the one stored before the pause or restart, so the
            // visible page is rebuilt for the new layout.
            pageIndex = DateFormatter.getDeviceOrientation(getContext())
            pagerAdapter?.reloadCurrentView()
        }
    }

    private fun onPairUpdate(s1: String, s2: String) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Assumes a current item exists when a permission result arrives.
        collectionHelper.checkIncorrectDataByType(this, getCurrentItem()!!, requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is required for onPrepareOptionsMenu to be called at all.
        setHasOptionsMenu(true)
        readArguments()
        val context = requireActivity()
                // requireActivity throws if the fragment is not attached, so the presenter is
                // always built with a live activity.
                presenter = ItemMenuManager(context, this)
        // recover state from bundle in case of fragment restart
        if (savedInstanceState != null) {
            // These keys and types must match onSaveInstanceState exactly, and each cast assumes
            // the same enum type was stored under that key.
            pageIndex = savedInstanceState.getInt("previousDeviceOrientation")
            currentItemId2 = savedInstanceState.getString("mCurrentItemId") ?: ""
            itemsDataSource = savedInstanceState.getSerializable("mItemsDataSource") as CollectionItemDataSource
            itemCountry = savedInstanceState.getSerializable("mItemsCountry") as Country
            itemLanguage = savedInstanceState.getSerializable("mItemsLanguage") as Language
            initialCollectionType = savedInstanceState.getSerializable("mInitialItemCollectionType") as MediaType2
            allowShaking = savedInstanceState.getBoolean("mAllowShaking")
            collectionModificationsForbidden = savedInstanceState.getBoolean("forbidModifications")
        }
    }



    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // pageIndex holds the last device orientation and is restored in onCreate to detect a
        // rotation on the next resume.
        outState.putInt("previousDeviceOrientation", pageIndex)
        outState.putString("mCurrentItemId", currentItemId2)
        outState.putSerializable("mItemsDataSource", itemsDataSource)
        outState.putSerializable("mItemsCountry", itemCountry)
        outState.putSerializable("mItemsLanguage", itemLanguage)
        outState.putSerializable("mInitialItemCollectionType", initialCollectionType)
        outState.putBoolean("mAllowShaking", allowShaking)
        outState.putBoolean("forbidModifications", collectionModificationsForbidden)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Assumes a current item exists when an activity result arrives.
        collectionHelper.handleActivityResult(this, getCurrentItem()!!, requestCode, resultCode, data)
    }

    override fun onPause() {
        // Pairs with addListener in onResume, so sync callbacks only arrive while the fragment is
        // resumed.
        SyncManager.removeListener(this)
        // Removal checks only the shake setting (default true), not visibility, so a listener
        // added in onResume is always taken off here.
        if(getActivity()!=null &&
            AppSettings.getInstance().defaultPreferences.getBoolean("ShakeToRandomSetting", true)
        ) (getActivity() as? MainBaseActivity)
                ?.removeSensorListener(this)
        // The current page's state is read from the adapter before super.onPause(), and this needs
        // pagerAdapter to be set by then.
        retryCount = pagerAdapter!!.currentProgress
        isTrailerOpen = pagerAdapter!!.isCurrentItemChecked
        isEditing = pagerAdapter!!.isCurrentItemSelected
        coverSide = pagerAdapter!!.currentCoverRotation
        super.onPause()
    }

    override fun onDestroy() {
        // The adapter is released before the pager is detached, and viewPager is nulled so that
        // showItemById and showItemByAlternateId become no-ops afterwards.
        pagerAdapter?.l()
        val pager = viewPager
        if (pager != null) {
            pager.P(null)
            viewPager = null
        }
        super.onDestroy()
    }

    // menu callbacks
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // When modifications are forbidden, the menu is emptied and the presenter never sees it.
        if (collectionModificationsForbidden) {
            menu.clear()
            return
        }
        // The presenter gets the menu before visibility is applied, and visibility follows the
        // page the pager is currently showing.
        presenter!!.setMenu(menu)
        val adapter = pagerAdapter
        if (adapter != null) {
            val pager = viewPager
            if (pager == null) {
                return
            }
            val currentItem = adapter.getItemAt(pager.t())
            if (currentItem != null) {
                presenter!!.applyMenuVisibility(currentItem, itemsDataSource, adapter.isCurrentItemEdited, adapter.isCurrentItemLoaded)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The entry is disabled after adding so the same item cannot be added twice from this
        // menu. Returning false leaves other entries to the default handling.
        if (item.itemId == R.id.add_to_collection) {
            addItemToCollection()
            item.setIcon(2131230814)
            item.isEnabled = false
            return true
        }
        return false
    }

    // private methods

    private fun openLoanInfoEditor() {
        (activity as? MainBaseActivity)?.showScreen(FragmentRouter.Screen.LOAN_INFO_EDITOR, Bundle())
    }

    private fun hideProgress() {
        showProgress(false)
    }

    private fun createActionView(iconRes: Int, textRes: Int, listener: View.OnClickListener): View {
        val string = getString(textRes)
        return buildActionView(iconRes, string, null, listener)
    }
}
