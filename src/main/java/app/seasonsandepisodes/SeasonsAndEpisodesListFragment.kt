/*
 * Shows a TV series' seasons or episodes in a list and lets the user add episodes to the
 * collection or mark them watched or not watched. onCreate reads the arguments, onCreateView binds
 * the views and starts a backdrop loader and a LoadItemsTask, and showItems builds the
 * SeasonsAdapter whose row clicks call back into this fragment. Edits go through selectedEpisodes
 * and a PendingAction. requestAction either detours through the parental passcode screen or starts
 * a collection sync tagged with the action name. The sync result, received through the
 * SyncListener callbacks only while the fragment is resumed, then dispatches the real watched or
 * add request, and results from the passcode and watched-events editor screens are picked up in
 * onResume.
 */
package app.seasonsandepisodes

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.seasonsandepisodes.SeasonsAndEpisodesListLayoutManager
import app.model.Country as AddMode
import app.model.Language as AddSource
import app.model.ItemColumn
import app.model.TvSeriesEpisode
import app.model.WatchedEvent
import app.model.BaseCollectionItem as Item
import app.model.PersonalData
import app.model.MediaType2 as MediaType
import app.model.DataSource
import app.core.AppSettings as AppContainer
import app.core.MediaUtils
import app.itemdetails.ItemDetailsFragment
import app.settings.SettingKey
import app.settings.PreferenceKey
import app.settings.SettingsDefaults
import app.parental.PasscodeFragment
import app.database.MovieDatabase
import app.util.BaseFragment
import app.util.FragmentRouter
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.xml.GenericApiResponseParser
import app.watchedevents.WatchedEventsEditorFragment
import app.details.backdrop.BackdropLoader
import episodes.LoadItemsTask
import java.lang.ref.WeakReference
import java.util.ArrayList

