/*
 * Builds the collection screen's action-bar menu and two overflow popups, one for browsing and one
 * for when items are selected, and keeps their labels, icons and sizes in step with the saved
 * settings. The constructor inflates both popups, links each row to a MenuListener callback that
 * then closes the popup, and restores the search text and open flag from the saved Bundle.
 * populateMenu rebuilds the action bar and attaches a search view. refreshMenu and
 * updateSelectedMenuState relabel, resize and show a popup. updateFiltersButton writes
 * filtersActive, which updateOverflowIcon reads, so the filter button is always refreshed before
 * the icon. suppressQuery lets a programmatic setQuery skip one listener notification.
 */
package app.collection

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import app.collection.CollectionFragment.CollectionViewType as ViewMode
import app.core.AppSettings
import app.core.AppSettings.ThemeOption
import app.core.DateFormatter
import app.filter.FilterManager
import app.groups.GroupConfigManager
import app.model.OwnershipStatus
import app.model.SortField
import app.model.SortOrder
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.common.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions

/**
 * Holds no menu until populateMenu runs. savedState is read only once, at the end of init.
 */
class MenuController(
    private val context: Context,
    private val listener: MenuListener,
    private val savedState: Bundle?
) {
    /**
     * The controller only relays taps and search text. Every action is carried out by the
     * implementer, and onPrepareMenuRequested is the overflow item's cue to call refreshMenu.
     */
    interface MenuListener {
        fun onPrepareMenuRequested()
        fun onViewModeToggle()
        fun onListCustomize()
        fun onGroupsOpen()
        fun onFavoritesClear()
        fun onFavoritesToggle()
        fun onResetCollectionNumbersRequested()
        fun onPdfExport()
        fun onSelectAll()
        fun onFiltersOpen()
        fun onSortRequested()
        fun onSortDirectionRequested()
        fun onSearchQueryChanged(query: String)
        fun onDeleteRequested()
        fun onAddSelectedToFavorites()
        fun onRemoveSelectedFromFavorites()
        fun onLoanToRequested()
        fun onLentReturnedRequested()
        fun onWatchedToggle()
        fun onPersonalDataEditRequested()
    }

    /**
     * Bundle keys shared by saveState and the restore step in init. Both sides must use the same
     * strings.
     */
    private val searchStringKey = "SEARCH_STRING"
    private val searchActiveKey = "SEARCH_WAS_ACTIVE"

    /**
     * Latest query text. It is nullable because Bundle.getString returns null when the key is
     * absent.
     */
    var searchText: String? = ""

    /**
     * Null until populateMenu stores it. Every later update reaches it through safe calls, so
     * those updates do nothing before the menu exists.
     */
    private var menu: Menu? = null
    private var searchView: SearchView? = null
    /**
     * Set just before a programmatic setQuery. onQueryTextChange then swallows one change and
     * clears the flag.
     */
    private var suppressQuery = false
    /**
     * Restored from the Bundle or set by captureSearchState. When true, populateMenu reopens the
     * search view with searchText.
     */
    private var searchWasActive = false
    /**
     * Written only by updateFiltersButton and read by updateOverflowIcon to choose the
     * active-filter icon.
     */
    private var filtersActive = false

    /**
     * regularMenu is the browsing popup and selectedMenu is the popup shown while items are
     * selected. Each is sized by measuring its rows.
     */
    private val regularMenu = OverflowMenuLayout(context)
    private val selectedMenu = OverflowMenuLayout(context)

    private val changeViewText: TextView
    private val changeViewSettingsIcon: ImageView
    private val groupsText: TextView
    private val clearFavoritesText: TextView
    private val filtersText: TextView
    private val sortText: TextView
    private val sortDirectionText: TextView
    private val resetCollectionText: TextView
    private val pdfReportText: TextView
    private val favoritesText: TextView
    private val selectAllText: TextView
    private val selectedSelectAllText: TextView
    private val addFavoritesText: TextView
    private val loanText: TextView
    private val watchedText: TextView
    private val editPersonalText: TextView
    private val selectedPdfText: TextView
    private val deleteText: TextView

    init {
        // menuView!! throws if inflation yields null. The dismiss listener refreshes the filter
        // row and overflow icon after the popup closes, so filter changes made from it become
        // visible.
        val menuView = regularMenu.inflateMenu(R.layout.overflow_menu_layout_main, null)
        regularMenu.setDismissListener { updateFiltersButton() }

        changeViewText = menuView!!.findViewById(R.id.menu_item_change_view)
        changeViewText.setOnClickListener {
            listener.onViewModeToggle()
            regularMenu.dismiss()
        }

        changeViewSettingsIcon = menuView.findViewById(R.id.menu_item_change_view_settings)
        changeViewSettingsIcon.setOnClickListener {
            listener.onListCustomize()
            regularMenu.dismiss()
        }

        groupsText = menuView.findViewById(R.id.menu_item_groups)
        // On tablets the groups action sits in the action bar instead, added by populateMenu. The
        // row is hidden and gets no click listener.
        if (context.resources.getBoolean(R.bool.isTablet)) {
            groupsText.visibility = View.GONE
        } else {
            groupsText.visibility = View.VISIBLE
            groupsText.setOnClickListener {
                listener.onGroupsOpen()
                regularMenu.dismiss()
            }
        }

        clearFavoritesText = menuView.findViewById(R.id.menu_item_clear_favorites)
        clearFavoritesText.setOnClickListener {
            listener.onFavoritesClear()
            regularMenu.dismiss()
        }

        filtersText = menuView.findViewById(R.id.menu_item_filters)
        filtersText.setOnClickListener {
            listener.onFiltersOpen()
            regularMenu.dismiss()
        }

        sortText = menuView.findViewById(R.id.menu_item_sort)
        sortText.setOnClickListener {
            listener.onSortRequested()
            regularMenu.dismiss()
        }

        sortDirectionText = menuView.findViewById(R.id.menu_item_sort_direction)
        sortDirectionText.setOnClickListener {
            listener.onSortDirectionRequested()
            regularMenu.dismiss()
        }

        resetCollectionText = menuView.findViewById(R.id.menu_item_reset_collection_numbers)
        resetCollectionText.setOnClickListener {
            listener.onResetCollectionNumbersRequested()
            regularMenu.dismiss()
        }

        pdfReportText = menuView.findViewById(R.id.menu_item_pdf_report)
        pdfReportText.setOnClickListener {
            listener.onPdfExport()
            regularMenu.dismiss()
        }

        favoritesText = menuView.findViewById(R.id.menu_item_favorites)
        favoritesText.setOnClickListener {
            listener.onFavoritesToggle()
            regularMenu.dismiss()
        }

        selectAllText = menuView.findViewById(R.id.menu_item_select_all)
        selectAllText.setOnClickListener {
            listener.onSelectAll()
            regularMenu.dismiss()
        }

        // Same wiring as the regular popup, but every row here dismisses selectedMenu.
        val selectedMenuView = selectedMenu.inflateMenu(R.layout.overflow_menu_layout_for_selected_items, null)
        selectedMenu.setDismissListener { updateFiltersButton() }

        selectedSelectAllText = selectedMenuView!!.findViewById(R.id.menu_item_select_all)
        selectedSelectAllText.setOnClickListener {
            listener.onSelectAll()
            selectedMenu.dismiss()
        }

        addFavoritesText = selectedMenuView.findViewById(R.id.menu_item_add_to_favorites)
        addFavoritesText.setOnClickListener {
            // Add versus remove is decided by comparing the shown text with the string resource.
            // updateSelectedMenu sets that text from isFavorite, so the two places must use the
            // same resources.
            if (addFavoritesText.text == context.getString(R.string.add_to_favorites)) {
                listener.onAddSelectedToFavorites()
            } else {
                listener.onRemoveSelectedFromFavorites()
            }
            selectedMenu.dismiss()
        }

        loanText = selectedMenuView.findViewById(R.id.menu_item_loan_to)
        loanText.setOnClickListener {
            // As with favorites, the label set by updateSelectedMenu from loanReturned decides
            // which callback fires. Any other text means a new loan.
            if (loanText.text == context.getString(R.string.lent_returned)) {
                listener.onLentReturnedRequested()
            } else {
                listener.onLoanToRequested()
            }
            selectedMenu.dismiss()
        }

        watchedText = selectedMenuView.findViewById(R.id.menu_item_watched)
        watchedText.setOnClickListener {
            listener.onWatchedToggle()
            selectedMenu.dismiss()
        }

        editPersonalText = selectedMenuView.findViewById(R.id.menu_item_edit_personal_data)
        editPersonalText.setOnClickListener {
            listener.onPersonalDataEditRequested()
            selectedMenu.dismiss()
        }

        selectedPdfText = selectedMenuView.findViewById(R.id.menu_item_pdf_report)
        selectedPdfText.setOnClickListener {
            listener.onPdfExport()
            selectedMenu.dismiss()
        }

        deleteText = selectedMenuView.findViewById(R.id.menu_item_delete)
        deleteText.setOnClickListener {
            listener.onDeleteRequested()
            selectedMenu.dismiss()
        }

        // Without a saved state, searchText stays empty and search stays closed.
        if (savedState != null) {
            searchText = savedState.getString(searchStringKey)
            searchWasActive = savedState.getBoolean(searchActiveKey)
        }
    }

    /**
     * Query changes are stored in searchText and forwarded to the listener unless suppressQuery is
     * set.
     */
    private fun createSearchView(searchMenu: Menu): SearchViewWithoutSuggestions {
        return SearchViewWithoutSuggestions(context, searchMenu).apply {
            setOnSearchClickListener { }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Consumes the change caused by a restoring or clearing setQuery, so the
                    // listener is not told about text it did not type.
                    if (suppressQuery) {
                        suppressQuery = false
                        return true
                    }
                    searchText = newText
                    listener.onSearchQueryChanged(newText)
                    return true
                }

                // Returning false leaves submit handling to the SearchView's default behaviour.
                override fun onQueryTextSubmit(query: String): Boolean = false
            })
        }
    }

    /**
     * True only for a non-tablet device in landscape with the titles-flow-on-turn setting enabled.
     * populateMenu then leaves the action bar empty.
     */
    private fun isLandscapePhone(): Boolean {
        return !context.resources.getBoolean(R.bool.isTablet)
                && DateFormatter.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
                && AppSettings.getInstance().isTitlesFlowOnTurn
    }

    /**
     * Sets the loan and favorite labels that the click handlers compare against, then fits the
     * popup width to its widest row and recomputes its height.
     */
    private fun updateSelectedMenu(
        hideLoanButtons: Boolean,
        loanReturned: Boolean,
        isFavorite: Boolean,
        hideSelectAll: Boolean
    ) {
        // Hiding loan also hides the watched row. The lent or loan label is only set when the rows
        // are shown.
        if (hideLoanButtons) {
            loanText.visibility = View.GONE
            watchedText.visibility = View.GONE
        } else {
            loanText.visibility = View.VISIBLE
            watchedText.visibility = View.VISIBLE
            if (loanReturned) {
                loanText.setText(R.string.lent_returned)
            } else {
                loanText.setText(R.string.loan_to)
            }
        }

        if (isFavorite) {
            addFavoritesText.setText(R.string.remove_from_favorites)
        } else {
            addFavoritesText.setText(R.string.add_to_favorites)
        }

        // measure(0, 0) passes an UNSPECIFIED spec, so each row reports its natural width.
        selectedSelectAllText.measure(0, 0)
        addFavoritesText.measure(0, 0)
        loanText.measure(0, 0)
        watchedText.measure(0, 0)
        deleteText.measure(0, 0)

        var maxWidth = selectedSelectAllText.measuredWidth
        // Clamps a negative start width to 0 before the other rows are compared.
        if (maxWidth <= 0) {
            maxWidth = 0
        }
        if (addFavoritesText.measuredWidth > maxWidth) {
            maxWidth = addFavoritesText.measuredWidth
        }
        if (loanText.measuredWidth > maxWidth) {
            maxWidth = loanText.measuredWidth
        }
        if (watchedText.measuredWidth > maxWidth) {
            maxWidth = watchedText.measuredWidth
        }
        if (deleteText.measuredWidth > maxWidth) {
            maxWidth = deleteText.measuredWidth
        }

        // Example: row widths 120, 180, 150, 90 and 100 with a padding of 48 give a popup width of
        // 228.
        val padding = context.resources.getDimension(R.dimen.content_horizontal_huge_margin)
        selectedMenu.updateWidth((maxWidth + padding).toInt())

        if (hideSelectAll) {
            selectedSelectAllText.visibility = View.GONE
        } else {
            selectedSelectAllText.visibility = View.VISIBLE
        }

        // Height is recomputed after select-all visibility changes so the popup matches the rows
        // actually shown.
        selectedMenu.updateHeight()
    }

    /**
     * On tablets the icon marks a filter or the favorites filter, otherwise active parental
     * controls, otherwise the theme's plain icon. On phones a non-default group selection also
     * counts as filtering.
     */
    private fun updateOverflowIcon() {
        if (context.resources.getBoolean(R.bool.isTablet)) {
            // Parental controls count only when enabled and at least one orientation is allowed.
            // The same test appears in the phone branch and in updateFiltersButton.
            if (filtersActive || AppSettings.getInstance().isCollectionFavoritesFilterActive) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_filters_active)
            } else if (
                AppSettings.getInstance().isParentalControlsEnabled
                && (AppSettings.getInstance().isLandscapeAllowed || AppSettings.getInstance().isPortraitAllowed)
            ) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_actionbar_parental)
            } else {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)
                    ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_overflow_menu_drawable))
            }
            return
        }

        // The "Group2" preference stores an OwnershipStatus sort order, defaulting to
        // DUMMY_OWNED_RENTAL_DIGITAL.
        val preferences = AppSettings.getInstance().preferences
        val currentGroupStatus = OwnershipStatus.fromSortOrder(
            preferences.getInt("Group2", OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL.sortOrder)
        )

        val defaultGroupConfig = if (GroupConfigManager.groupConfigs.containsKey(OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL)) {
            GroupConfigManager.groupConfigs[OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL]!!
        } else {
            null
        }

        // With an enabled default config, DUMMY_ALL and DUMMY_OWNED_RENTAL_DIGITAL both count as
        // default. With a disabled config only DUMMY_OWNED_RENTAL_DIGITAL counts. With no config,
        // any status counts. Example: enabled config and Group2 set to DUMMY_ALL's sort order give
        // true, so the icon is plain unless a filter or favorites filter is on.
        val isDefaultGroupFilterActive = when {
            defaultGroupConfig != null && defaultGroupConfig.enabled -> {
                currentGroupStatus == OwnershipStatus.DUMMY_ALL ||
                    currentGroupStatus == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL
            }

            defaultGroupConfig != null -> {
                currentGroupStatus == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL
            }

            else -> true
        }

        // Any of an active filter, a non-default group or the favorites filter selects the
        // active-filter icon.
        if (!filtersActive && isDefaultGroupFilterActive && !AppSettings.getInstance().isCollectionFavoritesFilterActive) {
            if (
                AppSettings.getInstance().isParentalControlsEnabled
                && (AppSettings.getInstance().isLandscapeAllowed || AppSettings.getInstance().isPortraitAllowed)
            ) {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_actionbar_parental)
            } else {
                menu?.findItem(R.id.action_bar_btn_overflow_menu)
                    ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_overflow_menu_drawable))
            }
        } else {
            menu?.findItem(R.id.action_bar_btn_overflow_menu)?.setIcon(R.drawable.ic_filters_active)
        }
    }

    /**
     * Clears and rebuilds the action bar, keeping the Menu so later updates can find its items by
     * id.
     */
    fun populateMenu(menuInstance: Menu) {
        menu = menuInstance
        menuInstance.clear()

        // A landscape phone gets an empty action bar. Later lookups by id then return null and
        // change nothing.
        if (isLandscapePhone()) {
            return
        }

        if (context.resources.getBoolean(R.bool.isTablet)) {
            // Tablet-only action bar items that stand in for the groups and change-view popup
            // rows.
            menu?.add(0, R.id.action_bar_btn_groups_filter, 0, context.getString(R.string.groups))
                ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_group_owned_rented_digital_light_drawable))
                ?.setOnMenuItemClickListener {
                    listener.onGroupsOpen()
                    true
                }
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            menu?.add(0, R.id.action_bar_btn_change_view, 0, context.getString(R.string.change_view))
                ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_wall_mode_drawable))
                ?.setOnMenuItemClickListener {
                    listener.onViewModeToggle()
                    true
                }
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            // Sets the change-view item's title and icon to the current mode right after the item
            // is added.
            updateChangeViewButton(AppSettings.getInstance().selectedCollectionViewType)
        }

        // Caps the expanded search at screen width minus two toolbar heights. Example: 1080 px
        // wide with a 168 px toolbar allows 744 px.
        searchView = createSearchView(menuInstance).apply {
            setMaxWidth(
                (this@MenuController.context.resources.displayMetrics.widthPixels
                        - this@MenuController.context.resources.getDimension(R.dimen.toolbar_height) * 2).toInt()
            )
        }

        menu?.add(0, R.id.action_bar_btn_search, 0, context.getString(R.string.menu_Search))
            ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_search_drawable))
            ?.setActionView(searchView)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu?.add(0, R.id.action_bar_btn_overflow_menu, 0, context.getString(R.string.menu))
            ?.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_overflow_menu_drawable))
            ?.setOnMenuItemClickListener {
                listener.onPrepareMenuRequested()
                true
            }
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // updateFiltersButton sets filtersActive before the icon is chosen. Position 0 keeps the
        // clear-favorites row hidden.
        updateFiltersButton()
        updateOverflowIcon()
        updateMenuLabels(0)

        // Reopens the search that was open before and puts back its text. suppressQuery keeps that
        // restored text from being reported again as a new change.
        if (searchWasActive) {
            searchView!!.isIconified = false
            suppressQuery = true
            searchView!!.setQuery(searchText, true)
        }
    }

    /**
     * Saves nothing until a search view exists. The saved flag is true when the view is expanded,
     * not iconified.
     */
    fun saveState(outState: Bundle) {
        if (searchView != null) {
            outState.putString(searchStringKey, searchText)
            outState.putBoolean(searchActiveKey, !searchView!!.isIconified)
        }
    }

    /**
     * Records whether search is expanded so the next populateMenu reopens it.
     */
    fun captureSearchState() {
        searchView?.let { view ->
            searchWasActive = !view.isIconified
        }
    }

    /**
     * Focuses the search view only when it is visible.
     */
    fun focusSearch() {
        searchView?.let { view ->
            if (view.visibility == View.VISIBLE) {
                view.requestFocus()
            }
        }
    }

    /**
     * Requires a search view created by populateMenu, since the !! throws otherwise. The explicit
     * reset afterwards keeps the flag from lingering if setQuery produced no change callback.
     */
    fun clearSearch() {
        searchView!!.isIconified = true
        suppressQuery = true
        searchView!!.setQuery("", true)
        suppressQuery = false
    }

    /**
     * Relabels and resizes the browsing popup for the given position before showing it. With the
     * favorites filter on, a position above 0 shows the clear-favorites row.
     */
    fun refreshMenu(position: Int) {
        updateMenuLabels(position)
        regularMenu.show()
    }

    /**
     * Public entry for the selection popup. Labels and size are updated before it is shown, so the
     * click handlers see the new text.
     */
    fun updateSelectedMenuState(
        hideLoanButtons: Boolean,
        loanReturned: Boolean,
        isFavorite: Boolean,
        hideSelectAll: Boolean
    ) {
        updateSelectedMenu(hideLoanButtons, loanReturned, isFavorite, hideSelectAll)
        selectedMenu.show()
    }

    /**
     * On tablets the action bar item shows the current mode, while the popup row names the next
     * one in the order WALL, LIST, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN, back to WALL. The
     * settings icon is hidden only for split screen. On phones LIST and WALL name each other, and
     * any other mode gets the generic label.
     */
    fun updateChangeViewButton(listViewMode: ViewMode) {
        if (context.resources.getBoolean(R.bool.isTablet)) {
            val item = menu?.findItem(R.id.action_bar_btn_change_view)
            if (item != null) {
                when (listViewMode) {
                    ViewMode.WALL -> {
                        item.title = context.getString(R.string.wall_mode)
                        item.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_wall_mode_drawable))
                    }

                    ViewMode.LIST -> {
                        item.title = context.getString(R.string.list_mode)
                        item.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_small_list_mode_drawable))
                    }

                    ViewMode.TABLET_BIG_LIST -> {
                        item.title = context.getString(R.string.big_list_mode)
                        item.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_list_mode_drawable))
                    }

                    ViewMode.TABLET_SPLIT_SCREEN -> {
                        item.title = context.getString(R.string.titles_flow_mode)
                        item.setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_coverflow_mode_drawable))
                    }

                    else -> Unit
                }
            }

            when (listViewMode) {
                ViewMode.WALL -> {
                    changeViewText.text = context.getString(R.string.list_mode)
                    changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                        ThemeUtils.getThemeDrawable(context, R.attr.ic_small_list_mode_drawable),
                        null,
                        null,
                        null
                    )
                    changeViewSettingsIcon.visibility = View.VISIBLE
                }

                ViewMode.LIST -> {
                    changeViewText.text = context.getString(R.string.big_list_mode)
                    changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                        ThemeUtils.getThemeDrawable(context, R.attr.ic_list_mode_drawable),
                        null,
                        null,
                        null
                    )
                    changeViewSettingsIcon.visibility = View.VISIBLE
                }

                ViewMode.TABLET_BIG_LIST -> {
                    changeViewText.text = context.getString(R.string.titles_flow_mode)
                    changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                        ThemeUtils.getThemeDrawable(context, R.attr.ic_coverflow_mode_drawable),
                        null,
                        null,
                        null
                    )
                    changeViewSettingsIcon.visibility = View.VISIBLE
                }

                ViewMode.TABLET_SPLIT_SCREEN -> {
                    changeViewText.text = context.getString(R.string.wall_mode)
                    changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                        ThemeUtils.getThemeDrawable(context, R.attr.ic_wall_mode_drawable),
                        null,
                        null,
                        null
                    )
                    changeViewSettingsIcon.visibility = View.GONE
                }

                else -> Unit
            }
        } else {
            changeViewSettingsIcon.visibility = View.VISIBLE
            if (listViewMode == ViewMode.LIST) {
                changeViewText.text = context.getString(R.string.wall_mode)
                changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemeDrawable(context, R.attr.ic_wall_mode_drawable),
                    null,
                    null,
                    null
                )
            } else if (listViewMode == ViewMode.WALL) {
                changeViewText.text = context.getString(R.string.list_mode)
                changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemeDrawable(context, R.attr.ic_small_list_mode_drawable),
                    null,
                    null,
                    null
                )
            } else {
                changeViewText.text = context.getString(R.string.change_view)
                changeViewText.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemeDrawable(context, R.attr.ic_wall_mode_drawable),
                    null,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Rebuilds the browsing popup's labels, tracks the widest measured row to set the popup width,
     * then refreshes the filter row, overflow icon and favorites row.
     */
    fun updateMenuLabels(position: Int) {
        val preferences = AppSettings.getInstance().preferences
        val sortField = AppSettings.DEFAULT_COLLECTION_SORT_TYPE
        // "sort_item_position" holds a SortField code. An unknown code maps to UNDEFINED and falls
        // back to the default sort field.
        val sortItemPosition = preferences.getInt("sort_item_position", sortField.code)
        var selectedSortField = SortField.fromCode(sortItemPosition)
        if (selectedSortField == SortField.UNDEFINED) {
            selectedSortField = sortField
        }

        sortText.text = String.format(
            context.getString(R.string.sort_by),
            context.getString(selectedSortField.labelRes)
        )
        sortText.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemeDrawable(context, R.attr.ic_sort_drawable),
            null,
            null,
            null
        )
        sortText.measure(0, 0)

        var maxWidth = sortText.measuredWidth
        if (maxWidth <= 0) {
            maxWidth = 0
        }

        val sortDirectionOption = AppSettings.getInstance().preferences.getInt(
            "sort_direction_option",
            AppSettings.DEFAULT_SORT_ORDER.value
        )
        // An undefined stored direction falls back to the selected field's own default direction.
        var resolvedSortOrder = SortOrder.fromValue(sortDirectionOption)
        if (resolvedSortOrder == SortOrder.UNDEFINED) {
            resolvedSortOrder = selectedSortField.direction
        }

        // Guards the upper index. Example: a 2-entry array with sortDirection 2 uses entry 0.
        val sortDirection = if (context.resources.getStringArray(R.array.settings_sort_direction).size > resolvedSortOrder.sortDirection) {
            context.resources.getStringArray(R.array.settings_sort_direction)[resolvedSortOrder.sortDirection]
        } else {
            context.resources.getStringArray(R.array.settings_sort_direction)[0]
        }

        sortDirectionText.text = String.format(context.getString(R.string.sort_dir), sortDirection)
        sortDirectionText.setCompoundDrawablesWithIntrinsicBounds(
            ThemeUtils.getThemeDrawable(context, resolvedSortOrder.iconResId),
            null,
            null,
            null
        )
        sortDirectionText.measure(0, 0)

        if (sortDirectionText.measuredWidth > maxWidth) {
            maxWidth = sortDirectionText.measuredWidth
        }

        // Shown only when the favorites filter is active and position is above 0. It is measured
        // even when gone.
        clearFavoritesText.visibility = if (AppSettings.getInstance().isCollectionFavoritesFilterActive && position > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        clearFavoritesText.measure(0, 0)

        if (clearFavoritesText.measuredWidth > maxWidth) {
            maxWidth = clearFavoritesText.measuredWidth
        }

        // Unlike updateOverflowIcon, the default here is DEFAULT_RENTAL_TYPE, and only one status
        // counts as default: DUMMY_ALL with an enabled config, otherwise
        // DUMMY_OWNED_RENTAL_DIGITAL.
        val currentGroupStatus = OwnershipStatus.fromSortOrder(
            AppSettings.getInstance().preferences.getInt(
                "Group2",
                AppSettings.DEFAULT_RENTAL_TYPE.sortOrder
            )
        )
        val groupConfigs = GroupConfigManager.groupConfigs
        val isDefaultGroupFilterActive = if (
            groupConfigs.containsKey(OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL)
            && GroupConfigManager.groupConfigs[OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL]!!.enabled
        ) {
            currentGroupStatus == OwnershipStatus.DUMMY_ALL
        } else {
            currentGroupStatus == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL
        }

        if (context.resources.getBoolean(R.bool.isTablet)) {
            val menuItem = menu?.findItem(R.id.action_bar_btn_groups_filter)
            if (menuItem != null) {
                // A non-default group with its own icon (iconRes not -1) shows that icon.
                // Otherwise the theme-specific variant of the status icon is used.
                if (!isDefaultGroupFilterActive && currentGroupStatus.iconRes != -1) {
                    menuItem.setIcon(currentGroupStatus.iconRes)
                } else if (AppSettings.getInstance().applicationTheme == ThemeOption.WHITE) {
                    menuItem.setIcon(currentGroupStatus.whiteThemeIcon)
                } else {
                    menuItem.setIcon(currentGroupStatus.blackThemeIcon)
                }
            }
        } else {
            // Phones show the group in the popup row, using the configured group name, and count
            // its width.
            groupsText.text = GroupConfigManager.getConfiguredName(context, currentGroupStatus)

            val groupIcon = if (!isDefaultGroupFilterActive && currentGroupStatus.iconRes != -1) {
                context.resources.getDrawable(currentGroupStatus.iconRes)
            } else if (AppSettings.getInstance().applicationTheme == ThemeOption.WHITE) {
                context.resources.getDrawable(currentGroupStatus.whiteThemeIcon)
            } else {
                context.resources.getDrawable(currentGroupStatus.blackThemeIcon)
            }

            groupsText.setCompoundDrawablesWithIntrinsicBounds(groupIcon, null, null, null)
            groupsText.measure(0, 0)

            if (groupsText.measuredWidth > maxWidth) {
                maxWidth = groupsText.measuredWidth
            }
        }

        // Only phones include the change-view row's width.
        if (!context.resources.getBoolean(R.bool.isTablet)) {
            changeViewText.measure(0, 0)
            if (changeViewText.measuredWidth > maxWidth) {
                maxWidth = changeViewText.measuredWidth
            }
        }

        // Sets the change-view row text and the tablet action bar item for the current view mode.
        updateChangeViewButton(AppSettings.getInstance().selectedCollectionViewType)

        filtersText.measure(0, 0)
        if (filtersText.measuredWidth > maxWidth) {
            maxWidth = filtersText.measuredWidth
        }

        favoritesText.measure(0, 0)
        if (favoritesText.measuredWidth > maxWidth) {
            maxWidth = favoritesText.measuredWidth
        }

        resetCollectionText.measure(0, 0)
        if (resetCollectionText.measuredWidth > maxWidth) {
            maxWidth = resetCollectionText.measuredWidth
        }

        selectAllText.measure(0, 0)
        if (selectAllText.measuredWidth > maxWidth) {
            maxWidth = selectAllText.measuredWidth
        }

        // Final width is the widest measured row plus the horizontal margin. Height is recomputed
        // after visibility changes.
        val padding = context.resources.getDimension(R.dimen.content_horizontal_huge_margin)
        regularMenu.updateWidth((maxWidth + padding).toInt())
        regularMenu.updateHeight()

        // updateFiltersButton also calls updateOverflowIcon, so the icon reflects the current
        // filter state.
        updateFiltersButton()
        updateFavoritesButton()
    }

    /**
     * Green text with the favorite-on icon while the favorites filter is active, theme colours
     * otherwise.
     */
    fun updateFavoritesButton() {
        if (AppSettings.getInstance().isCollectionFavoritesFilterActive) {
            favoritesText.setTextColor(context.resources.getColor(R.color.active_green))
            favoritesText.setCompoundDrawablesWithIntrinsicBounds(
                context.resources.getDrawable(R.drawable.ic_screen_menu_favorite_on),
                null,
                null,
                null
            )
        } else {
            favoritesText.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            favoritesText.setCompoundDrawablesWithIntrinsicBounds(
                ThemeUtils.getThemeDrawable(context, R.attr.ic_favorites_drawable),
                null,
                null,
                null
            )
        }
    }

    /**
     * NO_FILTER shows either the parental-controls label or the plain filters label, and clears
     * filtersActive. QUICK_FILTER shows a generic active label, and FILTER shows the filter's own
     * title, and both set filtersActive. Any other mode leaves the row and flag unchanged.
     */
    fun updateFiltersButton() {
        val quickFilter = FilterManager.getInstance().getCurrentFilter()
        if (quickFilter.mode == FilterManager.FilterMode.NO_FILTER) {
            if (
                AppSettings.getInstance().isParentalControlsEnabled
                && (AppSettings.getInstance().isLandscapeAllowed || AppSettings.getInstance().isPortraitAllowed)
            ) {
                filtersText.setText(R.string.parental_active)
                filtersText.setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
                filtersText.setCompoundDrawablesWithIntrinsicBounds(
                    context.resources.getDrawable(R.drawable.ic_screen_menu_parental_control),
                    null,
                    null,
                    null
                )
                filtersActive = false
            } else {
                filtersText.setText(R.string.filters)
                filtersText.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                filtersText.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemeDrawable(context, R.attr.ic_filter_unactive_drawable),
                    null,
                    null,
                    null
                )
                filtersActive = false
            }
        } else if (quickFilter.mode == FilterManager.FilterMode.QUICK_FILTER) {
            filtersText.setText(R.string.filters_active)
            filtersText.setTextColor(context.resources.getColor(R.color.active_green))
            filtersText.setCompoundDrawablesWithIntrinsicBounds(
                context.resources.getDrawable(R.drawable.ic_filter_active),
                null,
                null,
                null
            )
            filtersActive = true
        } else if (quickFilter.mode == FilterManager.FilterMode.FILTER) {
            // Uses the current filter's displayTitle as the label.
            filtersText.text = quickFilter.displayTitle
            filtersText.setTextColor(context.resources.getColor(R.color.active_green))
            filtersText.setCompoundDrawablesWithIntrinsicBounds(
                context.resources.getDrawable(R.drawable.ic_filter_active),
                null,
                null,
                null
            )
            filtersActive = true
        }

        // Runs after filtersActive is updated, which the icon choice depends on.
        updateOverflowIcon()
    }
}
