/*
 * Shows trailer movies in a RecyclerView, with a Current / Coming soon tab switcher, a live text
 * filter, a country picker and, on tablets, a small/big row toggle. Creating the view starts a
 * TrailersLoadTask on the thread pool, which gets only a weak reference to this fragment. The
 * public getters, setTrailersTask, reloadTrailers and showError are what that reference exposes.
 * Tab, country and row size are kept in AppSettings preferences under fixed keys. The filter text
 * survives recreation through the instance state bundle. Every time the adapter is replaced, the
 * old one is stopped and the scroll listener is rebuilt for the new one.
 */
package app.trailers

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.core.AppSettings
import app.database.MovieDatabase
import app.itemdetails.ItemDetailsFragment
import app.model.Country
import app.model.DataSource
import app.model.MediaType2
import app.model.MovieItem
import app.util.BaseFragment
import app.util.DialogHelper
import app.util.FragmentRouter
import app.util.ThemeUtils

import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.OverflowMenuLayout
import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions
import dk.alvelor.mymoviesforandroidcore.ui.common.TabsSwitcherView
import dk.alvelor.mymoviesforandroidcore.ui.trailers.TrailerListLayoutManager

import java.lang.ref.WeakReference

import app.trailerloading.TrailersLoadTask

class TrailersListFragment : BaseFragment() {
    private var trailersList: RecyclerView? = null
    private var emptyPlaceholder: TextView? = null
    private var loadingPlaceholder: ProgressBar? = null
    /**
     * A non-null value blocks any new load. It is written only by the three start sites and by
     * setTrailersTask.
     */
    private var trailersTask: TrailersLoadTask? = null
    private var overflowMenu: OverflowMenuLayout? = null
    private var countryButton: TextView? = null
    private var searchInServiceButton: TextView? = null
    private var changeViewItem: MenuItem? = null
    /**
     * The single list object that every adapter built here is given.
     */
    private val trailers: ArrayList<MovieItem> = ArrayList()
    /**
     * Kept so the listener bound to the previous adapter can be removed before a new one is
     * attached.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /** Filter related */
    private var filterString: String? = null
    private var searchView: SearchViewWithoutSuggestions? = null
    private var searchItem: MenuItem? = null

    override fun getTitleResId(): Int {
        return R.string.tab_trailers
    }

    override fun getScreen(): FragmentRouter.Screen {
        return FragmentRouter.Screen.TRAILERS
    }

    override fun onResume() {
        super.onResume()
        showMissingDialogIfNeeded()
    }

