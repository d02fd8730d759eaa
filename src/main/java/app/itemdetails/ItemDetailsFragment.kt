/*
 * Shows collection items one per page in a swipeable pager and turns menu taps on the shown item
 * into sync requests, editor screens, dialogs and playback commands. Menu actions that change the
 * collection go through guardWithPasscode first. That either opens the passcode screen or calls
 * postChange, which hands the action name to SyncManager. The SyncManager callbacks hop to the UI
 * thread, and dispatchChangeAction then opens the matching editor, dialog, add flow or delete
 * flow. Editor screens hand their answers back through the activity's pending bundles, which
 * handleReturnedResults checks screen by screen; each answer becomes a SyncDataRequest naming the
 * changed ItemColumn values for currentItemId2. Playback builds a dialog of local options and
 * known players, then drives the chosen device through CommandSender, StatusClient,
 * WebServiceClient or the ControlManager.
 */
package app.itemdetails

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.viewpager.widget.ViewPager
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import api.request.SyncManager.ItemSelection
import api.request.SyncManager.SyncDataRequest
import api.request.SyncManager.SyncErrorInfo
import api.request.SyncManager.SyncFinished
import api.request.SyncManager.SyncItemRequest
import api.request.SyncManager.SyncRequest
import api.request.SyncManager.SyncSummary
import app.api.CommandSender
import app.api.StatusClient
import app.api.WebServiceClient
import app.watchedevents.WatchedEventsEditorFragment
import app.categories.CategoriesEditorFragment
import app.util.StringUtils as StringChecks
import app.contribute.AddMissingDataListFragment
import app.core.AppSettings
import app.core.DateFormatter
import app.core.DownloadManager
import app.core.MediaUtils
import app.core.ServerManager
import app.createtitle.CreateTitleFragment
import app.customization.DetailsCustomization
import app.customization.DetailsCustomization.DetailsField
import app.database.MovieDatabase
import app.database.StorageManager
import app.details.ChangedFieldsCodec
import app.details.PersonalDataEditorFragment
import app.editor.loans.LoanInfoEditorFragment.LoanField
import app.groups.GroupConfigManager
import app.groups.GroupsFragment
import app.model.BaseCollectionItem
import app.model.BridgeDevice
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaSource
import app.model.MediaSource.SourceType
import app.model.MediaType2
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.model.WatchedEvent
import app.model.WmcPlayer
import app.parental.PasscodeFragment
import app.coverviewer.CoverViewerFragment
import app.rating.RateUsManager
import app.settings.PersonalizationSettingsFragment.PersonalizationType
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.typeeditor.TypeEditorFragment
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.EditTextFragment
import app.util.FragmentResult
import app.util.FragmentRouter
import app.util.FragmentRouter.Screen
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView
import androidx.fragment.app.Fragment
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import org.apache.http.HttpException
import org.xbmc.android.remote.business.ControlManager
import org.xbmc.android.remote.business.ManagerFactory
import org.xbmc.android.util.ClientFactory
import org.xbmc.api.business.DataResponse
import org.xbmc.api.presentation.INotifiableController
import purchasedetails.PurchaseDetailsEditorFragment
import social.SocialShare

/**
 * Listens to SyncManager only between onResume and onPause. Listens to shakes in the same window
 * when the ShakeToRandomSetting preference is on. As a FragmentResult.Provider, it hands the
 * screen below a bundle from getResult that says what changed here.
 */
class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, ItemMenuManager.MenuListener, FragmentResult.Provider {

    /**
     * Constant names go into params.message as strings and are read back with valueOf, so renaming
     * a constant breaks matching for requests that carry the old name.
     */
    enum class ItemAction {
        /**
         * Only this action carries request data, the DetailsField to edit; every other action is
         * posted with null data.
         */
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM
    }

    /**
     * Picks the id list that setupPager hands to the adapter and how the starting page is found;
     * it comes from the ItemIdListSource argument and defaults to SingleItemFromArguments.
     */
    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    /**
     * buildPlayerOptions returns these as a list, and showPlayDialog turns each returned value
     * into a row with its own icon and label.
     */
    enum class PlayOption(private val stringResId: Int) {
        DIRECT(R.string.play_directly),
        DOWNLOADED(R.string.play_downloaded),
        TRAILER(R.string.play_trailer),
        ADD_REMOTE_PLAYER(R.string.add_player),
        TRAILER_CLIPS(R.string.play_trailer);


    }

	/**
	 * Set while an add waits for the Groups screen, so handleGroupResult applies the returned
	 * group to pendingItem instead of treating it as a group change of the shown item.
	 */
	private var addingToGroup = false

	/**
	 * Set when a page change lands on an item whose id differs from currentItemId2.
	 */
	private var dataChanged = false

	private var deleteDownloads = false

	/**
	 * Holds the last device orientation seen in onResume, not a page number; 0 means none has been
	 * recorded yet, and the value survives restarts under the previousDeviceOrientation key.
	 */
	private var pageIndex = 0

	// The shown item's id is kept in currentItemId2; this name reads the same value.
	private val currentItemId: String
		get() = currentItemId2

	/**
	 * Set in setupPager and cleared in onDestroy; many methods force-unwrap it, so they need the
	 * fragment's view to exist.
	 */
	private var viewPager: ItemDetailsViewPager? = null

	private var pagerAdapter: ItemDetailsPagerAdapter? = null

	/**
	 * Created in onCreate; viewHelper returns this same object, so menu rebuilds through either
	 * name reach one menu manager.
	 */
	private var presenter: ItemMenuManager? = null

	/**
	 * The play options dialog is built once and reused, so its window features are set only on
	 * first creation; later calls just replace its content view.
	 */
	private var dialog: Dialog? = null

	/**
	 * The web-service player chosen last. playViaWebService sends to it again after a disc is
	 * picked, and the remote screen is opened for its name, ip and port.
	 */
	private var itemData: WmcPlayer? = null

	/**
	 * Device of SourceType.DUNE picked in the play dialog; runFetchTask and runRefreshTask read it
	 * after the command sender reports a finished request.
	 */
	private var duneDevice: BridgeDevice? = null

	/**
	 * Device of SourceType.XBMC picked in the play dialog; after a successful playFile its name
	 * and ip preselect the player on the remote screen.
	 */
	private var lastItem: BridgeDevice? = null

	/**
	 * Disc number picked from a StatusClient result list; when set, the next playViaWebService
	 * call sends playmymoviesdisc with it and then clears it.
	 */
	private var boxSetId: String? = null

	/**
	 * Numbers parallel to the names in the disc choice dialog, so tapping row i picks itemIds[i];
	 * cleared again once a row is picked.
	 */
	private var itemIds: ArrayList<String?>? = null

	/**
	 * Built lazily by getCommandSender and then reused, so one listener handles the outcome of
	 * every device command this fragment queues.
	 */
	private var collectionAdapter: CommandSender? = null

	private var duneControlEnabled = false

	/**
	 * Built lazily by getControlManager; ping and playFile for the same player both go through it.
	 */
	private var controlManager: ControlManager? = null

	/**
	 * Set once a backdrop selection returns; getResult then adds ReloadBackdrop so the screen
	 * below reloads its backdrop too.
	 */
	private var backdropChanged = false

	/**
	 * Filled only when the BOX_SET_CHILDREN argument is present.
	 */
	private var boxSetChildren: ArrayList<HashMap<String, String>>? = null

	/**
	 * Chooses streaming (true, set by requestRefresh) or downloading (false, set by onDownload)
	 * for the shared path through startDownloadIfAllowed, requestPlayOptions and
	 * StreamOptionsCallback.
	 */
	private var dataLoaded = false

	/**
	 * When true, onPrepareOptionsMenu clears the menu so no action can be chosen; it is kept
	 * across restarts through saved state.
	 */
	private var collectionModificationsForbidden = false

	/**
	 * Set by updateTitleMatch when the item being prepared by SyncManager is the one on screen.
	 */
	private var isPlaying = false

	/**
	 * isTrailerOpen, retryCount, isEditing and coverSide are adapter state captured in onPause and
	 * passed to the next adapter that setupPager builds, so a recreated view resumes as it was.
	 */
	private var isTrailerOpen = false

	private var retryCount = 0

	private var isEditing = false

	/**
	 * Comes from the AllowShaking argument, default false; onShake ignores every shake unless it
	 * is true.
	 */
	private var allowShaking = false

	/**
	 * Item waiting for a group choice; it is set together with addingToGroup and completed by
	 * handleGroupResult or showGroupWarning.
	 */
	private var pendingItem: BaseCollectionItem? = null

	/**
	 * Uses the looper of the thread that constructs the fragment; the ControlManager's runOnUI
	 * posts its work through it.
	 */
	private val handler = Handler()

	/**
	 * Id of the item on screen, updated on every page selection; personal data updates, deletion
	 * and getResult all use it.
	 */
	var currentItemId2 = ""

	/**
	 * Kept in step with the item on screen by code that reads or sets it here.
	 */
	private var mediaType = MediaType2.UNDEFINED

	/**
	 * From the InitialItemCollectionType argument, UNDEFINED when absent; passed to the adapter
	 * and kept across restarts.
	 */
	private var initialCollectionType = MediaType2.UNDEFINED

	/**
	 * itemCountry and itemLanguage come from the ItemCountry and ItemLanguage arguments, stay
	 * UNDEFINED when those are absent, and are passed to the adapter.
	 */
	private var itemCountry = Country.UNDEFINED

	private var itemLanguage = Language.UNDEFINED

	private var coverSide = CoverInfo.CoverSide.FRONT

	private val incorrectDataReporter = IncorrectDataReporter()

	/**
	 * Set once by readArguments; setupPager reads it twice, to build the id list and to choose the
	 * starting page.
	 */
	private var dataSource = DataSource.SingleItemFromArguments

