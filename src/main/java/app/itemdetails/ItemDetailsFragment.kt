package app.itemdetails

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import api.request.SyncManager
import app.api.CommandSender
import app.core.AppSettings
import app.database.MovieDatabase
import app.editor.loans.LoanInfoEditorFragment.LoanIField
import app.groups.GroupsFragment
import app.model.BaseCollectionItem
import app.model.BridgeDevice
import app.model.Country
import app.model.CoverInfo
import app.model.Disc
import app.model.ItemColumn
import app.model.Language
import app.model.MediaType
import app.model.MediaType2
import app.model.MovieItem
import app.model.OwnershipStatus
import app.model.PersonalData
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.model.WmcPlayer
import app.personaldata.PersonalDataFragment.EditTextType
import app.settings.PersonalizationSettingsFragment.PersonalizationType
import app.util.BaseFragment
import app.util.EditTextFragment
import app.util.FragmentRouter.Screen
import app.util.IncorrectDataReporter
import app.util.ShakeDetector
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import org.xbmc.android.remote.business.ControlManager

class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, ItemMenuManager.MenuListener {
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

	enum class PlayOption(private val stringResId: Int) {
		DIRECT(R.string.play_directly),
		DOWNLOADED(R.string.play_downloaded),
		TRAILER(R.string.play_trailer),
		ADD_REMOTE_PLAYER(R.string.add_player),
		/**
		 * This option shares its label with TRAILER.
		 */
		TRAILER_CLIPS(R.string.play_trailer)
	}

	private var addingToGroup = false
	private var dataChanged = false
	private var deleteDownloads = false
	private var pageIndex = 0
	private var currentItemId: String? = null
	private var viewPager: ItemDetailsViewPager? = null
	private var pagerAdapter: ItemDetailsPagerAdapter? = null
	private var presenter: ItemMenuManager? = null
	private var dialog: Dialog? = null
	private var itemData: WmcPlayer? = null
	private var duneDevice: BridgeDevice? = null
	private var lastItem: BridgeDevice? = null
	private var boxSetId: String? = null
	private var itemIds: ArrayList<String>? = null
	private var collectionAdapter: CommandSender? = null
	private var duneControlEnabled = false
	private var controlManager: ControlManager? = null
	private var backdropChanged = false
	private var boxSetChildren: ArrayList<HashMap<String, String>>? = null
	private var dataLoaded = false
	private var collectionModificationsForbidden = false
	private var isPlaying = false
	private var isTrailerOpen = false
	private var retryCount = 0
	private var isEditing = false
	private var allowShaking = false
	private var pendingItem: BaseCollectionItem? = null
	private val handler = Handler()

	private var currentItemId2 = ""
	private var mediaType = MediaType.UNDEFINED
	private var initialCollectionType = MediaType2.UNDEFINED
	private var itemCountry = Country.UNDEFINED
	private var itemLanguage = Language.UNDEFINED
	private var coverSide = CoverInfo.CoverSide.FRONT
	private val incorrectDataReporter = IncorrectDataReporter()
	private var dataSource = DataSource.SingleItemFromArguments

