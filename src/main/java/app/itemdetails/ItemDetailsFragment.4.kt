package app.itemdetails

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import api.request.SyncManager
import app.core.AppSettings
import app.core.MediaUtils
import app.core.ServerManager
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.BridgeDevice
import app.model.Country
import app.model.CoverInfo
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType2
import app.model.PersonalData
import app.model.WatchedEvent
import app.rating.RateUsManager
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ShakeDetector
import app.calrolia.CalroLiaEditorFragment
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import org.xbmc.android.util.ClientFactory
import org.xbmc.api.business.DataResponse

/**
 * Detail screen that pages through collection items. It reacts to shakes, sync events and menu
 * choices for the item currently shown.
 */
class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, ItemMenuManager.MenuListener {
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var boxSetId: String? = null
    private var boxSetChildren: ArrayList<HashMap<String, String>>? = null
    private var isPlaying: Boolean = false
    private var retryCount: Int = 0
    private var isTrailerOpen: Boolean = false
    private var isEditing: Boolean = false
    var currentItemId2: String = ""
    private var itemsDataSource: app.model.DataSource = app.model.DataSource.UNDEFINED
    private var initialCollectionType: MediaType2 = MediaType2.UNDEFINED
    private var itemCountry: Country = Country.UNDEFINED
    private var itemLanguage: Language = Language.UNDEFINED
    private var coverSide: CoverInfo.CoverSide = CoverInfo.CoverSide.FRONT
    private var dataSource: DataSource = DataSource.SingleItemFromArguments

    /**
     * Selects which id list feeds the pager and how the starting page is found.
     */
    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    enum class ItemAction {
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM
    }

