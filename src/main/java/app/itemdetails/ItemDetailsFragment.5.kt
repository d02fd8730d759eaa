package app.itemdetails

import android.app.AlertDialog
import android.app.Dialog
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import api.request.SyncManager
import app.core.AppSettings
import app.core.ServerManager
import app.customization.DetailsCustomization
import app.database.MovieDatabase
import app.model.BridgeDevice
import app.model.ItemColumn
import app.model.MediaSource
import app.model.MediaType2
import app.util.BaseFragment
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import java.io.Serializable

class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, ItemMenuManager.MenuListener {
    private var isCollectionLoaded = false
    private var nextItemId: String? = null
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var dialog: Dialog? = null

    private var duneDevice: BridgeDevice? = null
    private var isItemDeleted = false
    private var isRefreshNeeded = false
    private var currentItemId: String = ""
    private var mediaSource: MediaSource = MediaSource.UNDEFINED

    private val collectionHelper: IncorrectDataReporter = IncorrectDataReporter()

    // Applies the updated fields of the current item and refreshes the affected views.
    private fun handleFieldsUpdated(params: SyncManager.FieldsUpdateParams, result: SyncManager.FieldsUpdateResult) {
        if (isViewDestroyed()) return
        try {
            MovieDatabase.instance.setCollectionChanged(true)
            val item = currentItem
            if (item != null) {
                item.updateFields(params.fields)
                // The item's fields are updated even on error or cancel; only the view refresh
                // waits for a clean result.
                if (TextUtils.isEmpty(result.errorMessage) && !result.isCancelled) {
                    for (dataField in params.fields) {
                        pagerAdapter?.refreshField(DetailsCustomization.DetailsField.fromColumn(dataField))
                        if (dataField == ItemColumn.WATCHED_EVENTS) {
                            viewHelper?.updateWatched(item, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    private fun createPlayItemView(icon: Int, name: String, tag: Any?, listener: View.OnClickListener): View {
        val itemView = requireActivity().layoutInflater.inflate(R.layout.play_logo_item, null)
        val iv = itemView.findViewById<ImageView>(R.id.icon)
        val name2 = itemView.findViewById<TextView>(R.id.text)
        iv.setImageResource(icon)
        name2.text = name
        // The tag carries the player object so the shared click listener can tell which entry was
        // pressed.
        itemView.tag = tag
        itemView.setOnClickListener(listener)
        return itemView
    }

    // Called when a change request has finished.
    private fun handleChangeResult(result: SyncManager.ChangeResult, params: SyncManager.ChangeParams) {
        if (isViewDestroyed()) return
        try {
            (activity as? MainBaseActivity)?.dismissProgress()
            // Follow-up actions run only when the change finished with no error and is neither
            // pending nor cancelled. The progress message above is dismissed in every case.
            if (TextUtils.isEmpty(result.errorMessage) && !result.isPending && !result.isCancelled) {
                val item = currentItem
                if (item != null) {
                    val actionName = params.action
                    if (actionName != null) {
                        val action = ItemAction.valueOf(actionName)
                        when (action) {
                            ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatched(item, false)
                            ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.updateLoanState(item, false)
                            ItemAction.ADD_ITEM -> viewHelper?.updateCollectionState(item)
                            else -> {}
                        }
                        dispatchChangeAction(action, params.data)
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    private fun createPlayerMenu(container: LinearLayout, listener: View.OnClickListener): RelativeLayout? {
        // addViewToRow takes the current row and returns the row in use, so views are packed into
        // rows in the order of these loops.
        var row: RelativeLayout? = null
        for (player in ServerManager.instance.manualWmcServers) {
            row = addViewToRow(createPlayItemView(R.drawable.wmc_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.instance.dunePlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.dune_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.instance.xbmcPlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.xbmc_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.instance.loadDuneBridgePlayers()) {
            row = addViewToRow(createPlayItemView(R.drawable.bridge_logo, player.name, player, listener), row, container)
        }
        // A discovered WMC server with the same host and port as a manually added one is listed
        // only once.
        for (serverPlayer in ServerManager.instance.discoveredWmcServers) {
            var contains = false
            for (player in ServerManager.instance.manualWmcServers) {
                if (player.host == serverPlayer.host && player.port == serverPlayer.port) {
                    contains = true
                    break
                }
            }
            if (!contains) {
                row = addViewToRow(createPlayItemView(R.drawable.wmc_logo, serverPlayer.name, serverPlayer, listener), row, container)
            }
        }
        for (player in ServerManager.instance.discoveredXbmcPlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.xbmc_logo, player.name, player, listener), row, container)
        }
        // The Add action always comes last, and its row is returned.
        return addViewToRow(createActionView(R.drawable.ic_media_add, R.string.menu_Add, listener), row, container)
    }

    // Called when a change request has been started.
    private fun handleChangeStarted(params: SyncManager.ChangeParams) {
        if (isViewDestroyed()) return
        try {
            val item = currentItem
            if (item != null) {
                val actionName = params.action
                if (actionName != null) {
                    // valueOf throws on an unknown name; the catch below turns that into an error
                    // message.
                    when (ItemAction.valueOf(actionName)) {
                        // Views get true while the request runs and false from the result and save
                        // handlers once it ends.
                        ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatched(item, true)
                        ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.updateLoanState(item, true)
                        ItemAction.ADD_ITEM -> viewHelper?.updateCollectionState(item)
                        ItemAction.DELETE_ITEM, ItemAction.CHANGE_PERSONAL_DATA ->
                            (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.checking_sync_state))
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    private fun deleteCurrentItem(deleteDownloads: Boolean) {
        val mdb = MovieDatabase.instance
        // indexOf gives -1 when the id is missing, and a null list falls back to 0; both go below
        // zero after the decrement and are clamped to 0 on the next line.
        var index = mdb.dbListener?.titles?.indexOf(currentItemId) ?: 0
        index -= 1

        if (index <= 0) index = 0

        // nextItemId is the title just before the deleted one, or the first title. Example: the id
        // at position 3 gives position 2; positions 0 and 1 both give 0. An empty or missing list
        // gives "". This runs before the sync starts, while currentItemId is still in the list.
        nextItemId = if ((mdb.dbListener?.titles?.size ?: 0) > index) mdb.dbListener?.titles?.get(index) ?: "" else ""

        (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.deleting_titles))
        val request = SyncManager.ItemSelection()
        request.items.add(currentItemId)
        request.selectAll = deleteDownloads
        SyncManager.instance.startSelectionSync(request)
    }

    // Called when the selected items have been deleted.
    private fun handleItemsDeleted(params: SyncManager.ItemSelection) {
        if (isViewDestroyed()) return
        (activity as? MainBaseActivity)?.dismissProgress()
        // An open episode stays on screen and switches to its server copy when its server id was
        // deleted. Any other type closes the fragment.
        if (currentItem?.itemType == MediaType2.TV_SERIES_EPISODE) {
            val adapter = pagerAdapter
            if (adapter != null) {
                if (params.items.contains(currentItem?.idOnServer ?: "")) {
                    mediaSource = MediaSource.SERVER
                    viewHelper?.updateItem(currentItem, mediaSource, adapter.items, adapter.selectedIndex)
                    adapter.reload()
                }
            }
        } else {
            // Both flags are set before the fragment is removed.
            isCollectionLoaded = true
            isItemDeleted = true
            (activity as? MainBaseActivity)?.removeFragment(this)
        }
    }

    private fun dispatchChangeAction(action: ItemAction, data: Serializable?) {
        when (action) {
            // Any data that is not a DetailsField throws a ClassCastException here, which the
            // calling handlers catch.
            ItemAction.CHANGE_PERSONAL_DATA -> handleEditAction(data as DetailsCustomization.DetailsField)
            ItemAction.CHANGE_WATCHED -> showCalroLia()
            ItemAction.CHANGE_LENT_RETURN -> showLentReturnedDialog()
            ItemAction.CHANGE_LOAN_TO -> openLoanInfoEditor()
            ItemAction.DELETE_ITEM -> confirmDelete()
            ItemAction.ADD_ITEM -> checkImdbBeforeAdding()
        }
    }

    private fun checkWhsHosts() {
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem) ?: return

        if (item.people.count > 0) return
        val whsRemote = AppSettings.instance.preferences.getString("whs_host", "") ?: ""
        val whsLocal = AppSettings.instance.preferences.getString("whs_local_host", "") ?: ""
        // Empty strings from the preference defaults count as no WHS host configured.
        if (!isVideoDownloaded()) {
            if (whsRemote.isEmpty() && whsLocal.isEmpty()) {
                playDownloadedFiles()
            } else {
                downloadIfWifi()
            }
        }
    }

    // Called when changes of the current item have been saved.
    private fun handleSaveResult(result: SyncManager.SaveResult, params: SyncManager.SaveParams) {
        if (isViewDestroyed()) return
        try {
            // The pager reloads even when the save failed or was cancelled.
            pagerAdapter?.reload()
            if (TextUtils.isEmpty(result.errorMessage) && !result.isCancelled) {
                val item = currentItem
                if (item != null) {
                    val actionName = params.action
                    if (actionName != null) {
                        val action = ItemAction.valueOf(actionName)
                        when (action) {
                            ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatched(item, false)
                            ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.updateLoanState(item, false)
                            ItemAction.ADD_ITEM -> viewHelper?.updateCollectionState(item)
                            else -> {}
                        }
                        dispatchChangeAction(action, params.data)
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    private fun runFetchTask() {
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)!!
        val tableName = if (item.itemType == MediaType2.MOVIE) "movie_items" else "disc_items"
        val paths = MovieDatabase.instance.getPathsForTable(tableName, item.idOnServer)
        // With several paths the user picks one (true is passed); a single path plays directly
        // (false).
        if (paths.size > 1) {
            if (activity != null) {
                (activity as? MainBaseActivity)?.dismissProgress()
            }
            val paths2 = ArrayList<String?>()
            for (item2 in paths) {
                paths2.add(item2["name"])
            }
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.select_play_option)

            builder.setSingleChoiceItems(paths2.toTypedArray(), 0) { di, i ->
                handleLaunchResult(duneDevice, paths[i], true)
                // The dialog closes as soon as a choice is made.
                di.cancel()
            }
            builder.create().show()
        } else {
            handleLaunchResult(duneDevice, paths[0], false)
        }
    }

    /**
     * Constant names go into params.action as strings and are read back with valueOf, so renaming
     * a constant breaks matching for requests that carry the old name.
     */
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

    companion object
}