	private fun addItemToCollection(item: BaseCollectionItem) {
		// Episodes skip personalization and are saved straight away.
		if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
			saveItem(item)
		} else {
			// When the preference is unset, the item goes through group selection (GROUP_ONLY).
			when (PersonalizationType.fromValue(AppSettings.getInstance().preferences.getInt("PromptForPersonalizationType", PersonalizationType.GROUP_ONLY.value))) {
				PersonalizationType.PERSONAL_DATA -> {
					val data = item.people
					val defaultData = AppSettings.getInstance().buildDefaultCollectionItem(item.itemType)
					// The default personal data for this item type is copied in before saving.
					data.copyFrom(defaultData)
					saveItem(item)
				}
				PersonalizationType.GROUP_ONLY -> {
					pendingItem = item
					addingToGroup = true
					val bundle = Bundle()
					bundle.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, OwnershipStatus.UNDEFINED)
					(activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.GROUPS, bundle)
				}

				PersonalizationType.PERSONAL_EDITOR -> openPersonalDataEditor(item)
				else -> {}
			}
		}
	}

	private fun handleCustomDiscTitleResult() {
		val activity = activity as? MainBaseActivity
		if (activity != null && activity.hasPendingFragment(Screen.CUSTOM_DISC_TITLE)) {
			// The pending bundle is taken and dropped; nothing from it is applied here.
			activity.takePendingBundle()
		}
	}

	private fun saveItem(item: BaseCollectionItem) {
		// Discs take their release country, while other types take their settings country. Discs
		// carry no language, so it stays UNDEFINED.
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
		// The item is queued locally before the sync starts, and the sync request refers to it by
		// idOnServer.
		MovieDatabase.addItemsToQueue(arrayListOf(item), item.people, country, language)
		SyncManager.startAddingItems(SyncManager.SyncItemRequest(item.idOnServer))
	}

	private fun handleEditTextResult() {
		if (activity != null) {
			val activity = activity as MainBaseActivity
			if (activity.hasPendingFragment(Screen.EDIT_TEXT)) {
				// The pending bundle must exist once hasPendingFragment is true, or this throws.
				val bundle = (activity as? MainBaseActivity)?.takePendingBundle()!!
				val cancelled = bundle.getBoolean(EditTextFragment.ResultKey.Cancelled.name, false)
				// A cancelled edit leaves the data untouched.
				if (cancelled) {
					return
				}
				try {
					val type: EditTextType? = bundle.getSerializable(EditTextFragment.ResultKey.Tag.name) as EditTextType?
					val text = bundle.getString(EditTextFragment.ResultKey.ResultText.name)
					val data: PersonalData
					val categories: ArrayList<ItemColumn>
					val idsOnServer: ArrayList<String>
					// Only tags and notes produce an update; any other type is ignored.
					if (type === EditTextType.PERSONAL_TAGS) {
						data = PersonalData()
						data.setTags(text)
						categories = ArrayList()
						categories.add(ItemColumn.TAGS)
						idsOnServer = ArrayList()
						idsOnServer.add(currentItemId2)
						SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(idsOnServer, data, categories))
					} else if (type === EditTextType.PERSONAL_NOTES) {
						data = PersonalData()
						data.setNotes2(text)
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

	private fun showFriendsCollections(statusesInfo: ArrayList<HashMap<String, String>>) {
		val args = Bundle()
		args.putSerializable("STATUSES", statusesInfo)
		(activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.IN_FRIENDS_COLLECTIONS, args)
	}

	// add view in a row - first, center, last
	private fun addAlignedView(view: View, row: RelativeLayout) {
		// Position follows the current child count: the first view goes left, the second centre
		// and the third right. A fourth view gets no rule and would land at the default top-left,
		// which is why addViewToRow caps rows at three.
		val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		when (row.childCount) {
			// -1 is the value of RelativeLayout.TRUE, which turns the rule on.
			0 -> params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1)
			1 -> params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1)
			2 -> params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1)
		}
		view.setLayoutParams(params)
		row.addView(view)
	}

	private fun handleGroupResult() {
		val activity = activity as? MainBaseActivity
		if (activity != null && activity.hasPendingFragment(Screen.GROUPS)) {
			val bundle: Bundle? = activity.takePendingBundle()
			// With no result bundle there is nothing to apply.
			if (bundle == null) {
				return
			} else {
				val cancelled = bundle.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)
				if (cancelled) {
					return
				}
				try {
					// A missing or wrong-typed group throws here and is reported through the catch
					// below.
					val selectedGroup = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as OwnershipStatus
					val data: PersonalData
					val columns: ArrayList<ItemColumn>
					val values: ArrayList<String>
					// addingToGroup and pendingItem are set together in addItemToCollection's
					// GROUP_ONLY branch, so pendingItem must be non-null here.
					if (addingToGroup) {
						// Defaults are copied first so that the chosen group below overrides the
						// default group.
						pendingItem!!.people.copyFrom(AppSettings.getInstance().buildDefaultCollectionItem(pendingItem!!.itemType))
						pendingItem!!.people.setGroup(selectedGroup)
						// For groups other than owned ones, a warning is shown instead of saving,
						// unless the user turned off ShowGroupWarning (on by default).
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
						val result = MovieDatabase.resolveItem(getTitle())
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
						// An update is sent only when the group actually changed.
						if (selectedGroup !== addingItem.people.group) {
							data = PersonalData()
							data.setGroup(selectedGroup)
							columns = ArrayList()
							columns.add(ItemColumn.GROUP)
							values = ArrayList<String>()
							values.add(getTitle())
							SyncManager.startPersonalDataUpdate(SyncManager.SyncDataRequest(values, data, columns))
						}
					}
				} catch (ex: Exception) {
					(this.activity as? MainBaseActivity)?.showErrorMessage(ex.message)
				}
			}
		}
	}

	private fun showPlayDialog(item: BaseCollectionItem) {
		val inflater = requireActivity().layoutInflater
		val playDialogView = inflater.inflate(R.layout.play_dialog, null)
		val onDeviceSeparator = playDialogView.findViewById<View>(R.id.on_this_device_separator) as RelativeLayout
		val remoteSeparator = playDialogView.findViewById<View>(R.id.remote_separator) as RelativeLayout
		val onDeviceOptions = playDialogView.findViewById<View>(R.id.on_this_device_content) as RelativeLayout
		val remoteOptions = playDialogView.findViewById<View>(R.id.remote_content) as LinearLayout
		val listener = View.OnClickListener { view -> onItemActionClicked(this, item, view) }
		val options = buildPlayerOptions(item)
		// The order of adding sets the layout: downloaded goes left, direct centre and trailer
		// right, when all three are present.
		if (options.contains(PlayOption.DOWNLOADED)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_local, R.string.play_downloaded, listener), onDeviceOptions)
		}
		if (options.contains(PlayOption.DIRECT)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_local, R.string.play_directly, listener), onDeviceOptions)
		}
		if (options.contains(PlayOption.TRAILER)) {
			addAlignedView(createActionView(R.drawable.ic_menu_play_yt, R.string.play_trailer, listener), onDeviceOptions)
		}
		// The separator is hidden when no on-device option was added, so an empty section shows no
		// header.
		val existChildItems = onDeviceOptions.childCount > 0
		onDeviceSeparator.visibility = if (existChildItems) View.VISIBLE else View.GONE

		if (options.contains(PlayOption.ADD_REMOTE_PLAYER)) {
			remoteOptions.addView(createPlayerMenu(remoteOptions, listener))
		}
		remoteSeparator.visibility = if (remoteOptions.childCount > 0) View.VISIBLE else View.GONE

		// The dialog is built once and reused. Window features must be requested before content is
		// set, so this setup runs only on first creation. Later calls just swap in the new content
		// view.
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
		// Calling show again is skipped, so reopening while visible only replaces the content.
		if (!dialog!!.isShowing()) {
			dialog!!.show()
		}
	}

	private fun addViewToRow(view: View, row: RelativeLayout?, rowContainer: LinearLayout): RelativeLayout {
		var row = row
		if (row == null) {
			row = RelativeLayout(activity)
		}
		// A row holds at most three views. Once it is full it is added to the container and a
		// fresh row is started. The returned row is the one still being filled, and it is not yet
		// in the container, so the caller must add the last row itself.
		if (row.childCount > 2) {
			rowContainer.addView(row)
			row = RelativeLayout(activity)
		}
		addAlignedView(view, row)
		return row
	}

	private fun handleLoanInfoResult() {
		if (activity != null) {
			val activity = activity as MainBaseActivity
			if (activity.hasPendingFragment(Screen.LOAN_INFO_EDITOR)) {
				val bundle = (activity as? MainBaseActivity)?.takePendingBundle()!!
				val cancelled = bundle.getBoolean(LoanIField.Cancelled.name, false)
				if (cancelled) {
					return
				}
				try {
					// The default due date is 14 days from now, used when the editor returned no
					// LentDue. For example, a loan made on the 1st is due on the 15th.
					val cal = GregorianCalendar()
					cal.add(Calendar.DAY_OF_MONTH, 14)
					val lentTo = bundle.getString(LoanIField.LentTo.name, "<person>")
					// The due date is in epoch milliseconds, matching Calendar.getTimeInMillis.
					val timeStamp = bundle.getLong(LoanIField.LentDue.name, cal.getTimeInMillis())
					val data = PersonalData()
					data.getLoan().setBorrower(lentTo)
					data.getLoan().setDueDate(timeStamp)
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

	companion object
}