	/**
	 * Episodes skip personalization and are saved at once. Other types follow
	 * PromptForPersonalizationType, read as an int whose default is GROUP_ONLY's value. DISABLED
	 * fills in defaults and saves; GROUP_ONLY asks for a group first; ENABLED opens the personal
	 * data editor. Any other value does nothing.
	 */
	private fun addItemToCollection(item: BaseCollectionItem) {
		if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
			saveItem(item)
		} else {
			when (PersonalizationType.fromValue(AppSettings.getInstance().preferences.getInt("PromptForPersonalizationType", PersonalizationType.GROUP_ONLY.value))) {
				PersonalizationType.DISABLED -> {
					val data = item.people
					val defaultData = AppSettings.getInstance().buildDefaultCollectionItem(item.itemType)
					// Copying the type's default item data into item.people before saving is what
					// gives an item added without prompting its default personal fields.
					data.copyFrom(defaultData)
					saveItem(item)
				}
				PersonalizationType.GROUP_ONLY -> {
					// Both fields must be set before the Groups screen opens, because
					// handleGroupResult reads addingToGroup to tie the returned group to this
					// pending add.
					pendingItem = item
					addingToGroup = true
					val bundle = Bundle()
					bundle.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, OwnershipStatus.UNDEFINED)
					(activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.GROUPS, bundle)
				}

				// The editor's answer comes back through applyPersonalDataEdit, which merges the
				// changed fields into itemToAdd and saves it.
				PersonalizationType.ENABLED -> openPersonalDataEditor(item)
				else -> {}
			}
		}
	}

	/**
	 * Takes the pending bundle of the custom disc title screen without reading it, so nothing from
	 * that screen is applied here.
	 */
	private fun handleCustomDiscTitleResult() {
		val activity = activity as? MainBaseActivity
		if (activity != null && activity.hasPendingFragment(Screen.CUSTOM_DISC_TITLE)) {
			activity.takePendingBundle()
		}
	}

	/**
	 * Queues the item with the country and language that belong to its type, then starts the add
	 * sync for its server id. Discs use releaseCountry and get no language. Movies, series and
	 * episodes use their settings values. Any other type gets UNDEFINED for both.
	 */
	private fun saveItem(item: BaseCollectionItem) {
		val country: Country = when (item.itemType) {
			MediaType2.DISC -> (item as Disc).releaseCountry
			MediaType2.MOVIE -> (item as MovieItem).settingsCountry
			MediaType2.TV_SERIES -> (item as TvSeries).settingsCountry
			MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsCountry
			else -> Country.UNDEFINED
		}
		val language: Language = when (item.itemType) {
			MediaType2.MOVIE -> (item as MovieItem).settingsLanguage
			MediaType2.TV_SERIES -> (item as TvSeries).settingsLanguage
			MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsLanguage
			else -> Language.UNDEFINED
		}
		MovieDatabase.addItemsToQueue(arrayListOf(item), item.people, country, language)
		// getResult reports this to the screen below as ItemWasAdded.
		itemWasAdded = true
		SyncManager.startAddingItems(SyncManager.SyncItemRequest(item.idOnServer))
	}

	/**
	 * Applies text from the edit-text screen as notes or as tags, depending on the DetailsField
	 * tag the request carried; any other tag is taken and ignored.
	 */
	private fun handleEditTextResult() {
		if (activity != null) {
			val activity = activity as MainBaseActivity
			if (activity.hasPendingFragment(Screen.EDIT_TEXT)) {
				// The bundle is taken only after hasPendingFragment confirmed the screen, which
				// the force unwrap relies on.
				val bundle = (activity as? MainBaseActivity)?.takePendingBundle()!!
				val cancelled = bundle.getBoolean(EditTextFragment.ResultKey.Cancelled.name, false)
				if (cancelled) {
					return
				}
				try {
					val type: DetailsField? = bundle.getSerializable(EditTextFragment.ResultKey.Tag.name) as DetailsField?
					val text = bundle.getString(EditTextFragment.ResultKey.ResultText.name)
					val data: PersonalData
					val categories: ArrayList<ItemColumn>
					val idsOnServer: ArrayList<String>
					if (type === DetailsField.PERSONAL_TAGS) {
						// Every personal-data update in this class has the same shape: a fresh
						// PersonalData with one value set, a list naming the changed columns, and
						// a one-element id list holding the shown item.
						data = PersonalData()
						data.tags = text
						categories = ArrayList()
						categories.add(ItemColumn.TAGS)
						idsOnServer = ArrayList()
						idsOnServer.add(currentItemId2)
						SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(idsOnServer, data, categories))
					} else if (type === DetailsField.PERSONAL_NOTES) {
						data = PersonalData()
						data.notes = text
						categories = ArrayList()
						categories.add(ItemColumn.NOTES)
						idsOnServer = ArrayList<String>()
						idsOnServer.add(currentItemId2)
						SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(idsOnServer, data, categories))
					}
				} catch (ex: Exception) {
					(activity as? MainBaseActivity)?.showErrorMessage(ex.message)
				}
			}
		}
	}

	/**
	 * Forwards the friends' status rows from the menu manager to the friends screen under the
	 * STATUSES key.
	 */
	private fun showFriendsCollections(statusesInfo: ArrayList<HashMap<String, String>>?) {
		val args = Bundle()
		args.putSerializable("STATUSES", statusesInfo)
		(activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.IN_FRIENDS_COLLECTIONS, args)
	}

	// add view in a row - first, center, last
	private fun addAlignedView(view: View, row: RelativeLayout) {
		// -1 is RelativeLayout.TRUE. A row's first child is pinned left, the second centered and
		// the third right; a fourth would get no rule, which is why addViewToRow starts a new row
		// after three.
		val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		when (row.childCount) {
			0 -> params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1)
			1 -> params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
			2 -> params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
		}
		view.setLayoutParams(params)
		row.addView(view)
	}

	/**
	 * Covers two cases: finishing a pending add, where the group completes pendingItem, or
	 * changing the group of the item already shown.
	 */
	private fun handleGroupResult() {
		val activity = activity as? MainBaseActivity
		if (activity != null && activity.hasPendingFragment(Screen.GROUPS)) {
			val bundle: Bundle? = activity.takePendingBundle()
			if (bundle == null) {
				return
			} else {
				val cancelled = bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
				if (cancelled) {
					return
				}
				try {
					val selectedGroup = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus
					val data: PersonalData
					val columns: ArrayList<ItemColumn>
					val values: ArrayList<String>
					if (addingToGroup) {
						addingToGroup = false
						// Defaults are copied first and the chosen group is set afterwards, so the
						// default item's group cannot overwrite the user's choice.
						pendingItem!!.people.copyFrom(AppSettings.getInstance().buildDefaultCollectionItem(pendingItem!!.itemType))
						pendingItem!!.people.group = selectedGroup
						// For the six listed groups the warning dialog runs, unless
						// ShowGroupWarning was turned off, and its OK button does the save; any
						// other group saves at once.
						if (AppSettings.getInstance().preferences.getBoolean("ShowGroupWarning", true) && (
										selectedGroup === OwnershipStatus.PREVIOUSLY_OWNED ||
														selectedGroup === OwnershipStatus.SEEN ||
														selectedGroup === OwnershipStatus.ORDERED ||
														selectedGroup === OwnershipStatus.WISHED ||
														selectedGroup === OwnershipStatus.INTERESTED ||
														selectedGroup === OwnershipStatus.PREVIOUSLY_RENTED)
						) {
							showGroupWarning(pendingItem!!, selectedGroup)
						} else {
							saveItem(pendingItem!!)
						}
					} else {
						// The item is loaded fresh from the database and only its GROUP column is
						// read, so the comparison below uses the stored group rather than what the
						// pager shows.
						val result = MovieDatabase.resolveItem(currentItemId2)
						if (result.hasError()) {
							(this.activity as? MainBaseActivity)?.showErrorMessage(result.error)
							return
						}
						val addingItem: BaseCollectionItem = result.value!!
						val error = addingItem.deserialize(arrayListOf(ItemColumn.GROUP))
						if (error != null) {
							(this.activity as? MainBaseActivity)?.showErrorMessage(error)
							return
						}
						// Picking the group the item already has sends no update.
						if (selectedGroup !== addingItem.people.group) {
							data = PersonalData()
							data.group = selectedGroup
							columns = ArrayList()
							columns.add(ItemColumn.GROUP)
							values = ArrayList<String>()
							values.add(currentItemId2)
							SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(values, data, columns))
						}
					}
				} catch (ex: Exception) {
					(this.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
				}
			}
		}
	}

	/**
	 * Builds the play options view anew on each call: an on-device section and a section of known
	 * players, each hidden together with its separator when it ends up empty.
	 */
	private fun showPlayDialog(item: BaseCollectionItem) {
		val inflater = requireActivity().layoutInflater
		val playDialogView = inflater.inflate(R.layout.play_dialog, null)
		val onDeviceSeparator = playDialogView.findViewById<View>(R.id.on_this_device_separator) as RelativeLayout
		val remoteSeparator = playDialogView.findViewById<View>(R.id.remote_separator) as RelativeLayout
		val onDeviceOptions = playDialogView.findViewById<View>(R.id.on_this_device_content) as RelativeLayout
		val remoteOptions = playDialogView.findViewById<View>(R.id.remote_content) as LinearLayout
		// Every row shares this listener; onItemActionClicked tells rows apart by their label text
		// or, for player rows, by the device stored in the view tag.
		val listener = View.OnClickListener { view -> onItemActionClicked(item, view) }
		val options = buildPlayerOptions(item)
		// On-device rows are added in the order downloaded, direct, trailer, so they fill the
		// left, center and right slots of the single row.
		if (options.contains(PlayOption.DOWNLOADED)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_local, R.string.play_downloaded, listener), onDeviceOptions)
		}
		if (options.contains(PlayOption.DIRECT)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_local, R.string.play_directly, listener), onDeviceOptions)
		}
		if (options.contains(PlayOption.TRAILER)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_yt, R.string.play_trailer, listener), onDeviceOptions)
		}
		val existChildItems = onDeviceOptions.childCount > 0
		onDeviceSeparator.visibility = if (existChildItems) View.VISIBLE else View.GONE

		if (options.contains(PlayOption.ADD_REMOTE_PLAYER)) {
			// createPlayerMenu adds full rows to remoteOptions itself and returns the last, partly
			// filled row, which is added here.
			remoteOptions.addView(createPlayerMenu(remoteOptions, listener))
		}
		remoteSeparator.visibility = if (remoteOptions.childCount > 0) View.VISIBLE else View.GONE

		// Window.requestFeature must run before any content is set, so the window is configured
		// only when the dialog is first created.
		if (dialog == null) {
			val newDialog = Dialog(requireActivity())
			dialog = newDialog
			val window = newDialog.getWindow()!!
			// hide title
			window.requestFeature(Window.FEATURE_NO_TITLE)
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
			window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}
		playDialogView.setBackgroundResource(R.drawable.transparent_bgr)
		dialog!!.setContentView(playDialogView)
		if (!dialog!!.isShowing()) {
			dialog!!.show()
		}
	}

	/**
	 * Fills rows of three and returns the row still being filled, which has not been added yet.
	 * For seven views, two full rows go into rowContainer when the fourth and seventh views
	 * arrive, and a row holding only the seventh is returned.
	 */
	private fun addViewToRow(view: View, row: RelativeLayout?, rowContainer: LinearLayout): RelativeLayout {
		var row = row
		if (row == null) {
			row = RelativeLayout(activity)
		}
		if (row.childCount > 2) {
			rowContainer.addView(row)
			row = RelativeLayout(activity)
		}
		addAlignedView(view, row)
		return row
	}

	/**
	 * Sends LENT_TO and LENT_DUE together for the shown item. A missing name falls back to the
	 * default string given here, and a missing due date to 14 days from now, so a loan saved on
	 * the 1st without a date is due on the 15th.
	 */
	private fun handleLoanInfoResult() {
		if (activity != null) {
			val activity = activity as MainBaseActivity
			if (activity.hasPendingFragment(Screen.LOAN_INFO_EDITOR)) {
				val bundle = (activity as? MainBaseActivity)?.takePendingBundle()!!
				val cancelled = bundle.getBoolean(LoanField.Cancelled.name, false)
				if (cancelled) {
					return
				}
				try {
					val cal = GregorianCalendar()
					cal.add(Calendar.DAY_OF_MONTH, 14)
					val lentTo = bundle.getString(LoanField.LentTo.name, "<person>")
					val timeStamp = bundle.getLong(LoanField.LentDue.name, cal.getTimeInMillis())
					val data = PersonalData()
					data.loan.lentTo = lentTo
					data.loan.dueDate = timeStamp
					val columns = ArrayList<ItemColumn>()
					columns.add(ItemColumn.LENT_TO)
					columns.add(ItemColumn.LENT_DUE)
					val ids = ArrayList<String>()
					ids.add(currentItemId2)
					SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(ids, data, columns))
				} catch (ex: Exception) {
					(activity as? MainBaseActivity)?.showErrorMessage(ex.message)
				}
			}
		}
	}

    /**
     * Bundle keys that readArguments reads by name; the other argument keys are plain strings.
     */
    enum class ArgumentKey {
        ItemsDataSource,
        ItemIdListSource,
        ForbidCollectionModifications
    }

    enum class DataSourceType {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    // Handles a tap on one of the play option rows, then closes the options dialog.
    private fun onItemActionClicked(item: BaseCollectionItem, view: View) {
        val textView = view.findViewById<View?>(R.id.text) as TextView
        val text = textView.getText().toString()
        // Labels are compared with the same string resources used to build the rows. Player rows
        // carry their device in the tag and reach the last branch, unless a player's name equals
        // one of these labels.
        if (text == getString(R.string.play_downloaded)) {
            // Items with extra file paths first load disc covers and pass the first extra path
            // along; items without them go to the downloaded-files list.
            val isEmpty = item.extraFilePaths.isEmpty()
            var firstPath = ""
            if (!isEmpty) firstPath = item.extraFilePaths.get(0)
            if (!isEmpty) downloadDiscCovers(item, firstPath) else this.playDownloadedFiles()
        } else if (text == getString(R.string.play_directly)) {
            // Both direct play labels stream: requestRefresh sets dataLoaded before asking the
            // server for play options.
            this.requestRefresh(item)
        } else if (text == getString(R.string.play_title)) {
            this.requestRefresh(item)
        } else if (text == getString(R.string.play_trailer)) {
            this.openTrailer(item)
        } else if (text == getString(R.string.menu_Add)) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                activity.showFragment(FragmentRouter.Screen.REMOTE_SETTINGS)
            }
        } else {
            onPlaybackSourceSelected(view.getTag())
        }
        // showPlayDialog created the dialog before any of its rows could be tapped, so the unwrap
        // holds here.
        dialog!!.dismiss()
    }

    /**
     * Episodes are removed with a selection sync and a wait message and are never asked about
     * downloads. Other items get a second question only when DownloadManager holds a download for
     * currentItemId2, and the answer sets the flag passed to deleteCurrentItem.
     */
    private fun confirmDelete() {
        if (currentItem?.itemType === MediaType2.TV_SERIES_EPISODE) {
            AlertDialog.Builder(context).setTitle(R.string.delete_title).setMessage(getString(R.string.delete_promt)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { dialog: DialogInterface, which: Int ->
                    val itemSelection = SyncManager.ItemSelection()
                    itemSelection.items.add(currentItem!!.idOnServer)
                    SyncManager.startSelectionSync(itemSelection)
                    dialog.dismiss()
                    val activity = activity as? MainBaseActivity
                    if (activity != null) {
                        activity.showWaitMessage()
                    }
                }
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show()
        } else {
            AlertDialog.Builder(context).setTitle(R.string.delete_title).setMessage(getString(R.string.delete_promt)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { dialog: DialogInterface, which: Int ->
                    // Ask whether downloaded files should be removed together with the item.
                    if (DownloadManager.getInstance().hasDownloadFor(currentItemId2)) {
                        AlertDialog.Builder(context)
                            .setTitle(R.string.delete_title)
                            .setMessage(R.string.ask_delete_multiple_download)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes)) { dialog: DialogInterface, which: Int ->
                                this.deleteCurrentItem(true)
                                dialog.dismiss()
                            }
                            .setNegativeButton(getString(R.string.no)) { dialog: DialogInterface, which: Int ->
                                this.deleteCurrentItem(false)
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                    } else {
                        this.deleteCurrentItem(false)
                    }

                    // The outer dialog closes right after the inner question is shown, so only the
                    // downloads question stays on screen.
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.no)
                ) { which_dialog: DialogInterface?, which: Int ->
                    run {
                        which_dialog!!.dismiss()
                    }
                }
                .create()
                .show()
        }
    }

    /**
     * Asks the web service to add the page's item to the converter. forceDisableAutoRecord is
     * false from the menu and true when OverwriteCallback's overwrite button retries.
     */
    private fun addTitleToConverter(forceDisableAutoRecord: Boolean) {
        val activity = activity as? MainBaseActivity
        if (activity != null) {
            activity.showWaitMessage()
        }
        val item: BaseCollectionItem? = pagerAdapter!!.getItemAt(viewPager!!.currentItem)

        val overwriteCallback = OverwriteCallback()
        val webServiceClient = WebServiceClient(overwriteCallback)
        webServiceClient.requestMessage(
            item!!.idOnServer,
            WebServiceClient.Command.CommandAddTitleToConverter,
            forceDisableAutoRecord,
            overwriteCallback
        )
    }

    /**
     * After a correct passcode, rebuilds the guarded change from the Tag and Data that
     * guardWithPasscode stored, and posts it. A failed or cancelled passcode posts nothing.
     */
    private fun applyPasscodeResult() {
        val activity = activity as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            val bundle = activity.takePendingBundle()!!
            val success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
            if (success) {
                try {
                    val tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name, null)!!
                    val data = bundle.getSerializable(PasscodeFragment.ResultKey.Data.name)
                    // valueOf throws on a tag that is not an ItemAction name, and the catch below
                    // turns that into an error message.
                    this.postChange(ItemAction.valueOf(tag), data)
                } catch (e: Exception) {
                    if (getActivity() != null) {
                        val errActivity = getActivity() as MainBaseActivity
                        if (errActivity != null) {
                            errActivity.showErrorMessage(e.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes ChangedFieldsString from the personal data editor into a field map and adds
     * itemToAdd with those changes; a bundle without the string adds nothing.
     */
    private fun applyPersonalDataEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PERSONAL_DATA_EDITOR)) {
            val bundle = (getActivity() as MainBaseActivity).takePendingBundle()
            if (bundle != null) {
                val changedFieldsString = bundle.getString("ChangedFieldsString")
                if (changedFieldsString != null) {
                    val changedFields =
                        ChangedFieldsCodec.parse(changedFieldsString)
                    // itemToAdd must already be set whenever a personal data editor result is
                    // pending.
                    this.addItemWithChanges(itemToAdd!!, changedFields)
                }
            }
        }
    }

    /**
     * Writes the type chosen in the type editor to the shown item as PERSONAL_TYPE; a cancelled
     * editor leaves it unchanged.
     */
    private fun applyTypeEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.MOVIE_AND_SERIES_TYPE_EDITOR)) {
            val bundle = (getActivity() as? MainBaseActivity)?.takePendingBundle()!!
            if (bundle.getBoolean(TypeEditorFragment.Result.Cancelled.name, false)) return

            try {
                val type = bundle.getString(TypeEditorFragment.Result.Type.name)

                val data = PersonalData()
                data.type = type

                val columns: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
                columns.add(ItemColumn.PERSONAL_TYPE)

                val ids: ArrayList<String> = ArrayList<String>()
                ids.add(currentItemId2)

                val updateSync = SyncManager.SyncDataRequest(ids, data, columns)

                val syncManager = SyncManager
                syncManager.startPersonalDataUpdate(updateSync)
            } catch (e: Exception) {
                val errActivity = getActivity() as? MainBaseActivity
                if (errActivity != null) {
                    errActivity.showErrorMessage(e.message)
                }
            }
        }
    }

    /**
     * The editor returns a whole PersonalData, and all eight purchase, value and condition columns
     * are sent together, so each takes the editor's value even if the user left it as it was.
     */
    private fun applyPurchaseEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PURCHASE_DETAILS_EDITOR)) {
            val bundle = (getActivity() as? MainBaseActivity)?.takePendingBundle()!!
            if (bundle.getBoolean(TypeEditorFragment.Result.Cancelled.name, false)) return

            try {
                val data = bundle.getSerializable(PurchaseDetailsEditorFragment.ResultKey.PersonalData.name) as PersonalData
                val columns: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
                columns.add(ItemColumn.PURCHASE_PLACE)
                columns.add(ItemColumn.PURCHASE_CURRENCY)
                columns.add(ItemColumn.PURCHASE_PRICE)
                columns.add(ItemColumn.PURCHASE_DATE)

                columns.add(ItemColumn.VALUE_CURRENCY)
                columns.add(ItemColumn.VALUE_PRICE)
                columns.add(ItemColumn.VALUE_DATE)
                columns.add(ItemColumn.CONDITION)

                val ids: ArrayList<String> = ArrayList<String>()
                ids.add(currentItemId2)

                val updateSync = SyncManager.SyncDataRequest(ids, data, columns)

                val syncManager = SyncManager
                syncManager.startPersonalDataUpdate(updateSync)
            } catch (e: Exception) {
                val errActivity = getActivity() as? MainBaseActivity
                if (errActivity != null) {
                    errActivity.showErrorMessage(e.message)
                }
            }
        }
    }

    /**
     * Refreshes the page and sets backdropChanged, so getResult tells the screen below to reload
     * its backdrop as well.
     */
    private fun handleBackdropResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SELECT_BACKDROP)) {
                it.takePendingBundle()
                pagerAdapter?.refreshCurrentItem()
                backdropChanged = true
            }
        }
    }

    /**
     * Refreshes the page like the backdrop case, but sets no flag for the screen below.
     */
    private fun handlePosterResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SELECT_POSTER)) {
                it.takePendingBundle()
                pagerAdapter?.refreshCurrentItem()
            }
        }
    }

    /**
     * Takes the seasons screen's bundle without acting on it.
     */
    private fun handleSeasonsResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST)) {
                it.takePendingBundle()
            }
        }
    }

    // Plays the only stored path directly, or lets the user pick one when there are several.
    private fun reloadItems() {
        // onPlaybackSourceSelected pings only when this list is not empty, which the get(0) below
        // relies on. Each map needs a name entry for the choice list and is then handed whole to
        // playOnXbmc.
        val currentItem: BaseCollectionItem = pagerAdapter!!.getItemAt(viewPager!!.currentItem)!!
        val database = MovieDatabase
        val items: ArrayList<HashMap<String, String>> = database.getDiscItemPaths(currentItem.idOnServer)!!
        if (items.size > 1) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                // Progress is hidden so the choice dialog is not covered; picking a row shows the
                // wait message again before playback starts.
                activity.dismissProgress()
            }

            val names = ArrayList<String?>()
            for (item in items) {
                names.add(item["name"])
            }
            val options: Array<String?> = names.toTypedArray()

            AlertDialog.Builder(getActivity()).setTitle(R.string.select_play_option).setSingleChoiceItems(options, 0) { dialog: DialogInterface?, which: Int ->
                val activity = getActivity() as? MainBaseActivity
                if (activity != null) {
                    activity.showWaitMessage()
                }
                playOnXbmc(items.get(which))
                dialog!!.cancel()
            }.create().show()
        } else {
            playOnXbmc(items.get(0))
        }
    }

  private var detailsPanel: ItemDetailsPagerItemView? = null

  private var detailsMenu: ItemMenuManager? = null

  private var currentText: String = ""

  /**
   * Runs after the change was posted and its sync finished. Each personal field opens either an
   * editor screen or an inline dialog. Screen editors answer through handleReturnedResults.
   * Dialogs call the setters directly, each given the old value, so an unchanged answer sends
   * nothing.
   */
  private fun handleEditAction(action: DetailsField?) {
    when (action) {
      DetailsField.PERSONAL_CATEGORIES -> {
        val bundle = Bundle()
        // The ?: return only matters when there is no MainBaseActivity; the branch ends there
        // either way.
        bundle.putSerializable(CategoriesEditorFragment.ArgumentKey.Categories.name, currentItem!!.people.categories)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.CATEGORIES_EDITOR, bundle) ?: return
      }

      DetailsField.PERSONAL_TYPE -> {
        val args = Bundle()
        args.putString(TypeEditorFragment.Argument.Type.name, currentItem!!.people.type)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.MOVIE_AND_SERIES_TYPE_EDITOR, args) ?: return
      }

      DetailsField.PERSONAL_NOTES -> {
        val args = Bundle()
        args.putInt(EditTextFragment.ArgumentKey.FragmentTitleStringResId.name, R.string.notes)
        args.putSerializable(EditTextFragment.ArgumentKey.Tag.name, DetailsField.PERSONAL_NOTES)
        args.putString(EditTextFragment.ArgumentKey.InitialText.name, currentItem!!.people.notes)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.EDIT_TEXT, args) ?: return
      }

      DetailsField.PERSONAL_TAGS -> {
        val args = Bundle()
        args.putInt(EditTextFragment.ArgumentKey.FragmentTitleStringResId.name, R.string.tags)
        args.putSerializable(EditTextFragment.ArgumentKey.Tag.name, DetailsField.PERSONAL_TAGS)
        args.putString(EditTextFragment.ArgumentKey.InitialText.name, currentItem!!.people.tags)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.EDIT_TEXT, args) ?: return
      }

      DetailsField.PERSONAL_TITLE -> {
        val personalTitle = currentItem!!.people.title
        DialogHelper.showTextEditDialog(
          context,
          getString(R.string.personal_title),
          personalTitle,
          currentItem!!.title
        ) { text: String? -> setPersonalTitle(personalTitle, this@ItemDetailsFragment, text) }
      }

      DetailsField.PERSONAL_CONDITION -> {
        val oldCondition = currentItem!!.people.condition
        DialogHelper.showConditionDialog(
          context, oldCondition
        ) { condition: String? ->
          applyCondition(oldCondition, this@ItemDetailsFragment, condition)
        }
      }

      DetailsField.PERSONAL_LOCATION -> {
        val oldLocation = currentItem!!.people.location
        DialogHelper.showTextEditDialog(
          context, getString(R.string.location), oldLocation, null
        ) { location: String? -> applyLocation(oldLocation, this@ItemDetailsFragment, location) }
      }

      DetailsField.PERSONAL_RATING -> {
        val oldPersonalRating = currentItem!!.people.rating
        DialogHelper.showRatingDialog(
          activity, requireActivity().getString(R.string.personal_rating), oldPersonalRating
        ) { newPersonalRating -> applyPersonalRating(oldPersonalRating, this@ItemDetailsFragment, newPersonalRating) }
      }

      DetailsField.PERSONAL_COLLECTION_NUMBER -> {
        val collectionNumber = currentItem!!.people.collectionNumber
        // -1 means that no collection number is set
        val initialValue = if (collectionNumber == -1) {
          // The dialog starts as NOT_SET for -1 and as SET with the number otherwise, so a stored
          // 12 opens as SET 12.
          ChangedFieldsCodec.IntPersonalDataValue(ChangedFieldsCodec.ValueState.NOT_SET, -1)
        } else {
          ChangedFieldsCodec.IntPersonalDataValue(ChangedFieldsCodec.ValueState.SET, collectionNumber)
        }
        DialogHelper.showCollectionNumberDialog(
          activity,
          true,
          initialValue,
          false,
          ItemCollectionSelectListener(collectionNumber, this@ItemDetailsFragment)
        )
      }

      DetailsField.PERSONAL_GROUP -> {
        val bundle = Bundle()
        bundle.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, currentItem!!.people.group)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, bundle) ?: return
      }

      DetailsField.PERSONAL_LENT -> {
        // A lent item asks whether it came back; an item not lent opens the loan editor.
        if (currentItem!!.people.loan.isLent) {
          showLentReturnedDialog()
        } else {
          openLoanInfoEditor()
        }
      }

      // Both purchase and estimated value open the same editor with the item's whole personal
      // data, and applyPurchaseEdit sends all of its columns back.
      DetailsField.PERSONAL_PURCHASED, DetailsField.PERSONAL_ESTIMATED_VALUE -> {
        val args = Bundle()
        args.putSerializable(PurchaseDetailsEditorFragment.ArgumentKey.PersonalData.name, currentItem!!.people)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PURCHASE_DETAILS_EDITOR, args) ?: return
      }

      DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS -> {
        val isInvisibleToFriends = currentItem!!.people.invisibleToFriends
        // Yes and No map to the boolean, and the setter sends an update only when the answer
        // differs from the value shown.
        DialogHelper.showSingleChoiceDialog(
          activity,
          arrayOf(getString(R.string.yes), getString(R.string.no)),
          isInvisibleToFriends, false,
          getString(R.string.details_invisible_to_friends),
          { value: Boolean -> setInvisibleToFriends(isInvisibleToFriends, this@ItemDetailsFragment, value) },
          null
        )
      }

      DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> {
        val excludeOnline = currentItem!!.people.excludeOnline
        DialogHelper.showSingleChoiceDialog(
          activity,
          arrayOf(getString(R.string.yes), getString(R.string.no)),
          excludeOnline, false,
          getString(R.string.details_exclude_online_collection),
          { value: Boolean -> setExcludeFromOnline(excludeOnline, this@ItemDetailsFragment, value) },
          null
        )
      }

      DetailsField.PERSONAL_SORT_TITLE -> {
        val sortTitle = currentItem!!.people.sortTitle
        DialogHelper.showTextEditDialog(
          context,
          getString(R.string.sort_title),
          sortTitle,
          currentItem!!.tagline
        ) { text: String? -> setPersonalSortTitle(sortTitle, this@ItemDetailsFragment, text) }
      }

      else -> {}
    }
  }

  /**
   * Replaces the shown item's watched events with the editor's list, sends it as WATCHED_EVENTS,
   * then lets RateUsManager decide whether to prompt for a rating.
   */
  private fun applyWatchedEventsResult() {
    if (activity == null) return

    if ((activity as MainBaseActivity).hasPendingFragment(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR)) {
      val data = (activity as MainBaseActivity).takePendingBundle()
      if (data != null) {
        if (data.getBoolean(WatchedEventsEditorFragment.ResultKey.Cancelled.name, false)) return

        try {
          val newWatchedEvents = data.getSerializable(WatchedEventsEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<WatchedEvent>?
          val updateData = PersonalData()
          updateData.watchedEvents.addAll(newWatchedEvents!!)
          val changedFields: ArrayList<ItemColumn> = ArrayList()
          changedFields.add(ItemColumn.WATCHED_EVENTS)

          val itemIds: ArrayList<String> = ArrayList()
          itemIds.add(currentItemId2)
          SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))

          RateUsManager.showRateUsIfNeeded(activity as MainBaseActivity)
        } catch (e: Exception) {
          (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
      }
    }
  }

  /**
   * A rating of 0 is stored as -1, so clearing a 4 sends -1; choosing the same rating again sends
   * nothing.
   */
  private fun applyPersonalRating(oldPersonalRating: Int, fragment: ItemDetailsFragment, newPersonalRating: Int) {
    if (newPersonalRating != oldPersonalRating) {
      try {
        val updateData = PersonalData()
        updateData.rating = if (newPersonalRating == 0) -1 else newPersonalRating
        val changedFields: ArrayList<ItemColumn> = ArrayList()
        changedFields.add(ItemColumn.PERSONAL_RATING)
        val itemIds: ArrayList<String> = ArrayList()
        itemIds.add(fragment.currentItem!!.idOnServer)

        SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))

        if (newPersonalRating >= RateUsManager.proDays) {
          RateUsManager.showRateUsIfNeeded(fragment.activity as MainBaseActivity)
        }
      } catch (e: Exception) {
        (fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
      }
    }
  }

  /**
   * Null and empty count as the same here: going from null to empty sends nothing, while clearing
   * a non-empty location sends the empty string.
   */
  private fun applyLocation(oldLocation: String?, fragment: ItemDetailsFragment, newLocation: String?) {
    try {
      if (TextUtils.isEmpty(oldLocation) && TextUtils.isEmpty(newLocation)) return
      if (newLocation != oldLocation) {
        val updateData = PersonalData()
        updateData.location = newLocation
        val changedFields: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
        changedFields.add(ItemColumn.LOCATION)
        val itemIds: ArrayList<String> = ArrayList<String>()
        itemIds.add(fragment.currentItem!!.idOnServer)

        SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))
      }
    } catch (e: Exception) {
      (fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
    }
  }

  /**
   * Follows the same rule as applyLocation: null and empty are treated alike, and only a real
   * change is sent as CONDITION.
   */
  private fun applyCondition(oldCondition: String?, fragment: ItemDetailsFragment, newCondition: String?) {
    try {
      if (TextUtils.isEmpty(oldCondition) &&
        TextUtils.isEmpty(newCondition)
      ) return
      if (newCondition != oldCondition) {
        val updateData = PersonalData()
        updateData.condition = newCondition
        val changedFields: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
        changedFields.add(ItemColumn.CONDITION)
        val itemIds: ArrayList<String> = ArrayList<String>()
        itemIds.add(fragment.currentItem!!.idOnServer)

        SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))
      }
    } catch (e: Exception) {
      (fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
    }
  }

    /**
     * The source of the currently visible items
     */
    private var itemsDataSource = app.model.DataSource.UNDEFINED

    private fun setupPager(view: View) {
        viewPager = view.findViewById(R.id.item_details_content_view_pager)

        // Page changes keep currentItemId2, the menu and the friends status in step with the page
        // on screen; a page with no loaded item clears the menu.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                val pager = viewPager ?: return
                val adapter = pagerAdapter ?: return
                val itemTemp = adapter.getItemAt(pager.currentItem)
                if (itemTemp != null) {
                    val pagerItemView = adapter.getViewAt(pager.currentItem)
                    pagerItemView?.loadTopViewData(itemTemp)

                    // Landing on a different id marks the screen as swiped, and getResult reports
                    // WasSwiped to the screen below.
                    if (itemTemp.idOnServer != currentItemId2) {
                        dataChanged = true
                        wasSwiped = true
                    }

                    currentItemId2 = itemTemp.idOnServer
                    viewHelper?.rebuildMenu(itemTemp, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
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

        // The adapter gets only weak references, so it does not by itself keep the fragment or the
        // pager alive.
        val thisReference = WeakReference<Fragment>(this)
        val pagerViewReference = WeakReference<ViewPager>(viewPager!!)

        // This list must match the one used to pick the starting page below. The regular-collection
        // source pages through titles. The argument and episode sources show just the one current
        // item. A null dbListener yields an empty list.
        val idsList = when (dataSource) {
            DataSource.SingleItemFromArguments -> {
                arrayListOf(currentItemId2)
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
            // Episode data holds a single id, so the first page is the only one.
            DataSource.EpisodesData -> 0
        }

        // BOX_SET_CHILDREN is optional and is read only when present.
        if (requireArguments().containsKey("BOX_SET_CHILDREN")) {
            boxSetChildren = requireArguments().getSerializable("BOX_SET_CHILDREN") as ArrayList<HashMap<String, String>>?
        }
    }

    /**
     * Yes clears the loan through clearLentState; Cancel only closes the dialog.
     */
    private fun showLentReturnedDialog() {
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

    /**
     * With the EXTENDED_WATCHED preference on, opens the watched events editor with a copy of the
     * item's events. Otherwise it toggles: an item with no events gets one for today, watched by
     * me, and an item with any events is sent an empty list, so two events become none.
     */
    private fun showWatchedEvents() {
        if (AppSettings.instance.defaultPreferences.getBoolean(SettingKey.EXTENDED_WATCHED.name, SettingsDefaults.showPosters)) {
            val mainActivity = activity as? MainBaseActivity

            try {
                val data = ArrayList<WatchedEvent>()

                currentItem?.let { data.addAll(it.people.watchedEvents) }

                val args = Bundle()
                args.putSerializable(WatchedEventsEditorFragment.WatchedEventsArgKey.CalroLia.name, data)

                mainActivity?.showFragmentWithArgs(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR, args)
            } catch (ex: Exception) {
                (activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }
        } else {
            try {
                val data = ArrayList<WatchedEvent>()

                currentItem?.let { data.addAll(it.people.watchedEvents) }

                val personalData = PersonalData()
                if (data.size == 0) {
                    personalData.watchedEvents.add(WatchedEvent(MediaUtils.startOfToday(), getString(R.string.watched_by_me), null, null, false, -1))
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
            val mp4File = File(StorageManager.getMoviesFolder() + File.separator + itemTemp.people.collectionNumber + ".mp4")
            return mp4File.exists()
        }

        return false
    }

    /**
     * The action travels by name in message and its extra value in data; the SyncRequest callbacks
     * read message back with ItemAction.valueOf and carry the action out through
     * dispatchChangeAction.
     */
    private fun postChange(action: ItemAction,
                           data: Serializable?) {
        val request = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
        request.message = action.name
        request.data = data
        SyncManager.instance.startCollectionSync(request)
    }

    /**
     * Points the shared command sender at the device's host and queues a status command. A bridged
     * device gets the command wrapped in sendremotebridgedevicecommand with the device name; a
     * direct one gets cmd=status. When it finishes, getCommandSender's listener continues with
     * runFetchTask.
     */
    private fun requestDuneStatus(dunePlayerInfo: BridgeDevice?) {
        (activity as? MainBaseActivity)?.showWaitMessage()

        getCommandSender().host = dunePlayerInfo!!.host

        val params = if (dunePlayerInfo.isViaBridge())
            HashMap<String, String>(3).apply {
                put("command", "sendremotebridgedevicecommand")
                put("commandstring", "cmd=status")
                put("device", dunePlayerInfo.name)
            }
        else
            HashMap<String, String>(1).apply {
                put("cmd", "status")
            }

        getCommandSender().enqueue(params)
    }

    /**
     * Makes player the shared player and resets its client before pinging, so the ping and the
     * later playFile reach this player. A pong continues to reloadItems; any other answer just
     * hides the progress.
     */
    private fun pingServer(player: BridgeDevice) {
        (activity as? MainBaseActivity)?.showWaitMessage()

        ServerManager.sharedPlayer = player
        ClientFactory.resetClient(player)
        getControlManager()!!.ping(object : DataResponse<String?>() {
            public override fun run() {
                if ("pong" != value) {
                    (activity as? MainBaseActivity)?.dismissProgress()
                } else {
                    reloadItems()
                }
            }

            @Throws(CloneNotSupportedException::class)
            public override fun clone(): Any {
                return super.clone()
            }
        }, activity)
    }

    private var isCollectionLoaded = false

    /**
     * Set by deleteCurrentItem to the title just before the deleted one in the collection's title
     * list.
     */
    private var nextItemId: String? = null

    /**
     * Set once a non-episode item is deleted; getResult reports it as ItemDeleted.
     */
    private var isItemDeleted = false

    private var isRefreshNeeded = false

    /**
     * Switched to SERVER when the shown episode is deleted, and then handed to both the menu and
     * the adapter.
     */
    private var mediaSource: app.model.DataSource = app.model.DataSource.UNDEFINED

    /**
     * Receives the permission and activity results and the add/remove requests for the shown item,
     * each with this fragment passed in.
     */
    private val collectionHelper: IncorrectDataReporter = IncorrectDataReporter()

    // Applies the updated fields of the current item and refreshes the affected views.
    private fun handleFieldsUpdated(params: SyncManager.SyncDataRequest, result: SyncManager.SyncFinished) {
        if (isUnusable()) return
        try {
            // The collection is marked changed before any check, including when the sync failed.
            MovieDatabase.instance.setCollectionChanged(true)
            val item = currentItem
            if (item != null) {
                item.deserialize(params.dataFields)
                if (result.success && !params.isCancelled) {
                    for (dataField in params.dataFields) {
                        pagerAdapter?.setCurrentDetailsField(DetailsCustomization.DetailsField.fromDataField(dataField))
                        if (dataField == ItemColumn.WATCHED_EVENTS) {
                            viewHelper?.updateWatchedButtonState(item, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * The tag holds the player object on player rows and null on action rows, a split that
     * onItemActionClicked relies on.
     */
    private fun createPlayItemView(icon: Int, name: String, tag: Any?, listener: View.OnClickListener): View {
        val itemView = requireActivity().layoutInflater.inflate(R.layout.play_logo_item, null)
        val iv = itemView.findViewById<ImageView>(R.id.icon)
        val name2 = itemView.findViewById<TextView>(R.id.text)
        iv.setImageResource(icon)
        name2.text = name
        itemView.tag = tag
        itemView.setOnClickListener(listener)
        return itemView
    }

    // Called when a change request has finished.
    private fun handleChangeResult(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable()) return
        try {
            (activity as? MainBaseActivity)?.dismissProgress()
            if (TextUtils.isEmpty(result.errorMessage) && !result.isPending && !result.isCancelled) {
                val item = currentItem
                if (item != null) {
                    val actionName = params.message
                    if (actionName != null) {
                        val action = ItemAction.valueOf(actionName)
                        when (action) {
                            ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatchedButtonState(item, false)
                            ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.setProgressVisible(item, false)
                            ItemAction.ADD_ITEM -> viewHelper?.updateCollectionItem(item)
                            else -> {}
                        }
                        // The editor or dialog the user asked for opens here, only after the
                        // change sync has finished.
                        dispatchChangeAction(action, params.data)
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Lists manual web-service servers, then DUNE, XBMC and bridge players, then discovered
     * web-service servers whose host and port match no manual server, then discovered XBMC
     * players, with the Add row last. With four players and Add, one full row is added here and a
     * row of two is returned.
     */
    private fun createPlayerMenu(container: LinearLayout, listener: View.OnClickListener): RelativeLayout? {
        var row: RelativeLayout? = null
        for (player in ServerManager.getInstance().manualWmcServers) {
            row = addViewToRow(createPlayItemView(R.drawable.wmc_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.getInstance().dunePlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.dune_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.getInstance().xbmcPlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.xbmc_logo, player.name, player, listener), row, container)
        }
        for (player in ServerManager.getInstance().loadDuneBridgePlayers()) {
            row = addViewToRow(createPlayItemView(R.drawable.bridge_logo, player.name, player, listener), row, container)
        }
        for (serverPlayer in ServerManager.getInstance().discoveredWmcServers) {
            var contains = false
            for (player in ServerManager.getInstance().manualWmcServers) {
                if (player.host == serverPlayer.host && player.port == serverPlayer.port) {
                    contains = true
                    break
                }
            }
            if (!contains) {
                row = addViewToRow(createPlayItemView(R.drawable.wmc_logo, serverPlayer.name, serverPlayer, listener), row, container)
            }
        }
        for (player in ServerManager.getInstance().discoveredXbmcPlayers) {
            row = addViewToRow(createPlayItemView(R.drawable.xbmc_logo, player.name, player, listener), row, container)
        }
        return addViewToRow(createActionView(R.drawable.ic_media_add, R.string.menu_Add, listener), row, container)
    }

    // Called when a change request has been started.
    private fun handleChangeStarted(params: SyncManager.SyncRequest) {
        if (isUnusable()) return
        try {
            val item = currentItem
            if (item != null) {
                val actionName = params.message
                if (actionName != null) {
                    when (ItemAction.valueOf(actionName)) {
                        ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatchedButtonState(item, true)
                        ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.setProgressVisible(item, true)
                        ItemAction.ADD_ITEM -> viewHelper?.updateCollectionItem(item)
                        ItemAction.DELETE_ITEM, ItemAction.CHANGE_PERSONAL_DATA ->
                            (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.checking_sync_state))
                    }
                }
            }
        } catch (e: Exception) {
            (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
    }

    /**
     * Before deleting, nextItemId is set to the title one place before the current one, clamped to
     * the first. With the current title at index 3 it becomes titles[2]; at index 0, or when not
     * found, it becomes titles[0]. With no title list it becomes empty.
     */
    private fun deleteCurrentItem(deleteDownloads: Boolean) {
        val mdb = MovieDatabase.instance
        var index = mdb.dbListener?.titles?.indexOf(currentItemId) ?: 0
        index -= 1

        if (index <= 0) index = 0

        nextItemId = if ((mdb.dbListener?.titles?.size ?: 0) > index) mdb.dbListener?.titles?.get(index) ?: "" else ""

        (activity as? MainBaseActivity)?.showProgressMessage(getString(R.string.deleting_titles))
        val request = SyncManager.ItemSelection()
        request.items.add(currentItemId)
        // The user's choice about downloads travels in the selection request's isSelectAll field.
        request.isSelectAll = deleteDownloads
        SyncManager.instance.startSelectionSync(request)
    }

    // Called when the selected items have been deleted.
    private fun handleItemsDeleted(params: SyncManager.ItemSelection) {
        if (isUnusable()) return
        (activity as? MainBaseActivity)?.dismissProgress()
        if (currentItem?.itemType == MediaType2.TV_SERIES_EPISODE) {
            val adapter = pagerAdapter
            if (adapter != null) {
                // The switch happens only when the deleted ids include the episode on screen.
                if (params.items.contains(currentItem?.idOnServer ?: "")) {
                    mediaSource = app.model.DataSource.SERVER
                    viewHelper?.rebuildMenu(currentItem, mediaSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
                    adapter.setCurrentDataSource(mediaSource)
                }
            }
        } else {
            isCollectionLoaded = true
            isItemDeleted = true
            (activity as? MainBaseActivity)?.popBackIfNotCollection(this)
        }
    }

    /**
     * Maps each action, once its sync finished, to the step that carries it out; for
     * CHANGE_PERSONAL_DATA the data must be the DetailsField or the cast throws.
     */
    private fun dispatchChangeAction(action: ItemAction, data: Serializable?) {
        when (action) {
            ItemAction.CHANGE_PERSONAL_DATA -> handleEditAction(data as DetailsCustomization.DetailsField)
            ItemAction.CHANGE_WATCHED -> showWatchedEvents()
            ItemAction.CHANGE_LENT_RETURN -> showLentReturnedDialog()
            ItemAction.CHANGE_LOAN_TO -> openLoanInfoEditor()
            ItemAction.DELETE_ITEM -> confirmDelete()
            ItemAction.ADD_ITEM -> checkImdbBeforeAdding()
        }
    }

    private fun checkWhsHosts() {
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem) ?: return

        if (item.count > 0) return
        val whsRemote = AppSettings.instance.preferences.getString("whs_host", "") ?: ""
        val whsLocal = AppSettings.instance.preferences.getString("whs_local_host", "") ?: ""
        if (!isVideoDownloaded()) {
            if (whsRemote.isEmpty() && whsLocal.isEmpty()) {
                playDownloadedFiles()
            } else {
                startDownloadIfAllowed()
            }
        }
    }

    // Called when changes of the current item have been saved.
    private fun handleSaveResult(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable()) return
        try {
            pagerAdapter?.refreshCurrentItem()
            if (TextUtils.isEmpty(result.errorMessage) && !result.isCancelled) {
                val item = currentItem
                if (item != null) {
                    val actionName = params.message
                    if (actionName != null) {
                        val action = ItemAction.valueOf(actionName)
                        when (action) {
                            ItemAction.CHANGE_WATCHED -> viewHelper?.updateWatchedButtonState(item, false)
                            ItemAction.CHANGE_LOAN_TO, ItemAction.CHANGE_LENT_RETURN -> viewHelper?.setProgressVisible(item, false)
                            ItemAction.ADD_ITEM -> viewHelper?.updateCollectionItem(item)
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

    /**
     * Runs after the status command finished and reads the playback paths from the movie or disc
     * table. Several paths open a choice, and the pick launches with closeParent true; a single
     * path launches at once with false.
     */
    private fun runFetchTask() {
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)!!
        val tableName = if (item.itemType == MediaType2.MOVIE) "movie_items" else "disc_items"
        val paths = MovieDatabase.instance.getPathsForTable(tableName, item.idOnServer)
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
                di.cancel()
            }
            builder.create().show()
        } else {
            handleLaunchResult(duneDevice, paths[0], false)
        }
    }

    /**
     * Without arguments every field keeps its default. ItemsDataSource must be present, because a
     * missing value fails the non-null cast.
     */
    private fun readArguments() {
        val args = arguments?:return

        val initialItemId = args.getString("InitialItemId", "")
        currentItemId2 = initialItemId
        // ItemIdListSource is optional; without it the pager shows just the one item from
        // InitialItemId.
        dataSource = if (args.containsKey(ArgumentKey.ItemIdListSource.name)) {
            args.getSerializable(ArgumentKey.ItemIdListSource.name) as DataSource
        } else {
            DataSource.SingleItemFromArguments
        }

        itemsDataSource = args.getSerializable(ArgumentKey.ItemsDataSource.name) as app.model.DataSource
        if (args.containsKey("ItemCountry"))
            itemCountry = args.getSerializable("ItemCountry") as Country
        if (args.containsKey("ItemLanguage"))
            itemLanguage = args.getSerializable("ItemLanguage") as Language
        if (args.containsKey("ForbidAdding"))
            itemLanguage = args.getSerializable("ItemLanguage") as? Language ?: itemLanguage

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
     * Runs when any command other than status finishes: it hides progress and opens the remote
     * screen, preselecting duneDevice by name and ip with port 0.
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
     * With key_disallow_collection_editing on and isParentalControlsBlocking() false, the change
     * goes to the passcode screen, which stores its action name and data for applyPasscodeResult
     * to post after a correct code. Otherwise the change is posted at once.
     */
    private fun guardWithPasscode(action: ItemAction, data: Serializable?) {
        if (AppSettings.getInstance().getDefaultPreferences().getBoolean(
                "key_disallow_collection_editing", false
            ) && !AppSettings.getInstance().isParentalControlsBlocking()
        ) {
            val args = Bundle()
            args.putSerializable(
                PasscodeFragment.ArgumentKey.Mode.name,
                PasscodeFragment.Mode.CheckPasscode
            )
            args.putString(PasscodeFragment.ArgumentKey.Tag.name, action.name)
            args.putSerializable(PasscodeFragment.ArgumentKey.Data.name, data)
            // A DetailsField supplies its own title for the passcode screen; other data falls back
            // to the title of the action.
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

    /**
     * Only discs can be edited here; any other item type returns without opening anything.
     */
    private fun openCustomDiscTitleEditor() {
        val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem) as? Disc ?: return
        val args = Bundle()
        args.putSerializable(CreateTitleFragment.ArgumentKey.Disc.name, item)
        args.putSerializable(CreateTitleFragment.ArgumentKey.Mode.name, CreateTitleFragment.Mode.Edit)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.CUSTOM_DISC_TITLE, args)
    }

    /**
     * Switches the shared download path to streaming mode before asking the server for play
     * options.
     */
    private fun requestRefresh(item: BaseCollectionItem) {
        dataLoaded = true
        startDownloadIfAllowed()
    }

    /**
     * Turns a path entry into a launch command for the device, or into a message explaining why it
     * cannot play.
     */
    private fun handleLaunchResult(player: BridgeDevice?, params: HashMap<String, String>, closeParent: Boolean) {
        val type = params["type"]
        // A missing or empty type means nothing can be launched, so only the progress is hidden.
        if (type == null || type.equals("", true)) {
            if (activity != null)
                (activity as? MainBaseActivity)?.dismissProgress()
            return
        }
        // dvd, bluray and file, in any letter case, all use the same launch endpoint.
        val endpoint = when {
            type.equals("dvd", true) -> "launch_media_url"
            type.equals("bluray", true) -> "launch_media_url"
            type.equals("file", true) -> "launch_media_url"
            else -> null
        }
        if (endpoint != null) {
            // A pick from the path choice dialog shows the wait message again, since runFetchTask
            // hid it before the dialog opened.
            if (closeParent && activity != null)
                (activity as? MainBaseActivity)?.showWaitMessage()
            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            val args = if (!player!!.isViaBridge()) {
                val a = HashMap<String, String?>(2)
                a["cmd"] = endpoint
                a["media_url"] = params["path"]
                a
            } else {
                // Bridged devices receive the command through the web service
                val a = HashMap<String, String?>(5)
                a["command"] = "sendremotebridgedevicecommand"
                // For the path /a/b.mkv the command string becomes
                // cmd=launch_media_url&media_url=/a/b.mkv, with the path appended as it is.
                a["commandstring"] = "cmd=$endpoint&media_url=" + params["path"]
                a["device"] = player.getName()
                a["titleid"] = item!!.idOnServer
                a["playoption"] = params["name"]
                a
            }
            getCommandSender().enqueue(args)
            return
        }
        // Every other type only reports why playback cannot start, and a type matching none of the
        // four shows nothing.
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
     * Episodes never get DOWNLOADED or DIRECT. A movie with a trailer id, no files, no server
     * hosts and remote playback off yields just [TRAILER]. An episode with files and a host set
     * yields only ADD_REMOTE_PLAYER, and only when key_remote_enable is on.
     */
    private fun buildPlayerOptions(item: BaseCollectionItem): ArrayList<PlayOption> {
        val result = ArrayList<PlayOption>()
        if (item.hasMp4Files() || item.extraFilePaths.size > 0)
            if (item.itemType !== MediaType2.TV_SERIES_EPISODE)
                result.add(PlayOption.DOWNLOADED)
        if (!(TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("whs_host", "")) &&
                    TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("whs_local_host", "")))
        ) if (item.itemType !== MediaType2.TV_SERIES_EPISODE)
            result.add(PlayOption.DIRECT)
        when (item.itemType) {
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
     * Web-service players go straight to playViaWebService. Bridge devices branch on their type,
     * and a device of any other type does nothing.
     */
    private fun onPlaybackSourceSelected(any: Any) {
        if (any is WmcPlayer) {
            itemData = any
            playViaWebService(any)
        } else if (any is BridgeDevice) {
            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            val collectionTable =
                if (item!!.itemType === MediaType2.MOVIE) "movie_items" else "disc_items"
            // Both DUNE branches check the item's paths before asking the device for its status,
            // so runFetchTask later finds at least one path.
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
                // XBMC players check getDiscItemPaths instead of the table lookup, because
                // reloadItems later reads that same list.
                lastItem = any
                if (MovieDatabase.getDiscItemPaths(item.idOnServer).size == 0)
                    (activity as? MainBaseActivity)?.showTitledMessage(
                        getString(R.string.playback_path_promt),
                        getString(R.string.playback_path_title)
                    )
                else
                    pingServer(lastItem!!)
            }
        }
    }

    /**
     * Discs use personalTitle as the trailer video id and movies use youtubeTrailerId; other
     * types, or empty values, start nothing.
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

    /**
     * Loads the title's covers on the thread pool executor instead of the serial default.
     * onPostExecute drops the result when the fragment has no activity; failures show the server's
     * message, or a connection error when that message is empty.
     */
    private fun downloadDiscCovers(item: BaseCollectionItem, first: String) {
        val titleId = item.idOnServer
        object : AsyncTask<Unit, Unit, ApiRequest>() {
            override fun onPreExecute() {
                super.onPreExecute()
                (activity as? MainBaseActivity)?.showWaitMessage()
            }

            override fun doInBackground(vararg params: Unit): ApiRequest {
                val request = ApiRequest(ServiceCommand.LoadDiscTitleCovers)
                request.addParam("titleid", titleId)
                request.get()
                return request
            }

            override fun onPostExecute(apiCall: ApiRequest) {
                super.onPostExecute(apiCall)
                if (activity == null)
                    return

                (activity as? MainBaseActivity)?.dismissProgress()

                if (apiCall.isSuccessful())
                    this@ItemDetailsFragment.onPairUpdate(first, "")
                else if (TextUtils.isEmpty(apiCall.errorMessage))
                    (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.error_connection_failed_prompt))
                else
                    (activity as? MainBaseActivity)?.showErrorMessage(apiCall.errorMessage)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private var downloadNetworkFlag = false

    /**
     * A single sender serves all device commands, so its listener decides the next step from the
     * finished request alone.
     */
    private fun getCommandSender(): CommandSender {
        if (collectionAdapter == null) {
            collectionAdapter = CommandSender(object : CommandSender.Listener {

                override fun onRequestFailed(request: CommandSender.Request, errorStr: String) {
                    (activity as? MainBaseActivity)?.dismissProgress()
                    (activity as? MainBaseActivity)?.showErrorMessage(errorStr)
                }

                // Finished commands are told apart only by commandName: status continues to
                // runFetchTask, and anything else, such as a launch, continues to runRefreshTask.
                override fun onRequestFinished(request: CommandSender.Request) {
                    if ("status" == request.commandName) {
                        runFetchTask()
                    } else {
                        runRefreshTask()
                    }
                }
            })
        }
        return collectionAdapter!!
    }

    // Sends the play command for the current item to the player's web service
    private fun playViaWebService(wrap: WmcPlayer?) {
        (activity as? MainBaseActivity)?.showWaitMessage()
        val f = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
        val data = HashMap<String, String>()
        val webRequest = StatusClient(object : StatusClient.ResultListener {
            // A non-null result is a list of choices: names fill a dialog and the Number values go
            // to itemIds. Picking one stores it as boxSetId and sends the request again for
            // itemData. A null result skips the choice, and with RemoteOnPlaybackSetting on, the
            // remote screen opens for itemData.
            override fun onResults(results: ArrayList<HashMap<String, String>>?) {
                (activity as? MainBaseActivity)?.dismissProgress()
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
                            itemIds = null
                            playViaWebService(itemData)
                            d.cancel()
                        }.create().show()
                } else {
                    if (AppSettings.getInstance().defaultPreferences.getBoolean("RemoteOnPlaybackSetting", false)) {
                        (activity as? MainBaseActivity)?.popBackIfNotCollection(this@ItemDetailsFragment)
                        val b = Bundle()
                        b.putBoolean("has_player_to_select", true)
                        b.putInt("player_to_select_type", SourceType.WMC.ordinal)
                        b.putString("player_to_select_name", itemData!!.name)
                        b.putString("player_to_select_ip", itemData!!.ip)
                        b.putInt("player_to_select_port", itemData!!.port)
                        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.REMOTE, b)
                    }
                }
            }

            override fun onError(string: String?, path: String?) {
                (activity as? MainBaseActivity)?.dismissProgress()
                (activity as? MainBaseActivity)?.showErrorMessage(string)
            }
        })
        val ip = wrap!!.ip
        val port = wrap.port.toString()
        data.put("ip", ip)
        data.put("port", port)
        data.put("webserviceid", f!!.idOnServer)
        // The disc choice takes priority over the item type, and is cleared at once so the
        // following request goes back to the type-based command.
        if (boxSetId != null) {
            data.put("command", "playmymoviesdisc")
            data.put("discid", boxSetId!!)
            boxSetId = null
        } else if (f.itemType == MediaType2.MOVIE) {
            data.put("command", "playmymoviesmovie")
        } else if (f.itemType == MediaType2.TV_SERIES_EPISODE) {
            data.put("command", "playmymoviesepisode")
        } else {
            data.put("command", "playmymoviestitle")
        }
        webRequest.requestAsync(data)
    }

    /**
     * Built once on first use; its error, message and UI callbacks refer to this fragment's
     * activity at the time they run.
     */
    private fun getControlManager(): ControlManager? {
        if (controlManager == null) {
            controlManager = ManagerFactory.getControlManager(object : INotifiableController {

                override fun onError(err: Exception) {
                    // Only an HttpException whose message is exactly 401 asks for credentials;
                    // every other error shows the connection message, and progress is hidden in
                    // both cases.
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

                // Puts the typed credentials on the shared player. When isOnline reports false, it
                // also stores them in preferences under keys ending with the player's ip. Then it
                // pings again, so the whole play chain restarts with them.
                private fun saveCredentials(nameInput: EditText, passwordInput: EditText, dialog: DialogInterface, which: Int) {
                    ServerManager.sharedPlayer.username = nameInput.text.toString()
                    ServerManager.sharedPlayer.password = passwordInput.text.toString()
                    if (!ServerManager.getInstance().isOnline(ServerManager.sharedPlayer)) {
                        // Remember the credentials per player address
                        AppSettings.getInstance().preferences.edit()
                            .putString("key_xbmc_username" + ServerManager.sharedPlayer.ip, nameInput.text.toString())
                            .putString("key_xbmc_password" + ServerManager.sharedPlayer.ip, passwordInput.text.toString())
                            .commit()
                    }
                    pingServer(ServerManager.sharedPlayer)
                }

                override fun onMessage(str: String) {}

                // ControlManager results are handed over through handler, so UI work runs on the
                // looper that handler was created with.
                override fun runOnUI(runnable: Runnable) {
                    handler.post(runnable)
                }
            }
            )
        }
        return controlManager
    }

    /**
     * Folder and File types play through playFile. Offline shows the offline message, and
     * RS232Changer, FireWireChanger and FolderContent show the unsupported message. Any other
     * type, or a missing or empty one, just hides progress.
     */
    private fun playOnXbmc(data: HashMap<String, String>) {
        val type = data["type"]
        val path = data["path"]
        if (type != null && !type.equals("", ignoreCase = true)) {
            if (!type.equals("Folder", ignoreCase = true) && !type.equals("File", ignoreCase = true)) {
                if (type.equals("Offline", ignoreCase = true)) {
                    (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.dune_play_offline_promt), "")
                } else if (type.equals("RS232Changer", ignoreCase = true) || type.equals("FireWireChanger", ignoreCase = true)
                    || type.equals("FolderContent", ignoreCase = true)) {
                    (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.xbmc_play_unsupported_promt),
                        getString(R.string.xbmc_play_unsupported_title))
                }
                (activity as? MainBaseActivity)?.dismissProgress()
                return
            }
            getControlManager()!!.playFile(object : DataResponse<Boolean>() {
                override fun run() {
                    (activity as? MainBaseActivity)?.dismissProgress()
                    // value is the playFile outcome; only a successful start with
                    // RemoteOnPlaybackSetting on opens the remote screen, preselecting lastItem by
                    // name and ip.
                    if (value!! && AppSettings.getInstance().defaultPreferences.getBoolean("RemoteOnPlaybackSetting", false)) {
                        (activity as? MainBaseActivity)?.popBackIfNotCollection(this@ItemDetailsFragment)
                        val b = Bundle()
                        b.putBoolean("has_player_to_select", true)
                        b.putInt("player_to_select_type", SourceType.WMC.ordinal)
                        b.putString("player_to_select_name", lastItem!!.name)
                        b.putString("player_to_select_ip", lastItem!!.ip)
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

    /**
     * The wait message is shown first so it covers the request that follows; when
     * isDownloadAllowed refuses the current network, the wifi message is shown and progress
     * hidden.
     */
    private fun startDownloadIfAllowed() {
        (activity as? MainBaseActivity)?.showWaitMessage()
        if (!SyncManager.isDownloadAllowed(context, downloadNetworkFlag)) {
            (activity as? MainBaseActivity)?.showErrorMessage(getString(R.string.download_require_wifi))
            (activity as? MainBaseActivity)?.dismissProgress()
            return
        }
        requestPlayOptions()
    }

    /**
     * Goes through the passcode guard like other changes, but refreshes the collection item view
     * right away, before any sync starts.
     */
    private fun addCurrentItem() {
        val item = currentItem
        if (item != null) {
            guardWithPasscode(ItemAction.ADD_ITEM, null)
            viewHelper?.updateCollectionItem(item)
        }
    }

    /**
     * Starts from a copy of the saved field map for the item's type and overwrites each key that
     * the page's current map also has. Keys found only on the page are not saved. For a saved map
     * {A:1, B:2} and a page map {B:5, C:7}, the stored map becomes {A:1, B:5}.
     */
    private fun saveCurrentFieldLayout() {
        val adapter = pagerAdapter
        if (adapter != null && viewPager != null) {
            val item = adapter.getItemAt(viewPager!!.currentItem)
            if (item != null) {
                val current = pagerAdapter!!.getFieldsMapAt(viewPager!!.currentItem)
                // A copy: saveFieldsOrder clears the map it keeps before copying the new one in.
                val fields = HashMap(DetailsCustomization.fieldsByType[item.itemType]!!)
                for (entry in fields.entries) {
                    if (current!!.containsKey(entry.key)) {
                        entry.setValue(current[entry.key]!!)
                    }
                }
                DetailsCustomization.saveFieldsOrder(item.itemType, fields)
            }
        }
    }

    /**
     * An item whose IMDB id is already in the collection asks before it is added again.
     */
    private fun checkImdbBeforeAdding() {
        val item = currentItem ?: return
        var imdbId = ""
        when (item.itemType) {
            MediaType2.DISC -> imdbId = (item as Disc).imdbId
            MediaType2.MOVIE -> imdbId = (item as MovieItem).remotes.get("IMDB") ?: imdbId
            MediaType2.TV_SERIES -> imdbId = (item as TvSeries).remotes.get("IMDB") ?: imdbId
            else -> {}
        }
        // An empty id skips the lookup, so items without an IMDB id are added without asking.
        if (!TextUtils.isEmpty(imdbId) && MovieDatabase.instance.isImdbIdKnown(imdbId)) {
            showAlreadyExistsDialog(item)
        } else {
            addItemToCollection(item)
        }
    }

    /**
     * Yes adds the item anyway through the normal personalization flow; No drops it.
     */
    private fun showAlreadyExistsDialog(itemToAdd: BaseCollectionItem) {
        AlertDialog.Builder(context).setTitle(getString(R.string.adding_titles))
            .setMessage(getString(R.string.imdb_AlreadyExists)).setCancelable(false)
            .setPositiveButton(getString(R.string.yes)) { di, _ ->
                addItemToCollection(itemToAdd)
                di.dismiss()
            }
            .setNegativeButton(getString(R.string.no)) { di, _ -> di.dismiss() }.create().show()
    }

    /**
     * Stores the page's current section order as the order for all items of the same type.
     */
    private fun saveCurrentSectionOrder() {
        val adapter = pagerAdapter
        if (adapter != null && viewPager != null) {
            val item = adapter.getItemAt(viewPager!!.currentItem)
            if (item != null) {
                DetailsCustomization.saveSectionsOrder(item.itemType,
                    pagerAdapter!!.getFieldTypesAt(viewPager!!.currentItem)!!)
            }
        }
    }

    /**
     * Starts a delete through the passcode guard; the confirmation dialog comes later from
     * dispatchChangeAction, once the change sync finished. A page with no item does nothing.
     */
    private fun deleteCurrentItem() {
        val adapter = pagerAdapter
        if (adapter != null) {
            if (adapter.getItemAt(viewPager?.currentItem) != null) {
                guardWithPasscode(ItemAction.DELETE_ITEM, null)
            }
        }
    }

    private var wasSwiped = false

    private var itemDeleted = false

    private var itemWasAdded = false

    private var itemToAdd: BaseCollectionItem? = null

    private var itemId: String = ""

    /**
     * Streaming requests (dataLoaded true) also send the network type and screen size, with w the
     * long side and h the short side. Download requests send only the title id and device type.
     * The answer arrives in StreamOptionsCallback.
     */
    private fun requestPlayOptions() {
        val adapter = pagerAdapter!!
        val f = adapter.getItemAt(viewPager!!.currentItem)

        val webClientHandler =
            WebServiceClient(StreamOptionsCallback())
        val parameters =
            HashMap<String, String>()

        parameters["titleid"] = f!!.idOnServer
        parameters["devicetype"] =
            WebServiceClient.getScreenSizeName()
        if (dataLoaded) {
            parameters["connection"] =
                WebServiceClient.getNetworkType(activity)
            parameters["w"] =
                java.lang.String.valueOf(MyMoviesApp.screenLongSide)
            parameters["h"] =
                java.lang.String.valueOf(MyMoviesApp.screenShortSide)
        }
        webClientHandler.start2(WebServiceClient.Command.CommandGetTitlePlayOptions, parameters)
    }

    /**
     * Collects the IMDB id the same way checkImdbBeforeAdding does; an item with no usable id, or
     * a disc whose id is a barcode, falls back to a web search by title.
     */
    private fun openExternalInfo() {
        val item = currentItem
        if (item != null) {
            var id = ""
            when (item.itemType) {
                MediaType2.DISC -> id = (item as Disc).imdbId
                MediaType2.MOVIE -> {
                    val imdbId = (item as MovieItem).remotes["IMDB"]
                    if (imdbId != null) {
                        id = imdbId
                    }
                }
                MediaType2.TV_SERIES -> {
                    val imdbId = (item as TvSeries).remotes["IMDB"]
                    if (imdbId != null) {
                        id = imdbId
                    }
                }
                else -> {
                }
            }
            // A usable id opens the item's page, except a disc id that is a barcode
            if (StringChecks.isValidId(id) &&
                !(item.itemType == MediaType2.DISC && StringChecks.isBarcode(id))
            ) {
                openImdbPage(item)
            } else {
                searchOnline(item)
            }
        }
    }

    /**
     * Opens the item's page on IMDB in the browser; an item without an IMDB id opens nothing.
     */
    private fun openImdbPage(item: BaseCollectionItem) {
        val imdbId = when (item) {
            is Disc -> item.imdbId
            is MovieItem -> item.remotes["IMDB"]
            is TvSeries -> item.remotes["IMDB"]
            else -> null
        }
        if (TextUtils.isEmpty(imdbId)) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/title/" + imdbId)))
    }

    /**
     * Searches the web for the item's title in the browser.
     */
    private fun searchOnline(item: BaseCollectionItem) {
        val title = item.title ?: item.sortTitle ?: return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(title))))
    }

    /**
     * Offers the two edit modes: the fields button enters field editing through
     * toggleFirstSection, the sections button enters section editing through toggleSecondSection,
     * and each closes the dialog.
     */
    private fun refreshDetails() {
        val container = requireActivity().layoutInflater.inflate(R.layout.dialog_item_details_configure, null)
        val btnFields = container.findViewById<Button>(R.id.fields_order)
        val btnSections = container.findViewById<Button>(R.id.sections_order)
        val  builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.configure)
        builder.setView(container)
        builder.setNegativeButton(R.string.cancel, ::onDismissClicked)

        val alert = builder.create()

        btnFields.setOnClickListener { v ->
            toggleFirstSection()
            alert.dismiss()
        }

        btnSections.setOnClickListener { v ->
            toggleSecondSection()
            alert.dismiss()
        }

        alert.show()
    }

    /**
     * The item is saved only from the OK button, and the dialog cannot be cancelled, so every
     * shown warning ends in a save. A checked box also turns ShowGroupWarning off for later adds.
     */
    private fun showGroupWarning(itemToAdd: BaseCollectionItem, group: OwnershipStatus) {
        val view = (requireContext().getSystemService("layout_inflater") as LayoutInflater)
            .inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val checkBox = view.findViewById<CheckBox>(R.id.dont_show_again_checkbox)
        AlertDialog.Builder(context).setView(view).setTitle(R.string.details_group)
            .setMessage(getString(R.string.add_to_group_warning, GroupConfigManager.getConfiguredName(context, group)))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (checkBox.isChecked) {
                    AppSettings.getInstance().getPreferences().edit().putBoolean("ShowGroupWarning", false).apply()
                }
                saveItem(itemToAdd)
            }.setCancelable(false).show()
    }

    /**
     * Replaces the item's categories with the editor's list and sends it as CATEGORIES; a
     * cancelled editor changes nothing.
     */
    private fun handleCategoriesEditorResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(FragmentRouter.Screen.CATEGORIES_EDITOR)) {
            val bundle = activity.takePendingBundle()!!
            if (bundle.getBoolean(CategoriesEditorFragment.ResultKey.Cancelled.name, false)) {
                return
            }
            try {
                @Suppress("UNCHECKED_CAST")
                val categories =
                    bundle.getSerializable(CategoriesEditorFragment.ResultKey.ResultCategories.name) as ArrayList<String>?
                val data = PersonalData()
                val list = data.categories
                list.addAll(categories!!)
                val columns = ArrayList<ItemColumn>()
                columns.add(ItemColumn.CATEGORIES)
                val ids = ArrayList<String>()
                ids.add(currentItemId2)
                SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(ids, data, columns))
            } catch (e: Exception) {
                activity.showErrorMessage(e.message)
            }
        }
    }

    /**
     * A nested details screen reports through the same keys that getResult writes here; a delete,
     * an add or a backdrop change there refreshes the page here.
     */
    private fun handleItemDetailsResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null && (bundle.getBoolean("ItemDeleted", false) || bundle.getBoolean("ItemWasAdded", false)
                        || bundle.containsKey("ReloadBackdrop"))
            ) {
                pagerAdapter?.refreshCurrentItem()
            }
        }
    }

    /**
     * itemToAdd must be set before the editor opens, because applyPersonalDataEdit reads it when
     * the editor returns.
     */
    private fun openPersonalDataEditor(item: BaseCollectionItem) {
        itemToAdd = item
        val bundle = Bundle()
        bundle.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        bundle.putSerializable("CollectionItemTypes", arrayListOf(item.itemType))
        val activity = activity as? MainBaseActivity
        activity?.showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, bundle)
    }

    /**
     * Only the presence of the IsNeedToUpdateItem key matters, not its value.
     */
    private fun handleAddMissingDataResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(FragmentRouter.Screen.ADD_MISSING_DATA_LIST)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null && bundle.containsKey(AddMissingDataListFragment.StateKey.IsNeedToUpdateItem.name)) {
                pagerAdapter?.refreshCurrentItem()
            }
        }
    }

    /**
     * Changes decoded from the editor are merged into the item's personal data before the same
     * save path used by the other add flows.
     */
    private fun addItemWithChanges(
        item: BaseCollectionItem,
        changes: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>
    ) {
        val data = ChangedFieldsCodec.toPersonalData(changes)
        item.people.merge(data)
        saveItem(item)
    }

    /**
     * Moves the pager to the item last shown in the cover viewer; the bundle must carry
     * CurrentItemId, or the unwrap throws.
     */
    private fun handleCoverViewerResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.hasPendingFragment(FragmentRouter.Screen.COVER_VIEWER)) {
            val bundle = activity.takePendingBundle()
            if (bundle != null) {
                val id = bundle.getString(CoverViewerFragment.SavedStateKey.CurrentItemId.name)
                if (viewPager != null) {
                    val adapter = pagerAdapter
                    if (adapter != null) {
                        if (adapter.count > 0) {
                            val position = adapter.findItemPosition(id!!)
                            // Only a position of 0 or above moves the pager, so a negative result
                            // leaves the current page in place.
                            if (position >= 0) {
                                viewPager!!.currentItem = position
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when there are several files, otherwise whether there is exactly one. List
     * names are the text between the first '(' and the first ')', so 123(2).mp4 shows as 2; a path
     * without both characters makes substring throw.
     */
    private fun playDownloadedFiles(): Boolean {
        val adapter = pagerAdapter!!
        val pos = viewPager!!.currentItem
        val currentItem = adapter.getItemAt(pos)!!

        val numOfFiles = currentItem.filePaths.size

        return if (numOfFiles > 1) {

            val names = Array<CharSequence>(numOfFiles) { "" }
            for (i in 0 until numOfFiles) {
                val s: String = currentItem.filePaths[i]
                val start = s.indexOf('(')
                val end = s.indexOf(')')
                names[i] = s.substring(start + 1, end)
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.play_downloaded)
            builder.setItems(names, ::onDismissClicked)
            builder.create().show()
            true
        } else {
            currentItem.filePaths.size == 1
        }
    }

    /**
     * Runs the start handling for a change request on the UI thread, and is skipped when the
     * fragment is unusable.
     */
    fun onItemsChanged(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable()) {
            return
        }
        val activity: Activity? = activity
        activity?.runOnUiThread { handleChangeStarted(params) }
    }

    /**
     * Field edit mode is tracked by isCurrentItemLoaded. Leaving it turns swiping back on and
     * pauses the page; entering it turns swiping off and resumes the page. The menu is then
     * rebuilt so its buttons match the new mode.
     */
    fun toggleFirstSection() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        if (adapter.isCurrentItemLoaded()) {
            pager.touchEnabled = true
            adapter.pauseCurrentItem()
        }
        else {
            pager.touchEnabled = false
            adapter.resumeCurrentItem()
        }

        val currentItem = adapter.getItemAt(pager.currentItem)
        presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
    }

    /**
     * Section edit mode is tracked by isCurrentItemEdited. Leaving it turns swiping back on and
     * stops the page; entering it turns swiping off and reloads the view, and the menu is rebuilt
     * afterwards.
     */
    fun toggleSecondSection() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        if (adapter.isCurrentItemEdited()) {
            pager.touchEnabled = true
            adapter.stopCurrentItem()
        }
        else {
            pager.touchEnabled = false
            adapter.reloadCurrentView()
        }

        val currentItem = adapter.getItemAt(pager.currentItem)
        presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
    }

    /**
     * Rebuilds the menu for the page on screen; a page without an item leaves the menu as it is.
     */
    fun refreshCurrentItem() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        val currentItem = adapter.getItemAt(pager.currentItem)
        if (currentItem != null) {
            presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
        }
    }

    override fun onConfigure() {
        refreshDetails()
    }

    /**
     * Clears dataLoaded, so the shared play-options path downloads instead of streaming.
     */
    override fun onDownload() {
        dataLoaded = false
        startDownloadIfAllowed()
    }

    /**
     * Saves first, while the page still holds the edited field map, then leaves field edit mode.
     */
    override fun onFieldsDone() {
        saveCurrentFieldLayout()
        toggleFirstSection()
    }

    /**
     * While section edit mode is on, enables the sections done button only when at least one field
     * type is left on the page.
     */
    fun updateDownloadsAvailability() {
        val adapter = pagerAdapter!!
        if (adapter.isCurrentItemEdited()) {
            val fields = adapter.getFieldTypesAt(viewPager!!.currentItem)!!
            presenter!!.setSectionsDoneEnabled(fields.size > 0)
        }
    }

    /**
     * Falls back to page 0 when the pager is gone, and shares the item by its server id only from
     * a MainBaseActivity.
     */
    override fun onFacebookShare() {
        val pager = viewPager
        val adapter: ItemDetailsPagerAdapter? = pagerAdapter
        if (adapter != null) {
            val currentPage = if (pager != null) pager.currentItem else 0
            val currentItem = adapter.getItemAt(currentPage)
            if (currentItem != null) {
                val activity = activity
                if (activity is MainBaseActivity) {
                    SocialShare.share(
                        activity as MainBaseActivity,
                        SocialShare.ShareEvent.SHARE_ITEM_FACEBOOK,
                        currentItem.idOnServer
                    )
                }
            }
        }
    }

    /**
     * id must not be null; the result is false without an activity, a pager or an adapter.
     */
    fun hasItemWithId(id: String?): Boolean {
        val activity = activity
        var found = false
        if (activity == null) {
            return false
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                if (adapter.indexOfItemId(id!!) >= 0) {
                    found = true
                }
            }
        }
        return found
    }

    /**
     * Works like hasItemWithId, but looks the id up with lastIndexOfItemId.
     */
    fun hasItemWithTitleId(id: String?): Boolean {
        val activity = activity
        var found = false
        if (activity == null) {
            return false
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                if (adapter.lastIndexOfItemId(id!!) >= 0) {
                    found = true
                }
            }
        }
        return found
    }

    /**
     * Works like onFacebookShare, but with the Twitter share event.
     */
    override fun onTwitterShare() {
        val pager = viewPager
        val adapter: ItemDetailsPagerAdapter? = pagerAdapter
        if (adapter != null) {
            val currentPage = if (pager != null) pager.currentItem else 0
            val currentItem = adapter.getItemAt(currentPage)
            if (currentItem != null) {
                val activity = activity
                if (activity is MainBaseActivity) {
                    SocialShare.share(
                        activity as MainBaseActivity, SocialShare.ShareEvent.SHARE_ITEM_TWITTER,
                        currentItem.idOnServer
                    )
                }
            }
        }
    }

    // Each handler applies the result of the screen it belongs to, if that screen has just closed
    fun handleReturnedResults() {
        applyPersonalDataEdit()
        handleEditTextResult()
        handleAddMissingDataResult()
        handleLoanInfoResult()
        applyWatchedEventsResult()
        applyTypeEdit()
        applyPurchaseEdit()
        handleCategoriesEditorResult()
        handleBackdropResult()
        handleGroupResult()
        applyPasscodeResult()
        handlePosterResult()
        handleCoverViewerResult()
        handleSeasonsResult()
        handleCustomDiscTitleResult()
        handleItemDetailsResult()
    }

    /**
     * Hands save results to handleSaveResult on the UI thread, and is skipped when the fragment is
     * unusable.
     */
    fun onItemsUpdated(result: SyncManager.SyncSummary, params: SyncManager.SyncRequest) {
        if (isUnusable()) {
            return
        }
        val activity: Activity? = activity
        activity?.runOnUiThread { handleSaveResult(result, params) }
    }

    /**
     * The loan state decides the action: a lent item is offered a return, any other item the loan
     * editor, both through the passcode guard.
     */
    override fun onLoan() {
        val item = currentItem
        if (item != null) {
            if (item.people.loan.isLent) {
                guardWithPasscode(ItemAction.CHANGE_LENT_RETURN, null)
            } else {
                guardWithPasscode(ItemAction.CHANGE_LOAN_TO, null)
            }
        }
    }

    /**
     * The screen below reads these keys; CurrentItemId falls back to itemId when currentItemId is
     * empty.
     */
    override fun getResult(): Bundle {
        val bundle = Bundle()
        if (backdropChanged) {
            bundle.putBoolean("ReloadBackdrop", true)
        }
        if (TextUtils.isEmpty(currentItemId)) {
            bundle.putString("CurrentItemId", itemId)
        } else {
            bundle.putString("CurrentItemId", currentItemId)
        }
        bundle.putBoolean("WasSwiped", wasSwiped)
        bundle.putBoolean("ItemDeleted", isItemDeleted)
        bundle.putBoolean("ItemWasAdded", itemWasAdded)
        bundle.putBoolean("AlsoDeleteItemDownloads", deleteDownloads)
        return bundle
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS
    }

    /**
     * A disc with personalTitle set opens its trailer directly when remote playback is off, no
     * server host is set and the item has no files. Any of those three present opens the play
     * dialog instead, and with none of them and no trailer nothing happens.
     */
    fun playOrShowItem(item: BaseCollectionItem) {
        val context = activity
        if (context is MainBaseActivity) {
            context.dismissProgress()
        }
        val defaultPreferences = AppSettings.getInstance().defaultPreferences
        val dunePlaybackEnabled = defaultPreferences.getBoolean("key_remote_enable", false)
        val localPrefs = AppSettings.getInstance().preferences
        val diskFilesScanned = (!TextUtils.isEmpty(localPrefs.getString("whs_host", ""))
                || !TextUtils.isEmpty(AppSettings.getInstance().preferences.getString("whs_local_host", "")))
        val playbackEnabled = item.filePaths.size > 0 || item.extraFilePaths.size > 0
        var hasPlayableItem = false
        var trailerId = ""
        if (item is Disc && !TextUtils.isEmpty(item.personalTitle)) {
            trailerId = item.personalTitle
            hasPlayableItem = true
        } else if (item is MovieItem) {
            if (!TextUtils.isEmpty(item.youtubeTrailerId)) {
                trailerId = item.youtubeTrailerId ?: ""
                hasPlayableItem = true
            }
        }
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
    override fun onShare() {
        // Returns without sharing when there is no adapter or no item on the page; the pager falls
        // back to page 0 when it is gone.
        val pager = viewPager
        val adapter = pagerAdapter
        if (adapter == null) {
            return
        }
        val index = pager?.currentItem ?: 0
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
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.handleItemsDeleted(request) }
    }

    override fun onRequestStarted(getDetails2: SyncRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.handleChangeStarted(getDetails2) }
    }

    override fun onCollectionResult(result: SyncSummary, request: SyncRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.handleChangeResult(result, request) }
    }

    override fun onDataSynced(update: SyncFinished, request: SyncDataRequest) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { this.handleFieldsUpdated(request, update) }
    }

    /**
     * Only the message is shown; the current and total counts are not used here.
     */
    override fun onMessage2(message: String?, current: Int, total: Int) {
        if (isUnusable()) {
            return
        }
        activity?.runOnUiThread { (activity as? MainBaseActivity)?.showProgressMessage(message) }
    }

    /**
     * Saves first, while the page still holds the edited section order, then leaves section edit
     * mode.
     */
    override fun onSectionsOrderDone() {
        saveCurrentSectionOrder()
        toggleSecondSection()
    }

    /**
     * Unlike the other callbacks it does not check isUnusable() itself; updateTitleMatch checks it
     * on the UI thread.
     */
    override fun onPreparing(params: SyncItemRequest) {
        activity?.runOnUiThread { updateTitleMatch(this, params) }
    }

    fun onRefreshRequested2() {
        refreshCurrentItem()
    }

    fun onEditItem() {
        openCustomDiscTitleEditor()
    }

    override fun onDelete() {
        deleteCurrentItem()
    }

    fun isItemDetailsScreen(): Boolean {
        return true
    }

    /**
     * True while field edit mode is on, and false when there is no adapter.
     */
    fun isCurrentItemSecondary(): Boolean {
        return pagerAdapter?.isCurrentItemLoaded() ?: false
    }

    fun isCurrentItemEditedFlag(): Boolean {
        return pagerAdapter?.isCurrentItemEdited() ?: false
    }

    /**
     * id must not be null; an id not in the adapter leaves the current page in place.
     */
    fun showItemById(id: String?) {
        if (activity == null) {
            return
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                val position = adapter.indexOfItemId(id!!)
                if (position < 0) {
                    return
                }
                viewPager!!.currentItem = position
            }
        }
    }

    /**
     * Works like showItemById, but looks the id up with lastIndexOfItemId.
     */
    fun showItemByAlternateId(id: String?) {
        if (activity == null) {
            return
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                val position = adapter.lastIndexOfItemId(id!!)
                if (position < 0) {
                    return
                }
                viewPager!!.currentItem = position
            }
        }
    }

    /**
     * Acts only when shaking was allowed by the arguments and the adapter has pages; the pager
     * then moves to the adapter's randomPosition().
     */
    override fun onShake() {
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
            if (adapter != null && adapter.count > 0) {
                pager.currentItem = adapter.randomPosition()
            }
        }
    }

    // LifeCycle callbacks
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The pager and adapter are rebuilt with every new view, using the state fields captured
        // in onPause.
        val view = inflater.inflate(R.layout.item_details_fragment, container, false)
        setupPager(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? MainBaseActivity)?.showToolbar()
    }

    override fun onWatched() {
        guardWithPasscode(ItemAction.CHANGE_WATCHED, null)
    }

    /**
     * Registers for sync callbacks first, matching removeListener in onPause. The shake listener
     * is added only when there is an activity, the fragment is visible and ShakeToRandomSetting is
     * on, which it is by default.
     */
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
            // The first resume only records the orientation; a later resume with a different
            // orientation reloads the current view.
            pageIndex = DateFormatter.getDeviceOrientation(getContext())
        } else if (pageIndex != DateFormatter.getDeviceOrientation(getContext())) {
            pageIndex = DateFormatter.getDeviceOrientation(getContext())
            pagerAdapter?.reloadCurrentView()
        }
    }

    private fun onPairUpdate(s1: String, s2: String) {}

    /**
     * Needs an item on the page, and passes this fragment to collectionHelper together with the
     * permission outcome.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        collectionHelper.handlePermissionResult(this, currentItem!!, requestCode, permissions, grantResults)
    }

    /**
     * Arguments are read first, so saved state, when present, overrides the values they gave.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
        val context = requireActivity()
                presenter = ItemMenuManager(context, this)
        // recover state from bundle in case of fragment restart
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("previousDeviceOrientation")
            currentItemId2 = savedInstanceState.getString("mCurrentItemId") ?: ""
            itemsDataSource = savedInstanceState.getSerializable("mItemsDataSource") as app.model.DataSource
            itemCountry = savedInstanceState.getSerializable("mItemsCountry") as Country
            itemLanguage = savedInstanceState.getSerializable("mItemsLanguage") as Language
            initialCollectionType = savedInstanceState.getSerializable("mInitialItemCollectionType") as MediaType2
            allowShaking = savedInstanceState.getBoolean("mAllowShaking")
            collectionModificationsForbidden = savedInstanceState.getBoolean("forbidModifications")
        }
    }

    /**
     * Keys match the ones onCreate restores; new saved state has to be added in both places.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("previousDeviceOrientation", pageIndex)
        outState.putString("mCurrentItemId", currentItemId2)
        outState.putSerializable("mItemsDataSource", itemsDataSource)
        outState.putSerializable("mItemsCountry", itemCountry)
        outState.putSerializable("mItemsLanguage", itemLanguage)
        outState.putSerializable("mInitialItemCollectionType", initialCollectionType)
        outState.putBoolean("mAllowShaking", allowShaking)
        outState.putBoolean("forbidModifications", collectionModificationsForbidden)
    }

    /**
     * Needs an item on the page, and passes this fragment to collectionHelper together with the
     * activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        collectionHelper.handleActivityResult(this, currentItem!!, requestCode, resultCode, data)
    }

    /**
     * Captures the adapter state before super.onPause; the adapter must exist here, since every
     * read is force-unwrapped.
     */
    override fun onPause() {
        SyncManager.removeListener(this)
        if(getActivity()!=null &&
            AppSettings.getInstance().defaultPreferences.getBoolean("ShakeToRandomSetting", true)
        ) (getActivity() as? MainBaseActivity)
                ?.removeSensorListener(this)
        retryCount = pagerAdapter!!.getCurrentProgress()
        isTrailerOpen = pagerAdapter!!.isCurrentItemChecked()
        isEditing = pagerAdapter!!.isCurrentItemSelected()
        coverSide = pagerAdapter!!.getCurrentCoverRotation()
        super.onPause()
    }

    /**
     * Detaching the adapter and dropping the pager lets later calls see no pager; currentItem then
     * passes a null position to the adapter.
     */
    override fun onDestroy() {
        pagerAdapter?.notifyDataSetChanged()
        val pager = viewPager
        if (pager != null) {
            pager.adapter = null
            viewPager = null
        }
        super.onDestroy()
    }

    // menu callbacks
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // With modifications forbidden the menu is emptied and the menu manager never attaches to
        // it.
        if (collectionModificationsForbidden) {
            menu.clear()
            return
        }
        presenter!!.attachMenu(menu)
        val adapter = pagerAdapter
        if (adapter != null) {
            val pager = viewPager
            if (pager == null) {
                return
            }
            val currentItem = adapter.getItemAt(pager.currentItem)
            if (currentItem != null) {
                presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited(), adapter.isCurrentItemLoaded())
            }
        }
    }

    /**
     * After starting the add, the menu item gets a new icon and is disabled, so a second tap
     * cannot queue the same add again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_to_collection) {
            addCurrentItem()
            item.setIcon(2131230814)
            item.isEnabled = false
            return true
        }
        return false
    }

    // private methods

    private fun openLoanInfoEditor() {
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.LOAN_INFO_EDITOR, Bundle())
    }

    private fun hideProgress() {
        (activity as? MainBaseActivity)?.dismissProgress()
    }

    private fun createActionView(iconRes: Int, textRes: Int, listener: View.OnClickListener): View {
        val string = getString(textRes)
        return createPlayItemView(iconRes, string, null, listener)
    }

    private var pendingReload = false

    /**
     * Null without an adapter; with the pager gone, getItemAt receives a null position.
     */
    val currentItem: BaseCollectionItem?
        get() {
            return if (pagerAdapter != null) pagerAdapter!!.getItemAt(viewPager?.currentItem) else null
        }

    val viewHelper: ItemMenuManager?
        get() = presenter

    @StringRes
    override fun getTitleResId(): Int = 0

    fun addToCollection(item: BaseCollectionItem) {
        collectionHelper.addMissingData(this, item)
    }

    fun removeFromCollection(item: BaseCollectionItem) {
        collectionHelper.checkIncorrectDataByType(this, item)
    }

    /**
     * Entry point for editing one personal field: it goes through the passcode guard and reaches
     * handleEditAction once the change sync finished.
     */
    fun changePersonalData(personalField: DetailsCustomization.DetailsField) {
        guardWithPasscode(ItemAction.CHANGE_PERSONAL_DATA, personalField)
    }

    override fun onFriendsCollection(content: ArrayList<HashMap<String, String>>?) {
        showFriendsCollections(content)
    }

    override fun onEdit() {
        openCustomDiscTitleEditor()
    }

    override fun onAddToCollection() {
        addCurrentItem()
    }

    override fun onConvert() {
        addTitleToConverter(false)
    }

    /**
     * Handles the server's play options for both modes; dataLoaded picks the dialog title and
     * whether a pick streams or downloads.
     */
    private inner class StreamOptionsCallback : WebServiceClient.ClientListener {

        override fun onCommandResult(command: WebServiceClient.Command, data: ArrayList<HashMap<String, String>>?, connectionState: WebServiceClient.ConnectionState, connectionError: String) {
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()

            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            if (data != null) {
                val optionsCount = data.size
                if (optionsCount < 1) {
                    return
                }
                // One option and exactly one local file count as already downloaded: download mode
                // says so and streaming does nothing. Otherwise the only option plays.
                if (optionsCount == 1) {
                    if (item!!.filePaths.size == 1) {
                        if (!dataLoaded) {
                            (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                        }
                    } else {
                        playStream(data[0]["Number"])
                    }
                } else {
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
                    val chooseDialog = AlertDialog.Builder(activity)
                            .setTitle(if (dataLoaded) R.string.play_directly else R.string.download)
                            .setItems(playerNamesArray) { dialog, which ->
                                val number = streamNumbers[which]
                                // For item id 123 and option 2, the checked names are 123(2).mp4,
                                // 123(2).tmp and 123(2).tmpp.
                                val downloadedFile = item!!.idOnServer + "(" + number + ").mp4"
                                val partialVideoFile = item.idOnServer + "(" + number + ").tmp"
                                val partialSubtitlesFile = item.idOnServer + "(" + number + ").tmpp"
                                if (item.filePaths.contains(downloadedFile)) { //already downloaded
                                    if (!dataLoaded) {
                                        (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                                    }
                                } else if (item.filePaths.contains(partialVideoFile) || item.filePaths.contains(partialSubtitlesFile)) {
                                    if (dataLoaded) {
                                        playStream(number)
                                    } else {
                                        (activity as? MainBaseActivity)?.showTitledMessage(getString(R.string.already_downloaded), getString(R.string.downloads))
                                    }
                                } else {
                                    playStream(number)
                                }
                                dialog.cancel()
                            }.create()
                    chooseDialog.show()
                }
            }
        }

        /**
         * Streaming asks for the option's URL; downloading hands the item id and option number to
         * DownloadManager.
         */
        private fun playStream(number: String?) {
            if (dataLoaded) {
                (activity as? MainBaseActivity)?.showWaitMessage()
                requestStreamOptions(number)
            } else {
                val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
                val dm = DownloadManager.getInstance()
                dm.enqueueDownload(activity, item!!.idOnServer, number)
            }
        }

        /**
         * Sends the same screen and network details as a streaming play-options request, plus the
         * chosen option number.
         */
        private fun requestStreamOptions(number: String?) {
            val item = pagerAdapter!!.getItemAt(viewPager!!.currentItem)
            val client = WebServiceClient(StreamUrlCallback())
            val args = HashMap<String, String?>()
            args["titleid"] = item!!.idOnServer
            args["devicetype"] = WebServiceClient.getScreenSizeName()
            args["playoption"] = number
            args["connection"] = WebServiceClient.getNetworkType(activity)
            args["w"] = "" + MyMoviesApp.screenLongSide
            args["h"] = "" + MyMoviesApp.screenShortSide

            client.start2(WebServiceClient.Command.CommandGetStreamOptionUrl, args)
        }

        /**
         * Ignored once the fragment has no activity; otherwise hides progress and shows the
         * server's error text.
         */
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

    /**
     * When the converter allows an overwrite, asks the user; choosing overwrite retries
     * addTitleToConverter with true. A message without overwriteAllowed only hides progress.
     */
    private inner class OverwriteCallback : WebServiceClient.ClientListener, WebServiceClient.MessageCallback {

        override fun onCommandResult(command: WebServiceClient.Command, data: ArrayList<HashMap<String, String>>, connectionState: WebServiceClient.ConnectionState, connectionError: String) {}

        override fun onMessage3(overwriteAllowed: Boolean, message: String, converterID: String) {
            if (activity == null) {
                return
            }

            (activity as? MainBaseActivity)?.dismissProgress()
            if (overwriteAllowed) {
                AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.overwrite)) { dialog, which -> addTitleToConverter(true) }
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

	/**
	 * These helpers take the fragment explicitly and read its current item only when a dialog
	 * answers, so each update targets the page shown at that moment.
	 */
	companion object {
        /**
         * Sends INVISIBLE_TO_FRIENDS only when the answer differs from the value shown when the
         * dialog opened.
         */
        private fun setInvisibleToFriends(oldValue: Boolean,
                                          fragment: ItemDetailsFragment,
                                          newValue: Boolean) {
            if (newValue != oldValue) {
                try {
                    val personalData = PersonalData()
                    personalData.invisibleToFriends = newValue
                    val fields = ArrayList<ItemColumn>()
                    fields.add(ItemColumn.INVISIBLE_TO_FRIENDS)
                    val movieIds = ArrayList<String>()
                    movieIds.add(fragment.currentItem!!.idOnServer)
                    SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
                } catch (ex: Exception) {
                    (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
                }
            }
        }

        /**
         * Sends EXCLUDE_FROM_ONLINE_COLLECTION only when the answer differs from the value shown
         * when the dialog opened.
         */
        private fun setExcludeFromOnline(oldValue: Boolean,
                                         fragment: ItemDetailsFragment,
                                         newValue: Boolean) {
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

        /**
         * Unlike applyLocation, null and empty differ here, so changing a null title to an empty
         * one sends an update.
         */
        private fun setPersonalTitle(oldTitle: String?,
                                     fragment: ItemDetailsFragment,
                                     newTitle: String?) {
            try {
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

        /**
         * Compares like setPersonalTitle: null and empty count as different, and any other
         * difference sends PERSONAL_SORT_TITLE.
         */
        private fun setPersonalSortTitle(oldSortTitle: String?,
                                         fragment: ItemDetailsFragment,
                                         newSortTitle: String?) {
            try {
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

        /**
         * Clears both loan columns for currentItemId2. The dialog is dismissed even when starting
         * the update throws.
         */
        private fun clearLentState(fragment: ItemDetailsFragment,
                                   dialog: DialogInterface,
                                   which: Int) {
            try {
                val personalData = PersonalData()
                personalData.loan.clear()
                val fields = ArrayList<ItemColumn>()
                fields.add(ItemColumn.LENT_TO)
                fields.add(ItemColumn.LENT_DUE)
                val movieIds = ArrayList<String>()
                movieIds.add(fragment.currentItemId2)
                SyncManager.instance.startPersonalDataUpdate(SyncManager.SyncDataRequest(movieIds, personalData, fields))
            } catch (ex: Exception) {
                (fragment.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
            }

            dialog.dismiss()
        }

        /**
         * Marks isPlaying only when the prepared item's id equals the server id of the page on
         * screen.
         */
        private fun updateTitleMatch(fragment: ItemDetailsFragment,
                                     params: SyncManager.SyncItemRequest) {
            if (fragment.isUnusable) {
                return
            }
            val newTitleMatch = params.itemId
            val prevMatch = fragment.currentItem?.idOnServer ?: ""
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
                if (title == currTitle) {
                    val task = MovieDatabase.instance.isItemKnown(title ?: "")
                    task.hasError()
                    val itemExists = task.value
                    fragment.itemsDataSource = if (itemExists == true)
                        app.model.DataSource.DB
                    else
                        app.model.DataSource.SERVER

                    fragment.viewHelper?.rebuildMenu(fragment.currentItem,
                            fragment.itemsDataSource,
                            adapter.isCurrentItemEdited(),
                            adapter.isCurrentItemLoaded())
                    adapter.setCurrentDataSource(fragment.itemsDataSource)
                }
            }
        }

        private fun refreshDetails(fragment: ItemDetailsFragment) {
            if (fragment.isUnusable) {
                return
            }

            if (fragment.activity != null) {
                (fragment.pagerAdapter?.run {
                    fragment.viewHelper?.rebuildMenu(fragment.currentItem,
                            fragment.itemsDataSource,
                            this.isCurrentItemEdited(),
                            this.isCurrentItemLoaded())
                })
            }
        }
	}
}
