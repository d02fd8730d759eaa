package app.itemdetails

import android.app.AlertDialog
import android.os.Handler
import androidx.annotation.StringRes
import api.request.SyncManager
import app.api.WebServiceClient
import app.core.DownloadManager
import app.customization.DetailsCustomization
import app.model.BaseCollectionItem
import app.util.BaseFragment
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager

/**
 * Detail screen for collection items shown in a pager; it reacts to shakes, sync events and item
 * menu actions.
 */
class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, ItemActions.MenuListener {

    private val collectionHelper = IncorrectDataReporter()

    private var boxSetChildren: ArrayList<HashMap<String, String>>? = null

    private val handler = Handler()

    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var presenter: ItemActions? = null

    private var dataChanged = false
    private var collectionModificationsForbidden = false

    private var backdropChanged = false
    private var isPlaying = false
    private var pendingReload = false
    private var pendingItem: BaseCollectionItem? = null

    var currentItemId2 = ""

    val currentItem: BaseCollectionItem?
        get() {
            // Null until the pager adapter exists; otherwise the item at the pager's current
            // position.
            return if (pagerAdapter != null) pagerAdapter!!.getItemAt(viewPager?.currentItem) else null
        }

    val viewHelper: ItemActions?
        get() = presenter

    @get:StringRes
    override val titleResId: Int
        get() = 0

    fun addToCollection(item: BaseCollectionItem) {
        collectionHelper.checkIncorrectData(this, item)
    }


    fun removeFromCollection(item: BaseCollectionItem) {
        collectionHelper.checkIncorrectDataByType(this, item)
    }

    /**
     * Personal data changes go through the passcode guard with the field to edit.
     */
    fun changePersonalData(personalField: DetailsCustomization.DetailsField) {
        guardWithPasscode(ItemAction.CHANGE_PERSONAL_DATA, personalField)
    }

    override fun onDataLoaded(content: ArrayList<HashMap<String, String>>?) {
        showFriendsCollections(content)
    }

    override fun onLoadItems() {
        openCustomDiscTitleEditor()
    }

    override fun onCollectionChanged() {
        addItemToCollection()
    }

    override fun onPlaybackEnded() {
        unsetLoadingFlag()
    }

    enum class ItemAction {
        CHANGE_PERSONAL_DATA, CHANGE_WATCHED, CHANGE_LOAN_TO, CHANGE_LENT_RETURN, ADD_ITEM, DELETE_ITEM
    }

    enum class ArgumentKey {
        ItemsDataSource, ItemIdListSource, ForbidCollectionModifications
    }

    /**
     * Each option carries the string shown for it; TRAILER and TRAILER_CLIPS share one label.
     */
    enum class PlayOption(private val stringResId: Int) {
        DIRECT(R.string.play_directly),
        DOWNLOADED(R.string.play_downloaded),
        TRAILER(R.string.play_trailer),
        ADD_REMOTE_PLAYER(R.string.add_player),

        TRAILER_CLIPS(R.string.play_trailer);
    }

    enum class DataSource {
        SingleItemFromArguments, RegularCollectionData, MovieCollectionsData, EpisodesData
    }

    companion object



