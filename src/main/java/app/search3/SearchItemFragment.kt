/*
 * Lets the user search the server for disc titles, movies or TV series and queue the chosen
 * results for adding to the local collection. The query field lives in a toolbar action view
 * rebuilt in onPrepareOptionsMenu. runSearch builds one ApiRequest per item type and starts a
 * SearchResultsTask that holds the fragment weakly. onSearchResultsReady then shows the results,
 * retries a disc search without its country filter, or reports that nothing was found. Selected
 * results pass through collectSelectedItems, an optional duplicate dialog and
 * addWithPersonalization, which either applies stored personal data or opens the groups or
 * personal-data editor screen. Those screens return through the activity's pending bundle, read in
 * onResume, and cachedAddItemsData holds the batch across that round trip.
 */
package app.search3

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.xml.GenericApiResponseParser
import app.core.BarcodeUtils
import app.core.LocalizedStrings
import app.core.AppSettings as SettingsManager
import app.core.SupportUrls
import app.database.MovieDatabase
import app.details.ChangedFieldsCodec
import app.details.PersonalDataEditorFragment
import app.groups.GroupConfigManager
import app.groups.GroupsFragment
import app.imagepick.ImdbLookup
import app.itemdetails.ItemDetailsFragment
import app.model.BaseCollectionItem
import app.model.Country
import app.model.DataSource
import app.model.Disc
import app.model.MediaFormat as DiscType
import app.model.OwnershipStatus as Group
import app.model.MediaType2
import app.model.MovieItem
import app.model.PersonalData
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.model.VideoFormat
import app.settings.PersonalizationSettingsFragment.PersonalizationType
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.FragmentRouter.Screen
import app.util.PopupMenuView
import app.util.ThemeUtils
import app.util.Validator
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.collection.additem.search.SearchItemListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton
import dk.alvelor.mymoviesforandroidcore.ui.common.TabsSwitcherView
import java.io.Serializable
import java.lang.ref.WeakReference

/**
 * Acts as sync listener, back-step validator and results-adapter listener at once. Most view
 * fields are nullable and are filled in bindViews, and the query views in onPrepareOptionsMenu.
 * Methods that use !! therefore assume onCreateView and the first menu pass have already run.
 */
