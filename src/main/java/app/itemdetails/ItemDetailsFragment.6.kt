package app.itemdetails

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import app.core.AppSettings
import app.createtitle.CreateTitleFragment
import app.database.MovieDatabase
import app.details.ItemFieldsEditor.DetailsField
import app.model.BaseCollectionItem
import app.model.BridgeDevice
import app.model.CollectionItemDataSource
import app.model.Country
import app.model.Disc
import app.model.Language
import app.model.MediaType2
import app.model.MovieItem
import app.model.Player.SourceType
import app.model.WmcPlayer
import app.parental.PasscodeFragment
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ShakeDetector
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import java.io.Serializable

/**
 * Details screen for collection items, which reacts to shake gestures, sync events and item menu
 * actions.
 */
class ItemDetailsFragment : BaseFragment(),
    ShakeDetector.OnShakeListener,
    SyncManager.SyncListener,
    ItemMenuManager.MenuListener {

    private var itemCountry: Country = Country.UNDEFINED
    private var itemLanguage: Language = Language.UNDEFINED
    private var initialCollectionType = MediaType2.UNDEFINED
    private var dataSource: DataSource = DataSource.SingleItemFromArguments
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var itemData: WmcPlayer? = null
    private var duneDevice: BridgeDevice? = null
    private var lastItem: BridgeDevice? = null
    private var dataLoaded = false
    private var allowShaking = false
    private var itemsDataSource: CollectionItemDataSource = CollectionItemDataSource.UNDEFINED
    private var collectionModificationsForbidden = false

    enum class ArgumentKey {
        ItemsDataSource,
        ItemIdListSource,
        ForbidCollectionModifications,
    }

    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    private fun readArguments() {
        val args = arguments?:return

        val initialItemId = args.getString("InitialItemId", "")
        setTitle2(initialItemId)
        // With no ItemIdListSource argument, the screen shows only the item from the arguments.
        dataSource = if (args.containsKey(ArgumentKey.ItemIdListSource.name)) {
            args.getSerializable(ArgumentKey.ItemIdListSource.name) as DataSource
        } else {
            DataSource.SingleItemFromArguments
        }

        // ItemsDataSource is required: when it is missing, the null value makes the cast throw.
        itemsDataSource = args.getSerializable(ArgumentKey.ItemsDataSource.name) as CollectionItemDataSource
        if (args.containsKey("ItemCountry"))
            itemCountry = args.getSerializable("ItemCountry") as Country
        if (args.containsKey("ItemLanguage"))
            itemLanguage = args.getSerializable("ItemLanguage") as Language
        if (args.containsKey("ForbidAdding"))
            itemLanguage = args.getBoolean("ItemLanguage") as Language

        // Falls back to UNDEFINED when no initial collection type is given.
        initialCollectionType =
            if (args.containsKey("InitialItemCollectionType")) args.getSerializable(
                "InitialItemCollectionType"
            ) as MediaType2
            else MediaType2.UNDEFINED

        allowShaking = args.getBoolean("AllowShaking", false)
        collectionModificationsForbidden =
            args.getBoolean(ArgumentKey.ForbidCollectionModifications.name, false)
    }

    /**
     * Requires duneDevice to be set. It opens the remote screen with this device preselected as a
     * WMC source, using port 0.
     */
    private fun runRefreshTask() {
        if (activity != null)
            (activity as? MainBaseActivity)?.dismissProgress()
        val args: Bundle = Bundle()
        args.putBoolean("has_player_to_select", true)
        args.putInt("player_to_select_type", SourceType.WMC.ordinal)
        args.putString("player_to_select_name",  duneDevice!!.getName())
        args.putString("player_to_select_ip",  duneDevice!!.getIp())
        args.putInt("player_to_select_port", 0)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(
            FragmentRouter.Screen.REMOTE,
            args
        )
    }

    /**
     * The passcode is asked only when collection editing is disallowed and parental controls are
     * not already blocking. Otherwise the change is applied at once.
     */
    private fun guardWithPasscode(action: ItemAction, data: Serializable) {
        if (AppSettings.getInstance().getDefaultPreferences().getBoolean(
                "key_disallow_collection_editing", false
            ) && !AppSettings.getInstance().isParentalControlsBlocking()
        ) {
            val args = Bundle()
            args.putSerializable(
                PasscodeFragment.ArgumentKey.Mode.name,
                PasscodeFragment.Mode.CheckPasscode
            )
            // The action name and data travel with the passcode screen, so the change can be
            // carried out after the check.
            args.putString(PasscodeFragment.ArgumentKey.Tag.name, action.name)
            args.putSerializable(PasscodeFragment.ArgumentKey.Data.name, data)
            // A DetailsField's own title takes precedence over the per-action title.
            if (data is DetailsField)
                args.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name, data.titleResId)
            else when (action) {
                ItemAction.CHANGE_WATCHED ->
                    args.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name, R.string.watched)
                ItemAction.CHANGE_LOAN_TO ->
                    args.putInt(
                        PasscodeFragment.ArgumentKey.TitleStringResId.name,
                        R.string.loan_to
                    )

                ItemAction.CHANGE_LENT_RETURN ->
                    args.putInt(
                        PasscodeFragment.ArgumentKey.TitleStringResId.name,
                        R.string.lent_returned
                    )

                ItemAction.ADD_ITEM ->
                    args.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name, R.string.adding_titles)

                ItemAction.DELETE_ITEM -> args.putInt(
                    PasscodeFragment.ArgumentKey.TitleStringResId.name,
                    R.string.delete
                )
                ItemAction.CHANGE_PERSONAL_DATA -> args.putInt(
                    PasscodeFragment.ArgumentKey.TitleStringResId.name,
                    R.string.personal_data
                )

            }
            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE,
                args
            )
        } else postChange(action, data)
    }

    enum class ItemAction {
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM,
    }

    private fun openCustomDiscTitleEditor() {
        // Only Disc items can be edited here; any other item leaves the screen unchanged.
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem) as? Disc ?: return
        val args = Bundle()
        args.putSerializable(CreateTitleFragment.ArgumentKey.Disc.name, item)
        args.putSerializable(CreateTitleFragment.ArgumentKey.Mode.name, CreateTitleFragment.Mode.Edit)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.CUSTOM_DISC_TITLE, args)
    }

    private fun requestRefresh(item: BaseCollectionItem) {
        dataLoaded = true
        downloadIfWifi()
    }

    /**
     * Launch types are compared case-insensitively. A missing or empty type only dismisses the
     * progress. dvd, bluray and file are sent as a launch_media_url command. The other known types
     * dismiss the progress and show a message, and any unrecognised type shows nothing.
     */
    private fun handleLaunchResult(player: BridgeDevice?, params: HashMap<String, String?>, closeParent: Boolean) {
        val type = params["type"]
        if (type == null || type.equals("", true)) {
            if (activity != null)
                (activity as? MainBaseActivity)?.dismissProgress()
            return
        }
        val endpoint = when {
            type.equals("dvd", true) -> "launch_media_url"
            type.equals("bluray", true) -> "launch_media_url"
            type.equals("file", true) -> "launch_media_url"
            else -> null
        }
        if (endpoint != null) {
            if (closeParent && activity != null)
                (activity as? MainBaseActivity)?.showWaitMessage()
            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            // The player must be non-null once an endpoint is found. Direct devices get the bare
            // command and media_url, while bridged devices get it through the web service along
            // with the title id and play option.
            val args = if (!player!!.isViaBridge()) {
                val a = HashMap<String, String?>(2)
                a["cmd"] = endpoint
                a["media_url"] = params["path"]
                a
            } else {
                // Bridged devices receive the command through the web service
                val a = HashMap<String, String?>(5)
                a["command"] = "sendremotebridgedevicecommand"
                // With path "/m/a.iso" this gives "cmd=launch_media_url&media_url=/m/a.iso".
                a["commandstring"] = "cmd=$endpoint&media_url=" + params["path"]
                a["device"] = player.getName()
                a["titleid"] = item!!.idOnServer
                a["playoption"] = params["name"]
                a
            }
            webRequest.enqueue(args)
            return
        }
        if (activity != null)
            (activity as? MainBaseActivity)?.dismissProgress()
        if (type.equals("hddvd", true))
            (activity as? MainBaseActivity)?.showTitledMessage(
                getString(R.string.dune_play_hddvd_promt), ""
            )
        else if (type.equals("offline", true))
            (activity as? MainBaseActivity)?.showTitledMessage(
                getString(R.string.dune_play_offline_promt), ""
            )
        else if (type.equals("unknown", true))
            (activity as? MainBaseActivity)?.showTitledMessage(
                getString(R.string.dune_play_unknown_promt), getString(R.string.dune_play_unknown_title)
            )
        else if (type.equals("unsupported", true))
            (activity as? MainBaseActivity)?.showTitledMessage(
                getString(R.string.dune_play_unsupported_promt), getString(R.string.dune_play_unsupported_title)
            )
    }

    /**
     * Options are added in a fixed order: DOWNLOADED, DIRECT, TRAILER, then ADD_REMOTE_PLAYER. A
     * movie with mp4 files, a whs_host, a trailer id and remote enabled gets all four, in that
     * order.
     */
    private fun buildPlayerOptions(item: BaseCollectionItem): ArrayList<PlayOption> {
        val result = ArrayList<PlayOption>()
        if (item.hasMp4Files() || item.extraFilePaths.size > 0)
            // TV series episodes never get DOWNLOADED or DIRECT.
            if (item.itemType !== MediaType2.TV_SERIES_EPISODE)
                result.add(PlayOption.DOWNLOADED)
        // DIRECT needs at least one of whs_host or whs_local_host to be non-empty.
        if (!(TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("whs_host", "")) &&
                    TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("whs_local_host", "")))
        ) if (item.itemType !== MediaType2.TV_SERIES_EPISODE)
            result.add(PlayOption.DIRECT)
        when (item.itemType) {
            // For discs, personalTitle is treated as the trailer id, matching openTrailer.
            MediaType2.DISC -> if (!TextUtils.isEmpty((item as Disc).personalTitle))
                result.add(PlayOption.TRAILER)
            MediaType2.MOVIE -> if (!TextUtils.isEmpty((item as MovieItem).youtubeTrailerId))
                result.add(PlayOption.TRAILER)
            else -> {}
        }
        if (AppSettings.getInstance().getDefaultPreferences().getBoolean("key_remote_enable", false))
            result.add(PlayOption.ADD_REMOTE_PLAYER)
        return result
    }

    /**
     * A WmcPlayer is kept in itemData and played through the web service. A Dune or XBMC device is
     * contacted only if the item has stored playback paths, and otherwise a prompt asks for them.
     */
    private fun onPlaybackSourceSelected(any: Any) {
        if (any is WmcPlayer) {
            itemData = any
            playViaWebService(any)
        } else if (any is BridgeDevice) {
            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            val collectionTable =
                if (item!!.itemType === MediaType2.MOVIE) "movie_items" else "disc_items"
            if (any.getType() === SourceType.DUNE) {
                duneDevice = any
                if (duneDevice!!.isViaBridge()) {
                    if (MovieDatabase.getPathsForTable(collectionTable, item.idOnServer).size == 0
                    ) (activity as? MainBaseActivity)?.showTitledMessage(
                        getString(R.string.playback_path_promt),
                        getString(R.string.playback_path_title)
                    ) else requestDuneStatus(
                        duneDevice
                    )
                } else if (MovieDatabase.getPathsForTable(collectionTable, item.idOnServer).size == 0
                ) (activity as? MainBaseActivity)?.showTitledMessage(
                    getString(R.string.playback_path_promt),
                    getString(R.string.playback_path_title)
                ) else requestDuneStatus(duneDevice)
            } else if (any.getType() === SourceType.XBMC) {
                lastItem = any
                // XBMC always checks disc item paths, whatever the item type.
                if (MovieDatabase.getDiscItemPaths(item.idOnServer).size == 0)
                    (activity as? MainBaseActivity)?.showTitledMessage(
                        getString(R.string.playback_path_promt),
                        getString(R.string.playback_path_title)
                    )
                else
                    pingServer(lastItem)
            }
        }
    }

    /**
     * For a Disc the personalTitle is passed as the YouTube video id, and for a MovieItem the
     * youtubeTrailerId is used. Nothing starts when no id is found.
     */
    private fun openTrailer(item: BaseCollectionItem) {
        if (activity == null) return
        val url: String? =
            if (item is Disc && !TextUtils.isEmpty(item.personalTitle))
                item.personalTitle
            else if (item is MovieItem) {
                if (!TextUtils.isEmpty(item.youtubeTrailerId)) item.youtubeTrailerId else ""
            } else ""
        if (!TextUtils.isEmpty(url)) {
            val intent = Intent(activity, YoutubeTrailerPlayerActivity::class.java)
            intent.putExtra("YoutubeVideoId", url)
            startActivity(intent)
        }
    }

    private fun downloadDiscCovers(item: BaseCollectionItem, first: String) {
        // The id is read on the calling thread, before the background work starts.
        val titleId = item.idOnServer
        object : AsyncTask<Unit, Unit, ApiRequest>() {
            override fun onPreExecute() {
                super.onPreExecute()
                (activity as? MainBaseActivity)?.showWaitMessage()
            }

            override fun doInBackground(vararg params: Unit): ApiRequest {
                val request = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
                request.addParam("titleid", titleId)
                // This blocks, so it stays in doInBackground and off the main thread.
                request.get()
                return request
            }

            override fun onPostExecute(apiCall: ApiRequest) {
                super.onPostExecute(apiCall)
                // The fragment may have been detached while the request ran; in that case there is
                // no UI to update.
                if (activity == null)
                    return

                (activity as? MainBaseActivity)?.dismissProgress()

                if (apiCall.isSuccessful())
                    // On success, first is forwarded with an empty second value.
                    this@ItemDetailsFragment.forwardPairUpdate(first, "")
                else if (TextUtils.isEmpty(apiCall.errorMessage))
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.error_connection_failed_prompt))
                else
                    (activity as? MainBaseActivity)?.showErrorMessage(apiCall.errorMessage)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    enum class PlayOption(val stringResId: Int) {
        DIRECT(R.string.play_directly),
        DOWNLOADED(R.string.play_downloaded),
        TRAILER(R.string.play_trailer),
        ADD_REMOTE_PLAYER(R.string.add_player),
        /**
         * TRAILER_CLIPS uses the same label as TRAILER.
         */
        TRAILER_CLIPS(R.string.play_trailer);
    }

    companion object

}
