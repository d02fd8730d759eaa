package app.itemdetails

import android.os.Bundle
import android.text.TextUtils
import api.request.SyncManager
import api.request.SyncManager.SyncDataRequest
import api.request.SyncManager.SyncListener
import app.categories.CategoriesEditorFragment
import app.customization.DetailsCustomization.DetailsField
import app.groups.GroupsFragment
import app.itemdetails.DetailsMenu.MenuListener
import app.model.BridgeDevice
import app.model.ItemColumn
import app.model.MediaType2
import app.model.PersonalData
import app.model.WatchedEvent
import app.numberpicker.NumberPickerDialog
import app.rating.RateUsManager
import app.typeeditor.TypeEditorFragment
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.EditTextFragment
import app.util.FragmentRouter
import app.util.ShakeDetector
import app.calrolia.CalroLiaEditorFragment
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import purchasedetails.PurchaseDetailsEditorFragment

/**
 * Details screen for one item. It turns user edits into personal data sync requests and reacts to
 * shakes, sync events and menu actions.
 */
class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncListener, MenuListener {

  private var detailsPanel: DetailsPanel? = null
  private var detailsMenu: DetailsMenu? = null
  private var duneDevice: BridgeDevice? = null
  private var currentText: String = ""
  private var mediaType: MediaType2 = MediaType2.UNDEFINED