class SearchItemFragment : BaseFragment(), SyncManager.SyncListener, Validator,
    SearchResultsAdapter.Listener {
    /**
     * One batch of items being added, with the type label and the personal-data changes applied to
     * all of them. It is Serializable so onSaveInstanceState can keep it while the groups or
     * editor screen is open.
     */
    class AddingItemsParams : Serializable {
        val items = ArrayList<BaseCollectionItem>()

        /**
         * Taken from the first item only, so a mixed batch is handled as the first item's type. An
         * empty list gives UNDEFINED.
         */
        val itemsType: MediaType2
            get() = if (items.size == 0) MediaType2.UNDEFINED else items[0].itemType
        /**
         * Movie or series type label read from the type row's tag. addItemsToCollection copies it
         * into changes.type.
         */
        var label: String = ""
        /**
         * Filled through copyFrom with stored defaults, the group result or the editor result
         * before the items are queued.
         */
        val changes: PersonalData = PersonalData()
    }

    private var chooseCountryLayout: LinearLayout? = null
    private var chooseDiscTypeLayout: LinearLayout? = null
    private var chooseMovieTypeLayout: LinearLayout? = null
    private var chooseSerieTypeLayout: LinearLayout? = null
    /**
     * Set by runSearch. It is false only when a disc search was sent with a country filter, and
     * onSearchResultsReady uses it to decide whether an empty result is final or should trigger a
     * retry.
     */
    private var searchedWithoutFilter = false
    /**
     * True while the unfiltered retry runs: runSearch then leaves out the country, and
     * onSearchResultsReady asks before showing the retry's results. Each search started by the
     * user resets it to false.
     */
    private var secondSearchAttempt = false
    /**
     * The batch waiting while the groups or personal-data editor screen is open.
     * handleGroupsResult and handlePersonalDataEditorResult read it back, and it is saved with the
     * instance state.
     */
    private var cachedAddItemsData: AddingItemsParams? = null
    /**
     * Selection states captured in onPause. showSearchResults merges them into the next adapter
     * and then sets this to null, so they are applied once.
     */
    private var savedSearchResults: HashMap<String, SearchResultsAdapter.ItemState>? = null
    /**
     * These four result views and the settings container have public getters but are assigned only
     * in bindViews.
     */
    var loadingBar: ProgressBar? = null
        private set
    var emptyPlaceholder: TextView? = null
        private set
    var searchResultList: RecyclerView? = null
        private set
    var searchResultContainer: RelativeLayout? = null
        private set
    var searchSettingsContainer: RelativeLayout? = null
        private set
    /**
     * Non-null while a search is in flight. runSearch returns early while it is set, so at most
     * one search runs at a time. It is changed from outside only through setSearchTask.
     */
    internal var currentSearchTask: SearchResultsTask? = null
    /**
     * Saved in the instance state, so the intro popup appears at most once for this fragment even
     * across recreation.
     */
    private var introduceHelpShown = false
    private var itemTypeTabs: TabsSwitcherView? = null
    private var notSelectionPanel: LinearLayout? = null
    private var selectionPanel: LinearLayout? = null
    private var uncheckAllButton: Button? = null
    private var addButton: Button? = null
    private var personalizationButton: ImageView? = null
    private var createTitleButton: Button? = null
    private var reportMissingButton: Button? = null
    private var searchEditText: EditTextWithClearButton? = null
    private var searchButton: Button? = null
    private var discTypesMenu: PopupMenuView? = null
    private var movieTypesMenu: PopupMenuView? = null
    private var serieTypesMenu: PopupMenuView? = null
    private var customMovieTypeEdit: EditTextWithClearButton? = null
    private var customSerieTypeEdit: EditTextWithClearButton? = null
    private var countryValueView: TextView? = null
    private var discTypeValueView: TextView? = null
    private var movieTypeValueView: TextView? = null
    private var serieTypeValueView: TextView? = null
    /**
     * Results of the last search. They are saved to the instance state and restored in onCreate,
     * and onResume shows them again whenever the list is non-empty.
     */
    val searchResults = ArrayList<BaseCollectionItem>()
    /**
     * The media type of the current tab. onCreate restores it by ordinal from search_tiem_type,
     * and the tab switcher and intro-popup dismissal write it back.
     */
    var itemType: MediaType2 = MediaType2.DISC
        private set
    /**
     * The last query sent by runSearch. It is saved in the instance state and put back into each
     * new edit field that searchActionView builds.
     */
    private var searchQuery: String = ""
    /**
     * Lets onPrepareOptionsMenu open the soft keyboard only on its first pass, when the intro
     * popup is turned off.
     */
    private var keyboardShown = true

    /**
     * Asks before adding items whose IMDb id is already known. counts maps sort title to the
     * number of selected items with that title. One item with a count of 1 gets a short yes/no
     * dialog. Any other case builds a numbered list; for example {A: 2, B: 1} shows "1. A (2)" and
     * "2. B (1)". Yes continues with addWithPersonalization, and No drops the batch with the
     * selection unchanged.
     */
    private fun showDuplicateWarning(params: AddingItemsParams, counts: HashMap<String, Int>) {
        if (params.items.size == 1 && counts.size == 1) {
            val alternativesCount = counts.entries.first().value
            if (alternativesCount == 1) {
                AlertDialog.Builder(context)
                        .setTitle(getString(R.string.adding_titles))
                        .setMessage(getString(R.string.imdb_AlreadyExists))
                        .setCancelable(false)
                        .setPositiveButton(
                                getString(R.string.yes)
                        ) { _: DialogInterface?, _: Int -> addWithPersonalization(params) }
                        .setNegativeButton(getString(R.string.no), null)
                        .create().show()
                return
            }
        }
        // The ScrollView wrapper keeps a long title list scrollable inside the dialog.
        val v = ScrollView(context)
        v.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val body = LinearLayout(context)
        body.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(
                resources
                        .getDimension(R.dimen.content_horizontal_huge_margin).toInt(),
                resources.getDimension(R.dimen.content_vertical_small_margin)
                        .toInt(),
                resources
                        .getDimension(R.dimen.content_horizontal_huge_margin).toInt(),
                resources.getDimension(R.dimen.content_vertical_small_margin)
                        .toInt()
        )
        val operationMessage = TextView(context)
        // The format receives the number of distinct titles, not the number of selected items. In
        // the {A: 2, B: 1} example it gets "2".
        operationMessage.text = String.format(
                getString(R.string.X_movies_are_already_in_collection_as_other_title) + ":",
                counts.size.toString()
        )
        operationMessage.setTextColor(resources.getColor(R.color.dialog_header_black))
        body.addView(operationMessage)
        // Numbering starts at 1 and follows the HashMap's iteration order, not the order of
        // selection.
        var number = 1
        for (alternative in counts.entries) {
            val titles = TextView(context)
            titles.text = "$number. ${alternative.key} (${alternative.value})"
            titles.setPadding(
                    0, resources
                    .getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0
            )
            titles.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            body.addView(titles)
            number++
        }
        val operationMessage2 = TextView(context)
        operationMessage2.text = getString(R.string.add_anyway)
        operationMessage2.setPadding(
                0, resources
                .getDimension(R.dimen.content_vertical_small_margin).toInt(), 0, 0
        )
        operationMessage2.setTextColor(resources.getColor(R.color.dialog_header_black))
        body.addView(operationMessage2)
        v.addView(body)
        // The dialog is not cancelable, so it closes only through Yes or No.
        AlertDialog.Builder(context)
                .setTitle(getString(R.string.adding_titles))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.yes)
                ) { _: DialogInterface?, _: Int -> addWithPersonalization(params) }
                .setNegativeButton(getString(R.string.no), null)
                .create().show()
    }

    /**
     * Gathers the selected rows into one AddingItemsParams. Along the way it counts, by sort
     * title, the selected items whose IMDb id is already known. It then routes to the duplicate
     * dialog or straight to personalization. Without an adapter it does nothing.
     */
    private fun collectSelectedItems() {
        if (searchResultList?.adapter == null) {
            return
        }
        val params = AddingItemsParams()
        // Only movies and series carry a label. It comes from the value view's tag, which holds
        // the stored type string even while the text shows "none".
        params.label = when (itemType) {
            MediaType2.MOVIE -> getLabelTag(movieTypeValueView)
            MediaType2.TV_SERIES -> getLabelTag(serieTypeValueView)
            else -> ""
        }
        val duplicates = HashMap<String, Int>()
        val adapter = searchResultList?.adapter as SearchResultsAdapter
        // The state map is locked here and in updateAddButton, clearSelection and
        // showSearchResults, so iteration does not overlap those updates.
        synchronized(adapter.itemStates) {
            val adapterForStates = searchResultList?.adapter as SearchResultsAdapter
            for (entry in adapterForStates.itemStates.entries) {
                if (entry.value.selected) {
                    val item = entry.value.item
                    // Movies and series read the id from their remotes map under "IMDB", while
                    // discs have their own field. A missing remote id becomes an empty string.
                    val imdbId = when (item.itemType) {
                        MediaType2.MOVIE -> (item as MovieItem).remotes["IMDB"] ?: ""
                        MediaType2.TV_SERIES -> (item as TvSeries).remotes["IMDB"] ?: ""
                        MediaType2.DISC -> (item as Disc).imdbId
                        else -> ""
                    }
                    // A non-disc item counts as a duplicate when its id is known. A disc counts
                    // only when its id is known and the database has no series disc for that id.
                    val exists = MovieDatabase.isImdbIdKnown(imdbId) &&
                            (item.itemType != MediaType2.DISC || !MovieDatabase.hasSeriesDiscForImdb(imdbId))
                    if (exists) {
                        val title = item.sortTitle ?: ""
                        // Items with an empty or null sort title are never counted, so on their
                        // own they do not trigger the warning.
                        if (!TextUtils.isEmpty(title)) {
                            if (!duplicates.containsKey(title)) {
                                // For example, two selected items titled X end with duplicates[X]
                                // = 2.
                                duplicates[title] = 1
                            } else {
                                duplicates[title] = (duplicates[title] ?: 1) + 1
                            }
                        }
                    }
                    // Every selected item joins the batch whatever its duplicate status; the
                    // warning only asks for confirmation.
                    params.items.add(item)
                }
            }
        }
        // Any counted title, even one, sends the batch through the duplicate dialog first.
        if (duplicates.size > 0) {
            showDuplicateWarning(params, duplicates)
        } else {
            addWithPersonalization(params)
        }
    }

    /**
     * Confirms that the items will go into the named configured group. The dialog has only OK and
     * cannot be cancelled, so it always goes on to addItemsToCollection.
     */
    private fun showGroupWarning(params: AddingItemsParams, selectedGroup: Group) {
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.do_not_show_again_check_box_view_for_dialog, null)
        val checkBox = view.findViewById<View>(R.id.dont_show_again_checkbox) as CheckBox
        AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.details_group)
                .setMessage(
                        getString(
                                R.string.add_to_group_warning,
                                GroupConfigManager.getConfiguredName(context, selectedGroup)
                        )
                )
                .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                    if (checkBox.isChecked) { // Check the state of the box.
                        // A ticked box stores ShowGroupWarning as false, and handleGroupsResult
                        // then skips this dialog on later adds.
                        SettingsManager.getInstance().preferences.edit()
                                .putBoolean("ShowGroupWarning", false).apply()
                    }
                    addItemsToCollection(params)
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Decodes the editor's changed fields into PersonalData, merges them into cachedAddItemsData
     * and adds params. cachedAddItemsData must be non-null. The only caller passes that same
     * object as params, so the merged changes are the ones queued.
     */
    private fun applyChangedFields(
            params: AddingItemsParams,
            changedFieldValuesFromJson: HashMap<ChangedFieldsCodec.PersonalDataField, ChangedFieldsCodec.PersonalDataValue>
    ) {
        val data = ChangedFieldsCodec.toPersonalData(changedFieldValuesFromJson)
        cachedAddItemsData!!.changes.copyFrom(data)
        addItemsToCollection(params)
    }

    /**
     * Stores the batch before navigating, because the editor's answer comes back later through
     * handlePersonalDataEditorResult in onResume, not as a return value.
     */
    private fun openPersonalDataEditor(params: AddingItemsParams) {
        cachedAddItemsData = params
        val args = Bundle()
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.ADDING_ITEM)
        args.putSerializable("CollectionItemTypes", arrayListOf(params.itemsType))
        (activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.PERSONAL_DATA_EDITOR, args)
    }

    /**
     * Reads PromptForPersonalizationType, default GROUP_ONLY, and takes one of three paths.
     * DISABLED copies the stored personal data for the batch type and adds at once. GROUP_ONLY
     * caches the batch and opens the groups screen. ENABLED opens the full editor. Any other value
     * does nothing, and the selection stays as it was.
     */
    private fun addWithPersonalization(params: AddingItemsParams) {
        val promptForPersonalizationSettings = PersonalizationType.fromValue(
                SettingsManager.getInstance().preferences.getInt(
                        "PromptForPersonalizationType", PersonalizationType.GROUP_ONLY.value
                )
        )
        when (promptForPersonalizationSettings) {
            PersonalizationType.DISABLED -> {
                params.changes.copyFrom(SettingsManager.getInstance().getPersonalData(params.itemsType))
                addItemsToCollection(params)
            }
            PersonalizationType.GROUP_ONLY -> {
                // handleGroupsResult reads this cached batch when the groups screen returns.
                cachedAddItemsData = params
                val args = Bundle()
                // UNDEFINED opens the groups screen with no group preselected.
                args.putSerializable(GroupsFragment.ArgumentKey.SelectedGroup.name, Group.UNDEFINED)
                (activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.GROUPS, args)
            }
            PersonalizationType.ENABLED -> openPersonalDataEditor(params)
            else -> {}
        }
    }

    /**
     * Switches the settings panel to disc search: the country and disc-type rows are shown and the
     * movie and series rows are hidden. Both shown rows are filled from preferences.
     */
    private fun showDiscMode() {
        itemType = MediaType2.DISC
        searchEditText!!.setHint(getString(R.string.title_or_barcode))
        chooseCountryLayout!!.visibility = View.VISIBLE
        chooseDiscTypeLayout!!.visibility = View.VISIBLE
        chooseMovieTypeLayout!!.visibility = View.GONE
        chooseSerieTypeLayout!!.visibility = View.GONE
        // For discs, getCountry reads the disc-country preference. UNDEFINED is displayed as ANY
        // here and in the other mode methods.
        var country = getCountry(itemType)
        if (country == Country.UNDEFINED) {
            country = Country.ANY
        }
        countryValueView!!.text = getString(country.nameResId)
        // The stored label maps back to a DiscType. UNDEFINED is shown as the "any" string, and
        // every other type shows its label.
        val discType = DiscType.fromLabel(
                SettingsManager.getInstance().preferences.getString(
                        "add_title_disc_title_type", DiscType.UNDEFINED.label
                )
        )
        discTypeValueView!!.text = if (DiscType.UNDEFINED == discType) getString(R.string.any) else discType.label
    }

    /**
     * The last step of every add path. It copies the label into changes.type, stamps the app's
     * country and language on each movie, series or episode item, queues the batch, starts syncing
     * and clears the selection. The casts expect every item to match itemsType, which is taken
     * from the first item.
     */
    private fun addItemsToCollection(params: AddingItemsParams) {
        params.changes.type = params.label
        // Disc items get no country or language stamp here. Their country goes to the queue call
        // below instead.
        when (params.itemsType) {
            MediaType2.MOVIE -> {
                for (item in params.items) {
                    (item as MovieItem).settingsCountry = SettingsManager.getInstance().country
                    item.settingsLanguage = SettingsManager.getInstance().language
                }
            }
            MediaType2.TV_SERIES -> {
                for (item in params.items) {
                    (item as TvSeries).settingsCountry = SettingsManager.getInstance().country
                    item.settingsLanguage = SettingsManager.getInstance().language
                }
            }
            MediaType2.TV_SERIES_EPISODE -> {
                for (item in params.items) {
                    (item as TvSeriesEpisode).settingsCountry = SettingsManager.getInstance().country
                    item.settingsLanguage = SettingsManager.getInstance().language
                }
            }
            else -> {}
        }
        // Disc batches use the country from the settings panel, and other types use the app
        // country, as getCountry decides.
        MovieDatabase.addItemsToQueue(
                params.items, params.changes, getCountry(params.itemsType), SettingsManager.getInstance().language
        )
        // A server id is passed only for a one-item batch. Larger batches send null.
        val firstItemId = if (params.items.size == 1) params.items[0].idOnServer else null
        SyncManager.startAddingItems(SyncManager.SyncItemRequest(firstItemId))
        // Clearing the selection also switches back to the default button panel through
        // updateAddButton.
        clearSelection()
    }

    /**
     * Movie search shows only the movie-type row. The stored label goes into the row's tag and
     * into the custom-type edit. The row's text shows "none" when the label equals
     * VideoFormat.UNDEFINED.label.
     */
    private fun showMovieMode() {
        itemType = MediaType2.MOVIE
        searchEditText!!.setHint(getString(R.string.movie_title_name))
        chooseCountryLayout!!.visibility = View.GONE
        chooseDiscTypeLayout!!.visibility = View.GONE
        chooseMovieTypeLayout!!.visibility = View.VISIBLE
        chooseSerieTypeLayout!!.visibility = View.GONE
        var country = getCountry(itemType)
        if (country == Country.UNDEFINED) {
            country = Country.ANY
        }
        countryValueView!!.text = getString(country.nameResId)
        // The null fallback keeps the tag a String, and getLabelTag needs that to return the
        // value.
        val selectedMovieType = SettingsManager.getInstance().preferences.getString(
                "add_title_movie_type",
                VideoFormat.UNDEFINED.label
        ) ?: VideoFormat.UNDEFINED.label
        // For example, a stored label of "Documentary" is shown as is, while the UNDEFINED label
        // is shown as the "none" string.
        movieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == selectedMovieType) getString(R.string.none) else selectedMovieType
        movieTypeValueView!!.tag = selectedMovieType
        customMovieTypeEdit!!.setText(selectedMovieType)
    }

    /**
     * Hides the keyboard and drops focus from the query field, then shows the country list. The
     * chosen country's inner name is stored in the preference that getCountry reads for disc
     * searches.
     */
    private fun openCountryChooser() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
        searchEditText!!.getEditText().clearFocus()
        DialogHelper.showCountryListDialog(
                activity,
                getCountry(itemType),
                true
        ) { selectedCountry: Country ->
            SettingsManager.getInstance().preferences.edit()
                    .putString("add_title_disc_title_country_inner_name", selectedCountry.mInnerName).apply()
            if (countryValueView != null) {
                // Shows UNDEFINED as ANY, the same rule the mode methods use.
                countryValueView!!.text = getString(if (selectedCountry == Country.UNDEFINED) Country.ANY.nameResId else selectedCountry.nameResId)
            }
        }
    }

    /**
     * Series search shows only the series-type row. It uses the ADD_TITLE_SERIE_TYPE key, which is
     * separate from add_title_movie_type, so the movie and series modes each keep their own
     * choice.
     */
    private fun showTvMode() {
        itemType = MediaType2.TV_SERIES
        searchEditText!!.setHint(getString(R.string.tv_serie_name))
        chooseCountryLayout!!.visibility = View.GONE
        chooseDiscTypeLayout!!.visibility = View.GONE
        chooseMovieTypeLayout!!.visibility = View.GONE
        chooseSerieTypeLayout!!.visibility = View.VISIBLE
        var country = getCountry(itemType)
        if (country == Country.UNDEFINED) {
            country = Country.ANY
        }
        countryValueView!!.text = getString(country.nameResId)
        // The same tag-and-text rule as showMovieMode, using the series views and key.
        val selectedSerieType = SettingsManager.getInstance().preferences.getString(
                "ADD_TITLE_SERIE_TYPE",
                VideoFormat.UNDEFINED.label
        ) ?: VideoFormat.UNDEFINED.label
        serieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == selectedSerieType) getString(R.string.none) else selectedSerieType
        serieTypeValueView!!.tag = selectedSerieType
        customSerieTypeEdit!!.setText(selectedSerieType)
    }

    /**
     * The popup and its adapter were built once in setupDiscTypesMenu. This only hides the
     * keyboard and shows the popup centred.
     */
    private fun showDiscTypeMenu() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
        searchEditText!!.getEditText().clearFocus()
        discTypesMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Refills the custom edit from the stored preference before showing, so text that was typed
     * but never applied is discarded.
     */
    private fun showMovieTypeMenu() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
        searchEditText!!.getEditText().clearFocus()
        // Reads the preference rather than the row's tag, although the two are set together by
        // every path that saves a type.
        customMovieTypeEdit!!.setText(
                SettingsManager.getInstance().preferences.getString(
                        "add_title_movie_type", VideoFormat.UNDEFINED.label
                ) ?: VideoFormat.UNDEFINED.label
        )
        movieTypesMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * The series counterpart of showMovieTypeMenu, reading ADD_TITLE_SERIE_TYPE.
     */
    private fun showSerieTypeMenu() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
        searchEditText!!.getEditText().clearFocus()
        customSerieTypeEdit!!.setText(
                SettingsManager.getInstance().preferences.getString(
                        "ADD_TITLE_SERIE_TYPE", VideoFormat.UNDEFINED.label
                ) ?: VideoFormat.UNDEFINED.label
        )
        serieTypesMenu!!.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Returns the view's tag when it is a String. A null view, an unset tag or a tag of another
     * type gives an empty string.
     */
    private fun getLabelTag(labelHolder: View?): String {
        val labelTag = labelHolder?.tag
        return if (labelTag is String) {
            labelTag
        } else ""
    }

    // Used by both the movie and the serie type menus; applies the choice to the menu whose list
    // holds the row.
    private inner class TypeNameAdapter : BaseAdapter() {
        /**
         * Filled once in init, starting with the VideoFormat labels. Series types and then movie
         * types from the database are each inserted at index 0, skipping names already present.
         * Example: labels [A, B], series [s1, s2] and movies [m1, m2] give [m2, m1, s2, s1, A, B].
         */
        private val types = ArrayList<String>()

        init {
            types.addAll(VideoFormat.getLabels())
            val tvSeriesTypes = MovieDatabase.seriesTypes
            // Each database pair is merged only when its second value is null or empty; otherwise
            // that pair's types are left out.
            if (TextUtils.isEmpty(tvSeriesTypes.second)) {
                for (type in tvSeriesTypes.first) {
                    if (!types.contains(type)) {
                        types.add(0, type)
                    }
                }
            }
            // Movie types are inserted after the series types, so they end up at the top of the
            // list.
            val movieTypes = MovieDatabase.distinctMovieTypes
            if (TextUtils.isEmpty(movieTypes.second)) {
                for (type in movieTypes.first) {
                    if (!types.contains(type)) {
                        types.add(0, type)
                    }
                }
            }
        }

        override fun getCount(): Int {
            return types.size
        }

        override fun getItem(i: Int): Any {
            return types[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Each row's click listener is attached once, when the row is created. It reads the type
         * name from the tag, so a recycled row acts on whatever it was last bound to.
         */
        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
            val tv: TextView
            if (convertView == null) {
                tv = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewGroup, false) as TextView
                tv.setOnClickListener { view ->
                    val typeName = view.tag as String
                    // The parent list's id decides which row gets the choice: serie_types_list
                    // updates the series views, and any other list updates the movie views.
                    if (viewGroup.id == R.id.serie_types_list) {
                        saveSerieType(typeName)
                        serieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                                R.string.none
                        ) else typeName
                        serieTypeValueView!!.tag = typeName
                        customSerieTypeEdit!!.setText(typeName)
                        serieTypesMenu!!.dismiss()
                        return@setOnClickListener
                    }
                    // The movie path mirrors the series path: it saves the preference, updates the
                    // text, tag and custom edit, then closes the popup.
                    saveMovieType(typeName)
                    movieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                            R.string.none
                    ) else typeName
                    movieTypeValueView!!.tag = typeName
                    customMovieTypeEdit!!.setText(typeName)
                    movieTypesMenu!!.dismiss()
                }
            } else {
                tv = convertView as TextView
            }
            // Text and tag are set on every bind, both for new rows and for recycled ones.
            val typeName = types[i]
            tv.text = typeName
            tv.tag = typeName
            if (typeName == SettingsManager.getInstance().preferences.getString(
                            "add_title_movie_type",
                            VideoFormat.UNDEFINED.label
                    )
            ) {
                tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.blue_selectedColor))
            } else {
                tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
            return tv
        }

        /**
         * Rows report themselves as disabled, so the ListView's own item click does not fire.
         * Clicks go only through each row's listener.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * the next getString sees the new value.
     */
    private fun saveMovieType(typeName: String) {
        SettingsManager.getInstance().preferences.edit().putString("add_title_movie_type", typeName).apply()
    }

    /**
     * Uses the upper-case key that showTvMode, showSerieTypeMenu and the series row read.
     */
    private fun saveSerieType(typeName: String) {
        SettingsManager.getInstance().preferences.edit().putString("ADD_TITLE_SERIE_TYPE", typeName).apply()
    }

    /**
     * Lists every DiscType in enum order, so each position equals its ordinal. Clicking stores the
     * type's label under add_title_disc_title_type, which runSearch always sends as the type
     * parameter.
     */
    private inner class DiscTypeAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return DiscType.values().size
        }

        override fun getItem(i: Int): Any {
            return DiscType.values()[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
            val tv: TextView
            if (convertView == null) {
                tv = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.drop_down_menu_trailers_list_countries_item, viewGroup, false) as TextView
                // Attached once, when the row is created. The tag holds the DiscType, so the
                // listener follows the row's current binding.
                tv.setOnClickListener { view ->
                    val disk = view.tag as DiscType
                    SettingsManager.getInstance().preferences.edit()
                            .putString("add_title_disc_title_type", disk.label).apply()
                    discTypeValueView!!.text = (if (disk == DiscType.UNDEFINED) getString(
                            R.string.any
                    ) else disk.label)
                    discTypesMenu!!.dismiss()
                }
            } else {
                tv = convertView as TextView
            }
            // UNDEFINED appears as "any" both here and in the settings row.
            val disk = DiscType.values()[i]
            tv.text = (if (disk == DiscType.UNDEFINED) getString(
                    R.string.any
            ) else disk.label)
            tv.tag = disk
            // The row whose type matches the stored label is drawn in the selected colour, and all
            // others in the normal text colour.
            if (disk == DiscType.fromLabel(
                            SettingsManager.getInstance().preferences.getString(
                                    "add_title_disc_title_type", DiscType.UNDEFINED.label
                            )
                    )
            ) {
                tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.blue_selectedColor))
            } else {
                tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
            }
            return tv
        }

        override fun isEnabled(position: Int): Boolean {
            return false
        }
    }

    /**
     * Sends ReportMissingMovie on a pool thread with the IMDb id and informexists=True, and shows
     * a wait message meanwhile. If the reply map's exists value is "True", ignoring case, the
     * fragment switches to movie mode, highlights tab 1 and searches for the id. Otherwise it
     * confirms that the report was sent. A failed call shows the request's error message.
     */
    private fun reportMissingMovie(imdbId: String?) {
        object : AsyncTask<Void, Void, ApiRequest>() {
            override fun doInBackground(vararg params: Void): ApiRequest {
                val call = ApiRequest(ServiceCommand.ReportMissingMovie)
                // imdbId must be non-null here, or the background step throws.
                call.addParam("imdbid", imdbId!!)
                call.addParam("informexists", "True")
                call.get()
                return call
            }

            override fun onPreExecute() {
                super.onPreExecute()
                (activity as MainBaseActivity).showWaitMessage()
            }

            override fun onPostExecute(call: ApiRequest) {
                super.onPostExecute(call)
                // If the fragment has lost its activity, the reply is dropped before the progress
                // dismissal.
                if (activity == null) {
                    return
                }
                (activity as MainBaseActivity).dismissProgress()
                if (call.isSuccess()) {
                    @Suppress("UNCHECKED_CAST")
                    val map: HashMap<String, String> = (call.responseParser as GenericApiResponseParser<HashMap<String, String>>).value
                    // A missing exists key counts as false, so the report-submitted dialog is
                    // shown.
                    val exists: Boolean = map.containsKey("exists") &&
                            "True".equals(map["exists"]!!, ignoreCase = true)
                    // Putting the id into the query field lets runSearch pick it up as
                    // searchQuery.
                    if (exists) {
                        showMovieMode()
                        itemTypeTabs!!.highlightTab(1)
                        searchEditText!!.getEditText().setText(imdbId)
                        runSearch()
                    } else {
                        AlertDialog.Builder(activity)
                                .setTitle(R.string.report_submitted_title)
                                .setMessage(getString(R.string.report_submitted_prompt))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        DialogInterface.OnClickListener { dialog: DialogInterface, _: Int -> dialog.dismiss() })
                                .create().show()
                    }
                } else {
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.report_not_submitted_title)
                            .setMessage(call.errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(
                                    getString(R.string.ok),
                                    DialogInterface.OnClickListener { dialog: DialogInterface, _: Int -> dialog.dismiss() })
                            .create().show()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * The same flow as reportMissingMovie with ReportMissingTVSeries. When the reply says the
     * title exists, it switches to series mode and tab 2.
     */
    private fun reportMissingTvSeries(imdbId: String?) {
        object : AsyncTask<Void, Void, ApiRequest>() {
            override fun doInBackground(vararg params: Void): ApiRequest {
                val call = ApiRequest(ServiceCommand.ReportMissingTVSeries)
                call.addParam("imdbid", imdbId!!)
                call.addParam("informexists", "True")
                call.get()
                return call
            }

            override fun onPreExecute() {
                super.onPreExecute()
                (activity as MainBaseActivity).showWaitMessage()
            }

            override fun onPostExecute(call: ApiRequest) {
                super.onPostExecute(call)
                if (activity == null) {
                    return
                }
                (activity as MainBaseActivity).dismissProgress()
                if (call.isSuccess()) {
                    @Suppress("UNCHECKED_CAST")
                    val map: HashMap<String, String> = (call.responseParser as GenericApiResponseParser<HashMap<String, String>>).value
                    val exists: Boolean = map.containsKey("exists") &&
                            "True".equals(map["exists"]!!, ignoreCase = true)
                    // Tab 2 is the series tab, matching the index order in setupItemTypeTabs.
                    if (exists) {
                        showTvMode()
                        itemTypeTabs!!.highlightTab(2)
                        searchEditText!!.getEditText().setText(imdbId)
                        runSearch()
                    } else {
                        AlertDialog.Builder(activity)
                                .setTitle(R.string.report_submitted_title)
                                .setMessage(getString(R.string.report_submitted_prompt))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getString(R.string.ok),
                                        DialogInterface.OnClickListener { dialog: DialogInterface, _: Int -> dialog.dismiss() })
                                .create().show()
                    }
                } else {
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.report_not_submitted_title)
                            .setMessage(call.errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(
                                    getString(R.string.ok),
                                    DialogInterface.OnClickListener { dialog: DialogInterface, _: Int -> dialog.dismiss() })
                            .create().show()
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Builds new views on every read: an edit field weighted to fill the row, and a Search button.
     * It also reassigns searchEditText and searchButton, so each onPrepareOptionsMenu pass
     * replaces the views that the other methods use.
     */
    private val searchActionView: View
        get() {
            val searchLayoutContainer = RelativeLayout(activity)
            val containerParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            containerParams.weight = 1f
            containerParams.gravity = Gravity.FILL
            searchLayoutContainer.layoutParams = containerParams
            val searchLayout = LinearLayout(activity)
            val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            searchLayout.orientation = LinearLayout.HORIZONTAL
            searchLayout.gravity = Gravity.CENTER_VERTICAL
            searchLayout.layoutParams = layoutParams
            searchLayoutContainer.addView(searchLayout)
            // The fresh edit field replaces any earlier one. Listeners on the old one are not
            // moved over, because new ones are set below.
            searchEditText = EditTextWithClearButton(requireActivity())
            val editTextParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            editTextParams.weight = 1f
            editTextParams.setMargins(
                    0, 0, requireActivity().resources
                    .getDimension(R.dimen.lists_divider_vertical_padding)
                    .toInt(), 0
            )
            searchEditText!!.layoutParams = editTextParams
            searchEditText!!.setClearButtonColor(
                    ThemeUtils.getThemeColor(
                            activity,
                            R.attr.toolbarColor
                    )
            )
            searchEditText!!.setClearClickListener { view -> onSearchFieldClicked(view) }
            // IME_ACTION_SEARCH makes the keyboard's action key arrive in onSearchEditorAction
            // with that action id.
            searchEditText!!.getEditText().imeOptions = EditorInfo.IME_ACTION_SEARCH
            searchEditText!!.getEditText()
                    .setOnEditorActionListener { v, actionId, event -> onSearchEditorAction(v, actionId, event) }
            searchEditText!!.getEditText().setOnClickListener { view -> onSearchAreaClicked(view) }
            // Puts the last query back, for example after recreation restored searchQuery in
            // onCreate.
            if (!TextUtils.isEmpty(searchQuery)) {
                searchEditText!!.getEditText().setText(searchQuery)
            }
            searchLayout.addView(searchEditText)
            searchButton = Button(activity, null)
            val buttonParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            buttonParams.setMargins(
                    0, 0, requireActivity().resources
                    .getDimension(R.dimen.lists_divider_vertical_padding)
                    .toInt(), 0
            )
            searchButton!!.layoutParams = buttonParams
            searchButton!!.gravity = Gravity.CENTER
            // The button starts hidden, and the watcher below shows it once there is text. Because
            // setText above runs before the watcher is attached, a restored query leaves it hidden
            // until the text changes.
            searchButton!!.visibility = View.GONE
            searchButton!!.setText(R.string.menu_Search)
            searchButton!!.background = null
            searchButton!!.setTextColor(
                    ThemeUtils.getThemeColor(
                            activity,
                            R.attr.text_1Color
                    )
            )
            searchButton!!.setOnClickListener { view -> onSearchButtonClicked(view) }
            searchLayout.addView(searchButton)
            // The button is visible only while the field holds text; clearing the field hides it
            // again.
            searchEditText!!.setTextWatcher(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    searchButton!!.visibility = if (s.length == 0) View.GONE else View.VISIBLE
                }
            })
            return searchLayoutContainer
        }

    /**
     * Runs when the clear button is pressed. It reopens the keyboard and returns to the settings
     * panel, which drops any selection.
     */
    private fun onSearchFieldClicked(view: View?) {
        (activity as MainBaseActivity).showKeyboard(searchEditText!!.getEditText())
        resetSearchView()
    }

    /**
     * Handles only the search action. An empty field hides the button and consumes the event
     * without searching. Other action ids return false so their default handling runs.
     */
    private fun onSearchEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (TextUtils.isEmpty(searchEditText!!.getEditText().text)) {
                searchButton!!.visibility = View.GONE
                return true
            }
            // A search started by the user resets the retry flag, so a disc search sends the
            // country filter again.
            secondSearchAttempt = false
            runSearch()
            return true
        }
        return false
    }

    private fun onSearchAreaClicked(view: View?) {
        resetSearchView()
    }

    /**
     * The same checks as the keyboard search action, for the toolbar button.
     */
    private fun onSearchButtonClicked(view: View?) {
        if (TextUtils.isEmpty(searchEditText!!.getEditText().text)) {
            searchButton!!.visibility = View.GONE
            return
        }
        secondSearchAttempt = false
        runSearch()
    }

    /**
     * Yes opens the IMDb-id lookup in movie mode, whose answer returns through
     * handleImdbLookupResult to reportMissingMovie. No opens the plain report-missing-movie
     * screen.
     */
    private fun askLocateMovieInImdb() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_can_you_locate_movie_in_imdb)
                .setCancelable(true)
                .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                    val args = Bundle()
                    args.putSerializable(
                            ImdbLookup.ArgumentKey.Mode.name,
                            ImdbLookup.Mode.GETTING_MOVIE_IMDB_ID
                    )
                    (activity as MainBaseActivity).showFragmentWithArgs(
                            Screen.GET_IMDB_ID,
                            args
                    )
                    dialog.cancel()
                }
                .setNegativeButton(
                        R.string.no
                ) { dialog: DialogInterface, _: Int ->
                    (activity as MainBaseActivity).showFragmentWithArgs(
                            Screen.REPORT_MISSING_MOVIE,
                            null
                    )
                    dialog.cancel()
                }.create().show()
    }

    /**
     * The series counterpart. Yes opens the lookup in series mode, and No opens the
     * report-missing-series screen.
     */
    private fun askLocateTvSeriesInImdb() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_can_you_locate_tv_series_in_imdb)
                .setCancelable(true)
                .setPositiveButton(R.string.yes) { dialog: DialogInterface, _: Int ->
                    val args = Bundle()
                    args.putSerializable(
                            ImdbLookup.ArgumentKey.Mode.name,
                            ImdbLookup.Mode.GETTING_TV_SERIES_IMDB_ID
                    )
                    (activity as MainBaseActivity).showFragmentWithArgs(
                            Screen.GET_IMDB_ID,
                            args
                    )
                    dialog.cancel()
                }
                .setNegativeButton(
                        R.string.no
                ) { dialog: DialogInterface, _: Int ->
                    (activity as MainBaseActivity).showFragmentWithArgs(
                            Screen.REPORT_MISSING_TV_SERIES,
                            null
                    )
                    dialog.cancel()
                }.create().show()
    }

    /**
     * Disc searches use their own country preference, which defaults to UNITED_STATES when unset.
     * All other types use the app's global country.
     */
    private fun getCountry(itemType: MediaType2): Country {
        return if (itemType == MediaType2.DISC) {
            Country.fromInnerNameString(
                    SettingsManager.getInstance().preferences.getString(
                            "add_title_disc_title_country_inner_name",
                            Country.UNITED_STATES.mInnerName
                    )
            )
        } else {
            SettingsManager.getInstance().country
        }
    }

    /**
     * Called from the No button of the retry prompt. It leaves the container visibility as it is
     * and only swaps the list and spinner for the placeholder.
     */
    fun showEmptyPlaceholder() {
        searchResultList!!.visibility = View.GONE
        loadingBar!!.visibility = View.GONE
        emptyPlaceholder!!.visibility = View.VISIBLE
    }

    private fun showHelpDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.help)
        builder.setMessage(R.string.add_item_introduce_help_message)
        builder.setNegativeButton(R.string.ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A popup offering the three modes, help and a "do not show again" box. Choosing a mode
     * switches to it, highlights the matching tab (0 disc, 1 movie, 2 series) and dismisses. Every
     * dismissal runs onIntroduceDismissed.
     */
    private fun showIntroduceMessage() {
        val popup = PopupMenuView(context)
        val view = popup.inflateContent(R.layout.dialog_add_item_introduce_message, null) as ConstraintLayout?
        popup.setDismissListener { onIntroduceDismissed(view) }
        view!!.setOnClickListener { popup.dismiss() }
        val disc: View = view.findViewById(R.id.disc)
        disc.setOnClickListener {
            showDiscMode()
            itemTypeTabs!!.highlightTab(0)
            popup.dismiss()
        }
        val movie: View = view.findViewById(R.id.movie)
        movie.setOnClickListener {
            showMovieMode()
            itemTypeTabs!!.highlightTab(1)
            popup.dismiss()
        }
        val tvSeries: View = view.findViewById(R.id.tv_series)
        tvSeries.setOnClickListener {
            showTvMode()
            itemTypeTabs!!.highlightTab(2)
            popup.dismiss()
        }
        val help: View = view.findViewById(R.id.help)
        help.setOnClickListener { showHelpDialog() }
        val doNotShowAgain: View = view.findViewById(R.id.do_not_show_again)
        // Tapping the surrounding row flips the box.
        doNotShowAgain.setOnClickListener {
            val doNotShowAgainCheckBox: CheckBox = view.findViewById(R.id.dont_show_again_checkbox)
            doNotShowAgainCheckBox.isChecked = !doNotShowAgainCheckBox.isChecked
        }
        val doNotShowAgainView: View = view.findViewById(R.id.dont_show_again_checkbox)
        doNotShowAgainView.setOnClickListener {
            val doNotShowAgainCheckBox: CheckBox = view.findViewById(R.id.dont_show_again_checkbox)
            doNotShowAgainCheckBox.isChecked = doNotShowAgainCheckBox.isChecked
        }
        // Sized to its content. The keyboard is hidden first, and onIntroduceDismissed opens it
        // again.
        popup.setPopupHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        popup.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT)
        hideKeyboard(requireActivity())
        popup.showAtLocation(Gravity.CENTER, 0, 0)
    }

    /**
     * Stores ShowAddItemIntroduceMessage as the inverse of the box, so a ticked box stops onResume
     * from showing the popup again. It then focuses the query field, toggles the soft keyboard and
     * saves the current mode.
     */
    private fun onIntroduceDismissed(view: ConstraintLayout?) {
        if (view != null) {
            val doNotShowAgainCheckBox: CheckBox? =
                    view.findViewById(R.id.dont_show_again_checkbox)
            if (doNotShowAgainCheckBox != null) {
                SettingsManager.getInstance().preferences.edit().putBoolean(
                        "ShowAddItemIntroduceMessage",
                        !doNotShowAgainCheckBox.isChecked
                ).apply()
            }
        }
        // Safe calls: the query field may not exist yet if the popup closes before the menu has
        // been prepared.
        searchEditText?.getEditText()?.requestFocus()
        val inputMethodManager =
                activity?.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                ) as? InputMethodManager
        inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        // Saves the mode, because choosing a mode in the popup bypasses the tab callback that
        // normally stores it.
        SettingsManager.getInstance().preferences.edit().putInt("search_tiem_type", itemType.ordinal).apply()
    }

    /**
     * A disc report opens the disc report screen directly. Movie and series reports first ask
     * whether the user can find the IMDb page. Each choice dismisses this dialog.
     */
    private fun showReportMissingDialog() {
        val dialogView = View.inflate(activity, R.layout.dialog_report_missing_title, null)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.report_missing_title)
        builder.setView(dialogView)
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        val dialog = builder.create()
        dialogView.findViewById<View>(R.id.report_missing_disc).setOnClickListener {
            (activity as MainBaseActivity).showFragment(Screen.REPORT_MISSING_DISC_TITLE)
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.report_missing_movie).setOnClickListener { onReportMovieClicked(dialog) }
        dialogView.findViewById<View>(R.id.report_missing_tv_series).setOnClickListener { onReportTvClicked(dialog) }
        // The support URL is built from the interface language and the theme's URL colour name.
        // Web back navigation is turned off for that page.
        dialogView.findViewById<View>(R.id.hint_link).setOnClickListener {
            val args = Bundle()
            val language2 = LocalizedStrings.language2
            val themeColor = SettingsManager.getInstance().currentApplicationTheme.mUrlColorName
            val url = SupportUrls.discTitleSupportUrl(language2, themeColor)
            args.putString("URL_TO_SHOW", url)
            args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false)
            (activity as MainBaseActivity).showFragmentWithArgs(Screen.SHOW_URL, args)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun onReportMovieClicked(dialog: AlertDialog) {
        askLocateMovieInImdb()
        dialog.dismiss()
    }

    private fun onReportTvClicked(dialog: AlertDialog) {
        askLocateTvSeriesInImdb()
        dialog.dismiss()
    }

    /**
     * Built once in bindViews and reused on each open. Its width is a fixed dimension, unlike the
     * two type popups.
     */
    private fun setupDiscTypesMenu() {
        discTypesMenu = PopupMenuView(activity)
        val view = discTypesMenu!!.inflateContent(R.layout.drop_down_menu_add_title_disc_types, null) as LinearLayout?
        val list = view!!.findViewById<View>(R.id.disc_types_list) as ListView
        list.adapter = DiscTypeAdapter()
        discTypesMenu!!.setPopupHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        val popupWidth: Int = resources.getDimension(R.dimen.drop_down_menu_item_width).toInt()
        discTypesMenu!!.setPopupWidth(popupWidth)
    }

    /**
     * Builds the movie-type popup: a custom-type field, a button, and a TypeNameAdapter list of
     * known types. The Done key and the button run the same steps: save the typed text, update the
     * row's text and tag, then close the popup.
     */
    private fun setupMovieTypesMenu() {
        movieTypesMenu = PopupMenuView(activity)
        val view = movieTypesMenu!!.inflateContent(R.layout.drop_down_menu_add_title_movie_types, null) as LinearLayout?
        val list = view!!.findViewById<View>(R.id.movie_types_list) as ListView
        customMovieTypeEdit = view.findViewById<View>(R.id.custom_movie_type_edit) as EditTextWithClearButton?
        customMovieTypeEdit!!.getEditText().imeOptions = EditorInfo.IME_ACTION_DONE
        // Only Done is handled. Other editor actions return false.
        customMovieTypeEdit!!.getEditText().setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (activity as MainBaseActivity).hideKeyboardFor(customMovieTypeEdit!!.getEditText())
                val typeName = customMovieTypeEdit!!.getText()
                saveMovieType(typeName)
                movieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                        R.string.none
                ) else typeName
                movieTypeValueView!!.tag = typeName
                movieTypesMenu!!.dismiss()
                return@setOnEditorActionListener true
            }
            false
        }
        customMovieTypeEdit!!.setHint(getString(R.string.custom_type))
        customMovieTypeEdit!!.setClearButtonColor(
                ThemeUtils.getThemeColor(
                        activity,
                        R.attr.toolbarColor
                )
        )
        val customMovieTypeButton = view.findViewById<View>(R.id.custom_movie_type_button) as Button
        customMovieTypeButton.setTextColor(
                ThemeUtils.getThemeColor(
                        activity,
                        R.attr.text_1Color
                )
        )
        // Unlike a click on a list row, this path does not rewrite the custom edit, because the
        // text is already there.
        customMovieTypeButton.setOnClickListener {
            (activity as MainBaseActivity).hideKeyboardFor(customMovieTypeEdit!!.getEditText())
            val typeName = customMovieTypeEdit!!.getText()
            saveMovieType(typeName)
            movieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                    R.string.none
            ) else typeName
            movieTypeValueView!!.tag = typeName
            movieTypesMenu!!.dismiss()
        }
        list.adapter = TypeNameAdapter()
        movieTypesMenu!!.setPopupHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        // The current orientation picks which screen side is used, and the padding is subtracted
        // twice. For example, a 1080 px short side in portrait with 16 px padding gives 1080 − 32
        // = 1048 px.
        val width = if (resources.configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT) MyMoviesApp.screenShortSide else MyMoviesApp.screenLongSide
        val popupWidth = width - resources.getDimension(R.dimen.overflow_menu_padding)
                .toInt() * 2
        movieTypesMenu!!.setPopupWidth(popupWidth)
    }

    /**
     * A mirror of setupMovieTypesMenu that writes ADD_TITLE_SERIE_TYPE. Its list id,
     * serie_types_list, is what TypeNameAdapter checks to send clicks to the series views.
     */
    private fun setupSerieTypesMenu() {
        serieTypesMenu = PopupMenuView(activity)
        val view = serieTypesMenu!!.inflateContent(R.layout.drop_down_menu_add_title_serie_types, null) as LinearLayout?
        val list = view!!.findViewById<View>(R.id.serie_types_list) as ListView
        customSerieTypeEdit = view.findViewById<View>(R.id.custom_serie_type_edit) as EditTextWithClearButton?
        customSerieTypeEdit!!.getEditText().imeOptions = EditorInfo.IME_ACTION_DONE
        // Done handling mirrors the movie popup, using the series key and views.
        customSerieTypeEdit!!.getEditText().setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (activity as MainBaseActivity).hideKeyboardFor(customSerieTypeEdit!!.getEditText())
                val typeName = customSerieTypeEdit!!.getText()
                saveSerieType(typeName)
                serieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                        R.string.none
                ) else typeName
                serieTypeValueView!!.tag = typeName
                serieTypesMenu!!.dismiss()
                return@setOnEditorActionListener true
            }
            false
        }
        customSerieTypeEdit!!.setHint(getString(R.string.custom_type))
        customSerieTypeEdit!!.setClearButtonColor(
                ThemeUtils.getThemeColor(
                        activity,
                        R.attr.toolbarColor
                )
        )
        val customSerieTypeButton = view.findViewById<View>(R.id.custom_serie_type_button) as Button
        customSerieTypeButton.setTextColor(
                ThemeUtils.getThemeColor(
                        activity,
                        R.attr.text_1Color
                )
        )
        customSerieTypeButton.setOnClickListener {
            (activity as MainBaseActivity).hideKeyboardFor(customSerieTypeEdit!!.getEditText())
            val typeName = customSerieTypeEdit!!.getText()
            saveSerieType(typeName)
            serieTypeValueView!!.text = if (VideoFormat.UNDEFINED.label == typeName) getString(
                    R.string.none
            ) else typeName
            serieTypeValueView!!.tag = typeName
            serieTypesMenu!!.dismiss()
        }
        list.adapter = TypeNameAdapter()
        serieTypesMenu!!.setPopupHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        val width = if (resources.configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT) MyMoviesApp.screenShortSide else MyMoviesApp.screenLongSide
        val popupWidth = width - resources.getDimension(R.dimen.overflow_menu_padding)
                .toInt() * 2
        serieTypesMenu!!.setPopupWidth(popupWidth)
    }

    /**
     * Goes back from the results to the settings panel. It clears the selection, stops the
     * adapter's worker, refreshes the panels and shows the tabs again. The adapter and
     * searchResults are left in place.
     */
    private fun resetSearchView() {
        clearSelection()
        if (searchResultList?.adapter != null) {
            (searchResultList?.adapter as SearchResultsAdapter).stopWorker()
        }
        updateAddButton()
        searchResultContainer!!.visibility = View.GONE
        searchSettingsContainer!!.visibility = View.VISIBLE
        itemTypeTabs!!.visibility = View.VISIBLE
        // The button comes back only when the field still holds a query.
        if (!TextUtils.isEmpty(searchEditText!!.getEditText().text)) {
            searchButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Stops the previous adapter's worker, then either shows the empty placeholder with no
     * adapter, or builds a fresh adapter over searchResults. The layout manager and the fall-down
     * animation are set again on each call.
     */
    private fun showSearchResults() {
        val currentAdapter = searchResultList?.adapter as? SearchResultsAdapter
        currentAdapter?.stopWorker()
        if (searchResults.isEmpty()) {
            // With no adapter, the other methods treat the list as having no selection and return
            // early.
            searchResultList!!.adapter = null
            searchSettingsContainer!!.visibility = View.GONE
            searchResultContainer!!.visibility = View.VISIBLE
            searchResultList!!.visibility = View.GONE
            loadingBar!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.VISIBLE
        } else {
            searchResultList!!.adapter = SearchResultsAdapter(WeakReference<SearchItemFragment>(this), searchResults, this)
            // Selection states kept by onPause are merged under the new adapter's lock, then
            // dropped so they apply only once.
            if (savedSearchResults != null) {
                val adapterForUpdate = searchResultList!!.adapter as? SearchResultsAdapter
                synchronized(adapterForUpdate!!.itemStates) {
                    (searchResultList?.adapter as? SearchResultsAdapter)?.itemStates?.putAll(savedSearchResults!!)
                }
                savedSearchResults = null
            }
            updateAddButton()
            searchResultList!!.layoutManager = SearchItemListLayoutManager(context, RecyclerView.VERTICAL)
            val animation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
            searchResultList!!.layoutAnimation = animation
            searchSettingsContainer!!.visibility = View.GONE
            searchResultContainer!!.visibility = View.VISIBLE
            searchResultList!!.visibility = View.VISIBLE
            loadingBar!!.visibility = View.GONE
            emptyPlaceholder!!.visibility = View.GONE
        }
    }

    /**
     * Tab indexes 0, 1 and 2 map to disc, movie and series, the same order that highlightTab calls
     * elsewhere rely on. Each tab starts selected when it matches the restored itemType.
     */
    private fun setupItemTypeTabs() {
        val disc = TabsSwitcherView.TabItem()
        disc.label = getString(R.string.disc_title)
        disc.selected = itemType == MediaType2.DISC
        val movie = TabsSwitcherView.TabItem()
        movie.label = getString(R.string.Movie)
        movie.selected = itemType == MediaType2.MOVIE
        val tvSeries = TabsSwitcherView.TabItem()
        tvSeries.label = getString(R.string.TVSerie)
        tvSeries.selected = itemType == MediaType2.TV_SERIES
        val items = arrayOf(disc, movie, tvSeries)
        itemTypeTabs!!.setTabs(activity, items) { _, index, _, _ ->
            (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
            if (index == 0) {
                showDiscMode()
            } else if (index == 1) {
                showMovieMode()
            } else if (index == 2) {
                showTvMode()
            }
            // Stores the new type's ordinal, which onCreate reads to restore the mode for the next
            // fragment instance.
            SettingsManager.getInstance().preferences.edit().putInt("search_tiem_type", itemType.ordinal).apply()
        }
    }

    /**
     * Unticks every state under the map's lock, then redraws all rows and updates the panels. With
     * no adapter, only updateAddButton runs, and it returns early.
     */
    private fun clearSelection() {
        val adapter = searchResultList?.adapter as? SearchResultsAdapter
        val itemStates = adapter?.itemStates
        if (itemStates != null) {
            synchronized(itemStates) {
                val adapterForStates = searchResultList?.adapter as? SearchResultsAdapter
                val states = adapterForStates?.itemStates
                if (states != null) {
                    for (itemState in states.entries) {
                        itemState.value.selected = false
                    }
                }
            }
        }
        // Redraws every row so that all tick marks disappear at once.
        searchResultList?.adapter?.notifyDataSetChanged()
        updateAddButton()
    }

    /**
     * Looks up every view and wires its click handler, then builds the three popups and the tabs.
     * The mode methods and menu openers need these popups and value views, so bindViews must run
     * before them. The query field comes later, from onPrepareOptionsMenu.
     */
    private fun bindViews(view: View) {
        searchResultContainer = view.findViewById<View>(R.id.search_result_list_container) as RelativeLayout?
        loadingBar = view.findViewById<View>(R.id.loading_placeholder) as ProgressBar?
        emptyPlaceholder = view.findViewById<View>(R.id.empty_placeholder) as TextView?
        searchResultList = view.findViewById<View>(R.id.search_result_recycler_view) as RecyclerView?
        itemTypeTabs = view.findViewById<View>(R.id.item_type_tabs_switcher) as TabsSwitcherView?
        searchSettingsContainer = view.findViewById<View>(R.id.search_settings_container) as RelativeLayout?
        chooseCountryLayout = view.findViewById<View>(R.id.choose_country) as LinearLayout?
        chooseCountryLayout!!.setOnClickListener { openCountryChooser() }
        chooseDiscTypeLayout = view.findViewById<View>(R.id.choose_disc_type) as LinearLayout?
        chooseDiscTypeLayout!!.setOnClickListener { showDiscTypeMenu() }
        chooseMovieTypeLayout = view.findViewById<View>(R.id.choose_movie_type) as LinearLayout?
        chooseMovieTypeLayout!!.setOnClickListener { showMovieTypeMenu() }
        chooseSerieTypeLayout = view.findViewById<View>(R.id.choose_serie_type) as LinearLayout?
        chooseSerieTypeLayout!!.setOnClickListener { showSerieTypeMenu() }
        countryValueView = view.findViewById<View>(R.id.choose_country_value) as TextView?
        discTypeValueView = view.findViewById<View>(R.id.choose_disc_type_value) as TextView?
        movieTypeValueView = view.findViewById<View>(R.id.choose_movie_type_value) as TextView?
        serieTypeValueView = view.findViewById<View>(R.id.choose_serie_type_value) as TextView?
        notSelectionPanel =
                view.findViewById<View>(R.id.buttons_for_not_selection_panel) as LinearLayout?
        uncheckAllButton = view.findViewById<View>(R.id.uncheck_all_button) as Button?
        uncheckAllButton!!.setOnClickListener { clearSelection() }
        addButton = view.findViewById<View>(R.id.add_button) as Button?
        addButton!!.setOnClickListener { onAddSelectedClicked() }
        personalizationButton =
                view.findViewById<View>(R.id.prompt_for_personalization_settings_button) as ImageView?
        personalizationButton!!.setOnClickListener { openPersonalizationSettings() }
        selectionPanel = view.findViewById<View>(R.id.buttons_for_selection_panel) as LinearLayout?
        reportMissingButton = view.findViewById<View>(R.id.report_missing_title_button) as Button?
        reportMissingButton!!.setOnClickListener { openReportMissingDialog() }
        createTitleButton = view.findViewById<View>(R.id.create_title_button) as Button?
        createTitleButton!!.setOnClickListener { onCreateTitleClicked() }
        // The popups must exist before setupItemTypeTabs, because later tab switches refill their
        // custom edits.
        setupDiscTypesMenu()
        setupMovieTypesMenu()
        setupSerieTypesMenu()
        setupItemTypeTabs()
    }

    /**
     * Counts rows that are selected, not IN_COLLECTION and not syncing. Zero shows the default
     * panel; otherwise the selection panel shows the add text followed by the count. If any
     * counted row is SIMILAR_IN_COLLECTION, the label turns yellow. Example: three selected, one
     * syncing, one similar gives "(2)" in yellow.
     */
    private fun updateAddButton() {
        if (searchResultList?.adapter == null) {
            return
        }
        var selectionCount = 0
        var alternativesCount = 0
        val adapter = searchResultList!!.adapter as SearchResultsAdapter
        synchronized(adapter.itemStates) {
            val adapterForStates = searchResultList!!.adapter as SearchResultsAdapter
            for (item in adapterForStates.itemStates.entries) {
                // All three conditions must hold for a row to count.
                if (item.value.state != SearchResultsAdapter.SelectionState.IN_COLLECTION
                    && !SyncManager.isItemSyncing(item.value.item.idOnServer)
                    && item.value.selected
                ) {
                    ++selectionCount
                    if (item.value.state == SearchResultsAdapter.SelectionState.SIMILAR_IN_COLLECTION) {
                        alternativesCount++
                    }
                }
            }
        }
        if (selectionCount == 0) {
            notSelectionPanel!!.visibility = View.VISIBLE
            selectionPanel!!.visibility = View.GONE
        } else {
            notSelectionPanel!!.visibility = View.GONE
            selectionPanel!!.visibility = View.VISIBLE
            // The count shown here can be lower than the number collectSelectedItems gathers,
            // which is every selected row.
            addButton!!.text = context!!.getString(R.string.add) + " " + "(" + selectionCount + ")"
            if (alternativesCount != 0) {
                addButton?.setTextColor(
                        resources.getColor(R.color.duplicated_item_yellow)
                )
            } else {
                addButton?.setTextColor(
                        ThemeUtils.getThemeColor(
                                activity,
                                R.attr.text_1Color
                        )
                )
            }
        }
    }

    /**
     * Runs in onResume. When the activity reports a pending GET_IMDB_ID result with a bundle, it
     * files a movie or series report depending on the returned mode. Any other mode does nothing.
     */
    private fun handleImdbLookupResult() {
        if (activity == null) {
            return
        }
        // A missing activity was ruled out above, so the cast runs only while attached.
        if ((activity as MainBaseActivity).hasPendingFragment(Screen.GET_IMDB_ID)) {
            val bundle = (activity as MainBaseActivity).takePendingBundle()
            if (bundle != null) {
                val mode = bundle.getSerializable(ImdbLookup.ResultKey.Mode.name) as ImdbLookup.Mode?
                val imdbId = bundle.getString(ImdbLookup.ResultKey.ImdbId.name)
                when (mode) {
                    ImdbLookup.Mode.GETTING_MOVIE_IMDB_ID -> reportMissingMovie(imdbId)
                    ImdbLookup.Mode.GETTING_TV_SERIES_IMDB_ID -> reportMissingTvSeries(imdbId)
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs in onResume after the groups screen. It copies stored personal data for the batch type
     * into the cached batch, sets the chosen group over it, then adds the batch directly or after
     * showGroupWarning.
     */
    private fun handleGroupsResult() {
        if (activity != null) {
            val mainActivity = activity as MainBaseActivity?
            if (mainActivity!!.hasPendingFragment(Screen.GROUPS)) {
                val bundle = (activity as? MainBaseActivity)?.takePendingBundle()
                // A cancelled result returns here and leaves cachedAddItemsData unchanged, so
                // nothing is added.
                if (bundle!!.getBoolean(GroupsFragment.ResultKey.Cancelled.name, false)) {
                    return
                }
                // A missing or non-Group result, or a null cached batch, throws inside this block
                // and ends in an error message instead of an add.
                try {
                    val group = bundle.getSerializable(GroupsFragment.ResultKey.ResultGroup.name) as Group
                    cachedAddItemsData!!.changes.copyFrom(
                            SettingsManager.getInstance().getPersonalData(cachedAddItemsData!!.itemsType)
                    )
                    cachedAddItemsData!!.changes.group = group
                    if (SettingsManager.getInstance().preferences.getBoolean("ShowGroupWarning", true)) {
                        // The warning is shown only for these six groups, and only while
                        // ShowGroupWarning is still true; any other group is added directly.
                        if (group != Group.PREVIOUSLY_OWNED && group != Group.SEEN && group != Group.ORDERED
                                && group != Group.WISHED && group != Group.INTERESTED && group != Group.PREVIOUSLY_RENTED) {
                            addItemsToCollection(cachedAddItemsData!!)
                        } else {
                            showGroupWarning(cachedAddItemsData!!, group)
                        }
                    } else {
                        addItemsToCollection(cachedAddItemsData!!)
                    }
                } catch (e: Exception) {
                    (activity as? MainBaseActivity)?.showErrorMessage(e.message)
                }
            }
        }
    }

    /**
     * After the editor returns, hides the keyboard and hands the encoded changes to
     * applyChangedFields. A bundle without ChangedFieldsString adds nothing.
     */
    private fun handlePersonalDataEditorResult() {
        if (activity == null) {
            return
        }
        if ((activity as MainBaseActivity).hasPendingFragment(Screen.PERSONAL_DATA_EDITOR)) {
            val bundle = (activity as MainBaseActivity).takePendingBundle()
            if (bundle != null) {
                if (searchEditText != null) {
                    (activity as? MainBaseActivity)?.hideKeyboardFor(searchEditText!!.getEditText())
                }
                // The string is decoded by ChangedFieldsCodec.parse into field/value pairs before
                // being merged.
                val changedFields = bundle.getString("ChangedFieldsString")
                if (changedFields != null) {
                    val changedFieldValues = ChangedFieldsCodec.parse(changedFields)
                    applyChangedFields(cachedAddItemsData!!, changedFieldValues)
                }
            }
        }
    }

    /**
     * Opens the details screen for one result. Items the database already knows are shown from the
     * DB; other items are loaded from the server, with their type and the app's country and
     * language.
     */
    override fun onInfoRequested(item: BaseCollectionItem) {
        val isKnown = MovieDatabase.isItemKnown(item.idOnServer)
        isKnown.hasError()
        // Comparing with true treats a null value like false, so a lookup without a value takes
        // the server route.
        if (isKnown.value == true) {
            val args = Bundle()
            args.putString("InitialItemId", item.idOnServer)
            args.putSerializable(
                    ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                    DataSource.DB
            )
            (activity as? MainBaseActivity)?.showFragmentWithArgs(
                    Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                    args
            )
        } else {
            // The server route needs the type, country and language, because the item is not
            // stored locally.
            val args = Bundle()
            args.putString("InitialItemId", item.idOnServer)
            args.putSerializable("InitialItemCollectionType", item.itemType)
            args.putSerializable(
                    ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                    DataSource.SERVER
            )
            args.putSerializable("ItemCountry", SettingsManager.getInstance().country)
            args.putSerializable("ItemLanguage", SettingsManager.getInstance().language)
            (activity as MainBaseActivity).showFragmentWithArgs(
                    Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                    args
            )
        }
    }

    override fun onSelectionChanged(item: BaseCollectionItem) {
        updateAddButton()
    }

    /**
     * While results are visible, returns to the settings panel and reports true. Otherwise it
     * changes nothing and returns false.
     */
    override fun validate(): Boolean {
        if (searchResultContainer!!.visibility == View.VISIBLE) {
            resetSearchView()
            return true
        }
        return false
    }

    /**
     * Decides what to show after a search. For example, a disc search with a country and no hits
     * reruns once without the country; if that retry finds four items, the user is asked before
     * they appear.
     */
    fun onSearchResultsReady() {
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText!!.getEditText())
        if (searchResults.isEmpty()) {
            // An empty result is final once the search was unfiltered, or for any series search.
            // The dialog's OK returns to the settings panel.
            if (searchedWithoutFilter || itemType == MediaType2.TV_SERIES) {
                // After the retry the message is no_movies_found; otherwise it is no_results.
                val message = if (secondSearchAttempt) R.string.no_movies_found else R.string.no_results
                AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(
                                getString(R.string.ok)
                        ) { _: DialogInterface?, _: Int -> resetSearchView() }
                        .create().show()
            } else if (!searchedWithoutFilter) {
                // runSearch returns at once while currentSearchTask is set, so this retry starts
                // only if the finished task was already cleared through setSearchTask.
                secondSearchAttempt = true
                runSearch()
            }
        } else {
            searchResults.size
            // Results from the retry are shown only if the user agrees. No shows the empty
            // placeholder instead.
            if (secondSearchAttempt) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.search_again_title)
                        .setMessage(R.string.search_again_prompt)
                        .setCancelable(false)
                        .setPositiveButton(
                                getString(R.string.yes)
                        ) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            showSearchResults()
                        }
                        .setNegativeButton(
                                getString(R.string.no)
                        ) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            showEmptyPlaceholder()
                        }.create().show()
            } else {
                showSearchResults()
            }
        }
    }

    /**
     * Registers as a sync listener, which onDestroy removes, and turns on the options menu so the
     * toolbar query field is built. It restores the query, intro flag, results and cached batch
     * from saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        SyncManager.addListener(this)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("searchQuery") ?: ""
            introduceHelpShown = savedInstanceState.getBoolean("introduceHelpDialogWasShownAtStartup")
            if (savedInstanceState.containsKey("searchResult")) {
                searchResults.clear()
                @Suppress("UNCHECKED_CAST")
                searchResults.addAll(
                        savedInstanceState.getSerializable("searchResult") as ArrayList<BaseCollectionItem>
                )
            }
            val addingSaved = savedInstanceState.getSerializable("cached_AddItemsData")
            // Anything that is not an AddingItemsParams, null included, leaves no cached batch.
            cachedAddItemsData = if (addingSaved !is AddingItemsParams) null else addingSaved
        }
        // The mode comes from the preference, not the saved state, so it carries over to new
        // fragment instances. It defaults to DISC.
        itemType = MediaType2.values()[SettingsManager.getInstance().preferences.getInt(
                "search_tiem_type", MediaType2.DISC.ordinal
        )]
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.search_item_fragment, container, false)
        bindViews(fragmentView)
        return fragmentView
    }

    /**
     * Undoes the listener registration from onCreate, clears the query field's listeners and stops
     * the adapter's worker.
     */
    override fun onDestroy() {
        super.onDestroy()
        SyncManager.removeListener(this)
        searchEditText?.clearListeners()
        val adapter = searchResultList?.adapter as? SearchResultsAdapter
        adapter?.stopWorker()
    }

    /**
     * Hides the keyboard and keeps the adapter's selection states for showSearchResults to restore
     * on return.
     */
    override fun onPause() {
        super.onPause()
        (activity as MainBaseActivity).hideKeyboardFor(searchEditText?.getEditText())
        val adapter = searchResultList?.adapter as? SearchResultsAdapter
        savedSearchResults = adapter?.itemStates
    }

    /**
     * Rebuilds the menu on every call: it clears the menu, adds the search item with a fresh
     * action view and expands it, then reruns the current mode method. The mode methods use
     * searchEditText, so they must run after the action view is built.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }
        menu.clear()
        val searchItem = menu.add(
                Menu.NONE, R.id.action_bar_view_for_add_title_fragment, Menu.NONE,
                activity!!.getString(R.string.menu_Search)
        )
        // Reading searchActionView builds new edit and button views each time.
        searchItem.setActionView(searchActionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchItem.expandActionView()
        // Any type other than MOVIE or TV_SERIES falls back to the disc panel.
        when (itemType) {
            MediaType2.MOVIE -> showMovieMode()
            MediaType2.TV_SERIES -> showTvMode()
            MediaType2.DISC -> showDiscMode()
            else -> showDiscMode()
        }
        // The keyboard opens here only while the intro popup is off and only on the first pass.
        // When the popup is shown, onIntroduceDismissed opens the keyboard instead.
        if (!SettingsManager.getInstance().preferences.getBoolean(
                        "ShowAddItemIntroduceMessage",
                        SettingsManager.SETTINGS_DEFAULT_VALUE_ShowAddItemIntroduceMessage
                ) && keyboardShown
        ) {
            keyboardShown = false
            searchEditText?.getEditText()?.requestFocus()
            val inputMethodManager =
                    activity!!.getSystemService(
                            Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager
            inputMethodManager.toggleSoftInput(
                    InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    /**
     * Shows kept results again, shows the intro popup once if enabled, and shows the toolbar. It
     * then reads the editor, IMDb-lookup and groups results in that order, and each handler acts
     * only when its own screen is pending.
     */
    override fun onResume() {
        super.onResume()
        if (!searchResults.isEmpty()) {
            showSearchResults()
        }
        if (!introduceHelpShown && SettingsManager.getInstance().preferences.getBoolean(
                        "ShowAddItemIntroduceMessage",
                        SettingsManager.SETTINGS_DEFAULT_VALUE_ShowAddItemIntroduceMessage
                )
        ) {
            introduceHelpShown = true
            showIntroduceMessage()
        }
        // The query field is the toolbar's action view (onPrepareOptionsMenu), so the toolbar shows.
        (activity as? MainBaseActivity)?.showToolbar()
        // These run on every resume. Each one checks hasPendingFragment, so a normal resume does
        // nothing here.
        handlePersonalDataEditorResult()
        handleImdbLookupResult()
        handleGroupsResult()
    }

    /**
     * Saves the query, intro flag, results and pending batch under the keys that onCreate reads
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("searchQuery", searchQuery)
        outState.putBoolean(
                "introduceHelpDialogWasShownAtStartup", introduceHelpShown
        )
        outState.putSerializable(
                "searchResult", searchResults
        )
        outState.putSerializable("cached_AddItemsData", cachedAddItemsData)
    }

    private fun onAddSelectedClicked() {
        collectSelectedItems()
    }

    private fun onCreateTitleClicked() {
        (activity as MainBaseActivity).showFragment(Screen.CUSTOM_DISC_TITLE)
    }

    private fun openPersonalizationSettings() {
        (activity as MainBaseActivity).showFragmentWithArgs(
                Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS,
                null
        )
    }

    private fun openReportMissingDialog() {
        showReportMissingDialog()
    }

    private fun isBarcode(query: String): Boolean {
        return BarcodeUtils.isBarcode(query)
    }

    /**
     * Starts a search unless one is already running. Movie and series searches go by title with no
     * filter. A disc search goes by barcode when the query looks like one, otherwise by title, and
     * always sends the stored disc type label.
     */
    private fun runSearch() {
        if (currentSearchTask != null) {
            return
        }
        searchQuery = searchEditText!!.getEditText().text.toString()
        val request: ApiRequest
        when (itemType) {
            MediaType2.MOVIE -> {
                searchedWithoutFilter = true
                request = ApiRequest(ServiceCommand.SearchMovieByTitleV2)
                request.addParam("title", searchQuery)
            }
            MediaType2.TV_SERIES -> {
                searchedWithoutFilter = true
                request = ApiRequest(ServiceCommand.SearchSeries)
                request.addParam("title", searchQuery)
            }
            MediaType2.DISC -> {
                // BarcodeUtils decides whether the query is a barcode; the answer picks both the
                // command and the parameter name.
                if (isBarcode(searchQuery)) {
                    request = ApiRequest(ServiceCommand.SearchDiscTitleByBarcodeV2)
                    request.addParam("barcode", searchQuery)
                } else {
                    request = ApiRequest(ServiceCommand.SearchDiscTitleByTitleV2)
                    request.addParam("title", searchQuery)
                }
                val country = getCountry(itemType)
                // Example: with a set country on the first try, the country is sent and
                // searchedWithoutFilter is false. On the retry the same request is built without
                // the country, and the flag is true.
                if (country != Country.UNDEFINED && !secondSearchAttempt) {
                    request.addParam("country", country.mInnerName)
                    searchedWithoutFilter = false
                } else {
                    searchedWithoutFilter = true
                }
                val discTitleType = SettingsManager.getInstance().preferences.getString(
                        "add_title_disc_title_type",
                        DiscType.UNDEFINED.label
                ) ?: DiscType.UNDEFINED.label
                // A null preference falls back to the UNDEFINED label, so the type parameter is
                // always present.
                request.addParam("type", discTitleType)
            }
            else -> TODO("Implement for $itemType")
        }
        // The task holds the fragment through a WeakReference, so a pending search does not keep a
        // destroyed fragment reachable.
        val searchTask = SearchResultsTask(WeakReference<SearchItemFragment>(this), request)
        currentSearchTask = searchTask
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun getScreen(): Screen {
        return Screen.SEARCH_ITEM
    }

    override fun getExtraArgs(): Bundle? {
        return Bundle()
    }

    override fun getTitleResId(): Int {
        return R.string.empty_string
    }

    /**
     * Sync callbacks are posted to the UI thread and, unless the fragment is unusable, refresh
     * every row so the sync states show. With no activity the update is dropped.
     */
    override fun onOperationFinished(result: SyncManager.SyncFailure, params: SyncManager.SyncItemRequest) {
        val activity: Activity? = activity
        activity?.runOnUiThread(Runnable {
            if (isUnusable()) {
                return@Runnable
            }
            val adapterForRefresh = searchResultList?.adapter as? SearchResultsAdapter
            adapterForRefresh?.refreshAll()
        })
    }

    /**
     * The same UI-thread refresh, run when a sync is being prepared, so rows can show their
     * syncing state.
     */
    override fun onPreparing(params: SyncManager.SyncItemRequest) {
        val activity: Activity? = activity
        activity?.runOnUiThread(Runnable {
            if (isUnusable()) {
                return@Runnable
            }
            val adapterForRefresh = searchResultList?.adapter as? SearchResultsAdapter
            adapterForRefresh?.refreshAll()
        })
    }

    /**
     * Messages from the sync manager trigger the same full refresh; the message and codes
     * themselves are not shown.
     */
    override fun onMessage2(message: String?, errorCode: Int, dataIndex: Int) {
        val activity: Activity? = activity
        activity?.runOnUiThread(Runnable {
            if (isUnusable()) {
                return@Runnable
            }
            val adapterForRefresh = searchResultList?.adapter as? SearchResultsAdapter
            adapterForRefresh?.refreshAll()
        })
    }

    /**
     * The only way code outside runSearch changes currentSearchTask. A new search can start only
     * after this sets it back to null.
     */
    fun setSearchTask(searchTask: SearchResultsTask?) {
        currentSearchTask = searchTask
    }
}
