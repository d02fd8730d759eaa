/*
 * Shows a week's disc releases in a list, with a week selector, a search box that filters the
 * list, and an overflow menu that picks a country and a disc type. Those choices, and the small or
 * big list mode, live in shared preferences. initViews builds the overflow menu and finds the
 * views, and onPrepareOptionsMenu rebuilds the action bar items. loadReleases starts a
 * ReleasesLoadTask that holds the fragment weakly. refreshList wraps the shared releases list in a
 * fresh ReleasesAdapter, stopping the old adapter and replacing its scroll listener. The filter
 * text, first visible position and week selector state are kept across pause and recreation, then
 * reapplied when views and menu are rebuilt.
 */
package app.releases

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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AppSettings
import app.database.MovieDatabase
import app.itemdetails.ItemDetailsFragment
import app.model.Country
import app.model.DataSource
import app.model.Disc
import app.model.MediaFormat
import app.model.MediaType2
import app.releases2.ReleasesLoadTask
import app.settings.PreferenceKey
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.FragmentRouter.Screen
import app.util.ThemeUtils
import app.util.Validator
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.releases.ReleaseListLayoutManager
import dk.alvelor.mymoviesforandroidcore.ui.releases.WeekSelectorHorizontalListView
import java.lang.ref.WeakReference

/**
 * Implements Validator through validate below, which uses up a non-empty search filter by clearing
 * it and otherwise reports false.
 */
class ReleasesListFragment : BaseFragment(), Validator {

    /**
     * Assigned only in initViews and may stay null if the layout has no such view, so callers must
     * check it.
     */
    var weekSelector: WeekSelectorHorizontalListView? = null
        private set
    var loadingPlaceholder: ProgressBar? = null
        private set
    var emptyPlaceholder: TextView? = null
        private set

    private var releaseListView: RecyclerView? = null
    private var loadTask: ReleasesLoadTask? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var overflowMenu: OverflowMenuLayout? = null
    private var changeViewItem: MenuItem? = null
    private var countryItem: LinearLayout? = null
    private var discTypeItem: LinearLayout? = null
    private var countryIcon: ImageView? = null
    private var discTypeIcon: ImageView? = null
    private var countryText: TextView? = null
    private var discTypeText: TextView? = null
    private var filterString: String? = null
    private var searchItem: MenuItem? = null
    private var searchView: SearchViewWithoutSuggestions? = null
    /**
     * A value of -1 means no scroll position is waiting to be restored. It is set from saved state
     * in onCreate or from the list in onPause, and refreshList uses it once.
     */
    private var firstVisiblePosition: Int = -1
    /**
     * A copy of the week selector state taken in onPause, applied again by initViews when the view
     * is recreated, and dropped in onDestroy.
     */
    private var savedWeekState: WeekSelectorHorizontalListView.WeekSelectorState? = null

    /**
     * The same list instance is passed to every adapter this fragment creates, so each adapter
     * works over its current contents.
     */
    val releases: ArrayList<Disc> = ArrayList()

    /**
     * Stored in preferences by ordinal under "ReleasesListViewType", so SMALL is 0 and BIG is 1.
     * Reordering these constants would change what saved values mean.
     */
    enum class ReleaseListViewType {
        SMALL,
        BIG
    }