  /**
   * Opens the editor or dialog for one details field. Every handled field reads currentItem with
   * !!, so an item must be loaded first. Fields not listed here do nothing.
   */
  private fun handleEditAction(action: DetailsField?) {
    when (action) {
      DetailsField.CATEGORIES -> {
        val bundle = Bundle()
        bundle.putSerializable(CategoriesEditorFragment.ArgumentKey.Categories.name, currentItem!!.people.categories)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.CATEGORIES_EDITOR, bundle) ?: return
      }

      DetailsField.TYPE -> {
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
        // The value is captured before the dialog opens so the callback compares against what the
        // user started from.
        val personalTitle = currentItem!!.people.title
        DialogHelper.showTextEditDialog(
          context,
          getString(R.string.personal_title),
          personalTitle,
          currentItem!!.originalTitle
        ) { text: String? -> setPersonalTitle(personalTitle, this@ItemDetailsFragment, text) }
      }

      DetailsField.CONDITION -> {
        // Captured before the dialog so applyCondition can skip unchanged input.
        val oldCondition = currentItem!!.people.condition
        DialogHelper.showConditionDialog(
          context, oldCondition
        ) { condition: String? ->
          applyCondition(oldCondition, this@ItemDetailsFragment, condition)
        }
      }

      DetailsField.LOCATION -> {
        val oldLocation = currentItem!!.people.location
        DialogHelper.showTextEditDialog(
          context, getString(R.string.location), oldLocation, null
        ) { location: String? -> applyLocation(oldLocation, this@ItemDetailsFragment, location) }
      }

      DetailsField.RATING -> {
        // Captured before the dialog so applyPersonalRating can skip unchanged input.
        val oldPersonalRating = currentItem!!.people.rating
        DialogHelper.showRatingDialog(
          activity, requireActivity().getString(R.string.personal_rating), oldPersonalRating
        ) { newPersonalRating -> applyPersonalRating(oldPersonalRating, this@ItemDetailsFragment, newPersonalRating) }
      }

      DetailsField.COLLECTION_NUMBER -> {
        val collectionNumber = currentItem!!.people.collectionNumber
        // -1 means that no collection number is set
        val initialValue = if (collectionNumber == -1) {
          NumberPickerDialog.Value(NumberPickerDialog.State.NOT_SET, -1)
        } else {
          NumberPickerDialog.Value(NumberPickerDialog.State.SET, collectionNumber)
        }
        DialogHelper.showCollectionNumberDialog(
          activity,
          true,
          initialValue,
          false
        ) { value: Int? ->
          val v = value ?: -1
          setCollectionNumber(collectionNumber, v, this@ItemDetailsFragment)
        }
      }

      DetailsField.GROUP -> {
        val bundle = Bundle()
        bundle.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, currentItem!!.people.group)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.GROUPS, bundle) ?: return
      }

      DetailsField.LENT_INFO -> {
        // A lent item offers the returned dialog. Otherwise the loan editor opens.
        if (currentItem!!.people.lentInfo.isLent()) {
          showLentReturnedDialog()
        } else {
          openLoanInfoEditor()
        }
      }

      // Both fields open the same editor, which receives the whole personal data object.
      DetailsField.PURCHASE_DETAILS, DetailsField.PURCHASE_PRICE -> {
        val args = Bundle()
        args.putSerializable(PurchaseDetailsEditorFragment.ArgumentKey.PersonalData.name, currentItem!!.people)
        (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PURCHASE_DETAILS_EDITOR, args) ?: return
      }

      DetailsField.INVISIBLE_TO_FRIENDS -> {
        val isInvisibleToFriends = currentItem!!.people.isInvisibleToFriends
        DialogHelper.showSingleChoiceDialog(
          activity,
          arrayOf(getString(R.string.yes), getString(R.string.no)),
          isInvisibleToFriends, false,
          getString(R.string.details_invisible_to_friends),
          { value: Boolean -> setInvisibleToFriends(isInvisibleToFriends, this@ItemDetailsFragment, value) },
          null
        )
      }

      DetailsField.EXCLUDE_ONLINE -> {
        val excludeOnline = currentItem!!.people.isExcludeOnline
        DialogHelper.showSingleChoiceDialog(
          activity,
          arrayOf(getString(R.string.yes), getString(R.string.no)),
          excludeOnline, false,
          getString(R.string.details_exclude_online_collection),
          { value: Boolean -> setExcludeFromOnline(excludeOnline, this@ItemDetailsFragment, value) },
          null
        )
      }

      DetailsField.SORT_TITLE -> {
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
   * Acts only when the activity holds a pending result from the watched events editor. A cancelled
   * result leaves the item unchanged.
   */
  private fun applyCalroLiaResult() {
    if (activity == null) return

    if ((activity as MainBaseActivity).hasPendingFragment(FragmentRouter.Screen.WATCHED_EVENTS_EDITOR)) {
      val data = (activity as MainBaseActivity).takePendingBundle()
      if (data != null) {
        if (data.getBoolean(CalroLiaEditorFragment.ResultKey.Cancelled.name, false)) return

        // Any failure, including a missing result list hitting !!, is shown as an error message
        // instead of being thrown.
        try {
          val newCalroLia = data.getSerializable(CalroLiaEditorFragment.ResultKey.ResultCalroLia.name) as ArrayList<WatchedEvent?>?
          val updateData = PersonalData()
          updateData.items.addAll(newCalroLia!!)
          // Only the location column is marked as changed, so the request names just that field.
          val changedFields: ArrayList<ItemColumn> = ArrayList()
          // Only the watched events column is marked as changed, so the request names just that
          // field of updateData.
          changedFields.add(ItemColumn.WATCHED_EVENTS)

          val itemIds: ArrayList<String> = ArrayList()
          itemIds.add(title)
          SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))

          RateUsManager.showRateUsIfNeeded(activity as MainBaseActivity)
        } catch (e: Exception) {
          (activity as? MainBaseActivity)?.showErrorMessage(e.message)
        }
      }
    }
  }

  /**
   * Sends nothing when the rating did not change.
   */
  private fun applyPersonalRating(oldPersonalRating: Int, fragment: ItemDetailsFragment, newPersonalRating: Int) {
    if (newPersonalRating != oldPersonalRating) {
      try {
        val updateData = PersonalData()
        // A zero from the dialog is sent as -1 and other values pass through. For example, 0 is
        // sent as -1 and 7 is sent as 7.
        updateData.rating = if (newPersonalRating == 0) -1 else newPersonalRating
        val changedFields: ArrayList<ItemColumn> = ArrayList()
        changedFields.add(ItemColumn.PERSONAL_RATING)
        val itemIds: ArrayList<String> = ArrayList()
        itemIds.add(fragment.currentItem!!.idOnServer)

        SyncManager.startPersonalDataUpdate(SyncDataRequest(itemIds, updateData, changedFields))

        if (newPersonalRating >= RateUsManager.getProDays()) {
          RateUsManager.showRateUsIfNeeded(fragment.activity as MainBaseActivity)
        }
      } catch (e: Exception) {
        (fragment.activity as? MainBaseActivity)?.showErrorMessage(e.message)
      }
    }
  }

  private fun applyLocation(oldLocation: String?, fragment: ItemDetailsFragment, newLocation: String?) {
    try {
      // Null and "" both count as empty, so going from null to "" sends no update. A change from
      // "Shelf" to "" is still sent.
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

  private fun applyCondition(oldCondition: String?, fragment: ItemDetailsFragment, newCondition: String?) {
    try {
      // Null and "" both count as empty, so clearing an already empty condition sends no request.
      if (TextUtils.isEmpty(oldCondition) &&
        TextUtils.isEmpty(newCondition)
      ) return
      if (newCondition != oldCondition) {
        val updateData = PersonalData()
        updateData.condition = newCondition
        // Only the condition column is marked as changed.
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
   * Kinds of change that can be made to an item.
   */
  enum class ItemAction {
    CHANGE_PERSONAL_DATA,
    CHANGE_WATCHED,
    CHANGE_LOAN_TO,
    CHANGE_LENT_RETURN,
    ADD_ITEM,
    DELETE_ITEM
  }

  /**
   * Where the shown item or items come from.
   */
  enum class DataSource {
    SingleItemFromArguments,
    RegularCollectionData,
    MovieCollectionsData,
    EpisodesData
  }

  /**
   * Playback choices, each labelled by a string resource.
   */
  enum class PlayOption(private val stringResId: Int) {

    DIRECT(R.string.play_directly),
    DOWNLOADED(R.string.play_downloaded),
    TRAILER(R.string.play_trailer),
    ADD_REMOTE_PLAYER(R.string.add_player),
    /**
     * Uses the same label as TRAILER.
     */
    TRAILER_CLIPS(R.string.play_trailer);
  }

  companion object

}