    /**
     * The flag is written only from the cancel listener and the OK button, so leaving the dialog
     * any other way shows it again on the next onResume.
     */
    private fun showMissingDialogIfNeeded() {
        // Only show the trailers missing dialog if it has not previously been shown
        val settings: AppSettings = AppSettings.getInstance()
        val shown: Boolean = settings.preferences.getBoolean("TrailersMissingDialogWasShown", false)
        if (!shown) {
            val adb: AlertDialog.Builder = AlertDialog.Builder(context)
            adb.setMessage(R.string.dialog_trailers_missing_message).setCancelable(true)
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    val settings: AppSettings = AppSettings.getInstance()
                    settings.preferences.edit().putBoolean("TrailersMissingDialogWasShown", true).apply()
                })
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    val settings: AppSettings = AppSettings.getInstance()
                    settings.preferences.edit().putBoolean("TrailersMissingDialogWasShown", true).apply()
                }).create().show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.trailers_list_fragment, container, false)
        setupViews(v)
        // Recreating the view while a load is still running does not start a second task.
        if (trailersTask == null) {
            trailersTask = TrailersLoadTask((WeakReference<TrailersListFragment>(this)))
            trailersTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is a TrailerListAdapter only after reloadTrailers or toggleListViewType has
        // run, so a fragment destroyed before loading finishes stops nothing.
        val recyclerAdapter = trailersList?.adapter
        if (recyclerAdapter is TrailerListAdapter) {
            recyclerAdapter.stop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Without saved state this leaves filterString null. With saved state but no stored key it
        // becomes "".
        filterString = savedInstanceState?.getString("filterString", "")
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard for the search field so it is not left open when the fragment goes to
        // the background.
        if (searchView != null) {
            (getActivity() as MainBaseActivity).hideKeyboardFor(searchView!!.searchEditText)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, where it decides whether the search item opens expanded.
        outState.putSerializable("filterString", filterString)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val activity = getActivity() ?: return

        // The menu is rebuilt from scratch on each prepare, which also replaces searchView and
        // searchItem with new instances.
        menu.clear()

        // The view toggle exists only on tablets. Because toggleListViewType and
        // updateViewTypeMenuItem are reached only from here, changeViewItem is non-null whenever
        // they run.
        if (resources.getBoolean(R.bool.isTablet)) {
            changeViewItem = menu.add(
                Menu.NONE, R.id.action_bar_btn_change_view, Menu.NONE,
                getString(R.string.change_view)
            )
                .setIcon(
                    ThemeUtils.getThemeDrawable(
                        getContext(), R.attr.ic_small_list_mode_drawable
                    )
                )
                .setOnMenuItemClickListener {
                    toggleListViewType()
                    true
                }
            changeViewItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            updateViewTypeMenuItem()
        }

        searchView = createSearchView(menu)

        searchItem = menu.add(
            Menu.NONE, R.id.action_bar_btn_search, Menu.NONE,
            getString(R.string.menu_Search)
        )
            .setIcon(
                ThemeUtils.getThemeDrawable(
                    getActivity(), R.attr.ic_search_drawable
                )
            )
            .setActionView(searchView)
        searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Reopens the search field with the saved text, so a filter set before rotation is still
        // visible and editable.
        if (!TextUtils.isEmpty(filterString)) {
            searchItem!!.expandActionView()
            searchView!!.setQuery(filterString, false)
            searchView!!.setIconified(false)
        }

        menu.add(
            Menu.NONE, R.id.action_bar_btn_overflow_menu, Menu.NONE,
            getString(R.string.menu)
        )
            .setIcon(
                ThemeUtils.getThemeDrawable(
                    getContext(), R.attr.ic_overflow_menu_drawable
                )
            )
            .setOnMenuItemClickListener {
                // Relies on setupViews having run in onCreateView; the menu is prepared only once
                // the view exists.
                overflowMenu!!.show()
                true
            }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun createSearchView(menu: Menu): SearchViewWithoutSuggestions {
        val sv = SearchViewWithoutSuggestions(context, menu)
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to SearchView; filtering happens live in
                // onQueryTextChange instead.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The filter is applied to the current adapter and the rows redrawn. Before the
                // first adapter is set, the safe casts skip both steps, and the text is still kept
                // for the next adapter built.
                filterString = newText
                (trailersList!!.adapter as? TrailerListAdapter)
                    ?.applyFilter(filterString)
                (trailersList!!.adapter as? TrailerListAdapter)?.notifyDataSetChanged()
                return true
            }
        })
        return sv
    }

    private fun setupViews(v: View) {
        // Built once per view creation. Both menu buttons close it after running their action.
        overflowMenu = OverflowMenuLayout(getContext()!!)
        val menuView: View = overflowMenu!!.inflateMenu(R.layout.drop_down_menu_trailers, null)!!
        countryButton = menuView.findViewById(R.id.menu_item_country)
        countryButton!!.setOnClickListener(View.OnClickListener {
            showCountryPicker()
            overflowMenu!!.dismiss()
        })
        searchInServiceButton = menuView.findViewById(R.id.menu_item_search_in_service)
        searchInServiceButton!!.setOnClickListener(View.OnClickListener {
            openSearchInService()
            overflowMenu!!.dismiss()
        })
        // Must come after both buttons are found, because it measures both of them to size the
        // menu.
        updateCountryLabel()
        // Stored as an enum ordinal with CURRENT (0) as the default. For example, a stored 1
        // selects COMING_SOON.
        val checkedIndex = AppSettings.getInstance().preferences.getInt("trailersCheckedButton", TrailersTab.CURRENT.ordinal)
        val tab = TrailersTab.values()[checkedIndex]
        val tabsLayout = v.findViewById<TabsSwitcherView>(R.id.tab_switcher)
        val ti1 = TabsSwitcherView.TabItem()
        ti1.label = getString(R.string.current)
        ti1.selected = tab == TrailersTab.CURRENT
        val ti2 = TabsSwitcherView.TabItem()
        ti2.label = getString(R.string.tab_coming_soon)
        ti2.selected = tab == TrailersTab.COMING_SOON
        // The tab order here, Current then Coming soon, must match the position check in the
        // listener below.
        tabsLayout.setTabs(getActivity(), arrayOf(ti1, ti2),
            TabsSwitcherView.OnTabSelectedListener { v, position, isSamePosition, didReselectTab ->
                val tab = if (position == 1) TrailersTab.COMING_SOON else TrailersTab.CURRENT
                val settings: AppSettings = AppSettings.getInstance()
                // commit() writes synchronously, unlike the apply() used for the dialog flag.
                settings.preferences.edit().putInt("trailersCheckedButton", tab.ordinal).commit()
                // While a load is running the new tab is only saved and no reload starts.
                if (trailersTask == null) {
                    trailersTask = TrailersLoadTask((WeakReference<TrailersListFragment>(this@TrailersListFragment)))
                    trailersTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            })

        trailersList = v.findViewById(R.id.trailer_list) as RecyclerView
        loadingPlaceholder = v.findViewById(R.id.loading_placeholder) as ProgressBar
        emptyPlaceholder = v.findViewById(R.id.empty_placeholder) as TextView
    }

    private fun toggleListViewType() {
        val settings: AppSettings = AppSettings.getInstance()
        val listViewKey = "TrailersListViewType"
        val defaultCoverSize: Int = AppSettings.defaultCoverSize.ordinal
        // Example: a stored 0 is SMALL, which becomes BIG, so 1 is written back.
        val currValue: Int = settings.preferences.getInt(listViewKey, defaultCoverSize)
        val listViewType: ListViewType = ListViewType.values().get(currValue)
        val newViewType: ListViewType = when (listViewType) {
            ListViewType.SMALL -> ListViewType.BIG
            ListViewType.BIG -> ListViewType.SMALL
        }
        settings.preferences.edit().putInt(listViewKey, newViewType.ordinal).commit()
        updateViewTypeMenuItem()
        val adapter = TrailerListAdapter(
            (WeakReference<Fragment>(this)), newViewType,
            trailers, filterString,
            View.OnClickListener({ v -> openMovieDetails(v) }),
            View.OnClickListener({ v -> openTrailerVideo(v) }))
        (trailersList?.adapter as? TrailerListAdapter)?.stop()
        // The old adapter was stopped just above, so only the new one keeps working.
        trailersList!!.setAdapter(adapter)
        if (trailersList != null) {
            // Without this removal, listeners would pile up and the old one would keep toggling
            // images on the stopped adapter.
            scrollListener?.let { trailersList!!.removeOnScrollListener(it) }
            scrollListener = AdapterScrollListener(
                    WeakReference<TrailerListAdapter>(adapter)
                )
            trailersList!!.addOnScrollListener(scrollListener!!)
        }
    }

    private fun showCountryPicker() {
        val settings: AppSettings = AppSettings.getInstance()
        val countryKey = "TrailersCountry"
        val countryCodeDefault: String = AppSettings.usCountry.getName()
        val countryCode: String? = settings.preferences.getString(countryKey, countryCodeDefault)
        // The default is the US country name when nothing has been saved yet.
        val currentCountry: Country = Country.fromName(countryCode)
        DialogHelper.showCountryListDialog(
            getContext(), currentCountry, false,
            DialogHelper.CountryDropDownListener {
                val settings: AppSettings = AppSettings.getInstance()
                // Saves the pick and refreshes the label and menu width, then starts a load only
                // if none is running.
                settings.preferences.edit().putString(countryKey, it.getName()).commit()
                updateCountryLabel()
                if (trailersTask == null) {
                    trailersTask = TrailersLoadTask((WeakReference<TrailersListFragment>(this@TrailersListFragment)))
                    trailersTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            })
    }

    private fun openSearchInService() {
        (activity as MainBaseActivity).showFragment(FragmentRouter.Screen.TRAILERS_SEARCH_IN_SERVICE)
    }

    /**
     * Builds a fresh adapter over trailers with the saved row size and the current filter. It
     * resets the layout manager and the fall-down layout animation, then shows the list and hides
     * both placeholders.
     */
    fun reloadTrailers() {
        val settings: AppSettings = AppSettings.getInstance()
        val listViewKey = "TrailersListViewType"
        val defaultCoverSize: Int = AppSettings.defaultCoverSize.ordinal
        val currValue: Int = settings.preferences.getInt(listViewKey, defaultCoverSize)
        val listViewType: ListViewType = ListViewType.values().get(currValue)
        // The previous adapter, if any, is stopped before it is replaced.
        val adapter = trailersList?.adapter as? TrailerListAdapter
        if (adapter != null) {
            adapter.stop()
        }
        trailersList!!.setAdapter(
            TrailerListAdapter(
                (WeakReference<Fragment>(this)), listViewType, trailers,
                filterString,
                View.OnClickListener { v -> openMovieDetails(v) },
                View.OnClickListener { v -> openTrailerVideo(v) }))
        // Same listener swap as in toggleListViewType, here reading the adapter just set back from
        // the list.
        if (trailersList != null) {
            scrollListener?.let { trailersList!!.removeOnScrollListener(it) }
            scrollListener = AdapterScrollListener(
                    WeakReference<TrailerListAdapter>(trailersList!!.adapter as TrailerListAdapter)
                )
            trailersList!!.addOnScrollListener(scrollListener!!)
        }
        val layoutManager = TrailerListLayoutManager(getContext(), LinearLayoutManager.VERTICAL)
        trailersList!!.setLayoutManager(layoutManager)
        val animation: LayoutAnimationController =
            AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down)
        trailersList!!.setLayoutAnimation(animation)
        trailersList!!.setVisibility(View.VISIBLE)
        loadingPlaceholder!!.setVisibility(View.GONE)
        emptyPlaceholder!!.setVisibility(View.GONE)
    }

    /**
     * Hides the list and the spinner and shows the empty placeholder. The message text is not
     * shown anywhere.
     */
    fun showError(message: String) {
        trailersList!!.setVisibility(View.GONE)
        loadingPlaceholder!!.setVisibility(View.GONE)
        emptyPlaceholder!!.setVisibility(View.VISIBLE)
    }

    /**
     * Returns the fragment's own list object, the one reloadTrailers and toggleListViewType hand
     * to each new adapter.
     */
    fun getTrailers(): ArrayList<MovieItem> {
        return trailers
    }

    fun getTrailersList(): RecyclerView? {
        return trailersList
    }

    fun getEmptyPlaceholder(): TextView? {
        return emptyPlaceholder
    }

    fun getLoadingPlaceholder(): ProgressBar? {
        return loadingPlaceholder
    }

    /**
     * Besides the three start sites, this is the only writer of trailersTask, so it is how the
     * block on new loads is lifted.
     */
    fun setTrailersTask(loadTask: TrailersLoadTask?) {
        trailersTask = loadTask
    }

    /**
     * The row's tag carries its MovieItem. If the local database knows the item, details open from
     * the database. Otherwise they open from the server with the saved trailers country and its
     * first language.
     */
    private fun openMovieDetails(v: View) {
        val activity = getActivity() ?: return
        val movie: MovieItem = v.getTag() as MovieItem
        val settings: AppSettings = AppSettings.getInstance()
        val countryKey = "TrailersCountry"
        val countryCodeDefault: String = AppSettings.usCountry.getName()
        val countryCode: String? = settings.preferences.getString(countryKey, countryCodeDefault)
        val itemCountry: Country = Country.fromName(countryCode)
        // Only a value of exactly true counts as known; false or null takes the server path.
        val isKnown: MovieDatabase.Result<Boolean> =
            MovieDatabase.instance.isItemKnown(movie.idOnServer)
        isKnown.hasError()
        if (isKnown.value == true) {
            val afterPurchaseMovieDetails = Bundle()
            afterPurchaseMovieDetails.putString(
                "InitialItemId",
                movie.idOnServer)
            afterPurchaseMovieDetails.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.DB)
            (getActivity() as? MainBaseActivity)
                ?.showFragmentWithArgs(
                    FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                    afterPurchaseMovieDetails)
        } else {
            val collectionForCountry: Bundle = Bundle()
            collectionForCountry.putString(
                "InitialItemId",
                movie.idOnServer)
            collectionForCountry.putSerializable(
                "InitialItemCollectionType",
                MediaType2.MOVIE)
            collectionForCountry.putSerializable(
                ItemDetailsFragment.ArgumentKey.ItemsDataSource.name,
                DataSource.SERVER)
            collectionForCountry.putSerializable(
                "ItemCountry",
                itemCountry)
            // Uses the first language listed for the country.
            collectionForCountry.putSerializable(
                "ItemLanguage",
                itemCountry.languages[0])
            (getActivity() as MainBaseActivity)
                .showFragmentWithArgs(
                    FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS,
                    collectionForCountry)
        }
    }

    private fun openTrailerVideo(v: View?) {
        // The trailer button's tag holds the video id. An empty id opens nothing.
        val videoId: String = v!!.tag as String
        if (TextUtils.isEmpty(videoId)) {
            return
        }
        val i = Intent(getActivity(), YoutubeTrailerPlayerActivity::class.java)
        i.putExtra("YoutubeVideoId", videoId)
        startActivity(i)
    }

    /**
     * Sets the title and icon from the saved row size. SMALL shows list_mode with the small-list
     * icon, and BIG shows big_list_mode with the list icon.
     */
    private fun updateViewTypeMenuItem() {
        val settings: AppSettings = AppSettings.getInstance()
        val listViewKey = "TrailersListViewType"
        val defaultCoverSize: Int = AppSettings.defaultCoverSize.ordinal
        val currValue: Int = settings.preferences.getInt(listViewKey, defaultCoverSize)
        val listViewType: ListViewType = ListViewType.values().get(currValue)
        when (listViewType) {
            ListViewType.SMALL -> {
                changeViewItem!!.setTitle(getString(R.string.list_mode))
                changeViewItem!!.setIcon(
                    ThemeUtils.getThemeDrawable(
                        getContext(), R.attr.ic_small_list_mode_drawable
                    )
                )
            }

            ListViewType.BIG -> {
                changeViewItem!!.setTitle(getString(R.string.big_list_mode))
                changeViewItem!!.setIcon(
                    ThemeUtils.getThemeDrawable(
                        getContext(), R.attr.ic_list_mode_drawable
                    )
                )
            }
        }
    }

    /**
     * Sets the country button's flag and name, then sizes the overflow menu to the wider of its
     * two buttons plus a margin.
     */
    private fun updateCountryLabel() {
        val settings: AppSettings = AppSettings.getInstance()
        val countryKey = "TrailersCountry"
        val countryCodeDefault: String = AppSettings.usCountry.getName()
        val countryCode: String? = settings.preferences.getString(countryKey, countryCodeDefault)
        val currentCountry: Country = Country.fromName(countryCode)
        countryButton!!.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(currentCountry.flagResId), null, null, null)
        countryButton!!.setText(getString(currentCountry.nameResId))
        // A measure spec of 0 is UNSPECIFIED, so each button reports the width it wants for its
        // current text and icon.
        countryButton!!.measure(0, 0)
        var countryButtonWidth: Int = countryButton!!.getMeasuredWidth()
        if (countryButtonWidth <= 0) {
            countryButtonWidth = 0
        }

        searchInServiceButton!!.measure(0, 0)
        var searchInSeviceButtonWidth: Int = searchInServiceButton!!.getMeasuredWidth()
        var maxWidth: Int = Math.max(searchInSeviceButtonWidth, countryButtonWidth)

        // Example: country 180 px and search 240 px give max 240. With a 32.0 px margin the menu
        // width becomes 272.
        maxWidth = (maxWidth + getContext()!!.getResources().getDimension(R.dimen.content_horizontal_huge_margin))
            .toInt()
        overflowMenu!!.updateWidth(maxWidth)
        overflowMenu!!.updateHeight()
    }

    /**
     * Stored by ordinal under TrailersListViewType (SMALL 0, BIG 1), so reordering the constants
     * changes what saved values mean.
     */
    enum class ListViewType {
        SMALL,
        BIG
    }

    /**
     * Stored by ordinal under trailersCheckedButton. The order also matches the tab positions 0
     * and 1 used in setupViews.
     */
    enum class TrailersTab {
        CURRENT, COMING_SOON
    }
}