    private fun setupPager(view: View) {
        viewPager = view.findViewById(R.id.item_details_content_view_pager)

        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                val pager = viewPager ?: return
                val adapter = pagerAdapter ?: return
                // This reads pager.currentItem rather than the position argument. A page with no
                // loaded item clears the menu instead of preparing it.
                val itemTemp = adapter.getItemAt(pager.currentItem)
                if (itemTemp != null) {
                    val pagerItemView = adapter.getViewAt(pager.currentItem)
                    pagerItemView?.loadTopViewData(itemTemp)

                    // The comparison has to run before currentItemId2 is overwritten below;
                    // otherwise a page change could never be detected as a switch to a different
                    // item.
                    if (itemTemp.idOnServer != currentItemId2) {
                        setModified(true)
                    }

                    currentItemId2 = itemTemp.idOnServer
                    viewHelper?.prepareMenu(itemTemp, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
                    viewHelper?.loadFriendsStatus(itemTemp)
                } else {
                    viewHelper?.clearMenu()
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // The adapter gets weak references, so it does not by itself keep the fragment or the
        // pager reachable.
        val thisReference = WeakReference(this)
        val pagerViewReference = WeakReference(viewPager!!)

        // This list must match the one used to pick the starting page below. Both the argument and
        // regular-collection sources page through titles. Episodes show just the one current item.
        // A null dbListener yields an empty list.
        val idsList = when (dataSource) {
            DataSource.SingleItemFromArguments -> {
                MovieDatabase.instance.dbListener?.titles ?: arrayListOf()
            }
            DataSource.RegularCollectionData -> {
                MovieDatabase.instance.dbListener?.titles ?: arrayListOf()
            }
            DataSource.MovieCollectionsData -> {
                MovieDatabase.instance.dbListener?.selectedIds ?: arrayListOf()
            }
            DataSource.EpisodesData -> {
                arrayListOf(currentItemId2)
            }
        }

        pagerAdapter = ItemDetailsPagerAdapter(
                thisReference,
                pagerViewReference,
                idsList,
                itemsDataSource,
                itemCountry,
                itemLanguage,
                initialCollectionType,
                retryCount,
                isTrailerOpen,
                isEditing,
                coverSide,
                dataSource)

        viewPager!!.adapter = pagerAdapter
        // The adapter is assigned first because ViewPager clamps the requested page to the
        // adapter's count. An id missing from the list gives indexOf's -1, which ViewPager clamps
        // to the first page. The fallback 0 applies only when dbListener is null.
        viewPager!!.currentItem = when (dataSource) {
            DataSource.SingleItemFromArguments -> {
                MovieDatabase.instance.dbListener?.titles?.indexOf(currentItemId2) ?: 0
            }
            DataSource.RegularCollectionData -> {
                MovieDatabase.instance.dbListener?.titles?.indexOf(currentItemId2) ?: 0
            }
            DataSource.MovieCollectionsData -> {
                MovieDatabase.instance.dbListener?.selectedIds?.indexOf(currentItemId2) ?: 0
            }
            DataSource.EpisodesData -> 0
        }

        if (requireArguments().containsKey("BOX_SET_CHILDREN")) {
            // This is an unchecked cast. A null value is stored as is.
            boxSetChildren = requireArguments().getSerializable("BOX_SET_CHILDREN") as ArrayList<HashMap<String, String>>?
        }
    }

    private fun showLentReturnedDialog() {
        // Confirming clears the lent state. Cancelling, or tapping outside the dialog, changes
        // nothing.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.ask_lent_returned)
                .setCancelable(true)
                .setPositiveButton(R.string.yes) { dialog, which -> clearLentState(this, dialog, which) }
                .setNegativeButton(R.string.cancel) { dialog, which -> onDismissClicked(dialog, which) }
                .create().show()
    }

    private fun onDismissClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showCalroLia() {
        // With the extended setting on, the current events are handed to the editor screen instead
        // of being toggled directly.
        if (AppSettings.instance.defaultPreferences.getBoolean(SettingKey.EXTENDED_WATCHED.name, SettingsDefaults.showPosters)) {
            val mainActivity = activity as? MainBaseActivity

            try {
                val data = ArrayList<WatchedEvent>()

                currentItem?.let { data.addAll(it.people.items) }

                val args = Bundle()
                args.putSerializable(CalroLiaEditorFragment.CalroLiaArgKey.CalroLia.name, data)

                mainActivity?.showFragmentWithArgs(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR, args)
            } catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        } else {
            try {
                val data = ArrayList<WatchedEvent>()

                currentItem?.let { data.addAll(it.people.items) }

                val personalData = PersonalData()
                // When the item already has watched events, the update carries an empty
                // PersonalData for WATCHED_EVENTS. When it has none, it carries one "watched by
                // me" event dated at the start of today.
                if (data.size == 0) {
                    personalData.items.add(WatchedEvent(MediaUtils.startOfToday(), getString(R.string.watched_by_me), null, null, false, -1))
                }

                val fields = ArrayList<ItemColumn>()
                fields.add(ItemColumn.WATCHED_EVENTS)
                val movieIds = ArrayList<String>()
                movieIds.add(currentItemId2)
                val updateRequest = SyncManager.SyncDataRequest(movieIds, personalData, fields)
                SyncManager.instance.startPersonalDataUpdate(updateRequest)

                RateUsManager.showRateUsIfNeeded(activity as MainBaseActivity)
            } catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }
    }

    private fun isVideoDownloaded(): Boolean {
        val detailsAdapter = pagerAdapter!!
        val itemTemp = detailsAdapter.getItemAt(viewPager!!.currentItem)
        if (itemTemp != null && itemTemp.people.collectionNumber <= 0) {
            // The file name is the collection number plus ".mp4", for example -3 gives "-3.mp4" in
            // the movies folder.
            val mp4File = File(StorageManager.moviesFolder + File.separator + itemTemp.people.collectionNumber + ".mp4")
            return mp4File.exists()
        }

        return false
    }

    private fun postChange(action: ItemAction,
                           data: Serializable) {
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        // The action's enum name travels as the request label, so renaming an ItemAction changes
        // what is sent.
        request.label = action.name
        request.payload = data
        SyncManager.instance.startCollectionSync(request)
    }

    private fun requestDuneStatus(dunePlayerInfo: BridgeDevice?) {
        (activity as? MainBaseActivity)?.showWaitMessage()

        // A null device throws here, after the wait message is already showing.
        webRequest.host = dunePlayerInfo!!.address

        // A remote bridge needs the status command wrapped with the target device's name. A direct
        // device takes cmd=status as is. The map capacities match the entry counts.
        val params = if (dunePlayerInfo.isRemoteBridge)
            HashMap<String, String>(3).apply {
                put("command", "sendremotebridgedevicecommand")
                put("commandstring", "cmd=status")
                put("device", dunePlayerInfo.name)
            }
        else
            HashMap<String, String>(1).apply {
                put("cmd", "status")
            }

        webRequest.enqueue(params)
    }

    private fun pingServer(player: BridgeDevice) {
        (activity as? MainBaseActivity)?.showWaitMessage()

        ServerManager.sharedPlayer = player
        // The shared player and its client are replaced before pinging, so the ping goes to the
        // newly chosen player.
        ClientFactory.resetClient(player)
        controlManager!!.ping(object : DataResponse<String?>() {
            public override fun run() {
                // Only the exact reply "pong" goes on to reload. Any other value, including null,
                // just dismisses the progress shown above.
                if ("pong" != value) {
                    (activity as? MainBaseActivity)?.dismissProgress()
                } else {
                    forwardReload()
                }
            }

            @Throws(CloneNotSupportedException::class)
            public override fun clone(): Any {
                return super.clone()
            }
        }, activity)
    }

    companion object {
        private fun setInvisibleToFriends(oldValue: Boolean,
                                          fragment: ItemDetailsFragment,
                                          newValue: Boolean) {
            // No request is sent when the value is unchanged. Only the INVISIBLE_TO_FRIENDS column
            // is listed in the update.
            if (newValue != oldValue) {
                try {
                    val personalData = PersonalData()
                    personalData.invisibleToFriends = newValue
                    val fields = ArrayList<ItemColumn>()
                    fields.add(ItemColumn.INVISIBLE_TO_FRIENDS)
                    val movieIds = ArrayList<String>()
                    // If currentItem is null, this throws inside the try and surfaces as an error
                    // message rather than a crash.
                    movieIds.add(fragment.currentItem!!.idOnServer)
                    SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
                } catch (ex: Exception) {
                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                }
            }
        }

        private fun setExcludeFromOnline(oldValue: Boolean,
                                         fragment: ItemDetailsFragment,
                                         newValue: Boolean) {
            // No request is sent when the value is unchanged. Only the
            // EXCLUDE_FROM_ONLINE_COLLECTION column is listed.
            if (newValue != oldValue) {
                try {
                    val personalData = PersonalData()
                    personalData.excludeOnline = newValue
                    val fields = ArrayList<ItemColumn>()
                    fields.add(ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION)
                    val movieIds = ArrayList<String>()
                    movieIds.add(fragment.currentItem!!.idOnServer)
                    SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
                } catch (ex: Exception) {
                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                }
            }
        }

        private fun setPersonalTitle(oldTitle: String,
                                     fragment: ItemDetailsFragment,
                                     newTitle: String) {
            try {
                // No request is sent when the title is unchanged.
                if (newTitle != oldTitle) {
                    val personalData = PersonalData()
                    personalData.title = newTitle
                    val fields = ArrayList<ItemColumn>()
                    fields.add(ItemColumn.PERSONAL_TITLE)
                    val movieIds = ArrayList<String>()
                    movieIds.add(fragment.currentItem!!.idOnServer)
                    SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
                }
            } catch (ex: Exception) {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }

        private fun setPersonalSortTitle(oldSortTitle: String,
                                         fragment: ItemDetailsFragment,
                                         newSortTitle: String) {
            try {
                // No request is sent when the sort title is unchanged.
                if (newSortTitle != oldSortTitle) {
                    val personalData = PersonalData()
                    personalData.sortTitle = newSortTitle
                    val fields = ArrayList<ItemColumn>()
                    fields.add(ItemColumn.PERSONAL_SORT_TITLE)
                    val movieIds = ArrayList<String>()
                    movieIds.add(fragment.currentItem!!.idOnServer)
                    SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
                }
            } catch (ex: Exception) {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        }

        private fun clearLentState(fragment: ItemDetailsFragment,
                                   dialog: DialogInterface,
                                   which: Int) {
            try {
                val personalData = PersonalData()
                // Both lent columns are sent with empty lent info. The id comes from
                // currentItemId2, not currentItem, so no item lookup is needed.
                personalData.lentInfo.clear()
                val fields = ArrayList<ItemColumn>()
                fields.add(ItemColumn.LENT_TO)
                fields.add(ItemColumn.LENT_DUE)
                val movieIds = ArrayList<String>()
                movieIds.add(fragment.currentItemId2)
                SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
            } catch (ex: Exception) {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }

            // The dialog is dismissed even when the update failed.
            dialog.dismiss()
        }

        private fun updateTitleMatch(fragment: ItemDetailsFragment,
                                     params: SyncManager.SyncItemRequest) {
            if (fragment.isUnusable) {
                return
            }
            val newTitleMatch = params.alternateId
            val prevMatch = fragment.currentItem?.idOnServer ?: ""
            // isPlaying is set only when the alternate id matches the current item, and it is
            // never cleared here.
            if (newTitleMatch == prevMatch) {
                fragment.isPlaying = true
            }
        }

        private fun notifyTitleChanged(fragment: ItemDetailsFragment,
                                       title: String?) {
            if (fragment.isUnusable) {
                return
            }

            val adapter = fragment.pagerAdapter
            if (adapter != null) {
                val currTitle = fragment.currentItem?.idOnServer ?: ""
                // This only reacts when the title refers to the item currently shown. Changes for
                // other pages are ignored.
                if (title == currTitle) {
                    val task = MovieDatabase.instance.isItemKnown(title ?: "")
                    task.hasError()
                    val itemExists = task.value
                    // A null or false result from isItemKnown counts as a server-only item.
                    fragment.itemsDataSource = if (itemExists == true)
                        app.model.DataSource.DB
                    else
                        app.model.DataSource.SERVER

                    fragment.viewHelper?.prepareMenu(fragment.currentItem,
                            fragment.itemsDataSource,
                            adapter.isCurrentItemEdited(),
                            adapter.isCurrentItemLoaded())
                    // The adapter is updated after the menu so both see the same data source.
                    adapter.setCurrentDataSource(fragment.itemsDataSource)
                }
            }
        }

        private fun refreshDetails(fragment: ItemDetailsFragment) {
            if (fragment.isUnusable) {
                return
            }

            // The menu is refreshed only while attached to an activity and once an adapter exists.
            if (fragment.activity != null) {
                (fragment.pagerAdapter?.run {
                    fragment.viewHelper?.prepareMenu(fragment.currentItem,
                            fragment.itemsDataSource,
                            this.isCurrentItemEdited(),
                            this.isCurrentItemLoaded())
                })
            }
        }
    }
}
