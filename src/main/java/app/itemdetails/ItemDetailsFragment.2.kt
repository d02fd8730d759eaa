package app.itemdetails

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.api.WebServiceClient
import app.core.DownloadManager
import app.database.MovieDatabase
import app.details.ChangedFieldsCodec
import app.model.BaseCollectionItem
import app.model.ItemColumn
import app.model.MediaType2
import app.model.PersonalData
import app.parental.PasscodeFragment
import app.typeeditor.TypeEditorFragment
import app.util.BaseFragment
import app.util.FragmentRouter
import app.util.ShakeDetector
import api.request.SyncManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import purchasedetails.PurchaseDetailsEditorFragment

class ItemDetailsFragment : BaseFragment(), ShakeDetector.OnShakeListener, SyncManager.SyncListener, MenuListener {
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var dialog: Dialog? = null
    private var backdropChanged = false
    private var pendingItem: BaseCollectionItem? = null
    /**
     * Stays empty until an item id is assigned, and every sync request built here uses this id.
     */
    private var currentItemId2: String = ""

    enum class ArgumentKey {
        ItemsDataSource,
        ItemIdListSource,
        ForbidCollectionModifications
    }

    /**
     * applyPasscodeResult maps a passcode tag back to a constant by name via valueOf, so renaming
     * a constant breaks tags that use the old name.
     */
    enum class ItemAction {
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM
    }

    enum class DataSourceType {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData
    }

