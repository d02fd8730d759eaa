package app.itemdetails

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.api.CommandSender
import app.api.StatusClient
import app.core.AppSettings
import app.core.ServerManager
import app.customization.DetailsCustomization
import app.model.BaseCollectionItem
import app.model.MediaSource
import model.MediaType
import app.model.WmcPlayer
import api.request.SyncManager
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import org.xbmc.android.remote.business.ControlManager
import org.xbmc.android.remote.business.ManagerFactory
import org.xbmc.api.business.DataResponse
import org.xbmc.api.presentation.INotifiableController
import org.apache.http.HttpException
import java.util.ArrayList
import java.util.HashMap

class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, ItemMenuManager.MenuListener,
    SyncManager.SyncListener {

    private val collectionHelper = IncorrectDataReporter()
    private var downloadNetworkFlag = false
    private var controlManager: ControlManager? = null
    private var collectionAdapter: CommandSender? = null
    private var viewPager: ItemDetailsViewPager? = null
    private var boxSetId: String? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var dataLoaded = false

    companion object {}

    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }



    enum class ArgumentKey {
        ItemsDataSource,
        ItemIdListSource,
        ForbidCollectionModifications
    }

    enum class PlayOption(private val stringResId: Int) {
        DIRECT(R.string.play_directly),
        DOWNLOADED(R.string.play_downloaded),
        TRAILER(R.string.play_trailer),
        ADD_REMOTE_PLAYER(R.string.add_player),
        /**
         * Shares its label resource with TRAILER, so both options show the same text.
         */
        TRAILER_CLIPS(R.string.play_trailer);


    }

    private fun getCommandSender(): CommandSender {
        if (collectionAdapter == null) {
            collectionAdapter = CommandSender(object : CommandSender.Listener {

                override fun onRequestFailed(request: CommandSender.Request, errorStr: String) {
                    (activity as? MainBaseActivity)?.dismissProgress()
                    (activity as? MainBaseActivity)?.showErrorMessage(errorStr)
                }

                // A finished "status" command triggers a fetch; every other command triggers a
                // refresh.
                override fun onRequestFinished(request: CommandSender.Request) {
                    if ("status" == request.commandName) {
                        runFetchTask()
                    } else {
                        runRefreshTask()
                    }
                }
            })
        }
        // Created lazily on first use and reused, so every request shares this one listener.
        return collectionAdapter!!
    }

    // Sends the play command for the current item to the player's web service
    private fun playViaWebService(wrap: WmcPlayer?) {
        (activity as? MainBaseActivity)?.showWaitMessage()
        // Plays whichever page the pager shows; both pagerAdapter and viewPager must already be
        // set.
        val f = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
        val data = HashMap<String, String>()
        val webRequest = StatusClient(object : StatusClient.ResultListener {
            override fun onResults(results: ArrayList<HashMap<String, String>>?) {
                (activity as? MainBaseActivity)?.dismissProgress()
                // Non-null results mean a choice is needed: each row supplies a display "Name" and
                // a "Number" that becomes the disc id.
                if (results != null) {
                    val names = ArrayList<String?>()
                    itemIds = ArrayList()
                    for (data in results) {
                        names.add(data["Name"])
                        itemIds!!.add(data["Number"])
                    }
                    val displays = names.toTypedArray()
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.play)
                        .setItems(displays) { d, arg ->
                            boxSetId = itemIds!![arg]
                            // Cleared before re-entering, so a later result list starts from a
                            // fresh list.
                            itemIds = null
                            playViaWebService(pendingItem)
                            d.cancel()
                        }.create().show()
                } else {
                    // With no results, the remote screen opens only when RemoteOnPlaybackSetting
                    // is true; it defaults to false.
                    if (AppSettings.getInstance().defaultPreferences.getBoolean("RemoteOnPlaybackSetting", false)) {
                        (activity as? MainBaseActivity)?.popBackIfNotCollection(this@ItemDetailsFragment)
                        val b = Bundle()
                        b.putBoolean("has_player_to_select", true)
                        // The ordinal is stored, so reordering SourceType changes what the
                        // receiving screen reads.
                        b.putInt("player_to_select_type", MediaSource.SourceType.WMC.ordinal)
                        b.putString("player_to_select_name", pendingItem!!.name)
                        b.putString("player_to_select_ip", pendingItem!!.ip)
                        b.putInt("player_to_select_port", pendingItem!!.port)
                        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.REMOTE, b)
                    }
                }
            }

            override fun onError(string: String?, path: String?) {
                (activity as? MainBaseActivity)?.dismissProgress()
                (activity as? MainBaseActivity)?.showErrorMessage(string)
            }
        })
        // The listener above is built before this point, but the request is only sent at the end,
        // after all parameters are filled.
        val ip = wrap!!.ip
        val port = wrap.port.toString()
        data.put("ip", ip)
        data.put("port", port)
        data.put("webserviceid", f!!.idOnServer)
        // A pending disc id takes priority over the item type and is used once. It is reset so the
        // next play uses the item-type command again.
        if (boxSetId != null) {
            data.put("command", "playmymoviesdisc")
            data.put("discid", boxSetId!!)
            boxSetId = null
        } else if (f.itemType == MediaType.MOVIE) {
            data.put("command", "playmymoviesmovie")
        } else if (f.itemType == MediaType.TV_SERIES_EPISODE) {
            data.put("command", "playmymoviesepisode")
        } else {
            data.put("command", "playmymoviestitle")
        }
        webRequest.requestAsync(data)
    }

    private fun getControlManager(): ControlManager? {
        if (controlManager == null) {
            controlManager = ManagerFactory.getControlManager(object : INotifiableController {

                override fun onError(err: Exception) {
                    // Only an HttpException whose message is exactly "401" asks for credentials.
                    // Every other error shows the generic connection message. Progress is
                    // dismissed in both cases.
                    if (err is HttpException && "401" == err.message) {
                        showCredentialsDialog()
                    } else {
                        (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.error_connection_xbmc_failed_prompt))
                    }
                    (activity as? MainBaseActivity)?.dismissProgress()
                }

                private fun showCredentialsDialog() {
                    val builder = AlertDialog.Builder(activity)
                    val layout = View.inflate(
                        activity, R.layout.xbmc_credentials, null)
                    val nameInput = layout.findViewById<View>(R.id.username) as EditText
                    val passwordInput = layout.findViewById<View>(R.id.password) as EditText
                    builder.setTitle(R.string.xbmc)
                    builder.setView(layout)
                    builder.setPositiveButton(R.string.ok
                    ) { d, arg -> saveCredentials(nameInput, passwordInput, d, arg) }
                    builder.create().show()
                }

                private fun saveCredentials(nameInput: EditText, passwordInput: EditText, dialog: DialogInterface, which: Int) {
                    ServerManager.sharedPlayer.username = nameInput.text.toString()
                    ServerManager.sharedPlayer.password = passwordInput.text.toString()
                    // The shared player always gets the new credentials in memory, but they are
                    // written to preferences only when isOnline returns false.
                    if (!ServerManager.getInstance().isOnline(ServerManager.sharedPlayer)) {
                        // Remember the credentials per player address
                        AppSettings.getInstance().preferences.edit()
                            .putString("key_xbmc_username" + ServerManager.sharedPlayer.ip, nameInput.text.toString())
                            .putString("key_xbmc_password" + ServerManager.sharedPlayer.ip, passwordInput.text.toString())
                            .commit()
                    }
                    // Retries playback with the updated player right after the credentials are
                    // entered.
                    applyCurrentItem(ServerManager.sharedPlayer)
                }

                override fun onMessage(str: String) {}

                override fun runOnUI(runnable: Runnable) {
                    // Controller callbacks are posted through handler rather than run on the
                    // calling thread.
                    handler.post(runnable)
                }
            }
            )
        }
        return controlManager
    }

    private fun playOnXbmc(data: HashMap<String, String>) {
        val type = data["type"]
        val path = data["path"]
        // A null or empty type only dismisses progress. Only Folder and File reach playFile.
        if (type != null && !type.equals("", ignoreCase = true)) {
            if (!type.equals("Folder", ignoreCase = true) && !type.equals("File", ignoreCase = true)) {
                // Offline and the changer/FolderContent types show a message. Any other unknown
                // type just dismisses progress.
                if (type.equals("Offline", ignoreCase = true)) {
                    (activity as? MainBaseActivity)?.showMessageDialog(getString(R.string.dune_play_offline_promt), "")
                } else if (type.equals("RS232Changer", ignoreCase = true) || type.equals("FireWireChanger", ignoreCase = true)
                    || type.equals("FolderContent", ignoreCase = true)) {
                    (activity as? MainBaseActivity)?.showMessageDialog(getString(R.string.xbmc_play_unsupported_promt),
                        getString(R.string.xbmc_play_unsupported_title))
                }
                (activity as? MainBaseActivity)?.dismissProgress()
                return
            }
            getControlManager()!!.playFile(object : DataResponse<Boolean>() {
                override fun run() {
                    (activity as? MainBaseActivity)?.dismissProgress()
                    // The remote screen opens only when playback reported true and
                    // RemoteOnPlaybackSetting is enabled.
                    if (value!! && AppSettings.getInstance().defaultPreferences.getBoolean("RemoteOnPlaybackSetting", false)) {
                        (activity as? MainBaseActivity)?.popBackIfNotCollection(this@ItemDetailsFragment)
                        val b = Bundle()
                        b.putBoolean("has_player_to_select", true)
                        b.putInt("player_to_select_type", MediaSource.SourceType.WMC.ordinal)
                        b.putString("player_to_select_name", lastItem!!.name)
                        b.putString("player_to_select_ip", lastItem!!.ip)
                        // This path passes port 0, unlike the web-service path, which passes the
                        // player's own port.
                        b.putInt("player_to_select_port", 0)
                        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.REMOTE, b)
                    }
                }

                @Throws(CloneNotSupportedException::class)
                override fun clone(): Any {
                    return super.clone()
                }
            }, path, 1, requireActivity().applicationContext)
            return
        }
        (activity as? MainBaseActivity)?.dismissProgress()
    }

    private fun startDownloadIfAllowed() {
        (activity as? MainBaseActivity)?.showWaitMessage()
        // Refused downloads stop here with the Wi-Fi message. Play options are requested only when
        // the check passes.
        if (!SyncManager.isDownloadAllowed(context, downloadNetworkFlag)) {
            (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.download_require_wifi))
            (activity as? MainBaseActivity)?.dismissProgress()
            return
        }
        requestPlayOptions()
    }

    private fun addCurrentItem() {
        val item = getCurrentItem()
        if (item != null) {
            guardWithPasscode(ItemAction.ADD_ITEM, null)
            getViewHelper()?.addItem(item)
        }
    }

    /**
     * Merges the current page's field settings into the saved layout for that item type.
     */
    private fun saveCurrentFieldLayout() {
        val adapter = pagerAdapter
        if (adapter != null && viewPager != null) {
            val item = adapter.getItemAt(viewPager!!.currentItem)
            if (item != null) {
                val current = pagerAdapter!!.getFieldCustomization(viewPager!!.currentItem)
                val fields = DetailsCustomization.getFieldLayout(item.itemType)
                // Only keys already in the saved layout are overwritten. Keys missing from current
                // keep their saved values, and keys only in current are dropped. For example,
                // saved {A,B,C} and current {B,D} update just B.
                for (entry in fields.entries) {
                    // current must be non-null whenever the page has an item.
                    if (current!!.containsKey(entry.key)) {
                        entry.setValue(current[entry.key]!!)
                    }
                }
                DetailsCustomization.saveFieldLayout(item.itemType, fields)
            }
        }
    }

    private fun showAlreadyExistsDialog(itemToAdd: BaseCollectionItem) {
        // Not cancelable, so the user must answer yes or no.
        AlertDialog.Builder(context).setTitle(getString(R.string.adding_titles))
            .setMessage(getString(R.string.imdb_AlreadyExists)).setCancelable(false)
            .setPositiveButton(getString(R.string.yes)) { di, _ ->
                addItemToCollection(itemToAdd)
                di.dismiss()
            }
            .setNegativeButton(getString(R.string.no)) { di, _ -> di.dismiss() }.create().show()
    }

    private fun saveCurrentSectionOrder() {
        val adapter = pagerAdapter
        if (adapter != null && viewPager != null) {
            val item = adapter.getItemAt(viewPager!!.currentItem)
            if (item != null) {
                DetailsCustomization.saveSectionOrder(item.itemType,
                    pagerAdapter!!.getSectionOrder(viewPager!!.currentItem)!!)
            }
        }
    }

    private fun deleteCurrentItem() {
        val adapter = pagerAdapter
        if (adapter != null) {
            // A null currentItem is passed through when viewPager is not set.
            if (adapter.getItemAt(viewPager?.currentItem) != null) {
                guardWithPasscode(ItemAction.DELETE_ITEM, null)
            }
        }
    }

    enum class ItemAction {
        CHANGE_PERSONAL_DATA, CHANGE_WATCHED, CHANGE_LOAN_TO, CHANGE_LENT_RETURN, ADD_ITEM, DELETE_ITEM
    }

}