    private inner class StreamOptionsCallback : WebServiceClient.ClientListener {

        override fun onCommandResult(command: WebServiceClient.Command, data: ArrayList<HashMap<String, String>>?, connectionState: WebServiceClient.ConnectionState, connectionError: String) {
            // The fragment may be detached by the time the server answers, so stop before any UI
            // call that needs the activity.
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()

            // The item is read from the page showing when the response arrives, which may differ
            // from the page that sent the request.
            val item = getPagerAdapter(this@ItemDetailsFragment)!!.getItemAt(getViewPager(this@ItemDetailsFragment)!!.currentItem)
            if (data != null) {
                val optionsCount = data.size
                // An empty option list ends here with the progress indicator already dismissed and
                // nothing shown.
                if (optionsCount < 1) {
                    return
                }
                // With exactly one option no chooser is shown; an item holding exactly one file
                // path is treated as already downloaded.
                if (optionsCount == 1) {
                    if (item!!.filePaths.size == 1) {
                        if (!isDataLoaded(this@ItemDetailsFragment)) {
                            (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                        }
                    } else {
                        playStream(data[0]["Number"])
                    }
                } else {
                    // Names and stream numbers are filled in step, so the dialog's selected index
                    // also picks the matching stream number.
                    val names = ArrayList<String?>()
                    val streamNumbers = ArrayList<String?>()
                    for (i in 0 until optionsCount) {
                        val actionObject = data[i]
                        val lineName = actionObject["Name"]
                        val lineNumber = actionObject["Number"]
                        names.add(lineName)
                        streamNumbers.add(lineNumber)
                    }
                    val playerNamesArray = arrayOfNulls<String>(names.size)
                    System.arraycopy(names.toTypedArray(), 0, playerNamesArray, 0, playerNamesArray.size)
                    // The title reflects the mode: play directly when data is loaded, otherwise
                    // download.
                    val chooseDialog = AlertDialog.Builder(activity)
                            .setTitle(if (isDataLoaded(this@ItemDetailsFragment)) R.string.play_directly else R.string.download)
                            .setItems(playerNamesArray) { dialog, which ->
                                val number = streamNumbers[which]
                                // Local file names come from the server id and stream number, e.g.
                                // id "T1" and number "2" give "T1(2).mp4", "T1(2).tmp" and
                                // "T1(2).tmpp".
                                val downloadedFile = item!!.idOnServer + "(" + number + ").mp4"
                                val partialVideoFile = item.idOnServer + "(" + number + ").tmp"
                                val partialSubtitlesFile = item.idOnServer + "(" + number + ").tmpp"
                                // A finished .mp4 is checked before partial files, so a completed
                                // download wins even if partial files remain.
                                if (item.filePaths.contains(downloadedFile)) { //already downloaded
                                    if (!isDataLoaded(this@ItemDetailsFragment)) {
                                        (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                                    }
                                } else if (item.filePaths.contains(partialVideoFile) || item.filePaths.contains(partialSubtitlesFile)) {
                                    if (isDataLoaded(this@ItemDetailsFragment)) {
                                        playStream(number)
                                    } else {
                                        (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                                    }
                                } else {
                                    playStream(number)
                                }
                                // Runs after every branch, so the chooser closes whatever was
                                // picked.
                                dialog.cancel()
                            }.create()
                    chooseDialog.show()
                }
            }
        }

        /**
         * Streams when data is loaded; otherwise enqueues a download of the chosen stream for the
         * current item.
         */
        private fun playStream(number: String?) {
            if (isDataLoaded(this@ItemDetailsFragment)) {
                (activity as? MainBaseActivity)?.showWaitMessage()
                requestStreamOptions(number)
            } else {
                val item = getPagerAdapter(this@ItemDetailsFragment)!!.getItemAt(getViewPager(this@ItemDetailsFragment)!!.currentItem)
                val dm = DownloadManager.getInstance()
                dm.enqueueDownload(activity, item!!.idOnServer, number)
            }
        }

        private fun requestStreamOptions(number: String?) {
            val item = getPagerAdapter(this@ItemDetailsFragment)!!.getItemAt(getViewPager(this@ItemDetailsFragment)!!.currentItem)
            val client = WebServiceClient(StreamUrlCallback())
            val args = HashMap<String, String?>()
            args["titleid"] = item!!.idOnServer
            args["devicetype"] = WebServiceClient.getScreenSizeName()
            args["playoption"] = number
            args["connection"] = WebServiceClient.getNetworkType(activity)
            // Width and height are sent as the long and short screen sides, whatever the current
            // orientation.
            args["w"] = "" + MyMoviesApp.screenLongSide
            args["h"] = "" + MyMoviesApp.screenShortSide

            client.start2(WebServiceClient.Command.CommandGetStreamOptionUrl, args)
        }

        override fun onError3(errorStr: String) {
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()
            (activity as? MainBaseActivity)?.showErrorMessage(errorStr)
        }
    }

    private inner class StreamUrlCallback : WebServiceClient.ClientListener {

        override fun onCommandResult(command: WebServiceClient.Command, data: ArrayList<HashMap<String, String>>, connectionState: WebServiceClient.ConnectionState, connectionError: String) {
            val streamUrl = data[0]["URL"]
            (activity as? MainBaseActivity)?.dismissProgress()
        }

        override fun onError3(errorStr: String) {
            (activity as? MainBaseActivity)?.dismissProgress()
            (activity as? MainBaseActivity)?.showErrorMessage(errorStr)
        }
    }

    private inner class OverwriteCallback : WebServiceClient.ClientListener, WebServiceClient.MessageCallback {

        override fun onCommandResult(command: WebServiceClient.Command, data: ArrayList<HashMap<String, String>>, connectionState: WebServiceClient.ConnectionState, connectionError: String) {}

        /**
         * The overwrite dialog appears only when overwrite is allowed; otherwise only the progress
         * indicator is dismissed.
         */
        override fun onMessage3(overwriteAllowed: Boolean, message: String, converterID: String) {
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()
            if (overwriteAllowed) {
                // Not cancelable, so the user must pick overwrite or no; overwrite sets the
                // loading flag.
                AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.overwrite)) { dialog, which -> applyLoadingFlag(this@ItemDetailsFragment, true) }
                        .setNegativeButton(getString(R.string.no)) { dialog, which -> dialog.dismiss() }
                        .create().show()
            }
        }

        override fun onError3(errorStr: String) {
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()
            (activity as? MainBaseActivity)?.showErrorMessage(errorStr)
        }
    }

}