    // Handles a tap on one of the play option rows, then closes the options dialog.
    private fun onItemActionClicked(item: BaseCollectionItem, view: View) {
        // Rows are told apart by their shown text compared against localized strings, so these
        // labels must stay distinct; any unmatched text falls through to onPlaybackSourceSelected
        // with the row's view tag.
        val textView = view.findViewById<View?>(R.id.text) as TextView
        val text = textView.getText().toString()
        if (text == getString(R.string.play_downloaded)) {
            val isEmpty = item.manuallyAddedFiles.isEmpty()
            var firstPath = ""
            // Only the first manually added file is passed on; with an empty list the downloaded
            // files are played instead.
            if (!isEmpty) firstPath = item.manuallyAddedFiles.get(0)
            if (!isEmpty) downloadDiscCovers(item, firstPath) else this.playDownloadedFiles()
        } else if (text == getString(R.string.play_directly)) {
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
        // This runs after every branch, including the fallback, so the options dialog must be set
        // before any row can be tapped, or the `!!` throws.
        dialog!!.dismiss()
    }

    private fun confirmDelete() {
        // Episodes are removed through a selection sync by server id instead of deleteCurrentItem,
        // and no downloads question is asked.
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

                    // The outer dialog closes right after the nested download question is shown;
                    // the nested dialog stays open and performs the delete itself.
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

    private fun addTitleToConverter(forceDisableAutoRecord: Boolean) {
        val activity = activity as? MainBaseActivity
        if (activity != null) {
            activity.showWaitMessage()
        }
        // Acts on the item at the pager's current position, so both pager and adapter must be set.
        val item: BaseCollectionItem? = pagerAdapter!!.getItemAt(viewPager!!.currentItem)

        // The same callback instance is given to the client and to the request.
        val overwriteCallback = OverwriteCallback()
        val webServiceClient = WebServiceClient(overwriteCallback)
        webServiceClient.requestMessage(
            item!!.idOnServer,
            WebServiceClient.Command.CommandAddTitleToConverter,
            forceDisableAutoRecord,
            overwriteCallback
        )
    }

    private fun applyPasscodeResult() {
        val activity = activity as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            // takePendingBundle is only called after hasPendingFragment confirms a result is
            // waiting, so the bundle is asserted non-null.
            val bundle = activity.takePendingBundle()!!
            val success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
            if (success) {
                try {
                    // A null tag or one that names no ItemAction throws here; the catch below
                    // turns either into an error message.
                    val tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name, null)!!
                    val data = bundle.getSerializable(PasscodeFragment.ResultKey.Data.name)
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

    private fun applyPersonalDataEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PERSONAL_DATA_EDITOR)) {
            val bundle = (getActivity() as MainBaseActivity).takePendingBundle()
            if (bundle != null) {
                val changedFieldsString = bundle.getString("ChangedFieldsString")
                if (changedFieldsString != null) {
                    val changedFields =
                        ChangedFieldsCodec.parseChangedFields(changedFieldsString)
                    // pendingItem must already be set whenever a personal data editor result is
                    // pending.
                    this.addItemWithFields(pendingItem!!, changedFields)
                }
            }
        }
    }

    private fun applyTypeEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.MOVIE_AND_SERIES_TYPE_EDITOR)) {
            val bundle = (getActivity() as? MainBaseActivity)?.takePendingBundle()!!
            // A cancelled edit still consumes the pending bundle, so it cannot be applied later.
            if (bundle.getBoolean(TypeEditorFragment.Result.Cancelled.name, false)) return

            try {
                val type = bundle.getString(TypeEditorFragment.Result.Type.name)

                val data = PersonalData()
                data.setType(type)

                val columns: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
                // Only the type column is listed, so the update is limited to the type taken from
                // the fresh PersonalData.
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

    private fun applyPurchaseEdit() {
        if (getActivity() == null) return
        val activity = getActivity() as MainBaseActivity
        if (activity.hasPendingFragment(FragmentRouter.Screen.PURCHASE_DETAILS_EDITOR)) {
            val bundle = (getActivity() as? MainBaseActivity)?.takePendingBundle()!!
            if (bundle.getBoolean(TypeEditorFragment.Result.Cancelled.name, false)) return

            try {
                // A missing or differently typed value fails this cast; the catch reports it as an
                // error message.
                val data = bundle.getSerializable(PurchaseDetailsEditorFragment.ResultKey.PersonalData.name) as PersonalData
                val columns: ArrayList<ItemColumn> = ArrayList<ItemColumn>()
                // Eight columns in all: four purchase fields, three value fields and condition.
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

    private fun handleBackdropResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SELECT_BACKDROP)) {
                // The bundle is taken only to clear the pending result; its contents are not read.
                it.takePendingBundle()
                pagerAdapter?.refreshCurrentItem()
                // Records that the backdrop changed on this screen.
                backdropChanged = true
            }
        }
    }

    private fun handlePosterResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SELECT_POSTER)) {
                it.takePendingBundle()
                pagerAdapter?.refreshCurrentItem()
            }
        }
    }

    private fun handleSeasonsResult() {
        val activity = activity as? MainBaseActivity
        activity?.let {
            if (it.hasPendingFragment(FragmentRouter.Screen.SEASONS_AND_EPISODES_LIST)) {
                // Consumes the pending result so it is not handled again.
                it.takePendingBundle()
            }
        }
    }

    // Plays the only stored path directly, or lets the user pick one when there are several.
    private fun reloadItems() {
        val currentItem: BaseCollectionItem = pagerAdapter!!.getItemAt(viewPager!!.currentItem)!!
        val database = MovieDatabase
        val items: ArrayList<HashMap<String, String>> = database.getDiscItemPaths(currentItem.idOnServer)!!
        // With more than one path the progress is dismissed so the choice dialog can be used.
        if (items.size > 1) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                activity.dismissProgress()
            }

            val names = ArrayList<String?>()
            for (item in items) {
                // A path entry without a "name" key adds a null option.
                names.add(item["name"])
            }
            val options: Array<String?> = names.toTypedArray()

            // Index 0 starts checked, but playback only begins when a row is tapped, which shows
            // the wait message again.
            AlertDialog.Builder(getActivity()).setTitle(R.string.select_play_option).setSingleChoiceItems(options, 0) { dialog: DialogInterface?, which: Int ->
                val activity = getActivity() as? MainBaseActivity
                if (activity != null) {
                    activity.showWaitMessage()
                }
                playItemByType(items.get(which))
                dialog!!.cancel()
            }.create().show()
        } else {
            // With exactly one path it plays straight away; an empty list makes get(0) throw.
            playItemByType(items.get(0))
        }
    }

    companion object
}
