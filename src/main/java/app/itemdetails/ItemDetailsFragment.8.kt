package app.itemdetails

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox

import app.details.ChangedFieldsCodec

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.ItemDetailsViewPager
import app.model.BaseCollectionItem
import app.model.CollectionItemType
import app.model.Disc
import app.model.ItemColumn
import app.model.ItemGroup
import app.model.ItemsSource
import app.model.MovieItem
import app.model.PersonalData
import app.model.TvSeries
import app.model.WmcPlayer

import app.common.StringChecks
import app.core.AppSettings
import app.contribute.AddMissingDataListFragment
import app.util.BaseFragment
import app.util.FragmentResult
import app.util.FragmentRouter
import app.pelvoria.PelvoRiaFragment
import app.categories.CategoriesEditorFragment
import app.details.PersonalDataEditorFragment
import app.groups.GroupConfigManager
import app.api.WebServiceClient
import api.request.SyncManager
import social.SocialShare

class ItemDetailsFragment(

) : BaseFragment(), FragmentResult.Provider, SyncManager.Listener, ItemMenuManager.MenuListener {
    companion object

    private var wasSwiped = false
    private var currentItemId: String? = null
    private var viewPager: ItemDetailsViewPager? = null
    private var pagerAdapter: ItemDetailsPagerAdapter? = null
    private var presenter: ItemMenuManager? = null
    private var itemData: WmcPlayer? = null
    private var dataLoaded = false
    private var backdropChanged = false
    private var itemDeleted = false
    private var itemWasAdded = false
    private var deleteDownloads = false
    private var itemToAdd: BaseCollectionItem? = null
    private var itemId: String = ""
    private var itemsDataSource: ItemsSource = ItemsSource.UNDEFINED

    enum class ItemAction {
        CHANGE_PERSONAL_DATA,
        CHANGE_WATCHED,
        CHANGE_LOAN_TO,
        CHANGE_LENT_RETURN,
        ADD_ITEM,
        DELETE_ITEM,
    }

    enum class DataSource {
        SingleItemFromArguments,
        RegularCollectionData,
        MovieCollectionsData,
        EpisodesData,
    }

    private fun requestPlayOptions() {
        // Needs both pager and adapter; either being null throws.
        val adapter = pagerAdapter!!
        val f = adapter.getItemAt(viewPager!!.currentItem)

        val webClientHandler =
            WebServiceClient(ClientHandler())
        val parameters =
            HashMap<String, String>()

        parameters["titleid"] = f!!.idOnServer
        parameters["devicetype"] =
            WebServiceClient.getDeviceTypeParam()
        // Connection type and screen size are sent only once data has loaded. The long side always
        // goes in "w" and the short side in "h".
        if (dataLoaded) {
            parameters["connection"] =
                WebServiceClient.getConnectionType(activity)
            parameters["w"] =
                java.lang.String.valueOf(MyMoviesApp.screenLongSide)
            parameters["h"] =
                java.lang.String.valueOf(MyMoviesApp.screenShortSide)
        }
        webClientHandler.start2(WebServiceClient.Command.CommandGetTitlePlayOptions, parameters)
    }

    private fun openExternalInfo() {
        val item = findCurrentItem()
        if (item != null) {
            var id = ""
            // Discs use their disc id. Movies and TV series use their IMDB external id when
            // present. Other types keep an empty id.
            when (item.itemType) {
                CollectionItemType.DISC -> id = (item as Disc).discId
                CollectionItemType.MOVIE -> {
                    val imdbId = (item as MovieItem).externalIds["IMDB"]
                    if (imdbId != null) {
                        id = imdbId
                    }
                }
                CollectionItemType.TV_SERIES -> {
                    val imdbId = (item as TvSeries).externalIds["IMDB"]
                    if (imdbId != null) {
                        id = imdbId
                    }
                }
                else -> {
                }
            }
            // A usable id opens the item's page, except a disc id that is a barcode
            if (StringChecks.isValidId(id) &&
                !(item.itemType == CollectionItemType.DISC && StringChecks.isBarcode(id))
            ) {
                openImdbPage(item)
            } else {
                searchOnline(item)
            }
        }
    }

    private fun refreshDetails() {
        val container = requireActivity().layoutInflater.inflate(R.layout.dialog_item_details_configure, null)
        val btnFields = container.findViewById<Button>(R.id.fields_order)
        val btnSections = container.findViewById<Button>(R.id.sections_order)
        val  builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.configure)
        builder.setView(container)
        builder.setNegativeButton(R.string.cancel, ::onDialogDismissed)

        // The dialog is created before the listeners are set so each button can dismiss it after
        // running its toggle.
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

    private fun showGroupWarning(itemToAdd: BaseCollectionItem, group: ItemGroup) {
        val view = (requireContext().getSystemService("layout_inflater") as LayoutInflater)
            .inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val checkBox = view.findViewById<CheckBox>(R.id.dont_show_again_checkbox)
        AlertDialog.Builder(context).setView(view).setTitle(R.string.details_group)
            .setMessage(getString(R.string.add_to_group_warning, GroupConfigManager.getGroupName(context, group)))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (checkBox.isChecked) {
                    AppSettings.getInstance().getPreferences().edit().putBoolean("ShowGroupWarning", false).apply()
                }
                addItem(itemToAdd)
            }.setCancelable(false).show()
    }

    private fun handleCategoriesEditorResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.isReturnedFrom(FragmentRouter.Screen.CATEGORIES_EDITOR)) {
            // The result is asserted non-null once the editor is known to have returned.
            val bundle = activity.takeResult()!!
            // A cancelled editor sends no update.
            if (bundle.getBoolean(CategoriesEditorFragment.Extra.Cancelled.name, false)) {
                return
            }
            try {
                @Suppress("UNCHECKED_CAST")
                val categories =
                    bundle.getSerializable(CategoriesEditorFragment.Extra.ResultCategories.name) as ArrayList<String>?
                val data = PersonalData()
                val list = data.categories
                // A missing category list throws here and is shown as an error by the catch below.
                list.addAll(categories!!)
                val columns = ArrayList<ItemColumn>()
                columns.add(ItemColumn.CATEGORIES)
                val ids = ArrayList<String>()
                ids.add(findCurrentItemId())
                SyncManager.updateFields(SyncManager.FieldsUpdateParams(ids, data, columns))
            } catch (e: Exception) {
                activity.showError(e.message)
            }
        }
    }

    private fun handleItemDetailsResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.isReturnedFrom(FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS)) {
            val bundle = activity.takeResult()
            // These keys match those written by getResult, so a returning details screen triggers
            // a reload after a delete, an add or a backdrop change.
            if (bundle != null && (bundle.getBoolean("ItemDeleted", false) || bundle.getBoolean("ItemWasAdded", false)
                        || bundle.containsKey("ReloadBackdrop"))
            ) {
                pagerAdapter?.reload()
            }
        }
    }

    private fun openPersonalDataEditor(item: BaseCollectionItem) {
        // The item itself is kept in itemToAdd. The editor only receives its type and the adding
        // mode.
        itemToAdd = item
        val bundle = Bundle()
        bundle.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        bundle.putSerializable("CollectionItemTypes", arrayListOf(item.itemType))
        val activity = activity as? MainBaseActivity
        activity?.openScreen(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, bundle)
    }

    private fun handleAddMissingDataResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.isReturnedFrom(FragmentRouter.Screen.ADD_MISSING_DATA_LIST)) {
            val bundle = activity.takeResult()
            if (bundle != null && bundle.containsKey(AddMissingDataListFragment.Extra.IsNeedToUpdateItem.name)) {
                pagerAdapter?.reload()
            }
        }
    }

    private fun addItemWithChanges(
        item: BaseCollectionItem,
        changes: HashMap<ChangedFieldsCodec.Field, ChangedFieldsCodec.Value>
    ) {
        // The decoded changes are merged into the item's own personal data before it is added.
        val data = ChangedFieldsCodec.toPersonalData(changes)
        item.personalData.merge(data)
        addItem(item)
    }

    private fun handlePelvoRiaResult() {
        val activity = activity as? MainBaseActivity
        if (activity != null && activity.isReturnedFrom(FragmentRouter.Screen.COVER_VIEWER)) {
            val bundle = activity.takeResult()
            if (bundle != null) {
                val id = bundle.getString(PelvoRiaFragment.Extra.CurrentItemId.name)
                if (viewPager != null) {
                    val adapter = pagerAdapter
                    if (adapter != null) {
                        if (adapter.count > 0) {
                            // A non-null id is required once the adapter has pages; a missing id
                            // throws here.
                            val position = adapter.positionOf(id!!)
                            // Only a position above 0 moves the pager, so a result of 0 or below
                            // leaves the current page in place.
                            if (position > 0) {
                                viewPager!!.currentItem = position
                            }
                        }
                    }
                }
            }
        }
    }

    private fun playDownloadedFiles(): Boolean {
        val adapter = pagerAdapter!!
        val pos = viewPager!!.currentItem
        val currentItem = adapter.getItemAt(pos)!!

        val numOfFiles = currentItem.downloadedFiles.size

        // Returns true when a picker is shown for two or more files, and true for exactly one file
        // without any dialog. No files gives false.
        return if (numOfFiles > 1) {

            val names = Array<CharSequence>(numOfFiles) { "" }
            for (i in 0 until numOfFiles) {
                val s: String = currentItem.downloadedFiles[i]
                val start = s.indexOf('(')
                val end = s.indexOf(')')
                // Each file name shows as the text between its first '(' and first ')', so "Movie
                // (Part 1).mkv" is listed as "Part 1".
                names[i] = s.substring(start + 1, end)
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.play_downloaded)
            builder.setItems(names, ::onCancelClicked)
            builder.create().show()
            true
        } else {
            currentItem.downloadedFiles.size == 1
        }
    }

    override fun onItemsChanged(result: SyncManager.ChangeResult, params: SyncManager.ChangeParams) {
        // Ignored once the fragment is gone. Handling is posted to the UI thread, so this callback
        // may arrive on any thread.
        if (isDestroyedOrDetached()) {
            return
        }
        val activity: Activity? = activity
        // With no activity attached, the change is dropped.
        activity?.runOnUiThread { handleItemsChanged(params) }
    }

    fun toggleFirstSection() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        // Swiping is disabled while the current page is in the loaded state and re-enabled on
        // leaving it, so the pager cannot change pages mid-state.
        if (adapter.isCurrentItemLoaded) {
            pager.setTouchEnabled(true)
            adapter.pauseCurrentItem()
        }
        else {
            pager.setTouchEnabled(false)
            adapter.resumeCurrentItem()
        }

        // The menu is rebuilt after the toggle so it reflects the new loaded and edited flags.
        val currentItem = adapter.getItemAt(pager.currentItem)
        presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited, adapter.isCurrentItemLoaded)
    }

    fun toggleSecondSection() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        // The same pattern as toggleFirstSection, keyed on the edited state. Touch is off only
        // while editing.
        if (adapter.isCurrentItemEdited) {
            pager.setTouchEnabled(true)
            adapter.stopCurrentItem()
        }
        else {
            pager.setTouchEnabled(false)
            adapter.reloadCurrentView()
        }

        val currentItem = adapter.getItemAt(pager.currentItem)
        presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited, adapter.isCurrentItemLoaded)
    }

    fun refreshCurrentItem() {
        val adapter = pagerAdapter ?: return
        val pager = viewPager ?: return

        val currentItem = adapter.getItemAt(pager.currentItem)
        if (currentItem != null) {
            presenter!!.rebuildMenu(currentItem, itemsDataSource, adapter.isCurrentItemEdited, adapter.isCurrentItemLoaded)
        }
    }

    override fun onRefreshRequested() {
        // Collection options are restored before the toggle rebuilds the menu from them.
        restoreCollectionOptions()
        toggleFirstSection()
    }

    fun updateDownloadsAvailability() {
        val adapter = pagerAdapter!!
        if (adapter.isCurrentItemEdited) {
            val fields = adapter.getFieldTypesAt(viewPager!!.currentItem)!!
            // Done is enabled only when the current page has at least one field type.
            presenter!!.setSectionsDoneEnabled(fields.size > 0)
        }
    }

    override fun shareOnFacebook() {
        val pager = viewPager
        val adapter: ItemDetailsPagerAdapter? = pagerAdapter
        if (adapter != null) {
            // Without a pager the first page is shared.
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

    fun hasItemWithId(id: String?): Boolean {
        val activity = activity
        var found = false
        // False when detached or when there is no pager or adapter. With an adapter present the id
        // must be non-null.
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

    fun hasItemWithTitleId(id: String?): Boolean {
        val activity = activity
        var found = false
        // Same rules as hasItemWithId, matched on title id instead.
        if (activity == null) {
            return false
        }
        if (viewPager != null) {
            val adapter = pagerAdapter
            if (adapter != null) {
                if (adapter.indexOfTitleId(id!!) >= 0) {
                    found = true
                }
            }
        }
        return found
    }

    override fun shareOnTwitter() {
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
        handlePersonalDataEditorResult()
        handleEditTextResult()
        handleAddMissingDataResult()
        handleLoanEditorResult()
        handleWatchedEditorResult()
        handleFieldsOrderResult()
        handleSectionsOrderResult()
        handleCategoriesEditorResult()
        handleLinksEditorResult()
        handleGroupEditorResult()
        handlePersonalizationResult()
        handleLocationEditorResult()
        handlePelvoRiaResult()
        handleRatingEditorResult()
        handleTrailerResult()
        handleItemDetailsResult()
    }

    override fun onItemsUpdated(result: SyncManager.UpdateResult, params: SyncManager.UpdateParams) {
        // Same guard and UI-thread hop as onItemsChanged.
        if (isDestroyedOrDetached()) {
            return
        }
        val activity: Activity? = activity
        activity?.runOnUiThread { handleItemsUpdated(result, params) }
    }

    override fun onLoanClicked() {
        val item = findCurrentItem()
        if (item != null) {
            // A lent item offers the return action. Otherwise it offers lending.
            if (item.personalData.loan.isLent) {
                startAction(ItemAction.CHANGE_LENT_RETURN, null)
            } else {
                startAction(ItemAction.CHANGE_LOAN_TO, null)
            }
        }
    }

    override fun getResult(): Bundle {
        val bundle = Bundle()
        // The key is only added when the backdrop changed, and the receiving side tests for the
        // key's presence, not its value.
        if (backdropChanged) {
            bundle.putBoolean("ReloadBackdrop", true)
        }
        // TextUtils.isEmpty covers both null and "", so either falls back to itemId.
        if (TextUtils.isEmpty(currentItemId)) {
            bundle.putString("CurrentItemId", itemId)
        } else {
            bundle.putString("CurrentItemId", currentItemId)
        }
        bundle.putBoolean("WasSwiped", wasSwiped)
        bundle.putBoolean("ItemDeleted", itemDeleted)
        bundle.putBoolean("ItemWasAdded", itemWasAdded)
        bundle.putBoolean("AlsoDeleteItemDownloads", deleteDownloads)
        return bundle
    }
}