    /**
     * Must run before any call to updateFilterLabels, because that method uses the menu views
     * found here with non-null assertions.
     */
    private fun initViews(view: View) {
        overflowMenu = OverflowMenuLayout(context!!)
        val menu = overflowMenu!!.inflateMenu(R.layout.drop_down_menu_releases, null)!!
        countryItem = menu.findViewById<LinearLayout>(R.id.menu_item_country)
        countryIcon = menu.findViewById<ImageView>(R.id.menu_item_country_icon)
        countryText = menu.findViewById<TextView>(R.id.menu_item_country_text)
        // The picker dialog is opened first and the pop-up menu is dismissed right after, so the
        // dialog replaces the menu on screen.
        countryItem!!.setOnClickListener {
            pickCountry()
            overflowMenu!!.dismiss()
        }
        discTypeItem = menu.findViewById<LinearLayout>(R.id.menu_item_select_disc_type)
        discTypeIcon = menu.findViewById<ImageView>(R.id.menu_item_select_disc_type_icon)
        discTypeText = menu.findViewById<TextView>(R.id.menu_item_select_disc_type_text)
        discTypeItem!!.setOnClickListener {
            pickDiscType()
            overflowMenu!!.dismiss()
        }
        // Fills the country and disc type rows from preferences and sizes the pop-up to fit them.
        // This needs the six menu views assigned just above.
        updateFilterLabels()
        releaseListView = view.findViewById<RecyclerView>(R.id.release_list)
        loadingPlaceholder = view.findViewById<ProgressBar>(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById<TextView>(R.id.empty_placeholder)
        weekSelector = view.findViewById<WeekSelectorHorizontalListView>(R.id.week_selector_list)
        // Restores the selector only when a state was saved by an earlier onPause and the view
        // exists in this layout.
        if (weekSelector != null) {
            weekSelector!!.initialize(this)
            val savedState = savedWeekState
            if (savedState != null) {
                weekSelector!!.setState(savedState)
            }
        }
    }

    /**
     * Each text change stores the query and tells the current adapter, if it is a ReleasesAdapter,
     * to filter and redraw. Submit returns false, so the SearchView keeps its default submit
     * handling.
     */
    private fun createSearchView(menu: Menu?): SearchViewWithoutSuggestions {
        val searchView = SearchViewWithoutSuggestions(context, menu)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Kept in a field so adapters built later by refreshList or toggleViewType start
                // with the same filter.
                filterString = newText
                (getReleaseList()?.adapter as? ReleasesAdapter)?.filter(filterString)
                (getReleaseList()?.adapter as? ReleasesAdapter)?.notifyDataSetChanged()
                return true
            }
        })
        return searchView
    }

    private fun toggleViewType() {
        val sharedPrefs = AppSettings.getInstance().getPreferences()
        // The stored int indexes values() directly, so any saved value other than 0 or 1 would
        // throw. For example, a stored 1 gives BIG, which is toggled to SMALL, and 0 is written
        // back.
        val listViewType: ReleaseListViewType = ReleaseListViewType.values()[sharedPrefs.getInt(
            "ReleasesListViewType",
            AppSettings.defaultThumbSize.ordinal
        )]
        val newListViewType: ReleaseListViewType
        when (listViewType) {
            ReleaseListViewType.BIG -> newListViewType = ReleaseListViewType.SMALL

            ReleaseListViewType.SMALL -> newListViewType = ReleaseListViewType.BIG
        }
        // commit writes synchronously, so updateListModeIcon on the next line already reads the
        // new mode.
        sharedPrefs.edit().putInt("ReleasesListViewType", newListViewType.ordinal)
            .commit()
        updateListModeIcon()
        val adapter = ReleasesAdapter(
            WeakReference(this),
            newListViewType,
            releases,
            filterString,
            View.OnClickListener { v: View? -> this.openDetails(v!!) })
        (releaseListView?.getAdapter() as? ReleasesAdapter)?.stop()
        // The old adapter was stopped just before. A new adapter is needed because the view type
        // is fixed when the adapter is built.
        releaseListView!!.setAdapter(adapter)
        // The previous listener points at the old adapter, so it is removed. That leaves a single
        // listener bound to the new adapter.
        scrollListener?.let { releaseListView!!.removeOnScrollListener(it) }
        scrollListener = ReleasesScrollListener(WeakReference(adapter))
        releaseListView!!.addOnScrollListener(scrollListener!!)
    }

    /**
     * Reads the current country by its stored name and preselects it in the dialog. A new choice
     * is saved, the labels and menu width are updated, and releases are loaded again for that
     * country.
     */
    private fun pickCountry() {
        val country = Country.fromName(
            AppSettings.getInstance().getPreferences().getString(
                "ReleasesCountry",
                AppSettings.defaultCountry.name
            )
        )
        DialogHelper.showCountryListDialog(
            context,
            country,
            false,
            { newCountry: Country ->
                AppSettings.getInstance().getPreferences().edit()
                    .putString("ReleasesCountry", newCountry.name).commit()
                updateFilterLabels()
                loadReleases()
            })
    }

    /**
     * The disc type is stored by its label. The UNDEFINED default stands for no restriction and is
     * shown as the "all" string in updateFilterLabels.
     */
    private fun pickDiscType() {
        val discTypeLabel = AppSettings.getInstance().getPreferences().getString(
            PreferenceKey.RELEASES_DISC_TYPE.name,
            MediaFormat.UNDEFINED.label
        )
        val discType: MediaFormat = MediaFormat.fromLabel(discTypeLabel)
        DialogHelper.showContentFilterDialog(
            context, discType, true, { newDiscType: MediaFormat ->
                AppSettings.getInstance().getPreferences().edit()
                    .putString(PreferenceKey.RELEASES_DISC_TYPE.name, newDiscType.label).commit()
                updateFilterLabels()
                loadReleases()
            })
    }

    /**
     * The tapped row's tag must hold its Disc. If the local database knows the item, details open
     * from the database. Otherwise they open from the server, with the item type given as DISC.
     */
    private fun openDetails(v: View) {
        if (activity == null) {
            return
        }

        val item: Disc = v.getTag() as Disc
        val result = MovieDatabase.isItemKnown(item.idOnServer)
        result.hasError()
        // A null value counts the same as false, so the item is then treated as unknown and loaded
        // from the server.
        if (result.value == true) {
            val bundle = Bundle()
            bundle.putString("InitialItemId", item.idOnServer)
            bundle.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.DB
            )
            (activity as? MainBaseActivity)?.showFragmentWithArgs(Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, bundle)
        } else {
            val bundle = Bundle()
            bundle.putString("InitialItemId", item.idOnServer)
            bundle.putSerializable(
                "InitialItemCollectionType",
                MediaType2.DISC
            )
            bundle.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.SERVER
            )
            (activity as MainBaseActivity).showFragmentWithArgs(
                Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                bundle
            )
        }
    }

    /**
     * Sets the title and icon of the view mode button from the stored mode. It needs
     * changeViewItem, which onPrepareOptionsMenu creates only on tablets, and is called only after
     * that item exists.
     */
    private fun updateListModeIcon() {
        val preferences = AppSettings.getInstance().preferences
        val viewType: ReleaseListViewType = ReleaseListViewType.values()[preferences.getInt(
            "ReleasesListViewType",
            AppSettings.defaultThumbSize.ordinal
        )]

        when (viewType) {
            ReleaseListViewType.SMALL -> {
                changeViewItem!!.setTitle(getString(R.string.list_mode))
                changeViewItem!!.setIcon(
                    ThemeUtils.getThemeDrawable(
                        context,
                        R.attr.ic_small_list_mode_drawable
                    )
                )
            }
            ReleaseListViewType.BIG -> {
                changeViewItem!!.setTitle(getString(R.string.big_list_mode))
                changeViewItem!!.setIcon(
                    ThemeUtils.getThemeDrawable(
                        context,
                        R.attr.ic_list_mode_drawable
                    )
                )
            }
        }
    }

    /**
     * Shows the stored country flag and name and the stored disc type icon and label, then resizes
     * the pop-up menu to fit the wider row.
     */
    private fun updateFilterLabels() {
        // Update country
        val countryName = AppSettings.getInstance().getPreferences().getString(
            "ReleasesCountry",
            AppSettings.defaultCountry.name
        )
        val country = Country.fromName(countryName)
        countryIcon!!.setImageResource(country.flagResId)
        countryText!!.setText(getString(country.nameResId))

        // Update disc type
        val discTypeLabel = AppSettings.getInstance().getPreferences().getString(
            PreferenceKey.RELEASES_DISC_TYPE.name,
            MediaFormat.UNDEFINED.label
        )
        val discType: MediaFormat = MediaFormat.fromLabel(discTypeLabel)
        discTypeIcon!!.setImageResource(discType.iconResId)
        // UNDEFINED means no disc type filter, so it shows the localized "all" text instead of its
        // own label.
        discTypeText!!.setText(if (discType === MediaFormat.UNDEFINED) getString(R.string.all) else discType.label)

        // Make sure the pop-up menu fits the longest of the strings
        countryItem!!.measure(0, 0)
        val countryWidth = if (countryItem!!.getMeasuredWidth() > 0) countryItem!!.getMeasuredWidth() else 0
        discTypeItem!!.measure(0, 0)
        val discTypeWidth = discTypeItem!!.getMeasuredWidth()
        val maxWidth = if (discTypeWidth > countryWidth) discTypeWidth else countryWidth
        overflowMenu!!.updateWidth((maxWidth + context!!.getResources()
            .getDimension(R.dimen.content_horizontal_huge_margin)).toInt())
        overflowMenu!!.updateHeight()
    }

    /**
     * Returns null until initViews has run.
     */
    fun getReleaseList(): RecyclerView? {
        return releaseListView
    }

    /**
     * Builds a new adapter for the stored view mode, sets the layout manager and fall-down
     * animation, restores any pending scroll, and shows the list while hiding both placeholders.
     * It needs initViews to have run, because releaseListView is asserted non-null.
     */
    fun refreshList() {
        val sharedPrefs = AppSettings.getInstance().preferences
        val listViewType = ReleaseListViewType.values()[sharedPrefs.getInt(
            "ReleasesListViewType",
            AppSettings.defaultThumbSize.ordinal
        )]
        (releaseListView?.getAdapter() as? ReleasesAdapter)?.stop()
        val adapter = ReleasesAdapter(
            WeakReference(this),
            listViewType,
            releases,
            filterString,
            View.OnClickListener { v: View? -> this.openDetails(v!!) })
        releaseListView!!.setAdapter(adapter)
        scrollListener?.let { releaseListView!!.removeOnScrollListener(it) }
        scrollListener = ReleasesScrollListener(WeakReference(adapter))
        releaseListView!!.addOnScrollListener(scrollListener!!)
        releaseListView?.setLayoutManager(ReleaseListLayoutManager(context, LinearLayoutManager.VERTICAL))
        releaseListView?.setLayoutAnimation(
            AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.layout_animation_fall_down
            )
        )
        // The pending position is used once and then reset, so later refreshes do not jump back to
        // it.
        if (firstVisiblePosition != -1) {
            (releaseListView?.getLayoutManager() as? ReleaseListLayoutManager)?.scrollToPosition(
                firstVisiblePosition
            )
            firstVisiblePosition = -1
        }
        releaseListView?.setVisibility(View.VISIBLE)
        loadingPlaceholder?.setVisibility(View.GONE)
        emptyPlaceholder?.setVisibility(View.GONE)
    }

    /**
     * Any earlier task is only flagged cancelled, not waited for. The new task runs on the shared
     * thread pool, so tasks can overlap in time.
     */
    fun loadReleases() {
        if (loadTask != null) {
            loadTask!!.setCancelled(true)
        }
        loadTask = ReleasesLoadTask(WeakReference(this))
        loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * A null or empty reason falls back to the generic no-results text.
     */
    fun showEmptyState(reason: String?) {
        releaseListView?.setVisibility(View.GONE)
        loadingPlaceholder?.setVisibility(View.GONE)
        if (TextUtils.isEmpty(reason)) {
            emptyPlaceholder?.setText(R.string.no_results)
        } else {
            emptyPlaceholder?.setText(reason)
        }
        emptyPlaceholder?.setVisibility(View.VISIBLE)
    }

    /**
     * Returns true only when there was a filter to clear. The query is set without submitting.
     */
    override fun validate(): Boolean {
        if (!TextUtils.isEmpty(filterString)) {
            filterString = null
            if (searchView != null) {
                searchView!!.setQuery(null, false)
            }
            return true
        }
        return false
    }

    /**
     * The options menu is enabled so onPrepareOptionsMenu runs. The saved filter defaults to ""
     * and the saved position to -1, matching the keys written in onSaveInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString("filterString", "")
            firstVisiblePosition = savedInstanceState.getInt("firstVisibleItemPosition", -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.releases_list, container, false)

        // Builds the pop-up menu and finds the views before the view is returned, so later
        // callbacks can use the fields.
        initViews(view)

        return view
    }

    /**
     * Drops the saved week state and stops the current adapter, if any, when the fragment itself
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        savedWeekState = null
        if (releaseListView != null) {
            val adapter = releaseListView!!.getAdapter() as? ReleasesAdapter
            adapter?.stop()
        }
    }

    /**
     * Hides the keyboard and takes a snapshot before the view may be torn down. The week state is
     * copied into a new object rather than kept as a reference to the live one.
     */
    override fun onPause() {
        super.onPause()

        // Hide the keyboard
        if (searchView != null) {
            (activity as? MainBaseActivity)?.hideKeyboardFor(searchView!!.searchEditText)
        }

        if (weekSelector != null) {
            savedWeekState = WeekSelectorHorizontalListView.WeekSelectorState()
            savedWeekState!!.copyFrom(weekSelector!!.state)
        }

        // If there is no list or layout manager, -1 is stored, so no scroll restore happens later.
        firstVisiblePosition = (releaseListView?.getLayoutManager() as? ReleaseListLayoutManager)
            ?.findFirstVisibleItemPosition() ?: -1
    }

    /**
     * Clears the menu and builds it again on each call, creating a new SearchView each time.
     * Returns early when the fragment has no activity.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }

        menu.clear()

        var menuItem: MenuItem?

        // Create the menu item for changing the view type
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The view mode toggle exists only on tablets. On other devices changeViewItem stays
            // null and the mode cannot be toggled here.
            menuItem = menu.add(Menu.NONE, R.id.action_bar_btn_change_view, 0, getString(R.string.change_view))
            menuItem
                .setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_small_list_mode_drawable))
                .setOnMenuItemClickListener {
                    this.toggleViewType()
                    true
                }
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            changeViewItem = menuItem
            updateListModeIcon()
        }

        // Create the menu item for searching
        searchView = createSearchView(menu)
        menuItem = menu.add(Menu.NONE, R.id.action_bar_btn_search, 0, getString(R.string.menu_Search))
        menuItem
            .setIcon(ThemeUtils.getThemeDrawable(activity, R.attr.ic_search_drawable))
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchItem = menuItem
        // A restored or current non-empty filter reopens the search box with that text, without
        // submitting it.
        if (!TextUtils.isEmpty(filterString)) {
            searchItem?.expandActionView()
            searchView?.setQuery(filterString, false)
            searchView?.setIconified(false)
        }

        // Create the overflow menu item
        menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, 0, getString(R.string.menu))
            .setIcon(ThemeUtils.getThemeDrawable(context, R.attr.ic_overflow_menu_drawable))
            .setOnMenuItemClickListener {
                // Shows the pop-up built in initViews, whose rows open the country and disc type
                // dialogs.
                overflowMenu!!.show()
                true
            }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Keys must match those read in onCreate. Without a list or layout manager, -1 is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("filterString", filterString)
        val position = (releaseListView?.getLayoutManager() as? ReleaseListLayoutManager)?.findFirstVisibleItemPosition()
        outState.putInt("firstVisibleItemPosition", position ?: -1)
    }

    /**
     * Identifies this fragment as the releases screen.
     */
    override fun getScreen(): Screen {
        return Screen.RELEASES
    }

    /**
     * The title shown for this screen is the releases tab string.
     */
    override fun getTitleResId(): Int {
        return R.string.tab_releases
    }
}