class SeasonsAndEpisodesListFragment : BaseFragment(),
    BackdropLoader.BackdropListener,
    SyncManager.SyncListener {
    /**
     * Constant names are used as Bundle keys for this fragment's arguments, both when
     * readArguments reads them and when season rows build arguments to open another instance of
     * this screen.
     */
    enum class FragmentArgument {
        Item,
        DataSource,
        Seasons,
        ForceMode
    }

    /**
     * Constant names travel as strings: requestAction stores one as the passcode Tag and
     * performCollectionAction stores one as the sync request message, and both are turned back
     * with valueOf. A string that is not a constant name throws and ends in an error message. A
     * new constant must also be handled in requestAction's exhaustive when.
     */
    enum class PendingAction {
        MARK_WATCHED,
        MARK_NOT_WATCHED,
        ADD_ITEM,
    }

    /**
     * The series whose seasons are listed. It is force-unwrapped when the backdrop and item
     * loaders start, so the Item argument must be present before onCreateView.
     */
    private var collectionItem: Item? = null
    /**
     * Season numbers to restrict the list to, or null when the argument is absent; passed
     * unchanged to LoadItemsTask.
     */
    private var seasonNumbers: ArrayList<Int>? = null
    /**
     * Non-null while a backdrop load is pending. onCreateView starts a new load only when this is
     * null, and onBackdropLoaded clears it.
     */
    private var backdropTask: BackdropLoader? = null
    var progressBar: ProgressBar? = null
        private set
    var emptyPlaceholder: TextView? = null
        private set
    private var backdropView: ImageView? = null
    private var backdropOverlay: View? = null
    var recyclerView: RecyclerView? = null
        private set
    /**
     * Can be replaced from outside through setDataLoadTask. startItemsLoader starts a task only
     * while this is null, so a task held here blocks every reload, including the one from
     * toggleShowInCollection.
     */
    private var dataLoadTask: LoadItemsTask? = null
    var showAllMenuItem: MenuItem? = null
        private set

    /**
     * Set from settings in readArguments, flipped and persisted by the menu item, and passed to
     * each new LoadItemsTask; it also picks the menu item's title.
     */
    private var showInCollectionOnly = true
    private var dataSource = DataSource.UNDEFINED
    /**
     * UNDEFINED unless the ForceMode argument is set; instances opened from a season row get
     * EPISODES.
     */
    private var forceMode = SeasonsAdapter.DisplayMode.UNDEFINED

    /**
     * The episodes the pending action applies to. Each click handler or dialog button clears and
     * refills it before calling requestAction, and the sync-result and editor-result handlers read
     * it later, so it must still hold that selection when those results arrive. The same list
     * object is also handed to the adapter.
     */
    private val selectedEpisodes = ArrayList<TvSeriesEpisode>()

    /**
     * Asks whether the earlier not-watched episodes should be marked as well. Yes selects them,
     * earlier ones first, and then the clicked one; No selects only the clicked one; Cancel
     * dismisses without requesting anything. Yes and No both go through requestAction, so parental
     * controls still apply.
     */
    private fun showMarkWatchedDialog(
        clickedEpisode: TvSeriesEpisode,
        previousNotWatchedEpisodes: ArrayList<TvSeriesEpisode>,
    ) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.mark_watched)
            .setMessage(R.string.mark_watched_previous_episodes_message)
            .setCancelable(true)
            .setNeutralButton(
                getString(R.string.cancel)
            ) { di, i -> di.dismiss() }
            .setPositiveButton(
                getString(R.string.yes)
            ) { di, i ->
                selectedEpisodes.clear()
                selectedEpisodes.addAll(previousNotWatchedEpisodes)
                selectedEpisodes.add(clickedEpisode)

                requestAction(PendingAction.MARK_WATCHED)
            }
            .setNegativeButton(
                getString(R.string.no)
            ) { di, i ->
                selectedEpisodes.clear()
                selectedEpisodes.add(clickedEpisode)

                requestAction(PendingAction.MARK_WATCHED)
            }
            .setNeutralButton(
                getString(R.string.cancel)
            ) { di, i -> di.dismiss() }
            .create()
            .show()
    }

    /**
     * Copies the episode's watched events into a new ArrayList for the editor argument and opens
     * the editor screen. The editor's result comes back through handleWatchedEventsResult on
     * resume, and any exception is shown as an error message.
     */
    private fun showWatchedEvents(episode: TvSeriesEpisode) {
        try {
            val previousWatchedEvents = ArrayList<WatchedEvent>()
            previousWatchedEvents.addAll(episode.people.watchedEvents)

            val args = Bundle()
            args.putSerializable(WatchedEventsEditorFragment.WatchedEventsArgKey.CalroLia.name,
                previousWatchedEvents)

            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                FragmentRouter.Screen.WATCHED_EVENTS_EDITOR,
                args)
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Does nothing until an adapter with data exists. When the loaded data reports isEnabled the
     * item is hidden. Otherwise it is shown and titled to offer the opposite of the current
     * filter: "show all" while only collection episodes are listed, "show in collection"
     * otherwise.
     */
    private fun updateShowAllMenuItem() {
        val adapter = (recyclerView?.adapter as? SeasonsAdapter)
        val items = adapter?.itemsData ?: return

        if (items.isEnabled) {
            showAllMenuItem?.isVisible = false
        } else {
            showAllMenuItem?.isVisible = true

            if (showInCollectionOnly)
                showAllMenuItem?.setTitle(R.string.show_all)
            else
                showAllMenuItem?.setTitle(R.string.show_in_collection)
        }
    }

    /**
     * Queues every selected episode with an empty PersonalData and UNDEFINED add mode and source,
     * then starts adding them. A starting server id is passed only for a single episode; with 3
     * selected, start stays null.
     */
    private fun addItemToCollection() {
        val selectedItems: ArrayList<Item> = ArrayList()
        selectedEpisodes.forEach {
            selectedItems.add(it)
        }

        MovieDatabase.addItemsToQueue(selectedItems, PersonalData(), AddMode.UNDEFINED, AddSource.UNDEFINED)

        var start: String? = null
        if (selectedItems.size == 1) {
            start = selectedItems[0].idOnServer
        }
        SyncManager.startAddingItems(SyncManager.SyncItemRequest(start))
    }

    /**
     * With the EXTENDED_WATCHED setting on, this opens the watched-events editor instead of
     * sending data. It opens it directly for a single episode that is already loaded, and
     * otherwise only after loading the first selected episode's details; other selected episodes
     * are not loaded in that branch.
     */
    private fun markNotWatched() {
        if (AppContainer.getInstance().preferences.getBoolean(SettingKey.EXTENDED_WATCHED.name,
                SettingsDefaults.enableBeta)) {
            if (selectedEpisodes.size == 1 && selectedEpisodes[0].dataLoaded) {
                showWatchedEvents(selectedEpisodes[0])
            } else {
                loadEpisodeDetails(selectedEpisodes[0])
            }
            return
        }

        try {
            // An empty PersonalData is sent for the WATCHED_EVENTS column of every selected
            // episode, without the overwrite flag that markWatched sets.
            val pd = PersonalData()

            val requestedData = ArrayList<ItemColumn>()
            requestedData.add(ItemColumn.WATCHED_EVENTS)

            val requestedIds = ArrayList<String>()
            selectedEpisodes.forEach {
                requestedIds.add(it.idOnServer)
            }

            SyncManager.startPersonalDataUpdate(
                SyncManager.SyncDataRequest(requestedIds, pd, requestedData))
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Uses the same EXTENDED_WATCHED branch as markNotWatched; otherwise it builds one watched
     * event and sends it as a personal data update.
     */
    private fun markWatched() {
        if (AppContainer.getInstance().preferences.getBoolean(SettingKey.EXTENDED_WATCHED.name,
                SettingsDefaults.enableBeta)) {
            if (selectedEpisodes.size == 1 && selectedEpisodes[0].dataLoaded) {
                showWatchedEvents(selectedEpisodes[0])
            } else {
                loadEpisodeDetails(selectedEpisodes[0])
            }
            return
        }

        try {
            // The event carries the current time and the "watched by me" label, and that same
            // single event is sent for every selected episode.
            val watchedEvent = WatchedEvent(
                System.currentTimeMillis(),
                getString(R.string.watched_by_me)
            )

            val pd = PersonalData()
            pd.watchedEvents.add(watchedEvent)

            val requestedData = ArrayList<ItemColumn>()
            requestedData.add(ItemColumn.WATCHED_EVENTS)

            val requestedIds = ArrayList<String>()
            selectedEpisodes.forEach {
                requestedIds.add(it.idOnServer)
            }

            val data =
                SyncManager.SyncDataRequest(requestedIds, pd, requestedData)
            data.setOverwrite(true)

            SyncManager.startPersonalDataUpdate(data)
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * This does not change any data itself. It starts a collection sync whose message is the
     * action name, and runPendingAction reads that name back from onCollectionResult to run the
     * action.
     */
    private fun performCollectionAction(action: PendingAction) {
        val data = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        data.message = action.name

        SyncManager.startCollectionSync(data)
    }

    /**
     * Each handler works on selectedEpisodes as they stand when the sync result arrives, not as
     * they were when the action was requested.
     */
    private fun dispatchAction(action: PendingAction) {
        when (action) {
            PendingAction.MARK_NOT_WATCHED -> markNotWatched()
            PendingAction.MARK_WATCHED -> markWatched()
            PendingAction.ADD_ITEM -> addItemToCollection()
            else -> {
                //ignore
            }
        }
    }

    /**
     * It consumes the pending bundle only when the passcode screen was the pending one, so an
     * editor result is left alone. On success, the stored Tag is parsed back into a PendingAction
     * and its collection sync is started. A failed or missing result drops the action.
     */
    private fun checkPasscodeResult() {
        val act = (activity as? MainBaseActivity) ?: return
        if (!act.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            return
        }

        val authResult = act.takePendingBundle() ?: return
        if (!authResult.getBoolean(PasscodeFragment.ResultKey.Success.name, false)) {
            return
        }

        try {
            // A missing tag yields "", which valueOf rejects; the exception is then shown as an
            // error message.
            val actionTag =
                authResult.getString(PasscodeFragment.ArgumentKey.Tag.name, "")
            val action = PendingAction.valueOf(actionTag)
            performCollectionAction(action)
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Runs on resume before checkPasscodeResult and returns unless the watched-events editor was
     * the pending screen. When the editor was not cancelled, its returned event list is sent as
     * WATCHED_EVENTS data for every episode still in selectedEpisodes.
     */
    private fun handleWatchedEventsResult() {
        val act = (activity as? MainBaseActivity) ?: return
        if (!act.hasPendingFragment(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR)) {
            return
        }

        val result = act.takePendingBundle()
            ?: return
        if (result.getBoolean(WatchedEventsEditorFragment.ResultKey.Cancelled.name, false)) {
            return
        }

        try {
            val selected =
                result.getSerializable(WatchedEventsEditorFragment.ResultKey.ResultCalroLia.name)
                        as ArrayList<WatchedEvent>

            val pd = PersonalData()
            pd.watchedEvents.addAll(selected)

            val requestedData = ArrayList<ItemColumn>()
            requestedData.add(ItemColumn.WATCHED_EVENTS)

            val requestedIds = ArrayList<String>()
            selectedEpisodes.forEach {
                requestedIds.add(it.idOnServer)
            }

            val data =
                SyncManager.SyncDataRequest(requestedIds, pd, requestedData)

            SyncManager.startPersonalDataUpdate(data)
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * The IDs must match the inflated layout. A view that is not found leaves its field null, and
     * showItems force-unwraps progressBar and emptyPlaceholder.
     */
    private fun bindViews(rootView: View) {
        backdropOverlay = rootView.findViewById(R.id.backdrop_overlay)
        backdropView = rootView.findViewById(R.id.backdrop)
        recyclerView = rootView.findViewById(R.id.list)
        progressBar = rootView.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder)
    }

    /**
     * Clearing the task lets a later onCreateView start a new load. A null bitmap hides both the
     * backdrop and its overlay.
     */
    override fun onBackdropLoaded(backdrop: Bitmap?) {
        backdropTask = null

        if (backdrop != null) {
            backdropView?.visibility = View.VISIBLE
            backdropOverlay?.visibility = View.VISIBLE
            backdropView?.setImageBitmap(backdrop)
        } else {
            backdropView?.visibility = View.GONE
            backdropOverlay?.visibility = View.GONE
        }
    }

    /**
     * Returns early when the view is not bound. Otherwise it sets the action bar title from the
     * display mode and builds a fresh adapter wired to this fragment's four row handlers. It then
     * shows either the list or the empty placeholder, depending on whether items is empty.
     */
    fun showItems(itemsData: SeasonsAdapter.SeasonsAndEpisodesData) {
        val recycler = recyclerView ?: return

        when (itemsData.displayMode) {
            SeasonsAdapter.DisplayMode.SEASONS -> (activity as? MainBaseActivity)?.supportActionBar?.setTitle(
                R.string.seasons)
            SeasonsAdapter.DisplayMode.EPISODES -> (activity as? MainBaseActivity)?.supportActionBar?.setTitle(
                R.string.episodes)
            else -> TODO("Not implemented for ${itemsData.displayMode}")
        }
        progressBar!!.visibility = View.GONE

        val adapter = SeasonsAdapter(
            itemsData,
            View.OnClickListener { onItemOpenDetails(it) },
            View.OnClickListener { onItemSelect(it) },
            View.OnClickListener { onMarkWatchedClick(it) },
            View.OnClickListener { onMarkNotWatchedClick(it) }
        )

        // The adapter receives the shared selection list, so later changes to selectedEpisodes are
        // seen through the same object.
        adapter.setEpisodes(selectedEpisodes)
        recycler.adapter = adapter
        recycler.layoutManager =
            SeasonsAndEpisodesListLayoutManager(context, 1)

        val controller =
            AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.layout_animation_fall_down
            )
        recycler.layoutAnimation = controller

        if (itemsData.items.size > 0) {
            recycler.visibility = View.VISIBLE
            emptyPlaceholder!!.visibility = View.GONE
        } else {
            recycler.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.VISIBLE
        }

        // The menu item is evaluated again because onPrepareOptionsMenu may have run before any
        // adapter existed and left the item hidden.
        updateShowAllMenuItem()
    }

    /**
     * The result is handled on the UI thread. Nothing happens when isUnusable is true or the
     * fragment has no activity.
     */
    override fun onCollectionResult(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable) {
            return
        }

        val activity = activity
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                runPendingAction(result, params)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Arguments are read here so that collectionItem and the other fields are set before
        // onCreateView starts the loaders.
        readArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(
            R.layout.seasons_and_episodes_list_fragment,
            container,
            false)
        bindViews(rootView)

        // A backdrop loads only when the DISPLAY_BACKDROPS preference is on and no load is already
        // pending. The loader holds the fragment through a WeakReference and reports to
        // onBackdropLoaded.
        if (AppContainer.getInstance().preferences.getBoolean(SettingKey.DISPLAY_BACKDROPS.name,
                SettingsDefaults.showRatings) && backdropTask == null) {
            backdropTask =
                BackdropLoader(WeakReference(this), collectionItem!!)
            backdropTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        startItemsLoader()

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // The listener is removed on pause and added again on resume. Sync callbacks that arrive
        // while the fragment is paused never reach it, so their pending actions are not run.
        SyncManager.removeListener(this)
    }

    /**
     * Rebuilds the menu each time: it clears the menu, adds the show-all item hidden, and then
     * lets updateShowAllMenuItem decide visibility and title. Nothing is done without an activity.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) {
            return
        }

        menu.clear()
        showAllMenuItem =
            menu.add(Menu.NONE, R.id.action_bar_btn, Menu.NONE, getString(R.string.show_all))
                .setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { item: MenuItem? ->
                    toggleShowInCollection()
                    return@OnMenuItemClickListener true
                })
        showAllMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        showAllMenuItem!!.isVisible = false

        updateShowAllMenuItem()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the pending screen results are handled, so syncs
        // started from those results report back here.
        SyncManager.addListener(this)

        handleWatchedEventsResult()
        checkPasscodeResult()
    }

    /**
     * Each SyncListener callback posts its handler to the UI thread. Every callback except
     * onItemSynced and onMessage2 only redraws the current adapter.
     */
    override fun onDataRequested(params: SyncManager.SyncDataRequest) {
        activity?.runOnUiThread { refreshAfterLoad() }
    }

    override fun onDataSynced(result: SyncManager.SyncFinished, params: SyncManager.SyncDataRequest) {
        activity?.runOnUiThread { refreshAfterSuccess() }
    }

    /**
     * Hands selectedEpisodes to the adapter again and redraws it; the added and removed counts are
     * not used.
     */
    override fun onItemSynced(added: Int, removed: Int) {
        val activity = activity
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                updateAdapterItems()
            }
        })
    }

    /**
     * The message text is passed to applyFilterQuery as the episode to mark as added.
     */
    override fun onMessage2(message: String?, type: Int, duration: Int) {
        activity?.runOnUiThread { applyFilterQuery(message) }
    }

    override fun onOperationFinished(result: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) {
        activity?.runOnUiThread { refreshAfterCancel() }
    }

    override fun onPreparing(params: SyncManager.SyncItemRequest) {
        activity?.runOnUiThread { refreshAfterError() }
    }

    /**
     * The row tag must be a TvSeriesEpisode. If no earlier episode is missing from the collection,
     * only the clicked one is added; otherwise the user is asked whether to include the missing
     * earlier ones.
     */
    private fun onItemSelect(view: View) {
        if (activity == null) {
            return
        }

        val itemsData =
            (recyclerView?.adapter as? SeasonsAdapter)?.itemsData
                ?: return
        val episodeItem = view.tag as TvSeriesEpisode
        val episodesBefore =
            itemsData.getNotInCollectionEpisodesBefore(episodeItem)

        if (episodesBefore.size == 0) {
            selectedEpisodes.clear()
            selectedEpisodes.add(episodeItem)
            requestAction(PendingAction.ADD_ITEM)
        } else {
            showAddPreviousDialog(episodeItem, episodesBefore)
        }
    }

    /**
     * Offers the same choice as showMarkWatchedDialog, for adding instead: Yes adds the earlier
     * missing episodes ahead of the clicked one, and No adds only the clicked one.
     */
    private fun showAddPreviousDialog(
        clickedEpisode: TvSeriesEpisode,
        previousNotAddedEpisodes: ArrayList<TvSeriesEpisode>,
    ) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.add_previous)
            .setMessage(R.string.add_previous_episodes_message)
            .setCancelable(true)
            .setNeutralButton(
                getString(R.string.cancel)
            ) { di, i -> di.dismiss() }
            .setPositiveButton(
                getString(R.string.yes)
            ) { di, i ->

                selectedEpisodes.clear()
                selectedEpisodes.addAll(previousNotAddedEpisodes)
                selectedEpisodes.add(clickedEpisode)

                requestAction(PendingAction.ADD_ITEM)
            }
            .setNegativeButton(
                getString(R.string.no)
            ) { di, i ->
                selectedEpisodes.clear()
                selectedEpisodes.add(clickedEpisode)

                requestAction(PendingAction.ADD_ITEM)
            }
            .create()
            .show()
    }

    /**
     * The row tag is a SeasonsAdapter.Item. A season row opens another instance of this screen for
     * that one season, forced into episode mode. The all-seasons row does the same with every
     * season number, so seasons 1, 2 and 3 give [1, 2, 3].
     */
    private fun onItemOpenDetails(view: View) {
        if (activity == null) {
            return
        }

        val itemsData =
            (recyclerView?.adapter as? SeasonsAdapter)?.itemsData
                ?: return
        val item = view.tag as SeasonsAdapter.Item

        when (item) {
            is SeasonsAdapter.Item.EpisodeItem -> {
                val itemsDatabase = MovieDatabase.getDatabase()
                // When a database is available, all listed episodes are saved first, and the
                // details screen is then opened with DB as its item source, starting at the
                // clicked episode.
                if (itemsDatabase != null) itemsData.getEpisodes().forEach { it.saveToDatabase() }

                val initialItemId = item.episode.idOnServer
                val arguments = Bundle()
                arguments.putString("InitialItemId", initialItemId)
                arguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemIdListSource.name,
                    ItemDetailsFragment.DataSource.EpisodesData)
                arguments.putSerializable("InitialItemCollectionType",
                    MediaType.TV_SERIES_EPISODE)
                arguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, DataSource.DB)
                (activity as MainBaseActivity).showFragmentWithArgs(
                    FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                    arguments)
            }
            is SeasonsAdapter.Item.SeasonItem -> {
                val arguments = Bundle()
                arguments.putSerializable(FragmentArgument.Item.name, collectionItem)
                arguments.putSerializable(FragmentArgument.Seasons.name,
                    ArrayList(listOf(item.season.seasonNumber)))
                arguments.putSerializable(FragmentArgument.DataSource.name, dataSource)
                arguments.putSerializable(FragmentArgument.ForceMode.name,
                    SeasonsAdapter.DisplayMode.EPISODES)

                (activity as MainBaseActivity).showFragmentWithArgs(
                    FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST,
                    arguments)
            }
            is SeasonsAdapter.Item.AllSeasonsItem -> {
                val arguments = Bundle()
                arguments.putSerializable(FragmentArgument.Item.name, collectionItem)
                val seasonNumbers = ArrayList<Int>()
                seasonNumbers.addAll(item.seasons.map { collectionItem -> collectionItem.seasonNumber })
                arguments.putSerializable(FragmentArgument.Seasons.name, seasonNumbers)
                arguments.putSerializable(FragmentArgument.DataSource.name, dataSource)
                arguments.putSerializable(FragmentArgument.ForceMode.name,
                    SeasonsAdapter.DisplayMode.EPISODES)

                (activity as MainBaseActivity).showFragmentWithArgs(
                    FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST,
                    arguments)
            }
            else -> TODO("Not implemented for ${itemsData.displayMode}")
        }


    }

    /**
     * Selects only the clicked episode; unlike marking watched, there is no prompt about earlier
     * episodes.
     */
    private fun onMarkNotWatchedClick(view: View) {
        if (activity == null) {
            return
        }

        val episodeItem = view.tag as TvSeriesEpisode

        selectedEpisodes.clear()
        selectedEpisodes.add(episodeItem)
        requestAction(PendingAction.MARK_NOT_WATCHED)
    }

    /**
     * If every earlier episode is already watched, only the clicked one is marked; otherwise
     * showMarkWatchedDialog asks whether to include the earlier ones.
     */
    private fun onMarkWatchedClick(view: View) {
        if (activity == null) {
            return
        }

        val itemsData =
            (recyclerView?.adapter as? SeasonsAdapter)?.itemsData
                ?: return
        val episodeItem = view.tag as TvSeriesEpisode
        val episodesBefore =
            itemsData.getNotWatchedEpisodesBefore(episodeItem)

        if (episodesBefore.size == 0) {
            selectedEpisodes.clear()
            selectedEpisodes.add(episodeItem)
            requestAction(PendingAction.MARK_WATCHED)
        } else {
            showMarkWatchedDialog(episodeItem, episodesBefore)
        }
    }

    /**
     * The actor limit comes from the ACTORS_COUNT preference, stored as a string and falling back
     * to the page-size default; for example, "20" becomes 20 and is sent as actorlimit. A progress
     * message stays up until the listener runs.
     */
    private fun loadEpisodeDetails(episode: TvSeriesEpisode) {
        val itemLimit =
            (AppContainer.getInstance().preferences.getString(SettingKey.ACTORS_COUNT.name,
                SettingsDefaults.pageSize.toString())
                ?: SettingsDefaults.pageSize.toString())
                .toInt()

        (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.loading))

        val request =
            ApiRequest(ServiceCommand.LoadEpisodeWithPersonalDataAndImage)
        request.addParam("episodeid", episode.idOnServer)
        request.addParam("languagecode", episode.settingsLanguage.code)
        request.addParam("country", episode.settingsCountry.mInnerName)
        request.addParam("actorlimit", itemLimit.toString())
        request.setListener(object : ApiRequest.ResultListener {
            // On success the loaded episode is flagged as loaded, given the actor limit, saved,
            // serialized for the episode columns and then opened in the watched-events editor. A
            // null result only closes the progress message.
            override fun onResult(call: ApiRequest) {
                (activity as? MainBaseActivity)?.dismissProgress()

                if (!call.isSuccessful()) {
                    (activity as? MainBaseActivity)?.showErrorMessage(call.errorMessage)
                    return
                }

                val result =
                    (call.responseHandler as GenericApiResponseParser<TvSeriesEpisode?>).result
                if (result != null) {
                    result.dataLoaded = true
                    result.credits.actorLimit = itemLimit
                    result.saveToDatabase()
                    result.serialize(ItemColumn.episodeColumns())

                    showWatchedEvents(result)
                }
            }
        })
    }

    internal fun setDataLoadTask(dataLoadTask: LoadItemsTask?) {
        this.dataLoadTask = dataLoadTask
    }

    /**
     * Does nothing while dataLoadTask is held. The new task gets the current filter and force
     * mode, and it references the fragment only weakly.
     */
    private fun startItemsLoader() {
        if (dataLoadTask == null) {
            dataLoadTask =
                LoadItemsTask(
                    WeakReference(this),
                    collectionItem!!,
                    seasonNumbers,
                    dataSource,
                    showInCollectionOnly,
                    forceMode)
            dataLoadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun applyFilterQuery(query: String?) {
        if (isUnusable) {
            return
        }

        // The message names the episode being added; a null message marks nothing but still
        // refreshes the list.
        if (query != null) {
            val adapter = (recyclerView?.adapter as? SeasonsAdapter)
            adapter?.itemsData?.markEpisodeAdded(query)
        }
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun refreshAfterCancel() {
        if (isUnusable) {
            return
        }

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun refreshAfterError() {
        if (isUnusable) {
            return
        }

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun refreshAfterSuccess() {
        if (isUnusable) {
            return
        }

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Hands selectedEpisodes to the adapter again before redrawing, unlike the other refresh
     * handlers.
     */
    private fun updateAdapterItems() {
        if (isUnusable) {
            return
        }

        val adapter = (recyclerView?.adapter as? SeasonsAdapter)
        adapter?.setEpisodes(selectedEpisodes)

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun refreshAfterLoad() {
        if (isUnusable) {
            return
        }

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Runs the action named in the request message only when the sync summary has an empty message
     * and reports neither a needed refresh nor a change. For example, a summary with isChanged
     * true drops a pending MARK_WATCHED. An empty label is dropped as well.
     */
    private fun runPendingAction(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable) {
            return
        }

        if (!TextUtils.isEmpty(result.message)
            || result.isNeedsRefresh || result.isChanged) {
            return
        }

        val label = params.message
        if (TextUtils.isEmpty(label)) {
            return
        }

        try {
            val action = PendingAction.valueOf(label!!)
            dispatchAction(action)
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * When absent, Item and Seasons become null and ForceMode becomes UNDEFINED.
     * showInCollectionOnly comes from settings, defaulting to true, not from the arguments.
     */
    private fun readArguments() {
        collectionItem = arguments?.getSerializable(FragmentArgument.Item.name) as? Item
        dataSource = (arguments?.getSerializable(FragmentArgument.DataSource.name)
                as DataSource)
        seasonNumbers = arguments?.getSerializable(FragmentArgument.Seasons.name)
                as? ArrayList<Int>

        showInCollectionOnly = AppContainer.getInstance().settings.getBoolean(PreferenceKey
            .EPISODES_AND_SEASONS_LIST_SHOW_IN_COLLECTION_ONLY.name,
            true)

        forceMode = (arguments?.getSerializable(FragmentArgument.ForceMode.name)
                as? SeasonsAdapter.DisplayMode)
            ?: SeasonsAdapter.DisplayMode.UNDEFINED
    }

    // When collection editing is locked, the action runs only after the parental passcode check
    private fun requestAction(action: PendingAction) {
        // Both conditions must hold: the preference stored under this literal key must be on, and
        // parental controls must currently report blocking.
        if (AppContainer.getInstance().preferences.getBoolean("key_disallow_collection_editing",
                false) &&
            AppContainer.getInstance().isParentalControlsBlocking) {

            val passcodeArgs = Bundle()
            passcodeArgs.putSerializable(PasscodeFragment.ArgumentKey.Mode.name,
                PasscodeFragment.Mode.CheckPasscode)
            // The action name is stored as the Tag so that checkPasscodeResult can recover the
            // action after the passcode screen closes.
            passcodeArgs.putString(PasscodeFragment.ArgumentKey.Tag.name, action.name)

            // Both watched actions share the watched title on the passcode screen; adding uses the
            // add title.
            val titleId = when (action) {
                PendingAction.MARK_WATCHED,
                PendingAction.MARK_NOT_WATCHED -> R.string.watched
                PendingAction.ADD_ITEM -> R.string.add
            }
            passcodeArgs.putInt(PasscodeFragment.ArgumentKey.TitleStringResId.name,
                titleId)
            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE,
                passcodeArgs)

        } else {
            performCollectionAction(action)
        }
    }

    /**
     * The new value is committed to settings before reloading, so instances created later read it
     * in readArguments. The list reloads only if no data task is held.
     */
    private fun toggleShowInCollection() {
        showInCollectionOnly = !showInCollectionOnly

        AppContainer.getInstance().settings.edit()
            .putBoolean(PreferenceKey.EPISODES_AND_SEASONS_LIST_SHOW_IN_COLLECTION_ONLY.name,
                showInCollectionOnly)
            .commit()

        startItemsLoader()
    }

    /**
     * Always returns a new, empty Bundle.
     */
    override fun getExtraArgs(): Bundle? {
        return Bundle()
    }

    /**
     * An empty title is returned because showItems sets the action bar title from the display
     * mode.
     */
    override fun getTitleResId(): Int {
        return R.string.empty_string
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST
    }
}
